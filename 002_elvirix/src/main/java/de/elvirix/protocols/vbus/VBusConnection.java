/*
 * Declares a live bus connection with its data source and connection state. It sends raw bytes or
 * encoded headers, and offers request calls for waiting on and releasing the bus and for reading
 * or writing a value by id at a destination. Received data, debug reports and bean property
 * changes reach the listeners registered through it.
 */
package de.elvirix.protocols.vbus;

import java.beans.PropertyChangeListener;

public interface VBusConnection {

	enum ConnectionState {
		DISCONNECTED, CONNECTING, CONNECTED, INTERRUPTING, INTERRUPTED, DISCONNECTING
	}

	VBusDataSource getDataSource();

	void disconnect();

	ConnectionState getConnectionState();

	void sendRaw(final byte[] buffer, final int start, final int length);

	void send(VBusHeader header);

	VBusDatagram waitForFreeBus(int timeout);

	void releaseBus(int destination);

	VBusDatagram getValueById(int destination, int valueId);

	VBusDatagram setValueById(int destination, int valueId, int value, boolean save);

	void addDataListener(VBusDataListener listener);

	void removeDataListener(VBusDataListener listener);

	void addDebugListener(VBusDebugListener listener);

	void removeDebugListener(VBusDebugListener listener);

	public abstract void addPropertyChangeListener(PropertyChangeListener listener);

	public abstract void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

	public abstract void removePropertyChangeListener(PropertyChangeListener listener);

	public abstract void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

}
