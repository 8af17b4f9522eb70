package de.elvirix.designer;

import de.elvirix.SR;
import de.elvirix.protocols.vbus.VBusDatagram;
import de.elvirix.protocols.vbus.VBusEventListener;
import de.elvirix.protocols.vbus.VBusPacket;
import de.elvirix.protocols.vbus.VBusProtocol;
import de.elvirix.protocols.vbus.VBusSpecification.Field;
import de.elvirix.protocols.vbus.VBusSpecification.Packet;
import de.elvirix.protocols.vbus.VBusTelegram;
import de.elvirix.xml.XmlSerializerException;

import java.text.DateFormat;
import java.util.Date;

import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Node;

/**
 * A designer object that is used to interact with {@link VBusProtocol} instances, handling things
 * like how to {@link #selectField(Shell)} and display a field in a VBus packet set.
 */
public class DesignerVBusField extends DesignerText implements VBusEventListener {

    /** A field from VBus specification, identified by {@link #getFieldId()}. */
    public static final int FIELDTYPE_FIELD = 0;

    /** A special timestamp field. */
    public static final int FIELDTYPE_TIMESTAMP = 1;

    /**
     * Classes that implement this interface can request notification about when a field has been selected via
     * {@link #selectField(Shell, DesignerVBusFieldSelectionListener)}.
     *
     */
    public interface DesignerVBusFieldSelectionListener {
        /**
         * This method is called as soon as a field has been selected.
         *
         * @param item the field that was selected
         * @return the field to continue the selection with, or {@code null} to close the dialog
         */
        public DesignerVBusField designerVBusFieldSelected(DesignerVBusField item);
    }

    VBusProtocol vbus;
    int type;
    int destination;
    int source;
    int command;
    int fieldId;
    /**
     * -1 is the value until a selection or deserialization sets one. serializeNode writes it
     * unchanged, so a never-selected field is saved with channel -1.
     */
    int channel = -1;
    String tooltipText;

    /**
     * Constructs a new designer object inside the given parent.
     *
     * @param parent the parent of this designer object
     */
    public DesignerVBusField(DesignerGroup parent) {
        // The constructor registers this object as a listener on the designer's VBus, so packet
        // sets start updating the text straight away. "N/A" stays until the first matching packet
        // set arrives.
        super(parent);
        setText("N/A");
        setVBus(getDocument().getDesigner().getVBus());
    }

    /**
     * Returns the tooltip text that is applied to the field.
     *
     * @return the tooltip text
     */
    public String getTooltipText() {
        return tooltipText;
    }

    /**
     * Sets the tooltip text for the field.
     *
     * @param tooltipText the tooltip text
     */
    public void setTooltipText(String tooltipText) {
        // Notifies whenever either value is null, so assigning null over null still notifies.
        // Equal non-null strings do not notify.
        if ((this.tooltipText == null) || (tooltipText == null) || !this.tooltipText.equals(tooltipText)) {
            this.tooltipText = tooltipText;
            notifyDesigner();
        }
    }

    @Override
    String getTooltip() {
        if (tooltipText == null) {
            return null;
        } else {
            // The stored tooltip holds the two characters backslash and n as a line separator (the
            // selection dialog appends them). The regex replaces each pair with CRLF, so
            // "Pump\nSpeed" is shown on two lines.
            return tooltipText.replaceAll("\\\\n", "\r\n");
        }
    }

    /**
     * The editable text is the tooltip, not the displayed value, because the displayed text is
     * overwritten on every matching packet set.
     */
    @Override
    protected String getEditableText() {
        return getTooltipText();
    }

    @Override
    protected void setEditableText(String text) {
        setTooltipText(text);
    }

    @Override
    protected void deserializeNode(Node node) throws XmlSerializerException {
        // Each child node sets one member, and names not listed here go to the superclass.
        // serializeNode writes destination, source and command as hex and the rest as decimal, and
        // all of them are read back through getInteger.
        if (compareName(node, "type")) {
            type = getInteger(node);
        } else if (compareName(node, "destination")) {
            destination = getInteger(node);
        } else if (compareName(node, "source")) {
            source = getInteger(node);
        } else if (compareName(node, "command")) {
            command = getInteger(node);
        } else if (compareName(node, "fieldId")) {
            fieldId = getInteger(node);
        } else if (compareName(node, "channel")) {
            channel = getInteger(node);
        } else if (compareName(node, "tooltip")) {
            tooltipText = getString(node);
        } else {
            super.deserializeNode(node);
        }
    }

    @Override
    public void serializeNode(Node parent) throws XmlSerializerException {
        // The superclass elements are written first and the VBus-specific elements are appended
        // after them.
        super.serializeNode(parent);

        setStringElement(parent, "type", Integer.toString(type));
        setStringElement(parent, "destination", SR.toHexString(destination, 4, true));
        setStringElement(parent, "source", SR.toHexString(source, 4, true));
        setStringElement(parent, "command", SR.toHexString(command, 4, true));
        setStringElement(parent, "fieldId", Integer.toString(fieldId));
        setStringElement(parent, "channel", Integer.toString(channel));
        setStringElement(parent, "tooltip", tooltipText);
    }

    /**
     * Returns the destination address if {@link #getType()} is {@link #FIELDTYPE_FIELD}.
     *
     * @return the destination address
     */
    public int getDestination() {
        return destination;
    }

    /**
     * Returns the source address if {@link #getType()} is {@link #FIELDTYPE_FIELD}.
     *
     * @return the source address
     */
    public int getSource() {
        return source;
    }

    /**
     * Returns the command if {@link #getType()} is {@link #FIELDTYPE_FIELD}.
     *
     * @return the command
     */
    public int getCommand() {
        return command;
    }

    /**
     * Returns the field id if {@link #getType()} is {@link #FIELDTYPE_FIELD}.
     *
     * @return the field id
     */
    public int getFieldId() {
        return fieldId;
    }

    /**
     * Returns the channel if {@link #getType()} is {@link #FIELDTYPE_FIELD}.
     *
     * @return the channel
     */
    public int getChannel() {
        return channel;
    }

    /**
     * Show a dialog to allow the user to select a field from the VBus specification.
     *
     * @param parent the parent shell to which to attach the dialog
     * @return {@code true} if a field was selected and the dialog accepted
     */
    public boolean selectField(Shell parent) {
        return selectField(parent, null);
    }

    /**
     * Show a dialog to allow the user to select a field from the VBus specification.
     *
     * @param parent the parent shell to which to attach the dialog
     * @param listener this listener is called as soon when the user has selected a field
     * @return {@code true} if a field was selected and the dialog accepted
     */
    public boolean selectField(Shell parent, DesignerVBusFieldSelectionListener listener) {
        return new DesignerVBusFieldSelectionDialog(this, parent, listener).open(this);
    }

    @Override
    boolean editNode(Shell parent) {
        return new DesignerVBusFieldEditDialog(this, parent).open(this);
    }

    /**
     * Only complete packet sets change the display. Single bytes, datagrams, packets and telegrams
     * are ignored.
     */
    @Override
    public void receivedByte(VBusProtocol sender, int rx) {
        ;
    }

    @Override
    public void receivedDatagram(VBusProtocol sender, VBusDatagram datagram) {
        ;
    }

    @Override
    public void receivedPacket(VBusProtocol sender, VBusPacket packet) {
        ;
    }

    @Override
    public void receivedPacketSet(VBusProtocol sender, VBusPacket[] packetSet) {
        // The first packet in array order wins. A stored destination or source of 0 matches any
        // address, the command must be equal, and the stored channel plays no part in the match.
        if (type == FIELDTYPE_FIELD) {
            VBusPacket packet = null;
            Packet packetSpec = null;
            for (int k = 0; k < packetSet.length; k++) {
                VBusPacket p = packetSet[k];
                if (((destination == 0) || (p.getDestinationAddress() == destination))
                        && ((source == 0) || (p.getSourceAddress() == source)) && (p.getCommand() == command)) {
                    packet = p;
                    break;
                }
            }
            // If no packet, packet specification or field id matches, the text keeps its last
            // value ("N/A" initially).
            if (packet != null) {
                packetSpec = packet.getPacketSpec();
                if (packetSpec != null) {
                    Field fieldSpec = null;
                    Field[] fieldSpecs = packetSpec.getFields();
                    for (int l = 0; l < fieldSpecs.length; l++) {
                        Field f = fieldSpecs[l];
                        if (f.getId() == fieldId) {
                            fieldSpec = f;
                            break;
                        }
                    }
                    if (fieldSpec != null) {
                        String value = fieldSpec.formatPreferredValue(sender.getSpecification(), packet);
                        String unit = fieldSpec.getPreferredUnit(sender.getSpecification());
                        // The unit is appended with no separator, so "45.3" and "°C" become
                        // "45.3°C".
                        if (unit != null) {
                            value += unit;
                        }
                        setText(value);
                    }
                }
            }
        } else if ((type == FIELDTYPE_TIMESTAMP) && (packetSet.length > 0)) {
            // TODO: the timestamp will not be updated if there are no packets in a packet set
            VBusPacket packet = packetSet[0];
            Date timestamp = packet.getDate();
            // This uses a short date with a full time, taken from the first packet of the set.
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.FULL);
            setText(format.format(timestamp));
        }
    }

    @Override
    public void receivedTelegram(VBusProtocol sender, VBusTelegram telegram) {
        ;
    }

    /**
     * Returns the VBus instance that receives new packet sets to update this instance.
     *
     * @return the VBus instance
     */
    public VBusProtocol getVBus() {
        return vbus;
    }

    @Override
    void dispose() {
        // A removed field stops listening to the VBus.
        setVBus(null);
        super.dispose();
    }

    /**
     * Sets the VBus instance that receives new packet sets to update this instance.
     *
     * @param vbus the new VBus instance
     */
    public void setVBus(VBusProtocol vbus) {
        // The identity check prevents registering twice on the same instance. The old instance is
        // detached before the new one is attached, and null just detaches.
        if (this.vbus != vbus) {
            if (this.vbus != null) {
                this.vbus.removeEventListener(this);
            }
            this.vbus = vbus;
            if (this.vbus != null) {
                this.vbus.addEventListener(this);
            }
        }
    }

    /**
     * Returns the type of the represented field ({@link #FIELDTYPE_FIELD} or {@link #FIELDTYPE_TIMESTAMP}).
     *
     * @return the field type
     */
    public int getType() {
        return type;
    }

}
