/*
 * Provides shared behavior for XML Signature transform services that take no parameters. It turns
 * input Data into a node set and rejects any parameters at init time. It also hands the
 * stream-output form of transform to TransformUtil, which calls back into the two-argument
 * transform that concrete subclasses must implement. toNodeSet parses octet streams through the
 * TransformContext stored in the crypto context when one is present, and through the default
 * AlgorithmFactory otherwise. The spec field stays null unless a subclass assigns it, and it feeds
 * getParameterSpec, equals and hashCode.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import com.ibm.xml.crypto.dsig.dom.AlgorithmFactory;
import com.ibm.xml.crypto.dsig.dom.DOMUtil;
import com.ibm.xml.crypto.dsig.dom.TransformContext;
import com.ibm.xml.crypto.dsig.dom.Unmarshalling;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public abstract class TransformBase extends TransformService {

  /**
   * Null unless a subclass assigns it; whatever it holds is what equals and hashCode compare
   * through getParameterSpec.
   */
  protected AlgorithmParameterSpec spec = null;
  protected Node node;

  protected TransformBase() {
  }

  /**
   * Looks up the TransformContext stored in the crypto context under its class key; the result is
   * null when the context is null or holds no such entry.
   */
  protected TransformContext getContext(XMLCryptoContext context) {
    if (context == null) {
      return null;
    }
    return (TransformContext)context.get(TransformContext.class);
  }

  protected NodeSetData toNodeSet(Data data, XMLCryptoContext context)
    throws ParserConfigurationException, SAXException, IOException, URIReferenceException {

    // Node-set input is returned as the very same object, with no copy or parsing.
    if (data instanceof NodeSetData) {
      return (NodeSetData) data;
    }

     if (data instanceof OctetStreamData) {

      OctetStreamData ot = (OctetStreamData) data;
      Document doc;
      // With a TransformContext, parsing and tree fixing go through its own factory and its
      // mightFixTree; without one, the shared AlgorithmFactory parses and TransformUtil.fixTree
      // always runs.
      TransformContext tc = getContext(context);
      if (tc != null) {
        doc = tc.afactory.parse(ot.getOctetStream());
        tc.mightFixTree(doc);
      } else {
        doc = AlgorithmFactory.getInstance().parse(ot.getOctetStream());
         // fixTree writes every in-scope namespace declaration onto each element of the freshly
         // parsed document, so node-set views see them as real attributes.
         TransformUtil.fixTree(doc);
      }

      // The true flag keeps comment nodes in the resulting node set.
      return TransformUtil.toNodeSet(doc, true);

    }

    // Any other Data type ends in an unchecked exception, and a null data also reaches this line
    // and fails on getClass.
    throw new RuntimeException("Internal Error: Unknown Data: " + data.getClass().getName());
  }

  /**
   * Set the <code>Node</code>
   */
  public void setNode(Node node) {
    this.node = node;
  }

  /**
   * Get the <code>Node</code>
   */
  public Node getNode() {
    return node;
  }

  /**
   * @see javax.xml.crypto.dsig.TransformService#transform(javax.xml.crypto.Data, javax.xml.crypto.XMLCryptoContext, java.io.OutputStream)
   */
  public Data transform(final Data data, final XMLCryptoContext context, final OutputStream os) throws TransformException {
    // TransformUtil.transform runs the two-argument transform; for an octet-stream result it
    // copies the bytes into os and returns null, and otherwise it returns the result unwritten.
    return TransformUtil.transform(this, data, context, os);
  }

  public AlgorithmParameterSpec getParameterSpec() {
    return spec;
  }

  /**
   * Only a null spec is accepted, and it leaves the spec field untouched.
   */
  public void init(TransformParameterSpec params) throws InvalidAlgorithmParameterException {
    if (params != null) {
      throw new InvalidAlgorithmParameterException("This transform can not have any parameters.");
    }
  }

  /**
   * Nothing is written because there are no parameters; the only check is that parent is non-null.
   */
  public void marshalParams(XMLStructure parent, XMLCryptoContext context) throws MarshalException {
    if (parent == null) {
      throw new NullPointerException("XMLStructure must not be null.");
    }
  }

  public void init(XMLStructure parent, XMLCryptoContext context) throws InvalidAlgorithmParameterException {
    if (parent == null) {
      throw new NullPointerException();
    }

    if (!(parent instanceof DOMStructure)) {
      throw new InvalidAlgorithmParameterException("parent must be of type DOMStructure.");
    }

    try {
      // The transform element must have no parameter content; a MarshalException from the check is
      // rewrapped, so callers only ever see InvalidAlgorithmParameterException.
      if (!Unmarshalling.confirmEmpty(((DOMStructure) parent).getNode())) {
        throw new InvalidAlgorithmParameterException("This transform can not have any parameters.");
      }
    } catch (MarshalException e) {
      // bad parent
      throw new InvalidAlgorithmParameterException(e.getMessage());
    }

    // Ends by calling the spec-based init with null, so a subclass override of that method also
    // runs on this path.
    init(null);
  }

  public boolean isFeatureSupported(String feature) {
    if (feature == null) {
      throw new NullPointerException("feature must not be null.");
    }
    // No optional features are supported, so any non-null name yields false.
    return false;
  }

  public boolean equals(Object other) {
    if (this == other)
      return true;

    if (!(other instanceof Transform))
      return false;

    Transform otherTransform = (Transform) other;

    // The other object may be any Transform implementation; both algorithm URIs and both parameter
    // specs, as compared by DOMUtil.paramsEqual, must match.
    return this.getAlgorithm().equals(otherTransform.getAlgorithm()) &
           DOMUtil.paramsEqual(this.getParameterSpec(), otherTransform.getParameterSpec());
  }

  public int hashCode() {
    // For a null spec only the algorithm hash is mixed in, giving 31*17 plus the algorithm hash;
    // otherwise that sum is multiplied by 31 again and the spec's hash is added.
    int result = 17;
    int temp = this.getAlgorithm().hashCode();
    result = 31 * result + temp;
    AlgorithmParameterSpec params = this.getParameterSpec();
    if (params != null) {
      temp = params.hashCode();
      result = 31 * result + temp;
    }
    return result;
  }
}
