/*
 * Emulates a dot-matrix LCD of width by height dots, each holding a 4-bit gray level 0..15 kept
 * row-major in matrix. drawDisplay paints every dot as an enlarged square in one of 16 colors,
 * blended from a dimmed background toward activeColor, and outputImage reuses it to produce a PNG.
 * Images come in through blitImage or fromControllerBuffer and go out through toControllerBuffer
 * or outputSource, which pack levels into four bit planes per 8-row column. Every write passes
 * through setPixel, which calls fireLcdChanged, so bulk operations notify once per dot rather than
 * once per image.
 */
package de.elvirix.lcds;

import de.elvirix.ResolUtils;
import de.elvirix.SR;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import org.eclipse.swt.graphics.ImageData;

public class LcdDeltaSolS extends LcdBase {

	final static int DOT_WIDTH = 31;
	final static int DOT_HEIGHT = 31;
	final static int DOT_GAP = 2;
	final static int DOT_SPACE = 16;

	int width;
	int height;
	Rectangle bounds;
	int[] matrix; // gray scale codes 0..15 per dot
	Color backgroundColor;
	Color activeColor;
	Color inactiveColor;
	Color[] colors;

	public LcdDeltaSolS() {
		this(160, 64);
	}

	public LcdDeltaSolS(int width, int height) {
		this.width = width;
		this.height = height;
		// Each dot is DOT_WIDTH wide, with DOT_GAP between neighbours and a DOT_SPACE margin on
		// both sides; the default 160x64 gives 32 + 4960 + 318 = 5310 by 32 + 1984 + 126 = 2142
		// pixels.
		this.bounds = new Rectangle(DOT_SPACE*2 + width*DOT_WIDTH + (width-1)*DOT_GAP, DOT_SPACE*2 + height*DOT_HEIGHT + (height-1)*DOT_GAP);
		this.matrix = new int[width*height];
		this.backgroundColor = new Color(16, 160, 16);
		this.activeColor = new Color(8, 8, 8);
		this.colors = new Color[16];
		recalcColors();
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
		recalcColors();
	}

	public void setActiveColor(Color activeColor) {
		this.activeColor = activeColor;
		recalcColors();
	}

	/**
	 * Must run after any color change because colors[] caches the blends. inactiveColor is the
	 * background moved 10% toward black, so (16,160,16) becomes (15,144,15) with integer
	 * truncation. colors[i] then steps from it to activeColor at 100*i/15 percent, making level 0
	 * the unlit dot and level 15 fully active.
	 */
	void recalcColors() {
		inactiveColor = calcShadowColor(backgroundColor, Color.BLACK, 10);
		int n = colors.length;
		for (int i=0; i<n; i++) {
			colors[i] = calcShadowColor(inactiveColor, activeColor, 100*i/(n-1));
		}
	}

	/**
	 * Linear blend from c1 toward c2 by f percent per channel; for f in 0..100 each channel stays
	 * between the two inputs, so the Color constructor gets values in 0..255.
	 */
	Color calcShadowColor(Color c1, Color c2, int f) {
		int r = c1.getRed() + (c2.getRed() - c1.getRed())*f/100;
		int g = c1.getGreen() + (c2.getGreen() - c1.getGreen())*f/100;
		int b = c1.getBlue() + (c2.getBlue() - c1.getBlue())*f/100;
		return new Color(r, g, b);
	}

	@Override
	public void drawDisplay(Graphics2D graphics) {
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, bounds.width, bounds.height);
		// Looping over colors outermost sets the paint once per level instead of once per dot.
		// Each dot is painted only in the pass matching its level, so a value outside 0..15 leaves
		// the background showing.
		for (int color=0; color<16; color++) {
			graphics.setColor(colors[color]);
			for (int y=0; y<height; y++) {
				int y2 = DOT_SPACE + y*DOT_HEIGHT + y*DOT_GAP;
				for (int x=0; x<width; x++) {
					int x2 = DOT_SPACE + x*DOT_WIDTH + x*DOT_GAP;
					int idx = y*width + x;
					if (matrix[idx] == color) {
						graphics.fillRect(x2, y2, DOT_WIDTH, DOT_HEIGHT);
					}
				}
			}
		}
	}

	@Override
	public Rectangle getBounds() {
		return bounds;
	}

	/**
	 * Throws IllegalArgumentException for coordinates outside the matrix instead of wrapping into
	 * a neighbouring row.
	 */
	public int getPixel(int x, int y) {
		if ((x >= 0) && (x < width)) {
			if ((y >= 0) && (y < height)) {
				int idx = y*width + x;
				return matrix[idx];
			} else {
				throw new IllegalArgumentException();
			}
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Only the coordinates are checked and the level is stored as given; drawDisplay paints only
	 * levels 0..15, and the bit-plane packing keeps only the low four bits.
	 */
	public void setPixel(int x, int y, int color) {
		if ((x >= 0) && (x < width)) {
			if ((y >= 0) && (y < height)) {
				int idx = y*width + x;
				matrix[idx] = color;
				fireLcdChanged();
			} else {
				throw new IllegalArgumentException();
			}
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Level 0 is the unlit color, so this blanks the display, calling fireLcdChanged once per dot.
	 */
	public void clearImage() {
		for (int y=0; y<height; y++) {
			for (int x=0; x<width; x++) {
				setPixel(x, y, 0);
			}
		}
	}

	public void blitImage(ImageData imageData, int _x, int _y) {
		// Clips the copy to the right and bottom edges; a null image gives a zero size, so nothing
		// is read.
		int w = (imageData != null) ? Math.min(imageData.width, width-_x) : 0;
		int h = (imageData != null) ? Math.min(imageData.height, height-_y) : 0;
		for (int y=0; y<h; y++) {
			for (int x=0; x<w; x++) {
				int color = imageData.getPixel(x, y);
				int r = (color >> 16) & 0xFF;
				int g = (color >> 8) & 0xFF;
				int b = color & 0xFF;
				int l = Math.max(r, Math.max(g, b));
				// The brightest channel decides the level, inverted so light pixels become unlit
				// dots: white (l = 255) gives 15 - 15 = 0 and black gives 15.
				int c = 15 - (l / 16);
				setPixel(_x+x, _y+y, c);
			}
		}
	}

	/**
	 * Writes a C array named ImageData plus an optional suffix, followed by a matching _IMAGEINFO
	 * struct. Format 0 emits one byte per dot, row by row; any other format emits four plane bytes
	 * per column for each band of 8 rows.
	 */
	public void outputSource(PrintStream out, String _suffix, int _x, int _y, int _w, int _h, int _format) {
		String suffix = "";
		if ((_suffix != null) && (_suffix.length() != 0)) {
			suffix = "_" + _suffix;
		}
		out.println("const U8 ImageData" + suffix + " [] = {");
		if (_format == 0) {
			for (int y=_y; y<_y+_h; y++) {
				out.println("\t// Row " + y);
				for (int x=0; x<_w; x++) {
					// Sixteen values go on each output line; the check after the loop ends a row
					// whose width is not a multiple of 16.
					if ((x & 15) == 0) out.print("\t");
					int c = getPixel(x+_x, y);
					out.print(SR.toHexString(c, 2, true) + ", ");
					if ((x & 15) == 15) out.println();
				}
				if ((_w & 15) != 0) out.println();
			}
		} else {
			for (int y=_y; y<_y+_h; y+=8) {
				out.println("\t// Rows " + y + "-" + (y+7));
				for (int x=_x; x<_x+_w; x++) {
					int d3 = 0;
					int d2 = 0;
					int d1 = 0;
					int d0 = 0;
					for (int yi=0; yi<8; yi++) {
						// Rows beyond the requested height in the last band stay zero bits; with
						// _h = 10 the second band holds two real rows.
						if ((y+yi >= _y) && (y+yi < _y+_h)) {
							int c = getPixel(x, y+yi);
							int bit = 1 << yi;
							if ((c & 8) != 0) d3 |= bit;
							if ((c & 4) != 0) d2 |= bit;
							if ((c & 2) != 0) d1 |= bit;
							if ((c & 1) != 0) d0 |= bit;
						}
					}
					out.println("\t" + SR.toHexString(d3, 2, true) + ", " + SR.toHexString(d2, 2, true) + ", " + SR.toHexString(d1, 2, true) + ", " + SR.toHexString(d0, 2, true) + ",");
				}
				out.println();
			}
		}
		out.println("};");
		out.println();
		out.println("const struct _IMAGEINFO ImageInfo" + suffix + " = {" + _w + ", " + _h + ", ImageData" + suffix + "};");
		out.println();
	}

	/**
	 * Renders at full bounds size; failures while encoding or flushing are logged through
	 * ResolUtils rather than thrown to the caller.
	 */
	public void outputImage(OutputStream os) {
		BufferedImage img = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		drawDisplay(g);
		try {
			ImageIO.write(img, "png", os);
			os.flush();
		} catch(Exception ex) {
			ResolUtils.log(ex);
		}
	}

	public void fromControllerBuffer(byte[] data) {
		// Four bytes per column of 8 dots means half a byte per dot. height must be a multiple of
		// 8, otherwise the inner loop reaches a row past height and setPixel throws.
		if (data.length < width*height/2) throw new IllegalArgumentException();
		for (int y=0; y<height; y+=8) {
			for (int x=0; x<width; x++) {
				// four bit planes per column of 8 rows
				int idx = ((y/8)*width + x)*4;
				// Planes run most significant first, and bit yi is row y+yi; for width 160, column
				// 3 of band 1 starts at (160 + 3) * 4 = 652. Sign extension of the byte does not
				// matter, since only bits 0..7 are tested.
				int d3 = data[idx];
				int d2 = data[idx+1];
				int d1 = data[idx+2];
				int d0 = data[idx+3];
				for (int yi=0; yi<8; yi++) {
					int bit = 1 << yi;
					int c = 0;
					if ((d3 & bit) != 0) c |= 8;
					if ((d2 & bit) != 0) c |= 4;
					if ((d1 & bit) != 0) c |= 2;
					if ((d0 & bit) != 0) c |= 1;
					setPixel(x, y+yi, c);
				}
			}
		}
	}

	/**
	 * Exact inverse of fromControllerBuffer, with the same layout and height precondition; only
	 * the low four bits of each level are kept.
	 */
	public byte[] toControllerBuffer() {
		byte[] data = new byte[width*height/2];
		for (int y=0; y<height; y+=8) {
			for (int x=0; x<width; x++) {
				// four bit planes per column of 8 rows
				int idx = ((y/8)*width + x)*4;
				int d3 = 0;
				int d2 = 0;
				int d1 = 0;
				int d0 = 0;
				for (int yi=0; yi<8; yi++) {
					int c = getPixel(x, y+yi);
					int bit = 1 << yi;
					if ((c & 8) != 0) d3 |= bit;
					if ((c & 4) != 0) d2 |= bit;
					if ((c & 2) != 0) d1 |= bit;
					if ((c & 1) != 0) d0 |= bit;
				}
				data[idx] = (byte) d3;
				data[idx+1] = (byte) d2;
				data[idx+2] = (byte) d1;
				data[idx+3] = (byte) d0;
			}
		}
		return data;
	}

}
