/*
 * Eclipse plugin class that registers itself as the shared instance when constructed. It wraps
 * every contribution to its vbusLoggingScript extension point in a ScriptInfo, which reads the id
 * and name attributes and creates script objects on demand.
 */
package de.elvirix.servicecenter.vbuslogging;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;

public class VBusLoggingPlugin extends Plugin {
	
	/**
	 * Stays null until the platform constructs the plugin.
	 */
	private static VBusLoggingPlugin instance;
	
	private VBusLoggingPlugin.ScriptInfo[] scripts;

	public VBusLoggingPlugin() {
		setInstance(this);
		
		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
		String pluginId = "de.elvirix.servicecenter.vbuslogging";
		String pointId = "vbusLoggingScript";
		// The full point id is the plugin id plus ".vbusLoggingScript".
		IConfigurationElement[] elems = extensionRegistry.getExtensionPoint(pluginId + "." + pointId).getConfigurationElements();
		// The list is captured once, so contributions that appear later are not seen.
		scripts = new VBusLoggingPlugin.ScriptInfo[elems.length];
		for (int i = 0; i < elems.length; i++) {
			scripts[i] = new ScriptInfo(elems[i]);
		}
	}

	public static VBusLoggingPlugin getInstance() {
		return instance;
	}

	private static void setInstance(VBusLoggingPlugin instance) {
		VBusLoggingPlugin.instance = instance;
	}
	
	public VBusLoggingPlugin.ScriptInfo[] getVBusLoggingScripts() {
		// Returns the internal array itself, so callers share it.
		return scripts;
	}
	
	public class ScriptInfo {
		IConfigurationElement element;
		
		public ScriptInfo(IConfigurationElement element) {
			this.element = element;
		}
		
		public String getId() {
			return element.getAttribute("id");
		}
		
		public String getName() {
			return element.getAttribute("name");
		}
		
		public VBusLoggingScript newScript() throws CoreException {
			// Creates a new object from the "class" attribute on every call; a class that does not
			// implement VBusLoggingScript causes a ClassCastException.
			return (VBusLoggingScript)element.createExecutableExtension("class");
		}
	}
	
}
