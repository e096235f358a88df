/*
 * Contract for a packet's body: id, reading, writing, reset, size and disposal, plus copy, which
 * PacketTypes calls to give each read a fresh instance.
 */
package oni.net.tunnel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface PacketType {
	/**
	 * Packetの種類を区別するためのIDを返す．
	 */
	PacketId getTypeId();

	void readFrom(DataInputStream in) throws IOException;

	void readFrom(InputStream in) throws IOException;

	void writeTo(OutputStream buf) throws IOException;

	void reset() throws IOException;

	PacketType copy();

	void dispose();

	int size();
}
