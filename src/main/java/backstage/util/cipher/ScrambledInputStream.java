/*
 * Unscrambles bytes read from a wrapped stream by XORing each one with the next keystream byte,
 * and passes them through unchanged when the seed is null. It restores data written by
 * ScrambledOutputStream with the same seed only while both sides handle the same bytes in the same
 * order.
 */
package backstage.util.cipher;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ScrambledInputStream extends FilterInputStream {
    private final MersenneTwister keystream;

    public ScrambledInputStream(InputStream in, String seed) {
        super(in);
        if (seed == null) {
            keystream = null;
        } else {
            keystream = new MersenneTwister(seed);
        }
    }

    @Override
    public int read() throws IOException {
        int c = in.read();
        // At end of stream -1 is returned without drawing a keystream byte, which keeps the
        // keystream aligned.
        if (c < 0 || keystream == null) {
            return c;
        }
        return (c ^ keystream.nextByte()) & 0xff;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int nread;
        if (b == null) {
            throw new NullPointerException();
        } else if (keystream == null) {
            return in.read(b, off, len);
        }

        nread = in.read(b, off, len);
        // Only the bytes actually read use up keystream. When nread is -1 the loop does not run.
        for (int i = 0; i < nread; i++) {
            b[off + i] ^= keystream.nextByte();
        }
        return nread;
    }
}
