/*
 * Holds the same values as Params, but the whole block is object-serialized through a deflater
 * into memory and sent as a length-prefixed byte array.
 */
package remote.orb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import backstage.util.CompatObjectInputStream;

/**
 * Params of a "...Compress" method: written into a deflated block of their own.
 */
class CompressParams extends Params{
	CompressParams(Class[] types,Object[] params,TypeCache typeCache){
		super(types,params,typeCache);
	}
	public void writeExternal(ObjectOutput out)throws IOException{
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		ObjectOutputStream inner=new ObjectOutputStream(new DeflaterOutputStream(bytes));
		super.writeExternal(inner);
		// Closing finishes the deflate stream, so all compressed bytes are in the buffer before
		// its size is taken.
		inner.close();
		out.writeInt(bytes.size());
		out.write(bytes.toByteArray());
	}
	public void readExternal(ObjectInput in)throws IOException,ClassNotFoundException{
		// The length prefix lets the reader take exactly this block before inflating it.
		byte[] bytes=new byte[in.readInt()];
		in.readFully(bytes);
		super.readExternal(new CompatObjectInputStream(new InflaterInputStream(new ByteArrayInputStream(bytes))));
	}
}
