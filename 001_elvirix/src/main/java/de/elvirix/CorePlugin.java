/*
 * Eclipse plug-in class: its constructor, run by the platform, stores the instance in a static
 * field that getInstance reads, and getUserDir turns the workspace instance location URL into a
 * local directory.
 */
package de.elvirix;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;

public class CorePlugin extends Plugin
{
    public static final String ID_PLUGIN = "de.elvirix.core";
    static CorePlugin instance;

    private static void setInstance(CorePlugin _instance)
    {
        instance = _instance;
    }

    public CorePlugin()
    {
        setInstance(this);
    }

    public static CorePlugin getInstance()
    {
        return instance;
    }

    public static File getUserDir()
    {
        return new File(Platform.getInstanceLocation().getURL().getFile());
    }
}
