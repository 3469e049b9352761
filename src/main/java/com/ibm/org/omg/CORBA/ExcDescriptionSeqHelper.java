/*
 * Marshals arrays of ExceptionDescription as a CORBA sequence and supplies its TypeCode, an alias
 * under this helper's repository id over an unbounded sequence of the element type. write and read
 * share one wire form: a long count followed by each element, delegated to
 * ExceptionDescriptionHelper. insert stores an array in an Any by writing it and reading it back
 * under this TypeCode; extract decodes the Any's stream. The TypeCode is created on first use and
 * kept in a volatile field.
 */
package com.ibm.org.omg.CORBA;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class ExcDescriptionSeqHelper {

    private static String _id = "IDL:omg.org/CORBA/ExcDescriptionSeq:1.0";

    private static volatile TypeCode __typeCode = null;

    public static void insert(Any _anAny, ExceptionDescription[] _anObject) {
        OutputStream _os = _anAny.create_output_stream();
        _anAny.type(type()); // force any to be of this type
        write(_os, _anObject);
        // The value is read back from the written stream with the alias TypeCode, making the Any
        // hold this sequence type.
        _anAny.read_value(_os.create_input_stream(), type());
    }

    public static ExceptionDescription[] extract(Any _anAny) {
        InputStream _is = _anAny.create_input_stream();
        return ExcDescriptionSeqHelper.read(_is);
    }

    public static TypeCode type() {
        // A single volatile read into a local means concurrent callers either see a finished
        // TypeCode or build their own from the same inputs.
        TypeCode _typeCode = __typeCode; // thread safety
        if (_typeCode == null) {
            _typeCode = ExceptionDescriptionHelper.type();
            // Create a sequence on the fly with this object's type
            _typeCode = ORB.init().create_sequence_tc(0, _typeCode);
            // Bound 0 gives an unbounded sequence, which is then named by the id returned from
            // id().
            _typeCode = ORB.init().create_alias_tc(ExcDescriptionSeqHelper.id(), "ExcDescriptionSeq", _typeCode); //$NON-NLS-1$
            __typeCode = _typeCode; // thread safe assignment
        }
        return _typeCode;
    }

    public static String id() {
        return _id;
    };

    public static ExceptionDescription[] read(InputStream _is) {
        ExceptionDescription[] _anObject = null; // to shut up the compiler
        // The array length comes straight from the stream; zero yields an empty array and a
        // negative value throws NegativeArraySizeException.
        int _length0 = _is.read_long();
        _anObject = new ExceptionDescription[_length0];
        for (int i = 0; i < _anObject.length; i++) {
            _anObject[i] = ExceptionDescriptionHelper.read(_is);
        }
        return _anObject;
    }

    public static void write(OutputStream _os, ExceptionDescription[] _anObject) {
        // The count goes first, e.g. three descriptions are sent as the long 3 followed by the
        // three elements in array order.
        _os.write_long(_anObject.length);
        for (int i = 0; i < _anObject.length; i++) {
            ExceptionDescriptionHelper.write(_os, _anObject[i]);
        }
    }

}
