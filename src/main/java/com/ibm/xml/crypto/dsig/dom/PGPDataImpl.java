/*
 * Stores the key id and key packet of a PGPData element, plus optional extra XML structures. At
 * least one of the two byte arrays is required, and each one supplied goes through the factory's
 * check before it is copied in. The getters return fresh copies, so callers never alter the stored
 * bytes.
 */
package com.ibm.xml.crypto.dsig.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.PGPData;

/**
 * DOM based implementation of PGPData.
 * 
 */
class PGPDataImpl extends XMLStructureImpl implements PGPData {

	byte[] keyId;

	byte[] keyPacket;

	List/* <XMLStructure> */content;

	PGPDataImpl(AlgorithmFactory factory, byte[] keyId_arg, // byte[] or null
			byte[] keyPacket_arg, // byte[] or null
			List otherElements) {
		super(factory);

		// Either array alone is accepted; only both being null raises NullPointerException.
		if (keyId_arg == null && keyPacket_arg == null) {
			throw new NullPointerException("Both of keyId and keyPacket are null.");
		}
		keyId = null;
		if (keyId_arg != null) {
			// A key id that checkPGPKeyId refuses is rejected with IllegalArgumentException before
			// anything is stored.
			if (!afactory.checkPGPKeyId(keyId_arg)) {
				throw new IllegalArgumentException("Invalid PGP key id");
			}
			keyId = new byte[keyId_arg.length];
			System.arraycopy(keyId_arg, 0, keyId, 0, keyId_arg.length);
		}
		keyPacket = null;
		if (keyPacket_arg != null) {
			afactory.checkPGPKeyPacket(keyPacket_arg);
			keyPacket = new byte[keyPacket_arg.length];
			System.arraycopy(keyPacket_arg, 0, keyPacket, 0, keyPacket_arg.length);
		}
		// No extra elements are stored as null; getExternalElements then returns the immutable
		// empty list.
		if (otherElements == null || otherElements.size() == 0) {
			content = null;
		} else {
			content = new ArrayList(otherElements.size());
			for (Iterator iter = otherElements.iterator(); iter.hasNext();) {
				XMLStructure struc = (XMLStructure) iter.next();
				content.add(struc);
			}
		}
	}

	// Implementation of PGPData interface

	public byte[] getKeyId() {
		// A missing key id returns null rather than an empty array.
		if (keyId == null)
			return null;
		byte[] copy = new byte[keyId.length];
		System.arraycopy(keyId, 0, copy, 0, copy.length);
		return copy;
	}

	public byte[] getKeyPacket() {
		if (keyPacket == null)
			return null;
		byte[] copy = new byte[keyPacket.length];
		System.arraycopy(keyPacket, 0, copy, 0, copy.length);
		return copy;
	}

	public List getExternalElements() {
		return content == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(content);
	}

}
