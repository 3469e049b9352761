/*
 * Stand-in for the JDK vendor's security utilities, which can't be had here: a small working DER
 * reader with only the members this project calls.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads DER values from an array of octets.
 */
public class DerInputStream {

	private final byte[] data;
	private int pos;
	private final int end;

	public DerInputStream(byte[] data) {
		this(data, 0, data.length);
	}

	private DerInputStream(byte[] data, int off, int end) {
		this.data = data;
		this.pos = off;
		this.end = end;
	}

	/**
	 * Reads a SEQUENCE and returns the values it holds.
	 *
	 * @param startLen the number of values expected, a hint only
	 * @throws IOException if the next value is no well-formed SEQUENCE
	 */
	public DerValue[] getSequence(int startLen) throws IOException {
		DerValue seq = getDerValue();
		if (seq.tag != DerValue.tag_Sequence) {
			throw new IOException("DER value is not a SEQUENCE");
		}
		byte[] content = seq.getContent();
		DerInputStream in = new DerInputStream(content, 0, content.length);
		List<DerValue> values = new ArrayList<DerValue>(startLen);
		while (in.pos < in.end) {
			values.add(in.getDerValue());
		}
		return values.toArray(new DerValue[values.size()]);
	}

	private DerValue getDerValue() throws IOException {
		if (end - pos < 2) {
			throw new IOException("DER value is truncated");
		}
		byte tag = data[pos++];
		int len = data[pos++] & 0xff;
		if (len >= 0x80) {
			int n = len & 0x7f;
			if (n == 0 || n > 3 || end - pos < n) {
				throw new IOException("DER length is not supported");
			}
			len = 0;
			for (int i = 0; i < n; i++) {
				len = (len << 8) | (data[pos++] & 0xff);
			}
		}
		if (end - pos < len) {
			throw new IOException("DER value is truncated");
		}
		byte[] content = new byte[len];
		System.arraycopy(data, pos, content, 0, len);
		pos += len;
		return new DerValue(tag, content);
	}
}
