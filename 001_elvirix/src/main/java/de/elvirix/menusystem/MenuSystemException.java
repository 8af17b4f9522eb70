/*
 * Signals menu-system errors, passing node, cause, message key and arguments on to
 * XmlSerializerException.
 */
package de.elvirix.menusystem;

import de.elvirix.xml.XmlSerializerException;

public class MenuSystemException
extends XmlSerializerException
{
	
	public MenuSystemException(MenuNode node, Throwable t, String key, Object[] args)
	{
		super(MenuSystemException.class,node,null,t,key,args);
	}
	
}
