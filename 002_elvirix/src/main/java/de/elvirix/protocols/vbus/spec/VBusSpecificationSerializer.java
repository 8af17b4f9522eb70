package de.elvirix.protocols.vbus.spec;

import de.elvirix.protocols.vbus.spec.VBusSpecification.Device;
import de.elvirix.protocols.vbus.spec.VBusSpecification.Field;
import de.elvirix.protocols.vbus.spec.VBusSpecification.FieldPart;
import de.elvirix.protocols.vbus.spec.VBusSpecification.Packet;
import de.elvirix.protocols.vbus.spec.VBusSpecification.Text;
import de.elvirix.protocols.vbus.spec.VBusSpecification.Type;
import de.elvirix.protocols.vbus.spec.VBusSpecification.TypeVariant;
import de.elvirix.xml.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * De-/serializes VBus Specifications from and to XML.
 */
public class VBusSpecificationSerializer extends XmlSerializer<VBusSpecification> {

	/** The namespace of all VBus Specification XML documents. */
	public static final String NAMESPACE_URI = "http://elvirix.de/vbusSpecification/2.0";

	/** A hash table for all types in a specification. */
	private Hashtable<String, Type> types;

	/** A hash table for all devices in a specification. */
	private Hashtable<String, Device> devices;

	/**
	 * Deserializes the default specification included with the library.
	 *
	 * @return the default specification
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public static VBusSpecification deserializeDefaultSpec() throws IOException, SAXException, ParserConfigurationException {
		InputStream is = VBusSpecificationSerializer.class.getResourceAsStream("resources/VBusSpecification.xml");
		VBusSpecification spec = new VBusSpecificationSerializer().deserialize(is);
		is.close();
		return spec;
	}

	@Override
	protected VBusSpecification deserializeXmlDocument(Document document) {
		// Rebuilt for every document. Because these tables are instance fields, one serializer
		// instance must not deserialize two documents at once.
		types = new Hashtable<String, Type>();
		devices = new Hashtable<String, Device>();

		VBusSpecification spec = new VBusSpecification();
		deserializeSpecification(document.getDocumentElement(), spec);
		return spec;
	}

	/**
	 * Deserializes the contents of the root element.
	 *
	 * @param parent
	 *            the root element
	 * @param spec
	 *            the specification
	 */
	private void deserializeSpecification(Node parent, VBusSpecification spec) {
		// The wrapper elements recurse into this same method. Their children are therefore
		// accepted at the top level or inside any wrapper, even a packet placed inside "types".
		for (Node node : filterNodes(parent, spec)) {
			if (compareNodeName(node, "types", NAMESPACE_URI)) {
				/* types = ... */
				deserializeSpecification(node, spec);
			} else if (compareNodeName(node, "type", NAMESPACE_URI)) {
				/* type = ... */
				Type type = new Type();
				deserializeType(node, spec, type);
				spec.getTypes().add(type);
			} else if (compareNodeName(node, "devices", NAMESPACE_URI)) {
				/* devices = ... */
				deserializeSpecification(node, spec);
			} else if (compareNodeName(node, "device", NAMESPACE_URI)) {
				/* device = ... */
				Device device = new Device();
				deserializeDevice(node, spec, device);
				spec.getDevices().add(device);
			} else if (compareNodeName(node, "packets", NAMESPACE_URI)) {
				/* packets = ... */
				deserializeSpecification(node, spec);
			} else if (compareNodeName(node, "packet", NAMESPACE_URI)) {
				/* packet = ... */
				Packet packet = new Packet();
				deserializePacket(node, spec, packet);
				spec.getPackets().add(packet);
			} else if (compareNodeName(node, "include", NAMESPACE_URI)) {
				/* ignore */
			} else {
				// Any other element, "include" aside, is reported but does not stop the loop.
				// "include" elements are skipped without being resolved.
				reportUnexpectedNode(node, spec);
			}
		}
	}

	/**
	 * Deserializes a type node.
	 *
	 * @param parent
	 *            the type node
	 * @param spec
	 *            the specification
	 * @param type
	 *            the type
	 */
	private void deserializeType(Node parent, VBusSpecification spec, Type type) {
		for (Node node : filterNodes(parent, type)) {
			if (compareNodeName(node, "id", NAMESPACE_URI)) {
				/* id = ... */
				String id = getNodeString(node);
				type.setId(id);
				// Registered as soon as the id is read. A later type with the same id replaces
				// this one in the table, but both remain in spec.getTypes().
				this.types.put(id, type);
			} else if (compareNodeName(node, "variants", NAMESPACE_URI)) {
				/* variants = ... */
				deserializeType(node, spec, type);
			} else if (compareNodeName(node, "variant", NAMESPACE_URI)) {
				/* variant = ... */
				TypeVariant variant = new TypeVariant();
				// Variants are added in document order; "variants" wrappers recurse into this
				// method, so a variant may appear directly or wrapped.
				deserializeTypeVariant(node, spec, variant);
				type.getVariants().add(variant);
			} else {
				reportUnexpectedNode(node, type);
			}
		}
	}

	/**
	 * Deserializes a type variant node.
	 *
	 * @param parent
	 *            the type variant node
	 * @param spec
	 *            the specification
	 * @param variant
	 *            the type variant
	 */
	private void deserializeTypeVariant(Node parent, VBusSpecification spec, TypeVariant variant) {
		for (Node node : filterNodes(parent, variant)) {
			if (compareNodeName(node, "factor", NAMESPACE_URI)) {
				/* factor = ... */
				variant.setFactor(getNodeDouble(node));
			} else if (compareNodeName(node, "format", NAMESPACE_URI)) {
				/* format = ... */
				variant.setFormat(getNodeString(node));
			} else if (compareNodeName(node, "units", NAMESPACE_URI)) {
				/* units = ... */
				deserializeTypeVariant(node, spec, variant);
			} else if (compareNodeName(node, "unit", NAMESPACE_URI)) {
				/* unit = ... */
				deserializeText(node, spec, variant.getUnit());
			} else {
				reportUnexpectedNode(node, variant);
			}
		}
	}

	/**
	 * Deserializes a device node.
	 *
	 * @param parent
	 *            the device node
	 * @param spec
	 *            the specification
	 * @param device
	 *            the device
	 */
	private void deserializeDevice(Node parent, VBusSpecification spec, Device device) {
		for (Node node : filterNodes(parent, device)) {
			if (compareNodeName(node, "id", NAMESPACE_URI)) {
				/* id = ... */
				device.setId(getNodeString(node));
				// Same rule as for types: a repeated id makes later lookups return the last device
				// read.
				this.devices.put(device.getId(), device);
			} else if (compareNodeName(node, "selfAddress", NAMESPACE_URI)) {
				/* selfAddress = ... */
				device.setSelfAddress(getNodeInteger(node));
			} else if (compareNodeName(node, "selfMask", NAMESPACE_URI)) {
				/* selfMask = ... */
				device.setSelfMask(getNodeInteger(node));
			} else if (compareNodeName(node, "peerAddress", NAMESPACE_URI)) {
				/* peerAddress = ... */
				device.setPeerAddress(getNodeInteger(node));
			} else if (compareNodeName(node, "peerMask", NAMESPACE_URI)) {
				/* peerMask = ... */
				device.setPeerMask(getNodeInteger(node));
			} else if (compareNodeName(node, "vendor", NAMESPACE_URI)) {
				/* vendor = ... */
				deserializeText(node, spec, device.getVendor());
			} else if (compareNodeName(node, "name", NAMESPACE_URI)) {
				/* name = ... */
				deserializeText(node, spec, device.getName());
			} else if (compareNodeName(node, "isMaster", NAMESPACE_URI)) {
				/* isMaster = ... */
				device.setMaster(getNodeBoolean(node));
			} else {
				reportUnexpectedNode(node, device);
			}
		}
	}

	/**
	 * Deserializes a packet node.
	 *
	 * @param parent
	 *            the packet node
	 * @param spec
	 *            the specification
	 * @param packet
	 *            the packet
	 */
	private void deserializePacket(Node parent, VBusSpecification spec, Packet packet) {
		for (Node node : filterNodes(parent, packet)) {
			if (compareNodeName(node, "destinationDeviceRef", NAMESPACE_URI)) {
				/* destinationDeviceRef = ... */
				String id = getNodeString(node);
				// Lookup happens while reading, so a device must appear earlier in the document
				// than the packet that references it. Otherwise an error is reported and the
				// device stays unset.
				Device device = devices.get(id);
				if (device != null) {
					/* set destination device */
					packet.setDestinationDevice(device);
				} else {
					reportError(node, packet, "Unknown destination device reference '" + id + "' in '" + packet + "'.");
				}
			} else if (compareNodeName(node, "sourceDeviceRef", NAMESPACE_URI)) {
				/* sourceDeviceRef = ... */
				String id = getNodeString(node);
				Device device = devices.get(id);
				if (device != null) {
					/* set source device */
					packet.setSourceDevice(device);
				} else {
					reportError(node, packet, "Unknown source device reference '" + id + "' in '" + packet + "'.");
				}
			} else if (compareNodeName(node, "command", NAMESPACE_URI)) {
				/* command = ... */
				packet.setCommand(getNodeInteger(node));
			} else if (compareNodeName(node, "fields", NAMESPACE_URI)) {
				/* fields = ... */
				deserializePacket(node, spec, packet);
			} else if (compareNodeName(node, "field", NAMESPACE_URI)) {
				/* field = ... */
				Field field = new Field(packet);
				// The field is created with its owning packet and kept in document order.
				deserializeField(node, spec, field);
				packet.getFields().add(field);
			} else {
				reportUnexpectedNode(node, packet);
			}
		}
	}

	/**
	 * Deserializes a field node.
	 *
	 * @param parent
	 *            the field node
	 * @param spec
	 *            the specification
	 * @param field
	 *            the field
	 */
	private void deserializeField(Node parent, VBusSpecification spec, Field field) {
		for (Node node : filterNodes(parent, field)) {
			if (compareNodeName(node, "names", NAMESPACE_URI)) {
				/* names = ... */
				deserializeField(node, spec, field);
			} else if (compareNodeName(node, "name", NAMESPACE_URI)) {
				/* name = ... */
				deserializeText(node, spec, field.getName());
			} else if (compareNodeName(node, "typeRef", NAMESPACE_URI)) {
				/* typeRef = ... */
				String id = getNodeString(node);
				// A type must appear before any field that references it, for the same reason as
				// device references.
				Type type = types.get(id);
				if (type != null) {
					/* set type */
					field.setType(type);
				} else {
					reportError(node, field, "Unknown type reference '" + id + "' in '" + field + "'.");
				}
			} else if (compareNodeName(node, "parts", NAMESPACE_URI)) {
				/* parts = ... */
				deserializeField(node, spec, field);
			} else if (compareNodeName(node, "part", NAMESPACE_URI)) {
				/* part = ... */
				FieldPart part = new FieldPart(field);
				// The part is created with its owning field; parts are kept in document order.
				deserializeFieldPart(node, spec, part);
				field.getParts().add(part);
			} else if (compareNodeName(node, "commonUsage", NAMESPACE_URI)) {
				/* commonUsage = ... */
				field.setCommonUsage(getNodeString(node));
			} else {
				reportUnexpectedNode(node, field);
			}
		}
	}

	/**
	 * Deserializes a field part node.
	 *
	 * @param parent
	 *            the field part node
	 * @param spec
	 *            the specification
	 * @param part
	 *            the field part
	 */
	private void deserializeFieldPart(Node parent, VBusSpecification spec, FieldPart part) {
		for (Node node : filterNodes(parent, part)) {
			if (compareNodeName(node, "offset", NAMESPACE_URI)) {
				/* offset = ... */
				part.setOffset(getNodeInteger(node));
			} else if (compareNodeName(node, "size", NAMESPACE_URI)) {
				/* size = ... */
				part.setSize(getNodeInteger(node));
			} else if (compareNodeName(node, "mask", NAMESPACE_URI)) {
				/* mask = ... */
				part.setMask(getNodeInteger(node));
			} else if (compareNodeName(node, "factor", NAMESPACE_URI)) {
				/* factor = ... */
				part.setFactor(getNodeDouble(node));
			} else if (compareNodeName(node, "isSigned", NAMESPACE_URI)) {
				/* isSigned = ... */
				part.setSigned(getNodeBoolean(node));
			} else {
				reportUnexpectedNode(node, part);
			}
		}
	}

	/**
	 * Deserializes a text node.
	 *
	 * @param parent
	 *            the text node or an attribute node of a parent element
	 * @param spec
	 *            the specification
	 * @param text
	 *            the text
	 */
	private void deserializeText(Node parent, VBusSpecification spec, Text text) {
		// Defaults used when the element has no "lang" child or no text.
		String language = "all";
		String textString = "";

		// An attribute has no child nodes to carry a language, so its whole value is stored under
		// "all".
		if (parent.getNodeType() != Node.ATTRIBUTE_NODE) {
			for (Node node : filterNodes(parent, text)) {
				if (compareNodeName(node, "lang", NAMESPACE_URI)) {
					/* lang = ... */
					language = getNodeString(node);
				} else if (compareNodeName(node, null, NAMESPACE_URI)) {
					/* text... */
					textString = getNodeString(node);
				} else {
					reportUnexpectedNode(node, text);
				}
			}
		} else {
			/* attribute node */
			textString = getNodeString(parent);
		}

		if (text.getTexts().containsKey(language)) {
			// The duplicate is only warned about; the put below still overwrites the earlier text.
			reportWarning(parent, text, "Duplicate texts for language '" + language + "' in '" + text + "'.");
		}
		text.getTexts().put(language, textString);
	}

	@Override
	protected void serializeXmlDocument(Document document, VBusSpecification spec) {
		/* root element */
		Element documentElement = document.createElementNS(NAMESPACE_URI, "vbusSpecification");

		/* types */
		Element typesElement = document.createElementNS(NAMESPACE_URI, "types");
		for (Type type : spec.getTypes()) {
			/* type */
			Element typeElement = document.createElementNS(NAMESPACE_URI, "type");
			serializeType(document, typeElement, type);
			typesElement.appendChild(typeElement);
		}
		// Appended even when the specification has no types. Only the root and "types" elements
		// are written; devices and packets are not.
		documentElement.appendChild(typesElement);

		/* insert document element */
		document.appendChild(documentElement);
	}

	/**
	 * Serializes a type into its element.
	 *
	 * @param document
	 *            the document
	 * @param parentElement
	 *            the type element
	 * @param type
	 *            the type
	 */
	private void serializeType(Document document, Element parentElement, Type type) {
		/* id = ... */
		Attr idAttribute = document.createAttributeNS(NAMESPACE_URI, "id");
		idAttribute.setNodeValue(type.getId());
		parentElement.setAttributeNodeNS(idAttribute);
	}

}
