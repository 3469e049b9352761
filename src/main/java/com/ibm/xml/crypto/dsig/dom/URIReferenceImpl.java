package com.ibm.xml.crypto.dsig.dom;

import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Node;

/**
 * Reference
 */
abstract class URIReferenceImpl extends XMLStructureImpl implements DOMURIReference {

	/** */
	private String uri;
	/** */
	private String type;

	/** */
	protected Node signatureNode;

	/** */
	private Node hereNode;

	/**
     * Creates a URIReference of the specified type and uri.
	 * @param uri the URI
	 * @param type the type
	 */
	URIReferenceImpl(AlgorithmFactory afactory, String uri, String type) {
		super(afactory);
		if(!afactory.checkURI(uri)) {
			throw new IllegalArgumentException("Invalid URI: "+uri);
		}else {
			this.uri  = uri;
			this.type = type;
			this.hereNode = null;
		}
	}

	/** Creates URIReference */
	URIReferenceImpl(AlgorithmFactory afactory, String uri, String type, boolean allowNullURI) {
		super(afactory);
		// Reference element can have no uri attr.
		if(allowNullURI && uri==null) {
			// a missing URI is allowed here
		}else if (uri ==null) {
			throw new NullPointerException("URI is null.");
		}else if (!afactory.checkURI(uri)) {
			throw new IllegalArgumentException("Invalid URI: "+uri);
		}
		this.uri = uri;
		this.type = type;
		this.hereNode = null;
	}

	/* (non-Javadoc)
	 * @see javax.xml.crypto.URIReference#getURI()
	 */
	@Override
	public String getURI() {
		return uri;
	}
	/* (non-Javadoc)
	 * @see javax.xml.crypto.URIReference#getType()
	 */
	@Override
	public String getType() {
		return type;
	}

	/**
     * Sets the signature node of this URIReference.
	 */
	void setSignatureNode(Node signatureNode) {
		this.signatureNode = signatureNode;
	}

	/** */
	AlgorithmFactory getFactory() {
		return afactory;
	}

	/**
     * Sets the "here" node of this URIReference.
	 * @param here
	 */
	void setHere(Node here) {
		this.hereNode = here;
	}

	/* (non-Javadoc)
	 * @see javax.xml.crypto.dom.DOMURIReference#getHere()
	 */
	@Override
	public Node getHere() {
		return hereNode;
	}

}
