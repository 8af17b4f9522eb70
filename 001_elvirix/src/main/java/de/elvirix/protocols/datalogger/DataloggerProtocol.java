/*
 * Runs a PPP link over a serial port and fetches a resource over HTTP through a small TCP/IP stack
 * built on top of it. Received bytes go from the serial event into PppLayer, which unframes and
 * checks them and hands the payload to the LCP, PAP, IPCP or IP layer by protocol number; IP
 * passes TCP segments to TcpLayer, which writes their data to a stream. On the way out, each layer
 * builds its own header and calls its parent's sendFrame. A timer thread started by connect ticks
 * the layer chain every 100 ms, which drives each layer's state machine, its retries and its
 * timeouts. Meanwhile connect, download and disconnect block on lock objects that
 * globalStateChangeHandler notifies when PPP or TCP reaches given states.
 */
package de.elvirix.protocols.datalogger;

import de.elvirix.ResolUtils;
import de.elvirix.SR;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Holds the data shared across the connection and the three blocking entry points; the inner layer
 * classes are non-static, so they read and update these outer fields directly.
 */
public class DataloggerProtocol {
	
	/**
	 * When true, state changes are printed and logFrame writes frame dumps; logIOLocked2 can
	 * overwrite it.
	 */
	static boolean debug = true;
	
	// --- LinkLayer -----------------------------------------------------------------------------------------------------------------------

	abstract class LinkLayer {
		/**
		 * Layer below this one, whose sendFrame receives this layer's output; null for the serial
		 * layer at the bottom of the chain.
		 */
		LinkLayer parent;
		/**
		 * State currently run by stateHandler; stays -1 until the first tick applies nextState.
		 */
		int currentState;
		/**
		 * Pending state, or -1 when none; any value of 0 or more makes the next tick run
		 * stateHandler at once, where handleStateChange moves it into currentState. Setting it to
		 * the current state re-enters that state and resets its retries.
		 */
		int nextState;
		
		/**
		 * State taken once the retries run out; -1 leaves nextState at -1, so the layer then stays
		 * in its current state.
		 */
		int timeoutState;
		/**
		 * Ticks between repeated stateHandler calls while retries remain; it is copied into timer
		 * after each call.
		 */
		int retryTimeout; // 0.1 seconds
		/**
		 * Expiries left before timeoutState is taken; 0 means the state's handler runs once and is
		 * not repeated.
		 */
		int retryCount;
		/**
		 * Ticks until stateHandler runs again: 0 means on this tick, and -1 means idle until
		 * nextState is set or other code sets timer to 0.
		 */
		int timer;
		
		/**
		 * nextState 0 makes the first tick enter state 0 of each layer.
		 */
		protected LinkLayer(LinkLayer parent) {
			this.parent = parent;
			currentState = -1;
			nextState = 0;
			timeoutState = -1;
			retryTimeout = 0;
			retryCount = 0;
			timer = 0;
		}
		
		/**
		 * Handles a payload with the lower layer's header already removed; the buffer may be
		 * reused by the caller after the call returns.
		 */
		public abstract void receivedFrame(byte[] frame, int offset, int length);
		
		/**
		 * Wraps a payload from the child layer and passes it down; PppLayer and IpLayer choose the
		 * protocol number from the sender's class.
		 */
		public abstract void sendFrame(LinkLayer sender, byte[] frame, int offset, int length);
		
		
		/**
		 * Runs the current state; timeout is true only when the retry timer expired, not on a
		 * state change or a forced tick. Implementations call handleStateChange first, so a
		 * pending state is entered before its actions run.
		 */
		abstract void stateHandler(boolean timeout);
		
		/**
		 * Applies a pending nextState. It clears the timer and retry fields so the new state's
		 * handler can set its own, then reports the change to globalStateChangeHandler. It returns
		 * false when nothing was pending. Example: PPP in state 0 with nextState 2 ends with
		 * currentState 2, nextState -1 and retryCount 0.
		 */
		boolean handleStateChange() {
			if (nextState < 0)
				return false;
			if (debug)
				System.err.println("StateChange: " + this.toString());
			currentState = nextState;
			nextState = -1;
			timer = -1;
			retryCount = 0;
			retryTimeout = -1;
			timeoutState = -1;
			globalStateChangeHandler(this);
			return true;
		}
		
		/**
		 * Called once per 100 ms tick. Example with retryCount 3 and retryTimeout 10: the handler
		 * runs on entry; after 10 ticks retryCount drops to 2 and it runs again with timeout true;
		 * then retryCount drops to 1 and it runs once more; on the third expiry retryCount reaches
		 * 0, so nextState becomes timeoutState and that same run enters it.
		 */
		void internalStateHandler() {
			boolean timeout = false;
			
			// A pending state forces a run on this tick; setting timer to 0 here makes the check
			// below fire.
			if (nextState >= 0) {
				timer = 0;
			} else if (timer > 0) {
				if (--timer == 0) {
					if (retryCount == 0 || --retryCount == 0)
						nextState = timeoutState;
					timeout = true;
				}
			}
			
			// timer also reaches this point as 0 when another layer set it directly, which runs
			// the handler without counting a retry.
			if (timer == 0) {
				timer = -1;
				stateHandler(timeout);
				if (debug)
					ResolUtils.log("StateHandler: " + this.toString());
				// The timer is rearmed only while retries remain, so a state with retryCount 0
				// waits for outside events.
				if (retryCount > 0)
					timer = retryTimeout;
			}
		}
		
		/**
		 * Converts milliseconds to 100 ms ticks, rounding down: 1000 gives 10 and 3000 gives 30.
		 */
		int getTimer(int milliSeconds) {
			return milliSeconds / 100;
		}
		
		/**
		 * Reads a big-endian unsigned 16-bit value; the bytes c0 21 give 0xc021.
		 */
		int getWord(byte[] frame, int offset) {
			int result = (frame[offset + 0] & 0xff) << 8;
			result |= (frame[offset + 1] & 0xff);
			return result;
		}
		
		/**
		 * Reads a big-endian 32-bit value into a signed int, so values of 2^31 or more come back
		 * negative.
		 */
		int getDWord(byte[] frame, int offset) {
			int result = (frame[offset + 0] & 0xff) << 24;
			result |= (frame[offset + 1] & 0xff) << 16;
			result |= (frame[offset + 2] & 0xff) << 8;
			result |= (frame[offset + 3] & 0xff);
			return result;
		}
		
		/**
		 * Writes the low 16 bits big-endian and drops the higher bits.
		 */
		void setWord(byte[] frame, int offset, int value) {
			frame[offset + 0] = (byte)(value >> 8);
			frame[offset + 1] = (byte)value;
		}
		
		/**
		 * Writes all 32 bits big-endian and is the inverse of getDWord.
		 */
		void setDWord(byte[] frame, int offset, int value) {
			frame[offset + 0] = (byte)(value >> 24);
			frame[offset + 1] = (byte)(value >> 16);
			frame[offset + 2] = (byte)(value >> 8);
			frame[offset + 3] = (byte)value;
		}

		/**
		 * The log line starts with the seconds since midnight UTC from the system clock, with a
		 * millisecond fraction, followed by the message and the selected bytes.
		 */
		void logFrame(String message, byte[] buffer, int offset, int length) {
			if (!debug)
				return;
			StringBuffer sb = new StringBuffer();
			sb.append((System.currentTimeMillis() % (1000 * 60 * 60 * 24)) / 1000.0);
			sb.append(" ");
			sb.append(message);
			byte[] data;
			// Skips the copy when the whole buffer is selected.
			if (offset == 0 && length == buffer.length) {
				data = buffer;
			} else {
				data = new byte[length];
				System.arraycopy(buffer, offset, data, 0, length);
			}
			sb.append(SR.toHexString(data, false, true));
			ResolUtils.log(sb.toString());
		}

		@Override
		public String toString() {
			return getClass().getName() + ": current=" + currentState + ", retries=" + retryCount + ", timeout=" + retryTimeout + ", toState=" + timeoutState + ", next=" + nextState;
		}
		
	}
	
	// --- SerialLayer ---------------------------------------------------------------------------------------------------------------------
	
	class SerialLayer extends LinkLayer implements SerialPortEventListener {
		SerialPort port;
		/**
		 * Serializes port writes against the event callback's reading and processing. Java
		 * monitors are reentrant, so replies sent while serialEvent is processing take the lock
		 * again without blocking.
		 */
		Object portMutex;
		/**
		 * The only child layer. Incoming bytes go to it, and its ticks are driven from here.
		 */
		PppLayer ppp;
		/**
		 * Chunk of at most 512 bytes, reused for each read; PppLayer copies what it keeps into its
		 * own buffer.
		 */
		byte[] rxBuffer;
		
		/**
		 * Sets the port to 115200 baud, 8 data bits, 1 stop bit, no parity and no flow control,
		 * and registers for data-available events. Creating PppLayer builds the chain down to
		 * TcpLayer. Any failure is logged and rethrown as an Error.
		 */
		protected SerialLayer(SerialPort port) {
			super(null);
			this.port = port;
			this.portMutex = new Object();
			this.ppp = new PppLayer(this);
			this.rxBuffer = new byte[512];
			synchronized (portMutex) {
				try {
					port.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
					port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
					port.disableReceiveTimeout();
					port.addEventListener(this);
					port.notifyOnDataAvailable(true);
					logIOLocked("Open");
				} catch (Throwable ex) {
					ResolUtils.log(ex);
					throw new Error(ex);
				}
			}
		}
		
		/**
		 * Only stops event delivery and removes the listener; this method does not close the port.
		 */
		void disconnect() {
			if (port != null) {
				synchronized (portMutex) {
					try {
						port.notifyOnDataAvailable(false);
						port.removeEventListener();
					} catch (Throwable ex) {
						ResolUtils.log(ex);
						throw new Error(ex);
					}
				}
			}
		}
		
		/**
		 * Ticks this layer first and then PPP, which in turn ticks IP and TCP while it is in
		 * STATE_IP.
		 */
		@Override
		void internalStateHandler() {
			super.internalStateHandler();
			ppp.internalStateHandler();
		}

		/**
		 * Has no states of its own beyond entering the initial one.
		 */
		@Override
		void stateHandler(boolean timeout) {
			handleStateChange();
		}

		/**
		 * Bytes arrive through serialEvent instead; a call here fails with an Error.
		 */
		@Override
		public void receivedFrame(byte[] frame, int offset, int length) {
			throw new Error();
		}

		/**
		 * Writes the already-stuffed bytes from PppLayer straight to the port while holding
		 * portMutex; an I/O failure is logged and rethrown as an Error.
		 */
		@Override
		public void sendFrame(LinkLayer sender, byte[] frame, int offset, int length) {
			try {
				synchronized (portMutex) {
					logIOLocked("Send start");
					port.getOutputStream().write(frame, offset, length);
					logIOLocked("Send finish");
				}
			} catch (Throwable ex) {
				ResolUtils.log(ex);
				throw new Error(ex);
			}
		}

		/**
		 * Drains the port in chunks of up to 512 bytes and feeds each chunk to PPP. PPP keeps its
		 * decoding state between calls, so a frame split across chunks is still assembled. The
		 * loop ends when available reports 0.
		 */
		public void serialEvent(SerialPortEvent event) {
			try {
				synchronized (portMutex) {
					if (event.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
						InputStream input = port.getInputStream();
						for (;;) {
							int n = input.available();
							if (n == 0)
								break;
							if (n > rxBuffer.length)
								n = rxBuffer.length;
							logIOLocked("Read begin");
							input.read(rxBuffer, 0, n);
							logIOLocked("Read finish, process begin");
							ppp.receivedFrame(rxBuffer, 0, n);
							logIOLocked("Process finish");
						}
					}
				}
			} catch (Throwable ex) {
				ResolUtils.log(ex);
				throw new Error(ex);
			}
		}
		
		void logIOLocked(String message) {
		}
		
		void logIOLocked2(String message) {
			try {
				Field[] declaredFields = port.getClass().getDeclaredFields();
				for (int i = 0; i < declaredFields.length; i++) {
					Field field = declaredFields[i];
					if (field.getName().equals("IOLocked")) {
						field.setAccessible(true);
						Object value = field.get(port);
						if (value instanceof Integer) {
							debug = (((Integer)value).intValue() != 0);
						}
						if (debug) {
							ResolUtils.log(message + ": IOLocked = " + value);
						}
					}
				}
			} catch (Throwable ex) {
				ResolUtils.log(ex);
				return;
			}
		}
	}
	
	// --- PppLayer ------------------------------------------------------------------------------------------------------------------------
	
	class PppLayer extends LinkLayer {
		/**
		 * Child layers, selected by the protocol number of each received frame.
		 */
		LcpLayer lcp;
		PapLayer pap;
		IpcpLayer ipcp;
		IpLayer ip;
		
		/**
		 * Unescaped bytes of the frame being received, from the address byte up to and including
		 * the two checksum bytes.
		 */
		byte[] rxBuffer;
		/**
		 * Write position in rxBuffer, or -1 while bytes are being discarded until the next 0x7e;
		 * starting at -1 skips any bytes before the first flag.
		 */
		int rxIndex;
		/**
		 * Set by a 0x7d byte so that the next byte is XORed with 0x20; it persists across
		 * receivedFrame calls.
		 */
		boolean rxEscaped;
		
		/**
		 * Protocol numbers written at OFFSET_PROTOCOL and used to route received frames.
		 */
		static final int PROTOCOL_LCP = 0xc021;
		static final int PROTOCOL_PAP = 0xc023;
		static final int PROTOCOL_IPCP = 0x8021;
		static final int PROTOCOL_IP = 0x0021;
		
		/**
		 * Frame layout after unescaping: two address/control bytes, two protocol bytes, the
		 * payload, then two checksum bytes.
		 */
		static final int HEADER_LENGTH = 4;
		static final int FOOTER_LENGTH = 2;
		static final int OFFSET_ADDR_CTRL = 0;
		static final int OFFSET_PROTOCOL = 2;
		static final int OFFSET_DATA = 4;
		
		/**
		 * Phases in the order a link normally passes through them. LCP_TERMINATE is reached on a
		 * timeout, a PAP nak, a peer terminate request or disconnect; LINK_DOWN ends the timer
		 * thread.
		 */
		static final int STATE_LCP_ESTABLISH = 0;
		static final int STATE_PAP_AUTHORIZE = 1;
		static final int STATE_IPCP_CONFIGURE = 2;
		static final int STATE_IP = 3;
		static final int STATE_LCP_TERMINATE = 4;
		static final int STATE_LINK_DOWN = 5;
		
		/**
		 * Lookup table for calcCrc16, indexed by the low byte of the running value XOR the input
		 * byte.
		 */
		final int[] crc16Table = {
			0, 4489, 8978, 12955, 17956, 22445, 25910, 29887, 35912, 40385, 44890, 48851, 51820, 56293, 59774, 63735, 4225, 264, 13203, 8730, 22181, 18220, 30135, 25662, 40137, 36160, 49115, 44626, 56045, 52068, 63999, 59510, 8450, 12427, 528, 5017, 26406, 30383, 17460, 21949, 44362, 48323, 36440, 40913, 60270, 64231, 51324, 55797, 12675, 8202, 4753, 792, 30631, 26158, 21685, 17724, 48587, 44098, 40665, 36688, 64495, 60006, 55549, 51572, 16900, 21389, 24854, 28831, 1056, 5545, 10034, 14011, 52812, 57285, 60766, 64727, 34920, 39393, 43898, 47859, 21125, 17164, 29079, 24606, 5281, 1320, 14259, 9786, 57037, 53060, 64991, 60502, 39145, 35168, 48123, 43634, 25350, 29327, 16404, 20893, 9506, 13483, 1584, 6073, 61262, 65223, 52316, 56789, 43370, 47331, 35448, 39921, 29575, 25102, 20629, 16668, 13731, 9258, 5809, 1848, 65487, 60998, 56541, 52564, 47595, 43106, 39673, 35696, 33800, 38273, 42778, 46739, 49708, 54181, 57662, 61623, 2112, 6601, 11090, 15067, 20068, 24557, 28022, 31999, 38025, 34048, 47003, 42514, 53933, 49956, 61887, 57398, 6337, 2376, 15315, 10842, 24293, 20332, 32247, 27774, 42250, 46211, 34328, 38801, 58158, 62119, 49212, 53685, 10562, 14539, 2640, 7129, 28518, 32495, 19572, 24061, 46475, 41986, 38553, 34576, 62383, 57894, 53437, 49460, 14787, 10314, 6865, 2904, 32743, 28270, 23797, 19836, 50700, 55173, 58654, 62615, 32808, 37281, 41786, 45747, 19012, 23501, 26966, 30943, 3168, 7657, 12146, 16123, 54925, 50948, 62879, 58390, 37033, 33056, 46011, 41522, 23237, 19276, 31191, 26718, 7393, 3432, 16371, 11898, 59150, 63111, 50204, 54677, 41258, 45219, 33336, 37809, 27462, 31439, 18516, 23005, 11618, 15595, 3696, 8185, 63375, 58886, 54429, 50452, 45483, 40994, 37561, 33584, 31687, 27214, 22741, 18780, 15843, 11370, 7921, 3960
		};
		
		protected PppLayer(LinkLayer parent) {
			super(parent);
			rxBuffer = new byte[512];
			rxIndex = -1;
			lcp = new LcpLayer(this);
			pap = new PapLayer(this);
			ipcp = new IpcpLayer(this);
			ip = new IpLayer(this);
		}
		
		/**
		 * IP and TCP are ticked only in STATE_IP, so TCP timers stand still in the other phases.
		 */
		@Override
		void internalStateHandler() {
			super.internalStateHandler();
			if (currentState == STATE_IP) {
				ip.internalStateHandler();
			}
		}
		
		/**
		 * On entering a phase, sets how often its request is sent and where a timeout leads.
		 * LCP_ESTABLISH sends up to 10 times at 1 s, PAP once with a 3 s wait, IPCP up to 3 times
		 * at 3 s, and termination up to 3 times at 1 s before LINK_DOWN. The block below then
		 * sends the request on entry and on each retry.
		 */
		@Override
		void stateHandler(boolean timeout) {
			if (handleStateChange()) {
				if (currentState == STATE_LCP_ESTABLISH) {
					retryCount = 10;
					retryTimeout = getTimer(1000);
					timeoutState = STATE_LCP_TERMINATE;
				} else if (currentState == STATE_PAP_AUTHORIZE) {
					retryCount = 1;
					retryTimeout = getTimer(3000);
					timeoutState = STATE_LCP_TERMINATE;
				} else if (currentState == STATE_IPCP_CONFIGURE) {
					retryCount = 3;
					retryTimeout = getTimer(3000);
					timeoutState = STATE_LCP_TERMINATE;
				} else if (currentState == STATE_LCP_TERMINATE) {
					retryCount = 3;
					retryTimeout = getTimer(1000);
					timeoutState = STATE_LINK_DOWN;
				}
			}
			// Stops resending once the peer acked our request, while still waiting for the peer's
			// own request.
			if (currentState == STATE_LCP_ESTABLISH) {
				if (!lcp.configureAckReceived) {
					// The longer option list is sent when a username or password is set.
					lcp.sendConfigureReq(username != null || password != null);
				}
			} else if (currentState == STATE_PAP_AUTHORIZE) {
				pap.sendAuthReq(username, password);
			} else if (currentState == STATE_IPCP_CONFIGURE) {
				ipcp.sendConfigureReq();
			} else if (currentState == STATE_LCP_TERMINATE) {
				// Stops resending once the terminate request was acked.
				if (!lcp.terminateAckReceived) {
					lcp.sendTerminateReq();
				}
			}
		}
		
		/**
		 * Undoes byte stuffing one byte at a time: 0x7e ends the current frame and starts the next
		 * one, and 0x7d escapes the following byte. A frame is accepted only when it holds at
		 * least header and checksum and calcCrc16 over all its bytes, stored checksum included,
		 * gives 0xf0b8. It is then routed by protocol, and PPP checks whether its phase should
		 * change.
		 */
		@Override
		public void receivedFrame(byte[] frame, int offset, int length) {
			
			for (int i = 0; i < length; i++) {
				int c = frame[offset + i] & 0xff;
				if (c == 0x7e) {
					// boundary
					if (rxIndex >= HEADER_LENGTH + FOOTER_LENGTH && calcCrc16(rxBuffer, 0, rxIndex) == 0xf0b8) {
						logFrame("PPP [RX]: ", rxBuffer, 0, rxIndex);
						int protocol = getWord(rxBuffer, 2);
						LinkLayer packet = null;
						if (protocol == PROTOCOL_LCP) {
							packet = lcp;
						} else if (protocol == PROTOCOL_PAP) {
							packet = pap;
						} else if (protocol == PROTOCOL_IPCP) {
							packet = ipcp;
						} else if (protocol == PROTOCOL_IP) {
							packet = ip;
						} else {
							logFrame("PPP [RX] Unknown: ", rxBuffer, 0, rxIndex);
						}
						if (packet != null) {
							// Passes only the payload, without header and checksum; the child
							// reads it directly from rxBuffer, which the next frame overwrites.
							packet.receivedFrame(rxBuffer, HEADER_LENGTH, rxIndex - HEADER_LENGTH - FOOTER_LENGTH);
						}
						// Checked after every valid frame, whatever its protocol, using the flags
						// the child layers set. Example: in LCP_ESTABLISH, once our request was
						// acked and the peer's request has arrived, PPP moves to PAP when
						// credentials are set, or to IPCP when they are not.
						if (currentState == STATE_LCP_ESTABLISH) {
							if (lcp.configureAckReceived && lcp.configureReqReceived) {
								if (username != null || password != null) {
									nextState = STATE_PAP_AUTHORIZE;
								} else {
									nextState = STATE_IPCP_CONFIGURE;
								}
							}
						} else if (currentState == STATE_PAP_AUTHORIZE) {
							if (pap.ackReceived) {
								nextState = STATE_IPCP_CONFIGURE;
							} else if (pap.nakReceived) {
								nextState = STATE_LCP_TERMINATE;
							}
						} else if (currentState == STATE_IPCP_CONFIGURE) {
							if (ipcp.ackReceived) {
								nextState = STATE_IP;
							}
						} else if (currentState == STATE_IP) {
							if (lcp.terminateReqReceived) {
								nextState = STATE_LCP_TERMINATE;
							}
						} else if (currentState == STATE_LCP_TERMINATE) {
							if (lcp.terminateAckReceived && lcp.terminateReqReceived) {
								nextState = STATE_LINK_DOWN;
							}
						}
					}
					// Every flag, valid frame or not, restarts collection at index 0.
					rxIndex = 0;
				} else if (rxIndex >= rxBuffer.length) {
					// reset buffer
					rxIndex = -1;
				} else if (rxIndex >= 0) {
					// The escape byte itself is not stored; it only marks the byte after it.
					if (c == 0x7d) {
						rxEscaped = true;
					} else {
						if (rxEscaped) {
							rxEscaped = false;
							c ^= 0x20;
						}
						rxBuffer[rxIndex++] = (byte)c;
					}
				}
			}
		}

		/**
		 * Builds the frame as ff 03, then the protocol chosen by the sender's class (0 for an
		 * unknown sender), then the payload and the checksum, and finally stuffs it between two
		 * 0x7e flags.
		 */
		@Override
		public void sendFrame(LinkLayer sender, byte[] frame, int offset, int length) {
			int protocol = 0;
			
			if (sender instanceof LcpLayer) {
				protocol = PROTOCOL_LCP;
			} else if (sender instanceof PapLayer) {
				protocol = PROTOCOL_PAP;
			} else if (sender instanceof IpcpLayer) {
				protocol = PROTOCOL_IPCP;
			} else if (sender instanceof IpLayer) {
				protocol = PROTOCOL_IP;
			}
			
			byte[] tmpBuffer = new byte[HEADER_LENGTH + length + FOOTER_LENGTH];
			setWord(tmpBuffer, OFFSET_ADDR_CTRL, 0xff03);
			setWord(tmpBuffer, OFFSET_PROTOCOL, protocol);
			System.arraycopy(frame, offset, tmpBuffer, OFFSET_DATA, length);
			// The stored checksum is the ones' complement of calcCrc16 over header and payload,
			// written low byte first.
			int crc16 = calcCrc16(tmpBuffer, 0, tmpBuffer.length - FOOTER_LENGTH) ^ 0xffff;
			tmpBuffer[HEADER_LENGTH + length + 0] = (byte)crc16;
			tmpBuffer[HEADER_LENGTH + length + 1] = (byte)(crc16 >> 8);
			// PAP frames carry the password and are not logged
			if (!(sender instanceof PapLayer))
				logFrame("PPP [TX]: ", tmpBuffer, 0, tmpBuffer.length);

			// Each byte may become two after escaping, so the framed size plus two flags must fit
			// in 512. A 200-byte TCP payload gives 4+20+20+200+2 = 246 bytes, at most 494 after
			// stuffing.
			byte[] txBuffer = new byte[512];
			int txLength = 0;
			// boundary
			txBuffer[txLength++] = 0x7e;
			for (int i = 0; i < tmpBuffer.length; i++) {
				int c = tmpBuffer[i] & 0xff;
				// Flag and escape bytes and every byte below 32 are sent as 0x7d followed by the
				// byte XOR 0x20; for example, 0x03 goes out as 7d 23.
				if (c == 0x7e || c == 0x7d || c < 32) {
					c ^= 0x20;
					txBuffer[txLength++] = 0x7d;
				}
				txBuffer[txLength++] = (byte)c;
			}
			// boundary
			txBuffer[txLength++] = 0x7e;
			
			// call parent
			parent.sendFrame(this, txBuffer, 0, txLength);
		}
		
		/**
		 * Table-driven CRC over frame[start..stop), starting from 0xffff and shifting right. It
		 * returns the raw register: sendFrame inverts it before storing, and receivedFrame
		 * compares the value over a whole frame with 0xf0b8.
		 */
		int calcCrc16(byte[] frame, int start, int stop) {
			int result = 65535;
			for (int i = start; i < stop; i++) {
				// frame[i] is sign-extended, but only the low 8 bits of the XOR index the table,
				// so negative bytes give the right entry.
				result = (result >> 8) ^ (crc16Table[(result ^ frame[i]) & 0xff]);
			}
			return result;
		}
	}

	// --- LcpLayer ------------------------------------------------------------------------------------------------------------------------
	
	class LcpLayer extends LinkLayer {
		/**
		 * Packet layout: code, identifier, a two-byte length that counts the whole packet, then
		 * the data.
		 */
		static final int OFFSET_CODE = 0;
		static final int OFFSET_ID = 1;
		static final int OFFSET_LENGTH = 2;
		static final int OFFSET_DATA = 4;

		static final int CODE_CONFIGUREREQ = 1;
		static final int CODE_CONFIGUREACK = 2;
		static final int CODE_CONFIGURENAK = 3;
		static final int CODE_CONFIGUREREJ = 4;
		static final int CODE_TERMINATEREQ = 5;
		static final int CODE_TERMINATEACK = 6;
		static final int CODE_CODEREJ = 7;
		static final int CODE_PROTOCOLREJ = 8;

		static final int STATE_CONFIGURING = 0;
		static final int STATE_READY = 1;
		static final int STATE_TERMINATING = 2;
		
		/**
		 * Set by receivedFrame and read by PppLayer to decide phase changes; nothing in this code
		 * clears them.
		 */
		boolean configureReqReceived;
		boolean configureAckReceived;
		boolean terminateReqReceived;
		boolean terminateAckReceived;
		
		public LcpLayer(LinkLayer parent) {
			super(parent);
		}

		/**
		 * Has no states of its own; LCP traffic is driven by PppLayer's phases.
		 */
		@Override
		void stateHandler(boolean timeout) {
			handleStateChange();
		}

		/**
		 * Packets shorter than the 4-byte header are ignored. A configure or terminate request is
		 * answered at once with an ack that echoes its id and data. An ack of ours sets its flag
		 * and advances the shared nextCpId without comparing ids. Any other code, naks and rejects
		 * included, is answered with a code reject carrying the whole packet.
		 */
		@Override
		public void receivedFrame(byte[] frame, int offset, int length) {
			if (length < OFFSET_DATA)
				return;
			logFrame("LCP [RX]: ", frame, offset, length);
			int code = (frame[offset + OFFSET_CODE] & 0xff);
			int id = (frame[offset + OFFSET_ID] & 0xff);
			if (code == CODE_CONFIGUREREQ) {
				sendFrame(CODE_CONFIGUREACK, id, frame, offset + OFFSET_DATA, length - OFFSET_DATA);
				configureReqReceived = true;
			} else if (code == CODE_CONFIGUREACK) {
				configureAckReceived = true;
				nextCpId++;
			} else if (code == CODE_TERMINATEREQ) {
				sendFrame(CODE_TERMINATEACK, id, frame, offset + OFFSET_DATA, length - OFFSET_DATA);
				terminateReqReceived = true;
			} else if (code == CODE_TERMINATEACK) {
				terminateAckReceived = true;
				nextCpId++;
			} else {
				sendFrame(CODE_CODEREJ, id, frame, offset, length);
			}
		}

		/**
		 * Callers must use the overload that takes a code and id; this one fails with an Error.
		 */
		@Override
		public void sendFrame(LinkLayer sender, byte[] frame, int offset, int length) {
			throw new Error();
		}
		
		/**
		 * The length field counts the header too, so a terminate request without data has length
		 * 4; a null frame leaves the data empty.
		 */
		void sendFrame(int code, int id, byte[] frame, int offset, int length) {
			byte[] buffer = new byte[length + OFFSET_DATA];
			buffer[OFFSET_CODE] = (byte)code;
			buffer[OFFSET_ID] = (byte)id;
			setWord(buffer, OFFSET_LENGTH, buffer.length);
			if (frame != null) {
				System.arraycopy(frame, offset, buffer, OFFSET_DATA, length);
			}
			logFrame("LCP [TX]: ", buffer, 0, buffer.length);
			parent.sendFrame(this, buffer, 0, buffer.length);
		}
		
		/**
		 * Uses the shared nextCpId as identifier. It advances only when an ack arrives, so retries
		 * reuse the same id. The PAP variant appends four more option bytes.
		 */
		public void sendConfigureReq(boolean withPap) {
			byte[] buffer;
			if (withPap) {
				buffer = new byte[]{ 1, 4, 1, 40, 3, 4, (byte)0xc0, 35 };
			} else {
				buffer = new byte[]{ 1, 4, 1, 40 };				
			}
			sendFrame(CODE_CONFIGUREREQ, nextCpId, buffer, 0, buffer.length);
		}
		
		public void sendTerminateReq() {
			sendFrame(CODE_TERMINATEREQ, nextCpId, null, 0, 0);
		}
	}

	// --- PapLayer ------------------------------------------------------------------------------------------------------------------------
	
	class PapLayer extends LinkLayer {
		static final int OFFSET_CODE = 0;
		static final int OFFSET_ID = 1;
		static final int OFFSET_LENGTH = 2;
		static final int OFFSET_DATA = 4;
		
		static final int CODE_AUTHREQ = 1;
		static final int CODE_AUTHACK = 2;
		static final int CODE_AUTHNAK = 3;
		
		/**
		 * Set by the peer's answer and read by PppLayer; nothing in this code clears them.
		 */
		boolean ackReceived;
		boolean nakReceived;
		
		public PapLayer(LinkLayer parent) {
			super(parent);
		}

		@Override
		void stateHandler(boolean timeout) {
			handleStateChange();
		}

		/**
		 * Only ack and nak are acted on, and each advances nextCpId; the id is not compared with
		 * the request.
		 */
		@Override
		public void receivedFrame(byte[] frame, int offset, int length) {
			if (length < OFFSET_DATA)
				return;
			logFrame("PAP [RX]: ", frame, offset, length);
			int code = (frame[offset + OFFSET_CODE] & 0xff);
			if (code == CODE_AUTHACK) {
				ackReceived = true;
				nextCpId++;
			} else if (code == CODE_AUTHNAK) {
				nakReceived = true;
				nextCpId++;
			}
		}

		@Override
		public void sendFrame(LinkLayer sender, byte[] frame, int offset, int length) {
			throw new Error();
		}

		/**
		 * Same layout as LCP, but frame must be non-null here. Only the header goes to the log.
		 */
		void sendFrame(int code, int id, byte[] frame, int offset, int length) {
			byte[] buffer = new byte[length + OFFSET_DATA];
			buffer[OFFSET_CODE] = (byte)code;
			buffer[OFFSET_ID] = (byte)id;
			setWord(buffer, OFFSET_LENGTH, buffer.length);
			System.arraycopy(frame, offset, buffer, OFFSET_DATA, length);
			// only the header is logged, the payload carries the password
			logFrame("PAP [TX]: ", buffer, 0, OFFSET_DATA);
			parent.sendFrame(this, buffer, 0, buffer.length);
		}
		
		/**
		 * The payload is a length byte plus the ASCII username, then a length byte plus the
		 * password; user "ab" and password "xyz" give 02 61 62 03 78 79 7a. A null value throws
		 * inside the try, which is caught and logged, so nothing is sent.
		 */
		void sendAuthReq(String username, String password) {
			try {
				byte[] username_bytes = username.getBytes("ASCII");
				byte[] password_bytes = password.getBytes("ASCII");
				byte[] frame = new byte[1 + username_bytes.length + 1 + password_bytes.length];
				frame[0] = (byte)username_bytes.length;
				System.arraycopy(username_bytes, 0, frame, 1, username_bytes.length);
				frame[1 + username_bytes.length] = (byte)password_bytes.length;
				System.arraycopy(password_bytes, 0, frame, 2 + username_bytes.length, password_bytes.length);
				sendFrame(CODE_AUTHREQ, nextCpId, frame, 0, frame.length);
			} catch (Exception ex) {
				ResolUtils.log(ex);
			}
		}
		
	}

	// --- IpcpLayer -----------------------------------------------------------------------------------------------------------------------
	
	class IpcpLayer extends LinkLayer {
		static final int OFFSET_CODE = 0;
		static final int OFFSET_ID = 1;
		static final int OFFSET_LENGTH = 2;
		static final int OFFSET_DATA = 4;

		static final int CODE_CONFIGUREREQ = 1;
		static final int CODE_CONFIGUREACK = 2;
		static final int CODE_CONFIGURENAK = 3;
		static final int CODE_CONFIGUREREJ = 4;

		/**
		 * Set once the peer acks our request; PppLayer then moves to STATE_IP.
		 */
		boolean ackReceived;
		
		public IpcpLayer(LinkLayer parent) {
			super(parent);
		}
		
		@Override
		void stateHandler(boolean timeout) {
			handleStateChange();
		}
		
		/**
		 * A peer request supplies remoteAddress from the four bytes after a two-byte option
		 * header, if the packet is long enough. It is acked unchanged under its own id.
		 */
		@Override
		public void receivedFrame(byte[] frame, int offset, int length) {
			if (length < OFFSET_DATA)
				return;
			logFrame("IPCP [RX]: ", frame, offset, length);
			int code = (frame[offset + OFFSET_CODE] & 0xff);
			int id = (frame[offset + OFFSET_ID] & 0xff);
			if (code == CODE_CONFIGUREREQ) {
				if (length >= OFFSET_DATA + 2 + remoteAddress.length)
					System.arraycopy(frame, offset + OFFSET_DATA + 2, remoteAddress, 0, remoteAddress.length);
				sendConfigureAck(id, frame, offset + OFFSET_DATA, length - OFFSET_DATA);
			} else if (code == CODE_CONFIGUREACK) {
				ackReceived = true;
				nextCpId++;
			} else if (code == CODE_CONFIGURENAK) {
				// A nak carries the address to use. It replaces localAddress, and timer 0 of PPP,
				// which sends the requests, makes the next tick resend it under a new identifier.
				if (length >= OFFSET_DATA + 2 + localAddress.length)
					System.arraycopy(frame, offset + OFFSET_DATA + 2, localAddress, 0, localAddress.length);
				nextCpId++;
				parent.timer = 0;
			}
		}

		@Override
		public void sendFrame(LinkLayer sender, byte[] frame, int offset, int length) {
			throw new Error();
		}
		
		/**
		 * Same packet layout as the LCP and PAP layers.
		 */
		void sendFrame(int code, int id, byte[] frame, int offset, int length) {
			byte[] buffer = new byte[length + OFFSET_DATA];
			buffer[OFFSET_CODE] = (byte)code;
			buffer[OFFSET_ID] = (byte)id;
			setWord(buffer, OFFSET_LENGTH, buffer.length);
			System.arraycopy(frame, offset, buffer, OFFSET_DATA, length);
			logFrame("IPCP [TX]: ", buffer, 0, buffer.length);
			parent.sendFrame(this, buffer, 0, buffer.length);
		}
		
		/**
		 * Sends one 6-byte option: two header bytes followed by localAddress, which holds four
		 * zero bytes until a nak supplies a value.
		 */
		void sendConfigureReq() {
			byte[] frame = new byte[6];
			frame[0] = 0x03;
			frame[1] = 0x06;
			System.arraycopy(localAddress, 0, frame, 2, localAddress.length);
			sendFrame(CODE_CONFIGUREREQ, nextCpId, frame, 0, frame.length);
		}
		
		void sendConfigureAck(int id, byte[] frame, int offset, int length) {
			sendFrame(CODE_CONFIGUREACK, id, frame, offset, length);
		}
	}

	// --- IpLayer -------------------------------------------------------------------------------------------------------------------------	
	
	class IpLayer extends LinkLayer {
		static final int PROTOCOL_ICMP = 1;
		static final int PROTOCOL_TCP = 6;
		static final int PROTOCOL_UDP = 17;
		
		static final int OFFSET_VERS_HLEN = 0;
		static final int OFFSET_TOS = 1;
		static final int OFFSET_TLENGTH = 2;
		static final int OFFSET_ID = 4;
		static final int OFFSET_FLAGS_FRAGMENT = 6;
		static final int OFFSET_TTL = 8;
		static final int OFFSET_PROTOCOL = 9;
		static final int OFFSET_HCRC = 10;
		static final int OFFSET_SADDRESS = 12;
		static final int OFFSET_DADDRESS = 16;
		static final int OFFSET_DATA = 20;
		
		TcpLayer tcp;
		
		public IpLayer(LinkLayer parent) {
			super(parent);
			tcp = new TcpLayer(this);
		}
		
		/**
		 * TCP is ticked right after IP, and only while PPP is in STATE_IP.
		 */
		@Override
		void internalStateHandler() {
			super.internalStateHandler();
			tcp.internalStateHandler();
		}
		
		@Override
		void stateHandler(boolean timeout) {
			handleStateChange();
		}

		/**
		 * Accepts only IPv4 packets with a valid header checksum, without fragmentation, from
		 * remoteAddress to localAddress. TCP goes to tcp; ICMP and other protocols are dropped.
		 */
		@Override
		public void receivedFrame(byte[] frame, int offset, int length) {
			// ziemlich simpler ip layer ohne routing
			if (length < OFFSET_DATA)
				return;
			// The header length is the low nibble in 32-bit words, so 5 gives 20 bytes.
			int hLength = (frame[offset + 0] & 0xf) << 2;
			if (hLength < OFFSET_DATA || hLength > length)
				return;
			// Summing an intact header together with its stored checksum gives 0 after the final
			// inversion.
			int crc = calcIpChecksum(frame, offset, hLength, 0);
			boolean srcIsOk = true;
			boolean dstIsOk = true;
			for (int i = 0; i < 4; i++) {
				if (frame[offset + OFFSET_SADDRESS + i] != remoteAddress[i])
					srcIsOk = false;
			}
			for (int i = 0; i < 4; i++) {
				if (frame[offset + OFFSET_DADDRESS + i] != localAddress[i])
					dstIsOk = false;
			}
			// The 0x3fff mask covers the more-fragments flag and the fragment offset, so only
			// whole packets pass; the don't-fragment bit is allowed.
			if ((frame[offset + 0] & 0xf0) == 0x40 && crc == 0 && (getWord(frame, offset + OFFSET_FLAGS_FRAGMENT) & 0x3fff) == 0 && srcIsOk && dstIsOk) {
				int protocol = frame[offset + OFFSET_PROTOCOL];
				LinkLayer packet = null;
				if (protocol == PROTOCOL_ICMP) {
					// ignore
				} else if (protocol == PROTOCOL_TCP) {
					packet = tcp;
				}
				if (packet != null) {
					packet.receivedFrame(frame, offset + OFFSET_DATA, length - OFFSET_DATA);
				}
			}
		}

		/**
		 * Builds a 20-byte header with 0x45, total length, protocol and the two negotiated
		 * addresses; the other fields stay 0. The checksum is computed while its own field is
		 * still 0.
		 */
		@Override
		public void sendFrame(LinkLayer sender, byte[] frame, int offset, int length) {
			int protocol = 0;
			
			if (sender instanceof TcpLayer) {
				protocol = PROTOCOL_TCP;
			}
			
			int tLength = OFFSET_DATA + length;
			byte[] buffer = new byte[tLength];
			buffer[OFFSET_VERS_HLEN] = (byte)0x45;
			buffer[OFFSET_TOS] = (byte)0;
			setWord(buffer, OFFSET_TLENGTH, tLength);
			setWord(buffer, OFFSET_ID, 0);
			setWord(buffer, OFFSET_FLAGS_FRAGMENT, 0);
			buffer[OFFSET_TTL] = (byte)0;
			buffer[OFFSET_PROTOCOL] = (byte)protocol;
			buffer[OFFSET_HCRC] = (byte)0;
			System.arraycopy(localAddress, 0, buffer, OFFSET_SADDRESS, 4);
			System.arraycopy(remoteAddress, 0, buffer, OFFSET_DADDRESS, 4);
			if (frame != null) {
				System.arraycopy(frame, offset, buffer, OFFSET_DATA, length);
			}
			int crc = calcIpChecksum(buffer, 0, OFFSET_DATA, 0);
			setWord(buffer, OFFSET_HCRC, crc);
			parent.sendFrame(this, buffer, 0, tLength);
		}
		
		/**
		 * Internet ones' complement checksum. Mode 0 adds the bytes as big-endian 16-bit words,
		 * folds the carries and inverts the result. Mode 1 also adds a TCP pseudo header of
		 * localAddress, remoteAddress, the length and protocol 6, which mode 2 sums raw without
		 * folding. Swapping source and destination does not change the sum, so mode 1 checks
		 * received segments too.
		 */
		int calcIpChecksum(byte[] frame, int offset, int length, int mode) {
			
			int sum = 0;
			
			if (mode == 1) {
				byte[] tmp = new byte[12];
				System.arraycopy(localAddress, 0, tmp, 0, 4);
				System.arraycopy(remoteAddress, 0, tmp, 4, 4);
				setWord(tmp, 8, length);
				setWord(tmp, 10, PROTOCOL_TCP);
				sum = calcIpChecksum(tmp, 0, tmp.length, 2);
			}
			
			// An odd final byte counts as a high byte: bytes 12 34 56 add up to 0x1234 + 0x5600.
			for (int i = 0; i < length; i++) {
				int value = frame[offset + i] & 0xff;
				if ((i & 0x01) == 0)
					value <<= 8;
				sum += value;
			}
			
			if (mode != 2) {
				// Folds the carries back into the low 16 bits until none remain.
				while ((sum >> 16) != 0) {
					sum = (sum & 0xffff) + ((sum >> 16) & 0xffff); 
				}
				sum = ~sum & 0xffff;
			}
			
			return sum;
		}
	}

	// --- TcpLayer ------------------------------------------------------------------------------------------------------------------------
	
	class TcpLayer extends LinkLayer {
		static final int OFFSET_SPORT = 0;
		static final int OFFSET_DPORT = 2;
		static final int OFFSET_SEQ = 4;
		static final int OFFSET_ACK = 8;
		static final int OFFSET_HLENGTH = 12;
		static final int OFFSET_FLAGS = 13;
		static final int OFFSET_WINDOW = 14;
		static final int OFFSET_CRC = 16;
		static final int OFFSET_URGENT = 18;
		static final int OFFSET_DATA = 20;

		static final int FLAGS_MASK = 0x3f;

		static final int FLAGS_FIN = 0x01;
		static final int FLAGS_SYN = 0x02;
		static final int FLAGS_RST = 0x04;
		static final int FLAGS_PSH = 0x08;
		static final int FLAGS_ACK = 0x10;
		static final int FLAGS_URG = 0x20;
		
		/**
		 * Client states: IDLE waits for download, CONNECTING sends SYN, ESTABLISHED sends the
		 * request and acks, and DISCONNECT sends FIN.
		 */
		static final int STATE_IDLE = 0;
		static final int STATE_CONNECTING = 1;
		static final int STATE_ESTABLISHED = 2;
		static final int STATE_DISCONNECT = 3;
		static final int STATE_RESET = 4;
		
		boolean synReceived;
		boolean synAckReceived;
		boolean finReceived;
		boolean finAckReceived;
		
		/**
		 * Request bytes. Index 0 has sequence number baseSeqNr + 1, because the SYN uses
		 * baseSeqNr.
		 */
		byte[] transmitData;
		OutputStream receiveStream;
		IProgressMonitor progressMonitor;
		/**
		 * Source port. download increments it before each connection, so the first uses 1025 and
		 * every later one a new port.
		 */
		int localPort;
		
		/**
		 * Peer's initial sequence number, and the next number expected from it, which is also the
		 * acknowledgement we send.
		 */
		int baseAckNr;
		int nextAckNr;
		
		/**
		 * Our numbering restarts at 0 for each connection. nextSeqNr is the next number to send,
		 * ackedSeqNr the last one the peer acknowledged, and unackedSeqNr the highest sent so far.
		 */
		int baseSeqNr;
		int nextSeqNr;
		int lastSeqNr;
		int ackedSeqNr;
		int unackedSeqNr;
		
		TcpLayer(LinkLayer parent) {
			super(parent);
			localPort = 1024;
		}
		
		/**
		 * Entering CONNECTING clears the handshake flags and numbers and allows up to 5 SYNs 1 s
		 * apart. ESTABLISHED allows 5 sends 2 s apart, and DISCONNECT up to 3 FINs 1 s apart, each
		 * falling back to its timeoutState.
		 */
		@Override
		void stateHandler(boolean timeout) {
			if (handleStateChange()) {
				if (currentState == STATE_IDLE) {
				} else if (currentState == STATE_CONNECTING) {
					synAckReceived = false;
					synReceived = false;
					baseSeqNr = 0;
					unackedSeqNr = nextSeqNr = ackedSeqNr = nextSeqNr = 0;
					retryCount = 5;
					retryTimeout = getTimer(1000);
					timeoutState = STATE_DISCONNECT; 
				} else if (currentState == STATE_ESTABLISHED) {
					retryCount = 5;
					retryTimeout = getTimer(2000);
					timeoutState = STATE_DISCONNECT; 
				} else if (currentState == STATE_DISCONNECT) {
					retryCount = 3;
					retryTimeout = getTimer(1000);
					timeoutState = STATE_IDLE; 
				}
			} else {
				// On a timeout, ESTABLISHED rewinds nextSeqNr to the last acknowledged number, so
				// unacknowledged data is sent again.
				if (timeout) {
					if (currentState == STATE_ESTABLISHED)
						nextSeqNr = ackedSeqNr;
				}
			}
			if (currentState == STATE_CONNECTING) {
				if (!synAckReceived) {
					// The SYN carries sequence number 0, and sendTcpFrame then moves nextSeqNr to
					// 1.
					sendTcpFrame(localPort, 80, baseSeqNr, 0, FLAGS_SYN, null, 0, 0);
				}
			} else if (currentState == STATE_ESTABLISHED) {
				// Subtracting 1 skips the number used by the SYN. Example with 30 request bytes:
				// nextSeqNr 1 gives index 0 and length 30; afterwards nextSeqNr is 31 and index 30
				// is past the end, so only a bare ACK goes out.
				int index = nextSeqNr - baseSeqNr - 1;
				int length = 0;
				if (index >= 0 && index < transmitData.length) {
					length = transmitData.length - index;
				} else {
					length = 0;
				}
				// Caps each segment at 200 bytes.
				if (length > 200)
					length = 200;
				if (length > 0) {
					sendTcpFrame(localPort, 80, nextSeqNr, nextAckNr, FLAGS_PSH | FLAGS_ACK, transmitData, index, length);
				} else {
					sendTcpFrame(localPort, 80, nextSeqNr, nextAckNr, FLAGS_ACK, null, 0, 0);
				}
			} else if (currentState == STATE_DISCONNECT) {
				sendTcpFrame(localPort, 80, nextSeqNr, nextAckNr, FLAGS_FIN | FLAGS_ACK, null, 0, 0);
			}
		}

		/**
		 * Accepts only segments with a correct checksum that come from port 80 to the current
		 * localPort; everything else is dropped without a reply.
		 */
		@Override
		public void receivedFrame(byte[] frame, int offset, int length) {
			if (length < OFFSET_DATA)
				return;
			int crc = ((IpLayer)parent).calcIpChecksum(frame, offset, length, 1);
			int sPort = getWord(frame, offset + OFFSET_SPORT);
			int dPort = getWord(frame, offset + OFFSET_DPORT);
			if (crc == 0 && sPort == 80 && dPort == localPort) {
				int seqNr = getDWord(frame, offset + OFFSET_SEQ);
				int ackNr = getDWord(frame, offset + OFFSET_ACK);
				// The data offset is the high nibble in 32-bit words; shifting the masked byte
				// right by 2 multiplies by 4 in one step, so 0x50 gives 20.
				int hLength = (frame[offset + OFFSET_HLENGTH] & 0xf0) >> 2;
				if (hLength < OFFSET_DATA || hLength > length)
					return;
				int flags = frame[offset + OFFSET_FLAGS];
				int dLength = length - hLength;
				boolean doSendAck = false;
				// The peer's SYN sets the expected number to its sequence plus one, and any ACK
				// counts as acknowledging our SYN. Both are needed to reach ESTABLISHED, in either
				// order or in a single SYN-ACK.
				if (currentState == STATE_CONNECTING) {
					if ((flags & FLAGS_SYN) != 0) {
						baseAckNr = seqNr;
						nextAckNr = baseAckNr + 1;
						doSendAck = true;
						synReceived = true;
					}
					if ((flags & FLAGS_ACK) != 0) {
						ackedSeqNr = ackNr;
						synAckReceived = true;
					}
					if (synAckReceived && synReceived) {
						nextState = STATE_ESTABLISHED;
					}
				} else if (currentState == STATE_ESTABLISHED) {
					if ((flags & FLAGS_SYN) != 0) {
						// A repeated SYN-ACK means our ACK was lost: acknowledge it again.
						doSendAck = true;
					} else if ((flags & FLAGS_RST) != 0) {
						// A reset returns to IDLE, which wakes download.
						nextState = STATE_IDLE;
					} else {
						// An ACK that covers new data, above ackedSeqNr and up to unackedSeqNr,
						// re-enters the state and so restarts its retries; ackedSeqNr takes the
						// value in any case.
						if ((flags & FLAGS_ACK) != 0) {
							if (ackNr > ackedSeqNr && ackNr <= unackedSeqNr)
								nextState = currentState;
							ackedSeqNr = ackNr;
						}
						// Out-of-order segments are not stored; an ACK for the expected number is
						// sent instead.
						if (seqNr != nextAckNr) {
							doSendAck = true;
						} else {
							// In-order data is written to receiveStream and reported to the
							// monitor, then acknowledged by advancing nextAckNr; write errors are
							// only logged.
							if (dLength > 0) {
								try {
									receiveStream.write(frame, offset + hLength, dLength);
									if (progressMonitor != null)
										progressMonitor.worked(dLength);
								} catch (Exception ex) {
									ResolUtils.log(ex);
								}
								nextAckNr += dLength;
								doSendAck = true;
								nextState = currentState;
							}
							// The FIN takes one sequence number. It is acked, and the connection
							// moves to DISCONNECT, which sends our own FIN.
							if ((flags & FLAGS_FIN) != 0) {
								nextAckNr++;
								doSendAck = true;
								nextState = STATE_DISCONNECT;
							}
						}
					}
				} else if (currentState == STATE_DISCONNECT) {
					// Any ACK in this state ends the connection and returns to IDLE, which lets
					// download return.
					if ((flags & FLAGS_ACK) != 0)
						finAckReceived = true;
					if (finAckReceived)
						nextState = STATE_IDLE;
				}
				// In ESTABLISHED the ack is sent by forcing the next tick through timer 0, so it
				// carries any pending data. In other states it goes out at once, with the ports
				// taken reversed from the received segment.
				if (doSendAck) {
					if (currentState == STATE_ESTABLISHED) {
						timer = 0;
					} else {
						sendTcpFrame(dPort, sPort, nextSeqNr, nextAckNr, FLAGS_ACK, null, 0, 0);
					}
				}
			}
		}

		@Override
		public void sendFrame(LinkLayer sender, byte[] frame, int offset, int length) {
		}
		
		/**
		 * Builds a 20-byte header (0x50) with a fixed window of 256 and computes the checksum over
		 * the whole segment plus pseudo header while the field is still 0. The segment is then
		 * sent through IP.
		 */
		public void sendTcpFrame(int sPort, int dPort, int sequenceNumber, int acknowledgeNumber, int flags, byte[] data, int dataOffset, int dataLength) {
			int length = OFFSET_DATA + dataLength;
			byte[] buffer = new byte[length];
			setWord(buffer, OFFSET_SPORT, sPort);
			setWord(buffer, OFFSET_DPORT, dPort);
			setDWord(buffer, OFFSET_SEQ, sequenceNumber);
			setDWord(buffer, OFFSET_ACK, acknowledgeNumber);
			buffer[OFFSET_HLENGTH] = (byte)0x50;
			buffer[OFFSET_FLAGS] = (byte)flags;
			setWord(buffer, OFFSET_WINDOW, 256);
			setWord(buffer, OFFSET_CRC, 0);
			setWord(buffer, OFFSET_URGENT, 0);
			if (data != null) {
				System.arraycopy(data, dataOffset, buffer, OFFSET_DATA, dataLength);
			}
			int crc = ((IpLayer)parent).calcIpChecksum(buffer, 0, length, 1);
			setWord(buffer, OFFSET_CRC, crc);
			parent.sendFrame(this, buffer, 0, length);
			
			// Advances nextSeqNr, not the number passed in, by the data length plus one each for
			// SYN and FIN. A 200-byte PSH|ACK at nextSeqNr 1 leaves it and unackedSeqNr at 201.
			int seqLength = dataLength;
			if ((flags & FLAGS_SYN) != 0)
				seqLength++;
			if ((flags & FLAGS_FIN) != 0)
				seqLength++;
			lastSeqNr = nextSeqNr;
			nextSeqNr += seqLength;
			if (unackedSeqNr < nextSeqNr)
				unackedSeqNr = nextSeqNr;
		}
		
		/**
		 * Prepares a new connection. The timer thread applies nextState on its next tick while PPP
		 * is in STATE_IP.
		 */
		public void download(byte[] data, OutputStream receiveStream, IProgressMonitor progressMonitor) {
			this.transmitData = data;
			this.receiveStream = receiveStream;
			this.progressMonitor = progressMonitor;
			this.localPort++;
			nextState = STATE_CONNECTING;
		}
		
	}
	
	// -------------------------------------------------------------------------------------------------------------------------------------
	
	SerialLayer serial;
	/**
	 * Identifier for the next LCP, PAP or IPCP request, shared by those three layers; each ack or
	 * nak advances it. Only its low byte is written, so the id wraps after 255.
	 */
	int nextCpId;
	
	/**
	 * When either one is non-null, the link goes through PAP; both must then be non-null for the
	 * request to be built.
	 */
	String username;
	String password;
	
	/**
	 * Addresses in network byte order. Ours comes from an IPCP nak, and the peer's from its IPCP
	 * request.
	 */
	byte[] localAddress = new byte[4];
	byte[] remoteAddress = new byte[4];
	
	/**
	 * Each lock is created by the waiting method and set back to null after its wait; only
	 * non-null locks are notified.
	 */
	Object connectLock;
	Object downloadLock;
	Object disconnectLock;
	
	/**
	 * Called on the timer thread by handleStateChange for every state change of any layer. It
	 * wakes connect when PPP reaches STATE_IP, download when TCP returns to IDLE, and every waiter
	 * when PPP reaches LINK_DOWN.
	 */
	void globalStateChangeHandler(LinkLayer sender) {
		if (sender == serial.ppp && sender.currentState == PppLayer.STATE_IP && connectLock != null) {
			synchronized (connectLock) {
				connectLock.notifyAll();
			}
		} else if (sender == serial.ppp.ip.tcp && sender.currentState == TcpLayer.STATE_IDLE && downloadLock != null) {
			synchronized (downloadLock) {
				downloadLock.notifyAll();
			}
		} else if (sender == serial.ppp && sender.currentState == PppLayer.STATE_LINK_DOWN) {
			if (connectLock != null) {
				synchronized (connectLock) {
					connectLock.notifyAll();
				}
			}
			if (downloadLock != null) {
				synchronized (downloadLock) {
					downloadLock.notifyAll();
				}
			}
			if (disconnectLock != null) {
				synchronized (disconnectLock) {
					disconnectLock.notifyAll();
				}
			}
		}
	}
	
	/**
	 * Builds the layer chain on the port, starts the timer thread, and blocks until PPP reaches
	 * STATE_IP or LINK_DOWN. It returns true only in the first case.
	 */
	public boolean connect(SerialPort port) {
		// create serial layer
		serial = new SerialLayer(port);
		// create interthread lock
		connectLock = new Object();
		// create timer thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The thread ends once PPP reaches LINK_DOWN or disconnect has cleared serial.
					while (serial != null && serial.ppp.currentState != PppLayer.STATE_LINK_DOWN) {
						serial.internalStateHandler();
						Thread.sleep(100);
					}
				} catch (Exception ex) {
					ResolUtils.log(ex);
					throw new Error(ex);
				}				
			}
		}).start();
		// wait for connection to be established
		try {
			synchronized (connectLock) {
				connectLock.wait();
				// Clearing the lock stops later notifications from reaching it.
				connectLock = null;
			}
		} catch (Exception ex) {
			throw new Error(ex);
		}
		// return result
		return serial.ppp.currentState == PppLayer.STATE_IP ? true : false;
	}
	
	/**
	 * If the link is still up, sets PPP to LCP_TERMINATE and waits for LINK_DOWN. That follows the
	 * peer's terminate ack plus its request, or three unanswered terminate requests. The method
	 * then detaches from the port and drops the chain.
	 */
	public void disconnect() {
		// serial layer instance?
		if (serial != null) {
			// still connected?
			if (serial.ppp.currentState != PppLayer.STATE_LINK_DOWN) {
				// create synchronisation object
				disconnectLock = new Object();
				// send disconnect request
				serial.ppp.nextState = PppLayer.STATE_LCP_TERMINATE;
				// wait for disconnect
				try {
					synchronized (disconnectLock) {
						disconnectLock.wait();
						disconnectLock = null;
					}
				} catch (Exception ex) {
					ResolUtils.log(ex);
					throw new Error(ex);
				}
			}
			// disconnect serial layer
			serial.disconnect();
			// clear serial layer
			serial = null;
		}
	}
	
	/**
	 * Sends an HTTP/1.0 GET for url over a new TCP connection and blocks until TCP returns to IDLE
	 * or the link goes down. It returns the body after the header, or null when any exception was
	 * logged. The request starts only while PPP is in STATE_IP.
	 */
	public byte[] download(String url, IProgressMonitor progressMonitor) {
		try {
			downloadLock = new Object();
			
			TcpLayer tcp = serial.ppp.ip.tcp;
			String requestString = "GET " + url + " HTTP/1.0\r\n\r\n";
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// The ASCII request becomes transmitData, and the response collects in os.
			tcp.download(requestString.getBytes("ASCII"), os, progressMonitor);
			synchronized (downloadLock) {
				downloadLock.wait();
				downloadLock = null;
			}
			byte[] array = os.toByteArray();
		
			// skip the HTTP header up to the first empty line
			boolean checkLf = true;
			int offset = 0;
			// checkLf stays true only while a line holds nothing but \r since the last \n, so a
			// second \n ends the header. For HTTP/1.0 200 OK\r\n\r\nabc, offset stops at a.
			// Without an empty line, everything is skipped.
			while (offset < array.length) {
				byte chr = array[offset++];
				if (chr == '\n') {
					if (checkLf)
						break;
					checkLf = true;
				} else {
					if (chr != '\r')
						checkLf = false;
				}
			}
			
			// With no body, or no empty line, the result is an empty array.
			byte[] result = new byte[array.length - offset];
			System.arraycopy(array, offset, result, 0, result.length);
			
			return result;
			
		} catch (Exception ex) {
			ResolUtils.log(ex);
			return null;
		}
		
	}
	
}
