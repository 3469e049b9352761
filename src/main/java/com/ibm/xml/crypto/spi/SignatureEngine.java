package com.ibm.xml.crypto.spi;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * An engine for one signature method of XML Signature: it signs and verifies the octets of a
 * canonicalized SignedInfo, in the format XML Signature gives for the SignatureValue.
 */
public interface SignatureEngine {

	/**
	 * Sets the parameter of the signature method.
	 *
	 * @param params the parameter, or null
	 * @throws InvalidAlgorithmParameterException if the method does not take it
	 */
	void setParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException;

	/**
	 * @return the URI of the signature method
	 */
	String getURI();

	/**
	 * Initializes this engine for signing.
	 *
	 * @param key the signing key
	 * @throws InvalidKeyException if the key does not fit the method
	 */
	void initSign(Key key) throws InvalidKeyException;

	/**
	 * Initializes this engine for verification.
	 *
	 * @param key the validating key
	 * @throws InvalidKeyException if the key does not fit the method
	 */
	void initVerify(Key key) throws InvalidKeyException;

	/**
	 * Adds data to sign or verify.
	 */
	void update(byte[] data) throws SignatureException;

	/**
	 * Adds len bytes of data from off to sign or verify.
	 */
	void update(byte[] data, int off, int len) throws SignatureException;

	/**
	 * @return the signature value of the data given since the engine was initialized
	 */
	byte[] sign() throws SignatureException;

	/**
	 * @param signature the signature value
	 * @return whether it is the signature of the data given since the engine was initialized
	 */
	boolean verify(byte[] signature) throws SignatureException;
}
