package com.ibm.org.omg.CORBA;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class IdentifierHelper {

    private static String _id = "IDL:omg.org/CORBA/Identifier:1.0";

    private static volatile TypeCode __typeCode = null;

    public static void insert(Any _anAny, String _anObject) {
        OutputStream _os = _anAny.create_output_stream();
        _anAny.type(type()); // force any to be of this type
        write(_os, _anObject);
        _anAny.read_value(_os.create_input_stream(), type());
    }

    public static String extract(Any _anAny) {
        InputStream _is = _anAny.create_input_stream();
        return IdentifierHelper.read(_is);
    }

    /**
     * Builds an alias of an unbounded string; concurrent first calls may each build one, and the
     * volatile write publishes whichever finishes last.
     */
    public static TypeCode type() {
        TypeCode _typeCode = __typeCode; // thread safety
        if (_typeCode == null) {
            // A length of 0 specifies an unbounded string
            _typeCode = ORB.init().create_string_tc(0);
            // Create an alias on the fly with this object's type
            _typeCode = ORB.init().create_alias_tc(IdentifierHelper.id(), "Identifier", _typeCode);
            __typeCode = _typeCode; // thread safe assignment
        }
        return _typeCode;
    }

    public static String id() {
        return _id;
    }

    /**
     * The Identifier alias adds nothing beyond the string, so read and write use the plain string
     * operations.
     */
    public static String read(InputStream _is) {
        String _anObject = null; // shut up the compiler
        _anObject = _is.read_string();
        return _anObject;
    }

    public static void write(OutputStream _os, String _anObject) {
        _os.write_string(_anObject);
    }

}
