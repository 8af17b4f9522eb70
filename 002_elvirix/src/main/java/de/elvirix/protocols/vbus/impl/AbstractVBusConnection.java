/*
 * Base connection that builds request datagrams, serializes them with send, and waits for matching
 * replies. Each request method registers a temporary data listener and sends while holding a
 * one-element array's monitor. It then waits on that array until the listener stores a matching
 * datagram or the timeout passes, and returns the stored datagram or null. Connection state is
 * kept here and reported to listeners through a PropertyChangeSupport.
 */
package de.elvirix.protocols.vbus.impl;

import de.elvirix.protocols.vbus.VBusConnection;
import de.elvirix.protocols.vbus.VBusDataAdapter;
import de.elvirix.protocols.vbus.VBusDataListener;
import de.elvirix.protocols.vbus.VBusDataSource;
import de.elvirix.protocols.vbus.VBusDatagram;
import de.elvirix.protocols.vbus.VBusHeader;
import de.elvirix.protocols.vbus.VBusProtocol;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * <p>
 * Default implementation of the VBusConnection interface.
 * </p>
 * 
 * @see VBusConnection
 */
public abstract class AbstractVBusConnection extends VBusProtocol implements VBusConnection {
	private VBusDataSource dataSource;
	private ConnectionState connectionState;
	/**
	 * Owned by this connection and used only for the property-change methods below, with this
	 * connection as the event source.
	 */
	private PropertyChangeSupport pcs;
	
	public AbstractVBusConnection(VBusDataSource dataSource) {
		this.dataSource = dataSource;
		this.connectionState = ConnectionState.DISCONNECTED;
		this.pcs = new PropertyChangeSupport(this);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public VBusDataSource getDataSource() {
		return dataSource;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ConnectionState getConnectionState() {
		return connectionState;
	}
	
	/**
	 * PropertyChangeSupport sends no event when the old and new values are equal and non-null.
	 */
	protected void setConnectionState(ConnectionState connectionState) {
		ConnectionState oldConnectionState = this.connectionState;
		this.connectionState = connectionState;
		firePropertyChange("connectionState", oldConnectionState, connectionState);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void send(VBusHeader header) {
		// Serializes the whole header and hands the full buffer to the subclass's sendRaw.
		byte[] buffer = header.toRawBuffer();
		sendRaw(buffer, 0, buffer.length);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public VBusDatagram waitForFreeBus(int timeout) {
		// The final one-element array lets the anonymous listener hand back the datagram, and it
		// also serves as the lock and the wait object.
		final VBusDatagram[] result = new VBusDatagram[1];
		VBusDataListener listener = new VBusDataAdapter() {
			@Override
			public void processDatagram(VBusProtocol source, VBusDatagram datagram) {
				// Any datagram with command 0x0500 counts, whatever its source or destination.
				if (datagram.getCommand() == 0x0500) {
					synchronized (result) {
						result[0] = datagram;
						result.notifyAll();
					}
				}
			}
		};
		VBusDatagram received;
		// The listener is added while this thread holds the monitor, so a matching datagram that
		// arrives before wait starts makes the listener block in its synchronized block until wait
		// releases the monitor. The notification therefore cannot be lost.
		synchronized (result) {
			addDataListener(listener);
			try {
				// The timeout is in milliseconds, and 0 waits until notified. On timeout result[0]
				// is still null, so null is returned.
				result.wait(timeout);
			} catch (InterruptedException ex) {
				// After an interrupt the stack trace is printed, the listener is still removed,
				// and whatever result[0] holds is returned.
				ex.printStackTrace();
			} finally {
				removeDataListener(listener);
			}
			received = result[0];
		}
		return received;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void releaseBus(int address) {
		// Command 0x0600 is sent without waiting for any reply.
		VBusDatagram txDatagram = new VBusDatagram();
		txDatagram.setDestination(address);
		// 0x0020 is the source address used by every request here, and replies are matched by
		// their destination being this address.
		txDatagram.setSource(0x0020);
		txDatagram.setCommand(0x0600);
		txDatagram.setValueId(0);
		txDatagram.setValue(0);
		
		send(txDatagram);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public VBusDatagram getValueById(int address, int valueId) {
		final VBusDatagram txDatagram = new VBusDatagram();
		txDatagram.setDestination(address);
		txDatagram.setSource(0x0020);
		txDatagram.setCommand(0x0300);
		txDatagram.setValueId(valueId);
		txDatagram.setValue(0);

		final VBusDatagram[] result = new VBusDatagram[1];
		VBusDataListener listener = new VBusDataAdapter() {
			@Override
			public void processDatagram(VBusProtocol source, VBusDatagram datagram) {
				// A reply counts only if it comes from the addressed device, is sent back to
				// 0x0020, has command 0x0100 and echoes the requested value id. The value itself
				// is not compared.
				if (datagram.getSource() == txDatagram.getDestination() && datagram.getDestination() == txDatagram.getSource() && datagram.getCommand() == 0x0100
						&& datagram.getValueId() == txDatagram.getValueId()) {
					synchronized (result) {
						result[0] = datagram;
						result.notifyAll();
					}
				}
			}
		};
		VBusDatagram received;
		synchronized (result) {
			addDataListener(listener);
			try {
				// Sending after the listener is registered and inside the lock means a fast reply
				// is still caught.
				send(txDatagram);
				// A fixed 500 ms wait, after which null is returned if no reply matched.
				result.wait(500);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			} finally {
				removeDataListener(listener);
			}
			received = result[0];
		}
		return received;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public VBusDatagram setValueById(int address, int valueId, int value, boolean save) {
		final VBusDatagram txDatagram = new VBusDatagram();
		txDatagram.setDestination(address);
		txDatagram.setSource(0x0020);
		// save selects command 0x0400 instead of 0x0200, and the reply is matched the same way as
		// in getValueById.
		txDatagram.setCommand(save ? 0x0400 : 0x0200);
		txDatagram.setValueId(valueId);
		txDatagram.setValue(value);
		
		final VBusDatagram[] result = new VBusDatagram[1];
		VBusDataListener listener = new VBusDataAdapter() {
			@Override
			public void processDatagram(VBusProtocol source, VBusDatagram datagram) {
				if (datagram.getSource() == txDatagram.getDestination() && datagram.getDestination() == txDatagram.getSource() && datagram.getCommand() == 0x0100
						&& datagram.getValueId() == txDatagram.getValueId()) {
					synchronized (result) {
						result[0] = datagram;
						result.notifyAll();
					}
				}
			}
		};
		VBusDatagram received;
		synchronized (result) {
			addDataListener(listener);
			try {
				send(txDatagram);
				result.wait(500);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			} finally {
				removeDataListener(listener);
			}
			received = result[0];
		}
		return received;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(propertyName, listener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * Subclasses use this to report their own property changes to the same listeners.
	 */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		pcs.firePropertyChange(propertyName, oldValue, newValue);
	}
}
