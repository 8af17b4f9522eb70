package de.elvirix.protocols.bsl;

import de.elvirix.ResolUtils;
import de.elvirix.SR;
import de.elvirix.protocols.HexImage;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * BSL protocol implementation for RESOL controllers. Usage: create a BslProtocol instance and call connect(); then
 * you can execute any of the programming/reading methods.
 */
public class BslProtocol {

	/** identifier for the plugin */
	static final String ID_PLUGIN = "de.elvirix.core";
	/** patch image that is loaded if the BSL version is 1.10 */
	static HexImage imagePatch110;
	/** BSL image that is loaded if a MSP430F149 is detected */
	static HexImage imageBslF149;
	static {
		try {
			// load Patch.txt
			InputStream is = BslProtocol.class.getResourceAsStream("Patch.txt");
			// If loading throws, the remaining images stay null; a null image means that patch is
			// never applied.
			imagePatch110 = HexImage.fromStream(is);
			is.close();
			// load BL_150S_14x.txt
			is = BslProtocol.class.getResourceAsStream("BL_150S_14x.txt");
			imageBslF149 = HexImage.fromStream(is);
			is.close();

		} catch (IOException ex) {
		}
	}
	/** serial port used for communication */
	SerialPort port;
	/** baudrate to set (after the BSL is prepared) */
	int baudrate;
	/** whether the patch is currently running on the device */
	boolean isPatched;
	/** BSL version that is currently running on the device */
	int version;

	/** command code: TX password */
	static final int CMD_TX_PASSWORD = 0x10;
	/** command code: TX block */
	static final int CMD_TX_BLOCK = 0x12;
	/** command code: RX block */
	static final int CMD_RX_BLOCK = 0x14;
	/** command code: erase segment */
	static final int CMD_ERASE_SEGMENT = 0x16;
	/** command code: mass erase */
	static final int CMD_MASS_ERASE = 0x18;
	/** command code: load PC */
	static final int CMD_LOAD_PC = 0x1a;
	/** command code: erase check */
	static final int CMD_ERASE_CHECK = 0x1C;
	/** command code: RX version */
	static final int CMD_RX_VERSION = 0x1e;
	/** command code: change baudrate */
	static final int CMD_CHANGE_BAUDRATE = 0x20;

	/** Open the serial port with the given name and connect to the RESOL controller. */
	public void connect(String portName, int baudrate) throws Exception {
		CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);
		// Waits up to 500 ms for the port to become available.
		SerialPort port = (SerialPort)portId.open("BSL protocol", 500);
		connect(port, baudrate);
	}

	/** Connect to the RESOL controller using an already opened serial port; initializes the port at 9600bd. */
	public void connect(SerialPort port, int baudrate) {
		this.port = port;
		this.baudrate = baudrate;
		// Communication always starts at 9600 baud; baudrate is only applied by prepareBsl after
		// the device is unlocked.
		initializePort(9600);
	}

	/** Disconnect from RESOL controller. */
	public void disconnect() {
		// Calling this again after the port is closed does nothing.
		if (port != null) {
			port.close();
			port = null;
		}
	}

	/** Set/reset the pin connected to the RESET input of the controller. */
	void setResetPin(boolean state) {
		port.setDTR(state);
	}

	/** Set/reset the pin connected to the TEST input of the controller. */
	void setTestPin(boolean state) {
		port.setRTS(state);
	}

	/** Sleep for the given amount of time. */
	void sleep(long delay) {
		try {
			// An interrupt is swallowed, so the delay may end early.
			Thread.sleep(delay);
		} catch (InterruptedException ex) {
		}
	}

	/** Purge all received data from the serial port. */
	void purgePort() {
		try {
			while (port.getInputStream().read() >= 0)
				;
		} catch (IOException ex) {
		}
	}

	/** Reinitialize serial port for communicating with the bootloader. */
	public void initializePort(int baudrate) {
		try {
			// 8 data bits, 1 stop bit, even parity; if the port rejects the settings, the previous
			// ones stay in place.
			port.setSerialPortParams(baudrate, 8, 1, SerialPort.PARITY_EVEN);
			port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			// The 300 ms receive timeout bounds every read in transceiveCommand and purgePort.
			port.enableReceiveTimeout(300);
		} catch (UnsupportedCommOperationException ex) {
		}
		setResetPin(true);
		setTestPin(true);
		// Both pins are driven true and given 250 ms to settle before stale input is drained.
		sleep(250);
		purgePort();
	}

	/** Apply a reset pulse, optionally entering the BSL. */
	void resetDevice(boolean startBsl) {
		initializePort(9600);
		setResetPin(true);
		setTestPin(true);
		sleep(50);
		setResetPin(false);
		sleep(10);
		if (startBsl) {
			// With startBsl, TEST is toggled twice while RESET is held false, and RESET returns to
			// true before TEST does; without it RESET simply returns to true.
			setTestPin(false);
			sleep(10);
			setTestPin(true);
			sleep(10);
			setTestPin(false);
			sleep(10);
			setResetPin(true);
			sleep(10);
			setTestPin(true);
		} else {
			setResetPin(true);
		}
		sleep(200);
		purgePort();
		// A reset ends any patch running on the device.
		isPatched = false;
	}

	/** Calculate CRC checksum for the given number of bytes. */
	int calcCrc(byte[] buffer, int index, int length) {
		// Bytes at even offsets are XORed into the low checksum byte and odd ones into the high
		// byte, both starting at 0xff. Example: 80 10 24 24 gives low 0xff^0x80^0x24 = 0x5b and
		// high 0xff^0x10^0x24 = 0xcb, so 0xcb5b.
		int crc1 = 0xff, crc2 = 0xff, i;
		for (i = 0; i < length; i += 2)
			crc1 ^= buffer[index + i] & 0xff;
		for (i = 1; i < length; i += 2)
			crc2 ^= buffer[index + i] & 0xff;
		return crc1 | (crc2 << 8);
	}

	/** Transmit a command and receive the response; returns only when the BSL has responded or all retries have failed. */
	boolean transceiveCommand(int command, int address, int length, byte[] outData, int outIndex, int outLength,
			byte[] inData, int inIndex, int inLength) {
		// A frame is 8 header bytes, outLength data bytes and 2 checksum bytes, so outLength may
		// be at most 246; the 240-byte blocks used below need 250.
		byte[] outBuffer = new byte[256];
		byte[] inBuffer = new byte[256];
		int rx, crc, inPointer, inTotal;

		// prepare the command message in the buffer
		outBuffer[0] = (byte)0x80;
		outBuffer[1] = (byte)command;
		// Both length bytes carry the size of what follows the 4-byte header (address, length and
		// data), so 4 + outLength; the reply repeats this pair, which is checked below.
		outBuffer[2] = (byte)(4 + outLength);
		outBuffer[3] = (byte)(4 + outLength);
		outBuffer[4] = (byte)(address);
		outBuffer[5] = (byte)(address >> 8);
		outBuffer[6] = (byte)(length);
		outBuffer[7] = (byte)(length >> 8);
		if (outLength != 0)
			System.arraycopy(outData, outIndex, outBuffer, 8, outLength);

		// calculate CRC over the command message and store it
		crc = calcCrc(outBuffer, 0, 8 + outLength);
		outBuffer[8 + outLength + 0] = (byte)crc;
		outBuffer[8 + outLength + 1] = (byte)(crc >> 8);

		// up to 5 tries
		for (int retry = 0; retry < 5; retry++) {
			// Stale bytes from a failed attempt are drained before resynchronizing.
			if (retry != 0)
				purgePort();

			try {
				// send the sync character and wait for the acknowledge
				port.getOutputStream().write(0x80);
				rx = port.getInputStream().read();
				// Each attempt begins with a sync byte; anything other than the 0x90 acknowledge,
				// including a timeout, moves on to the next try.
				if (rx != 0x90)
					continue;

				// send the command message
				port.getOutputStream().write(outBuffer, 0, 10 + outLength);
				// get the BSL response
				rx = port.getInputStream().read();

				// an acknowledge (0x90) completes commands that expect no response data
				if (rx == 0x90 && inLength == 0)
					return true;

				if (rx != 0x80)
					continue;

				// receive the remainder of the response message
				inPointer = 0;
				inTotal = 6 + inLength;
				inBuffer[inPointer++] = (byte)rx;
				while (inPointer < inTotal) {
					rx = port.getInputStream().read(inBuffer, inPointer, inTotal - inPointer);
					// A read that returns 0 or -1 ends the wait; the short frame then fails the
					// length check and the command is retried.
					if (rx <= 0)
						break;
					inPointer += rx;
				}
				if (inPointer != inTotal)
					continue;

				// verify the response message
				if (inBuffer[2] != inBuffer[3])
					continue;
				// Running the checksum over a frame that includes its own checksum bytes yields 0,
				// since each stored byte cancels the XOR it came from. This only holds when the
				// checksum starts at an even offset, which is why data lengths are kept even.
				crc = calcCrc(inBuffer, 0, 6 + inLength);
				if (crc != 0)
					continue;

				// response successfully received - now copy the data (if any) to the buffer
				System.arraycopy(inBuffer, 4, inData, inIndex, inLength);
				return true;
			} catch (IOException ex) {
				ResolUtils.log(ex);
			}
		}

		// no more retries left so return false (fail)
		return false;
	}

	/** TX password command. */
	boolean bslTxPassword(byte[] password, int index) {
		// The password is 32 bytes sent for address 0xffe0.
		return transceiveCommand(CMD_TX_PASSWORD, 0xffe0, 32, password, index, 32, null, 0, 0);
	}

	/** TX block command. */
	boolean bslTxBlock(int address, byte[] buffer, int index, int length) {
		return transceiveCommand(CMD_TX_BLOCK, address, length, buffer, index, length, null, 0, 0);
	}

	/** RX block command. */
	boolean bslRxBlock(int address, byte[] buffer, int index, int length) {
		return transceiveCommand(CMD_RX_BLOCK, address, length, null, 0, 0, buffer, index, length);
	}

	/** Erase segment command. */
	boolean bslEraseSegment(int address) {
		return transceiveCommand(CMD_ERASE_SEGMENT, address, 0xa502, null, 0, 0, null, 0, 0);
	}

	/** Mass erase command. */
	boolean bslMassErase() {
		return transceiveCommand(CMD_MASS_ERASE, 0xff00, 0xa506, null, 0, 0, null, 0, 0);
	}

	/** Load PC command. */
	boolean bslLoadPc(int address) {
		return transceiveCommand(CMD_LOAD_PC, address, 0, null, 0, 0, null, 0, 0);
	}

	/** Erase check command. */
	boolean bslEraseCheck(int address, int length) {
		return transceiveCommand(CMD_ERASE_CHECK, address, length, null, 0, 0, null, 0, 0);
	}

	/** RX version command. */
	boolean bslRxVersion(byte[] buffer, int index) {
		return transceiveCommand(CMD_RX_VERSION, 0, 0, null, 0, 0, buffer, index, 16);
	}

	/** Change baudrate command. */
	boolean bslChangeBaudrate(int data1_2, int data3) {
		return transceiveCommand(CMD_CHANGE_BAUDRATE, data1_2, data3, null, 0, 0, null, 0, 0);
	}

	/** Extract the 32 password bytes at 0xffe0 from a HEX image; missing bytes are 0xff. */
	byte[] extractPassword(HexImage image) {
		byte[] password = new byte[32];

		// preset password bytes to 0xff
		for (int i = 0; i < password.length; i++)
			password[i] = (byte)0xff;

		// only do if an image was provided
		if (image != null) {
			// go through the image and extract all relevant parts into the password buffer
			for (int i = 0; i < image.getCount(); i++) {
				// Only segments starting at or above 0xffe0 contribute, at their offset into the
				// 32 bytes; for example a 2-byte segment at 0xfffe fills bytes 30 and 31. Such a
				// segment must end by 0xffff or arraycopy throws, and a segment starting below
				// 0xffe0 is skipped even if it reaches into the area.
				int dstIndex = image.getAddress(i) - 0xffe0;
				byte[] data = image.getBuffer(i);
				if (dstIndex >= 0)
					System.arraycopy(data, 0, password, dstIndex, data.length);
			}
		}

		return password;
	}

	/** Set the baudrate for subsequent commands. Skip if the BSL version is older than 0x0150 as it is not
	 * supported by the BSL. */
	boolean changeBaudate(int baudrate) {
		// Older BSLs stay at 9600 baud.
		if (version < 0x0150)
			return true;

		int data1_2, data3;
		if (baudrate == 38400) {
			data1_2 = 0x87E0;
			data3 = 2;
		} else if (baudrate == 19200) {
			data1_2 = 0x86E0;
			data3 = 1;
		} else {
			// Any rate other than 38400 or 19200 falls back to 9600.
			baudrate = 9600;
			data1_2 = 0x8580;
			data3 = 0;
		}
		if (!bslChangeBaudrate(data1_2, data3))
			return false;
		// The command is sent at the old rate; the local port is switched only after the device
		// accepts it.
		initializePort(baudrate);
		return true;
	}

	/** Read a block. */
	boolean readBlock(int address, byte[] buffer, int index, int length) {
		// round up to the next even number
		int newLength = (length + 1) & ~1;
		// An odd length is read as length + 1 bytes into a scratch buffer, e.g. 5 becomes 6, so
		// the extra byte never lands in the caller's buffer.
		byte[] readBuffer;
		int readIndex;
		// check if we can use the given buffer directly
		if (length != newLength) {
			// no, create intermediate buffer
			readBuffer = new byte[newLength];
			readIndex = 0;
		} else {
			// yes, use the buffer directly
			readBuffer = buffer;
			readIndex = index;
		}
		// send read block command
		if (!bslRxBlock(address, readBuffer, readIndex, newLength))
			return false;
		// was an intermediate buffer used?
		if (readBuffer != buffer) {
			// yes, copy to the final buffer
			System.arraycopy(readBuffer, 0, buffer, index, length);
		}
		return true;
	}

	/** Verify a block and return -1 for fail and the number of differences otherwise. */
	int verifyBlock(int address, byte[] buffer, int index, int length) {
		int i;
		// we need an even block size for the read block function, so round up to the nearest even number
		int newLength = (length + 1) & ~1;
		byte[] verifyBuffer = new byte[newLength];

		// read the memory; return fail if there was a read error
		if (!readBlock(address, verifyBuffer, 0, length))
			return -1;

		// count the differences
		int diffs = 0;
		for (i = 0; i < length; i++)
			if (buffer[index + i] != verifyBuffer[i])
				diffs++;

		// return number of differences
		return diffs;
	}

	/** Program a block. */
	boolean programBlock(int address, byte[] buffer, int index, int length) {
		// round up to the next even number
		int newLength = (length + 1) & ~1;
		// An odd block is padded with 0xff, the erased-flash value, to reach an even length; e.g.
		// 239 bytes are sent as 240.
		byte[] programBuffer;
		int programIndex;
		// check if we can use the given buffer directly
		if (length != newLength) {
			// no, create intermediate buffer
			programBuffer = new byte[newLength];
			programIndex = 0;

			// copy buffer (plus an uneven trailer, if any) to the program buffer
			System.arraycopy(buffer, index, programBuffer, 0, length);
			if (length != newLength)
				programBuffer[length] = (byte)0xff;
		} else {
			// yes, use the buffer directly
			programBuffer = buffer;
			programIndex = index;
		}
		// program the data
		if (!bslTxBlock(address, programBuffer, programIndex, newLength))
			return false;
		return true;
	}

	/** Prepare the device for the programming or verifying operation (unlock, patch, baudrate).
	 * @param refImage Image for extracting the password.
	 * @param canMassErase Set to true if the bootloader will be reset and mass erase will be performed.
	 * @param monitor Progress monitor to be updated (messages, subTask).
	 * @return True if the BSL was prepared successfully. */
	public boolean prepareBsl(HexImage refImage, boolean canMassErase, IProgressMonitor monitor) {
		// extract the password for unlocking the device
		byte[] password;
		if (canMassErase)
			password = extractPassword(null);
		else
			password = extractPassword(refImage);

		// up to 3 tries
		for (int retry = 0; retry < 3; retry++) {
			boolean status = true;

			// reset the device in BSL mode
			if (monitor != null)
				monitor.subTask(SR.getString(this, "reseting"));
			// A plain reset first, then one that enters the BSL.
			resetDevice(false);
			resetDevice(true);

			// mass erase (up to 20 times)
			if (canMassErase) {
				int eraseRun = 0;
				// This repeats the mass erase 20 times as long as each one succeeds; the first
				// failed erase aborts this try.
				while (status && eraseRun++ < 20) {
					if (monitor != null)
						monitor.subTask(SR.formatString(this, "erasing", new Object[] { new Integer(eraseRun) }));
					status = bslMassErase();
				}
			}

			// unlock the device with the password we've just extracted
			if (status) {
				if (monitor != null)
					monitor.subTask(SR.getString(this, "unlocking"));
				status = bslTxPassword(password, 0);
			}

			// read chip id and BSL version, check whether a patch is required, and load the patch
			if (status) {
				if (monitor != null)
					monitor.subTask(SR.getString(this, "querying"));
				byte[] info = new byte[16];
				status = bslRxBlock(0x0ff0, info, 0, info.length);
				if (status) {
					int chipId = ((info[0] & 0xff) << 8) | (info[1] & 0xff);
					// Chip id comes from bytes 0-1 and the BSL version from bytes 10-11 of the 16
					// bytes at 0x0ff0, both high byte first. version is set here, so changeBaudate
					// sees the unpatched version when no patch is loaded.
					int newVersion = version = ((info[10] & 0xff) << 8) | (info[11] & 0xff);
					HexImage patch = null;
					boolean isPatching = false;
					if (chipId == 0xf149) {
						patch = imageBslF149;
						// The replacement BSL reports itself as 0x015a, which is at least 0x0150
						// and so enables the baud rate change below.
						newVersion = 0x015a;
					} else if (version == 0x0110) {
						patch = imagePatch110;
						isPatching = true;
					}
					if (patch != null) {
						// for version 1.10 load the PC and send the password again before patching
						if (version == 0x0110) {
							// For 1.10 the BSL is restarted at 0x0c22 and the password has to be
							// sent again before the patch can be written.
							status = bslLoadPc(0x0c22);
							if (status)
								status = bslTxPassword(password, 0);
						}
						if (status)
							status = programAndVerify(patch, false, false, monitor, SR.getString(this, "patching")) == 0;
						// now start the BSL again at the begin of the patch area
						if (status) {
							int address;
							if (isPatching) {
								address = 0x0220;
							} else {
								byte[] data = patch.getBuffer(0);
								// The replacement BSL starts at the little-endian word held in the
								// first two bytes of the image's first segment.
								address = (data[0] & 0xff) | ((data[1] & 0xff) << 8);
							}
							status = bslLoadPc(address);
						}
						if (status) {
							// Only the 1.10 patch sets isPatched; after the F149 image it stays
							// false.
							isPatched = isPatching;
							version = newVersion;
						}
					}
				}
			}

			// set baudrate
			if (status)
				status = changeBaudate(baudrate);

			if (status)
				return true;
		}
		return false;
	}

	/** Erase a single block. */
	public boolean eraseBlock(int address, IProgressMonitor monitor, String _task) {
		// update progress message
		String task = _task != null ? _task : SR.getString(this, "erasing");
		if (monitor != null)
			monitor.subTask(MessageFormat.format(task, new Object[] { SR.toHexString(address, 4, true) }));

		// request the block to be erased
		return bslEraseSegment(address);
	}

	/** Read a longer memory area in blocks of up to 240 bytes. */
	public boolean readContinous(int address, byte[] buffer, int offset, int length, IProgressMonitor monitor,
			String _task) {
		int index, partLength;

		// update progress message
		String task = _task != null ? _task : SR.getString(this, "reading");

		// read the memory in blocks of up to 240 bytes
		for (index = 0; index < length; index += partLength) {
			// update progress message
			if (monitor != null)
				monitor.subTask(MessageFormat.format(task, new Object[] { SR.toHexString(address + index, 4, true) }));
			// Blocks are capped at 240 bytes so a frame fits the 256-byte buffers in
			// transceiveCommand.
			partLength = Math.min(240, length - index);
			// retry if the corresponding block could not be read
			boolean status = false;
			// Each block gets up to 3 attempts before the whole read fails; a length of 0 returns
			// true at once.
			for (int retry = 0; !status && (retry < 3); retry++) {
				status = readBlock(address + index, buffer, offset + index, partLength);
			}
			// stop now if we did not receive a valid response
			if (!status)
				return false;
		}
		return true;
	}

	/** Verify a longer memory area in blocks of up to 240 bytes; returns -1 for fail and the number of differences
	 * otherwise. */
	public int verifyContinous(int address, byte[] buffer, int offset, int length, IProgressMonitor monitor,
			String _task) {
		int index, partLength;
		int count = 0;

		// update progress message
		String task = _task != null ? _task : SR.getString(this, "verifying");

		// verify the memory in blocks of up to 240 bytes
		for (index = 0; index < length; index += partLength) {
			// update progress message
			if (monitor != null)
				monitor.subTask(MessageFormat.format(task, new Object[] { SR.toHexString(address + index, 4, true) }));

			partLength = Math.min(240, length - index);
			// retry if the corresponding block could not be read
			int diffs = -1;
			for (int retry = 0; diffs < 0 && retry < 3; retry++) {
				diffs = verifyBlock(address + index, buffer, offset + index, partLength);
				// Differences are added at most once per block, because the loop stops at the
				// first non-negative result.
				if (diffs > 0)
					count += diffs;
			}
			if (diffs < 0)
				return -1;
		}
		return count;
	}

	/** Program and verify a longer memory area in blocks of up to 240 bytes. */
	public boolean programAndVerifyContinous(int address, byte[] buffer, int offset, int length,
			IProgressMonitor monitor, String _task) {
		int index, partLength;

		// update progress message
		String task = _task != null ? _task : SR.getString(this, "programming");

		// program and verify the memory in blocks of up to 240 bytes
		for (index = 0; index < length; index += partLength) {
			// update progress message
			if (monitor != null)
				monitor.subTask(MessageFormat.format(task, new Object[] { SR.toHexString(address + index, 4, true) }));

			partLength = Math.min(240, length - index);
			// retry if the corresponding block did not verify
			boolean status = false;
			for (int retry = 0; !status && (retry < 3); retry++) {
				// send write block command
				if (programBlock(address + index, buffer, offset + index, partLength)) {
					// check if the block was written to the memory correctly
					int diffs = verifyBlock(address + index, buffer, offset + index, partLength);
					status = diffs == 0;
					// A block that reads back with differences is not written again; only failed
					// transfers are retried.
					if (diffs > 0)
						break;
				}
			}
			// stop now if the block could not be programmed and verified
			if (!status)
				return false;
		}
		return true;
	}

	/** Program all memory areas and verify the memory.
	 * @param image Source image whose contents should be written to the device.
	 * @param verifyOnly If set, the image contents will not be written but only compared with the device contents.
	 * @param canPrepareBsl Set if this method may run prepareBsl() (i.e. the BSL is not yet prepared).
	 * @param monitor Progress monitor to be updated (messages, subTask).
	 * @return -1 for fail otherwise the number of bytes that do not verify. 0 means success. */
	public int programAndVerify(HexImage image, boolean verifyOnly, boolean canPrepareBsl, IProgressMonitor monitor,
			String task) {
		// up to 3 tries; prepare the BSL to accept data from us (if necessary)
		for (int retry = 0; retry < 3 && (!canPrepareBsl || prepareBsl(image, !verifyOnly, monitor)); retry++) {
			// program/verify all blocks
			int bufferCount = image.getCount();
			// count only grows when verifying, so a successful programming run returns 0.
			// prepareBsl runs in the loop condition, so a failed preparation ends the retries with
			// -1.
			int count = 0;
			boolean status = false;
			// An image with no segments never sets status, so it counts as a failure.
			for (int bufferIndex = 0; bufferIndex < bufferCount; bufferIndex++) {
				int address = image.getAddress(bufferIndex);
				byte[] buffer = image.getBuffer(bufferIndex);
				if (verifyOnly) {
					int diffs = verifyContinous(address, buffer, 0, buffer.length, monitor, task);
					status = diffs >= 0;
					if (diffs > 0)
						count += diffs;
				} else {
					status = programAndVerifyContinous(address, buffer, 0, buffer.length, monitor, task);
				}
				if (!status)
					break;
			}
			if (status)
				return count;

			// cannot retry if the BSL is already running
			if (!canPrepareBsl)
				return -1;
		}

		// not successful
		return -1;
	}

	/** Read memory of the device in the given range.
	 * @param refImage Reference image for extracting the password (just pass null if the BSL is already running).
	 * @param address Address of the start of the area to read.
	 * @param buffer Buffer into which the data will be written.
	 * @param offset Offset within the buffer for writing the data.
	 * @param length Number of bytes to be read.
	 * @param canPrepareBsl Set if this method may run prepareBsl() (i.e. the BSL is not yet prepared).
	 * @param monitor Progress monitor to be updated (messages, subTask).
	 * @return True if all blocks could be read without error. */
	public boolean read(HexImage refImage, int address, byte[] buffer, int offset, int length, boolean canPrepareBsl,
			IProgressMonitor monitor, String task) {
		// up to 3 tries
		for (int retry = 0; retry < 3; retry++) {
			// prepare the BSL to accept data from us (if necessary)
			if (canPrepareBsl)
				prepareBsl(refImage, false, monitor);

			// read the requested memory area
			if (readContinous(address, buffer, offset, length, monitor, task))
				return true;

			// cannot retry if the BSL is already running
			if (!canPrepareBsl)
				break;
		}

		return false;
	}

	/** Reset the device (i.e. start user program).
	 * @param monitor Progress monitor to be updated (messages, subTask).
	 * @param _task Task string to be used. If null, a default message is used. */
	public void reset(IProgressMonitor monitor, String _task) {
		// update progress message
		if (monitor != null) {
			String task = _task != null ? _task : SR.getString(this, "resetting");
			monitor.subTask(task);
		}
		// reset the device
		resetDevice(false);
	}

	/** Program a complete HexImage, verify the device contents, and start user program. */
	public int programVerifyAndRun(HexImage image, boolean verifyOnly, IProgressMonitor monitor) {
		int result = programAndVerify(image, verifyOnly, true, monitor, null);
		// The device is reset into the user program whatever the result.
		reset(monitor, null);
		return result;
	}
}
