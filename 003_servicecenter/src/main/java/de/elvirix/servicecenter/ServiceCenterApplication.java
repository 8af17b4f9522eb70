/*
 * Workbench advisor and platform entry point that starts the UI, builds the menus and cool bar,
 * and tracks the current project file. run reads command-line options and detects the light
 * edition before creating the workbench, which then calls initialize, preWindowOpen,
 * fillActionBars and postWindowOpen. After a window opens, queued tasks run, then an optional
 * startup device and startup project are loaded. projectFileName is the target of plain saves;
 * opening, saving or restoring a file sets it, and a finished new-project wizard clears it.
 */
package de.elvirix.servicecenter;

import de.elvirix.CorePlugin;
import de.elvirix.SR;

import java.util.ArrayList;

import org.eclipse.core.runtime.IPlatformRunnable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;

public class ServiceCenterApplication extends WorkbenchAdvisor implements IPlatformRunnable {
	/**
	 * Set by every constructor call, so getInstance returns the most recently created advisor, or
	 * null before one exists.
	 */
	private static ServiceCenterApplication instance;

	boolean isLightVersion;
	String vendorName;

	/**
	 * Runnables queued through addTask; each postWindowOpen call runs them in insertion order.
	 */
	private ArrayList tasks;
	private String lazyLoadProjectFileName;
	String projectFileName;

	private static void setInstance(ServiceCenterApplication _instance) {
		instance = _instance;
	}
	public static ServiceCenterApplication getInstance() {
		return instance;
	}

	public ServiceCenterApplication() {
		setInstance(this);

		tasks = new ArrayList();

		// The vendor name only feeds the window title; without the system property it falls back
		// to the vendor constant on ServiceCenterDevice.
		vendorName = System.getProperty("servicecenter.vendor");
		if (vendorName == null) {
			vendorName = ServiceCenterDevice.VENDOR_RESOL;
		}
	}

	public String getLazyLoadProjectFileName() {
		return lazyLoadProjectFileName;
	}

	public void setLazyLoadProjectFileName(String lazyLoadProjectFileName) {
		this.lazyLoadProjectFileName = lazyLoadProjectFileName;
	}

	public Object run(Object inArgs) throws Exception {
		String[] args = (String[])inArgs;
		int index = 0;
		// Scans every argument and uses only "-openProject" (in any case) followed by a value,
		// skipping the rest. For {"-clean", "-openProject", "a.rsc"} the file name becomes a.rsc.
		// A trailing "-openProject" with no value is ignored, and a repeated option keeps the last
		// file.
		while (index < args.length) {
			String arg = args[index++];
			if ("-openProject".equalsIgnoreCase(arg) && index < args.length) {
				String fileName = args[index++];
				setLazyLoadProjectFileName(fileName);
			}
		}

		// The edition counts as light when the full bundle is not installed; preWindowOpen then
		// hides the cool bar.
		isLightVersion = (Platform.getBundle("de.elvirix.servicecenter.full") == null);

		Display display = PlatformUI.createDisplay();
		try {
			int result = PlatformUI.createAndRunWorkbench(display, this);
			// Any result other than a restart request ends the platform normally; the display is
			// disposed either way.
			if (result == PlatformUI.RETURN_RESTART) {
				return IPlatformRunnable.EXIT_RESTART;
			}
		} finally {
			display.dispose();
		}
		return IPlatformRunnable.EXIT_OK;
	}

	public String getInitialWindowPerspectiveId() {
		return "de.elvirix.servicecenter.ServiceCenterPerspective";
	}

	public void initialize(IWorkbenchConfigurer configurer) {
		super.initialize(configurer);

		configurer.setSaveAndRestore(true);
	}

	public void preWindowOpen(IWorkbenchWindowConfigurer configurer) {
		super.preWindowOpen(configurer);

		configurer.setShowMenuBar(true);
		configurer.setShowCoolBar(!isLightVersion);
		configurer.setShowFastViewBars(false);
		configurer.setShowPerspectiveBar(true);
		configurer.setShowProgressIndicator(true);
		configurer.setShowStatusLine(true);

		configurer.setTitle(vendorName + " ServiceCenter");
	}

	public void fillActionBars(IWorkbenchWindow window, IActionBarConfigurer configurer, int flags) {
		super.fillActionBars(window, configurer, flags);

		// flags is a bit mask, so the menu bar and the cool bar are each filled only when their
		// bit is set.
		if ((flags & FILL_MENU_BAR) != 0) {
			IMenuManager mainMenu = configurer.getMenuManager();
			MenuManager fileMenu = new MenuManager(SR.getString(this, "menuFile"), IWorkbenchActionConstants.M_FILE);
			// The group markers give other contributions named slots in the File and Help menus,
			// ahead of the separator and the Quit or About action.
			fileMenu.add(new GroupMarker(IWorkbenchActionConstants.FILE_START));
			fileMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
			fileMenu.add(new GroupMarker(IWorkbenchActionConstants.FILE_END));
			fileMenu.add(new Separator());
			fileMenu.add(ActionFactory.QUIT.create(window));
			mainMenu.add(fileMenu);

			MenuManager windowMenu = new MenuManager(SR.getString(this, "menuWindow"), IWorkbenchActionConstants.M_WINDOW);

			MenuManager windowViewMenu = new MenuManager(SR.getString(this, "menuWindowView"));
			windowViewMenu.add(ContributionItemFactory.VIEWS_SHORTLIST.create(window));
			windowMenu.add(windowViewMenu);

			mainMenu.add(windowMenu);

			MenuManager helpMenu = new MenuManager(SR.getString(this, "menuHelp"), IWorkbenchActionConstants.M_HELP);
			helpMenu.add(new GroupMarker(IWorkbenchActionConstants.HELP_START));
			helpMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
			helpMenu.add(new GroupMarker(IWorkbenchActionConstants.HELP_END));
			helpMenu.add(new Separator());
			helpMenu.add(ActionFactory.ABOUT.create(window));
			mainMenu.add(helpMenu);
		}
		if ((flags & FILL_COOL_BAR) != 0) {
			ICoolBarManager coolBar = configurer.getCoolBarManager();

			ToolBarManager fileToolBar = new ToolBarManager(coolBar.getStyle());
			fileToolBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
			coolBar.add(new ToolBarContributionItem(fileToolBar, IWorkbenchActionConstants.TOOLBAR_FILE));

			coolBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		}
	}

	public void postWindowOpen(IWorkbenchWindowConfigurer configurer) {
		super.postWindowOpen(configurer);

		for (int i = 0; i < tasks.size(); i++) {
			Runnable task = (Runnable)tasks.get(i);
			task.run();
		}

		// A startup device is chosen by exact, case-sensitive match of the property against device
		// ids; the first match gets a new project, and an unknown id opens nothing.
		String deviceName = System.getProperty("servicecenter.startupDevice");
		if ((deviceName != null) && (deviceName.length() > 0)) {
			ServiceCenterPlugin plugin = ServiceCenterPlugin.getInstance();

			ServiceCenterPlugin.Device[] devices = plugin.devices;
			ServiceCenterDevice device = null;
			for (int i = 0; i < devices.length; i++) {
				if (deviceName.equals(devices[i].id)) {
					device = devices[i].device;
					break;
				}
			}

			if (device != null) {
				plugin.newProject(device);
			}
		}

		// A file given with -openProject wins over the startup project property, which is read
		// only when the argument was absent or empty.
		String projectName = getLazyLoadProjectFileName();
		if ((projectName == null) || (projectName.length() == 0)) {
			projectName = System.getProperty("servicecenter.startupProject");
		}
		if ((projectName != null) && (projectName.length() > 0)) {
			ServiceCenterPlugin.getInstance().restoreProject(projectName);
			// Remembering the restored file makes a later plain save write back to it without
			// asking.
			projectFileName = projectName;
		}
	}

	protected void addTask(Runnable task) {
		tasks.add(task);
	}

	public boolean newProject(IWorkbenchWindow window) {
		NewProjectWizard wizard = new NewProjectWizard();
		WizardDialog dlg = new WizardDialog(window.getShell(), wizard);
		dlg.setBlockOnOpen(true);

		int result = dlg.open();
		if (result == WizardDialog.OK) {
			// Clearing the file name makes the next saveProject show the Save dialog, so the new
			// project does not overwrite the previously open file.
			projectFileName = null;
			return true;
		}

		return false;
	}

	public void openProject(IWorkbenchWindow window) {
		FileDialog dlg = new FileDialog(window.getShell(), SWT.OPEN);
		prepareFileDialog(dlg);
		String result = dlg.open();
		if (result != null) {
			ServiceCenterPlugin.getInstance().restoreProject(result);
			projectFileName = result;
		}
	}

	public void saveProject(IWorkbenchWindow window) {
		saveProject(window, projectFileName);
	}

	public void saveProjectAs(IWorkbenchWindow window) {
		saveProject(window, null);
	}

	/**
	 * A null defaultFileName shows a Save dialog prefilled with the current file name; cancelling
	 * returns null, which skips the save and leaves projectFileName unchanged.
	 */
	void saveProject(IWorkbenchWindow window, String defaultFileName) {
		String fileName;
		if (defaultFileName == null) {
			FileDialog dlg = new FileDialog(window.getShell(), SWT.SAVE);
			prepareFileDialog(dlg);
			if (projectFileName != null) {
				dlg.setFileName(projectFileName);
			}
			fileName = dlg.open();
		} else {
			fileName = defaultFileName;
		}
		if (fileName != null) {
			ServiceCenterPlugin.getInstance().saveProject(fileName);
			projectFileName = fileName;
		}
	}

	void prepareFileDialog(FileDialog dlg) {
		// Names and extensions are matched by position, so index 0 pairs the project description
		// with *.rsc and index 1 pairs all files with *.*.
		dlg.setFilterNames(new String[] { "ServiceCenter projects (*.rsc)", "All files (*.*)" });
		dlg.setFilterExtensions(new String[] { "*.rsc", "*.*" });
		dlg.setFilterPath(CorePlugin.getUserDir().toString());
	}

}
