/*
 * Forwards every M-Bus listener callback to a wrapped listener, so a subclass can override only
 * the callbacks it needs. When the wrapped listener is null, each call does nothing and the
 * getters return -1 or null.
 */
package de.elvirix.protocols.mbus;

import java.util.Date;

/**
 *
 * Adapts M-Bus events by delegating them to a parent class. Override those methods that should do something else.
 *
 */
public class MBusEventAdapter implements MBusEventListener {

    MBusEventListener parent;


    public MBusEventAdapter(MBusEventListener parent) {
        this.parent = parent;
    }

    public void receivedByte(MBusProtocol sender, int rx, Date timestamp) {
        if(parent != null) parent.receivedByte(sender, rx, timestamp);
    }

    public void receivedPacket(MBusProtocol sender, MBusPacket packet) {
        if(parent != null) parent.receivedPacket(sender, packet);
    }

    public int getPointValue(MBusProtocol sender, MBusPacket packet, int index) {
        if(parent != null) return parent.getPointValue(sender, packet, index);
        // A negative value makes MBusProtocol.receivedPacket leave this point out of its read
        // response, so no parent means no point is answered.
        return -1;
    }

    public void setPointValue(MBusProtocol sender, MBusPacket packet, int index, int value) {
        if(parent != null) parent.setPointValue(sender, packet, index, value);
    }

    public byte[] getBuffer(MBusProtocol sender, MBusPacket packet, int index) {
        if(parent != null) return parent.getBuffer(sender, packet, index);
        // A null buffer makes MBusProtocol.receivedPacket send no buffer-write response.
        return null;
    }

    public void setBuffer(MBusProtocol sender, MBusPacket packet, int index, byte[] buffer) {
        if(parent != null) parent.setBuffer(sender, packet, index, buffer);
    }

}
