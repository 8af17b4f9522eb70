/*
 * An applet that fills itself with a ContentPanel built without arguments, so discovery runs
 * without a network address.
 */
package de.elvirix.dl2discover;

import java.awt.BorderLayout;

import javax.swing.JApplet;

public class MainApplet extends JApplet {

	public MainApplet() {
		setSize(320, 240);

		setLayout(new BorderLayout(4, 4));
		ContentPanel pnlContent = new ContentPanel(new String[0]);
		add(pnlContent, BorderLayout.CENTER);
	}

}
