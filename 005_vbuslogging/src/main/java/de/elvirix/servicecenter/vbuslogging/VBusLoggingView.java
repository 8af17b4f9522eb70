/*
 * Reads a serial VBus stream and shows it three ways: a raw hex dump, the last header in detail,
 * and a tree of decoded packet fields. It logs that data to daily files, either as it arrives or
 * on a fixed interval, and feeds a designer canvas from live data or from packet sets loaded from
 * log files. It also converts log files to text in a background job and updates the VBus
 * specification file from a portal or a local file. Further, it exports the designer layout to a
 * network data logger as an SVG template or as JavaScript, and uploads a rendered image to a
 * directory or over FTP. createPartControl builds the widgets, restores saved settings and then
 * calls run(), which reschedules itself every 500 ms on the display thread to redraw the raw bytes
 * and fire interval logging. Protocol callbacks move onto the display thread with syncExec;
 * rawBuffer is also the lock for the raw byte state shared between the byte callback and the
 * timer.
 */
package de.elvirix.servicecenter.vbuslogging;

import com.apple.eio.FileManager;
import de.elvirix.CorePlugin;
import de.elvirix.ResolUtils;
import de.elvirix.SR;
import de.elvirix.designer.Designer;
import de.elvirix.designer.DesignerDocument;
import de.elvirix.designer.DesignerGroup;
import de.elvirix.designer.DesignerNode;
import de.elvirix.designer.DesignerText;
import de.elvirix.designer.DesignerVBusField;
import de.elvirix.io.CommPort;
import de.elvirix.protocols.vbus.SerialVBusProtocol;
import de.elvirix.protocols.vbus.Unit;
import de.elvirix.protocols.vbus.VBusDatagram;
import de.elvirix.protocols.vbus.VBusEventAdapter;
import de.elvirix.protocols.vbus.VBusEventListener;
import de.elvirix.protocols.vbus.VBusHeader;
import de.elvirix.protocols.vbus.VBusPacket;
import de.elvirix.protocols.vbus.VBusProtocol;
import de.elvirix.protocols.vbus.VBusSpecification;
import de.elvirix.protocols.vbus.VBusSpecificationFile;
import de.elvirix.protocols.vbus.VBusTelegram;
import de.elvirix.servicecenter.ServiceCenterPlugin;
import de.elvirix.servicecenter.ServiceCenterProject;
import de.elvirix.servicecenter.ServiceCenterView;
import de.elvirix.servicecenter.vbuslogging.thirdparty.Base64;
import de.elvirix.swt.SerialPortBar;
import de.elvirix.swt.SerialPortBarEventListener;
import de.elvirix.xml.XmlSerializerNode;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventListener;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TooManyListenersException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IMemento;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.vafada.swtcalendar.SWTCalendar;
/**
 * Registers itself as listener of its own serial port bar and live protocol, and acts as the
 * Runnable that the display timer runs again and again.
 */
public class VBusLoggingView extends ServiceCenterView implements
		SerialPortBarEventListener, VBusEventListener, Runnable {

	/**
	 * Protocol that is fed with whole packet sets and passes each set on
	 * to its listeners.
	 */
	public class DesignerVBusProtocol extends VBusProtocol {

		public DesignerVBusProtocol(VBusSpecification spec) {
			super(spec);
		}

		/**
		 * The set replaces, rather than merges with, whatever the protocol held before, because
		 * the recent list is emptied first. Each packet then passes through the base
		 * receivedPacket so the recent list and per-packet listeners update, and only after that
		 * do listeners receive the whole set. updateDataSourceData is the only caller shown here.
		 */
		void receivedPacketSet(VBusPacket[] packets) {
			removeAllRecentPackets();
			for (int i=0; i<packets.length; i++) {
				super.receivedPacket(packets[i]);
			}
			// listenerList comes from the VBusProtocol base class; the cast assumes every
			// registered listener is a VBusEventListener.
			EventListener[] listeners = listenerList.getEventListeners();
			for (int i=0; i<listeners.length; i++) {
				((VBusEventListener)listeners[i]).receivedPacketSet(this, packets);
			}
		}

	}

	/**
	 * Script descriptors from the plugin; entry i here is item i + 1 in cmbScript, because item 0
	 * there is the no-script choice.
	 */
	VBusLoggingPlugin.ScriptInfo[] scripts;
	/**
	 * Script instance that runs while connected; it is null when disconnected or when no script
	 * was chosen.
	 */
	VBusLoggingScript script;

	/**
	 * Live protocol on the serial port; its recent packets drive interval logging and, for data
	 * source 0, the designer.
	 */
	SerialVBusProtocol vbus;
	/**
	 * Separate protocol instance that only updateDataSourceData feeds, so the designer can show a
	 * stored set without touching the live packet list.
	 */
	DesignerVBusProtocol vbusDesigner;

	TabFolder tabFolder;
	Label txtRawData;
	Label txtDestination;
	Label txtSource;
	Label txtProtocolVersion;
	Label txtCommand;
	Label txtFramesCount;
	Label txtFramesData;
	Tree tblPackets;
	Combo cmbLogType;
	Label txtLogType;
	Scale sclLogInterval;
	Label txtLogInterval;
	Text txtLogDestination;
	Combo cmbPreferredTemperatureUnit;
	Combo cmbPreferredHeatUnit;
	Combo cmbPreferredFlowUnit;
	Combo cmbPreferredPressureUnit;
	Combo cmbDesignerPreferredTemperatureUnit;
	Combo cmbDesignerPreferredHeatUnit;
	Combo cmbDesignerPreferredFlowUnit;
	Combo cmbDesignerPreferredPressureUnit;
	/**
	 * Filled in restoreState only; later combo changes write straight into the specification and
	 * leave these fields as they were.
	 */
	Unit preferredTemperatureUnit;
	Unit preferredHeatUnit;
	Unit preferredFlowUnit;
	Unit preferredPressureUnit;
	Designer designer;

	Combo cmbDataSource;
	Button btnDataSource;
	Scale sclDataSource;

	SerialPortBar serialPortBar;
	Button chkAutoConnect;
	Label lblScript;
	Combo cmbScript;

	/**
	 * Index of the cmbDataSource item: 0 live serial data, 1 a DL2 directory, 2 a DL3 directory, 3
	 * a single file.
	 */
	int dataSourceType;
	/**
	 * Packet sets (VBusPacket[]) read from files, in file order; sclDataSource picks one by index.
	 */
	ArrayList dataSource;
	/**
	 * Directory for the daily log files, also used as the start path of the browse dialog.
	 */
	String logDestination;

	/**
	 * 0 means no upload, 1 a local directory, 2 FTP; getUrl and uploadGraphicsInternal branch on
	 * these values.
	 */
	int uploadType;
	String uploadPrefix;
	boolean uploadTimestamp;
	String uploadLocalDirectory;
	String uploadFtpServer;
	String uploadFtpUser;
	String uploadFtpPassword;
	String uploadFtpDirectory;
	/**
	 * 1 JPEG, 2 BMP, 3 PNG; the combo in UploadConfigDialog shows the same list at index value
	 * minus one.
	 */
	int uploadImageType;

	/**
	 * Seconds for each step of sclLogInterval, whose maximum is set to length - 1 = 25; step 6,
	 * the restore default, is 60 s, and 0 means log every item as it arrives.
	 */
	static final int[] intervals = {
		0,
		10,
		20,
		30,
		40,
		50,
		60,
		120,
		180,
		240,
		300,
		360,
		420,
		480,
		540,
		600,
		900,
		1200,
		1500,
		1800,
		2100,
		2400,
		2700,
		3000,
		3300,
		3600
	};

	static final String vsfSignatureKeyB64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAo+0u6g+nCC4KsMu68SwZh69xNhlIfeC93bMzcSActLqNaJ3XZOsunthqRbpfrSQ8s45lab9P2toVb4wI/qFiSey1BCSFk9595DTX0pL2B1BVJDiF87jpTjIfAC1x06A32AiH40QmAg+uRgbKXlK63Zt74c0n++iJ0ILiewdbk2qwnWqgp+1ae68nZxKge5nHqqj5O7ufmBdQVEliYc5pPMDD1mbq9nrCXtTA+YTNw02ufDudAg6DCnkjzOBkL7ltfnm8uUW00CWZ3mtw90I9YynUqIb0fVqhoL5vJrGy3+s/hMNXFoZxn3hjMf5BVKrWV8+ZDvOj4MTqxw7lBAXzmwIDAQAB";

	/**
	 * Match the item order of cmbLogType, so the selection index can be used as the log type
	 * directly.
	 */
	public static final int LOGTYPE_RAW = 0;
	public static final int LOGTYPE_PROTOCOL = 1;
	public static final int LOGTYPE_TEXT = 2;

	/**
	 * Window of the last 512 received bytes; it is also the lock object for rawIndex and
	 * rawChanged.
	 */
	byte[] rawBuffer;
	/**
	 * Count of valid bytes in rawBuffer; once it reaches the length, receivedByte shifts the
	 * window by 16.
	 */
	int rawIndex;
	/**
	 * Set by receivedByte and cleared by run() after it redraws; it starts true so the first tick
	 * draws the label.
	 */
	boolean rawChanged = true;

	int logType;
	/**
	 * Previous set handed to VBusProtocol.logTextData and replaced by its return value; connect
	 * resets it to null.
	 */
	VBusPacket[] lastPacketSet;
	/**
	 * Latch: after one log error is written to the log, further errors are dropped until
	 * resetLogError clears it.
	 */
	boolean suppressLogError;
	/**
	 * Time in ms of the last interval log; while interval logging is inactive it follows the
	 * current time on each tick.
	 */
	long lastLoggingTime;

	/**
	 * Keys for the memento; saveState and restoreState pass string literals with the same text, so
	 * changing a constant here does not change a stored key.
	 */
	static final String TAG_LOGTYPE = "logType";
	static final String TAG_LOGINTERVAL = "logInterval";
	static final String TAG_LOGDESTINATION = "logDestination";
	static final String TAG_TABSELECTION = "tabSelection";
	static final String TAG_AUTOCONNECT = "autoConnect";
	static final String TAG_SCRIPT = "script";
	static final String TAG_UPLOADTYPE = "uploadType";
	static final String TAG_UPLOADPREFIX = "uploadPrefix";
	static final String TAG_UPLOADTIMESTAMP = "uploadTimestamp";
	static final String TAG_UPLOADLOCALDIRECTORY = "uploadLocalDirectory";
	static final String TAG_UPLOADFTPSERVER = "uploadFtpServer";
	static final String TAG_UPLOADFTPUSER = "uploadFtpUser";
	static final String TAG_UPLOADFTPPASSWORD = "uploadFtpPassword";
	static final String TAG_UPLOADFTPDIRECTORY = "uploadFtpDirectory";
	static final String TAG_UPLOADIMAGETYPE = "uploadImageType";
	static final String TAG_EXPORTTODL2HOSTNAME = "exportToDl2HostName";
	static final String TAG_EXPORTTODL2USERNAME = "exportToDl2UserName";
	static final String TAG_EXPORTTODL2PASSWORD = "exportToDl2Password";
	/**
	 * The key text reads exportToDl2Dl3ViewNr, which differs from this constant's name.
	 */
	static final String TAG_EXPORTTODL3VIEWNR = "exportToDl2Dl3ViewNr";
	static final String TAG_EXPORTTODL2BACKGROUNDTYPE = "exportToDl2BackgroundType";
	static final String TAG_EXPORTTODL2FTPPASSWORD = "exportToDl2FtpPassword";
	static final String TAG_EXPORTTODL2BACKGROUNDURL = "exportToDl2BackgroundUrl";
	static final String TAG_PREFERRED_TEMPERATURE_UNIT = "temperatureUnit";
	static final String TAG_PREFERRED_HEAT_UNIT = "heatUnit";
	static final String TAG_PREFERRED_FLOW_UNIT = "flowUnit";
	static final String TAG_PREFERRED_PRESSURE_UNIT = "pressureUnit";
	static final String TAG_DESIGNER_PREFERRED_TEMPERATURE_UNIT = "designerTemperatureUnit";
	static final String TAG_DESIGNER_PREFERRED_HEAT_UNIT = "designerHeatUnit";
	static final String TAG_DESIGNER_PREFERRED_FLOW_UNIT = "designerFlowUnit";
	static final String TAG_DESIGNER_PREFERRED_PRESSURE_UNIT = "designerPressureUnit";

	/**
	 * Export settings edited by ExportToDl2Dialog; the host name is stored already reduced to host
	 * or host:port.
	 */
	String exportToDl2HostName;
	String exportToDl2UserName;
	String exportToDl2Password;
	int exportToDl2Dl3ViewNr;
	int exportToDl2BackgroundType;
	String exportToDl2FtpPassword;
	String exportToDl2BackgroundUrl;

	/**
	 * Produces the 14-digit timestamp that getUrl appends to upload file names.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Guards isUploadingGraphics so that a call to uploadGraphics made while another is running
	 * returns at once.
	 */
	private Object uploadGraphicsMutex = new Object();
	private boolean isUploadingGraphics;
	/**
	 * Makes uploadGraphicsInternal show its error dialog only once; disconnect clears it through
	 * resetUploadGraphicsError.
	 */
	private boolean uploadingGraphicsFailed;

	/**
	 * Results of the os.name check in openSelectedDevice; UNSUPPORTED leads to no action.
	 */
	private static final int UNSUPPORTED = 0;
	private static final int WINDOWS = 1;
	private static final int MACOSX = 2;

	/**
	 * Builds the raw, protocol and designer tabs plus the footer, then restores settings, applies
	 * them, registers late listeners, auto-connects if asked and starts the timer. restoreState
	 * must come after every widget it selects into has been created.
	 */
	@Override
	public void createPartControl(Composite parent) {
		scripts = VBusLoggingPlugin.getInstance().getVBusLoggingScripts();
		// 512 bytes gives 32 rows of 16 hex bytes in the raw label.
		rawBuffer = new byte[512];

		VBusSpecification spec = ServiceCenterPlugin.getInstance().getVBusSpecification();
		vbus = new SerialVBusProtocol(spec);
		// Only the live protocol reports to this view; the designer protocol is handed to the
		// Designer further down.
		vbus.addEventListener(this);
		vbusDesigner = new DesignerVBusProtocol(spec);

		// Fixed-width font so the hex columns in the raw and frames labels line up.
		Font twFont = new Font(parent.getDisplay(), "Courier New", 8, SWT.NORMAL);

		// layout
		parent.setLayout(new GridLayout(1, false));

		// create tab folder
		tabFolder = new TabFolder(parent, SWT.BOTTOM);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// create footer
		Composite cmpFooter = new Composite(parent, SWT.NONE);
		cmpFooter.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		// create raw data page
		TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
		tabItem.setText(SR.getString(this, "tabRaw.Text"));
		Composite content = new Composite(tabFolder, SWT.NONE);
		tabItem.setControl(content);
		content.setLayout(new FillLayout(SWT.HORIZONTAL));

		// create raw data group
		Group grpRawData = new Group(content, SWT.NONE);
		grpRawData.setText(SR.getString(this, "grpRawData.Text"));
		grpRawData.setLayout(new GridLayout(1, false));

		// create raw data text box
		txtRawData = new Label(grpRawData, SWT.BORDER);
		txtRawData.setFont(twFont);
		txtRawData.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// create raw data clear button
		Button btnClearData = new Button(grpRawData, SWT.NONE);
		btnClearData.setText(SR.getString(this, "btnClear.Text"));
		btnClearData.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false));
		// Clears under the rawBuffer lock so a byte arriving at the same moment cannot interleave
		// with the reset; rawChanged is cleared because the label is already empty.
		btnClearData.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				synchronized (rawBuffer) {
					txtRawData.setText("");
					rawIndex = 0;
					rawChanged = false;
				}
			}
		});

		// create raw protocol group
		Group grpRawProtocol = new Group(content, SWT.NONE);
		grpRawProtocol.setText(SR.getString(this, "grpRawProtocol.Text"));
		grpRawProtocol.setLayout(new GridLayout(2, false));

		// create destination label
		Label lblDestination = new Label(grpRawProtocol, SWT.NONE);
		lblDestination.setText(SR.getString(this, "lblDestination.Text"));
		lblDestination.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		// create destination text box
		txtDestination = new Label(grpRawProtocol, SWT.BORDER);
		txtDestination.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		// create source label
		Label lblSource = new Label(grpRawProtocol, SWT.NONE);
		lblSource.setText(SR.getString(this, "lblSource.Text"));
		lblSource.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		// create source text box
		txtSource = new Label(grpRawProtocol, SWT.BORDER);
		txtSource.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		// create protocol version label
		Label lblProtocolVersion = new Label(grpRawProtocol, SWT.NONE);
		lblProtocolVersion.setText(SR.getString(this, "lblProtocolVersion.Text"));
		lblProtocolVersion.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		// create protocol version text box
		txtProtocolVersion = new Label(grpRawProtocol, SWT.BORDER);
		txtProtocolVersion.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		// create command label
		Label lblCommand = new Label(grpRawProtocol, SWT.NONE);
		lblCommand.setText(SR.getString(this, "lblCommand.Text"));
		lblCommand.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		// create command text box
		txtCommand = new Label(grpRawProtocol, SWT.BORDER);
		txtCommand.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		// create frames count label
		Label lblFramesCount = new Label(grpRawProtocol, SWT.NONE);
		lblFramesCount.setText(SR.getString(this, "lblFramesCount.Text"));
		lblFramesCount.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		// create frames count text box
		txtFramesCount = new Label(grpRawProtocol, SWT.BORDER);
		txtFramesCount.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		// create frames data label
		Label lblFramesData = new Label(grpRawProtocol, SWT.NONE);
		lblFramesData.setText(SR.getString(this, "lblFramesData.Text"));
		lblFramesData.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		// create frames data text box
		txtFramesData = new Label(grpRawProtocol, SWT.BORDER);
		txtFramesData.setFont(twFont);
		txtFramesData.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// create raw protocol clear button
		Button btnClearProtocol = new Button(grpRawProtocol, SWT.NONE);
		btnClearProtocol.setText(SR.getString(this, "btnClear.Text"));
		btnClearProtocol.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false, 2, 1));
		// Clears the header labels only; the raw byte window and the packet tree stay as they are.
		btnClearProtocol.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				txtDestination.setText("");
				txtSource.setText("");
				txtProtocolVersion.setText("");
				txtCommand.setText("");
				txtFramesCount.setText("");
				txtFramesData.setText("");
			}
		});

		// create protocol data page
		tabItem = new TabItem(tabFolder, SWT.NONE);
		tabItem.setText(SR.getString(this, "tabProtocol.Text"));
		content = new Composite(tabFolder, SWT.NONE);
		tabItem.setControl(content);
		content.setLayout(new GridLayout(2, false));

		// create protocol data group
		Group grpProtocolData = new Group(content, SWT.NONE);
		grpProtocolData.setText(SR.getString(this, "grpProtocolData.Text"));
		grpProtocolData.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));
		grpProtocolData.setLayout(new GridLayout(1, false));

		// create protocol sidebar
		ScrolledComposite scrSidebar = new ScrolledComposite(content, SWT.V_SCROLL);
		scrSidebar.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, true, 1, 3));
		Composite cmpSidebar = new Composite(scrSidebar, SWT.NONE);
		cmpSidebar.setLayout(new GridLayout(1, false));
		// create sidebar options group
		Group grpOptions = new Group(cmpSidebar, SWT.NONE);
		grpOptions.setText(SR.getString(this, "grpOptions.Text"));
		grpOptions.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		grpOptions.setLayout(new GridLayout(2, false));
		// create sidebar convert group
		Group grpConvert = new Group(cmpSidebar, SWT.NONE);
		grpConvert.setText(SR.getString(this, "grpConvert.Text"));
		grpConvert.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		grpConvert.setLayout(new GridLayout(1, false));
		// create sidebar preferences group
		Group grpPreferredUnits = new Group(cmpSidebar, SWT.NONE);
		grpPreferredUnits.setText(SR.getString(this, "grpPreferredUnits.Text"));
		grpPreferredUnits.setLayout(new GridLayout(1, false));
		grpPreferredUnits.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		// create sidebar VSF update group
		Group grpVsfUpdate = new Group(cmpSidebar, SWT.NONE);
		grpVsfUpdate.setText(SR.getString(this, "grpVsfUpdate.Text"));
		grpVsfUpdate.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		grpVsfUpdate.setLayout(new GridLayout(1, false));

		// create packets table
		tblPackets = new Tree(grpProtocolData, SWT.SINGLE | SWT.FULL_SELECTION);
		tblPackets.setHeaderVisible(true);
		tblPackets.setLinesVisible(true);
		tblPackets.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// create packets table clear button
		Button btnClearPackets = new Button(grpProtocolData, SWT.NONE);
		btnClearPackets.setText(SR.getString(this, "btnClear.Text"));
		btnClearPackets.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		// Also empties the live recent-packet list, so receivedPacket rebuilds the rows in the new
		// arrival order.
		btnClearPackets.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				tblPackets.removeAll();
				vbus.removeAllRecentPackets();
			}
		});

		// create log type label
		Label lblLogType = new Label(grpOptions, SWT.NONE);
		lblLogType.setText(SR.getString(this, "lblLogType.Text"));
		lblLogType.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));

		// create log type combo box
		cmbLogType = new Combo(grpOptions, SWT.DROP_DOWN | SWT.READ_ONLY);
		cmbLogType.add(SR.getString(this, "cmbLogType.Item.RawData"));
		cmbLogType.add(SR.getString(this, "cmbLogType.Item.ProtocolData"));
		cmbLogType.add(SR.getString(this, "cmbLogType.Item.TextData"));
		cmbLogType.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));

		// create log type text box (errors/infos)
		txtLogType = new Label(grpOptions, SWT.BORDER | SWT.WRAP);
		// widthHint 0 keeps the wrapping label from widening the options column; heightHint 80
		// reserves room for several lines of text.
		GridData dataTxtLogType = new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1);
		dataTxtLogType.widthHint = 0;
		dataTxtLogType.heightHint = 80;
		txtLogType.setLayoutData(dataTxtLogType);

		// create separator
		Label sepLogType = new Label(grpOptions, SWT.SEPARATOR | SWT.HORIZONTAL);
		sepLogType.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));

		// create log interval label
		Label lblLogInterval = new Label(grpOptions, SWT.NONE);
		lblLogInterval.setText(SR.getString(this, "lblLogInterval.Text"));
		lblLogInterval.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));

		// create log interval scale box
		sclLogInterval = new Scale(grpOptions, SWT.HORIZONTAL);
		sclLogInterval.setMinimum(0);
		// Scale steps are indexes into intervals, not seconds.
		sclLogInterval.setMaximum(intervals.length - 1);
		sclLogInterval.setIncrement(1);
		sclLogInterval.setPageIncrement(1);
		GridData dataSclLogInterval = new GridData(SWT.FILL, GridData.CENTER, true, false);
		dataSclLogInterval.widthHint = 200;
		sclLogInterval.setLayoutData(dataSclLogInterval);

		// create log interval label
		txtLogInterval = new Label(grpOptions, SWT.CENTER | SWT.BORDER);
		GridData dataTxtLogInterval = new GridData(GridData.CENTER, GridData.CENTER, false, false);
		dataTxtLogInterval.widthHint = 40;
		txtLogInterval.setLayoutData(dataTxtLogInterval);

		// create separator
		Label sepLogInterval = new Label(grpOptions, SWT.SEPARATOR | SWT.HORIZONTAL);
		sepLogInterval.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));

		// create log destination label
		Label lblLogDestination = new Label(grpOptions, SWT.NONE);
		lblLogDestination.setText(SR.getString(this, "lblLogDestination.Text"));
		lblLogDestination.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));

		// create log destination text box
		txtLogDestination = new Text(grpOptions, SWT.BORDER | SWT.READ_ONLY);
		txtLogDestination.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		// create browse button
		Button btnLogDestination = new Button(grpOptions, SWT.NONE);
		btnLogDestination.setText(SR.getString(this, "btnLogDestination.Text"));
		btnLogDestination.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));

		// create separator
		Label sepLogDestination = new Label(grpOptions, SWT.SEPARATOR | SWT.HORIZONTAL);
		sepLogDestination.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));

		// Any change of log type, interval or destination clears the error latch, so the next
		// failure is logged again.
		cmbLogType.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateLogType();
				resetLogError();
			}
		});

		sclLogInterval.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateLogInterval();
				resetLogError();
			}
		});

		btnLogDestination.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The dialog opens at the current destination; cancelling returns null and leaves
				// everything unchanged.
				DirectoryDialog dlg = new DirectoryDialog(btnLogDestination.getShell(), SWT.NONE);
				dlg.setFilterPath(logDestination);
				String path = dlg.open();
				if (path != null) {
					logDestination = path;
					txtLogDestination.setText(path);
					resetLogError();
				}
			}
		});

		// create protocol to text button
		Button btnProtocolToText = new Button(grpConvert, SWT.NONE);
		btnProtocolToText.setText(SR.getString(this, "btnProtocolToText.Text"));
		btnProtocolToText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		btnProtocolToText.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				convertProtocolToText(false);
			}
		});

		// create sd card to text button
		Button btnSDCardToText = new Button(grpConvert, SWT.NONE);
		btnSDCardToText.setText(SR.getString(this, "btnSDCardToText.Text"));
		btnSDCardToText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		btnSDCardToText.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				convertProtocolToText(true);
			}
		});

		// create sd card dl3 to text button
		Button btnSDCardDL3ToText = new Button(grpConvert, SWT.NONE);
		btnSDCardDL3ToText.setText(SR.getString(this, "btnSDCardDL3ToText.Text"));
		btnSDCardDL3ToText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		btnSDCardDL3ToText.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				convertProtocolToText(true);
			}
		});

		// create temperature preference label
		Label lblPreferredTemperature = new Label(grpPreferredUnits, SWT.NONE);
		lblPreferredTemperature.setText(SR.getString(this, "lblPreferredTemperature.Text"));
		lblPreferredTemperature.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));

		// create temperature preference combo
		cmbPreferredTemperatureUnit = new Combo(grpPreferredUnits, SWT.DROP_DOWN | SWT.READ_ONLY);
		for (Unit unit : Unit.getTemperatureUnits()) {
			cmbPreferredTemperatureUnit.add(unit.getUnitDisplay());
		}
		cmbPreferredTemperatureUnit.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));
		cmbPreferredTemperatureUnit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreferredTemperature();
			}
		});

		// create heat preference label
		Label lblPreferredHeat = new Label(grpPreferredUnits, SWT.NONE);
		lblPreferredHeat.setText(SR.getString(this, "lblPreferredHeat.Text"));
		lblPreferredHeat.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));

		// create heat preference combo
		cmbPreferredHeatUnit = new Combo(grpPreferredUnits, SWT.DROP_DOWN | SWT.READ_ONLY);
		for (Unit unit : Unit.getHeatUnits()) {
			cmbPreferredHeatUnit.add(unit.getUnitDisplay());
		}
		cmbPreferredHeatUnit.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));
		cmbPreferredHeatUnit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreferredHeat();
			}
		});

		// create flow preference label
		Label lblPreferredFlow = new Label(grpPreferredUnits, SWT.NONE);
		lblPreferredFlow.setText(SR.getString(this, "lblPreferredFlow.Text"));
		lblPreferredFlow.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));

		// create flow preference combo
		cmbPreferredFlowUnit = new Combo(grpPreferredUnits, SWT.DROP_DOWN | SWT.READ_ONLY);
		for (Unit unit : Unit.getFlowUnits()) {
			cmbPreferredFlowUnit.add(unit.getUnitDisplay());
		}
		cmbPreferredFlowUnit.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));
		cmbPreferredFlowUnit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreferredFlow();
			}
		});

		// create pressure preference label
		Label lblPreferredPressure = new Label(grpPreferredUnits, SWT.NONE);
		lblPreferredPressure.setText(SR.getString(this, "lblPreferredPressure.Text"));
		lblPreferredPressure.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));

		// create pressure preference combo
		cmbPreferredPressureUnit = new Combo(grpPreferredUnits, SWT.DROP_DOWN | SWT.READ_ONLY);
		for (Unit unit : Unit.getPressureUnits()) {
			cmbPreferredPressureUnit.add(unit.getUnitDisplay());
		}
		cmbPreferredPressureUnit.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));
		cmbPreferredPressureUnit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreferredPressure();
			}
		});

		// One-element array so the anonymous listener below can update the datecode it captured as
		// final.
		final int[] currentVsfDatecode = { spec.getDatecode() };

		Label lblCurrentVsfDatecode = new Label(grpVsfUpdate, SWT.NONE);
		lblCurrentVsfDatecode.setText(SR.getString(this, "lblCurrentVsfDatecode.Text") + String.valueOf(currentVsfDatecode[0]));
		lblCurrentVsfDatecode.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		Button btnUpdateVsf = new Button(grpVsfUpdate, SWT.NONE);
		btnUpdateVsf.setText(SR.getString(this, "btnUpdateVsf.Text"));
		btnUpdateVsf.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		btnUpdateVsf.addSelectionListener(new SelectionAdapter() {

			// read may return fewer bytes than asked, so this loops until end of stream or until
			// the array is full, and returns the byte count. A 3000-byte stream into an 8192-byte
			// array returns 3000; any data beyond the array length is left unread.
			public int readWholeStream(InputStream is, byte[] bytes) throws IOException {
				int offset = 0;
				while (offset < bytes.length) {
					int readLength = is.read(bytes, offset, bytes.length - offset);
					if (readLength < 0) break;
					offset += readLength;
				}
				return offset;
			}

			// Parses the portal's JSON answer: the PEM key under firmwareSignatureKey, a base64
			// signature under firmwareSignature and a numeric string under build.
			class VsfInfo {

				int datecode;
				byte[] signature;
				RSAPublicKey signatureKey;

				VsfInfo(String jsonString) throws Exception {
					JSONObject rootObject = (JSONObject)JSONValue.parse(jsonString);
					String publicKeyPem = (String)rootObject.get("firmwareSignatureKey");
					// Removes newlines and the PEM header and footer so that only the base64 body
					// remains for the comparison.
					String publicKeyB64 = publicKeyPem.replaceAll("\\n", "").replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "");
					// only accept the pinned signature key
					if (!"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAo+0u6g+nCC4KsMu68SwZh69xNhlIfeC93bMzcSActLqNaJ3XZOsunthqRbpfrSQ8s45lab9P2toVb4wI/qFiSey1BCSFk9595DTX0pL2B1BVJDiF87jpTjIfAC1x06A32AiH40QmAg+uRgbKXlK63Zt74c0n++iJ0ILiewdbk2qwnWqgp+1ae68nZxKge5nHqqj5O7ufmBdQVEliYc5pPMDD1mbq9nrCXtTA+YTNw02ufDudAg6DCnkjzOBkL7ltfnm8uUW00CWZ3mtw90I9YynUqIb0fVqhoL5vJrGy3+s/hMNXFoZxn3hjMf5BVKrWV8+ZDvOj4MTqxw7lBAXzmwIDAQAB".equals(publicKeyB64)) {
						throw new Error("Key mismatch");
					}
					KeyFactory kf = KeyFactory.getInstance("RSA");
					X509EncodedKeySpec keySpecX509 = new X509EncodedKeySpec(Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAo+0u6g+nCC4KsMu68SwZh69xNhlIfeC93bMzcSActLqNaJ3XZOsunthqRbpfrSQ8s45lab9P2toVb4wI/qFiSey1BCSFk9595DTX0pL2B1BVJDiF87jpTjIfAC1x06A32AiH40QmAg+uRgbKXlK63Zt74c0n++iJ0ILiewdbk2qwnWqgp+1ae68nZxKge5nHqqj5O7ufmBdQVEliYc5pPMDD1mbq9nrCXtTA+YTNw02ufDudAg6DCnkjzOBkL7ltfnm8uUW00CWZ3mtw90I9YynUqIb0fVqhoL5vJrGy3+s/hMNXFoZxn3hjMf5BVKrWV8+ZDvOj4MTqxw7lBAXzmwIDAQAB"));
					signatureKey = (RSAPublicKey)kf.generatePublic(keySpecX509);
					String signatureB64 = (String)rootObject.get("firmwareSignature");
					signature = Base64.decode(signatureB64);
					String buildStr = (String)rootObject.get("build");
					// A build value that is not a number throws NumberFormatException, which the
					// catch in updateFromPortal shows in a dialog.
					datecode = Integer.parseInt(buildStr);
				}

				/**
				 * Checks a SHA1withRSA signature over exactly buffer[offset, offset + length); on
				 * a mismatch it throws before update writes anything.
				 */
				void verifyAndUpdate(byte[] buffer, int offset, int length) throws Exception {
					Signature sig = Signature.getInstance("SHA1withRSA");
					sig.initVerify(signatureKey);
					sig.update(buffer, offset, length);
					boolean result = sig.verify(signature);
					if (!result) {
						throw new Error("Signature mismatch");
					}
					update(buffer, offset, length);
				}

			}

			// Parses the bytes as a VSF file first, both to reject invalid data and to read its
			// datecode; the user VSF file is overwritten only after that succeeds. Then it updates
			// the shared datecode and the label and reports the new datecode in a message box.
			void update(byte[] buffer, int offset, int length) throws Exception {
				int newDatecode = 0;
				try {
					VBusSpecificationFile vsf = VBusSpecificationFile.fromBytes(buffer, offset, length);
					newDatecode = vsf.getDatecode();
				} catch (Throwable t) {
					throw new Error("Not a valid VSF file: " + t.toString());
				}
				FileOutputStream os = new FileOutputStream(VBusSpecification.getUserVsfFile());
				os.write(buffer, offset, length);
				os.close();
				currentVsfDatecode[0] = newDatecode;
				lblCurrentVsfDatecode.setText(SR.getString(this, "lblCurrentVsfDatecode.Text") + String.valueOf(newDatecode));
				MessageBox box = new MessageBox(getSite().getShell(), SWT.ICON_ERROR);
				box.setMessage(String.format(SR.getString(this, "vsfUpdateSucess"), newDatecode));
				box.open();
			}

			// First asks the portal for the newest info, then downloads and verifies the file only
			// if its datecode is newer or forceUpdate is set. Any Throwable, including the Errors
			// thrown on bad status codes or mismatches, ends in one exception dialog.
			void updateFromPortal(boolean forceUpdate) {
				// The default SSL socket factory is process-wide, so the previous one is kept and
				// put back in the finally block.
				SSLSocketFactory origSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
				HttpsURLConnection conn = null;
				try {
					SSLContext sc = SSLContext.getInstance("SSL");
					sc.init(null, null, new SecureRandom());
					HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

					URL url = new URL("https://updates.example/api/update/query?format=json&vendor=ACME&product=RSC&serial=000000000000&version=0.0&build=0&component=vsf1");
					conn = (HttpsURLConnection)url.openConnection();
					conn.connect();
					if (conn.getResponseCode() != 200) {
						throw new Error("Unexpected response code " + conn.getResponseCode() + " while loading VSF info");
					}
					InputStream is = conn.getInputStream();
					int length;

					// At most 8192 bytes of the info answer are read; anything longer is cut off
					// before parsing.
					byte[] jsonBuffer = new byte[8192];
					length = readWholeStream(is, jsonBuffer);
					is.close();
					String jsonString = new String(jsonBuffer, 0, length, Charset.forName("UTF-8"));
					VsfInfo info = new VsfInfo(jsonString);
					conn.disconnect();
					conn = null;

					// With a current datecode of 20 and a portal datecode of 21 the file is
					// downloaded; with 21 and 21 only the up-to-date message shows, unless SHIFT
					// forced the download.
					if (currentVsfDatecode[0] < info.datecode || forceUpdate) {
						url = new URL("https://updates.example/api/update/download?vendor=ACME&product=RSC&serial=000000000000&version=0.0&build=0&component=vsf1");
						conn = (HttpsURLConnection)url.openConnection();
						conn.connect();
						if (conn.getResponseCode() != 200) {
							throw new Error("Unexpected response code " + conn.getResponseCode() + " while loading VSF");
						}
						is = conn.getInputStream();

						// Only the first 2,000,000 bytes are read, and only those are verified and
						// written.
						byte[] vsf1Buffer = new byte[2000000];
						length = readWholeStream(is, vsf1Buffer);
						is.close();
						info.verifyAndUpdate(vsf1Buffer, 0, length);
						conn.disconnect();
						conn = null;
					} else {
						MessageBox box = new MessageBox(getSite().getShell(), SWT.ICON_ERROR);
						box.setMessage(SR.getString(this, "vsfAlreadyUpToDate"));
						box.open();
					}
				} catch (Throwable ex) {
					openExceptionDialog(SR.getString(this, "errVsfUpdate"), ex);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
					// Put back on every path, including failures, so other HTTPS users are not
					// left with this factory.
					HttpsURLConnection.setDefaultSSLSocketFactory(origSocketFactory);
				}
			}

			// A local file skips the signature check; update still rejects data that does not
			// parse as a VSF file.
			void updateFromFile() {
				try {
					FileDialog fileDlg = new FileDialog(getSite().getShell(), SWT.OPEN);
					fileDlg.setFilterExtensions(new String[] { "*.vsf", "*.*" });
					fileDlg.setFilterNames(new String[] { "VSF files (*.vsf)", "All files (*.*)" });
					String result = fileDlg.open();
					if (result != null) {
						FileInputStream is = new FileInputStream(result);
						int length;

						byte[] vsfBuffer = new byte[2000000];
						length = readWholeStream(is, vsfBuffer);
						is.close();
						update(vsfBuffer, 0, length);
					}
				} catch (Throwable ex) {
					openExceptionDialog(SR.getString(this, "errVsfUpdate"), ex);
				}
			}

			// ALT picks a local file, SHIFT forces the portal download even when it is not newer,
			// and a plain click does a normal portal check.
			@Override
			public void widgetSelected(SelectionEvent ev) {
				// ALT loads a local file, SHIFT forces the portal download
				if ((ev.stateMask & SWT.ALT) != 0) {
					updateFromFile();
				} else {
					updateFromPortal((ev.stateMask & SWT.SHIFT) != 0);
				}
			}
		});

		// update scrollable options panel
		Point minSize = cmpSidebar.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		scrSidebar.setContent(cmpSidebar);
		scrSidebar.setExpandHorizontal(true);
		scrSidebar.setExpandVertical(true);
		scrSidebar.setMinSize(minSize);

		// create packets columns
		TreeColumn column = new TreeColumn(tblPackets, SWT.LEFT);
		column.setText(SR.getString(this, "colDescription.Text"));
		column.setWidth(360);
		column = new TreeColumn(tblPackets, SWT.RIGHT);
		column.setText(SR.getString(this, "colValue.Text"));
		column.setWidth(120);

		// create designer page
		tabItem = new TabItem(tabFolder, SWT.NONE);
		tabItem.setText(SR.getString(this, "tabDesigner.Text"));
		content = new Composite(tabFolder, SWT.NONE);
		tabItem.setControl(content);
		content.setLayout(new GridLayout(2, false));

		// create designer artboard group
		ScrolledComposite scrDesigner = new ScrolledComposite(content, SWT.H_SCROLL | SWT.V_SCROLL);
		scrDesigner.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));

		// create designer sidebar
		scrSidebar = new ScrolledComposite(content, SWT.V_SCROLL);
		scrSidebar.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, true, 1, 2));
		cmpSidebar = new Composite(scrSidebar, SWT.NONE);
		cmpSidebar.setLayout(new GridLayout(1, false));
		// create designer upload group
		Group grpUpload = new Group(cmpSidebar, SWT.NONE);
		grpUpload.setText(SR.getString(this, "grpUpload.Text"));
		grpUpload.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		grpUpload.setLayout(new GridLayout(1, false));
		// create designer preference group
		Group grpDesignerPreferredUnits = new Group(cmpSidebar, SWT.NONE);
		grpDesignerPreferredUnits.setText(SR.getString(this, "grpPreferredUnits.Text"));
		grpDesignerPreferredUnits.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		grpDesignerPreferredUnits.setLayout(new GridLayout(1, false));

		// create separator
		Label sepSeparator = new Label(content, SWT.SEPARATOR | SWT.HORIZONTAL);
		sepSeparator.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 2, 1));

		// create designer controls group
		Composite grpDataSource = new Composite(content, SWT.NONE);
		grpDataSource.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 2, 1));

		// create designer
		designer = new Designer(scrDesigner, SWT.NONE);
		scrDesigner.setContent(designer);
		designer.setVBus(vbusDesigner);

		// create designer upload layout
		grpUpload.setLayout(new GridLayout(1, false));
		Button btnExportDl2 = new Button(grpUpload, SWT.NONE);
		btnExportDl2.setText("Export to DL2...");
		btnExportDl2.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		Button btnExportDl3 = new Button(grpUpload, SWT.NONE);
		btnExportDl3.setText("Export to DL3...");
		btnExportDl3.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		
		Button btnUpload = new Button(grpUpload, SWT.NONE);
		btnUpload.setText(SR.getString(this, "btnUpload.Text"));
		btnUpload.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));

		// create designer temperature preference label
		Label lblDesignerPreferredTemperature = new Label(grpDesignerPreferredUnits, SWT.NONE);
		lblDesignerPreferredTemperature.setText(SR.getString(this, "lblPreferredTemperature.Text"));
		lblDesignerPreferredTemperature.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));

		// create designer temperature preference combo
		cmbDesignerPreferredTemperatureUnit = new Combo(grpDesignerPreferredUnits, SWT.DROP_DOWN | SWT.READ_ONLY);
		for (Unit unit : Unit.getTemperatureUnits()) {
			cmbDesignerPreferredTemperatureUnit.add(unit.getUnitDisplay());
		}
		cmbDesignerPreferredTemperatureUnit.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));
		cmbDesignerPreferredTemperatureUnit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateDesignerPreferredTemperature();
			}
		});

		// create designer heat preference label
		Label lblDesignerPreferredHeat = new Label(grpDesignerPreferredUnits, SWT.NONE);
		lblDesignerPreferredHeat.setText(SR.getString(this, "lblPreferredHeat.Text"));
		lblDesignerPreferredHeat.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));

		// create designer heat preference combo
		cmbDesignerPreferredHeatUnit = new Combo(grpDesignerPreferredUnits, SWT.DROP_DOWN | SWT.READ_ONLY);
		for (Unit unit : Unit.getHeatUnits()) {
			cmbDesignerPreferredHeatUnit.add(unit.getUnitDisplay());
		}
		cmbDesignerPreferredHeatUnit.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));
		cmbDesignerPreferredHeatUnit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateDesignerPreferredHeat();
			}
		});

		// create designer flow preference label
		Label lblDesignerPreferredFlow = new Label(grpDesignerPreferredUnits, SWT.NONE);
		lblDesignerPreferredFlow.setText(SR.getString(this, "lblPreferredFlow.Text"));
		lblDesignerPreferredFlow.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));

		// create designer flow preference combo
		cmbDesignerPreferredFlowUnit = new Combo(grpDesignerPreferredUnits, SWT.DROP_DOWN | SWT.READ_ONLY);
		for (Unit unit : Unit.getFlowUnits()) {
			cmbDesignerPreferredFlowUnit.add(unit.getUnitDisplay());
		}
		cmbDesignerPreferredFlowUnit.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));
		cmbDesignerPreferredFlowUnit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateDesignerPreferredFlow();
			}
		});

		// create designer pressure preference label
		Label lblDesignerPreferredPressure = new Label(grpDesignerPreferredUnits, SWT.NONE);
		lblDesignerPreferredPressure.setText(SR.getString(this, "lblPreferredPressure.Text"));
		lblDesignerPreferredPressure.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));

		// create designer pressure preference combo
		cmbDesignerPreferredPressureUnit = new Combo(grpDesignerPreferredUnits, SWT.DROP_DOWN | SWT.READ_ONLY);
		for (Unit unit : Unit.getPressureUnits()) {
			cmbDesignerPreferredPressureUnit.add(unit.getUnitDisplay());
		}
		cmbDesignerPreferredPressureUnit.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1));
		cmbDesignerPreferredPressureUnit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateDesignerPreferredPressure();
			}
		});

		// update scrollable options panel
		minSize = cmpSidebar.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		scrSidebar.setContent(cmpSidebar);
		scrSidebar.setExpandHorizontal(true);
		scrSidebar.setExpandVertical(true);
		scrSidebar.setMinSize(minSize);

		// create data source controls
		grpDataSource.setLayout(new GridLayout(4, false));

		// create data source label
		Label lblDataSource = new Label(grpDataSource, SWT.NONE);
		lblDataSource.setText(SR.getString(this, "lblDataSource.Text"));
		lblDataSource.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		// create data source combo box
		cmbDataSource = new Combo(grpDataSource, SWT.READ_ONLY);
		cmbDataSource.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		// create data source browse button
		btnDataSource = new Button(grpDataSource, SWT.NONE);
		btnDataSource.setText("...");
		btnDataSource.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		// create data source scale box
		sclDataSource = new Scale(grpDataSource, SWT.HORIZONTAL);
		sclDataSource.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		cmbDataSource.add(SR.getString(this, "cmbDataSource.Item.SerialPort"));
		cmbDataSource.add(SR.getString(this, "cmbDataSource.Item.Dl2Files"));
		cmbDataSource.add(SR.getString(this, "cmbDataSource.Item.Dl3Files"));
		cmbDataSource.add(SR.getString(this, "cmbDataSource.Item.File"));
		// Starts on live serial data; dataSourceType is not stored in the memento, so each new
		// view starts at 0.
		cmbDataSource.select(0);

		cmpFooter.setLayout(new GridLayout(4, false));

		// create footer bar
		serialPortBar = new SerialPortBar(cmpFooter, 98);
		serialPortBar.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		// create autoconnect checkbox
		chkAutoConnect = new Button(cmpFooter, SWT.CHECK);
		chkAutoConnect.setText(SR.getString(this, "chkAutoConnect.Text"));
		chkAutoConnect.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		// create script controls
		lblScript = new Label(cmpFooter, SWT.RIGHT);
		// Script controls exist only when scripts are installed; otherwise cmbScript stays null,
		// and connect, disconnect, saveState and restoreState all check for that.
		if (scripts.length > 0) {
			lblScript.setText("Scripting:");

			cmbScript = new Combo(cmpFooter, SWT.READ_ONLY);
			// Item 0 is the no-script choice, which is why connect starts a script only for index
			// > 0.
			cmbScript.add("[Kein Scripting]");
			for (int i = 0; i < scripts.length; i++) {
				String name = scripts[i].getName();
				if (name == null) {
					// Scripts without a name get a label with their array index so every item
					// stays distinct.
					name = "Unbekanntes Skript #" + i;
				}
				cmbScript.add(name);
			}
			cmbScript.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		}
		lblScript.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		parent.layout();

		// Loads saved settings into the widgets built above.
		restoreState();

		// Derive logType, the interval label and the data source control states from the
		// selections just restored.
		updateLogType();
		updateLogInterval();
		updateDataSource();

		// A TooManyListenersException is ignored here without any message.
		try {
			serialPortBar.addEventListener(this);
		} catch (TooManyListenersException e1) {
		}

		cmbDataSource.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// dataSource is not cleared when the type changes, so sets loaded earlier stay
				// selectable under the new type.
				dataSourceType = cmbDataSource.getSelectionIndex();
				updateDataSource();
				updateDataSourceData();
			}
		});

		btnDataSource.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Types 1 and 2 read every *_packets.vbus file of a directory; names are sorted so
				// the sets follow file name order. Any other type reads one chosen file.
				if (dataSourceType == 1 || dataSourceType == 2) {
					DirectoryDialog dlg = new DirectoryDialog(getSite().getShell());
					String result = dlg.open();
					if (result != null) {
						File dir = new File(result);
						String[] inputFileNames = dir.list(new FilenameFilter() {
							public boolean accept(File directory, String fileName) {
								return fileName.endsWith("_packets.vbus");
							}
						});
						if (inputFileNames.length > 0) {
							Arrays.sort(inputFileNames);
							VBusSpecification spec = ServiceCenterPlugin.getInstance().getVBusSpecification();
							final ArrayList packetSets = new ArrayList();
							try {
								// Collects each packet set in the order the reader reports them.
								VBusEventListener listener = new VBusEventAdapter() {
									public void receivedPacketSet(VBusProtocol sender, VBusPacket[] packetSet) {
										packetSets.add(packetSet);
									}
								};
								VBusProtocol vbusReader = new VBusProtocol(spec);
								vbusReader.addEventListener(listener);
								for (int i = 0; i < inputFileNames.length; i++) {
									File inputFile = new File(dir, inputFileNames[i]);
									FileInputStream is = new FileInputStream(inputFile);
									vbusReader.fromLogFileDL1(is);
									is.close();
								}
								vbusReader.removeEventListener(listener);
							} catch (Exception ex) {
								ResolUtils.log(ex);
							}
							dataSource = packetSets;
						} else {
							// An empty directory leaves dataSource unchanged and shows a message
							// that names the type selected.
							if (dataSourceType == 2) {
								MessageBox box = new MessageBox(getSite().getShell(), SWT.ICON_ERROR);
								box.setMessage("No DL3 data files found. Please verify your selected directory or use the \"Single File\" data source option.");
								box.open();
							} else {
								MessageBox box = new MessageBox(getSite().getShell(), SWT.ICON_ERROR);
								box.setMessage("No DL2 data files found. Please verify your selected directory or use the \"Single File\" data source option.");
								box.open();
							}
						}
					}
				} else {
					FileDialog dlg = new FileDialog(getSite().getShell(), SWT.OPEN);
					String result = dlg.open();
					if (result != null) {
						VBusSpecification spec = ServiceCenterPlugin.getInstance().getVBusSpecification();
						final ArrayList packetSets = new ArrayList();
						try {
							VBusEventListener listener = new VBusEventAdapter() {
								public void receivedPacketSet(VBusProtocol sender, VBusPacket[] packetSet) {
									packetSets.add(packetSet);
								}
							};
							FileInputStream is = new FileInputStream(result);
							VBusProtocol vbusReader = new VBusProtocol(spec);
							vbusReader.addEventListener(listener);
							vbusReader.fromLogFileDL1(is);
							vbusReader.removeEventListener(listener);
							is.close();
						} catch (Exception ex) {
							ResolUtils.log(ex);
						}
						dataSource = packetSets;
					}
				}
				// Updates the scale's range and enabled state only; the designer changes when the
				// scale moves or a live set arrives.
				updateDataSource();
			}
		});

		sclDataSource.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateDataSourceData();
			}
		});

		btnUpload.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				uploadButtonSelected();
			}
		});

		btnExportDl2.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				exportDl2ButtonSelected(true, false);
			}
		});
		
		btnExportDl3.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				exportDl2ButtonSelected(true, true);
			}
		});

		// Runs after all listeners are in place so the connection's events reach this view.
		if (chkAutoConnect.getSelection()) {
			connect(serialPortBar);
		}

		// The first call draws at once and then keeps itself running through timerExec.
		run();
	}

	public void setFocus() {
	}

	/**
	 * disconnect(null) stops the script and the serial connection without touching the port bar,
	 * which may already be disposed.
	 */
	public void dispose() {
		disconnect(null);

		dataSourceType = 0;
		dataSource = null;
		super.dispose();
	}

	public int getLogType() {
		return logType;
	}

	/**
	 * Seconds between interval logs; 0 means log each item as it arrives.
	 */
	public int getLogInterval() {
		// Raw logging has no interval. 0 means every item is logged as it arrives.
		if(getLogType() == LOGTYPE_RAW)
			return 0;

		// Returns 0 once the scale is disposed, so calls made after the view has closed do not
		// fail.
		if(sclLogInterval.isDisposed())
			return 0;
		return intervals[sclLogInterval.getSelection()];
	}

	/**
	 * Type 0 disables the browse button and scale. File types enable browsing and set the scale to
	 * 0..size-1 when sets are loaded, so 5 sets give a maximum of 4.
	 */
	void updateDataSource() {
		if(dataSourceType == 0) {
			btnDataSource.setEnabled(false);
			sclDataSource.setEnabled(false);
		}
		else if(dataSourceType == 1 || dataSourceType == 2 || dataSourceType == 3) {
			btnDataSource.setEnabled(true);
			if(dataSource == null || dataSource.size() == 0) {
				sclDataSource.setEnabled(false);
			}
			else {
				sclDataSource.setMinimum(0);
				sclDataSource.setMaximum(dataSource.size() - 1);
				sclDataSource.setEnabled(true);
			}
		}
	}

	/**
	 * Picks the set to show, the live recent packets for type 0 or the set at the scale position
	 * for file types, and feeds it to vbusDesigner. When there is no set the designer keeps its
	 * last content.
	 */
	void updateDataSourceData() {
		VBusPacket[] packetSet = null;
		if(dataSourceType == 0) {
			// current data
			packetSet = vbus.getRecentPackets();
		}
		else if(dataSourceType == 1 || dataSourceType == 2 || dataSourceType == 3) {
			if(dataSource != null && dataSource.size() > 0) {
				int index = sclDataSource.getSelection();
				// Clamps a position left over from a longer list: position 7 with 5 sets shows set
				// 4.
				if(index >= dataSource.size())
					index = dataSource.size() - 1;
				packetSet = (VBusPacket[])dataSource.get(index);
			}
		}

		if(packetSet != null) {
			vbusDesigner.receivedPacketSet(packetSet);
		}
	}

	/**
	 * Takes logType from the combo; an index above 2, or -1 with no selection, shows the selective
	 * text description. Raw logging writes per 16-byte row, so the interval controls are disabled
	 * for it.
	 */
	void updateLogType() {
		logType = cmbLogType.getSelectionIndex();
		String typeText;
		if(logType == LOGTYPE_RAW)
			typeText = SR.getString(this, "txtLogType.Text.RawData");
		else if(logType == LOGTYPE_PROTOCOL)
			typeText = SR.getString(this, "txtLogType.Text.ProtocolData");
		else if(logType == LOGTYPE_TEXT)
			typeText = SR.getString(this, "txtLogType.Text.TextData");
		else
			typeText = SR.getString(this, "txtLogType.Text.SelectiveTextData");
		txtLogType.setText(typeText);

		sclLogInterval.setEnabled(logType != LOGTYPE_RAW);
		txtLogInterval.setEnabled(logType != LOGTYPE_RAW);
	}

	/**
	 * 0 shows the everything text, under 60 shows seconds, and anything else shows whole minutes:
	 * 30 shows 30 seconds and 120 shows 2 minutes. In raw mode getLogInterval gives 0.
	 */
	void updateLogInterval() {
		int interval = getLogInterval();
		String intervalText;
		if(interval == 0)
			intervalText = SR.getString(this, "txtLogInterval.Text.Everything");
		else if(interval < 60)
			intervalText = SR.formatString(this, "txtLogInterval.Text.Seconds", new Object[] { new Integer(interval) });
		else
			intervalText = SR.formatString(this, "txtLogInterval.Text.Minutes", new Object[] { new Integer(interval / 60) });
		txtLogInterval.setText(intervalText);
	}

	/**
	 * Applies the unit to the live specification and mirrors the index into the designer combo.
	 * SWT's select() does not fire selection listeners, so the mirror does not call back here.
	 */
	void updatePreferredTemperature() {
		int index = cmbPreferredTemperatureUnit.getSelectionIndex();
		vbus.getSpecification().setPreferredTemperatureUnit(Unit.getTemperatureUnits()[index]);
		cmbDesignerPreferredTemperatureUnit.select(index);
	}

	void updatePreferredHeat() {
		int index = cmbPreferredHeatUnit.getSelectionIndex();
		vbus.getSpecification().setPreferredHeatUnit(Unit.getHeatUnits()[index]);
		cmbDesignerPreferredHeatUnit.select(index);
	}

	void updatePreferredFlow() {
		int index = cmbPreferredFlowUnit.getSelectionIndex();
		vbus.getSpecification().setPreferredFlowUnit(Unit.getFlowUnits()[index]);
		cmbDesignerPreferredFlowUnit.select(index);
	}

	void updatePreferredPressure() {
		int index = cmbPreferredPressureUnit.getSelectionIndex();
		vbus.getSpecification().setPreferredPressureUnit(Unit.getPressureUnits()[index]);
		cmbDesignerPreferredPressureUnit.select(index);
	}

	/**
	 * Designer counterpart: sets the unit on the designer specification and mirrors the index into
	 * the live combo.
	 */
	void updateDesignerPreferredTemperature() {
		int index = cmbDesignerPreferredTemperatureUnit.getSelectionIndex();
		vbusDesigner.getSpecification().setPreferredTemperatureUnit(Unit.getTemperatureUnits()[index]);
		cmbPreferredTemperatureUnit.select(index);
	}

	void updateDesignerPreferredHeat() {
		int index = cmbDesignerPreferredHeatUnit.getSelectionIndex();
		vbusDesigner.getSpecification().setPreferredHeatUnit(Unit.getHeatUnits()[index]);
		cmbPreferredHeatUnit.select(index);
	}

	void updateDesignerPreferredFlow() {
		int index = cmbDesignerPreferredFlowUnit.getSelectionIndex();
		vbusDesigner.getSpecification().setPreferredFlowUnit(Unit.getFlowUnits()[index]);
		cmbPreferredFlowUnit.select(index);
	}

	void updateDesignerPreferredPressure() {
		int index = cmbDesignerPreferredPressureUnit.getSelectionIndex();
		vbusDesigner.getSpecification().setPreferredPressureUnit(Unit.getPressureUnits()[index]);
		cmbPreferredPressureUnit.select(index);
	}

	/**
	 * Clears lastPacketSet so text logging starts without a previous set, then opens the port
	 * through the bar. A null port returns with nothing changed. A chosen script starts only after
	 * the protocol is connected, and the combo is locked meanwhile; scripts[index - 1] skips the
	 * no-script item.
	 */
	public void connect(SerialPortBar sender) {
		try {
			lastPacketSet = null;

			CommPort port = serialPortBar.openTransparent(getPartName());
			if(port == null)
				return;
			vbus.connect(port);
			sender.setConnectedState(true);

			if(cmbScript != null) {
				cmbScript.setEnabled(false);
				int index = cmbScript.getSelectionIndex();
				if(index > 0) {
					script = scripts[index - 1].newScript();
					script.startScript(vbus);
				}
			}
		}
		catch(Exception ex) {
			openExceptionDialog(SR.getString(this, "errConnect"), ex);
		}
	}

	/**
	 * Stops the script before the protocol and clears both error latches so the next session
	 * reports errors again. With a null or disposed sender, as from dispose, the widget updates
	 * are skipped. Exceptions are only logged.
	 */
	public void disconnect(SerialPortBar sender) {
		try {
			if(script != null) {
				script.stopScript(vbus);
				script = null;
			}

			vbus.disconnect();
			resetLogError();
			resetUploadGraphicsError();

			if(sender == null || sender.isDisposed())
				return;
			if(cmbScript != null)
				cmbScript.setEnabled(true);
			sender.setConnectedState(false);
		}
		catch(Exception ex) {
			ResolUtils.log(ex);
		}
	}

	/**
	 * Splits the version byte into high and low nibble: 16 gives 1 and 0, alongside a two-digit
	 * hex form. Called from the syncExec blocks of the packet and datagram handlers.
	 */
	public void receivedHeader(VBusHeader header) {
		int version = header.getProtocolVersion();
		String versionText = SR.formatString(this, "txtProtocolVersion.Text", new Object[] { new Integer(version / 16), new Integer(version % 16), SR.toHexString(version, 2, true) });

		txtDestination.setText(header.getDestinationName());
		txtSource.setText(header.getSourceName());
		txtProtocolVersion.setText(versionText);
		txtCommand.setText(SR.toHexString(header.getCommand(), 4, true));
	}

	/**
	 * Appends the byte under the lock without touching widgets; run() draws it later.
	 */
	public void receivedByte(VBusProtocol sender, int rx) {
		synchronized(rawBuffer) {
			// A full window drops its oldest 16 bytes: bytes 16..511 move to 0..495 and rawIndex
			// goes from 512 to 496, leaving room for the next byte.
			while(rawIndex >= rawBuffer.length) {
				System.arraycopy(rawBuffer, 16, rawBuffer, 0, rawBuffer.length - 16);
				rawIndex -= 16;
			}
			rawBuffer[rawIndex++] = (byte)rx;
			rawChanged = true;
		}
		if(getLogType() == LOGTYPE_RAW) {
			// Raw logging writes each completed 16-byte row. After a shift the byte lands at 496;
			// fifteen bytes later rawIndex is 512, 512 & 15 is 0, and bytes 496..511 are written.
			if((rawIndex & 0x000F) == 0) {
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						logRawData(rawBuffer, rawIndex - 16, 16);
					}
				});
			}
		}
	}

	/**
	 * Shows the packet's header and frames in the raw tab and updates its row in the tree. The row
	 * is found by header; a new row is inserted at the packet's position in the recent list, or at
	 * the end when it is not there. Field rows are created once with their names, later packets
	 * only rewrite the values, and the code expects the same field count for the same header.
	 */
	public void receivedPacket(VBusProtocol sender, final VBusPacket packet) {
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				// syncExec may run after the view has closed, so disposed widgets are left alone.
				if(txtDestination.isDisposed())
					return;

				receivedHeader(packet);
				txtFramesCount.setText(Integer.toString(packet.getFramesCount()));
				
				byte[] data = packet.getFramesData();
				String dataText = "";
				// Four bytes per line: bytes 0..3 on the first line, 4..7 on the second, with
				// spaces between them.
				for(int i = 0; i < data.length; i++) {
					dataText += SR.toHexString(data[i], 2, false);
					if((i & 0x03) == 0x03)
						dataText += "\r\n";
					else
						dataText += " ";
				}
				txtFramesData.setText(dataText);

				String[][] fields = packet.getFields();
				TreeItem refItem = null;

				TreeItem[] items = tblPackets.getItems();
				for(int i = 0; i < items.length; i++) {
					TreeItem item = items[i];
					VBusPacket refPacket = (VBusPacket)item.getData();
					if(packet.headerEquals(refPacket)) {
						refItem = item;
						break;
					}
				}

				if(refItem == null) {
					int index = -1;

					VBusPacket[] recentPackets = vbus.getRecentPackets();
					for(int i = 0; i < recentPackets.length; i++) {
						VBusPacket refPacket = recentPackets[i];
						if(packet.headerEquals(refPacket)) {
							index = i;
							break;
						}
					}
					if(index < 0)
						index = recentPackets.length;

					// Only the first row added to an empty tree forces a redraw.
					boolean repaint = tblPackets.getItemCount() == 0;

					refItem = new TreeItem(tblPackets, 0, index);
					refItem.setText(VBusSpecification.getSummary(packet));

					for(int i = 0; i < fields.length; i++) {
						TreeItem item = new TreeItem(refItem, 0);
						item.setText(fields[i][0]);
					}

					if(repaint)
						tblPackets.redraw();
				}

				refItem.setData(packet);
				items = refItem.getItems();
				for(int i = 0; i < fields.length; i++) {
					TreeItem item = items[i];
					String value = fields[i][1];
					String unit = fields[i][2];
					// The unit text is appended straight after the value, with no space.
					if(unit != null)
						value += unit;
					item.setText(1, value);
				}

				// Only immediate protocol logging happens here; with an interval, run() logs
				// instead.
				if(getLogType() == LOGTYPE_PROTOCOL) {
					if(getLogInterval() == 0) {
						logProtocolData(new VBusPacket[] { packet });
					}
				}
			}
		});
	}

	/**
	 * Datagrams have no frames, so the count is cleared, and the value id is shown as 4 hex digits
	 * and the value as 8.
	 */
	public void receivedDatagram(VBusProtocol sender, final VBusDatagram datagram) {
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				if(txtDestination.isDisposed())
					return;

				receivedHeader(datagram);
				txtFramesCount.setText("");

				String dataText = SR.getString(this, "valueId") + SR.toHexString(datagram.getValueId(), 4, true) + "\r\n";
				dataText += SR.getString(this, "value") + SR.toHexString(datagram.getValue(), 8, true) + "\r\n";
				txtFramesData.setText(dataText);
			}
		});
	}

	/**
	 * With interval 0 each set is text-logged, if text logging is chosen, and uploaded as an
	 * image. In raw mode getLogInterval is also 0, so every set triggers an upload there too. The
	 * set is then passed on to the designer.
	 */
	public void receivedPacketSet(VBusProtocol sender, final VBusPacket[] packetSet) {
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				if(getLogType() == LOGTYPE_TEXT) {
					if(getLogInterval() == 0) {
						logTextData(packetSet);
					}
				}

				if(getLogInterval() == 0) {
					uploadGraphics();
				}

				updateDataSourceData();
			}
		});
	}

	/**
	 * Telegrams are not shown or logged.
	 */
	public void receivedTelegram(VBusProtocol sender, VBusTelegram telegram) {
	}

	/**
	 * Opens prefix_yyyyMMdd.log in logDestination for appending, so each day starts a new file and
	 * restarts keep adding to the same day's file.
	 */
	public FileOutputStream openLogFile(String prefix) throws IOException {
		String suffix = "_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log";
		File fileName = new File(logDestination, prefix + suffix);
		return new FileOutputStream(fileName, true);
	}

	/**
	 * Writes the given slice and closes the file even when the write fails; an IOException goes to
	 * the error latch.
	 */
	public void logRawData(byte[] buffer, int start, int length) {
		try {
			FileOutputStream stream = openLogFile("RawData");
			try {
				stream.write(buffer, start, length);
				stream.flush();
			} finally {
				stream.close();
			}
		}
		catch(IOException ex) {
			reportLogError(ex);
		}
	}

	/**
	 * The format comes from VBusProtocol.logProtocolData; this method only opens the daily file
	 * and closes it again.
	 */
	public void logProtocolData(VBusPacket[] packets) {
		try {
			FileOutputStream stream = openLogFile("ProtocolData");
			VBusProtocol.logProtocolData(stream, packets);
			stream.flush();
			stream.close();
		}
		catch(IOException ex) {
			reportLogError(ex);
		}
	}

	/**
	 * A header is forced when the day's file is still empty, or when it could not be opened. The
	 * text is built even without a file, so lastPacketSet still advances.
	 */
	public void logTextData(VBusPacket[] packets) {
		PrintWriter out;
		boolean forceHeader;

		try {
			FileOutputStream stream = openLogFile("TextData");
			out = new PrintWriter(stream);
			forceHeader = stream.getChannel().size() == 0;
		}
		catch(IOException ex) {
			out = null;
			forceHeader = true;
		}

		StringBuffer sb = new StringBuffer();
		lastPacketSet = VBusProtocol.logTextData(sb, forceHeader, true, packets, lastPacketSet, new Date());

		if(out != null) {
			out.print(sb);
			out.flush();
			out.close();
		}
	}

	/**
	 * Logs only the first error after the latch was last reset, so a failing destination does not
	 * flood the log every second.
	 */
	public void reportLogError(Throwable t) {
		if(suppressLogError)
			return;
		suppressLogError = true;
		ResolUtils.log(t);
	}

	public void resetLogError() {
		suppressLogError = false;
	}

	/**
	 * Timer tick on the display thread: redraws the raw dump when it changed, runs interval
	 * logging and uploads, and schedules itself again.
	 */
	public void run() {
		// Returning without rescheduling ends the timer chain once the view's widgets are
		// disposed.
		if(serialPortBar.isDisposed())
			return;

		if(rawChanged) {
			synchronized(rawBuffer) {
				rawChanged = false;
				// About four characters per byte: two hex digits plus a separator.
				StringBuffer sb = new StringBuffer(rawBuffer.length * 4);
				for(int i = 0; i < rawIndex; i++) {
					sb.append(SR.toHexString(rawBuffer[i], 2, false));
					// Sixteen bytes per line, with a line break after every sixteenth byte.
					if((i & 0x0F) == 0x0F)
						sb.append("\r\n");
					else
						sb.append(" ");
				}
				txtRawData.setText(sb.toString());
			}
		}

		int interval = getLogInterval();
		long now = new Date().getTime();
		// Time is split into slots of interval seconds counted from the epoch, and a log runs when
		// the slot changes. With interval 60, last slot 100 and current slot 101, it logs once, so
		// logs fall on whole minutes rather than counting from connect time.
		if(serialPortBar.getConnectedState() && interval != 0) {
			long lastInterval = lastLoggingTime / 1000 / interval;
			long nowInterval = now / 1000 / interval;
			if(lastInterval != nowInterval) {
				int currentLogType = getLogType();
				// Interval logging always uses the live protocol's recent packets, whatever the
				// designer's data source.
				VBusPacket[] packets = vbus.getRecentPackets();
				if(currentLogType == LOGTYPE_PROTOCOL) {
					logProtocolData(packets);
				}
				else if(currentLogType == LOGTYPE_TEXT) {
					logTextData(packets);
				}
				uploadGraphics();

				lastLoggingTime = now;
			}
		}
		else {
			// While disconnected or logging immediately, the time follows the clock, so the first
			// tick after connecting logs only at the next slot boundary.
			lastLoggingTime = now;
		}

		// Display.getCurrent() works here because run() is only called on the display thread, from
		// createPartControl and from this timer.
		Display.getCurrent().timerExec(500, this);
	}

  /*
   * (non-Javadoc)
   * @see de.elvirix.servicecenter.ServiceCenterView#saveState(org.eclipse.ui.IMemento)
   */
  public void saveState(IMemento memento) {
    // The scale step is stored, not the seconds, and combo indexes are stored for log type, tab,
    // script and units.
    super.saveState(memento);
    putMementoInteger(memento, "logType", cmbLogType.getSelectionIndex());
    putMementoInteger(memento, "logInterval", sclLogInterval.getSelection());
    putMementoString(memento, "logDestination", logDestination);
    putMementoInteger(memento, "tabSelection", tabFolder.getSelectionIndex());
    putMementoInteger(memento, "autoConnect", (chkAutoConnect.getSelection() ? 1 : 0));
    if (cmbScript != null) {
      putMementoInteger(memento, "script", cmbScript.getSelectionIndex());
    }
    serialPortBar.saveState(memento);

    // upload:
    putMementoInteger(memento, "uploadType", uploadType);
    putMementoString(memento, "uploadPrefix", uploadPrefix);
    putMementoInteger(memento, "uploadTimestamp", (uploadTimestamp ? 1 : 0));
    putMementoString(memento, "uploadLocalDirectory", uploadLocalDirectory);
    putMementoString(memento, "uploadFtpServer", uploadFtpServer);
    putMementoString(memento, "uploadFtpUser", uploadFtpUser);
    putMementoString(memento, "uploadFtpPassword", uploadFtpPassword);
    putMementoString(memento, "uploadFtpDirectory", uploadFtpDirectory);
    putMementoInteger(memento, "uploadImageType", uploadImageType);

    // export to dl2:
    putMementoString(memento, "exportToDl2HostName", exportToDl2HostName);
    putMementoString(memento, "exportToDl2UserName", exportToDl2UserName);
    putMementoString(memento, "exportToDl2Password", exportToDl2Password);
    putMementoInteger(memento, "exportToDl2Dl3ViewNr", exportToDl2Dl3ViewNr);
    putMementoInteger(memento, "exportToDl2BackgroundType", exportToDl2BackgroundType);
    putMementoString(memento, "exportToDl2FtpPassword", exportToDl2FtpPassword);
    putMementoString(memento, "exportToDl2BackgroundUrl", exportToDl2BackgroundUrl);

    // units:
    putMementoInteger(memento, "temperatureUnit", cmbPreferredTemperatureUnit.getSelectionIndex());
    putMementoInteger(memento, "heatUnit", cmbPreferredHeatUnit.getSelectionIndex());
    putMementoInteger(memento, "flowUnit", cmbPreferredFlowUnit.getSelectionIndex());
    putMementoInteger(memento, "pressureUnit", cmbPreferredPressureUnit.getSelectionIndex());
    putMementoInteger(memento, "designerTemperatureUnit", cmbDesignerPreferredTemperatureUnit.getSelectionIndex());
    putMementoInteger(memento, "designerHeatUnit", cmbDesignerPreferredHeatUnit.getSelectionIndex());
    putMementoInteger(memento, "designerFlowUnit", cmbDesignerPreferredFlowUnit.getSelectionIndex());
    putMementoInteger(memento, "designerPressureUnit", cmbDesignerPreferredPressureUnit.getSelectionIndex());
  }

  /*
   * (non-Javadoc)
   * @see de.elvirix.servicecenter.ServiceCenterView#restoreState(org.eclipse.ui.IMemento)
   */
  public void restoreState(IMemento memento) {
    // Defaults: text logging, scale step 6 (60 s), the user directory as log and upload directory,
    // prefix Image with timestamp, JPEG images and view number 99. Unit indexes default to 0; a
    // stored index outside the unit arrays throws.
    super.restoreState(memento);
    int def = 0;
    String defaultDirectory = CorePlugin.getUserDir().toString();

    logType = getMementoInteger(memento, "logType", 2);
    cmbLogType.select(logType);

    sclLogInterval.setSelection(getMementoInteger(memento, "logInterval", 6));
    logDestination = getMementoString(memento, "logDestination", defaultDirectory);
    txtLogDestination.setText(logDestination);
    tabFolder.setSelection(getMementoInteger(memento, "tabSelection", def));
    serialPortBar.restoreState(memento);
    chkAutoConnect.setSelection(getMementoInteger(memento, "autoConnect", 0) != 0);
    if (cmbScript != null) {
      cmbScript.select(getMementoInteger(memento, "script", def));
    }

    // upload:
    uploadType = getMementoInteger(memento, "uploadType", 0);
    uploadPrefix = getMementoString(memento, "uploadPrefix", "Image");
    uploadTimestamp = getMementoInteger(memento, "uploadTimestamp", 1) != 0;
    uploadLocalDirectory = getMementoString(memento, "uploadLocalDirectory", defaultDirectory);
    uploadFtpServer = getMementoString(memento, "uploadFtpServer", "");
    uploadFtpUser = getMementoString(memento, "uploadFtpUser", "");
    uploadFtpPassword = getMementoString(memento, "uploadFtpPassword", "");
    uploadFtpDirectory = getMementoString(memento, "uploadFtpDirectory", "");
    uploadImageType = getMementoInteger(memento, "uploadImageType", 1);

    // export to dl2:
    exportToDl2HostName = getMementoString(memento, "exportToDl2HostName", "");
    exportToDl2UserName = getMementoString(memento, "exportToDl2UserName", "admin");
    exportToDl2Password = getMementoString(memento, "exportToDl2Password", "admin");
    exportToDl2Dl3ViewNr = getMementoInteger(memento, "exportToDl2Dl3ViewNr", 99);
    // Always 3, the data URI embedding; no stored value is read here.
    exportToDl2BackgroundType =  3;
    exportToDl2FtpPassword = getMementoString(memento, "exportToDl2FtpPassword", "ftp");
    exportToDl2BackgroundUrl = getMementoString(memento, "exportToDl2BackgroundUrl", "");

    // units:
    int index;
    int defValue = 0;
    Unit unit;
    // Each unit is selected in its combo and applied to the matching specification, live units
    // first and then designer units.
    index = getMementoInteger(memento, "temperatureUnit", defValue);
    cmbPreferredTemperatureUnit.select(index);
    preferredTemperatureUnit = Unit.getTemperatureUnits()[index];
    vbus.getSpecification().setPreferredTemperatureUnit(preferredTemperatureUnit);
    index = getMementoInteger(memento, "heatUnit", defValue);
    cmbPreferredHeatUnit.select(index);
    preferredHeatUnit = Unit.getHeatUnits()[index];
    vbus.getSpecification().setPreferredHeatUnit(preferredHeatUnit);
    index = getMementoInteger(memento, "flowUnit", defValue);
    cmbPreferredFlowUnit.select(index);
    preferredFlowUnit = Unit.getFlowUnits()[index];
    vbus.getSpecification().setPreferredFlowUnit(preferredFlowUnit);
    index = getMementoInteger(memento, "pressureUnit", defValue);
    cmbPreferredPressureUnit.select(index);
    preferredPressureUnit = Unit.getPressureUnits()[index];
    vbus.getSpecification().setPreferredPressureUnit(preferredPressureUnit);

    index = getMementoInteger(memento, "designerTemperatureUnit", defValue);
    cmbDesignerPreferredTemperatureUnit.select(index);
    unit = Unit.getTemperatureUnits()[index];
    vbusDesigner.getSpecification().setPreferredTemperatureUnit(unit);
    index = getMementoInteger(memento, "designerHeatUnit", defValue);
    cmbDesignerPreferredHeatUnit.select(index);
    unit = Unit.getHeatUnits()[index];
    vbusDesigner.getSpecification().setPreferredHeatUnit(unit);
    index = getMementoInteger(memento, "designerFlowUnit", defValue);
    cmbDesignerPreferredFlowUnit.select(index);
    unit = Unit.getFlowUnits()[index];
    vbusDesigner.getSpecification().setPreferredFlowUnit(unit);
    index = getMementoInteger(memento, "designerPressureUnit", defValue);
    cmbDesignerPreferredPressureUnit.select(index);
    unit = Unit.getPressureUnits()[index];
    vbusDesigner.getSpecification().setPreferredPressureUnit(unit);
  }

  /*
   * (non-Javadoc)
   * @see de.elvirix.servicecenter.ServiceCenterView#saveProject(de.elvirix.servicecenter.ServiceCenterProject, org.eclipse.ui.IMemento)
   */
  public void saveProject(ServiceCenterProject project, IMemento memento) {
    // The whole designer document is stored as one string under designerDocument.
    super.saveProject(project, memento);
    putMementoString(memento, "designerDocument", designer.getDocumentContent());
  }

  /*
   * (non-Javadoc)
   * @see de.elvirix.servicecenter.ServiceCenterView#restoreProject(de.elvirix.servicecenter.ServiceCenterProject, org.eclipse.ui.IMemento)
   */
  public void restoreProject(ServiceCenterProject project, IMemento memento) {
    // Passes the project file's parent directory together with the stored content; that directory
    // is null when there is no project or file name, and a missing key gives null content.
    super.restoreProject(project, memento);

    String doc = getMementoString(memento, "designerDocument", null);
    String dir = null;
    if (project != null) {
      String fileName = project.getFileName();
      if (fileName != null) {
        dir = new File(fileName).getParent();
      }
    }
    designer.setDocumentContent(doc, dir);
  }

  /**
   * The dialog's fields are read after it closes with OK; cancelling does nothing.
   */
  public void convertProtocolToText(final boolean useDl2Dir) {
    final ConvertProtocolToTextDialog dlg = new ConvertProtocolToTextDialog(null, useDl2Dir);
    if (dlg.open() == Window.OK) {
      convertProtocolToText(useDl2Dir, dlg.inputFilePath, dlg.inputFileNames, dlg.outputFileName, dlg.inputFileType, dlg.inputFileDate);
    }
  }
  /**
   * Runs as a Job: reads each input file in order, appends the converted text to one buffer and
   * writes it to the output file at the end. knownPacketSet carries state from one file to the
   * next. Type 0 reads the .vbus format as RSC2, types 1 and 2 read DL1 raw data, and only type 1
   * passes the date chosen in the dialog.
   */
  public void convertProtocolToText(final boolean useDl2Dir, final String inputPath, final String[] inputs, final String output, final int inputFileType, final Date inputFileDate) {
    final VBusLoggingView that = this;
    Job job = new Job(SR.getString(this, "convertProtocolToText")) {
      protected IStatus run(IProgressMonitor monitor) {
        try {
          monitor.subTask(SR.getString(that, "readingFiles"));

          StringBuffer sb = new StringBuffer();
          VBusEventListener listener = new VBusEventAdapter() {
            boolean forceHeader = true;
            VBusPacket[] lastPacketSet;
            public void receivedPacketSet(VBusProtocol sender, VBusPacket[] packetSet) {
              Date timestamp;
              if (packetSet != null && packetSet.length > 0) {
                timestamp = packetSet[0].getDate();
              } else {
                timestamp = new Date();
              }
              lastPacketSet = VBusProtocol.logTextData(sb, forceHeader, true, packetSet, lastPacketSet, timestamp);
              forceHeader = false;
            }
          };
          VBusSpecification spec = ServiceCenterPlugin.getInstance().getVBusSpecification();
          VBusProtocol vbus = new VBusProtocol(spec);
          vbus.addEventListener(listener);

          VBusPacket[] knownPacketSet = null;
          FileInputStream is;
          // inputs arrives sorted by the dialog, so files are converted in name order.
          for (int i = 0; i < inputs.length; i++) {
            String inputFileName = inputPath + File.separator + inputs[i];
            is = new FileInputStream(inputFileName);
            try {
              if (inputFileType == 0) {
                knownPacketSet = VBusProtocol.convertLogFile(is, null, sb, 0, null, spec, VBusProtocol.LOGFORMAT_RSC2, knownPacketSet, null);
              } else if (inputFileType == 1) {
                knownPacketSet = VBusProtocol.convertLogFile(is, null, sb, -1, inputFileDate, spec, VBusProtocol.LOGFORMAT_DL1, knownPacketSet, null);
              } else if (inputFileType == 2) {
                knownPacketSet = VBusProtocol.convertLogFile(is, null, sb, 0, null, spec, VBusProtocol.LOGFORMAT_DL1, knownPacketSet, null);
              }
            } finally {
              is.close();
            }
          }

          // The output is written only after every input was read, and an existing output file is
          // overwritten.
          FileOutputStream stream = new FileOutputStream(output);
          PrintWriter out = new PrintWriter(stream);
          out.print(sb.toString());
          out.flush();
          out.close();
          // PrintWriter keeps write errors to itself, so a failed write is checked here.
          if (out.checkError()) {
            throw new IOException("Unable to write " + output);
          }

          return Status.OK_STATUS;
        } catch (IOException ex) {
          return new Status(IStatus.ERROR, "de.elvirix.servicecenter.vbuslogging", 0, ex.getLocalizedMessage(), ex);
        }
      }
    };
    runJob(false, job);
  }

  /**
   * ExportToDl2Dialog stores host, user, password and view number in okPressed, and exportToDl
   * reads those fields. On success the live image URL opens in the browser. Errors go to an
   * ErrorDialog and to the error latch.
   */
  protected void exportDl2ButtonSelected(final boolean expertMode, boolean isDl3Device) {
    try {
      ExportToDl2Dialog dialog = new ExportToDl2Dialog(null, true);
      final int result = dialog.open();
      if (result == Window.OK) {
        String imageUrl = exportToDl(expertMode, exportToDl2Dl3ViewNr);
        if (imageUrl != null) {
          System.out.println(imageUrl);
          MessageBox box = new MessageBox(getSite().getShell(), SWT.ICON_INFORMATION);
          box.setMessage("Export To Datalogger successfully completed.\n\nClick \"OK\" to open the resulting image in your browser.");
          box.open();
          openSelectedDevice(imageUrl);
        }
      }
    } catch (Throwable t) {
      String plugin = VBusLoggingPlugin.getInstance().getBundle().getSymbolicName();
      String title = SR.getString(this, "exportToDL2Error.Title");
      String header = SR.getString(this, "exportToDL2Error.Header");
      String message = t.getLocalizedMessage();
      IStatus status = new Status(IStatus.ERROR, plugin, 0, message, t);
      ErrorDialog.openError(null, title, header, status);
      reportLogError(t);
    }
  }

	/**
	 * Exports the current design to a DL2/DL3 device.
	 * 
	 * @param expertMode If true the generated code is additionally written to a local file.
	 * @param viewNr The view number to which the generated code will be exported.
	 * @return The URL of the live image on the device, or null
	 * @throws Exception
	 */
	protected String exportToDl(boolean expertMode, int viewNr) throws Exception {
		Properties props = new Properties();
		try {
			// The device information request decides the device type and firmware build before
			// anything is uploaded.
			URL url = new URL("http://" + exportToDl2HostName + "/cgi-bin/get_resol_device_information");
			URLConnection urlConnection = url.openConnection();

			Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
			List<String> maintenanceModeList = headerFields.get("RESOL-Maintenance-Mode-Active");
			if (maintenanceModeList != null) {
				for (int i = 0; i < maintenanceModeList.size(); i++) {
					String value = maintenanceModeList.get(i);
					// Any header value starting with true aborts the export.
					if (value.startsWith("true")) {
						throw new Exception("VBus.net is currently in maintenance mode, please retry again later.");
					}
				}
			}

			// The body is parsed as Java properties (key=value lines); quotes around values are
			// stripped below.
			props.load(urlConnection.getInputStream());
		} catch (IOException ex) {
			throw new Exception(
					"Unable to retrieve device information from host '"
							+ exportToDl2HostName
							+ "'.\r\nPlease make sure that the host name is specifying a supported RESOL LAN " +
							"device and HTTP access is possible.",
					ex);
		}

		// A value such as "dl2" with quotes becomes dl2 and sets isDl2Device; neither feature ends
		// the export.
		String features = props.getProperty("features", "").replaceAll("\"", "");
		boolean isDl2Device = features.indexOf("dl2") >= 0;
		boolean isDl3Device = features.indexOf("dl3") >= 0;
		if (!isDl2Device && !isDl3Device) {
			throw new Exception("Unable to find neither DL2 nor DL3 feature from host '" + exportToDl2HostName + "'. ");
		}

		// A missing build gives 0, which fails the minimum build check of either device type.
		long build = Long.parseLong(props.getProperty("build", "0").replaceAll("\"", ""));
		boolean isDl3LikeDevice = false;
		if (isDl3Device) {
			if (build < 201111110000L) {
				throw new Exception("DL3 firmware too old, you need at least version 1.1 to use this function");
			}
			isDl3LikeDevice = true;
		}
		// Devices with only DL2 need at least the first build; from the upper build threshold on
		// they get the JavaScript path like DL3.
		if (isDl2Device && !isDl3Device) {
			if (build < 200905010000L) {
				throw new Exception("DL2 firmware too old, you need at least version 1.4 to use this function.");
			}
			if (build >= 201305010000L) {
				isDl3LikeDevice = true;
			}
		}

		// Expert mode also writes the payload to a local file in the working directory:
		// ExportToDL2.js.erb for the JavaScript path, ExportToDL2.svg otherwise, and prints its
		// path.
		if (expertMode) {
			DesignerDocument document = designer.getDocument();
			String backgroundUrl = exportToDl2BackgroundUrl;

			File file = null;
			PrintWriter out = null;
			if (isDl3LikeDevice) {
				file = new File("ExportToDL2.js.erb");
				System.out.println(file.getCanonicalPath());
				out = new PrintWriter(file, "UTF-8");
				exportToDl2Js(out, document, backgroundUrl);
				out.flush();
				out.close();
			} else if (isDl2Device) {
				file = new File("ExportToDL2.svg");
				System.out.println(file.getCanonicalPath());
				out = new PrintWriter(file, "UTF-8");
				outputSvgDocument(out, document, backgroundUrl);
				out.flush();
				out.close();
			}
		}

		DesignerDocument document = designer.getDocument();
		String backgroundUrl;
		// Background source: 1 uploads the image over FTP to the device, 2 uses the free URL text,
		// 3 embeds the image as a data URI, and any other value means none.
		if (exportToDl2BackgroundType == 1) {
			// Upload background image to DL2 FTP folder
			try {

				File imageFile = new File(document.getBackgroundImageFilename());
				FileInputStream is = new FileInputStream(imageFile);
				URL url = new URL(
						"ftp://ftp:" + exportToDl2FtpPassword + "@" + exportToDl2HostName + "/" + imageFile.getName());
				OutputStream os = url.openConnection().getOutputStream();
				byte[] buffer = new byte[10240];
				int length;
				while ((length = is.read(buffer)) >= 0) {
					os.write(buffer, 0, length);
				}
				os.flush();
				os.close();
				is.close();

				// The page points at the uploaded copy through the device's /ftp/ path.
				backgroundUrl = "/ftp/" + imageFile.getName();
			} catch (Exception ex) {
				throw new Exception("Unable to upload background image to DL2 FTP server: "
						+ ex.getLocalizedMessage(), ex);
			}
		} else if (exportToDl2BackgroundType == 2) {
			// Use URL from freetext
			backgroundUrl = exportToDl2BackgroundUrl;
		} else if (exportToDl2BackgroundType == 3) {
			// Embed as data URI
			String imageFileName = document.getBackgroundImageFilename();
			if (imageFileName != null) {
				File imageFile = new File(imageFileName);

				String mimeType;
				{
					// Lower-casing with Locale.ENGLISH lets .PNG match; other extensions, .jpeg
					// included, abort the export.
					String name = imageFile.getName().toLowerCase(Locale.ENGLISH);
					if (name.endsWith(".png")) {
						mimeType = "image/png";
					} else if (name.endsWith(".jpg")) {
						mimeType = "image/jpeg";
					} else if (name.endsWith(".gif")) {
						mimeType = "image/gif";
					} else {
						throw new Exception("Unable to determine MIME type for image file.");
					}
				}

				FileInputStream is = new FileInputStream(imageFile);
				// The array has the file's size, and one read must fill it or the export aborts.
				byte[] buffer = new byte[(int) imageFile.length()];
				if (is.read(buffer) != imageFile.length()) {
					throw new Exception("Unable to read image file completly.");
				}
				is.close();

				String base64Data = Base64.encodeToString(buffer, false);
				// A PNG becomes data:image/png;base64, followed by the base64 text, so the page
				// needs no separate image request.
				backgroundUrl = "data:" + mimeType + ";base64," + base64Data;
			} else {
				backgroundUrl = "";
			}
		} else {
			// No background image or URL is set
			backgroundUrl = "";
		}

		String imageUrl = null;

		if (isDl2Device || isDl3Device) {
			// Build request with file content
			String boundary = String.format("------------------------%s", Long.toString(System.currentTimeMillis()));
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			URL url;
			// The JavaScript path needs three requests: create the view, reset it to the blank
			// template, then upload the script. Each multipart body repeats the user and password
			// as form fields, and performHttpRequest also sends them as Basic auth.
			if (isDl3LikeDevice) {
				// Create view
				String viewNrString = String.format("%02d", viewNr);

				dos.writeBytes("--" + boundary + "\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"sessionAuthUsername\"\r\n\r\n"
						+ exportToDl2UserName + "\r\n");

				dos.writeBytes("--" + boundary + "\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"sessionAuthPassword\"\r\n\r\n"
						+ exportToDl2Password + "\r\n");

				dos.writeBytes("--" + boundary + "\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"viewId\"\r\n\r\n" + viewNrString + "\r\n");

				dos.writeBytes("--" + boundary + "\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"viewName\"\r\n\r\nLive Data Image (View "
						+ viewNrString + ")\r\n");

				dos.writeBytes("--" + boundary + "--\r\n");

				dos.flush();
				dos.close();

				byte[] buffer = os.toByteArray();
				url = new URL("http://" + exportToDl2HostName + "/dlx/customize/create");

				try {
					performHttpRequest(boundary, buffer, url);

					os = new ByteArrayOutputStream();
					dos = new DataOutputStream(os);

					dos.writeBytes("--" + boundary + "\r\n");
					dos.writeBytes("Content-Disposition: form-data; name=\"sessionAuthUsername\"\r\n\r\n"
							+ exportToDl2UserName + "\r\n");

					dos.writeBytes("--" + boundary + "\r\n");
					dos.writeBytes("Content-Disposition: form-data; name=\"sessionAuthPassword\"\r\n\r\n"
							+ exportToDl2Password + "\r\n");

					dos.writeBytes("--" + boundary + "\r\n");
					dos.writeBytes("Content-Disposition: form-data; name=\"viewName\"\r\n\r\nLive Data Image (View "
							+ viewNrString + ")\r\n");

					dos.writeBytes("--" + boundary + "\r\n");
					dos.writeBytes("Content-Disposition: form-data; name=\"viewTemplate\"\r\n\r\nblank\r\n");

					dos.writeBytes("--" + boundary + "--\r\n");

					buffer = os.toByteArray();
					url = new URL("http://" + exportToDl2HostName + "/dlx/customize/update/" + viewNrString);

					performHttpRequest(boundary, buffer, url);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				os = new ByteArrayOutputStream();
				dos = new DataOutputStream(os);
				dos.writeBytes("--" + boundary + "\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"sessionAuthUsername\"\r\n\r\n"
						+ exportToDl2UserName + "\r\n");

				dos.writeBytes("--" + boundary + "\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"sessionAuthPassword\"\r\n\r\n"
						+ exportToDl2Password + "\r\n");

				dos.writeBytes("--" + boundary + "\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"content\"; filename=\"view_image.js\"\r\n"
						+ "Content-Type: application/x-javascript\r\n\r\n");

				url = new URL("http://" + exportToDl2HostName + "/dlx/customize/upload/" + viewNrString);
				imageUrl = "http://" + exportToDl2HostName + "/dlx/live/view/" + viewNrString;
			} else {
				dos.writeBytes("--" + boundary + "\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"page\"\r\n\r\nviews/live_data.svg.erb\r\n");
				dos.writeBytes("--" + boundary + "\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"file\"\r\n"
						+ "Content-Type: text/plain\r\n\r\n");

				url = new URL("http://" + exportToDl2HostName + "/dl2/customize/upload");
				imageUrl = "http://" + exportToDl2HostName + "/dl2/live/data.svg";
			}

			// Marks where the generated content starts in the body, so only that part is echoed
			// below.
			int headerSize = dos.size();

			// Closing this writer also closes dos and os, but closing a ByteArrayOutputStream has
			// no effect, so the closing boundary can still be appended.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(dos, "UTF-8"));
			if (isDl3LikeDevice) {
				exportToDl2Js(out, document, backgroundUrl);
			} else {
				outputSvgDocument(out, document, backgroundUrl);
			}
			out.flush();
			out.close();

			// The leading CRLF ends the file part before the final boundary.
			dos.writeBytes("\r\n--" + boundary + "--\r\n");
			dos.flush();
			dos.close();

			byte[] buffer = os.toByteArray();
			// Echoes the generated script or SVG, without the multipart header, to standard
			// output.
			System.out.write(buffer, headerSize, buffer.length - headerSize);

			performHttpRequest(boundary, buffer, url);
		}
		return imageUrl;
	}

	/**
	 * Performs an HTTP request using POST.
	 * 
	 * @param boundary The boundary string
	 * @param buffer The request buffer
	 * @param url The URL
	 * @throws IOException
	 * @throws ProtocolException
	 */
	private void performHttpRequest(String boundary, byte[] buffer, URL url) throws IOException,
			ProtocolException {
		// Sends the same user and password as Basic auth; getBytes uses the platform's default
		// charset.
		String credentials = exportToDl2UserName + ":" + exportToDl2Password;
		String encCredentials = XmlSerializerNode.encodeBase64(credentials.getBytes());
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Redirects are not followed, so a redirect answer is treated as the final answer.
		conn.setInstanceFollowRedirects(false);
		conn.setRequestMethod("POST");
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		conn.setRequestProperty("Content-Length", Integer.toString(buffer.length));
		conn.setRequestProperty("Authorization", "Basic " + encCredentials);
		OutputStream connOs = conn.getOutputStream();
		connOs.write(buffer);
		connOs.flush();
		connOs.close();
		// HttpURLConnection throws an IOException here for status 400 and above, which ends the
		// export with an error; otherwise the body is read and discarded.
		InputStream connIs = conn.getInputStream();
		byte[] rdBuffer = new byte[10240];
		while (connIs.read(rdBuffer) >= 0) {
		}
	}

	/**
	 * Writes the document as an SVG ERB template to the specified PrintWriter.
	 * 
	 * @param out The PrintWriter
	 * @param document The DesignerDocument
	 * @param backgroundUrl The URL of the background image
	 */
	private void outputSvgDocument(PrintWriter out, DesignerDocument document, String backgroundUrl) {
		// The SVG is an ERB template; the headerset variable it defines is read by timestamp
		// fields. The background is an image when a URL is given, otherwise a rectangle filled
		// with the document's background color.
		int width = document.getWidth();
		int height = document.getHeight();
		out.println("<?xml version='1.0' encoding='utf-8' standalone='no'?>");
		out.println("<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">");
		out.println("<svg width='" + width + "' height='" + height +
				"' version='1.1' xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink'>");
		out.println("<% headerset = (@packets[:headersets][0] || {}) %>");
		if (backgroundUrl != null && backgroundUrl.length() > 0) {
			out.println("\t<image x='0' y='0' width='" + width + "' height='" + height +
					"' xlink:href='" + escapeXml(backgroundUrl) + "' />");
		} else {
			String colorString = getColorString(document.getBackgroundColor());
			out.println("\t<rect x='0' y='0' width='" + width + "' height='" + height + "' stroke='" + colorString +
					"' fill='" + colorString + "' />");
		}
		outputErbGroup(out, "\t", document.getChildren());
		out.println("</svg>");
		out.flush();
	}

	/**
	 * Converts a SWT RGB color to a SVG color.
	 * 
	 * @param color The SWT color
	 * @return The SVG color
	 */
	private String getColorString(Color color) {
		// Two upper-case hex digits per channel: RGB 255, 128, 0 gives #FF8000.
		return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Escapes XML special characters of a plain text value.
	 * 
	 * @param s The plain text
	 * @return The escaped text
	 */
	private static String escapeXml(String s) {
		// Returns null for null; otherwise replaces the five XML special characters, so a<b
		// becomes a&lt;b.
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '\'': sb.append("&apos;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	/**
	 * Exports a group of nodes
	 * 
	 * @param out The PrintWriter to used
	 * @param indent The indention to used
	 * @param children The list of children to export
	 */
	private void outputErbGroup(PrintWriter out, String indent, ArrayList<DesignerNode> children) {
		// Writes each node: plain text as escaped SVG text, VBus fields as ERB lookups, and groups
		// as nested <g> elements with one more tab of indent.
		for (int i = 0; i < children.size(); ++i) {
			DesignerNode child = children.get(i);
			if (child instanceof DesignerText) {
				DesignerText text = (DesignerText) child;
				int x = text.getX();
				int y = text.getY();
				String colorString = getColorString(text.getTextColor());

				String textString;
				if (child instanceof DesignerVBusField) {
					DesignerVBusField field = (DesignerVBusField) child;
					int source = field.getSource();
					int destination = field.getDestination();
					int command = field.getCommand();
					int fieldId = field.getFieldId();

					int fieldOffset = 0;
					int fieldSize = 0;
					int fieldMask = 0;
					// Finds the field spec by id and, when it has sub-fields, uses the first of
					// them. Size is in whole bytes, (bits + 7) / 8: 1 bit gives 1, 9 bits give 2,
					// 16 bits give 2. Only 1-bit fields get a mask, e.g. bit position 3 gives 8;
					// an unknown packet or id leaves all three at 0.
					if (field.getType() == DesignerVBusField.FIELDTYPE_FIELD) {
						VBusSpecification spec = field.getVBus().getSpecification();
						VBusSpecification.Packet packetSpec = spec.getPacket(destination, source, command);
						if (packetSpec != null) {
							VBusSpecification.Field[] fieldSpecs = packetSpec.getFields();
							for (int j = 0; j < fieldSpecs.length; ++j) {
								VBusSpecification.Field fieldSpec = fieldSpecs[j];
								if (fieldSpec.getId() == fieldId) {
									VBusSpecification.Field refFieldSpec = fieldSpec;
									if (refFieldSpec.getFields().length > 0) {
										refFieldSpec = refFieldSpec.getFields()[0];
									}
									fieldOffset = refFieldSpec.getOffset();
									fieldSize = (refFieldSpec.getBitSize() + 7) / 8;
									if (refFieldSpec.getBitSize() == 1) {
										fieldMask = (1 << refFieldSpec.getBitPos());
									} else {
										fieldMask = 0;
									}
									break;
								}
							}
						}
						// %% prints a literal % for the ERB tags. Destination 0x0010, source
						// 0x7E11, command 0x0100, offset 4, size 2 and mask 0 give the key
						// 0010_7E11_0100_004_2_0.
						textString = String.format("<%%= @field_value_map[\"%04X_%04X_%04X_%03d_%d_%d\"] %%>",
								destination,
								source,
								command,
								fieldOffset,
								fieldSize,
								fieldMask);
					} else if (field.getType() == DesignerVBusField.FIELDTYPE_TIMESTAMP) {
						// The format has no specifiers, so the extra arguments are ignored.
						textString = String.format("<%%= Time.at(headerset[:timestamp] || 0) %%>",
								destination,
								source,
								command,
								fieldOffset,
								fieldSize,
								fieldMask);
					} else {
						// Any other field type aborts the whole export.
						throw new RuntimeException();
					}
					out.println(indent + "<!-- VBus: " + escapeXml(field.getTooltipText()) + ", "
							+ escapeXml(field.getText()) + " -->");
				} else {
					textString = escapeXml(text.getText());
				}

				// Only the first FontData is used. Font size is height * 14 / 10, so 10 gives 14,
				// and y moves down by the font height so the baseline sits one font height below
				// the node's y.
				FontData fd = text.getFont().getFontData()[0];
				String fontFamily = escapeXml(fd.getName());
				int fontSize = fd.getHeight() * 14 / 10;
				y += fd.getHeight();

				out.println(indent + "<text x='" + x + "' y='" + y +
						"' font-family='" + fontFamily + "' font-size='" + fontSize + "' fill='" + colorString + "'>" +
						textString +
						"</text>");
			} else if (child instanceof DesignerGroup) {
				out.println(indent + "<g>");
				outputErbGroup(out, indent + "\t", ((DesignerGroup) child).getChildren());
				out.println(indent + "</g>");
			} else {
				out.println(indent + "<!-- Unhandled node " + child + " -->");
			}
			// A blank line after each node keeps the template readable.
			out.println();
		}
	}

	// Maps a VBus unit to the unit code used by the DLx JavaScript
	private String getDl3UnitCode(Unit unit) {
		String unitCode;
		switch (unit) {
		case CELSIUS:
			unitCode = "DegreesCelsius";
			break;
		case FAHRENHEIT:
			unitCode = "DegreesFahrenheit";
			break;
		case TREAT_CELSIUS_AS_FAHRENHEIT:
			unitCode = "__TreatDegreesCelsiusAsDegressFahrenheit";
			break;
		case WATT_HOURS:
			unitCode = "WattHours";
			break;
		case KILOWATT_HOURS:
			unitCode = "KilowattHours";
			break;
		case MEGAWATT_HOURS:
			unitCode = "MegawattHours";
			break;
		case BTU:
			unitCode = "Btus";
			break;
		case MBTU:
			unitCode = "KiloBtus";
			break;
		case MMBTU:
			unitCode = "MegaBtus";
			break;
		case OIL_GRAMS_CO2:
			unitCode = "GramsCO2Oil";
			break;
		case OIL_KILOGRAMS_CO2:
			unitCode = "KilogramsCO2Oil";
			break;
		case OIL_TONS_CO2:
			unitCode = "TonsCO2Oil";
			break;
		case GAS_GRAMS_CO2:
			unitCode = "GramsCO2Gas";
			break;
		case GAS_KILOGRAMS_CO2:
			unitCode = "KilogramsCO2Gas";
			break;
		case GAS_TONS_CO2:
			unitCode = "TonsCO2Gas";
			break;
		case LITERS_PER_MINUTE:
			unitCode = "LitersPerMinute";
			break;
		case LITERS_PER_HOUR:
			unitCode = "LitersPerHour";
			break;
		case CUBIC_METERS_PER_HOUR:
			unitCode = "CubicMetersPerHour";
			break;
		case GALLONS_PER_MINUTE:
			unitCode = "GallonsPerMinute";
			break;
		case GALLONS_PER_HOUR:
			unitCode = "GallonsPerHour";
			break;
		case BARS:
			unitCode = "Bars";
			break;
		case POUNDS_FORCE_PER_SQUARE_INCH:
			unitCode = "PoundsForcePerSquareInch";
			break;
		// Units not listed become __ followed by the enum name.
		default:
			unitCode = "__" + unit.toString();
			break;
		}
		return unitCode;
	}

	/**
	 * Writes the script that the device runs: preferred units and precision, a value conversion
	 * function, a helper that removes channel prefixes, and renderLiveData, which draws the
	 * document with Raphael. The same output goes into the upload body or into the expert-mode
	 * file.
	 */
	protected void exportToDl2Js(PrintWriter out, DesignerDocument document, String backgroundUrl) throws Exception {
		VBusSpecification specification = document.getDesigner().getVBus().getSpecification();

		int width = document.getWidth();
		int height = document.getHeight();

		out.println("RESOL.DLx.preferredUnits = {");
		out.println("\t\"temperature\" : \"" + getDl3UnitCode(specification.getPreferredTemperatureUnit()) + "\",");
		out.println("\t\"heat\" : \"" + getDl3UnitCode(specification.getPreferredHeatUnit()) + "\",");
		out.println("\t\"flow\" : \"" + getDl3UnitCode(specification.getPreferredFlowUnit()) + "\",");
		out.println("\t\"pressure\" : \"" + getDl3UnitCode(specification.getPreferredPressureUnit()) + "\"");
		out.println("};");
		out.println();

		// Decimal places: temperature 1, heat 0, flow 0, pressure 1.
		out.println("RESOL.DLx.preferredPrecision = {");
		out.println("\t\"temperature\" : 1,");
		out.println("\t\"heat\" : 0,");
		out.println("\t\"flow\" : 0,");
		out.println("\t\"pressure\" : 1");
		out.println("};");
		out.println();

		out.println("RESOL.DLx.unknownFieldValue = 'N/A';");
		out.println();

		out.println("RESOL.DLx.convertValue = function(extFieldValue) {");
		out.println("\tvar result;");
		out.println("\tif (!extFieldValue) {");
		out.println("\t\treturn RESOL.DLx.unknownFieldValue;");
		out.println("\t}");
		out.println("\tswitch (extFieldValue.unitCode) {");
		out.println("\tcase \"DegreesCelsius\":");
		out.println("\tcase \"DegreesFahrenheit\":");
		out.println("\t\tresult = RESOL.DLx.convertTemperature(extFieldValue, RESOL.DLx.preferredUnits.temperature, RESOL.DLx.preferredPrecision.temperature);");
		out.println("\t\tbreak;");
		out.println("\tcase \"WattHours\":");
		out.println("\tcase \"KilowattHours\":");
		out.println("\tcase \"MegawattHours\":");
		out.println("\tcase \"Btus\":");
		out.println("\t\tresult = RESOL.DLx.convertHeat(extFieldValue, RESOL.DLx.preferredUnits.heat, RESOL.DLx.preferredPrecision.heat);");
		out.println("\t\tbreak;");
		out.println("\tcase \"LitersPerHour\":");
		out.println("\tcase \"LitersPerMinute\":");
		out.println("\tcase \"CubicMetersPerHour\":");
		out.println("\t\tresult = RESOL.DLx.convertFlow(extFieldValue, RESOL.DLx.preferredUnits.flow, RESOL.DLx.preferredPrecision.flow);");
		out.println("\t\tbreak;");
		out.println("\tcase \"Bars\":");
		out.println("\tcase \"PoundsForcePerSquareInch\":");
		// Pressure is converted only where the device defines a conversion function; otherwise the
		// raw value and unit are shown.
		out.println("\t\tif (typeof RESOL.DLx.convertPressure === 'function') {");
		out.println("\t\t\tresult = RESOL.DLx.convertPressure(extFieldValue, RESOL.DLx.preferredUnits.pressure, RESOL.DLx.preferredPrecision.pressure);");
		out.println("\t\t} else {");
		out.println("\t\t\tresult = extFieldValue.value + extFieldValue.unit;");
		out.println("\t\t}");
		out.println("\t\tbreak;");
		out.println("\tdefault:");
		out.println("\t\tresult = extFieldValue.value + extFieldValue.unit;");
		out.println("\t\tbreak;");
		out.println("\t}");
		out.println("\treturn result;");
		out.println("};");
		out.println();

		// The generated helper sorts the keys and also stores each value under its key minus the
		// first three characters, where the first sorted key wins. 00_0010_... and 01_0010_...
		// both map to 0010_..., and the 00_ entry is kept.
		out.println("RESOL.DLx.removeChannelFromExtFieldValueMap = function(extFieldValueMap) {");
		out.println("    var keysWithChannel = [];");
		out.println("    for (var keyWithChannel in extFieldValueMap) {");
		out.println("        if (extFieldValueMap.hasOwnProperty(keyWithChannel)) {");
		out.println("            keysWithChannel.push(keyWithChannel);");
		out.println("        }");
		out.println("    }");
		out.println("");
		out.println("    keysWithChannel = keysWithChannel.sort();");
		out.println("");
		out.println("    var result = {};");
		out.println("");
		out.println("    for (var i = 0; i < keysWithChannel.length; i++) {");
		out.println("        var keyWithChannel = keysWithChannel [i];");
		out.println("        var keyWithoutChannel = keyWithChannel.substring(3);");
		out.println("");
		out.println("        var extFieldValue = extFieldValueMap [keyWithChannel];");
		out.println("");
		out.println("        result [keyWithChannel] = extFieldValue;");
		out.println("        if (!result.hasOwnProperty(keyWithoutChannel)) {");
		out.println("            result [keyWithoutChannel] = extFieldValue;");
		out.println("        }");
		out.println("    }");
		out.println("");
		out.println("    return result;");
		out.println("};");
		out.println();

		out.println("RESOL.DLx.renderLiveData = function(element, data, packets, fieldValueMap) {");
		out.println("\tvar extFieldValueMap = RESOL.DLx.removeChannelFromExtFieldValueMap(RESOL.DLx.convertDownloadedLiveDataToExtFieldValueMap(data));");
		// The timestamp is in seconds and is multiplied to ms; missing data gives 0.
		out.println("\tvar headersetTimestamp = ((((data || {}).headersets || []) [0] || {}).timestamp || 0) * 1000;");
		// The canvas takes the document's width and height; sets and s serve the group push and
		// pop emitted by outputGroupJs.
		out.println("\tvar r = Raphael($(element) [0], " + width + ", " + height + "), sets = [], s, c;");
		if (backgroundUrl != null && backgroundUrl.length() > 0) {
			// The URL or data URI is put inside a double-quoted JavaScript string.
			out.println("\tr.image(\"" + backgroundUrl + "\", 0, 0, " + width + ", " + height + ");");
		} else {
			String colorString = getColorString(document.getBackgroundColor());
			out.println("\tr.rect(0, 0, " + width + ", " + height + ").attr({ stroke: \"" + colorString + "\", fill: \"" + colorString + "\"});");
		}
		outputGroupJs(out, "\t", document.getChildren());
		// Removes the previously drawn canvas so repeated renders do not stack.
		out.println("\tif (RESOL.DLx.currentRaphaelCanvas) {");
		out.println("\t\tRESOL.DLx.currentRaphaelCanvas.remove();");
		out.println("\t\tRESOL.DLx.currentRaphaelCanvas = null;");
		out.println("\t}");
		out.println("\tRESOL.DLx.currentRaphaelCanvas = r;");
		out.println("};");
		out.flush();
	}

	/**
	 * Same walk as outputErbGroup, but it emits Raphael text calls, and field keys can carry a
	 * channel prefix and the spec's field id string.
	 */
	private void outputGroupJs(PrintWriter out, String indent, ArrayList<DesignerNode> children) {
		for (int i = 0; i < children.size(); i++) {
			DesignerNode child = children.get(i);
			if (child instanceof DesignerText) {
				DesignerText text = (DesignerText) child;
				int x = text.getX();
				int y = text.getY();
				String textString;
				String colorString = getColorString(text.getTextColor());
				if (child instanceof DesignerVBusField) {
					DesignerVBusField field = (DesignerVBusField) child;
					int source = field.getSource();
					int destination = field.getDestination();
					int command = field.getCommand();
					int fieldId = field.getFieldId();
					int fieldOffset = 0;
					int fieldSize = 0;
					int fieldMask = 0;
					int channel = field.getChannel();
					// A packet field or the headerset time; any other type throws.
					if (field.getType() == DesignerVBusField.FIELDTYPE_FIELD) {
						VBusSpecification spec = field.getVBus().getSpecification();
						VBusSpecification.Packet packetSpec = spec.getPacket(destination, source, command);
						String fieldIdString = null;
						if (packetSpec != null) {
							VBusSpecification.Field[] fieldSpecs = packetSpec.getFields();
							for (int j = 0; j < fieldSpecs.length; j++) {
								VBusSpecification.Field fieldSpec = fieldSpecs[j];
								if (fieldSpec.getId() == fieldId) {
									fieldIdString = fieldSpec.getFieldIdString();
									VBusSpecification.Field refFieldSpec = fieldSpec;
									if (refFieldSpec.getFields().length > 0) {
										refFieldSpec = refFieldSpec.getFields()[0];
									}
									fieldOffset = refFieldSpec.getOffset();
									fieldSize = (refFieldSpec.getBitSize() + 7) / 8;
									if (refFieldSpec.getBitSize() == 1) {
										fieldMask = 1 << refFieldSpec.getBitPos();
									} else {
										fieldMask = 0;
									}
									break;
								}
							}
						}
						StringBuilder sb = new StringBuilder();
						// A channel above 0 adds a two-digit hex prefix: channel 1 gives
						// 01_0010_7E11_0100_ plus the id. Channel 0 has no prefix and, through the
						// removing helper, reads the lowest channel's value.
						if (channel > 0) {
							sb.append(String.format("%02X_", channel));
						}
						sb.append(String.format("%04X_%04X_%04X_", destination, source, command));
						if (fieldIdString != null) {
							sb.append(fieldIdString);
						} else {
							// Without an id string from the spec, the key ends like the ERB form,
							// for example 004_2_0.
							sb.append(String.format("%03d_%d_%d", fieldOffset, fieldSize, fieldMask));
						}
						textString = String.format("RESOL.DLx.convertValue(extFieldValueMap[\"%s\"])", sb);
					} else if (field.getType() == DesignerVBusField.FIELDTYPE_TIMESTAMP) {
						textString = String.format("new Date(headersetTimestamp)", destination, source, command, fieldOffset, fieldSize, fieldMask);
					} else {
						throw new RuntimeException();
					}
					out.println(indent + "// --- VBus: " + field.getTooltipText() + ", " + field.getText() + " ---");
				} else {
					// Plain text is JSON-escaped and quoted so it is a valid JavaScript string.
					textString = "\"" + JSONValue.escape(text.getText()) + "\"";
				}
				FontData fd = text.getFont().getFontData()[0];
				String fontFamily = fd.getName();
				int fontSize = fd.getHeight() * 14 / 10;
				y += fd.getHeight();
				out.println(indent + "r.text(" + x + ", " + y + ", " + textString + ").attr({\"font-family\": \"" + fontFamily + "\", \"font-size\": " + fontSize
						+ ", fill: \"" + colorString + "\", \"text-anchor\": \"start\"});");
			} else if (child instanceof DesignerGroup) {
				// Groups draw nothing themselves; their children are written inline with one more
				// tab of indent, between a push and a pop of s.
				out.println(indent + "sets.push(s);");
				outputGroupJs(out, indent + "\t", ((DesignerGroup) child).getChildren());
				out.println(indent + "s = sets.pop();");
			} else {
				out.println(indent + "// --- Unhandled node " + child + " ---");
			}
			out.println();
		}
	}

	/**
	 * The dialog writes the upload settings in okPressed; resetting the latch lets the next upload
	 * failure be logged.
	 */
	void uploadButtonSelected() {
		try {
			new UploadConfigDialog(null).open();
			resetLogError();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	void resetUploadGraphicsError() {
		uploadingGraphicsFailed = false;
	}

	/**
	 * Renders the designer to an image and encodes it as the chosen type; a type other than 1 to 3
	 * leaves the buffer empty. Any exception hands null to uploadGraphicsInternal, which shows it
	 * as an error. The finally block clears the busy flag on every path.
	 */
	void uploadGraphics() {
		try {
			synchronized (uploadGraphicsMutex) {
				if (isUploadingGraphics) {
					return;
				}
				isUploadingGraphics = true;
			}
			final ByteArrayOutputStream os = new ByteArrayOutputStream();
			Image image = designer.createImage();
			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData [] { image.getImageData() };
			if (uploadImageType == 1) {
				loader.save(os, SWT.IMAGE_JPEG);
			} else if (uploadImageType == 2) {
				loader.save(os, SWT.IMAGE_BMP);
			} else if (uploadImageType == 3) {
				loader.save(os, SWT.IMAGE_PNG);
			}
			image.dispose();
			final byte[] imageBuffer = os.toByteArray();
			new Thread() {
				@Override
				public void run() {
					uploadGraphicsInternal(imageBuffer);
				}
			}.run();
		} catch (Exception e) {
			uploadGraphicsInternal(null);
		} finally {
			synchronized (uploadGraphicsMutex) {
				isUploadingGraphics = false;
			}
		}
	}

	/**
	 * Type 1 writes to name~ first, deletes the old file and renames, so the target is replaced
	 * only after the new content is complete. Type 2 writes through an FTP URL connection, and
	 * type 0 writes nothing. The first failure shows a dialog through asyncExec and goes to the
	 * error latch; later ones are dropped until the flag is reset.
	 */
	void uploadGraphicsInternal(byte[] imageBuffer) {
		try {
			if (imageBuffer == null) {
				throw new NullPointerException("Unable to export to this image type.");
			}

			String urlText = getUrl(uploadType, uploadPrefix, uploadTimestamp, uploadLocalDirectory, uploadFtpServer, uploadFtpUser, uploadFtpPassword, uploadFtpDirectory, uploadImageType);

			OutputStream os;
			if (uploadType == 1) {
				os = new FileOutputStream(urlText + "~");
			} else if (uploadType == 2) {
				URL url = new URL(urlText);
				URLConnection con = url.openConnection();
				os = con.getOutputStream();
			} else {
				os = null;
			}

			if (os != null) {
				os.write(imageBuffer);
				os.flush();
				os.close();
			}

			if (uploadType == 1) {
				File file = new File(urlText);
				file.delete();
				new File(urlText + "~").renameTo(file);
			}
		} catch (final Throwable t) {
			if (!uploadingGraphicsFailed) {
				uploadingGraphicsFailed = true;
				Display.getCurrent().asyncExec(new Runnable() {
					@Override
					public void run() {
						try {
							String plugin = VBusLoggingPlugin.getInstance().getBundle().getSymbolicName();
							String title = SR.getString(this, "uploadError.Title");
							String header = SR.getString(this, "uploadError.Header");
							String message = t.getLocalizedMessage();
							IStatus status = new Status(IStatus.ERROR, plugin, IStatus.OK, message, t);
							ErrorDialog.openError(null, title, header, status);
						} catch (Throwable t2) {
							reportLogError(t2);
						} finally {
							reportLogError(t);
						}
					}
				});
			}
		}
	}

	String getUrl(int uploadType, String uploadPrefix, boolean uploadTimestamp, String uploadLocalDirectory, String uploadFtpServer, String uploadFtpUser, String uploadFtpPassword,
			String uploadFtpDirectory, int uploadImageType) {
		String fileName = uploadPrefix;

		if (uploadTimestamp) {
			fileName += dateFormat.format(new Date());
		}

		if (uploadImageType == 1) {
			fileName += ".jpg";
		} else if (uploadImageType == 2) {
			fileName += ".bmp";
		} else if (uploadImageType == 3) {
			fileName += ".png";
		}

		String url;
		if (uploadType == 1) {
			url = new File(uploadLocalDirectory, fileName).getAbsolutePath();
		} else if (uploadType == 2) {
			url = "ftp://" + uploadFtpUser + ":" + uploadFtpPassword + "@" + uploadFtpServer + uploadFtpDirectory + "/" + fileName;
		} else {
			url = null;
		}

		return url;
	}

	/**
	 * Chooses the opener by the os.name prefix; any other system does nothing. Errors appear in a
	 * Swing message dialog.
	 */
	void openSelectedDevice(final String url) {
		try {
			int os;
			String osname = System.getProperty("os.name");
			if (osname.startsWith("Windows"))
				os = WINDOWS;
			else if (osname.startsWith("Mac OS X"))
				os = MACOSX;
			else
				os = UNSUPPORTED;
			if (os == WINDOWS) {
				openDeviceOnWindows(url);
			} else if (os == MACOSX) {
				openDeviceOnMacOSX(url);
			}
		} catch (Throwable t) {
			reportException(t);
		}
	}

	void openDeviceOnWindows(String url) throws Exception {
		// Runtime.exec(String) splits the command at whitespace, so the URL travels as the last
		// token.
		String command = "rundll32 url.dll,FileProtocolHandler " + url;
		Runtime.getRuntime().exec(command);
	}

	void openDeviceOnMacOSX(String url) throws Exception {
		FileManager.openURL(url);
	}

	/**
	 * Shows the message on the Swing event thread through invokeLater, independent of the SWT
	 * display thread.
	 */
	static void reportException(final Throwable t) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JOptionPane.showMessageDialog(null, t.getLocalizedMessage(), SR.getString(this, "ContentPanel.error"), JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	/**
	 * Sets the title and adds an empty content area below the title.
	 */
	class ChannelSelectionDialog extends TitleAreaDialog {

		public ChannelSelectionDialog(Shell parentShell) {
			super(parentShell);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite child = (Composite) super.createDialogArea(parent);
			setTitle(SR.getString(this, "dialogChannelSelect.Title"));
			Composite content = new Composite(child, SWT.NONE);
			content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			return child;
		}
	}

	/**
	 * Collects the input directory or files, the output file, the input type and the start date;
	 * the caller reads these fields after OK. With useDl2Dir a directory of *_packets.vbus files
	 * is chosen, and there are no type or date controls.
	 */
	class ConvertProtocolToTextDialog extends TitleAreaDialog {

		Text txtInputFileName;
		Text txtOutputFileName;
		Combo cmbInputFileType;
		SWTCalendar cal;
		Combo cmbHour;
		Label lblTimeSep;
		Combo cmbMinute;
		boolean useDl2Dir;
		String inputFilePath;
		String[] inputFileNames;
		String outputFileName;
		int inputFileType;
		Date inputFileDate;

		ConvertProtocolToTextDialog(Shell parent, boolean useDl2Dir) {
			super(parent);
			this.useDl2Dir = useDl2Dir;
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			setTitle(SR.getString(this, "dlgProtocolToText.Title"));
			Composite content = new Composite(parent, SWT.NONE);
			content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			content.setLayout(new GridLayout(3, false));

			Label lblInputFileName = new Label(content, SWT.NONE);
			lblInputFileName.setText(SR.getString(this, "lblInputFileName.Text"));
			lblInputFileName.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

			txtInputFileName = new Text(content, SWT.BORDER | SWT.READ_ONLY);
			txtInputFileName.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

			Button btnInputFileName = new Button(content, SWT.NONE);
			btnInputFileName.setText(SR.getString(this, "btnInputFileName.Text"));
			btnInputFileName.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

			// The type and date controls exist only without useDl2Dir; every method that uses them
			// checks the same flag first.
			if (!useDl2Dir) {
				Label lblInputFileType = new Label(content, SWT.NONE);
				lblInputFileType.setText(SR.getString(this, "lblInputFileType.Text"));
				lblInputFileType.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

				cmbInputFileType = new Combo(content, SWT.READ_ONLY);
				cmbInputFileType.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1));
			}

			Label sepInputFileName = new Label(content, SWT.SEPARATOR | SWT.HORIZONTAL);
			sepInputFileName.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 3, 1));

			Label lblOutputFileName = new Label(content, SWT.NONE);
			lblOutputFileName.setText(SR.getString(this, "lblOutputFileName.Text"));
			lblOutputFileName.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

			txtOutputFileName = new Text(content, SWT.BORDER | SWT.READ_ONLY);
			txtOutputFileName.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

			Button btnOutputFileName = new Button(content, SWT.NONE);
			btnOutputFileName.setText(SR.getString(this, "btnOutputFileName.Text"));
			btnOutputFileName.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

			Label sepOutputFileName = new Label(content, SWT.SEPARATOR | SWT.HORIZONTAL);
			sepOutputFileName.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 3, 1));

			if (!useDl2Dir) {
				Label lblCalendar = new Label(content, SWT.NONE);
				lblCalendar.setText(SR.getString(this, "lblCalendar.Text"));
				lblCalendar.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));

				Composite cmpTimeCorr = new Composite(content, SWT.NONE);
				cmpTimeCorr.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1));
				cmpTimeCorr.setLayout(new GridLayout(4, false));

				cal = new SWTCalendar(cmpTimeCorr, SWT.NONE);
				cal.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 1, 1));

				cmbHour = new Combo(cmpTimeCorr, SWT.READ_ONLY);
				cmbHour.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));

				lblTimeSep = new Label(cmpTimeCorr, SWT.NONE);
				lblTimeSep.setText(":");
				lblTimeSep.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));

				cmbMinute = new Combo(cmpTimeCorr, SWT.READ_ONLY);
				cmbMinute.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));

				cmbInputFileType.add("ServiceCenter-Protokolldaten [*.vbus]");
				cmbInputFileType.add("DL1-Rohdaten [*.raw] (mit Zeitvorgabe)");
				cmbInputFileType.add("DL1-Rohdaten [*.raw] (ohne Zeitvorgabe)");
				// inputFileType is still 0 here, so the first type is preselected.
				cmbInputFileType.select(inputFileType);

				// Zero-padded 00..23 and 00..59, so each item's index equals its value and
				// okPressed can use the index as hour or minute.
				for (int hour = 0; hour < 10; hour++)
					cmbHour.add("0" + hour);
				for (int hour = 10; hour < 24; hour++)
					cmbHour.add(Integer.toString(hour));
				for (int minute = 0; minute < 10; minute++)
					cmbMinute.add("0" + minute);
				for (int minute = 10; minute < 60; minute++)
					cmbMinute.add(Integer.toString(minute));

				Calendar c = cal.getCalendar();
				// Preselects the calendar's current hour and minute.
				cmbHour.select(c.get(Calendar.HOUR_OF_DAY));
				cmbMinute.select(c.get(Calendar.MINUTE));

				updateInputFileType();
			}

			updateOkButton();

			final Shell shell = getShell();
			btnInputFileName.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (useDl2Dir) {
						DirectoryDialog dirDlg = new DirectoryDialog(shell);
						String result = dirDlg.open();
						if (result != null) {
							inputFilePath = result;

							File dir = new File(result);
							inputFileNames = dir.list(new FilenameFilter() {
								@Override
								public boolean accept(File arg0, String arg1) {
									return arg1.endsWith("_packets.vbus");
								}
							});
							Arrays.sort(inputFileNames);
							txtInputFileName.setText(result);
							updateOkButton();
						}
					} else {
						FileDialog fileDlg = new FileDialog(shell, SWT.OPEN | SWT.MULTI);
						String result = fileDlg.open();
						if (result != null) {
							inputFilePath = fileDlg.getFilterPath();
							// getFileNames returns names relative to the filter path; the copy is
							// sorted so conversion runs in name order.
							inputFileNames = fileDlg.getFileNames().clone();
							Arrays.sort(inputFileNames);
							txtInputFileName.setText(result);
							updateOkButton();
						}
					}
				}
			});

			btnOutputFileName.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					FileDialog fileDlg = new FileDialog(shell, SWT.SAVE);
					fileDlg.setFilterExtensions(new String[] { "*.txt", "*.*" });
					fileDlg.setFilterNames(new String[] { "Text files (*.txt)", "All files (*.*)" });
					String result = fileDlg.open();
					if (result != null) {
						outputFileName = result;
						txtOutputFileName.setText(result);
						updateOkButton();
					}
				}
			});

			if (!useDl2Dir) {
				cmbInputFileType.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						updateInputFileType();
					}
				});
			}

			return content;
		}

		@Override
		protected void okPressed() {
			// Combines the calendar day with the chosen hour and minute and fixes seconds at 30:
			// 14:05 becomes 14:05:30.000. It is computed for every non-directory type, but only
			// type 1 passes it on.
			if (!useDl2Dir) {
				Calendar c = cal.getCalendar();
				c.set(Calendar.HOUR_OF_DAY, cmbHour.getSelectionIndex());
				c.set(Calendar.MINUTE, cmbMinute.getSelectionIndex());
				c.set(Calendar.SECOND, 30);
				c.set(Calendar.MILLISECOND, 0);
				inputFileDate = c.getTime();
			}
			super.okPressed();
		}

		/**
		 * Date and time controls are visible only for type 1, the raw data with a given time.
		 */
		public void updateInputFileType() {
			int index = cmbInputFileType.getSelectionIndex();
			inputFileType = index;
			boolean flag = (index == 1);
			cal.setVisible(flag);
			cmbHour.setVisible(flag);
			lblTimeSep.setVisible(flag);
			cmbMinute.setVisible(flag);
		}

		/**
		 * The OK button exists only after super creates it, so its state is set again here; the
		 * earlier call in createDialogArea finds no button.
		 */
		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			super.createButtonsForButtonBar(parent);
			updateOkButton();
		}

		/**
		 * OK needs both a chosen input and an output file.
		 */
		public void updateOkButton() {
			Button button = getButton(IDialogConstants.OK_ID);
			if (button != null) {
				button.setEnabled(inputFileNames != null && outputFileName != null);
			}
		}

		/**
		 * Background job that reads every input file and counts bytes, packets, sets and gaps.
		 * Each file adds one gap, as does each packet older than the last set's first packet. If
		 * any file fails, the input selection is cleared and an error message is shown on the
		 * display thread.
		 */
		public void updateInputInformation() {
			runJob(false, new Job(SR.getString(this, "updateInputInformation")) {
				long lastTimestamp;
				int byteCount;
				int packetCount;
				int packetSetCount;
				int gapCount;

				@Override
				protected IStatus run(IProgressMonitor monitor) {
					VBusSpecification spec = ServiceCenterPlugin.getInstance().getVBusSpecification();
					VBusProtocol vbus = new VBusProtocol(spec);
					vbus.addEventListener(new VBusEventAdapter() {
						public void receivedPacket(VBusProtocol sender, VBusPacket packet) {
							++packetCount;
							long thisTimestamp = packet.getTimestamp();
							if (lastTimestamp > thisTimestamp)
								++gapCount;
						}

						@Override
						public void receivedPacketSet(final VBusProtocol sender, final VBusPacket[] packetSet) {
							++packetSetCount;
							lastTimestamp = packetSet[0].getTimestamp();
						}
					});
					final Throwable[] ts = new Throwable[1];
					for (int i = 0; i < inputFileNames.length; ++i) {
						String inputFileName = inputFilePath + File.separator + inputFileNames[i];
						++gapCount;
						try {
							byteCount += new File(inputFileName).length();
							vbus.fromLogFile(inputFileName);
						} catch (Throwable t) {
							ts[0] = t;
						}
					}
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							if (ts[0] != null) {
								inputFileNames = null;
								setErrorMessage(SR.getString(this, "errLoadingFile.Text"));
							}
						}
					});
					return Status.OK_STATUS;
				}
			});
		}
	}

	/**
	 * Edits host, user, password and, when isDl3LikeDevice, the view number; the host browse
	 * button stays disabled.
	 */
	class ExportToDl2Dialog extends TitleAreaDialog {

		private boolean isDl3LikeDevice;

		private Text txtDl2HostName;

		private Button btnDl2HostName;

		private Text txtDl2UserName;

		private Text txtDl2Password;

		private Combo cmbViewNr;

		public ExportToDl2Dialog(Shell parent, boolean isDl3LikeDevice) {
			super(parent);
			this.isDl3LikeDevice = isDl3LikeDevice;
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite child = (Composite) super.createDialogArea(parent);
			setTitle(SR.getString(this, "dlgExportToDl2.Title"));
			setMessage(SR.getString(this, "dlgExportToDl2.Subtitle"));

			Composite content = new Composite(child, SWT.NONE);
			content.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
			content.setLayout(new GridLayout(4, false));

			// Host name
			Label lblDl2HostName = new Label(content, SWT.NONE);
			lblDl2HostName.setText(SR.getString(this, "dlgExportToDl2.Dl2HostName.Text"));
			lblDl2HostName.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1));
			txtDl2HostName = new Text(content, SWT.BORDER);
			txtDl2HostName.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
			btnDl2HostName = new Button(content, SWT.NONE);
			btnDl2HostName.setText("...");
			btnDl2HostName.setEnabled(false);
			btnDl2HostName.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));

			// User name
			Label lblDl2UserName = new Label(content, SWT.NONE);
			lblDl2UserName.setText(SR.getString(this, "dlgExportToDl2.Dl2UserName.Text"));
			lblDl2UserName.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1));
			txtDl2UserName = new Text(content, SWT.BORDER);
			txtDl2UserName.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1));

			// Password
			Label lblDl2Password = new Label(content, SWT.NONE);
			lblDl2Password.setText(SR.getString(this, "dlgExportToDl2.Dl2Password.Text"));
			lblDl2Password.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1));
			txtDl2Password = new Text(content, SWT.BORDER|SWT.PASSWORD);
			txtDl2Password.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1));

			// View nr
			if (isDl3LikeDevice) {
				Label lblDl3ViewNr = new Label(content, SWT.NONE);
				lblDl3ViewNr.setText(SR.getString(this, "dlgExportToDl2.Dl3ViewNr.Text"));
				lblDl3ViewNr.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1));
				cmbViewNr = new Combo(content, SWT.BORDER|SWT.READ_ONLY);
				cmbViewNr.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1));
				// Items 00..99, so the index equals the view number; the restore default 99
				// selects the last item.
				for (int i = 0; i < 100; ++i) {
					cmbViewNr.add(String.format("%02d", i));
				}
			}

			Label separator = new Label(content, SWT.HORIZONTAL | SWT.SEPARATOR);
			separator.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 4, 1));

			txtDl2HostName.setText(exportToDl2HostName);
			txtDl2UserName.setText(exportToDl2UserName);
			txtDl2Password.setText(exportToDl2Password);
			if (cmbViewNr != null) {
				cmbViewNr.select(exportToDl2Dl3ViewNr);
			}

			return child;
		}

		/**
		 * Fills one grid cell with a 16-pixel blank label to indent the next control.
		 */
		void addIndent(Composite content) {
			Label lblIndent = new Label(content, SWT.NONE);
			lblIndent.setLayoutData(new GridData(16, 16));
		}

		@Override
		protected void okPressed() {
			// Normalize the entered address to "host" or "host:port"
			String address = txtDl2HostName.getText();
			Pattern pattern = Pattern.compile(
					"^[\\s]*(?:https?://)?"
					+ "((?:(?:[a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*(?:[A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9]))"
					+ "(?::([0-9]+))?"
					+ "(?:[/ ].*)?$");
			Matcher matcher = pattern.matcher(address);
			if (matcher.matches()) {
				address = matcher.group(1);
				if (matcher.group(2) != null) {
					address += ":"+Integer.parseInt(matcher.group(2));
				}
			}

			exportToDl2HostName = address;
			exportToDl2UserName = txtDl2UserName.getText();
			exportToDl2Password = txtDl2Password.getText();
			if (cmbViewNr != null) {
				// Without the view combo the view number becomes 0.
				exportToDl2Dl3ViewNr = cmbViewNr.getSelectionIndex();
			} else {
				exportToDl2Dl3ViewNr = 0;
			}
			exportToDl2BackgroundType = 3;
			super.okPressed();
		}

	}

	/**
	 * Edits the upload settings with a live preview of the target built by getUrl; the view's
	 * fields change only in okPressed.
	 */
	class UploadConfigDialog extends TitleAreaDialog {

		private Text txtPrefix;

		private Button chkTimestamp;

		private Button radLocal;

		private Text txtLocalDirectory;

		private Button btnLocalDirectory;

		private Button radFtp;

		private Text txtServer;

		private Text txtUser;

		private Text txtPassword;

		private Text txtFtpDirectory;

		private Text txtUrl;

		private Combo cmbImageType;

		public UploadConfigDialog(Shell parent) {
			super(parent);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite child = (Composite) super.createDialogArea(parent);
			setTitle(SR.getString(this, "dlgUploadConfig.Title"));

			Composite content = new Composite(child, SWT.NONE);
			content.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
			content.setLayout(new GridLayout(4, false));
			Label lblPrefix = new Label(content, SWT.NONE);
			lblPrefix.setText(SR.getString(this, "dlgUploadConfig.Prefix.Text"));
			lblPrefix.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1));
			txtPrefix = new Text(content, SWT.BORDER);
			txtPrefix.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1));
			Label lblImageType = new Label(content, SWT.NONE);
			lblImageType.setText(SR.getString(this, "dlgUploadConfig.ImageType.Text"));
			lblImageType.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1));
			cmbImageType = new Combo(content, SWT.DROP_DOWN|SWT.READ_ONLY);
			cmbImageType.add("JPEG (.jpg)");
			cmbImageType.add("BMP (.bmp)");
			cmbImageType.add("PNG (.png)");
			cmbImageType.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1));
			addIndent(content);
			chkTimestamp = new Button(content, SWT.CHECK);
			chkTimestamp.setText(SR.getString(this, "dlgUploadConfig.Timestamp.Text"));
			chkTimestamp.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 3, 1));
			Label separator = new Label(content, SWT.HORIZONTAL | SWT.SEPARATOR);
			separator.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 4, 1));
			Button radNone = new Button(content, SWT.RADIO);
			radNone.setText(SR.getString(this, "dlgUploadConfig.None.Text"));
			radNone.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 4, 1));
			radLocal = new Button(content, SWT.RADIO);
			radLocal.setText(SR.getString(this, "dlgUploadConfig.Local.Text"));
			radLocal.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 4, 1));
			addIndent(content);
			Label lblLocalDirectory = new Label(content, SWT.NONE);
			lblLocalDirectory.setText(SR.getString(this, "dlgUploadConfig.LocalDirectory.Text"));
			lblLocalDirectory.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
			txtLocalDirectory = new Text(content, SWT.BORDER|SWT.READ_ONLY);
			txtLocalDirectory.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
			btnLocalDirectory = new Button(content, SWT.NONE);
			btnLocalDirectory.setText("...");
			btnLocalDirectory.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
			radFtp = new Button(content, SWT.RADIO);
			radFtp.setText(SR.getString(this, "dlgUploadConfig.Ftp.Text"));
			radFtp.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 4, 1));
			addIndent(content);
			Label lblServer = new Label(content, SWT.NONE);
			lblServer.setText(SR.getString(this, "dlgUploadConfig.Server.Text"));
			lblServer.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
			txtServer = new Text(content, SWT.BORDER);
			txtServer.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1));
			addIndent(content);
			Label lblUser = new Label(content, SWT.NONE);
			lblUser.setText(SR.getString(this, "dlgUploadConfig.User.Text"));
			lblUser.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
			txtUser = new Text(content, SWT.BORDER);
			txtUser.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1));
			addIndent(content);
			Label lblPassword = new Label(content, SWT.NONE);
			lblPassword.setText(SR.getString(this, "dlgUploadConfig.Password.Text"));
			lblPassword.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
			txtPassword = new Text(content, SWT.BORDER);
			txtPassword.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1));
			addIndent(content);
			Label lblFtpDirectory = new Label(content, SWT.NONE);
			lblFtpDirectory.setText(SR.getString(this, "dlgUploadConfig.FtpDirectory.Text"));
			lblFtpDirectory.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
			txtFtpDirectory = new Text(content, SWT.BORDER);
			txtFtpDirectory.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1));
			Label separator2 = new Label(content, SWT.HORIZONTAL | SWT.SEPARATOR);
			separator2.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 4, 1));
			Label lblUrl = new Label(content, SWT.NONE);
			lblUrl.setText(SR.getString(this, "dlgUploadConfig.Url.Text"));
			lblUrl.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1));
			txtUrl = new Text(content, SWT.BORDER|SWT.READ_ONLY);
			txtUrl.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1));

			// Upload type: 1 = local directory, 2 = FTP, otherwise none
			if (uploadType == 1) {
				radLocal.setSelection(true);
			} else if (uploadType == 2) {
				radFtp.setSelection(true);
			} else {
				radNone.setSelection(true);
			}
			txtPrefix.setText(uploadPrefix);
			chkTimestamp.setSelection(uploadTimestamp);
			txtLocalDirectory.setText(uploadLocalDirectory);
			txtServer.setText(uploadFtpServer);
			txtUser.setText(uploadFtpUser);
			txtPassword.setText(uploadFtpPassword);
			txtFtpDirectory.setText(uploadFtpDirectory);
			// Image types 1..3 map to combo items 0..2.
			cmbImageType.select(uploadImageType - 1);

			// Radio and checkbox changes update both enable states and preview; text edits update
			// the preview only.
			SelectionListener selListener = new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					updateControls();
					updateUrl();
				}
			};
			radNone.addSelectionListener(selListener);
			chkTimestamp.addSelectionListener(selListener);
			radLocal.addSelectionListener(selListener);
			radFtp.addSelectionListener(selListener);
			ModifyListener modListener = new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					updateUrl();
				}
			};
			txtPrefix.addModifyListener(modListener);
			txtLocalDirectory.addModifyListener(modListener);
			txtServer.addModifyListener(modListener);
			txtUser.addModifyListener(modListener);
			txtPassword.addModifyListener(modListener);
			txtFtpDirectory.addModifyListener(modListener);
			cmbImageType.addModifyListener(modListener);
			updateControls();
			updateUrl();

			btnLocalDirectory.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					localDirectoryButtonSelected();
				}
			});

			return child;
		}

		void addIndent(Composite content) {
			Label lblIndent = new Label(content, SWT.NONE);
			lblIndent.setLayoutData(new GridData(16, 16));
		}

		/**
		 * The local directory field is read-only, so only its browse button is toggled; FTP fields
		 * are editable only with FTP chosen.
		 */
		void updateControls() {
			boolean flag;

			flag = radLocal.getSelection();
			btnLocalDirectory.setEnabled(flag);

			flag = radFtp.getSelection();
			txtServer.setEnabled(flag);
			txtUser.setEnabled(flag);
			txtPassword.setEnabled(flag);
			txtFtpDirectory.setEnabled(flag);
		}

		/**
		 * Previews with the dialog's current values rather than the stored fields; type 0 shows an
		 * empty text.
		 */
		void updateUrl() {
			int uploadType = getUploadType();
			int imageType = getImageType();
			String url = getUrl(uploadType, txtPrefix.getText(), chkTimestamp
					.getSelection(), txtLocalDirectory.getText(), txtServer
					.getText(), txtUser.getText(), txtPassword.getText(),
					txtFtpDirectory.getText(), imageType);
			if (url == null) {
				url = "";
			}
			txtUrl.setText(url);
		}

		int getUploadType() {
			int uploadType;
			if (radLocal.getSelection()) {
				uploadType = 1;
			} else if (radFtp.getSelection()) {
				uploadType = 2;
			} else {
				uploadType = 0;
			}
			return uploadType;
		}

		/**
		 * Item index plus one; with no selection this gives 0, for which getUrl adds no extension.
		 */
		int getImageType() {
			return cmbImageType.getSelectionIndex() + 1;
		}

		/**
		 * Commits every value at once; the next uploadGraphics call uses them.
		 */
		@Override
		protected void okPressed() {
			uploadType = getUploadType();
			uploadPrefix = txtPrefix.getText();
			uploadTimestamp = chkTimestamp.getSelection();
			uploadLocalDirectory = txtLocalDirectory.getText();
			uploadFtpServer = txtServer.getText();
			uploadFtpUser = txtUser.getText();
			uploadFtpPassword = txtPassword.getText();
			uploadFtpDirectory = txtFtpDirectory.getText();
			uploadImageType = getImageType();
			super.okPressed();
		}

		/**
		 * Setting the text also fires the modify listener, so the preview updates even without the
		 * explicit call.
		 */
		void localDirectoryButtonSelected() {
			DirectoryDialog dlg = new DirectoryDialog(getShell());
			String directory = dlg.open();
			if (directory != null) {
				txtLocalDirectory.setText(directory);
				updateUrl();
			}
		}

	}
}
