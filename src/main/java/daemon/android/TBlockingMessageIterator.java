/*
 * Turns a blocking queue into an iterator: subclasses feed TFMessage objects in with put and
 * decide in hasNext when iteration ends, while next waits up to one second for a message.
 */
package daemon.android;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TBlockingMessageIterator implements Iterator<TFMessage> {
	
	private Logger mLog = LoggerFactory.getLogger(TBlockingMessageIterator.class);
	
	private final BlockingQueue<TFMessage> bq = new LinkedBlockingDeque<>();
	
	@Override
	public abstract boolean hasNext();
	
	protected final boolean isEmpty() {
		return bq.isEmpty();
	}
	
	protected final void put(TFMessage tm) {
		try {
			bq.put(tm);
		} catch (InterruptedException e) {
			mLog.error("Failed to add msg to queue", e);
		}
	}

	@Override
	public TFMessage next() {
		try {
			// Returns null when nothing arrives within the second, so callers must expect null
			// even after hasNext returned true.
			return bq.poll(1000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			mLog.error("Failed to poll msg from queue", e);
			return null;
		}
	}
	
	
}
