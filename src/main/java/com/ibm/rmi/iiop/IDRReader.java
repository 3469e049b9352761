package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.nio.Aligner;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.IOR;
import com.ibm.rmi.corba.PrincipalImpl;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.io.ArrayListSerializer;
import com.ibm.rmi.io.BigDecimalSerializer;
import com.ibm.rmi.io.BigIntegerSerializer;
import com.ibm.rmi.io.BooleanArraySerializer;
import com.ibm.rmi.io.BooleanSerializer;
import com.ibm.rmi.io.ByteArraySerializer;
import com.ibm.rmi.io.ByteSerializer;
import com.ibm.rmi.io.CharArraySerializer;
import com.ibm.rmi.io.CharacterSerializer;
import com.ibm.rmi.io.DateSerializer;
import com.ibm.rmi.io.DoubleArraySerializer;
import com.ibm.rmi.io.DoubleSerializer;
import com.ibm.rmi.io.EnumSerializer;
import com.ibm.rmi.io.FastIndirectionException;
import com.ibm.rmi.io.FloatArraySerializer;
import com.ibm.rmi.io.FloatSerializer;
import com.ibm.rmi.io.GregorianCalendarSerializer;
import com.ibm.rmi.io.HashMapSerializer;
import com.ibm.rmi.io.HashSetSerializer;
import com.ibm.rmi.io.HashtableSerializer;
import com.ibm.rmi.io.IdentityHashMapSerializer;
import com.ibm.rmi.io.IntArraySerializer;
import com.ibm.rmi.io.IntegerSerializer;
import com.ibm.rmi.io.JLBooleanArraySerializer;
import com.ibm.rmi.io.JLByteArraySerializer;
import com.ibm.rmi.io.JLCharacterArraySerializer;
import com.ibm.rmi.io.JLDoubleArraySerializer;
import com.ibm.rmi.io.JLFloatArraySerializer;
import com.ibm.rmi.io.JLIntegerArraySerializer;
import com.ibm.rmi.io.JLLongArraySerializer;
import com.ibm.rmi.io.JLShortArraySerializer;
import com.ibm.rmi.io.LinkedHashMapSerializer;
import com.ibm.rmi.io.LinkedHashSetSerializer;
import com.ibm.rmi.io.LinkedListSerializer;
import com.ibm.rmi.io.LongArraySerializer;
import com.ibm.rmi.io.LongSerializer;
import com.ibm.rmi.io.Object2DArraySerializer;
import com.ibm.rmi.io.ObjectArraySerializer;
import com.ibm.rmi.io.ObjectStreamClass;
import com.ibm.rmi.io.RandomArraySerializer;
import com.ibm.rmi.io.RandomSerializer;
import com.ibm.rmi.io.Serializer;
import com.ibm.rmi.io.ShortArraySerializer;
import com.ibm.rmi.io.ShortSerializer;
import com.ibm.rmi.io.SqlDateSerializer;
import com.ibm.rmi.io.StackSerializer;
import com.ibm.rmi.io.StringArraySerializer;
import com.ibm.rmi.io.StringSerializer;
import com.ibm.rmi.io.TimeSerializer;
import com.ibm.rmi.io.TimestampSerializer;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.io.VectorSerializer;
import com.ibm.rmi.util.GIOPVersion;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Store;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.Any;
import org.omg.CORBA.AnySeqHolder;
import org.omg.CORBA.BooleanSeqHolder;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.CharSeqHolder;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DoubleSeqHolder;
import org.omg.CORBA.FloatSeqHolder;
import org.omg.CORBA.LongLongSeqHolder;
import org.omg.CORBA.LongSeqHolder;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_MEMORY;
import org.omg.CORBA.OctetSeqHolder;
import org.omg.CORBA.Principal;
import org.omg.CORBA.ShortSeqHolder;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.ULongLongSeqHolder;
import org.omg.CORBA.ULongSeqHolder;
import org.omg.CORBA.UShortSeqHolder;
import org.omg.CORBA.WCharSeqHolder;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.CustomValue;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueBase;

public abstract class IDRReader extends DataValueReader {

	private static final String CLASS = IDRReader.class.getName();

	protected IDRReader(EncoderInputStream encStream) {
		super(encStream);
	}
	
	private int valueIndirectionSequence = -1; // what is the index of the next
											  // node that will be cached
	private Class previousValueClass = null; // class of the last value read,
											 // reused for value tag 0x30
	private ObjectStreamClass currentOSC = null;
	
	private String previousRepositoryIDString = null;

	@SuppressWarnings("unchecked")
    private List valueCacheList = new ArrayList();

	@SuppressWarnings("unchecked")
    private List repositoryIdList = new ArrayList();
	
	protected byte readMode;

	private short readValueCounter = 0;

	private byte decodeStringsInVarInt = -1;
	
	private List codebaseList = null;
	

	private boolean inBlock = false;    // set when we read the start of a block

    static private final Class[] argTypes = new Class[] { InputStream.class };

    private static final long serialVersionUID = 0L;

    final public boolean read_boolean() {
        return (read_octet() != 0);
    }


    /**
     * Reads a string using CDR rules in mode 1, otherwise using varint rules.
     */
    final public String read_string() {
        if (readMode == 1) { // CDR
            byte buf[] = readBytesForStringInCDR();
            if (buf == null)
                return null;
            else if (buf.length == 0)
                return "";
            char[] chars = getTcsCConverter().convertFromByte(buf);
            return new String(chars);
        }
        return readStringOrIndirection(false);
    }


    /**
     * Reads a varint-encoded string. Allows a null value to be specified by
     * the length if allowNull is true.
     */
    final protected String readStringOrIndirection(boolean allowNull) {
        byte buf[] = readBytesForString(allowNull);
        if (buf == null)
            return null;
        else if (buf.length == 0)
            return "";
        char[] chars = getTcsCConverter().convertFromByte(buf);
        String ret = new String(chars);
        return ret;
    }

    public Principal read_Principal() {

        int len = read_long();
        if (len < 0) {
            throw new org.omg.CORBA.MARSHAL(
                    "Invalid principal length = " + len,
                    1229125879,
                    CompletionStatus.COMPLETED_NO);
        }

        // grow the buffer as the data arrives rather than trusting the length
        byte buf[] = new byte[Math.min(len, 8192)];
        int read = 0;
        while (read < len) {
            if (read == buf.length) {
                buf = Arrays.copyOf(buf, (int) Math.min((long) len, 2L * buf.length));
            }
            int n = buf.length - read;
            read_octet_array(buf, read, n);
            read += n;
        }

        Principal p = new PrincipalImpl();
        p.name(buf);

        return p;
    }


    /**
     * Peeks at the repository ID string without upsetting the stream (mode is
     * ignored).
     */
    public String peekUserExceptionId() {
        byte saveMode = getMode();
        setMode((byte) 0); // IDR
        int mark = encoderStream.mark();
        String result = read_string();
        encoderStream.reset(mark);
        setMode(saveMode);
        return result;
    }


    /**
     * Aligns the stream and returns the number of whole units of size align
     * available in the buffer.
     */
    public int alignAndCheck(int align, int n) {
        return alignAndCheck(null, align, n);
    }


    public int alignAndCheck(Aligner aligner, int align, int n) {

        int increment;
        increment = align;

        if (customStreamEnd) {
			throw new org.omg.CORBA.MARSHAL(
											"No more custom marshaled data",
											1330446344,
											CompletionStatus.COMPLETED_MAYBE);
		}

        boolean inOpaque = (blockLength < 2147483392L);

        if (blockLength == getBufferIndex()) {
			blockLength = 2147483392L;
		}

        // read until aligned
        if (align > 1)
            toAlign(aligner, align);

        // Avoid extraneous availableData calls
        if (n == 0)
            return 0;

        if (customStreamLevel != 0) {
            if (blockLength < 2147483392L) {
                if (getBufferIndex() + increment > blockLength) {
                    throw new org.omg.CORBA.MARSHAL(
                    		                        "Not enough custom marshaled data in chunk",
                                                    1330446344, CompletionStatus.COMPLETED_MAYBE);
                }
            } else if (inOpaque && (customStreamLevel <= end_flag)) {
                throw new org.omg.CORBA.MARSHAL(
                		                        "Not enough custom marshaled data in enclosure: " + customStreamLevel + " & " + end_flag,
                		                        1330446344,
                		                        CompletionStatus.COMPLETED_MAYBE);
			}
        }

        return availableData(align, n, increment);
    }


    /*
     * This method is used to make sure data is in the buffer by return the
     * amount of 'right chunks' that is in the buffer.
     * 
     * @param alignment the alignment passed on when growing the buffer
     * @param n amount of data that needs to be in the buffer
     * @param increment the alignment block size
     * 
     * @return the amount of blocks, that satisfy the n and increment that is in
     * the buffer
     */
    public int availableData(int alignment, int n, int increment) {
        int result = n;

        int quit = getBufferIndex();
        int remains = quit + increment;

        if (remains > getSize()) {
            try {
                if (fragmentable) {
                    encoderStream.getNextBuffer();
                    if (blockLength != 2147483392L) {
                        // update chunk count
                        blockLength = blockLength - quit
                                + getBufferIndex();
                    }
                } else
                    encoderStream.grow(alignment, n);
            } catch (org.omg.CORBA.MARSHAL e) {
                throw new org.omg.CORBA.MARSHAL(
                		                        "No available data: " + e.getMessage(),
                                                1330446344, CompletionStatus.COMPLETED_MAYBE);
            }
        }

        // adjust count to the amount of valid buffer
        quit = getBufferIndex();
        if (quit + n > getSize())
            result = getSize() - quit;

        // keep whole blocks only
        result -= (result % increment); // return number of whole blocks available
        result /= increment;

        return result;
    }


    final public char read_char() {
        alignAndCheck(1, 1);
        byte bTemp = fast_read_byte();
        byte[] buf = new byte[1];
        buf[0] = bTemp;
        char result = getTcsCConverter().convertFromByte(buf)[0];

        return result;
    }

    final public short read_ushort() {
    	return read_short();
    }

    final public int read_ulong() {
    	return read_long();
    }

    public long read_longlong_from_long() {
        long longValue, highValue, lowValue;
        if (littleEndian) {
            // Little Endian Processing
            lowValue = read_long();
            lowValue = lowValue & 0xffffffffL;
            highValue = ((long) read_long()) << 32;
        } else {
            // Big Endian Processing
            highValue = ((long) read_long()) << 32;
            lowValue = read_long();
            lowValue = lowValue & 0xffffffffL;
        }
        longValue = lowValue | highValue;
        return longValue;
    }

    final public long read_ulonglong() {
    	return read_longlong();
    }

    public float read_float() {
        return Float.intBitsToFloat(read_long());
    }

    public double read_double() {
        return Double.longBitsToDouble(read_longlong());
    }

    /**
     * This method reads a repository ID that is encoded using varint rules;
     * returns null for an indirection.
     */
    protected final String readRepIdOrIndirection() {
        String result = null;

        byte buf[] = readClassName(true);
        if (buf == null)
            return null;
        else if (buf.length == 0)
            return "";
        if (getInterop().useAlternativeRepIDEncoding.inUse()) {
            char[] chars = getTcsCConverter().convertFromByte(buf);
            result = RepositoryId.escape(new String(chars));
        } else {
            char[] chars = TcsToCharConverter.getConverter(65537).convertFromByte(buf);
            result = new String(chars);
        }
        return result;
    }

    /**
     * Read a TypeCode structure from the stream.
     */
    public org.omg.CORBA.TypeCode read_TypeCode() {
        return TypeCodeImpl.readTypeCode(encoderStream, null);
    }

    public Any read_any() {
        Any ca = null;

        ca = (Any) orb.create_any();
        org.omg.CORBA.TypeCode type = null;

        // Ignore input tag since Any type implies tk_any
        read_octet();

        type = TypeCodeImpl.readTypeCode(encoderStream, null);

        // set_type() is not called here since the type code may be a
        // recursive one that is not completely initialized yet.
        ca.read_value(encoderStream, type);

        return ca;
    }

    public Object fast_readAnyOpt() {
        if (Trc.enabled(Trc.MARSHAL)) {
            Trc.begin(Trc.FINER, CLASS, "fast_readAnyOpt:506");
        }
        
        read_octet();
        
            int indirectionOffset = read_long();

            TypeCodeImpl tc = TypeCodeImpl.readTypeCode(encoderStream,
                    indirectionOffset, null);
            int index = tc.kind().value();

            if (index == TCKind._tk_value) {
                return fast_read_value();
            } else if (index == TCKind._tk_value_box) {
                return fast_read_value();
            } else if (index == TCKind._tk_objref) {
                return read_Object();// stubs have no Factory nor IDL helper here
            } else if (index == TCKind._tk_abstract_interface) {
                return fast_read_abstract_interface();
            } else {
                throw new org.omg.CORBA.MARSHAL(
                		                        "Unexpected type in any", 1229125810,
                                                CompletionStatus.COMPLETED_NO);
            }

    }

    public Object readAnyOpt() {
                
            read_octet();

            org.omg.CORBA.TypeCode ctc = TypeCodeImpl
                    .readTypeCode(encoderStream, null);

            int index = ctc.kind().value();

            if (index == TCKind._tk_value)
                return read_value();
            else if (index == TCKind._tk_value_box)
                return read_value();
            else if (index == TCKind._tk_objref)
                return read_Object();// stubs have no Factory nor IDL helper here
            else if (index == TCKind._tk_abstract_interface)
                return read_abstract_interface();
            else
                throw new org.omg.CORBA.MARSHAL(
                		"Unexpected type " + index + " in any", 1229125804,
                                                CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.Object read_Object() {
		return read_Object(null);
	}


    /**
     * @param arg_type is the Class of the typeId for the corresponding
     *            arg_value
     */
	public org.omg.CORBA.Object read_Object(Class arg_type) {
		IOR ior = getIOR();
		ior.read(encoderStream);
                
		if (arg_type == null || (ObjectImpl.class.isAssignableFrom(arg_type)) ) {      // a null parameter type should always return a CORBA object
			return newObjRef(ior, arg_type, null);
		} else {
			// normalize arg_type in case of DynamicStub
			if (DynamicStub.class.isAssignableFrom(arg_type)) {
				arg_type = arg_type.getInterfaces()[0];
			}
			org.omg.CORBA.Object refObj =  DataValueReader.InterfaceClassToStubClassInfoCache.
			               createNewObjRef(arg_type, ior, ior.getCodebase(), ior.getTypeId(), this);
			refObj = (org.omg.CORBA.Object) PortableRemoteObject.narrow(refObj, arg_type);
			return refObj;
		}
	}

    /*
     * A test routine used to check that custom data is available for reading
     * before we actually read it
     */
    final protected void checkCustomDataAvailability(int increment) {
        if (inBlock) {
            if (getBufferIndex() + increment > blockLength) {
                throw new org.omg.CORBA.MARSHAL(
                		                        "Not enough custom marshaled data in chunk",
                                                1330446344, CompletionStatus.COMPLETED_MAYBE);
            }
        }
    }

    private void start_block() {
        // Read the length of the block (we need to set blockLength to
        // the maximum, otherwise this read is intercepted by alignAndCheck)
        blockLength = 2147483392L;

        // Align to read 4 bytes (length of the block)
        alignAndCheck(4, 4);

        // Now we can read the new block size
        blockLength = read_long();

        // See if blocksize is OK
        if ((blockLength <= 0) || (blockLength >= 2147483392L)) {
            // Not a block length: keep the old offset and go on
            blockLength = 2147483392L; // Reset length
            skip(-4); // Restore the offset
        } else {
            if (Trc.enabled(Trc.MARSHAL)) {
                Trc.info(Trc.FINEST, "start block index_hex "
                        + Integer.toHexString(get_offset()) + " blocklength_hex " + Long.toHexString(blockLength),
                        CLASS, "start_block:614");
            }

            // Adjust the blocklength by the current offset
            blockLength += getBufferIndex();

            // Indicate that we are inblock
            inBlock = true;
        }
    }
    
    public void end_block() {

    	if (!inBlock)	// no custom data has been read
    		return;
    	
        // Check assertion that we have read all the data in the block
        if (blockLength != 2147483392L) {
            if (blockLength != getBufferIndex()) {
                throw new org.omg.CORBA.MARSHAL(
                		                        "Incorrect chunk length " + blockLength + " at offset " + getBufferIndex(),
                                                1229125854, CompletionStatus.COMPLETED_NO);
            }
            blockLength = 2147483392L;    // Reset block size
            inBlock = false;
        }
    }

    private void skipToEndOfValue() {
        if (Trc.enabled(Trc.MARSHAL))
            Trc.begin(Trc.FINEST, CLASS, "skipToEndOfValue");

        // Skip to the end of the current chunk, if necessary
        if (blockLength != 2147483392L) {
        	skipToEndOfChunk();
            inBlock = false;
        }

        while (true) {

            boolean resetByStream = false;
            int mark = -1;
            try {
                if (available() > 0) {
                	resetByStream = true;
                	mark = mark();
                }
                
            } catch (IOException e) {
                resetByStream = false;
            }
            if (!resetByStream) {
            	mark = encoderStream.mark();
            }

            byte nextValue = read_octet();

            if (Trc.enabled(Trc.MARSHAL))
                Trc.info(Trc.FINEST, "nextValue " + Integer.toHexString(nextValue), CLASS, "skipToEndOfValue:672");

            if (nextValue == 0x79) { // looks like we already read the end tag
                                     // -- done.
				inBlock = false;    // in case we were in an implicit block.
                return;
            } else if (nextValue == 0x78) { // start of the next chunk 
                start_block(); 
             	skipToEndOfChunk(); 
                inBlock = false;    // in case we were in an implicit block. 
            } else {


                try {
                    if (resetByStream) {
                    	reset(mark);
                    } else {
                    	encoderStream.reset(mark);
                    }
                    if ((nextValue == 0x00) || (nextValue == 0x01)) {
                        read_abstract_interface();
                    } else {
                        read_value();
                    }
                } catch (org.omg.CORBA.MARSHAL e) {
                    // The value could not be read, so skip it using the
                    // TypeCode instead.
                    TypeCodeImpl tempTC = new TypeCodeImpl(TCKind._tk_value);
                    try {
                        skipFieldsUsingTypeCode(e, tempTC);
                    } catch(ClassNotFoundException cnfe){
                        MARSHAL me = new MARSHAL();
                        me.initCause(cnfe);
                        throw me;
                    }
                }
            }
        } // while
    } //skipToEndOfValue


    /**
     * Skip the remainder of the current chunk. Can handle stream fragmentation
     * within the current chunk.
     */
    private void skipToEndOfChunk() {
        int index = (int) (blockLength - getBufferIndex());

        if (index <= 0)
            return;

        if (Trc.enabled(Trc.MARSHAL)) {
            Trc.info(Trc.FINEST, "Number of bytes to skip " + Integer.toHexString(index), CLASS, "skipToEndOfChunk:721");
        }
        int ncount = 0;
        int bytesToSkip, bytesThisTime;

        if (index < (getSize() - getBufferIndex())) {
            skip(index);
        } else {
            while (ncount < index) {
                bytesToSkip = index - ncount;
                if (getSize() - getBufferIndex() > bytesToSkip) {
                    bytesThisTime = bytesToSkip;
                } else {
                    bytesThisTime = alignAndCheck(1, bytesToSkip);
                }
                skip(bytesThisTime);
                ncount += bytesThisTime;
            }
        }
    }

    public Object read_abstract_interface() {
        return read_abstract_interface(null);
    }
    
    /**
     * Read an abstract interface from the input stream and return an
     * org.omg.CORBA.Object or java.io.Serializable.
     * 
     * @param arg_type is the Class of the typeId for the corresponding arg_value
     * 
     * @return either a Class that implements org.omg.CORBA.Object or a Class that implements
     *         java.io.Serializable. See read_Object(Class arg_type) or read_value()
     */
    public Object read_abstract_interface(Class arg_type) {

        if (Trc.enabled(Trc.MARSHAL)) {
            Trc.begin(Trc.FINEST, CLASS, "read_abstract_interface:757");
        }
                
        byte flag;
        Object result = null;

        flag = read_octet();

		if (flag == 0x01) {
		    if (Trc.enabled(Trc.MARSHAL))
			Trc.complete(Trc.FINEST, 
					(arg_type == null) ? null : arg_type.getName(), 
					CLASS, "read_abstract_interface:774");
		    result = read_Object(arg_type);
		} else if (flag == 0x00) {
		    if (Trc.enabled(Trc.MARSHAL))
				Trc.complete(Trc.FINEST, 
						(arg_type == null) ? null : arg_type.getName(), 
						CLASS, "read_abstract_interface:779");
		    result = read_value();
		} else {
			// Data inconsistent
			StackTraceElement stackElements[] = Thread.currentThread().getStackTrace();
			String trace = "";
			for( int i=0; i < 10; i++) {
				trace= trace + stackElements[i].toString() + "\n\t\t";
			}
			if( trace.contains("readObject") ) {
				org.omg.CORBA.MARSHAL ex2 =
					new org.omg.CORBA.MARSHAL(
												  "Data inconsistent"
																+ Integer.toHexString(flag) 
																+ " at offset 0x"
																+ Integer.toHexString(get_offset() - 1),
												  1229125879, 
												  CompletionStatus.COMPLETED_NO);
				Trc.ffdc(ex2, CLASS, "read_abstract_interface:796");
				throw ex2;
			} else {
				org.omg.CORBA.MARSHAL ex2 =
					new org.omg.CORBA.MARSHAL(
													  "Incompatibility between Stub and Tie 0x"
																+ Integer.toHexString(flag) 
																+ " at offset 0x"
																+ Integer.toHexString(get_offset() - 1),
												  1229125878, 
												  CompletionStatus.COMPLETED_NO);
				Trc.ffdc(ex2, CLASS, "read_abstract_interface:806");
				throw ex2;
			}
		}

        return result;
    }


    public Serializable read_value() {
        boolean pushedLudcl = false;
        Serializable retVal;
        try {
        readValueCounter++;

        Serializable fastVal = fast_read_value_ludcl(true);
        if ((fastVal == null)
                || (fastVal.getClass() != PendingReadMarker.class)) {
            // no fixup required
            return fastVal;
        }
				pushedLudcl = ((PendingReadMarker)fastVal).popLudcl;
        // ensure we track the original value
        int valueIndirectionOriginal = valueIndirection;
        boolean prevIsChunkedOriginal = prevIsChunked;

        if (valueHandler == null) {
            valueHandler = ValueHandlerPool.getValueHandler();
        }
        
        try {
            retVal = valueHandler.readValue(encoderStream, valueIndirection,
                    valueClass, repositoryIDString, null);
        } catch (CancelRequestException cre) {
            throw cre; // rethrow this special exception
		} catch (NO_IMPLEMENT cnf) {
            Trc.ffdc(cnf, CLASS, "read_value:844");
            if (classNotFound != null) {
                cnf.initCause(classNotFound);
                classNotFound = null;
            }
            throw cnf;
        } catch (Exception ex) {
            Trc.ffdc(ex, CLASS, "read_value:851");
            org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(
                    "Unable to read value from underlying bridge : "
                            + ex.getMessage(), 1229125782,
                    CompletionStatus.COMPLETED_NO);

            me.initCause(ex);
            throw me;
        } catch (OutOfMemoryError er) {
            Trc.ffdc(er.toString(), CLASS, "read_value:859");
            NO_MEMORY me = new NO_MEMORY(
                    "Unable to read value from underlying bridge : "
                            + er.getMessage(), 1229126017,
                    CompletionStatus.COMPLETED_NO);

            me.initCause(er);
            throw me;
        } catch (Error er) {
            Trc.ffdc(er.toString(), CLASS, "read_value:867");
            org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(
                    "Unable to read value from underlying bridge : "
                            + er.getMessage(),
                    1229125783, CompletionStatus.COMPLETED_NO);

            me.initCause(er);
            throw me;
        }

        valueIndirection = valueIndirectionOriginal;
        addToValueCache(retVal);

        } finally {
            if (pushedLudcl && isJ9VM) {
                popLUDCL();
            }
            // Here, so the fast path and its failures also lower the counter.
            readValueCounter--;
            if (0 == readValueCounter) {
                if (null != valueHandler) {
                    ValueHandlerPool.returnValueHandler(valueHandler);
                    valueHandler = null;
                }
            }
        }
        return retVal;
    } // end read_value


    private Serializer getPreBuiltSerializer(byte vKey) {
        if (Trc.enabled(Trc.MARSHAL)) {
            Trc.begin1(Trc.FINEST, Byte.valueOf(vKey), CLASS, "getPreBuiltSerializer(vTag)");
        }
        Serializer serializer = null;

        switch (vKey) {
        
        case 0x00000040:
        	serializer = ByteSerializer.getInstance();
        	break;
            
        case 0x00000041:
        	serializer = ShortSerializer.getInstance();
        	break;
        	
        case 0x00000042:
        	serializer = CharacterSerializer.getInstance();
        	break;
        	
        case 0x00000043:
        	serializer = IntegerSerializer.getInstance();
        	break;
        	
        case 0x00000044:
        	serializer = FloatSerializer.getInstance();
        	break;
        	
        case 0x00000045:
        	serializer = DoubleSerializer.getInstance();
        	break;
        	
        case 0x00000046:
        	serializer = LongSerializer.getInstance();
        	break;
        	
        case 0x00000047:
        	serializer = ArrayListSerializer.getInstance();
        	break;
        	
        case 0x00000048:
			serializer = VectorSerializer.getInstance();
        	break;
        	
        case 0x00000049:
			serializer = HashMapSerializer.getInstance();
        	break;
        	
        case 0x0000004a:
			serializer = DateSerializer.getInstance();
        	break;
								
		case 0x0000004b:
			serializer = GregorianCalendarSerializer.getInstance();
        	break;

		case 0x0000004c:
			serializer = StackSerializer.getInstance();
        	break;

		case 0x0000004d:
			serializer = HashSetSerializer.getInstance();
        	break;

        	
		case 0x0000004e:
			serializer = LinkedListSerializer.getInstance();
        	break;

		case 0x0000004f:
			serializer = LinkedHashMapSerializer.getInstance();
        	break;

		case 0x00000050:
			serializer = BigIntegerSerializer.getInstance();
        	break;

		case 0x00000051:
			serializer = BigDecimalSerializer.getInstance();
        	break;

		case 0x00000052:
			serializer = EnumSerializer.getInstance();
        	break;

		case 0x00000053:
			serializer = IdentityHashMapSerializer.getInstance();
        	break;

		case 0x00000054:
			serializer = HashtableSerializer.getInstance();
        	break;

		case 0x00000056:
			serializer = LinkedHashSetSerializer.getInstance();
        	break;

		case 0x00000059:
			serializer = BooleanSerializer.getInstance();
        	break;

		case 0x0000005b:
			serializer = ByteArraySerializer.getInstance();
        	break;

		case 0x0000005c:
			serializer = CharArraySerializer.getInstance();
        	break;

		case 0x0000005d:
			serializer = DoubleArraySerializer.getInstance();
        	break;

		case 0x0000005e:
			serializer = FloatArraySerializer.getInstance();
        	break;

		case 0x0000005f:
			serializer = IntArraySerializer.getInstance();
        	break;

		case 0x00000060:
			serializer = BooleanArraySerializer.getInstance();
        	break;

		case 0x00000061:
			serializer = JLByteArraySerializer.getInstance();
        	break;

		case 0x00000062:
			serializer = JLCharacterArraySerializer.getInstance();
        	break;

		case 0x00000063:
			serializer = JLDoubleArraySerializer.getInstance();
        	break;

		case 0x00000064:
			serializer = JLFloatArraySerializer.getInstance();
        	break;

		case 0x00000065:
			serializer = JLBooleanArraySerializer.getInstance();
        	break;

		case 0x00000066:
			serializer = JLLongArraySerializer.getInstance();
        	break;

		case 0x00000067:
			serializer = JLShortArraySerializer.getInstance();
        	break;

		case 0x00000068:
			serializer = LongArraySerializer.getInstance();
        	break;

		case 0x00000069:
			serializer = ShortArraySerializer.getInstance();
        	break;

		case 0x0000006a:
			serializer = StringArraySerializer.getInstance();
        	break;

		case 0x0000006b:
			serializer = JLIntegerArraySerializer.getInstance();
        	break;

		case 0x0000006c:
			serializer = RandomSerializer.getInstance();
        	break;

		case 0x0000006d:
			serializer = RandomArraySerializer.getInstance();
        	break;
        	
		case 0x00000070:
			serializer = StringSerializer.getInstance();
        	break;
        	
        case 0xffffff80:
			serializer = ObjectArraySerializer.getInstance();
        	break;
        	
        case 0xffffff81:
			serializer = Object2DArraySerializer.getInstance();
        	break;

        case 0xffffff82:
			serializer = TimestampSerializer.getInstance();
        	break;

        case 0xffffff83:
			serializer = SqlDateSerializer.getInstance(getPartnerMajor());
        	break;

        case 0xffffff84:
			serializer = TimeSerializer.getInstance(getPartnerMajor());
        	break;
        }
        
		if (Trc.enabled(Trc.MARSHAL)) {
			Trc.complete(Trc.FINEST, serializer, CLASS, "getPreBuiltSerializer(vTag)");
		}
        return serializer;
	}


    private Serializable fast_read_value_ludcl(Class arg_type,
            boolean detectStubsAndTies) {
        byte vTag = read_octet();
        if (Trc.enabled(Trc.MARSHAL)) {
            Trc.info(Trc.FINEST, "read value tag " + Integer.toHexString(vTag) 
                    + " index_hex " + Integer.toHexString(get_offset() - 1), 
                    CLASS, "fast_read_value_ludcl(Class):1117");
        }
        Object result = null;

        PendingReadMarker serializableResult = new PendingReadMarker();

        final boolean isStubOrTie = (vTag == 0x00) || (vTag == 0x01);
        if (detectStubsAndTies && isStubOrTie) {
            // Data inconsistent or Stub/Tie incompatibility
            StackTraceElement stackElements[] = Thread.currentThread()
                    .getStackTrace();
            String trace = "";
            for (int i = 0; i < 10; i++) {
                trace = trace + stackElements[i].toString() + "\n\t\t";
            }
            if (trace.contains("readObject")) {
                org.omg.CORBA.MARSHAL ex2 = new org.omg.CORBA.MARSHAL(
                        "Data inconsistent" + Integer.toHexString(vTag)
                                + " at offset 0x"
                                + Integer.toHexString(get_offset() - 1),
                        1229125879, CompletionStatus.COMPLETED_NO);
                Trc.ffdc(ex2, CLASS, "fast_read_value_ludcl(Class):1145");
                throw ex2;
            } else {
                org.omg.CORBA.MARSHAL ex2 = new org.omg.CORBA.MARSHAL(
                        "Incompatibility between Stub and Tie 0x"
                                + Integer.toHexString(vTag) + " at offset 0x"
                                + Integer.toHexString(get_offset() - 1),
                        1229125878, CompletionStatus.COMPLETED_NO);
                Trc.ffdc(ex2, CLASS, "fast_read_value_ludcl(Class):1154");
                throw ex2;
            }
        } else if (vTag == 0x71) {
            // This is NULL
            result = null;
        } else if (vTag == -1) {
            // This is a repeated value
            // Need to redo the processing of the indirection
            try {
                return readIndirection();
            } catch (InvalidClassException e) {
				org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(e.getMessage(), 1229125875, CompletionStatus.COMPLETED_NO);
				me.initCause(e);
				throw me;
            }
        } else {
            valueIndirection = ++valueIndirectionSequence;
            // Shortcut for the basic serializer classes
            Serializer serializer = null;
            try {
				serializer = getPreBuiltSerializer(vTag);
				if (serializer != null) {
					if (serializer.isludclPushrequired() && null == peekLUDCL()) {
						pushLUDCL(latestUserDefinedLoader(), false);
					}
					if(vTag == 0x52) {
						result = ((EnumSerializer) serializer).readFromClass(encoderStream, null);
					} else {
						result = serializer.read(encoderStream, null, null);
					}
					return (Serializable)result;
				}
			} catch (IOException ioe) {	
				org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(
						1229125875, CompletionStatus.COMPLETED_NO);
				me.initCause(ioe);
				throw me;
			} finally {
				if (serializer != null && serializer.isludclPushrequired()) {
					popLUDCL();
				}
		}
            
            // Not a pre-built type: read the stream format octet
            byte streamFormat = read_octet();

            String _repId = null;
            if (arg_type != null) {
                if (currentOSC!=null && currentOSC.getType()==arg_type) {
                _repId = currentOSC.getRepositoryId(false, 
                        getPartnerMajor(), getPartnerMinor()); 
                } else {
                    currentOSC = ObjectStreamClass.lookup(arg_type, getPartnerMajor(), getPartnerMinor());
                    _repId = currentOSC.getRepositoryId(false,
                            getPartnerMajor(), getPartnerMinor());
                }
            }

            prevIsChunked = isChunked;
            boolean wasChunked = isChunked;
            isChunked = RepositoryId.isChunkedEncoding(streamFormat);

            String _codebaseURL = null;
            if (RepositoryId.isCodeBasePresent(streamFormat)) {
                _codebaseURL = read_codebase_URL();
            }

            if (vTag == 0x30) {
                repositoryIDString = previousRepositoryIDString;
            } else if (vTag == 0x76) {
                // nothing to do
            } else {
                switch (RepositoryId.getTypeInfo(streamFormat)) {
                case 0x00:
                    if (arg_type != null) {
                        repositoryIDString = _repId;
                    } else
						throw new org.omg.CORBA.MARSHAL(
														"Missing repId in RMI valuetype encoding",
														1229125784,
														CompletionStatus.COMPLETED_NO);

                    break;

                case 0x02:
                    repositoryIDString = read_repositoryId();
                    break;

                case 0x06:
                    repositoryIDString = read_repositoryIds();
                    break;

                default:
					throw new org.omg.CORBA.MARSHAL(
													"Undefined type information value in value_tag",
													1229125785,
													CompletionStatus.COMPLETED_NO);
                }
            }

            if (vTag == 0x76) {
                result = readClass(valueIndirection);
			}
			else {
                
                // Push the latest user-defined loader for RMI value types
                if (repositoryIDString.startsWith(RepositoryId.getKValuePrefix()) && isJ9VM) {
                    serializableResult.popLudcl = true;
                    if (null == peekLUDCL()) {
                        pushLUDCL(latestUserDefinedLoader(), false);
                    }
                }
                RepositoryId repId = RepositoryId.get(repositoryIDString);
                valueClass = arg_type;

                boolean raiseCNFE = false;

                if (repId.isProxy()) {
                    try {
                        valueClass = loadProxyClass(repositoryIDString);

                    } catch (Exception e) {

                        valueClass = null;

                        if(e instanceof ClassNotFoundException) {
                            classNotFound = (ClassNotFoundException) e;
                            raiseCNFE = true;
                        }
                        if (Trc.enabled())
                            Trc.warn(e, CLASS, "fast_read_value_ludcl(Class):1284");
                    }
                } else if ((valueClass == null) && (repId.isIDLType())) {
                    // this is a blind use of a factory in which java code ( arg_type)
                    // was not specified ( valueClass)
                    readFactoryValue(valueIndirection,
                            repositoryIDString, valueClass, _codebaseURL);
                } else if (valueClass == null || !_repId.equals(repositoryIDString)) {
                    try {

                        if (vTag == 0x30) {
                            valueClass = previousValueClass;
                            if (Trc.enabled(Trc.MARSHAL))
                                Trc.info(Trc.FINEST, "Using previousValueClass --> " + previousValueClass, CLASS, "fast_read_value_ludcl(Class):1299");
                        } else {
                            valueClass = repId.getClassFromType(valueClass, _codebaseURL, streamClassLoader, getPartnerMajor(), getPartnerMinor());
                        }
                    } catch (ClassNotFoundException e) {
                        classNotFound = e;
                        if (Trc.enabled())
                            Trc.warn(e, CLASS, "fast_read_value_ludcl(Class):1309");
                    }
                } // valueClass == null

                // Store the last read so we can reuse it
                if (isIDLEntityType(valueClass)) {
                    result = readIDLValue(valueIndirection,
                            repositoryIDString, valueClass, _codebaseURL);
					classNotFound = null;
                } else {
                    previousValueClass = valueClass;
                    previousRepositoryIDString = repositoryIDString;
                    if (Trc.enabled(Trc.MARSHAL)) {
                        Trc.info(Trc.FINEST, "setting previousValueClass --> " 
                                + valueClass, CLASS, "fast_read_value_ludcl(Class):1324");
                    }

                    if (classNotFound != null && !raiseCNFE) {
						if (serializableResult.popLudcl && isJ9VM) {
							popLUDCL();
						}
                        Trc.ffdc(classNotFound, CLASS, "fast_read_value_ludcl(Class):1331");
                        org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(
                                "Unable to read value from underlying bridge : ClassNotFoundException "
                                + classNotFound.getMessage(),
                                1229125786, CompletionStatus.COMPLETED_MAYBE);
                        me.initCause(classNotFound);
                        throw me;
					}
					
                    return serializableResult;
                }

            }

            addToValueCache(result);
            return (Serializable) result;
        }
        return (Serializable) result;

    }


    private boolean isIDLEntityType(Class clz)
    {
        if (null==clz)
            return false;
        if (currentOSC!=null && currentOSC.getType()==clz) {
            return currentOSC.isIDLEntity();
        }
        currentOSC = ObjectStreamClass.lookup(clz, getPartnerMajor(),
                getPartnerMinor());
        return currentOSC.isIDLEntity();
    }

    private Serializable fast_read_value_ludcl(boolean detectStubsAndTies) {
        byte vTag = read_octet();
        if (Trc.enabled(Trc.MARSHAL)) {
            Trc.info(Trc.FINEST, "read value tag " + Integer.toHexString(vTag)
                    + " index_hex " + Integer.toHexString(get_offset() - 1), CLASS, "fast_read_value_ludcl:1369");
        }
        Object result = null;
        PendingReadMarker serializableResult = new PendingReadMarker();

        if (vTag == 0x71) {
            // This is NULL
            return null;
        }

        if (vTag == -1) {
            // This is a repeated value
            // Need to redo the processing of the indirection
            try {
                return readIndirection();
            } catch(InvalidClassException e){
                org.omg.CORBA.MARSHAL       me = new org.omg.CORBA.MARSHAL(
                		e.getMessage(),
                		1229125875, CompletionStatus.COMPLETED_NO);
                me.initCause(e);
                throw me;
            }
        } //if (vTag == -1)
        
        final boolean isStubOrTie = (vTag == 0x00) || (vTag == 0x01);
        if (detectStubsAndTies && isStubOrTie) {
            // Data inconsistent or Stub/Tie incompatibility
            StackTraceElement stackElements[] = Thread.currentThread().getStackTrace();
            String trace = "";
            for( int i=0; i < 10; i++) {
                trace= trace + stackElements[i].toString() + "\n\t\t";
            }
            if( trace.contains("readObject") ) {
                org.omg.CORBA.MARSHAL ex2 =
                    new org.omg.CORBA.MARSHAL(
                                              "Data inconsistent"
                                                            + Integer.toHexString(vTag) 
                                                            + " at offset 0x"
                                                            + Integer.toHexString(get_offset() - 1),
                                              1229125879, 
                                              CompletionStatus.COMPLETED_NO);
                Trc.ffdc(ex2, CLASS, "fast_read_value_ludcl:1413");
                throw ex2;
            } else {
                org.omg.CORBA.MARSHAL ex2 =
                    new org.omg.CORBA.MARSHAL(
                                              "Incompatibility between Stub and Tie 0x"
                                                            + Integer.toHexString(vTag) 
                                                            + " at offset 0x"
                                                            + Integer.toHexString(get_offset() - 1),
                                              1229125878, 
                                              CompletionStatus.COMPLETED_NO);
                Trc.ffdc(ex2, CLASS, "fast_read_value_ludcl:1423");
                throw ex2;
            }
        } 

        valueIndirection = ++valueIndirectionSequence; 

        // Shortcut for the basic serializer classes
        Serializer serializer = null;

        try {
			serializer = getPreBuiltSerializer(vTag);
			if (serializer != null) {
				if (serializer.isludclPushrequired() && null == peekLUDCL()) {
					pushLUDCL(latestUserDefinedLoader(), false);
				}
				if(vTag == 0x52) {
					result = ((EnumSerializer) serializer).readFromClass(encoderStream, null);
				} else {
					result = serializer.read(encoderStream, null, null);
				}
				return (Serializable)result;
			}
		} catch (IOException ioe) {
			org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(
					1229125875, CompletionStatus.COMPLETED_NO);
			me.initCause(ioe);
			throw me;
		} finally {
			if (serializer != null && serializer.isludclPushrequired()) {
				popLUDCL();
			}
		}

        // Not a pre-built type: read the stream format octet
        byte streamFormat = read_octet();

        prevIsChunked = isChunked;
        boolean wasChunked = isChunked;
        isChunked = RepositoryId.isChunkedEncoding(streamFormat);

        String _codebaseURL = null;
        if (RepositoryId.isCodeBasePresent(streamFormat)){
            _codebaseURL = read_codebase_URL();
        }

        if (vTag == 0x30) {
            repositoryIDString = previousRepositoryIDString;
        } else if (vTag == 0x76) {
            // nothing to do
        } else {
            switch (RepositoryId.getTypeInfo(streamFormat)) {
            case 0x00:
                repositoryIDString = RepositoryId.createForAnyType(null);
                break;

            case 0x02:
                repositoryIDString = read_repositoryId();
                break;

            case 0x06:
                repositoryIDString = read_repositoryIds();
                break;

            default:
                throw new org.omg.CORBA.MARSHAL(
                		                        "Undefined type information value in value_tag" + " 0x" + Integer.toHexString(streamFormat),
                                                1229125789, CompletionStatus.COMPLETED_NO);
            }
        }

        if (vTag == 0x76) {
            result = readClass(valueIndirection);
			addToValueCache(result);
			return (Serializable) result;
		}
        
        // Push the latest user-defined loader for RMI value types
        if (repositoryIDString.startsWith(RepositoryId.getKValuePrefix()) && isJ9VM ) {
            serializableResult.popLudcl = true;
            if (null == peekLUDCL()) {
                pushLUDCL(latestUserDefinedLoader(), false);
            }
        }

        RepositoryId repId = RepositoryId.get(repositoryIDString);
        boolean raiseCNFE = false;
        
        if (repId.isProxy()) {
            try {
                valueClass = loadProxyClass(repositoryIDString);
            } catch (Exception e) {
                if (Trc.enabled())
                    Trc.warn(e, CLASS, "fast_read_value_ludcl:1507");

                valueClass = null;

                if(e instanceof ClassNotFoundException) {
                    classNotFound = (ClassNotFoundException)e;
                    raiseCNFE = true;
                }
            }
        } else {
            try {
                if (vTag == 0x30) {
                    valueClass = previousValueClass;
                    if (Trc.enabled(Trc.MARSHAL))
                        Trc.info(Trc.FINEST, "Using previousValueClass --> " + previousValueClass, CLASS, "fast_read_value_ludcl:1521");
                } else {
                    valueClass = repId.getClassFromType(_codebaseURL, streamClassLoader);
                }
            } catch (ClassNotFoundException e) {
                valueClass = null;
                classNotFound = e;
                if (Trc.enabled())
                    Trc.warn(e, CLASS, "fast_read_value_ludcl:1531");
            }
        }

        // Store the last read so we can reuse it
        if (isIDLEntityType(valueClass) || repId.isIDLType()) {
            result = readIDLValue(valueIndirection, repositoryIDString, valueClass, _codebaseURL);
			classNotFound = null;
        } else {
            previousValueClass = valueClass;
            previousRepositoryIDString = repositoryIDString;
            if (Trc.enabled(Trc.MARSHAL)) {
                Trc.info(Trc.FINEST, "setting previousValueClass --> " + valueClass, CLASS, "fast_read_value_ludcl:1544");
            }
            if (classNotFound != null && !raiseCNFE) {
                if (serializableResult.popLudcl && isJ9VM ) {
                    popLUDCL();
                }
                Trc.ffdc(classNotFound, CLASS, "fast_read_value_ludcl:1551");
				org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL("Unable to read value from underlying bridge : ClassNotFoundException "
                                                                + classNotFound.getMessage(), 1229125786, CompletionStatus.COMPLETED_MAYBE);
				me.initCause(classNotFound);
				throw me;
            }
            
            return serializableResult;
        }

        addToValueCache(result);
        return (Serializable) result;

    }


    /**
     * Reads a value without a LUDCL push; returns PENDING_READ when the value
     * has to be read by the value handler.
     */
    public Serializable fast_read_value() {
        byte vTag = read_octet();
        if (Trc.enabled(Trc.MARSHAL)) {
            Trc.info(Trc.FINEST, "read value tag " + Integer.toHexString(vTag)
                    + " index_hex " + Integer.toHexString(get_offset() - 1), CLASS, "fast_read_value:1582");
        }
        Object result = null;

        if (vTag == 0x71) {
            // This is NULL
            return null;
        }

        if (vTag == -1) {
            // This is a repeated value
            // Need to redo the processing of the indirection
            try {
                result = readIndirection();
                return (Serializable)result;
            } catch (InvalidClassException e) {
				org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(e.getMessage(), 1229125875, CompletionStatus.COMPLETED_NO);
				me.initCause(e);
				throw me;
			}
		}
        
        valueIndirection = ++valueIndirectionSequence; 

        // Shortcut for the basic serializer classes
        Serializer serializer = null;

		try {
			serializer = getPreBuiltSerializer(vTag);
			if (serializer != null) {
				if(vTag == 0x52) {
					result = ((EnumSerializer) serializer).readFromClass(encoderStream, null);
				} else {
					result = serializer.read(encoderStream, null, null);
				}
				return (Serializable)result;
			}
		} catch (IOException ioe) {
			org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(
					ioe.getMessage(), 1229125875, CompletionStatus.COMPLETED_NO);
			me.initCause(ioe);
			throw me;
		}

        // Not a pre-built type: read the stream format octet
        byte streamFormat = read_octet();

        prevIsChunked = isChunked;
        boolean wasChunked = isChunked;
        isChunked = RepositoryId.isChunkedEncoding(streamFormat);

        String _codebaseURL = null;
        if (RepositoryId.isCodeBasePresent(streamFormat)){
            _codebaseURL = read_codebase_URL();
        }

        if (vTag == 0x30) {
            repositoryIDString = previousRepositoryIDString;
        } else if (vTag == 0x76) {
            // nothing to do
        } else {
            switch (RepositoryId.getTypeInfo(streamFormat)) {
            case 0x00:
                repositoryIDString = RepositoryId.createForAnyType(null);
                break;

            case 0x02:
                repositoryIDString = read_repositoryId();
                break;

            case 0x06:
                repositoryIDString = read_repositoryIds();
                break;

            default:
                throw new org.omg.CORBA.MARSHAL(
                		                        "Undefined type information value in value_tag" + " 0x" + Integer.toHexString(streamFormat),
                                                1229125789, CompletionStatus.COMPLETED_NO);
            }
        }

        if (vTag == 0x76) {
            result = readClass(valueIndirection);
        } else {
        RepositoryId repId = RepositoryId.get(repositoryIDString);
        boolean raiseCNFE = false;
        
        if (repId.isProxy()) {
            try {
                valueClass = loadProxyClass(repositoryIDString);
            } catch (Exception e) {
                if (Trc.enabled())
                    Trc.warn(e, CLASS, "fast_read_value:1662");

                valueClass = null;

                if(e instanceof ClassNotFoundException) {
                    classNotFound = (ClassNotFoundException)e;
                    raiseCNFE = true;
                }
            }
        } else {
            try {
                if (vTag == 0x30) {
                    valueClass = previousValueClass;
                    if (Trc.enabled(Trc.MARSHAL))
                        Trc.info(Trc.FINEST, "Using previousValueClass --> " + previousValueClass, CLASS, "fast_read_value:1676");
                } else {
                    valueClass = repId.getClassFromType(_codebaseURL, streamClassLoader);
                }
            } catch (ClassNotFoundException e) {
                valueClass = null;
                classNotFound = e;
                if (Trc.enabled())
                    Trc.warn(e, CLASS, "fast_read_value:1696");
            }
        }

            // Store the last read so we can reuse it
        if (isIDLEntityType(valueClass) || repId.isIDLType()) {
                result = readIDLValue(valueIndirection, repositoryIDString, valueClass, _codebaseURL);
			classNotFound = null;
        } else {
            previousValueClass = valueClass;
                previousRepositoryIDString = repositoryIDString;
                if (Trc.enabled(Trc.MARSHAL)) {
                    Trc.info(Trc.FINEST, "setting previousValueClass --> " + valueClass, CLASS, "fast_read_value:1710");
                }
            if (classNotFound != null && !raiseCNFE) {
                    Trc.ffdc(classNotFound, CLASS, "fast_read_value:1714");
                org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL("Unable to read value from underlying bridge : ClassNotFoundException "
                                                                + classNotFound.getMessage(), 1229125786, CompletionStatus.COMPLETED_MAYBE);
                me.initCause(classNotFound);
                throw me;
            }
				return PENDING_READ;
        }
        }
        addToValueCache(result);
        return (Serializable) result;
    }

    public void addToValueCache(Object val) {
        addToValueCache(valueIndirection, val);
    }

    /**
     * Cache object at index, filling skipped positions with PENDING_READ
     */
    @SuppressWarnings("unchecked")
    public void addToValueCache(int index, Object val) {
        if (null == val) return;
        final int size = valueCacheList.size();
        if (index < size) {
            valueCacheList.set(index, val);
        } else if (index == size) {
            valueCacheList.add(val);
        } else {
            for (int i = 0; i < index - size; i++) {
                valueCacheList.add(PENDING_READ);
            }
            valueCacheList.add(val);
        }

        if (Trc.enabled(Trc.MARSHAL)) {
            String name = val.getClass().getName();
            String instr = (index < size) ? " Resetting value of clz --> " : " adding value of clz --> ";
            Trc.info(Trc.FINEST, 
                     instr + name + 
                     " at location " + Integer.toHexString(index),
                     CLASS, "addToValueCache:1768");
        }

    }


    public int getValueIndirection() {
        return valueIndirection;
    }


    public void setValueIndirection(int result) {
        valueIndirection = result;
    }


    public void post_fast_read_value(boolean isBox) {
    }


    public void post_fast_read_value2(boolean isBox) {
    }


    public Object fast_read_abstract_interface() {
        return fast_read_abstract_interface(null);
    }
    
    /**
     * Read an abstract interface from the input stream and return an
     * org.omg.CORBA.Object or java.io.Serializable.
     * 
     * @param arg_type is the Class of the typeId for the corresponding arg_value
     * 
     * @return either a Class that implements org.omg.CORBA.Object or a Class that implements
     *         java.io.Serializable. See read_Object(Class arg_type) or fast_read_value()
     */
    public Object fast_read_abstract_interface(Class arg_type) {
        if (read_boolean())
            return read_Object(arg_type);
        return fast_read_value();
    }

    /**
     * Reads a value of the given expected class without a LUDCL push; returns
     * PENDING_READ when the value has to be read by the value handler.
     */
    public Serializable fast_read_value(Class arg_type) {
        byte vTag = read_octet();
        if (Trc.enabled(Trc.MARSHAL)) {
            Trc.info(Trc.FINEST, "read value tag " + Integer.toHexString(vTag)
                    + " index_hex " + Integer.toHexString(get_offset() - 1), CLASS, "fast_read_value:1848");
        }
        Object result = null;

        if (vTag == 0x71) {
            // This is NULL
            return null;
        }

        if (vTag == -1) {
            // This is a repeated value
            // Need to redo the processing of the indirection
            try {
                result = readIndirection();
                return (Serializable)result;
            } catch (InvalidClassException e){
				org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(
						e.getMessage(), 1229125875, CompletionStatus.COMPLETED_NO);
				me.initCause(e);
				throw me;
			}
		}
        
        valueIndirection = ++valueIndirectionSequence; 

        // Shortcut for the basic serializer classes
		Serializer serializer = null;

		try {
			serializer = getPreBuiltSerializer(vTag);
			if (serializer != null) {
				if(vTag == 0x52) {
					result = ((EnumSerializer) serializer).readFromClass(encoderStream, null);
				} else {
					result = serializer.read(encoderStream, null, null);
				}
				return (Serializable)result;
			}
		} catch (IOException ioe) {
			org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(
					ioe.getMessage(), 1229125875, CompletionStatus.COMPLETED_NO);
			me.initCause(ioe);
			throw me;
		}
        
        // Not a pre-built type: read the stream format octet
        byte streamFormat = read_octet();

        String _repId = null;
        if (arg_type != null) {
            if (currentOSC!=null && currentOSC.getType()==arg_type) {
            _repId = currentOSC.getRepositoryId(false, 
                    getPartnerMajor(), getPartnerMinor()); 
            } else {
                currentOSC = ObjectStreamClass.lookup(arg_type, getPartnerMajor(), getPartnerMinor());
                _repId = currentOSC.getRepositoryId(false,
                        getPartnerMajor(), getPartnerMinor());
            }
        }

            prevIsChunked = isChunked;
            boolean wasChunked = isChunked;
            isChunked = RepositoryId.isChunkedEncoding(streamFormat);

        String _codebaseURL = null;
        if (RepositoryId.isCodeBasePresent(streamFormat)){
            _codebaseURL = read_codebase_URL();
        }

        if (vTag == 0x30) {
            repositoryIDString = previousRepositoryIDString;
        } else if (vTag == 0x76) {
            // nothing to do
        } else {
            switch (RepositoryId.getTypeInfo(streamFormat)) {
            case 0x00:
                if (arg_type != null) {
                    repositoryIDString = _repId;
                } else
					throw new org.omg.CORBA.MARSHAL(
													"Missing repId in RMI valuetype encoding",
													1229125784,
													CompletionStatus.COMPLETED_NO);

                    break;

                case 0x02:
                    repositoryIDString = read_repositoryId();
                    break;

                case 0x06:
                    repositoryIDString = read_repositoryIds();
                    break;

                default:
					throw new org.omg.CORBA.MARSHAL(
													"Undefined type information value in value_tag",
													1229125785,
													CompletionStatus.COMPLETED_NO);
                }
            }

        if (vTag == 0x76) {
            result = readClass(valueIndirection);
			} else {
            RepositoryId repId = RepositoryId.get(repositoryIDString);

            valueClass = arg_type;
            boolean raiseCNFE = false;
            
            if (repId.isProxy()) {
                try {
                    valueClass = loadProxyClass(repositoryIDString);
                } catch (Exception e) {
                    valueClass = null;
                    if(e instanceof ClassNotFoundException) {
                        classNotFound = (ClassNotFoundException)e;
                        raiseCNFE = true;
                    }
                    if (Trc.enabled())
                        Trc.warn(e, CLASS, "fast_read_value:1962");

                }
            } else if ((valueClass == null) && (repId.isIDLType())) {
                // this is a blind use of a factory in which java code ( arg_type)
                // was not specified ( valueClass)
                readFactoryValue(valueIndirection,
                        repositoryIDString, valueClass, _codebaseURL);
            } else if (valueClass == null || !_repId.equals(repositoryIDString)) {
                    try {
                    if (vTag == 0x30) {
							valueClass = previousValueClass;
							if (Trc.enabled(Trc.MARSHAL))
                            Trc.info(Trc.FINEST, "using previousValueClass --> " + previousValueClass, CLASS, "fast_read_value:1976");
                                } else {
							valueClass = repId.getClassFromType(valueClass, _codebaseURL, streamClassLoader, getPartnerMajor(), getPartnerMinor());
                        }
                    } catch (ClassNotFoundException e) {
                        classNotFound = e;
                        if (Trc.enabled())
						Trc.warn(e, CLASS, "fast_read_value:1999");
                                }
                            } // valueClass == null

            // Store the last read so we can reuse it
            if (isIDLEntityType(valueClass)) {
                    result = readIDLValue(valueIndirection, repositoryIDString, valueClass, _codebaseURL);
					classNotFound = null;
                        } else {
                    previousValueClass = valueClass;
                        previousRepositoryIDString = repositoryIDString;
                        if (Trc.enabled(Trc.MARSHAL)) {
                        Trc.info(Trc.FINEST, "setting previousValueClass --> " + valueClass, CLASS, "fast_read_value:2015");
                        }

                if (classNotFound != null && !raiseCNFE) {
                        Trc.ffdc(classNotFound, CLASS, "fast_read_value:2019");
                    org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL("Unable to read value from underlying bridge : ClassNotFoundException "
                                                                    + classNotFound.getMessage(), 1229125786, CompletionStatus.COMPLETED_MAYBE);
                    me.initCause(classNotFound);
                    throw me;
				}
					return PENDING_READ;
					    }
            }

        addToValueCache(result);
        return (Serializable) result;

    }

    /**
     * Read a valuetype of the given expected class from the input stream and
     * store the read value in the cache position for its value indirection.
     * 
     * @param arg_type the expected class of the value, may be null
     * 
     * @return the value read
     */
	public Serializable read_value(Class arg_type) {
		if (Trc.enabled(Trc.MARSHAL)) {
	    	Trc.begin1(Trc.FINEST, arg_type, CLASS, "read_value:2038");
		}
		Serializable result = null;
        try {
		readValueCounter++;

        result = fast_read_value_ludcl(arg_type, true);
        if ((result != null)
                && (result.getClass() == PendingReadMarker.class)) {
            // ensure we clean up if needed
            final boolean popLudcl = ((PendingReadMarker) result).popLudcl;
            try {
            // ensure we track the original value
            int valueIndirectionOriginal = valueIndirection;
            boolean prevIsChunkedOriginal = prevIsChunked;
            if (valueHandler == null) {
                valueHandler = ValueHandlerPool.getValueHandler();
            }

            try {
                result = valueHandler.readValue(encoderStream,
                        valueIndirection, valueClass, repositoryIDString, null);
            } catch (CancelRequestException cre) {
                throw cre;//rethrow this special exception
		} catch (NO_IMPLEMENT cnf) {
                Trc.ffdc(cnf, CLASS, "read_value:2067");
                if (classNotFound != null) {
                    cnf.initCause(classNotFound);
                    classNotFound = null;
                }
                throw cnf;
            } catch (Exception ex) {
                Trc.ffdc(ex, CLASS, "read_value:2074");
                org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(
                        "Unable to read value from underlying bridge : "
                                + ex.getMessage(),
                        1229125786, CompletionStatus.COMPLETED_NO);

                me.initCause(ex);
                throw me;
            } catch (OutOfMemoryError er) {
                Trc.ffdc(er.toString(), CLASS, "read_value:2082");
                NO_MEMORY me = new NO_MEMORY(
                        "Unable to read value from underlying bridge : "
                                + er.getMessage(), 1229126018,
                        CompletionStatus.COMPLETED_NO);

                me.initCause(er);
                throw me;
            } catch (Error er) {
                Trc.ffdc(er.toString(), CLASS, "read_value:2090");
                org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(
                                "Unable to read value from underlying bridge : "
                                        + er.getMessage(),
                                1229125787, CompletionStatus.COMPLETED_NO);

                me.initCause(er);
                throw me;
                        }

            valueIndirection = valueIndirectionOriginal;
            addToValueCache(result);
                } finally {
            if (popLudcl && isJ9VM) {
                popLUDCL();
                    }
                }
            }
            } finally {
            readValueCounter--;
            if (0 == readValueCounter) {
                if (null != valueHandler) {
                    ValueHandlerPool.returnValueHandler(valueHandler);
                    valueHandler = null;
            }
        }
            }

        if (result != null && arg_type != null
                && !arg_type.isAssignableFrom(result.getClass())) {
            Trc.ffdc("returning " + result.getClass().getName()
                    + ", CL:" + result.getClass().getClassLoader()
                    + " is not assignable to:" + arg_type.getName()
                    + ", CL:" + arg_type.getClassLoader(), CLASS, "read_value:2125");
        }

		if (Trc.enabled(Trc.MARSHAL)) {
			Trc.complete(Trc.FINEST, result == null ? null : result.getClass().getName(), CLASS, "read_value:2130");
		}
        return result;
    } // read_value


    /**
     * Read a boxed valuetype using the given helper.
     */
    public Serializable read_value(BoxedValueHelper helper) {
        byte vTag = read_octet();
        if (Trc.enabled(Trc.MARSHAL)) {
            Trc.info(Trc.FINEST, "read value tag " + Integer.toHexString(vTag)
                    + " index_hex " + Integer.toHexString(get_offset() - 1), CLASS, "read_value(BoxedValueHelper factory):2140");
        }
        Object result = null;
        if (vTag == 0x71) {
            // This is NULL
            return null;
        }

        if (vTag == -1) {
            // This is a repeated value
            // Need to redo the processing of the indirection
            try {
                result = readIndirection();
                return (Serializable)result;
            } catch (InvalidClassException e) {
				org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(e.getMessage(), 1229125875, CompletionStatus.COMPLETED_NO);
				me.initCause(e);
				throw me;
			}
        }
        
        valueIndirection = ++valueIndirectionSequence;

        // Shortcut for the basic serializer classes
		Serializer serializer = null;

		try {
			serializer = getPreBuiltSerializer(vTag);
			if (serializer != null) {
				if(vTag == 0x52) {
					result = ((EnumSerializer) serializer).readFromClass(encoderStream, null);
				} else {
					result = serializer.read(encoderStream, null, null);
				}
				return (Serializable)result;
			}
		} catch (IOException ioe) {
			org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(
					ioe.getMessage(), 1229125875, CompletionStatus.COMPLETED_NO);
			me.initCause(ioe);
			throw me;
		}

        // Not a pre-built type: read the stream format octet
        byte streamFormat = read_octet();

        boolean wasChunked = isChunked;
        isChunked = RepositoryId.isChunkedEncoding(streamFormat);

        String _codebaseURL = null;
        if (RepositoryId.isCodeBasePresent(streamFormat)){
            _codebaseURL = read_codebase_URL();
        }

        int typeInfo = RepositoryId.getTypeInfo(streamFormat);
        if (typeInfo != 0x00) { // otherwise use helper as-is
            String _repId;
            switch (typeInfo) {
            case 0x02:
                _repId = read_repositoryId();
                break;

            case 0x06:
                _repId = read_repositoryIds();
                break;

            default:
                throw new org.omg.CORBA.MARSHAL(
                		                        "Undefined type information value in value_tag" + " 0x" + Integer.toHexString(streamFormat),
                                                1229125788, CompletionStatus.COMPLETED_NO);
            }

            if (!_repId.equals(helper.get_id())) {
                helper = Utility.getHelper(null,
                        _codebaseURL, _repId);
            }
        }

        result = helper.read_value(encoderStream);

        addToValueCache(result);
        return (Serializable) result;

    }

    /**
     * Fills the given value instance from the stream.
     */
    public Serializable read_value(Serializable init) {
        addToValueCache(init);
        if (init instanceof StreamableValue) {
            ((StreamableValue) init)._read(encoderStream);
        } else if (init instanceof CustomValue) {
            ((CustomValue) init).unmarshal(this);
        }
        return init;
    } // end read_value

    public Serializable read_value(String vTypeId) {
            if (Trc.enabled(Trc.MARSHAL)) {
                Trc.begin1(Trc.FINEST, vTypeId, CLASS, "read_value:2243");
            }
            byte vTag = read_octet();
            if (vTag == 0x71) {
                if (Trc.enabled(Trc.MARSHAL)) {
                    Trc.complete(Trc.FINEST, vTypeId, CLASS, "read_value:2247");
                }
                return null;
            }

            if (vTag == -1) {
                Serializable init = null;
                try {
                        init = readIndirection();
                } catch (InvalidClassException e) {
					org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(
							e.getMessage(), 1229125875, CompletionStatus.COMPLETED_NO);
					me.initCause(e);
					throw me;
				}
				if (Trc.enabled(Trc.MARSHAL)) {
				Trc.complete(Trc.FINEST, vTypeId, CLASS, "read_value:2263");
				}
                    return init;
            }
    
            if (Trc.enabled(Trc.MARSHAL)) {
                Trc.info(Trc.FINEST, "read value tag "
                        + Integer.toHexString(vTag) + " index_hex "
                        + Integer.toHexString(get_offset() - 1), CLASS, "read_value:2269");
            }

            byte streamFormat = read_octet();
	    
	    valueIndirection = ++valueIndirectionSequence;
	    
	    Object init = null;

            boolean wasChunked = isChunked; 
            isChunked = RepositoryId.isChunkedEncoding(streamFormat);

            String _codebaseURL = null;
            if (RepositoryId.isCodeBasePresent(streamFormat)) {
                _codebaseURL = read_codebase_URL();
            }
            
        String _repId = null;

        if (vTag == 0x30) {
            _repId = previousRepositoryIDString;
        } else if (vTag == 0x76) {
            // nothing to do
        } else {
            switch (RepositoryId.getTypeInfo(streamFormat)) {
            case 0:
                _repId = vTypeId;
                break;

                case 2:
                    _repId = read_repositoryId();
                    break;

                case 6:
                    _repId = read_repositoryIds();
                    break;

                default:
                    throw new MARSHAL(
                    		          "Undefined type information value in value_tag" + "0x" + Integer.toHexString(streamFormat),
                                      1229125781, CompletionStatus.COMPLETED_NO);
                }
            }

            previousRepositoryIDString = _repId;
            init = readFactoryValue(valueIndirection, _repId, null, _codebaseURL);

            if (Trc.enabled(Trc.MARSHAL)) {
                Trc.complete(Trc.FINEST, vTypeId, CLASS, "read_value:2307");
            }
				return (Serializable) init;

        } // read_value(String)


    /**
     * Read a string in CDR format, including the length and terminating null.
     */
    public final byte[] readBytesForStringInCDR() {
        int len = read_long();
        if (Trc.enabled(Trc.MARSHAL)) {
            Trc.info(Trc.FINEST, "read string length " + Integer.toHexString(len) + " index_hex " + Integer.toHexString(get_offset() - 4), CLASS, "readBytesForStringInCDR:2317");
        }
        if (len == 0)
            return EMPTY_BYTE_ARRAY;
        byte buf[] = new byte[len - 1];
        read_octet_array(buf, 0, len - 1);
        byte filler = read_octet(); // Skip terminator
        return buf;
    }

    /**
     * Read a varint length (possibly zero) followed by the string's bytes and
     * the terminator.
     */
    public final byte[] readBytesForString(boolean allowNull) {
        int len = read_longInVarint();
        if (Trc.enabled(Trc.MARSHAL)) {
            Trc.info(Trc.FINEST, "read string length " + Integer.toHexString(len) + " index_hex " + Integer.toHexString(get_offset() - 1), CLASS, "readBytesForString:2347");
        }
        if (allowNull && (len == -1))
            return null;
        if (len == 0)
            return EMPTY_BYTE_ARRAY;
        byte[] buf = new byte[len - 1];
        read_octet_array(buf, 0, len - 1);
        byte nullTerm = read_octet(); // Skip terminator
        return buf;
    }

    /**
     * Read the characters that comprise a class name, idl type descriptor, or
     * class descriptor (repID) using varint rules.
     */
    public final byte[] readClassName(boolean allowNull) {
        int len = read_longInVarint();
        if (len > 128000) {
			org.omg.CORBA.MARSHAL mar = new org.omg.CORBA.MARSHAL(
																  "Trying to allocate byte array with length = " + len,
																  1229125879,
																  CompletionStatus.COMPLETED_NO);

			Trc.ffdc(mar, CLASS, "readClassName:2387");
			throw mar;
			}

		if (Trc.enabled(Trc.MARSHAL)) {
			Trc.info(Trc.FINEST, 
					 "read string length " + Integer.toHexString(len) 
					 + " index_hex " 
					 + Integer.toHexString(get_offset() - 1), 
					 CLASS, 
					 "readClassName 2393");
			}

        if (allowNull && (len == -1))
            return null;
        if (len == 0)
            return EMPTY_BYTE_ARRAY;
        byte[] buf = new byte[len - 1];
        read_octet_array(buf, 0, len - 1);
        byte nullTerm = read_octet(); // Skip terminator
        return buf;
    }

    private Class readClass(int valueIndirection) {
        Class cls = null;
        cls = Utility.readClassValue(encoderStream);
        this.valueIndirection = valueIndirection;
        return cls;
    }
    
    // This method reads a factory value. Pass both factory and valueClass
    private Object readFactoryValue(int valueIndirection, String repID, Class valueClass, String codebaseURL) {
        Serializable result  = null;

        result  = Utility.getFactory(valueClass, codebaseURL, orb, repID).read_value(encoderStream);
        this.valueIndirection = valueIndirection;
        return result;
    }


    /**
     * Retrieve and invoke the read method from the helper class associated with
     * a given class type. This is used for VALUE structures that are generated
     * by IDL compilers.
     */
    private Object readBoxedIDLEntity(final Class type, String codebaseURL) {
        try {
            ClassLoader helperClassLoader;
            ClassLoader loaderForClass;
            
            if (type == null) {
                helperClassLoader = null;
                loaderForClass = null;
            } else {
                helperClassLoader = type.getClassLoader();
                loaderForClass = helperClassLoader;
            }
            final Class helperClass = Utility.loadClassForClass(type.getName() + "Helper",
                    codebaseURL, helperClassLoader, type,
                    loaderForClass);

            Method m = (Method) AccessController.doPrivileged(new PrivilegedExceptionAction() {

                public Object run() throws NoSuchMethodException {
                    return helperClass.getMethod("read", argTypes);
                }
            });
            
            Object result = m.invoke(null, new Object[] { encoderStream });
            return result;
        } catch (ClassNotFoundException ex) {
            Trc.ffdc(ex, CLASS, "readBoxedIDLEntity:2470");
            org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(
                    ex.getMessage(), 1229125790,
                    CompletionStatus.COMPLETED_NO);

            me.initCause(ex);
            throw me;
        } catch (PrivilegedActionException e) {
            Exception ex = e.getException();
            Trc.ffdc(ex, CLASS, "readBoxedIDLEntity:2478");
            org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(
                    ex.getMessage(), 1229125791,
                    CompletionStatus.COMPLETED_NO);

            me.initCause(ex);
            throw me;
        } catch (IllegalAccessException ex) {
            Trc.ffdc(ex, CLASS, "readBoxedIDLEntity:2485");
            org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(
                    ex.getMessage(), 1229125792,
                    CompletionStatus.COMPLETED_NO);

            me.initCause(ex);
            throw me;
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof ThreadDeath) {
                throw (ThreadDeath) t;
            }
            if (t instanceof Exception) {
                Trc.ffdc((Exception) t, CLASS, "readBoxedIDLEntity:2496");
            } else if (Trc.enabled()) {
                Trc.warn(t.getMessage(), CLASS, "readBoxedIDLEntity:2499");
            }

            org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(
                    "InvocationTargetException:" + t.getMessage(),
                    1229125793, CompletionStatus.COMPLETED_NO);

            me.initCause(t);
            throw me;
        }
    }

    /**
     * Reads an IDL value using its helper, factory or boxed IDL helper class.
     */
    private Object readIDLValue(int valueIndirection, String repID, Class valueClass, String codebaseURL) {
        Object result = null;

        if (valueClass == null) {
            BoxedValueHelper helper = null;
            helper = Utility.getHelper(null, codebaseURL, repID);
            result = helper.read_value(encoderStream);
        } else if (StreamableValue.class.isAssignableFrom(valueClass)
                || CustomValue.class.isAssignableFrom(valueClass)) {
            result = readFactoryValue(valueIndirection, repID, valueClass, codebaseURL);
        } else if (ValueBase.class.isAssignableFrom(valueClass)) {
            BoxedValueHelper helper = null;
            helper = Utility.getHelper(valueClass, codebaseURL, repID);
            result = helper.read_value(encoderStream);
        } else {
          result = readBoxedIDLEntity(valueClass, codebaseURL);
        }
        return result;
    }

    /**
     * Increments the object reference count and the depth of the stream.
     */
    void incrementRefAndDepth(com.ibm.rmi.io.IIOPInputStream stream) {
        stream.incrementObjectReferences();
        stream.incrementDepth();
    }

    /**
     * Increments copy object references and runs the stream filter check on
     * the value and its contained elements.
     */
    @SuppressWarnings("unchecked")
    void incrementCopyObjectRefs(Class<?> cl, Serializable obj, com.ibm.rmi.io.IIOPInputStream stream) {

        if (obj != null) {
            if (obj instanceof Collection) {
                incrementRefAndDepth(stream);
                try {
                    stream.filterCheck(obj.getClass(), -1);
                } catch (InvalidClassException ice) {
                    org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(
                            ice.getMessage(), 1229125875,
                            CompletionStatus.COMPLETED_NO);

                    me.initCause(ice);
                    throw me;
                }
                
                for (Object obj2 : (Collection) obj) {
                    if (obj2 != null) {
                        if (obj2 instanceof Collection || obj2.getClass().isArray() || (obj2 instanceof Map)) {
                            incrementCopyObjectRefs(obj2.getClass(), (Serializable) obj2, stream);
                        } else {
                            incrementRefAndDepth(stream);
                            try {
                                stream.filterCheck(obj2.getClass(), -1);
                            } catch (InvalidClassException ice) {
                                org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(
                                        ice.getMessage(), 1229125875,
                                        CompletionStatus.COMPLETED_NO);

                                me.initCause(ice);
                                throw me;
                            }
                            stream.decrementDepth();
                        }
                    }
                }
                stream.decrementDepth();
            } else if (obj.getClass().isArray()) {
                incrementRefAndDepth(stream);
                try {
                    stream.filterCheck(obj.getClass(), -1);
                } catch (InvalidClassException ice) {
                    org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(
                            ice.getMessage(), 1229125875,
                            CompletionStatus.COMPLETED_NO);

                    me.initCause(ice);
                    throw me;
                }
                if (obj instanceof Object[]) {
                    for (Object obj2 : (Object []) obj) {
                        if (obj2 != null) {
                            if (obj2 instanceof Collection || obj2.getClass().isArray() || (obj2 instanceof Map)) {
                                incrementCopyObjectRefs(obj2.getClass(), (Serializable) obj2, stream);
                            } else {
                                incrementRefAndDepth(stream);
                                try {
                                    stream.filterCheck(obj2.getClass(), ((Object[]) obj).length);
                                } catch (InvalidClassException ice) {
                                    org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(
                                            ice.getMessage(), 1229125875,
                                            CompletionStatus.COMPLETED_NO);

                                    me.initCause(ice);
                                    throw me;
                                }
                                stream.decrementDepth();
                            }
                        }
                    }
                }
                stream.decrementDepth();
            } else if (obj.getClass().isPrimitive() || obj instanceof Class
                    || obj instanceof Number || obj instanceof Character
                    || obj instanceof Boolean || obj instanceof String) {
                incrementRefAndDepth(stream);
                try {
                    stream.filterCheck(obj.getClass(), -1);
                } catch (InvalidClassException ice) {
                    org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(
                            ice.getMessage(), 1229125875,
                            CompletionStatus.COMPLETED_NO);

                    me.initCause(ice);
                    throw me;
                }
                stream.decrementDepth();
            } else if (obj instanceof Map) {
                incrementRefAndDepth(stream);
                try {
                    stream.filterCheck(obj.getClass(), -1);
                } catch (InvalidClassException ice) {
                    org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(
                            ice.getMessage(), 1229125875,
                            CompletionStatus.COMPLETED_NO);

                    me.initCause(ice);
                    throw me;
                }
                for (Map.Entry entry : (Set<Map.Entry>) ((Map) obj).entrySet()) {
                    Object key = entry.getKey();
                    Object value = entry.getValue();
                    if (key != null) {
                        if (key instanceof Collection || key.getClass().isArray() || (key instanceof Map)) {
                            incrementCopyObjectRefs(key.getClass(), (Serializable) key, stream);
                        } else {
                            incrementRefAndDepth(stream);
                            try {
                                stream.filterCheck(key.getClass(), -1);
                            } catch (InvalidClassException ice) {
                                org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(
                                        ice.getMessage(), 1229125875,
                                        CompletionStatus.COMPLETED_NO);

                                me.initCause(ice);
                                throw me;
                            }
                            stream.decrementDepth();
                        }
                    }
                    if (value != null) {
                        if (value instanceof Collection || value.getClass().isArray() || (value instanceof Map)) {
                            incrementCopyObjectRefs(value.getClass(), (Serializable) value, stream);
                        } else {
                            incrementRefAndDepth(stream);
                            try {
                                stream.filterCheck(value.getClass(), -1);
                            } catch (InvalidClassException ice) {
                                org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(
                                        ice.getMessage(), 1229125875,
                                        CompletionStatus.COMPLETED_NO);

                                me.initCause(ice);
                                throw me;
                            }
                            stream.decrementDepth();
                        }
                    }
                }
                stream.decrementDepth();
            } else {
                incrementRefAndDepth(stream);
                try {
                    stream.filterCheck(obj.getClass(), -1);
                } catch (InvalidClassException ice) {
                    org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(
                            ice.getMessage(), 1229125875,
                            CompletionStatus.COMPLETED_NO);

                    me.initCause(ice);
                    throw me;
                }
                stream.decrementDepth();
            }
        }
    }

    private Serializable readIndirection()
            throws InvalidClassException {
        int setValueIndirectionTo = read_longInVarint();
        Serializable retVal = null;
        retVal = (Serializable) valueCacheList.get(setValueIndirectionTo);
        com.ibm.rmi.io.IIOPInputStream stream = encoderStream.getIOInputStream();
        incrementCopyObjectRefs(retVal.getClass(), retVal, stream);
        if (null == retVal) {
            throw new FastIndirectionException(setValueIndirectionTo);
        } else if (retVal.getClass() == org.omg.CORBA.MARSHAL.class) {
            org.omg.CORBA.MARSHAL me = (org.omg.CORBA.MARSHAL) retVal;
            me.minor = 1229125877;
            if (Trc.enabled()) {
                Trc.warn("Throwing MARSHAL from readIndirection", CLASS, "readIndirection");
        }
        throw me;
        }

        return retVal;
    }

    /**
     * Read the first octet of a value at the beginning of a block and start
     * the block if it is a chunk tag.
     */
    public void start_value() {
        
		if (inBlock && (blockLength > getBufferIndex())) { //Already in block
            return;
        }
        
        // We are probably not in block anymore so clear the flag
        inBlock = false;
                
        boolean  reset       = false;
        int      mark        = -1;
        try {
            if (available() > 0) {
                reset       = true;
                mark        = mark();
            }
        } catch (IOException e) {
            reset = false;
        }
        
        if (!reset) {
            mark        = encoderStream.mark();
        }
        
        byte vTag = read_octet();
        
        if (vTag == 0x78) {	// start of a block tag
        	start_block();
        } else if (vTag == 0x79) {	// end of valuetype tag: no more custom data
            if (reset) {
                reset(mark);
            } else {
                encoderStream.reset(mark);
            }
		throw new org.omg.CORBA.MARSHAL(
						"No more custom marshaled data",
						1330446344,
						CompletionStatus.COMPLETED_MAYBE);
        } else {	// Just reset the marker
            if (reset) {
                reset(mark);
            } else {
                encoderStream.reset(mark);
            }
        }
    }

    public void end_value() {
        if (Trc.enabled(Trc.MARSHAL))
            Trc.begin(Trc.FINEST, CLASS, "end_value");

        if (customStreamEnd) {
            customStreamEnd = false;
        } else {
        	skipToEndOfValue();
        }

        if (Trc.enabled(Trc.MARSHAL))
            Trc.complete(Trc.FINEST, CLASS, "end_value");
    }

    /**
     * Returns the sender's code base, or the run time code base if the sender
     * has none.
     */
    public CodeBase getFVDCodeBase() {
        if (cbDelegate == null) {
            Connection connection = getConnection();
            try {
                if (connection != null) {
                    codeBaseServerIOR = connection.getCodeBaseRef();
                } else {
                    codeBaseServerIOR = getCodeBaseRef();
                }
                if (codeBaseServerIOR == null) {
                    if (runTimeCodeBase != null) {
                        return runTimeCodeBase;
                    }
                    runTimeCodeBase = (CodeBase) valueHandler.getRunTimeCodeBase();
                    return runTimeCodeBase;
                }
                if (connection != null) {
                    cbDelegate = (FVDCodeBaseDelegate) connection.getFVDCodeBase();
                } else {
                    cbDelegate = FVDCodeBaseDelegate.createFVDCodeBaseDelegate(orb, codeBaseServerIOR);
                }
            } catch (ClassCastException e) {
                Trc.ffdc(e, CLASS, "getFVDCodeBase:2820");
                return null;
            }
        }
        return cbDelegate;
    }

    /**
     * Read a wide character
     */
    final public char read_wchar() {
        if (!GIOPVersion
                .getGIOPVersion(
                		        encoderStream.getGIOPMajor(),
                		        encoderStream.getGIOPMinor()).allowReceivingWideCharacters(orb)) {
			raiseWCharMarshal("wchar not supported in GIOP 1.0");
		}
        
        TcsToCharConverter converter = getTcsWConverter();
        boolean needToSwap = converter.needToSwap(littleEndian);

        // read the length; pre-GIOP 1.2 CDR does not include it
        byte length;
        if (preGIOP12_CDR) {
            length = 2;
        } else {
            length = read_octet();
        }
        if (length > converter.getMaxBytesPerChar()) {
			throw new org.omg.CORBA.MARSHAL(
											"wchar length " + length
													+ " exceeds expected max "
													+ converter.getMaxBytesPerChar() + " octets per char",
											1229125824,
											CompletionStatus.COMPLETED_NO);
		}

        char[] buf = new char[length / 2];

        int b1, b2;
        for (int i = 0; i < buf.length; i++) {
            b1 = (read_octet()) & 0xff;
            b2 = (read_octet()) & 0xff;

            if (needToSwap) {
				buf[i] = (char) ((b2 << 8) | b1);
			} else {
				buf[i] = (char) ((b1 << 8) | b2);
			}
			}

        char[] result = converter.convertFromChar(buf, littleEndian);

        return result[0];
    }

    /**
     * In CDR mode, read a wstring.
     */
    public final String read_wstringInCDR() {
        int length;
        if (preGIOP12_CDR) {
            length = read_long();
            if (length == 0) {
				return "";
			}
            length--; // null termination
            int byteLength = length * 2;
        } else { // 12+ first retrieves length in bytes
            length = read_long();
            if (length == 0) {
				return "";
			}
            length /= 2; // convert to number of wchars.
        }

        int charsRead = 0;
        char[] buf = new char[length];

        int b1, b2;
        TcsToCharConverter converter = getTcsWConverter();
        boolean needToSwap = converter.needToSwap(littleEndian);

        while (charsRead < length) {
            int charsAvailableThisBlock = alignAndCheck(Aligner.TWO, 2, (length - charsRead)*2) ;

            // Check for a 2-byte char spanning buffers
            if (getCurrentRemaining() == 1) {
                if (needToSwap) {
                    b1 = (fast_read_byte()) & 0xff;
                    checkSize(1);
                    b2 = (fast_read_byte()) & 0xff;
                    buf[charsRead++] = (char) ((b2 << 8) + (b1 << 0));
                } else {
                    b1 = (fast_read_byte()) & 0xff;
                    checkSize(1);
                    b2 = (fast_read_byte()) & 0xff;
                    buf[charsRead++] = (char) ((b1 << 8) + (b2 << 0));
                }
                // Account for the second byte
                charsAvailableThisBlock--;

                if (charsRead >= length)
                    break;
                continue;
            }

            if (needToSwap) {
                for (int i = 0; i < charsAvailableThisBlock; i++) {
                    b1 = (fast_read_byte()) & 0xff;
                    b2 = (fast_read_byte()) & 0xff;
                    buf[charsRead++] = (char) ((b2 << 8) + (b1 << 0));
                }
            } else {
                for (int i = 0; i < charsAvailableThisBlock; i++) {
                    b1 = (fast_read_byte()) & 0xff;
                    b2 = (fast_read_byte()) & 0xff;
                    buf[charsRead++] = (char) ((b1 << 8) + (b2 << 0));
                }
            }
        }

        if (preGIOP12_CDR) {
			read_short();
		}

        char[] result = converter.convertFromChar(buf, littleEndian);

        return new String(result);
    }

    final public String read_wstring() {

        if (!GIOPVersion
                .getGIOPVersion(
                		        encoderStream.getGIOPMajor(),
                		        encoderStream.getGIOPMinor()).allowReceivingWideCharacters(orb)) {
			raiseWCharMarshal("wstring not supported in GIOP 1.0");
		}

        if (readMode == 1) { // CDR
			return read_wstringInCDR();
		}

        if (!preGIOP12_CDR && canDecodeStringsinVarint())
            return read_wstringInVarInt();

        int length;
        if (preGIOP12_CDR) {
            length = read_longInVarint();
            if (length == 0) {
				return "";
			}
            length--; // null termination
            int byteLength = length * 2;
        } else { // 12+ first retrieves length in bytes
            length = read_longInVarint();
            if (length == 0) {
				return "";
			}
            length /= 2; // convert to number of wchars.
        }

        int charsRead = 0;
        char[] buf = new char[length];

        int b1, b2;
        TcsToCharConverter converter = getTcsWConverter();
        boolean needToSwap = converter.needToSwap(littleEndian);

        while (charsRead < length) {
            int willAlign = getCurrentRemaining();
            // -1 means end of stream: use the rest of the buffer
            if (willAlign == -1) {
				willAlign = getSize() - getBufferIndex();
			}

            if (willAlign == 0) {
				availableData(1, 1, 1);
			} else {

                // Is this a 2-byte char spanning buffers
                if (willAlign == 1) {
                    if (needToSwap) {
                        b2 = (fast_read_byte()) & 0xff;
                        availableData(1, 1, 1);
                        b1 = (fast_read_byte()) & 0xff;
                    } else {
                        b1 = (fast_read_byte()) & 0xff;
                        availableData(1, 1, 1);
                        b2 = (fast_read_byte()) & 0xff;
                    }
                    buf[charsRead++] = (char) ((b1 << 8) + (b2 << 0));
                }

                int maxWillAlign = willAlign / 2;
                int spaceLeft = length - charsRead;
                willAlign = Math.min(maxWillAlign, spaceLeft);

                if (needToSwap) {
                    for (int i = 0; i < willAlign; i++) {
                        b1 = (fast_read_byte()) & 0xff;
                        b2 = (fast_read_byte()) & 0xff;
                        buf[charsRead++] = (char) ((b2 << 8) + (b1 << 0));
                    }
                } else {
                    for (int i = 0; i < willAlign; i++) {
                        b1 = (fast_read_byte()) & 0xff;
                        b2 = (fast_read_byte()) & 0xff;
                        buf[charsRead++] = (char) ((b1 << 8) + (b2 << 0));
                    }
                }
            }
        }

        if (preGIOP12_CDR) {
			read_short();
		}

        char[] result = converter.convertFromChar(buf, littleEndian);

        return new String(result);
    }

    /**
     * Read a wstring whose length and characters are encoded using varint
     * rules.
     */
    final public String read_wstringInVarInt() {
        int length = read_longInVarint();
        if (length == 0) {
			return "";
		} else {
            StringBuilder result = new StringBuilder(length);

            char b1;

            int bitsUsed;
            boolean continuation;

            int maxWillAlign = getCurrentRemaining();
            // -1 means end of stream: use the rest of the buffer
            if (maxWillAlign == -1) {
				maxWillAlign = getSize() - getBufferIndex();
			}

            for (int charsRead = 0; charsRead < length; charsRead++) {

                bitsUsed = 0;
                b1 = '\u0000';

                do {
                    if (maxWillAlign == 0) {
                        availableData(1, 1, 1);
                        maxWillAlign = getCurrentRemaining();
                        // -1 means end of stream: use the rest of the buffer
                        if (maxWillAlign == -1) {
							maxWillAlign = getSize() - getBufferIndex();
						}
                    }

                    byte readBytePart = fast_read_byte();
                    maxWillAlign--;

                    b1 |= ((readBytePart & 0x7f) << (7 * bitsUsed));
                    continuation = (readBytePart & 0x80) != 0;
                    bitsUsed++;
                } while (continuation);

                result.append(b1);
            }

            return result.toString();
        }
    }

    /**
     * Read boolean array.
     */
    final public void read_boolean_array(boolean[] value, int offset, int length) {
        for (int i = 0; i < length; i++)
            value[i + offset] = read_boolean();
    }

    /**
     * Read char array.
     */
    final public void read_char_array(char[] value, int offset, int length) {
        for (int i = 0; i < length; i++)
            value[i + offset] = read_char();
    }

    /**
     * Read wchar array.
     */
    final public void read_wchar_array(char[] value, int offset, int length) {
        for (int i = 0; i < length; i++)
            value[i + offset] = read_wchar();
    }

    /**
     * Read short array.
     */
    final public void read_short_array(short value[], int offset, int length) {
        for (int i = 0; i < length; i++)
            value[i + offset] = read_short();
    }

    public final void read_ushort_array(short value[], int offset, int length) {
    	read_short_array(value, offset, length);
    }

    /**
     * Read long array.
     */
    final public void read_long_array(int value[], int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[i + offset] = read_longInVarint();
        }
    }
    
    public final void read_ulong_array(int value[], int offset, int length) {
    	read_long_array(value, offset, length);
    }
    
    /**
     * Read longlong array.
     */
    final public void read_longlong_array(long value[], int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[i + offset] = read_longlongInVarint();
        }
    }
    
    public final void read_ulonglong_array(long value[], int offset, int length) {
    	read_longlong_array(value, offset, length);
    }

    
    /**
     * Read float array.
     */
    final public void read_float_array(float[] value, int offset, int length) {
        for (int i = 0; i < length; i++)
            value[i + offset] = read_float();
    }

    /**
     * Read double array.
     */
    final public void read_double_array(double[] value, int offset, int length) {
        for (int i = 0; i < length; i++)
            value[i + offset] = read_double();
    }

    /**
     * Read any array.
     */
    final public void read_any_array(Any[] value, int offset, int length) {
        for (int i = 0; i < length; i++)
            value[i + offset] = read_any();
    }

    /**
     * This method is used to load the proxy class from the meta data received
     * from the sender. The sender has to support FVD and it should have code
     * base services.
     */
	private Class loadProxyClass(String repId) throws ClassNotFoundException, IOException {
	    Class result = null;
	    CodeBase fvdCodeBase = null;
	    FullValueDescription fvd = null;
	    
	    readValueCounter++;
	    if (valueHandler == null) {
	        valueHandler = ValueHandlerPool.getValueHandler();
	    }
		fvdCodeBase = getFVDCodeBase();
		readValueCounter--;
	    if (0 == readValueCounter) {
	        if (null != valueHandler) {
	            ValueHandlerPool.returnValueHandler(valueHandler);
	            valueHandler = null;
	        }
	    }
        
        if (fvdCodeBase != null) {
			fvd = fvdCodeBase.meta(repId);
		} else {
			if (Trc.enabled())
				Trc.warn("No sending context", CLASS, "loadProxyClass:3167");
			throw new IOException("No sending context");
		}

        if (fvd.supported_interfaces != null) {
            Class list[] = new Class[fvd.supported_interfaces.length];
            for (int i = 0; i < fvd.supported_interfaces.length; i++) {
    			RepositoryId temp_rep_id = RepositoryId.get(fvd.supported_interfaces[i]);

    			// Load the interface class
    			if (streamClassLoader != null) {
                    list[i] = temp_rep_id.getClassFromType(null, streamClassLoader);
				} else {
					list[i] = temp_rep_id.getClassFromType();
				}
			}
			if (streamClassLoader != null) {
                result = Proxy.getProxyClass(streamClassLoader, list);
			} else {
                result = Proxy.getProxyClass(Thread.currentThread().getContextClassLoader(), list);
                		}
        } else {
            if (Trc.enabled())
                Trc.warn("No Interfaces available for the class", CLASS, "loadProxyClass:3199");

            result = null;
		}

    	return result;
    }

    /**
     * Reads a list of repository ids (or an indirection to one) and returns
     * the first of them.
     */
    protected String read_repositoryIds() {

        String rep_id;
        int count = read_longInVarint();
        if (count == -1) {
            int index = read_longInVarint();
            try {
				rep_id = (String) repositoryIdList.get(index);
            } catch (IndexOutOfBoundsException nsee) {
				throw new org.omg.CORBA.MARSHAL(
												"Unable to locate array of repository IDs from indirection " + index,
												1229125794,
												CompletionStatus.COMPLETED_NO);
			}
        } else {
            //read just the first id that occurs in the list of repository ids.
			rep_id = read_repositoryId();
			repositoryIdList.add(rep_id);
			for (int ii = 1; ii < count; ii++)
				read_repositoryId();
        }

        return rep_id;
    }

	/**
	 * Reads the repository id (or an indirection to one) from the stream.
	 */

	final protected String read_repositoryId() {
		String result = readRepIdOrIndirection();
		if (result == null) {
			int index = read_longInVarint();
			try {
				result = (String) repositoryIdList.get(index);
			} catch (IndexOutOfBoundsException nsee) {
				throw new org.omg.CORBA.MARSHAL(
						"RepID indirection @ "
								+ (getBufferIndex() - getBufferStart()),
						1229125795,
						CompletionStatus.COMPLETED_MAYBE);
			}
		} else {
			repositoryIdList.add(result);
        }
        return result;
    }


    /**
     * Reads the codebase URL (or an indirection to one) from the stream.
     */
    final protected String read_codebase_URL() {
        String result = readStringOrIndirection(true);
        if (null == codebaseList) {
            codebaseList = new ArrayList();
    }

        if (result == null) {
            int index = read_longInVarint();
            try {
                result = (String) codebaseList.get(index);
            } catch (IndexOutOfBoundsException nsee) {
                throw new org.omg.CORBA.MARSHAL(
                        "Codebase indirection @ "
                        + (getBufferIndex() - getBufferStart()), 1229125796,
                                                CompletionStatus.COMPLETED_MAYBE);
            }
        } else
            codebaseList.add(result);

        return result;
    }

	public Object read_Abstract() {
		return read_abstract_interface();
	}

	public Serializable read_Value() {
		return read_value();
	}

	public void read_any_array(AnySeqHolder seq,
			int offset, int length) {
		read_any_array(seq.value, offset, length);
	}

	public void read_boolean_array(BooleanSeqHolder seq,
			int offset, int length) {
		read_boolean_array(seq.value, offset, length);
	}

	public void read_char_array(CharSeqHolder seq,
			int offset, int length) {
		read_char_array(seq.value, offset, length);
	}

	public void read_wchar_array(WCharSeqHolder seq,
			int offset, int length) {
		read_wchar_array(seq.value, offset, length);
	}

	public void read_octet_array(OctetSeqHolder seq,
			int offset, int length) {
		read_octet_array(seq.value, offset, length);
	}

	public void read_short_array(ShortSeqHolder seq,
			int offset, int length) {
		read_short_array(seq.value, offset, length);
	}

	public void read_ushort_array(UShortSeqHolder seq,
			int offset, int length) {
		read_ushort_array(seq.value, offset, length);
	}

	public void read_long_array(LongSeqHolder seq,
			int offset, int length) {
		read_long_array(seq.value, offset, length);
	}

	public void read_ulong_array(ULongSeqHolder seq,
			int offset, int length) {
		read_ulong_array(seq.value, offset, length);
	}


	public void read_ulonglong_array(
						ULongLongSeqHolder seq, 
						int offset, 
						int length) {
		read_ulonglong_array(seq.value, offset, length);
	}


	public void read_longlong_array(
						LongLongSeqHolder seq, 
						int offset, 
						int length) {
		read_longlong_array(seq.value, offset, length);
	}

	public void read_float_array(FloatSeqHolder seq,
			int offset, int length) {
		read_float_array(seq.value, offset, length);
	}

	public void read_double_array(DoubleSeqHolder seq,
			int offset, int length) {
		read_double_array(seq.value, offset, length);
	}

    private void writeObject(ObjectOutputStream s)
		throws IOException {
		NotSerializableException e =
			new NotSerializableException(getClass().getName());
		Trc.ffdc(e, CLASS, "writeObject:3354");
		throw e;
	}

    public final Object readValueTagOrIndirection() {
        byte vTag = read_octet();
        if (Trc.enabled(Trc.MARSHAL)) {
            Trc.info(Trc.FINEST, "read value tag "
                    + Integer.toHexString(vTag) + " index_hex "
                    + Integer.toHexString(get_offset() - 1), CLASS, "readValueTagOrIndirection:3365");
        }
        if (vTag == 0x71) { // This is NULL
			return null;
        } else if (vTag == -1) { // This is a repeated value
            // Need to redo the processing of the indirection
			try {
				return readIndirection();
			} catch (InvalidClassException e) {
				org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL(
						e.getMessage(), 1229125875,
						CompletionStatus.COMPLETED_NO);
				me.initCause(e);
				throw me;
			}
		}
        
        valueIndirection = ++valueIndirectionSequence;
        return PENDING_READ;
        
    }

    public void close() throws IOException {
        super.close();
        typeStore = null;
        tcsCConverter = null;
        tcsWConverter = null;
        valueCacheList = null;
        repositoryIdList = null;
        codebaseList = null;
        valueIndirectionSequence = -1;
        previousValueClass = null;
        currentOSC = null;
        previousRepositoryIDString = null;
        readMode = 0;
        readValueCounter = 0;
        decodeStringsInVarInt = -1;
        inBlock = false;
        closeBuffer();
    }

    final void setMode(byte mode) {
        readMode = mode;
        if (Trc.enabled(Trc.MARSHAL)) {
            Trc.info(Trc.FINEST,
                    "setting read mode to "
                            + ((mode == 1) ? "CDR" : "IDR"), CLASS, "setMode: 3414");
        }
    }

    final byte getMode() {
        if (Trc.enabled(Trc.MARSHAL)) {
            Trc.info(Trc.FINEST, "getting the read mode: "
                    + ((readMode == 1) ? "CDR" : "IDR"), CLASS, "getMode: 3421");
        }
        return readMode;
    }

    /**
     * Skips the fields of a value based on its TypeCode after a
     * ClassNotFoundException, so that the stream can be read on.
     */
    Object skipFieldsUsingTypeCode(org.omg.CORBA.MARSHAL e,
            org.omg.CORBA.TypeCode typeCode) throws ClassNotFoundException {
        if (Trc.enabled(Trc.MARSHAL)) {
            Trc.begin1(Trc.FINEST, typeCode, CLASS, "skipFieldsUsingTypeCode");
        }
        Object result = null;
        if (e.minor == 1229125877) {
			throw e;
		}
        
        if (typeCode == null)
            throw new org.omg.CORBA.MARSHAL("Illegal TypeCode argument");
        
    	// only a ClassNotFoundException can be skipped
    	if ( !(getReason(e) instanceof java.lang.ClassNotFoundException)) {
    		throw e;
    	} 
        else {
            addToValueCache(e);
            setClassNotFound(null);
        }

        // Type description sent by the sender, if it differs
        org.omg.CORBA.TypeCode tc = null;

        String repid = getRepositoryIDString();
        if (Trc.enabled(Trc.MARSHAL))
            Trc.info(Trc.FINEST, "Last RepID that was read -- ", repid, CLASS, "skipFieldsUsingTypeCode");

        if (getTypeIdentifier(typeCode).equals(repid)) {
            // This is the right description so go on..
            if (Trc.enabled(Trc.MARSHAL))
                Trc.info(Trc.FINEST, "Current description for the Type is available ", repid, CLASS, "skipFieldsUsingTypeCode");
        } else {
            // Get the original type description
            if (Trc.enabled(Trc.MARSHAL))
                Trc.info(Trc.FINEST, "Attempting to get Field description using meta", CLASS, "skipFieldsUsingTypeCode");
            tc = getDescription(repid).type;
            if (Trc.enabled(Trc.MARSHAL))
                Trc.info(Trc.FINEST, "Meta call successful", CLASS, "skipFieldsUsingTypeCode");
        }

        if (tc != null && !typeCode.equal(tc)) {
            if (Trc.enabled(Trc.MARSHAL))
                Trc.info(Trc.FINEST, "## Type description mismatch ##", CLASS, "skipFieldsUsingTypeCode");

            if (typeCode.kind().value() == TCKind._tk_abstract_interface) {
                // The real type could be a valuetype
                if (tc.kind().value() == TCKind._tk_value) {
                    typeCode = tc;
                } else {
                    // If tc is not value type, then just re-throw e
                    throw e;
                }
            }

            if (tc.kind().value() == TCKind._tk_value) {
                typeCode = tc;
            } else {
                // Just throw e - no correct description is available
                throw e;
            }
        }

        try {
            result = skipValueType(typeCode);
        } catch (BadKind b) {
            if (Trc.enabled())
                Trc.warn(b, CLASS, "skipFieldsUsingTypeCode");
            // Try using the fields..
            try {
                result = readAndSkipFields(typeCode);
            } catch (Exception ex) {
                if (Trc.enabled())
                    Trc.warn(ex, CLASS, "skipFieldsUsingTypeCode");

                throw e;
            }
        } catch (Exception b) {
            if (Trc.enabled())
                Trc.warn(b, CLASS, "skipFieldsUsingTypeCode");
            if(b instanceof org.omg.CORBA.MARSHAL) {
                throw (org.omg.CORBA.MARSHAL)b;
            } else {
                org.omg.CORBA.MARSHAL me = new org.omg.CORBA.MARSHAL();
                me.initCause(b);
                throw me;
            }
        }
        if (Trc.enabled(Trc.MARSHAL)) {
            Trc.complete(Trc.FINEST, CLASS, "skipFieldsUsingTypeCode");
        }
        return result;
    }//skipFieldsUsingTypeCode

    private Object skipValueType(org.omg.CORBA.TypeCode valTypeCode)
            throws BadKind, Bounds, Exception {
        Object result = null;
        int memCount = valTypeCode.member_count();

        if (Trc.enabled(Trc.MARSHAL)) {
            Trc.begin1(Trc.FINEST, "TypeCode: " + valTypeCode
                    + " Memcount:" + memCount, CLASS, "skipValueType");
        }

        for (int ii = 0; ii < memCount; ii++) {
            TypeCode memType = valTypeCode.member_type(ii);
            try {
                result = readAndSkipFields(memType);
            } catch (org.omg.CORBA.MARSHAL e) {
                result = skipFieldsUsingTypeCode(e, memType);
            }
        }
        if (Trc.enabled(Trc.MARSHAL)) {
            Trc.complete(Trc.FINEST, CLASS, "skipValueType");
        }
        return result;
    }

	private String getTypeIdentifier(TypeCode tc) {
		String result = "";
		try {
			result = tc.id();
		} catch (BadKind bdKind) {
		}
		return result;
	}

	/**
	 * Return the field description
	 */
	private FullValueDescription getDescription(String repID) {
		return getFVDCodeBase().meta(repID);
    } // getDescription

    /**
     * Return the innermost non-MARSHAL cause of the exception.
     */
    private Throwable getReason(org.omg.CORBA.MARSHAL m) {
        Throwable reason = null;
		reason = m.getCause();
        Throwable lastReason = reason;
        while (reason instanceof org.omg.CORBA.MARSHAL) {
            reason = reason.getCause();
            if (reason != null) {
				lastReason = reason;
			}
			}
        return lastReason;
		} // getReason

    /**
     * Read the field according to the TypeCode and skip it.
     */
    private Object readAndSkipFields(org.omg.CORBA.TypeCode value)
            throws Exception {
        TCKind kind = value.kind();
        Object result = null;

        if (Trc.enabled(Trc.MARSHAL)) {
            Trc.begin1(Trc.FINEST, "Field: " + value, CLASS, "readAndSkipFields");
        }

        switch (kind.value()) {
        case TCKind._tk_short: {
                short fieldValue = read_short();
				if (Trc.enabled(Trc.MARSHAL))
					Trc.info(Trc.FINEST, "Read short value " + fieldValue, CLASS, "readAndSkipFields");
                break;
            }
        case TCKind._tk_long:
        case TCKind._tk_ulong: {
                int fieldValue = read_longInVarint();
				if (Trc.enabled(Trc.MARSHAL))
					Trc.info(Trc.FINEST, "Read int value " + fieldValue, CLASS, "readAndSkipFields");
                break;
            }
        case TCKind._tk_float: {
                float fieldValue = read_float();
				if (Trc.enabled(Trc.MARSHAL))
					Trc.info(Trc.FINEST, "Read float value " + fieldValue, CLASS, "readAndSkipFields");
                break;
            }
        case TCKind._tk_double: {
                double fieldValue = read_double();
				if (Trc.enabled(Trc.MARSHAL))
					Trc.info(Trc.FINEST, "Read double value " + fieldValue, CLASS, "readAndSkipFields");
                break;
            }
        case TCKind._tk_boolean: {
                boolean fieldValue = read_boolean();
				if (Trc.enabled(Trc.MARSHAL))
					Trc.info(Trc.FINEST, "Read boolean value " + fieldValue, CLASS, "readAndSkipFields");
                break;
            }
        case TCKind._tk_char: {
                char fieldValue = read_wchar();
				if (Trc.enabled(Trc.MARSHAL))
					Trc.info(Trc.FINEST, "Read char value " + fieldValue, CLASS, "readAndSkipFields");
                break;
            }
        case TCKind._tk_octet: {
                byte fieldValue = read_octet();
				if (Trc.enabled(Trc.MARSHAL))
					Trc.info(Trc.FINEST, "Read byte value " + fieldValue, CLASS, "readAndSkipFields");
                break;
            }
        case TCKind._tk_any:
                result = read_any();
                break;

        case TCKind._tk_objref:
            result = read_Object();
                break;

        case TCKind._tk_struct:
                throw new Exception("Unsupported type");

        case TCKind._tk_string:
        case TCKind._tk_wstring: {
                String fieldValue = (String) fast_read_value_ludcl(false);
				if (Trc.enabled(Trc.MARSHAL))
					Trc.info(Trc.FINEST, "Read string value ", CLASS, "readAndSkipFields");
                result = fieldValue;
                break;
            }

        case TCKind._tk_sequence:
        case TCKind._tk_array: {
                org.omg.CORBA.TypeCode type = value.content_type();
                int type_kind = type.kind().value();
				if (Trc.enabled(Trc.MARSHAL))
					Trc.info(Trc.FINEST, "Content -- " + type_kind, CLASS, "readAndSkipFields");

                switch (type_kind) {
                case TCKind._tk_alias: {
                    if (Trc.enabled(Trc.MARSHAL))
                        Trc.info(Trc.FINEST, "Repid read last: " + getRepositoryIDString(), CLASS, "readAndSkipFields");
                    int len = read_longInVarint();
                    if (Trc.enabled(Trc.MARSHAL))
                        Trc.info(Trc.FINEST, "Array length: " + len, CLASS, "readAndSkipFields");

                    for (int i = 0; i < len; i++) {
                        try {
                            result = read_any();
                        } catch (org.omg.CORBA.MARSHAL ex) {
                            // Check if chained MARSHALs
                            if (ex.minor == 1229125877) {
                                throw ex;
                            }
                            skipFieldsUsingTypeCode(ex, type);
                        }
                    }
                    break;
                }
                case TCKind._tk_value: {
                    int len = read_longInVarint();
                    if (Trc.enabled(Trc.MARSHAL))
                        Trc.info(Trc.FINEST, "Array length: " + len, CLASS, "readAndSkipFields");
                    for (int i = 0; i < len; i++) {
                        try {
                            result = read_value();
                        } catch (org.omg.CORBA.MARSHAL ex) {
                            // Check if chained MARSHALs
                            if (ex.minor == 1229125877) {
								throw ex;
							}
							skipFieldsUsingTypeCode(ex, type);
							}
						}
					break;
					}
                case TCKind._tk_abstract_interface: {
                    int len = read_longInVarint();
                    if (Trc.enabled(Trc.MARSHAL))
                        Trc.info(Trc.FINEST, "Array length: " + len, CLASS, "readAndSkipFields");

                    for (int i = 0; i < len; i++) {
                        try {
                            result = read_abstract_interface();
                        } catch (org.omg.CORBA.MARSHAL ex) {
                            // Check if chained MARSHALs
                            if (ex.minor == 1229125877) {
								throw ex;
							}
							skipFieldsUsingTypeCode(ex, type);
                        }
                    }
                    break;
                }
                default: {
                    result = read_value();
                    break;
                }

                } // switch
                break;
            }

        case TCKind._tk_longlong:
        case TCKind._tk_ulonglong: {
                long fieldValue = read_longlongInVarint();
				if (Trc.enabled(Trc.MARSHAL))
					Trc.info(Trc.FINEST, "Read long value " + fieldValue, CLASS, "readAndSkipFields");
                break;
            }

        case TCKind._tk_value: {
                result = read_value();
				if (Trc.enabled(Trc.MARSHAL))
					Trc.info(Trc.FINEST, "Read Value type", CLASS, "readAndSkipFields");
                break;
            }
        case TCKind._tk_value_box: {
                org.omg.CORBA.TypeCode type = value.content_type();
				if (type != null) {
                    return readAndSkipFields(type);
				}
                result = read_value();
				if (Trc.enabled(Trc.MARSHAL))
                    Trc.info(Trc.FINEST, "Read Value type ", CLASS, "readAndSkipFields");
                break;
			}

        case TCKind._tk_abstract_interface: {
                result = read_abstract_interface();
                break;
            }

        default:
            if (Trc.enabled(Trc.MARSHAL))
                Trc.info(Trc.FINEST, "Unknown Type --- " + kind + " Value: " + kind.value(), CLASS, "readAndSkipFields");
            break;
        } // switch kind
		
        if (Trc.enabled(Trc.MARSHAL))
            Trc.complete(Trc.FINEST, CLASS, "readAndSkipFields");

        return result;
    } // readAndSkipFields


    @Override
    final com.ibm.rmi.io.IIOPInputStream getIOInputStream() {
        if (valueHandler == null) {
            valueHandler = ValueHandlerPool.getValueHandler();
            com.ibm.rmi.io.IIOPInputStream in = valueHandler.getInputStreamBridge();
            in.setOrbStream(encoderStream);
            in.setSender(null);
            return in;
        }
        return valueHandler.getInputStreamBridge();
    }
    
    /**
     * Determine whether wide strings are to be unmarshaled using the shorter
     * Varint encoding.
     */
    protected boolean canDecodeStringsinVarint() {
        if (decodeStringsInVarInt == -1) {
            boolean canDecodeInVarInt = false;
            decodeStringsInVarInt = 0;

            if (orb() instanceof com.ibm.rmi.corba.ORB) {
                    canDecodeInVarInt = ((com.ibm.rmi.corba.ORB) orb()).canEncodeStringsInVarint();
            }
            canDecodeInVarInt &= PartnerVersionUtil
                    .encodeWideStringsInVarint(getPartnerExtended());

            if (canDecodeInVarInt) {
                decodeStringsInVarInt = 1;
            }
        }
        return !(decodeStringsInVarInt == 0);
    }


    @Override
    void setOSC(ObjectStreamClass osc) {
        currentOSC = osc;
    }

    @Override
    ObjectStreamClass getOSC() {
        return currentOSC;
    }

}
