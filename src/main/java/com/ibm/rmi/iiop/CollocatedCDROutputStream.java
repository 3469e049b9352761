/*
 * Encodes CORBA values into one growable byte array in CDR form, so a collocated caller can read
 * them back through create_input_stream instead of sending them over a transport. Most write
 * methods first run the superclass hooks checkPadding and checkChunkStart. They then call
 * alignAndReserve, which pads index to the value's boundary and grows buf so the whole value fits,
 * and finally copy the value's bytes and advance index. Character data passes through lazily
 * created transmission code set converters, and some writes are delegated to encoderStream.
 * Placeholder writes return a position that the rewrite methods later patch in place without
 * moving index.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.util.Utility;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;

public class CollocatedCDROutputStream extends CDRWriter {

    private final static String CLASS = CollocatedCDROutputStream.class.getName();
    /**
     * Backing store for the encoded bytes; only the first index bytes are valid, and its length
     * can exceed index.
     */
    protected byte[] buf = new byte[512];
    /**
     * Position where the next byte is written, which is also the count of bytes encoded so far.
     */
    protected int index = 0;
    
    private final static int SIZE = 512;
    /**
     * Size threshold (8192) above which clearStreamData and releaseBuffer drop the array instead
     * of keeping it for reuse.
     */
    private final static int CACHE_PIECE_SIZE_LIMIT = 0x2000;
    /**
     * Growth step used by grow once the buffer is larger than this; below it the buffer doubles.
     */
    private final static int PIECE_SIZE = 1024;
    
    /**
     * Index where the current block length long starts, or -1 when no block is open;
     * rewriteBlockSize patches it.
     */
    private int blockSizePosition = -1;
    /**
     * Index of the last end tag long written, or -1; writeEndTag uses it to merge back-to-back end
     * tags.
     */
    private int endFlagPosition   = -1;
    
    /**
     * Logical capacity of buf, kept in step with its length by grow and allocateBuffer;
     * alignAndReserve compares against this rather than buf.length.
     */
    private int currentSize = SIZE;
    /**
     * Shared scratch space, so writeNumber calls on one instance must not overlap.
     */
    private byte[] tempData = new byte[8]; // for writing primitives
    private static String _id = "IDL:omg.org/CORBA/DataOutputStream:1.0";
    private static String[] _ids = { _id };
    private static final long serialVersionUID = 0L;

    public CollocatedCDROutputStream(org.omg.CORBA.ORB orb,
            boolean littleEndian, int giop_version, EncoderOutputStream es) {
        super(orb, littleEndian, giop_version, es);
    }

    public CollocatedCDROutputStream(EncoderOutputStream es, EncoderOutputStream sm) {
        super(es, sm);
    }

    @Override
    public void releaseBuffer() {
        buf = null;
        initialOffset = 0;
        index = 0;
        blockSizePosition = -1;
        endFlagPosition = -1;
        if (currentSize > CACHE_PIECE_SIZE_LIMIT) {
            buf = null;
            currentSize = 0;
        }              
    }
    
    @Override
    void clearStreamData() {
        initialOffset = 0;
        index = 0;
        blockSizePosition = -1;
        endFlagPosition   = -1;
        if (currentSize > CACHE_PIECE_SIZE_LIMIT){
            buf = null;
            currentSize = 0;
        }
    }
    
    /**
     * Returns the live backing array, not a copy, so its length may exceed getSize(); readers must
     * bound themselves by index.
     */
    public byte[] toByteArray() {
        return buf==null?ByteBuffer.ZERO_BYTE_ARRAY:buf;
    }

    public WsByteBuffer[] toByteBuffer() {
        throw new INTERNAL("WsByteBuffer[] format is not supported in CollocatedCDROutputStream");
    }
    
    /**
     * Writes filler bytes without checking capacity, so callers must only pad within space that
     * already exists.
     */
    protected void pad(int bytesToPad) {
        for (int i = 0 ; i < bytesToPad ; i++) {buf[index++] = (byte)0xBD;}
    }       
    
    /**
     * Boundary must be a power of two for the mask to work: with index 5 and boundary 4, marker is
     * 5 & 3 = 1, so 3 filler bytes bring index to 8.
     */
    protected final void align(int boundary) {
        if (buf == null){
            allocateBuffer();
        }       
        if (boundary > 1){
            int needed = boundary-1;
            int marker = index & needed;
            if ( marker != 0 ){
                pad(boundary-marker);
            }                      
        }        
    } 
    
    /**
     * Aligns, then makes sure n more bytes fit, and returns n/align as the number of align-sized
     * units reserved. For example, alignAndReserve(2, 6) returns 3 wchars. Because grow always
     * makes all n bytes fit, callers' copy loops finish in one pass.
     */
    protected final int alignAndReserve(int align, int n) {
        if (buf != null){
            align(align);            
        }
        else {
            allocateBuffer();            
        }

        if ((index + n) > currentSize){
            grow(n);       
        }

        return n/align;
    }       
    
    /**
     * Grows from currentSize rather than from index; since index never exceeds currentSize,
     * reaching currentSize + needed always leaves room for needed bytes. From 512 with needed
     * 2000, the target is 2512: sizes go 1024, 2048, then 3072, and the contents are preserved.
     */
    private void grow(int needed) {
        int need = currentSize + needed;      
        
        do{
            if (currentSize <= PIECE_SIZE) {
                currentSize *= 2;//double the size
            } else {
                currentSize += PIECE_SIZE;
            }
        } while (currentSize < need);
        
        buf = Arrays.copyOf(buf, currentSize); 
    }
    
    protected final void rememberBlockSizePosition() {
        // Records the unaligned position; writeBlockSizeHere records the aligned start of the long
        // instead.
        blockSizePosition = index;
    }
    
    protected final void forgetBlockSizePosition() {
        blockSizePosition = -1;
    }
    
    protected final void writeBlockSizeHere(int size) {
        // The returned start index of the aligned 4-byte long becomes the patch target; the chunk
        // check is skipped so writing the size cannot itself open a chunk.
        blockSizePosition = write_long(size, false, true) ;
    }
    
    /**
     * Length counts from just after the 4-byte size field to the current end, adjusted by size and
     * offset: with the size at 8, the block starts at 12, so index 40 and zero adjustments give
     * 28.
     */
    protected final void rewriteBlockSize(int size, int offset) {
        int startOfBlock = blockSizePosition + 4;
        int blockLength = size + index + offset - startOfBlock ;
        // The int position is autoboxed to satisfy the Object parameter of rewriteLong, which
        // writes in the stream's byte order without moving index.
        rewriteLong(blockLength, blockSizePosition) ;
        if ( Trc.enabled( Trc.MARSHAL )  ) {  
            Trc.info(Trc.FINEST,"block length: ", Trc.hex( blockLength ), CLASS, "rewriteBlockSize:240");
         }
    }         
    
    protected final void clearEndFlagMarker() { 
        endFlagPosition = -1;
    }

    @Override
    public InputStream create_input_stream() {
        // Captures the live array and current length now, so the input stream sees exactly the
        // bytes written up to this call.
        final byte[] ba = toByteArray();
        final int len = this.index;

        // The EncoderInputStream is built inside doPrivileged, so its construction runs with this
        // code's own permissions.
        return (InputStream) AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                return new EncoderInputStream(encoderStream, ba, len);
            }
        });
    }

    public void write_octet(byte value)
    {      
        write_octet(value, false);
    }

    /**
     * Returns the boxed index of the written byte, to be passed back to rewriteOctet once the real
     * value is known.
     */
    public final Object writePlaceHolderOctet(byte placeHolder) {
        return write_octet(placeHolder, true);
    }

    public final void rewriteOctet(byte value, Object position) {
        buf[((Integer) position).intValue()] = value;
    }
    
    /**
     * Returns the index the byte went to when getPosition is true, otherwise -1.
     */
    int write_octet(byte value, boolean getPosition) {
        int oldIndex = -1;
        checkPadding();
        checkChunkStart();
    
        alignAndReserve(1,1);
    
        if (getPosition) {
            oldIndex = index;
        }
    
        buf[index++] = value;
    
        return oldIndex;
    }

    /**
     * Does no alignment or reservation; callers must have reserved one byte first, as
     * writePlaceHolderBoolean does.
     */
    protected final void writeBoolean (boolean value) {
        buf[index++] = booleanToByte(value);
    }

    public final Object writePlaceHolderBoolean (boolean placeHolder) {
        checkPadding();
        checkChunkStart();
        alignAndReserve(1,1);
    
        int oldIndex = index;
    
        writeBoolean(placeHolder);
    
        return oldIndex; 
    }

    public final void rewriteBoolean(boolean value, Object position) {
        buf[((Integer) position).intValue()] = booleanToByte(value);
    }

    /**
     * With shift 1 the bytes fill tempData low byte first (little-endian); otherwise they fill
     * from the end (big-endian). 0x01020304 becomes 04 03 02 01 or 01 02 03 04. An _index of -1
     * appends at index and advances it, while any other value overwrites in place and leaves index
     * alone.
     */
    private final void writeNumber(long l, int numOfBytes, int shift, int _index) {
        int j, endIndex;
        if (shift == 1) {
            j = 0;
            endIndex = numOfBytes;
        } else {
            j = numOfBytes-1;
            endIndex = -1;
        } 
        while (j != endIndex) {
            tempData[j] = (byte) (l & 0xFF);
            l >>>= 8;
            j += shift;
        }
        if (_index == -1) {
            System.arraycopy(tempData,0,buf,index,numOfBytes);
            index += numOfBytes;
        } else {
            System.arraycopy(tempData, 0, buf, _index, numOfBytes);
        }
    }
    
    /**
     * Callers pass littleEndian as swapBytes, so true selects little-endian layout; the mask keeps
     * only the low 16 bits.
     */
    protected final void writeShort (int value, boolean swapBytes){
        checkPadding();
        writeNumber((value & 0x0000FFFF), 2, swapBytes?1:-1, -1);
    }
   
    protected final void writeLong(int value, boolean swapBytes) {
        checkPadding();
        writeLong(value, swapBytes, -1);
    }
    
    private final void writeLong(int value, boolean swapBytes, int _index) {
        // Only the low four bytes are emitted, so sign extension when the int widens to long does
        // not reach the output.
        writeNumber((value & 0xFFFFFFFF), 4, swapBytes?1:-1, _index);
    }
    
    protected final void writeLongLong (long value, boolean swapBytes){
        checkPadding();
        writeNumber(value, 8, swapBytes?1:-1, -1);
    }
    
    
    public void write_wchar(char value) 
    {
        // Throws if no wchar code set was negotiated or if the negotiated one is byte-oriented.
        CharToTcsConverter cc = getTcsWConverter();
    
        char[] wchars = new char[] {value};

        //The converter output is treated as big-endian; needToSwap tells
        //whether the bytes have to be swapped when written to the buffer.
        wchars = cc.convertToChar(wchars, littleEndian);
        boolean mustSwap = cc.needToSwap(littleEndian);


        // Each converted UTF-16 unit takes two bytes on the wire.
        int numBytes = wchars.length * 2 ;
        boolean charHasBeenAligned = false ;
        int windex = 0 ;

        checkPadding();
        checkChunkStart();
        if (isPreGiop12()) {
            // Before GIOP 1.2 a wchar has no length prefix, so it must fit in exactly one 2-byte
            // unit, aligned to 2.
            if (wchars.length > 1) {
                throw new DATA_CONVERSION("Character doesn't map to negotiated transmission char set - (wchar) single IDL char > 1 byte when encoded in TCS", 0x4f4d0001 , CompletionStatus.COMPLETED_NO);
            }
            windex = alignAndReserve(2, numBytes) ;
        } 
        else {
            // From GIOP 1.2 a wchar is an unaligned length octet followed by its bytes. For one
            // converted char this reserves 3 bytes, writes the octet 2, and leaves windex at 2
            // bytes to copy.
            windex = alignAndReserve(1,1+numBytes);
            buf[index++] = (byte) numBytes;
            windex--;
            charHasBeenAligned = windex == 0;
        } 
    
        // The two shift amounts choose which half of each char goes first, according to mustSwap.
        int[] shift = getByteShifts(2, mustSwap);
    
        int arraycount = 0;
        // Pre-1.2, windex starts at 1 (one 2-byte unit), so the first pass copies one byte and the
        // second pass raises windex to 2 for the other byte; for GIOP 1.2 a single pass copies all
        // numBytes.
        do {
            if (charHasBeenAligned) {
                windex += alignAndReserve(1, numBytes - arraycount);
            }
            do {
                buf[index++] = (byte)(( wchars[arraycount / 2] >>> (shift[arraycount%2]) ) & 0xff);
            } while (++arraycount < windex);
            charHasBeenAligned = true;
        } while (arraycount < numBytes);
    }
    
    public void write_short (short value) {  
        checkPadding();
        checkChunkStart();
        alignAndReserve(2, 2);
        writeShort(value, littleEndian);
    }

    public void write_ushort(short value) {
        write_short(value);
    }

    public void write_long(int value) {
        // The public form always checks for a chunk start before writing.
        write_long(value, true ) ;
    }

    public final void write_long(int value, boolean checkChunk) {
        write_long(value, checkChunk, false);
    }


    public final void rewriteLong(int value, Object position) {
        writeLong(value, littleEndian, ((Integer)position).intValue());
    }

    public final Object writePlaceHolderLong(int placeHolder) {
        // Skips the chunk check and returns the boxed aligned index for a later rewriteLong.
        return write_long( placeHolder, false , true);
    }

    /**
     * Returns the aligned start of the long when getPosition is true, otherwise -1.
     */
    int write_long(int value, boolean checkChunk, boolean getPosition) {
        int oldIndex = -1;
        checkPadding();
        if (checkChunk)
            checkChunkStart();
        alignAndReserve(4, 4);
        if (getPosition) {
            oldIndex = index;
        }
        writeLong(value, littleEndian, -1);
        return oldIndex;
    }


    public void write_ulong(int value) {
        // Delegates to the encoder stream instead of writing into buf directly.
        encoderStream.write_long(value);
    }


    public void write_longlong(long value) {
        checkPadding();
        checkChunkStart();
        alignAndReserve(8, 8);
        writeLongLong(value, littleEndian);
    }
    
    
    public void write_string (String value) {
        // A null string raises BAD_PARAM with COMPLETED_MAYBE.
        if (value == null) {
            throw new BAD_PARAM("Null Param (2) - string",
                                 0x4942F202, CompletionStatus.COMPLETED_MAYBE);
        }             

        // getTcsCConverter will either return a non-null converter or throw
        byte[] bytes = getTcsCConverter().convertToByte(value.toCharArray());

        int len = bytes.length ;
    
        checkPadding();
        checkChunkStart();
        // Reserves the length long, the bytes and the terminator in one step, so the loop below
        // never needs to grow the buffer.
        alignAndReserve(4, 4+len + 1);
        // The length counts the terminating null: "abc" is written as length 4, then 'a', 'b',
        // 'c', 0.
        writeLong(len + 1, littleEndian);

        int count = 0;
        do {
            // For an empty string one pass reserves 1 byte, drops it to 0 for the terminator,
            // copies nothing and leaves the loop.
            int numBytes = alignAndReserve(1,len-count + 1);
            //the reserved piece includes the terminating null, which is
            //written separately below
            if (numBytes + count == len + 1) {
                numBytes--;
            }
            System.arraycopy(bytes,count,buf,index,numBytes);
            index += numBytes;
            count += numBytes;
        } while (count < len);

        alignAndReserve(1,1); 
        buf[index++] = 0; 
    }

    
    public void write_wstring (String value) {
        if (null == value) {
            throw new BAD_PARAM( "Null Param (3) - wstring",
                                 0x4942F203, CompletionStatus.COMPLETED_MAYBE);
        }
        CharToTcsConverter cc = getTcsWConverter();

        char[] unicodeChars = cc.convertToChar(value.toCharArray(), littleEndian);
        // Get the possibly corrected flag for swaping
        boolean mustSwap = cc.needToSwap(littleEndian);
        int len = unicodeChars.length;
        // Before GIOP 1.2 the length is a char count including the terminating null, written
        // through the encoder stream; from 1.2 it is a byte count with no terminator.
        if (isPreGiop12()) { // Pre GIOP 1.2
            encoderStream.write_long(len + 1);
        } 
        else {  // GIOP 1.2
            //write out number of bytes in the chars[] array (length * sizeof(char))
            int byteLen = len * 2;  
            checkPadding();
            checkChunkStart();

            // After the 4-aligned length long, index is already even, so the 2-byte alignment
            // inside the loop adds no padding.
            alignAndReserve(4, 4+byteLen);
            writeLong(byteLen, littleEndian);
        }

        int numberOfChars;
        int curByteCnt = 0;
        byte[] charBytes = ByteBuffer.ZERO_BYTE_ARRAY;
        for (int count = 0 ; count < len; count = count + numberOfChars) {
            // Returns the number of chars that fit, which is all remaining chars because the
            // reservation grows buf as needed.
            numberOfChars = alignAndReserve(2,(len-count)*2);
            curByteCnt = numberOfChars*2;
           
            //write the string
            int pos = 0;
          
            //allocate or grow buffer if needed
            if (charBytes.length < curByteCnt) {
                charBytes = new byte[curByteCnt];
            }

            //here the value is already in big-endian so as we are doing a 
            //byte ordered rep we don't have to do anything here
            for (int j = 0; j < numberOfChars;j++) {
                char unicodeChar = unicodeChars[count+j];
                charBytes[pos++] = (byte) ((unicodeChar >>> 8) & 0xff);
                charBytes[pos++] = (byte) (unicodeChar & 0xff);
            }
          
            //swap the bytes if the converter reports that the
            //big-endian output has to be reversed
            if( mustSwap ) {
                   for( int swapIndex = 0; swapIndex < curByteCnt; swapIndex+=2) {
                        int current = swapIndex+1;
                        byte tmpSwapByte =  charBytes[swapIndex];
                        charBytes[swapIndex]   = charBytes[current];
                        charBytes[current]     = tmpSwapByte;
                   }               
            }
            System.arraycopy(charBytes,0,buf,index,curByteCnt);
            index+=curByteCnt;
        }
      
        // Pre GIOP 1.2
        if (isPreGiop12()) {
            // write the terminating null wchar
            write_short((short)0);
        }
    }
    
    /**
     * Writes with chunk checking enabled and one reservation covering the whole array.
     */
    public void write_octet_array(byte[] value, int offset, int length) {
        write_octet_array(value, offset, length,true);
    }

    public void write_octet_array(byte[] value, int offset, int length, boolean align) {
        writeOctetArrayPiece(value, offset, length, align, length);
    }

    /**
     * The align flag only decides whether checkChunkStart runs, while padding is always checked.
     * Each pass reserves pieceSize - count bytes but copies at most the bytes left. A null array
     * raises BAD_PARAM, and a zero length writes nothing at all.
     */
    public final void writeOctetArrayPiece(byte[] value, int offset, int length, boolean align, int pieceSize) {               
        if( value == null )
            throw new BAD_PARAM( "Null Param (4) - octet array",
                                 0x4942F204, CompletionStatus.COMPLETED_MAYBE);
        
        if (length > 0) {
            checkPadding();
            if (align)
            checkChunkStart();
            int count = 0;
            do {
                int reservedLen = alignAndReserve(1, pieceSize - count);
                reservedLen = Math.min(reservedLen, length-count);            
                System.arraycopy(value,offset+count,buf,index,reservedLen);
                index+= reservedLen;
                count += reservedLen;
            } while (count < length);
        }
    }    
    
    /**
     * Reads index after the chunk check, because checkChunkStart can write a chunk header and move
     * index.
     */
    public int get_offset(boolean checkChunk) {
        int result = initialOffset;
        if (checkChunk)
            checkChunkStart();
        result += index;   
        return result;
    }
       
    /**
     * Creates the converter once and caches it; a code set of 0 falls back to the default value
     * shown, and a non-byte-oriented result raises INTERNAL.
     */
    private CharToTcsConverter getTcsCConverter(){  
        if (tcsCConverter == null) {                
            int tcsC = getTcsC();
            if (tcsC == 0){
                tcsC = 0x10001;// default char code set
            }
            tcsCConverter = CharToTcsConverter.getConverter(tcsC);
            if (!tcsCConverter.isByteOriented()){
                throw new INTERNAL("non-byte-oriented char code set specified",
                        0x4942F5B2, CompletionStatus.COMPLETED_NO);
            }
        }
        return tcsCConverter;
    };
    
    /**
     * Creates and caches the wchar converter; a missing code set raises INV_OBJREF and a
     * byte-oriented one raises INTERNAL, because wchars are written as 2-byte units.
     */
    private CharToTcsConverter getTcsWConverter() {         
        if (tcsWConverter == null) {         
            int tcsW = getTcsW();
            // There has to be a wchar converter, otherwise whats the point

            if (tcsW == 0){
                throw new INV_OBJREF("wchar code set support not specified", 0x4f4d0002,
                        CompletionStatus.COMPLETED_NO);
            }
                                
            tcsWConverter = CharToTcsConverter.getConverter(tcsW);
            if (tcsWConverter.isByteOriented()){
                throw new INTERNAL("byte-oriented wchar code set specified",
                        0x4942F5B4,  CompletionStatus.COMPLETED_NO);
            }
         }
         return tcsWConverter;
    };
    
    public void write_char(char value){
        // A char needing more than one byte in the transmission code set is rejected; write_octet
        // then handles padding, chunking and reservation.
        byte[] temp = getTcsCConverter().convertToByte(new char[] {value});
        if (temp.length > 1) {
            throw new DATA_CONVERSION("Character doesn't map to negotiated transmission char set - (char) single IDL char > 1 byte when encoded in TCS", 0x4f4d0001 , CompletionStatus.COMPLETED_NO);
        }
        
        write_octet(temp[0]);
    };
    
    public void write_char_array(char[] value, int offset, int length) {
        if (value == null) {
            throw new BAD_PARAM("Null Param (8) - char array",
                                 0x4942F208, CompletionStatus.COMPLETED_MAYBE);
        }
        
        byte[] utf8 ;
        CharToTcsConverter cc = getTcsCConverter();
        // Converts the array directly when the whole of it is requested, and otherwise converts a
        // copied slice.
        if( offset == 0 && length == value.length ) {  //get the entire array
            utf8 = cc.convertToByte(value);
        }
        else {  //have to call the byte[] getter
            char[] tempArray = new char[length];
            System.arraycopy(value, offset, tempArray, 0, length);
            utf8 = cc.convertToByte(tempArray);
        }

        //because we clearly state that we cannot write chars as multibytes
        //an exception will be thrown if the numberOfBytes is greater than
        //the length of the char[]
        if (utf8.length > length) {
            throw new DATA_CONVERSION("Character doesn't map to negotiated transmission char set", 0x4f4d0001 , CompletionStatus.COMPLETED_NO);
        }

        if (length > 0) {
            checkPadding();
            checkChunkStart();
            int count = 0;
            do {
                int reservedLen = alignAndReserve(1, length-count);
                System.arraycopy(utf8,count,buf,index,reservedLen); 
                index += reservedLen;
                count += reservedLen;
            } while (count < length);
        }         
    };
      
    //
    //     want to align the non-array bytes
    //     want to write the other bytes as a stream
    //     -- pass a parameter saying alignment is there
    //     may need to split it up for large arrays
    //
    
    public void write_wchar_array(char[] value, int offset, int length){
        if( value == null )
            throw new BAD_PARAM("Null Param (9) - wchar array",
                                 0x4942F209, CompletionStatus.COMPLETED_MAYBE);
    
        if (length > 0) {
            // Get the possibly corrected flag for swaping
            CharToTcsConverter cc = getTcsWConverter();
            boolean mustSwap = cc.needToSwap(littleEndian);
            char[] unicodeChars;

            // Before GIOP 1.2 each wchar is written as a bare 2-byte unit aligned to 2, with no
            // per-char length.
            if( isPreGiop12() ) { //GIOP version < 1.2
                if( offset == 0 && value.length == length) { //its the entire array
                    unicodeChars = cc.convertToChar( value, littleEndian );
                }
                else { //have to call the char[] convert method
                    char[] tempArray = new char[length];
                    System.arraycopy(value, offset, tempArray, 0, length);
                    unicodeChars = cc.convertToChar( tempArray, littleEndian );
                }
                
                //now check for the size
                //if we need more bytes then throw an exception
                if( unicodeChars.length > length ){
                    throw new DATA_CONVERSION("Character doesn't map to negotiated transmission char set - wchar array", 0x4f4d0001 , CompletionStatus.COMPLETED_NO);
                }

                int[] shift = getByteShifts( 2, mustSwap ) ;
                int numUnicodeChars;
                
                int count = 0;
                
                do {
                    // Returns the count of remaining chars that fit, which covers all of them
                    // after the reservation grows buf.
                    numUnicodeChars = alignAndReserve(2, (length-count)*2);
                    for (int i = 0; i < numUnicodeChars;i++) {
                        buf[index++] = (byte) ((unicodeChars[count] >>> shift[0]) & 0xff);
                        buf[index++] = (byte) ((unicodeChars[count] >>> shift[1]) & 0xff);
                        count++;
                    }
                } while (count < length);
            }
            else { //GIOP version >= 1.2
                int[] shift = getByteShifts( 2, mustSwap );
                int count = 0;
                // Sized for a length octet plus two bytes per char, then doubled if a char
                // converts to more units.
                byte[] octets = new byte[length * 3];
                for( int i=0; i<length; i++ ) {
                    unicodeChars = cc.convertToChar( new char[]{ value[offset+i] }, littleEndian );
                    if( count + (2*unicodeChars.length+ 1) > octets.length ) {
                        byte[] newOctets = octets;
                        octets = new byte[newOctets.length * 2];
                        System.arraycopy( newOctets, 0, octets, 0, newOctets.length );
                    }
                    // Each char is written as a length octet followed by its bytes: two chars
                    // converting to one unit each give 2,b,b,2,b,b with count 6.
                    octets[count++] = (byte) (2*unicodeChars.length);
                    for( int j=0; j< unicodeChars.length; j++) {
                        octets[count++] = (byte) ((unicodeChars[j] >>> shift[0]) & 0xff);
                        octets[count++] = (byte) ((unicodeChars[j] >>> shift[1]) & 0xff);
                    }

                }
                
                // The assembled octets go out as one byte array, so they take byte alignment and
                // chunk handling from write_octet_array.
                write_octet_array( octets , 0 , count );
            }
        }     
    };
    
    /**
     * Rewinds index only; the buffer, its size and the block and end tag markers stay as they are.
     */
    protected final boolean resetBufferData() {
        index = 0;
        return true;
    }
    
    /**
     * Copies only the encoded part of buf; an empty stream writes nothing.
     */
    public void writeTo(OutputStream os) throws IOException
    {
        if (index > 0) {
            os.write(buf,0,index);   
        }
    }

    public void writeOctetSequenceTo(
            org.omg.CORBA.portable.OutputStream output_stream)
    {
        if (index > 0) {
            try 
            {
                output_stream.write(buf,0,index);   
            } 
            catch (IOException ex) {}
        }
    }
    
    public int getSize(){
        return index;
    }

    protected byte[] getBuffer(){
        return toByteArray();
    }

    public ByteBuffer getByteBuffer(){
        // This stream holds its data in buf only, so this always returns null.
        return null;
    }

    /**
     * Appends a zero terminator to the converted bytes: "ab" in a one-byte code set gives 3 bytes.
     */
    protected byte[] convertStringToTcsBytes(String value){    
        byte[] result = getTcsCConverter().convertToByte(value.toCharArray()); 
        byte[] nullTerm = new byte[result.length+1];
        System.arraycopy(result, 0, nullTerm, 0, result.length);
        nullTerm[nullTerm.length-1] = 0;
        return nullTerm;
    }

    protected final void writeEndTag(int endtag) {
        // If the last 4 bytes written are the previous end tag, that long is overwritten in place
        // rather than appended, so back-to-back end tags become one.
        if (endFlagPosition != -1 && endFlagPosition == index - 4) {
            rewriteLong(end_flag, endFlagPosition) ;
        } 
        else endFlagPosition = write_long(end_flag, true, true) ;
    }  
    
    public void writeSystemException(SystemException e) {
        Utility.writeSystemException(e,encoderStream);
    }
    
    public void write_Abstract (Object x) {
        encoderStream.write_abstract_interface(x);
    }

    public void write_Value (Serializable x) {
        encoderStream.write_value(x);
    }
    
    /**
     * Returns the shared static array, so callers must not modify it.
     */
    public String[] _truncatable_ids() {return _ids;};

    /**
     * Prints 16 bytes per line, first as hex and then as characters in the platform default
     * charset; the final short line gets blank padding so the columns line up.
     */
    public final void printBuffer() {
        StringWriter writer = new StringWriter(index * 2);
        PrintWriter sink = new PrintWriter(writer);

        int count = 0;
        int bytes = 0;
        int offset = 0;
        while (count < index) {
            bytes = 16;
            int blanks = 0;
            //if there are less then 16 bytes
            if (count + bytes > index) {
                //check to see if there is room left in the byte[] for bytes
                bytes = Math.min( index - count, buf.length - offset );
                if (bytes == index - count) {
                    blanks = 16 - bytes;
                }
            }
            ByteBuffer.writeHexString(
                    sink,
                    buf,
                    offset,
                    bytes,
                    blanks);
            sink.println(new String(buf,offset,bytes));
            count+= bytes;
            offset+= bytes;
        }
        System.out.println(writer.toString());
    }
    
    /**
     * Blocks Java serialization of this stream by logging and throwing NotSerializableException.
     */
    private void writeObject(ObjectOutputStream ostream)throws IOException {
        NotSerializableException e = new NotSerializableException(
                getClass().getName());
        Trc.ffdc(e,CLASS,"writeObject:962");
        throw e;
    }

    /**
     * Replaces the stream that the delegated writes and create_input_stream use.
     */
    public void setEncoderStream(EncoderOutputStream newEncoderStream){
        encoderStream = newEncoderStream;
    }   
    
    @Override
    protected void allocateBuffer() {
         buf = new byte[SIZE];
         currentSize = SIZE;
         index = 0;
    }
}
