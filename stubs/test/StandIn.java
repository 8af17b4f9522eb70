package de.elvirix;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts a stand-in of stubs/ (and socat for a pty on its raw port) for a test
 * and stops them again; every wait is bounded.
 */
public class StandIn implements AutoCloseable {

	private final List<Process> processes = new ArrayList<>();

	public StandIn(String... options) throws Exception {
		this("ControllerStandIn", Arrays.asList(options));
	}

	/** Starts the stand-in stubs/&lt;program&gt;.java and waits for its ready line. */
	public static StandIn of(String program, String... options) throws Exception {
		return new StandIn(program, Arrays.asList(options));
	}

	private StandIn(String program, List<String> options) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				new File(System.getProperty("user.dir"), "../stubs/" + program + ".java").getPath(), "--seconds", "300"));
		command.addAll(options);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		processes.add(process);
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		long deadline = System.currentTimeMillis() + 60000;
		String line;
		while ((line = out.readLine()) == null || !line.endsWith("stand-in ready")) {
			if (line == null || System.currentTimeMillis() > deadline) {
				close();
				throw new IllegalStateException("stand-in did not start: " + line);
			}
		}
	}

	/** Links a new pty to the stand-in's raw VBus port and returns the pty's device path. */
	public String pty(int rawPort) throws Exception {
		Path link = Files.createTempDirectory("standin").resolve("tty");
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "tcp:127.0.0.1:" + rawPort)
				.redirectErrorStream(true).start();
		processes.add(socat);
		for (int i = 0; i < 100 && !Files.exists(link); i++) {
			Thread.sleep(100);
		}
		return link.toRealPath().toString();
	}

	/** Makes a pty the serial port that gnu.io knows, for a test that opens it by name. */
	public static void setSerialPort(String pty) throws Exception {
		System.setProperty("gnu.io.rxtx.SerialPorts", pty);
		Class.forName("gnu.io.CommPortIdentifier").getMethod("getPortIdentifiers").invoke(null); // scans again
	}

	@Override
	public void close() throws Exception {
		for (Process process : processes) {
			process.getOutputStream().close();
			process.destroy();
			if (!process.waitFor(10, TimeUnit.SECONDS)) {
				process.destroyForcibly();
			}
		}
	}
}
