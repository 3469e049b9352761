/*
 * Base class for reading CDR-encoded IIOP data, kept by concrete streams that supply the
 * byte-level primitives declared abstract here. It holds per-stream state: code sets, GIOP and
 * partner versions, value-chunking flags, the remote CodeBase IOR and the class loader. Code sets
 * and partner versions are fetched from the Connection on first use and cached, and close()
 * restores most of that state. It also turns IORs into object references: a local servant is
 * looked up first, then a stub is built from a stub class or a generic stub, with a weak cache
 * keyed by interface class. A per-thread stack of class loaders, tagged with a per-thread depth
 * counter, needs balanced push, peek and pop calls.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.DataValueListEntry;
import com.ibm.jtc.orb.map.Value;
import com.ibm.jtc.orb.map.WeakDataValueListEntry;
import com.ibm.jtc.orb.nio.Aligner;
import com.ibm.jtc.orb.nio.BufferHandler;
import com.ibm.org.omg.CORBA._ObjectStub;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.oti.vm.ORBVMHelpers;
import com.ibm.rmi.Profile;
import com.ibm.rmi.SubcontractRegistry;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.io.ObjectStreamClass;
import com.ibm.rmi.io.ValueHandlerImpl;
import com.ibm.rmi.util.ClassInfo;
import com.ibm.rmi.util.Interop;
import com.ibm.rmi.util.JVMVersionCheck;
import com.ibm.rmi.util.LoaderRetriever;
import com.ibm.rmi.util.LoaderRetrieverFactory;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Store;
import com.ibm.rmi.util.TreeStore;
import com.ibm.rmi.util.Utility;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.WeakHashMap;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DataInputStream;
import org.omg.CORBA.DynamicImplementation;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Principal;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ValueInputStream;
import org.omg.PortableServer.Servant;
import org.omg.stub.java.rmi._Remote_Stub;

import sun.reflect.CallerSensitive;

/**
 * Implementing DataInputStream pulls in Serializable through the CORBA value interfaces, so
 * writeObject below blocks serialization. Optional operations that a concrete stream may not
 * support throw NO_IMPLEMENT by default.
 */
public abstract class DataValueReader implements DataInputStream, ValueInputStream,
                                                 PartnerVersion
{
    /**
     * Class name passed as the source on every trace and FFDC call in this class.
     */
    private static final String CLASS = DataValueReader.class.getName();

    /**
     * Stream given to the constructor and kept for subclasses; nothing in this class reads it.
     */
    protected EncoderInputStream encoderStream;

    /**
     * Set through setOrb. getOrb and getTcsW cast it to this package's ORB, and newObjRef casts it
     * to com.ibm.rmi.ORB.
     */
    protected org.omg.CORBA.ORB orb ;

    /**
     * -1 means the code set is not yet resolved; getTcsC and getTcsW fill these lazily and
     * setCodeSets sets them directly.
     */
    int tcsChar = -1;
    int tcsWChar = -1;

    /**
     * Converters built lazily from the resolved code sets; setCodeSets clears them so the next
     * request builds one for the new set.
     */
    TcsToCharConverter tcsCConverter = null;
    TcsToCharConverter tcsWConverter = null;

    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    // keep track of little endianness
    boolean littleEndian;

    static final String kReadMethod = "read";
    // Maximum length of a data block
    static final int maxBlockLength = 2147483392;

    // current block length
    long blockLength = maxBlockLength;

    /**
     * One static marker shared by all threads and streams, recognisable by reference; its popLudcl
     * flag is therefore shared state too.
     */
    public static final Serializable PENDING_READ = new PendingReadMarker();

    /**
     * Type ids whose stub class failed to load in loadStub. The set is synchronized, shared by
     * every stream and thread, and never cleared in this class.
     */
    static Set missStubCache = Collections.synchronizedSet(new HashSet());

    /**
     * Marker type for PENDING_READ; nothing in this class sets popLudcl.
     */
    final static class PendingReadMarker implements Serializable
    {
        private static final long serialVersionUID = 1L;
        boolean popLudcl = false;
    }

    /**
     * Compact typecodes keyed by stream position; created on the first addTypeAtPosition and
     * dropped by close.
     */
    Store typeStore = null; // The typecodes for this stream

    boolean collocated = false;

    // IOR of the remote CodeBase, either decoded or as its encoded bytes
    IOR codeBaseServerIOR = null;
    /**
     * Raw encapsulation of the CodeBase IOR, kept only when there was no connection to pass it to;
     * getCodeBaseRef decodes it on demand.
     */
    WsByteBuffer[] codeBaseServerIORBytes = null;
    FVDCodeBaseDelegate cbDelegate = null;

    int end_flag = 0;

    /**
     * Value-decoding state used by subclasses; close() puts each of these back to the value
     * written here.
     */
    int valueIndirection = 0 ;
    boolean isChunked = false;
    boolean prevIsChunked = false;
    boolean customStreamEnd = false;
    int customStreamLevel = 0;
    Stack customStreamStack = null;
    /**
     * Tri-state cache for getOldSUID: -1 not yet checked, 1 true, 0 false.
     */
    int oldSUID = -1;
    ValueHandlerImpl valueHandler = null;

    // Connection Type values
    public static final byte    CON_TYPE_UNSPECIFIED    = 0;
    /**
     * Connection types, used by raiseWCharMarshal to pick the MARSHAL minor code.
     */
    public static final byte    CON_TYPE_CLIENT         = 1;
    public static final byte    CON_TYPE_SERVER         = 2;

    // indicates the nature of the connection for this stream
    byte connectionType = CON_TYPE_UNSPECIFIED;

    // Message header information
    // Used to determine version of GIOP (1.2 or not)
    byte GIOPMajor = 1;
    /**
     * Defaults to GIOP 1.2; setGIOPVersion changes the pair and derives preGIOP12_CDR and
     * fragmentable from it.
     */
    byte GIOPMinor = 2;

    // Set when the CDR data in the stream predates GIOP 1.2
    boolean preGIOP12_CDR = false;

    //Cache these values
    short partnerMajor = -1;
    /**
     * -1 means not yet read from the connection; the partner getters fill these on first call.
     */
    short partnerMinor = -1;
    short partnerExtended = -1;
    /**
     * 0 means unresolved, so getStreamFormatVersion asks the connection again while it stays 0.
     */
    byte streamFormatVersion = 0;
    /**
     * Only ever true for GIOP 1.2 and above, as setGIOPVersion forces it off below that.
     */
    boolean fragmentable = false;

    CodeBase runTimeCodeBase = null;
    String repositoryIDString = null;
    Class valueClass = null;
    ClassLoader streamClassLoader = null;
    ClassNotFoundException classNotFound = null;
    boolean isCollocated;

    //cache jvm check for j9
    static final boolean isJ9VM = JVMVersionCheck.isIBMJ9VM;

    /**
     * Parameter list for a stub constructor that takes a single Delegate, used by the newStub
     * fallback.
     */
    private static Class[] intArgsClass;

    /**
     * The single repository id that _truncatable_ids reports.
     */
    private static String _id = "IDL:omg.org/CORBA/DataInputStream:1.0";
    private static String[] _ids = { _id };

    static
    {
        intArgsClass = new Class[1];
        intArgsClass[0] = Delegate.class;
    }

    /**
     * Any loaders left on this thread's stack by an unbalanced push are discarded, so they cannot
     * leak into reads on this stream. The per-thread recursion counter is not reset here.
     */
    DataValueReader(EncoderInputStream encoderStream) {
        this.encoderStream = encoderStream;
        Stack stack = ( Stack) threadLocalStack.get();
        if ( !stack.empty() )
        {
            if (Trc.enabled(Trc.MARSHAL))
                Trc.info(Trc.FINEST, "Clearing the stack.", CLASS, "DataValueReader:235");
            stack.removeAllElements();
        }
    }

    /**
     * Position, size and alignment primitives supplied by the concrete stream.
     */
    public abstract int get_offset() ;

    public abstract int getSize();

    public abstract boolean isAtEnd();

    public abstract Interop getInterop();

    public abstract int getValueIndirection();

    public abstract void setValueIndirection(int indirection);

    public abstract void toAlign(Aligner aligner, int integer);

    public abstract void skip(int noOfBytes) ;

    public abstract int getBufferStart();

    public abstract int getBufferIndex();

    public abstract void closeBuffer();

    /**
     * Resets the stream state to the declared defaults. tcsChar, tcsWChar, orb and encoderStream
     * are left as they are, and the thread's loader stack is untouched. Clearing
     * haveCheckedOldNestingDepths makes useOldNestingDepths query the partner version again.
     */
    public void close() throws IOException {
        tcsCConverter = null;
        tcsWConverter = null;
        littleEndian = false;
        blockLength = maxBlockLength;
        typeStore = null;
        collocated = false;
        codeBaseServerIOR = null;
        codeBaseServerIORBytes = null;
        cbDelegate = null;
        end_flag = 0;
        valueIndirection = 0;
        isChunked = false;
        prevIsChunked = false;
        customStreamEnd = false;
        customStreamLevel = 0;
        customStreamStack = null;
        oldSUID = -1;
        valueHandler = null;
        connectionType = CON_TYPE_UNSPECIFIED;
        GIOPMajor = 1;
        GIOPMinor = 2;
        preGIOP12_CDR = false;
        partnerMajor = -1;
        partnerMinor = -1;
        partnerExtended = -1;
        streamFormatVersion = 0;
        fragmentable = false;
        runTimeCodeBase = null;
        repositoryIDString = null;
        valueClass = null;
        streamClassLoader = null;
        classNotFound = null;
        isCollocated = false;
        haveCheckedOldNestingDepths = false;
        useOldNestingDepths = false;
    }

    /**
     * May return null; each lazy getter below falls back to a default when it does.
     */
    public abstract Connection getConnection() ;

    public abstract byte fast_read_byte() ;

    public abstract void setEndian(boolean littleEndian);

    protected abstract int getCurrentRemaining();

    protected abstract int checkSize(int noOfBytes);

    /**
     * Returns the raw field, which is -1 until resolved; getTcsC resolves it.
     */
    public int getCharCodeSet() {
        return tcsChar;
    }

    public int getWCharCodeSet() {
        return tcsWChar;
    }

    /**
     * Both converters are dropped so the next getTcsCConverter or getTcsWConverter call builds one
     * for the new sets.
     */
    public void setCodeSets(int tcsChar, int tcsWChar) {
        this.tcsChar = tcsChar;
        this.tcsWChar = tcsWChar;

        // Clear any cached converters
        tcsCConverter = null;
        tcsWConverter = null;
    }

    /**
     * A cached value other than -1 wins. Otherwise the connection's char code set is used, or the
     * default when there is no connection. A 0 from the connection is cached as is, and
     * getTcsCConverter treats it as the default.
     */
    public int getTcsC() {
        if (tcsChar != -1)
            return tcsChar;
        Connection c = getConnection();
        if (c != null)
            tcsChar = c.getCharCodeSet();
        else
            tcsChar = 65537; // default char code set
        return tcsChar;
    }

    /**
     * Order: the connection's value; if that is 0, the ORB's wchar default when non-zero; with no
     * connection, the default. A remaining 0 becomes the default only for partner versions that
     * PartnerVersionUtil.noWCharCodeset flags. Example: connection 0, ORB default 0, partner not
     * flagged gives 0. That 0 is cached, because only -1 triggers a lookup, and getTcsWConverter
     * then throws BAD_PARAM.
     */
    public int getTcsW() {
        if (tcsWChar != -1)
            return tcsWChar;
        Connection c = getConnection();
        if (c != null) {
            tcsWChar = c.getWCharCodeSet();
            if(tcsWChar == 0 && ((ORB)orb).getWCharDefault() != 0)
               tcsWChar = ((ORB)orb).getWCharDefault();
        } else
            tcsWChar = 65792; // default wchar code set

        // Some partner versions do not negotiate a wchar code set;
        // if it is left at zero, fall back to the default.
        if (tcsWChar == 0 && PartnerVersionUtil.noWCharCodeset(getPartnerMajor(), getPartnerMinor()))
            tcsWChar = 65792;

        return tcsWChar;
    }

    /**
     * A code set of 0 is replaced by the default char set. The converter must be byte-oriented,
     * otherwise INTERNAL is thrown.
     */
    public TcsToCharConverter getTcsCConverter() {
        if (tcsCConverter == null) {
            int tcs = getTcsC();
            if (tcs == 0)
                tcs = 65537;
            tcsCConverter = TcsToCharConverter.getConverter(tcs);
            if (!tcsCConverter.isByteOriented())
                throw new INTERNAL("non-byte-oriented char code set " + tcs + " specified",
                                                 1229125043, CompletionStatus.COMPLETED_NO);
        }
        return tcsCConverter;
    }

    /**
     * Unlike the char case, a wchar code set of 0 is an error here, not a cue to use a default.
     * The converter must not be byte-oriented.
     */
    public TcsToCharConverter getTcsWConverter() {
        if (tcsWConverter == null) {
            int tcs = getTcsW();
            if (tcs == 0)
                throw new BAD_PARAM("wchar transmission code not set in service context - Tcs wchar",
                                                  1330446359, CompletionStatus.COMPLETED_NO);
            tcsWConverter = TcsToCharConverter.getConverter(tcs);
            if (tcsWConverter.isByteOriented())
                throw new INTERNAL("byte-oriented wchar code set " + tcs + " specified",
                                                 1229125045, CompletionStatus.COMPLETED_NO);
        }
        return tcsWConverter;
    }

    /**
     * getORB, getOrb and orb return the same field; only getOrb casts it.
     */
    public org.omg.CORBA.ORB getORB() {
        return orb ;
    }

    /**
     * Return the ORB corresponding to this stream
     *
     */
    public ORB getOrb() {
        return (ORB)orb ;
    }

    public org.omg.CORBA.ORB orb() {
        return orb ;
    }

    abstract Principal read_Principal();

    abstract String peekUserExceptionId();

    public abstract int  alignAndCheck(Aligner align,int incr,int size) ;

    abstract int availableData(int size,int handle,int handleSize);

    abstract long read_longlong_from_long();

    abstract Object fast_readAnyOpt();

    abstract Object readAnyOpt();

    /**
     * Read an IOR from the stream and create an object reference.
     *
     */
    abstract org.omg.CORBA.Object read_Object(Class expectedStubClass);

    abstract Object read_abstract_interface(Class expectedStubClass);

    abstract java.io.Serializable read_value();

    abstract java.io.Serializable fast_read_value();

    abstract void addToValueCache(Object value);
    abstract void addToValueCache( int indirection, Object value);

    /**
     * Computed once from the partner version and cached as 1 or 0 in oldSUID until close resets it
     * to -1.
     */
    public boolean getOldSUID() {
        if (oldSUID == -1) {
            if (PartnerVersionUtil.useOldSUID(getPartnerMajor(), getPartnerMinor()))
                oldSUID = 1;
            else
                oldSUID = 0;
        }
        return oldSUID == 1;
    }

    public boolean getPrevIsChunked() {
        return prevIsChunked;
    }

    public String getRepositoryIDString() {
        return repositoryIDString;
    }

    public Class getValueClass() {
        return valueClass;
    }

    abstract void post_fast_read_value(boolean preJ2EEInterop);
    abstract void post_fast_read_value2(boolean preJ2EEInterop);

    abstract Object fast_read_abstract_interface(Class expectedType);

    abstract Serializable fast_read_value(Class expectedType);
    abstract Serializable read_value(Class expectedType);
    abstract Serializable read_value(BoxedValueHelper helper);
    abstract Serializable read_value(Serializable value);
    abstract Serializable read_value(String repositoryId);

    abstract CodeBase getFVDCodeBase();

    abstract void read_boolean_array(boolean[] value, int offset, int length);

    abstract void read_char_array(char[] value, int offset, int length);

    abstract void read_wchar_array(char[] value, int offset, int length);

    abstract  void read_short_array(short[] value, int offset, int length);

    abstract void read_long_array( int[] value, int offset, int length);

    abstract void read_longlong_array(long[] value, int offset, int length);

    abstract void read_float_array(float[] value, int offset, int length);

    abstract void read_double_array(double[] value, int offset, int length);

    abstract void read_any_array( org.omg.CORBA.Any[] value, int offset, int length);

    /**
     * The first octet of a CDR encapsulation is its byte-order flag. It must be read before any
     * multi-byte value, which is why getCodeBaseRef calls this right after building its stream.
     */
    public final void consumeEndian()
    {
               littleEndian = this.read_boolean() ;
               setEndian(littleEndian);
    }

    /**
     * Storing the partner versions here means the lazy partner getters no longer consult the
     * connection. Fragmentation is always switched off on this path.
     */
    public void setGIOPVersions(byte GIOPMajor, byte GIOPMinor, 
                                short partnerMajor, short partnerMinor, short partnerExtended){
        this.partnerMajor = partnerMajor;
        this.partnerMinor = partnerMinor;
        this.partnerExtended = partnerExtended;
        setGIOPVersion(GIOPMajor,GIOPMinor,false);
    }

    public void setGIOPVersion(byte GIOPMajor, byte GIOPMinor){
        setGIOPVersion(GIOPMajor, GIOPMinor, false);
    }

    /**
     * Examples: 1.0 or 1.1 sets preGIOP12_CDR and forces fragmentable off whatever is passed. 1.2
     * clears preGIOP12_CDR and keeps the argument. Any major other than 1 is treated like 1.2.
     */
    public void setGIOPVersion(byte GIOPMajor, byte GIOPMinor, boolean fragmentable){
        this.GIOPMajor = GIOPMajor;
        this.GIOPMinor = GIOPMinor;

        // CDR data before GIOP 1.2 is never treated as fragmentable
        if ((GIOPMajor == 1) && (GIOPMinor <= 1)) {
            preGIOP12_CDR = true;
            this.fragmentable = false;
        } else {
            // GIOP 1.2 and up
            preGIOP12_CDR = false;
            this.fragmentable = fragmentable;
        }
    }

    public void setConnectionType(byte connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * For the three known connection types this always throws MARSHAL with a type-specific minor
     * code. For any other value it only traces a warning and returns normally, so the caller goes
     * on.
     */
    protected void raiseWCharMarshal(String msg) {
        switch(connectionType) {
            case CON_TYPE_UNSPECIFIED:
                // connection type not known
                throw new MARSHAL(msg,
                                                1229125870,
                                                CompletionStatus.COMPLETED_NO);

            case CON_TYPE_CLIENT:
                // client side minor code
                throw new MARSHAL(msg,
                                                1330446342,
                                                CompletionStatus.COMPLETED_NO);
            case CON_TYPE_SERVER:
                // server side minor code
                throw new MARSHAL(msg,
                                                1330446341,
                                                CompletionStatus.COMPLETED_NO);
            default:
                // shouldn't happen
                if (Trc.enabled())
                    Trc.warn("Invalid connectionType encountered: " +
                                       Integer.toString(connectionType),
                                       CLASS, "raiseWCharMarshal:769");
                break;
        }
    }

    /**
     * Return the GIOP version of this stream
     *
     */
    public byte getGIOPMajor()
    {
        return GIOPMajor;
    }

    public byte getGIOPMinor()
    {
        return GIOPMinor;
    }

    /**
     * Return the Partner information
     *
     */
    public short getPartnerMajor()
    {
        if (partnerMajor == -1)
        {
            Connection partner = getConnection();
            if (partner != null)
                partnerMajor = partner.getPartnerMajor();
            else
                partnerMajor = 0;
        }

        return partnerMajor;
    }

    public short getPartnerMinor()
    {
        if (partnerMinor == -1)
        {
            Connection partner = getConnection();
            if (partner != null)
                partnerMinor = partner.getPartnerMinor();
            else
                partnerMinor = 0;
        }

        return partnerMinor;
    }
    
    public short getPartnerExtended()
    {
        if (partnerExtended == -1)
        {
            Connection partner = getConnection();
            //Check to see whether connection is null.
            if (partner != null)
                partnerExtended = partner.getPartnerExtended();
            else
                partnerExtended = 0;
        }

        return partnerExtended;
    }

    /**
     * A connection reporting 0 is asked again on every call, because 0 doubles as the unresolved
     * marker.
     */
    public byte getStreamFormatVersion()
    {
        if (streamFormatVersion == 0)
        {
            Connection c = getConnection();
            if (c != null)
                streamFormatVersion = c.getStreamFormatVersion();
        }

        return streamFormatVersion;
    }

    /**
     * Once set, getCodeBaseRef returns this IOR and no longer decodes stored bytes.
     */
    public void setCodeBaseRef(IOR codeBaseIOR)
    {
        this.codeBaseServerIOR = codeBaseIOR;
    }

    /**
     * With a connection, the bytes go to the connection and are not kept on this stream, so
     * getCodeBaseRef here decodes only bytes received while there was no connection.
     */
    public void setCodeBaseRefBytes(WsByteBuffer[] buffers)
    {
        // Pass on to connection
        Connection partner = getConnection();
        if (partner != null)
        {
            partner.setCodeBaseRefBytes(buffers, false);
        }
        else
        {
            this.codeBaseServerIORBytes = buffers;
        }
    }

    /**
     * Decodes the stored encapsulation at most once; the decoded IOR is cached through
     * setCodeBaseRef and the byte buffers are kept. Returns null when neither an IOR nor bytes
     * were supplied.
     */
    IOR getCodeBaseRef()
    {
        if (codeBaseServerIOR == null && codeBaseServerIORBytes != null)
        {

            // Buffers are flattened into one array so a single stream can read the whole
            // encapsulation.
            final byte[] codeBaseServerIORByteArray = WsByteBufferUtils.asByteArray(codeBaseServerIORBytes);

            // Recreate IOR from the codeBaseServerIOR encapsulation.
            // Step 1:  create an input stream over the bytes.
            EncoderInputStream newStream = (EncoderInputStream) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return new EncoderInputStream(DataValueReader.this.orb, codeBaseServerIORByteArray,
                                                  codeBaseServerIORByteArray.length);
                }
            });
            // Step 2:  consumeEndian
            newStream.consumeEndian();

            // Create an IOR and read from input stream
            com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR((ORB)orb);
            // The IOR reads the rest of the encapsulation after the byte-order flag.
            ior.read(newStream);
            if (Trc.enabled(Trc.DISPATCH))
                Trc.info(Trc.FINEST, ior.stringify(), CLASS, "getCodeBaseRef:898");
            // Now set the codeBaseIOR
            setCodeBaseRef(ior);
        }

        return codeBaseServerIOR;
    }

    /**
     * ClassLoader associated with the stream.
     */
    public void setClassLoader(ClassLoader cl)
    {
        // Save loader value
        streamClassLoader = cl;
    }

    public ClassLoader getClassLoader()
    {
        return streamClassLoader;
    }

    /**
     * Create an empty IOR for this stream's ORB.
     */
    protected com.ibm.rmi.IOR getIOR() {
        return new com.ibm.rmi.IOR((com.ibm.rmi.ORB)orb);
    }

  // Return an object reference given an IOR.
  public org.omg.CORBA.Object newObjRef( com.ibm.rmi.IOR ior, Class stub_class, Class expectedType)
  {
    if (ior.is_nil())
        return null;

    Profile profile = (Profile)ior.getProfile();
    ObjectKey key = profile.getObjectKeyObject();

        if (orb instanceof ORB) {
            // Check to see if this object lives locally.
            org.omg.CORBA.Object servant =
                        ((ORB)orb).lookupLocalObject(stub_class,
                                                                        expectedType,
                                                                        ior,
                                                                        key);

            if (servant != null) {
                return loadLocalStub(servant,
                                     stub_class,
                                     expectedType,
                                     ior);
            }
    }

        // Create a new stub
        SubcontractRegistry reg = (SubcontractRegistry) ((com.ibm.rmi.ORB)orb).getSubcontractRegistry();

    return loadStub(ior,
                    stub_class,
                    reg.getClientSubcontract(ior),
                    expectedType);
  }

  // Create a strongly typed stub for locally hosted servant.
  protected org.omg.CORBA.Object loadLocalStub (org.omg.CORBA.Object servant,
                                                   Class baseType,
                                                   Class expectedType,
                                                   IOR ior)
  {
     // A result that is not an InvokeHandler, DynamicImplementation or Servant is already a stub.
     // It is returned as is when its class is baseType or compatible with expectedType. Otherwise
     // the servant behind its delegate is used in the steps below.
     if (!(servant instanceof InvokeHandler) &&
         !(servant instanceof DynamicImplementation) &&
         !(servant instanceof Servant)) {
         // Already a stub: keep it if it fits the requested types
         if (servant.getClass() == baseType ||
             ClassInfo.isCompatible(servant.getClass(), expectedType, streamClassLoader)) {
             if (Trc.enabled(Trc.DISPATCH) || Trc.enabled(Trc.CLASSLOADER)) {
                 Trc.info(Trc.FINER, "returning compatible stub:" + servant.getClass().getName() + ",  CL:" + servant.getClass().getClassLoader(), CLASS, "loadLocalStub:993");
             }
             return servant;
         }
         // Otherwise continue with the servant behind the stub's delegate
         servant = (org.omg.CORBA.Object) ((com.ibm.CORBA.iiop.Delegate) ((ObjectImpl) servant)._get_delegate())
                 .getCorbaServant();
     }

     org.omg.CORBA.Object stub = Utility.loadStub(servant,
                                           baseType,
                                           expectedType,
                                           ior.getCodebase(),
                                           false);
     if (stub != null) {
         if (Trc.enabled(Trc.DISPATCH) || Trc.enabled(Trc.CLASSLOADER)) {
             Trc.complete(Trc.FINER, "returning stub:" + stub.getClass().getName() + ", CL:" + stub.getClass().getClassLoader(), CLASS, "loadLocalStub:1015");
         }
         return stub;
     }

     // When no stub can be loaded, a Tie ends in MARSHAL, while any other servant is returned
     // itself.
     if (servant instanceof Tie)
     {
         if (Trc.enabled()) {
             Trc.warn("failed to load stub, throwing MARSHAL", CLASS, "loadLocalStub:1022");
         }
         throw new MARSHAL("Read Object Exception (2)", 1229125828, CompletionStatus.COMPLETED_NO);
     }

     if (Trc.enabled()) {
         Trc.warn("failed to load stub, returning IDL servant:" + servant.getClass(), CLASS, "loadLocalStub:1036");
     }

     return servant;
  }


    /**
     * Create a strongly typed stub for the given IOR.
     *
     */
    protected ObjectImpl loadStub(com.ibm.rmi.IOR ior,
                                  Class stub_class,
                                  Delegate delegate,
                                  Class expectedType) {

        if (stub_class != null) {
            try {
                // Get new stub instance based on exact type from IOR.

                return newStub(stub_class, delegate);
            }
            catch (Throwable t) {
                // ThreadDeath is rethrown so that a thread being stopped is not turned into
                // MARSHAL.
                if (t instanceof ThreadDeath)
                    throw (ThreadDeath)t;
                else if (t instanceof ClassNotFoundException) {
                    if (Trc.enabled()) {
                        Trc.warn(t.toString(), CLASS, "loadStub:1058");
                    }
                }
                else {
                    Trc.ffdc(t, CLASS, "loadStub:1060");
                }

                throw new MARSHAL("READ_OBJECT_EXCEPTION (1) for stub class " + stub_class,
                                                1229125827, CompletionStatus.COMPLETED_NO);
            }
        }
        else {
            String stub_name = ior.getTypeId();

            // Type ids whose stub failed to load are remembered and not retried
            if (!missStubCache.contains(stub_name) && stub_name.length() > 0) {

                try {
                    return newStub(Utility.loadStubClass(stub_name, ior.getCodebase(), expectedType, streamClassLoader), delegate);
                } catch (Throwable tt) {
                    if (tt instanceof ThreadDeath) {
                        throw (ThreadDeath) tt;
                    } else if (tt instanceof ClassNotFoundException) {
                        if(Trc.enabled())
                            Trc.warn(tt.toString(), CLASS, "loadStub:1080");
                    } else {
                        Trc.ffdc(tt, CLASS, "loadStub:1082");
                    }

                    // From now on, IORs with this type id skip the load attempt and get the
                    // generic stub straight away.
                    missStubCache.add(stub_name);
                }
            }

            // Fall back to a generic stub
            ObjectImpl objStub;
            if (stub_name.startsWith("RMI:"))
                objStub = new _Remote_Stub();
            else
                objStub = new _ObjectStub();
            objStub._set_delegate(delegate);
            return objStub;
        }
    }

    /**
     * Remote stub classes are built only through the no-argument constructor, and its exceptions
     * propagate. For other classes a failed no-argument attempt is traced. The constructor taking
     * a Delegate is then used, and on that path the delegate is passed only as the argument, with
     * no _set_delegate call.
     */
    protected static ObjectImpl newStub(Class stub_class, Delegate delegate)
        throws InstantiationException,
               IllegalAccessException,
               NoSuchMethodException,
               java.lang.reflect.InvocationTargetException
    {
        // Instantiate the stub with a no-args constructor.  Set the delegate.
        if (java.rmi.Remote.class.isAssignableFrom(stub_class))
        {
            ObjectImpl ret = (ObjectImpl)stub_class.newInstance();
            ret._set_delegate(delegate);
            return ret;
        }
        else
        {
            try {
                    ObjectImpl ret = (ObjectImpl)stub_class.newInstance();
                    ret._set_delegate(delegate);
                    return ret;
            } catch (Throwable tt) {
                if (tt instanceof ThreadDeath) {
                    throw (ThreadDeath)tt;
                }
                else {
                    if (Trc.enabled()) {
                     Trc.warn(tt.toString(), CLASS, "newStub:1143");
                    }
                }
            }

            // Fallback: construct the stub with the delegate as argument.
            Object[] ctorArgs = new Object[1];
            ctorArgs[0] = delegate;

            ObjectImpl ret = (ObjectImpl) stub_class.getConstructor(intArgsClass).newInstance(ctorArgs);
            return ret;
        }
    }

    // This provides truncatable  array for ValueImpls
    public String[] _truncatable_ids() {
        return _ids ;
    }

    // Determine whether the partner uses old nesting depths or not
    protected boolean haveCheckedOldNestingDepths = false;
    protected boolean useOldNestingDepths = false;

    /**
     * Computed from the partner version on first call and reused until close.
     */
    protected boolean useOldNestingDepths()
    {
        if (!haveCheckedOldNestingDepths)
        {
            useOldNestingDepths = PartnerVersionUtil.useOldNestingDepths(getPartnerMajor(), getPartnerMinor());
            haveCheckedOldNestingDepths = true;
        }
        return useOldNestingDepths;
    }

    /**
     * Starts at maxBlockLength and returns to it on close.
     */
    public long getBlockLength() {
        return blockLength;
    }

    public void setBlockLength(long length) {
        blockLength = length;
    }

    // For collocated streams only.
    public void setIsCollocated(boolean isCollocated) {
        this.isCollocated = isCollocated;
    }

    public boolean getIsCollocated() {
        return isCollocated;
    }

    /**
     * The counter is per thread and boxed in an Integer; returns the value after the change.
     * Example: 0 becomes 1 and 1 is returned.
     */
    public static int incrementRecursiveCallCounter()
    {
        int recursiveCallCounter =  ( (Integer) recurseCounter.get()).intValue();
        recurseCounter.set(Integer.valueOf(++recursiveCallCounter));
        return recursiveCallCounter;
    }
    /**
     * Nothing stops the counter going below zero when calls are unbalanced.
     */
    public static int decrementRecursiveCallCounter()
    {
        int recursiveCallCounter =  ( (Integer) recurseCounter.get()).intValue();
        recurseCounter.set(Integer.valueOf(--recursiveCallCounter));
        return recursiveCallCounter;
    }

    /**
     * Raises the depth before peeking, so each call must be paired with popLUDCL, which lowers it
     * again.
     */
    public static ClassLoader peekLUDCL()
    {
        if (Trc.enabled(Trc.MARSHAL))
            Trc.begin(Trc.FINEST, CLASS, "peekLUDCL:1231");
        incrementRecursiveCallCounter();
        return peekLUDCLNoIncrement();
    }
    /**
     * Returns the top loader whatever depth it was pushed at, or null when this thread's stack is
     * empty.
     */
    public static ClassLoader peekLUDCLNoIncrement()
    {
        if (Trc.enabled(Trc.MARSHAL))
            Trc.begin(Trc.FINEST, CLASS, "peekLUDCLNoIncrement:1239");

        Stack stack = (Stack) threadLocalStack.get();
        if (Trc.enabled(Trc.MARSHAL))
            Trc.info(Trc.FINEST, "stack size=" + stack.size(), CLASS, "peekLUDCLNoIncrement:1243");

        if (!stack.empty())
        {
            ClassLoader cl = ((LUDCLWrapper)stack.peek()).getLudcl();
            if (Trc.enabled(Trc.MARSHAL))
                Trc.info(Trc.FINEST, "cl=" + cl, CLASS, "peekLUDCLNoIncrement:1249");
            return cl;
        }
        if (Trc.enabled(Trc.MARSHAL))
            Trc.info(Trc.FINEST, "cl=" + null, CLASS, "peekLUDCLNoIncrement:1254");
        return null;
    }

    /**
     * Pops only when the top entry was pushed at the current depth, and always lowers the depth.
     * Example: pushLUDCL(cl, true) from depth 0 gives depth 1 with an entry tagged 1. A nested
     * peekLUDCL raises the depth to 2, and its popLUDCL sees 1 != 2, pops nothing and returns to
     * 1. The outer popLUDCL sees 1 == 1, pops and returns cl, and leaves the depth at 0.
     */
    public static ClassLoader popLUDCL()
    {
        if (Trc.enabled(Trc.MARSHAL))
            Trc.begin(Trc.FINEST, CLASS, "popLUDCL:1274");

        Stack stack = (Stack) threadLocalStack.get();
        ClassLoader cl = null;
        if (!stack.empty())
        {
            if (((LUDCLWrapper) stack.peek()).getRecursiveCount()
                                            == ((Integer)recurseCounter.get()).intValue())
            {
                cl = ((LUDCLWrapper)stack.pop()).getLudcl();
            }
        }
        decrementRecursiveCallCounter();
        if (Trc.enabled(Trc.MARSHAL))
        {
            Trc.info(Trc.FINEST, "cl=" + cl, CLASS, "popLUDCL:1286");
            Trc.info(Trc.FINEST, "stack size=" + stack.size(), CLASS, "popLUDCL:1287");
        }
        return cl;
    }

    /**
     * Same depth check as popLUDCL, but leaves the counter alone, to pair with
     * peekLUDCLNoIncrement.
     */
    public static ClassLoader popLUDCLNoDecrement()
    {
        if (Trc.enabled(Trc.MARSHAL))
            Trc.begin(Trc.FINEST, CLASS, "popLUDCLNoDecrement:1295");

        Stack stack = (Stack) threadLocalStack.get();
        ClassLoader cl = null;
        if (!stack.empty())
        {
            if (((LUDCLWrapper) stack.peek()).getRecursiveCount()
                == ((Integer)recurseCounter.get()).intValue())
            {
                cl = ((LUDCLWrapper)stack.pop()).getLudcl();
            }
            // Unlike popLUDCL, the counter is left as it is, to pair with peekLUDCLNoIncrement.
        }
        if (Trc.enabled(Trc.MARSHAL))
        {
            Trc.info(Trc.FINEST, "cl=" + cl, CLASS, "popLUDCLNoDecrement:1307");
            Trc.info(Trc.FINEST, "stack size=" + stack.size(), CLASS, "popLUDCLNoDecrement:1308");
        }
        return cl;
    }

    /**
     * With setRecursionTrue the depth is raised first, so the entry carries the new depth;
     * otherwise it carries the current one. That tag decides which later pop removes it.
     */
    public static void pushLUDCL(ClassLoader cl, boolean setRecursionTrue)
    {
        if (Trc.enabled(Trc.MARSHAL))
            Trc.info(Trc.FINEST, "cl=" + cl, CLASS, "pushLUDCL:1315");
        Stack stack = (Stack) threadLocalStack.get();
        if (setRecursionTrue)
             incrementRecursiveCallCounter();
        stack.push( new LUDCLWrapper(cl,
                                         ((Integer)recurseCounter.get()).intValue()));
        if (Trc.enabled(Trc.MARSHAL))
            Trc.info(Trc.FINEST, "stack size=" + stack.size(), CLASS, "pushLUDCL:1324");
    }
    /**
     * Maps an interface class to a chain of entries, each recording a stub class with the
     * repository id, codebase and loader it was found for. Access goes through the one static
     * synchronized method.
     */
    static final class InterfaceClassToStubClassInfoCache
    {
        /**
         * A WeakHashMap keeps keys weakly, so cached interface classes are not pinned in memory.
         * The queue receives entries whose weak references were cleared.
         */
        private static final Map map = new WeakHashMap();
        private static final ReferenceQueue queue = new ReferenceQueue();

        /**
         * Drops map entries for each cleared reference polled from the queue. It is only called
         * while createNewObjRef holds the class lock.
         */
        private static void processQueue()
        {
           Value value = (Value) queue.poll();

           while (value != null)
           {
              value.remove(map, ((Reference) value.getKey()).get());
              value = (Value) queue.poll();
           }
        }

        /**
         * Walks the chain for cl to find an entry matching the repository id, codebase and stream
         * loader, and uses its stub class if one is set. Failing that, newObjRef runs without a
         * stub class. Whatever class comes back is prepended to the chain, including a local
         * servant's class. A null result, as for a nil IOR, caches nothing.
         */
        static synchronized org.omg.CORBA.Object
          createNewObjRef(Class cl, com.ibm.rmi.IOR ior, String repositoryID, String codebase,
                          DataValueReader dvr)
        {
            ClassLoader loader = dvr.streamClassLoader;
            DataValueListEntry entry =
                                (DataValueListEntry)map.get(cl);

            DataValueListEntry entryCopy = entry;

            ClassInfo classInfo = null;

            while (entryCopy != null)
            {
                classInfo = (ClassInfo) entryCopy.getData();

                if (classInfo.matches(null, repositoryID, codebase, loader))
                {
                    break;
                }

                entryCopy = entryCopy.getNext();
                classInfo = null;
            }

            org.omg.CORBA.Object newRefInstance = null;

            if (classInfo != null)
            {
                Class actualToUse = (Class)classInfo.getActualClass();
                if (actualToUse != null)
                    newRefInstance = dvr.newObjRef(ior, actualToUse, cl);
            }

            // Take this opportunity to clean up the cache

            processQueue();

            if (newRefInstance == null) {
                newRefInstance = dvr.newObjRef(ior, null, cl); // Use subcontract to get client stub.

                if (newRefInstance != null) {
                    // Remember the stub class for later lookups

                    Class actualToUse = newRefInstance.getClass();
                    classInfo =
                          new ClassInfo(actualToUse, null, repositoryID, codebase, loader);

                    // Reuses the head entry's weak reference to cl, so every entry in one chain
                    // shares a single reference.
                    Reference objectWeakRef =
                      entry == null?new WeakReference(cl) : (Reference)entry.getKey();

                    DataValueListEntry newEntry = new WeakDataValueListEntry(
                             objectWeakRef,
                             classInfo,
                             (DataValueListEntry)map.get(cl),
                             actualToUse,
                             queue);

                    map.put(cl, newEntry);
                }
            }

            return newRefInstance;
        }
    }

    /**
     * Resolved once at class initialisation, under doPrivileged; used only when the VM is not J9.
     */
    private static final LoaderRetriever loaderRetriever =
        (LoaderRetriever)
            ((LoaderRetrieverFactory)
              AccessController.doPrivileged(
                LoaderRetrieverFactory.ACCESS_ACTION))
              .getLatest();

    @CallerSensitive
    public static ClassLoader latestUserDefinedLoader()
    {
        if (isJ9VM)
            return ORBVMHelpers.LatestUserDefinedLoader();

        return loaderRetriever.getUserDefinedLoader();
    }

    protected abstract void read_octet_array(byte[] value, int offset, int length);

    protected abstract void reset(int mark);

    protected abstract int mark();

    protected abstract void rewind();

    protected abstract int available() throws IOException;

    protected abstract void  printBuffer();

    /**
     * Any attempt to serialize a stream is logged to FFDC and refused with
     * NotSerializableException.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        NotSerializableException nse = new NotSerializableException(this.getClass().getName());
        Trc.ffdc(nse,CLASS,"writeObject:1449");
        throw nse;
    }

    /**
     * This and the other NO_IMPLEMENT methods below work only where a subclass overrides them; on
     * any other subclass a call throws.
     */
    int getStreamOffset() {
        throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName());
    }

    void setStreamOffset(int newOffset) {
        throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName());
    }

    void setByteBuffer(byte[] newBuffer) {
        throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName());
    }
    byte[] getByteBuffer() {
        throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName());
    }

    void setStart(int newStart) {
        throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName());

    }
    void setSize(int newSize) {
            throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName());

    }
    /**
     * Sets the field only; unlike consumeEndian it does not call setEndian.
     */
    void setLittleEndian( boolean newVal ) {
        littleEndian = newVal;
    }

    protected void setOrb( org.omg.CORBA.ORB orb ) {
        this.orb = orb;
    }

    // Behavior in support of CompactTypeCodes
    public void addTypeAtPosition( TypeCodeImpl tc, int position ) {
        if (null == typeStore)
            typeStore = new TreeStore();
        typeStore.add(position, tc) ;
    }

    /**
     * Returns null when no store exists or nothing is stored at that position; the latter case is
     * also recorded through FFDC.
     */
    public TypeCodeImpl getTypeAtPosition( int position ) {
        try {
            if ( null == typeStore )
               return null;
            else {
              return (TypeCodeImpl) typeStore.get(position);
            }
        } catch (Store.NoSuchElementException e){
            Trc.ffdc(e, CLASS, "getTypeAtPosition:1512");
        }
        return null;
    }

    Store getTypeStore(){
        return typeStore;
    }

    int getStart() {
        throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName());
    }

    void setBufferIndex(int newBufferIndex) {
        throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName());
    }

    void ignoreReserved() {
        throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName());
    }

    public BufferHandler getBufferHandler() {
        throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName());
    }

    public BufferHandler setDataHandler(BufferHandler handler) {
        throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName());
    }

    public void addNextBuffer(WsByteBuffer[] buffers) {
        throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName());
    }

    public Object getData() {
        throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName());
    }

    public void setConnection(Connection conn) {
        throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName());
    }

    public int alignAndCheck(int align, int n) {
        throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName());
    }

    public void unsetDataHandler() {
        throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName());
    }

    public boolean wasCreatedFrom(EncoderOutputStream buff) {
        throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName());
    }

    com.ibm.rmi.io.IIOPInputStream getIOInputStream() {
        throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName());
    }

    Object readValueTagOrIndirection() {
        throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName());
    }

    public void setOffset(int offset) {
        throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName());
    }

    /**
     * Mode is ignored here and getMode always reports 1.
     */
    void setMode(byte mode) {
    }

    byte getMode()
    {
        return 1;
    }

    /**
     * No block state to close in this base class.
     */
    void end_block() {
    }

    /**
     * The base form reads a plain CDR long; a subclass with a varint encoding can override it.
     */
    protected int read_longInVarint() {
        return read_long();
    }

    protected long read_longlongInVarint() {
        return read_longlong();
    }

    public java.lang.ClassNotFoundException getClassNotFound() {
        return classNotFound;
    }

    public void setClassNotFound(java.lang.ClassNotFoundException classNotFound) {
        this.classNotFound = classNotFound;
    }

    Object skipFieldsUsingTypeCode(org.omg.CORBA.MARSHAL e, org.omg.CORBA.TypeCode tc)
        throws java.lang.ClassNotFoundException {
        throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName());
    }

    void setSerializedFieldsInfo(java.util.HashMap serializedFieldsInfo) {
        throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName());
    }

    void setDeepCopyMap(java.util.Map deepCopyMap) {
        throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName());
    }
    /**
     * No ObjectStreamClass is kept here: the setter does nothing and the getter returns null.
     */
    void setOSC(ObjectStreamClass vOSC) {}
    ObjectStreamClass getOSC() {return null;}

    /**
     * Holds a cross-reference index; no setter here, so it is filled from within the package.
     */
    public static class COLLOCATED_REF_VALUE implements Serializable {
        int crossRefPointer;
        public int getCrossRefPointer() {
            return this.crossRefPointer;
        }
    }

    /**
     * Pairs a pushed loader with the depth counter value at push time, which the pop methods
     * compare against.
     */
    private static class LUDCLWrapper {
        private ClassLoader ludcl;
        private int recursiveCount;

        public LUDCLWrapper(ClassLoader ludcl, int recursiveCount) {
            this.ludcl = ludcl;
            this.recursiveCount = recursiveCount;
        }

        public ClassLoader getLudcl() {
            return ludcl;
        }

        public int getRecursiveCount() {
            return recursiveCount;
        }
    }

    /**
     * One stack per thread. The DataValueReader constructor clears it, and the static push, peek
     * and pop methods work on the calling thread's copy.
     */
    protected static ThreadLocal<Stack<LUDCLWrapper>> threadLocalStack = new ThreadLocal<Stack<LUDCLWrapper>>() {
        protected Stack<LUDCLWrapper> initialValue() {
        return new Stack<LUDCLWrapper>();
        }
    };

    /**
     * Per-thread nesting depth, starting at 0, that tags pushed loaders.
     */
    private static ThreadLocal recurseCounter = new ThreadLocal() {
        protected Object initialValue() {
        return Integer.valueOf(0);
        }
    };

    private static final long serialVersionUID = 0L;
}
