/*
 * Maps bind names to Binding entries, each holding a target and the interfaces it is served under.
 * A weak binding lets its target be collected after the first get. pruneStale, run periodically by
 * the broker, drops bindings whose target is gone. The map methods lock the registry, which
 * exportObject also locks around its retries.
 */
package remote.orb;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

class ObjectRegistry{
	private static final Comparator comparator=new Comparator(){
		public int compare(Object o1,Object o2){
			if(!(o1 instanceof Class)||!(o2 instanceof Class)){
				throw new ClassCastException();
			}
			return ((Class)o1).getName().compareTo(((Class)o2).getName());
		}
	};
	private static final Map.Entry[] emptyEntries=new Map.Entry[0];
	private final Map bindings=new HashMap();
	private Map.Entry[] cachedEntries=emptyEntries;
	ObjectRegistry(){
	}
	synchronized Binding lookup(String lookupName){
		return (Binding)bindings.get(lookupName);
	}
	/**
	 * Binding a name again succeeds silently when the new Binding equals the current one (same
	 * target, types and weakness); a different one throws.
	 */
	synchronized void bind(String bindName,Binding value)throws ORBException{
		if(bindings.containsKey(bindName)){
			if(!lookup(bindName).equals(value)){
				throw new ORBException("already binded other object: "+value);
			}
		}else{
			bindings.put(bindName,value);
		}
	}
	synchronized void unbind(String objectName){
		bindings.remove(objectName);
	}
	private Map.Entry[] snapshotEntries(){
		synchronized(this){
			if(bindings.size()==0){
				return emptyEntries;
			}else{
				// The array is reused between calls. When it is longer than the map, toArray puts
				// a null after the last entry, which stops the loop in pruneStale.
				cachedEntries=(Map.Entry[])bindings.entrySet().toArray(cachedEntries);
				return cachedEntries;
			}
		}
	}
	void pruneStale(){
		Map.Entry[] entries=snapshotEntries();
		for(int i=0;i<entries.length&&entries[i]!=null;i++){
			if(!((Binding)entries[i].getValue()).isAlive()){
				unbind((String)entries[i].getKey());
			}
			// Each slot is cleared so the reused array does not keep bindings reachable.
			entries[i]=null;
		}
	}
	static class Binding{
		volatile WeakReference weakRef;
		volatile Object strongRef;
		private final Class[] types;
		private final boolean weak;
		Binding(Object target,Class[] types,boolean weak){
			this.strongRef=target;
			this.types=types.clone();
			Arrays.sort(this.types,comparator);
			this.weak=weak;
		}
		// a weak binding holds its target strongly only until the first get()
		synchronized Object get(){
			if(weak){
				if(weakRef==null){
					Object target=strongRef;
					weakRef=new WeakReference(target);
					strongRef=null;
					return target;
				}else{
					return weakRef.get();
				}
			}else{
				return strongRef;
			}
		}
		synchronized Object peek(){
			if(weak){
				return weakRef==null?strongRef:weakRef.get();
			}else{
				return strongRef;
			}
		}
		synchronized boolean isAlive(){
			// Strong bindings, and weak ones never fetched through get, count as alive.
			return !weak||weakRef==null||weakRef.get()!=null;
		}
		Class[] getTypes(){
			return types;
		}
		/**
		 * Targets are compared by identity through peek, which does not switch a weak binding to
		 * its weak reference the way get does.
		 */
		public boolean equals(Object other){
			if(other instanceof Binding){
				Binding binding=(Binding)other;
				return binding.peek()==peek()
						&&Arrays.equals(binding.types,types)
						&&binding.weak==weak;
			}
			return false;
		}
	}
}
