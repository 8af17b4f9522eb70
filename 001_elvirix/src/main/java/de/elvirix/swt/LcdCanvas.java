package de.elvirix.swt;

import de.elvirix.lcds.LcdBase;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class LcdCanvas extends Canvas implements PaintListener, Runnable, LcdBase.LcdEventListener {

    LcdBase lcd;

    public LcdCanvas(Composite parent, int style) {
        // NO_BACKGROUND is enough here because renderImage fills the whole area with white.
        super(parent, style | SWT.NO_BACKGROUND);
        setLayout(new FillLayout());
        addPaintListener(this);
        // Starts the one-second cursor blink. run() reschedules itself for as long as the canvas
        // exists.
        run();
    }

    @Override
    public void run() {
        // Ends the timer chain once the widget is disposed.
        if (isDisposed()) return;
        if (lcd != null) {
            lcd.toggleCursor();
        }
        getDisplay().timerExec(1000, this);
    }

    public void paintControl(PaintEvent e) {
        GC gc = e.gc;
        Point size = getSize();
        ImageData data = renderImage(size.x, size.y);
        // A new native image is made for each paint and disposed right after drawing, so images
        // don't pile up.
        Image image = new Image(e.display, data);
        gc.drawImage(image, 0, 0);
        image.dispose();
    }

    /**
     * Render an LCD image which fits into the given size in pixels.
     * The aspect ratio of the LCD is preserved in the rendering.
     *
     * @param width The available width in pixels.
     * @param height The available height in pixels.
     * @return The rendered image.
     */
    public ImageData renderImage(int width, int height) {
        // draw the image perfectly fit into the available area
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();

        // paint the background
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);

        // if the LCD is available, paint it too
        if (lcd != null) {
            // antialiasing, please
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

            Rectangle bounds = lcd.getBounds();
            // calculate the scale factor in both directions
            double sx = ((double) width / bounds.width);
            double sy = ((double) height / bounds.height);
            // choose the smaller scale to fit into the area
            double s = Math.min(sx, sy);
            // apply the scale factor to the graphics context
            g.scale(s, s);

            // ask the device to draw its content
            lcd.drawDisplay(g);
        }

        g.dispose();

        // create a object to transport the image to the SWT
        DirectColorModel dcm = (DirectColorModel) img.getColorModel();
        PaletteData palette = new PaletteData(dcm.getRedMask(), dcm.getGreenMask(), dcm.getBlueMask());
        int pixelSize = dcm.getPixelSize();
        ImageData data = new ImageData(width, height, pixelSize, palette);

        Raster raster = img.getData();
        // Holds one row of samples. Each pixel is read with a stride of pixelSize/8, and offsets
        // 0..2 are used as red, green and blue.
        int[] pixelArray = new int[(pixelSize/8)*width];
        for (int y=0; y<height; y++) {
            raster.getPixels(0, y, width, 1, pixelArray);
            for (int x=0; x<width; x++) {
                int offset = (pixelSize/8)*x;
                // Each pixel is converted through the palette built from the AWT masks, so the SWT
                // data uses the same bit layout.
                int pixel = palette.getPixel(new RGB(pixelArray[offset+0], pixelArray[offset+1], pixelArray[offset+2]));
                data.setPixel(x, y, pixel);
            }
        }

        return data;
    }

    public LcdBase getLcd() {
        return lcd;
    }

    /**
     * Detaches from the previous LCD so its changes no longer redraw this canvas. Passing null
     * just detaches.
     */
    public void setLcd(LcdBase lcd) {
        if (this.lcd != null) {
            this.lcd.removeEventListener(this);
        }

        this.lcd = lcd;

        if (this.lcd != null) {
            this.lcd.addEventListener(this);
        }
    }

    @Override
    public void lcdChanged(LcdBase lcd) {
        // Only schedules a repaint, and paintControl renders the whole LCD again.
        redraw();
    }

}
