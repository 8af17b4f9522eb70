/*
 * Parses one language's texts and symbols from XML and, during processing, gives each symbol a
 * slot number shared with the menu system's global symbols. Wrapper elements recurse into their
 * children, all text entries feed the single MenuText, and each symbol element becomes a
 * MenuSymbol in symbols. processNode must run after the global symbols exist, since it copies them
 * as the first slots and appends local definitions after them.
 */
package de.elvirix.menusystem;

import de.elvirix.xml.XmlSerializerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

public class MenuLanguage extends MenuNode {

	MenuText text = new MenuText(this);
	ArrayList symbols = new ArrayList();
	MenuSymbol[] langSymbols;


	public MenuLanguage(MenuNode parent) {
		super(parent);
	}


	/**
	 * Unrecognized elements fall through to MenuNode's handling.
	 */
	protected void deserializeNode(Node node) throws XmlSerializerException {
		if (isNodeAvailable(node)) {
			if (compareName(node, "menuTexts") || compareName(node, "texts")) {
				deserializeChildNodes(node);
			} else if (compareName(node, "menuText") || compareName(node, "text")) {
				text.deserializeNode(node);
			} else if (compareName(node, "menuSymbols") || compareName(node, "symbols")) {
				deserializeChildNodes(node);
			} else if (compareName(node, "menuSymbol") || compareName(node, "symbol")) {
				MenuSymbol symbol = new MenuSymbol(this);
				symbol.deserializeChildNodes(node);
				symbols.add(symbol);
			} else {
				super.deserializeNode(node);
			}
		}
	}


	protected void processNode() throws MenuSystemException {
		super.processNode();
		processList(symbols);

		// Symbole des Systems durch lokale Symbole
		// überschreiben und Symboldefinitionen suchen
		List langSymbolList = new ArrayList(Arrays.asList(getMenuSystem().getGlobalSymbols()));
		// A symbol whose definition is already a global keeps that global's slot. Otherwise the
		// definition is appended and marked in use, so with three globals the first new one gets
		// index 3. Symbols without a definition, or whose definition has no data, keep their index
		// unchanged.
		for (int i=0; i<symbols.size(); i++) {
			MenuSymbol s = (MenuSymbol) symbols.get(i);
			MenuSymbol defSymbol = s.getDefiningSymbol();
			if ((defSymbol != null) && (defSymbol.data != null)) {
				// Gefundenes Symbol nimmt Nummer von
				// eventuellem global deklarierten an, sonst
				// wird es ein neues.
				int index = langSymbolList.indexOf(defSymbol);
				if (index < 0) {
					index = langSymbolList.size();
					langSymbolList.add(defSymbol);
					defSymbol.inUse = true;
				}
				s.index = index;
			}
		}
		// More than 8 slots is reported, but langSymbols is still built from the full list.
		if (langSymbolList.size() > 8) {
			reportError(this, null, "errTooManySymbols", null);
		}
		langSymbols = (MenuSymbol[]) langSymbolList.toArray(new MenuSymbol[langSymbolList.size()]);
	}


	public MenuSymbol[] getSymbols() {
		return (MenuSymbol[]) symbols.toArray(new MenuSymbol[symbols.size()]);
	}


	public MenuText getText() {
		return text;
	}


	public MenuSymbol[] getLangSymbols() {
		return langSymbols;
	}

}
