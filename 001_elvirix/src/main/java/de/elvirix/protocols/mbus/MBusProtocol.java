package de.elvirix.protocols.mbus;

import java.util.Date;

/**
 *
 * Represents a M-Bus protocol. Overwrite the send method to implement sending.
 * 
 */
public class MBusProtocol {

    /**
     * Calculates the CRC16 checksum for one byte. Use this method multiple times to
     * calculate the CRC16 checksum of a whole buffer.
     *
     * @param _crc   The current CRC checksum.
     * @param _data  The new byte.
     * @return       The new CRC checksum.
     */
    public static int calcCrc16(int _crc, int _data) {
        // Bitwise CRC-16, low bit first, with polynomial 0x8408. Only the low 8 bits of the data
        // are examined, so passing a sign-extended byte gives the same result. Both callers start
        // with 0.
        int crc = _crc;
        int data = _data;
        for(int i = 0; i < 8; i ++) {
            if(((data ^ crc) & 1) != 0) crc = (crc >> 1) ^ 0x8408;
            else crc >>= 1;
            data >>= 1;
        }
        return crc;
    }


    /**
     * 42 bytes: 6 header, 30 data, 2 CRC and 4 spare.
     */
    byte rxBuffer[] = new byte[6 + 30 + 2 + 4];

    int rxIndex = 0;
    long lastRxTimestamp = 0;

    MBusEventListener listener = null;


    /**
     * Must be called on bytes received by a derived class, because this class
     * module does not care how the data arrive.
     *
     * @param rx The byte that arrived.
     */
    public void receivedByte(int rx) {
        receivedByte(rx, new Date());
    }

    /**
     * Must be called on bytes received by a derived class, because this class
     * module does not care how the data arrive.
     *
     * @param rx        The byte that arrived.
     * @param timestamp The receive time of the byte.
     */
    public void receivedByte(int rx, Date timestamp) {
        if(listener != null) listener.receivedByte(this, rx, timestamp);

        // get interval after last byte

        long rxTimespan = timestamp.getTime() - lastRxTimestamp;
        // This is the same as storing this byte's time. Starting from 0, the first byte always
        // sees a gap of at least 60 ms.
        lastRxTimestamp += rxTimespan;

        // if the interval after the last byte is at least 60 ms then
        // the next byte is the first byte of a new MBUS-packet.

        if(rxTimespan >= 60) rxIndex = 0;

        rxBuffer[rxIndex ++] = (byte)rx;

        // check if the packet is complete

        if(rxIndex >= 8 && rxIndex == rxBuffer[3]) {
            int crc = 0;
            for(int i = 0; i < rxIndex - 2; i ++) crc = calcCrc16(crc, rxBuffer[i]);
            // The received CRC is stored low byte first, matching injectCrc.
            int refCrc = (rxBuffer[rxIndex - 2] & 0xFF) | ((rxBuffer[rxIndex - 1] & 0xFF) << 8);

            if(crc == refCrc) receivedPacket(rxBuffer, rxIndex, timestamp);

            // The index is reset whether or not the CRC matched, so a packet with a bad CRC is
            // dropped silently.
            rxIndex = 0;
        } else if(rxIndex >= rxBuffer.length) rxIndex = 0;
    }

    /**
     * Parses from index 0 and does nothing without a listener. A response is built only for read
     * requests.
     */
    public void receivedPacket(byte[] buffer, int length, Date timestamp) {
        if(listener != null) {
            MBusPacket txPacket = null;
            MBusPacket rxPacket = new MBusPacket(this, timestamp);
            rxPacket.fromBuffer(buffer, 0);
            listener.receivedPacket(this, rxPacket);

            int command = rxPacket.getCommand();
            byte rxBuffer[] = rxPacket.getDataBuffer();

            // if points were read, return their values

            if((command == 0x31 && rxBuffer.length >= 1) || (command == 0x33 && rxBuffer.length >= 2)) {
                // This is a signed byte, so addresses above 0x7F come out negative.
                int start = rxBuffer[0];
                // A negative count from the signed byte is treated as 0, so no points are read.
                int count = (command == 0x31)? 1: Math.max(rxBuffer[1], 0);
                int addresses[] = new int[count];
                int values[] = new int[count];
                int index = 0;
                for(int i = 0; i < count; i ++) {
                    int value = listener.getPointValue(this, rxPacket, start + i);
                    // Negative values mean "no value" and are left out. No reply is sent unless at
                    // least one point has a value.
                    if(value >= 0) {
                        addresses[index] = start + i;
                        values[index] = value;
                        index ++;
                    }
                }

                // get values and send response (a WritePoint response if
                // command was ReadPoint, a WritePoints response if it
                // was ReadPoints).

                if(index > 0) {
                    txPacket = new MBusPacket(this, timestamp);
                    // ReadPoint is answered with a single WritePoint. ReadPoints is answered with
                    // WritePoints covering only the points that have values.
                    if(command == 0x31) txPacket.initializeAsWritePoint(addresses[0], values[0]);
                    else txPacket.initializeAsWritePoints(addresses, values, index);
                }

            // if a buffer was read, get data and send response

            } else if(command == 0x3F && rxBuffer.length >= 1) {
                int address = rxBuffer[0];
                byte[] dataBuffer = listener.getBuffer(this, rxPacket, address);
                if(dataBuffer != null) {
                    txPacket = new MBusPacket(this, timestamp);
                    txPacket.initializeAsWriteBuffer(address, dataBuffer, 0, dataBuffer.length);
                }

            // if points were written, send them to the listener

            } else if(command == 0xB1 || command == 0xB3) {
                // The data is read as address/value pairs. A trailing odd byte is ignored, and
                // with no data the listener is never called.
                int count = rxBuffer.length >> 1;
                for(int i = 0; i < count; i ++) {
                    int address = rxBuffer[i * 2];
                    int value = rxBuffer[i * 2 + 1];
                    listener.setPointValue(this, rxPacket, address, value);
                }

            // if a buffer was written, write it to the listener

            } else if(command == 0xBF && rxBuffer.length >= 1) {
                int address = rxBuffer[0];
                int count = rxBuffer.length - 1;
                byte[] dataBuffer = new byte[count];
                // Reverses the 0xAA XOR applied by initializeAsWriteBuffer.
                for(int i = 0; i < count; i ++) dataBuffer[i] = (byte)(rxBuffer[i + 1] ^ 0xAA);
                listener.setBuffer(this, rxPacket, address, dataBuffer);
            }

            // send the response, if there is something to send

            if(txPacket != null) {
                txPacket.initializeAsResponse(rxPacket);
                send(txPacket);
            }
        }
    }

    /**
     * Overwrite this method to implement low level sending of an M-Bus-packet.
     * 
     * @param packet The packet to be sent.
     */
    public void send(MBusPacket packet) {
    }


    /**
     * Returns the listener that is called when bytes are received or the application
     * wants to obtain/set M-Bus values.
     *
     * @return The listener.
     */
    public MBusEventListener getListener() {
        return listener;
    }

    /**
     * Sets the listener that is called when bytes are received or the application
     * wants to obtain/set M-Bus values.
     *
     * @param listener The listener.
     */
    public void setListener(MBusEventListener listener) {
        this.listener = listener;
    }

    /**
     * Returns a new M-Bus packet bound to this protocol.
     *
     * @return The new packet.
     */
    public MBusPacket newPacket() {
        return new MBusPacket(this, new Date());
    }

}
