/*
 * Writes 3000 bytes through ScrambledOutputStream in mixed single and bulk calls, then reads them
 * back through ScrambledInputStream in different chunk sizes.
 */
package backstage.util.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

/** The CryptTunnel scrambling: whatever mix of single and bulk calls, both sides stay in step. */
public class ScrambledStreamTest {

	@Test(timeout = 10000)
	public void roundTripAcrossSingleAndBulkCalls() throws Exception {
		byte[] plain = new byte[3000];
		// Values cycle every 251 bytes, so the data does not line up with the 512-byte buffer.
		for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i % 251);

		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		ScrambledOutputStream out = new ScrambledOutputStream(wire, "CHANGE_ME");
		out.write(plain[0]);
		out.write(plain, 1, 1500); // more than the 512-byte scramble buffer
		out.write(plain[1501]);
		out.write(plain, 1502, plain.length - 1502);
		out.flush();
		byte[] scrambled = wire.toByteArray();
		// Scrambling keeps the length, so 3000 bytes in give 3000 on the wire, yet the contents
		// differ.
		assertEquals(plain.length, scrambled.length);
		assertFalse(Arrays.equals(plain, scrambled));

		// reads come back in other pieces than were written
		InputStream in = new ScrambledInputStream(new ByteArrayInputStream(scrambled), "CHANGE_ME");
		byte[] back = new byte[plain.length];
		int n = 0;
		back[n++] = (byte) in.read();
		back[n++] = (byte) in.read();
		while (n < back.length) {
			// With full reads, the chunks run 777, 777, 777 and then 667 for the remaining 2998
			// bytes.
			int got = in.read(back, n, Math.min(777, back.length - n));
			n += got;
		}
		assertEquals(-1, in.read());
		assertArrayEquals(plain, back);

		byte[] wrong = new byte[plain.length];
		// The same wire bytes read with another key must not give back the plain data.
		new ScrambledInputStream(new ByteArrayInputStream(scrambled), "OTHER").read(wrong);
		assertFalse(Arrays.equals(plain, wrong));
	}
}
