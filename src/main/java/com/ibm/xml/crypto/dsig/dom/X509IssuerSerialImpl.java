/*
 * Holds an issuer distinguished name together with a certificate serial number. The constructor
 * refuses null for either and calls encodeDName only so that a malformed name throws
 * IllegalArgumentException; the name is stored as given, not re-encoded. equals and hashCode use
 * the raw string, so CN=A,O=B and CN=A, O=B count as different.
 */
package com.ibm.xml.crypto.dsig.dom;

import java.math.BigInteger;

import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

/**
 * X509IssuerSerial
 */
class X509IssuerSerialImpl extends XMLStructureImpl implements X509IssuerSerial {

	private String name;
	private BigInteger serial;

	/** */
	X509IssuerSerialImpl(AlgorithmFactory afactory, String name, BigInteger serial) {
		super(afactory);
		if(name==null) {
			throw new NullPointerException("The issuer name must not be null.");
		}
		if(serial==null) {
			throw new NullPointerException("The serial number must not be null.");
		}

        // validates the name syntax
        X509DataImpl.encodeDName(name);

		this.name = name;
		this.serial = serial;
	}

	/* (non-Javadoc)
	 * @see javax.xml.crypto.dsig.keyinfo.X509IssuerSerial#getIssuerName()
	 */
	@Override
	public String getIssuerName() {
    	return name;
	}
	/* (non-Javadoc)
	 * @see javax.xml.crypto.dsig.keyinfo.X509IssuerSerial#getSerialNumber()
	 */
	@Override
	public BigInteger getSerialNumber() {
		return serial;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object target) {
		if(this==target) return true;
		if(!(target instanceof X509IssuerSerial)) {
			return false;
		}
		X509IssuerSerial tis = (X509IssuerSerial)target;
		// Accepts any X509IssuerSerial implementation and compares the values its getters return.
		boolean equalN = name.equals(tis.getIssuerName());
		boolean equalS = serial.equals(tis.getSerialNumber());
		return equalN && equalS;
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 31*result + name.hashCode();
		result = 31*result + serial.hashCode();
		return result;
	}

}
