/*
 * Rebuilds packets, datagrams and telegrams from a byte stream. processRawByte takes one byte at a
 * time and collects it in rxBuffer after a sync byte. After each byte it checks whether the bytes
 * so far form a complete, checksum-valid frame of the version named at offset 5. Complete frames
 * are decoded and handed to data listeners, while debug listeners see every raw byte, discarded
 * run and valid frame. The static helpers supply the checksum, top-bit packing and little-endian
 * access used by all frame classes. rxBuffer and rxIndex carry no locking, unlike the listener
 * lists.
 */
package de.elvirix.protocols.vbus;

import java.util.ArrayList;

public class VBusProtocol {

	private static final VBusDebugListener[] EMPTY_DEBUG_LISTENERS = new VBusDebugListener[0];

	/**
	 * 772 fits a packet header plus 127 frames (10 + 127 * 6 = 772), the largest count a seven-bit
	 * byte 8 can state.
	 */
	private byte[] rxBuffer = new byte[772];
	/**
	 * Count of bytes collected since the last reset; a frame in progress has its sync byte at
	 * index 0.
	 */
	private int rxIndex = 0;

	private ArrayList<VBusDataListener> dataListeners = new ArrayList<VBusDataListener>();
	private ArrayList<VBusDebugListener> debugListeners = new ArrayList<VBusDebugListener>();

	public static final byte SYNC_BYTE = (byte) 0xAA;

	public VBusDataListener[] getDataListeners() {
		synchronized (dataListeners) {
			// Returns a copy, so a callback can add or remove listeners while the copy is
			// iterated.
			return dataListeners.toArray(new VBusDataListener[dataListeners.size()]); 
		}
	}

	public void addDataListener(VBusDataListener listener) {
		synchronized (dataListeners) {
			dataListeners.add(listener);
		}
	}

	public void removeDataListener(VBusDataListener listener) {
		synchronized (dataListeners) {
			dataListeners.remove(listener);
		}
	}

	public VBusDebugListener[] getDebugListeners() {
		synchronized (debugListeners) {
			if (debugListeners.size() == 0) {
				// A shared empty array avoids an allocation for every byte received when no debug
				// listener is set.
				return EMPTY_DEBUG_LISTENERS; 
			} else {
				return debugListeners.toArray(new VBusDebugListener[debugListeners.size()]); 
			}
		}
	}

	public void addDebugListener(VBusDebugListener listener) {
		synchronized (debugListeners) {
			debugListeners.add(listener);
		}
	}

	public void removeDebugListener(VBusDebugListener listener) {
		synchronized (debugListeners) {
			debugListeners.remove(listener);
		}
	}

	protected void processRawByte(byte rx) {
		reportRawByte(rx);

		// sync?
		if (rx == SYNC_BYTE) {
			// Bytes since the previous sync that never completed a frame are reported as junk
			// before starting over.
			if (rxIndex > 0) {
				reportJunkError(rxBuffer, 0, rxIndex);
			}
			rxIndex = 0;
		} else if (rxIndex >= rxBuffer.length) {
			// buffer overflow
			reportJunkError(rxBuffer, 0, rxIndex);
			// A full buffer with no new sync is dropped, and this byte is stored at index 0.
			rxIndex = 0;
		}
		// Bytes are stored even before any sync has been seen; such a run is dropped as an MSB
		// error once a byte with its top bit set (negative as a Java byte) arrives while
		// rxBuffer[0] is not the sync byte.
		rxBuffer[rxIndex++] = rx;

		// packet
		if (rx < 0 && rxBuffer[0] != SYNC_BYTE) {
			// msb error
			reportMsbError(rxBuffer, 0, rxIndex);
			rxIndex = 0;
		} else if (rxIndex == 10 && rxBuffer[5] == 0x10) {
            // At 10 bytes the packet header is complete. Summing bytes 1 to 9 must give 0 because
            // byte 9 is the checksum of bytes 1 to 8. A count of 0 ends the packet here, and
            // otherwise collection goes on.
            if (calcCrc(rxBuffer, 1, 9) != 0) {
                reportCrcError(rxBuffer, 0, rxIndex);
                rxIndex = 0;
            } else if (rxBuffer[8] == 0) {
                processRawPacket(rxBuffer, 0, rxIndex);
                rxIndex = 0;
            }
		} else if (rxIndex > 10 && rxBuffer[5] == 0x10 && ((rxIndex - 10) % 6 == 0)) {
			// After each further 6 bytes the newest frame must check to 0. The packet is complete
			// once byte 8 matches the frames received, for example 2 frames at rxIndex 10 + 2 * 6
			// = 22.
			if (calcCrc(rxBuffer, rxIndex - 6, 6) != 0) {
				// crc error
				reportCrcError(rxBuffer, 0, rxIndex);
				rxIndex = 0;
			} else if (rxBuffer[8] == (rxIndex - 10) / 6) {
				// complete packet
				processRawPacket(rxBuffer, 0, rxIndex);
				rxIndex = 0;
			}
		}
		// datagram
		else if (rxIndex == 16 && rxBuffer[5] == 0x20) {
			// A datagram has no variable part, so at 16 bytes its checksum alone decides between
			// delivery and a CRC error.
			if (calcCrc(rxBuffer, 1, 15) != 0) {
				// crc error
				reportCrcError(rxBuffer, 0, rxIndex);
				rxIndex = 0;
			} else {
				// complete datagram
				processRawDatagram(rxBuffer, 0, rxIndex);
				rxIndex = 0;
			}
		}
		// telegram
		else if (rxIndex == 8 && rxBuffer[5] == 0x30) {
			// A telegram header is 8 bytes, and byte 6 shifted right by 5 gives its frame count.
			if (calcCrc(rxBuffer, 1, 7) != 0) {
				// crc error
				reportCrcError(rxBuffer, 0, rxIndex);
				rxIndex = 0;
			} else if ((rxBuffer[6] >> 5) == 0) {
			    // complete telegram without frames
			    processRawTelegram(rxBuffer, 0, rxIndex);
			    rxIndex = 0;
			}
		} else if (rxIndex > 8 && rxBuffer[5] == 0x30 && ((rxIndex - 8) % 9 == 0)) {
			// Each telegram frame is 9 bytes ending in its checksum, so a count of 2 completes the
			// telegram at rxIndex 8 + 2 * 9 = 26.
			if (calcCrc(rxBuffer, rxIndex - 9, 9) != 0) {
				// crc error
				reportCrcError(rxBuffer, 0, rxIndex);
				rxIndex = 0;
			} else if ((rxBuffer[6] >> 5) == (rxIndex - 8) / 9) {
			    // complete telegram with frames
			    processRawTelegram(rxBuffer, 0, rxIndex);
			    rxIndex = 0;
			}
		}
	}

    private void processRawPacket(byte[] buffer, int start, int length) {
        // Debug listeners see the raw bytes before decoding, then every data listener receives the
        // same VBusPacket instance.
        for (VBusDebugListener listener : getDebugListeners()) {
            listener.reportValidPacket(buffer, start, length);
        }
        VBusPacket packet = new VBusPacket();
        packet.fromRawBuffer(buffer, start);
        for (VBusDataListener listener : getDataListeners()) {
            listener.processPacket(this, packet);
        }
    }

	private void processRawDatagram(byte[] buffer, int start, int length) {
        for (VBusDebugListener listener : getDebugListeners()) {
            listener.reportValidDatagram(buffer, start, length);
        }
        VBusDatagram datagram = new VBusDatagram();
        // fromRawBuffer reads rxBuffer directly, so decoding must finish before the caller resets
        // rxIndex and new bytes overwrite it.
        datagram.fromRawBuffer(buffer, start);
        for (VBusDataListener listener : getDataListeners()) {
            listener.processDatagram(this, datagram);
        }
    }

    private void processRawTelegram(byte[] buffer, int start, int length) {
        for (VBusDebugListener listener : getDebugListeners()) {
            listener.reportValidTelegram(buffer, start, length);
        }
        VBusTelegram telegram = new VBusTelegram();
        telegram.fromRawBuffer(buffer, start);
        for (VBusDataListener listener : getDataListeners()) {
            listener.processTelegram(this, telegram);
        }
    }

	private void reportRawByte(byte rx) {
        for (VBusDebugListener listener : getDebugListeners()) {
            listener.reportRawByte(rx);
        }
	}

	private void reportJunkError(byte[] buffer, int start, int length) {
        for (VBusDebugListener listener : getDebugListeners()) {
            listener.reportJunkError(buffer, start, length);
        }
	}

	private void reportMsbError(byte[] buffer, int start, int length) {
		for (VBusDebugListener listener : getDebugListeners()) {
			listener.reportMsbError(rxBuffer, start, length);
		}
	}

	private void reportCrcError(byte[] buffer, int start, int length) {
		for (VBusDebugListener listener : getDebugListeners()) {
			listener.reportCrcError(buffer, start, length);
		}
	}

	public static byte calcCrc(byte[] buffer, int start, int length) {
		// Starts at -1, subtracts each byte and keeps the low 7 bits, so bytes 0x10 and 0x20 give
		// (-1 - 48) & 0x7F = 0x4F. Summing 0x10, 0x20 and 0x4F gives -128, whose low 7 bits are 0,
		// which is how received frames are checked.
		int crc = 0xFFFFFFFF;
		for (int i = 0; i < length; i++) {
			crc -= buffer[start + i];
		}
		return (byte) (crc & 0x7F);
	}

	/**
	 * Clears each byte's top bit in place and sets bit i of the result for byte i, so bytes 0x85
	 * and 0x01 become 0x05 and 0x01 and the result is 0x01.
	 */
	public static byte extractMsbs(byte[] buffer, int start, int length) {
		byte msbs = 0;
		for (int i = 0; i < length; i++) {
			int index = start + i;
			if (buffer[index] < 0) {
				buffer[index] &= 0x7F;
				msbs |= 1 << i;
			}
		}
		return msbs;
	}

	/**
	 * Sets the top bit of byte i wherever bit i of msbs is set, and leaves the other bytes as they
	 * are.
	 */
	public static void injectMsbs(byte[] buffer, int start, int length, byte msbs) {
		for (int i = 0; i < length; i++) {
			int index = start + i;
			if ((msbs & (1 << i)) != 0) {
				buffer[index] |= 0x80;
			}
		}
	}

	public static int getRawShort(byte[] buffer, int start) {
		int result = buffer[start + 0] & 0xFF;
		// The high byte is not masked, so bytes 0x34 and 0x92 give 0xFFFF9234, not 0x9234.
		result |= buffer[start + 1] << 8;
		return result;
	}

	public static void setRawShort(byte[] buffer, int start, int value) {
		// Writes the low 16 bits, low byte first; higher bits of value are dropped.
		buffer[start + 0] = (byte) value;
		buffer[start + 1] = (byte) (value >> 8);
	}

    public static int getRawInteger(byte[] buffer, int start) {
        int result = buffer[start + 0] & 0xFF;
        result |= (buffer[start + 1] & 0xFF) << 8;
        result |= (buffer[start + 2] & 0xFF) << 16;
        // Only the top byte keeps its sign, which becomes the int's own sign bit.
        result |= buffer[start + 3] << 24;
        return result;
    }

    public static void setRawInteger(byte[] buffer, int start, int value) {
        buffer[start + 0] = (byte) value;
        buffer[start + 1] = (byte) (value >> 8);
        buffer[start + 2] = (byte) (value >> 16);
        buffer[start + 3] = (byte) (value >> 24);
    }

}
