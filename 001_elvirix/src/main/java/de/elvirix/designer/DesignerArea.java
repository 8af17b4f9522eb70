/*
 * Rectangular designer node with a position, a size and an auto-size flag. It reads and writes
 * those five values as XML child elements and hit-tests a point against its corner handles, its
 * interior and then the base class's zones. Each zone gets a matching cursor. Drag deltas move the
 * rectangle or resize it from one corner, and every change is passed to notifyDesigner.
 */
package de.elvirix.designer;

import de.elvirix.xml.XmlSerializerException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.w3c.dom.Node;

public class DesignerArea extends DesignerNode
{
    int x;
    int y;
    int width;
    int height;
    boolean autoSize;

    /**
     * Zone ids returned by getZoneAt and handled by getZoneCursor and dragZone.
     */
    public static final int ZONE_AREA = 0;

    public static final int ZONE_NW = 1;
    public static final int ZONE_NE = 2;
    public static final int ZONE_SE = 3;
    public static final int ZONE_SW = 4;

    /**
     * Largest distance from a corner, as measured by DesignerUtils.getPointDistance, at which that
     * corner's handle is hit.
     */
    public static final int ZONE_SIZE = 2;

    public DesignerArea(DesignerGroup parent)
    {
        super(parent);
    }

    /**
     * Called once per XML child node; names not listed here go to the base class so its own fields
     * still load.
     */
    protected void deserializeNode(Node node) throws XmlSerializerException
    {
        if (compareName(node, "x"))
            x = getInteger(node);
        else if (compareName(node, "y"))
            y = getInteger(node);
        else if (compareName(node, "width"))
            width = getInteger(node);
        else if (compareName(node, "height"))
            height = getInteger(node);
        else if (compareName(node, "autoSize"))
            autoSize = getBoolean(node);
        else
            super.deserializeNode(node);
    }

    /**
     * The base class writes its elements first; autoSize is stored as 1 or 0, which
     * deserializeNode reads back through getBoolean.
     */
    public void serializeNode(Node parent) throws XmlSerializerException
    {
        super.serializeNode(parent);
        setStringElement(parent, "x", Integer.toString(x));
        setStringElement(parent, "y", Integer.toString(y));
        setStringElement(parent, "width", Integer.toString(width));
        setStringElement(parent, "height", Integer.toString(height));
        setStringElement(parent, "autoSize", (autoSize) ? "1" : "0");
    }

    /**
     * Corners are tested only when autoSize is off, so an auto-sized area can only be moved.
     * Corners are also tested before the interior, so a handle wins near a corner. With x 10, y
     * 10, width 50 and height 20, the point (60,30) hits ZONE_SE and (30,20) hits ZONE_AREA. When
     * a tiny area puts two corners in range, the first in NW, NE, SE, SW order wins.
     */
    int getZoneAt(int x, int y)
    {
        if (!autoSize)
        {
            if (DesignerUtils.getPointDistance(x, y, this.x, this.y) <= ZONE_SIZE)
                return ZONE_NW;

            if (DesignerUtils.getPointDistance(x, y, this.x + width, this.y) <= ZONE_SIZE)
                return ZONE_NE;

            if (DesignerUtils.getPointDistance(x, y, this.x + width, this.y + height) <= ZONE_SIZE)
                return ZONE_SE;

            if (DesignerUtils.getPointDistance(x, y, this.x, this.y + height) <= ZONE_SIZE)
                return ZONE_SW;
        }

        // Rectangle.contains excludes the right and bottom edges; near the corners, the checks
        // above still catch those edges.
        if (new Rectangle(this.x, this.y, width, height).contains(x, y))
            return ZONE_AREA;

        return super.getZoneAt(x, y);
    }

    Cursor getZoneCursor(int zone)
    {
        int cursorId;
        switch (zone)
        {
        case ZONE_NW :
        case ZONE_SE :
            cursorId = SWT.CURSOR_SIZENWSE;
            break;
        case ZONE_NE :
        case ZONE_SW :
            cursorId = SWT.CURSOR_SIZENESW;
            break;
        case ZONE_AREA :
            cursorId = SWT.CURSOR_SIZEALL;
            break;
        default :
            cursorId = SWT.CURSOR_ARROW;
        }
        return getDesigner().getDisplay().getSystemCursor(cursorId);
    }

    void drawSelection(GC gc)
    {
        gc.drawRectangle(x, y, width, height);
    }

    /**
     * ZONE_AREA moves the area, a corner zone moves that corner while the opposite one stays;
     * every other zone goes to the base class.
     */
    void dragZone(int zone, int dx, int dy)
    {
        if (zone == ZONE_AREA)
        {
            x += dx;
            y += dy;
            notifyDesigner();
        }
        else if (zone >= ZONE_NW && zone <= ZONE_SW)
        {
            // Example: dragging ZONE_NW by (5,-3) with x 10, width 50, y 10 and height 20 gives x
            // 15, width 45, y 7 and height 23, so the SE corner stays at (60,30).
            if (zone == ZONE_NW || zone == ZONE_SW) { x += dx; width -= dx; } else width += dx;
            if (zone == ZONE_NW || zone == ZONE_NE) { y += dy; height -= dy; } else height += dy;
            notifyDesigner();
        }
        else
            super.dragZone(zone, dx, dy);
    }

    public boolean getAutoSize()
    {
        return autoSize;
    }

    /**
     * Only a real change notifies the designer, while the other setters notify on every call.
     */
    public void setAutoSize(boolean autoSize)
    {
        if (this.autoSize != autoSize)
        {
            this.autoSize = autoSize;
            notifyDesigner();
        }
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
        notifyDesigner();
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
        notifyDesigner();
    }

    public int getX()
    {
        return x;
    }

    public void setX(int x)
    {
        this.x = x;
        notifyDesigner();
    }

    public int getY()
    {
        return y;
    }

    public void setY(int y)
    {
        this.y = y;
        notifyDesigner();
    }
}
