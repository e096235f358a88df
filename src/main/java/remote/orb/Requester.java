/*
 * Acts as the InvocationHandler behind a remote proxy. invoke turns each call into Params, opens a
 * lane on first use, sends the call and, unless the method is one-way, reads the reply under the
 * lane entry's lock so that one call's request and reply never interleave with another's. Only
 * objectURL, isCopied and the target interfaces are serialized; readObject rebuilds the rest for
 * the reading broker, and finalize passes the lane bag to that broker to close.
 */
package remote.orb;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import lane.net.Lane;
import lane.net.NetException;

/**
 * Client side of a remote object: sends each proxy call over a lane to the object's broker and
 * reads the reply. It travels with its proxy; the receiving broker then calls the object back
 * through the lane hub the sender opened.
 */
class Requester implements InvocationHandler,Serializable{
	ObjectURL objectURL;
	boolean isCopied;
	/**
	 * Serialized with the requester, so a copy that already carries the interfaces never fetches
	 * them over its lane.
	 */
	private Class[] targetInterfaces;
	transient LaneBag laneBag;
	private transient ObjectRequestBroker orb;
	private transient Dispatcher dispatcher;
	private transient TypeCache typeCache;
	private transient RemoteObject remoteObject;
	Requester(ObjectURL objectURL,ObjectRequestBroker orb){
		this.objectURL=objectURL;
		init(orb);
	}
	private void init(ObjectRequestBroker orb){
		this.orb=orb;
		this.dispatcher=new Dispatcher(orb);
		this.typeCache=new TypeCache();
		this.laneBag=new LaneBag();
	}
	// a requester read from a call belongs to the broker that reads it
	private void readObject(ObjectInputStream in)throws IOException,ClassNotFoundException{
		in.defaultReadObject();
		init(in instanceof ProxyInputStream?((ProxyInputStream)in).getOrb():null);
	}
	void connect()throws ORBException{
		Lane lane=dispatcher.connect(objectURL);
		// Interfaces are fetched on the first connect only; a later reconnect keeps them.
		if(targetInterfaces==null){
			targetInterfaces=dispatcher.fetchInterfaces(lane);
		}
		laneBag.add(lane);
	}
	Class[] getTargetInterfaces(){
		return targetInterfaces;
	}
	void setTargetInterfaces(Class[] interfaces){
		this.targetInterfaces=interfaces;
	}
	void setRemoteObject(RemoteObject remoteObject){
		this.remoteObject=remoteObject;
	}
	public Object invoke(Object proxy,Method method,Object[] args)throws Throwable{
		// Object methods never reach the network: equals compares proxy identity, hashCode uses
		// the identity hash, and toString gives "RemoteObject:" plus the URL.
		if(method.getDeclaringClass()==Object.class){
			if(method.getName().equals("equals")){
				return Boolean.valueOf(proxy==args[0]);
			}
			return method.getName().equals("hashCode")?(Object)Integer.valueOf(System.identityHashCode(proxy))
					:"RemoteObject:"+objectURL;
		}
		MethodInfo info=orb.getMethodTable(targetInterfaces).getInfo(method);
		Params params=null;
		// A no-arg method sends null params.
		if(!info.isNoArgs()){
			Class[] types=info.getParameterTypes();
			Object[] values=new Object[args.length];
			for(int i=0;i<args.length;i++){
				// an object passed as an interface goes as a proxy the other side can call back
				values[i]=dispatcher.wrapRemote(types[i],args[i]);
			}
			params=info.isCompress()?new CompressParams(types,values,typeCache):new Params(types,values,typeCache);
		}
		Message reply;
		try{
			if(laneBag.current()==null){
				connect();
			}
			LaneBag.Entry entry=laneBag.current();
			synchronized(entry){
				dispatcher.sendInvoke(info,params,entry.lane);
				// A one-way call returns null right after sending, without waiting for a reply.
				if(info.isOneway()){
					return null;
				}
				reply=dispatcher.readMessage(entry.lane);
			}
		}catch(NetException e){
			throw new ORBRuntimeException(e,"call failed: "+method.getName()+" "+objectURL);
		}catch(ORBException e){
			throw new ORBRuntimeException(e,"call failed: "+method.getName()+" "+objectURL);
		}
		// A reply of kind 3 holds a Throwable, which is thrown here as it arrived.
		if(reply.getKind()==3){
			throw (Throwable)reply.readValue();
		}
		if(info.isVoid()){
			return null;
		}
		Params ret=info.isCompress()?new CompressParams(info.getReturnTypes(),null,typeCache)
				:new Params(info.getReturnTypes(),null,typeCache);
		reply.readInto(ret);
		// The return value comes back as a one-slot Params built from the return types.
		return ret.getParams()[0];
	}
	protected void finalize()throws Throwable{
		try{
			if(orb!=null){
				orb.closeLater(laneBag);
			}
		}finally{
			super.finalize();
		}
	}
	/**
	 * The lane a requester calls through.
	 */
	static class LaneBag{
		static class Entry{
			final Lane lane;
			Entry(Lane lane){
				this.lane=lane;
			}
		}
		private Entry current;
		synchronized Entry current(){
			return current;
		}
		/**
		 * Replaces any earlier entry, so only the latest lane is used and later closed.
		 */
		synchronized void add(Lane lane){
			current=new Entry(lane);
		}
		// closes the lane of a collected requester; run on the broker's reply worker
		void process(){
			Entry entry=current();
			if(entry!=null){
				entry.lane.close();
			}
		}
	}
}
