/*
 * Wraps a stream and tallies how many bytes its read calls actually return.
 */
package backstage.packet;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class CountingInputStream
  extends FilterInputStream
{
  private int count = 0;

  CountingInputStream (InputStream stream)
  {
    super (stream);
  }

  public int read () throws IOException
  {
    int value = in.read ();
    if (value >= 0)
      count++;
    return value;
  }

  public int read (byte buffer[], int offset, int len) throws IOException
  {
    int got = in.read (buffer, offset, len);
    // End of stream (-1) and empty reads (0) leave count unchanged; skip is not overridden, so
    // skipped bytes are never counted.
    if (got > 0)
      count += got;
    return got;
  }
}
