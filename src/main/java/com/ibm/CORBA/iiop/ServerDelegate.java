package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.CacheFactories;
import com.ibm.jtc.orb.map.ConcurrentCache;
import com.ibm.jtc.orb.map.MapFactories;
import com.ibm.jtc.orb.map.MappingFactory;
import com.ibm.rmi.corba.ServantObjectImpl;
import com.ibm.rmi.corba.ServerRequestImpl;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.corba.TransientObjectManager;
import com.ibm.rmi.corba.UserKeyImpl;
import com.ibm.rmi.iiop.CancelRequestException;

import java.rmi.Remote;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DynamicImplementation;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableServer.POA;

/**
 * ServerSubcontract implementation for IIOP. It maintains its own object
 * manager; the ServerId is the one returned by ORB.getServerId.
 */
public class ServerDelegate implements ServerSubcontract
{
    private static final String CLASS = ServerDelegate.class.getName();

    private static final class ClientSubcontractMappingFactory implements MappingFactory {

        private static final String CLASS = ClientSubcontractMappingFactory.class.getName();

        /** Underlying cache where ClientDelegate objects are stored, keyed by ObjectKey. */
        private final ConcurrentCache /* <ObjectKey, Object> */ cache =
            CacheFactories.CONCURRENT_WEAK.create(MapFactories.CONCURRENT_HASH);

        /** ServerDelegate that created this factory and is also used to create ClientDelegates. */
        private final ServerDelegate serverDelegate;

        /**
         * Constructor.
         * @param serverDelegate
         */
        ClientSubcontractMappingFactory(ServerDelegate serverDelegate) {
            this.serverDelegate = serverDelegate;
        }

        /*
         * @see com.ibm.jtc.orb.map.MappingFactory#get(java.lang.Object)
         */
        @Override
        public Object get(Object request) {
            // The request is a two-element array: the IOR at index 0 and the servant at index 1.
            Object[] r = (Object[])request;
            return get((com.ibm.rmi.IOR) r[0], r[1]);
        }

        /**
         * Gets the currently mapped <code>ClientDelegate</code> for the provided <code>ior</code>.
         * @param ior Used as key for mapping lookup and entry creation if necessary.
         * @param servant
         * @return Returns the mapped <code>ClientDelegate</code>.
         */
        public com.ibm.rmi.corba.ClientSubcontract get(com.ibm.rmi.IOR ior, Object servant) {
            final ObjectKey objectKey = ior.getProfile().getObjectKeyObject();
            final Object key = objectKey;

            Object value = this.cache.get(key);

            boolean found = true;

            // Only a FutureEntry leads to creation; any other value is treated as an existing
            // ClientDelegate and is rebound to the servant below.
            if (value instanceof Cache.FutureEntry) {

                Cache.FutureEntry entry = (Cache.FutureEntry)value;

                // Locking the entry means concurrent callers for the same ObjectKey create at most
                // one ClientDelegate; the others see the stored value once they get the lock.
                synchronized (entry) {

                    value = entry.get();

                    // If value is null, create a ClientDelegate and cache it
                    if (null == value) {
                        // A fresh delegate already received the servant through setOrb, so it
                        // skips the setServant call below. If the created object is not a
                        // ClientDelegate, value stays null and null is returned.
                        found = false;
                        com.ibm.rmi.corba.ClientSubcontract cs = this.serverDelegate.createClientSubcontract(ior, servant);
                        if (cs instanceof ClientDelegate) {
                            if (Trc.enabled(Trc.DISPATCH)) Trc.info(Trc.FINER, "Caching created ClientDelegate", CLASS, "get:855");
                            value = entry.get(cs);
                        } else {
                            Trc.ffdc("Unexpected ClientSubcontract type: " + Trc.clz(cs), CLASS, "get:861");
                        }
                    }

                }

            }

            // If value was found in the cache, reset the servant so that the ClientDelegate is usable
            if (found) {
                // A cached delegate may still hold the servant it was created with; it is rebound
                // so it points at the servant of this call.
                if (Trc.enabled(Trc.DISPATCH)) Trc.info(Trc.FINER, "Re-using cached ClientDelegate", CLASS, "get:869");
                ((ClientDelegate)value).setServant(servant, this.serverDelegate);
            }

            return (com.ibm.rmi.corba.ClientSubcontract)value;
        }

    }

    /** Determines whether the runtime class declares the public method {@link #constructSystemKey(UserKey)} */
    private boolean hasNewConstructSystemKey = false;

    // parameter types of constructSystemKey(UserKey), looked up on the runtime class
    private final static Class[] cskArgs = { UserKey.class };

    public ServerDelegate() {
        try {
            // getDeclaredMethod sees only methods declared by the runtime class itself, not
            // inherited ones, so a subclass that does not redeclare constructSystemKey(UserKey)
            // leaves the flag false and createObjref takes the byte[] path. When the method is
            // absent it throws rather than returning null, which the empty catch turns into false.
            hasNewConstructSystemKey = (null != getClass().getDeclaredMethod("constructSystemKey", cskArgs));
        } catch (Exception e) {
            //ignore - we already set false.
        }
    }

    /**
     * Contains the SubcontractId of this ServerSubcontract.
     */
    protected int id;

    /**
     * Contains a reference to the ORB.
     */
    protected ORB orb;

    /**
     * Contains a reference to an object manager.
     */
    protected com.ibm.rmi.corba.ObjectManagerInterface objectManager;

    /**
     * MappingFactory to find/create ClientSubcontract objects.
     */
    private final ClientSubcontractMappingFactory clientSubcontractMappingFactory = new ServerDelegate.ClientSubcontractMappingFactory(this);

    //
    // PMI hook
    //
    private PMIPlugin pmiServer;

    //
    // Asynchronous servant hook
    //
    protected AsynchronousServantPlugin asynchPlugin;

    /**
     * Get and cache PMI server interface.
     */
    private void pmiInit() {
        this.pmiServer = orb.getPMIServer();
    }

    //
    // Asynchronous servant hook
    //
    private void asynchPluginInit() {
        this.asynchPlugin = orb.getAsynchronousServantPlugin();
    }

    /**
     * Returns the SubcontractId of this ServerSubcontract.
     * @return int a SubcontractId.
     */
    public final int getId() {
        return this.id;
    }

    /**
     * Sets the SubcontractId for this ServerSubcontract.
     * @param id the SubcontractId.
     */
    public final void setId(int id) {
        this.id = id;
    }

    /**
     * Returns the orb associated with this ServerSubcontract.
     * @return the ORB.
     */
    public final ORB getOrb() {
        return this.orb;
    }

    /**
     * Sets the ORB associated with this ServerSubcontract.
     * @param orb an ORB.
     */
    public final void setOrb(ORB orb) {
        // The orb must be assigned first, because each of the three init calls reads it.
        this.orb = orb;
        pmiInit();
        setObjectManager();
        asynchPluginInit();
    }

    /**
     * Sets the ObjectManager to be used by this ServerSubcontract.
     * The default is a TransientObjectManager instance.
     */
    protected void setObjectManager() {
        // An object manager set before setOrb, by a subclass or an earlier call, is kept; only a
        // null one gets the default.
        if (this.objectManager == null)
            this.objectManager = new com.ibm.rmi.corba.TransientObjectManager();
    }

    /**
     * Find the ClientSubcontract associated with this ServerSubcontract.
     * @return the associated ClientSubcontract.
     */
    public Class getClientSubcontractClass() {
        return ClientDelegate.class;
    }

    /**
     * Checks that the servant identified by the key exists in this server.
     * @param key the objectKey.
     * @return always null.
     */
    public IOR locate(ObjectKey key) {
        // Returns null on success; a foreign server id or a missing servant throws
        // OBJECT_NOT_EXIST with COMPLETED_NO.
        final int serverId = key.getServerId();
        if (serverId != this.orb.getServerId()) {
            throw new OBJECT_NOT_EXIST("BAD_SERVER_ID (1) for " + key,
                                       1229126658,
                                       CompletionStatus.COMPLETED_NO);
        }

        Object servant = this.getServant(key);
        if (servant == null) {
            throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (2) for " + key,
                                       1229126674,
                                       CompletionStatus.COMPLETED_NO);
        }

        return null;
    }

    /**
     * @return always true.
     */
    public boolean isServantSupported() {
        return true;
    }

    /**
     * Look up the servant associated with the key arg.
     * @param key identifies the servant to be found.
     * @return an Object.
     */
    public Object getServant(ObjectKey key) {
        Object servant = null;
        // Unlike locate, a foreign server id yields null here rather than an exception.
        if (key.getServerId() == this.orb.getServerId()) {
            servant = objectManager.lookupServant(key.getUserKeyObject());
        }

        return servant;
    }

    /**
     * Find the servant associated with the specified request.
     */
    private Object getServantForRequest(Request req)
    {
        // [PMI]
        final long value;
        long start = 0L;
        // Timing happens only when PMI is present. A failed lookup throws before anything is
        // reported. For example, a start of 1000 ms and an end of 1003 ms posts 3.
        if (this.pmiServer != null)		start = System.currentTimeMillis();

        final ObjectKey key = req.getObjectKeyObject();
        int serverId = key.getServerId();
        final int thisServerId = this.orb.getServerId();

        if (serverId != thisServerId)
        {
            if (Trc.enabled(Trc.DISPATCH))
                Trc.complete(Trc.FINER, "OBJECT_NOT_EXIST - BAD_SERVER_ID (2)", new Object[] {Integer.valueOf(serverId),Integer.valueOf(thisServerId),key}, CLASS, "getServantForRequest:381");

            throw new OBJECT_NOT_EXIST ("BAD_SERVER_ID (2) for " + key,
                                        1229126659, CompletionStatus.COMPLETED_NO);
        }

        Object servant = objectManager.lookupServant(key.getUserKeyObject());
        if (null == servant)
        {
            if (Trc.enabled(Trc.DISPATCH))
                Trc.complete(Trc.FINER, " OBJECT_NOT_EXIST - SERVANT_NOT_FOUND (1)", key, CLASS, "getServantForRequest:394");
            throw new OBJECT_NOT_EXIST ("SERVANT_NOT_FOUND (1) for " + key,
                                        1229126673, CompletionStatus.COMPLETED_NO);
        }

        // [PMI]
        if (this.pmiServer != null) {
            value = System.currentTimeMillis();
            this.pmiServer.postObjectReferenceLookup(value - start);
    }

        return servant;
    }

    /**
     * Dispatches a request to its servant.
     * @return the response, or null if the request was stalled.
     */
    public ServerResponse dispatch(ServerRequest req)
    {
        if (Trc.enabled(Trc.DISPATCH)) Trc.begin(Trc.FINE, CLASS, "dispatch:426");

        com.ibm.rmi.pi.ServerRequestInfoImpl info = null;
        ServerResponse cr = null;
        Object servant = null;
        com.ibm.rmi.pi.InterceptorManager mgr = null;
        com.ibm.rmi.corba.ClientSubcontract sd = null;
        ServantObjectImpl so = null;

        com.ibm.rmi.iiop.ServerRequestReader sr = (com.ibm.rmi.iiop.ServerRequestReader)req;

        try
        {
            mgr = (com.ibm.rmi.pi.InterceptorManager)this.orb.getInterceptorManager();
            if (mgr.haveServerInterceptors())
            {
                // Any interceptor failure is raised here, before servant lookup, so no request
                // counter is taken.
                sr.throwInterceptorException(); // This may rethrow any
                //fatal exception
            }

            final String op = sr.getOperationName();

            // This call may throw an exception;
            servant = getServantForRequest(sr);

            // The servant must be an ObjectImpl whose delegate is a ClientSubcontract. Otherwise
            // the ClassCastException is caught below and answered as UNKNOWN.
            sd = (com.ibm.rmi.corba.ClientSubcontract) ((org.omg.CORBA.portable.ObjectImpl)servant)._get_delegate();
            so = sd.getServant();
            //
            // a negative count means the servant is already gone
            if (sd.incrementRequestCounter() < 0) {
                if (Trc.enabled(Trc.DISPATCH))
                    Trc.complete(Trc.FINE,
                             " OBJECT_NOT_EXIST - SERVANT_NOT_FOUND (3)" + servant.getClass().getName(), CLASS, "dispatch:458");
                throw new OBJECT_NOT_EXIST ("SERVANT_NOT_FOUND (3) for " + servant.getClass().getName() + "." + op,
                                            1229126675, CompletionStatus.COMPLETED_NO);
            }

            // discard the remaining service contexts
            sr.consumeServiceContexts();

            //
            // Asynchronous servant hook.
            //
            // If asynch. servant and message not yet stalled ... then stall message.
            if ( ( this.asynchPlugin != null )
              && ( this.asynchPlugin.isAsynchServant( so.servant ) )
              && ( sr.needsDelayedProcessing() == false /* not yet stalled */ ) ) {
                Object[] info2 = new Object[ 2 ];
                info2[ 0 ] = this.getOrb();
                info2[ 1 ] = sr;
                if ( this.asynchPlugin.shouldRequestBeStalled( op,
                                                               so.servant,
                                                               (org.omg.CORBA.portable.InputStream)sr,
                                                               info2 ) ) {
                    sr.setDelayedProcessing( true ); // stall message
                    if (Trc.enabled(Trc.DISPATCH)) Trc.complete(Trc.FINE, "Stalling request=" + sr.getRequestId() + ", operation=" + sr.getOperationName(), CLASS, "dispatch:480");
                    // A stalled request returns null with no response. The finally block still
                    // decrements the counter. When the request is dispatched again,
                    // needsDelayedProcessing is true, so it is not stalled a second time.
                    return null;
                }
            }

            if (mgr.haveServerInterceptors())
            {
                info = sr.getServerRequestInfo();
                mgr.setThreadCurrent(info.getRequestCurrent());
            }

            // The post-invoke data, including the tag from preinvoke, is registered before any
            // dispatch branch runs, so doPostinvoke receives that tag.
            sr.setPostInvoke(this, null, servant,
                             doPreinvoke(servant, op));

            if (SpecialMethod.isSpecialMethod(op))
                cr = dispatchSpecialMethod(mgr, info, op, servant, sr);
            else if (servant instanceof InvokeHandler)
            {
                InvokeHandler sk = (InvokeHandler)servant;

                //
                // Asynchronous servant hook.
                //
                // If already stalled and message officially taken off wait q ... then get asynch invoke handler.
                if ( ( this.asynchPlugin != null )
                  && ( sr.needsDelayedProcessing() == true /* stalled */ ) ) {
                    sr.setDelayedProcessing( false ); // unstall message
                    sk = sr.getAsynchronousInvokeHandler(); // get asynch invoke handler
                }

                cr = dispatchInvokeHandler(mgr, info, op, servant, sr, sk);
            }
            else
                cr = dispatchDynamic(mgr, info, op, servant, sr);
        }
        catch (CancelRequestException e)
        {
            // Cancellation propagates to the caller and is never turned into a reply; this catch
            // must stay ahead of the Throwable catch.
            throw e;
        }
        catch (org.omg.CORBA.portable.UnknownException ue)
        {
            // An exception thrown from this catch is not caught by the sibling catches below. A
            // wrapped cancel or forward wrapper therefore leaves dispatch, while a
            // ForwardRequestWrapper thrown directly becomes a location-forward reply.
            if (ue.originalEx instanceof CancelRequestException)
                throw (CancelRequestException)ue.originalEx;

            if ( ue.originalEx instanceof com.ibm.rmi.pi.ForwardRequestWrapper )
                throw (com.ibm.rmi.pi.ForwardRequestWrapper)ue.originalEx;

            Trc.ffdc(ue.originalEx, CLASS, "dispatch:525");

            cr = ((com.ibm.rmi.iiop.ServerRequestReader)req).createUnknownExceptionResponse(ue);
        }
        catch (ThreadDeath td)
        {
            // Rethrown so the catch below does not swallow it and the
            // thread terminates normally.
            throw td;
        }
        catch (Throwable t)
        {
            Trc.ffdc(t, CLASS, "dispatch:533");

            if (t instanceof org.omg.CORBA.SystemException)
                cr = ((com.ibm.rmi.iiop.ServerRequestReader)req).createSystemExceptionResponse((org.omg.CORBA.SystemException)t);
            else if (t instanceof ForwardRequest)
            {
                final org.omg.CORBA.Object servant2 = ((ForwardRequest)t).forward;
                // A ForwardRequest becomes a location-forward reply to the IOR of the forward
                // target.
                cr = ((com.ibm.rmi.iiop.ServerRequestReader)req).createLocationForward(this.orb.objectToIOR(servant2));
            }
            else if (t instanceof com.ibm.rmi.pi.ForwardRequestWrapper)
            {
                final org.omg.CORBA.Object servant2 = ((com.ibm.rmi.pi.ForwardRequestWrapper)t).forward.forward;
                cr = ((com.ibm.rmi.iiop.ServerRequestReader)req).createLocationForward(this.orb.objectToIOR(servant2));
            }
            else
            {
                // If the reply already carries an exception, an UNKNOWN system exception is sent
                // instead of an UnknownException reply.
                if ( ((com.ibm.rmi.iiop.ServerRequestReader)req).hasException() ) {
                    UNKNOWN systemEx = new UNKNOWN(t.toString());
                    systemEx.initCause(t);
                    cr = ((com.ibm.rmi.iiop.ServerRequestReader)req).createSystemExceptionResponse(systemEx);
                } else {
                    UnknownException ue = new UnknownException(t);
                    ue.initCause(t);
                    cr = ((com.ibm.rmi.iiop.ServerRequestReader)req).createUnknownExceptionResponse(ue);
                }
            }
        }
        finally
        {
            // Only decrement if we have incremented the thread counter
            if ((servant != null) && (sd != null) & (so != null))
                sd.decrementRequestCounter(so);
        }

        if (Trc.enabled(Trc.DISPATCH)) Trc.complete(Trc.FINE, CLASS, "dispatch:566");
        return cr;
    }

    private ServerResponse dispatchSpecialMethod(com.ibm.rmi.pi.InterceptorManager mgr, com.ibm.rmi.pi.ServerRequestInfoImpl info, String op, Object servant, com.ibm.rmi.iiop.ServerRequestReader sr) throws Throwable {
        ServerResponse cr = null;
        if (Trc.enabled(Trc.DISPATCH)) Trc.begin2(Trc.FINE, op, servant.getClass().getName(), CLASS, "dispatchSpecialMethod:590");
        if (mgr.haveServerInterceptors())
        {
            info.setTarget(servant);
            mgr.iterateReceiveRequest(info);
        }
        cr = SpecialMethod.getSpecialMethod(op).invoke(servant, sr);
        if (Trc.enabled(Trc.DISPATCH)) Trc.complete(Trc.FINE, CLASS, "dispatchSpecialMethod:603");
        return cr;
    }

    private ServerResponse dispatchInvokeHandler(com.ibm.rmi.pi.InterceptorManager mgr, com.ibm.rmi.pi.ServerRequestInfoImpl info, String op, Object servant, com.ibm.rmi.iiop.ServerRequestReader sr, InvokeHandler sk) throws Throwable {
        ServerResponse cr = null;
        if (Trc.enabled(Trc.DISPATCH)) Trc.begin2(Trc.FINE, op, servant.getClass().getName(), CLASS, "dispatchInvokeHandler:624");
        if (mgr.haveServerInterceptors())
        {
            info.setTarget(servant);
            mgr.iterateReceiveRequest(info);
        }

        if (Trc.enabled(Trc.DISPATCH)) Trc.info(Trc.FINE, op, servant.getClass().getName(), CLASS, "dispatchInvokeHandler:635", " _invoke");
        cr = (ServerResponse) sk._invoke(op,
                                         (InputStream) sr,
                                         sr);
        if (Trc.enabled(Trc.DISPATCH)) Trc.complete(Trc.FINE, CLASS, "dispatchInvokeHandler:643");
        return cr;
    }

    private ServerResponse dispatchDynamic(com.ibm.rmi.pi.InterceptorManager mgr, com.ibm.rmi.pi.ServerRequestInfoImpl info, String op, Object servant, com.ibm.rmi.iiop.ServerRequestReader sr) throws Exception {
        ServerResponse cr = null;
        if (Trc.enabled(Trc.DISPATCH)) Trc.begin2(Trc.FINE, op, servant.getClass().getName(), CLASS, "dispatchDynamic:666");
        ServerRequestImpl s = new ServerRequestImpl(sr, this.orb, mgr, info, servant);
        DynamicImplementation di = (DynamicImplementation)servant;
        InputStream is = (InputStream)sr;

        if (Trc.enabled(Trc.DISPATCH)) Trc.info(Trc.FINE, op, servant.getClass().getName(), CLASS, "dispatchDynamic:678 invoke");
        di.invoke(s);

        // A null result means the dynamic servant set no exception, so the reply parameters are
        // marshalled. Otherwise the exception's type id decides between a system-exception reply
        // and a user-exception reply.
        org.omg.CORBA.Any _exception = s.checkResultCalled();

        if (_exception == null)
        {
            cr = sr.createResponse(null);
            s.marshalReplyParams((OutputStream)cr);
        }
        else if (com.ibm.rmi.util.Utility.isSystemException(
                     _exception.type().id()))
        {
            cr = sr.createSystemExceptionResponse(
                    com.ibm.rmi.util.Utility.readSystemException(
                        _exception.create_input_stream()));
        }
        else
        {
            cr = sr.createUserExceptionResponse();
            _exception.write_value((OutputStream)cr);
        }
        if (Trc.enabled(Trc.DISPATCH)) Trc.complete(Trc.FINE, CLASS, "dispatchDynamic:712");
        return cr;
    }

	/**
	 * Deletes the object from the servant manager's database.
	 * Subsequent requests for the object will receive an Exception.
	 * @param objref the reference to the object to be removed.
	 */
    public void destroyObjref(Object objref) {
        com.ibm.rmi.corba.ClientSubcontract sd = (com.ibm.rmi.corba.ClientSubcontract) ((org.omg.CORBA.portable.ObjectImpl)objref)._get_delegate();
        // The key comes from profile 0 of the marshalled IOR. The servant is deleted from the
        // object manager before the delegate is unexported.
        ObjectKey sk = sd.marshal().getProfile(0).getObjectKeyObject();

        objectManager.deleteServant(sk.getUserKeyObject());
        sd.unexport();
    }

    /**
     * Returns an object with an associated ClientSubcontract.
     * @param key the UserKey of the Object, or null to store the servant.
     * @param servant the servant associated with the objref.
     * @param profile an optional Profile.
     * @return an object reference to the servant.
     */
    public Object createObjref(UserKey key, Object servant, Profile profile)
    {
        if (Trc.enabled(Trc.DISPATCH)) Trc.begin(Trc.FINER, CLASS, "createObjref:764");

        ObjectKey objectKey;
        final ObjectImpl object = (ObjectImpl)servant;
        final String typeId = getImplId(object);

        // A null key means the servant has no key yet; the object manager stores it and supplies
        // one.
        if (null == key)
            key = this.objectManager.storeServant(servant);

        // use constructSystemKey(UserKey) only if the runtime class declares it
        if (hasNewConstructSystemKey)
            objectKey = constructSystemKey(key);
        else
            objectKey = new ObjectKey(constructSystemKey(key.getBytes()));

        // IIOP ior creation
        com.ibm.rmi.corba.ClientSubcontract delegate;
        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(this.orb, typeId, profile, objectKey, servant);
        // The delegate is shared through the cache by ObjectKey, so two object refs with the same
        // key get the same delegate, rebound to the latest servant.
        delegate = this.clientSubcontractMappingFactory.get(ior, servant);
        object._set_delegate(delegate);

        if (Trc.enabled(Trc.DISPATCH)) Trc.complete(Trc.FINER, CLASS, "createObjref:794");
        return object;
    }

    /**
     * Creates a <code>ClientSubcontract</code> to associate with the IOR.
     * @param ior
     * @param servant
     * @return Returns a newly created <code>ClientSubcontract</code> instance.
     */
    private com.ibm.rmi.corba.ClientSubcontract createClientSubcontract(com.ibm.rmi.IOR ior, Object servant) {
        com.ibm.rmi.corba.ClientSubcontract delegate;

        try {
            // The class returned by getClientSubcontractClass needs a no-argument constructor. Any
            // failure here or in setOrb becomes OBJ_ADAPTER with COMPLETED_NO.
            delegate = (com.ibm.rmi.corba.ClientSubcontract)this.getClientSubcontractClass().newInstance();
            delegate.setOrb(this.orb, ior, servant, this);
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "createClientSubContract:899");
            throw new OBJ_ADAPTER ("ORB_CONNECT_ERROR (8) " + e.getMessage(),
                                   1229126546, CompletionStatus.COMPLETED_NO);
        }

        return delegate;
    }

    /**
     * Builds the system ObjectKey for the given user key.
     * @param userKey the key to be used to generate the objectKey.
     * @return an ObjectKey.
     */
    public ObjectKey constructSystemKey(UserKey userKey) {
        return constructSystemKey(userKey, null/*byteArray*/);
    }
    protected byte[] constructSystemKey(byte[] keyArr) {
        final UserKey userKey = new UserKeyImpl(keyArr);
        final ObjectKey sysKey = constructSystemKey(userKey, null/*byteArray*/);
        return sysKey.getBytes();
    }
    /**
     * The server id written into the key is what locate, getServant and getServantForRequest
     * compare with orb.getServerId(), so keys built under another server id are rejected there.
     */
    protected ObjectKey constructSystemKey(UserKey userKey, byte[] key) {
        // Default SubcontractId
        return new ObjectKey(1280131657,
                             this.id, this.orb.getServerId(),
                             userKey, key);
    }

    private static String getImplId(ObjectImpl impl) {
        // The first repository id becomes the IOR type id. An empty _ids() array throws
        // ArrayIndexOutOfBoundsException.
        final String[] ids = impl._ids();
        final String id = ids[0];
        return id;
    }

    protected Profile getServerIIOPProfile() {
        return this.orb.getServerIIOPProfile();
    }

    public Object doPreinvoke(Object servant, String op) {
        return this.objectManager.preinvoke(servant, op);
    }

    public void doPostinvoke(POA poa, ObjectKey oKey, Object servant, Object tag, String op) {
        // Only the tag from doPreinvoke is passed on; the other arguments are not used here.
        this.objectManager.postinvoke(tag);
    }

    /**
     * Unexports all servants held by a TransientObjectManager.
     */
    public void destroyAllServants() {
        if (Trc.enabled(Trc.DISPATCH)) Trc.begin(Trc.FINER, CLASS, "destroyAllServants");
        // The check is for the exact class, so a subclass of TransientObjectManager is skipped
        // entirely.
        if (this.objectManager.getClass() == TransientObjectManager.class) {
            final TransientObjectManager om = (TransientObjectManager)this.objectManager;
            Remote remote[] = om.getAllServants();

            // unexport each servant
            for (int i = 0; i < remote.length; i++) {
                // Null slots are skipped. A servant that is already unexported only logs a
                // warning, and the loop continues with the rest.
                if (remote[i] != null) {
                    try {
                        javax.rmi.PortableRemoteObject.unexportObject(remote[i]);
                    } catch (java.rmi.NoSuchObjectException e) {
                        if (Trc.enabled()) Trc.warn(e, CLASS, "destroyAllServants:1008");
                    }
                }
            }
        }
        if (Trc.enabled(Trc.DISPATCH)) Trc.complete(Trc.FINER, CLASS, "destroyAllServants");
    }

}
