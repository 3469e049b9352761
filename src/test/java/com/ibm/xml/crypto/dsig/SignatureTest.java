/*
 * Exercises signing and validating through the standard XML Signature API with the provider under
 * test. It cross-checks against the second factory JDK, so signatures made by one must validate
 * with the other. Most tests sign with a context whose parent is the root element, then reparse
 * the document before validating, so checks run on printed and parsed XML. Cases cover enveloped,
 * enveloping and detached references, every signature method, manifests and signature properties,
 * indented output, secure validation limits, templates, failing digests and the fixed length of
 * ECDSA values. One RSA pair, created once, serves most tests here and in the KeyInfo tests.
 */
package com.ibm.xml.crypto.dsig;

import static com.ibm.xml.crypto.dsig.Xml.FAC;
import static com.ibm.xml.crypto.dsig.Xml.JDK;
import static com.ibm.xml.crypto.dsig.Xml.one;
import static com.ibm.xml.crypto.dsig.Xml.parse;
import static com.ibm.xml.crypto.dsig.Xml.ref;
import static com.ibm.xml.crypto.dsig.Xml.reparse;
import static com.ibm.xml.crypto.dsig.Xml.signedInfo;
import static com.ibm.xml.crypto.dsig.Xml.validate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.ibm.xml.crypto.dsig.dom.Cheat;

/** Signing and validating through javax.xml.crypto with the provider installed first. */
class SignatureTest {

	/**
	 * Generated once when the class loads and reused by other test classes, so the 2048-bit
	 * generation is not repeated for each test.
	 */
	static final KeyPair RSA = generate("RSA", 2048);

	/**
	 * Checked exceptions are wrapped in IllegalStateException so that this can initialize a static
	 * field; size is in bits for RSA, DSA and EC alike.
	 */
	static KeyPair generate(String alg, int size) {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
			g.initialize(size);
			return g.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Signs the whole document with RSA-SHA256 through the given factory, with the enveloped
	 * transform keeping the Signature out of its own digest, and returns a reparsed copy.
	 */
	static Document envelopedRsa(XMLSignatureFactory fac, String xml) throws Exception {
		Document doc = parse(xml);
		Transform env = fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null);
		fac.newXMLSignature(signedInfo(fac, SignatureMethod.RSA_SHA256, one(ref(fac, "", one(env)))), null)
				.sign(new DOMSignContext(RSA.getPrivate(), doc.getDocumentElement()));
		return reparse(doc);
	}

	@Test
	void envelopedSignatureValidatesUntilTheContentChanges() throws Exception {
		Document doc = envelopedRsa(FAC, "<order><item n=\"1\">tea</item></order>");
		assertTrue(validate(FAC, doc, RSA.getPublic()));
		// Changing the item text breaks the reference digest; validate reports false instead of
		// throwing.
		doc.getElementsByTagName("item").item(0).setTextContent("coffee");
		assertFalse(validate(FAC, doc, RSA.getPublic()));
	}

	@Test
	void envelopingSignatureOverAnObject() throws Exception {
		Document doc = parse("<root/>");
		Element data = doc.createElementNS(null, "data");
		data.setTextContent("payload");
		// The Object gets the Id obj so that the reference #obj can reach it inside the signature.
		XMLObject obj = FAC.newXMLObject(one(new DOMStructure(data)), "obj", null, null);
		// The Ids sig and sigvalue go on Signature and SignatureValue; the check below reads the
		// latter back from the printed form.
		FAC.newXMLSignature(signedInfo(FAC, SignatureMethod.RSA_SHA256, one(ref(FAC, "#obj", null))), null,
				one(obj), "sig", "sigvalue").sign(new DOMSignContext(RSA.getPrivate(), doc.getDocumentElement()));
		doc = reparse(doc);
		assertEquals("sigvalue", doc.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0)
				.getAttributes().getNamedItem("Id").getNodeValue());
		assertTrue(validate(FAC, doc, RSA.getPublic()));
		assertTrue(validate(JDK, doc, RSA.getPublic()));
	}

	@Test
	void detachedSignatureOverASiblingAndAFile(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("external.txt");
		Files.write(file, "external data".getBytes(StandardCharsets.UTF_8));
		// The absolute file URL makes this reference detached; the file is read again when
		// validating.
		String url = file.toUri().toString();
		Document doc = parse("<root><doc Id=\"d\">content</doc></root>");
		Xml.idAttributes(doc.getDocumentElement(), null);
		FAC.newXMLSignature(signedInfo(FAC, SignatureMethod.RSA_SHA256,
				Arrays.asList(ref(FAC, "#d", null), ref(FAC, url, null))), null)
				.sign(new DOMSignContext(RSA.getPrivate(), doc.getDocumentElement()));
		doc = reparse(doc);
		assertTrue(validate(FAC, doc, RSA.getPublic()));
		assertTrue(validate(JDK, doc, RSA.getPublic()));
		Document signed = doc;
		// Secure validation refuses the file URL, and the refusal surfaces as
		// XMLSignatureException from validate.
		assertThrows(XMLSignatureException.class, () -> validateSecurely(signed, RSA.getPublic()));
		// Rewriting the file after signing changes its digest, so ordinary validation now returns
		// false.
		Files.write(file, "changed data".getBytes(StandardCharsets.UTF_8));
		assertFalse(validate(FAC, doc, RSA.getPublic()));
	}

	@Test
	void everySignatureMethodSignsAndValidates() throws Exception {
		// DSA_SHA1 gets a 1024-bit key and DSA_SHA256 a 2048-bit one; ECDSA_SHA1 and SHA256 use
		// the 256-bit curve, SHA384 the 384-bit curve and SHA512 the 521-bit curve.
		KeyPair dsa = generate("DSA", 1024);
		KeyPair dsa2048 = generate("DSA", 2048);
		KeyPair[] ec = { generate("EC", 256), generate("EC", 384), generate("EC", 521) };
		// One 32-byte secret serves for both signing and validating under every HMAC method.
		SecretKey hmac = new SecretKeySpec(new byte[32], "HMAC");
		// Each row holds the method URI, the signing key, the validating key and the method
		// parameter or null; 160 asks for the full SHA-1 output length.
		Object[][] cases = {
				{ SignatureMethod.RSA_SHA1, RSA.getPrivate(), RSA.getPublic(), null },
				{ SignatureMethod.RSA_SHA256, RSA.getPrivate(), RSA.getPublic(), null },
				{ SignatureMethod.RSA_SHA384, RSA.getPrivate(), RSA.getPublic(), null },
				{ SignatureMethod.RSA_SHA512, RSA.getPrivate(), RSA.getPublic(), null },
				{ SignatureMethod.DSA_SHA1, dsa.getPrivate(), dsa.getPublic(), null },
				{ SignatureMethod.DSA_SHA256, dsa2048.getPrivate(), dsa2048.getPublic(), null },
				{ SignatureMethod.ECDSA_SHA1, ec[0].getPrivate(), ec[0].getPublic(), null },
				{ SignatureMethod.ECDSA_SHA256, ec[0].getPrivate(), ec[0].getPublic(), null },
				{ SignatureMethod.ECDSA_SHA384, ec[1].getPrivate(), ec[1].getPublic(), null },
				{ SignatureMethod.ECDSA_SHA512, ec[2].getPrivate(), ec[2].getPublic(), null },
				{ SignatureMethod.HMAC_SHA1, hmac, hmac, null },
				{ SignatureMethod.HMAC_SHA1, hmac, hmac, new HMACParameterSpec(160) },
				{ SignatureMethod.HMAC_SHA256, hmac, hmac, null },
				{ SignatureMethod.HMAC_SHA384, hmac, hmac, null },
				{ SignatureMethod.HMAC_SHA512, hmac, hmac, null } };
		// Every row is signed by both factories and each result is validated by both, so 15 rows
		// give 30 signatures and 60 validations.
		for (Object[] c : cases) {
			for (XMLSignatureFactory signer : new XMLSignatureFactory[] { FAC, JDK }) {
				String alg = (String) c[0];
				Document doc = parse("<doc><part>signed</part></doc>");
				SignatureMethod sm = signer.newSignatureMethod(alg, (SignatureMethodParameterSpec) c[3]);
				SignedInfo si = signer.newSignedInfo(signer.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
						(C14NMethodParameterSpec) null), sm, one(ref(signer, "", one(signer.newTransform(Transform.ENVELOPED,
						(TransformParameterSpec) null)))));
				signer.newXMLSignature(si, null).sign(new DOMSignContext((Key) c[1], doc.getDocumentElement()));
				doc = reparse(doc);
				assertTrue(validate(FAC, doc, (Key) c[2]), alg);
				assertTrue(validate(JDK, doc, (Key) c[2]), alg);
			}
		}
		// A 64-bit HMAC output length is refused when the method is created, before any key is
		// involved.
		assertThrows(InvalidAlgorithmParameterException.class,
				() -> FAC.newSignatureMethod(SignatureMethod.HMAC_SHA1, new HMACParameterSpec(64)));

		String gss = "http://schemas.xmlsoap.org/ws/2003/12/IETF-RFC2743#GSS_MIC";
		// The key is also a GSSContext whose getMIC and verifyMIC compute and check an HMAC-SHA256
		// under the shared secret, so signing and validating go through them.
		Key context = GssMicContext.create("shared secret".getBytes(StandardCharsets.UTF_8));
		Document doc = parse("<doc><part>signed</part></doc>");
		FAC.newXMLSignature(signedInfo(FAC, gss, one(ref(FAC, "", one(FAC.newTransform(Transform.ENVELOPED,
				(TransformParameterSpec) null))))), null).sign(new DOMSignContext(context, doc.getDocumentElement()));
		doc = reparse(doc);
		assertTrue(validate(FAC, doc, context));
		// A context with another secret fails verifyMIC, and validate returns false rather than
		// passing the GSSException on.
		assertFalse(validate(FAC, doc, GssMicContext.create(new byte[8])));
	}

	@Test
	void manifestAndSignaturePropertiesInAnObject() throws Exception {
		Document doc = parse("<root><doc Id=\"d\">content</doc></root>");
		Xml.idAttributes(doc.getDocumentElement(), null);
		// The manifest carries its own reference to #d and the Id manifest, which the outer
		// reference points at.
		Manifest manifest = FAC.newManifest(one(ref(FAC, "#d", null)), "manifest");
		Element time = doc.createElementNS("urn:p", "p:time");
		// createElementNS adds no namespace declaration, so xmlns:p is set by hand to keep the
		// prefix bound after printing and parsing.
		time.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:p", "urn:p");
		time.setTextContent("2026-12-17");
		SignatureProperties props = FAC.newSignatureProperties(
				one(FAC.newSignatureProperty(one(new DOMStructure(time)), "#sig", "prop")), "props");
		XMLObject obj = FAC.newXMLObject(Arrays.asList(manifest, props), null, null, null);
		// Typed as a Manifest reference, its digest covers the Manifest element, not the data its
		// own references point at.
		Reference toManifest = FAC.newReference("#manifest", FAC.newDigestMethod(DigestMethod.SHA256, null), null,
				"http://www.w3.org/2000/09/xmldsig#Manifest", null);
		FAC.newXMLSignature(signedInfo(FAC, SignatureMethod.RSA_SHA256, Arrays.asList(toManifest, ref(FAC, "#props", null))),
				null, one(obj), "sig", null).sign(new DOMSignContext(RSA.getPrivate(), doc.getDocumentElement()));
		doc = reparse(doc);
		DOMValidateContext vc = Xml.context(doc, RSA.getPublic());
		XMLSignature sig = FAC.unmarshalXMLSignature(vc);
		assertTrue(sig.validate(vc));
		Manifest read = (Manifest) ((XMLObject) sig.getObjects().get(0)).getContent().get(0);
		// Core validation checks only the Manifest element's digest, so the manifest's inner
		// reference is validated separately here.
		assertTrue(((Reference) read.getReferences().get(0)).validate(vc));
		assertTrue(validate(JDK, doc, RSA.getPublic()));
	}

	@Test
	void indentedOutputAndCachedReferences() throws Exception {
		Document doc = parse("<doc><part>signed</part></doc>");
		DOMSignContext sc = new DOMSignContext(RSA.getPrivate(), doc.getDocumentElement());
		// With unit 3 and start 1, SignedInfo is indented 4 spaces and its child
		// CanonicalizationMethod 3 more, at 7.
		sc.setProperty("com.ibm.xml.crypto.indent", Boolean.TRUE);
		sc.setProperty("com.ibm.xml.crypto.indent.unit", 3);
		sc.setProperty("com.ibm.xml.crypto.indent.start", 1);
		FAC.newXMLSignature(signedInfo(FAC, SignatureMethod.RSA_SHA256, one(ref(FAC, "", one(
				FAC.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null))))), null).sign(sc);
		String printed = Xml.print(doc);
		assertTrue(printed.contains("\n    <SignedInfo>"), printed);
		// without unit and start, the defaults 2 and 0 hold
		Document plain = parse("<doc/>");
		DOMSignContext defaults = new DOMSignContext(RSA.getPrivate(), plain.getDocumentElement());
		defaults.setProperty("com.ibm.xml.crypto.indent", Boolean.TRUE);
		FAC.newXMLSignature(signedInfo(FAC, SignatureMethod.RSA_SHA256, one(ref(FAC, "", null))), null).sign(defaults);
		// Defaults give SignedInfo 0 + 2 = 2 spaces.
		assertTrue(Xml.print(plain).contains("\n  <SignedInfo>"));
		assertTrue(printed.contains("\n       <CanonicalizationMethod"), printed);
		// The indented text still validates after parsing, so the whitespace was in place before
		// SignedInfo was canonicalized and signed.
		doc = parse(printed);
		assertTrue(validate(FAC, doc, RSA.getPublic()));

		DOMValidateContext vc = new DOMValidateContext(RSA.getPublic(), Xml.signature(doc));
		// With cacheReference set, validation keeps each reference's digest input for
		// getDigestInputStream.
		vc.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
		XMLSignature sig = FAC.unmarshalXMLSignature(vc);
		assertTrue(sig.validate(vc));
		Reference ref = (Reference) sig.getSignedInfo().getReferences().get(0);
		String input = new String(ref.getDigestInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The digest input equals the first parsed document: the enveloped transform drops the
		// whole Signature, and no indent text was added outside it.
		assertEquals("<doc><part>signed</part></doc>", input);
	}

	static boolean validateSecurely(Document doc, Key key) throws Exception {
		DOMValidateContext vc = Xml.context(doc, key);
		// Secure validation applies the limits in Policy, such as minimum key sizes and refused
		// URL schemes.
		vc.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
		return FAC.unmarshalXMLSignature(vc).validate(vc);
	}

	@Test
	void secureValidationRefusesShortKeys() throws Exception {
		// 512 bits is below the 1024-bit RSA minimum that secure validation enforces.
		KeyPair weak = generate("RSA", 512);
		Document doc = parse("<doc/>");
		FAC.newXMLSignature(signedInfo(FAC, SignatureMethod.RSA_SHA256, one(ref(FAC, "", one(
				FAC.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null))))), null)
				.sign(new DOMSignContext(weak.getPrivate(), doc.getDocumentElement()));
		// The ordinary validation helper still accepts the short key.
		assertTrue(validate(FAC, doc, weak.getPublic()));
		assertThrows(XMLSignatureException.class, () -> validateSecurely(doc, weak.getPublic()));
		// A 2048-bit key passes secure validation, so the refusal above is about key size, not the
		// signature.
		assertTrue(validateSecurely(envelopedRsa(FAC, "<doc/>"), RSA.getPublic()));
	}

	@Test
	void signaturesCrossBetweenThisProviderAndTheJdks() throws Exception {
		// A default namespace and a trailing comment check that both factories canonicalize them
		// the same way.
		String xml = "<a xmlns=\"urn:a\"><b>text</b><!-- c --></a>";
		assertTrue(validate(FAC, envelopedRsa(JDK, xml), RSA.getPublic()));
		assertTrue(validate(JDK, envelopedRsa(FAC, xml), RSA.getPublic()));
		Document other = parse("<a/>");
		// Unmarshalling from an element that is not a Signature fails with MarshalException.
		assertThrows(MarshalException.class,
				() -> FAC.unmarshalXMLSignature(new DOMValidateContext(RSA.getPublic(), other.getDocumentElement())));

		// a template: empty SignatureValue, then KeyInfo
		Document template = parse("<doc/>");
		FAC.newXMLSignature(signedInfo(FAC, SignatureMethod.RSA_SHA256, one(ref(FAC, "", null))),
				FAC.getKeyInfoFactory().newKeyInfo(one(FAC.getKeyInfoFactory().newKeyName("k"))))
				.sign(new DOMSignContext(RSA.getPrivate(), template.getDocumentElement()));
		// The blanked SignatureValue still unmarshals, and the KeyInfo after it is read: one
		// KeyName.
		template.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0).setTextContent("");
		XMLSignature unsigned = FAC.unmarshalXMLSignature(new DOMValidateContext(RSA.getPublic(), Xml.signature(template)));
		assertEquals(1, unsigned.getKeyInfo().getContent().size());
	}

	@Test
	void signingFailsWhenAReferenceCannotBeDigested() throws Exception {
		Document doc = parse("<doc/>");
		// #missing names no element, so the reference cannot be dereferenced and sign throws
		// XMLSignatureException.
		assertThrows(XMLSignatureException.class, () -> FAC.newXMLSignature(signedInfo(FAC, SignatureMethod.RSA_SHA256,
				one(ref(FAC, "#missing", null))), null).sign(new DOMSignContext(RSA.getPrivate(), doc.getDocumentElement())));
		// an empty URI with an XPath transform is digested in the second pass
		Transform xpath = FAC.newTransform(Transform.XPATH, new XPathFilterParameterSpec("nope:x"));
		assertThrows(XMLSignatureException.class, () -> FAC.newXMLSignature(signedInfo(FAC, SignatureMethod.RSA_SHA256,
				one(ref(FAC, "", one(xpath)))), null).sign(new DOMSignContext(RSA.getPrivate(), doc.getDocumentElement())));
	}

	@Test
	void ecdsaValuesHaveTheOrderLengthAndConvertToDer() throws Exception {
		KeyPair p521 = generate("EC", 521);
		// P-521 needs ceil(521/8) = 66 bytes per integer, so r and s side by side make 132 bytes.
		// Sixteen signatures make it likely that some r or s has leading zero bytes, which the
		// value must keep.
		for (int i = 0; i < 16; i++) {
			Document doc = parse("<doc/>");
			DOMSignContext sc = new DOMSignContext(p521.getPrivate(), doc.getDocumentElement());
			sc.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
			XMLSignature sig = FAC.newXMLSignature(signedInfo(FAC, SignatureMethod.ECDSA_SHA512, one(ref(FAC, "", null))), null);
			sig.sign(sc);
			byte[] value = sig.getSignatureValue().getValue();
			assertEquals(132, value.length);
			Signature der = Signature.getInstance("SHA512withECDSA");
			der.initVerify(p521.getPublic());
			// The canonical SignedInfo octets are what was signed; once converted to DER, the
			// value must verify with the platform's SHA512withECDSA.
			der.update(sig.getSignedInfo().getCanonicalizedData().readAllBytes());
			assertTrue(der.verify(Cheat.convertXMLDSIGtoASN1(value)));
		}
	}
}
