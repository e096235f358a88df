/*
 * Immutable packet type id; MAX_ID sizes the PacketTypes table.
 */
package oni.net.tunnel;

public class PacketId {
	public static int MAX_ID = 0x7F;
	public static int MIN_ID = 0x00;

	private final int id;

	public PacketId(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}
}
