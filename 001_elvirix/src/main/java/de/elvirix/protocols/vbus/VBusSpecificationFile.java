/*
 * Parses a VSF byte image into in-memory tables. fromStream buffers a whole stream and hands it to
 * fromBytes, which checks the 16-byte header (two equal checksums, the total length and data
 * version 1) and then calls parse with the offset of the specification block. parse fills, in
 * order, the text table, the localized text table, the units, the device templates and the packet
 * templates with their nested fields and parts, all through the offset-relative readers u16, i32
 * and string. The inner classes are non-static so that fields and units can resolve text indices
 * and unit ids against the enclosing file's texts and units after parsing.
 */
package de.elvirix.protocols.vbus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads a binary VBus specification file (VSF, format version 1). All numbers are little-endian;
 * tables are referenced by their offset from the start of the file.
 */
public class VBusSpecificationFile {

	public enum Language {
		En, De, Fr
	}

	public enum Type {
		Number, Time, WeekTime, DateTime
	}

	public class Unit {
		int unitId;
		int unitTextTextIndex;

		public String getUnitTextText() {
			return getText(unitTextTextIndex);
		}
	}

	public class DeviceTemplate {
		public int selfAddress;
		public int selfMask;
		public int nameLocalizedTextIndex;
	}

	public class PacketTemplate {
		public int destinationAddress;
		public int destinationMask;
		public int sourceAddress;
		public int sourceMask;
		public int command;
		ArrayList<PacketTemplateField> fields = new ArrayList<PacketTemplateField>();

		public ArrayList<PacketTemplateField> getFields() {
			return fields;
		}
	}

	public class PacketTemplateField {
		int idTextIndex;
		public int nameLocalizedTextIndex;
		int unitId;
		public int precision;
		int typeId;
		ArrayList<PacketTemplateFieldPart> parts = new ArrayList<PacketTemplateFieldPart>();

		public String getIdText() {
			return getText(idTextIndex);
		}

		/**
		 * Returns the unit whose id this field names, or null if the file has none.
		 */
		public Unit getUnit() {
			// Linear scan in file order, so with duplicate unit ids the first matching unit wins.
			for (Unit unit : units) {
				if (unit.unitId == unitId) {
					return unit;
				}
			}
			return null;
		}

		public Type getType() {
			// Only ids 1, 3, 4 and 5 have a constant; any other id, 2 among them, throws, so
			// callers must expect the exception for such fields.
			switch (typeId) {
			case 1:
				return Type.Number;
			case 3:
				return Type.Time;
			case 4:
				return Type.WeekTime;
			case 5:
				return Type.DateTime;
			default:
				throw new IllegalArgumentException("Unknown field type " + typeId);
			}
		}

		public ArrayList<PacketTemplateFieldPart> getParts() {
			return parts;
		}
	}

	public class PacketTemplateFieldPart {
		public int offset;
		public int bitPos;
		/** Read unsigned: 0x00 to 0xff. */
		public int mask;
		public boolean isSigned;
		public long factor;
	}

	private byte[] buffer;
	private int start;
	private int datecode;
	private String[] texts;
	private int[][] localizedTexts;
	private ArrayList<Unit> units = new ArrayList<Unit>();
	private ArrayList<DeviceTemplate> deviceTemplates = new ArrayList<DeviceTemplate>();
	private ArrayList<PacketTemplate> packetTemplates = new ArrayList<PacketTemplate>();

	/**
	 * Reads the whole stream and parses it; unreadable or invalid data throws an unchecked
	 * exception.
	 */
	public static VBusSpecificationFile fromStream(InputStream is) {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int length;
			// read returns -1 at the end of the stream, which ends the loop; the whole file is
			// gathered because the parser addresses every table by its offset.
			while ((length = is.read(chunk)) > 0) {
				os.write(chunk, 0, length);
			}
			is.close();
			byte[] bytes = os.toByteArray();
			return fromBytes(bytes, 0, bytes.length);
		} catch (IOException e) {
			throw new IllegalArgumentException("Unable to read VSF: " + e, e);
		}
	}

	/**
	 * Parses buffer[offset, offset + length). Throws IllegalArgumentException when the checksums,
	 * the total length or the data version do not match.
	 */
	public static VBusSpecificationFile fromBytes(byte[] buffer, int offset, int length) {
		VBusSpecificationFile file = new VBusSpecificationFile();
		file.buffer = buffer;
		file.start = offset;
		if (length < 16) {
			throw new IllegalArgumentException("VSF too short");
		}
		// Header layout, as offsets from the start of the slice: checksum copies at 0 and 2, total
		// length at 4, data version at 8 and the specification block offset at 12. The length
		// check above keeps these reads inside the header.
		int checksumA = file.u16(0);
		int checksumB = file.u16(2);
		int totalLength = file.i32(4);
		// The stored length must equal the slice length exactly, so trailing bytes are rejected as
		// well.
		if (totalLength != length) {
			throw new IllegalArgumentException("VSF length mismatch");
		}
		// The checksum runs from byte 4 to the end, which leaves the two stored checksum fields
		// outside it; both copies must match each other and the computed value. calcChecksum takes
		// absolute indices, hence the added offset.
		if (checksumA != checksumB || checksumA != calcChecksum(buffer, offset + 4, offset + totalLength)) {
			throw new IllegalArgumentException("VSF checksum mismatch");
		}
		if (file.i32(8) != 1) {
			throw new IllegalArgumentException("Unsupported VSF data version " + file.i32(8));
		}
		file.parse(file.i32(12));
		return file;
	}

	/**
	 * CRC-16/X.25 (reflected polynomial 0x8408, init 0xffff, final xor 0xffff) over [from, to).
	 */
	static int calcChecksum(byte[] buffer, int from, int to) {
		int crc = 0xffff;
		for (int i = from; i < to; i++) {
			crc ^= buffer[i] & 0xff;
			for (int bit = 0; bit < 8; bit++) {
				crc = ((crc & 1) != 0) ? (crc >> 1) ^ 0x8408 : (crc >> 1);
			}
		}
		return crc ^ 0xffff;
	}

	/**
	 * Reads the block at spec: datecode at 0, then count and table-offset pairs at 4, 12, 20, 28
	 * and 36 for texts, localized texts, units, device templates and packet templates. Each table
	 * is an array of fixed-size records of 4, 12, 16, 12 and 20 bytes, with 28-byte fields and
	 * 16-byte parts nested under packets. Texts are read first because the other records hold
	 * indices into them.
	 */
	private void parse(int spec) {
		datecode = i32(spec);
		int count = i32(spec + 4), table = i32(spec + 8);
		texts = new String[count];
		for (int i = 0; i < count; i++) {
			texts[i] = string(i32(table + i * 4));
		}
		count = i32(spec + 12);
		table = i32(spec + 16);
		localizedTexts = new int[count][];
		for (int i = 0; i < count; i++) {
			// One text index per Language, in ordinal order En, De, Fr; getLocalizedTextByIndex
			// depends on this order.
			localizedTexts[i] = new int[] { i32(table + i * 12), i32(table + i * 12 + 4), i32(table + i * 12 + 8) };
		}
		count = i32(spec + 20);
		table = i32(spec + 24);
		for (int i = 0; i < count; i++) {
			Unit unit = new Unit();
			int pos = table + i * 16;
			unit.unitId = i32(pos);
			// Bytes 4 to 11 of each 16-byte unit record are not read.
			unit.unitTextTextIndex = i32(pos + 12);
			units.add(unit);
		}
		count = i32(spec + 28);
		table = i32(spec + 32);
		for (int i = 0; i < count; i++) {
			DeviceTemplate device = new DeviceTemplate();
			int pos = table + i * 12;
			device.selfAddress = u16(pos);
			device.selfMask = u16(pos + 2);
			device.nameLocalizedTextIndex = i32(pos + 8);
			deviceTemplates.add(device);
		}
		count = i32(spec + 36);
		table = i32(spec + 40);
		for (int i = 0; i < count; i++) {
			PacketTemplate packet = new PacketTemplate();
			int pos = table + i * 20;
			packet.destinationAddress = u16(pos);
			packet.destinationMask = u16(pos + 2);
			packet.sourceAddress = u16(pos + 4);
			packet.sourceMask = u16(pos + 6);
			packet.command = u16(pos + 8);
			// Each packet record points to its own field table and each field to its own part
			// table, so nesting is resolved by offset, not by position in the file.
			int fieldCount = i32(pos + 12), fieldTable = i32(pos + 16);
			for (int j = 0; j < fieldCount; j++) {
				PacketTemplateField field = new PacketTemplateField();
				int fieldPos = fieldTable + j * 28;
				field.idTextIndex = i32(fieldPos);
				field.nameLocalizedTextIndex = i32(fieldPos + 4);
				field.unitId = i32(fieldPos + 8);
				field.precision = i32(fieldPos + 12);
				field.typeId = i32(fieldPos + 16);
				int partCount = i32(fieldPos + 20), partTable = i32(fieldPos + 24);
				for (int k = 0; k < partCount; k++) {
					PacketTemplateFieldPart part = new PacketTemplateFieldPart();
					int partPos = partTable + k * 16;
					part.offset = i32(partPos);
					// These single bytes are read straight from the buffer; & 0xff gives 0 to 255,
					// and isSigned is true for any nonzero byte.
					part.bitPos = buffer[start + partPos + 4] & 0xff;
					part.mask = buffer[start + partPos + 5] & 0xff;
					part.isSigned = buffer[start + partPos + 6] != 0;
					// The 64-bit factor is stored as a low word then a high word. Masking the low
					// half stops sign extension: a low word of ff ff ff ff and a high word of 0
					// give 4294967295, not -1.
					part.factor = (i32(partPos + 8) & 0xffffffffL) | ((long) i32(partPos + 12) << 32);
					field.parts.add(part);
				}
				packet.fields.add(field);
			}
			packetTemplates.add(packet);
		}
	}

	/**
	 * Little-endian 16-bit read relative to start, giving 0 to 65535; for example, bytes 34 12
	 * give 0x1234.
	 */
	private int u16(int pos) {
		return (buffer[start + pos] & 0xff) | ((buffer[start + pos + 1] & 0xff) << 8);
	}

	/**
	 * Built from two little-endian halves. Shifting the high half by 16 sets the sign bit, so
	 * stored values of 0x80000000 and above come out negative.
	 */
	private int i32(int pos) {
		return u16(pos) | (u16(pos + 2) << 16);
	}

	/**
	 * Decodes UTF-8 bytes from pos up to, but not including, the next zero byte; for example, 41
	 * 42 00 gives a two-character string.
	 */
	private String string(int pos) {
		int end = start + pos;
		while (buffer[end] != 0) {
			end++;
		}
		return new String(buffer, start + pos, end - start - pos, StandardCharsets.UTF_8);
	}

	String getText(int index) {
		return texts[index];
	}

	public String getLocalizedTextByIndex(int index, Language language) {
		// Two lookups: the localized entry gives a text index for the language's ordinal, and that
		// index then selects the string. De, for example, takes the second of the entry's three
		// indices.
		return getText(localizedTexts[index][language.ordinal()]);
	}

	public int getDatecode() {
		return datecode;
	}

	/**
	 * Returns the parsed list itself, not a copy, so callers share it with this file.
	 */
	public ArrayList<DeviceTemplate> getDeviceTemplates() {
		return deviceTemplates;
	}

	public ArrayList<PacketTemplate> getPacketTemplates() {
		return packetTemplates;
	}
}
