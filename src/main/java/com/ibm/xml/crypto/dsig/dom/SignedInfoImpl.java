/*
 * Holds the SignedInfo part of an XML signature: a canonicalization method, a signature method, a
 * non-empty reference list and an optional id. setNode must supply the DOM node before sign or
 * validate, because canonicalize throws while that node is null. Both operations pick a key
 * through the context's KeySelector and enforce minimum key sizes under secure validation. They
 * then canonicalize the node, feed the octets into a factory-supplied SignatureEngine and keep a
 * copy in canonicalized for getCanonicalizedData. validate remembers its first outcome and returns
 * it on every later call.
 */
package com.ibm.xml.crypto.dsig.dom;

import com.ibm.security.util.KeyUtil;
import com.ibm.xml.crypto.dsig.dom.transform.BinaryData;
import com.ibm.xml.crypto.dsig.dom.transform.TransformUtil;
import com.ibm.xml.crypto.spi.SignatureEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Node;

class SignedInfoImpl extends XMLStructureImpl implements SignedInfo {

    /**
     * Chunk size for reading a streamed canonical form into the engine.
     */
    private static final int FETCH_BUFFER_SIZE = 4096;

    List content;
    private String id;
    private CanonicalizationMethod c14nMethod;
    private SignatureMethod signatureMethod;
    /**
     * Bytes from the most recent canonicalization, or null until sign or validate has run.
     */
    private byte[] canonicalized;
    /**
     * The key selection from the last sign or validate, kept so callers can learn which key was
     * used.
     */
    private KeySelectorResult keyResult;
    /**
     * validated turns true only after verify returns, and cachedResult holds that outcome.
     */
    private boolean validated;
    private boolean cachedResult;
    /**
     * The SignedInfo element that gets canonicalized; set through setNode.
     */
    private Node node;

    // Constructor

    SignedInfoImpl(AlgorithmFactory afactory,
                   CanonicalizationMethod cm,
                   SignatureMethod sm,
                   List references,
                   String id) {
        super(afactory);

        // The arguments are checked in order: canonicalization method, signature method, reference
        // list null, then reference list empty.
        if (cm == null) {
            throw new NullPointerException("CanonicalizationMethod must not be null.");
        }
        this.c14nMethod = cm;

        if (sm == null) {
            throw new NullPointerException("SignatureMethod must not be null.");
        }
        this.signatureMethod = sm;

        if (references == null) {
            throw new NullPointerException("Reference List must not be null.");
        } else if (references.size() == 0) {
            throw new IllegalArgumentException("Reference List is empty.");
        }

        content = new ArrayList(references.size());
        // Each entry is cast while it is copied, so a non-Reference entry throws
        // ClassCastException.
        for (Iterator i = references.iterator(); i.hasNext();) {
            content.add((Reference)i.next());
        }
        this.id = id;
        this.canonicalized = null;
        this.node = null;
        this.keyResult = null;
        this.validated = false;
        this.cachedResult = false;
    }

    public String getId() {
        return id;
    }

    public List getReferences() {
        return Collections.unmodifiableList(content);
    }

    public CanonicalizationMethod getCanonicalizationMethod() {
        return c14nMethod;
    }

    public SignatureMethod getSignatureMethod() {
        return signatureMethod;
    }

    public InputStream getCanonicalizedData() {
        // Each call returns a fresh stream over the same cached bytes.
        if (canonicalized == null) {
            return null;
        }
        return new ByteArrayInputStream(canonicalized);
    }

    KeySelectorResult getKeySelectorResult() {
        return keyResult;
    }

    void setSignatureNode(Node node) {
        // Each reference is cast to ReferenceImpl, so references from any other implementation
        // throw ClassCastException here.
        for (int i=0; i<content.size(); i++) {
            ((ReferenceImpl)content.get(i)).setSignatureNode(node);
        }
    }

    void setNode(Node node) {
        this.node = node;
    }

    byte[] sign(XMLSignContext context, KeyInfo ki) throws XMLSignatureException {
        KeySelector keySelector = context.getKeySelector();
        try {
            keyResult = keySelector.select(ki, KeySelector.Purpose.SIGN,
                                signatureMethod, context);
        } catch (KeySelectorException e) {
            throw new XMLSignatureException(e);
        }
        Key key = keyResult.getKey();
        // The key size is checked before canonicalization or any engine work starts.
        checkKeySize(context, key);

        boolean cachingOctets = true;
        ByteArrayOutputStream baos = null;
        // Canonicalization happens before an engine is borrowed, so an unset node fails without
        // touching the factory.
        OctetStreamData osd = canonicalize(context);
        SignatureEngine engine = null;
        InputStream is = null;
        try {
            engine = afactory.getSignatureEngine(signatureMethod.getAlgorithm());
            // Parameters must be set before initSign, since initialization may depend on them.
            engine.setParameter(signatureMethod.getParameterSpec());
            engine.initSign(key);
            // Binary results are already in memory, so their bytes are signed and cached directly
            // without the buffered copy.
            if (osd instanceof BinaryData) {
                canonicalized = ((BinaryData)osd).getData();
                engine.update(canonicalized);
            } else {
                is = osd.getOctetStream();
                if (cachingOctets) {
                    baos = new ByteArrayOutputStream();
                }
                byte[] ba = new byte[FETCH_BUFFER_SIZE];
                for (;;) {
                    // Example: a 10000-byte stream is read as 4096, 4096 and 1808 bytes, then -1
                    // ends the loop. Each chunk goes to both the engine and the cache.
                    int n = is.read(ba);
                    if (n == -1) {
                        break;
                    }
                    engine.update(ba, 0, n);
                    if (baos != null) {
                        baos.write(ba, 0, n);
                    }
                }
                if (baos != null) {
                    baos.close();
                    canonicalized = baos.toByteArray();
                    baos = null;
                }
            }
            return engine.sign();
        } catch (GeneralSecurityException e) {
            throw new XMLSignatureException(e);
        } catch (IOException e) {
            throw new XMLSignatureException(e);
        } finally {
            // The engine is null when getSignatureEngine itself threw, so there is nothing to
            // return.
            if (engine != null) {
                afactory.releaseSignatureEngine(engine);
            }
            if (is != null) {
                // A failure while closing is ignored so it cannot replace the signature or the
                // original exception.
                try {
                    is.close();
                } catch (IOException ex) { // ignore
                }
            }
        }
    }

    boolean validate(XMLValidateContext context, KeyInfo ki, byte[] sigValue) throws XMLSignatureException {
        // After one successful verification, later calls return the same result even with a
        // different context, key info or sigValue.
        if (validated) {
            return cachedResult;
        }

        KeySelector keySelector = context.getKeySelector();
        try {
            keyResult = keySelector.select(ki, KeySelector.Purpose.VERIFY,
                                                    signatureMethod, context);
        } catch (KeySelectorException e) {
            throw new XMLSignatureException(e);
        }
        Key key = keyResult.getKey();
        checkKeySize(context, key);

        boolean cachingOctets = true;
        ByteArrayOutputStream baos = null;
        OctetStreamData osd = canonicalize(context);
        SignatureEngine engine = null;
        InputStream is = null;
        try {
            engine = afactory.getSignatureEngine(signatureMethod.getAlgorithm());
            engine.setParameter(signatureMethod.getParameterSpec());
            engine.initVerify(key);
            if (osd instanceof BinaryData) {
                canonicalized = ((BinaryData)osd).getData();
                engine.update(canonicalized);
            } else {
                is = osd.getOctetStream();
                if (cachingOctets) {
                    baos = new ByteArrayOutputStream();
                }
                byte[] ba = new byte[FETCH_BUFFER_SIZE];
                for (;;) {
                    int n = is.read(ba);
                    if (n == -1) {
                        break;
                    }
                    engine.update(ba, 0, n);
                    if (baos != null) {
                        baos.write(ba, 0, n);
                    }
                }
                if (baos != null) {
                    baos.close();
                    canonicalized = baos.toByteArray();
                    baos = null;
                }
            }
            // validated is set only after verify returns, so an exception leaves it false and a
            // later call runs the whole check again.
            cachedResult = engine.verify(sigValue);
            validated = true;
        } catch (GeneralSecurityException e) {
            // Clearing engine on this path means the finally block does not hand it back to the
            // factory.
            engine = null;
            throw new XMLSignatureException(e);
        } catch (IOException e) {
            throw new XMLSignatureException(e);
        } finally {
            if (engine != null) {
                afactory.releaseSignatureEngine(engine);
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) { // ignore
                }
            }
        }
        return cachedResult;
    }

    private OctetStreamData canonicalize(XMLCryptoContext context) throws XMLSignatureException {
        if (this.node == null) {
            throw new XMLSignatureException("This SignedInfo is not signed yet.");
        }
        // A TransformContext with no transforms is stored under its class key for the
        // canonicalization transform, and the finally block clears it again.
        TransformContext tc = new TransformContext(afactory, null);
        context.put(TransformContext.class, tc);
        Data data;
        try {
            // The signed node is turned into node-set data, the input form the canonicalization
            // method transforms.
            NodeSetData nsd = TransformUtil.toNodeSet(this.node, true);
            data = c14nMethod.transform(nsd, context);
            // This exception is raised inside the try block, so the catch below wraps it in a
            // second XMLSignatureException.
            if (!(data instanceof OctetStreamData)) {
                throw new XMLSignatureException("Internal Error: The result of c14n must be OctetStreamData");
            }
        } catch (Exception e) {
            throw new XMLSignatureException(e);
        } finally {
            context.put(TransformContext.class, null);
        }
        return (OctetStreamData)data;
    }

    // Override Object class members

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof SignedInfo)) {
            return false;
        }
        SignedInfo osi = (SignedInfo)o;

        boolean idEqual = id == null ? osi.getId() == null
            : id.equals(osi.getId());
        boolean c14nEqual = c14nMethod.equals(osi.getCanonicalizationMethod());
        boolean signatureMethodEqual = signatureMethod.equals(osi.getSignatureMethod());
        // References are compared pairwise in list order using each reference's equals.
        boolean contentEqual = content.equals(osi.getReferences());

        return idEqual && c14nEqual && signatureMethodEqual && contentEqual;
    }

    public int hashCode() {
        // Example without an id: 17 becomes 31 * 17 + c14n hash, then signature-method and content
        // hashes are folded in the same way.
        int result = 17;
        if (id != null) {
            result = 31 * result + id.hashCode();
        }
        result = 31 * result + c14nMethod.hashCode();
        result = 31 * result + signatureMethod.hashCode();
        result = 31 * result + content.hashCode();
        return  result;
    }

    private static void checkKeySize(XMLCryptoContext context, Key key) throws XMLSignatureException {
        // Key sizes are only checked when the context asks for secure validation.
        if (Utils.secureValidation(context)) {
            int size = KeyUtil.getKeySize(key);

            if (size == -1) {
                // size unknown
                return;
            }
            // Policy decides whether this algorithm and size are too small, and the error message
            // reports Policy's minimum for that algorithm.
            if (Policy.restrictKey(key.getAlgorithm(), size)) {
                throw new XMLSignatureException
                    (key.getAlgorithm() + " keys less than " +
                    Policy.minKeySize(key.getAlgorithm()) +
                    " bits are forbidden when secure validation is enabled");
            }
        }
    }
}
