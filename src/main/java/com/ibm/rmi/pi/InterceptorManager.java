/*
 * Runs CORBA Portable Interceptors for the ORB: ORB initializers register client, server and IOR
 * interceptors, and those interceptors are then called at each point of a request's or object
 * reference's life. Setup must go in order: runPreInit creates the registration lists and calls
 * pre_init, runPostInit calls post_init, and initComplete freezes the lists into arrays and
 * installs the PICurrent. Each iterate method then stamps a state on the request or IOR info
 * object and walks the matching array, forward for outgoing points and backward from the recorded
 * last index for replies. When the ORB supplies a PMI plugin, each interceptor call is timed and
 * reported to it.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ExtendedClientRequestInfo;
import com.ibm.CORBA.iiop.ExtendedServerRequestInfo;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.poa.POAImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.IORInterceptor_3_0;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ObjectReferenceTemplate;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * The ORB-side interceptor manager; after initComplete its interceptor arrays are only read, and a
 * null array means no interceptor of that kind is registered.
 */
public class InterceptorManager implements com.ibm.CORBA.iiop.InterceptorManager
{

    private final static String CLASS = InterceptorManager.class.getName();


    private ORB orb;
    /**
     * Cached by pmiInit; when null, every iterate method skips timing and reporting.
     */
    private PMIPlugin pmiServer;

    // states

    public final static int STATE_NOTHING                   = 0;
    /**
     * Interception-point states written into the info objects before each iteration; the iterate
     * and invokeInterceptor switches choose direction and callback from them.
     */
    public final static int STATE_PRE_INIT                  = 1;
    public final static int STATE_POST_INIT                 = 2;
    public final static int STATE_SEND_REQUEST              = 3;
    public final static int STATE_SEND_POLL                 = 4;
    public final static int STATE_RECEIVE_REPLY             = 5;
    public final static int STATE_RECEIVE_EXCEPTION         = 6;
    public final static int STATE_RECEIVE_OTHER             = 7;
    public final static int STATE_RECEIVE_CONTEXT           = 8;
    public final static int STATE_RECEIVE_REQUEST           = 9;
    public final static int STATE_SEND_REPLY                = 10;
    public final static int STATE_SEND_EXCEPTION            = 11;
    public final static int STATE_SEND_OTHER                = 12;
    public final static int STATE_ESTABLISH_COMPONENTS      = 13;
    public final static int STATE_COMPONENTS_ESTABLISHED    = 14;
    public final static int STATE_COMPONENTS_ESTABLISHED_COMPLETE    = 15;

    // data

    private ORBInitInfoImpl orbInitInfo = null;
    /**
     * Registration lists exist only between runPreInit and initComplete; the add methods fail with
     * a NullPointerException outside that window.
     */
    private InterceptorList clientList = null;
    private InterceptorList serverList = null;
    private InterceptorList iorList = null;

    /**
     * Frozen interceptor arrays. The "Local" arrays hold the subset registered for local queries,
     * and they are picked when the info object's notLocal() is false.
     */
    private ClientRequestInterceptor[] clientInterceptors   = null;
    private ClientRequestInterceptor[] clientLocalItors     = null;
    private ServerRequestInterceptor[] serverInterceptors   = null;
    private ServerRequestInterceptor[] serverLocalItors     = null;
    private IORInterceptor[] iorInterceptors                = null;

    private CurrentImpl piCurrent;
    /**
     * Next PortableInterceptor slot id; getNextSlotId hands out 0, 1, 2 and so on, and
     * initComplete passes the final count to the PICurrent.
     */
    private int maxSlotId = 0;

    // constructor

    public InterceptorManager( ORB orb )
    {
        this.orb = orb;
    }

    /**
     * Must run before any interceptor is registered, because InterceptorList.add reports each new
     * interceptor to the PMI server only when it is already cached.
     */
    public void pmiInit() {
        if ( orb != null )
            //Cache the reference
            pmiServer = orb.getPMIServer();
    }

    // initialization

    public List runPreInit( List orbInitializerClassNames )
    {

    	if ( Trc.enabled( Trc.DISPATCH ) )
        	Trc.begin( Trc.FINEST, CLASS, "runPreInit:152" );
        pmiInit();
        // The client and server lists keep a separate local-query list unless the ORB disables
        // local interceptors; IOR interceptors never have one.
        clientList = new InterceptorList( !orb.noLocalInterceptors() );
        serverList = new InterceptorList( !orb.noLocalInterceptors() );
        iorList = new InterceptorList( false );

        List orbInitializers = new ArrayList();

        // Initializers run in the order their class names are given, and that order also decides
        // interceptor registration order.
        for ( int i=0; i<orbInitializerClassNames.size(); i++ )
        {

            String cName = (String) orbInitializerClassNames.get( i );

            ORBInitializer oi = null;
            try
            {
            	if ( Trc.enabled( Trc.DISPATCH ) )
            		Trc.info( Trc.FINEST, "Run initializer: ", cName, CLASS,
					          "runPreInit:173" );

				// The class is resolved through the RMI-IIOP Util loader with no codebase and no
				// loader hint, then built with its public no-arg constructor.
				Class icClass =
					javax.rmi.CORBA.Util.loadClass(cName, null, null );

				oi = (ORBInitializer) icClass.newInstance();
			}
            catch ( Exception ex )
            {
                //FFDC
            	Trc.ffdc( ex, CLASS, "runPreInit:181" );
            	// An initializer that cannot be loaded or instantiated is logged and left out, so
            	// it also gets no post_init call.
            	continue;
            }

            try {
            // Every initializer shares one ORBInitInfo, which is switched to the pre-init state
            // before each call.
            oi.pre_init( getORBInitInfo( STATE_PRE_INIT ) );
            } catch ( RuntimeException e ) {
                // With the OMG 5689 behaviour enabled, a runtime failure in pre_init aborts ORB
                // initialization; otherwise it is only logged and the initializer is still kept
                // for post_init.
                if ( orb.getUseOMG5689() )
                    throw e;
                else
                {
                	//FFDC
                	Trc.ffdc( e, CLASS, "runPreInit:195" );
                }
            }
            orbInitializers.add( oi );
        }

    	if ( Trc.enabled( Trc.DISPATCH ) )
        	Trc.complete( Trc.FINEST, CLASS, "runPreInit:202" );
        // The caller passes this list back into runPostInit, so post_init reaches exactly the
        // initializers that were instantiated here.
        return orbInitializers;
    }

    /**
     * Calls post_init on each initializer returned by runPreInit, in the same order, with the same
     * handling of runtime failures as pre_init.
     */
    public void runPostInit( List orbInitializers )
    {

    	if ( Trc.enabled( Trc.DISPATCH ) )
        	Trc.begin( Trc.FINEST, CLASS, "runPostInit:210" );
        for ( int i=0; i<orbInitializers.size(); i++ )
        {
            ORBInitializer oi = (ORBInitializer) orbInitializers.get( i );

        	if ( Trc.enabled( Trc.DISPATCH ) )
        		Trc.info( Trc.FINEST, "Run initializer: ", Trc.clz( oi ), CLASS,
        		          "runPostInit:218" );

            try {
                oi.post_init( getORBInitInfo( STATE_POST_INIT ) );
            } catch ( RuntimeException e ) {
                if ( orb.getUseOMG5689() )
                    throw e;
                else
                {
                	//FFDC
                	Trc.ffdc( e, CLASS, "runPostInit:231" );
                }
            }
        }

    	if ( Trc.enabled( Trc.DISPATCH ) )
        Trc.complete( Trc.FINEST, CLASS, "runPostInit:237" );


	}

    /**
     * Lazily creates the single ORBInitInfoImpl and resets its state on every call, so the info
     * object always reports the phase of the initializer being run.
     */
    private ORBInitInfo getORBInitInfo( int state )
    {
        if ( orbInitInfo == null )
        {
            orbInitInfo = new ORBInitInfoImpl( orb, this );
        }

        orbInitInfo.setState( state );

        return orbInitInfo;
    }

    /**
     * Called through ORBInitInfo while initializers run; a true arg puts the interceptor at the
     * front of the list, and local also puts it in the local-query list when one exists.
     */
    public void addClientInterceptor( ClientRequestInterceptor pi,
                                      boolean arg, boolean local )
        throws org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName
    {
        clientList.add( pi, arg, local );
    }

    public void addServerInterceptor( ServerRequestInterceptor pi,
                                      boolean arg, boolean local )
        throws org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName
    {
        serverList.add( pi, arg, local );
    }

    /**
     * IOR interceptors are never added to a local-query list.
     */
    public void addIORInterceptor( IORInterceptor pi,
                                   boolean arg )
        throws org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName
    {
        iorList.add( pi, arg, false );
    }

    public void initComplete( CurrentImpl piCurrent )
    {
        // Each getter returns null for an empty list, so the have* methods read "no interceptors"
        // straight off these fields.
        clientInterceptors = clientList.getClientInterceptors( false );
        clientLocalItors   = clientList.getClientInterceptors( true );
        serverInterceptors = serverList.getServerInterceptors( false );
        serverLocalItors   = serverList.getServerInterceptors( true );
        iorInterceptors    = iorList.getIORInterceptors();

        // Dropping the lists ends registration; from here on only the arrays are used.
        iorList    = null;
        serverList = null;
        clientList = null;

        this.piCurrent = piCurrent;
        // Slot ids have to be allocated before this call, since the count is fixed here; with ids
        // 0, 1 and 2 handed out, maxSlotId is 3 and the PICurrent gets 3 slots.
        this.piCurrent.setSlotCount( maxSlotId );
    }


    /**
     * Each has* check is true only when initComplete found at least one interceptor of that kind.
     */
    public boolean haveClientInterceptors()
    {
        return (clientInterceptors != null);
    }

    public boolean haveServerInterceptors()
    {
        return (serverInterceptors != null);
    }

    public boolean haveIORInterceptors()
    {
        return (iorInterceptors != null);
    }

    public boolean haveLocalClientInterceptors()
    {
        return (clientLocalItors != null);
    }

    public boolean haveLocalServerInterceptors()
    {
        return (serverLocalItors != null);
    }

    /**
     * Runs every client interceptor due for the current state and returns a ForwardRequest instead
     * of throwing it, so the finally block always records where the run stopped and each caller
     * decides whether to propagate it.
     */
    private ForwardRequest iterateClientInterceptors(ClientRequestInfoImpl ri)
    {
        ClientRequestInterceptor[] itors;
        // A request that is not remote uses only the interceptors registered for local queries.
        if (ri.notLocal()) {
            itors = clientInterceptors;
        } else {
            itors = clientLocalItors;
        }
        if (itors == null) {
            return null;
        }

        int start;
        int stop;
        int step;

        // send_request runs from the first interceptor forward; the reply points run backward from
        // the last index saved after send_request, so only interceptors whose send_request ran get
        // a reply callback.
        switch ( ri.state ) {
            case STATE_SEND_REQUEST:
                start = 0;
                stop  = itors.length;
                step  = 1;
                break;
            case STATE_RECEIVE_REPLY:
            case STATE_RECEIVE_EXCEPTION:
            case STATE_RECEIVE_OTHER:
                // Example with three interceptors: if all send_request calls finish, i ends at 3
                // and lastIndex is 2, so replies run 2, 1, 0; if index 1 throws ForwardRequest,
                // lastIndex is 0 and only interceptor 0 sees receive_other.
                start = ri.getLastIndex();
                stop  = -1;
                step  = -1;
                break;
            default:
                throw new INTERNAL( "Unexpected state for ClientRequestInfo: "
                                    + ri.state );
        }

        // iterate the interceptors

        int i = start;
        try
        {
            // The push is paired with the pop in finally, so the PICurrent stack stays balanced on
            // a normal end, a ForwardRequest or any thrown exception.
            piCurrent.push();
            while (i != stop)
            {

            	if (Trc.enabled(Trc.DISPATCH))
                	Trc.info(Trc.FINEST, "Run interceptor: "+itors[i], CLASS,
                			 "iterateClientInterceptors:412");
                if (pmiServer == null)
                {
                    invokeInterceptor( itors[i], ri );
                }
                else
                {
                    // Wall-clock time of each interceptor call, in milliseconds, is sent to PMI
                    // right after the call; a call that throws is not reported.
                    long punt = System.currentTimeMillis();

                    invokeInterceptor( itors[i], ri );

                    long puntHint = System.currentTimeMillis();
                    punt = puntHint - punt;

                    pmiServer.postInterceptorRun( itors[i], punt );
                }
                i += step;
            }
        }
        catch ( ForwardRequest fr )
        {
        	// A forward is logged for FFDC only when dispatch tracing is on or when it came from
        	// receive_reply.
        	if (Trc.enabled(Trc.DISPATCH) || ri.state == STATE_RECEIVE_REPLY)
				Trc.ffdc(fr, CLASS,
				         "iterateClientInterceptors:427");
            return fr;
        }
        catch ( ThreadDeath td )
        {
            // ThreadDeath is rethrown before the Error handler below can log it for FFDC.
            throw td;
        }
        catch ( Error err )
        {
        	Trc.ffdc(err, CLASS,
			         "iterateClientInterceptors:433");
            throw err;
        }
        finally
        {
            piCurrent.pop();

            // i still points at the interceptor that threw, or one step past the end, so i-1 is
            // the last one that completed in forward order; in reverse order the same expression
            // also moves it one step past the end.
            ri.setLastIndex(i-1);
        }

        return null;
    }

    /**
     * Server counterpart of iterateClientInterceptors: it returns any ForwardRequest instead of
     * throwing it, and it also decides per state whether to push the PICurrent and whether to
     * update the info's last index.
     */
    private ForwardRequest iterateServerInterceptors(ServerRequestInfoImpl ri)
    {
        ServerRequestInterceptor[] itors;
        if (ri.notLocal()) {
            itors = serverInterceptors;
        } else {
            itors = serverLocalItors;
        }
        if (itors == null) {
            return null;
        }

        int start;
        int stop;
        int step;
        boolean doPush;
        boolean doSetPiCurr;

        // Only the service-context point pushes the PICurrent and starts the index chain;
        // receive_request reuses that index without changing it; the send points walk back from it
        // and update it.
        switch ( ri.state ) {
            case STATE_RECEIVE_CONTEXT:
                start        = 0;
                stop         = itors.length;
                step         = 1;
                doPush       = true;
                doSetPiCurr  = true;
                break;
            case STATE_RECEIVE_REQUEST:
                start        = 0;
                // Example: if the third of four interceptors forwarded during
                // receive_request_service_contexts, lastIndex is 1, so receive_request runs only
                // indices 0 and 1.
                stop         = ri.getLastIndex() + 1;
                step         = 1;
                doPush       = false;
                doSetPiCurr  = false;
                break;
            case STATE_SEND_REPLY:
            case STATE_SEND_EXCEPTION:
            case STATE_SEND_OTHER:
                start        = ri.getLastIndex();
                stop         = -1;
                step         = -1;
                doPush       = false;
                doSetPiCurr  = true;
                break;
            default:
                throw new INTERNAL( "Unexpected state for ServerRequestInfo: "
                                    + ri.state );
        }

        // iterate the interceptors

        int i = start;

        // timings collected here are reported to PMI once the loop is done
        ArrayList alItors = null;
        ArrayList alSums  = null;
        try
        {
            // Only the service-context point pushes here, and the matching pop in finally tests
            // the same flag, so each call leaves the stack as it found it.
            if (doPush) piCurrent.push();

            if ( pmiServer == null )
            {
                while (i != stop)
                {
                	if (Trc.enabled(Trc.DISPATCH))
                		Trc.info(Trc.FINEST, "Run interceptor: "+itors[i], CLASS,
                				 "iterateServerInterceptors:505");

                    invokeInterceptor( itors[i], ri );
                    i += step;
                }
            }
            else {
                // Without tracing, one timestamp is taken per call and each delta is measured from
                // the end of the previous call; timings are buffered and reported in finally, so
                // calls that finished before a forward or exception are still reported.
                long punt = System.currentTimeMillis();

                alItors = new ArrayList();
                alSums  = new ArrayList();

                while (i != stop)
                {
                    if ( Trc.enabled(Trc.DISPATCH) ) {
                		Trc.info(Trc.FINEST, "Run interceptor: "+itors[i], CLASS,
                				 "iterateServerInterceptors:515");
                        // With dispatch tracing on, each call is timed on its own and reported at
                        // once instead of being buffered.
                        long puntHint = System.currentTimeMillis();
                        invokeInterceptor( itors[i], ri );
                        punt = System.currentTimeMillis() - puntHint;
                        pmiServer.postInterceptorRun( itors[i], punt );
                    }
                    else {
                        invokeInterceptor( itors[i], ri );
                        long puntHint = System.currentTimeMillis();
                        punt = puntHint - punt;
                        alItors.add( itors[i] );
                        alSums.add( new Long(punt) );
                        // The end time of this call becomes the start time of the next one.
                        punt = puntHint;
                    }
                    i += step;
                }
            }
        }
        catch ( ForwardRequest fr )
        {
            if (Trc.enabled(Trc.DISPATCH) || ri.state == STATE_SEND_REPLY)
            	Trc.ffdc(fr, CLASS,
			             "iterateServerInterceptors:533");
            return fr;
        }
        catch ( ThreadDeath td )
        {
            throw td;
        }
        catch ( Error err )
        {
        	Trc.ffdc(err, CLASS,
			         "iterateServerInterceptors:539");
            throw err;
        }
        finally
        {
            // Reporting here runs on every exit path; the interceptor that threw is never in the
            // list, because its entry is added only after its call returns.
            if ( alItors != null ) {
                for (int l = 0; l < alItors.size(); l++) {
                    pmiServer.postInterceptorRun(
                        (ServerRequestInterceptor)alItors.get(l),
                        ( (Long) alSums.get(l) ).longValue()
                    );
                }
            }

            if (doPush)
                piCurrent.pop();

            // At the receive_request point the index is kept, so the send points still start from
            // the last interceptor that completed receive_request_service_contexts.
            if (doSetPiCurr)
                ri.setLastIndex(i-1);
        }

        return null;
    }


    /**
     * Maps the info object's state onto one ClientRequestInterceptor callback; the iterate methods
     * only pass states this switch accepts.
     */
    private void invokeInterceptor(ClientRequestInterceptor interceptor,
                                   ClientRequestInfoImpl    clientRequestInfo)
            throws ForwardRequest
    {
        switch (clientRequestInfo.state) {
            case STATE_SEND_REQUEST:
                interceptor.send_request(clientRequestInfo);
                break;
            case STATE_RECEIVE_REPLY:
                interceptor.receive_reply(clientRequestInfo);
                break;
            case STATE_RECEIVE_EXCEPTION:
                interceptor.receive_exception(clientRequestInfo);
                break;
            case STATE_RECEIVE_OTHER:
                interceptor.receive_other(clientRequestInfo);
                break;
            default:
                throw new INTERNAL( "Unexpected state for ClientRequestInfo: "
                                    + clientRequestInfo.state );
        }
    }


    /**
     * Maps the info object's state onto one ServerRequestInterceptor callback; any other state is
     * an INTERNAL error.
     */
    private void invokeInterceptor(ServerRequestInterceptor interceptor,
                                   ServerRequestInfoImpl    serverRequestInfo)
            throws ForwardRequest
    {
        switch (serverRequestInfo.state) {
            case STATE_RECEIVE_CONTEXT:
                interceptor.
                    receive_request_service_contexts(serverRequestInfo);
                break;
            case STATE_RECEIVE_REQUEST:
                interceptor.
                    receive_request(serverRequestInfo);
                break;
            case STATE_SEND_REPLY:
                interceptor.
                    send_reply(serverRequestInfo);
                break;
            case STATE_SEND_EXCEPTION:
                interceptor.
                    send_exception(serverRequestInfo);
                break;
            case STATE_SEND_OTHER:
                interceptor.
                    send_other(serverRequestInfo);
                break;
            default:
                throw new INTERNAL( "Unexpected state for ServerRequestInfo: "
                                    + serverRequestInfo.state );
        }
    }

    /**
     * The recursion depth is read from the PICurrent before the iteration pushes it, so the info
     * object records the caller's nesting level.
     */
    public void iterateSendRequest( ExtendedClientRequestInfo ri )
        throws ForwardRequest
    {
    	if (Trc.enabled(Trc.DISPATCH))
        	Trc.begin( Trc.FINEST, CLASS, "iterateSendRequest:633" );
        ClientRequestInfoImpl cri = (ClientRequestInfoImpl) ri;
        cri.setState( STATE_SEND_REQUEST );
        cri.setRecursionDepth( piCurrent.depth() );
        ForwardRequest fr = iterateClientInterceptors(cri);
        if (fr != null) {
            throw fr;
        }
    	if (Trc.enabled(Trc.DISPATCH))
        	Trc.complete( Trc.FINEST, CLASS, "iterateSendRequest:644" );
    }

    /**
     * The result of the iteration is ignored, so a ForwardRequest raised by receive_reply is at
     * most logged and the reply is still delivered.
     */
    public void iterateReceiveReply( ExtendedClientRequestInfo ri )
    {

    	if (Trc.enabled(Trc.DISPATCH))
        	Trc.begin( Trc.FINEST, CLASS, "iterateReceiveReply:651" );
        ClientRequestInfoImpl cri = (ClientRequestInfoImpl) ri;
        cri.setState( STATE_RECEIVE_REPLY );
        iterateClientInterceptors(cri);
    	if (Trc.enabled(Trc.DISPATCH))
        	Trc.complete( Trc.FINEST, CLASS, "iterateReceiveReply:660" );
    }

    public void iterateReceiveException( ExtendedClientRequestInfo ri )
        throws ForwardRequest
    {
    	if (Trc.enabled(Trc.DISPATCH))
        	Trc.begin( Trc.FINEST, CLASS, "iterateReceiveException:667" );
        ClientRequestInfoImpl cri = (ClientRequestInfoImpl) ri;
        cri.setState( STATE_RECEIVE_EXCEPTION );
        ForwardRequest fr = iterateClientInterceptors(cri);
        if (fr != null) {
            throw fr;
        }
    	if (Trc.enabled(Trc.DISPATCH))
        	Trc.complete( Trc.FINEST, CLASS, "iterateReceiveException:677" );
    }

    public void iterateReceiveOther( ExtendedClientRequestInfo ri )
        throws ForwardRequest
    {
    	if (Trc.enabled(Trc.DISPATCH))
        	Trc.begin( Trc.FINEST, CLASS, "iterateReceiveOther:684" );
        ClientRequestInfoImpl cri = (ClientRequestInfoImpl) ri;
        cri.setState( STATE_RECEIVE_OTHER );
        ForwardRequest fr = iterateClientInterceptors(cri);
        if (fr != null) {
            throw fr;
        }
    	if (Trc.enabled(Trc.DISPATCH))
        	Trc.complete( Trc.FINEST, CLASS, "iterateReceiveOther:694" );
    }


    /**
     * First server interception point; it sets the last index that the later server points depend
     * on, so it has to run before iterateReceiveRequest and the send methods.
     */
    public void iterateReceiveContext( ExtendedServerRequestInfo ri )
        throws ForwardRequest
    {
    	if (Trc.enabled(Trc.DISPATCH))
        	Trc.begin( Trc.FINEST, CLASS, "iterateReceiveContext:706" );
        ServerRequestInfoImpl sri = (ServerRequestInfoImpl) ri;
        sri.setState( STATE_RECEIVE_CONTEXT );
        ForwardRequest fr = iterateServerInterceptors(sri);
        if (fr != null) {
            throw fr;
        }
    	if (Trc.enabled(Trc.DISPATCH))
        	Trc.complete( Trc.FINEST, CLASS, "iterateReceiveContext:716" );
    }

    /**
     * Reaches only the interceptors that completed receive_request_service_contexts, and any
     * ForwardRequest they raise is rethrown to the dispatcher.
     */
    public void iterateReceiveRequest( ExtendedServerRequestInfo ri )
        throws ForwardRequest
    {
    	if (Trc.enabled(Trc.DISPATCH))
        	Trc.begin( Trc.FINEST, CLASS, "iterateReceiveRequest:723" );
        ServerRequestInfoImpl sri = (ServerRequestInfoImpl) ri;
        sri.setState( STATE_RECEIVE_REQUEST );
        ForwardRequest fr = iterateServerInterceptors(sri);
        if (fr != null) {
            throw fr;
        }
    	if (Trc.enabled(Trc.DISPATCH))
        	Trc.complete( Trc.FINEST, CLASS, "iterateReceiveRequest:736" );
    }

    /**
     * Like iterateReceiveReply, a ForwardRequest from send_reply is dropped here after any FFDC
     * logging.
     */
    public void iterateSendReply( ExtendedServerRequestInfo ri )
    {
    	if (Trc.enabled(Trc.DISPATCH))
        	Trc.begin( Trc.FINEST, CLASS, "iterateSendReply:743" );
        ServerRequestInfoImpl sri = (ServerRequestInfoImpl) ri;
        sri.setState( STATE_SEND_REPLY );
        iterateServerInterceptors(sri);
    	if (Trc.enabled(Trc.DISPATCH))
        	Trc.complete( Trc.FINEST, CLASS, "iterateSendReply:752" );
    }

    public void iterateSendException( ExtendedServerRequestInfo ri )
        throws ForwardRequest
    {
    	if (Trc.enabled(Trc.DISPATCH))
        	Trc.begin( Trc.FINEST, CLASS, "iterateSendException:759" );
        ServerRequestInfoImpl sri = (ServerRequestInfoImpl) ri;
        sri.setState( STATE_SEND_EXCEPTION );
        ForwardRequest fr = iterateServerInterceptors(sri);
        if (fr != null) {
            throw fr;
        }
    	if (Trc.enabled(Trc.DISPATCH))
        	Trc.complete( Trc.FINEST, CLASS, "iterateSendException:769" );
    }

    public void iterateSendOther( ExtendedServerRequestInfo ri )
        throws ForwardRequest
    {
    	if (Trc.enabled(Trc.DISPATCH))
        	Trc.begin( Trc.FINEST, CLASS, "iterateSendOther:776" );
        ServerRequestInfoImpl sri = (ServerRequestInfoImpl) ri;
        sri.setState( STATE_SEND_OTHER );
        ForwardRequest fr = iterateServerInterceptors(sri);
        if (fr != null) {
            throw fr;
        }
    	if (Trc.enabled(Trc.DISPATCH))
        	Trc.complete( Trc.FINEST, CLASS, "iterateSendOther:786" );
    }

    /**
     * Lets each IOR interceptor add tagged components while the profile is built; the first
     * exception is logged and the remaining interceptors are skipped, but the IOR is still
     * created.
     */
    public void iterateEstablishComponents( IORInfoImpl ii )
    {
    	if (Trc.enabled(Trc.DISPATCH))
        	Trc.begin( Trc.FINEST, CLASS, "iterateEstablishComponents:792" );
        ii.setState( STATE_ESTABLISH_COMPONENTS );
        if ( iorInterceptors != null )
        {
            // The try wraps the whole loop, so one failing interceptor stops the rest of the
            // iteration.
            try
            {
                for ( int i=0; i<iorInterceptors.length; i++ )
                {

                	if (Trc.enabled(Trc.DISPATCH))
                		Trc.info(Trc.FINEST, "Run interceptor: "+
                				 iorInterceptors[i],CLASS,
                                 "iterateEstablishComponents:801");

                    if ( pmiServer != null ) {
                        long t0 = System.currentTimeMillis();
                        iorInterceptors[i].establish_components( ii );
                        long t1 = System.currentTimeMillis();
                        pmiServer.postInterceptorRun(
                            iorInterceptors[i], t1 - t0
                        );
                    }
                    else {
                        iorInterceptors[i].establish_components( ii );
                    }
                }
            }
            catch ( Exception ex )
            {
                Trc.ffdc( ex, CLASS, "iterateEstablishComponents:821" );
            }
        }
    	if (Trc.enabled(Trc.DISPATCH))
        	Trc.complete( Trc.FINEST, CLASS, "iterateEstablishComponents:826" );
    }

    /**
     * Calls components_established on interceptors that implement the 3.0 interface, in
     * registration order; older IORInterceptor instances are skipped.
     */
    public void iterateComponentsEstablished( IORInfoImpl ii )
            throws OBJ_ADAPTER
    {
    	if (Trc.enabled(Trc.DISPATCH))
        	Trc.begin( Trc.FINEST, CLASS, "iterateComponentsEstablished:833" );

        ii.setState( STATE_COMPONENTS_ESTABLISHED );

        if ( iorInterceptors != null )
        {
            try
            {
                for ( int i=0; i<iorInterceptors.length; i++ )
                {
                    // Only IORInterceptor_3_0 defines components_established, so the type test
                    // chooses which interceptors take part.
                    if ( iorInterceptors[i] instanceof IORInterceptor_3_0 )
                    {
                        IORInterceptor_3_0 i30;
                        i30 = (IORInterceptor_3_0) iorInterceptors[i];

                    	if (Trc.enabled(Trc.DISPATCH))
                    		Trc.info(Trc.FINEST, "Running interceptor: "+i30, CLASS,
                                     "iterateComponentsEstablished:845");
                        if ( pmiServer != null ) {
                            long t0 = System.currentTimeMillis();
                            i30.components_established( ii );
                            long t1 = System.currentTimeMillis();
                            pmiServer.postInterceptorRun( i30, t1 - t0 );
                        }
                        else {
                            i30.components_established( ii );
                        }
                    }
                }
            }
            catch ( Throwable ex )
            {
            	// ThreadDeath is passed through untouched; every other Throwable, Errors included,
            	// becomes an OBJ_ADAPTER below.
            	if (ex instanceof ThreadDeath)
            		throw (ThreadDeath)ex;
            	Trc.ffdc( ex, CLASS, "iterateComponentsEstablished:863" );
                // The failure surfaces as OBJ_ADAPTER with the ORB's minor code and COMPLETED_NO,
                // and the info object stays in the established state instead of moving to
                // complete.
                throw new OBJ_ADAPTER( ex.toString(),
                                       1330446342,
                                       CompletionStatus.COMPLETED_NO );
            }
        }
        // Reached only when no interceptor threw, so the complete state means every 3.0
        // interceptor accepted the components.
        ii.setState( STATE_COMPONENTS_ESTABLISHED_COMPLETE );
    	if (Trc.enabled(Trc.DISPATCH))
        	Trc.complete( Trc.FINEST, CLASS, "iterateComponentsEstablished:873" );
    }

    /**
     * Sends an adapter manager's new state to every 3.0 IOR interceptor; an exception is logged
     * and stops the loop but is not passed to the caller.
     */
    public void iterateAdapterManagerStateChanged( int id, short state )
    {
    	if (Trc.enabled(Trc.DISPATCH))
        	Trc.begin( Trc.FINEST, CLASS,
			           "iterateAdapterManagerStateChanged:881" );
        if ( iorInterceptors != null )
        {
            try
            {
                for ( int i=0; i<iorInterceptors.length; i++ )
                {
                    IORInterceptor pi = iorInterceptors[i];

                    if ( pi instanceof IORInterceptor_3_0 )
                    {
                        IORInterceptor_3_0 pi30 = (IORInterceptor_3_0) pi;

                    	if (Trc.enabled(Trc.DISPATCH))
                    		Trc.info(Trc.FINEST, "Run interceptor: "+pi30,CLASS,
                                     "iterateAdapterManagerStateChanged:890");
                        if ( pmiServer != null ) {
                            long t0 = System.currentTimeMillis();
                            pi30.adapter_manager_state_changed( id, state );
                            long t1 = System.currentTimeMillis();
                            pmiServer.postInterceptorRun( pi30, t1 - t0 );
                        }
                        else {
                            pi30.adapter_manager_state_changed( id, state );
                        }
                    }
                }
            }
            catch ( Exception ex )
            {
            	Trc.ffdc( ex, CLASS,
			              "iterateAdapterManagerStateChanged:908" );

            }
        }
    	if (Trc.enabled(Trc.DISPATCH))
        	Trc.complete( Trc.FINEST, CLASS,
		                  "iterateAdapterManagerStateChanged:913" );
    }


    /**
     * Sends the templates of the adapters that changed state to every 3.0 IOR interceptor, with
     * the same logging and early stop as the adapter-manager notification.
     */
    public void iterateAdapterStateChanged( ObjectReferenceTemplate[] poaRefs,
                                            short state )
    {
    	if (Trc.enabled(Trc.DISPATCH))
    		Trc.begin( Trc.FINEST, CLASS, "iterateAdapterManagerStateChanged:921" );
        if ( iorInterceptors != null )
        {
            try
            {
                for ( int i=0; i<iorInterceptors.length; i++ )
                {
                    if ( iorInterceptors[i] instanceof IORInterceptor_3_0 )
                    {
                        IORInterceptor_3_0 pi30;
                        pi30 = (IORInterceptor_3_0) iorInterceptors[i];

                    	if (Trc.enabled(Trc.DISPATCH))
                    		Trc.info(Trc.FINEST, "Run interceptor: "+pi30,CLASS,
                                     "iterateAdapterManagerStateChanged:930");
                        if ( pmiServer != null ) {
                            long t0 = System.currentTimeMillis();
                            pi30.adapter_state_changed( poaRefs, state );
                            long t1 = System.currentTimeMillis();
                            pmiServer.postInterceptorRun( pi30, t1 - t0 );
                        }
                        else {
                            pi30.adapter_state_changed( poaRefs, state );
                        }
                    }
                }
            }
            catch ( Exception ex )
            {
            	Trc.ffdc( ex, CLASS,
			              "iterateAdapterManagerStateChanged:948" );
            }
        }

    	if (Trc.enabled(Trc.DISPATCH))
        	Trc.complete( Trc.FINEST, CLASS,
		                  "iterateAdapterManagerStateChanged:953" );
    }


    /**
     * Builds the client request info and copies the DII request's parameters when the call came
     * through org.omg.CORBA.Request; a null oreq leaves them unset.
     */
    public ExtendedClientRequestInfo createClientInfo( Request req,
                                               RequestMessage message,
                                               ClientDelegate del,
                                               org.omg.CORBA.Object target,
                                               org.omg.CORBA.Request oreq,
                                               Object orefSnapShot,
                                               boolean unbound )
    {
        ClientRequestInfoImpl cri =
            new ClientRequestInfoImpl(orb, req, message, del, target,
                                      orefSnapShot, unbound);
        if (oreq != null) {
            cri.setParameters(oreq);
        }

        // The client request's slots come from piCurrent.peek(), while createServerInfo takes
        // piCurrent.empty().
        cri.setRequestCurrent( piCurrent.peek() );

        return cri;
    }


    public ExtendedServerRequestInfo createServerInfo( Request request,
                                               RequestMessage requestMessage,
                                               Object key,
                                               boolean localQuery )
    {
        ServerRequestInfoImpl sri =
            new ServerRequestInfoImpl( orb,
                                       request,
                                       requestMessage,
                                       key,
                                       localQuery );

        // Server requests get their request-scope slots from piCurrent.empty() instead of the
        // dispatching thread's current entry.
        sri.setRequestCurrent( piCurrent.empty() );
        return sri;
    }

    public IORInfoImpl createIORInfo( Profile profile, Object objKey,
                                      POAImpl poa )
    {
        IORInfoImpl ii = new IORInfoImpl( orb, profile, objKey, poa );
        return ii;
    }


    /**
     * Replaces the slot data of the PICurrent for the calling thread with the given array.
     */
    public void setThreadCurrent( Any[] slotData )
    {
        piCurrent.set( slotData );
    }


    /**
     * Post-increment: the first call returns 0 and leaves maxSlotId at 1.
     */
    public int getNextSlotId() {
        return maxSlotId++;
    }


    public CurrentImpl getPICurrent() {
        return piCurrent;
    }


    /**
     * Joins client, server and IOR interceptors in that order; the local-query arrays are not
     * copied because add also puts every local interceptor in the main list.
     */
    public Interceptor[] getInterceptors() {
        int clientLen = (clientInterceptors == null)
                         ? 0 : clientInterceptors.length;
        int serverLen = (serverInterceptors == null)
                         ? 0 : serverInterceptors.length;
        int iorLen    = (iorInterceptors == null)
                         ? 0 : iorInterceptors.length;

        // Example: two client, no server and one IOR interceptor give a length-3 array with the
        // IOR interceptor at index 2.
        Interceptor[] itors = new Interceptor[ clientLen +
                                               serverLen +
                                               iorLen ];

        if (clientLen != 0) {
            System.arraycopy(clientInterceptors, 0, itors, 0, clientLen);
        }
        if (serverLen != 0) {
            System.arraycopy(serverInterceptors, 0,
                             itors, clientLen, serverLen);
        }
        if (iorLen != 0) {
            System.arraycopy(iorInterceptors,
                             0, itors, clientLen + serverLen, iorLen);
        }

        return itors;
    }


    /**
     * Registration list for one interceptor kind, checking names and keeping order until
     * initComplete turns it into arrays.
     */
    private class InterceptorList {
        private final ArrayList list = new ArrayList();
        private final ArrayList localList;

        private final Set names;

        public InterceptorList( boolean needLocalQueries ) {
            // Without local queries, localList stays null and the local getters return null.
            localList = (needLocalQueries == true) ? new ArrayList() : null;
            names = new HashSet();
        }

        public void add( Interceptor interceptor,
                         boolean arg,
                         boolean isLocalQuery )
            throws DuplicateName
        {
            // A null name is rejected with BAD_PARAM before any list is changed.
            String name = interceptor.name();
            if (name == null) {
                throw new BAD_PARAM( "Interceptor name is null",
                                     1229124118,
                                     CompletionStatus.COMPLETED_NO );
            }
            // Empty names are anonymous and may repeat; a repeated non-empty name throws
            // DuplicateName and the interceptor is not added.
            if (!("".equals(name)) && names.contains( name ) ) {
                throw new DuplicateName( name );
            } else {
                names.add( name );
            }

            // A true arg inserts at the head, so the latest such interceptor runs first: adding A
            // (false), B (true), C (false) gives B, A, C.
            if (arg == true) {
                list.add( 0, interceptor );
            } else {
                list.add( interceptor );
            }

            // A local-query interceptor also stays in the main list, so the local list is always a
            // subset that keeps the same head-or-tail placement.
            if ( isLocalQuery && (localList != null) ) {
                if (arg == true) {
                    localList.add( 0, interceptor );
                } else {
                    localList.add( interceptor );
                }
            }

            // New interceptors are registered with PMI only when pmiInit has already cached the
            // server.
            if ( pmiServer != null )
                pmiServer.onInterceptorRegister( interceptor );
        }

        public ClientRequestInterceptor[] getClientInterceptors(
            boolean isLocalOnly )
        {
            List l;
            if (isLocalOnly) {
                l = localList;
            } else {
                l = list;
            }
            // An absent or empty list yields null instead of an empty array, which the have*
            // methods rely on.
            if ((l != null) && !(l.isEmpty())) {
                ClientRequestInterceptor[] cri =
                    new ClientRequestInterceptor[ l.size() ];
                l.toArray( cri );
                return cri;
            }
            return null;
        }

        public ServerRequestInterceptor[] getServerInterceptors(
            boolean isLocalOnly )
        {
            List l;
            if (isLocalOnly) {
                l = localList;
            } else {
                l = list;
            }
            if ((l != null) && !(l.isEmpty())) {
                ServerRequestInterceptor[] sri =
                    new ServerRequestInterceptor[ l.size() ];
                l.toArray( sri );
                return sri;
            }
            return null;
        }

        /**
         * IOR interceptors have no local variant, so only the main list is converted.
         */
        public IORInterceptor[] getIORInterceptors() {
            if ((list != null) && !(list.isEmpty())) {
                IORInterceptor[] iri = new IORInterceptor[ list.size() ];
                list.toArray( iri );
                return iri;
            }
            return null;
        }
    }

}
