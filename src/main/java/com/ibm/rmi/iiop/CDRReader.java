package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.nio.Aligner;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.IOR;
import com.ibm.rmi.corba.PrincipalImpl;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.io.FastIndirectionException;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.util.GIOPVersion;
import com.ibm.rmi.util.IdentityHashtable;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Store;
import com.ibm.rmi.util.TreeStore;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.Any;
import org.omg.CORBA.AnySeqHolder;
import org.omg.CORBA.BooleanSeqHolder;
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
import org.omg.CORBA.ULongLongSeqHolder;
import org.omg.CORBA.ULongSeqHolder;
import org.omg.CORBA.UShortSeqHolder;
import org.omg.CORBA.WCharSeqHolder;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.CustomValue;
import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueBase;

/**
 * Fields used here without a declaration, such as blockLength, isChunked, end_flag,
 * customStreamLevel, valueHandler, valueClass and repositoryIDString, are inherited, so subclasses
 * and the superclass share this chunk and value state with the methods below.
 */
public abstract class CDRReader extends DataValueReader {
    private static final long serialVersionUID = 0;
    private static final String CLASS = CDRReader.class.getName();
    /**
     * Keyed by the stream offset of a value's tag (valueIndirection); readIndirection looks up the
     * same offsets when a -1 tag points back to an earlier value. Created lazily and cleared by
     * close.
     */
    Map valueCache = null;// Maps indirection to value.
    /**
     * Maps the offset of a repository id's length word (or of a repository id list's count word)
     * to the decoded id, so a later indirection can reuse it; created on first use by
     * read_repositoryId or read_repositoryIds.
     */
    Store repositoryIdStore = null;
    /**
     * Same scheme as repositoryIdStore but for codebase URL strings, filled by read_codebase_URL.
     */
    Store codebaseStore = null;
    /**
     * Identity map filled by addToValueCache only for collocated calls: it links each object found
     * in serializedFieldsInfo under a value's offset to the value decoded at that offset.
     */
    Map deepCopyMap = null;
    HashMap serializedFieldsInfo = null;
    /**
     * Offset of the 4-byte length word of the last string read with indirection allowed;
     * read_repositoryId and read_codebase_URL use it as the store key.
     */
    int stringIndirection = 0;
    /**
     * Parameter list for the reflective lookup of a helper's static read(InputStream) method in
     * readBoxedIDLEntity.
     */
    private static final Class[] argTypes = new Class[] { InputStream.class };

    protected CDRReader(EncoderInputStream encoderStream) {
        super(encoderStream);
    }

    public final boolean read_boolean() {
        return read_octet() != 0;
    }

    /**
     * Indirection is not allowed here, so a length of -1 is not turned into a null return as it is
     * for repository ids and codebase URLs.
     */
    public final String read_string() {
        return readStringOrIndirection(false);
    }

    /**
     * Returns null when readBytesForString saw the -1 indirection length (the caller must then
     * read the offset word), the empty string for a zero length, and otherwise the bytes decoded
     * by the negotiated narrow-character converter.
     */
    protected final String readStringOrIndirection(
            boolean allowIndirection) {
        byte[] serializableBytes = readBytesForString(allowIndirection);

        if (serializableBytes == null)
            return null;

        if (serializableBytes.length == 0)
            return "";

        TcsToCharConverter tcsCConverter = getTcsCConverter();
        char[] serializableChars = tcsCConverter
                .convertFromByte(serializableBytes);
        return new String(serializableChars);
    }

    /**
     * Principal is a length-prefixed octet sequence; the length is checked before allocation so a
     * negative or oversized value raises MARSHAL instead of a Java allocation error.
     */
    public Principal read_Principal() {
        int principalLength = read_long();

        if (principalLength < 0 || principalLength > 2000000000) {
            MARSHAL me =
                    new org.omg.CORBA.MARSHAL("Trying to allocate byte array with length = " + principalLength, 0x4942F8F7, CompletionStatus.COMPLETED_NO);
            Trc.ffdc(me,CLASS,"read_Principal");
            throw me;
        }

        // The buffer is filled in place and handed to a new PrincipalImpl as its name bytes.
        byte[] principalBuffer = new byte[principalLength];
        read_octet_array(principalBuffer, 0, principalLength);

        Principal principal = new PrincipalImpl();
        principal.name(principalBuffer);

        return principal;
    }

    /**
     * Marks the position, reads the leading repository id, and resets to the mark so the user
     * exception's body, id included, can still be unmarshaled from the start.
     */
    public String peekUserExceptionId() {
        int mark = encoderStream.mark();
        String repositoryId = read_string();
        encoderStream.reset(mark);
        return repositoryId;
    }

    /**
     * Convenience form with no Aligner hint; the returned count is in units of align bytes.
     */
    public int alignAndCheck(int align, int n) {
        return alignAndCheck(null, align, n);
    }

    /**
     * Prepares a read of n bytes aligned to align and returns how many whole align-sized units are
     * readable now. It refuses reads once start_value saw a zero tag, opens the next chunk if the
     * current one is used up, pads to the alignment, enforces that a read inside a custom
     * enclosure stays within the current chunk, and finally lets availableData fetch or grow the
     * buffer. Example: align 2, n 10, with 6 bytes left in the buffer, returns 3.
     */
    public int alignAndCheck(Aligner optimAlign, int align, int n) {
        int nn = align;
        // A marshaling operation cannot span the end of a custom marshaled
        // chunk
        if (this.customStreamEnd) {
            throw new org.omg.CORBA.MARSHAL("No more custom marshaled data",
                    0x4F4D0008, CompletionStatus.COMPLETED_MAYBE);
        }

        // Determine now whether the current chunk has a known length.
        boolean hugeValue = (blockLength < 2147483392L);

        // The chunk ends exactly at the read position, so the next 4 bytes may be a new chunk
        // length; start_block reads it or pushes it back if it is a tag.
        if (blockLength == getBufferIndex()) {
            // Current chunk exhausted. We do not need to determine
            // all information about the new chunk. start_block()
            // will be called anyway.
            this.blockLength = 2147483392L;
            start_block();
        }

        // Alignment of 1 needs no padding; the enclosure checks below are not affected by the
        // padding rule.
        if (align > 1) {
            // custom stream enclosures specifically make no demands
            // on the alignment!
            toAlign(optimAlign, align);
        }

        // Callers passing n == 0 only want the padding, so no availability check or buffer fetch
        // is made.
        if (0 == n) {
            return 0;// toAlign(...,align) has already done the job of 'align'
        }

        // We check for enclosure beginnings and ends and the like.
        if (this.customStreamLevel != 0) { // If in any sort of custom enclosure
            // With a known chunk end, a read that would run past it means the custom-marshaled
            // data is shorter than the reader expects.
            if (blockLength < 2147483392L) {
                if (this.getBufferIndex() + nn > this.blockLength) {
                    throw new org.omg.CORBA.MARSHAL(
                            "Not enough custom marshaled data in chunk",
                            0x4F4D0008, CompletionStatus.COMPLETED_MAYBE);
                }
            } else if (hugeValue) {
                // Reached when a chunk was known but has just ended without a new chunk length; if
                // end_flag is not below customStreamLevel, no nested value is open inside the
                // enclosure, so there is no more data to read.
                if (customStreamLevel <= end_flag) {
                    throw new org.omg.CORBA.MARSHAL(
                            "Not enough custom marshaled data in enclosure: "
                                    + customStreamLevel + " & " + end_flag,
                            0x4F4D0008, CompletionStatus.COMPLETED_MAYBE);
                }
            }
        }

        return availableData(align, n, nn);
    }

    /**
     * Ensures at least one nn-byte unit is in the current buffer, then reports how many nn-sized
     * units of the n requested bytes are present. If the next unit does not fit, fragmented
     * streams switch to the next buffer and non-fragmented streams ask the encoder stream to grow;
     * a MARSHAL from either is rethrown with the same minor code used for exhausted custom data.
     */
    public int availableData(int align, int n, int nn) {
        int requested = n; // requested number of units of length nn

        // Does the requested data fit into the current buffer?
        int index = this.getBufferIndex();
        if (index + nn > this.getSize()) {
            // No: need to do a gather-read (no more data has been read yet!)
            try {
                if (this.fragmentable) {
                    encoderStream.getNextBuffer();
                    if (blockLength != 2147483392L) {
                        // blockLength is an absolute index into the current buffer, so it is
                        // shifted by the change in index when the buffer changes. Example: chunk
                        // end 100, index 96 before, index 12 in the new buffer, gives a new end of
                        // 16.
                        blockLength = blockLength - index + getBufferIndex();
                    }
                } else {
                    encoderStream.grow(align, n); // might throw exception
                }
            } catch (org.omg.CORBA.MARSHAL ex) {
                throw new org.omg.CORBA.MARSHAL(
                        "No available data: " + ex.getMessage(), 0x4F4D0008,
                        CompletionStatus.COMPLETED_MAYBE);
            }
        }

        // Re-read because getNextBuffer or grow may have moved the index.
        index = this.getBufferIndex();
        // Caps the answer at what is physically left, so callers reading in a loop take the rest
        // in later passes.
        if (index + n > this.getSize()) {
            // Returned number of units limited by actual remaining byte number
            requested = this.getSize() - index;
        }
        // Rounds down to whole units. Example: 7 bytes available with nn 2 gives (7 - 1) / 2 = 3
        // units; a trailing odd byte is left for the next call.
        return (requested - (requested % nn)) / nn;
    }

    /**
     * A char is one octet in the transmission code set; the converter may map it to a different
     * Java char, and only the first result is returned.
     */
    public final char read_char() {
        alignAndCheck(1, 1);
        byte serializableBytes[] = { fast_read_byte() };
        TcsToCharConverter tcsCConverter = getTcsCConverter();
        return tcsCConverter.convertFromByte(serializableBytes)[0];
    }

    /**
     * Java has no unsigned 16-bit type, so the same bits are returned as a signed short; callers
     * apply the unsigned meaning. read_ulong and read_ulonglong follow the same rule.
     */
    public final short read_ushort() {
        return read_short();
    }

    public final int read_ulong() {
        return read_long();
    }

    /**
     * Builds a 64-bit value from two 32-bit reads in stream byte order: little-endian sends the
     * low word first. The low word is masked so its sign bit does not spread into the high word.
     * Example: high 1, low -1 gives 0x00000001FFFFFFFF.
     */
    public long read_longlong_from_long() {
        long upperBits;
        long lowerBits;
        long result;
        if (littleEndian) {
            lowerBits = (0x00000000FFFFFFFFL & (long) read_long());
            upperBits = ((long) read_long()) << 32;
        } else {
            upperBits = ((long) read_long()) << 32;
            lowerBits = (0x00000000FFFFFFFFL & (long) read_long());
        }
        result = upperBits | lowerBits;
        return result;
    }

    public final long read_ulonglong() {
        return read_longlong();
    }

    /**
     * The 32 bits are reinterpreted as an IEEE float rather than converted numerically;
     * read_double does the same with 64 bits.
     */
    public float read_float() {
        int floatBits = read_long();
        return Float.intBitsToFloat(floatBits);
    }

    public double read_double() {
        long doubleBits = read_longlong();
        return Double.longBitsToDouble(doubleBits);
    }

    /**
     * Repository ids are read through readClassName, whose length limit is 128000 rather than the
     * general string limit. Returns null for an indirection so read_repositoryId can resolve the
     * offset, and "" for a zero length.
     */
    protected final String readRepIdOrIndirection() {
        byte[] serializableBytes = readClassName(true);

        if (serializableBytes == null)
            return null;

        if (serializableBytes.length == 0)
            return "";

        String repositoryId;

        // With the interop alternative encoding the negotiated converter decodes the bytes and the
        // result is passed through RepositoryId.escape; otherwise a converter fetched by a fixed
        // code decodes them, independent of the negotiated narrow code set.
        if (getInterop().useAlternativeRepIDEncoding.inUse()) {
            TcsToCharConverter tcsCConverter = getTcsCConverter();
            char[] serializableChars = tcsCConverter
                    .convertFromByte(serializableBytes);
            repositoryId = RepositoryId.escape(new String(serializableChars));
        } else {
            TcsToCharConverter converter = TcsToCharConverter.getConverter(0x10001);
            repositoryId = new String(converter.convertFromByte(serializableBytes));
        }
        return repositoryId;
    }

    public TypeCode read_TypeCode() {
        return TypeCodeImpl.readTypeCode(encoderStream, null);
    }

    /**
     * An any is a TypeCode followed by a value of that type; the TypeCode is read first because
     * the value's layout depends on it.
     */
    public Any read_any() {
        Any any = null;
        any = orb.create_any();
        TypeCodeImpl tc = TypeCodeImpl.readTypeCode(encoderStream, null);
        any.read_value(encoderStream, tc);
        return any;
    }

    /**
     * Reads the first long itself so a collocated reference tag (-16) can be handled before any
     * TypeCode parsing; otherwise that long is passed to readTypeCode as the start of the
     * TypeCode. Only value, boxed value, object reference and abstract interface kinds are
     * accepted.
     */
    public Object fast_readAnyOpt() {
        if (Trc.enabled(Trc.MARSHAL)) {
            Trc.begin(Trc.FINER, CLASS,"fast_readAnyOpt:480");
        }

        int valueTag = read_long();

        // Collocated reference to a value
        if (isCollocated && valueTag == -16) {
            if (Trc.enabled(Trc.MARSHAL)) {
                Trc.info(Trc.FINEST, Trc.str(valueTag), CLASS,"fast_readAnyOpt:487");
            }
            // For collocated calls the stream carries only a cross-reference pointer, returned
            // wrapped rather than resolved here.
            COLLOCATED_REF_VALUE ref = new COLLOCATED_REF_VALUE();
            ref.crossRefPointer = read_long();
            return ref;
        }

        TypeCode tc = TypeCodeImpl.readTypeCode(encoderStream, valueTag, null);
        int tcKind = tc.kind().value();
        if (tcKind == TCKind._tk_value) {
            // Value and boxed-value kinds both go through the same valuetype reader, which reads
            // the value tag that follows the TypeCode.
            return fast_read_value();
        } else if (tcKind == TCKind._tk_value_box) {
            return fast_read_value();
        } else if (tcKind == TCKind._tk_objref) {
            return read_Object();
        } else if (tcKind == TCKind._tk_abstract_interface) {
            return fast_read_abstract_interface();
        } else {
            throw new org.omg.CORBA.MARSHAL("Unexpected type in any",
                    0x4942F8B2, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Same dispatch as fast_readAnyOpt but with no collocated tag check and using the full
     * read_value and read_abstract_interface paths.
     */
    public Object readAnyOpt() {
        TypeCode tc = TypeCodeImpl.readTypeCode(encoderStream, null);
        int tcKind = tc.kind().value();
        if (tcKind == TCKind._tk_value) {
            return read_value();
        } else if (tcKind == TCKind._tk_value_box) {
            return read_value();
        } else if (tcKind == TCKind._tk_objref) {
            return read_Object();
        } else if (tcKind == TCKind._tk_abstract_interface) {
            return read_abstract_interface();
        } else {
            throw new org.omg.CORBA.MARSHAL("Unexpected type " + tcKind
                    + " in any", 0x4942F8AC, CompletionStatus.COMPLETED_NO);
        }
    }

    public org.omg.CORBA.Object read_Object() {
        return read_Object(null);
    }

    /**
     * Reads the IOR, then builds the reference: with no class or an ObjectImpl subclass a generic
     * reference is made; otherwise a stub is created for the interface and narrowed to it.
     */
    public org.omg.CORBA.Object read_Object(Class cls) {
        IOR ior = getIOR();

        ior.read(encoderStream);

        if (cls == null || ObjectImpl.class.isAssignableFrom(cls)) {
            return newObjRef(ior, cls, null);
        }

        if (DynamicStub.class.isAssignableFrom(cls)) {
            // A DynamicStub class is replaced by its first implemented interface, so the stub
            // cache and narrow work with the remote interface type.
            cls = cls.getInterfaces()[0];
        }

        return (org.omg.CORBA.Object) PortableRemoteObject
                .narrow(
                        InterfaceClassToStubClassInfoCache.createNewObjRef(cls,
                                ior, ior.getCodebase(), ior.getTypeId(), this),
                        cls);
    }

    /**
     * Same chunk-exhaustion step as in alignAndCheck, for callers that track the index themselves.
     */
    protected void check_start_block(int index) {
        if (blockLength == index) {
            // Current chunk exhausted. We do not need to determine
            // all information about the new chunk. start_block()
            // will be called anyway.
            this.blockLength = 2147483392L;
            start_block();
        }
    }

    /**
     * Does nothing outside chunked encoding. Otherwise reads the next long: a value in (0,
     * sentinel) is a chunk length and is converted to the absolute index where the chunk ends;
     * anything else (a value tag, end tag or zero) is pushed back by skipping -4 bytes so the
     * caller reads it again. Example: length 24 read with the index then at 108 gives blockLength
     * 132.
     */
    private void start_block() {

        if (!isChunked)
            return;

        // 2147483392 marks an unknown or absent chunk length
        blockLength = 2147483392L;

        blockLength = (long) read_long();

        if (blockLength <= 0 || blockLength >= 2147483392L) {
            // Not a chunk length: push the value back
            blockLength = 2147483392L;
            this.skip(-4);
        } else {
            if (Trc.enabled(Trc.MARSHAL)) {
                Trc.info(Trc.FINEST, 
                      "start block index_hex " + Integer.toHexString( get_offset()) + " blocklength_hex " + Long.toHexString( blockLength),
                      CLASS, "start_block:600");
            }
            // Stored as an end index, not a remaining count, so later checks only compare it with
            // getBufferIndex.
            blockLength += getBufferIndex();
        }
    }

    /**
     * When a chunk is open, it must have been consumed exactly; stopping short or running past
     * raises MARSHAL with both positions, then the sentinel is restored.
     */
    void end_block() {
        if (blockLength != 2147483392L) {
            if (blockLength != getBufferIndex())
                throw new org.omg.CORBA.MARSHAL("Incorrect chunk length "
                        + blockLength + " at offset " + getBufferIndex(),
                        0x4942F8DE, CompletionStatus.COMPLETED_NO);
            blockLength = 2147483392L;
        }
    }

    /**
     * Skips whatever the reader did not consume of the current value, including nested values and
     * further chunks. The loop stops, with the tag pushed back, at a negative tag not below
     * end_flag, that is the end tag of this value or an enclosing one. More negative tags belong
     * to deeper nested values and are simply consumed.
     */
    private void skipToEndOfValue() {
        // Skip the rest of the current chunk first.
        if (blockLength != 2147483392L) {
            skipToEndOfChunk();
        }
        while (true) {
            int index = encoderStream.mark();
            int valueTag = read_long();
            if (valueTag < 0 && valueTag >= end_flag) {
                encoderStream.reset(index); // End of value
                break;
            }
            if (valueTag < end_flag) {
                // End tag of a nested value
                continue;
            }
            // Tags at or above the sentinel are nested value headers: their codebase and
            // repository ids are read, which also records them in the stores for later
            // indirections, and then their first chunk is skipped.
            if (valueTag >= 2147483392) {
                // Nested value tag
                if (RepositoryId.isCodeBasePresent(valueTag)) {
                    read_codebase_URL();
                }

                switch (RepositoryId.getTypeInfo(valueTag)) {
                case 0:
                    // No type information
                    break;
                case 2:
                    read_repositoryId();
                    break;
                case 6:
                    read_repositoryIds();
                    break;
                default:
                    throw new org.omg.CORBA.MARSHAL(
                            "Undefined type information value in value_tag 0x"
                                    + Integer.toHexString(valueTag));
                }
                start_block();
                skipToEndOfChunk();
            } else {
                // Chunk length
                encoderStream.reset(index);
                start_block();
                skipToEndOfChunk();
            }
        }
    }

    /**
     * Skips to blockLength. If the rest of the chunk lies inside the current buffer, one skip
     * suffices; otherwise each pass uses alignAndCheck(1, remaining) to bring in the next buffer
     * and learn how many bytes it holds. Example: 50 bytes left in the chunk and 20 in the buffer:
     * skip 20, then fetch and skip up to the remaining 30.
     */
    private void skipToEndOfChunk() {
        int actuallyAvail = (int) (blockLength - getBufferIndex());

        // Zero or negative when no chunk is open (blockLength holds the sentinel only as a large
        // positive, so this case means the index is already at or past the end).
        if (actuallyAvail <= 0)
            return; // Either we are between chunks or already at the end.

        if (actuallyAvail < this.getSize() - this.getBufferIndex()) {
            skip(actuallyAvail);
        } else // Rest of the chunk is not all in the current buffer
        {
            for (int left = 0; left < actuallyAvail;) {
                int remaining = actuallyAvail - left;
                int available;
                if (this.getSize() - this.getBufferIndex() > remaining) {
                    available = remaining;
                } else {
                    available = alignAndCheck(1, remaining);
                }
                skip(available);
                left += available;
            }
        }
    }

    public Object read_abstract_interface() {
        return read_abstract_interface(null);
    }

    /**
     * An abstract interface is a discriminator octet followed by either an object reference (1) or
     * a valuetype (0). Any other octet raises MARSHAL whose message and minor code depend on
     * whether readObject appears among the top ten frames of the current stack trace.
     */
    public Object read_abstract_interface(Class cls) {
        if (Trc.enabled(Trc.MARSHAL)) {
            Trc.begin(Trc.FINER, CLASS,"read_abstract_interface:715");
        }

        byte discriminator = read_octet();
        if (discriminator == 1) {
            if (Trc.enabled(Trc.MARSHAL)) {
                Trc.complete(Trc.FINER, cls == null ? null : cls.getName(), 
                		CLASS, "read_abstract_interface:732");
            }
            return read_Object(cls);
        } else if (discriminator == 0) {
            if (Trc.enabled(Trc.MARSHAL)) {
                Trc.complete(Trc.FINER, cls == null ? null : cls.getName(), 
                		CLASS, "read_abstract_interface:737");
            }
            return read_value();
        } else {
        	
        	// The first ten stack frames are joined into one string only to pick the error
        	// message; the offset reported is that of the discriminator octet.
        	StackTraceElement[] entries = Thread.currentThread()
        		.getStackTrace();
            String fullStack = "";
            for (int i = 0; i < 10; i++) {
                fullStack += entries[i].toString() + "\n\t\t";
            }
            
            if (fullStack.contains("readObject")) {
            	MARSHAL doe =  new org.omg.CORBA.MARSHAL("Data inconsistent"
                        + Integer.toHexString(discriminator) + " at offset 0x"
                        + Integer.toHexString(get_offset() - 1), 0x4942F8F7,
                        CompletionStatus.COMPLETED_NO);
            	Trc.ffdc(doe,CLASS,"read_abstract_interface:753");
                throw doe;
            } else {
            	MARSHAL iise = new org.omg.CORBA.MARSHAL(
                        "Incompatibility between Stub and Tie 0x"
                                + Integer.toHexString(discriminator)
                                + " at offset 0x"
                                + Integer.toHexString(get_offset() - 1),
                        0x4942F8F6, CompletionStatus.COMPLETED_NO);
           
            	Trc.ffdc(iise,CLASS,"read_abstract_interface:762");
            	throw iise;
            }
        }

    }

    /**
     * Reads a valuetype. The fast path decodes null, indirections and IDL values itself; when it
     * returns a PendingReadMarker, the body is handed to the value handler, borrowed from the pool
     * if none is attached. After the handler returns, valueIndirection is restored, the value is
     * cached under it, and post_fast_read_value closes the value. The outer finally pops the LUDCL
     * entry the fast path pushed.
     */
    public Serializable read_value() {
        Serializable value = null;
        int cnt2 = 0;

        value = fast_read_value_ludcl();

        if (value != null && value.getClass() == PendingReadMarker.class) {

            boolean popLudcl = ((PendingReadMarker) value).popLudcl;
            try{
            // Saved before the handler runs, since every value read in this class overwrites
            // valueIndirection and prevIsChunked.
            int indirection = this.valueIndirection;
            boolean prevChunked = this.prevIsChunked;

            boolean useTemporary = false;
            if (valueHandler == null) {
                useTemporary = true;
                valueHandler = ValueHandlerPool.getValueHandler();
            }
            try {
                value = valueHandler.readValue(encoderStream, indirection,
                        valueClass, repositoryIDString, null);
                
            } catch (CancelRequestException ex) {
                throw ex;
            } catch (NO_IMPLEMENT ex) {
                Trc.ffdc(ex,CLASS,"read_value:797");
                if (classNotFound != null) {
                    ex.initCause(classNotFound);
                    classNotFound = null;
                }
                throw ex;
            } catch (Exception e) {
                Trc.ffdc(e,CLASS,"read_value:804");
                MARSHAL ex = new org.omg.CORBA.MARSHAL(
                        "Unable to read value from underlying bridge : "
                                + e.getMessage(), 0x4942F896,
                        CompletionStatus.COMPLETED_NO);
                ex.initCause(e);
                throw ex;
            } catch (OutOfMemoryError e){
                Trc.ffdc(e.toString(),CLASS,"read_value:812");
                NO_MEMORY ne = new org.omg.CORBA.NO_MEMORY(
                    "Unable to read value from underlying bridge : "
                    + e.getMessage(),
                    0x4942F981, CompletionStatus.COMPLETED_NO);
                ne.initCause(e);
                throw ne;
            } catch (Error e) {
                Trc.ffdc(e.toString(),CLASS,"read_value:820");
                MARSHAL ex = new org.omg.CORBA.MARSHAL(
                        "Unable to read value from underlying bridge : "
                                + e.getMessage(), 0x4942F897,
                        CompletionStatus.COMPLETED_NO);
                ex.initCause(e);
                throw ex;
            } finally {
                // A borrowed handler goes back to the pool and the field is cleared, so the reader
                // does not keep a handler it did not own before.
                if (useTemporary) {
                    ValueHandlerPool.returnValueHandler(valueHandler);
                    valueHandler = null;
                }
            }
            this.valueIndirection = indirection;
            addToValueCache(value);

            // need to resume skipping the valuetypes
            // if this is needed.

            post_fast_read_value(prevChunked);
            
            return value;
        }finally {
            if( popLudcl && isJ9VM ){
                popLUDCL();
            }
            }

        } 
        return value;

    }

    /**
     * Fast path of read_value(Class). Compared with the class-less variant, a tag without type
     * information is allowed only when cls is given (its repository id is used), and a class that
     * already matches the tag's repository id is used without another lookup. Returns null, a
     * collocated reference, a cached value, a decoded value, or a PendingReadMarker telling
     * read_value to use the value handler.
     */
    private Serializable fast_read_value_ludcl(Class cls){
        int valueTag;
        String codebaseURL = null;
    PendingReadMarker marker = new PendingReadMarker();
        
        valueTag = readValueTag();
        
        if( valueTag == 0 )
            return null;

        // get_offset is now just past the tag; for an indirection this is where the offset word
        // starts, which readIndirection needs.
        int index = get_offset();
        // Collocated reference to an valuetype
        if( isCollocated && valueTag == -16 ){
            COLLOCATED_REF_VALUE ref = new COLLOCATED_REF_VALUE();
            ref.crossRefPointer = read_long();
            return ref;
        }
        
        if( valueTag == -1 )
            return readIndirection( index );

        // The top byte of a value tag is neither 0 nor 1.
        int majorVersion = valueTag >>> 24;
        // Tags whose top byte is 0 or 1 are not accepted as value tags and fall to the error
        // branch at the end.
        if( majorVersion != 0x00 &&
                majorVersion != 0x01 ){
            // Moves back over the 4-byte tag so the value is cached under the offset where its tag
            // starts. Example: tag at 40, offset 44 after reading it, index 40.
            index -= 4;
            valueIndirection = index;
         
            String tmpClass = null;
            // Repository id of the expected class
            if (cls != null) {
                // Repository id the expected class would have for this partner's GIOP version;
                // used when the tag carries no type information and to skip class lookup on a
                // match.
                tmpClass = RepositoryId.createForAnyType(cls, false, getPartnerMajor(),
                        getPartnerMinor());
            }

            // Kept in the field for read_value, which needs it after a PendingReadMarker return,
            // and in the local for post_fast_read_value2 on the direct path.
            prevIsChunked = this.isChunked;
            boolean prevChunked = this.isChunked;
            isChunked = RepositoryId.isChunkedEncoding(valueTag);

            Object value = null;

            if (RepositoryId.isCodeBasePresent(valueTag)) {
                codebaseURL = read_codebase_URL();
            }
            // Type information 0 means no repository id, 2 a single id and 6 a list of ids of
            // which only the first is used; other values raise MARSHAL.
            switch (RepositoryId.getTypeInfo(valueTag)) {
            case 0:
                // Without type information the expected class is needed.
                if (cls != null) {
                    repositoryIDString = tmpClass;
                } else {
                    throw new org.omg.CORBA.MARSHAL(
                            "Missing repId in RMI valuetype encoding",
                            0x4942F898, CompletionStatus.COMPLETED_NO);
                }
                break;
            case 2:
                repositoryIDString = read_repositoryId();
                break;
            case 6:
                repositoryIDString = read_repositoryIds();
                break;
            default:
                throw new org.omg.CORBA.MARSHAL(
                        "Undefined type information value in value_tag",
                        0x4942F899, CompletionStatus.COMPLETED_NO);
            }

            // Opens the value's first chunk right after its header so alignAndCheck knows the
            // chunk end.
            start_block();

            // Enter one nesting level
            if (useOldNestingDepths())
                end_flag--;
            else {
                if (isChunked)
                    end_flag--;
            }

            // Two repository ids are decoded directly: the boxed wide string and the class
            // descriptor value, read by readClass.
            if (repositoryIDString
                    .equals("IDL:omg.org/CORBA/WStringValue:1.0")) {
                value = read_wstring();
            } else if (repositoryIDString
                    .equals(RepositoryId.kClassDescValueRepID)) {
                value = readClass(index);
            } else {
                // For repository ids with the value prefix, when isJ9VM is set, the marker is
                // flagged so the LUDCL entry is popped later, and latestUserDefinedLoader is
                // pushed if the stack is empty.
                if( repositoryIDString.
                        startsWith(RepositoryId.getKValuePrefix()) && isJ9VM) {
                    marker.popLudcl = true;
                    if( null == peekLUDCL() )
                        pushLUDCL(latestUserDefinedLoader(), false);
                }

                RepositoryId repId = RepositoryId.get( repositoryIDString );

                // Set when a proxy class could not be found
                Exception failure = null;
                valueClass = cls;
                // Proxy classes are rebuilt from the sender's codebase. A ClassNotFoundException
                // is stored in both classNotFound and failure so it does not raise MARSHAL below;
                // the read then continues through the value handler with valueClass null.
                if( repId.isProxy() ){
                    try {
                        valueClass = loadProxyClass(repositoryIDString);
                    } catch (Exception ex) {
                    	if( Trc.enabled()){
                    		Trc.warn(ex,CLASS,"fast_read_value_ludcl(Class):989");
                    	}
                        valueClass = null;
                        if (ex instanceof ClassNotFoundException) {
                            classNotFound = (ClassNotFoundException) ex;
                            failure = ex;
                        }
                    }
                } else if( valueClass == null && repId.isIDLType() ){
                    readFactoryValue( index, repositoryIDString, valueClass, codebaseURL );
                } else if( valueClass != null && tmpClass.equals( repositoryIDString ) ){
                    // The expected class already matches the repository id.
                } else {
                    try{
                    // Resolves the class from the repository id, with the expected class, codebase
                    // URL, stream class loader and partner version as inputs; a failure is only
                    // recorded here and decided on below.
                    valueClass = repId.getClassFromType(
                            valueClass, codebaseURL, streamClassLoader, getPartnerMajor(), getPartnerMinor());
                    } catch( ClassNotFoundException cnfe ){
                        classNotFound = cnfe;
                    if( Trc.enabled()){
                        Trc.warn(cnfe,CLASS,"fast_read_value_ludcl(Class):1005");
                    	}
                    }
                }

                // IDLEntity types are decoded directly by readIDLValue, and any recorded lookup
                // failure is cleared because the value was read.
                if (valueClass != null
                        && IDLEntity.class.isAssignableFrom(valueClass)) {
                        value = readIDLValue(index, repositoryIDString, valueClass, codebaseURL);
                        classNotFound = null;
                } else if (classNotFound != null && failure == null) {
                    // Pop the user defined class loader defined local data
                    // so we can unwind
                    if( marker.popLudcl && isJ9VM){
                      popLUDCL();
                    }
                    Trc.ffdc(classNotFound,CLASS,"fast_read_value_ludcl(Class):1021");
                    MARSHAL m = new MARSHAL(
                            "Unable to read value from underlying bridge : ClassNotFoundException "
                                    + classNotFound.getMessage(), 0x4942F89A,
                            CompletionStatus.COMPLETED_MAYBE);
                    m.initCause(classNotFound);
                    throw m;
                } else {
                    // Everything else, including unresolved proxies, is left for the value
                    // handler; repositoryIDString, valueClass and valueIndirection stay set for
                    // read_value to use.
                    return marker;
                }
            }
            
            // Directly decoded values are cached and closed here, with the strict post step since
            // nothing was left unread.
            addToValueCache(value);
            post_fast_read_value2(prevChunked);
            return (java.io.Serializable) value;
        } // End of not 'normal' known rmi value type.
        else {
            // The error message depends on whether readObject appears among the top ten stack
            // frames; the offset reported is that of the tag.
            StackTraceElement[] entries = Thread.currentThread()
            .getStackTrace();
            String fullStack = "";
            
            for (int i = 0; i < 10; i++) {
                fullStack += entries[i].toString() + "\n\t\t";
            }
            if (fullStack.contains("readObject")) {
            	MARSHAL me = new org.omg.CORBA.MARSHAL("Data inconsistent"
                        + Integer.toHexString(valueTag) + " at offset 0x"
                        + Integer.toHexString(get_offset() - 4), 0x4942F8F7,
                        CompletionStatus.COMPLETED_NO);
            	Trc.ffdc(me,CLASS,"fast_read_value_ludcl(Class):891");
            	throw me;
            } else {
            	MARSHAL me = 
            		new org.omg.CORBA.MARSHAL("Incompatibility between Stub and Tie 0x"
                        + Integer.toHexString(valueTag) + " at offset 0x"
                        + Integer.toHexString(get_offset() - 4), 0x4942F8F6,
                        CompletionStatus.COMPLETED_NO);
            	Trc.ffdc(me,CLASS,"fast_read_value_ludcl(Class):901");
            	throw me;
            }
        }            
    }
    /**
     * Fast path of read_value() with no expected class: a tag without type information gets
     * RepositoryId.createForAnyType(null), and class lookup uses only the codebase URL and stream
     * class loader. Otherwise it follows the same steps, LUDCL handling and return values as the
     * Class variant.
     */
    private Serializable fast_read_value_ludcl() {
        int valueTag;
        String codebaseURL = null;
        PendingReadMarker marker = new PendingReadMarker();

        valueTag = readValueTag();

        if (valueTag == 0)
            return null;

        int index = get_offset();
        // Collocated reference to an valuetype
        if (isCollocated && valueTag == -16) {
            COLLOCATED_REF_VALUE ref = new COLLOCATED_REF_VALUE();
            ref.crossRefPointer = read_long();
            return ref;
        }

        if (valueTag == -1)
            return readIndirection(index);

        // The top byte of a value tag is neither 0 nor 1.
        int majorVersion = valueTag >>> 24;
        if (majorVersion != 0x00 && majorVersion != 0x01) {
            index -= 4;
            valueIndirection = index;

            prevIsChunked = this.isChunked;
            boolean prevChunked = this.isChunked;
            isChunked = RepositoryId.isChunkedEncoding(valueTag);

            Object value = null;

            if (RepositoryId.isCodeBasePresent(valueTag)) {
                codebaseURL = read_codebase_URL();
            }
            switch (RepositoryId.getTypeInfo(valueTag)) {
            case 0:
                repositoryIDString = RepositoryId.createForAnyType(null);
                break;
            case 2:
                repositoryIDString = read_repositoryId();
                break;
            case 6:
                repositoryIDString = read_repositoryIds();
                break;
            default:
                throw new org.omg.CORBA.MARSHAL(
                        "Undefined type information value in value_tag 0x" + Integer.toHexString(valueTag),
                        0x4942F89D, CompletionStatus.COMPLETED_NO);
            }

            start_block();

            // Enter one nesting level
            if (useOldNestingDepths())
                end_flag--;
            else {
                if (isChunked)
                    end_flag--;
            }

            if (repositoryIDString.equals("IDL:omg.org/CORBA/WStringValue:1.0")) {
                value = (java.lang.String) read_wstring();
            } else if (repositoryIDString
                    .equals(RepositoryId.kClassDescValueRepID)) {
                value = readClass(index);
            } else {
                if (repositoryIDString.startsWith(RepositoryId.getKValuePrefix())
                        && isJ9VM) {
                    marker.popLudcl = true;
                    if (null == peekLUDCL())
                        pushLUDCL(latestUserDefinedLoader(), false);
                }

                RepositoryId repId = RepositoryId.get(repositoryIDString);

                // Set when a proxy class could not be found
                Exception failure = null;
                if (repId.isProxy()) {
                    try {
                        valueClass = loadProxyClass(repositoryIDString);
                    } catch (Exception ex) {
                    	if( Trc.enabled()){
                    		Trc.warn(ex,CLASS,"fast_read_value_ludcl:1155");
                    	}
                        valueClass = null;
                        if (ex instanceof ClassNotFoundException) {
                            classNotFound = (ClassNotFoundException) ex;
                            failure = ex;
                        }
                    }
                } else {
                    try {
                        valueClass = repId.getClassFromType(codebaseURL, streamClassLoader);
                    } catch (ClassNotFoundException cnfe) {
                        valueClass = null;
                        classNotFound = cnfe;
                        if( Trc.enabled()){
                            Trc.warn(cnfe,CLASS,"fast_read_value_ludcl:1171");
                        }
                    }
                }

                // By Java precedence this reads (class is an IDLEntity) or (repository id is an
                // IDL type), so IDL ids are decoded here even when no class was found;
                // readIDLValue then uses a helper found by repository id.
                if (valueClass != null && IDLEntity.class.isAssignableFrom(valueClass) || repId.isIDLType()) {
                        value = readIDLValue(index, repositoryIDString, valueClass, codebaseURL);
                        classNotFound = null;
                } else if (classNotFound != null && failure == null) {
                    // Pop the user defined class loader defined local data
                    // so we can unwind
                    if (marker.popLudcl && isJ9VM) {
                        popLUDCL();
                    }
                    Trc.ffdc(classNotFound,CLASS,"fast_read_value_ludcl:1187");
                    MARSHAL m = new MARSHAL(
                            "Unable to read value from underlying bridge : ClassNotFoundException "
                                    + classNotFound.getMessage(), 0x4942F89A,
                            CompletionStatus.COMPLETED_MAYBE);
                    m.initCause(classNotFound);
                    throw m;
                }
                else{
                    return marker;
                }
            }
            

            addToValueCache(value);
            post_fast_read_value2(prevChunked);
            return (java.io.Serializable) value;
        } // End of not 'normal' known rmi value type.
        else {
            StackTraceElement[] entries = Thread.currentThread()
                    .getStackTrace();
            String fullStack = "";

            for (int i = 0; i < 10; i++) {
                fullStack += entries[i].toString() + "\n\t\t";
            }
            if (fullStack.contains("readObject")) {
                MARSHAL me = new org.omg.CORBA.MARSHAL("Data inconsistent"
                        + Integer.toHexString(valueTag) + " at offset 0x"
                        + Integer.toHexString(get_offset() - 4), 0x4942F8F7,
                        CompletionStatus.COMPLETED_NO);
                Trc.ffdc(me,CLASS,"fast_read_value_ludcl:1086");
                throw me;
            } else {
                throw new org.omg.CORBA.MARSHAL("Incompatibility between Stub and Tie 0x"
                        + Integer.toHexString(valueTag) + " at offset 0x"
                        + Integer.toHexString(get_offset() - 4), 0x4942F8F6,
                        CompletionStatus.COMPLETED_NO);
            }
        }
    }

    /**
     * Same steps as fast_read_value_ludcl() but without the top-byte check on the tag and without
     * LUDCL handling; when the body needs the value handler it returns PENDING_READ instead of a
     * marker.
     */
    public Serializable fast_read_value() {
        int valueTag;
        String codebaseURL = null;
        valueTag = readValueTag();

        if (valueTag == 0)
            return null;

        int index = get_offset();
        // Collocated reference to an valuetype
        if (isCollocated && valueTag == -16) {
            COLLOCATED_REF_VALUE ref = new COLLOCATED_REF_VALUE();
            ref.crossRefPointer = read_long();
            return ref;
        }

        if (valueTag == -1)
            return readIndirection(index);

        // Offset of the tag start, used as the cache key for this value.
        index -= 4;
        valueIndirection = index;
        prevIsChunked = this.isChunked;
        boolean prevChunked = this.isChunked;
        isChunked = RepositoryId.isChunkedEncoding(valueTag);
        Object value = null;

        if (RepositoryId.isCodeBasePresent(valueTag)) {
            codebaseURL = read_codebase_URL();
        }
        switch (RepositoryId.getTypeInfo(valueTag)) {
        case 0:
            repositoryIDString = RepositoryId.createForAnyType(null);
            break;
        case 2:
            repositoryIDString = read_repositoryId();
            break;
        case 6:
            repositoryIDString = read_repositoryIds();
            break;
        default:
            throw new org.omg.CORBA.MARSHAL(
                    "Undefined type information value in value_tag 0x" + 
            Integer.toHexString(valueTag),
                    0x4942F89D, CompletionStatus.COMPLETED_NO);
        }

        start_block();

        if (useOldNestingDepths())
            end_flag--;
        else {
            if (isChunked)
                end_flag--;
        }

        if (repositoryIDString.equals("IDL:omg.org/CORBA/WStringValue:1.0")) {
            value = (java.lang.String) read_wstring();
        } else if (repositoryIDString.equals(RepositoryId.kClassDescValueRepID)) {
            value = readClass(index);
        } else {
            RepositoryId repId = RepositoryId.get(repositoryIDString);

            // Set when a proxy class could not be found
            Exception failure = null;
            if (repId.isProxy()) {
                try {
                    valueClass = loadProxyClass(repositoryIDString);
                } catch (Exception ex) {
                	if(Trc.enabled()){
                		Trc.warn(ex,CLASS,"fast_read_value:1285");
                	}
                    valueClass = null;
                    if (ex instanceof ClassNotFoundException) {
                        classNotFound = (ClassNotFoundException) ex;
                        failure = ex;
                    }
                }
            } else {
                try {
                    valueClass = repId.getClassFromType(codebaseURL, streamClassLoader);
                } catch (ClassNotFoundException cnfe) {
                    valueClass = null;
                    classNotFound = cnfe;
                    if(Trc.enabled()){
                    	Trc.warn(cnfe,CLASS,"fast_read_value:1311");
                    }
                }
            }

            // Parenthesised by precedence as (IDLEntity class) or (IDL repository id), as in the
            // ludcl variant.
            if (valueClass != null && IDLEntity.class.isAssignableFrom(valueClass) || repId.isIDLType()) {
                    value = readIDLValue(index, repositoryIDString, valueClass, codebaseURL);
                    classNotFound = null;
            } else if (classNotFound != null && failure == null) {
                Trc.ffdc(classNotFound,CLASS,"fast_read_value:1326");
                MARSHAL m = new MARSHAL(
                        "Unable to read value from underlying bridge : ClassNotFoundException "
                                + classNotFound.getMessage(), 0x4942F89A,
                        CompletionStatus.COMPLETED_MAYBE);
                m.initCause(classNotFound);
                throw m;
            }
            else {
                return PENDING_READ;
            }
          
        }

        addToValueCache(value);
        post_fast_read_value2(prevChunked);

        return (java.io.Serializable) value;        
    }

    /**
     * Uses valueIndirection, so callers must have set it to the offset of the value's tag.
     */
    public void addToValueCache(Object value) {
        addToValueCache(valueIndirection, value);
    }

    /**
     * Null values are not cached, so an indirection to them would not resolve. For collocated
     * calls, if serializedFieldsInfo holds an object under the same key, deepCopyMap records that
     * object (by identity) as mapping to the value just read.
     */
    public void addToValueCache(int key, Object value) {
        if (null == value)
            return;

        if (null == valueCache) {
            valueCache = new HashMap();
        }

        valueCache.put(key, value);

        if (isCollocated) {
            if (null == serializedFieldsInfo) {
                serializedFieldsInfo = new HashMap();
            }
            Object obj = serializedFieldsInfo.get(key);
            if (obj != null) {
                if (null == deepCopyMap) {
                    deepCopyMap = new IdentityHashtable();
                }
                deepCopyMap.put(obj , value);
            }
        }
    }

    /**
     * Closes a value read by the value handler: skips any chunked data the handler left, checks
     * the chunk end, consumes the end tag, restores the enclosing isChunked and opens the
     * enclosing value's next chunk. A MARSHAL with the minor code alignAndCheck and availableData
     * use when data runs out is only traced, because the value was already complete; other
     * MARSHALs propagate.
     */
    public void post_fast_read_value(boolean prevChunked) {
        try {
            if (isChunked) {
                skipToEndOfValue();
            }
            end_block();
            readEndTag();
            isChunked = prevChunked;
            start_block();
        } catch (org.omg.CORBA.MARSHAL m) {
            // Reaching the end of the stream after the value
            // was fully read is benign and ignored.
            if (m.minor == 0x4F4D0008) {
                if (Trc.enabled(Trc.MARSHAL)) {
                    Trc.info(Trc.FINEST,"End of stream after object is fully read :"
                            , m.getMessage(),CLASS,"fast_read_value:1396");
                }
            } else {
                throw m;
            }
        }
    }

    /**
     * Strict form used after values decoded in this class: no skipping of unread data and no
     * tolerance for end of data. The order matters: end_block must see the inner chunk before
     * isChunked reverts and start_block reads the enclosing value's chunk length.
     */
    public void post_fast_read_value2(boolean prevChunked) {
        end_block();
        readEndTag();
        isChunked = prevChunked;
        start_block();
    }

    public Object fast_read_abstract_interface() {
        return fast_read_abstract_interface(null);
    }

    /**
     * Unlike read_abstract_interface, the discriminator is read as a boolean, so any nonzero octet
     * selects an object reference and zero selects a valuetype; there is no error branch.
     */
    public Object fast_read_abstract_interface(Class cls) {
            if (read_boolean()) {
                return read_Object(cls);
            } else {
                return fast_read_value();
            }
        }
    
       
    /**
     * Public fast read with an expected class, following fast_read_value_ludcl(Class) but with no
     * top-byte check on the tag and no LUDCL handling; returns PENDING_READ when the value handler
     * must read the body.
     */
    public Serializable fast_read_value( Class cls ){
        int valueTag;
        String codebaseURL = null;

        valueTag = readValueTag();

        if( valueTag == 0 )
            return null;

        int index = get_offset();

        // Collocated reference to an valuetype
        if( isCollocated &&
                valueTag == -16 ){
            COLLOCATED_REF_VALUE ref = new COLLOCATED_REF_VALUE();
            ref.crossRefPointer = read_long();
            return ref;
        }

        if( valueTag == -1 )
            return readIndirection( index );
        
        index -= 4;
        valueIndirection = index;
        
        String tmpClass = null;
        
        // Repository id of the expected class
        if (cls != null) {
            tmpClass = RepositoryId.createForAnyType(cls, false, getPartnerMajor(),
                    getPartnerMinor());
        }
        
        prevIsChunked = isChunked;
        boolean prevChunked = this.isChunked;
        isChunked = RepositoryId.isChunkedEncoding(valueTag);
        Object value = null;
        
        if( RepositoryId.isCodeBasePresent( valueTag ) ){
                codebaseURL = read_codebase_URL();
            }
        switch (RepositoryId.getTypeInfo( valueTag )) {
        case 0:
            // Without type information the expected class is needed.
            if (cls != null) {
                repositoryIDString = tmpClass;
            } else {
                throw new org.omg.CORBA.MARSHAL(
                        "Missing repId in RMI valuetype encoding",
                        0x4942F898, CompletionStatus.COMPLETED_NO);
            }
            break;
        case 2:
            repositoryIDString = read_repositoryId();
            break;
        case 6:
            repositoryIDString = read_repositoryIds();
            break;
        default:
            throw new org.omg.CORBA.MARSHAL(
                    "Undefined type information value in value_tag",
                    0x4942F899, CompletionStatus.COMPLETED_NO);
        }
        
        start_block();
        
        // Enter one nesting level
        if (useOldNestingDepths())
            end_flag--;
        else {
            if (isChunked)
                end_flag--;
        }
        
        if (repositoryIDString.equals("IDL:omg.org/CORBA/WStringValue:1.0")) {
            value = (java.lang.String) read_wstring();
        }  else if (repositoryIDString.equals(RepositoryId.kClassDescValueRepID)) {
            value = readClass(index);
        }  else {
            RepositoryId repId = RepositoryId.get( repositoryIDString );
            
            // Set when a proxy class could not be found
            Exception failure = null;
            valueClass = cls;
            if( repId.isProxy() ){
                try {
                    valueClass = loadProxyClass( repositoryIDString );
                } catch ( Exception ex ) {
                	if(Trc.enabled()){
                		Trc.warn(ex,CLASS,"fast_read_value:1548");
                	}
                    valueClass = null;
                    if (ex instanceof ClassNotFoundException) {
                        classNotFound = (ClassNotFoundException) ex;
                        failure = ex;
                    }
                }
            } else if( valueClass == null && repId.isIDLType() ){
        	readFactoryValue(index, repositoryIDString, valueClass, codebaseURL);
            } else if( valueClass != null && tmpClass.equals( repositoryIDString ) ){
            // The expected class already matches the repository id.
            } else {
                try{ 
                    valueClass = repId.getClassFromType(
                        valueClass, codebaseURL, streamClassLoader, getPartnerMajor(), getPartnerMinor());
                }  catch( ClassNotFoundException e){
                	if( Trc.enabled(Trc.MARSHAL)||
                		Trc.enabled(Trc.CLASSLOADER)){
                		Trc.info(Trc.FINEST, e,CLASS,"fast_read_value:1574");
                	}
                    classNotFound = e;
                }
            }
            
            // Only IDLEntity classes are decoded here; unlike the class-less variants, an IDL
            // repository id alone does not qualify.
            if (valueClass != null && IDLEntity.class.isAssignableFrom(valueClass)) {
                value = readIDLValue(index, repositoryIDString, valueClass, codebaseURL);
                classNotFound = null;
            	} else  if( classNotFound != null && failure == null ){
                Trc.ffdc(classNotFound,CLASS,"fast_read_value:1588");
                MARSHAL m = new org.omg.CORBA.MARSHAL("Unable to read value from underlying bridge : ClassNotFoundException " + classNotFound.getMessage(), 0x4942F89A, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
                m.initCause(classNotFound);
                throw m;
            } else {
                return PENDING_READ;
            }
        }
        
        addToValueCache(value);
        post_fast_read_value2(prevChunked);
        
        return (java.io.Serializable) value;
    }

    /**
     * Reads a valuetype that the caller expects to be of cls, using the same fast path and
     * value-handler fallback as read_value(). A result not assignable to cls is only reported
     * through Trc.ffdc and is still returned, so the caller's cast decides.
     */
    public Serializable read_value(Class cls) {
        if (Trc.enabled(Trc.MARSHAL)) {
            Trc.begin1(Trc.FINER, cls,CLASS,"read_value:1608");
        }

        Serializable value = null;
        boolean useTemporary;
        Serializable v = null;
        
        v = fast_read_value_ludcl(cls);

        //If the value needs to be read by falling back on the old method
        // then go ahead and do this.
        if (v != null && v.getClass() == PendingReadMarker.class) {
                // Read before the try so the finally below can pop the LUDCL entry even when the
                // handler throws.
                boolean popLudcl = ((PendingReadMarker) v).popLudcl;
                try{
                int indirection = this.valueIndirection;
                boolean prevChunked = this.prevIsChunked;
                
                useTemporary = false;
                if (valueHandler == null) {
                    useTemporary = true;
                    valueHandler = ValueHandlerPool.getValueHandler();
                }
                try {
                    v = valueHandler.readValue(encoderStream, indirection, valueClass,
                            repositoryIDString, null);
                } catch (CancelRequestException ex) {
                    throw ex;
                } 
                catch (NO_IMPLEMENT ex) {
                    Trc.ffdc(ex,CLASS,"read_value:1635");
                    if (classNotFound != null) {
                        ex.initCause(classNotFound);
                        classNotFound = null;
                    }
                    throw ex;
                } catch (Exception e) {
                    Trc.ffdc(e,CLASS,"read_value:1642");
                    MARSHAL ex = new org.omg.CORBA.MARSHAL(
                            "Unable to read value from underlying bridge : "
                                    + e.getMessage(), 0x4942F89A,
                            CompletionStatus.COMPLETED_NO);
                    ex.initCause(e);
                    throw ex;
                } catch (OutOfMemoryError e){
                    Trc.ffdc(e.toString(),CLASS,"read_value:1650");
                    NO_MEMORY ne = new org.omg.CORBA.NO_MEMORY(
                        "Unable to read value from underlying bridge : " + e.getMessage(),
                        0x4942F982, CompletionStatus.COMPLETED_NO);
                    ne.initCause(e);
                    throw ne;       
                } catch (Error e) {
                    Trc.ffdc(e.toString(),CLASS,"read_value:1658");
                    MARSHAL ex = new org.omg.CORBA.MARSHAL(
                            "Unable to read value from underlying bridge : "
                                    + e.getMessage(), 0x4942F89B,
                            CompletionStatus.COMPLETED_NO);
                    ex.initCause(e);
                    throw ex;
                } finally {
                    if (useTemporary) {
                        ValueHandlerPool.returnValueHandler(valueHandler);
                        valueHandler = null;
                    }
                }
                this.valueIndirection = indirection;
                value = v;
                addToValueCache(value);
                post_fast_read_value(prevChunked);
            }finally{
                if (popLudcl && isJ9VM)
                    popLUDCL();
            }
        } else {
            value = v;
        }
        if (value != null) {
            if (cls != null) {
                if (!cls.isAssignableFrom(value.getClass())) {
                    Trc.ffdc("returning "
                            + value.getClass().getName() + ", CL:"
                            + value.getClass().getClassLoader()
                            + " is not assignable to:"
                            + cls.getName() + ", CL:"
                            + cls.getClassLoader(),CLASS,"read_value:1692");
                }
            }
        }
        if (Trc.enabled(Trc.MARSHAL)) {
            Trc.complete(Trc.FINER,value == null ? null : value.getClass().getName(), 
            		CLASS,"read_value:1697");
        }

        return (java.io.Serializable) value;
    }


    /**
     * Reads a boxed value through the given helper. When the tag carries a repository id different
     * from helper.get_id(), a helper for that id is looked up instead; with no type information
     * the given helper is used. The collocated -16 tag is not recognised on this path.
     */
    public Serializable read_value(BoxedValueHelper helper) {
        Serializable value = null;
        int valueTag = readValueTag();

        if (valueTag == 0)
            return null;

        int index = get_offset();

        if (valueTag == -1) {
            value = readIndirection(index);
            return value;
        } else {
            index -= 4;
            valueIndirection = index;
            boolean prevChunked = this.isChunked;
            this.isChunked = RepositoryId.isChunkedEncoding(valueTag);

            String codebaseURL = null;

            if (RepositoryId.isCodeBasePresent(valueTag)) {
                codebaseURL = read_codebase_URL();
            }

            int typeInfo = RepositoryId.getTypeInfo(valueTag);
            if (typeInfo != 0) {
                String repId;
                switch (typeInfo) {
                case 2:
                    repId = read_repositoryId();
                    break;
                case 6:
                    repId = read_repositoryIds();
                    break;
                default:
                    throw new org.omg.CORBA.MARSHAL(
                            "Undefined type information value in value_tag 0x" +
                    Integer.toHexString(valueTag),
                            0x4942F89C, CompletionStatus.COMPLETED_NO);
                }

                // The comparison uses the received id, so a subtype sent by the peer is read with
                // its own helper rather than the declared one.
                if (!repId.equals(helper.get_id()))
                    helper = Utility.getHelper(null, codebaseURL,
                            repId);
            }

            start_block();

            // Enter one nesting level
            if (useOldNestingDepths())
                end_flag--;
            else {
                if (isChunked)
                    end_flag--;
            }

            value = helper.read_value(encoderStream);
            value = ((Serializable) value);
            addToValueCache(value);

            post_fast_read_value2(prevChunked);
            return value;
        }
    }

    /**
     * Caches the caller-supplied instance under the current valueIndirection before filling it, so
     * indirections met while its fields are read can already find it. Streamable values read
     * through _read and custom values through unmarshal; other instances are returned unchanged.
     */
    public Serializable read_value(Serializable value) {
        addToValueCache(value);
        if (value instanceof StreamableValue) {
            StreamableValue streamValue = (StreamableValue) value;
            streamValue._read(encoderStream);
        } else if (value instanceof CustomValue ){
            CustomValue customClass = (CustomValue)value;
            customClass.unmarshal(encoderStream);
        }
        return value;
    }

    /**
     * Reads a valuetype through a factory chosen by repository id; the given id is used only when
     * the tag carries no type information, otherwise the id from the stream wins.
     */
    public Serializable read_value(String repositoryIDString) {
        if (Trc.enabled(Trc.MARSHAL)) {
            Trc.begin1(Trc.FINER, repositoryIDString,CLASS,"read_value:1790");
        }
        Serializable value = null;
        int valueTag = readValueTag();

        if (valueTag == 0) {
            if (Trc.enabled(Trc.MARSHAL)) {
                Trc.complete(Trc.FINER, repositoryIDString, CLASS,"read_value:1794");
            }
            return null;
        }

        int index = get_offset();

        if (valueTag == -1) {
            value = readIndirection(index);
            if (Trc.enabled(Trc.MARSHAL)) {
                Trc.complete(Trc.FINER, repositoryIDString, CLASS,"read_value:1802");
            }
            return value;
        } else {
            index -= 4;
            valueIndirection = index;
            boolean prevChunked = this.isChunked;
            this.isChunked = RepositoryId.isChunkedEncoding(valueTag);

            String codebaseURL = null;
            if (RepositoryId.isCodeBasePresent(valueTag)) {
                codebaseURL = read_codebase_URL();
            }

            String key;
            switch (RepositoryId.getTypeInfo(valueTag)) {
            case 0:
                key = repositoryIDString;
                break;
            case 2:
                key = read_repositoryId();
                break;
            case 6:
                key = read_repositoryIds();
                break;
            default:
                throw new org.omg.CORBA.MARSHAL(
                        "Undefined type information value in value_tag0x"
                                + Integer.toHexString(valueTag), 0x4942F895,
                        CompletionStatus.COMPLETED_NO);
            }

            start_block();

            // Enter one nesting level
            if (useOldNestingDepths())
                end_flag--;
            else {
                if (isChunked)
                    end_flag--;
            }

            value = (Serializable) readFactoryValue(index, key, null, codebaseURL);

            value = ((Serializable) value);
            addToValueCache(value);

            post_fast_read_value2(prevChunked);
            if (Trc.enabled(Trc.MARSHAL)) {
                Trc.complete(Trc.FINER, repositoryIDString, CLASS,
                		"read_value:1847");
            }

            return (java.io.Serializable) value;
        }

    }

    /**
     * Reads a CDR string's length, which counts the terminating null octet, then the bytes without
     * the terminator. Example: length 6 gives 5 data bytes followed by one null octet that is read
     * and discarded. Lengths above 2000000000 raise MARSHAL before allocation; zero returns the
     * shared empty array.
     */
    public final byte[] readBytesForString(boolean allowIndirection) {
        int length = read_long();

        if (length > 2000000000) {
            MARSHAL me = 
                		new org.omg.CORBA.MARSHAL("Trying to allocate byte array with length = " + length, 0x4942F8F7, CompletionStatus.COMPLETED_NO);
            Trc.ffdc(me,CLASS,"readBytesForString:1860");
            throw me;
        }

        // With indirection allowed, -1 returns null with the stream positioned at the offset word;
        // otherwise the offset of the length word is kept in stringIndirection as the store key.
        if (allowIndirection) {
            if (length == -1) {
                return null;
            }
            stringIndirection = get_offset() - 4;
        }

        if (length == 0) {
            return EMPTY_BYTE_ARRAY;
        }

        // The length includes the terminating null octet
        int numBytes = length - 1;
        byte buffer[] = new byte[numBytes];
        read_octet_array(buffer, 0, numBytes);
        read_octet();

        return buffer;
    }

    /**
     * Same layout as readBytesForString, used for repository ids, with a lower length limit of
     * 128000.
     */
    public final byte[] readClassName(boolean allowIndirection) {
        int length = read_long();

        if (length > 128000) {
            MARSHAL m = 
            		new org.omg.CORBA.MARSHAL("Trying to allocate byte array with length = " + length
            						, 0x4942F8F7, CompletionStatus.COMPLETED_NO);
                	Trc.ffdc(m,CLASS,"readClassName:1910");
            throw m;
        }

        if (allowIndirection) {
            if (length == -1) {
                return null;
            }
            stringIndirection = get_offset() - 4;
        }

        if (length == 0) {
            return EMPTY_BYTE_ARRAY;
        }

        int numBytes = length - 1;
        byte buffer[] = new byte[numBytes];
        read_octet_array(buffer, 0, numBytes);
        read_octet();

        return buffer;
    }

    /**
     * Reads a class descriptor value and sets valueIndirection back to this value's tag offset, so
     * the addToValueCache that follows keys the Class there.
     */
    private Class readClass(int index) {
        Serializable value = null;

        value = Utility.readClassValue(encoderStream);
        valueIndirection = index;

        return (Class)value;
    }

    /**
     * Looks up a factory for the repository id (with class, codebase and ORB as inputs) and lets
     * it read the body from the stream; valueIndirection is then reset to this value's tag offset
     * for caching.
     */
    private Object readFactoryValue(int index, String repositoryIDString,
            Class cls, String codebaseURL) {
        Serializable value = null;

        value = Utility.getFactory(cls, codebaseURL, orb,
                repositoryIDString).read_value(encoderStream);

        valueIndirection = index;

        return value;
    }

    /**
     * Reads an IDL entity that is not a value type by calling the static read(InputStream) of its
     * generated Helper class, loaded by name ("<class>Helper") with the entity's class loader and
     * codebase. The method lookup runs in a privileged block; each failure kind becomes MARSHAL
     * with its own minor code and the cause attached.
     */
    private Object readBoxedIDLEntity(final Class cls, String codebaseURL) {
        Object value = null;

        try {
            Method readMethod;
            final ClassLoader cl = cls == null ? null : cls.getClassLoader();
            final Class helperClass = Utility.loadClassForClass(cls.getName()
                    + "Helper", codebaseURL, cl, cls, cl);
            readMethod = (Method) AccessController
                    .doPrivileged(new PrivilegedExceptionAction() {
                        public Object run() throws NoSuchMethodException {
                            return helperClass.getMethod("read",
                                    argTypes);
                        }
                    });

            value = readMethod.invoke(null, new Object[] { encoderStream });
        } catch (ClassNotFoundException ex) {
            Trc.ffdc(ex,CLASS,"readBoxedIDLEntity:1999");
            MARSHAL m = new org.omg.CORBA.MARSHAL(ex.getMessage(), 0x4942F89E,
            		CompletionStatus.COMPLETED_NO);
            m.initCause(ex);
            throw m;
        } catch (PrivilegedActionException pae) {
            Exception actualex = pae.getException();
            Trc.ffdc(actualex,CLASS,"readBoxedIDLEntity:2007");
            MARSHAL m = new org.omg.CORBA.MARSHAL(actualex.getMessage(), 0x4942F89F,
                    CompletionStatus.COMPLETED_NO);
            m.initCause(actualex);
            throw m;
        } catch (IllegalAccessException iae) {
            Trc.ffdc(iae,CLASS,"readBoxedIDLEntity:2014");
            MARSHAL m = new org.omg.CORBA.MARSHAL(iae.getMessage(), 0x4942F8A0,
            		CompletionStatus.COMPLETED_NO);
            m.initCause(iae);
            throw m;
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            // ThreadDeath raised inside the helper is rethrown as is so thread termination is not
            // turned into a marshaling error.
            if (t instanceof ThreadDeath) {
                throw (ThreadDeath) t;
            }
            if (t instanceof Exception) {
            	Trc.ffdc((Exception)t,CLASS,"readBoxedIDLEntity:2025");
            } else if (Trc.enabled()){
            	Trc.warn(t.getMessage(), CLASS, "readBoxedIDLEntity:2028");
            }
            MARSHAL m = new org.omg.CORBA.MARSHAL(
            		"InvocationTargetException:" + t.getMessage(), 0x4942F8A1,
            		CompletionStatus.COMPLETED_NO);
            m.initCause(t);
            throw m;
        } 
        return value;
    }

    /**
     * Chooses how to decode an IDL value: with no class, a boxed-value helper found by repository
     * id; for streamable or custom values, a factory; for other ValueBase types, a helper for the
     * class; otherwise the reflective Helper.read call.
     */
    private Object readIDLValue(int index, String repositoryIDString,
            Class cls, String codebaseURL) {
        Object value = null;

        if (cls == null) {
            BoxedValueHelper helper = Utility.getHelper(null, codebaseURL,
                    repositoryIDString);
            value = helper.read_value(encoderStream);
        } else if (StreamableValue.class.isAssignableFrom(cls)
                || CustomValue.class.isAssignableFrom(cls)) {
            value = readFactoryValue(index, repositoryIDString, cls, codebaseURL);
        } else if (ValueBase.class.isAssignableFrom(cls)) {
            BoxedValueHelper helper = 
            	Utility.getHelper(cls, codebaseURL, repositoryIDString);
            value = helper.read_value(encoderStream);
        } else {
            value = readBoxedIDLEntity(cls, codebaseURL);
        }
        return value;
    }

    /**
     * Each call adds one object reference and one depth level on the bridge stream; callers pair
     * it with decrementDepth, while the reference count is never lowered here.
     */
    void incrementRefAndDepth(com.ibm.rmi.io.IIOPInputStream in) {
        in.incrementObjectReferences();
        in.incrementDepth();
    }

    /**
     * Accounts for a value reached through an indirection on the IIOP input stream: for the value
     * and, recursively, every element of a collection, object array or map (keys and values), it
     * bumps the reference count and depth and runs filterCheck on the element's class. Nested
     * collections, arrays and maps recurse instead of being counted directly. An
     * InvalidClassException from filterCheck becomes MARSHAL with the cause attached. Primitive
     * arrays are checked only as a whole.
     */
    void incrementCopyObjectRefs(Class cls, Serializable value, com.ibm.rmi.io.IIOPInputStream in) {
        if (value != null) {
            if (value instanceof Collection) {
                incrementRefAndDepth(in);
                try {
                    in.filterCheck(value.getClass(), -1);
                } catch (InvalidClassException e) {
                    MARSHAL me = new org.omg.CORBA.MARSHAL(e.getMessage(), 0x4942F8F3, CompletionStatus.COMPLETED_NO);
                    me.initCause(e);
                    throw me;
                }
                Iterator it = ((Collection) value).iterator();
                while (it.hasNext()) {
                    Object temp = it.next();
                    if (temp != null) {
                        if (!((temp instanceof Collection) || (temp.getClass().isArray()) || (temp instanceof Map))) {
                            incrementRefAndDepth(in);
                            try {
                                in.filterCheck(temp.getClass(), -1);
                            } catch (InvalidClassException e) {
                                MARSHAL me = new org.omg.CORBA.MARSHAL(e.getMessage(), 0x4942F8F3, CompletionStatus.COMPLETED_NO);
                                me.initCause(e);
                                throw me;
                            }
                            in.decrementDepth();
                        } else {
                            incrementCopyObjectRefs(temp.getClass(), (Serializable) temp, in);
                        }
                    }
                }
                in.decrementDepth();
            } else if (value.getClass().isArray()) {
                incrementRefAndDepth(in);
                try {
                    in.filterCheck(value.getClass(), -1);
                } catch (InvalidClassException e) {
                    MARSHAL me = new org.omg.CORBA.MARSHAL(e.getMessage(), 0x4942F8F3, CompletionStatus.COMPLETED_NO);
                    me.initCause(e);
                    throw me;
                }
                if (value instanceof Object[]) {
                    Object arr[] = (Object[]) value;
                    for (int i = 0; i < arr.length; i++) {
                        if (arr[i] != null) {
                            if (!((arr[i] instanceof Collection) || (arr[i].getClass().isArray()) || (arr[i] instanceof Map))) {
                                incrementRefAndDepth(in);
                                try {
                                    // Elements of an object array pass the array's length to
                                    // filterCheck; every other check passes -1.
                                    in.filterCheck(arr[i].getClass(), arr.length);
                                } catch (InvalidClassException e) {
                                    MARSHAL me = new org.omg.CORBA.MARSHAL(e.getMessage(), 0x4942F8F3, CompletionStatus.COMPLETED_NO);
                                    me.initCause(e);
                                    throw me;
                                }
                                in.decrementDepth();
                            } else {
                                incrementCopyObjectRefs(arr[i].getClass(), (Serializable) arr[i], in);
                            }
                        }
                    }
                }
                in.decrementDepth();
            } else if (value.getClass().isPrimitive() || value instanceof java.lang.Class
                    || value instanceof java.lang.Number
                    || value instanceof java.lang.Character
                    || value instanceof java.lang.Boolean
                    || value instanceof java.lang.String) {
                incrementRefAndDepth(in);
                try {
                    in.filterCheck(value.getClass(), -1);
                } catch (InvalidClassException e) {
                    MARSHAL me = new org.omg.CORBA.MARSHAL(e.getMessage(), 0x4942F8F3, CompletionStatus.COMPLETED_NO);
                    me.initCause(e);
                    throw me;
                }
                in.decrementDepth();
            } else if (value instanceof Map) {
                incrementRefAndDepth(in);
                try {
                    in.filterCheck(value.getClass(), -1);
                } catch (InvalidClassException e) {
                    MARSHAL me = new org.omg.CORBA.MARSHAL(e.getMessage(), 0x4942F8F3, CompletionStatus.COMPLETED_NO);
                    me.initCause(e);
                    throw me;
                }
                Map map = (Map) value;
                Iterator iter = map.entrySet().iterator();
                Map.Entry entry;
                while (iter.hasNext()) {
                    entry = (Map.Entry) iter.next();
                    Object key = entry.getKey();
                    Object object = entry.getValue();
                    if (key != null) {
                        if (!((key instanceof Collection) || (key.getClass().isArray()) || (key instanceof Map))) {
                            incrementRefAndDepth(in);
                            try {
                                in.filterCheck(key.getClass(), -1);
                            } catch (InvalidClassException e) {
                                MARSHAL me = new org.omg.CORBA.MARSHAL(e.getMessage(), 0x4942F8F3, CompletionStatus.COMPLETED_NO);
                                me.initCause(e);
                                throw me;
                            }
                            in.decrementDepth();
                        } else {
                            incrementCopyObjectRefs(key.getClass(), (Serializable) key, in);
                        }
                    }
                    if (object != null) {
                        if (!((object instanceof Collection)
                                || (object.getClass().isArray()) || (object instanceof Map))) {
                            incrementRefAndDepth(in);
                            try {
                                in.filterCheck(object.getClass(), -1);
                            } catch (InvalidClassException e) {
                                MARSHAL me = new org.omg.CORBA.MARSHAL(e.getMessage(), 0x4942F8F3, CompletionStatus.COMPLETED_NO);
                                me.initCause(e);
                                throw me;
                            }
                            in.decrementDepth();
                        } else {
                            incrementCopyObjectRefs(object.getClass(), (Serializable) object, in);
                        }
                    }
                }
                in.decrementDepth();
            } else {
                incrementRefAndDepth(in);
                try {
                    in.filterCheck(value.getClass(), -1);
                } catch (InvalidClassException e) {
                    MARSHAL me = new org.omg.CORBA.MARSHAL(e.getMessage(), 0x4942F8F3, CompletionStatus.COMPLETED_NO);
                    me.initCause(e);
                    throw me;
                }
                in.decrementDepth();
            }
        }
    }

    /**
     * Reuses the attached value handler's input-stream bridge; if none is attached, one is taken
     * from the pool and kept on this reader, and its bridge is bound to this encoder stream with
     * no sender.
     */
    final com.ibm.rmi.io.IIOPInputStream getIOInputStream(){
        if( valueHandler == null) {
            this.valueHandler = ValueHandlerPool.getValueHandler();
            com.ibm.rmi.io.IIOPInputStream iis = valueHandler.getInputStreamBridge();
            iis.setOrbStream(encoderStream);
            iis.setSender(null);
            return iis;
        }
        return valueHandler.getInputStreamBridge();
    }

    /**
     * Resolves a -1 tag: index is the offset of the offset word, and the offset read from it is
     * relative to that position. Example: offset word at 200 holding -160 gives key 40, the tag
     * offset of an earlier value. A key not in valueCache raises FastIndirectionException; a found
     * value is counted through incrementCopyObjectRefs before being returned.
     */
    private Serializable readIndirection(int index) {
        if (null == valueCache) {
            valueCache = new HashMap();
        }
        int key = index + read_long();

        Serializable value = (Serializable) valueCache.get(key);

        if (null == value) {
            throw new FastIndirectionException(key);
        }

        com.ibm.rmi.io.IIOPInputStream iis = encoderStream.getIOInputStream();

        incrementCopyObjectRefs(value.getClass(), value, iis);

        return value;
    }

    /**
     * When chunked, the next long is consumed only if it equals end_flag; otherwise it is pushed
     * back. end_flag is then raised by one in exactly the cases where it was lowered on entry:
     * always under the old nesting depths, only for chunked values otherwise. Example: end_flag -3
     * on entry becomes -4 and is back at -3 here.
     */
    private void readEndTag() {
        int pos;

        if (isChunked) {
            pos = encoderStream.mark();
            if (read_long() != end_flag) {
                encoderStream.reset(pos);
            }
            if (!useOldNestingDepths())
                end_flag++;
        }

        if (useOldNestingDepths())
            end_flag++;
    }

    /**
     * Begins a custom-marshaled enclosure. A zero tag marks the end of custom data and makes later
     * alignAndCheck calls fail until end_value clears the flag. A chunked tag with a single
     * repository id and no codebase is accepted only inside chunked encoding: the id is read and
     * ignored, a chunk is opened, end_flag goes one level deeper, and the previous
     * customStreamLevel is pushed before being set to the new level.
     */
    public void start_value() {
        int valueTag = readValueTag();

        if (valueTag == 0) {
            this.customStreamEnd = true;
        } else if (RepositoryId.isChunkedEncoding(valueTag)
                && RepositoryId.getTypeInfo(valueTag) == 2
                && !RepositoryId.isCodeBasePresent(valueTag)) {
            if (!isChunked) {
                throw new org.omg.CORBA.MARSHAL(
                        "start_value called outside of chunked encoding",
                        0x4942F8EC, CompletionStatus.COMPLETED_MAYBE);
            }

            // Ignore id
            read_repositoryId();

            start_block();
            end_flag--;

            if (null == customStreamStack)
                customStreamStack = new Stack();
            customStreamStack.push(customStreamLevel);
            customStreamLevel = end_flag;
        } else {
            throw new org.omg.CORBA.MARSHAL("Invalid start_value valuetag: "
                    + Integer.toHexString(valueTag), 0x4942F8EB,
                    CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * Closes the enclosure opened by start_value: if the zero tag was seen only the flag is
     * cleared; otherwise the enclosing customStreamLevel is restored and the rest of the enclosure
     * is skipped, its chunk checked, its end tag read and the next chunk opened.
     */
    public void end_value() {
        if (this.customStreamEnd) {
            this.customStreamEnd = false;
        } else {
            customStreamLevel = ((Integer) customStreamStack.pop())
                    .intValue();
            skipToEndOfValue();
            end_block();
            readEndTag();
            start_block();
        }
    }

    /**
     * Tags are traced with their own offset (4 bytes back), except indirection tags.
     */
    public int readValueTag() {
        int tag = read_long();
        if( tag != -1 && Trc.enabled( Trc.MARSHAL ) ) {
            Trc.info( Trc.FINEST, "read value tag " + Integer.toHexString(tag) +
                        " index_hex " + Integer.toHexString(get_offset() - 4),CLASS,"readValueTag:2329");
        }
        return tag;
    }

    /**
     * Returns the sender's codebase used to fetch value descriptions. The delegate is built once
     * from the connection or from getCodeBaseRef and then cached; when no codebase reference
     * exists, the value handler's run-time codebase is returned instead, so valueHandler must be
     * set (loadProxyClass borrows one for this). A ClassCastException yields null.
     */
    public CodeBase getFVDCodeBase() {
        if (cbDelegate == null) {
            Connection conn = encoderStream.getConnection();
            try {
                if( conn != null)
                    codeBaseServerIOR = conn.getCodeBaseRef();
                else
                    codeBaseServerIOR = getCodeBaseRef();
                if (codeBaseServerIOR == null) {
                    if (runTimeCodeBase != null) {
                        return runTimeCodeBase;
                    }
                    runTimeCodeBase = (CodeBase)valueHandler.getRunTimeCodeBase();
                    return  runTimeCodeBase;
                }

                if (conn != null) {
                    cbDelegate = (FVDCodeBaseDelegate) conn.getFVDCodeBase();
                } else {
                    cbDelegate = FVDCodeBaseDelegate.createFVDCodeBaseDelegate(orb, codeBaseServerIOR);
                }
            } catch (ClassCastException ex) {
            	Trc.ffdc(ex,CLASS,"getFVDCodeBase:2375");
                // Keep null codebase.
                return null;
            }
        }
        return cbDelegate;
    }

    /**
     * Rejects wide chars where the GIOP version does not allow receiving them. Before GIOP 1.2 the
     * char is a fixed two bytes aligned to 2; from 1.2 a length octet precedes it and is checked
     * against the converter's maximum. The bytes are paired into UTF-16 units, big-endian unless
     * the converter asks for a swap. Example: 0x12 0x34 gives 0x1234, or 0x3412 when swapped.
     */
    public final char read_wchar() {
        if (!GIOPVersion.getGIOPVersion(
                encoderStream.getGIOPMajor(), encoderStream.getGIOPMinor()).
                allowReceivingWideCharacters(orb))
            raiseWCharMarshal(
                    "wchar not supported in GIOP 1.0");

        TcsToCharConverter tcsWConverter = getTcsWConverter();

        boolean needToSwap = tcsWConverter.needToSwap(littleEndian);

        byte length;

        if (preGIOP12_CDR) {
            length = 2;
            alignAndCheck(Aligner.TWO, 2, 2);
        } else {
            length = read_octet();
        }
        
        if (length > tcsWConverter.getMaxBytesPerChar()) {
            throw new org.omg.CORBA.MARSHAL("wchar length " + length +
                    " exceeds expected max " + tcsWConverter.getMaxBytesPerChar() +
                    " octets per char",
                    0x4942F8C0,
                    CompletionStatus.COMPLETED_NO);
        }

        char ca[] = new char[length / 2];

        for (int i = 0; i < ca.length; i++) {
            int upper = read_octet() & 0xFF;
            int lower = read_octet() & 0xFF;

            if (needToSwap)
                ca[i] = (char) ((lower << 8) | upper);
            else
                ca[i] = (char) ((upper << 8) | lower);
        }

        return tcsWConverter.convertFromChar(ca, littleEndian)[0];
    }

    /**
     * Before GIOP 1.2 the length counts characters including a terminating null char, read after
     * the data; from 1.2 it counts octets with no terminator. Example: pre-1.2 length 4 gives 3
     * chars; 1.2 length 6 gives 3 chars. A zero length returns "" without reading further.
     */
    public final String read_wstring() {
        char cArr[];
        int length;

        if (!GIOPVersion.getGIOPVersion(
                encoderStream.getGIOPMajor(), encoderStream.getGIOPMinor()).
                allowReceivingWideCharacters(orb)) {
            raiseWCharMarshal(
                    "wstring not supported in GIOP 1.0");
        }

        if (preGIOP12_CDR) {
                
            // Length in characters, including the terminating null
            length = read_long();
            if (length == 0)
                return "";
            length--;
            int totalBytes = (length * 2);
        } else {
            // Length in octets
            int value = read_long();
        
            if( value == 0 )
                return "";
            
            length = value / 2;
        }
        cArr = new char[length];
        
        int indexAtStart = 0;
        
        TcsToCharConverter tcsWConverter = getTcsWConverter();
        boolean needToSwap = tcsWConverter.needToSwap(littleEndian); 
    
        // Reads in passes: alignAndCheck reports how many 2-byte units the current buffer holds
        // (possibly after fetching the next one), and that many chars are assembled before asking
        // again.
        for (int num = 0; num < length;) {
            int unitNum = length - num;
            int byteUnit = alignAndCheck(Aligner.TWO, 2,
                    unitNum * 2);
                    if (getCurrentRemaining() != 1) {
                        if (needToSwap) {
                            for (int byteNum = 0; byteNum < byteUnit; byteNum++) {
                                    int upper = fast_read_byte() & 0xFF;
                                    int lower = fast_read_byte() & 0xFF;
                                    cArr[num++] = (char) ((lower << 8) + (upper << 0));
                                }

                        } else {
                            for (int byteNum = 0; byteNum < byteUnit; byteNum++) {
                                int upper = fast_read_byte() & 0xFF;
                                int lower = fast_read_byte() & 0xFF;
                                cArr[num++] = (char) ((upper << 8) + (lower << 0));
                            }
                        }
                } else {
                // A single byte is left in the current buffer
                byteUnit--;
                if (needToSwap) {
                        int upper = fast_read_byte() & 0xFF;
                        checkSize(1);
                    int lower = fast_read_byte() & 0xFF;
                        cArr[num++] = (char) ((lower << 8) + (upper << 0));
                    } else {
                        int upper = fast_read_byte() & 0xFF;
                        checkSize(1);
                        int lower = fast_read_byte() & 0xFF;
                        cArr[num++] = (char) ((upper << 8) + (lower << 0));
                    }
            }
            if (num >= length) {
                break;
            }
        }
        // Consumes the 2-byte null terminator sent before GIOP 1.2; its value is not checked.
        if(preGIOP12_CDR) {
            short term = read_short();
        }
        return new String(tcsWConverter.convertFromChar(cArr, littleEndian));
    }

    /**
     * The array readers fill positions offset to offset + length - 1 one element at a time with
     * the matching single-element read, so alignment and chunk checks happen per element; a
     * too-small array fails with Java's index exception after earlier elements were consumed.
     */
    public final void read_boolean_array(boolean[] bArr, int offset, int length) {
        for (int i = 0; i < length; i++) {
            bArr[i + offset] = read_boolean();
        }
    }

    public final void read_char_array(char[] cArr, int offset, int length) {
        for (int i = 0; i < length; i++) {
            cArr[i + offset] = read_char();
        }
    }

    public final void read_wchar_array(char[] cArr, int offset, int length) {
        for (int i = 0; i < length; i++) {
            cArr[i + offset] = read_wchar();
        }
    }

    public final void read_short_array(short[] sArr, int offset, int length) {
        for (int i = 0; i < length; i++) {
            sArr[i + offset] = read_short();
        }
    }

    /**
     * Unsigned arrays reuse the signed readers since the bits are the same in Java types.
     */
    public final void read_ushort_array(short[] sArr, int offset, int length) {
        read_short_array(sArr, offset, length);
    }

    public final void read_long_array(int[] iArr, int offset, int length) {
        for (int i = 0; i < length; i++) {
            iArr[i + offset] = read_long();
        }
    }

    public final void read_ulong_array(int[] iArr, int offset, int length) {
        read_long_array(iArr, offset, length);
    }

    public final void read_longlong_array(long[] lArr, int offset, int length) {
        for (int i = 0; i < length; i++) {
            lArr[i + offset] = read_longlong();
        }
    }

    public final void read_ulonglong_array(long[] lArr, int offset, int length) {
        read_longlong_array(lArr, offset, length);
    }

    public final void read_float_array(float[] fArr, int offset, int length) {
        for (int i = 0; i < length; i++) {
            fArr[i + offset] = read_float();
        }
    }

    public final void read_double_array(double[] dArr, int offset, int length) {
        for (int i = 0; i < length; i++) {
            dArr[i + offset] = read_double();
        }
    }

    public final void read_any_array(Any[] anys, int offset, int length) {
        for (int i = 0; i < length; i++) {
            anys[i + offset] = read_any();
        }
    }

    /**
     * Rebuilds a dynamic proxy class for a repository id by asking the sender's codebase for the
     * value's full description and resolving each supported interface id to a class. The stream
     * class loader is used when set, otherwise the default lookup and the thread context loader.
     * Throws IOException when there is no sending context; returns null, after a warning, when the
     * description lists no interfaces.
     */
    private Class loadProxyClass(String repositoryID)
            throws ClassNotFoundException, IOException {
        CodeBase sender = null;
        boolean useTemporary = false;
        // getFVDCodeBase may fall back to the value handler's run-time codebase, so a pooled
        // handler is attached for that call and returned right after.
        if (valueHandler == null) {
            useTemporary = true;
            valueHandler = ValueHandlerPool.getValueHandler();
        }
        sender =  getFVDCodeBase();
        if( useTemporary ) {
            ValueHandlerPool.returnValueHandler(valueHandler);
            valueHandler = null;
        }
        if (sender == null) {
        	if( Trc.enabled()){
        		Trc.warn("No sending context",CLASS,"loadProxyClass:2603");
           	}
            throw new IOException("No sending context");
        }
        FullValueDescription fvd = sender.meta(repositoryID);
        Class proxyClass = null;
        Class interfaceArray[] = null;

        if (fvd.supported_interfaces != null) {
            interfaceArray = new Class[fvd.supported_interfaces.length];
            for (int i = 0; i < fvd.supported_interfaces.length; i++) {
                RepositoryId modRepId = RepositoryId
                        .get(fvd.supported_interfaces[i]);
                if (streamClassLoader != null) {
                    interfaceArray[i] = modRepId.getClassFromType(null,
                            streamClassLoader);
                } else {
                    interfaceArray[i] = modRepId.getClassFromType();
                }
            }
            if (streamClassLoader != null) {
                proxyClass = Proxy.getProxyClass(
                        streamClassLoader, interfaceArray);
            } else {
                proxyClass = Proxy
                        .getProxyClass(Thread.currentThread()
                                .getContextClassLoader(), interfaceArray);
            }
        } else {
        	if( Trc.enabled()){
        		Trc.warn("No Interfaces available for the class",CLASS,"loadProxyClass:2635");
           	}
        }
        return proxyClass;
    }

    /**
     * Reads a list of repository ids. A count of -1 is an indirection to a list seen earlier,
     * resolved in repositoryIdStore. Otherwise the first id is stored under the offset of the
     * count word and returned, and the remaining ids are read (which also stores each one) and
     * discarded. Example: count 3 returns the first id and skips two.
     */
    protected String read_repositoryIds() {
        int position;
        int length = read_long();

        if (repositoryIdStore == null)
            repositoryIdStore = new TreeStore();

        if (length == -1) {
            // Java evaluates get_offset() before read_long(), so the position is relative to the
            // start of the offset word. Example: offset word at 300 holding -120 gives 180.
            position = get_offset() + read_long();
            try {
                return (String) repositoryIdStore.get(position);
            } catch (Store.NoSuchElementException ex) {
                throw new org.omg.CORBA.MARSHAL(
                        "Unable to locate array of repository IDs from indirection "
                                + position, 0x4942F8A2,
                        CompletionStatus.COMPLETED_NO);
            }
        } else {
            position = get_offset() - 4;

            String firstValue = read_repositoryId();
            repositoryIdStore.add(position, firstValue);

            // Only the first repository id is used
            for (int i = 1; i < length; i++)
                read_repositoryId();

            return firstValue;
        }
    }

    /**
     * A null from readRepIdOrIndirection means an indirection: the offset word follows and is
     * resolved against repositoryIdStore, with MARSHAL when nothing was stored there. A new id is
     * stored under stringIndirection, the offset of its own length word, so later indirections to
     * it resolve.
     */
    protected final String read_repositoryId() {
        String value = readRepIdOrIndirection();
        int position;

        if (repositoryIdStore == null)
            repositoryIdStore = new TreeStore();

        if (value == null) {
            position = get_offset() + read_long();
            try {
                return (String) repositoryIdStore.get(position);
            } catch (Store.NoSuchElementException ex) {
                throw new org.omg.CORBA.MARSHAL(
                        "RepID indirection @ "
                                + (getBufferIndex() - getBufferStart()), 0x4942F8A3,
                        CompletionStatus.COMPLETED_MAYBE);
            }
        }

        repositoryIdStore.add(stringIndirection, value);

        return value;
    }

    /**
     * Same scheme as read_repositoryId for codebase URLs, stored in codebaseStore and read with
     * the general string length limit.
     */
    protected final String read_codebase_URL() {
        String value = readStringOrIndirection(true);
        int position;

        if (null == codebaseStore)
            codebaseStore = new TreeStore();

        if (value == null) {
            position = get_offset() + read_long();
            try {
                return (String) codebaseStore.get(position);
            } catch (Store.NoSuchElementException ex) {
                throw new org.omg.CORBA.MARSHAL(
                        "Codebase indirection @ "
                                + (getBufferIndex() - getBufferStart()), 0x4942F8A4,
                        CompletionStatus.COMPLETED_MAYBE);
            }
        }

        codebaseStore.add(stringIndirection, value);

        return value;
    }

    /**
     * read_Abstract and read_Value are aliases for read_abstract_interface() and read_value().
     */
    public Object read_Abstract() {
        return read_abstract_interface();
    }

    public Serializable read_Value() {
        return read_value();
    }

    /**
     * Holder variants read into the holder's existing array, which must already be large enough.
     */
    public void read_any_array(AnySeqHolder seq, int offset, int length) {
        read_any_array(seq.value, offset, length);
    }

    public void read_boolean_array(BooleanSeqHolder seq, int offset, int length) {
        read_boolean_array(seq.value, offset, length);
    }

    public void read_char_array(CharSeqHolder seq, int offset, int length) {
        read_char_array(seq.value, offset, length);
    }

    public void read_wchar_array(WCharSeqHolder seq, int offset, int length) {
        read_wchar_array(seq.value, offset, length);
    }

    public void read_octet_array(OctetSeqHolder seq, int offset, int length) {
        read_octet_array(seq.value, offset, length);
    }

    public void read_short_array(ShortSeqHolder seq, int offset, int length) {
        read_short_array(seq.value, offset, length);
    }

    public void read_ushort_array(UShortSeqHolder seq, int offset, int length) {
        read_ushort_array(seq.value, offset, length);
    }

    public void read_long_array(LongSeqHolder seq, int offset, int length) {
        read_long_array(seq.value, offset, length);
    }

    public void read_ulong_array(ULongSeqHolder seq, int offset, int length) {
        read_ulong_array(seq.value, offset, length);
    }

    public void read_ulonglong_array(ULongLongSeqHolder seq, int offset, int length) {
        read_ulonglong_array(seq.value, offset, length);
    }

    public void read_longlong_array(LongLongSeqHolder seq, int offset, int length) {
        read_longlong_array(seq.value, offset, length);
    }

    public void read_float_array(FloatSeqHolder seq, int offset, int length) {
        read_float_array(seq.value, offset, length);
    }

    public void read_double_array(DoubleSeqHolder seq, int offset, int length) {
        read_double_array(seq.value, offset, length);
    }
    
    /**
     * Refuses Java serialization of the reader: the exception is logged through Trc.ffdc and
     * thrown, so serializing it always fails.
     */
    private void writeObject(ObjectOutputStream o) throws IOException{
        NotSerializableException e = new NotSerializableException(getClass()
                .getName());
        Trc.ffdc(e,CLASS,"writeObject:2802");
        throw e;

    }

    /**
     * Returns the calling thread's value of threadLocalStack.
     */
    public static Stack getludclStack(){
        return threadLocalStack.get();
    }
    
    /**
     * Closes the underlying stream, then drops the type store, converters and every value,
     * repository-id and codebase cache and resets stringIndirection, so offsets from this message
     * cannot resolve against a later one; closeBuffer runs last.
     */
    public void close() throws IOException {
        super.close();
        typeStore = null;
        tcsCConverter = null;
        tcsWConverter = null;
        valueCache = null;
        serializedFieldsInfo = null;
        deepCopyMap = null;
        repositoryIdStore = null;
        codebaseStore = null;
        stringIndirection = 0;
        closeBuffer();
    }
    public int getValueIndirection(){
        return valueIndirection;
    }
    /**
     * Lets a caller move the cache key used by addToValueCache(Object), for example after reading
     * a value outside the fast paths.
     */
    public void setValueIndirection( int i){
        this.valueIndirection = i;
    }
    /**
     * Supplies the offset-keyed objects that addToValueCache links to decoded values in
     * deepCopyMap during collocated calls.
     */
    void setSerializedFieldsInfo(HashMap h){
        serializedFieldsInfo = h;
    }
    void setDeepCopyMap(Map m){
        deepCopyMap = m;
    }
}
