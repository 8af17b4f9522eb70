/*
 * Parses one value of a type together with its display text. The value element gives the raw
 * string, and text elements, bare or inside a texts wrapper, are all fed into the single MenuText.
 * In processNode the parent, which must be a MenuType, parses the raw string into a double;
 * without a value element, value stays 0.0.
 */
package de.elvirix.menusystem;

import de.elvirix.xml.XmlSerializerException;

import org.w3c.dom.Node;

public class MenuTypeValueText
extends MenuNode
{
	
	String valueText;
	MenuText text=new MenuText(this);
	double value;
	
	public MenuTypeValueText(MenuNode parent)
	{
		super(parent);
	}
	
	protected void deserializeNode(Node node)
	throws XmlSerializerException
	{
		if (isNodeAvailable(node))
		{
			if (compareName(node,"value"))
			{
				this.valueText=getString(node);
			}
			else if (compareName(node,"menuTexts") || compareName(node,"texts"))
			{
				deserializeChildNodes(node);
			}
			else if (compareName(node,"menuText") || compareName(node,"text"))
			{
				text.deserializeNode(node);
			}
			else
			{
				super.deserializeNode(node);
			}
		}
	}
	
	protected void processNode()
	throws MenuSystemException
	{
		super.processNode();
		MenuType type=(MenuType)getParent();
		if (valueText!=null)
		{
			value=type.parseValue(valueText);
		}
	}
	
	public MenuText getText()
	{
		return text;
	}
	
	public double getValue()
	{
		return value;
	}
	
	public String getValueText()
	{
		return valueText;
	}
	
}
