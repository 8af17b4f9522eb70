/*
 * Drives a serial-port boot monitor on an attached controller: it reads and programs flash and
 * parameter memory, resets the device and sets its clock. Calls pass through numbered layers. l1
 * moves single bytes and strips hardware echo, l2 adds break-based reconnect, address sync and
 * CRC-checked framed exchange with retries, l3 wraps each command byte in a frame, and l4 chains
 * commands into operations. The public methods run l2Initialize first, since it sets baud rate,
 * echo mode and flashType. connect must come before any of them, and disconnect releases the port
 * and the log.
 */
package de.elvirix.protocols.rs8000;

import de.elvirix.CorePlugin;
import de.elvirix.ResolUtils;
import de.elvirix.SR;
import de.elvirix.protocols.HexImage;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Keeps one open port, the echo state and a debug log as shared mutable state, so one instance
 * serves one conversation at a time. Every non-public method returns an IStatus instead of
 * throwing, and each caller stops at the first non-OK status.
 */
public class Rs8000Protocol {
	
	/**
	 * Open serial port; null before connect and after disconnect, and every l1 method dereferences
	 * it.
	 */
	SerialPort port;
	/**
	 * Target baud rate; l2Initialize always starts at 9600 and switches to this value only when it
	 * differs.
	 */
	int baudrate;
	
	/**
	 * Protocol address.
	 */
	int address;
	
	/**
	 * Level 1 echo count. Can be -1 if no echo was detected; 0 if echo detection
	 * cannot make any statement; and >0 if the transmitted bytes are echoed by the
	 * hardware.
	 */
	int echoCount;
	
	/**
	 * The flash type.
	 */
	int flashType = FLASHTYPE_UNKNOWN;
	
	/** Unknown flash type. */
	final static int
		FLASHTYPE_UNKNOWN = 0;
	
	/** INTEL flash. */
	final static int
		FLASHTYPE_INTEL = 1;
	
	/** ATMEL flash. */
	final static int
		FLASHTYPE_ATMEL = 2;
	
	/**
	 * Printer writer for logging.
	 */
	PrintWriter debugOut;
	
	/**
	 * Variables used by logTransmit and logReceive.
	 */
	boolean isTransmitting, isReceiving;
	/**
	 * Number of bytes printed on the current TX or RX log line; shared by both directions and
	 * reset whenever a new line starts.
	 */
	int count; 
	
	/**
	 * Indexes into the six-word register arrays that l3Interrupt sends and receives, in the same
	 * order as on the wire.
	 */
	public final static int
		REG_AX = 0,
		REG_BX = 1,
		REG_CX = 2,
		REG_DX = 3,
		REG_SI = 4,
		REG_DI = 5;
	
	/**
	 * Opens the named port with a 500 ms open timeout, then delegates to the SerialPort overload.
	 */
	public void connect(String portName, int baudrate) throws NoSuchPortException, PortInUseException {
		CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);
		SerialPort port = (SerialPort)portId.open("RS8000 protocol", 500);
		connect(port, baudrate);
	}
	
	/**
	 * Stores the port and target baud rate without configuring the line; that happens later in
	 * l1Initialize. The debug log in the user directory is truncated on every connect.
	 */
	public void connect(SerialPort port, int baudrate) {
		this.port = port;
		this.baudrate = baudrate;
		
		try {
			File fileName = new File(CorePlugin.getUserDir(), "Rs8000Protocol.log");
			debugOut = new PrintWriter(new FileWriter(fileName, false));
		} catch (IOException ex) {
			// A log file that cannot be opened only disables logging, because debugOut stays null
			// and every log method checks it.
			ResolUtils.log(ex);
		}
	}
	
	/**
	 * Safe to call repeatedly: each resource is released only while non-null and then nulled.
	 */
	public void disconnect() {
		if (port != null) {
			port.close();
			port = null;
		}
		
		if (debugOut != null) {
			debugOut.flush();
			debugOut.close();
			debugOut = null;
		}
	}
	
	/**
	 * Returns "caller => callee" names from a fresh stack trace, where trace[0] is getMethod
	 * itself. Through logCommand(2)→l2Transceive this yields the l4 (or l2Initialize) method and
	 * the l3 command, such as "l4ReportStatus => l3ReportStatus".
	 */
	String getMethod(int level) {
		try {
			throw new Throwable();
		} catch (Throwable t) {
			StackTraceElement[] trace = t.getStackTrace();
			return trace[level + 2].getMethodName() + " => " + trace[level + 1].getMethodName();
		}
	}
	
	/**
	 * Prints bytes as hex, 16 per line, and starts a new "TX:" line when the direction switches. A
	 * negative value marks a break and prints "BR".
	 */
	void logTransmit(int tx) {
		if (debugOut != null) {
			if (!isTransmitting || count >= 16) {
				isTransmitting = true;
				isReceiving = false;
				debugOut.println();
				debugOut.print("TX: ");
				count = 0;
			} else {
				debugOut.print(" ");
			}
			if (tx < 0) {
				debugOut.print("BR");
			} else {
				debugOut.print(SR.toHexString(tx, 2, false));
			}
			count++;
		}
	}
	
	/**
	 * Mirror of logTransmit for received bytes; a negative value is a read timeout and prints
	 * "TO".
	 */
	void logReceive(int rx) {
		if (debugOut != null) {
			if (!isReceiving || count >= 16) {
				isReceiving = true;
				isTransmitting = false;
				debugOut.println();
				debugOut.print("RX: ");
				count = 0;
			} else {
				debugOut.print(" ");
			}
			if (rx < 0) {
				debugOut.print("TO");
			} else {
				debugOut.print(SR.toHexString(rx, 2, false));
			}
			count++;
		}
	}
	
	/**
	 * Opens a new log block per transceive attempt. Clearing both direction flags forces the next
	 * byte onto a fresh TX or RX line.
	 */
	void logCommand(int retry) {
		if (debugOut != null) {
			debugOut.println();
			debugOut.println();
			debugOut.print(getMethod(2) + ", retry " + retry + ":");
			isReceiving = false;
			isTransmitting = false;
		}
	}
	
    /**
     * Builds an ERROR status with the message looked up by key, logs it both to the plugin log and
     * the debug file, and returns it so callers can assign it to their state.
     */
    IStatus getError(String key, Throwable t) {
    	Status status = new Status(IStatus.ERROR, "de.elvirix.core", 0, SR.getString(this, key), t);
    	ResolUtils.log(status);
    	if (debugOut != null) {
    		debugOut.println(status);
    	}
    	return status;
    }
	
	/**
	 * Each byte sent while echo is active (echoCount >= 0) adds one pending echo for l1Receive to
	 * swallow; with -1 nothing is counted.
	 */
	void l1Transmit(int tx) throws IOException {
		port.getOutputStream().write(tx);
		if (echoCount >= 0) echoCount++;
		// Masking keeps negative Java bytes from being logged as the break marker.
		logTransmit(tx & 0xff);
	}
	
	/**
	 * Loops until it reads a byte that is not a pending echo. After three transmits with echo on,
	 * echoCount is 3, so three reads are discarded and the fourth is returned.
	 */
	int l1Receive() throws IOException {
		for (;;) {
			int rx = port.getInputStream().read();
			logReceive(rx);
			// A timeout means the remaining echoes will never come, so the count is dropped to 0
			// and -1 is returned on the next test.
			if (rx < 0 && echoCount > 0) echoCount = 0;
			if (echoCount <= 0) return rx;
			echoCount--;
		}
	}
	
	/**
	 * A 50 ms break counts as one pending echo like a normal byte, followed by the default 10 ms
	 * pause.
	 */
	void l1Break() {
		port.sendBreak(50);
		logTransmit(-1);
		if (echoCount >= 0) echoCount++;
		l1Sleep(0);
	}
	
	/**
	 * A delay of 0 means the 10 ms default. An interrupt just ends the pause early.
	 */
	void l1Sleep(int delay) {
		try {
			if (delay == 0) delay = 10;
			Thread.sleep(delay);
		} catch (InterruptedException ex) {
		}
	}
	
	/**
	 * Relies on the 50 ms receive timeout set in l1Initialize: reading stops at the first timeout,
	 * and any pending echoes are consumed on the way.
	 */
	void l1Purge() throws IOException {
		while (l1Receive() >= 0) {
		}
	}
	
	/**
	 * Sets 8 data bits, 2 stop bits and no parity, arms the 50 ms read timeout that makes
	 * l1Receive return -1, and then drains stale input.
	 */
	void l1Initialize(int baudrate) throws UnsupportedCommOperationException, IOException {
		port.setSerialPortParams(baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_2, SerialPort.PARITY_NONE);
		port.enableReceiveTimeout(50);
		l1Purge();
	}
	
	IStatus l2Initialize() {
		// start at 9600 baud, send breaks, reconnect, query the status
		// and switch to the configured baudrate
		try {
			l1Initialize(9600);
			// Five breaks precede the first reconnect; after l2Reconnect's purge they leave no
			// bytes behind.
			for (int i = 0; i < 5; i++) {
				l1Break();
			}
			IStatus state = l2Reconnect();
			if (!state.isOK()) return state;
			int status[] = new int[2];
			state = l4ReportStatus(status);
			if (!state.isOK()) return state;
			// High byte 10 or more with low byte below 50 selects ATMEL. Version 0x0A20 (10, 32)
			// gives ATMEL, while 0x0A40 (10, 64) or 0x0920 give INTEL.
			int version = status[1];
			if ((version >> 8) >= 10 && (version & 0x00ff) < 50) {
				flashType = FLASHTYPE_ATMEL;
			} else {
				flashType = FLASHTYPE_INTEL;
			}
			if (baudrate != 9600) {
				// Reuses the first status word as the frequency argument, which saves a second
				// status query.
				state = l4ChangeBaudrate(baudrate, status[0]);
			}
			return state;
		} catch (Exception ex) {
			return getError("errL2Initialize", ex);
		}
	}

	/**
	 * Re-establishes contact: echoCount starts at -1 so the break is not counted. If anything is
	 * read back, the line echoes and echoCount becomes 0, so later transmits are counted and
	 * stripped. Ends by sending the address byte.
	 */
	IStatus l2Reconnect() {
		IStatus state = Status.OK_STATUS;
		try {
			echoCount = -1;
			l1Purge();
			l1Break();
			// detect breaks by echo
			int rx = l1Receive();
			echoCount = rx < 0 ? -1 : 0;
			// purge breaks
			if (rx >= 0) {
				l1Purge();
			}
			// send address
			l1Transmit(address);
		} catch (IOException ex) {
			state = getError("errL2Reconnect", ex);
		}
		return state;
	}
	
	/**
	 * Expects the device to answer the address byte with its bitwise complement; for address 0x01
	 * that is 0xfe. Any other byte or a timeout fails.
	 */
	IStatus l2Synchronize() {
		IStatus state = Status.OK_STATUS;
		try {
			int rx = l1Receive();
			if (rx != ((~address) & 0xff)) {
				state = getError("errL2Synchronize", null);
			}
		} catch (IOException ex) {
			state = getError("errL2Synchronize", ex);
		}
		return state;
	}
	
	/**
	 * One framed exchange. It sends the out length, the data and reads back a CRC, then sends 0
	 * and reads the in length, data and CRC, then sends 0 as acknowledgement. Up to five attempts
	 * are made, and each one after the first begins with l2Reconnect. An IOException ends the
	 * attempts at once.
	 */
	IStatus l2Transceive(byte[] outBuffer, int outIndex, int outLength, byte[] inBuffer, int inIndex, int inLength) {
		IStatus state = null;
		try {
			// try to transceive
			for (int retry = 0; retry < 5; retry++) {
				logCommand(retry);
				state = Status.OK_STATUS;
				// reconnect (after first try)
				if (retry != 0) {
					state = l2Reconnect();
				}
				// synchronize
				if (state.isOK()) {
					state = l2Synchronize();
				}
				// out length
				if (state.isOK()) {
					l1Sleep(0);
					l1Transmit(outLength);
					// CRC is ~length minus every byte, compared in its low 8 bits. For the single
					// byte 0xa0 (signed -96): ~1 = -2, -2 - (-96) = 94 = 0x5e. Sign extension does
					// not change the low 8 bits.
					int crc = ~outLength;
					// out data
					for (int i = 0; state.isOK() && i < outLength; i++) {
						int tx = outBuffer[outIndex + i];
						l1Transmit(tx);
						crc -= tx;
					}
					// out crc
					int rx = l1Receive();
					if (rx != (crc & 0xff)) {
						state = getError("errL2Transceive.OutCrc", null);
					}
				}
				// in length and in data
				if (state.isOK()) {
					l1Sleep(0);
					// This 0 byte is sent even when no reply data is expected. It asks for the
					// reply part of the exchange.
					l1Transmit(0);
					if (inBuffer != null) {
						int rx = l1Receive();
						if (rx != inLength) {
							state = getError("errL2Transceive.InLength", null);
						}
						// The received CRC uses the same rule, seeded with the complement of the
						// length byte the device sent.
						int crc = ~rx;
						for (int i = 0; state.isOK() && i < inLength; i++) {
							rx = l1Receive();
							// A timeout stores -1 here and ends the loop through the state check.
							// The subsequent retry rewrites the whole range.
							inBuffer[inIndex + i] = (byte)rx;
							if (rx < 0) {
								state = getError("errL2Transceive.InTimeout", null);
							}
							crc -= rx;
						}
						// in crc
						if (state.isOK()) {
							rx = l1Receive();
							if (rx != (crc & 0xff)) {
								state = getError("errL2Transceive.InCrc", null);
							}
						}
						if (state.isOK()) {
							l1Sleep(0);
							// Final 0 acknowledges a good reply; it is omitted after a bad reply
							// so the exchange is retried.
							l1Transmit(0);
						}
					}
				}
				// A successful attempt returns at once. Otherwise the last attempt's error status
				// is returned after the loop.
				if (state.isOK()) return state;
			}
		} catch (IOException ex) {
			state = getError("errL2Transceive", ex);
		}
		return state;
	}
	
	/**
	 * Sends only the command byte. The status words are fetched afterwards by l3Transmit, as
	 * l4ReportStatus does.
	 */
	IStatus l3ReportStatus() {
		byte[] outBuffer = new byte[1];
		outBuffer[0] = (byte)0xa0;
		return l2Transceive(outBuffer, 0, outBuffer.length, null, 0, 0);
	}
	
	/**
	 * Requests inLength bytes of reply data; the length is sent as one byte, so only values up to
	 * 255 fit.
	 */
	IStatus l3Transmit(byte[] inBuffer, int inIndex, int inLength) {
		byte[] outBuffer = new byte[2];
		outBuffer[0] = (byte)0xa1;
		outBuffer[1] = (byte)inLength;
		return l2Transceive(outBuffer, 0, outBuffer.length, inBuffer, inIndex, inLength);
	}
	
	/**
	 * Segment and offset go out big-endian, high byte first; l3LoadXiosPar uses the opposite
	 * order.
	 */
	IStatus l3LoadAddress(int segment, int offset) {
		byte[] outBuffer = new byte[5];
		outBuffer[0] = (byte)0xa2;
		outBuffer[1] = (byte)(segment >> 8);
		outBuffer[2] = (byte)segment;
		outBuffer[3] = (byte)(offset >> 8);
		outBuffer[4] = (byte)offset;
		return l2Transceive(outBuffer, 0, outBuffer.length, null, 0, 0);
	}
	
	/**
	 * Reads length bytes from the previously loaded address straight into buffer at index. Callers
	 * keep chunks at or below 254 bytes.
	 */
	IStatus l3ReadString(byte[] buffer, int index, int length) {
		byte[] outBuffer = new byte[2];
		outBuffer[0] = (byte)0xa9;
		outBuffer[1] = (byte)length;
		return l2Transceive(outBuffer, 0, outBuffer.length, buffer, index, length);
	}
	
	/**
	 * Frame is the command byte followed by a copy of the data, so the frame is length + 1 bytes.
	 */
	IStatus l3WriteString(byte[] buffer, int index, int length) {
		byte[] outBuffer = new byte[length + 1];
		outBuffer[0] = (byte)0xaa;
		System.arraycopy(buffer, index, outBuffer, 1, length);
		return l2Transceive(outBuffer, 0, outBuffer.length, null, 0, 0);
	}
	
	IStatus l3ReadBytePort() {
		byte[] outBuffer = new byte[1];
		outBuffer[0] = (byte)0xab;
		return l2Transceive(outBuffer, 0, outBuffer.length, null, 0, 0);
	}
	
	IStatus l3WriteBytePort(int value) {
		byte[] outBuffer = new byte[2];
		outBuffer[0] = (byte)0xac;
		outBuffer[1] = (byte)value;
		return l2Transceive(outBuffer, 0, outBuffer.length, null, 0, 0);
	}
	
	IStatus l3ReadWordPort() {
		byte[] outBuffer = new byte[1];
		outBuffer[0] = (byte)0xad;
		return l2Transceive(outBuffer, 0, outBuffer.length, null, 0, 0);
	}
	
	IStatus l3WriteWordPort(int value) {
		byte[] outBuffer = new byte[3];
		outBuffer[0] = (byte)0xae;
		outBuffer[1] = (byte)(value >> 8);
		outBuffer[2] = (byte)value;
		return l2Transceive(outBuffer, 0, outBuffer.length, null, 0, 0);
	}
	
	IStatus l3StartUserProgram() {
		byte[] outBuffer = new byte[1];
		outBuffer[0] = (byte)0xb0;
		return l2Transceive(outBuffer, 0, outBuffer.length, null, 0, 0);
	}
	
	IStatus l3StopUserProgram() {
		byte[] outBuffer = new byte[1];
		outBuffer[0] = (byte)0xb1;
		return l2Transceive(outBuffer, 0, outBuffer.length, null, 0, 0);
	}
	
	/**
	 * The 16-bit argument goes out high byte first; l4Reset passes 0x0001.
	 */
	IStatus l3MonitorEscape(int data) {
		byte[] outBuffer = new byte[3];
		outBuffer[0] = (byte)0xb3;
		outBuffer[1] = (byte)(data >> 8);
		outBuffer[2] = (byte)data;
		return l2Transceive(outBuffer, 0, outBuffer.length, null, 0, 0);
	}
	
	/**
	 * Frame is command, interrupt number and six 16-bit registers high byte first (2 + 12 = 14
	 * bytes). The 12-byte reply holds the same registers in the same order and overwrites regs on
	 * success.
	 */
	IStatus l3Interrupt(int nr, int[] regs) {
		byte[] outBuffer = new byte[14];
		byte[] inBuffer = new byte[12];
		outBuffer[0] = (byte)0xbb;
		outBuffer[1] = (byte)nr;
		for (int i = 0; i < regs.length; i++) {
			outBuffer[2 + i * 2] = (byte)(regs[i] >> 8);
			outBuffer[3 + i * 2] = (byte)regs[i];
		}
		IStatus state = l2Transceive(outBuffer, 0, outBuffer.length, inBuffer, 0, inBuffer.length);
		if (state.isOK()) {
			for (int i = 0; i < regs.length; i++) {
				regs[i] = ((inBuffer[0 + 2 * i] & 0xff) << 8) | (inBuffer[1 + 2 * i] & 0xff);
			}
			return state;
		}
		return state;
	}
	
	IStatus l3FlashCommand(int command, int data) {
		byte[] outBuffer = new byte[3];
		outBuffer[0] = (byte)0xbc;
		outBuffer[1] = (byte)command;
		outBuffer[2] = (byte)data;
		return l2Transceive(outBuffer, 0, outBuffer.length, null, 0, 0);
	}
	
	/**
	 * Like l3WriteString but with a one-byte reply, which must be 0x80 for success.
	 */
	IStatus l3FlashAutoProg(byte[] buffer, int index, int length) {
		byte[] outBuffer = new byte[length + 1];
		byte[] inBuffer = new byte[1];
		outBuffer[0] = (byte)0xbd;
		System.arraycopy(buffer, index, outBuffer, 1, length);
		IStatus state = l2Transceive(outBuffer, 0, outBuffer.length, inBuffer, 0, inBuffer.length);
		if (state.isOK() && ((inBuffer[0] & 0xff) != 0x80)) {
			state = getError("errL3FlashAutoProg", null);
		}
		return state;
	}
	
	/**
	 * Unlike l3LoadAddress, every word here is sent low byte first, offset before segment, for
	 * start and then stop.
	 */
	IStatus l3LoadXiosPar(int startSegment, int startOffset, int stopSegment, int stopOffset) {
		byte[] outBuffer = new byte[9];
		outBuffer[0] = (byte)0xc1;
		outBuffer[1] = (byte)(startOffset);
		outBuffer[2] = (byte)(startOffset >> 8);
		outBuffer[3] = (byte)(startSegment);
		outBuffer[4] = (byte)(startSegment >> 8);
		outBuffer[5] = (byte)(stopOffset);
		outBuffer[6] = (byte)(stopOffset >> 8);
		outBuffer[7] = (byte)(stopSegment);
		outBuffer[8] = (byte)(stopSegment >> 8);
		return l2Transceive(outBuffer, 0, outBuffer.length, null, 0, 0);
	}
	
	/**
	 * Stores the single reply byte unsigned in status[0]; status is left untouched on failure.
	 */
	IStatus l3ReadParStatus(int[] status) {
		byte[] outBuffer = new byte[1];
		byte[] inBuffer = new byte[1];
		outBuffer[0] = (byte)0xc4;
		IStatus state = l2Transceive(outBuffer, 0, outBuffer.length, inBuffer, 0, inBuffer.length);
		if (state.isOK()) {
			status[0] = inBuffer[0] & 0xff;
		}
		return state;
	}
	
	/**
	 * Two commands in sequence: the status request, then a 4-byte read of two little-endian words.
	 * Bytes 40 1F 20 0A give result[0] = 0x1F40 and result[1] = 0x0A20.
	 */
	IStatus l4ReportStatus(int[] result) {
		IStatus state = l3ReportStatus();
		if (state.isOK()) {
			byte[] buffer = new byte[4];
			state = l3Transmit(buffer, 0, buffer.length);
			if (state.isOK()) {
				result[0] = (buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8);
				result[1] = (buffer[2] & 0xff) | ((buffer[3] & 0xff) << 8);
			}
		}
		return state;
	}
	
	/**
	 * Port addresses are loaded as an offset with segment 0 before the port write command.
	 */
	IStatus l4WriteBytePort(int address, int value) {
		IStatus state = l3LoadAddress(0, address);
		if (state.isOK()) {
			state = l3WriteBytePort(value);
		}
		return state;
	}
	
	IStatus l4WriteWordPort(int address, int value) {
		IStatus state = l3LoadAddress(0, address);
		if (state.isOK()) {
			state = l3WriteWordPort(value);
		}
		return state;
	}
	
	/**
	 * With reinit, waits 5 s before running the full initialization again, breaks and baud switch
	 * included.
	 */
	IStatus l4Reset(boolean reinit) {
		IStatus state = l3MonitorEscape(0x0001);
		if (state.isOK() && reinit) {
			l1Sleep(5000);
			state = l2Initialize();
		}
		return state;
	}
	
	IStatus l4FlashVppOn() {
		return l4WriteBytePort(0x0201, 0x00);
	}
	
	IStatus l4FlashVppOff() {
		return l4WriteBytePort(0x0200, 0x00);
	}
	
	IStatus l4ChangeBaudrate(int baudrate) {
		int status[] = new int[2];
		IStatus state = l4ReportStatus(status);
		if (state.isOK()) {
			state = l4ChangeBaudrate(baudrate, status[0]);
		}
		return state;
	}
	
	/**
	 * The divider is frequency*1000/baudrate/8 - 1 with bit 15 set. Frequency 16000 at 19200 baud
	 * gives 833/8 = 104, minus 1 is 103, so 0x8067 is written. The host switches its own rate 200
	 * ms later and then reconnects.
	 */
	IStatus l4ChangeBaudrate(int baudrate, int frequency) {
		IStatus state;
		try {
			// Integer division truncates at each step, so the rate actually reached can differ
			// slightly from the one requested.
			int divider = ((frequency * 1000) / baudrate / 8) - 1;
			divider = 0x8000 |  divider;
			state = l4WriteWordPort(0xff70, divider);
			if (state.isOK()) {
				l1Sleep(200);
				l1Initialize(baudrate);
			}
			if (state.isOK()) {
				state = l2Reconnect();
			}
		} catch (Exception ex) {
			state = getError("errL4ChangeBaudrate", ex);
		}
		return state;
	}
	
	/**
	 * Loads the address, sends flash command 0x20/0xd0 and reads 4 status bytes. The first two
	 * must both be 0x80.
	 */
	IStatus l4FlashErase(int segment, int offset) {
		IStatus state = l3LoadAddress(segment, offset);
		if (state.isOK()) {
			state = l3FlashCommand(0x20, 0xd0);
		}
		if (state.isOK()) {
			byte[] buffer = new byte[4];
			state = l3Transmit(buffer, 0, buffer.length);
			if (state.isOK() && ((buffer[0] & 0xff) != 0x80 || (buffer[1] & 0xff) != 0x80)) {
				state = getError("errL4FlashErase", null);
			}
		}
		return state;
	}
	
	/**
	 * Writes in chunks of at most 254 bytes, so 600 bytes go as 254, 254 and 92. Below linear
	 * 0x80000 it uses a plain string write, above it flash auto-programming. Each chunk gets up to
	 * five tries, and the counter resets after every chunk that succeeds.
	 */
	IStatus l4ProgramAndVerifyBuffer(int segment, int offset, byte[] buffer, int index, int length, boolean verify) {
		IStatus state = null;
		boolean isData = HexImage.getLinearAddress(segment, offset) < 0x80000;
		int pointer = 0;
		byte[] verifyBuffer = new byte[254];
		
		int retry = 0;
		
		while (pointer < length && ++retry <= 5) {
			// The address is reloaded only at the start or after a failure. After a success the
			// next chunk follows at the address the device holds after the previous transfer.
			if (state == null || !state.isOK()) {
				state = l3LoadAddress(segment, offset + pointer);
			}
			int partLength = Math.min(length - pointer, verifyBuffer.length);
			
			// program
			if (state.isOK()) {
				if (isData) {
					state = l3WriteString(buffer, index + pointer, partLength);
				} else {
					state = l3FlashAutoProg(buffer, index + pointer, partLength);
				}
			}
			
			// verify
			if (verify) {
				if (state.isOK()) {
					// Verification reloads the chunk start and reads it back, then compares byte
					// by byte; a mismatch counts as a failed try for that chunk.
					state = l3LoadAddress(segment, offset + pointer);
				}
				if (state.isOK()) {
					state = l3ReadString(verifyBuffer, 0, partLength);
				}
				for (int i = 0; state.isOK() && i < partLength; i++) {
					if (buffer[index + pointer + i] != verifyBuffer[i]) {
						state = getError("l4ProgramAndVerifyBuffer", null);
					}
				}
			}
			
			// retry test
			if (state.isOK()) {
				pointer += partLength;
				retry = 0;
			}
		}
		
		return state;
	}
	
	/**
	 * The first interrupt call fills the date registers and the second the time registers; the
	 * reply is only used when both succeed. Returns null on any failure.
	 */
	Calendar l4GetDateTime() {
		int regsDate[] = new int[6];
		int regsTime[] = new int[6];
		
		regsDate[REG_AX] = 0x2a00;
		regsTime[REG_AX] = 0x2c00;
		
		IStatus state = l3Interrupt(0x21, regsDate);

		if (state.isOK()) {
			state = l3Interrupt(0x21, regsTime);
		}
		
		Calendar calendar = null;
		if (state.isOK()) {
			calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, regsDate[REG_CX]);
			// Calendar months are zero-based, so DX = 0x0C1F (month 12, day 31) becomes MONTH 11
			// and DAY_OF_MONTH 31.
			calendar.set(Calendar.MONTH, (regsDate[REG_DX] >> 8) - 1);
			calendar.set(Calendar.DAY_OF_MONTH, regsDate[REG_DX] & 0xff);
			calendar.set(Calendar.HOUR_OF_DAY, regsTime[REG_CX] >> 8);
			calendar.set(Calendar.MINUTE, regsTime[REG_CX] & 0xff);
			calendar.set(Calendar.SECOND, regsTime[REG_DX] >> 8);
		}
		
		return calendar;
	}
	
	/**
	 * Inverse packing of l4GetDateTime, taken from the host's Calendar. The hour and minute share
	 * CX, and the second goes into the high byte of DX.
	 */
	IStatus l4SetDateTime(Calendar calendar) {
		int regsDate[] = new int[6];
		int regsTime[] = new int[6];
		
		regsDate[REG_AX] = 0x2b00;
		regsDate[REG_CX] = calendar.get(Calendar.YEAR); 
		regsDate[REG_DX] = ((calendar.get(Calendar.MONTH) + 1) << 8) | calendar.get(Calendar.DAY_OF_MONTH);
		regsTime[REG_AX] = 0x2d00;
		regsTime[REG_CX] = (calendar.get(Calendar.HOUR_OF_DAY) << 8) | calendar.get(Calendar.MINUTE);
		regsTime[REG_DX] = calendar.get(Calendar.SECOND) << 8;
		
		IStatus state = l3Interrupt(0x21, regsDate);
		
		if (state.isOK()) {
			state = l3Interrupt(0x21, regsTime);
		}
		
		// Both interrupts must return 0 in the low byte of AX, or the date/time is reported as
		// rejected.
		if (state.isOK() && ((regsDate[REG_AX] & 0xff) != 0x00 || (regsTime[REG_AX] & 0xff) != 0x00)) {
			state = getError("errL4SetDateTime", null);
		}
		
		return state;
	}
	
	/**
	 * Reads in chunks of at most 254 bytes with up to five tries per chunk, like
	 * l4ProgramAndVerifyBuffer. A zero length reads nothing and returns OK.
	 */
	IStatus l4ReadBuffer(int segment, int offset, byte[] buffer, int index, int length) {
		int pointer = 0;
		int retry = 0;
		IStatus state = null;
		while (pointer < length && ++retry <= 5) {
			int partLength = Math.min(length - pointer, 254);
			
			// read
			if (state == null || !state.isOK()) {
				state = l3LoadAddress(segment, offset + pointer);
			}
			if (state.isOK()) {
				state = l3ReadString(buffer, index + pointer, partLength);
			}
			
			// retry test
			if (state.isOK()) {
				retry = 0;
				pointer += partLength;
			}
		}
		
		if (state == null) {
			state = Status.OK_STATUS;
		}
		return state;
	}
	
	/**
	 * In-memory form of the 32-byte info record read and written at segment 0xf7fc. Every field
	 * defaults to 0xffff, the value a fully 0xff record decodes to.
	 */
	static class InfoSegment {
		
		String name = "";

		int codeStartOffset = 0xffff;
		int codeStartSegment = 0xffff;
		int codeStopOffset = 0xffff;
		int codeStopSegment = 0xffff;
		int dataStartOffset = 0xffff;
		int dataStartSegment = 0xffff;
		int dataStopOffset = 0xffff;
		int dataStopSegment = 0xffff;
		
		public InfoSegment() {
		}

		/**
		 * Reduces a path to an 8-character upper-case name: "/tmp/regler.hex" becomes "REGLER  ",
		 * and a longer base name is cut to 8 characters. A null name gives "UNKNOWN ".
		 */
		static String getNameFromFile(String name) {
			if (name == null) {
				name = "UNKNOWN ";
			}
			int index = name.lastIndexOf(File.separator);
			if (index >= 0) {
				name = name.substring(index + 1);
			}
			index = name.indexOf('.');
			if (index >= 0) {
				name = name.substring(0, index);
			}
			while (name.length() < 8){
				name = name + ' ';
			}
			if (name.length() > 8) {
				name = name.substring(0, 8);
			}
			name = name.toUpperCase();
			return name;
		}
		
	}
	
	/**
	 * Only the low 7 bits of the status byte decide; bit 7 is ignored.
	 */
	IStatus l4ReadParStatus() {
		int status[] = new int[1];
		IStatus state = l3ReadParStatus(status);
		if (state.isOK() && (status[0] & 0x7f) != 0) {
			state = getError("errL4ReadParStatus", null);
		}
		return state;
	}
	
	/**
	 * Reads the record at offset 0x0000 for XIOS or 0x0020 otherwise. Bytes 0–7 are the ASCII name
	 * and bytes 8–23 eight little-endian words; the remaining bytes are ignored.
	 */
	IStatus l4ReadInfoSeg(InfoSegment infoSeg, boolean isXios) {
		IStatus state;
		try {
			byte[] buffer = new byte[32];
			state = l4ReadBuffer(0xf7fc, isXios ? 0x0000 : 0x0020, buffer, 0, buffer.length);
			if (state.isOK()) {
				infoSeg.name = new String(buffer, 0, 8, "ASCII");
				infoSeg.codeStartOffset = (buffer[ 8] & 0xff) | ((buffer[ 9] & 0xff) << 8);
				infoSeg.codeStartSegment = (buffer[10] & 0xff) | ((buffer[11] & 0xff) << 8);
				infoSeg.codeStopOffset = (buffer[12] & 0xff) | ((buffer[13] & 0xff) << 8);
				infoSeg.codeStopSegment = (buffer[14] & 0xff) | ((buffer[15] & 0xff) << 8);
				infoSeg.dataStartOffset = (buffer[16] & 0xff) | ((buffer[17] & 0xff) << 8);
				infoSeg.dataStartSegment = (buffer[18] & 0xff) | ((buffer[19] & 0xff) << 8);
				infoSeg.dataStopOffset = (buffer[20] & 0xff) | ((buffer[21] & 0xff) << 8);
				infoSeg.dataStopSegment = (buffer[22] & 0xff) | ((buffer[23] & 0xff) << 8);
			}
		} catch (UnsupportedEncodingException ex) {
			state = getError("errL4ReadInfoSeg", ex);
		}
		return state;
	}
	
	/**
	 * A null infoSeg writes a record of all 0xff, which clears it. Otherwise the name is padded
	 * with spaces to 8 bytes, the words are stored little-endian, bytes 24–28 stay 0xff and bytes
	 * 29–31 get fixed marker values. The record is written without verification.
	 */
	IStatus l4ProgramInfoSeg(InfoSegment infoSeg, boolean isXios) {
		IStatus state;
		try {
			byte[] buffer = new byte[32];

			for (int i = 0; i < buffer.length; i++) {
				buffer[i] = (byte)0xff;
			}

			if (infoSeg != null) {
				byte name[] = infoSeg.name.getBytes("ASCII");
				for (int i = 0; i < name.length; i++) {
					buffer[i] = name[i];
				}
				for (int i = name.length; i < 8; i++) {
					buffer[i] = (byte)0x20;
				}
				
				buffer[ 8] = (byte)infoSeg.codeStartOffset;
				buffer[ 9] = (byte)(infoSeg.codeStartOffset >> 8);
				buffer[10] = (byte)infoSeg.codeStartSegment;
				buffer[11] = (byte)(infoSeg.codeStartSegment >> 8);
				buffer[12] = (byte)infoSeg.codeStopOffset;
				buffer[13] = (byte)(infoSeg.codeStopOffset >> 8);
				buffer[14] = (byte)infoSeg.codeStopSegment;
				buffer[15] = (byte)(infoSeg.codeStopSegment >> 8);
				buffer[16] = (byte)infoSeg.dataStartOffset;
				buffer[17] = (byte)(infoSeg.dataStartOffset >> 8);
				buffer[18] = (byte)infoSeg.dataStartSegment;
				buffer[19] = (byte)(infoSeg.dataStartSegment >> 8);
				buffer[20] = (byte)infoSeg.dataStopOffset;
				buffer[21] = (byte)(infoSeg.dataStopOffset >> 8);
				buffer[22] = (byte)infoSeg.dataStopSegment;
				buffer[23] = (byte)(infoSeg.dataStopSegment >> 8);
					
				buffer[29] = (byte)0xff;
				buffer[30] = (byte)0xa5;
				buffer[31] = (byte)0xa5;
			}
			state = l4ProgramAndVerifyBuffer(0xf7fc, isXios ? 0x0000 : 0x0020, buffer, 0, buffer.length, false);
		} catch (UnsupportedEncodingException ex) {
			state = getError("errL4ProgramInfoSeg", ex);
		}
		return state;
	}
	
	/**
	 * Computes byte offsets of the parameter block's sub-tables from its contents. Every offset is
	 * an index into buffer, which the get/set methods read and modify in place.
	 */
	static class ParamBlock {
		
		int segment;
		int offset;

		byte[] buffer;
		
		int internalSensorTypeCount;
		int internalSensorTypeOffset;
		int internalSensorTableOffset;
		
		int busSensorTypeOffset;
		int busSensorTableOffset;
		
		int internalRelaisTypeOffset;
		int busRelaisTypeOffset;
		int busRelaisTableOffset;

		/**
		 * Counts leading bytes up to the first 0xff (-1 as a signed byte), then steps over
		 * fixed-size tables. With 3 leading bytes: types at 4, internal table 85, bus sensor types
		 * 261, bus sensor table 279, internal relais 759, bus relais types 777, bus relais table
		 * 795.
		 */
		void set(int segment, int offset, byte[] buffer) {
			this.segment = segment;
			this.offset = offset;
			this.buffer = buffer;
			int i;
			// internal sensor count
			for (i = 0; buffer[i] != -1; i++) {
			}
			internalSensorTypeCount = i;
			// internal sensor types
			internalSensorTypeOffset = ++i;
			i += internalSensorTypeCount * 27;
			// internal sensors table
			internalSensorTableOffset = i;
			i += 16 * 11;
			// bus sensor types
			busSensorTypeOffset = i;
			i += 0x12;
			// bus sensors table
			busSensorTableOffset = i;
			i += 16 * 30;
			// internal relais type
			internalRelaisTypeOffset = i;
			i += 0x12;
			// bus relais type
			busRelaisTypeOffset = i;
			i += 0x12;
			// bus relais table
			busRelaisTableOffset = i;
		}	
		
		/**
		 * Each type entry is 27 bytes long with the type id in its first byte. The scan continues
		 * to the end, so the last matching entry wins, and -1 means no match.
		 */
		int getInternalSensorTypeOffset(int type) {
			int result = -1;
			for (int i = 0; i < internalSensorTypeCount; i++) {
				int offset = internalSensorTypeOffset + i * 27;
				if (buffer[offset] == type) {
					result = offset;
				}
			}
			return result;
		}
		
		int getInternalSensorTableOffset(int nr) {
			return internalSensorTableOffset + nr * 11;
		}
		
		/**
		 * Copies the first 11 bytes of the matching type entry into slot nr of the internal sensor
		 * table, whose slots are 11 bytes each.
		 */
		void setInternalSensor(int nr, int type, int par0) {
			int typeOffset = getInternalSensorTypeOffset(type);
			int tableOffset = getInternalSensorTableOffset(nr);
			System.arraycopy(buffer, typeOffset, buffer, tableOffset, 11);
		}
		
		void setBusSensor(int nr, int addr) {
		}
		
	}
	
	/**
	 * Uses the XIOS info record's data range to size the read. The length is the difference of the
	 * two linear addresses, so the stop address is exclusive.
	 */
	IStatus l4ReadParamBlock(ParamBlock block) {
		InfoSegment infoSeg = new InfoSegment();
		IStatus state = l4ReadInfoSeg(infoSeg, true);
		if (state.isOK()) {
			int start = HexImage.getLinearAddress(infoSeg.dataStartSegment, infoSeg.dataStartOffset);
			int stop = HexImage.getLinearAddress(infoSeg.dataStopSegment, infoSeg.dataStopOffset);
			byte[] buffer = new byte[stop - start];
			state = l4ReadBuffer(infoSeg.dataStartSegment, infoSeg.dataStartOffset, buffer, 0, buffer.length);
			if (state.isOK()) {
				block.set(infoSeg.dataStartSegment, infoSeg.dataStartOffset, buffer);
			}
		}
		return state;
	}
	
	/**
	 * Writes the block at a segment lowered by 0xe800, then sends the inclusive range with
	 * l3LoadXiosPar. After 200 ms it checks the device's parameter status.
	 */
	IStatus l4ProgramParamBlock(ParamBlock block) {
		int substSegment = block.segment - 0xe800;
		int startOffset = block.offset;
		int length = block.buffer.length;
		int endOffset = startOffset + length - 1;
		IStatus state = l4ProgramAndVerifyBuffer(substSegment, startOffset, block.buffer, 0, length, /* verify */ false);
		if (state.isOK()) {
			state = l3LoadXiosPar(substSegment, startOffset, substSegment, endOffset);
		}
		if (state.isOK()) {
			l1Sleep(200);
			state = l4ReadParStatus();
		}
		return state;
	}

	/**
	 * Only the info record is read into infoSeg; the image argument is left as passed.
	 */
	public IStatus readImage(HexImage image, InfoSegment infoSeg, boolean isXios) {
		return l4ReadInfoSeg(infoSeg, isXios);
	}
	
	/**
	 * Order matters: initialize, stop the user program, raise Vpp, and on ATMEL clear the info
	 * record first. Next come the image segments, then the info record built from the ranges
	 * actually written, and finally Vpp off. A failure or a cancel at any step skips everything
	 * after it.
	 */
	public IStatus programAndVerify(HexImage image, String name, boolean isXios, boolean verify, IProgressMonitor monitor) {
		if (monitor != null) monitor.subTask(SR.getString(this, "initializing"));
		IStatus state = l2Initialize();
		if (state.isOK()) {
			state = l3StopUserProgram();
		}
		if (state.isOK()) {
			state = l4FlashVppOn();
		}
		if (state.isOK() && flashType == FLASHTYPE_ATMEL) {
			if (monitor != null) monitor.subTask(SR.getString(this, "erasingInfoSegment"));
			state = l4ProgramInfoSeg(null, isXios);
		}
		if (image != null) {
			int minCodeAddress = -1;
			int maxCodeAddress = 0;
			int minDataAddress = -1;
			int maxDataAddress = 0;

			for (int i = 0; state.isOK() && i < image.getCount(); i++) {
				int segment = image.getSegment(i);
				int startOffset = image.getOffset(i);
				byte[] data = image.getBuffer(i);
				int size = data.length;
				int endOffset = startOffset + size - 1;
				
				int startAddress = HexImage.getLongAddress(segment, startOffset);
				int endAddress = HexImage.getLongAddress(segment, endOffset);
				
				// Segments below linear 0xf8000 are code and go through the chunked writer. The
				// rest are parameter blocks, written with Vpp off and then raised again.
				if (HexImage.getLinearAddress(startAddress) < 0xf8000) {
					if (monitor != null) monitor.subTask(SR.getString(this, "programmingCode"));
					if (HexImage.getLinearAddress(startAddress) < HexImage.getLinearAddress(minCodeAddress)) {
						minCodeAddress = startAddress;
					}
					if (HexImage.getLinearAddress(endAddress) > HexImage.getLinearAddress(maxCodeAddress)) {
						maxCodeAddress = endAddress;
					}
					state = l4ProgramAndVerifyBuffer(segment, startOffset, data, 0, size, verify);
				} else {
					if (monitor != null) monitor.subTask(SR.getString(this, "programmingData"));
					if (HexImage.getLinearAddress(startAddress) < HexImage.getLinearAddress(minDataAddress)) {
						minDataAddress = startAddress;
					}
					if (HexImage.getLinearAddress(endAddress) > HexImage.getLinearAddress(maxDataAddress)) {
						maxDataAddress = endAddress;
					}
					state = l4FlashVppOff();
					if (state.isOK()) {
						ParamBlock block = new ParamBlock();
						block.set(segment, startOffset, data);
						state = l4ProgramParamBlock(block);
					}
					if (state.isOK()) {
						state = l4FlashVppOn();
					}
				}
				// Cancellation is checked only after a segment has finished, so a segment in
				// progress always completes.
				if (state.isOK() && monitor != null && monitor.isCanceled()) {
					state = Status.CANCEL_STATUS;
				}
			}
			
			if (state.isOK()) {
				if (monitor != null) monitor.subTask(SR.getString(this, "programmingInfoSegment"));

				InfoSegment infoSegment = new InfoSegment();
				if (name == null) {
					name = image.getFileName();
				}
				infoSegment.name = InfoSegment.getNameFromFile(name);
				// A range whose maximum is still 0 had no segment of that kind, so its info fields
				// keep the 0xffff defaults.
				if (maxCodeAddress != 0) {
					infoSegment.codeStartOffset = minCodeAddress & 0xffff;
					infoSegment.codeStartSegment = (minCodeAddress >> 16) & 0xffff;
					infoSegment.codeStopOffset = maxCodeAddress & 0xffff;
					infoSegment.codeStopSegment = (maxCodeAddress >> 16) & 0xffff;
				}
				if (maxDataAddress != 0) {
					infoSegment.dataStartOffset = minDataAddress & 0xffff;
					infoSegment.dataStartSegment = (minDataAddress >> 16) & 0xffff;
					infoSegment.dataStopOffset = maxDataAddress & 0xffff;
					infoSegment.dataStopSegment = (maxDataAddress >> 16) & 0xffff;
				}
				state = l4ProgramInfoSeg(infoSegment, isXios);
			}
		}
		if (state.isOK()) {
			if (monitor != null) monitor.subTask(SR.getString(this, "finishing"));
			state = l4FlashVppOff();
		}
		return state;
	}
	
	/**
	 * Stops the user program before sending the reset escape. No reinitialization follows, because
	 * the port is typically disconnected next.
	 */
	public IStatus reset(IProgressMonitor monitor) {
		if (monitor != null) monitor.subTask(SR.getString(this, "initializing"));
		IStatus state = l2Initialize();
		if (state.isOK()) {
			state = l3StopUserProgram();
		}
		if (state.isOK()) {
			if (monitor != null) monitor.subTask(SR.getString(this, "resetting"));
			state = l4Reset(false);
		}
		return state;
	}
	
	/**
	 * Sets the device clock to the host's current local time, then restarts the user program that
	 * initialization had stopped.
	 */
	public IStatus setDateTime(IProgressMonitor monitor) {
		if (monitor != null) monitor.subTask(SR.getString(this, "initializing"));
		IStatus state = l2Initialize();
		if (state.isOK()) {
			state = l3StopUserProgram();
		}
		if (state.isOK()) {
			if (monitor != null) monitor.subTask(SR.getString(this, "settingDateAndTime"));
			state = l4SetDateTime(Calendar.getInstance());
		}
		if (state.isOK()) {
			if (monitor != null) monitor.subTask(SR.getString(this, "finishing"));
			state = l3StartUserProgram();
		}
		return state;
	}
	
}
