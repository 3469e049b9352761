package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.io.FastPathForCollocated;
import com.ibm.rmi.util.IdentityHashtable;

import org.omg.CORBA.SystemException;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * The ObjectCopierFactory is responsible for creating ObjectCopiers.
 * For IBM orbs a DeepObjectCopier (or DeepObjectArrayCopier for arrays)
 * is created, which uses FastPathForCollocated to copy the objects and
 * allows a null class loader. For any other orb a PortableObjectCopier
 * (or PortableArrayCopier for arrays) is created, which copies the objects
 * by means of the CORBA streams.
 */

public class ObjectCopierFactory {

    // used to assist with logging methods for the class.
    private static final String CLASS = ObjectCopierFactory.class.getName();
    
    /**
     * Checks whether the orb is an IBM orb, so that the deep copiers
     * can be used.
     * 
     * @param orb 
     * @return boolean true if the orb is an IBM orb
     */
    private static boolean useIbmCopier(org.omg.CORBA.ORB orb) {
        // Subclasses of either ORB class also count as IBM orbs here.
        return orb instanceof com.ibm.rmi.corba.ORB ||
               orb instanceof com.ibm.CORBA.iiop.ORB;
    }
    
    /**
     * Create an instance of ObjectCopier.
     * If the orb is from IBM returns a DeepObjectCopier otherwise returns
     * a PortableObjectCopier. Note: The classLoader can be null when IBM
     * orb is used.
     * 
     * @param orb
     * @param classLoader can be null
     * @param object object to be copied can be null.
     * @param resolvedType most specific type possible of the parameter or return type,
     * null if it is a ValueBase.
     * 
     * @return ObjectCopier can be a DeepObjectCopier or a PortableObjectCopier
     */
    public static ObjectCopier create(org.omg.CORBA.ORB orb, ClassLoader classLoader, Object object,
                                      Class resolvedType )
    {
        ObjectCopier answer = null;
        if (useIbmCopier(orb)) {
            DeepObjectCopier roc = new DeepObjectCopier();
            roc.init(orb,classLoader,object,resolvedType);
            answer = roc;
        } else {    // non IBM orb
            // The resolved type is not passed on, so the portable copier always gets a null type.
            answer = create(orb, classLoader, object);
        }
        if (Trc.enabled(Trc.MARSHAL))
            Trc.info(Trc.FINEST, CLASS, "create:82");
        return answer;
    }
    
    /**
     * 
     * Get an ObjectCopier. (Never creates a DeepObjectCopier, even if orb is from IBM)
     * @param orb
     * @param classLoader can be null
     * @param object object to be copied can be null.
     * @return the ObjectCopier
     */
    public static ObjectCopier create(
        org.omg.CORBA.ORB orb,
        ClassLoader classLoader,
        Object object) {
        PortableObjectCopier roc = new PortableObjectCopier();
        // type is always null here, so the portable copier gets no type hint.
        roc.init(orb,classLoader,object,(Class)null);
        if (Trc.enabled(Trc.MARSHAL))
            Trc.info(Trc.FINEST, CLASS, "create:98");
        return roc;
    }    
    
    /**
     * Copy an array of objects, possibly containing null references.
     * If the orb is from IBM returns a DeepObjectArrayCopier otherwise returns
     * a PortableArrayCopier. Note: The classLoader can be null when IBM
     * orb is used.
     * 
     * @param orb ORB Instance
     * @param classLoader may be null
     * @param array Objects to copy.
     * @param resolvedTypes most specific types possible of the parameters or return type
     * @param holders Streamables to use to copy array.
     * @return ObjectCopier to copy the array
     */
    public static 
    ObjectCopier create(
        org.omg.CORBA.ORB orb,
        ClassLoader classLoader,
        Object[] array,
        Class[]  resolvedTypes,
        Object[] holders) {
        ObjectCopier answer = null;
        if (useIbmCopier(orb)) {
            DeepObjectArrayCopier mroc = new DeepObjectArrayCopier();
            mroc.init(orb,classLoader,array,holders,resolvedTypes);
            answer = mroc;
        } else { 
            PortableArrayCopier mroc = new PortableArrayCopier();
            mroc.init(orb,classLoader,array,holders,resolvedTypes);
            answer = mroc;
        }
        if (Trc.enabled(Trc.MARSHAL))
            Trc.info(Trc.FINEST, CLASS, "create:120");
        return answer;
    }
    
    
    /**
     * 
     * Declares a service for copying a single object.
     *
     */
    private static abstract class AbstractObjectCopier extends AbstractCopier {        
    	
    	// Most specific type of the object, used to pick up the nearest supertype
    	// of a serializable object.
    	protected Class type = null;
        
        /**
         * Handle initializing the ObjectCopier.
         * Sets up the orb,classloader and the initial object.
         */
        abstract void init(org.omg.CORBA.ORB orb, ClassLoader classLoader, Object object,Class type);
        
        /**
         * For ObjectCopier is only called once to copy the current object.
         * 
         * @see ObjectCopierFactory.AbstractCopier#doWork()
         */
        protected void doWork() {
            // workToDo lets the body run only once. Later getCopy calls return the stored copy, or
            // rethrow the stored exception, without reading again.
            if (workToDo()) {
                EncoderInputStream in = (EncoderInputStream)getInputStream();
                // getStreamable casts the object being copied, so it must be null or a Streamable.
                org.omg.CORBA.portable.Streamable stream = getStreamable();
                    in.setIsCollocated(true);   
                try {
                    // A null object means the value is read with read_value. A Streamable object
                    // is itself filled by _read and becomes the copy.
                    if (null == stream) {
                        setCopy(in.read_value());
                    } else {
                        stream._read(in);
                        setCopy(stream);
                    }
                } catch (Exception e) {
                    setException(e);
                }
                // Completion is marked even after a failure. That keeps the assertion in
                // waitUntilComplete true and lets waitForCompletion rethrow the stored exception.
                setCompleted();                        
            }
        }  

        /**
         * Returns the streamable the current object will be copied to.
         * @return
         */
        protected org.omg.CORBA.portable.Streamable getStreamable() {
            return ((org.omg.CORBA.portable.Streamable)getCopyInternal());
        }
    }     
    
    
    /**
     * Base class for the array copiers. Declares a service for copying
     * a group of objects (possibly null references), contained in an object array.
     * 
     */
    private static abstract class AbstractArrayCopier extends AbstractCopier {

        protected Class[] types = null;
    	private Object[] holders = null;

        /**
         * Initializes the array copier. Expectation for the child classes is
         * that the contract is followed.
         */
        abstract void init(org.omg.CORBA.ORB orb, ClassLoader classLoader, Object[] array, Object[] holders, Class[] types);
        
        /**
         * Helper method for the subclasses when checking
         * to see if the object has a non null value field.
         * @param object cannot be null
         * @return boolean true if the object has a non null value field.
         * @throws Exception
         */
        protected final boolean hasNonNullValue(final Object object) throws Exception {

           // Runs privileged so the reflective lookup is allowed under a security manager.
           // getField finds public fields only, inherited ones included. A null field value gives
           // false.
           return null != (java.security.AccessController.doPrivileged(
                new java.security.PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        return object.getClass().getField("value").get(object);
                    }
                }));
        }

        /**
         * Helper method for the subclasses when checking
         * to see if the object should be passed by reference if the class loader is null.
         * @param object cannot be null
         * @param orb cannot be null
         * @return boolean true if the object should be passed by reference.
         */
        protected final boolean doPassByReference(Object object, org.omg.CORBA.ORB orb) {
            return com.ibm.CORBA.iiop.UtilDelegateImpl.doPassByReference(object, orb);
        }
        
        /**
         * Initialize the ObjectCopier with the orb, classLoader, initial array of objects 
         * and the converted holders to use if the objects are Streamable the preparedOut
         * is to be used.
         */
        protected final void init(org.omg.CORBA.ORB orb, ClassLoader classLoader, Object[] array, Object[] holders, OutputStream preparedOut)
        {
            init(orb,classLoader,array,preparedOut);
            // The holders are kept in addition to the base fields for use by the array doWork.
            this.holders = holders;
        }                

        
        /**
         * @return Returns the orb.
         */
        protected org.omg.CORBA.ORB getOrb() {
            return orb;
        }
        
        /**
         * Returns the internal copy array.
         * @return
         */
        protected Object[] getCopyArray() {
            return (Object[])getCopyInternal();
        }
        
        /**
         * @return Returns the holders.
         */
        protected Object[] getHolders() {
            return holders;
        }
        
        /**
         * Uses the input stream's read mechanism to copy the objects in the array.  
         * The objects are read one by one to form the copy. If an error occurs the
         * exception is kept and thrown by the waitForCompletion method. 
         * 
         * @see ObjectCopierFactory.AbstractCopier#doWork()
         */
        protected void doWork() {
            if (workToDo()) {
                EncoderInputStream in = (EncoderInputStream)getInputStream();
                ClassLoader cl = getClassLoader();
                Object[] array = getCopyArray();
                Object[] holders = getHolders();
                org.omg.CORBA.ORB orb = getOrb();
                boolean hasString = false;  // is a string in the copy array?


             
                in.setIsCollocated(true);
                try {
                    for (int i = 0; i < array.length; i++) {
                        Object object = array[i];
    
                        // this is to detect a String, so we can later
                        // re-extract the Strings.
    
                        if (object != null) {
                            // These slots keep their original reference and consume nothing from
                            // the stream: null, SystemException, Remote, CORBA Object, and, with
                            // no class loader, anything doPassByReference accepts. Every other
                            // slot reads exactly one value, in array order.
                            if (!(object instanceof SystemException)
                                && !(object instanceof java.rmi.Remote)) {
                                if (object instanceof String) {
                                    hasString = true;
                                } else if (
                                    !(object instanceof org.omg.CORBA.Object)) {
                                    // With a class loader every remaining object is copied. Only
                                    // with a null loader may doPassByReference leave it shared.
                                    if (null != cl || !doPassByReference(object,orb)) {
    
                                        Object r;
                                        if (object
                                            instanceof java.io.Serializable) {
                                            // Serializable values are always read with read_value,
                                            // even when a holder was supplied for this slot.
                                            r = in.read_value();
                                        } else {
                                            // A supplied holder is used only when the holders
                                            // array reaches index i and that slot is non-null.
                                            // Otherwise a fresh instance of the object's class is
                                            // made, which needs an accessible no-argument
                                            // constructor.
                                            if (null != holders
                                                && i < holders.length
                                                && null != holders[i]) {
                                                r = holders[i];
                                            } else {
                                                java.lang.Class clazz =
                                                    object.getClass();
                                                if (null != cl) {
                                                    // The class is looked up by name through cl, so the
                                                    // new holder belongs to that loader. The false
                                                    // argument loads it without initialising it.
                                                    clazz =
                                                        Class.forName(
                                                            clazz.getName(),
                                                    false, cl);
                                                }
                                                r = clazz.newInstance();
                                            }
    
                                            // The holder is filled only when the original's public
                                            // value field is non-null. Otherwise r stays an empty
                                            // holder and nothing is read from the stream. A class
                                            // without a public field named value fails with an
                                            // exception that is stored and rethrown later.
                                            if (hasNonNullValue(object)) {
                                                ((org.omg.CORBA.portable.Streamable) r)
                                                    ._read(in);
                                            }
                                        }
                                        // The copy goes back into the array that was passed to
                                        // create, so the caller's array is overwritten in place.
                                        // If an exception stops the loop, earlier slots hold
                                        // copies and later slots still hold the originals.
                                        array[i] = r;
                                    }
                                }
                            }
                        }
                    }
    
                    // Strings are skipped in the first pass and read here, in array order, after
                    // every other value. The stream must therefore hold all String values after
                    // the other entries.
                    if (hasString) {
                        for (int i = 0; i < array.length; i++) {
                            if (array[i] instanceof String) {
                                array[i] = in.read_value();
                            }
                        }
                    }
                } catch (Exception e) {
                    setException(e);
                }
                setCompleted();
            }
        }
    }


    /*
     * Basic implementation that handles the waitForCompletion method.
     */
    private static abstract class AbstractCopier implements ObjectCopier {
        // initialized by init method
        protected org.omg.CORBA.ORB orb = null;
        protected ClassLoader classLoader = null;

        // the object to copy, replaced by the copy
        protected Object copy = null;

        // set when copying fails
        private Exception exception = null;
        private boolean incomplete = true;

        // initialized by init method
        private OutputStream outputStream = null;
        private boolean workStarted = false;
        private InputStream inputStream = null;

        protected AbstractCopier() {
        }
        
        /**
         * Handle initializing the ObjectCopier.
         * Sets up the orb,classloader,initial object and output stream. 
         * @param orb The orb the ObjectCopier will use to copy the object.
         * @param classLoader The class loader to use.
         * @param object The object to be copied.
         * @param out The outputstream that will be used to hold the representation of the object.
         * A null if only the read_value will be supported.
         */
        protected void init(org.omg.CORBA.ORB orb, ClassLoader classLoader, Object object, OutputStream out) {
            this.orb = orb;
            this.classLoader = classLoader;
            this.copy = object;
            this.outputStream = out;
        }

        /**
         * Create the InputStream one time when it is needed. 
         */
        protected final InputStream getInputStream()
        {
            // Built from the output stream on first use and reused afterwards. Returns null when
            // the copier was initialised without an output stream.
            if (null == inputStream){
                OutputStream out = getOutputStream();
                if (null != out)
                    inputStream = (InputStream)out.create_input_stream();
            }
            return inputStream; 
        }
        /**
         * Calls the doWork to handle creating the copy. Waits until completed and then 
         * checks to see if an exception was thrown during copying. Let the call know of
         * the exception if there was one.
         * 
         * @see ObjectCopier#waitForCompletion()
         */
        public final void waitForCompletion() throws Exception {
            // The work runs synchronously in the calling thread. Every waitUntilComplete here only
            // asserts that it has finished, and does nothing when assertions are disabled.
            doWork();
            waitUntilComplete();
            Exception ex = getException();
    
            if (null != ex) {
                // The same stored exception is thrown again on every later call, because doWork
                // does not run twice.
                throw ex;
            }
            
            if (Trc.enabled(Trc.MARSHAL)) Trc.info(Trc.FINEST,"Copying Done",CLASS,"waitForCompletion:178");
        }        
        
        /**
         * Subclass must implement this.
         */
        protected abstract void waitUntilComplete();
        
        /**
         * @return Returns the classLoader.
         */
        protected ClassLoader getClassLoader() {
            return classLoader;
        }
        


        
        /**
         * Waits for the completion before returning copy.
         * 
         * @see ObjectCopier#getCopy()
         */
        public Object getCopy() throws Exception {
            // Every call goes through waitForCompletion, but the copying itself is done only once.
            waitForCompletion();
            return copy;            
        }
  
        /**
         * @return Returns the copy Object.
         */
        protected final Object getCopyInternal() {
            return copy;
        }
        
        /**
         * @param copy The copy to set.
         */
        protected void setCopy(Object copy) {
            this.copy = copy;
        }
        
        
        /**
         * @param exception The exception to set.
         */
        protected void setException(Exception exception) {
            this.exception = exception;
        }
        
        /**
         * @return Returns the exception.
         */
        protected Exception getException() {
            return exception;
        }
        
        /**
         * Sets completed flag to true.
         */
        protected void setCompleted() {
           incomplete = false;
        }
        
        /**
         * @return boolean true if not completed.
         */
        protected boolean isIncomplete() {
            return incomplete;     
        }
        
        /* (non-Javadoc)
         * @see ObjectCopier#getOutputStream()
         */
        public OutputStream getOutputStream() {
            return outputStream;
        }        
        
        /**
         * Keeps track of if the copier has already started the copying process.
         * @return true if doWork should update the internal state and do the work.
         */
        protected boolean workToDo()
        {
            // The first call claims the work; every later call returns false.
            if (workStarted)
                return false;
            workStarted = true;
            return true;
        }    
        
        /**
         * Subclasses must implement this method to do the copying for 
         * the type of copier it is.
         */
        protected abstract void doWork();

    }     


    /*
     * A copier that writes the object to an output stream created by the orb
     * and reads the copy back from the matching input stream.
     */
    private static final class PortableObjectCopier extends AbstractObjectCopier {
        
        private PortableObjectCopier() {
        }
        
        /**
         * Initialize the ObjectCopier by creating an output stream and calling super.
         */
        final void init(org.omg.CORBA.ORB orb, ClassLoader classLoader, Object object, Class type) {
        	this.type = type;
            // Only an EncoderOutputStream gets the ORB's code sets, partner version and stream
            // format version 2. Streams of any other type are used as created.
            OutputStream prepared = (OutputStream)orb.create_output_stream();
            
            // Set up the code sets, partner version and stream format version 2
            // of the stream.
            if ( prepared instanceof EncoderOutputStream ) {
              ((EncoderOutputStream)prepared).setCodeSets(((com.ibm.rmi.corba.ORB)orb).getCharEncoding(), ((com.ibm.rmi.corba.ORB)orb).getWCharEncoding());
              ((EncoderOutputStream)prepared).setPartnerVersion(((com.ibm.rmi.corba.ORB)orb).getPartnerVersion());
              ((EncoderOutputStream)prepared).setStreamFormatVersion((byte)2);
            }
            
            init(orb,classLoader,object,prepared);
        }
        
        /**
         * Suports waiting for the the work to be completed.
         * @see ObjectCopierFactory.AbstractCopier#waitUntilComplete()
         */
        protected final void waitUntilComplete() {
            assert false == isIncomplete();
        }
        
        /**
         * Sets the class loader on the input stream and calls super.
         * @see ObjectCopierFactory.AbstractCopier#doWork()
         */
        protected final void doWork() {
            // The loader is set before super.doWork so that read_value resolves classes through
            // it. A null loader is passed on as it is.
            InputStream in = getInputStream();
            if (in instanceof EncoderInputStream)
                ((EncoderInputStream)in).setClassLoader(getClassLoader());
            super.doWork();    
        }
        
        /**
         * Cannot deep copy this object.
         * @see ObjectCopier#isDeepCopyAllowed()
         */
        public boolean isDeepCopyAllowed() throws Exception {
            // Copies made by this copier always pass through the ORB streams.
            return false;
        }
    }
       

    /*
     * A portable copier for arrays. Uses the array
     * reading mechanism of the stream.
     */
    private static final class PortableArrayCopier extends AbstractArrayCopier {

        private PortableArrayCopier() {
        }

        /**
         * Initialization of PortableArrayCopier by creating an output stream and calling super.
         */
        final void init(org.omg.CORBA.ORB orb, ClassLoader classLoader, Object[] array, Object[] holders, Class[] types) {
            // Same stream set-up as the portable object copier.
            OutputStream prepared = (OutputStream)orb.create_output_stream();
            
            // Set up the code sets, partner version and stream format version 2
            // of the stream.
            if ( prepared instanceof EncoderOutputStream ) {
              ((EncoderOutputStream)prepared).setCodeSets(((com.ibm.rmi.corba.ORB)orb).getCharEncoding(), ((com.ibm.rmi.corba.ORB)orb).getWCharEncoding());
              ((EncoderOutputStream)prepared).setPartnerVersion(((com.ibm.rmi.corba.ORB)orb).getPartnerVersion());
              ((EncoderOutputStream)prepared).setStreamFormatVersion((byte)2);
            }
            
            init(orb,classLoader,array,holders,prepared);
        }
        
        /**
         * Suports waiting for the the work to be completed.
         * @see ObjectCopierFactory.AbstractCopier#waitUntilComplete()
         */
        protected final void waitUntilComplete() {
            assert false == isIncomplete();
            
        }
        
        /**
         * The classLoader is used by the read_value.
         * @see ObjectCopierFactory.AbstractCopier#doWork()
         */
        protected final void doWork() {
            // Set before the array loop so every read_value in it uses this loader.
            InputStream in = getInputStream();
            if (in instanceof EncoderInputStream)
                ((EncoderInputStream)in).setClassLoader(getClassLoader());
            super.doWork();    
        }
        
        /**
         * Cannot deep copy this object.
         * @see ObjectCopier#isDeepCopyAllowed()
         */
        public boolean isDeepCopyAllowed() throws Exception {
            return false;
        }
    }





   
    /*
     * An object copier for use when orb is from IBM.
     * Uses the FastPathForCollocated to copy the object.
     */
    private static final class DeepObjectCopier extends AbstractObjectCopier {
        
        private DeepObjectCopier() {
        }
        
        /**
         * Same as super but no output stream is needed.
         */
        void init(org.omg.CORBA.ORB orb, ClassLoader classLoader, Object object, Class type) {
        	this.type = type;
            // No output stream is built, so getInputStream returns null for this copier. The deep
            // copy never reads from a stream.
            init(orb,classLoader,object,(OutputStream)null);
        }  
        
        /**
         * Uses the FastPathForCollocated deepCopy method to make the copy. 
         * @see ObjectCopierFactory.AbstractObjectCopier#doWork()
         */
        public final void doWork() {
            if (workToDo()) {
            	// A loader is pushed only when none is present, so an existing one is kept. The
            	// finally pop runs whether or not deepCopy succeeds.
            	try {
            		// Push the latest user-defined class loader if none is there
            		if (null == CDRReader.peekLUDCL())
                        CDRReader.pushLUDCL(CDRReader.latestUserDefinedLoader(),false);
            		
            		final boolean collocated = true;
            		
            		// the type argument is used to pick up the nearest superclass
                    IdentityHashtable table = new IdentityHashtable();
                    // A new identity table is used for each copy. The copied object replaces the
                    // original in copy, and type is passed through unchanged.
                    copy = FastPathForCollocated.deepCopy( copy, classLoader, orb, table, type, collocated);
                    // Unlike the other copiers, exceptions from deepCopy are not stored. They
                    // leave doWork directly and propagate out of waitForCompletion before
                    // completion is marked.
                    setCompleted();
            	} finally {
            		CDRReader.popLUDCL();
            	}
            }
            
        }
        
        /**
         * Supports waiting for the the work to be completed.
         * @see ObjectCopierFactory.AbstractCopier#waitUntilComplete()
         */
        protected final void waitUntilComplete() {
            assert false == isIncomplete();
            
        }
        
       /**
        * Can be deep copies
        *
        * @see ObjectCopier#isDeepCopyAllowed()
        */
        public boolean isDeepCopyAllowed() throws Exception {
            return true;
        }        
    }


    /*
     * A special case of deep copier for usage with arrays.
     * 
     * Simply iterates over the array and uses the FastPathForCollocated
     * to copy each serializable object. Objects that are not to be copied are
     * skipped. Streamable objects are copied by reading their value.
     */
    private static final class DeepObjectArrayCopier extends AbstractArrayCopier {
        
        private DeepObjectArrayCopier() {
        }
        

        /**
         * Copies each objects if its deep copyable. If not copyable objects are left alone.
         * @see ObjectCopierFactory.AbstractArrayCopier#doWork()
         */
        protected final void doWork() {
            if (workToDo()) {
                InputStream in = getInputStream();
                ClassLoader cl = getClassLoader();
                Object[] array = getCopyArray();
                Object[] holders = getHolders();
                org.omg.CORBA.ORB orb = getOrb();

                // One table serves every element, so the same instance appearing in several slots
                // is copied against the same table.
                IdentityHashtable ihash = new IdentityHashtable();
                
                try {
                    for (int i=0 ; i<array.length ; i++) {
                        Object object = array[i];
    
                        if (object != null) {
                            if (!(object instanceof org.omg.CORBA.SystemException)
                                    && !(object instanceof java.rmi.Remote)) {
                                if (!(object instanceof org.omg.CORBA.Object)) {
                                    if (null != cl || !doPassByReference(object,orb)) {
    
                                        Object r = null;
                                        // Strings are Serializable and are deep copied here like
                                        // any other value, so this copier needs no second pass for
                                        // them.
                                        if (object
                                                        instanceof java.io.Serializable) {
                                            // A loader is pushed only when none is on the stack,
                                            // so an existing one is kept. The pop in finally runs
                                            // for each element, also when deepCopy throws.
                                            try {
                                            	// Push the latest user-defined class loader if none is there
                                                if ( null == CDRReader.peekLUDCL() )
                                                  CDRReader.pushLUDCL(CDRReader.latestUserDefinedLoader(),false);
                                                
                                                // need additional type argument to pick up nearest superclass
                                                if (types == null){
                                                    r = FastPathForCollocated.deepCopy( object, cl, orb, ihash, null, true );
                                                }
                                                else {
                                                    // When types is given it is indexed with the array
                                                    // index, so it must be at least as long as the
                                                    // array.
                                                    r = FastPathForCollocated.deepCopy( object, cl, orb, ihash, types[i], true );
                                                }
                                            } finally {
                                            	// don't let the LUDCL get out of whack
                                            	CDRReader.popLUDCL();
                                            }
                                        } else {
                                            // Same holder rule as in the portable array copier. A
                                            // non-Serializable Streamable is still read from the
                                            // stream, which is why init builds an output stream
                                            // here.
                                            if (null != holders
                                                            && i < holders.length
                                                            && null != holders[i]) {
                                                r = holders[i];
                                            } else {
                                                java.lang.Class clazz =
                                                	object.getClass();
                                                if (null != cl) {
                                                    clazz =
                                                        Class.forName(
                                                                      clazz.getName(),
                                                                      false,
                                                                      cl);
                                                }
                                                r = clazz.newInstance();
                                            }
    
                                            if (hasNonNullValue(object)) {
                                                ((org.omg.CORBA.portable.Streamable)r)._read(in);
                                            }
                                            
                                        }
                                        // Stored in place in the caller's array, as in the
                                        // portable array copier.
                                        array[i] = r;                                        
                                    } 
                                } 
                            }
                        }
                    }
                } catch (Exception e) {
                    setException(e);
                }
                setCompleted();  
            }
        }
        
        /* (non-Javadoc)
         * @see ObjectCopierFactory.AbstractArrayCopier#init(org.omg.CORBA.ORB, java.lang.ClassLoader, java.lang.Object[], java.lang.Object[], java.lang.Class[])
         */
        public void init(
            org.omg.CORBA.ORB orb,
            ClassLoader classLoader,
            Object[] array,
            Object[] holders,
            Class[] types) {
        	// The per-element types are stored before the shared init so doWork can index them.
        	this.types = types;
            // Same stream set-up as the portable copiers. The stream is needed for Streamable
            // elements read through holders.
            OutputStream prepared =
                (OutputStream) orb.create_output_stream();

            // Set up the code sets, partner version and stream format version 2
            // of the stream.
            if (prepared instanceof EncoderOutputStream) {
                ((EncoderOutputStream) prepared).setCodeSets(
                    ((com.ibm.rmi.corba.ORB) orb).getCharEncoding(),
                    ((com.ibm.rmi.corba.ORB) orb).getWCharEncoding());
                ((EncoderOutputStream) prepared).setPartnerVersion(
                    ((com.ibm.rmi.corba.ORB) orb).getPartnerVersion());
                ((EncoderOutputStream) prepared).setStreamFormatVersion(
                    (byte) 2);
            }
            init(orb, classLoader, array, holders, prepared);
        }

        /**
         * Supports waiting for the the work to be completed.
         * @see ObjectCopierFactory.AbstractCopier#waitUntilComplete()
         */
        protected void waitUntilComplete()
        {
            assert false == isIncomplete();
        }
        
        /**
         * Can be deep copies.
         * @see ObjectCopier#isDeepCopyAllowed()
         */
        public boolean isDeepCopyAllowed() throws Exception {
            return true;
        }        
    }
    

}
