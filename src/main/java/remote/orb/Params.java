/*
 * Writes and reads a fixed list of values guided only by the declared types, so both sides must
 * use the same types in the same order; nothing in the stream names them. The TypeCache code for
 * each type picks the encoding: a plain data write, a length-prefixed byte array, a flagged value
 * that writes itself, or writeObject for anything else.
 */
package remote.orb;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The arguments (or the return value) of one call. Primitives, byte[] and OniExternalizable
 * values are written as plain data by their declared types; other values as objects.
 */
class Params implements Externalizable{
	private final Class[] types;
	private Object[] params;
	private final TypeCache typeCache;
	Params(Class[] types,Object[] params,TypeCache typeCache){
		this.types=types;
		this.params=params;
		this.typeCache=typeCache;
	}
	Object[] getParams(){
		return params;
	}
	public void writeExternal(ObjectOutput out)throws IOException{
		for(int i=0;i<types.length;i++){
			Object value=params[i];
			switch(typeCache.codeOf(types[i])){
			// Primitive slots need a non-null boxed value of the matching wrapper type, or the
			// cast or unboxing fails.
			case TypeCache.BOOLEAN: out.writeBoolean(((Boolean)value).booleanValue()); break;
			case TypeCache.BYTE: out.writeByte(((Byte)value).byteValue()); break;
			case TypeCache.CHAR: out.writeChar(((Character)value).charValue()); break;
			case TypeCache.SHORT: out.writeShort(((Short)value).shortValue()); break;
			case TypeCache.INT: out.writeInt(((Integer)value).intValue()); break;
			case TypeCache.LONG: out.writeLong(((Long)value).longValue()); break;
			case TypeCache.FLOAT: out.writeFloat(((Float)value).floatValue()); break;
			case TypeCache.DOUBLE: out.writeDouble(((Double)value).doubleValue()); break;
			case TypeCache.BYTES:
				byte[] bytes=(byte[])value;
				// A length of -1 marks null, so types {int, byte[]} with values {7, null} write
				// the int 7 and then the int -1.
				out.writeInt(bytes==null?-1:bytes.length);
				if(bytes!=null){
					out.write(bytes);
				}
				break;
			case TypeCache.ONI:
				out.writeBoolean(value!=null);
				if(value!=null){
					((Externalizable)value).writeExternal(out);
				}
				break;
			default: out.writeObject(value);
			}
		}
	}
	public void readExternal(ObjectInput in)throws IOException,ClassNotFoundException{
		// Reading builds a fresh array rather than filling the one given to the constructor.
		params=new Object[types.length];
		for(int i=0;i<types.length;i++){
			Object value;
			switch(typeCache.codeOf(types[i])){
			case TypeCache.BOOLEAN: value=Boolean.valueOf(in.readBoolean()); break;
			case TypeCache.BYTE: value=Byte.valueOf(in.readByte()); break;
			case TypeCache.CHAR: value=Character.valueOf(in.readChar()); break;
			case TypeCache.SHORT: value=Short.valueOf(in.readShort()); break;
			case TypeCache.INT: value=Integer.valueOf(in.readInt()); break;
			case TypeCache.LONG: value=Long.valueOf(in.readLong()); break;
			case TypeCache.FLOAT: value=Float.valueOf(in.readFloat()); break;
			case TypeCache.DOUBLE: value=Double.valueOf(in.readDouble()); break;
			case TypeCache.BYTES:
				int length=in.readInt();
				byte[] bytes=null;
				if(length>=0){
					bytes=new byte[length];
					in.readFully(bytes);
				}
				value=bytes;
				break;
			case TypeCache.ONI:
				value=null;
				if(in.readBoolean()){
					try{
						// The value is created from the declared type, so that type must be
						// concrete and have a no-arg constructor; a failure becomes an
						// IOException.
						value=types[i].getDeclaredConstructor().newInstance();
					}catch(Exception e){
						throw new IOException("can't create "+types[i]+": "+e);
					}
					((Externalizable)value).readExternal(in);
				}
				break;
			default: value=in.readObject();
			}
			params[i]=value;
		}
	}
}
