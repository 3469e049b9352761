package com.ibm.rmi.poa;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * RequestTracker helps track the number of active requests processing 
 * on a POA and also helps track when a POA is being deactiving.
 */
public final class RequestTracker
{
    private AtomicInteger activeCount = new AtomicInteger(0);
    private AtomicInteger deactiveCount = new AtomicInteger(0);
    private final ActiveLock activeLock = new ActiveLock();
    private final DeactiveLock deactiveLock = new DeactiveLock();

    /**
     * Call to begin a new client request to this POA
     */
    void beginRequest()
    {
	// Counts first and checks after, so a deactivation that begins later sees this request as
	// active and waits for it. One already begun makes the request step back (waking a
	// waitForRequests that counted it) and wait until deactivation ends.
	activeCount.incrementAndGet();
	while (deactiveCount.get() > 0) {
	    endRequest();
	    waitForDeactivation();
	    activeCount.incrementAndGet();
	}
    }

    /**
     * If the POA is currently being deactivated then block
     * until it is has completely deactivated before returning.
     */
    void waitForDeactivation()
    {
	// Unlocked fast path when nothing is deactivating; the loop re-checks under the lock.
	// Interrupts are ignored.
	if (deactiveCount.get() > 0) {
	synchronized (deactiveLock) {
	    while (deactiveCount.get() > 0) {
		try {
		    deactiveLock.wait();
		} catch (InterruptedException ex) {
		    ;
		}
	    }
	}
	}
    }

    /**
     * Call notifies that a client request to this POA has completed
     */
    void endRequest()
    {
	// Only the drop to zero wakes threads in waitForRequests.
	if (activeCount.decrementAndGet() == 0) {
	  synchronized (activeLock) {
		activeLock.notifyAll();
	  }
	}
    }

    /**
     * Blocks the calling thread until all active requests to this POA
     * are finished (i.e. activeCount == 0)
     */
    void waitForRequests()
    {
	// Unlocked fast path when no requests are active; the count is re-checked under the lock.
	if (activeCount.get() > 0) {
	synchronized (activeLock) {
	    while (activeCount.get() > 0) {
		try {
		    activeLock.wait();
		} catch (InterruptedException ex) {
		    ;
		}
	    }
	}
	}
    }

    /**
     * @return true while any active client requests are processing,
     * false otherwise
     */
    boolean hasRequests()
    {
	return activeCount.get() != 0;
    }

    /**
     * To be called that the POA has started deactivating to ensure
     * that no more threads can enter the POA until it has
     * completely deactivated.
     */
    void beginDeactivation()
    {
	// A counter, so overlapping deactivations each need a matching endDeactivation before waiting
	// requests are released.
	deactiveCount.incrementAndGet();
    }

    /**
     * @return true while the POA has not finished deactivating,
     * false otherwise.
     */
    boolean inDeactivation()
    {
	return deactiveCount.get() != 0;
    }

    /**
     * Must be caller when deactivation has fully completed
     */
    void endDeactivation()
    {
	// Only the last endDeactivation wakes the threads blocked in waitForDeactivation.
	if (deactiveCount.decrementAndGet() == 0) {
	  synchronized (deactiveLock) {
		deactiveLock.notifyAll();
	  }
	}
    }

    /**
     * Separate lock objects keep request waiters and deactivation waiters from waking each other.
     */
    private class ActiveLock {
    }

    private class DeactiveLock {
    }
}
