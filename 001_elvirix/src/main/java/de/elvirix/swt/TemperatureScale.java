/*
 * A vertical temperature slider working in tenths of a degree, with tick labels from 250 °C to -50
 * °C, a value box, and two check boxes for a broken or shorted sensor. The value is 2500 minus the
 * scale selection, which spans -500 to 2500 (-50.0 to 250.0 °C). A checked box overrides the scale
 * with 8888 or -8888. setValue decides the box states from the value, and getValue reads the boxes
 * before the scale, so setValue and getValue must agree on those thresholds.
 */
package de.elvirix.swt;

import java.text.DecimalFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;

public class TemperatureScale extends Composite {

    DecimalFormat format = new DecimalFormat("0.0");

    Label lblTitle;
    Scale sclTemperature;
    Button chkBroke;
    Button chkShort;
    Composite cmpTemperatures;
    Label txtValue;
    Label[] lblTemperatures;

    public TemperatureScale(Composite parent, int style) {
        super(parent, style);
        setLayout(new GridLayout(3, false));

        lblTitle = new Label(this, SWT.CENTER);
        lblTitle.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 3, 1));

        sclTemperature = new Scale(this, SWT.VERTICAL);
        sclTemperature.setMinimum(0);
        // Selection 0 means 2500 (250.0 °C at the top), and selection 3000 means -500 (-50.0 °C).
        sclTemperature.setMaximum(3000);
        sclTemperature.setPageIncrement(20);
        sclTemperature.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, true, 1, 2));

        // Uses the first tick label's size as the column size; the null check covers requests made
        // before the labels exist.
        cmpTemperatures = new Composite(this, SWT.NONE) {
            @Override
            public Point computeSize(int wHint, int hHint, boolean changed) {
                if (lblTemperatures != null && lblTemperatures[0] != null) {
                    return lblTemperatures[0].computeSize(wHint, hHint, changed);
                }
                else {
                    return super.computeSize(wHint, hHint, changed);
                }
            }
        };
        cmpTemperatures.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, true, 1, 2));

        chkBroke = new Button(this, SWT.CHECK);
        chkBroke.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

        chkShort = new Button(this, SWT.CHECK);
        // Fills the remaining vertical space and aligns to the end, so the short box sits at the
        // bottom while the broken box sits at the top.
        chkShort.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, false, true));

        txtValue = new Label(this, SWT.BORDER | SWT.CENTER);
        txtValue.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 3, 1));

        // Seven labels are created, stepping by 50 from 250 °C down to -50 °C.
        lblTemperatures = new Label[7];
        for (int i = 0; i < lblTemperatures.length; i++) {
            int temperature = 250 - 50 * i;
            Label lblTemperature = new Label(cmpTemperatures, SWT.NONE);
            lblTemperature.setText(temperature + " \u00b0C");
            lblTemperatures[i] = lblTemperature;
        }
        rearrangeControls();

        setValue(0);

        sclTemperature.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Any scale reading falls between -500 and 2500, so setValue clears both check
                // boxes whenever the slider moves.
                setValue(2500 - sclTemperature.getSelection());
            }
        });

        chkBroke.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (chkBroke.getSelection()) {
                    // 8888 sets the broken flag and clears the short flag, so the two boxes never
                    // stay checked together. Unchecking keeps the old scale position, so the
                    // display falls back to the scale reading.
                    setValue(8888);
                } else {
                    updateValue();
                }
            }
        });

        chkShort.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (chkShort.getSelection()) {
                    // -8888 sets only the short flag, which unchecks the broken box.
                    setValue(-8888);
                } else {
                    updateValue();
                }
            }
        });

        cmpTemperatures.addListener(SWT.Resize, new Listener() {
            public void handleEvent(Event event) {
                rearrangeControls();
            }
        });
    }


    /**
     * Uses the same even spacing as in RelaisScale: labels run from y = 8 to 8 pixels above the
     * bottom, and each gap is recomputed from the space left.
     */
    void rearrangeControls() {
        Rectangle totalRect = cmpTemperatures.getBounds();

        Point labelSize = lblTemperatures[0].computeSize(-1, -1);

        int offset = 8;
        int totalWidth = totalRect.width;
        int totalHeight = totalRect.height - offset;

        int labelHeight = labelSize.y;
        int length = lblTemperatures.length;

        int y = offset;
        for (int i = 0; i < length; i++) {
            lblTemperatures[i].setBounds(0, y, totalWidth, labelHeight);
            if (length - i > 1) {
                y += (totalHeight - y - (length - i) * labelHeight) / (length - i - 1) + labelHeight;
            }
        }
    }

    public int getValue() {
        int value;
        // The broken box takes precedence if both are checked.
        if (chkBroke.getSelection()) {
            value = 8888;
        } else if (chkShort.getSelection()) {
            value = -8888;
        } else {
            value = 2500 - sclTemperature.getSelection();
        }
        return value;
    }

    public void setValue(int value) {
        // Above 2600 counts as broken and below -500 as shorted. In those cases the scale keeps
        // its position. For example, setValue(215) sets the selection to 2285 and shows "21.5 °C".
        boolean brokeFlag = value > 2600;
        boolean shortFlag = value < -500;
        if (!brokeFlag && !shortFlag ) {
            sclTemperature.setSelection(2500 - value);
        }
        chkBroke.setSelection(brokeFlag);
        chkShort.setSelection(shortFlag);
        updateValue();
    }

    void updateValue() {
        int value = getValue();
        // Values are in tenths of a degree, so 8888 is shown as "888.8 °C".
        txtValue.setText(format.format(value / 10.0) + " \u00b0C");
    }

    public String getText() {
        return lblTitle.getText();
    }

    public void setText(String text) {
        lblTitle.setText(text);
    }

}
