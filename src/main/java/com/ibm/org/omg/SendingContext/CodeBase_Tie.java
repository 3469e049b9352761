/*
 * Server-side skeleton for the CodeBase interface: it takes remote calls by operation name and
 * forwards each one to a CodeBaseOperations delegate. _invoke looks the name up in the static
 * _methods table to get an index, unmarshals the arguments from the request stream with the
 * repository-id helpers, and calls the matching local method. It then marshals the result into a
 * reply with the URL, value-description or repository helpers. The local methods only pass calls
 * through to _impl, so the delegate has to be supplied through the constructor before any request
 * arrives. _ids reports the two repository ids this object answers to.
 */
package com.ibm.org.omg.SendingContext;

import com.ibm.org.omg.CORBA.Repository;
import com.ibm.org.omg.CORBA.RepositoryHelper;
import com.ibm.org.omg.CORBA.RepositoryIdHelper;
import com.ibm.org.omg.CORBA.RepositoryIdSeqHelper;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescriptionHelper;
import com.ibm.org.omg.SendingContext.CodeBasePackage.URLSeqHelper;
import com.ibm.org.omg.SendingContext.CodeBasePackage.ValueDescSeqHelper;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

public class CodeBase_Tie extends org.omg.CORBA.portable.ObjectImpl implements com.ibm.org.omg.SendingContext.CodeBase, org.omg.CORBA.portable.InvokeHandler {
	/**
	 * Maps each operation name to its switch index; the static initializer fills it once and it is
	 * only read afterwards.
	 */
	private static java.util.Hashtable _methods             = new java.util.Hashtable();
	/**
	 * Shared by every instance and returned as-is by _ids, so a caller that changed it would
	 * change it for all ties.
	 */
	private static String[]            __ids                = new String[2];
	/**
	 * Stays null with the no-argument constructor, and then every delegated call throws
	 * NullPointerException.
	 */
	private CodeBaseOperations         _impl                = null;

	public CodeBase_Tie() {
		super();
	}

	public CodeBase_Tie(CodeBaseOperations codeBaseOperations) {
		super();
		_impl          = codeBaseOperations;
	}

	public OutputStream _invoke( String  method
		  , InputStream  streamInput
		  , ResponseHandler  responseHandler      ) {
		InputStream   in     = null;
		OutputStream  out    = null;

		// A name missing from the table, such as "metass", gives null and is rejected with
		// BAD_OPERATION before any argument is read.
		Integer __method     = (Integer) _methods.get(method);

		if( __method == null )
			throw new BAD_OPERATION(0
			                       ,CompletionStatus.COMPLETED_MAYBE
			                       );

		switch( __method.intValue() ) {
		case 0: {
			in                  = streamInput;
			Repository _result = get_ir( );

			// The reply is created only after the delegate returns, so an exception from the
			// delegate propagates before any normal reply exists.
			out    = responseHandler.createReply();

			RepositoryHelper.write( out,_result );

		}
		break;
		case 1: {
			in                  = streamInput;
			// Arguments are read in the order the client wrote them; here that is a single
			// repository id string.
			String _id         = RepositoryIdHelper.read( in );
			String _result     = implementation( _id );

			out    = responseHandler.createReply();

			// Written as a plain string, the same encoding URLHelper.write would produce for this
			// URL result.
			out.write_string( _result );

		}
		break;
		case 2: {
			in                      = streamInput;
			String[] _repids       = RepositoryIdSeqHelper.read( in );
			String[] _result       = implementations( _repids );

			out    = responseHandler.createReply();

			URLSeqHelper.write( out,_result );

		}
		break;
		case 3: {
			in                             = streamInput;
			String _id                    = RepositoryIdHelper.read( in );
			FullValueDescription _result = meta( _id );

			out    = responseHandler.createReply();

			FullValueDescriptionHelper.write( out,_result );

		}
		break;
		case 4: {
			in                           = streamInput;
			String[] _repids            = RepositoryIdSeqHelper.read( in );
			FullValueDescription[] _result = metas( _repids );

			out    = responseHandler.createReply();

			ValueDescSeqHelper.write( out,_result );

		}
		break;
		case 5: {
			in                      = streamInput;
			String _id             = RepositoryIdHelper.read( in );
			String[] _result       = bases( _id );

			out    = responseHandler.createReply();

			RepositoryIdSeqHelper.write( out,_result );

		}
		break;
		default:
			throw new BAD_OPERATION(0
			                       ,CompletionStatus.COMPLETED_MAYBE
			                       );
		}

		// Given back to the ORB as the reply for this request.
		return out;
	}

	public com.ibm.org.omg.CORBA.Repository get_ir() {
		return _impl.get_ir();
	}

	public java.lang.String implementation( java.lang.String x ) {
		return _impl.implementation( x );
	}

	public java.lang.String[] implementations( java.lang.String[] x ) {
		return _impl.implementations( x );
	}

	public com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription meta( java.lang.String x ) {
		return _impl.meta( x );
	}

	public com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription[] metas( java.lang.String[] x ) {
		return _impl.metas( x );
	}

	public java.lang.String[] bases( java.lang.String x ) {
		return _impl.bases( x );
	}

	public java.lang.String[] _ids( ) {
		return  __ids;
	}

	static {
		_methods.put( "get_ir"
		            ,new Integer(0)
		            );
		_methods.put( "implementation"
		            ,new Integer(1)
		            );
		_methods.put( "implementations"
		            ,new Integer(2)
		            );
		_methods.put( "meta"
		            ,new Integer(3)
		            );
		_methods.put( "metas"
		            ,new Integer(4)
		            );
		_methods.put( "bases"
		            ,new Integer(5)
		            );
		// The CodeBase id comes first; the RunTime id is also listed as an interface this object
		// reports.
		__ids[0]="IDL:omg.org/SendingContext/CodeBase:1.0";
		__ids[1]="IDL:omg.org/SendingContext/RunTime:1.0";
	}

}
