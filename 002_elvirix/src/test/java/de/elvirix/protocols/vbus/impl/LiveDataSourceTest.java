package de.elvirix.protocols.vbus.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.elvirix.StandIn;
import de.elvirix.protocols.vbus.VBusConnection;
import de.elvirix.protocols.vbus.VBusCredentialsException;
import de.elvirix.protocols.vbus.VBusDataAdapter;
import de.elvirix.protocols.vbus.VBusDataSource;
import de.elvirix.protocols.vbus.VBusDataSourceProvider;
import de.elvirix.protocols.vbus.VBusDatagram;
import de.elvirix.protocols.vbus.VBusPacket;
import de.elvirix.protocols.vbus.VBusProtocol;
import de.elvirix.protocols.vbus.impl.dl2.Dl2VBusDataSource;
import de.elvirix.protocols.vbus.impl.dl2.Dl2VBusDataSourceProvider;
import de.elvirix.protocols.vbus.impl.serial.SerialVBusDataSourceProvider;

class LiveDataSourceTest {

	static StandIn standIn;
	static String pty;

	@BeforeAll
	static void start() throws Exception {
		standIn = new StandIn("--password", "secret");
		pty = standIn.pty(7054);
		// RXTX reads this property to know which serial ports exist, so serial discovery finds
		// only the pty; it is set before any test scans ports.
		System.setProperty("gnu.io.rxtx.SerialPorts", pty);
	}

	@AfterAll
	static void stop() throws Exception {
		standIn.close();
	}

	static VBusDataSourceProvider provider(VBusDataSourceProvider instance) {
		// The service must return the very singleton registered under that provider's id.
		VBusDataSourceProvider provider = VBusDataSourceServiceImpl.getInstance().getProviderById(instance.getId());
		assertSame(instance, provider);
		return provider;
	}

	static VBusPacket firstPacket(VBusConnection connection) throws InterruptedException {
		// poll waits up to 5 s and gives null if no packet came, which the callers' assertNotNull
		// then reports.
		BlockingQueue<VBusPacket> packets = new LinkedBlockingQueue<>();
		connection.addDataListener(new VBusDataAdapter() {
			public void processPacket(VBusProtocol source, VBusPacket packet) {
				packets.add(packet);
			}
		});
		return packets.poll(5, TimeUnit.SECONDS);
	}

	@Test
	void discoversAndConnectsToLogger() throws Exception {
		Dl2VBusDataSourceProvider provider = (Dl2VBusDataSourceProvider) provider(Dl2VBusDataSourceProvider.getInstance());
		// Discovery is limited to the loopback address, so exactly one logger answers.
		VBusDataSource[] sources = provider.discoverDataSources(new InetAddress[] { InetAddress.getLoopbackAddress() }, null);
		assertEquals(1, sources.length);
		Dl2VBusDataSource source = (Dl2VBusDataSource) sources[0];
		assertEquals("DL2 stand-in", source.getName());
		assertEquals("001E66000001", source.getSerial());
		assertEquals("ACME", source.getVendor());
		assertEquals("2.1.0", source.getVersion());

		// A wrong password must fail with VBusCredentialsException before the right one connects.
		source.setLivePassword("wrong");
		assertThrows(VBusCredentialsException.class, source::connectLive);
		source.setLivePassword("secret");
		VBusConnection connection = source.connectLive();
		try {
			assertEquals(VBusConnection.ConnectionState.CONNECTED, connection.getConnectionState());
			VBusPacket packet = firstPacket(connection);
			assertNotNull(packet);
			assertEquals(0x4211, packet.getSource());

			// Waits up to 5000 ms for the controller at 0x4211 to offer the bus.
			VBusDatagram free = connection.waitForFreeBus(5000);
			assertEquals(0x4211, free.getSource());
			// The value with id 0x0010 reads 600 and is set to 610; reading it again confirms the
			// new value was kept.
			assertEquals(600, connection.getValueById(0x4211, 0x0010).getValue());
			assertEquals(610, connection.setValueById(0x4211, 0x0010, 610, false).getValue());
			assertEquals(610, connection.getValueById(0x4211, 0x0010).getValue());
			// An unknown value id gives null rather than an exception.
			assertNull(connection.getValueById(0x4211, 0x7777));
			// The bus is handed back to the controller before the connection closes.
			connection.releaseBus(0x4211);
		} finally {
			connection.disconnect();
		}
	}

	@Test
	void listsAndConnectsSerialPort() throws Exception {
		VBusDataSource[] sources = provider(SerialVBusDataSourceProvider.getInstance()).discoverDataSources(null);
		assertEquals(1, sources.length);
		assertEquals(pty, sources[0].getId());
		VBusConnection connection = sources[0].connectLive();
		try {
			VBusPacket packet = firstPacket(connection);
			assertNotNull(packet);
			assertEquals(0x0100, packet.getCommand());
		} finally {
			connection.disconnect();
		}
	}

	@Test
	void connectionNoticesTheLoggerClosingIt() throws Exception {
		// a logger on another loopback address that closes the connection once data mode begins
		InetAddress other = InetAddress.getByName("127.0.0.2");
		try (ServerSocket server = new ServerSocket(7053, 1, other)) {
			Thread logger = new Thread(() -> {
				try (Socket socket = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
					out.println("+HELLO");
					// Answers +OK to each command line until an empty line or the end of the
					// stream, after which the socket closes.
					for (String line; (line = in.readLine()) != null && !line.isEmpty();)
						out.println("+OK");
				} catch (IOException ex) {
				}
			});
			logger.start();
			VBusConnection connection = new Dl2VBusDataSource(other, "closing").connectLive();
			try {
				// Waits, at most 5 s, until the logger thread has closed the socket.
				logger.join(5000);
				// Polls for up to 50 × 100 ms until the connection notices the close.
				for (int i = 0; i < 50 && connection.getConnectionState() == VBusConnection.ConnectionState.CONNECTED; i++)
					Thread.sleep(100);
				assertNotEquals(VBusConnection.ConnectionState.CONNECTED, connection.getConnectionState());
			} finally {
				connection.disconnect();
			}
		}
	}
}
