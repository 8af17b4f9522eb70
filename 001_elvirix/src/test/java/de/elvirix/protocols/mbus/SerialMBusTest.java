package de.elvirix.protocols.mbus;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import de.elvirix.StandIn;

/**
 * The library as an M-Bus slave on a pty, polled by the master stand-in, which writes back what it
 * understood of the slave's answers.
 */
class SerialMBusTest {

	@Test
	void answersTheMastersReadsAndTakesItsWrites() throws Exception {
		try (StandIn master = StandIn.of("MBusMasterStandIn", "--port", "7060")) {
			String pty = master.pty(7060);
			StandIn.setSerialPort(pty);
			List<String> writes = new CopyOnWriteArrayList<>();
			List<Integer> commands = new CopyOnWriteArrayList<>();
			SerialMBusProtocol mbus = new SerialMBusProtocol();
			mbus.setListener(new MBusEventAdapter(null) {
				public void receivedPacket(MBusProtocol sender, MBusPacket packet) {
					commands.add(packet.getCommand());
				}

				public int getPointValue(MBusProtocol sender, MBusPacket packet, int index) {
					return index == 11 ? -1 : index * 2; // point 11 has no value: left out of the answer
				}

				public void setPointValue(MBusProtocol sender, MBusPacket packet, int index, int value) {
					writes.add(index + "=" + value);
				}

				public byte[] getBuffer(MBusProtocol sender, MBusPacket packet, int index) {
					return index == 5 ? new byte[] { 1, 2, (byte) 0xAA } : null;
				}

				public void setBuffer(MBusProtocol sender, MBusPacket packet, int index, byte[] buffer) {
					writes.add(index + "=" + java.util.Arrays.toString(buffer));
				}
			});
			mbus.connect(pty);
			try {
				for (int i = 0; i < 100 && writes.size() < 6; i++)
					Thread.sleep(100);
			} finally {
				mbus.disconnect();
			}
			assertTrue(writes.containsAll(List.of("10=21", "12=25", "5=[-86, 2, 1]")), writes.toString());
			assertFalse(writes.stream().anyMatch(write -> write.startsWith("11=")), writes.toString());
			// the listener hears of each packet of a cycle once: read points, two writes, read and write buffer
			assertTrue(java.util.Collections.indexOfSubList(commands, List.of(0x33, 0xB1, 0xB1, 0x3F, 0xBF)) >= 0,
					commands.toString());
		}
	}
}
