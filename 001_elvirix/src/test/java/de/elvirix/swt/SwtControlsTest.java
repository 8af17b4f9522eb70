package de.elvirix.swt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.XMLMemento;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.elvirix.lcds.LcdDeltaSolE;

/**
 * The SWT controls in a real shell on an Xvfb display (DISPLAY is set by the build).
 */
class SwtControlsTest {

	static Process xvfb;
	static Display display;
	static Shell shell;

	@BeforeAll
	static void open() throws Exception {
		xvfb = new ProcessBuilder("Xvfb", System.getenv("DISPLAY"), "-screen", "0", "800x600x24")
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
		Thread.sleep(1000);
		display = new Display();
		shell = new Shell(display);
		shell.setLayout(new FillLayout(SWT.VERTICAL));
	}

	@AfterAll
	static void close() throws Exception {
		display.dispose();
		xvfb.destroy();
		xvfb.waitFor(10, TimeUnit.SECONDS);
	}

	@Test
	void scalesAndLedReactToTheirSetters() {
		TemperatureScale temperature = new TemperatureScale(shell, SWT.NONE);
		temperature.setText("Collector");
		temperature.setValue(215);
		assertEquals(215, temperature.getValue());
		temperature.setValue(3000);
		assertEquals(8888, temperature.getValue());
		temperature.setValue(-600);
		assertEquals(-8888, temperature.getValue());
		temperature.setValue(-100);
		assertEquals(-100, temperature.getValue());

		RelaisScale relais = new RelaisScale(shell, SWT.NONE);
		relais.setValue(40);
		assertEquals(40, relais.getValue());

		LedLabel led = new LedLabel(shell, SWT.NONE);
		led.setText("Pump");
		led.setColorById(SWT.COLOR_GREEN);
		assertEquals("Pump", led.getText());
		assertEquals(display.getSystemColor(SWT.COLOR_GREEN), led.getColor());
		shell.pack();
		shell.open();
		while (display.readAndDispatch()) {
		}
	}

	@Test
	void lcdCanvasRendersTheSimulationAfterChanges() {
		LcdCanvas canvas = new LcdCanvas(shell, SWT.NONE);
		LcdDeltaSolE lcd = new LcdDeltaSolE();
		canvas.setLcd(lcd);
		ImageData blank = canvas.renderImage(309, 120);
		lcd.set16SegmentText("8888");
		ImageData lit = canvas.renderImage(309, 120);
		assertFalse(Arrays.equals(blank.data, lit.data));
	}

	@Test
	void serialPortBarOffersLanPortsAndKeepsItsState() throws Exception {
		int style = SerialPortBar.WITH_DL2 | SerialPortBar.WITH_DL3;
		SerialPortBar bar = new SerialPortBar(shell, style);
		org.eclipse.swt.widgets.Combo ports = (org.eclipse.swt.widgets.Combo) Arrays.stream(bar.getChildren())
				.filter(c -> c instanceof org.eclipse.swt.widgets.Combo).findFirst().get();
		String[] names = ports.getItems();
		assertTrue(Arrays.asList(names).containsAll(Arrays.asList("DL2 (LAN)...", "DL3 (LAN)...", "KM1 (LAN)...", "VBus/LAN adapter...")),
				Arrays.toString(names));
		XMLMemento saved = XMLMemento.createWriteRoot("state");
		bar.saveState(saved);
		StringWriter xml = new StringWriter();
		saved.save(xml);
		ports.select(ports.getItemCount() - 1);
		saved = XMLMemento.createWriteRoot("state");
		bar.saveState(saved);
		xml = new StringWriter();
		saved.save(xml);
		SerialPortBar restored = new SerialPortBar(shell, style);
		restored.restoreState(XMLMemento.createReadRoot(new StringReader(xml.toString())));
		XMLMemento again = XMLMemento.createWriteRoot("state");
		restored.saveState(again);
		StringWriter xml2 = new StringWriter();
		again.save(xml2);
		assertEquals(xml.toString(), xml2.toString());
	}
}
