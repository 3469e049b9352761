/*
 * Holds a non-empty list of signature properties and an optional id, copied from the caller at
 * construction and exposed through a read-only view. Equality and hashing cover both the list and
 * the id.
 */
package com.ibm.xml.crypto.dsig.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;

class SignaturePropertiesImpl extends XMLStructureImpl implements SignatureProperties {

    List content;
    private String id;

    // Constructor

    SignaturePropertiesImpl(AlgorithmFactory afactory, List content, String id) {
        super(afactory);
        // An empty list is rejected here, and a null list fails with NullPointerException on
        // size().
        if (content.size() == 0) {
            throw new IllegalArgumentException("No content");
        }

        this.content = new ArrayList(content.size());
        // Each element is cast while it is copied, so a non-SignatureProperty entry throws
        // ClassCastException before the object exists. Later changes to the caller's list do not
        // reach this copy.
        for (Iterator i = content.iterator(); i.hasNext();) {
            this.content.add((SignatureProperty)i.next());
        }
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List getProperties() {
        // Callers get a read-only view of the internal copy, not the copy itself.
        return Collections.unmodifiableList(content);
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof SignatureProperties)) {
            return false;
        }
        SignatureProperties osp = (SignatureProperties)o;

        // List.equals matches elements pairwise in order, so the same properties in a different
        // order are unequal.
        boolean contentEqual = content.equals(osp.getProperties());
        // A null id matches only another null id.
        boolean idEqual = id == null ? osp.getId() == null
            : id.equals(osp.getId());

        return (contentEqual && idEqual);
    }

    public int hashCode() {
        int result = 17;
        // A null id adds nothing, leaving the hash at 527 + content hash.
        if (id != null) {
            result = 31 * result + id.hashCode();
        }

        result = 31 * result + content.hashCode();

        return result;
    }

}
