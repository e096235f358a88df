/*
 * Object stream for messages carrying serialized objects; it keeps the broker and writes each
 * object unchanged.
 */
package remote.orb;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

class ProxyObjectOutputStream extends ObjectOutputStream{
	private ObjectRequestBroker orb;
	public ProxyObjectOutputStream(OutputStream out,ObjectRequestBroker orb)throws IOException{
		super(out);
		this.orb=orb;
	}
	protected Object replaceObject(Object obj){
		return obj;
	}
}
