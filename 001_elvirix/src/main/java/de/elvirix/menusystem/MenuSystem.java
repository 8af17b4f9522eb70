/*
 * Loads a menu description from XML and turns it into the indexed, sorted tables that callers
 * read: global symbols, languages, types, values and menus. deserializeNode sorts each parsed
 * element into one of five raw lists. deserializeDocument then picks the platform handler, expands
 * and processes each list in a fixed order (symbols, languages, types, values, menus) and assigns
 * indices, so the getters only hold data after it has run. The nested platform handlers supply
 * display widths and unit and fraction settings, and map characters to platform codes or symbol
 * objects. MenuSystem forwards its platform queries and symbol resolution to the chosen handler.
 */
package de.elvirix.menusystem;

import de.elvirix.xml.XmlSerializerException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Node;

public class MenuSystem
extends MenuNode
{
	
	String defines;
	String emittingLanguageIds;
	String platform;
	PlatformHandler platformHandler;
	
	/**
	 * Raw lists filled by deserializeNode in document order; deserializeDocument replaces each one
	 * with the result of expandList before processing it.
	 */
	protected ArrayList symbols = new ArrayList();
	protected ArrayList languages = new ArrayList();
	protected ArrayList types = new ArrayList();
	protected ArrayList values = new ArrayList();
	protected ArrayList menus = new ArrayList();
	
	/**
	 * Languages that menu text is emitted for; deserializeDocument sets it either to the languages
	 * named in emittingLanguageIds or to the languages list itself.
	 */
	protected ArrayList emittingLanguages;
	protected int nextMaskId;
	protected Hashtable masks = new Hashtable();
	/**
	 * The lookup arrays below are null until deserializeDocument builds them; the three value
	 * arrays hold the same MenuValue objects in different orders, since clone copies only the
	 * array.
	 */
	protected MenuValue[] valuesByIndex;
	protected MenuValue[] valuesByBitSize;
	protected MenuValue[] valuesByPriority;
	protected MenuMenu[] menusByIndex;
	/**
	 * Defining symbols of data-carrying built-in symbols, without duplicates; a built-in symbol's
	 * index points into this array.
	 */
	protected MenuSymbol[] globalSymbols;

	public MenuSystem()
	{
		// The system is the root node, so it has no parent.
		super(null);
	}

	public String getDefines()
	{
		return defines;
	}
	public void setDefines(String defines)
	{
		this.defines=defines;
	}
	
	public String getEmittingLanguageIds()
	{
		return emittingLanguageIds;
	}
	public void setEmittingLanguageIds(String emittingLanguageIds)
	{
		this.emittingLanguageIds=emittingLanguageIds;
	}
	
	public String getPlatform()
	{
		return platform;
	}
	public void setPlatform(String platform)
	{
		this.platform=platform;
	}
	
	public void deserializeDocument(String fileName)
	throws XmlSerializerException
	{
		super.deserializeDocument(fileName);
	}
	
	public void deserializeDocument(InputStream is)
	throws XmlSerializerException
	{
		super.deserializeDocument(is);
		
		// check/setup platform
		if (platform!=null)
		{
			// A platform named in the XML overrides one set with setPlatform, because parsing
			// happens in the call above.
			platformHandler=(PlatformHandler)getNodeHandler(platform);
		}
		if (platformHandler==null)
		{
			reportError(this,null,"errMissingPlatformHandler",null);
		}
		
		// process global symbols
		symbols=expandList(symbols);
		// The list also holds built-ins appended by a handler constructor such as DeltaSolM's, so
		// they are processed together with the symbols from the document.
		processList(symbols);
		// collect the data-defining symbols of built-in symbols into a global list
		// and point each built-in symbol at its position in that list
		ArrayList globalSymbolList=new ArrayList();
		for (int i=0;i<symbols.size();i++)
		{
			MenuSymbol s=(MenuSymbol)symbols.get(i);
			MenuSymbol defSymbol=s.getDefiningSymbol();
			// Built-ins whose defining symbol has no data keep the code given to addBuiltInSymbol
			// as their index.
			if (s.isBuiltIn && defSymbol!=null && defSymbol.data!=null)
			{
				// Built-ins that share a defining symbol share one slot: the first adds it at
				// index 0 and marks it in use, and the second finds it and also gets 0; this
				// overwrites the index set in addBuiltInSymbol.
				int index=globalSymbolList.indexOf(defSymbol);
				if (index<0)
				{
					index=globalSymbolList.size();
					globalSymbolList.add(defSymbol);
					defSymbol.inUse=true;
				}
				s.index=index;
			}
		}
		globalSymbols=(MenuSymbol[])globalSymbolList.toArray(new MenuSymbol[globalSymbolList.size()]);
		
		// prepare language list
		languages=expandList(languages);
		// Languages must be processed before the emitting list below looks them up by id.
		processList(languages);
		
		// prepare list of languages, for which menu items are emitted.
		if (emittingLanguageIds!=null)
		{
			// Ids are split on commas without trimming, so each piece, spaces included, must match
			// a language id exactly; an unknown id is reported and not added.
			String[] langs=emittingLanguageIds.split(",");
			emittingLanguages=new ArrayList();
			for (int i=0;i<langs.length;i++)
			{
				String lang=langs[i];
				MenuLanguage emittingLanguage=getLanguageById(lang);
				if (emittingLanguage!=null)
				{
					emittingLanguages.add(emittingLanguage);
				}
				else
				{
					reportError(this,null,"errUnknownEmittingLanguage",new Object[] { lang });
				}
			}
		}
		else
		{
			// With no id list every language is emitted, and both fields refer to the same list.
			emittingLanguages=languages;
		}
		for (int i=0;i<emittingLanguages.size();i++)
		{
			MenuLanguage language=(MenuLanguage)emittingLanguages.get(i);
			// A language's index is its position among the emitting languages, which matches the
			// array order of getLocalizedTexts; languages left out keep whatever index they had.
			language.index=i;
		}
		
		// process types
		types=expandList(types);
		processList(types);
		
		// process values
		values=expandList(values);
		processList(values);
		
		// sort all values by index
		valuesByIndex=(MenuValue[])values.toArray(new MenuValue[values.size()]);
		MenuNode.sortByIndex(valuesByIndex);
		
		// create a copy of sorted values by bit size
		valuesByBitSize=valuesByIndex.clone();
		// Copies are sorted so that valuesByIndex keeps its order.
		MenuValue.sortByBitSize(valuesByBitSize);
		
		// create a copy of sorted values by priority
		valuesByPriority=valuesByIndex.clone();
		MenuValue.sortByPriority(valuesByPriority);
		
		// process menus
		menus=expandList(menus);
		processList(menus);
		
		// assign indices to menus
		int menuIndex=5;
		for (int i=0;i<menus.size();i++)
		{
			MenuMenu menu=(MenuMenu)menus.get(i);
			if (menu.isBuiltIn && menu.index>=0)
			{
				continue;
			}
			if (menu.isInstanced)
			{
				menu.index=-1;
			}
			else
			{
				menu.index=menuIndex++;
			}
		}
		menusByIndex=(MenuMenu[])menus.toArray(new MenuMenu[menus.size()]);
		// Sorted after numbering so the array follows the indices just assigned.
		MenuNode.sortByIndex(menusByIndex);
	}
	
	protected void deserializeNode(Node node)
	throws XmlSerializerException
	{
		if (isNodeAvailable(node))
		{
			// Each item element creates a node, fills it from its own children and appends it to
			// the matching list; wrapper elements hand their children to deserializeChildNodes,
			// and each tag is accepted in a long and a short form.
			if (compareName(node,"platform"))
			{
				this.platform=getString(node);
			}
			else if (compareName(node,"menuSymbols") || compareName(node,"symbols"))
			{
				deserializeChildNodes(node);
			}
			else if (compareName(node,"menuSymbol") || compareName(node,"symbol"))
			{
				MenuSymbol symbol=new MenuSymbol(this);
				symbol.deserializeChildNodes(node);
				symbols.add(symbol);
			}
			else if (compareName(node,"menuLanguages") || compareName(node,"languages"))
			{
				deserializeChildNodes(node);
			}
			else if (compareName(node,"menuLanguage") || compareName(node,"language"))
			{
				MenuLanguage language=new MenuLanguage(this);
				language.deserializeChildNodes(node);
				languages.add(language);
			}
			else if (compareName(node,"menuTypes") || compareName(node,"types"))
			{
				deserializeChildNodes(node);
			}
			else if (compareName(node,"menuType") || compareName(node,"type"))
			{
				MenuType type=new MenuType(this);
				type.deserializeChildNodes(node);
				types.add(type);
			}
			else if (compareName(node,"menuValues") || compareName(node,"values"))
			{
				deserializeChildNodes(node);
			}
			else if (compareName(node,"menuValue") || compareName(node,"value"))
			{
				MenuValue value=new MenuValue(this);
				value.deserializeChildNodes(node);
				values.add(value);
			}
			else if (compareName(node,"menuMenus") || compareName(node,"menus"))
			{
				deserializeChildNodes(node);
			}
			else if (compareName(node,"menuMenu") || compareName(node,"menu"))
			{
				MenuMenu menu=new MenuMenu(this);
				menu.deserializeChildNodes(node);
				menus.add(menu);
			}
			else
			{
				// Any other element is left to MenuNode.
				super.deserializeNode(node);
			}
		}
	}
	
	public MenuValue[] getValuesByIndex()
	{
		return valuesByIndex;
	}
	
	public MenuValue[] getValuesByPriority()
	{
		return valuesByPriority;
	}
	
	public MenuSymbol[] getGlobalSymbols()
	{
		return globalSymbols;
	}
	
	public MenuLanguage getLanguageById(String id)
	throws MenuSystemException
	{
		// deserializeDocument treats a null result as an unknown id.
		return (MenuLanguage)getNodeById(languages,id);
	}
	
	public MenuType getTypeById(String id)
	throws MenuSystemException
	{
		return (MenuType)getNodeById(types,id);
	}
	
	public MenuValue getValueById(String id)
	throws MenuSystemException
	{
		return (MenuValue)getNodeById(values,id);
	}
	
	public MenuMenu[] getMenusByIndex()
	{
		return menusByIndex;
	}
	
	public MenuMenu getMenuByIndex(int index)
	throws MenuSystemException
	{
		return (MenuMenu)getNodeByIndex(menus,index);
	}
	
	public MenuMenu getMenuById(String id)
	throws MenuSystemException
	{
		return (MenuMenu)getNodeById(menus,id);
	}
	
	protected void addBuiltInSymbol(String character, int index, String alias, String data)
	{
		MenuSymbol symbol=new MenuSymbol(this);
		// The index is the platform's character code for this symbol; deserializeDocument may
		// replace it when global symbols are numbered.
		symbol.index=index;
		symbol.isBuiltIn=true;
		symbol.character=character;
		symbol.alias=alias;
		symbol.data=data;
		symbols.add(symbol);
	}
	
	public int getTextWidth()
	throws MenuSystemException
	{
		// Platform queries go to the handler chosen in deserializeDocument.
		return platformHandler.getTextWidth();
	}
	
	public int getValueWidth()
	throws MenuSystemException
	{
		return platformHandler.getValueWidth();
	}
	
	public boolean isUnitVisible()
	throws MenuSystemException
	{
		return platformHandler.isUnitVisible();
	}
	
	public int getFractionCharLength()
	throws MenuSystemException
	{
		return platformHandler.getFractionCharLength();
	}
	
	/**
	 * Lays text out in width columns: parts separated by '|' are spread apart, and the spare
	 * spaces are shared between the gaps, earlier gaps getting the rounded-down share. "Temp|C" at
	 * width 16 gives "Temp", 11 spaces, then "C"; "A|B|C" at width 7 gives "A  B  C"; text without
	 * '|' is padded on the right.
	 */
	public String expandString(String text, int width)
	throws MenuSystemException
	{
		String input=text;
		if (input==null)
		{
			// Missing text becomes a placeholder repeated and cut to width; for a negative width
			// it stays empty.
			input="";
			while (input.length()<width)
			{
				input+="TO-TRANSLATE-";
			}
			if (width>=0)input=input.substring(0,width);
		}
		
		// The sentinel part "x" makes split keep a trailing empty part and is never emitted, so
		// parts.length-1 counts the real parts.
		input+="|x";
		String[] parts=input.split("\\|");
		
		int remaining=width;
		for (int i=0;i<parts.length-1;i++)
		{
			remaining-=parts[i].length();
		}
		// Text that is too long only raises a warning and is not cut; no spaces are added because
		// remaining is negative.
		if (width>=0 && remaining<0)
		{
			reportWarning(this,null,"warnTextTooLong",new Object[] { input, new Integer(width) } );
		}
		
		StringBuffer output=new StringBuffer();
		// A single part has no gap between parts, so one gap is assumed and the padding goes after
		// that part.
		int gaps=Math.max(1,parts.length-2);
		for (int i=0;i<parts.length-1;i++)
		{
			output.append(parts[i]);
			if (remaining>0 && gaps!=0)
			{
				int gap=remaining/gaps;
				for (int j=0;j<gap;j++)
				{
					output.append(" ");
				}
				remaining-=gap;
				gaps--;
			}
		}
		
		return output.toString();
	}
	
	public MenuLanguage[] getEmittingLanguages()
	{
		return (MenuLanguage[])emittingLanguages.toArray(new MenuLanguage[emittingLanguages.size()]);
	}
	
	public Object resolveSymbol(MenuSymbol input)
	throws MenuSystemException
	{
		// Only the first character is resolved; the last element of the result is the global or
		// built-in symbol, or the Character itself.
		Object[] result=resolveSymbol(input.character.charAt(0),input.getLanguage());
		return result[result.length-1];
	}
	
	public int resolveSymbolCode(char input, MenuLanguage lang)
	throws MenuSystemException
	{
		Object[] result=resolveSymbol(input,lang);
        // Takes the language-specific symbol if present, else the second element, which DeltaSolM
        // fills with the global symbol; a symbol yields its index, a plain character its code,
        // anything else -1.
        Object o=result[0];
        if (o==null)o=result[1];
        if (o instanceof MenuSymbol)
        {
        	return ((MenuSymbol)o).index;
        }
        if (o instanceof Character)
        {
        	return ((Character)o).charValue();
        }
        return -1;
	}
	
	public Object[] resolveSymbol(char input, MenuLanguage lang)
	throws MenuSystemException
	{
		return platformHandler.resolveSymbol(input, lang);
	}
	
	/****************************************************
	 * PLATFORM HANDLER
	 ****************************************************/
	
	static class PlatformHandler
	{
		
		/**
		 * Gives subclasses the system whose symbol list they use and against which they report
		 * errors.
		 */
		protected MenuSystem menuSystem;
		
		PlatformHandler(MenuSystem menuSystem)
		{
			this.menuSystem=menuSystem;
		}
		
		int getTextWidth()
		throws MenuSystemException
		{
			// The base handler knows no sizes, so each getter reports an error and returns a
			// fallback value.
			reportError(null,null,"errUnhandledGetTextWidth",null);
			return 0;
		}
		
		int getValueWidth()
		throws MenuSystemException
		{
			reportError(null,null,"errUnhandledGetValueWidth",null);
			return 0;
		}
		
		boolean isUnitVisible()
		throws MenuSystemException
		{
			reportError(null,null,"errUnhandledIsUnitVisible",null);
			return false;
		}
		
		int getFractionCharLength()
		throws MenuSystemException
		{
			reportError(null,null,"errUnhandledGetFractionCharLength",null);
			return 0;
		}
		
		Object[] resolveSymbol(char input, MenuLanguage lang)
		throws MenuSystemException
		{
			// Passes the character through unchanged as a one-element array.
			return new Object[] { new Character(input) };
		}
		
	}
	
	static class DeltaSolM
	extends PlatformHandler
	{
		
		DeltaSolM(MenuSystem menuSystem)
		{
			// Registers the platform's built-in characters with their codes; the last entry maps
			// the increment sign to the Greek capital delta through its alias.
			super(menuSystem);
			
			// add built-in utf-8 symbols
			menuSystem.addBuiltInSymbol("\u00e4",  0xE1, null, null);  // ae lowercase
			menuSystem.addBuiltInSymbol("\u00f6",  0xEF, null, null);  // oe lowercase
			menuSystem.addBuiltInSymbol("\u00fc",  0xF5, null, null);  // ue lowercase
			menuSystem.addBuiltInSymbol("\u00df",  0xE2, null, null);  // double-S
			menuSystem.addBuiltInSymbol("\u00b0",  0xDF, null, null);  // degree symbol
			menuSystem.addBuiltInSymbol("\u00f1",  0xEE, null, null);  // n tilde lowercase
			menuSystem.addBuiltInSymbol("\u0394", 0x00, null, "0004040A0A111F00");  // bigDelta
			menuSystem.addBuiltInSymbol("\u2206", 0x00, "\u0394", null);  // unicodeIncrement ~= bigDelta
		}
		
		int getTextWidth()
		throws MenuSystemException
		{
			// Text and values get 16 columns each, units are shown, and one fraction character is
			// used.
			return 16;
		}
		
		int getValueWidth()
		throws MenuSystemException
		{
			return 16;
		}
		
		boolean isUnitVisible()
		throws MenuSystemException
		{
			return true;
		}
		
		int getFractionCharLength()
		throws MenuSystemException
		{
			return 1;
		}
		
		public Object[] resolveSymbol(char input, MenuLanguage lang)
		throws MenuSystemException
		{
			Object[] result=null;
			
			char c=input;
			int triesGlobal=0;
			tryGlobal:
			while (true)
			{
				// Characters from 0x14 to 0x7F pass through unchanged, so 'A' yields Character 'A'
				// and code 65.
				if (c>=0x14 && c<0x80)
				{
					result=new Object[] { new Character(c) } ;
				}
				else
				{
					MenuSymbol sLang=null;
					if (lang!=null)
					{
						int triesLang=0;
						tryLang:
						while (true)
						{
							// Follows the language's alias chain until it reaches a symbol without
							// an alias or no symbol at all, throwing on the tenth hop; sLang ends
							// as the last symbol reached, or null.
							sLang=MenuSymbol.getSymbolByChar(lang.symbols,c);
							if (sLang==null || sLang.alias==null)
							{
								break tryLang;
							}
							c=sLang.alias.charAt(0);
							if ((++triesLang)>=10)
							{
								throw new MenuSystemException(menuSystem,null,"errInfiniteLoop",new Object[] {new Character(c),new Character(input),lang});
							}
						}
					}
					MenuSymbol sGlobal=MenuSymbol.getSymbolByChar(menuSystem.symbols,c);
					if (sGlobal==null)
					{
						throw new MenuSystemException(menuSystem,null,"errUnknownSymbol",new Object[] {new Character(c),new Character(input),lang});
					}
					
					// A global alias replaces the character, and the outer loop runs again because
					// result is still null. The increment sign becomes the delta on the second
					// pass, and since delta is built in it is returned alone.
					if (sGlobal.alias!=null)
					{
						c=sGlobal.alias.charAt(0);
					}
					else if (sGlobal.isBuiltIn)
					{
						result=new Object[] { sGlobal } ;
					}
					else if (sGlobal.data!=null)
					{
						// A data-defined symbol needs a language-specific entry when a language is
						// given; with no language the result is {null, sGlobal}.
						if (sLang==null && lang!=null)
						{
							reportError(menuSystem,null,"errUnavailableSymbol",new Object[] {new Character(c),new Character(input),lang});
						}
						else
						{
							result=new Object[] { sLang, sGlobal } ;
						}
					}
					else
					{
						reportError(menuSystem,null,"errBadSymbol",new Object[] {new Character(c),new Character(input),lang});
					}
				}
				
				if (result!=null)
				{
					break tryGlobal;
				}
				// Counts passes that found no result and reports an error on the tenth.
				if ((++triesGlobal)>=10)
				{
					reportError(menuSystem,null,"errInfiniteLoop",new Object[] {new Character(c),new Character(input),lang});
				}
			}
			
			return result;
		}
		
	}
	
	static class DeltaSolE
	extends PlatformHandler
	{
		
		DeltaSolE(MenuSystem menuSystem)
		{
			// Adds no built-in symbols and keeps the base pass-through resolveSymbol; text and
			// value widths are 4, units are hidden and there are no fraction characters.
			super(menuSystem);
		}
		
		int getTextWidth()
		throws MenuSystemException
		{
			return 4;
		}
		
		int getValueWidth()
		throws MenuSystemException
		{
			return 4;
		}
		
		boolean isUnitVisible()
		throws MenuSystemException
		{
			return false;
		}
		
		int getFractionCharLength()
		throws MenuSystemException
		{
			return 0;
		}
		
	}
	
}
