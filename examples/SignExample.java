/*
 * Signs an XML document and checks the result with the same key pair. It reads the file named by
 * the first argument, or a small built-in order. It generates a fresh 2048-bit RSA key pair and
 * signs the whole document with an enveloped RSA-SHA256 signature. The signed document is printed,
 * and the printed text is then parsed again and validated with the public key. The signing and
 * validating factory comes from the provider created at the start.
 */
import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import com.ibm.xml.crypto.IBMXMLCryptoProvider;

/**
 * Signs an XML file (or a built-in sample) with an enveloped RSA-SHA256 signature under a fresh
 * key, prints the signed document, then validates it again and prints the result.
 */
public class SignExample {

	public static void main(String[] args) throws Exception {
		// The provider is used directly for the factory and is also put first in the platform's
		// list, so lookups that name no provider reach it too.
		Provider provider = new IBMXMLCryptoProvider();
		Security.insertProviderAt(provider, 1);
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", provider);

		// With no argument the sample is used; a file is read whole as bytes so the parser can
		// detect its encoding.
		byte[] xml = args.length > 0 ? Files.readAllBytes(Paths.get(args[0]))
				: "<order id=\"42\"><item>tea</item><item>milk</item></order>".getBytes(StandardCharsets.UTF_8);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed because signature elements are marshalled and looked up by
		// namespace.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));

		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair keys = kpg.generateKeyPair();

		// The empty URI covers the whole document, and the enveloped transform leaves out the
		// Signature being added, so adding it does not change the digest.
		Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
				Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		SignedInfo si = fac.newSignedInfo(
				fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref));
		// No KeyInfo is written, and the Signature is appended as the last child of the root
		// element.
		fac.newXMLSignature(si, null).sign(new DOMSignContext(keys.getPrivate(), doc.getDocumentElement()));

		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		System.out.println(out);

		// The printed text is parsed again, so validation sees what a receiver of the output would
		// get.
		Document signed = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8)));
		DOMValidateContext vc = new DOMValidateContext(keys.getPublic(),
				signed.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
		// A digest or signature mismatch makes validate return false rather than throw.
		System.out.println("valid: " + fac.unmarshalXMLSignature(vc).validate(vc));
	}
}
