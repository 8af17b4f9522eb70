/*
 * Gives every VBusDebugListener callback an empty body. A listener can extend it and override only
 * the raw-byte, error or valid-frame reports it cares about. Unlike the data adapter it is
 * concrete, so it can be registered as is.
 */
package de.elvirix.protocols.vbus;

public class VBusDebugAdapter implements VBusDebugListener {

	@Override
	public void reportRawByte(byte rx) {
	}

	@Override
	public void reportJunkError(byte[] buffer, int start, int length) {
	}

	@Override
	public void reportMsbError(byte[] buffer, int start, int length) {
	}

	@Override
	public void reportCrcError(byte[] buffer, int start, int length) {
	}

	@Override
	public void reportValidPacket(byte[] buffer, int start, int length) {
	}

	@Override
	public void reportValidDatagram(byte[] buffer, int start, int length) {
	}

	@Override
	public void reportValidTelegram(byte[] buffer, int start, int length) {
	}

}
