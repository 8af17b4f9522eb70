/*
 * A vertical percentage slider with a title, a column of tick labels from 100 % to 0 %, and a box
 * showing the current value. The value is stored inverted as 100 minus the scale selection, so the
 * top of the scale reads 100 %. setValue and getValue apply that inversion, and updateValue
 * refreshes the text. rearrangeControls spaces the tick labels whenever the label column is
 * resized.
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;

public class RelaisScale extends Composite {

    /**
     * Formats the value with one decimal place.
     */
    DecimalFormat format = new DecimalFormat("0.0");

    Label lblTitle;
    Scale sclRelaisSpeed;
    Composite cmpRelaisSpeeds;
    Label txtValue;
    Label[] lblRelaisSpeeds;

    public RelaisScale(Composite parent, int style) {
        super(parent, style);
        setLayout(new GridLayout(3, false));

        lblTitle = new Label(this, SWT.CENTER);
        lblTitle.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 3, 1));

        sclRelaisSpeed = new Scale(this, SWT.VERTICAL);
        sclRelaisSpeed.setMinimum(0);
        sclRelaisSpeed.setMaximum(100);
        sclRelaisSpeed.setPageIncrement(20);
        sclRelaisSpeed.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, true, 1, 2));

        // Reports the first tick label's size so the column is as wide as its labels. The null
        // check covers size requests that arrive before lblRelaisSpeeds is filled in.
        cmpRelaisSpeeds = new Composite(this, SWT.NONE) {
            @Override
            public Point computeSize(int wHint, int hHint, boolean changed) {
                if (lblRelaisSpeeds != null && lblRelaisSpeeds[0] != null) {
                    return lblRelaisSpeeds[0].computeSize(wHint, hHint, changed);
                }
                else {
                    return super.computeSize(wHint, hHint, changed);
                }
            }
        };
        cmpRelaisSpeeds.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, true, 1, 2));

        txtValue = new Label(this, SWT.BORDER | SWT.CENTER);
        txtValue.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 3, 1));

        // Six labels are created, stepping by 20: i = 0 gives 100 % and i = 5 gives 0 %.
        lblRelaisSpeeds = new Label[6];
        for (int i = 0; i < lblRelaisSpeeds.length; i++) {
            int temperature = 100 - 20 * i;
            Label lblRelaisSpeed = new Label(cmpRelaisSpeeds, SWT.NONE);
            lblRelaisSpeed.setText(temperature + " %");
            lblRelaisSpeeds[i] = lblRelaisSpeed;
        }
        // Places the labels once for the initial bounds; the Resize listener below repeats this
        // later.
        rearrangeControls();

        setValue(0);

        sclRelaisSpeed.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Converts the scale position back to a percentage, so a selection of 30 shows 70
                // %.
                setValue(100 - sclRelaisSpeed.getSelection());
            }
        });
        cmpRelaisSpeeds.addListener(SWT.Resize, new Listener() {
            public void handleEvent(Event event) {
                rearrangeControls();
            }
        });
    }


    /**
     * Spreads the labels from y = 8 down to the bottom minus 8. Each step splits the space that is
     * left evenly over the remaining gaps, which absorbs integer rounding. For example, a height
     * of 208 and label height of 20 give y values of 8, 42, 76, 110, 145 and 180, so the last
     * label ends at 200.
     */
    void rearrangeControls() {
        Rectangle totalRect = cmpRelaisSpeeds.getBounds();

        Point labelSize = lblRelaisSpeeds[0].computeSize(-1, -1);

        int offset = 8;
        int totalWidth = totalRect.width;
        int totalHeight = totalRect.height - offset;

        int labelHeight = labelSize.y;
        int length = lblRelaisSpeeds.length;

        int y = offset;
        for (int i = 0; i < length; i++) {
            lblRelaisSpeeds[i].setBounds(0, y, totalWidth, labelHeight);
            // The last label needs no gap after it, and skipping it also avoids dividing by zero.
            if (length - i > 1) {
                y += (totalHeight - y - (length - i) * labelHeight) / (length - i - 1) + labelHeight;
            }
        }
    }

    public int getValue() {
        return 100 - sclRelaisSpeed.getSelection();
    }

    public void setValue(int value) {
        sclRelaisSpeed.setSelection(100 - value);
        updateValue();
    }

    void updateValue() {
        int value = getValue();
        // Dividing by 1.0 makes the formatter add a decimal, so 40 becomes "40.0 %".
        txtValue.setText(format.format(value / 1.0) + " %");
    }

    public String getText() {
        return lblTitle.getText();
    }

    public void setText(String text) {
        lblTitle.setText(text);
    }

}
