/*
 * Builds an in-memory description of bus devices and packet layouts from a binary spec file and
 * uses it to find, decode, format and unit-convert packet field values. loadDefault reads the file
 * and turns its device, packet and field templates into the inner Device, Packet and Field
 * objects. getDevice and getPacket resolve incoming addresses by masked comparison, and the static
 * getSummary and getDeviceName helpers build display strings from those lookups. Field reads raw
 * bytes, scales them, formats them and converts them into the units chosen by the preferred-unit
 * setters on the owning spec. deserializeDocument(InputStream) runs processNode over every field
 * to rebuild each formatter from its format string.
 */
package de.elvirix.protocols.vbus;

import de.elvirix.CorePlugin;
import de.elvirix.SR;
import de.elvirix.xml.XmlSerializerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class VBusSpecification {

	/** The default language. */
	public static final String DEFAULT_LANG = Locale.getDefault().getLanguage();

	/**
	 * Multipliers used by the Field conversion methods, each applied to a value already normalised
	 * to Wh, liters or bars.
	 */
	static final double BTU_PER_WH = 3.412128;
	static final double G_CO2_OIL_PER_WH = 0.568;
	static final double G_CO2_GAS_PER_WH = 0.2536;
	static final double GALLON_PER_LITER = 0.264172;
	static final double POUNDS_FORCE_PER_SQUARE_INCH_PER_BAR = 14.5037738;
	/**
	 * Kept in file order; getDevice and getPacket return the first masked match, so the order
	 * decides which entry wins when entries overlap.
	 */
	private ArrayList<Device> devices;
	private ArrayList<Packet> packets;
	/**
	 * Read by Field.formatPreferredValue and getPreferredUnit; the constructor fills all four, so
	 * they are null only if a setter is passed null.
	 */
	private Unit preferredTemperatureUnit;
	private Unit preferredHeatUnit;
	private Unit preferredFlowUnit;
	private Unit preferredPressureUnit;

	/**
	 * Location of a user-supplied spec file that takes precedence over the bundled one.
	 */
	public static File getUserVsfFile() {
		String userDirectory = CorePlugin.getUserDir().toString();
		return new File(userDirectory, "vbus_specification.vsf");
	}

	/**
	 * Any Throwable from opening the user file, such as a missing file, falls back to the
	 * class-path resource of the same name, then every template is copied into fresh objects of
	 * this spec.
	 */
	public static VBusSpecification loadDefault() {
		InputStream is;
		try {
			is = new FileInputStream(getUserVsfFile());
		} catch (Throwable e) {
			is = VBusSpecification.class.getResourceAsStream("vbus_specification.vsf");
		}

		// The stream is handed to the file parser and is not closed here.
		VBusSpecificationFile specFile = VBusSpecificationFile.fromStream(is);
		VBusSpecification spec = new VBusSpecification();
		spec.datecode = specFile.getDatecode();

		for (VBusSpecificationFile.DeviceTemplate deviceTemplate : specFile.getDeviceTemplates()) {
			// Device, Packet, Field and Text are inner classes, so they are created through the
			// spec instance.
			Device device = spec.new Device(spec);
			device.address = deviceTemplate.selfAddress;
			device.mask = deviceTemplate.selfMask;
			addLocalizedTextsFromFile(device.name, spec, specFile, deviceTemplate.nameLocalizedTextIndex);
			spec.devices.add(device);
		}

		for (VBusSpecificationFile.PacketTemplate packetTemplate : specFile.getPacketTemplates()) {
			Packet packet = spec.new Packet(spec);
			packet.destinationAddress = packetTemplate.destinationAddress;
			packet.destinationMask = packetTemplate.destinationMask;
			packet.sourceAddress = packetTemplate.sourceAddress;
			packet.sourceMask = packetTemplate.sourceMask;
			packet.command = packetTemplate.command;

			for (VBusSpecificationFile.PacketTemplateField fieldTemplate : packetTemplate.getFields()) {
				Field field = spec.new Field(packet);
				addLocalizedTextsFromFile(field.name, spec, specFile, fieldTemplate.nameLocalizedTextIndex);
				field.unit = fieldTemplate.getUnit().getUnitTextText();
				field.fieldIdString = fieldTemplate.getIdText();

				// Number fields get only a DecimalFormat and keep format null; the time kinds also
				// set the format letter that processNode and formatValue branch on, and Time and
				// WeekTime set timeRef, which getTimeRef searches for.
				switch (fieldTemplate.getType()) {
				case Number: {
					String formatString;
					// Example: precision 2 builds "0.00", while precision 0 or below builds "0".
					if (fieldTemplate.precision > 0) {
						formatString = "0.";
						for (int digit = 0; digit < fieldTemplate.precision; digit++) {
							formatString += "0";
						}
					} else {
						formatString = "0";
					}
					field.formatter = new DecimalFormat(formatString);
					break;
				}
				case Time: {
					SimpleDateFormat df = new SimpleDateFormat("HH:mm");
					df.setTimeZone(TimeZone.getTimeZone("UTC"));
					field.formatter = df;
					field.format = "t";
					field.timeRef = true;
					// A day in minutes (1440); WeekTime below uses a week in minutes (10080).
					field.timeRefMax = 24 * 60;
					break;
				}
				case WeekTime: {
					SimpleDateFormat df = new SimpleDateFormat("EE,HH:mm");
					df.setTimeZone(TimeZone.getTimeZone("UTC"));
					field.formatter = df;
					field.format = "T";
					field.timeRef = true;
					field.timeRefMax = 7 * 24 * 60;
					break;
				}
				case DateTime: {
					SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy,HH:mm:ss");
					df.setTimeZone(TimeZone.getTimeZone("UTC"));
					field.formatter = df;
					field.format = "r";
					break;
				}
				default:
					throw new Error("Unexpected type");
				}

				// Example: precision 1 gives 0.1, so a part with factor 1 scales a raw 253 to
				// 25.3.
				double fieldFactor = Math.pow(10.0, -fieldTemplate.precision);

				for (VBusSpecificationFile.PacketTemplateFieldPart fieldPart : fieldTemplate.getParts()) {
					Field part = spec.new Field(packet);
					part.offset = fieldPart.offset;
					part.bitPos = fieldPart.bitPos;
					// A part whose mask is not 0xff reads a single bit; a full signed byte reads 7
					// bits, which getValue sign-extends, and a full unsigned byte reads 8.
					part.bitSize = (fieldPart.mask != 0xff) ? 1 : (fieldPart.isSigned ? 7 : 8);
					// The precision scale is folded into every part, while the parent field keeps
					// its factor of 1.0, so the parent's sum of parts is already scaled.
					part.factor = fieldPart.factor * fieldFactor;
					field.fields.add(part);
				}

				packet.fields.add(field);
			}

			spec.packets.add(packet);
		}

		return spec;
	}

	/**
	 * Adds the en, de and fr texts in that order; LocalizedText lookups return the first entry
	 * whose language matches.
	 */
	private static void addLocalizedTextsFromFile(LocalizedText localizedText, VBusSpecification spec,
			VBusSpecificationFile specFile, int index) {
		String textStringEn = specFile.getLocalizedTextByIndex(index, VBusSpecificationFile.Language.En);
		String textStringDe = specFile.getLocalizedTextByIndex(index, VBusSpecificationFile.Language.De);
		String textStringFr = specFile.getLocalizedTextByIndex(index, VBusSpecificationFile.Language.Fr);
		VBusSpecification.Text textEn = spec.new Text("en", textStringEn);
		VBusSpecification.Text textDe = spec.new Text("de", textStringDe);
		VBusSpecification.Text textFr = spec.new Text("fr", textStringFr);
		localizedText.texts.add(textEn);
		localizedText.texts.add(textDe);
		localizedText.texts.add(textFr);
	}

	int datecode;

	/**
	 * Defaults are Celsius, kWh, l/h and bar, so the conversion methods find a preferred unit
	 * before any setter runs.
	 */
	VBusSpecification() {
		devices = new ArrayList<Device>();
		packets = new ArrayList<Packet>();
		setPreferredTemperatureUnit(Unit.CELSIUS);
		setPreferredHeatUnit(Unit.KILOWATT_HOURS);
		setPreferredFlowUnit(Unit.LITERS_PER_HOUR);
		setPreferredPressureUnit(Unit.BARS);
	}

	protected void deserializeDocument(String fileName) throws XmlSerializerException {}

	/**
	 * Visits only the top-level fields of each packet; processNode itself recurses into the parts.
	 */
	protected void deserializeDocument(InputStream is) throws XmlSerializerException {
		for (int i = 0; i < packets.size(); i++) {
			Packet packet = packets.get(i);
			for (int j = 0; j < packet.fields.size(); j++) {
				Field field = packet.fields.get(j);
				field.processNode();
			}
		}
	}

	/**
	 * Returns a new array each call, so changing it does not alter the spec's list.
	 */
	public Device[] getDevices() {
		Device[] deviceArray = new Device[devices.size()];
		devices.toArray(deviceArray);
		return deviceArray;
	}

	/**
	 * Only the bits set in the device mask must agree. Example: mask 0xFFF0 and address 0x7720
	 * match 0x7725, because (0x7725 ^ 0x7720) & 0xFFF0 == 0. Returns null when nothing matches.
	 */
	public Device getDevice(int address) {
		Device result = null;
		for (int i = 0; i < devices.size(); i++) {
			Device device = devices.get(i);
			if (((address ^ device.address) & device.mask) == 0) {
				result = device;
				break;
			}
		}
		return result;
	}

	public Packet[] getPackets() {
		Packet[] packetArray = new Packet[packets.size()];
		packets.toArray(packetArray);
		return packetArray;
	}

	/**
	 * Destination and source are matched under their own masks, while the command must be equal;
	 * the first packet meeting all three is returned, otherwise null.
	 */
	public Packet getPacket(int destination, int source, int command) {
		Packet result = null;
		for (int i = 0; i < packets.size(); i++) {
			Packet packet = packets.get(i);
			if ((((destination ^ packet.destinationAddress) & packet.destinationMask) == 0) &&
						(((source ^ packet.sourceAddress) & packet.sourceMask) == 0) &&
						(command == packet.command)) {
				result = packet;
				break;
			}
		}
		return result;
	}

	public int getDatecode() {
		return datecode;
	}

	public static String getDeviceName(VBusSpecification spec, int address) {
		return getDeviceName(spec, address, true);
	}

	public static String getDeviceName(VBusSpecification spec, int address, boolean substAddress) {
		return getDeviceName(spec, address, substAddress, null);
	}

	/**
	 * With a null lang the name comes from the default-language fallback chain; an unknown device
	 * or a null spec gives the localized "unknownDevice" text. The hex address is appended in
	 * parentheses in every case.
	 */
	public static String getDeviceName(VBusSpecification spec, int address, boolean substAddress, String lang) {
		String result = null;
		if (spec != null) {
			Device device = spec.getDevice(address);
			if (device != null) {
				String name;
				if (lang != null) {
					name = device.getName().getLocalizedText(lang);
				} else {
					name = device.getLocalizedName();
				}
				result = name;
			}
		}
		if (result == null) {
			result = SR.getClassString(VBusProtocol.class, "unknownDevice");
		}
		result += " (";
		result += SR.toHexString(address, 4, true);
		result += ")";
		return result;
	}

	public static String getSummary(VBusSpecification spec, int destination, int source, int command, int channel, boolean substAddress) {
		StringBuilder sb = new StringBuilder(getSummary(spec, destination, source, command, substAddress));
		// A channel of 0 or below adds nothing.
		if (channel > 0) {
			sb.append(", ");
			sb.append(SR.getClassString(VBusProtocol.class, "channel"));
			sb.append(" ");
			sb.append(channel);
		}
		return sb.toString();
	}

	/**
	 * The source name always appears; the destination name and hex command are appended only when
	 * the destination is not 0x0010.
	 */
	public static String getSummary(VBusSpecification spec, int destination, int source, int command, boolean substAddress) {
		StringBuilder summary = new StringBuilder(getDeviceName(spec, source, substAddress));
		if (destination != 0x0010) {
			summary.append(" => ");
			summary.append(getDeviceName(spec, destination, substAddress));
			summary.append(", ");
			summary.append(SR.getClassString(VBusProtocol.class, "command"));
			summary.append(" ");
			summary.append(SR.toHexString(command, 4, true));
		}
		return summary.toString();
	}

	/**
	 * Datagrams also append their value id and value in hex, using widths 4 and 8.
	 */
	public static String getSummary(VBusHeader header) {
		String result = getSummary(header.getProtocol().getSpecification(), header.getDestinationAddress(), header
				.getSourceAddress(), header.getCommand(), header.getChannel(), true);
		if (header instanceof VBusDatagram) {
			VBusDatagram dgram = (VBusDatagram) header;
			result += ": ";
			result += SR.toHexString(dgram.valueId, 4, true);
			result += " = ";
			result += SR.toHexString(dgram.value, 8, true);
		}
		return result;
	}

	/**
	 * Uses the channel-less form with substAddress false.
	 */
	public static String getSummary(Packet packetSpec) {
		return getSummary(packetSpec.getSpecification(), packetSpec.getDestinationAddress(), packetSpec.getSourceAddress(), packetSpec.getCommand(),
				false);
	}

	public static Field getTimeRef(Collection<VBusPacket> coll, boolean fromStart) {
		VBusPacket[] packets = new VBusPacket[coll.size()];
		coll.toArray(packets);
		return getTimeRef(packets, fromStart);
	}

	/**
	 * Walks forward from index 0 or backward from the last index; the bounds check ends both
	 * directions, so an empty array returns null at once. updatePacketInfo must run first to fill
	 * packetInfo. The first top-level field flagged timeRef is returned.
	 */
	public static Field getTimeRef(VBusPacket[] packets, boolean fromStart) {
		for (int i = fromStart ? 0 : packets.length - 1; (i >= 0) && (i < packets.length); i += fromStart ? 1
				: -1) {
			VBusPacket packet = packets[i];
			packet.updatePacketInfo();
			Packet packetInfo = packet.packetInfo;
			if (packetInfo != null) {
				Field[] fields = packetInfo.getFields();
				for (int j = 0; j < fields.length; j++) {
					Field field = fields[j];
					if (field.timeRef) {
						return field;
					}
				}
			}
		}
		return null;
	}

	public Unit getPreferredTemperatureUnit() {
		return preferredTemperatureUnit;
	}

	public void setPreferredTemperatureUnit(Unit preferredTemperatureUnit) {
		this.preferredTemperatureUnit = preferredTemperatureUnit;
	}

	public Unit getPreferredHeatUnit() {
		return preferredHeatUnit;
	}

	public void setPreferredHeatUnit(Unit preferredHeatUnit) {
		this.preferredHeatUnit = preferredHeatUnit;
	}

	public Unit getPreferredFlowUnit() {
		return preferredFlowUnit;
	}

	public void setPreferredFlowUnit(Unit preferredFlowUnit) {
		this.preferredFlowUnit = preferredFlowUnit;
	}

	public Unit getPreferredPressureUnit() {
		return preferredPressureUnit;
	}

	public void setPreferredPressureUnit(Unit preferredPressureUnit) {
		this.preferredPressureUnit = preferredPressureUnit;
	}

	/**
	 * Mask defaults to 0xffff, so a device without a template mask matches only its exact address.
	 */
	public class Device implements Cloneable {

		private int address;
		private int mask;
		private LocalizedText name;
		private boolean isMaster;
		private String vendor;

		private Device(VBusSpecification spec) {
			mask = 0xffff;
			vendor = "RESOL";
			name = new LocalizedText();
		}

		/**
		 * A shallow copy made by Object.clone, so the copy shares its LocalizedText with the
		 * original.
		 */
		protected Device clone(VBusSpecification newParent) throws CloneNotSupportedException {
			return (Device) clone();
		}

		public int getAddress() {
			return address;
		}

		public int getMask() {
			return mask;
		}

		public LocalizedText getName() {
			return name;
		}

		public String getLocalizedName() {
			return name.getLocalizedText();
		}

		public boolean isMaster() {
			return isMaster;
		}

		public String getVendor() {
			return vendor;
		}
	}

	/**
	 * Either a leaf that reads bits at offset/bitPos/bitSize, or a composite whose value is the
	 * sum of its parts in fields.
	 */
	public class Field implements Cloneable {

		private Packet packet;
		private int offset;
		private LocalizedText name;
		private int bitSize;
		private int bitPos;
		private double factor;
		private String format;
		private String unit;
		private boolean timeRef;
		private int timeRefMax;
		@SuppressWarnings("unchecked")
		private Class type;
		private ArrayList<Field> fields;
		private String commonUsage;
		private String fieldIdString;
		/**
		 * fracLength, formatter and valueModulo are derived by processNode; a valueModulo of 0
		 * means values are not wrapped.
		 */
		int fracLength;
		Format formatter;
		int valueModulo;

		public Field(Packet packet) {
			this.packet = packet;
			name = new LocalizedText();
			bitSize = 1;
			factor = 1.0;
			fields = new ArrayList<Field>();
			type = Integer.class;
		}

		/**
		 * Only the packet reference is replaced; the parts list and name are shared with the
		 * original field.
		 */
		protected Field clone(Packet newPacket) throws CloneNotSupportedException {
			Field newField = (Field) super.clone();
			newField.packet = newPacket;
			return newField;
		}

		/**
		 * A null or "F" format yields a DecimalFormat: "F3" gives 3 decimals; otherwise decimals
		 * come from the factor, e.g. factor 0.01 gives round(2) = 2 and pattern "0.00", while
		 * factor 1 or 10 gives "0". Composite fields built by loadDefault keep factor 1.0 and a
		 * null format, so they receive pattern "0" here.
		 */
		public void processNode() throws XmlSerializerException {
			if ((format == null) || format.startsWith("F")) {
				if ((format != null) && (format.length() > 1)) {
					fracLength = Integer.parseInt(format.substring(1));
				} else {
					fracLength = (int) Math.round(-Math.log(factor) / Math.log(10.0));
				}
				String fmtPattern = "0";
				if (fracLength > 0) {
					fmtPattern += ".";
				}
				for (int i = 0; i < fracLength; i++) {
					fmtPattern += "0";
				}
				formatter = new DecimalFormat(fmtPattern);
			} else if (format.startsWith("f")) {
				formatter = new DecimalFormat();
			} else if (format.startsWith("t")) {
				SimpleDateFormat df = new SimpleDateFormat("HH:mm");
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				formatter = df;
				// valueModulo makes getValue wrap raw minutes into one day, or one week for "T";
				// "r" sets no modulo.
				timeRefMax = 24 * 60;
				valueModulo = 24 * 60;
			} else if (format.startsWith("T")) {
				SimpleDateFormat df = new SimpleDateFormat("EE,HH:mm");
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				formatter = df;
				timeRefMax = 7 * 24 * 60;
				valueModulo = 7 * 24 * 60;
			} else if (format.startsWith("r")) {
				SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy,HH:mm:ss");
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				formatter = df;
				timeRefMax = 7 * 24 * 60;
			} else {
				// An unknown format letter throws before the parts are visited.
				throw new RuntimeException("Unknown");
			}
			for (int i = 0; i < fields.size(); i++) {
				fields.get(i).processNode();
			}
		}

		public Packet getPacket() {
			return packet;
		}

		public int getBitPos() {
			return bitPos;
		}

		public int getBitSize() {
			return bitSize;
		}

		public double getFactor() {
			return factor;
		}

		public String getFormat() {
			return format;
		}

		public LocalizedText getName() {
			return name;
		}

		public int getOffset() {
			return offset;
		}

		public String getUnit() {
			return unit;
		}

		public boolean isTimeRef() {
			return timeRef;
		}

		public int getTimeRefMax() {
			return timeRefMax;
		}

		public String getCommonUsage() {
			return commonUsage;
		}

		public Field[] getFields() {
			Field[] result = new Field[fields.size()];
			fields.toArray(result);
			return result;
		}

		public String getFieldIdString() {
			return fieldIdString;
		}

		public int getValue(VBusPacket packet) {
			return getValue(packet.framesData);
		}

		/**
		 * Adds up to four bytes starting at offset, least significant first; bytes past the end
		 * count as 0. The sum is then shifted right by bitPos and cut to bitSize bits. Example:
		 * bytes 0x34, 0x12 with bitPos 0 and bitSize 8 give 0x34.
		 */
		public int getValue(byte[] data) {
			int value = 0;
			for (int i = 0; i < 4; i++) {
				if (offset + i < data.length) {
					value += (data[offset + i] & 0xff) << (8 * i);
				}
			}
			value = value >> bitPos;

			long mask = (1L << bitSize) - 1;
			long signMask = 1L << bitSize;
			// An odd bitSize of 7 or more is sign-extended when bit bitSize is set. Example:
			// bitSize 7 with byte 0xFE tests 0x80, which is set, so OR-ing with ~0x7F gives -2;
			// byte 0x05 instead gives 5.
			if ((bitSize >= 7) && ((bitSize & 1) != 0) && ((value & signMask) != 0)) {
				value = (int) (value | ~mask);
			} else {
				value = (int) (value & mask);
			}
			if (valueModulo > 0) {
				value = value % valueModulo;
			}
			return value;
		}

		/**
		 * A composite adds its parts' scaled values; a Float leaf reinterprets the 32-bit integer
		 * at offset as IEEE bits; an Integer leaf uses getValue. Each result is multiplied by this
		 * field's factor, so a part with factor 0.1 and raw 253 contributes 25.3.
		 */
		public double getScaledValue(byte[] data) {
			double result;
			if (fields.size() != 0) {
				result = 0.0;
				for (int i = 0; i < fields.size(); i++) {
					result += fields.get(i).getScaledValue(data);
				}
			} else if (type.equals(Float.class)) {
				int intVal = VBusProtocol.getInteger(data, offset);
				result = Float.intBitsToFloat(intVal);
			} else if (type.equals(Integer.class)) {
				result = getValue(data);
			} else {
				throw new RuntimeException("Unhandled value type.");
			}
			return result * factor;
		}

		public String formatValue(VBusPacket packet) {
			return formatValue(packet.framesData);
		}

		public String formatValue(byte[] data) {
			double value = getScaledValue(data);
			return formatValue(value);
		}

		/**
		 * Date formats cast value to long, dropping fractions; "r" treats the value as seconds,
		 * and the other time formats treat it as minutes that are offset by 96*60 minutes before
		 * conversion to milliseconds.
		 */
		private String formatValue(double value) {
			String result;
			if (formatter instanceof DecimalFormat) {
				result = ((DecimalFormat) formatter).format(value);
			} else if (formatter instanceof SimpleDateFormat) {
				if (format.startsWith("r")) {
					// seconds since 2001-01-01 UTC
					result = ((SimpleDateFormat) formatter).format(new Date(((long) value + 978307200L) * 1000L));
				} else {
					result = ((SimpleDateFormat) formatter).format(new Date(((long) value + 96 * 60) * 60000L));
				}
			} else {
				throw new RuntimeException("Unknown");
			}
			return result;
		}

		/**
		 * A leaf packs offset << 12, bitPos << 8 and bitSize; offset 4, bitPos 0 and bitSize 8
		 * give 0x4008. A composite adds 0xf000000 to the sum of its parts' ids.
		 */
		public int getId() {
			int fieldCount = fields.size();
			if (fieldCount != 0) {
				int id = 0xf000000;
				for (int i = 0; i < fieldCount; i++) {
					id += fields.get(i).getId();
				}
				return id;
			} else {
				int id;
				id = offset << 12;
				id |= bitPos << 8;
				id |= bitSize;
				return id;
			}
		}

		public String getSummary() {
			String result = name.getLocalizedText();
			if (unit != null) {
				result += " [" + unit + "]";
			}
			return result;
		}

		/**
		 * The unit text is matched against the Unit table; unrecognized or null units are
		 * formatted unchanged. Converted values reuse this field's formatter, so their decimals
		 * follow the field and not the target unit, except l/min flow, which uses String.format
		 * "%.1f" in the default locale (150 l/h becomes "2.5").
		 */
		public String formatPreferredValue(VBusSpecification spec, VBusPacket packet) {
			double rawValue = getScaledValue(packet.framesData);
			double newValue = 0;
			Unit currentUnit = getUnitTypeFromVBusSpec(getUnit());
			if (currentUnit == null) {
				return formatValue(rawValue);
			}

			String result;
			if (currentUnit.isTemperatureUnit()) {
				newValue = convertTemperature(spec, rawValue, currentUnit);
				result = formatValue(newValue);

			} else if (currentUnit.isHeatUnit()) {
				newValue = convertHeat(spec, rawValue, currentUnit);
				result = formatValue(newValue);

			} else if (currentUnit.isFlowUnit()) {
				newValue = convertFlow(spec, rawValue, currentUnit);
				if (spec.preferredFlowUnit == Unit.LITERS_PER_MINUTE) {
					result = String.format("%.1f", newValue);
				} else {
					result = formatValue(newValue);
				}

			} else if (currentUnit.isPressureUnit()) {
				newValue = convertPressure(spec, rawValue, currentUnit);
				result = formatValue(newValue);

			} else {
				throw new Error("Unknown current unit:" + currentUnit.getUnitDisplay());
			}
			return result;
		}

		/**
		 * Only a Fahrenheit source is converted; any other source unit is taken as Celsius.
		 * Example: 20 °C to Fahrenheit gives 68, while 900 °C is outside the range and is returned
		 * as 900.
		 */
		private double convertTemperature(VBusSpecification spec, double rawValue, Unit sourceUnit) {
			if (spec.preferredTemperatureUnit == null) {
				System.err.println("preferredTemperatureUnit not set!");
				return rawValue;
			}

			// first, convert to celsius
			double result = rawValue;
			switch (sourceUnit) {
			case FAHRENHEIT:
				result = (rawValue - 32.0) / 1.8;
				break;
			default:
				// nothing to do
			}

			// then convert to destination unit
			switch (spec.preferredTemperatureUnit) {
			case FAHRENHEIT:
				// only convert plausible values
				if ((result > -80.0) && (result < 800.0)) {
					result = result * 1.8 + 32.0;
				}
				break;
			default:
				// nothing to do
			}
			return result;
		}

		/**
		 * Normalises to Wh, then converts to the target. Example: 1.5 kWh gives 1500 Wh, and BTU
		 * gives 1500 * 3.412128 = 5118.192. Source units other than the four listed throw an
		 * Error.
		 */
		private double convertHeat(VBusSpecification spec, double rawValue, Unit sourceUnit) {
			if (spec.preferredHeatUnit == null) {
				System.err.println("preferredHeatUnit not set!");
				return rawValue;
			}

			// first, convert to wh
			double result = rawValue;
			switch (sourceUnit) {
			case WATT_HOURS:
				break;
			case KILOWATT_HOURS:
				result *= 1e3;
				break;
			case MEGAWATT_HOURS:
				result *= 1e6;
				break;
			case BTU:
				result /= BTU_PER_WH;
				break;
			default:
				throw new Error("Bad source unit:" + sourceUnit.getUnitDisplay());
			}

			// then convert to destination
			switch (spec.preferredHeatUnit) {
			case WATT_HOURS:
				break;
			case KILOWATT_HOURS:
				result /= 1e3;
				break;
			case MEGAWATT_HOURS:
				result /= 1e6;
				break;
			case BTU:
				result *= BTU_PER_WH;
				break;
			case MBTU:
				result *= BTU_PER_WH / 1e3;
				break;
			case MMBTU:
				result *= BTU_PER_WH / 1e6;
				break;
			case OIL_GRAMS_CO2:
				result *= G_CO2_OIL_PER_WH;
				break;
			case OIL_KILOGRAMS_CO2:
				result *= G_CO2_OIL_PER_WH / 1e3;
				break;
			case OIL_TONS_CO2:
				result *= G_CO2_OIL_PER_WH / 1e6;
				break;
			case GAS_GRAMS_CO2:
				result *= G_CO2_GAS_PER_WH;
				break;
			case GAS_KILOGRAMS_CO2:
				result *= G_CO2_GAS_PER_WH / 1e3;
				break;
			case GAS_TONS_CO2:
				result *= G_CO2_GAS_PER_WH / 1e6;
				break;
			default:
				throw new Error("Bad destination unit:" + spec.preferredHeatUnit.getUnitDisplay());
			}
			return result;
		}

		/**
		 * Normalises to l/h, then converts. Example: 2 m³/h gives 2000 l/h, and gallons per minute
		 * gives 2000 * 0.264172 / 60 ≈ 8.806.
		 */
		private double convertFlow(VBusSpecification spec, double rawValue, Unit sourceUnit) {
			if (sourceUnit == null) {
				System.err.println("sourceUnit for flow conversion not set!");
				return rawValue;
			}
			if (spec.preferredFlowUnit == null) {
				System.err.println("preferredFlowUnit not set!");
				return rawValue;
			}

			// first, convert to l/h
			double result = rawValue;
			switch (sourceUnit) {
			case LITERS_PER_MINUTE:
				result *= 60.0;
				break;
			case LITERS_PER_HOUR:
				break;
			case CUBIC_METERS_PER_HOUR:
				result *= 1000.0;
				break;
			default:
				throw new Error("Bad source unit:" + sourceUnit.getUnitDisplay());
			}

			// then convert to destination
			switch (spec.preferredFlowUnit) {
			case LITERS_PER_MINUTE:
				result /= 60.0;
				break;
			case LITERS_PER_HOUR:
				break;
			case CUBIC_METERS_PER_HOUR:
				result /= 1000.0;
				break;
			case GALLONS_PER_MINUTE:
				result *= GALLON_PER_LITER / 60.0;
				break;
			case GALLONS_PER_HOUR:
				result *= GALLON_PER_LITER;
				break;
			default:
				throw new Error("Bad destination unit:" + spec.preferredFlowUnit.getUnitDisplay());
			}
			return result;
		}

		/**
		 * Normalises to bar, then converts; 2 bar to psi gives 2 * 14.5037738 ≈ 29.008.
		 */
		public double convertPressure(VBusSpecification spec, double rawValue, Unit sourceUnit) {
			if (sourceUnit == null) {
				System.err.println("sourceUnit for pressure conversion not set!");
				return rawValue;
			}
			if (spec.preferredPressureUnit == null) {
				System.err.println("preferredPressureUnit not set!");
				return rawValue;
			}

			// first, convert to bars
			double result = rawValue;
			switch (sourceUnit) {
			case BARS:
				break;
			case POUNDS_FORCE_PER_SQUARE_INCH:
				result /= POUNDS_FORCE_PER_SQUARE_INCH_PER_BAR;
				break;
			default:
				throw new Error("Bad source unit:" + sourceUnit.getUnitDisplay());
			}

			// then convert to destination
			switch (spec.preferredPressureUnit) {
			case BARS:
				break;
			case POUNDS_FORCE_PER_SQUARE_INCH:
				result *= POUNDS_FORCE_PER_SQUARE_INCH_PER_BAR;
				break;
			default:
				throw new Error("Bad destination unit:" + spec.preferredPressureUnit.getUnitDisplay());
			}
			return result;
		}

		/**
		 * Returns the spec text of the preferred unit in the same category, or the field's own
		 * unit text when it is not in the Unit table.
		 */
		public String getPreferredUnit(VBusSpecification spec) {
			Unit unitType = getUnitTypeFromVBusSpec(getUnit());
			if (unitType == null) {
				return getUnit();
			}
			if (unitType.isTemperatureUnit()) {
				return spec.preferredTemperatureUnit.getUnitSpec();
			} else if (unitType.isHeatUnit()) {
				return spec.preferredHeatUnit.getUnitSpec();
			} else if (unitType.isFlowUnit()) {
				return spec.preferredFlowUnit.getUnitSpec();
			} else if (unitType.isPressureUnit()) {
				return spec.preferredPressureUnit.getUnitSpec();
			} else {
				throw new Error("Bad unit type:" + unitType.getUnitDisplay());
			}
		}

		/**
		 * Both sides are trimmed before comparing, and the first constant in Unit declaration
		 * order whose spec text matches wins.
		 */
		private Unit getUnitTypeFromVBusSpec(String unitText) {
			if (unitText == null) {
				return null;
			}
			for (Unit unitType : Unit.values()) {
				String lookupUnitText = unitType.getUnitSpec().trim();
				if (unitText.trim().equals(lookupUnitText)) {
					return unitType;
				}
			}
			return null;
		}
	}

	public class LocalizedText implements Cloneable {

		private ArrayList<Text> texts;

		public LocalizedText() {
			texts = new ArrayList<Text>();
		}

		public Text[] getTexts() {
			return texts.toArray(new Text[texts.size()]);
		}

		/**
		 * Tries the default language, then "all", "en" and "de", and finally returns ""; an entry
		 * whose text is null counts as missing, so the chain moves on.
		 */
		public String getLocalizedText() {
			String text = getLocalizedText(DEFAULT_LANG);
			if (text == null) {
				text = getLocalizedText("all");
			}
			if (text == null) {
				text = getLocalizedText("en");
			}
			if (text == null) {
				text = getLocalizedText("de");
			}
			if (text == null) {
				text = "";
			}
			return text;
		}

		/**
		 * Returns the first entry with an equal language code, or null when none has it.
		 */
		public String getLocalizedText(String language) {
			for (Text text : texts) {
				if (text.lang.equals(language)) {
					return text.text;
				}
			}
			return null;
		}

	}

	/**
	 * Both masks default to 0xffff, so a packet without template masks matches only exact
	 * addresses.
	 */
	public class Packet implements Cloneable {

		private VBusSpecification spec;
		private int destinationAddress;
		private int destinationMask;
		private int sourceAddress;
		private int sourceMask;
		private int command;
		private ArrayList<Field> fields;

		private Packet(VBusSpecification spec) {
			this.spec = spec;
			destinationMask = 0xffff;
			sourceMask = 0xffff;
			fields = new ArrayList<Field>();
		}

		public VBusSpecification getSpecification() {
			return spec;
		}

		public int getDestinationAddress() {
			return destinationAddress;
		}

		public int getDestinationMask() {
			return destinationMask;
		}

		public int getSourceAddress() {
			return sourceAddress;
		}

		public int getSourceMask() {
			return sourceMask;
		}

		public int getCommand() {
			return command;
		}

		public Field[] getFields() {
			return fields.toArray(new Field[fields.size()]);
		}

		/**
		 * Gives the copy its own field list, with each field re-pointed at the copy; the fields'
		 * parts and names stay shared with the original.
		 */
		protected Packet clone(VBusSpecification newSpec) throws CloneNotSupportedException {
			Packet node = (Packet) super.clone();
			node.spec = newSpec;
			node.fields = new ArrayList<Field>();
			for (int i = 0; i < fields.size(); i++) {
				Field oldField = fields.get(i);
				Field newField = oldField.clone(node);
				node.fields.add(newField);
			}
			return node;
		}
	}

	public class Text implements Cloneable {

		String lang;
		String text;

		/**
		 * Leaves lang and text null; getLocalizedText calls equals on lang, so a Text made this
		 * way must have lang set before any lookup.
		 */
		public Text() {}

		public Text(String lang, String text) {
			this.lang = lang;
			this.text = text;
		}

		public String getLang() {
			return lang;
		}

		public String getText() {
			return text;
		}
	}

}
