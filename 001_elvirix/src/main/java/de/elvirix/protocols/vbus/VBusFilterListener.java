/*
 * Hooks that each take one packet or datagram from a protocol and return an array of that type.
 */
package de.elvirix.protocols.vbus;

public interface VBusFilterListener
{
  
  public VBusPacket[] filterPacket(VBusProtocol sender, VBusPacket packet);
  
  public VBusDatagram[] filterDatagram(VBusProtocol sender, VBusDatagram datagram);

}
