package onix.util;

import backstage.util.StreamTool;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Array;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;

import lane.net.LaneAddress;

/** 提供與具體IO方案結合的序列化封裝。

 obj = [id][content].
**/

public class Externalizer{

	/** 未進行解序列的元件. */
	public static final Object skipped=new Object();
	
	public static interface StreamMarker{
		
	}
	/////////////////////////// singleton/////////////
	private static Externalizer instance=new Externalizer();

	public Externalizer(){
		
		register(  1, Integer.class, new IntegerExternalizer() );
		register(  2, Float.class, new FloatExternalizer() );
		register(  3, String.class, new StringExternalizer() );
		register(  4, LaneAddress.class, null );

		register( 15, Long.class, new LongExternalizer() );

		register( 21, boolean[].class, new BooleanArrayExternalizer() );
		register( 22, int[].class, new IntArrayExternalizer() );
		register( 23, float[].class, new FloatArrayExternalizer() );
		register(  9, short[].class, new ShortArrayExternalizer() );
		register( 10, byte[].class, new ByteArrayExternalizer() );
		
		register( 16, long[].class, new LongArrayExternalizer() );
		register( 11, Hashtable.class, new HashtableExternalizer() );
		register( 13, HashMap.class, new HashMapExternalizer() );
		register( 12, Inttable.class, null );

		register( 17, ArrayList.class, new ArrayListExternalizer() );
		register( 19, BitSet.class, new BitSetExternalizer() );

		register( 251, InetSocketAddress.class, new InetSocketAddressExternalizer() );
	}
	
	static
	{
		String edfc=System.getProperty("onix.util.externalizer.DefaultExtenalizer");
		if(edfc!=null){
			Externalizer edf;
			try{
				edf=(Externalizer)Class
					.forName(edfc
						,true
						,Thread.currentThread().getContextClassLoader()
					).newInstance();

				setInstance(edf);
			}
			catch(Exception e){e.printStackTrace();}
		}
	}

	public static Externalizer getInstance(){
		return instance; 
	}
	
	public static void setInstance( Externalizer ext ){
		instance=ext;
	}
	
	abstract public static class Codec{

		/** 逐值序列化.
		 */
		abstract public void write( Object obj, ObjectOutput output ) throws IOException;

		/** 逐值反序列化.
		 */
		abstract public Object read( ObjectInput input ) throws IOException, ClassNotFoundException;
	}
	
	public static class Registration
	{
		final int id;
		final Codec codec;
		final Class type;

		Registration( int i, Codec codec, Class cla ){
			this.id=i;
			this.codec=codec;
			this.type=cla;
		}
	}
	
	final Map registrationsByClass=new HashMap();// Class -> Registration
	final Inttable registrationsById=new Inttable();// id -> Registration
	

	protected void register( int id, Class type, Codec c ){
		if(!(id >= 0 && id <= 254))
			throw new IndexOutOfBoundsException( "0<=id<=254 :" + id );

		if( registrationsById.get( id ) != null || registrationsByClass.get( type ) != null )
			throw new RuntimeException( "duplicated Class :"+ type + '-' + id );

		if( c == null )
			c = new ExternalizableExternalizer( type );

		Registration r=new Registration( id, c, type );
		registrationsByClass.put(type,r);
		registrationsById.put( id, r );
	}
	

	static class Handle{
		int id;
		Object value;
	}

	static private final WeakHashMap handleTables=new WeakHashMap();
	
	static class HandleTable{
		int nextId;
		final Inttable table;
		
		HandleTable()
		{
			nextId=0;
			table=new Inttable();
		}

		Handle lookup( Object value )
		{
			return (Handle)table.get(value.hashCode());
		}

		Handle lookupById( int id )
		{
			return (Handle)table.get(id);
		}

		int add( Object obj )
		{
			Handle h=new Handle();
			h.id=nextId++;
			h.value=obj;
			table.put( obj.hashCode(), h );
			return h.id;
		}

		int put( int id, Object obj )
		{
			Handle h=new Handle();
			h.id=id;
			h.value=obj;
			table.put( id, h );
			return id;
		}
	}

	public static synchronized HandleTable handleTableFor( Object ois )
	{
		HandleTable t=(HandleTable)handleTables.get(ois);
		if(t==null){
			t=new HandleTable();
			handleTables.put(ois,t);
		}
		return t;
	}


	public void writeObject( Object obj, ObjectOutput output ) throws IOException
	{
		if(obj==null)//null
			output.writeByte(0);
		else if(output instanceof StreamMarker)
		{
			output.writeByte(250);
			writeValue(obj, output);
		}
		else
		{
			HandleTable t=handleTableFor(output);
			Handle h=t.lookup(obj);
			if(h!=null)// possible hit!
			{
				if(h.value.equals(obj))
				{
					output.writeByte(252);
					StreamTool.writePackedInt( h.id, output );
				}
				else//hashcode conflicted. 
				{
					writeValue(obj, output);
				}
			}
			else//hash miss..
			{
				int id=t.add(obj);
				output.writeByte(253);
				StreamTool.writePackedInt( id, output );
				writeValue(obj, output);
			}
		}
	}
	
	public void writeValue( Object obj, ObjectOutput output )
	throws IOException
	{
		writeBody(obj, output, true);
	}
	
	/** Dynamic-typed Externalization.
	 *
	 *  [tag]:
	 *  	0:null Object;
	 *  	254:Object Array [254][component id][len][obj]...
	 *  	255:Serialized Object (only when fallback)
	 *  	others:registered Codec id
	 */
	public boolean writeBody( Object value, ObjectOutput output, boolean fallback )
	throws IOException
	{
		if(value==null)
		{
			output.writeByte(0);
		}
		else if(registrationsByClass.containsKey(value.getClass()))
		{
			Registration registration=(Registration)registrationsByClass.get(value.getClass());
			output.writeByte(registration.id);
			registration.codec.write(value, output);
		}
		else if(value instanceof Object[])
		{
			Object[] objs=(Object[])value;
			Class claC=value.getClass().getComponentType();
			Registration registration=(Registration)registrationsByClass.get(claC);

			output.writeByte(254);
			if(registration!=null)
			{
				output.writeByte(registration.id);
			}
			else if(claC.equals(Object.class))
			{
				output.writeByte(254);
			}
			else
			{
				output.writeByte(255);
				output.writeObject(claC);
			}

			StreamTool.writePackedInt(objs.length,output);
			for(int i=0;i<objs.length;i++)
			{
				writeValue(objs[i],output);
			}
		}
		else if(fallback)
		{
			// [255][Object]
			output.writeByte(255);
			output.writeObject(value);
		}
		else
		{
			// no codec and no fallback: nothing written.
			return false;
		}
		return true;
	}
	

	public Object readObject(ObjectInput input ) throws IOException, ClassNotFoundException
	{
		return readBody( input, true );
	}
	
	public Object readBody( ObjectInput input, boolean fallback ) throws IOException, ClassNotFoundException
	{
		Object ret;
		int clsid=input.readByte()&0xff;
		switch(clsid)
		{
			case 0:
				ret=null;
				break;
				
			case 250:
				ret=readObject(input);
				break;
				
			case 252:
				{
					int id=StreamTool.readPackedInt(input);
					HandleTable t=handleTableFor(input);
					Handle h=t.lookupById(id);
					ret=h.value;
				}
				break;
			case 253:
				{
					int id=StreamTool.readPackedInt(input);
					ret=readObject(input);
					handleTableFor(input).put(id, ret);
				}
				break;
				
			case 255:

				if(fallback)
				{
					ret=input.readObject();
				}
				else ret=skipped;
				break;
				
			case 254://Object Array
				{
					Class elz;

					int cid=input.readByte()&0xff;
					if(cid==255)
					{
						elz=(Class)input.readObject();
					}
					else
					if(cid==254)
					{
						elz=Object.class;
					}
					else
					{
						Registration r=(Registration)(registrationsById.get(cid));
						elz=r.type;
					}
					int len=StreamTool.readPackedInt(input);
					
					Object[] objs=(Object[])Array.newInstance(elz,len);
					ret=objs;
					
					int i=0;
					while(i<len)
					{
						objs[i]=readObject(input);
						i++;
					}
				}
				break;
			default:
				{
					Registration r=(Registration)registrationsById.get(clsid);
					if(r==null)
						throw new IOException("IOUnit for id["+clsid+"] not found.");
					else ret=r.codec.read(input);
				}
		}
		
		return ret;
	}
	
	//////////////////////////codec class/////////////
	public static class IntegerExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException
		{
			StreamTool.writeSignedPackedInt(((Number)value).intValue(),output);
		}

		public Object read(ObjectInput input) throws IOException
		{
			return new Integer(StreamTool.readSignedPackedInt(input));
		}
	}
	
	public static class FloatExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException
		{
			output.writeFloat((Float)value);
		}

		public Object read(ObjectInput input) throws IOException
		{
			return new Float(input.readFloat());
		}
	}
	
	public static class StringExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException
		{
			output.writeUTF((String)value);
		}

		public Object read(ObjectInput input) throws IOException
		{
			return input.readUTF().intern();
		}
	}
	
	class BooleanArrayExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException
		{
			boolean[] b8t=(boolean[])value;
			StreamTool.writePackedInt(b8t.length,output);
			for(int i=0;i<b8t.length;i++)
			{
				output.writeBoolean(b8t[i]);
			}
		}

		public Object read(ObjectInput input) throws IOException
		{
			int len = StreamTool.readPackedInt(input);
			boolean[] bt=new boolean[len];
			for(int i=0;i<bt.length;i++)
			{
				bt[i]=input.readBoolean();
			}
			return bt;
		}
	}
	
	class ByteArrayExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException
		{
			byte[] b8t=(byte[])value;
			StreamTool.writePackedInt(b8t.length,output);
			for(int i=0;i<b8t.length;i++)
			{
				output.writeByte(b8t[i]);
			}
		}

		public Object read(ObjectInput input) throws IOException
		{
			int len = StreamTool.readPackedInt(input);
			byte[] bt=new byte[len];
			for(int i=0;i<bt.length;i++)
			{
				bt[i]=input.readByte();
			}
			return bt;
		}
	}
	
	class ShortArrayExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException
		{
			short[] b8t=(short[])value;
			StreamTool.writePackedInt(b8t.length,output);
			for(int i=0;i<b8t.length;i++)
			{
				output.writeShort(b8t[i]);
			}
		}

		public Object read(ObjectInput input) throws IOException
		{
			int len = StreamTool.readPackedInt(input);
			short[] bt=new short[len];
			for(int i=0;i<bt.length;i++)
			{
				bt[i]=input.readShort();
			}
			return bt;
		}
	}

	public static class LongExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException
		{
			StreamTool.writePackedLong(((Number)value).longValue(),output);
		}

		public Object read(ObjectInput input) throws IOException
		{
			return new Long(StreamTool.readPackedLong(input));
		}
	}

	class IntArrayExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException
		{
			int[] b8t=(int[])value;
			StreamTool.writePackedInt(b8t.length,output);
			for(int i=0;i<b8t.length;i++)
			{
				StreamTool.writeSignedPackedInt(b8t[i],output);
			}
		}

		public Object read(ObjectInput input) throws IOException
		{
			int len = StreamTool.readPackedInt(input);
			int[] bt=new int[len];
			for(int i=0;i<bt.length;i++)
			{
				bt[i]=StreamTool.readSignedPackedInt(input);
			}
			return bt;
		}
	}

	class LongArrayExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException
		{
			long[] b8t=(long[])value;
			StreamTool.writePackedInt(b8t.length,output);
			for(int i=0;i<b8t.length;i++)
			{
				StreamTool.writePackedLong(b8t[i],output);
			}
		}

		public Object read(ObjectInput input) throws IOException
		{
			int len = StreamTool.readPackedInt(input);
			long[] bt=new long[len];
			for(int i=0;i<bt.length;i++)
			{
				bt[i]=StreamTool.readPackedLong(input);
			}
			return bt;
		}
	}
	
	class FloatArrayExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException
		{
			float[] b8t=(float[])value;
			StreamTool.writePackedInt(b8t.length,output);
			for(int i=0;i<b8t.length;i++)
			{
				output.writeFloat(b8t[i]);
			}
		}

		public Object read(ObjectInput input) throws IOException
		{
			int len = StreamTool.readPackedInt(input);
			float[] bt=new float[len];
			for(int i=0;i<bt.length;i++)
			{
				bt[i]=input.readFloat();
			}
			return bt;
		}
	}
	
	class HashtableExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException
		{
			Hashtable ht=(Hashtable)value;

			Map.Entry[] entries=(Map.Entry[])ht.entrySet().toArray(new Map.Entry[0]);
			
			output.writeShort(entries.length);
			for(int i=0;i<entries.length;i++)
			{
				writeObject(entries[i].getKey(),output);
				writeObject(entries[i].getValue(),output);
			}
		}

		public Object read(ObjectInput input) throws IOException, ClassNotFoundException
		{
			Hashtable ht=new Hashtable();
			int size=input.readUnsignedShort();
			for(int i=0;i<size;i++)
			{
				Object k=readObject(input);
				Object v=readObject(input);
				ht.put(k,v);
			}
			return ht;
		}
	}
	
	class HashMapExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException
		{
			HashMap ht=(HashMap)value;
			Map.Entry[] entries=(Map.Entry[])ht.entrySet().toArray(new Map.Entry[0]);
			output.writeShort(entries.length);
			for(int i=0;i<entries.length;i++)
			{
				writeObject(entries[i].getKey(),output);
				writeObject(entries[i].getValue(),output);
			}
		}

		public Object read(ObjectInput input) throws IOException, ClassNotFoundException
		{
			HashMap ht=new HashMap();
			int size=input.readUnsignedShort();
			for(int i=0;i<size;i++)
			{
				Object k=readObject(input);
				Object v=readObject(input);
				ht.put(k,v);
			}
			return ht;
		}
	}
	
	class ArrayListExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException
		{
			ArrayList list=(ArrayList)value;
			output.writeShort(list.size());
			for(int i=0;i<list.size();i++)
			{
				writeObject(list.get(i),output);
			}
		}

		public Object read(ObjectInput input) throws IOException, ClassNotFoundException
		{
			int size=input.readUnsignedShort();
			ArrayList list=new ArrayList(size);
			for(int i=0;i<size;i++)
			{
				Object e=readObject(input);
				list.add(e);
			}
			return list;
		}
	}

	class BitSetExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException {
			BitSet bitSet = (BitSet) value;

			final int l=bitSet.length();
			StreamTool.writePackedInt(l,output);
			
			int index=0;
			for(int i=0;i<=l/32;i++){
				int bits=0;
				for(int bit=0;bit<32;bit++)
					bits |= (bitSet.get(index++)?1:0)<<bit;
				
				output.writeInt(bits);
			}
		}

		public Object read(ObjectInput input) throws IOException {
			int l = StreamTool.readPackedInt(input);
			BitSet bs=new BitSet(l);

			int index=0;
			for(int i=0;i<=l/32;i++){
				int bits=input.readInt();
				for(int bit=0;bit<32;bit++)
					bs.set(index++,(bits&(1<<bit))!=0);
			}
			
			return bs;
		}
	}

	class InetSocketAddressExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException {
			InetSocketAddress isa = (InetSocketAddress) value;
			output.writeUTF(isa.getHostName());
			output.writeInt(isa.getPort());
		}

		public Object read(ObjectInput input) throws IOException {
			return new InetSocketAddress(input.readUTF().intern(),input.readInt());
		}
	}
	
	public static class ObjectExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException
		{
			output.writeObject(value);
		}

		public Object read(ObjectInput input) throws IOException, ClassNotFoundException
		{
			return input.readObject();
		}
	}
	
	private final ObjectExternalizer objectCodec =new ObjectExternalizer(); 
	private final ObjectArrayExternalizer objectArrayCodec =new ObjectArrayExternalizer(); 

	public static class ObjectArrayExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException
		{
			Object[] objs=(Object[])value;
			Class claC=value.getClass().getComponentType();
			Externalizer ext=Externalizer.getInstance();
			
			Registration registration=(Registration)ext.registrationsByClass.get(claC);
			
			output.writeByte(254);
			if(registration!=null)
			{
				output.writeByte(registration.id);
			}
			else if(claC.equals(Object.class))
			{
				output.writeByte(254);
			}
			else
			{
				output.writeByte(255);
				output.writeObject(claC);
			}

			StreamTool.writePackedInt(objs.length,output);
			for(int i=0;i<objs.length;i++)
			{
				ext.writeValue(objs[i],output);
			}
		}

		public Object read(ObjectInput input) throws IOException, ClassNotFoundException
		{
			Class elz;

			int id=input.readByte()&0xff;
			if(id==255)
			{
				elz=(Class)input.readObject();
			}
			else
			if(id==254)
			{
				elz=Object.class;
			}
			else
			{
				Externalizer ext=Externalizer.getInstance();
				Registration r=(Registration)(ext.registrationsById.get(id));

				elz=r.type;
			}
			int len=StreamTool.readPackedInt(input);
			
			Object[] objs=(Object[])Array.newInstance(elz,len);
			int i=0;
			while(i<len)
			{
				objs[i]=Externalizer.getInstance().readObject(input);
				i++;
			}

			return objs;
		}
	}
	
	public static class ExternalizableExternalizer extends Codec
	{
		final Class type;
		
		public ExternalizableExternalizer( Class type ){
			if(!Externalizable.class.isAssignableFrom(type))
				throw new RuntimeException("class ["+type+"] is not Externalizable");
			this.type=type;
		}

		public void write(Object value, ObjectOutput output) throws IOException
		{
			((Externalizable)value).writeExternal(output);
		}

		public Object read(ObjectInput input) throws IOException, ClassNotFoundException
		{
			Externalizable el;
			try{el=(Externalizable)type.newInstance();}
			catch(Exception e)
			{
				throw new IOException( "newInstance() error:" + e );
			}
			
			el.readExternal(input);
			return el;
		}
	}
}
