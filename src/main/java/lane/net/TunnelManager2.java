/*
 * Holds the tunnels to one remote point: a main tunnel used when no type is named, plus secondary
 * tunnels keyed by type and opened on demand through LaneHubManager. An inbound connected tunnel
 * replaces the main one, and the previous main moves into the keyed map. A send wraps the packet,
 * and a NetException from the tunnel closes that tunnel before being rethrown. Once closed, sends
 * throw and newly accepted connected tunnels are closed.
 */
package lane.net;

import java.util.Hashtable;

import oni.net.tunnel.IdleTimeoutException;
import oni.net.tunnel.Packet;
import oni.net.tunnel.PacketTooLongException;
import oni.net.tunnel.PacketType;
import oni.net.tunnel.Tunnel;
import oni.net.tunnel.TunnelEventListener;
import oni.net.tunnel.TunnelException;
import oni.log.Log;

/**
 * 一つのピアと数本のTunnelでつながるマネージャ
 */
class TunnelManager2 {
	static final Log log = Log.getLogger(TunnelManager2.class);

	/**
	 * Used for sends with no tunnel type; replaced under lock.
	 */
	private Tunnel mainTunnel;
	/**
	 * Set by close; checked by send and registerTunnel.
	 */
	private boolean closed;
	/**
	 * Tunnel type to secondary tunnel.
	 */
	private final Hashtable tunnels = new Hashtable();
	/**
	 * Guards the choice and replacement of mainTunnel.
	 */
	private Object lock = new Object();

	private final InetPoint remotePoint;
	private final LaneHubManager hubManager;
	private final TunnelEventListener listener;


	TunnelManager2(InetPoint remotePoint, LaneHubManager hubManager, TunnelEventListener listener) {
		this.remotePoint = remotePoint;
		this.hubManager = hubManager;
		this.listener = listener;
	}

	/**
	 * The first tunnel becomes main; later ones are keyed by getType(). The listener is set only
	 * after connect.
	 */
	void addTunnel(Tunnel tunnel) throws TunnelException {
		synchronized(lock) {
			if(mainTunnel == null ) {
				mainTunnel = tunnel;
			} else {
				tunnels.put(tunnel.getType(), tunnel);
			}
			// connect runs while lock is held, so a send on the main tunnel waits until this
			// finishes.
			tunnel.connect();
			tunnel.setListener(listener);
		}
	}

	void send(PacketType packet) {
		send(packet, null);
	}

	void send(PacketType packet, NameKey tunnelName) {
		if(closed) throw new NetException("this tunnel is closed");

		Tunnel tunnel = getTunnel(tunnelName);
		Packet p = Packet.create(packet);

		try {
			tunnel.send(p);
		} catch(PacketTooLongException x) {
			throw x;
		} catch(java.io.NotSerializableException x) {
			throw new NetException(x);
		} catch(NetException x) {
			if(log.isDebugEnabled()) log.debug("[LHTunnelManager:" + remotePoint + "#send] ", x);
			tunnel.close();
			throw x;
		}
		// The packet is released only after a successful send.
		p.release();
	}

	/**
	 * 死んでいるチューネルの clean up を行う
	 */
	void closeIdleTunnels() {
		Tunnel main = mainTunnel;
		if(main != null) closeIfIdle(main);

		Tunnel[] conns = (Tunnel[])tunnels.values().toArray(new Tunnel[0]);
		for(int i=0;i<conns.length;i++) {
			closeIfIdle(conns[i]);
		}
	}

	/**
	 * An idle timeout and any other TunnelException both close the tunnel; only the idle case is
	 * logged as a warning.
	 */
	private void closeIfIdle(Tunnel tunnel) {
		try { tunnel.checkIdle(); }
		catch(IdleTimeoutException x) {
			if(log.isWarnEnabled()) log.warn("tunnel close: " + x.getMessage());
			tunnel.close();
		}
		catch(TunnelException e) {
			e.printStackTrace();
			tunnel.close();
		}
	}

	private Tunnel getTunnel(NameKey tunnelName) throws NetException {
		Tunnel tunnel;

		if (tunnelName == null ) {
			synchronized(lock) {
				if (mainTunnel == null) {
					throw new NetException("main tunnel is not available");
				}
				tunnel = mainTunnel;
			}
		} else {
			tunnel = (Tunnel)tunnels.get(tunnelName);

			// With no stored tunnel of that type, a new outbound one is connected and stored under
			// the requested name.
			if (tunnel == null) {
				tunnel = connectTunnel(tunnelName);
				tunnels.put(tunnelName, tunnel);
			}
		}
		return tunnel;
	}



	/**
	 * An accepted tunnel replaces main, and the previous main stays reachable by its lane name.
	 * This happens only when the tunnel reports connected. Once closed, the tunnel is closed instead.
	 */
	private void registerTunnel(Tunnel tunnel) {
		// A tunnel that does not report connected is neither stored nor closed here.
		if(tunnel.isConnected()) {
			if(closed) {
				tunnel.close();
			}
			else {
				synchronized(lock) {
					if(mainTunnel == null) {
						mainTunnel = tunnel;
					} else {
						Tunnel oldMain = mainTunnel;
						tunnels.put(oldMain.getType(), oldMain);
						mainTunnel = tunnel;
					}
				}
			}
		}
	}

	void acceptTunnel(Tunnel tunnel) throws TunnelException {
		if (log.isDebugEnabled()) log.debug("[LHTunnelManager:" + remotePoint + "#acceptTunnel] : " + tunnel);

		tunnel.connect();

		// The listener is installed only after the tunnel is registered.
		registerTunnel(tunnel);

		tunnel.setListener(listener);
	}

	/**
	 * outbound tunnnel connection.
	 */
	private Tunnel connectTunnel(NameKey tunnelName) throws TunnelException {
		if (log.isDebugEnabled()) log.debug("[LHTunnelManager:" + remotePoint + "] : connectTunnel");

		// A null name falls back to the default type inside createTunnel.
		Tunnel tunnel = hubManager.createTunnel(tunnelName, remotePoint);

		tunnel.connect();

		tunnel.setListener(listener);

		return tunnel;
	}

	void close() {
		closed = true;

		if (log.isDebugEnabled()) log.debug("[LHTunnelManager:" + remotePoint + "] : close");

		closeAll();
	}

	/**
	 * @return main tunnel なら true
	 */
	boolean detachTunnel(Tunnel tunnel) {
		// The main tunnel is left in place and true is returned; the hub then removes itself,
		// which closes everything. A secondary tunnel is removed by its type.
		if (tunnel == mainTunnel) return true;

		tunnels.remove(tunnel.getType());

		return false;
	}


	/**
	 * @return 現在有効のチューネル本数
	 */
	int tunnelCount() {
		// Main plus two typed tunnels gives 3; with keyed tunnels but no main the count is still
		// above zero, so the hub survives the periodic check.
		int count = tunnels.size();
		count += (mainTunnel != null ? 1 : 0);
		return count;
	}


	/**
	 * The main tunnel is nulled before it is closed; secondary tunnels are copied and the map
	 * cleared before each one is closed.
	 */
	void closeAll() {
		if (mainTunnel != null) {
			Tunnel oldMain = mainTunnel;
			mainTunnel = null;
			oldMain.close();
		}

		Tunnel[] conns = (Tunnel[])tunnels.values().toArray(new Tunnel[0]);
		tunnels.clear();
		for(int i=0;i<conns.length;i++) {
			conns[i].close();
		}
	}
}
