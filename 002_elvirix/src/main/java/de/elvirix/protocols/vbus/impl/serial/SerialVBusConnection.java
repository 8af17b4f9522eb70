package de.elvirix.protocols.vbus.impl.serial;

import de.elvirix.protocols.vbus.VBusConnection.ConnectionState;
import de.elvirix.protocols.vbus.impl.AbstractVBusConnection;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A serial connection to a VBus via RXTX.
 */
public class SerialVBusConnection extends AbstractVBusConnection {

	/** Signals a disconnect request. */
	private volatile boolean disconnectRequest = false;

	/** The background thread serving the connection. */
	private Thread thread;

	/** The open serial port. */
	private SerialPort serialPort;

	/**
	 * Constructor.
	 *
	 * @param dataSource
	 *            a serial data source
	 */
	public SerialVBusConnection(SerialVBusDataSource dataSource) {
		super(dataSource);
	}

	@Override
	public SerialVBusDataSource getDataSource() {
		return (SerialVBusDataSource) super.getDataSource();
	}

	@Override
	public void disconnect() {
		/* signal disconnect request */
		disconnectRequest = true;

		/* wait for the internal thread to finish */
		try {
			// Waits at most five seconds. The background loop sees the flag only on its next pass,
			// and a pending read can hold that pass back by up to the one-second receive timeout.
			thread.join(5000);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void sendRaw(byte[] buffer, int offset, int length) {
		// Writes are dropped without notice in any state other than CONNECTED, for example while a
		// reconnect after a read error is in progress.
		if (getConnectionState() == ConnectionState.CONNECTED) {
			/* write to output stream */
			try {
				OutputStream os = serialPort.getOutputStream();
				os.write(buffer, offset, length);
				os.flush();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Creates and opens a new connection.
	 *
	 * @throws Exception
	 */
	public void connect() throws Exception {
		/* ensure the correct state */
		if (getConnectionState() != ConnectionState.DISCONNECTED) {
			throw new IllegalStateException("Already connected");
		}

		/* exception object for synchronizing with the background thread (and keeping the exact stacktrace) */
		final Exception[] innerException = new Exception[1];

		/* create thread */
		thread = new Thread() {
			public void run() {
				boolean runInBackground = false;
				// connect() holds this lock while starting the thread and gives it up only inside
				// wait(), so the notify below cannot fire before the caller waits. The finally
				// block wakes the caller on success and on failure alike.
				synchronized (innerException) {
					try {
						/* connect */
						connectInternal();
						runInBackground = true;
					} catch (Exception ex) {
						/* connection was not successful */
						innerException[0] = ex;
					}
					finally {
						/* notify waiting thread */
						innerException.notifyAll();
					}
				}
				// Runs after the lock is released, so connect() can return while this thread goes
				// on reading.
				if (runInBackground) {
					/* successfully connected -> do background work */
					SerialVBusConnection.this.doInBackground();
				}
			}
		};

		/* start and wait, until the connection process has finished */
		synchronized (innerException) {
			thread.start();
			// wait() releases the lock, which is what lets the new thread enter its synchronized
			// block.
			innerException.wait();

			/* throw an exception, if the connection was not successful */
			if (innerException[0] != null) {
				/* delete reference to the finished thread */
				thread = null;

				// Rethrows the exception object created in the background thread, so its stack
				// trace points at the failing open or setup call.
				throw innerException[0];
			}
		}
	}

	/**
	 * Opens a communication session.
	 *
	 * @throws Exception
	 */
	private void connectInternal() throws Exception {
		// Restored on failure. A failed first connect therefore stays DISCONNECTED, and a failed
		// reconnect stays INTERRUPTED.
		ConnectionState oldConnectionState = getConnectionState();
		setConnectionState(ConnectionState.CONNECTING);

		try {
			/* try to open the serial port */
			serialPort = (SerialPort) getDataSource().getCommId().open(getClass().getName(), 5000);
			// 9600 baud, 8 data bits, 1 stop bit, no parity, and no flow control.
			serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			serialPort.disableReceiveFraming();
			serialPort.disableReceiveThreshold();
			// read() returns after at most one second even without data, so the loop keeps
			// checking the disconnect flag.
			serialPort.enableReceiveTimeout(1000);

			/* success */
			setConnectionState(ConnectionState.CONNECTED);
		} catch (Exception ex) {
			setConnectionState(oldConnectionState);

			/* disconnect cleanly */
			disconnectInternal();

			/* throw exception to caller of connect() */
			throw ex;
		}
	}

	/**
	 * Closes the current communication session.
	 */
	private void disconnectInternal() {
		if (serialPort != null) {
			serialPort.close();
			serialPort = null;
		}
	}

	/**
	 * The contents of this method run in a separate thread.
	 */
	private void doInBackground() {
		byte[] data = new byte[256];

		// CONNECTED moves to INTERRUPTING on a read error, then to INTERRUPTED, then either back
		// to CONNECTED or to DISCONNECTING. Reaching DISCONNECTED ends the loop and the thread.
		while (getConnectionState() != ConnectionState.DISCONNECTED) {
			/* check whether a disconnect was requested by caller */
			if (disconnectRequest) {
				// Cleared so the request is handled once; the next pass takes the DISCONNECTING
				// branch.
				disconnectRequest = false;
				setConnectionState(ConnectionState.DISCONNECTING);
			}

			if (getConnectionState() == ConnectionState.CONNECTED) {
				try {
					/* read data from stream */
					int length = serialPort.getInputStream().read(data);
					// A timeout yields 0 and end of stream yields -1; in both cases no byte is
					// passed on.
					for (int i = 0; i < length; i++) {
						processRawByte(data[i]);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					setConnectionState(ConnectionState.INTERRUPTING);
				}
			} else if (getConnectionState() == ConnectionState.INTERRUPTING) {
				/* cleanly disconnect after an exception occurred */
				disconnectInternal();

				setConnectionState(ConnectionState.INTERRUPTED);
			} else if (getConnectionState() == ConnectionState.INTERRUPTED) {
				/* try to reconnect */
				try {
					// Only one reconnect attempt is made; if it fails, the connection shuts down.
					connectInternal();
				} catch (Exception ex) {
					setConnectionState(ConnectionState.DISCONNECTING);
				}
			} else if (getConnectionState() == ConnectionState.DISCONNECTING) {
				/* cleanly disconnect */
				disconnectInternal();

				setConnectionState(ConnectionState.DISCONNECTED);
			} else {
				throw new IllegalStateException("Unexpected connection state '" + getConnectionState() + "'.");
			}
		}
	}

}
