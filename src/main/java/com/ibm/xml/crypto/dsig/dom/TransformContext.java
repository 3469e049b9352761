/*
 * Carries the state for one transform pass: the algorithm factory, whether any transform in the
 * list is XPath or XPath2 filtering, and the extra declarations that TransformUtil.fixTree added
 * to the tree. mightFixTree acts only when XPath is present, and it undoes any earlier fix before
 * applying a new one. mightCleanTree reverts the pending fix.
 */
package com.ibm.xml.crypto.dsig.dom;

import com.ibm.xml.crypto.dsig.dom.transform.TransformUtil;

import java.util.List;
import java.util.Vector;

import javax.xml.crypto.dsig.Transform;

import org.w3c.dom.Node;

public final class TransformContext {

    public AlgorithmFactory afactory;
    public Vector          extraDecls;
    public boolean         hasXPath;

    // Constructor

    public TransformContext(AlgorithmFactory afactory, List transforms) {
        this.afactory = afactory;
        this.extraDecls = null;
        this.hasXPath = false;
        // A null list counts as empty and leaves hasXPath false. The loop stops at the first XPath
        // transform found.
        for (int i=0; i<(transforms == null ? 0 : transforms.size()); i++) {
            Transform transform = (Transform)transforms.get(i);
            if (transform.getAlgorithm().equals(Transform.XPATH) || transform.getAlgorithm().equals(Transform.XPATH2)) {
                this.hasXPath = true;
                break;
            }
        }
    }

    public void mightFixTree(Node start) {
        if (!hasXPath) {
            return;
        }
        // Any previous fix is undone first, so declarations from two fixes never pile up.
        mightCleanTree();
        extraDecls = TransformUtil.fixTree(start);
    }

    public void mightCleanTree() {
        if (extraDecls != null) {
            TransformUtil.cleanTree(extraDecls);
            // Clearing the field makes a second clean call do nothing.
            extraDecls = null;
        }
    }

}
