package com.ibm.xml.crypto.dsig.dom;

/**
 * The smallest key sizes accepted under secure validation.
 */
class Policy {

	private Policy() {
	}

	/**
	 * @return whether a key of the algorithm with so many bits is too small
	 */
	static boolean restrictKey(String alg, int bits) {
		return bits < minKeySize(alg);
	}

	/**
	 * @return the smallest size in bits of an RSA (1024), DSA (1024) or EC (224) key; 0 for others
	 */
	static int minKeySize(String alg) {
		if ("RSA".equals(alg) || "DSA".equals(alg)) {
			return 1024;
		}
		return "EC".equals(alg) ? 224 : 0;
	}
}
