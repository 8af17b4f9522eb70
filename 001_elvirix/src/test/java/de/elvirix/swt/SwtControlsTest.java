/*
 * Runs the SWT controls in real shells. An Xvfb server is started on the display named by the
 * DISPLAY variable, and one Display and one vertically filled Shell are shared by all tests. The
 * tests cover the setters of TemperatureScale, RelaisScale and LedLabel, the LCD canvas as
 * captured from the screen, the state round trip of SerialPortBar and dragging in the Designer.
 * Mouse input for the Designer goes straight to its listeners, and screen reads pump the event
 * loop first so that paints have run.
 */
package de.elvirix.swt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.XMLMemento;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.elvirix.designer.Designer;
import de.elvirix.designer.DesignerText;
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
		// Gives the X server a second to start listening before the Display connects to it.
		Thread.sleep(1000);
		display = new Display();
		shell = new Shell(display);
		shell.setLayout(new FillLayout(SWT.VERTICAL));
	}

	@AfterAll
	static void close() throws Exception {
		// The Display is disposed while its X server still runs; the wait for Xvfb to exit is
		// capped at 10 seconds.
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
		// 3000 and -600 are out of range and read back as 8888 and -8888, while -100 lies within
		// and is kept.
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
		// Dispatches queued events until none remain, so the controls are laid out and painted.
		while (display.readAndDispatch()) {
		}
	}

	@Test
	void lcdCanvasShowsTheSimulationOnScreen() throws Exception {
		Shell lcdShell = new Shell(display);
		lcdShell.setLayout(new FillLayout());
		LcdCanvas canvas = new LcdCanvas(lcdShell, SWT.NONE);
		LcdDeltaSolE lcd = new LcdDeltaSolE();
		canvas.setLcd(lcd);
		lcdShell.setSize(618, 240);
		lcdShell.open();
		// Captured before any segment is set, then again after 8888 is shown.
		ImageData blank = screen(canvas);
		lcd.set16SegmentText("8888");
		ImageData lit = screen(canvas);
		int white = blank.palette.getPixel(new org.eclipse.swt.graphics.RGB(255, 255, 255));
		int whites = 0;
		// Counts the white pixels along the middle row; more than half must be white.
		for (int x = 0; x < blank.width; x++)
			if (blank.getPixel(x, blank.height / 2) == white)
				whites++;
		assertTrue(whites > blank.width / 2, "the canvas shows its white display, not black: " + whites);
		// Any difference in the pixel data shows that the lit segments were drawn.
		assertFalse(Arrays.equals(blank.data, lit.data), "lit segments are seen");
		lcdShell.dispose();
	}

	/** What the display shows of the control once its paints are done. */
	static ImageData screen(org.eclipse.swt.widgets.Control control) throws Exception {
		// Pumps events for one second, sleeping 20 ms whenever the queue is empty, so pending
		// paints reach the screen before the copy.
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				Thread.sleep(20);
		// A GC on the Display works in screen coordinates, hence toDisplay for the control's
		// origin.
		org.eclipse.swt.graphics.Point at = control.toDisplay(0, 0);
		org.eclipse.swt.graphics.Point size = control.getSize();
		org.eclipse.swt.graphics.Image image = new org.eclipse.swt.graphics.Image(display, size.x, size.y);
		org.eclipse.swt.graphics.GC gc = new org.eclipse.swt.graphics.GC(display);
		gc.copyArea(image, at.x, at.y);
		gc.dispose();
		ImageData data = image.getImageData();
		// The ImageData stays usable after the image is disposed.
		image.dispose();
		return data;
	}

	@Test
	void serialPortBarOffersLanPortsAndKeepsItsState() throws Exception {
		int style = SerialPortBar.WITH_DL2 | SerialPortBar.WITH_DL3;
		SerialPortBar bar = new SerialPortBar(shell, style);
		// The port list is the bar's first Combo child.
		org.eclipse.swt.widgets.Combo ports = (org.eclipse.swt.widgets.Combo) Arrays.stream(bar.getChildren())
				.filter(c -> c instanceof org.eclipse.swt.widgets.Combo).findFirst().get();
		String[] names = ports.getItems();
		assertTrue(Arrays.asList(names).containsAll(Arrays.asList("DL2 (LAN)...", "DL3 (LAN)...", "KM1 (LAN)...", "VBus/LAN adapter...")),
				Arrays.toString(names));
		XMLMemento saved = XMLMemento.createWriteRoot("state");
		bar.saveState(saved);
		StringWriter xml = new StringWriter();
		saved.save(xml);
		// The first saved XML is replaced; the state compared below is the one saved after the
		// last entry is selected.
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
		// A restored bar must save the same XML as the bar it came from.
		assertEquals(xml.toString(), xml2.toString());
		// without buttons the bar still reports its state
		SerialPortBar bare = new SerialPortBar(shell, SerialPortBar.NO_BUTTONS);
		bare.setConnectedState(true);
		assertTrue(bare.getConnectedState());
	}

	@Test
	void designerDragsTheTopAreaAndItsCorners() {
		Shell own = new Shell(display);
		own.setSize(400, 300);
		Designer designer = new Designer(own, SWT.NONE);
		designer.setBounds(0, 0, 400, 300);
		own.open();
		// Both areas are 100 by 50: lower spans 10..110 by 10..60 and upper 60..160 by 30..80.
		// Upper is added last.
		DesignerText lower = area(designer, 10, 10), upper = area(designer, 60, 30);
		// where both lie, the one drawn on top is dragged
		drag(designer, 80, 40, 90, 45);
		assertEquals(List.of(70, 35, 10, 10), List.of(upper.getX(), upper.getY(), lower.getX(), lower.getY()));
		// the south-west corner moves, the north-east one stays
		drag(designer, 10, 60, 0, 80);
		assertEquals(List.of(0, 10, 110, 70), List.of(lower.getX(), lower.getY(), lower.getWidth(), lower.getHeight()));
		own.dispose();
	}

	static DesignerText area(Designer designer, int x, int y) {
		DesignerText text = new DesignerText(designer.getDocument());
		// Turning auto size off keeps the width and height set below.
		text.setAutoSize(false);
		text.setX(x);
		text.setY(y);
		text.setWidth(100);
		text.setHeight(50);
		designer.getDocument().addChild(text);
		return text;
	}

	static void drag(Designer designer, int x, int y, int toX, int toY) {
		// Each row is type, x, y, button and state mask: move to the start, press button 1, move
		// with button 1 held, then release.
		int[][] steps = { { SWT.MouseMove, x, y, 0, 0 }, { SWT.MouseDown, x, y, 1, 0 },
				{ SWT.MouseMove, toX, toY, 0, SWT.BUTTON1 }, { SWT.MouseUp, toX, toY, 1, SWT.BUTTON1 } };
		for (int[] step : steps) {
			Event event = new Event();
			event.x = step[1];
			event.y = step[2];
			event.button = step[3];
			event.stateMask = step[4];
			designer.notifyListeners(step[0], event);
		}
	}
}
