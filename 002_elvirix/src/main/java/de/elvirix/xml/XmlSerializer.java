/*
 * Base class for turning an object of type T into an XML DOM and back. Subclasses supply the two
 * conversion hooks, while this class handles parsing and writing bytes. deserialize parses a
 * stream with the shared namespace-aware DocumentBuilderFactory and hands the Document to
 * deserializeXmlDocument. serialize passes an empty Document to serializeXmlDocument and then
 * writes it to the stream. The protected helpers let subclasses select attributes and children,
 * match names, convert node content to numbers, doubles or booleans, and log problems to standard
 * error.
 */
package de.elvirix.xml;

import com.sun.org.apache.xml.internal.serializer.OutputPropertiesFactory;
import com.sun.org.apache.xml.internal.serializer.Serializer;
import com.sun.org.apache.xml.internal.serializer.SerializerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class XmlSerializer<T> {

    private Hashtable<Object, ArrayList<Node>> foreignNodes = new Hashtable<Object, ArrayList<Node>>();

    /**
     * One factory per serializer instance; the settings made in the constructor apply to every
     * builder created later in deserialize and serialize.
     */
    private DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

    public XmlSerializer() {
        // setup dbf
        dbf.setNamespaceAware(true);
        dbf.setIgnoringComments(true);

        // keep external entities and DTDs from being loaded
        try {
            // If the parser rejects one of these features, the exception ends the block, so any
            // features after it in this list stay unset, but construction still succeeds.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // parser does not support these features
        }
    }

    /**
     * Returns the live factory, so changes a caller makes affect all later parsing and document
     * creation.
     */
    public DocumentBuilderFactory getDocumentBuilderFactory() {
        return dbf;
    }

    public T deserialize(InputStream is) throws ParserConfigurationException, SAXException, IOException {
        foreignNodes.clear();

        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(is);
        return deserializeXmlDocument(doc);
    }

    public void serialize(OutputStream os, T obj) throws ParserConfigurationException, IOException {
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.newDocument();

        serializeXmlDocument(doc, obj);

        // Writes the document with the default output properties for the "xml" method, using the
        // serializer from the JDK's com.sun.org.apache.xml.internal package.
        Properties props = OutputPropertiesFactory.getDefaultMethodProperties("xml");
        Serializer serializer = SerializerFactory.getSerializer(props);
        serializer.setOutputStream(os);
        serializer.asDOMSerializer().serialize(doc);
    }

    protected abstract T deserializeXmlDocument(Document doc);

    protected abstract void serializeXmlDocument(Document doc, T obj);

    protected Iterable<Node> filterNodes(Node parent, Object errorDetailsSource) {
        ArrayList<Node> list = new ArrayList<Node>();

        // attributes
        NamedNodeMap attrs = parent.getAttributes();
        if (attrs != null) {
            for (int i = 0, length = attrs.getLength(); i < length; i++) {
                Node item = attrs.item(i);
                String nodeName = item.getNodeName();
                // Attribute names starting with "xml", such as xmlns declarations or xml:lang, are
                // dropped before the filterNode hook sees them.
                boolean isValid = !nodeName.startsWith("xml");
                if (isValid) {
                    isValid = filterNode(item);
                }
                if (isValid) {
                    list.add(item);
                }
            }
        }

        // children
        NodeList nodes = parent.getChildNodes();
        if (nodes != null) {
            int length = nodes.getLength();
            for (int i = 0; i < length; i++) {
                Node item = nodes.item(i);

                boolean isValid;
                final int type = item.getNodeType();
                // Text is kept only when it is the parent's sole child. Whitespace between child
                // elements is therefore dropped, while the value inside a leaf element survives.
                // CDATA sections and any other node types are always dropped.
                if (type == Node.TEXT_NODE && length == 1) {
                    isValid = true;
                } else if (type == Node.ELEMENT_NODE) {
                    isValid = filterNode(item);
                } else {
                    isValid = false;
                }

                if (isValid) {
                    list.add(item);
                }
            }
        }

        return list;
    }

    /**
     * Hook for subclasses to reject attributes or elements; the default keeps all of them.
     */
    protected boolean filterNode(Node currentNode) {
        return true;
    }

    protected boolean compareNodeName(Node n, String candidateLocalName, String candidateNamespaceUri) {
        boolean isEqual;
        if (n.getNodeType() == Node.TEXT_NODE) {
            // A text node matches only a null name, so callers ask for text content by passing
            // null.
            isEqual = (candidateLocalName == null);
        } else {
            String namespaceUri = n.getNamespaceURI();
            // A missing namespace on either side counts as a match, so unqualified elements are
            // accepted under any expected namespace. The local name is then compared, first
            // exactly and then ignoring case, so "Device" equals "device".
            isEqual = (namespaceUri == null) || (candidateNamespaceUri == null) || namespaceUri.equals(candidateNamespaceUri);
            if (isEqual) {
                String localName = n.getLocalName();
                isEqual = localName.equals(candidateLocalName);
                if (!isEqual) {
                    isEqual = localName.equalsIgnoreCase(candidateLocalName);
                }
            }
        }
        return isEqual;
    }

    /**
     * The default reporting only prints to standard error and does not stop processing; subclasses
     * can override it to collect or raise errors.
     */
    protected void reportError(Node context, Object errorDetailsSource, String msg) {
        System.err.println("[ERR] " + msg);
    }

    protected void reportWarning(Node context, Object errorDetailsSource, String msg) {
        System.err.println("[WARN] " + msg);
    }

    protected void reportUnexpectedNode(Node context, Object errorDetailsSource) {
        // Text nodes are passed over without a warning.
        if (context.getNodeType() != Node.TEXT_NODE) {
            String msg = "Unexpected node '" + context.getNodeName() + "' on '" + errorDetailsSource + "'.";
            reportWarning(context, errorDetailsSource, msg);
        }
    }

    protected void reportDeprecatedNode(Node context, Object errorDetailsSource, String msg) {
        String wholeMsg = "Deprecated node '" + context.getNodeName() + "' on '" + errorDetailsSource + "'. " + msg;
        reportWarning(context, errorDetailsSource, wholeMsg);
    }

    protected String getNodeString(Node context) {
        Node node = context;

        // descend through first children until a non-element or an empty element is reached
        while (node.getNodeType() == Node.ELEMENT_NODE) {
            NodeList childNodes = node.getChildNodes();
            if ((childNodes == null) || (childNodes.getLength() == 0)) {
                break;
            }
            node = childNodes.item(0);
        }

        // For example, <a><b>12</b></a> yields "12". An empty element yields its own node value,
        // which DOM defines as null for elements. Only the first child is followed, so leading
        // whitespace text is returned as is.
        return node.getNodeValue();
    }

    protected long getNodeLong(Node context) {
        String nodeString = getNodeString(context);
        // Only the lowercase "0x" prefix selects hex, so "0x7E11" gives 32273. Anything else is
        // parsed as signed decimal, and a malformed string throws NumberFormatException.
        if (nodeString.startsWith("0x")) {
            return Long.parseLong(nodeString.substring(2), 16);
        } else {
            return Long.parseLong(nodeString);
        }
    }

    protected int getNodeInteger(Node context) {
        // The cast keeps only the low 32 bits, so "0xFFFFFFFF" becomes -1.
        return (int) getNodeLong(context);
    }

    protected double getNodeDouble(Node context) {
        String nodeString = getNodeString(context);
        // Commas become dots so that a decimal comma, as in "1,5", reads as 1.5.
        nodeString = nodeString.replaceAll(",", ".");
        return Double.parseDouble(nodeString);
    }

    protected boolean getNodeBoolean(Node context) {
        String nodeString = getNodeString(context);
        // "1", "true" or "yes", in any case, give true; any other text gives false.
        return nodeString.equalsIgnoreCase("1") || nodeString.equalsIgnoreCase("true") || nodeString.equalsIgnoreCase("yes");
    }

}
