/*
 * Defines the root of the designer's node tree: the page that carries the background, the page
 * size and the Designer it reports changes to. On load it reads its own fields from the XML and
 * passes every other element to the group, so children are built there. On save it writes a
 * "designerDocument" element with width, height and one background form, then its children.
 * Drawing paints the background first and the children over it. The edit dialog works on copies of
 * the color, the image and the size, and writes them back only when OK is pressed.
 */
package de.elvirix.designer;

import de.elvirix.ResolUtils;
import de.elvirix.SR;
import de.elvirix.xml.XmlSerializerException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DesignerDocument extends DesignerGroup {

    /**
     * Designer this page belongs to; every node reaches it through the root, and change notices
     * and the Display come from it.
     */
    Designer designer;

    /**
     * Directory that relative background image paths in the XML are resolved against.
     */
    String baseDir;

    /**
     * Absolute path of the background image file, or null when the image is embedded or there is
     * none; when set, serialization stores this path rather than the pixels.
     */
    String backgroundImageFileName;

    /**
     * Background image that is drawn, scaled to width by height; when non-null it takes the place
     * of the color.
     */
    Image backgroundImage;

    Color backgroundColor;

    int width;

    int height;

    /**
     * Root node, so the parent is null, which DesignerNode accepts only for this class; the page
     * starts at 100 by 100 on system white.
     */
    public DesignerDocument(Designer designer, String baseDir) {
        super(null);

        this.designer = designer;
        this.baseDir = baseDir;
        this.backgroundImageFileName = null;
        this.backgroundImage = null;
        this.backgroundColor = designer.getDisplay().getSystemColor(SWT.COLOR_WHITE);
        this.width = 100;
        this.height = 100;
    }

    @Override
    public void deserializeDocument(InputStream is) throws XmlSerializerException {
        super.deserializeDocument(is);
    }

    @Override
    public void serializeDocument(OutputStream os) throws XmlSerializerException {
        super.serializeDocument(os);
    }

    /**
     * Turns a relative filename into an absolute path under baseDir, for example "bg.png" with
     * baseDir "/proj" becomes "/proj/bg.png", then loads it at once. A placeholder drawn because
     * the load failed takes the width and height read so far, so its size depends on whether those
     * elements come first.
     */
    protected void deserializeNode(Node node) throws XmlSerializerException {
        if (compareName(node, "backgroundImageFilename")) {
            String fileName = getString(node);
            File file = new File(fileName);
            if (!file.isAbsolute()) {
                file = new File(baseDir, fileName);
            }
            backgroundImageFileName = file.getAbsolutePath();
            loadBackgroundImage();
        } else if (compareName(node, "backgroundImage")) {
            backgroundImage = getImage(getDesigner().getDisplay(), node);
        } else if (compareName(node, "backgroundColor")) {
            backgroundColor = getColor(getDesigner().getDisplay(), node);
        } else if (compareName(node, "width")) {
            width = getInteger(node);
        } else if (compareName(node, "height")) {
            height = getInteger(node);
        } else {
            super.deserializeNode(node);
        }
    }

    /**
     * The parent must be the DOM Document itself, because the cast needs it and the root element
     * is appended straight to it.
     */
    public void serializeNode(Node parent) throws XmlSerializerException {
        Document doc = (Document) parent;

        Node root = doc.createElement("designerDocument");
        doc.appendChild(root);

        setStringElement(root, "width", Integer.toString(width));
        setStringElement(root, "height", Integer.toString(height));

        // Only one background form is written, in the order file path, then embedded image, then
        // color, so a page with a file image keeps only the path.
        if (backgroundImageFileName != null) {
            setStringElement(root, "backgroundImageFilename", backgroundImageFileName);

        } else if (backgroundImage != null) {
            setImage(root, "backgroundImage", backgroundImage);

        } else if (backgroundColor != null) {
            setColor(root, "backgroundColor", backgroundColor);
        }

        super.serializeNode(root);
    }

    /**
     * The image is stretched from its own bounds to the page size; for example a 50 by 25 image on
     * a 200 by 100 page is drawn four times larger in each direction. Children are drawn
     * afterwards so they lie on top.
     */
    void drawNode(GC gc) {
        if (backgroundImage != null) {
            Rectangle rect = backgroundImage.getBounds();
            gc.drawImage(backgroundImage, 0, 0, rect.width, rect.height, 0, 0, width, height);
        } else {
            gc.setBackground(backgroundColor);
            gc.fillRectangle(0, 0, width, height);
        }

        super.drawNode(gc);
    }

    @SuppressWarnings("unused")
    boolean editNode(Shell parent) {
        DesignerDocument doc = this;

        // The anonymous dialog holds its own pending color, image, file name and aspect ratio, and
        // changes the document only in okPressed.
        return new TitleAreaDialog(parent) {

            DesignerDocument doc;

            // Height divided by width, used to derive the height while the ratio box is checked.
            double ratio;

            Color color;

            Image image;

            String fileName;

            Button radColor;

            Button btnColor;

            Button radImage;

            Button btnImage;

            Text txtWidth;

            Text txtHeight;

            Button chkRatio;

            // Sets doc before open() builds the dialog area, because createDialogArea reads the
            // document's size and background.
            boolean open(DesignerDocument document) {
                doc = document;
                if (open() == Window.OK) return true;
                return false;
            }

            @Override
            protected Control createDialogArea(Composite mainWindow) {
                getShell().setText(getParentShell().getText());
                setTitle(SR.getString(this, "title.Text"));

                Composite content = new Composite(mainWindow, SWT.NONE);
                content.setLayoutData(new GridData(GridData.FILL_BOTH));
                content.setLayout(new GridLayout(4, false));

                Label lblType = new Label(content, SWT.NONE);
                lblType.setText(SR.getString(this, "lblType.Text"));
                lblType.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 2));

                radColor = new Button(content, SWT.RADIO);
                radColor.setText(SR.getString(this, "radColor.Text"));
                radColor.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 2, 1));

                btnColor = new Button(content, SWT.NONE);
                btnColor.setText(SR.getString(this, "btnColor.Text"));
                btnColor.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));

                radImage = new Button(content, SWT.RADIO);
                radImage.setText(SR.getString(this, "radImage.Text"));
                radImage.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1));

                btnImage = new Button(content, SWT.NONE);
                btnImage.setText(SR.getString(this, "btnImage.Text"));
                btnImage.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));

                Label sep1 = new Label(content, SWT.HORIZONTAL | SWT.SEPARATOR);
                sep1.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 4, 1));

                Label lblSize = new Label(content, SWT.NONE);
                lblSize.setText(SR.getString(this, "lblSize.Text"));
                lblSize.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 2));

                Label lblWidth = new Label(content, SWT.NONE);
                lblWidth.setText(SR.getString(this, "lblWidth.Text"));
                lblWidth.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

                txtWidth = new Text(content, SWT.BORDER);
                GridData dataTxtWidth = new GridData(GridData.BEGINNING, GridData.CENTER, false, false);
                dataTxtWidth.widthHint = 40;
                txtWidth.setLayoutData(dataTxtWidth);

                chkRatio = new Button(content, SWT.CHECK);
                chkRatio.setText(SR.getString(this, "chkRatio.Text"));
                chkRatio.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 2));

                Label lblHeight = new Label(content, SWT.NONE);
                lblHeight.setText(SR.getString(this, "lblHeight.Text"));
                lblHeight.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

                txtHeight = new Text(content, SWT.BORDER);
                GridData dataTxtHeight = new GridData(GridData.BEGINNING, GridData.CENTER, false, false);
                dataTxtHeight.widthHint = 40;
                txtHeight.setLayoutData(dataTxtHeight);

                // For example a 400 by 200 page gives ratio 0.5.
                ratio = ((double) doc.height) / doc.width;
                if (doc.backgroundImage != null) {
                    radImage.setSelection(true);
                } else {
                    radColor.setSelection(true);
                }
                txtWidth.setText(Integer.toString(doc.width));
                txtHeight.setText(Integer.toString(doc.height));
                chkRatio.setSelection(true);

                // Runs once before any listener is added, so the initial state is checked and the
                // OK button's state is set without an event.
                updateControls(null);

                Listener updateListener = new Listener() {
                    public void handleEvent(Event event) {
                        updateControls(event.widget);
                    }
                };

                radColor.addListener(SWT.Selection, updateListener);
                radImage.addListener(SWT.Selection, updateListener);

                txtWidth.addListener(SWT.Modify, updateListener);
                txtHeight.addListener(SWT.Modify, updateListener);

                chkRatio.addListener(SWT.Selection, updateListener);

                btnColor.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        ColorDialog dlg = new ColorDialog(getShell());

                        // Starts the color picker from the pending color if there is one,
                        // otherwise from the document's color.
                        Color oldColor = color;
                        if (oldColor == null) oldColor = doc.backgroundColor;
                        if (oldColor != null) {
                            dlg.setRGB(oldColor.getRGB());
                        }

                        RGB rgb = dlg.open();
                        if (rgb != null) {
                            // The previous pending color was created here and is owned by the
                            // dialog, so it is disposed before being replaced.
                            if (color != null) {
                                color.dispose();
                            }
                            color = new Color(doc.getDesigner().getDisplay(), rgb);
                            updateControls(btnColor);
                        }
                    }
                });

                btnImage.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        FileDialog dlg = new FileDialog(getShell(), SWT.OPEN);

                        dlg.setFilterNames(new String[] { "Grafik-Dateien", "Alle Dateien" });
                        dlg.setFilterExtensions(new String[] { "*.bmp;*.tif;*.gif;*.jpg;*.png", "*.*" });

                        String filename = dlg.open();
                        if (filename != null) {
                            if (image != null) {
                                image.dispose();
                            }
                            try {
                                // A new image resets the ratio to its own aspect and fills both
                                // fields with its pixel size; setText fires the Modify listeners,
                                // which check the fields again.
                                image = new Image(doc.getDesigner().getDisplay(), filename);
                                fileName = filename;

                                Rectangle rect = image.getBounds();
                                ratio = ((double) rect.height) / rect.width;
                                txtWidth.setText(Integer.toString(rect.width));
                                txtHeight.setText(Integer.toString(rect.height));

                                updateControls(e.widget);
                            } catch (Exception ex) {
                                // A load failure is reported in the dialog and the old values are
                                // left as they are.
                                ResolUtils.report(ex, getShell(), SR.getString(this, "errLoadingImage.Text"));
                            }
                        }
                    }
                });

                return content;
            }

            @Override
            protected void okPressed() {
                // Size is written first; both fields are known to parse because OK is enabled only
                // when updateControls found no error.
                doc.setWidth(DesignerDocument.parseInteger(txtWidth.getText()));
                doc.setHeight(DesignerDocument.parseInteger(txtHeight.getText()));

                // The background form that was not chosen has its pending resource disposed, since
                // the document will never own it.
                if (radColor.getSelection()) {
                    if (image != null) {
                        image.dispose();
                    }
                    // Clearing the image also clears the filename, after which the filename setter
                    // finds no file and leaves the image null.
                    doc.setBackgroundImage(null);
                    doc.setBackgroundImageFilename(null);
                    if (color != null) {
                        doc.setBackgroundColor(color);
                    }
                } else if (radImage.getSelection()) {
                    if (color != null) {
                        color.dispose();
                    }
                    doc.setBackgroundColor(null);
                    if (image != null) {
                        // setBackgroundImage clears the stored filename, so the setFilename call
                        // that follows always reloads from fileName and disposes the image just
                        // set. When fileName is null, for example with a newly picked color, that
                        // load leaves the image null.
                        doc.setBackgroundImage(image);
                        doc.setBackgroundImageFilename(fileName);
                    }
                }

                super.okPressed();
            }

            // Checks every input and sets the dialog message, the error and the OK button. The
            // control argument names the widget that fired; null means the first call. If more
            // than one error is found, the last check wins.
            void updateControls(Widget control) {
                String error = null;
                String message = null;

                {
                    boolean flag = radColor.getSelection();
                    btnColor.setEnabled(flag);

                    // A missing color counts as an error only if the document has no color either.
                    if (flag && (color == null) && (doc.backgroundColor == null)) {
                        error = SR.getString(this, "errColorMissing.Text");
                    }
                }

                {
                    boolean flag = radImage.getSelection();
                    btnImage.setEnabled(flag);

                    if (flag && (image == null) && (doc.backgroundImage == null)) {
                        error = SR.getString(this, "errImageMissing.Text");
                    }
                }

                // While the ratio is kept, the height field is read-only because it is computed.
                txtHeight.setEnabled(!chkRatio.getSelection());

                int realWidth = -1;

                String text = txtWidth.getText();
                if ((text == null) || (text.length() == 0)) {
                    message = SR.getString(this, "msgWidthMissing.Text");
                } else {
                    try {
                        realWidth = DesignerDocument.parseInteger(text);
                        // Width must be from 1 to 4096; any other value or unparsable text leaves
                        // realWidth at -1, so no height is derived from it.
                        if ((realWidth < 1) || (realWidth > 4096)) {
                            error = SR.getString(this, "errWidthRange.Text");
                            realWidth = -1;
                        }
                    } catch (Exception e) {
                        error = SR.getString(this, "errWidthInvalid.Text");
                        realWidth = -1;
                    }
                }

                if (chkRatio.getSelection()) {
                    // height follows the width using the kept aspect ratio
                    if (realWidth < 0) {
                        text = "";
                    } else {
                        // For example ratio 0.5 with width 301 gives Math.round(150.5), so 151.
                        text = Integer.toString((int) Math.round(ratio * realWidth));
                    }

                    // The height field is rewritten only on the first call or when the width
                    // changed, so the Modify event that setText raises on txtHeight does not call
                    // this again and loop.
                    if ((control == null) || (control == txtWidth)) {
                        txtHeight.setText(text);
                    }
                } else {
                    text = txtHeight.getText();
                }

                int realHeight = -1;

                if ((text == null) || (text.length() == 0)) {
                    message = SR.getString(this, "msgHeightMissing.Text");
                } else {
                    try {
                        realHeight = DesignerDocument.parseInteger(text);
                        if ((realHeight < 1) || (realHeight > 4096)) {
                            error = SR.getString(this, "errHeightRange.Text");
                            realHeight = -1;
                        }
                    } catch (Exception e) {
                        error = SR.getString(this, "errHeightInvalid.Text");
                        realHeight = -1;
                    }
                }

                // With the ratio free, the typed sizes give the new ratio, so checking the box
                // again keeps the last valid aspect.
                if (!chkRatio.getSelection()) {
                    if ((realWidth > 0) && (realHeight > 0)) {
                        ratio = ((double) realHeight) / realWidth;
                    }
                }

                setErrorMessage(error);
                setMessage(message, IMessageProvider.WARNING);

                // getButton can be null on the first call from createDialogArea, before the button
                // bar is built.
                Button btnOk = getButton(IDialogConstants.OK_ID);
                if (btnOk != null) {
                    btnOk.setEnabled((error == null) && (message == null));
                }
            }
        }.open(doc);
    }

    /**
     * Disposes any current image and reloads it from backgroundImageFileName. If the file cannot
     * be read, a white width by height placeholder with a black border and both diagonals is drawn
     * instead.
     */
    void loadBackgroundImage() {
        if (backgroundImage != null) {
            backgroundImage.dispose();
        }
        if (backgroundImageFileName != null) {
            Display display = getDesigner().getDisplay();
            try {
                backgroundImage = new Image(display, backgroundImageFileName);
            } catch (Exception e) {
                backgroundImage = new Image(display, width, height);

                GC gc = new GC(backgroundImage);
                gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
                gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
                gc.fillRectangle(0, 0, width, height);
                gc.drawRectangle(0, 0, width - 1, height - 1);
                gc.drawLine(0, 0, width, height);
                gc.drawLine(0, height, width, 0);
                gc.dispose();
            }
        } else {
            backgroundImage = null;
        }
    }

    @Override
    public Designer getDesigner() {
        return designer;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Only a different Color object counts as a change; the caller's object is stored, and the old
     * one is not disposed here.
     */
    public void setBackgroundColor(Color backgroundColor) {
        if (this.backgroundColor != backgroundColor) {
            this.backgroundColor = backgroundColor;
            notifyDesigner();
        }
    }

    public String getBackgroundImageFilename() {
        return backgroundImageFileName;
    }

    /**
     * Reloads and notifies unless both the old and the new name are non-null and equal.
     */
    public void setBackgroundImageFilename(String backgroundImageFilename) {
        if ((backgroundImageFileName == null) || (backgroundImageFilename == null) || (!backgroundImageFileName.equals(backgroundImageFilename))) {
            backgroundImageFileName = backgroundImageFilename;
            loadBackgroundImage();
            notifyDesigner();
        }
    }

    public Image getBackgroundImage() {
        return backgroundImage;
    }

    /**
     * Takes over the given image, disposes the old one and clears the filename, so a later save
     * embeds the pixels.
     */
    public void setBackgroundImage(Image backgroundImage) {
        if (this.backgroundImage != backgroundImage) {
            backgroundImageFileName = null;
            if (this.backgroundImage != null) {
                this.backgroundImage.dispose();
            }
            this.backgroundImage = backgroundImage;
            notifyDesigner();
        }
    }

    public int getHeight() {
        return height;
    }

    /**
     * No range check here; the dialog keeps input from 1 to 4096 before it calls this.
     */
    public void setHeight(int height) {
        this.height = height;
        notifyDesigner();
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
        notifyDesigner();
    }

}
