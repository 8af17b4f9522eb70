package de.elvirix.protocols.vbus;

import java.util.Date;

import de.elvirix.protocols.vbus.spec.VBusSpecification;

/**
 * Recorded data opened from a VBusDataSource: packet sets and datagrams between two timestamps.
 */
public interface VBusRecordset {

	VBusDataSource getDataSource();

	Date getMinimumTimestamp();

	Date getMaximumTimestamp();

	int getPacketSetCount();

	VBusPacketSet getPacketSet(int index);

	int getDatagramCount();

	VBusDatagram getDatagram(int index);

	VBusSpecification.Packet[] getPacketSpecs();
}
