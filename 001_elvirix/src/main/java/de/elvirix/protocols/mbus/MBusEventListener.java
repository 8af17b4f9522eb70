package de.elvirix.protocols.mbus;

import java.util.Date;

/**
 *
 * Listener that is called when events occur.
 * 
 */
public interface MBusEventListener {

    /**
     * Called for each received byte.
     *
     * @param sender    The protocol object from which the event originated.
     * @param rx        The received byte.
     * @param timestamp The timestamp when the byte was received.
     */
    void receivedByte(MBusProtocol sender, int rx, Date timestamp);

    /**
     * Called for each received packet.
     *
     * @param sender    The protocol object from which the event originated.
     * @param packet    The received packet.
     */
    void receivedPacket(MBusProtocol sender, MBusPacket packet);

    /**
     * Called if this is an H-Bus; reads a M-Bus point value.
     *
     * @param sender    The protocol object from which the event originated.
     * @param packet    The received packet.
     * @param index     The point index.
     * @return          The point value.
     */
    int getPointValue(MBusProtocol sender, MBusPacket packet, int index);

    /**
     * Called if this is a M-Bus; writes a H-Bus point value.
     *
     * @param sender    The protocol object from which the event originated.
     * @param packet    The received packet.
     * @param index     The point index.
     * @param value     The point value.
     */
    void setPointValue(MBusProtocol sender, MBusPacket packet, int index, int value);

    /**
     * Called if this is a H-Bus; reads a M-Bus buffer value.
     *
     * @param sender    The protocol object from which the event originated.
     * @param packet    The received packet.
     * @param index     The buffer index.
     * @return          The buffer.
     */
    byte[] getBuffer(MBusProtocol sender, MBusPacket packet, int index);

    /**
     * Called if this is a M-Bus; writes a H-Bus value.
     *
     * @param sender    The protocol object from which the event originated.
     * @param packet    The received packet.
     * @param index     The buffer index.
     * @param buffer    The buffer value.
     */
    void setBuffer(MBusProtocol sender, MBusPacket packet, int index, byte[] buffer);

}
