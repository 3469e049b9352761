package com.ibm.xml.crypto.dsig.gss;

import com.ibm.xml.crypto.dsig.Constants;
import com.ibm.xml.crypto.spi.SignatureEngine;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * <p>GSS MIC signature engine.</p>
 */
public class SignatureEngineGSSMIC
    implements SignatureEngine, Constants {

    /**
     * <p>The key algorithm.</p>
     */
    public static final String KEY_ALGORITHM = "GSS";

    /**
     * <p>Security context.</p>
     */
    private GSSContext fContext;

    /**
     * <p>Buffer for input data.</p>
     */
    private ByteArrayOutputStream fData;

    /**
     * <p>Message property.</p>
     */
    private MessageProp fMessageProp;

    /**
     * <p>
     * Constructs a new signature engine.</p>
     */
    public SignatureEngineGSSMIC() {
    }
    
    /**
     * <p>
     * Initializes this engine for signing and verification.</p>
     *
     * @param key
     *      The key.
     * @exception InvalidKeyException
     *      Invalid key.
     */
    private void init(Key key)
        throws InvalidKeyException {
        if (key == null) {
            throw new NullPointerException("Key not specified");
        }
        String algorithm = key.getAlgorithm();
        // A null or differently named algorithm is rejected; case is ignored.
        if (!KEY_ALGORITHM.equalsIgnoreCase(algorithm)) {
            throw new InvalidKeyException("Unknown algorithm: " + algorithm);
        }
        // Besides reporting the "GSS" algorithm, the key must itself be a GSSContext; any other
        // key type fails this cast with ClassCastException.
        fContext = (GSSContext)key;
        // The buffer and message property are created once and kept across later inits.
        if (fData == null) {
            fData = new ByteArrayOutputStream();
        }
        if (fMessageProp == null) {
            fMessageProp = new MessageProp(false);
        }
    }

    /**
     * <p>
     * Sets the parameter for this engine.</p>
     *
     * @param params
     *      The parameter specification.
     * @exception InvalidAlgorithmParameterException
     *      Invalid parameter specification.
     */
    public void setParameter(AlgorithmParameterSpec params)
        throws InvalidAlgorithmParameterException {
        // This engine takes no parameters; only null is accepted.
        if (params != null) {
            throw new InvalidAlgorithmParameterException("Unknown parameter: " + params);
        }
    }
    
    /**
     * <p>
     * Returns the URI of the algorithm implemented by this engine.</p>
     *
     * @return The URI of the algorithm.
     */
    public String getURI() {
        return "http://schemas.xmlsoap.org/ws/2003/12/IETF-RFC2743#GSS_MIC";
    }
    
    /**
     * <p>
     * Initializes this engine for signing.</p>
     *
     * @param key
     *      The key.
     * @exception InvalidKeyException
     *      Invalid key.
     */
    public void initSign(Key key)
        throws InvalidKeyException {
        init(key);
    }
    
    /**
     * <p>
     * Initializes this engine for verification.</p>
     *
     * @param key
     *      The key.
     * @exception InvalidKeyException
     *      Invalid key.
     */
    public void initVerify(Key key)
        throws InvalidKeyException {
        init(key);
    }
    
    /**
     * <p>
     * Updates this engine with the input. This method is equivalent to
     *
     * <pre>
     *     update(input, 0, input.length);
     * </pre>
     *
     * @param input
     *      The input.
     * @exception SignatureException
     *      Illegal state.
     */
    public void update(byte[] input)
        throws SignatureException {
        // A null array is passed with length 0 so the other overload reports the missing data.
        update(input, 0, input != null ? input.length : 0);
    }
    
    /**
     * <p>
     * Updates this engine with the input.</p>
     *
     * @param input
     *      The input.
     * @param start
     *      The starting position of the input to use.
     * @param length
     *      The length of the input to use.
     * @exception SignatureException
     *      Illegal state.
     */
    public void update(byte[] input, int start, int length)
        throws SignatureException {
        if (input == null) {
            throw new NullPointerException("Data not specified");
        }
        // The engine must be initialized first; before init, fData is null.
        fData.write(input, start, length);
    }
    
    /**
     * <p>
     * Compute the signature for the input.</p>
     *
     * @return
     *      The signature.
     * @exception SignatureException
     *      Illegal state.
     */
    public byte[] sign()
        throws SignatureException {
        byte[] data = fData.toByteArray();
        // verifyMIC writes its results into the same MessageProp, so QOP and privacy are set back
        // to defaults before each MIC is computed.
        fMessageProp.setQOP(0);
        fMessageProp.setPrivacy(false);
        byte[] signature;
        try {
            signature = fContext.getMIC(data, 0, data.length, fMessageProp);
        }
        catch (GSSException e) {
            throw new SignatureException(e.toString());
        }
        // The buffer is cleared only after a MIC is produced, so the engine can sign the next
        // message with the same context; if getMIC fails, the buffered data stays.
        fData.reset();
        return signature;
    }
    
    /**
     * <p>
     * Verifies the signature for the input.</p>
     *
     * @param signature
     *      The input signature.
     * @return
     *      <code>true</code> if the input signature is verified, <code>false</code> otherwise.
     * @exception SignatureException
     *      Illegal state.
     */
    public boolean verify(byte[] signature)
        throws SignatureException {
        if (signature == null) {
            throw new NullPointerException("Signature not specified");
        }
        byte[] data = fData.toByteArray();
        boolean verified = true;
        try {
            fContext.verifyMIC(signature, 0, signature.length, data, 0, data.length, fMessageProp);
        }
        catch (GSSException e) {
            // Only BAD_MIC means the signature does not match the data, so it alone yields false;
            // any other GSS failure is reported as an exception.
            if (GSSException.BAD_MIC != e.getMajor()) {
                throw new SignatureException(e.toString());
            }
            verified = false;
        }
        // This is reached for both a match and BAD_MIC, so either result starts the next message
        // empty.
        fData.reset();
        return verified;
    }
    
}
