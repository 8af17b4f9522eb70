package de.elvirix.protocols.mbus;

import java.util.Date;

/**
 *
 * Represents a M-Bus packet.
 * 
 */
public class MBusPacket {

    MBusProtocol protocol;

    Date timestamp;

    int destination;
    int source;
    int command;
    int participant;
    int baseAddress;
    byte[] dataBuffer;


    MBusPacket(MBusProtocol protocol, Date timestamp) {
        this.protocol = protocol;
        this.timestamp = timestamp;
        dataBuffer = new byte[0];
    }

    /**
     * Parses the contents of a buffer into this packet.
     *
     * @param buffer The packet data.
     * @param start  The index in the packet data the M-Bus packet start with.
     */
    public void fromBuffer(byte[] buffer, int start) {
        // Layout: destination, source, command, total length, participant, base address, data,
        // then two CRC bytes. Only the command and the length are masked to 0..255; the other
        // header fields keep Java's signed byte value.
        destination = buffer[start + 0];
        source = buffer[start + 1];
        command = buffer[start + 2] & 0xFF;
        int length = buffer[start + 3] & 0xFF;
        participant = buffer[start + 4];
        baseAddress = buffer[start + 5];
        // The length byte counts the 6 header and 2 CRC bytes, so length 11 gives 3 data bytes.
        // The size is also capped to the bytes present after the header and never goes below 0.
        dataBuffer = new byte[Math.max(0, Math.min(length - 8, buffer.length - start - 6))];
        System.arraycopy(buffer, start + 6, dataBuffer, 0, dataBuffer.length);
    }

    /**
     * Serializes this packet into the given buffer.
     *
     * @param buffer The packet data.
     * @param start  The index in the packet data the M-Bus packet should start with.
     * @return       The number of bytes written.
     */
    public int toBuffer(byte[] buffer, int start) {
        // With a null buffer nothing is written and only the total length is returned, so callers
        // can size a buffer first.
        if(buffer != null) {
            buffer[start + 0] = (byte)destination;
            buffer[start + 1] = (byte)source;
            buffer[start + 2] = (byte)command;
            // Byte 3 (total length) is written by injectCrc, because it must be in place before
            // the CRC is computed.
            buffer[start + 4] = (byte)participant;
            buffer[start + 5] = (byte)baseAddress;
            System.arraycopy(dataBuffer, 0, buffer, start + 6, dataBuffer.length);
        }

        return injectCrc(buffer, start, dataBuffer.length);
    }

    /**
     * The total is data length + 8. With 1 data byte the total is 9, the CRC covers bytes 0..6 and
     * is stored in bytes 7 and 8, low byte first.
     */
    int injectCrc(byte[] buffer, int start, int dataLength) {
        int totalLength = dataLength + 8;
        if(buffer != null) {
            // This must come before the CRC loop, because the CRC covers the length byte.
            buffer[start + 3] = (byte)totalLength;
            int crc = 0;
            for(int i = 0; i < totalLength - 2; i ++) crc = MBusProtocol.calcCrc16(crc, buffer[start + i]);
            buffer[start + totalLength - 2] = (byte)crc;
            buffer[start + totalLength - 1] = (byte)(crc >> 8);
        }
        return totalLength;
    }

    /**
     * Returns the base address, which is the origin of most relative point indices.
     *
     * @return The base address.
     */
    public int getBaseAddress() {
        return baseAddress;
    }

    /**
     * Sets the base address, which is the origin of most relative point indices.
     *
     * @param baseAddress The base address.
     */
    public void setBaseAddress(int baseAddress) {
        this.baseAddress = baseAddress;
    }

    /**
     * Returns the command.
     *
     * @return The command.
     */
    public int getCommand() {
        return command;
    }

    /**
     * Sets the command.
     *
     * @param command The command.
     */
    public void setCommand(int command) {
        this.command = command;
    }

    /**
     * Returns the data buffer.
     *
     * @return The data buffer.
     */
    public byte[] getDataBuffer() {
        return dataBuffer;
    }

    /**
     * Sets the data buffer.
     *
     * @param dataBuffer The data buffer.
     */
    public void setDataBuffer(byte[] dataBuffer) {
        this.dataBuffer = dataBuffer;
    }

    /**
     * Returns the address the packet is going to.
     *
     * @return The destination.
     */
    public int getDestination() {
        return destination;
    }

    /**
     * Sets the address the packet is going to.
     *
     * @param destination The destination.
     */
    public void setDestination(int destination) {
        this.destination = destination;
    }

    /**
     * Returns the participant communication modifier.
     *
     * @return The participant.
     */
    public int getParticipant() {
        return participant;
    }

    /**
     * Sets the participant communication modifier.
     *
     * @param participant The participant.
     */
    public void setParticipant(int participant) {
        this.participant = participant;
    }

    /**
     * Returns the protocol that received, sends or will send this packet.
     *
     * @return The protocol.
     */
    public MBusProtocol getProtocol() {
        return protocol;
    }

    /**
     * Returns the address the packet originated from.
     *
     * @return The source.
     */
    public int getSource() {
        return source;
    }

    /**
     * Sets the address the packet originated from.
     *
     * @param source The source.
     */
    public void setSource(int source) {
        this.source = source;
    }

    /**
     * Returns the timestamp the packet was received or will be sent.
     *
     * @return The timestamp.
     */
    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the timestamp the packet was received or will be sent.
     *
     * @param timestamp The timestamp.
     */
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Configures this packet as a response to a given packets.
     *
     * @param packet The packet that is being answered.
     */
    public void initializeAsResponse(MBusPacket packet) {
        // Swaps source and destination so the reply goes back to the requester. The command and
        // data are left untouched, so the initializeAs... call can come before or after this.
        destination = packet.source;
        source = packet.destination;
        participant = packet.participant;
        baseAddress = packet.baseAddress;
    }

    /**
     * Represents a MBUS-CMD-Field containing the encoded info "MBUS-CMDT-Read1" and "MBUS0".
     *
     * @param address The point index to read.
     */
    public void initializeAsReadPoint(int address) {
        // Address and value bytes in these initializers keep only the low 8 bits.
        command = 0x31;
        dataBuffer = new byte[1];
        dataBuffer[0] = (byte)address;
    }

    /**
     * Represents a MBUS-CMD-Field containing the encoded info "MBUS-CMDT-Read2" and "MBUS0".
     *
     * @param address The first point index to read.
     * @param count The number of points to read.
     */
    public void initializeAsReadPoints(int address, int count) {
        command = 0x33;
        dataBuffer = new byte[2];
        dataBuffer[0] = (byte)address;
        dataBuffer[1] = (byte)count;
    }

    /**
     * Represents a MBUS-CMD-Field containing the encoded info "MBUS-CMDT-BufRead" and "MBUS0".
     *
     * @param address The buffer to read.
     */
    public void initializeAsReadBuffer(int address) {
        command = 0x3F;
        dataBuffer = new byte[1];
        dataBuffer[0] = (byte)address;
    }

    /**
     * Represents a MBUS-CMD-Field containing the encoded info "MBUS-CMDT-Write1" and "MBUS0".
     *
     * @param address The point index to write.
     * @param value The point value.
     */
    public void initializeAsWritePoint(int address, int value) {
        command = 0xB1;
        dataBuffer = new byte[2];
        dataBuffer[0] = (byte)address;
        dataBuffer[1] = (byte)value;
    }

    /**
     * Represents a MBUS-CMD-Field containing the encoded info "MBUS-CMDT-Write2" and "MBUS0".
     *
     * @param addresses An array containing the point indices.
     * @param values An array containing the point values.
     * @param count The number of points to write.
     */
    public void initializeAsWritePoints(int[] addresses, int[] values, int count) {
        command = 0xB3;
        // Two bytes per point, address then value. Both arrays must hold at least count entries.
        dataBuffer = new byte[count * 2];
        for(int i = 0; i < count; i ++) {
            dataBuffer[i * 2 + 0] = (byte)addresses[i];
            dataBuffer[i * 2 + 1] = (byte)values[i];
        }
    }

    /**
     * Represents a MBUS-CMD-Field containing the encoded info "MBUS-CMDT-BufWrite" and "MBUS0".
     *
     * @param address The index to write.
     * @param buffer The buffer containing the data to write.
     * @param start The index of the first byte to write in the buffer.
     * @param length The number of bytes to write.
     */
    public void initializeAsWriteBuffer(int address, byte[] buffer, int start, int length) {
        command = 0xBF;
        dataBuffer = new byte[length + 1];
        dataBuffer[0] = (byte)address;
        // Only the data bytes are XORed with 0xAA, not the address byte.
        // MBusProtocol.receivedPacket undoes this for received 0xBF packets.
        for(int i = 0; i < length; i ++) dataBuffer[i + 1] = (byte)(buffer[start + i] ^ 0xAA);
    }

}
