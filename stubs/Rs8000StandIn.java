/*
 * Stand-in for the loader and XIOS of an 80C186 controller, as the project's Rs8000Protocol drives
 * them. It is not a device: it plays the device's side of the link on a raw TCP port of 127.0.0.1
 * that socat links to a pty:
 *
 *   socat pty,raw,echo=0,link=/tmp/ttyRs8000 tcp:127.0.0.1:7062
 *
 * Each exchange: the address (0) answered by its one's complement, a length and the command bytes
 * answered by the checksum (complement of the length minus every byte); for commands with an
 * answer, a zero byte asks for its length, data and checksum. The host's next zero byte is the
 * address of the next exchange. Breaks and baud rates don't reach a pty, and the line doesn't echo:
 * a zero where a length is due is taken as the address that the host sends again after a break.
 *
 * It keeps 1 MiB of memory: RAM below 0x80000, flash above (erased to 0xFF), written by flash
 * auto-programming only while Vpp is on. The status report gives the clock frequency (20000 kHz)
 * and the loader version (--version, default 0A20); the XIOS copies a parameter block from RAM to
 * 0xE8000 higher; INT 21h gets and sets the date and time of a clock of its own, which starts at
 * 2000-01-01 00:00.
 *
 * Start: java stubs/Rs8000StandIn.java [--port 7062] [--version 0a20] [--seconds 600]
 */

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;

public class Rs8000StandIn {

	static final byte[] memory = new byte[0x100000];
	static byte[] transmit = new byte[0];
	static int pointer, parStatus;
	static boolean vpp;
	static Duration clock = Duration.between(LocalDateTime.now(), LocalDateTime.of(2000, 1, 1, 0, 0)); // not yet set

	public static void main(String[] args) throws Exception {
		int port = 7062, version = 0x0a20;
		long seconds = 600;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--port"))
				port = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("--version"))
				version = Integer.parseInt(args[i + 1], 16);
			else if (args[i].equals("--seconds"))
				seconds = Long.parseLong(args[i + 1]);
		}
		Arrays.fill(memory, 0x80000, memory.length, (byte) 0xFF);
		int frequency = 20000;
		byte[] status = { (byte) frequency, (byte) (frequency >> 8), (byte) version, (byte) (version >> 8) };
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
			System.out.println("RS8000 stand-in ready");
			try (Socket socket = server.accept()) {
				InputStream in = socket.getInputStream();
				OutputStream out = socket.getOutputStream();
				int rx;
				while ((rx = in.read()) >= 0) {
					if (rx != 0)
						continue; // not this device's address
					int length = 0;
					while (length == 0) { // a zero for the length is the address again, sent after a break
						out.write(0xFF);
						out.flush();
						length = in.read();
					}
					byte[] command = in.readNBytes(Math.max(length, 0));
					if (length <= 0 || command.length < length)
						continue;
					out.write(checksum(length, command));
					out.flush();
					if ((command[0] & 0xFF) == 0xA0)
						transmit = status;
					byte[] answer = answer(command);
					if (answer != null && in.read() == 0) { // the host asks for the answer
						out.write(answer.length);
						out.write(answer);
						out.write(checksum(answer.length, answer));
						out.flush();
					}
				}
			}
		}
		System.exit(0);
	}

	static int checksum(int length, byte[] data) {
		int crc = ~length;
		for (byte b : data)
			crc -= b & 0xFF;
		return crc & 0xFF;
	}

	static int word(byte[] data, int index) {
		return (data[index] & 0xFF) << 8 | data[index + 1] & 0xFF;
	}

	static int littleWord(byte[] data, int index) {
		return data[index] & 0xFF | (data[index + 1] & 0xFF) << 8;
	}

	/** Carries out a command; returns its answer, or null for a command without one. */
	static byte[] answer(byte[] command) {
		switch (command[0] & 0xFF) {
		case 0xA1: // transmit what the last command left
			return Arrays.copyOf(transmit, command[1] & 0xFF);
		case 0xA2: // load address: segment, offset
			pointer = (word(command, 1) << 4) + word(command, 3);
			return null;
		case 0xA9: { // read string
			int length = command[1] & 0xFF;
			pointer += length;
			return Arrays.copyOfRange(memory, pointer - length, pointer);
		}
		case 0xAA: // write string into RAM
			if (pointer + command.length - 1 <= 0x80000)
				System.arraycopy(command, 1, memory, pointer, command.length - 1);
			pointer += command.length - 1;
			return null;
		case 0xAC: // write byte port: 0x201 switches Vpp on, 0x200 off
			if (pointer == 0x201 || pointer == 0x200)
				vpp = pointer == 0x201;
			return null;
		case 0xB3: // monitor escape 1: reset
			if (word(command, 1) == 1) {
				vpp = false;
				System.out.println("reset");
			}
			return null;
		case 0xBB: // interrupt
			return interrupt(command[1] & 0xFF, command);
		case 0xBD: { // flash auto-programming
			int length = command.length - 1;
			boolean ok = vpp && pointer >= 0x80000 && pointer + length <= memory.length;
			if (ok)
				System.arraycopy(command, 1, memory, pointer, length);
			pointer += length;
			return new byte[] { (byte) (ok ? 0x80 : 0x00) };
		}
		case 0xC1: { // XIOS: program the parameter block from RAM, 0xE8000 higher
			int start = (littleWord(command, 3) << 4) + littleWord(command, 1);
			int stop = (littleWord(command, 7) << 4) + littleWord(command, 5);
			parStatus = stop < start || stop + 0xE8000 >= memory.length || vpp ? 0x01 : 0x00;
			if (parStatus == 0)
				System.arraycopy(memory, start, memory, start + 0xE8000, stop - start + 1);
			return null;
		}
		case 0xC4:
			return new byte[] { (byte) parStatus };
		default: // port reads and word writes (the baud rate divider), flash commands, start and stop of the user program
			return null;
		}
	}

	/** INT 21h on the registers AX, BX, CX, DX, SI, DI: get or set the date (2A, 2B) and time (2C, 2D). */
	static byte[] interrupt(int number, byte[] command) {
		int[] regs = new int[6];
		for (int i = 0; i < 6; i++)
			regs[i] = word(command, 2 + i * 2);
		LocalDateTime now = LocalDateTime.now().plus(clock);
		int ah = regs[0] >> 8;
		if (number == 0x21 && ah == 0x2A) {
			regs[2] = now.getYear();
			regs[3] = now.getMonthValue() << 8 | now.getDayOfMonth();
		} else if (number == 0x21 && ah == 0x2C) {
			regs[2] = now.getHour() << 8 | now.getMinute();
			regs[3] = now.getSecond() << 8;
		} else if (number == 0x21 && (ah == 0x2B || ah == 0x2D)) {
			try {
				LocalDateTime set = ah == 0x2B
						? LocalDate.of(regs[2], regs[3] >> 8, regs[3] & 0xFF).atTime(now.toLocalTime())
						: now.toLocalDate().atTime(LocalTime.of(regs[2] >> 8, regs[2] & 0xFF, regs[3] >> 8));
				clock = clock.plus(Duration.between(now, set));
				regs[0] &= 0xFF00;
			} catch (java.time.DateTimeException e) {
				regs[0] |= 0x00FF;
			}
		}
		byte[] answer = new byte[12];
		for (int i = 0; i < 6; i++) {
			answer[i * 2] = (byte) (regs[i] >> 8);
			answer[i * 2 + 1] = (byte) regs[i];
		}
		return answer;
	}
}
