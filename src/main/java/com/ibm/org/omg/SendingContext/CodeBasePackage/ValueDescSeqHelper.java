/*
 * Marshals an IDL sequence of FullValueDescription structures as a CORBA long count followed by
 * each element, handing every element to FullValueDescriptionHelper. type() wraps the element
 * TypeCode in an unbounded sequence, names it ValueDescSeq under the id in _id, and caches the
 * result. insert stores a value in an Any by writing it and loading the Any back from that stream;
 * extract reads it out again through read. CodeBase_Tie uses write to send the reply for the metas
 * operation.
 */
package com.ibm.org.omg.SendingContext.CodeBasePackage;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescriptionHelper;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class ValueDescSeqHelper {
	private static String              _id        = "IDL:omg.org/SendingContext/CodeBase/ValueDescSeq:1.0";
	/**
	 * type() fills this once and reuses it afterwards; volatile so other threads see a fully built
	 * TypeCode.
	 */
	private static volatile TypeCode __typeCode = null;

	public ValueDescSeqHelper() {
		super();
	}

	public static void insert( Any  any
					 , FullValueDescription[]  someFullValueDescription0       ) {
		OutputStream  outputStream          = any.create_output_stream();

		any.type( type() );

		write( outputStream
			  ,someFullValueDescription0
			  );
		// read_value replaces the Any's contents with the bytes just written, interpreted with the
		// TypeCode set just above.
		any.read_value( outputStream.create_input_stream()
			  ,type()
			  );
	}

	public static FullValueDescription[] extract( Any  any ) {
		return read( any.create_input_stream() );
	}

	public static TypeCode type( ) {
		if( __typeCode == null ) {
			// The element type comes from FullValueDescriptionHelper, so this sequence TypeCode
			// follows whatever structure that helper describes.
			TypeCode  typeCode0 = FullValueDescriptionHelper.type();
			TypeCode  typeCode1 = ORB.init().create_sequence_tc( 0
			                                                    ,typeCode0
			                                                    );
			__typeCode = ORB.init().create_alias_tc(id()
				                                   ,"ValueDescSeq"
				                                   ,typeCode1
				                                   );
		} // end if
		return
		__typeCode;
	}

	public static String id( ) {
		return _id;
	}

	public static FullValueDescription[] read( InputStream  inputStream ) {
		FullValueDescription[]  result      = null;
		int                         seqLen0     = 0;
		// A negative count raises MARSHAL; a count of zero gives an empty array without reading
		// any further.
		seqLen0             = inputStream.read_long();
		if( seqLen0 < 0 )
			throw new MARSHAL(0
			                 ,CompletionStatus.COMPLETED_MAYBE
			                 );

		java.util.ArrayList<FullValueDescription>  elements = new java.util.ArrayList<FullValueDescription>();
		// Each element consumes its bytes from the stream in turn, so a failure partway leaves the
		// stream positioned in the middle of the sequence.
		for( int i1 = 0;i1 < seqLen0;i1++ )
			elements.add( FullValueDescriptionHelper.read( inputStream ) );

		result              = elements.toArray( new com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription[elements.size()] );

		return result;
	}

	public static void write( OutputStream  outputStream
					  , FullValueDescription[]  someFullValueDescription0       ) {
		// The count comes before the elements so read can size its loop; a null array throws
		// NullPointerException here.
		outputStream.write_long( someFullValueDescription0.length );

		for( int i1 = 0;i1 < someFullValueDescription0.length;i1++ )
			FullValueDescriptionHelper.write( outputStream,someFullValueDescription0[i1] );

	}

}
