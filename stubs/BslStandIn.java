/*
 * Stand-in for the serial bootstrap loader (BSL) of an MSP430 controller. It is not a device: it
 * plays the loader's side of the frames that the project's BslProtocol sends (sync 0x80 answered by
 * 0x90; frames 0x80, command, length twice, address, length, data, XOR checksum of even and odd
 * bytes; 0x90 acknowledges, 0xA0 refuses, 0x80 frames carry read data) on a raw TCP port of
 * 127.0.0.1 that socat links to a pty:
 *
 *   socat pty,raw,echo=0,link=/tmp/ttyBsl tcp:127.0.0.1:7061
 *
 * It keeps a 64 KiB memory image (flash erased to 0xFF). The password is the 32 bytes at 0xFFE0:
 * reading and writing are refused until it is given; a mass erase clears the flash. The chip id
 * F413 and the loader version (--version, default 0110, which asks for the shipped patch) are read
 * at 0x0FF0. Reset lines (DTR/RTS) don't reach a pty, so a reset is not seen.
 *
 * Start: java stubs/BslStandIn.java [--port 7061] [--version 0110] [--seconds 600]
 */

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class BslStandIn {

	static final byte[] memory = new byte[0x10000];
	static boolean unlocked;

	public static void main(String[] args) throws Exception {
		int port = 7061, version = 0x0110;
		long seconds = 600;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--port"))
				port = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("--version"))
				version = Integer.parseInt(args[i + 1], 16);
			else if (args[i].equals("--seconds"))
				seconds = Long.parseLong(args[i + 1]);
		}
		Arrays.fill(memory, 0x1000, 0x10000, (byte) 0xFF);
		memory[0x0FF0] = (byte) 0xF4;
		memory[0x0FF1] = (byte) 0x13;
		memory[0x0FFA] = (byte) (version >> 8);
		memory[0x0FFB] = (byte) version;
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
			System.out.println("BSL stand-in ready");
			try (Socket socket = server.accept()) {
				InputStream in = socket.getInputStream();
				OutputStream out = socket.getOutputStream();
				int rx;
				while ((rx = in.read()) >= 0) {
					if (rx != 0x80)
						continue; // anything but a sync is noise
					out.write(0x90);
					out.flush();
					byte[] frame = new byte[4];
					if (!readFully(in, frame, 0, 4) || (frame[0] & 0xFF) != 0x80 || frame[2] != frame[3])
						continue;
					int rest = (frame[2] & 0xFF) + 2;
					frame = Arrays.copyOf(frame, 4 + rest);
					if (!readFully(in, frame, 4, rest))
						break;
					out.write(checksum(frame, frame.length) == 0 ? answer(frame) : new byte[] { (byte) 0xA0 });
					out.flush();
				}
			}
		}
		System.exit(0);
	}

	static boolean readFully(InputStream in, byte[] buffer, int offset, int length) throws Exception {
		for (int n; length > 0; offset += n, length -= n)
			if ((n = in.read(buffer, offset, length)) < 0)
				return false;
		return true;
	}

	/** XOR of the even bytes in the low byte, of the odd ones in the high byte, both from 0xFF; 0 over a frame with its checksum. */
	static int checksum(byte[] buffer, int length) {
		int low = 0xFF, high = 0xFF;
		for (int i = 0; i < length; i++)
			if ((i & 1) == 0)
				low ^= buffer[i] & 0xFF;
			else
				high ^= buffer[i] & 0xFF;
		return low | high << 8;
	}

	static byte[] answer(byte[] frame) {
		int command = frame[1] & 0xFF;
		int address = (frame[4] & 0xFF) | (frame[5] & 0xFF) << 8;
		int length = (frame[6] & 0xFF) | (frame[7] & 0xFF) << 8;
		byte[] ack = { (byte) 0x90 }, nak = { (byte) 0xA0 };
		switch (command) {
		case 0x10: // password
			unlocked = Arrays.equals(Arrays.copyOfRange(frame, 8, 40), Arrays.copyOfRange(memory, 0xFFE0, 0x10000));
			return unlocked ? ack : nak;
		case 0x12: // write block
			if (!unlocked || address + length > memory.length)
				return nak;
			System.arraycopy(frame, 8, memory, address, length);
			return ack;
		case 0x14: // read block
			if (!unlocked || address + length > memory.length)
				return nak;
			byte[] reply = new byte[6 + length];
			reply[0] = (byte) 0x80;
			reply[2] = reply[3] = (byte) length;
			System.arraycopy(memory, address, reply, 4, length);
			int crc = checksum(reply, 4 + length);
			reply[4 + length] = (byte) crc;
			reply[5 + length] = (byte) (crc >> 8);
			return reply;
		case 0x16: // erase the segment (512 bytes of main flash, 128 of information memory)
			if (!unlocked)
				return nak;
			int size = address >= 0x1100 ? 512 : 128;
			Arrays.fill(memory, address & -size, (address & -size) + size, (byte) 0xFF);
			return ack;
		case 0x18: // mass erase
			Arrays.fill(memory, 0x1100, 0x10000, (byte) 0xFF);
			return ack;
		default: // load PC, erase check, change baud rate
			return unlocked ? ack : nak;
		}
	}
}
