/*
 * Checks the bundled default VBus specification from end to end: device and packet lookups by
 * address and command, localized and fallback names, and field ids, followed by a serialize and
 * deserialize round trip. The specification read at the start is the one written back to XML and
 * read again, so both halves depend on the same data.
 */
package de.elvirix.protocols.vbus.spec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import de.elvirix.protocols.vbus.spec.VBusSpecification.Device;
import de.elvirix.protocols.vbus.spec.VBusSpecification.Packet;

class VBusSpecificationSerializerTest {

	@Test
	void readsDefaultSpecAndWritesItsTypesBack() throws Exception {
		VBusSpecification spec = VBusSpecificationSerializer.deserializeDefaultSpec();
		assertEquals(3, spec.getTypes().size());

		Device controller = VBusSpecificationUtils.findDevice(spec, 0x4211, 0x0010);
		assertEquals("SolarController", controller.getId());
		assertEquals("ACME Solar controller (0x4211)", VBusSpecificationUtils.getDeviceName(controller, 0x4211, "en"));
		assertEquals("ACME Solarregler (0x4211)", VBusSpecificationUtils.getDeviceName(controller, 0x4211, "de"));
		// With no device, the name falls back to "Unknown Device" followed by the address as four
		// hex digits.
		assertEquals("Unknown Device (0x1234)", VBusSpecificationUtils.getDeviceName(null, 0x1234, "en"));

		Packet packet = VBusSpecificationUtils.findPacket(spec, 0x0010, 0x4211, 0x0100);
		assertNotNull(packet);
		// A command that the specification lacks gives null, not a default packet.
		assertNull(VBusSpecificationUtils.findPacket(spec, 0x0010, 0x4211, 0x0200));
		assertEquals(4, packet.getFields().size());
		assertEquals("Temperature sensor 1", VBusSpecificationUtils.getLocalizedText(packet.getFields().get(0).getName(), "en"));
		assertEquals("DFA_SolarController_0100_000_2_255", VBusSpecificationUtils.getFieldId(packet.getFields().get(0)));
		assertEquals("ACME Solar controller (0x4211) => DFA (0x0010) (Command 0x0100)",
				VBusSpecificationUtils.getPacketName(packet, 0x0010, 0x4211, 0x0100, "en"));
		assertArrayEquals(new int[] { 0x0010, 0x4211 }, VBusSpecificationUtils.getKnownDevicesAddresses(spec));

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		new VBusSpecificationSerializer().serialize(os, spec);
		String xml = os.toString(StandardCharsets.UTF_8);
		// The XML is passed as the failure message, so a mismatch shows the whole output.
		assertTrue(xml.contains("id=\"Number_0_1_DegreesCelsius\""), xml);
		// Reading the serializer's own bytes back shows that its output can be parsed again.
		VBusSpecification reread = new VBusSpecificationSerializer().deserialize(new ByteArrayInputStream(os.toByteArray()));
		assertEquals("Number_1", reread.getTypes().get(2).getId());
	}
}
