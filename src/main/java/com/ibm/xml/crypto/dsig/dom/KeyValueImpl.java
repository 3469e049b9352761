/*
 * Wraps one public key for a KeyValue element. Only RSA, DSA or elliptic-curve keys are accepted
 * when it is built, and instances compare and hash by that key.
 */
package com.ibm.xml.crypto.dsig.dom;

import java.security.KeyException;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

import javax.xml.crypto.dsig.keyinfo.KeyValue;

/**
 * DOM based implementation of KeyValue.
 * 
 */
class KeyValueImpl extends XMLStructureImpl implements KeyValue {

	private PublicKey key;

	KeyValueImpl(AlgorithmFactory factory, PublicKey key) throws KeyException {
		super(factory);

		if (key == null) {
			throw new NullPointerException("The key must not be null.");
		}
		// Any other key type is rejected with a KeyException that names the key's algorithm, so a
		// stored key is always one of these three kinds.
		if ((key instanceof RSAPublicKey) || (key instanceof DSAPublicKey) || (key instanceof ECPublicKey)) {
			this.key = key;
		} else {
			throw new KeyException("This type of key is not supported: " + key.getAlgorithm());
		}
	}

	public PublicKey getPublicKey() {
		return key;
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;

		if (!(o instanceof KeyValue)) {
			return false;
		}

		// getPublicKey on another KeyValue is declared to throw KeyException, and a failing lookup
		// is treated as unequal.
		try {
			KeyValue kv = (KeyValue) o;
			if (key == null) {
				if (kv.getPublicKey() != null)
					return false;
			} else if (!key.equals(kv.getPublicKey()))
				return false;
			return true;
		} catch (KeyException e) {
			return false;
		}
	}

	public int hashCode() {
		// Seed 17 plus 31 times the key hash means equal keys give equal hashes, which keeps this
		// consistent with equals.
		int result = 17;
		if (key != null) {
			result = 31 * result + key.hashCode();
		}
		return result;
	}

}
