package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.CancelRequestException;
import com.ibm.CORBA.channel.giop.CloseConnectionMessageException;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPInboundChannelFactory;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPReadSchedulingPolicy;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.GIOPVersionException;
import com.ibm.rmi.iiop.TransportService;
import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.framework.ChannelFramework;
import com.ibm.wsspi.channel.framework.exception.ChannelException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;

/**
 * Handles GIOP message framing for the channel. It reunites header walks split across fragments,
 * queues body fragments per request id, and keeps call links for expected replies.
 */
public class GIOPChannelPluginImpl implements GIOPChannelPlugin {
	
	private final static String CLASS = GIOPChannelPluginImpl.class.getName();
	
	private int requestTimeout;
	private int fragmentTimeout;

	// AppChannel configuration
	//
	private volatile Map appChannelMap = null;
	private Channel[] appChannels;
	private int channelCount = 0;
	private ORB orb;
	private TransportService transportService;
	private int maxAppChannel;
	private Object initLock = new Object();
	private boolean fvdServerStarted = false;
	private final Object fvdLock = new Object();
	private int cumulativeSize = 0;
	
	@Override
	public void registerAppChannel(Channel appChannel) {

		// Guarded by initLock, not by this: initAppChannelMap holds this while it waits on
		// initLock, so this call must not need this to notify.
		synchronized (initLock) {
			// The first registration sizes the array from the transport's inbound ORB channel
			// count. At most that many channels can register.
			if (channelCount == 0) {
				transportService =
					(TransportService) orb.getTransport();
				maxAppChannel = transportService.getInboundORBChannelCount();
				appChannels = new Channel[maxAppChannel];
			}
			appChannels[channelCount++] = appChannel;
			// Releases initAppChannelMap, which waits until every expected channel has registered.
			if (channelCount == maxAppChannel) {
				initLock.notify();
			}
		}
		
		if (Trc.enabled(Trc.TRANSPORT)) {
			Trc.info(Trc.FINEST,
					Trc.str(channelCount), " of ",
					Trc.str(maxAppChannel), " channels: ",
					appChannel,	CLASS, "registerAppChannel:126");
		} // if trace
		
	} // registerAppChannel

	private Channel getORBChannel(String inboundChannelName) 
		throws ChannelException, InterruptedException {
		// Checked without the lock as a fast path; initAppChannelMap checks again while holding
		// it.
		if (appChannelMap == null)
			initAppChannelMap();
			return (Channel)appChannelMap.get(inboundChannelName);
		} // getORBChannel

	private synchronized void initAppChannelMap() 
			throws ChannelException, InterruptedException {
		if (appChannelMap != null)
			return; // initialized by another thread
	
		// Filled as a local map and published at the end, so lookups never see a map half built.
		HashMap appChannelMap = new HashMap();
	
		ChannelFramework channelFramework = transportService.getChannelFramework();
	    
	    // make sure all the AppChannels are registered
	    //
	    synchronized (initLock) {
		    // Blocks until the last registerAppChannel call notifies.
		    if (channelCount < maxAppChannel) {
		    	initLock.wait();
		    }
	    }

		// for each AppChannel, find the GIOP inbound channel in its running chain,
        // so we can later look up the AppChannel for client requests that
        // arrive on that inbound channel.
		for (int x = 0; x < channelCount; ++x) {
	    	ChannelData[] chainChannels = channelFramework
	    			.getInternalRunningChains(appChannels[x].getName())[0].getChannelList();
	    	// Stays null when the chain has no GIOP inbound channel; with several, the last one
	    	// found is the key.
	    	String inboundChannelName = null;
	    	for (int y = 0; y < chainChannels.length; y++) {
		    	Class factoryType = chainChannels[y].getFactoryType();
		    	if ( GIOPInboundChannelFactory.class.isAssignableFrom(factoryType) ) {
	    		  	inboundChannelName = channelFramework.getChannel(chainChannels[y].getName()).getName();
	    		} // if this is an Inbound Channel
 	        } // for all channels in the chain
	    	appChannelMap.put(inboundChannelName, appChannels[x]);
	    } // for all our App Channels

		this.appChannelMap = appChannelMap;
		if (Trc.enabled(Trc.TRANSPORT)) {
			Trc.info(Trc.FINEST,
					this.appChannelMap, CLASS,
					"initAppChannelMap:206");
		} // if trace
		this.appChannels = null;
	} // initAppChannelMap

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.CORBA.channel.giop.GIOPChannelPlugin#init(com.ibm.CORBA.iiop.ORB)
	 */
	@Override
	public void init(ORB orb) {

		this.orb = orb;
		requestTimeout = orb.getRequestTimeout();
		fragmentTimeout = orb.getFragmentTimeout();

	} // init

	
	
	/**
	 * Sums the unread bytes of all buffers. For example, 1024 and 512 remaining give 1536.
	 */
	private int getFragmentSize(WsByteBuffer[] buffers) {

		int result = 0;
		for (WsByteBuffer buffer: buffers) {
			result += buffer.remaining();
		} // for

		return result;

	} // getFragmentSize

	private void cleanupRequestDataAndCloseConnection(GIOPConnection connection,
			int requestId, MARSHAL e) {
		// -1 means the failure came before a request id was read, so there is no stored data to
		// clear.
		if (requestId != -1) {
			connection.clearRequestData(requestId);
		} // if any partial data
		IOException ioe = 
			new IOException("filter status: REJECTED", e);
		connection.markCloseConnection(ioe);
		connection.closeConnection(ioe);
	} // cleanupRequestDataAndCloseConnection

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.CORBA.channel.giop.GIOPChannelPlugin#processIncomingMsg(com.ibm.CORBA.channel.giop.GIOPConnectionContext,
	 *      com.ibm.wsspi.buffermgmt.WsByteBuffer[])
	 */
	@Override
	public WsByteBuffer[] processIncomingMsg(
			GIOPConnectionContext connectionContext, WsByteBuffer[] buffers)
			throws Exception {

		GIOPConnection connection = (GIOPConnection) connectionContext;
		HeaderWalker headerWalker = connection.getHeaderWalker();
		if (Trc.enabled(Trc.TRANSPORT)) {
			Trc.begin1(Trc.FINEST, headerWalker, CLASS, "processIncomingMsg:280");
		}
		// Stays -1 until a request id has been read from the header.
		int requestId = -1;
		try {
			headerWalker.setBuffers(buffers);
			/*
			 * Read the GIOP header so that it is consumed from the message and
			 * we are ready to read the rest of the message.
			 */
			headerWalker.readGiopHeader();
			HeaderWalker.Progress senderProgress = null;
			byte replyMsgType = 0;
			byte msgType = headerWalker.getMsgType();
			switch (msgType) {
	        // GIOP message type codes.
	        case 0: // Request
	        case 1: // Reply
	        case 3: // LocateRequest
	        case 4: // LocateReply
	        	replyMsgType = msgType;
	            senderProgress = headerWalker.walkMessageHeader();
	            break;
	        case 2: // CancelRequest
	        	requestId = headerWalker.getRequestId();
	        	// A stored header progress is just removed. Any other stored data is replaced by
	        	// the exception, so a thread reading fragments gets it.
	        	processExceptionInDataStore(connection,requestId, new CancelRequestException(
	                    "GIOPCancelRequest for " + requestId + " received"
	                    ));
	            // No reply is sent for a cancel request
	            if (Trc.enabled(Trc.TRANSPORT)) {
	            	Trc.complete(Trc.FINEST, "Received cancel message for request ", Trc.str(requestId),
	            			CLASS, "processIncomingMsg:300");
	            } // if trace
	            return null;
	        case 5: // CloseConnection
	        	// Throw Exception and let the caller handle it
	        	CloseConnectionMessageException ccme =
	                new CloseConnectionMessageException("CloseConnection msg received");
	        	if (Trc.enabled(Trc.TRANSPORT)) {
	        		Trc.complete(Trc.FINEST, "Expected Exception for GIOPCloseConnection", CLASS, "processIncomingMsg:312");
	        	} // if trace
	        	throw ccme;
	        case 6: // MessageError
	        	IOException ioe = new IOException("MessageError msg received");
	            connection.markCloseConnection(ioe);
	            connection.closeConnection(ioe);
	            if (Trc.enabled(Trc.TRANSPORT)) {
	            	Trc.complete(Trc.FINEST, "Received ",
	            			headerWalker.getMsgTypeName(), " - closing down connection",
	            			CLASS, "processIncomingMsg:324");
                } // if trace
	            return null;
	        case 7: // Fragment
	        	// Here we need to get the HeaderWalker.Progress out of the connection
	        	// and continue parsing the header from where we left-off.
	        	// Only GIOP1.2 and up can have fragments in the message
	        	Object previous = null;
	        	// Only GIOP 1.2 and later carry a request id in a Fragment. Older fragments leave
	        	// previous null and are discarded below.
	        	if (headerWalker.getMajor()>1 || headerWalker.getMinor()>1) {
		            requestId = headerWalker.getRequestId();
	        		previous = connection.retrieveRequestData(requestId);
	        	} // if not GIOP 1.0 or 1.1
	        	// The stored data tells how far this request got. A Progress means the header was
	        	// split, a FragmentQueue means the header is done and the body continues, and an
	        	// IOException means the request failed.
	        	if (previous instanceof HeaderWalker.Progress) {
		        	// Get the info back from a suspended job
			        HeaderWalker.Progress resumed = (HeaderWalker.Progress) previous; 
			        senderProgress = resumed;
		            replyMsgType = senderProgress.mType;
		            
		            // if the reply status is being walked,
		            // continue with the reply status walker
		            if (resumed.isReplyStatusMode()) {
		            	ReplyStatusWalker rsWalker = connection.getReplyStatusWalker();
		            	rsWalker.setGIOPHeaderData(headerWalker);
		            	// From here on headerWalker is the reply status walker, so the finally
		            	// block releases its buffers.
		            	headerWalker = rsWalker;   // instead of HeaderWalker			
		    		} // if resume reply status mode
		            headerWalker.continueWalk(resumed);
	        	} else if (previous instanceof FragmentQueue) { 
	        		// This request already has subsequent fragments queued
        			FragmentQueue fQueue = (FragmentQueue)previous;
    	            replyMsgType = fQueue.msgType;
        			if (headerWalker.msgHasFragmentToFollow()) {
        				// May throw MARSHAL when the filter rejects the total size. The catch
        				// below then clears the request data and closes the connection.
        				fQueue.addNextFragment(buffers, getFragmentSize(buffers));
        			} else  {
        				fQueue.addLastFragment(buffers, getFragmentSize(buffers));
        			} // if more to follow
        			if (Trc.enabled(Trc.TRANSPORT)) {
                        Trc.complete(Trc.FINEST, "Received fragment for request ", Trc.str(requestId),
         		               " - enqueued", CLASS, "processIncomingMsg:374");
                    } // if trace
    				return null;
	        	} else if (previous instanceof IOException) {
	        		if (Trc.enabled(Trc.TRANSPORT)) {
	        			Trc.fail("Exception in dataStore ",	Trc.str(requestId),
	        					previous, CLASS, "processIncomingMsg:381");
	        		} // if enabled
	        		IOException stored = (IOException)previous;
	        		throw stored;
	        	} // if previous is IOException
	        	else if (previous == null){
	        		if (Trc.enabled(Trc.TRANSPORT)) {
	        			Trc.complete(Trc.FINEST,
        					"discarding unexpected fragment - request id:", Trc.str(requestId),
        				CLASS, "processIncomingMsg:389");
	        		} // if enabled
	        		return null;
	        	}
	        	else {
	        		// serious problem
                    if (Trc.enabled(Trc.TRANSPORT)) {
            			Trc.fail("Invalid request data for request ", Trc.str(requestId),
             					previous,CLASS, "processIncomingMsg:395");
                    } // if enabled for trace
        			throw new INTERNAL("Invalid request data stored for req id " +
        					requestId + ": " + previous);	            	
	        	} // if request data stored for this request
	        	break;
	        default:
	        	throw new GIOPVersionException("Unknown message type = " +
	        			msgType);
	        } // switch (msgType)
			 
			requestId = headerWalker.getRequestId();
			
			// If this is a reply carrying an exception and its header is complete,
	        // continue by walking the exception data.
	        if ( (replyMsgType == 1) &&
	             (headerWalker.getReplyStatus() != 0) &&
	             (HeaderWalker.isComplete(senderProgress)) ) {
	        	connection.clearRequestData(requestId);
	        	msgType = replyMsgType;
	        	ReplyStatusWalker rsWalker = connection.getReplyStatusWalker();
	        	// Run the system exception walker
	        	rsWalker.setGIOPHeaderData(headerWalker);
	        	senderProgress = rsWalker.walkReplyExceptionData(headerWalker.getReplyStatus());
	        } // if this is a system exception
			
			// Only a complete header lets the message go on. The branches decide whether later
			// fragments need a queue.
			if (HeaderWalker.isComplete(senderProgress)) {
				if (headerWalker.msgHasFragmentToFollow()) {
					if (Trc.enabled(Trc.TRANSPORT)) {
				        Trc.complete(Trc.FINEST, "Header complete - creating frag queue: ", "reqId=", 
				            		   Trc.str(requestId), CLASS, "processIncomingMsg:434");
				    } // if trace
				    // Store the fragment Queue against the requestID in the dataStore
				    FragmentQueue fQueue =
				    	new FragmentQueue(
				    			requestId,
				    			replyMsgType,
				    			fragmentTimeout,
				    			headerWalker.getMsgSize());
					// Later Fragment messages for this id now go to this queue. The queue starts
					// from the size taken from the message header.
					connection.storeRequestData(requestId, fQueue);
				} else if (msgType == 7) {
					// this request is finished
					connection.clearRequestData(requestId);
					if (Trc.enabled(Trc.TRANSPORT)) {
				        Trc.complete(Trc.FINEST, "Header complete - no frags to follow: reqId=",
				        		Trc.str(requestId), CLASS, "processIncomingMsg:444");
				    } // if trace
				} else {
					if (Trc.enabled(Trc.TRANSPORT)) {
						Trc.complete(Trc.FINEST, "Header complete - message not fragmented: ", "reqId=",
							Trc.str(requestId), CLASS, "processIncomingMsg:449");
					} // if trace
				} // if fragmented

				// Rewound so the caller gets the whole message, header included.
				headerWalker.rewindBuffers();
				// Get the list of buffers back
				return headerWalker.getBuffers();
			}
			// Header is not fully read, pass it on
			if (msgType != 7) {
				connection.storeRequestData(requestId, senderProgress);
			} // if first fragment, store the progress for reuniting with
				// subsequent fragments
	        if (Trc.enabled(Trc.TRANSPORT)) {
	            Trc.complete(Trc.FINEST, "Header incomplete for request ", Trc.str(requestId),
	            		" storing progress: ", senderProgress, CLASS, "processIncomingMsg:462");
	        } // if trace
	        return null;
		} catch (MARSHAL e) {
			// A MARSHAL here, including a filter rejection, closes the whole connection, not only
			// this request.
			cleanupRequestDataAndCloseConnection(connection, requestId, e);
			return null;
		} finally {
			/*
			 * The headerWalker is kept by the connection, so we don't 
			 * want to hold onto these buffers.
			*/
			headerWalker.forgetBuffers();
		} // finally
	} // processIncomingMsg

	private void processExceptionInDataStore(GIOPConnection connection,
			int requestId, IOException ioe) {
		// Nothing stored means no-op. A Progress is dropped, since a new fragment rebuilds it.
		// Anything else is replaced by the exception so getNextFragment throws it.
		Object previous = connection.retrieveRequestData(requestId);
		if (previous != null) {
			if (previous instanceof HeaderWalker.Progress){
				// just remove the progress, a new fragment may come
				// and this shall re-create the progress
				connection.clearRequestData(requestId);
			} else {
				connection.storeException(requestId, ioe);
			} // if we are waiting for additional data
		} // if stuff in datastore
	} // processExceptionInDataStore

	/**
	 * @param connectionContext
	 *            connection this message was received on
	 * @param giopMessageContext
	 *            context representing the message
	 * @return the unchanged giopMessageContext
	 */
	@Override
	public GIOPMessageContext processIncomingContext(
			GIOPConnectionContext connectionContext,
			GIOPMessageContext giopMessageContext) throws Exception {

		return giopMessageContext;
	} // processIncomingContext

	/**
	 * Route the incoming request to the CallLink of the ORB channel
	 * belonging to the connection.
	 * 
	 * @param connectionContext
	 *            connection this message was received on
	 * @param requestResponse
	 *            context representing the message
	 * @throws Exception
	 *             general failure
	 */
	@Override
	public void routeIncomingRequest(GIOPConnectionContext connectionContext,
			GIOPMessageContext requestResponse) throws Exception {

		CallLink outboundLink;

		Channel orbChan;

		GIOPConnection connection = (GIOPConnection) connectionContext;

		if (connection.isServer()) {
			// May block on the first call until all app channels are registered.
			orbChan = getORBChannel(connection.getServerChannelName());
		} // if this is a server connection
		else {
			// The first client-side request gets the transport and starts the FVD server channel
			// once, whether or not server app channels have already set the transport.
			synchronized (fvdLock) {
				if (!fvdServerStarted) {
					transportService =
							(TransportService) orb.getTransport();
					transportService.getFvdServerChannel().start();
					fvdServerStarted = true;
				}
			}
			orbChan = transportService.getFvdServerChannel();
		} // if this is a client connection, use the FVD channel
		outboundLink =
			(CallLink) orbChan.getConnectionLink(connectionContext
				.getVirtualConnection());
		outboundLink.setGIOPConnectionContext(connectionContext);

		// Only requests expecting a reply keep a call link, so oneway requests leave nothing
		// behind.
		if (requestResponse.isResponseExpected()) {
			connection.storeCallLink(requestResponse.getRequestId(),
					outboundLink);
		} // if response expected
		outboundLink.processMessage(requestResponse);
	} // routeIncomingRequest

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.CORBA.channel.giop.GIOPChannelPlugin#processOutgoingMsg(com.ibm.CORBA.channel.giop.GIOPConnectionContext,
	 *      com.ibm.wsspi.buffermgmt.WsByteBuffer[])
	 */
	@Override
	public WsByteBuffer[] processOutgoingMsg(
			GIOPConnectionContext connectionContext, WsByteBuffer[] buffers)
			throws Exception {

		return buffers;
	} // processOutgoingMsg

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.CORBA.channel.giop.GIOPChannelPlugin#processOutgoingContext(com.ibm.CORBA.channel.orb.CallLink,
	 *      com.ibm.CORBA.channel.giop.GIOPConnectionContext,
	 *      com.ibm.CORBA.channel.giop.GIOPMessageContext)
	 */
	@Override
	public GIOPMessageContext processOutgoingContext(CallLink callLink,
			GIOPConnectionContext connectionContext,
			GIOPMessageContext requestResponse) throws Exception {

		IOException ioe;
		
		GIOPConnection connection = (GIOPConnection) connectionContext;
		
	    // check for a fragmentation error from the readers
        ioe = connection.retrieveException(requestResponse.getRequestId());
        if (ioe != null) { // If this is an exception, 
            throw ioe;
        } // if we encountered an error getting an additional fragment
		if (connection.isServerMode(requestResponse, false)) {
			// This response may be fragmented; the call link is only
			// cleared with the last fragment.
			if (!requestResponse.isFragmentToFollow()) {
				connection.clearCallLink(requestResponse.getRequestId());
			} // if last fragment
		} else if (requestResponse.isResponseExpected()) {
			long endTime;
			// A request timeout of 0 stores endTime 0, meaning no deadline. With 30000 the
			// deadline is now plus 30000 ms.
			if (requestTimeout==0) { //infinite
				endTime = 0; // timeout not used
			} else {
				endTime = System.currentTimeMillis()+requestTimeout;
			} // if infinite
			connection.storeCallLink(requestResponse.getRequestId(), callLink,
					endTime);
		} // if response expected

		return requestResponse;

	} // processOutgoingContext
	
	private void cleanUpForRequestTimeout(GIOPConnectionContext connectionContext) {
		GIOPConnection connection = (GIOPConnection) connectionContext;
		// Works on a snapshot of the keys. Each timed-out link is removed and then failed.
		Object[] keySet = connection.getCallLinkKeySet();
		for (int x=0; x<keySet.length; x++) {
			CallLink link = connection.clearCallLinkIfTimeout(keySet[x]);
			if (link != null) {
				link.errorResponse(
				new IOException("Timeout waiting for reply to request " + connection.getIdForKey(keySet[x])));
			}
		} // for
	} // cleanUpForRequestTimeout

	/**
	 * Routes the inbound response to the CallLink saved in the
	 * processOutgoingContext() method call.
	 * 
	 * @param connectionContext
	 *            connection this response is received on
	 * @param requestResponse
	 *            context representing the response
	 */
	@Override
	public void routeIncomingReply(GIOPConnectionContext connectionContext,
			GIOPMessageContext requestResponse) throws Exception {

		CallLink link = ((GIOPConnection)connectionContext)
				.clearCallLink(requestResponse.getRequestId());
		// Timed-out requests are failed only here, that is, when some later reply arrives on this
		// connection. A reply whose call link is gone (timed out or never stored) is dropped.
		if (link != null) {
			link.processMessage(requestResponse);
		}
		
		// Cleanup requests that have timed out
		cleanUpForRequestTimeout(connectionContext);

	} // routeIncomingReply

	/**
	 * Routes the exception to the proper object. The connection
	 * object is needed in case we have to error out multiple pending requests
	 * on a shared connection like iiop where multiple concurrent request may
	 * reside.
	 * 
	 * @param connectionContext
	 *            connection this response is received on
	 * @param requestId
	 *            id of the failed request
	 * @param e
	 *            exception representing the error
	 */
	@Override
	public void routeErrorResponse(GIOPConnectionContext connectionContext, 
			int requestId, Exception e) {

		GIOPConnection connection = (GIOPConnection) connectionContext;
		// go remove the data store and re-throw this exception
		// upon access attempt from the client thread
		processExceptionInDataStore(connection, requestId,
			    		new IOException(e.getMessage()));
		
		CallLink link = connection.clearCallLink(requestId);
		if (link != null) {
			link.errorResponse(e);
		}
	} // routeErrorResponse

	/**
	 * Routes the close connection event payload to the proper object. The
	 * connection object is needed in case we have to error out multiple pending
	 * requests on a shared connection like iiop where multiple concurrent
	 * request may reside.
	 * 
	 * @param connectionContext
	 *            connection this event is received on
	 * @param payload
	 *            exception describing the close
	 */
	@Override
	public void routeCloseConnection(GIOPConnectionContext connectionContext,
			Exception payload) {

		GIOPConnection connection = (GIOPConnection) connectionContext;
		// Marked first so no new request is routed over this connection.
		connection.markCloseConnection(new IOException(payload.getMessage()));
		// We use this to know if new request can be routed
		// over this connection
		// For the client side we will error out all the
		// pending requests on this connection
		if (!connection.isServer()) {
			Object[] keySet = connection.getCallLinkKeySet();
			for (int x=0; x<keySet.length;x++) {
				CallLink link = connection.clearCallLinkIfWaiting(keySet[x]);
				if (link != null) {
					link.errorResponse(payload);
				} // if there was a waiting connection
			} // for all keys
		} // if we are the client
	} // routeCloseConnection

	@Override
	public WsByteBuffer[] getNextFragment(
			GIOPConnectionContext connectionContext, int requestId)
			throws CancelRequestException,
			CloseConnectionMessageException, IOException {
		GIOPConnection connection = (GIOPConnection) connectionContext;

		Object previous = connection.retrieveRequestData(requestId);

		// Set by a cancel request or an error response for this id.
		if (previous instanceof IOException) {
			// No need to wait for something that has failed
			throw (IOException) previous;
		} // if an error occurred on a prior fragment
		// The data was cleared or never stored, so the read fails with COMPLETED_NO.
		if (previous == null) {
			throw new MARSHAL("No more data available",
				0x4F4D0008, 
				CompletionStatus.COMPLETED_NO);
		} // if we somehow have lost this fragment's data
		
		FragmentQueue fQueue = (FragmentQueue)previous;
		// May block up to the fragment timeout, or throw MARSHAL if the filter rejected the
		// message.
		WsByteBuffer[] buffers = fQueue.getNextFragment();
		// The entry is removed after the last fragment is handed out, so a later call gets null
		// and MARSHAL.
		if (fQueue.finished()) {
			connection.clearRequestData(requestId);
		} // if this is the last fragment
		return buffers;
	} // getNextFragment

	/**
	 * Clears the request data and the call link of a finished request.
	 */
	@Override
	public void finishRequest(GIOPConnectionContext connectionContext,
			int requestId) {

		GIOPConnection connection = (GIOPConnection) connectionContext;
		connection.clearRequestData(requestId);
		connection.clearCallLink(requestId);
		
	} // finishRequest

	/**
	 * Tells whether the connection still has call links or request data.
	 * 
	 * @return false if the connection has neither, true otherwise
	 */
	@Override
	public boolean isBusy(GIOPConnectionContext connectionContext) {
		GIOPConnection connection = (GIOPConnection) connectionContext;
		// Idle only when there are no call links and no request data left.
		if (connection.noCallLink() && connection.noRequestData()) {
			return false;
		} // if no clear to idle a connection
		return true;
	} // isBusy

	@Override
	public GIOPReadSchedulingPolicy getGiopReadSchedulingPolicy() {
		return GIOPReadSchedulingPolicy.EARLY;
	}
} // GIOPChannelPluginImpl
