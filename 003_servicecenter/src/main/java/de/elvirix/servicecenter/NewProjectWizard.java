/*
 * Three-page wizard that lets the user pick a device and start a new project for it. The pages are
 * added in order: an intro text, device selection, then a closing text. The selection page stores
 * the chosen device in the wizard's selectedDevice field each time its combo changes, and
 * performFinish passes that device to the plugin singleton's newProject. Finishing is offered only
 * once the last page is showing.
 */
package de.elvirix.servicecenter;

import de.elvirix.SR;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.IViewDescriptor;
import org.eclipse.ui.views.IViewRegistry;

public class NewProjectWizard extends Wizard {
	/**
	 * Written by DeviceSelectionPage.updatePlugins and read by performFinish; it holds whichever
	 * device was selected last.
	 */
	ServiceCenterDevice selectedDevice;

	public String getWindowTitle() {
		return SR.getString(this, "wizard.Title");
	}

	class IntroPage extends WizardPage {
		public IntroPage() {
			super("intro", SR.getClassString(IntroPage.class, "introPage.Title"), null);
		}

		@Override
		public void createControl(Composite parent) {
			StyledText text = new StyledText(parent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
			// Matching the parent's background and removing the caret make the read-only text look
			// like a plain label rather than an input field.
			text.setBackground(parent.getBackground());
			text.setText(SR.getString(this, "introPage.Text"));
			text.setCaret(null);

			setControl(text);
		}
	}

	class DeviceSelectionPage extends WizardPage {
		Combo cmbDevice;
		Table tblPlugins;

		public DeviceSelectionPage() {
			super("deviceSelection", SR.getClassString(DeviceSelectionPage.class, "deviceSelectionPage.Title"), null);
		}

		@Override
		public void createControl(Composite parent) {
			Composite cmpContent = new Composite(parent, SWT.NONE);
			cmpContent.setLayout(new GridLayout(1, false));

			Label lblHeader = new Label(cmpContent, SWT.NONE);
			lblHeader.setText(SR.getString(this, "deviceSelectionPage.lblHeader.Text"));
			lblHeader.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

			cmbDevice = new Combo(cmpContent, SWT.READ_ONLY);
			cmbDevice.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

			Label lblPlugins = new Label(cmpContent, SWT.NONE);
			lblPlugins.setText(SR.getString(this, "deviceSelectionPage.lblPlugins.Text"));
			lblPlugins.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

			tblPlugins = new Table(cmpContent, SWT.SINGLE);
			tblPlugins.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			cmpContent.layout();

			ServiceCenterPlugin.Device[] devices = ServiceCenterPlugin.getInstance().devices;
			for (int i = 0; i < devices.length; i++) {
				ServiceCenterDevice device = devices[i].getDevice();

				String vendor = device.getVendor();
				String name = device.getName();

				if (vendor != null) {
					name = vendor + " " + name;
				}

				cmbDevice.add(name);
				// Each device is stored under its combo index as a string key, so combo entry i
				// maps back to devices[i]; updatePlugins depends on items and keys being added in
				// the same order.
				cmbDevice.setData(Integer.toString(i), device);
			}

			// Selecting the first entry and calling updatePlugins before the listener is attached
			// fills the table and sets selectedDevice even if the user never touches the combo.
			cmbDevice.select(0);
			updatePlugins();

			cmbDevice.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					updatePlugins();
				}
			});

			setControl(cmpContent);
		}

		public void updatePlugins() {
			tblPlugins.removeAll();

			// Recovers the device through the index key written in createControl; for example,
			// selection index 2 reads key "2".
			selectedDevice = (ServiceCenterDevice)cmbDevice.getData(Integer.toString(cmbDevice.getSelectionIndex()));

			ServiceCenterPlugin.Plugin[] plugins = ServiceCenterPlugin.getInstance().plugins;

			IViewRegistry reg = PlatformUI.getWorkbench().getViewRegistry();

			for (int i = 0; i < plugins.length; i++) {
				ServiceCenterPlugin.Plugin plugin = plugins[i];

				String id = plugin.getId();
				String viewId = plugin.getViewId();

				// A plugin is listed only when its view id is registered in the workbench and the
				// selected device supports the plugin id; the row shows the view's label, not the
				// plugin id.
				IViewDescriptor view = reg.find(viewId);
				if (view != null) {
					if (selectedDevice.supportsPlugin(id)) {
						TableItem item = new TableItem(tblPlugins, SWT.NONE);
						item.setText(view.getLabel());
					}
				}
			}
		}
	}

	class FinishPage extends WizardPage {
		public FinishPage() {
			super("finish", SR.getClassString(FinishPage.class, "finishPage.Title"), null);
		}

		@Override
		public void createControl(Composite parent) {
			StyledText text = new StyledText(parent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
			text.setBackground(parent.getBackground());
			text.setText(SR.getString(this, "finishPage.Text"));
			text.setCaret(null);

			setControl(text);
		}
	}

	public void addPages() {
		addPage(new IntroPage());
		addPage(new DeviceSelectionPage());
		addPage(new FinishPage());
	}

	public boolean canFinish() {
		// Finish stays disabled on the intro and selection pages, so the user must step through to
		// the last page.
		return (getContainer().getCurrentPage() instanceof FinishPage);
	}

	public boolean performFinish() {
		ServiceCenterPlugin plugin = ServiceCenterPlugin.getInstance();
		plugin.newProject(selectedDevice);

		return true;
	}

}
