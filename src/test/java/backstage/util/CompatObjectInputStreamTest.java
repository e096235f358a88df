/*
 * Checks that CompatObjectInputStream, when reading an object whose class is missing on this side,
 * throws ClassNotFoundException naming that class.
 */
package backstage.util;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.junit.Test;

public class CompatObjectInputStreamTest {

	static class Gone implements Serializable {
	}

	@Test(timeout = 10000)
	public void classMissingHereIsNamed() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream objects = new ObjectOutputStream(out);
		objects.writeObject(new Gone());
		objects.close();
		// as sent by a peer that has a class this side lacks
		byte[] sent = new String(out.toByteArray(), "ISO-8859-1").replace("$Gone", "$Lost").getBytes("ISO-8859-1");
		try {
			new CompatObjectInputStream(new ByteArrayInputStream(sent)).readObject();
			fail();
		} catch (ClassNotFoundException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("CompatObjectInputStreamTest$Lost"));
		}
	}
}
