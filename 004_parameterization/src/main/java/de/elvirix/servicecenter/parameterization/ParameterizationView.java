/*
 * Presents a controller's menu-system values as an editable tree, moves them to and from the
 * device over a serial VBus link, stores edits in the project memento and exports them as an HTML
 * page. A device with an rdcs id takes another path: its settings live in webConfigParams as an
 * XML string, and the start button launches an external Java process that is fed these settings
 * through a temporary properties file and read back from it when the process exits. restoreProject
 * picks the mode and the visible panel of a StackLayout, initializeValues fills valueInfos, and
 * the tree rows find their ValueInfo through its list position kept in the row's data. Edits made
 * through the scale or the reset buttons change changedValue, and updateValue recolours the
 * affected rows and checks the value's constraints. transferValues runs background jobs that share
 * counters and result texts with a finishing job, which shows the outcome on the UI thread.
 */
package de.elvirix.servicecenter.parameterization;

import de.elvirix.ResolUtils;
import de.elvirix.SR;
import de.elvirix.io.CommPort;
import de.elvirix.menusystem.MenuLanguage;
import de.elvirix.menusystem.MenuLine;
import de.elvirix.menusystem.MenuLineAction;
import de.elvirix.menusystem.MenuMenu;
import de.elvirix.menusystem.MenuSystem;
import de.elvirix.menusystem.MenuSystemException;
import de.elvirix.menusystem.MenuType;
import de.elvirix.menusystem.MenuValue;
import de.elvirix.menusystem.MenuValueConstraint;
import de.elvirix.protocols.vbus.SerialVBusProtocol;
import de.elvirix.protocols.vbus.VBusDatagram;
import de.elvirix.protocols.vbus.VBusSpecification;
import de.elvirix.servicecenter.ServiceCenterApplication;
import de.elvirix.servicecenter.ServiceCenterDevice;
import de.elvirix.servicecenter.ServiceCenterPlugin;
import de.elvirix.servicecenter.ServiceCenterProject;
import de.elvirix.servicecenter.ServiceCenterView;
import de.elvirix.swt.SerialPortBar;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.cheatsheets.ICheatSheetAction;
import org.eclipse.ui.cheatsheets.ICheatSheetManager;
import org.eclipse.ui.progress.IProgressService;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Two modes share one instance: the tree-based editor for menu-system devices and the launcher
 * panels for rdcs devices; useNewParameterization records which one the current project uses.
 */
public class ParameterizationView extends ServiceCenterView {
	
	/**
	 * Actions passes this id to showView to open or activate the view.
	 */
	public static final String ID_VIEW = "de.elvirix.servicecenter.parameterization.ParameterizationView";
	
	/**
	 * One entry per listed menu value, in the order getValuesByPriority returns them; tree rows
	 * store positions in this list, so it must not be reordered while the rows exist.
	 */
	ArrayList<ValueInfo> valueInfos;
	/**
	 * Built once per view; transferValues connects it to a freshly opened port and the finishing
	 * job disconnects it.
	 */
	SerialVBusProtocol vbus;
	
	Tree tableTree;
	Scale sclValue;
	Label txtValue;
	Label txtMinimum;
	Label txtMaximum;
	Label txtQuant;
	Label txtDefault;
	Label txtMenu;
	Text txtComment;
	Label txtWarning;
	Button btnResetToStored;
	Button btnResetToDefault;
	SerialPortBar serialPortBar;
	/**
	 * changedFont is a bold copy of the tree font, made in createPartControl; unchangedFont is the
	 * tree's own font.
	 */
	Font changedFont;
	Font unchangedFont;
	/**
	 * errorImage is the system error icon scaled to 16x16; emptyImage is a blank image of the same
	 * size, so column 1 keeps its icon spacing on valid rows.
	 */
	Image errorImage;
	Image emptyImage;
	
	/**
	 * Decides what saveProject writes: true writes webConfigParams, false writes one child per
	 * edited value.
	 */
	boolean useNewParameterization;
	/**
	 * Passed to the external process as --device; restoreProject sets it from the project's
	 * device, or null when there is none.
	 */
	String rdcsDeviceId;
	ServerStatus serverStatus;
	/**
	 * The process started last; the watcher thread compares its own process against this field to
	 * tell whether its results still belong to the current project.
	 */
	Process serverProcess;
	String serverURL;
	String newConfig;

	enum ServerStatus {
		NOT_RUNNING,
		STARTING,
		RUNNING,
	}
	
	/**
	 * Every number here is in store units, as returned by MenuType.convertToStore. storedValue is
	 * what the device or the memento last reported, changedValue is the edited value, and changed
	 * marks it as an edit to show and write. valid caches the last constraint check. items holds
	 * every tree row showing this value, since several menu lines can edit the same one. comment
	 * is null rather than empty.
	 */
	static class ValueInfo {
		MenuValue value;
		int minValue;
		int maxValue;
		int defaultValue;
		int quantValue;
		int storedValue;
		int changedValue;
		boolean changed;
		boolean valid;
		ArrayList<TreeItem> items;
		String comment;
	}
	
	/**
	 * Builds the value list, the protocol and the icons, then the editor panel and four further
	 * panels stacked in one container, wires all listeners, and finally shows the no-device panel
	 * until a project selects another.
	 */
	public void createPartControl(Composite parent) {
		
		// create value infos
		valueInfos = new ArrayList<ValueInfo>();
		
		// create v-bus
		VBusSpecification spec = ServiceCenterPlugin.getInstance().getVBusSpecification();
		vbus = new SerialVBusProtocol(spec);
		
		// get error image
		Display display = parent.getDisplay();
		// The system error icon can be any size, so drawImage with source and destination
		// rectangles scales it into the 16x16 image; the GC is disposed as soon as it has drawn.
		Image srcImage = display.getSystemImage(SWT.ICON_ERROR);
		Rectangle srcBounds = srcImage.getBounds();
		Rectangle dstBounds = new Rectangle(0, 0, 16, 16);
		errorImage = new Image(display, dstBounds);
		GC gc = new GC(errorImage);
		gc.drawImage(srcImage, 0, 0, srcBounds.width, srcBounds.height, 0, 0, dstBounds.width, dstBounds.height);
		gc.dispose();
		emptyImage = new Image(display, errorImage.getBounds());
		
		// setup main layout
		GridLayout layout = new GridLayout(1, false);
		parent.setLayout(layout);
		
		// setup container layout
		cmpContainer = new Composite(parent, SWT.NONE);
		cmpContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Only topControl is shown; each place that switches panels sets it and then calls
		// layout() on cmpContainer.
		containerLayout = new StackLayout();
		cmpContainer.setLayout(containerLayout);

		// create normal container
		cmpNormalContainer = new Composite(cmpContainer, SWT.NONE);
		cmpNormalContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		cmpNormalContainer.setLayout(new GridLayout(2, false));

		Composite cmpLeft = new Composite(cmpNormalContainer, SWT.NONE);
		cmpLeft.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		cmpLeft.setLayout(new GridLayout(1, false));		

		Composite cmpRight = new Composite(cmpNormalContainer, SWT.NONE);
		cmpRight.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		cmpRight.setLayout(new GridLayout(1, false));		
		
		tableTree = new Tree(cmpLeft, SWT.FULL_SELECTION | SWT.SINGLE);
		tableTree.setLinesVisible(true);
		tableTree.setHeaderVisible(true);
		tableTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Group grpValues = new Group(cmpLeft, SWT.NONE);
		grpValues.setText(SR.getString(this, "grpValues.Text"));
		grpValues.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		grpValues.setLayout(new GridLayout(3, false));
		
		Group grpDetails = new Group(cmpRight, SWT.NONE);
		grpDetails.setText(SR.getString(this, "grpDetails.Text"));
		grpDetails.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Group grpSettings = new Group(cmpRight, SWT.NONE);
		grpSettings.setText(SR.getString(this, "grpSettings.Text"));
		grpSettings.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		grpSettings.setLayout(new GridLayout(1, false));
		
		// Column 0 shows the hexadecimal value index, 1 the menu title, 2 the stored value and 3
		// the changed value; updateValue and exportValuesToHtmlRec address the columns by these
		// numbers.
		TreeColumn column = new TreeColumn(tableTree, SWT.RIGHT);
		column.setText(SR.getString(this, "colIndex.Text"));
		column.setWidth(100);

		column = new TreeColumn(tableTree, SWT.NONE);
		column.setText(SR.getString(this, "colId.Text"));
		column.setWidth(240);

		column = new TreeColumn(tableTree, SWT.RIGHT);
		column.setText(SR.getString(this, "colStoredValue.Text"));
		column.setWidth(100);

		column = new TreeColumn(tableTree, SWT.RIGHT);
		column.setText(SR.getString(this, "colChangedValue.Text"));
		column.setWidth(100);
		
		// Scale positions count steps of quantValue from minValue; convertToScale and
		// convertFromScale map between positions and store units.
		sclValue = new Scale(grpValues, SWT.HORIZONTAL);
		sclValue.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 2));
		
		txtValue = new Label(grpValues, SWT.BORDER);
		GridData dataLblValue = new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 2);
		dataLblValue.widthHint = 80;
		txtValue.setLayoutData(dataLblValue);
		
		btnResetToStored = new Button(grpValues, SWT.NONE);
		btnResetToStored.setText(SR.getString(this, "btnResetToStored.Text"));
		btnResetToStored.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
		
		btnResetToDefault = new Button(grpValues, SWT.NONE);
		btnResetToDefault.setText(SR.getString(this, "btnResetToDefault.Text"));
		btnResetToDefault.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
		
		// transferValues opens the port chosen here in transparent mode.
		serialPortBar = new SerialPortBar(grpSettings, 110);
		serialPortBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		Button btnRead = new Button(grpSettings, SWT.NONE);
		btnRead.setText(SR.getString(this, "btnRead.Text"));
		btnRead.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		Button btnWrite = new Button(grpSettings, SWT.NONE);
		btnWrite.setText(SR.getString(this, "btnWrite.Text"));
		btnWrite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		Button btnExport = new Button(grpSettings, SWT.NONE);
		btnExport.setText(SR.getString(this, "btnExport.Text"));
		btnExport.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		grpDetails.setLayout(new GridLayout(2, false));
		
		Label lblMinimum = new Label(grpDetails, SWT.NONE);
		lblMinimum.setText(SR.getString(this, "lblMinimum.Text"));
		lblMinimum.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		txtMinimum = new Label(grpDetails, SWT.BORDER);
		txtMinimum.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		
		Label lblMaximum = new Label(grpDetails, SWT.NONE);
		lblMaximum.setText(SR.getString(this, "lblMaximum.Text"));
		lblMaximum.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		txtMaximum = new Label(grpDetails, SWT.BORDER);
		txtMaximum.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		
		Label lblQuant = new Label(grpDetails, SWT.NONE);
		lblQuant.setText(SR.getString(this, "lblQuant.Text"));
		lblQuant.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		txtQuant = new Label(grpDetails, SWT.BORDER);
		txtQuant.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		
		Label lblDefault = new Label(grpDetails, SWT.NONE);
		lblDefault.setText(SR.getString(this, "lblDefault.Text"));
		lblDefault.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		txtDefault = new Label(grpDetails, SWT.BORDER);
		txtDefault.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		
		Label lblMenu = new Label(grpDetails, SWT.NONE);
		lblMenu.setText(SR.getString(this, "lblMenu.Text"));
		lblMenu.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		txtMenu = new Label(grpDetails, SWT.BORDER);
		GridData dataTxtMenu = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		dataTxtMenu.widthHint = 160;
		dataTxtMenu.heightHint = 120;
		txtMenu.setLayoutData(dataTxtMenu);
		
		Label lblComment = new Label(grpDetails, SWT.NONE);
		lblComment.setText(SR.getString(this, "lblComment.Text"));
		lblComment.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		txtComment = new Text(grpDetails, SWT.BORDER);
		GridData dataTxtComment = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		dataTxtComment.widthHint = 160;
		dataTxtComment.heightHint = 120;
		txtComment.setLayoutData(dataTxtComment);
		
		txtWarning = new Label(grpDetails, SWT.NONE);
		txtWarning.setForeground(txtWarning.getDisplay().getSystemColor(SWT.COLOR_RED));
		GridData dataTxtWarning = new GridData(SWT.FILL, SWT.BEGINNING, false, false, 2, 1);
		dataTxtWarning.heightHint = 120;
		txtWarning.setLayoutData(dataTxtWarning);
		
		// create font data
		unchangedFont = tableTree.getFont();
		FontData[] fd = unchangedFont.getFontData();
		for (int i = 0; i < fd.length; i++) {
			fd[i].setStyle(SWT.BOLD);
		}
		changedFont = new Font(tableTree.getDisplay(), fd);
		
		// register event handlers
		tableTree.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateSelectedValue();
			}
		});
		// Any move of the scale marks the value as changed, even when it ends at the stored value.
		sclValue.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				changedValue(getSelectedValueInfo());
			}
		});
		// Resetting to stored clears the changed flag, so column 3 empties and the value is
		// skipped when saved, unless it differs from the default.
		btnResetToStored.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ValueInfo info = getSelectedValueInfo();
				info.changedValue = info.storedValue;
				info.changed = false;
				setScaleValue(info);
			}
		});
		// Resetting to default always counts as an edit, even when the default equals the stored
		// value.
		btnResetToDefault.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ValueInfo info = getSelectedValueInfo();
				info.changedValue = info.defaultValue;
				info.changed = true;
				setScaleValue(info);
			}
		});
		btnRead.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				transferValues(btnRead.getShell(), false);
			}
		});
		btnWrite.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				transferValues(btnRead.getShell(), true);
			}
		});
		btnExport.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				exportValues(btnExport.getShell());
			}
		});
		// Empty text is kept as null, so saveProject writes no comment entry for it.
		// updateSelectedValue also sets this text, and by then the selection already points at the
		// new value, so it only writes that value's own comment back.
		txtComment.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				ValueInfo info = getSelectedValueInfo();
				if (info != null) {
					String comment = txtComment.getText();
					if (comment.length() == 0) {
						comment = null;
					}
					info.comment = comment;
				}
			}
		});
		
		// create container 1
		cmpStartServerContainer = new Composite(cmpContainer, SWT.NONE);
		cmpStartServerContainer.setLayout(new GridLayout(1, false));
		Button btnStartServer = new Button(cmpStartServerContainer, SWT.NONE);
		btnStartServer.setText("Start parameterization application");
		btnStartServer.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));
		btnStartServer.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				startServerButtonClicked();
			}
		});

		// create container 2
		cmpStartingServerContainer = new Composite(cmpContainer, SWT.NONE);
		cmpStartingServerContainer.setLayout(new GridLayout(1, false));
		Label lblStartingServer = new Label(cmpStartingServerContainer, SWT.NONE);
		lblStartingServer.setText("Starting parameterization application, please wait a moment...");
		lblStartingServer.setForeground(lblStartingServer.getDisplay().getSystemColor(SWT.COLOR_RED));
		lblStartingServer.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));

		// create container 3
		cmpBrowserContainer = new Composite(cmpContainer, SWT.NONE);
		cmpBrowserContainer.setLayout(new GridLayout(1, false));

		// create container 4
		cmpNoDeviceContainer = new Composite(cmpContainer, SWT.NONE);
		cmpNoDeviceContainer.setLayout(new GridLayout(1, false));
		Label lblNoDevice = new Label(cmpNoDeviceContainer, SWT.NONE);
		lblNoDevice.setText("Please create or open a project to start parameterization!");
		lblNoDevice.setForeground(lblNoDevice.getDisplay().getSystemColor(SWT.COLOR_RED));
		lblNoDevice.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));

		// create container 5
		cmpRptContainer = new Composite(cmpContainer, SWT.NONE);
		cmpRptContainer.setLayout(new GridLayout(1, false));
		Label lblRptDevice = new Label(cmpRptContainer, SWT.NONE);
		lblRptDevice.setText("This device is not supported by the RESOL ServiceCenter, please consult the manual of the RESOL Parameterization Tool (RPT) for details!");
		lblRptDevice.setForeground(lblRptDevice.getDisplay().getSystemColor(SWT.COLOR_RED));
		lblRptDevice.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));
		
		// create default resp. selected control
		containerLayout.topControl = cmpNoDeviceContainer;
		restoreState();

		// update all values
		updateSelectedValue();
		
	}

	/**
	 * Switches to the waiting panel, writes the saved web parameters into a temporary properties
	 * file, launches rdcs.jar with the JVM this program runs on, and leaves a thread waiting for
	 * the process. Any exception during the launch is only printed, and the waiting panel stays
	 * shown.
	 */
	protected void startServerButtonClicked() {
		
		useNewParameterization = true;
		containerLayout.topControl = cmpStartingServerContainer;
		
		try {

			// get java vm path
			File javaHomePropertyFile = new File(System.getProperty("java.home"));
			File javaVmFile;
			if (javaHomePropertyFile.isDirectory()) {
				javaVmFile = new File(new File(javaHomePropertyFile, "bin"), "java");
			} else {
				javaVmFile = null;
			}
			
			// get rdcs path
			URL url;
			// The folder is looked up inside the plugin first; when that yields no URL the working
			// directory's RDCS folder is used instead.
			url = ParameterizationPlugin.getInstance().find(new Path("RDCS"));
			url = Platform.resolve(url);
			File rdcsPathFile;
			if (url != null) {
				rdcsPathFile = new File(url.getFile());
			} else {
				String userDir = System.getProperty("user.dir");
				rdcsPathFile = new File(userDir, "RDCS");
			}
			
			// get rdcs file
			File rdcsJarFile = new File(rdcsPathFile, "rdcs.jar");
			
			// get chrome path
			url = ParameterizationPlugin.getInstance().find(new Path("chrome-win32"));
			url = Platform.resolve(url);
			File chromePathFile;
			if (url != null) {
				chromePathFile = new File(url.getFile());
			} else {
				String userDir = System.getProperty("user.dir");
				chromePathFile = new File(userDir, "chrome-win32");
			}
			
			// get chrome exe file
			File chromeExeFile = new File(chromePathFile, "chrome.exe");
			
			// save current config file
			final File configFile = File.createTempFile("RDCS_ConfigFile_", ".properties");
			saveWebParamsToConfigFile(configFile, webConfigParams);
			
			// save current URL file
			final File urlFile = File.createTempFile("RDCS_URLFile_", ".txt");

			// start java server
			final String[] args = {
				javaVmFile.getAbsolutePath(),
				"-jar",  rdcsJarFile.getAbsolutePath(),
				"--device", rdcsDeviceId,
				"--config", configFile.getAbsolutePath(),
				"--saveUrlTo", urlFile.getAbsolutePath(),
				"--chromePath", chromeExeFile.getAbsolutePath()
			};
			// Echoes the full command line to standard output.
			for (int i = 0; i < args.length; i++) {
				System.out.println(args[i]);
			}
			// The process runs in the rdcs folder; the final local copy lets the watcher thread
			// check later whether the field still refers to it.
			final Process process = serverProcess = new ProcessBuilder(args).directory(rdcsPathFile).start();
			// All three streams are closed right away, so nothing from the process is read or
			// sent.
			serverProcess.getInputStream().close();
			serverProcess.getOutputStream().close();
			serverProcess.getErrorStream().close();
			
			// create new thread for return process
			new Thread(new Runnable() {
				public void run() {
					try {
					
						// wait for server process to finish
						process.waitFor();
						// A restored project ended this process: its parameters are not the new
						// project's.
						if (serverProcess != process) {
							configFile.delete();
							return;
						}
	
						// load web config params
						webConfigParams = loadWebParamsFromConfigFile(configFile);
						
						// delete temporary config file
						if (configFile.exists()) {
							configFile.delete();
						}
						
						// go back to start server panel on UI thread
						cmpContainer.getDisplay().asyncExec(new Runnable() {
							public void run() {
								containerLayout.topControl = cmpStartServerContainer;
								cmpContainer.layout();
							}
						});
	
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}).start();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Lays out whichever panel was chosen above; this runs whether or not the launch
		// succeeded.
		cmpContainer.layout();
	}
	
	/**
	 * Turns a properties file into the XML form kept in webConfigParams, one property element per
	 * key. A read failure is printed and yields whatever was loaded, possibly just an empty
	 * webparams root. Example: key a with value x<y becomes <property key="a" value="x&lt;y" />.
	 * Element order follows stringPropertyNames and is not fixed.
	 */
	private String loadWebParamsFromConfigFile(File propertiesFile) {
		final Properties props = new Properties();
		try {
	
			// load properties from PROPERTIES file
			InputStream is = new FileInputStream(propertiesFile);
			props.load(is);
			is.close();
			
		} catch (IOException e) { 
			e.printStackTrace();
		}
		
		// generate XML content
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
		sb.append("<webparams>");
		for (String key: props.stringPropertyNames()) {
			sb.append(String.format("<property key=\"%s\" value=\"%s\" />", escapeXmlAttribute(key), escapeXmlAttribute(props.getProperty(key))));
		}
		sb.append("</webparams>");
		
		return sb.toString();
		
	}

	/**
	 * Ampersands go first. If they were replaced later, the entities made here would turn into
	 * "&amp;lt;" and so on.
	 */
	private static String escapeXmlAttribute(String input) {
		return input.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Inverse of loadWebParamsFromConfigFile: every element named property, in any letter case,
	 * adds its key and value attributes, and the result is stored as a properties file. A null xml
	 * writes an empty properties file. Any parse error is printed, and because parsing comes first
	 * the file is then left unwritten.
	 */
	private void saveWebParamsToConfigFile(File propertiesFile, String xml) {
		
		// properties object
		final Properties props = new Properties();

		try {
		
			// create parameter handler
			DefaultHandler propertyAttributeHandler = new DefaultHandler() {

			    public void startElement(String uri, String localName, String qName, Attributes attributes) {

		    		if (qName.equalsIgnoreCase("property")) {
	
						// update old config
						String key = attributes.getValue("key");
						String value = attributes.getValue("value");
						// Properties is a Hashtable, so a missing key or value attribute throws
						// NullPointerException here, which the outer catch prints.
						props.put(key, value);
					}
			    }

			};
	
			// parse parameters
			if (xml != null) {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// With this feature any DOCTYPE declaration makes the parse fail.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				SAXParser parser = factory.newSAXParser();
				parser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), propertyAttributeHandler);
			}
			
			// save properties to PROPERTIES file
			OutputStream os = new FileOutputStream(propertiesFile);
			props.store(os, "temporary properties file");
			os.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Memento names: one value child per saved entry holding index, stored, changed and comment,
	 * plus one webparams string in rdcs mode.
	 */
	static final String TAG_VALUE = "value";
	static final String TAG_INDEX = "index";
	static final String TAG_STORED = "stored";
	static final String TAG_CHANGED = "changed";
	static final String TAG_COMMENT = "comment";
	private static final String TAG_WEBPARAM = "webparams";
	
	/**
	 * Rebuilds valueInfos from the menu system and then rebuilds the tree. A value is listed only
	 * if it is in use and bit getStorage() of the mask is set; the default 4 keeps only storage
	 * type 2, and a property of 6 would keep types 1 and 2. A non-numeric property throws
	 * NumberFormatException. Stored and changed start at the default until a read or the memento
	 * supplies real values.
	 */
	public void initializeValues(MenuSystem menuSystem) {
		String stText = System.getProperty("de.elvirix.servicecenter.parameterization.storageTypes");
		// bit mask of the storage types whose values are listed
		int storageTypes = (stText != null) ? Integer.parseInt(stText) : 4;
		MenuValue[] values;
		if (menuSystem != null) {
			values = menuSystem.getValuesByPriority();
		} else {
			values = new MenuValue[0];
		}
		// Clearing first matters because the tree rows rebuilt below hold positions in this list.
		valueInfos.clear();
		for (int i = 0; i < values.length; i++) {
			MenuValue value = values[i];
			MenuType type = value.getType();
			if (value.isInUse() && (storageTypes & (1 << value.getStorage())) != 0) {
				ValueInfo info = new ValueInfo();
				info.value = value;
				info.minValue = type.convertToStore(type.getMinimum());
				info.maxValue = type.convertToStore(type.getMaximum());
				info.defaultValue = type.convertToStore(type.getDefaultValue());
				info.quantValue = type.convertToStore(type.getQuant());
				info.storedValue = info.defaultValue;
				info.changedValue = info.defaultValue;
				info.changed = false;
				info.valid = true;
				info.items = new ArrayList<TreeItem>();
				valueInfos.add(info);
			}
		}
		initializeTableTree(menuSystem);
	}

	/**
	 * removeAll drops every old row, including those still referenced from cleared ValueInfo items
	 * lists; a null menu system leaves the tree empty.
	 */
	void initializeTableTree(MenuSystem menuSystem) {
		tableTree.removeAll();
		if (menuSystem != null) {
			try {
				// the main menu is the root of the displayed tree
				initializeTableTreeMenu(null, menuSystem.getMenuByIndex(MenuMenu.MAINMENU_INDEX));
			} catch (MenuSystemException ex) {
				ResolUtils.log(ex);
			}
		}
		tableTree.redraw();
	}

	/**
	 * Adds one row per visible line of the menu under parentItem, or at the top level when it is
	 * null. The title falls back from the default localization to English, then to the first
	 * emitting language, then to "N/A". Edit lines link the row to every ValueInfo with the same
	 * index; menu jumps recurse with the new row as parent.
	 */
	void initializeTableTreeMenu(TreeItem parentItem, MenuMenu menu) {
		for (MenuLine line: menu.getLines()) {
			if (isLineVisible(line)) {
				String title = line.getText().getLocalizedText(null);
				if (title == null) {
					MenuLanguage lang;
					try {
						lang = menu.getMenuSystem().getLanguageById("en");
					} catch (MenuSystemException e) {
						lang = null;
					}
					if (lang != null) {
						title = line.getText().getLocalizedText(lang);
					}
				}
				if (title == null) {
					MenuLanguage[] langs = menu.getMenuSystem().getEmittingLanguages();
					if (langs != null && langs.length > 0) {
						title = line.getText().getLocalizedText(langs[0]);
					}
				}
				if (title == null) {
					title = "N/A";
				}
				TreeItem item;
				if (parentItem != null) {
					item = new TreeItem(parentItem, 0);
				} else {
					item = new TreeItem(tableTree, 0);
				}
				item.setText(1, title);
				MenuLineAction action = line.getAction();
				if (action.getType() == MenuLineAction.EDIT_TYPE) {
					MenuValue value = action.getValue();
					if (value != null) {
						// Column 0 shows the value's index through SR.toHexString.
						item.setText(0, SR.toHexString(value.getIndex(), 4, true));
						for (int j = 0; j < valueInfos.size(); j++) {
							ValueInfo info = valueInfos.get(j);
							if (info.value.getIndex() == value.getIndex()) {
								info.items.add(item);
								// The row's data is the position in valueInfos, which
								// getSelectedValueInfo and the HTML export read back; with
								// duplicate indexes the last match wins.
								item.setData(new Integer(j));
								// Fills columns 2 and 3 and the icon for the new row right away.
								updateValue(info);
							}
						}
					}
				} else if (action.getType() == MenuLineAction.MENUJUMP_TYPE) {
					MenuMenu submenu = action.getMenu();
					if (menu != null) {
						initializeTableTreeMenu(item, submenu);
					}
				}
			}
		}
	}
	
	/**
	 * A menu counts as visible when at least one of its lines is; menus whose lines are all hidden
	 * get no row.
	 */
	boolean isMenuVisible(MenuMenu menu) {
		boolean visible = false;
		for (MenuLine line: menu.getLines()) {
			if (isLineVisible(line)) {
				visible = true;
				break;
			}
		}
		return visible;
	}
	
	/**
	 * An edit line is visible only if its value made it into valueInfos under the storage filter;
	 * a jump line is visible if its target menu has a visible line; a missing action or any other
	 * action type hides the line.
	 */
	boolean isLineVisible(MenuLine line) {
		boolean visible = false;
		MenuLineAction action = line.getAction();
		if (action != null) {
			if (action.getType() == MenuLineAction.EDIT_TYPE) {
				MenuValue value = action.getValue();
				if (value != null && getInfoByValue(value) != null) {
					visible = true;
				}
			} else if (action.getType() == MenuLineAction.MENUJUMP_TYPE) {
				visible = visible || isMenuVisible(action.getMenu());
			}
		}
		return visible;
	}

	void updateValues() {
		for (ValueInfo info: valueInfos) {
			updateValue(info);
		}
	}
	
	/**
	 * Single selection mode means only the first selected row matters; menu rows carry no data, so
	 * selecting one yields null, as does an empty selection.
	 */
	ValueInfo getSelectedValueInfo() {
		TreeItem[] items = tableTree.getSelection();
		Integer nr = null;
		if (items.length != 0) {
			nr = (Integer)items[0].getData();
		}
		ValueInfo info = null;
		if (nr != null) {
			info = valueInfos.get(nr);
		}
		return info;
	}
	
	/**
	 * Fills the value area and the details for the selected row, or disables and clears them. The
	 * scale range is counted in steps: min 0, max 100 and quant 5 give positions 0 to 20. The menu
	 * path is built by walking referencing lines upward, each outer title going on top with the
	 * inner text indented below it.
	 */
	public void updateSelectedValue() {
		ValueInfo info = getSelectedValueInfo();
		boolean hasInfo = (info != null);
		sclValue.setEnabled(hasInfo);
		txtValue.setEnabled(hasInfo);
		btnResetToStored.setEnabled(hasInfo);
		btnResetToDefault.setEnabled(hasInfo);
		txtComment.setEnabled(hasInfo);
		if (hasInfo) {
			MenuValue value = info.value;
			sclValue.setMinimum(convertToScale(info, info.minValue));
			sclValue.setMaximum(convertToScale(info, info.maxValue));
			sclValue.setPageIncrement(10);
			setScaleValue(info);
			txtMinimum.setText(formatValue(info, info.minValue));
			txtMaximum.setText(formatValue(info, info.maxValue));
			txtQuant.setText(formatValue(info, info.quantValue));
			txtDefault.setText(formatValue(info, info.defaultValue));
			MenuLine line = value.getReferencingLine();
			String path = null;
			// Example: a value on line Temp inside a menu reached from line Settings of the main
			// menu gives "Settings\n-> Temp".
			while (line != null) {
				String text = line.getText().getLocalizedText(null);
				if (path != null) {
					path = text + "\n" + "-> " + path.replaceAll("\n", "\n  ");
				} else {
					path = text;
				}
				MenuMenu menu = (MenuMenu)line.getParent();
				line = menu.getReferencingLine();
				// Once no further line refers to the current menu, the path counts only if that
				// menu is the main menu.
				if (line == null) {
					// the path only counts if it ends at the root menu
					if (menu.getIndex() != MenuMenu.MAINMENU_INDEX) {
						path = null;
					}
				}
			}
			if (path == null) {
				path = SR.getString(this, "notInMenu");
			}
			txtMenu.setText(path);
			String comment = info.comment;
			if (comment == null) {
				comment = "";
			}
			txtComment.setText(comment);
		} else {
			// txtValue is cleared here because updateValue only sets it for a selected value.
			String s = "";
			txtMinimum.setText(s);
			txtMaximum.setText(s);
			txtQuant.setText(s);
			txtDefault.setText(s);
			txtComment.setText(s);
			txtValue.setText(s);
		}
	}
	
	/**
	 * Example: position 3 with minValue 10 and quantValue 5 gives 10 + 3 * 5 = 25.
	 */
	int convertFromScale(ValueInfo info, int input) {
		return info.minValue + input * info.quantValue;
	}

	/**
	 * Integer division truncates: 27 with minValue 10 and quantValue 5 gives position 3, which
	 * maps back to 25. A quantValue of 0 throws ArithmeticException.
	 */
	int convertToScale(ValueInfo info, int input) {
		return (input - info.minValue) / info.quantValue;
	}
	
	/**
	 * Reads the scale position back into store units, so a scale edit always lands on a multiple
	 * of quantValue above minValue.
	 */
	void changedValue(ValueInfo info) {
		info.changedValue = convertFromScale(info, sclValue.getSelection());
		info.changed = true;
		updateValue(info);
	}

	/**
	 * Setting the selection from code fires no SWT selection event, so changedValue keeps its
	 * exact value even when the scale shows a truncated position.
	 */
	void setScaleValue(ValueInfo info) {
		sclValue.setSelection(convertToScale(info, info.changedValue));
		updateValue(info);
	}
	
	/**
	 * Matches by object identity and returns the first hit, or null when the value is not listed.
	 */
	ValueInfo getInfoByValue(MenuValue value) {
		ValueInfo result = null;
		for (int i = 0; i < valueInfos.size(); i++) {
			ValueInfo info = valueInfos.get(i);
			if (info.value == value) {
				if (result == null) {
					result = info;
				}
			}
		}
		return result;
	}

	/**
	 * Checks the three constraint lists of the value against the referenced values' changedValue;
	 * references to unlisted values are ignored. Greater-than needs changedValue >= ref + diff: 50
	 * against ref 45 with diff 5 passes, 49 fails. Less-than needs changedValue <= ref - diff, and
	 * not-equal fails on equality. Each failure adds a line to sb when it is given. With
	 * isConstraint false every referenced value is refreshed too, with true, so the refresh goes
	 * one level and stops.
	 */
	boolean checkConstraints(ValueInfo info, StringBuffer sb, boolean isConstraint) {
		boolean valid = true;
		MenuValue value = info.value;
		MenuType type = value.getType();
		MenuValueConstraint[] constraints;
		
		constraints = value.getGreaterThanConstraints();
		for (int i = 0; i < constraints.length; i++) {
			MenuValueConstraint constraint = constraints[i];
			// diff is converted with this value's type, so both sides are compared in store units.
			int diff = type.convertToStore(constraint.getDiff());
			MenuValue refValue = constraint.getValue();
			ValueInfo refInfo = (refValue == null) ? null : getInfoByValue(refValue);
			if (refInfo != null) {
				if (info.changedValue < refInfo.changedValue + diff) {
					if (sb != null) {
						sb.append(" - ").append(value.getId()).append(" > ").append(refValue.getId()).append("\r\n");
					}
					valid = false;
				}
				if (!isConstraint) {
					updateValue(refInfo, true);
				}
			}
		}
		
		constraints = value.getLessThanConstraints();
		for (int i = 0; i < constraints.length; i++) {
			MenuValueConstraint constraint = constraints[i];
			int diff = type.convertToStore(constraint.getDiff());
			MenuValue refValue = constraint.getValue();
			ValueInfo refInfo = (refValue == null) ? null : getInfoByValue(refValue);
			if (refInfo != null) {
				if (info.changedValue > refInfo.changedValue - diff) {
					if (sb != null) {
						sb.append(" - ").append(value.getId()).append(" < ").append(refValue.getId()).append("\r\n");
					}
					valid = false;
				}
				if (!isConstraint) {
					updateValue(refInfo, true);
				}
			}
		}
		
		constraints = value.getNotEqualToConstraints();
		for (int i = 0; i < constraints.length; i++) {
			MenuValueConstraint constraint = constraints[i];
			MenuValue refValue = constraint.getValue();
			ValueInfo refInfo = (refValue == null) ? null : getInfoByValue(refValue);
			if (refInfo != null) {
				if (refInfo.changedValue == info.changedValue) {
					if (sb != null) {
						sb.append(" - ").append(value.getId()).append(" <> ").append(refValue.getId()).append("\r\n");
					}
					valid = false;
				}
				if (!isConstraint) {
					updateValue(refInfo, true);
				}
			}
		}
		
		return valid;
	}

	/**
	 * Full refresh, including the referenced values and, for the selected value, the details area.
	 */
	void updateValue(ValueInfo info) {
		updateValue(info, false);
	}
	
	/**
	 * isConstraints true, or a value other than the selected one, refreshes only the tree rows and
	 * leaves the value text and the warning in the details area alone. valid is recomputed per
	 * row, so a value without rows keeps its last result.
	 */
	void updateValue(ValueInfo info, boolean isConstraints) {
		
		// update info of line(s)
		for (int i = 0; i < info.items.size(); i++) {
			TreeItem item = info.items.get(i);
			
			// check constraints
			StringBuffer sb = new StringBuffer();
			// The header is always added, so txtWarning is never empty; it is hidden instead when
			// the value is valid.
			sb.append(SR.getString(this, "failedConstraints")).append("\r\n");
			// The check, and the refresh of referenced values, run once for each row of this
			// value.
			info.valid = checkConstraints(info, sb, isConstraints);
			Image image = info.valid ? emptyImage : errorImage;
			item.setImage(1, image);
				
			int colorId;
			Font font;
			// Red bold marks an edit, dark green bold a value that differs from its default
			// without an edit, and black plain a value at its default.
			if (info.changed) {
				colorId = SWT.COLOR_RED;
				font = changedFont;
			} else {
				if (info.changedValue != info.defaultValue) {
					colorId = SWT.COLOR_DARK_GREEN;
					font = changedFont;
				} else {
					colorId = SWT.COLOR_BLACK;
					font = unchangedFont;
				}
			}
			item.setFont(font);
			item.setForeground(tableTree.getDisplay().getSystemColor(colorId));
			// Column 2 always shows stored; column 3 only shows a value while it is changed. text
			// ends as the changed value when there is one and the stored value otherwise, and
			// txtValue shows that.
			String text = formatValue(info, info.storedValue);
			item.setText(2, text);
			if (info.changed) {
				text = formatValue(info, info.changedValue);
				item.setText(3, text);
			} else {
				item.setText(3, "");
			}
				
			if (!isConstraints && info == getSelectedValueInfo()) {
				txtValue.setText(text);	
				txtWarning.setText(sb.toString());
				// pack resizes the label to the new message text.
				txtWarning.pack();
				txtWarning.setVisible(!info.valid);
			}
		}
	}

	/**
	 * Formats a store-unit number through the value's own MenuType.
	 */
	String formatValue(ValueInfo info, int v) {
		MenuValue value = info.value;
		MenuType type = value.getType();
		return type.formatValue(v, null);
	}

	@Override
	public void setFocus() {
	}
	
	/**
	 * Opens the port, connects the protocol and schedules either a read job or a write job, plus a
	 * finishing job that waits for it. The jobs share results (0 write count, 1 write failures, 2
	 * read count, 3 read failures) and resultTexts (0 write failure ids, 1 read failure ids) with
	 * the finishing job through final arrays. With an empty value list nothing is opened and only
	 * a warning is shown.
	 */
	void transferValues(final Shell shell, boolean write) {
		if (valueInfos.size() == 0) {
			openMessageDialog(SR.getString(this, "warnNoValues"));
		} else {
			try {
				CommPort port = serialPortBar.openTransparent(getPartName());
				vbus.connect(port);
				IProgressService ps = PlatformUI.getWorkbench().getProgressService();
				final IJobManager jm = Platform.getJobManager();
				final Object family = this;
				final int[] results = new int[4];
				final String[] resultTexts = new String[2];
				final IStatus[] finishStatus = new Status[1];
				// Writing sends every value, then reads all back in write mode, where any value
				// whose device reading differs from changedValue stays changed. If some remain
				// changed, counters are reset and the write and read run once more, so there are
				// at most two rounds.
				if (write) {
					Job writeJob = new Job("Writing values") {
						protected IStatus run(IProgressMonitor monitor) {
							IStatus status;
							try {
								status = writeValues(family, results, resultTexts, monitor, false);
								if (status.isOK()) {
									status = readValues(shell, true, family, results, resultTexts, monitor);
								}
								if (status.isOK()) {
									int changedCount = 0;
									for (int i = 0; i < valueInfos.size(); i++) {
										ValueInfo info = valueInfos.get(i);
										if (info.changed) {
											changedCount++;
										}
									}
									if (changedCount > 0) {
										// The counters restart so the dialog reports only the
										// second round; the texts restart on that round's first
										// failure, when their counter is zero.
										results[0] = 0; // nr
										results[1] = 0; // numFails
										results[2] = 0; // nr
										results[3] = 0; // numFails
										if (status.isOK()) {
											status = writeValues(family, results, resultTexts, monitor, false);
										}
										if (status.isOK()) {
											status = readValues(shell, true, family, results, resultTexts, monitor);
										}
									}
								}
							} catch (Exception e) {
								status = Status.CANCEL_STATUS;
							}
							finishStatus[0] = status;
							return status;
						}
						// Identifies the job by the view instance, which the finishing job's join
						// waits on.
						public boolean belongsTo(Object refFamily) {
							if (family == refFamily) {
								return true;
							} else {
								return false;
							}
						}
					};
					writeJob.setPriority(Job.INTERACTIVE);
					ps.showInDialog(null, writeJob);
					writeJob.schedule();
				} else {
					Job readJob = new Job("Reading values") {
						protected IStatus run(IProgressMonitor monitor) {
							try {
								// Read mode passes write false, so each value read successfully
								// takes the device value as changedValue and loses its changed
								// flag.
								IStatus status = readValues(shell, write, family, results, resultTexts, monitor);
								finishStatus[0] = status;
								return status;
							} catch (InterruptedException e) {
								return Status.CANCEL_STATUS;
							}
						}
						public boolean belongsTo(Object refFamily) {
							if (family == refFamily) {
								return true;
							} else {
								return false;
							}
						}
					};
					readJob.setPriority(Job.INTERACTIVE);
					ps.showInDialog(null, readJob);
					readJob.schedule();
				}
				// join blocks until every job of this view's family is done, then the protocol is
				// disconnected and the results shown through syncExec on the UI thread.
				Job finishingJob = new Job("Finishing transfer") {
					protected IStatus run(IProgressMonitor monitor) {
						try {
							jm.join(family, monitor);
							vbus.disconnect();
							shell.getDisplay().syncExec(new Runnable() {
								@Override
								public void run() {
									// A status other than OK, or none from a job that ended
									// without one, is reported as a failed connection.
									if (finishStatus[0] != null && finishStatus[0].isOK()) {
										for (int i = 0; i < valueInfos.size(); i++) {
											updateValue(valueInfos.get(i));
										}
										String msg = "";
										// Each failure kind adds its count, its formatted message
										// and up to ten ids; if both kinds failed a blank line
										// separates them, and with no failures no dialog opens.
										if (results[1] != 0) {
											msg = SR.formatString(this, "errWriteFailed", new Object[] {
												new Integer(results[1]), new Integer(results[0])	
											});
											msg = msg + resultTexts[0];
										}
										if (results[3] != 0) {
											if (msg.length() > 0) {
												msg = msg + "\n\n";
											}
											msg = msg + SR.formatString(this, "errReadFailed", new Object[] {
												new Integer(results[3]), new Integer(results[2])	
											});
											msg = msg + resultTexts[1];
										}
										if (msg.length() > 0) {
											openMessageDialog(msg);
										}
									} else {
										openMessageDialog(SR.getString(this, "errUnableToConnect"));
									}
								}
							});
							monitor.done();
							return Status.OK_STATUS;
						} catch (InterruptedException e) {
							return Status.CANCEL_STATUS;
						}
					}
				};
				finishingJob.setPriority(Job.INTERACTIVE);
				ps.showInDialog(null, finishingJob);
				finishingJob.schedule();
			} catch (Exception ex) {
				// A port that cannot be opened or connected ends here before any job is scheduled.
				openExceptionDialog(SR.getString(this, "errConnect"), ex);
			}
		}
	}

	/**
	 * Picks the mode from the project's device. An rdcs id wins even if a menu system is present
	 * and loads the XML parameters; otherwise a menu system rebuilds the tree and applies saved
	 * values; with neither the no-device panel is shown.
	 */
	@Override
	public void restoreProject(ServiceCenterProject project, IMemento memento) {
		
		// kill old process, if any
		if (serverProcess != null) {
			// Setting the field to null makes the old watcher thread see a different process and
			// drop its results.
			serverProcess.destroy();
			serverProcess = null;
		}
		
		// get data
		ServiceCenterDevice device = project.getDevice();
		rdcsDeviceId = (device != null) ? device.getRptDeviceId() : null;
		MenuSystem menuSystem = (device != null) ? device.getMenuSystem() : null;
		
		if (rdcsDeviceId != null) {
			useNewParameterization = true;
			containerLayout.topControl = cmpRptContainer;
			webConfigParams = memento.getString(TAG_WEBPARAM);
		} else if (menuSystem != null) {
			useNewParameterization = false;
			containerLayout.topControl = cmpNormalContainer;
			initializeValues(menuSystem);
			// Children are matched to values by index. stored sets both stored and changed value,
			// and changed, read after it, overrides changedValue and sets the flag. A missing
			// comment entry resets the comment to null.
			IMemento[] children = memento.getChildren(TAG_VALUE);
			for (int i = 0; i < children.length; i++) {
				IMemento child = children[i];
				Integer indexObj = child.getInteger(TAG_INDEX);
				if (indexObj != null) {
					int index = indexObj.intValue();
					for (int j = 0; j < valueInfos.size(); j++) {
						ValueInfo info = valueInfos.get(j);
						if (index == info.value.getIndex()) {
							Integer storedObj = child.getInteger(TAG_STORED);
							if (storedObj != null) {
								info.storedValue = storedObj.intValue();
								info.changedValue = storedObj.intValue();
							}
							Integer changedObj = child.getInteger(TAG_CHANGED);
							if (changedObj != null) {
								info.changedValue = changedObj.intValue();
								info.changed = true;
							}
							info.comment = child.getString(TAG_COMMENT);
						}
					}
				}
			}
			// Rows were filled during the tree build with defaults, so they are refreshed once the
			// memento values are in.
			updateValues();
		} else {
			useNewParameterization = false;
			containerLayout.topControl = cmpNoDeviceContainer;
		}
		cmpContainer.layout();
	}

	/**
	 * Mirrors restoreProject. A value gets a child only if it is changed, differs from its default
	 * or has a comment, and each child entry is written only when it differs from what restore
	 * would assume. Example: stored equal to default, not changed and no comment writes nothing,
	 * and restore leaves it at the default.
	 */
	@Override
	public void saveProject(ServiceCenterProject project, IMemento memento) {
		if (!useNewParameterization) {
			for (int i = 0; i < valueInfos.size(); i++) {
				ValueInfo info = valueInfos.get(i);
				if (info.changed || info.storedValue != info.defaultValue || info.comment != null) {
					IMemento child = memento.createChild(TAG_VALUE);
					child.putInteger(TAG_INDEX, info.value.getIndex());
					if (info.storedValue != info.defaultValue) {
						child.putInteger(TAG_STORED, info.storedValue);
					}
					if (info.changed) {
						child.putInteger(TAG_CHANGED, info.changedValue);
					}
					if (info.comment != null) {
						child.putString(TAG_COMMENT, info.comment);
					}
				}
			}
		} else {
			memento.putString(TAG_WEBPARAM, webConfigParams);
		}
	}

	/**
	 * Cheat sheet entry point: params[0] selects the step, and the view is shown first in every
	 * case. Read and write steps only schedule jobs, so a true result does not mean the transfer
	 * succeeded; an unknown step or any exception reports false.
	 */
	public static class Actions extends Action implements ICheatSheetAction {
		public void run(String[] params, ICheatSheetManager manager) {
			boolean result = true;
			try {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				ParameterizationView view = (ParameterizationView)window.getActivePage().showView(ParameterizationView.ID_VIEW);
				String type = params[0];
				if (type.equals("showView")) {
				} else if (type.equals("newProject")) {
					result = ServiceCenterApplication.getInstance().newProject(window);
				} else if (type.equals("readValues")) {
					view.transferValues(window.getShell(), false);
				} else if (type.equals("writeValues")) {
					view.transferValues(window.getShell(), true);
				} else {
					result = false;
				}
			} catch (Exception ex) {
				ResolUtils.log(ex);
				result = false;
			}
			notifyResult(result);
		}
	};
	
	/**
	 * Writes Parameter.html into the chosen directory, replacing any file of that name, then
	 * copies every file from the plugin's html folder beside it, since the page refers to a
	 * stylesheet and images by relative name. A cancelled dialog does nothing, and errors are only
	 * logged.
	 */
	public void exportValues(Shell shell) {
		DirectoryDialog dlg = new DirectoryDialog(shell, SWT.NONE);
		String directory = dlg.open();
		if (directory != null) {
			try {
				FileOutputStream os = new FileOutputStream(new File(directory, "Parameter.html"));
				PrintWriter out = new PrintWriter(os);
				exportValuesToHtml(out);
				out.flush();
				out.close();
				
				URL url;
				url = ParameterizationPlugin.getInstance().find(new Path("html"));
				url = Platform.resolve(url);
				if (url != null) {
					File srcDir = new File(url.getFile());
					File[] srcFiles = srcDir.listFiles();
					for (int i = 0; i < srcFiles.length; i++) {
						File srcFile = srcFiles[i];
						FileInputStream is = new FileInputStream(srcFile);
						int length = is.available();
						byte[] buffer = new byte[length];
						is.read(buffer);
						is.close();
						File dstFile = new File(directory, srcFile.getName());
						os = new FileOutputStream(dstFile);
						os.write(buffer);
						os.flush();
						os.close();
					}
				}
			} catch (Exception ex) {
				ResolUtils.log(ex);
			}
		}
	}
	
	/**
	 * Builds the page from the tree rows rather than from valueInfos, so only visible lines
	 * appear, in tree order. A missing project name falls back to "Unbenannt" and a missing device
	 * to a fixed title; the header text is encoded with numeric references.
	 */
	public void exportValuesToHtml(PrintWriter out) {
		ServiceCenterProject project = ServiceCenterPlugin.getInstance().getProject();
		ServiceCenterDevice device = (project != null) ? project.getDevice() : null;
		String projectName = (project != null) ? project.getFileName() : null;
		if (projectName == null) {
			projectName = "Unbenannt";
		}
		String deviceName = (device != null) ? device.getVendor() + " " + device.getName() : "Regler-Men\u00fcsystem";
		String header = encodeXmlString(deviceName + " [" + projectName + "]");
		TreeItem[] items = tableTree.getItems();
		ArrayList<Boolean> hierarchy = new ArrayList<Boolean>();
		out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");
		out.println("<html>");
		out.println("<head>");
		out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"parameterization.css\" />");
		out.println("<title>" + header + "</title>");
		out.println("</head>");
		out.println("<body>");
		out.println("<div class=\"rsctree\">");
		out.println("<table class=\"rsctree\">");
		out.println("<thead>");
		out.println("<th>Einstellwert</th>");
		out.println("<th>Grundeinstellung</th>");
		out.println("<th>Aktueller Wert</th>");
		out.println("</thead>");
		out.println("<tr><td colspan=\"3\"><div><img src=\"ftv2folderopen.gif\"><b>" + header + "</b></div></td></tr>");
		exportValuesToHtmlRec(out, items, hierarchy, 0);
		out.println("</table>");
		out.println("</div>");
		out.println("</body>");
		out.println("</html>");
	}
	
	/**
	 * Writes one table row per item, depth first, and returns the next row number so zebra
	 * striping runs across the whole tree rather than per level. hierarchy has one flag per
	 * ancestor level: true means that ancestor was the last sibling, drawn as blank, false as a
	 * vertical line. Example: a child of a non-last top row gets vertline, then node or lastnode.
	 * The third column is filled only when changedValue differs from the default.
	 */
	private int exportValuesToHtmlRec(PrintWriter out, TreeItem[] items, ArrayList<Boolean> hierarchy, int startLineNr) {
		int lineNr = startLineNr;
		for (int i = 0; i < items.length; i++) {
			TreeItem item = items[i];
			boolean isLast = (i == items.length - 1);
			TreeItem[] subItems = item.getItems();
			boolean hasChildren = (subItems.length != 0);
			String rowClass = ((lineNr & 1) == 0) ? "evenRow" : "oddRow";
			lineNr++;
			Integer nr = (Integer)item.getData();
			ValueInfo valueInfo = null;
			if (nr != null) {
				valueInfo = valueInfos.get(nr);
			}
			out.println("<tr class=\"" + rowClass + "\"><td>");
			out.println("<div>");
			for (int j = 0; j < hierarchy.size(); j++) {
				Boolean flag = hierarchy.get(j);
				String img;
				if (flag.booleanValue()) {
					img = "blank";
				} else {
					img = "vertline";
				}
				out.print("<img src=\"ftv2" + img + ".gif\">");
			}
			String img;
			if (hasChildren) {
				if (isLast) {
					img = "mlastnode";
				} else {
					img = "mnode";
				}
			} else {
				if (isLast) {
					img = "lastnode";
				} else {
					img = "node";
				}
			}
			out.print("<img src=\"ftv2" + img + ".gif\">");
			if (hasChildren) {
				img = "folderopen";
			} else {
				img = "doc";
			}
			out.print("<img src=\"ftv2" + img + ".gif\">");
			out.print("<span class=\"node\">");
			out.print(encodeXmlString(item.getText(1)));
			out.println("</span>");
			out.print("</div>");
			out.println("</td><td class=\"value\">");
			if (valueInfo != null) {
				String text = valueInfo.value.getType().formatValue(valueInfo.defaultValue, null);
				out.println(encodeXmlString(text));
			}
			out.println("</td><td class=\"value\">");
			if (valueInfo != null) {
				if (valueInfo.defaultValue != valueInfo.changedValue) {
					String text = valueInfo.value.getType().formatValue(valueInfo.changedValue, null);
					out.println(encodeXmlString(text));
				}
			}
			out.println("</td></tr>");
			// A copy per child level keeps each sibling's own flag out of the list that the
			// following siblings use.
			ArrayList<Boolean> newHierarchy = new ArrayList<Boolean>(hierarchy);
			newHierarchy.add(Boolean.valueOf(isLast));
			lineNr = exportValuesToHtmlRec(out, subItems, newHierarchy, lineNr);
		}
		return lineNr;
	}

	/**
	 * Sends values one behind: a value goes out only when the next qualifying value is reached,
	 * and the last one after the loop is the only call with true as final argument. A failed send
	 * releases the bus, waits three times and retries once; after a failure the next value gets no
	 * retry until one succeeds. A negative bus address skips all sends. The status is OK in every
	 * case; failures only show in results and resultTexts.
	 */
	private IStatus writeValues(Object family, int[] results, String[] resultTexts, IProgressMonitor monitor, boolean skipUnchanged) {
		monitor.beginTask("Writing values", valueInfos.size());
		int address = vbus.waitForFreeBus();
		boolean reconnect = true;
		if (address >= 0) {
			ValueInfo refInfo = null;
			for (int i = 0; i < valueInfos.size(); i++) {
				ValueInfo info = valueInfos.get(i);
				if (info.changed || !skipUnchanged) {
					if (refInfo != null) {
						results[0]++;
						monitor.subTask(SR.formatString(family, "progressWrite", new Object[] {
							new Integer(results[0]), new Integer(valueInfos.size()),
							new Integer(results[1]), refInfo.value.getId(),
						}));
						VBusDatagram datagram =	vbus.setValueById(address, refInfo.value.getIndex(), refInfo.changedValue, false);
						if (datagram == null && reconnect) {
							vbus.releaseBus(address);
							vbus.waitForFreeBus();
							vbus.waitForFreeBus();
							vbus.waitForFreeBus();
							datagram = vbus.setValueById(address, refInfo.value.getIndex(), refInfo.changedValue, false);
						}
						reconnect = (datagram != null);
						if (datagram == null) {
							int k = results[1]++;
							// k is the count before this failure: 0 starts the text, 1 to 9 add a
							// new line, 10 adds the "und weitere..." marker, and later ones add
							// nothing. Twelve failures therefore list ten ids and the marker.
							if (k == 10) {
								resultTexts[0] = resultTexts[0] + "\nund weitere...";
							} else {
								if (k < 10) {
									if (k == 0) {
										resultTexts[0] = "";
									} else {
										resultTexts[0] = resultTexts[0] + "\n";
									}
									resultTexts[0] = resultTexts[0] + " * " + refInfo.value.getId();
								}
							}
						}
						monitor.worked(1);
						if (monitor.isCanceled()) {
							break;
						}
					}
					refInfo = info;
				}
			}
			if (refInfo != null) {
				monitor.subTask(refInfo.value.getId());
				results[0]++;
				monitor.subTask(SR.formatString(family, "progressWrite", new Object[] {
					new Integer(results[0]), new Integer(valueInfos.size()), new Integer(results[1]), refInfo.value.getId(),
				}));
				if (vbus.setValueById(address, refInfo.value.getIndex(), refInfo.changedValue, true) == null) {
					int k = results[1]++;
					if (k == 10) {
						resultTexts[0] = resultTexts[0] + "\nund weitere...";
					} else {
						if (k < 10) {
							if (k == 0) {
								resultTexts[0] = "";
							} else {
								resultTexts[0] = resultTexts[0] + "\n";
							}
							resultTexts[0] = resultTexts[0] + " * " + refInfo.value.getId();
						}
					}
				}
				monitor.worked(1);
			}
			// Gives the bus back and waits for it to be free again before the next step uses it.
			vbus.releaseBus(address);
			vbus.waitForFreeBus();
		}
		monitor.done();
		return Status.OK_STATUS;
	}
	
	/**
	 * Reads every listed value in list order with the same retry and failure capping as
	 * writeValues. A read sets storedValue; in read mode changedValue follows it, and in write
	 * mode it is kept so changed reports a mismatch. Example: changedValue 30 read back as 30
	 * clears changed, read back as 25 keeps it set.
	 */
	private IStatus readValues(final Shell shell, boolean write, Object family, int[] results, String[] resultTexts, IProgressMonitor monitor) throws InterruptedException {
		monitor.beginTask("Reading values", valueInfos.size());
		int address = vbus.waitForFreeBus();
		boolean reconnect = true;
		if (address >= 0) {
			for (int i = 0; i < valueInfos.size(); i++) {
				ValueInfo info = valueInfos.get(i);
				results[2]++;
				monitor.subTask(SR.formatString(family, "progressRead", new Object[] {
					new Integer(results[2]), new Integer(valueInfos.size()), new Integer(results[3]), info.value.getId(),
				}));
				VBusDatagram datagram =	vbus.getValueById(address, info.value.getIndex());
				if (datagram == null && reconnect) {
					vbus.releaseBus(address);
					vbus.waitForFreeBus();
					vbus.waitForFreeBus();
					vbus.waitForFreeBus();
					datagram = vbus.getValueById(address, info.value.getIndex());
				}
				reconnect = (datagram != null);
				if (datagram != null) {
					info.storedValue = datagram.getValue();
					if (!write) {
						info.changedValue = info.storedValue;
					}
					info.changed = info.storedValue != info.changedValue;
				} else {
					int k = results[3]++;
					if (k == 10) {
						resultTexts[1] = resultTexts[1] + "\nund weitere...";
					} else {
						if (k < 10) {
							if (k == 0) {
								resultTexts[1] = "";
							} else {
								resultTexts[1] = resultTexts[1] + "\n";
							}
							resultTexts[1] = resultTexts[1] + " * " + info.value.getId();
						}
					}
				}
				monitor.worked(1);
				if (monitor.isCanceled()) {
					break;
				}
			}
			vbus.releaseBus(address);
			vbus.waitForFreeBus();
		}
		monitor.done();
		return Status.OK_STATUS;
	}

	/**
	 * Encodes every UTF-16 unit as a numeric character reference, so "A&" becomes "&#65;&#38;" and
	 * no character needs a named escape. Null stays null.
	 */
	private static String encodeXmlString(String input) {
		if (input == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			sb.append("&#").append((int)c).append(";");
		}
		return sb.toString();
	}

	private Button btnStartExternalParam;
	/**
	 * The StackLayout of cmpContainer; its topControl decides the shown panel.
	 */
	private StackLayout containerLayout;

	private Composite cmpNoDeviceContainer;

	private Composite cmpBrowserContainer;

	private Composite cmpStartingServerContainer;

	private Composite cmpStartServerContainer;

	private Composite cmpNormalContainer;

	private Composite cmpRptContainer;

	private Composite cmpContainer;

	/**
	 * XML text of webparams with property elements; written by restoreProject and the watcher
	 * thread, and turned into the temporary properties file at each launch.
	 */
	private String webConfigParams;
	
}
