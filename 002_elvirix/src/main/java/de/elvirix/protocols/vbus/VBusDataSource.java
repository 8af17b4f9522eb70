/*
 * Describes one source of bus data by id, name and description, and states whether it offers and
 * protects live and recorded data. It can open a live VBusConnection, or a recordset read against
 * a given specification while reporting progress.
 */
package de.elvirix.protocols.vbus;

import de.elvirix.progress.ProgressListener;
import de.elvirix.protocols.vbus.spec.VBusSpecification;

public interface VBusDataSource {

	VBusDataSourceProvider getProvider();

	String getId();

	String getName();

	String getDescription();

	boolean isSupportingLiveData();

	boolean isSupportingRecordedData();

	boolean isProtectingLiveData();

	boolean isProtectingRecordedData();

	VBusConnection connectLive() throws Exception;

	VBusRecordset openRecordset(VBusSpecification vBusSpecification, ProgressListener progressListener) throws Exception;

}
