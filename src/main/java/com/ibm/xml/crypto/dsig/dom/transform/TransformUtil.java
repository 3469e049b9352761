/*
 * Collects the DOM helpers used by the transforms: building node-set views, tracking which
 * namespace declarations are in scope, and writing transform output to a stream. Namespace scope
 * is kept in maps keyed by the declaring attribute name, such as "xmlns" or "xmlns:p".
 * initializeDecls seeds such a map from an element and its ancestors, and putDecls or fixNode
 * extend a copy for each nested element so that the parent's scope stays unchanged. fixTree adds
 * the in-scope declarations to the tree as real attributes and returns them in a vector; cleanTree
 * takes that vector and removes them again. AttrProxy stands for a declaration attribute without
 * attaching it to any element.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

public class TransformUtil {

  /**
   * Shared empty iterator; TreeNodeSetData passes it to its superclass at construction.
   */
  final static Iterator EMPTY_ITERATOR = new ListIterator(Collections.EMPTY_LIST);

  private TransformUtil() {
  }

  public static NodeSetData toNodeSet(final Node node, boolean comments) throws URIReferenceException {

    // A document without a root element is rejected; any other node, including an element inside a
    // document, becomes the top of a subtree view that keeps comments as requested and omits
    // nothing.
    if ((node.getNodeType() == Node.DOCUMENT_NODE) && (((Document)node).getDocumentElement() == null)) {
      throw new URIReferenceException("Invalid document: no root element.");
    }

    return new TreeNodeSetData(node, comments, null);
  }

  /**
   * Walks from node up through every ancestor. The nearest declaration is seen first and later
   * ones are skipped by containsKey, so inner declarations shadow outer ones. Example: a child
   * declaring xmlns:a="u1" under a root declaring xmlns:a="u2" and xmlns:b="u3" gives {xmlns:a=u1,
   * xmlns:b=u3}.
   */
  final static Map initializeDecls(Node node) {

    final Map m = new HashMap();

    while (node != null) {

      NamedNodeMap attrs = node.getAttributes();

      // Nodes without an attribute map, such as the Document, return null here and count as having
      // zero attributes.
      for (int i = 0, n = attrs == null ? 0 : attrs.getLength(); i < n; i++) {

        Node attr = attrs.item(i);
        String name = attr.getNodeName();

        if ((name.startsWith("xmlns:") || name.equals("xmlns")) && !m.containsKey(name)) {
          m.put(name, attr.getNodeValue());
        }
      }

      node = node.getParentNode();

    }

    // An in-scope xmlns="" means no default namespace, so it is dropped rather than kept as an
    // empty binding.
    if (m.containsKey("xmlns") && "".equals(m.get("xmlns"))) {
      m.remove("xmlns");
    }

    return m;

  }

  /**
   * Returns m itself when the element declares nothing, and a modified copy otherwise, so the
   * caller's map is never changed and one parent scope can be shared by all its children. node
   * must be an element, since its attribute map is read without a null check.
   */
  final static Map putDecls(final Map m, final Node node) {

    final NamedNodeMap attrs = node.getAttributes();
    final int n = attrs.getLength();

    if (n == 0) {
      return m;      // we're done
    }

    Node a = null;
    String name = null;
    int i = 0;

    // locate the first namespace decl

    while (true) {
      // Skips leading ordinary attributes; if no name starting with xmlns turns up, the unchanged
      // map is returned without copying.
      a = attrs.item(i);
      name = a.getNodeName();
      // A name that merely starts with xmlns, such as xmlnsx, ends this scan but is then ignored
      // by both checks below.
      if (name.startsWith("xmlns")) {
        break;
      }
      if (++i == n) {
        return m;      // we're done
      }
    }

    final Map h = new HashMap(m);

    // process this and the remaining attrs

    while (true) {

      // A prefixed declaration replaces the inherited value, and xmlns="" removes the default
      // binding so descendants inherit none.
      if (name.startsWith("xmlns:")) {
        h.put(name, a.getNodeValue());
      } else if (name.equals("xmlns")) {
        if (!a.getNodeValue().equals("")) {
          h.put(name, a.getNodeValue());
        } else {
          h.remove(name);    // treat xmlns="" as a NULL - not an official idiom
        }
      }

      if (++i == n) {
        return h;    // we're done
      }
      a = attrs.item(i);
      name = a.getNodeName();
    }
  }

  /**
   * Same walk as initializeDecls but keyed by prefix, with the nearest declaration winning:
   * xmlns:p becomes key p, taken from its DOM local name, and xmlns becomes the empty key.
   * Example: xmlns="u" and xmlns:a="v" give {""=u, a=v}.
   */
  public final static Map makePrefixMap(Node node) {

    Map m = new HashMap();

    while (node != null) {

      NamedNodeMap attrs = node.getAttributes();

      for (int i = 0, n = attrs == null ? 0 : attrs.getLength(); i < n; i++) {

        Node attr = attrs.item(i);
        String name = attr.getNodeName();
        String pref = null;

        if (name.startsWith("xmlns:")) {
          pref = attr.getLocalName();             // localname
        } else if (name.equals("xmlns")) {
          pref = "";
        }

        if (pref != null && !m.containsKey(pref)) {
          m.put(pref, attr.getNodeValue());
        }
      }

      node = node.getParentNode();
    }

    // An empty default namespace counts as unbound and is removed.
    if (m.containsKey("") && "".equals(m.get(""))) {
       m.remove("");
    }

    return m;
  }

  public static Vector fixTree(Node node) {
    // A Document is fixed from its document element; any node other than a Document or an Element
    // is rejected.
    if (node.getNodeType() == Node.DOCUMENT_NODE) {
      node = ((Document)node).getDocumentElement();
    } else if (node.getNodeType() != Node.ELEMENT_NODE) {
      throw new UnsupportedOperationException("Internal Error: fixTree() needs Document or Element");
    }

    // The start map holds the declarations inherited from ancestors plus the xml prefix binding,
    // so even the top element gets all of them written out.
    Map map = initializeDecls(node);
    map.put("xmlns:xml", "http://www.w3.org/XML/1998/namespace");  // for completeness

    // Receives every attribute the walk adds, in creation order, for later removal by cleanTree.
    Vector v = new Vector();
    fixNode(node, map, v);
    return v;
  }

  /**
   * Recursive step: for an element, it adds an attribute for each in-scope declaration the element
   * lacks, then extends a copy of the map with the element's own declarations before visiting its
   * children.
   */
  private static void fixNode(Node n, Map map, Vector v) {

    if (n.getNodeType() == Node.ELEMENT_NODE) {

      Iterator i = map.keySet().iterator();
      String name = null;
      Element p = (Element) n;

      while (i.hasNext()) {

        name = (String) i.next();

        // An attribute of the same name that already exists is left alone, so an element's own
        // declaration always wins over the inherited value.
        if (p.getAttributeNode(name) == null) {
          // Declaration attributes are created in the XMLNS namespace URI, which DOM requires for
          // the names xmlns and xmlns:p.
          Attr a = p.getOwnerDocument().createAttributeNS("http://www.w3.org/2000/xmlns/", name);
          a.setNodeValue((String) map.get(name));
          p.setAttributeNode(a);
          v.addElement(a);  // to clean later
        }

      }

      // copy the map since any updates are local to this scope

      map = new HashMap(map);

      // Reads all attributes, including the ones just added, into the copied map; unlike
      // initializeDecls, this keeps xmlns="" as an empty value, which children then receive as an
      // added attribute.
      NamedNodeMap m = p.getAttributes();

      for (int j = 0; j < m.getLength(); j++) {

        Node nl = m.item(j);
        name = nl.getNodeName();
        if (name.equals("xmlns") || name.startsWith("xmlns:")) {
          String value = nl.getNodeValue();
          map.put(name, value);
        }
      }
    }

    // fix subnodes

    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {

      // Only elements, entity references and documents are descended into; other child types are
      // skipped.
      switch (c.getNodeType()) {

      case Node.ELEMENT_NODE:
      case Node.ENTITY_REFERENCE_NODE:
      case Node.DOCUMENT_NODE:
        fixNode(c, map, v);
        break;

      default:
        break;
      }

    }

  }

  /**
   * Removes the added attributes from last to first and empties the vector; an attribute that no
   * longer has an owner element is only dropped from the vector.
   */
  public static void cleanTree(Vector v) {

    for (int i = v.size() - 1; i >= 0; i--) {

      Attr a = (Attr) v.elementAt(i);
      Element p = a.getOwnerElement();

      if (p != null) {
        p.removeAttributeNode(a);
      }

      v.removeElementAt(i);
    }
  }

  /**
   * True when anc is desc itself or one of its ancestors; an attribute is judged by its owner
   * element, as XPath does.
   */
  static boolean isAncestorOrSelf(Node desc, Node anc) {

    // for attribute nodes, use the owner element, as per XPath
    if (desc instanceof Attr) {
      desc = ((Attr)desc).getOwnerElement();
    }

    while (desc != anc) {
      desc = desc.getParentNode();
      if (desc == null) {
        return false;
      }
    }
    return true;
  }


  /**
   * Prints a one-line description of a node to standard error; for an element, the parent is read
   * without a null check, so the element must have one.
   */
  static void dumpNode(Node n) {

    switch (n.getNodeType()) {

    case Node.ELEMENT_NODE: {
      Node p = n.getParentNode();
      System.err.println(n.getNodeName() + "; ns='" + n.getNamespaceURI() + "'; parent=" + p.getNodeName());
      if (p.getNodeType() == Node.DOCUMENT_NODE) {
        System.err.println("   parent-parent=" + p.getParentNode());
      }
      break;
    }

    case Node.TEXT_NODE:
    case Node.CDATA_SECTION_NODE:
      System.err.println("#text '" + n.getNodeValue().replace('\n', '*') + "'");
      break;

    case Node.PROCESSING_INSTRUCTION_NODE: {
      System.err.println("<?" + n.getNodeName() + "...?>");
      break;
    }

    case Node.COMMENT_NODE:
      System.err.println("#comment '" + n.getNodeValue().replace('\n', '*') + "'");
      break;

    case Node.ATTRIBUTE_NODE:
      System.err.println(n.getNodeName() + "='" + n.getNodeValue() + "'; parent=" + ((Attr) n).getOwnerElement().getNodeName());
      break;

    case Node.DOCUMENT_NODE:
      System.err.println("#document");
      break;

    default:
      System.err.println("#others: " + n.getNodeName());
    }
  }

  /**
   * Runs the two-argument transform; an octet-stream result is copied to os in 2048-byte chunks
   * and null is returned, while any other result, such as a node set, is returned as is.
   */
  static Data transform(Transform t, Data d, XMLCryptoContext xc, OutputStream os) throws TransformException {

    if (os == null)
    {
      throw new NullPointerException("OutputStream must not be null.");
    }

    Data ret = t.transform(d, xc);

    if (ret instanceof OctetStreamData) {
      // try-with-resources closes the result stream but not os; a failure to read or write becomes
      // a TransformException.
      try (InputStream is = ((OctetStreamData) ret).getOctetStream()) {

        byte []b = new byte[1024*2];
        int n;
        while ( (n=is.read(b)) != -1) {
          os.write(b, 0, n);
        }

        return null;   // output 'em

      } catch (IOException ioEx) {
        throw new TransformException (ioEx);
      }
    }

    return ret;
  }

  /**
   * Returns a prefix for the given namespace that does not clash with
   * the prefixes already bound in <code>keys</code>.
   */
  public static String getAvailablePrefix
    (DOMCryptoContext context, String namespace, String qname, Map keys) {

    // Tries three candidates in order: the context's prefix for this namespace, then the context's
    // default prefix, then a generated one. A candidate is rejected only if keys binds it to a
    // different namespace. Example: with no context and keys holding xf and xf0, the result is
    // xf00.
    String prefix = (context == null) ? null :
      context.getNamespacePrefix(namespace, null);

    if (prefix == null ||
        (keys.containsKey(prefix) && !namespace.equals(keys.get(prefix)))) {

      prefix = (context == null) ? null :
        context.getDefaultNamespacePrefix();

      if (prefix == null ||
          (keys.containsKey(prefix) && !namespace.equals(keys.get(prefix)))) {
        prefix = "xf";
        while (keys.containsKey(prefix)) {
          prefix = prefix + "0";
        }
      }
    }

    return prefix;
  }

  /**
   * Detached attribute that reports o as its owner element; every other Node call goes to a real
   * attribute created in doc but never attached to any element. TreeNodeSetData uses it for
   * inherited declarations that an element does not carry.
   */
  static class AttrProxy implements Attr {

    Attr real;
    Element o;

    AttrProxy(Node o, Document doc, String uri, String qname, String value) {
      this.real = doc.createAttributeNS(uri, qname);
      this.real.setValue(value);
      this.o = (Element)o;
    }

    public Element getOwnerElement() {
      return this.o;
    }

    public String getName() {
      return this.real.getName();
    }

    /**
     * Always false, and hasAttributes below always answers false, whatever the real attribute
     * holds.
     */
    public boolean getSpecified() {
      return false;
    }

    public String getValue() {
      return this.real.getValue();
    }

    public void setValue(String s) {
      this.real.setValue(s);
    }

    public Node appendChild(Node arg0) {
      return this.real.appendChild(arg0);
    }

    public Node cloneNode(boolean arg0) {
      return this.real.cloneNode(arg0);
    }

    public NamedNodeMap getAttributes() {
      return this.real.getAttributes();
    }

    public NodeList getChildNodes() {
      return this.real.getChildNodes();
    }

    public Node getFirstChild() {
      return this.real.getFirstChild();
    }

    public Node getLastChild() {
      return this.real.getLastChild();
    }

    public String getLocalName() {
      return this.real.getLocalName();
    }

    public String getNamespaceURI() {
      return this.real.getNamespaceURI();
    }

    public Node getNextSibling() {
      return this.real.getNextSibling();
    }

    public String getNodeName() {
      return this.real.getNodeName();
    }

    public short getNodeType() {
      return this.real.getNodeType();
    }

    public String getNodeValue() {
      return this.real.getNodeValue();
    }

    public Document getOwnerDocument() {
      return this.real.getOwnerDocument();
    }

    /**
     * The parent and siblings come from the detached real attribute; only getOwnerElement links
     * the proxy to an element.
     */
    public Node getParentNode() {
      return this.real.getParentNode();
    }

    public String getPrefix() {
      return this.real.getPrefix();
    }

    public Node getPreviousSibling() {
      return this.real.getPreviousSibling();
    }

    public boolean hasAttributes() {
      return false;
    }

    public boolean hasChildNodes() {
      return this.real.hasChildNodes();
    }

    public Node insertBefore(Node arg0, Node arg1) {
      return this.real.insertBefore(arg0, arg1);
    }

    public void normalize() {
      this.real.normalize();
    }

    public Node removeChild(Node arg0) {
      return this.real.removeChild(arg0);
    }

    public Node replaceChild(Node arg0, Node arg1) {
      return this.real.replaceChild(arg0, arg1);
    }

    public void setNodeValue(String arg0) {
      this.real.setNodeValue(arg0);
    }

    public void setPrefix(String arg0) {
      this.real.setPrefix(arg0);
    }

    public boolean isSupported(String arg0, String arg1) {
      return this.real.isSupported(arg0, arg1);
    }

    public TypeInfo getSchemaTypeInfo() {
      return this.real.getSchemaTypeInfo();
    }

    public boolean isId() {
      return this.real.isId();
    }

    public short compareDocumentPosition(Node arg0) throws DOMException {
      return this.real.compareDocumentPosition(arg0);
    }

    public String getBaseURI() {
      return this.real.getBaseURI();
    }

    public Object getFeature(String arg0, String arg1) {
      return this.real.getFeature(arg0, arg1);
    }

    public String getTextContent() throws DOMException {
      return this.real.getTextContent();
    }

    public Object getUserData(String arg0) {
      return this.real.getUserData(arg0);
    }

    public boolean isDefaultNamespace(String arg0) {
      return this.real.isDefaultNamespace(arg0);
    }

    public boolean isEqualNode(Node arg0) {
      return this.real.isEqualNode(arg0);
    }

    public boolean isSameNode(Node arg0) {
      return this.real.isSameNode(arg0);
    }

    public String lookupNamespaceURI(String arg0) {
      return this.real.lookupNamespaceURI(arg0);
    }

    public String lookupPrefix(String arg0) {
      return this.real.lookupPrefix(arg0);
    }

    public void setTextContent(String arg0) throws DOMException {
      this.real.setTextContent(arg0);
    }

    public Object setUserData(String arg0, Object arg1, UserDataHandler arg2) {
      return this.real.setUserData(arg0, arg1, arg2);
    }
  }

   /**
   * An Iterator that doesn't support the remove operation.
   */
  public static class ListIterator implements Iterator {
    /**
     * The size is read once at construction, so hasNext and next ignore later changes to the
     * list's length.
     */
    List list;
    int iter;
    int size;

    public ListIterator(List list) {
      this.list = list;
      this.size = this.list.size();
      iter = 0;
    }

    public Object next() {
      if (iter >= size) {
        throw new NoSuchElementException();
      }
      return list.get(iter++);
    }

    public boolean hasNext() {
      return (iter < size);
    }

    /**
     * Always throws, so the underlying list can never be changed through this iterator.
     */
    public void remove() {
          throw new UnsupportedOperationException();
        }
  }

}
