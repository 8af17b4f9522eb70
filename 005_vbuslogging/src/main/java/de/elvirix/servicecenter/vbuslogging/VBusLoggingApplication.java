/*
 * Runs as a command-line application that passes an input log file, tagged with the DL1 log format
 * constant, to VBusProtocol.convertLogFile. The conversion fills an in-memory byte stream and a
 * text buffer. The code parses the options first, then reads the whole input, then writes the byte
 * output to the -outvbus file and the text output to the -out file, each only if requested.
 */
package de.elvirix.servicecenter.vbuslogging;

import de.elvirix.protocols.vbus.VBusProtocol;
import de.elvirix.protocols.vbus.VBusSpecification;
import de.elvirix.servicecenter.ServiceCenterPlugin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Date;

import org.eclipse.core.runtime.IPlatformRunnable;

public class VBusLoggingApplication implements IPlatformRunnable {

	public Object run(Object argsObject) throws Exception {
		String[] args = (String[])argsObject;
		
		String inputFileName = null;
		String outputFileName = null;
		String outputVBusFileName = null;
		// Stays -1 unless -timestamp is given, and is passed to the conversion either way.
		int timestamp = -1;
		Date date = new Date();
		
		// The index advances inside the body, so an option that takes a value also consumes the
		// next argument; a trailing option with no value throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < args.length;) {
			String arg = args[i++];
			if (arg.equals("-pdelaunch")) {
				// ignore this parameter
			} else if (arg.equals("-in")){
				inputFileName = args[i++];
			} else if (arg.equals("-out")){
				outputFileName = args[i++];
			} else if (arg.equals("-outvbus")){
				outputVBusFileName = args[i++];
			} else if (arg.equals("-timestamp")){
				timestamp = Integer.parseInt(args[i++]);
			} else if (arg.equals("-date")){
				// Parsed with the default locale's short date-time style; input that does not
				// match throws ParseException out of run.
				date = DateFormat.getInstance().parse(args[i++]);
			} else {
				System.err.println("ERROR: Unknown option '"+arg+"', exiting.");
				return null;
			}
		}
		
		// Requires an input file and at least one of the two outputs.
		if (inputFileName == null || (outputFileName == null && outputVBusFileName == null)) {
			System.err.println("OPTIONS: -in <input file name> -out<outputFileName>");
			System.err.println("OPTIONAL: -timestamp <timestamp> -date <date> -outvbus <outputFileName>");
			return null;
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		StringBuffer sb = new StringBuffer();

		VBusSpecification spec = ServiceCenterPlugin.getInstance().getVBusSpecification();
		FileInputStream inputStream = new FileInputStream(inputFileName);
		try {
			VBusProtocol.convertLogFile(inputStream, bos, sb, timestamp, date, spec, VBusProtocol.LOGFORMAT_DL1, null, null);
		} finally {
			// The input is closed even when the conversion throws.
			inputStream.close();
		}
		
		if (outputVBusFileName != null) {
			FileOutputStream outputStream = new FileOutputStream(outputVBusFileName);
			outputStream.write(bos.toByteArray());
			outputStream.flush();
			outputStream.close();
		}
		
		if (outputFileName != null) {
			FileOutputStream outputStream = new FileOutputStream(outputFileName);
			// The text is always written as UTF-8, whatever the platform default is.
			outputStream.write(sb.toString().getBytes("UTF-8"));
			outputStream.flush();
			outputStream.close();
		}
		
		return null;
	}

}
