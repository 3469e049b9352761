/*
 * Turns a DOM tree holding an XML Signature into the javax.xml.crypto object model by walking
 * child nodes in document order and building each part through the XMLSignatureFactory and its
 * KeyInfoFactory. The static entry points create an instance bound to an optional
 * DOMValidateContext and call unmarshalSignature or unmarshalKeyInfo. These descend into the
 * SignedInfo, Reference, Transform, KeyInfo and Object parsers. Each parser enforces the required
 * child order, either by checking which fields are still null or with a small state counter, and
 * throws MarshalException at the first out-of-place node. Key material is rebuilt into PublicKey,
 * certificate and CRL objects through the algorithm factory reached from the signature factory.
 * When a validate context is present, Id attributes read through getIdAttribute are registered
 * with it as ID attributes.
 */
package com.ibm.xml.crypto.dsig.dom;

import com.ibm.xml.crypto.dsig.Constants;
import com.ibm.xml.crypto.dsig.dom.transform.TransformBase;
import com.ibm.xml.crypto.util.Base64;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyException;
import java.security.PublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.LinkedList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.PGPData;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class provides unmarshalling.
 */
public class Unmarshalling implements Constants {

	final static boolean VERBOSE = true;
	/**
	 * When true, isIgnorableNode throws on a text or CDATA node that holds any non-whitespace
	 * character, instead of silently skipping it.
	 */
	final static boolean CHECK_WHITESPACES = true;
	/**
	 * The four characters XML treats as whitespace; isWhitespaceNode accepts a text node only if
	 * every one of its characters is in this set.
	 */
	public static final String XML_SPACES = " \r\n\t";

	/**
	 * Object identifiers accepted in a NamedCurve URN once its urn:oid: prefix is removed;
	 * urnToCurveName maps each one to the curve name declared in the matching position below.
	 */
	final static String P192_O = "1.2.840.10045.3.1.1";
	final static String P256_O = "1.2.840.10045.3.1.7";
	final static String P384_O = "1.3.132.0.34";
	final static String P521_O = "1.3.132.0.35";

	/**
	 * Standard curve names passed to ECGenParameterSpec, so the JCA provider can supply the full
	 * curve parameters.
	 */
	private static final String P192 = "secp192r1";
	private static final String P256 = "secp256r1";
	private static final String P384 = "secp384r1";
	private static final String P521 = "secp521r1";

	/**
	 * Null when unmarshalling from a bare DOMStructure; getIdAttribute then reads Id values
	 * without registering them anywhere.
	 */
	private DOMValidateContext context;
	private XMLSignatureFactory factory;
	/**
	 * Filled lazily by getKeyInfoFactory, which attaches the algorithm factory to it exactly once.
	 */
	private KeyInfoFactory kifactory;

	/**
	 * Holds the X and Y coordinates read by unmarshalECPublicKey. Either may be null when its
	 * element was missing; a null coordinate makes the ECPoint constructor throw, and
	 * unmarshalECDSAKeyValue reports that as MarshalException.
	 */
	private static class TwoBigInts {
		private BigInteger x;
		private BigInteger y;

		private TwoBigInts(BigInteger xval, BigInteger yval) {
			x = xval;
			y = yval;
		}

		BigInteger getX() {
			return x;
		}

		BigInteger getY() {
			return y;
		}
	}

	/**
	 * Unmarshal Signature using a validate context.
	 *
	 * @param factory
	 *            XMLSignatureFactory object
	 * @param context
	 *            validate context
	 * @return XMLSignature
	 * @exception MarshalException
	 *                thrown when signature elements are not well-formed
	 */
	/* package */static XMLSignature unmarshal(XMLSignatureFactory factory,
			XMLValidateContext context) throws MarshalException {

		// The cast requires a DOM-based context; any other XMLValidateContext implementation fails
		// here with ClassCastException rather than MarshalException.
		DOMValidateContext dvc = (DOMValidateContext)context;
		Node node = dvc.getNode();
		// A Document is accepted in place of its root element, so callers may pass either the
		// document or the Signature element.
		if (node.getNodeType() == Node.DOCUMENT_NODE) {
			node = ((Document)node).getDocumentElement();
		}

		// Only a Signature element in the XML Signature namespace passes. The check uses
		// getNamespaceURI, which returns null for nodes built without namespace support, so such a
		// tree is rejected here.
		if (node.getNodeType() == Node.ELEMENT_NODE
				&& "http://www.w3.org/2000/09/xmldsig#".equals(node.getNamespaceURI())
				&& "Signature" .equals(node.getLocalName())) {
			// The instance keeps the context so every Id attribute met during parsing is
			// registered with it.
			Unmarshalling x = new Unmarshalling(dvc, factory);
			return x.unmarshalSignature(node);
		} else {
			throw new MarshalException("The specified node is not <Signature> element."); 
		}
	}


	/**
	 * Unmarshal Signature only.
	 *
	 * @param factory
	 *            XMLSignatureFactory object
	 * @param context
	 *            marshal context
	 * @return XMLSignature
	 * @exception MarshalException
	 *                thrown when signature elements are not well-formed
	 */
	/* package */static XMLSignature unmarshal(XMLSignatureFactory factory,
			XMLStructure context) throws MarshalException {

		// Unlike the validate-context overload, the node's own name and namespace are not checked
		// here, and the null context means Id attributes are read but not registered.
		DOMStructure struct = (DOMStructure)context;
		Unmarshalling x = new Unmarshalling(null, factory);
		return x.unmarshalSignature(struct.getNode());
	}


	/**
	 * Unmarshal Keyinfo.
	 *
	 * @param factory
	 *            XMLSignatureFactory object
	 * @param context
	 *            marshal context
	 * @return Keyinfo
	 * @exception MarshalException
	 *                thrown when signature elements are not well-formed
	 */
	/* package */static KeyInfo unmarshalKeyInfo(XMLSignatureFactory factory,
			XMLStructure context) throws MarshalException {
		final DOMStructure struct = (DOMStructure)context;
		// A fresh instance with no context parses a standalone KeyInfo; its Id and nested Id
		// attributes are not registered.
		Unmarshalling file = new Unmarshalling(null, factory);
		return file.unmarshalKeyInfo(struct.getNode());
	}

	/**
	 * kifactory starts null and is created on first use, so a signature without key material never
	 * asks for a KeyInfoFactory.
	 */
	Unmarshalling(DOMValidateContext context, XMLSignatureFactory factory) {
		this.context = context;
		this.factory = factory;
		this.kifactory = null;
	}

	/**
	 * return KeyInfoFactory.
	 *
	 * @return Keyinfo factory
	 */
	private KeyInfoFactory getKeyInfoFactory() throws MarshalException {
		// The first call fetches the KeyInfoFactory and wires it to the same algorithm factory the
		// signature factory uses. Later calls return the cached instance.
		if (kifactory == null) {
			try {
				// The unchecked NoSuchMechanismException is rethrown as MarshalException, so
				// callers handle a single exception type.
				kifactory = factory.getKeyInfoFactory();
			} catch (NoSuchMechanismException e) {
				throw new MarshalException(e);
			}
			((KeyInfoFactoryImpl)kifactory)
					.setAlgorithmFactory(getAlgorithmFactory());
		}
		return kifactory;
	}

	/**
	 * return AlgorithmFactory.
	 *
	 * @return AlgorithmFactory
	 */
	private AlgorithmFactory getAlgorithmFactory() {
		// Requires the signature factory to be a FactoryImpl. The returned object is used here to
		// decode algorithm parameters and to generate public keys, certificates and CRLs.
		return ((FactoryImpl)factory).getAlgorithmFactory();
	}

	/**
	 * Reads the named attribute and, when a validate context exists and the value is present,
	 * marks that attribute as an ID on the element under no namespace. Later dereferencing by ID
	 * can then find the element.
	 */
	private final String getIdAttribute(Node node, String name) {
		String value = getAttributeValue(node, name);
		if (value != null && context != null) {
			context.setIdAttributeNS((Element)node, null, name);
		}
		return value;
	}


	/**
	 * Unmarshal XMLSignature element.
	 *
	 * @param node
	 *            the signature node
	 * @return XMLSignature
	 * @exception MarshalException
	 *                thrown in case of error parsing the signature
	 */
	XMLSignature unmarshalSignature(Node node) throws MarshalException {
		// Each of these stays null until its element is seen, and those null checks also give the
		// position in the required sequence: SignedInfo, then SignatureValue, then an optional
		// KeyInfo, then any number of Object elements.
		SignedInfo signedInfo = null;
		String id = null;
		byte[] signatureValue = null;
		Node sigValueNode = null;
		String sigValueId = null;
		KeyInfo keyinfo = null;
		// 0 until the first element after SignatureValue is handled, then 1, so KeyInfo is
		// accepted only in that single position.
		int mode = 0;

		List objects = null;

		id = getIdAttribute(node, "Id");

		Node n = DOMUtil.getFirstChild2(node);
		while (n != null) {

			// Comments, processing instructions and whitespace-only text are skipped;
			// isIgnorableNode throws for any other text, so stray character data inside Signature
			// is rejected.
			if (isIgnorableNode(n)) {
				
			} else if (n.getNodeType() != Node.ELEMENT_NODE) {
				throw new MarshalException("An element is expected: "
						+ n.getNodeName());
			} else {
				if (!"http://www.w3.org/2000/09/xmldsig#".equals(n.getNamespaceURI())) {
					throw new MarshalException("Unexpected element: "
							+ n.getNodeName());
				}

				final String localName = n.getLocalName();

				// The first element must be SignedInfo; anything else, including SignatureValue,
				// fails immediately.
				if (signedInfo == null) {
					if (!"SignedInfo" .equals(localName)) {
						throw new MarshalException("<SignedInfo> is expected: "
								+ n.getNodeName());
					}

					signedInfo = unmarshalSignedInfo(n);
				} else if (sigValueNode == null) {
					if (!"SignatureValue" .equals(localName)) {
						throw new MarshalException(
								"<SignatureValue> is expected: " + n.getNodeName());
					}

					sigValueNode = n;
					sigValueId = getIdAttribute(n, "Id");

					// A SignatureValue with no child nodes leaves signatureValue null instead of
					// failing on empty content; the signature is still built without a value set.
					if (n.hasChildNodes()) {
						signatureValue = unmarshalBase64Element(n);
					}
				} else {
					// ( <KeyInfo> )?
					if (mode == 0) {
						mode = 1;
						if ("KeyInfo" .equals(localName)) {
							keyinfo = unmarshalKeyInfo(n);
							// Advances here because continue bypasses the shared advance at the
							// bottom of the loop.
							n = DOMUtil.getNextSibling2(n);
							continue;
						}
					}

					if (! "Object" .equals(localName)) {
						throw new MarshalException("<Object> is expected: " + n.getNodeName());
					}

					// objects stays null when there is no Object, so the factory receives null
					// rather than an empty list.
					if (objects == null) {
						objects = new LinkedList();
					}	
					objects.add(unmarshalObject(n));
				}

			} // check node type
			n = DOMUtil.getNextSibling2(n);

		} // loop

		// Catches a Signature with no element children. A missing SignatureValue is not rejected
		// here; it leaves both sigValueNode and signatureValue null.
		if (signedInfo == null) {
			throw new MarshalException("The <Signature> has no <SignedInfo>.");
		}

		// The factory result must be an XMLSignatureImpl so that the parsed value and the source
		// nodes can be attached to it.
		XMLSignatureImpl sig = (XMLSignatureImpl) factory.newXMLSignature(signedInfo, keyinfo, objects, id, sigValueId);

		if (signatureValue != null) {
			sig.setSignatureValue(signatureValue);
		}

		// Attaches the Signature element and the SignatureValue element, which is null when that
		// element was absent.
		sig.setNode(node);
		sig.setSignatureValueNode(sigValueNode);
		return sig;
	}


	/**
	 * Unmarshal SignedInfo element.
	 *
	 * @param node
	 *            the node
	 * @return SignedInfo
	 * @exception MarshalException
	 *                thrown in case of error parsing the result
	 */
	SignedInfo unmarshalSignedInfo(Node node) throws MarshalException {
		// The null state of these two fields tracks the position in the required order:
		// CanonicalizationMethod, then SignatureMethod, then one or more Reference elements.
		CanonicalizationMethod c14nmethod = null;
		SignatureMethod signatureMethod = null;
		List references = new LinkedList();

		// Id
		String id = getIdAttribute(node, "Id");

		Node n = DOMUtil.getFirstChild2(node);

		while (n != null) {

			if (isIgnorableNode(n)) {
				
			} else if (n.getNodeType() != Node.ELEMENT_NODE) {
				throw new MarshalException("An element is expected: "
						+ n.getNodeName());
			} else {
				if (!"http://www.w3.org/2000/09/xmldsig#".equals(n.getNamespaceURI())) {
					throw new MarshalException("Unexpected element: "
							+ n.getNodeName());
				}

				final String localName = n.getLocalName();

				if (c14nmethod == null) {
					if (!"CanonicalizationMethod" .equals(localName)) {
						throw new MarshalException("<CanonicalizationMethod> is expected: "
								+ n.getNodeName());
					}

					// Only the first element may be CanonicalizationMethod; a SignedInfo starting
					// with SignatureMethod fails just above.
					c14nmethod = unmarshalC14nMethod(n);
				} else if (signatureMethod == null) {
					if ("SignatureMethod" .equals(localName)) {
						signatureMethod = unmarshalSignatureMethod(n);
					} else {
						throw new MarshalException("<SignatureMethod> is expected: "
								+ n.getNodeName());
					}
				} else {
					if (! "Reference" .equals(localName)) {
						throw new MarshalException("<Reference> is expected: "
								+ n.getNodeName());
					}

					// Every element after SignatureMethod must be a Reference, and there is no
					// upper bound on how many.
					references.add(unmarshalReference(n));
				} 
			}

			n = DOMUtil.getNextSibling2(n);
		}
		// These checks catch a SignedInfo that ends early. For example, one holding only a
		// CanonicalizationMethod fails on the SignatureMethod check.
		if (c14nmethod == null) {
			throw new MarshalException("The <SignedInfo> has no <CanonicalizationMethod>.");
		}
		if (signatureMethod == null) {
			throw new MarshalException("The <SignedInfo> has no <SignatureMethod>.");
		}
		// At least one Reference is required, so a SignedInfo with only the two method elements is
		// rejected.
		if (references.size() == 0) {
			throw new MarshalException("The <SignedInfo> has no <Reference>.");
		}

		// The result is cast to SignedInfoImpl on the next line so the source element can be
		// attached.
		SignedInfo result = factory.newSignedInfo(c14nmethod, signatureMethod, references, id);
		((SignedInfoImpl)result).setNode(node);
		return result;
	}


	/**
	 * Unmarshal C14n method element.
	 *
	 * @param node
	 *            the node
	 * @return CanonicalizationMethod
	 * @exception MarshalException
	 *                thrown in case of error parsing the result
	 */
	CanonicalizationMethod unmarshalC14nMethod(Node node)
			throws MarshalException {
		CanonicalizationMethod cMethod = null;
		String algorithm = null;

		// Algorithm
		algorithm = getAttributeValue(node, "Algorithm");
		// Algorithm is mandatory; without it the factory could not pick an implementation.
		if (algorithm == null) {
			throw new MarshalException("The <CanonicalizationMethod> has no Algorithm attribute.");
		}

		try {
			// The element is wrapped as a DOMStructure so the factory can read algorithm-specific
			// child parameters. Any failure, checked or unchecked, is wrapped in MarshalException.
			cMethod = factory.newCanonicalizationMethod(algorithm, new DOMStructure(node));
		} catch (Exception e) {
			throw new MarshalException(e);
		}
		return cMethod;
	}


	/**
	 * Unmarshal SignatureMethod element.
	 *
	 * @param node
	 *            the node
	 * @return SignatureMethod
	 * @exception MarshalException
	 *                thrown in case of error parsing the result
	 */
	SignatureMethod unmarshalSignatureMethod(Node node) throws MarshalException {
		SignatureMethod sMethod = null;
		String name = null;

		name = getAttributeValue(node, "Algorithm");
		if (name == null) {
			throw new MarshalException("The <SignatureMethod> has no Algorithm attribute.");
		}

		try {
			// The algorithm factory decodes the parameters for this algorithm from the element. If
			// it returns some other spec type, the cast fails, and that failure is also wrapped in
			// MarshalException by the catch below.
			SignatureMethodParameterSpec spec = (SignatureMethodParameterSpec)getAlgorithmFactory().unmarshalParameter(name, (Element)node);
			sMethod = factory.newSignatureMethod(name, spec);
		} catch (Exception e) {
			throw new MarshalException(e);
		}
		return sMethod;
	}


	/**
	 * Unmarshal reference.
	 *
	 * @param node
	 *            the node
	 * @return the reference
	 * @exception MarshalException
	 *                thrown in case of error parsing the result
	 */
	Reference unmarshalReference(Node node) throws MarshalException {
		Reference ref = null;
		// Id
		String id = null;
		// URI
		String uri = null;
		// Type
		String type = null;
		List transforms = null;
		// DigestMethod
		DigestMethod digestMethod = null;
		// DigestValue
		byte[] digestValue = null;
		Node digestValueNode = null;

		// URI and Type are optional and stay null when absent; Id is also registered with the
		// context.
		uri = getAttributeValue(node, "URI");
		type = getAttributeValue(node, "Type");
		id = getIdAttribute(node, "Id");

		// Parser state: 0 at start, 1 after Transforms, 2 after DigestMethod, 3 after DigestValue.
		// Only state 3 is a complete Reference.
		int mode = 0;

		Node n = DOMUtil.getFirstChild2(node);
		while (n != null) {

			if (isIgnorableNode(n)) {
				
			} else if (n.getNodeType() != Node.ELEMENT_NODE) {
				throw new MarshalException("An element is expected: "
						+ n.getNodeName());
			} else {

				if (!"http://www.w3.org/2000/09/xmldsig#".equals(n.getNamespaceURI())) {
					throw new MarshalException("Unexpected element: "
							+ n.getNodeName());
				}

				final String localName = n.getLocalName();

				// Transforms is optional and may only come first; DigestMethod and DigestValue are
				// each required exactly once, in that order.
				switch (mode) {
				case 0: // expecting-transform-or-digest && 1st entry
					if ("Transforms" .equals(localName)) {
						transforms = unmarshalTransforms(n);
						mode = 1;
					} else if ("DigestMethod" .equals(localName)) {
						digestMethod = unmarshalDigestMethod(n);
						mode = 2;
					} else {
						throw new MarshalException("Transforms or DigestMethod is expected: "
								+ n.getNodeName());
					}
					break;
				case 1: // expecting-only-digest
					if ("DigestMethod" .equals(localName)) {
						digestMethod = unmarshalDigestMethod(n);
						mode = 2;
					} else {
						throw new MarshalException("DigestMethod is expected: "
								+ n.getNodeName());
					}
					break;
				case 2: // expecting-only-digest-value
					if ("DigestValue" .equals(localName)) {
						digestValueNode = n;
						// A childless DigestValue leaves digestValue null; the Reference is still
						// built, just without a digest value set on it.
						if (n.hasChildNodes()) {
							digestValue = unmarshalBase64Element(n);
						}
						mode = 3;
					} else {
						throw new MarshalException("DigestValue is expected: " + n.getNodeName());
					}
					break;
				// Any element after DigestValue is rejected.
				case 3:
					throw new MarshalException("Unexpected element: " + n.getNodeName());
				}

			} // end-else

			n = DOMUtil.getNextSibling2(n);
		} // end-while

		// If we stopped in the middle somewhere, then it must not be valid
		if (mode != 3) {
			// Example: Transforms followed only by DigestMethod ends in state 2 and fails here.
			throw new MarshalException("Invalid Reference elemnt.");
		}
		
		// The factory result must be a ReferenceImpl. The URI attribute node, null when absent,
		// and the DigestValue element are then attached to it.
		ref = (ReferenceImpl) factory.newReference(uri, digestMethod,
				transforms, type, id);
		if (digestValue != null) {
			((ReferenceImpl)ref).setDigestValue(digestValue);
		}
		((ReferenceImpl)ref).setHere(((Element)node).getAttributeNode("URI"));
		((ReferenceImpl)ref).setDigestValueNode(digestValueNode);
		return ref;
	}


	/**
	 * Unmarshal transforms element.
	 *
	 * @param n
	 *            the node
	 * @return List of transforms
	 * @exception MarshalException
	 *                thrown in case of error parsing the result
	 */
	List unmarshalTransforms(Node n) throws MarshalException {
		Transform transform = null;
		List transforms = null;

		// The parameter is reused as the cursor, starting at the first child of the Transforms
		// element.
		n = DOMUtil.getFirstChild2(n);

		while (n != null) {

			if (isIgnorableNode(n)) {
				
			} else if (n.getNodeType() != Node.ELEMENT_NODE) {
				throw new MarshalException("An element is expected: "
						+ n.getNodeName());
			} else {
				// Only Transform elements in the XML Signature namespace may appear inside
				// Transforms.
				if (! "http://www.w3.org/2000/09/xmldsig#".equals(n.getNamespaceURI())
					|| !"Transform" .equals(n.getLocalName())) {
						throw new MarshalException("Unexpected element: "
							+ n.getNodeName());
				}

				transform = unmarshalTransform(n);

				// The list is created lazily, so it stays null until the first Transform is found.
				if (transforms == null) {
					transforms = new LinkedList();
				}
				transforms.add(transform);
			}

			n = DOMUtil.getNextSibling2(n);
		}

		// An empty Transforms element is an error, so any list returned here holds at least one
		// Transform, in document order.
		if (transforms == null) {
			throw new MarshalException("<Transforms> without <Transform>.");
		}

		return transforms;
	}


	/**
	 * Unmarshal Transform.
	 *
	 * @param node
	 *            the node
	 * @return Transform
	 * @exception MarshalException
	 *                thrown in case of error parsing the result
	 */
	Transform unmarshalTransform(Node node) throws MarshalException {
		String algorithm = null;

		algorithm = getAttributeValue(node, "Algorithm");

		// Algorithm is mandatory; the message reports its absence before the factory is tried.
		if (algorithm == null) {
			throw new MarshalException("A Transform has no Algorithm= attribute.");
		}

		Transform transform;

		try {
			// The factory selects the transform by its algorithm URI and reads any parameters from
			// the wrapped element; every failure becomes MarshalException.
			transform = factory.newTransform(algorithm, new DOMStructure(node));
		} catch (Exception e) {
			throw new MarshalException(e);
		}

		// Every transform the factory returns is assumed to extend TransformBase; the source
		// element is attached to it.
		TransformBase d = (TransformBase) transform;
		d.setNode(node);
		return transform;
	}


	/**
	 * Unmarshal Digest method element.
	 *
	 * @param node
	 *            the node
	 * @return DigestMethod
	 * @exception MarshalException
	 *                thrown in case of error parsing the result
	 */
	DigestMethod unmarshalDigestMethod(Node node) throws MarshalException {
		DigestMethod dMethod = null;

		// Algorithm is mandatory, as for the other method elements.
		String name = getAttributeValue(node, "Algorithm");
		if (name == null) {
			throw new MarshalException("The <DigestMethod> has no Algorithm attribute.");
		}

		try {
			// Parameters are decoded the same way as for SignatureMethod; a spec of the wrong type
			// fails the cast, and that failure is also wrapped in MarshalException.
			DigestMethodParameterSpec spec = (DigestMethodParameterSpec)getAlgorithmFactory().unmarshalParameter(name, (Element)node);
			dMethod = factory.newDigestMethod(name, spec);
		} catch (Exception e) {
			throw new MarshalException(e);
		}
		return dMethod;
	}


	/**
	 * Unmarshal KeyInfo.
	 * 
	 * @param node
	 *            the node
	 * @return KeyInfo
	 * @exception MarshalException
	 *                thrown in case of error parsing the result
	 */
	KeyInfo unmarshalKeyInfo(Node node) throws MarshalException {
		KeyInfo keyinfo;
		String id;
		// content stays null for a KeyInfo with no child nodes at all.
		List content = null;
		// Fetching the factory here also wires the algorithm factory before any key material is
		// parsed.
		KeyInfoFactory kifactory = getKeyInfoFactory();

		id = getIdAttribute(node, "Id");

		Node n = DOMUtil.getFirstChild2(node);
		XMLStructure keyinfoentry;
		while (n != null) {
			// Unlike most parsers in this class, no node is skipped or rejected here. Comments,
			// whitespace text and unknown elements are all kept as DOMStructure entries in
			// document order.
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				keyinfoentry = new DOMStructure(n);
			} else {
				final String nsuri = n.getNamespaceURI();
				final String localName = n.getLocalName();
				// Recognized signature-namespace children are parsed into typed structures by the
				// matching method below.
				if ("http://www.w3.org/2000/09/xmldsig#".equals(nsuri) && "KeyName" .equals(localName)) {
					keyinfoentry = unmarshalKeyName(n);
				} else if ("http://www.w3.org/2000/09/xmldsig#".equals(nsuri)
						&& "KeyValue" .equals(localName)) {
					keyinfoentry = unmarshalKeyValue(n);
				} else if ("http://www.w3.org/2000/09/xmldsig#".equals(nsuri)
						&& "RetrievalMethod" .equals(localName)) {
					keyinfoentry = unmarshalRetrievalMethod(n);
				} else if ("http://www.w3.org/2000/09/xmldsig#".equals(nsuri)
						&& "X509Data" .equals(localName)) {
					keyinfoentry = unmarshalX509Data(n);
				} else if ("http://www.w3.org/2000/09/xmldsig#".equals(nsuri)
						&& "PGPData" .equals(localName)) {
					keyinfoentry = unmarshalPGPData(n);
				} else {
					// Elements from other namespaces, and signature-namespace elements not listed
					// above, are kept unparsed as DOMStructure.
					keyinfoentry = new DOMStructure(n);
				}
			}
			if (content == null) {
				content = new LinkedList();
			}
			content.add(keyinfoentry);

			n = DOMUtil.getNextSibling2(n);
		}

		// When KeyInfo was empty, a null content list is passed to the factory as is.
		keyinfo = kifactory.newKeyInfo(content, id);
		return keyinfo;
	}


	/**
	 * parse KeyName.
	 * 
	 * @param node
	 * @return KeyName
	 */
	KeyName unmarshalKeyName(Node node) throws MarshalException {
		// The whole text content, without trimming, becomes the key name; getStringValue rejects
		// element children.
		return getKeyInfoFactory().newKeyName(getStringValue(node));
	}


	/**
	 * parse KeyValue.
	 * 
	 * @param node
	 * @return KeyValue
	 */
	KeyValue unmarshalKeyValue(Node node) throws MarshalException {
		KeyValue value;
		// A non-null pk means a key element was already read, so a second key element is rejected
		// as unsupported.
		PublicKey pk = null;

		Node n = DOMUtil.getFirstChild2(node);
		while (n != null) {
			if (isIgnorableNode(n)) {
				n = DOMUtil.getNextSibling2(n);
				continue;
			}
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				throw new MarshalException("An element is expected: "
						+ n.getNodeName());
			} else {
				if (pk != null) {
					throw new MarshalException("Unsupported element: "
							+ n.getNodeName());
				} else {
					final String nsuri = n.getNamespaceURI();
					final String localName = n.getLocalName();
					if ("http://www.w3.org/2000/09/xmldsig#".equals(nsuri) && "DSAKeyValue" .equals(localName)) {
						pk = unmarshalDSAKeyValue(n);
					} else if ("http://www.w3.org/2000/09/xmldsig#".equals(nsuri)
							&& "RSAKeyValue" .equals(localName)) {
						pk = unmarshalRSAKeyValue(n);
					} else if ("http://www.w3.org/2001/04/xmldsig-more#".equals(nsuri)
							&& "ECDSAKeyValue" .equals(localName)) {
						// The ECDSA key uses the xmldsig-more namespace, unlike the DSA and RSA
						// keys above, which use the core signature namespace.
						pk = unmarshalECDSAKeyValue(n);
					} else {
						throw new MarshalException("Unsupported element: "
								+ n.getNodeName());
					}
				}
			}
			n = DOMUtil.getNextSibling2(n);
		}

		// pk is null when the KeyValue had no key element; it is still passed to the factory, and
		// a KeyException from it is wrapped.
		try {
			value = getKeyInfoFactory().newKeyValue(pk);
		} catch (KeyException e) {
			throw new MarshalException(e);
		}
		return value;
	}


	PublicKey unmarshalECDSAKeyValue(Node node) throws MarshalException {
		String localName;
		String nsuri;
		TwoBigInts ecvals = null;
		ECPoint ecPoint;
		String curveName = null;
		PublicKey pubKey = null;
		// i counts the steps completed: 0 expects DomainParameters, 1 expects PublicKey, 2 means
		// both were read.
		int i = 0;
		Node n = DOMUtil.getFirstChild2(node);
		loop: while (n != null) {
			if (isIgnorableNode(n)) {
				n = DOMUtil.getNextSibling2(n);
				continue;
			}
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				throw new MarshalException("An element is expected: "
						+ n.getNodeName());
			}
			nsuri = n.getNamespaceURI();
			localName = n.getLocalName();
			if (!"http://www.w3.org/2001/04/xmldsig-more#".equals(nsuri)) {
				throw new MarshalException("An element in "
						+ "http://www.w3.org/2001/04/xmldsig-more#"
						+ " is expected: " + n.getNodeName());
			}
			switch (i) {
			case 0:
				if (!"DomainParameters" .equals(localName)) {
					throw new MarshalException("Unexpected element: "
							+ localName);
				}

				// unmarshalECCurve returns the OID without its urn:oid: prefix, or null.
				// urnToCurveName rejects any value other than the four known OIDs, including null.
				String urn = unmarshalECCurve(n);
				curveName = urnToCurveName(urn);
				i++;
				break;
			case 1:
				if (!"PublicKey" .equals(localName)) {
					throw new MarshalException("Unexpected element: "
							+ localName);
				}
				ecvals = unmarshalECPublicKey(n);
				i++;
				// nothing after <PublicKey> is read
				break loop;
			}

			n = DOMUtil.getNextSibling2(n);
		}

		// Stopping before PublicKey leaves i at 0 or 1 and fails here.
		if (i != 2) {
			throw new MarshalException("Invalid ECKeyValue");
		}

		if (ecvals == null) {
			throw new MarshalException("Internal Error: could not read X and Y");
		}

		try {
	        // ECPublicKeySpec needs explicit curve parameters rather than a name, so the named
	        // curve is expanded through the JCA EC AlgorithmParameters.
	        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
	        ECGenParameterSpec ecParameterSpec = new ECGenParameterSpec(curveName);
	        parameters.init(ecParameterSpec);
			ECParameterSpec ecParamSpec = parameters.getParameterSpec(ECParameterSpec.class);
			// A missing X or Y makes the ECPoint constructor throw; that failure, like any
			// provider error, is rethrown as MarshalException.
			ecPoint = new ECPoint(ecvals.getX(), ecvals.getY());
			KeySpec keySpec = new ECPublicKeySpec(ecPoint, ecParamSpec);
			pubKey = getAlgorithmFactory().generatePublic(keySpec);
		} catch (Exception ex) {
			throw new MarshalException(ex);
		}

		return pubKey;
	}


    /**
     * Every element child of DomainParameters must be a NamedCurve in the xmldsig-more namespace.
     * Each one overwrites the result, so the last NamedCurve decides, and a last NamedCurve
     * without a URN attribute yields null.
     */
    String unmarshalECCurve(Node node) throws MarshalException {
		String namedCurveURN = null;
		String localName;
		String nsuri;

		String prefix = "urn:oid:";
		Node n = DOMUtil.getFirstChild2(node);
		while (n != null) {
			if (isIgnorableNode(n)) {
				n = DOMUtil.getNextSibling2(n);
				continue;
			}
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				throw new MarshalException("An element is expected: "
						+ n.getNodeName());
			}
			nsuri = n.getNamespaceURI();
			localName = n.getLocalName();
			if (!"http://www.w3.org/2001/04/xmldsig-more#".equals(nsuri)) {
				throw new MarshalException("An element in "
						+ "http://www.w3.org/2001/04/xmldsig-more#"
						+ " is expected: " + n.getNodeName());
			}
			if (!"NamedCurve" .equals(localName)) {
				throw new MarshalException("Unexpected element: "
						+ localName);
			}
			namedCurveURN = getAttributeValue(n, "URN");
			if (namedCurveURN != null) {
				// indexOf rather than startsWith, so leading text before the prefix is tolerated.
				// For example, urn:oid:1.2.3 yields 1.2.3.
				int start = namedCurveURN.indexOf(prefix);
				if (start == -1) {
					throw new MarshalException("Unexpected attribute value: "
							+ namedCurveURN);
				}
				namedCurveURN = namedCurveURN.substring(start + prefix.length());
			}

			n = DOMUtil.getNextSibling2(n);
		}

		return namedCurveURN;
    }


	/**
	 * Expects an X element and then a Y element; a third element is rejected, and a missing one
	 * leaves its coordinate null in the result.
	 */
	TwoBigInts unmarshalECPublicKey(Node node) throws MarshalException {
		String nsuri;
		String localName;
		// PublicKey
		BigInteger publicKeyX = null;
		BigInteger publicKeyY = null;
		int i = 0;

		Node n = DOMUtil.getFirstChild2(node);
		while (n != null) {
			if (isIgnorableNode(n)) {
				n = DOMUtil.getNextSibling2(n);
				continue;
			}
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				throw new MarshalException("An element is expected: "
						+ n.getNodeName());
			}
			nsuri = n.getNamespaceURI();
			localName = n.getLocalName();
			if (!"http://www.w3.org/2001/04/xmldsig-more#".equals(nsuri)) {
				throw new MarshalException("An element in "
						+ "http://www.w3.org/2001/04/xmldsig-more#"
						+ " is expected: " + n.getNodeName());
			}
			switch (i) {
			case 0:
				if (! "X" .equals(localName)) {
					throw new MarshalException("Unexpected element: " + localName);
				}
				// Coordinates are read from the Value attribute as decimal strings, not base64. A
				// missing or empty attribute throws, and malformed digits raise
				// NumberFormatException.
				publicKeyX = unmarshalDecimalBigInt(n, "Value");
				i++;
				break;

			case 1:
				if (! "Y" .equals(localName)) {
					throw new MarshalException("Unexpected element: " + localName);
				}
				publicKeyY = unmarshalDecimalBigInt(n, "Value");
				i++;
				break;

			default:
				throw new MarshalException("Unexpected element: " + localName);
			}

			n = DOMUtil.getNextSibling2(n);
		}

		return new TwoBigInts(publicKeyX, publicKeyY);
	}


	PublicKey unmarshalDSAKeyValue(Node node) throws MarshalException {
		BigInteger p = null;
		BigInteger q = null;
		BigInteger g = null;
		BigInteger y = null;
		PublicKey pk = null;
		String nsuri;
		Node n;
		String localName;

		// i is the parser state: 0 start, 1 after P, 2 after Q, 3 after G, 4 after Y, 5 after J, 6
		// after Seed, 7 after PgenCounter. Optional parts are skipped by jumps; for example, a key
		// starting with Y goes straight from 0 to 4.
		int i = 0;
		n = DOMUtil.getFirstChild2(node);
		while (n != null) {
			if (isIgnorableNode(n)) {
				n = DOMUtil.getNextSibling2(n);
				continue;
			}
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				throw new MarshalException("An element is expected: "
						+ n.getNodeName());
			}
			nsuri = n.getNamespaceURI();
			localName = n.getLocalName();
			if (!"http://www.w3.org/2000/09/xmldsig#".equals(nsuri)) {
				throw new MarshalException("An element in "
						+ "http://www.w3.org/2000/09/xmldsig#"
						+ " is expected: " + n.getNodeName());
			}
			switch (i) {
			case 0:
				if ("P" .equals(localName)) {
					p = unmarshalCryptoBinary(n);
					i++;
				} else if ("G" .equals(localName)) {
					g = unmarshalCryptoBinary(n);
					i += 3;
				} else if ("Y" .equals(localName)) {
					y = unmarshalCryptoBinary(n);
					i += 4;
				} else {
					throw new MarshalException("Unexpected element: "
							+ n.getNodeName());
				}
				break;
			case 1:
				if ("Q" .equals(localName)) {
					q = unmarshalCryptoBinary(n);
					i++;
				} else {
					throw new MarshalException("Unexpected element: "
							+ n.getNodeName());
				}
				break;
			case 2:
				if ("G" .equals(localName)) {
					g = unmarshalCryptoBinary(n);
					i++;
				} else if ("Y" .equals(localName)) {
					y = unmarshalCryptoBinary(n);
					i += 2;
				} else {
					throw new MarshalException("Unexpected element: "
							+ n.getNodeName());
				}
				break;
			case 3:
				if ("Y" .equals(localName)) {
					y = unmarshalCryptoBinary(n);
					i++;
				} else {
					throw new MarshalException("Unexpected element: "
							+ n.getNodeName());
				}
				break;
			case 4:
				// J, Seed and PgenCounter are decoded but not used
				if ("J" .equals(localName)) {
					unmarshalCryptoBinary(n);
					i++;
				} else if ("Seed" .equals(localName)) {
					// Seed requires a following PgenCounter; ending in state 6 fails the final
					// check.
					unmarshalCryptoBinary(n);
					i += 2;
				} else {
					throw new MarshalException("Unexpected element: "
							+ n.getNodeName());
				}
				break;
			case 5:
				if ("Seed" .equals(localName)) {
					unmarshalCryptoBinary(n);
					i += 1;
				} else {
					throw new MarshalException("Unexpected element: "
							+ n.getNodeName());
				}
				break;
			case 6:
				if ("PgenCounter" .equals(localName)) {
					unmarshalCryptoBinary(n);
					i += 1;
				} else {
					throw new MarshalException("Unexpected element: "
							+ n.getNodeName());
				}
				break;
			case 7:
				throw new MarshalException("Unexpected element: "
						+ n.getNodeName());
			}

			n = DOMUtil.getNextSibling2(n);
		}

		// valid only when ending after Y, J or PgenCounter
		if ((i != 4) && (i != 5) && (i != 7)) {
			// Example: P, Q and G with no Y stop in state 3 and fail here.
			throw new MarshalException("Invalid DSAKeyValue.");
		}

		if (y == null) {
			throw new MarshalException("Internal Error: Y is null.");
		}

		try {
			// DSAPublicKeySpec takes y first, then p, q and g. Omitted parameters arrive as null,
			// and any provider failure is wrapped.
			KeySpec keySpec = new DSAPublicKeySpec(y, p, q, g);
			pk = getAlgorithmFactory().generatePublic(keySpec);
		} catch (Exception e) {
			throw new MarshalException(e);
		}
		return pk;
	}


	/**
	 * Expects Modulus and then Exponent, each exactly once, as base64 unsigned big-endian values;
	 * a third element or a different order is rejected.
	 */
	PublicKey unmarshalRSAKeyValue(Node node) throws MarshalException {
		BigInteger modulus = null;
		BigInteger exponent = null;
		PublicKey pk = null;
		String nsuri;
		Node n;
		String localName;

		n = DOMUtil.getFirstChild2(node);
		while (n != null) {
			if (isIgnorableNode(n)) {
				n = DOMUtil.getNextSibling2(n);
				continue;
			}
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				throw new MarshalException("An element is expected: "
						+ n.getNodeName());
			}
			nsuri = n.getNamespaceURI();
			localName = n.getLocalName();
			if (!"http://www.w3.org/2000/09/xmldsig#".equals(nsuri)) {
				throw new MarshalException("An element in "
						+ "http://www.w3.org/2000/09/xmldsig#"
						+ " is expected: " + n.getNodeName());
			}
			if (modulus == null) {
				if (!"Modulus" .equals(localName)) {
					throw new MarshalException("<Modulus> is expected: "
							+ n.getNodeName());
				}
				modulus = unmarshalCryptoBinary(n);
			} else if (exponent == null) {
				if (!"Exponent" .equals(localName)) {
					throw new MarshalException("<Exponent> is expected: "
							+ n.getNodeName());
				}
				exponent = unmarshalCryptoBinary(n);
			} else {
				throw new MarshalException("Unexpected element: "
						+ n.getNodeName());
			}
			n = DOMUtil.getNextSibling2(n);
		}

		// An RSAKeyValue with only a Modulus, or with no children at all, fails here.
		if ((modulus == null) || (exponent == null)) {
			throw new MarshalException("Invalid RSAKeyValue.");
		}

		try {
			KeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
			pk = getAlgorithmFactory().generatePublic(keySpec);
		} catch (Exception e) {
			throw new MarshalException(e);
		}
		return pk;
	}

	
	/**
	 * parse RetrievalMethod.
	 * 
	 * @param node
	 * @return RetrievalMethod
	 */
	RetrievalMethod unmarshalRetrievalMethod(Node node) throws MarshalException {
		RetrievalMethod retrievalmethod;
		String type;
		String uri;
		List transforms = null;

		// URI and Type are optional and stay null when absent; neither is registered as an ID.
		uri = getAttributeValue(node, "URI");
		type = getAttributeValue(node, "Type");

		Node n = DOMUtil.getFirstChild2(node);
		while (n != null) {
			if (isIgnorableNode(n)) {
				n = DOMUtil.getNextSibling2(n);
				continue;
			}
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				throw new MarshalException("An element is expected: "
						+ n.getNodeName());
			} else if (!"http://www.w3.org/2000/09/xmldsig#".equals(n.getNamespaceURI())) {
				throw new MarshalException("Unexpected element: "
						+ n.getNodeName());
			} else {
				final String localName = n.getLocalName();
				// At most one Transforms element is allowed, and nothing may follow it.
				if (transforms != null) {
					// transforms
					throw new MarshalException("Unexpected element: "
							+ n.getNodeName());
				}
				if ("Transforms" .equals(localName)) {
					transforms = unmarshalTransforms(n);
				} else {
					throw new MarshalException("Transforms is expected: "
							+ n.getNodeName());
				}
			}
			n = DOMUtil.getNextSibling2(n);
		}
		// transforms is null when there is no Transforms child. The URI attribute node, or null,
		// is attached to the result on the next line.
		retrievalmethod = getKeyInfoFactory().newRetrievalMethod(uri, type, transforms);
		((RetrievalMethodImpl)retrievalmethod).setHere(((Element)node).getAttributeNode("URI"));
		return retrievalmethod;
	}


	/**
	 * parse X509Data.
	 * 
	 * @param node
	 * @return XMLStructure
	 */
	XMLStructure unmarshalX509Data(Node node) throws MarshalException {
		XMLStructure content;
		// Entries keep document order and mix types: issuer-serial structures, raw byte arrays for
		// the subject key identifier, trimmed subject-name strings, certificates, CRLs, and
		// DOMStructure for anything else.
		List x509datalist = new LinkedList();
		String nsuri;
		Node n;
		String localName;

		n = DOMUtil.getFirstChild2(node);
		while (n != null) {
			if (isIgnorableNode(n)) {
				n = DOMUtil.getNextSibling2(n);
				continue;
			}
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				throw new MarshalException("An element is expected: "
						+ n.getNodeName());
			}
			nsuri = n.getNamespaceURI();
			localName = n.getLocalName();
			if ("http://www.w3.org/2000/09/xmldsig#".equals(nsuri)
					&& "X509IssuerSerial" .equals(localName)) {
				content = unmarshalX509IssuerSerial(n);
				x509datalist.add(content);
			} else if ("http://www.w3.org/2000/09/xmldsig#".equals(nsuri)
					&& "X509SKI" .equals(localName)) {
				// The subject key identifier is kept as the raw decoded bytes; empty content
				// throws.
				byte[] skid = unmarshalBase64Element(n);
				x509datalist.add(skid);
			} else if ("http://www.w3.org/2000/09/xmldsig#".equals(nsuri)
					&& "X509SubjectName" .equals(localName)) {
				// Surrounding whitespace is trimmed from the subject name; element children inside
				// it throw.
				x509datalist.add(getStringValue(n) . trim());
			} else if ("http://www.w3.org/2000/09/xmldsig#".equals(nsuri)
					&& "X509Certificate" .equals(localName)) {
				byte[] cert = unmarshalBase64Element(n);
				try {
					// The decoded bytes are parsed into a certificate by the algorithm factory;
					// any failure becomes MarshalException.
					ByteArrayInputStream in = new ByteArrayInputStream(cert);
					x509datalist.add(getAlgorithmFactory().generateCertificate(in));
				} catch (Exception e) {
					throw new MarshalException(e);
				}
			} else if ("http://www.w3.org/2000/09/xmldsig#" .equals(nsuri)
							&& "X509CRL" .equals(localName)) {
				byte[] crl = unmarshalBase64Element(n);
				try {
					ByteArrayInputStream in = new ByteArrayInputStream(crl);
					x509datalist.add(getAlgorithmFactory().generateCRL(in));
				} catch (Exception e) {
					throw new MarshalException(e);
				}
			} else {
				// Unrecognized elements in any namespace are kept as DOMStructure instead of
				// failing.
				x509datalist.add(new DOMStructure(n));
			}
			
			n = DOMUtil.getNextSibling2(n);
		}

		// An X509Data with no element children passes an empty list to the factory.
		return getKeyInfoFactory().newX509Data(x509datalist);
	}


	/**
	 * parse X509IssuerSerial.
	 * 
	 * @param node
	 * @return XMLStructure
	 */
	XMLStructure unmarshalX509IssuerSerial(Node node) throws MarshalException {
		String x509issuername;
		BigInteger x509serialnumber;

		Node n;
		String localName;
		String nsuri;

		x509issuername = null;
		x509serialnumber = null;

		n = DOMUtil.getFirstChild2(node);
		while (n != null) {
			if (isIgnorableNode(n)) {
				n = DOMUtil.getNextSibling2(n);
				continue;
			}
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				throw new MarshalException("An element is expected: "
						+ n.getNodeName());
			}
			nsuri = n.getNamespaceURI();
			localName = n.getLocalName();
			// X509IssuerName must come first, then X509SerialNumber, and any third element is
			// rejected.
			if (x509issuername == null) {
				if (!"http://www.w3.org/2000/09/xmldsig#".equals(nsuri) || !"X509IssuerName" .equals(localName)) {
					throw new MarshalException("<X509IssuerName> is expected: "
							+ n.getNodeName());
				}
				x509issuername = getStringValue(n).trim();
			} else if (x509serialnumber == null) {
				if (!"http://www.w3.org/2000/09/xmldsig#".equals(nsuri)
						|| !"X509SerialNumber" .equals(localName)) {
					throw new MarshalException("<X509SerialNumber> is expected: "
									+ n.getNodeName());
				}
				// The serial number is parsed as a trimmed decimal string; a non-decimal value
				// raises NumberFormatException from BigInteger.
				x509serialnumber = new BigInteger(getStringValue(n).trim());
			} else {
				throw new MarshalException("No element is expected: "
						+ n.getNodeName());
			}
			n = DOMUtil.getNextSibling2(n);
		}
		// A missing child leaves the issuer name or serial number null, and that value is passed
		// to the factory as is.
		return getKeyInfoFactory().newX509IssuerSerial(x509issuername, x509serialnumber);
	}

	
	/**
	 * parse PGPData.
	 * 
	 * @param node
	 * @return PGPData
	 */
	PGPData unmarshalPGPData(Node node) throws MarshalException {
		PGPData pgpdata;
		// PGPKeyID and PGPKeyPacket may each occur at most once, in either order; elements from
		// other namespaces are collected in other.
		byte[] keyid = null;
		byte[] keypacket = null;
		List other = null;

		Node n = DOMUtil.getFirstChild2(node);
		while (n != null) {
			if (isIgnorableNode(n)) {
				n = DOMUtil.getNextSibling2(n);
				continue;
			}
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				throw new MarshalException("An element is expected: "
						+ n.getNodeName());
			}
			final String nsuri = n.getNamespaceURI();
			final String localName = n.getLocalName();
			if ("http://www.w3.org/2000/09/xmldsig#" .equals(nsuri) && "PGPKeyID".equals(localName)) {
				if (keyid != null) {
					throw new MarshalException("<PGPKeyID> is unexpected.");
				}
				keyid = unmarshalBase64Element(n);
			} else if ("http://www.w3.org/2000/09/xmldsig#" .equals(nsuri)
							&& "PGPKeyPacket" .equals(localName)) {
				if (keypacket != null) {
					throw new MarshalException("<PGPKeyPacket> is unexpected.");
				}
				keypacket = unmarshalBase64Element(n);
			} else {
				// Any other signature-namespace element is rejected; only foreign elements are
				// kept.
				if ("http://www.w3.org/2000/09/xmldsig#".equals(nsuri)) {
					throw new MarshalException(
							"Unexpected element: " + n.getNodeName());
				}
				if (other == null) {
					other = new LinkedList();
				}
				other.add(new DOMStructure(n));
			}
			n = DOMUtil.getNextSibling2(n);
		}
		// Absent parts are passed as null; other stays null when no foreign element was found.
		pgpdata = getKeyInfoFactory().newPGPData(keyid, keypacket, other);
		return pgpdata;
	}

	
	/**
	 * parse Object
	 * 
	 * @param node
	 *            the node
	 * @return XMLObject
	 * @exception MarshalException
	 *                thrown in case of error parsing the result
	 */
	XMLObject unmarshalObject(Node node) throws MarshalException {
		XMLObject object;
		String id;
		String mimetype;
		String encoding;
		// content stays null for an Object with no child nodes.
		List content = null;

		mimetype = getAttributeValue(node, "MimeType");
		encoding = getAttributeValue(node, "Encoding");
		// MimeType and Encoding are optional; only Id is registered with the context.
		id = getIdAttribute(node, "Id");

		Node n = DOMUtil.getFirstChild2(node);
		XMLStructure nodeElement;
		while (n != null) {
			// Element children are parsed by unmarshalAny; text, comments and other nodes are kept
			// verbatim as DOMStructure.
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				nodeElement = unmarshalAny(n);
			} else {
				nodeElement = new DOMStructure(n);
			}
			if (content == null) {
				content = new LinkedList();
			}

			content.add(nodeElement);
			n = DOMUtil.getNextSibling2(n);
		}

		object = factory.newXMLObject(content, id, mimetype, encoding);
		return object;
	}

	
	/**
	 * Dispatches an element to the parser for its signature-namespace local name, so Manifest,
	 * SignatureProperties, key structures and even nested Signature elements inside an Object
	 * become typed objects.
	 */
	XMLStructure unmarshalAny(Node node) throws MarshalException {
		String localName;
		String nsuri;
		nsuri = node.getNamespaceURI();
		localName = node.getLocalName();

		// Called only for its side effect of creating and caching the KeyInfoFactory; it throws
		// MarshalException if none is available.
		getKeyInfoFactory();

		if (!"http://www.w3.org/2000/09/xmldsig#".equals(nsuri)) {
			// element outside the XML Signature namespace
			DOMStructure structure = new DOMStructure(node);
			return structure;
		}
		
		if ("CanonicalizationMethod" .equals(localName)) {
			return unmarshalC14nMethod(node);
		}
		if ("DigestMethod" .equals(localName)) {
			return unmarshalDigestMethod(node);
		}
		if ("Manifest" .equals(localName)) {
			return unmarshalManifest(node);
		}
		if ("Reference" .equals(localName)) {
			return unmarshalReference(node);
		}
		if ("SignatureMethod" .equals(localName)) {
			return unmarshalSignatureMethod(node);
		}
		if ("SignatureProperties" .equals(localName)) {
			return unmarshalSignatureProperties(node);
		}
		if ("SignatureProperty" .equals(localName)) {
			return unmarshalSignatureProperty(node);
		}
		if ("SignedInfo" .equals(localName)) {
			return unmarshalSignedInfo(node);
		}
		if ("Transform" .equals(localName)) {
			return unmarshalTransform(node);
		}

		if ("Object" .equals(localName)) {
			return unmarshalObject(node);
		}

		// A nested Signature is parsed with this same instance and context, so its Id attributes
		// are registered too.
		if ("Signature" .equals(localName)) {
			return unmarshalSignature(node);
		}
		if ("KeyInfo" .equals(localName)) {
			return unmarshalKeyInfo(node);
		}
		if ("KeyName" .equals(localName)) {
			return unmarshalKeyName(node);
		}
		if ("KeyValue" .equals(localName)) {
			return unmarshalKeyValue(node);
		}
		if ("PGPData" .equals(localName)) {
			return unmarshalPGPData(node);
		}
		if ("RetrievalMethod" .equals(localName)) {
			return unmarshalRetrievalMethod(node);
		}
		if ("X509Data" .equals(localName)) {
			return unmarshalX509Data(node);
		}
		if ("X509IssuerSerial" .equals(localName)) {
			return unmarshalX509IssuerSerial(node);
		}

		// Signature-namespace elements not listed above, such as SignatureValue or DigestValue,
		// fall back to DOMStructure.
		DOMStructure structure = new DOMStructure(node);
		return  structure;
	}


	/**
	 * parse Manifest
	 * 
	 * @param node
	 *            the node
	 * @return Manifest
	 * @exception MarshalException
	 *                thrown in case of error parsing the result
	 */
	Manifest unmarshalManifest(Node node) throws MarshalException {
		Manifest manifest;
		String id;
		// No minimum is enforced here, so a Manifest without Reference children yields an empty
		// list, unlike SignedInfo.
		List references = new LinkedList();

		id = getIdAttribute(node, "Id");

		Node n = DOMUtil.getFirstChild2(node);
		while (n != null) {

			if (isIgnorableNode(n)) {
				
			} else if (n.getNodeType() != Node.ELEMENT_NODE) {
				throw new MarshalException("An element is expected: "
						+ n.getNodeName());
			} else {
				// Only Reference elements in the signature namespace are allowed inside a
				// Manifest.
				if (!"http://www.w3.org/2000/09/xmldsig#".equals(n.getNamespaceURI())
					||  ! "Reference" .equals(n.getLocalName())) {
						throw new MarshalException("<Reference> is expected: "
								+ n.getNodeName());
				}

				final Reference reference = unmarshalReference(n);

				references.add(reference);
			}

			n = DOMUtil.getNextSibling2(n);
		}

		manifest = factory.newManifest(references, id);
		return manifest;
	} 


	/**
	 * parse SignatureProperties element.
	 * 
	 * @param node
	 * @return SignatureProperties element.
	 */
	SignatureProperties unmarshalSignatureProperties(Node node) throws MarshalException {
		// Only SignatureProperty children are allowed; an empty element yields an empty list.
		List props = new LinkedList();
		Node n;
		String id;
		SignatureProperties sprops;

		id = getIdAttribute(node, "Id");

		n = DOMUtil.getFirstChild2(node);
		while (n != null) {
			if (isIgnorableNode(n)) {
			} else if (n.getNodeType() != Node.ELEMENT_NODE) {
				throw new MarshalException("An element is expected: "
						+ n.getNodeName());
			} else {
				if (!"http://www.w3.org/2000/09/xmldsig#".equals(n.getNamespaceURI())
					|| ! "SignatureProperty" .equals(n.getLocalName())) {
						throw new MarshalException("<SignatureProperty> is expected: "
								+ n.getNodeName());
				}
				final SignatureProperty sigprop = unmarshalSignatureProperty(n);
				props.add(sigprop);
			}
			n = DOMUtil.getNextSibling2(n);
		}
		sprops = factory.newSignatureProperties(props, id);
		return sprops;
	}


	/**
	 * parse SignatureProperty element.
	 * 
	 * @param node
	 * @return SignatureProperty item.
	 */
	SignatureProperty unmarshalSignatureProperty(Node node) throws MarshalException {
		SignatureProperty prop;
		List content = new LinkedList();
		XMLStructure obj;
		Node n;
		String target;
		String id;

		id = getIdAttribute(node, "Id");
		// Target is optional and stays null when absent.
		target = getAttributeValue(node, "Target");

		n = DOMUtil.getFirstChild2(node);
		while (n != null) {

			// All non-element children, including whitespace text and comments, are kept as
			// content.
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				obj = new DOMStructure(n);
			} else {
				// Only elements outside the signature namespace are allowed, and they are kept
				// unparsed.
				if ("http://www.w3.org/2000/09/xmldsig#".equals(n.getNamespaceURI())) {
					throw new MarshalException("SignatureProperty has a non-##other element: " + n.getNodeName());
				}
				obj = new DOMStructure(n);
			}
			content.add(obj);
			n = DOMUtil.getNextSibling2(n);
		}

		prop = factory.newSignatureProperty(content, target, id);
		return prop;
	}

	/**
	 * Concatenates the text and CDATA children, skipping comments and processing instructions; any
	 * other child is an error. The StringBuffer is only created when a second text piece appears,
	 * so a single text node is returned directly. For example, ab, a comment, then cd gives abcd.
	 */
	public static String getStringValue(Node n) throws MarshalException {
		int nt = 0;
		StringBuffer sb = null;
		String value = null;

		n = DOMUtil.getFirstChild2(n);
		while (n != null) {
			nt = n.getNodeType();
			if ((nt == Node.COMMENT_NODE) || (nt == Node.PROCESSING_INSTRUCTION_NODE)) {
				// skip
			} else {
				if ((nt != Node.TEXT_NODE) && (nt != Node.CDATA_SECTION_NODE)) {
					throw new MarshalException("Text is expected: " + n.getNodeName());
				}

				if (value == null) {
					value = n.getNodeValue();
				} else {
					String nv = n.getNodeValue();
					if (sb == null) {
						sb = new StringBuffer(value.length() + nv.length());
						sb.append(value);
					}
					sb.append(nv);
				}
			}
			n = DOMUtil.getNextSibling2(n);
		}
		if (sb != null) {
			return new String(sb);
		} else if (value != null) {
			return value;
		} else {
			// No text children at all gives an empty string rather than null.
			return "";
		}
	}

	
	static byte[] unmarshalBase64Element(final Node node)
			throws MarshalException {
		// Reads the element's text content, not an attribute, and decodes it as base64.
		return unmarshalBase64Value(node, null);
	}


	static byte[] unmarshalBase64Value(final Node node, final String attrName)
			throws MarshalException {
		// A null attrName means the element text is read; otherwise the named attribute is read. A
		// missing or empty value throws with a message naming which case failed, and anything else
		// is passed to Base64.decode.
		String value = attrName == null ? getStringValue(node) : getAttributeValue(node, attrName);

		if (value != null && value.length() > 0) {
			return Base64.decode(value);
		}

		String msg = (attrName == null) ? "The content of the element "
				+ node.getNodeName() + " is empty."
				: "No attribute named " + attrName + " on node "
						+ node.getNodeName();
		throw new MarshalException(msg);
	}


	static BigInteger unmarshalCryptoBinary(final Node node) throws MarshalException {
		// Signum 1 treats the bytes as an unsigned big-endian magnitude, so a leading byte of 0x80
		// or above still gives a positive number. For example, bytes 0x80 0x01 give 32769.
		return new BigInteger(1, unmarshalBase64Element(node));
	}


	static BigInteger unmarshalCryptoBinary(final Node node, final String attrName) throws MarshalException {
		// Same decoding as above, but from the named attribute instead of the element text.
		return new BigInteger(1, unmarshalBase64Value(node, attrName));
	}


	static BigInteger unmarshalDecimalBigInt(final Node node, final String attrName)
			throws MarshalException {
		// Decimal counterpart of the base64 readers: 123 gives 123, a missing or empty value
		// throws MarshalException, and malformed digits raise NumberFormatException.
		String value = attrName == null ? getStringValue(node) : getAttributeValue(node, attrName);

		if (value != null && value.length() > 0) {
			return new BigInteger(value);
		}

		String msg = (attrName == null) ? "The content of the element "
				+ node.getNodeName() + " is empty."
				: "No attribute named " + attrName + " on node "
						+ node.getNodeName();
		throw new MarshalException(msg);
	}


	/**
	 * whether this node is ignorable or not
	 * 
	 * @param node
	 *            the node
	 * @return true if this is is ignorable
	 */
	public static boolean isIgnorableNode(Node node) throws MarshalException {
		// Comments and processing instructions are always ignorable. Text or CDATA is ignorable
		// only if it is all whitespace; with CHECK_WHITESPACES true, any other text throws rather
		// than returning false. Elements and other node types return false.
		int nodetype = node.getNodeType();
		if (nodetype == Node.COMMENT_NODE || nodetype == Node.PROCESSING_INSTRUCTION_NODE) {
			return true;
		} else if (nodetype == Node.TEXT_NODE || nodetype == Node.CDATA_SECTION_NODE) {

			if (CHECK_WHITESPACES) {
				if (isWhitespaceNode(node)) {
					return true;
				} else {
					throw new MarshalException("Non-whistespace character is not allowed.");
				}
			} else {
				return true;
			}
		} else {
			return false;
		}
	}


	/**
	 * Same classification as isIgnorableNode but without the exception: non-whitespace text
	 * returns false, so the caller decides what to do.
	 */
	public static boolean isIgnorableNode2(Node node) {
		int nodetype = node.getNodeType();
		if (nodetype == Node.COMMENT_NODE || nodetype == Node.PROCESSING_INSTRUCTION_NODE) {
			return true;
		} else if (nodetype == Node.TEXT_NODE || nodetype == Node.CDATA_SECTION_NODE) {
			if (isWhitespaceNode(node)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}


	static boolean isWhitespaceNode(Node node) {
		int i;
		char ch;
		String s = node.getNodeValue();
		int len = s.length();
		for (i = 0; i < len; i++) {
			ch = s.charAt(i);
			// Any character above 0x20 fails at once; lower ones must also be in XML_SPACES. So
			// space and newline pass, but a form feed (0x0C) does not.
			if (ch > 0x20) {
				return false;
			}
			if (-1 == XML_SPACES.indexOf(ch)) {
				return false;
			}
		}
		return true;
	}


	/*
	 * Checks that nothing else can be got from the DOM level. Whitespaces are ignored.
	 */
	public static boolean confirmEmpty(final Node node) throws MarshalException {

		// Returns false at the first element child; non-whitespace text makes isIgnorableNode
		// throw rather than return false.
		for (Node n = DOMUtil.getFirstChild2(node); n != null; n = DOMUtil.getNextSibling2(n)) {
			
			if (!isIgnorableNode(n)) {
				return false;
			}
		}
		return true;
	}


	public static String getAttributeValue(Node node, String name) {

		// First tries the plain attribute name; the cast requires an Element.
		Attr a = ((Element)node).getAttributeNode(name);
		if (a == null) {
			// fall back to the attribute prefixed with any declared namespace prefix
			String alt = null;
			final NamedNodeMap map = node.getAttributes();
			int len = map.getLength();
			// For each xmlns:p declaration on this same element, looks up the qualified name
			// p:name. For example, with xmlns:p declared, Id is also tried as p:Id. The first
			// match in attribute-map order wins.
			for (int i = 0; i < len; i++) {
				alt = map.item(i).getNodeName();
				if (alt.startsWith("xmlns:")) {
					// Splitting on xmlns: leaves the declared prefix at index 1.
					alt = alt.split("xmlns:")[1];
					alt += ':' + name;
					a = ((Element)node).getAttributeNode(alt);
					if (null != a) { 
						return a.getNodeValue();
					}
				}
			}
			if (null == a) {
				// Neither the plain nor any prefixed attribute exists; null signals absence to
				// every caller.
				return null;
			}
		}
		return a.getNodeValue();
	}

	
	/**
	 * Maps the four supported OIDs to JCA curve names; any other value, including null from a
	 * NamedCurve without a URN, fails with MarshalException.
	 */
	private static String urnToCurveName(String urn) throws MarshalException {
		String curveName;
		if (P192_O.equals(urn)) {
			curveName = P192;
		} else if (P256_O.equals(urn)) {
			curveName = P256;
		} else if (P384_O.equals(urn)) {
			curveName = P384;
		} else if (P521_O.equals(urn)) {
			curveName = P521;
		} else {
			throw new MarshalException("Unknown curve: " + urn);
		}
		return curveName;
	}

}
