package de.elvirix.servicecenter;

import org.eclipse.ui.IMemento;

/**
 * This class holds the complete data of the currently opened project.
 */
public class ServiceCenterProject {
	/** The device that is associated with this project. */
	ServiceCenterDevice device;
	/** Each plug-in can store its data here. */
	IMemento memento;
	/** The file name or null if the project is new. */
	String fileName;
	
	/**
	 * Gets the current device.
	 * @return the current device
	 */
	public ServiceCenterDevice getDevice() {
		return device;
	}
	/**
	 * Gets the file name of this project.
	 * @return the file name of this project or null
	 */
	public String getFileName() {
		// Null for a new project until saveProject() or restoreProject() sets a file name.
		return fileName;
	}
}
