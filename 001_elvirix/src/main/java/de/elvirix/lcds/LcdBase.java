/*
 * Base for drawable LCD displays that tell registered LcdEventListeners when their content
 * changes; subclasses draw, report their bounds and call fireLcdChanged.
 */
package de.elvirix.lcds;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.EventListener;

public abstract class LcdBase {

  public interface LcdEventListener extends EventListener {
    public void lcdChanged(LcdBase lcd);
  }
  
  private ArrayList listeners = new ArrayList();
  
  protected LcdBase() {
  }
  
  public abstract void drawDisplay(Graphics2D gr);
  public abstract Rectangle getBounds();

  /**
   * Does nothing unless a subclass overrides it.
   */
  public void toggleCursor() {
  }

  public void addEventListener(LcdEventListener listener) {
    listeners.add(listener);
  }
  
  public void removeEventListener(LcdEventListener listener) {
    listeners.remove(listener);
  }

  protected void fireLcdChanged() {
    // Listeners are called in registration order, and one that was added twice is called twice.
    for (int i=0; i<listeners.size(); i++) {
      ((LcdEventListener)listeners.get(i)).lcdChanged(this);
    }
  }
}
