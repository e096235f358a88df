/*
 * Limits how many bytes pass through to a target stream, with one reusable instance per thread
 * from forCurrentThread. A caller must call reset with the target stream and the byte limit before
 * writing, because the instance starts with no target. Writes past the limit throw IOException,
 * and padToLimit writes zero bytes for any shortfall.
 */
package backstage.packet;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/*package*/ class LimitOutputStream extends FilterOutputStream {
	private static final ThreadLocal instancePool=new ThreadLocal();

	/*package*/ static LimitOutputStream forCurrentThread(){
		LimitOutputStream ret=(LimitOutputStream)instancePool.get();
		if(ret==null){
			ret=new LimitOutputStream();
			instancePool.set(ret);
		}
		return ret;
	}

	private int written;
	private int limit;

	private LimitOutputStream(){
		super(null);
	}

	void reset(OutputStream out, int limit){
		this.out=out;
		this.limit=limit;
		this.written=0;
	}

	@Override
	public void write(int b) throws IOException {
		if(written==limit){
			System.out.println("write error ######################");
			throw new IOException("can't write any more");
		}
		out.write(b);
		++written;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// A write of a whole array is refused, with nothing written, if any part of it would pass
		// the limit. For example, with written 8, limit 10 and len 3, 11 > 10, so it throws.
		if(written+len>limit){
			System.out.println("write error ######################");
			throw new IOException("can't write any more");
		}
		out.write(b, off, len);
		written+=len;
	}

	void padToLimit() throws IOException {
		if(written<limit){
			System.out.println("[LimitOutputStream#writeFully] don't you write lack data?");
			Thread.dumpStack();
			out.write(new byte[limit-written]);
		}
	}
}
