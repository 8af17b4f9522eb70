/*
 * Drives Rs8000Protocol against a StandIn loader on a pseudo-terminal. It programs a generated
 * Intel HEX image, reads back the info segment, the code and the parameter data, checks that a
 * later flash write fails, then sets and reads the clock and resets. Before connecting,
 * setInstanceLocation points the Eclipse platform's instance location at a temporary folder. The
 * log the protocol writes there is checked after disconnect, and the finally block clears the
 * location again.
 */
package de.elvirix.protocols.rs8000;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Calendar;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.osgi.service.datalocation.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

import de.elvirix.StandIn;
import de.elvirix.protocols.HexImage;

/** Programs an image, sets the clock and resets through the loader stand-in on a pty. */
class Rs8000ProtocolTest {

	/** Intel HEX: 300 bytes of code at 8000:0000 and a parameter block at F800:0000. */
	static HexImage image() throws Exception {
		// Type 2 records set the segment base, so the code records that follow land at 8000:offset
		// and the parameter record at F800:0000.
		StringBuilder hex = new StringBuilder(record(0, 2, new byte[] { (byte) 0x80, 0 }));
		for (int offset = 0; offset < 300; offset += 20)
			hex.append(record(offset, 0, code(offset, 20)));
		hex.append(record(0, 2, new byte[] { (byte) 0xF8, 0 })).append(record(0, 0, parameters()));
		return HexImage.fromStream(new ByteArrayInputStream(hex.toString().getBytes(StandardCharsets.US_ASCII)));
	}

	static byte[] code(int offset, int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++)
			data[i] = (byte) (offset + i);
		return data;
	}

	static byte[] parameters() {
		return new byte[] { 3, 1, 4, 1, 5, (byte) 0xFF, 9, 2, 6, 5 };
	}

	/**
	 * Builds one Intel HEX line whose checksum is the two's complement of the byte sum, mod 256;
	 * adding address and address >> 8 gives the sum of its two bytes mod 256. For example,
	 * record(0, 2, {0x80, 0}) with signed bytes sums 2 + 0 + 2 - 128 = -124, and -(-124) & 0xFF =
	 * 0x7C. That is the same result as with unsigned bytes, since the two sums differ by 256.
	 */
	static String record(int address, int type, byte[] data) {
		int sum = data.length + (address >> 8) + address + type;
		StringBuilder line = new StringBuilder(String.format(":%02X%04X%02X", data.length, address, type));
		for (byte b : data) {
			line.append(String.format("%02X", b & 0xFF));
			sum += b;
		}
		return line.append(String.format("%02X\n", -sum & 0xFF)).toString();
	}

	/** What the Eclipse platform hands the library: its instance location, here a folder of the test. */
	static void setInstanceLocation(Path dir) throws Exception {
		InternalPlatform platform = InternalPlatform.getDefault();
		// Reflection sets private platform fields; initialized is true only while a folder is
		// installed.
		Field initialized = InternalPlatform.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		initialized.set(platform, dir != null);
		// The proxies answer only getURL and createFilter; every other method returns null.
		Location location = (Location) Proxy.newProxyInstance(Location.class.getClassLoader(), new Class<?>[] { Location.class },
				(proxy, method, args) -> method.getName().equals("getURL") ? dir.toUri().toURL() : null);
		BundleContext context = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(), new Class<?>[] { BundleContext.class },
				(proxy, method, args) -> method.getName().equals("createFilter") ? FrameworkUtil.createFilter((String) args[0]) : null);
		Field tracker = InternalPlatform.class.getDeclaredField("instanceLocation");
		tracker.setAccessible(true);
		// getService is overridden to return the proxy location directly; a null dir removes the
		// tracker again.
		tracker.set(platform, dir == null ? null : new ServiceTracker<Location, Location>(context, Location.class, null) {
			@Override
			public Location getService() {
				return location;
			}
		});
	}

	@Test
	void programsVerifiesSetsTheClockAndResets(@TempDir Path dir) throws Exception {
		try (StandIn loader = StandIn.of("Rs8000StandIn", "--port", "7062")) {
			String pty = loader.pty(7062);
			StandIn.setSerialPort(pty);
			setInstanceLocation(dir);
			Rs8000Protocol rs8000 = new Rs8000Protocol();
			rs8000.connect(pty, 19200);
			try {
				assertTrue(rs8000.programAndVerify(image(), "/images/test.hex", true, true, null).isOK());
				assertEquals(Rs8000Protocol.FLASHTYPE_ATMEL, rs8000.flashType);
				Rs8000Protocol.InfoSegment info = new Rs8000Protocol.InfoSegment();
				assertTrue(rs8000.readImage(null, info, true).isOK());
				assertEquals("TEST    ", info.name);
				assertEquals(0x8000, info.codeStartSegment);
				// Stop offsets are inclusive: 300 code bytes end at 299 and 10 parameter bytes end
				// at 9.
				assertEquals(299, info.codeStopOffset);
				assertEquals(0xF800, info.dataStartSegment);
				assertEquals(parameters().length - 1, info.dataStopOffset);
				byte[] read = new byte[300];
				assertTrue(rs8000.l4ReadBuffer(0x8000, 0, read, 0, read.length).isOK());
				assertArrayEquals(code(0, 300), read);
				read = new byte[parameters().length];
				assertTrue(rs8000.l4ReadBuffer(0xF800, 0, read, 0, read.length).isOK());
				assertArrayEquals(parameters(), read); // through the XIOS from RAM at 1000:0000
				// programming ends with Vpp off: the flash then refuses, and the code reports it
				assertTrue(rs8000.l3LoadAddress(0x8000, 0).isOK());
				assertEquals("Programming the flash memory failed.", rs8000.l3FlashAutoProg(new byte[] { 1 }, 0, 1).getMessage());

				assertTrue(rs8000.setDateTime(null).isOK());
				Calendar clock = rs8000.l4GetDateTime();
				assertTrue(Math.abs(clock.getTimeInMillis() - System.currentTimeMillis()) < 5000, clock.getTime().toString());
				assertTrue(rs8000.reset(null).isOK());
			} finally {
				rs8000.disconnect();
				// Reset in finally, so later code sees the platform without this instance
				// location.
				setInstanceLocation(null);
			}
			// The protocol's log file is read from the instance location that was set above.
			String log = Files.readString(dir.resolve("Rs8000Protocol.log"));
			assertTrue(log.contains("l4Reset => l3MonitorEscape, retry 0:\nRX: FF\nTX: 03 B3 00 01"), log);
		}
	}
}
