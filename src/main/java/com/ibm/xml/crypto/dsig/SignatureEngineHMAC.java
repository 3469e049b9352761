package com.ibm.xml.crypto.dsig;

import com.ibm.xml.crypto.spi.SignatureEngine;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;

/**
 * 
 * Implementation for HMAC Signature methods.
 * 
 * 
 */
public class SignatureEngineHMAC implements SignatureEngine {
	private Mac mac;
	private int outputLength;
	private String uri;
	
	/**
	 * @param uri
	 * @param provider
	 * 
	 * @throws NoSuchAlgorithmException
	 */
	public SignatureEngineHMAC(String uri, Provider provider) throws NoSuchAlgorithmException {
		String algo = "Hmac";
		if (uri.endsWith("sha1")) {
			algo += "SHA1";
		} else if (uri.endsWith("256")) {
			algo += "SHA256";
		} else if (uri.endsWith("384")) {
			algo += "SHA384";
		} else if (uri.endsWith("512")) {
			algo += "SHA512";
		}
		if (provider == null) {
			this.mac = Mac.getInstance(algo);
		} else {
			this.mac = Mac.getInstance(algo, provider);
		}
		outputLength = -1;
		this.uri = uri;
	}
	
	/**
	 * 
	 * see javadoc from superclass
	 * 
	 * This particular implementation supports an HMACParameterSpec
	 * object.  This method will throw an IAPE if an incorrect parameter is
	 * passed in, or if a parameter with an outputLength < 80 is passed in.
	 * 
	 */
	public void setParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		if (params == null) {
			outputLength = -1;
			return;
		}
		if (!(params instanceof HMACParameterSpec)) {
			throw new InvalidAlgorithmParameterException("Invalid paremeter class: " + params.getClass().getName());
		}
		HMACParameterSpec hParams = (HMACParameterSpec) params;
		if (hParams.getOutputLength() < SMALLEST_OUTPUT_LENGTH) {
			throw new InvalidAlgorithmParameterException("Output length is less than " + SMALLEST_OUTPUT_LENGTH + 
			": " + hParams.getOutputLength());
		}
		outputLength = hParams.getOutputLength();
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
	 * This version re-encodes the key bytes as ISO8859-1
	 * on JVM levels 1.4 and 1.5, if the key is an instance of 
	 * SecretKeySpec.
	 * 
	 */
	public void initSign(Key key) throws InvalidKeyException {
		if ((System.getProperty("java.version").startsWith("1.4") ||
				System.getProperty("java.version").startsWith("1.5")) &&
				key instanceof SecretKeySpec) {
			try {
				byte[] temp = new String(key.getEncoded()).getBytes("ISO8859-1");
				key = new SecretKeySpec(temp, key.getAlgorithm());
			} catch (UnsupportedEncodingException uee) {
				throw new InvalidKeyException(uee.getMessage());
			}
		}
		
		mac.init(key);
	}
	
	/**
	 * 
	 * see javadoc from superclass
	 * This version re-encodes the key bytes as ISO8859-1
	 * on JVM levels 1.4 and 1.5, if the key is an instance of 
	 * SecretKeySpec.
	 * 
	 */
	public void initVerify(Key key) throws InvalidKeyException {
		if ((System.getProperty("java.version").startsWith("1.4") ||
				System.getProperty("java.version").startsWith("1.5")) &&
				key instanceof SecretKeySpec) {
			try {
				byte[] temp = new String(key.getEncoded()).getBytes("ISO8859-1");
				key = new SecretKeySpec(temp, key.getAlgorithm());
			} catch (UnsupportedEncodingException uee) {
				throw new InvalidKeyException(uee.getMessage());
			}
		}
		mac.init(key);
	}
	
	/**
	 * 
	 * see javadoc from superclass
	 * 
	 */
	public void update (byte[] data) throws SignatureException {
		mac.update(data);
	}
	
	/**
	 * 
	 * see javadoc from superclass
	 * 
	 */
	public void update(byte[] data, int off, int len) throws SignatureException {
		mac.update(data, off, len);
	}
	
	/**
	 * 
	 * see javadoc from superclass
	 * 
	 */
	public byte[] sign() throws SignatureException {
		return mask(mac.doFinal());
	}
	
	/**
	 * 
	 * see javadoc from superclass
	 * 
	 */
	public boolean verify(byte[] data) throws SignatureException {
		return MessageDigest.isEqual(mask(data), sign());
	}
	
	
	private static final int SMALLEST_OUTPUT_LENGTH = 80;
	
	
	// truncates the value to outputLength bits
	private byte[] mask(byte[] data) {
		if (outputLength < 0) return data;
		
		int bytes = (outputLength+7)/8;
		int bits = 8*bytes-outputLength;
		
		
		if (bytes > data.length) {
			return data;
		}
		
		if (bytes == data.length && bits == 0) {
			return data;
		}
		
		byte[] result = new byte[bytes];
		System.arraycopy(data, 0, result, 0, bytes);
		
		if (bits == 0) {
			return result;
		}
		
		result[bytes-1] &= MASK_BITS[bits];
		return result;
	}
	
	static final byte MASK_BITS[] = {(byte)0xff, (byte)0xfe, (byte)0xfc, (byte)0xf8, (byte)0xf0, (byte)0xe0, (byte)0xc0, (byte)0x80};
	
}
