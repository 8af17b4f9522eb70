package de.elvirix.servicecenter.vbuslogging;

import com.apple.eio.FileManager;
import de.elvirix.SR;
import de.elvirix.protocols.vbus.SerialVBusProtocol;
import de.elvirix.protocols.vbus.VBusEventAdapter;
import de.elvirix.protocols.vbus.VBusEventListener;
import de.elvirix.protocols.vbus.VBusPacket;
import de.elvirix.protocols.vbus.VBusProtocol;
import de.elvirix.protocols.vbus.VBusSpecification;
import de.elvirix.servicecenter.ServiceCenterPlugin;
import de.elvirix.servicecenter.ServiceCenterView;
import de.elvirix.swt.SerialPortBarEventListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventListener;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.vafada.swtcalendar.SWTCalendar;

public class VBusLoggingView extends ServiceCenterView implements SerialPortBarEventListener, VBusEventListener, Runnable {

	SerialVBusProtocol vbus;

	void openSelectedDevice(final String url) {
		Throwable t;
		try {
			int os;
			{
				String osname = System.getProperty("os.name");
				// Only Windows and Mac OS X open the URL; any other system returns without doing
				// anything or reporting.
				if (osname.startsWith("Windows"))
					os = 1;
				else if (osname.startsWith("Mac OS X"))
					os = 2;
				else
					os = 0;
			}
			if (os == 1) {
				openDeviceOnWindows(url);
			} else if (os == 2) {
				openDeviceOnMacOSX(url);
			}
			return;
		} catch (Throwable localThrowable) {
			t = localThrowable;
		}
		reportException(t);
	}

	void openDeviceOnWindows(String url) throws Exception {
		// Runtime.exec(String) splits the command on whitespace, so a URL holding spaces reaches
		// rundll32 as several arguments.
		String command = new StringBuilder("rundll32 url.dll,FileProtocolHandler ").append(url).toString();
		Runtime.getRuntime().exec(command);
	}

	void openDeviceOnMacOSX(String url) throws Exception {
		FileManager.openURL(url);
	}

	/**
	 * The dialog is shown later on the Swing event thread with no parent window, so this may be
	 * called from any thread.
	 */
	static void reportException(final Throwable t) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JOptionPane.showMessageDialog(null, t.getLocalizedMessage(), SR.getString(this, "ContentPanel.error"), JOptionPane.ERROR_MESSAGE);
			}
		});
	}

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
	 * Converts logged data to text; directory mode reads every packet log in one folder, otherwise
	 * chosen files with a type and optional start time.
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

			// In directory mode no type combo exists; cmbInputFileType stays null and must not be
			// touched.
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
				// The type starts at inputFileType, which is 0 unless set before the dialog opens.
				cmbInputFileType.select(inputFileType);

				for (int hour = 0; hour < 10; hour++)
					cmbHour.add(new StringBuilder("0").append(Integer.toString(hour)).toString());
				for (int hour = 10; hour < 24; hour++)
					cmbHour.add(Integer.toString(hour));
				for (int minute = 0; minute < 10; minute++)
					cmbMinute.add(new StringBuilder("0").append(Integer.toString(minute)).toString());
				for (int minute = 10; minute < 60; minute++)
					cmbMinute.add(Integer.toString(minute));

				Calendar c = cal.getCalendar();
				// The combos start at the calendar's current hour and minute, which works because
				// index equals value.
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
									// Only files ending in "_packets.vbus" are taken, and sorting
									// by name fixes the order they are read in.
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
							// File names come without a directory and are joined with the filter
							// path when read; sorting a copy leaves the dialog's own array
							// untouched.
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
			// In directory mode the calendar and time combos were never created and are null, so
			// no date is taken.
			if (!useDl2Dir) {
				Calendar c = cal.getCalendar();
				// The hour and minute combos list their values in order from zero, so the
				// selection index is the value itself, e.g. index 7 is "07".
				c.set(Calendar.HOUR_OF_DAY, cmbHour.getSelectionIndex());
				c.set(Calendar.MINUTE, cmbMinute.getSelectionIndex());
				// Seconds are pinned to 30 and milliseconds to 0, so choosing 14:05 yields
				// 14:05:30.000 on the picked day.
				c.set(Calendar.SECOND, 30);
				c.set(Calendar.MILLISECOND, 0);
				inputFileDate = c.getTime();
			}
			super.okPressed();
		}

		public void updateInputFileType() {
			int index = cmbInputFileType.getSelectionIndex();
			inputFileType = index;
			// Only the second entry, raw data with a time given, needs a start time, so the date
			// and time widgets show for index 1 alone.
			boolean flag = (index == 1);
			cal.setVisible(flag);
			cmbHour.setVisible(flag);
			lblTimeSep.setVisible(flag);
			cmbMinute.setVisible(flag);
		}

		public void updateOkButton() {
			Button button = getButton(IDialogConstants.OK_ID);
			// The button is null while the dialog area is still being built, since JFace creates
			// the button bar after it.
			if (button != null) {
				// OK needs both an input selection and an output name.
				button.setEnabled(inputFileNames != null && outputFileName != null);
			}
		}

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
							// A packet older than the first packet of the last packet set counts
							// as a gap; lastTimestamp starts at 0, so packets before any set never
							// count.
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
						String inputFileName = new StringBuilder(String.valueOf(inputFilePath)).append(File.separator).append(inputFileNames[i]).toString();
						// Each file start counts as one gap, so reading three files with no
						// backward timestamps gives a gap count of 3.
						++gapCount;
						try {
							byteCount += new File(inputFileName).length();
							vbus.fromLogFile(inputFileName);
						} catch (Throwable t) {
							// Only the last failure is kept; a later file still gets read after an
							// earlier one fails.
							ts[0] = t;
						}
					}
					// The file list is cleared on the display thread because this job runs off it
					// and the field feeds the OK button state.
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							if (ts[0] != null) {
								inputFileNames = null;
								SR.getString(this, "errLoadingFile.Text");
							}
						}
					});
					return Status.OK_STATUS;
				}
			});
		}
	}

	public class DesignerVBusProtocol extends VBusProtocol {
		
		public DesignerVBusProtocol(VBusSpecification spec) {
			super(spec);
		}
		
		/**
		 * Recent packets are cleared first so this set alone fills them before listeners see it.
		 * Every registered listener must be a VBusEventListener or the cast fails.
		 */
		void receivedPacketSet(VBusPacket[] packets) {
			removeAllRecentPackets();
			for (int i = 0; i < packets.length; ++i)
				super.receivedPacket(packets[i]);
			EventListener[] listeners = listenerList.getEventListeners();
			for (int i = 0; i < listeners.length; ++i)
				((VBusEventListener) listeners[i]).receivedPacketSet(this, packets);
		}
	}
}
