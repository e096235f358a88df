/*
 * Passes every write straight to the wrapped stream and adds the number of bytes written to count.
 */
package backstage.packet;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class CountingOutputStream
  extends FilterOutputStream
{
  private int count = 0;

  CountingOutputStream (OutputStream stream)
  {
    super (stream);
  }

  /**
   * Forwarding the whole range to out, rather than using FilterOutputStream's byte-by-byte
   * default, keeps each byte counted exactly once.
   */
  public void write (byte buffer[], int offset, int len) throws IOException
  {
    out.write (buffer, offset, len);
    count += len;
  }

  public void write (int value) throws IOException
  {
    out.write (value);
    count++;
  }

  public void write (byte buffer[]) throws IOException
  {
    out.write (buffer);
    count += buffer.length;
  }
}
