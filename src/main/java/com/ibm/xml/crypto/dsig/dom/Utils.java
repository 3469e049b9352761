package com.ibm.xml.crypto.dsig.dom;

import javax.xml.crypto.XMLCryptoContext;

/**
 * Helpers for context properties and same-document URIs.
 */
class Utils {

	private Utils() {
	}

	/**
	 * @return whether the context property org.jcp.xml.dsig.secureValidation is Boolean.TRUE
	 */
	static boolean secureValidation(XMLCryptoContext context) {
		return Boolean.TRUE.equals(context.getProperty("org.jcp.xml.dsig.secureValidation"));
	}

	/**
	 * @return whether uri names this document: it is empty or a bare fragment "#..."
	 */
	static boolean sameDocumentURI(String uri) {
		return uri != null && (uri.length() == 0 || uri.charAt(0) == '#');
	}

	/**
	 * Returns the Id that a same-document URI points at: "#x" and "#xpointer(id('x'))" give x;
	 * "" and "#xpointer(/)", the whole document, give null.
	 */
	static String parseIdFromSameDocumentURI(String uri) {
		if (uri.length() == 0) {
			return null;
		}
		String id = uri.substring(1);
		if (id.startsWith("xpointer(id(") && id.endsWith("))")) {
			id = id.substring(12, id.length() - 2);
			if (id.length() > 1 && (id.charAt(0) == '\'' || id.charAt(0) == '"')) {
				id = id.substring(1, id.length() - 1);
			}
		} else if (id.startsWith("xpointer(")) {
			return null;
		}
		return id;
	}
}
