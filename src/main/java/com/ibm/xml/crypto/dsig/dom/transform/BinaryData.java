/*
 * Octet stream data that also exposes its backing array through getData, and returns the same
 * array rather than a copy.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import java.io.ByteArrayInputStream;

import javax.xml.crypto.OctetStreamData;

public class BinaryData extends OctetStreamData {

	private byte[] data;

	public BinaryData(byte[] data) {
		super(new ByteArrayInputStream(data));
		this.data = data;
	}

	public byte[] getData() {return data;}

}
