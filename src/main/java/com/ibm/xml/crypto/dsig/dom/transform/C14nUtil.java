package com.ibm.xml.crypto.dsig.dom.transform;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

/**
 * <code>C14nUtil</code> contains code for canonicalising XML-Signature.
 *
 * @see <a href="http://www.w3.org/TR/2001/REC-xml-c14n-20010315"> Canonical XML</a>
 *
 */
final class C14nUtil {

    private final static String[] textTab;
    private final static int TEXT_TAB_SIZE = 64;
    static {
        textTab = new String[TEXT_TAB_SIZE];
        textTab[60] /* '<' */ = "&lt;";
        textTab[62] /* '>' */ = "&gt;";
        textTab[38] /* '&' */ = "&amp;";
        textTab[13] /* '\r'*/ = "&#xD;";
    }
    private final static String RELATIVE_URI_MESSAGE =
        "Relative URI namespaces are not permitted.\n" +
        "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#DataModel\n" +
        "<quote>\n" +
        "Note: This specification supports the recent XML plenary decision\n" +
        "to deprecate relative namespace URIs as follows: implementations\n" +
        "of XML canonicalization MUST report an operation failure on\n" +
        "documents containing relative namespace URIs. XML canonicalization\n" +
        "MUST NOT be implemented with an XML parser that converts relative\n" +
        "URIs to absolute URIs.\n" +
        "</quote>\n";

    private final static int ATTR_TAB_SIZE = 64;
    private final static String[] attrTab;
    static {
        attrTab = new String[ATTR_TAB_SIZE];
        attrTab[34 /* '"' */] = "&quot;";
        attrTab[60 /* '<' */] = "&lt;";
        attrTab[38 /* '&' */] = "&amp;";
        attrTab[9  /* '\t'*/] = "&#x9;";
        attrTab[10 /* '\n'*/] = "&#xA;";
        attrTab[13 /* '\r'*/] = "&#xD;";
    }

    /**
     * The table of UCS mapping for UTF-16.
     */
    private static final int[] fixTable = {
        0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000,
        0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000,
        0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000,
        0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000,
        0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000,
        0x00000000, 0x00000000, 0x00002000,
        0xfffff800, 0xfffff800, 0xfffff800, 0xfffff800
    };


    /**
     * Dumps a text to a specified stream.
     * The only special characters handled are LESS THAN, GREATER THAN,
     * AMPERSAND and CARRIAGE RETURN.
     */
    static final void serializeText(
            String text, Writer writer) throws IOException {

        int length = text.length();
        int start = -1;
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            // check if this char is special to us
            String expansion = (c < TEXT_TAB_SIZE) ? textTab[c] : null;
            if (expansion != null) {
                if (start >= 0) {
                    writer.write(text, start, i - start);
                    start = -1;
                }
                writer.write(expansion);
            } else if (start < 0) {
                // this is the first character we see after a string of
                // special characters; save the position
                start = i;
            }
        }
        if (start >= 0) {
            writer.write(text, start, length-start);
        }
    }

    /**
     * Dumps a ProcessingInstruction to a writer for canonicalisation.
     *
     * The special characater is Carriage Return.
     */
    static final void serializePI(
            Node processingInstruction, Writer writer)
            throws IOException {
        boolean isLastChild = false;
        boolean isFirstChild = false;
        if ((processingInstruction.getParentNode()).getNodeType()
                    == Node.DOCUMENT_NODE) {
            Node sibling = processingInstruction;
            while ((sibling != null)
                            && (sibling.getNodeType() != Node.ELEMENT_NODE)) {
                sibling = sibling.getPreviousSibling();
            }
            if (sibling == null) {
                isLastChild = true;
            } else {
                isFirstChild = true;
            }
        }
        ProcessingInstruction pi = (ProcessingInstruction) processingInstruction;
        if (isFirstChild) {
            writer.write("\n");
        }
        writer.write("<?");
        writer.write(pi.getTarget());
        if (pi.getData() != null && pi.getData().length() > 0) {
            writer.write(" ");

            String data = pi.getData();
            int start = 0;
            for (int i = 0; i < data.length(); i++) {
                if ((data.charAt(i)) == '\r') {
                    if (i > start) {
                        writer.write(data, start, i - start);
                    }
                    writer.write("&#xD;");
                    start = i + 1;
                }
            }

            if (start < data.length()) {
                writer.write(data, start, data.length() - start);
            }
        }
        writer.write("?>");
        if (isLastChild) {
            writer.write("\n");
        }
    }

    /**
     * Dumps a Comment to a stream.
     */
    static final void serializeComment(
            Node comment, Writer writer)
            throws IOException {
        boolean isLastChild = false;
        boolean isFirstChild = false;
        if ((comment.getParentNode()).getNodeType() == Node.DOCUMENT_NODE) {
            Node sibling = comment;
            while ((sibling != null)
                    && (sibling.getNodeType() != Node.ELEMENT_NODE)) {
                sibling = sibling.getPreviousSibling();
            }
            if (sibling == null) {
                isLastChild = true;
            } else {
                isFirstChild = true;
            }
        }
        if (isFirstChild) {
            writer.write("\n");
        }
        writer.write("<!--");
        writer.write(comment.getNodeValue());
        writer.write("-->");
        if (isLastChild) {
            writer.write("\n");
        }
    }

    /**
     * Dumps an attribute to a stream.
     *
     * @throws XMLSignatureException if an attribute has a relative URI.
     * @see <a href="http://www.w3.org/TR/2001/REC-xml-c14n-20010315#ProcessingModel">
     *        Processing Model: Attribute Nodes</a>
     */
    static final void serializeAttribute(Node attrNode, Writer writer,
            boolean exclusive) throws IOException, XMLSignatureException {
        serializeAttribute(attrNode.getNodeName(), attrNode.getNodeValue(), writer, exclusive);
    }

    static final void serializeAttribute(String name, String value,
                                         Writer writer, boolean exclusive)
            throws IOException, XMLSignatureException {
        int length = value.length();
        int start = -1;
        boolean colon = false;

        writer.write(" ");
        writer.write(name);
        writer.write("=\"");
        for (int i = 0; i < length; i++) {
            char c = value.charAt(i);
            String expansion = (c < ATTR_TAB_SIZE) ? attrTab[c] : null;
            if (expansion != null) {
                if (start >= 0) {
                    writer.write(value, start, i - start);
                    start = -1;
                }
                writer.write(expansion);
            } else {
                if (start < 0) {
                    start = i;
                }
                if (exclusive) {
                    if ((c == ':')) {
                        colon = true;
                    } else if (c == '/' && !colon) {
                        // we are trying to make sure there are no relative
                        // URIs. This isn't quite completely correct. This
                        // allows the following to slip through:
                        // xmlns="file://host.example/absolute/absolute/../../a"
                        throw new XMLSignatureException("Found a relative URI: "
                                + name + "='" + value + "'\n"
                                + RELATIVE_URI_MESSAGE);
                    }
                }
            }
        }
        if (start >= 0) {
            writer.write(value, start, length - start);
        }
        if (value.length() > 0) {
            if (exclusive  && !colon) {
                // a non-empty value without any colon has no scheme
                throw new XMLSignatureException("Found a relative URI: "
                        + name + "='" + value + "'\n"
                        + RELATIVE_URI_MESSAGE);
            }
        }
        writer.write("\"");
    }


    static void heapSort(int[] idx, String[] a, int count)
    {
        for (int i = count / 2; i >= 0; i--) {
            siftDown(idx, a, count, i);
        }
        for (int i = count - 1; i > 0; i--) {
            int t=idx[0];   idx[0]=idx[i]; idx[i]=t;
            siftDown(idx, a, i, 0);
        }
    }

    /**
     * sifting operation
     */
    private static void siftDown(int[] idx, String[] a, int count, int i)
    {
        int largest=i*2+1;
        if (largest < count)
        {
            if (largest+1<count
                 && 0 > compareInUCS(a[idx[largest]], a[idx[largest+1]]))
                largest++;
            if (0 > compareInUCS(a[idx[i]], a[idx[largest]]))
            {
                int k=idx[i];
                idx[i]=idx[largest];
                idx[largest]=k;
                siftDown(idx, a, count, largest);
            }
        }
    }

    /**
     * Compare two strings how they would appear when encoded in UTF-16
     * (as required by <a href="http://www.w3.org/TR/2001/REC-xml-c14n-20010315">
     * Canonical XML</a>.)
     *
     * @param a the first string to compare.
     * @param b the second string to compare.
     * @return a negative, zero or positive value as the first string sorts
     *  before, equal to or after the second in UTF-16 order.
     */
    private static final int compareInUCS
            (String a, String b) {
        int ca, cb, k;
        int n, m;

        n = a.length();
        m = b.length();
        if ( n < m ) {
            m = n;
        }
        n = 0;
        k = 0;
        while (m-- != 0) {
            ca = a.charAt(n++);
            ca += fixTable[ca >> 11];
            cb = b.charAt(k++);
            cb += fixTable[cb >> 11];
            if (ca != cb) {
                return ca - cb;
            }
        }
        return a.length() - b.length();
    }

    /**
     * Creates a sorted string for sorting all namespace and attribute nodes.
     */
    static String createSortedString(Attr attrNode, Node ownerNode) {
        if (attrNode.getNodeType() != Node.ATTRIBUTE_NODE) {
            throw new IllegalArgumentException("Requires an Attr node.");
        }
        String sortedString;
        String attrName = attrNode.getNodeName();
        if (attrName.equals("xmlns")) {
            sortedString = "\u0000";
        } else {
            String namespace = attrNode.getPrefix();
            if (namespace == null) {
                sortedString = "\u0001" + attrName;
            } else if (namespace.equals("xmlns")) {
                sortedString = "\u0000" + attrNode.getLocalName();
            } else {
                if ((namespace = attrNode.getNamespaceURI()) == null
                    || namespace.length() == 0) {
                    sortedString = "\u0001" + attrName;
                } else {
                    sortedString = namespace + "\u0001"
                        + attrNode.getLocalName();
                }
            }
        }
        return sortedString;
    }

    /**
     * Returns true if node is the given node or one of its ancestors.
     */
    static boolean isAncestor(Object ancestor, Node node) {
        Node parent;
        if (ancestor instanceof Attributes) {
            parent = ((Attributes) ancestor).parent;
        } else {
            parent = (Node) ancestor;
        }
        while (parent != node) {
            if (parent.getNodeType() == Node.ATTRIBUTE_NODE) {
                parent = ((Attr) parent).getOwnerElement();
            } else {
                parent = parent.getParentNode();
            }
            if (parent == null) {
                return false;
            }
        }
        return true;
    }


    /**
     * Dumps the attributes of an element to the underlying stream.
     *
     * <p>Attributes already held by parentRendered, xml:* attributes and
     * namespace declarations, which are written with the namespace nodes,
     * are skipped.
     *
     * <p>This routine also sorts the Namespace and Attribute nodes when dumping.
     */
    static void serializeAttributes(
            Attributes parentRendered,
            NamedNodeMap attrs, Writer writer)
            throws IOException, XMLSignatureException {
        // Enumerate all attribute nodes
        int max = attrs.getLength();
        Node[] attrArray = new Node[max];
        int count = 0;

        for (int i = 0; i < max; i++) {
            Node attrNode = attrs.item(i);

            // getLocalName() may return null for names without a prefix
            String attrName = attrNode.getNodeName();
            String attrValue = attrNode.getNodeValue();

            if (parentRendered == null || parentRendered.attributes == null
                    || !parentRendered.attributes.containsKey(attrName)) {
                if (attrName.equals("xmlns")
                        && attrValue.equals("http://www.w3.org/2000/09/xmldsig#")) {
                    attrArray[count++] = attrNode;
                } else if (!attrName.equals("xml")
                        && !attrName.startsWith("xml:")
                        && !attrName.equals("xmlns")
                        && !attrName.startsWith("xmlns:")) {
                    attrArray[count++] = attrNode;
                }
            }
        }
        // Sort nodes
        bubbleSortNodeArray(attrArray,count - 1);

        for (int i = 0; i < count; i++) {
            serializeAttribute(attrArray[i], writer, false);
        }
    }

    /**
     * Sorts the nodes: namespace declarations first, the default one
     * leading, then the other attributes by namespace URI and local name.
     */
    static void bubbleSortNodeArray(Node[] pos, int top) {
        int j;

        // Move all NS nodes to the front
        int nonNsPos = 0;
        for (int i = 0; i < top + 1; i++) {
            Node p = pos[i];
            if (p.getNodeName().startsWith("xmlns")) {
                Node ns = pos[nonNsPos];
                pos[nonNsPos] = p;
                pos[i] = ns;
                nonNsPos++;
            }
        }

        // Move default namespace to the front if present
        int nsSortStart = 0;
        for (int i = 0; i < nonNsPos; i++) {
            Node p = pos[i];
            if (p.getNodeName().equals("xmlns")) {
                Node first = pos[0];
                pos[0] = p;
                pos[i] = first;
                nsSortStart = 1;
            }
        }

        // Sort all the ns nodes
        for (int i = nsSortStart; i < nonNsPos - 1; i++) {
            Node p = pos[i];
            for (j = i + 1; j < nonNsPos; j++) {
                Node q = pos[j];
                String p_localname = p.getLocalName();
                String q_localname = q.getLocalName();
                if (p_localname == null) {
                    p_localname = p.getNodeName();
                }
                if (q_localname == null) {
                    q_localname = q.getNodeName();
                }
                if (p_localname.compareTo(q_localname) > 0) {
                    pos[j] = p;
                    p = q;
                    pos[i] = q;
                }
            }
        }

        // Sort the other nodes
        for (int i = nonNsPos; i < top; i++) {
            Node p = pos[i];
            for (j = i + 1; j < top + 1; j++) {
                Node q = pos[j];
                String p_namespaceURI = p.getNamespaceURI();
                String q_namespaceURI = q.getNamespaceURI();
                if (p_namespaceURI == null) {
                    p_namespaceURI = "";
                }
                if (q_namespaceURI == null) {
                    q_namespaceURI = "";
                }
                int c = p_namespaceURI.compareTo(q_namespaceURI);
                if (c == 0) {
                    String p_localname = p.getLocalName();
                    String q_localname = q.getLocalName();
                    if (p_localname == null) {
                        p_localname = p.getNodeName();
                    }
                    if (q_localname == null) {
                        q_localname = q.getNodeName();
                    }
                    c = p_localname.compareTo(q_localname);
                }
                if (c > 0) {
                    pos[j] = p;
                    p = q;
                    pos[i] = q;
                }
            }
        }
    }

    /**
     * Collects the namespace declarations in scope for the node, keyed by
     * attribute name.
     */
    public static Hashtable collectNamespaceNodesInAncestors
            (Node node, boolean useProxy) {
        Node n = node;
        Hashtable result = new Hashtable();
        Document doc = node.getOwnerDocument();

        // Add the xmlns:xml declaration
        if (n.getNodeType() == Node.ELEMENT_NODE) {
            Element nE = (Element) n;
            if (nE.getAttributeNode("xmlns:xml") == null) {
                Attr xmlns;
                if (useProxy) {
                    xmlns = new TransformUtil.AttrProxy(
                            node, doc,
                            "http://www.w3.org/2000/xmlns/", "xmlns:xml",
                            "http://www.w3.org/XML/1998/namespace");
                } else {
                    xmlns = doc.createAttributeNS(
                            "http://www.w3.org/2000/xmlns/", "xmlns:xml");
                    xmlns.setNodeValue("http://www.w3.org/XML/1998/namespace");
                }
                result.put("xmlns:xml", xmlns);
            }
        }
        do {
            NamedNodeMap attrs = n.getAttributes();
            if (attrs != null) {
                int length = attrs.getLength();
                Attr attr;
                for (int i = 0; i < length; i++) {
                    attr = (Attr) attrs.item(i);
                    String name = attr.getNodeName();
                    if (name.equals("xmlns")
                            || name.startsWith("xmlns:")) {
                        if (result.containsKey(name)) {
                            continue;
                        }
                        if (n == node) {
                            result.put(name, attr);
                        } else {
                            // Clone the namespace element, since namespace
                            // nodes in the document tree cannot be reused
                            if (useProxy) {
                                attr = new TransformUtil.AttrProxy(node, doc,
                                        "http://www.w3.org/2000/xmlns/", name,
                                        attr.getNodeValue());
                            } else {
                                Node wAttr = doc.createAttributeNS(
                                    "http://www.w3.org/2000/xmlns/", name);
                                wAttr.setNodeValue(attr.getNodeValue());
                                attr = (Attr) wAttr;
                            }
                            result.put(name, attr);
                        }
                    }
                }
            }
        } while ((n = n.getParentNode()) != null);
        return result;
    }


    /**
     * Collects the xml:* attributes of the ancestors of the node, or null if
     * there are none.
     */
    public static Hashtable collectXMLPrefixAttributesInAncestors(Node node) {
        Hashtable result = null;

        Node n = node.getParentNode();
        while (n != null) {
            NamedNodeMap attrs = n.getAttributes();
            if (attrs != null) {
                int length = attrs.getLength();
                for (int i = 0; i < length; i++) {
                    Attr attr = (Attr) attrs.item(i);
                    String name = attr.getNodeName();
                    if (name.startsWith("xml:")) {
                        if (result == null || !result.containsKey(name)) {
                            if (result == null) {
                                result = new Hashtable();
                            }
                            result.put(name, attr);
                        }
                    }
                }
            }
            n = n.getParentNode();
        }

        // Drop the xml:* attributes the node declares itself
        if (result != null) {
            NamedNodeMap attrs = node.getAttributes();
            if (attrs != null) {
                int length = attrs.getLength();
                Attr attr;
                for ( int i = 0; i < length; i++ ) {
                    attr = (Attr) attrs.item(i);
                    String name = attr.getNodeName();
                    if (name.startsWith("xml:") && result.containsKey(name)) {
                        result.remove(name);
                    }
                }
            }
        }
        return result;
    }


    static class NodeListImpl implements NodeList {

        Vector vector = null;

        public NodeListImpl() {
        }

        public NodeListImpl(int initialSize) {
            vector = new Vector(initialSize);
        }

        public NodeListImpl(Iterator iter) {
            while (iter.hasNext()) {
                add((Node) iter.next());
            }
        }

        public void add(Node node) {
            if (vector == null) {
                vector = new Vector();
            }
            vector.addElement(node);
        }

        public Node item(int index) {
            return (vector == null || index < 0 || vector.size() <= index ) ?
                null : (Node) vector.elementAt(index);
        }

        public int getLength() {
            return (vector == null) ? 0 : vector.size();
        }
    }

    static class Attributes {
        Node parent; // Node with attributes
        Hashtable attributes;
        Hashtable rendered;

        Attributes(Node parent, Hashtable attributes) {
            this.parent = parent;
            this.attributes = attributes;
            // a missing table is replaced by an empty one
            if (this.attributes == null) {
                this.attributes = new Hashtable();
            }
            this.rendered = null;
        }

        boolean contains(String name) {
            return attributes.containsKey(name);
        }

        boolean rendered(String name) {
            if (this.rendered == null) {
                return false;
            } else {
                return this.rendered.containsKey(name);
            }
        }

        private void setRendered(String name, Attr attr) {
            if (this.rendered == null) {
                this.rendered = new Hashtable();
            }
            this.rendered.put(name, attr);
        }

        void serialize(Attributes parentRendered, Writer writer)
            throws IOException, XMLSignatureException {

            int max = this.attributes.size();
            String[] sortedStrings  = new String[max];
            int[] positions         = new int[max];
            Attr[] attrs            = new Attr[max];
            int count               = 0;

            for (Enumeration e = elements(); e.hasMoreElements();) {
                Attr attrNode = (Attr) e.nextElement();
                positions[count] = count;
                attrs[count] = attrNode;
                sortedStrings[count++] =
                    C14nUtil.createSortedString(attrNode, this.parent);
            }

            C14nUtil.heapSort(positions, sortedStrings, count);

            for (int i = 0; i < count; i++) {
                Attr attrNode = attrs[positions[i]];
                String name = attrNode.getNodeName();
                boolean isNamespaceAttr = false;
                if (!name.equals("xmlns:xml")) {
                    if (name.equals("xmlns") || name.startsWith("xmlns:")) {
                        isNamespaceAttr = true;
                        /* Don't render if parent rendered */
                        if (parentRendered != null) {
                            if (parentRendered.contains(name)) {
                                String value = parentRendered.get(name).getNodeValue();
                                if (value.equals(attrNode.getNodeValue())) {
                                    continue;
                                }
                            }
                        }
                    }

                    C14nUtil.serializeAttribute(attrNode, writer, isNamespaceAttr);
                }
            }
        }

        Enumeration elements() {
            return attributes.elements();
        }

        Attr get(String name) {
            return (Attr) attributes.get(name);
        }

        private void remove(String name) {
            if (attributes.remove(name) == null) {
                System.err.println("Internal logic error: No attribute named " + name);
            }
        }

        private boolean usePrefix(String prefix) {
            // prefix could be empty, but not null
            if ( prefix.length() == 0 ) {
                return false;
            } else {
                // The element's own attributes are read: in an exclusive subset this set holds
                // only its namespace nodes.
                NamedNodeMap attrs = parent.getAttributes();
                String pre;
                for (int i = 0; i < attrs.getLength(); i++) {
                    pre = attrs.item(i).getPrefix();
                    if (pre != null && pre.equals(prefix)) {
                        return true;
                    }
                }
                return false;
            }
        }

        private static boolean renderedInAncestors(Stack stack, String name, String value) {
            if (stack == null || stack.isEmpty()) {
                return false;
            }
            Attributes a;
            for (int i = stack.size() - 1; i >= 0; i--) {
                a = (Attributes) stack.elementAt(i);
                if (a.rendered(name) && a.get(name).getNodeValue().equals(value)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * This method determines if the ancestor who is nearest to the
         * currently processed node utilizes the prefix corresponding to
         * the passed Attr node (the namespace of which also corresponds to
         * that prefix).
         */
        private boolean utilizedInNearest(Stack stack, Attr attr) {
            if (stack == null || stack.isEmpty()) {
                return false;
            }
            String prefix;
            Attributes a;
            String matchPrefix = attr.getName().equals("xmlns") ? "" : attr.getLocalName();
            for (int i = stack.size() - 1; i >= 0; i--) {
                a = (Attributes) stack.elementAt(i);
                if (a.parent == null) {
                    continue;
                }
                prefix = a.parent.getPrefix();
                if (prefix == null) {
                    prefix = "";
                }
                if (matchPrefix.equals(prefix) || a.usePrefix(matchPrefix)) {
                    return a.contains(attr.getNodeName())
                            && a.get(attr.getNodeName()).getNodeValue().equals(attr.getNodeValue());
                }
            }
            return false;
        }

        void serialize(Stack stack, List propagatedVector, String inclusivePrefixes, Writer writer)
                throws IOException, XMLSignatureException {
            int max = this.attributes.size();
            String[] sortedStrings  = new String[max];
            int[] positions         = new int[max];
            Attr[] attrs            = new Attr[max];
            int count               = 0;
            for (Enumeration e = elements(); e.hasMoreElements();) {
                Attr attrNode = (Attr) e.nextElement();
                positions[count] = count;
                attrs[count] = attrNode;
                sortedStrings[count++] = C14nUtil.createSortedString(attrNode, this.parent);
            }
            C14nUtil.heapSort(positions, sortedStrings, count);
            for (int i = 0; i < count; i++) {
                Attr attrNode = attrs[positions[i]];
                String name = attrNode.getNodeName();
                boolean isNamespaceAttr = false;
                if (!name.equals("xmlns:xml")) { /* xmlns:xml is ignored */
                    if (name.equals("xmlns") ||
                                    name.startsWith("xmlns:")) {
                        isNamespaceAttr = true;
                        String prefix = name.equals("xmlns") ? "" : name.substring(6);
                        if (propagatedVector != null
                                && (propagatedVector.contains
                                    (prefix.length() == 0 ?
                                            "#default" : prefix))) {
                            // The prefix is listed for propagation
                                 /* Don't render if parent rendered */
                            Attributes p = null;
                            if (stack != null && !stack.isEmpty()) {
                                p = (Attributes) stack.elementAt(stack.size() - 1);
                            }
                            if (p != null && p.contains(name)) {
                                String value = p.get(name).getNodeValue();
                                if (value.equals(attrNode.getNodeValue())) {
                                    continue;
                                }
                            }
                        } else {
                                 /* Don't render if parent rendered */
                            if (inclusivePrefixes == null
                                    || (renderedInAncestors(stack, name, attrNode.getNodeValue())
                                        && utilizedInNearest(stack, attrNode))
                                    || inclusivePrefixes != null && !inclusivePrefixes.equals(prefix) && !usePrefix(prefix)) {
                                continue;
                            }
                        }
                        /* Output and rendered */
                        setRendered(name, attrNode);
                    }
                    C14nUtil.serializeAttribute(attrNode, writer, isNamespaceAttr);
                }
            }
        }

        /**
         * @see java.lang.Object#toString()
         */
        public String toString() {
            return "Attributes[#=" + this.attributes.size() + "]";
        }

    }

}
