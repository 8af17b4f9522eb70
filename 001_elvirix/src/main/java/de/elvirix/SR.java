/*
 * Looks up localized strings per class: ResourceBundles are loaded by class name with the class's
 * loader and cached in a shared table, falling back to the superclass's bundle and finally to an
 * empty bundle. For a nested class, a lookup first tries the key prefixed with the nested part of
 * the name in the enclosing class's bundle, then the plain key, then the superclass chain. A key
 * that is still missing becomes a marked placeholder plus a message on standard error. Hex and
 * padding helpers format values for display.
 */
package de.elvirix;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class SR
{
    public static final String NEWLINE = "\r\n";
    
    private static Hashtable resources = new Hashtable();

    /**
     * The cache also stores fallbacks, so a class without its own bundle maps to its superclass's
     * bundle, or to the empty bundle, and the search is not repeated. Classes with a null loader
     * use the system loader.
     */
    public static ResourceBundle getResources(Class cls)
    {
        ResourceBundle rb;
        if (resources.containsKey(cls))
        {
            rb = (ResourceBundle) resources.get(cls);
        }
        else
        {
            try
            {
                ClassLoader clsLoader = cls.getClassLoader();
                if (clsLoader == null)
                    clsLoader = ClassLoader.getSystemClassLoader();
                rb = ResourceBundle.getBundle(cls.getName(), Locale.getDefault(), clsLoader);
            }
            catch (MissingResourceException mre)
            {
                Class superCls = cls.getSuperclass();
                if (superCls != null)
                {
                    rb = getResources(superCls);
                }
                else
                {
                    rb = new EmptyResourceBundle();
                }
            }

            resources.put(cls, rb);
        }

        return rb;
    }

    /**
     * For the anonymous class Designer$1 and key miAdd.Text, it tries 1$miAdd.Text and then
     * miAdd.Text in Designer's bundle, then recurses on Designer's superclass with the plain key.
     * Only the first '$' splits the name, so A$B$C gets the prefix B$C. Returns null when nothing
     * matches.
     */
    static String getClassStringInternal(Class cls, String key)
    {
        String name = cls.getName();
        String prefix = null;
        int index = name.indexOf('$');
        // If the enclosing class cannot be loaded, the nested class itself is searched without a
        // prefix.
        if (index >= 0)
        {
            String superName = name.substring(0, index);
            try
            {
                cls = Class.forName(superName, true, cls.getClassLoader());
                prefix = name.substring(index+1);
            }
            catch (ClassNotFoundException cnfe)
            {
            }
        }

        String text = null;

        if (prefix != null)
        {
            try
            {
                text = getResources(cls).getString(prefix + '$' + key);
            }
            catch (MissingResourceException mre)
            {
            }
        }

        if (text == null)
        {
            try
            {
                text = getResources(cls).getString(key);
            }
            catch (MissingResourceException mre)
            {
            }
        }

        if (text == null)
        {
            Class superCls = cls.getSuperclass();
            if (superCls != null)
            {
                text = getClassStringInternal(superCls, key);
            }
        }

        return text;
    }

    /**
     * For example, key size with args {3, "px"} yields !size {3,px}!, and with null args it yields
     * !size!.
     */
    static String getMissingString(Class cls, String key, Object[] args)
    {
        String result = "!" + key;
        if (args != null)
        {
            result += " {";
            for (int i = 0; i < args.length; i++)
            {
                if (i > 0)
                    result += ",";
                result += args[i];
            }
            result += "}";
        }
        result += "!";
        System.err.println("Missing resource string for key: " + cls.getName() + ", " + key);
        return result;
    }

    public static String getClassString(Class cls, String key)
    {
        String result = getClassStringInternal(cls, key);
        if (result == null)
            result = getMissingString(cls, key, null);
        return result;
    }

    public static String getString(Object o, String key)
    {
        return getClassString(o.getClass(), key);
    }

    /**
     * MessageFormat fills {0}, {1} and so on in the found pattern; when the pattern is missing,
     * the placeholder lists the raw arguments instead.
     */
    public static String formatClassString(Class cls, String key, Object[] args)
    {
        String result;
        String pattern = getClassStringInternal(cls, key);
        if (pattern == null)
            result = getMissingString(cls, key, args);
        else
            result = MessageFormat.format(pattern, args);
        return result;
    }

    public static String formatString(Object o, String key, Object[] args)
    {
        return formatClassString(o.getClass(), key, args);
    }

    /**
     * Holds no entries, so getString on it throws MissingResourceException, which sends each
     * lookup on to its next fallback step.
     */
    private static class EmptyResourceBundle extends ResourceBundle
    {
        public Enumeration getKeys()
        {
            return null;
        }

        protected Object handleGetObject(String key)
        {
            return null;
        }
    }

    /**
     * Pads with leading zeros or keeps only the lowest digits: 0x1A5 with length 2 gives A5, and
     * 0xF with length 4 gives 000F. The prefix is added after trimming.
     */
    public static String toHexString(long val, int length, boolean prefix)
    {
        String result = Long.toHexString(val).toUpperCase(Locale.ENGLISH);
        while (result.length() < length)
            result = "0" + result;
        if (result.length() > length)
            result = result.substring(result.length() - length);
        if (prefix)
            result = "0x" + result;
        return result;
    }

    /**
     * A negative byte widens to a long such as FFFFFFFFFFFFFF80, and trimming to two digits leaves
     * 80, so each byte prints as exactly two digits; with prefix set, each byte gets its own 0x.
     */
    public static String toHexString(byte[] buffer, boolean prefix, boolean gap)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < buffer.length; i++)
        {
            if (gap && sb.length() > 0)
                sb.append(" ");
            sb.append(toHexString(buffer[i], 2, prefix));
        }

        return sb.toString();
    }

    /**
     * Input already at or over the length is returned unchanged.
     */
    public static String padLeft(String input, int length)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length-input.length(); i++)
        {
            sb.append(' ');
        }
        sb.append(input);
        return sb.toString();
}

    public static String padRight(String input, int length)
    {
        StringBuffer sb = new StringBuffer();
    	sb.append(input);
        for (int i = 0; i < length-input.length(); i++)
        {
            sb.append(' ');
        }
        return sb.toString();
}

}
