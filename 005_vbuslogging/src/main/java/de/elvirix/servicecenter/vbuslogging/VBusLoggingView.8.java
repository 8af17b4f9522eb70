package de.elvirix.servicecenter.vbuslogging;
import de.elvirix.SR;
import de.elvirix.protocols.vbus.VBusEventListener;
import de.elvirix.servicecenter.ServiceCenterView;
import de.elvirix.swt.SerialPortBarEventListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class VBusLoggingView extends ServiceCenterView implements SerialPortBarEventListener, VBusEventListener, Runnable {

	int uploadType;

	String uploadPrefix;

	boolean uploadTimestamp;

	String uploadLocalDirectory;

	String uploadFtpServer;

	String uploadFtpUser;

	String uploadFtpPassword;

	String uploadFtpDirectory;

	int uploadImageType;

	String exportToDl2HostName;

	String exportToDl2UserName;

	String exportToDl2Password;

	int exportToDl2Dl3ViewNr;

	int exportToDl2BackgroundType;

	/**
	 * Dialog that edits the exportToDl2 fields of the enclosing view. They are written back only
	 * on OK. Cancel leaves them unchanged.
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
			// Every row must fill exactly 4 columns. The host row uses 2 for the label, 1 for the
			// text and 1 for the button.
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
				// Item index equals the view number, so index 0 shows "00" and index 99 shows
				// "99". This lets select() and getSelectionIndex() use the stored number directly.
				for (int i = 0; i < 100; ++i) {
					cmbViewNr.add(String.format("%02d", i));
				}
			}

			Label separator = new Label(content, SWT.HORIZONTAL | SWT.SEPARATOR);
			separator.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 4, 1));

			// SWT Text.setText rejects null, so every exportToDl2 string field must be non-null
			// before the dialog opens.
			txtDl2HostName.setText(exportToDl2HostName);
			txtDl2UserName.setText(exportToDl2UserName);
			txtDl2Password.setText(exportToDl2Password);
			if (cmbViewNr != null) {
				cmbViewNr.select(exportToDl2Dl3ViewNr);
			}

			return child;
		}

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

			// The outer fields are written before super.okPressed(), because closing the dialog
			// disposes the widgets these values are read from.
			exportToDl2HostName = address;
			exportToDl2UserName = txtDl2UserName.getText();
			exportToDl2Password = txtDl2Password.getText();
			// The combo exists only for DL3-like devices, so other devices always store view 0. A
			// combo with no selection gives -1.
			if (cmbViewNr != null) {
				exportToDl2Dl3ViewNr = cmbViewNr.getSelectionIndex();
			} else {
				exportToDl2Dl3ViewNr = 0;
			}
			exportToDl2BackgroundType = 3;
			super.okPressed();
		}

	}

	/**
	 * Dialog that edits the upload fields of the enclosing view. They are written back only on OK.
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
			// An indent cell plus a 3-column checkbox make 4 columns.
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
			// An indent cell, a label, the text and the button make 1+1+1+1 = 4 columns.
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
			// An indent cell, a label and a 2-column text make 4 columns, as in the following FTP
			// rows.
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
			// As in the export dialog, these fields must be non-null, because Text.setText rejects
			// null.
			txtPrefix.setText(uploadPrefix);
			chkTimestamp.setSelection(uploadTimestamp);
			txtLocalDirectory.setText(uploadLocalDirectory);
			txtServer.setText(uploadFtpServer);
			txtUser.setText(uploadFtpUser);
			txtPassword.setText(uploadFtpPassword);
			txtFtpDirectory.setText(uploadFtpDirectory);
			// The stored image type is 1-based and the combo is 0-based: 1 is JPEG, 2 is BMP and 3
			// is PNG. The add() order above must keep this mapping.
			cmbImageType.select(uploadImageType - 1);

			// Listeners are attached only after the initial values are set, so filling the widgets
			// does not trigger updates. The explicit calls below then sync the enabled state and
			// URL once.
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
			// This must run after all widgets exist, because both methods read every field.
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

		/**
		 * Fills one grid cell with an empty 16x16 label so the following controls line up under
		 * their radio button.
		 */
		void addIndent(Composite content) {
			Label lblIndent = new Label(content, SWT.NONE);
			lblIndent.setLayoutData(new GridData(16, 16));
		}

		/**
		 * Only the browse button is toggled for the local option. The directory text is read-only
		 * and can change only through the directory dialog.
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

		void updateUrl() {
			int uploadType = getUploadType();
			int imageType = getImageType();
			String url = getUrl(uploadType, txtPrefix.getText(), chkTimestamp
					.getSelection(), txtLocalDirectory.getText(), txtServer
					.getText(), txtUser.getText(), txtPassword.getText(),
					txtFtpDirectory.getText(), imageType);
			// getUrl may return null. It is shown as empty because Text.setText rejects null.
			if (url == null) {
				url = "";
			}
			txtUrl.setText(url);
		}

		/**
		 * Must use the same codes as the selection logic in createDialogArea: 0 is none, 1 is
		 * local and 2 is FTP.
		 */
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
		 * Turns the 0-based combo index into the stored 1-based type. With no selection this gives
		 * 0.
		 */
		int getImageType() {
			return cmbImageType.getSelectionIndex() + 1;
		}

		@Override
		protected void okPressed() {
			// These are read before super.okPressed() closes the dialog and disposes its widgets.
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

		void localDirectoryButtonSelected() {
			DirectoryDialog dlg = new DirectoryDialog(getShell());
			String directory = dlg.open();
			// open() returns null when the user cancels, which keeps the previous directory.
			if (directory != null) {
				txtLocalDirectory.setText(directory);
				updateUrl();
			}
		}

	}

}
