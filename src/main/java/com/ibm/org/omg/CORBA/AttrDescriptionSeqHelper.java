/*
 * Marshals arrays of AttributeDescription as a CORBA sequence and builds the TypeCode for it: an
 * unbounded sequence of the element type, aliased under the repository id. write sends the length
 * as a long and then each element through AttributeDescriptionHelper; read does the same in
 * reverse. insert writes into an Any's stream and loads it back with this TypeCode, while extract
 * reads the Any's stream. The TypeCode is built once and cached in a volatile field.
 */
package com.ibm.org.omg.CORBA;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class AttrDescriptionSeqHelper {

    private static String _id = "IDL:omg.org/CORBA/AttrDescriptionSeq:1.0";

    private static volatile TypeCode __typeCode = null;

    public static void insert(Any _anAny, AttributeDescription[] _anObject) {
        OutputStream _os = _anAny.create_output_stream();
        _anAny.type(type()); // force any to be of this type
        write(_os, _anObject);
        // Reading the written bytes back under the alias TypeCode replaces the Any's value, so its
        // content matches the type set above.
        _anAny.read_value(_os.create_input_stream(), type());
    }

    public static AttributeDescription[] extract(Any _anAny) {
        InputStream _is = _anAny.create_input_stream();
        return AttrDescriptionSeqHelper.read(_is);
    }

    public static TypeCode type() {
        // Reading the volatile field once into a local keeps the null check and the return on the
        // same value; two threads racing here may each build a TypeCode from the same inputs.
        TypeCode _typeCode = __typeCode; // thread safety
        if (_typeCode == null) {
            _typeCode = AttributeDescriptionHelper.type();
            // Create a sequence on the fly with this object's type
            _typeCode = ORB.init().create_sequence_tc(0, _typeCode);
            // Sequence bound 0 means unbounded, and the alias ties that sequence to this helper's
            // repository id.
            _typeCode = ORB.init().create_alias_tc(AttrDescriptionSeqHelper.id(), "AttrDescriptionSeq", _typeCode);
            __typeCode = _typeCode; // thread safe assignment
        }
        return _typeCode;
    }

    public static String id() {
        return _id;
    };

    public static AttributeDescription[] read(InputStream _is) {
        AttributeDescription[] _anObject = null; // to shut up the compiler
        // The length read from the stream sizes the array, so a count of zero gives an empty array
        // and a negative count throws NegativeArraySizeException.
        int _length0 = _is.read_long();
        _anObject = new AttributeDescription[_length0];
        for (int i = 0; i < _anObject.length; i++) {
            _anObject[i] = AttributeDescriptionHelper.read(_is);
        }
        return _anObject;
    }

    public static void write(OutputStream _os, AttributeDescription[] _anObject) {
        // Wire form is the count followed by each element, e.g. two descriptions become the long 2
        // then two encoded descriptions.
        _os.write_long(_anObject.length);
        for (int i = 0; i < _anObject.length; i++) {
            AttributeDescriptionHelper.write(_os, _anObject[i]);
        }
    }

}
