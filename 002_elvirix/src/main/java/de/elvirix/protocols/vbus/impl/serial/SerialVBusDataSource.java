/*
 * Wraps one RXTX comm port identifier as a live-only VBus data source. The port name serves as
 * both id and name, and connectLive hands this source to a SerialVBusConnection, which opens the
 * port through getCommId.
 */
package de.elvirix.protocols.vbus.impl.serial;

import de.elvirix.progress.ProgressListener;
import de.elvirix.protocols.vbus.VBusConnection;
import de.elvirix.protocols.vbus.VBusDataSource;
import de.elvirix.protocols.vbus.VBusDataSourceProvider;
import de.elvirix.protocols.vbus.VBusRecordset;
import de.elvirix.protocols.vbus.spec.VBusSpecification;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;

/**
 * A serial VBus data source via RXTX.
 */
public class SerialVBusDataSource implements VBusDataSource {

	/**
	 * The comm identifier.
	 */
	private CommPortIdentifier commId;

	/**
	 * Constructor.
	 *
	 * @param commId
	 *            the comm identifier
	 */
	SerialVBusDataSource(CommPortIdentifier commId) {
		// Package-private, so the provider's discovery can wrap identifiers it has already
		// enumerated without a second lookup by name.
		this.commId = commId;
	}

	/**
	 * Constructor.
	 *
	 * @param commName
	 *            the name of the comm port
	 * @throws NoSuchPortException
	 */
	public SerialVBusDataSource(String commName) throws NoSuchPortException {
		// The lookup throws NoSuchPortException for an unknown name, which the provider's
		// createDataSourceById turns into a null result.
		this(CommPortIdentifier.getPortIdentifier(commName));
	}

	@Override
	public VBusDataSourceProvider getProvider() {
		return SerialVBusDataSourceProvider.getInstance();
	}

	@Override
	public String getId() {
		// Id and name are the same port name, so createDataSourceById(getId()) can rebuild this
		// source later.
		return commId.getName();
	}

	@Override
	public String getName() {
		return commId.getName();
	}

	@Override
	public String getDescription() {
		return null;
	}

	/**
	 * Returns the comm identifier.
	 *
	 * @return the comm identifier
	 */
	public CommPortIdentifier getCommId() {
		return commId;
	}

	@Override
	public boolean isSupportingLiveData() {
		return true;
	}

	@Override
	public boolean isSupportingRecordedData() {
		return false;
	}

	@Override
	public boolean isProtectingLiveData() {
		return false;
	}

	@Override
	public boolean isProtectingRecordedData() {
		return false;
	}

	@Override
	public VBusConnection connectLive() throws Exception {
		SerialVBusConnection connection = new SerialVBusConnection(this);
		// Blocks until the background thread has opened and configured the port; if that fails,
		// the exception propagates and no connection is returned.
		connection.connect();
		return connection;
	}

	@Override
	public VBusRecordset openRecordset(VBusSpecification spec, ProgressListener progress) throws Exception {
		// Matches isSupportingRecordedData returning false.
		throw new UnsupportedOperationException();
	}

}
