package com.ibm.xml.crypto.dsig;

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
import java.security.spec.AlgorithmParameterSpec;

/**
 * 
 * Implementation for RSA Signature methods.
 * 
 * 
 */
public class SignatureEngineRSA implements SignatureEngine {
	private Signature signature;
	private String uri;
	
	/**
	 * @throws NoSuchAlgorithmException 
	 * 
	 * @param uri
	 * @param provider
	 */
	public SignatureEngineRSA(String uri, Provider provider) throws NoSuchAlgorithmException {
		String algo = "SHA256withRSA";
		if (uri.endsWith("sha1")) {
			algo = "SHA1withRSA";
		} else if (uri.endsWith("256")) {
			algo = "SHA256withRSA";
		} else if (uri.endsWith("384")) {
			algo = "SHA384withRSA";
		} else if (uri.endsWith("512")) {
			algo = "SHA512withRSA";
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
			" no AlgorithmParameterSpec.");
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
	}
	
	/**
	 * 
	 * see javadoc from superclass
	 * 
	 */
	public void initVerify(Key key) throws InvalidKeyException {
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
		return signature.sign();
	}
	
	/**
	 * 
	 * see javadoc from superclass
	 * 
	 */
	public boolean verify(byte[] data) throws SignatureException {
		return signature.verify(data);
	}
	
}
