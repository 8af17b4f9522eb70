package de.elvirix.protocols.vbus.impl;

import de.elvirix.protocols.vbus.VBusDataSource;
import de.elvirix.protocols.vbus.VBusDatagram;
import de.elvirix.protocols.vbus.VBusPacketSet;
import de.elvirix.protocols.vbus.VBusRecordset;
import de.elvirix.protocols.vbus.spec.VBusSpecification;

import java.util.Date;

/**
 * <p>
 * Default implementation of the VBusRecordset interface.
 * </p>
 * 
 * @see VBusDataSource
 */
public class AbstractVBusRecordset implements VBusRecordset {
	/** The datasource from which this recordset originates. */
	private VBusDataSource dataSource;
	
	/** Minimum timestamp of this recordset. */
	private Date minimumTimestamp;
	
	/** Maximum timestamp of this recordset. */
	private Date maximumTimestamp;
	
	/** All packet sets in this recordset. */
	private VBusPacketSet[] packetSets;
	
	/** All datagrams in this recordset. */
	private VBusDatagram[] datagrams;
	
	/** Specifications of all packets in this recordset. */
	private VBusSpecification.Packet[] packetSpecs;
	
	/** Create a new instance of this class. */
	public AbstractVBusRecordset(VBusDataSource dataSource) {
		this.dataSource = dataSource;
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
	public Date getMinimumTimestamp() {
		return minimumTimestamp;
	}

	/**
	 * Stores the Date reference as given, so later changes to that Date show up here.
	 */
	protected void setMinimumTimestamp(Date minimumTimestamp) {
		this.minimumTimestamp = minimumTimestamp;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Date getMaximumTimestamp() {
		return maximumTimestamp;
	}

	protected void setMaximumTimestamp(Date maximumTimestamp) {
		this.maximumTimestamp = maximumTimestamp;
	}

	protected void setPacketSets(VBusPacketSet[] packetSets) {
		this.packetSets = packetSets;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getPacketSetCount() {
		// Throws NullPointerException until setPacketSets has been called.
		return packetSets.length;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public VBusPacketSet getPacketSet(int index) {
		// An index outside 0 to getPacketSetCount() - 1 throws ArrayIndexOutOfBoundsException.
		return packetSets[index];
	}

	protected void setDatagrams(VBusDatagram[] datagrams) {
		this.datagrams = datagrams;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getDatagramCount() {
		// Throws NullPointerException until setDatagrams has been called.
		return datagrams.length;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public VBusDatagram getDatagram(int index) {
		return datagrams[index];
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public VBusSpecification.Packet[] getPacketSpecs() {
		// Returns the stored array itself, so changes by the caller affect this recordset; null
		// until setPacketSpecs is called.
		return packetSpecs;
	}

	protected void setPacketSpecs(VBusSpecification.Packet[] packetSpecs) {
		this.packetSpecs = packetSpecs;
	}
}
