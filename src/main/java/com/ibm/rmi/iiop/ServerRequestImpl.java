/*
 * Represents one incoming server-side request: the servant reads its arguments from this input
 * stream, and the same object builds the reply objects that go back to the client. The
 * connection-backed constructor wraps a received RequestMessage. The operation-only constructor
 * has none, so any method that needs connection details fails through checkServerRequestIntegrity.
 * consumeServiceContexts first applies the client's service contexts to the connection, and
 * runInterceptors runs the receive-context interceptors, holding any failure until
 * throwInterceptorException rethrows it. The create* methods build ServerResponseImpl objects
 * inside privileged blocks, adding exception service contexts to the connection's reply list.
 * setPostInvoke stores the state that callPostInvoke later hands to the delegate.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableServer.POA;

public class ServerRequestImpl
    extends IIOPInputStream
    implements ServerRequestReader
{
    /**
     * Class name passed to every Trc trace and FFDC call as the source class.
     */
    private static final String CLASS = ServerRequestImpl.class.getName();

    // This is the message instance that was the
    // source of the unmarshalled data in our CORBA stream
    final private RequestMessage request;
    
    // This may be either the RequestMessage or a PseudoRequestMessage,
    // used so that we can set service contexts and get the operation name
    final private PseudoRequestMessage pseudoRequest;

    /**
     * Each stream is cached by createReply or createExceptionReply, so repeated calls return the
     * same stream; close clears only replyStream.
     */
    OutputStream replyStream, exceptionReplyStream;

    /**
     * Stays null unless runInterceptors found server interceptors; getServerRequestInfo and
     * getInterceptorInfo both return it as is.
     */
    protected ServerRequestInfoImpl interceptorInfo;
    /**
     * Whatever runInterceptors caught; hasException tests it and throwInterceptorException
     * rethrows it unchanged.
     */
    private Throwable interceptorException = null;

    /**
     * sd, poa, servant and cookie are set together by setPostInvoke; callPostInvoke does nothing
     * while sd is still null.
     */
    private ServerDelegate sd;
    private boolean responseDone = false;
    private Object cookie;
    private POA poa;
    private Object servant;
    /**
     * Holds the first response given to cancelFirstResponse; each later call cancels this one.
     */
    private ServerResponseImpl firstResponse = null;
    private boolean needsDelayedProcessing = false;
    
    private InvokeHandler asynchRequestInvokeHandler = null;

    /**
     * Both request and pseudoRequest refer to the same received message, so the operation name and
     * service contexts come from it.
     */
    ServerRequestImpl(Connection conn, byte _headerBuf[], 
                      RequestMessage request,
                      int readBeforeBufferSize) 
        throws IOException 
    {
        super(conn, _headerBuf, request, readBeforeBufferSize);

        setConnectionType((byte) 2);
        this.request = request;
        this.pseudoRequest = this.request;
    }

    /**
     * With request null, isConnectionless is true, and every accessor that calls
     * checkServerRequestIntegrity throws INTERNAL instead of reading a message.
     */
    public ServerRequestImpl( String op, boolean response )
    {
        this.request = null; // no request message
        this.pseudoRequest = new PseudoRequestMsgImpl( op, response);
    }

    /**
     *  Runs the server receive-context interceptors, keeping any
     *  exception they throw for later
     */
    public void runInterceptors() {
	// The ORB must be the com.ibm.rmi.corba.ORB subclass, or the cast throws ClassCastException.
	InterceptorManager mgr = 
	    (InterceptorManager) ((com.ibm.rmi.corba.ORB)this.orb()).getInterceptorManager();
	
	// Without server interceptors, interceptorInfo stays null and no exception can be recorded.
	if ( mgr.haveServerInterceptors() ) {
	    // Catching every Throwable defers the failure, so the caller can check hasException and
	    // rethrow at a point of its choosing.
	    try {
		    interceptorInfo = (ServerRequestInfoImpl)
			mgr.createServerInfo(this, this.request,
					     this.getConnection().getConnectionData(),
					     false);
			
		    mgr.iterateReceiveContext(interceptorInfo);
	    }

	    catch (Throwable ex) {
		interceptorException = ex;
	    }
        }
    }

    /**
     * Does nothing when runInterceptors recorded no failure.
     */
    public void throwInterceptorException() throws Throwable {
	if (interceptorException != null) {
	    throw interceptorException;
	}
    }

    public boolean hasException() {
	return interceptorException != null;
    }

    // methods derived from ServerRequest interface in ServerRequestReader

    public int getRequestId() {
        // The check comes before request is used, because request is null for a connectionless
        // request.
        checkServerRequestIntegrity("getRequestId");
        return request.getRequestId();
    }

    public boolean isOneWay() {
        // Reads from pseudoRequest, so it works for both constructors.
        return ! pseudoRequest.isResponseExpected();
    }

    public boolean isConnectionless() {
        // Connectionless depends only on request being null, which only the operation-only
        // constructor sets.
        return (this.request == null);
    }

    public ServiceContext[] getServiceContextList() {
        return pseudoRequest.getServiceContextList();
    }

    public ServiceContext getServiceContext(int serviceId) {
        return pseudoRequest.getServiceContext(serviceId);
    }

    public boolean setServiceContext(ServiceContext sc, boolean allowModification) {
        return pseudoRequest.setServiceContext(sc, allowModification);
    }

    public String getOperationName() {
        return pseudoRequest.getOperation();
    }

    public ObjectKey getObjectKeyObject() {
        checkServerRequestIntegrity("getObjectKeyObject");
        return request.getObjectKeyObject();
    }

    public byte[] getObjectKey() {
        checkServerRequestIntegrity("getObjectKey");
        // Returns the bytes of the same ObjectKey that getObjectKeyObject returns.
        return request.getObjectKeyObject().getBytes();
    }

    public byte[] getAdapterId() {
        checkServerRequestIntegrity("getAdapterId");
        return request.getAdapterId();
    }

    public byte getGIOPMajor() {
        checkServerRequestIntegrity("getGIOPMajor");
        return request.getGIOPMajor();
    }

    public byte getGIOPMinor() {
        checkServerRequestIntegrity("getGIOPMinor");
        return request.getGIOPMinor();
    }

    /**
     * *** PI init point for serviceContextLists ***
     */
    public ServerResponse createResponse(final ServiceContext[] svc) {
	// The response is built inside AccessController.doPrivileged, so it runs with this code's own
	// permissions rather than those of the callers on the stack.
	ServerResponseImpl svcResponse = (ServerResponseImpl)
	    AccessController.doPrivileged(
	      new PrivilegedAction() {
		public Object run() { return new ServerResponseImpl(ServerRequestImpl.this, svc); }
	    }
	);

        // The flag is set only for a non-null list; under the channel framework the reply list is
        // null, so createReply leaves it unset.
        if (svc != null)
            svcResponse.setReplyHasInitialContexts();

        return svcResponse;
    }

    public OutputStream createReply() {
        // Created once; later calls return the cached stream even if the connection's reply
        // contexts have changed since.
        if (replyStream == null)
            replyStream = (OutputStream)createResponse(getServiceContextReplyList());
        return replyStream;
    }

    public OutputStream createExceptionReply() { 
        // Cached like replyStream, so a second call does not build a second user-exception
        // response.
        if (exceptionReplyStream == null)
            exceptionReplyStream = (OutputStream)createUserExceptionResponse();
        return exceptionReplyStream;
    }

    /** *** PI init point for user service contexts *** */
    public ServerResponse createUserExceptionResponse() {
	ServerResponseImpl svcResponse = (ServerResponseImpl)
	    AccessController.doPrivileged(
	      new PrivilegedAction() {
		public Object run() { 
		    // Passes the connection's reply list but, unlike createResponse, never sets the
		    // initial-contexts flag.
		    return new ServerResponseImpl(ServerRequestImpl.this, getServiceContextReplyList(), true); 
                }
	    }
	);

        return svcResponse;
    }

    /**
     * For an UnknownException, we manage two things:
     * a) the reply status as an UNKNOWN system exception
     * b) the service context to hold the original exception
     */
    public ServerResponse createUnknownExceptionResponse(UnknownException ex) 
    {
        // return an UNKNOWN system exception with new service contexts
        ServiceContext[] oldSC = getServiceContextReplyList();
	final ServerRequestReader reader = this;
        // The replacement UNKNOWN keeps the original message text and reports completion as maybe.
        final SystemException sysEx = new UNKNOWN("Unknown exception:" + ex.getMessage(),
                1229127302, CompletionStatus.COMPLETED_MAYBE);

        // set up streams for writing 
        try {
	    // A separate encapsulation stream that uses this request's GIOP version and connection.
	    EncoderOutputStream out = (EncoderOutputStream)
		AccessController.doPrivileged(
		  new PrivilegedAction() {
		    public Object run() { 
		        return new EncoderOutputStream(orb(),
                            getGIOPMajor(), getGIOPMinor(),conn); 
                    }
		  }
	    );

            out.setMode((byte) 1);
            // The byte-order flag is written first so the receiver can decode the encapsulated
            // bytes.
            out.putEndian();

            // The original exception is marshalled as a value, and its bytes become the data of
            // the first added context.
            out.write_value(ex.originalEx);
            byte[] exBuf = out.toByteArray();
            out.releaseBuffer();

            // oldSC == null is permitted - will return array with just very
            // small exception context
            int oldSCLen = oldSC == null ? 0 : oldSC.length;
            
            // The list grows by two slots. Three existing contexts give an array of 5, with
            // indices 0 to 2 copied and 3 and 4 filled below; a null or empty list gives an array
            // of 2.
            if (oldSCLen == 0) {
                oldSC = new ServiceContext[2];
            }
            else {
                ServiceContext[] tmp = oldSC;
                oldSC = new ServiceContext[oldSCLen + 2];
                System.arraycopy(tmp, 0, oldSC, 0, oldSCLen);
            }
            
            // 9: runtime exception service context
            oldSC[oldSCLen] = com.ibm.CORBA.iiop.ORB.createServiceContext(9, exBuf); 

            // The second added slot holds the detail text built from the original exception, not
            // from the UNKNOWN wrapper.
            oldSC[oldSCLen + 1] = createExceptionDetailMessage(ex.originalEx);

        } catch (ThreadDeath td) {
            // ThreadDeath is rethrown so the catch of Throwable below does not swallow a thread
            // stop.
            throw td;
        } catch (Throwable t) {
            // Any other failure is only recorded, and the response is still built from whatever
            // oldSC holds at that moment.
            Trc.ffdc(t, CLASS, "createUnknownExceptionResponse:334");
        }
        
	// Copied into a final local so the privileged inner class can capture it.
	final ServiceContext[] ctx = oldSC;
	ServerResponseImpl svcResponse = (ServerResponseImpl)
	    AccessController.doPrivileged(
	      new PrivilegedAction() {
		public Object run() { 
		    return new ServerResponseImpl(reader, ctx, sysEx); 
		}
	    }
	);
        // The system exception is written into the response body once the response exists.
        Utility.writeSystemException(sysEx, svcResponse );
        return svcResponse;
    }
    
    /** *** PI init point for exception service context *** */
    public ServerResponse createSystemExceptionResponse(final SystemException ex)
    {
        // just return a vanilla exception with a new service context
        ServiceContext[] oldReplySC = getServiceContextReplyList();

        // Two existing contexts give newSC a length of 3 with the detail message at index 2; a
        // null list gives a length of 1.
        int oldReplySCLen = oldReplySC == null ? 0 : oldReplySC.length;
	final ServiceContext[] newSC = new ServiceContext[oldReplySCLen + 1];            
        
	for (int i = 0; i < oldReplySCLen; i++)
            newSC[i] = oldReplySC[i];
	
        newSC[oldReplySCLen] = createExceptionDetailMessage(ex);

	ServerResponseImpl svcResponse = (ServerResponseImpl)
	    AccessController.doPrivileged(
	      new PrivilegedAction() {
		public Object run() { 
		    return new ServerResponseImpl(ServerRequestImpl.this, newSC, ex); 
		}
	    }
	);
        // Written after construction, as in createUnknownExceptionResponse.
        Utility.writeSystemException(ex, svcResponse);
        return svcResponse;
    }


    /**
     * Build the server-side trace text used in long exception details.
     */
    private String createLongExceptionDetails( Throwable t ) {

	// Host and id appear in both the start and end marker lines.
	String serverHost = ((com.ibm.CORBA.iiop.ORB)orb()).getORBServerHost();
	int  serverId   = ((com.ibm.CORBA.iiop.ORB)orb()).getServerId();

	StringWriter sw = new StringWriter();
	PrintWriter  pw = new PrintWriter( sw );

	// The leading newline puts the trace on its own line.
	pw.println();

	pw.print("\t>> SERVER (id=");
	// The id is printed in hex; a serverId of 31 prints as "1f", giving "\t>> SERVER (id=1f,
	// host=...) TRACE START:".
	pw.print(Integer.toHexString(serverId));
	pw.print(", host=");
	pw.print(serverHost);
	pw.println(") TRACE START:");
	pw.print("\t>>    ");
	pw.println(t);

	StackTraceElement[] elements = t.getStackTrace();

	// One line per stack frame, each prefixed with the tab marker so the frames stand out.
	for (int i = 0; i < elements.length; i++) {
	    pw.print("\t>>\t at ");
	    pw.println(elements[i].toString());
	}
	pw.print("\t>> SERVER (id=");
	pw.print(Integer.toHexString(serverId));
	pw.print(", host=");
	pw.print(serverHost);
	pw.println(") TRACE END.");

	pw.flush();

	return sw.toString();
    }

    /**
     * Create an exception service context with long or short details.
     */
    private ServiceContext createExceptionDetailMessage( Throwable t ) {

		// Set up like the stream in createUnknownExceptionResponse: same GIOP version, mode and
		// leading byte-order flag.
		EncoderOutputStream out = (EncoderOutputStream)
		    AccessController.doPrivileged(
			new PrivilegedAction() {
			    public Object run() { 
		        		return new EncoderOutputStream(orb(),
                            getGIOPMajor(), getGIOPMinor(),conn); 
            		}
		        }
		    );

        out.setMode((byte) 1);
        out.putEndian();

		// The short form sends only t.toString(); the long form adds the exception and its full
		// stack between server markers.
		if( ((ORB)orb()).isShortExceptionDetails() == true ) {
				out.write_wstring(t.toString());
		} else {
				out.write_wstring(createLongExceptionDetails(t));
		}

		// The bytes are copied out before the buffer is released.
		byte[] b = out.toByteArray();
		out.releaseBuffer();

		// 14: exception detail message service context
		return com.ibm.CORBA.iiop.ORB.createServiceContext(14, b);
	}

    /** *** PI init point for custom reply status processing ***
     * create an exception response where the marshaled out entry is only the
     * exception
     */
    public ServerResponse createDummyExceptionResponse(final SystemException ex) {
	// No reply service context list is passed; only the exception goes to the response
	// constructor.
	ServerResponseImpl svcResponse = (ServerResponseImpl)
	    AccessController.doPrivileged(
	      new PrivilegedAction() {
		public Object run() { 
		    return new ServerResponseImpl(ServerRequestImpl.this, ex); 
		}
	    }
	);
	return svcResponse;
    }
    
    // GIOP 1.2 methods

    public ServerResponse createLocationForward(final IOR ior) {
        // reply status 3: LOCATION_FORWARD
        final ReplyMessage reply = new ReplyMessage(getServiceContextReplyList(), 
                                              getRequestId(), 
                                              3, 
                                              getGIOPMajor(), getGIOPMinor());

	    // The status lives in the ReplyMessage built above, and getRequestId throws INTERNAL for a
	    // connectionless request before this point.
	    ServerResponseImpl svcResponse = (ServerResponseImpl)
		AccessController.doPrivileged(
		  new PrivilegedAction() {
		    public Object run() { 
	            	return new ServerResponseImpl(ServerRequestImpl.this, reply, ior, true); 
	        	}
		    }
		);
        return svcResponse;
    }

    public ServerResponse createNeedsAddressingMode(final short addrDisposition) {
        // reply status 5: NEEDS_ADDRESSING_MODE
        final ReplyMessage reply = new ReplyMessage(getServiceContextReplyList(), 
                                              getRequestId(),
                                              5,
                                              getGIOPMajor(), getGIOPMinor() );
	    // Built like createLocationForward, but the requested addressing disposition goes to the
	    // response instead of an IOR.
	    ServerResponseImpl svcResponse = (ServerResponseImpl)
		    AccessController.doPrivileged(
		      new PrivilegedAction() {
		        public Object run() { 
                	    return new ServerResponseImpl(ServerRequestImpl.this, reply, addrDisposition ); 
	                }
		    }
		);
        return svcResponse;
    }
    
    /**
     * Null when runInterceptors found no server interceptors.
     */
    public ServerRequestInfoImpl getServerRequestInfo() {
        return interceptorInfo;
    }

    // methods used internally, not associated with ServerRequest interface (yet)

    public void setPostInvoke(ServerDelegate sd, POA poa, Object servant, Object cookie) {
        // Only stores the values; nothing reaches the delegate until callPostInvoke.
        this.sd = sd;
        this.poa = poa;
        this.servant = servant;
        this.cookie = cookie;
    }

    // called when we know the invocation has finished
    public void callPostInvoke() {
        // Skipped when setPostInvoke was never called; getObjectKeyObject throws INTERNAL for a
        // connectionless request.
        if (sd != null) {
            sd.doPostinvoke(poa, getObjectKeyObject(), servant, cookie, getOperationName());
        }
    }

    public boolean isResponseDone() {
        return responseDone;
    }

    public void setResponseDone() {
        // Only ever set to true here; no method in this class clears it.
        responseDone = true;
    }

    /** Once an initial response (exception) is created, we
     * need to cancel it, so it won't be sent out twice.
     * Cancellation occurs when the system exception is kept and a user exception
     * is generated, or vice versa.
     */
    public void cancelFirstResponse( ServerResponseImpl firstResp ) {
        // The first call stores its argument without cancelling anything. Each later call cancels
        // the stored response, not its own argument: calls with A, B, C store A and then cancel A
        // twice.
        if (firstResponse == null) {
            firstResponse = firstResp;
        } else {
            firstResponse.cancelReply();
        }
    }

    /**
     * Get data from service contexts to update our state just
     * as we start to read in from the stream itself
     */
    public final void consumeServiceContexts() {

	if (Trc.enabled(Trc.DISPATCH)) {
	    Trc.begin(Trc.FINER, CLASS, "consumeServiceContexts:544");
        }

	// A cast failure here happens before any service context is read.
	ORB myORB = (ORB)orb();
        Connection conn = getConnection();

        // With the channel framework the service contexts are not consumed here
        if( conn != null && ((ORB)orb()).useChannelFramework() ) {
            // Under the channel framework with a connection, no contexts are read and the
            // connection's state is left as is; with no connection, processing continues.
            return;
        }

        ServiceContext[] svcs = getServiceContextList();

        // Contexts are handled in list order, and ids not tested below are ignored.
        for (int i = 0; i < svcs.length; i++) {
            int id = svcs[i].getId();

            if (id == 1) { // CodeSets
				byte[] b = svcs[i].getContextData();
				// Context data is a CDR encapsulation, so its byte-order flag is consumed before
				// the code set context is read.
				com.ibm.CORBA.iiop.CDRInputStream in = myORB.newInputStream(b, b.length);
	            in.consumeEndian();
	            CodeSetComponentInfo.CodeSetContext ctx = new com.ibm.rmi.CodeSetComponentInfo.CodeSetContext();
	            ctx.read(in);
		
				// Set the server-side code sets to those transmitted
				int char_data = ctx.getCharCodeSet();
				int wchar_data = ctx.getWCharCodeSet();
		
				if( Trc.enabled(Trc.DISPATCH) ) {
					Trc.info(Trc.FINEST, "CODE_SETS: ", "char_data=", Trc.hex(char_data), "wchar_data=", Trc.hex(wchar_data), CLASS,"consumeServiceContexts:568");
				
				}
				
				/*
				 * Validate that the client and server code sets both  meet certain criteria. 
				 */
				if (!myORB.getCodeSetComponentInfo().validate(ctx)) {
					// 65537: ISO 8859-1, tolerated while no char code set is set yet
					if (char_data == 65537 &&
					 	conn != null && 
					 	conn.getCharCodeSet() == 0) {
						 // This branch runs only when the context failed validation, its char set
						 // is 65537, and the connection has no char set yet.
						 if( Trc.enabled(Trc.DISPATCH) ) {
							Trc.info(Trc.FINEST, "Ignoring unexpected Latin-1 codeset", CLASS,"consumeServiceContexts:580");
						 }
						 // Skips the connection update for this context and moves on to the next
						 // one.
						 continue;
					} else {
						// The message includes the raw context bytes in hex, and the status is
						// COMPLETED_NO because the servant has not run yet.
						DATA_CONVERSION conversion = new DATA_CONVERSION("CodeSetComponent 0x" + Utility.bytesToHexString(b) + " appears to be invalid.",
						 	                               1229124488,
						 	                               CompletionStatus.COMPLETED_NO);
						throw conversion;
					}
				}
					
				// Code sets are applied only if each is unset (0) or already equal. Char 0 and
				// wchar 0 lets the values be set; a char set that differs from char_data throws
				// MARSHAL.
				if (conn != null) {
					int currentCharCode  = conn.getCharCodeSet();
					int currentWCharCode = conn.getWCharCodeSet();
			
					if ( (currentCharCode  == 0 || currentCharCode  == char_data ) &&
					     (currentWCharCode == 0 || currentWCharCode == wchar_data) )
					{
						// Set the char-code sets
				    	conn.setCodeSets(char_data, wchar_data);
				     }
					else
					{
					    MARSHAL marshal = new MARSHAL("Codeset has already been set.",
					                                  1229125859,
					                                  CompletionStatus.COMPLETED_NO);
					    throw  marshal;
			   	    }
		    	}

            } else if (id == 6) { // SendingContextRunTime
	            byte[] data = svcs[i].getContextData();

		    if( Trc.enabled(Trc.DISPATCH) ) {
				Trc.info( Trc.FINEST, "SENDING_CONTEXT_RUNTIME", CLASS, "consumeServiceContexts:610");
		    }

		// The raw context bytes are stored unparsed on the connection.
		if (conn != null)
		    conn.setCodeBaseRefByteArray(data);

            } else if (id == 17) { // RMICustomMaxStreamFormat
                byte[] b = svcs[i].getContextData();

                com.ibm.CORBA.iiop.CDRInputStream in = myORB.newInputStream(b, b.length);

                // After the byte-order flag, the next octet is the client's maximum stream format
                // version.
                in.consumeEndian();
                    
                /**
                 * Save the max stream format version
                 * sent by the client
                 **/
                if (conn != null)
                    conn.setStreamFormatVersion(in.read_octet());
                
                if( Trc.enabled(Trc.DISPATCH) ) {
                    Trc.info(Trc.FINEST, "RMICustomMaxStreamFormat=" + getStreamFormatVersion(), CLASS, "consumeServiceContexts:649");
                }

            } else if (id == 1229081874) { // IBM ORB version
                byte[] b = svcs[i].getContextData();
                
                com.ibm.CORBA.iiop.CDRInputStream in = myORB.newInputStream(b, b.length);
                
                in.consumeEndian();
                    
                // Layout after the byte-order flag: a ushort encoding version, then a ulong packed
                // version.
                short encodingVersion = in.read_ushort();
                // Called with the encoding version before the packed version is read.
                switchIfSchemaEnabled(encodingVersion);
                    
                int ibmOrbVersionInt = in.read_ulong();
                    
                // Major and minor both come from the same packed int through PartnerVersionUtil.
                short ibmOrbMajor = PartnerVersionUtil.unpackMajor(ibmOrbVersionInt);
                short ibmOrbMinor = PartnerVersionUtil.unpackMinor(ibmOrbVersionInt);

                if( Trc.enabled(Trc.DISPATCH) ) {
                    Trc.info(Trc.FINEST, "IBM_ORB_VERSION", 
                             ibmOrbMajor + "(0x" + Integer.toHexString(ibmOrbMajor) + "):" + ibmOrbMinor + ":" + encodingVersion, 
                             CLASS, "consumeServiceContexts:628");
                }
                    
                if (conn != null) {
                    // A packed value of zero uses PartnerVersionUtil.getORB11() with minor 0
                    // instead of the unpacked fields.
                    if (ibmOrbVersionInt == 0) { // ORB.11 level
                        conn.setPartnerVersion(
                            PartnerVersionUtil.getORB11(), (short)0, encodingVersion);
                    } else {
                        conn.setPartnerVersion(
                            ibmOrbMajor, ibmOrbMinor, encodingVersion);
                    }
                }
            }
	} // svcs

	if (Trc.enabled(Trc.DISPATCH)) {
	    Trc.complete(Trc.FINEST, CLASS, "consumeServiceContexts:654");
	}
	}
   
    /**
     * Drops references held by this request, and clears the interceptor response, before the
     * stream itself closes.
     */
    public void close() throws IOException {
        // drop references held by this request before closing
        replyStream = null;
        firstResponse = null;
        servant = null;
        if (interceptorInfo != null)
            interceptorInfo.clearResponse();
        super.close();
    }
    
    /**
     * Throws INTERNAL for a connectionless request and records FFDC with the caller's action name
     * as the probe.
     */
    private void checkServerRequestIntegrity(String action) {
        if (isConnectionless()) {
            INTERNAL internal = new INTERNAL("ServerRequest has no connection details",
                                           1229125051,
                                           CompletionStatus.COMPLETED_NO);
            Trc.ffdc(internal, CLASS, action + ":677");
            throw internal;
        }
    }
    
    private ServiceContext[] getServiceContextReplyList() {
        // Callers accept null here: createResponse leaves the flag unset, and
        // createSystemExceptionResponse builds an array holding only the detail message.
        if( ((ORB)orb()).useChannelFramework() ) {
            return null;
        }
        else {
            return getConnection().getServiceContextReplyList();
        }
    }
    
    public ServerRequestInfoImpl getInterceptorInfo() {
        return interceptorInfo;
    }

    /**
     * Check to see if this request needs further execution.
     */
    public boolean needsDelayedProcessing() {
        // False until setDelayedProcessing changes it.
        return this.needsDelayedProcessing;
    }

    /**
     * Set whether this request needs further execution.
     */
    public void setDelayedProcessing(boolean needsDelayedProcessing) {
        this.needsDelayedProcessing = needsDelayedProcessing;
    }
    
    /**
     * Store the invoke handler for an asynchronous request.
     * 
     * @param asynchRequestInvokeHandler InvokeHandler to be associated 
     *                                   with this request
     */
    public void setAsynchronousInvokeHandler(InvokeHandler asynchRequestInvokeHandler) {
        // Null until set; getAsynchronousInvokeHandler returns whatever was stored last.
        this.asynchRequestInvokeHandler = asynchRequestInvokeHandler;
    }   
    
    /**
     * @return the currently associated asynchronous invoke handler for this request if one exists,
     *         otherwise null.  
     */
    public InvokeHandler getAsynchronousInvokeHandler () {
        return asynchRequestInvokeHandler;
    }
}
