/*
 * Sends the app's requests to the web API and hands each raw body to ApiResponseParser. Each
 * public method builds a URL from TorebaUrls and, for most, the language in AppConfig. It then
 * fills a ContentValues for a form POST, or passes null for a GET, and calls sendRequest, which
 * does the HTTP exchange and returns the body or null. Some requests carry a check_key, the MD5
 * digest Hashing.digestHex makes of their own fields.
 */
package com.solnovik.toreba.util;

import android.content.ContentValues;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * API クライアント
 */
public class ApiClient {

	/**
	 * API 送信
	 * @param request API リクエスト
	 * @return json ボディ
	 */
	private static String sendRequest(ApiResponseParser.ApiRequest request) throws IOException {
		Logger.logDebug("url   : " + request.url);
		// パラメータの値にはパスワード等が含まれるためキーのみ出力
		Logger.logDebug("param : " + (request.params != null ? request.params.keySet() : null));
		// URL and openConnection sit outside the try, so a malformed address or a failure to open
		// surfaces as IOException to the caller; every later failure is caught below and turns
		// into null.
		URL url = new URL(request.url);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		conn.setRequestProperty("Accept-Charset", "UTF-8");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

		try {
			// ポスト、リクエストメソッド設定など
			if (request.params != null) {
				// Method, output and cache settings must be made before connect(), since
				// HttpURLConnection rejects them once connected.
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.connect();

				// POST送信
				OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());

				String postData = "";
				// Each pair becomes key=encodedValue, joined by &; only the value is URL-encoded.
				// For example user_id "5" and device_id "a b" give "user_id=5&device_id=a+b", in
				// whatever order valueSet yields. A null value throws here, and the catch turns
				// the call into null.
				for (Map.Entry<String, Object> item : request.params.valueSet()) {
					if (!"".equals(postData)) {
						postData += "&";
					}
					String encVal = URLEncoder.encode(item.getValue().toString(),	"utf-8");
					postData += item.getKey() + "=" + encVal;
				}
				// Closing the writer ends the body; the response is read only after this.
				osw.write(postData);
				osw.flush();
				osw.close();
			} else {
				conn.setRequestMethod("GET");
			}

			// Any status but 200, such as 204 or 404, logs the code and falls through to return
			// null.
			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));

				StringBuilder bld = new StringBuilder();
				String tmp;
				while ((tmp = br.readLine()) != null) bld.append(tmp);

				br.close();

				Logger.logDebug(bld.toString());
				return bld.toString();
			}
			Logger.logError("code : " + status);
			conn.disconnect();
		} catch (Exception e) {
			Logger.logError(e.toString());
			return null;
		}

		Logger.logDebug("return null");
		return null;
	}


	/**
	 * versionCode and isTutorial go out as strings, for example 12 and true become "12" and
	 * "true".
	 */
	public static ApiResponseParser.ApiResult checkVersion(String email, int versionCode, String deviceId, String registrationId, boolean isTutorial) throws IOException {
		String url = TorebaUrls.baseUrl + AppConfig.getInstance().language + "/android_api/version_check";

		ContentValues values = new ContentValues();
		values.put("email",			email);
		values.put("version",		"" + versionCode);
		values.put("device_id",		deviceId);
		values.put("registration_id", registrationId);
		values.put("is_tutorial",	"" + isTutorial);

		ApiResponseParser.ApiRequest request = new ApiResponseParser.ApiRequest(url, values);

		return ApiResponseParser.parse(sendRequest(request));
	}
	
	public static ApiResponseParser.ApiResult login(String email, String password,
								String version,
								String deviceId,
								String registrationId,
								String androidApiLevel,
								String androidVersion,
								String androidName,
								String adId,
								String adMacAddress,
								String appsflyerId) throws IOException {
		String baseUrl = TorebaUrls.baseUrl + AppConfig.getInstance().language + "/";
		// A non-empty password picks the default_account endpoint; an empty one picks
		// google_account. password and adMacAddress must not be null, since length() is called on
		// both before any request.
		String serviceName = (password.length() > 0) ? "android_api/login/default_account" : "android_api/login/google_account";
		String url = baseUrl + serviceName;
		
		// An empty address sends mac_md5 as an empty string rather than a digest of nothing.
		String macMd5 = adMacAddress.length() > 0 ? Hashing.digestHex(adMacAddress, "MD5") : "";
		
		ContentValues values = new ContentValues();
		values.put("email",			email);
		values.put("password",		password);
		values.put("version",		version);
		values.put("device_id",		deviceId);
		values.put("registration_id", registrationId);
		values.put("api_level",		androidApiLevel);
		values.put("os_version",	androidVersion);
		values.put("device_name",	androidName);
		values.put("advertising_id",adId);
		values.put("mac_md5",		macMd5);
		values.put("appsflyer_id",	appsflyerId);
		
		ApiResponseParser.ApiRequest request = new ApiResponseParser.ApiRequest(url, values);

		return ApiResponseParser.parse(sendRequest(request));
	}
	public static ApiResponseParser.ApiResult register(String email, String password,
									String version,
									String deviceId,
									String registrationId,
									String androidApiLevel,
									String androidVersion,
									String androidName,
									String adId,
									String adMacAddress,
									String appsflyerId) throws IOException {
		String baseUrl = TorebaUrls.baseUrl + AppConfig.getInstance().language + "/";
		// Same endpoint choice and fields as login, but against the register endpoints:
		// default_register with a password, google_register without.
		String serviceName = (password.length() > 0) ? "android_api/login/default_register" : "android_api/login/google_register";
		String url = baseUrl + serviceName;
		
		String macMd5 = adMacAddress.length() > 0 ? Hashing.digestHex(adMacAddress, "MD5") : "";
		
		ContentValues values = new ContentValues();
		values.put("email",			email);
		values.put("password",		password);
		values.put("version",		version);
		values.put("device_id",		deviceId);
		values.put("registration_id", registrationId);
		values.put("api_level",		androidApiLevel);
		values.put("os_version",	androidVersion);
		values.put("device_name",	androidName);
		values.put("advertising_id",adId);
		values.put("mac_md5",		macMd5);
		values.put("appsflyer_id",	appsflyerId);
		
		ApiResponseParser.ApiRequest request = new ApiResponseParser.ApiRequest(url, values);

		return ApiResponseParser.parse(sendRequest(request));
	}

	public static ApiResponseParser.ApiResult getServiceData(String hardwareId, String prizeId) throws IOException {
		// Both ids go as form fields, so they are URL-encoded, unlike the path-based GET calls
		// below.
		String url = TorebaUrls.baseUrl + AppConfig.getInstance().language + "/android_api/get_service_data";

		ContentValues values = new ContentValues();
		values.put("hardware_id", hardwareId);
		values.put("prize_id", prizeId);

		ApiResponseParser.ApiRequest request = new ApiResponseParser.ApiRequest(url, values);

		return ApiResponseParser.parse(sendRequest(request));
	}

	/**
	 * auth key 生成
	 * @param userId ユーザ ID
	 * @return API レスポンス
	 * @throws IOException
	 */
	public static ApiResponseParser.ApiResult getAuthKey(String userId) throws IOException {
		String url = TorebaUrls.baseUrl + AppConfig.getInstance().language + "/android_api/get_auth_key";

		ContentValues values = new ContentValues();
		values.put("user_id", userId);

		ApiResponseParser.ApiRequest request = new ApiResponseParser.ApiRequest(url, values);

		return ApiResponseParser.parse(sendRequest(request));
	}

	/**
	 * コード作成
	 * @param userId ユーザ ID
	 * @param deviceId デバイス ID
	 * @return API レスポンス
	 * @throws IOException
	 */
	public static ApiResponseParser.ApiResult createInviteCode(String userId, String deviceId) throws IOException {
		String url = TorebaUrls.baseUrl + AppConfig.getInstance().language + "/android_api/create_invite_code";

		ContentValues values = new ContentValues();
		values.put("user_id",  userId);
		values.put("device_id", deviceId);

		ApiResponseParser.ApiRequest request = new ApiResponseParser.ApiRequest(url, values);

		return ApiResponseParser.parse(sendRequest(request));
	}

	/**
	 * コードチェック
	 * @param userId ユーザ ID
	 * @param deviceId デバイス ID
	 * @return API レスポンス
	 * @throws IOException
	 */
	public static ApiResponseParser.ApiResult checkInviteCode(String userId, String deviceId, String code) throws IOException {

		String url = TorebaUrls.baseUrl + AppConfig.getInstance().language + "/android_api/check_invite_code";

		ContentValues values = new ContentValues();
		// check_key is the MD5 hex of userId, deviceId and code joined by underscores; userId "5",
		// deviceId "d" and code "c" digest "5_d_c".
		String checkKey = Hashing.digestHex(userId + "_" + deviceId + "_" + code, "MD5");
		values.put("user_id",	userId);
		values.put("device_id",	deviceId);
		values.put("code",		code);
		values.put("check_key",	checkKey);

		ApiResponseParser.ApiRequest request = new ApiResponseParser.ApiRequest(url, values);

		return ApiResponseParser.parse(sendRequest(request));
	}

	public static ApiResponseParser.ApiResult getCoin(String userId, String deviceId, String authKey) throws IOException {
		// A GET whose ids and key are path segments, put in without encoding, and with no language
		// segment, unlike getTicketData.
		String url = TorebaUrls.baseUrl + "client_api/get_coin/" + userId + "/" + deviceId + "/" + authKey;

		// A null params map is what makes sendRequest choose GET.
		ApiResponseParser.ApiRequest request = new ApiResponseParser.ApiRequest(url, null);

		return ApiResponseParser.parse(sendRequest(request));
	}
	public static ApiResponseParser.ApiResult getTicketData(String userId, String authKey) throws IOException {
		String url = TorebaUrls.baseUrl + AppConfig.getInstance().language + "/client_api/get_ticket_data/"
			+ userId + "/" + authKey;

		ApiResponseParser.ApiRequest request = new ApiResponseParser.ApiRequest(url, null);

		return ApiResponseParser.parse(sendRequest(request));
	}

	public static ApiResponseParser.ApiResult getPrizeInfo(String hardwareId, String prizeId, String userId, String authKey) throws IOException {
		String url = TorebaUrls.prizeInfoUrl;
		// A non-empty prizeId asks for that one prize; otherwise the list for hardwareId with the
		// user's credentials. prizeId "" with hardwareId "h1" gives prizeInfoUrl + "prizes/h1/" +
		// userId + "/" + authKey.
		if (prizeId.length() > 0) {
			url += "prize/" + prizeId;
		} else {
			url += "prizes/" + hardwareId + "/" + userId + "/" + authKey;
		}

		ApiResponseParser.ApiRequest request = new ApiResponseParser.ApiRequest(url, null);

		return ApiResponseParser.parse(sendRequest(request));
	}

	public static ApiResponseParser.ApiResult tweet(String userId, String deviceId, String accessKey) throws IOException {
		String url = TorebaUrls.baseUrl + AppConfig.getInstance().language + "/android_api/tweet";
		
		ContentValues values = new ContentValues();
		values.put("user_id",	userId);
		values.put("device_id",	deviceId);
		values.put("access_key",	accessKey);
		
		ApiResponseParser.ApiRequest request = new ApiResponseParser.ApiRequest(url, values);
		
		return ApiResponseParser.parse(sendRequest(request));
	}
	
	public static ApiResponseParser.ApiResult purchase(String purchaseData, String sig, String userId, String deviceId, String versionCode) throws IOException {
		String url = TorebaUrls.baseUrl + AppConfig.getInstance().language + "/android_api/purchase";

		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("device_id", deviceId);
		values.put("version", versionCode);
		values.put("purchase_data", purchaseData);
		values.put("signature", sig);
		// check_key is the MD5 hex of a fixed prefix, userId, deviceId and versionCode joined by
		// underscores, so it changes with each of them.
		values.put("check_key", Hashing.digestHex("toreba_" + userId + "_" + deviceId + "_" + versionCode, "MD5"));

		ApiResponseParser.ApiRequest request = new ApiResponseParser.ApiRequest(url, values);

		return ApiResponseParser.parse(sendRequest(request));
	}

	public static ApiResponseParser.ApiResult getTutorialCount(String userId, String authKey) throws IOException {
		// Like getCoin, a GET with credentials in the path and no language segment.
		String url = TorebaUrls.baseUrl + "client_api/get_tutorial_count/" + userId + "/" + authKey;

		ApiResponseParser.ApiRequest request = new ApiResponseParser.ApiRequest(url, null);

		return ApiResponseParser.parse(sendRequest(request));
	}
}
