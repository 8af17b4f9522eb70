/*
 * Holds the specification as a plain object tree with no parsing or checking of its own. The root
 * keeps types, devices and packets. A Packet points to its source and destination Device and owns
 * its Fields; each Field points back to its Packet and owns FieldParts that point back to it.
 * Texts map a language to a string, and callers fill the tree in place through the objects the
 * getters return, Text maps included. Setters store values as given.
 */
package de.elvirix.protocols.vbus.spec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The VBus specification as VBusSpecificationSerializer reads it: types, devices and the packets
 * sent between them with their fields. Lists are live: adding to them changes the specification.
 */
public class VBusSpecification {

	private List<Type> types = new ArrayList<Type>();
	private List<Device> devices = new ArrayList<Device>();
	private List<Packet> packets = new ArrayList<Packet>();

	public List<Type> getTypes() {
		return types;
	}

	public List<Device> getDevices() {
		return devices;
	}

	public List<Packet> getPackets() {
		return packets;
	}

	/** A text per language ("all" for every language). */
	public static class Text {
		private Map<String, String> texts = new HashMap<String, String>();

		public Map<String, String> getTexts() {
			return texts;
		}
	}

	/** A value type with its variants (factor, format and unit). */
	public static class Type {
		private String id;
		/**
		 * Variants are kept in the order they are added.
		 */
		private List<TypeVariant> variants = new ArrayList<TypeVariant>();

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public List<TypeVariant> getVariants() {
			return variants;
		}
	}

	/**
	 * One variant of a Type, with its factor, format and per-language unit text.
	 */
	public static class TypeVariant {
		private double factor;
		private String format;
		private Text unit = new Text();

		public void setFactor(double factor) {
			this.factor = factor;
		}

		public void setFormat(String format) {
			this.format = format;
		}

		public Text getUnit() {
			return unit;
		}
	}

	/** A device, matched by its own and its peer's address under their masks. */
	public static class Device {
		private String id;
		private int selfAddress;
		/**
		 * Self and peer each have an address and a mask; all four are stored as set, with no range
		 * check.
		 */
		private int selfMask;
		private int peerAddress;
		private int peerMask;
		private Text vendor = new Text();
		private Text name = new Text();
		private boolean master;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public int getSelfAddress() {
			return selfAddress;
		}

		public void setSelfAddress(int selfAddress) {
			this.selfAddress = selfAddress;
		}

		public int getSelfMask() {
			return selfMask;
		}

		public void setSelfMask(int selfMask) {
			this.selfMask = selfMask;
		}

		public int getPeerAddress() {
			return peerAddress;
		}

		public void setPeerAddress(int peerAddress) {
			this.peerAddress = peerAddress;
		}

		public int getPeerMask() {
			return peerMask;
		}

		public void setPeerMask(int peerMask) {
			this.peerMask = peerMask;
		}

		public Text getVendor() {
			return vendor;
		}

		public Text getName() {
			return name;
		}

		public void setMaster(boolean master) {
			this.master = master;
		}
	}

	/** A packet from a source to a destination device with a command. */
	public static class Packet {
		/**
		 * Devices are held by reference, so a change to a Device shows in every Packet that refers
		 * to it.
		 */
		private Device destinationDevice;
		private Device sourceDevice;
		private int command;
		private List<Field> fields = new ArrayList<Field>();

		public Device getDestinationDevice() {
			return destinationDevice;
		}

		public void setDestinationDevice(Device destinationDevice) {
			this.destinationDevice = destinationDevice;
		}

		public Device getSourceDevice() {
			return sourceDevice;
		}

		public void setSourceDevice(Device sourceDevice) {
			this.sourceDevice = sourceDevice;
		}

		public int getCommand() {
			return command;
		}

		public void setCommand(int command) {
			this.command = command;
		}

		public List<Field> getFields() {
			return fields;
		}
	}

	/** A field of a packet, made of parts of the packet's frame data. */
	public static class Field {
		private Packet packet;
		private Text name = new Text();
		private Type type;
		private String commonUsage;
		private List<FieldPart> parts = new ArrayList<FieldPart>();

		/**
		 * The owning packet is fixed at construction and has no setter.
		 */
		public Field(Packet packet) {
			this.packet = packet;
		}

		public Packet getPacket() {
			return packet;
		}

		public Text getName() {
			return name;
		}

		public void setType(Type type) {
			this.type = type;
		}

		public void setCommonUsage(String commonUsage) {
			this.commonUsage = commonUsage;
		}

		public List<FieldPart> getParts() {
			return parts;
		}
	}

	/**
	 * One piece of a Field's value in the packet's frame data, with its offset, size, mask, factor
	 * and sign flag.
	 */
	public static class FieldPart {
		private Field field;
		private int offset;
		private int size;
		private int mask;
		private double factor;
		private boolean signed;

		/**
		 * Bound to its Field at construction, with no way to change it.
		 */
		public FieldPart(Field field) {
			this.field = field;
		}

		public int getOffset() {
			return offset;
		}

		public void setOffset(int offset) {
			this.offset = offset;
		}

		public int getSize() {
			return size;
		}

		public void setSize(int size) {
			this.size = size;
		}

		public int getMask() {
			return mask;
		}

		public void setMask(int mask) {
			this.mask = mask;
		}

		public void setFactor(double factor) {
			this.factor = factor;
		}

		public void setSigned(boolean signed) {
			this.signed = signed;
		}
	}
}
