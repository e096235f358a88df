/*
 * Sends and receives the broker's control and call messages over lanes. connect opens a lane named
 * after the bound object and waits for the reply that acceptConnect writes. fetchInterfaces and
 * sendInterfaces exchange interface names. sendInvoke, sendResult and sendError carry calls and
 * their outcomes. Each is a Message whose kind marks its role: 4 for accept replies, 5 and 6 for
 * the interface request and reply, 0 for invocations, 2 for results and 3 for errors.
 */
package remote.orb;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;

import backstage.util.ThreadPool;
import oni.log.Log;
import lane.net.Lane;
import lane.net.NetException;

final class Dispatcher{
	static final Log LOG = Log.getLogger(Dispatcher.class);
	private final ObjectRequestBroker orb;
	Dispatcher(ObjectRequestBroker orb){
		this.orb=orb;
	}
	Lane connect(ObjectURL url){
		try{
			try{
				Lane lane=new Lane(url.getLaneAddress(),orb.getLaneManager());
				lane.setProperty("ObjectName",url.getBindName());
				lane.open();
				// The 20000 timeout covers only the accept reply; it is set back to 0 before the
				// lane is handed to the caller.
				lane.setTimeout(20000);
				Message message=readMessage(lane);
				lane.setTimeout(0);
				// The accept reply holds 1 when acceptConnect found a binding for the name and 0
				// otherwise; on 0 the lane is closed before throwing.
				int found=message.readInt();
				if(found==0){
					lane.close();
					throw new ORBException("Object Not Found: "+url);
				}else{
					return lane;
				}
			}catch(IOException e){
				throw new ORBException(e.toString());
			}
		}catch(Throwable e){
			// rethrow passes the exception on unchanged, checked or not, so ORBException and lane
			// errors reach the caller as they are.
			throw rethrow(e);
		}
	}
	void acceptConnect(Lane lane,ThreadPool threadPool){
		String objectName=lane.getProperty("ObjectName");
		ObjectRegistry.Binding binding=orb.findBinding(objectName);
		try{
			// The reply carries only a number, so it uses the plain data stream. The handler is
			// registered before the reply is sent.
			Message message=new Message(4,orb,true);
			if(binding!=null){
				RequestHandler handler=new RequestHandler(binding,lane,orb,threadPool);
				orb.addHandler(handler);
				message.writeInt(1);
			}else{
				message.writeInt(0);
			}
			lane.subscribe(message);
		}catch(Exception e){
			if(LOG.isWarnEnabled()){
				LOG.warn("[acceptConnect] error at sending accept info:  ",e);
			}
		}
	}
	Class[] fetchInterfaces(Lane lane)throws ORBException{
		try{
			Message message=new Message(5,orb,true);
			lane.subscribe(message);
			Message response=readMessage(lane);
			String[] interfaceNames=(String[])response.readValue();
			Class[] interfaces=new Class[interfaceNames.length];
			for(int i=0;i<interfaceNames.length;i++){
				interfaces[i]=Class.forName(interfaceNames[i]);
			}
			return interfaces;
		}catch(ClassNotFoundException e){
			throw new ORBException(e.toString());
		}catch(NetException e){
			throw new ORBException(e.toString());
		}
	}
	void sendInterfaces(Class[] interfaces,Lane lane){
		Message message=new Message(6,orb,false);
		String[] interfaceNames=new String[interfaces.length];
		for(int i=0;i<interfaces.length;i++){
			interfaceNames[i]=interfaces[i].getName();
		}
		message.writeValue(interfaceNames);
		lane.subscribe(message);
	}
	void sendInvoke(MethodInfo info,Params params,Lane lane){
		// Methods with no arguments, or with only primitives, byte arrays and OniExternalizable
		// types, try the plain data stream first. If writing throws a RuntimeException
		// (ObjectOutputAdapter.writeObject always does), the message is rebuilt with an object
		// stream and the id written again.
		boolean oniOnly=info.isNoArgs()||info.isOniParams();
		Message message=new Message(0,orb,oniOnly);
		message.writeInt(info.getId());
		if(!info.isNoArgs()){
			try{
				message.writeValue(params);
			}catch(RuntimeException enotserial){
				message=new Message(0,orb,false);
				message.writeInt(info.getId());
				message.writeValue(params);
			}
		}
		lane.subscribe(message);
	}
	void sendResult(MethodInfo info,Params params,Lane lane){
		// Same fallback as sendInvoke: void or plain-typed results try the plain stream, and a
		// RuntimeException while writing switches to an object stream.
		boolean oniOnly=info.isVoid()||info.isOniReturn();
		Message message=new Message(2,orb,oniOnly);
		if(!info.isVoid()){
			try{
				message.writeValue(params);
			}catch(RuntimeException enotserial){
				message=new Message(2,orb,false);
				message.writeValue(params);
			}
		}
		lane.subscribe(message);
	}
	void sendError(Throwable error,Lane lane){
		Message message=new Message(3,orb,false);
		message.writeValue(error);
		lane.subscribe(message);
	}
	/**
	 * Returns null when the lane yields nothing. Otherwise Message.readFrom parses the bytes, and
	 * the lane's InetPoint is kept so proxies read from the message can take the sender's host.
	 */
	Message readMessage(Lane lane){
		lane.net.Message received=lane.receive();
		if(received!=null){
			Message message=new Message(orb,lane.getInetPoint());
			message.readFrom(new ByteArrayInputStream(received.toBytes()));
			return message;
		}
		return null;
	}
	/**
	 * A non-null value returned through an interface type other than Serializable is exported as a
	 * weakly bound proxy, unless it already is an ObjectByValue or RemoteObject. Any other value
	 * goes back as it is.
	 */
	Object wrapRemote(Class returnType,Object value){
		if(value!=null&&returnType.isInterface()
				&&!returnType.equals(Serializable.class)
				&&!(value instanceof ObjectByValue)
				&&!(value instanceof RemoteObject)){
			return orb.exportObject(value,new Class[]{returnType});
		}else{
			return value;
		}
	}
	// throws any throwable, checked or not, without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)throws T{
		throw (T)thrown;
	}
}
