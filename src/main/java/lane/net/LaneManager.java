package lane.net;

import java.net.InetAddress;

import oni.log.Log;
import oni.net.tunnel.PacketTypes;
import oni.net.tunnel.TunnelException;

import backstage.packet.LaneConnectNgPacket;
import backstage.packet.LaneConnectOkPacket;
import backstage.packet.LaneConnectPacket;
import backstage.packet.LaneDataPacket;
import backstage.packet.LaneDisconnectPacket;
import backstage.packet.LaneManyDataPacket;
import backstage.packet.MailBoxDataPacket;
import backstage.packet.NullPacket;

/**
 * LaneManager, facade class of the network layer.
 * <BR>
 * It listens for connections, registers LaneAcceptors and hands out
 * lanes to other LaneManagers' access points.
 */
public class LaneManager {
	static final Log log = Log.getLogger(LaneManager.class);
	private final ConnectionAcceptor portSource;
	private final LaneAcceptorManager sessions;
	private final LaneHubManager laneRouter;
	private final InetPoint loopbackPoint;
	private final InetPoint hostPoint;
	static {
		// Runs once per class load. A registration failure is only logged, so the class still
		// loads with fewer packet types.
		try {
			PacketTypes.register(new LaneDataPacket());
			PacketTypes.register(new LaneConnectPacket());
			PacketTypes.register(new LaneConnectOkPacket());
			PacketTypes.register(new LaneConnectNgPacket());
			PacketTypes.register(new LaneDisconnectPacket());
			PacketTypes.register(new LaneManyDataPacket());
			PacketTypes.register(new NullPacket());
			PacketTypes.register(new MailBoxDataPacket());
		} catch(TunnelException e) {
			if(log.isErrorEnabled())
				log.error("LaneManager init error", e);
		}
	}

	/**
	 * create instance, use default network configuration.
	 */
	protected LaneManager() {
		this(NetConfig.copyDefault());
	}

	/**
	 * create instance, use specified network configuration.
	 */
	public LaneManager(NetConfig config) {
		// The acceptor is built first because both access points and the lane router depend on its
		// listening port.
		this.portSource = new ConnectionAcceptor(config);
		this.sessions = new LaneAcceptorManager(this);
		this.laneRouter = new LaneHubManager(config, this);
		// Lanes opened by the router look up acceptors added through register and get their
		// tunnels from the listening acceptor.
		laneRouter.setLaneFactory(sessions.getRegistry());
		laneRouter.setTunnelFactory(portSource);

		this.loopbackPoint = new InetPoint("127.0.0.1", portSource.getPort());
		InetPoint point;
		try {
			// If the local host name cannot be resolved, hostPoint stays null, and getHostPoint
			// and toString show null.
			point = new InetPoint(InetAddress.getLocalHost(), portSource.getPort());
		} catch(Exception e) {
			e.printStackTrace();
			point = null;
		}
		this.hostPoint = point;
	}

	/**
	 * return listen port number.
	 */
	public int getPort() {
		return portSource.getPort();
	}

	/**
	 * return loop back access point.
	 */
	public InetPoint getLoopbackPoint() {
		return loopbackPoint;
	}

	/**
	 * return access point include host name or IP address.
	 */
	public InetPoint getHostPoint() {
		return hostPoint;
	}

	/**
	 * register LaneAcceptor to listen another LaneManagers request.
	 * @param key laneacceptor's key
	 * @param acceptor your LaneAcceptor
	 */
	public void register(String name, LaneAcceptor acceptor) throws NetException {
		this.sessions.register(name, acceptor);
	}

	/**
	 * use this method at client. set server listener point.
	 * @param point server listener point.
	 */
	public void addPoint(InetPoint point) {
		laneRouter.closeTunnels(point);
	}


	/**
	 * stops the lanes and closes the listening acceptor.
	 * IMPORTANT : this method must be called after use LaneManager instance.
	 */
	public void dispose() {
		try {
			if(log.isDebugEnabled())
				log.debug("[LaneManager#" + getPort() + "] : dispose");
			// The router is stopped before the listening acceptor is closed, which is closed even
			// when the stop fails. A NetException from either is logged as a warning and not rethrown.
			try {
				laneRouter.stop();
			} finally {
				portSource.close();
			}
		} catch(NetException e) {
			if(log.isWarnEnabled())
				log.warn("error at LaneManager disposing", e);
		}
	}

	/**
	 * for internal use, get communication object.
	 */
	LaneHub lookupLane(InetPoint point) throws NetException {
		return laneRouter.getLane(point);
	}

	public String toString() {
		return "LaneManager[hostInetPoint=" + hostPoint + "]";
	}

	/**
	 * Garbage collection also calls dispose, so dispose may run a second time after an explicit
	 * call.
	 */
	protected void finalize() throws Throwable {
		try {
			this.dispose();
		} finally {
			super.finalize();
		}
	}
}
