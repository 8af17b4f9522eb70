/*
 * Lets the user edit a DesignerVBusField's text, which for this type is its tooltip, pick another
 * VBus field for it, and choose a font and colour. The constructor fixes the owner used for field
 * selection, the display and the heading line. open(DesignerVBusField) sets the object to edit
 * before the dialog is built. Widget changes run updateControls to validate. Nothing reaches the
 * edited object until okPressed, except a new field choice, which the selection dialog writes to
 * the owner straight away.
 */
package de.elvirix.designer;

import de.elvirix.SR;
import de.elvirix.protocols.vbus.VBusSpecification;
import de.elvirix.protocols.vbus.VBusSpecification.Field;
import de.elvirix.protocols.vbus.VBusSpecification.Packet;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

class DesignerVBusFieldEditDialog extends TitleAreaDialog {

    /**
     * Assigned by open(DesignerVBusField) before createDialogArea reads it; editNode passes the
     * same object as the owner.
     */
    DesignerVBusField designerText;

    /**
     * Font and colour created by the font button, null until the user picks a font; okPressed
     * passes them to the edited object only when they are non-null.
     */
    Font newFont;
    Color color;

    Text txtText;
    Button chkAutoSize;
    Label txtFont;

    final DesignerVBusField owner;

    DesignerVBusFieldEditDialog(DesignerVBusField field, Shell parent) {
        super(parent);
        owner = field;
    }

    /**
     * Opens the dialog to edit the given designer object.
     *
     * @param newDesignerText the designer object to edit
     * @return {@code true} if the dialog was accepted
     */
    boolean open(DesignerVBusField newDesignerText) {
        // Must be set before open(), because open() builds the dialog area, and that reads this
        // object.
        this.designerText = newDesignerText;
        if (open() == OK) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected Control createDialogArea(Composite parentView) {
        // The dialog window takes the parent shell's title; the title area shows its own heading.
        getShell().setText(getParentShell().getText());
        setTitle(SR.getString(this, "editTitle.Text"));

        Composite content = new Composite(parentView, SWT.NONE);
        content.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Three columns per row: caption, value and an optional button on the right.
        content.setLayout(new GridLayout(3, false));

        Label lblField = new Label(content, SWT.NONE);
        lblField.setText(SR.getString(this, "lblField.Text"));
        lblField.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
        Label lblSourceDest = new Label(content, SWT.NONE);
        lblSourceDest.setText(getSourceDestinationText());
        lblSourceDest.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
        Button btnField = new Button(content, SWT.NONE);
        btnField.setText(SR.getString(this, "btnField.Text"));
        btnField.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));

        Label lblText = new Label(content, SWT.NONE);
        lblText.setText(SR.getString(this, "lblText.Text"));
        lblText.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
        txtText = new Text(content, SWT.BORDER);
        // Spans two columns because this row has no button.
        txtText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1));

        Label sep1 = new Label(content, SWT.SEPARATOR | SWT.HORIZONTAL);
        sep1.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 3, 1));

        Label lblSize = new Label(content, SWT.NONE);
        lblSize.setText(SR.getString(this, "lblSize.Text"));
        GridData data = new GridData(GridData.BEGINNING, GridData.CENTER, false, false);
        lblSize.setLayoutData(data);
        chkAutoSize = new Button(content, SWT.CHECK);
        chkAutoSize.setText(SR.getString(this, "chkAutoSize.Text"));
        data = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1);
        chkAutoSize.setLayoutData(data);
        // Shown but disabled, so okPressed writes back the autoSize value it was loaded with.
        chkAutoSize.setEnabled(false);

        Label sep2 = new Label(content, SWT.SEPARATOR | SWT.HORIZONTAL);
        sep2.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 3, 1));

        Label lblFont = new Label(content, SWT.NONE);
        lblFont.setText(SR.getString(this, "lblFont.Text"));
        lblFont.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
        txtFont = new Label(content, SWT.BORDER);
        txtFont.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
        Button btnFont = new Button(content, SWT.NONE);
        btnFont.setText(SR.getString(this, "btnFont.Text"));
        btnFont.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));

        // For DesignerVBusField, getEditableText returns the tooltip text, so this box edits the
        // tooltip.
        txtText.setText(designerText.getEditableText());
        chkAutoSize.setSelection(designerText.autoSize);

        // Revalidates on every edit of the text or toggle of the checkbox, so the OK button
        // follows the current input.
        Listener updateListener = new Listener() {

            public void handleEvent(Event event) {
                updateControls(event.widget);
            }
        };
        txtText.addListener(SWT.Modify, updateListener);
        chkAutoSize.addListener(SWT.Selection, updateListener);

        btnField.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // The selection dialog writes type, addresses, field id and tooltip straight onto
                // the owner when accepted, so the text box reloads the tooltip it produced.
                if (owner.selectField(getShell())) {
                    txtText.setText(owner.getTooltipText());
                }
            }
        });

        btnFont.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                FontDialog dlg = new FontDialog(getShell());
                // The font dialog starts from the font picked earlier in this session if there is
                // one, otherwise from the object's current font; the colour follows the same rule.
                Font oldFont = newFont;
                if (oldFont == null) {
                    oldFont = designerText.font;
                }
                dlg.setFontList(oldFont.getFontData());
                Color oldColor = color;
                if (oldColor == null) {
                    oldColor = designerText.textColor;
                }
                dlg.setRGB(oldColor.getRGB());
                FontData data = dlg.open();
                if (data != null) {
                    // The earlier pick was created by this dialog and is replaced, so it is
                    // disposed first; SWT fonts and colours need explicit disposal.
                    if (newFont != null) {
                        newFont.dispose();
                    }
                    newFont = new Font(owner.getDesigner().getDisplay(), data);
                    if (color != null) {
                        color.dispose();
                    }
                    color = new Color(owner.getDesigner().getDisplay(), dlg.getRGB());
                }
            }
        });

        return content;
    }

    @Override
    protected void okPressed() {
        // Text and auto-size are always written back; font and colour only if a new one was
        // chosen; super.okPressed then closes with OK.
        designerText.setEditableText(txtText.getText());
        designerText.setAutoSize(chkAutoSize.getSelection());
        if (newFont != null) {
            designerText.setFont(newFont);
        }
        if (color != null) {
            designerText.setTextColor(color);
        }
        super.okPressed();
    }

    /**
     * Update this dialogs controls whenever something changes in it
     *
     * @param updatedControl the control that has been changed
     */
    void updateControls(Widget updatedControl) {
        // No branch sets error; an empty text only sets a warning message, and that alone disables
        // OK.
        String error = null;
        String message = null;

        String currentText = txtText.getText();
        if ((currentText == null) || (currentText.length() == 0)) {
            message = SR.getString(this, "msgTextMissing.Text");
        }

        setErrorMessage(error);
        setMessage(message, IMessageProvider.WARNING);
        // getButton returns null until the button bar exists, e.g. when the initial setText fires
        // a Modify event while the dialog area is still being built.
        Button btnOk = getButton(IDialogConstants.OK_ID);
        if (btnOk != null) {
            btnOk.setEnabled(error == null && message == null);
        }
    }

    /**
     * Builds a description of the source, destination and field of the edited object.
     *
     * @return the description text
     */
    String getSourceDestinationText() {
        // The description uses the specification of the designer's current VBus, not of the
        // field's own vbus reference.
        VBusSpecification currentSpec = owner.getDocument().getDesigner().getVBus().getSpecification();
        StringBuffer sb = new StringBuffer(VBusSpecification.getDeviceName(currentSpec, owner.source));
        // The destination name follows " => " unless the destination is 0x0010. Example: source A,
        // destination B and a matching field give "A => B: <field summary>".
        if (owner.destination != 0x0010) {
            sb.append(" => ");
            sb.append(VBusSpecification.getDeviceName(currentSpec, owner.destination));
        }
        // If the specification has no packet for this destination, source and command, only the
        // device names are shown.
        Packet packetSpec = currentSpec.getPacket(owner.destination, owner.source, owner.command);
        if (packetSpec != null) {
            Field[] fieldSpecs = packetSpec.getFields();
            // Only the first field whose id equals the owner's fieldId is appended.
            for (int j = 0; j < fieldSpecs.length; j++) {
                Field fieldSpec = fieldSpecs[j];
                if (fieldSpec.getId() == owner.fieldId) {
                    sb.append(": ");
                    sb.append(fieldSpec.getSummary());
                    break;
                }
            }
        }
        return sb.toString();
    }
}
