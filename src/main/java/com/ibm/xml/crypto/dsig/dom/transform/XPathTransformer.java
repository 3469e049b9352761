/*
 * Implements the XPath Filtering transform: it writes and reads a single ds:XPath parameter
 * element and keeps each input node for which the expression evaluates to true. One of the init
 * methods must run first, because marshalParams and transform read the spec it stores. transform
 * compiles the expression once, evaluates it per input node with that node as context, and returns
 * the kept nodes in input order. here() is made available through the same static function-table
 * setup as the XPath Filter 2.0 transform.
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
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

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

/**
 * XPath Filtering Transform ({@link javax.xml.crypto.dsig.Transform#XPATH XPATH}) Implementation. 
 */

public class XPathTransformer extends TransformBase implements Constants {
  
    /**
     * Same role as in XPath2Transformer: null when here() went into the shared table, otherwise
     * the private table created by fixupFunctionTable.
     */
    private static FunctionTable m_functionTable = null;
    static {fixupFunctionTable();}
    
    /**
     * spec stays null until init runs; marshalParams throws MarshalException in that state.
     */
    public XPathTransformer() {
        spec = null;
    }

    /**
     * Initializes this <code>Transform</code> with the specified 
     * parameters. The parameters must be an instance of 
     * {@link javax.xml.crypto.dsig.spec.XPathFilterParameterSpec}.
     *
     * @param params the parameters
     * @throws InvalidAlgorithmParameterException if <code>params</code> is
     *    not an instance of 
     *    {@link javax.xml.crypto.dsig.spec.XPathFilterParameterSpec}
     */
    
    public void init(TransformParameterSpec params) throws InvalidAlgorithmParameterException {
    	if (params == null || !(params instanceof XPathFilterParameterSpec)) {
    		throw new InvalidAlgorithmParameterException("Need an XPathFilterParameterSpec instance");
    	}

    	// The expression itself is not checked here; errors in it surface when transform compiles
    	// it.
    	this.spec = params;
    }

    public void marshalParams(XMLStructure parent, XMLCryptoContext context) throws MarshalException {
        if (parent == null) {
            throw new NullPointerException();
        }
 
        if (!(parent instanceof DOMStructure)) {
            throw new ClassCastException("parent must be of type DOMStructure.");
        }
        
        Element ptElem = (Element)((DOMStructure) parent).getNode();
        DOMCryptoContext dcc = (DOMCryptoContext) context;
        
        if (spec == null) {
            throw new MarshalException("Invalid state: no param"); 
        }

        XPathFilterParameterSpec xpathFilter = (XPathFilterParameterSpec) spec;
        // Exactly one XPath element is appended for the spec's single expression.
        ptElem.appendChild(marshalXPath(dcc, ptElem.getOwnerDocument(), xpathFilter));
    }

    private Node marshalXPath(DOMCryptoContext dcc, Document ownerDoc, XPathFilterParameterSpec xpathFilter) throws MarshalException {
        Element xpathElem = null;
         
        Map nsMap = xpathFilter.getNamespaceMap();
        
        // An empty map is handled like a missing one, so no prefix is chosen and no map entries
        // are declared.
        if (nsMap == null || nsMap.size() == 0) { // default prefix, no namespace definition
            xpathElem = Marshalling.createElement(dcc, ownerDoc, "http://www.w3.org/2000/09/xmldsig#", "XPath", false); 
        } else {
            // When there are namespaces to declare, a prefix for the signature namespace is chosen
            // with ds preferred. It is declared on the element, followed by one declaration per
            // map entry, with an empty key declaring the default namespace.
            String dsPrefix = TransformUtil.getAvailablePrefix(dcc, "http://www.w3.org/2000/09/xmldsig#", "ds", nsMap); 
            
            xpathElem = ownerDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#", 
                    (dsPrefix.length() == 0) ? "XPath" : dsPrefix + ":" + "XPath");
            
            xpathElem.setAttributeNS("http://www.w3.org/2000/xmlns/", (dsPrefix.length() == 0) ? "xmlns" : "xmlns:" + dsPrefix, "http://www.w3.org/2000/09/xmldsig#");
            
            for (Iterator it =  nsMap.keySet().iterator(); it.hasNext();) {
                String prefix = (String) it.next();
                xpathElem.setAttributeNS("http://www.w3.org/2000/xmlns/", (prefix.length() == 0) ? "xmlns" : "xmlns:" + prefix, (String) nsMap.get(prefix));
            }
            
        }

        // The expression becomes the element's text, which init(XMLStructure) reads back through
        // Unmarshalling.getStringValue.
        Text xn = ownerDoc.createTextNode(xpathFilter.getXPath()); 
        xpathElem.appendChild(xn);
        return xpathElem;
    }

    public void init(XMLStructure params, XMLCryptoContext context) throws InvalidAlgorithmParameterException {
        if (params == null) {
            throw new NullPointerException("XMLStructure must not be null.");
        }
        XPathFilterParameterSpec xpathFilter = null;
        Node xpathElem = null;
        
        Element tElem = null;
        // A Document is accepted and its document element used; any other node must be an Element,
        // or the cast fails.
        if (((DOMStructure) params).getNode() instanceof Document) {
        	tElem = ((Document) ((DOMStructure) params).getNode()).getDocumentElement();
        } else {
        	tElem = (Element) ((DOMStructure) params).getNode();
        }
        
        try {
            // Every non-ignorable child must be ds:XPath. A non-element child and an element of
            // another name get separate messages.
            for(Node nd = DOMUtil.getFirstChild2(tElem); nd != null; nd = DOMUtil.getNextSibling2(nd)) {
    		
			    if (Unmarshalling.isIgnorableNode(nd)) continue;
    		
			    if (nd.getNodeType() != Node.ELEMENT_NODE) {
				    throw new InvalidAlgorithmParameterException("XPath Filter does not support specified node: " + nd.getNodeName());
			    } else if (!"http://www.w3.org/2000/09/xmldsig#".equals(nd.getNamespaceURI()) || !"XPath".equals(nd.getLocalName())) {
				    throw new InvalidAlgorithmParameterException("XPath Filter does not support specified parameter element: " + nd.getNodeName());
			    }
    		
			    // Only one ds:XPath is allowed; a second one is rejected rather than replacing the
			    // first.
			    if (xpathElem != null) {
			    	throw new InvalidAlgorithmParameterException("<ds:XPath> element is already processed.");
			    }
    		
			    xpathElem = nd;
		    }
            // The spec takes the element's text as the expression and a prefix map built from the
            // element by TransformUtil.makePrefixMap.
            xpathFilter = new XPathFilterParameterSpec(Unmarshalling.getStringValue(xpathElem), TransformUtil.makePrefixMap(xpathElem));
        } catch (MarshalException ex) {
            // A MarshalException from the helpers becomes InvalidAlgorithmParameterException with
            // the same message.
            throw new InvalidAlgorithmParameterException(ex.getMessage()); 
        }

        init(xpathFilter);
    }
    
    /**
     * @param input input data
     * @param context transform context
     * @return output data
     */
    public Data transform(Data input, XMLCryptoContext context) throws TransformException {
        if (input == null) {
            throw new NullPointerException("The Data parameter is null.");
        } 
        
        NodeSetData nsd = null;
        try {
            // Any failure to turn the input into a node-set is wrapped in TransformException.
            nsd = toNodeSet(input, context);
        } catch (Exception e) {
            throw new TransformException(e);
        }

	    // iterate the node set and using the xpath expression to
	    // produce a boolean value
	
    	Iterator iter = nsd.iterator();
    	
    	// An empty input gives an empty result over the exhausted iterator, and the expression is
    	// never compiled.
    	if (!iter.hasNext()) {
    	    return new NodeSetDataImpl(iter);
    	}
    	
    	Node ie = (Node) iter.next();   // initial element
        
        // The first element child of the inherited node field is taken as the XPath element for
        // the context and for default prefix resolution.
        Element xpathElem = DOMUtil.getFirstChildElement(node);

	    // One XPath context is built and reused for every node evaluated below.
	    XPathContext xpathSupport = XPathUtil.createContext(xpathElem, (DOMCryptoContext)context);
        
	    // Resolve prefixes from the namespace map, or else from the XPath element
        XPathFilterParameterSpec xpathFType = (XPathFilterParameterSpec) spec;
        Map nsMap = xpathFType.getNamespaceMap();
        // A non-empty namespace map resolves prefixes; otherwise the declarations in scope at the
        // XPath element do.
        Object resolver = (nsMap.size() > 0) ? (Object) new XPathUtil.MapPrefixResolver(nsMap) : (Object) new PrefixResolverDefault(xpathElem);
                            
        List resultNodes = new LinkedList();
    	    		    
	    try {
            // The expression is compiled once and executed per input node with that node as
            // context. XObject.bool() turns any result type into the keep decision; a non-empty
            // node-set or a non-zero number means keep.
            XPath xpath = new XPath(xpathFType.getXPath(), null, (PrefixResolver) resolver, XPath.SELECT, null, m_functionTable);
	        while (true) {
		        XObject result = xpath.execute(xpathSupport, ie, (PrefixResolver) resolver);
		        
		        if (result.bool()) {
		            resultNodes.add(ie);		        
		        }
		 
		        if (iter.hasNext()) {
			        ie = (Node) iter.next();
		        } else {
			        break;
		        }        		 
            }
	    } catch (Exception ex) {
	        // A compile or evaluation error ends the whole transform as TransformException, and no
	        // partial result is returned.
	        throw new TransformException(ex);
	    }
        
		// Kept nodes are in input order, since they were appended while iterating.
		return new NodeSetDataImpl(new TransformUtil.ListIterator(resultNodes));
	}

    /*
     * Installs the here() function into the XPath function table.
     */
    private static void fixupFunctionTable() {
        // Try the static installFunction(String, Expression) first
        boolean installed = false;
        // Same two-step here() registration as in XPath2Transformer, with every Throwable
        // swallowed so class initialization never fails here.
        try {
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
                // Assigned before the reflective lookup, so the table stays set even if
                // registering here() fails.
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
