/*
 * Callback for received data: rx is one byte from the port, passed as a value from 0 to 255 by the
 * ports here.
 */
package de.elvirix.io;

public interface CommPortEventListener {
	
	public void onDataReceived(CommPort sender, int rx);
}
