package de.elvirix.protocols.datalogger;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.elvirix.StandIn;

/** Downloads a file from the datalogger stand-in over PPP on a pty. */
class DataloggerProtocolTest {

	@Test
	void connectsDownloadsAFileAndDisconnects(@TempDir Path dir) throws Exception {
		byte[] log = new byte[700]; // three segments of the logger's answer
		for (int i = 0; i < log.length; i++)
			log[i] = (byte) (i * 7 + (i >> 8)); // escapes and flags among them
		Files.write(dir.resolve("log.dat"), log);
		try (StandIn logger = StandIn.of("DataloggerStandIn", "--port", "7063", "--dir", dir.toString())) {
			String pty = logger.pty(7063);
			StandIn.setSerialPort(pty);
			DataloggerProtocol datalogger = new DataloggerProtocol();
			long start = System.currentTimeMillis();
			assertTrue(datalogger.connect((gnu.io.SerialPort) gnu.io.CommPortIdentifier.getPortIdentifier(pty).open("datalogger test", 500)));
			// the logger naks the host's address 0.0.0.0: the request goes out again on the next tick, not after 3 s
			assertTrue(System.currentTimeMillis() - start < 2000, "connected after " + (System.currentTimeMillis() - start) + " ms");
			try {
				assertArrayEquals(log, datalogger.download("/log.dat", null));
			} finally {
				datalogger.disconnect();
			}
		}
	}

	/** A PPP layer whose line is a buffer. */
	static DataloggerProtocol.PppLayer ppp(DataloggerProtocol protocol, ByteArrayOutputStream line) {
		return protocol.new PppLayer(protocol.new LinkLayer(null) {
			public void receivedFrame(byte[] frame, int offset, int length) {
			}

			public void sendFrame(DataloggerProtocol.LinkLayer sender, byte[] frame, int offset, int length) {
				line.write(frame, offset, length);
			}

			void stateHandler(boolean timeout) {
			}
		});
	}

	@Test
	void framesCarryEscapesAndAreCheckedByTheirFcs() {
		DataloggerProtocol protocol = new DataloggerProtocol();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		ppp(protocol, line).lcp.sendTerminateReq();
		byte[] frame = line.toByteArray();
		assertEquals("7eff7d23c0217d257d207d207d24", java.util.HexFormat.of().formatHex(frame, 0, 14)); // bytes below 0x20 escaped

		DataloggerProtocol.PppLayer peer = ppp(protocol, new ByteArrayOutputStream());
		frame[frame.length - 2] ^= 1; // a bad FCS: dropped
		peer.receivedFrame(frame, 0, frame.length);
		assertFalse(peer.lcp.terminateReqReceived);
		frame[frame.length - 2] ^= 1;
		peer.receivedFrame(frame, 0, frame.length);
		assertTrue(peer.lcp.terminateReqReceived);
	}
}
