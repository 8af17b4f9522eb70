/*
 * Stand-in for a datalogger's serial PPP port, as the project's DataloggerProtocol drives it. It is
 * not a device: it is the PPP peer on a raw TCP port of 127.0.0.1 that socat links to a pty,
 *
 *   socat pty,raw,echo=0,link=/tmp/ttyLogger tcp:127.0.0.1:7063
 *
 * and serves the files of a folder by HTTP/1.0 GET on port 80 of its end of the link. It does what
 * the code asks for and no more: HDLC-like framing with FCS-16, LCP (acknowledges the host's
 * options and asks for none, terminates when asked), IPCP (10.0.0.1 here, 10.0.0.2 offered to the
 * host by a Nak), IPv4 without fragments and one TCP connection at a time, sending a segment of at
 * most 256 bytes (the host's window) and waiting for its acknowledgement. Debian's slirp would be
 * the served PPP peer, but its 1.0.17 takes its link down at once under this machine's sandbox.
 *
 * Start: java stubs/DataloggerStandIn.java --dir FOLDER [--port 7063] [--seconds 600]
 */

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class DataloggerStandIn {

	static final byte[] LOCAL = { 10, 0, 0, 1 }, HOST = { 10, 0, 0, 2 };
	static OutputStream out;
	static Path dir;
	static int lcpId = 1;
	// the TCP connection: the host's port, next sequence numbers both ways, the answer and how far it is sent
	static int hostPort, hostSeq, seq, sent;
	static ByteArrayOutputStream request = new ByteArrayOutputStream();
	static byte[] answer;
	static boolean finSent;

	public static void main(String[] args) throws Exception {
		int port = 7063;
		long seconds = 600;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--port"))
				port = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("--dir"))
				dir = Path.of(args[i + 1]);
			else if (args[i].equals("--seconds"))
				seconds = Long.parseLong(args[i + 1]);
		}
		long end = System.currentTimeMillis() + seconds * 1000;
		Thread stop = new Thread(() -> {
			try {
				Thread.sleep(Math.max(0, end - System.currentTimeMillis()));
			} catch (InterruptedException e) {
			}
			System.exit(0);
		});
		stop.setDaemon(true);
		stop.start();
		try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			System.out.println("Datalogger stand-in ready");
			try (Socket socket = server.accept()) {
				InputStream in = socket.getInputStream();
				out = socket.getOutputStream();
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				boolean escaped = false;
				for (int c; (c = in.read()) >= 0;) {
					if (c == 0x7E) {
						byte[] data = frame.toByteArray();
						frame.reset();
						if (data.length >= 6 && fcs(data, data.length) == 0xF0B8)
							received((data[2] & 0xFF) << 8 | data[3] & 0xFF, Arrays.copyOfRange(data, 4, data.length - 2));
					} else if (c == 0x7D) {
						escaped = true;
					} else {
						frame.write(escaped ? c ^ 0x20 : c);
						escaped = false;
					}
				}
			}
		}
		System.exit(0);
	}

	/** The reflected CRC-16 of PPP (polynomial 0x8408) from 0xFFFF; 0xF0B8 over a frame with its FCS. */
	static int fcs(byte[] data, int length) {
		int crc = 0xFFFF;
		for (int i = 0; i < length; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 1) != 0 ? crc >>> 1 ^ 0x8408 : crc >>> 1;
		}
		return crc;
	}

	static void send(int protocol, byte[] payload) throws Exception {
		byte[] frame = new byte[payload.length + 6];
		frame[0] = (byte) 0xFF;
		frame[1] = 0x03;
		frame[2] = (byte) (protocol >> 8);
		frame[3] = (byte) protocol;
		System.arraycopy(payload, 0, frame, 4, payload.length);
		int crc = fcs(frame, frame.length - 2) ^ 0xFFFF;
		frame[frame.length - 2] = (byte) crc;
		frame[frame.length - 1] = (byte) (crc >> 8);
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		line.write(0x7E);
		for (byte b : frame) {
			int c = b & 0xFF;
			if (c == 0x7E || c == 0x7D || c < 0x20) {
				line.write(0x7D);
				c ^= 0x20;
			}
			line.write(c);
		}
		line.write(0x7E);
		out.write(line.toByteArray());
		out.flush();
	}

	/** A control packet of LCP or IPCP: code, id, length, options. */
	static byte[] control(int code, int id, byte[] options) {
		byte[] packet = new byte[4 + options.length];
		packet[0] = (byte) code;
		packet[1] = (byte) id;
		packet[2] = (byte) (packet.length >> 8);
		packet[3] = (byte) packet.length;
		System.arraycopy(options, 0, packet, 4, options.length);
		return packet;
	}

	static void received(int protocol, byte[] packet) throws Exception {
		if (protocol == 0x0021) {
			receivedIp(packet);
			return;
		}
		if (packet.length < 4 || (protocol != 0xC021 && protocol != 0x8021))
			return;
		int code = packet[0] & 0xFF, id = packet[1] & 0xFF;
		byte[] options = Arrays.copyOfRange(packet, 4, packet.length);
		if (protocol == 0xC021 && code == 1) { // LCP configure request: take every option, ask for none
			send(protocol, control(2, id, options));
			send(protocol, control(1, lcpId++, new byte[0]));
		} else if (protocol == 0xC021 && code == 5) { // terminate request: acknowledge and terminate too
			send(protocol, control(6, id, options));
			send(protocol, control(5, lcpId++, new byte[0]));
			System.out.println("link terminated");
		} else if (protocol == 0x8021 && code == 1) { // IPCP: give our address, have the host take 10.0.0.2
			byte[] address = { 3, 6, LOCAL[0], LOCAL[1], LOCAL[2], LOCAL[3] };
			send(protocol, control(1, lcpId++, address));
			boolean ok = options.length >= 6 && options[0] == 3 && Arrays.equals(Arrays.copyOfRange(options, 2, 6), HOST);
			byte[] offer = { 3, 6, HOST[0], HOST[1], HOST[2], HOST[3] };
			send(protocol, ok ? control(2, id, options) : control(3, id, offer));
		}
	}

	static int word(byte[] data, int index) {
		return (data[index] & 0xFF) << 8 | data[index + 1] & 0xFF;
	}

	static int dword(byte[] data, int index) {
		return word(data, index) << 16 | word(data, index + 2);
	}

	/** The ones' complement sum of 16-bit words, an odd last byte padded with zero. */
	static int sum(byte[] data, int offset, int length, int sum) {
		for (int i = 0; i < length; i++)
			sum += (data[offset + i] & 0xFF) << ((i & 1) == 0 ? 8 : 0);
		while (sum >> 16 != 0)
			sum = (sum & 0xFFFF) + (sum >> 16);
		return sum;
	}

	/** The TCP checksum's start: the pseudo header of source, destination, protocol 6 and length. */
	static int pseudo(byte[] source, byte[] destination, int length) {
		byte[] header = new byte[12];
		System.arraycopy(source, 0, header, 0, 4);
		System.arraycopy(destination, 0, header, 4, 4);
		header[9] = 6;
		header[10] = (byte) (length >> 8);
		header[11] = (byte) length;
		return sum(header, 0, 12, 0);
	}

	static void receivedIp(byte[] ip) throws Exception {
		int headerLength = (ip[0] & 0x0F) * 4;
		if (ip.length < 40 || (ip[0] & 0xF0) != 0x40 || ip[9] != 6 || sum(ip, 0, headerLength, 0) != 0xFFFF
				|| !Arrays.equals(Arrays.copyOfRange(ip, 16, 20), LOCAL))
			return;
		int total = Math.min(word(ip, 2), ip.length);
		byte[] tcp = Arrays.copyOfRange(ip, headerLength, total);
		if (word(tcp, 2) != 80 || sum(tcp, 0, tcp.length, pseudo(Arrays.copyOfRange(ip, 12, 16), LOCAL, tcp.length)) != 0xFFFF)
			return;
		int flags = tcp[13], seqNr = dword(tcp, 4), ackNr = dword(tcp, 8);
		byte[] data = Arrays.copyOfRange(tcp, (tcp[12] & 0xF0) >> 2, tcp.length);
		if ((flags & 0x02) != 0) { // SYN: a new connection
			hostPort = word(tcp, 0);
			hostSeq = seqNr + 1;
			seq = 0x1000;
			sent = 0;
			answer = null;
			finSent = false;
			request.reset();
			sendTcp(0x12, null, 0, 0); // SYN|ACK
			seq++;
			return;
		}
		if (word(tcp, 0) != hostPort)
			return;
		if (seqNr == hostSeq && data.length > 0) {
			request.write(data);
			hostSeq += data.length;
			String text = request.toString(StandardCharsets.US_ASCII);
			if (answer == null && text.contains("\r\n\r\n"))
				answer = answer(text.substring(0, text.indexOf("\r\n")));
			sendTcp(0x10, null, 0, 0);
		}
		if ((flags & 0x01) != 0 && seqNr + data.length == hostSeq) { // FIN: acknowledge it
			hostSeq++;
			sendTcp(0x10, null, 0, 0);
			return;
		}
		if (answer != null && (flags & 0x10) != 0 && ackNr == seq && !finSent) { // all sent is acknowledged: the next segment
			int length = Math.min(256, answer.length - sent);
			if (length > 0) {
				sendTcp(0x18, answer, sent, length); // PSH|ACK
				sent += length;
				seq += length;
			} else {
				sendTcp(0x11, null, 0, 0); // FIN|ACK: HTTP/1.0 ends with the close
				seq++;
				finSent = true;
			}
		}
	}

	static byte[] answer(String requestLine) throws Exception {
		String[] parts = requestLine.split(" ");
		Path file = parts.length == 3 && parts[0].equals("GET") ? dir.resolve(parts[1].replaceFirst("^/+", "")) : null;
		boolean found = file != null && Files.isRegularFile(file);
		byte[] body = found ? Files.readAllBytes(file) : "not found\n".getBytes(StandardCharsets.US_ASCII);
		System.out.println(requestLine + " -> " + (found ? 200 : 404) + ", " + body.length + " bytes");
		String header = (found ? "HTTP/1.0 200 OK" : "HTTP/1.0 404 Not Found") + "\r\nContent-Length: " + body.length + "\r\n\r\n";
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		response.write(header.getBytes(StandardCharsets.US_ASCII));
		response.write(body);
		return response.toByteArray();
	}

	static void sendTcp(int flags, byte[] data, int offset, int length) throws Exception {
		byte[] ip = new byte[40 + length];
		ip[0] = 0x45;
		ip[2] = (byte) (ip.length >> 8);
		ip[3] = (byte) ip.length;
		ip[8] = 64;
		ip[9] = 6;
		System.arraycopy(LOCAL, 0, ip, 12, 4);
		System.arraycopy(HOST, 0, ip, 16, 4);
		int check = ~sum(ip, 0, 20, 0);
		ip[10] = (byte) (check >> 8);
		ip[11] = (byte) check;
		ip[20] = 0;
		ip[21] = 80;
		ip[22] = (byte) (hostPort >> 8);
		ip[23] = (byte) hostPort;
		for (int i = 0; i < 4; i++) {
			ip[24 + i] = (byte) (seq >> (24 - 8 * i));
			ip[28 + i] = (byte) (hostSeq >> (24 - 8 * i));
		}
		ip[32] = 0x50;
		ip[33] = (byte) flags;
		ip[34] = 0x04; // window 1024
		if (data != null)
			System.arraycopy(data, offset, ip, 40, length);
		check = ~sum(ip, 20, 20 + length, pseudo(LOCAL, HOST, 20 + length));
		ip[36] = (byte) (check >> 8);
		ip[37] = (byte) check;
		send(0x0021, ip);
	}
}
