/*
 * Routes the File menu's project actions to the shared application object, passing along the
 * workbench window saved when the delegate is initialized.
 */
package de.elvirix.servicecenter;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * The File menu's project entries: the action id (newProject, openProject, saveProject,
 * saveProjectAs) names the ServiceCenterApplication method that runs.
 */
public class ProjectActionDelegate implements IWorkbenchWindowActionDelegate {

	/**
	 * Set by init and handed on by run, so it is still null if run is called before init.
	 */
	private IWorkbenchWindow window;

	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	public void run(IAction action) {
		ServiceCenterApplication application = ServiceCenterApplication.getInstance();
		// Matching by suffix ignores the id's prefix; an id that ends in none of the four names
		// does nothing.
		String id = action.getId();
		if (id.endsWith(".newProject")) {
			application.newProject(window);
		} else if (id.endsWith(".openProject")) {
			application.openProject(window);
		} else if (id.endsWith(".saveProjectAs")) {
			application.saveProjectAs(window);
		} else if (id.endsWith(".saveProject")) {
			application.saveProject(window);
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void dispose() {
	}
}
