/*
 * Turns crane server events into screen updates. Each ...Oneway method logs the event and keeps
 * coin and time values in AppConfig where needed. It then queues a Runnable that tells whichever
 * Reserver or Player is registered when it runs. Waiting-list, spectator, timeout and maintenance
 * events stop at the log.
 */
package com.solnovik.toreba.util;

import android.os.Handler;
import android.os.Looper;

import com.solnovik.toreba.data.TBCraneClient;

import java.util.ArrayList;
import java.util.HashMap;

import ocg.database.data.ItemData;
import ocg.database.data.UserData;

/**
 * Receives the crane server's callbacks (the ...Oneway methods) for the activities' connection and
 * hands them to the reserve button (Reserver) and the play screen (Player), as CraneController does
 * for its binders. The callbacks arrive on ORB threads; each delivery is posted to the main thread,
 * and the receiver is read there, so one registered after the post still gets it.
 */
public class GameSession implements TBCraneClient
{
	/**
	 * The spectate screen's reserve button.
	 */
	public interface Reserver {
		void startPlay();                   // 自分の番が来た
		void sendMessage(String message);   // サーバーからのメッセージ
	}

	/**
	 * The play screen.
	 */
	public interface Player {
		void onMachineStateChanged(int state);                      // マシン状態の変化
		void onCoinNumChanged(int coinNum);                         // コイン数
		void onLimitTimeChanged(int time);                          // 制限時間(ミリ秒)
		void onPrizeWon();                                          // 景品獲得
		void onMessageReceived(String message);                     // メッセージ
		void onTicketDataReceived(HashMap<String, Integer> ticketData); // チケット数
		void onPlayEnded();                                         // プレイ終了
	}

	/**
	 * Tied to the main looper, so every posted Runnable runs on the UI thread in posting order,
	 * whatever thread called post.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * volatile because the setters and the main-thread readers may run on different threads; null
	 * means no screen is listening and the event is dropped.
	 */
	private volatile Reserver reserver = null;
	private volatile Player player = null;

	/**
	 * Pass null to stop deliveries; events already queued then reach nobody.
	 */
	public void setReserverCallback(Reserver callback) {
		this.reserver = callback;
	}

	public void setPlayerCallback(Player callback) {
		this.player = callback;
	}

	@Override
	public void changeMachineStateOneway(final int newState) {
		Logger.logDebug("changeMachineState " + newState);
		// 240 and 241 are ignored, as in CraneController.
		if (newState == 240 || newState == 241) {
			return;
		}
		handler.post(new Runnable() {
			public void run() {
				if (player != null) { player.onMachineStateChanged(newState); }
			}
		});
	}

	@Override
	public void setCoinNumOneway(final int num) {
		Logger.logDebug("setCoinNum " + num);
		handler.post(new Runnable() {
			public void run() {
				// Stored even with no player registered, so a screen opened later can read the
				// latest count.
				AppConfig.getInstance().coinCount = num;
				if (player != null) { player.onCoinNumChanged(num); }
			}
		});
	}

	/**
	 * The limit time is kept in AppConfig.limitTime, which the play screen reads when it opens.
	 */
	@Override
	public void startPlayOneway(final int coins, final int limitTime) {
		Logger.logInfo("startPlay ");
		handler.post(new Runnable() {
			public void run() {
				AppConfig config = AppConfig.getInstance();
				config.coinCount = coins;
				config.limitTime = limitTime;
				// Coins and time are written before startPlay, so the reserver sees them when it
				// opens the play screen.
				if (reserver != null) { reserver.startPlay(); }
			}
		});
	}

	@Override
	public void endPlayOneway() {
		Logger.logInfo("endPlay ");
		handler.post(new Runnable() {
			public void run() {
				if (player != null) { player.onPlayEnded(); }
			}
		});
	}

	@Override
	public void sendLimitTimeOneway(final int limit) {
		Logger.logDebug("sendLimit " + limit);
		handler.post(new Runnable() {
			public void run() {
				if (player != null) { player.onLimitTimeChanged(limit); }
			}
		});
	}

	@Override
	public void getPrizeOneway(String code, ArrayList<ItemData> items) {
		// code and items are only logged; onPrizeWon gets neither.
		Logger.logDebug("getPrize " + code + " " + items);
		handler.post(new Runnable() {
			public void run() {
				if (player != null) { player.onPrizeWon(); }
			}
		});
	}

	@Override
	public void sendMessageOneway(final String message) {
		Logger.logInfo(message);
		handler.post(new Runnable() {
			public void run() {
				// The same message goes to both receivers, reserver first.
				if (reserver != null) { reserver.sendMessage(message); }
				if (player != null) { player.onMessageReceived(message); }
			}
		});
	}

	@Override
	public void setTicketDataOneway(final HashMap<String, Integer> data) {
		handler.post(new Runnable() {
			public void run() {
				// The map is handed over as received, so the player and this session share one
				// instance.
				if (player != null) { player.onTicketDataReceived(data); }
			}
		});
	}

	@Override
	public void addWaiterOneway(UserData user, int pos) {
		// Queue changes reach no screen; they are only logged.
		Logger.logDebug("addWaiter" + user + " " + pos);
	}

	@Override
	public void removeWaiterOneway(String user, int pos) {
		Logger.logDebug("removeWaiter" + user + " " + pos);
	}

	@Override
	public void addSpectatorOneway(UserData user) {
		Logger.logDebug("addSpectator " + user);
	}

	@Override
	public void removeSpectatorOneway(String user) {
		Logger.logDebug("removeSpectator " + user);
	}

	/**
	 * The data is dropped without logging.
	 */
	@Override
	public void sendDataOneway(HashMap<String, String> data) {
	}

	@Override
	public void sendTimeOutOneway() {
		// A timeout is only logged; no receiver is told.
		Logger.logInfo("sendTimeout");
	}

	@Override
	public void startMaintenanceOneway() {
		Logger.logInfo("start maintenance");
	}

	@Override
	public void endMaintenanceOneway() {
		Logger.logInfo("end maintenance");
	}
}
