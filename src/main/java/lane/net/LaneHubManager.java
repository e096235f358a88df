/*
 * Keeps one LaneHub per remote point, creating hubs both for outbound connects and for accepted
 * inbound tunnels, and owns the fixed set of mailboxes that hubs deliver into. getLane returns an
 * existing hub or opens a tunnel through the ConnectionAcceptor, and concurrent callers for one
 * point share a single PendingConnect. A daemon thread periodically runs each hub's check and
 * removes hubs left with no tunnels. The lanes map is guarded by its own monitor. setLaneFactory
 * and setTunnelFactory must be called before tunnels are accepted or opened, since registerTunnel
 * and createTunnel use them.
 */
package lane.net;

import java.util.HashMap;

import oni.net.tunnel.Tunnel;
import oni.net.tunnel.TunnelException;
import oni.net.tunnel.TunnelListener;
import oni.net.type.PlainTunnelType;
import oni.log.Log;

class LaneHubManager {
	private static Log log = Log.getLogger(LaneHubManager.class);
	/**
	 * Shared zero-length array returned by snapshotLanes when there are no hubs, and the first
	 * toArray target.
	 */
	private static final LaneHub[] emptyLanes = new LaneHub[0];
	
	private MailBoxListener mailBoxListener;
	
	private ConnectionAcceptor tunnelFactory;
	private AcceptorRegistry laneFactory;

	/**
	 * Remote point to hub; guarded by synchronizing on the map itself.
	 */
	private final HashMap lanes = new HashMap();
	/**
	 * Remote point to the connect attempt in progress; guarded by its own monitor.
	 */
	private final HashMap pendingConnects = new HashMap();
	/**
	 * Reused snapshot array: toArray fills it when it is large enough and sets the slot after the
	 * last hub to null, which is why the loops in checkLanes stop at the first null.
	 */
	private LaneHub[] laneArrayCache = emptyLanes;
		
	
	private volatile boolean stopped=false;
	/**
	 * Index 0 is never filled; valid ids are 1 to 255, as getMailbox enforces.
	 */
	private MailBox[] mailboxes = new MailBox[256];
	private Object listenerLock = new Object();
	
	
	private final LaneManager manager;
	private final NameKey defaultTunnelType;
	private final int gcPeriod;
	private final Thread checkThread;
	
	LaneHubManager(NetConfig netConfig, LaneManager manager) {
		this.manager = manager;
		
		// With no configured type, a plain tunnel type is used.
		NameKey tunnelType = (NameKey)netConfig.get("Lane.defaultTunnelType");
		this.defaultTunnelType = (tunnelType == null)? new PlainTunnelType(): tunnelType;
		
		int period = netConfig.getInt("Lane.gcTaskPeriod");
		// A period of 0 becomes 60 * 1000 = 60000 ms between checks.
		this.gcPeriod = (period == 0)? 60 * 1000: period;
		
		for (int i=1; i < 256 ; i++) {
			mailboxes[i] = new MailBox(i);
		}
		
		// Loops checkLanes then a sleep of gcPeriod until stop sets stopped or interrupts the
		// sleep; an exception in one check is printed and the loop carries on.
		checkThread = new Thread("LaneHubManager#LaneHubCheckTask") {
			public void run() {
				while(!stopped) {
					try {
						checkLanes();
					}
					catch(Exception e) {
						e.printStackTrace();
					}
					
					try {
						Thread.sleep(gcPeriod);
					}
					catch(InterruptedException x) {
						break;
					}
				}
			}
			
		};
		
		checkThread.setDaemon(true);
		checkThread.start();		
	}
	
	
	void setLaneFactory(AcceptorRegistry factory) {
		this.laneFactory=factory;
	}
	
	void setTunnelFactory(ConnectionAcceptor factory) {
		this.tunnelFactory=factory;
		// Inbound tunnels from the factory reach acceptTunnel through TunnelAcceptor.
		this.tunnelFactory.setListener(new TunnelAcceptor(this));
	}
	
	private void putLane(InetPoint id, LaneHub lane) {
		synchronized(lanes) {
			lanes.put(id, lane);
		}
	}
	
	/**
	 * The hub is removed under the lock and closed outside it; a second call for the same hub
	 * finds nothing and closes nothing.
	 */
	void removeLane(LaneHub lane) {
		LaneHub removed;
			
		synchronized(lanes) {
			removed = (LaneHub) lanes.remove(lane.getPoint());
		}

		if (removed != null) removed.close();
	}

	LaneHub getLane(InetPoint remoteAddr) throws NetException {
		LaneHub ret;
		
		// Port 0 means the default 16534, so a point for host h with port 0 is looked up as
		// h:16534.
		if (remoteAddr.getPort() == 0) {
			remoteAddr = new InetPoint(remoteAddr.getHostName(), 16534);
		}
		
		synchronized(lanes) {
			ret = (LaneHub)lanes.get(remoteAddr);	
		}
		
		if (ret == null) {
			PendingConnect con;
			// concurrent callers for the same point share one connect attempt
			synchronized(pendingConnects) {
				con = (PendingConnect) pendingConnects.get(remoteAddr);
				
				if (con == null) {
					con = new PendingConnect(remoteAddr);
					pendingConnects.put(remoteAddr, con);
				}
			}
			
			// The entry is removed once this caller returns, whether it succeeded or failed;
			// callers already holding the same PendingConnect still get its stored result.
			try {
				return con.await();
			}
			finally {
				
				synchronized(pendingConnects){
					pendingConnects.remove(remoteAddr);
				}
			}
		}

		return ret;
	}
	

	void closeTunnels(InetPoint beyond) {
		LaneHub lane;

		synchronized(lanes) {
			lane = (LaneHub)lanes.get(beyond);
		}

		if (lane != null) {
			lane.closeTunnels();
		}
	}
	
	void acceptTunnel(Tunnel tunnel) {
		try {
			registerTunnel(tunnel);
		}
		catch(Exception e) {
			if (log.isWarnEnabled()) log.warn("acceptTunnel error", e);
		}
	}

	
	/**
	 * Finds or creates the hub for the tunnel's remote point under the lock, then attaches the
	 * tunnel outside it: a new hub takes it as its main tunnel, while an existing hub accepts it.
	 * Any exception is logged and null is returned.
	 */
	private LaneHub registerTunnel(Tunnel tunnel) {
		
		try {
			LaneHub lane;
			InetPoint peerPoint = tunnel.getRemotePoint();
			boolean created = false;
			
			synchronized(lanes) {
				lane = (LaneHub)lanes.get(peerPoint);
	
				if (lane == null) {
					lane = new LaneHub(peerPoint, laneFactory, this);
					putLane(peerPoint, lane);
					created = true;
				}
			}
			
			if (created) {
				lane.addTunnel(tunnel);
			} 
			else {
				lane.setTunnel(tunnel);
			}
			return lane;
		}
		catch(Exception e) {
			if (log.isWarnEnabled()) log.warn("acceptTunnel error", e);
		}

		return null;
	}
	
	
	Tunnel createTunnel(NameKey tunnelType, InetPoint point) throws TunnelException {

		// A null type falls back to the configured default.
		if (tunnelType == null) {
			tunnelType = defaultTunnelType;
		}

		return tunnelFactory.openConnection(tunnelType, point);
	}
	
	
	private LaneHub[] snapshotLanes() {

		synchronized(lanes) {
			if(lanes.size() == 0){
				return emptyLanes;
			}
			laneArrayCache = (LaneHub[]) lanes.values().toArray(laneArrayCache);
			return laneArrayCache;
		}
	}
	
	/**
	 * Runs every hub's check outside the lock, then, under it, stops and removes hubs whose tunnel
	 * count is zero; each slot is cleared as it is visited, so the reused array keeps no hub after
	 * the pass.
	 */
	private void checkLanes() {
		
		LaneHub[] hubs = snapshotLanes();

		for(int i=0; i<hubs.length; i++) {
			LaneHub lane = hubs[i];
			
			if (lane == null) break;
			lane.check();
		}
		
		synchronized(lanes) {
			
			for(int i=0; i<hubs.length; i++) {
				LaneHub lane = hubs[i];
				
				if (lane == null) break;
				
				// A hub left without any tunnel after the check is stopped and removed.
				if (lane.getTunnelCount() == 0) {
					lane.stopLanes();
					lanes.remove(lane.getPoint());
				}
				hubs[i] = null;
			}
		}
	}
	
	/**
	 * Ends the check thread, then empties the map under the lock and closes each hub outside it.
	 */
	void stop() {
		stopped = true;
		
		try {
			checkThread.interrupt();
		}
		catch(Exception x) {
		}
		
		LaneHub[] hubs;
		
		synchronized(lanes) {
			hubs = (LaneHub[]) lanes.values().toArray(new LaneHub[]{});
			lanes.clear();
		}
		
		for (int i = 0; i < hubs.length; i++) {
			hubs[i].close();
		}
	}
	
	
	public MailBox getMailbox(int id) {
		if (id>0 && id<256) return mailboxes[id];
		throw new RuntimeException("invalid mailbox id: " + id);
	}
	
	/**
	 * The mailbox receives first, then the optional listener, both on the delivering thread; an id
	 * outside 1 to 255 throws before either.
	 */
	void deliver(MailBoxData data) {
		getMailbox(data.receiverId).receive(data);
		
		synchronized(listenerLock) {
			if (mailBoxListener != null) {
				mailBoxListener.onReceive(data);
			}
		}
	}
	
	
	/**
	 * One connect attempt shared by all callers for a point; await is synchronized, so the first
	 * caller connects and the others block until it finishes, then get the same hub or the same
	 * exception.
	 */
	class PendingConnect{
		LaneHub lane;
		NetException failure;
		InetPoint point;
		boolean needsConnect=true;
		
		PendingConnect(InetPoint point){
			this.point = point;
		}
		
		private void doConnect(){
			try{
				Tunnel tunnel = createTunnel(defaultTunnelType, point);
				lane = registerTunnel(tunnel);
				// registerTunnel returns null after logging an error, which becomes a failure
				// here.
				if(lane == null) failure = new NetException("can't add tunnel to " + point);
			}
			catch(NetException e){
				failure = e;
			}
			catch(Throwable e){
				e.printStackTrace();
				failure = new NetException(e);
			}
		}
		
		public synchronized LaneHub await() throws NetException{
			if(needsConnect){
				doConnect();
				needsConnect = false;
			}
			if(failure != null) throw failure;
			return lane;
		}
	}


	/**
	 * Adapts the factory's tunnel callback to acceptTunnel.
	 */
	private static class TunnelAcceptor implements TunnelListener {
		private final LaneHubManager manager;
		public TunnelAcceptor(LaneHubManager manager) {
			this.manager = manager;
		}

		public void onTunnel(Tunnel tunnel) {
			manager.acceptTunnel(tunnel);
		}
	}

	
}
