/*
 * Stand-in for a VBus solar controller behind a LAN datalogger, for running the project's LAN and
 * serial jobs on a machine without the hardware. It is not the device: it plays the device's side
 * of the protocols as the project's own callers drive them, on 127.0.0.1 only.
 *
 *   UDP  --udp-port (7053)       answers the discovery query with the matching reply
 *   HTTP --http-port (3000)      /cgi-bin/..._device_information as java.util.Properties
 *   TCP  --tcp-port (7053)       line handshake (+HELLO, PASS, CONNECT, CHANNELLIST, CHANNEL n, DATA),
 *                                then raw VBus both ways
 *   TCP  --raw-port (7054)       raw VBus without handshake (link it to a pty with socat for the
 *                                serial paths)
 *   UDP  --vbus-udp-port (7055)  raw VBus in datagrams to every peer that has sent one
 *   HTTP /dlx/customize/... and /dl2/customize/upload: multipart POSTs of an exported display, with
 *        Basic authorization (--user admin, --userpassword admin); what was posted is kept and
 *        served back by GET on the same path. --build and --maintenance true change what the device
 *        information tells.
 *
 * The controller (VBus address 0x4211) sends its packet 0x0100 once a second from changing state,
 * followed by a 0x0500 free-bus datagram, and answers get (0x0300), set (0x0200), set-and-save
 * (0x0400) datagrams from its value table with 0x0100 replies; release (0x0600), simulation
 * (0x0700) and manual control (0x0800) are taken. Unknown value ids get no answer.
 *
 * Start: java stubs/ControllerStandIn.java [--password vbus] [--seconds 600] [--channels 2] ...
 * It stops after --seconds, or when its standard input closes.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ControllerStandIn {

	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	static final int CONTROLLER = 0x4211;

	final Map<String, String> options = new HashMap<>();
	/** Value table of the controller: value id to raw value. */
	final Map<Integer, Integer> values = new ConcurrentHashMap<>();
	/** Values stored by a set-and-save (0x0400). */
	final Map<Integer, Integer> savedValues = new ConcurrentHashMap<>();
	final List<OutputStream> sessions = new CopyOnWriteArrayList<>();
	final Set<SocketAddress> udpPeers = ConcurrentHashMap.newKeySet();
	/** Display uploads by path. */
	final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
	DatagramSocket vbusUdp;
	final long startMillis = System.currentTimeMillis();

	public static void main(String[] args) throws Exception {
		ControllerStandIn standIn = new ControllerStandIn();
		for (int i = 0; i + 1 < args.length; i += 2) {
			standIn.options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
		}
		standIn.run();
	}

	int option(String name, int def) {
		return Integer.parseInt(options.getOrDefault(name, String.valueOf(def)));
	}

	void run() throws Exception {
		values.put(0x0010, 600);
		values.put(0x0011, 200);
		values.put(0x0012, 390);
		values.put(0x0013, 0);
		daemon(this::discovery);
		http();
		ServerSocket handshake = new ServerSocket(option("tcp-port", 7053), 10, LOOPBACK);
		ServerSocket raw = new ServerSocket(option("raw-port", 7054), 10, LOOPBACK);
		vbusUdp = new DatagramSocket(option("vbus-udp-port", 7055), LOOPBACK);
		daemon(() -> accept(handshake, true));
		daemon(() -> accept(raw, false));
		daemon(this::vbusDatagrams);
		daemon(this::controller);
		System.out.println("controller stand-in ready");
		System.out.flush();
		// Ends when standard input closes or the time is up.
		Thread stdin = daemon(() -> {
			try {
				while (System.in.read() >= 0) {
				}
			} catch (IOException e) {
			}
		});
		stdin.join(option("seconds", 600) * 1000L);
		System.exit(0);
	}

	static Thread daemon(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	void discovery() {
		try (DatagramSocket socket = new DatagramSocket(option("udp-port", 7053), LOOPBACK)) {
			byte[] buffer = new byte[256];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				String query = new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII);
				if (query.startsWith("---") && query.endsWith("-BROADCAST-QUERY---")) {
					byte[] reply = query.replace("QUERY", "REPLY").getBytes(StandardCharsets.US_ASCII);
					socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	byte[] deviceInformation() {
		return ("# device information of the stand-in logger\n"
				+ "vendor = \"ACME\"\n"
				+ "product = \"DL2\"\n"
				+ "serial = \"001E66000001\"\n"
				+ "version = \"2.1.0\"\n"
				+ "build = \"" + options.getOrDefault("build", "201912171200") + "\"\n"
				+ "name = \"DL2 stand-in\" # shown in lists\n"
				+ "features = \"vbus,dl2\"\n").getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * A logger in maintenance mode answers every request with its device information and the
	 * maintenance header, written by hand: the JDK's HttpServer would change the header's case.
	 */
	void maintenanceHttp() {
		try (ServerSocket server = new ServerSocket(option("http-port", 3000), 10, LOOPBACK)) {
			while (true) {
				try (Socket socket = server.accept()) {
					java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
					String path = in.readLine().split(" ")[1];
					for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
					}
					byte[] body = deviceInformation();
					// the header's prefix is the vendor word of the path the caller asks for (get_<vendor>_device_information)
					socket.getOutputStream().write(("HTTP/1.0 200 OK\r\n" + path.split("_")[1].toUpperCase() + "-Maintenance-Mode-Active: true\r\n"
							+ "Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					socket.getOutputStream().write(body);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void http() throws IOException {
		if ("true".equals(options.get("maintenance"))) {
			daemon(this::maintenanceHttp);
			return;
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(LOOPBACK, option("http-port", 3000)), 10);
		server.createContext("/cgi-bin/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = deviceInformation();
			int status = path.endsWith("_device_information") ? 200 : 404;
			exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
			if (status == 200) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		com.sun.net.httpserver.HttpHandler upload = exchange -> {
			String path = exchange.getRequestURI().getPath();
			String expected = "Basic " + java.util.Base64.getEncoder().encodeToString(
					(options.getOrDefault("user", "admin") + ":" + options.getOrDefault("userpassword", "admin")).getBytes(StandardCharsets.UTF_8));
			byte[] body;
			int status;
			if (exchange.getRequestMethod().equals("POST")) {
				if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
					uploads.put(path, exchange.getRequestBody().readAllBytes());
					status = 200;
					body = "OK".getBytes(StandardCharsets.US_ASCII);
				} else {
					status = 401;
					body = "Unauthorized".getBytes(StandardCharsets.US_ASCII);
				}
			} else {
				body = uploads.get(path);
				status = body != null ? 200 : 404;
				body = body != null ? body : new byte[0];
			}
			exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		};
		server.createContext("/dlx/customize/", upload);
		server.createContext("/dl2/customize/", upload);
		server.start();
	}

	void accept(ServerSocket server, boolean handshake) {
		while (true) {
			try {
				Socket socket = server.accept();
				daemon(() -> session(socket, handshake));
			} catch (IOException e) {
				return;
			}
		}
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		if (c < 0 && line.size() == 0) {
			throw new IOException("closed");
		}
		return line.toString(StandardCharsets.US_ASCII);
	}

	static void writeLine(OutputStream out, String line) throws IOException {
		out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	void session(Socket socket, boolean handshake) {
		try (socket) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			if (handshake && !handshake(in, out)) {
				return;
			}
			sessions.add(out);
			try {
				Decoder decoder = new Decoder();
				int b;
				while ((b = in.read()) >= 0) {
					decoder.add(b);
				}
			} finally {
				sessions.remove(out);
			}
		} catch (IOException e) {
		}
	}

	/** Returns true once DATA switched the connection to raw VBus. */
	boolean handshake(InputStream in, OutputStream out) throws IOException {
		String password = options.getOrDefault("password", "vbus");
		int channels = option("channels", 2);
		boolean authorized = false;
		writeLine(out, "+HELLO");
		while (true) {
			String line = readLine(in);
			String[] parts = line.trim().split(" ", 2);
			String command = parts[0].toUpperCase();
			if (command.equals("CONNECT")) {
				writeLine(out, "+OK");
			} else if (command.equals("PASS")) {
				authorized = parts.length > 1 && parts[1].equals(password);
				writeLine(out, authorized ? "+OK" : "-ERROR: Password rejected");
			} else if (!authorized) {
				writeLine(out, "-ERROR: Not authorized");
			} else if (command.equals("CHANNELLIST")) {
				for (int i = 1; i <= channels; i++) {
					writeLine(out, "*" + i + ":VBus " + i);
				}
				writeLine(out, "+OK");
			} else if (command.equals("CHANNEL")) {
				int channel = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : -1;
				writeLine(out, channel >= 0 && channel <= channels ? "+OK" : "-ERROR: Unknown channel");
			} else if (command.equals("DATA")) {
				writeLine(out, "+OK");
				return true;
			} else if (command.equals("QUIT")) {
				writeLine(out, "+OK");
				return false;
			} else {
				writeLine(out, "-ERROR: Unknown command");
			}
		}
	}

	void vbusDatagrams() {
		byte[] buffer = new byte[512];
		Decoder decoder = new Decoder();
		while (true) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				vbusUdp.receive(packet);
				udpPeers.add(packet.getSocketAddress());
				for (int i = 0; i < packet.getLength(); i++) {
					decoder.add(buffer[i] & 0xff);
				}
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Puts a frame on the bus: every connected session and datagram peer gets it. */
	void send(byte[] frame) {
		for (OutputStream out : sessions) {
			try {
				synchronized (out) {
					out.write(frame);
					out.flush();
				}
			} catch (IOException e) {
				sessions.remove(out);
			}
		}
		for (SocketAddress peer : udpPeers) {
			try {
				vbusUdp.send(new DatagramPacket(frame, frame.length, peer));
			} catch (IOException e) {
				udpPeers.remove(peer);
			}
		}
	}

	void controller() {
		while (true) {
			double t = (System.currentTimeMillis() - startMillis) / 1000.0;
			byte[] data = new byte[20];
			putShort(data, 0, (int) Math.round(450 + 150 * Math.sin(t / 60)));
			putShort(data, 2, (int) Math.round(200 + 20 * Math.cos(t / 90)));
			data[4] = (byte) (30 + (int) t % 70);
			data[5] = 0;
			int minutes = (int) (t / 60) % 1440;
			putShort(data, 6, minutes);
			putInt(data, 8, 1000 + (int) t * 10);
			putInt(data, 12, (int) (System.currentTimeMillis() / 1000 - 978307200L));
			putShort(data, 16, minutes);
			putShort(data, 18, 300 + (int) t % 60);
			send(packet(0x0010, CONTROLLER, 0x0100, data));
			send(datagram(0x0000, CONTROLLER, 0x0500, 0, 0));
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	void received(int destination, int source, int command, int valueId, int value) {
		if (destination != CONTROLLER) {
			return;
		}
		if (command == 0x0300 && values.containsKey(valueId)) {
			send(datagram(source, CONTROLLER, 0x0100, valueId, values.get(valueId)));
		} else if ((command == 0x0200 || command == 0x0400) && values.containsKey(valueId)) {
			values.put(valueId, value);
			if (command == 0x0400) {
				savedValues.put(valueId, value);
			}
			send(datagram(source, CONTROLLER, 0x0100, valueId, value));
		}
	}

	/** Splits the incoming VBus byte stream into v2.0 datagrams and hands valid ones on. */
	class Decoder {
		final byte[] frame = new byte[16];
		int length = -1;

		void add(int b) {
			if (b == 0xaa) {
				length = 0;
			} else if (b >= 0x80 || length < 0) {
				length = -1;
				return;
			}
			frame[length++] = (byte) b;
			if (length == 6 && b != 0x20) {
				length = -1;
			} else if (length == 16) {
				length = -1;
				if (checksum(frame, 1, 15) == frame[15]) {
					byte[] payload = new byte[6];
					for (int i = 0; i < 6; i++) {
						payload[i] = (byte) (frame[8 + i] | (((frame[14] >> i) & 1) << 7));
					}
					received(getShort(frame, 1), getShort(frame, 3), getShort(frame, 6), getShort(payload, 0),
							getShort(payload, 2) | (getShort(payload, 4) << 16));
				}
			}
		}
	}

	static byte[] packet(int destination, int source, int command, byte[] data) {
		int frames = data.length / 4;
		byte[] buffer = new byte[10 + 6 * frames];
		header(buffer, destination, source, 0x10, command);
		buffer[8] = (byte) frames;
		buffer[9] = checksum(buffer, 1, 9);
		for (int i = 0; i < frames; i++) {
			septett(data, 4 * i, 4, buffer, 10 + 6 * i);
		}
		return buffer;
	}

	static byte[] datagram(int destination, int source, int command, int valueId, int value) {
		byte[] buffer = new byte[16];
		header(buffer, destination, source, 0x20, command);
		byte[] payload = new byte[6];
		putShort(payload, 0, valueId);
		putShort(payload, 2, value);
		putShort(payload, 4, value >> 16);
		septett(payload, 0, 6, buffer, 8);
		buffer[15] = checksum(buffer, 1, 15);
		return buffer;
	}

	static void header(byte[] buffer, int destination, int source, int version, int command) {
		buffer[0] = (byte) 0xaa;
		putShort(buffer, 1, destination);
		putShort(buffer, 3, source);
		buffer[5] = (byte) version;
		putShort(buffer, 6, command);
	}

	/** Copies length bytes with their top bits moved into a following septett byte; a frame checksum follows for 4-byte frames. */
	static void septett(byte[] data, int from, int length, byte[] buffer, int to) {
		int septett = 0;
		for (int i = 0; i < length; i++) {
			buffer[to + i] = (byte) (data[from + i] & 0x7f);
			septett |= ((data[from + i] >> 7) & 1) << i;
		}
		buffer[to + length] = (byte) septett;
		if (length == 4) {
			buffer[to + 5] = checksum(buffer, to, to + 5);
		}
	}

	static byte checksum(byte[] buffer, int from, int to) {
		int crc = 0x7f;
		for (int i = from; i < to; i++) {
			crc = (crc - buffer[i]) & 0x7f;
		}
		return (byte) crc;
	}

	static void putShort(byte[] buffer, int index, int value) {
		buffer[index] = (byte) value;
		buffer[index + 1] = (byte) (value >> 8);
	}

	static void putInt(byte[] buffer, int index, int value) {
		putShort(buffer, index, value);
		putShort(buffer, index + 2, value >> 16);
	}

	static int getShort(byte[] buffer, int index) {
		return (buffer[index] & 0xff) | ((buffer[index + 1] & 0xff) << 8);
	}
}
