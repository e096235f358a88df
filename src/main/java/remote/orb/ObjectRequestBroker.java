/*
 * Central object of the ORB. It registers with a LaneManager so incoming lanes reach
 * Dispatcher.acceptConnect, serves bound objects by name, and hands out proxies for objects at
 * ObjectURLs. A local URL resolves straight to the bound target; a remote one resolves to a cached
 * or newly connected Requester proxy. Two daemon threads run beside it: LaneCloser processes the
 * LaneBags queued by closeLater, and BindingPruner drops collected weak bindings every 60000 ms.
 * shutdown stops both threads and the pool.
 */
package remote.orb;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

import backstage.util.ThreadPool;
import lane.net.InetPoint;
import lane.net.Lane;
import lane.net.LaneAcceptor;
import lane.net.LaneAddress;
import lane.net.LaneManager;
import lane.net.NetException;

public class ObjectRequestBroker{
	private static int nextId=0;
	private final ProxyFactory proxyFactory;
	private final LaneManager laneManager;
	private final String bindName;
	private final InetPoint localAddress;
	private final ThreadPool threadPool;
	private final ObjectRegistry objectRegistry;
	private final Hashtable proxyCache=new Hashtable();
	private final Set handlers=Collections.synchronizedSet(new HashSet());
	private final Vector errorHandlers=new Vector();
	private final Hashtable methodTables=new Hashtable();
	private final ThreadLocal currentPoint=new ThreadLocal();
	private final LinkedList pendingRequests=new LinkedList();
	private final BindingPruner bindingPruner;
	private final LaneCloser laneCloser;
	public ObjectRequestBroker(LaneManager laneManager,String bindName,
			ThreadPool threadPool)throws NetException{
		if(laneManager==null){
			throw new IllegalArgumentException("LaneManager cannot be null");
		}
		// Without a given pool, a 50-thread ORBThread pool is made. shutdown stops whichever pool
		// is held, including one passed in.
		if(threadPool!=null){
			this.threadPool=threadPool;
		}else{
			this.threadPool=new ThreadPool(50,true,"ORBThread");
		}
		this.bindName=bindName;
		this.laneManager=laneManager;
		localAddress=new InetPoint("localhost:"+this.laneManager.getPort());
		objectRegistry=new ObjectRegistry();
		this.proxyFactory=new ProxyFactory();
		final Dispatcher dispatcher=new Dispatcher(this);
		// The acceptor is registered under this broker's bindName, the same name exportObject puts
		// in its proxies' LaneAddress.
		this.laneManager.register(this.bindName,new LaneAcceptor(){
			public void onLaneAccepted(Lane lane){
				dispatcher.acceptConnect(lane,ObjectRequestBroker.this.threadPool);
			}
		});
		bindingPruner=new BindingPruner(objectRegistry);
		bindingPruner.start();
		laneCloser=new LaneCloser();
		laneCloser.start();
	}
	public ObjectRequestBroker(LaneManager laneManager)throws NetException{
		this(laneManager,"_ORB_",null);
	}
	public void shutdown(){
		laneCloser.stop();
		bindingPruner.stop();
		threadPool.shutdown();
	}
	public Object getObject(ObjectURL objectURL)throws ORBException{
		InetPoint point=objectURL.getLaneAddress().getInetPoint();
		Object object;
		// A URL for this host, given by its loopback or host point, returns the bound target
		// itself rather than a proxy; an unknown name throws.
		if(point.equals(laneManager.getLoopbackPoint())
				||point.equals(laneManager.getHostPoint())){
			ObjectRegistry.Binding binding=findBinding(objectURL.getBindName());
			if(binding==null){
				throw new ORBException("object is not found  url="+objectURL);
			}
			object=binding.peek();
		}else{
			// Remote proxies are cached weakly per ObjectURL, so repeated lookups share one
			// connected Requester while anyone holds the proxy.
			object=lookupCached(objectURL);
			if(object==null){
				Requester requester=new Requester(objectURL,this);
				// With isCopied set, ProxyInputStream keeps this URL's host when the proxy is read
				// back, unless that host is 127.0.0.1.
				requester.isCopied=true;
				requester.connect();
				Proxy proxy=proxyFactory.createProxy(requester);
				requester.setRemoteObject((RemoteObject)proxy);
				object=cacheProxy(objectURL,proxy);
			}
		}
		return object;
	}
	Object cacheProxy(ObjectURL objectURL,Object proxy){
		proxyCache.put(objectURL,new WeakReference(proxy));
		return proxy;
	}
	/**
	 * A cleared reference is removed here and reported as null, so the caller connects a fresh
	 * proxy.
	 */
	Object lookupCached(ObjectURL objectURL){
		WeakReference ref=(WeakReference)proxyCache.get(objectURL);
		Object target=null;
		if(ref!=null){
			target=ref.get();
			if(target==null){
				proxyCache.remove(objectURL);
			}
		}
		return target;
	}
	/**
	 * Serves target under name, so a client can reach it with new ObjectURL("host:port",name).
	 */
	public void bind(String name,Object target,Class[] interfaces)throws ORBException{
		objectRegistry.bind(name,new ObjectRegistry.Binding(target,interfaces,false));
	}
	public ObjectRegistry.Binding findBinding(String name){
		return objectRegistry.lookup(name);
	}
	public Proxy exportObject(Object target,Class[] interfaces){
		// Exporting the same object again with the same interfaces gives an equal Binding, which
		// bind accepts, so the object keeps its first name.
		String objectName="_F_"+target.getClass()+"@"+target.hashCode();
		ObjectRegistry.Binding binding=new ObjectRegistry.Binding(target,interfaces,true);
		synchronized(objectRegistry){
			// a name already taken by another object gets a "#" appended until it is free
			for(;;){
				try{
					objectRegistry.bind(objectName,binding);
					break;
				}catch(ORBException ignore){
					objectName+="#";
				}
			}
		}
		try{
			LaneAddress laneAddress=new LaneAddress("localhost:"+laneManager.getPort(),bindName);
			ObjectURL objectURL=new ObjectURL(laneAddress,objectName);
			Requester requester=new Requester(objectURL,this);
			requester.setTargetInterfaces(interfaces);
			Proxy proxy=proxyFactory.createProxy(requester);
			requester.setRemoteObject((RemoteObject)proxy);
			return proxy;
		}catch(Exception e){
			throw new ORBRuntimeException(e,"attach failed");
		}
	}
	public ErrorHandler[] getErrorHandlers(){
		return (ErrorHandler[])errorHandlers.toArray(new ErrorHandler[0]);
	}
	void setCurrentPoint(InetPoint point){
		currentPoint.set(point);
	}
	void clearCurrentPoint(){
		currentPoint.set(null);
	}
	void addHandler(RequestHandler handler){
		handlers.add(handler);
	}
	void removeHandler(RequestHandler handler){
		handlers.remove(handler);
	}
	public LaneManager getLaneManager(){
		return laneManager;
	}
	void closeLater(Requester.LaneBag bag){
		laneCloser.enqueue(bag);
	}
	void addPending(RequestHandler.PendingCall pendingCall){
		synchronized(pendingRequests){
			pendingRequests.addLast(pendingCall);
		}
		// a pool thread takes the oldest pending call and runs it, apart from the lane's reader
		threadPool.execute(new Runnable(){
			public void run(){
				Runnable next;
				synchronized(pendingRequests){
					next=(Runnable)pendingRequests.removeFirst();
				}
				next.run();
			}
		});
	}
	MethodTable getMethodTable(Class[] classes){
		// Tables are cached by ClassArrayKey, so the same interfaces listed in any order share one
		// table and one numbering.
		ClassArrayKey key=new ClassArrayKey(classes);
		MethodTable methodTable=(MethodTable)methodTables.get(key);
		if(methodTable==null){
			methodTable=new MethodTable(key);
			methodTables.put(key,methodTable);
		}
		return methodTable;
	}
	public void disconnectTunnel(RemoteObject object){
		try{
			Requester requester=(Requester)Proxy.getInvocationHandler((Proxy)object);
			// Closes only the lane currently in the proxy's LaneBag. Any failure, including an
			// argument that is not a proxy, is printed rather than thrown.
			Requester.LaneBag.Entry entry=requester.laneBag.current();
			if(entry!=null){
				entry.lane.close();
			}
		}catch(Exception e){
			System.err.println("[ORB#disconenctTunnel] error");
			e.printStackTrace();
		}
	}
	public void finalize()throws Throwable{
		try{
			shutdown();
		}finally{
			super.finalize();
		}
	}
	/**
	 * Processes LaneBags one at a time on its own daemon thread, apart from the threads that call
	 * closeLater.
	 */
	private static class LaneCloser implements Runnable{
		private Thread thread;
		private volatile boolean stopped;
		private final LinkedList queue=new LinkedList();
		LaneCloser(){
		}
		void start(){
			thread=new Thread(this,"ORBLBDThread");
			thread.setDaemon(true);
			thread.start();
		}
		void stop(){
			stopped=true;
			thread.interrupt();
		}
		void enqueue(Requester.LaneBag bag){
			synchronized(queue){
				queue.add(bag);
				queue.notify();
			}
		}
		public void run(){
			while(!stopped){
				Requester.LaneBag bag=null;
				synchronized(queue){
					// Waits in 5000 ms steps while the queue is empty; an interrupt ends the
					// thread only once stop has set stopped.
					while(queue.size()==0){
						try{
							queue.wait(5000);
						}catch(InterruptedException e){
							if(stopped){
								return;
							}
						}
					}
					bag=(Requester.LaneBag)queue.removeFirst();
				}
				bag.process();
			}
		}
	}
	private static class BindingPruner implements Runnable{
		private volatile boolean stopped;
		private Thread thread;
		private final ObjectRegistry objectRegistry;
		private final int checkInterval;
		BindingPruner(ObjectRegistry objectRegistry){
			this.checkInterval=60000;
			this.objectRegistry=objectRegistry;
		}
		void start(){
			thread=new Thread(this,"ORBOTCheck");
			thread.setDaemon(true);
			thread.start();
		}
		void stop(){
			stopped=true;
			thread.interrupt();
		}
		/**
		 * Prunes once right at start, then every checkInterval ms; the interrupt from stop cuts
		 * the sleep short.
		 */
		public void run(){
			for(;;){
				if(stopped){
					break;
				}
				objectRegistry.pruneStale();
				try{
					Thread.sleep(checkInterval);
				}catch(InterruptedException e){
					if(stopped){
						break;
					}
				}
			}
		}
	}
	/**
	 * Callbacks for errors on a proxy, split into remote errors, ORB runtime errors and other
	 * failures; getErrorHandlers returns a copy of the list.
	 */
	public interface ErrorHandler{
		void handleError(Throwable t,Object proxy);
		void handleRuntimeError(ORBRuntimeException t,Object proxy);
		void handleRemoteError(RemoteException t,Object proxy);
	}
}
