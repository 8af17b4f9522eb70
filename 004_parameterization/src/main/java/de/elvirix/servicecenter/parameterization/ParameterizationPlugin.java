/*
 * Keeps the plugin object that the Eclipse runtime constructs in a static field, so that other
 * code can reach it through getInstance.
 */
package de.elvirix.servicecenter.parameterization;

import org.eclipse.core.runtime.Plugin;

public class ParameterizationPlugin extends Plugin {
	private static ParameterizationPlugin instance;
	

	/**
	 * Returns null until the constructor has run, and after that the most recently constructed
	 * instance.
	 */
	public static ParameterizationPlugin getInstance() {
		return instance;
	}

	private static void setInstance(ParameterizationPlugin _instance) {
		instance = _instance;
	}
	
	public ParameterizationPlugin() {
		super();
		setInstance(this);
	}
}
