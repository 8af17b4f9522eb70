/*
 * Exposes a UDP link to one remote host and port as a CommPort. open binds and connects a socket,
 * starts a receiver thread that passes each received byte to fireOnDataReceived, and then sends
 * one zero byte. close stops that thread through cancelThread before it releases the socket.
 */
package de.elvirix.io;

import de.elvirix.ResolUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class DatagramCommPort extends CommPort {
  
  DatagramSocket socket;
  Thread thread;
  boolean cancelThread;
  
  public DatagramCommPort(InetAddress address, int port) throws Exception {
    open(address, port);
  }
  
  private void open(final InetAddress address, final int port) throws Exception {
    try {
      byte[] addrBytes = address.getAddress();
      // The local bind address is the target address with its fourth byte replaced by 2, on local
      // port 6000; this indexing expects a four-byte IPv4 address.
      addrBytes[3] = 2;
      InetAddress localAddress = InetAddress.getByAddress(addrBytes);
      socket = new DatagramSocket(6000, localAddress);
      // The one-second timeout lets the receive loop wake up and check cancelThread, so join in
      // close waits about that long at most.
      socket.setSoTimeout(1000);
      socket.connect(address, port);
      
      cancelThread = false;
      thread = new Thread(new Runnable() {
        public void run() {
          byte[] data = new byte[256];
          DatagramPacket packet = new DatagramPacket(data, data.length);
          while (!cancelThread) {
            packet.setLength(data.length);
            try {
              socket.receive(packet);
            }
            catch (SocketTimeoutException ex) {
              continue;
            }
            catch (Exception ex) {
              ResolUtils.log(ex);
              break;
            }
            for (int i=0; i<packet.getLength(); i++) {
              // Masking turns signed bytes into 0..255; for example, byte -1 is reported as 255.
              fireOnDataReceived(data[i] & 0xFF);
            }
          }
        }
      });
      thread.start();
      send(new byte[1], 0, 1);
    }
    catch (Exception ex) {
      // Any failure, the initial send included, undoes the partial setup before the exception
      // reaches the constructor's caller.
      close();
      throw ex;
    }
  }
  
  public void close() {
    if (thread != null) {
      if (thread.isAlive()) {
        cancelThread = true;
        try {
          thread.join();
        }
        catch (Exception ex) {
        }
      }
      thread = null;
    }
    if (socket != null) {
      socket.disconnect();
      socket.close();
      socket = null;
    }
  }
  
  public void send(byte[] buffer, int offset, int length) throws Exception {
    DatagramPacket packet = new DatagramPacket(buffer, offset, length);
    socket.send(packet);
  }
  
  public void setPortParams(int baudrate, int dataBits, int stopBits, int parity, int flowControl) throws Exception {
  }
}
