/*
 * Builds the DOM form of an XML signature and its key information from the javax.xml.crypto object
 * model. A static entry point creates an instance bound to the target document. Recursive marshal
 * methods then each create one element, set its attributes, marshal and append its children, and
 * return the element for the caller to attach. Container methods share one indentation depth: they
 * increment it before their children, call indent before each child, then decrement and indent
 * once more so the closing tag lines up. The signature entry point expects the depth to be back at
 * zero afterwards.
 */
package com.ibm.xml.crypto.dsig.dom;

import com.ibm.xml.crypto.dsig.Constants;
import com.ibm.xml.crypto.dsig.dom.transform.TransformBase;
import com.ibm.xml.crypto.util.Base64;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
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
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.PGPData;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A utility class for marshalling XML data.
 *
 */
public class Marshalling implements Constants {

	/**
	 * Source of namespace prefixes and of the indentation properties. It may be null when only a
	 * KeyInfo is marshalled.
	 */
	private DOMCryptoContext	context;
	/**
	 * Writes algorithm-specific parameter children for SignatureMethod and DigestMethod; it
	 * receives this instance so it can use the same element creation and indentation depth.
	 */
	private AlgorithmFactory	afactory;
    /**
     * Document that creates every node built here. New nodes are owned by it but stay detached
     * until a caller appends them.
     */
    private Document			factory;	// DOMFactory
	
	/**
	 * True only when the context sets the indent property to Boolean true; when false, indent()
	 * adds no text at all.
	 */
	private boolean indent;
	/**
	 * Spaces added per nesting level; it defaults to 2 and is clamped to at least 0.
	 */
	private int unit;
	/**
	 * Spaces at level zero, added before the per-level spaces; it defaults to 0 and is clamped to
	 * at least 0.
	 */
	private int start;
	/**
	 * Current nesting depth, raised and lowered in pairs around child elements; it indexes texts,
	 * so it must stay between 0 and MAX_CACHE minus one whenever getText runs.
	 */
	private int level;
	final int MAX_CACHE = 10;
    /**
     * One cached indentation string per level, built lazily by getText; unit and start never
     * change after init, so a cached entry stays valid.
     */
    private String[] texts;
	
    /**
     * Entry point for a whole signature: the signature element is built in the document that owns
     * the context's parent node and is returned, not appended.
     */
    static Node marshalSignature(XMLSignature signature, DOMSignContext context, AlgorithmFactory afactory) throws MarshalException {
    	Marshalling m = new Marshalling(context, afactory);
		Node n = m.marshalSignature(signature);
		// Every increment in the marshal methods should be matched by a decrement, so a nonzero
		// depth here means some branch left them unbalanced; it is only reported, and the node is
		// still returned.
		if(m.getLevel() != 0) {
			System.err.println("DEBUG: IndentState::getLevel() is "+m.getLevel());
		}
		return n;
	}

    /**
     * Entry point for a lone KeyInfo, built in the document owning the given parent; the context
     * may be null, in which case no prefix and no indentation are used.
     */
    static Node marshalKeyInfo(KeyInfo keyInfo, Node parent, DOMCryptoContext context, AlgorithmFactory afactory) throws MarshalException {
	    Marshalling m = new Marshalling(parent, context, afactory);
		return m.marshalKeyInfo(keyInfo);
	}

	/**
	 * The DOMSignContext supplies both the parent node and the properties.
	 */
	Marshalling(DOMSignContext context, AlgorithmFactory afactory) {
		this.context = context;
		this.afactory = afactory;
		Node parent = context.getParent();
		// A Document parent is used directly because a Document's owner document is null; any
		// other node yields its owner.
		this.factory = (parent.getNodeType()==Node.DOCUMENT_NODE)?(Document)parent:parent.getOwnerDocument();
		init();
	}

    /**
     * Used when there is no sign context; the parent only selects the document, and nothing is
     * appended to it here.
     */
    Marshalling(Node parent, DOMCryptoContext context, AlgorithmFactory afactory) {
		this.context = context;
    	this.afactory = afactory;
		this.factory = parent.getNodeType()==Node.DOCUMENT_NODE?(Document)parent:parent.getOwnerDocument();
	    init();
	}

    /**
     * Resets the depth and cache and reads indentation settings. It must run after context is
     * assigned, since it reads properties from it.
     */
    private void init() {
		level = 0;
		this.texts = new String[MAX_CACHE];
		indent = false;
		unit   = 2;
		start  = 0;
	    // A KeyInfo may be marshalled without a context, and then keeps the defaults.
	    Object p = (context == null) ? null : context.getProperty("com.ibm.xml.crypto.indent");
	    if(p != null) {
	    	// The property must be a Boolean; any other type fails the cast with a
	    	// ClassCastException.
	    	this.indent = ((Boolean)p).booleanValue();
	    }
	    // When indentation is on, the unit and start properties are read as Integer; a missing
	    // one keeps its default.
	    if(this.indent) {
	    	// Context is non-null here, because indent can only be true when a property was read
	    	// from it.
	    	Object u = context.getProperty("com.ibm.xml.crypto.indent.unit");
	    	if(u != null) {
	    		this.unit = ((Integer)u).intValue();
	    	}
	    	// Negative values are clamped, so the space count computed in getText is never
	    	// negative.
	    	if(unit < 0) {
	    		unit = 0;
	    	}
	    	Object st = context.getProperty("com.ibm.xml.crypto.indent.start");
	    	if(st != null) {
	    		this.start = ((Integer)st).intValue();
	    	}
	    	if(start < 0) {
	    		start = 0;
	    	}
	    }
	}

    public boolean doIndentation() {
    	return this.indent;
    }

    public int getUnit() {
    	return this.unit;
    }

    public int getStart() {
    	return this.start;
    }
    
    public void increment() {
    	this.level++;
    }

    public void decrement() {
    	this.level--;
    }

    public int getLevel() {
    	return this.level;
    }
    
    /**
     * Returns the cached indentation text (newline plus spaces) for the current level.
     */
    public String getText() {
    	// Builds the string once per level. For example, with start 4, unit 2 and level 3, ind is
    	// 4+2*3 = 10, giving a newline followed by 10 spaces.
    	if(this.texts[this.level] == null) {
    		int ind = this.start+this.unit*this.level;
    		StringBuffer buf = new StringBuffer(1+ind);
    		buf.append("\n");
    		for(int k=0; k<ind; k++) {
    			buf.append(" ");
    		}
    		this.texts[this.level] = new String(buf);
    	}
    	return this.texts[this.level];
    }
    
	/**
	 * Only the Signature root gets a namespace declaration; every descendant uses the same prefix
	 * and relies on that declaration being in scope. An xmldsig-more ECDSAKeyValue declares its
	 * own namespace.
	 */
	Node marshalSignature(XMLSignature signature) throws MarshalException {
		// The true flag adds the namespace declaration on the root only, as the Javadoc above
		// describes.
		Element sigElem =
			createElement("http://www.w3.org/2000/09/xmldsig#", "Signature", true);
		// set Id
		if(signature.getId() != null) {
			sigElem.setAttributeNS(null, "Id", signature.getId());
		}
		// Children of Signature sit one level deeper, so each indent call before a child adds the
		// child-level text.
		increment();                     // indent
	    // SignedInfo
		indent(sigElem);                 // indent
		sigElem.appendChild(
			marshalSignedInfo(signature.getSignedInfo()));
		// SignatureValue
		Element valueElem =
			createElement("http://www.w3.org/2000/09/xmldsig#", "SignatureValue", false);
		if(signature.getSignatureValue().getId() != null) {
			valueElem.setAttributeNS(null, "Id", signature.getSignatureValue().getId());
		}
		((XMLSignatureImpl)signature).setSignatureValueNode(valueElem);
		indent(sigElem);                 // indent
		sigElem.appendChild(valueElem);
		// KeyInfo
		KeyInfo ki = signature.getKeyInfo();
		if(ki != null) {
		    indent(sigElem);                 // indent
			sigElem.appendChild(
				marshalKeyInfo(ki));
		}
		// XMLObject (Object)
		List objects = ((XMLSignatureImpl)signature).objects;
		if(objects != null && objects.size()>0) {
			for(int j=0; j<objects.size(); j++) {
			    indent(sigElem);             // indent
				sigElem.appendChild(
					marshalObject((XMLObject)objects.get(j)));
			}
		}
		// Going back a level before the final indent puts the closing tag's text at the
		// Signature's own depth.
		decrement();                     // indent
		indent(sigElem);                 // indent
		bind(signature, sigElem);
		((XMLSignatureImpl)signature).setNode(sigElem);
		return sigElem;
	}
	
	/**
	 * Writes CanonicalizationMethod, then SignatureMethod, then each Reference in list order, with
	 * each child preceded by indentation text.
	 */
	Node marshalSignedInfo(SignedInfo si) throws MarshalException {
		Element siElem =
			createElement("http://www.w3.org/2000/09/xmldsig#", "SignedInfo", false);
		if(si.getId() != null) {
			siElem.setAttributeNS(null, "Id", si.getId());
		}
		increment();                     // indent
		indent(siElem);                  // indent
	    // <CanonicalizationMethod>
	    siElem.appendChild(
			marshalTransform(si.getCanonicalizationMethod(), "CanonicalizationMethod"));
	    indent(siElem);                  // indent
	    // <SignatureMethod>
	    siElem.appendChild(
	    	marshalSignatureMethod(si.getSignatureMethod()));
		// Reference
		List refs = ((SignedInfoImpl)si).content;
		for(int j=0; j<refs.size(); j++) {
			indent(siElem);              // indent
			siElem.appendChild(
					marshalReference((Reference)refs.get(j)));
		}
		decrement();                     // indent
		indent(siElem);                  // indent
		bind(si, siElem);
		((SignedInfoImpl)si).setNode(siElem);
		return siElem;
	}
	
	/**
	 * Shared by CanonicalizationMethod and Transform, which differ only in the element name passed
	 * in. Parameters are written by the transform itself through a DOMStructure wrapping the new
	 * element.
	 */
	Node marshalTransform(Transform t, String elementName) throws MarshalException {
		// The cast requires every Transform to extend TransformBase; other implementations fail
		// here.
		TransformBase tb = (TransformBase)t;
		Element transElem =
				createElement("http://www.w3.org/2000/09/xmldsig#", elementName, false);
		transElem.setAttributeNS(null, "Algorithm", t.getAlgorithm());
		// DomParams
		tb.marshalParams(new DOMStructure(transElem), this.context);

		bind(t, transElem);
		// The transform keeps its own element once it has been built.
		tb.setNode(transElem);
		return transElem;
	}
	
	Node marshalSignatureMethod(SignatureMethod sm) throws MarshalException {
		Element smElem =
			createElement("http://www.w3.org/2000/09/xmldsig#", "SignatureMethod", false);
		String alg = sm.getAlgorithm();
		smElem.setAttributeNS(null, "Algorithm", alg);
		AlgorithmParameterSpec spec = sm.getParameterSpec();
		try {
			// Passes this instance so parameter writers can create prefixed elements and indent at
			// the current depth. Any exception they throw, including runtime ones, is wrapped as a
			// MarshalException.
			this.afactory.marshalParameter(alg, spec, smElem, this);
		}
		catch(Exception e) {
			throw new MarshalException(e);
		}
		bind(sm, smElem);
		return smElem;
	}
	
	/**
	 * Builds the Reference with optional Type, URI and Id attributes, an optional Transforms
	 * child, a DigestMethod, and an empty DigestValue that the reference records for later
	 * filling.
	 */
	Node marshalReference(Reference ref) throws MarshalException {
		ReferenceImpl r = (ReferenceImpl)ref;
		Element refElem =
				createElement("http://www.w3.org/2000/09/xmldsig#", "Reference", false);
		if(ref.getType() != null) {
			refElem.setAttributeNS(null, "Type", ref.getType());
		}
		if(ref.getURI() != null) {
			refElem.setAttributeNS(null, "URI",
					ref.getURI());
			// The reference keeps the URI attribute node itself, not just its string value.
			r.setHere(
					refElem.getAttributeNodeNS(null, "URI"));
		}
		if(ref.getId() != null) {
			refElem.setAttributeNS(null, "Id", ref.getId());
		}
		increment();                     // indent
		// Transforms
		List trans = r.transforms;
		// Transforms is written only for a non-empty list, so a reference without transforms goes
		// straight to DigestMethod.
		if(trans != null && trans.size()>0) {
			indent(refElem);             // indent
			refElem.appendChild(
					marshalTransforms(trans));
		}
		// DigestMethod
	    indent(refElem);                  // indent
	    refElem.appendChild(
	    	marshalDigestMethod(ref.getDigestMethod()));
	    // DigestValue
	    Element valueElem =
			createElement("http://www.w3.org/2000/09/xmldsig#", "DigestValue", false);
		indent(refElem);                  // indent
		refElem.appendChild(valueElem);
		// The digest value is not computed here; the reference records the empty element so the
		// value can be inserted later.
		r.setDigestValueNode(valueElem);
		decrement();                     // indent
	    indent(refElem);                  // indent
		bind(ref, refElem);
		return refElem;
	}

	/**
	 * Every list item must be a Transform; each one is marshalled as a Transform element at one
	 * level deeper than Transforms.
	 */
	Node marshalTransforms(List trans) throws MarshalException {
		Element transElem =
				createElement("http://www.w3.org/2000/09/xmldsig#", "Transforms", false);
		increment();                     // indent
		for(int j=0; j<trans.size(); j++) {
			indent(transElem);           // indent
			transElem.appendChild(
					marshalTransform((Transform)trans.get(j), "Transform"));
		}
		decrement();                     // indent
		indent(transElem);               // indent
		return transElem;
	}

	Node marshalDigestMethod(DigestMethod dm) throws MarshalException {
		Element dmElem =
				createElement("http://www.w3.org/2000/09/xmldsig#", "DigestMethod", false);
		String alg = dm.getAlgorithm();
		dmElem.setAttributeNS(null, "Algorithm", alg);
		// DomParams
		AlgorithmParameterSpec spec = dm.getParameterSpec();
		try {
			// Same contract as for SignatureMethod: the factory writes parameters into the
			// element, and any exception becomes a MarshalException.
			this.afactory.marshalParameter(alg, spec, dmElem, this);
		}
		catch(Exception e) {
			throw new MarshalException(e);
		}
		bind(dm, dmElem);
		return dmElem;
	}
	
	/**
	 * Each content item is matched by type in a fixed order and marshalled; DOMStructure items are
	 * copied as they are, and any other type stops marshalling with an exception.
	 */
	Node marshalKeyInfo(KeyInfo ki) throws MarshalException {
		Element kiElem =
			createElement("http://www.w3.org/2000/09/xmldsig#", "KeyInfo", false);
		if(ki.getId() != null) {
			kiElem.setAttributeNS(null, "Id", ki.getId());
		}
		Node knode = null;
		increment();                     // indent
		// Requires a KeyInfoImpl, whose content list holds the items in output order.
		List keys = ((KeyInfoImpl)ki).content;
		for(int j=0; j<keys.size(); j++) {
			Object inf = keys.get(j);
			if(inf instanceof KeyName) {
				knode = marshalKeyName((KeyName)inf);
			}
			else if(inf instanceof KeyValue) {
				knode = marshalKeyValue((KeyValue)inf);
			}
			else if(inf instanceof RetrievalMethod) {
				knode = marshalRetrievalMethod((RetrievalMethod)inf);
			}
			else if(inf instanceof X509Data) {
				knode = marshalX509Data((X509Data)inf);
			}
			else if(inf instanceof PGPData) {
				knode = marshalPGPData((PGPData)inf);
			}
			else if(inf instanceof DOMStructure) {
				knode = marshalOther((DOMStructure)inf);
			}
			else {
				throw new MarshalException("Internal Error: unexpected class: "+inf.getClass().getName());
			}
			// The indentation text is appended after the child has been built but before the child
			// is attached, so it lands just ahead of the child. The child's own increments and
			// decrements are balanced by then.
			indent(kiElem);              // indent
			kiElem.appendChild(knode);
		}
		decrement();                     // indent
		indent(kiElem);                  // indent
		bind(ki, kiElem);
		return kiElem;
	}
	
	Node marshalKeyName(KeyName kn) throws MarshalException {
		Element knElem =
				createElement("http://www.w3.org/2000/09/xmldsig#", "KeyName", false);
		knElem.appendChild(this.factory.createTextNode(kn.getName()));
		bind(kn, knElem);
		return knElem;
	}

	/**
	 * Writes the public key as DSA, RSA or ECDSA key value elements. The depth goes up by one for
	 * KeyValue and one more inside DSA or RSA, and every branch restores it.
	 */
	Node marshalKeyValue(KeyValue kv) throws MarshalException {
		Element kvElem =
			createElement("http://www.w3.org/2000/09/xmldsig#", "KeyValue", false);
		PublicKey p = null;
		try {
			// Any failure to obtain the key is wrapped as a MarshalException before any children
			// are added.
			p = kv.getPublicKey();
		}
		catch(Exception e) {
			throw new MarshalException(e);
		}
		increment();                     // indent
		if(p instanceof DSAPublicKey) {
			DSAPublicKey dsa = (DSAPublicKey)p;
			DSAParams params = dsa.getParams();
			String tmp = null;
			Element e;
			Element crv =
				createElement("http://www.w3.org/2000/09/xmldsig#", "DSAKeyValue", false);
			increment();
			// DSA parameters P, Q, G and then Y are each written as base64 of the unsigned
			// big-endian bytes.
			tmp = encodeCryptoBinary(params.getP());
			e = createElement("http://www.w3.org/2000/09/xmldsig#", "P", false);
			e.appendChild(this.factory.createTextNode(tmp));
			indent(crv);         // indent
			crv.appendChild(e);
			tmp = encodeCryptoBinary(params.getQ());
			e = createElement("http://www.w3.org/2000/09/xmldsig#", "Q", false);
			e.appendChild(this.factory.createTextNode(tmp));
			indent(crv);         // indent
			crv.appendChild(e);
			tmp = encodeCryptoBinary(params.getG());
			e = createElement("http://www.w3.org/2000/09/xmldsig#", "G", false);
			e.appendChild(this.factory.createTextNode(tmp));
			indent(crv);         // indent
			crv.appendChild(e);
			tmp = encodeCryptoBinary(dsa.getY());
			e = createElement("http://www.w3.org/2000/09/xmldsig#", "Y", false);
			e.appendChild(this.factory.createTextNode(tmp));
			indent(crv);         // indent
			crv.appendChild(e);
			decrement();         // indent
			// The first indent closes DSAKeyValue at its own level; the second, on KeyValue, comes
			// before DSAKeyValue is attached.
			indent(crv);         // indent
			indent(kvElem);      // indent
			kvElem.appendChild(crv);
		}
		else if(p instanceof RSAPublicKey) {
			RSAPublicKey rsa = (RSAPublicKey)p;
			String tmp = null;
			Element e;
			Element srv =
				createElement("http://www.w3.org/2000/09/xmldsig#", "RSAKeyValue", false);
			increment();      // indent
			// Modulus and Exponent use the same unsigned base64 encoding as the DSA values.
			tmp = encodeCryptoBinary(rsa.getModulus());
			e =createElement("http://www.w3.org/2000/09/xmldsig#", "Modulus", false);
			e.appendChild(this.factory.createTextNode(tmp));
			indent(srv);      // indent
			srv.appendChild(e);
			tmp = encodeCryptoBinary(rsa.getPublicExponent());
			e = createElement("http://www.w3.org/2000/09/xmldsig#", "Exponent", false);
			e.appendChild(this.factory.createTextNode(tmp));
			indent(srv);      // indent
			srv.appendChild(e);
			decrement();      // indent
			indent(srv);      // indent
			indent(kvElem);   // indent
			kvElem.appendChild(srv);
		}
		else if(p instanceof ECPublicKey) {
			ECPublicKey ect = (ECPublicKey)p;
			// The field size in bits of the key's curve is the only input for choosing the curve
			// name below.
			int		size = ect.getParams().getCurve().getField().getFieldSize();
			Element e = null;
			Element crv = null;
			Element dp = null;
			Element nc = null;
			String ncstr = "urn:oid:";

			// ECDSAKeyValue gets its own namespace declaration, because its namespace is not the
			// one declared on the Signature root.
			crv = createElement("http://www.w3.org/2001/04/xmldsig-more#", "ECDSAKeyValue", true);
			// Two levels are added, for ECDSAKeyValue and DomainParameters, and both are removed
			// by the pair of decrements before it is appended.
			increment();
			dp = createElement("http://www.w3.org/2001/04/xmldsig-more#", "DomainParameters", false);
			increment();
			
			crv.appendChild(dp);
			
			nc = createElement("http://www.w3.org/2001/04/xmldsig-more#", "NamedCurve", false);
			
			// The field size picks the named curve: 192, 256, 384 and 521 bits each map to one
			// fixed named-curve URN, and any other size is rejected. A key on another curve of the
			// same field size is rejected after the switch.
			switch(size) {
			case 192:
				ncstr += Unmarshalling.P192_O;
				break;
			case 256:	
				ncstr += Unmarshalling.P256_O;
				break;
			case 384:
				ncstr += Unmarshalling.P384_O;
				break;
			case 521:
				ncstr += Unmarshalling.P521_O;
				break;
			default:
				throw new MarshalException("Unsupported key size: "+size);
			}
			// The OID is taken back out of the URN and checked against the key's actual
			// parameters. For example, a 256-bit key on a different 256-bit curve passes the
			// switch but fails this check.
			if(!isNamedCurve(ect.getParams(), ncstr.substring("urn:oid:".length()))) {
				throw new MarshalException("Unsupported curve of key size: "+size);
			}
			nc.setAttributeNS(null, "URN", ncstr);
			indent(nc);                         // indent
			dp.appendChild(nc);
			
			ECPoint point = ect.getW();
			e = createElement("http://www.w3.org/2001/04/xmldsig-more#", "PublicKey", false);
			crv.appendChild(e);
			
			BigInteger x = point.getAffineX();
			BigInteger y = point.getAffineY();

			Element px = createElement("http://www.w3.org/2001/04/xmldsig-more#", "X", false);
			Element py = createElement("http://www.w3.org/2001/04/xmldsig-more#", "Y", false);
			// The affine coordinates are written as decimal text in Value attributes, unlike the
			// base64 form used for DSA and RSA.
			px.setAttributeNS(null, "Value", x.toString());
			py.setAttributeNS(null, "Value", y.toString());

			indent(e);                          // indent
			e.appendChild(px);
			e.appendChild(py);
			
			decrement();
			decrement();
			kvElem.appendChild(crv);
		}
		else throw new MarshalException("Unsupported key type: "+p.getClass().getName());
		decrement();                     // indent
		indent(kvElem);                  // indent
		bind(kv, kvElem);
		return kvElem;
	}
	
	/**
	 * @return whether the parameters are those of the named curve with this OID
	 */
	private static boolean isNamedCurve(ECParameterSpec params, String oid) throws MarshalException {
		try {
			AlgorithmParameters named = AlgorithmParameters.getInstance("EC");
			named.init(new ECGenParameterSpec(oid));
			ECParameterSpec spec = named.getParameterSpec(ECParameterSpec.class);
			return spec.getCurve().equals(params.getCurve()) && spec.getGenerator().equals(params.getGenerator())
				&& spec.getOrder().equals(params.getOrder());
		} catch(GeneralSecurityException ex) {
			throw new MarshalException(ex);
		}
	}

	/**
	 * The URI attribute is always set, while Type and Transforms are written only when present.
	 */
	Node marshalRetrievalMethod(RetrievalMethod rm) throws MarshalException {
		Element rmElem =
			createElement("http://www.w3.org/2000/09/xmldsig#", "RetrievalMethod", false);
		rmElem.setAttributeNS(null, "URI", rm.getURI());
		((RetrievalMethodImpl)rm).setHere(
				rmElem.getAttributeNodeNS(null, "URI"));
		if(rm.getType() != null) {
			rmElem.setAttributeNS(null, "Type", rm.getType());
		}
		List trans = ((RetrievalMethodImpl)rm).transforms;
		if(trans != null && trans.size()>0) {
			// This raises the depth for the Transforms child; marshalTransforms then adds one more
			// level for each Transform inside it.
			increment();             // indent
			indent(rmElem);          // indent
			rmElem.appendChild(
					marshalTransforms(trans));
			decrement();             // indent
			indent(rmElem);          // indent
		}
		bind(rm, rmElem);
		return rmElem;
	}
	
	/**
	 * Content items are dispatched by Java type: a String becomes X509SubjectName, a byte array
	 * becomes X509SKI, and certificates, CRLs, issuer-serial pairs and DOMStructures each get
	 * their own element. Any other type stops marshalling with an exception.
	 */
	Node marshalX509Data(X509Data xd) throws MarshalException {
		Element xdElem =
			createElement("http://www.w3.org/2000/09/xmldsig#", "X509Data", false);
		increment();             // indent
		// Requires an X509DataImpl; the content list order is the output order.
		List xds = ((X509DataImpl)xd).content;
		Node xobj = null;
		for(int j=0; j<xds.size(); j++) {
			Object xo = xds.get(j);
			if(xo instanceof String) {
				xobj = marshalX509SubjectName((String)xo);
			}
			else if(xo instanceof byte[]) {
				xobj = marshalX509SKI((byte[])xo);
			}
			else if(xo instanceof X509Certificate) {
				xobj = marshalX509Certificate((X509Certificate)xo);
			}
			else if(xo instanceof X509CRL) {
				xobj = marshalX509CRL((X509CRL)xo);
			}
			else if(xo instanceof X509IssuerSerial) {
				xobj = marshalX509IssuerSerial((X509IssuerSerial)xo);
			}
			else if(xo instanceof DOMStructure) {
				xobj = marshalOther((DOMStructure)xo);
			}
			else {
				throw new MarshalException("Internal Error: unexpected class: "+xo.getClass().getName());
			}
			indent(xdElem);          // indent
			xdElem.appendChild(xobj);
		}
		decrement();             // indent
		indent(xdElem);          // indent
		bind(xd, xdElem);
		return xdElem;
	}
	
	/**
	 * The subject name text is written unchanged.
	 */
	Node marshalX509SubjectName(String xsn) throws MarshalException {
		Element xsnElem =
			createElement("http://www.w3.org/2000/09/xmldsig#", "X509SubjectName", false);
		xsnElem.appendChild(this.factory.createTextNode(xsn));
		return xsnElem;
	}

	Node marshalX509SKI(byte[] ski) throws MarshalException {
		Element skiElem =
			createElement("http://www.w3.org/2000/09/xmldsig#", "X509SKI", false);
		// The byte array is base64-encoded as a whole.
		skiElem.appendChild(this.factory.createTextNode(Base64.encode(ski)));
		return skiElem;
	}

	Node marshalX509Certificate(X509Certificate xc) throws MarshalException {
		Element xcElem =
			createElement("http://www.w3.org/2000/09/xmldsig#", "X509Certificate", false);
		byte[] encoded;
		try {
			// The DER encoding of the certificate is base64-encoded. An encoding failure is a
			// GeneralSecurityException and is wrapped as a MarshalException.
			encoded = xc.getEncoded();
			xcElem.appendChild(this.factory.createTextNode(Base64.encode(encoded)));
		}
		catch(GeneralSecurityException e) {
			throw new MarshalException(e);
		}
		return xcElem;
	}
	
	Node marshalX509CRL(X509CRL crl) throws MarshalException {
		Element crlElem =
			createElement("http://www.w3.org/2000/09/xmldsig#", "X509CRL", false);
		byte[] encoded;
		try {
			// The CRL is written the same way as a certificate: base64 of its encoding, with
			// failures wrapped as a MarshalException.
			encoded = crl.getEncoded();
			crlElem.appendChild(this.factory.createTextNode(Base64.encode(encoded)));
		}
		catch(GeneralSecurityException e) {
			throw new MarshalException(e);
		}
		return crlElem;
	}

	Node marshalX509IssuerSerial(X509IssuerSerial xis) throws MarshalException {
		Element xisElem =
			createElement("http://www.w3.org/2000/09/xmldsig#", "X509IssuerSerial", false);
		// The issuer name and the serial number are indented one level below X509IssuerSerial.
		increment();
		Element e = createElement("http://www.w3.org/2000/09/xmldsig#", "X509IssuerName", false);
		e.appendChild(this.factory.createTextNode(xis.getIssuerName()));
		indent(xisElem);                 // indent
		xisElem.appendChild(e);
		e = createElement("http://www.w3.org/2000/09/xmldsig#", "X509SerialNumber", false);
		// The serial number is written in decimal; for example, 255 becomes "255".
		e.appendChild(this.factory.createTextNode(xis.getSerialNumber().toString(10)));
		indent(xisElem);                 // indent
		xisElem.appendChild(e);
		decrement();
		indent(xisElem);                 // indent
		bind(xis, xisElem);
		return xisElem;
	}
	
	Node marshalPGPData(PGPData pgd) throws MarshalException {
		// Fields are read directly from PGPDataImpl, so other PGPData implementations fail the
		// cast.
		PGPDataImpl pgdt = (PGPDataImpl)pgd;
		Element pgd_elem =
			createElement("http://www.w3.org/2000/09/xmldsig#", "PGPData", false);
		Element e = null;
		DOMStructure dom = null;
		increment();
		// Key ID and key packet are each optional and written in that order as base64. Neither,
		// one or both may appear, followed by any extra content.
		if(pgdt.keyId != null) {
			e = createElement("http://www.w3.org/2000/09/xmldsig#", "PGPKeyID", false);
			e.appendChild(this.factory.createTextNode(Base64.encode(pgdt.keyId)));
			indent(pgd_elem);                 // indent
			pgd_elem.appendChild(e);
		}
		if(pgdt.keyPacket != null) {
			e = createElement("http://www.w3.org/2000/09/xmldsig#", "PGPKeyPacket", false);
			e.appendChild(this.factory.createTextNode(Base64.encode(pgdt.keyPacket)));
			indent(pgd_elem);                 // indent
			pgd_elem.appendChild(e);
		}
		if(pgdt.content != null && pgdt.content.size()>0) {
			for(int j=0; j<pgdt.content.size(); j++) {
				// Every extra content item must be a DOMStructure; anything else fails the cast.
				dom = (DOMStructure)pgdt.content.get(j);
				indent(pgd_elem);                 // indent
				pgd_elem.appendChild(marshalOther(dom));
			}
		}
		decrement();
		indent(pgd_elem);                 // indent
		bind(pgd, pgd_elem);
		return pgd_elem;
	}
	
	Node marshalObject(XMLObject obj) throws MarshalException {
		Element objElem =
			createElement("http://www.w3.org/2000/09/xmldsig#", "Object", false);
		if(obj.getEncoding() != null) {
			objElem.setAttributeNS(null, "Encoding", obj.getEncoding());
		}
		if(obj.getId() != null) {
			objElem.setAttributeNS(null, "Id", obj.getId());
		}
		if(obj.getMimeType() != null) {
			objElem.setAttributeNS(null, "MimeType", obj.getMimeType());
		}
		// The children below get no indentation text, so Object content appears exactly as
		// marshalled; the increment only shifts the depth used inside nested structures such as a
		// Manifest.
		increment();                       // indent
		List content = ((ObjectImpl)obj).content;
		if(content != null && content.size()>0) {
			for(int j=0; j<content.size(); j++) {
				// Each content item is sent through marshalAny, so it may be any supported
				// structure or a raw DOMStructure.
				objElem.appendChild(
					marshalAny((XMLStructure)content.get(j)));
			}
		}
		decrement();                       // indent
		bind(obj, objElem);
		return objElem;
	}
	
	Node marshalManifest(Manifest man) throws MarshalException {
		Element manElem =
			createElement("http://www.w3.org/2000/09/xmldsig#", "Manifest", false);
		if(man.getId() != null) {
			manElem.setAttributeNS(null, "Id", man.getId());
		}
		increment();                     // indent
		List refs = ((ManifestImpl)man).content;
		Node x = null;
		for(int j=0; j<refs.size(); j++) {
			// The Reference is built first and the indentation text is appended afterwards, so the
			// text still comes before the Reference once it is attached.
			x = marshalReference((Reference)refs.get(j));
			indent(manElem);             // indent
			manElem.appendChild(x);
		}
		decrement();                     // indent
		indent(manElem);                 // indent
		bind(man, manElem);
		return manElem;
	}
	
	Node marshalSignatureProperties(SignatureProperties sps) throws MarshalException {
		Element spsElem =
			createElement("http://www.w3.org/2000/09/xmldsig#", "SignatureProperties", false);
		if(sps.getId() != null) {
			spsElem.setAttributeNS(null, "Id", sps.getId());
		}
		increment();                     // indent
		List props = ((SignaturePropertiesImpl)sps).content;
		Node x = null;
		for(int j=0; j<props.size(); j++) {
			// Each property is built before its indentation text is added, the same order as in
			// Manifest.
			x = marshalSignatureProperty((SignatureProperty)props.get(j));
			indent(spsElem);             // indent
			spsElem.appendChild(x);
		}
		decrement();                     // indent
		indent(spsElem);                 // indent
		bind(sps, spsElem);
		return spsElem;
	}
	
	Node marshalSignatureProperty(SignatureProperty obj) throws MarshalException {
		Element spElem =
			createElement("http://www.w3.org/2000/09/xmldsig#", "SignatureProperty", false);
		// Target is set without a null check, unlike the optional Id.
		spElem.setAttributeNS(null, "Target", obj.getTarget());
		if(obj.getId() != null) {
			spElem.setAttributeNS(null, "Id", obj.getId());
		}
		List content = ((SignaturePropertyImpl)obj).content;
		// Content items must all be DOMStructures. They are copied in without indentation text.
		for(int j=0; j<content.size(); j++) {
			spElem.appendChild(
					marshalOther((DOMStructure)content.get(j)));
		}
		bind(obj, spElem);
		return spElem;
	}

	/**
	 * Dispatches to the marshalling method matching the type of the given structure.
	 */
	Node marshalAny(XMLStructure r) throws MarshalException {
		Node n = null;
		     // The order matters: CanonicalizationMethod is a subtype of Transform, so it must be
		     // tested first to get the CanonicalizationMethod element name, and DOMStructure is
		     // tested last as the catch-all.
		     if(r instanceof CanonicalizationMethod) n = marshalTransform((Transform)r, "CanonicalizationMethod");
		else if(r instanceof DigestMethod           ) n = marshalDigestMethod((DigestMethod)r);
		else if(r instanceof Manifest               ) n = marshalManifest((Manifest)r);
    	else if(r instanceof Reference              ) n = marshalReference((Reference)r);
		else if(r instanceof SignatureMethod        ) n = marshalSignatureMethod((SignatureMethod)r);
		else if(r instanceof SignatureProperties    ) n = marshalSignatureProperties((SignatureProperties)r);
		else if(r instanceof SignatureProperty      ) n = marshalSignatureProperty((SignatureProperty)r);
		else if(r instanceof SignedInfo             ) n = marshalSignedInfo((SignedInfo)r);
		else if(r instanceof Transform              ) n = marshalTransform((Transform)r, "Transform");
		else if(r instanceof XMLObject              ) n = marshalObject((XMLObject)r);
		else if(r instanceof XMLSignature           ) n = marshalSignature((XMLSignature)r);
		// KeyInfo
		else if(r instanceof KeyInfo                ) n = marshalKeyInfo((KeyInfo)r);
		else if(r instanceof KeyName                ) n = marshalKeyName((KeyName)r);
		else if(r instanceof KeyValue               ) n = marshalKeyValue((KeyValue)r);
		else if(r instanceof PGPData                ) n = marshalPGPData((PGPData)r);
		else if(r instanceof RetrievalMethod        ) n = marshalRetrievalMethod((RetrievalMethod)r);
		else if(r instanceof X509Data               ) n = marshalX509Data((X509Data)r);
		else if(r instanceof X509IssuerSerial       ) n = marshalX509IssuerSerial((X509IssuerSerial)r);
		else if(r instanceof DOMStructure        ) n = marshalOther((DOMStructure)r);
		else throw new MarshalException("Internal Error: unexpected class: "+r.getClass().getName());
		return n;
	}

	/**
	 * Copies the node of the given structure into this document, cloning it
	 * when it already belongs here and importing it otherwise.
	 */
	Node marshalOther(DOMStructure dmst) throws MarshalException {
		Node n = dmst.getNode();
		// A node with no owner document is itself a Document, which cannot be copied in as a
		// child, so it is rejected.
		if(n.getOwnerDocument() == null) {
			throw new MarshalException("This implementation does not support a DOMStructure with org.w3c.Document.");
		}
		else {
			// Either way the copy is deep and the caller's node is left where it was; the copy is
			// owned by this document but not yet attached.
			if(this.factory==n.getOwnerDocument()) return n.cloneNode(true);
			else                                   return this.factory.importNode(n, true);
		}
	}

    /**
     * Gets the prefix corresponding to a namespace URI in this 
     * <code>DOMCryptoContext</code>. This method is used by the marshalling
     * implementation to determine if a namespace prefix mapping should be 
     * declared in an XML signature fragment that is being generated.
     *
     * @param namespaceURI the namespace URI
     * @return the corresponding prefix, or <code>null</code> if no prefix
     *   is found
	 */
	private static String getPrefix(DOMCryptoContext context, String namespaceURI) {
		// With no context there is no prefix, so elements are created unprefixed.
		String prefix = null;
		if(context != null) {
			// The context's default prefix is passed as the fallback when no mapping exists for
			// the namespace.
			prefix = context.getNamespacePrefix(namespaceURI,
					context.getDefaultNamespacePrefix());
		}
		return prefix;
	}
	
    /**
     * Creates an element in the given namespace with the specified
     * local name and optionally adds a namespace mapping declaration.
     *
     * @param namespace the namespace URI
     * @param localName the local name
     * @param dmn indicates whether to add a namespace mapping declaration
     *    for the namespace
     * @return the new element
     */
    Element createElement(String namespace, String localName, boolean dmn) {
    	// Uses this instance's context and document.
    	return createElement(this.context, this.factory, namespace, localName, dmn);
    }

	public static Element createElement(DOMCryptoContext context, Document factory, String namespace, String localName, boolean dmn) {
		String prefix = getPrefix(context, namespace);
		// An empty or null prefix gives an unprefixed name. For example, prefix "ds" and local
		// name "KeyInfo" give the qualified name "ds:KeyInfo".
		Element ans = factory.createElementNS(namespace, (prefix==null || prefix.length() == 0)?localName:prefix+":"+localName);
		if(dmn) {
			// The declaration goes in the xmlns namespace, as xmlns for no prefix or as
			// xmlns:prefix, with the element's namespace as its value.
			ans.setAttributeNS("http://www.w3.org/2000/xmlns/",((prefix == null || prefix.length() == 0) ? "xmlns" : "xmlns:" + prefix),
					namespace);
		}
		return ans;
	}

	/**
	 * Appends the indentation text for the current level when indentation is enabled.
	 */
	void indent(Node n) {
		// When indentation is off, no whitespace text nodes are added anywhere in the output.
		if(!doIndentation()) return;
		Document d = n.getOwnerDocument();
		// The text node comes from the node's own owner document, and the current depth chooses
		// which cached string is used.
		n.appendChild(d.createTextNode(getText()));
		return;
	}

	// No-op.
	private static void bind(XMLStructure xo, Node parent) {
	}

    /**
     * 与えられた BigInteger をネットワークオーダー（ビッグエンディアン）に変換、
     * さらにBASE64によるエンコードを施した結果を返す。
     */
    private static String encodeCryptoBinary(BigInteger bi) {
        // toByteArray gives big-endian two's complement, which may start with a zero sign byte.
        byte [] barr = bi.toByteArray();
        int skip;
        // Leading zero bytes are skipped. For example, 128 gives the bytes 00 80, skip becomes 1,
        // and only 80 is encoded, which yields an unsigned value.
        for(skip=0; barr[skip]==0; skip++);
        return Base64.encode(barr, skip, barr.length-skip);
    }
	
	/**
	 * Appends the data as one base64 text node. The parent must have an owner document, so it
	 * cannot be a Document itself.
	 */
	static void insertBase64Binary(Node parent, byte[] data) {
   	   	Document doc = parent.getOwnerDocument();
   	   	Node n = doc.createTextNode(Base64.encode(data));
   	   	parent.appendChild(n);
	}

}
