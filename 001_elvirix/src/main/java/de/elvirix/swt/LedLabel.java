/*
 * Draws a round LED to the left of a text label. The LED's diameter equals the label's text
 * height, and the label is offset by that diameter plus a gap. computeSize adds the same width, so
 * the LED and the text fit together.
 */
package de.elvirix.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class LedLabel extends Composite implements PaintListener {

    /**
     * Created in a field initializer, which runs after the super constructor, so this is already a
     * valid parent.
     */
    Label lblText = new Label(this, SWT.NONE);

    int ledWidthHeight;
    int ledGap;
    Color ledColor;

    public LedLabel(Composite parent, int style) {
        super(parent, style);
        lblText.setText("LED");
        setColorById(SWT.COLOR_DARK_GREEN);
        this.ledGap = 4;
        addPaintListener(this);
        // Composite.layout() calls layout(true), which reaches the override below and sets the LED
        // size.
        layout();
    }

    /**
     * With a 15-pixel-tall text, the LED is 15 pixels wide and the label starts at x = 15 + 4 =
     * 19.
     */
    public void layout(boolean changed) {
        Point size = lblText.computeSize(-1, -1);
        this.ledWidthHeight = size.y;
        lblText.setBounds(ledWidthHeight + ledGap, 0, size.x, size.y);
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        Point size = lblText.computeSize(wHint, hHint, changed);
        // -1 is SWT.DEFAULT, so the LED width and gap are added only when the width is
        // unconstrained; a 40x15 text becomes 59x15.
        if (wHint == -1) {
            size.x += size.y + ledGap;
        }
        return size;
    }

    public String getText() {
        return lblText.getText();
    }
    public void setText(String text) {
        lblText.setText(text);
        layout();
    }

    public Color getColor() {
        return ledColor;
    }
    public void setColor(Color ledColor) {
        this.ledColor = ledColor;
        redraw();
    }
    public void setColorById(int id) {
        setColor(getDisplay().getSystemColor(id));
    }

    /**
     * The LED is filled, given a white highlight arc over the upper-left quadrant (90 to 180
     * degrees), and then outlined one pixel smaller so the outline stays inside the painted area.
     */
    public void paintControl(PaintEvent e) {
        e.gc.setBackground(ledColor);
        e.gc.fillOval(0, 0, ledWidthHeight, ledWidthHeight);
        e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        e.gc.drawArc(2, 2, ledWidthHeight - 4, ledWidthHeight - 4, 90, 90);
        e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
        e.gc.drawOval(0, 0, ledWidthHeight-1, ledWidthHeight-1);
    }

}
