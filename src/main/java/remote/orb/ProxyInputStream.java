/*
 * Deserializes message values and swaps each incoming Requester proxy for what it should stand for
 * on this side. resolveObject passes every other object through. resolveProxy first fixes the
 * proxy's host from the sender's address. It then returns the local target when that host is this
 * one, a cached proxy when one exists, or the received proxy after connecting and caching it.
 */
package remote.orb;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import backstage.util.CompatObjectInputStream;
import lane.net.InetPoint;
import lane.net.LaneAddress;

class ProxyInputStream extends CompatObjectInputStream{
	private final ObjectRequestBroker orb;
	private final InetPoint address;
	ProxyInputStream(InputStream in,InetPoint address,ObjectRequestBroker orb)throws IOException{
		super(in);
		this.orb=orb;
		this.address=address;
		enableResolveObject(true);
	}
	protected Object resolveObject(Object obj)throws IOException{
		if(obj!=null&&Proxy.isProxyClass(obj.getClass())){
			InvocationHandler handler=Proxy.getInvocationHandler((Proxy)obj);
			if(handler instanceof Requester){
				return resolveProxy((Proxy)obj,address);
			}else{
				return obj;
			}
		}else{
			return obj;
		}
	}
	private Object resolveProxy(Proxy proxy,InetPoint thisSideIP)throws IOException{
		Object ret=proxy;
		try{
			Requester requester=(Requester)Proxy.getInvocationHandler(proxy);
			LaneAddress original=requester.objectURL.getLaneAddress();
			InetPoint point=original.getInetPoint();
			// a loopback or not yet copied address is rewritten to the sender's host
			if(point.getHostName().equals("127.0.0.1")){
				LaneAddress laneAddress=requester.objectURL.getLaneAddress();
				point=new InetPoint(thisSideIP.getHostName(),laneAddress.getInetPoint().getPort());
				requester.objectURL.setLaneAddress(new LaneAddress(point,laneAddress.getName()));
				requester.isCopied=true;
			}else{
				if(!requester.isCopied){
					LaneAddress laneAddress=requester.objectURL.getLaneAddress();
					// A proxy not yet copied takes the sender's whole InetPoint, port included,
					// and keeps only its lane name.
					requester.objectURL.setLaneAddress(new LaneAddress(thisSideIP,laneAddress.getName()));
					requester.isCopied=true;
					point=thisSideIP;
				}else{
					point=original.getInetPoint();
				}
			}
			// A proxy naming an object on this host becomes the bound target itself. If the
			// binding is gone, the proxy is returned and a message printed.
			if(point.equals(orb.getLaneManager().getLoopbackPoint())
					||point.equals(orb.getLaneManager().getHostPoint())){
				ObjectRegistry.Binding binding=orb.findBinding(requester.objectURL.getBindName());
				if(binding!=null){
					ret=binding.peek();
				}else{
					System.err.println("[ORB#receiveProxy] can't find object, probably Garbage Collected:"+proxy);
				}
			}else{
				// An existing cached proxy for the same URL is returned instead, so one remote
				// object maps to one proxy. A failed connect is printed and the unconnected proxy
				// returned.
				Object cached=orb.lookupCached(requester.objectURL);
				if(cached!=null){
					ret=cached;
				}else{
					try{
						requester.connect();
						orb.cacheProxy(requester.objectURL,proxy);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}catch(java.lang.IllegalArgumentException e){
			throw new IOException(e.toString());
		}catch(ClassCastException e){
			e.printStackTrace();
		}
		return ret;
	}
	ObjectRequestBroker getOrb(){
		return orb;
	}
	InetPoint getAddress(){
		return address;
	}
}
