/*
 * A top-level window titled with the version that passes the command-line arguments on to
 * ContentPanel, so --network works here; closing the window exits the JVM.
 */
package de.elvirix.dl2discover;

import java.awt.BorderLayout;

import javax.swing.JFrame;

public class MainFrame extends JFrame {

	public MainFrame(String[] args) {
		// update title bar
		setTitle(Messages.getString("MainFrame.titleText") + " " + ContentPanel.VERSION); //$NON-NLS-1$ //$NON-NLS-2$

		// create user interface
		setSize(320, 240);
		setLocationRelativeTo(null);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		setLayout(new BorderLayout(4, 4));
		ContentPanel pnlContent = new ContentPanel(args);
		add(pnlContent, BorderLayout.CENTER);
	}

}
