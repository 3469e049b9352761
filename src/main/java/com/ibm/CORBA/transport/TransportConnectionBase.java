package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.Trc;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;

/** The class represents a specific physical transport alternative.  There is 
 * one instance of the class for each connection.
 */
public abstract class TransportConnectionBase
  implements TransportConnection,
             SocketConnection
{
  // ------------------------------------------------------------
  // Class fields
  // ------------------------------------------------------------
  private static final String CLASS =
   TransportConnection.class.getName();

  // Maximum number of client side connect retries after the
  // connection table has been cleaned up.
  private int MAX_SOCKET_RETRIES = 5;

  // ------------------------------------------------------------
  // Instance fields
  // ------------------------------------------------------------
  private Socket socket = null;
  private ConnectionKey key = null;
  private ORBConnection conn = null;
  private InputStream inputStream = null;
  private OutputStream outputStream = null;
  private ReaderPool readerPool = null;
  private ConnectionTable table = null;
  private Object readerHandle = null;
  private ORBForTransports orbForTransports = null;

  // ------------------------------------------------------------
  // Remote address of this connection.
  // ------------------------------------------------------------
  private String remoteHostName = null;
  private int remotePort = 0;
  private String remoteHost = null;

  // ------------------------------------------------------------
  // Local address of this connection.
  // ------------------------------------------------------------
  private String localHostName = null;
  private int localPort = -1;
  private String localHost = null;
  private InetAddress    localInetAddress = null;

  // ------------------------------------------------------------
  // Socket connect() timeout in milliseconds. 0 means no timeout.
  // ------------------------------------------------------------
  private int connectTimeout = 0;  // no timeout

  // ------------------------------------------------------------
  // Default local host "127.0.0.1" and hostname "localHost"
  // ------------------------------------------------------------
  private static final String DEFAULT_LOCAL_HOST = "127.0.0.1" ;
  private static final String DEFAULT_LOCAL_HOST_NAME = "localHost";

  //
  // String describing this transport connection, returned by getConnectionParameterString
  //
  private String theParameterString = null;


  // --------------------------------------------------------------------
  // Constructor for server
  // -------------------------------------------------------------------
  protected TransportConnectionBase(
                                ConnectionTable table,
                                Socket socket,
                                ReaderPool readerPool,
                                ORBForTransports orbForTransports){
    if (Trc.enabled(Trc.TRANSPORT))
      Trc.begin1(Trc.FINEST, "socket=" + socket, CLASS, "<init> (server-side):170");
    // Any failure below is traced and the socket is closed, but construction still completes. This
    // includes stream errors, bad property numbers and ORBConnection creation, and conn may stay
    // null.
    try{

      // Set member fields
      this.table = table;
      this.socket = socket;
      this.readerPool = readerPool;
      this.orbForTransports = orbForTransports;

      // Get the streams
      getIOStreams();

      remoteHostName = socket.getInetAddress().getHostName();
      remotePort = socket.getPort();

      // Set linger time
      Integer lgg = 0, twt =0 ;

  String l  = orbForTransports.getProperty("com.ibm.CORBA.server.SocketLingerTime");
  String wt = orbForTransports.getProperty("com.ibm.CORBA.SocketWriteTimeout");
  // Both properties must be present. If either is missing, both values stay 0 and linger is left
  // alone. A non-numeric value throws NumberFormatException, which the catch below handles by
  // closing the socket.
  if (l != null && wt != null) {
        lgg = new Integer(l);
        twt = new Integer(wt);
  }

  // Linger is enabled only with a positive write timeout and a linger of 0 or more. For example,
  // SocketLingerTime=10 with SocketWriteTimeout=30 gives a 10 s linger. Linger 0 makes close()
  // reset the connection.
  if( twt.intValue() > 0 && lgg.intValue() >= 0 )
        {
   socket.setSoLinger(true, lgg);
   if (Trc.enabled(Trc.TRANSPORT))
         Trc.info(Trc.FINEST, "Setting linger time  = " + lgg + "s on server socket", CLASS, "<init> (server-side):198");
  }
      // Create an ORBConnection and store the streams
      conn = orbForTransports.createORBConnectionForServer();
      conn.setStreams(inputStream, outputStream, this);
    } catch (Exception e){
      Trc.ffdc(e, CLASS, "<init> (server-side):213");
      try{ socket.close(); } catch (Exception e2){ 
              	if( Trc.enabled() ) Trc.warn(e2.toString(), 
							 CLASS, "<init> (server-side):220");} ;
    }
    if (Trc.enabled(Trc.TRANSPORT))
      Trc.complete(Trc.FINEST, CLASS, "<init> (server-side):226");
  }


  // --------------------------------------------------------------------
  // Constructor for client
  // -------------------------------------------------------------------
  protected TransportConnectionBase(ORBForTransports orbForTransports,
                                           ConnectionTable table,
                                           ConnectionKey key,
                                           ORBConnection conn,
                                           ReaderPool readerPool,
                                           Profile     profile){
    if (Trc.enabled(Trc.TRANSPORT))
      Trc.begin1(Trc.FINEST, "key=" + key, CLASS, "<init> (client-side):263");
    this.orbForTransports = orbForTransports;
    this.table = table;
    this.key = key;
    this.conn = conn;
    this.readerPool = readerPool;
    try {
      // The resolved IP address is preferred. If resolving throws, the host as written in the
      // profile is used instead.
      remoteHostName = profile.getHostIPAddress();
    }
    catch( Exception e ){
    	remoteHostName = profile.getHost();
    }
    remotePort = profile.getPort();   

    // get the local host to bind the client socket to
    localInetAddress = getLocalInetAddress();

    if (Trc.enabled(Trc.TRANSPORT))
        Trc.complete(Trc.FINEST, "localHost=" + localInetAddress, CLASS, "<init> (client-side):282");

    connectTimeout = orbForTransports.getConnectTimeout();
  }

  // return the local socket's address to bind the client socket to
  private InetAddress getLocalInetAddress() {
    InetAddress addr = null ;
    String userSpecifiedLocalHost = null;
    // the user specified local host is cached in the orbForTransports
    // TransportData object for the next connection set up
    Object transportData = this.orbForTransports.getTransportData() ;
    // not cached yet
    if (transportData == null ) {
      userSpecifiedLocalHost = this.orbForTransports.getUserSpecifiedLocalHost() ;

      // a(n) non-empty user specified local host
      if (userSpecifiedLocalHost != null && userSpecifiedLocalHost.length() > 0) {

          try{
            addr = InetAddress.getByName(userSpecifiedLocalHost) ;
            // get host ip address
            localHost = addr.getHostAddress() ;
            localHostName = addr.getHostName() ;
          }catch (UnknownHostException e) {
            Trc.ffdc(e, CLASS, "getLocalInetAddress:312") ;
          }
      }

      // Still null after trying with the user specified: the fields stay null, so the local
      // host accessors read the socket's address, or give the defaults before there is one.
      if (addr != null)
      {
        localHost = addr.getHostAddress() ;
        localHostName = addr.getHostName() ;
      }

      // cache the addr
      this.orbForTransports.setTransportData(addr) ;


    } else
      // it is cached already
      addr = (InetAddress)transportData ;

    //  return the addr
    return addr ;
  }


  /**
   * A failure becomes TRANSIENT with COMPLETED_NO. Inside the server constructor it is caught
   * there.
   */
  private void getIOStreams(){
    try{
      inputStream  = socket.getInputStream();
      outputStream = socket.getOutputStream();
    } catch (Exception e){
      Trc.ffdc(e, CLASS, "getIOStreams:346");
      TRANSIENT t = new TRANSIENT(e.toString() + ":socket=" + socket,
				  1229127173,
				  CompletionStatus.COMPLETED_NO);
      t.initCause(e);
      throw t;
    }
  }

/* =============================================================
 *  TransportConnection interface methods
 * ============================================================= */

	// Retry the connect after cleaning up the connection table when
	// a SocketException occurs, unless the connect failed with a
	// BindException, ConnectException or NoRouteToHostException.
  public final void connect()
  {
    int retries = 0;
    while(true){
      try{
      	// bind this socket to a local address
      	if (localInetAddress == null)
      	{
		// With no local address, the subclass picks the binding. Otherwise the socket binds to the
		// chosen local IP with port 0, so the OS assigns an ephemeral port.
		socket = createSocket(remoteHostName, remotePort);	 
      	}
      	else 
      	{
      		socket = createSocket(new InetSocketAddress(remoteHostName, remotePort), new InetSocketAddress(localInetAddress, 0)); 
      	}  

		if (Trc.enabled(Trc.TRANSPORT))
		 Trc.info(Trc.FINEST, "new socket " + socket, CLASS, "connect:380");
  
	// Set linger time

		Integer lg = 0, tw = 0;
        
	String l  = orbForTransports.getProperty("com.ibm.CORBA.client.SocketLingerTime");
	String wt = orbForTransports.getProperty("com.ibm.CORBA.SocketWriteTimeout");

	if (l != null && wt != null) {
		lg = new Integer(l);
		tw = new Integer(wt);
	}

	// Same rule as on the server side: linger needs both properties, a positive write timeout and
	// a linger of 0 or more.
	if( tw.intValue() > 0 && lg.intValue() >= 0 )
        {
		socket.setSoLinger(true, lg);
		if (Trc.enabled(Trc.TRANSPORT))
				Trc.info(Trc.FINEST, "Setting linger time = " + lg + "s on client socket", CLASS, "connect:396");
        }
        
    // Keep-alive and no-delay are best effort. A failure is traced and the connect carries on.
    try{
             // enable keep-alive and disable Nagle's algorithm
             socket.setKeepAlive(true);             
             socket.setTcpNoDelay(true);            
        } catch(Exception e) {
                
             if( Trc.enabled() ){
                  Trc.warn(e.toString(), CLASS, "connect:407");
             }
        }

	// Configure the connection's streams
	getIOStreams();
	conn.setStreams(inputStream, outputStream, this);
	// readerHandle is written under this lock, the same lock removeConnection uses to read and
	// clear it.
	synchronized( this ){
 	  // Add the connection to the reader pool
	  readerHandle = readerPool.addConnection(conn);
	}
	// We're done
	return;
      } catch (Exception e){
        // Only generic SocketExceptions are retried. Bind failures, refused connects and
        // unreachable hosts are treated as final.
        boolean retryable = ((e instanceof SocketException) &&
            !(e instanceof BindException) &&
            !(e instanceof ConnectException) &&
	    !(e instanceof NoRouteToHostException));

        // Refused and timed-out connects are expected, so they go to ffdc only when fine tracing
        // is on.
        if (Trc.enabled(Trc.TRANSPORT) || !((e instanceof ConnectException) ||
					  (e instanceof SocketTimeoutException)))
          Trc.ffdc(e, CLASS, "connect:435");
	//
	// If the connection table could be cleaned, try again
        // up to MAX_SOCKET_RETRIES.
        //
        if (retryable && retries != MAX_SOCKET_RETRIES && table.cleanUp()){
          retries++;
          continue;
        } 
	//	
	// Otherwise clean up the connection and raise the exception,
	// wrapped in a TRANSIENT unless it is a SystemException.
	//
        if((e instanceof INTERNAL)) {
          try{
            conn.cleanUp();
          } catch(Exception e2){}
        } else {
          table.removeConnection(conn);
          conn.abortConnection();
        }
	// CORBA system exceptions are rethrown unchanged. Only other exceptions are wrapped in
	// TRANSIENT.
	if( e instanceof SystemException ) throw (SystemException)e ;
        int errorcode ;
        if(e instanceof SocketTimeoutException){ //check if its Timeout exception
		//Set error code with Connection Timeout minor code.
		errorcode = 1229127174 ;
		
        }else{
		//Set error code with Transport retry minor code.
		errorcode = 1229127170 ;
	}

        TRANSIENT t = new TRANSIENT(e.toString() + ":host=" +
                remoteHostName + ",port=" +
                remotePort,errorcode,CompletionStatus.COMPLETED_NO);
        t.initCause(e);
        throw t;
	
      } catch (Error e) {
        // Errors are not wrapped. conn is cleaned up, any cleanup failure is ignored, and the
        // Error is rethrown.
        Trc.ffdc(e.getMessage(), this.toString(), "connect:475");
        try {
          conn.cleanUp();
        } catch(Exception e2) {}
        throw e;
      }
    }
  }


  public void removeConnection(){
    if (Trc.enabled(Trc.TRANSPORT))
      Trc.begin1(Trc.FINEST, "socket=" + socket, CLASS, "removeConnection:502");
    table.removeConnection(conn);
    synchronized( this ){
      readerPool.removeConnection(conn, readerHandle);
      // Cleared under the same lock that connect and activateServer use to set it.
      readerHandle = null;
    }

    // Try to close things so the socket is actually cleaned up
    try{
      inputStream.close();
      outputStream.close();
      socket.close();
    } catch (Exception e2){
      if( Trc.enabled() ){
         Trc.warn(e2.toString(), CLASS, "removeConnection:523");
      }
    }
    if (Trc.enabled(Trc.TRANSPORT))
      Trc.complete(Trc.FINEST, CLASS, "removeConnection:527");
  }

  // --------------------------------------------------------------------
  // Activate the server side of a connection
  // --------------------------------------------------------------------
  protected void activateServer(){
      // The server-side key comes from the accepted socket's remote host name and port.
      key = createKey(remoteHostName, remotePort);

      // Add the connection to the table and check if there is old stuff to clear out
      table.addConnection(key, conn);
      table.checkConnectionTable();

 	  // Add to the reader pool
      try{
        synchronized( this ){
          readerHandle = readerPool.addConnection(conn);
        }
      } catch (INTERNAL e){
        try{
          conn.cleanUp();
        } catch (Exception e2){}
        throw e;
      } catch (Error f) {
          try {
            conn.cleanUp();
          } catch(Exception e3) {}
          Trc.ffdc(f.getMessage(), this.toString(), "activateServer:567");
        throw f;
      }
  }


  public String getConnectionParameterString(){
   // Built on the first call and cached, so values seen then are kept. Before a socket exists,
   // local shows -1. A class named a.b.Foo yields "Foo[addr=...,port=...,local=...]".
   if ( theParameterString == null )
   {
    String name = getClass().getName();
    int lastdot = name.lastIndexOf('.');
    String shortName = (lastdot == -1) ? name : name.substring(lastdot+1);

    theParameterString = shortName + "["
                       + "addr=" + getRemoteHost()
                       + ",port=" + getRemotePort()
                       + ",local=" + getLocalPort()
                       + "]";
   }
   return theParameterString;
  }

  /**
   * toString method: creates a String representation of this object
   */
  public String toString(){
    return getClass().getName() +'@'+ Integer.toHexString( hashCode() ) 
           + " " + "socket=" + socket + " key=" + key ;
  }

  // ------------------------------------------------------------
  // Subclass helper methods and special accessors
  // ------------------------------------------------------------

  /**
   * Creates a key that can be put in the connection used to uniquely
   * identify the connection.
   * @param address destination server hostname or IP address
   * @param port destination server port number
   * @return a ConnectionKey identifying the connection uniquely
   */
  public abstract ConnectionKey createKey(String address, int port);

  public Socket createSocket(InetSocketAddress remoteAddr, InetSocketAddress localAddr) throws Exception{
    
    // The default ignores localAddr and connects with the remote host and port only. A subclass
    // that can bind overrides this.
    if( Trc.enabled() ){
      Trc.warn("createSocket(InetAddress remote,  "
              + "InetAddress local) is not implemented by this transport. Using default values for local address.", CLASS, "createSocket:651");
    }
    return createSocket(remoteAddr.getHostName(), remoteAddr.getPort());
  }

  public abstract Socket createSocket(String host, int port) throws Exception;

  public int getConnectTimeout(){
    return connectTimeout;
  }

  public abstract Object getConnectionData();

  public ORBForTransports getORBForTransports(){
    return orbForTransports;
  }

  public Socket getSocket(){
    return socket;
  }
  
  public int getRemotePort(){
    return remotePort;
  }
  
  public  String getRemoteHost(){
    // Filled lazily, and null until a socket exists.
    if( remoteHost == null && socket != null ){
      remoteHost = socket.getInetAddress().getHostAddress();
    }    
    return remoteHost;
  }
  
  public  String getRemoteHostName(){
    return remoteHostName;
  }
 
  public  int getLocalPort(){
    // -1 means not yet known. It is filled once a socket exists.
    if( localPort < 0 && socket != null ){
      localPort = socket.getLocalPort();
    }
    return localPort;
  }
 
  public String getLocalHost() {
    if( localHost == null ){
      if( socket != null ){
        localHost = socket.getLocalAddress().getHostAddress();
      } else {
        // The default is returned without being cached, so a later call with a socket reads the
        // real address.
        return DEFAULT_LOCAL_HOST; 
      }
    }
    return localHost;
  }
  
  
  public String getLocalHostName(){
    if( localHostName == null ){
      if( socket != null ){
        try{
          localHostName = socket.getLocalAddress().getHostName();
        }catch( Throwable t ){
          localHostName = DEFAULT_LOCAL_HOST_NAME;
        }
        if( localHostName == null ){
          localHostName = DEFAULT_LOCAL_HOST_NAME;
        }
      } else {
        return DEFAULT_LOCAL_HOST_NAME; 
      }
    }
    return localHostName;
  }  

  public void preWrite(boolean isFragment) {}
  public void preReply() {}

}
