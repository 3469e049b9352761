/*
 * Signs and verifies XML signature data with DSA through a JCA Signature, converting between the
 * DER form the JCA produces and the concatenated r and s values the XML signature value carries.
 * The constructor picks SHA1withDSA or SHA256withDSA from the end of the method URI. initSign or
 * initVerify must run next, since each records the subgroup size that sign and verify use to size
 * the conversion. Data passes through the update methods into the wrapped Signature before sign or
 * verify finishes it.
 */
package com.ibm.xml.crypto.dsig;

import com.ibm.xml.crypto.spi.SignatureEngine;
import com.sun.org.apache.xml.internal.security.utils.JavaUtils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 *
 * Implementation for DSA Signature methods.
 *
 *
 */
public class SignatureEngineDSA implements SignatureEngine {
	private Signature signature;
	private String uri;
	/**
	 * Bit length of the key's DSA subgroup order q, set by initSign or initVerify; it stays 0
	 * until one of them succeeds.
	 */
	private int size;

	public SignatureEngineDSA(String uri, Provider provider) throws NoSuchAlgorithmException {
		// The SHA256withDSA default is never kept: a URI ending in sha1 or 256 picks its
		// algorithm, and any other suffix, such as 384, throws NoSuchAlgorithmException.
		String algo = "SHA256withDSA";
		if (uri.endsWith("sha1")) {
			algo = "SHA1withDSA";
		} else if (uri.endsWith("256")) {
			algo = "SHA256withDSA";
		} else {
			throw new NoSuchAlgorithmException(uri);
		}
		// A null provider lets the JCA choose the first installed provider that supports the
		// algorithm; otherwise only the given provider is used.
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
		// The cast comes before the try, so a key that is not a PrivateKey fails with
		// ClassCastException. A key that is not a DSAKey, or that has no parameters, fails inside
		// the try and is rethrown as InvalidKeyException after the Signature is already
		// initialized.
		signature.initSign((PrivateKey)key);
		try {
			size = ((DSAKey)key).getParams().getQ().bitLength();
		} catch (Exception e) {
			throw new InvalidKeyException(e);
		}
	}

	/**
	 *
	 * see javadoc from superclass
	 *
	 */
	public void initVerify(Key key) throws InvalidKeyException {
		signature.initVerify((PublicKey) key);
		try {
			size = ((DSAKey)key).getParams().getQ().bitLength();
		} catch (Exception e) {
			throw new InvalidKeyException(e);
		}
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
		try {
			// size>>3 turns the bit length of q into the byte length of each of r and s. A 160-bit
			// q gives 20 bytes each, a 40-byte result; a 256-bit q gives 32 bytes each.
			return JavaUtils.convertDsaASN1toXMLDSIG(signature.sign(), size>>3);
		} catch (IOException ie) {
			throw new SignatureException(ie);
		}
	}

	/**
	 *
	 * see javadoc from superclass
	 *
	 */
	public boolean verify(byte[] data) throws SignatureException {
		try {
			// Reverses the conversion done in sign, rebuilding the DER form from two halves of
			// size>>3 bytes before the wrapped Signature checks it. An IOException from malformed
			// input becomes a SignatureException.
			return signature.verify(JavaUtils.convertDsaXMLDSIGtoASN1(data, size>>3));
		} catch (IOException ie) {
			throw new SignatureException(ie);
		}
	}
}
