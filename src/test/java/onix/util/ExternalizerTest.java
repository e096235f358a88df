/*
 * Checks that the Externalizer writes and reads back large collections and a BitSet whole. Five
 * values go through one ObjectOutputStream in sequence and are read back in the same order, and
 * each read must equal its original.
 */
package onix.util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.Test;

public class ExternalizerTest {

	@Test
	public void largeCollectionsAndBitSetsReadBackWhole() throws Exception {
		HashMap map = new HashMap();
		Hashtable table = new Hashtable();
		ArrayList list = new ArrayList();
		// Each collection holds 40000 entries, so a reader that stops early or drops entries fails
		// equals.
		for (int i = 0; i < 40000; i++) {
			map.put(Integer.valueOf(i), "m" + i);
			table.put("t" + i, Integer.valueOf(i));
			list.add(Integer.valueOf(i));
		}
		BitSet bits = new BitSet();
		bits.set(3);
		bits.set(100);
		// The string comes last, so an earlier value that reads too many or too few bytes shows up
		// as a wrong final read.
		Object[] values = { map, table, list, bits, "end" };

		Externalizer ext = Externalizer.getInstance();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		for (int i = 0; i < values.length; i++) ext.writeObject(values[i], out);
		out.close();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// equals compares content: the maps by entries, the list by elements in order, and the
		// BitSet by its set bits 3 and 100.
		for (int i = 0; i < values.length; i++) assertTrue("value " + i, values[i].equals(ext.readObject(in)));
	}
}
