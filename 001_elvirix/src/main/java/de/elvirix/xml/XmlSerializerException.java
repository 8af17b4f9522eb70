/*
 * Builds checked exceptions for the XML serializer whose message is a localized text, looked up
 * through SR by class and key, followed by optional lines naming the serializer node and the XML
 * node involved.
 */
package de.elvirix.xml;

import de.elvirix.SR;

import org.w3c.dom.Node;

public class XmlSerializerException extends Exception {

	public XmlSerializerException(XmlSerializerNode serNode, Node xmlNode, Throwable t, String key, Object[] args) {
		this(XmlSerializerException.class, serNode, xmlNode, t, key, args);
	}

	/**
	 * srClass selects which class's string resources resolve the key; the public constructor
	 * passes this class, so subclasses can pass their own.
	 */
	protected XmlSerializerException(Class srClass, XmlSerializerNode serNode, Node xmlNode, Throwable t, String key, Object[] args) {
		super(formatMessage(srClass, serNode, xmlNode, key, args), t);
	}

	protected static String formatMessage(Class srClass, XmlSerializerNode serNode, Node xmlNode, String key, Object[] args)
	{
		String message = SR.formatClassString(srClass, key, args) + "\r\n";
		if (serNode != null) {
			message += "Serializer Node: " + serNode + "\r\n";
		}
		if (xmlNode != null) {
			message += "XML Node: " + xmlNode.getNodeName() + " (" + xmlNode.getNodeType() + ")" + "\r\n";
		}
		return message;
	}
	
}
