/*
 * Base for byte-stream connections: subclasses open the link and implement send and close, and
 * they report each received byte through fireOnDataReceived to the registered listeners. The
 * channel-aware send and getChannel give ports without channels working defaults.
 */
package de.elvirix.io;

import java.util.ArrayList;

public abstract class CommPort {
	
	protected CommPort() {
	}
	
	public static final int DATABITS_8 = 8;
	
	public static final int PARITY_NONE = 0;
	public static final int PARITY_EVEN = 2;
	
	public static final int STOPBITS_1 = 1;
	public static final int STOPBITS_2 = 2;
	
	public static final int FLOWCONTROL_NONE = 0;
	
	public abstract void close();
	
	public abstract void send(byte[] buffer, int offset, int length) throws Exception;
	
	public abstract void setPortParams(int baudrate, int dataBits, int stopBits, int parity, int flowControl) throws Exception;
	
	ArrayList<CommPortEventListener> listeners = new ArrayList<CommPortEventListener>();
	
	public void addEventListener(CommPortEventListener listener) {
		listeners.add(listener);
	}
	
	public void removeEventListener(CommPortEventListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Calls the listeners in registration order on the calling thread, once per byte, so a slow
	 * listener delays delivery of the next byte.
	 */
	protected void fireOnDataReceived(int rx) {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onDataReceived(this, rx);
		}
	}
	public void send(byte[] buffer, int offset,int length, int channel) throws Exception {
		/*
		 * default behavior!
		 * for non DL3 CommPorts just ignore 'channel'
		 */
		send(buffer, offset, length);
	}

	
	/**
	 * Ports without channels always report channel 0.
	 */
	public int getChannel() {
		return 0;
	}
}
