/*
 * A small Swing panel finds DL2 devices on the network, lists them and opens the chosen one's web
 * address in the system browser. refreshDeviceList disables the controls and starts a background
 * thread that runs discoverDevices. That method asks the DL2 provider for data sources and reports
 * progress through a ProgressAdapter to the progress bar. It then marks devices that were absent
 * from the previous scan and hands the new list to the event dispatch thread. Opening a device
 * checks that its URL is http or https with a host, then uses a Windows or Mac OS X mechanism
 * chosen once at construction.
 */
package de.elvirix.dl2discover;

import com.apple.eio.FileManager;

import de.elvirix.progress.ProgressAdapter;
import de.elvirix.protocols.vbus.VBusDataSource;
import de.elvirix.protocols.vbus.impl.dl2.Dl2VBusDataSource;
import de.elvirix.protocols.vbus.impl.dl2.Dl2VBusDataSourceProvider;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.InetAddress;
import java.net.URI;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

public class ContentPanel extends JPanel {

	public static final String VERSION = "v2.0";

	/**
	 * The platform codes pick how openSelectedDevice launches a URL; with UNSUPPORTED, the Open
	 * button is never enabled and opening does nothing.
	 */
	private static final int UNSUPPORTED = 0;
	private static final int WINDOWS     = 1;
	private static final int MACOSX      = 2;

	private int platform = UNSUPPORTED;

	private JList    lstList;
	private JButton  btnOpen;
	private JButton  btnRefresh;
	private JProgressBar prgProgress;

	/**
	 * One runnable is shared by every refresh; it catches any Throwable so that a failed scan
	 * shows a dialog and re-enables Refresh instead of leaving the controls disabled.
	 */
	private Runnable discoverRunnable;

	/**
	 * The host given after --network; null means discovery without an explicit address.
	 */
	private String networkString;

	/**
	 * The devices from the last finished scan, matched by URL to flag new entries; it starts
	 * empty, so the first scan marks nothing as new.
	 */
	private DeviceInformation[] knownDevices;

	public ContentPanel(String[] args) {
		if (args != null) {
			// evaluate arguments
			int argIndex = 0;

			// Arguments are consumed left to right; --network also consumes the argument after it.
			while (argIndex < args.length) {
				String arg = args[argIndex++];
				if (arg.equalsIgnoreCase("--network")) {                                //$NON-NLS-1$
					// If --network is the last argument, networkString stays null and the general
					// discovery runs.
					networkString = (argIndex < args.length) ? args[argIndex++] : null;
				}
				else {
					// Unknown arguments are only reported; parsing continues with the next one.
					System.err.println("Usage: ... (error arg: " + arg + ")");          //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
		}

		// determine current platform
		String os = System.getProperty("os.name");                                      //$NON-NLS-1$
		// The platform comes from a prefix of the os.name system property; any other OS falls
		// through to UNSUPPORTED.
		if (os.startsWith("Windows")) {                                                 //$NON-NLS-1$
			platform = WINDOWS;
		}
		else if (os.startsWith("Mac OS X")) {                                           //$NON-NLS-1$
			platform = MACOSX;
		}
		else {
			platform = UNSUPPORTED;
		}

		// create user interface
		setSize(320, 240);

		JLabel      lblList     = new JLabel(Messages.getString("ContentPanel.titleLabelText"));
		lstList                 = new JList();
		JScrollPane scrList     = new JScrollPane(lstList);
		scrList.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
		scrList.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrList.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		JPanel      pnlSouth    = new JPanel();
		btnOpen                 = new JButton(Messages.getString("ContentPanel.openButtonText"));
		JPanel      pnlSpacer   = new JPanel();
		btnRefresh              = new JButton(Messages.getString("ContentPanel.refreshButtonText"));
		prgProgress             = new JProgressBar();

		pnlSouth.setLayout(new BorderLayout());
		pnlSouth.add(btnOpen, BorderLayout.EAST);
		pnlSouth.add(btnRefresh, BorderLayout.WEST);
		pnlSouth.add(prgProgress, BorderLayout.SOUTH);
		pnlSouth.add(pnlSpacer, BorderLayout.CENTER);

		setLayout(new BorderLayout(4, 4));
		add(lblList, BorderLayout.NORTH);
		add(scrList, BorderLayout.CENTER);
		add(pnlSouth, BorderLayout.SOUTH);

		// register event handlers
		btnOpen.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// user clicked open button
				openSelectedDevice();
			}
		});
		btnRefresh.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// user clicked refresh button
				refreshDeviceList();
			}
		});
		lstList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// double mouse click opens device
				if (e.getClickCount() == 2) {
					openSelectedDevice();
				}
			}
		});

		discoverRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					discoverDevices();
				}
				catch (Throwable t) {
					reportException(t);
					// Refresh is enabled again so that the user can retry.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							btnRefresh.setEnabled(true);
						}
					});
				}
			}
		};
		// This must be set before refreshDeviceList below, because discoverDevices reads its
		// length on the background thread.
		knownDevices = new DeviceInformation[0];

		// start DL2 device discovery
		refreshDeviceList();
	}

	/**
	 * Callable from any thread, since the bar is updated later on the event dispatch thread; a
	 * null message hides the bar's text.
	 */
	void reportProgress(final String message, final int min, final int max, final int progress) {
		// Swing requests must be called on the Swing event dispatch thread
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				prgProgress.setStringPainted(message != null);
				prgProgress.setString(message);
				prgProgress.setMinimum(min);
				prgProgress.setMaximum(max);
				prgProgress.setValue(progress);
			}
		});
	}

	/**
	 * Refresh stays disabled until the scan finishes or fails, so the button cannot start a second
	 * scan while one is running.
	 */
	void refreshDeviceList() {
		lstList.setEnabled(false);
		btnOpen.setEnabled(false);
		btnRefresh.setEnabled(false);

		// An empty model clears the old entries while the new scan runs.
		lstList.setModel(new DefaultListModel());

		// start device discovery on a separate thread
		// to avoid blocking the Swing UI thread
		Thread discoverThread = new Thread(discoverRunnable);
		discoverThread.start();
	}

	static class DeviceInformation {
		InetAddress address;
		String      url;
		String      vendor;
		String      product;
		String      name;
		String      prefix;

		@Override
		public String toString() {
			// Shows the new-device prefix, the name, and the host address in parentheses.
			return prefix + name + " (" + address.getHostAddress() + ")";   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	void discoverDevices() throws Exception {
		ProgressAdapter progress = new ProgressAdapter();
		progress.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				String message = progress.getNote();
				// The bar runs from 0 to 1000, so a fraction of 0.25 becomes 250; any property
				// change, not only progress, refreshes the bar with the current note.
				reportProgress(message, 0, 1000, (int) (progress.getProgress() * 1000.0f));
			}
		});

		VBusDataSource[] dataSources;
		if (networkString == null) {
			dataSources = Dl2VBusDataSourceProvider.getInstance().discoverDataSources(progress);
		}
		else {
			// A single resolved address limits discovery to that host; resolution failure throws,
			// and discoverRunnable reports it.
			InetAddress[] addresses = new InetAddress[1];
			addresses[0] = InetAddress.getByName(networkString);
			dataSources = Dl2VBusDataSourceProvider.getInstance().discoverDataSources(addresses, progress);
		}

		final DeviceInformation[] devices = new DeviceInformation[dataSources.length];
		for (int i = 0; i < dataSources.length; i++) {
			Dl2VBusDataSource ds = (Dl2VBusDataSource) dataSources[i];
			// An empty previous list makes isNew start false, so nothing is starred after the
			// first scan; otherwise a device is new unless some known device has the same URL.
			boolean isNew = ( knownDevices.length > 0 );
			for (DeviceInformation knownDevice : knownDevices) {
				if (knownDevice.url.equals(ds.getUrl())) {
					isNew = false;
				}
			}

			DeviceInformation di = new DeviceInformation();
			di.address           = ds.getAddress();
			di.name              = ds.getName();
			di.product           = ds.getProvider().getName();
			di.url               = ds.getUrl();
			di.vendor            = "RESOL";                                         //$NON-NLS-1$
			di.prefix            = (isNew ? "* " : "");                             //$NON-NLS-1$ //$NON-NLS-2$
			devices[i]           = di;
		}
		// The list is replaced before the UI update is queued, so the next scan compares against
		// this result.
		this.knownDevices = devices;

		// show new list on event dispatch thread
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				DefaultListModel model = new DefaultListModel();
				for (int i = 0; i < devices.length; i++) {
					model.addElement(devices[i]);
				}
				lstList.setModel(model);

				// With no devices, the list and Open stay disabled and only Refresh is re-enabled.
				if (devices.length > 0) {
					lstList.setEnabled(true);
					lstList.setSelectedIndex(0);
					btnOpen.setEnabled(platform != UNSUPPORTED);
				}
				btnRefresh.setEnabled(true);
				// A zero range with a finished message marks the end of the scan on the bar.
				reportProgress(Messages.getString("ContentPanel.finished"), 0, 0, 0); //$NON-NLS-1$
			}
		});
	}

	/**
	 * The selected value is cast to DeviceInformation because discoverDevices fills the model only
	 * with such objects; any error while opening goes to reportException.
	 */
	void openSelectedDevice() {
		try {
			DeviceInformation di = (DeviceInformation) lstList.getSelectedValue();
			if (platform == WINDOWS) {
				openDeviceOnWindows(di.url);
			}
			else if (platform == MACOSX) {
				openDeviceOnMacOSX(di.url);
			}
		}
		catch (Throwable t) {
			reportException(t);
		}
	}

	void openDeviceOnWindows(String url) throws Exception {
		// rundll32 passes the checked URL to the Windows URL handler as a separate argument.
		String[] command = { "rundll32", "url.dll,FileProtocolHandler", toWebUrl(url) };    //$NON-NLS-1$ //$NON-NLS-2$
		Runtime.getRuntime().exec(command);
	}

	void openDeviceOnMacOSX(String url) throws Exception {
		FileManager.openURL(toWebUrl(url));
	}

	/**
	 * This accepts only absolute http or https URIs with a host and throws
	 * IllegalArgumentException carrying the input otherwise; URISyntaxException from a malformed
	 * string also propagates.
	 */
	private static String toWebUrl(String url) throws Exception {
		URI uri = new URI(url);
		String scheme = uri.getScheme();
		if (scheme == null || uri.getHost() == null
				|| !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {    //$NON-NLS-1$ //$NON-NLS-2$
			throw new IllegalArgumentException(url);
		}
		return uri.toASCIIString();
	}

	/**
	 * The dialog has no parent and is shown on the event dispatch thread, so background threads
	 * can call this directly.
	 */
	static void reportException(final Throwable t) {
		// show dialog on event dispatch thread
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JOptionPane.showMessageDialog(null, t.getLocalizedMessage(),
					Messages.getString("ContentPanel.error"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
			}
		});
	}

}
