/*
 * Holds the localized texts of a menu item in an XmlSerializerText and hands out per-language
 * strings. During instantiation each language's text gets its marker replaced with the instance
 * number. Only when some text actually changes is a new node created; otherwise the same node is
 * shared. getLocalizedTexts returns one string per emitting language, in the order of the language
 * indices set by MenuSystem.
 */
package de.elvirix.menusystem;

import de.elvirix.xml.XmlSerializerException;
import de.elvirix.xml.XmlSerializerText;

import org.w3c.dom.Node;

public class MenuText
extends MenuNode
{
	
	XmlSerializerText text;
	
	public MenuText(MenuNode parent)
	{
		super(parent);
		text=new XmlSerializerText(parent);
	}
	
	protected void deserializeNode(Node node)
	throws XmlSerializerException
	{
		if (isNodeAvailable(node))
		{
			text.deserializeNode(node);
		}
	}
	
	protected MenuNode instantiateNode(MenuNode newParent, int nr, int index)
	throws MenuSystemException
	{
		XmlSerializerText newText=new XmlSerializerText(newParent);
		
		boolean needsInstantiation=false;
		XmlSerializerText.Text[] xmlTexts=text.getTexts();
		for (int i=0;i<xmlTexts.length;i++)
		{
			XmlSerializerText.Text xmlText=xmlTexts[i];
			String lang=xmlText.getLang();
			String original=xmlText.getText();
			String replaced=replaceMarker(original,nr);
			// The null check keeps a missing text from counting as changed.
			if (original!=null && !original.equals(replaced))
			{
				needsInstantiation=true;
			}
			newText.addText(lang,replaced);
		}
		
		MenuText node;
		if (needsInstantiation)
		{
			node=(MenuText)super.instantiateNode(newParent, nr, index);
			node.text=newText;
		}
		else
		{
			// Without any marker the original node is reused and the copy built above is dropped.
			node=this;
		}
		return node;
	}
	
	public String getLocalizedText(MenuLanguage language)
	{
		String result;
		if (language!=null)
		{
			result=text.getLocalizedText(language.id);
		}
		else
		{
			// With no language, the text's default localization is returned.
			result=text.getLocalizedText();
		}
		return result;
	}
	
	public String[] getLocalizedTexts()
	{
		MenuLanguage[] langs=getMenuSystem().getEmittingLanguages();
		String[] result=new String[langs.length];
		for (int i=0;i<langs.length;i++)
		{
			MenuLanguage lang=langs[i];
			String text=getLocalizedText(lang);
			result[i]=text;
		}
		return result;
	}
	
	public void addText(String lang, String text)
	{
		this.text.addText(lang,text);
	}
	
}
