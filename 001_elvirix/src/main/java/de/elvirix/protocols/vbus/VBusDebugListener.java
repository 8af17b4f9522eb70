/*
 * Callbacks for receive faults: junk bytes, MSB errors, buffer overflow and CRC errors. Three of
 * them pass the buffer with its start and length.
 */
package de.elvirix.protocols.vbus;

public interface VBusDebugListener
{
	
	public void receivedJunkByte(int rx);
	
	public void receivedMsbError(byte[] buffer, int start, int length, int rx);
	
	public void receivedBufferOverflow(byte[] buffer, int start, int length, int rx);
	
	public void receivedCrcError(byte[] buffer, int start, int length);

}
