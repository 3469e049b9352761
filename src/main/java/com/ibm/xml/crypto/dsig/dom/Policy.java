package com.ibm.xml.crypto.dsig.dom;

/**
 * What secure validation refuses: keys below the smallest sizes, and references to URLs of the
 * schemes file, http and https.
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

	/**
	 * @return whether a reference may not name a URL of this scheme: file, http or https
	 */
	static boolean restrictReferenceUriScheme(String scheme) {
		return "file".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
}
