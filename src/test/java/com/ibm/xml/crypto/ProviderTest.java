/*
 * Checks that the provider serves the DOM mechanism and is installed first. Factories and the nine
 * transform and canonicalization services must come from it, whether or not it is named. Mechanism
 * types other than DOM are refused.
 */
package com.ibm.xml.crypto;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;

import org.junit.jupiter.api.Test;

import com.ibm.xml.crypto.dsig.Xml;

/** The installed provider gives its factories and every registered transform. */
class ProviderTest {

	@Test
	void givesFactoriesAndTransforms() throws Exception {
		Provider p = Xml.PROVIDER;
		// A lookup that names no provider must still land on this one, so it ranks first among
		// installed providers.
		assertSame(p, XMLSignatureFactory.getInstance("DOM").getProvider());
		assertTrue(XMLSignatureFactory.getInstance("DOM", p).getClass().getName().startsWith("com.ibm.xml.crypto."));
		assertTrue(KeyInfoFactory.getInstance("DOM", p).getClass().getName().startsWith("com.ibm.xml.crypto."));
		String[] uris = { Transform.BASE64, Transform.ENVELOPED, Transform.XPATH, Transform.XPATH2, Transform.XSLT,
				CanonicalizationMethod.EXCLUSIVE, CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS,
				CanonicalizationMethod.INCLUSIVE, CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS };
		for (String uri : uris) {
			TransformService ts = TransformService.getInstance(uri, "DOM", p);
			assertSame(p, ts.getProvider());
			// Each service must come from the provider's transform package, and a lookup with no
			// provider named must pick the same provider.
			assertTrue(ts.getClass().getName().startsWith("com.ibm.xml.crypto.dsig.dom.transform."), uri);
			assertSame(p, TransformService.getInstance(uri, "DOM").getProvider(), uri);
		}
		// Unsupported mechanism types are refused; the transform lookup reports
		// NoSuchAlgorithmException, as TransformService.getInstance declares.
		assertThrows(NoSuchMechanismException.class, () -> XMLSignatureFactory.getInstance("JSR105", p));
		assertThrows(NoSuchMechanismException.class, () -> KeyInfoFactory.getInstance("SAX", p));
		assertThrows(NoSuchAlgorithmException.class, () -> TransformService.getInstance(Transform.BASE64, "SAX", p));
	}
}
