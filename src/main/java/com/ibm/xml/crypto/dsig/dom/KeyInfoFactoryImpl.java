/*
 * Builds the KeyInfo content types, giving each the algorithm factory from getAlgorithmFactory,
 * which is created lazily in the same way as in FactoryImpl. Unmarshalling takes a different path:
 * it goes through a DOM XMLSignatureFactory from a new IBMXMLCryptoProvider, not through this
 * object.
 */
package com.ibm.xml.crypto.dsig.dom;

import com.ibm.xml.crypto.IBMXMLCryptoProvider;

import java.math.BigInteger;
import java.security.KeyException;
import java.security.PublicKey;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.PGPData;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

/**
 * A <code>KeyInfoFactory</code> for the IBM XML Signature implementation.
 */
public class KeyInfoFactoryImpl extends KeyInfoFactory {
	/** Holds the Algorithm factory. */
	private com.ibm.xml.crypto.dsig.dom.AlgorithmFactory afactory = null;

	/**
	 * Sets the algorithm factory.
	 * @param afactory
	 */
	protected void setAlgorithmFactory(AlgorithmFactory afactory) {
		// Objects created before this call keep the factory they were constructed with.
		this.afactory = afactory;
	}
	
	/**
     * Gets the XML Signature's algorithm factory, creating the default one on first use.
	 * @return the factory
	 */
	public AlgorithmFactory getAlgorithmFactory() {
		// The default factory is installed on first use and then reused until replaced.
		if (this.afactory == null) {
			this.afactory = AlgorithmFactory.getInstance();
		}
		return this.afactory;
	}

	/** {@inheritDoc} */
	public KeyInfo newKeyInfo(List content) {
		// A KeyInfo without an Id.
		return newKeyInfo(content, null);
	}

	/** {@inheritDoc} */
	public KeyInfo newKeyInfo(List content, String id) {
		return new KeyInfoImpl(getAlgorithmFactory(), content, id);
	}

	/** {@inheritDoc} */
	public KeyName newKeyName(String name) {
		return new KeyNameImpl(getAlgorithmFactory(), name);
	}

	/** {@inheritDoc} */
	public KeyValue newKeyValue(PublicKey kv) throws KeyException {
		return new KeyValueImpl(getAlgorithmFactory(), kv);
	}

	/** {@inheritDoc} */
	public PGPData newPGPData(byte[] keyPacket) {
		// Only the key packet is set here; the key Id and the other-content list stay null.
		return newPGPData(keyPacket, null, null);
	}

	/** {@inheritDoc} */
	public PGPData newPGPData(byte[] keyId, byte[] keyPacket, List other) {
		return new PGPDataImpl(getAlgorithmFactory(), keyId, keyPacket, other);
	}

	/** {@inheritDoc} */
	public PGPData newPGPData(byte[] keyPacket, List other) {
		// Same as the three-argument form with a null key Id.
		return newPGPData(null, keyPacket, other);
	}

	/** {@inheritDoc} */
	public RetrievalMethod newRetrievalMethod(String uri) {
		// No type and no transforms are given for the retrieval.
		return newRetrievalMethod(uri, null, null);
	}

	/** {@inheritDoc} */
	public RetrievalMethod newRetrievalMethod(String uri, String type, List transforms) {
		return new RetrievalMethodImpl(getAlgorithmFactory(), uri, type, transforms);
	}

	/** {@inheritDoc} */
	public X509Data newX509Data(List content) {
		return new X509DataImpl(getAlgorithmFactory(), content);
	}

	/** {@inheritDoc} */
	public X509IssuerSerial newX509IssuerSerial(String issuerName, BigInteger serialNumber) {
		return new X509IssuerSerialImpl(getAlgorithmFactory(), issuerName, serialNumber);
	}

	/** {@inheritDoc} */
	public boolean isFeatureSupported(String feature) {
		// Null is rejected; any other feature is reported as unsupported.
		if (feature == null) {
			throw new NullPointerException("feature must not be null.");
		}
		return false;
	}

	/** {@inheritDoc} */
	public URIDereferencer getURIDereferencer() {
		return URIDereferencerImpl.getInstance();
	}

	public KeyInfo unmarshalKeyInfo(XMLStructure xmlStructure) throws MarshalException {
		// A null structure fails fast here, before any signature factory is looked up.
		if (xmlStructure == null) {
			throw new NullPointerException("XMLStructure is null.");
		}
		try {
			// The algorithm factory set on this object is not passed along; the KeyInfo comes from
			// the fresh DOM signature factory.
			return Unmarshalling.unmarshalKeyInfo(XMLSignatureFactory.getInstance("DOM", new IBMXMLCryptoProvider()), xmlStructure);
		} catch (NoSuchMechanismException nme) {
			// NoSuchMechanismException is unchecked, so it is wrapped to surface only as the
			// declared MarshalException.
			throw new MarshalException(nme);
		}
	}
}
