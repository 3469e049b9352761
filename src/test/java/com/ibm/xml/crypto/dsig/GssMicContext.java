package com.ibm.xml.crypto.dsig;

import java.lang.reflect.Proxy;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;

/**
 * Stand-in for an established GSS-API security context, as a caller hands one to the GSS MIC
 * signature method: there is no Kerberos KDC here. It is a Key of algorithm "GSS" and a GSSContext
 * whose getMIC and verifyMIC compute and check an HMAC-SHA256 of the message under a shared secret.
 */
final class GssMicContext {

	private GssMicContext() {
	}

	static Key create(byte[] secret) {
		return (Key) Proxy.newProxyInstance(GssMicContext.class.getClassLoader(),
				new Class<?>[] { Key.class, GSSContext.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getAlgorithm":
						return "GSS";
					case "getMIC":
						return mic(secret, (byte[]) args[0], (Integer) args[1], (Integer) args[2]);
					case "verifyMIC":
						byte[] token = Arrays.copyOfRange((byte[]) args[0], (Integer) args[1], (Integer) args[1] + (Integer) args[2]);
						if (!MessageDigest.isEqual(token, mic(secret, (byte[]) args[3], (Integer) args[4], (Integer) args[5]))) {
							throw new GSSException(GSSException.BAD_MIC);
						}
						return null;
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	static byte[] mic(byte[] secret, byte[] data, int off, int len) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret, "HmacSHA256"));
		mac.update(data, off, len);
		return mac.doFinal();
	}
}
