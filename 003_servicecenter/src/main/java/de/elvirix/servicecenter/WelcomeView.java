package de.elvirix.servicecenter;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * This view is automatically opened if no project is opened.
 */
public class WelcomeView extends ViewPart {
	/** The ID of the view. */
	public static final String ID_VIEW = "de.elvirix.servicecenter.WelcomeView";
	
	/**
	 * This is a callback that will allow us to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
	}
}
