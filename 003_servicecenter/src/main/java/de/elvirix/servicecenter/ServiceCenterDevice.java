/*
 * Abstract device description that subclasses fill in: identifying strings, a support check by
 * plugin id, a menu system and a firmware image.
 */
package de.elvirix.servicecenter;

import de.elvirix.menusystem.MenuSystem;
import de.elvirix.protocols.HexImage;

public abstract class ServiceCenterDevice {
	public static final String VENDOR_RESOL = "RESOL";

	public abstract String getId();
	public abstract String getVendor();
	public abstract String getName();
	public abstract String getFamily();

	public abstract boolean supportsPlugin(String pluginId);

	public abstract MenuSystem getMenuSystem();

	public abstract HexImage getFirmwareImage();

	public abstract String getRptDeviceId();

}
