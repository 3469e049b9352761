/*
 * Checks that this provider's transforms and canonicalization produce the same octets as the JDK's
 * XMLDSig provider. Raw octet input goes straight through one TransformService per provider via
 * transform. Fuller cases sign the shared DOC with one factory, cache the Reference's digest input
 * and check that both providers validate the result, and assertSameAsJdk compares the cached input
 * between the two factories. A few tests instead check fixed expected output: a digest,
 * base64-decoded text, XSLT text, or parameter errors.
 */
package com.ibm.xml.crypto.dsig;

import static com.ibm.xml.crypto.dsig.Xml.FAC;
import static com.ibm.xml.crypto.dsig.Xml.JDK;
import static com.ibm.xml.crypto.dsig.Xml.PROVIDER;
import static com.ibm.xml.crypto.dsig.Xml.parse;
import static com.ibm.xml.crypto.dsig.Xml.reparse;
import static com.ibm.xml.crypto.dsig.Xml.signedInfo;
import static com.ibm.xml.crypto.dsig.Xml.validate;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;

/** Transforms and canonicalization give what the JDK's provider gives for the same input. */
class TransformTest {

	/**
	 * The input packs in cases canonicalization must treat alike: comments outside the root, an
	 * unused prefix, xml:lang and xml:space, attributes out of order, escaped text, a PI, a
	 * default namespace undeclared and redeclared, a quote inside an attribute, and base64 text
	 * with a line break.
	 */
	static final String DOC = "<?xml version=\"1.0\"?>\n<!-- head -->\n"
			+ "<r:root xmlns:r=\"urn:r\" xmlns=\"urn:d\" xmlns:u=\"urn:unused\" xml:lang=\"en\" b=\"2\" a=\"1\">\n"
			+ "  <r:a Id=\"a\" xmlns:x=\"urn:x\" x:attr=\"v\" r:z=\"&lt;&amp;\">text &amp; more<!-- c --><?pi data?></r:a>\n"
			+ "  <plain xmlns=\"\" xml:lang=\"fr\" xml:space=\"preserve\"><inner xmlns=\"urn:d\" q='a\"b'>t<e/></inner><n/>"
			+ "<KeyName xmlns=\"http://www.w3.org/2000/09/xmldsig#\">k</KeyName></plain>\n"
			+ "  <data Id=\"b64\">aGVsbG8g\nd29ybGQ=</data>\n</r:root>\n<!-- tail -->";

	static final SecretKey KEY = new SecretKeySpec(new byte[32], "HMAC");
	static final Map<String, String> NS = Collections.singletonMap("r", "urn:r");

	static final String[] C14N = { CanonicalizationMethod.INCLUSIVE, CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS,
			CanonicalizationMethod.EXCLUSIVE, CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS };

	/**
	 * Only the exclusive URIs, both with and without comments, take an InclusiveNamespaces prefix
	 * list, so inclusive canonicalization always gets null.
	 */
	static TransformParameterSpec c14nSpec(String uri, boolean prefixList) {
		return prefixList && uri.startsWith(CanonicalizationMethod.EXCLUSIVE)
				? new ExcC14NParameterSpec(Arrays.asList("u", "r")) : null;
	}

	/**
	 * Runs a single transform on raw octets with no XMLCryptoContext, so no Reference or Id lookup
	 * is involved, and reads the octet result as UTF-8.
	 */
	static String transform(java.security.Provider p, String uri, TransformParameterSpec spec, byte[] in) throws Exception {
		TransformService ts = TransformService.getInstance(uri, "DOM", p);
		ts.init(spec);
		OctetStreamData out = (OctetStreamData) ts.transform(new OctetStreamData(new ByteArrayInputStream(in)), null);
		return new String(out.getOctetStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Signs the document with the factory, one Reference with these transforms (pairs of URI
	 * and parameters), digest input cached; checks that both providers validate it and returns
	 * the digest input.
	 */
	static String digestInput(XMLSignatureFactory fac, String uri, Object... chain) throws Exception {
		Document doc = parse(DOC);
		// Marks the Id attributes as IDs so that "#a" and "#b64" resolve while signing.
		Xml.idAttributes(doc.getDocumentElement(), null);
		List<Transform> transforms = new ArrayList<>();
		// The chain alternates URI and parameters, so it must have an even length; a null
		// parameter is passed through unchanged.
		for (int i = 0; i < chain.length; i += 2) {
			transforms.add(fac.newTransform((String) chain[i], (TransformParameterSpec) chain[i + 1]));
		}
		Reference ref = Xml.ref(fac, uri, transforms);
		DOMSignContext sc = new DOMSignContext(KEY, doc.getDocumentElement());
		// Without this property the Reference keeps no digest input and getDigestInputStream below
		// would have nothing to return.
		sc.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
		fac.newXMLSignature(signedInfo(fac, SignatureMethod.HMAC_SHA256, Xml.one(ref)), null).sign(sc);
		// Validating a reparsed copy checks the printed signature, not the DOM state that was left
		// behind by signing.
		doc = reparse(doc);
		assertTrue(validate(FAC, doc, KEY), "validated by this provider");
		assertTrue(validate(JDK, doc, KEY), "validated by the JDK");
		return new String(ref.getDigestInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	static void assertSameAsJdk(String uri, Object... chain) throws Exception {
		// The JDK result is computed first and acts as the expected value.
		String jdk = digestInput(JDK, uri, chain);
		assertEquals(jdk, digestInput(FAC, uri, chain), Arrays.toString(chain));
	}

	@Test
	void canonicalizationOfDocumentsMatchesTheJdk() throws Exception {
		byte[] doc = DOC.getBytes(StandardCharsets.UTF_8);
		for (String uri : C14N) {
			assertEquals(transform(JDK.getProvider(), uri, null, doc), transform(PROVIDER, uri, null, doc), uri);
		}
	}

	@Test
	void canonicalizationOfDocumentSubsetsMatchesTheJdk() throws Exception {
		XPathFilterParameterSpec xpath = new XPathFilterParameterSpec(
				"ancestor-or-self::r:a or ancestor-or-self::plain", NS);
		for (String uri : C14N) {
			for (boolean prefixList : new boolean[] { false, true }) {
				// Each URI is tried with and without a prefix list, both after an XPath subset and
				// on the element referenced by "#a".
				assertSameAsJdk("", Transform.XPATH, xpath, uri, c14nSpec(uri, prefixList));
				assertSameAsJdk("#a", uri, c14nSpec(uri, prefixList));
			}
		}
		// Keeps the r:a and plain subtrees, then removes inner, so the canonical output has a
		// subset with holes.
		XPathFilter2ParameterSpec filter2 = new XPathFilter2ParameterSpec(Arrays.asList(
				new XPathType("//r:a | //plain", XPathType.Filter.INTERSECT, NS),
				new XPathType("//inner", XPathType.Filter.SUBTRACT)));
		assertSameAsJdk("", Transform.XPATH2, filter2);
		assertSameAsJdk("", Transform.XPATH2, filter2, CanonicalizationMethod.EXCLUSIVE, null);
	}

	@Test
	void canonicalizationLooksThroughEntityReferences() throws Exception {
		// the parser leaves entity references empty, so this one is filled by hand
		Document doc = parse("<r xmlns=\"urn:r\"/>");
		// An entity reference's children are read-only under strict checking, so it is turned off
		// to let b be appended.
		doc.setStrictErrorChecking(false);
		EntityReference entity = doc.createEntityReference("e");
		Element b = doc.createElementNS(null, "b");
		// b is in no namespace under a default of urn:r, so the expected output needs xmlns="" on
		// b.
		b.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "");
		b.setTextContent("x");
		entity.appendChild(b);
		doc.getDocumentElement().appendChild(entity);
		// no cached digest input, so the reference canonicalizes the whole tree
		Reference ref = Xml.ref(FAC, "", Xml.one(FAC.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)));
		FAC.newXMLSignature(signedInfo(FAC, SignatureMethod.HMAC_SHA256, Xml.one(ref)), null)
				.sign(new DOMSignContext(KEY, doc.getDocumentElement()));
		// The enveloped transform removes the appended Signature, and the entity reference must
		// add no markup of its own, so the digest equals SHA-256 of r holding b directly.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(
				"<r xmlns=\"urn:r\"><b xmlns=\"\">x</b></r>".getBytes(StandardCharsets.UTF_8)), ref.getDigestValue());
	}

	@Test
	void filtersMatchTheJdk() throws Exception {
		// here() selects the Signature containing this XPath. The union count exceeds the plain
		// count only for nodes outside that Signature, so only those nodes are kept.
		XPathFilterParameterSpec here = new XPathFilterParameterSpec(
				"count(ancestor-or-self::dsig:Signature | here()/ancestor::dsig:Signature[1]) > "
						+ "count(ancestor-or-self::dsig:Signature)",
				Collections.singletonMap("dsig", "http://www.w3.org/2000/09/xmldsig#"));
		assertSameAsJdk("", Transform.XPATH, here);
		assertSameAsJdk("", Transform.ENVELOPED, null);
		assertSameAsJdk("#b64", Transform.BASE64, null);
		// The CR LF inside the base64 text is ignored by the decoder.
		assertEquals("hello world", transform(PROVIDER, Transform.BASE64, null, "aGVsbG8g\r\nd29ybGQ=".getBytes(StandardCharsets.US_ASCII)));
		// XPath filters cannot run without an expression, so null parameters are rejected for both
		// XPath and XPath Filter 2.
		assertThrows(InvalidAlgorithmParameterException.class, () -> FAC.newTransform(Transform.XPATH, (TransformParameterSpec) null));
		assertThrows(InvalidAlgorithmParameterException.class,
				() -> TransformService.getInstance(Transform.XPATH2, "DOM", PROVIDER).init(null));
	}

	@Test
	void xsltAppliesItsStylesheet() throws Exception {
		Document xsl = parse("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
				+ " xmlns:r=\"urn:r\"><xsl:output method=\"text\"/>"
				+ "<xsl:template match=\"/\">lang=<xsl:value-of select=\"r:root/@xml:lang\"/>"
				+ " a=<xsl:value-of select=\"r:root/r:a\"/></xsl:template></xsl:stylesheet>");
		XSLTTransformParameterSpec spec = new XSLTTransformParameterSpec(new DOMStructure(xsl.getDocumentElement()));
		// value-of on r:a yields only its text, so the comment and PI are dropped and the
		// unescaped "&" remains.
		assertEquals("lang=en a=text & more", transform(PROVIDER, Transform.XSLT, spec, DOC.getBytes(StandardCharsets.UTF_8)));
		assertSameAsJdk("", Transform.XSLT, spec);
	}
}
