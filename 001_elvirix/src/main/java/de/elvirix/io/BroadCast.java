/*
 * Finds devices on the local network by broadcasting a fixed query datagram to UDP port 7053 and
 * collecting the sender address of each datagram that matches the fixed reply text. doInBackground
 * runs the search on a new thread, and replyAddresses fills while replies arrive; getThread lets
 * callers join that thread before reading the set.
 */
package de.elvirix.io;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashSet;

public class BroadCast implements Runnable {
    /**
     * Shared by all instances: the two-argument constructor overwrites it, so later instances
     * built with the one-argument constructor use the last value given.
     */
    private static int soTimeout = 500;
    private InetAddress address;
    /**
     * A set, so a device that answers in several rounds is listed once.
     */
    HashSet<InetAddress> replyAddresses;
    private Thread thread;

    public BroadCast(InetAddress broadcastAdress) {
        this(broadcastAdress, BroadCast.soTimeout);
    }

    public BroadCast(InetAddress broadcastAdress, int soTimeout) {
        this.address = broadcastAdress;
        this.replyAddresses = new HashSet<InetAddress>();
        BroadCast.soTimeout = soTimeout;
    }

    public InetAddress getAddress() {
        return this.address;
    }

    public void setAddress(InetAddress address) {
        this.address = address;
    }

    public HashSet<InetAddress> getReplyAddresses() {
        return this.replyAddresses;
    }

    public void setReplyAddresses(HashSet<InetAddress> replyAddresses) {
        this.replyAddresses = replyAddresses;
    }

    public Thread getThread() {
        return this.thread;
    }

    public void doInBackground() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    @Override
    public void run() {
        String query = "---RESOL-BROADCAST-QUERY---";
        byte[] txBuffer = query.getBytes();

        DatagramPacket txPacket = new DatagramPacket(txBuffer, txBuffer.length, this.address, 7053);

        String reply = "---RESOL-BROADCAST-REPLY---";
        // The receive buffer is exactly as long as the reply text, so a longer datagram is cut to
        // that length before the comparison.
        byte[] rxBuffer = reply.getBytes();

        DatagramPacket rxPacket = new DatagramPacket(rxBuffer, rxBuffer.length);

        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            socket.setSoTimeout(BroadCast.soTimeout);
            // Five rounds of send-then-listen; a round ends only when no datagram arrives within
            // soTimeout, so with the default 500 ms a search lasts at least 2.5 seconds.
            int n = 5;
            for (int j = 0; j < n; j++) {
                try {
                    socket.send(txPacket);
                } catch (Throwable e) {
                    // ignore
                }
                // collect replies until the receive timeout ends this round
                try {
                    while (true) {
                        socket.receive(rxPacket);
                        // Packet received
                        String rxString = new String(rxBuffer);
                        if (reply.equals(rxString)) {
                            InetAddress replyAddress = rxPacket.getAddress();
                            this.replyAddresses.add(replyAddress);
                        }
                    }
                } catch (SocketTimeoutException e) {
                }
            }
        } catch (Exception e) {
        }
        socket.close();
    }
}
