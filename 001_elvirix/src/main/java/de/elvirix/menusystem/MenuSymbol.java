package de.elvirix.menusystem;

import de.elvirix.xml.XmlSerializerException;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class MenuSymbol extends MenuNode {

	/** Character */
	String character;

	/** Alias character */
	String alias;

	/** Symbol data */
	String data;

	/** Flag indicating that the symbol is in use */
	boolean inUse;

	/** Symbol definition */
	Object definition;

	public MenuSymbol(MenuNode parent) {
		super(parent);
	}

	protected void deserializeNode(Node node) throws XmlSerializerException {

		if (isNodeAvailable(node)) {

			if (compareName(node, "char"))
				character = getString(node);
			else if (compareName(node, "alias"))
				alias = getString(node);
			else if (compareName(node, null))
				data = getString(node);
			else
				super.deserializeNode(node);

		}

	}

	protected void processNode() throws MenuSystemException {

		super.processNode();

		definition = getMenuSystem().resolveSymbol(this);

	}

	/**
	 * Find a symbol from a list by its character.
	 * The given input list should contain only symbols (no other nodes).
	 *
	 * @param  list   The input list
	 * @param  input  The character to find
	 *
	 * @returns Symbol with the given character
	 */
	public static MenuSymbol getSymbolByChar(ArrayList list, char input) throws MenuSystemException {

		String inputText = new String(new char[] { input });

		MenuSymbol symbol = null;
		MenuSymbol refSymbol;

		for (int i = 0; i < list.size(); i++) {
			refSymbol = (MenuSymbol)list.get(i);
			if (inputText.equals(refSymbol.character)) {
				if (symbol != null) {
					reportError(refSymbol, null, "errNotUniqueSymbolChar", null);
					return symbol;
				}
				symbol = refSymbol;
			}
		}

		return symbol;

	}

	public String getAlias() {
		return alias;
	}

	public String getCharacter() {
		return character;
	}

	public String getData() {
		return data;
	}

	public boolean isInUse() {
		return inUse;
	}

	public Object getDefinition() {
		return definition;
	}

	public MenuLanguage getLanguage() {

		MenuNode parent = getParent();
		return (parent instanceof MenuLanguage) ? (MenuLanguage)parent : null;

	}

	public MenuSymbol getDefiningSymbol() {

		return (definition instanceof MenuSymbol) ? (MenuSymbol)definition : null;

	}

	public String toString() {

		return "MenuSymbol(char='" + character + "' alias='" + alias + "' data='" + data + "')";

	}

}
