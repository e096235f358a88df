/*
 * Manages one remote login session. login builds an object request broker over a lane tunnel and
 * logs in through CraneLoginHelper. On success it wraps the returned service in CraneServiceBridge
 * and starts a KeepAliveTimer, and disconnect tears all of this down. The login helper's service
 * is defaultService exactly when no session is open, which isConnected and disconnect both rely
 * on. GameSession receives server callbacks, which setReceiverCallback and registerCameraCallback
 * attach after a login.
 */
package com.solnovik.toreba.util;

import lane.net.LaneManager;
import lane.net.NetConfig;
import lane.net.NetException;
import remote.orb.ObjectRequestBroker;
import remote.orb.ORBRuntimeException;
import remote.orb.ObjectURL;
import remote.orb.RemoteObject;

import onix.net.CryptTunnelType;
import onix.net.PlainTunnelConfigFactory;

import com.solnovik.toreba.data.CraneLoginHelper;
import com.solnovik.toreba.data.TBCraneService;
import com.solnovik.toreba.service.CraneService;
import com.solnovik.toreba.service.NoOpCraneService;

public class ServerConnection 
{
	/**
	 * No-op placeholder service, compared by identity to tell whether a session is open.
	 */
	private final TBCraneService defaultService = new NoOpCraneService();	
    private CraneLoginHelper loginStore = null;
    private ObjectRequestBroker orb = null;
    private LaneManager tunnel = null;
    private GameSession receiver = null;
    private CraneServiceBridge serviceBridge = null;
    private KeepAliveTimer timer = null;
	
	public ServerConnection()
	{
        loginStore = new CraneLoginHelper(defaultService);
	}
	
	/**
	 * Returns 1 for user id 0, 6 for an ORB runtime error, 5 for any other throwable, and
	 * otherwise the login helper's code, where 0 means success.
	 */
	public int login(int userId, String authKey, String language, String url) 
	{
		int result;
    	
        //前のセッションが残っている場合はそのセッションを切断する
        disconnect();
        
        // Checked after disconnect, so even a rejected login closes the previous session.
        if (userId == 0)
        {
        	Logger.logError("userID = 0");
    		result = 1;

    		return result;
        }
        try
        {
        	// createOrb reuses an existing broker; a failed login leaves orb set, and disconnect
        	// does not clear it, so the next attempt reuses it.
        	orb = createOrb();
        	
            ObjectURL remoteUrl = new ObjectURL(url, "login");
            this.receiver = new GameSession();
            result = loginStore.login(orb.<TBCraneService>getObject(remoteUrl), userId, authKey, language, receiver);
            if (result == 0) {
            serviceBridge = new CraneServiceBridge(loginStore.loginInfo.getService());
            timer = new KeepAliveTimer(serviceBridge.getLoginService());
            }
        }
        catch(ORBRuntimeException e)
        {
        	e.printStackTrace();
            result = 6;
        }
        catch(Throwable e) 
        {
        	e.printStackTrace();
        	Logger.logError(e.toString());
            result = 5;
        }

        return result;
    }
	
	public void disconnect()
	{
		Logger.logInfo("disconnect");
        // Does nothing when no session is open.
        if (loginStore.loginInfo.getService() != defaultService)
        {
        	try
            {
                orb.disconnectTunnel((RemoteObject) loginStore.loginInfo.getService());
                tunnel.dispose();
            }
        	catch(Exception e)
        	{
        		e.printStackTrace();
        		Logger.logError(e.toString());
        	}
        	// Kept in its own try so a failed tunnel teardown still lets the timer cancel and the
        	// field reset run.
        	try
            {
            	timer.cancel();
            }
            catch(NullPointerException e)
            {
            	e.printStackTrace();
            	Logger.logError(e.toString());
            }
            orb = null;
            tunnel = null;
            this.receiver = null;
            this.serviceBridge = null;
            this.timer = null;
            loginStore.loginInfo.setService(defaultService);
        }
	}
	
	public boolean isConnected()
	{
		return loginStore.loginInfo.getService() != defaultService;
	}
   
	/**
	 * Builds the config once: keep-alive every 30 s, idle timeout 3 min, receive and connect
	 * timeouts 5 s, 5 connect retries. If NetException occurs on the first build it returns null,
	 * and login's getObject call then lands in the Throwable branch with code 5.
	 */
	private ObjectRequestBroker createOrb() {

        try {
            if(orb == null) {
                NetConfig config = NetConfig.copyDefault();
                config.setBoolean("PlainTunnel.DO_KEEP_ALIVE", true);
                config.setInt("PlainTunnel.KEEP_ALIVE_PERIOD", 30000);
                config.setInt("PlainTunnel.IDLE_TIMEOUT", 1000 * 60 * 3);
                config.setInt("PlainTunnel.RECEIVE_TIMEOUT", 1000 * 5);
                config.setInt("TCPConnection.CONNECT_TIMEOUT", 1000 * 5);
                config.setInt("TCPConnection.SOCKET_RETRY_CONNECT_COUNT", 5);
                config.setTransportFactory(null);
                config.addTunnelFactory(new PlainTunnelConfigFactory());
                config.set("Lane.defaultTunnelType", new CryptTunnelType());

                tunnel = new LaneManager(config);
                orb = new ObjectRequestBroker(tunnel);
            }
           
        } catch (NetException e) {
        	Logger.logError("Creating ORG is failed.. ");
        	Logger.logError(e.toString());
        }
        return orb;
    }
	
	public void setReceiverCallback(GameSession.Reserver callback)
	{
        if (receiver == null)
        {
        	Logger.logError("non receiver");
        }
        else
        {
        	receiver.setReserverCallback(callback);
        }
    }
	
	//戻り値 = cameraEnable
	public int registerCameraCallback(GameSession.Player callback)
	{
		if(receiver == null)
		{
			Logger.logError("non receiver");
    		return -1;
		}
		
		receiver.setPlayerCallback(callback);
		return loginStore.loginInfo.cameraEnable;
	}
	
	/**
	 * Null unless a login has succeeded since the last disconnect.
	 */
	public CraneService getLoginService() {
    	return serviceBridge != null ? serviceBridge.getLoginService() : null;
    }
}
