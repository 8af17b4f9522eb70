package de.elvirix.servicecenter.vbuslogging;

import de.elvirix.SR;
import de.elvirix.designer.Designer;
import de.elvirix.designer.DesignerDocument;
import de.elvirix.designer.DesignerGroup;
import de.elvirix.designer.DesignerNode;
import de.elvirix.designer.DesignerText;
import de.elvirix.designer.DesignerVBusField;
import de.elvirix.protocols.vbus.Unit;
import de.elvirix.protocols.vbus.VBusEventListener;
import de.elvirix.protocols.vbus.VBusSpecification;
import de.elvirix.servicecenter.ServiceCenterView;
import de.elvirix.swt.SerialPortBarEventListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;

public class VBusLoggingView extends ServiceCenterView implements SerialPortBarEventListener, VBusEventListener, Runnable {

	Designer designer;

	int uploadType;
	String uploadPrefix;
	boolean uploadTimestamp;
	String uploadLocalDirectory;
	String uploadFtpServer;
	String uploadFtpUser;
	String uploadFtpPassword;
	String uploadFtpDirectory;
	int uploadImageType;

	private static DateFormat dateFormat;

	private Object uploadGraphicsMutex = new Object();
	private boolean isUploadingGraphics;
	private boolean uploadingGraphicsFailed;
	private static int[] $SWITCH_TABLE$de$resol$protocols$vbus$Unit;

	// Maps a VBus unit to the unit code used by the DLx JavaScript
	private String getDl3UnitCode(Unit unit) {
		String unitCode;
		// Units without a case here get a "__" prefixed name, which no case in the generated
		// convertValue matches, so such values are shown as raw value plus unit.
		switch ($SWITCH_TABLE$de$resol$protocols$vbus$Unit()[unit.ordinal()]) {
		case 1:
			unitCode = "DegreesCelsius";
			break;
		case 2:
			unitCode = "DegreesFahrenheit";
			break;
		case 3:
			unitCode = "__TreatDegreesCelsiusAsDegressFahrenheit";
			break;
		case 4:
			unitCode = "WattHours";
			break;
		case 5:
			unitCode = "KilowattHours";
			break;
		case 6:
			unitCode = "MegawattHours";
			break;
		case 7:
			unitCode = "Btus";
			break;
		case 8:
			unitCode = "KiloBtus";
			break;
		case 9:
			unitCode = "MegaBtus";
			break;
		case 10:
			unitCode = "GramsCO2Oil";
			break;
		case 11:
			unitCode = "KilogramsCO2Oil";
			break;
		case 12:
			unitCode = "TonsCO2Oil";
			break;
		case 13:
			unitCode = "GramsCO2Gas";
			break;
		case 14:
			unitCode = "KilogramsCO2Gas";
			break;
		case 15:
			unitCode = "TonsCO2Gas";
			break;
		case 16:
			unitCode = "LitersPerMinute";
			break;
		case 17:
			unitCode = "LitersPerHour";
			break;
		case 18:
			unitCode = "CubicMetersPerHour";
			break;
		case 19:
			unitCode = "GallonsPerMinute";
			break;
		case 20:
			unitCode = "GallonsPerHour";
			break;
		case 21:
			unitCode = "Bars";
			break;
		case 22:
			unitCode = "PoundsForcePerSquareInch";
			break;
		default:
			unitCode = "__" + unit.toString();
			break;
		}
		return unitCode;
	}

	/**
	 * Writes the script that renders live data onto a canvas of the document's size, using the
	 * specification's preferred units.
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

		// Numbers of decimal places per quantity, e.g. 1 shows a temperature as 21.5.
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
		// A missing or falsy field value is shown as 'N/A'.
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
		// convertPressure is checked before use; when it is absent, the raw value and unit are
		// shown.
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

		out.println("RESOL.DLx.removeChannelFromExtFieldValueMap = function(extFieldValueMap) {");
		out.println("    var keysWithChannel = [];");
		out.println("    for (var keyWithChannel in extFieldValueMap) {");
		out.println("        if (extFieldValueMap.hasOwnProperty(keyWithChannel)) {");
		out.println("            keysWithChannel.push(keyWithChannel);");
		out.println("        }");
		out.println("    }");
		out.println("");
		// Keys are sorted so that the channel-less alias points at the lowest channel, e.g. with
		// "00_X" and "01_X" the alias "X" gets channel 00.
		out.println("    keysWithChannel = keysWithChannel.sort();");
		out.println("");
		out.println("    var result = {};");
		out.println("");
		out.println("    for (var i = 0; i < keysWithChannel.length; i++) {");
		out.println("        var keyWithChannel = keysWithChannel [i];");
		// Drops the three-character channel prefix, e.g. "01_0010_7E11_0100_..." becomes
		// "0010_7E11_0100_...".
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
		// The first headerset timestamp is in seconds and JavaScript Date needs milliseconds;
		// missing data gives 0.
		out.println("\tvar headersetTimestamp = ((((data || {}).headersets || []) [0] || {}).timestamp || 0) * 1000;");
		out.println("\tvar r = Raphael($(element) [0], " + width + ", " + height + "), sets = [], s, c;");
		if (backgroundUrl != null) {
			out.println("\tr.image(\"" + backgroundUrl + "\", 0, 0, " + width + ", " + height + ");");
		} else {
			String colorString = getColorString(document.getBackgroundColor());
			out.println("\tr.rect(0, 0, " + width + ", " + height + ").attr({ stroke: " + colorString + ", fill: " + colorString + "});");
		}
		outputGroupJs(out, "\t", document.getChildren());
		// The previous canvas is removed first so that repeated renders don't stack canvases.
		out.println("\tif (RESOL.DLx.currentRaphaelCanvas) {");
		out.println("\t\tRESOL.DLx.currentRaphaelCanvas.remove();");
		out.println("\t\tRESOL.DLx.currentRaphaelCanvas = null;");
		out.println("\t}");
		out.println("\tRESOL.DLx.currentRaphaelCanvas = r;");
		out.println("};");
		out.flush();
	}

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
					// Type 0 is a packet field, type 1 is the headerset time; any other type
					// throws.
					if (field.getType() == 0) {
						VBusSpecification spec = field.getVBus().getSpecification();
						// The lookup takes destination before source.
						VBusSpecification.Packet packetSpec = spec.getPacket(destination, source, command);
						String fieldIdString = null;
						if (packetSpec != null) {
							VBusSpecification.Field[] fieldSpecs = packetSpec.getFields();
							for (int j = 0; j < fieldSpecs.length; j++) {
								VBusSpecification.Field fieldSpec = fieldSpecs[j];
								if (fieldSpec.getId() == fieldId) {
									fieldIdString = fieldSpec.getFieldIdString();
									VBusSpecification.Field refFieldSpec = fieldSpec;
									// A field with subfields takes its offset and size from the
									// first subfield.
									if (refFieldSpec.getFields().length > 0) {
										refFieldSpec = refFieldSpec.getFields()[0];
									}
									fieldOffset = refFieldSpec.getOffset();
									// Bit size rounded up to whole bytes: 1 bit gives 1, 12 or 16
									// bits give 2.
									fieldSize = (refFieldSpec.getBitSize() + 7) / 8;
									// A mask is set only for single-bit fields, e.g. bit position
									// 3 gives mask 8.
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
						// Channel 0 has no prefix and relies on the channel-less alias in the
						// generated map. Channel 1, destination 0x0010, source 0x7E11, command
						// 0x0100 gives "01_0010_7E11_0100_".
						if (channel > 0) {
							sb.append(String.format("%02X_", channel));
						}
						sb.append(String.format("%04X_%04X_%04X_", destination, source, command));
						if (fieldIdString != null) {
							sb.append(fieldIdString);
						} else {
							// Without a field ID string the key ends in offset, byte size and
							// mask, e.g. "012_2_0".
							sb.append(String.format("%03d_%d_%d", fieldOffset, fieldSize, fieldMask));
						}
						textString = String.format("RESOL.DLx.convertValue(extFieldValueMap[\"%s\"])", sb);
					} else if (field.getType() == 1) {
						textString = String.format("new Date(headersetTimestamp)", destination, source, command, fieldOffset, fieldSize, fieldMask);
					} else {
						throw new RuntimeException();
					}
					out.println(indent + "// --- VBus: " + field.getTooltipText() + ", " + field.getText() + " ---");
				} else {
					textString = new StringBuilder().append("\"").append(text.getText()).append("\"").toString();
				}
				FontData fd = text.getFont().getFontData()[0];
				String fontFamily = fd.getName();
				// Font size is 1.4 times the point height, e.g. 10 gives 14. y moves down by the
				// point height, so y 20 at 10pt is drawn at 30.
				int fontSize = fd.getHeight() * 14 / 10;
				y += fd.getHeight();
				out.println(indent + "r.text(" + x + ", " + y + ", " + textString + ").attr({\"font-family\": \"" + fontFamily + "\", \"font-size\": " + fontSize
						+ ", fill: \"" + colorString + "\", \"text-anchor\": \"start\"});");
			} else if (child instanceof DesignerGroup) {
				// The current set is saved on the sets stack around the group's children.
				out.println(indent + "sets.push(s);");
				outputGroupJs(out, indent + "\t", ((DesignerGroup) child).getChildren());
				out.println(indent + "s = sets.unpush();");
			} else {
				out.println(indent + "// --- Unhandled node " + child + " ---");
			}
			out.println();
		}
	}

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

	void uploadGraphics() {
		try {
			// A call made while an upload is in progress returns at once. The flag is cleared in
			// the finally block on every path.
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
			// 1 is JPEG, 2 BMP, 3 PNG; any other value writes nothing to the stream.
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
			// A null buffer makes the upload step report an export error through the usual failure
			// path.
			uploadGraphicsInternal(null);
		} finally {
			synchronized (uploadGraphicsMutex) {
				isUploadingGraphics = false;
			}
		}
	}

	/**
	 * Writes the image to a local file or an FTP URL chosen by uploadType; any other type writes
	 * nothing.
	 */
	void uploadGraphicsInternal(byte[] imageBuffer) {
		try {
			if (imageBuffer == null) {
				throw new NullPointerException("Unable to export to this image type.");
			}

			String urlText = getUrl(uploadType, uploadPrefix, uploadTimestamp, uploadLocalDirectory, uploadFtpServer, uploadFtpUser, uploadFtpPassword, uploadFtpDirectory, uploadImageType);

			OutputStream os;
			if (uploadType == 1) {
				// The image is written under a "~" name and renamed afterwards, so the target
				// never holds a partly written image.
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
			// Only the first failure shows a dialog until resetUploadGraphicsError clears the
			// flag; later failures are not reported.
			if (!uploadingGraphicsFailed) {
				uploadingGraphicsFailed = true;
				// Display.getCurrent() is non-null only on the UI thread, so this must run there.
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
							// Runs even when opening the dialog fails, so the original error is
							// always logged.
							reportLogError(t);
						}
					}
				});
			}
		}
	}

	/**
	 * Builds the target from prefix, optional timestamp and extension, e.g. "img" with PNG gives
	 * "img.png". Returns null for an unknown upload type. An image type outside 1 to 3 adds no
	 * extension.
	 */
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

}
