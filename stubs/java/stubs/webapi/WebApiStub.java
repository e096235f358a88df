/*
 * A stand-in for the game's web server: its web API (android_api, client_api), its WebView pages,
 * its images and the prize-info host. The real server can't be had here. Only the JDK is used;
 * machines, prizes, products and settings come from stubs/data/webapi.tsv, everything else
 * (accounts, auth keys, coins, tickets, invite codes, reports) is kept in memory.
 */
package stubs.webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class WebApiStub {

	private static final Set<String> ROOTS = new HashSet<>(Arrays.asList(
			"android_api", "client_api", "app_view", "image", "info", "support"));

	private static class User {
		int id;
		String email;
		String password;
		String authKey;
		int coins;
		int tutorialCount;
		final TreeMap<String, Integer> tickets = new TreeMap<>(); // "yyyy-MM-dd HH:mm:ss" -> count
		String inviteCode;
		String usedCode;
	}

	private final String host;
	private final int requestedPort;
	private HttpServer server;
	private final SecureRandom random = new SecureRandom();

	private final Map<String, String> settings = new HashMap<>();
	private final Map<String, String[]> machines = new LinkedHashMap<>(); // hardware_id -> fields
	private final Map<String, String[]> prizes = new LinkedHashMap<>();   // prize id -> fields
	private final Map<String, Integer> products = new LinkedHashMap<>();  // product_id -> coins
	private final List<int[]> startTickets = new ArrayList<>();           // {count, days}

	private final Map<Integer, User> users = new HashMap<>();
	private final Map<String, User> usersByEmail = new HashMap<>();
	private final Set<String> creditedPurchases = new HashSet<>();
	private BiPredicate<String, String> storeSignature = (data, signature) -> false; // (purchase data, signature) signed by the store
	private final List<String[]> tweets = new ArrayList<>();
	private int nextUserId = 1001;
	private int serviceVersion;

	public WebApiStub(String host, int port) throws IOException {
		this(host, port, Paths.get(System.getProperty("webapi.data", "stubs/data/webapi.tsv")));
	}

	public WebApiStub(String host, int port, Path dataFile) throws IOException {
		this.host = host;
		this.requestedPort = port;
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\t");
			switch (f[0]) {
				case "set": settings.put(f[1], f[2]); break;
				case "machine": machines.put(f[1], f); break;
				case "prize": prizes.put(f[1], f); break;
				case "product": products.put(f[1], Integer.parseInt(f[2])); break;
				case "ticket": startTickets.add(new int[] {Integer.parseInt(f[1]), Integer.parseInt(f[2])}); break;
				default: throw new IOException("bad line in " + dataFile + ": " + line);
			}
		}
		serviceVersion = setting("service_version");
	}

	public static void main(String[] args) throws IOException {
		WebApiStub stub = new WebApiStub("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		stub.start();
		System.out.println("web API stand-in at " + stub.baseUrl());
	}

	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(host, requestedPort), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	/** The bound port (useful when started on port 0). */
	public int port() {
		return server.getAddress().getPort();
	}

	/** "http://host:port/", the value for the app's base URL and prize-info host. */
	public String baseUrl() {
		return "http://" + host + ":" + port() + "/";
	}

	// ---- methods for tests and the other stand-ins in the same JVM ----

	public synchronized void setServiceVersion(int version) { serviceVersion = version; }

	/** The store's signature check, as the real server checks purchases against the store's key. */
	public synchronized void setStoreSignature(BiPredicate<String, String> check) { storeSignature = check; }

	/** Registers an account (empty password: a Google account) and returns its user id. */
	public synchronized int addUser(String email, String password) {
		User u = new User();
		u.id = nextUserId++;
		u.email = email;
		u.password = password;
		u.authKey = newKey();
		u.coins = setting("start_coins");
		u.tutorialCount = setting("tutorial_count");
		for (int[] t : startTickets) {
			u.tickets.merge(dateAfterDays(t[1]), t[0], Integer::sum);
		}
		users.put(u.id, u);
		usersByEmail.put(email, u);
		return u.id;
	}

	public synchronized boolean checkAuth(int userId, String authKey) {
		User u = users.get(userId);
		return u != null && u.authKey.equals(authKey);
	}

	public synchronized String authKey(int userId) { User u = users.get(userId); return u == null ? null : u.authKey; }
	public synchronized int coins(int userId) { User u = users.get(userId); return u == null ? 0 : u.coins; }
	public synchronized void addCoins(int userId, int n) { User u = users.get(userId); if (u != null) u.coins += n; }
	public synchronized int tutorialCount(int userId) { User u = users.get(userId); return u == null ? 0 : u.tutorialCount; }
	public synchronized void setTutorialCount(int userId, int n) { User u = users.get(userId); if (u != null) u.tutorialCount = n; }

	/** Unexpired free-play tickets of the user. */
	public synchronized int tickets(int userId) {
		User u = users.get(userId);
		if (u == null) return 0;
		dropExpired(u);
		int n = 0;
		for (int c : u.tickets.values()) n += c;
		return n;
	}

	/** Uses the ticket that expires first; false when the user has none. */
	public synchronized boolean useTicket(int userId) {
		if (tickets(userId) == 0) return false;
		TreeMap<String, Integer> t = users.get(userId).tickets;
		String first = t.firstKey();
		if (t.get(first) == 1) t.remove(first); else t.put(first, t.get(first) - 1);
		return true;
	}

	public synchronized void addTickets(int userId, int n, int days) {
		User u = users.get(userId);
		if (u != null) u.tickets.merge(dateAfterDays(days), n, Integer::sum);
	}

	/** The user's own invite code, created on first ask. */
	public synchronized String inviteCode(int userId) {
		User u = users.get(userId);
		if (u == null) return null;
		while (u.inviteCode == null) {
			String code = Long.toString(Math.abs(random.nextLong()) % 2821109907456L, 36).toUpperCase();
			if (userByCode(code) == null) u.inviteCode = code;
		}
		return u.inviteCode;
	}

	/** Tweet reports received: {user_id, device_id, access_key}. */
	public synchronized List<String[]> tweets() { return new ArrayList<>(tweets); }

	// ---- HTTP ----

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = new HashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
			List<String> s = new ArrayList<>();
			for (String seg : ex.getRequestURI().getPath().split("/")) if (!seg.isEmpty()) s.add(seg);
			String lang = "ja";
			if (!s.isEmpty() && !ROOTS.contains(s.get(0))) lang = s.remove(0);
			String path = String.join("/", s);
			if (path.startsWith("android_api/") && !path.equals("android_api/auto_login")) {
				send(ex, 200, "application/json; charset=utf-8", api(path.substring(12), p).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("client_api/") && s.size() >= 4) {
				send(ex, 200, "application/json; charset=utf-8", clientApi(s).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("info/")) {
				send(ex, 200, "application/json; charset=utf-8", prizeInfo(s).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("image/") && s.size() >= 3) {
				send(ex, 200, "image/png", png(s.get(1) + s.get(2)));
			} else {
				String html = page(path, s, p, lang);
				if (html == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
						+ "<meta name=\"viewport\" content=\"width=device-width\"></head><body>" + html + "</body></html>")
						.getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private String api(String name, Map<String, String> p) {
		String email = p.getOrDefault("email", "");
		String password = p.getOrDefault("password", "");
		User u = users.get(toInt(p.get("user_id")));
		switch (name) {
			case "version_check":
				return reply(0, "", obj("service_version", serviceVersion));
			case "login/default_account":
			case "login/google_account": {
				User found = usersByEmail.get(email);
				if (found == null) return reply(1, "No account with this e-mail address.", null);
				if (name.endsWith("default_account") && !found.password.equals(password)) return reply(2, "Wrong password.", null);
				found.authKey = newKey();
				return reply(0, "", obj("user_id", found.id, "auth_key", found.authKey));
			}
			case "login/default_register":
			case "login/google_register": {
				if (email.isEmpty() || (name.endsWith("default_register") && password.isEmpty())) return reply(3, "E-mail address and password are required.", null);
				if (usersByEmail.containsKey(email)) return reply(4, "This e-mail address is already registered.", null);
				User created = users.get(addUser(email, name.endsWith("google_register") ? "" : password));
				return reply(0, "", obj("user_id", created.id, "auth_key", created.authKey));
			}
			case "get_service_data": {
				String[] m = machines.get(p.getOrDefault("hardware_id", ""));
				if (m == null) return reply(1, "No such machine.", null);
				return reply(0, "", obj("service_data", obj("service_id", toInt(m[2]), "hardware_id", m[1],
						"server_address", host + ":" + setting("orb_port"), "orb_port", setting("orb_port"),
						"play_video_port", setting("play_video_port"), "viewer_address", host,
						"viewer_video_port", setting("viewer_video_port"), "viewer_video_ch", m[3],
						"service_name", m[5], "service_info", m[6], "hardware_name", m[7], "hardware_info", m[8],
						"get_limit", m[4])));
			}
			case "get_auth_key":
				return u == null ? reply(1, "No such user.", null) : reply(0, "", u.authKey);
			case "create_invite_code":
				if (u == null) return reply(1, "No such user.", null);
				inviteCode(u.id);
				return reply(0, "", u.usedCode == null ? obj("code", u.inviteCode) : obj("code", u.inviteCode, "used_code", u.usedCode));
			case "check_invite_code": {
				String code = p.getOrDefault("code", "").trim();
				if (!md5(p.get("user_id") + "_" + p.get("device_id") + "_" + p.get("code")).equals(p.get("check_key"))) return reply(107, "Bad check key.", null);
				if (u == null) return reply(1, "No such user.", null);
				User owner = userByCode(code);
				if (owner == null) return reply(100, "No such code.", null);
				if (owner == u) return reply(101, "This is your own code.", null);
				if (u.usedCode != null) return reply(103, "A code was already used.", null);
				if (u.inviteCode != null && u.inviteCode.equals(owner.usedCode)) return reply(102, "You invited each other.", null);
				u.usedCode = code;
				u.coins += setting("invite_bonus");
				owner.coins += setting("invite_bonus");
				return reply(0, "", null);
			}
			case "tweet":
				if (u == null) return reply(1, "No such user.", null);
				tweets.add(new String[] {p.get("user_id"), p.get("device_id"), p.get("access_key")});
				return reply(0, "", null);
			case "purchase": {
				if (!md5("toreba_" + p.get("user_id") + "_" + p.get("device_id") + "_" + p.get("version")).equals(p.get("check_key"))) return reply(1, "Bad check key.", null);
				String data = p.getOrDefault("purchase_data", "");
				Integer coins = products.get(jsonField(data, "productId"));
				if (u == null || coins == null) return reply(3, "Unknown user or product.", null);
				if (!storeSignature.test(data, p.getOrDefault("signature", ""))) return reply(4, "The store did not sign this purchase.", null);
				if (!Pattern.compile("\"purchaseState\"\\s*:\\s*0[,}]").matcher(data).find()) return reply(5, "The purchase is not paid.", null);
				String token = jsonField(data, "purchaseToken") + "/" + jsonField(data, "orderId");
				if (!creditedPurchases.add(token)) return reply(2, "Already credited.", null);
				u.coins += coins;
				return reply(0, "", obj("coin", u.coins));
			}
			default:
				return reply(1, "Unknown API " + name + ".", null);
		}
	}

	/** client_api/{name}/{user_id}/{auth_key}[/1] */
	private String clientApi(List<String> s) {
		User u = users.get(toInt(s.get(2)));
		if (u == null || !u.authKey.equals(s.get(3))) return reply(1, "Authentication failed.", null);
		switch (s.get(1)) {
			case "get_coin": return reply(0, "", obj("coin", u.coins));
			case "get_tutorial_count": return reply(0, "", obj("tutorial_count", u.tutorialCount));
			case "get_ticket_data": {
				int total = tickets(u.id);
				StringBuilder dates = new StringBuilder("{");
				for (Map.Entry<String, Integer> e : u.tickets.entrySet()) {
					if (dates.length() > 1) dates.append(',');
					dates.append(quote(e.getKey())).append(':').append(e.getValue());
				}
				return reply(0, "", obj("free_play", obj("value", total, "limit_date_list", new Raw(dates + "}"))));
			}
			default: return reply(1, "Unknown API " + s.get(1) + ".", null);
		}
	}

	/** info/prize/{id} or info/prizes/{hardware_id}/{user_id}/{auth_key} */
	private String prizeInfo(List<String> s) {
		List<String> ids = new ArrayList<>();
		if (s.size() == 3 && s.get(1).equals("prize") && prizes.containsKey(s.get(2))) {
			ids.add(s.get(2));
		} else if (s.size() == 5 && s.get(1).equals("prizes") && machines.containsKey(s.get(2))) {
			if (!checkAuth(toInt(s.get(3)), s.get(4))) return reply(1, "Authentication failed.", null);
			ids.addAll(Arrays.asList(machines.get(s.get(2))[9].split(",")));
		} else {
			return reply(1, "No such prize or machine.", null);
		}
		StringBuilder list = new StringBuilder("[");
		for (String id : ids) {
			String[] z = prizes.get(id);
			if (list.length() > 1) list.append(',');
			list.append(obj("id", z[1], "name", z[2], "name_en", z[3], "image_filename", z[4], "stock", z[5]));
		}
		return reply(0, "", new Raw(list + "]"));
	}

	private String page(String path, List<String> s, Map<String, String> p, String lang) {
		User u = users.get(toInt(p.get("user_id")));
		StringBuilder b = new StringBuilder();
		if (path.equals("app_view/android/service_list")) {
			b.append("<h1>Machines</h1>");
			if (u != null && "1".equals(p.get("is_view_money"))) b.append("<p>Coins: ").append(u.coins).append("</p>");
			int n = 0;
			for (String[] m : machines.values()) {
				// the last machine is linked without a prize id: the app then lists all of its prizes
				String prize = ++n < machines.size() ? "&prize_id=" + m[9].split(",")[0] : "";
				b.append("<p><a href=\"toreba://play?hardware_id=").append(m[1]).append(prize)
						.append("\"><img src=\"/image/service/").append(m[2]).append("/l\" width=\"80\"> ")
						.append(esc(m[5])).append("</a> ").append(esc(m[6])).append("</p>");
			}
			b.append("<p><a href=\"toreba://purchase\">Buy coins</a> | <a href=\"toreba://reload\">Reload</a> | "
					+ "<a href=\"toreba://invite_code\">Invite code</a> | <a href=\"toreba://resolution_menu\">Picture quality</a> | "
					+ "<a href=\"toreba://twitter_auth\">Twitter</a> | <a href=\"toreba://send_web?target=mypage\">My page</a> | "
					+ "<a href=\"toreba://login\">Change account</a> | <a href=\"toreba://test_mode?mode=test\">Test mode</a> | "
					+ "<a href=\"toreba://back\">Back</a></p>");
		} else if (path.equals("app_view/android/purchase")) {
			b.append("<script>function toreba_android_app_load(){document.getElementById('products').style.display='block';}</script>")
					.append("<h1>Buy coins</h1>");
			if (u != null) b.append("<p>Coins: ").append(u.coins).append("</p>");
			b.append("<div id=\"products\" style=\"display:none\">");
			for (Map.Entry<String, Integer> e : products.entrySet()) {
				b.append("<p><a href=\"toreba://in_app_billing?product_id=").append(e.getKey()).append("\">")
						.append(e.getValue()).append(" coins</a></p>");
			}
			b.append("</div><p><a href=\"toreba://offer\">Free coins (offers)</a> | <a href=\"toreba://close\">Close</a></p>");
		} else if (path.equals("app_view/home/page/nolayout/tutorial")) {
			b.append("<h1>Tutorial</h1><p>Pick a machine, reserve a turn, then hold the right and back buttons to move the claw.</p>")
					.append("<p><a href=\"toreba://finish\">Start</a> | <a href=\"toreba://back\">Back</a></p>");
		} else if (path.equals("app_view/home/page/nolayout/playguide")) {
			b.append("<h1>Play guide</h1><p>Hold right to move the claw right, hold back to move it back; release to stop.</p>")
					.append("<p><a href=\"toreba://back\">Back</a></p>");
		} else if (path.startsWith("app_view/play/service_list/android/") && s.size() >= 6 && machines.containsKey(s.get(5))) {
			String[] m = machines.get(s.get(5));
			// the prizes the app's list holds: the given one, or the machine's when none is given
			String[] ids = s.size() > 6 && prizes.containsKey(s.get(6)) ? new String[] {s.get(6)} : m[9].split(",");
			b.append("<h2>").append(esc(m[7])).append("</h2>");
			for (String id : ids) {
				String[] z = prizes.get(id);
				b.append("<p><a href=\"toreba://play_prize_view?prize_id=").append(id).append("\"><img src=\"/").append(lang)
						.append("/image/prize/").append(id).append("/l/\" width=\"60\"> ")
						.append(esc("ja".equals(lang) ? z[2] : z[3])).append("</a></p>");
			}
		} else if (path.equals("android_api/auto_login")) {
			b.append(checkAuth(toInt(p.get("user_id")), p.get("auth_key"))
					? "<p>Signed in. Page: " + esc(p.getOrDefault("target", "")) + "</p>" : "<p>Sign-in failed.</p>");
		} else if (path.equals("support/terms/service")) {
			b.append("<h1>Terms of service</h1><p>A stand-in page.</p>");
		} else {
			return null;
		}
		return b.toString();
	}

	// ---- helpers ----

	/** A JSON value written as is. */
	private static final class Raw {
		final String json;
		Raw(String json) { this.json = json; }
		@Override public String toString() { return json; }
	}

	private static String reply(int code, String messages, Object data) {
		return data == null ? obj("code", code, "messages", messages).json : obj("code", code, "messages", messages, "data", data).json;
	}

	/** {"k1":v1,...}: strings quoted, numbers and Raw values as they are. */
	private static Raw obj(Object... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			if (i > 0) b.append(',');
			Object v = kv[i + 1];
			b.append(quote((String) kv[i])).append(':').append(v instanceof String ? quote((String) v) : String.valueOf(v));
		}
		return new Raw(b.append('}').toString());
	}

	private static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}

	/** A top-level string field of a flat JSON object, or null. */
	private static String jsonField(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void parseForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) continue;
			into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s == null ? "" : s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private int setting(String key) {
		return Integer.parseInt(settings.getOrDefault(key, "0"));
	}

	private String newKey() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder hex = new StringBuilder();
		for (byte x : b) hex.append(String.format("%02x", x));
		return hex.toString();
	}

	private User userByCode(String code) {
		for (User u : users.values()) if (code.equals(u.inviteCode)) return u;
		return null;
	}

	private static String dateAfterDays(int days) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + days * 86400000L));
	}

	private static void dropExpired(User u) {
		u.tickets.headMap(dateAfterDays(0)).clear();
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", x));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A small solid-colour PNG, the colour taken from the name. */
	private static byte[] png(String name) throws IOException {
		int w = 160, h = 120, rgb = name.hashCode() & 0x7f7f7f | 0x404040;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			for (int y = 0; y < h; y++) {
				z.write(0);
				for (int x = 0; x < w; x++) z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(type.getBytes(StandardCharsets.US_ASCII));
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
