/*
 * Lets the user pick a value for a DesignerVBusField from a tree with three roots: a timestamp
 * entry, the fields of recently received packets, and the fields of every packet in the VBus
 * specification. Each selectable leaf carries a FieldInfo. updateControls validates the selection
 * and the source, destination and channel boxes, and it stores the parsed numbers in instance
 * fields. okPressed reads those numbers and writes type, addresses, command, channel, field id and
 * tooltip onto the target field. With a listener, OK becomes an add button, and the dialog stays
 * open for as long as the listener returns another field to fill.
 */
package de.elvirix.designer;

import de.elvirix.SR;
import de.elvirix.protocols.vbus.VBusPacket;
import de.elvirix.protocols.vbus.VBusSpecification;
import de.elvirix.protocols.vbus.VBusSpecification.Field;
import de.elvirix.protocols.vbus.VBusSpecification.Packet;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

class DesignerVBusFieldSelectionDialog extends TitleAreaDialog {

    /**
     * Object that okPressed writes into; open sets it, and the listener's return value replaces it
     * after each addition.
     */
    DesignerVBusField field;

    Tree tblFields;
    Text txtSource;
    Text txtDestination;
    Text txtChannel;

    /**
     * Offsets and channel parsed by updateControls and added or copied in okPressed; the offsets
     * go back to 0 whenever the current selection does not need them.
     */
    int destinationAddress;
    int sourceAddress;
    int channel;

    /**
     * Marker for the timestamp entry, recognised by identity in okPressed; all of its members stay
     * null.
     */
    FieldInfo timestamp = new FieldInfo();

    final DesignerVBusField owner;
    /**
     * When non-null, changes the button labels and lets okPressed keep the dialog open.
     */
    private final DesignerVBusField.DesignerVBusFieldSelectionListener listener;

    DesignerVBusFieldSelectionDialog(DesignerVBusField designerField, Shell parent,
            DesignerVBusField.DesignerVBusFieldSelectionListener listener) {
        super(parent);
        owner = designerField;
        this.listener = listener;
    }

    /**
     * Opens the dialog to select a field for the given designer object.
     *
     * @param designerField the designer object that receives the selection
     * @return {@code true} if the dialog was accepted
     */
    public boolean open(DesignerVBusField designerField) {
        // Must precede open(), since createButtonsForButtonBar and okPressed use this field.
        this.field = designerField;
        if (open() == OK) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected Control createDialogArea(Composite parentComposite) {
        getShell().setText(getParentShell().getText());
        setTitle(SR.getString(this, "title.Text"));

        Composite content = new Composite(parentComposite, SWT.NONE);
        content.setLayoutData(new GridData(GridData.FILL_BOTH));
        content.setLayout(new GridLayout(2, false));

        tblFields = new Tree(content, SWT.NONE);
        // The tree spans both grid columns; the size hints give it an initial size of 200 by 300
        // pixels.
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
        data.widthHint = 200;
        data.heightHint = 300;
        tblFields.setLayoutData(data);

        Label lblChannel = new Label(content, SWT.NONE);
        lblChannel.setText(SR.getString(this, "lblChannel.Text"));
        txtChannel = new Text(content, SWT.BORDER);
        // Channel defaults to 0; the listener is attached later, so this does not trigger
        // validation.
        txtChannel.setText("0");

        Label lblSource = new Label(content, SWT.NONE);
        lblSource.setText(SR.getString(this, "lblSource.Text"));
        txtSource = new Text(content, SWT.BORDER);

        Label lblDestination = new Label(content, SWT.NONE);
        lblDestination.setText(SR.getString(this, "lblDestination.Text"));
        txtDestination = new Text(content, SWT.BORDER);

        TreeItem item;

        item = new TreeItem(tblFields, 0);
        item.setText(SR.getString(this, "ttiTimestamp.Text"));
        item.setData(timestamp);

        // Root and packet-level items carry no data, so selecting them leaves info null and OK
        // disabled.
        item = new TreeItem(tblFields, 0);
        item.setText(SR.getString(this, "ttiReceivedPackets.Text"));
        VBusPacket[] packets = owner.vbus.getRecentPackets();
        for (int i = 0; i < packets.length; i++) {
            VBusPacket packet = packets[i];
            Packet packetSpec = packet.getPacketSpec();
            // Received packets with no matching specification are left out, because their fields
            // cannot be listed.
            if (packetSpec != null) {
                TreeItem subItem = new TreeItem(item, 0);
                subItem.setText(VBusSpecification.getSummary(packet));
                addFields(subItem, packet, packetSpec);
            }
        }

        item = new TreeItem(tblFields, 0);
        item.setText(SR.getString(this, "ttiAllPackets.Text"));
        // Specification entries get a null packet, so okPressed builds their addresses from the
        // specification plus the entered offsets.
        Packet[] packetSpecs = owner.vbus.getSpecification().getPackets();
        for (int i = 0; i < packetSpecs.length; i++) {
            Packet packetSpec = packetSpecs[i];
            TreeItem subItem = new TreeItem(item, 0);
            subItem.setText(VBusSpecification.getSummary(packetSpec));
            addFields(subItem, null, packetSpec);
        }

        tblFields.redraw();

        tblFields.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                updateControls();
            }

            // Double-click or Enter on a tree item accepts only when validation has enabled OK.
            public void widgetDefaultSelected(SelectionEvent e) {
                if (getButton(IDialogConstants.OK_ID).isEnabled()) {
                    okPressed();
                }
            }
        });

        txtDestination.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                updateControls();
            }
        });
        txtSource.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                updateControls();
            }
        });
        txtChannel.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                updateControls();
            }
        });

        return content;
    }

    @Override
    protected Control createButtonBar(Composite parentControl) {
        // Validates once after the buttons exist, so OK starts disabled while nothing is selected.
        Control control = super.createButtonBar(parentControl);
        updateControls();
        return control;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        if (listener != null) {
            // In listener mode OK is labelled as an add action and Cancel as Close, because each
            // OK adds one field.
            createButton(parent, IDialogConstants.OK_ID, SR.getString(field, "btnAdd.Text"), true);
            createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
        } else {
            super.createButtonsForButtonBar(parent);
        }
    }

    /**
     * Adds a tree item for every field of the packet specification.
     *
     * @param parentItem the tree item to add the fields to
     * @param packet the received packet, or {@code null} if only the specification is known
     * @param packetSpec the packet specification
     */
    void addFields(TreeItem parentItem, VBusPacket packet, Packet packetSpec) {
        Field[] fieldSpecs = packetSpec.getFields();
        for (int i = 0; i < fieldSpecs.length; i++) {
            Field fieldSpec = fieldSpecs[i];
            // Each field gets its own FieldInfo, which links the field to its packet specification
            // and, if received, to the packet.
            FieldInfo info = new FieldInfo();
            info.packet = packet;
            info.packetSpec = packetSpec;
            info.fieldSpec = fieldSpec;
            TreeItem item = new TreeItem(parentItem, 0);
            item.setText(fieldSpec.getSummary());
            item.setData(info);
        }
    }

    @Override
    protected void okPressed() {
        // Safe to index [0] only because OK is enabled just while a selected item carries
        // FieldInfo.
        TreeItem[] selectedItems = tblFields.getSelection();
        TreeItem selectedItem = selectedItems[0];
        FieldInfo info = (FieldInfo) selectedItem.getData();
        if (info == timestamp) {
            field.type = DesignerVBusField.FIELDTYPE_TIMESTAMP;
            field.setTooltipText(SR.getString(this, "ttiTimestamp.Text"));
        } else if (info.packet != null) {
            field.type = DesignerVBusField.FIELDTYPE_FIELD;
            field.destination = info.packet.getDestinationAddress();
            field.source = info.packet.getSourceAddress();
            field.command = info.packet.getCommand();
            field.channel = info.packet.getChannel();
            field.fieldId = info.fieldSpec.getId();
            String summaryText = VBusSpecification.getSummary(owner.vbus.getSpecification(), field.destination,
                    field.source, field.command, field.channel, true);
            // Appends a literal backslash and n, not a newline; DesignerVBusField.getTooltip turns
            // that pair into CRLF.
            summaryText += "\\n";
            summaryText += info.fieldSpec.getSummary();
            field.setTooltipText(summaryText);
        } else if (info.packetSpec != null) {
            field.type = DesignerVBusField.FIELDTYPE_FIELD;
            // Specification address plus the offset from the text box, e.g. spec source 0x1230
            // with offset 5 gives 0x1235; the 0–15 range check keeps the offset inside the low
            // four bits that the 0xFFF0 mask leaves open.
            field.destination = info.packetSpec.getDestinationAddress() + destinationAddress;
            field.source = info.packetSpec.getSourceAddress() + sourceAddress;
            field.command = info.packetSpec.getCommand();
            field.channel = channel;
            field.fieldId = info.fieldSpec.getId();
            String summaryText = VBusSpecification.getSummary(owner.vbus.getSpecification(), field.destination,
                    field.source, field.command, field.channel, true);
            summaryText += "\\n";
            summaryText += info.fieldSpec.getSummary();
            field.setTooltipText(summaryText);
        } else {
            // Reached only by a FieldInfo that is neither the timestamp marker nor has a packet or
            // specification; addFields never builds one.
            throw new IllegalStateException();
        }
        if (listener != null) {
            // The listener gets the filled field and returns the next one to fill; null closes the
            // dialog with OK, otherwise it stays open for another pick.
            field = listener.designerVBusFieldSelected(field);
            if (field == null) {
                super.okPressed();
            }
        } else {
            super.okPressed();
        }
    }

    /**
     * Update this dialogs controls whenever something changes in it
     */
    void updateControls() {
        String error = null;
        String message = null;

        TreeItem selectedItem = null;
        if (tblFields.getSelectionCount() >= 1) {
            selectedItem = tblFields.getSelection()[0];
        }
        boolean sourceNeeded = false;
        boolean destinationNeeded = false;
        boolean channelNeeded = false;

        // Selecting a root or packet item yields null info and the "field necessary" warning.
        FieldInfo info = selectedItem == null ? null : (FieldInfo) selectedItem.getData();
        if (info == null) {
            message = SR.getString(this, "msgFieldNecessary.Text");
        } else if ((info.packet == null) && (info.packetSpec != null)) {
            Packet packetSpec = info.packetSpec;

            // A mask of 0xFFF0 marks an address whose low four bits are chosen by the user. Later
            // checks overwrite message and error, so the channel result wins when several fail.
            if (packetSpec.getSourceMask() == 0xFFF0) {
                sourceNeeded = true;
                String sourceText = txtSource.getText();
                if ((sourceText == null) || (sourceText.length() == 0)) {
                    message = SR.getString(this, "msgSourceMissing.Text");
                } else {
                    try {
                        sourceAddress = Integer.parseInt(sourceText);
                        if ((sourceAddress < 0) || (sourceAddress > 15)) {
                            error = SR.getString(this, "errSourceRange.Text");
                        }
                    } catch (Exception ex) {
                        error = SR.getString(this, "errSourceInvalid.Text");
                    }
                }
            }

            if (packetSpec.getDestinationMask() == 0xFFF0) {
                destinationNeeded = true;
                String destinationText = txtDestination.getText();
                if ((destinationText == null) || (destinationText.length() == 0)) {
                    message = SR.getString(this, "msgDestinationMissing.Text");
                } else {
                    try {
                        destinationAddress = Integer.parseInt(destinationText);
                        if ((destinationAddress < 0) || (destinationAddress > 15)) {
                            error = SR.getString(this, "errDestinationRange.Text");
                        }
                    } catch (Exception ex) {
                        error = SR.getString(this, "errDestinationInvalid.Text");
                    }
                }
            }

            // Every specification entry needs a channel; only negative values are rejected, with
            // no upper bound.
            channelNeeded = true;
            String channelText = txtChannel.getText();
            if ((channelText == null) || (channelText.length() == 0)) {
                message = SR.getString(this, "msgChannelMissing.Text");
            } else {
                try {
                    channel = Integer.parseInt(channelText);
                    if ((channel < 0)) {
                        error = SR.getString(this, "errChannelRange.Text");
                    }
                } catch (Exception ex) {
                    error = SR.getString(this, "errChannelInvalid.Text");
                }
            }
        } else if (info.packet != null) {
            // For received packets the channel is taken from the packet; okPressed reads it from
            // the packet again.
            channel = info.packet.getChannel();
        }
        // Resets unused offsets so that a value from an earlier selection is not added to a later
        // specification address.
        if (!sourceNeeded) {
            sourceAddress = 0;
        }
        if (!destinationNeeded) {
            destinationAddress = 0;
        }
        // Boxes are editable only when the current selection uses them.
        txtSource.setEnabled(sourceNeeded);
        txtDestination.setEnabled(destinationNeeded);
        txtChannel.setEnabled(channelNeeded);

        setErrorMessage(error);
        setMessage(message, IMessageProvider.WARNING);
        // getButton is null until the button bar exists; createButtonBar calls this method again
        // once it does.
        Button btnOk = getButton(IDialogConstants.OK_ID);
        if (btnOk != null) {
            btnOk.setEnabled(error == null && message == null);
        }
    }

    /**
     * Data of one tree leaf: packet is null for specification entries, and all three are null for
     * the timestamp marker.
     */
    class FieldInfo {

        VBusPacket packet;
        Packet packetSpec;
        Field fieldSpec;
    }
}
