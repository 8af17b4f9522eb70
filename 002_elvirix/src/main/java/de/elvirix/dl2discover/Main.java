package de.elvirix.dl2discover;

/**
 * Starts dl2discover: shows the main frame with the command line arguments.
 */
public class Main {

	public static void main(String[] args) {
		new MainFrame(args).setVisible(true);
	}
}
