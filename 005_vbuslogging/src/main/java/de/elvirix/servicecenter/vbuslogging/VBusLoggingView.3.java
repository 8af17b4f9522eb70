package de.elvirix.servicecenter.vbuslogging;

import de.elvirix.ResolUtils;
import de.elvirix.SR;
import de.elvirix.io.CommPort;
import de.elvirix.protocols.vbus.SerialVBusProtocol;
import de.elvirix.protocols.vbus.Unit;
import de.elvirix.protocols.vbus.VBusDatagram;
import de.elvirix.protocols.vbus.VBusEventListener;
import de.elvirix.protocols.vbus.VBusHeader;
import de.elvirix.protocols.vbus.VBusPacket;
import de.elvirix.protocols.vbus.VBusProtocol;
import de.elvirix.protocols.vbus.VBusSpecification;
import de.elvirix.protocols.vbus.VBusTelegram;
import de.elvirix.servicecenter.ServiceCenterView;
import de.elvirix.swt.SerialPortBar;
import de.elvirix.swt.SerialPortBarEventListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * View for VBus logging: connection handling, received data display, log file writing and the
 * periodic update loop.
 */
public class VBusLoggingView extends ServiceCenterView implements SerialPortBarEventListener,
	VBusEventListener, Runnable {

	VBusLoggingPlugin.ScriptInfo[] scripts;
	VBusLoggingScript script;

	SerialVBusProtocol vbus;
	DesignerVBusProtocol vbusDesigner;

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

	Combo cmbPreferredTemperatureUnit;
	Combo cmbPreferredHeatUnit;
	Combo cmbPreferredFlowUnit;
	Combo cmbPreferredPressureUnit;

	Combo cmbDesignerPreferredTemperatureUnit;
	Combo cmbDesignerPreferredHeatUnit;
	Combo cmbDesignerPreferredFlowUnit;
	Combo cmbDesignerPreferredPressureUnit;

	Button btnDataSource;
	Scale sclDataSource;

	SerialPortBar serialPortBar;

	Combo cmbScript;

	int dataSourceType;
	ArrayList dataSource;

	String logDestination;

	static final int[] intervals;

	byte[] rawBuffer;
	int rawIndex;
	boolean rawChanged = true;

	int logType;
	VBusPacket[] lastPacketSet;

	boolean suppressLogError;
	long lastLoggingTime;

	public void setFocus() {
	}

	public void dispose() {
		// With a null sender, disconnect skips the widget updates.
		disconnect(null);

		dataSourceType = 0;
		dataSource = null;
	}

	public int getLogType() {
		return logType;
	}

	public int getLogInterval() {
		// Raw logging (type 0) has no interval. 0 means every item is logged as it arrives.
		if(getLogType() == 0)
			return 0;

		if(sclLogInterval.isDisposed())
			return 0;
		// Interval in seconds, picked from the table by the scale position.
		return intervals[sclLogInterval.getSelection()];
	}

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
				// The scale spans one position per entry, from 0 to size - 1.
				sclDataSource.setMaximum(dataSource.size() - 1);
				sclDataSource.setEnabled(true);
			}
		}
	}

	void updateDataSourceData() {
		VBusPacket[] packetSet = null;
		if(dataSourceType == 0) {
			// current data
			packetSet = vbus.getRecentPackets();
		}
		else if(dataSourceType == 1 || dataSourceType == 2 || dataSourceType == 3) {
			if(dataSource != null) {
				int index = sclDataSource.getSelection();
				// Clamp to the last entry in case the list shrank below the scale position.
				if(index >= dataSource.size())
					index = dataSource.size() - 1;
				packetSet = (VBusPacket[])dataSource.get(index);
			}
		}

		if(packetSet != null) {
			vbusDesigner.receivedPacketSet(packetSet);
		}
	}

	void updateLogType() {
		logType = cmbLogType.getSelectionIndex();
		String typeText;
		if(logType == 0)
			typeText = SR.getString(this, "txtLogType.Text.RawData");
		else if(logType == 1)
			typeText = SR.getString(this, "txtLogType.Text.ProtocolData");
		else if(logType == 2)
			typeText = SR.getString(this, "txtLogType.Text.TextData");
		else
			typeText = SR.getString(this, "txtLogType.Text.SelectiveTextData");
		txtLogType.setText(typeText);

		sclLogInterval.setEnabled(logType != 0);
		txtLogInterval.setEnabled(logType != 0);
	}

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

	void updatePreferredTemperature() {
		int index = cmbPreferredTemperatureUnit.getSelectionIndex();
		vbus.getSpecification().setPreferredTemperatureUnit(Unit.getTemperatureUnits()[index]);
		// Keeps the designer combo in step. Both combos list units in the order of
		// Unit.getTemperatureUnits().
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

	void updateDesignerPreferredTemperature() {
		int index = cmbDesignerPreferredTemperatureUnit.getSelectionIndex();
		vbusDesigner.getSpecification().setPreferredTemperatureUnit(Unit.getTemperatureUnits()[index]);
		// Mirrors the selection back to the live-data combo, in the same unit order.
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
				// Entry 0 of the combo means no script, so script entries are offset by one.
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

	public void disconnect(SerialPortBar sender) {
		try {
			if(script != null) {
				script.stopScript(vbus);
				script = null;
			}

			vbus.disconnect();
			resetLogError();
			resetUploadGraphicsError();

			// Without a live sender, for example during dispose, the widgets are not touched.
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

	public void receivedHeader(VBusHeader header) {
		int version = header.getProtocolVersion();
		// The high nibble is the major version and the low nibble the minor, so 0x10 shows as 1.0.
		String versionText = SR.formatString(this, "txtProtocolVersion.Text", new Object[] { new Integer(version / 16), new Integer(version % 16), SR.toHexString(version, 2, true) });

		txtDestination.setText(header.getDestinationName());
		txtSource.setText(header.getSourceName());
		txtProtocolVersion.setText(versionText);
		txtCommand.setText(SR.toHexString(header.getCommand(), 4, true));
	}

	public void receivedByte(VBusProtocol sender, int rx) {
		synchronized(rawBuffer) {
			while(rawIndex >= rawBuffer.length) {
				// When the buffer is full, drop the oldest 16 bytes and shift the rest down, as
				// often as needed, so the newest bytes stay at the end and rawIndex never runs
				// past the array.
				System.arraycopy(rawBuffer, 16, rawBuffer, 0, rawBuffer.length - 16);
				rawIndex -= 16;
			}
			rawBuffer[rawIndex++] = (byte)rx;
			rawChanged = true;
		}
		if(getLogType() == 0) {
			// rawIndex is a multiple of 16 right after the 16th byte of a row, so raw logging
			// writes each completed 16-byte row exactly once, on the UI thread.
			if((rawIndex & 0x000F) == 0) {
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						logRawData(rawBuffer, rawIndex - 16, 16);
					}
				});
			}
		}
	}

	public void receivedPacket(VBusProtocol sender, final VBusPacket packet) {
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				if(txtDestination.isDisposed())
					return;

				receivedHeader(packet);
				txtFramesCount.setText(Integer.toString(packet.getFramesCount()));
				
				byte[] data = packet.getFramesData();
				String dataText = "";
				for(int i = 0; i < data.length; i++) {
					dataText += SR.toHexString(data[i], 2, false);
					// Four bytes per line.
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
					// Each packet header gets one top-level tree item. It is reused on later
					// packets, and only its values are updated.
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
					// Headers not yet among the recent packets go after them.
					if(index < 0)
						index = recentPackets.length;

					// The first item added to an empty tree needs an explicit redraw.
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
				// The child items were created from the first packet's fields, and the same count
				// and order are expected here.
				for(int i = 0; i < fields.length; i++) {
					TreeItem item = items[i];
					String value = fields[i][1];
					String unit = fields[i][2];
					if(unit != null)
						value += unit;
					item.setText(1, value);
				}

				if(getLogType() == 1) {
					if(getLogInterval() == 0) {
						logProtocolData(new VBusPacket[] { packet });
					}
				}
			}
		});
	}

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

	public void receivedPacketSet(VBusProtocol sender, final VBusPacket[] packetSet) {
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				if(getLogType() == 2) {
					// Interval-based text logging and uploads are handled by run(). Here only the
					// "everything" mode logs.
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

	public void receivedTelegram(VBusProtocol sender, VBusTelegram telegram) {
	}

	public FileOutputStream openLogFile(String prefix) throws IOException {
		// One file per prefix and calendar day, opened in append mode so repeated calls add to it.
		String suffix = "_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log";
		File fileName = new File(logDestination, prefix + suffix);
		FileOutputStream stream = new FileOutputStream(fileName, true);
		return stream;
	}

	public void logRawData(byte[] buffer, int start, int length) {
		try {
			FileOutputStream stream = openLogFile("RawData");
			stream.write(buffer, start, length);
			stream.flush();
			stream.close();
		}
		catch(IOException ex) {
			reportLogError(ex);
		}
	}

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

	public void logTextData(VBusPacket[] packets) {
		PrintWriter out;
		boolean forceHeader;

		try {
			FileOutputStream stream = openLogFile("TextData");
			out = new PrintWriter(stream);
			// An empty file is new for this day, so the column header is written first.
			forceHeader = stream.getChannel().size() == 0;
		}
		catch(IOException ex) {
			// Even without a file, the text is still built so lastPacketSet keeps tracking the
			// packets that were seen.
			out = null;
			forceHeader = true;
		}

		StringBuffer sb = new StringBuffer();
		// The returned set is kept for the next call and is cleared on connect.
		lastPacketSet = VBusProtocol.logTextData(sb, forceHeader, true, packets, lastPacketSet, new Date());

		if(out != null) {
			out.print(sb);
			out.flush();
			out.close();
		}
	}

	public void reportLogError(Throwable t) {
		// Only the first log error after a connect is reported. disconnect clears the flag.
		if(suppressLogError)
			return;
		suppressLogError = true;
		ResolUtils.log(t);
	}

	public void resetLogError() {
		suppressLogError = false;
	}

	public void run() {
		// Stops the periodic loop once the view's widgets are gone.
		if(serialPortBar.isDisposed())
			return;

		if(rawChanged) {
			synchronized(rawBuffer) {
				rawChanged = false;
				StringBuffer sb = new StringBuffer(rawBuffer.length * 4);
				for(int i = 0; i < rawIndex; i++) {
					sb.append(SR.toHexString(rawBuffer[i], 2, false));
					// Sixteen bytes per line.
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
		if(serialPortBar.getConnectedState() && interval != 0) {
			// Time is split into slots of "interval" seconds and one log entry is written per slot
			// change. For example, with interval 60, 59.9 s and 60.0 s fall in slots 0 and 1, so
			// logging happens at each minute boundary, not 60 s after connecting.
			long lastInterval = lastLoggingTime / 1000 / interval;
			long nowInterval = now / 1000 / interval;
			if(lastInterval != nowInterval) {
				int currentLogType = getLogType();
				VBusPacket[] packets = vbus.getRecentPackets();
				if(currentLogType == 1) {
					logProtocolData(packets);
				}
				else if(currentLogType == 2) {
					logTextData(packets);
				}
				uploadGraphics();

				lastLoggingTime = now;
			}
		}
		else {
			// While disconnected or logging everything, keep the time current so the first timed
			// entry after a change waits for the next slot boundary.
			lastLoggingTime = now;
		}

		// Reschedule on the UI thread every 500 ms. The loop ends only through the early return
		// once the port bar is disposed.
		Display.getCurrent().timerExec(500, this);
	}

}
