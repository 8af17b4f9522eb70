package de.elvirix.servicecenter;

import de.elvirix.ResolUtils;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.IProgressService;

/**
 * This class implements common functionality that the views need to interact with the application.
 */
public abstract class ServiceCenterView extends ViewPart {
	/** View-specific temporary state memento. */
	private IMemento stateMemento;
	/**
	 * Initializes this view into the application window.
	 * @param site the site of this view
	 * @param memento the initial view memento of this view 
	 */
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);
		stateMemento = memento;
		// Registers this view for project open and save events. The plug-in must already be
		// started, or getInstance() is null.
		ServiceCenterPlugin.getInstance().projectListeners.add(this);
	}
	/**
	 * Removes this view from the project listeners when it is closed.
	 */
	public void dispose() {
		ServiceCenterPlugin.getInstance().projectListeners.remove(this);
		super.dispose();
	}
	/**
	 * Encode a string before storing.
	 * @param s the string or null
	 * @return the encoded string
	 */
	protected String encodeString(String s) {
		// Identity by default. Subclasses may override this together with decodeString, which must
		// reverse it. Both are applied only through putMementoString and getMementoString.
		return s;
	}
	/**
	 * Decode a string after loading.
	 * @param s the string or null
	 * @return the decoded string
	 */
	protected String decodeString(String s) {
		return s;
	}
	/**
	 * Gets an optional string value from an IMemento.
	 * @param memento the IMemento or null
	 * @param key the key
	 * @param defValue the default value
	 * @return the decoded string or the specified default value
	 */
	protected String getMementoString(IMemento memento, String key, String defValue) {
		String result = null;
		if (memento != null) {
			result = decodeString(memento.getString(key));
		}
		// The default also applies when the key is absent or decoding yields null.
		if (result == null) {
			result = defValue;
		}
		return result;
	}
	/**
	 * Puts an encoded string into an IMemento.
	 * @param memento the IMemento
	 * @param key the key
	 * @param value the value
	 */
	protected void putMementoString(IMemento memento, String key, String value) {
		memento.putString(key, encodeString(value));
	}
	/**
	 * Gets an optional integer value from an IMemento.
	 * @param memento the IMemento or null
	 * @param key the key
	 * @param defValue the default value
	 * @return the value or the default value
	 */
	protected int getMementoInteger(IMemento memento, String key, int defValue) {
		Integer result = null;
		if (memento != null) {
			result = memento.getInteger(key);
		}
		if (result == null) {
			result = new Integer(defValue);
		}
		return result;
	}
	/**
	 * Puts an integer value into an IMemento.
	 * @param memento the IMemento
	 * @param key the key
	 * @param value the value
	 */
	protected void putMementoInteger(IMemento memento, String key, int value) {
		memento.putInteger(key, value);
	}

	/**
	 * Creates a child IMemento from an existing IMemento.
	 * @param memento the IMemento
	 * @param key the key
	 * @return the new child IMemento
	 */
	protected IMemento createMementoChild(IMemento memento, String key) {
		return memento.createChild(key);
	}

	/**
	 * Gets the first occurrence of a child in an IMemento.
	 * @param memento the IMemento or null
	 * @param key the key
	 * @return the child IMemento or null
	 */
	protected IMemento getMementoChild(IMemento memento, String key) {
		IMemento result = null;
		if (memento != null) {
			result = memento.getChild(key);
		}
		return result;
	}

	/**
	 * Gets all occurrences of a child in an IMemento.
	 * @param memento the IMemento or null
	 * @param key the key
	 * @return the list of IMemento's, empty if none were found
	 */
	protected IMemento[] getMementoChildren(IMemento memento, String key) {
		IMemento[] result = null;
		if (memento != null) {
			result = memento.getChildren(key);
		}
		// Callers may iterate the result without a null check.
		if (result == null) {
			result = new IMemento[0];
		}
		return result;
	}
	
	/**
	 * Restores the view state from the temporary state memento that was passed into init().
	 * This method must be called after the controls are created. 
	 */
	final protected void restoreState() {
		ServiceCenterPlugin plugin = ServiceCenterPlugin.getInstance();
		ServiceCenterProject project = plugin.project;
		// Fetching the section creates it in the project memento if it is missing.
		IMemento memento = plugin.getPluginMemento(project.memento, this);
		// View state is restored before project data, so project data overrides it where both set
		// the same control.
		restoreState(stateMemento);
		restoreProject(project, memento);
	}
	/**
	 * Restores the view state from the temporary state memento that was passed into init().
	 * @param memento the memento
	 */
	public void restoreState(IMemento memento) {
	}

	/**
	 * Saves the view state to the temporary state memento that will be passed into init().
	 * @param memento the memento
	 */
	public void saveState(IMemento memento) {
		super.saveState(memento);
	}
	/**
	 * Restores the project data.
	 * @param project - the project
	 * @param memento - the plug-in project memento
	 */
	public void restoreProject(ServiceCenterProject project, IMemento memento) {
	}
	/**
	 * Saves the project data.
	 * @param project the project
	 * @param memento the plug-in project memento
	 */
	public void saveProject(ServiceCenterProject project, IMemento memento) {
	}
	/**
	 * Runs a job
	 * @param background true to run the job without a progress dialog
	 * @param job the job
	 */
	public static void runJob(boolean background, Job job) {
		// INTERACTIVE priority runs the job ahead of normal background jobs.
		job.setPriority(Job.INTERACTIVE);
		if (!background) {
			IProgressService ps = PlatformUI.getWorkbench().getProgressService();
			// The dialog is attached before scheduling so it can show progress from the start.
			ps.showInDialog(null, job);
		}
		job.schedule();
	}
	/**
	 * Opens an error dialog with exception information.
	 * @param message the error message
	 * @param t the Exception, Error, or Throwable
	 */
	public void openExceptionDialog(String message, Throwable t) {
		Shell shell = getViewSite().getShell();
		// The status text is t.toString(), and the caller's message is shown as the dialog
		// headline.
		Status status = new Status(IStatus.ERROR, ServiceCenterPlugin.ID_PLUGIN, IStatus.OK, t.toString(), t);
		ErrorDialog.openError(shell, shell.getText(), message, status);
		ResolUtils.log(t);
		
		// After the dialog and the log, the exception is also passed to the application's
		// event-loop handler.
		ServiceCenterApplication.getInstance().eventLoopException(t);
	}
	/**
	 * Opens an error dialog with a simple error message.
	 * @param message the error message
	 */
	public void openErrorDialog(String message) {
		Shell shell = getViewSite().getShell();
		MessageBox box = new MessageBox(shell, SWT.ICON_ERROR);
		box.setMessage(message);
		box.open();
	}
	/**
	 * Opens an information dialog.
	 * @param message the information message
	 */
	public void openMessageDialog(String message) {
		Shell shell = getViewSite().getShell();
		MessageBox box = new MessageBox(shell, SWT.ICON_WARNING);
		box.setMessage(message);
		box.open();
	}
}
