package com.ibm.xml.crypto.dsig.dom.transform;

import com.ibm.xml.crypto.dsig.dom.NodeSetDataImpl;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Node;

/**
* This transformer is used to implement the enveloped signature transform as defined in
*     XML Signature Syntax and Processing.
*/
public class Enveloped extends TransformBase {

	// Perform the Enveloped transform on the supplied data and return the
	// resulting node-set Data object.
	public Data transform(Data data, XMLCryptoContext xc) throws TransformException {
		// A null Data is rejected up front with a NullPointerException rather than wrapped as a
		// TransformException.
		if (data == null) {
			throw new NullPointerException("The Data parameter is null.");
		}
		// Retrieve a flattened nodeSet from the data object
		NodeSetData ds;
		try {
			// Derive the NodeSetData from data
			ds = toNodeSet(data, xc);
		} catch (Exception e) {
			throw new TransformException(e);
		}
		// Search the signature node.
		Node signatureNode;
		// Nearest ancestor of this transform's node named Signature in the XML Signature
		// namespace; null when there is no node or no such ancestor.
		signatureNode = searchForSignatureNode();
		if (ds instanceof TreeNodeSetData) {
			// if signatureNode==null, then the following if statement must true and
			//   so this method returns a TreeNodeSetData.
			TreeNodeSetData tnsd = (TreeNodeSetData) ds;
			Node omittedNode = tnsd.getOmittedNode();
			// A TreeNodeSetData holds a single omitted node, so this shortcut applies only when
			// none is set yet or it already is the signature; otherwise the node-set is filtered
			// through its iterator below.
			if (omittedNode == null || omittedNode == signatureNode) {
				Node topNode = tnsd.getTopNode();
				// When the top node lies at or inside the signature, omitting the signature leaves
				// nothing, so an empty node-set is returned.
				if (signatureNode == null || !TransformUtil.isAncestorOrSelf(topNode, signatureNode)) {
					return new TreeNodeSetData(topNode, tnsd.isWithComments(), signatureNode);
				}
				// return empty node-set data
				return new NodeSetDataImpl(TransformUtil.EMPTY_ITERATOR);
			}
		}
		// return the result in the NodeSetData object
		if (ds instanceof NodeSetData) {
			Iterator i = ds.iterator();
			if (signatureNode != null) {
				i = new OmittingIterator(i, signatureNode);
			}
			return new NodeSetDataImpl(i);
		}

		// cannot happen
		throw new UnsupportedOperationException("Internal Error");
	}

	private Node searchForSignatureNode() {
		if (node == null) {
			return null;
		}
		Node pnode = node;
		while (true) {
			pnode = pnode.getParentNode();
			if (pnode == null) {
				return null;
			}
			if (!(XMLSignature.XMLNS.equals(pnode.getNamespaceURI())
					&& pnode.getLocalName().equals("Signature"))) {
				continue;
			}
			return pnode;
		}
	}

	// An iterator wrapper that omits an ancestor of the signature or the signature node.
	static class OmittingIterator implements Iterator {
		Iterator base;
		Node omittedNode;
		Object nextCache;

		OmittingIterator(Iterator base, Node omittedNode) {
			if (omittedNode == null || base == null) {
				throw new NullPointerException();
			}
			this.base = base;
			this.omittedNode = omittedNode;
			this.nextCache = null;
		}

		public Object next() throws NoSuchElementException {
			// hasNext() prefetches into nextCache, so that element must be handed out before base
			// is read again.
			if (nextCache != null) {
				Object result = nextCache;
				nextCache = null;
				return result;
			}
			Object node = base.next();
			// Skipped nodes recurse to the next one; if only skipped nodes remain, base.next()
			// throws NoSuchElementException.
			if (TransformUtil.isAncestorOrSelf((Node)node, omittedNode)) {
				return next();
			} else {
				return node;
			}
		}

		public boolean hasNext() {
			if (nextCache != null) {
				return true;
			}
			if (!base.hasNext()) {
				return false;
			}
			try {
				// base.hasNext() alone is not enough, because every remaining node may be omitted;
				// the exception then means no element is left.
				nextCache = next();
			} catch (NoSuchElementException e) {
				return false;
			}
			return true;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
