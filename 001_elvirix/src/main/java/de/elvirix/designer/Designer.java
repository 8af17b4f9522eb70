/*
 * SWT control that displays and edits a DesignerDocument. Painting draws the document and the
 * selected node's outline into an off-screen image, copies it to the screen, then overlays the
 * outline of a dragged copy. Mouse events track the hovered node and zone and select a node on
 * press. A drag starts once the pointer moves past a small threshold with the left button held,
 * and release applies the whole move to the selected node. A context menu adds text or VBus field
 * nodes, edits a node or removes the selection, and nodeChanged resizes and repaints after
 * changes.
 */
package de.elvirix.designer;

import de.elvirix.ResolUtils;
import de.elvirix.SR;
import de.elvirix.protocols.vbus.VBusProtocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class Designer extends Composite implements PaintListener, MouseMoveListener, MouseListener
{
    VBusProtocol vbus;
    DesignerDocument document;

    Image image;

    /**
     * True only from passing the drag threshold until the next release or the next move with no
     * button held.
     */
    boolean isDragging;

    Point mouseOverPt;
    Point dragStartPt;
    Point dragEndPt;

    DesignerNode mouseOverNode;
    DesignerNode selectedNode;
    DesignerNode draggedNode;

    /**
     * Zone values come from the node's getZoneAt, where -1 means no zone; draggedZone stays -1
     * unless the left button was pressed over a zone.
     */
    int mouseOverZone;
    int draggedZone;
    
    public Designer(Composite parent, int style)
    {
        // NO_BACKGROUND is used because every paint covers the client area with the buffered
        // image.
        super(parent, style | SWT.NO_BACKGROUND);
        final Designer that = this;
        
        addPaintListener(this);
        addMouseMoveListener(this);
        addMouseListener(this);

        // The popup runs its own event loop until it is hidden, so the selection handlers below
        // fire before the menu is disposed. Making event final lets them convert its display
        // coordinates into control coordinates.
        addListener(SWT.MenuDetect, new Listener()
        {
            public void handleEvent(final Event event)
            {
                final Menu menu = new Menu(getShell(), SWT.POP_UP);
                MenuItem item = new MenuItem(menu, SWT.CASCADE);
                // Here this is the anonymous listener, so SR tries keys prefixed with its nested
                // class name in Designer's bundle before the plain key.
                item.setText(SR.getString(this, "miAdd.Text"));

                Menu subMenu = new Menu(item);
                item.setMenu(subMenu);
                MenuItem subItem = new MenuItem(subMenu, SWT.NONE);
                subItem.setText(SR.getString(this, "miAddText.Text"));
                subItem.addSelectionListener(new SelectionAdapter()
                {
                    public void widgetSelected(SelectionEvent e)
                    {
                        Point pt = that.toControl(event.x, event.y);
                        addTextNode(pt.x, pt.y);
                    }
                });

                subItem = new MenuItem(subMenu, SWT.NONE);
                subItem.setText(SR.getString(this, "miAddVBusField.Text"));
                subItem.addSelectionListener(new SelectionAdapter()
                {
                    public void widgetSelected(SelectionEvent e)
                    {
                        Point pt = that.toControl(event.x, event.y);
                        addVBusFieldNode(pt.x, pt.y);
                    }
                });

                item = new MenuItem(menu, SWT.NONE);
                item.setText(SR.getString(this, "miEdit.Text"));
                item.addSelectionListener(new SelectionAdapter()
                {
                    public void widgetSelected(SelectionEvent e)
                    {
                        editSelectedNode();
                    }
                });

                item = new MenuItem(menu, SWT.NONE);
                item.setText(SR.getString(this, "miRemove.Text"));
                item.setEnabled(selectedNode != null);
                item.addSelectionListener(new SelectionAdapter()
                {
                    public void widgetSelected(SelectionEvent e)
                    {
                        DesignerNode node = selectedNode;
                        if (node != null)
                        {
                            // The selection is cleared before removal so the repaint from
                            // nodeChanged does not outline a node that has left the document;
                            // disposal comes last.
                            selectedNode = null;
                            document.removeChild(node);
                            nodeChanged(node);
                            node.dispose();
                        }
                    }
                });

                menu.setLocation(event.x, event.y);
                menu.setVisible(true);

                while (!menu.isDisposed() && menu.isVisible())
                {
                    if (!event.display.readAndDispatch()) 
                        event.display.sleep();
                }

                menu.dispose();
            }
        });

        addListener(SWT.Resize, new Listener()
        {
            public void handleEvent(Event event)
            {
                // Dropping the buffer makes the next paint allocate one that matches the new
                // client area.
                if (image != null)
                {
                    image.dispose();
                    image = null;
                }
                redraw();
            }
        }
        );

        // Starts with an empty document with no base directory, and sizes the control to it.
        document = new DesignerDocument(this, null);
        nodeChanged(document);
    }

    public DesignerDocument getDocument()
    {
        return document;
    }

    /**
     * Returns null after logging if serialization fails. The bytes are decoded with the platform
     * default charset, the same charset setDocumentContent encodes with.
     */
    public String getDocumentContent()
    {
        try
        {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            document.serializeDocument(os);
            os.flush();
            return os.toString();
        }
        catch (Exception ex)
        {
            ResolUtils.log(ex);
            return null;
        }
    }

    /**
     * Null content yields an empty document, and a deserialization failure is only logged: the new
     * document still replaces the old one. The old document is disposed and the selection cleared,
     * since the selection pointed into the old tree.
     */
    public void setDocumentContent(String content, String baseDir)
    {
        DesignerDocument newDocument = new DesignerDocument(this, baseDir);

        if (content != null)
        {
            try
            {
                ByteArrayInputStream is = new ByteArrayInputStream(content.getBytes());
                newDocument.deserializeDocument(is);
            }
            catch (Exception ex)
            {
                ResolUtils.log(ex);
            }
        }

        DesignerDocument oldDocument = document;
        document = newDocument;
        oldDocument.dispose();
        selectedNode = null;

        setSize(document.width, document.height);
        nodeChanged(document);
    }

    /**
     * The node is positioned and added only when editNode returns true; otherwise it is dropped.
     */
    public void addTextNode(int x, int y)
    {
        DesignerText text = new DesignerText(document);
        if (text.editNode(null))
        {
        	text.x = x;
        	text.y = y;
        	document.addChild(text);
        }            
    }

    public void addVBusFieldNode(int x, int y)
    {
        final int[] coords = new int[]{x, y};

        DesignerVBusField field = new DesignerVBusField(document);
        if (field.selectField(null,
                new DesignerVBusField.DesignerVBusFieldSelectionListener()
                {

                    public DesignerVBusField designerVBusFieldSelected(DesignerVBusField field)
                    {
                        // place each selected field a bit further down and to the right
                        field.x = coords[0];
                        field.y = coords[1];
                        document.addChild(field);
                        // The next spot wraps modulo the document size minus 40: with width 200, x
                        // 150 becomes 170 % 160 = 10. The listener then returns a fresh field for
                        // the next selection.
                        coords[0] = (coords[0]+20)%(document.width-40);
                        coords[1] = (coords[1]+20)%(document.height-40);
                        return new DesignerVBusField(document);	
                    }
                }
        ))
        {
        }
    }
    
    public void addImageNode(int x, int y)
    {
    }
    
    public void editSelectedNode()
    {
        DesignerNode node = selectedNode;
        if (node == null) 
        	node = document;
        node.editNode(null);
    }
    
    /**
     * A change to the document itself may change its size, so the control is resized before the
     * repaint.
     */
    public void nodeChanged(DesignerNode node)
    {
        if (node == document)
        {
            setSize(document.getWidth(), document.getHeight());
        }
        redraw();
    }

    /**
     * The buffer is disposed at the end of every paint, so each paint allocates a fresh image and
     * redraws the document into it.
     */
    public void paintControl(PaintEvent e)
    {
        Rectangle rect = getClientArea();

        if (image != null)
            image.toString();

        boolean drawImage = false;

        if (image == null)
        {
            image = new Image(e.display, rect.width, rect.height);
            drawImage = true;
        }
        else if (draggedNode == null)
        {
            drawImage = true;
        }

        if (drawImage)
        {
            GC gc = new GC(image);
            try
            {
                document.drawNode(gc);

                if (selectedNode != null)
                {
                    selectedNode.drawSelection(gc);
                }
            }
            catch (RuntimeException ex)
            {
                // Rendering errors are logged and rethrown, and the finally block still releases
                // the GC.
                ResolUtils.log(ex);
                throw ex;
            }
            finally
            {
                gc.dispose();
            }
        }

        e.gc.drawImage(image, 0, 0);

        image.dispose();
        image = null;

        // The dragged copy is shifted by the delta only to draw its outline on the screen, then
        // shifted back. Its stored position stays at the drag start, so the next paint can apply
        // the total delta from dragStartPt again.
        if (draggedNode != null)
        {
            int dx = dragEndPt.x - dragStartPt.x;
            int dy = dragEndPt.y - dragStartPt.y;
            draggedNode.dragZone(draggedZone, dx, dy);
            draggedNode.drawSelection(e.gc);
            draggedNode.dragZone(draggedZone, -dx, -dy);
        }
    }

    /**
     * Renders the whole document at its own size, independent of the control; the caller must
     * dispose the image. Any failure prints a stack trace and returns null.
     */
    public Image createImage()
    {
        try
        {
            Display display = Display.getDefault();
            Image image = new Image(display, document.width, document.height);
            GC gc = new GC(image);
            document.drawNode(gc);
            gc.dispose();
            return image;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return null;
        }
    }

    public void mouseMove(MouseEvent e)
    {
        mouseOverPt = new Point(e.x, e.y);
        
        // With no button held, the drag state is reset and the hover node, tooltip and cursor
        // follow the pointer.
        if ((e.stateMask & SWT.BUTTON_MASK) == 0)
        {
            isDragging = false;
            draggedZone = -1;
            updateMouseOverNode(e.x, e.y);
        }
        else 
        if ((e.stateMask & (1<<19)) != 0)
        {
            // left button held: track the drag
            dragEndPt = mouseOverPt;

            // A drag starts only when a node is selected, a zone was armed on press, and the
            // pointer has moved at least 2 from the press point. The preview uses a copy, so the
            // real node stays unchanged until release.
            if (!isDragging 
            && selectedNode != null 
            && draggedZone >= 0 
            && DesignerUtils.getPointDistance(dragStartPt.x, dragStartPt.y, dragEndPt.x, dragEndPt.y) >= 2)
            {
                isDragging = true;
                draggedNode = selectedNode.clone(document);
            }            
        	
        	redraw();
        }
    }    

    public void mouseDoubleClick(MouseEvent e)
    {
    }

    public void mouseDown(MouseEvent e)
    {
        // Pressing over empty space clears the selection. The start point is the last point
        // reported by mouseMove, not this event's coordinates.
        selectedNode = mouseOverNode;
        dragStartPt = mouseOverPt;
        if (e.button == 1)
            draggedZone = mouseOverZone;
        else
            draggedZone = -1;

        updateMouseOverNode(e.x, e.y);
        redraw();
    }

    public void mouseUp(MouseEvent e)
    {
    	// A click without a drag changes nothing here. After a drag, the real node gets the full
    	// delta once: a press at (10,10) with the last drag point at (25,4) moves it by 15 and -6.
    	if (isDragging)
    	{
            isDragging = false;
            draggedNode = null;
            int dx = dragEndPt.x - dragStartPt.x;
            int dy = dragEndPt.y - dragStartPt.y;
            selectedNode.dragZone(draggedZone, dx, dy);
        }
    }
    
    /**
     * The tooltip is updated only when the hovered node changes. A zone cursor appears only over a
     * zone of the selected node; everywhere else the arrow cursor is set.
     */
    void updateMouseOverNode(int x, int y)
    {
        DesignerNode node = document.findNodeAt(x, y);
        
        if (mouseOverNode != node)
        {
            mouseOverNode = node;
            setToolTipText((node != null) ? node.getTooltip() : null);
        }

        Cursor cursor = null;
        if (node != null)
        {
            mouseOverZone = node.getZoneAt(x, y);
            if (node == selectedNode && mouseOverZone >= 0)
            {
                cursor = node.getZoneCursor(mouseOverZone);
            }
        }
        else
            mouseOverZone = -1;

        if (cursor == null)
            cursor = getDisplay().getSystemCursor(SWT.CURSOR_ARROW);
        setCursor(cursor);
    }

    public VBusProtocol getVBus()
    {
        return vbus;
    }

    public void setVBus(VBusProtocol vbus)
    {
        this.vbus = vbus;
    }
}
