/*
 * Exclusive canonicalization that keeps comments, set by the inherited withComments flag.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

/**
 * Exclusive canonicalization with comments (http://www.w3.org/2001/10/xml-exc-c14n#WithComments).
 */
public class ExcC14nWCTransformer extends ExcC14nTransformer {

	public ExcC14nWCTransformer() {
		withComments = true;
	}
}
