/*
 * Scrambles bytes on their way to a wrapped stream by XORing each one with the next byte from a
 * MersenneTwister built from the seed. A null seed passes data through unchanged. Array writes are
 * XORed into the private sbuf and sent in pieces no longer than it, so the caller's array is never
 * changed.
 */
package backstage.util.cipher;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ScrambledOutputStream extends FilterOutputStream {
    private final MersenneTwister keystream;
    private final byte[] sbuf;

    public ScrambledOutputStream(OutputStream out, String seed, int bufSize) {
        super(out);
        if (seed == null) {
            keystream = null;
        } else {
            keystream = new MersenneTwister(seed);
        }
        // bufSize sets the largest piece passed to out.write. The outer write loop advances only
        // when it is at least 1.
        sbuf = new byte[bufSize];
    }

    public ScrambledOutputStream(OutputStream out, String seed) {
        this(out, seed, 512);
    }

    @Override
    public void write(int b) throws IOException {
        if (keystream == null) {
            out.write(b);
            return;
        }
        // out.write(int) keeps only the low 8 bits of the XOR result.
        out.write(keystream.nextByte() ^ b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        int wlen;
        int idx;

        if (b == null) {
            throw new NullPointerException();
        } else if (keystream == null) {
            out.write(b, off, len);
            return;
        }

        // With the default 512 and len = 1300, out receives pieces of 512, 512 and 276 bytes.
        for (idx = 0; idx < len; ) {
            for (wlen = 0; idx < len && wlen < sbuf.length; wlen++, idx++) {
                sbuf[wlen] = (byte) (b[off + idx] ^ keystream.nextByte());
            }
            if (wlen > 0) {
                out.write(sbuf, 0, wlen);
            }
        }
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }
}
