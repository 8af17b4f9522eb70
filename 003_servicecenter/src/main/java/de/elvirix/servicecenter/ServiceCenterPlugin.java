package de.elvirix.servicecenter;

import de.elvirix.ResolUtils;
import de.elvirix.menusystem.MenuSystem;
import de.elvirix.protocols.HexImage;
import de.elvirix.protocols.vbus.VBusSpecification;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.internal.UIPlugin;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * This class implements the plug-in. It registers itself to the Platform and creates the
 * configured plug-in extensions.
 */
public class ServiceCenterPlugin extends AbstractUIPlugin {
	/** The plug-in ID. */
	public static final String ID_PLUGIN = "de.elvirix.servicecenter";
	/** The singleton instance. */
	private static ServiceCenterPlugin instance;
	/** The currently opened project. */
	ServiceCenterProject project;
	/** List of views that are needed to be called if the project gets opened or saved. */
	ArrayList<ServiceCenterView> projectListeners;
	/** The configured XML tag for an extension element. */
	final static String TAG_ID = "id";
	/** The configured XML tag for an extension element. */
	final static String TAG_PLUGIN = "plugin";
	/** The configured XML tag for an extension element. */
	final static String TAG_DEVICE = "device";
	/** All registered plug-ins that this application provides. */
	Plugin[] plugins;
	/** All registered devices. */
	Device[] devices;
	/** The VBus specification used to decode packets. */
	VBusSpecification vbusSpecification;
	
	/**
	 * Sets the current instance.
	 * @param _instance the new instance
	 */
	private static void setInstance(ServiceCenterPlugin _instance) {
		instance = _instance;
	}
	/**
	 * Gets the current instance.
	 * @return the current instance
	 */
	public static ServiceCenterPlugin getInstance() {
		return instance;
	}
	
	/**
	 * Returns an image descriptor for the image file at the given plug-in relative path.
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor imageDescriptorFromPlugin(String path) {
		return UIPlugin.imageDescriptorFromPlugin(ID_PLUGIN, path);
	}
	
	/**
	 * Gets the currently opened project.
	 * @return the currently opened project
	 */
	public ServiceCenterProject getProject() {
		return project;
	}
	
	/**
	 * Creates the memento from a given file.
	 * @param fileName the file name or null to create an empty memento
	 * @return the memento
	 */
	IMemento createMemento(String fileName) {
		// A file that cannot be opened is logged and null is returned. A null file name yields an
		// empty <serviceCenterProject/> root instead, which new and saved projects start from.
		Reader reader = null;
		if (fileName != null) {
			try {
				reader = new FileReader(fileName);
			} catch (IOException ex) {
				ResolUtils.log(ex);
			}
		} else {
			reader = new StringReader("<?xml version=\"1.0\" ?><serviceCenterProject />");
		}

		XMLMemento memento = null;
		if (reader != null) {
			try {
				memento = XMLMemento.createReadRoot(reader);
			} catch (WorkbenchException ex) {
				ResolUtils.log(ex);
			} finally {
				try {
					reader.close();
				} catch (IOException ex) {
					ResolUtils.log(ex);
				}
			}
		}
		return memento;
	}
	
	/**
	 * Gets a memento for a custom view from a given project memento.
	 * @param memento the project memento
	 * @param view the custom view
	 * @return the memento for the custom view
	 */
	IMemento getPluginMemento(IMemento memento, ServiceCenterView view) {
		// Sections are keyed by the view's fully qualified class name, so renaming or moving a
		// view class orphans its saved section.
		String pluginId = view.getClass().getName();
		return getPluginMemento(memento, pluginId);
	}
	/**
	 * Gets a memento for a custom view from a given project memento.
	 * @param memento the project memento
	 * @param pluginId the plug-in ID
	 * @return the memento for the custom view
	 */
	IMemento getPluginMemento(IMemento memento, String pluginId) {
		IMemento result = null;
		IMemento[] children = memento.getChildren(TAG_PLUGIN);
		for (int i = 0; i < children.length; i++) {
			IMemento child = children[i];
			// Only the first child with a matching id is used; later duplicates are ignored.
			if (pluginId.equals(child.getString(TAG_ID)) && result == null) {
				result = child;
			}
		}
		// Lookup has a side effect: a missing section is created and tagged in the given memento,
		// so callers always get a writable child.
		if (result == null) {
			result = memento.createChild(TAG_PLUGIN);
			result.putString(TAG_ID, pluginId);
		}
		return result;
	}
	
	/**
	 * Creates a new project.
	 * @param device the device or null
	 */
	void newProject(ServiceCenterDevice device) {
		project = new ServiceCenterProject();
		project.device = device;
		project.memento = createMemento(null);
		// The memento comes from a fixed string, but the null check keeps a failed parse from
		// stopping the notification.
		if (project.memento != null && device != null) {
			project.memento.putString(TAG_DEVICE, device.getId());
		}
		project.fileName = null;
		// Listeners are told about the new project even when it has no device.
		notifyRestoreProject(project.memento);
	}
	/**
	 * Opens the project from a file.
	 * @param fileName the file name
	 */
	void restoreProject(String fileName) {
		project = new ServiceCenterProject();
		project.fileName = fileName;
		project.memento = createMemento(fileName);
		if (project.memento != null) {
			String deviceId = project.memento.getString(TAG_DEVICE);
			if (deviceId != null) {
				// No break, so the last device with a matching id wins. An unknown or absent id
				// leaves project.device null.
				for (int i = 0; i < devices.length; i++) {
					Device device = devices[i];
					if (deviceId.equals(device.getId())) {
						project.device = device.getDevice();
					}
				}
			}
		}
		notifyRestoreProject(project.memento);
	}
	/**
	 * Saves the project into a file.
	 * @param fileName the file name
	 */
	void saveProject(String fileName) {
		// Saving builds a fresh memento rather than writing project.memento. project.memento is
		// left as it was when the project was opened or created.
		IMemento memento = createMemento(null);
		if (memento != null) {
			project.fileName = fileName;
			if (project.device != null) {
				memento.putString(TAG_DEVICE, project.device.getId());
			}
			// Registered views write their sections first, so the copy loop below skips their ids
			// and keeps only sections of views not present now.
			notifySaveProject(memento);
			
			// A project whose file could not be read has no memento and so no sections to keep.
			IMemento[] sourceChildren = (project.memento != null) ? project.memento.getChildren(TAG_PLUGIN) : new IMemento[0];
			IMemento[] destinationChildren = memento.getChildren(TAG_PLUGIN);

			for (int i = 0; i < sourceChildren.length; i++) {
				IMemento sourceChild = sourceChildren[i];
				String sourceId = sourceChild.getString(TAG_ID);
				// Sections without an id are dropped on save.
				if (sourceId != null) {
					boolean found = false;
					for (int j = 0; j < destinationChildren.length; j++) {
						IMemento destinationChild = destinationChildren[j];
						String destinationId = destinationChild.getString(TAG_ID);
						if (sourceId.equals(destinationId)) {
							found = true;
						}
					}
					if (!found) {
						/*
						 * Re-add any unknown views to the memento, e.g. if the user works with
						 * different plug-in configurations.
						 */
						IMemento child = memento.createChild(TAG_PLUGIN);
						// putMemento copies the source section's attributes and children into the
						// new child.
						child.putMemento(sourceChild);
					}
				}
			}
			// The cast holds because createMemento only builds XMLMemento instances.
			// try-with-resources closes the writer even if saving fails.
			try (FileWriter writer = new FileWriter(fileName)) {
				((XMLMemento)memento).save(writer);
			} catch (IOException ex) {
				ResolUtils.log(ex);
			}
		}
	}
	/**
	 * Fires the saving event to all interested views.
	 * @param parent the parent memento
	 */
	void notifySaveProject(IMemento parent) {
		// Each view is guarded separately, so one failing view is logged and the rest are still
		// notified.
		for (int i = 0; i < projectListeners.size(); i++) {
			ServiceCenterView view = projectListeners.get(i);
			try {
				IMemento memento = getPluginMemento(parent, view);
				view.saveProject(project, memento);
			} catch (Exception ex) {
				ResolUtils.log(ex);
			}
		}
	}
	/**
	 * Fires the opening event to all interested views.
	 * @param parent the parent memento
	 */
	void notifyRestoreProject(IMemento parent) {
		for (int i = 0; i < projectListeners.size(); i++) {
			ServiceCenterView view = projectListeners.get(i);
			try {
				IMemento memento = getPluginMemento(parent, view);
				view.restoreProject(project, memento);
			} catch (Exception ex) {
				ResolUtils.log(ex);
			}
		}
	}
	
	/**
	 * This class holds the data of the &lt;plugin&gt; extension point.
	 */
	public class Plugin {
		/** The configuration element from Eclipse. */
		IConfigurationElement element;
		/**
		 * Instantiates a new plug-in.
		 * @param element the configuration element from Eclipse
		 */
		public Plugin(IConfigurationElement element) {
			this.element = element;
		}
		/**
		 * Gets the ID of the plug-in.
		 * @return the ID of the plug-in
		 */
		public String getId() {
			return element.getAttribute(TAG_ID);
		}
		/**
		 * Gets the ID of the view that is associated with this plug-in.
		 * @return the ID of the view that is associated with this plug-in
		 */
		public String getViewId() {
			return element.getAttribute("view");
		}
	}
	
	/**
	 * This class holds the data of the &lt;device&gt; extension point.
	 */
	public class Device {
		/** The configuration element from Eclipse. */
		IConfigurationElement element;
		/** The ID of this device. */
		String id;
		/** The device class. */
		ServiceCenterDevice device;
		/**
		 * Instantiates a new device.
		 * @param element the configuration element from Eclipse
		 */
		public Device(IConfigurationElement element) {
			this.element = element;
			id = element.getAttribute(TAG_ID);

			String className = element.getAttribute("class");
			if (className != null) {
				try {
					// A failed instantiation is logged and falls through to the generic device
					// below.
					device = (ServiceCenterDevice)element.createExecutableExtension("class");
				} catch (CoreException ex) {
					ResolUtils.log(ex);
					device = null;
				}
			}
			/*
			 * The device provider defined no custom device class
			 * Create a simple device that provides the resources from the provider plug-in.
			 */
			if (device == null) {
				// Resource paths of the generic device are resolved against the bundle that
				// declared the extension, not this plug-in.
				device = (new ServiceCenterDevice() {
					Bundle plugin;
					String id;
					String vendor;
					String name;
					String family;
					String supportsPlugins;
					String menuSystemFileName;
					String menuSystemDefines;
					String firmwareImageFileName;
					MenuSystem menuSystem;
					HexImage firmwareImage;
					String rptDeviceId;
					
					ServiceCenterDevice initialize(IConfigurationElement element) {
						this.id = element.getAttribute(TAG_ID);
						this.vendor = element.getAttribute("vendor");
						this.name = element.getAttribute("name");
						this.family = element.getAttribute("family");
						this.supportsPlugins = element.getAttribute("supportsPlugins");
						this.menuSystemFileName = element.getAttribute("menuSystem");
						this.menuSystemDefines = element.getAttribute("menuSystemDefines");
						this.firmwareImageFileName = element.getAttribute("firmwareImage");
						this.rptDeviceId = element.getAttribute("rptDeviceId");
						String id = element.getDeclaringExtension().getNamespace();
						this.plugin = Platform.getBundle(id);
						return this;
					}
					public String getId() {
						return id;
					}
					public String getFamily() {
						return family;
					}
					public String getName() {
						return name;
					}
					public String getVendor() {
						return vendor;
					}
					public boolean supportsPlugin(String pluginId) {
						// Entries must match exactly with no trimming, e.g. "a,b" matches "b" but
						// "a, b" does not.
						String[] parts = supportsPlugins.split(",");
						boolean result = false;
						for (int i = 0; i < parts.length; i++) {
							if (parts[i].equals(pluginId)) {
								result = true;
							}
						}
						return result;
					}
					public MenuSystem getMenuSystem() {
						// Loaded lazily and cached. After a failure the field stays null, so the
						// next call tries again.
						if (menuSystem == null && menuSystemFileName != null) {
							try {
								URL url = Platform.find(plugin, new Path(menuSystemFileName));
								url = Platform.resolve(url);
								MenuSystem ms = new MenuSystem();
								// Defines must be set before deserializing so the document is read
								// with them.
								if (menuSystemDefines != null) {
									ms.setDefines(menuSystemDefines);
								}
								InputStream is = url.openStream();
								try {
									ms.deserializeDocument(is);
								} finally {
									is.close();
								}
								menuSystem = ms;
							} catch(Exception ex) {
								ResolUtils.log(ex);
							}
						}
						return menuSystem;
					}
					public HexImage getFirmwareImage() {
						// Same lazy, retry-on-failure caching as the menu system.
						if (firmwareImage == null && firmwareImageFileName != null) {
							try {
								URL url = Platform.find(plugin, new Path(firmwareImageFileName));
								url = Platform.resolve(url);
								InputStream is = url.openStream();
								HexImage image = HexImage.fromStream(is);
								is.close();
								firmwareImage = image;
							} catch(Exception ex) {
								ResolUtils.log(ex);
							}
						}
						return firmwareImage;
					}
					public String getRptDeviceId() {
						return rptDeviceId;
					}
				}).initialize(element);
			}
		}
		/**
		 * Gets the ID of the device.
		 * @return the ID of the device
		 */
		public String getId() {
			// Reads the attribute on every call, while getDeviceById compares the id cached in the
			// constructor.
			return element.getAttribute(TAG_ID);
		}
		/**
		 * Gets the device object to retrieve resources from the plug-in.
		 * @return the device object to retrieve resources from the plug-in
		 */
		public ServiceCenterDevice getDevice() {
			return device;
		}
	}

	/**
	 * Starts this plug-in.
	 * @param context the bundle context
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The instance must be set before any view's init() runs, since views register through
		// getInstance().
		setInstance(this);
		// The listener list must exist before newProject(), which iterates it. newProject() leaves
		// the project non-null from startup on.
		projectListeners = new ArrayList<ServiceCenterView>();
		newProject(null);
		
		/*
		 * Read the &lt;plugin&gt; extension point data from Eclipse.
		 */
		ArrayList list = new ArrayList();
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IConfigurationElement[] elements = registry.getExtensionPoint("de.elvirix.servicecenter.plugins").getConfigurationElements();
		for (int i = 0; i < elements.length; i++) {
			list.add(new Plugin(elements[i]));
		}
		plugins = new Plugin[list.size()];
		list.toArray(plugins);
		// The same list is reused to collect devices.
		list.clear();

		/*
		 * Read the &lt;device&gt; extension point data from Eclipse.
		 */
		elements = registry.getExtensionPoint("de.elvirix.servicecenter.devices").getConfigurationElements();
		// Two passes put RESOL-provided devices first while adding each element once. Phase 0:
		// RESOL gives count 1 and is added, others give 0. Phase 1: others give 1 and are added,
		// RESOL gives 2 and is skipped.
		for (int phase = 0; phase < 2; phase++) {
			for (int i = 0; i < elements.length; i++) {
				IConfigurationElement element = elements[i];

				String plugin = element.getDeclaringExtension().getNamespace();
				int count = 0;
				if (plugin.equals("de.elvirix.servicecenter.devices.resol")) {
					count++; // process RESOL as first
				}
				if (phase != 0) {
					count++; // add the providers
				}
				if (count == 1) {
					list.add(new Device(element));
				}
			}
		}
		devices = new Device[list.size()];
		list.toArray(devices);

		/*
		 * Load the VBus specification.
		 */
		vbusSpecification = VBusSpecification.loadDefault();
	}
	
	/**
	 * Gets the VBUS specification that is used by this application.
	 * @return the VBUS specification that is used by this application
	 */
	public VBusSpecification getVBusSpecification() {
		return vbusSpecification;
	}
	
	/**
	 * Gets the device with the given ID.
	 * @param id the ID of the device
	 * @return the device or null if no device with that ID was found
	 */
	public ServiceCenterDevice getDeviceById(String id) {
		for (int i = 0; i < devices.length; i++) {
			Device device = devices[i];
			// First device with a matching cached id wins.
			if (device.id.equals(id)) {
				return device.getDevice();
			}
		}
		return null;
	}
	
	/**
	 * Stops this plug-in.
	 * @param context the bundle context
	 */
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
	}
}
