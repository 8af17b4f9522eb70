package de.elvirix.servicecenter.vbuslogging;

import de.elvirix.designer.Designer;
import de.elvirix.designer.DesignerDocument;
import de.elvirix.designer.DesignerGroup;
import de.elvirix.designer.DesignerNode;
import de.elvirix.designer.DesignerText;
import de.elvirix.designer.DesignerVBusField;
import de.elvirix.protocols.vbus.VBusEventListener;
import de.elvirix.protocols.vbus.VBusSpecification;
import de.elvirix.servicecenter.ServiceCenterView;
import de.elvirix.servicecenter.vbuslogging.thirdparty.Base64;
import de.elvirix.swt.SerialPortBarEventListener;
import de.elvirix.xml.XmlSerializerNode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;

public class VBusLoggingView extends ServiceCenterView implements SerialPortBarEventListener, VBusEventListener, Runnable {

	Designer designer;

	String exportToDl2HostName;
	String exportToDl2UserName;
	String exportToDl2Password;
	int exportToDl2BackgroundType;
	String exportToDl2FtpPassword;
	String exportToDl2BackgroundUrl;

	/**
	 * Exports the current design to a DL2/DL3 device.
	 * 
	 * @param expertMode If true the generated code is additionally written to a local file.
	 * @param viewNr The view number to which the generated code will be exported.
	 * @return The URL of the live image on the device, or null
	 * @throws Exception
	 */
	protected String exportToDl(boolean expertMode, int viewNr) throws Exception {
		Properties props = new Properties();
		try {
			URL url = new URL("http://" + exportToDl2HostName + "/cgi-bin/get_resol_device_information");
			URLConnection urlConnection = url.openConnection();

			Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
			List<String> maintenanceModeList = headerFields.get("RESOL-Maintenance-Mode-Active");
			if (maintenanceModeList != null) {
				for (int i = 0; i < maintenanceModeList.size(); i++) {
					String value = maintenanceModeList.get(i);
					if (value.startsWith("true")) {
						throw new Exception("VBus.net is currently in maintenance mode, please retry again later.");
					}
				}
			}

			props.load(urlConnection.getInputStream());
		} catch (IOException ex) {
			throw new Exception(
					"Unable to retrieve device information from host '"
							+ exportToDl2HostName
							+ "'.\r\nPlease make sure that the host name is specifying a supported RESOL LAN " +
							"device and HTTP access is possible.",
					ex);
		}

		String features = props.getProperty("features", "").replaceAll("\"", "");
		boolean isDl2Device = features.indexOf("dl2") >= 0;
		boolean isDl3Device = features.indexOf("dl3") >= 0;
		if (!isDl2Device && !isDl3Device) {
			throw new Exception("Unable to find neither DL2 nor DL3 feature from host '" + exportToDl2HostName + "'. ");
		}

		long build = Long.parseLong(props.getProperty("build", "0").replaceAll("\"", ""));
		boolean isDl3LikeDevice = false;
		if (isDl3Device) {
			if (build < 201111110000L) {
				throw new Exception("DL3 firmware too old, you need at least version 1.1 to use this function");
			}
			isDl3LikeDevice = true;
		}
		if (isDl2Device && !isDl3Device) {
			if (build < 200905010000L) {
				throw new Exception("DL2 firmware too old, you need at least version 1.4 to use this function.");
			}
			if (build >= 201305010000L) {
				isDl3LikeDevice = true;
			}
		}

		if (expertMode) {
			DesignerDocument document = designer.getDocument();
			String backgroundUrl = exportToDl2BackgroundUrl;

			File file = null;
			PrintWriter out = null;
			if (isDl3LikeDevice) {
				file = new File("ExportToDL2.js.erb");
				System.out.println(file.getCanonicalPath());
				out = new PrintWriter(file, "UTF-8");
				exportToDl2Js(out, document, backgroundUrl);
				out.flush();
				out.close();
			} else if (isDl2Device) {
				file = new File("ExportToDL2.svg");
				System.out.println(file.getCanonicalPath());
				out = new PrintWriter(file, "UTF-8");
				outputSvgDocument(out, document, backgroundUrl);
				out.flush();
				out.close();
			}
		}

		DesignerDocument document = designer.getDocument();
		String backgroundUrl;
		if (exportToDl2BackgroundType == 1) {
			// Upload background image to DL2 FTP folder
			try {

				File imageFile = new File(document.getBackgroundImageFilename());
				FileInputStream is = new FileInputStream(imageFile);
				URL url = new URL(
						"ftp://ftp:" + exportToDl2FtpPassword + "@" + exportToDl2HostName + "/" + imageFile.getName());
				OutputStream os = url.openConnection().getOutputStream();
				byte[] buffer = new byte[10240];
				int length;
				while ((length = is.read(buffer)) >= 0) {
					os.write(buffer, 0, length);
				}
				os.flush();
				os.close();
				is.close();

				backgroundUrl = "/ftp/" + imageFile.getName();
			} catch (Exception ex) {
				throw new Exception("Unable to upload background image to DL2 FTP server: "
						+ ex.getLocalizedMessage(), ex);
			}
		} else if (exportToDl2BackgroundType == 2) {
			// Use URL from freetext
			backgroundUrl = exportToDl2BackgroundUrl;
		} else if (exportToDl2BackgroundType == 3) {
			// Embed as data URI
			String imageFileName = document.getBackgroundImageFilename();
			if (imageFileName != null) {
				File imageFile = new File(imageFileName);

				String mimeType;
				{
					String name = imageFile.getName().toLowerCase(Locale.ENGLISH);
					if (name.endsWith(".png")) {
						mimeType = "image/png";
					} else if (name.endsWith(".jpg")) {
						mimeType = "image/jpeg";
					} else if (name.endsWith(".gif")) {
						mimeType = "image/gif";
					} else {
						throw new Exception("Unable to determine MIME type for image file.");
					}
				}

				FileInputStream is = new FileInputStream(imageFile);
				byte[] buffer = new byte[(int) imageFile.length()];
				if (is.read(buffer) != imageFile.length()) {
					throw new Exception("Unable to read image file completly.");
				}
				is.close();

				String base64Data = Base64.encodeToString(buffer, false);
				backgroundUrl = "data:" + mimeType + ";base64," + base64Data;
			} else {
				backgroundUrl = "";
			}
		} else {
			// No background image or URL is set
			backgroundUrl = "";
		}

		String imageUrl = null;

		if (isDl2Device || isDl3Device) {
			// Build request with file content
			String boundary = String.format("------------------------%s", Long.toString(System.currentTimeMillis()));
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			URL url;
			if (isDl3LikeDevice) {
				// Create view
				String viewNrString = String.format("%02d", viewNr);

				dos.writeBytes("--" + boundary + "\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"sessionAuthUsername\"\r\n\r\n"
						+ exportToDl2UserName + "\r\n");

				dos.writeBytes("--" + boundary + "\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"sessionAuthPassword\"\r\n\r\n"
						+ exportToDl2Password + "\r\n");

				dos.writeBytes("--" + boundary + "\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"viewId\"\r\n\r\n" + viewNrString + "\r\n");

				dos.writeBytes("--" + boundary + "\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"viewName\"\r\n\r\nLive Data Image (View "
						+ viewNrString + ")\r\n");

				dos.writeBytes("--" + boundary + "--\r\n");

				dos.flush();
				dos.close();

				byte[] buffer = os.toByteArray();
				url = new URL("http://" + exportToDl2HostName + "/dlx/customize/create");

				try {
					performHttpRequest(boundary, buffer, url);

					os = new ByteArrayOutputStream();
					dos = new DataOutputStream(os);

					dos.writeBytes("--" + boundary + "\r\n");
					dos.writeBytes("Content-Disposition: form-data; name=\"sessionAuthUsername\"\r\n\r\n"
							+ exportToDl2UserName + "\r\n");

					dos.writeBytes("--" + boundary + "\r\n");
					dos.writeBytes("Content-Disposition: form-data; name=\"sessionAuthPassword\"\r\n\r\n"
							+ exportToDl2Password + "\r\n");

					dos.writeBytes("--" + boundary + "\r\n");
					dos.writeBytes("Content-Disposition: form-data; name=\"viewName\"\r\n\r\nLive Data Image (View "
							+ viewNrString + ")\r\n");

					dos.writeBytes("--" + boundary + "\r\n");
					dos.writeBytes("Content-Disposition: form-data; name=\"viewTemplate\"\r\n\r\nblank\r\n");

					dos.writeBytes("--" + boundary + "--\r\n");

					buffer = os.toByteArray();
					url = new URL("http://" + exportToDl2HostName + "/dlx/customize/update/" + viewNrString);

					performHttpRequest(boundary, buffer, url);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				os = new ByteArrayOutputStream();
				dos = new DataOutputStream(os);
				dos.writeBytes("--" + boundary + "\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"sessionAuthUsername\"\r\n\r\n"
						+ exportToDl2UserName + "\r\n");

				dos.writeBytes("--" + boundary + "\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"sessionAuthPassword\"\r\n\r\n"
						+ exportToDl2Password + "\r\n");

				dos.writeBytes("--" + boundary + "\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"content\"; filename=\"view_image.js\"\r\n"
						+ "Content-Type: application/x-javascript\r\n\r\n");

				url = new URL("http://" + exportToDl2HostName + "/dlx/customize/upload/" + viewNrString);
				imageUrl = "http://" + exportToDl2HostName + "/dlx/live/view/" + viewNrString;
			} else {
				dos.writeBytes("--" + boundary + "\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"page\"\r\n\r\nviews/live_data.svg.erb\r\n");
				dos.writeBytes("--" + boundary + "\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"file\"\r\n"
						+ "Content-Type: text/plain\r\n\r\n");

				url = new URL("http://" + exportToDl2HostName + "/dl2/customize/upload");
				imageUrl = "http://" + exportToDl2HostName + "/dl2/live/data.svg";
			}

			int headerSize = dos.size();

			PrintWriter out = new PrintWriter(new OutputStreamWriter(dos, "UTF-8"));
			if (isDl3LikeDevice) {
				exportToDl2Js(out, document, backgroundUrl);
			} else {
				outputSvgDocument(out, document, backgroundUrl);
			}
			out.flush();
			out.close();

			dos.writeBytes("\r\n--" + boundary + "--\r\n");
			dos.flush();
			dos.close();

			byte[] buffer = os.toByteArray();
			System.out.write(buffer, headerSize, buffer.length - headerSize);

			performHttpRequest(boundary, buffer, url);
		}
		return imageUrl;
	}

	/**
	 * Performs an HTTP request using POST.
	 * 
	 * @param boundary The boundary string
	 * @param buffer The request buffer
	 * @param url The URL
	 * @throws IOException
	 * @throws ProtocolException
	 */
	private void performHttpRequest(String boundary, byte[] buffer, URL url) throws IOException,
			ProtocolException {
		String credentials = exportToDl2UserName + ":" + exportToDl2Password;
		String encCredentials = XmlSerializerNode.encodeBase64(credentials.getBytes());
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setInstanceFollowRedirects(false);
		conn.setRequestMethod("POST");
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		conn.setRequestProperty("Content-Length", Integer.toString(buffer.length));
		conn.setRequestProperty("Authorization", "Basic " + encCredentials);
		OutputStream connOs = conn.getOutputStream();
		connOs.write(buffer);
		connOs.flush();
		connOs.close();
		InputStream connIs = conn.getInputStream();
		byte[] rdBuffer = new byte[10240];
		while (connIs.read(rdBuffer) >= 0) {
		}
	}

	/**
	 * Writes the document as an SVG ERB template to the specified PrintWriter.
	 * 
	 * @param out The PrintWriter
	 * @param document The DesignerDocument
	 * @param backgroundUrl The URL of the background image
	 */
	private void outputSvgDocument(PrintWriter out, DesignerDocument document, String backgroundUrl) {
		int width = document.getWidth();
		int height = document.getHeight();
		out.println("<?xml version='1.0' encoding='utf-8' standalone='no'?>");
		out.println("<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">");
		out.println("<svg width='" + width + "' height='" + height +
				"' version='1.1' xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink'>");
		out.println("<% headerset = (@packets[:headersets][0] || {}) %>");
		if (backgroundUrl != null) {
			out.println("\t<image x='0' y='0' width='" + width + "' height='" + height +
					"' xlink:href='" + escapeXml(backgroundUrl) + "' />");
		} else {
			String colorString = getColorString(document.getBackgroundColor());
			out.println("\t<rect x='0' y='0' width='" + width + "' height='" + height + "' stroke='" + colorString +
					"' fill='" + colorString + "' />");
		}
		outputErbGroup(out, "\t", document.getChildren());
		out.println("</svg>");
		out.flush();
	}

	/**
	 * Converts a SWT RGB color to a SVG color.
	 * 
	 * @param color The SWT color
	 * @return The SVG color
	 */
	private String getColorString(Color color) {
		return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Escapes XML special characters of a plain text value.
	 * 
	 * @param s The plain text
	 * @return The escaped text
	 */
	private static String escapeXml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '\'': sb.append("&apos;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	/**
	 * Exports a group of nodes
	 * 
	 * @param out The PrintWriter to used
	 * @param indent The indention to used
	 * @param children The list of children to export
	 */
	private void outputErbGroup(PrintWriter out, String indent, ArrayList<DesignerNode> children) {
		for (int i = 0; i < children.size(); ++i) {
			DesignerNode child = children.get(i);
			if ((Object) child instanceof DesignerText) {
				DesignerText text = (DesignerText) (Object) child;
				int x = text.getX();
				int y = text.getY();
				String colorString = getColorString(text.getTextColor());

				String textString;
				if ((Object) child instanceof DesignerVBusField) {
					DesignerVBusField field = (DesignerVBusField) (Object) child;
					int source = field.getSource();
					int destination = field.getDestination();
					int command = field.getCommand();
					int fieldId = field.getFieldId();

					int fieldOffset = 0;
					int fieldSize = 0;
					int fieldMask = 0;
					if (field.getType() == 0) {
						VBusSpecification spec = field.getVBus().getSpecification();
						VBusSpecification.Packet packetSpec = spec.getPacket(destination, source, command);
						if (packetSpec != null) {
							VBusSpecification.Field[] fieldSpecs = packetSpec.getFields();
							for (int j = 0; j < fieldSpecs.length; ++j) {
								VBusSpecification.Field fieldSpec = fieldSpecs[j];
								if (fieldSpec.getId() == fieldId) {
									VBusSpecification.Field refFieldSpec = fieldSpec;
									if (refFieldSpec.getFields().length > 0) {
										refFieldSpec = refFieldSpec.getFields()[0];
									}
									fieldOffset = refFieldSpec.getOffset();
									fieldSize = (refFieldSpec.getBitSize() + 7) / 8;
									if (refFieldSpec.getBitSize() == 1) {
										fieldMask = (1 << refFieldSpec.getBitPos());
									} else {
										fieldMask = 0;
									}
									break;
								}
							}
						}
						textString = String.format("<%%= @field_value_map[\"%04X_%04X_%04X_%03d_%d_%d\"] %%>",
								destination,
								source,
								command,
								fieldOffset,
								fieldSize,
								fieldMask);
					} else if (field.getType() == 1) {
						textString = String.format("<%%= Time.at(headerset[:timestamp] || 0) %%>",
								destination,
								source,
								command,
								fieldOffset,
								fieldSize,
								fieldMask);
					} else {
						throw new RuntimeException();
					}
					out.println(indent + "<!-- VBus: " + escapeXml(field.getTooltipText()) + ", "
							+ escapeXml(field.getText()) + " -->");
				} else {
					textString = escapeXml(text.getText());
				}

				FontData fd = text.getFont().getFontData()[0];
				String fontFamily = escapeXml(fd.getName());
				int fontSize = fd.getHeight() * 14 / 10;
				y += fd.getHeight();

				out.println(indent + "<text x='" + x + "' y='" + y +
						"' font-family='" + fontFamily + "' font-size='" + fontSize + "' fill='" + colorString + "'>" +
						textString +
						"</text>");
			} else if ((Object) child instanceof DesignerGroup) {
				out.println(indent + "<g>");
				outputErbGroup(out, indent + "\t", ((DesignerGroup) (Object) child).getChildren());
				out.println(indent + "</g>");
			} else {
				out.println(indent + "<!-- Unhandled node " + child + " -->");
			}
			out.println();
		}
	}
}
