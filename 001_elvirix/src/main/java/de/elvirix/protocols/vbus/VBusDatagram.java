package de.elvirix.protocols.vbus;

/**
 * A 16-byte frame with protocol version 0x20 that carries a 16-bit value id and a 32-bit value.
 */
public class VBusDatagram extends VBusHeader
{
	
	int valueId;
	int value;

	VBusDatagram(VBusProtocol protocol)
	{
		super(protocol, 0x20);
	}
	
	static VBusDatagram fromBuffer(VBusProtocol protocol, byte[] buffer, int start)
	{
		VBusDatagram datagram = new VBusDatagram(protocol);
		datagram.fromBuffer(buffer, start);
		
		// Bytes 8 to 13 are read only after injectSeptett has run on them.
		VBusProtocol.injectSeptett(buffer, start + 8, 6);
		datagram.valueId = VBusProtocol.getShort(buffer, start + 8);
		datagram.value = VBusProtocol.getInteger(buffer, start + 10);
		
		return datagram;
	}
	
	@Override
	byte[] toBuffer()
	{
		byte[] buffer = new byte[16];
		
		toBuffer(buffer, 0);
		// Written little-endian, so a value of 0x12345678 gives bytes 78 56 34 12.
		buffer[8] = (byte)valueId;
		buffer[9] = (byte)(valueId >> 8);
		buffer[10] = (byte)value;
		buffer[11] = (byte)(value >> 8);
		buffer[12] = (byte)(value >> 16);
		buffer[13] = (byte)(value >> 24);
		
		VBusProtocol.extractSeptett(buffer, 8, 6);
    // The checksum is computed after extractSeptett, so it covers the bytes as they are sent.
    buffer[15] = VBusProtocol.calcChecksum(buffer, 1, 15);
    
		return buffer;
	}
	
	
	
	/*
	 * returns datagram value as read without any conversion.
	 * 
	 * @return an Integer: raw datagram value.
	 */
	public int getValue() {
		return value;
	}

	/*
	 * Sets the data gram value.
	 * 
	 * @param the Integer value of the date gram.
	 */
	public void setValue(int value) {
		this.value = value;
	}
	
	/*
	 * returns the datagram value ID.
	 * 
	 * @return an Integer.
	 */
	public int getValueId() {
		return valueId;
	}

	/*
	 * Sets the datagram value ID.
	 * 
	 * @param the value ID as Integer.
	 */
	public void setValueId(int valueId) {
		this.valueId = valueId;
	}
	
	
  
}
