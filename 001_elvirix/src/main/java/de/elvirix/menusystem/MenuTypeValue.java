/*
 * Reads a type value: the string of any node for which compareName(node, null) holds becomes
 * valueText, and other nodes go to MenuNode.
 */
package de.elvirix.menusystem;

import de.elvirix.xml.XmlSerializerException;

import org.w3c.dom.Node;

public class MenuTypeValue
extends MenuNode
{
	
	String valueText;
	
	public MenuTypeValue(MenuNode parent)
	{
		super(parent);
	}
	
	protected void deserializeNode(Node node)
	throws XmlSerializerException
	{
		if (isNodeAvailable(node))
		{
			if (compareName(node,null))
			{
				this.valueText=getString(node);
			}
			else
			{
				super.deserializeNode(node);
			}
		}
	}
	
}
