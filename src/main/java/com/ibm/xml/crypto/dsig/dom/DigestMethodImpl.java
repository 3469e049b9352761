package com.ibm.xml.crypto.dsig.dom;

import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;

/**
 * This class represents an XML Signature DigestMethod with the optional parameters.
 */
class DigestMethodImpl extends com.ibm.xml.crypto.dsig.dom.AlgorithmMethodImpl implements DigestMethod {

    /**
     * Constructs a <code>DigestMethodImpl</code> with the additional parameters.
     * @param afactory
	 * @param algorithm
	 * @param spec
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     */  
	
    DigestMethodImpl(AlgorithmFactory afactory, String algorithm, DigestMethodParameterSpec spec) 
		throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		// The base constructor rejects a null algorithm before any digest lookup happens.
		super(afactory, algorithm, spec);
		
		// obtain and release a digest once to check that the algorithm is available
		MessageDigest md = this.afactory.getMessageDigest(algorithm, spec);
		// The digest is handed back at once, so only the lookup's exceptions remain as an effect.
		this.afactory.releaseMessageDigest(algorithm, md);
	}

	/**
	 *
	 * @see Object#equals(Object)
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Accepts any DigestMethod implementation, not only this class.
		if (!(o instanceof DigestMethod)) {
			return false;
		}
		DigestMethod obj = (DigestMethod)o;
		boolean result = getAlgorithm().equals(obj.getAlgorithm());
		AlgorithmParameterSpec spec = getParameterSpec();
		// A null spec matches only another null spec.
		if (spec == null) {
			result = result && (obj.getParameterSpec() == null);
		} else {
			result = result && spec.equals(obj.getParameterSpec());
		}
		return result;
	}
	
	/**
	 * @see Object#hashCode()
	 */
	public int hashCode() {
		// Uses the same fields as equals, so equal objects hash alike. A null spec adds nothing.
		int result = 17;
		AlgorithmParameterSpec spec = getParameterSpec();
		if (spec != null) {
			result = 31*result + spec.hashCode();
		}
		result = 31*result + getAlgorithm().hashCode();
		return result;		
	}
}
