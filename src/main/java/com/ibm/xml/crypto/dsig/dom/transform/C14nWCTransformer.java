/*
 * Inclusive canonicalization that keeps comments, set by the inherited withComments flag.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

/**
 * Inclusive canonicalization with comments (http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments).
 */
public class C14nWCTransformer extends C14nTransformer {

	public C14nWCTransformer() {
		withComments = true;
	}
}
