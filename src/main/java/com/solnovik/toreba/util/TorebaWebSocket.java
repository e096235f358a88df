/*
 * Keeps one process-wide WebSocket connection to a machine's message endpoint and mirrors the
 * values it pushes. connect opens the socket. Each incoming message's "data" object is compared
 * key by key with the stored copy, and changed values are stored as strings and reported to the
 * info listener. The connection listener hears onConnected once, on the first message, and
 * onDisconnected on an error. getInfo and getInfoInt read the stored copy, and disconnect drops
 * the client, the copy and both listeners.
 */
package com.solnovik.toreba.util;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class TorebaWebSocket {

	private static final TorebaWebSocket instance = new TorebaWebSocket();
	private InfoListener infoListener = null;
	private ConnectionListener connectionListener = null;

	private WebSocketClient client;
	private JSONObject receivedInfo;

	private boolean firstMessage = true;

	private TorebaWebSocket() {}

	public static synchronized TorebaWebSocket getInstance() {
		return instance;
	}

	/**
	 * Websocket設定
	 * @param machineId 設定する machineId
	 */
	public void connect(String machineId) throws URISyntaxException {
		// A fresh copy for each connection, so values stored from an earlier machine are not
		// carried over.
		this.receivedInfo = new JSONObject();
		final URI uri=new URI(TorebaUrls.webSocketUrl + machineId);
	    this.firstMessage = true;
	    this.client = new WebSocketClient(uri) {
			@Override
			public void onOpen(ServerHandshake handshakedata) {
				Logger.logInfo("webSocket connect!");
			}

			@Override
			public void onMessage(String message) {
				Logger.logInfo("webSocket receive message");
				try {
					JSONObject json_object = new JSONObject(message);
					json_object = json_object.getJSONObject("data");
					// Stops before the max sentinel, so only real keys are read. A key that is
					// absent from the message, or that getString cannot read, throws and is
					// skipped.
					for (int i = 0; i < receiveInfoKeys.max.ordinal(); i++) {
						receiveInfoKeys key = receiveInfoKeys.values()[i];
						if(receivedInfo != null) {
							try {
								String newValue = json_object.getString(key.toString());
								// An absent key reads as "", so the first non-empty value for a
								// key counts as a change. Example: is_playing "0" in the first
								// message is stored and reported, and the same "0" in the next
								// message is not.
								String oldValue = getInfoValue(receivedInfo, key.toString());
								if (!newValue.equals(oldValue)) {
									// Removing first matters because accumulate on an existing key
									// would turn the entry into an array instead of replacing it.
									receivedInfo.remove(key.toString());
									receivedInfo.accumulate(key.toString(), newValue);
									if (infoListener != null) {
										infoListener.onInfoChanged(key.toString(), newValue);
									}
								}
							} catch (JSONException e) {
							/* 送られているデータに含まれていないキーは無視 */
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Logger.logError(e.toString());
				}
				// Runs even when the message failed to parse, so any first message counts as
				// connected. The listener is then cleared, so onConnected fires only once per
				// setConnectionListener.
				if(TorebaWebSocket.this.firstMessage) {
					if (TorebaWebSocket.this.connectionListener != null) {
						TorebaWebSocket.this.connectionListener.onConnected();
						TorebaWebSocket.this.connectionListener = null;
					}
					TorebaWebSocket.this.firstMessage = false;
				}
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				Logger.logInfo("webSocket disconnect!");
			}

			@Override
			public void onError(Exception ex) {
				Logger.logError("webSocket error!");
				Logger.logError(ex.toString());
				// After onConnected has fired the listener is null, so a later error reports
				// nothing unless a listener was set again.
				if (TorebaWebSocket.this.connectionListener != null) {
					TorebaWebSocket.this.connectionListener.onDisconnected();
				}
				close();
			}
		};
		this.client.connect();
	}

	/**
	 * Websocket切断
	 */
	public void disconnect() {
		Logger.logInfo("close");
		// The catch also covers a call before connect, when client is null.
		try {
			this.client.close();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(e.toString());
		}
		this.client = null;
		this.receivedInfo = null;
		this.infoListener = null;
		this.connectionListener = null;
	}

	/**
	 * 情報値取得
	 * @param info 情報を保持するJSONオブジェクト
	 * @param key 取得したい情報値のキー値
	 * @return 情報値（キーが無い場合は空文字、エラー時は"-1"）
	 */
	private String getInfoValue(JSONObject info, String key) {
		// A null info object throws inside the try, so this method returns "-1" when called before
		// connect or after disconnect.
		String infoValue = "";
		try {
			if(info.has(key)){
				infoValue = info.getString(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(e.toString());
			infoValue = "-1";
		}

		return infoValue;
	}

	/**
	 * 各種情報取得
	 * @param key 取得したい情報値のキー値
	 * @return String 各種情報
	 */
	public String getInfo(receiveInfoKeys key) {
		String info = "";
        try {
        	info = getInfoValue(this.receivedInfo, key.toString());
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
        return info;
	}

	/**
	 * 各種情報取得
	 * @param key 取得したい情報値のキー値
	 * @return Int 各種情報
	 */
	public int getInfoInt(receiveInfoKeys key) {
		int info = -1;
        try {
        	if(getInfoValue(this.receivedInfo, key.toString()) != null){
        		// Example: "3" gives 3. A missing key gives "", and "" or any non-number fails to
        		// parse and leaves -1; after disconnect the "-1" text also gives -1.
        		info = Integer.valueOf(getInfoValue(this.receivedInfo, key.toString()));
        	}
		} catch (NullPointerException | NumberFormatException e) {
			e.printStackTrace();
		}
        return info;
	}

	/**
	 * コントローラ情報リスナーを設定する
	 * @param listener
	 */
	public void setInfoListener(InfoListener listener) {
		// A null listener is ignored, so only disconnect clears the info listener.
		if(listener != null){
			this.infoListener = listener;
		}
	}

	public void setConnectionListener(ConnectionListener listener) {
		this.connectionListener = listener;
	}

	/**
	 * WebSocket情報の取得キー
	 *
	 */
	public enum receiveInfoKeys {
		continue_play_count,
		decideTimeY,
		is_playing,
		connector_num,
		connector_num_updated,
		coin1,
		waiter_num,
		machineType,
		controlMode,
		BGMThema,
		play1,
		operateTimeout,
		decideTimeX,
		opMode,
		maintenance,
		is_tutorial_mode,
		nico_commu_id,
		stmOffset,
		play_user,
		cameraEnable,
		isFreePlayTicket,
		max,
	}

	/**
	 * コントローラ情報リスナー
	 *
	 */
	public interface InfoListener {
		/**
		 * コントローラ情報変更イベントリスナ
		 * @param key 変更のあったキー値
		 * @param value 変更後の情報値
		 */
		void onInfoChanged(String key, String value);
	}

	/**
	 * 接続状態変更イベントリスナ
	 */
	public interface ConnectionListener {
		/** 再接続した **/
		void onConnected();

		/** 接続が切れた **/
		void onDisconnected();
	}
}
