/*
 * Feeds VBusProtocol one byte at a time through processRawByte and watches what it reports. The
 * data listener collects packets and datagrams in arrival order, and the debug listener records a
 * tag for each junk, msb and crc error. JUnit builds a new instance for each test, so both lists
 * start empty. Packets built here carry a frame byte with its top bit set, which must survive
 * encoding and decoding.
 */
package de.elvirix.protocols.vbus;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class VBusProtocolTest {

	final List<Object> data = new ArrayList<>();
	final List<String> debug = new ArrayList<>();
	final VBusProtocol protocol = new VBusProtocol();

	VBusProtocolTest() {
		protocol.addDataListener(new VBusDataAdapter() {
			public void processPacket(VBusProtocol source, VBusPacket packet) {
				data.add(packet);
			}

			public void processDatagram(VBusProtocol source, VBusDatagram datagram) {
				data.add(datagram);
			}
		});
		protocol.addDebugListener(new VBusDebugAdapter() {
			public void reportJunkError(byte[] buffer, int start, int length) {
				debug.add("junk");
			}

			public void reportMsbError(byte[] buffer, int start, int length) {
				debug.add("msb");
			}

			public void reportCrcError(byte[] buffer, int start, int length) {
				debug.add("crc");
			}
		});
	}

	void feed(byte[] bytes) {
		for (byte b : bytes) {
			protocol.processRawByte(b);
		}
	}

	static byte[] packetBytes() {
		VBusPacket packet = new VBusPacket();
		packet.setDestination(0x0010);
		packet.setSource(0x4211);
		packet.setCommand(0x0100);
		packet.setFrameCount(2);
		byte[] frames = packet.getFrameData();
		frames[0] = (byte) 0x8E; // 0x028E = 65.4 °C, with a top bit to carry in the septett
		frames[1] = 0x02;
		frames[4] = 75;
		return packet.toRawBuffer();
	}

	@Test
	void decodesPacketsAndDatagramsFromByteStream() {
		VBusDatagram datagram = new VBusDatagram();
		datagram.setDestination(0x0020);
		datagram.setSource(0x4211);
		datagram.setCommand(0x0100);
		datagram.setValueId(0x0011);
		datagram.setValue(-2);
		// Two bytes before any frame must give exactly one junk report, not one per byte.
		feed(new byte[] { 1, 2 });
		feed(packetBytes());
		feed(datagram.toRawBuffer());
		assertEquals(List.of("junk"), debug);
		assertEquals(2, data.size());
		VBusPacket packet = (VBusPacket) data.get(0);
		assertEquals(0x4211, packet.getSource());
		assertEquals(0x0100, packet.getCommand());
		// getRawShort reads the low byte first: 0x8E, 0x02 gives 0x028E.
		assertEquals(0x028E, VBusProtocol.getRawShort(packet.getFrameData(), 0));
		assertEquals(75, packet.getFrameData()[4]);
		VBusDatagram received = (VBusDatagram) data.get(1);
		assertEquals(0x0011, received.getValueId());
		assertEquals(-2, received.getValue());
	}

	@Test
	void reportsCrcAndMsbErrors() {
		byte[] bad = packetBytes();
		// Flipping one bit at offset 11 must be reported as a crc error and deliver nothing.
		bad[11] ^= 0x01;
		feed(bad);
		assertEquals(List.of("crc"), debug);
		// Feeding 0x10 then 0x80 must add an msb error after the crc one.
		feed(new byte[] { 0x10, (byte) 0x80 });
		assertEquals(List.of("crc", "msb"), debug);
		assertTrue(data.isEmpty());
	}

	@Test
	void telegramKeepsItsFrameDataWhenSerialized() {
		VBusTelegram telegram = new VBusTelegram();
		telegram.setFrameCount(1);
		telegram.getFrameData()[0] = (byte) 0x8E;
		byte[] first = telegram.toRawBuffer();
		// toRawBuffer must not alter the frame data, and a second call must give the same bytes.
		assertEquals((byte) 0x8E, telegram.getFrameData()[0]);
		assertArrayEquals(first, telegram.toRawBuffer());
	}
}
