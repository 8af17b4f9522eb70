package de.elvirix.protocols.vbus;

/**
 * Receives the raw bytes and the framing results of a VBusProtocol, for debugging.
 */
public interface VBusDebugListener {

	void reportRawByte(byte rx);

	void reportJunkError(byte[] buffer, int start, int length);

	void reportMsbError(byte[] buffer, int start, int length);

	void reportCrcError(byte[] buffer, int start, int length);

	void reportValidPacket(byte[] buffer, int start, int length);

	void reportValidDatagram(byte[] buffer, int start, int length);

	void reportValidTelegram(byte[] buffer, int start, int length);
}
