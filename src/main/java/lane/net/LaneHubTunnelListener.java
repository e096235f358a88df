/*
 * Dispatches each packet arriving on a hub's tunnels to the matching LaneHub method through a
 * table indexed by packet type id, filled once in the constructor. Types without an entry are
 * ignored. A tunnel closure is passed straight to the hub, which decides whether to remove itself.
 */
package lane.net;

import backstage.packet.LaneConnectNgPacket;
import backstage.packet.LaneConnectOkPacket;
import backstage.packet.LaneConnectPacket;
import backstage.packet.LaneDataPacket;
import backstage.packet.LaneDisconnectPacket;
import backstage.packet.LaneManyDataPacket;
import backstage.packet.MailBoxDataPacket;
import oni.net.tunnel.Packet;
import oni.net.tunnel.PacketId;
import oni.net.tunnel.PacketType;
import oni.net.tunnel.Tunnel;
import oni.net.tunnel.TunnelEventListener;

class LaneHubTunnelListener implements TunnelEventListener {
	final LaneHub hub;
	final PacketHandler[] handlers;

	LaneHubTunnelListener(LaneHub hub) {
		this.hub = hub;
		// Sized MAX_ID + 1 so every id from 0 to MAX_ID indexes directly; slots not assigned below
		// stay null.
		this.handlers = new PacketHandler[PacketId.MAX_ID + 1];

		handlers[LaneConnectPacket.TYPE.getId()] = new PacketHandler() {
			public void handle(PacketType packet) {
				hub.laneConnectPacketReceived((LaneConnectPacket) packet);
			}
		};

		handlers[LaneConnectOkPacket.TYPE.getId()] = new PacketHandler() {
			public void handle(PacketType packet) {
				hub.laneConnectOKPacketReceived((LaneConnectOkPacket) packet);
			}
		};

		handlers[LaneConnectNgPacket.TYPE.getId()] = new PacketHandler() {
			public void handle(PacketType packet) {
				hub.laneConnectNGPacketReceived((LaneConnectNgPacket) packet);
			}
		};

		handlers[LaneDisconnectPacket.TYPE.getId()] = new PacketHandler() {
			public void handle(PacketType packet) {
				hub.laneDisconnectPacketReceived((LaneDisconnectPacket) packet);
			}
		};

		handlers[LaneDataPacket.TYPE.getId()] = new PacketHandler() {
			public void handle(PacketType packet) {
				hub.laneDataPacketReceived((LaneDataPacket) packet);
			}
		};

		handlers[LaneManyDataPacket.TYPE.getId()] = new PacketHandler() {
			public void handle(PacketType packet) {
				hub.laneManyDataPacketReceived((LaneManyDataPacket) packet);
			}
		};

		handlers[MailBoxDataPacket.TYPE.getId()] = new PacketHandler() {
			public void handle(PacketType packet) {
				hub.deliverPacket((MailBoxDataPacket) packet);
			}
		};
	}

	@Override
	public void onPacket(Packet packet) {
		PacketType type = packet.getType();
		// The handler receives the packet's type object, which each handler casts to its concrete
		// packet class.
		PacketHandler handler = handlers[type.getTypeId().getId()];
		if (handler != null) {
			handler.handle(type);
		}
	}

	@Override
	public void onTunnelClosed(Tunnel tunnel) {
		hub.onTunnelClosed(tunnel);
	}

	/**
	 * One entry of the dispatch table, taking the packet's type object.
	 */
	interface PacketHandler {
		void handle(PacketType packet);
	}
}
