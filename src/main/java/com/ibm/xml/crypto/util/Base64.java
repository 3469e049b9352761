package com.ibm.xml.crypto.util;

/**
 * Base64 encoding of binary values in XML (RFC 2045 alphabet, no line breaks written).
 */
public class Base64 {

	private Base64() {
	}

	/**
	 * @return the base64 text of data
	 */
	public static String encode(byte[] data) {
		return encode(data, 0, data.length);
	}

	/**
	 * @return the base64 text of len bytes of data from off
	 */
	public static String encode(byte[] data, int off, int len) {
		byte[] part = new byte[len];
		System.arraycopy(data, off, part, 0, len);
		return java.util.Base64.getEncoder().encodeToString(part);
	}

	/**
	 * Decodes base64 text. White space in it, such as line breaks, is skipped.
	 *
	 * @throws IllegalArgumentException if the text is not base64
	 */
	public static byte[] decode(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (!Character.isWhitespace(c)) {
				sb.append(c);
			}
		}
		return java.util.Base64.getDecoder().decode(sb.toString());
	}

	/**
	 * Decodes base64 text given as ASCII octets. White space in it is skipped.
	 *
	 * @throws IllegalArgumentException if the text is not base64
	 */
	public static byte[] decode(byte[] text) {
		return decode(new String(text, java.nio.charset.StandardCharsets.ISO_8859_1));
	}
}
