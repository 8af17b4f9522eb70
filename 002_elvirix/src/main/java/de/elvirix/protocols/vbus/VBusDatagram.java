/*
 * Models a fixed 16-byte frame of version 0x20 that carries a command, a 16-bit value id and a
 * 32-bit value. VBusHeader writes the first six bytes and this class adds the rest. On the wire
 * the six payload bytes travel with their top bits cleared, and those bits are gathered into byte
 * 14. A checksum over bytes 1 to 14 follows in byte 15.
 */
package de.elvirix.protocols.vbus;

public class VBusDatagram extends VBusHeader {

	private int command;
	private int valueId;
	private int value;

	@Override
	public int getVersion() {
		return 0x20;
	}

	@Override
	int getRawLength() {
		return 16;
	}

	public int getCommand() {
		return command;
	}

	public void setCommand(int command) {
		this.command = command;
	}

	public int getValueId() {
		return valueId;
	}

	public void setValueId(int valueId) {
		int oldValueId = this.valueId;
		this.valueId = valueId;
		firePropertyChangeEvent("valueId", oldValueId, valueId);
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		int oldValue = this.value;
		this.value = value;
		firePropertyChangeEvent("value", oldValue, value);
	}

	@Override
	public void fromRawBuffer(byte[] buffer, int start) {
		super.fromRawBuffer(buffer, start);

		command = VBusProtocol.getRawShort(buffer, start + 6);
		byte[] tmpBuffer = new byte[6];
		int srcIndex = start + 8;
		for (int i = 0; i < 6; i++) {
			tmpBuffer[i] = buffer[srcIndex + i];
		}
		// Byte 14 holds the stripped top bits, and bit i is restored to payload byte i before the
		// bytes are read as a little-endian short and int; the checksum in byte 15 is not checked
		// here.
		VBusProtocol.injectMsbs(tmpBuffer, 0, 6, buffer[srcIndex + 6]);
		valueId = VBusProtocol.getRawShort(tmpBuffer, 0);
		value = VBusProtocol.getRawInteger(tmpBuffer, 2);
	}

	@Override
	public void toRawBuffer(byte[] buffer, int start) {
		super.toRawBuffer(buffer, start);

		VBusProtocol.setRawShort(buffer, start + 6, command);
		byte[] tmpBuffer = new byte[6];
		VBusProtocol.setRawShort(tmpBuffer, 0, valueId);
		VBusProtocol.setRawInteger(tmpBuffer, 2, value);
		// Masked copies are written so no payload byte on the wire carries a top bit.
		for (int i = 0, dstIndex = start + 8; i < 6; i++, dstIndex++) {
			buffer[dstIndex] = (byte) (tmpBuffer[i] & 0x7F);
		}
		// The top bits of the six payload bytes are collected into byte 14, bit i for byte i.
		buffer[start + 14] = VBusProtocol.extractMsbs(tmpBuffer, 0, 6);
		// Computed last because it covers every byte after the sync byte, including the septet
		// byte just written.
		buffer[start + 15] = VBusProtocol.calcCrc(buffer, start + 1, 14);
	}

	@Override
	public String toString() {
		return String.format("DGRAM: %04X <- %04X, Cmd %04X, ValueId %04X, Value %d", getDestination(), getSource(), getCommand(), getValueId(), getValue());
	}

}
