/*
 * Checks that protocol data logs convert and replay without loss. Three controller packets a
 * minute apart, whose first field reads 20.0, 20.1 and 20.2, are written both as a DL1 log through
 * logProtocolData and as a raw byte stream through toBuffer. Each stream goes through
 * convertLogFile to tab-separated text, and the raw one also to a DL1 log. Files on disk are
 * replayed with fromLogFile into a listener. Two smaller tests cover the header logic of
 * logTextData and the dropping of a raw frame whose check fails.
 */
package de.elvirix.protocols.vbus;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VBusLogTest {

	@Test
	void convertsProtocolLogsToText(@TempDir Path dir) throws Exception {
		VBusSpecification spec = VBusSpecification.loadDefault();
		VBusProtocol protocol = new VBusProtocol(spec);
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		long start = 1_700_000_000_000L;
		for (int i = 0; i < 3; i++) {
			VBusPacket packet = VBusSpecificationTest.controllerPacket(protocol);
			// Timestamps lie one minute apart, so the third is start + 120000, as the last replay
			// checks.
			packet.setTimestamp(start + i * 60_000L);
			// Overwrites the first field: 200 + i tenths reads 20.0, 20.1 and 20.2.
			VBusProtocol.putShort(packet.getFramesData(), 0, 200 + i);
			// Each packet is logged as its own one-packet set.
			VBusProtocol.logProtocolData(log, new VBusPacket[] { packet });
			raw.write(packet.toBuffer());
		}

		StringBuffer sb = new StringBuffer();
		VBusPacket[] last = VBusProtocol.convertLogFile(new ByteArrayInputStream(log.toByteArray()), null, sb, 0,
				null, spec, VBusProtocol.LOGFORMAT_DL1, null, null);
		assertEveryPacketInText(sb.toString());
		// convertLogFile returns the last packet set it saw, here the one holding the third
		// packet.
		assertEquals(1, last.length);
		assertEquals("20.2", last[0].getFields()[0][1]);

		// a raw stream converts to a DL1 log and to text, the last packet included
		ByteArrayOutputStream dl1 = new ByteArrayOutputStream();
		sb = new StringBuffer();
		VBusProtocol.convertLogFile(new ByteArrayInputStream(raw.toByteArray()), dl1, sb, 0, null, spec,
				VBusProtocol.LOGFORMAT_RAW, null, null);
		assertEveryPacketInText(sb.toString());
		File converted = dir.resolve("Converted.log").toFile();
		Files.write(converted.toPath(), dl1.toByteArray());
		// Replaying the converted log gives all three packets back, so the raw stream's final
		// frame was not lost at the end of input.
		List<VBusPacket> received = replay(spec, converted);
		assertEquals(3, received.size());
		assertEquals("20.2", received.get(2).getFields()[0][1]);

		// fromLogFile detects the format of a file on disk and replays its packets
		File file = dir.resolve("ProtocolData.log").toFile();
		Files.write(file.toPath(), log.toByteArray());
		received = replay(spec, file);
		assertEquals(3, received.size());
		assertEquals(start + 120_000L, received.get(2).getTimestamp());
		assertEquals("20.2", received.get(2).getFields()[0][1]);
	}

	static void assertEveryPacketInText(String text) {
		// String.split drops trailing empty strings, so a final CRLF adds no line.
		String[] lines = text.split("\r\n");
		// One title line, one header line and one row per packet; the header appears once because
		// all three packets share their fields.
		assertEquals(5, lines.length, text);
		assertTrue(lines[0].contains("Solar controller"), lines[0]);
		assertTrue(lines[1].startsWith("Date\t") && lines[1].contains("Temperature sensor 1"), lines[1]);
		// Tabs on both sides make the value a whole cell.
		for (int i = 0; i < 3; i++)
			assertTrue(lines[2 + i].contains("\t20." + i + "\t"), text);
	}

	static List<VBusPacket> replay(VBusSpecification spec, File file) {
		List<VBusPacket> received = new ArrayList<>();
		VBusProtocol replay = new VBusProtocol(spec);
		replay.addEventListener(new VBusEventAdapter() {
			public void receivedPacket(VBusProtocol sender, VBusPacket packet) {
				received.add(packet);
			}
		});
		// The assertions after replay expect every packet to have reached the listener by the time
		// fromLogFile returns.
		replay.fromLogFile(file.getPath());
		return received;
	}

	@Test
	void textDataWritesHeaderOnlyWhenSchemaChanges() {
		VBusProtocol protocol = new VBusProtocol(VBusSpecification.loadDefault());
		VBusPacket[] set = { VBusSpecificationTest.controllerPacket(protocol) };
		StringBuffer sb = new StringBuffer();
		// With no previous set, the title, header and data row are written: three lines.
		VBusPacket[] last = VBusProtocol.logTextData(sb, false, false, set, null, new Date(0));
		assertEquals(3, sb.toString().split("\r\n").length);
		sb.setLength(0);
		// Passing the returned set back as the previous one, with the same fields, leaves only the
		// data row.
		VBusProtocol.logTextData(sb, false, false, set, last, new Date(0));
		assertEquals(1, sb.toString().split("\r\n").length);
		assertTrue(sb.toString().contains("\t65.4\t"));
	}

	@Test
	void rawStreamFramingRejectsBadChecksum() {
		VBusProtocol protocol = new VBusProtocol(VBusSpecification.loadDefault());
		List<VBusPacket> received = new ArrayList<>();
		protocol.addEventListener(new VBusEventAdapter() {
			public void receivedPacket(VBusProtocol sender, VBusPacket packet) {
				received.add(packet);
			}
		});
		byte[] frame = VBusSpecificationTest.controllerPacket(protocol).toBuffer();
		protocol.fromLogFileRaw(new ByteArrayInputStream(frame));
		assertEquals(1, received.size());
		assertEquals(0x4211, received.get(0).getSourceAddress());
		byte[] bad = frame.clone();
		// Flipping one bit at offset 12 must make the frame fail its check, so no second packet
		// arrives.
		bad[12] ^= 0x01;
		protocol.fromLogFileRaw(new ByteArrayInputStream(bad));
		assertEquals(1, received.size());
	}
}
