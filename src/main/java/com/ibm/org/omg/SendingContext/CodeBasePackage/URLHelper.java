/*
 * Marshals a single IDL URL to and from streams and Any values, carrying it as an unbounded CORBA
 * string, and builds its alias TypeCode. insert and extract go through write and read, so a URL
 * has the same wire form in a stream as in an Any.
 */
package com.ibm.org.omg.SendingContext.CodeBasePackage;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class URLHelper {
	private static String              _id        = "IDL:omg.org/SendingContext/CodeBase/URL:1.0";
	/**
	 * type() builds this on first use and keeps it for later calls; volatile so other threads see
	 * the finished object.
	 */
	private static volatile TypeCode __typeCode = null;

	public URLHelper() {
		super();
	}

	public static void insert( Any  any
					 , String  someString       ) {
		OutputStream  outputStream          = any.create_output_stream();

		any.type( type() );

		write( outputStream,someString );
		// The Any's type is set first; read_value then loads the bytes just written back into the
		// Any under that same TypeCode.
		any.read_value( outputStream.create_input_stream()
			  ,type()
			  );
	}

	public static java.lang.String extract( Any  any ) {
		return read( any.create_input_stream() );
	}

	public static TypeCode type( ) {
		if( __typeCode == null ) {
			// Bound 0 gives an unbounded string TypeCode, which the alias then names URL under the
			// id in _id.
			TypeCode  typeCode0 = ORB.init().create_string_tc( 0 );
			__typeCode = ORB.init().create_alias_tc(id()
			                                       ,"URL"
			                                       ,typeCode0
			                                       );
		} // end if
		return
		__typeCode;
	}

	public static String id( ) {
		return _id;
	}

	public static java.lang.String read( InputStream  inputStream ) {
		java.lang.String  result = null;
		result              = inputStream.read_string();

		return result;
	}

	public static void write( OutputStream  outputStream
					  , String  someString      ) {
		outputStream.write_string( someString );
	}

}
