/*
 * Models a signature method as an algorithm string plus an optional parameter spec, and checks at
 * construction that a factory-supplied signature engine accepts those parameters. Two methods are
 * equal only when their algorithm strings match and they hold the very same parameter spec object.
 */
package com.ibm.xml.crypto.dsig.dom;

import com.ibm.xml.crypto.spi.SignatureEngine;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;

class SignatureMethodImpl extends AlgorithmMethodImpl implements SignatureMethod {

    // Constructor

    SignatureMethodImpl(AlgorithmFactory afactory,
                        String algorithm,
                        SignatureMethodParameterSpec params) throws NoSuchAlgorithmException,
                                    InvalidAlgorithmParameterException {
        // The superclass stores the factory, algorithm and params first. An engine is then
        // borrowed only to test the parameters, so a rejected spec fails here instead of later at
        // sign or verify time.
        super(afactory, algorithm, params);
        SignatureEngine engine = afactory.getSignatureEngine(algorithm);
        try {
            engine.setParameter(params);
        } catch (InvalidAlgorithmParameterException e) {
            throw e;
        } finally {
            // The engine goes back to the factory whether setParameter succeeds or throws.
            afactory.releaseSignatureEngine(engine);
        }
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof SignatureMethod)) {
            return false;
        }
        SignatureMethod osm = (SignatureMethod)o;

        boolean paramsEqual = false;
        // Specs are compared by reference, so two distinct spec objects with equal contents make
        // the methods unequal, while two null specs match.
        if (getParameterSpec() == osm.getParameterSpec()) {
            paramsEqual = true;
        }

        return (getAlgorithm().equals(osm.getAlgorithm()) && paramsEqual);
    }

    public int hashCode() {
        int result = 17;
        result = 31 * result + getAlgorithm().hashCode();

        AlgorithmParameterSpec algorithmSpec = getParameterSpec();
        // With a null spec the result stays at 31 * 17 + algorithm hash, which is 527 + algorithm
        // hash.
        if (algorithmSpec != null) {
            result = 31 * result + algorithmSpec.hashCode();
        }

        return  result;
    }

}
