/*
 * Gives every VBusDataListener callback an empty body, so a subclass overrides only the packet,
 * packet set, datagram or telegram events it needs.
 */
package de.elvirix.protocols.vbus;

public abstract class VBusDataAdapter implements VBusDataListener {

	@Override
	public void processPacket(VBusProtocol source, VBusPacket packet) {
	}

	@Override
	public void processPacketSet(VBusProtocol source, VBusPacketSet packetSet) {
	}

	@Override
	public void processDatagram(VBusProtocol source, VBusDatagram datagram) {
	}

	@Override
	public void processTelegram(VBusProtocol source, VBusTelegram telegram) {
	}

}
