/*
 * Message whose body stays in an input stream, wrapped in a PacketInputStream limited to the given
 * length; readFrom replaces both the stream and the length.
 */
package lane.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamMessage extends Message {

  private PacketInputStream stream;
  private int length;
  
  public StreamMessage(InputStream stream, int length) {
    this.stream = new PacketInputStream(stream, length);
    this.length = length;
  }

  public byte[] toBytes() {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      // Reads until length bytes or end of stream, so a short stream gives a shorter array and
      // length 0 gives an empty one. Nothing is cached, so each call reads the stream again.
      byte[] buf = new byte[length];
      int total = 0;
      while (total<length) {
        int read = stream.read(buf);
        if (read < 0) {
          break;
        }
        total += read;
        bout.write(buf, 0, read);
      }
      return bout.toByteArray();
    } catch (Throwable t) {
      // Rethrows checked exceptions such as IOException unchanged, without declaring them.
      throw sneakyThrow(t);
    }
  }
  
  public PacketInputStream getStream() {
    return stream;
  }
  
  public int getSize() {
    return length;
  }
    
  public void readFrom(InputStream stream, int length) {
    this.stream = new PacketInputStream(stream, length);
    this.length = length;
  }

  public void writeTo(OutputStream stream) throws IOException {
    stream.write(toBytes());
  }

  public void close() throws IOException {
    stream.readAll();
  }

  /** 検査例外をそのまま呼び出し元へ投げる */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
