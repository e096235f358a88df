/*
 * Gives each declared class a small integer code telling how it is written: a primitive, a byte
 * array, an OniExternalizable or any other object. codeOf works the code out on a class's first
 * lookup and keeps it in this instance's map, and it is synchronized because every caller shares
 * that one map.
 */
package remote.orb;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers how Params writes each declared type, so the class is inspected once per connection.
 */
final class TypeCache{
	static final int OBJECT=0;
	static final int BOOLEAN=1;
	static final int BYTE=2;
	static final int CHAR=3;
	static final int SHORT=4;
	static final int INT=5;
	static final int LONG=6;
	static final int FLOAT=7;
	static final int DOUBLE=8;
	static final int BYTES=9;
	static final int ONI=10;
	private static final Class[] PRIMITIVES={boolean.class,byte.class,char.class,short.class,
			int.class,long.class,float.class,double.class};
	private final Map codes=new HashMap();
	TypeCache(){
	}
	synchronized int codeOf(Class type){
		Integer code=(Integer)codes.get(type);
		if(code==null){
			int c=OBJECT;
			for(int i=0;i<PRIMITIVES.length;i++){
				if(PRIMITIVES[i]==type){
					// PRIMITIVES follows the order BOOLEAN to DOUBLE, so int.class at index 4
					// gives BOOLEAN+4, which is INT; the two orders must change together.
					c=BOOLEAN+i;
				}
			}
			if(type==byte[].class){
				c=BYTES;
			}else if(OniExternalizable.class.isAssignableFrom(type)){
				c=ONI;
			}
			code=Integer.valueOf(c);
			codes.put(type,code);
		}
		return code.intValue();
	}
}
