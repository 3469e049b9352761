/*
 * Canonicalizes XML for signature processing: transform turns the input into a node set and writes
 * it out as UTF-8 bytes. A whole subtree (TreeNodeSetData) goes through serializeNode. It walks
 * the children recursively and keeps a stack of each open element's attribute table, so
 * serializeAttributes can drop namespace and xml: attributes the parent already rendered with the
 * same value. Any other node set goes through serializeSubset. It first flattens the list into a
 * vector of nodes and per-element attribute groups, then writes each element together with the
 * following entries related to it, nulling entries once written so each is emitted once.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import com.ibm.xml.crypto.dsig.dom.DOMUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class C14nTransformer extends TransformBase
	implements CanonicalizationMethod {
	
	/**
	 * Comments are written only when this flag is set; for a subtree input, the input's own
	 * comment flag must also be set.
	 */
	protected boolean withComments=false;
	
	public Data transform(Data data, XMLCryptoContext context)
		throws TransformException {

		if (data==null) {
			throw new NullPointerException("The Data parameter is null.");
		}

		// Declared outside the try so the buffer is still reachable for the return after the
		// writer is closed.
		ByteArrayOutputStream baos=null;
		try {
			NodeSetData nsd = toNodeSet(data, context);
			baos = new ByteArrayOutputStream();
			Writer w=new OutputStreamWriter(baos, "UTF-8");

			if (nsd instanceof TreeNodeSetData) {
				TreeNodeSetData tnsd=(TreeNodeSetData)nsd;
				serializeNode(tnsd.getTopNode(),
							  tnsd.getTopNode(),
							  tnsd.getOmittedNode(),
							  tnsd.isWithComments()&&withComments,
							  true, // with xml:attrs
							  w);
			} else {
				serializeSubset(new C14nUtil.NodeListImpl(nsd.iterator()),
								withComments,
								w);
			}

			// Closing the writer flushes the encoder's buffered characters into baos; without it
			// toByteArray could miss the tail of the output.
			w.close();
			baos.close();
		}
		catch (Exception e) {
			// Every failure, including I/O, signature and internal runtime errors, is wrapped as a
			// TransformException.
			throw new TransformException(e);
		}

		return new BinaryData(baos.toByteArray());
	}

	/**
	 * Identity scan (==, not equals) over the whole list on each call; a null node, such as the
	 * parent of a detached element, is never found.
	 */
	private static boolean inNodeList(Node node, NodeList nl) {
		if (node==null) {
			return false;
		}
		for (int j=0; j<nl.getLength(); j++) {
			if (nl.item(j)==node) {
				return true;
			}
		}
		return false;
	}

	/**
	 * First pass flattens nodeSet into vec. Each run of consecutive attributes sharing an owner
	 * becomes one C14nUtil.Attributes entry. Each element is followed by one entry holding its
	 * directly following own attributes, plus the xml-prefixed attributes of its ancestors when
	 * its parent is outside the set. For example, [E, E@a, E@b, T] with E's parent in the set
	 * gives [E, Attributes(E,{a,b}), T]. The second pass writes each entry with a shared prefix
	 * stack.
	 */
	static void serializeSubset(NodeList nodeSet,
									   boolean withComments,
										Writer w)
		throws IOException, XMLSignatureException {

		Vector vec=new Vector(nodeSet.getLength());
		for (int l=0; l<nodeSet.getLength(); l++) {
			Node contextNode=nodeSet.item(l);

			// group consecutive attributes of the same owner element
			if (contextNode.getNodeType()==Node.ATTRIBUTE_NODE) {
				Element ownerElement=((Attr)contextNode).getOwnerElement();
				// Keyed by node name, so a repeated name in the run keeps only the last attribute.
				Hashtable attributes=new Hashtable();

				for (; l<nodeSet.getLength(); l++) {
					contextNode=nodeSet.item(l);
					if (contextNode.getNodeType()!=Node.ATTRIBUTE_NODE) {
						break;
					}
					if (ownerElement!=((Attr)contextNode).getOwnerElement()) {
						break;
					}
					attributes.put(contextNode.getNodeName(), contextNode);
				}

				vec.addElement(new C14nUtil.Attributes(ownerElement, attributes));
				// Steps back so the outer l++ lands on the node that ended the run instead of
				// skipping it.
				l--;
				continue;
			}

			vec.addElement(contextNode);
			if (contextNode.getNodeType()==Node.ELEMENT_NODE) {
				Hashtable xmlPrefixAttributes=null;

				// collect xml-prefixed attributes in the ancestors,
				// if parent node is not included

				if (!inNodeList(contextNode.getParentNode(), nodeSet)) {
					xmlPrefixAttributes=
						C14nUtil.collectXMLPrefixAttributesInAncestors(
											contextNode);
				}

				Node nextNode;
				if (l+1<nodeSet.getLength() &&
					(nextNode=nodeSet.item(l+1))
					.getNodeType()==Node.ATTRIBUTE_NODE &&
					((Attr)nextNode).getOwnerElement()
					==contextNode) {

					if (xmlPrefixAttributes==null) {
						xmlPrefixAttributes=new Hashtable();
					}
					l++;
					for (; l<nodeSet.getLength(); l++) {
						nextNode=nodeSet.item(l);
						if (nextNode.getNodeType()!=
							Node.ATTRIBUTE_NODE) {
							break;
						}
						if (contextNode!=((Attr)nextNode).getOwnerElement()) {
							break;
						}
						xmlPrefixAttributes.put(
						nextNode.getNodeName(), nextNode);
					}

					// An empty default namespace declaration is dropped from the element's own
					// set; whether xmlns="" is needed is decided at write time instead.
					if (xmlPrefixAttributes.containsKey("xmlns") &&
						((Attr)xmlPrefixAttributes.get("xmlns")).
						getNodeValue().length()==0) {

						xmlPrefixAttributes.remove("xmlns");
					}

					// Steps back so the outer l++ lands on the node that ended the attribute run.
					l--;
				}

				if (xmlPrefixAttributes!=null) {
					vec.addElement(new C14nUtil.Attributes(contextNode,
												  xmlPrefixAttributes));
				}
			}
		}

		Stack prefixesStack=new Stack();
		// Entries already written as part of an earlier element's recursion are null by now and
		// are skipped.
		for (int j=0; j<vec.size(); j++) {
			serializeSubset(prefixesStack, vec, j, withComments, w);
		}
	}

	/**
	 * Writes vec entry ndx. For an element it also consumes the Attributes entry at ndx+1 and the
	 * following related entries, so the caller's loop finds them null.
	 */
	private static void serializeSubset(Stack prefixesStack,
										Vector vec,
										int ndx,
										boolean withComments,
										Writer w)
		throws IOException, XMLSignatureException {

		Object object=vec.elementAt(ndx);

		if (object==null) {
			return;
		}

		// member of xml-prefixed attributes in ancestors
		if (object instanceof C14nUtil.Attributes) {
			// The stack top is the attribute set of the nearest enclosing written element,
			// possibly null, and this set is compared against it.
			C14nUtil.Attributes xmlPrefixAttributes=
				(prefixesStack.empty()) ? null : (C14nUtil.Attributes)prefixesStack.peek();
			((C14nUtil.Attributes)object).serialize(xmlPrefixAttributes, w);
			// A null entry marks this element as written; the null check above and the outer loop
			// then skip it.
			vec.setElementAt(null, ndx);
			return;
		}

		Node contextNode=(Node)object;

		// document nodes produce no output
		if (contextNode.getNodeType()==Node.DOCUMENT_NODE) {
			return;
		}

		// return now if context node is no element node
		if (contextNode.getNodeType()!=Node.ELEMENT_NODE) {
			// Text, comments, processing instructions and lone attributes are written with no top
			// node, and no prefix stack is carried over.
			serializeNode(null, contextNode, null,
						  withComments, true, w);
			return;
		}

		// context node is element node
		Element contextElement=(Element)contextNode;

		// serialize tag name
		w.write("<");
		w.write(contextNode.getNodeName());

		// serialize namespace and non-namespace attributes
		C14nUtil.Attributes xmlPrefixAttributes=
			(prefixesStack.empty()) ? null :
			(C14nUtil.Attributes)prefixesStack.peek();
		C14nUtil.Attributes nsOrNonNSAttrs=null;

		// An Attributes entry right after an element is that element's own attribute set, built by
		// serializeSubset(NodeList, ...).
		if ((ndx+1<vec.size()) && !(vec.elementAt(ndx+1) instanceof Node)) {

			nsOrNonNSAttrs=(C14nUtil.Attributes)vec.elementAt(ndx+1);

			// Emits xmlns="" when the element declares no default namespace but the enclosing
			// written element's set has one, so the inherited default is undone; elements whose
			// parent is the document never get it.
			if (!nsOrNonNSAttrs.contains("xmlns") &&
				contextElement.getParentNode().getNodeType()!=
				Node.DOCUMENT_NODE &&
				xmlPrefixAttributes!=null &&
				xmlPrefixAttributes.contains("xmlns")) {

				w.write(" xmlns=\"\"");
			}

			nsOrNonNSAttrs.serialize(xmlPrefixAttributes, w);

			// Consumed here so the outer loop does not write the same set a second time.
			vec.setElementAt(null, ndx+1);
		} else {
			if (contextElement.getParentNode().getNodeType()!=
				Node.DOCUMENT_NODE &&
				xmlPrefixAttributes!=null &&
				xmlPrefixAttributes.contains("xmlns")) {

				w.write(" xmlns=\"\"");
			}
		}

		// non-xml non-namespace attributes
		NamedNodeMap non_xml_nonNS_attributes =
						contextElement.getAttributes();
		int non_xml_nonNS_attributes_len =
						non_xml_nonNS_attributes.getLength();
		if (non_xml_nonNS_attributes_len>0) {
			// The collected set is passed along with the element's actual attribute map so
			// C14nUtil can write the remaining attributes.
			C14nUtil.serializeAttributes(nsOrNonNSAttrs,
								non_xml_nonNS_attributes,
								w);
		}

		w.write(">");

		// recurse
		prefixesStack.push(nsOrNonNSAttrs);
		// Writes the entries after ndx that C14nUtil.isAncestor relates to this element and stops
		// at the first that it does not; later entries are left for the caller's loop.
		for (int n=ndx+1; n<vec.size(); n++) {

			if (vec.elementAt(n)==null) {
				continue;
			}
			if (C14nUtil.isAncestor(vec.elementAt(n), contextNode)) {
				serializeSubset(prefixesStack, vec, n, withComments, w);
				vec.setElementAt(null, n);
			} else {
				break;
			}
		}
		// Popped before the end tag so later siblings compare against the parent's set again.
		prefixesStack.pop();

		// tags
		w.write("</");
		w.write(contextNode.getNodeName());
		w.write(">");
	}

	static void serializeNode(Node topNode,
							  Node contextNode,
							  Node omittedNode,
							  boolean withComments,
							  boolean withXmlAttrs,
							  Writer w)
		throws IOException, XMLSignatureException {

		serializeNode(topNode, null, contextNode, omittedNode,
					  withComments, withXmlAttrs, w);
	}

	/**
	 * prefixesStack holds one Hashtable per open element: serializeAttributes pushes it and this
	 * method pops it after the children. omittedNode and its whole subtree produce no output.
	 */
	private static void serializeNode(Node topNode,
									  Stack prefixesStack,
									  Node contextNode,
									  Node omittedNode,
									  boolean withComments,
									  boolean withXmlAttrs,
									  Writer w)
		throws IOException, XMLSignatureException {

		if (omittedNode==contextNode) {
			return;
		}

		short nodeType = contextNode.getNodeType();
		switch(nodeType) {
			case Node.DOCUMENT_NODE: {

				for (Node n=contextNode.getFirstChild();
					 n!=null;
					 n=n.getNextSibling()) {

					serializeNode(topNode,
								  prefixesStack,
								  n,
								  omittedNode,
								  withComments,
								  withXmlAttrs,
								  w);
				}

				break;
			}
			case Node.ENTITY_REFERENCE_NODE: {
				for (Node n=contextNode.getFirstChild();
					 n!=null;
					 n=n.getNextSibling()) {

					serializeNode(topNode,
								  prefixesStack,
								  n,
								  omittedNode,
								  withComments,
								  withXmlAttrs,
								  w);
				}
				
				break;
			}
			case Node.ELEMENT_NODE: {
				// Created lazily because the public overload starts with no stack.
				if (prefixesStack==null) {
					prefixesStack=new Stack();
				}

				// Tag name
				w.write("<");
				w.write(contextNode.getNodeName());
				
				// Create the attribute string
				serializeAttributes(topNode,
									prefixesStack,
									(Element)contextNode,
									withXmlAttrs,
									w);

				w.write(">");
		
				// Go recursive if it has child
				for (Node n=contextNode.getFirstChild();
					 n!=null;
					 n=n.getNextSibling()) {
	
					serializeNode(topNode,
								  prefixesStack,
								  n,
								  omittedNode,
								  withComments,
								  withXmlAttrs,
								  w);
				}

				// Balances the push done inside serializeAttributes.
				prefixesStack.pop();

				// end tag
				w.write("</");
				w.write(contextNode.getNodeName());
				w.write(">");
				break;
			}
			// CDATA content is written the same way as plain text.
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				C14nUtil.serializeText(contextNode.getNodeValue(), w);
				break;
			case Node.COMMENT_NODE:
				if (withComments) {
					C14nUtil.serializeComment(contextNode, w);
				}
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
				C14nUtil.serializePI(contextNode, w);
				break;
			// A lone attribute gets namespace-declaration handling when its name is xmlns or
			// starts with xmlns:.
			case Node.ATTRIBUTE_NODE:
				String attrName=contextNode.getNodeName();
				boolean isNamespaceAttr=
					attrName.equals("xmlns") ||
					attrName.startsWith("xmlns:");

				// a namespace attribute or an attribute with prefix
				C14nUtil.serializeAttribute(contextNode, w, isNamespaceAttr);

				break;
			// These node types raise an unchecked exception, which transform wraps as a
			// TransformException.
			case Node.ENTITY_NODE:
			case Node.DOCUMENT_FRAGMENT_NODE:
			case Node.NOTATION_NODE:
				throw new RuntimeException("Internal Error: " +
						"Invalid Node Type: "+contextNode.getNodeType());
			// Remaining types, such as document type nodes, produce no output.
			default: {
				return;
			}
		}
	}

	/**
	 * True when contextElement is topNode or has no element ancestor, looking through entity
	 * references. A null parent or a document parent counts as top; any other parent type, such as
	 * a document fragment, throws.
	 */
	private static boolean isTopElement(Node topNode, Element contextElement) {

		if (topNode==contextElement) {
			return true;
		}

		Node parent=contextElement.getParentNode();
		// An entity reference is looked through to its own parent.
		while (true) {
			if (parent==null) {
				return true;
			}

			switch (parent.getNodeType()) {

				case Node.ELEMENT_NODE:
					return false;

				case Node.ENTITY_REFERENCE_NODE:
					parent=parent.getParentNode();
					continue;

				case Node.DOCUMENT_NODE:
					return true;

				default:
					break;
			}

			throw new RuntimeException("Internal Error: " +
									   "Unexpected node type: " +
									   parent.getNodeType());
		}
	}

	/**
	 * Builds the element's full attribute table from inherited namespace nodes, its own attributes
	 * and, optionally, ancestor xml: attributes. It then writes the table in sorted order,
	 * skipping declarations the parent table already holds with the same value.
	 */
	private static void serializeAttributes(Node topNode,
											Stack prefixesStack,
											Element contextElement,
											boolean withXmlAttrs,
											Writer w)
		throws IOException, XMLSignatureException {

		Hashtable attributesHash=
			C14nUtil.collectNamespaceNodesInAncestors(contextElement, false);

		NamedNodeMap attCol=contextElement.getAttributes();
		int attrLength=attCol.getLength();
		for (int l=0; l<attrLength; l++) {
			// Own attributes replace inherited namespace declarations of the same name.
			attributesHash.put(attCol.item(l).getNodeName(), attCol.item(l));
		}

		if (withXmlAttrs) {
			Hashtable xmlPrefixNamedAttrNodeHash=
				C14nUtil.collectXMLPrefixAttributesInAncestors(contextElement);

			if (xmlPrefixNamedAttrNodeHash!=null) {
				Enumeration elms=xmlPrefixNamedAttrNodeHash.elements();
				while (elms.hasMoreElements()) {
					Attr attr=(Attr)elms.nextElement();
					attributesHash.put(attr.getNodeName(), attr);
				}
			}
		}

		// Peeked before the push, so this is the parent element's table, not this one.
		Hashtable xmlPrefixAttributes=(prefixesStack.isEmpty()) ? null :
						  (Hashtable)prefixesStack.peek();
		// Pushed here and popped by serializeNode after the children, so nested elements compare
		// against this table.
		prefixesStack.push(attributesHash);

		// Sorts indices rather than attributes: heapSort reorders sortedNdx by the keys in
		// sortRef, and sortedAttrs is then read through sortedNdx.
		int hashSize=attributesHash.size();
		String[] sortRef=new String[hashSize];
		int[] sortedNdx=new int[hashSize];

		Attr[] sortedAttrs=new Attr[hashSize];
		int l=0;

		Enumeration elms=attributesHash.elements();
		while (elms.hasMoreElements()) {
			Attr attr=(Attr)elms.nextElement();
			sortedNdx[l]=l;
			sortedAttrs[l]=attr;
			sortRef[l]=C14nUtil.createSortedString(attr, contextElement);
			l++;
		}

		C14nUtil.heapSort(sortedNdx, sortRef, hashSize);
		for (int n=0; n<hashSize; n++) {
			Attr attr=sortedAttrs[sortedNdx[n]];
			String attrName=attr.getNodeName();

			boolean isNamespaceAttr=false;
			// The binding of the xml prefix is never written.
			if (attrName.equals("xmlns:xml")) {
				continue;
			}

			// default namespace attribute with empty value
			if (attrName.equals("xmlns") &&
				attr.getNodeValue().length()==0) {

				// An empty default declaration is dropped at the top element; elsewhere it is kept
				// only if some table on the stack, this element's included, binds xmlns to a
				// non-empty value.
				if (isTopElement(topNode, contextElement)) {
					continue;
				}

				boolean visibleDefaultNS=false;

				for (int m=prefixesStack.size()-1; 0<=m; m--) {
					
					Attr nAttr=(Attr)((Hashtable)prefixesStack.
									  elementAt(m)).get("xmlns");
					if (nAttr!=null &&
						nAttr.getNodeValue().length()>0) {

						visibleDefaultNS=true;
						break;
					}
				}

				if (!visibleDefaultNS) {
					continue;
				}
			}

			if (attrName.equals("xmlns") ||
				attrName.startsWith("xmlns:")) {

				isNamespaceAttr=true;
				// Example: if the parent table has xmlns:a="u" and this one inherits xmlns:a="u",
				// the declaration is skipped; with "v" here instead, it is written again.
				if (xmlPrefixAttributes!=null) {
					Attr nAttr=(Attr)xmlPrefixAttributes.get(attrName);

					if (nAttr!=null &&
						nAttr.getNodeValue().equals(attr.getNodeValue())) {

						continue;
					}
				}
			} else if (attrName.startsWith("xml:") &&
					   xmlPrefixAttributes!=null) {

				// xml: attributes are skipped the same way when the parent table has an equal
				// value.
				Attr nAttr=(Attr)xmlPrefixAttributes.get(attrName);

				if (nAttr!=null &&
					nAttr.getNodeValue().equals(attr.getNodeValue())) {

					continue;
				}
			}

			// Everything not skipped above is written, including every ordinary attribute.
			C14nUtil.serializeAttribute(attr, w, isNamespaceAttr);
		}
	}

	/**
	 * Two methods are equal when their algorithm URIs match and DOMUtil.paramsEqual accepts both
	 * parameter specs, so any CanonicalizationMethod implementation can match.
	 */
	public boolean equals(Object object) {
		if (this==object) {
			return true;
		}

		if (object==null || !(object instanceof CanonicalizationMethod)) {
			return false;
		}
		CanonicalizationMethod cm=(CanonicalizationMethod)object;

		boolean paramsEqual=false;
		boolean algEqual=getAlgorithm().equals(cm.getAlgorithm());
		AlgorithmParameterSpec ps=getParameterSpec();
		AlgorithmParameterSpec ops=cm.getParameterSpec();

		paramsEqual=DOMUtil.paramsEqual(ps, ops);

		return algEqual && paramsEqual;
	}
	
	/**
	 * Combines the algorithm URI and the parameter spec with the usual 17/31 scheme; a null spec
	 * adds nothing.
	 */
	public int hashCode() {
		int result=17;
		
		result=31*result + getAlgorithm().hashCode();
		AlgorithmParameterSpec ps=getParameterSpec();
		if (ps!=null) {
			result=31*result + ps.hashCode();
		}
		return result;
	}
	
}
