/*
 * Holds an XML signature made of a required SignedInfo, an optional KeyInfo, optional XMLObjects
 * and two IDs, and carries out both signing and validation against a DOM. Signing marshals the
 * signature into the context's parent if no Signature node is set yet. It then digests the
 * references from manifests and from SignedInfo, following same-document URIs so that targets are
 * digested first. Finally it signs SignedInfo and writes the Base64 value into the registered
 * SignatureValue node. Validation checks each SignedInfo reference, then the SignedInfo signature,
 * and caches the outcome; the nested SignatureValueImpl reads its ID and bytes from this parent.
 */
package com.ibm.xml.crypto.dsig.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Node;

class XMLSignatureImpl extends XMLStructureImpl implements XMLSignature {

    /**
     * Never null, because the constructor rejects null; the later methods cast it to
     * SignedInfoImpl and call it without checking.
     */
    private SignedInfo signedInfo;
    private KeyInfo keyInfo;
    /**
     * Either null or a non-empty list, so a null or empty argument ends up in the same state.
     */
    List objects;
    private String id;
    /**
     * The ID reported by the SignatureValue view, not by the signature itself.
     */
    private String svId;
    /**
     * The raw signature bytes; null until sign or setSignatureValue stores them.
     */
    private byte[] signatureValue;
    private SignatureValue signatureValueInstance;
    /**
     * Once validated is true, validate returns cachedResult without checking anything again.
     */
    private boolean validated;
    private boolean cachedResult;

    /**
     * The element that sign fills with the Base64 value; sign throws if it was never registered.
     */
    private Node signatureValueNode;
    /**
     * Null means sign must marshal the signature before it can insert it into the document.
     */
    private Node node;
    /**
     * Rebuilt on each signReferences call, mapping Id values to structures; a later entry with the
     * same ID replaces an earlier one, and a null ID becomes a null key.
     */
    private HashMap signatureIdMap;

    XMLSignatureImpl(
        AlgorithmFactory afactory,
        SignedInfo signedInfo,
        KeyInfo keyInfo,
        List objects,
        String id,
        String svId)
    {
        super(afactory);
        // The fields below rely on SignedInfo being present, so a null SignedInfo is refused here
        // rather than failing later.
        if(signedInfo == null)
            throw new NullPointerException("SignatureMethod must not be null.");
        this.signedInfo = signedInfo;
        this.keyInfo = keyInfo;
        if(objects == null || objects.size() == 0)
            this.objects = null;
        else {
            // Each element is cast to XMLObject while copying, so a list holding any other type
            // fails here with ClassCastException.
            List tmp = new ArrayList(objects.size());
            Iterator it = objects.iterator();
            while(it.hasNext())
                tmp.add((XMLObject)it.next());
            this.objects = tmp;
        }
        this.id = id;
        this.svId = svId;
        this.signatureValue = null;
        this.signatureValueInstance = null;

        signatureValueNode = null;
        this.node = null;

        validated = false;
        cachedResult = false;
    }


    public KeyInfo getKeyInfo() {
        return keyInfo;
    }


    public String getId()
    {
        return id;
    }


    public List getObjects()
    {
        // Callers get a read-only view, and EMPTY_LIST when the constructor stored null.
        return (objects == null ?
            Collections.EMPTY_LIST : Collections.unmodifiableList(objects));
    }


    public KeySelectorResult getKeySelectorResult()
    {
        return ((SignedInfoImpl)signedInfo).getKeySelectorResult();
    }


    public SignatureValue getSignatureValue()
    {
        // Created once and reused; the view reads the parent's fields, so it reflects values set
        // later.
        if(signatureValueInstance == null) {
            signatureValueInstance = new SignatureValueImpl(afactory, this);
        }
        return signatureValueInstance;
    }

    void setSignatureValue(byte[] signatureValue)
    {
        this.signatureValue = signatureValue;
    }

    void setNode(Node node)
    {
        // The same Signature node is handed to SignedInfo and, when present, to KeyInfo.
        this.node = node;
        ((SignedInfoImpl)signedInfo).setSignatureNode(this.node);
        if(keyInfo != null) ((KeyInfoImpl)keyInfo).setSignatureNode(this.node);
    }

    void setSignatureValueNode(Node signatureValueNode)
    {
        this.signatureValueNode = signatureValueNode;
    }

    public SignedInfo getSignedInfo()
    {
        return signedInfo;
    }

    public void sign(XMLSignContext context)
    throws MarshalException, XMLSignatureException
    {
        if(context == null) throw new NullPointerException("Null context");
        DOMSignContext dsc = (DOMSignContext)context;
        // The insert uses the node field, so marshalSignature must have set it; under the DOM
        // rules a null next sibling makes insertBefore append at the end.
        if(node == null) {
            Marshalling.marshalSignature(this, dsc, afactory);
            dsc.getParent().insertBefore(node, dsc.getNextSibling());
        }

        SignedInfoImpl signedInfoImpl = ((SignedInfoImpl)signedInfo);
        // All digests are computed before SignedInfo is signed, because SignedInfo carries the
        // digest values.
        signReferences(context, signedInfoImpl);

        setSignatureValue(signedInfoImpl.sign(context, keyInfo));

        if(signatureValueNode == null)
            throw new XMLSignatureException(
            "Internal Error: <ds:SignatureValue> element is not registered."
            );
        // Clearing the old children first means signing again replaces the value rather than
        // appending a second one.
        DOMUtil.removeAllChildren(signatureValueNode);
        Marshalling.insertBase64Binary(signatureValueNode, signatureValue);
    }

    private void signReferences(
        XMLSignContext context,
        SignedInfo signedInfoImpl
    )
    throws XMLSignatureException
    {
        List referencesToBeDigested = new ArrayList();
        signatureIdMap = new HashMap();
        // The Signature and SignedInfo IDs are registered so that same-document URIs can resolve
        // to them in digestReference.
        signatureIdMap.put(id, this);                           // Adding <Signature>
        signatureIdMap.put(signedInfoImpl.getId(), signedInfoImpl);    // Adding <SignedInfo>

        List references = signedInfoImpl.getReferences();

        // Collecting the ID values of <Reference>
        int size = references.size();
        // SignedInfo reference IDs are only recorded here; the references themselves join the
        // digest list after the manifest ones.
        for(int i = 0; i < size; i++) {
            Reference ref = (Reference)references.get(i);
            signatureIdMap.put(ref.getId(), ref);
        }

        // Collecting the ID values of <ds:Manifest>
        if(objects != null){
            int size2 = objects.size();
            for(int i = 0; i < size2; i++) {
                XMLObject obj = (XMLObject)objects.get(i);
                signatureIdMap.put(obj.getId(), obj);      // Adding <Object>
                List con = obj.getContent();
                int size3 = con.size();
                for(int j = 0; j < size3; j++) {
                    XMLStructure str = (XMLStructure)con.get(j);
                    // Only Manifest content adds references; any other object content is ignored.
                    if(str instanceof Manifest) {
                        Manifest man = (Manifest)str;
                        signatureIdMap.put(man.getId(), man);      // Adding <Manifest>
                        List refs = man.getReferences();
                        // reference id stored in signatureIdMap
                        int refsSize = refs.size();
                        for(int k = 0; k < refsSize; k++) {
                            Reference ref = (Reference)refs.get(k);
                            referencesToBeDigested.add(ref);
                            signatureIdMap.put(ref.getId(), ref);// Adding <Reference>
                        }
                    }
                }
            }
        }
        // After this line the manifest references come first in the list, followed by the
        // SignedInfo references.
        referencesToBeDigested.addAll(signedInfoImpl.getReferences());
        int rtbdSize = referencesToBeDigested.size();
        // First pass: each reference is digested, with its same-document targets digested before
        // it; some may be deferred.
        for(int j = 0; j < rtbdSize; j++) {
            ReferenceImpl ref = (ReferenceImpl)referencesToBeDigested.get(j);
            digestReference(ref, context);
        }
        // Second pass: whatever the first pass deferred is signed now that every other reference
        // has its digest.
        for(int j = 0; j < rtbdSize; j++) {
            ReferenceImpl ref = (ReferenceImpl)referencesToBeDigested.get(j);
            if(!ref.isDigested()) {
                ref.sign(context);
            }
        }

    }

    /**
     * Digests rf unless already done. For a same-document URI such as "#m1" whose ID maps to a
     * Manifest, each of that manifest's references is digested first; if it maps to a
     * ReferenceImpl, that one is digested first. Other mapped types are not followed.
     */
    private void digestReference(ReferenceImpl rf, XMLSignContext context)
    throws XMLSignatureException
    {
        if(rf.isDigested()) return;
        String referenceUri = rf.getURI();
        // Same-Document-URI
        if(Utils.sameDocumentURI(referenceUri)) {
            String id = Utils.parseIdFromSameDocumentURI(referenceUri);
            if(id != null && signatureIdMap.containsKey(id)) {
                Object obj = signatureIdMap.get(id);
                if(obj instanceof ReferenceImpl) {
                    digestReference((ReferenceImpl)obj, context);
                } else if(obj instanceof Manifest) {
                    List manifestRefs = ((Manifest)obj).getReferences();
                    for(int i = 0, size = manifestRefs.size(); i < size; i++) {
                        ReferenceImpl ref = (ReferenceImpl)manifestRefs.get(i);
                        digestReference(ref, context);
                    }
                }
            }
            // When an empty URI counts as same-document and carries an XPath or XPath2 transform,
            // the reference is left undigested here, and the second loop in signReferences signs
            // it.
            if(referenceUri.length() == 0) {
                List transforms = rf.getTransforms();
                for(int i = 0, size = transforms.size(); i < size; i++) {
                    String alg = ((Transform)transforms.get(i)).getAlgorithm();
                    if(alg.equals(Transform.XPATH) ||
                    alg.equals(Transform.XPATH2)) {
                        return;
                    }
                }
            }
        }
        rf.sign(context);
    }


    public boolean validate(XMLValidateContext context)
    throws XMLSignatureException
    {
        if(context == null) throw new NullPointerException("Null context");
        DOMValidateContext dvc = (DOMValidateContext)context;
        // The context is still null-checked and cast before the cached result is returned, so a
        // wrong context type throws even after validation.
        if(validated) return cachedResult;

        SignedInfoImpl sii = (SignedInfoImpl)signedInfo;
        // Stops at the first reference that fails; in that case the SignedInfo signature is never
        // checked.
        for(int i = 0; i < sii.content.size(); i++) {
            // validate each <Reference> in <SignedInfo>
            if(!((Reference)sii.content.get(i)).validate(context)) {
                cachedResult = false;
                validated = true;
                return cachedResult;
            }
        }

        // Checks the SignedInfo signature against the stored signatureValue using the KeyInfo.
        cachedResult = validateSignedInfo(context);
        validated = true;
        return cachedResult;
    }

    boolean validateSignedInfo(XMLValidateContext context)
    throws XMLSignatureException
    {
        return ((SignedInfoImpl)signedInfo).validate(context, keyInfo, signatureValue);
    }


    public boolean equals(Object obj)
    {
        if(this == obj) return true;
        if (!(obj instanceof XMLSignature)) return false;
        XMLSignature osig = (XMLSignature)obj;

        boolean idEq =
            (id == null) ? (osig.getId() == null) : id.equals(osig.getId());

        boolean keyInfoEq =
            (keyInfo == null) ?
                (osig.getKeyInfo() == null) :
                keyInfo.equals(osig.getKeyInfo());

        // SignatureValue equality compares only IDs, so two signatures with different bytes but
        // the same IDs can still be equal.
        boolean sigValEq = getSignatureValue().equals(osig.getSignatureValue());
        boolean signedInfoEq = signedInfo.equals(osig.getSignedInfo());
        boolean objEq = getObjects().equals(osig.getObjects());

        return idEq && keyInfoEq && sigValEq && signedInfoEq && objEq;
    }


    /**
     * Uses the same fields as equals and skips a null id or keyInfo, so equal instances of this
     * class hash alike.
     */
    public int hashCode()
    {
        int result = 17;
        if(id != null)
            result = 31 * result + id.hashCode();
        if(keyInfo != null)
            result = 31 * result + keyInfo.hashCode();
        result = 31 * result + getSignatureValue().hashCode();
        result = 31 * result + signedInfo.hashCode();
        result = 31 * result + getObjects().hashCode();
        return result;
    }




    /**
     * Backed by its parent rather than holding its own copy of the ID or bytes.
     */
    static class SignatureValueImpl extends XMLStructureImpl implements SignatureValue
    {
        XMLSignatureImpl parent;

        SignatureValueImpl(AlgorithmFactory afactory, XMLSignatureImpl parent) {
            super(afactory);
            this.parent = parent;
        }

        public String getId()
        {
            return parent.svId;
        }


        /**
         * Returns a fresh copy each time so callers cannot change the parent's bytes; returns null
         * before signing.
         */
        public byte[] getValue()
        {
            if(parent.signatureValue == null) return null;
            byte[] tmp = new byte[parent.signatureValue.length];
            System.arraycopy(parent.signatureValue, 0, tmp, 0, tmp.length);
            return tmp;
        }

        /**
         * Checks only the SignedInfo signature, not the references.
         */
        public boolean validate(XMLValidateContext context)
        throws XMLSignatureException
        {
            return parent.validateSignedInfo(context);
        }


        public boolean equals(Object obj)
        {
            if(this == obj) return true;
            if (!(obj instanceof SignatureValue)) return false;
            SignatureValue osv = (SignatureValue)obj;

            // Two values that both have null IDs compare equal.
            return (getId() == null) ? (osv.getId() == null) : getId().equals(osv.getId());
        }

        public int hashCode()
        {
            int result = 17;

            if(getId() != null) result = 31 * result + getId().hashCode();

            return result;
        }

    }

}
