/*
 * Base class for a tree of objects that read themselves from XML and write themselves to XML
 * through the DOM. Parsing runs from deserializeDocument to deserializeChildNodes on the root
 * element, which hands each attribute and element child to deserializeNode. Subclasses override
 * deserializeNode to claim the nodes they know, and the base version passes the rest to the
 * listener held by the root node, or throws. Writing runs through serializeDocument, which lets
 * serializeNode fill an empty Document and then streams it out. Helpers parse numbers, booleans
 * and Base64 text from node values and build elements and attributes.
 */
package de.elvirix.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.EventListener;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlSerializerNode implements Cloneable {
	
	/**
	 * Owner in the serializer tree; null marks the root, which getRootNode walks up to.
	 */
	private XmlSerializerNode parent;
	
	/**
	 * Only the root node's value is read by deserializeNode, so a listener set on any other node
	 * has no effect.
	 */
	private UnhandledNodeListener unhandledNodeListener;
	
	protected XmlSerializerNode(XmlSerializerNode parent) {
		this.parent = parent;
	}
	
	protected XmlSerializerNode getParentNode() {
		return parent;
	}
	
	protected XmlSerializerNode getRootNode() {
		if (parent != null) {
			return parent.getRootNode();
		} else {
			return this;
		}
	}

	/**
	 * The stream is closed when parsing returns or fails. IO failures are wrapped with the file name
	 * as the message argument.
	 */
	protected void deserializeDocument(String fileName) throws XmlSerializerException {
		try {
			FileInputStream is = new FileInputStream(fileName);
			try {
				deserializeDocument(is);
			} finally {
				is.close();
			}
		} catch (IOException ex) {
			throw new XmlSerializerException(this, null, ex, "exDeserializeDocument", new Object[] { fileName });
		}
	}

	protected void deserializeDocument(InputStream is) throws XmlSerializerException {
		try {
			// Skips a leading UTF-8 byte order mark: after marking it reads three bytes and resets
			// to the mark unless they match, so the parser sees the stream from its start. Streams
			// without mark support are passed on unchanged, BOM included.
			if (is.markSupported()) {
				is.mark(16);

				byte[] bom = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }; // UTF-8
				byte[] buffer = new byte[bom.length];
				int readLen = is.read(buffer, 0, buffer.length);

				if (readLen != buffer.length || !Arrays.equals(bom, buffer)) {
					// no UTF-8 BOM
					is.reset();
				}
			}

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness makes getLocalName and getNamespaceURI return values, which
			// compareName and compareNamespace rely on.
			dbf.setNamespaceAware(true);
			// do not resolve external entities or DTDs
			setFeatureIfSupported(dbf, "http://xml.org/sax/features/external-general-entities", false);
			setFeatureIfSupported(dbf, "http://xml.org/sax/features/external-parameter-entities", false);
			setFeatureIfSupported(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);
			deserializeChildNodes(doc.getDocumentElement());
		} catch (XmlSerializerException ex) {
			throw ex;
		} catch (Throwable t) {
			throw new XmlSerializerException(this, null, t, "exDeserializeDocument", null);
		}
	}

	/**
	 * Swallows the refusal so parsers that lack a feature can still be used; the setting is then
	 * simply not applied.
	 */
	private static void setFeatureIfSupported(DocumentBuilderFactory dbf, String feature, boolean value) {
		try {
			dbf.setFeature(feature, value);
		} catch (ParserConfigurationException ex) {
			// feature not supported by this parser
		}
	}
	
	public final void deserializeChildNodes(Node newParent) throws XmlSerializerException {
		// Returns at once for non-element nodes. Attributes whose names begin with xml, such as
		// xmlns declarations and xml:lang, are skipped.
		if (newParent.getNodeType() != Node.ELEMENT_NODE)
			return;

		NamedNodeMap attrs = newParent.getAttributes();
		if (attrs != null) {
			for (int i = 0; i < attrs.getLength(); i++) {
				Node attr = attrs.item(i);
				if (attr.getNodeName().startsWith("xml")) continue;
				deserializeNode(attr);
			}
		}

		NodeList children = newParent.getChildNodes();
		if (children != null) {
			int length = children.getLength();
			for (int i = 0; i < length; i++) {
				Node child = children.item(i);
				int type = child.getNodeType();
				// Element children are always passed on, but a text child only when it is the sole
				// child, so whitespace between elements is dropped: for <a>5</a> the text 5 goes
				// to deserializeNode, for <a> <b/> </a> only b does.
				boolean onlyChild = (length == 1);
				if ((type == Node.TEXT_NODE) ? onlyChild : (type == Node.ELEMENT_NODE)) {
					deserializeNode(child);
				}
			}
		}
	}
	
	protected void deserializeNode(Node node) throws XmlSerializerException
	{
		// Default for nodes a subclass did not claim: text nodes are ignored, and any other node
		// goes to the root's listener or, without one, raises exUnhandledNode naming the node and
		// this class.
		if (node.getNodeType() != Node.TEXT_NODE) {
			UnhandledNodeListener listener = getRootNode().unhandledNodeListener;
			if (listener == null) {
				throw new XmlSerializerException(this, node, null, "exUnhandledNode", new Object[] { node.getNodeName(), getClass() });
			} else {
				listener.reportUnhandledNode(this, node);
			}
		}
	}
	
	protected void serializeDocument(OutputStream os) throws XmlSerializerException {
		try {
			// Builds an empty Document, lets serializeNode append content, then writes it to os
			// with an identity Transformer.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			serializeNode(doc);
			
			TransformerFactory tff = TransformerFactory.newInstance();
			Transformer tf = tff.newTransformer();
			
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(os);
			tf.transform(source, result);
		} catch (XmlSerializerException ex) {
			throw ex;
		} catch (Throwable t) {
			throw new XmlSerializerException(this, null, t, "exSerializeDocument", null);
		}
	}
	
	/**
	 * Hook for subclasses; the base version appends nothing.
	 */
	protected void serializeNode(Node parent) throws XmlSerializerException {
		
	}
	
	public static abstract class UnhandledNodeListener implements EventListener {
		
		public abstract void reportUnhandledNode(XmlSerializerNode serNode, Node xmlNode);
	}
	
	/**
	 * Holds a single listener, so adding replaces any earlier one; register it on the root node,
	 * the only one deserializeNode consults.
	 */
	protected void addUnhandledNodeListener(UnhandledNodeListener listener) {
		this.unhandledNodeListener = listener;
	}
	
	protected void removeUnhandledNodeListener(UnhandledNodeListener listener) {
		this.unhandledNodeListener = null;
	}

	protected boolean compareNamespace(Node node, String namespace) {
		// Nodes without a namespace URI match any namespace; otherwise the URI must equal
		// namespace exactly.
		String ns = node.getNamespaceURI();
		if (ns == null)
			return true;
		return ns.equals(namespace);
	}

	protected boolean compareName(Node node, String name) {
		// Text nodes match only a null name, letting subclasses use null to pick up an element's
		// text content; other nodes compare their local name.
		if (node.getNodeType() == Node.TEXT_NODE) {
			if (name == null) {
				return true;
			} else {
				return false;
			}
		} else {
			return node.getLocalName().equals(name);
		}
	}

	//========================================================================== 
	// Get values
	//========================================================================== 

	protected static long parseLong(String text) {
		long result;
		// Only a lowercase 0x prefix selects hex: 0x1F gives 31, while 0X1F, like any non-numeric
		// text, throws NumberFormatException.
		if (text.startsWith("0x")) {
			result = Long.parseLong(text.substring(2), 16);
		} else {
			result = Long.parseLong(text);
		}
		return result;
	}

	protected static int parseInteger(String text) {
		// Narrows the long with a cast, keeping the low 32 bits: 0xFFFFFFFF parses to 4294967295
		// and becomes -1.
		return (int) parseLong(text);
	}

	protected static double parseDouble(String text) {
		// Every comma becomes a dot, so 3,5 reads as 3.5, while 1,234.5 turns into 1.234.5 and
		// fails to parse.
		return Double.parseDouble(text.replaceAll(",", "."));
	}

	protected static boolean parseBoolean(String text) {
		boolean result;
		// A single digit is true unless it is 0; otherwise only true or false in any letter case
		// is accepted, so yes or 10 throw.
		if (text.length() == 1 && Character.isDigit(text.charAt(0))) {
			result = (text.charAt(0) != '0');
		} else if (text.equalsIgnoreCase("true")) {
			result = true;
		} else if (text.equalsIgnoreCase("false")) {
			result = false;
		} else {
			throw new RuntimeException("Invalid boolean value for string '" + text + "'.");
		}
		return result;
	}

	protected String getString(Node node) {
		// Follows first children down while on elements and returns the value of the node it stops
		// at: <a><b>5</b></a> gives 5, an attribute gives its value, and an empty element gives
		// its own node value, which DOM defines as null for elements.
		Node iterator = node;
		while (iterator.getNodeType() == Node.ELEMENT_NODE) {
			NodeList children = iterator.getChildNodes();
			if (children == null || children.getLength() == 0)
				break;
			iterator = children.item(0);
		}
		return iterator.getNodeValue();
	}

	protected long getLong(Node node) {
		return parseLong(getString(node));
	}

	protected int getInteger(Node node) {
		return parseInteger(getString(node));
	}

	protected double getDouble(Node node) {
		return parseDouble(getString(node));
	}

	protected boolean getBoolean(Node node) {
		return parseBoolean(getString(node));
	}

	//========================================================================== 
	// Set values
	//========================================================================== 

	protected Node createElement(Node newParent, String key) {
		// Uses the parent's owner document, so newParent must already belong to a document; the
		// element is appended after existing children and returned for filling.
		Node node = newParent.getOwnerDocument().createElement(key);
		newParent.appendChild(node);
		return node;
	}

	protected void setStringElement(Node parent, String key, String value) {
		// A null value creates nothing, so an absent field leaves no empty element.
		if (value != null) {
			Node node = createElement(parent, key);
			Node child = node.getOwnerDocument().createTextNode(value);
			node.appendChild(child);
		}
	}

	protected void setStringAttribute(Node parent, String key, String value) {
		Node node = parent.getOwnerDocument().createAttribute(key);
		node.setNodeValue(value);
		// Parents other than elements have no attribute map, and the attribute is then created but
		// never attached; setNamedItem replaces an attribute of the same name.
		NamedNodeMap attrs = parent.getAttributes();
		if (attrs != null) {
			attrs.setNamedItem(node);
		}
	}

	//========================================================================== 
	// Base64 codec
	//========================================================================== 

	public static final String base64Table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
	
	public static byte[] decodeBase64(String inputText) throws IOException {
		StringReader input = new StringReader(inputText);
		// Sized to the input length, which is always more than the decoded size.
		ByteArrayOutputStream output = new ByteArrayOutputStream(inputText.length());
		decodeBase64(input, output);
		return output.toByteArray();
	}

	public static void decodeBase64(Reader input, OutputStream output) throws IOException {
		int index = 0;
		int[] inBuffer = new int[4];

		// Collects four table indices per group, skipping whitespace and throwing IOException on
		// any other character outside the table.
		for (;;) {
			int inChar = input.read();
			if (inChar < 0) {
				break;
			} else if (Character.isWhitespace((char) inChar)) {
				continue;
			}
			int inValue = base64Table.indexOf(inChar);
			if (inValue < 0) {
				throw new IOException();
			}

			inBuffer[index++] = inValue;
			if (index >= inBuffer.length) {
				// The = sign sits at index 64, so padded positions write nothing: TWE= gives 19,
				// 22, 4, 64, writing 19<<2|22>>4 = 77 and 22<<4|4>>2 = 353, of which write keeps
				// the low 8 bits, 97, giving the bytes M and a.
				output.write(inBuffer[0] << 2 | inBuffer[1] >> 4);
				if (inBuffer[2] < 64) {
					output.write(inBuffer[1] << 4 | inBuffer[2] >> 2);
				}
				if (inBuffer[3] < 64) {
					output.write(inBuffer[2] << 6 | inBuffer[3]);
				}
				index = 0;
			}
		}
	}

	public static String encodeBase64(byte[] inputData) throws IOException {
		ByteArrayInputStream input = new ByteArrayInputStream(inputData);
		StringWriter output = new StringWriter(inputData.length * 2);
		encodeBase64(input, output);
		return output.toString();
	}

	public static void encodeBase64(InputStream input, Writer output) throws IOException {
		int index = 0;
		int[] inBuffer = new int[3];

		for (;;) {
			int inValue = input.read();
			boolean flush;
			if (inValue < 0) {
				flush = true;
			} else {
				inBuffer[index++] = inValue;
				flush = (index >= inBuffer.length);
			}
			// A group is written when three bytes are buffered, or at end of input if a partial
			// group remains; empty input writes nothing.
			if (flush && index > 0) {
				// Zeroing unused slots keeps bytes of the previous group out of the last
				// characters.
				for (int i = index; i < inBuffer.length; i++) {
					inBuffer[i] = 0;
				}
				int outValue;
				
				outValue = ((inBuffer[0] >> 2) & 0x03F);
				output.write(base64Table.charAt(outValue));

				outValue = ((inBuffer[0] << 4) | (inBuffer[1] >> 4)) & 0x03F;
				output.write(base64Table.charAt(outValue));

				// Missing bytes become the = at index 64: the bytes M a (77, 97) give indices 19,
				// 22, 4 and 64, so the output is TWE=.
				if (index > 1) {
					outValue = ((inBuffer[1] << 2) | (inBuffer[2] >> 6)) & 0x03F;
				} else {
					outValue = 64;
				}
				output.write(base64Table.charAt(outValue));

				if (index > 2) {
					outValue = inBuffer[2] & 0x03F;
				} else {
					outValue = 64;
				}
				output.write(base64Table.charAt(outValue));

				index = 0;
			}
			// Any partial group was flushed above before the loop ends.
			if (inValue < 0) {
				break;
			}
		}
	}

	//========================================================================== 
	// Get and set BLOB values
	//========================================================================== 

	protected byte[] getBytes(Node node) throws XmlSerializerException {
		String dataText = getString(node);
		// Decoding failures are wrapped together with the node, so the message names where the bad
		// text was.
		try {
			return decodeBase64(dataText);
		} catch (IOException ex) {
			throw new XmlSerializerException(this, node, ex, "exDecodingBase64", null);
		}
	}

	//========================================================================== 
	// Clone
	//========================================================================== 

	protected XmlSerializerNode clone(XmlSerializerNode newParent) {
		XmlSerializerNode node;
		try {
			// Object.clone makes a shallow copy, so the listener and any subclass collections are
			// shared with the original; only parent is repointed to newParent.
			node = (XmlSerializerNode) clone();
			node.parent = newParent;
		} catch (CloneNotSupportedException e) {
			node = null;
		}
		return node;
	}
}
