/*
 * Caps reads from the wrapped stream at limit bytes and reports end of stream once count reaches
 * it; readAll can buffer the rest in memory.
 */
package lane.net;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import backstage.util.StreamTool;

class PacketInputStream extends FilterInputStream {
	private final int limit;
	private int count;

	PacketInputStream(InputStream in, int limit) {
		super(in);
		this.limit = limit;
	}

	public int read() throws IOException {
		int ret;
		if(this.count == this.limit) {
			ret = -1;
		} else {
			ret = in.read();
			if(ret >= 0) {
				this.count++;
			}
		}
		return ret;
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		int result;
		if(this.count == this.limit)
			result = -1;
		else {
			// Clamps the request to the bytes left: with limit 100 and count 90, a 64-byte read
			// asks for at most 10.
			result = in.read(buffer, offset, Math.min(length, this.limit-this.count));
			if(result > 0)
				this.count += result;
		}
		return result;
	}

	public int available() {
		return this.limit-this.count;
	}

	/**
	 * Copies the unread rest into an array and swaps it in as the source, so later reads stop
	 * touching the wrapped stream; over ten million bytes is rejected.
	 */
	public void readAll() throws IOException {
		if(available() > 0) {
			if(available() > 10000000) {
				throw new IOException("too large packet received: "+available());
			}
			byte[] temp = new byte[available()];
			StreamTool.readFully(temp, this.in);
			this.in = new ByteArrayInputStream(temp);
		}
	}
}
