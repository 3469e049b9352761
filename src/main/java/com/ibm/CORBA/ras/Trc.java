package com.ibm.CORBA.ras;

import com.ibm.CORBA.iiop.OrbMsgLogger;
import com.ibm.CORBA.iiop.OrbTrcLogger;
import com.ibm.rmi.util.Utility;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * <dl>
 * <dt><b>Use:</b></dt>
 * <dd>This utility class is where all trace logging routines come from.</dd>
 *
 * <dt><b>Design:</b></dt>
 * <dd>This utility provides intentionally overloaded methods that have an
 *     {@link OrbTrcLogger} as the destination for all trace data.</dd>
 *
 * <dt><b>Threading:</b></dt>
 * <dd>n/a - Does not spawn work by itself, but called directly</dd>
 * </dl>
 */
public class Trc {
    private static final long BEGIN       = 0x1004L;
    private static final long COMPLETE    = 0x1004L;
    private static final long FAIL        = 0x2004L;
    private static final long INFO        = 0x1010L;
    private static final long WARN        = 0x2010L;
    private static final long FFDC        = 0xA010L;
    private static final long INFO_EXC    = 0x1008L;
    private static final long WARN_EXC    = 0x2008L;
    private static final long FFDC_EXC    = 0xA008L;

    
    // Trace constants 
    private static final String  UNAVAILABLE = "<not available>";

    /**
     * These masks are folded into FINE, FINER and FINEST once, at class initialisation. They are
     * not final, but reassigning them later does not change those constants.
     */
    private static long svEvent = 0x468L;
    private static long svEE    = 0x387L;
    private static long svDebug = 0x010L;

    // Debug 
    public  static final long    FINE      = 0x800L | svEvent;
    /**
     * FINE works out to 0x800 | 0x468 = 0xC68, and this one to 0x1000 | 0x387 = 0x1387.
     */
    public  static final long    FINER     = 0x1000L | svEE;
    /**
     * 0x2000 | 0x010 = 0x2010, the same number as WARN, so the two cannot be told apart by value.
     */
    public  static final long    FINEST    = 0x2000L | svDebug;

    // Default
    public  static final long    DEFAULT   = 0x800L;
    
    /**
     * ALL is a component id for enabled(int), which treats it like any unknown id. The named
     * components are 1 to 5.
     */
    public final static int ALL            = 0;

    public final static int DISPATCH       = 1;
    public final static int MARSHAL        = 2;
    public final static int TRANSPORT      = 3;
    public final static int CLASSLOADER    = 4;
    public final static int MISC           = 5;
    
    
    private static boolean DISPATCH_FLAG   = false;
    private static boolean MARSHAL_FLAG    = false;
    private static boolean TRANSPORT_FLAG  = false;
    private static boolean CLASSLOADER_FLAG= false;
    private static boolean MISC_FLAG       = false;
    
    
    /**
     * Read only by parseComponentList and only when com.ibm.CORBA.Debug.Component is not set, so
     * it must be assigned before that call to take effect. It is trimmed and upper-cased before
     * matching.
     */
    public static String trace_comp_list = null;
    
    /**
     * Throwing here also stops instantiation through reflection, which the private modifier alone
     * would not.
     */
    private Trc() {
        throw new Error("Illegal construction of Trc object."); //nls
    }


    /**
     * Sets up enabled components.
     * System property debug takes precedence over the
     * trace component list.
     */
    public static void parseComponentList(boolean active) {
        // The system property wins over trace_comp_list, which is read only when the property is
        // absent or empty. With neither set, all components are on. Passing false turns every
        // component off whatever either setting says.
        if (active) {
            try {
                // The property is read with this class's own permissions rather than those of
                // every caller on the stack.
                String traceComponent = (String) AccessController
                        .doPrivileged( new PrivilegedAction() {
                           public Object run() {
                               return System.getProperty("com.ibm.CORBA.Debug.Component");
                           }
                        } );

                

                // A property that is set but holds only whitespace passes this check. It is then
                // trimmed to empty, and the parse enables all components.
                if (traceComponent == null || traceComponent.length() == 0) {
                    // -- -Dcom.ibm.CORBA.Debug.Component not specified
                    if (trace_comp_list != null && trace_comp_list.trim().length() != 0) {
                        parseComponentDebugProperty(trace_comp_list.trim().toUpperCase());
                    } else {
                        // -- neither the debug property nor the component list is specified.
                        setAllComponents(true);
                    }
                } else {

                    parseComponentDebugProperty(traceComponent.trim().toUpperCase());

                }
            } catch (Exception ex) {
                // Any failure while reading or parsing, a SecurityException included, leaves all
                // components on rather than none.
                setAllComponents(true); // can't parse debug property, enable trace for all
            }

        } else {
            // Every component flag is cleared here, so a later call with true is needed to restore
            // any of them.
            setAllComponents(false);
        }
        
    }

    /**
     * looks at component strings and enables trace components,
     * if no valid components are specified all are enabled.
    */
    private static void parseComponentDebugProperty(String s) {

        if (s == null || s.length() == 0) {
            setAllComponents(true);
            return;
        }
        // All flags are cleared first so that only the listed components end up on. Every fallback
        // below turns all of them back on.
        setAllComponents(false);

        // The whole string is already trimmed and upper-cased, so names match in any case, and
        // the blanks around each comma are dropped: "DISPATCH, MARSHAL" yields "MARSHAL". split
        // drops trailing empty tokens, so "MARSHAL," means MARSHAL alone.
        String components[] = s.split("\\s*,\\s*");
        // split never returns null. Length 0 occurs only for input made of commas alone, such as
        // ",".
        if (components == null || components.length == 0) {
            setAllComponents(true);
        } else {
            for (int i = 0; i < components.length; i++) {
                // An empty token from a leading or doubled comma, as in ",MISC" or
                // "MISC,,DISPATCH", enables all components and stops the parse.
                if (components[i] == null || components[i].length() == 0) {
                    setAllComponents(true);

                    break;
                }

                switch (components[i]) {
                // ALL anywhere in the list wins, and the rest of the list is not read.
                case "ALL":
                    setAllComponents(true);
                    return;


                case "DISPATCH":
                    DISPATCH_FLAG = true;
                    break;

                case "MARSHAL":
                    MARSHAL_FLAG = true;
                    break;

                case "TRANSPORT":
                    TRANSPORT_FLAG = true;
                    break;

                case "CLASSLOADER":
                    CLASSLOADER_FLAG = true;
                    break;

                case "MISC":
                    MISC_FLAG = true;
                    break;

                // Any unknown name, e.g. "DISPATCH,FOO", enables all components, not only the
                // known ones.
                default:
                    setAllComponents(true);
                    return;
                }
            } // end for loop.
        }
        return;
    }

    /**
     * This is public, so it overrides whatever parseComponentList set, until the next parse
     * overwrites it again.
     */
    public final static void setAllComponents(boolean active) {
        MISC_FLAG = active;
        CLASSLOADER_FLAG = active;
        MARSHAL_FLAG = active;
        TRANSPORT_FLAG = active;
        DISPATCH_FLAG = active;

    }

    /**
     * Determines if this utility should execute the intended trace function.
     * @return boolean     True for yes, false for no.
     */
    public static final boolean enabled() {
        // Only the global switch is read. The per-component flags set by parseComponentList play
        // no part here.
        return ORBRas.isTrcLogging;
    }

    public static final boolean enabled(int componentID) {
        // The global switch is checked first, so the component flags only matter while trace
        // logging is on.
        if (!ORBRas.isTrcLogging) {
            return ORBRas.isTrcLogging;
        }

        switch (componentID) {
        case MISC:
            return MISC_FLAG;

        case CLASSLOADER:
            return CLASSLOADER_FLAG;

        case TRANSPORT:
            return TRANSPORT_FLAG;

        case MARSHAL:
            return MARSHAL_FLAG;

        case DISPATCH:
            return DISPATCH_FLAG;

        // ALL (0) and any unrecognised id land here. The global flag is known to be on at this
        // point, so they always get true.
        default:
            return ORBRas.isTrcLogging;

        }
    }


    /**
     * The {@link OrbTrcLogger} for this trace facility.
     */
    public static final OrbTrcLogger logger() {
        return ORBRas.orbTrcLogger;
    }

    /**
     * The {@link OrbMsgLogger} for this messaging facility.
     */
    public static final OrbMsgLogger msgLogger() {
        return ORBRas.orbMsgLogger;
    }

    /**
     * Specifies the {@link OrbTrcLogger} for all trace information.
     */
    public static final void logger(OrbTrcLogger logger) {
        // This replaces the one logger shared by every Trc call. The begin, complete, fail, info,
        // vals, warn and ffdc methods fetch it anew through logger() on each call.
        ORBRas.orbTrcLogger = logger;
    }

    /**
     * Specifies the {@link OrbMsgLogger} for all messaging information.
     */
    public static final void msgLogger(OrbMsgLogger logger) {
        ORBRas.orbMsgLogger = logger;
    }

    /**
     * Specifies whether the ORB is running in an applet.
     */
    public static final void inApplet(boolean applet) {
        ORBRas.isRunningInApplet = applet;
    }

    /**
     * Conversion utility that concatenates two strings.
     * @return String    The contatenated string.
     * @param  aStr1s    First string to join.
     * @param  aStr2s    Second string to join.
     */
    public static String concat(String aStr1s, String aStr2s) {
        // A null argument appears as "null" in the result.
        return aStr1s + aStr2s;
    }

  
    /**
     * Conversion utility that concatenates ten strings.
     * @return String    The contatenated string.
     * @param  aStr1     First string to join.
     * @param  aStr2     Second string to join.
     * @param  aStr3     Third string to join.
     * @param  aStr4     Fourth string to join.
     * @param  aStr5     Fifth string to join.
     * @param  aStr6     Sixth string to join.
     * @param  aStr7     Seventh string to join.
     * @param  aStr8     Eighth string to join.
     * @param  aStr9     Ninth string to join.
     * @param  aStr10    Tenth and final string to join.
     */
    public static String concat(String aStr1, String aStr2,
                                String aStr3, String aStr4,
                                String aStr5, String aStr6,
                                String aStr7, String aStr8,
                                String aStr9, String aStr10) {
        return aStr1 + aStr2 + aStr3 + aStr4 + aStr5 + aStr6 +
               aStr7 + aStr8 + aStr9 + aStr10;
    }


    /**
     * Prints a hex String from a long.
     * @return  String    The hex String, example 0xNNNNNNNNNNNNNNNN, where it
     *                    takes a 64-bit value, or 16 numbers, to represent the
     *                    long.
     * @param   aLong     A 64-bit integer (long) to represent in Hex.
     */
    public static String hex(long aLong) {
        return paddedHex(aLong, 16);
    }


    /**
     * Prints a hex String from an int.
     * @return  String    The hex String, example 0xNNNNNNNN, where it
     *                    takes a 32-bit value, or 8 numbers, to represent the
     *                    int.
     * @param   aInt      A 32-bit integer to represent in Hex.
     */
    public static String hex(int aInt) {
        return paddedHex(aInt & 0xFFFFFFFFL, 8);
    }


    /**
     * Prints a hex String from a short.
     * @return  String     The hex String, example 0xNNNN, where it
     *                     takes a 16-bit value, or 4 numbers, to represent the
     *                     short.
     * @param   aShort     A 16-bit integer (short) to represent in Hex.
     */
    public static String hex(short aShort) {
        return paddedHex(aShort & 0xFFFF, 4);
    }


    /**
     * Prints a hex String from a byte.
     * @return  String     The hex String, example 0xNN, where it
     *                     takes a 8-bit value, or 2 numbers, to represent the
     *                     byte.
     * @param   aByte      A 8-bit integer (byte) to represent in Hex.
     */
    public static String hex(byte aByte) {
        return paddedHex(aByte & 0xFF, 2);
    }


    /**
     * Prints a hex String from a byte[].
     * @return  String     The hex String
     * @param   bytes      The bytes to represent in Hex.
     */
    public static String hex(byte[] bytes) {
        return (Utility.bytesToHexString(bytes));
    }


    /**
     * The hex dump uses upper-case digits, while paddedHex and str(byte[]) print lower case.
     */
    private final static char[] HEX = "0123456789ABCDEF".toCharArray();
    /**
     * Entry n pads an n-digit hex offset to eight digits. Index 0 is null because
     * Integer.toHexString never returns an empty string.
     */
    private final static String[] ZEROES = { null, "0000000", "000000", "00000", "0000", "000", "00", "0", "" };

    /**
     * Formats the contents of the buffers as an offset-prefixed hex dump.
     */
    public static String hex(WsByteBuffer[] bufs) {
        if (bufs == null) return "null";

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        int offset = 0;
        WsByteBuffer buf;

        for (int i=0; i<bufs.length; i++) {
            buf = bufs[i];
            // Bytes 0 to limit-1 are dumped whatever the buffer's position is. Every entry must be
            // non-null. An empty array, or buffers with no bytes, yields "".
            int limit = buf.limit();

            for (int j=0; j<limit; j++) {
                // The offset keeps counting across all buffers, so the dump reads as one address
                // space. Every 16 bytes starts a new line, which also makes the output open with a
                // line break. Inside a line a space separates groups of four bytes, e.g.
                // "\t00000000: 01020304 05060708 090A0B0C 0D0E0F10".
                if (offset % 0x10 == 0) { // new line
                    pw.println();
                    pw.print("\t");

                    String str = Integer.toHexString(offset);
                    // ZEROES is indexed by the offset's hex digit count and pads it to eight
                    // digits. Offset 0x1a0 gives "1a0", which has length 3, so "00000" is
                    // prepended for "000001a0". An int never needs more than eight digits.
                    pw.print(ZEROES[str.length()]);
                    pw.print(str);
                    pw.print(": ");
                } else
                    if (offset % 4 == 0) {
                        pw.print(" ");
                    }

                byte b = buf.get(j);
                pw.print(hi(b));
                pw.print(lo(b));

                offset += 1;
            }
        }
        return sw.toString();
    }
    
    public static String hex(ByteBuffer bBuffer) {
    	if (bBuffer == null) {
    	    return ("null");
    	}

    	byte[] bufferBytes;
    	// With a backing array the whole array is dumped, including bytes past limit and any
    	// before the array offset. The position is not touched.
    	if (bBuffer.hasArray()) {
	        bufferBytes = bBuffer.array();
    	}
    	else {
	        // This branch serves direct and read-only buffers. rewind discards any mark, and after
	        // the get the caller's position sits at limit.
	        int limit = bBuffer.limit();
	        bufferBytes = new byte[limit];
	        bBuffer.rewind();
	        bBuffer.get(bufferBytes);
    	}
    	
    	return (Utility.bytesToHexString(bufferBytes));
    }

    private static String paddedHex(long aLong, int aPad) {
        StringBuffer aSB = new StringBuffer();
        aSB.append("0x");

        // The int, short and byte forms pass their value masked to its own width, so a negative
        // one prints aPad digits: (byte)-1 gives "0xff". Shorter values are padded:
        // hex((short)0x1A) gives "0x001a". Digits are lower case, unlike the hex dump.
        String aStr = Long.toHexString(aLong);
        for (int i=aStr.length(); i < aPad; i++) {
            aSB.append("0");
        }
        aSB.append(aStr);

        return aSB.toString();
    }


    /**
     * Prints String of long.
     * @return  String    String prepresentation of long, e.g. "4107654443"
     * @param   aLong     A 64-bit integer (long) to represent as a string.
     */
    public static String str(long aLong) {
        return Long.toString(aLong);
    }

    /**
     * Prints String of double.
     * @return String     String prepresentation of double, e.g. "4107654443.432432"
     * @param  aDouble    A 64-bit decimal (double) to represent as a string.
     */
    public static String str(double aDouble) {
    return Double.toString(aDouble);
    }


    /**
     * Prints String of boolean.
     * @return String     String prepresentation of boolean, e.g. "true" or "false"
     * @param  aBool      A true or false value to represent as a string.
     */
    public static String str(boolean aBool) {
    return Boolean.toString(aBool);
    }


    /**
     * Prints String of Object.  This utility displays the null object if
     * necessary.
     * @return String     String prepresentation of Object, e.g. "I am me" OR
     *                    "null" if you were passed null.
     * @param  aObj       An object to represent as a string.
     */
    public static String str(Object aObj) {
        return (null == aObj)? "null" : aObj.toString();
    }


    /**
     * Prints String of long array.  This utility displays the null array if
     * necessary.
     * @return String     String prepresentation of long array
     * @param  aAry       An array of longs to represent as a string.
     */
    public static String str(long[] aAry) {
        if (aAry == null) return "null";
        if (aAry.length == 0) return "{}";
        // Each element gets an "L" suffix, as in Java source, e.g. {1L, 2L}. An empty array gives
        // "{}", which differs from "null".
        StringBuffer sb = new StringBuffer("{");

        int len = aAry.length - 1;
        for (int i=0; i<aAry.length; i++) {
            sb.append(aAry[i]);
            sb.append("L");
            if (i != len) sb.append(", ");
        }

        sb.append("}");

        return sb.toString();
    }


    /**
     * Prints String of int array.  This utility displays the null array if
     * necessary.
     * @return String     String prepresentation of int array
     * @param  aAry       An array of ints to represent as a string.
     */
    public static String str(int[] aAry) {
        if (aAry == null) return "null";
        if (aAry.length == 0) return "{}";
        StringBuffer sb = new StringBuffer("{");

        int len = aAry.length - 1;
        for (int i=0; i<aAry.length; i++) {
            sb.append(aAry[i]);
            if (i != len) sb.append(", ");
        }

        sb.append("}");

        return sb.toString();
    }


    /**
     * Prints String of byte array.  This utility displays the null array if
     * necessary.
     * @return String     String prepresentation of byte array
     * @param  aAry       An array of bytes to represent as a string.
     */
    public static String str(byte[] aAry) {
        if (aAry == null) return "null";
        if (aAry.length == 0) return "{}";
        StringBuffer sb = new StringBuffer("{");

        int len = aAry.length - 1;
        for (int i=0; i<aAry.length; i++) {
            sb.append("0x");
            // Each byte is sign-extended to int and not padded: 5 prints "0x5", and (byte)0xF0
            // prints "0xfffffff0".
            sb.append(Integer.toHexString(aAry[i]));
            if (i != len) sb.append(", ");
        }

        sb.append("}");

        return sb.toString();
    }


    /**
     * Prints String of object array.  This utility displays the null array if
     * necessary.
     * @return String     String prepresentation of object array
     * @param  aAry       An array of object to represent as a string.
     */
    public static String str(Object[] aAry) {
        if (aAry == null) return "null";
        if (aAry.length == 0) return "{}";
        StringBuffer sb = new StringBuffer("{");

        int len = aAry.length - 1;
        for (int i=0; i<aAry.length; i++) {
            // StringBuffer.append(Object) prints null elements as "null". Nested arrays show in
            // their default type@hash form, not expanded.
            sb.append(aAry[i]);
            if (i != len) sb.append(", ");
        }

        sb.append("}");

        return sb.toString();
    }


    /**
     * Converts the stack trace to a String.
     * @return String    Output representation of the stack trace
     * @param  aThrowable The throwable to get the stack trace from
     */
    public static String stackTrace(Throwable aThrowable) {
        // Only this throwable's own frames are written, each as "\tat frame". Causes and
        // suppressed exceptions are not followed, and a null argument throws NullPointerException
        // here.
        StringBuffer aBuf = new StringBuffer(aThrowable.toString()).append("\n");

        StackTraceElement[] elements = aThrowable.getStackTrace();
        for (int i=0; i<elements.length; i++) {
           aBuf.append("\tat ").append(elements[i].toString()).append("\n");
        }

        return aBuf.toString();
    }


    /**
     * Default Stack Trace routine will return the "last"
     * calling class and method in most cases.
     * {@link #stack(int)}
     */
    public static String stack() {
        return stack(1);
    }


    /**
     * Short stack trace routine will construct a very short
     * trace of the call stack.  The depth value represents
     * the stack index at which the trace stops.
     * @param  idx    Stack index at which to stop
     * @return String Abbreviated stack trace.
     */
    public static String stack(int idx) {
        // Frame 0 of the new Throwable is this method, so adding 1 makes idx 0 end the trace at
        // the direct caller. stack() passes 1, which ends the trace at whoever called stack().
        return stackImpl(new Throwable(), idx+1, null);
    }


    /**
     * Short stack trace routine will construct a very short
     * trace of the call stack, but will stop at the first
     * element starting with the passed prefix string.
     * @param  aClzPrefix     Prefix of the stack element to stop at
     * @return String Abbreviated stack trace.
     */
    public static String stack(String aClzPrefix) {
        // An index of 0 is frame 0, which is this method itself. Without a prefix match the trace
        // therefore runs all the way down to stack(String).
        return stackImpl(new Throwable(), 0, aClzPrefix);
    }


    private static String stackImpl(Throwable aThrowable, int aIndex, String aClzPrefix) {
        StackTraceElement[] arrayElement = aThrowable.getStackTrace();

        // getStackTrace may return no frames when the runtime omits them, so a placeholder is
        // returned instead of an empty string.
        if (arrayElement == null || arrayElement.length == 0) {
            return UNAVAILABLE;
        } else {
            StringBuffer aBuf = new StringBuffer();

            // Frames are walked from the outermost caller (the last element) down to frame 0, so
            // the output reads caller-first, joined by " -> ". The frame that ends the walk is
            // appended before the checks, so it closes the string.
            for (int i=arrayElement.length-1; i>=0; i--) {
                String aElement = arrayElement[i].toString();

                aBuf.append(aElement);

                /*
                 * stop at the requested index or at the first element
                 * starting with the prefix; the element is appended first
                 */
                if (i == aIndex) {
                    break;
                }

                // Because the walk goes outside-in, the first match is the outermost frame whose
                // StackTraceElement.toString() starts with the prefix, and every frame inside it
                // is dropped.
                if (aClzPrefix != null)
                    if (aElement.startsWith(aClzPrefix)) {
                        break;
                    }

                aBuf.append(" -> ");
            }

            return aBuf.toString();
        }
    }


    /**
     * Determines class name of object.
     * @return String    Class name
     * @param  aObj      Object to determine the class of
     */
    public static String clz(Object aObj) {
        // getName returns binary names for nested and array classes, e.g. "[B" for byte[].
        return (aObj == null)? "null" : aObj.getClass().getName(); //nls
    }

    public static String array(WsByteBuffer[] array) {
        if (array == null) return "null";
        if (array.length == 0) return "{}";
        StringBuffer sb = new StringBuffer("{");

        for (int i=0; i<array.length; i++) {
            WsByteBuffer entry = array[i];

            if (entry == null) {
                sb.append("null, "); //nls

            } else {
                // Each entry prints as identity hash, position and limit with no separator between
                // them, e.g. "4711p=0l=16". Identity hashes are not unique, so two buffers can
                // print alike.
                sb.append(System.identityHashCode(entry)).append("p=").append(entry.position()).append( //nls
                             "l=").append(entry.limit()).append(", "); //nls

            }
        }

        // The non-empty array always leaves a trailing ", " here. The comma becomes the closing
        // brace and the next line drops the space, so "{1p=0l=8, " ends as "{1p=0l=8}".
        sb.setCharAt(sb.length()-2, '}');
        sb.setLength( sb.length() - 1);
        return sb.toString();
    }



    /**
    * Gets the most significant hex character for a value.
    * @param  value  Byte value used to get character.
    * @return char   The character the represents the hex value.
    */
   private final static char hi(byte value) {
       // The shift sign-extends a negative byte, but the mask keeps only the high nibble:
       // (byte)0xA5 gives 'A' here and '5' from lo.
       return HEX[(value >> 4) & 0x0F];
   }


   /**
    * Gets the least significant hex character for a value.
    * @param  value  Byte value used to get character.
    * @return char   The character the represents the hex value.
    */
   private final static char lo(byte value) {
       return HEX[value & 0x0F];
   }


    /**
     * Begins a trace public method
     * @param aEvent     Event to set as trace logging entry point
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method that is now beginning
     */
    public static void begin(long aEvent, String aClass, String aMethod) {
        logger().entry(aEvent, aClass, aMethod);
    }


    /**
     * Begins a trace public method with one argument
     * @param aEvent     Event to set as trace logging entry point
     * @param aArg       An argument that is passed to the method
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method that is now beginning
     */
    public static void begin1(long aEvent, Object aArg, String aClass, String aMethod) {
    logger().entry(aEvent, aClass, aMethod, aArg);
    }

    /**
     * Begins a trace public method with one labelled argument
     * @param aEvent     Event to set as trace logging entry point
     * @param aInput     Information prefixing the object
     * @param aValue     The Object to trace out
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method that is now beginning
     */
    public static void begin1(long aEvent, String aInput, Object aValue, String aClass, String aMethod) {
    // Label and value are joined with no separator, so the label must carry its own "=" or space.
    // A null value prints as "null".
    logger().entry(aEvent, aClass, aMethod, aInput + aValue);
    }
    
    /**
     * Begins a trace public method with two arguments
     * @param aEvent     Event to set as trace logging entry point
     * @param aArg1      An argument that is passed to the method
     * @param aArg2      The second argument that is passed to the method
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method that is now beginning
     */
    public static void begin2(long aEvent, Object aArg1, Object aArg2, String aClass, String aMethod) {
    logger().entry(aEvent, aClass, aMethod, aArg1, aArg2);
    }

    /**
     * Begins a trace public method with two labelled arguments
     * @param aEvent     Event to set as trace logging entry point
     * @param aArg1Label Label of the first argument
     * @param aArg1      An argument that is passed to the method
     * @param aArg2Label Label of the second argument
     * @param aArg2      The second argument that is passed to the method
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method that is now beginning
     */
    public static void begin2(long aEvent, String aArg1Label, Object aArg1, String aArg2Label, Object aArg2, String aClass, String aMethod) {
        // Each label is glued to its value, and the two pairs reach the logger as separate
        // arguments.
        logger().entry(aEvent, aClass, aMethod, aArg1Label+aArg1, aArg2Label+aArg2);
    }


    /**
     * Begins a trace public method with an array of arguments
     * @param aEvent     Event to set as trace logging entry point
     * @param aArgs      Array of arguments that are passed to the method
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method that is now beginning
     */
    public static void beginN(long aEvent, Object[] aArgs, String aClass, String aMethod) {
        logger().entry(aEvent, aClass, aMethod, aArgs);
    }

    /**
     * Begins a trace public method with a labelled array of arguments
     * @param aEvent     Event to set as trace logging entry point
     * @param aArgsLabel Label of the arguments
     * @param aArgs      Array of arguments that are passed to the method
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method that is now beginning
     */
    public static void beginN(long aEvent, String aArgsLabel, Object[] aArgs, String aClass, String aMethod) {
    // This form writes two records: a bare entry, then a separate trace record holding the label
    // and the argument array.
    logger().entry(aEvent, aClass, aMethod);
    logger().trace(aEvent, aClass, aMethod, aArgsLabel, aArgs);
    }

    /**
     * Begins a trace public method with an owner and a labelled array of arguments
     * @param aEvent     Event to set as trace logging entry point
     * @param aOwner     Object traced on entry
     * @param aArgsLabel Label of the arguments
     * @param aArgs      Array of arguments that are passed to the method
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method that is now beginning
     */
    public static void beginN(long aEvent, Object aOwner, String aArgsLabel, Object[] aArgs, String aClass, String aMethod) {
    // Only the owner goes on the entry record. The arguments follow in a second trace record.
    logger().entry(aEvent, aClass, aMethod, aOwner);
    logger().trace(aEvent, aClass, aMethod, aArgsLabel, aArgs);
    }

    /**
     * Completes a trace public method
     * @param aEvent     Event to set as trace logging exit point
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method that is now completing
     */
    public static void complete(long aEvent, String aClass, String aMethod) {
        logger().exit(aEvent, aClass, aMethod);
    }


    /**
     * Completes a trace public method with a return value
     * @param aEvent     Event to set as trace logging exit point
     * @param aArg       A return that is returned from the method
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method that is now completing
     */
    public static void complete(long aEvent, Object aArg, String aClass, String aMethod) {
        logger().exit(aEvent, aClass, aMethod, aArg);
    }


    /**
     * Completes a trace public method with two return arguments
     * @param aEvent     Event to set as trace logging exit point
     * @param aArg1      A return that is returned from the method
     * @param aArg2      The second return that is returned from the method
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method that is now completing
     */
    public static void complete(long aEvent, Object aArg1, Object aArg2, String aClass, String aMethod) {
    // Unlike begin2, the return values reach the logger as one joined string with no separator.
    logger().exit(aEvent, aClass, aMethod, aArg1 + "" + aArg2);
    }


    /**
     * Completes a trace public method with three return arguments
     * @param aEvent     Event to set as trace logging exit point
     * @param aArg1      A return that is returned from the method
     * @param aArg2      The second return that is returned from the method
     * @param aArg3      The third return that is returned from the method
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method that is now completing
     */
    public static void complete(long aEvent, Object aArg1, Object aArg2, Object aArg3, String aClass, String aMethod) {
        logger().exit(aEvent, aClass, aMethod, aArg1 + "" + aArg2 + aArg3);
    }


    /**
     * Completes a trace public method with four return arguments
     * @param aEvent     Event to set as trace logging exit point
     * @param aArg1      A return that is returned from the method
     * @param aArg2      The second return that is returned from the method
     * @param aArg3      The third return that is returned from the method
     * @param aArg4      The fourth return that is returned from the method
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method that is now completing
     */
    public static void complete(long aEvent, Object aArg1, Object aArg2, Object aArg3, Object aArg4, String aClass, String aMethod) {
        logger().exit(aEvent, aClass, aMethod, aArg1 + "" + aArg2 + aArg3 + aArg4);
    }


    /**
     * Completes a trace public method with five return arguments
     * @param aEvent     Event to set as trace logging exit point
     * @param aArg1      A return that is returned from the method
     * @param aArg2      The second return that is returned from the method
     * @param aArg3      The third return that is returned from the method
     * @param aArg4      The fourth return that is returned from the method
     * @param aArg5      The fifth return that is returned from the method
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method that is now completing
     */
    public static void complete(long aEvent, Object aArg1, Object aArg2, Object aArg3, Object aArg4, Object aArg5, String aClass, String aMethod) {
        logger().exit(aEvent, aClass, aMethod, aArg1 + "" + aArg2 + aArg3 + aArg4 + aArg5);
    }


    /**
     * Completes a trace public method with six return arguments
     * @param aEvent     Event to set as trace logging exit point
     * @param aArg1      A return that is returned from the method
     * @param aArg2      The second return that is returned from the method
     * @param aArg3      The third return that is returned from the method
     * @param aArg4      The fourth return that is returned from the method
     * @param aArg5      The fifth return that is returned from the method
     * @param aArg6      The sixth return that is returned from the method
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method that is now completing
     */
    public static void complete(long aEvent, Object aArg1, Object aArg2, Object aArg3, Object aArg4, Object aArg5, Object aArg6, String aClass, String aMethod) {
        logger().exit(aEvent, aClass, aMethod, aArg1 + "" + aArg2 + aArg3 + aArg4 + aArg5 + aArg6);
    }


    /**
     * Completes a trace public method with seven return arguments
     * @param aEvent     Event to set as trace logging exit point
     * @param aArg1      A return that is returned from the method
     * @param aArg2      The second return that is returned from the method
     * @param aArg3      The third return that is returned from the method
     * @param aArg4      The fourth return that is returned from the method
     * @param aArg5      The fifth return that is returned from the method
     * @param aArg6      The sixth return that is returned from the method
     * @param aArg7      The seventh return that is returned from the method
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method that is now completing
     */
    public static void complete(long aEvent, Object aArg1, Object aArg2, Object aArg3, Object aArg4, Object aArg5, Object aArg6, Object aArg7, String aClass, String aMethod) {
        logger().exit(aEvent, aClass, aMethod, aArg1 + "" + aArg2 + aArg3 + aArg4 + aArg5 + aArg6 + aArg7);
    }




    /**
     * Completes a trace public method on a failure path
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method that is now completing in failure
     */
    public static void fail(String aClass, String aMethod) {
        // All fail overloads use the fixed FAIL event rather than one chosen by the caller.
        logger().exit(FAIL, aClass, aMethod);
    }


    /**
     * Completes a trace public method on a failure path with one argument
     * @param aArg1      An argument to add to the failure message
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method that is now completing
     */
    public static void fail(Object aArg1, String aClass, String aMethod) {
        logger().exit(FAIL, aClass, aMethod, aArg1 + "");
    }


    /**
     * Completes a trace public method on a failure path with two arguments
     * @param aArg1      An argument to add to the failure message
     * @param aArg2      Another argument to add to the failure message
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method that is now completing
     */
    public static void fail(Object aArg1, Object aArg2, String aClass, String aMethod) {
    logger().exit(FAIL, aClass, aMethod, aArg1 + "" + aArg2);
    }


    /**
     * Completes a trace public method on a failure path with three arguments
     * @param aArg1      An argument to add to the failure message
     * @param aArg2      Another argument to add to the failure message
     * @param aArg3      Another argument to add to the failure message
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method that is now completing
     */
    public static void fail(Object aArg1, Object aArg2, Object aArg3, String aClass, String aMethod) {
    logger().exit(FAIL, aClass, aMethod, aArg1 + "" + aArg2 + aArg3);
    }


    /**
     * Completes a trace public method on a failure path with four arguments
     * @param aArg1      An argument to add to the failure message
     * @param aArg2      Another argument to add to the failure message
     * @param aArg3      Another argument to add to the failure message
     * @param aArg4      Another argument to add to the failure message
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method that is now completing
     */
    public static void fail(Object aArg1, Object aArg2, Object aArg3, Object aArg4, String aClass, String aMethod) {
    logger().exit(FAIL, aClass, aMethod, aArg1 + "" + aArg2 + aArg3 + aArg4);
    }


    /**
     * Completes a trace public method on a failure path with five arguments
     * @param aArg1      An argument to add to the failure message
     * @param aArg2      Another argument to add to the failure message
     * @param aArg3      Another argument to add to the failure message
     * @param aArg4      Another argument to add to the failure message
     * @param aArg5      Another argument to add to the failure message
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method that is now completing
     */
    public static void fail(Object aArg1, Object aArg2, Object aArg3, Object aArg4, Object aArg5, String aClass, String aMethod) {
    logger().exit(FAIL, aClass, aMethod, aArg1 + "" + aArg2 + aArg3 + aArg4 + aArg5);
    }


    /**
     * Completes a trace public method on a failure path with six arguments
     * @param aArg1      An argument to add to the failure message
     * @param aArg2      Another argument to add to the failure message
     * @param aArg3      Another argument to add to the failure message
     * @param aArg4      Another argument to add to the failure message
     * @param aArg5      Another argument to add to the failure message
     * @param aArg6      Another argument to add to the failure message
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method that is now completing
     */
    public static void fail(Object aArg1, Object aArg2, Object aArg3, Object aArg4, Object aArg5, Object aArg6, String aClass, String aMethod) {
    logger().exit(FAIL, aClass, aMethod, aArg1 + "" + aArg2 + aArg3 + aArg4 + aArg5 + aArg6);
    }


    /**
     * Completes a trace public method on a failure path with seven arguments
     * @param aArg1      An argument to add to the failure message
     * @param aArg2      Another argument to add to the failure message
     * @param aArg3      Another argument to add to the failure message
     * @param aArg4      Another argument to add to the failure message
     * @param aArg5      Another argument to add to the failure message
     * @param aArg6      Another argument to add to the failure message
     * @param aArg7      Another argument to add to the failure message
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method that is now completing
     */
    public static void fail(Object aArg1, Object aArg2, Object aArg3, Object aArg4, Object aArg5, Object aArg6, Object aArg7, String aClass, String aMethod) {
    logger().exit(FAIL, aClass, aMethod, aArg1 + "" + aArg2 + aArg3 + aArg4 + aArg5 + aArg6 + aArg7);
    }


    /**
     * Traces information
     * @param aEvent     The trace event
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method being traced
     */
    public static void info(long aEvent, String aClass, String aMethod) {
    // The message is empty, so the record carries only the event, class and method.
    logger().trace(aEvent, aClass, aMethod, "");
    }


    /**
     * Traces information with one argument
     * @param aEvent     The trace event
     * @param aArg1      An argument to add to the tracing message
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method being traced
     */
    public static void info(long aEvent, Object aArg1, String aClass, String aMethod) {
    // Adding the empty string turns the argument into a String, so null prints as "null".
    logger().trace(aEvent, aClass, aMethod, aArg1 + "");
    }


    /**
     * Traces information with two arguments
     * @param aEvent     The trace event
     * @param aArg1      An argument to add to the tracing message
     * @param aArg2      Another argument to add to the tracing message
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method being traced
     */
    public static void info(long aEvent, Object aArg1, Object aArg2, String aClass, String aMethod) {
    // Arguments are joined with no separator, so callers put labels and spaces into the arguments:
    // ("id=", 7) gives "id=7". Every overload builds its message before the logger sees it, and
    // none of them checks enabled().
    logger().trace(aEvent, aClass, aMethod, aArg1 + "" + aArg2);
    }


    /**
     * Traces information with three arguments
     * @param aEvent     The trace event
     * @param aArg1      An argument to add to the tracing message
     * @param aArg2      Another argument to add to the tracing message
     * @param aArg3      Another argument to add to the tracing message
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method being traced
     */
    public static void info(long aEvent, Object aArg1, Object aArg2, Object aArg3, String aClass, String aMethod) {
    logger().trace(aEvent, aClass, aMethod, aArg1 + "" + aArg2 + aArg3);
    }


    /**
     * Traces information with four arguments
     * @param aEvent     The trace event
     * @param aArg1      An argument to add to the tracing message
     * @param aArg2      Another argument to add to the tracing message
     * @param aArg3      Another argument to add to the tracing message
     * @param aArg4      Another argument to add to the tracing message
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method being traced
     */
    public static void info(long aEvent, Object aArg1, Object aArg2, Object aArg3, Object aArg4, String aClass, String aMethod) {
    logger().trace(aEvent, aClass, aMethod, aArg1 + "" + aArg2 + aArg3 + aArg4);
    }


    /**
     * Traces information with five arguments
     * @param aEvent     The trace event
     * @param aArg1      An argument to add to the tracing message
     * @param aArg2      Another argument to add to the tracing message
     * @param aArg3      Another argument to add to the tracing message
     * @param aArg4      Another argument to add to the tracing message
     * @param aArg5      Another argument to add to the tracing message
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method being traced
     */
    public static void info(long aEvent, Object aArg1, Object aArg2, Object aArg3, Object aArg4, Object aArg5, String aClass, String aMethod) {
    logger().trace(aEvent, aClass, aMethod, aArg1 + "" + aArg2 + aArg3 + aArg4 + aArg5);
    }


    /**
     * Traces information with six arguments
     * @param aEvent     The trace event
     * @param aArg1      An argument to add to the tracing message
     * @param aArg2      Another argument to add to the tracing message
     * @param aArg3      Another argument to add to the tracing message
     * @param aArg4      Another argument to add to the tracing message
     * @param aArg5      Another argument to add to the tracing message
     * @param aArg6      Another argument to add to the tracing message
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method being traced
     */
    public static void info(long aEvent, Object aArg1, Object aArg2, Object aArg3, Object aArg4, Object aArg5, Object aArg6, String aClass, String aMethod) {
    logger().trace(aEvent, aClass, aMethod, aArg1 + "" + aArg2 + aArg3 + aArg4 + aArg5 + aArg6);
    }


    /**
     * Traces information with seven arguments
     * @param aEvent     The trace event
     * @param aArg1      An argument to add to the tracing message
     * @param aArg2      Another argument to add to the tracing message
     * @param aArg3      Another argument to add to the tracing message
     * @param aArg4      Another argument to add to the tracing message
     * @param aArg5      Another argument to add to the tracing message
     * @param aArg6      Another argument to add to the tracing message
     * @param aArg7      Another argument to add to the tracing message
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method being traced
     */
    public static void info(long aEvent, Object aArg1, Object aArg2, Object aArg3, Object aArg4, Object aArg5, Object aArg6, Object aArg7, String aClass, String aMethod) {
    logger().trace(aEvent, aClass, aMethod, aArg1 + "" + aArg2 + aArg3 + aArg4 + aArg5 + aArg6 + aArg7);
    }


    /**
     * Traces information with eight arguments
     * @param aEvent     The trace event
     * @param aArg1      An argument to add to the tracing message
     * @param aArg2      Another argument to add to the tracing message
     * @param aArg3      Another argument to add to the tracing message
     * @param aArg4      Another argument to add to the tracing message
     * @param aArg5      Another argument to add to the tracing message
     * @param aArg6      Another argument to add to the tracing message
     * @param aArg7      Another argument to add to the tracing message
     * @param aArg8      Another argument to add to the tracing message
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method being traced
     */
    public static void info(long aEvent, Object aArg1, Object aArg2, Object aArg3, Object aArg4, Object aArg5, Object aArg6, Object aArg7, Object aArg8, String aClass, String aMethod) {
    logger().trace(aEvent, aClass, aMethod, aArg1 + "" + aArg2 + aArg3 + aArg4 + aArg5 + aArg6 + aArg7 + aArg8);
    }


    /**
     * Traces information with nine arguments
     * @param aEvent     The trace event
     * @param aArg1      An argument to add to the tracing message
     * @param aArg2      Another argument to add to the tracing message
     * @param aArg3      Another argument to add to the tracing message
     * @param aArg4      Another argument to add to the tracing message
     * @param aArg5      Another argument to add to the tracing message
     * @param aArg6      Another argument to add to the tracing message
     * @param aArg7      Another argument to add to the tracing message
     * @param aArg8      Another argument to add to the tracing message
     * @param aArg9      Another argument to add to the tracing message
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method being traced
     */
    public static void info(long aEvent, Object aArg1, Object aArg2, Object aArg3, Object aArg4, Object aArg5, Object aArg6, Object aArg7, Object aArg8, Object aArg9, String aClass, String aMethod) {
    logger().trace(aEvent, aClass, aMethod, aArg1 + "" + aArg2 + aArg3 + aArg4 + aArg5 + aArg6 + aArg7 + aArg8 + aArg9);
    }


    /**
     * Traces information with ten arguments
     * @param aEvent     The trace event
     * @param aArg1      An argument to add to the tracing message
     * @param aArg2      Another argument to add to the tracing message
     * @param aArg3      Another argument to add to the tracing message
     * @param aArg4      Another argument to add to the tracing message
     * @param aArg5      Another argument to add to the tracing message
     * @param aArg6      Another argument to add to the tracing message
     * @param aArg7      Another argument to add to the tracing message
     * @param aArg8      Another argument to add to the tracing message
     * @param aArg9      Another argument to add to the tracing message
     * @param aArg10     Another argument to add to the tracing message
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method being traced
     */
    public static void info(long aEvent, Object aArg1, Object aArg2, Object aArg3, Object aArg4, Object aArg5, Object aArg6, Object aArg7, Object aArg8, Object aArg9, Object aArg10, String aClass, String aMethod) {
    logger().trace(aEvent, aClass, aMethod, aArg1 + "" + aArg2 + aArg3 + aArg4 + aArg5 + aArg6 + aArg7 + aArg8 + aArg9 + aArg10);
    }


    /**
     * Traces information with eleven arguments
     * @param aEvent     The trace event
     * @param aArg1      An argument to add to the tracing message
     * @param aArg2      Another argument to add to the tracing message
     * @param aArg3      Another argument to add to the tracing message
     * @param aArg4      Another argument to add to the tracing message
     * @param aArg5      Another argument to add to the tracing message
     * @param aArg6      Another argument to add to the tracing message
     * @param aArg7      Another argument to add to the tracing message
     * @param aArg8      Another argument to add to the tracing message
     * @param aArg9      Another argument to add to the tracing message
     * @param aArg10     Another argument to add to the tracing message
     * @param aArg11     Another argument to add to the tracing message
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method being traced
     */
    public static void info(long aEvent, Object aArg1, Object aArg2, Object aArg3, Object aArg4, Object aArg5, Object aArg6, Object aArg7, Object aArg8, Object aArg9, Object aArg10, Object aArg11, String aClass, String aMethod) {
    logger().trace(aEvent, aClass, aMethod, aArg1 + "" + aArg2 + aArg3 + aArg4 + aArg5 + aArg6 + aArg7 + aArg8 + aArg9 + aArg10 + aArg11);
    }


    /**
     * Traces information with twelve arguments
     * @param aEvent     The trace event
     * @param aArg1      An argument to add to the tracing message
     * @param aArg2      Another argument to add to the tracing message
     * @param aArg3      Another argument to add to the tracing message
     * @param aArg4      Another argument to add to the tracing message
     * @param aArg5      Another argument to add to the tracing message
     * @param aArg6      Another argument to add to the tracing message
     * @param aArg7      Another argument to add to the tracing message
     * @param aArg8      Another argument to add to the tracing message
     * @param aArg9      Another argument to add to the tracing message
     * @param aArg10     Another argument to add to the tracing message
     * @param aArg11     Another argument to add to the tracing message
     * @param aArg12     Another argument to add to the tracing message
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method being traced
     */
    public static void info(long aEvent, Object aArg1, Object aArg2, Object aArg3, Object aArg4, Object aArg5, Object aArg6, Object aArg7, Object aArg8, Object aArg9, Object aArg10, Object aArg11, Object aArg12, String aClass, String aMethod) {
    logger().trace(aEvent, aClass, aMethod, aArg1 + "" + aArg2 + aArg3 + aArg4 + aArg5 + aArg6 + aArg7 + aArg8 + aArg9 + aArg10 + aArg11 + aArg12);
    }


    /**
     * Traces information with thirteen arguments
     * @param aEvent     The trace event
     * @param aArg1      An argument to add to the tracing message
     * @param aArg2      Another argument to add to the tracing message
     * @param aArg3      Another argument to add to the tracing message
     * @param aArg4      Another argument to add to the tracing message
     * @param aArg5      Another argument to add to the tracing message
     * @param aArg6      Another argument to add to the tracing message
     * @param aArg7      Another argument to add to the tracing message
     * @param aArg8      Another argument to add to the tracing message
     * @param aArg9      Another argument to add to the tracing message
     * @param aArg10     Another argument to add to the tracing message
     * @param aArg11     Another argument to add to the tracing message
     * @param aArg12     Another argument to add to the tracing message
     * @param aArg13     Another argument to add to the tracing message
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method being traced
     */
    public static void info(long aEvent, Object aArg1, Object aArg2, Object aArg3, Object aArg4, Object aArg5, Object aArg6, Object aArg7, Object aArg8, Object aArg9, Object aArg10, Object aArg11, Object aArg12, Object aArg13, String aClass, String aMethod) {
    logger().trace(aEvent, aClass, aMethod, aArg1 + "" + aArg2 + aArg3 + aArg4 + aArg5 + aArg6 + aArg7 + aArg8 + aArg9 + aArg10 + aArg11 + aArg12 + aArg13);
    }


    /**
     * Traces information with fourteen arguments
     * @param aEvent     The trace event
     * @param aArg1      An argument to add to the tracing message
     * @param aArg2      Another argument to add to the tracing message
     * @param aArg3      Another argument to add to the tracing message
     * @param aArg4      Another argument to add to the tracing message
     * @param aArg5      Another argument to add to the tracing message
     * @param aArg6      Another argument to add to the tracing message
     * @param aArg7      Another argument to add to the tracing message
     * @param aArg8      Another argument to add to the tracing message
     * @param aArg9      Another argument to add to the tracing message
     * @param aArg10     Another argument to add to the tracing message
     * @param aArg11     Another argument to add to the tracing message
     * @param aArg12     Another argument to add to the tracing message
     * @param aArg13     Another argument to add to the tracing message
     * @param aArg14     Another argument to add to the tracing message
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method being traced
     */
    public static void info(long aEvent, Object aArg1, Object aArg2, Object aArg3, Object aArg4, Object aArg5, Object aArg6, Object aArg7, Object aArg8, Object aArg9, Object aArg10, Object aArg11, Object aArg12, Object aArg13, Object aArg14, String aClass, String aMethod) {
    logger().trace(aEvent, aClass, aMethod, aArg1 + "" + aArg2 + aArg3 + aArg4 + aArg5 + aArg6 + aArg7 + aArg8 + aArg9 + aArg10 + aArg11 + aArg12 + aArg13 + aArg14);
    }


    /**
     * Traces information with an exception argument
     * @param aEvent     The trace event
     * @param aThrowable A Throwable argument to add to the tracing message
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method being traced
     */
    public static void info(long aEvent, Throwable aThrowable, String aClass, String aMethod) {
        // A non-Exception Throwable, such as an Error, becomes the cause of a new Exception whose
        // message is the Error's toString(). The stack then logged is the wrapper's. A null
        // argument logs a wrapper with no message and no cause.
        Exception ex = null;
        if (aThrowable instanceof Exception) {
            ex = (Exception)aThrowable;
        } else {
            ex = new Exception(aThrowable);
        }
        logger().exception(aEvent, aClass, aMethod, ex);
    }


    /**
     * Writes a set of object values to the trace file. each Object provided
     * is written in the form of objectVariableString = myObject.
     * @param aEvent     The trace event
     * @param  aStr1     First label value attached to the first object
     * @param  aObj1     First object to print with the label
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method being traced
     */
    public static void vals(long aEvent, String aStr1, Object aObj1, String aClass, String aMethod) {
        // Written as label=value, with null printed as "null".
        logger().trace(aEvent, aClass, aMethod, aStr1 + "=" + aObj1);
    }


    /**
     * Writes a set of object values to the trace file. each Object provided
     * is written in the form of objectVariableString = myObject.
     * @param aEvent     The trace event
     * @param  aStr1     First label value attached to the first object
     * @param  aObj1     First object to print with the label
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method being traced
     */
    public static void vals(long aEvent, String aStr1, Object aObj1, String aStr2, Object aObj2, String aClass, String aMethod) {
    // Pairs are separated by ", ": ("a", 1, "b", null) gives "a=1, b=null".
    logger().trace(aEvent, aClass, aMethod, aStr1 + "=" + aObj1 + ", " + aStr2 + "=" + aObj2);
    }


    /**
     * Writes a set of object values to the trace file. each Object provided
     * is written in the form of objectVariableString = myObject.
     * @param aEvent     The trace event
     * @param  aStr1     First label value attached to the first object
     * @param  aObj1     First object to print with the label
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method being traced
     */
    public static void vals(long aEvent, String aStr1, Object aObj1, String aStr2, Object aObj2, String aStr3, Object aObj3, String aClass, String aMethod) {
    logger().trace(aEvent, aClass, aMethod, aStr1 + "=" + aObj1 + ", " + aStr2 + "=" + aObj2 + ", " + aStr3 + "=" + aObj3);
    }


    /**
     * Writes a set of object values to the trace file. each Object provided
     * is written in the form of objectVariableString = myObject.
     * @param aEvent     The trace event
     * @param  aStr1     First label value attached to the first object
     * @param  aObj1     First object to print with the label
     * @param aClass     The class/interface this method acts on
     * @param aMethod    The method being traced
     */
    public static void vals(long aEvent, String aStr1, Object aObj1, String aStr2, Object aObj2, String aStr3, Object aObj3, String aStr4, Object aObj4, String aClass, String aMethod) {
    logger().trace(aEvent, aClass, aMethod, aStr1 + "=" + aObj1 + ", " + aStr2 + "=" + aObj2 + ", " + aStr3 + "=" + aObj3 + ", " + aStr4 + "=" + aObj4);
    }


    /**
     * Warns of an execution path that may not be the absolute best one, but
     * should be positively reviewed.
     * @param  aArg1      An argument to add to the tracing message
     * @param aClass      The class/interface this method acts on
     * @param aMethod     The method being traced
     */
    public static void warn(Object aArg1, String aClass, String aMethod) {
    // No warn overload takes an event. Plain messages go out as WARN and the exception form as
    // WARN_EXC.
    logger().trace(WARN, aClass, aMethod, aArg1 + "");
    }


    /**
     * Warns of an execution path that may not be the absolute best one, but
     * should be positively reviewed.
     * @param  aArg1      First argument to add to the tracing message
     * @param  aArg2      Second argument to add to the tracing message
     * @param aClass      The class/interface this method acts on
     * @param aMethod     The method being traced
     */
    public static void warn(Object aArg1, Object aArg2, String aClass, String aMethod) {
    logger().trace(WARN, aClass, aMethod, aArg1 + "" + aArg2);
    }


    /**
     * Warns of an execution path that may not be the absolute best one, but
     * should be positively reviewed.
     * @param  aArg1      First argument to add to the tracing message
     * @param  aArg2      Second argument to add to the tracing message
     * @param  aArg3      Third argument to add to the tracing message
     * @param aClass      The class/interface this method acts on
     * @param aMethod     The method being traced
     */
    public static void warn(Object aArg1, Object aArg2, Object aArg3, String aClass, String aMethod) {
    logger().trace(WARN, aClass, aMethod, aArg1 + "" + aArg2 + aArg3);
    }


    /**
     * Warns of an execution path that may not be the absolute best one, but
     * should be positively reviewed.
     * @param  aArg1      First argument to add to the tracing message
     * @param  aArg2      Second argument to add to the tracing message
     * @param  aArg3      Third argument to add to the tracing message
     * @param  aArg4      Fourth argument to add to the tracing message
     * @param aClass      The class/interface this method acts on
     * @param aMethod     The method being traced
     */
    public static void warn(Object aArg1, Object aArg2, Object aArg3, Object aArg4, String aClass, String aMethod) {
    logger().trace(WARN, aClass, aMethod, aArg1 + "" + aArg2 + aArg3 + aArg4);
    }


    /**
     * Warns of an execution path that may not be the absolute best one, but
     * should be positively reviewed.
     * @param  aArg1      First argument to add to the tracing message
     * @param  aArg2      Second argument to add to the tracing message
     * @param  aArg3      Third argument to add to the tracing message
     * @param  aArg4      Fourth argument to add to the tracing message
     * @param  aArg5      Fifth argument to add to the tracing message
     * @param aClass      The class/interface this method acts on
     * @param aMethod     The method being traced
     */
    public static void warn(Object aArg1, Object aArg2, Object aArg3, Object aArg4, Object aArg5, String aClass, String aMethod) {
    logger().trace(WARN, aClass, aMethod, aArg1 + "" + aArg2 + aArg3 + aArg4 + aArg5);
    }


    /**
     * Warns of an execution path that may not be the absolute best one, but
     * should be positively reviewed.
     * @param  aArg1      First argument to add to the tracing message
     * @param  aArg2      Second argument to add to the tracing message
     * @param  aArg3      Third argument to add to the tracing message
     * @param  aArg4      Fourth argument to add to the tracing message
     * @param  aArg5      Fifth argument to add to the tracing message
     * @param  aArg6      Sixth argument to add to the tracing message
     * @param aClass      The class/interface this method acts on
     * @param aMethod     The method being traced
     */
    public static void warn(Object aArg1, Object aArg2, Object aArg3, Object aArg4, Object aArg5, Object aArg6, String aClass, String aMethod) {
    logger().trace(WARN, aClass, aMethod, aArg1 + "" + aArg2 + aArg3 + aArg4 + aArg5 + aArg6);
    }


    /**
     * Warns of an execution path that may not be the absolute best one, but
     * should be positively reviewed.
     * @param  aArg1      First argument to add to the tracing message
     * @param  aArg2      Second argument to add to the tracing message
     * @param  aArg3      Third argument to add to the tracing message
     * @param  aArg4      Fourth argument to add to the tracing message
     * @param  aArg5      Fifth argument to add to the tracing message
     * @param  aArg6      Sixth argument to add to the tracing message
     * @param  aArg7      Seventh argument to add to the tracing message
     * @param aClass      The class/interface this method acts on
     * @param aMethod     The method being traced
     */
    public static void warn(Object aArg1, Object aArg2, Object aArg3, Object aArg4, Object aArg5, Object aArg6, Object aArg7, String aClass, String aMethod) {
    logger().trace(WARN, aClass, aMethod, aArg1 + "" + aArg2 + aArg3 + aArg4 + aArg5 + aArg6 + aArg7);
    }


    /**
     * Warns of an execution path that may not be the absolute best one, but
     * should be positively reviewed.
     * @param  aArg1      First argument to add to the tracing message
     * @param  aArg2      Second argument to add to the tracing message
     * @param  aArg3      Third argument to add to the tracing message
     * @param  aArg4      Fourth argument to add to the tracing message
     * @param  aArg5      Fifth argument to add to the tracing message
     * @param  aArg6      Sixth argument to add to the tracing message
     * @param  aArg7      Seventh argument to add to the tracing message
     * @param  aArg8      Eighth argument to add to the tracing message
     * @param aClass      The class/interface this method acts on
     * @param aMethod     The method being traced
     */
    public static void warn(Object aArg1, Object aArg2, Object aArg3, Object aArg4, Object aArg5, Object aArg6, Object aArg7, Object aArg8, String aClass, String aMethod) {
    logger().trace(WARN, aClass, aMethod, aArg1 + "" + aArg2 + aArg3 + aArg4 + aArg5 + aArg6 + aArg7 + aArg8);
    }


    /**
     * Warns of an execution path that may not be the absolute best one, but
     * should be positively reviewed.
     * @param  aExcep     Exception argument to add to the tracing message
     * @param aClass      The class/interface this method acts on
     * @param aMethod     The method being traced
     */
    public static void warn(Exception aExcep, String aClass, String aMethod) {
    logger().exception(WARN_EXC, aClass, aMethod, aExcep);
    }


    /**
     * FFDC of something really bad!  This string version traces
     * information on a problem.  It is not used to actually cause
     * the crash, but for info only.
     * @param  aReason    Info on why this may need a dump
     * @param aClass      The class/interface where the issue is
     * @param aMethod     The method that is now failing
     */
    public static void ffdc(String aReason, String aClass, String aMethod) {
        // This only writes a trace record. Nothing is thrown or dumped here.
        logger().trace(FFDC, aClass, aMethod, aReason);
    }


    /**
     * FFDC of something really bad!  This throwable version traces
     * the exception of a problem.  It is not used to actually cause
     * the crash, but for info only.
     * @param aThrowable  The exception to trace
     * @param aClass      The class/interface where the issue is
     * @param aMethod     The method that is now failing
     */
    public static void ffdc(Throwable aThrowable, String aClass, String aMethod) {
        // The Throwable reaches the logger as it is, unlike info(long, Throwable), which wraps
        // anything that is not an Exception.
        logger().exception(FFDC_EXC, aClass, aMethod, aThrowable);
    }
}
