/*
 * Keeps 128 on/off flags for the segments of an LCD and renders them with Java2D. Callers switch
 * flags by index, by the name of a public index constant, or by writing characters: each character
 * becomes a bit mask whose bit order matches the layout of its group in the buffer, so bit k lands
 * on index start+k. Every write that actually flips a flag calls fireLcdChanged. drawDisplay
 * paints a 61800 by 24000 area: the background, then an optional pass of every segment in the
 * shadow colour, then only the lit segments in the foreground colour.
 */
package de.elvirix.lcds;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

/**
 * LCD of the DeltaSol E: segment buffer, colours and strokes, the segment constants,
 * the character-to-mask lookups and the drawing entry point.
 */
public class LcdDeltaSolE extends LcdBase {

  /**
   * Indices 0..31 are the symbol boxes, 32..95 four 16-segment characters of 16 flags each, and
   * 96..127 four digits of 8 flags each (seven segments plus one point).
   */
  private boolean[] segmentBuffer = new boolean[128];

  private Color foregroundColor = new Color(31, 26, 23);
  private Color backgroundColor = new Color(255, 255, 255);
  /**
   * Must stay declared after backgroundColor, because field initializers run in order and
   * calcShadowColor reads backgroundColor; moved above it, construction would fail with a
   * NullPointerException.
   */
  private Color shadowColor = calcShadowColor();

  /**
   * Used for the 16-segment character lines; the round caps let slanted and straight strokes meet
   * without gaps.
   */
  private Stroke stroke_str0 = new BasicStroke(250, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
  private Stroke stroke_str1 = new BasicStroke(250);
  /**
   * Used for the 7-segment digit lines, which are drawn thicker than the character lines.
   */
  private Stroke stroke_str2 = new BasicStroke(328);
  private Stroke stroke_str3 = new BasicStroke(250);
  private Stroke stroke_str4 = new BasicStroke(76);
  private Stroke stroke_str5 = new BasicStroke(200);
  private Stroke stroke_str6 = new BasicStroke(176);
  private Stroke stroke_str7 = new BasicStroke(76);

  /**
   * Starts false, so the shadow pass is skipped until set; setShadowVisible does not call
   * fireLcdChanged, so the change shows on the next draw.
   */
  private boolean shadowVisible;


  public void setSegment(int index, boolean state) {
    // Comparing first means rewriting an unchanged flag sends no notification, which matters
    // because the character setters rewrite a whole 16- or 7-flag group each time. An index
    // outside 0..127 throws ArrayIndexOutOfBoundsException.
    if (segmentBuffer[index] != state) {
      segmentBuffer[index] = state;
      fireLcdChanged();
    }
  }


  public void setSegment(String name, boolean state) {
    try {
      // getField finds public fields only, so names such as "S24" or "AN2_G" resolve, while the
      // protected AN_ and N_ masks raise NoSuchFieldException; that exception and any other
      // failure, including an out-of-range index, is swallowed and nothing changes.
      int pos = (int)getClass().getField(name).get(null);
      setSegment(pos, state);
    }
    catch (Throwable t) {
      //Ignore...
    }
  }


  public void setShadowVisible(boolean shadowVisible) {
    this.shadowVisible = shadowVisible;
  }


  Color calcShadowColor() {
    // Each channel is scaled to 90 percent with integer division; for the white background 255 *
    // 90 / 100 = 22950 / 100 = 229, giving (229, 229, 229).
    int factor = 90;
    int r = backgroundColor.getRed() * factor / 100;
    int g = backgroundColor.getGreen() * factor / 100;
    int b = backgroundColor.getBlue() * factor / 100;
    return new Color(r, g, b);
  }


  /**
   * Bit k of a 16-segment mask corresponds to offset k inside a character's index group: AN_D1 is
   * bit 0 as AN1_D1 is offset 0, and AN_A2 is bit 15 as AN1_A2 is offset 15.
   */
  protected static final int AN_D1 = (1 << 0);
  protected static final int AN_E  = (1 << 1);
  protected static final int AN_F  = (1 << 2);
  protected static final int AN_A1 = (1 << 3);
  protected static final int AN_N  = (1 << 4);
  protected static final int AN_O  = (1 << 5);
  protected static final int AN_G  = (1 << 6);
  protected static final int AN_H  = (1 << 7);
  protected static final int AN_M  = (1 << 8);
  protected static final int AN_L  = (1 << 9);
  protected static final int AN_K  = (1 << 10);
  protected static final int AN_I  = (1 << 11);
  protected static final int AN_D2 = (1 << 12);
  protected static final int AN_C  = (1 << 13);
  protected static final int AN_B  = (1 << 14);
  protected static final int AN_A2 = (1 << 15);
  /**
   * Bit k of a 7-segment mask likewise corresponds to offset k from Nn_F, so N_C (bit 6) maps to
   * N1_C = 96 + 6.
   */
  protected static final int N_F = (1 << 0);
  protected static final int N_G = (1 << 1);
  protected static final int N_E = (1 << 2);
  protected static final int N_D = (1 << 3);
  protected static final int N_A  = (1 << 4);
  protected static final int N_B  = (1 << 5);
  protected static final int N_C  = (1 << 6);

  // Indices into the segment buffer
  public static final int S27 = 0;
  public static final int S28 = 1;
  public static final int S29 = 2;
  public static final int S26 = 3;
  public static final int S3 = 4;
  public static final int S4 = 5;
  public static final int S8 = 6;
  public static final int S12 = 7;
  public static final int S15 = 8;
  public static final int S9 = 9;
  public static final int S16 = 10;
  public static final int S17 = 11;
  public static final int S14 = 12;
  public static final int S22 = 13;
  public static final int S23 = 14;
  public static final int S18 = 15;
  public static final int S2 = 16;
  public static final int S5 = 17;
  public static final int S7 = 18;
  public static final int S10 = 19;
  public static final int S6 = 20;
  public static final int S1 = 21;
  public static final int S11 = 22;
  public static final int S13 = 23;
  public static final int S19 = 24;
  public static final int S20 = 25;
  public static final int S25 = 26;
  public static final int S21 = 27;
  public static final int S30 = 28;
  public static final int S31 = 29;
  public static final int S32 = 30;
  public static final int S33 = 31;
  /**
   * Character n (0..3) occupies indices 32 + 16n through 47 + 16n.
   */
  public static final int AN1_D1 = 32;
  public static final int AN1_E = 33;
  public static final int AN1_F = 34;
  public static final int AN1_A1 = 35;
  public static final int AN1_N = 36;
  public static final int AN1_O = 37;
  public static final int AN1_G = 38;
  public static final int AN1_H = 39;
  public static final int AN1_M = 40;
  public static final int AN1_L = 41;
  public static final int AN1_K = 42;
  public static final int AN1_I = 43;
  public static final int AN1_D2 = 44;
  public static final int AN1_C = 45;
  public static final int AN1_B = 46;
  public static final int AN1_A2 = 47;
  public static final int AN2_D1 = 48;
  public static final int AN2_E = 49;
  public static final int AN2_F = 50;
  public static final int AN2_A1 = 51;
  public static final int AN2_N = 52;
  public static final int AN2_O = 53;
  public static final int AN2_G = 54;
  public static final int AN2_H = 55;
  public static final int AN2_M = 56;
  public static final int AN2_L = 57;
  public static final int AN2_K = 58;
  public static final int AN2_I = 59;
  public static final int AN2_D2 = 60;
  public static final int AN2_C = 61;
  public static final int AN2_B = 62;
  public static final int AN2_A2 = 63;
  public static final int AN3_D1 = 64;
  public static final int AN3_E = 65;
  public static final int AN3_F = 66;
  public static final int AN3_A1 = 67;
  public static final int AN3_N = 68;
  public static final int AN3_O = 69;
  public static final int AN3_G = 70;
  public static final int AN3_H = 71;
  public static final int AN3_M = 72;
  public static final int AN3_L = 73;
  public static final int AN3_K = 74;
  public static final int AN3_I = 75;
  public static final int AN3_D2 = 76;
  public static final int AN3_C = 77;
  public static final int AN3_B = 78;
  public static final int AN3_A2 = 79;
  public static final int AN4_D1 = 80;
  public static final int AN4_E = 81;
  public static final int AN4_F = 82;
  public static final int AN4_A1 = 83;
  public static final int AN4_N = 84;
  public static final int AN4_O = 85;
  public static final int AN4_G = 86;
  public static final int AN4_H = 87;
  public static final int AN4_M = 88;
  public static final int AN4_L = 89;
  public static final int AN4_K = 90;
  public static final int AN4_I = 91;
  public static final int AN4_D2 = 92;
  public static final int AN4_C = 93;
  public static final int AN4_B = 94;
  public static final int AN4_A2 = 95;
  /**
   * Each digit group holds seven segments followed by one extra slot (S24, DP, P1, P2 for digits 1
   * to 4), which the digit setter never touches.
   */
  public static final int N1_F = 96;
  public static final int N1_G = 97;
  public static final int N1_E = 98;
  public static final int N1_D = 99;
  public static final int N1_A = 100;
  public static final int N1_B = 101;
  public static final int N1_C = 102;
  public static final int S24 = 103;
  public static final int N2_F = 104;
  public static final int N2_G = 105;
  public static final int N2_E = 106;
  public static final int N2_D = 107;
  public static final int N2_A = 108;
  public static final int N2_B = 109;
  public static final int N2_C = 110;
  public static final int DP = 111;
  public static final int N3_F = 112;
  public static final int N3_G = 113;
  public static final int N3_E = 114;
  public static final int N3_D = 115;
  public static final int N3_A = 116;
  public static final int N3_B = 117;
  public static final int N3_C = 118;
  public static final int P1 = 119;
  public static final int N4_F = 120;
  public static final int N4_G = 121;
  public static final int N4_E = 122;
  public static final int N4_D = 123;
  public static final int N4_A = 124;
  public static final int N4_B = 125;
  public static final int N4_C = 126;
  public static final int P2 = 127;


  /**
   * Matching is case-sensitive and covers only the listed characters; anything else, such as 'a',
   * yields 0 and blanks the character. Example: '1' gives AN_B | AN_C | AN_K = 0x4000 | 0x2000 |
   * 0x400 = 0x6400.
   */
  protected static int get16SegmentMask(char c) {
    int result = 0;
    if      (c == 'A') result = AN_A2 | AN_B | AN_C | AN_L | AN_G | AN_A1 | AN_F | AN_E;
    else if (c == 'B') result = AN_A2 | AN_B | AN_C | AN_D2 | AN_I | AN_L | AN_N | AN_A1 | AN_D1;
    else if (c == 'C') result = AN_A2 | AN_D2 | AN_A1 | AN_F | AN_E | AN_D1;
    else if (c == 'D') result = AN_A2 | AN_B | AN_C | AN_D2 | AN_I | AN_N | AN_A1 | AN_D1;
    else if (c == 'E') result = AN_A2 | AN_D2 | AN_L | AN_G | AN_A1 | AN_F | AN_E | AN_D1;
    else if (c == 'F') result = AN_A2 | AN_L | AN_G | AN_A1 | AN_F | AN_E;
    else if (c == 'G') result = AN_A2 | AN_C | AN_D2 | AN_L | AN_A1 | AN_F | AN_E | AN_D1;
    else if (c == 'H') result = AN_B | AN_C | AN_L | AN_G | AN_F | AN_E;
    else if (c == 'h') result = AN_C | AN_L | AN_G | AN_F | AN_E;
    else if (c == 'I') result = AN_A2 | AN_D2 | AN_I | AN_N | AN_A1 | AN_D1;
    else if (c == 'J') result = AN_B | AN_C | AN_D2 | AN_E | AN_D1;
    else if (c == 'K') result = AN_K | AN_M | AN_G | AN_F | AN_E;
    else if (c == 'L') result = AN_D2 | AN_F | AN_E | AN_D1;
    else if (c == 'M') result = AN_B | AN_C | AN_K | AN_H | AN_F | AN_E;
    else if (c == 'N') result = AN_B | AN_C | AN_M | AN_H | AN_F | AN_E;
    else if (c == 'n') result = AN_C | AN_L | AN_N;
    else if (c == 'O') result = AN_A2 | AN_B | AN_C | AN_D2 | AN_A1 | AN_F | AN_E | AN_D1;
    else if (c == 'P') result = AN_A2 | AN_B | AN_L | AN_G | AN_A1 | AN_F | AN_E;
    else if (c == 'Q') result = AN_A2 | AN_B | AN_C | AN_D2 | AN_M | AN_A1 | AN_F | AN_E | AN_D1;
    else if (c == 'R') result = AN_A2 | AN_B | AN_L | AN_M | AN_G | AN_A1 | AN_F | AN_E;
    else if (c == 'r') result = AN_L | AN_N;
    else if (c == 'S') result = AN_A2 | AN_C | AN_D2 | AN_L | AN_G | AN_A1 | AN_F | AN_D1;
    else if (c == 'T') result = AN_A2 | AN_I | AN_N | AN_A1;
    else if (c == 't') result = AN_D2 | AN_I | AN_L | AN_G | AN_N;
    else if (c == 'U') result = AN_B | AN_C | AN_D2 | AN_F | AN_E | AN_D1;
    else if (c == 'u') result = AN_C | AN_D2 | AN_N;
    else if (c == 'V') result = AN_K | AN_O | AN_F | AN_E;
    else if (c == 'W') result = AN_B | AN_C | AN_M | AN_O | AN_F | AN_E;
    else if (c == 'X') result = AN_K | AN_M | AN_H | AN_O;
    else if (c == 'Y') result = AN_K | AN_H | AN_N;
    else if (c == 'Z') result = AN_A2 | AN_D2 | AN_K | AN_O | AN_A1 | AN_D1;
    else if (c == '0') result = AN_A2 | AN_B | AN_C | AN_D2 | AN_K | AN_O | AN_A1 | AN_F | AN_E | AN_D1;
    else if (c == '1') result = AN_B | AN_C | AN_K;
    else if (c == '2') result = AN_A2 | AN_B | AN_D2 | AN_L | AN_G | AN_A1 | AN_E | AN_D1;
    else if (c == '3') result = AN_A2 | AN_B | AN_C | AN_D2 | AN_L | AN_A1 | AN_D1;
    else if (c == '4') result = AN_B | AN_C | AN_L | AN_G | AN_F;
    else if (c == '5') result = AN_A2 | AN_C | AN_D2 | AN_L | AN_G | AN_A1 | AN_F | AN_D1;
    else if (c == '6') result = AN_A2 | AN_C | AN_D2 | AN_L | AN_G | AN_A1 | AN_F | AN_E | AN_D1;
    else if (c == '7') result = AN_A2 | AN_B | AN_C | AN_A1;
    else if (c == '8') result = AN_A2 | AN_B | AN_C | AN_D2 | AN_L | AN_G | AN_A1 | AN_F | AN_E | AN_D1;
    else if (c == '9') result = AN_A2 | AN_B | AN_C | AN_D2 | AN_L | AN_G | AN_A1 | AN_F | AN_D1;
    else if (c == '+') result = AN_I | AN_L | AN_G | AN_N;
    else if (c == '-') result = AN_L | AN_G;
    else if (c == '%') result = AN_C | AN_D2 | AN_I | AN_K | AN_L | AN_G | AN_O | AN_N | AN_A1 | AN_F;
    else if (c == ' ') result = 0;
    return result;
  }


  /**
   * Unlisted characters, including a space, return 0; '7' gives N_A | N_B | N_C = 0x10 | 0x20 |
   * 0x40 = 0x70.
   */
  public static int get7SegmentMask(char c) {
    int result = 0;
    if      (c == '0') result = N_A | N_B | N_C | N_D | N_E | N_F;
    else if (c == '1') result = N_B | N_C;
    else if (c == '2') result = N_A | N_B | N_D | N_E | N_G;
    else if (c == '3') result = N_A | N_B | N_C | N_D | N_G;
    else if (c == '4') result = N_B | N_C | N_F | N_G;
    else if (c == '5') result = N_A | N_C | N_D | N_F | N_G;
    else if (c == '6') result = N_A | N_C | N_D | N_E | N_F | N_G;
    else if (c == '7') result = N_A | N_B | N_C;
    else if (c == '8') result = N_A | N_B | N_C | N_D | N_E | N_F | N_G;
    else if (c == '9') result = N_A | N_B | N_C | N_D | N_F | N_G;
    else if (c == 'A') result = N_A | N_B | N_C | N_E | N_F | N_G;
    else if (c == 'E') result = N_A | N_D | N_E | N_F | N_G;
    else if (c == 'f') result = N_A | N_E | N_F | N_G;
    else if (c == 'n') result = N_C | N_E | N_G;
    else if (c == 'o') result = N_C | N_D | N_E | N_G;
    else if (c == 'S') result = N_A | N_C | N_D | N_F | N_G;
    else if (c == 't') result = N_D | N_E | N_F | N_G;
    else if (c == 'u') result = N_C | N_D | N_E;
    else if (c == '-') result = N_G;
    return result;
  }


  public void set16SegmentChar(int x, char c) {
    // x selects the character from 0 to 3; x = 2 starts at index 64, AN3_D1.
    int index = AN1_D1 + x * 16;
    int mask = get16SegmentMask(c);
    // bit runs 1, 2, 4 … 32768, i.e. 16 passes, so mask bit k sets or clears index + k, including
    // clearing segments the new character does not use.
    for (int bit = 1; bit <= 32768; bit <<= 1) {
      setSegment(index++, (mask & bit) != 0);
    }
  }


  public void set16SegmentText(String input) {
    // Reads exactly the first four characters; a shorter string throws
    // StringIndexOutOfBoundsException and longer input is ignored after the fourth.
    for (int i = 0; i < 4; i++) {
      set16SegmentChar(i, input.charAt(i));
    }
  }


  public static long get16SegmentTextMask(String input) {
    long result = 0;
    for (int i = 0; i < 4; i++) {
      // The cast to long must come before the shift, since an int shift by 32 or 48 would wrap
      // around. Bit n of the result matches buffer index 32 + n; "1   " yields 0x6400.
      result |= (long)get16SegmentMask(input.charAt(i)) << (i * 16);
    }
    return result;
  }


  public void set7SegmentChar(int x, char c) {
    int index = N1_F + x * 8;
    int mask = get7SegmentMask(c);
    // Seven passes (bit 1 to 64) cover offsets 0..6, leaving the point in offset 7 as it was.
    for (int bit = 1; bit <= 64; bit <<= 1) {
      setSegment(index++, (mask & bit) != 0);
    }
  }


  @Override
  public void drawDisplay(Graphics2D graphics) {
    graphics.setColor(backgroundColor);
    // Filling the whole area first erases anything drawn in the previous frame.
    graphics.fillRect(0, 0, 61800, 24000);
    // The shadow pass must come first so the lit segments of the second pass are painted over
    // their shadows.
    drawDisplay(graphics, true, shadowColor, backgroundColor);
    drawDisplay(graphics, false, foregroundColor, backgroundColor);
  }


  /**
   * The display area that drawDisplay fills.
   */
  private Rectangle bounds = new Rectangle(0, 0, 61800, 24000);

  /**
   * Line end points of the 16 segments of one alphanumeric character, in half widths and half
   * heights of the character cell, ordered by offset from ANn_D1 (x1, y1, x2, y2).
   */
  private static final int[][] SEGMENTS_16 = {
    {0, 2, 1, 2}, {0, 1, 0, 2}, {0, 0, 0, 1}, {0, 0, 1, 0}, {1, 1, 1, 2}, {1, 1, 0, 2}, {0, 1, 1, 1}, {0, 0, 1, 1},
    {1, 1, 2, 2}, {1, 1, 2, 1}, {2, 0, 1, 1}, {1, 0, 1, 1}, {1, 2, 2, 2}, {2, 1, 2, 2}, {2, 0, 2, 1}, {1, 0, 2, 0},
  };

  /**
   * Line end points of the 7 segments of one digit, in digit widths and half heights, ordered by
   * offset from Nn_F (x1, y1, x2, y2). The eighth slot of each group is the point after it.
   */
  private static final int[][] SEGMENTS_7 = {
    {0, 0, 0, 1}, {0, 1, 1, 1}, {0, 1, 0, 2}, {0, 2, 1, 2}, {0, 0, 1, 0}, {1, 0, 1, 1}, {1, 1, 1, 2},
  };

  /**
   * Draws the segments of segmentBuffer: all of them in the shadow pass (when shadowVisible), only
   * the lit ones otherwise. The four alphanumeric characters form the upper left, the four digits
   * with their points the upper right, and the symbols S1..S33 two rows of boxes below.
   */
  void drawDisplay(Graphics2D graphics, boolean shadow, Color onColor, Color offColor) {
    // Without the shadow option the shadow pass draws nothing at all.
    if (shadow && !shadowVisible) {
      return;
    }
    graphics.setColor(onColor);
    for (int index = 0; index < segmentBuffer.length; index++) {
      // In the shadow pass every flag is drawn regardless of state, giving the faint outline of
      // unlit segments.
      if (!shadow && !segmentBuffer[index]) {
        continue;
      }
      // Alphanumeric range: offset modulo 16 picks the line, offset divided by 16 picks the
      // character cell.
      if (index >= AN1_D1 && index < N1_F) {
        int[] line = SEGMENTS_16[(index - AN1_D1) % 16];
        // Cells start every 8000 units; the line table is scaled by 3000 horizontally and 4500
        // vertically. Example: index 35 (AN1_A1) uses {0, 0, 1, 0} and draws from (2000, 2000) to
        // (5000, 2000).
        int x = 2000 + ((index - AN1_D1) / 16) * 8000, y = 2000;
        graphics.setStroke(stroke_str0);
        graphics.drawLine(x + line[0] * 3000, y + line[1] * 4500, x + line[2] * 3000, y + line[3] * 4500);
      } else if (index >= N1_F && (index - N1_F) % 8 < 7) {
        // Offsets 0..6 within an 8-slot group are the digit's segments.
        int[] line = SEGMENTS_7[(index - N1_F) % 8];
        // Digits start at 36000 and every 6000 units, scaled by 4000 and 4500; index 108 (N2_A),
        // offset 12, slot 4, draws from (42000, 2000) to (46000, 2000).
        int x = 36000 + ((index - N1_F) / 8) * 6000, y = 2000;
        graphics.setStroke(stroke_str2);
        graphics.drawLine(x + line[0] * 4000, y + line[1] * 4500, x + line[2] * 4000, y + line[3] * 4500);
      } else if (index >= N1_F) {
        int x = 36000 + ((index - N1_F) / 8) * 6000;
        // The eighth slot is a 600-unit dot near the digit's lower right; DP (111) lands at
        // (46500, 10500), just above the digit bottom at 11000.
        graphics.fillOval(x + 4500, 10500, 600, 600);
      } else {
        // Indices 0..31 form two rows of 16 boxes, 3600 apart, rows at 14000 and 19000; S1 (index
        // 21) sits at column 5, (20000, 19000).
        graphics.fillRect(2000 + (index % 16) * 3600, 14000 + (index / 16) * 5000, 3000, 3000);
      }
    }
  }


  @Override
  public Rectangle getBounds() {
    // Returns the same rectangle that drawDisplay fills, so callers scaling to it cover the whole
    // drawing.
    return bounds;
  }

}
