/*
 * Holds a message body as a raw byte array: readFrom fills it with exactly the requested number of
 * bytes from a stream, and toBytes, getSize and writeTo then expose that same array, so readFrom
 * must run before any of them.
 */
package lane.net;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stores a chunk of data in bytes
 */
public class ByteArrayData extends Message {
  private byte[] bytes;

  @Override
  public byte[] toBytes() {
    return bytes;
  }

  @Override
  public int getSize() {
    return bytes.length;
  }

  @Override
  public void readFrom(InputStream in, int size) throws IOException {
    if (size < 0) {
      throw new IOException("invalid data size: " + size);
    }
    // the buffer grows with the data actually received
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(size, 8192));
    byte[] chunk = new byte[Math.min(size, 8192)];
    int remaining = size;
    // read may return fewer bytes than asked, so this loops; e.g. size 10000 takes at least two
    // reads, at most 8192 and then 1808, and a stream that ends early raises EOFException.
    while (remaining > 0) {
      int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
      if (n < 0) {
        throw new EOFException();
      }
      buffer.write(chunk, 0, n);
      remaining -= n;
    }
    this.bytes = buffer.toByteArray();
  }

  @Override
  public void writeTo(OutputStream out) throws IOException {
  	out.write(this.bytes);
  }
}
