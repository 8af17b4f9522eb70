/*
 * Listener with an empty callback, for classes that extend it and override onDataReceived only
 * where needed.
 */
package de.elvirix.io;

public class CommPortEventAdapter implements CommPortEventListener {
	
	@Override
	public void onDataReceived(CommPort sender, int rx) {
	}
}
