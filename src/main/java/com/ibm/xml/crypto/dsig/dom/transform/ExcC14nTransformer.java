/*
 * Implements exclusive XML canonicalization as a transform and canonicalization method. It holds
 * an optional InclusiveNamespaces prefix list that it gets either from a parameter spec or by
 * parsing the Transform element, and it can write that list back out as an InclusiveNamespaces
 * child. transform turns the input into a node set and writes canonical UTF-8 bytes. A
 * TreeNodeSetData input (a whole subtree, minus an optional omitted node) is walked recursively by
 * serializeNode and serializeElement, which pass down maps of in-scope and already-rendered
 * namespace declarations. Any other node set goes through serializeSubset: it first groups
 * attribute nodes with their owner elements in a Vector, then walks that Vector with a stack of
 * ancestor attribute groups.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import com.ibm.xml.crypto.dsig.Constants;
import com.ibm.xml.crypto.dsig.dom.DOMUtil;
import com.ibm.xml.crypto.dsig.dom.Marshalling;
import com.ibm.xml.crypto.dsig.dom.Unmarshalling;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serves both as a Transform and as a CanonicalizationMethod; equals and hashCode are based on the
 * algorithm URI and the parameter spec.
 */
public class ExcC14nTransformer extends TransformBase
								implements CanonicalizationMethod, Constants{
	static final boolean DEBUG = false;

	// Default setting withComments == false
	protected boolean withComments = false;
	/**
	 * Prefixes from InclusiveNamespaces; init stores an empty list as null, so the serializers
	 * only need to test for null.
	 */
	private List prefixList = null;

	// init(XMLStructure parent, XMLCryptoContext context) calls this method.
	public void init(TransformParameterSpec ps)
			throws InvalidAlgorithmParameterException {
		// A null spec clears both fields, so only visibly utilized namespace declarations are
		// output.
		if(ps == null){
			this.spec = null;
			this.prefixList = null;
		} else {
			if(!(ps instanceof ExcC14NParameterSpec)){
				throw new InvalidAlgorithmParameterException("ExcC14NParameterSpec is expected: " + ps.getClass().getName());
			}
			this.spec = ps;
			ExcC14NParameterSpec ecps =(ExcC14NParameterSpec)ps;
			this.prefixList = ecps.getPrefixList();
			// The spec keeps the empty list even though this field is set to null, so
			// marshalParams still writes an InclusiveNamespaces element with an empty PrefixList.
			if(prefixList.isEmpty()){
				prefixList = null;
			}

			// Validation runs after spec and prefixList are assigned, so if it throws, those
			// fields keep the values from the rejected spec.
			Iterator it = ecps.getPrefixList().iterator();
			while(it.hasNext()){
				Object o = it.next();
				if(!(o instanceof String)){
					throw new InvalidAlgorithmParameterException(
							"PrefixList has non-String member: " + o);
				}
				if(! ("#default".equals(o) || checkPrefix((String)o))){
					throw new InvalidAlgorithmParameterException(
							"Invalid prefix: " + o);
				}
			}
		}
	}

	private boolean checkPrefix(String prefix){
		return true;
	}

	// //// Marshalling

	public void marshalParams(XMLStructure parent, XMLCryptoContext dcc)
													throws MarshalException{
		// The parent is checked before the spec==null early return, so a bad parent is rejected
		// even when there is nothing to write.
		if(parent == null){
			throw new NullPointerException();
		}
		if(!(parent instanceof DOMStructure)){
			throw new ClassCastException("parent must be of type DOMStructure.");
		}

		// Without a spec, no InclusiveNamespaces child is written.
		if(spec == null){
			return;
		}
		Element transformElem = (Element)((DOMStructure)parent).getNode();
                Document doc = transformElem.getOwnerDocument();
		Iterator it = ((ExcC14NParameterSpec)spec).getPrefixList().iterator();

		// Joins prefixes with single spaces, e.g. ["a", "#default"] gives "a #default"; an empty
		// list gives "".
		StringBuffer buf = new StringBuffer();
		while(it.hasNext()){
			if(buf.length() > 0){
				buf.append(" ");
			}
			buf.append((String)it.next());
		}


		Element inclusiveNamespacesElem =
                        Marshalling.createElement((DOMCryptoContext)dcc,doc,"http://www.w3.org/2001/10/xml-exc-c14n#","InclusiveNamespaces",true);


		// PrefixList is an attribute with no namespace, set on the new element.
		inclusiveNamespacesElem.setAttributeNS(null,
							"PrefixList", new String(buf));

		// The parameter element becomes a child of the Transform element that the parent wraps.
		transformElem.appendChild(inclusiveNamespacesElem);

	}


	public void init(XMLStructure parent, XMLCryptoContext dcc)
							throws InvalidAlgorithmParameterException{
		if(parent == null){
			throw new NullPointerException("XMLStructure must not be null.");
		}
		// A parent that is not a DOMStructure fails here with ClassCastException.
		Element transformElement = (Element)((DOMStructure)parent).getNode();

		Element paramElem = null;
		// The Transform element may hold at most one element child, plus nodes that Unmarshalling
		// treats as ignorable; anything else is rejected.
		for (Node child = DOMUtil.getFirstChild2(transformElement); child != null;
						child = DOMUtil.getNextSibling2(child)) {
			if(Unmarshalling.isIgnorableNode2(child)){
				continue;
			}
			if(child.getNodeType() == Node.ELEMENT_NODE){
				// A second element child is an error, not ignored.
				if(paramElem != null){
					throw new InvalidAlgorithmParameterException(
						"Exc-c14n does not support specified parameter element: " + child.getNodeName());
				}
				paramElem = (Element)child;
				continue;
			}
			throw new InvalidAlgorithmParameterException(
				"Exc-c14n does not support specified node: " + child.getNodeName());

		}
		ExcC14NParameterSpec ps = null;
		if(paramElem != null){
			List prefixList = null;
			// The one child must be InclusiveNamespaces in the exc-c14n namespace.
			if(!"http://www.w3.org/2001/10/xml-exc-c14n#".equals(paramElem.getNamespaceURI())
					||
			   !"InclusiveNamespaces".equals(paramElem.getLocalName())){
				throw new InvalidAlgorithmParameterException(
					"The parameter must be {http://www.w3.org/2001/10/xml-exc-c14n#, InclusiveNamesapces}: " +
						paramElem.getNodeName());
			}


			String prefixListAttr = Unmarshalling.getAttributeValue(
												paramElem,
												"PrefixList");
			if(prefixListAttr != null){
				// Splits on space, CR, LF and tab; runs of separators produce no empty tokens.
				StringTokenizer st = new StringTokenizer(prefixListAttr, " \r\n\t");
				while(st.hasMoreTokens()){
					String prefix = st.nextToken();
					// An equal token is replaced by the spec's own DEFAULT constant.
					if(ExcC14NParameterSpec.DEFAULT.equals(prefix)){
						prefix = ExcC14NParameterSpec.DEFAULT;
					}
					if(prefixList == null){
						prefixList = new LinkedList();
					}
					prefixList.add(prefix);
				}
			}
			// A missing or blank PrefixList still builds a spec with an empty list; init then
			// stores prefixList as null but keeps the spec.
			if(prefixList == null){
				prefixList = new LinkedList();
			}
			ps = new ExcC14NParameterSpec(prefixList);
		}
		// With no parameter element, ps is null, and init clears any earlier spec and prefix list.
		init(ps);
	}


	// /////// Transformation

	/**
	* Transforms the given data object.
	*
	* The caller MUST provide a non-null data object.
	*/
	public Data transform(Data data, XMLCryptoContext xc) throws TransformException {
		if(data == null){
			throw new NullPointerException("The Data parameter is null.");
		}
		ByteArrayOutputStream os;
		try{
			// Retrieve a flattened nodeSet from the data object
			NodeSetData ds = toNodeSet(data, xc);

			// Apply the transformer to the nodeset.
			os = new ByteArrayOutputStream();
			// The canonical output is always encoded as UTF-8.
			Writer writer = new OutputStreamWriter(os, "UTF-8");
			// For a subtree node set, comments are kept only if both the node set and this
			// transform ask for them.
			if(ds instanceof TreeNodeSetData){
				TreeNodeSetData tnsd = (TreeNodeSetData)ds;
				serializeNode(prefixList, tnsd.getTopNode(), tnsd.getOmittedNode(),
						tnsd.isWithComments() && withComments,
						writer);
			} else {
				// Node sets that are not subtrees are wrapped as a NodeList so the
				// attribute-grouping pass can index them.
				serializeSubset(prefixList, new C14nUtil.NodeListImpl(ds.iterator()),
						withComments, writer);
			}
			// Closing the writer flushes the encoded characters into os before toByteArray reads
			// it.
			writer.close();
			os.close();
		}catch (Exception e) {
			// Any failure, including I/O and parameter errors, is wrapped in TransformException.
			throw new TransformException(e);
		}

		// Returns a binary data
		return new BinaryData(os.toByteArray());
	}


	//
	// Serialization.
	//
	public static void serializeSubset(List prefixList,
				NodeList nodeList, boolean withComments,
				Writer writer) throws IOException, XMLSignatureException {
		// Split the nodeset to their top element node and attributes.
		Vector v = new Vector(nodeList.getLength());
		// The first pass builds v: each element is followed by its C14nUtil.Attributes group. For
		// example, [E, xmlns:a of E, T] becomes [E, Attributes(E, {xmlns:a}), T].
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			// Attributes with no preceding owner element are gathered into a standalone group for
			// their owner.
			if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
				Element elem = ((Attr) node).getOwnerElement();
				Hashtable h = new Hashtable();
				for (; i < nodeList.getLength(); i++) {
					node = nodeList.item(i);
					// The run ends at the first node that is not an attribute of the same owner;
					// the i-- below makes the outer loop look at that node again.
					if (node.getNodeType() != Node.ATTRIBUTE_NODE || elem != ((Attr) node).getOwnerElement()) break;
					// The key is the node name, so a later attribute with the same name replaces
					// an earlier one.
					h.put(node.getNodeName(), node);
				}
				v.addElement(new C14nUtil.Attributes(elem, h));
				// Move to an element
				i--;
			} else {
				v.addElement(node);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Hashtable h = new Hashtable();
					// Looks ahead one entry; if it is not an attribute of this element, i is moved
					// back so the next loop step handles it normally.
					if (i + 1 < nodeList.getLength()) {
						Node attr = nodeList.item(++i);
						if (attr.getNodeType() != Node.ATTRIBUTE_NODE || ((Attr) attr).getOwnerElement() != v.lastElement()) {
							// Move to an element.
							i--;
						} else {
							for (; i < nodeList.getLength(); i++) {
								attr = nodeList.item(i);
								if (attr.getNodeType() != Node.ATTRIBUTE_NODE || v.lastElement() != ((Attr) attr).getOwnerElement()) {
									break;
								}
								// Only proxy attributes and xmlns-named attributes go into the
								// group; ordinary attributes are written later from the element's
								// own attribute map.
								if (attr instanceof TransformUtil.AttrProxy ||
									(attr != null && attr.getNodeName().startsWith("xmlns"))) {
									h.put(attr.getNodeName(), attr);
								}
							}
							// An empty default declaration (xmlns="") is dropped from the group.
							if (h.containsKey("xmlns") &&
								((Attr) h.get("xmlns")).getNodeValue().length() == 0) {
								// Remove no namespace declaration.
								h.remove("xmlns");
							}
							// Move to an element or previous attribute.
							i--;
						}
					}
					// Every element gets a group, even an empty one, so the second pass finds the
					// group at index i+1.
					v.addElement(new C14nUtil.Attributes(node, h));
				}
			}
		}

		// Holds the attribute groups of the open elements; peek gives the nearest ancestor's
		// group.
		Stack ancestors = new Stack();
		for (int i = 0; i < v.size(); i++) {
			// Entries handled during recursion are set to null, so this loop skips them when it
			// reaches them.
			serializeSubset(ancestors, prefixList, v, i, withComments, writer);
		}
	}

	private static void serializeSubset(Stack ancestors, List prefixList,Vector v, int i, boolean withComments, Writer writer) throws IOException, XMLSignatureException {
		Object obj = v.elementAt(i);
		// A null entry has already been written as part of an ancestor or as an element's group.
		if (obj == null) {
			return;
		} else if (obj instanceof C14nUtil.Attributes) {
			// A standalone attribute group is nulled and written with no ancestor context or
			// element prefix.
			v.setElementAt(null, i);
			((C14nUtil.Attributes) obj).serialize(null, prefixList, null, writer);
			return;
		}
		Node node = (Node) obj;
		int type = node.getNodeType();
		// A document node writes nothing; its descendants in the set are separate entries.
		if (type == Node.DOCUMENT_NODE) {
			return;
		} else if (type != Node.ELEMENT_NODE) {
			// Text, comments and other non-element nodes use the inclusive serializer in
			// C14nTransformer.
			C14nTransformer.serializeNode(null, node, null, withComments, true, writer);
			return;
		}
		// The node is an element.

		// Output the node name.
		writer.write("<");
		writer.write(node.getNodeName());

		// Attribute nodes for this element.
		C14nUtil.Attributes attrNodes;

		// Attributes rendered by the nearest ancestor.
		C14nUtil.Attributes ancestorRendered =
			(ancestors.empty()) ? null : (C14nUtil.Attributes) ancestors.peek();
		// Get attributes.
		attrNodes = null;

		// nextIndex starts at the element's attribute group and later moves on to its children.
		int nextIndex = i + 1;

		//   take "#default" into account
		//
		boolean isDefaultPrefixVisiblyUtilized = (prefixList == null) ? (node.getPrefix() == null) :
			prefixList.contains(ExcC14NParameterSpec.DEFAULT) ? true : (node.getPrefix() == null);

		// The element's own group, placed at i+1 by the first pass.
		if (nextIndex < v.size() && (! (v.elementAt(nextIndex) instanceof Node))) {
			attrNodes = (C14nUtil.Attributes) v.elementAt(nextIndex);
			// If this element declares no default namespace, the default namespace is in use, and
			// the nearest ancestor's group has one, xmlns="" undeclares it. This is not done for
			// the document element.
			if (!attrNodes.contains("xmlns")) {
				Node parent = node.getParentNode();
				boolean parentIsDocument = (parent.getNodeType() == Node.DOCUMENT_NODE);
				if(!parentIsDocument && isDefaultPrefixVisiblyUtilized &&
					(ancestorRendered != null && ancestorRendered.contains("xmlns"))){
					//un-declare previous declaration
					writer.write(" xmlns=\"\"");
				}
			}
			/*
			 * Output the rest of the namespace nodes.
			 */
			String prefix = node.getPrefix();
			if(prefix == null) {
				prefix = "";
			}
			// Writes the namespace nodes, using the ancestor stack and the element's prefix, with
			// "" for an unprefixed element.
			attrNodes.serialize(ancestors, prefixList, prefix,  writer);
			// Nulled so neither the child loop nor the outer loop writes the group again.
			v.setElementAt(null, nextIndex);
		} else {
				 // Same undeclaration check for an element with no group entry.
				 Node parent = node.getParentNode();
				 boolean parentIsDocument = (parent.getNodeType() == Node.DOCUMENT_NODE);
				if(!parentIsDocument && isDefaultPrefixVisiblyUtilized &&
					(ancestorRendered != null && ancestorRendered.contains("xmlns"))){
					//un-declare previous declaration
					writer.write(" xmlns=\"\"");
				}
		}

		// Serialize attribute nodes.
		NamedNodeMap attrs = node.getAttributes();
		// Ordinary attributes come from the DOM element, not from the node set.
		if(attrs.getLength() > 0){
			serializeAttributes(attrs, writer);
		}

	writer.write(">");

		// Push the tags (attribute node only) of this node to the stack.
		ancestors.push(attrNodes);

		// Serialize children.
		for ( ; nextIndex < v.size(); nextIndex++) {
				// Children are the contiguous following entries that descend from node; the first
				// non-null entry that does not ends the element.
				if(v.elementAt(nextIndex)==null){
					continue;
				}else if (!C14nUtil.isAncestor(v.elementAt(nextIndex),node)) {
				break;
			}
			// Recursively serialize the children.
			serializeSubset(ancestors, prefixList, v, nextIndex, withComments, writer);
			// Skip the children nodes.
			v.setElementAt(null, nextIndex);
		}
		// Pop the attribute node.
		ancestors.pop();

		// Output the end tag.
		writer.write("</");
		// The end tag closes the element, after all its descendants from the node set have been
		// written.
		writer.write(node.getNodeName());
		writer.write(">");
	}

	/**
	* Serializes the subtree rooted at <tt>node</tt>, excluding <tt>omittedNode</tt>,
	* using the exclusive canonical XML specification.
	*/
	public static final void serializeNode(List prefixList, Node node, Node omittedNode,
			boolean withComments, Writer writer) throws IOException, XMLSignatureException {

		// Seeds the in-scope declarations with those visible at the node's parent. A null rendered
		// map marks this node as the top of the output. The writer is flushed but not closed.
		serializeNode(prefixList, node, omittedNode,
								withComments, TransformUtil.initializeDecls(node.getParentNode()),null, writer);
		writer.flush();
	}

	/**
	 * nsDecls holds the in-scope declarations after adding this element's own. rendered holds what
	 * has been output so far on this path: a fresh map at the top, otherwise created only when
	 * this element outputs something, as a copy of the ancestor's map.
	 */
	private static final void serializeElement(List prefixList, Node node, Node omittedNode,
			boolean withComments, Map ancestorNsDecls, Map ancestorRendered, Writer writer)
			throws IOException, XMLSignatureException {

		Map nsDecls = TransformUtil.putDecls(ancestorNsDecls,node);
		Map attrExcList;

		Map rendered;
		if(ancestorRendered == null){
			rendered = new HashMap();
			attrExcList = null;
		} else {
			rendered = null; // instantiate only if something is rendered.
			attrExcList = ancestorRendered;
		}

		writer.write('<');
		writer.write(node.getNodeName());

		String prefix = node.getPrefix();

		NamedNodeMap attrs = node.getAttributes();
		int attrsLength = attrs.getLength();
		// No attributes and the same prefix as the parent: output the children directly.
		if(attrsLength == 0 && attrExcList != null &&
				node.getParentNode() != null){
			String parentPrefix = node.getParentNode().getPrefix();
			if((parentPrefix == null && prefix == null)||
		       (parentPrefix != null && prefix != null && parentPrefix.equals(prefix))){
				writer.write('>');
				for(Node currentNode = node.getFirstChild();
					currentNode != null; currentNode = currentNode.getNextSibling()) {
					// Here rendered is always null, so the children get the ancestor's rendered
					// map unchanged.
					serializeNode(prefixList, currentNode, omittedNode,
								withComments,
								nsDecls,
								rendered == null ? attrExcList : rendered,
								writer);
				}

				writer.write('<');
				writer.write('/');
				writer.write(node.getNodeName());
				writer.write('>');
				return;
			}
		}

		// Example: the parent rendered xmlns="urn:a", and this unprefixed child has no default
		// declaration in scope, so xmlns="" is written and recorded.
		if ((prefixList != null && prefixList.contains(ExcC14NParameterSpec.DEFAULT))
				|| prefix == null) {
			if (!nsDecls.containsKey("xmlns") && attrExcList != null) {
				if (attrExcList.containsKey("xmlns") &&
						!attrExcList.get("xmlns").equals("")) {
					writer.write(" xmlns=\"\"");
					if(rendered == null){
						if(attrExcList == null){
							rendered = new HashMap();
						}else{
							rendered = new HashMap(attrExcList);
						}
					}
					rendered.put("xmlns", "");
				}
			}
		}
		String prefixDec;
		String nsdecAttrName;
		String nsdecAttrValue;
		// Each pass picks the eligible declaration name that sorts first, writes it and records it
		// in rendered, so the next pass skips it. For xmlns:b and xmlns:a, the first pass writes
		// xmlns:a, the second writes xmlns:b, and the third finds none and stops.
		do{
			prefixDec = null;
			for(Iterator it = nsDecls.keySet().iterator(); it.hasNext();){
				nsdecAttrName = (String)it.next();
				boolean visibly;

				// While nothing has been rendered at this element, a declaration is skipped if the
				// ancestor already rendered the same name with the same value.
				if(rendered == null && attrExcList.containsKey(nsdecAttrName) &&
						attrExcList.get(nsdecAttrName).equals(nsDecls.get(nsdecAttrName))) {
					continue;
				}
				// Once rendered exists (the ancestor's map plus new entries), it is the map that
				// is compared.
				if(rendered!= null && rendered.containsKey(nsdecAttrName) &&
						rendered.get(nsdecAttrName).equals(nsDecls.get(nsdecAttrName))) {
					continue;
				}
				// The xml prefix is bound by definition and never declared.
				if(nsdecAttrName.equals("xmlns:xml")) {
					continue;
				}


				String nsPrefix;
				// "xmlns" maps to the "#default" token and "xmlns:p" to "p"; a listed prefix is
				// output even if it is not visibly utilized.
				if(prefixList != null){
					if(nsdecAttrName.equals("xmlns")){
						nsPrefix = ExcC14NParameterSpec.DEFAULT;
					} else {
						nsPrefix = nsdecAttrName.substring("xmlns:".length());
					}
					visibly = prefixList.contains(nsPrefix);
				} else {
					visibly = false;
				}
				if(visibly || isVisiblyUtilized(nsdecAttrName, node)){
					if(prefixDec == null){
						prefixDec = nsdecAttrName;
					} else {
						// Keeps the smallest name by String.compareTo; "xmlns" sorts before any
						// "xmlns:p".
						if(prefixDec.compareTo(nsdecAttrName) > 0){
							prefixDec = nsdecAttrName;
						}
					}
				}
			}
			if(prefixDec != null) {
				nsdecAttrValue = (String)nsDecls.get(prefixDec);
				// Output the namespace declaration.
				C14nUtil.serializeAttribute(prefixDec,nsdecAttrValue,writer,true);
				// Copy-on-write, so the ancestor's map, which siblings share, is never changed.
				if (rendered == null) {
					if(attrExcList == null){
						rendered = new HashMap();
					}else{
						rendered = new HashMap(attrExcList);
					}
				}
				rendered.put(prefixDec, nsdecAttrValue);
			}
		}
		while(prefixDec != null);

		// Collects ordinary attributes only, since namespace declarations were handled above.
		Node[] attrArray = new Node[attrsLength];

		int count = 0;

		for (int i = 0; i < attrsLength; ++i){
                    Node attr = attrs.item(i);
                    String nsName = attr.getNodeName();

                    if (!(nsName.equals("xmlns") || nsName.startsWith("xmlns:"))) {
                        attrArray[count++] = attr;
                    }
		}

		// Sorting is skipped for zero or one attribute.
		if(count > 1){
			C14nUtil.bubbleSortNodeArray(attrArray, count-1);
		}
		// Output the sorted attribute nodes.
		for (int i = 0; i < count; i++) {
                    C14nUtil.serializeAttribute(attrArray[i], writer, false);
		}


		writer.write('>');

		// Children get the declarations rendered here, or the ancestor's map unchanged if this
		// element rendered none.
		for(Node currentNode = node.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
			serializeNode(prefixList, currentNode, omittedNode,withComments,nsDecls,rendered == null ? attrExcList : rendered,writer);
		}

		writer.write('<');
		writer.write('/');
		writer.write(node.getNodeName());
		writer.write('>');
	}

	private static final void serializeNode(List nsPrefixes, Node node, Node omittedNode,
			boolean withComments, Map ancestorNsDecls, Map ancestorRendered, Writer writer)
			throws IOException, XMLSignatureException {
		// Returning here skips the omitted node together with its whole subtree.
		if(omittedNode == node){
			return;
		}

		switch(node.getNodeType()){
		case Node.CDATA_SECTION_NODE:
		case Node.TEXT_NODE:
			// CDATA sections are written as ordinary text.
			C14nUtil.serializeText(node.getNodeValue(),writer);
			break;
		case Node.ELEMENT_NODE:
			serializeElement(nsPrefixes, node, omittedNode,
					withComments, ancestorNsDecls, ancestorRendered, writer);
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			C14nUtil.serializePI(node, writer);
			break;
		case Node.COMMENT_NODE:
			if (!withComments) {
				break;
			}
			C14nUtil.serializeComment(node,writer);
			break;
		// Entity references and documents write only their children, passing the same namespace
		// maps through.
		case Node.ENTITY_REFERENCE_NODE:
		case Node.DOCUMENT_NODE:
			for(Node currentNode = node.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
				serializeNode(nsPrefixes, currentNode, omittedNode,
					withComments,ancestorNsDecls,ancestorRendered,writer);
			}
			break;
		// These types cannot occur as children in a subtree walk and cause an unchecked exception.
		case Node.ATTRIBUTE_NODE:
		case Node.ENTITY_NODE:
		case Node.DOCUMENT_FRAGMENT_NODE:
		case Node.NOTATION_NODE:
			// illegal node type during traversal of a Subtree per XPath data-model.
			throw new RuntimeException("Internal Error: Invalid Node Type: " + node.getNodeType());
		// Other node types, such as a document type, write nothing.
		default:
			break;
		}
	}

	/**
	 * Used by the subset path; namespace declarations are excluded because the attribute groups
	 * already wrote them.
	 */
	static void serializeAttributes(NamedNodeMap attrs, Writer writer)
				throws IOException, XMLSignatureException {
		int attrsLength = attrs.getLength();
		Node[] attrArray = new Node[attrsLength];
		int count = 0;

		for (int i = 0; i < attrsLength; ++i){
                    Node attr = attrs.item(i);
                    String nName = attr.getNodeName();

                    // Namespace declarations were written with the namespace nodes. The element's
                    // own xml:* attributes are output like any other attribute.
                    if (!(nName.equals("xmlns") || nName.startsWith("xmlns:"))) {
                        attrArray[count++] = attr;
                    }
		}

		C14nUtil.bubbleSortNodeArray(attrArray, count-1);

		for (int i = 0; i < count; i++) {
                    C14nUtil.serializeAttribute(attrArray[i],writer,false);
                }
	}

	/**
	 * "xmlns" is used when the element has no prefix. "xmlns:p" is used when the element or any of
	 * its attributes has prefix p. Example: for <a:e b:x="1">, xmlns:b gives true.
	 */
	private static final boolean isVisiblyUtilized(String attrName, Node currentElement){
		if(attrName.equals("xmlns")){
			return currentElement.getPrefix() == null;
		}
		if(attrName.startsWith("xmlns:")){
			String nsPrefix = attrName.substring("xmlns:".length());
			// Check if the node itself is visibly used.
			if(nsPrefix.equals(retrievePrefix(currentElement))) {
				return true;
			}
			// Check for utilization in the attributes.
			NamedNodeMap attrs = currentElement.getAttributes();
			int attrsLength = attrs.getLength();
			for (int i = 0; i < attrsLength; ++i){
				if(nsPrefix.equals(retrievePrefix(attrs.item(i)))){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Uses the DOM prefix if there is one, otherwise the text before the first colon of the node
	 * name; returns null for a name with no colon.
	 */
	private static final String retrievePrefix(Node currentNode){
		String elemName = null;
		if(currentNode != null){
			if(currentNode.getPrefix() != null) {
				elemName = currentNode.getPrefix();
			} else {
				String nName = currentNode.getNodeName();
				int index = nName.indexOf(":");
				if(index != -1){
					elemName  = nName.substring(0,index);
				}
			}
		}
		return elemName;
	}


	/**
	 * Any CanonicalizationMethod with the same algorithm URI and equal parameters, as judged by
	 * DOMUtil.paramsEqual, is equal.
	 */
	public boolean equals(Object obj){
		if(this == obj){
			return true;
		}
		if(!(obj instanceof CanonicalizationMethod)){
			return false;
		}
		CanonicalizationMethod cm = (CanonicalizationMethod)obj;
		boolean algoEq = this.getAlgorithm().equals(cm.getAlgorithm());
		boolean paramsEq = DOMUtil.paramsEqual(this.getParameterSpec(), cm.getParameterSpec());
		return algoEq && paramsEq;
	}

	/**
	 * Uses the 17/31 scheme; a null parameter spec adds nothing beyond the algorithm's hash.
	 */
	public int hashCode(){
		int result = 17;
		String algo = this.getAlgorithm();
		result = 31 * result + algo.hashCode();
		AlgorithmParameterSpec params = this.getParameterSpec();
		if(params != null){
			result = 31 * result + params.hashCode();
		}
		return result;
	}
}
