package com.ibm.xml.crypto.dsig;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.Provider;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.ibm.xml.crypto.IBMXMLCryptoProvider;

/** What the tests share: the installed provider, parsing, printing and validation. */
public class Xml {

	public static final Provider PROVIDER = install();
	public static final XMLSignatureFactory FAC = XMLSignatureFactory.getInstance("DOM", PROVIDER);
	/** The JDK's own XMLDSig provider, the oracle. */
	public static final XMLSignatureFactory JDK = XMLSignatureFactory.getInstance("DOM", java.security.Security.getProvider("XMLDSig"));

	static Provider install() {
		Provider p = java.security.Security.getProvider(IBMXMLCryptoProvider.NAME);
		if (p == null) {
			p = new IBMXMLCryptoProvider();
			java.security.Security.insertProviderAt(p, 1);
		}
		return p;
	}

	public static Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	public static String print(Node n) throws Exception {
		StringWriter w = new StringWriter();
		javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty("omit-xml-declaration", "yes");
		t.transform(new DOMSource(n), new StreamResult(w));
		return w.toString();
	}

	/** Parses the printed document again, so nothing of the signing run is left in the tree. */
	public static Document reparse(Document doc) throws Exception {
		return parse(print(doc));
	}

	public static SignedInfo signedInfo(XMLSignatureFactory fac, String sigAlg, List<Reference> refs) throws Exception {
		return fac.newSignedInfo(
				fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(sigAlg, null), refs);
	}

	public static Reference ref(XMLSignatureFactory fac, String uri, List<? extends javax.xml.crypto.dsig.Transform> transforms) throws Exception {
		return fac.newReference(uri, fac.newDigestMethod(DigestMethod.SHA256, null), transforms, null, null);
	}

	public static Element signature(Document doc) {
		return (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
	}

	/** Unmarshals the document's Signature with the factory and validates it with the key. */
	public static boolean validate(XMLSignatureFactory fac, Document doc, Key key) throws Exception {
		DOMValidateContext vc = context(doc, key);
		return fac.unmarshalXMLSignature(vc).validate(vc);
	}

	/** A context to validate the document's Signature, with Id attributes registered. */
	public static DOMValidateContext context(Document doc, Key key) {
		DOMValidateContext vc = new DOMValidateContext(key, signature(doc));
		// the JDK refuses SHA-1 and file URIs under its default secure validation
		vc.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		idAttributes(doc.getDocumentElement(), vc);
		return vc;
	}

	/** Registers every attribute named Id as an ID. */
	public static void idAttributes(Element e, DOMValidateContext vc) {
		if (e.hasAttributeNS(null, "Id")) {
			e.setIdAttributeNS(null, "Id", true);
			if (vc != null) {
				vc.setIdAttributeNS(e, null, "Id");
			}
		}
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element) {
				idAttributes((Element) c, vc);
			}
		}
	}

	public static <T> List<T> one(T t) {
		return Collections.singletonList(t);
	}
}
