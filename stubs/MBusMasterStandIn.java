/*
 * Stand-in for the M-Bus master that polls a controller acting as an M-Bus slave. It is not a
 * device: it plays the master's side of the project's M-Bus frames (destination, source, command,
 * total length, participant, base address, data, CRC-16 low byte first, frames apart by 100 ms of
 * silence) on a raw TCP port of 127.0.0.1 that socat links to a pty:
 *
 *   socat pty,raw,echo=0,link=/tmp/ttyMBus tcp:127.0.0.1:7060
 *
 * Once connected it asks for points 10..12 (read points, 0x33) and for buffer 5 (read buffer,
 * 0x3F). Each answer whose frame and CRC are right is echoed as a write: every point value it got
 * plus one (write point, 0xB1), and the buffer it got in reverse order (write buffer, 0xBF). A
 * frame that is wrong is not answered, and the master prints what it saw.
 *
 * Start: java stubs/MBusMasterStandIn.java [--port 7060] [--seconds 600]
 */

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class MBusMasterStandIn {

	static final int SLAVE = 0x01, MASTER = 0x70;

	public static void main(String[] args) throws Exception {
		int port = 7060;
		long seconds = 600;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--port"))
				port = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("--seconds"))
				seconds = Long.parseLong(args[i + 1]);
		}
		long end = System.currentTimeMillis() + seconds * 1000;
		try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			System.out.println("M-Bus master stand-in ready");
			try (Socket socket = server.accept()) {
				socket.setSoTimeout(500);
				InputStream in = socket.getInputStream();
				OutputStream out = socket.getOutputStream();
				while (System.currentTimeMillis() < end) {
					byte[] points = exchange(in, out, 0x33, new byte[] { 10, 3 });
					if (points != null) {
						for (int i = 0; i + 1 < points.length; i += 2)
							exchange(in, out, 0xB1, new byte[] { points[i], (byte) (points[i + 1] + 1) });
					}
					byte[] buffer = exchange(in, out, 0x3F, new byte[] { 5 });
					if (buffer != null && buffer.length > 0) {
						byte[] reversed = new byte[buffer.length];
						reversed[0] = buffer[0];
						for (int i = 1; i < buffer.length; i++)
							reversed[i] = buffer[buffer.length - i];
						exchange(in, out, 0xBF, reversed);
					}
					Thread.sleep(500);
				}
			}
		}
		System.exit(0);
	}

	static int crc16(byte[] frame, int length) {
		int crc = 0;
		for (int i = 0; i < length; i++) {
			int data = frame[i];
			for (int bit = 0; bit < 8; bit++, data >>= 1)
				crc = ((data ^ crc) & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
		}
		return crc;
	}

	/**
	 * Sends one request and, for a read, waits for the answer; returns the answer's data (with
	 * the write buffer's data bytes XOR 0xAA undone), or null when no right answer came.
	 */
	static byte[] exchange(InputStream in, OutputStream out, int command, byte[] data) throws Exception {
		byte[] frame = new byte[data.length + 8];
		frame[0] = SLAVE;
		frame[1] = MASTER;
		frame[2] = (byte) command;
		frame[3] = (byte) frame.length;
		System.arraycopy(data, 0, frame, 6, data.length);
		if (command == 0xBF)
			for (int i = 7; i < frame.length - 2; i++)
				frame[i] ^= (byte) 0xAA;
		int crc = crc16(frame, frame.length - 2);
		frame[frame.length - 2] = (byte) crc;
		frame[frame.length - 1] = (byte) (crc >> 8);
		Thread.sleep(100);
		out.write(frame);
		out.flush();
		if ((command & 0x80) != 0)
			return null;
		byte[] answer = new byte[64];
		int length = 0;
		try {
			while (length < answer.length && (length < 4 || length < (answer[3] & 0xFF))) {
				int n = in.read(answer, length, answer.length - length);
				if (n < 0)
					break;
				length += n;
			}
		} catch (SocketTimeoutException e) {
		}
		int expected = command == 0x33 ? 0xB3 : 0xBF;
		boolean right = length >= 8 && length == (answer[3] & 0xFF) && (answer[2] & 0xFF) == expected
				&& answer[0] == MASTER && answer[1] == SLAVE
				&& crc16(answer, length - 2) == ((answer[length - 2] & 0xFF) | (answer[length - 1] & 0xFF) << 8);
		System.out.println("answer to 0x" + Integer.toHexString(command) + ": " + (right ? "right" : "wrong") + " "
				+ Arrays.toString(Arrays.copyOf(answer, length)));
		if (!right)
			return null;
		byte[] result = Arrays.copyOfRange(answer, 6, length - 2);
		if (expected == 0xBF)
			for (int i = 1; i < result.length; i++)
				result[i] ^= (byte) 0xAA;
		return result;
	}
}
