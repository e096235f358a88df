/*
 * Keeps one prototype PacketType per id in a table of MAX_ID + 1 slots, and create returns a copy
 * of the registered prototype.
 */
package oni.net.tunnel;

import java.io.IOException;

/**
 * Registry of packet types by id. Ids 255 and 254 are reserved.
 */
public class PacketTypes {
	private static final PacketType[] types = new PacketType[PacketId.MAX_ID + 1];

	public static void register(PacketType type) {
		// A later registration for the same id replaces the earlier one; an id above MAX_ID throws
		// ArrayIndexOutOfBoundsException.
		types[type.getTypeId().getId()] = type;
	}

	/**
	 * パケットIDが予約領域であるかどうかを判定する．
	 */
	public static boolean isReserved(int packetId) {
		return packetId == 0xFF || packetId == 0xFE;
	}

	/**
	 * An empty slot, or an id outside the table such as 200, becomes an IOException.
	 */
	public static PacketType create(int packetId) throws IOException {
		if(isReserved(packetId)) {
			return null;
		}
		try {
			if(types[packetId] == null)
				throw new IOException("unknown packet type:"+packetId);
			else return types[packetId].copy();
		} catch(ArrayIndexOutOfBoundsException e) {
			throw new IOException("unknown packet type:"+packetId);
		}
	}
}
