/*
 * Gives every VBusEventListener callback an empty body, so a subclass overrides only the events it
 * handles, such as receivedPacket or receivedTelegram.
 */
package de.elvirix.protocols.vbus;

public class VBusEventAdapter implements VBusEventListener
{

	@Override
	public void receivedByte(VBusProtocol sender, int rx)
	{
	}

	@Override
	public void receivedPacket(VBusProtocol sender, VBusPacket packet)
	{
	}

	@Override
	public void receivedDatagram(VBusProtocol sender, VBusDatagram datagram)
	{
	}

	@Override
	public void receivedPacketSet(VBusProtocol sender, VBusPacket[] packetSet)
	{
	}
	@Override
  public void receivedTelegram(VBusProtocol sender, VBusTelegram telegram)
  {
  }
}
