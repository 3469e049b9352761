/*
 * Builds the DOM XML Signature object model. Most new* methods pass the algorithm factory from
 * getAlgorithmFactory to the matching Impl constructor. Transforms and canonicalization methods
 * instead come from a TransformService lookup for this factory's mechanism type. The one algorithm
 * factory field is the only state shared across calls, and unmarshalling is handed to
 * Unmarshalling together with this factory.
 */
package com.ibm.xml.crypto.dsig.dom;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

/**
 * An XMLSignatureFactory for the IBM XML Signature implementation.
 */
public class FactoryImpl extends XMLSignatureFactory {
	/** Holds the algorithm factory */
	private com.ibm.xml.crypto.dsig.dom.AlgorithmFactory afactory = null;
	
	/**
	 * Sets the algorithm factory.
	 * @param afactory
	 */
	protected void setAlgorithmFactory(AlgorithmFactory afactory) {
		// Only objects built after this call see the new factory, because each constructor
		// receives the factory when the object is created.
		this.afactory = afactory;
	}
	
	/**
     * Gets the XML Signature's algorithm factory, creating the default one on first use.
	 * @return the factory
	 */
	public AlgorithmFactory getAlgorithmFactory() {
		// On first use the default AlgorithmFactory.getInstance() is installed and kept, so every
		// later call returns that same instance until setAlgorithmFactory replaces it.
		if (this.afactory == null) {
			this.afactory = AlgorithmFactory.getInstance();
		}
		return this.afactory;
	}

    /** {@inheritDoc} */
    public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki) {
		// Delegates with no objects, no Id and no precomputed signature value.
		return newXMLSignature(si, ki, null, null, null);
    }

    /** {@inheritDoc} */
	public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki, List objects, String id, String signatureValue) {
		return new XMLSignatureImpl(getAlgorithmFactory(), si, ki, objects, id, signatureValue);
	}

    /** {@inheritDoc} */
	public Reference newReference(String uri, DigestMethod dm) {
		return newReference(uri, dm, null, null, null);
	}

    /** {@inheritDoc} */
	public Reference newReference(String uri, DigestMethod dm, List transforms, String type, String id) {
		// Passes null for applied transforms, result data and digest value, so the reference has
		// no precomputed digest.
		return new ReferenceImpl(getAlgorithmFactory(), uri, dm, null, null, transforms, type, id, null);
	}

    /** {@inheritDoc} */
	public Reference newReference(String uri, DigestMethod dm, List transforms, String type, String id, byte[] digestValue) {
		// This overload exists to carry a precomputed digest, so a missing one is rejected here
		// before any ReferenceImpl is built.
		if (digestValue == null) {
			throw new NullPointerException("'byte[] digestValue' is null.");
		}
		return new ReferenceImpl(getAlgorithmFactory(), uri, dm, null, null, transforms, type, id, digestValue);
	}

    /** {@inheritDoc} */
	public Reference newReference(String uri, DigestMethod dm, List appliedTransforms, Data result, List transforms, String type, String id) {
		// This overload describes a reference whose transforms were already applied and which
		// already has a result, so both must be given.
		if (appliedTransforms == null) {
			throw new NullPointerException("'List appliedTransforms' is null.");
		}
		if (result == null) {
			throw new NullPointerException("'Data result' is null.");
		}
		return new ReferenceImpl(getAlgorithmFactory(), uri, dm, appliedTransforms, result, transforms, type, id, null);
	}

    /** {@inheritDoc} */
	public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List references) {
		return newSignedInfo(cm, sm, references, null);
	}

    /** {@inheritDoc} */
	public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List references, String id) {
		// The algorithm factory goes to SignedInfoImpl, which receives the canonicalization
		// method, signature method and reference list as given.
		return new SignedInfoImpl(getAlgorithmFactory(), cm, sm, references, id);
	}

    /** {@inheritDoc} */
	public XMLObject newXMLObject(List content, String id, String mimeType, String encoding) {
		return new ObjectImpl(getAlgorithmFactory(), content, id, mimeType, encoding);
	}

    /** {@inheritDoc} */
	public Manifest newManifest(List references) {
		return newManifest(references, null);
	}

    /** {@inheritDoc} */
	public Manifest newManifest(List references, String id) {
		return new ManifestImpl(getAlgorithmFactory(), references, id);
	}

    /** {@inheritDoc} */
	public SignatureProperty newSignatureProperty(List info, String target, String id) {	
		return new SignaturePropertyImpl(getAlgorithmFactory(), info, target, id);
	}

    /** {@inheritDoc} */
	public SignatureProperties newSignatureProperties(List properties, String id) {
		return new SignaturePropertiesImpl(getAlgorithmFactory(), properties, id);
	}

    /** {@inheritDoc} */
	public DigestMethod newDigestMethod(String algorithm, DigestMethodParameterSpec spec) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		if (algorithm == null) {
			throw new NullPointerException("Algorithm is null");
		}
		getAlgorithmFactory();
		// The DigestMethodImpl constructor obtains and releases a MessageDigest from the factory,
		// so an unavailable digest algorithm fails here with NoSuchAlgorithmException rather than
		// at signing time.
		return new DigestMethodImpl(getAlgorithmFactory(), algorithm, spec);
	}

    /** {@inheritDoc} */
	public SignatureMethod newSignatureMethod(String algorithm, SignatureMethodParameterSpec params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		if (algorithm == null) {
			throw new NullPointerException("Algorithm is null");
		}
		getAlgorithmFactory();
		return new SignatureMethodImpl(getAlgorithmFactory(), algorithm, params);
	}

    /** {@inheritDoc} */
	public Transform newTransform(String algorithm, TransformParameterSpec params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		if (algorithm == null) {
			throw new NullPointerException("Algorithm is null");
		}
		// The lookup is keyed by the algorithm URI and this factory's mechanism type, and
		// getInstance throws NoSuchAlgorithmException when nothing is registered. The initialized
		// service is itself the Transform that is returned.
		TransformService ts = TransformService.getInstance(algorithm, getMechanismType());
		ts.init(params);
		return ts;
	}

    /** {@inheritDoc} */
	public Transform newTransform(String algorithm, XMLStructure params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		if (algorithm == null) {
			throw new NullPointerException("Algorithm is null");
		}
		TransformService ts = TransformService.getInstance(algorithm, getMechanismType());
		// Without XML parameters the service is initialized with a null spec. Otherwise it parses
		// its parameters from the given structure, with no crypto context.
		if (params == null) {
			ts.init((TransformParameterSpec) null);
		} else {
			ts.init(params, null);
		}
		return ts;
	}

    /** {@inheritDoc} */
	public CanonicalizationMethod newCanonicalizationMethod(String algorithm, C14NMethodParameterSpec spec) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		if (algorithm == null) {
			throw new NullPointerException("Algorithm is null");
		}
		TransformService ts = TransformService.getInstance(algorithm, getMechanismType());
		ts.init(spec);
		// The cast relies on the service registered for this URI also implementing
		// CanonicalizationMethod. A plain transform URI ends in ClassCastException.
		return (CanonicalizationMethod) ts;
	}

    /** {@inheritDoc} */
	public CanonicalizationMethod newCanonicalizationMethod(String algorithm, XMLStructure params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		if (algorithm == null) {
			throw new NullPointerException("Algorithm is null");
		}
		TransformService ts = TransformService.getInstance(algorithm, getMechanismType());
		// Same null-or-parse split as in newTransform, but the result is cast to
		// CanonicalizationMethod.
		if (params == null) {
			ts.init((TransformParameterSpec) null);
		} else {
			ts.init(params, null);
		}
		return (CanonicalizationMethod) ts;
	}

    /** {@inheritDoc} */
	public XMLSignature unmarshalXMLSignature(XMLValidateContext context) throws MarshalException {
		// Unmarshalling gets this factory, so the rebuilt objects use the same algorithm factory
		// as objects created here.
		return Unmarshalling.unmarshal(this, context);
	}

	/** {@inheritDoc} */
	public XMLSignature unmarshalXMLSignature(XMLStructure xmlStructure) throws MarshalException {
		return Unmarshalling.unmarshal(this, xmlStructure);
	}

	/** {@inheritDoc} */
	public boolean isFeatureSupported(String feature) {
		// Null is rejected as the API requires. Every non-null feature is reported as unsupported.
		if (feature == null) {
			throw new NullPointerException("feature must not be null.");
		}
		return false;
	}

	/** {@inheritDoc} */
	public URIDereferencer getURIDereferencer() {
		// Returns whatever URIDereferencerImpl.getInstance() supplies, so same-document and
		// external URI resolution follow that class.
		return URIDereferencerImpl.getInstance();
	}
}
