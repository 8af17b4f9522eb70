/*
 * Renders the LCD simulations into small images and checks them by counting pixels of a given
 * color. Lit LcdDeltaSolE segments show as dark pixels and its shadow as light gray ones, while
 * LcdDeltaSolM must draw special characters without failing.
 */
package de.elvirix.lcds;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class LcdTest {

	/**
	 * Fits the display's logical bounds into at most 618 by 240 pixels by scaling the graphics.
	 * LcdDeltaSolE's 61800 by 24000 bounds become 618 by 240 at a scale of 0.01 on each axis.
	 */
	static BufferedImage draw(LcdBase lcd) {
		Rectangle bounds = lcd.getBounds();
		int width = Math.min(bounds.width, 618), height = Math.min(bounds.height, 240);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.scale((double) width / bounds.width, (double) height / bounds.height);
		lcd.drawDisplay(g);
		g.dispose();
		return image;
	}

	/**
	 * Compares only the low 24 bits, because getRGB includes the alpha byte.
	 */
	static int countColor(BufferedImage image, int rgb) {
		int count = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xffffff) == rgb)
					count++;
		return count;
	}

	@Test
	void eachSimulationDrawsWithinItsBounds() {
		LcdBase[] lcds = { new LcdDeltaSolS(), new LcdDeltaSolM(), new LcdDeltaSolE() };
		for (LcdBase lcd : lcds) {
			Rectangle bounds = lcd.getBounds();
			assertTrue(bounds.width > 0 && bounds.height > 0, lcd.getClass().getName());
			assertNotNull(draw(lcd));
		}
		assertEquals(new Rectangle(0, 0, 61800, 24000), new LcdDeltaSolE().getBounds());
	}

	@Test
	void deltaSolELightsSegmentsAndNotifies() {
		LcdDeltaSolE lcd = new LcdDeltaSolE();
		AtomicInteger changes = new AtomicInteger();
		lcd.addEventListener(l -> changes.incrementAndGet());
		// RGB 31, 26, 23; before any segment is set, no pixel has this color.
		int dark = 31 << 16 | 26 << 8 | 23;
		assertEquals(0, countColor(draw(lcd), dark));

		lcd.set16SegmentText("1   ");
		// The first text causes three notifications; setting the same text again causes none.
		assertEquals(3, changes.get());
		int lit1 = countColor(draw(lcd), dark);
		assertTrue(lit1 > 0);
		lcd.set16SegmentText("1   ");
		assertEquals(3, changes.get());

		lcd.set16SegmentText("8   ");
		assertTrue(countColor(draw(lcd), dark) > lit1);
		lcd.set7SegmentChar(3, '8');
		lcd.setSegment("P2", true);
		lcd.setSegment(LcdDeltaSolE.S1, true);
		int all = countColor(draw(lcd), dark);
		// Clearing each element that was set above must remove every dark pixel again.
		lcd.set16SegmentText("    ");
		lcd.set7SegmentChar(3, ' ');
		lcd.setSegment("P2", false);
		lcd.setSegment(LcdDeltaSolE.S1, false);
		assertEquals(0, countColor(draw(lcd), dark));
		assertTrue(all > lit1);

		lcd.setShadowVisible(true);
		int shadow = 229 << 16 | 229 << 8 | 229;
		assertTrue(countColor(draw(lcd), shadow) > 0);
	}

	@Test
	void deltaSolMDrawsUmlautsDegreeAndApostrophe() {
		LcdDeltaSolM lcd = new LcdDeltaSolM();
		lcd.setChar(0, 0, '\u00e4');
		lcd.setChar(1, 0, '\u00f6');
		lcd.setChar(2, 0, '\u00fc');
		lcd.setChar(3, 0, '\u00b0');
		lcd.setChar(4, 0, '\'');
		assertNotNull(draw(lcd));
	}
}
