/*
 * Models a VBus telegram of version 0x30, which carries a command and a payload of 7-byte frames,
 * and converts it to and from a wire form in which each frame takes 9 bytes. fromRawBuffer unpacks
 * byte 6 of the header into command and frame count and then copies each frame's data bytes.
 * toRawBuffer packs the same byte back and writes the header and frame CRCs. The setters report
 * changes through the inherited firePropertyChangeEvent.
 */
package de.elvirix.protocols.vbus;

public class VBusTelegram extends VBusHeader {
	private int command, frameCount;
	private byte[] frameData;

	@Override
	public int getVersion() {
		return 0x30;
	}

	@Override
	int getRawLength() {
		// Each frame takes 9 bytes: 7 data bytes, the byte produced by extractMsbs, and a CRC. For
		// example, 2 frames give 8 + 2 * 9 = 26 bytes.
		return 8 + frameCount * 9;
	}

	@Override
	public int getCommand() {
		return command;
	}

	public void setCommand(int command) {
		int oldCommand = this.command;
		this.command = command;
		firePropertyChangeEvent("command", oldCommand, command);
	}

	public int getFrameCount() {
		return frameCount;
	}

	/**
	 * Resizes frameData to frameCount * 7 bytes and keeps the overlapping prefix, so shrinking
	 * from 3 frames to 1 keeps the first 7 bytes and growing adds zero bytes. While frameCount is
	 * still 0, the copy length is 0, so a null frameData is never read.
	 */
	public void setFrameCount(int frameCount) {
		if (this.frameCount != frameCount) {
			byte[] frameData = new byte[frameCount * 7];
			int length = Math.min(this.frameCount, frameCount) * 7;
			for (int i = 0; i < length; i++)
				frameData[i] = this.frameData[i];
			byte[] oldFrameData = this.frameData;
			this.frameData = frameData;
			firePropertyChangeEvent("frameData", oldFrameData, frameData);
		}

		int oldFrameCount = this.frameCount;
		this.frameCount = frameCount;
		firePropertyChangeEvent("frameCount", oldFrameCount, frameCount);
	}

	public byte[] getFrameData() {
		return frameData;
	}

	@Override
	public void fromRawBuffer(byte[] buffer, int start) {
		super.fromRawBuffer(buffer, start);
		// The low 5 bits hold the command and the bits above them hold the frame count.
		command = buffer[start + 6] & 0x1f;
		frameCount = (buffer[start + 6] >> 5);
		frameData = new byte[frameCount * 7];
		// Frame data starts after the 6 header bytes, the packed byte and the header CRC at offset
		// 7.
		int srcIndex = start + 8;
		int dstIndex = 0;
		for (int i = 0; i < frameCount; i++) {
			for (int j = 0; j < 7; j++)
				frameData[dstIndex + j] = buffer[srcIndex + j];
			// The eighth byte of each 9-byte group goes to injectMsbs with the 7 copied bytes. The
			// ninth, CRC byte is skipped and is not checked here.
			VBusProtocol.injectMsbs(frameData, dstIndex, 7, buffer[srcIndex + 7]);
			srcIndex += 9;
			dstIndex += 7;
		}
	}

	@Override
	public void toRawBuffer(byte[] buffer, int start) {
		super.toRawBuffer(buffer, start);
		// The command must fit in 5 bits or it overlaps the frame count. For example, command 3
		// with 2 frames gives 3 | 0x40 = 0x43.
		buffer[start + 6] = (byte) (command | (frameCount << 5));
		// This must run after byte 6 is written, because the header CRC covers bytes 1 to 6.
		buffer[start + 7] = VBusProtocol.calcCrc(buffer, start + 1, 6);
		int srcIndex = 0;
		int dstIndex = start + 8;
		for (int i = 0; i < frameCount; i++) {
			for (int j = 0; j < 7; j++)
				buffer[dstIndex + j] = frameData[srcIndex + j];
			// extractMsbs clears the top bits in the output buffer, not in frameData.
			buffer[dstIndex + 7] = VBusProtocol.extractMsbs(buffer, dstIndex, 7);
			// The CRC covers the 7 data bytes plus the byte from extractMsbs, so it must be
			// computed after that call has changed the buffer.
			buffer[dstIndex + 8] = VBusProtocol.calcCrc(buffer, dstIndex, 8);
			srcIndex += 7;
			dstIndex += 9;
		}
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		final int FRAMESIZE = 7;
		result.append(String.format("TELEGRAM: "));
		result.append(String.format("%04X <- ", getDestination()));
		result.append(String.format("%04X, ", getSource()));
		// Prints the command masked to 5 bits, then the unmasked command and the frame count in
		// parentheses.
		result.append(String.format("Cmd %02X ", getCommand() & 0x1f));
		result.append(String.format("(Cmd %02X, Frames %d)", getCommand(), getFrameCount()));
		for (int i = 0; i < frameCount * FRAMESIZE; i++) {
			if ((i % FRAMESIZE) == 0)
				result.append(" [ ");
			result.append(String.format("0x%02X ", frameData[i]));
			if ((i % FRAMESIZE) == FRAMESIZE - 1)
				result.append("]");
		}
		return result.toString();
	}
}
