/*
 * Base of every designer element, with XML round-trips and extension points. It turns SWT images,
 * colors and fonts into XML elements through two small inner helper nodes and back. It passes
 * change notices to the Designer on the UI thread. Subclasses override the hit-zone, cursor, drag,
 * draw, tooltip, edit and dispose hooks, whose defaults do nothing or report nothing.
 */
package de.elvirix.designer;

import de.elvirix.SR;
import de.elvirix.xml.XmlSerializerException;
import de.elvirix.xml.XmlSerializerNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Node;

public class DesignerNode extends XmlSerializerNode {

    public DesignerNode(DesignerGroup parent) {
        super(parent);

        // Only the document may be created without a parent; every other node must sit in a group
        // so getDocument can reach the root.
        if ((parent == null) && (!(this instanceof DesignerDocument))) {
            throw new RuntimeException();
        }
    }

    public void serializeNode(Node parent) throws XmlSerializerException {
        // do nothing
    }

    /**
     * Builds a new Image from the bytes the node's text decodes to; the caller owns it and must
     * dispose it.
     */
    protected Image getImage(Display display, Node node) throws XmlSerializerException {
        byte[] raw = getBytes(node);

        ByteArrayInputStream is = new ByteArrayInputStream(raw);
        return new Image(display, is);
    }

    /**
     * Saves only the first ImageData of the image, with format code 0, and stores it as a Base64
     * string element. Any failure is wrapped in an XmlSerializerException.
     */
    protected void setImage(Node parent, String key, Image image) throws XmlSerializerException {
        try {
            ImageLoader il = new ImageLoader();
            il.data = new ImageData[] { image.getImageData() };

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            il.save(os, 0);

            String value = encodeBase64(os.toByteArray());

            setStringElement(parent, key, value);
        } catch (Exception ex) {
            throw new XmlSerializerException(this, parent, ex, "exSetImage", null);
        }
    }

    /**
     * Components missing from the XML keep the default 0, so an empty element gives black.
     */
    protected Color getColor(Display display, Node node) throws XmlSerializerException {
        ColorNode child = new ColorNode(this);
        child.deserializeChildNodes(node);

        return new Color(display, child.rgb);
    }

    protected void setColor(Node parent, String key, Color color) throws XmlSerializerException {
        Node node = createElement(parent, key);

        ColorNode child = new ColorNode(this);
        child.rgb = color.getRGB();
        child.serializeNode(node);
    }

    protected Font getFont(Display display, Node node) throws XmlSerializerException {
        FontNode child = new FontNode(this);
        child.deserializeChildNodes(node);

        return new Font(display, child.data);
    }

    protected void setFont(Node parent, String key, Font font) throws XmlSerializerException {
        Node node = createElement(parent, key);

        FontNode child = new FontNode(this);
        // Only the first FontData is kept.
        child.data = font.getFontData()[0];
        child.serializeNode(node);
    }

    class ColorNode extends XmlSerializerNode {

        RGB rgb;

        public ColorNode(XmlSerializerNode parent) {
            super(parent);

            rgb = new RGB(0, 0, 0);
        }

        protected void deserializeNode(Node node) throws XmlSerializerException {
            if (compareName(node, "r")) {
                rgb.red = getInteger(node);
            } else if (compareName(node, "g")) {
                rgb.green = getInteger(node);
            } else if (compareName(node, "b")) {
                rgb.blue = getInteger(node);
            } else {
                super.deserializeNode(node);
            }
        }

        protected void serializeNode(Node parent) throws XmlSerializerException {
            super.serializeNode(parent);

            setStringElement(parent, "r", Integer.toString(rgb.red));
            setStringElement(parent, "g", Integer.toString(rgb.green));
            setStringElement(parent, "b", Integer.toString(rgb.blue));
        }

    }

    class FontNode extends XmlSerializerNode {

        FontData data;

        public FontNode(XmlSerializerNode parent) {
            super(parent);

            data = new FontData();
        }

        protected void deserializeNode(Node node) throws XmlSerializerException {
            if (compareName(node, "name")) {
                String name = getString(node);

                // An empty or missing name keeps FontData's default name.
                if ((name != null) && (name.length() > 0)) {
                    data.setName(getString(node));
                }
            } else if (compareName(node, "height")) {
                data.setHeight(getInteger(node));
            } else if (compareName(node, "style")) {
                data.setStyle(getInteger(node));
            } else {
                super.deserializeNode(node);
            }
        }

        protected void serializeNode(Node parent) throws XmlSerializerException {
            super.serializeNode(parent);

            setStringElement(parent, "name", data.getName());
            setStringElement(parent, "height", Integer.toString(data.getHeight()));
            setStringElement(parent, "style", Integer.toString(data.getStyle()));
        }

    }

    public DesignerDocument getDocument() {
        return (DesignerDocument) getRootNode();
    }

    public Designer getDesigner() {
        return getDocument().getDesigner();
    }

    /**
     * A negative zone means the point does not hit this node; findNodeAt treats 0 or more as a
     * hit.
     */
    int getZoneAt(int x, int y) {
        return -1;
    }

    Cursor getZoneCursor(int zone) {
        return null;
    }

    void dragZone(int zone, int dx, int dy) {
    }

    /**
     * The notice is queued with asyncExec and not sent at once. Disposal is checked when queuing
     * and again when it runs, because the Designer may be closed in between.
     */
    void notifyDesigner() {
        final Designer designer = getDesigner();

        if (designer.isDisposed()) {
            return;
        }

        final DesignerNode that = this;
        designer.getDisplay().asyncExec(new Runnable() {

            public void run() {
                if (!designer.isDisposed()) {
                    designer.nodeChanged(that);
                }
            }

        });
    }

    void drawNode(GC gc) {
    }

    void drawSelection(GC gc) {
    }

    String getTooltip() {
        return null;
    }

    /**
     * Default for nodes without an editor: shows a message box and reports no change.
     */
    boolean editNode(Shell parent) {
        MessageBox msg = new MessageBox(parent);
        msg.setText(SR.getString(this, "msgEditNode.Text"));
        msg.setMessage(SR.getString(this, "msgEditNode.Message"));
        msg.open();

        return false;
    }

    DesignerNode clone(DesignerNode newParent) {
        return (DesignerNode) clone((XmlSerializerNode) newParent);
    }

    void dispose() {
    }

}
