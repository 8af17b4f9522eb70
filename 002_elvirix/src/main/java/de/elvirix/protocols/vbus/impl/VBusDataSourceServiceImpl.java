/*
 * Keeps a process-wide registry that maps provider id strings to data source providers, and is
 * reached through the single eagerly created instance. Registering a second provider with the same
 * id replaces the first one. Unregistering removes whatever provider is stored under the given
 * provider's id. Hashtable synchronizes each call and rejects null ids, and lookups of unknown ids
 * return null.
 */
package de.elvirix.protocols.vbus.impl;

import de.elvirix.protocols.vbus.VBusDataSourceProvider;
import de.elvirix.protocols.vbus.VBusDataSourceService;

import java.util.Hashtable;

/**
 * <p>
 * Default implementation of the VBusDataSourceService interface.
 * </p>
 * 
 * @see VBusDataSourceService
 */
public class VBusDataSourceServiceImpl implements VBusDataSourceService {
	private static final VBusDataSourceServiceImpl instance = new VBusDataSourceServiceImpl();

	public static VBusDataSourceServiceImpl getInstance() {
		return instance;
	}

	private Hashtable<String, VBusDataSourceProvider> dataSourceProviders;

	private VBusDataSourceServiceImpl() {
		dataSourceProviders = new Hashtable<String, VBusDataSourceProvider>();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void registerProvider(VBusDataSourceProvider provider) {
		dataSourceProviders.put(provider.getId(), provider);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void unregisterProvider(VBusDataSourceProvider provider) {
		dataSourceProviders.remove(provider.getId());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public VBusDataSourceProvider getProviderById(String id) {
		return dataSourceProviders.get(id);
	}
}
