/*
 * Callbacks that a SerialPortBar fires when connecting or disconnecting, passing itself.
 */
package de.elvirix.swt;

import java.util.EventListener;

public interface SerialPortBarEventListener extends EventListener {

    public void connect(SerialPortBar source);

    public void disconnect(SerialPortBar source);

}
