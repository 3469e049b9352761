/*
 * Stand-in for the JDK vendor's security utilities, which can't be had here: key sizes with only
 * the member this project calls.
 */
package com.ibm.security.util;

import java.security.Key;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;

import javax.crypto.SecretKey;

/**
 * Tells the size of a key.
 */
public class KeyUtil {

	private KeyUtil() {
	}

	/**
	 * @return the size in bits of an RSA modulus, a DSA prime P, an EC field or a secret key's
	 *         octets; -1 when it can't be told
	 */
	public static int getKeySize(Key key) {
		if (key instanceof RSAKey) {
			return ((RSAKey) key).getModulus().bitLength();
		}
		if (key instanceof DSAKey) {
			return ((DSAKey) key).getParams() == null ? -1 : ((DSAKey) key).getParams().getP().bitLength();
		}
		if (key instanceof ECKey) {
			return ((ECKey) key).getParams() == null ? -1 : ((ECKey) key).getParams().getCurve().getField().getFieldSize();
		}
		if (key instanceof SecretKey) {
			byte[] encoded = ((SecretKey) key).getEncoded();
			return encoded == null ? -1 : encoded.length * 8;
		}
		return -1;
	}
}
