package com.ibm.rmi.poa;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.pi.InterceptorManager;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA_2_3.ORB;
import org.omg.PortableServer.CurrentPackage.NoContext;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAManager;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;

/**
 * <code>POAManagerImpl</code> is the class which implements
 * the interface <code>POAManager</code>. It managers the POAManager object.
 */
public class POAManagerImpl extends LocalObject 
        implements POAManager {

    private static final String CLASS = POAManagerImpl.class.getName();

    /**
     * The associated ORB with this POAManager object
     */
    private ORB orb;

    /**
     * The state of this POAManager object
     */
    private POAManagerImplState state = POAManagerImplState.HOLDING;
    
    /**
     * Keep track of all POAs
     */
    private Set poas = Collections.synchronizedSet(new HashSet());
    
    /**
     * Keep track of all requests
     */
    private int nInvocations     = 0;
    
    /**
     * Number of threads
     */
    private int  nThreads        = 0;
    
    /**
     * Value indicating whether the POA is being destroyed
     */
    private boolean  beingDestroyed = false;
    
    /**
     * Id for this POA Manager
     */
    private static int nextId = 0;
    /**
     * Stays -1 only until the constructor assigns the next sequential id.
     */
    private int id = -1;
    
    /**
     * Keep a list of all POAManagers
     */
    private static Set poaManagers
	= Collections.synchronizedSet(new HashSet());

    /**
     * The set of IDL interface repositoryIds supported by this POAManager
     * object.
     */   
    private static final String[] _type_ids = {
        "IDL:omg.org/PortableServer/POAManager:1.0"
        };
    
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 0L;
    
    /**
     * Constructor
     */
    public POAManagerImpl(ORB orb)
    {
	this.orb = orb;
	// Ids count up from 0; this id identifies the manager in interceptor state-change callbacks.
	synchronized (POAManagerImpl.class) {
	    id = nextId++;
	}
	// Registered so the static shutdown can find it; internalDeactivate removes it again.
	poaManagers.add(this);
    }

    /**
     * Getter for the ORB
     */
    protected ORB getORB()
    {
	return orb;
    }

    public int getID()
    {
	return id;
    }

    /**
     * Deactivates every POAManager associated with the given ORB.
     */
    public static void shutdown(ORB orb, boolean waitForCompletion)
    {
	// Snapshot first, because deactivate removes managers from poaManagers through
	// internalDeactivate while this loop runs.
	Object[] poaManagerArray = poaManagers.toArray();
	for (int i = 0; i < poaManagerArray.length; i++) {
	    POAManagerImpl pm = (POAManagerImpl) poaManagerArray[i];
	    // Identity comparison: only managers built with this exact ORB instance are deactivated.
	    if (pm.getORB() == orb) {
		try {
		    pm.deactivate(true, waitForCompletion);
		} catch (AdapterInactive e) {
		    // A manager that is already inactive or non-existent is traced and skipped, and
		    // shutdown goes on with the rest.
		    if (Trc.enabled())
			Trc.warn(e.toString(), CLASS, "shutdown:116");
		}
	    }
	}
    }

    /**
     * Called by Ime to Add a POA to the POAManagement
     */
    synchronized void addPOA(POA poa)
    {
	// A POA added after deactivation is not tracked, so it is never etherealized by this manager.
	if(this.state != POAManagerImplState.INACTIVE && this.state != POAManagerImplState.NON_EXISTENT)
	{
	   this.poas.add(poa);
	}
    }
    
    /**
     * Called by Ime to remove a POA from the POAManagement
     */
    synchronized void removePOA(POA poa)
    {
        this.poas.remove(poa);
	// Called with waitForCompletion false, so this neither blocks nor throws BAD_INV_ORDER.
	// The POAs still registered keep the manager's state.
	if (this.poas.isEmpty()) {
	    try {
		// Move to discarding state once no POA is left; ignored if already inactive.
		discard_requests(false);
	    } catch (AdapterInactive e) {
		;
	    }
	}
    }

    /**
     * <code>activate</code> change this POAManager to activate state.
     *
     * @exception AdapterInactive If the state of the POA Manager is 
     *            inactive (so it can no longer be activated) or non-existent.
     *
     * @see POAManagerPackage.AdapterInactive
     */
    public synchronized void activate() throws AdapterInactive
    {
	// INACTIVE and NON_EXISTENT are final; no method returns the manager to ACTIVE from either.
	if (this.state == POAManagerImplState.INACTIVE || 
	    this.state == POAManagerImplState.NON_EXISTENT) {
	    throw new AdapterInactive();
	}
	
	// Threads blocked in enter() while HOLDING, and waits in hold_requests or discard_requests,
	// all re-check state after the notify below.
	setState(POAManagerImplState.ACTIVE);
	
	//  Wake up any threads that are waiting for requests to finish.
	notifyAll();
    }
    
    /**
     * Returns the current state of this POAManager
     */
    public synchronized org.omg.PortableServer.POAManagerPackage.State get_state() {
	int value = this.state.value();
	if (value == 4) {
	    // There is no such thing as non-existent ... return inactive.
	    value = 3;
	}
	return org.omg.PortableServer.POAManagerPackage.State.from_int(value);
    }

    /**
     * <code>hold_requests</code> change the state of the POAManager to hold
     * state. Called by a POA Manager, it directs the POA to queue arriving
     * requests rather than either dispatching them or rejecting them.
     * It immediately return to the caller if it is false, no matter whether
     * the current thread is currently processing the invocation context of
     * any requests from the same ORB.
     *
     * @param waitForCompletion to control whether the method will return
     *        or not while there are POAs have active requests in an
     *        invocation or queued requests.
     *
     * @exception POAManagerPackage.AdapterInactive If the POA manager is in
     *            an inactive state.
     * @exception BAD_INV_ORDER if wait_for_completion is TRUE
     *            and the current thread is in an invocation context dispatched
     *            from some POA belonging to the same ORB as this POA.
     *
     * @see POAManagerPackage.AdapterInactive
     */
    public synchronized void hold_requests(boolean waitForCompletion)
				throws AdapterInactive
    {
	if (this.state == POAManagerImplState.INACTIVE || 
	    this.state == POAManagerImplState.NON_EXISTENT) {
	    throw new AdapterInactive();
	}

	// Such a thread would wait for nInvocations to reach zero while its own dispatch may still be
	// counted in it.
	if (waitForCompletion && isInInvocationContext()) {
	    throw new BAD_INV_ORDER("wait_for_completion is TRUE and the " +
		"current thread is in an invocation context dispatched from " +
		"some POA belonging to the same ORB as this POA",
		1330446339,
		CompletionStatus.COMPLETED_NO);
	}

	// The state is set before notifyAll so woken threads see the new value.
	setState(POAManagerImplState.HOLDING);

	//  Wake up any threads that are waiting for requests to finish.
	notifyAll();

	// Wait for all threads to exit POA code.
	if (waitForCompletion) {
	    // There is one thread blocked here for sure...
	    nThreads++;
	    // The wait ends when invocations drain or another call changes the state. Interrupts are
	    // ignored and the loop re-checks.
	    while (this.state == POAManagerImplState.HOLDING && nInvocations > 0) {
		try {
		    wait();
		} catch (InterruptedException ex) {
		    ;
		}
	    }
	    nThreads--;
	}
    }
	
    /**
     * <code>discard_requests</code> change the state of the POAManager to
     * discard state. Called by a POA Manager, it directs the POA to reject 
     * arriving requests rather than either dispatching or holding them.
     * discard_requests(false) will immediately return a value to the caller.
     *
     * @param waitForCompletion to control whether the method will return
     *        or not while there are POAs have active requests in an
     *        invocation or queued requests.
     *
     * @exception POAManagerPackage.AdapterInactive If the POA manager is in
     *            an inactive state.
     * @exception BAD_INV_ORDER if wait_for_completion is TRUE
     *            and the current thread is in an invocation context dispatched
     *            from some POA belonging to the same ORB as this POA.
     *
     * @see POAManagerPackage.AdapterInactive
     */
    public synchronized void discard_requests(boolean waitForCompletion) 
	throws AdapterInactive
    {
	if (this.state == POAManagerImplState.INACTIVE || 
	    this.state == POAManagerImplState.NON_EXISTENT) {
	    throw new AdapterInactive();
	}

	if (waitForCompletion && isInInvocationContext()) {
	    throw new BAD_INV_ORDER("wait_for_completion is TRUE and the " +
		"current thread is in an invocation context dispatched from " +
		"some POA belonging to the same ORB as this POA",
		1330446339,
		CompletionStatus.COMPLETED_NO);
	}
	
	setState(POAManagerImplState.DISCARDING);

	//  Wake up any threads that are waiting for requests to finish.
	notifyAll();
	
	// Wait until all threads are finished with POA code.
	if (waitForCompletion) {
		// There is one thread blocked here for sure...
	    nThreads++;
	    // As in hold_requests, a state change by another call also ends this wait.
	    while (this.state == POAManagerImplState.DISCARDING && nInvocations > 0) {
		try {
		    wait();
		} catch (InterruptedException ex) {
		    ;
		}
	    }
	    nThreads--;
	}
    }
	
    /**
     * <code>deactivate</code> method moves the POAManager to INACTIVE state
     *
     * This is an IBM internal extension to the spec interfaces that is
     * used when the ORB is shutting down to release objects from RMI's
     * gc (distributed garbage collector)
     *
     * @exception AdapterInactive If the POA manager is in an inactive or
     *            non-existent state and is not currently being deactivated.
     *
     * @see POAManagerPackage.AdapterInactive
     */
    public synchronized void deactivate(boolean etherealize, boolean waitForCompletion)
	throws AdapterInactive
    {
	// An INACTIVE or NON_EXISTENT POAManager may only be passed on
	// if another thread is currently deactivating it.
	if ((this.state == POAManagerImplState.NON_EXISTENT || 
	     this.state == POAManagerImplState.INACTIVE) && 
	    !beingDestroyed) {
	    // A deactivation already in progress lets a second call through, so it can wait for that
	    // deactivation or return.
	    throw new AdapterInactive();
	}

	if (waitForCompletion && isInInvocationContext()) {
	    throw new BAD_INV_ORDER("wait_for_completion is TRUE and the " +
		"current thread is in an invocation context dispatched from " +
		"some POA belonging to the same ORB as this POA",
		1330446339,
		CompletionStatus.COMPLETED_NO);
	}
	
	//
	// Another thread may have beat us to the deactivation.  In this
	// case, wait until the POAManager has been completely destroyed
	// before returning.
	//
	if (beingDestroyed) {
	    // if we are told to wait for completion then wait to return 
	    // until we are certain that the POAManager has actually
	    // been deactivated, otherwise return immediately
	    if (waitForCompletion) {
		// Cleared and notified only in internalDeactivate, once the manager is NON_EXISTENT.
		while (beingDestroyed) {
		    try {
		        wait();
		    } catch (InterruptedException ex) {
		        ;
		    }
		}
	    }
	    return;
	}
	
	// Set before the state change, so concurrent calls take the branch above instead of throwing
	// AdapterInactive.
	beingDestroyed = true;
	    
	//  Change state to INACTIVE
	setState(POAManagerImplState.INACTIVE);
    
	//  Wake up any threads that are waiting for requests to finish.
	notifyAll();
	
	// Wait until all requests have exited.
	if (waitForCompletion) {
	    nThreads++;
	    // The state is not checked here because INACTIVE cannot change back before
	    // internalDeactivate.
	    while (nInvocations > 0) {
		try {
		    wait();
		} catch (InterruptedException ex) {
		    ;
		}
	    }
	    nThreads--;
	}
	    
	// Without waitForCompletion the etherealizing thread starts without waiting for invocations,
	// and beingDestroyed stays true until it finishes.
	if (etherealize) {
	    if (waitForCompletion) {
		etherealizePOAs();
		internalDeactivate();
	    } else {
		// deactivate on a new thread
		new Thread () {
		    public void run() {
			etherealizePOAs();
			internalDeactivate();
		    }
		}.start();
	    }
	} else {
	    // The manager becomes NON_EXISTENT here in the calling thread.
	    internalDeactivate();
	}
    }

    /**
     * Private method used during deactivations to guarantee that the
     * POAManager is indeed NON_EXISTENT and all associated resources
     * have been freed.
     */
    private synchronized void internalDeactivate()
    {
	// After this, shutdown no longer reaches this manager.
	poaManagers.remove(this);
	poas.clear();
	// Waiters in deactivate see this only after the notifyAll below, because they re-check under
	// the same lock.
	beingDestroyed = false;
	//
	// In ORB state 5 set the state directly and notify the
	// interceptors without the ORB state check.
	//
	com.ibm.CORBA.iiop.ORB _orb = (com.ibm.CORBA.iiop.ORB) orb;
	// When the ORB reports state 5, the interceptors are reached through the manager that skips
	// the ORB state check.
	if (_orb.getState() == 5) {
	    this.state = POAManagerImplState.NON_EXISTENT;
	    ((InterceptorManager) _orb.getInterceptorManagerWithoutStateCheck())
		.iterateAdapterManagerStateChanged(id, (short)POAManagerImplState.NON_EXISTENT.value());
	} else {
	    setState(POAManagerImplState.NON_EXISTENT);	
	}
	
	//  Wake up any threads that are waiting for requests to finish.
	notifyAll();
    }

    /**
     * Used to etherealize all POAs associated with this POAManager
     */
    private void etherealizePOAs()
    {
	// Etherealize every POA while holding the set's lock
	synchronized (poas) {
	    // Iterating a synchronizedSet requires locking the set itself. Every registered POA must
	    // be a POAImpl, or the cast throws.
	    for (Iterator iter = poas.iterator() ; iter.hasNext() ;) {
		POAImpl poa = (POAImpl) iter.next();
		poa.etherealizeAll();
	    }
	}
    }

    protected boolean isInInvocationContext()
    {
	// False when POACurrent or RootPOA cannot be resolved, or when the thread has no POA context.
	POACurrent poaCurrent = null;
	POA rootPOA = null;

	try {
	    // check if "POACurrent" has been initialized yet
	    poaCurrent =
		(POACurrent) orb.resolve_initial_references("POACurrent");
	    // check if "RootPOA" has been activated yet
	    rootPOA = (POA) orb.resolve_initial_references("RootPOA");
	} catch (InvalidName ignore) {
	    if (Trc.enabled())
		Trc.warn(ignore.toString(), CLASS, "isInInvocationContext:397");
	    return false;
	} 

	POA[] poaStack = null;
	try {
	    poaStack = poaCurrent.get_POA_stack();
	} catch (NoContext ignore) {
	    return false;
	}

	for (int i = 0; i < poaStack.length; i++) {
	    POA poa = poaStack[i];	    
	    // Climbs to the topmost ancestor and writes it back into the array returned by
	    // get_POA_stack.
	    while (poa.the_parent() != null) {
		poa = (POA)poa.the_parent();
		poaStack[i] = poa;
	    } // highest ancestor is stored at poaStack[i]
	    // A match with this ORB's RootPOA means the dispatch came from a POA of the same ORB.
	    if (poaStack[i] == rootPOA) {
		return true;
	    }
	}
	return false;
    }
    
    /**
     * Blocks a thread while the POAManager is in HOLDING state and
     * rejects it in DISCARDING, INACTIVE or NON_EXISTENT states
     */
    synchronized void enter()
    {
	// Repeats after a HOLDING wait, because the state may have moved to DISCARDING or INACTIVE
	// instead of ACTIVE.
	while (this.state != POAManagerImplState.ACTIVE) {
	    switch (this.state.value())
	    {
		case 0: // HOLDING
		    while (this.state == POAManagerImplState.HOLDING) {
			try {
			    wait();
			} catch (InterruptedException ex) {
			    ;
			}
		    };
		    break;
	    
		case 2: // DISCARDING
		    //  Indicate a TRANSIENT exception
		    throw new TRANSIENT(
			1330446337, 
			CompletionStatus.COMPLETED_NO);
		
		case 3: // INACTIVE
		    //  Indicate an OBJ_ADAPTER exception
		    throw new OBJ_ADAPTER("This POA is in " +
			"INACTIVE state", 
			1229126557,
			CompletionStatus.COMPLETED_NO);
		
		case 4: // NON_EXISTENT
		    //  Indicate an OBJ_ADAPTER exception
		    throw new OBJ_ADAPTER("This POA is in " +
			"NON_EXISTENT state", 
			1229126583,
			CompletionStatus.COMPLETED_NO);
	    }
	}
	
	//  Increment the invocation count until the thread exits POA code.
	nInvocations++;
    }
	
    /**
     * call to exit the POAManager when ready for finish a request and
     * leet another request enter the POAManager.
     */ 
    synchronized void exit()
    {
	//  Decrement the invocation count.
	nInvocations--;

	// Wakes waiters only when one is registered and the last invocation has left.
	if (nThreads > 0 && nInvocations == 0)
	    notifyAll();
    }

    /**
     * Sets the internal state
     */
    private void setState(POAManagerImplState state)
    {
	// Callers hold this manager's lock; the state is stored before interceptors are told.
	this.state = state;
	//
	// Skip the interceptor callbacks while the ORB is in state 4.
	//
	com.ibm.CORBA.iiop.ORB _orb = (com.ibm.CORBA.iiop.ORB) orb;
	// When the ORB reports state 4, interceptors are not notified of this change.
	if (_orb.getState() != 4) {
	    ((InterceptorManager) _orb.getInterceptorManager())
		.iterateAdapterManagerStateChanged(id, (short) this.state.value());
	}	
    }

    /**
     * Returns the set of repository IDs with the POAManager object
     */   
    public String[] _ids() {
        // Cloned so callers cannot alter the shared static array.
        return (String[])_type_ids.clone();
    }
    
    /**
     * Serialization is not allowed.
     */
    private void writeObject(ObjectOutputStream out) throws IOException 
    {
	NotSerializableException ex = new NotSerializableException(
	    this.getClass().getName());
	// Always throws, after recording an FFDC entry.
	Trc.ffdc(ex, CLASS, "writeObject:481");
	throw ex;
    }
}
