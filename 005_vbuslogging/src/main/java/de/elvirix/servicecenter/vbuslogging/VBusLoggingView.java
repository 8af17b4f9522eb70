package de.elvirix.servicecenter.vbuslogging;

import de.elvirix.designer.Designer;
import de.elvirix.protocols.vbus.SerialVBusProtocol;
import de.elvirix.protocols.vbus.Unit;
import de.elvirix.protocols.vbus.VBusEventListener;
import de.elvirix.protocols.vbus.VBusPacket;
import de.elvirix.protocols.vbus.VBusProtocol;
import de.elvirix.protocols.vbus.VBusSpecification;
import de.elvirix.servicecenter.ServiceCenterView;
import de.elvirix.swt.SerialPortBar;
import de.elvirix.swt.SerialPortBarEventListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * Receives serial data and passes each packet set to a designer-side protocol, and runs as a
 * Runnable.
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
		 * Replaces the protocol's recent packets with this set. An empty array still clears them
		 * and still notifies listeners.
		 */
		void receivedPacketSet(VBusPacket[] packets) {
			// Clearing first keeps packets from an earlier set from mixing with this one.
			removeAllRecentPackets();
			for (int i=0; i<packets.length; i++) {
				// Every packet goes through the base handling before any listener runs, so
				// listeners already see the updated recent packets.
				super.receivedPacket(packets[i]);
			}
			// Listeners get one call for the whole set, not one per packet.
			EventListener[] listeners = listenerList.getEventListeners();
			for (int i=0; i<listeners.length; i++) {
				((VBusEventListener)listeners[i]).receivedPacketSet(this, packets);
			}
		}

	}

	VBusLoggingPlugin.ScriptInfo[] scripts;
	VBusLoggingScript script;

	SerialVBusProtocol vbus;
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

	int dataSourceType;
	ArrayList dataSource;
	String logDestination;

	int uploadType;
	String uploadPrefix;
	boolean uploadTimestamp;
	String uploadLocalDirectory;
	String uploadFtpServer;
	String uploadFtpUser;
	String uploadFtpPassword;
	String uploadFtpDirectory;
	int uploadImageType;

	/**
	 * Sorted ascending, 26 entries: steps of 10 up to 60, steps of 60 up to 600, then steps of 300
	 * up to 3600. Changing the count changes the range of any index kept into this table.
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

	public static final int LOGTYPE_RAW = 0;
	public static final int LOGTYPE_PROTOCOL = 1;
	public static final int LOGTYPE_TEXT = 2;

	byte[] rawBuffer;
	int rawIndex;
	/**
	 * Starts true so the first check treats the raw data as changed.
	 */
	boolean rawChanged = true;

	int logType;
	VBusPacket[] lastPacketSet;
	boolean suppressLogError;
	long lastLoggingTime;

	/**
	 * The key text does not always follow the constant name. TAG_EXPORTTODL3VIEWNR uses
	 * "exportToDl2Dl3ViewNr". Changing a key string means a value stored under the old text is no
	 * longer found.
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

	String exportToDl2HostName;
	String exportToDl2UserName;
	String exportToDl2Password;
	int exportToDl2Dl3ViewNr;
	int exportToDl2BackgroundType;
	String exportToDl2FtpPassword;
	String exportToDl2BackgroundUrl;

	/**
	 * Gives 14 digits from year down to seconds, so sorting them as text also sorts them by time.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	private Object uploadGraphicsMutex = new Object();
	private boolean isUploadingGraphics;
	private boolean uploadingGraphicsFailed;

	/**
	 * 0 stands for any platform other than the two named below.
	 */
	private static final int UNSUPPORTED = 0;
	private static final int WINDOWS = 1;
	private static final int MACOSX = 2;

}
