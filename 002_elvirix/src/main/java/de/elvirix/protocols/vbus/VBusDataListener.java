package de.elvirix.protocols.vbus;

/**
 * Receives the packets, packet sets, datagrams and telegrams that a VBusProtocol decodes.
 */
public interface VBusDataListener {

	void processPacket(VBusProtocol source, VBusPacket packet);

	void processPacketSet(VBusProtocol source, VBusPacketSet packetSet);

	void processDatagram(VBusProtocol source, VBusDatagram datagram);

	void processTelegram(VBusProtocol source, VBusTelegram telegram);
}
