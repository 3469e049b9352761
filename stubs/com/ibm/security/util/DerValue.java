/*
 * Stand-in for the JDK vendor's security utilities, which can't be had here: a small working DER
 * value with only the members this project calls.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * One DER encoded value: a tag and its content octets.
 */
public class DerValue {

	public static final byte tag_Integer = 0x02;
	public static final byte tag_Sequence = 0x30;

	final byte tag;
	private final byte[] content;

	public DerValue(byte tag, byte[] content) {
		this.tag = tag;
		this.content = content.clone();
	}

	/**
	 * @return the content of an INTEGER as a signed big-endian number
	 * @throws IOException if this is no INTEGER
	 */
	public BigInteger getInteger() throws IOException {
		if (tag != tag_Integer || content.length == 0) {
			throw new IOException("DER value is not an INTEGER");
		}
		return new BigInteger(content);
	}

	byte[] getContent() {
		return content.clone();
	}

	/**
	 * @return the encoding of this value: tag, definite length, content
	 */
	public byte[] toByteArray() {
		ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + 6);
		encode(out, tag, content);
		return out.toByteArray();
	}

	static void encode(ByteArrayOutputStream out, byte tag, byte[] content) {
		out.write(tag);
		int len = content.length;
		if (len < 0x80) {
			out.write(len);
		} else {
			int n = (32 - Integer.numberOfLeadingZeros(len) + 7) / 8;
			out.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--) {
				out.write(len >>> (8 * i));
			}
		}
		out.write(content, 0, len);
	}
}
