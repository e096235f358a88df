/*
 * Builds a map key from a set of classes: the constructor orders them by toString and merges
 * duplicates, and hashCode and equals use only the ordered array. The same classes listed in any
 * order therefore give equal keys.
 */
package remote.orb;

import java.util.Arrays;
import java.util.TreeMap;

public class ClassArrayKey{
	final Class[] classes;
	private final int hash;
	ClassArrayKey(Class[] classes){
		// sorted by name, so the key does not depend on the given order
		TreeMap tree =new TreeMap();
		for(int i=0;i<classes.length;i++){
			tree.put(classes[i].toString(),classes[i]);
		}
		this.classes=(Class[]) tree.values().toArray(new Class[0]);
		int sum=0;
		for(int i=0;i<this.classes.length;i++){
			sum+=this.classes[i].hashCode();
		}
		this.hash=sum;
	}
	public int hashCode(){
		return hash;
	}
	public boolean equals(Object obj){
		boolean equal=false;
		if(classes!=null){
			if(obj instanceof ClassArrayKey){
				ClassArrayKey other=(ClassArrayKey) obj;
				if(other.classes!=null){
					equal=Arrays.equals(classes,other.classes);
				}
			}
		}else{
			if(obj==null){
				equal=true;
			}
		}
		return equal;
	}
}
