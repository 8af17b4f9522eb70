/*
 * Loads a memory image from either ":"-prefixed hex records or a text format made of "@address"
 * lines followed by hex data lines. Bytes are collected into contiguous runs, and each run becomes
 * a Buffer with a segment, an offset and a linear address. The accessors read buffers by index,
 * and getMemoryMap and getChecksum combine all of them.
 */
package de.elvirix.protocols;

import de.elvirix.SR;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class HexImage {
	String fileName;
	String comment;
	Buffer[] buffers;

	private static final int TYPE_UNKNOWN = 0;
	private static final int TYPE_TXT = 1;
	private static final int TYPE_HEX = 2;

	/**
	 * One contiguous run; the constructor copies the given slice so the shared parse buffer can be
	 * reused.
	 */
	static class Buffer {
		int address;
		int segment;
		int offset;
		byte data[];

		public Buffer(int segment, int offset, byte data[], int index, int length) {
			this.segment = segment;
			this.offset = offset;
			this.address = getLinearAddress(segment, offset);
			this.data = new byte[length];
			System.arraycopy(data, index, this.data, 0, length);
		}
	}

	public String getFileName() {
		return fileName;
	}

	public String getComment() {
		return comment;
	}

	public int getCount() {
		return buffers.length;
	}

	public byte[] getBuffer(int index) {
		return buffers[index].data;
	}

	public int getAddress(int index) {
		return buffers[index].address;
	}

	public int getSegment(int index) {
		return buffers[index].segment;
	}

	public int getOffset(int index) {
		return buffers[index].offset;
	}

	public int getSize(int index) {
		return buffers[index].data.length;
	}

	public int getTotalSize() {
		int size = 0;
		for (int i = 0; i < buffers.length; i++) {
			size += buffers[i].data.length;
		}
		return size;
	}

	public byte[] getChecksum() {
		// Buffers are placed at their linear addresses in a zero-filled 1 MiB array. Where buffers
		// overlap, the later one wins, and an address past the end throws.
		byte[] memory = new byte[1024*1024];
		for (int i = 0; i < buffers.length; i++) {
			Buffer b = buffers[i];
			System.arraycopy(b.data, 0, memory, b.address, b.data.length);
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The digest covers the whole 1 MiB, so the same bytes at the same addresses hash
			// alike however they were split into buffers.
			return md.digest(memory);
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	public String getMemoryMap() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < buffers.length; i++) {
			Buffer b = buffers[i];
			if (sb.length() > 0) sb.append(", ");
			int segment = b.segment;
			int startOffset = b.offset;
			// The stop offset is exclusive. Example: segment 0x1000, offset 0x0100, 0x20 bytes
			// spans linear 0x10100 to 0x10120.
			int stopOffset = startOffset + b.data.length;
			String start = SR.toHexString(getLinearAddress(segment, startOffset), 5, false);
			String stop = SR.toHexString(getLinearAddress(segment, stopOffset), 5, false);
			sb.append(start).append("-").append(stop);
		}
		return sb.toString();
	}

	/**
	 * Whitespace between digit pairs is skipped. An odd trailing digit makes substring throw, and
	 * a non-hex pair throws NumberFormatException. Example: "0A 1F" gives {0x0A, 0x1F}.
	 */
	static byte[] parseHex(String input) {
		byte[] output = new byte[input.length() / 2];
		int inputIndex = 0;
		int outputIndex = 0;
		while (inputIndex < input.length()) {
			if (Character.isWhitespace(input.charAt(inputIndex))) {
				inputIndex++;
				continue;
			}
			String part = input.substring(inputIndex, inputIndex + 2);
			output[outputIndex++] = (byte) Integer.parseInt(part, 16);
			inputIndex += 2;
		}
		byte[] result = new byte[outputIndex];
		System.arraycopy(output, 0, result, 0, outputIndex);
		return result;
	}

	/**
	 * Big-endian: {0x12, 0x34} gives 0x1234.
	 */
	public static int bytesToWord(byte[] buffer, int index) {
		int result = (buffer[index] & 0xff) << 8;
		result |= buffer[index + 1] & 0xff;
		return result;
	}

	public static HexImage fromFile(String fileName) throws IOException {
		InputStream is = null;
		try {
			is = new FileInputStream(fileName);
			HexImage image = fromStream(is);
			image.fileName = fileName;
			return image;
		} finally {
			// The stream is closed even when parsing throws.
			if (is != null) {
				is.close();
			}
		}
	}

	public static HexImage fromStream(InputStream is) throws IOException {
		InputStreamReader isr = new InputStreamReader(is);
		LineNumberReader in = new LineNumberReader(isr);

		// Accumulates the current run; a run longer than 64 KiB makes arraycopy throw.
		byte[] memory = new byte[64*1024];
		int type = TYPE_UNKNOWN;
		int startAddress = -1;
		int address = -1;
		int memoryIndex = 0;
		int segment = 0;
		String comment = "";
		ArrayList buffers = new ArrayList();

		while (true) {
			String line = in.readLine();
			if (line == null) break;
			if (line.length() == 0) continue;
			// Comment lines lose their first two characters and are joined with no separator.
			if (line.startsWith("#") || line.startsWith(";")) {
				if (line.length() > 2) {
					comment += line.substring(2);
				}
				continue;
			}
			// The first non-comment line fixes the format, and any other lead character throws. In
			// text format a lone "q" ends parsing.
			if (type == TYPE_UNKNOWN) {
				if (line.startsWith("@")) {
					type = TYPE_TXT;
				} else if (line.startsWith(":")) {
					type = TYPE_HEX;
				} else {
					throw new RuntimeException();
				}
			} else if (type == TYPE_TXT) {
				if (line.equals("q")) {
					break;
				}
			}
			byte[] data = null;
			int newAddress = address;
			if (type == TYPE_TXT && line.startsWith("@")) {
				data = parseHex(line.substring(1));
				newAddress = bytesToWord(data, 0);
			} else if (type == TYPE_HEX) {
				data = parseHex(line.substring(1));
				// Hex records start with count, address high, address low and type, so the address
				// is read at index 1.
				newAddress = bytesToWord(data, 1);
			}
			// A new run starts when a record's address differs from where the previous run ended.
			// Example: 16 bytes at 0x0100 followed by a record at 0x0110 continue the run, while
			// 0x0200 closes it. The close happens before a segment record on the same line updates
			// segment.
			if (newAddress != address) {
				if (memoryIndex != 0) {
					buffers.add(new Buffer(segment, startAddress, memory, 0, memoryIndex));
				}
				memoryIndex = 0;
				address = newAddress;
				startAddress = newAddress;
			}
			int index = 0;
			int length = 0;
			if (type == TYPE_TXT && !line.startsWith("@")) {
				data = parseHex(line);
				index = 0;
				length = data.length;
			} else if (type == TYPE_HEX) {
				// record type 0x00: data, 0x02: extended segment address
				if (data[3] == 0x00) {
					// Data payload follows the 4 header bytes, and the trailing checksum byte is
					// left out; other record types add no bytes.
					index = 4;
					length = data.length - 5;
				} else if (data[3] == 0x02) {
					segment = bytesToWord(data, 4);
				}
			}
			if (length > 0) {
				System.arraycopy(data, index, memory, memoryIndex, length);
				memoryIndex += length;
				address += length;
			}
		}
		if (memoryIndex != 0) {
			buffers.add(new Buffer(segment, startAddress, memory, 0, memoryIndex));
		}
		HexImage buffer = new HexImage();
		if (comment.length() > 0) {
			// When the input has no comment lines, comment stays null.
			buffer.comment = comment;
		}
		buffer.buffers = new Buffer[buffers.size()];
		buffers.toArray(buffer.buffers);
		return buffer;
	}

	public static int getLinearAddress(int segment, int offset) {
		// Example: segment 0x1000, offset 0x0100 gives 0x10100.
		return (segment << 4) + offset;
	}

	public static int getLinearAddress(int longAddress) {
		// Example: 0x10000100 splits into segment 0x1000 and offset 0x0100, giving 0x10100.
		int segment = (longAddress >> 16) & 0xffff;
		int offset = longAddress & 0xffff;
		return getLinearAddress(segment, offset); 
	}

	public static int getLongAddress(int segment, int offset) {
		// An offset wider than 16 bits would spill into the segment bits.
		return (segment << 16) | offset;
	}
}
