/*
 * Implements the XML Signature XSLT transform over DOM. The stylesheet node is stored in ssnode by
 * init, either from an XSLTTransformParameterSpec or by scanning the Transform element's children,
 * and marshalParams appends a copy of it back under a Transform element. transform turns node-set
 * input into octets by canonicalization, runs the stylesheet over that octet stream with a
 * Transformer from the shared, lazily configured factory, and returns the buffered output bytes.
 * One of the init methods must run before marshalParams or transform.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import com.ibm.xml.crypto.dsig.Constants;
import com.ibm.xml.crypto.dsig.dom.DOMUtil;
import com.ibm.xml.crypto.dsig.dom.Unmarshalling;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;

import javax.xml.XMLConstants;
import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class implements the <code>Transform</code> for an XSLT. 
 */
public class XSLTTransformer extends TransformBase implements Constants
{
    /**
     * Created on the first getFactory call and then shared by all instances; accessed only through
     * the synchronized getFactory.
     */
    static TransformerFactory s_factory = null;

    /**
     * Because the method is synchronized, the factory is created and configured once; every later
     * call returns the same object.
     */
    synchronized static TransformerFactory getFactory()
    {
        if (s_factory!=null)
            return s_factory;

        s_factory = TransformerFactory.newInstance();
        try {
            // stylesheets come from signed documents; disallow extension functions
            s_factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        } catch (TransformerConfigurationException e) {
            // feature not supported by this factory
        }
        // Both attributes share one try block, so if the first setAttribute is rejected, the
        // second is never applied.
        try {
            // stylesheets and their input must not load external DTDs, entities or documents
            s_factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            s_factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        } catch (IllegalArgumentException e) {
            // attributes not supported by this factory
        }

        // Settings the factory rejected are left at its defaults; the factory is returned either
        // way.
        return s_factory;
    }

   /**
    * Stylesheet node taken from the parameter spec; it may be an Element or a Document and is used
    * as the DOMSource for every transform.
    */
   private Node ssnode;

   /**
    * Creates a <code>XSLTTransformer</code> instance.
    */
   public XSLTTransformer()
   {
   }

   /**
    * Initializes the transform with a <code>TransformParameterSpec</code>.
    */
    public void init(TransformParameterSpec transParams)
    throws InvalidAlgorithmParameterException
    {
        // Any spec type other than XSLTTransformParameterSpec, including null, is rejected before
        // any state changes.
        if ((transParams==null) || !(transParams instanceof XSLTTransformParameterSpec))
          throw new InvalidAlgorithmParameterException("Need an XSLTTransformParameterSpec instance");

        spec = transParams;
        // The stylesheet must be a DOMStructure; spec is assigned first, so if this cast fails
        // spec already holds the new value while ssnode keeps the old one.
        ssnode = ((DOMStructure)((XSLTTransformParameterSpec)spec).getStylesheet()).getNode();
    }

   /**
    * DOM implementation.
    */
   public void marshalParams(XMLStructure parent, XMLCryptoContext context) throws MarshalException
   {
        // parent must wrap an Element, because its node is cast to Element.
        if (parent == null)
            throw new NullPointerException();
        if (!(parent instanceof DOMStructure))
            throw new ClassCastException("parent must be of type DOMStructure.");

        // From Transform
        Element transElem = (Element)((DOMStructure)parent).getNode();

        if (spec==null)
          throw new MarshalException("Invalid state: no param");

        // From Params

        XMLStructure xmlContent = ((XSLTTransformParameterSpec)spec).getStylesheet();

        if(!(xmlContent instanceof DOMStructure))
              throw new MarshalException("This XSLT Transform implementation only supports DOMStructure");

        Node inputNode = ((DOMStructure)xmlContent).getNode();
        Node newChild = inputNode;
        // A Document cannot be imported into another document, so a Document stylesheet is
        // replaced by its document element.
        if (inputNode instanceof Document){
			Document newDoc = (Document) inputNode;
			newChild = newDoc.getDocumentElement();
        }

		Document ownerDoc = transElem.getOwnerDocument();

		// import a copy of newChild
		transElem.appendChild(ownerDoc.importNode(newChild, true));
    }


    /**
     * Accepts exactly one xsl:stylesheet element among the Transform's children, skipping nodes
     * that Unmarshalling treats as ignorable; any other node type, any other element, or a second
     * stylesheet is rejected. For example, a child xsl:transform element fails, because only the
     * local name "stylesheet" in the XSLT namespace matches. A MarshalException from the DOMUtil
     * traversal is rethrown with its message only.
     */
    public void init(XMLStructure parent, XMLCryptoContext context) throws InvalidAlgorithmParameterException
    {
        TransformParameterSpec transParams = null;

        if (parent == null)
            throw new NullPointerException("XMLStructure must not be null.");

        Node stylesheetElem = null;

        Node node = (Element) ((DOMStructure)parent).getNode();

        try{

	        for(Node child = DOMUtil.getFirstChild2(node); child != null; child = DOMUtil.getNextSibling2(child)){

				if (Unmarshalling.isIgnorableNode(child))
					continue;

	            if (child.getNodeType() != Node.ELEMENT_NODE){
					throw new InvalidAlgorithmParameterException("XSLT Transform does not support specified node: " + child.getNodeName());
				}

	            if("http://www.w3.org/1999/XSL/Transform".equals(child.getNamespaceURI()) && "stylesheet".equals(child.getLocalName())) {
					if (stylesheetElem == null)
						stylesheetElem = child;
					else
						throw new InvalidAlgorithmParameterException("<xsl:stylesheet> element is already processed.");
	            }
	            else{
	            	throw new InvalidAlgorithmParameterException("XSLT Transform does not support specified parameter element: " + child.getNodeName());
	            }
	         }
      	 } catch (MarshalException e) {
	    	 throw new InvalidAlgorithmParameterException(e.getMessage());
      	 }

         if (stylesheetElem == null)
            throw new InvalidAlgorithmParameterException("XSLT Transform has no <xsl:stylesheet> element.");
         // The found element is wrapped in a new DOMStructure, and init(TransformParameterSpec)
         // then sets both spec and ssnode from it.
         transParams = new XSLTTransformParameterSpec(new DOMStructure(stylesheetElem));

         init(transParams);
    }

    /**
     * Input must be NodeSetData or OctetStreamData; after canonicalization the input is cast to
     * OctetStreamData, so any other Data type fails that cast and surfaces as a
     * TransformException.
     */
    public Data transform(
         Data	input,
         XMLCryptoContext xc
    ) throws TransformException
    {

        if (input==null)
           throw new NullPointerException("The Data parameter is null.");

        ByteArrayOutputStream os = null;

		try {

           if (input instanceof NodeSetData){

              // Apply canonicalization to NodeSetData

              TransformService c14n = new C14nTransformer();
              // The canonicalizer is initialized with null parameters and its output replaces the
              // input before the stylesheet runs.
              c14n.init(null);
              input = c14n.transform(input, xc);
           }

           // A new Transformer is compiled from ssnode on every call, so no Transformer state
           // carries over between transforms.
           Transformer transformer = XSLTTransformer.getFactory().newTransformer(new DOMSource(ssnode));
           os = new ByteArrayOutputStream();
           // The entire result is buffered in memory before being returned.
           transformer.transform(new StreamSource(((OctetStreamData)input).getOctetStream()),new StreamResult(os));
        }
        catch (Exception e) {
            // Any failure, including stylesheet compilation errors, canonicalization errors and
            // cast failures, is wrapped as the cause of a TransformException.
            throw new TransformException(e);
        }

        return new BinaryData(os.toByteArray());
     }
}
