/*
 * Encodes objects onto an ObjectOutput and decodes them from an ObjectInput as a one-byte tag
 * followed by content. The tag is either a registered codec id or one of the fixed tags 0 (null),
 * 250 (marked stream), 252/253 (back-reference handles), 254 (object array) and 255 (Java
 * serialization). writeObject and readObject keep a handle table per stream object, so a repeated
 * equal value is sent once and later only as its id. The registry of codecs lives in each instance
 * and is filled by the constructor, while the static codecs use the process-wide instance, which
 * can be replaced.
 */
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
	
	/**
	 * Marker for outputs that skip the handle table: writeObject writes tag 250 and then the plain
	 * tagged value to them, so nothing is remembered or referenced on such streams.
	 */
	public static interface StreamMarker{
		
	}
	/////////////////////////// singleton/////////////
	private static Externalizer instance=new Externalizer();

	/**
	 * Ids are the wire tags, so changing one makes data written with the old id unreadable. A null
	 * codec means the class must implement Externalizable itself; otherwise register throws and
	 * construction fails.
	 */
	public Externalizer(){
		
		register(  1, Integer.class, new IntegerExternalizer() );
		register(  2, Float.class, new FloatExternalizer() );
		register(  3, String.class, new StringExternalizer() );
		// Encoded through the class's own writeExternal/readExternal, so reading needs a no-arg
		// constructor that newInstance can call.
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
	
	/**
	 * Runs after the default instance above has been built, because static initializers run in
	 * source order; moved above that field, the default would overwrite the configured one. The
	 * named class must be an Externalizer with a no-arg constructor, and any failure only prints
	 * the stack trace and keeps the default.
	 */
	static
	{
		String className=System.getProperty("onix.util.externalizer.DefaultExtenalizer");
		if(className!=null){
			Externalizer externalizer;
			try{
				externalizer=(Externalizer)Class
					.forName(className
						,true
						,Thread.currentThread().getContextClassLoader()
					).newInstance();

				setInstance(externalizer);
			}
			catch(Exception e){e.printStackTrace();}
		}
	}

	public static Externalizer getInstance(){
		return instance; 
	}
	
	/**
	 * Affects only code that goes through getInstance, such as ObjectArrayExternalizer; the inner
	 * codecs made by a constructor keep calling the instance that created them.
	 */
	public static void setInstance( Externalizer ext ){
		instance=ext;
	}
	
	/**
	 * A codec handles only the content: writeBody and readBody write and read the tag byte, so
	 * read must consume exactly what write produced.
	 */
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

		Registration( int id, Codec codec, Class type ){
			this.id=id;
			this.codec=codec;
			this.type=type;
		}
	}
	
	/**
	 * Keyed by the exact runtime class, so a subclass of a registered type is not matched here and
	 * falls through to the array or fallback paths.
	 */
	final Map registrationsByClass=new HashMap();// Class -> Registration
	final Inttable registrationsById=new Inttable();// id -> Registration
	

	/**
	 * Besides the 0..254 range, ids 0, 250 and 252-254 are taken by readBody's fixed cases, so
	 * only other ids ever reach a registered codec on reading.
	 */
	protected void register( int id, Class type, Codec codec ){
		if(!(id >= 0 && id <= 254))
			throw new IndexOutOfBoundsException( "0<=id<=254 :" + id );

		if( registrationsById.get( id ) != null || registrationsByClass.get( type ) != null )
			throw new RuntimeException( "duplicated Class :"+ type + '-' + id );

		if( codec == null )
			codec = new ExternalizableExternalizer( type );

		Registration registration=new Registration( id, codec, type );
		registrationsByClass.put(type,registration);
		registrationsById.put( id, registration );
	}
	

	static class Handle{
		int id;
		Object value;
	}

	/**
	 * Weak keys: a stream's handle state goes away once the stream object itself is unreachable.
	 * The writer keys by its output and the reader by its input, so ids only line up if both sides
	 * see the same sequence of calls on one stream object.
	 */
	static private final WeakHashMap handleTables=new WeakHashMap();
	
	/**
	 * Used in two ways: on the writing side, entries are keyed by the value's hashCode and ids
	 * come from nextId; on the reading side, entries are keyed by the id received.
	 */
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
			// Returns only a candidate, since unequal values with the same hashCode share one
			// slot; the caller must confirm it with equals.
			return (Handle)table.get(value.hashCode());
		}

		Handle lookupById( int id )
		{
			return (Handle)table.get(id);
		}

		/**
		 * Ids start at 0 and grow by one per new value, e.g. the first three distinct values
		 * written to a stream get 0, 1 and 2.
		 */
		int add( Object obj )
		{
			Handle handle=new Handle();
			handle.id=nextId++;
			handle.value=obj;
			table.put( obj.hashCode(), handle );
			return handle.id;
		}

		/**
		 * Reading side: records the value under the id that the writer assigned, without touching
		 * nextId.
		 */
		int put( int id, Object obj )
		{
			Handle handle=new Handle();
			handle.id=id;
			handle.value=obj;
			table.put( id, handle );
			return id;
		}
	}

	/**
	 * Synchronized because the weak map is shared by every stream and thread; it creates the table
	 * on a stream's first use.
	 */
	public static synchronized HandleTable handleTableFor( Object stream )
	{
		HandleTable table=(HandleTable)handleTables.get(stream);
		if(table==null){
			table=new HandleTable();
			handleTables.put(stream,table);
		}
		return table;
	}


	/**
	 * Example on a plain stream: writing the same String twice gives [253][packed 0][3][utf] and
	 * then [252][packed 0]. The reader resolves the second one from its own table.
	 */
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
			HandleTable table=handleTableFor(output);
			Handle handle=table.lookup(obj);
			if(handle!=null)// possible hit!
			{
				// Equal values share the earlier id; a hash match alone is not enough.
				if(handle.value.equals(obj))
				{
					output.writeByte(252);
					StreamTool.writePackedInt( handle.id, output );
				}
				else//hashcode conflicted. 
				{
					// A different value with the same hash is written in full with no handle and
					// is not remembered, because the slot is already taken.
					writeValue(obj, output);
				}
			}
			else//hash miss..
			{
				// The id is written before the content, matching readBody, which reads the id,
				// then the content, and then records it.
				int id=table.add(obj);
				output.writeByte(253);
				StreamTool.writePackedInt( id, output );
				writeValue(obj, output);
			}
		}
	}
	
	/**
	 * Writes the tag and content with serialization fallback but bypasses the handle table, so
	 * repeated values are written in full each time.
	 */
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
			// The codec id is the tag, and the codec writes the rest.
			Registration registration=(Registration)registrationsByClass.get(value.getClass());
			output.writeByte(registration.id);
			registration.codec.write(value, output);
		}
		else if(value instanceof Object[])
		{
			// Reached only for reference arrays whose array class has no registration. The
			// component type is sent as its registration id, as 254 for plain Object, or as 255
			// followed by the serialized Class. Example: a String[2] gives [254][3][packed 2] and
			// then each element with its own tag.
			Object[] array=(Object[])value;
			Class componentType=value.getClass().getComponentType();
			Registration registration=(Registration)registrationsByClass.get(componentType);

			output.writeByte(254);
			if(registration!=null)
			{
				output.writeByte(registration.id);
			}
			else if(componentType.equals(Object.class))
			{
				output.writeByte(254);
			}
			else
			{
				output.writeByte(255);
				output.writeObject(componentType);
			}

			StreamTool.writePackedInt(array.length,output);
			for(int i=0;i<array.length;i++)
			{
				writeValue(array[i],output);
			}
		}
		else if(fallback)
		{
			// [255][Object]
			output.writeByte(255);
			// Depends on the ObjectOutput's own writeObject; readBody reads it back with
			// readObject only when its fallback is true.
			output.writeObject(value);
		}
		else
		{
			// no codec and no fallback: nothing written.
			return false;
		}
		return true;
	}
	

	/**
	 * Counterpart of both writeObject and writeValue, since readBody accepts the handle tags
	 * 252/253 as well as plain codec tags.
	 */
	public Object readObject(ObjectInput input ) throws IOException, ClassNotFoundException
	{
		return readBody( input, true );
	}
	
	public Object readBody( ObjectInput input, boolean fallback ) throws IOException, ClassNotFoundException
	{
		Object ret;
		// Masking turns the signed byte into 0..255, so tags above 127 such as 250-255 match their
		// cases.
		int tag=input.readByte()&0xff;
		switch(tag)
		{
			case 0:
				ret=null;
				break;
				
			case 250:
				// A full tagged value follows the 250 marker.
				ret=readObject(input);
				break;
				
			case 252:
				{
					int id=StreamTool.readPackedInt(input);
					HandleTable table=handleTableFor(input);
					// Requires that the matching 253 entry was already read from this same input
					// object.
					Handle handle=table.lookupById(id);
					ret=handle.value;
				}
				break;
			case 253:
				{
					int id=StreamTool.readPackedInt(input);
					ret=readObject(input);
					// The content is read before the id is recorded, which mirrors the writer's
					// order.
					handleTableFor(input).put(id, ret);
				}
				break;
				
			case 255:

				// Without fallback it returns the skipped marker instead of calling readObject.
				if(fallback)
				{
					ret=input.readObject();
				}
				else ret=skipped;
				break;
				
			case 254://Object Array
				{
					Class componentType;

					// Same component encoding as writeBody: 255 means a serialized Class follows,
					// 254 means Object, and anything else is a registration id.
					int componentId=input.readByte()&0xff;
					if(componentId==255)
					{
						componentType=(Class)input.readObject();
					}
					else
					if(componentId==254)
					{
						componentType=Object.class;
					}
					else
					{
						Registration registration=(Registration)registrationsById.get(componentId);
						componentType=registration.type;
					}
					int len=StreamTool.readPackedInt(input);
					
					// Array.newInstance builds an array of the exact component type, so each
					// element read must fit it, or the store throws ArrayStoreException.
					Object[] array=(Object[])Array.newInstance(componentType,len);
					ret=array;
					
					int i=0;
					while(i<len)
					{
						array[i]=readObject(input);
						i++;
					}
				}
				break;
			default:
				{
					// Any tag without a registration ends reading with an IOException.
					Registration registration=(Registration)registrationsById.get(tag);
					if(registration==null)
						throw new IOException("IOUnit for id["+tag+"] not found.");
					else ret=registration.codec.read(input);
				}
		}
		
		return ret;
	}
	
	//////////////////////////codec class/////////////
	public static class IntegerExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException
		{
			// Accepts any Number and sends its intValue in signed packed form.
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
			// Raw 4-byte float, with no packing.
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
			// Interned, so equal strings read back share one instance.
			return input.readUTF().intern();
		}
	}
	
	/**
	 * Like the other array and collection codecs, this is an inner class tied to the Externalizer
	 * that created it.
	 */
	class BooleanArrayExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException
		{
			boolean[] array=(boolean[])value;
			// Packed length first, then one boolean per element.
			StreamTool.writePackedInt(array.length,output);
			for(int i=0;i<array.length;i++)
			{
				output.writeBoolean(array[i]);
			}
		}

		public Object read(ObjectInput input) throws IOException
		{
			int len = StreamTool.readPackedInt(input);
			boolean[] array=new boolean[len];
			for(int i=0;i<array.length;i++)
			{
				array[i]=input.readBoolean();
			}
			return array;
		}
	}
	
	class ByteArrayExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException
		{
			byte[] array=(byte[])value;
			// Packed length, then one raw byte per element.
			StreamTool.writePackedInt(array.length,output);
			for(int i=0;i<array.length;i++)
			{
				output.writeByte(array[i]);
			}
		}

		public Object read(ObjectInput input) throws IOException
		{
			int len = StreamTool.readPackedInt(input);
			byte[] array=new byte[len];
			for(int i=0;i<array.length;i++)
			{
				array[i]=input.readByte();
			}
			return array;
		}
	}
	
	class ShortArrayExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException
		{
			short[] array=(short[])value;
			// Packed length, then two bytes per element.
			StreamTool.writePackedInt(array.length,output);
			for(int i=0;i<array.length;i++)
			{
				output.writeShort(array[i]);
			}
		}

		public Object read(ObjectInput input) throws IOException
		{
			int len = StreamTool.readPackedInt(input);
			short[] array=new short[len];
			for(int i=0;i<array.length;i++)
			{
				array[i]=input.readShort();
			}
			return array;
		}
	}

	public static class LongExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException
		{
			// Uses writePackedLong, not a signed variant as the Integer codec does.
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
			int[] array=(int[])value;
			StreamTool.writePackedInt(array.length,output);
			for(int i=0;i<array.length;i++)
			{
				// Each element uses the signed packed form, as single Integers do.
				StreamTool.writeSignedPackedInt(array[i],output);
			}
		}

		public Object read(ObjectInput input) throws IOException
		{
			int len = StreamTool.readPackedInt(input);
			int[] array=new int[len];
			for(int i=0;i<array.length;i++)
			{
				array[i]=StreamTool.readSignedPackedInt(input);
			}
			return array;
		}
	}

	class LongArrayExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException
		{
			long[] array=(long[])value;
			StreamTool.writePackedInt(array.length,output);
			for(int i=0;i<array.length;i++)
			{
				// Each element is written with writePackedLong, matching the Long codec.
				StreamTool.writePackedLong(array[i],output);
			}
		}

		public Object read(ObjectInput input) throws IOException
		{
			int len = StreamTool.readPackedInt(input);
			long[] array=new long[len];
			for(int i=0;i<array.length;i++)
			{
				array[i]=StreamTool.readPackedLong(input);
			}
			return array;
		}
	}
	
	class FloatArrayExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException
		{
			float[] array=(float[])value;
			StreamTool.writePackedInt(array.length,output);
			for(int i=0;i<array.length;i++)
			{
				// Packed length, then a raw 4-byte float per element.
				output.writeFloat(array[i]);
			}
		}

		public Object read(ObjectInput input) throws IOException
		{
			int len = StreamTool.readPackedInt(input);
			float[] array=new float[len];
			for(int i=0;i<array.length;i++)
			{
				array[i]=input.readFloat();
			}
			return array;
		}
	}
	
	class HashtableExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException
		{
			Hashtable table=(Hashtable)value;

			Map.Entry[] entries=(Map.Entry[])table.entrySet().toArray(new Map.Entry[0]);
			
			// The count is written as 16 bits and read back unsigned (0..65535). Keys and values
			// go through writeObject, so they join this stream's handle table.
			output.writeShort(entries.length);
			for(int i=0;i<entries.length;i++)
			{
				writeObject(entries[i].getKey(),output);
				writeObject(entries[i].getValue(),output);
			}
		}

		public Object read(ObjectInput input) throws IOException, ClassNotFoundException
		{
			Hashtable table=new Hashtable();
			int size=input.readUnsignedShort();
			for(int i=0;i<size;i++)
			{
				Object key=readObject(input);
				Object value=readObject(input);
				table.put(key,value);
			}
			return table;
		}
	}
	
	class HashMapExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException
		{
			HashMap map=(HashMap)value;
			Map.Entry[] entries=(Map.Entry[])map.entrySet().toArray(new Map.Entry[0]);
			// Same layout as the Hashtable codec: a 16-bit count, then key and value pairs through
			// writeObject.
			output.writeShort(entries.length);
			for(int i=0;i<entries.length;i++)
			{
				writeObject(entries[i].getKey(),output);
				writeObject(entries[i].getValue(),output);
			}
		}

		public Object read(ObjectInput input) throws IOException, ClassNotFoundException
		{
			HashMap map=new HashMap();
			int size=input.readUnsignedShort();
			for(int i=0;i<size;i++)
			{
				Object key=readObject(input);
				Object value=readObject(input);
				map.put(key,value);
			}
			return map;
		}
	}
	
	class ArrayListExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException
		{
			ArrayList list=(ArrayList)value;
			// 16-bit count, then each element through writeObject, keeping handles.
			output.writeShort(list.size());
			for(int i=0;i<list.size();i++)
			{
				writeObject(list.get(i),output);
			}
		}

		public Object read(ObjectInput input) throws IOException, ClassNotFoundException
		{
			int size=input.readUnsignedShort();
			// Sized up front from the count read.
			ArrayList list=new ArrayList(size);
			for(int i=0;i<size;i++)
			{
				list.add(readObject(input));
			}
			return list;
		}
	}

	class BitSetExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException {
			BitSet bitSet = (BitSet) value;

			// Bits are sent in 32-bit words, with length/32 + 1 words in all. Example: length 40
			// gives 2 words (64 bits), length 32 also gives 2 words (the second all zero), and
			// length 0 gives 1 word.
			final int length=bitSet.length();
			StreamTool.writePackedInt(length,output);
			
			int index=0;
			for(int i=0;i<=length/32;i++){
				int bits=0;
				for(int bit=0;bit<32;bit++)
					bits |= (bitSet.get(index++)?1:0)<<bit;
				
				output.writeInt(bits);
			}
		}

		public Object read(ObjectInput input) throws IOException {
			int length = StreamTool.readPackedInt(input);
			BitSet bitSet=new BitSet(length);

			int index=0;
			for(int i=0;i<=length/32;i++){
				int bits=input.readInt();
				for(int bit=0;bit<32;bit++)
					bitSet.set(index++,(bits&(1<<bit))!=0);
			}
			
			return bitSet;
		}
	}

	class InetSocketAddressExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException {
			InetSocketAddress address = (InetSocketAddress) value;
			// getHostName may do a reverse lookup when the address was built from an IP; the port
			// follows as a 4-byte int.
			output.writeUTF(address.getHostName());
			output.writeInt(address.getPort());
		}

		public Object read(ObjectInput input) throws IOException {
			// The constructor taking a host name resolves that name when reading.
			return new InetSocketAddress(input.readUTF().intern(),input.readInt());
		}
	}
	
	/**
	 * Content is plain Java serialization through the stream's writeObject and readObject.
	 */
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

	/**
	 * Same layout as writeBody's array branch, but write emits the leading 254 itself, while read
	 * starts at the component id, so the tag must already be consumed. Registrations and element
	 * codecs come from getInstance(), not from an owning instance.
	 */
	public static class ObjectArrayExternalizer extends Codec
	{
		public void write(Object value, ObjectOutput output) throws IOException
		{
			Object[] array=(Object[])value;
			Class componentType=value.getClass().getComponentType();
			Externalizer ext=Externalizer.getInstance();
			
			Registration registration=(Registration)ext.registrationsByClass.get(componentType);
			
			output.writeByte(254);
			if(registration!=null)
			{
				output.writeByte(registration.id);
			}
			else if(componentType.equals(Object.class))
			{
				output.writeByte(254);
			}
			else
			{
				output.writeByte(255);
				output.writeObject(componentType);
			}

			StreamTool.writePackedInt(array.length,output);
			for(int i=0;i<array.length;i++)
			{
				ext.writeValue(array[i],output);
			}
		}

		public Object read(ObjectInput input) throws IOException, ClassNotFoundException
		{
			Class componentType;

			int id=input.readByte()&0xff;
			if(id==255)
			{
				componentType=(Class)input.readObject();
			}
			else
			if(id==254)
			{
				componentType=Object.class;
			}
			else
			{
				Externalizer ext=Externalizer.getInstance();
				Registration registration=(Registration)ext.registrationsById.get(id);

				componentType=registration.type;
			}
			int len=StreamTool.readPackedInt(input);
			
			Object[] array=(Object[])Array.newInstance(componentType,len);
			int i=0;
			while(i<len)
			{
				array[i]=Externalizer.getInstance().readObject(input);
				i++;
			}

			return array;
		}
	}
	
	public static class ExternalizableExternalizer extends Codec
	{
		final Class type;
		
		public ExternalizableExternalizer( Class type ){
			// Checked at registration time, so the cast in write and read cannot fail for the
			// registered type.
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
			Externalizable object;
			// Needs a no-arg constructor that newInstance can reach; any failure is rethrown as an
			// IOException carrying only the message.
			try{object=(Externalizable)type.newInstance();}
			catch(Exception e)
			{
				throw new IOException( "newInstance() error:" + e );
			}
			
			object.readExternal(input);
			return object;
		}
	}
}
