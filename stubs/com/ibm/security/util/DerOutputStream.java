/*
 * Stand-in for the JDK vendor's security utilities, which can't be had here: a small working DER
 * writer with only the members this project calls.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * Writes DER values one after another.
 */
public class DerOutputStream {

	private final ByteArrayOutputStream out;

	public DerOutputStream(int size) {
		out = new ByteArrayOutputStream(size);
	}

	/**
	 * Writes an INTEGER in its shortest two's complement form.
	 */
	public void putInteger(BigInteger i) {
		DerValue.encode(out, DerValue.tag_Integer, i.toByteArray());
	}

	/**
	 * @return the octets written so far
	 */
	public byte[] toByteArray() {
		return out.toByteArray();
	}
}
