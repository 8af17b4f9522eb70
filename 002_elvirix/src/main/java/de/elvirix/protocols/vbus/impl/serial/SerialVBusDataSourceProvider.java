package de.elvirix.protocols.vbus.impl.serial;

import de.elvirix.progress.ProgressListener;
import de.elvirix.protocols.vbus.VBusDataSource;
import de.elvirix.protocols.vbus.VBusDataSourceProvider;
import de.elvirix.protocols.vbus.impl.VBusDataSourceServiceImpl;

import gnu.io.CommPortIdentifier;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Singleton for listing serial VBus data sources.
 */
public class SerialVBusDataSourceProvider implements VBusDataSourceProvider {

	/**
	 * The singleton.
	 */
	private static final SerialVBusDataSourceProvider instance = new SerialVBusDataSourceProvider();

	/**
	 * Static constructor.
	 */
	static {
		// Runs when the class loads. The instance field is declared above this block, so
		// getInstance() is already non-null here; swapping their order would register null.
		VBusDataSourceServiceImpl.getInstance().registerProvider(getInstance());
	}

	/**
	 * Accesses the singleton.
	 *
	 * @return the singleton
	 */
	public static SerialVBusDataSourceProvider getInstance() {
		return instance;
	}

	/**
	 * Constructor.
	 */
	private SerialVBusDataSourceProvider() {
	}

	@Override
	public String getId() {
		return getClass().getName();
	}

	@Override
	public String getName() {
		return "Serial Connection";
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public VBusDataSource[] discoverDataSources(ProgressListener progress) throws Exception {
		return discoverDataSources(progress, false);
	}

	/**
	 * Retrieves a list of the available serial VBus data sources.
	 *
	 * @param progress
	 *            an optional progress listener
	 * @param skipTest
	 *            skip the pause for each available port
	 * @return an array of available data sources
	 * @throws Exception
	 */
	public VBusDataSource[] discoverDataSources(ProgressListener progress, boolean skipTest) throws Exception {
		if (progress != null) {
			String message = "Checking serial port for VBus...";
			progress.setMessage(message);
			progress.setProgress(0f);
			progress.setNote(null);
			progress.setState(ProgressListener.State.STARTED);
		}

		/* find available candidates */
		ArrayList<SerialVBusDataSource> dataSources = new ArrayList<SerialVBusDataSource>();
		// Takes every port RXTX reports, without filtering by port type.
		ArrayList<CommPortIdentifier> commIds = Collections.list(CommPortIdentifier.getPortIdentifiers());
		int n = commIds.size();
		for (int i = 0; i < n; i++) {
			/* get next comm identifier */
			CommPortIdentifier commId = commIds.get(i);

			/* update the progress listener */
			if (progress != null) {
				if (progress.isCanceled()) {
					// On cancel, the ports collected so far are still returned and the listener
					// still ends in DONE.
					break;
				}
				// The fraction is set before handling port i. For example, 4 ports give 0, 0.25,
				// 0.5 and 0.75, then 1 at the end.
				progress.setProgress((float) i / n);
				progress.setNote(commId.getName());
			}

			if (!skipTest) {
				/* brief pause for each port */
				try {
					// An interruption is printed and the scan continues with the next port.
					Thread.sleep(200);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}

			/* add data source */
			dataSources.add(new SerialVBusDataSource(commId));
		}

		if (progress != null) {
			String message = "Finished!";
			progress.setProgress(1f);
			progress.setNote(message);
			progress.setState(ProgressListener.State.DONE);
		}

		return dataSources.toArray(new SerialVBusDataSource[dataSources.size()]);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The <code>id</code> corresponds to the name of the comm port.
	 */
	@Override
	public VBusDataSource createDataSourceById(String id) {
		try {
			return new SerialVBusDataSource(id);
		} catch (Exception ex) {
			// An unknown port name yields null instead of an exception.
			return null;
		}
	}

}
