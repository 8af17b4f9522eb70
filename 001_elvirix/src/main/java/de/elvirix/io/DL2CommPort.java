/*
 * Connects to a data server over TCP, runs a line-based login handshake and then switches the
 * connection to a raw byte stream. After the DATA acknowledgement a reader thread forwards every
 * received byte to the listeners, while send writes to the same socket from the caller's thread.
 * close stops the reader thread first and then shuts the socket down.
 */
package de.elvirix.io;

import de.elvirix.ResolUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DL2CommPort extends CommPort {
	
	private Socket socket;
	private volatile boolean cancelThread;
	private Thread thread;
	
	public DL2CommPort(String host, InetAddress address, int port, String password) {
		open(host, address, port, password);
	}
	
	private void open(String host, InetAddress address, int port, String password) {
		try {
			Socket socket = new Socket();
			// The 10-second read timeout bounds each handshake wait and lets the reader thread
			// recheck cancelThread; the connect itself may take up to 3 seconds.
			socket.setSoTimeout(10000);
			
			socket.connect(new InetSocketAddress(address, port), 3000);

			OutputStream os = socket.getOutputStream();
			InputStream is = socket.getInputStream();
			
			PrintWriter out = new PrintWriter(os);
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			
			String line;
			
			line = in.readLine();
			// Each server reply is judged by its first character, with '+' meaning success; a
			// greeting starting with '-' becomes the exception message as it stands.
			if (line.charAt(0) == '-') {
				throw new RuntimeException(line);
			} else if (line.charAt(0) != '+') {
				throw new RuntimeException("Unexpected response on VBus server hello.");
			}

		    // On port 7053 a host name of the pattern's form is routed with CONNECT: a first label
		    // "MyTag1" is lowercased and sent as "CONNECT mytag1", while a three-character tag
		    // such as "abc" does not match, so no CONNECT is sent.
		    if ((host != null) && (port == 7053)) {
		        Pattern re = Pattern.compile("^([A-Za-z][A-Za-z0-9-_]{3,})\\.vbus\\.io$");
		        Matcher md = re.matcher(host.toLowerCase(Locale.US));
		        if (md.matches()) {
		            String viaTag = md.group(1);
		            out.println("CONNECT " + viaTag);
		            out.flush();
		            line = in.readLine();
		            if (line.charAt(0) != '+') {
						throw new RuntimeException(line);
		            }
		            
		        }
		    }
			
			out.println("PASS " + password);
			out.flush();

			line = in.readLine();
			if (line.charAt(0) != '+') {
				throw new RuntimeException(line);
			}

			out.println("DATA");
			out.flush();

			line = in.readLine();
			if (line.charAt(0) != '+') {
				throw new RuntimeException(line);
			}
			
			// After the DATA acknowledgement one empty line is sent; from then on readThread is
			// the only reader of the stream.
			out.println();
			out.flush();
			
			this.socket = socket;
			
			cancelThread = false;
			
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					readThread();
				};
			});
			thread.start();
		} catch (RuntimeException ex) {
 			throw ex;
		} catch (Exception ex) {
 			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public void close() {
		try {
			if (thread != null) {
				cancelThread = true;
				// join can block until the reader's current read returns, up to the 10-second
				// socket timeout.
				thread.join();
			}

			if (socket != null) {
				socket.shutdownInput();
				socket.shutdownOutput();
				socket.close();
			}
		} catch (Exception ex) {
			ResolUtils.log(ex);
		} finally {
			// Cleared in every case, so a second close does nothing.
			thread = null;
			socket = null;
		}
	}

	public void readThread() {
		byte[] data = new byte[256];
		
		// A read timeout only restarts the loop to recheck cancelThread; end of stream or any
		// other error ends the thread, the latter after logging.
		while (!cancelThread) {
			try {
				int length = socket.getInputStream().read(data);
				if (length < 0)
					break;
				
				for (int i = 0; i < length; i++) {
					// Masked to the range 0 to 255, so a byte of -86 reaches the listeners as 170.
					fireOnDataReceived(data[i] & 0xff);
				}					
			} catch (SocketTimeoutException ex) {
			} catch (Exception ex) {
            	ResolUtils.log(ex);
            	break;
			}
		}
	}

	@Override
	public void send(byte[] buffer, int offset, int length) throws Exception {
		socket.getOutputStream().write(buffer, offset, length);
	}
	
	/**
	 * There is no serial line here, so port parameters have no effect.
	 */
	@Override
	public void setPortParams(int baudrate, int dataBits, int stopBits, int parity, int flowControl) throws Exception {
	}
}
