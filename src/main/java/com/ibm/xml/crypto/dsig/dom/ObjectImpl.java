/*
 * Holds an Object element: an optional id, MIME type and encoding, plus an ordered list of XML
 * structures. A null or empty content list is stored as null, and getContent then reports an empty
 * list, so both forms behave the same in equals and hashCode. Equality compares the three strings
 * by value and the content item by item. Items that are DOMStructure are compared through their
 * DOM nodes, and other items through their own equals.
 */
package com.ibm.xml.crypto.dsig.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLObject;

import org.w3c.dom.Node;

/**
 * DOM based implementation of XMLObject.
 * 
 */
class ObjectImpl extends XMLStructureImpl implements XMLObject {

	List<XMLStructure> content;

	private String id, mimeType, encoding;

	ObjectImpl(AlgorithmFactory factory, List content_arg, String id, String mimeType, String encoding) {
		super(factory);

		// Null and empty input both lead to the null form that getContent and equalsContent
		// expect.
		if (content_arg == null || content_arg.size() == 0) {
			content = null;
		} else {
			// The caller's list is copied with each item cast to XMLStructure, so later changes to
			// that list do not reach this object.
			content = new ArrayList<XMLStructure>(content_arg.size());
			for (Iterator iter = content_arg.iterator(); iter.hasNext();) {
				XMLStructure elm = (XMLStructure) iter.next();
				content.add(elm);
			}
		}

		this.id = id;
		this.mimeType = mimeType;
		this.encoding = encoding;
	}

	// Implementation of XMLObject interface

	public String getEncoding() {
		return encoding;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getId() {
		return id;
	}

	@SuppressWarnings("unchecked")
	public List getContent() {
		// A read-only view, or an immutable empty list when content is null.
		return (content == null) ? Collections.emptyList() : Collections.unmodifiableList(content);
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;

		if (!(o instanceof XMLObject)) {
			return false;
		}
		XMLObject obj = (XMLObject) o;

		boolean idEqual = (id == null ? obj.getId() == null : id.equals(obj.getId()));
		boolean encodingEqual = (encoding == null ? obj.getEncoding() == null : encoding.equals(obj.getEncoding()));
		boolean mimeTypeEqual = (mimeType == null ? obj.getMimeType() == null : mimeType.equals(obj.getMimeType()));
		// The other object's content goes through equalsContent, so DOM-backed items can match
		// even when their wrappers differ.
		boolean contentEqual = equalsContent(obj.getContent());

		return (idEqual && encodingEqual && mimeTypeEqual && contentEqual);
	}

	public int hashCode() {
		int result = 17;
		if (id != null) {
			result = 31 * result + id.hashCode();
		}
		if (encoding != null) {
			result = 31 * result + encoding.hashCode();
		}
		if (mimeType != null) {
			result = 31 * result + mimeType.hashCode();
		}
		// Null content adds nothing to the hash, so an object built with an empty list hashes like
		// one built with null.
		if (content != null) {
			result = 31 * result + content.hashCode();
		}

		return result;
	}

	// Comparison utility for content list.
	private boolean equalsContent(List<XMLStructure> otherList) {
		// No content is stored as null.
		if (content == null)
			return otherList.isEmpty();
		// A size mismatch returns false before any item is compared.
		int size_this = content.size();
		if (size_this != otherList.size())
			return false;

		// Compare each XMLStructure.
		XMLStructure elm_this, elm_other;
		Node node_this, node_other;

		for (int i = 0; i < size_this; i++) {
			elm_other = otherList.get(i);
			elm_this = content.get(i);
			// Compare nodes directly.
			if (elm_other instanceof DOMStructure) {
				// When the other item wraps a DOM node, this item must too; if only this item is a
				// DOMStructure, the else branch uses its equals instead.
				if (!(elm_this instanceof DOMStructure))
					return false;
				node_other = ((DOMStructure) elm_other).getNode();
				node_this = ((DOMStructure) elm_this).getNode();
				// Equality is decided by DOMUtil.nodesEqual on the wrapped nodes, not by the
				// identity of the wrappers.
				if (!DOMUtil.nodesEqual(node_this, node_other))
					return false;
			} else {
				// Use default comparison for other cases.
				if (!(elm_this.equals(elm_other)))
					return false;
			}
		}

		return true;
	}

}
