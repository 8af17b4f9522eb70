/*
 * Wraps a serial port from the gnu.io library as a CommPort. open takes ownership of the port and
 * registers this object for data-available events, and serialEvent then drains the input stream
 * and hands each byte to fireOnDataReceived. portMutex serializes opening, sending, parameter
 * changes, event reading and closing, while isClosing makes events that arrive during close return
 * at once.
 */
package de.elvirix.io;

import de.elvirix.ResolUtils;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.InputStream;

public class SerialCommPort
extends CommPort
implements SerialPortEventListener {

  SerialPort port;
  
  /** Erzeugt einen seriellen Kommunikationskanal.
   */
  public SerialCommPort(CommPortIdentifier portId, String owner)
  throws Exception {
    open(portId, owner);
  }
  
  boolean isClosing = false;
  Object portMutex = new Object();
  
  /** Öffnet den seriellen Kommunikationskanal.
   */
  public void open(CommPortIdentifier portId, String owner)
  throws Exception {
    synchronized (portMutex) {
      // Waits up to 500 ms for the port when another owner holds it.
      port = (SerialPort)portId.open(owner, 500);
      port.disableReceiveTimeout();
      port.addEventListener(this);
      port.notifyOnDataAvailable(true);
    }
  }

  /** Schliesst den seriellen Kommunikationskanal.
   */
  public void close() {
    if (port != null) {
      isClosing = true;
      try {
        // Notifications are switched off and the listener is removed outside the lock, so a
        // serialEvent that already holds portMutex can finish before close takes the lock to close
        // the port.
        port.notifyOnDataAvailable(false);
        port.removeEventListener();
        synchronized (portMutex) {
          port.close();
          port = null;
        }
      }
      finally {
        isClosing = false;
      }
    }
  }

  public void send(byte[] buffer, int offset, int length) throws Exception {
    synchronized (portMutex) {
      port.getOutputStream().write(buffer, offset, length);
    }
  }
  
  /** Setzt die Parameter des seriellen Anschlusses.
   */
  public void setPortParams(int baudrate, int dataBits, int stopBits, int parity, int flowControl)
  throws Exception {
    synchronized (portMutex) {
      port.setSerialPortParams(baudrate, dataBits, stopBits, parity);
      port.setFlowControlMode(flowControl);
      port.setDTR(true);
    }
  }

  /** Wird aufgerufen, wenn Daten am seriellen Eingang vorliegen.
   */
  public void serialEvent(SerialPortEvent e) {
    if (isClosing) {
      return;
    }
    synchronized (portMutex) {
      // Daten vorhanden?
      if (e.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
        try {
          InputStream is = port.getInputStream();
          // Reads until available() reports nothing left, so one event may deliver several bytes;
          // a negative read ends the loop early.
          while (is.available() > 0) {
            int rx = is.read();
            if (rx < 0) {
              break;
            }
            fireOnDataReceived(rx);
          }
        }
        catch (Exception ex) {
          ResolUtils.log(ex);
        }
      }
    }
  }
}
