/*
 * Fixed-capacity FIFO of objects in a circular array. add writes at writeIndex and remove reads at
 * readIndex, both wrapping to zero at capacity, while count tracks how many items are held. Adding
 * when full or removing when empty throws a RuntimeException. There is no locking, so callers must
 * guard it themselves, as the thread pool does by synchronizing on it.
 */
package backstage.util;

public final class RingBuffer {

	private int 			readIndex;
	private int				writeIndex;
	private int 			count;
	private int 			capacity;
	private Object[]	items;

	public RingBuffer(int capacity) {
		this.capacity	= capacity;
		items					= new Object[this.capacity];
	}

	public int size() {
		return count;
	}

	public int capacity() {
		return capacity;
	}

	/**
	 * The old items are drained in FIFO order into the front of the new array, leaving readIndex 0
	 * and writeIndex equal to count. count is saved first because remove decrements it.
	 */
	public void resize(final int newCapacity) {
		if ( newCapacity < count)
			throw new RuntimeException("tisa sugi");
		final Object[]	newItems= new Object[newCapacity];
		final int 			count		= this.count;
  	for (int i= 0; i < count; i++ )
			newItems[i]= remove();
		this.items			= newItems;
		this.capacity		= newCapacity;
		this.count			= count;
		this.readIndex	= 0;
		this.writeIndex	= count;
	}

	public void add(final Object item) {
		if ( count >= capacity )
			throw new RuntimeException("mou hairanai");

		items[writeIndex++]= item;
		if (writeIndex == capacity)
			writeIndex				= 0;
		count++;
	}

	public Object remove() {
		if ( count <= 0 )
			throw new RuntimeException("mou nanimo nai");

		final Object	item	= items[readIndex];
		items[readIndex]			= null;
		readIndex++;
		if (readIndex	== capacity)
			readIndex 			= 0;
		count--;

		return item;
	}
}
