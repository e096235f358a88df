/*
 * A stand-in for the game's crane server: one two-button machine behind the object "login"
 * (CraneLoginInterface) on the project's own ORB. It logs in the users the web API stand-in
 * issued, queues reservations, and plays each turn from the calls it gets: credit, hold right,
 * hold back, drop, and a prize when the claw stops over the prize's place.
 */
package stubs.crane;

import asa.server.crane.android.CraneClientInterface;
import asa.server.crane.android.CraneLoginException;
import asa.server.crane.android.CraneLoginInterface;
import asa.server.crane.android.CraneServiceInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lane.net.LaneManager;
import lane.net.NetConfig;
import ocg.database.data.ItemData;
import onix.net.PlainTunnelConfigFactory;
import remote.orb.ObjectRequestBroker;
import stubs.webapi.WebApiStub;
import stubs.websocket.WebSocketStub;

public class CraneStub implements CraneLoginInterface {

	// machine states the play screen reads
	static final int READY = 0, BUSY = 1, CATCHING = 201, MOVING = 202, OPEN = 203, END = 204,
			START_POSITION = 205, START_CATCH = 242, RIGHT_OK = 253, BACK_OK = 254;
	// reserve refusal bits (the spectate screen's order)
	public static final int NOT_ENOUGH_POINT = 1 << 5, MAX_RESERVE = 1 << 7;

	/** The claw moves 100 mm a second while a button is held. */
	static final int MM_PER_S = 100;

	private final WebApiStub web;
	private final int port;
	private WebSocketStub socket;
	private String hardware = "1";
	private LaneManager lanes;
	private ObjectRequestBroker orb;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

	// the machine's own data
	private int limitMs = 30000;
	private int[] prizePlace = {100, 160, 100, 160}; // x from, x to, y from, y to (mm)
	private final ItemData prize = new ItemData(11, "Bear plush", "Bear plush", "bear.png", 12, 0);
	private int prizeCount = 0;

	private final Map<Integer, Session> sessions = new HashMap<>();
	private final LinkedList<Session> queue = new LinkedList<>();
	private Session player;        // whose turn it is
	private int step = -1;         // READY (waiting for credit), RIGHT_OK, BACK_OK, MOVING, START_CATCH
	private boolean movingBack;
	private long pressedAt;
	private int x, y;
	private ScheduledFuture<?> timeout;

	public CraneStub(WebApiStub web, int port) {
		this.web = web;
		this.port = port;
	}

	/** Lets the machine report waiting and playing to the WebSocket stand-in. */
	public synchronized void setWebSocket(WebSocketStub socket, String hardware) {
		this.socket = socket;
		this.hardware = hardware;
	}

	public synchronized void setLimitTime(int ms) {
		limitMs = ms;
	}

	/** Where the prize sits: x and y windows in mm from the start position. */
	public synchronized void setPrizePlace(int xFrom, int xTo, int yFrom, int yTo) {
		prizePlace = new int[] {xFrom, xTo, yFrom, yTo};
	}

	public CraneStub start() throws Exception {
		NetConfig config = NetConfig.copyDefault();
		config.setInt("TCPConnectionServer.SERVERSOCKET_PORT", port);
		config.addTunnelFactory(new PlainTunnelConfigFactory());
		lanes = new LaneManager(config);
		orb = new ObjectRequestBroker(lanes);
		orb.bind("login", this, new Class[] {CraneLoginInterface.class});
		return this;
	}

	public void stop() {
		timer.shutdownNow();
		orb.shutdown();
		lanes.dispose();
	}

	public synchronized LoginInfo androidLogin(int userId, String authKey, int clientType, String language,
			CraneClientInterface client) throws CraneLoginException {
		if (web.authKey(userId) == null) throw new CraneLoginException.UnknownUserException("user " + userId);
		if (!web.checkAuth(userId, authKey)) throw new CraneLoginException.InvalidPasswordException("user " + userId);
		Session old = sessions.get(userId);
		if (old != null) leave(old);
		Session s = new Session(userId, client);
		sessions.put(userId, s);
		// the export holds the session weakly: sessions keeps it until the user logs in again
		LoginInfo info = new LoginInfo((CraneServiceInterface) orb.exportObject(s, new Class[] {CraneServiceInterface.class}));
		info.userCoin = web.coins(userId);
		return info;
	}

	/** Calls the client back; a client gone away leaves the machine. */
	private void call(Session s, Consumer<CraneClientInterface> c) {
		try {
			c.accept(s.client);
		} catch (RuntimeException e) {
			timer.execute(() -> { synchronized (this) { leave(s); } });
		}
	}

	private void state(int state) {
		call(player, c -> c.changeMachineStateOneway(state));
	}

	private void limit(Runnable onTimeout) {
		if (timeout != null) timeout.cancel(false);
		call(player, c -> c.sendLimitTimeOneway(limitMs));
		timeout = timer.schedule(() -> { synchronized (this) { onTimeout.run(); } }, limitMs, TimeUnit.MILLISECONDS);
	}

	private void report() {
		if (socket != null) {
			socket.setWaiting(hardware, queue.size());
			socket.setPlaying(hardware, player != null);
		}
	}

	synchronized int reserve(Session s) {
		int bits = 0;
		if (queue.contains(s)) bits |= MAX_RESERVE;
		if (web.coins(s.userId) < 1 && web.tickets(s.userId) == 0) bits |= NOT_ENOUGH_POINT;
		if (bits != 0) return bits;
		queue.add(s);
		if (player == null) {
			next();
		} else {
			call(s, c -> c.sendMessageOneway((queue.size() - 1) + " ahead of you"));
			report();
		}
		return 0;
	}

	/** The turn goes to the first in the queue. */
	private void next() {
		player = queue.peek();
		step = -1;
		report();
		if (player == null) return;
		Session p = player;
		call(p, c -> c.startPlayOneway(web.coins(p.userId), limitMs));
		ready();
	}

	/** Waiting for the next credit; the turn ends when none comes in time. */
	private void ready() {
		step = READY;
		x = y = 0;
		limit(this::endTurn);
	}

	private void endTurn() {
		Session p = player;
		call(p, CraneClientInterface::endPlayOneway);
		leave(p);
	}

	private void leave(Session s) {
		queue.remove(s);
		if (s == player) {
			if (timeout != null) timeout.cancel(false);
			next();
		} else {
			report();
		}
	}

	synchronized void notifyPlay(Session s) {
		if (s != player || step != READY) return;
		HashMap<String, Integer> tickets = new HashMap<>();
		tickets.put("free_play", web.tickets(s.userId));
		call(s, c -> c.changeMachineStateOneway(READY));
		call(s, c -> c.setTicketDataOneway(tickets));
		call(s, c -> c.setCoinNumOneway(web.coins(s.userId)));
	}

	synchronized int credit(Session s) {
		if (s != player || step != READY) return 1;
		boolean ticket = s.useTicket && web.useTicket(s.userId);
		if (!ticket) {
			if (web.coins(s.userId) < 1) {
				call(s, c -> c.sendMessageOneway("not enough coins"));
				return 1;
			}
			web.addCoins(s.userId, -1);
		}
		HashMap<String, Integer> tickets = new HashMap<>();
		tickets.put("free_play", web.tickets(s.userId));
		call(s, c -> c.setCoinNumOneway(web.coins(s.userId)));
		call(s, c -> c.setTicketDataOneway(tickets));
		state(BUSY);
		state(RIGHT_OK);
		step = RIGHT_OK;
		limit(this::drop);
		return 0;
	}

	synchronized void move(Session s, boolean back) {
		if (s != player || step != (back ? BACK_OK : RIGHT_OK)) return;
		step = MOVING;
		movingBack = back;
		pressedAt = System.currentTimeMillis();
		state(MOVING);
	}

	synchronized void buttonUp(Session s) {
		if (s != player || step != MOVING) return;
		stopMoving();
		if (movingBack) {
			drop();
		} else {
			step = BACK_OK;
			state(BACK_OK);
		}
	}

	private void stopMoving() {
		int mm = (int) ((System.currentTimeMillis() - pressedAt) * MM_PER_S / 1000);
		if (movingBack) y = mm; else x = mm;
	}

	/** The claw goes down where it stands, closes, comes back and opens. */
	private void drop() {
		if (step == MOVING) stopMoving();
		if (timeout != null) timeout.cancel(false);
		step = START_CATCH;
		state(START_CATCH);
		final Session p = player;
		final boolean won = x >= prizePlace[0] && x <= prizePlace[1] && y >= prizePlace[2] && y <= prizePlace[3];
		int[] steps = {CATCHING, OPEN, END};
		for (int i = 0; i < steps.length; i++) {
			final int st = steps[i];
			timer.schedule(() -> { synchronized (this) { if (p == player) state(st); } }, 300 * (i + 1), TimeUnit.MILLISECONDS);
		}
		timer.schedule(() -> {
			synchronized (this) {
				if (p != player) return;
				if (won) {
					ArrayList<ItemData> items = new ArrayList<>();
					items.add(prize);
					String code = "P" + p.userId + "-" + (++prizeCount);
					call(p, c -> c.getPrizeOneway(code, items));
					endTurn();
				} else {
					state(START_POSITION);
					state(READY);
					ready();
				}
			}
		}, 1200, TimeUnit.MILLISECONDS);
	}

	synchronized void cancel(Session s) {
		if (queue.contains(s)) leave(s);
	}

	synchronized String[][] spectate() {
		String[] waiting = new String[queue.size()];
		for (int i = 0; i < waiting.length; i++) waiting[i] = "" + queue.get(i).userId;
		return new String[][] {{hardware}, waiting};
	}

	/** One login: the remote service its client calls. */
	class Session implements CraneServiceInterface {
		final int userId;
		final CraneClientInterface client;
		volatile boolean useTicket;

		Session(int userId, CraneClientInterface client) {
			this.userId = userId;
			this.client = client;
		}

		public void ufoRight() { move(this, false); }
		public void ufoBack() { move(this, true); }
		public void ufoLeft() { }   // a two-button machine
		public void ufoFront() { }
		public void ufoDecide() { }
		public void ufoMoveX(int x) { }
		public void ufoMoveY(int y) { }
		public void ufoButtonUp() { buttonUp(this); }
		public int ufoCredit1() { return credit(this); }
		public void updateLogin() { }
		public void notifyPlay() { CraneStub.this.notifyPlay(this); }
		public String[][] startReceiveSpectate() { return spectate(); }
		public void stopReceiveSpectate() { }
		public int reserve(int id) { return CraneStub.this.reserve(this); }
		public void cancelReserve() { cancel(this); }
		public ArrayList<ItemData> getPrizeList() {
			ArrayList<ItemData> list = new ArrayList<>();
			list.add(prize);
			return list;
		}
		public void setPrizeID(int prizeId) { }   // one prize on this machine
		public void setUseTicket(String ticketCode, int use) {
			if ("free_play".equals(ticketCode)) useTicket = use == 1;
		}
		public int purchaseStart() { return 0; }
		public int getUfoState() { synchronized (CraneStub.this) { return step; } }
	}
}
