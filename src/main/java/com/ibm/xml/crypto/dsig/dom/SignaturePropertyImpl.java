/*
 * Models one signature property: a required target string, an optional id and a non-empty list of
 * XML structures copied at construction. In equals, the id and target are compared directly.
 * Content entries that wrap DOM nodes are compared by node structure through DOMUtil, and any
 * other entry by its own equals. The hash combines the id when present, the target and the list's
 * hash.
 */
package com.ibm.xml.crypto.dsig.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.SignatureProperty;

import org.w3c.dom.Node;

class SignaturePropertyImpl extends XMLStructureImpl implements SignatureProperty {

    /**
     * Internal copy of the caller's content, never exposed except through an unmodifiable view.
     */
    List<XMLStructure> content;
    private String target;
    private String id;

    // Constructor

    SignaturePropertyImpl(AlgorithmFactory afactory, List content, String target, String id) {
        super(afactory);
        // Content is checked before target, so an empty list with a null target throws
        // IllegalArgumentException, not NullPointerException.
        if (content.size() == 0) {
            throw new IllegalArgumentException("No content");
        }

        this.content = new ArrayList<XMLStructure>(content.size());
        for (Iterator i = content.iterator(); i.hasNext();) {
            // Any entry that is not an XMLStructure throws ClassCastException during the copy.
            this.content.add((XMLStructure)i.next());
        }
        // Rejecting a null target here is what lets equals and hashCode call target methods
        // without a null check.
        if (target == null) {
            throw new NullPointerException("The target must not be null.");
        }
        this.target = target;
        this.id = id;
    }

    public String getTarget() {
        return target;
    }

    public String getId() {
        return id;
    }

    public List getContent() {
        return Collections.unmodifiableList(content);
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof SignatureProperty)) {
            return false;
        }
        SignatureProperty osp = (SignatureProperty)o;

        boolean idEqual = id == null ? osp.getId() == null
            : id.equals(osp.getId());
        boolean contentEqual = equalsContent(osp.getContent());
        // The target is non-null by construction, so a null target on the other side simply yields
        // false.
        boolean targetEqual = target.equals(osp.getTarget());

        return (contentEqual && targetEqual && idEqual);
    }

    public int hashCode() {
        int result = 17;
        if (id != null) {
            result = 31 * result + id.hashCode();
        }

        // Example without an id: result = 31 * 17 + target hash, then 31 * that + content hash.
        result = 31 * result + target.hashCode();
        result = 31 * result + content.hashCode();

        return result;
    }

    // DOM content is compared by node structure, anything else by equals()
    private boolean equalsContent(List<XMLStructure> xstructs) {
        // A length mismatch returns false at once; otherwise entries are matched pairwise by
        // index.
        int length = xstructs.size();
        if (content.size() != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            XMLStructure xstruct1 = xstructs.get(i);
            XMLStructure xstruct2 = content.get(i);
            // The branch is chosen by the other object's entry. If it is a DOMStructure, ours must
            // be one too. If it is not, our entry's equals decides, even when our entry wraps DOM.
            if (xstruct1 instanceof DOMStructure) {
                if (!(xstruct2 instanceof DOMStructure)) {
                    return false;
                }
                Node n1 = ((DOMStructure)xstruct1).getNode();
                Node n2 = ((DOMStructure)xstruct2).getNode();
                // The nodes are matched by structure rather than identity, so two separately
                // parsed but identical elements count as equal.
                if (!DOMUtil.nodesEqual(n2, n1)) {
                    return false;
                }
            } else {     // javax.xml.crypto.XMLStructure
                if (!xstruct2.equals(xstruct1)) {
                    return false;
                }
            }
        }
        return true;
    }

}
