/*
 * A KeyInfo key name that must not be null and is compared by its text alone.
 */
package com.ibm.xml.crypto.dsig.dom;

import javax.xml.crypto.dsig.keyinfo.KeyName;

/**
 * KeyName
 */
class KeyNameImpl extends XMLStructureImpl implements KeyName {

	private String name;

	/** */
	KeyNameImpl(AlgorithmFactory afactory, String name) {
		super(afactory);
		// Because null is rejected here, getName, equals and hashCode never need a null check.
		if(name==null) {
			throw new NullPointerException("The key name must not be null.");
		}
		this.name = name;
	}

	/* (non-Javadoc)
	 * @see javax.xml.crypto.dsig.keyinfo.KeyName#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object target) {
		if(this==target) return true;
		// Any KeyName implementation can match, and only the name is compared.
		if(!(target instanceof KeyName)) {
			return false;
		}
		return name.equals(((KeyName)target).getName());
	}

	@Override
	public int hashCode() {
		// Depends only on the name, as equals does.
		return 31*17 + name.hashCode();
	}

}
