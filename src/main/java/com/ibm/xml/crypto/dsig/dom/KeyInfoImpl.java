package com.ibm.xml.crypto.dsig.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Node;

/**
 * This implementation of <code>KeyInfo</code> represents an XML Signature KeyInfo element.
 */
class KeyInfoImpl extends XMLStructureImpl implements KeyInfo {

	/** Holds the content */
	List content = null;
	/** Holds the KeyInfo's Id. */
	private String id = null;

	/** 
	 * Creates a new <code>KeyInfo</code> with an <code>List</code> and a optional Id.
	 * @param afactory the algorithm factory.
	 * @param content the content.
	 * @param id the Id. 
	 */
	KeyInfoImpl(AlgorithmFactory afactory, List content, String id) {
		super(afactory);
		// A null list throws NullPointerException and an empty list throws
		// IllegalArgumentException. At least one item is required.
		if (content == null) {
			throw new NullPointerException("A null List is specified.");
		}
		if (content.size() == 0) {
			throw new IllegalArgumentException("No content");
		}
		
		// check the types
		this.content = new ArrayList(content.size());
		Iterator i = content.iterator();
		while (i.hasNext()) {
			// The cast makes any element that is not an XMLStructure fail with ClassCastException.
			// Copying means later changes to the caller's list have no effect.
			this.content.add((XMLStructure) i.next());
		}
		this.id = id;
	}

    /** {@inheritDoc} */
	public String getId() {
		return this.id;
	}

    /** {@inheritDoc} */
	public List getContent() {
		// The returned view is read-only, so the content cannot change after construction.
		return Collections.unmodifiableList(this.content);
	}

	/** {@inheritDoc} */
	public void marshal(XMLStructure parent, XMLCryptoContext cryptoContext) throws MarshalException {
		if (parent == null) {
			throw new NullPointerException("parent is null");
		}
		// Only DOM parents are accepted. The generated KeyInfo element is appended as the parent's
		// last child.
		if (!(parent instanceof DOMStructure)) {
			throw new ClassCastException("parent must be of type DOMStructure");
		}
		Node node = ((DOMStructure) parent).getNode();
		node.appendChild(Marshalling.marshalKeyInfo(this, node, (DOMCryptoContext) cryptoContext, this.afactory));
	}

	void setSignatureNode(Node node) {
		// Only RetrievalMethodImpl entries receive the node. Other content is left unchanged.
		for (int i = 0; i < this.content.size(); i++) {
			Object o = this.content.get(i);
			if (o instanceof RetrievalMethodImpl) {
				((RetrievalMethodImpl)o).setSignatureNode(node);
			}
		}
	}
	
	/**
	 *
	 * @see Object#equals(Object)
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Accepts any KeyInfo implementation.
		if (! (o instanceof KeyInfo)) {
			return false;
		}
		
		KeyInfo obj = (KeyInfo)o;
		// id
		boolean result = (this.id == null) ? obj.getId() == null : this.id.equals(obj.getId());
		// content
		result = result && this.content.equals(obj.getContent());
		return result;
	}
	
	/**
	 * @see Object#hashCode()
	 */
	public int hashCode() {
		// Uses the same fields as equals. A null id adds nothing.
		int result = 17;
		if (this.id != null) {
			result = 31*result + this.id.hashCode();
		}
		result = 31*result + this.content.hashCode();
		return result;		
	}
}
