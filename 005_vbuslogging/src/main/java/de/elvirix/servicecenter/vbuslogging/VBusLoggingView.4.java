package de.elvirix.servicecenter.vbuslogging;

import de.elvirix.CorePlugin;
import de.elvirix.SR;
import de.elvirix.designer.Designer;
import de.elvirix.protocols.vbus.SerialVBusProtocol;
import de.elvirix.protocols.vbus.Unit;
import de.elvirix.protocols.vbus.VBusEventAdapter;
import de.elvirix.protocols.vbus.VBusEventListener;
import de.elvirix.protocols.vbus.VBusPacket;
import de.elvirix.protocols.vbus.VBusProtocol;
import de.elvirix.protocols.vbus.VBusSpecification;
import de.elvirix.servicecenter.ServiceCenterPlugin;
import de.elvirix.servicecenter.ServiceCenterProject;
import de.elvirix.servicecenter.ServiceCenterView;
import de.elvirix.swt.SerialPortBar;
import de.elvirix.swt.SerialPortBarEventListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IMemento;

/**
 * Keeps the view state in the memento, keeps the designer document with the project, and converts
 * stored VBus log files to text in a background job.
 */
public class VBusLoggingView extends ServiceCenterView implements SerialPortBarEventListener, VBusEventListener, Runnable {

  SerialVBusProtocol vbus;
  DesignerVBusProtocol vbusDesigner;

  TabFolder tabFolder;
  Combo cmbLogType;
  Scale sclLogInterval;
  Text txtLogDestination;
  Combo cmbPreferredTemperatureUnit, cmbPreferredHeatUnit, cmbPreferredFlowUnit, cmbPreferredPressureUnit;
  Combo cmbDesignerPreferredTemperatureUnit, cmbDesignerPreferredHeatUnit, cmbDesignerPreferredFlowUnit, cmbDesignerPreferredPressureUnit;
  Unit preferredTemperatureUnit, preferredHeatUnit, preferredFlowUnit, preferredPressureUnit;

  Designer designer;

  SerialPortBar serialPortBar;
  Button chkAutoConnect;
  Combo cmbScript;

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
  int logType;
  VBusPacket[] lastPacketSet;

  String exportToDl2HostName;
  String exportToDl2UserName;
  String exportToDl2Password;
  int exportToDl2Dl3ViewNr;
  int exportToDl2BackgroundType;
  String exportToDl2FtpPassword;
  String exportToDl2BackgroundUrl;

  /*
   * (non-Javadoc)
   * @see de.elvirix.servicecenter.ServiceCenterView#saveState(org.eclipse.ui.IMemento)
   */
  public void saveState(IMemento memento) {
    super.saveState(memento);
    putMementoInteger(memento, "logType", cmbLogType.getSelectionIndex());
    putMementoInteger(memento, "logInterval", sclLogInterval.getSelection());
    putMementoString(memento, "logDestination", logDestination);
    putMementoInteger(memento, "tabSelection", tabFolder.getSelectionIndex());
    // Booleans are stored as 1/0 integers, and restoreState treats any non-zero value as true.
    putMementoInteger(memento, "autoConnect", (chkAutoConnect.getSelection() ? 1 : 0));
    // cmbScript may be absent, so its key is written only when the combo exists; restoreState
    // checks it the same way.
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
    // The widgets and vbus/vbusDesigner are used without null checks, except cmbScript. They must
    // exist before restoreState runs.
    super.restoreState(memento);
    int def = 0;
    String defaultDirectory = CorePlugin.getUserDir().toString();

    // The logType field is set only here, from the memento; saveState reads the combo instead.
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
    // Defaults to 1, so timestamps are on when nothing was saved.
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
    // Always 3 after a restore. The value saved under "exportToDl2BackgroundType" is not read
    // back.
    exportToDl2BackgroundType =  3;
    exportToDl2FtpPassword = getMementoString(memento, "exportToDl2FtpPassword", "ftp");
    exportToDl2BackgroundUrl = getMementoString(memento, "exportToDl2BackgroundUrl", "");

    // units:
    int index;
    int defValue = 0;
    Unit unit;
    index = getMementoInteger(memento, "temperatureUnit", defValue);
    cmbPreferredTemperatureUnit.select(index);
    // The stored value is a combo selection index reused as an array index, so each unit combo
    // must list its entries in the same order as the matching Unit array. A stored -1 (combo had
    // no selection) or an index past the array end throws here.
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
    super.saveProject(project, memento);
    putMementoString(memento, "designerDocument", designer.getDocumentContent());
  }

  /*
   * (non-Javadoc)
   * @see de.elvirix.servicecenter.ServiceCenterView#restoreProject(de.elvirix.servicecenter.ServiceCenterProject, org.eclipse.ui.IMemento)
   */
  public void restoreProject(ServiceCenterProject project, IMemento memento) {
    super.restoreProject(project, memento);

    // doc is null when no designer document was saved. dir stays null when there is no project or
    // it has no file name.
    String doc = getMementoString(memento, "designerDocument", null);
    String dir = null;
    if (project != null) {
      String fileName = project.getFileName();
      if (fileName != null) {
        // Parent directory of the project file; for example "/data/plant.prj" gives "/data".
        dir = new File(fileName).getParent();
      }
    }
    designer.setDocumentContent(doc, dir);
  }

  public void convertProtocolToText(final boolean useDl2Dir) {
    final ConvertProtocolToTextDialog dlg = new ConvertProtocolToTextDialog(null, useDl2Dir);
    if (dlg.open() == Window.OK) {
      convertProtocolToText(useDl2Dir, dlg.inputFilePath, dlg.inputFileNames, dlg.outputFileName, dlg.inputFileType, dlg.inputFileDate);
    }
  }
  public void convertProtocolToText(final boolean useDl2Dir, final String inputPath, final String[] inputs, final String output, final int inputFileType, final Date inputFileDate) {
    // Inside the anonymous Job, "this" is the Job, so the view is captured here for SR.getString
    // lookups.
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
              // The returned packet set is passed back on the next call, so each row is logged
              // against the previous one. The header is written only on the first call, because
              // forceHeader is cleared after it.
              lastPacketSet = VBusProtocol.logTextData(sb, forceHeader, true, packetSet, lastPacketSet, timestamp);
              forceHeader = false;
            }
          };
          VBusSpecification spec = ServiceCenterPlugin.getInstance().getVBusSpecification();
          // This local protocol shadows the vbus field and uses the plugin-wide specification, so
          // the conversion runs apart from the serial connection and its preferred units.
          VBusProtocol vbus = new VBusProtocol(spec);
          vbus.addEventListener(listener);

          // Carried from one input file to the next, so a file continues from the packet set the
          // previous file ended with instead of starting fresh.
          VBusPacket[] knownPacketSet = null;
          FileInputStream is;
          for (int i = 0; i < inputs.length; i++) {
            String inputFileName = inputPath + File.separator + inputs[i];
            is = new FileInputStream(inputFileName);
            if (inputFileType == 0) {
              knownPacketSet = VBusProtocol.convertLogFile(is, null, sb, 0, null, spec, 3, knownPacketSet, null);
            } else if (inputFileType == 1) {
              // Type 1 is the only type that passes inputFileDate; types 0 and 2 pass null there.
              // Any other type still opens and closes the file but adds nothing to the output.
              knownPacketSet = VBusProtocol.convertLogFile(is, null, sb, -1, inputFileDate, spec, 4, knownPacketSet, null);
            } else if (inputFileType == 2) {
              knownPacketSet = VBusProtocol.convertLogFile(is, null, sb, 0, null, spec, 4, knownPacketSet, null);
            }
            is.close();
          }

          // The output file is opened only after every input has been read into the buffer. An
          // IOException while reading returns before this point and leaves no output written.
          FileOutputStream stream = new FileOutputStream(output);
          PrintWriter out = new PrintWriter(stream);
          out.print(sb.toString());
          out.flush();
          out.close();

          return Status.OK_STATUS;
        } catch (IOException ex) {
          return new Status(IStatus.ERROR, "de.elvirix.servicecenter.vbuslogging", 0, ex.getLocalizedMessage(), ex);
        }
      }
    };
    runJob(false, job);
  }

  protected void exportDl2ButtonSelected(final boolean expertMode, boolean isDl3Device) {
    try {
      ExportToDl2Dialog dialog = new ExportToDl2Dialog(null, true);
      final int result = dialog.open();
      if (result == Window.OK) {
        // A null URL skips the message box and browser step silently.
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

}
