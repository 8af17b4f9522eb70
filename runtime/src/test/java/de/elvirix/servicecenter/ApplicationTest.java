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

	@Test
	void opensProjectSavesItAndQuits(@TempDir Path dir) throws Exception {
		Path project = dir.resolve("project.rsc");
		Files.writeString(project, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<serviceCenterProject device=\"de.elvirix.servicecenter.solarController\">"
				+ "<plugin id=\"absent.view\" note=\"kept\"/></serviceCenterProject>");
		File runtime = new File(System.getProperty("runtime.dir"));
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dservicecenter.vendor=Tester", "-jar", "plugins/org.eclipse.equinox.launcher.jar",
				"-configuration", "configuration", "-nosplash", "-clearPersistedState", "-data", dir.resolve("ws").toString(),
				"-openProject", project.toString()).directory(runtime).redirectErrorStream(true)
				.redirectOutput(dir.resolve("log.txt").toFile());
		builder.environment().put("DISPLAY", DISPLAY);
		Process application = builder.start();
		try {
			String window = run("timeout", "60", "xdotool", "search", "--sync", "--onlyvisible", "--name", "^Tester ServiceCenter");
			assertFalse(window.isEmpty());
			long before = Files.getLastModifiedTime(project).toMillis();
			Thread.sleep(1500);
			run("xdotool", "windowactivate", "--sync", window.split("\\s+")[0], "key", "ctrl+s");
			for (int i = 0; i < 100 && Files.getLastModifiedTime(project).toMillis() == before; i++)
				Thread.sleep(100);
			String saved = Files.readString(project);
			assertTrue(saved.contains("device=\"de.elvirix.servicecenter.solarController\""), saved);
			assertTrue(saved.contains("id=\"absent.view\"") && saved.contains("note=\"kept\""), saved);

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
}
