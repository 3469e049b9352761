package com.ibm.xml.crypto.dsig.dom;

import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class to provide utility functions to deal with
 * W3C DOM data objects.
 */
public class DOMUtil {

    /** can't create this class */
    private DOMUtil() { }

    /**
     * Return the first previous sibling of this node.  Entity reference
     * nodes are descended into; empty ones are skipped.
     *
     * @param node The initial node from where to start
     */
    public static Node getPreviousSibling2(Node node) {
        // Walks backwards as if the contents of entity references were inlined among their
        // siblings.
        Node sibling = node.getPreviousSibling();
        if (sibling == null) {
            Node parent = node.getParentNode();
            if (parent == null) {
                return null;
            }
            // When the start node is the first child of an entity reference, the search continues
            // before the reference itself. Any other parent ends the search with null.
            if (parent.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
                sibling = getPreviousSibling2(parent);
            }
            return sibling;
        }
        // Enters an entity reference from its end, because the walk goes backwards.
        while (sibling.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
            Node tmp = sibling.getLastChild();
            if (tmp == null) {
                // An empty entity reference is skipped by searching again from before it.
                return getPreviousSibling2(sibling);
            }
            sibling = tmp;
        }
        return sibling;    
    }

    /**
     * Return the next following sibling of this node.  Entity reference
     * nodes are descended into; empty ones are skipped.
     *
     * @param node The initial node from where to start
     */
    public static Node getNextSibling2(Node node) {
        // Mirror of getPreviousSibling2, walking forwards and entering entity references from
        // their first child.
        Node sibling = node.getNextSibling();
        if (sibling == null) {
            Node parent = node.getParentNode();
            if (parent == null) {
                return null;
            }
            if (parent.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
                sibling = getNextSibling2(parent);
            }
            return sibling;
        }
        while (sibling.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
            Node tmp = sibling.getFirstChild();
            if (tmp == null) {
                return getNextSibling2(sibling);
            }
            sibling = tmp;
        }
        return sibling;    
    }

    /**
     * Return the first child node of a node, looking through entity references.
     *
     * @param node The initial node from where to start
     */
    public static Node getFirstChild2(Node node) {
        Node child = node.getFirstChild();
        // Descends through nested entity references to the first real node.
        while (child != null && child.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
            Node tmp = child.getFirstChild();
            if (tmp == null) {
                // An empty entity reference falls through to the next sibling. getNextSibling2
                // already resolves references, so the loop stops here.
                child = getNextSibling2(child);
                break;
            }
            child = tmp;
        }
        return child;    
    }
    
    /**
     * Return the last child node of a node, looking through entity references.
     *
     * @param node The initial node from where to start
     */
    public static Node getLastChild2(Node node) {
        Node child = node.getLastChild();
        while (child != null && child.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
            Node tmp = child.getLastChild();
            if (tmp == null) {
                // An empty entity reference falls back to the previous sibling, which is already
                // resolved by getPreviousSibling2.
                child = getPreviousSibling2(child);
                break;
            }
            child = tmp;
        }
        return child;    
    }
    
    /**
     * Returns null when the node has no element child, looking through entity references.
     */
    public static Element getFirstChildElement(Node node) {
    	Node child = getFirstChild2(node);
        while (child != null && child.getNodeType() != Node.ELEMENT_NODE) {
        	child = getNextSibling2(child);
        }
        return (Element) child;
    }
  
    /**
     * The start node itself is never returned. Returns null if no later element exists.
     */
    public static Element getNextElement(Node el) {  
        Node nd = el;
        while ((nd = getNextSibling2(nd)) != null)
            if (nd.getNodeType() == Node.ELEMENT_NODE)
            	break;
        return (Element)nd;
    }
    
    
	public static final void removeAllChildren(Node root) {
		while (root.hasChildNodes()) {
			// Always removes the current first child until none are left.
			root.removeChild(root.getFirstChild());
		}
	}

    /**
     * Checks if two DOM Nodes are equal.
     *
     * @param a the first DOM Node
     * @param b the second DOM Node
     */
    public static boolean nodesEqual(Node a, Node b) {
	if (a == b) return true;
	// Only identity and node type are compared. Two distinct nodes of the same type count as
	// equal.
	if (a.getNodeType() != b.getNodeType()) {
	    return false;
	}

	// TODO: do more thorough check
	return true;
    }

    /**
     * Checks if two AlgorithmParameterSpec objects are equal. 
     *
     * @param spec1 the first parameter spec
     * @param spec2 the second parameter spec
     * @return <code>true</code> if spec1 and spec2 are equal; <code>false</code>
     * otherwise
     */
    public static boolean paramsEqual(AlgorithmParameterSpec spec1,
	AlgorithmParameterSpec spec2) 
    {
	// Covers the same instance, and also both specs being null.
	if (spec1 == spec2)
	    return true;

	// Each known spec type is compared field by field only when both sides have that type. A null
	// on one side fails every instanceof check.
	if (spec1 instanceof XPathFilter2ParameterSpec && 
	    spec2 instanceof XPathFilter2ParameterSpec) {
	    return paramsEqual((XPathFilter2ParameterSpec) spec1, 
		(XPathFilter2ParameterSpec) spec2);
	}

	if (spec1 instanceof ExcC14NParameterSpec &&
	    spec2 instanceof ExcC14NParameterSpec) {
	    return paramsEqual((ExcC14NParameterSpec) spec1, 
		(ExcC14NParameterSpec) spec2);
	}

	if (spec1 instanceof XPathFilterParameterSpec &&
	    spec2 instanceof XPathFilterParameterSpec) {
	    return paramsEqual((XPathFilterParameterSpec) spec1, 
		(XPathFilterParameterSpec) spec2);
	}

	if (spec1 instanceof XSLTTransformParameterSpec &&
	    spec2 instanceof XSLTTransformParameterSpec) {
	    return paramsEqual((XSLTTransformParameterSpec) spec1, 
		(XSLTTransformParameterSpec) spec2);
	}

	// Mixed types and unsupported spec types are never equal.
	return false;
    }

    private static boolean paramsEqual(XPathFilter2ParameterSpec spec1, 
	XPathFilter2ParameterSpec spec2) 
    {
	List list1 = spec1.getXPathList();
	List list2 = spec2.getXPathList();
	int size = list1.size();
	if (size != list2.size()) {
	    return false;
	}
	// Order matters: the lists must match element by element.
	for (int i = 0; i < size; i++) {
            XPathType xpath1 = (XPathType) list1.get(i);
            XPathType xpath2 = (XPathType) list2.get(i);
            // Filter is compared by reference, so equal filters must be the same constant.
            if (!xpath1.getExpression().equals(xpath2.getExpression()) ||
                !xpath1.getNamespaceMap().equals(xpath2.getNamespaceMap()) ||
                xpath1.getFilter() != xpath2.getFilter()) {
                return false;
            }
	}
	return true;
    }

    private static boolean paramsEqual(ExcC14NParameterSpec spec1, ExcC14NParameterSpec spec2) {
	// Prefix lists are compared with List.equals, so order matters.
	return spec1.getPrefixList().equals(spec2.getPrefixList());
    }

    private static boolean paramsEqual(XPathFilterParameterSpec spec1,
    													XPathFilterParameterSpec spec2) {
    	boolean result = spec1.getXPath().equals(spec2.getXPath());
    	result = result && spec1.getNamespaceMap().equals(spec2.getNamespaceMap());
    	return result;
    }

    private static boolean paramsEqual(XSLTTransformParameterSpec spec1,
	XSLTTransformParameterSpec spec2) 
    {
	XMLStructure stylesheet = spec2.getStylesheet();
	// Both stylesheets must be DOMStructure. Any other stylesheet type makes the specs unequal,
	// even when it is the same object.
	if (!(stylesheet instanceof DOMStructure)) {
	    return false;
	}
	Node node2 = ((DOMStructure)stylesheet).getNode();
	stylesheet = spec1.getStylesheet();
	if (!(stylesheet instanceof DOMStructure)) {
	    return false;
	}
	Node node1 = ((DOMStructure)stylesheet).getNode();
	return nodesEqual(node1, node2);
    }
}
