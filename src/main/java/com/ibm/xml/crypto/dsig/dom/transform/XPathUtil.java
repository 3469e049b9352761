/*
 * Builds the Xalan XPath evaluation context used by XPath-based transforms, so that id lookups and
 * the here() function can see the signature being processed. createContext packs the context node,
 * its owner document and a DOMCryptoContext into an Owner, which becomes the owner object of an
 * XPathContextWithIR. That context keeps a single DtmWithIR and re-points it at whatever DTM the
 * superclass returns on each getDTM call, so a DTM reference obtained earlier silently follows
 * later calls. DtmWithIR resolves ids through URIDereferencerImpl.resolveId before falling back to
 * the wrapped DTM, FuncHere reads the same Owner back to return the here node, and
 * MapPrefixResolver answers prefix lookups from a plain map.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import com.ibm.xml.crypto.dsig.dom.URIDereferencerImpl;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Vector;

import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import org.apache.xml.dtm.DTMAxisIterator;
import org.apache.xml.dtm.ref.dom2dtm.DOM2DTM;
import org.apache.xml.utils.PrefixResolver;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XNodeSetForDOM;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * This class incapsulates utility functions for XPath-based transforms.
 */
class XPathUtil {

	/**
	 * Only the static factory method and nested classes are used, so no instance is ever needed.
	 */
	private XPathUtil() {}

	/**
	 * ctx becomes the here node and its owner document the signature document; ctx must not be
	 * null because the Owner constructor calls getOwnerDocument on it.
	 */
	static XPathContext createContext(Node ctx, DOMCryptoContext idMap) {
		return new XPathContextWithIR(new Owner(ctx, idMap));
	}

	/**
	 * Every DTM method is forwarded unchanged to the current target, so subclasses override only
	 * what they need; setDTM must be called before any other method, otherwise each call throws a
	 * NullPointerException on the null target.
	 */
	public static class DtmProxy implements org.apache.xml.dtm.DTM {
		org.apache.xml.dtm.DTM dtm;

		/**
		 * Replacing the target changes what every existing holder of this proxy sees, because the
		 * proxy object itself is handed out, not the target.
		 */
		void setDTM(org.apache.xml.dtm.DTM dtm) {
			this.dtm = dtm;
		}

		//=============================================================
		// Implementation of DTM

		public void appendChild(int newChild, boolean clone,
				boolean cloneDepth) {
			dtm.appendChild(newChild, clone, cloneDepth);
		}

		public void appendTextChild(String str) {
			dtm.appendTextChild(str);
		}

		public void dispatchCharactersEvents(int nodeHandle,
				org.xml.sax.ContentHandler ch, boolean normalize)
				throws org.xml.sax.SAXException {
			dtm.dispatchCharactersEvents(nodeHandle, ch, normalize);
		}

		public void dispatchToEvents(int nodeHandle, org.xml.sax.ContentHandler ch)
				throws org.xml.sax.SAXException {
			dtm.dispatchToEvents(nodeHandle, ch);
		}

		public void documentRegistration() {
			dtm.documentRegistration();
		}

		public void documentRelease() {
			dtm.documentRelease();
		}

		public int getAttributeNode(int elementHandle, String namespaceURI,
				String name) {
			return dtm.getAttributeNode(elementHandle, namespaceURI, name);
		}

		public org.apache.xml.dtm.DTMAxisIterator getAxisIterator(int axis) {
			return dtm.getAxisIterator(axis);
		}

		public org.apache.xml.dtm.DTMAxisTraverser getAxisTraverser(int axis) {
			return dtm.getAxisTraverser(axis);
		}

		public org.xml.sax.ContentHandler getContentHandler() {
			return dtm.getContentHandler();
		}

		public DeclHandler getDeclHandler() {
			return dtm.getDeclHandler();
		}

		public int getDocument() {
			return dtm.getDocument();
		}

		public boolean getDocumentAllDeclarationsProcessed() {
			return dtm.getDocumentAllDeclarationsProcessed();
		}

		public String getDocumentBaseURI() {
			return dtm.getDocumentBaseURI();
		}

		public String getDocumentEncoding(int documentHandle) {
			return dtm.getDocumentEncoding(documentHandle);
		}

		public int getDocumentRoot(int nodeHandle) {
			return dtm.getDocumentRoot(nodeHandle);
		}

		public String getDocumentStandalone(int documentHandle) {
			return dtm.getDocumentStandalone(documentHandle);
		}

		public String getDocumentSystemIdentifier(int documentHandle) {
			return dtm.getDocumentSystemIdentifier(documentHandle);
		}

		public String getDocumentTypeDeclarationPublicIdentifier() {
			return dtm.getDocumentTypeDeclarationPublicIdentifier();
		}

		public String getDocumentTypeDeclarationSystemIdentifier() {
			return dtm.getDocumentTypeDeclarationSystemIdentifier();
		}

		public String getDocumentVersion(int documentHandle) {
			return dtm.getDocumentVersion(documentHandle);
		}

		public org.xml.sax.DTDHandler getDTDHandler() {
			return dtm.getDTDHandler();
		}

		public int getElementById(String elementId) {
			return dtm.getElementById(elementId);
		}

		public org.xml.sax.EntityResolver getEntityResolver() {
			return dtm.getEntityResolver();
		}

		public org.xml.sax.ErrorHandler getErrorHandler() {
			return dtm.getErrorHandler();
		}

		public int getExpandedTypeID(int nodeHandle) {
			return dtm.getExpandedTypeID(nodeHandle);
		}

		public int getExpandedTypeID(String namespace, String localName,
				int type) {
			return dtm.getExpandedTypeID(namespace, localName, type);
		}

		public int getFirstAttribute(int nodeHandle) {
			return dtm.getFirstAttribute(nodeHandle);
		}

		public int getFirstChild(int nodeHandle) {
			return dtm.getFirstChild(nodeHandle);
		}

		public int getFirstNamespaceNode(int nodeHandle, boolean inherit) {
			return dtm.getFirstNamespaceNode(nodeHandle, inherit);
		}

		public int getLastChild(int nodeHandle) {
			return dtm.getLastChild(nodeHandle);
		}

		public short getLevel(int nodeHandle) {
			return dtm.getLevel(nodeHandle);
		}

		public LexicalHandler getLexicalHandler() {
			return dtm.getLexicalHandler();
		}

		public String getLocalName(int nodeHandle) {
			return dtm.getLocalName(nodeHandle);
		}

		public String getLocalNameFromExpandedNameID(int ExpandedNameID) {
			return dtm.getLocalNameFromExpandedNameID(ExpandedNameID);
		}

		public String getNamespaceFromExpandedNameID(int ExpandedNameID) {
			return dtm.getNamespaceFromExpandedNameID(ExpandedNameID);
		}

		public String getNamespaceURI(int nodeHandle) {
			return dtm.getNamespaceURI(nodeHandle);
		}

		public int getNextAttribute(int nodeHandle) {
			return dtm.getNextAttribute(nodeHandle);
		}

		public int getNextNamespaceNode(int baseHandle, int checkHandle,
				boolean inScope) {
			return dtm.getNextNamespaceNode(baseHandle, checkHandle, inScope);
		}

		public int getNextSibling(int nodeHandle) {
			return dtm.getNextSibling(nodeHandle);
		}

		public org.w3c.dom.Node getNode(int nodeHandle) {
			return dtm.getNode(nodeHandle);
		}

		public String getNodeName(int nodeHandle) {
			return dtm.getNodeName(nodeHandle);
		}

		public String getNodeNameX(int nodeHandle) {
			return dtm.getNodeNameX(nodeHandle);
		}

		public short getNodeType(int nodeHandle) {
			return dtm.getNodeType(nodeHandle);
		}

		public String getNodeValue(int nodeHandle) {
			return dtm.getNodeValue(nodeHandle);
		}

		public int getOwnerDocument(int nodeHandle) {
			return dtm.getOwnerDocument(nodeHandle);
		}

		public int getParent(int nodeHandle) {
			return dtm.getParent(nodeHandle);
		}

		public String getPrefix(int nodeHandle) {
			return dtm.getPrefix(nodeHandle);
		}

		public int getPreviousSibling(int nodeHandle) {
			return dtm.getPreviousSibling(nodeHandle);
		}

		public javax.xml.transform.SourceLocator getSourceLocatorFor(
				int nodeHandle) {
			return dtm.getSourceLocatorFor(nodeHandle);
		}

		public org.apache.xml.utils.XMLString getStringValue(int nodeHandle) {
			return dtm.getStringValue(nodeHandle);
		}

		public char[] getStringValueChunk(int nodeHandle, int chunkIndex,
				int[] startAndLen) {
			return dtm.getStringValueChunk(nodeHandle, chunkIndex, startAndLen);
		}

		public int getStringValueChunkCount(int nodeHandle) {
			return dtm.getStringValueChunkCount(nodeHandle);
		}

		public DTMAxisIterator getTypedAxisIterator(int axis, int type) {
			return dtm.getTypedAxisIterator(axis, type);
		}

		public String getUnparsedEntityURI(String name) {
			return dtm.getUnparsedEntityURI(name);
		}

		public boolean hasChildNodes(int nodeHandle) {
			return dtm.hasChildNodes(nodeHandle);
		}

		public boolean isAttributeSpecified(int attributeHandle) {
			return dtm.isAttributeSpecified(attributeHandle);
		}

		public boolean isCharacterElementContentWhitespace(int nodeHandle) {
			return dtm.isCharacterElementContentWhitespace(nodeHandle);
		}

		public boolean isDocumentAllDeclarationsProcessed(int documentHandle) {
			return dtm.isDocumentAllDeclarationsProcessed(documentHandle);
		}

		public boolean isNodeAfter(int firstNodeHandle, int secondNodeHandle) {
			return dtm.isNodeAfter(firstNodeHandle, secondNodeHandle);
		}

		public boolean isSupported(String feature, String version) {
			return dtm.isSupported(feature, version);
		}

		public boolean needsTwoThreads() {
			return dtm.needsTwoThreads();
		}

		public void setDocumentBaseURI(String baseURI) {
			dtm.setDocumentBaseURI(baseURI);
		}

		public void setFeature(String featureId, boolean state) {
			dtm.setFeature(featureId, state);
		}

		public void setProperty(String property, Object value) {
			dtm.setProperty(property, value);
		}

		public boolean supportsPreStripping() {
			return dtm.supportsPreStripping();
		}

		/**
		 * Looks up a public migrateTo(DTMManager) on the target's runtime class and invokes it
		 * reflectively; a missing method or any exception from the call is swallowed, so migration
		 * then just does nothing.
		 */
		public void migrateTo(org.apache.xml.dtm.DTMManager manager) {
			Class c = dtm.getClass();
			try {
				Method m = c.getMethod(
					"migrateTo",
					new Class[] {org.apache.xml.dtm.DTMManager.class}
				);
				m.invoke(dtm, new Object[] {manager});
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * DTM wrapper which resolves element IDs through the owner's
	 * crypto context. It is bound to one evaluation and cannot be
	 * shared between different XPath evaluations.
	 */
	static class DtmWithIR extends DtmProxy {
		/**
		 * When null, getElementById skips the crypto-context lookup and uses only the wrapped
		 * DTM's own id table.
		 */
		Owner context;

		public DtmWithIR(Owner context) {
			this.context = context;
		}

		/**
		 * Converts the DTM's document handle to a DOM Document, asks resolveId with the crypto
		 * context and signature document, and maps a found element back to a node handle; if
		 * nothing is found, the call falls through to the wrapped DTM. For example, id('ref1')
		 * first tries the idMap entries and only then the DTM's own id attributes.
		 */
		public int getElementById(String elementId) {
			if (context != null) {
				// Assumes the current DTM's document handle yields a DOM Document; another node
				// type here causes a ClassCastException.
				Document doc = (Document)dtm.getNode(dtm.getDocument());
				Element elem =
					URIDereferencerImpl.resolveId(
						context.idMap, context.signatureDocument, doc, elementId);
				if (elem != null) {
					// The handle can only be computed when the wrapped DTM is a DOM2DTM, which
					// holds when the DTM was built over the same DOM that resolveId searched.
					return ((DOM2DTM)dtm).getHandleOfNode(elem);
				}
			}
			return super.getElementById(elementId);
		}
	}

	/**
	 * XPath's function "here()"
	 */
	public static class FuncHere extends org.apache.xpath.functions.Function {

		public FuncHere() {}

		/**
		 * The owner object must be the Owner set by XPathContextWithIR; a missing or different
		 * owner fails the cast or dereference, and every such failure is rethrown as a
		 * TransformerException whose message starts with "here(): ".
		 */
		public XObject execute(XPathContext xctxt) throws TransformerException {
			try {
				Owner ownerObject = (Owner)xctxt.getOwnerObject();
				return new XNodeSetForDOM(ownerObject.hereNode, xctxt);
			} catch (Exception e) {
				throw new TransformerException("here(): " + e.getMessage());
			}
		}

		/**
		 * here() takes no arguments, so there are no variable references to re-index.
		 */
		public void fixupVariables(Vector vars, int globalsSize) {
			// do nothing
		}

		/**
		 * Any call such as here(.) is rejected when the expression is compiled rather than when it
		 * is evaluated.
		 */
		public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
			if (argNum != 0) {
				throw new WrongNumberArgsException("here() requires no parameter.");
			}
		}
	}

	/**
	 * Resolves prefixes only from the supplied map and ignores the context node; an unknown prefix
	 * yields null, and a non-String value causes a ClassCastException.
	 */
	static class MapPrefixResolver implements PrefixResolver {
		Map map;

		MapPrefixResolver(Map map) {
			this.map = map;
		}

		public String getNamespaceForPrefix(String prefix) {
            return (String)map.get(prefix);
        }

		public String getNamespaceForPrefix(String prefix, org.w3c.dom.Node context) {
            return (String)map.get(prefix);
        }

        public String getBaseIdentifier() {
            return null;
        }

		/**
		 * Returning false means the default (empty) prefix is not looked up in the map.
		 */
		public boolean handlesNullPrefixes() {
			return false;
		}
	}

	/**
	 * Shared state for one evaluation: it is the XPathContext owner object read by FuncHere and
	 * the object DtmWithIR uses for id resolution.
	 */
	static class Owner {
		public Node hereNode;
		public Document signatureDocument;
		public DOMCryptoContext idMap;

		Owner(Node ctx, DOMCryptoContext idMap) {
			this.hereNode = ctx;
			// When ctx is itself a Document, DOM returns null here, so signatureDocument is null
			// in that case.
			this.signatureDocument = ctx.getOwnerDocument();
			this.idMap = idMap;
		}
	}

	/**
	 * XPathContext which wraps every DTM it provides in a DtmWithIR.
	 * The wrapper is bound to this context and cannot be shared
	 * between different XPath evaluations.
	 */
	static class XPathContextWithIR extends XPathContext {
		DtmWithIR dtm;

		/**
		 * The superclass stores owner as the owner object and the DtmWithIR holds the same Owner,
		 * so here() and id() see one consistent state.
		 */
		public XPathContextWithIR(Owner owner) {
			super(owner);
			this.dtm = new DtmWithIR(owner);
		}

		/**
		 * Points the single wrapper at the superclass's DTM for this handle and returns the
		 * wrapper instead of the raw DTM, so id lookups pass through DtmWithIR.
		 */
		public org.apache.xml.dtm.DTM getDTM(int nodeHandle) {
			dtm.setDTM(super.getDTM(nodeHandle));
			return dtm;
		}

		/**
		 * The same re-pointing as the handle-based getDTM, applied to DTMs built from a Source.
		 */
		public org.apache.xml.dtm.DTM getDTM( Source source, boolean unique, org.apache.xml.dtm.DTMWSFilter whiteSpaceFilter, boolean incremental, boolean doIndexing ) {
			org.apache.xml.dtm.DTM dtm = super.getDTM(source, unique, whiteSpaceFilter, incremental, doIndexing);
			this.dtm.setDTM(dtm);
			return this.dtm;
		}
	}
}
