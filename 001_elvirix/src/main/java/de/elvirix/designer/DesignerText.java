/*
 * Draws a single text string as a designer element and owns the SWT font and color it draws with.
 * The constructor starts with empty text, auto-size on, the system font at height 12 and black.
 * deserializeNode and the setters replace the font and color, disposing the old one first, and
 * serializeNode writes them after the base-class fields. drawNode sizes the element to the
 * measured text when auto-size is on, then paints it. editNode opens a dialog whose font and color
 * choices stay pending until OK hands them to setFont and setTextColor, which take ownership of
 * them.
 */
package de.elvirix.designer;

import de.elvirix.ResolUtils;
import de.elvirix.SR;
import de.elvirix.xml.XmlSerializerException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.w3c.dom.Node;

public class DesignerText extends DesignerArea {

	/**
	 * Raw text; drawing and editing go through the getDrawableText and getEditableText hooks, so
	 * subclasses can show or edit another form of it.
	 */
	String text;
	Font font;
	Color textColor;
	
	public DesignerText(DesignerGroup parent) {
		super(parent);
		
		Display display = getDesigner().getDisplay();
		
		this.text = "";
		this.autoSize = true;
		// Only the first FontData entry gets height 12; face name, style and any further entries
		// come from the system font.
		FontData[] data = display.getSystemFont().getFontData();
		data[0].height = 12;
		this.font = new Font(display, data);
		this.textColor = new Color(display, 0, 0, 0);
	}

	@Override
	protected void deserializeNode(Node node) throws XmlSerializerException {
		if (compareName(node, "text")) {
			text = getString(node);
		} else if (compareName(node, "font")) {
			// The old font is disposed before it is replaced, because this element owns its font
			// and dispose() frees only the current one.
			font.dispose();
			font = getFont(getDesigner().getDisplay(), node);
		} else if (compareName(node, "textColor")) {
			textColor.dispose();
			textColor = getColor(getDesigner().getDisplay(), node);
		} else {
			super.deserializeNode(node);
		}
	}
	
	@Override
	public void serializeNode(Node parent) throws XmlSerializerException {
		super.serializeNode(parent);
		
		setStringElement(parent, "text", text);
		setFont(parent, "font", font);
		setColor(parent, "textColor", textColor);
	}

	@Override
	void drawNode(GC gc) {
		// Set before measuring, so textExtent uses this element's font rather than whatever font
		// the GC held.
		gc.setFont(font);
		
		String text = getDrawableText();
		
		if (text != null) {

			// With auto-size on, width and height follow the text on every draw: a string
			// measuring 80 by 15 pixels makes the element 80 by 15, whatever size it had before.
			if (autoSize) {
				Point size = gc.textExtent(text);
				
				width = size.x;
				height = size.y;
			}
			
			gc.setForeground(textColor);
			
			// The final true draws with a transparent background, so whatever was painted under
			// the element stays visible around the glyphs.
			gc.drawText(text, x, y, true);
		} else {
			ResolUtils.log("null text object");
		}
	}
	
	protected String getDrawableText() {
		return text;
	}

	@Override
	boolean editNode(Shell parent) {
		// Anonymous dialog; open(DesignerText) stores the element, then returns true only when the
		// dialog closes with return code 0, the OK code of JFace windows.
		return new TitleAreaDialog(parent) {
			
			DesignerText text;
			// Pending font and color stay null until the user picks a font, so okPressed replaces
			// only what was changed.
			Font font;
			Color color;
			
			Text txtText;
			Button chkAutoSize;
			Label txtFont;
			
			boolean open(DesignerText text) {
				this.text = text;
				
				if (this.open() == 0) {
					return true;
				}
				
				return false;
			}
			
			@Override
			protected Control createDialogArea(Composite parent) {
				getShell().setText(getParentShell().getText());
				
				setTitle(SR.getString(this, "title.Text"));
				
				Composite content = new Composite(parent, SWT.NONE);
				
				content.setLayoutData(new GridData(GridData.FILL_BOTH));
				// Four columns, with every row's spans adding up to four: label 1 plus text field
				// 3, separators 4, and font label 1 plus preview 2 plus button 1.
				content.setLayout(new GridLayout(4, false));

				Label lblText = new Label(content, SWT.NONE);
				lblText.setText(SR.getString(this, "lblText.Text"));
				lblText.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

				txtText = new Text(content, SWT.BORDER);
				txtText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 3, 1));

				Label sep1 = new Label(content, SWT.SEPARATOR | SWT.HORIZONTAL);
				sep1.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 4, 1));

				Label lblSize = new Label(content, SWT.NONE);
				lblSize.setText(SR.getString(this, "lblSize.Text"));
				lblSize.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

				chkAutoSize = new Button(content, SWT.CHECK);
				chkAutoSize.setText(SR.getString(this, "chkAutoSize.Text"));
				chkAutoSize.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 3, 1));
				// The auto-size box is shown but cannot be toggled; its selection still mirrors
				// the element and is written back on OK.
				chkAutoSize.setEnabled(false);

				Label sep2 = new Label(content, SWT.SEPARATOR | SWT.HORIZONTAL);
				sep2.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 4, 1));

				Label lblFont = new Label(content, SWT.NONE);
				lblFont.setText(SR.getString(this, "lblFont.Text"));
				lblFont.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

				txtFont = new Label(content, SWT.BORDER);
				txtFont.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

				Button btnFont = new Button(content, SWT.NONE);
				btnFont.setText(SR.getString(this, "btnFont.Text"));
				btnFont.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

				
				// The fields are filled before the listeners are attached, so these initial values
				// do not trigger updateControls.
				txtText.setText(text.getEditableText());
				chkAutoSize.setSelection(text.autoSize);
				
				Listener updateListener =
					new Listener() {
						@Override
						public void handleEvent(Event event) {
							updateControls(event.widget);
						}
					};
				
				txtText.addListener(SWT.Modify, updateListener);
				
				chkAutoSize.addListener(SWT.Selection, updateListener);
				
				btnFont.addSelectionListener(
					new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							FontDialog dlg = new FontDialog(getShell());
							// The font dialog starts from the pending choice if the user already
							// picked one, otherwise from the element's current font and color.
							Font oldFont = font != null ? font : text.font;
							dlg.setFontList(oldFont.getFontData());
							Color oldColor = color != null ? color : text.textColor;
							dlg.setRGB(oldColor.getRGB());
							FontData data = dlg.open();
							// A null result means the font dialog was cancelled and the pending
							// choices stay as they were; otherwise any earlier pending font and
							// color are disposed and replaced by new ones built from the dialog.
							if (data != null) {
								if (font != null) {
									font.dispose();								
								}
								font = new Font(getDesigner().getDisplay(), data);
								
								if (color != null) {
									color.dispose();								
								}
								color = new Color(getDesigner().getDisplay(), dlg.getRGB());
							}
						}
					});
				
				return content;
			}

			@Override
			protected void okPressed() {				
				text.setEditableText(txtText.getText());
				text.setAutoSize(chkAutoSize.getSelection());
				
				// Only a newly picked font or color is passed on; the setters dispose the
				// element's previous resource and keep these.
				if (font != null) {
					text.setFont(font);
				}
				
				if (color != null) {
					text.setTextColor(color);
				}
				
				super.okPressed();
			}
			
			// An empty text field produces a warning rather than an error, yet either one disables
			// OK; error is never set here, so setErrorMessage always clears it.
			void updateControls(Widget control) {

				String error = null, message = null;
				
				String text = txtText.getText();
				
				if ((text == null) || (text.length() == 0)) {
					message = SR.getString(this, "msgTextMissing.Text");
				}
				
				setErrorMessage(error);
				setMessage(message, IMessageProvider.WARNING);
				
				Button btnOk = getButton(IDialogConstants.OK_ID);
				
				// getButton returns null while the button bar does not exist yet, so calls made
				// before then skip the OK state.
				if (btnOk != null) {
					btnOk.setEnabled((error == null) && (message == null));
				}
			}
			
		}.open(this);
	}
	
	@Override
	void dispose() {
		// Frees the font and color this element owns before the base class cleans up.
		font.dispose();
		textColor.dispose();
		
		super.dispose();
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {

		// Null-tolerant change test: an equal non-null string is a no-op, but when either side is
		// null the value is stored and the designer notified, so setting null over null still
		// notifies.
		if ((this.text == null) || (text == null) || !this.text.equals(text)) {
			this.text = text;
			notifyDesigner();
		}		
	}
	
	public Font getFont() {
		return font;
	}
	
	public void setFont(Font font) {
		// Identity check: passing the current font is a no-op, which keeps it from being disposed;
		// any other font is taken over and the old one disposed, so callers must not dispose a
		// font they pass in.
		if (this.font != font) {
			this.font.dispose();
			this.font = font;
			notifyDesigner();
		}
	}
	
	public Color getTextColor() {
		return textColor;
	}
	
	public void setTextColor(Color textColor) {
		// Same ownership rule as setFont: the previous color is disposed and the new one belongs
		// to this element from then on.
		if (this.textColor != textColor) {
			this.textColor.dispose();
			this.textColor = textColor;
			notifyDesigner();
		}
	}
	
	/**
	 * Editing hook used by the dialog; by default it edits the raw text, and subclasses can
	 * override it together with setEditableText.
	 */
	protected String getEditableText() {
		return getText();
	}
	
	protected void setEditableText(String text) {
		setText(text);
	}
}
