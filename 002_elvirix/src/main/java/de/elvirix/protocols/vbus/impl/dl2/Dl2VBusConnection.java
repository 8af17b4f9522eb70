/*
 * Keeps a TCP connection to a data logger on port 7053 at the data source's address, performs a
 * line-based handshake, then feeds received bytes to processRawByte. connect runs the handshake
 * synchronously through connectInternal and starts a background thread running doInBackground only
 * after it succeeds. From then on that loop drives the state changes: it reads, closes the socket
 * on interruption, reconnects with the stored password and finally tears down. Other threads
 * request a change by setting queuedConnectionState under the object's lock, and the loop applies
 * it at the start of its next iteration.
 */
package de.elvirix.protocols.vbus.impl.dl2;

import de.elvirix.protocols.vbus.VBusConnection;
import de.elvirix.protocols.vbus.VBusCredentialsException;
import de.elvirix.protocols.vbus.impl.AbstractVBusConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class Dl2VBusConnection extends AbstractVBusConnection {

  /**
   * Set only after a successful handshake and set to null by the loop when it closes the
   * connection, so sendRaw uses it only behind the CONNECTED check.
   */
  private Socket socket;
  /**
   * Kept from the last successful handshake so the INTERRUPTED branch can reconnect with the same
   * password.
   */
  private String password;
  private Thread thread;
  /**
   * Pending state written by disconnect and sendRaw inside synchronized(this); the loop reads and
   * clears it in one locked step, so each request is applied once.
   */
  private VBusConnection.ConnectionState queuedConnectionState;

  public Dl2VBusConnection(Dl2VBusDataSource dataSource) {
    super(dataSource);
  }

  @Override
  public Dl2VBusDataSource getDataSource() {
    return (Dl2VBusDataSource) super.getDataSource();
  }

  @Override
  public void disconnect() {
    synchronized (this) {
      queuedConnectionState = VBusConnection.ConnectionState.DISCONNECTING;
    }
    if (thread != null) {
      try {
        // Waits at most 5000 ms; the loop sees DISCONNECTING only on its next iteration, which a
        // blocking read can delay by up to the 3000 ms socket timeout.
        thread.join(5000);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      thread = null;
    }
  }

  @Override
  public void sendRaw(byte[] buffer, int offset, int length) {
    if (getConnectionState() == VBusConnection.ConnectionState.CONNECTED) {
      try {
        OutputStream os = socket.getOutputStream();
        os.write(buffer, offset, length);
        os.flush();
      } catch (IOException ex) {
        synchronized (this) {
          // A write failure does not change the state directly; it queues INTERRUPTING so the
          // background loop closes the socket and then reconnects.
          queuedConnectionState = VBusConnection.ConnectionState.INTERRUPTING;
        }
        ex.printStackTrace();
      }
    }
  }

  void connect(String password) throws IOException {

    // Only a DISCONNECTED connection may start, so a second call while the loop is running throws.
    if (getConnectionState() != VBusConnection.ConnectionState.DISCONNECTED) {
      throw new IllegalStateException("Dl2VBusConnection already connecting / connected");
    }

    // Handshake failures propagate from here before any thread exists, so a failed connect leaves
    // no background loop behind.
    connectInternal(password);

    thread = new Thread() {

      @Override
      public void run() {
        doInBackground();
      }

    };
    thread.start();
  }

  void connectInternal(String password) throws IOException {

    // Restored on failure: DISCONNECTED for the first connect, or INTERRUPTED for a reconnect from
    // the loop, which then tries again.
    VBusConnection.ConnectionState oldConnectionState = getConnectionState();
    setConnectionState(VBusConnection.ConnectionState.CONNECTING);

    Socket socket = new Socket();
    try {
      String line;

      // The 3000 ms read timeout also stays on the socket afterwards, so blocking reads in the
      // loop return periodically and queued requests get checked.
      socket.setSoTimeout(3000);
      socket.connect(new InetSocketAddress(getDataSource().getAddress(), 7053), 3000);

      PrintWriter out = new PrintWriter(socket.getOutputStream());
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

      // Read the hello line
      line = in.readLine();
      if (line == null) {
        throw new IOException("Unexpected end of stream on VBus server hello.");
      }
      // A server line starting with '-' is an error whose text becomes the exception message; only
      // a '+' line counts as success.
      if (line.startsWith("-")) {
        throw new IOException(line);
      }
      if (!line.startsWith("+")) {
        throw new IOException("Unexpected response on VBus server hello.");
      }

      // If there is a password, transmit it and read the response
      if (password != null && password.length() > 0) {
        out.println("PASS " + password);
        out.flush();
        line = in.readLine();
        if (line == null) {
          throw new IOException("Unexpected end of stream on VBus password.");
        } else if (line.equals("-ERROR: Password rejected")) {
          throw new VBusCredentialsException(line);
        } else if (!line.startsWith("+")) {
          throw new IOException(line);
        }
      }

      // Transmit the DATA line and read the response
      out.println("DATA");
      out.flush();
      line = in.readLine();
      if (line == null) {
        throw new IOException("Unexpected end of stream on VBus data request.");
      }
      if (!line.startsWith("+")) {
        throw new IOException(line);
      }

      // send empty line to engage data mode
      out.println();
      out.flush();

      // Fields are stored only after the whole exchange succeeded, so a failed attempt never
      // leaves a half-open socket in this.socket.
      this.socket = socket;
      this.password = password;
      setConnectionState(VBusConnection.ConnectionState.CONNECTED);

    } catch (IOException ex) {
      try {
        socket.close();
      } catch (IOException e) {
        // ignore
      }
      setConnectionState(oldConnectionState);
      throw ex;
    }

  }

  private void doInBackground() {
    byte[] data = new byte[256];

    // Runs until the DISCONNECTING branch sets DISCONNECTED.
    while (getConnectionState() != VBusConnection.ConnectionState.DISCONNECTED) {

      VBusConnection.ConnectionState queuedConnectionState;
      synchronized (this) {
        queuedConnectionState = this.queuedConnectionState;
        this.queuedConnectionState = null;
      }
      if (queuedConnectionState != null) {
        setConnectionState(queuedConnectionState);
      }

      if (getConnectionState() == VBusConnection.ConnectionState.CONNECTED) {
        try {
          int n = socket.getInputStream().read(data);
          // A result of -1 means the peer closed the stream; the loop below then runs zero times.
          if (n < 0) {
            setConnectionState(VBusConnection.ConnectionState.INTERRUPTING);
          }
          for (int i = 0; i < n; ++i) {
            processRawByte(data[i]);
          }
        } catch (SocketTimeoutException e) {
          // ignore
          continue;
        } catch (Exception ex) {
          ex.printStackTrace();
          setConnectionState(VBusConnection.ConnectionState.INTERRUPTING);
        }

      } else if (getConnectionState() == VBusConnection.ConnectionState.INTERRUPTING) {
        try {
          socket.close();
        } catch (IOException e) {
          // ignore
        }

        socket = null;
        setConnectionState(VBusConnection.ConnectionState.INTERRUPTED);

      } else if (getConnectionState() == VBusConnection.ConnectionState.INTERRUPTED) {
        try {
          // On success the state becomes CONNECTED; on a timeout or socket error connectInternal
          // restores INTERRUPTED, so the next iteration tries again; any other IO error gives up
          // through DISCONNECTING.
          connectInternal(password);
        } catch (SocketTimeoutException e) {
          // ignore
        } catch (SocketException e) {
          /* try again */
        } catch (IOException ex) {
          ex.printStackTrace();
          setConnectionState(VBusConnection.ConnectionState.DISCONNECTING);
        }

      } else if (getConnectionState() == VBusConnection.ConnectionState.DISCONNECTING) {
        // the socket is already gone if the connection was interrupted
        if (socket != null) {
          try {
            socket.close();
          } catch (IOException e) {
            // ignore
          }
        }

        socket = null;
        setConnectionState(VBusConnection.ConnectionState.DISCONNECTED);

      } else {
        throw new RuntimeException("Invalid connection state '" + getConnectionState() + "'.");
      }

    }

  }

}
