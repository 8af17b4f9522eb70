/*
 * Decodes a packet with known values against the shipped default specification and checks the
 * parsing of its .vsf file. controllerPacket fills five frames for the device at 0x4211, which the
 * tests here and in VBusLogTest decode. The decode test then switches the preferred units to see
 * the same values converted. The file test feeds fromBytes a corrupt, a truncated, a re-versioned
 * and an offset copy of the resource.
 */
package de.elvirix.protocols.vbus;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;

import org.junit.jupiter.api.Test;

class VBusSpecificationTest {

	/** A packet of the shipped specification's solar controller with known values. */
	static VBusPacket controllerPacket(VBusProtocol protocol) {
		VBusPacket packet = protocol.newPacket();
		packet.setDestinationAddress(0x0010);
		packet.setSourceAddress(0x4211);
		packet.setCommand(0x0100);
		// Five frames hold the frame data; the last value written below sits at offsets 18 and 19.
		packet.setFramesCount(5);
		byte[] data = packet.getFramesData();
		VBusProtocol.putShort(data, 0, 654);     // 65.4 °C
		VBusProtocol.putShort(data, 2, -123);    // -12.3 °C
		data[4] = 75;                            // 75 %
		data[5] = 1;                             // sensor defective
		// 750 minutes is 12 * 60 + 30, shown as 12:30.
		VBusProtocol.putShort(data, 6, 750);     // 12:30
		VBusProtocol.putInteger(data, 8, 123456); // Wh
		VBusProtocol.putShort(data, 18, 360);    // l/h
		return packet;
	}

	@Test
	void loadsDefaultSpecificationAndDecodesPacket() {
		VBusSpecification spec = VBusSpecification.loadDefault();
		assertEquals(20261217, spec.getDatecode());
		assertTrue(VBusSpecification.getDeviceName(spec, 0x4211).startsWith("Solar controller"));
		VBusProtocol protocol = new VBusProtocol(spec);
		VBusPacket packet = controllerPacket(protocol);
		String[][] fields = packet.getFields();
		assertEquals(9, fields.length);
		assertArrayEquals(new String[] { "Temperature sensor 1", "65.4", " °C" }, fields[0]);
		assertArrayEquals(new String[] { "Temperature sensor 2", "-12.3", " °C" }, fields[1]);
		assertEquals("75", fields[2][1]);
		assertEquals("1", fields[3][1]);
		assertEquals("12:30", fields[4][1]);
		// 123456 Wh is 123.456 kWh, which formats as 123.
		assertArrayEquals(new String[] { "Heat quantity", "123", " kWh" }, fields[5]);
		assertEquals("360", fields[8][1]);
		// the controller's time field is the packet's time reference
		assertEquals(24 * 60, VBusSpecification.getTimeRef(new VBusPacket[] { packet }, true).getTimeRefMax());

		spec.setPreferredTemperatureUnit(Unit.FAHRENHEIT);
		spec.setPreferredHeatUnit(Unit.WATT_HOURS);
		spec.setPreferredFlowUnit(Unit.LITERS_PER_MINUTE);
		fields = packet.getFields();
		// 65.4 × 9 / 5 + 32 = 149.72, shown as 149.7.
		assertArrayEquals(new String[] { "Temperature sensor 1", "149.7", " °F" }, fields[0]);
		assertEquals("123456", fields[5][1]);
		// 360 l/h / 60 = 6 l/min; the replace lets the check pass where the locale writes a
		// decimal comma.
		assertEquals("6.0", fields[8][1].replace(',', '.'));
	}

	@Test
	void rejectsInvalidSpecificationFiles() throws Exception {
		byte[] vsf;
		try (InputStream is = VBusSpecification.class.getResourceAsStream("vbus_specification.vsf")) {
			vsf = is.readAllBytes();
		}
		assertEquals(20261217, VBusSpecificationFile.fromBytes(vsf, 0, vsf.length).getDatecode());

		byte[] corrupt = vsf.clone();
		// One flipped bit in the last byte must fail the checksum, and a copy one byte short must
		// fail as well.
		corrupt[corrupt.length - 1] ^= 1;
		assertThrows(IllegalArgumentException.class, () -> VBusSpecificationFile.fromBytes(corrupt, 0, corrupt.length));
		assertThrows(IllegalArgumentException.class, () -> VBusSpecificationFile.fromBytes(vsf, 0, vsf.length - 1));

		byte[] version2 = vsf.clone();
		version2[8] = 2;
		// The checksum is recomputed over bytes 4 to the end and stored low byte first in both
		// bytes 0-1 and 2-3. Only the version byte at offset 8 is then wrong.
		int crc = VBusSpecificationFile.calcChecksum(version2, 4, version2.length);
		version2[0] = version2[2] = (byte) crc;
		version2[1] = version2[3] = (byte) (crc >> 8);
		IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
				() -> VBusSpecificationFile.fromBytes(version2, 0, version2.length));
		assertTrue(ex.getMessage().contains("version"));

		byte[] shifted = new byte[vsf.length + 3];
		System.arraycopy(vsf, 0, shifted, 3, vsf.length);
		// Parsing starts at offset 3 of a larger array and still finds the three device templates.
		assertEquals(3, VBusSpecificationFile.fromBytes(shifted, 3, vsf.length).getDeviceTemplates().size());
	}
}
