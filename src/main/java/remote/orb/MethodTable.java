/*
 * Numbers every public method of a set of classes and maps each method both from its Method object
 * and from that number. Classes come in ClassArrayKey order and methods are sorted by name and
 * parameter types, so the same classes always give the same ids, whatever order they were listed
 * in.
 */
package remote.orb;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import onix.util.Inttable;

final class MethodTable{
	private final Map methodsByMethod=new HashMap();
	private final Inttable methodsById=new Inttable();
	MethodTable(ClassArrayKey key){
		Class[] classes=key.classes;
		// index runs on across classes, so a later class's ids follow an earlier one's. A method
		// inherited by two classes gets two ids, and the Method map keeps the later one.
		int index=0;
		for(int i=0;i<classes.length;i++){
			Method[] methods=classes[i].getMethods();
			Object[] sorted=sortByName(methods);
			for(int j=0;j<sorted.length;j++){
				MethodInfo info=new MethodInfo(index,(Method)sorted[j]);
				methodsById.put(index,info);
				methodsByMethod.put(sorted[j],info);
				index++;
			}
		}
	}
	MethodInfo getInfo(Method method){
		return (MethodInfo) methodsByMethod.get(method);
	}
	MethodInfo getInfoById(int id){
		return (MethodInfo) methodsById.get(id);
	}
	public String toString(){
		return methodsByMethod.toString();
	}
	private Object[] sortByName(Method[] methods){
		TreeMap tree=new TreeMap();
		for(int i=0;i<methods.length;i++){
			// name, then parameter types: each overload keeps an entry, and names sort as by name alone
			tree.put(methods[i].getName()+" "+Arrays.asList(methods[i].getParameterTypes()),methods[i]);
		}
		return tree.values().toArray();
	}
}
