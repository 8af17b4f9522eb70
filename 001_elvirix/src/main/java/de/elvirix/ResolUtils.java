/*
 * Error reporting helpers: report shows a message box and then calls log, which appends the
 * object, or a throwable's stack trace, to resol.log under the install location and echoes it to
 * standard error. newHandler creates an instance of a nested class, found by name through the
 * parent object's class hierarchy. The log file is resolved once, when the class loads. The first
 * log call after the class loads also writes a timestamped header listing all system properties.
 */
package de.elvirix;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class ResolUtils
{
    static boolean usedLogging;
    static File logFile;

    /**
     * If the install location cannot be resolved, logFile stays null; later log calls then fail to
     * open the file, swallow that failure, and still print to standard error.
     */
    static
    {
        try
        {
            logFile = getLogFileName();
        }
        catch (Throwable t)
        {
        }
    }

    public static File getLogFileName()
    {
        return new File(
                Platform.getInstallLocation().getURL().getFile(),
                "resol.log");
    }

    /**
     * Tries parentClass$name on the parent's class, then on each superclass, loading it with that
     * class's loader. The class found needs a public constructor whose only parameter is the class
     * that declares it, and the parent is passed to it. For example, a handler named Save on a
     * subclass of A is found as A$Save when the subclass declares none.
     */
    public static Object newHandler(Object parent, String name) throws Exception
    {
        Class parentClass = parent.getClass();

        Class handlerClass = null;

        // look for a nested class with the given name, walking up the class hierarchy
        while (parentClass != null)
        {
            String handlerName = parentClass.getName() + '$' + name;
            try
            {
                handlerClass = Class.forName(handlerName, true, parentClass.getClassLoader());
                break;
            }
            catch (ClassNotFoundException cnfe)
            {
            }
            parentClass = parentClass.getSuperclass();
        }

        if (handlerClass != null)
        {
            Constructor ctor = handlerClass.getConstructor(parentClass);
            return ctor.newInstance(parent);
        }
        // Reached when no class in the hierarchy declares a nested class of that name.
        throw new ClassNotFoundException(name);
    }

    public static void report(Object o, Shell parent, String prefix)
    {
        MessageBox box = new MessageBox(parent);
        String title = parent.getText();
        String message = prefix + "\r\n\r\n" + o.toString();
        box.setText(title);
        box.setMessage(message);
        box.open();
        log(o);
    }

    public static void log(Object o)
    {
        try
        {
            PrintWriter lw = new PrintWriter(new FileWriter(logFile, true));
            
            // The flag is set before anything is written, so the header appears only once per
            // class load even if writing it fails.
            if (!usedLogging)
            {
                usedLogging = true;
            	
                lw.write("==== " + new Date().toString() + " ========================================================" + "\r\n");

                Properties props = System.getProperties();
                for (Enumeration keys = props.keys(); keys.hasMoreElements();)
                {
                    Object key = keys.nextElement();
                    Object val = props.get(key);
                    lw.write(key + " = " + val + "\r\n");
                }

                lw.write("--------------------------------------------------------------------\r\n");
            }
            
            if (o instanceof Throwable)
            {
                Throwable t = (Throwable) o;
                t.printStackTrace(lw);
            }
            else
                lw.write(o.toString());

            lw.write("\r\n");
            lw.flush();
            lw.close();
        }
        catch (Exception ex)
        {
        }
        // Runs whether or not the file write succeeded.
        System.err.println(o);
        if (o instanceof Throwable)
        {
            Throwable t = (Throwable) o;
            t.printStackTrace();
        }
    }
}
