package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.io.IIOPInputStream;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.util.LinkedList;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

import sun.misc.ObjectInputFilter;

/**
 * Holds the fragments that follow one message, each as a WsByteBuffer[] in arrival order. The
 * reading side adds and the processing thread removes, and both synchronize on the queue, whose
 * monitor also carries the wait/notify handoff.
 */
final class FragmentQueue extends LinkedList {
	
	private static final String CLASS = FragmentQueue.class.getName();
	private static final long serialVersionUID = 0L;
	
	private final int fragTimeout;
	final int requestId;
	final byte msgType;
	private boolean lastFragmentReceived = false;
	ObjectInputFilter filter = ObjectInputFilter.Config.getSerialFilter();
	private boolean abandoned;
	/**
	 * Starts at the size given for the first message and grows by every fragment added. The filter
	 * sees this running total.
	 */
	private int cumulativeMessageSize;
	
	/**
     * We do not fully support Java Serialization, so we override
     * writeReplace and throw an exception if anyone tries to
     * serialize us.
     * @throws ObjectStreamException if ever called.  We don't support Java
     *         Serialization for this class.
     */
    public Object writeReplace() throws ObjectStreamException {
        throw new NotSerializableException(this.getClass().getName());
    } // writeReplace

	/**
	 * Create a new FragmentQueue.  The FragmentQueue is used to store the
	 * fragments until they are encountered by the thread that will process
	 * them.
	 *  
	 * @param requestId Request ID for the message.
	 * @param msgType message type.
	 * @param fragTimeout number of milliseconds to wait for more fragments
	 *        before giving up.
	 * @param msgSize Total size of message in bytes.
	 */
	FragmentQueue(int requestId, byte msgType, 
		int fragTimeout, int msgSize)
	{
		this.requestId = requestId;
		this.msgType = msgType;
		this.fragTimeout = fragTimeout;
		this.cumulativeMessageSize = msgSize;
	}

	/**
	 * Add a buffer to the queue.
	 * 
	 * @param buffers Array of buffers to store in the queue.
	 * @param messageSize size of the fragment in bytes.
	 */
	synchronized void addNextFragment(WsByteBuffer[] buffers, int messageSize)
			throws Exception {
		if (Trc.enabled(Trc.MARSHAL)) {
			Trc.info(Trc.FINEST, "Next fragment for ", 
				GIOPUtil.messageTypeName(msgType),	" message, request number ", 
				Trc.str(requestId), Trc.hex(buffers), CLASS, "addNextFragment:110");
    	} // if trace enabled
		
		// Once rejected, later fragments are dropped without a further filter check.
		if (abandoned) {
			return; // no need to queue this fragment
		} // if abandoned
		
		//our entry point is before demarshalling, so filtering on the
		//cumulative size rejects oversized messages even if they have
		//no application data (which would otherwise not trigger filtering)
		cumulativeMessageSize += messageSize;
		// Only the total size is checked here. When the total is rejected, notify wakes a waiting
		// consumer so it throws MARSHAL at once instead of waiting out the fragment timeout.
		if (filter != null) {
			ObjectInputFilter.Status status = filter.checkInput(
					new IIOPInputStream.FilterValues(null,
					-1, 0, 0, cumulativeMessageSize));
			if (status == ObjectInputFilter.Status.REJECTED) {
				abandoned = true;
				notify();
				throw new MARSHAL("filter status: REJECTED",
						0x4942F8B1, CompletionStatus.COMPLETED_NO);
			} // rejected
		} // if filter
		
		add(buffers); // store fragment at the end of the queue
		notify(); // wake up the thread that is waiting for the next fragment
	} // addNextFragment
	
	synchronized void addLastFragment(WsByteBuffer[] buffers, int messageSize)	
			throws Exception {
		// Set before adding so finished() can turn true once this fragment is consumed.
		lastFragmentReceived = true;
		addNextFragment(buffers, messageSize);
		if (Trc.enabled(Trc.MARSHAL)) {
			Trc.info(Trc.FINEST, "Last fragment received.", CLASS, "addLastFragment:136");
		} // if trace enabled
	} // addLastFragment
	
	synchronized WsByteBuffer[] getNextFragment()
	{
		if (size() > 0) {
			return (WsByteBuffer[])removeFirst();
		} // if we have stuff immediately available
		// A fragment rejected before this call has already sent its notify.
		if (abandoned) {
			throw new MARSHAL("filter status: REJECTED",
				0x4942F8B1, CompletionStatus.COMPLETED_NO);
		} // abandoned
		// A fragment timeout of 0 waits with no limit, and interrupts are ignored.
		if (fragTimeout == 0) {
			do {
				try {
					wait();
					if (abandoned) {
						throw new MARSHAL("filter status: REJECTED",
							0x4942F8B1, CompletionStatus.COMPLETED_NO);
					} // abandoned
					if (size() > 0) {
						return (WsByteBuffer[])removeFirst();
					} // if we have stuff immediately available
				} catch (InterruptedException e) {
					// no action
				} // catch
			} while (size() <= 0);
			return (WsByteBuffer[])removeFirst();
		} else {
			long timeout = fragTimeout;
			// The deadline is fixed once, so after an interrupt or spurious wakeup only the rest
			// is waited. For example, with 5000 ms and a wakeup at 2000 ms, the next wait is 3000
			// ms.
			long endTime = System.currentTimeMillis() + timeout;
			long waitTime = timeout;
			while (waitTime > 0) {
				// ignore InterruptedException, re-wait with remaining time...
				try {
					wait(waitTime);
					if (abandoned) {
						throw new MARSHAL("filter status: REJECTED",
							0x4942F8B1, CompletionStatus.COMPLETED_NO);
					} // abandoned
					if (size() > 0) {
						return (WsByteBuffer[])removeFirst();
					} // if we have stuff immediately available
				} catch (InterruptedException ignored) {
					// no action
				} // catch
				// Catches a fragment added between an interrupt and this check.
				if (size() > 0) {
					return (WsByteBuffer[])removeFirst();
				} // if we have stuff immediately available
				waitTime = endTime - System.currentTimeMillis();
			} // while
		} // if no timeout
		// Reached only when the timed wait ran out and the queue is still empty.
		throw GIOPUtil.fragmentTimeoutException(requestId, msgType);
	} // getNextFragment
	
	synchronized boolean finished() {
		// True only after the last fragment was added and every queued fragment was taken.
		return lastFragmentReceived && isEmpty();
	} // finished
} // FragmentQueue
