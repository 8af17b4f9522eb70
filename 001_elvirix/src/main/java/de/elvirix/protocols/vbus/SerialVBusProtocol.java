/*
 * Binds a VBusProtocol to a serial port. connect calls reinitialize, sets the port to 9600 baud,
 * adopts the port's channel and registers a listener that passes each received byte to
 * receivedByte. send runs the superclass send first and then writes the header's bytes to the
 * port. disconnect detaches the listener, drains pending SWT events on the current thread and
 * closes the port.
 */
package de.elvirix.protocols.vbus;

import de.elvirix.ResolUtils;
import de.elvirix.io.CommPort;
import de.elvirix.io.CommPortEventListener;
import de.elvirix.io.SerialCommPort;

import gnu.io.CommPortIdentifier;

import org.eclipse.swt.widgets.Display;

public class SerialVBusProtocol extends VBusProtocol
{
	
  public static final int BAUDRATE = 9600;
  
  CommPort port;
  
  CommPortEventListener listener;
  
  public SerialVBusProtocol()
	{
	}
  
  public SerialVBusProtocol(VBusSpecification spec)
	{
		super(spec);
	}
  
	public void connect(String portName) throws Exception
	{
		CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);
		connect(new SerialCommPort(portId, "VBusProtocol"));
	}

	public void connect(CommPort _port) throws Exception
	{
    // Protocol state is reset before the new port is adopted.
    reinitialize();
    port = _port;
		port.setPortParams(BAUDRATE, 8, 1, 0, 0);
		setChannel(port.getChannel());
		
		listener = new CommPortEventListener() {
			@Override
			public void onDataReceived(CommPort sender, int rx)
			{
				// Each byte from the port enters the protocol's receive path here, on whatever
				// thread the port fires its events.
				SerialVBusProtocol.this.receivedByte(rx);
			}
		};
		port.addEventListener(listener);
	}
	
	public void disconnect()
	{
    if (port != null) {
      port.removeEventListener(listener);
      
      // let pending UI events run before the port is closed
      Display dsp = Display.getCurrent();
      if (dsp != null) {
        while (dsp.readAndDispatch());
      }
      
      port.close();
      // Clearing the field makes a second disconnect do nothing.
      port = null;
    }
	}
	
	@Override
  public void send(VBusHeader header)
	{
    super.send(header);
		try {
  		byte[] buffer = header.toBuffer();
  		// A channel of -1 selects the send overload that takes no channel.
  		if (header.getChannel() != -1) {
  		  port.send(buffer, 0, buffer.length, header.getChannel());
  		}
  		else {
  		  port.send(buffer, 0, buffer.length);
  		}
		}
		catch (Exception ex) {
			// Failures are logged and not rethrown, and super.send has already run by this point.
			ResolUtils.log(ex);
		}
	}
	
	
}
