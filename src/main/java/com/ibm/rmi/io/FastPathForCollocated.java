/*
 * Makes deep copies of object graphs in memory, loading each copied class again through a given
 * ClassLoader. deepCopy tries quickCopy first and otherwise calls doCopy. doCopy sends enums,
 * common collections, remote references, arrays, externalizable objects and serializable objects
 * down separate paths, and these recurse back into doCopy for nested values. The copies map, keyed
 * by source object, is shared by the whole recursion, so shared and cyclic references get a single
 * copy; serializable, externalizable and collection copies are registered before they are filled.
 * Custom writeObject/readObject and writeExternal/readExternal methods run against per-thread IIOP
 * streams held in a MarshallingContext, and a failed copy is retried by writing the object to an
 * ORB stream and reading it back.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.DataValueReader;
import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;
import com.ibm.rmi.util.ClassCache;
import com.ibm.rmi.util.IdentityHashtable;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.ProxyUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.rmi.Remote;
import java.security.AccessController;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.ORB;

import sun.security.action.GetBooleanAction;

public final class FastPathForCollocated {

  /**
   * Class name used as the source tag in every trace call.
   */
  private static final String CLASS = FastPathForCollocated.class.getName();

  /**
   * Decides which DeepCopier instance is used and whether invokeWriteAndReadObjects tries its
   * in-place collection copy; isVMDeepCopySupported returns false.
   */
  private static final boolean isJ9VM = FastPathForCollocated.isVMDeepCopySupported();

  /**
   * Field-by-field copier behind writeNonStaticNonTransientFields. It is used for class levels
   * without custom serialization methods and for the own fields of collection copies.
   */
  private static final DeepCopier copier = DeepCopier.getInstance(isJ9VM);

  private static final DeepCopier reflectCopier = new ReflectionDeepCopier();

  /**
   * Holds each thread's reusable MarshallingContext; only the first context a thread creates is
   * stored here.
   */
  private static final ThreadLocal<MarshallingContext> THREAD_LOCAL_STREAMS = new ThreadLocal<>();

  /**
   * Read once at class load from the com.ibm.CORBA.DeepCopyVector system property inside a
   * privileged action. Vector joins the directly cloned collections only when the property is
   * true; otherwise it takes the general descriptor path like any other serializable class.
   */
  private static boolean deepCopyVector = ((Boolean)AccessController.doPrivileged(new GetBooleanAction("com.ibm.CORBA.DeepCopyVector"))).booleanValue();

  // Immutable values are shared, already copied objects come from the map and
  // date/time/time zone values use their serializers; null means a full copy is needed.
  private static Object quickCopy(Object source, Map copies) {
    // The class is looked up separately for tracing because source may still be null at this
    // point.
    if (Trc.enabled(Trc.MARSHAL)) {
      Class tracedClass = null;
      if (source != null) {
        tracedClass = source.getClass();
      }
      Trc.begin(Trc.FINER, CLASS, "quickCopy src: " + tracedClass);
    }
    if (null == source)
      return null;
    Class sourceClass = source.getClass();
    // Only exact classes match, so a subclass of BigDecimal or BigInteger is not shared and takes
    // the full copy path. Matching values are returned without a map entry.
    if ((sourceClass == String.class) || (sourceClass == Float.class) || (sourceClass == Double.class) || (sourceClass == Character.class) || (sourceClass == Short.class) || (sourceClass == Byte.class) || (sourceClass == Integer.class) || (sourceClass == Long.class) || (sourceClass == Boolean.class) || (sourceClass == BigDecimal.class) || (sourceClass == BigInteger.class)) {
      return source;
    }

    // A hit means this object was already reached earlier in the graph, so the earlier copy is
    // reused and shared references stay shared in the copy.
    Object copy = copies.get(source);
    if (copy != null) {
      if (Trc.enabled(Trc.MARSHAL)) Trc.complete(Trc.FINER, "Destination object found in map.", CLASS, "quickCopy:251");
      return copy;
    }
    try {
      // Returns null for any class outside the date and time classes, and for a Timestamp its
      // serializer rejects, which sends the caller on to doCopy.
      copy = copySerializerClasses(sourceClass, source);
      if (copy == null) {
        return copy;
      }
      if (Trc.enabled(Trc.MARSHAL)) Trc.info(Trc.FINER, "dest : " + copy + " src : " + source, CLASS, "quickCopy:260");
      // Registered so a second reference to the same date object maps to this same copy.
      copies.put(source, copy);
    }
    catch (Exception e) {
      // A failing serializer is only logged; copy is still null then, so the caller falls back to
      // doCopy.
      if (Trc.enabled()) Trc.warn(e, CLASS, "quickCopy:266");
    }
    return copy;
  }

  /**
   * Public entry point: returns null for null, the shared or serializer-built copy from quickCopy,
   * or else the full copy from doCopy. Callers pass one copies map for a whole call so that
   * references across values are preserved. runValidation enables the validation callbacks
   * collected during readObject.
   */
  public static Object deepCopy(Object source, ClassLoader loader, ORB orb, Map copies, Class expectedType, boolean runValidation) {
    Object copy = null;
    if (source == null) {
      return copy;
    }

    copy = quickCopy(source, copies);
    if (copy == null) {
      copy = doCopy(source, loader, orb, copies, expectedType, runValidation);
    }
    return copy;
  }

  /**
   * Full copy without the quickCopy checks; the branches are tried in order and the first that
   * matches returns. Any exception, including a MARSHAL raised inside the try, is caught at the
   * end. The object is then copied through ORB serialization instead, and only if that also fails
   * is a MARSHAL thrown with the first error's message and the fallback error as cause.
   */
  public static Object doCopy(Object source, ClassLoader loader, ORB orb, Map copies, Class expectedType, boolean runValidation)
  {
    if (Trc.enabled(Trc.MARSHAL)) Trc.begin(Trc.FINER, CLASS, "doCopy");
    Object copy = null;
    if (source == null) {
      return copy;
    }
    boolean serializable = false;
    Class sourceClass = source.getClass();
    String className = sourceClass.getName();
    try
    {
      // Enum constants are not copied; the constant with the same name is looked up in the target
      // class so that identity comparisons with that enum keep working.
      if ((source instanceof Enum)) {
        Object enumCopy = processEnum(source, loader);
        if (Trc.enabled(Trc.MARSHAL)) Trc.complete(Trc.FINER, "Its Enum", CLASS, "doCopy:315");
        return enumCopy;
      }
      // Exactly these classes, not their subclasses, are rebuilt element by element by cloneAList.
      if ((sourceClass == LinkedList.class) || (sourceClass == ArrayList.class) || ((deepCopyVector) && (sourceClass == Vector.class)) || (sourceClass == HashMap.class) || (sourceClass == Hashtable.class) || (sourceClass == LinkedHashMap.class) || (sourceClass == HashSet.class) || (sourceClass == LinkedHashSet.class))
      {
        Object collectionCopy = cloneAList(source, loader, orb, copies, expectedType, null);
        if (Trc.enabled(Trc.MARSHAL)) Trc.complete(Trc.FINER, "Its collection", CLASS, "doCopy:334");
        return collectionCopy;
      }

      // Remote references, CORBA object references and Class objects are not copied field by
      // field; they are reconnected or re-read for the target loader.
      if (((source instanceof Remote)) || ((source instanceof org.omg.CORBA.Object)) || (sourceClass == Class.class))
      {
        Object specialCopy = copyUsingOldMethod(source, orb, loader, expectedType);
        if (Trc.enabled(Trc.MARSHAL)) Trc.complete(Trc.FINER, "Its special case, copied using old method", CLASS, "doCopy:347");
        return specialCopy;
      }

      if (Trc.enabled(Trc.MARSHAL)) Trc.info(Trc.FINER, "Shorter copy path isn't available for this type of class", sourceClass, CLASS, "doCopy");

      // Arrays are resolved through the target loader first so the new array has the component
      // type the receiver sees. If that yields no array class, the code continues on to the
      // descriptor path.
      if (sourceClass.isArray()) {
        Class targetArrayClass = getTargetClass(loader, sourceClass);
        if ((targetArrayClass != null) && (targetArrayClass.isArray())) {
          Class componentType = targetArrayClass.getComponentType();
          if (Trc.enabled(Trc.MARSHAL)) Trc.info(Trc.FINER, "Its an array", CLASS, "doCopy:369 ");
          Object arrayCopy;
          if (componentType.isPrimitive()) {
            arrayCopy = copyPrimitiveArrays(componentType, source);
            // The array is registered only after all of its elements have been copied.
            copies.put(source, arrayCopy);
          } else {
            arrayCopy = copyObjectArray(componentType, source, copies, loader, orb, componentType);

            copies.put(source, arrayCopy);
          }
          if (Trc.enabled(Trc.MARSHAL)) Trc.complete(Trc.FINER, CLASS, "doCopy:382 ");
          return arrayCopy;
        }
      }

      Class targetClass = null;
      // Descriptor of the sender's class; its writeReplace and readResolve flags decide whether a
      // target class is loaded at all.
      ObjectStreamClass sourceDesc = ObjectStreamClass.lookup(sourceClass, true);
      ObjectStreamClass targetDesc;
      // With writeReplace and no readResolve, the replacement decides the result type. So no
      // target class is loaded, targetDesc and targetClass stay null, and the check further down
      // takes the writeReplace path.
      if ((sourceDesc.hasWriteReplace()) && (!sourceDesc.hasReadResolve()))
      {
        if (Trc.enabled(Trc.MARSHAL)) Trc.info(Trc.FINER, "hasWriteReplace", sourceClass, CLASS, "doCopy");
        targetDesc = null;
      }
      else {
        targetClass = getTargetClass(loader, sourceClass);
        if (Trc.enabled(Trc.MARSHAL)) Trc.info(Trc.FINER, targetClass.getName(), CLASS, "doCopy:403 ");
        if (targetClass == sourceClass)
          targetDesc = sourceDesc;
        else {
          // A different Class object means the target loader supplies its own version, whose
          // descriptor is built for the partner ORB version.
          targetDesc = ObjectStreamClass.lookup(targetClass, PartnerVersionUtil.getORB_MAJOR(), PartnerVersionUtil.getORB_MINOR());
        }
        // Both versions must agree on serialVersionUID; otherwise the IOException is caught below
        // and the object goes to the ORB serialization fallback.
        long sourceUID = sourceDesc.getSerialVersionUID(false);
        long targetUID = targetDesc.getSerialVersionUID(false);
        if (sourceUID != targetUID) {
          throw new IOException("Mismatched serialization UIDs : Source (SUID = " + sourceUID + ")  whereas Target (SUID = " + targetUID + ") ");
        }
      }

      // An array reaches this point only when the first array check got no array class from the
      // loader; targetClass is null on the writeReplace path, so that path skips this.
      if (targetClass != null && targetClass.isArray()) {
        Class componentType = targetClass.getComponentType();
        if (Trc.enabled(Trc.MARSHAL)) Trc.info(Trc.FINER, "Its an array", CLASS, "doCopy:427 ");
        if (componentType.isPrimitive()) {
          copy = copyPrimitiveArrays(componentType, source);
          copies.put(source, copy);
        } else {
          copy = copyObjectArray(componentType, source, copies, loader, orb, componentType);
          copies.put(source, copy);
        }
      } else {
        if (targetDesc != null)
        {
          // Externalizable copies are allocated empty and mapped before writeExternal and
          // readExternal run, so a reference back to the source met during the copy resolves to
          // this object.
          if (targetDesc.isExternalizable())
          {
            Object externalCopy = ExternalizableFactory.allocateNewExternalizableObject(targetClass, targetDesc);

            copies.put(source, externalCopy);
            Object result = invokeWriteAndReadExternalMethods(source, externalCopy, sourceDesc, targetDesc, orb, copies, loader);

            if (Trc.enabled(Trc.MARSHAL)) Trc.complete(Trc.FINER, "Its Externalizable object", CLASS, "doCopy:451");
            return result;
          }
          serializable = targetDesc.isSerializable();
          // A plain java.lang.Object is let through; with serializable false the state copy below
          // is skipped and the new instance is returned as is.
          if ((!serializable) && (!className.equals("java.lang.Object")))
          {
            throw new MARSHAL(className + " is not Serializable and not Externalizable", 1229125874, CompletionStatus.COMPLETED_NO);
          }

          // The instance is created for the target class and registered before any field is
          // copied, so cycles that lead back to source end at this object.
          copy = SunSerializableFactory.INSTANCE.createSerializable(targetClass, targetDesc);

          copies.put(source, copy);
        }
        // When targetDesc is null the first operand is already true, so the second is never
        // evaluated. The placeholder entry is removed because the result will be the replacement
        // or resolved object, which is then mapped to source instead.
        if ((sourceDesc.hasWriteReplace()) || (targetDesc.hasReadResolve()))
        {
          copies.remove(source);
          Object replaced = invokeWriteReplaceAndReadResolveMethods(sourceDesc, targetDesc, source, loader, orb, copies, runValidation);

          copies.put(source, replaced);
          if (Trc.enabled(Trc.MARSHAL)) Trc.complete(Trc.FINER, "It has WriteReplace/ReadResolve", CLASS, "doCopy:482 ");
          return replaced;
        }
        // Copies state one class level at a time through writeObject/readObject or the field
        // copier; the returned object becomes the result.
        if (serializable) {
          if (Trc.enabled(Trc.MARSHAL)) Trc.complete(Trc.FINER, "Serializable, invoke write/read", CLASS, "doCopy:491 ");
          copy = invokeWriteAndReadObjects(source, copy, sourceDesc, targetDesc, orb, copies, loader, runValidation);
        }
      }
    }
    catch (Exception e)
    {
      if (Trc.enabled(Trc.MARSHAL)) Trc.info(Trc.FINER, e, CLASS, "deepCopy:502");
      try {
        // The entry for source may point to a half-filled object, so it is removed before the
        // fallback, which maps source to its own result.
        copies.remove(source);
        return copyUsingORBSerialization(null, source, loader, copies, orb);
      }
      catch (Exception fallbackException) {
        MARSHAL marshal = new MARSHAL(e.getMessage(), 1229125809, CompletionStatus.COMPLETED_NO);

        marshal.initCause(fallbackException);
        throw marshal;
      }
    }
    if (Trc.enabled(Trc.MARSHAL)) Trc.complete(Trc.FINER, CLASS, "doCopy:518 ");
    return copy;
  }

  /**
   * Copies the SQL Timestamp, Time and Date classes, java.util.Date and TimeZone through each
   * one's serializer, using getTargetObject to build the copy. Classes are compared exactly, so
   * any other class returns null and is copied the normal way.
   */
  private static Object copySerializerClasses(Class sourceClass, Object source)
    throws Exception
  {
    Object copy = null;
    if (Trc.enabled(Trc.MARSHAL)) Trc.begin1(Trc.FINER, "Class : " + sourceClass, CLASS, "copySerializerClasses:530");
    if (sourceClass == Timestamp.class) {
      TimestampSerializer timestampSerializer = TimestampSerializer.getInstance();
      // A Timestamp the serializer cannot handle leaves copy null, so it is copied by doCopy
      // instead.
      if (TimestampSerializer.canMarshall((short)6144, source))
        copy = timestampSerializer.getTargetObject((Timestamp)source);
    }
    else if (sourceClass == Time.class) {
      copy = TimeSerializer.getInstance((short)6144).getTargetObject((Time)source);
    }
    else if (sourceClass == Date.class)
      copy = SqlDateSerializer.getInstance((short)6144).getTargetObject((Date)source);
    else if (sourceClass == java.util.Date.class)
      copy = DateSerializer.getInstance().getTargetObject((java.util.Date)source);
    else if (sourceClass == TimeZone.class) {
      copy = new TimeZoneSerializer().getTargetObject((TimeZone)source);
    }
    if (Trc.enabled(Trc.MARSHAL)) Trc.complete(Trc.FINER, " Object " + copy, CLASS, "copySerializerClasses:555");
    return copy;
  }

  /**
   * Resolves the constant by name in the declaring class loaded through loader. getDeclaringClass
   * is used because a constant with a body has its own anonymous subclass. Enum.valueOf throws
   * IllegalArgumentException if the target version lacks that name, and doCopy turns that into the
   * ORB fallback.
   */
  private static Object processEnum(Object source, ClassLoader loader) throws Exception {
    String enumName = ((Enum)source).name();
    Class targetClass = getTargetClass(loader, ((Enum)source).getDeclaringClass());
    if ((Trc.enabled(Trc.MARSHAL)) || (Trc.enabled(Trc.CLASSLOADER))) {
      Trc.info(Trc.FINER, CLASS, "processEnum:567Declaring class of enum: " + targetClass.getName() + " enumName: " + enumName);
    }
    return Enum.valueOf(targetClass, enumName);
  }

  /**
   * Finds the class of the same name for the receiving side. It uses ClassCache when a loader is
   * given, and otherwise, or on a cache miss, Util.loadClass with the source class's codebase. A
   * ClassNotFoundException becomes a MARSHAL with the original as cause. With a null loader the
   * cache is skipped and Util.loadClass receives null.
   */
  private static Class getTargetClass(ClassLoader loader, Class sourceClass) {
    if ((Trc.enabled(Trc.MARSHAL)) || (Trc.enabled(Trc.CLASSLOADER))) Trc.begin2(Trc.FINER, sourceClass, loader, CLASS, "getTargetClass:580");
    String className = sourceClass.getName();
    Class targetClass = null;
    if (loader != null)
      targetClass = ClassCache.get(className, loader);
    if (targetClass == null) {
      String codebase = Util.getCodebase(sourceClass);
      try {
        targetClass = Util.loadClass(className, codebase, loader);
      }
      catch (ClassNotFoundException e) {
        MARSHAL marshal = new MARSHAL(e.getMessage(), 1229125808, CompletionStatus.COMPLETED_NO);

        marshal.initCause(e);
        throw marshal;
      }
    }
    return targetClass;
  }


  /**
   * Copies the serializable fields of one class level from source into target through the shared
   * copier and returns whatever the copier returns. A ClassNotFoundException, and every other
   * exception including unchecked ones, is wrapped in a MARSHAL with its own minor code and the
   * cause kept, so callers see one exception type.
   */
  public static Object writeNonStaticNonTransientFields(Object source, Object target, ClassLoader loader, ORB orb, Map copies, Class expectedType, ObjectStreamClass sourceDesc, ObjectStreamClass targetDesc)
    throws IOException
  {
    Object result = null;
    try {
      result = copier.performDeepCopy(source, target, loader, orb, copies, expectedType, sourceDesc, targetDesc);
    }
    catch (ClassNotFoundException e) {
      MARSHAL marshal = new MARSHAL(e.getMessage(), 1229125808, CompletionStatus.COMPLETED_NO);

      marshal.initCause(e);
      throw marshal;
    }
    catch (Exception e) {
      MARSHAL marshal = new MARSHAL(e.getMessage(), 1229125809, CompletionStatus.COMPLETED_NO);

      marshal.initCause(e);
      throw marshal;
    }
    return result;
  }

  /**
   * Returns false, which fixes isJ9VM, and with it the DeepCopier instance, for the life of the
   * class.
   */
  static boolean isVMDeepCopySupported() {
    return false;
  }

  /**
   * Copies the three special kinds by reconnecting or re-reading them. A remote object goes
   * through Utility.autoConnect. A CORBA object is copied by ProxyUtil only when a loader is
   * given, and that result replaces the Remote one if the source is both. A CORBA object with a
   * null loader that is not Remote yields null.
   */
  private static Object copyUsingOldMethod(Object source, ORB orb, ClassLoader loader, Class expectedType) throws Exception
  {
    Object copy = null;
    if ((source instanceof Remote))
      copy = Utility.autoConnect(source, orb, loader, expectedType, true);
    if (((source instanceof org.omg.CORBA.Object)) && (loader != null)) {
      copy = ProxyUtil.copyCORBAObject(source, orb, loader, expectedType);
    }

    // A Class is written and read back through a new ORB stream whose reader uses loader, so the
    // copy is that loader's version of the class.
    if ((source instanceof Class))
    {
      EncoderOutputStream encoderOut = (EncoderOutputStream)orb.create_output_stream();

      encoderOut.setCodeSets(((com.ibm.CORBA.iiop.ORB)orb).getCharEncoding(), ((com.ibm.CORBA.iiop.ORB)orb).getWCharEncoding());

      encoderOut.setPartnerVersion(((com.ibm.CORBA.iiop.ORB)orb).getPartnerVersion());

      encoderOut.setStreamFormatVersion((byte)2);
      encoderOut.write_value((Serializable)source);
      EncoderInputStream encoderIn = (EncoderInputStream)encoderOut.create_input_stream();

      encoderIn.setClassLoader(loader);
      copy = encoderIn.read_value();
    }

    return copy;
  }

  /**
   * Makes a same-length copy with System.arraycopy; the branch is chosen by componentType, which
   * must match the runtime type of array or the cast fails. For example, an int[] holding 1, 2, 3
   * yields a new int[3] holding 1, 2, 3. Primitive values need no recursion, so the copies map is
   * not consulted.
   */
  private static Object copyPrimitiveArrays(Class componentType, Object array) {
    Object copy = null;
    if (componentType == Integer.TYPE) {
      int[] sourceInts = (int[])array;
      int[] copyInts = new int[((int[])array).length];
      System.arraycopy(array, 0, copyInts, 0, sourceInts.length);

      copy = copyInts;
    } else if (componentType == Long.TYPE) {
      long[] sourceLongs = (long[])array;
      long[] copyLongs = new long[((long[])array).length];
      System.arraycopy(array, 0, copyLongs, 0, sourceLongs.length);
      copy = copyLongs;
    } else if (componentType == Float.TYPE) {
      float[] sourceFloats = (float[])array;
      float[] copyFloats = new float[((float[])array).length];
      System.arraycopy(array, 0, copyFloats, 0, sourceFloats.length);
      copy = copyFloats;
    } else if (componentType == Double.TYPE) {
      double[] sourceDoubles = (double[])array;
      double[] copyDoubles = new double[((double[])array).length];
      System.arraycopy(array, 0, copyDoubles, 0, sourceDoubles.length);
      copy = copyDoubles;
    } else if (componentType == Character.TYPE) {
      char[] sourceChars = (char[])array;
      char[] copyChars = new char[((char[])array).length];
      System.arraycopy(array, 0, copyChars, 0, sourceChars.length);
      copy = copyChars;
    } else if (componentType == Byte.TYPE) {
      byte[] sourceBytes = (byte[])array;
      byte[] copyBytes = new byte[((byte[])array).length];
      System.arraycopy(array, 0, copyBytes, 0, sourceBytes.length);
      copy = copyBytes;
    } else if (componentType == Short.TYPE) {
      short[] sourceShorts = (short[])array;
      short[] copyShorts = new short[((short[])array).length];
      System.arraycopy(array, 0, copyShorts, 0, sourceShorts.length);
      copy = copyShorts;
    } else if (componentType == Boolean.TYPE) {
      boolean[] sourceBooleans = (boolean[])array;
      boolean[] copyBooleans = new boolean[((boolean[])array).length];
      System.arraycopy(array, 0, copyBooleans, 0, sourceBooleans.length);
      copy = copyBooleans;
    }
    return copy;
  }

  /**
   * Fills a new array slot by slot. Nulls stay null, immutable and date values come from
   * quickCopy, and other elements go through doCopy with the component type as expected type and
   * validation off. Length and order are kept, and the caller registers the array in copies after
   * this returns.
   */
  private static Object copyObjectArray(Class componentType, Object array, Map copies, ClassLoader loader, ORB orb, Class elementType)
    throws Exception
  {
    boolean resized = false;
    Object[] sourceArray = (Object[])array;
    int length = sourceArray.length;
    // Created with the target component type so the array can hold elements loaded through the
    // receiving loader.
    Object[] copyArray = (Object[])Array.newInstance(componentType, length);

    ObjectStreamClass elementDesc = null;

    for (int index = 0; index < length; index++) {
      if (sourceArray[index] == null)
      {
        continue;
      }
      copyArray[index] = quickCopy(sourceArray[index], copies);
      if (copyArray[index] != null)
      {
        continue;
      }
      if (!resized)
      {
        // let the identity map grow once for all elements of this array
        if (copies.getClass() == IdentityHashtable.class)
          ((IdentityHashtable)copies).resizeIndicator(length);
        resized = true;
      }

      // The descriptor is looked up again only when the element class differs from the previous
      // one; for elements of classes A, A, B the lookups happen at index 0 and index 2.
      if (null == elementDesc)
        elementDesc = ObjectStreamClass.lookup(sourceArray[index].getClass(), true);
      else if (elementDesc.getType() != sourceArray[index].getClass())
        elementDesc = ObjectStreamClass.lookup(sourceArray[index].getClass(), true);
      copyArray[index] = doCopy(sourceArray[index], loader, orb, copies, componentType, false);
    }

    return copyArray;
  }

  /**
   * Copies a serializable object one class level at a time, in the same order as Java
   * serialization. Each source class is paired with the target class of the same name, and each
   * pair is handled by whether writeObject and readObject exist. Callbacks gathered from
   * readObject calls wait on callbackStack until the most derived level. The method returns copy,
   * or on the in-place collection path the collection built by cloneAList.
   */
  private static Object invokeWriteAndReadObjects(Object source, Object copy, ObjectStreamClass sourceDesc, ObjectStreamClass targetDesc, ORB orb, Map copies, ClassLoader loader, boolean runValidation)
    throws Exception
  {
    if (Trc.enabled(Trc.MARSHAL)) Trc.begin(Trc.FINER, CLASS, "invokeWriteAndReadObjects:762");
    ObjectStreamClass currentSourceDesc = sourceDesc;
    // validation callbacks are run once the most derived class has been read
    ObjectStreamClass validatingDesc = runValidation ? currentSourceDesc : null;
    ObjectStreamClass currentTargetDesc = targetDesc;

    Stack<ObjectStreamClass> sourceDescs = new Stack<>();
    Stack<ObjectStreamClass> targetDescs = new Stack<>();
    Stack<Vector<Object>> callbackStack = new Stack<>();

    // pair every serializable source class with the target class of the same name
    while (true) {
      // Walks up the target hierarchy until it finds a class with the source class's name; if none
      // matches, currentTargetDesc ends as null.
      if (currentTargetDesc != null && !currentSourceDesc.getName().equals(currentTargetDesc.getName())) {
        currentTargetDesc = currentTargetDesc.getSuperclass();
        continue;
      }
      // A source level with no counterpart is skipped unless isCustomMarshaled is true, in which
      // case NO_IMPLEMENT is thrown because its custom data has no class to read it.
      if ((currentTargetDesc == null) && (currentSourceDesc.isCustomMarshaled()))
      {
        String message = "The sender's class " + RepositoryId.createForJavaType(currentSourceDesc.forClass()) + " is not present on the local classpath, and the class is not marked as truncatable, so it cannot be unmarshaled.";

        throw new NO_IMPLEMENT(message, 1330446337, CompletionStatus.COMPLETED_NO);
      }

      // Derived levels are pushed first, so popping yields the topmost serializable superclass
      // first. For C extends B extends A, with A through C serializable, the pushes are C, B, A
      // and the copy runs A, B, C.
      if (currentTargetDesc != null) {
        sourceDescs.push(currentSourceDesc);
        targetDescs.push(currentTargetDesc);
      }

      currentSourceDesc = currentSourceDesc.getSuperclass();

      // The search restarts from the most derived target class for each source level, so the
      // pairing works by name even if the target hierarchy differs.
      currentTargetDesc = targetDesc;

      // Stops at the first non-serializable superclass; the fields of that class and its
      // superclasses are not copied.
      if ((currentSourceDesc == null) || (!currentSourceDesc.isSerializable()))
      {
        break;
      }
    }

    // copy class by class, starting with the topmost serializable superclass
    while (!sourceDescs.empty())
    {
      MarshallingContext context = null;
      ObjectStreamClass classSourceDesc;
      ObjectStreamClass classTargetDesc;
      try {
        classSourceDesc = sourceDescs.pop();

        classTargetDesc = targetDescs.pop();

        boolean hasWriteObject = classSourceDesc.hasWriteObjectMethod();

        boolean hasReadObject = classTargetDesc.hasReadObjectMethod();

        // Both custom methods exist: writeObject fills the context's stream, then readObject on
        // the copy reads it back, with the write side's markers and bytes handed across.
        if ((hasWriteObject) && (hasReadObject))
        {
          if (Trc.enabled(Trc.MARSHAL)) Trc.info(Trc.FINER, "Both writeObject and readObject are present", CLASS + "invokeWriteAndReadObjects" + ":817");

          Class type = classSourceDesc.getType();
          // Only when isJ9VM is set can one of these collection types be rebuilt by cloneAList
          // into a new collection instance. If that returns a result, the loop moves on to the
          // next level without running writeObject/readObject.
          if ((isJ9VM) && ((type == LinkedList.class) || (type == ArrayList.class) || ((deepCopyVector) && (type == Vector.class)) || (type == HashMap.class) || (type == Hashtable.class) || (type == LinkedHashMap.class) || (type == HashSet.class) || (type == LinkedHashSet.class)))
          {
            if (Trc.enabled(Trc.MARSHAL)) Trc.complete(Trc.FINER, "Custom collection " + type, CLASS, "invokeWriteAndReadObjects:831");
            Serializable collectionCopy = SunSerializableFactory.INSTANCE.createCollectionSerializable(copy.getClass(), targetDesc);

            if (collectionCopy != null) {
              copies.put(source, collectionCopy);
              try {
                copy = cloneAList(source, loader, orb, copies, classSourceDesc.getType(), collectionCopy);

                if (copy != null)
                  continue;
                copy = collectionCopy;
              }
              catch (Exception e)
              {
                // If cloning fails, source is mapped back to copy and the writeObject/readObject
                // route below is used.
                copies.put(source, copy);
                if (Trc.enabled(Trc.MARSHAL)) Trc.info(Trc.FINER, e, CLASS, "Custom collection copy for " + type + "failed", CLASS, "invokeWriteAndReadObjects:851");
              }
            }
          }

          // Gets this thread's context, or a fresh one if an outer copy is still using it; the
          // finally block below resets it.
          context = MarshallingContext.getMarshallingContect(orb);
          if (context.out == null) {
            context.out = EncoderOutputStream.getCollocatedStream(orb);
          }
          IIOPOutputStream writeStream = invokeWriteObjectMethod(context, classSourceDesc, source, copy, classTargetDesc, orb, copies, loader, false);

          HashMap markers = writeStream.getMapOfMarkers();
          CustomByteArrayOutputStream customOutputStream = writeStream.getCustomOutputStream();

          if ((classTargetDesc != null) && (classTargetDesc.isSerializable()) && (classTargetDesc.getName().equals(classSourceDesc.getName())))
          {
            byte[] bytes = null;
            if (customOutputStream != null) {
              bytes = customOutputStream.getByteArray();
            }
            // Validation runs only at the most derived level; lower levels just push their
            // callbacks.
            invokeReadObjectMethod(context, bytes, classTargetDesc, copy, orb, markers, copies, loader, writeStream, source, classSourceDesc, validatingDesc == classSourceDesc, callbackStack);
          }
        }
        else if ((!hasWriteObject) && (!hasReadObject))
        {
          if (Trc.enabled(Trc.MARSHAL)) Trc.info(Trc.FINER, "Niether readObject present, nor writeObject present", CLASS + "invokeWriteAndReadObjects" + ":948");
          // Neither custom method exists, so fields are copied directly. copy is reassigned
          // because later levels continue with the object the copier returns.
          copy = writeNonStaticNonTransientFields(source, copy, loader, orb, copies, source.getClass(), classSourceDesc, classTargetDesc);

          // At the most derived level, callbacks pushed by lower levels' readObject calls are
          // merged and run against a new input stream bound to the copy and the source.
          if (classSourceDesc == validatingDesc) {
            Vector<Object> callbacks = new Vector<>();
            while (!callbackStack.isEmpty()) {
              for (Object callback : callbackStack.pop()) {
                callbacks.add(callback);
              }
            }
            if (!callbacks.isEmpty()) {
              EncoderInputStream encoderIn = (EncoderInputStream)EncoderOutputStream.getCollocatedStream(orb).create_input_stream();

              encoderIn.setClassLoader(loader);
              IIOPInputStream iiopIn = JDKBridge.createInputStream();
              iiopIn.setOrbStream(encoderIn);
              iiopIn.setIsCollocated(true);
              iiopIn.setDeepCopyMap(copies);

              iiopIn.setCurrentObjectAndClassDesc(copy, classTargetDesc);

              iiopIn.setSrcObjectAndClassDesc(source, classSourceDesc);

              doValidation(iiopIn, callbacks);
            }
          }
        } else {
          // Exactly one of writeObject and readObject exists at this level.
          context = MarshallingContext.getMarshallingContect(orb);
          if (context.out == null) {
            context.out = EncoderOutputStream.getCollocatedStream(orb);
          }
          if (context.iiopIn == null) {
            context.iiopIn = JDKBridge.createInputStream();
          }
          IIOPInputStream iiopIn = context.iiopIn;

          if (hasWriteObject) {
            if (Trc.enabled(Trc.MARSHAL)) Trc.info(Trc.FINER, "Only writeObject present", CLASS + "invokeWriteAndReadObjects" + ":901");
            // Only writeObject exists: it runs with the writeObjectOnly flag set, and no
            // readObject is called on the copy.
            invokeWriteObjectMethod(context, classSourceDesc, source, copy, classTargetDesc, orb, copies, loader, true);
          }
          else if ((classTargetDesc != null) && (classTargetDesc.isSerializable()) && (classTargetDesc.getName().equals(classSourceDesc.getName())))
          {
            if (Trc.enabled(Trc.MARSHAL)) Trc.info(Trc.FINER, "Only readObject present", CLASS + "invokeWriteAndReadObjects" + ":909");
            EncoderInputStream reader = context.getReader();

            reader.setIsCollocated(true);
            reader.setClassLoader(loader);
            iiopIn.setOrbStream(reader);
            iiopIn.setIsCollocated(true);
            iiopIn.setDeepCopyMap(copies);
            iiopIn.setCurrentObjectAndClassDesc(copy, classTargetDesc);

            iiopIn.setSrcObjectAndClassDesc(source, classSourceDesc);

            Object[] args = { iiopIn };
            // No writeObject ran for this level; the default-write flag is set to true before
            // readObject is invoked on the copy, unlike the externalizable path, which sets it
            // false.
            iiopIn.setDefaultWriteObject(true);
            classTargetDesc.getReadObjectMethod().invoke(copy, args);

            Vector callbacks;
            if ((callbacks = iiopIn.getCallbacks()) != null) {
              callbackStack.push(callbacks);
            }
          }
          // Same callback merge as in the branch above, but validation uses the context's input
          // stream.
          if (classSourceDesc == validatingDesc) {
            Vector<Object> callbacks = new Vector<>();
            while (!callbackStack.isEmpty()) {
              for (Object callback : callbackStack.pop()) {
                callbacks.add(callback);
              }
            }
            if (!callbacks.isEmpty()) {
              doValidation(iiopIn, callbacks);
            }
          }
        }
      }
      catch (Exception e) {
        throw e;
      } finally {
        // Resetting in finally marks the context free even when a method throws, so the next copy
        // on this thread can reuse it.
        if (context != null) {
          context.reset();
        }
      }
      classSourceDesc.getSuperclass();

      classTargetDesc.getSuperclass();
    }

    if (Trc.enabled(Trc.MARSHAL)) Trc.complete(Trc.FINER, CLASS, "invokeWriteAndReadObjects:987");
    return copy;
  }

  /**
   * Prepares the context's output streams for one writeObject or writeExternal call. The encoder
   * gets the ORB's char and wide-char code sets and its partner version. The IIOP stream is bound
   * to the encoder, the source and its descriptor, the copies map, and the target object,
   * descriptor and loader. Both streams are created lazily, so a fresh context works as well as a
   * reused one.
   */
  private static IIOPOutputStream initializeFunction(MarshallingContext context, ObjectStreamClass sourceDesc, Object source, Object target, ObjectStreamClass targetDesc, ORB orb, Map copies, ClassLoader loader)
  {
    if (context.out == null) {
      context.out = EncoderOutputStream.getCollocatedStream(orb);
    }
    EncoderOutputStream encoderOut = context.out;
    encoderOut.setCodeSets(((com.ibm.CORBA.iiop.ORB)orb).getCharEncoding(), ((com.ibm.CORBA.iiop.ORB)orb).getWCharEncoding());

    encoderOut.setPartnerVersion(((com.ibm.CORBA.iiop.ORB)orb).getPartnerVersion());

    encoderOut.setStreamFormatVersion((byte)2);
    encoderOut.setIsCollocated(true);

    if (context.iiopOut == null) {
      context.iiopOut = JDKBridge.createOutputStream();
    }
    IIOPOutputStream iiopOut = context.iiopOut;
    iiopOut.setOrbStream(encoderOut);
    iiopOut.setIsCollocated(true);
    iiopOut.setCurrentObjectAndClassDesc(source, sourceDesc);

    iiopOut.setDeepCopyMap(copies);

    iiopOut.setDestObjectClassDescAndClassLoader(target, targetDesc, loader);

    iiopOut.setFormatVersion((byte)2);

    return iiopOut;
  }

  /**
   * Runs readObject on target with an input stream that carries over what the write side recorded:
   * the default-write flag, markers, written bytes, whether writeFields was used, the
   * cross-reference map, serialized field info and whether fields were already deep copied.
   * Callbacks registered during readObject are pushed, and reflection failures propagate
   * unchanged.
   */
  private static void invokeReadObjectMethod(MarshallingContext context, byte[] bytes, ObjectStreamClass targetDesc, Object target, ORB orb, HashMap markers, Map copies, ClassLoader loader, IIOPOutputStream writeStream, Object source, ObjectStreamClass sourceDesc, boolean runValidation, Stack<Vector<Object>> callbackStack)
    throws IllegalAccessException, InvocationTargetException, InvalidObjectException
  {
    if (Trc.enabled(Trc.MARSHAL)) Trc.begin(Trc.FINER, CLASS, "invokeReadObjectMethod:1030");
    if (context.iiopIn == null) {
      context.iiopIn = JDKBridge.createInputStream();
    }
    IIOPInputStream iiopIn = context.iiopIn;

    // The reader reads what writeObject wrote into context.out; no reader is attached when
    // context.out is null.
    if (context.out != null) {
      EncoderInputStream reader = context.getReader();
      reader.setClassLoader(loader);

      reader.setIsCollocated(true);
      iiopIn.setOrbStream(reader);
    }
    iiopIn.setDefaultWriteObject(writeStream.getDefaultWriteObjectFlag());
    iiopIn.setMapOfMarkers(markers);
    iiopIn.setIsCollocated(true);
    iiopIn.setDeepCopyMap(copies);

    iiopIn.setCurrentObjectAndClassDesc(target, targetDesc);

    iiopIn.setByteArray(bytes);
    iiopIn.setSrcObjectAndClassDesc(source, sourceDesc);

    iiopIn.setIsWriteFieldsInvoked(writeStream.isWriteFieldsInvoked());

    iiopIn.setCrossReferenceMap(writeStream.getCrossReferenceMap());

    iiopIn.setSerializedFieldsInfo(writeStream.getSerializedFieldsInfo());

    iiopIn.setFieldsAreDeepCopied(writeStream.getFieldsDeepCopied());

    Object[] args = { iiopIn };
    try {
      targetDesc.getReadObjectMethod().invoke(target, args);

      Vector callbacks;
      if ((callbacks = iiopIn.getCallbacks()) != null) {
        callbackStack.push(callbacks);
      }
      // When runValidation is true, every pending callback vector, from this level and from lower
      // ones, is merged and validated in one call.
      if (runValidation) {
        Vector<Object> collected = null;
        // Popping takes the most recent vectors first, so this level's callbacks come before those
        // of lower levels in the merged list.
        while (!callbackStack.isEmpty()) {
          Vector<Object> pending = callbackStack.pop();

          if (collected == null) {
            collected = new Vector<>();
          }
          for (Object callback : pending) {
            collected.add(callback);
          }
        }
        if ((collected != null) && (!collected.isEmpty()))
          doValidation(iiopIn, collected);
      }
    }
    catch (InvalidObjectException e) {
      throw e;
    } catch (IllegalAccessException e) {
      throw e;
    } catch (InvocationTargetException e) {
      throw e;
    }
    if (Trc.enabled(Trc.MARSHAL)) Trc.complete(Trc.FINER, CLASS, "invokeReadObjectMethod:1090");
  }

  /**
   * Runs the merged validation callbacks through the input stream; an InvalidObjectException
   * propagates to the caller.
   */
  private static void doValidation(IIOPInputStream iiopIn, Vector<Object> callbacks)
    throws InvalidObjectException
  {
    iiopIn.doValidation(callbacks);
  }

  /**
   * Invokes the source's writeObject with the stream from initializeFunction. It returns that
   * stream so the caller can take its markers, bytes and flags for the read side. writeObjectOnly
   * is true when the paired target level has no readObject.
   */
  private static IIOPOutputStream invokeWriteObjectMethod(MarshallingContext context, ObjectStreamClass sourceDesc, Object source, Object target, ObjectStreamClass targetDesc, ORB orb, Map copies, ClassLoader loader, boolean writeObjectOnly)
    throws IllegalAccessException, InvocationTargetException
  {
    IIOPOutputStream iiopOut = initializeFunction(context, sourceDesc, source, target, targetDesc, orb, copies, loader);

    iiopOut.setWriteObjectOnlyPresent(writeObjectOnly);
    Object[] args = { iiopOut };
    try {
      sourceDesc.getWriteObjectMethod().invoke(source, args);
    } catch (IllegalAccessException e) {
      throw e;
    } catch (InvocationTargetException e) {
      throw e;
    }
    return iiopOut;
  }

  /**
   * Copies an Externalizable object. writeExternal on the source fills the context's streams, then
   * readExternal on the already allocated target reads them back, with markers, bytes, the
   * writeFields flag and the cross-reference map carried over. Returns target itself, and the
   * context is reset in finally even on failure.
   */
  private static Object invokeWriteAndReadExternalMethods(Object source, Object target, ObjectStreamClass sourceDesc, ObjectStreamClass targetDesc, ORB orb, Map copies, ClassLoader loader)
    throws IllegalAccessException, IllegalArgumentException, InvocationTargetException
  {
    MarshallingContext context = MarshallingContext.getMarshallingContect(orb);
    if (context.out == null) {
      context.out = EncoderOutputStream.getCollocatedStream(orb);
    }
    IIOPOutputStream iiopOut = initializeFunction(context, sourceDesc, source, target, targetDesc, orb, copies, loader);
    try
    {
      Object[] writeArgs = { iiopOut };
      sourceDesc.getWriteExternalMethod().invoke(source, writeArgs);

      CustomByteArrayOutputStream customOutputStream = iiopOut.getCustomOutputStream();
      byte[] bytes = null;
      if (customOutputStream != null) {
        bytes = customOutputStream.getByteArray();
      }
      EncoderInputStream reader = context.getReader();

      reader.setClassLoader(loader);
      reader.setIsCollocated(true);

      if (context.iiopIn == null) {
        context.iiopIn = JDKBridge.createInputStream();
      }
      IIOPInputStream iiopIn = context.iiopIn;
      iiopIn.setOrbStream(reader);
      iiopIn.setMapOfMarkers(iiopOut.getMapOfMarkers());

      iiopIn.setIsCollocated(true);
      iiopIn.setDeepCopyMap(copies);
      iiopIn.setCurrentObjectAndClassDesc(target, targetDesc);

      iiopIn.setIsWriteFieldsInvoked(iiopOut.isWriteFieldsInvoked());

      iiopIn.setByteArray(bytes);

      iiopIn.setSrcObjectAndClassDesc(source, sourceDesc);

      iiopIn.setCrossReferenceMap(iiopOut.getCrossReferenceMap());

      // Data written by writeExternal is not produced by defaultWriteObject, so the flag is
      // cleared.
      iiopIn.setDefaultWriteObject(false);

      Object[] readArgs = { iiopIn };
      targetDesc.getReadExternalMethod().invoke(target, readArgs);
    }
    catch (IllegalAccessException e) {
      throw e;
    } catch (IllegalArgumentException e) {
      throw e;
    } catch (InvocationTargetException e) {
      throw e;
    }
    finally {
      context.reset();
    }

    return target;
  }

  /**
   * Handles classes with writeReplace or readResolve. With writeReplace, the replacement is copied
   * and, if the copy's class has readResolve, the resolved object is returned. Without
   * writeReplace, source itself is copied and the target class's readResolve is applied to the
   * copy. deepCopyForWriteReplaceObjects has no writeReplace or readResolve step, so copying
   * source again cannot loop back here. On failure, the object reached so far is copied through
   * ORB serialization.
   */
  private static Object invokeWriteReplaceAndReadResolveMethods(ObjectStreamClass sourceDesc, ObjectStreamClass targetDesc, Object source, ClassLoader loader, ORB orb, Map copies, boolean runValidation)
    throws Exception
  {
    boolean hasWriteReplace = sourceDesc.hasWriteReplace();
    Object[] noArgs = new Object[0];
    // The source itself is copied when writeReplace fails before a replacement exists.
    Object fallbackSource = source;
    try
    {
      if (hasWriteReplace)
      {
        Object replacement = sourceDesc.getWriteReplaceMethod().invoke(source, noArgs);

        // Replacements can be shared: two sources that return the same replacement instance get
        // one copy.
        Object existing = copies.get(replacement);
        if (existing != null) {
          return existing;
        }
        Class replacementClass = replacement.getClass();
        fallbackSource = replacement;
        Object replacementCopy = deepCopyForWriteReplaceObjects(replacement, loader, orb, copies, replacementClass, runValidation);

        // readResolve is taken from the copy's class, which may be the target loader's version of
        // the replacement class.
        ObjectStreamClass copyDesc = ObjectStreamClass.lookup(replacementCopy.getClass(), PartnerVersionUtil.getORB_MAJOR(), PartnerVersionUtil.getORB_MINOR());

        if (copyDesc.hasReadResolve()) {
          Object resolved = copyDesc.getReadResolveMethod().invoke(replacementCopy, noArgs);

          // A null result from readResolve throws NullPointerException here, which leads to the
          // ORB fallback below.
          resolved.getClass();
          copies.put(replacement, resolved);
          return resolved;
        }

        copies.put(replacement, replacementCopy);
        return replacementCopy;
      }
      if (!sourceDesc.hasReadResolve()) {
        return null;
      }
      fallbackSource = source;
      Object sourceCopy = deepCopyForWriteReplaceObjects(source, loader, orb, copies, sourceDesc.getType(), runValidation);

      // readResolve is looked up on the target class's descriptor because sourceCopy is an
      // instance of that class.
      Object resolved = ObjectStreamClass.lookup(getTargetClass(loader, source.getClass()), PartnerVersionUtil.getORB_MAJOR(), PartnerVersionUtil.getORB_MINOR()).getReadResolveMethod().invoke(sourceCopy, noArgs);

      copies.put(source, resolved);

      return resolved;
    }
    catch (Exception e) {
      if (Trc.enabled(Trc.MARSHAL)) Trc.info(Trc.FINER, e, CLASS, "invokeWriteReplaceAndReadResolveMethods");
      try {
        copies.remove(fallbackSource);
        return copyUsingORBSerialization(null, fallbackSource, loader, copies, orb);
      }
      catch (Exception fallbackException) {
        throw fallbackException;
      }
    }
  }

  /**
   * Rebuilds a List, a Map other than TreeMap, or a Set other than TreeSet by copying each
   * element, key and value through quickCopy or doCopy, then copies the collection's own
   * serializable fields with the field copier. When target is null, a new instance is made with
   * the source class's no-argument constructor and mapped to source before elements are copied, so
   * a collection containing itself maps back to the new one. Returns null for other types.
   */
  public static Object cloneAList(Object source, ClassLoader loader, ORB orb, Map copies, Class expectedType, Object target)
    throws Exception
  {
    if (source == null) {
      return null;
    }
    Class sourceClass = source.getClass();
    ObjectStreamClass desc = ObjectStreamClass.lookup(sourceClass, PartnerVersionUtil.getORB_MAJOR(), PartnerVersionUtil.getORB_MINOR());

    if ((source instanceof List)) {
      List listCopy;
      if (target == null) {
        List existing = (List)copies.get(source);
        if (existing != null) {
          return existing;
        }
        listCopy = (List)sourceClass.newInstance();
        copies.put(source, listCopy);
      }
      else {
        listCopy = (List)target;
      }
      List sourceList = (List)source;
      // Elements are appended in iteration order, so list order and duplicates are kept and null
      // elements stay null.
      for (Object element : sourceList) {
        if (element == null) {
          listCopy.add(element);
        }
        else {
          Object elementCopy = quickCopy(element, copies);
          if (elementCopy == null) {
            elementCopy = doCopy(element, loader, orb, copies, expectedType, false);
          }

          listCopy.add(elementCopy);
        }
      }

      return (List)writeNonStaticNonTransientFields(source, listCopy, loader, orb, copies, expectedType, desc, desc);
    }
    if (((source instanceof Map)) && (source.getClass() != TreeMap.class)) {
      Map mapCopy;
      if (target == null) {
        Map existing = (Map)copies.get(source);
        if (existing != null)
          return existing;
        mapCopy = (Map)sourceClass.newInstance();

        copies.put(source, mapCopy);
      } else {
        mapCopy = (Map)target;
      }
      Map sourceMap = (Map)source;
      for (Object item : sourceMap.entrySet()) {
        Map.Entry entry = (Map.Entry)item;
        Object key = entry.getKey();
        Object keyCopy = null;
        // Null keys and values stay null; a Hashtable source never holds them, and HashMap and
        // LinkedHashMap accept them.
        if (key != null) {
          keyCopy = quickCopy(key, copies);
          if (keyCopy == null) {
            keyCopy = doCopy(key, loader, orb, copies, expectedType, false);
          }
        }

        Object value = entry.getValue();
        Object valueCopy = null;
        if (value != null) {
          valueCopy = quickCopy(value, copies);
          if (null == valueCopy) {
            valueCopy = doCopy(value, loader, orb, copies, expectedType, false);
          }
        }

        mapCopy.put(keyCopy, valueCopy);
      }

      return (Map)writeNonStaticNonTransientFields(source, mapCopy, loader, orb, copies, expectedType, desc, desc);
    }
    if (((source instanceof Set)) && (source.getClass() != TreeSet.class)) {
      Set setCopy;
      if (target == null) {
        Set existing = (Set)copies.get(source);
        if (existing != null)
          return existing;
        setCopy = (Set)sourceClass.newInstance();

        copies.put(source, setCopy);
      }
      else {
        setCopy = (Set)target;
      }

      Set sourceSet = (Set)source;
      // For sets the fields are copied before the elements are added, and elements go into the
      // object the copier returns.
      Set resultSet = (Set)writeNonStaticNonTransientFields(source, setCopy, loader, orb, copies, expectedType, desc, desc);

      for (Object element : sourceSet) {
        if (element == null) {
          resultSet.add(element);
        }
        else {
          Object elementCopy = quickCopy(element, copies);
          if (elementCopy == null) {
            elementCopy = doCopy(element, loader, orb, copies, expectedType, false);
          }

          resultSet.add(elementCopy);
        }
      }

      return resultSet;
    }

    return null;
  }

  /**
   * Variant of doCopy for writeReplace results and readResolve sources. Enum, collection, special,
   * array, externalizable and serializable objects follow the same branches as in doCopy. There is
   * no serializer step, no writeReplace/readResolve step and no ORB fallback. MARSHAL and
   * NO_IMPLEMENT propagate unchanged and other exceptions are wrapped in MARSHAL, leaving the
   * fallback to the caller's catch.
   */
  public static Object deepCopyForWriteReplaceObjects(Object source, ClassLoader loader, ORB orb, Map copies, Class expectedType, boolean runValidation)
  {
    Object copy = null;
    if ((Trc.enabled(Trc.MARSHAL)) || (Trc.enabled(Trc.CLASSLOADER))) Trc.begin2(Trc.FINER, source, loader, CLASS, "deepCopyForWriteReplaceObjects:1407");
    if (source == null) {
      return copy;
    }
    boolean serializable = false;

    // Exact-class test as in quickCopy; immutable values return without a map entry, and any other
    // value is first looked up in copies.
    if ((source.getClass() != String.class) && (source.getClass() != Float.class) && (source.getClass() != Double.class) && (source.getClass() != Character.class) && (source.getClass() != Short.class) && (source.getClass() != Byte.class) && (source.getClass() != Integer.class) && (source.getClass() != Long.class) && (source.getClass() != Boolean.class) && (source.getClass() != BigDecimal.class) && (source.getClass() != BigInteger.class))
    {
      copy = copies.get(source);
      if (copy != null) {
        if (Trc.enabled(Trc.MARSHAL)) Trc.info(Trc.FINER, CLASS, "deepCopyForWriteReplaceObjects:1427");
        return copy;
      }
    }
    else {
      return source;
    }
    Class sourceClass = source.getClass();
    String className = sourceClass.getName();
    try {
      if ((source instanceof Enum)) {
        return processEnum(source, loader);
      }
      if ((sourceClass == LinkedList.class) || (sourceClass == ArrayList.class) || ((deepCopyVector) && (sourceClass == Vector.class)) || (sourceClass == HashMap.class) || (sourceClass == Hashtable.class) || (sourceClass == LinkedHashMap.class) || (sourceClass == HashSet.class) || (sourceClass == LinkedHashSet.class))
      {
        return cloneAList(source, loader, orb, copies, expectedType, null);
      }

      if (((source instanceof Remote)) || ((source instanceof org.omg.CORBA.Object)) || ((source instanceof Class)))
      {
        return copyUsingOldMethod(source, orb, loader, expectedType);
      }

      // Unlike doCopy, the target class is always loaded here, and it alone decides whether the
      // value is copied as an array.
      Class targetClass = getTargetClass(loader, sourceClass);
      if (Trc.enabled(Trc.MARSHAL)) Trc.info(Trc.FINER, CLASS, "deepCopyForWriteReplaceObjects:1472" + targetClass.getName());

      if (targetClass.isArray()) {
        Class componentType = targetClass.getComponentType();
        if (componentType.isPrimitive()) {
          copy = copyPrimitiveArrays(componentType, source);
          copies.put(source, copy);
          return copy;
        }

        copy = copyObjectArray(componentType, source, copies, loader, orb, componentType);

        copies.put(source, copy);
        return copy;
      }

      ObjectStreamClass sourceDesc = ObjectStreamClass.lookup(sourceClass, PartnerVersionUtil.getORB_MAJOR(), PartnerVersionUtil.getORB_MINOR());

      ObjectStreamClass targetDesc = ObjectStreamClass.lookup(targetClass, PartnerVersionUtil.getORB_MAJOR(), PartnerVersionUtil.getORB_MINOR());

      // A serialVersionUID mismatch throws IOException, which the catch below wraps in MARSHAL.
      long sourceUID = sourceDesc.getSerialVersionUID(false);
      long targetUID = targetDesc.getSerialVersionUID(false);
      if (sourceUID != targetUID) {
        throw new IOException("Mismatched serialization UIDs : Source (SUID = " + sourceUID + ")  whereas Target (SUID = " + targetUID + ") ");
      }

      if (targetDesc != null) {
        if (targetDesc.isExternalizable()) {
          Object externalCopy = ExternalizableFactory.allocateNewExternalizableObject(targetClass, targetDesc);

          copies.put(source, externalCopy);
          return invokeWriteAndReadExternalMethods(source, externalCopy, sourceDesc, targetDesc, orb, copies, loader);
        }

        serializable = targetDesc.isSerializable();
        if ((!serializable) && (!className.equals("java.lang.Object")))
        {
          throw new MARSHAL(className + " is not Serializable and not Externalizable", 1229125874, CompletionStatus.COMPLETED_NO);
        }

        copy = SunSerializableFactory.INSTANCE.createSerializable(targetClass, targetDesc);

        copies.put(source, copy);
      }
      // A java.lang.Object instance skips the state copy and is returned as the empty new
      // instance.
      if (serializable) {
        copy = invokeWriteAndReadObjects(source, copy, sourceDesc, targetDesc, orb, copies, loader, runValidation);
      }

      return copy;
    }
    catch (MARSHAL marshal) {
      throw marshal;
    } catch (NO_IMPLEMENT noImplement) {
      throw noImplement;
    } catch (Exception e) {
      MARSHAL marshal = new MARSHAL(e.getMessage(), 1229125809, CompletionStatus.COMPLETED_NO);

      marshal.initCause(e);
      throw marshal;
    }
  }

  // Fallback: copies the object by writing it to an ORB stream and reading it back.
  private static Object copyUsingORBSerialization(IIOPOutputStream iiopOut, Object source, ClassLoader loader, Map copies, ORB orb) {
    if (Trc.enabled(Trc.MARSHAL)) Trc.begin1(Trc.FINER, source, CLASS, "copyUsingORBSerialization");
    // A new encoder stream is created for each call, configured with the ORB's code sets, stream
    // format 2, partner version and the collocated flag.
    EncoderOutputStream encoderOut = (EncoderOutputStream)orb.create_output_stream();

    encoderOut.setCodeSets(((com.ibm.CORBA.iiop.ORB)orb).getCharEncoding(), ((com.ibm.CORBA.iiop.ORB)orb).getWCharEncoding());

    encoderOut.setStreamFormatVersion((byte)2);
    encoderOut.setPartnerVersion(((com.ibm.CORBA.iiop.ORB)orb).getPartnerVersion());

    encoderOut.setIsCollocated(true);

    // Every caller in this class passes null, so a new collocated IIOP stream sharing the copies
    // map is made.
    if (iiopOut == null) {
      iiopOut = JDKBridge.createOutputStream();
      iiopOut.setIsCollocated(true);

      iiopOut.setDeepCopyMap(copies);
    }
    iiopOut.setOrbStream(encoderOut);

    iiopOut.setFormatVersion((byte)2);

    iiopOut.setUsingORB(true);
    // When fastWriteVal returns PENDING_WRITE, the IIOP stream writes the object and
    // postFastWriteVal receives the chunking flag saved just before.
    if (encoderOut.fastWriteVal((Serializable)source) == EncoderOutputStream.PENDING_WRITE) {
      boolean prevMustChunk = encoderOut.getPrevMustChunk();
      iiopOut.simpleWriteObject(source);
      encoderOut.postFastWriteVal(prevMustChunk);
    }
    EncoderInputStream encoderIn = (EncoderInputStream)encoderOut.create_input_stream();

    encoderIn.setClassLoader(loader);
    encoderIn.setIsCollocated(true);
    IIOPInputStream iiopIn = JDKBridge.createInputStream();
    iiopIn.setOrbStream(encoderIn);
    iiopIn.setIsCollocated(true);
    iiopIn.setDeepCopyMap(copies);
    // The read side is told writeFields was used and fields are not yet deep copied, and gets the
    // write side's markers and cross-reference map.
    iiopIn.setIsWriteFieldsInvoked(true);
    iiopIn.setFieldsAreDeepCopied(false);
    iiopIn.setUsingORB(true);
    iiopIn.setMapOfMarkers(iiopOut.getMapOfMarkers());

    iiopIn.setCrossReferenceMap(iiopOut.getCrossReferenceMap());

    Serializable value = encoderIn.fast_read_value();
    // Mirrors the write: on PENDING_READ the IIOP stream reads the object using the value class,
    // repository id and offset the encoder has reached, and only this result is stored in copies.
    // A value read directly is returned without a map entry.
    if (value == DataValueReader.PENDING_READ) {
      boolean prevIsChunked = encoderIn.getPrevIsChunked();
      Object copy = iiopIn.simpleReadObject(encoderIn.getValueClass(), encoderIn.getRepositoryIDString(), encoderIn.get_offset());

      encoderIn.post_fast_read_value(prevIsChunked);
      copies.put(source, copy);
      if (Trc.enabled(Trc.MARSHAL)) Trc.complete(Trc.FINER, copy, CLASS, "copyUsingORBSerialization");
      return copy;
    }
    return value;
  }

  // Per-thread streams reused between copies; a nested use gets a fresh context.
  private static class MarshallingContext
  {
    private EncoderOutputStream out;
    private EncoderInputStream in;
    private IIOPOutputStream iiopOut;
    private IIOPInputStream iiopIn;
    /**
     * Starts true because every new context is handed out already in use; reset clears it.
     */
    private boolean inUse = true;

    /**
     * Returns the thread's stored context when it is free, marking it in use and pointing its
     * existing streams at orb. A context already in use, as when a writeObject or readObject
     * starts a nested copy, is not shared: a new one is returned and not stored, so it is dropped
     * after use. The first call on a thread creates and stores the context.
     */
    private static MarshallingContext getMarshallingContect(ORB orb) {
      MarshallingContext context = FastPathForCollocated.THREAD_LOCAL_STREAMS.get();

      if (context == null) {
        context = new MarshallingContext();
        FastPathForCollocated.THREAD_LOCAL_STREAMS.set(context);
      } else if (context.inUse) {
        context = new MarshallingContext();
      } else {
        context.inUse = true;
        if (context.out != null) {
          context.out.setOrb(orb);
        }
        if (context.in != null) {
          context.in.setOrb(orb);
        }
      }
      return context;
    }

    /**
     * Reuses one input stream per context and rebinds it to out's current data on every call, so
     * it reads what the latest write produced. out must be set when in is still null.
     */
    private EncoderInputStream getReader() {
      EncoderInputStream reader = null;
      if (this.in != null)
        reader = this.in;
      else {
        reader = (EncoderInputStream)this.out.create_input_stream();

        this.in = reader;
      }
      reader.setStreamData(this.out);
      return reader;
    }

    /**
     * Closes the encoder streams and clears the IIOP streams so no data or object references carry
     * into the next copy, then marks the context free. If closing the input stream fails, the
     * stream is dropped and getReader builds a new one next time.
     */
    private void reset() {
      if (this.out != null)
        this.out.close();
      if (this.in != null) {
        try {
          this.in.close();
        } catch (IOException e) {
          this.in = null;
        }
      }
      if (this.iiopOut != null) {
        this.iiopOut.clearStream();
      }
      if (this.iiopIn != null) {
        this.iiopIn.clearStream();
      }
      this.inUse = false;
    }
  }
}
