/*
 * Holds the header fields shared by VBus messages and converts them to and from the first 8 bytes
 * of a frame. Those bytes are the sync byte 0xAA, destination and source addresses written low
 * byte first, a version byte and a 16-bit command. Construction captures the protocol's current
 * channel and the current time. Device names are looked up lazily from the protocol's
 * specification and cached until the matching address setter clears the flag. Subclasses build the
 * full frame in toBuffer().
 */
package de.elvirix.protocols.vbus;

import java.util.Date;

public abstract class VBusHeader
{

	VBusProtocol protocol;

	/**
	 * Milliseconds since the epoch, set at construction. getDate wraps this value.
	 */
	long timestamp;
	int destinationAddress;
	int sourceAddress;
	int protocolVersion;
	int command;
	/**
	 * Copied from the protocol at construction, and compared by headerEquals.
	 */
	int channel;

	String destinationName;
	/**
	 * Stays false until getDestinationName caches a lookup, and setDestinationAddress clears it
	 * again.
	 */
	boolean destinationNameValid;
	String sourceName;
	boolean sourceNameValid;

	VBusHeader(VBusProtocol protocol, int protocolVersion)
	{
		this.protocol = protocol;
		this.protocolVersion = protocolVersion;
		this.channel = protocol.getChannel();
		this.timestamp = System.currentTimeMillis();
	}

	/**
	 * Reads bytes start + 1 to start + 7. Byte 0 is not checked.
	 */
	final void fromBuffer(byte[] buffer, int start)
	{
		destinationAddress = VBusProtocol.getShort(buffer, start + 1);
		sourceAddress = VBusProtocol.getShort(buffer, start + 3);
		protocolVersion = buffer[start + 5];
		command = VBusProtocol.getShort(buffer, start + 6);
	}

	final void toBuffer(byte[] buffer, int start)
	{
		buffer[start + 0] = (byte) 0xaa;
		// Written low byte first, so address 0x0010 gives the bytes 0x10, 0x00.
		buffer[start + 1] = (byte) destinationAddress;
		buffer[start + 2] = (byte) (destinationAddress >> 8);
		buffer[start + 3] = (byte) sourceAddress;
		buffer[start + 4] = (byte) (sourceAddress >> 8);
		// Only the low 8 bits of the version are kept, and only the low 16 bits of each address
		// and of the command.
		buffer[start + 5] = (byte) protocolVersion;
		buffer[start + 6] = (byte) command;
		buffer[start + 7] = (byte) (command >> 8);
	}

	abstract byte[] toBuffer();

	public VBusProtocol getProtocol()
	{
		return protocol;
	}

	public int getDestinationAddress()
	{
		return destinationAddress;
	}

	public void setDestinationAddress(int destinationAddress)
	{
		this.destinationAddress = destinationAddress;
		this.destinationNameValid = false;
	}

	public int getSourceAddress()
	{
		return sourceAddress;
	}

	public void setSourceAddress(int sourceAddress)
	{
		this.sourceAddress = sourceAddress;
		this.sourceNameValid = false;
	}

	public int getProtocolVersion()
	{
		return protocolVersion;
	}

	public void setProtocolVersion(int protocolVersion)
	{
		this.protocolVersion = protocolVersion;
	}

	public int getCommand()
	{
		return command;
	}

	public void setCommand(int command)
	{
		this.command = command;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public int getChannel()
	{
		return channel;
	}

	public void setChannel(int channel)
	{
		this.channel = channel;
	}

	public Date getDate()
	{
		return new Date(timestamp);
	}

	public String getDestinationName()
	{
		if (!destinationNameValid) {
			// The cached name stays in use until setDestinationAddress clears the flag.
			destinationName = VBusSpecification.getDeviceName(protocol.getSpecification(), destinationAddress);
			destinationNameValid = true;
		}
		return destinationName;
	}

	public String getSourceName()
	{
		if (!sourceNameValid) {
			sourceName = VBusSpecification.getDeviceName(protocol.getSpecification(), sourceAddress);
			sourceNameValid = true;
		}
		return sourceName;
	}

	/**
	 * Compares addresses, version, command and channel, and ignores timestamp and names. A null
	 * argument gives false.
	 */
	public boolean headerEquals(VBusHeader that)
	{
		if (that == null)
			return false;

		if (destinationAddress != that.destinationAddress)
			return false;
		if (sourceAddress != that.sourceAddress)
			return false;
		if (protocolVersion != that.protocolVersion)
			return false;
		if (command != that.command)
			return false;
		if (channel != that.channel)
			return false;

		return true;
	}

}
