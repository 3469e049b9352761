/*
 * Implements the XPath Filter 2.0 transform: it writes and reads xf:XPath parameter elements and
 * filters an input node-set through a chain of intersect, subtract and union XPath results. One of
 * the init methods must run first, because marshalParams and transform both read the spec it
 * stores. transform turns the input into a node-set and evaluates every XPath once against the
 * owning document. It then keeps each input node whose membership passes the filter chain, in
 * input order. Expressions reach here() through the function table that the static initializer
 * sets up.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import com.ibm.xml.crypto.dsig.Constants;
import com.ibm.xml.crypto.dsig.dom.DOMUtil;
import com.ibm.xml.crypto.dsig.dom.Marshalling;
import com.ibm.xml.crypto.dsig.dom.NodeSetDataImpl;
import com.ibm.xml.crypto.dsig.dom.Unmarshalling;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.InvalidAlgorithmParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;

import org.apache.xml.utils.PrefixResolver;
import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.Expression;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.compiler.FunctionTable;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.NodeIterator;

/**
 * XPath Filter 2.0 Transform ({@link javax.xml.crypto.dsig.Transform#XPATH2 XPATH2}) Implementation. 
 */

public class XPath2Transformer extends TransformBase implements Constants {
    
	/**
	 * Table passed to every compiled XPath. It stays null when here() went into the shared table
	 * through the static installFunction form, or when both attempts fail before it is assigned;
	 * otherwise it holds the fresh FunctionTable created by fixupFunctionTable.
	 */
	private static FunctionTable m_functionTable = null;
	static {fixupFunctionTable();}
	
	/**
	 * Leaves spec unset; marshalParams throws MarshalException until one of the init methods has
	 * stored a spec.
	 */
	public XPath2Transformer() {}
	/**
     * Initializes this <code>Transform</code> with the specified 
     * parameters. The parameters must be an instance of 
     * {@link javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec}.
     *
     * @param params the parameters
     * @throws InvalidAlgorithmParameterException if <code>params</code> is
     *    not an instance of 
     *    {@link javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec}
     *    or has no XPath
     */

    public void init(TransformParameterSpec params) throws InvalidAlgorithmParameterException  {
        if ((params == null) || !(params instanceof XPathFilter2ParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Need an XPathFilter2ParameterSpec instance");  
        }
        // spec is the shared state read later by marshalParams and transform.
        this.spec = params;
        // At least one XPath is required, as the Javadoc states.
        if (((XPathFilter2ParameterSpec) spec).getXPathList().size() <= 0) {
            throw new InvalidAlgorithmParameterException(
                    "XPathFilter2ParameterSpec must have one or more XPath.");
        }
    }

    /**
     * Appends one <code>XPath</code> element per XPath of the parameters to the parent element.
     */

    public void marshalParams(XMLStructure parent, XMLCryptoContext context) throws MarshalException {
        if (parent == null) {
            throw new NullPointerException();
        }
 
        if (!(parent instanceof DOMStructure)) {
            throw new ClassCastException("parent must be of type DOMStructure.");
        }
        
        // The DOMStructure must wrap an Element, or this cast fails.
        Element ptElem = (Element)((DOMStructure) parent).getNode();
        
        if (spec == null) {
            throw new MarshalException("Invalid state: no param"); 
        }

        // One element per XPathType, appended in list order. transform later walks the child
        // elements in the same order and pairs the n-th element with the n-th XPathType.
        for(Iterator it = ((XPathFilter2ParameterSpec) spec).getXPathList().iterator(); it.hasNext();) {
            ptElem.appendChild(marshalXPath2((DOMCryptoContext) context, ptElem.getOwnerDocument(), (XPathType) it.next()));
        }
    }

    /**
     * Builds one xf:XPath element with its namespace declarations, its Filter attribute and the
     * expression as text content. A filter other than the three known ones raises
     * MarshalException.
     */
    private Node marshalXPath2(DOMCryptoContext dcc, Document ownerDoc, XPathType xpathType) throws MarshalException {
    	        
        Map nsMap = xpathType.getNamespaceMap();
        Element xpathElem = null;
        
        // With no namespace map, the element comes from Marshalling.createElement and no map
        // declarations are written.
        if (nsMap == null) { // default prefix, no namespace definition
            xpathElem = Marshalling.createElement(dcc, ownerDoc, "http://www.w3.org/2002/06/xmldsig-filter2", "XPath", true); 
        } else {
            // Asks TransformUtil.getAvailablePrefix for a prefix for the filter namespace, with xf
            // preferred and the map's prefixes taken into account.
            String dsPrefix = TransformUtil.getAvailablePrefix(dcc, "http://www.w3.org/2002/06/xmldsig-filter2", "xf", nsMap); 
            
            xpathElem = ownerDoc.createElementNS("http://www.w3.org/2002/06/xmldsig-filter2", 
                    (dsPrefix.length() == 0) ? "XPath" : dsPrefix + ":" + "XPath");
            
            // An empty prefix makes the filter namespace the default one (xmlns=...); otherwise
            // xmlns:prefix is declared on the element itself.
            xpathElem.setAttributeNS("http://www.w3.org/2000/xmlns/", (dsPrefix.length() == 0) ? "xmlns" : "xmlns:" + dsPrefix, "http://www.w3.org/2002/06/xmldsig-filter2");
            
            // Each map entry becomes a namespace declaration on the element, and an empty key
            // declares the default namespace. For example, {"": "urn:a", "p": "urn:b"} gives
            // xmlns="urn:a" and xmlns:p="urn:b".
            for (Iterator it =  nsMap.keySet().iterator(); it.hasNext();) {
                String prefix = (String) it.next();
                xpathElem.setAttributeNS("http://www.w3.org/2000/xmlns/", (prefix.length() == 0) ? "xmlns" : "xmlns:" + prefix, (String) nsMap.get(prefix));
            }
        }

        String filterVal;
	    XPathType.Filter filter = xpathType.getFilter();
	    
	    // Maps the filter to the exact lowercase value that init(XMLStructure) accepts back.
	    if (XPathType.Filter.INTERSECT.equals(filter)) { 
	        filterVal = "intersect";
	    } else if (XPathType.Filter.SUBTRACT.equals(filter)) { 
	        filterVal = "subtract";
	    } else if (XPathType.Filter.UNION.equals(filter)) {
	        filterVal = "union";
	    } else {
            throw new MarshalException("Internal Error: Unknown filter type: " + filter);
	    }

        // Filter is an unqualified attribute, so it is set with a null namespace.
        xpathElem.setAttributeNS(null, "Filter", filterVal);

        // The expression is stored as the element's text content, which init(XMLStructure) reads
        // back through Unmarshalling.getStringValue.
        Text xn = ownerDoc.createTextNode(xpathType.getExpression()); 
        xpathElem.appendChild(xn);
        return xpathElem;
    }
    
    /**
     * Initializes this <code>Transform</code> from the <code>XPath</code> child elements
     * of the given structure.
     * <p>
     * This method constructs a {@link javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec} 
     * from the contents of <code>params</code> and then calls the
     * {@link #init(javax.xml.crypto.dsig.spec.TransformParameterSpec)}
     * method.
     *
     * @param params the parameters to be used for initializing this <code>Transform</code>.
     * @throws InvalidAlgorithmParameterException if <code>params</code> has no or unsupported
     *    child elements or an unsupported filter type.
     */
    public void init(XMLStructure params, XMLCryptoContext context) throws InvalidAlgorithmParameterException {
        if (params == null) {
            throw new NullPointerException("XMLStructure must not be null.");
        }
        
        // Only a DOMStructure wrapping an Element is supported; anything else fails here with
        // ClassCastException.
        Element txElem = (Element) ((DOMStructure) params).getNode();
        LinkedList xpathTypes = null;
        LinkedList xpathElems = null;
        
        try {
        
            // A transform element that Unmarshalling.confirmEmpty reports as empty is rejected
            // before any child is examined.
            if (Unmarshalling.confirmEmpty(txElem)) {
                throw new InvalidAlgorithmParameterException("XPath2 Transform " +
                        "must have one  or more <xf:XPath> elements.");
            }
        
            Element ne = null;
        
            // Walks every child. Nodes that Unmarshalling.isIgnorableNode flags are skipped, and
            // any other node must be an XPath element in the filter namespace.
            for(Node nd = DOMUtil.getFirstChild2(txElem); nd != null; nd = DOMUtil.getNextSibling2(nd)) {
            
                if (Unmarshalling.isIgnorableNode(nd)) continue;
            
                if ((nd.getNodeType() != Node.ELEMENT_NODE) || !"http://www.w3.org/2002/06/xmldsig-filter2".equals(nd.getNamespaceURI()) ||
                        !"XPath".equals(nd.getLocalName())) {
                    throw new InvalidAlgorithmParameterException("XPath2 transform does not support specified node: " + nd.getNodeName());
                }
            
                // get the XPath filter type
                ne = (Element)nd;
                // getAttribute yields an empty string when Filter is missing, which matches none
                // of the three values and is rejected. Matching is case-sensitive, so "Union" is
                // rejected as well.
                String filterType = ne.getAttribute("Filter");
                XPathType.Filter filter = null;

                if ("intersect".equals(filterType)) {
                    filter = XPathType.Filter.INTERSECT;
                } else if ("subtract".equals(filterType)) {
                    filter = XPathType.Filter.SUBTRACT;
                } else if ("union".equals(filterType)) {
                    filter = XPathType.Filter.UNION;
                } else {
                    throw new InvalidAlgorithmParameterException("XPath2 transform does not support the specified filter type: " + filterType);
                }
            
                // The expression is the element's text, and the prefix map is built from the
                // element by TransformUtil.makePrefixMap so that eval can resolve prefixes from
                // it.
                XPathType xpathType = new XPathType(Unmarshalling.getStringValue(nd), filter, TransformUtil.makePrefixMap(nd));
            
                // The lists are created on the first XPath element found.
                if (xpathTypes == null) {
                    xpathTypes = new LinkedList();
                }
            
                xpathTypes.add(xpathType);

                if (xpathElems == null) {
                    xpathElems = new LinkedList();
                }
            
                xpathElems.add(nd);
            }
        } catch (MarshalException ex) {
		    // A MarshalException from the helpers is rethrown with only its message kept.
		    throw new InvalidAlgorithmParameterException(ex.getMessage());
		}
        
        // The collected list goes through init(TransformParameterSpec), which stores it as spec.
        init(new XPathFilter2ParameterSpec(xpathTypes)); 
    }
    
    /**
     * @param input input data
     * @param context transform context
     * @return output data
     * 
     */
    public Data transform(Data input, XMLCryptoContext context) throws TransformException {
        if (input == null) {
            throw new NullPointerException("The Data parameter is null.");
        } 
        
        NodeSetData nsd = null;
        try {
            // Any failure to turn the input into a node-set, whatever its data type, is wrapped in
            // TransformException.
            nsd = toNodeSet(input, context);
        } catch (Exception e) {
            throw new TransformException(e);
        }

	    // iterate the node set and maintain a lead node
	    // use each of the XPathType to evaluate the lead (u or i) or/and the node (s)
	    // return a boolean by using the filter
	
    	Iterator iter = nsd.iterator();
    	
    	// An empty input gives an empty result over the already exhausted iterator, and no XPath
    	// is evaluated.
    	if (!iter.hasNext()) {
    	    return new NodeSetDataImpl(iter);
    	}
    	
    	// The first input node is also used to find the document that every XPath is evaluated
    	// against.
    	Node lead = (Node) iter.next();   // lead node
        
        // Obtain a Context Node
        Document doc = (lead instanceof Document) ? (Document) lead : lead.getOwnerDocument();
        
    	List xpathTypes = ((XPathFilter2ParameterSpec) spec).getXPathList();  	
    	// Slot 0 holds the implicit starting set and slots 1..n hold the results of the n XPaths,
    	// so both arrays are one longer than the XPath list; two XPaths give arrays of length 3.
    	List[] nodeLists = new List[xpathTypes.size() + 1];
    	XPathType.Filter[] filters = new XPathType.Filter[nodeLists.length];
    	
    	// As the note says, the document node stands for the whole document. It is the first UNION
    	// set, which later intersect and subtract steps narrow.
    	nodeLists[0] = Collections.singletonList(doc);  // the whole document as union
    	filters[0] = XPathType.Filter.UNION;
    	
    	int pos = 1;
    	Iterator vals = xpathTypes.iterator();
    	// xpathElem starts at the first element child of the inherited node field and moves one
    	// element per XPathType. Each expression therefore gets the XPath element at the same
    	// position as its context and prefix source.
    	Element xpathElem = DOMUtil.getFirstChildElement(node);
    	
    	while (vals.hasNext()) {
    	    XPathType xpathType = (XPathType) vals.next();    	
        	// Each XPath is evaluated once against the document, not once per input node; contain
        	// then tests its selected nodes for each input node.
        	nodeLists[pos] = eval(xpathType, xpathElem, doc, context);
        	filters[pos] = xpathType.getFilter();
        	pos++;
        	
            xpathElem = DOMUtil.getNextElement(xpathElem);
        }
 
        List resultNodes = new LinkedList();
 
        // Visits each input node exactly once, starting with the lead taken above.
        while (true) {
            
            // A node is kept if some UNION set i contains it, every later INTERSECT set contains
            // it and no later SUBTRACT set does. Example: filters [UNION doc, SUBTRACT B, UNION C]
            // and a node in both B and C. At i=0 the SUBTRACT at j=1 fails, but at i=2 the UNION C
            // contains it with no later steps, so it is kept.
            main: for (int i = 0; i < filters.length; i++) {
                if (filters[i] == XPathType.Filter.UNION && contain(nodeLists[i], lead)) {

		            boolean result = true;
                    // Later UNION entries are skipped here; the outer loop tries each of them as a
                    // starting point of its own.
                    for (int j = i + 1; j < filters.length; j++) {
                        if (filters[j].equals(XPathType.Filter.UNION)) {
                            continue;
                        } else if (filters[j].equals(XPathType.Filter.INTERSECT)) {
                            if (!contain(nodeLists[j], lead)) {
                                result = false;
                                break;
                            }   
                        } else if (filters[j].equals(XPathType.Filter.SUBTRACT)) {
                            if (contain(nodeLists[j], lead)) {
                                result = false;
                                break;
                            }
                        }
                    }
                    
                    if (result) {
                        resultNodes.add(lead);
                        // Leaving the labelled loop adds a kept node only once, even when later
                        // UNION sets also hold it.
                        break main;
                    }        		      
                }    
            }

            if (iter.hasNext()) {
                lead = (Node) iter.next();          
            } else {
                break; 
            }                		 
		}
 
	    // Kept nodes stay in input order, since they were appended as the input was iterated.
	    return new NodeSetDataImpl(new TransformUtil.ListIterator(resultNodes));
	}

    /*
     * Is the node contained(or the same) by the list of nodes.
     */
    private static boolean contain(List nl, Node node) {   
        // Linear scan that matches on identity or on TransformUtil.isAncestorOrSelf(node, aNode),
        // so each call costs time in proportion to the list size.
        for (Iterator iter = nl.iterator(); iter.hasNext();) {
        	Node aNode = (Node) iter.next();
        	
	    	if (aNode == node || TransformUtil.isAncestorOrSelf(node, aNode)) {
	    	    return true; // find it
	    	}
	    }
	    
    	return false;   // can't find it	    
    }
    
    /*
     * Evaluates the expression of the XPath Type object against the document
     * and returns the selected nodes.
     */
    private static List eval(XPathType xpathType, Node xpathElem, Document ctxt, XMLCryptoContext context) throws TransformException {
        
        // The XPath context is built from the XPath element and the DOM crypto context by
        // XPathUtil.createContext.
        XPathContext xpathSupport = XPathUtil.createContext(xpathElem, (DOMCryptoContext)context);
        
        // Resolve prefixes from the namespace map, or else from the XPath element
        Map nsMap = xpathType.getNamespaceMap();
        // A non-empty namespace map resolves prefixes; an empty map falls back to the namespace
        // declarations in scope at the XPath element.
        Object resolver = (nsMap.size() > 0) ? (Object) new XPathUtil.MapPrefixResolver(nsMap) : (Object) new PrefixResolverDefault(xpathElem);
                   
        NodeIterator it = null;
        try {
            // The expression is compiled for SELECT with the function table from
            // fixupFunctionTable, then run with the document ctxt as context node.
            XPath xpath = new XPath(xpathType.getExpression(), null, (PrefixResolver) resolver, XPath.SELECT, null, m_functionTable);
            XObject result = xpath.execute(xpathSupport, ctxt, (PrefixResolver) resolver);
            
            // Only a node-set is accepted. Any other result, such as a boolean from count(//x) >
            // 0, raises XMLSignatureException, which the catch wraps in TransformException
            // together with compile and evaluation errors.
            if (result.getType() != XObject.CLASS_NODESET) {
                throw new XMLSignatureException("The result of xpath evaluation for '" + 
                        xpathType.getExpression() + "' is not a nodeset: " + result.getTypeString());
            }

            it = result.nodeset();
        } catch (Exception ex) {
            throw new TransformException(ex);
        }

        List resultNodes = new ArrayList();
        Node node;
        
        // The node iterator is drained into a list so that contain can scan it again for every
        // input node.
        while ((node = it.nextNode()) != null) {
            resultNodes.add(node);
        }
        
        return resultNodes;
    }

    /*
     * Installs the here() function into the XPath function table.
     */
    private static void fixupFunctionTable() {
        // Try the static installFunction(String, Expression) first
        boolean installed = false;
        // Every Throwable is swallowed in both attempts, so class initialization never fails here;
        // here() is then simply not registered.
        try {
            // Reflection looks for a static installFunction(String, Expression); if found, here()
            // goes into the shared table and m_functionTable stays null.
            Class parameterTypes[] = new Class[]{String.class, Expression.class};
            Method m = FunctionTable.class.getMethod("installFunction", parameterTypes);
            if ((m.getModifiers() & Modifier.STATIC) != 0) {
                Object args[] = new Object[]{"here", new XPathUtil.FuncHere()};
                m.invoke(null, args);
                installed = true;
            }
        } catch (Throwable e) {}

        // Otherwise install it on a private FunctionTable instance
        // through installFunction(String, Class).
        if (!installed) {
            try {
                // Otherwise a private FunctionTable gets here() registered by class through
                // installFunction(String, Class). It is assigned before the lookup, so it stays
                // set even if that call fails.
                m_functionTable = new FunctionTable();
                Class parameterTypes[] = new Class[]{String.class, Class.class};
                Method m = 
                    FunctionTable.class.getMethod("installFunction", parameterTypes);
                Object args[] = new Object[]{"here", XPathUtil.FuncHere.class};
                m.invoke(m_functionTable, args);
                installed = true;
            } catch (Throwable e) {}
        }
    }
}
