package de.elvirix.lcds;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Hashtable;

/**
 * Pixel- and character-based LCD widget.
 */
public class LcdDeltaSolM extends LcdBase {

	/** The width of the characters. */
	public static final int CHAR_WIDTH = 5;
	
	/** The height of the characters. */
	public static final int CHAR_HEIGHT = 7;
	
	/** The width of the dots. */
	public static final int DOT_WIDTH = 6;
	
	/** The height of the dots. */
	public static final int DOT_HEIGHT = 6;
	
	/** The x-gapping of the dots. */
	public static final int GAP_WIDTH = 1;
	
	/** The y-gapping of the dots. */
	public static final int GAP_HEIGHT = 1;
	
	/** Size in x-direction of the dot-matrix. */
	int width;
	
	/** Size in y-direction of the dot-matrix. */
	int height;
	
	/** Whether the values represent characters. */
	boolean isChar;
	
	/** The color for 'on' dots. */
	Color foregroundColor;
	
	/** The color for 'off' dots. */
	Color backgroundColor;
	
	/** The color for 'shaded' dots. */
	Color shadowColor;
	
	/** Boundaries of this component on screen. */
	Rectangle bounds;
	
	/** The dot-matrix, dynamical size. */
	boolean[][] matrix;
	
	/** The character maps. */
	Hashtable characters;

	/**
	 * Creates a dot-matrix LCD.
	 */
	public LcdDeltaSolM() {
		// Default layout is 16 characters by 4 lines in character mode.
		this(16, 4, true);
	}
	
	/**
	 * Creates a dot-matrix LCD instance.
	 * @param w the width of the display in characters
	 * @param h the height of the display in characters
	 */
	public LcdDeltaSolM(int w, int h, boolean ischar) {
		width = w;
		height = h;
		
		isChar = ischar;
		
		int dispWidth = width;
		int dispHeight = height;
		
		// When isChar is false, w and h are dot counts, not character counts.
		if (isChar) {
			// characters are separated by a single empty dot column/row
			dispWidth = width * (CHAR_WIDTH + 1) - 1;
			// Example: 4 lines give 4 * 8 - 1 = 31 dot rows.
			dispHeight = height * (CHAR_HEIGHT + 1) - 1;
		}
		
		// Each side gets one extra dot of border (+2), and each dot takes DOT_WIDTH + GAP_WIDTH
		// pixels, minus the trailing gap. For the default 16x4 characters this gives 95x31 dots,
		// so (97 * 7 - 1) x (33 * 7 - 1) = 678 x 230 pixels.
		bounds = new Rectangle((dispWidth + 2) * (DOT_WIDTH + GAP_WIDTH) - GAP_WIDTH, (dispHeight + 2) * (DOT_HEIGHT + GAP_HEIGHT) - GAP_HEIGHT);
		
		// The matrix is indexed [row][column], that is [y][x].
		matrix = new boolean[dispHeight][];
		for (int i = 0; i < dispHeight; i++) {
			matrix[i] = new boolean[dispWidth];
		}
		
		foregroundColor = new Color(8, 8, 8);
		backgroundColor = new Color(16, 160, 16);
		// This must follow the backgroundColor assignment, because the shadow is derived from it.
		shadowColor = calcShadowColor();
		
		characters = new Hashtable();
		addCharacterMap(' ', new int[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
		addCharacterMap('!', new int[] {0x04, 0x04, 0x04, 0x04, 0x00, 0x00, 0x04});
		addCharacterMap('"', new int[] {0x0A, 0x0A, 0x0A, 0x00, 0x00, 0x00, 0x00});
		addCharacterMap('#', new int[] {0x0A, 0x0A, 0x1F, 0x0A, 0x1F, 0x0A, 0x0A});
		addCharacterMap('$', new int[] {0x04, 0x0F, 0x14, 0x0E, 0x05, 0x1E, 0x04});
		addCharacterMap('%', new int[] {0x18, 0x19, 0x02, 0x04, 0x08, 0x13, 0x03});
		addCharacterMap('&', new int[] {0x0C, 0x12, 0x14, 0x08, 0x15, 0x12, 0x0D});
		addCharacterMap('\'', new int[] {0x0C, 0x04, 0x08, 0x00, 0x00, 0x00, 0x00});
		addCharacterMap('(', new int[] {0x02, 0x04, 0x08, 0x08, 0x08, 0x04, 0x02});
		addCharacterMap(')', new int[] {0x08, 0x04, 0x02, 0x02, 0x02, 0x04, 0x08});
		addCharacterMap('*', new int[] {0x00, 0x04, 0x15, 0x0E, 0x15, 0x04, 0x00});
		addCharacterMap('+', new int[] {0x00, 0x04, 0x04, 0x1F, 0x04, 0x04, 0x00});
		addCharacterMap(',', new int[] {0x00, 0x00, 0x00, 0x00, 0x0C, 0x04, 0x08});
		addCharacterMap('-', new int[] {0x00, 0x00, 0x00, 0x1F, 0x00, 0x00, 0x00});
		addCharacterMap('.', new int[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x0C, 0x0C});
		addCharacterMap('/', new int[] {0x00, 0x01, 0x02, 0x04, 0x08, 0x10, 0x00});
		
		addCharacterMap('0', new int[] {0x0E, 0x11, 0x13, 0x15, 0x19, 0x11, 0x0E});
		addCharacterMap('1', new int[] {0x04, 0x0C, 0x04, 0x04, 0x04, 0x04, 0x0E});
		addCharacterMap('2', new int[] {0x0E, 0x11, 0x01, 0x02, 0x04, 0x08, 0x1F});
		addCharacterMap('3', new int[] {0x1F, 0x02, 0x04, 0x02, 0x01, 0x11, 0x0E});
		addCharacterMap('4', new int[] {0x02, 0x06, 0x0A, 0x12, 0x1F, 0x02, 0x02});
		addCharacterMap('5', new int[] {0x1F, 0x10, 0x1E, 0x01, 0x01, 0x11, 0x0E});
		addCharacterMap('6', new int[] {0x06, 0x08, 0x10, 0x1E, 0x11, 0x11, 0x0E});
		addCharacterMap('7', new int[] {0x1F, 0x11, 0x01, 0x02, 0x04, 0x04, 0x04});
		addCharacterMap('8', new int[] {0x0E, 0x11, 0x11, 0x0E, 0x11, 0x11, 0x0E});
		addCharacterMap('9', new int[] {0x0E, 0x11, 0x11, 0x0F, 0x01, 0x02, 0x0C});
		
		addCharacterMap(':', new int[] {0x00, 0x0C, 0x0C, 0x00, 0x0C, 0x0C, 0x00});
		addCharacterMap(';', new int[] {0x00, 0x0C, 0x0C, 0x00, 0x0C, 0x04, 0x08});
		addCharacterMap('<', new int[] {0x02, 0x04, 0x08, 0x10, 0x08, 0x04, 0x02});
		addCharacterMap('=', new int[] {0x00, 0x00, 0x1F, 0x00, 0x1F, 0x00, 0x00});
		addCharacterMap('>', new int[] {0x10, 0x08, 0x04, 0x02, 0x04, 0x08, 0x10});
		addCharacterMap('?', new int[] {0x0E, 0x11, 0x01, 0x02, 0x04, 0x00, 0x04});
		
		addCharacterMap('@', new int[] {0x0E, 0x11, 0x01, 0x0D, 0x15, 0x15, 0x0E});
		addCharacterMap('A', new int[] {0x0E, 0x11, 0x11, 0x11, 0x1F, 0x11, 0x11});
		addCharacterMap('B', new int[] {0x1E, 0x11, 0x11, 0x1E, 0x11, 0x11, 0x1E});
		addCharacterMap('C', new int[] {0x0E, 0x11, 0x10, 0x10, 0x10, 0x11, 0x0E});
		addCharacterMap('D', new int[] {0x1E, 0x11, 0x11, 0x11, 0x11, 0x11, 0x1E});
		addCharacterMap('E', new int[] {0x1F, 0x10, 0x10, 0x1E, 0x10, 0x10, 0x1F});
		addCharacterMap('F', new int[] {0x1F, 0x10, 0x10, 0x1E, 0x10, 0x10, 0x10});
		addCharacterMap('G', new int[] {0x0E, 0x11, 0x10, 0x17, 0x11, 0x11, 0x0E});
		addCharacterMap('H', new int[] {0x11, 0x11, 0x11, 0x1F, 0x11, 0x11, 0x11});
		addCharacterMap('I', new int[] {0x0E, 0x04, 0x04, 0x04, 0x04, 0x04, 0x0E});
		addCharacterMap('J', new int[] {0x07, 0x02, 0x02, 0x02, 0x02, 0x12, 0x0C});
		addCharacterMap('K', new int[] {0x11, 0x12, 0x14, 0x18, 0x14, 0x12, 0x11});
		addCharacterMap('L', new int[] {0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x1F});
		addCharacterMap('M', new int[] {0x11, 0x1B, 0x15, 0x15, 0x11, 0x11, 0x11});
		addCharacterMap('N', new int[] {0x11, 0x11, 0x19, 0x15, 0x13, 0x11, 0x11});
		addCharacterMap('O', new int[] {0x0E, 0x11, 0x11, 0x11, 0x11, 0x11, 0x0E});
		addCharacterMap('P', new int[] {0x1E, 0x11, 0x11, 0x1E, 0x10, 0x10, 0x10});
		addCharacterMap('Q', new int[] {0x0E, 0x11, 0x11, 0x11, 0x15, 0x12, 0x0D});
		addCharacterMap('R', new int[] {0x1E, 0x11, 0x11, 0x1E, 0x14, 0x12, 0x11});
		addCharacterMap('S', new int[] {0x0F, 0x10, 0x10, 0x0E, 0x01, 0x01, 0x1E});
		addCharacterMap('T', new int[] {0x1F, 0x04, 0x04, 0x04, 0x04, 0x04, 0x04});
		addCharacterMap('U', new int[] {0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x0E});
		addCharacterMap('V', new int[] {0x11, 0x11, 0x11, 0x11, 0x11, 0x0A, 0x04});
		addCharacterMap('W', new int[] {0x11, 0x11, 0x11, 0x11, 0x15, 0x15, 0x0A});
		addCharacterMap('X', new int[] {0x11, 0x11, 0x0A, 0x04, 0x0A, 0x11, 0x11});
		addCharacterMap('Y', new int[] {0x11, 0x11, 0x11, 0x0A, 0x04, 0x04, 0x04});
		addCharacterMap('Z', new int[] {0x1F, 0x01, 0x02, 0x04, 0x08, 0x10, 0x1F});
		
		addCharacterMap('a', new int[] {0x00, 0x00, 0x0E, 0x01, 0x0F, 0x11, 0x0F});
		addCharacterMap('b', new int[] {0x10, 0x10, 0x16, 0x19, 0x11, 0x11, 0x1E});
		addCharacterMap('c', new int[] {0x00, 0x00, 0x0E, 0x10, 0x10, 0x11, 0x0E});
		addCharacterMap('d', new int[] {0x01, 0x01, 0x0D, 0x13, 0x11, 0x11, 0x0F});
		addCharacterMap('e', new int[] {0x00, 0x00, 0x0E, 0x11, 0x1F, 0x10, 0x0E});
		addCharacterMap('f', new int[] {0x06, 0x09, 0x08, 0x1C, 0x08, 0x08, 0x08});
		addCharacterMap('g', new int[] {0x00, 0x0F, 0x11, 0x11, 0x0F, 0x01, 0x0E});
		addCharacterMap('h', new int[] {0x10, 0x10, 0x16, 0x19, 0x11, 0x11, 0x11});
		addCharacterMap('i', new int[] {0x04, 0x00, 0x0C, 0x04, 0x04, 0x04, 0x0E});
		addCharacterMap('j', new int[] {0x02, 0x00, 0x06, 0x02, 0x02, 0x12, 0x0C});
		addCharacterMap('k', new int[] {0x10, 0x10, 0x12, 0x14, 0x18, 0x14, 0x12});
		addCharacterMap('l', new int[] {0x0C, 0x04, 0x04, 0x04, 0x04, 0x04, 0x0E});
		addCharacterMap('m', new int[] {0x00, 0x00, 0x1A, 0x15, 0x15, 0x11, 0x11});
		addCharacterMap('n', new int[] {0x00, 0x00, 0x16, 0x19, 0x11, 0x11, 0x11});
		addCharacterMap('o', new int[] {0x00, 0x00, 0x0E, 0x11, 0x11, 0x11, 0x0E});
		addCharacterMap('p', new int[] {0x00, 0x00, 0x1E, 0x11, 0x1E, 0x10, 0x10});
		addCharacterMap('q', new int[] {0x00, 0x00, 0x0D, 0x13, 0x0F, 0x01, 0x01});
		addCharacterMap('r', new int[] {0x00, 0x00, 0x16, 0x19, 0x10, 0x10, 0x10});
		addCharacterMap('s', new int[] {0x00, 0x00, 0x0E, 0x10, 0x0E, 0x01, 0x1E});
		addCharacterMap('t', new int[] {0x08, 0x08, 0x1C, 0x08, 0x08, 0x09, 0x06});
		addCharacterMap('u', new int[] {0x00, 0x00, 0x11, 0x11, 0x11, 0x13, 0x0D});
		addCharacterMap('v', new int[] {0x00, 0x00, 0x11, 0x11, 0x11, 0x0A, 0x04});
		addCharacterMap('w', new int[] {0x00, 0x00, 0x11, 0x15, 0x15, 0x15, 0x0A});
		addCharacterMap('x', new int[] {0x00, 0x00, 0x11, 0x0A, 0x04, 0x0A, 0x11});
		addCharacterMap('y', new int[] {0x00, 0x00, 0x11, 0x11, 0x0F, 0x01, 0x0E});
		addCharacterMap('z', new int[] {0x00, 0x00, 0x1F, 0x02, 0x04, 0x08, 0x1F});
		
		addCharacterMap('\u00E4', new int[] {0x11, 0x00, 0x0E, 0x01, 0x0F, 0x11, 0x0F});
		addCharacterMap('\u00F6', new int[] {0x11, 0x00, 0x0E, 0x11, 0x11, 0x11, 0x0E});
		addCharacterMap('\u00FC', new int[] {0x11, 0x00, 0x11, 0x11, 0x11, 0x13, 0x0D});
		
		addCharacterMap('\u00B0', new int[] {0x1C, 0x14, 0x1C, 0x00, 0x00, 0x00, 0x00});
		addCharacterMap('\u0394', new int[] {0x00, 0x04, 0x04, 0x0A, 0x0A, 0x11, 0x1F});
		addCharacterMap('_', new int[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x1F});
	}

	/**
	 * Adds a character map.
	 */
	void addCharacterMap(char c, int[] map) {
		// Adding the same character again replaces its earlier map.
		characters.put(new Character(c), map);
	}

	/**
	 * Returns a character map for a specified character.
	 */
	int[] getCharacterMap(char c) {
		return (int[]) characters.get(new Character(c));
	}

	/**
	 * Calculates the primary shadow color from the primary background color.
	 * @return a darker version of the primary background color
	 */
	Color calcShadowColor() {
		int factor = 90;
		// Integer division truncates. The default background (16, 160, 16) gives (14, 144, 14).
		int r = (backgroundColor.getRed() * factor) / 100;
		int g = (backgroundColor.getGreen() * factor) / 100;
		int b = (backgroundColor.getBlue() * factor) / 100;
		return new Color(r, g, b);
	}

	/**
	 * Sets the state of a single dot.
	 * @param w the x position
	 * @param h the y position
	 * @param state <code>true</code>, if that dot should be colored,
	 * <code>false</code>, if not
	 */
	public void setPixel(int w, int h, boolean state) {
		// Coordinates outside the matrix throw ArrayIndexOutOfBoundsException.
		matrix[h][w] = state;
		// This fires one change event per dot, so setCharMap fires CHAR_WIDTH * CHAR_HEIGHT = 35
		// events per character.
		this.fireLcdChanged();
	}

	/**
	 * Sets a single character.
	 * @param w the x position
	 * @param h the y position
	 * @param c the character
	 */
	public void setChar(int w, int h, char c) {
		// A character without a map yields null here, and setCharMap then throws
		// NullPointerException.
		int[] map = getCharacterMap(c);
		setCharMap(w, h, map);
	}

	/**
	 * Sets the state of the dots that belong to a single character.
	 * @param w the x position
	 * @param h the y position
	 * @param map the map for that character
	 */
	public void setCharMap(int w, int h, int[] map) {
		// Character cells are 6 dots apart horizontally and 8 vertically. Character (2, 1) starts
		// at dot (12, 8).
		int ax = w * (CHAR_WIDTH + 1);
		int ay = h * (CHAR_HEIGHT + 1);
		for (int y = 0; y < CHAR_HEIGHT; y++) {
			// The map must hold at least CHAR_HEIGHT entries, or this throws
			// ArrayIndexOutOfBoundsException.
			int i = map[y];
			for (int x = 0; x < CHAR_WIDTH; x++) {
				// Bit 4 (0x10) is the leftmost column, and only the low CHAR_WIDTH bits are read.
				// For example, 0x11 lights columns 0 and 4.
				boolean state = (i & (1 << (CHAR_WIDTH - x - 1))) != 0;
				setPixel(ax + x, ay + y, state);
			}
		}
	}

	public static final int[] cursorMap = new int[] {0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff};
	
	int cursorX, cursorY;
	boolean cursorEnabled, cursorVisible;

	/**
	 * Sets the cursor position (x, y).
	 */
	public void setCursor(int x, int y) {
		cursorX = x;
		cursorY = y;
		fireLcdChanged();
	}
	
	/**
	 * Outputs a character at the cursor position and increments the cursor x position.
	 */
	public void outputChar(char c) {
		// The character is written at the old x position before it increments. There is no wrap,
		// so writing past the last column throws.
		setChar(cursorX++, cursorY, c);
	}
	
	/**
	 * Enables or disables the cursor.
	 */
	public void setCursorEnabled(boolean enabled) {
		cursorEnabled = enabled;
		fireLcdChanged();
	}
	
	/**
	 * Toggles the cursor visibility.
	 */
	@Override
	public void toggleCursor() {
		cursorVisible = !cursorVisible;
		// Visibility flips even while the cursor is disabled; a repaint is only requested when it
		// is enabled.
		if (cursorEnabled) {
			fireLcdChanged();
		}
	}

	/**
	 * Draws this LCD.
	 * @param g the graphics target
	 */
	@Override
	public void drawDisplay(Graphics2D g) {
		g.setColor(backgroundColor);
		// This fills the border area as well as the dot area.
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		// This shadow pass paints every non-separator dot in shadowColor, so "off" dots show up
		// darker than the background. It must run before the foreground pass, or it would cover
		// the "on" dots.
		drawDisplay(g, true, shadowColor, backgroundColor, false);
		drawDisplay(g, false, foregroundColor, backgroundColor, cursorVisible && cursorEnabled);
	}
	
	public void drawDisplay(Graphics2D g, boolean shadow, Color onColor, Color offColor, boolean drawCursor) {
		g.setColor(onColor);
		int cX = cursorX * (CHAR_WIDTH + 1);
		int cY = cursorY * (CHAR_HEIGHT + 1);
		for (int y = 0; y < matrix.length; y++) {
			// skip the empty separator rows between characters
			if (isChar && (((y + 1) % (CHAR_HEIGHT + 1)) == 0)) {
				continue;
			}
			boolean[] row = matrix[y];
			for (int x = 0; x < row.length; x++) {
				// skip the empty separator columns between characters
				if (isChar && (((x + 1) % (CHAR_WIDTH + 1)) == 0)) {
					continue;
				}
				boolean paintCursor = drawCursor;
				// The cursor fills the whole 5x7 cell at the cursor's character position, whatever
				// the matrix holds there. Separator dots around it are still skipped.
				if ((x < cX) || (x >= (cX + CHAR_WIDTH))) {
					paintCursor = false;
				}
				if ((y < cY) || (y >= (cY + CHAR_HEIGHT))) {
					paintCursor = false;
				}
				if (paintCursor || shadow || row[x]) {
					// The +1 on x and y leaves the one-dot border that the +2 in bounds reserves.
					// Positions are taken from the origin, not from bounds.x or bounds.y.
					g.fillRect(((DOT_WIDTH + GAP_WIDTH) * (x + 1)), ((DOT_HEIGHT + GAP_HEIGHT) * (y + 1)), DOT_WIDTH, DOT_HEIGHT);
				}
			}
		}		
	}
	
	/**
	 * Returns the boundaries of this component on the screen.
	 * @return a <code>Rectangle</code> object
	 */
	@Override
	public Rectangle getBounds() {
		return bounds;
	}

}
