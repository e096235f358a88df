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
				lane.setTimeout(20000);
				Message m=readReply(lane);
				lane.setTimeout(0);
				int found=m.readInt();
				if(found==0){
					lane.close();
					throw new ORBException("Object Not Found: "+url);
				}else{
					return lane;
				}
			}catch(IOException e){
				throw new ORBException(e.toString());
			}
		}catch(Throwable rethrow){
			throw rethrow(rethrow);
		}
	}
	void acceptConnect(Lane lane,ThreadPool threadPool){
		String objectName=lane.getProperty("ObjectName");
		ObjectRegistry.Binding binding=orb.findBinding(objectName);
		try{
			Message m=new Message(4,orb,true);
			if(binding!=null){
				RequestHandler listener=new RequestHandler(binding,lane,orb,threadPool);
				orb.addListener(listener);
				m.writeInt(1);
			}else{
				m.writeInt(0);
			}
			lane.subscribe(m);
		}catch(Exception e){
			if(LOG.isWarnEnabled()){
				LOG.warn("[acceptConnect] error at sending accept info:  ",e);
			}
		}
	}
	Class[] fetchInterfaces(Lane lane)throws ORBException{
		try{
			// keeps the IOException and NetException handlers below legal for the compiler
			if(false){
				throw (IOException)null;
			}
			if(false){
				throw (NetException)null;
			}
			Message message=new Message(5,orb,true);
			lane.subscribe(message);
			Message response=readReply(lane);
			String[] interfaceNames=(String[])response.readValue();
			Class[] interfaces=new Class[interfaceNames.length];
			for(int i=0;i<interfaceNames.length;i++){
				interfaces[i]=Class.forName(interfaceNames[i]);
			}
			return interfaces;
		}catch(IOException e){
			throw new ORBException(e.toString());
		}catch(ClassNotFoundException e){
			throw new ORBException(e.toString());
		}catch(NetException e){
			throw new ORBException(e.toString());
		}
	}
	void sendInterfaces(Class[] interfaces,Lane lane){
		Message m=new Message(6,orb,false);
		String[] interfaceNames=new String[interfaces.length];
		for(int i=0;i<interfaces.length;i++){
			interfaceNames[i]=interfaces[i].getName();
		}
		m.writeValue(interfaceNames);
		lane.subscribe(m);
	}
	void sendInvoke(MethodInfo info,Params params,Lane lane){
		boolean oniOnly=info.isNoArgs()||info.isOniParams();
		Message m=new Message(0,orb,oniOnly);
		m.writeInt(info.getId());
		if(!info.isNoArgs()){
			try{
				m.writeValue(params);
			}catch(RuntimeException enotserial){
				m=new Message(0,orb,false);
				m.writeInt(info.getId());
				m.writeValue(params);
			}
		}
		lane.subscribe(m);
	}
	void sendOneway(MethodInfo info,Params params,Lane lane){
		boolean oniOnly=info.isVoid()||info.isOniReturn();
		Message m=new Message(2,orb,oniOnly);
		if(!info.isVoid()){
			try{
				m.writeValue(params);
			}catch(RuntimeException enotserial){
				m=new Message(2,orb,false);
				m.writeValue(params);
			}
		}
		lane.subscribe(m);
	}
	void sendError(Throwable error,Lane lane){
		Message m=new Message(3,orb,false);
		m.writeValue(error);
		lane.subscribe(m);
	}
	Message readReply(Lane lane){
		lane.net.Message reply=lane.receive();
		if(reply!=null){
			Message m=new Message(orb,lane.getInetPoint());
			m.readFrom(new ByteArrayInputStream(reply.toBytes()));
			return m;
		}
		return null;
	}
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
