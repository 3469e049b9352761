/*
 * Registers, as a JCA security provider, the DOM-based XML signature factory, key info factory and
 * transform services under the provider name and version constants. All registration happens in
 * the constructor, which maps each service key to the class name of its implementation. The JCA
 * then instantiates those classes when code asks this provider for an XMLSignatureFactory,
 * KeyInfoFactory or TransformService.
 */
package com.ibm.xml.crypto;

import java.security.Provider;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Transform;

/**
 * IBMXMLCryptoProvider is the <code>Provider</code> implementation for XMLDSig.
 *
 */
public class IBMXMLCryptoProvider extends Provider {
	
	/** The name of the provider */
	public static final String NAME = "IBMXMLCRYPTO";
	/** The version number of the provider */
	public static final double VERSION = 8.0;
	
	/**
	 * Description text passed to the Provider constructor. It is only human-readable and registers
	 * nothing, so a service listed here without a matching setProperty entry below cannot be
	 * looked up.
	 */
	private static final String INFO = "IBM XML Crypto Provider implements the following:\n\n" +
	"XMLSignatureFactory: DOM\n" +
	"KeyInfoFactory:      DOM\n" +
	"TransformService."+Transform.BASE64+":\t"+"DOM"+"\n" +
	"TransformService."+Transform.ENVELOPED+":\t"+"DOM"+"\n" +
	"TransformService."+Transform.XPATH+":\t"+"DOM"+"\n" +
	"TransformService."+Transform.XPATH2+":\t"+"DOM"+"\n" +
	"TransformService."+CanonicalizationMethod.EXCLUSIVE+":\t"+"DOM"+"\n" +
	"TransformService."+CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS+":\t"+"DOM"+"\n" +
	"TransformService."+CanonicalizationMethod.INCLUSIVE+":\t"+"DOM"+"\n" +
	"TransformService."+CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS+":\t"+"DOM"+"\n";

	public IBMXMLCryptoProvider() {
		super(NAME, VERSION, INFO);
		
		// Keys take the form Type.algorithm, where for transforms the algorithm is the transform
		// or canonicalization URI. The value must name a loadable class, or lookups for that key
		// fail at runtime.
		setProperty("XMLSignatureFactory."+"DOM", "com.ibm.xml.crypto.dsig.dom.FactoryImpl");
		setProperty("KeyInfoFactory."+"DOM", "com.ibm.xml.crypto.dsig.dom.KeyInfoFactoryImpl");
		setProperty("TransformService."+Transform.BASE64, "com.ibm.xml.crypto.dsig.dom.transform.Base64Transformer");
		// Each transform also gets a second entry, with MechanismType appended directly to the
		// same key and the value DOM, recording the mechanism that implementation handles.
		setProperty("TransformService."+Transform.BASE64+"MechanismType", "DOM");
		setProperty("TransformService."+Transform.ENVELOPED, "com.ibm.xml.crypto.dsig.dom.transform.Enveloped");
		setProperty("TransformService."+Transform.ENVELOPED+"MechanismType", "DOM");
		setProperty("TransformService."+Transform.XPATH, "com.ibm.xml.crypto.dsig.dom.transform.XPathTransformer");
		setProperty("TransformService."+Transform.XPATH+"MechanismType", "DOM");
		setProperty("TransformService."+Transform.XPATH2, "com.ibm.xml.crypto.dsig.dom.transform.XPath2Transformer");
		setProperty("TransformService."+Transform.XPATH2+"MechanismType", "DOM");
		setProperty("TransformService."+Transform.XSLT, "com.ibm.xml.crypto.dsig.dom.transform.XSLTTransformer");
		setProperty("TransformService."+Transform.XSLT+"MechanismType", "DOM");
		setProperty("TransformService."+CanonicalizationMethod.EXCLUSIVE, "com.ibm.xml.crypto.dsig.dom.transform.ExcC14nTransformer");
		setProperty("TransformService."+CanonicalizationMethod.EXCLUSIVE+"MechanismType", "DOM");
		setProperty("TransformService."+CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS, "com.ibm.xml.crypto.dsig.dom.transform.ExcC14nWCTransformer");
		setProperty("TransformService."+CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS+"MechanismType", "DOM");
		setProperty("TransformService."+CanonicalizationMethod.INCLUSIVE, "com.ibm.xml.crypto.dsig.dom.transform.C14nTransformer");
		setProperty("TransformService."+CanonicalizationMethod.INCLUSIVE+"MechanismType", "DOM");
		setProperty("TransformService."+CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, "com.ibm.xml.crypto.dsig.dom.transform.C14nWCTransformer");
		setProperty("TransformService."+CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS+"MechanismType", "DOM");
	}
	
	/**
	 * Delegates unchanged to the inherited lookup, so a key such as XMLSignatureFactory.DOM
	 * returns the class name registered in the constructor, or null when no entry exists.
	 */
	public String getProperty(String key) {
		return super.getProperty(key);
	}
}
