package de.elvirix.servicecenter.vbuslogging;

import de.elvirix.ResolUtils;
import de.elvirix.SR;
import de.elvirix.designer.Designer;
import de.elvirix.protocols.vbus.SerialVBusProtocol;
import de.elvirix.protocols.vbus.Unit;
import de.elvirix.protocols.vbus.VBusEventAdapter;
import de.elvirix.protocols.vbus.VBusEventListener;
import de.elvirix.protocols.vbus.VBusPacket;
import de.elvirix.protocols.vbus.VBusProtocol;
import de.elvirix.protocols.vbus.VBusSpecification;
import de.elvirix.protocols.vbus.VBusSpecificationFile;
import de.elvirix.servicecenter.ServiceCenterPlugin;
import de.elvirix.servicecenter.ServiceCenterView;
import de.elvirix.servicecenter.vbuslogging.thirdparty.Base64;
import de.elvirix.swt.SerialPortBar;
import de.elvirix.swt.SerialPortBarEventListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.TooManyListenersException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Eclipse view for watching and logging VBus traffic. It shows raw bytes, decoded packets and a
 * designer page, and lets the user replace the VBus specification file. It listens both to the
 * serial port bar and to the protocol it creates.
 */
public class VBusLoggingView extends ServiceCenterView implements SerialPortBarEventListener, VBusEventListener, Runnable {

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
	Designer designer;

	Combo cmbDataSource;
	Button btnDataSource;
	Scale sclDataSource;

	SerialPortBar serialPortBar;
	Button chkAutoConnect;
	Label lblScript;
	Combo cmbScript;

	/**
	 * Scripts reported by the plugin; their order matches the script combo after its placeholder
	 * entry.
	 */
	VBusLoggingPlugin.ScriptInfo[]scripts;

	SerialVBusProtocol vbus;
	DesignerVBusProtocol vbusDesigner;
	int dataSourceType;
	/**
	 * Holds one VBusPacket[] per packet set read from log files, in reading order.
	 */
	ArrayList dataSource;
	String logDestination;
	static final int[] intervals;

	byte[] rawBuffer;
	/**
	 * Next write position in rawBuffer; the clear button resets it to 0.
	 */
	int rawIndex;
	boolean rawChanged = true;

	/**
	 * Protocol for the designer page that is fed whole packet sets from recorded files rather than
	 * bytes from a port.
	 */
	public class DesignerVBusProtocol extends VBusProtocol {

		public DesignerVBusProtocol(VBusSpecification spec) {
			super(spec);
		}

		/**
		 * Replays one recorded packet set. Recent packets are cleared first, so afterwards they
		 * hold only this set. Listeners are told once, after every packet has gone through the
		 * base handling, so they never see a half-filled set. An empty array clears the recent
		 * packets and still notifies listeners.
		 */
		void receivedPacketSet(VBusPacket[] packets) {
			removeAllRecentPackets();

			for (int i = 0; i < packets.length; i++) {
				super.receivedPacket(packets[i]);
			}

			// Notification comes after the loop on purpose; moving it inside would fire once per
			// packet with the full array each time.
			EventListener[] listeners = listenerList.getEventListeners();
			for (int i = 0; i < listeners.length; i++) {
				((VBusEventListener)listeners[i]).receivedPacketSet(this, packets);
			}
		}

	}

	/**
	 * Builds every page, then restores state, syncs the controls, hooks the serial bar and data
	 * source listeners, optionally connects, and finally calls run. The later steps rely on every
	 * control already existing.
	 */
	@Override
	public void createPartControl(Composite parent) {
		scripts = VBusLoggingPlugin.getInstance().getVBusLoggingScripts();
		// rawBuffer is also the lock shared with the raw data clear button, so it must exist
		// before any listener can fire.
		rawBuffer = new byte[512];

		VBusSpecification spec = ServiceCenterPlugin.getInstance().getVBusSpecification();
		// vbus receives the port data and reports to this view. vbusDesigner gets no listener
		// here; it is handed to the designer below.
		vbus = new SerialVBusProtocol(spec);
		vbus.addEventListener(this);
		vbusDesigner = new DesignerVBusProtocol(spec);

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
		btnClearData.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Resets the text, rawIndex and rawChanged under the rawBuffer lock, so other code
				// synchronizing on rawBuffer never sees them half reset.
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
		btnClearPackets.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clears both the table and the protocol's list of recent packets, so the two stay
				// in step.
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
		GridData dataTxtLogType = new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1);
		// A zero width hint keeps the wrapping label from widening the column to its text length;
		// FILL still gives it the column width.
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
		// Scale positions 0 to intervals.length - 1 are indices into intervals.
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

		// One-element array so the VSF update listener below can replace the datecode it compares
		// against.
		final int[] currentVsfDatecode = { spec.getDatecode() };

		Label lblCurrentVsfDatecode = new Label(grpVsfUpdate, SWT.NONE);
		lblCurrentVsfDatecode.setText(SR.getString(this, "lblCurrentVsfDatecode.Text") + String.valueOf(currentVsfDatecode[0]));
		lblCurrentVsfDatecode.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		Button btnUpdateVsf = new Button(grpVsfUpdate, SWT.NONE);
		btnUpdateVsf.setText(SR.getString(this, "btnUpdateVsf.Text"));
		btnUpdateVsf.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		btnUpdateVsf.addSelectionListener(new SelectionAdapter() {

			// Keeps reading because a single read may return fewer bytes than asked. It stops at
			// end of stream or when the buffer is full and returns the byte count. For example, a
			// 3000-byte body in the 8192-byte buffer returns 3000. Bytes past the buffer size are
			// left unread.
			public int readWholeStream(InputStream is, byte[] bytes) throws IOException {
				int offset = 0;
				while (offset < bytes.length) {
					int readLength = is.read(bytes, offset, bytes.length - offset);
					if (readLength < 0) break;
					offset += readLength;
				}
				return offset;
			}

			// Update metadata parsed from the portal's JSON reply: the signing key, the signature
			// of the VSF bytes and the build datecode.
			class VsfInfo {

				int datecode;
				byte[] signature;
				RSAPublicKey signatureKey;

				/**
				 * A missing field ends in an exception here (null key text or a non-numeric
				 * build). The caller turns any Throwable into an error dialog.
				 */
				VsfInfo(String jsonString) throws Exception {
					JSONObject rootObject = (JSONObject)JSONValue.parse(jsonString);
					String publicKeyPem = (String)rootObject.get("firmwareSignatureKey");
					// Drops newlines and the PEM armour lines, so only the base64 body is compared
					// with the pinned value.
					String publicKeyB64 = publicKeyPem.replaceAll("\\n", "").replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "");
					// only accept the pinned signature key
					if (!"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAo+0u6g+nCC4KsMu68SwZh69xNhlIfeC93bMzcSActLqNaJ3XZOsunthqRbpfrSQ8s45lab9P2toVb4wI/qFiSey1BCSFk9595DTX0pL2B1BVJDiF87jpTjIfAC1x06A32AiH40QmAg+uRgbKXlK63Zt74c0n++iJ0ILiewdbk2qwnWqgp+1ae68nZxKge5nHqqj5O7ufmBdQVEliYc5pPMDD1mbq9nrCXtTA+YTNw02ufDudAg6DCnkjzOBkL7ltfnm8uUW00CWZ3mtw90I9YynUqIb0fVqhoL5vJrGy3+s/hMNXFoZxn3hjMf5BVKrWV8+ZDvOj4MTqxw7lBAXzmwIDAQAB".equals(publicKeyB64)) {
						// Error rather than Exception, so callers that catch only Exception would
						// not stop it; updateFromPortal catches Throwable.
						throw new Error("Key mismatch");
					}
					KeyFactory kf = KeyFactory.getInstance("RSA");
					// The key is built from the constant, not from the JSON text. After the
					// equality check above, both hold the same value.
					X509EncodedKeySpec keySpecX509 = new X509EncodedKeySpec(Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAo+0u6g+nCC4KsMu68SwZh69xNhlIfeC93bMzcSActLqNaJ3XZOsunthqRbpfrSQ8s45lab9P2toVb4wI/qFiSey1BCSFk9595DTX0pL2B1BVJDiF87jpTjIfAC1x06A32AiH40QmAg+uRgbKXlK63Zt74c0n++iJ0ILiewdbk2qwnWqgp+1ae68nZxKge5nHqqj5O7ufmBdQVEliYc5pPMDD1mbq9nrCXtTA+YTNw02ufDudAg6DCnkjzOBkL7ltfnm8uUW00CWZ3mtw90I9YynUqIb0fVqhoL5vJrGy3+s/hMNXFoZxn3hjMf5BVKrWV8+ZDvOj4MTqxw7lBAXzmwIDAQAB"));
					signatureKey = (RSAPublicKey)kf.generatePublic(keySpecX509);
					String signatureB64 = (String)rootObject.get("firmwareSignature");
					signature = Base64.decode(signatureB64);
					String buildStr = (String)rootObject.get("build");
					// The build string becomes the datecode compared with the installed one to
					// decide whether to download.
					datecode = Integer.parseInt(buildStr);
				}

				/**
				 * Checks the signature over exactly buffer[offset, offset + length). update runs
				 * only after a successful check, so bytes that fail verification are never written
				 * to the user VSF file.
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

			// Installs VSF bytes. They are parsed first, both to reject bytes that are not a VSF
			// and to read their datecode. Only then is the user VSF file overwritten. If parsing
			// fails, the file on disk is untouched. If writing fails, the shown datecode stays
			// unchanged.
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
				// The datecode lives in a one-element array because the listener must change it
				// and captured locals cannot be reassigned.
				currentVsfDatecode[0] = newDatecode;
				lblCurrentVsfDatecode.setText(SR.getString(this, "lblCurrentVsfDatecode.Text") + String.valueOf(newDatecode));
				MessageBox box = new MessageBox(getSite().getShell(), SWT.ICON_ERROR);
				box.setMessage(String.format(SR.getString(this, "vsfUpdateSucess"), newDatecode));
				box.open();
			}

			// Two requests: a JSON query for the latest build and its signature, then the VSF
			// download if needed. The JVM-wide default SSL socket factory is replaced for the
			// duration of the call. The finally block puts the original back on every path,
			// including failures.
			void updateFromPortal(boolean forceUpdate) {
				SSLSocketFactory origSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
				HttpsURLConnection conn = null;
				try {
					SSLContext sc = SSLContext.getInstance("SSL");
					// Null key and trust managers make the context use the platform defaults.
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

					// The JSON reply is read into an 8192-byte buffer and decoded as UTF-8 over
					// only the bytes read.
					byte[] jsonBuffer = new byte[8192];
					length = readWholeStream(is, jsonBuffer);
					is.close();
					String jsonString = new String(jsonBuffer, 0, length, Charset.forName("UTF-8"));
					VsfInfo info = new VsfInfo(jsonString);
					// conn is nulled after each disconnect, so the finally block only disconnects
					// a connection left open by a failure.
					conn.disconnect();
					conn = null;

					// Downloads only when the portal build is newer than the installed one, or
					// when SHIFT forces it. An equal datecode counts as up to date.
					if (currentVsfDatecode[0] < info.datecode || forceUpdate) {
						url = new URL("https://updates.example/api/update/download?vendor=ACME&product=RSC&serial=000000000000&version=0.0&build=0&component=vsf1");
						conn = (HttpsURLConnection)url.openConnection();
						conn.connect();
						if (conn.getResponseCode() != 200) {
							throw new Error("Unexpected response code " + conn.getResponseCode() + " while loading VSF");
						}
						is = conn.getInputStream();

						// The download is read into a fixed 2,000,000-byte buffer; only the bytes
						// actually read are verified and written.
						byte[] vsf1Buffer = new byte[2000000];
						length = readWholeStream(is, vsf1Buffer);
						is.close();
						// Verification comes before anything is written; a mismatch throws and
						// lands in the catch below.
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
					HttpsURLConnection.setDefaultSSLSocketFactory(origSocketFactory);
				}
			}

			// Local files go straight to update, so they only have to parse as a VSF. No signature
			// or datecode comparison applies.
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

			// ALT is tested first, so ALT+SHIFT loads a local file.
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
		ScrolledComposite content2 = new ScrolledComposite(content, SWT.H_SCROLL | SWT.V_SCROLL);
		content2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));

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
		designer = new Designer(content2, SWT.NONE);
		content2.setContent(designer);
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
		// Item order fixes the dataSourceType values: 0 serial port, 1 DL2 directory, 2 DL3
		// directory, 3 single file.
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
		// Script controls appear only when scripts exist; otherwise cmbScript stays null.
		if (scripts.length > 0) {
			lblScript.setText("Scripting:");

			cmbScript = new Combo(cmpFooter, SWT.READ_ONLY);
			// The placeholder sits at index 0, so script i appears at combo index i + 1.
			cmbScript.add("[Kein Scripting]");
			for (int i = 0; i < scripts.length; i++) {
				String name = scripts[i].getName();
				// A script without a name gets a numbered label, so every entry stays visible.
				if (name == null) {
					name = "Unbekanntes Skript #" + i;
				}
				cmbScript.add(name);
			}
			cmbScript.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		}
		lblScript.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		parent.layout();

		// The update calls run after restoreState, so whatever state it sets is what they display.
		restoreState();

		updateLogType();
		updateLogInterval();
		updateDataSource();

		// If the bar refuses another listener, the view carries on without serial bar events.
		try {
			serialPortBar.addEventListener(this);
		} catch (TooManyListenersException e1) {
		}

		cmbDataSource.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// dataSourceType is the combo index, so the checks below depend on the item order
				// above.
				dataSourceType = cmbDataSource.getSelectionIndex();
				updateDataSource();
				updateDataSourceData();
			}
		});

		btnDataSource.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Types 1 and 2 read every "_packets.vbus" file in a chosen directory. Every other
				// type gets a single-file dialog.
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
							// Files are read in sorted name order, so packet sets are appended in
							// that order.
							Arrays.sort(inputFileNames);
							VBusSpecification spec = ServiceCenterPlugin.getInstance().getVBusSpecification();
							final ArrayList packetSets = new ArrayList();
							try {
								// Collects every packet set the reader reports, in the order it
								// reports them.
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
								// The listener is removed once all files are read, so this reader
								// adds nothing more to the list.
								vbusReader.removeEventListener(listener);
							} catch (Exception ex) {
								ResolUtils.log(ex);
							}
							// Assigned even after an exception, so the sets read before the
							// failure remain the data source.
							dataSource = packetSets;
						} else {
							// An empty directory leaves the previous data source as it was and
							// only shows a message.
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
				// Runs on every path, including a cancelled dialog.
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
				// The second flag selects DL3 output; the DL2 button passes false.
				exportDl2ButtonSelected(true, false);
			}
		});
		
		btnExportDl3.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				exportDl2ButtonSelected(true, true);
			}
		});

		// Read after restoreState, so a restored checkbox selection takes effect at startup.
		if (chkAutoConnect.getSelection()) {
			connect(serialPortBar);
		}

		// Calls run directly on the current thread rather than starting a new thread.
		run();
	}

}
