/*
 * Models a version 0x10 frame: a 10-byte header holding command, frame count and a header
 * checksum, followed by frameCount six-byte frames. frameData keeps the decoded payload, four
 * bytes per frame. On the wire each frame adds one septet byte for the top bits and one checksum.
 */
package de.elvirix.protocols.vbus;

public class VBusPacket extends VBusHeader {

	private int command;
	private int frameCount;
	private byte[] frameData;

	@Override
	public int getVersion() {
        return 0x10;
	}

	@Override
	int getRawLength() {
		// Example: 3 frames take 10 + 3 * 6 = 28 bytes on the wire, while frameData holds 12.
		return 10 + frameCount * 6;
	}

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

	public void setFrameCount(int frameCount) {
		if (this.frameCount != frameCount) {
			// Resizes frameData and keeps the leading bytes that still fit, so going from 3 to 2
			// frames keeps the first 8 bytes. frameData stays null until a count other than 0 is
			// set or decoded.
			byte[] frameData = new byte[frameCount * 4];
			int length = Math.min(this.frameCount, frameCount) * 4;
			for (int i = 0; i < length; i++) {
				frameData[i] = this.frameData[i];
			}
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

		command = VBusProtocol.getRawShort(buffer, start + 6);
		frameCount = buffer[start + 8];
		frameData = new byte[frameCount * 4];
		// Byte 9, the header checksum, is skipped, and frames begin at offset 10.
		int srcIndex = start + 10;
		for (int i = 0, dstIndex = 0; i < frameCount; i++) {
			for (int j = 0; j < 4; j++) {
				frameData[dstIndex + j] = buffer[srcIndex + j];
			}
			// Each frame's fifth byte restores the top bits of its four data bytes; its sixth
			// byte, the frame checksum, is not read.
			VBusProtocol.injectMsbs(frameData, dstIndex, 4, buffer[srcIndex + 4]);
			srcIndex += 6;
			dstIndex += 4;
		}
	}

	@Override
	public void toRawBuffer(byte[] buffer, int start) {
		super.toRawBuffer(buffer, start);

		VBusProtocol.setRawShort(buffer, start + 6, command);
		buffer[start + 8] = (byte) frameCount;
		// The header checksum covers bytes 1 to 8, so command and frame count must be written
		// first.
		buffer[start + 9] = VBusProtocol.calcCrc(buffer, start + 1, 8);
		for (int i = 0, srcIndex = 0, dstIndex = start + 10; i < frameCount; i++) {
			for (int j = 0; j < 4; j++) {
				buffer[dstIndex + j] = frameData[srcIndex + j];
			}
			// Whole bytes are copied first; extractMsbs then clears their top bits in place and
			// returns them, and the frame checksum covers the four data bytes plus that septet
			// byte.
			buffer[dstIndex + 4] = VBusProtocol.extractMsbs(buffer, dstIndex, 4);
			buffer[dstIndex + 5] = VBusProtocol.calcCrc(buffer, dstIndex, 5);
			srcIndex += 4;
			dstIndex += 6;
		}
	}

}
