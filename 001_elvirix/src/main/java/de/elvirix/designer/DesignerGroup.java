/*
 * Holds a list of child nodes, builds it from the XML and writes it back, and hands drawing down
 * in list order, so a later child covers an earlier one. Only designerVBusField and designerText
 * elements become children; designerImage elements are skipped, and any other element goes to
 * DesignerNode's handling.
 */
package de.elvirix.designer;

import de.elvirix.xml.XmlSerializerException;

import java.util.ArrayList;

import org.eclipse.swt.graphics.GC;
import org.w3c.dom.Node;

public class DesignerGroup extends DesignerNode {

    ArrayList<DesignerNode> children;

    public DesignerGroup(DesignerGroup parent) {
        super(parent);

        children = new ArrayList<DesignerNode>();
    }

    protected void deserializeNode(Node node) throws XmlSerializerException {
        if (compareName(node, "designerVBusField")) {
            DesignerVBusField field = new DesignerVBusField(this);
            // The child reads its own inner elements, and only then is it appended, which keeps
            // the file order.
            field.deserializeChildNodes(node);

            children.add(field);
        } else if (compareName(node, "designerText")) {
            DesignerText text = new DesignerText(this);
            text.deserializeChildNodes(node);

            children.add(text);
        } else if (compareName(node, "designerImage")) {
            // image nodes are skipped
        } else {
            super.deserializeNode(node);
        }
    }

    public void serializeNode(Node parent) throws XmlSerializerException {
        // Children of other types get no key and are left out of the output.
        super.serializeNode(parent);

        for (int i = 0; i < children.size(); i++) {
            DesignerNode node = children.get(i);

            String key = null;

            if (node instanceof DesignerVBusField) key = "designerVBusField";
            else if (node instanceof DesignerText) key = "designerText";

            if (key != null) {
                Node childNode = createElement(parent, key);

                node.serializeNode(childNode);
            }
        }
    }

    void drawNode(GC gc) {
        super.drawNode(gc);

        for (int i = 0; i < children.size(); i++) {
            children.get(i).drawNode(gc);
        }
    }

    /**
     * Appends, so the new node is drawn last and is found first by findNodeAt.
     */
    public void addChild(DesignerNode node) {
        children.add(node);

        notifyDesigner();
    }

    public void removeChild(DesignerNode node) {
        children.remove(node);

        notifyDesigner();
    }

    public ArrayList<DesignerNode> getChildren() {
        return children;
    }

    /**
     * Returns the last child in list order that reports a zone of 0 or more. That is the one
     * drawn latest, so it is the top of any overlapping nodes. Returns null if none does.
     */
    public DesignerNode findNodeAt(int x, int y) {
        for (int i = children.size() - 1; i >= 0; i--) {
            DesignerNode child = children.get(i);

            if (child.getZoneAt(x, y) >= 0) {
                return child;
            }
        }

        return null;
    }

}
