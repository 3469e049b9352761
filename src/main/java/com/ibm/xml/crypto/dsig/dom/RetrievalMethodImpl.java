/*
 * Represents a RetrievalMethod: a URI, an optional type and an optional transform list, and turns
 * the URI into data. dereference uses the context's dereferencer or a default one and runs every
 * transform in order. It then converts a node-set result to octets with inclusive C14N,
 * registering a TransformContext in the context only for the length of the call. Equality and
 * hashing go by URI, type and transform list.
 */
package com.ibm.xml.crypto.dsig.dom;

import com.ibm.xml.crypto.dsig.dom.transform.TransformBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;

/**
 * DOM based implementation of RetrievalMethod.
 * 
 */
class RetrievalMethodImpl extends URIReferenceImpl implements RetrievalMethod {

	List transforms;

	RetrievalMethodImpl(AlgorithmFactory afactory, String uri, String type, List appliedTransforms) {
		super(afactory, uri, type);

		// Null and empty lists are both stored as null; getTransforms reports them as an immutable
		// empty list.
		if (appliedTransforms == null || appliedTransforms.size() == 0) {
			this.transforms = null;
		} else {
			Transform transform;
			Iterator iter;
			// The caller's transforms are copied into a new list, each cast to Transform.
			for (iter = appliedTransforms.iterator(), transforms = new ArrayList(appliedTransforms.size()); iter
					.hasNext();) {
				transform = (Transform) iter.next();
				transforms.add(transform);
			}
		}
	}

	public List getTransforms() {
		return transforms == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(transforms);
	}

	public Data dereference(XMLCryptoContext context) throws URIReferenceException {
		// Without a dereferencer in the context, the default from URIDereferencerImpl is used.
		URIDereferencer deref = context.getURIDereferencer();
		if (deref == null) {
			deref = URIDereferencerImpl.getInstance();
		}

		TransformContext tree = new TransformContext(afactory, transforms);
		// The tree is visible to the transforms under its class key; the finally block cleans it
		// and removes the entry whether or not dereferencing succeeds.
		context.put(TransformContext.class, tree);

		Data data;
		try {
			data = deref.dereference(this, context);
			// Unlike ReferenceImpl, no transforms are skipped here; all of them run from index 0.
			if (transforms != null && transforms.size() > 0)
				for (int i = 0; i < transforms.size(); i++) {
					TransformBase transform = (TransformBase) transforms.get(i);
					data = transform.transform(data, context);
				}

			if (!(data instanceof OctetStreamData)) {
				// Bring to C14N 1.0 canonicalization.
				TransformService ts = TransformService.getInstance(CanonicalizationMethod.INCLUSIVE, "DOM");
				ts.init(null);
				data = ts.transform(data, context);
			}
		} catch (URIReferenceException e) {
			throw e;
		} catch (Exception e) {
			throw new URIReferenceException(e);
		} finally {
			tree.mightCleanTree();
			context.put(TransformContext.class, null);
		}

		return data;
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof RetrievalMethod)) {
			return false;
		}
		RetrievalMethod kr = (RetrievalMethod) o;

		boolean uriEqual = (getURI().equals(kr.getURI()));
		// getTransforms is used on both sides, so a stored null list equals another method's empty
		// list.
		boolean transformsEqual = getTransforms().equals(kr.getTransforms());
		boolean typeEqual = (getType() == null ? kr.getType() == null : getType().equals(kr.getType()));

		return (uriEqual && transformsEqual && typeEqual);
	}

	public int hashCode() {
		int result = 17;
		if (getType() != null) {
			result = 31 * result + getType().hashCode();
		}
		result = 31 * result + getURI().hashCode();
		// Hashing through getTransforms makes null and empty transform lists hash alike,
		// consistent with equals.
		result = 31 * result + getTransforms().hashCode();
		return result;
	}

}
