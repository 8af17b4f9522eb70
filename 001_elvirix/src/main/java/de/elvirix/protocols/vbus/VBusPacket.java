/*
 * Models a VBus packet: the header comes from VBusHeader, and the payload is a run of 4-byte
 * frames kept in framesData. fromBuffer decodes frames from wire form, which is 6 bytes per frame
 * after a 10-byte header, and toBuffer rebuilds that layout with fresh checksums. The packet's
 * field description is looked up in the protocol's specification by destination, source and
 * command. The lookup is cached, and the overridden setters for those three values mark the cache
 * stale. getFields turns the description into name/value/unit rows, which the text logger
 * consumes.
 */
package de.elvirix.protocols.vbus;

public class VBusPacket extends VBusHeader {

    /**
     * Decoded payload, 4 bytes per frame, so its length divided by 4 is the frame count.
     */
    byte[] framesData = new byte[0];

    protected VBusSpecification.Packet packetInfo;
    protected boolean packetInfoValid = false;

    protected VBusPacket(VBusProtocol protocol) {
        super(protocol, 0x10);
    }

    static VBusPacket fromBuffer(VBusProtocol protocol, byte[] buffer, int start) {

        VBusPacket packet = new VBusPacket(protocol);
        packet.fromBuffer(buffer, start);

        // Byte 8 of the header holds the frame count, and it is clamped to what the buffer holds.
        // For example, 40 bytes from start allow (40-10)/6 = 5 frames, so a header claiming 7
        // yields 5. Math.max keeps the limit at 0 when fewer than 10 bytes remain.
        int framesCount = buffer[start+8] & 0xFF;
        int maxFramesCount = Math.max(0, (buffer.length - start - 10) / 6);
        if (framesCount > maxFramesCount) {
            framesCount = maxFramesCount;
        }
        byte[] framesData = new byte[4*framesCount];

        for (int i=0; i<framesCount; i++) {
            int srcIndex = start+10+6*i;
            int dstIndex = 4*i;
            // Applied to the 4 data bytes inside buffer itself, before they are copied out.
            VBusProtocol.injectSeptett(buffer, srcIndex, 4);
            for (int j=0; j<4; j++) {
                framesData[dstIndex+j] = buffer[srcIndex+j];
            }
        }

        packet.framesData = framesData;
        return packet;
    }

    @Override
    byte[] toBuffer() {
        int framesCount = getFramesCount();
        // The buffer is 10 header bytes plus 6 per frame; 3 frames give 28 bytes.
        byte[] buffer = new byte[10+6*framesCount];
        toBuffer(buffer, 0);

        buffer[8] = (byte) framesCount;
        // The header checksum is taken over indices 1 to 9, so the frame count must be written
        // first.
        buffer[9] = VBusProtocol.calcChecksum(buffer, 1, 9);

        for (int i=0; i<framesCount; i++) {
            int srcIndex = 4*i;
            int dstIndex = 10+6*i;
            for (int j=0; j<4; j++) {
                buffer[dstIndex+j] = framesData[srcIndex+j];
            }
            // Each 4-byte frame is written back to wire form, and the frame's checksum goes in its
            // sixth byte.
            VBusProtocol.extractSeptett(buffer, dstIndex, 4);
            buffer[dstIndex+5] = VBusProtocol.calcChecksum(buffer, dstIndex, dstIndex+5);
        }

        return buffer;
    }

    public int getFramesCount() {
        return framesData.length / 4;
    }
    /**
     * Resizes the payload while keeping existing bytes: growing pads with zeros and shrinking
     * truncates. A negative count throws NegativeArraySizeException.
     */
    public void setFramesCount(int framesCount) {
        byte[] newFramesData = new byte[4*framesCount];
        int length = Math.min(framesData.length, newFramesData.length);
        for (int i=0; i<length; i++) {
            newFramesData[i] = framesData[i];
        }
        framesData = newFramesData;
    }

    /**
     * Returns the live array, so writes through it change the packet.
     */
    public byte[] getFramesData() {
        return framesData;
    }

    @Override
    public void setDestinationAddress(int destinationAddress) {
        super.setDestinationAddress(destinationAddress);
        // The lookup key changed, so the cached specification entry must be fetched again.
        packetInfoValid = false;
    }

    @Override
    public void setSourceAddress(int sourceAddress) {
        super.setSourceAddress(sourceAddress);
        packetInfoValid = false;
    }

    @Override
    public void setCommand(int command) {
        super.setCommand(command);
        packetInfoValid = false;
    }

    /**
     * Each row is {name, formatted value, unit}. Destination 0x0015 is decoded by VBusBlockType
     * instead of the specification. Without a matching entry, the result is an empty array.
     */
    public String[][] getFields() {
        updatePacketInfo();

        String[][] fields;
        if (destinationAddress == 0x0015) {
            fields = VBusBlockType.getFieldsFromPacket(this);
        } else if (packetInfo != null) {
            VBusSpecification.Field[] packetFields = packetInfo.getFields();
            fields = new String[packetFields.length][3];
            for (int i=0; i<packetFields.length; i++) {
                VBusSpecification.Field field = packetFields[i];
                fields[i][0] = field.getName().getLocalizedText();
                fields[i][1] = field.formatPreferredValue(protocol.specification, this);
                fields[i][2] = field.getPreferredUnit(protocol.specification);
            }
        } else {
            fields = new String[0][0];
        }

        return fields;
    }

    /**
     * Returns the first field flagged as a time reference, or null.
     */
    public VBusSpecification.Field getTimeRefField() {
        updatePacketInfo();
        if (packetInfo != null) {
            VBusSpecification.Field[] fields = packetInfo.getFields();
            for (int i=0; i<fields.length; i++) {
                VBusSpecification.Field field = fields[i];
                if (field.isTimeRef()) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * The lookup is cached, including a null result, until an address or command setter clears
     * packetInfoValid.
     */
    protected void updatePacketInfo() {
        if (!packetInfoValid) {
            if (protocol.specification != null) {
                packetInfo = protocol.specification.getPacket(destinationAddress, sourceAddress, command);
            } else {
                packetInfo = null;
            }
            packetInfoValid = true;
        }
    }

    /**
     * Returns null when there is no specification or no matching packet.
     */
    public VBusSpecification.Packet getPacketSpec() {
        updatePacketInfo();
        return packetInfo;
    }

}
