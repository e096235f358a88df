/*
 * Frames one ORB message as a single header byte followed by a data stream. A message built for
 * sending writes either through a DataOutputStream adapter that refuses objects or through a
 * ProxyObjectOutputStream, and toBytes flushes it and caches the result. A message built for
 * receiving has its stream chosen by readFrom from the header. Checked exceptions are passed on
 * undeclared through rethrow.
 */
package remote.orb;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

import backstage.util.StreamTool;
import lane.net.InetPoint;

class Message extends lane.net.Message{
	private byte[] bytes;
	private int kind;
	private int category;
	private final ObjectRequestBroker orb;
	private InetPoint address;
	private ByteArrayOutputStream buffer;
	private ObjectOutput output;
	private ObjectInput input;
	Message(int kind,ObjectRequestBroker orb,boolean oniOnly){
		this(kind,orb,oniOnly,0);
	}
	Message(int kind,ObjectRequestBroker orb,boolean oniOnly,int category){
		this.kind=kind;
		this.orb=orb;
		this.category=category;
		try{
			buffer=new ByteArrayOutputStream();
			// header byte: category in bits 5-7, 0x10 for plain data streams, kind in the low bits
			if(oniOnly){
				buffer.write(((category<<5)|kind)|0x10);
				output=new ObjectOutputAdapter(buffer);
			}else{
				buffer.write((category<<5)|kind);
				output=new ProxyObjectOutputStream(buffer,orb);
			}
		}catch(Throwable e){
			rethrow(e);
		}
	}
	Message(ObjectRequestBroker orb,InetPoint address){
		this.orb=orb;
		this.address=address;
	}
	void readFrom(InputStream in){
		try{
			// Reverses the sending header: for example 0x12 gives kind 0x12&0xF=2, the 0x10 flag
			// set, and category 0. The mask after >>5 undoes sign extension, so byte 0xE0 still
			// yields category 7. Kind must stay in 0..15 and category in 0..7 to fit.
			byte header=(byte)in.read();
			kind=(header&0xF);
			boolean oniOnly=((header&0x10)!=0);
			category=((header>>5)&0x7);
			if(oniOnly){
				input=new ObjectInputAdapter(in);
			}else{
				input=new ProxyInputStream(in,address,orb);
			}
		}catch(Throwable e){
			rethrow(e);
		}
	}
	int getKind(){
		return kind;
	}
	void writeInt(int value){
		StreamTool.writePackedInt(value,output);
	}
	int readInt()throws IOException{
		return StreamTool.readPackedInt(input);
	}
	/**
	 * Externalizable values write their own fields straight into the current stream, so they also
	 * work over the plain data stream. Anything else needs writeObject, which the plain adapter
	 * rejects with a RuntimeException.
	 */
	void writeValue(Object value){
		try{
			if(value instanceof Externalizable){
				((Externalizable)value).writeExternal(output);
			}else{
				output.writeObject(value);
			}
		}catch(Throwable e){
			rethrow(e);
		}
	}
	Object readValue(){
		try{
			return input.readObject();
		}catch(Throwable e){
			rethrow(e);
			return null;
		}
	}
	/**
	 * Counterpart of writeValue's Externalizable branch: the caller supplies an instance of the
	 * expected type, which is filled from the stream.
	 */
	Object readInto(Externalizable value){
		try{
			value.readExternal(input);
			return value;
		}catch(Throwable e){
			rethrow(e);
			return null;
		}
	}
	/**
	 * Flushes once and caches the bytes, so anything written after the first call is not included.
	 */
	public byte[] toBytes(){
		try{
			if(bytes==null){
				output.flush();
				bytes=buffer.toByteArray();
			}
			return bytes;
		}catch(Throwable e){
			rethrow(e);
			return null;
		}
	}
	public int getSize(){
		return toBytes().length;
	}
	public void readFrom(InputStream iStream,int length){
		readFrom(iStream);
	}
	public void writeTo(OutputStream oStream)throws IOException{
		oStream.write(toBytes());
	}
	// throws any throwable, checked or not, without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)throws T{
		throw (T)thrown;
	}
	/**
	 * Plain data stream for messages with only primitives and Externalizable values; readObject
	 * always throws.
	 */
	static class ObjectInputAdapter extends DataInputStream implements ObjectInput{
		ObjectInputAdapter(InputStream in){
			super(in);
		}
		public Object readObject(){
			throw new RuntimeException("cant' use readObject");
		}
	}
	static class ObjectOutputAdapter extends DataOutputStream implements ObjectOutput{
		ObjectOutputAdapter(OutputStream out){
			super(out);
		}
		public void writeObject(Object o){
			throw new RuntimeException("can't use writeObject");
		}
	}
}
