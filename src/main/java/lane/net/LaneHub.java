/*
 * Multiplexes many logical lanes to one remote point over the tunnels held by a TunnelManager2.
 * Each lane is a LaneCore registered in a LaneCoreManager under a local id and paired with the
 * remote side's id. An outbound connect sends a connect packet and blocks on the core's monitor
 * until the OK or NG handler sets the remote id or the refused flag and notifies;
 * LaneHubTunnelListener runs that handler when a packet arrives. Incoming connect requests are
 * matched to an acceptor by name and answered with OK or NG. Data reaches a core only when the
 * packet's source equals the core's remote id, and mailbox packets are stamped with this hub's
 * point and passed to the LaneHubManager.
 */
package lane.net;

import backstage.packet.LaneConnectNgPacket;
import backstage.packet.LaneConnectOkPacket;
import backstage.packet.LaneConnectPacket;
import backstage.packet.LaneDataPacket;
import backstage.packet.LaneDisconnectPacket;
import backstage.packet.LaneManyDataPacket;
import backstage.packet.MailBoxDataPacket;
import backstage.util.ThreadPool;
import oni.net.tunnel.Tunnel;
import oni.net.tunnel.TunnelEventListener;
import oni.net.tunnel.TunnelException;
import oni.log.Log;

class LaneHub {

	static Log log = Log.getLogger(LaneHub.class);

	
	/**
	 * Shared by every hub; runs the OK or NG reply to an incoming connect on a pool thread when
	 * asyncEnabled is true.
	 */
	private static ThreadPool asyncExecutor = new ThreadPool(30, "LaneHubAsyncThread");
	/**
	 * Chooses whether laneConnectPacketReceived sends its reply on the calling thread (false) or
	 * through asyncExecutor (true).
	 */
	private static boolean asyncEnabled = false;
	
	/**
	 * Remote point this hub serves; it is also the key under which LaneHubManager stores the hub.
	 */
	private InetPoint point;
	
	private LaneHubManager manager;
	private AcceptorRegistry laneFactory;
	
	private LaneCoreManager lanes;
	
	private TunnelEventListener tunnelListener;
	private TunnelManager2 tunnelManager;

	/**
	 * A RuntimeException during construction is only printed, so the hub is still returned, with
	 * the fields after the failing step left null.
	 */
	LaneHub(InetPoint point, AcceptorRegistry laneFactory, LaneHubManager manager) {
		try {
			this.point = point;
			
			this.manager = manager;
			this.laneFactory = laneFactory;
			
			this.lanes = new LaneCoreManager();
			
			// The listener holds this hub so that incoming packets and tunnel closures call back
			// into it; it must exist before TunnelManager2, which installs it on each tunnel it
			// connects or accepts.
			this.tunnelListener = new LaneHubTunnelListener(this);
			this.tunnelManager = new TunnelManager2(point, manager, tunnelListener);
			
		} 
		catch(RuntimeException x) {
			x.printStackTrace();
		}
	}
	
	/**
	 * Closes every lane first, then the tunnels; the tunnel manager is marked closed, so any later
	 * send from this hub throws NetException.
	 */
	void close() {
		lanes.closeAll();
		tunnelManager.close();
	}
	
	/**
	 * Closes lanes but leaves tunnels alone; LaneHubManager calls this when the hub is found with
	 * no tunnels left.
	 */
	void stopLanes() {
		lanes.closeAll();
	}
	
	InetPoint getPoint() {
		return point;
	}
	
	/**
	 * Used for the first tunnel of a newly created hub, which becomes its main tunnel.
	 */
	void addTunnel(Tunnel tunnel) throws TunnelException {
		tunnelManager.addTunnel(tunnel);
	}
	
	/**
	 * Used for a tunnel arriving at an existing hub; if it reports connected it replaces the main
	 * tunnel.
	 */
	void setTunnel(Tunnel tunnel) throws TunnelException {
		if (log.isDebugEnabled()) log.debug("[LaneHub#setTunnel] : " + tunnel);
		
		tunnelManager.acceptTunnel(tunnel);
	}
	
	
	/**
	 * Only losing the main tunnel removes the whole hub from the manager, which also closes it; a
	 * secondary tunnel is just dropped from the typed map.
	 */
	void onTunnelClosed(Tunnel tunnel) {
		if (tunnelManager.detachTunnel(tunnel)) {
			manager.removeLane(this);
		}
	}

	
	/**
	 * The core is added before the connect packet is sent, so the OK or NG reply can find it by
	 * its own id. Waits at most timeoutMsec. A refused core means an NG reply; a resolved beyond id
	 * means accepted.
	 */
	LaneCore connect(String name, byte[] data, Lane lane, int timeoutMsec) throws NetException {
		LaneCore core = lanes.createCore();
		core.setLane(lane);
		core.setHub(this);
		core.setName(name);
		lanes.addCore(core);
		
		LaneConnectPacket packet = new LaneConnectPacket(core.getMyId(), name, data);
		
		// clear the interrupt flag before waiting for the reply
		Thread.interrupted();
		
		// Sending while holding the core's monitor means the OK/NG handler, which also
		// synchronizes on the core, cannot notify until this thread is inside wait, so a fast
		// reply is not lost.
		synchronized(core) {
			if (log.isDebugEnabled()) log.debug("[" + this + "#connect] : " + packet);
			
			tunnelManager.send(packet);
			
			// The flags are checked first in case the reply was already handled; after one timed
			// wait the flags alone decide the outcome, and a timeoutMsec of 0 makes Object.wait
			// wait with no limit.
			if (!core.isRefused() && !core.isBeyondIdResolved()) {
				
				try {
					core.wait(timeoutMsec);
				} 
				catch (InterruptedException e) {
					throw new NetException("lane connect process is interrupted");
				}
			} 
			
			if (core.isRefused()) {
				// the remote side refused the connection
				lanes.removeCore(core);
				throw new NetException("connect refused");
			}
			
			// Neither flag set means no reply arrived in time; removing the core means a late OK
			// or NG no longer finds it.
			if (!core.isBeyondIdResolved()) {
				lanes.removeCore(core);
				throw new ConnectTimeoutException("timeout expired: " + timeoutMsec + ",lane=" + lane.getAddress() + ",os=" + System.getProperty("os.name"));
			}
			
			return core;
		}
	}
	
	/**
	 * Tells the peer, then always removes and notifies the core locally; a send failure is only
	 * logged, so local teardown still happens.
	 */
	void disconnect(LaneCore core) throws NetException {
		LaneDisconnectPacket packet = new LaneDisconnectPacket(core.getMyId(), core.getBeyondId());
		
		if (log.isDebugEnabled()) log.debug("[" + this + "#disconnect] : " + packet);
		
		try {
			tunnelManager.send(packet);
		} 
		catch(NetException e) {
			if (log.isDebugEnabled()) log.debug("[" + this + "#disconnect]", e);
		}
		finally {
			lanes.removeCore(core);
		
			core.onDisconnected();
		}
	}
	
	
	/**
	 * A null tunnel type sends on the main tunnel.
	 */
	void sendData(LaneCore core, Message msg) {
		sendData(core, msg, null);
	}
	
	/**
	 * A non-null tunnelType uses, or first opens, a secondary tunnel of that type; the packet
	 * carries the local id as source and the remote id as destination.
	 */
	void sendData(LaneCore core, Message msg, NameKey tunnelType) {
		LaneDataPacket packet = LaneDataPacket.create(core.getMyId(), core.getBeyondId(), msg);
		
		if (log.isDebugEnabled()) log.debug("[" + this + "#sendData] : " + packet);
		
		tunnelManager.send(packet, tunnelType);
	}

	
	void sendManyData(LaneCore core, Message[] msgs) {
		sendManyData(core, msgs, null);
	}
	
	/**
	 * All messages travel in one packet, and the receiving hub hands them to its core in array
	 * order.
	 */
	void sendManyData(LaneCore core, Message[] msgs, NameKey tunnelType) {
		LaneManyDataPacket packet = LaneManyDataPacket.create(core.getMyId(), core.getBeyondId(), msgs);
		
		if (log.isDebugEnabled()) log.debug("[" + this + "#sendManyData] : " + packet);
		
		tunnelManager.send(packet, tunnelType);
	}
	
	
	
	/**
	 * Handles a remote connect request: the new core takes the sender's id as its remote id, then
	 * the requested name selects an acceptor.
	 */
	void laneConnectPacketReceived(LaneConnectPacket packet) {
		if (log.isDebugEnabled()) log.debug("[" + this + "#laneConnectPacketReceived] : " + packet);
		
		LaneCore core = lanes.createCore();

		try {
			core.setHub(this);
			core.setBeyondId(packet.getSrc());
			core.setExtra(packet.getData());
			core.setName(packet.getName());
			
			final LaneAcceptor acceptor = laneFactory.findAcceptor(packet.getName());

			if (acceptor != null) {
				// Only accepted cores are registered, so a request answered with NG leaves nothing
				// in the core table.
				lanes.addCore(core);
				
				final LaneConnectOkPacket okPacket = new LaneConnectOkPacket(core.getMyId(), packet.getSrc());
				 
				if (log.isDebugEnabled()) log.debug("[" + this + "#laneConnectPacketReceived send] : " + okPacket);
				
				// The core is delivered to the acceptor before the OK is sent and before
				// notifyOpened runs.
				laneFactory.deliver(core, acceptor);

				if (asyncEnabled) {
					asyncExecutor.execute(new Runnable() {
						public void run() {
							try {
								tunnelManager.send(okPacket);
								core.notifyOpened();
							}
							catch(Exception e) {
								System.out.println("[LaneHub#laneConnectPacketReceived] error " + e);
								lanes.removeCore(core);
							}
						}
					});
				}
				else {
					tunnelManager.send(okPacket);
					core.notifyOpened();
				}
			} 
			else {
				// The NG carries only the requester's id, since no local core is kept for it.
				LaneConnectNgPacket ngPacket = new LaneConnectNgPacket(packet.getSrc());

				if (log.isDebugEnabled()) log.debug("[" + this + "#laneConnectPacketReceived send] : " + ngPacket);

				if (asyncEnabled) {
					asyncExecutor.execute(new Runnable() {
						public void run() {
							try {
								tunnelManager.send(ngPacket);
							}
							catch(Exception e) {
								System.out.println("[LaneHub#laneConnectPacketReceived] error" + e);
								lanes.removeCore(core);
							}
						}
					});
				}
				else {
					tunnelManager.send(ngPacket);
				}
			}
		} 
		catch (NetException e) {
			// Reached when a synchronous send fails; the core is removed so it does not stay
			// half-open.
			if (log.isWarnEnabled()) log.warn("[" + this + "#laneConnectPacketReceived]", e);

			lanes.removeCore(core);
		}
	}
	
	
	void laneDisconnectPacketReceived(LaneDisconnectPacket packet) {
		if (log.isDebugEnabled()) log.debug("[" + this + "#laneDisconnectPacketReceived] : " + packet);
		
		try {
			LaneCore core = lanes.getCore(packet.getDst());
			
			// A disconnect whose source is not the paired remote id leaves the core open.
			if (core.getBeyondId() == packet.getSrc()) {
				lanes.removeCore(core);
				core.onDisconnected();
			}
		} 
		catch (NetException e) {
			if (log.isWarnEnabled()) log.warn("[" + this + "#laneDisconnectPacketReceived]", e);
		}
	}
	
	void laneConnectOKPacketReceived(LaneConnectOkPacket packet) {
		if (log.isDebugEnabled()) log.debug("[" + this + "#laneConnectOKPacketReceived] : " + packet);

		try {
			LaneCore core = lanes.getCore(packet.getDst());

			// Sets the remote id and wakes the thread blocked in connect, using the same monitor
			// that connect holds while it sends and waits.
			synchronized(core) {
				core.setBeyondId(packet.getSrc());
				
				core.notify();
			}
		} 
		catch (NetException e) {
			if (log.isWarnEnabled()) log.warn("[" + this + "#laneConnectOKPacketReceived]", e);
		}
	}
	
	void laneConnectNGPacketReceived(LaneConnectNgPacket packet) {
		if (log.isDebugEnabled()) log.debug("[" + this + "#laneConnectNGPacketReceived] : " + packet);
		
		try {
			LaneCore core = lanes.getCore(packet.getDst());
			
			synchronized(core) {
				// Marks the refusal and wakes the waiting connect, which then removes the core and
				// throws.
				core.setRefused(true);
				
				core.notify();
			}
		} 
		catch (NetException e) {
			if (log.isWarnEnabled()) log.warn("[" + this + "#laneConnectNGPacketReceived]", e);
		}
	}
	
	void laneDataPacketReceived(LaneDataPacket packet) {
		if (log.isDebugEnabled()) log.debug("[" + this + "#laneDataPacketReceived] : " + packet);

		LaneCore core = null;

		try {
			core = lanes.getCore(packet.getDst());
			
			// Data from any source other than the paired remote id is dropped without notice.
			if (core.getBeyondId() == packet.getSrc()) {
				core.receive(packet.getData());
			}
		} 
		catch (NetException e) {
			if (log.isWarnEnabled()) log.warn("[" + this + "#laneDataPacketReceived]", e);
			e.printStackTrace();

			// A NetException from the lookup or from receive removes the core.
			lanes.removeCore(core);
		}
	}

	void laneManyDataPacketReceived(LaneManyDataPacket packet) {
		if (log.isDebugEnabled()) log.debug("[" + this + "#laneManyDataPacketReceived] : " + packet);
		
		LaneCore core = null;

		try {
			core = lanes.getCore(packet.getDst());
			
			if (core.getBeyondId() == packet.getSrc()) {
				Message[] msgs = packet.getData();
				
				// Messages are delivered one at a time in array order; a NetException part way
				// through skips the rest and removes the core.
				for (int i = 0; i < msgs.length; i++) {
					core.receive(msgs[i]);
				}
			}
		} 
		catch (NetException e) {
			if (log.isWarnEnabled()) log.warn("[" + this + "#laneManyDataPacketReceived] ", e);
			
			lanes.removeCore(core);
		}
	}
	
	/**
	 * The source is stamped with this hub's point before the manager routes the data by its
	 * receiverId.
	 */
	void deliverPacket(MailBoxDataPacket packet) {
		if (log.isDebugEnabled()) log.debug("[" + this + "#laneDataPacketReceived] : " + packet);

		MailBoxData data = (MailBoxData) packet.getData();
		data.setSource(point);
		
		manager.deliver(data);
	}
	
	
	void closeTunnels() {
		tunnelManager.closeAll();
	}
	
	/**
	 * Run periodically by LaneHubManager's check thread; afterwards the manager drops the hub if
	 * its tunnel count is zero.
	 */
	void check() {
		lanes.checkCores();
		
		tunnelManager.closeIdleTunnels();
	}
	
	int getTunnelCount() {
		return tunnelManager.tunnelCount();
	}
	
	public String toString() {
		return "LaneHub:" + point;
	}

}
