package de.elvirix.servicecenter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.elvirix.StandIn;

/**
 * Starts the assembled runtime under Xvfb as a user would and drives it with xdotool.
 */
class ApplicationTest {

	static final String DISPLAY = ":91";
	static Process xvfb;

	@BeforeAll
	static void startDisplay() throws Exception {
		xvfb = new ProcessBuilder("Xvfb", DISPLAY, "-screen", "0", "1024x768x24").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		Thread.sleep(1000);
	}

	@AfterAll
	static void stopDisplay() throws Exception {
		xvfb.destroy();
		xvfb.waitFor(10, TimeUnit.SECONDS);
	}

	static String run(String... command) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("DISPLAY", DISPLAY);
		Process process = builder.start();
		assertTrue(process.waitFor(90, TimeUnit.SECONDS), String.join(" ", command));
		return new String(process.getInputStream().readAllBytes()).trim();
	}

	/** Starts the application on a project file and waits for its window; returns the window id. */
	static String start(Path dir, Path project, Process[] application, String... jvmOptions) throws Exception {
		Files.writeString(project, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<serviceCenterProject device=\"de.elvirix.servicecenter.solarController\">"
				+ "<plugin id=\"absent.view\" note=\"kept\"/></serviceCenterProject>");
		File runtime = new File(System.getProperty("runtime.dir"));
		java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(new File(System.getProperty("java.home"), "bin/java").getPath()));
		command.addAll(java.util.List.of(jvmOptions));
		command.addAll(java.util.List.of("-Dservicecenter.vendor=Tester", "-jar", "plugins/org.eclipse.equinox.launcher.jar",
				"-configuration", "configuration", "-nosplash", "-data", dir.resolve("ws").toString(), "-openProject", project.toString()));
		if (!Files.exists(dir.resolve("ws"))) // a second start in the same workspace keeps the workbench state of the first
			command.add("-clearPersistedState");
		ProcessBuilder builder = new ProcessBuilder(command).directory(runtime).redirectErrorStream(true)
				.redirectOutput(dir.resolve("log.txt").toFile());
		builder.environment().put("DISPLAY", DISPLAY);
		application[0] = builder.start();
		String window = run("timeout", "60", "xdotool", "search", "--sync", "--onlyvisible", "--name", "^Tester ServiceCenter");
		assertFalse(window.isEmpty());
		Thread.sleep(1500);
		return window.split("\\s+")[0];
	}

	static void click(int x, int y) throws Exception {
		run("xdotool", "mousemove", String.valueOf(x), String.valueOf(y), "click", "1");
		Thread.sleep(700);
	}

	static void type(String text) throws Exception {
		run("xdotool", "type", "--delay", "40", text);
	}

	@Test
	void opensProjectSavesItAndQuits(@TempDir Path dir) throws Exception {
		Path project = dir.resolve("project.rsc");
		Process[] started = new Process[1];
		String window = start(dir, project, started);
		Process application = started[0];
		try {
			long before = Files.getLastModifiedTime(project).toMillis();
			run("xdotool", "windowactivate", "--sync", window, "key", "ctrl+s");
			for (int i = 0; i < 100 && Files.getLastModifiedTime(project).toMillis() == before; i++)
				Thread.sleep(100);
			String saved = Files.readString(project);
			assertTrue(saved.contains("device=\"de.elvirix.servicecenter.solarController\""), saved);
			assertTrue(saved.contains("id=\"absent.view\"") && saved.contains("note=\"kept\""), saved);

			// a project file that can't be read still saves, as a project without sections
			Path broken = Files.writeString(dir.resolve("ws/broken.rsc"), "not a project");
			open(broken.getFileName());
			run("xdotool", "key", "ctrl+s");
			for (int i = 0; i < 50 && !Files.readString(broken).contains("serviceCenterProject"); i++)
				Thread.sleep(100);
			assertTrue(Files.readString(broken).contains("<serviceCenterProject"), Files.readString(broken));

			run("xdotool", "key", "alt+f");
			Thread.sleep(500);
			run("xdotool", "key", "x");
			assertTrue(application.waitFor(60, TimeUnit.SECONDS), "application did not quit");
			assertEquals(0, application.exitValue());
		} finally {
			application.destroyForcibly();
		}
		String log = Files.readString(dir.resolve("log.txt"));
		assertFalse(log.contains("!ENTRY") && log.contains(" 4 "), log);
	}

	@Test
	void parameterizationEditsSavesWritesAndExports(@TempDir Path dir) throws Exception {
		Path project = dir.resolve("project.rsc");
		Path export = Files.createDirectory(dir.resolve("export"));
		Process[] started = new Process[1];
		try (StandIn standIn = new StandIn("--password", "secret")) {
			String window = start(dir, project, started);
			click(185, 72); // the Parameterization tab
			click(28, 150); // Temperatures opened, Tmin one step above its minimum 0.0 °C
			click(153, 196);
			click(137, 647);
			run("xdotool", "key", "Home", "Right");
			java.awt.image.BufferedImage screen = screen(dir);
			assertEquals(ink(screen, 507, 640, 75, 14), ink(screen, 818, 179, 170, 14), "Step reads as the value field's 0.5 °C");
			click(153, 219); // the value "Start"
			click(37, 647); // its slider, then to the maximum
			run("xdotool", "key", "End");
			click(903, 366); // comment
			type("checked");
			run("xdotool", "key", "alt+f");
			Thread.sleep(500);
			run("xdotool", "key", "s");
			for (int i = 0; i < 50 && !Files.readString(project).contains("comment"); i++)
				Thread.sleep(100);
			String saved = Files.readString(project);
			assertTrue(saved.contains("index=\"18\"") && saved.contains("changed=\"1439\"") && saved.contains("comment=\"checked\""), saved);

			click(153, 173); // Tmax, not the last value listed, selected while the transfer runs
			java.awt.image.BufferedImage unwritten = screen(dir);
			click(866, 483); // port: DL2
			click(800, 543);
			click(866, 627); // Write
			click(508, 331);
			type("127.0.0.1");
			click(508, 388);
			type("secret");
			click(745, 449);
			assertEquals(1439, readFromController(0x0012));
			java.awt.image.BufferedImage after = screen(dir);
			for (int i = 0; i < 60 && ink(after, 360, 212, 95, 14).equals(ink(unwritten, 360, 212, 95, 14)); i++)
				after = screen(dir); // until Start's stored value shows the written one
			assertEquals(ink(unwritten, 507, 640, 75, 14), ink(after, 507, 640, 75, 14), "the value field still shows the selected value");

			String windows = run("xdotool", "search", "--onlyvisible", "--name", "");
			click(866, 666); // Export...
			for (int i = 0; i < 60 && run("xdotool", "search", "--onlyvisible", "--name", "").equals(windows); i++)
				Thread.sleep(500); // until the directory dialog shows
			typePath(export + "/");
			run("xdotool", "key", "Return");
			Path html = export.resolve("Parameter.html");
			for (int i = 0; i < 150 && !Files.exists(export.resolve("parameterization.css")); i++)
				Thread.sleep(100);
			String page = decode(Files.readString(html));
			assertTrue(page.contains("Solar controller") && page.contains("Start") && page.contains("23:59"), page);
			assertTrue(Files.exists(export.resolve("ftv2folderopen.gif")));

			// closed views take no part in the project: open it (a copy in the user's folder, where the
			// dialog starts, then saved there), close both views, show them again, save, open
			Path opened = Files.copy(project, dir.resolve("ws/opened.rsc"));
			open(opened.getFileName());
			click(236, 72);
			showView(37);
			click(310, 72);
			click(352, 72);
			showView(62);
			long before = Files.getLastModifiedTime(opened).toMillis();
			run("xdotool", "key", "alt+f");
			Thread.sleep(500);
			run("xdotool", "key", "s");
			for (int i = 0; i < 50 && Files.getLastModifiedTime(opened).toMillis() == before; i++)
				Thread.sleep(100);
			Thread.sleep(500);
			assertNotEquals(before, Files.getLastModifiedTime(opened).toMillis(), "not opened or not saved");
			saved = Files.readString(opened);
			assertEquals(1, saved.split("index=\"18\"", -1).length - 1, saved);
			assertTrue(saved.contains("changed=\"1439\""), saved);
			open(opened.getFileName());
			String log = Files.readString(dir.resolve("log.txt"));
			assertFalse(log.contains("Widget is disposed"), log);
		} finally {
			if (started[0] != null)
				started[0].destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
	}

	/** File > Open... the project, a path the dialog takes from its folder. */
	static void open(Path project) throws Exception {
		run("xdotool", "key", "alt+f");
		Thread.sleep(500);
		run("xdotool", "key", "o");
		choose(project);
	}

	/** Window > Show View > the view at the given height of the submenu. */
	static void showView(int y) throws Exception {
		run("xdotool", "key", "alt+w");
		Thread.sleep(500);
		click(105, 37);
		click(300, y);
	}

	/** The screen as the user sees it. */
	static java.awt.image.BufferedImage screen(Path dir) throws Exception {
		Thread.sleep(500);
		run("import", "-window", "root", dir.resolve("screen.png").toString());
		return javax.imageio.ImageIO.read(dir.resolve("screen.png").toFile());
	}

	/** The dark pixels of the area cut to their bounds: the same text in the same font gives the same string. */
	static String ink(java.awt.image.BufferedImage image, int x0, int y0, int width, int height) {
		int left = x0 + width, right = -1, top = y0 + height, bottom = -1;
		for (int y = y0; y < y0 + height; y++)
			for (int x = x0; x < x0 + width; x++)
				if (dark(image, x, y)) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
		StringBuilder sb = new StringBuilder();
		for (int y = top; y <= bottom; y++, sb.append('\n'))
			for (int x = left; x <= right; x++)
				sb.append(dark(image, x, y) ? '#' : '.');
		return sb.toString();
	}

	static boolean dark(java.awt.image.BufferedImage image, int x, int y) {
		int rgb = image.getRGB(x, y);
		return (rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255) < 3 * 128;
	}

	/** Reads a value from the stand-in's controller through the core library, waiting for the write to land. */
	static int readFromController(int valueId) throws Exception {
		de.elvirix.protocols.vbus.SerialVBusProtocol vbus = new de.elvirix.protocols.vbus.SerialVBusProtocol(
				de.elvirix.protocols.vbus.VBusSpecification.loadDefault());
		vbus.connect(new de.elvirix.io.DL2CommPort(null, java.net.InetAddress.getLoopbackAddress(), 7053, "secret"));
		try {
			int value = -1;
			for (int i = 0; i < 30 && value != 1439; i++) {
				Thread.sleep(1000);
				de.elvirix.protocols.vbus.VBusDatagram reply = vbus.getValueById(0x4211, valueId);
				value = reply != null ? reply.getValue() : -1;
			}
			return value;
		} finally {
			vbus.disconnect();
		}
	}

	static String decode(String html) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("&#(\\d+);").matcher(html);
		StringBuilder sb = new StringBuilder();
		while (m.find())
			m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1)))));
		return m.appendTail(sb).toString();
	}

	@Test
	void converterApplicationWritesTextAndVBusFiles(@TempDir Path dir) throws Exception {
		Path in = dir.resolve("log.dat"), out = dir.resolve("log.txt"), outVBus = dir.resolve("log.vbus");
		writeLog(in);
		File runtime = new File(System.getProperty("runtime.dir"));
		Process converter = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-jar", "plugins/org.eclipse.equinox.launcher.jar", "-configuration", "configuration", "-nosplash",
				"-data", dir.resolve("ws").toString(), "-application", "de.elvirix.servicecenter.vbuslogging.converter",
				"-in", in.toString(), "-out", out.toString(), "-outvbus", outVBus.toString())
				.directory(runtime).redirectErrorStream(true).redirectOutput(dir.resolve("console.txt").toFile()).start();
		assertTrue(converter.waitFor(90, TimeUnit.SECONDS));
		String text = Files.readString(out);
		assertTrue(text.contains("Solar controller") && text.contains("Temperature sensor 1"), text);
		assertTrue(text.contains("\t21.5\t") && text.contains("\t21.6\t") && text.contains("\t21.7\t"), text); // the last packet too
		assertTrue(Files.size(outVBus) > 0);
	}

	/** Writes a protocol log of three packets of the solar controller, a minute apart. */
	static void writeLog(Path file) throws Exception {
		de.elvirix.protocols.vbus.VBusProtocol protocol = new de.elvirix.protocols.vbus.VBusProtocol();
		java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < 3; i++) {
			de.elvirix.protocols.vbus.VBusPacket packet = protocol.newPacket();
			packet.setDestinationAddress(0x0010);
			packet.setSourceAddress(0x4211);
			packet.setCommand(0x0100);
			packet.setFramesCount(5);
			packet.setTimestamp(1_700_000_000_000L + i * 60_000L);
			de.elvirix.protocols.vbus.VBusProtocol.putShort(packet.getFramesData(), 0, 215 + i);
			de.elvirix.protocols.vbus.VBusProtocol.logProtocolData(log, new de.elvirix.protocols.vbus.VBusPacket[] { packet });
		}
		Files.write(file, log.toByteArray());
	}

	@Test
	void loggingViewShowsLiveDataAndLogsText(@TempDir Path dir) throws Exception {
		Process[] started = new Process[1];
		try (StandIn standIn = new StandIn("--password", "secret")) {
			String pty = standIn.pty(7054);
			start(dir, dir.resolve("project.rsc"), started, "-Dgnu.io.rxtx.SerialPorts=" + pty);
			click(310, 72); // the VBus Logging tab
			click(206, 621); // Designer > Upload: to the local folder, by default the workspace
			click(911, 224);
			click(222, 223);
			click(746, 507);
			click(470, 672); // Connect on the first port: the stand-in's pty
			Path ws = dir.resolve("ws");
			Path log = find(ws, "TextData_"), image = find(ws, "Image");
			assertNotNull(log, "no text log written");
			String text = Files.readString(log);
			assertTrue(text.contains("Solar controller (0x4211)") && text.contains("Temperature sensor 1"), text);
			assertNotNull(image, "no designer picture uploaded");
			assertEquals(0xFFD8, Short.toUnsignedInt(java.nio.ByteBuffer.wrap(Files.readAllBytes(image)).getShort()));

			// the view's state survives a restart: what the second run saves is what the first one left
			Path state = ws.resolve(".metadata/.plugins/org.eclipse.e4.workbench/workbench.xmi");
			for (int restart = 0; restart < 2; restart++) {
				if (restart > 0)
					start(dir, dir.resolve("project.rsc"), started);
				run("xdotool", "key", "alt+f");
				Thread.sleep(500);
				run("xdotool", "key", "x");
				assertTrue(started[0].waitFor(60, TimeUnit.SECONDS));
				assertTrue(Files.readString(state).contains("uploadType=&quot;1&quot;"), "restart " + restart);
			}
		} finally {
			if (started[0] != null)
				started[0].destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
	}

	/** Waits up to 90 s for a file whose name starts with the prefix. */
	static Path find(Path directory, String prefix) throws Exception {
		for (int i = 0; i < 90; i++) {
			try (java.util.stream.Stream<Path> files = Files.list(directory)) {
				Path found = files.filter(f -> f.getFileName().toString().startsWith(prefix)).findFirst().orElse(null);
				if (found != null)
					return found;
			}
			Thread.sleep(1000);
		}
		return null;
	}

	/** Types a path into a GTK file dialog, a folder at a time: keys typed while it lists a folder get lost. */
	static void typePath(String path) throws Exception {
		for (String part : path.split("(?<=/)")) {
			type(part);
			Thread.sleep(700);
		}
	}

	/** Chooses a path in the open GTK file dialog. */
	static void choose(Path path) throws Exception {
		Thread.sleep(1500);
		run("xdotool", "key", "ctrl+l");
		Thread.sleep(500);
		typePath(path.toString());
		run("xdotool", "key", "Return");
		Thread.sleep(1500);
	}

	@Test
	void convertDialogTurnsALogIntoTextAndALocalVsfUpdatesTheSpecification(@TempDir Path dir) throws Exception {
		Path in = dir.resolve("in.vbus"), out = dir.resolve("out.txt"); // the dialog adds the extension
		writeLog(in);
		Process[] started = new Process[1];
		try {
			start(dir, dir.resolve("project.rsc"), started);
			click(310, 72); // the VBus Logging tab
			click(130, 621); // its Protocol tab
			click(845, 479); // Log file to text...
			String windows = run("xdotool", "search", "--onlyvisible", "--name", "");
			click(767, 484); // OK does nothing while no input is chosen
			assertEquals(windows, run("xdotool", "search", "--onlyvisible", "--name", ""), "the dialog closed without input");
			click(790, 154);
			choose(in);
			click(790, 238);
			choose(dir.resolve("out"));
			click(767, 484);
			String text = "";
			for (int i = 0; i < 30 && !text.contains("\t21.7\t"); i++) {
				Thread.sleep(500);
				text = Files.exists(out) ? Files.readString(out) : "";
			}
			assertTrue(text.contains("Solar controller (0x4211)") && text.contains("\t21.5\t") && text.contains("\t21.6\t")
					&& text.contains("\t21.7\t"), text);

			// ALT + Update VSF loads a local file into the user's folder
			byte[] vsf = getClass().getResourceAsStream("/de/elvirix/protocols/vbus/vbus_specification.vsf").readAllBytes();
			Files.write(dir.resolve("new.vsf"), vsf);
			Thread.sleep(1500); // lets the conversion job end before the next clicks
			run("xdotool", "mousemove", "950", "330", "click", "--repeat", "15", "5");
			Thread.sleep(700);
			run("xdotool", "keydown", "alt", "mousemove", "845", "569", "click", "1", "keyup", "alt");
			choose(dir.resolve("new.vsf"));
			Path written = find(dir.resolve("ws"), "vbus_specification.vsf");
			assertNotNull(written, "no VSF written to the user's folder");
			assertArrayEquals(vsf, Files.readAllBytes(written));
		} finally {
			if (started[0] != null)
				started[0].destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
	}

	@Test
	void designerExportsItsDisplayToTheLogger(@TempDir Path dir) throws Exception {
		Process[] started = new Process[1];
		try (StandIn standIn = new StandIn()) {
			start(dir, dir.resolve("project.rsc"), started);
			click(310, 72); // the VBus Logging tab
			click(206, 621); // its Designer tab
			run("xdotool", "mousemove", "60", "150", "click", "3"); // Add > Text... on the document
			Thread.sleep(700);
			run("xdotool", "key", "Down", "Right", "Return");
			Thread.sleep(1000);
			type("Collector \"1\"");
			run("xdotool", "key", "Return");
			Thread.sleep(700);
			click(911, 146); // Export to DL2...
			click(550, 261);
			type("127.0.0.1:3000");
			click(746, 430);
			String script = "";
			for (int i = 0; i < 30 && !script.contains("Collector"); i++) {
				Thread.sleep(500);
				try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:3000/dlx/customize/upload/99").openStream()) {
					script = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
				} catch (java.io.FileNotFoundException notYet) {
				}
			}
			assertTrue(script.contains("r.text(") && script.contains("\"Collector \\\"1\\\"\""), script);
			assertTrue(script.contains("stroke: \"#FFFFFF\", fill: \"#FFFFFF\""), script);
		} finally {
			if (started[0] != null)
				started[0].destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
	}
}
