/*
 * Wraps a HashMap whose keys are boxed from int on every call. It writes itself as a count
 * followed by key and value pairs, and each value goes through the shared Externalizer.
 */
package onix.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Map with int keys. Not synchronized; callers lock it themselves.
 */
public class Inttable implements Externalizable {
	private final HashMap map=new HashMap();

	public Inttable(){
	}

	public Object get(int key){
		return map.get(Integer.valueOf(key));
	}

	public Object put(int key,Object value){
		return map.put(Integer.valueOf(key),value);
	}

	public Object remove(int key){
		return map.remove(Integer.valueOf(key));
	}

	public boolean containsKey(int key){
		return map.containsKey(Integer.valueOf(key));
	}

	public int size(){
		return map.size();
	}

	/**
	 * Copies the values into the given array and returns how many were copied.
	 */
	public int values(Object[] into){
		int n=0;
		// Stops at whichever ends first, the map or the array, so a short array receives only part
		// of the values, in HashMap iteration order.
		for(Iterator i=map.values().iterator();i.hasNext()&&n<into.length;){
			into[n++]=i.next();
		}
		return n;
	}

	public void clear(){
		map.clear();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(map.size());
		for(Iterator i=map.entrySet().iterator();i.hasNext();){
			Map.Entry e=(Map.Entry)i.next();
			out.writeInt(((Integer)e.getKey()).intValue());
			Externalizer.getInstance().writeObject(e.getValue(),out);
		}
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Clearing first means a reused instance holds only what was read; a count of zero or less
		// reads nothing.
		map.clear();
		for(int n=in.readInt();n>0;n--){
			int key=in.readInt();
			map.put(Integer.valueOf(key),Externalizer.getInstance().readObject(in));
		}
	}
}
