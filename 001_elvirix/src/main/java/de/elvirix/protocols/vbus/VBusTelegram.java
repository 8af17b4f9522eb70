/*
 * Models a VBus telegram: a fixed 8-byte header, optionally followed by 7 data bytes, giving a
 * 17-byte form. The length is chosen by getTelegramSizeByCommand from the low 5 bits of the
 * command. fromBuffer and toBuffer convert between that wire layout and the data array.
 */
package de.elvirix.protocols.vbus;

import de.elvirix.SR;

public class VBusTelegram extends VBusHeader {

    private byte[] data = new byte[7];

    protected VBusTelegram(VBusProtocol protocol) {
        super(protocol, 0x30);
    }

    static VBusTelegram fromBuffer(VBusProtocol protocol, byte[] buffer, int start) {

        VBusTelegram telegram = new VBusTelegram(protocol);
        telegram.fromBuffer(buffer, start);
        telegram.command = buffer[start+6];

        // Only 17-byte telegrams carry data; for every other size the data stays zeroed.
        int size = getTelegramSizeByCommand(telegram.command);
        if (size == 17) {
            for (int i=0; i<7; i++) {
                telegram.data[i] = buffer[start+8+i];
            }
            // Byte 15 holds the septett byte for the 7 data bytes read from offsets 8 to 14.
            VBusProtocol.injectSeptett(telegram.data, 0, 7, buffer[start+15]);
        } else {
            for (int i=0; i<7; i++) {
                telegram.data[i] = 0;
            }
        }

        return telegram;
    }

    @Override
    byte[] toBuffer() {
        int size = getTelegramSizeByCommand(command);

        // A command whose size is -1 makes this allocation throw NegativeArraySizeException, so
        // the command must map to a known size.
        byte[] buffer = new byte[size];
        buffer[0] = (byte) 0xAA;
        buffer[1] = (byte) destinationAddress;
        buffer[2] = (byte) (destinationAddress >> 8);
        buffer[3] = (byte) sourceAddress;
        buffer[4] = (byte) (sourceAddress >> 8);
        buffer[5] = (byte) 0x30;
        buffer[6] = (byte) command;
        // The header checksum covers bytes 1 to 7, so it is written after the address and command
        // bytes.
        buffer[7] = VBusProtocol.calcChecksum(buffer, 1, 7);

        if (size == 17) {
            for (int i=0; i<7; i++) {
                buffer[8+i] = data[i];
            }
            VBusProtocol.extractSeptett(buffer, 8, 7);
            // The data section gets its own checksum in the final byte.
            buffer[16] = VBusProtocol.calcChecksum(buffer, 8, 16);
        }

        return buffer;
    }

    /**
     * Only the low 5 bits of the command decide the size. For example, 0x25 & 0x1F = 0x05 gives
     * 17.
     */
    public static int getTelegramSizeByCommand(int command) {
        switch (command & 0x1F) {
            case 0x01:
            case 0x02:
            case 0x04:
                return 8;
            case 0x03:
            case 0x05:
            case 0x06:
            case 0x07:
                return 17;
            default:
                return -1;
        }
    }

    /**
     * Returns the live 7-byte array, not a copy.
     */
    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("VBusTelegram: ");
        sb.append(SR.toHexString(destinationAddress, 4, true));
        sb.append(" <= ");
        sb.append(SR.toHexString(sourceAddress, 4, true));
        sb.append(", Command ");
        sb.append(SR.toHexString(command, 2, true));
        sb.append(", Data {");
        sb.append(SR.toHexString(data, false, true));
        sb.append("}");
        return sb.toString();
    }

}
