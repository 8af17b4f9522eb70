package de.elvirix.servicecenter;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The application's perspective: the welcome view and the views of the plug-ins in one folder,
 * each also offered in Window &gt; View.
 */
public class ServiceCenterPerspective implements IPerspectiveFactory {

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		IFolderLayout folder = layout.createFolder("views", IPageLayout.LEFT, 1.0f, layout.getEditorArea());
		folder.addView(WelcomeView.ID_VIEW);
		layout.addShowViewShortcut(WelcomeView.ID_VIEW);
		for (ServiceCenterPlugin.Plugin plugin : ServiceCenterPlugin.getInstance().plugins) {
			folder.addView(plugin.getViewId());
			layout.addShowViewShortcut(plugin.getViewId());
		}
	}
}
