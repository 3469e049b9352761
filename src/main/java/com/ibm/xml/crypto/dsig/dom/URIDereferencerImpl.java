/*
 * Resolves XML Signature reference URIs into Data for the DOM signing and validation contexts.
 * dereference splits the URI at the first '#'. A non-empty part before it names another resource:
 * with no fragment that resource is returned as a raw byte stream, and with one it is parsed into
 * a Document. An empty part before it means the document that holds the context node. A fragment
 * is then the exact xpointer(/), an xpointer(id('...')) form or a bare ID, and resolveId finds
 * IDs, falling back to traverseElement and the known-attribute tables in getIdAttributeValue. Node
 * results go to mightFixTree of any TransformContext stored in the context and are then wrapped by
 * TransformUtil.toNodeSet.
 */
package com.ibm.xml.crypto.dsig.dom;

import com.ibm.xml.crypto.dsig.dom.transform.TransformUtil;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * URI Dereferencer implementation.
 */
public class URIDereferencerImpl implements URIDereferencer {

	/** Well-known ID attributes: namespace, element local name ("*" for any), attribute name. */
	private static final String[][] KNOWN_IDATTRS = {
		{"http://www.w3.org/2000/09/xmldsig#", "*", "Id"},
		{"http://www.w3.org/2001/04/xmlenc#", "*", "Id"},
		{"urn:oasis:names:tc:SAML:1.0:assertion", "Assertion",
				"AssertionID"},
		{"urn:oasis:names:tc:SAML:1.0:protocol", "Request",
				"RequestID"},
		{"urn:oasis:names:tc:SAML:1.0:protocol", "Response", "ResponseID"},
		{"urn:oasis:names:tc:SAML:2.0:assertion", "Assertion", "ID"},
		{"urn:oasis:names:tc:SAML:2.0:protocol", "Response", "ID"},
		{"http://www.ebxml.org/BusinessProcess",
				"ProcessSpecification", "name"},
		{"http://www.ebxml.org/BusinessProcess", "*", "nameID"},
		{"http://www.w3.org/1999/xhtml", "*", "id"} };

	/** Namespace-qualified ID attributes: namespace, attribute name. */
	private static final String[][] KNOWN_GLOBAL_IDATTRS = {
		{"http://schemas.xmlsoap.org/ws/2002/07/utility", "Id"},
		{"http://schemas.xmlsoap.org/ws/2003/06/utility", "Id"},
		{"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Id"},
		{"http://www.w3.org/XML/1998/namespace", "id"} };

	/** Unqualified ID attribute names. */
	private static final String[] IDNAMES = {"id", "Id", "ID"};

	/**
	 * Shared instance; the class has no instance fields, so one object serves every caller.
	 */
	static URIDereferencer s_one;

	/**
	 * Creates the instance on the first call; the lock makes concurrent first calls see a single
	 * object.
	 */
	static synchronized URIDereferencer getInstance() {
		if(s_one == null) {
			s_one = new URIDereferencerImpl();
		}
		return s_one;
	}

	/**
	 */
	private URIDereferencerImpl() {
	}

	/* (non-Javadoc)
	 * @see javax.xml.crypto.URIDereferencer#dereference(javax.xml.crypto.URIReference, javax.xml.crypto.XMLCryptoContext)
	 */
	@Override
	public Data dereference(URIReference uriReference, XMLCryptoContext context)
	throws URIReferenceException {
		// Looked up with its class as key; it may be null, and every later use checks for that.
		TransformContext transformContext = (TransformContext)context.get(TransformContext.class);
		String uri = uriReference.getURI();
		if(uri==null) {
			throw new URIReferenceException("Null URI is not supported by this implementation.  Implement your own URIDereferencer.");
		}

        // obtain owner Document
        Node parent;
        if(context instanceof DOMSignContext) {
        	parent = ((DOMSignContext)context).getParent();
        }else if(context instanceof DOMValidateContext) {
        	parent = ((DOMValidateContext)context).getNode();
        }else {
			throw new URIReferenceException("This URIDereferencer implementation requires DOMSignContext or DOMValidateContext: "+context.getClass().getName());
        }
    	// A sign context's parent or a validate context's node may be an element, so its owner
    	// document is taken; the cast below relies on this.
    	if(parent.getNodeType()!=Node.DOCUMENT_NODE) {
			parent = parent.getOwnerDocument();
		}
		Document doc = (Document)parent;

		// Only the first '#' splits: for "#abc" urlS is "" and frag is "abc"; for "doc.xml" frag
		// stays null.
		int pos = uri.indexOf('#');
		String urlS;
		String frag;
		if(pos>=0) {
			// same-document or other-document:
			// uri = urlS#frag
			urlS = uri.substring(0,pos);
			frag = uri.substring(pos+1);
			// A bare trailing '#', as in "#" or "x.xml#", counts as no fragment, so "#" yields the
			// whole document just as "" does.
			if(frag.length()==0) {
				frag = null;
			}
		}else {
			// same-document or other-document:
			// uri = urlS
			urlS = uri;
			frag = null;
		}

		Document resultDoc;

		// no URL means self
		if(urlS.length()>0) {
			try {
				if(context.getBaseURI()!=null){
					URL url = new URL(new URL(context.getBaseURI()), urlS);
					checkScheme(url, context);
					// Without a fragment the bytes are returned unparsed; the stream is passed on
					// unread and is not closed here.
					if(frag == null) {
						URLConnection urlc = url.openConnection();

						urlc.connect();
						InputStream is = urlc.getInputStream();

						return new OctetStreamData(is, url.toExternalForm(), urlc.getContentType());
					}

					// Parses with the factory the reference was built from, and falls back to the
					// default instance for other URIReference types.
					AlgorithmFactory parser = (uriReference instanceof URIReferenceImpl) ? ((URIReferenceImpl)uriReference).getFactory() : AlgorithmFactory.getInstance();
					resultDoc = parser.parse(url.toExternalForm());

				}else{
					// With no base URI, urlS must be an absolute URL, otherwise the URL
					// constructor throws and the catch below wraps it.
					URL url = new URL(urlS);
					checkScheme(url, context);

					if(frag == null) {
						URLConnection urlc = url.openConnection();

						urlc.connect();
						InputStream is = urlc.getInputStream();

						return new OctetStreamData(is, url.toExternalForm(), urlc.getContentType());
					}

					AlgorithmFactory parser = (uriReference instanceof URIReferenceImpl) ? ((URIReferenceImpl)uriReference).getFactory() : AlgorithmFactory.getInstance();
					resultDoc = parser.parse(url.toExternalForm());

			    }
			}catch(Exception exc) {
				// Every failure in this block, including a refused scheme from checkScheme, leaves
				// as a URIReferenceException with the original as its cause.
				throw new URIReferenceException(exc);
			}
		}else {
			resultDoc = doc;
			if(frag==null) {
				// no frag for the same document
				if(transformContext!=null) {
					transformContext.mightFixTree(resultDoc);
				}
				// An empty URI gives the whole context document; the flag is false here, as for a
				// bare ID, and true only for the xpointer forms.
				return TransformUtil.toNodeSet(resultDoc, false);
			}
		}

		// Matched literally, so spacing inside such as xpointer( / ) falls to the next branch,
		// where getIdFromXPointer rejects it.
		if(frag.equals("xpointer(/)")) {
			if(transformContext!=null) {
				transformContext.mightFixTree(resultDoc);
			}
			return TransformUtil.toNodeSet(resultDoc, true);
		}else if(frag.startsWith("xpointer(")) {
			String id = getIdFromXPointer(frag);
			if(id==null) {
				// unsupported XPointer expression
				throw new URIReferenceException("No support for specified XPointer expression: '"+frag+"'");
			}

			// doc is passed as the context document so resolveId can tell whether the searched
			// document is the one the context's registered IDs belong to.
			Element node = URIDereferencerImpl.resolveId((DOMCryptoContext)context, doc, resultDoc, id);
			if(node==null) {
				throw new URIReferenceException("Can't resolve ID: '"+id+"' in '"+urlS+"'");
			}
			if(transformContext!=null) {
				transformContext.mightFixTree(node);
			}
			// can be only part of a tree. thus xpointer as a boolean operator
			return TransformUtil.toNodeSet(node, true);
		}else {
			Element node = URIDereferencerImpl.resolveId((DOMCryptoContext)context, doc, resultDoc, frag);
			if(node==null) {
				throw new URIReferenceException("Can't resolve ID: '"+frag+"' in '"+urlS+"'");
			}
			if(transformContext!=null) {
				transformContext.mightFixTree(node);
			}
			// cannot be a part of a tree because of possible comments.
			return TransformUtil.toNodeSet(node, false);
		}
	}

	/**
	 * Under secure validation, refuses a URL whose scheme Policy disallows.
	 */
	private static void checkScheme(URL url, XMLCryptoContext context) throws URIReferenceException {
		// Both conditions are needed: without secure validation any scheme is accepted.
		if(Utils.secureValidation(context) && Policy.restrictReferenceUriScheme(url.getProtocol())) {
			throw new URIReferenceException("URI "+url+" is forbidden when secure validation is enabled");
		}
	}

	/**
	 * @param context The context.
	 * @param context_doc the document for context.
	 * @param doc the document to search.
	 * @param id the attribute value.
	 * @return a matched element.
	 */
	public static Element resolveId(DOMCryptoContext context, Document context_doc, Document doc, String id) {
		// use the context document, if possible.

		// use registered ID attributes.
		Element node;

		// The context's registered IDs are used only when searching the context's own document;
		// for a fetched document, or a null context, this step is skipped.
		if (doc == context_doc && context != null) {
			node = context.getElementById(id);
			if(node!=null) {
				return node;
			}
		}

		// user defined ID attributes
		node = doc.getElementById(id);
		if(node!=null) {
			return node;
		}

		// use predefined (well known) ID atributes if supported.
		return URIDereferencerImpl.traverseElement(doc.getDocumentElement(), id);
	}


	/**
	 * @param target
	 * @param id
	 * @return a matched element
	 */
	public static Element traverseElement(Element target, String id) {
		// Depth-first pre-order search: the element is tested before its children, and the first
		// match in document order wins; recursion depth grows with the tree's depth.
		if(id.equals(URIDereferencerImpl.getIdAttributeValue(target))) {
			return target;
		}

		for(Node child=DOMUtil.getFirstChild2(target); child!=null; child=DOMUtil.getNextSibling2(child)) {
			if(child.getNodeType()==Node.ELEMENT_NODE) {
				Element matched = URIDereferencerImpl.traverseElement((Element)child, id);
				if(matched!=null) {
					return matched;
				}
			}
		}
		return null;
	}

	/**
	 * @param element
	 * @return the value of the element's ID attribute, or null.
	 */
	public static String getIdAttributeValue(Element element) {
		// An element with no namespace gives null here, which never equals a table namespace, so
		// only the two later tiers can match it.
		String uri = element.getNamespaceURI();
		String name = element.getLocalName();
		// well-known
		for(int i=0; i<URIDereferencerImpl.KNOWN_IDATTRS.length; i++) {
			// ownerns, idattrname
			if(URIDereferencerImpl.KNOWN_IDATTRS[i][0].equals(uri)) {
				// "*" accepts any local name, e.g. the Id of every xmldsig element, while a SAML
				// 1.0 Assertion yields only AssertionID.
				if("*".equals(URIDereferencerImpl.KNOWN_IDATTRS[i][1])||URIDereferencerImpl.KNOWN_IDATTRS[i][1].equals(name)) {
					if(element.hasAttribute(URIDereferencerImpl.KNOWN_IDATTRS[i][2])) {
						Attr attr = element.getAttributeNode(URIDereferencerImpl.KNOWN_IDATTRS[i][2]);
						if(attr!=null) {
							return attr.getNodeValue();
						}
					}
				}
			}
		}
		// global ns attrs
		for(int i=0; i<URIDereferencerImpl.KNOWN_GLOBAL_IDATTRS.length; i++) {
			// Namespace-qualified attributes match on any element, whatever the element's own
			// namespace.
			Attr attr = element.getAttributeNodeNS(URIDereferencerImpl.KNOWN_GLOBAL_IDATTRS[i][0], URIDereferencerImpl.KNOWN_GLOBAL_IDATTRS[i][1]);
			if(attr!=null) {
				return attr.getNodeValue();
			}
		}
		// no-ns attrs
		for(int i=0; i<URIDereferencerImpl.IDNAMES.length; i++) {
			// Tried in the order id, Id, ID; the first attribute present decides, even if a later
			// one holds the sought value.
			Attr attr = element.getAttributeNode(URIDereferencerImpl.IDNAMES[i]);
			if(attr!=null) {
				return attr.getNodeValue();
			}
		}
		return null;
	}

	/**
	 * Extracts the quoted argument of xpointer(id(...)) and returns null for any other form.
	 * Example: xpointer(id('x1')) strips to id('x1'), then to 'x1', whose matching quotes are
	 * removed to give x1.
	 */
	private static String getIdFromXPointer(String ptrExpr) {
		if(!ptrExpr.endsWith(")"))return null;
		ptrExpr=ptrExpr.substring("xpointer(".length(), ptrExpr.length()-1).trim();
		if(!ptrExpr.startsWith("id("))return null;
		if(!ptrExpr.endsWith(")"))return null;
		ptrExpr = ptrExpr.substring("id(".length(), ptrExpr.length()-1).trim();
		// Under three characters there is no room for two quotes and a name, so an empty id such
		// as '' is rejected.
		if(ptrExpr.length()<3)return null;
		char c1 = ptrExpr.charAt(0);
		char c2 = ptrExpr.charAt(ptrExpr.length()-1);
		// Both ends must be the same kind of quote, single or double.
		if(c1 != c2)return null;
		if(c1 !='"' && c1 != '\'')return null;
		ptrExpr = ptrExpr.substring(1, ptrExpr.length()-1);
		return ptrExpr;
	}
}
