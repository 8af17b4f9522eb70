package de.elvirix.protocols.vbus;

/**
 * Keeps the registered data source providers by their ids.
 */
public interface VBusDataSourceService {

	void registerProvider(VBusDataSourceProvider provider);

	void unregisterProvider(VBusDataSourceProvider provider);

	VBusDataSourceProvider getProviderById(String id);
}
