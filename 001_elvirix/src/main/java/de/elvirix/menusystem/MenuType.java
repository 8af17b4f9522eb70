/*
 * Defines a menu value type that is read from XML and then resolved into numeric parameters.
 * deserializeNode collects raw texts, default entries, value texts and nested types. processNode
 * then processes the base type first, picks a TypeHandler, and fills in factors, range,
 * quantisation, default, unit, roundtrip and bit width. Each of those comes from the nearest type
 * up the base chain that set it. The conversion methods scale between real values, stored
 * integers, display integers and quant steps, while the nested handlers parse and format each kind
 * of value and preset, in their constructors, raw texts that processNode reads afterwards.
 */
package de.elvirix.menusystem;

import de.elvirix.xml.XmlSerializerException;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Type definition  
 */
public class MenuType extends MenuNode 
{
	public MenuType(MenuNode init_parent)
	{
		super(init_parent);
	}

	//----------------------------------
	// Deserialisation
	//----------------------------------

	protected void deserializeNode(Node node)
			throws XmlSerializerException
	{
		// Each recognised child element either stores its raw text, which processNode parses later
		// with the chosen handler, or builds a child object; element names not handled here fall
		// through to MenuNode's handling at the end.
		if (isNodeAvailable(node))
		{
			if (compareName(node, "base"))
			{
				baseText = getString(node);
			}
			else if (compareName(node, "bitSize"))
			{
				bitSizeText = getString(node);
			}
			else if (compareName(node, "storeFactor"))
			{
				storeFactorText = getString(node);
			}
			else if (compareName(node, "displayFactor"))
			{
				displayFactorText = getString(node);
			}
			else if (compareName(node, "minimum"))
			{
				minimumText = getString(node);
			}
			else if (compareName(node, "maximum"))
			{
				maximumText = getString(node);
			}
			else if (compareName(node, "quant"))
			{
				quantText = getString(node);
			}
			else if (compareName(node, "default"))
			{
				// Each default element becomes its own entry, so a type can hold several;
				// processNode chooses among them by id.
				MenuTypeValue value = new MenuTypeValue(this);
				value.deserializeChildNodes(node);
				defaults.add(value);
			}
			else if (compareName(node, "unit"))
			{
				unitText = getString(node);
			}
			else if (compareName(node, "roundtrip"))
			{
				roundtripText = getString(node);
			}
			else if (compareName(node, "externalDefaultFunc"))
			{
				externalDefaultFunc = getBoolean(node);
			}
			else if (compareName(node, "externalDisplayFunc"))
			{
				externalDisplayFunc = getBoolean(node);
			}
			else if (compareName(node, "menuValueTexts") || compareName(node, "valueTexts"))
			{
				// Container elements are unwrapped by feeding their children back into this
				// method, so each listed item lands in valueTexts or values of this same type; the
				// values container below works the same way.
				deserializeChildNodes(node);
			}
			else if (compareName(node, "menuValueText") || compareName(node, "valueText"))
			{
				MenuTypeValueText valueText = new MenuTypeValueText(this);
				valueText.deserializeChildNodes(node);
				valueTexts.add(valueText);
			}
			else if (compareName(node, "menuValues") || compareName(node, "values"))
			{
				deserializeChildNodes(node);
			}
			else if (compareName(node, "menuValue") || compareName(node, "value"))
			{
				MenuValue value = new MenuValue(this);
				value.deserializeChildNodes(node);
				values.add(value);
			}
			else if (compareName(node, "menuType") || compareName(node, "type"))
			{
				// A nested type gets this type's parent and has this type's id as its base before
				// its own children are read, so its own base element can still replace it; it is
				// registered in the menu system's type list rather than kept here.
				MenuType type = new MenuType(getParent());
				type.baseText = id;
				type.deserializeChildNodes(node);
				getMenuSystem().types.add(type);
			}
			else
			{
				super.deserializeNode(node);
			}
		}
	}

	protected void expandNode(ArrayList list)
			throws MenuSystemException
	{
		// The values list is replaced by expandList's result before the general expansion in
		// super.expandNode runs.
		values = expandList(values);

		super.expandNode(list);
	}

	protected MenuNode instantiateNode(MenuNode newParent, int nr, int index)
			throws MenuSystemException
	{
		// The copy from the superclass is turned into a type derived from this one: baseText and
		// baseType point here, and rootType is cleared so processNode does not skip it. The
		// external flags are reset and the copy gets empty value-text and default lists, so those
		// come from this type through the base-chain walks in processNode.
		MenuType type = (MenuType)super.instantiateNode(newParent, nr, index);
	
		// Eigene Typbeschreibung
		type.baseText = id;	// Basis neu setzen
		type.baseType = this;
		type.rootType = null;
		type.externalDefaultFunc = false;
		type.externalDisplayFunc = false;
		type.valueTexts = new ArrayList();
		type.defaults = new ArrayList();
		
		return type;
	}

	//----------------------------------
	// Processing
	//----------------------------------

	/**
	 * Setzt die Typparameter
	 */
	protected void processNode()
		throws MenuSystemException
	{
		// rootType doubles as the done marker: every run sets it below, so a second call returns
		// at once, such as when a derived type processes this one as its base.
		if (rootType != null)
			return;	// Bereits fertig bearbeitet
		
		// Verarbeitung starten
		super.processNode();
			
		// Suche die Basis
		if (baseText == null && minimumText == null && maximumText == null)
		{
			// Kein Basistyp, kein Minimum, kein Maximum, also aufzählung oder Vorlage
			if (valueTexts.size() != 0)
			{
				// Aufzählung
				isEnumeration = true;
			}
			else if (values.size() != 0)
			{
				// Vorlage
				isTemplate = true;
			}
		}
		
		// The enumeration and template flags just set test only texts read from XML, before any
		// handler presets them. The handler is chosen in this order: a base already set (as by
		// instantiateNode), a built-in handler, a base looked up by baseText, then an Enumeration
		// handler; anything else that is not a template is an error. Handler constructors write
		// storeFactorText, minimumText and the like before the walks below read them.
		if (baseType != null)
		{
			// A base set this way may not be processed yet, so its handler can still be null here;
			// it is copied again after baseType.processNode below.
			typeHandler = baseType.typeHandler;
		}
		else if (isBuiltIn)
		{
			baseType = null;
			typeHandler = (TypeHandler)getBuiltInHandler();
		}
		else if (baseText != null)
		{
			// If no type has this id, the error is reported; should reportError return, baseType
			// stays null and this type becomes its own root below.
			baseType = getMenuSystem().getTypeById(baseText);
			if (baseType == null)
			{
				reportError(this, null, "errUnknownBaseType", new Object[]{baseText});
			}
		}
		else if (isEnumeration)
		{
			typeHandler = new Enumeration(this);
		}
		else if (!isTemplate)
		{
			reportError(this, null, "errMissingBaseType", null);
		}

		// The base is processed first so that its rootType and typeHandler are final; rootType
		// therefore names the top of the derivation chain.
		if (baseType != null)
		{
			// Basistyp zuerst bearbeiten
			baseType.processNode();

			// Basisdaten übernehmen
			rootType = baseType.rootType;
			// Copied again now that the base has been processed and holds its handler.
			typeHandler = baseType.typeHandler;
		}
		else
		{
			// Ursprungs-Typ
			rootType = this;
		}

		// Nun Parameter ermitteln (Vorlagen haben keine Parameter!)
		if (!rootType.isTemplate)
		{
			// Every parameter below is inherited: each loop walks from this type up the base chain
			// and stops at the first type that has the text, or at the root. For example, if this
			// type sets only minimumText and its base sets storeFactorText 0.1, then storeFactor
			// comes from the base and minimum from this type. All texts are parsed with this
			// type's handler.
			MenuType type;
		
			// Skalierungsfaktor ermitteln
			for(type = this; type.baseType != null && type.storeFactorText == null; type = type.baseType);
			if (type.storeFactorText != null)
			{
				storeFactor = parseValue(type.storeFactorText);
			}
			else
			{
				// Having no store factor anywhere in the chain is only a warning; 1.0 keeps the
				// stored value equal to the real value.
				reportWarning(this, null, "warnMissingStoreFactor", null);
				storeFactor = 1.0;
			}

			// A zero factor would make convertToStore divide by zero, so it is replaced by 1.0 as
			// well.
			if (storeFactor == 0.0)
			{
				reportWarning(this, null, "warnStoreFactorIsNil", null);
				storeFactor = 1.0;
			}

			// Anzeigefaktor ermitteln
			for(type = this; type.baseType != null && type.displayFactorText == null; type = type.baseType);
			if (type.displayFactorText != null)
			{
				displayFactor = parseValue(type.displayFactorText);
			}
			else
			{
				// Anzeigefaktor = Speicherfaktor
				displayFactor = storeFactor;
			}

			// Same guard for displayFactor, which convertToDisplay divides by.
			if (displayFactor == 0.0)
			{
				reportWarning(this, null, "warnDisplayFactorIsNil", null);
				displayFactor = 1.0;
			}


			// Minimum/Maximum ermitteln
			for(type = this; type.baseType != null && type.minimumText == null; type = type.baseType);
			// Without a minimum or maximum text in the chain, the field keeps its previous value,
			// which is 0.0 unless set earlier; the bit-width estimate below reads both.
			if (type.minimumText != null)
			{
				minimum = parseValue(type.minimumText);
			}
			
			for(type = this; type.baseType != null && type.maximumText == null; type = type.baseType);
			if (type.maximumText != null)
			{
				maximum = parseValue(type.maximumText);
			}

			// Quantisierung ermitteln
			for(type = this; type.baseType != null && type.quantText == null; type = type.baseType);
			if (type.quantText != null)
			{
				quant = parseValue(type.quantText);
			}
			else
			{
				// Without a quant text, one step is one stored unit.
				quant = storeFactor;
			}

			// Standardwert ermitteln (passend zur ID einer übergeordneten MenuValue-Node bevorzugt)
			int score;
			// The default is chosen per level of the chain, starting with this type. An entry
			// whose id equals the id of an enclosing MenuValue scores 2, an entry with no id
			// scores 1, and the first entry to reach the higher score wins. The walk stops at the
			// first level that yields any entry. Example: defaults without id, with id a, with id
			// a, under a MenuValue with id a, pick the second entry.
			String valueId;
			MenuNode parent = getParent();
			if (parent instanceof MenuValue)
				valueId = ((MenuValue)parent).id;
			else
				valueId = null;
			MenuTypeValue typeValue = null;
			for(type = this; typeValue == null && type != null; type = type.baseType)
			{
				score = 0;
				for(int i=0; i < type.defaults.size(); i++)
				{
					MenuTypeValue refTypeValue = (MenuTypeValue)type.defaults.get(i);
					
					if (refTypeValue.id == null)
					{
						if (score < 1)
						{
							score = 1;
							typeValue = refTypeValue;
						}
					}
					else if (refTypeValue.id.equals(valueId))
					{
						if (score < 2)
						{
							score = 2;
							typeValue = refTypeValue;
						}
					}
				}
			}
			// With no default anywhere in the chain, defaultValue keeps its previous value.
			if (typeValue != null)
			{
				defaultValue = parseValue(typeValue.valueText);
			}

			// Einheitentext ermitteln
			for(type = this; type.baseType != null && type.unitText == null; type = type.baseType);
			if (type.unitText != null)
			{
				// The type's own unitText is overwritten with the inherited text, so after
				// processing it holds the effective unit.
				unitText = type.unitText;
			}
			// Roundtrip
			for(type = this; type.baseType != null && type.roundtripText == null; type = type.baseType);
			if (type.roundtripText != null)
			{
				roundtrip = parseBoolean(type.roundtripText);
			}
	
			// Bitbreite ermitteln
			for(type = this; type.baseType != null && type.bitSizeText == null; type = type.baseType);
			// An explicit width wins; otherwise the width is estimated from the larger absolute
			// bound, measured in stored units.
			if (type.bitSizeText != null)
			{
				bitSize = parseInteger(type.bitSizeText);
			}
			else
			{
				double absMaxDbl = Math.max(Math.abs(minimum), Math.abs(maximum));
				int absMaxInt = convertToStore(absMaxDbl);
				// Raw bits are ceil(log2(n+1)); ranges that go negative get width 7, 15 or 31,
				// while ranges with minimum at or above zero may also use 1, 8 or 16. Example:
				// minimum 0, maximum 100 and storeFactor 1 give n 100 and log2(101) of about 6.66,
				// so raw 7 and width 7. Minimum -200 and maximum 200 give raw 8, which fails the
				// non-negative 8 test and yields 15.
				int rawBitSize = (int)Math.ceil(Math.log(absMaxInt+1) / Math.log(2.0));
				if (rawBitSize <= 1 && minimum >= 0.0)
				{
					bitSize = 1;
				}
				else if (rawBitSize <= 7)
				{
					bitSize = 7;
				}
				else if (rawBitSize <= 8 && minimum >= 0.0)
				{
					bitSize = 8;
				}
				else if (rawBitSize <= 15)
				{
					bitSize = 15;
				}
				else if (rawBitSize <= 16 && minimum >= 0.0)
				{
					bitSize = 16;
				}
				else if (rawBitSize <= 31)
				{
					bitSize = 31;
				}
				else
				{
					// More than 31 raw bits is reported as an error, and bitSize is left
					// unchanged.
					reportError(this, null, "errInvalidBitSize", new Object[]{new Integer(rawBitSize)});
				}
			}
		}
			
		// Texte verarbeiten
		processList(valueTexts);
	}

	// Interne Daten
	MenuType baseType;			// Referenz auf Type, von dem abgeleitet wird
	/**
	 * Taken from the base type whenever there is one, so a whole chain shares the root's handler
	 * object.
	 */
	TypeHandler typeHandler;	// Handler
	double storeFactor;			// Faktor für Wertspeicher
	double displayFactor;		// Faktor für Anzeige (Wert / displayFactor -> Anzeigewert)
	double minimum;				// Wertebereich
	double maximum;				//
	double quant;				// Quantisierungsanzeige
	double defaultValue;		// Standardwert
	String unitText;			// Einheiten-Text (nicht sprachabhängig)
	boolean roundtrip;			// Roundtrip-Kennung
	boolean externalDefaultFunc;	// Standardwert/Bereichsprüfung einer externen Funktion
	boolean externalDisplayFunc;	// Anzeigewert muss durch eine externe Funktion erzeugt werden
	int bitSize;				// Breite in Speicher (Bits, mit Vorzeichen)
	/**
	 * Set by processNode to the top of the base chain, or to this type; non-null means processing
	 * is done.
	 */
	MenuType rootType;			// Ableitungsbasis

	/**
	 * Holds layout data for showing a processed type's values as decimal numbers: digit counts,
	 * sign, fraction digits, unit and total character width. It is built only through fromType.
	 */
	public static class NumberInfo
	{
		private NumberInfo()
		{
		}

		public static NumberInfo fromType(MenuType type)
			throws MenuSystemException
		{
			NumberInfo ni = new NumberInfo();
			// The display factor expressed in stored units and rounded to an integer; for example,
			// displayFactor 0.1 with storeFactor 0.01 gives 10.
			ni.factor = type.convertToStore(type.displayFactor);
			ni.base = 10;
			
			// The bounds become display integers; for example, minimum -5, maximum 100 and
			// displayFactor 0.1 give -50 and 1000.
			int intMin = type.convertToDisplay(type.minimum);
			int intMax = type.convertToDisplay(type.maximum);

			// Fraction digits follow the decimal order of a factor below 1: 0.1 gives 1, 0.25
			// gives 1 (log10 about -0.6, floored to -1), and 0.05 gives 2.
			if (type.displayFactor < 1.0)
			{
				ni.digitsFrac = (int)-Math.floor(Math.log(Math.abs(type.displayFactor)) / Math.log(ni.base));
			}
			else
			{
				ni.digitsFrac = 0;
			}
			// Digit counts are ceil(log10(|v|+1)): -50 needs 2, 1000 needs 4, and 0 needs 0.
			ni.digitsMin = (int)Math.ceil(Math.log(Math.abs(intMin) + 1) / Math.log(ni.base));
			ni.digitsMax = (int)Math.ceil(Math.log(Math.abs(intMax) + 1) / Math.log(ni.base));
			ni.digitsMinMax = Math.max(ni.digitsMin, ni.digitsMax);
			// signed is 0 for a non-negative minimum, 1 when the negative minimum needs as many
			// digits as the widest bound, and -1 when it needs fewer; only 1 adds a sign character
			// below.
			if (intMin >= 0)
			{
				ni.signed = 0;
			}
			else if (ni.digitsMin != ni.digitsMinMax)
			{
				ni.signed = -1;
			}
			else
			{
				ni.signed = 1;
			}
			// The unit is counted only when the menu system shows units; otherwise unit stays
			// null.
			if (type.getMenuSystem().isUnitVisible())
			{
				ni.unit = type.unitText;
			}
			// Width is the digits, plus one for a sign, plus the fraction separator's length, plus
			// the unit. Example: 4 digits, signed -1, one fraction digit with a one-character
			// separator and unit kW give 4+1+2 = 7.
			ni.length = ni.digits = ni.digitsMinMax;

			if (ni.signed > 0)
			{	// Negative Werte werden benötigt?
				ni.length++;
			}

			if (ni.digitsFrac > 0)
			{	// Datentyp hat Nachkommastellen, brauchen wir Zeichen für den Punkt
				ni.length += type.getMenuSystem().getFractionCharLength();
			}

			if (ni.unit != null)
			{	// Es wird eine Einheitenbezeichnung erwartet
				ni.length += ni.unit.length();
			}

			// Wenn ein alternativer Texte breiter ist, dann mehr Zeichen ganzzahlige Stellen einrücken
			ni.textLength = 0;
			// Value texts from this type and all of its bases are measured in every localisation
			// after expandString, and the widest one sets textLength.
			for(MenuType travType = type; travType != null; travType = travType.getBaseType())
			{
				for(int i=0; i < travType.valueTexts.size(); i++)
				{
					MenuTypeValueText valueText = (MenuTypeValueText)travType.valueTexts.get(i);
					String[] texts = valueText.getText().getLocalizedTexts();
					for(int j=0; j < texts.length; j++)
					{
						String text = texts[j];
						text = type.getMenuSystem().expandString(text, -1);
						int length = text.length();
						
						if (ni.textLength < length)
							ni.textLength = length;
					}
				}
			}

			// A wider text pads the integer digits so numbers and texts share one width; for
			// example, length 5 and textLength 8 add 3 digits and make length 8.
			if (ni.length < ni.textLength)
			{	// Wir brauchen mehr Zeichen für ganzzahlige Anteile
				ni.digits += ni.textLength - ni.length;
				ni.length = ni.textLength;
			}
			
			return ni;
		}
	
		/**
		 * Checks, one-sidedly, whether values laid out by this info fit the layout of right.
		 * Factor, base and fraction digits must match, and a sign needed here must be provided
		 * there (any non-zero signed counts). Units must be equal or both absent, and this length
		 * must not exceed right's. A null right gives false.
		 */
		public boolean displayEquals(NumberInfo right)
		{
			if (right == null)
			{
				return false;
			}
			else if (this.factor != right.factor)
			{
				return false;
			}
			else if (this.base != right.base)
			{
				return false;
			}
			else if (this.digitsFrac != right.digitsFrac)
			{
				return false;
			}
			else if (this.signed != 0 && right.signed == 0)
			{	// Vorzeichen wird benötigt, rechts aber nicht vorgesehen
				return false;
			}
			else if (this.unit == null && right.unit != null)
			{
				return false;
			}
			else if (this.unit != null && !this.unit.equals(right.unit))
			{
				return false;
			}
			else if (this.length > right.length)
			{	// Anzahl der Ziffern reicht nicht aus
				return false;
			}
			return true;
		}

		double factor;		// Faktor für diese Anzeige
		int base;			// Anzeigebasis
		/**
		 * Width of the widest expanded value text across the type chain.
		 */
		int textLength;
		int length;			// Gesamtbreite
		int digits;			// Gesamtzahl der Ziffern
		int digitsFrac;		// Anzahl der Nachkommastellen
		int digitsMinMax;	// Anzahl der benötigten Ziffern für Min/Max
		int digitsMin;		// Anzahl der benötigten Ziffern für Min
		int digitsMax;		// Anzahl der benötigten Ziffern für Max
		int signed;			// Vorzeichen (*)
		String unit;		// Einheitentext (*)
		
		public int getBase()
		{
			return base;
		}
		public int getDigits()
		{
			return digits;
		}
		public int getDigitsFrac()
		{
			return digitsFrac;
		}
		public int getDigitsMax()
		{
			return digitsMax;
		}
		public int getDigitsMin()
		{
			return digitsMin;
		}
		public int getDigitsMinMax()
		{
			return digitsMinMax;
		}
		public double getFactor()
		{
			return factor;
		}
		public int getLength()
		{
			return length;
		}
		public int getSigned()
		{
			return signed;
		}
		public int getTextLength()
		{
			return textLength;
		}
		public String getUnit()
		{
			return unit;
		}	
	}
	

	/** XML-Importtext des Rahmens oder eines anderen Typs */
	String baseText;
	/** Liste der ValueTexte */
	ArrayList valueTexts = new ArrayList();
	/** Darf ValueText-Text mit Zahlen angezeigt werden? */
	boolean displayValueTexts = true;
	/** XML-Importtext für die Bitbreite */
	String bitSizeText;
	/** XML-Importtext für den Speicherfaktor */
	String storeFactorText;
	/** XML-Importtext für den Anzeigenfaktor */
	String displayFactorText;
	/** XML-Importtext für das Minimum */
	String minimumText;
	/** XML-Importtext für das Maximum */
	String maximumText;
	/** XML-Importtext für die Quantisierung */
	String quantText;
	/** Liste der Standardwerte */
	ArrayList defaults = new ArrayList();
	/** XML-Importtext für Roundtrip */
	String roundtripText;
	/** Ist der Typ eine Aufzählung (also kein Rahmen und keine Vorlage) */
	boolean isEnumeration;
	/** Ist der Typ eine Vorlage */
	boolean isTemplate;
	/** Liste der möglichen Werte */
	ArrayList values = new ArrayList();

	/**
	 * A MenuSystemException from the handler passes through unchanged. Any other Throwable, such
	 * as a NumberFormatException from Date, is reported as errParseValue with the text, and 0.0 is
	 * returned if reporting does not throw.
	 */
	public double parseValue(String text)
		throws MenuSystemException
	{
		try
		{
			return typeHandler.parseValue(this, text);
		}
		catch(MenuSystemException ex)
		{
			throw(ex);
		}
		catch(java.lang.Throwable t)
		{
			reportError(this, t, "errParseValue", new Object[]{text});
		}
		
		return 0.0;
	}

	/**
	 * Turns a stored integer into a real value; for example, 25 with storeFactor 0.1 gives 2.5.
	 */
	public double convertFromStore(int input)
	{
		return input * storeFactor;
	}

	/**
	 * Turns a real value into a stored integer, rounded to nearest; for example, 3.2 with
	 * storeFactor 0.5 gives 6.4, then 6.
	 */
	public int convertToStore(double input)
	{
		return (int)Math.round(input / storeFactor);
	}

	public double convertFromQuant(int input)
	{
		return input * quant;
	}

	/**
	 * Counts whole quant steps by integer division of stored values: storeFactor 0.1, quant 0.5
	 * and input 2.3 give 23 / 5 = 4. If quant rounds to 0 stored units, the division throws
	 * ArithmeticException, which is rethrown after the type id is printed to standard error.
	 */
	public int convertToQuant(double input)
	{
		try
		{
			return convertToStore(input) / convertToStore(quant);
		}
		catch(java.lang.ArithmeticException ex){
		    System.err.println("For menu type: " + this.getId());
		    throw(ex);
        }
	}
	
	/**
	 * Rounded the same way as convertToStore, but with displayFactor.
	 */
	public int convertToDisplay(double input)
	{
		return (int)Math.round(input / displayFactor);
	}

	/**
	 * Delegates to the handler, so the steps depend on its kind, such as one hour and then quant
	 * for Time.
	 */
	public double[] getQuantValueArray()
	{
		return typeHandler.getQuantValueArray(quant);
	}
	
	public int[] getQuantCursorArray()
	{
		return typeHandler.getQuantCursorArray();
	}

	/**
	 * Returns the last entry whose id matches id ignoring case; failing that, the first entry with
	 * no id; and null for an empty list. Unlike the default selection in processNode, case is
	 * ignored here.
	 */
	public MenuTypeValue getTypeValue(ArrayList lines, String id)
	{
		MenuTypeValue result = null;
		
		for(int i=0; i < lines.size(); i++)
		{
			MenuTypeValue value = (MenuTypeValue)lines.get(i);

			if (value.id != null && value.id.equalsIgnoreCase(id))
			{
				result = value;
			}
			else if (value.id == null && result == null)
			{
				result = value;
			}
		}

		return result;
	}

	//----------------------------------
	// Interface Stuff
	//----------------------------------

	public String formatValue(int val, MenuLanguage lang)
	{
		String result;
		try
		{
			// Takes a stored integer, scales it to a real value and lets the handler format it; a
			// MenuSystemException from the handler becomes the text N/A.
			result = typeHandler.formatValue(this, convertFromStore(val), lang);
		}
		catch(MenuSystemException e)
		{
			result = "N/A";
		}
		return result;
	}
	
	public String getBaseText()
	{
		return baseText;
	}
	
	public MenuType getBaseType()
	{
		return baseType;
	}
	
	public int getBitSize()
	{
		return bitSize;
	}
	
	public String getBitSizeText()
	{
		return bitSizeText;
	}
	
	public ArrayList getDefaults()
	{
		return defaults;
	}
	
	public double getDefaultValue()
	{
		return defaultValue;
	}
	
	public double getDisplayFactor()
	{
		return displayFactor;
	}
	
	public String getDisplayFactorText()
	{
		return displayFactorText;
	}
	
	public boolean isExternalDefaultFunc()
	{
		return externalDefaultFunc;
	}
	
	public boolean isExternalDisplayFunc()
	{
		return externalDisplayFunc;
	}
	
	public boolean isEnumeration()
	{
		return isEnumeration;
	}

	public boolean isTemplate()
	{
		return isTemplate;
	}

	public double getMaximum()
	{
		return maximum;
	}
	
	public String getMaximumText()
	{
		return maximumText;
	}
	
	public double getMinimum()
	{
		return minimum;
	}
	
	public String getMinimumText()
	{
		return minimumText;
	}
	
	public double getQuant()
	{
		return quant;
	}
	
	public String getQuantText()
	{
		return quantText;
	}
	
	public MenuType getRootType()
	{
		return rootType;
	}
	
	public boolean isRoundtrip()
	{
		return roundtrip;
	}
	
	public double getStoreFactor()
	{
		return storeFactor;
	}
	
	public String getStoreFactorText()
	{
		return storeFactorText;
	}
	
	public TypeHandler getTypeHandler()
	{
		return typeHandler;
	}
	
	public String getUnitText()
	{
		return unitText;
	}
	
	public ArrayList getValues()
	{
		return values;
	}
	
	public MenuTypeValueText[] getValueTexts()
	{
		// Returns a new array on each call, so changing the array does not add to or remove from
		// the type's list.
		return (MenuTypeValueText[])valueTexts.toArray(new MenuTypeValueText[valueTexts.size()]);
	}
	
	public boolean getDisplayValueTexts()
	{
		return displayValueTexts;
	}

	/**
	 * Base handler for type kinds. Subclass constructors receive the type being processed and
	 * preset its raw texts, while parseValue and formatValue here only report an unknown type.
	 */
	public static class TypeHandler
	{
		protected TypeHandler(MenuType type)
		{
		}
		
		public double parseValue(MenuType type, String text)
				throws MenuSystemException
		{
			reportError(type, null, "errParseUnknownType", new Object[]{text});
			return 0.0;
		}

		/**
		 * Reports errFormatUnknownType and returns an empty string if reporting does not throw;
		 * Language and Enumeration call it only when no value text matched.
		 */
		public String formatValue(MenuType type, double value, MenuLanguage lang)
				throws MenuSystemException
		{
			String result = formatEnumeration(type, value, lang);
			reportError(type, null, "errFormatUnknownType", new Object[]{new Double(value)});
			result = "";
			return result;
		}
		
		/**
		 *  Liefert die Quantisierungsschritte für die Eingabe
		 */
		public double[] getQuantValueArray(double quant)
		{
			// Gives one input step of the given quant; handlers for compound values return several
			// steps.
			return new double[] { quant };
		}
		
		public int[] getQuantCursorArray()
		{
			// Gives one cursor entry of 15 per quant step; the length comes from calling
			// getQuantValueArray with 0, so it follows an override.
			int[] array = new int[getQuantValueArray(0).length];
			
			for(int i=0; i < array.length; i++)
				array[i] = 15;
				
			return array;
		}
		
		/**
		 * The value is converted with this type's store factor, and then each level of the base
		 * chain compares its own texts, each converted with that level's store factor. The first
		 * match, nearest level first, gives the localised text; null means no text matches.
		 */
		public static String formatEnumeration(MenuType type, double value, MenuLanguage lang)
				throws MenuSystemException
		{
			String result = null;
			int intValue = type.convertToStore(value);

			for(MenuType refType = type; result == null && refType != null; refType = refType.getBaseType())
			{	// Hierarchie hochgehen
				MenuTypeValueText[] valueTexts = refType.getValueTexts();

				for(int i=0; i < valueTexts.length; i++)
				{	// Texte durchsuchen
					MenuTypeValueText valueText = valueTexts[i];
					if (refType.convertToStore(valueText.value) == intValue)
					{	// Werte stimmen überein
						result = valueText.text.getLocalizedText(lang);
						break;
					}
				}
			}
			return result;
		}

		public static String formatDouble(MenuType type, double value)
		{	// Erzeugt eine ganzzahlige Standardanzeige
			// Formats with the default locale's integer format, which rounds and groups; the type
			// is not used.
			return DecimalFormat.getIntegerInstance().format(value);
		}
		
		public String formatPattern(MenuType type, char patternChar)
				throws MenuSystemException
		{	// Formatmuster, hier nicht unterstützt
			// Reports errFormatUnknownType; null is returned if reporting does not throw.
			reportError(type, null, "errFormatUnknownType", null);
			return null;
		}
	}
		
	/**
	 * Reiner Zahlenwert
	 */
	public static class Number extends TypeHandler
	{
		protected Number(MenuType type)
		{
			super(type);
		}

		public double parseValue(MenuType type, String text)
			throws MenuSystemException
		{
			return parseNumber(text);
		}

		
		public static double parseNumber(String text)
		{
			return parseDouble(text);
		}

		public String formatValue(MenuType type, double value, MenuLanguage lang)
				throws MenuSystemException
		{
			// A matching value text takes precedence over the number.
			String result = formatEnumeration(type, value, lang);

			if (result == null)
			{	// Keine Aufzählung
				// The pattern gets as many fraction zeros as NumberInfo gives: digitsFrac 2 yields
				// 0.00, so 12.5 prints as 12.50 with the default locale's separator, followed by
				// the raw unitText. The unit is appended whether or not the menu system shows
				// units.
				NumberInfo ni = NumberInfo.fromType(type);
				String pattern = "0";
				if (ni.digitsFrac != 0)
				{
					pattern += ".";
				}
				for(int i=0; i < ni.digitsFrac; i++)
				{
					pattern += "0";
				}
	
				result = MessageFormat.format("{0,number," + pattern + "}", new Object[] { new Double(value) });

				if (type.unitText != null)
				{
					result += type.unitText;
				}
			}
			return result;
		}
	}
		
	/**
	 * Uhrzeit in Minuten
	 */
	public static class Time extends TypeHandler
	{
		protected Time(MenuType type)
		{
			super(type);
			// Fixes the type to whole minutes 0 through 1439 of one day, stored and displayed 1:1,
			// with roundtrip set.
			type.storeFactorText = "1";
			type.displayFactorText = "1";
			type.minimumText = "0";
			type.maximumText = "1439";
			type.roundtripText = "1";
		}

		public double parseValue(MenuType type, String text)
				throws MenuSystemException
		{
			return parseTime(text);
		}

		public String formatValue(MenuType type, double value, MenuLanguage lang)
				throws MenuSystemException
		{
			// Splits stored minutes into hours and minutes: 750 gives 12:30.
			int intValue = type.convertToStore(value);
			return MessageFormat.format("{0,number,00}:{1,number,00}", new Object[] { new Integer(intValue / 60), new Integer(intValue % 60) });
		}

		public static double parseTime(String text)
		{
			double result = 0;
			
			// Each colon-separated part shifts the total by 60: 12:30 gives 12*60+30 = 750, and
			// 1:02:03 gives 3723. Text without a colon is a single part.
			String[] parts = text.split(":");
			for(int i=0; i < parts.length; i++)
			{
				result *= 60;
				result += parseDouble(parts[i]);
			}
			
			return result;
		}

		public double[] getQuantValueArray(double quant)
		{
			// Input steps are one hour, then the type's quant.
			return new double[] { 60, quant }; // Stunden, Minuten
		}
	
		public int[] getQuantCursorArray()
		{
			return new int[] { 12, 15 };
		}
	}

	/**
	 * Zeit in Minuten innerhalb einer Woche
	 */
	public static class WeekTime extends TypeHandler
	{
		protected WeekTime(MenuType type)
		{
			// Value texts are numbered by position, the range is fixed to minutes 0 through 10079
			// of a week, and displayValueTexts is switched off.
			super(type);
			
			// Ersatztexte durchnummerieren
			for(int i=0; i < type.valueTexts.size(); i++)
			{
				MenuTypeValueText valueText = (MenuTypeValueText)type.valueTexts.get(i);
				valueText.value = i;
			}

			type.storeFactorText = "1";
			type.displayFactorText = "1";
			type.minimumText = "0";
			type.maximumText = "10079";
			type.roundtripText = "1";
			type.displayValueTexts = false;
		}
		
		public double parseValue(MenuType type, String text)
			throws MenuSystemException
		{
			double result = 0;
			
			// Text with a colon is read as day,time. A day part of one digit is a day number;
			// otherwise it is matched against WEEKDAYS ignoring case, and an unknown name or a
			// missing day counts as day 0. Example: Di,08:15 gives 1*1440 + 495 = 1935. Text
			// without a colon is a plain minute count.
			if (text.indexOf(':') >= 0)
			{
				String[] parts = text.split(",");
				String date, time;
				date = (parts.length > 1 ? parts[0] : "0");
				time = parts[parts.length - 1];
	
				if (date.length() == 1 && Character.isDigit(date.charAt(0)))
				{	// Tageszahl
					result = parseDouble(date) * 1440;
				}
				else
				{	// Wochentagsname
					for(int i=0; i < WEEKDAYS.length; i++)
					{
						if (WEEKDAYS[i].equalsIgnoreCase(date))
						{
							result = i * 1440;
						}
					}
				}
				
				result += Time.parseTime(time);
			}
			else
			{
				result = parseDouble(text);
		 	}
	
			return result;		
		}

		public double[] getQuantValueArray(double quant)
		{
			// Input steps are one day, one hour, then the quant.
			return new double[] { 1440, 60, quant }; // Tage, Stunden, Minuten
		}
	
		public int[] getQuantCursorArray()
		{
			return new int[] { 9, 12, 15 };
		}
		

		private static final String[] WEEKDAYS = {
			"Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"
		};

		public String formatValue(MenuType type, double value, MenuLanguage lang)
				throws MenuSystemException
		{
			int intValue = type.convertToStore(value);
			// Example: 1935 gives hour 1935/60%24 = 8, minute 15 and day index 1935/1440%7 = 1, so
			// Di, 08:15.
			return MessageFormat.format("{2}, {0,number,00}:{1,number,00}", new Object[] { new Integer(intValue / 60 % 24), new Integer(intValue % 60), WEEKDAYS[intValue / 1440 % 7] });
		}
	}
	
	public static class Language extends TypeHandler
	{
		protected Language(MenuType type)
		{
			super(type);
			// Appends one value text per emitting language, valued by its index and showing that
			// language's own text, and limits the range to 0 through the count minus 1.
			MenuLanguage[] langs = type.getMenuSystem().getEmittingLanguages();
			for(int i=0; i < langs.length; i++)
			{
				MenuLanguage lang = langs[i];
				MenuTypeValueText valueText = new MenuTypeValueText(type);
				valueText.value = i;
				valueText.text = lang.text;
				type.valueTexts.add(valueText);
			}

			type.storeFactorText = "1";		
			type.displayFactorText = "1";		
			type.minimumText = "0";	
			type.maximumText = Integer.toString(langs.length - 1);
		}

		public double parseValue(MenuType type, String text)
			throws MenuSystemException
		{
			return parseDouble(text);
		}

		public String formatValue(MenuType type, double value, MenuLanguage lang)
				throws MenuSystemException
		{
			// The language text for an index is used; other values fall back to the base handler's
			// error report.
			String result = formatEnumeration(type, value, lang);
			if (result == null)
			{
				result = super.formatValue(type, value, lang);
			}
			return result;
		}
	}

	/**
	 * Sensornummer
	 */
	public static class SensorNr extends Number
	{
		/**
		 * A Number with its width fixed to 7 bits; the default value and range check are flagged
		 * as coming from an external function, and no minimum or maximum is preset.
		 */
		protected SensorNr(MenuType type)
		{
			super(type);

			type.storeFactorText = "1";		
			type.displayFactorText = "1";		
			type.bitSizeText = "7";

			// Standardwert und Bereichsprüfung aus der Funktion holen
			type.externalDefaultFunc = true;
		}
	}
	
	/**
	 * Sensornummer für Fehlermeldungen
	 */
	public static class ErrorSensorNr extends TypeHandler
	{
		/**
		 * Fixes both factors to 1 and the width to 7 bits; formatting is left to the base handler.
		 */
		protected ErrorSensorNr(MenuType type)
		{
			super(type);

			type.storeFactorText = "1";		
			type.displayFactorText = "1";		

			type.bitSizeText = "7";
		}

		public double parseValue(MenuType type, String text)
			throws MenuSystemException
		{
			return parseDouble(text);
		}
	}
	
	/**
	 * Relaisbitfeld
	 */
	public static class RelaisBitfield extends TypeHandler
	{
		protected RelaisBitfield(MenuType type)
		{
			super(type);

			type.storeFactorText = "1";		
			type.displayFactorText = "1";		

			// An explicit bitSize text from the XML is kept, and 15 is only the fallback; both the
			// default and range check and the display value are flagged as external.
			if (type.bitSizeText == null)
			{	//  Standardbreite
				type.bitSizeText = "15";
			}
		
			// Standardwert und Bereichsprüfung aus der Funktion holen
			type.externalDefaultFunc = true;
			
			// Anzeigewert kommt aus einer externen Funktion
			type.externalDisplayFunc = true;
		}

		public double parseValue(MenuType type, String text)
			throws MenuSystemException
		{
			return parseDouble(text);
		}
	}
	
	/**
	 * Errorlog
	 */
	public static class ErrorLog extends TypeHandler
	{
		protected ErrorLog(MenuType type)
		{
			super(type);

			type.storeFactorText = "1";		
			type.displayFactorText = "1";		
			
			// 31 bits is only the fallback when no bitSize text was given.
			if (type.bitSizeText == null)
			{
				type.bitSizeText = "31";
			}
		}

		public double parseValue(MenuType type, String text)
			throws MenuSystemException
		{
			return parseDouble(text);
		}
	}
		
	/**
	 * Enumeration (wird duch ValueTexts definiert)
	 */
	public static class Enumeration extends TypeHandler
	{
		public Enumeration(MenuType type)
		{
			super(type);
			
			// 	Alternative Texte -> Default = Index der Texte
			for(int i=0; i < type.valueTexts.size(); i++)
			{
				MenuTypeValueText valueText = (MenuTypeValueText)type.valueTexts.get(i);
				valueText.value = i;	
			}

			type.storeFactorText = "1";		
			type.displayFactorText = "1";	
			type.minimumText = "0";
			// Speicherplatzbedarf
			type.maximumText = Integer.toString(type.valueTexts.size() - 1);
		}
		
		public double parseValue(MenuType type, String text)
			throws MenuSystemException
		{
			return parseDouble(text);
		}

		public String formatValue(MenuType type, double value, MenuLanguage lang)
				throws MenuSystemException
		{
			String result = formatEnumeration(type, value, lang);
			if (result == null)
			{
				result = super.formatValue(type, value, lang);
			}
			return result;
		}
	}

	/** 
	 * Datum
	 */
	public static class Date extends TypeHandler
	{
		public Date(MenuType type)
		{
			super(type);
		}

		public double parseValue(MenuType type, String text)
				throws MenuSystemException
		{
			// Plain double parsing; bad text throws NumberFormatException, which
			// MenuType.parseValue turns into an error report.
			return Double.parseDouble(text);
		}

		public String formatValue(MenuType type, double value, MenuLanguage lang)
				throws MenuSystemException
		{
			// Prints the value rounded to the nearest integer, without grouping or unit.
			return Integer.toString((int)Math.round(value));
		}
	}
}
