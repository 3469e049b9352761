package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.Delegate;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.Trc;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;

/**
 * Base class for transports.  It holds a transport data slot which the driving
 * classes can use to store data shared across the connections of the ORB.
 */
public abstract class TransportBase implements Transport 
{
  private final static String CLASS = "com.ibm.CORBA.Transport.TransportBase";

  private Object transportData = null;

  //create Listener threads, running as non-daemon.
  public Thread createListenerThread(ConnectionTable connectiontable, ServerSocket serversocket, int port, String ifName)
  {
    // Defaults to a non-daemon listener, so a running listener keeps the JVM from exiting.
    return createListenerThread(connectiontable, serversocket, port, false, ifName);
  }

  public Thread createListenerThread(
                                                    ConnectionTable connectiontable,
                                                    ServerSocket serversocket,
                                                    int port,
                                                    boolean daemon,
                                                    String ifName)
  {
    // The listener receives this transport along with the table and socket; daemon decides whether
    // the thread keeps the JVM alive.
    return new com.ibm.rmi.transport.ListenerThread(connectiontable, serversocket, port, daemon, ifName, this);
  }
  
  //convert a hostname to an IP address.
  public String getHostIPAddress( String host ){
    try{
      // A literal IP string needs no DNS lookup and comes back in textual form. A name is
      // resolved.
      return InetAddress.getByName( host ).getHostAddress();
    } catch( UnknownHostException uhe ) {
      Trc.ffdc( uhe, CLASS, "getHostIPAddress:136");
      // A lookup failure surfaces as CORBA INTERNAL with COMPLETED_MAYBE, and the original
      // exception is kept as the cause.
      INTERNAL ex = new INTERNAL(uhe.toString(),
                                 1229125046,
                                 CompletionStatus.COMPLETED_MAYBE);
      ex.initCause(uhe);
      throw ex;
    }
  }
  
  
  public String getLocalHost()
  {
        try
        {
            // Any failure here, not only UnknownHostException, becomes INTERNAL with COMPLETED_NO.
            return InetAddress.getLocalHost().getHostAddress();

        } catch(Exception exception){
                Trc.ffdc(exception, "com.ibm.CORBA.Transport.TransportBase", "getLocalHost:165");
                INTERNAL in = new INTERNAL(exception.toString(),
                                           1229124995,
                                           CompletionStatus.COMPLETED_NO);
                in.initCause(exception);
                throw(in);

        }

  }
  
  public ORBConnection getConnection(Profile profile, String transportClassName, Delegate delegate){
    // The delegate must be a ClientDelegate, or the cast throws ClassCastException. The third
    // argument arrives in the overload as serverid.
    return getConnection( profile, (ClientDelegate)delegate, transportClassName );
  }
  
  public ORBConnection getConnection(Profile profile,
                                       ClientDelegate clientdelegate,
                                       String serverid)
  {
    // The base implementation always rejects this call. A transport that opens client connections
    // this way must override it.
    if ( Trc.enabled() ) Trc.warn( " invalid method call",
                                   "com.ibm.CORBA.Transport.TransportBase",
                                   "getConnection:193" );
    throw new INTERNAL( "getConnection call invalid", 0, CompletionStatus.COMPLETED_NO );
  }
  
  /**
   * Allow the driving object to store a reference to some transport data on the Transport class.
   * @param data the transport data
   */
  public synchronized void setTransportData( Object data )
  {
    // Synchronized so that a value stored by one connection is visible to connections on other
    // threads.
    this.transportData = data;
  }

  /**
   * Get the transport data referenced on the Transport class
   * @return the transport data
   */
  public synchronized Object getTransportData()
  {
    return this.transportData;
  }

  /**
   * The default has no table, so callers get null unless a subclass overrides this.
   */
  public ConnectionTable getConnectionTable(){ return null; }
  
  // createTransportConnection
  public abstract TransportConnection createTransportConnection(
                                                    Socket socket,
                                                    Thread threadPoolToUse);

}
