/*
 * Default filter whose two methods both return null. Subclasses override only the method they
 * need.
 */
package de.elvirix.protocols.vbus;

public class VBusFilterAdapter implements VBusFilterListener
{

  @Override
  public VBusPacket[] filterPacket(VBusProtocol sender, VBusPacket packet)
  {
    return null;
  }

  @Override
  public VBusDatagram[] filterDatagram(VBusProtocol sender, VBusDatagram datagram)
  {
    return null;
  }
}
