/*
 * Signs and verifies XML signature data with ECDSA through a JCA Signature, translating between
 * the DER SEQUENCE of two INTEGERs used by the JCA and the equal-length concatenation of r and s
 * used in the signature value. The constructor picks a SHA-1, SHA-256, SHA-384 or SHA-512 variant
 * from the URI suffix. initSign records the byte length of the curve order so sign can pad r and s
 * to it. initVerify keeps the public key, so verify can reject values not below the curve order
 * before rebuilding the DER form. A static system-property check decides whether verify reads r
 * and s as unsigned or signed numbers.
 */
package com.ibm.xml.crypto.dsig;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.xml.crypto.spi.SignatureEngine;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * 
 * Implementation for ECDSA Signature methods.
 * 
 * 
 */
public class SignatureEngineECDSA implements SignatureEngine {
  private Signature signature;
  private String uri;
  
  /**
   * Public key from initVerify. verify casts it to ECPublicKey to read the curve order, so
   * initVerify must first be called with an EC public key.
   */
  private java.security.PublicKey verifyKey;
  
  /** Byte length of the signing key's curve order, to which r and s are each padded; 0 if unknown. */
  private int orderLen;
  
  /**
   * When true, the default, verify reads each half as an unsigned magnitude. It becomes false only
   * if the system property read below equals false, ignoring case; the halves are then read as
   * signed two's complement.
   */
  static private boolean allowNegs = true;
  static {
    try {
      // Reading the property may throw, for example a SecurityException under a security manager;
      // any exception is ignored and the default stays true.
      if ("false".equalsIgnoreCase(System.getProperty("MicrosoftAndOracleAreDunderheads")))
        allowNegs = false;
    } catch (Exception e) {
    }
  }
  
  public SignatureEngineECDSA(String uri, Provider provider) throws NoSuchAlgorithmException {
    // The suffixes sha1, 256, 384 and 512 select the digest, and any other suffix throws, so the
    // SHA256withECDSA default is never a fallback.
    String algo = "SHA256withECDSA";
    if (uri.endsWith("sha1")) {
      algo = "SHA1withECDSA";
    } else if (uri.endsWith("256")) {
      algo = "SHA256withECDSA";
    } else if (uri.endsWith("384")) {
      algo = "SHA384withECDSA";
    } else if (uri.endsWith("512")) {
      algo = "SHA512withECDSA";
    } else {
      throw new NoSuchAlgorithmException(uri);
    }
    if (provider == null) {
      this.signature = Signature.getInstance(algo);
    } else {
      this.signature = Signature.getInstance(algo, provider);
    }
    this.uri = uri;
  }
  
  /**
   * 
   * see javadoc from superclass
   * 
   * This particular implementation supports no parameters, therefore
   * the AlgorithmParameterSpec object must be null.
   * 
   */
  public void setParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    if (params != null) {
      throw new InvalidAlgorithmParameterException("This algorithm supports " +
          "no AlgorithmParameterSpec.");
    }
  }
  
  
  /**
   * 
   * see javadoc from superclass
   * 
   */
  public String getURI() {
    return uri;
  }
  
  /**
   * 
   * see javadoc from superclass
   * 
   */
  public void initSign(Key key) throws InvalidKeyException {
    signature.initSign((PrivateKey)key);
    // Byte length of the curve order, rounded up: 256 bits gives 32, 384 gives 48, and 521 gives
    // (521+7)/8 = 66. A private key that is not an ECKey leaves 0, so sign pads only to the longer
    // of r and s.
    orderLen = (key instanceof ECKey) ? (((ECKey)key).getParams().getOrder().bitLength() + 7) / 8 : 0;
  }
  
  /**
   * 
   * see javadoc from superclass
   * 
   */
  public void initVerify(Key key) throws InvalidKeyException {
    
    verifyKey = (java.security.PublicKey) key;
    signature.initVerify((PublicKey) key);
  }
  
  /**
   * 
   * see javadoc from superclass
   * 
   */
  public void update (byte[] data) throws SignatureException {
    signature.update(data);
  }
  
  /**
   * 
   * see javadoc from superclass
   * 
   */
  public void update(byte[] data, int off, int len) throws SignatureException {
    signature.update(data, off, len);
  }
  
  /**
   * 
   * see javadoc from superclass
   * 
   */
  public byte[] sign() throws SignatureException {
    
    java.math.BigInteger rb, sb;
    byte[] rbb;
    byte[] sbb;
    byte[] derSignature;
    DerValue[] rAndS;
    DerInputStream derIn;
    int rbLen;
    int sbLen;
    int sbStart = 0;
    int rbStart = 0;
    byte[] ret;
    
    // The JCA returns r and s DER-encoded. Any failure while unpacking them below, including the
    // length check, surfaces as a SignatureException.
    derSignature = signature.sign();

    try {
      
      derIn = new DerInputStream(derSignature);
      rAndS = derIn.getSequence(2);
      rb = rAndS[0].getInteger();
      sb = rAndS[1].getInteger();
      
      // toByteArray gives the minimal two's complement form, which starts with an extra 0x00 when
      // the top bit is set. For a 256-bit r at or above 2^255 that is 33 bytes, cut to 32 below.
      rbb = rb.toByteArray();
      sbb = sb.toByteArray();
      rbLen = rbb.length;
      sbLen = sbb.length;
      
      // skip the sign byte of the DER integers
      if (rbb[0] == 0x00) {
        rbLen -= 1;
        rbStart +=1;
      }
      
      if (sbb[0] == 0x00) {
        sbLen -= 1;
        sbStart += 1;
      }

      // left-pad r and s with zeros to the byte length of the curve order (or, for a key that
      // hides its curve, of the longer value)
      int padLen = Math.max(orderLen, Math.max(rbLen, sbLen));
      // Example on P-256: an r with 31 significant bytes is copied to offset 1 of a 32-byte array,
      // leaving one leading zero, while an s already 32 bytes long is left as it is.
      if (rbLen < padLen) {
        byte[] paddedR = new byte[padLen];
        System.arraycopy(rbb, rbStart, paddedR, padLen - rbLen, rbLen);
        rbb = paddedR;
        rbStart = 0;
        rbLen = rbb.length;
      }
      if (sbLen < padLen) {
        byte[] paddedS = new byte[padLen];
        System.arraycopy(sbb, sbStart, paddedS, padLen - sbLen, sbLen);
        sbb = paddedS;
        sbStart = 0;
        sbLen = sbb.length;
      }
      
      if (rbLen != sbLen)
        throw new SignatureException("unequal array lengths...rbLen = " + rbLen + ", sbLen = " + sbLen);

      // After padding both lengths equal padLen, so the output is twice padLen bytes with r first,
      // for example 64 bytes on P-256.
      ret = new byte[rbLen+sbLen];
      
      System.arraycopy(rbb, rbStart, ret, 0, rbLen);
      System.arraycopy(sbb, sbStart, ret, rbLen, sbLen);
      
      return ret;
      
    } catch (Exception p) {
      throw new SignatureException(p);
    }
  }
  
  /**
   * 
   * see javadoc from superclass
   * 
   */
  public boolean verify(byte[] data) throws SignatureException {
    
    byte[] rBytes;
    byte[] sBytes;
    int len;
    int len2;
    java.math.BigInteger r;
    java.math.BigInteger s;
    
    try {
      // Splits the data in half, so a 64-byte value gives a 32-byte r from the first half and a
      // 32-byte s from the second. An odd length such as 65 is rejected with a SignatureException.
      len = data.length >> 1;
      len2 = len << 1;
      
      if (len2 != data.length) {
        throw new SignatureException("odd length...how to split?");
      }
      
      rBytes = new byte[len];
      sBytes = new byte[len];
      System.arraycopy(data, 0, rBytes, 0, len);
      System.arraycopy(data, len, sBytes, 0, len);

      // With allowNegs, a half starting with byte 0x80 reads as a positive number; without it, the
      // same bytes read as negative.
      r = allowNegs ? new java.math.BigInteger(1, rBytes) : new java.math.BigInteger(rBytes);
      s = allowNegs ? new java.math.BigInteger(1, sBytes) : new java.math.BigInteger(sBytes);
      
      // Prints a line to standard output when a half, read as signed, is zero or negative; this
      // does not change the result.
      if ((new java.math.BigInteger(rBytes)).compareTo(java.math.BigInteger.ZERO) <= 0) System.out.println("Negative BigInteger R");
      if ((new java.math.BigInteger(sBytes)).compareTo(java.math.BigInteger.ZERO) <= 0) System.out.println("Negative BigInteger S");
      
      // An r or s at or above the curve order returns false without calling the wrapped Signature.
      // A verifyKey that is not an ECPublicKey throws ClassCastException, which is rethrown as
      // SignatureException.
      if (r.compareTo(((java.security.interfaces.ECPublicKey)verifyKey).getParams().getOrder()) >= 0) {
        return false;
      }
	  
      if (s.compareTo(((java.security.interfaces.ECPublicKey)verifyKey).getParams().getOrder()) >= 0) {
        return false;
      }
      
      
      // putInteger writes each value as a DER INTEGER, restoring a leading zero where the top bit
      // is set. The outer DerValue wraps both in the SEQUENCE that the JCA verifier parses.
      DerOutputStream derOut = new DerOutputStream(256);
      derOut.putInteger(r);
      derOut.putInteger(s);
      DerValue derSequence = new DerValue(DerValue.tag_Sequence, derOut.toByteArray());
      
      return signature.verify(derSequence.toByteArray());
    } catch (Exception p) {
      throw new SignatureException(p);
    }
  }
  
  /**
   * Renders each byte as two hex digits, high nibble first, in lower or upper case. Null data
   * yields an empty string, because both loop bounds stay at -1.
   */
  private String hexToPrintable(byte[] data, boolean uppercase) {
    
    String lower = "0123456789abcdef";
    String set = lower;
    if (uppercase) set = set.toUpperCase();
    char[] setArray = set.toCharArray();
    
    StringBuffer buffer = new StringBuffer(256);
    int istart = -1;
    int istop = -1;
    int cur;
    char onechar;
    byte onebyte;
    
    
    if (data != null) {
      istart = 0;
      istop = data.length;
    }
    
    for (cur = istart; cur < istop; ++cur) {
      onebyte = data[cur];
      onechar = setArray[(onebyte >>> 4) & 0xf];
      buffer.append(onechar);
      onechar = setArray[onebyte & 0xf];
      buffer.append( onechar );
    }
    
    return buffer.toString();
  }
  
  private String decimalToString(byte[] data, boolean uppercase) {
    
    String lower = "0123456789";
    String set = lower;
    if (uppercase) set = set.toUpperCase();
    char[] setArray = set.toCharArray();
    
    StringBuffer buffer = new StringBuffer(256);
    int istart = -1;
    int istop = -1;
    int cur;
    char onechar;
    byte onebyte;
    
    
    if (data != null) {
      istart = 0;
      istop = data.length;
    }
    
    for (cur = istart; cur < istop; ++cur) {
      onebyte = data[cur];
      onechar = setArray[(onebyte >>> 4) & 0xf];
      buffer.append(onechar);
      onechar = setArray[onebyte & 0xf];
      buffer.append( onechar );
    }
    
    return buffer.toString();
  }
  
  
}
