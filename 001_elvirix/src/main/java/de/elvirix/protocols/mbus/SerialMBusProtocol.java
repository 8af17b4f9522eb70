package de.elvirix.protocols.mbus;

import de.elvirix.ResolUtils;
import de.elvirix.io.CommPort;
import de.elvirix.io.CommPortEventAdapter;
import de.elvirix.io.CommPortEventListener;
import de.elvirix.io.SerialCommPort;

import gnu.io.CommPortIdentifier;

import org.eclipse.swt.widgets.Display;

/**
 *
 * Connects the M-Bus protocol to a serial port. When incoming events are
 * processed, make sure that the thread message queue is processed from the
 * same thread as M-Bus is running, e.g. by using:
 *
 * <code>
 * Display dsp = Display.getCurrent();
 * if(dsp != null) while(dsp.readAndDispatch());
 * </code>
 * 
 */
public class SerialMBusProtocol extends MBusProtocol {

    /**
     * The baudrate.
     */
    public static final int BAUDRATE = 1200;


    CommPort port;
    CommPortEventListener listener;


    /**
     * Connects the M-Bus protocol to the given port name. Throws an exception if the port
     * can't be opened.
     *
     * @param portName The port name.
     */
    public void connect(String portName) throws Exception {
        CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);
        connect(new SerialCommPort(portId, "MBusProtocol"));
    }

    /**
     * Connects the M-Bus protocol to the given serial port object. Throws an exception if the port
     * can't be opened.
     *
     * @param _port The port to connect to.
     */
    public void connect(CommPort _port) throws Exception {
        port = _port;
        // 1200 baud with 8 data bits. The remaining arguments are passed to CommPort unchanged.
        port.setPortParams(BAUDRATE, 8, 1, 2, 0);

        // Each byte is timestamped with the current time when it reaches receivedByte. Byte gaps
        // of 60 ms or more mark packet boundaries.
        listener = new CommPortEventAdapter() {@Override public void onDataReceived(CommPort sender, int rx) {
            SerialMBusProtocol.this.receivedByte(rx);
        }};

        port.addEventListener(listener);
    }

    /**
     * Disconnects from the serial port.
     */
    public void disconnect() throws Exception {
        if(port != null) {
            port.removeEventListener(listener);

            // Display.getCurrent() is null off the UI thread. On it, events still queued are
            // dispatched before the port is closed.
            Display dsp = Display.getCurrent();
            if(dsp != null) while(dsp.readAndDispatch());

            port.close();
            listener = null;
            port = null;
        }
    }


    @Override
    public void send(MBusPacket packet) {
        super.send(packet);

        // The first call only measures the size, and the second fills a buffer of exactly that
        // length.
        int length = packet.toBuffer(null, 0);
        byte[] buffer = new byte[length];
        packet.toBuffer(buffer, 0);

        // send() declares no checked exceptions, so a port failure is logged and the packet is
        // lost.
        try {
            port.send(buffer, 0, length);
        } catch(Exception ex) {
            ResolUtils.log(ex);
        }
    }

}
