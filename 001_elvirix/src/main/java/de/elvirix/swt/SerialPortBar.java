/*
 * A Composite that lets the user pick a communication port and a baud rate, tells registered
 * listeners when Connect or Disconnect is pressed, and opens the chosen port on request. Serial
 * ports are found once per class load by the static initializer; each instance copies them and
 * appends string ids for network loggers according to its style bits, keeping combo item i equal
 * to portList entry i. openTransparent dispatches on the id's type; string ids go through a modal
 * dialog that searches the network for devices on a background thread and hands the results back
 * to the UI thread. Selection and logger address persist through IMemento, keyed by port name.
 */
package de.elvirix.swt;

import de.elvirix.EventListenerList;
import de.elvirix.ResolUtils;
import de.elvirix.SR;
import de.elvirix.io.BroadCast;
import de.elvirix.io.CommPort;
import de.elvirix.io.DL2CommPort;
import de.elvirix.io.DL3CommPort;
import de.elvirix.io.DataSource;
import de.elvirix.io.DatagramCommPort;
import de.elvirix.io.DeviceInformation;
import de.elvirix.io.SerialCommPort;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TooManyListenersException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IMemento;

public class SerialPortBar extends Composite {

	/**
	 * Pairs a port id (a CommPortIdentifier, an InetAddress or a String tag) with its display
	 * text; the fields are only set inside this class.
	 */
	public static class PortInfo {
		private Object portId;
		private String name;

		public Object getPortId() {
			return portId;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Filled by the static initializer and shared by every bar; each instance copies it into its
	 * own portList.
	 */
	static ArrayList<PortInfo> ports = new ArrayList<PortInfo>();
	/**
	 * Entries built in the static initializer, each named by its address's toString().
	 */
	static ArrayList<PortInfo> ipAddresses;

	/**
	 * These bits are tested against the constructor's style argument and, in setConnectedState and
	 * getBaudrate, against getStyle().
	 */
	public static final int NO_BAUDRATE = 0x0002;
	public static final int NO_BUTTONS = 0x0004;

	public static final int HORIZONTAL = 0x0000;
	public static final int VERTICAL = 0x0008;

	public static final int WITH_DL2 = 0x0020;
	public static final int WITH_DL3 = 0x0040;

	/**
	 * Restored from the memento, prefilled in the logger dialog, overwritten when OK is pressed
	 * and saved again by saveState; dl2Password is only kept in memory.
	 */
	private String dl2Address;
	private String dl2Password;

	private Combo cmbPort;
	private Combo cmbBaudrate;
	private Button btnConnect;
	private Button btnDisconnect;
	private EventListenerList listenerList = new EventListenerList();
	/**
	 * Per-instance list whose order matches the port combo's items, so combo selection indexes can
	 * be used directly as list indexes.
	 */
	private ArrayList<PortInfo> portList;

	static final String TAG_PORT = "port";
	static final String TAG_BAUDRATE = "baudrate";
	static final String TAG_DL2ADDRESS = "dl2address";

	/**
	 * Null until the first device search in this bar has finished; after that, the names shown by
	 * the previous search, used to mark new devices.
	 */
	Set<String> knownDeviceNames;


	static {
		for (
			Enumeration<?> portIds = CommPortIdentifier.getPortIdentifiers();
			portIds.hasMoreElements();
		) {
			// Parallel and other non-serial identifiers are skipped, so the SerialPort cast in
			// open always holds for these entries.
			CommPortIdentifier portId = (CommPortIdentifier) portIds.nextElement();
			if (portId.getPortType() != CommPortIdentifier.PORT_SERIAL) {
				continue;
			}
			PortInfo info = new PortInfo();
			info.portId = portId;
			// The display text comes from a resource pattern filled with the system's port name.
			info.name = SR.formatClassString(
				SerialPortBar.class,
				"serialPort",
				new Object[] { portId.getName() }
			);
			ports.add(info);
		}

		// getByAddress with a four-byte array makes no name lookup; any exception is only logged.
		try {
			ipAddresses = new ArrayList<PortInfo>();
			PortInfo info;

			info = new PortInfo();
			info.portId = InetAddress.getByAddress(new byte[] { (byte)10, (byte)0, (byte)10, (byte)1 });
			info.name = info.portId.toString();
			ipAddresses.add(info);

			info = new PortInfo();
			info.portId = InetAddress.getByAddress(new byte[] { (byte)172, (byte)16, (byte)172, (byte)1 });
			info.name = info.portId.toString();
			ipAddresses.add(info);

			info = new PortInfo();
			info.portId = InetAddress.getByAddress(new byte[] { (byte)192, (byte)168, (byte)192, (byte)1 });
			info.name = info.portId.toString();
			ipAddresses.add(info);
		} catch (Exception ex) {
			ResolUtils.log(ex);
		}
	}

	/**
	 * Returns a new array, but the PortInfo objects in it are the shared ones.
	 */
	public static PortInfo[] getPorts() {
		PortInfo[] result = new PortInfo[ports.size()];
		ports.toArray(result);
		return result;
	}


	public SerialPortBar(final Composite parent, int style) {
		super(parent, style);

		final boolean baudrateVisible = (style & NO_BAUDRATE) == 0;
		final boolean buttonsVisible = (style & NO_BUTTONS) == 0;
		final boolean isHorizontal = (style & VERTICAL) == 0;

		Label lblPort = new Label(this, SWT.NONE);
		lblPort.setText(SR.getString(this, "lblPort.Text"));

		// Copied so that the special entries added below stay local to this bar and never reach
		// the shared static list.
		portList = new ArrayList<PortInfo>();
		portList.addAll(ports);

		// add special ports for DL2, VBus/LAN and KM1
		if ((style & WITH_DL2) != 0) {
			PortInfo info;
			info = new PortInfo();
			info.portId = "DL2";
			info.name = SR.getString(this, "cmbPort.dl2.Text");
			portList.add(info);

			info = new PortInfo();
			info.portId = "VBus2LAN";
			info.name = SR.getString(this, "cmbPort.vbus2lan.Text");
			portList.add(info);

			info = new PortInfo();
			info.portId = "KM1";
			info.name = SR.getString(this, "cmbPort.km1.Text");
			portList.add(info);
		}
		if ((style & WITH_DL3) != 0) {
			PortInfo info;
			info = new PortInfo();
			info.portId = "DL3";
			info.name = SR.getString(this, "cmbPort.dl3.Text");
			portList.add(info);
		}

		// add ports
		cmbPort = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		for (int i = 0; i < portList.size(); i++) {
			PortInfo info = portList.get(i);
			cmbPort.add(info.name);
		}
		cmbPort.select(0);

		// add baudrate
		Label lblBaudrate = new Label(this, SWT.NONE);
		lblBaudrate.setText(SR.getString(this, "lblBaudrate.Text"));
		// The baud rate label and combo are always created; NO_BAUDRATE only disables them.
		lblBaudrate.setEnabled(baudrateVisible);

		cmbBaudrate = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		cmbBaudrate.setItems(new String[] { "9600", "19200", "38400", "57600", "115200" });
		cmbBaudrate.select(0);
		cmbBaudrate.setEnabled(baudrateVisible);

		// add buttons
		final SerialPortBar spb = this;
		if (buttonsVisible) {
			btnConnect = new Button(this, SWT.NONE);
			btnConnect.setText(SR.getString(this, "btnConnect.Text"));
			btnConnect.addSelectionListener(
				new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Each registered listener is called in turn with this bar; the cast holds
						// because addEventListener only accepts SerialPortBarEventListener.
						EventListener[] listeners = listenerList.getEventListeners();
						for (int i = 0; i < listeners.length; i++) {
							((SerialPortBarEventListener)listeners[i]).connect(spb);
						}
					}
				}
			);

			btnDisconnect = new Button(this, SWT.NONE);
			btnDisconnect.setText(SR.getString(this, "btnDisconnect.Text"));
			btnDisconnect.addSelectionListener(
				new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						EventListener[] listeners = listenerList.getEventListeners();
						for (int i = 0; i < listeners.length; i++) {
							((SerialPortBarEventListener)listeners[i]).disconnect(spb);
						}
					}
				}
			);
		} else {
			btnConnect = null;
			btnDisconnect = null;
		}

		if (isHorizontal) {
			// Six columns hold one control each; with NO_BUTTONS only the first four cells are
			// used.
			setLayout(new GridLayout(6, false));
			lblPort.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
			cmbPort.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
			lblBaudrate.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
			if (cmbBaudrate != null) {
				cmbBaudrate.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
			}
			if (btnConnect != null) {
				btnConnect.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
			}
			if (btnDisconnect != null) {
				btnDisconnect.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
			}
		} else {
			setLayout(new GridLayout(1, false));
			lblPort.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
			cmbPort.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
			lblBaudrate.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
			if (cmbBaudrate != null) {
				cmbBaudrate.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
			}
			if (btnConnect != null) {
				btnConnect.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
			}
			if (btnDisconnect != null) {
				btnDisconnect.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
			}
		}

		// Starts disconnected: the port combo and Connect are enabled and Disconnect is disabled.
		setConnectedState(false);
	}


	public void addEventListener(
		SerialPortBarEventListener listener
	) throws TooManyListenersException {
		// Listeners registered here are the ones notified by the Connect and Disconnect buttons.
		listenerList.addEventListener(listener, 1);
	}


	public void removeEventListener(
		SerialPortBarEventListener listener
	) {
		listenerList.removeEventListener(listener);
	}


	public boolean getConnectedState() {
		// The port combo is disabled exactly while connected, with or without buttons.
		return !cmbPort.getEnabled();
	}


	/**
	 * The port combo follows the state alone; the baud rate combo and the buttons are also held
	 * disabled when their style bit hides them, and Connect and Disconnect are never enabled
	 * together.
	 */
	public void setConnectedState(boolean connectedState) {
		final int style = getStyle();
		final boolean baudrateVisible = (style & NO_BAUDRATE) == 0;
		final boolean buttonsVisible = (style & NO_BUTTONS) == 0;

		cmbPort.setEnabled(!connectedState);
		if (cmbBaudrate != null) {
			cmbBaudrate.setEnabled(!connectedState && baudrateVisible);
		}
		if (btnConnect != null) {
			btnConnect.setEnabled(!connectedState && buttonsVisible);
		}
		if (btnDisconnect != null) {
			btnDisconnect.setEnabled(connectedState && buttonsVisible);
		}
	}


	/**
	 * Only a real serial port is opened here, waiting up to 500 ms if it is busy; for any other
	 * selected id the result is null.
	 */
	public SerialPort open(String owner) throws NoSuchPortException, PortInUseException {
		PortInfo info = portList.get(cmbPort.getSelectionIndex());

		SerialPort port = null;
		if (info.portId instanceof CommPortIdentifier) {
			port = (SerialPort)((CommPortIdentifier)info.portId).open(owner, 500);
		}
		return port;
	}


	/**
	 * Serial ids become a SerialCommPort, addresses a DatagramCommPort on port 6000, and string
	 * ids open the logger dialog, which returns null when the user cancels. DL3 is the only id
	 * that also asks for a channel.
	 */
	public CommPort openTransparent(String owner) throws Exception {
		PortInfo info = portList.get(cmbPort.getSelectionIndex());

		CommPort port = null;
		if (info.portId instanceof CommPortIdentifier) {
			port = new SerialCommPort((CommPortIdentifier)info.portId, owner);
		} else if (info.portId instanceof InetAddress) {
			port = new DatagramCommPort((InetAddress)info.portId, 6000);
		} else if (info.portId.equals("DL2")) {
			port = selectAndOpenDL2Port(getShell(), "DL2", false);
		} else if (info.portId.equals("DL3")) {
			port = selectAndOpenDL2Port(getShell(), "DL3", true);
		} else if (info.portId.equals("VBus2LAN")) {
			port = selectAndOpenDL2Port(getShell(), "VBus/LAN");
		} else if (info.portId.equals("KM1")) {
			port = selectAndOpenDL2Port(getShell(), "KM1");
		}
		return port;
	}


	/**
	 * Throws for NO_BAUDRATE bars; otherwise every combo item is a plain decimal, so "19200"
	 * parses to 19200.
	 */
	public int getBaudrate() {
		if ((getStyle() & NO_BAUDRATE) != 0) {
			throw new UnsupportedOperationException();
		} else {
			return Integer.parseInt(cmbBaudrate.getText());
		}
	}


	/**
	 * Produces the key used for persistence: the system port name for serial ports, toString() for
	 * addresses, the tag itself for strings; any other type throws.
	 */
	String getName(Object o) {
		String refName;
		if (o instanceof CommPortIdentifier) {
			refName = ((CommPortIdentifier)o).getName();
		} else if (o instanceof InetAddress) {
			refName = o.toString();
		} else if (o instanceof String) {
			refName = o.toString();
		} else {
			throw new RuntimeException("Unknown port id type " + o.getClass().getName());
		}
		return refName;
	}


	/**
	 * Both indexes fall back to 0 when the memento is null or holds no matching value. The loops
	 * do not stop at a match, so if names repeat, the last match wins. dl2Address is replaced even
	 * when the tag is missing, which leaves it null.
	 */
	public void restoreState(IMemento memento) {
		int port = 0;
		int baudrate = 0;
		if (memento != null) {
			String value;

			value = memento.getString(TAG_PORT);
			if (value != null) {
				for (int i = 0; i < portList.size(); i++) {
					PortInfo info = portList.get(i);
					if (getName(info.portId).equals(value)) {
						port = i;
					}
				}
			}

			value = memento.getString(TAG_BAUDRATE);
			if (value != null) {
				for (int i = 0; i < cmbBaudrate.getItemCount(); i++) {
					if (cmbBaudrate.getItem(i).equals(value)) {
						baudrate = i;
					}
				}
			}

			dl2Address = memento.getString(TAG_DL2ADDRESS);
		}
		cmbPort.select(port);
		cmbBaudrate.select(baudrate);
	}


	/**
	 * The port is written only while something is selected; the baud rate text is written even
	 * when its combo is disabled, and dl2Address may be null.
	 */
	public void saveState(IMemento memento) {
		final int index = cmbPort.getSelectionIndex();
		if (index >= 0) {
			PortInfo info = portList.get(index);
			memento.putString(TAG_PORT, getName(info.portId));
		}
		memento.putString(TAG_BAUDRATE, cmbBaudrate.getText());
		memento.putString(TAG_DL2ADDRESS, dl2Address);
	}


	/**
	 * Non-DL3 products such as VBus/LAN and KM1 take the same dialog path as DL2, without channel
	 * selection.
	 */
	private CommPort selectAndOpenDL2Port(final Shell parent, final String productName) {
		return selectAndOpenDL2Port(parent, productName, false);
	}


	/**
	 * Builds an anonymous dialog and calls selectPort on it at once. okPressed fills host,
	 * address, port and password before the dialog closes, and selectPort reads them after the
	 * modal open returns.
	 */
	public CommPort selectAndOpenDL2Port(final Shell parent, final String productName, final boolean isDL3) {
		return new TitleAreaDialog(parent) {
			@Override
			protected void setShellStyle(int newShellStyle) {
				super.setShellStyle(
					newShellStyle |
					SWT.RESIZE |
					SWT.MAX
				);
			}

			private String host;
			private InetAddress address;
			private int port;
			private String password;
			private List lstList;
			private Text txtAddress;
			private Text txtPassword;
			private ProgressBar prgProgress;


			public CommPort selectPort() {

				// Window.open returns 0 only for OK; Cancel or closing the window yields null.
				int result = super.open();
				if (result != 0) {
					return null;
				}

				// The DL3 port is closed when the channel dialog is cancelled or a runtime
				// exception escapes, so a half-set-up connection is not left open.
				if (isDL3) {
					DL3CommPort dl3commPort = null;

					try {
						dl3commPort = new DL3CommPort(host, address, port, password);
						ArrayList<String> availableChannels = dl3commPort.getChannelList();

						ChannelSelectDialog csd = new ChannelSelectDialog(getParentShell(), availableChannels);

						int selection = csd.getSelectedChannel();

						if(selection == -1) {
							dl3commPort.close();
							return null;
						}

						String channelInfo = availableChannels.get(selection);
						// Channel entries are read as a number before the first colon, so "2:..."
						// gives channel 2; an entry without a colon makes substring throw, which
						// the catch below turns into a close and rethrow.
						int channel = Integer.valueOf(channelInfo.substring(0, channelInfo.indexOf(':')));
						dl3commPort.startListeningOnChannel(channel);

						return dl3commPort;
					} catch (RuntimeException ex) {
						if(dl3commPort != null)
							dl3commPort.close();
						throw ex;
					}

				} else {
					return new DL2CommPort(host, address, port, password);
				}
			}


			protected Control createDialogArea(Composite mainWindow) {
				// The dialog reuses the parent window's title, with its own title line in the
				// title area.
				getShell().setText(getParentShell().getText());
				setTitle(SR.getString(this, "title.Text"));

				Composite cmpContent = new Composite(mainWindow, SWT.NONE);
				cmpContent.setLayoutData(new GridData(GridData.FILL_BOTH));
				cmpContent.setLayout(new GridLayout(1, false));

				Label lblList = new Label(cmpContent, SWT.NONE);
				lblList.setText(SR.getString(this, "lblList.Text"));
				lblList.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

				lstList = new List(cmpContent, SWT.BORDER | SWT.SINGLE);
				lstList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

				Label lblAddress = new Label(cmpContent, SWT.NONE);
				lblAddress.setText(SR.formatString(this, "lblAddress.Text", new Object[] { "" }));

				txtAddress = new Text(cmpContent, SWT.BORDER);
				if (dl2Address != null) {
					txtAddress.setText(dl2Address);
				}
				txtAddress.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

				Label lblPassword = new Label(cmpContent, SWT.NONE);
				lblPassword.setText(SR.formatString(this, "lblPassword.Text", new Object[] { "" }));

				txtPassword = new Text(
					cmpContent, SWT.BORDER | SWT.PASSWORD
				);
				if (dl2Password != null) {
					txtPassword.setText(dl2Password);
				}
				txtPassword.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

				prgProgress = new ProgressBar(cmpContent, SWT.NONE);
				prgProgress.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));


				// With an address already filled in, focus goes straight to the password field.
				if (txtAddress.getText().length() > 0) {
					txtPassword.setFocus();
				}

				// Single and double clicks both copy the chosen device's IP into the address
				// field; this relies on devices having the same order as the list items, which
				// updateDeviceList sets together.
				lstList.addSelectionListener(
					new SelectionListener() {
						public void widgetDefaultSelected(SelectionEvent e) {
							widgetSelected(e);
						}

						public void widgetSelected(SelectionEvent e) {
							DeviceInformation di = devices.get(lstList.getSelectionIndex());
							txtAddress.setText(di.deviceAddress.getHostAddress());
						}
					}
				);

				// The search runs on a plain thread so the dialog stays responsive; its failures
				// are only logged, and all widget updates go through asyncExec.
				new Thread() {
					public void run() {
						try {
							discoverDevices();
						} catch (Exception ex) {
							ResolUtils.log(ex);
						}
					}
				}.start();

				return cmpContent;
			}

			@Override
			protected org.eclipse.swt.widgets.Control createButtonBar(Composite parent) {
				return super.createButtonBar(parent);
			}


			// Safe to call from the search thread because the widget work is posted to the UI
			// thread; getDisplay resolves to the enclosing bar, and the isDisposed check skips
			// updates after the dialog has closed.
			void reportProgress(String messageId, final int min, final int max, final int progress) {
				final String message = SR.getString(this, messageId);

				getDisplay().asyncExec(
					new Runnable() {
						public void run() {
							if (!prgProgress.isDisposed()) {
								prgProgress.setToolTipText(message);
								prgProgress.setMinimum(min);
								prgProgress.setMaximum(max);
								prgProgress.setSelection(progress);
							}
						}
					}
				);
			}


			// Collects the IPv4 broadcast address of every interface address; entries without one,
			// or with a non-IPv4 one, are skipped, and the result may be empty.
			InetAddress[] getAddressesJVM6() throws Exception {
				ArrayList<InetAddress> addressList = new ArrayList<InetAddress>();

				Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
				while (interfaces.hasMoreElements()) {
					NetworkInterface iface = interfaces.nextElement();
					java.util.List<InterfaceAddress> ifaceAddresses = iface.getInterfaceAddresses();
					for (int i = 0; i < ifaceAddresses.size(); i++) {
						InterfaceAddress ifaceAddress = ifaceAddresses.get(i);
						InetAddress bcastAddress = ifaceAddress.getBroadcast();
						if (bcastAddress instanceof Inet4Address) {
							addressList.add(bcastAddress);
						}
					}
				}

				InetAddress[] addresses = new InetAddress[addressList.size()];
				return addressList.toArray(addresses);
			}


			// Throwable is caught so that Errors such as NoClassDefFoundError, not only
			// Exceptions, fall back to the single limited broadcast address; an empty array from
			// the first method does not trigger the fallback.
			InetAddress[] getAddresses() throws Exception {
				InetAddress[] addresses;
				try {
					addresses = getAddressesJVM6();
					System.out.println("Found " + addresses.length + " addresses using JVM6 interface.");
				} catch (Throwable e) {
					System.out.println("Fallback to pre-JVM6 interface discovery.");
					addresses = new InetAddress[1];
					addresses[0] = InetAddress.getByName("255.255.255.255");
				}
				return addresses;
			}


			// Written by updateDeviceList on the UI thread and read by the list's selection
			// listener.
			ArrayList<DeviceInformation> devices;

			// Runs three phases reported as progress steps 1, 2 and 3 of 3: broadcast to find
			// addresses, query each address for details, then post the combined list to the UI
			// thread.
			void discoverDevices() throws Exception {
				HashMap<String, DataSource> datasources = new HashMap<String, DataSource>();

				// Determine the broadcast addresses of the local network interfaces
				InetAddress[] addresses = getAddresses();

				HashSet<InetAddress> replyAddresses = new HashSet<InetAddress>();


				// Phase 1: bulk discovery
				reportProgress("prgProgress.searching.Text", 0, 3, 1);
				// Three rounds, each starting one BroadCast per address and waiting up to 500 ms
				// for each. Replies go into a set, so a device that answers in several rounds
				// counts once. Broadcasters are keyed by address string, so if two interfaces
				// report the same broadcast address, only the last one's replies are collected.
				for (int retry = 0; retry < 3; retry++) {

					HashMap<String, BroadCast> broadcasters = new HashMap<String, BroadCast>();

					for (InetAddress address : addresses) {
						BroadCast broadcaster = new BroadCast(address, 500);
						broadcasters.put(address.toString(), broadcaster);
						broadcaster.doInBackground();
					}

					for (BroadCast broadcaster : broadcasters.values()) {
						try {
							// Results are read after at most 500 ms per thread, whether or not the
							// thread has finished; interruptions are ignored.
							broadcaster.getThread().join(500);
						} catch (InterruptedException e) {
						}
					}

					for (BroadCast broadcaster : broadcasters.values()) {
						System.out.println("Discovery Phase 1." + retry + ": Found " + broadcaster.getReplyAddresses().size() + " devices on " + broadcaster.getAddress());
						replyAddresses.addAll(broadcaster.getReplyAddresses());
					}
				}

				System.out.println("Discovery Phase 1: Found " + replyAddresses.size() + " devices in total");




				// Phase 2: query discovered datasources
				reportProgress("prgProgress.searching.Text", 0, 3, 2);
				for (InetAddress address : replyAddresses) {
					datasources.put(address.toString(), new DataSource(address));
				}

				// Two rounds; the second round only re-queries sources whose device information is
				// still null. Each wait lasts up to 10 s, so an unreachable device can add that
				// much per round.
				for (int retry = 0; retry < 2; retry++) {

					// initiate parallel reads from all of the datasources
					ArrayList<DataSource> queriedDataSources = new ArrayList<DataSource>();
					for (DataSource datasource : datasources.values()) {
						if (datasource.getDeviceInformation() == null) {
							datasource.doInBackground();
							queriedDataSources.add(datasource);
						}
					}

					// wait for completion of all reads
					if (queriedDataSources.size() > 0) {
						int foundDeviceCount = 0;
						for (DataSource datasource : queriedDataSources) {
							try {
								datasource.getThread().join(10000);
								if (datasource.getDeviceInformation() != null) {
									foundDeviceCount++;
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						System.out.println("Discovery Phase 2." + retry + ": Queried " + queriedDataSources.size() + " devices, found " + foundDeviceCount + " devices");
					}
				}

				// Phase 3: compose discovery result
				reportProgress("prgProgress.searching.Text", 0, 3, 3);
				final ArrayList<DeviceInformation> confirmedDevices = new ArrayList<DeviceInformation>();
				// Every address that answered the broadcast appears in the result; one that never
				// answered the query gets a DeviceInformation built from its address alone.
				for (DataSource datasource : datasources.values()) {
					DeviceInformation di = datasource.getDeviceInformation();
					if (di == null) {
						di = new DeviceInformation(datasource.getInetAddress());
					}
					confirmedDevices.add(di);
				}

				// Widgets may only be touched on the UI thread, so the finished list is passed
				// over via asyncExec.
				getDisplay().asyncExec(
					new Runnable() {
						public void run() {
							updateDeviceList(confirmedDevices);
						}
					}
				);
			}


			private void updateDeviceList(ArrayList<DeviceInformation> deviceList) {
				// The dialog may already be closed when this runs; the list is copied before
				// sorting so the caller's list stays unchanged.
				if (lstList.isDisposed()) return;

				lstList.removeAll();

				deviceList = new ArrayList<DeviceInformation>(deviceList);

				// Sorts by name, then serial, then address text, each case-insensitive; a step
				// applies only while the result is still 0 and both values are non-null.
				Collections.sort(deviceList,
					new Comparator<DeviceInformation>() {
						public int compare(DeviceInformation left, DeviceInformation right) {
							int result = 0;

							if (result == 0 && left.name != null && right.name != null) {
								result = left.name.compareToIgnoreCase(right.name);
							}

							if (result == 0 && left.serial != null && right.serial != null) {
								result = left.serial.compareToIgnoreCase(right.serial);
							}

							if (result == 0 && left.deviceAddress != null && right.deviceAddress != null) {
								result = left.deviceAddress.toString().compareToIgnoreCase(
									right.deviceAddress.toString()
								);
							}

							return result;
						}
					}
				);

				// The names shown now become knownDeviceNames for the next search. If the previous
				// search found A and this one finds A and B, the list shows "A" and "* B"; on the
				// first search nothing is marked.
				HashSet<String> deviceNames = new HashSet<String>();

				for (int i = 0; i < deviceList.size(); i++) {
					DeviceInformation device = deviceList.get(i);
					String name = device.toString();

					deviceNames.add(name);

					if (
						knownDeviceNames != null &&
						!knownDeviceNames.contains(name)
					) {
						name = "* " + name;
					}

					lstList.add(name);
				}
				// Selects the first device only when no address is filled in, so a restored
				// address is kept; a programmatic select in SWT sends no selection event, so the
				// address field stays empty until the user clicks.
				if (lstList.getItemCount() > 0 && txtAddress.getText().length() == 0) {
					lstList.select(0);
					lstList.setFocus();
				}

				devices = deviceList;
				SerialPortBar.this.knownDeviceNames = deviceNames;

				reportProgress("prgProgress.finished.Text", 0, 0, 0);
			}


			@Override
			protected void okPressed() {
				try {
					dl2Address = txtAddress.getText();
					dl2Password = txtPassword.getText();

					Pattern pattern = Pattern.compile(
						"^[\\s]*" +
						"(?:https?://)?" +
						"((?:" +
						"(?:[a-zA-Z0-9]|" +
						"[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\." +
						")*" +
						"(?:[A-Za-z0-9]|" +
						"[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9]))" +
						"(?::([0-9]+))?(?:[/ ].*)?$"
					);
					Matcher matcher = pattern.matcher(dl2Address);
					if (matcher.matches()) {
						host = matcher.group(1);
						if (matcher.group(2) != null) {
							port = Integer.parseInt(matcher.group(2));
						} else {
							port = 7053;
						}
					} else {
						host = dl2Address;
						port = 7053;
					}

					address = Inet4Address.getByName(host);
					password = txtPassword.getText();

					super.okPressed();
				} catch (Exception ex) {
					ResolUtils.report(
						ex, getShell(), SR.getString(this, "ok.error")
					);
				}
			}
		}.selectPort();
	}



	//dialog for selecting a channel on DL3 logger
	@SuppressWarnings({ "unused" })
	class ChannelSelectDialog extends TitleAreaDialog {
		// Shows the given channel strings in a list; getSelectedChannel opens it modally and
		// returns the last selected row index.
		List lstChannels;
		// Stays -1 until the user selects a row, so OK without a selection also returns -1, which
		// selectPort treats as a cancel.
		int selectedChannel = -1;
		private ArrayList<String> availableChannels;

		public ChannelSelectDialog(Shell parentShell) {
			super(parentShell);
		}

		public ChannelSelectDialog(Shell parentShell, ArrayList<String> availableChannels) {
			super(parentShell);
			this.availableChannels = availableChannels;
		}

		public int getSelectedChannel() {

			int result = super.open();
			if (result != 0) {
				// Any result other than OK gives -1, whatever row was selected.
				return -1;
			} else {
				return selectedChannel;
			}
		}

		protected Control createDialogArea(Composite parent) {
			setTitle(SR.getString(this, "dlgChannelSelect.Title"));

			Composite content = new Composite(parent, SWT.NONE);
			content.setLayoutData(new GridData(GridData.FILL_BOTH));
			content.setLayout(new GridLayout(1, false));

			final Label lblSelectChannel = new Label(content, SWT.NONE);
			lblSelectChannel.setText(SR.getString(this, "dlgChannelSelect.ListHeader"));
			lblSelectChannel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

			lstChannels = new List(content, SWT.BORDER | SWT.SINGLE);
			lstChannels.setLayoutData(new GridData(GridData.FILL_BOTH));

			lstChannels.removeAll();
			for (String channel : availableChannels) {
				lstChannels.add(channel);
			}

			lstChannels.addSelectionListener(new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) {
					lstChannels.setSelection(0);
				}

				// Records the index of each selection, so the value returned after OK is the most
				// recent one.
				public void widgetSelected(SelectionEvent e) {
					selectedChannel = lstChannels.getSelectionIndex();
				}
			});

			return content;
		}
	}
}
