package de.elvirix.protocols.bsl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import de.elvirix.StandIn;
import de.elvirix.protocols.HexImage;

/** Programs, verifies, reads back and erases through the bootloader stand-in on a pty. */
class BslProtocolTest {

	/** A TI-TXT image: program bytes at 0xF000 and the vector table, whose 32 bytes are the password. */
	static HexImage image(int first) throws Exception {
		StringBuilder text = new StringBuilder("@F000\n");
		for (int i = 0; i < 20; i++)
			text.append(String.format("%02X ", (first + i) & 0xFF));
		text.append("\n@FFE0\n");
		for (int i = 0; i < 16; i++)
			text.append("00 F0 ");
		return HexImage.fromStream(new ByteArrayInputStream((text + "\nq\n").getBytes(StandardCharsets.US_ASCII)));
	}

	@Test
	void programsVerifiesReadsAndErases() throws Exception {
		try (StandIn loader = StandIn.of("BslStandIn", "--port", "7061")) {
			String pty = loader.pty(7061);
			StandIn.setSerialPort(pty);
			BslProtocol bsl = new BslProtocol();
			// on a pty BslProtocol's port settings don't take, and with them its read timeout: set that here
			gnu.io.SerialPort port = (gnu.io.SerialPort) gnu.io.CommPortIdentifier.getPortIdentifier(pty).open("BSL test", 500);
			port.enableReceiveTimeout(300);
			bsl.connect(port, 9600);
			try {
				// the loader reports version 1.10: the shipped patch is written and started first
				assertEquals(0, bsl.programVerifyAndRun(image(1), false, null));
				byte[] read = new byte[20];
				assertTrue(bsl.read(image(1), 0xF000, read, 0, read.length, true, null, null));
				assertArrayEquals(image(1).getBuffer(0), read);
				byte[] patch = new byte[2];
				assertTrue(bsl.readContinous(0x0220, patch, 0, 2, null, null));
				assertArrayEquals(BslProtocol.imagePatch110.getBuffer(0), patch);
				// verifying only counts the bytes that differ, the vectors (the password) being equal
				assertEquals(20, bsl.programAndVerify(image(2), true, true, null, null));

				assertTrue(bsl.eraseBlock(0xF000, null, null));
				assertTrue(bsl.readContinous(0xF000, read, 0, read.length, null, null));
				for (byte b : read)
					assertEquals((byte) 0xFF, b);
				bsl.reset(null, null);
			} finally {
				bsl.disconnect();
			}
		}
	}
}
