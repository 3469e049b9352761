/*
 * Tests the provider's KeyInfo factory and URI dereferencer. KeyInfo content is marshalled into a
 * document, printed, parsed and unmarshalled, then compared with what was built. Key values must
 * give back equal public keys for RSA, DSA and three EC curves, and an ECDSA signature may also
 * cover its own KeyInfo through its Id. The dereferencer is checked for which nodes each
 * same-document URI selects, with or without comments, and for file URLs. The last test shares one
 * context throughout, so the point where it turns secure validation off decides which later file
 * lookups succeed.
 */
package com.ibm.xml.crypto.dsig;

import static com.ibm.xml.crypto.dsig.Xml.FAC;
import static com.ibm.xml.crypto.dsig.Xml.PROVIDER;
import static com.ibm.xml.crypto.dsig.Xml.one;
import static com.ibm.xml.crypto.dsig.Xml.parse;
import static com.ibm.xml.crypto.dsig.Xml.reparse;
import static com.ibm.xml.crypto.dsig.Xml.signedInfo;
import static com.ibm.xml.crypto.dsig.Xml.validate;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.PGPData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** KeyInfo structures, key values and URI dereferencing. */
class KeyInfoTest {

	/**
	 * Built from the provider under test, named explicitly so that no other installed provider
	 * answers.
	 */
	static final KeyInfoFactory KIF = KeyInfoFactory.getInstance("DOM", PROVIDER);

	/**
	 * Parsed in the round-trip test to supply the certificate entry of the X509Data.
	 */
	static final String CERT = "-----BEGIN CERTIFICATE-----\n"
			+ "MIIBWzCCAQKgAwIBAgIJALeIsFbyhQLkMAoGCCqGSM49BAMCMCExEDAOBgNVBAoT\n"
			+ "B0V4YW1wbGUxDTALBgNVBAMTBFRlc3QwIBcNMjYxMjE3MDMyMzQ0WhgPMjEyNjEx\n"
			+ "MjMwMzIzNDRaMCExEDAOBgNVBAoTB0V4YW1wbGUxDTALBgNVBAMTBFRlc3QwWTAT\n"
			+ "BgcqhkjOPQIBBggqhkjOPQMBBwNCAATPmmAVyur1dO2ieDt29PUpaEL+/72lDR+/\n"
			+ "LqbYMKsO2WqaDPywYwEE8t19MnwWZLfkqq5S+6SBa0TMcaxu7f34oyEwHzAdBgNV\n"
			+ "HQ4EFgQUqrVTsgdSm+VwNMvv2xmKJumbp20wCgYIKoZIzj0EAwIDRwAwRAIgSOXk\n"
			+ "sjDd+gev43WkQo67Z1B8J6XXDbazcb0KKgWJUxgCIGTyQLFhMsu9+n/M0VpzbjUO\n"
			+ "iyDzO2kvtuXKlEaIE/bu\n"
			+ "-----END CERTIFICATE-----\n";

	/** Marshals the KeyInfo into a new document, prints and parses it, and unmarshals it again. */
	static KeyInfo roundTrip(KeyInfo ki) throws Exception {
		// The KeyInfo is written as the only child of holder, so after reparsing, the root's first
		// child is the KeyInfo element.
		Document doc = parse("<holder/>");
		ki.marshal(new DOMStructure(doc.getDocumentElement()), null);
		doc = reparse(doc);
		return KIF.unmarshalKeyInfo(new DOMStructure(doc.getDocumentElement().getFirstChild()));
	}

	@Test
	void keyInfoRoundTripsThroughXml() throws Exception {
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(CERT.getBytes(StandardCharsets.US_ASCII)));
		// Five entries in order: a key name, an RSA key value, X509Data (subject name, key
		// identifier bytes, issuer and serial, certificate), PGPData and a RetrievalMethod; the Id
		// ki must survive too.
		KeyInfo ki = KIF.newKeyInfo(Arrays.asList(
				KIF.newKeyName("signing key"),
				KIF.newKeyValue(SignatureTest.RSA.getPublic()),
				KIF.newX509Data(Arrays.asList("CN=Test,O=Example", new byte[] { 9, 8, 7 },
						KIF.newX509IssuerSerial("CN=Test,O=Example", new BigInteger("13224717530834485988")), cert)),
				KIF.newPGPData(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, new byte[] { (byte) 0x98, 3, 10, 11, 12 }, null),
				KIF.newRetrievalMethod("#key", "http://www.w3.org/2000/09/xmldsig#X509Data", null)), "ki");
		KeyInfo read = roundTrip(ki);
		assertEquals("ki", read.getId());
		assertEquals(5, read.getContent().size());
		// Entries 0, 1, 2 and 4 are compared with equals and hashCode, so those types must
		// implement both by value for a re-read copy to match.
		for (int i : new int[] { 0, 1, 2, 4 }) {
			assertEquals(ki.getContent().get(i), read.getContent().get(i));
			assertEquals(ki.getContent().get(i).hashCode(), read.getContent().get(i).hashCode());
		}
		// PGPData has no equals of its own: its octets are compared
		PGPData pgp = (PGPData) read.getContent().get(3);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, pgp.getKeyId());
		assertArrayEquals(new byte[] { (byte) 0x98, 3, 10, 11, 12 }, pgp.getKeyPacket());
		// A String entry with no delimiter is refused as soon as the X509Data is built.
		assertThrows(IllegalArgumentException.class, () -> KIF.newX509Data(one("no delimiter")));
		// The same key packet, one byte shorter, is refused when the PGPData is built.
		assertThrows(IllegalArgumentException.class, () -> KIF.newPGPData(new byte[] { (byte) 0x98, 3, 10, 11 }));
	}

	@Test
	void keyValuesGiveBackTheirKeys() throws Exception {
		// RSA comes from the shared key, DSA uses 2048 bits, and EC covers the 256, 384 and 521
		// bit curves.
		List<PublicKey> keys = new ArrayList<>(Arrays.asList(SignatureTest.RSA.getPublic(),
				SignatureTest.generate("DSA", 2048).getPublic()));
		List<KeyPair> ec = Arrays.asList(SignatureTest.generate("EC", 256), SignatureTest.generate("EC", 384),
				SignatureTest.generate("EC", 521));
		for (KeyPair p : ec) {
			keys.add(p.getPublic());
		}
		for (PublicKey key : keys) {
			// Each key travels alone in a KeyValue and must come back equal to the original; its
			// algorithm name labels any failure.
			KeyValue kv = (KeyValue) roundTrip(KIF.newKeyInfo(one(KIF.newKeyValue(key)))).getContent().get(0);
			assertEquals(key, kv.getPublicKey(), key.getAlgorithm());
		}
		// a 256-bit curve other than P-256 has no URN here
		AlgorithmParameters k1 = AlgorithmParameters.getInstance("EC");
		k1.init(new ECGenParameterSpec("secp256k1"));
		ECParameterSpec spec = k1.getParameterSpec(ECParameterSpec.class);
		// The curve's generator point serves as the public key, since only the curve is at issue.
		PublicKey other = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(spec.getGenerator(), spec));
		// The refusal must be a MarshalException during the round trip; a KeyException from
		// newKeyValue would fail this check.
		assertThrows(MarshalException.class, () -> roundTrip(KIF.newKeyInfo(one(KIF.newKeyValue(other)))));

		Document doc = parse("<doc>content</doc>");
		KeyInfo ki = KIF.newKeyInfo(one(KIF.newKeyValue(ec.get(0).getPublic())), "keyinfo");
		// The first reference signs the whole document with the enveloped transform, and the
		// second signs the KeyInfo through its Id keyinfo, so the key value is covered too. The
		// P-256 pair goes with ECDSA_SHA256.
		FAC.newXMLSignature(signedInfo(FAC, SignatureMethod.ECDSA_SHA256, Arrays.asList(Xml.ref(FAC, "", one(
				FAC.newTransform(javax.xml.crypto.dsig.Transform.ENVELOPED, (javax.xml.crypto.dsig.spec.TransformParameterSpec) null))),
				Xml.ref(FAC, "#keyinfo", null))), ki).sign(new DOMSignContext(ec.get(0).getPrivate(), doc.getDocumentElement()));
		// After reparsing, both digests and the ECDSA value must still check against the public
		// key.
		assertTrue(validate(FAC, reparse(doc), ec.get(0).getPublic()));
	}

	/**
	 * Drains the node-set iterator into a list right away, so the iterator is read only once.
	 */
	static List<Node> nodes(Data data) {
		List<Node> list = new ArrayList<>();
		for (Iterator<?> i = ((NodeSetData) data).iterator(); i.hasNext();) {
			list.add((Node) i.next());
		}
		return list;
	}

	static boolean hasComment(List<Node> nodes) {
		return nodes.stream().anyMatch(n -> n instanceof Comment);
	}

	@Test
	void urisDereferenceToTheirData(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("key.bin");
		Files.write(file, new byte[] { 1, 2, 3 });
		// One comment lies outside a and one inside it, so each URI's handling of comments shows
		// within the part it selects.
		Document doc = parse("<root><!-- c --><a Id=\"x\">text<!-- in a --></a><b/></root>");
		Element a = (Element) doc.getDocumentElement().getElementsByTagName("a").item(0);
		DOMValidateContext ctx = new DOMValidateContext(SignatureTest.RSA.getPublic(), doc.getDocumentElement());
		Xml.idAttributes(doc.getDocumentElement(), ctx);

		// An empty URI selects the whole document without comments, as XML Signature prescribes.
		List<Node> all = nodes(FAC.getURIDereferencer().dereference(Xml.ref(FAC, "", null), ctx));
		assertTrue(all.contains(doc.getDocumentElement()) && all.contains(a));
		assertFalse(hasComment(all));
		assertTrue(hasComment(nodes(FAC.getURIDereferencer().dereference(Xml.ref(FAC, "#xpointer(/)", null), ctx))));
		// A bare #x starts at element a, leaves out the root element and drops comments.
		List<Node> byId = nodes(FAC.getURIDereferencer().dereference(Xml.ref(FAC, "#x", null), ctx));
		assertEquals(a, byId.get(0));
		assertFalse(byId.contains(doc.getDocumentElement()));
		assertFalse(hasComment(byId));
		// The XPointer id form selects the same subtree but keeps its comments, as XML Signature
		// prescribes for XPointer references.
		List<Node> byXPointer = nodes(FAC.getURIDereferencer().dereference(Xml.ref(FAC, "#xpointer(id('x'))", null), ctx));
		assertEquals(a, byXPointer.get(0));
		assertTrue(hasComment(byXPointer));
		// a validation context refuses file, http and https URLs under its default secure validation
		assertThrows(URIReferenceException.class,
				() -> FAC.getURIDereferencer().dereference(Xml.ref(FAC, file.toUri().toString(), null), ctx));
		// From here on the context no longer refuses file URLs, including for the RetrievalMethod
		// to the file at the end.
		ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		OctetStreamData octets = (OctetStreamData) FAC.getURIDereferencer().dereference(Xml.ref(FAC, file.toUri().toString(), null), ctx);
		// The file's bytes arrive unchanged as an octet stream: 1, 2, 3.
		assertEquals(Arrays.toString(new byte[] { 1, 2, 3 }), Arrays.toString(octets.getOctetStream().readAllBytes()));
		// XPointer expressions other than / and id(...) are refused even with secure validation
		// off.
		assertThrows(URIReferenceException.class,
				() -> FAC.getURIDereferencer().dereference(Xml.ref(FAC, "#xpointer(//a)", null), ctx));

		// A RetrievalMethod yields octets: element a serialized without its inner comment, as a
		// bare #x selects it.
		Data retrieved = KIF.newRetrievalMethod("#x").dereference(ctx);
		assertEquals("<a Id=\"x\">text</a>", new String(((OctetStreamData) retrieved).getOctetStream().readAllBytes(), StandardCharsets.UTF_8));
		// This succeeds only because secure validation was turned off above; the file's three
		// bytes come back.
		retrieved = KIF.newRetrievalMethod(file.toUri().toString()).dereference(ctx);
		assertEquals(3, ((OctetStreamData) retrieved).getOctetStream().readAllBytes().length);
	}
}
