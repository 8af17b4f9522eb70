/*
 * Holds the addressing shared by every frame type, which is destination, source and a creation
 * timestamp. It also reads and writes the first six wire bytes: sync byte, destination and source
 * as little-endian shorts, then the version byte. Subclasses supply version, command and total
 * length, and extend fromRawBuffer and toRawBuffer for their payload, calling the super method
 * first. Setters fire bean property-change events to listeners registered on the instance.
 */
package de.elvirix.protocols.vbus;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Date;

public abstract class VBusHeader implements Comparable<VBusHeader> {

	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	/**
	 * Defaults to the moment the object is created; fromRawBuffer leaves it unchanged.
	 */
	private Date timestamp = new Date();
	private int destination;
	private int source;

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		Date oldTimestamp = this.timestamp;
		this.timestamp = timestamp;
		firePropertyChangeEvent("timestamp", oldTimestamp, timestamp);
	}

	public int getDestination() {
		return destination;
	}

	public void setDestination(int destination) {
		int oldDestination = this.destination;
		this.destination = destination;
		firePropertyChangeEvent("destination", oldDestination, destination);
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		int oldSource = this.source;
		this.source = source;
		firePropertyChangeEvent("source", oldSource, source);
	}

	public abstract int getVersion();
	public abstract int getCommand();
	abstract int getRawLength();

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(propertyName, listener);
	}

	protected void firePropertyChangeEvent(String propertyName, Object oldValue, Object newValue) {
		pcs.firePropertyChange(propertyName, oldValue, newValue);
	}

	@Override
	public int compareTo(VBusHeader o) {
		// Orders by version, then source, destination and command, so a packet (0x10) sorts before
		// a datagram (0x20) whatever their addresses.
		int result = getVersion() - o.getVersion();
		if (result == 0) {
			result = source - o.source;
		}
		if (result == 0) {
			result = destination - o.destination;
		}
		if (result == 0) {
			result = getCommand() - o.getCommand();
		}
		return result;
	}

	public void fromRawBuffer(byte[] buffer, int start) {
		// Rejects bytes whose version at offset 5 differs from this subclass's, for example
		// datagram bytes given to a VBusPacket; no checksum is checked here.
		if (buffer[start + 5] != getVersion()) {
			throw new IllegalArgumentException();
		}
		destination = VBusProtocol.getRawShort(buffer, start + 1);
		source = VBusProtocol.getRawShort(buffer, start + 3);
	}

	public byte[] toRawBuffer() {
		// Sized by getRawLength, so a VBusPacket's frame count must be set before encoding.
		byte[] buffer = new byte[getRawLength()];
		toRawBuffer(buffer, 0);
		return buffer;
	}

    public void toRawBuffer(byte[] buffer, int start) {
		buffer[start + 0] = VBusProtocol.SYNC_BYTE;
		VBusProtocol.setRawShort(buffer, start + 1, destination);
		VBusProtocol.setRawShort(buffer, start + 3, source);
		buffer[start + 5] = (byte) getVersion();
	}

}
