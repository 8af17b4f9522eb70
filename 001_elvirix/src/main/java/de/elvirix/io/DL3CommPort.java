/*
 * Connects to a multi-channel data server over TCP and runs the same line-based login as the
 * single-channel port, but leaves the stream in command mode after PASS. Callers can then fetch
 * getChannelList and call startListeningOnChannel, which selects a channel and sends DATA. Only
 * then does it start the reader thread that forwards each received byte to the listeners. close
 * stops that thread and closes the socket.
 */
package de.elvirix.io;

import de.elvirix.ResolUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DL3CommPort extends CommPort {
	private Socket socket;
	private volatile boolean cancelThread;
	private Thread thread;
	
	private int channel;
	
	/**
	 * Exception message used when the server rejects CHANNELLIST or CHANNEL.
	 */
	private final static String DL3_VERSION_1_1_OR_HIGHER = "This function requires a DL3 version 1.1 or higher";
	
	public DL3CommPort(String host, InetAddress address, int port, String password) {
		open(host, address, port, password);
	}
	
	private void open(String host, InetAddress address, int port, String password) {
		// Kept local until login succeeds, so after a failed open socket stays null;
		// getChannelList then returns null and startListeningOnChannel does nothing.
		Socket newSocket = null;
		
		try {
			newSocket = new Socket();
			newSocket.setSoTimeout(10000);
			
			newSocket.connect(new InetSocketAddress(address, port), 3000);

			OutputStream os = newSocket.getOutputStream();
			InputStream is = newSocket.getInputStream();
			
			PrintWriter out = new PrintWriter(os);
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			
			String line;
			
			line = in.readLine();
			if (line.charAt(0) == '-') {
				throw new RuntimeException(line);
			} else if (line.charAt(0) != '+') {
				throw new RuntimeException("Unexpected response on VBus server hello.");
			}

		    // Same routing rule as the single-channel port: on port 7053 a matching host name
		    // sends CONNECT with its lowercased tag.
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
			
			// No DATA is sent yet, so the connection stays in command mode for CHANNELLIST and
			// CHANNEL.
			socket = newSocket;
		} catch (RuntimeException ex) {
			// The half-open socket is closed before rethrowing, and any error from that close is
			// ignored.
			if (newSocket != null) {
				try {
					newSocket.close();
				} catch (IOException ex2) {					
				}
			}
 			throw ex;
		} catch (Exception ex) {
			if (newSocket != null) {
				try {
					newSocket.close();
				} catch (IOException ex2) {					
				}
			}
 			throw new RuntimeException(ex);
		}
	}

	/**
	 * Call this before startListeningOnChannel: afterwards the reader thread reads the same input
	 * stream and could consume the reply lines.
	 */
	public ArrayList<String> getChannelList() {
		if (socket == null) {
			return null;
		}

		ArrayList<String> channelList = new ArrayList<String>();
		// Entry 0 is always present, ahead of the channels the server lists.
		channelList.add("0:DL3");
		
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			PrintWriter out = new PrintWriter(socket.getOutputStream());

			out.println("CHANNELLIST");
			out.flush();
			
			boolean allChannelsRead = false;
			while(!allChannelsRead) {
				String line = in.readLine();
				// '*' lines carry one channel each, '+' ends the list, '-' means the server lacks
				// the command, and any other line is an error.
				switch (line.charAt(0)) {
				case '-':
					throw new RuntimeException(DL3_VERSION_1_1_OR_HIGHER);
				case '+':
					allChannelsRead = true;
					break;
				case '*':
					final int splitpos = line.indexOf(':');
					// A channel line needs a colon with text after it: "*1:Name" is added as
					// "1:Name", while "*1" and "*1:" throw.
					if (splitpos == -1 || (splitpos+1) == line.length()) {
						throw new RuntimeException(line);
					}
					channelList.add(line.substring(1));
					break;
				default:
					throw new RuntimeException(line);
				}
			} 
			return channelList;

		} catch (RuntimeException ex) {
 			throw ex;
		} catch (Exception ex) {
 			throw new RuntimeException(ex);
		}
	}
	
	public void startListeningOnChannel(int requestedChannel) {
		if (socket == null) {
			return;
		}
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			PrintWriter out = new PrintWriter(socket.getOutputStream());
			// The channel is recorded before the server answers, so getChannel reports it even
			// when the request then fails.
			setChannel(requestedChannel);
			out.println("CHANNEL " + requestedChannel);
			out.flush();

			String line = in.readLine();
			// A rejected CHANNEL is reported with the version message rather than the server's own
			// line.
			if (line.charAt(0) != '+') {
				throw new RuntimeException(DL3_VERSION_1_1_OR_HIGHER);
			}
			out.println("DATA");
			out.flush();

			line = in.readLine();
			if (line.charAt(0) != '+') {
				throw new RuntimeException(line);
			}
			
			// One empty line follows the DATA acknowledgement; after it the reader thread starts
			// and becomes the stream's only reader.
			out.println();
			out.flush();
			
		} catch (RuntimeException ex) {
 			throw ex;
		} catch (Exception ex) {
 			throw new RuntimeException(ex);
		}
		cancelThread = false;
		
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				readThread();
			};
		});
		thread.start();		
	}
	
	@Override
	public void close() {
		try {
			if (thread != null) {
				cancelThread = true;
				// May wait up to the 10-second read timeout for the reader to notice the flag.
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
			thread = null;
			socket = null;
		}
	}

	public void readThread() {
		byte[] data = new byte[256];
		
		// Timeouts only recheck cancelThread; end of stream or any other error stops the thread.
		while (!cancelThread) {
			try {
				int length = socket.getInputStream().read(data);
				if (length < 0)
					break;
				
				for (int i = 0; i < length; i++) {
					// Masked so that listeners get values from 0 to 255 rather than negative
					// bytes.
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
	
	@Override
	public void setPortParams(int baudrate, int dataBits, int stopBits, int parity, int flowControl) throws Exception {
	}
	
	@Override
	public int getChannel() {
		// Stays 0 until a channel is set; the inherited channel-aware send still ignores this
		// value.
		return this.channel;
	}
	
	public void setChannel(int channel) {
		this.channel = channel;
	}
}
