/*
 * Callbacks for what a VBusProtocol receives: single bytes, packets, datagrams, packet sets and
 * telegrams. Each callback names the sending protocol.
 */
package de.elvirix.protocols.vbus;

import java.util.EventListener;

public interface VBusEventListener extends EventListener
{

  public void receivedByte(VBusProtocol sender, int rx);

  public void receivedPacket(VBusProtocol sender, VBusPacket packet);

  public void receivedDatagram(VBusProtocol sender, VBusDatagram datagram);

  public void receivedPacketSet(VBusProtocol sender, VBusPacket[] packetSet);
  
  public void receivedTelegram(VBusProtocol sender, VBusTelegram telegram);
}
