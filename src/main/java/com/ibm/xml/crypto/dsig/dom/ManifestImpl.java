/*
 * Holds an optional id and a non-empty, copied list of references for a Manifest element. It
 * validates every reference against one shared context and compares instances by id and by the
 * ordered reference list.
 */
package com.ibm.xml.crypto.dsig.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

/**
 * DOM based implementation of Manifest.
 * 
 */
class ManifestImpl extends XMLStructureImpl implements Manifest {

	List/* <Reference> */content;

	private String id;

	ManifestImpl(AlgorithmFactory factory, List/* <Reference> */references, String id) {
		super(factory);

		if (references == null) {
			throw new NullPointerException("Reference List must not be null.");
		}
		if (references.size() == 0) {
			throw new IllegalArgumentException("Reference List is empty.");
		}
		// The caller's list is copied, so later changes to it do not reach this manifest; each
		// element is cast to Reference, so a foreign element fails here with ClassCastException.
		content = new ArrayList(references.size());
		for (Iterator iter = references.iterator(); iter.hasNext();) {
			Reference ref = (Reference) iter.next();
			content.add(ref);
		}

		this.id = id;
	}

	public String getId() {
		return id;
	}

	public List getReferences() {
		// Callers get a read-only view and cannot add or remove references.
		return Collections.unmodifiableList(content);
	}

	public boolean validate(XMLValidateContext context) throws XMLSignatureException {
		boolean valid = true;
		// Every reference is validated, even after a failure.
		for (int i = 0; i < content.size(); i++) {
			// The validate call sits left of &&, so it runs even when valid is already false; with
			// results false then true, both references are validated and the result stays false.
			valid = ((Reference) content.get(i)).validate(context) && valid;
		}
		return valid;
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Manifest)) {
			return false;
		}

		Manifest mani = (Manifest) o;
		boolean idEqual = (id == null ? mani.getId() == null : id.equals(mani.getId()));
		// List equality compares the references pairwise in order, so the same references in
		// another order count as unequal.
		boolean contentEqual = content.equals(mani.getReferences());
		return idEqual && contentEqual;
	}

	public int hashCode() {
		int result = 17;
		if (id != null) {
			result = 31 * result + id.hashCode();
		}
		result = 31 * result + content.hashCode();
		return result;
	}

}
