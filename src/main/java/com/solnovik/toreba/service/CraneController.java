/*
 * Connects the app to a remote crane game server and relays traffic both ways. login drops any
 * earlier link, lazily builds a tunnel and object request broker, and hands the fetched remote
 * object to the login helper; afterwards loginInfo.getService() is the current service, and a
 * shared dummy stands in when there is none. App commands arrive through the CraneService stub and
 * go to that service, while the server's Oneway callbacks update coins, deadline and machine state
 * and push them to the play screen and spectate callback. A timer task keeps the login alive.
 */
package com.solnovik.toreba.service;

import android.os.RemoteException;

import com.solnovik.toreba.data.CraneLoginHelper;
import com.solnovik.toreba.data.TBServiceData;
import com.solnovik.toreba.data.TBCraneClient;
import com.solnovik.toreba.data.TBCraneService;
import com.solnovik.toreba.parcel.SItemData;
import com.solnovik.toreba.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ocg.database.data.ItemData;
import ocg.database.data.UserData;

import lane.net.LaneManager;
import lane.net.NetConfig;
import lane.net.NetException;
import remote.orb.ORBRuntimeException;
import remote.orb.ObjectRequestBroker;
import remote.orb.ObjectURL;
import remote.orb.RemoteObject;

import onix.net.CryptTunnelType;
import onix.net.PlainTunnelConfigFactory;

public class CraneController implements TBCraneClient {
	/**
	 * One shared instance marks the disconnected state; isConnected, disconnect and the keep-alive
	 * task compare or store this exact object, so identity, not equality, is what counts.
	 */
	private static final TBCraneService dummyService = new NoOpCraneService();
	private final CraneLoginHelper gameState;

	/**
	 * The timer and keepAliveTask field initializers run before this body, though declared lower
	 * down, so scheduling here works; the first run comes 15 seconds later and repeats every 15
	 * seconds.
	 */
	public CraneController() {
		timer.schedule(keepAliveTask, 15*1000, 15*1000);
		gameState = new CraneLoginHelper(dummyService);
	}

	public boolean isConnected() {
		// Reference comparison: false again after disconnect or after any keep-alive call fails
		// and stores the dummy.
		return gameState.loginInfo.getService() != dummyService;
	}
	
	public int getCoin() {return gameState.loginInfo.userCoin;}

	/**
	 * The keep-alive task calls notifyPlay on every run while this is 3.
	 */
	private int playState = 0;
	public int getPlayState() {return playState;}
	/**
	 * Returns the replaced value so a caller sees which state it overwrote in the same call.
	 */
	public int swapPlayState(int newState) { int oldState=playState; playState = newState; return oldState; }

	private ISpectateActivity serviceCallback;
	public void setServiceCallback(ISpectateActivity cb) {
		serviceCallback = cb;
	}

	private PlayActivity playActivity;
	public void setPlayActivity(PlayActivity pa) {
		playActivity = pa;
	}

	private LaneManager tunnel;
	private ObjectRequestBroker orb;
	/**
	 * Builds the tunnel and broker once and reuses them until disconnect clears both fields. The
	 * config sets a keep-alive period of 30000 ms, an idle timeout of 180000 ms, receive and
	 * connect timeouts of 5000 ms and a socket retry count of 5. On NetException it logs and
	 * returns null with orb still null, so the next call tries again.
	 */
	private ObjectRequestBroker getOrb() {
		try {
			if (orb == null) {
				NetConfig config;
				config = NetConfig.copyDefault();
				config.setBoolean("PlainTunnel.DO_KEEP_ALIVE", true);
				config.setInt("PlainTunnel.KEEP_ALIVE_PERIOD", 30000);
				config.setInt ("PlainTunnel.IDLE_TIMEOUT", 180000);
				config.setInt ("PlainTunnel.RECEIVE_TIMEOUT", 5000);
				config.setInt ("TCPConnection.CONNECT_TIMEOUT", 5000);
				config.setInt ("TCPConnection.SOCKET_RETRY_CONNECT_COUNT", 5);
				
				config.setTransportFactory(null);
				config.addTunnelFactory(new PlainTunnelConfigFactory());
				config.set ("Lane.defaultTunnelType", new CryptTunnelType());
				tunnel = new LaneManager(config);
	        	orb = new ObjectRequestBroker(tunnel);
			}
		}
		catch (NetException e){
			Logger.logError("Creating ORG is failed.. ");
			Logger.logError(e.toString());
		}
		return orb;
	}

	private TBServiceData serviceData;
	public void setServiceData(TBServiceData svc) { serviceData = svc; }

	/**
	 * Returns 0 on success, 1 when userId is 0, 6 on an ORB runtime error, 5 on any other throwable,
	 * and otherwise whatever gameState.login reports.
	 */
	public int login(int userId, String authKey, String language) {
		int rc = 1;
		// Dropping any earlier connection first means each login builds a fresh tunnel and broker
		// through getOrb.
		disconnect();
		// Rejected before any network work, returning the initial 1.
		if ( userId == 0) {
			Logger.logError("userID = 0");
			return rc;
		}
		
		
		try {
			// If getOrb returned null, getObject below throws and the Throwable handler reports 5.
			ObjectRequestBroker orb = getOrb();
			// getPort() + 2035 equals the service port plus 100: for a server port of 5000,
			// getPort gives 3065 and the URL uses 5100. serviceData must be set beforehand, or
			// this line throws and login returns 5.
			ObjectURL ufoUrl = new ObjectURL(String.format("%s:%d", getServerAddress(), getPort() + 2035), "login");
			rc = gameState.login(orb.getObject(ufoUrl), userId, authKey, language, this);
			if (rc == 0) {
				Logger.logInfo("login successful");
				
				if(serviceData.getPrizeID() > 0) {
					gameState.loginInfo.getService().setPrizeID(serviceData.getPrizeID());
				}
			}
		} catch (ORBRuntimeException orbE) {
			orbE.printStackTrace();
			rc = 6;
		} catch (Throwable e) {
			e.printStackTrace();
			Logger.logError(e.toString());
			
			rc = 5;
		}
		return rc;		
	}

	/**
	 * tick counts runs from 0, so updateLogin fires on runs 0, 4, 8 and so on, at 15, 75 and 135
	 * seconds after construction.
	 */
	private final TimerTask keepAliveTask = new TimerTask() {
		int tick=0;
		@Override
		public void run() {
			if ((tick++ % 4) == 0) {		// once per minutes
				try {
					gameState.loginInfo.getService().updateLogin();
				} catch (Throwable e) {
					Logger.logError(e.toString());
					gameState.loginInfo.setService(dummyService);
				}
			}
			if (playState == 3) {
				try {
					gameState.loginInfo.getService().notifyPlay();
				} catch (Throwable e) {
					Logger.logError(e.toString());
					gameState.loginInfo.setService(dummyService);
				}
			}
		}
	};

	public void onSessionEnd() {
	}

	public int getPort() {
		return serviceData.getServerPort() - 1935;
	}

	public void disconnect() {
		Logger.logInfo("disconnect");
		// The remote object is released only while connected. Its tunnel is disposed also after a
		// failed keep-alive stored dummyService. Nulling orb makes the next getOrb() build a new one.
		if (gameState.loginInfo.getService() != dummyService) {
			orb.disconnectTunnel((RemoteObject)gameState.loginInfo.getService());
		}
		if (tunnel != null) {
			tunnel.dispose();
			orb = null;
			tunnel = null;
			gameState.loginInfo.setService(dummyService);
		}
	}

	public TBServiceData getServiceData() {
		return serviceData;
	}
	public String getServerAddress() {
		return serviceData.getServerAddress();
	}
	
	private final Timer timer = new Timer();
	private int posX, posY;
	public CraneLoginHelper getGameState() {
		return gameState;
	}
	
	
	//user attribute
	
	public synchronized int collectPresent() {
		// Moves pending presents into the coin balance: with presentNum 3 and userCoin 10 it
		// returns 3, userCoin becomes 13 and presentNum 0. A zero or negative presentNum changes
		// nothing and returns 0.
		int ret = 0;
		if (gameState.loginInfo.presentNum > 0) {
			ret = gameState.loginInfo.presentNum;
			gameState.loginInfo.userCoin += gameState.loginInfo.presentNum;
			gameState.loginInfo.presentNum = 0;
		}
		return ret;
	}	

	public int getStmOffset() { return gameState.loginInfo.stmOffset; }

	/**
	 * Each method reads loginInfo.getService() at call time, so after a disconnect or failed
	 * keep-alive the calls reach the dummy instead of the server.
	 */
	private final CraneService.Stub craneService = new CraneService.Stub() {
		public void ufoRight() {
			gameState.loginInfo.getService().ufoRight();
		}
		public void ufoBack() {
			gameState.loginInfo.getService().ufoBack();
		}
		public void ufoLeft() {
			gameState.loginInfo.getService().ufoLeft();
		}
		public void ufoFront() {
			gameState.loginInfo.getService().ufoFront();
		}
		public void ufoDecide() {
			gameState.loginInfo.getService().ufoDecide();
		}
		public void ufoMoveX(int x) {
			gameState.loginInfo.getService().ufoMoveX(x);
		}
		public void ufoMoveY(int y) {
			gameState.loginInfo.getService().ufoMoveY(y);
		}
		public void ufoButtonUp() {
			gameState.loginInfo.getService().ufoButtonUp();
		}
		public int getUfoCredit() {
			return gameState.loginInfo.getService().ufoCredit1();
		}
		public void updateLogin() {
			gameState.loginInfo.getService().updateLogin();
		}
		public void stopReceiveSpectate() {
			gameState.loginInfo.getService().stopReceiveSpectate();
		}

		public String[] getSpectatorInfo () {
			// Starts receiving spectate data on the server and returns only the row at index 1 of
			// the returned table.
			String[][] roomInfo = gameState.loginInfo.getService().startReceiveSpectate();
			return roomInfo[1];
		}
		public int reserve(int id) {
			return gameState.loginInfo.getService().reserve(id);
		}
		public void notifyPlay() {
			gameState.loginInfo.getService().notifyPlay();
		}
		public List<SItemData> getPrizeList(boolean b) {
			// Each ItemData is wrapped in an SItemData so the stub can write the list with
			// writeTypedList.
			ArrayList<ItemData> data = gameState.loginInfo.getService().getPrizeList();
			ArrayList<SItemData> result = new ArrayList<SItemData>();
			for(int i=0; i<data.size(); i++) {
				result.add(new SItemData(data.get(i)));
			}
			return result;
		}
		public void cancelReserve() {
			gameState.loginInfo.getService().cancelReserve();
		}
		@Override
		public void setUseTicket(String ticketCode, int useTicket) {
				gameState.loginInfo.getService().setUseTicket(ticketCode, useTicket);
		}
		@Override
		public int purchaseStart() {
			return gameState.loginInfo.getService().purchaseStart();
		}
		@Override
		public int getUfoState() {
			return gameState.loginInfo.getService().getUfoState();
		}
	};
	public CraneService getCraneService() {
		return craneService;
	}
	
	public int getSpectatorCount() {
		int c = 0;
		try {
			// Falls back to 0 when the spectate callback throws a RemoteException.
			c = serviceCallback.getSpectatorCount();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return c;
	}
	

	private int machineState;
	public int getMachineState() { return machineState; }

	private long limitTime;
	/**
	 * limitTime is an absolute deadline in milliseconds, 0 meaning none. The result is truncated
	 * whole seconds: 2500 ms left gives 2; 900 ms left gives 0 and also clears limitTime.
	 */
	public long getRemainingTime() {
		long r = 0;
		if (limitTime > 0) {
			r = (limitTime - System.currentTimeMillis()) / 1000;
			if (r <= 0) {
				r = 0;
				limitTime = 0;
			}
		}
		return r;
	}
	public void setPosition(int x, int y) { posX = x; posY = y; }
	public int getPosX() { return posX; }
	public int getPosY() { return posY; }

	@Override
	public void changeMachineStateOneway(int newState) {
		Logger.logDebug("changeMachineState " + newState);
		try {
			// States below 10 are forwarded and recorded only with a play screen attached; without
			// one machineState keeps its old value.
			if(newState < 10 && playActivity != null) {
				playActivity.setMachineState(newState);
				machineState = newState;
			}
			// The cases below drive the play screen, so they need one attached.
			if (playActivity == null) {
				return;
			}
			// A state below 10 also reaches the default branch, so state 2 triggers both
			// setMachineState(2) and setMachineStatus(2).
			switch(newState) {
				// 201 sets flag 0x001, 202 and 203 each clear the previous flag and set the next,
				// and 204 clears all three.
				case 201:
					playActivity.enableState(0x001);
					Logger.logDebug("catching");
					break;
				case 202:
					playActivity.disableState(0x001);
					playActivity.enableState(0x002);
					Logger.logDebug("moving");
					break;
				case 203:
					playActivity.disableState(0x002);
					playActivity.enableState(0x003);
					Logger.logDebug("open");
					break;
				case 204:
					playActivity.disableState(0x001);
					playActivity.disableState(0x002);
					playActivity.disableState(0x003);
					Logger.logDebug("end");
					break;
				case 240:
				case 241:
					break;
				default:
					Logger.logDebug("play change state");
					playActivity.setMachineStatus(newState);
					break;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void sendTimeOutOneway() {
		Logger.logInfo("sendTimeout");
	}

	@Override
	public void addSpectatorOneway(UserData user) {
		Logger.logDebug("addSpectator " + user.toString());
	}

	@Override
	public void removeSpectatorOneway(String user) {
		Logger.logDebug("removeSpectator " + user);
	}

	@Override
	public void addWaiterOneway(UserData user, int pos) {
		Logger.logDebug("addWaiter" + user + " " + pos);
		try {
			// The shown waiter count comes from the callback's spectator count, whatever pos says.
			if (playActivity != null) { playActivity.setWaiterCount(serviceCallback.getSpectatorCount()); }
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void removeWaiterOneway(String user, int pos) {
		Logger.logDebug("removeWaiter" + user + " " + pos);
		try {
			if (playActivity != null) { playActivity.setWaiterCount(serviceCallback.getSpectatorCount()); }
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setCoinNumOneway(int num) {
		Logger.logDebug("setCoinNum "+ num);
		// This write of userCoin and collectPresent hold the lock.
		synchronized (this) {
			gameState.loginInfo.userCoin = num;
		}

		try {
			// The screen update runs after the lock is released, and any exception from it is only
			// printed.
			if (playActivity != null) { playActivity.setCoinNum(num); }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void sendDataOneway(HashMap<String, String> data) {
		
	}

	@Override
	public void startPlayOneway(int coins, int limitTime) {
		Logger.logInfo("startPlay ");
		// Stores the server's coin count and asks the spectate callback to stop spectating; a
		// RemoteException there is only printed.
		gameState.loginInfo.userCoin = coins;
		try {
			serviceCallback.stopSpectate();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void endPlayOneway() {
		Logger.logInfo("endPlay ");
		try {
			if (playActivity != null) { playActivity.endPlay(); }
		} catch (RemoteException e) {
			e.printStackTrace();
			Logger.logError(e.toString());
		}
	}

	@Override
	public void sendLimitTimeOneway(int limit) {
		Logger.logDebug("sendLimit " + limit);
		// limit is a duration in milliseconds: 30000 sets a deadline 30 seconds ahead, so
		// getRemainingTime reports 30 at once and counts down; zero or negative clears it.
		limitTime = 0;
		if (limit > 0) {
			limitTime = System.currentTimeMillis() + limit;
		}
	}

	@Override
	public void getPrizeOneway(String code, ArrayList<ItemData> items) {
		Logger.logDebug("getPrize " + code + " " + items.toString());
		// Converted even with no play screen attached, into the parcelable form showPrizes writes
		// with writeTypedList.
		ArrayList<SItemData> data = new ArrayList<SItemData>(items.size());
		for(int i=0; i < items.size(); i++) {
			data.add(new SItemData(items.get(i)));
		}
		try {
			if(playActivity != null){
				playActivity.showPrizes(data);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void startMaintenanceOneway() {
		Logger.logInfo("start maintenance");

	}

	@Override
	public void endMaintenanceOneway() {
		Logger.logInfo("end maintenance");

	}

	@Override
	public void sendMessageOneway(String message) {
		Logger.logInfo(message);
		try {
			// The spectate callback gets the message first; if it throws, the play screen is
			// skipped.
			if (serviceCallback != null) { serviceCallback.sendComment(message); }
			if(playActivity != null) { playActivity.showMessage(message); }
		} catch (RemoteException e) {
			Logger.logError(e.toString());
		}
	}
	@Override
	public void setTicketDataOneway(HashMap<String, Integer> data){
		try {
			// PlayActivity carries tickets as one string, so the screen receives the map's
			// toString text.
			if (playActivity != null) { playActivity.setTicketData(data.toString()); }
		} catch (RemoteException e) {
			Logger.logError(e.toString());
		}
	}
}
