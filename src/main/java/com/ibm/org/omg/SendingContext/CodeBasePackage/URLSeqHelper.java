/*
 * Marshals an IDL sequence of URL strings as a count followed by each element, handing every
 * element to URLHelper so each item is encoded exactly like a lone URL. type() nests TypeCodes: an
 * unbounded string, aliased as URL, wrapped in an unbounded sequence, aliased as URLSeq. insert
 * writes through write and reloads the Any from that stream, while extract reads the Any's
 * contents back through read.
 */
package com.ibm.org.omg.SendingContext.CodeBasePackage;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class URLSeqHelper {
	private static String              _id        = "IDL:omg.org/SendingContext/CodeBase/URLSeq:1.0";
	private static volatile TypeCode __typeCode = null;

	public URLSeqHelper() {
		super();
	}

	public static void insert( Any  any
					 , String[]  someString0       ) {
		OutputStream  outputStream          = any.create_output_stream();

		any.type( type() );

		write( outputStream
			  ,someString0
			  );
		any.read_value( outputStream.create_input_stream()
			  ,type()
			  );
	}

	public static String[] extract( Any  any ) {
		return read( any.create_input_stream() );
	}

	public static TypeCode type( ) {
		if( __typeCode == null ) {
			TypeCode  typeCode0 = ORB.init().create_string_tc( 0 );
			// The element alias is rebuilt here from URLHelper.id() rather than taken from
			// URLHelper.type(), which gives an equivalent URL TypeCode.
			TypeCode  typeCode1 = ORB.init().create_alias_tc(URLHelper.id()
			                                                ,"URL"
			                                                ,typeCode0
			                                                );
			// Bound 0 means the sequence has no length limit.
			TypeCode  typeCode2 = ORB.init().create_sequence_tc( 0
			                                                    ,typeCode1
			                                                    );
			__typeCode = ORB.init().create_alias_tc(id()
				                                   ,"URLSeq"
				                                   ,typeCode2
				                                   );
		} // end if
		return
		__typeCode;
	}

	public static String id( ) {
		return _id;
	}

	public static String[] read( InputStream  inputStream ) {
		String[]  result      = null;
		int           seqLen0     = 0;
		// A negative count cannot be a valid length, so decoding stops with MARSHAL before any
		// element is read; a count of 0 yields an empty array.
		seqLen0             = inputStream.read_long();
		if( seqLen0 < 0 )
			throw new MARSHAL(0
			                 ,CompletionStatus.COMPLETED_MAYBE
			                 );

		java.util.ArrayList<String>  elements = new java.util.ArrayList<String>();
		// Elements are read in wire order; with a count of 2 the next two strings become result[0]
		// and result[1].
		for( int i1 = 0;i1 < seqLen0;i1++ )
			elements.add( URLHelper.read( inputStream ) );

		result              = elements.toArray( new java.lang.String[elements.size()] );

		return result;
	}

	public static void write( OutputStream  outputStream
					  , String[]  someString0       ) {
		// The length goes first as a CORBA long so read knows how many strings follow; a null
		// array throws NullPointerException here.
		outputStream.write_long( someString0.length );

		for( int i1 = 0;i1 < someString0.length;i1++ )
			URLHelper.write( outputStream,someString0[i1] );

	}

}
