/*
 * Represents the node set of a DOM subtree in the order transforms expect: each element, then its
 * namespace declarations, then its ordinary attributes, then its descendants. The list is built on
 * the first call to iterator and cached, so later DOM changes are not reflected. Inherited
 * declarations that an element does not carry appear as AttrProxy objects, built from the same
 * scope maps that TransformUtil uses. Comments are included only when requested, and one chosen
 * node can be left out together with its whole subtree.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import com.ibm.xml.crypto.dsig.dom.NodeSetDataImpl;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class TreeNodeSetData extends NodeSetDataImpl {

  Node top;
  boolean comments;
  /**
   * Node skipped together with its subtree, compared by identity; null omits nothing.
   */
  Node omitted;

  List list;

  TreeNodeSetData(Node top, boolean comments, Node omitted) {
    // iterator is overridden below, so the empty iterator given to the superclass is not what
    // callers of iterator receive.
    super(TransformUtil.EMPTY_ITERATOR);
    this.top = top;
    this.comments = comments;
    this.omitted = omitted;
    this.list = null;
  }

  public Node getTopNode() {
    return this.top;
  }

  public boolean isWithComments() {
    return comments;
  }

  public Node getOmittedNode() {
    return omitted;
  }

  public Iterator iterator() {
    // The list is built once and cached; each call returns a new read-only cursor over that same
    // list.
    if (list == null) {
      list = toList(top, comments, omitted);
    }
    return new ReadOnlyListIterator(list);
  }


  static List toList(Node top, boolean comments, Node omitted) {

    LinkedList list = new LinkedList();
    // Seeds the scope with declarations from top and its ancestors, and adds the xml prefix if it
    // is absent, so every element lists that binding.
    Map map = TransformUtil.initializeDecls(top);     // get map
    if (map.get("xmlns:xml") == null) {
      map.put("xmlns:xml", "http://www.w3.org/XML/1998/namespace"); // just for completeness
    }

    nodeToList(map, top, comments, omitted, list);

    return list;
  }

  private static void nodeToList(Map map, Node node, boolean comments, Node omitted, List col) {

    // The identity check drops the omitted node and everything below it.
    if (node == omitted) {
      return;
    }

    switch (node.getNodeType()) {

    case Node.DOCUMENT_NODE:
      for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
        nodeToList(map, n, comments, omitted, col);
      }
      break;

    case Node.ELEMENT_NODE: {

      col.add(node);

      // process the declarations and attributes
      Map newMap = TransformUtil.putDecls(map, node);

      // declarations
      for (Iterator i = newMap.keySet().iterator(); i.hasNext(); ) {
        String name = (String) i.next();
        // An attribute the element really carries is reused, and otherwise a proxy owned by this
        // element is created; declarations come out in HashMap iteration order, not document
        // order.
        Attr attr = ((Element) node).getAttributeNode(name);
        if (attr == null) {
          // create the new declaration attribute
          attr = new TransformUtil.AttrProxy(node, node.getOwnerDocument(), "http://www.w3.org/2000/xmlns/", name, (String) newMap.get(name));
        }
        col.add(attr);
      }

      // attributes
      NamedNodeMap attrs = node.getAttributes();

      for (int i = 0; i < attrs.getLength(); i++) {
        Node n = attrs.item(i);
        // Declarations were already emitted from the scope map, so they are skipped here to avoid
        // listing them twice.
        if (n.getNodeName().equals("xmlns") || n.getNodeName().startsWith("xmlns:")) {
          // do nothing
        } else {
          col.add(n);
        }
      }

      // process child nodes
      for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
        nodeToList(newMap, n, comments, omitted, col);
      }
      break;
    }

    // The reference node itself is never listed, and its expansion inherits the current scope.
    case Node.ENTITY_REFERENCE_NODE:
      // process the children of the entity reference
      for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
        nodeToList(map, n, comments, omitted, col);
      }
      break;

    case Node.ENTITY_NODE:
    case Node.NOTATION_NODE:
    case Node.DOCUMENT_FRAGMENT_NODE:
      // error case
      throw new RuntimeException("Internal Error: Invalid node type: " + node.getNodeType());

    // A node of any of these types is added as is, without visiting any children.
    case Node.ATTRIBUTE_NODE:
    case Node.PROCESSING_INSTRUCTION_NODE:
    case Node.CDATA_SECTION_NODE:
    case Node.TEXT_NODE:
      col.add(node);
      break;

    case Node.COMMENT_NODE:
      if (comments) {
        col.add(node);
      }
      break;
    }
  }

  /**
   * Read-only cursor whose size is fixed when it is created.
   */
  static class ReadOnlyListIterator implements Iterator {

    private int current;
    private int size;
    private List list;

    ReadOnlyListIterator(List list) {
      this.list = list;
      this.size = this.list.size();
      this.current = 0;
    }

    public boolean hasNext() {
      return current < size;
    }

    public Object next() throws NoSuchElementException {
      if (current >= size) {
        throw new NoSuchElementException("Current index=" + current);
      }
      return list.get(current++);
    }

    public void remove() throws UnsupportedOperationException {
      throw new UnsupportedOperationException("remove() is not supported.");
    }
  }
}
