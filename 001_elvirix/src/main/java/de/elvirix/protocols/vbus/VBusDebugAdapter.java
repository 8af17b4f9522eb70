/*
 * Implements every VBusDebugListener callback as an empty method, so a subclass overrides only the
 * debug events it needs.
 */
package de.elvirix.protocols.vbus;

public class VBusDebugAdapter implements VBusDebugListener
{
	
	@Override
	public void receivedJunkByte(int rx)
	{
	}

	@Override
	public void receivedMsbError(byte[] buffer, int start, int length, int rx)
	{
	}

	@Override
	public void receivedBufferOverflow(byte[] buffer, int start, int length, int rx)
	{
	}

	@Override
	public void receivedCrcError(byte[] buffer, int start, int length)
	{
	}

}
