package de.elvirix.protocols.vbus;

import de.elvirix.progress.ProgressListener;

/**
 * Finds the data sources of one kind (for example LAN loggers or serial ports).
 */
public interface VBusDataSourceProvider {

	String getId();

	String getName();

	String getDescription();

	VBusDataSource[] discoverDataSources(ProgressListener progress) throws Exception;

	VBusDataSource createDataSourceById(String id);
}
