/*
 * Checks that a log level survives Java serialization: after writing Log.WARN and reading it back,
 * the copy keeps its name and still includes ERROR but not DEBUG.
 */
package oni.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class LogLevelTest {

	@Test
	public void serializedLevelReadsBack() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(Log.WARN);
		out.close();
		// The test checks the object's behaviour rather than identity with Log.WARN, so it also
		// passes if reading produces a separate instance.
		Log.Level level = (Log.Level) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("WARN", level.toString());
		assertTrue(level.isInclude(Log.ERROR));
		assertFalse(level.isInclude(Log.DEBUG));
	}
}
