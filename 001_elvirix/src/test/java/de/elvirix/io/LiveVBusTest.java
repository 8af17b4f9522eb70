/*
 * Runs the VBus protocol stack end to end against a StandIn process that is started once for the
 * class and reached through a pseudo-terminal and loopback ports. Each test attaches an Events
 * listener and connects over one kind of port: serial pty, password-protected DL2CommPort,
 * channel-based DL3CommPort or DatagramCommPort. It then waits for a packet, a datagram and a
 * packet set with the expected contents before disconnecting. Two further tests exercise reading
 * and writing controller values by id, and logger discovery by broadcast.
 */
package de.elvirix.io;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.elvirix.StandIn;
import de.elvirix.protocols.vbus.SerialVBusProtocol;
import de.elvirix.protocols.vbus.VBusDatagram;
import de.elvirix.protocols.vbus.VBusEventAdapter;
import de.elvirix.protocols.vbus.VBusPacket;
import de.elvirix.protocols.vbus.VBusProtocol;
import de.elvirix.protocols.vbus.VBusSpecification;

class LiveVBusTest {

	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	static StandIn standIn;
	static String pty;

	/**
	 * Runs before all tests: StandIn.pty returns the device path bound to port 7054, and
	 * setSerialPort registers that path with StandIn before any protocol opens it.
	 */
	@BeforeAll
	static void start() throws Exception {
		standIn = new StandIn("--password", "secret");
		pty = standIn.pty(7054);
		StandIn.setSerialPort(pty);
	}

	@AfterAll
	static void stop() throws Exception {
		standIn.close();
	}

	/** Collects what a protocol receives. */
	static class Events extends VBusEventAdapter {
		/**
		 * The protocol calls the listener outside the test thread, so blocking queues hand the
		 * results over. The queues are unbounded, so add never blocks the callback.
		 */
		final BlockingQueue<VBusPacket> packets = new LinkedBlockingQueue<>();
		final BlockingQueue<VBusPacket[]> sets = new LinkedBlockingQueue<>();
		final BlockingQueue<VBusDatagram> datagrams = new LinkedBlockingQueue<>();

		public void receivedPacket(VBusProtocol sender, VBusPacket packet) {
			packets.add(packet);
		}

		public void receivedPacketSet(VBusProtocol sender, VBusPacket[] set) {
			sets.add(set);
		}

		public void receivedDatagram(VBusProtocol sender, VBusDatagram datagram) {
			datagrams.add(datagram);
		}

		/**
		 * Each poll waits up to five seconds and returns null on timeout, which the assert turns
		 * into a failure that names the missing item. Items that arrive earlier than they are
		 * polled stay queued.
		 */
		void assertLiveData() throws InterruptedException {
			VBusPacket packet = packets.poll(5, TimeUnit.SECONDS);
			assertNotNull(packet, "no packet");
			assertEquals(0x4211, packet.getSourceAddress());
			assertEquals("Temperature sensor 1", packet.getFields()[0][0]);
			VBusDatagram datagram = datagrams.poll(5, TimeUnit.SECONDS);
			assertNotNull(datagram, "no datagram");
			assertEquals(0x0500, datagram.getCommand());
			assertNotNull(sets.poll(5, TimeUnit.SECONDS), "no packet set");
		}
	}

	/**
	 * The listener is added before connect, so events that arrive right after connecting reach it.
	 */
	static SerialVBusProtocol connect(CommPort port, Events events) throws Exception {
		SerialVBusProtocol vbus = new SerialVBusProtocol(VBusSpecification.loadDefault());
		vbus.addEventListener(events);
		vbus.connect(port);
		return vbus;
	}

	@Test
	void serialPortThroughPty() throws Exception {
		Events events = new Events();
		SerialVBusProtocol vbus = new SerialVBusProtocol(VBusSpecification.loadDefault());
		vbus.addEventListener(events);
		vbus.connect(pty);
		events.assertLiveData();
		vbus.disconnect();
	}

	@Test
	void dl2PortWithPassword() throws Exception {
		Events events = new Events();
		SerialVBusProtocol vbus = connect(new DL2CommPort(null, LOOPBACK, 7053, "secret"), events);
		events.assertLiveData();
		vbus.disconnect();

		// The same port with a wrong password must fail in the constructor itself, with a message
		// that starts with -ERROR.
		RuntimeException refused = assertThrows(RuntimeException.class, () -> new DL2CommPort(null, LOOPBACK, 7053, "wrong"));
		assertTrue(refused.getMessage().startsWith("-ERROR"), refused.getMessage());
	}

	@Test
	void dl3PortListensOnChannel() throws Exception {
		DL3CommPort port = new DL3CommPort(null, LOOPBACK, 7053, "secret");
		// The channel is chosen before the protocol connects, and getChannel reports it
		// afterwards.
		assertEquals(Arrays.asList("0:DL3", "1:VBus 1", "2:VBus 2"), port.getChannelList());
		port.startListeningOnChannel(1);
		Events events = new Events();
		SerialVBusProtocol vbus = connect(port, events);
		assertEquals(1, vbus.getChannel());
		events.assertLiveData();
		vbus.disconnect();
	}

	@Test
	void datagramPortOnLoopback() throws Exception {
		Events events = new Events();
		SerialVBusProtocol vbus = connect(new DatagramCommPort(LOOPBACK, 7055), events);
		events.assertLiveData();
		vbus.disconnect();
	}

	@Test
	void parameterizesController() throws Exception {
		SerialVBusProtocol vbus = connect(new DL2CommPort(null, LOOPBACK, 7053, "secret"), new Events());
		try {
			// waitForFreeBus returns the controller's address. That address is the target of every
			// request below and is released at the end.
			int controller = vbus.waitForFreeBus();
			assertEquals(0x4211, controller);
			assertEquals(200, vbus.getValueById(controller, 0x0011, 8).getValue());
			VBusDatagram reply = vbus.setValueById(controller, 0x0011, 250, true, 8);
			assertEquals(0x0011, reply.getValueId());
			assertEquals(0x0020, reply.getDestinationAddress());
			assertEquals(250, vbus.getValueById(controller, 0x0011, 8).getValue());
			// Writes back 200, the value read at the start.
			vbus.setValueById(controller, 0x0011, 200, false, 8);

			long start = System.currentTimeMillis();
			// An unknown value id gets no reply. With 2 as the last argument, the call must take
			// at least twice MINTIMEOUT before returning null.
			assertNull(vbus.getValueById(controller, 0x7777, 2));
			assertTrue(System.currentTimeMillis() - start >= 2 * VBusProtocol.MINTIMEOUT);
			vbus.releaseBus(controller);
		} finally {
			vbus.disconnect();
		}
	}

	@Test
	void discoversLoggerAndReadsDeviceInformation() throws Exception {
		// run is called directly, so discovery finishes on the test thread before the reply
		// addresses are checked.
		BroadCast broadCast = new BroadCast(LOOPBACK);
		broadCast.run();
		assertTrue(broadCast.getReplyAddresses().contains(LOOPBACK));

		DataSource source = new DataSource(LOOPBACK);
		source.run();
		assertTrue(source.confirmed);
		DeviceInformation info = source.getDeviceInformation();
		assertEquals("DL2 stand-in", info.name);
		assertEquals("ACME", info.vendor);
		assertEquals("DL2", info.product);
		assertEquals("http://localhost:3000", info.url);
		assertEquals("DL2 stand-in (127.0.0.1)", info.toString());
	}
}
