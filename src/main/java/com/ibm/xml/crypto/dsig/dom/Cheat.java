package com.ibm.xml.crypto.dsig.dom;

import java.io.IOException;

public class Cheat {
	
	/**
	 * Helper method to convert an ECDSA signature from the XMLDSIG format (r || s)
	 * to an ASN.1 DER SEQUENCE of two INTEGERs.
	 * 
	 * @param signature the XMLDSIG signature value
	 * @return the ASN.1 encoded signature
	 * @throws IOException if the signature is too short
	 */
	public static byte[] convertXMLDSIGtoASN1(byte[] signature) throws IOException {
		// Inputs shorter than 48 bytes are rejected. The first half of the array is r and the
		// second half is s.
		if (signature.length < 48) {
			throw new IOException("Invalid XMLDSIG format of ECDSA signature");
		}
		int total = signature.length / 2;
		int r = total;
		// Skip the leading zero bytes of r. DER INTEGERs use the minimal number of bytes.
		while ((r > 0) && (signature[total - r] == 0)) {
			r--;
		}
		int rEncLen = r;
		// DER INTEGERs are signed, so a magnitude whose top bit is set needs a 0x00 pad byte in
		// front.
		if (signature[total - r] < 0) {
			rEncLen++; // keep the sign positive
		}
		int s = total;
		while ((s > 0) && (signature[2 * total - s] == 0)) {
			s--;
		}
		int sEncLen = s;
		if (signature[2 * total - s] < 0) {
			sEncLen++; // keep the sign positive
		}
		
		int contentLen = 2 + rEncLen + 2 + sEncLen;
		// A content length above 127 takes the long form: 0x81 and then the length octet.
		int off = (contentLen > 127) ? 1 : 0;
		byte[] newSig = new byte[2 + off + contentLen];
		newSig[0] = (byte) 48; // SEQUENCE
		// Example: 32-byte r and s, both with the top bit set, give rEncLen = sEncLen = 33. The
		// content length is then 2+33+2+33 = 70, inside a 72-byte array.
		if (off == 1) {
			newSig[1] = (byte) 0x81;
		}
		newSig[1 + off] = (byte) contentLen;
		newSig[2 + off] = (byte) 2; // INTEGER
		newSig[3 + off] = (byte) rEncLen;
		// The r bytes are right-aligned in their field, so the pad byte, if present, stays 0.
		System.arraycopy(signature, total - r, newSig, 4 + off + rEncLen - r, r);
		newSig[4 + off + rEncLen] = (byte) 2; // INTEGER
		newSig[5 + off + rEncLen] = (byte) sEncLen;
		System.arraycopy(signature, 2 * total - s, newSig, 6 + off + rEncLen + sEncLen - s, s);
		return newSig;
	}
}
