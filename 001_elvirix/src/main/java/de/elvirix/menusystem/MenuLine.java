/*
 * Holds one menu line read from XML: mask, text, value references, symbol and action, first kept
 * as raw strings. instantiateNode copies a template line for instance number nr, substituting
 * markers in the string fields and copying text and action the same way. processNode, which does
 * its own work only for non-instanced lines, registers the mask, resolves the three value
 * references by id through the menu system, marks them in use, and processes the action last.
 */
package de.elvirix.menusystem;

import de.elvirix.xml.XmlSerializerException;

import org.w3c.dom.Node;

public class MenuLine extends MenuNode {

	String maskText;
	String maskValText;
	MenuText text = new MenuText(this);
	String textRefText;
	String valueRefText;
	String symbolText;
	MenuLineAction action = new MenuLineAction(this);
	MenuValue maskVal;
	MenuValue textRef;
	MenuValue valueRef;


	public MenuLine(MenuNode parent) {
		super(parent);
	}


	/**
	 * "noText" stores an empty text for "all", and "actiontype" sets the action type directly
	 * without an action element.
	 */
	protected void deserializeNode(Node node) throws XmlSerializerException {
		if (isNodeAvailable(node)) {
			if (compareName(node, "mask")) {
				maskText = getString(node);
			} else if (compareName(node, "maskval")) {
				maskValText = getString(node);
			} else if (compareName(node, "menuTexts") || compareName(node, "texts")) {
				deserializeChildNodes(node);
			} else if (compareName(node, "menuText") || compareName(node, "text")) {
				text.deserializeNode(node);
			} else if (compareName(node, "noText")) {
				text.addText("all", "");
			} else if (compareName(node, "textref")) {
				textRefText = getString(node);
			} else if (compareName(node, "valueref")) {
				valueRefText = getString(node);
			} else if (compareName(node, "symbol")) {
				symbolText = getString(node);
			} else if (compareName(node, "menuAction") || compareName(node, "action")) {
				action.deserializeChildNodes(node);
			} else if (compareName(node, "actiontype")) {
				action.typeText = getString(node);
			} else {
				super.deserializeNode(node);
			}
		}
	}


	/**
	 * Marker substitution happens here, before processNode resolves ids, so each instance looks up
	 * the ids generated for its own number.
	 */
	protected MenuNode instantiateNode(MenuNode newParent, int nr, int index) throws MenuSystemException {
		MenuLine line = (MenuLine) super.instantiateNode(newParent, nr, index);
		line.maskText = replaceMarker(maskText, nr);
		line.maskValText = replaceMarker(maskValText, nr);
		line.text = (MenuText) text.instantiateNode(line, nr);
		line.valueRefText = replaceMarker(valueRefText, nr);
		line.textRefText = replaceMarker(textRefText, nr);
		line.action = (MenuLineAction) action.instantiateNode(line, nr);
		return line;
	}


	protected void processNode() throws MenuSystemException {
		super.processNode();
		// Instanced lines get only the base processing.
		if (!isInstanced) {
			if (maskText != null) {
				MenuSystem menuSystem = getMenuSystem();
				// Masks are deduplicated by text, so two lines with the same mask share one entry;
				// a new mask takes the next id from the shared counter.
				if (!menuSystem.masks.containsValue(maskText)) {
					menuSystem.masks.put(new Integer(menuSystem.nextMaskId++), maskText);
				}
			}
			if (maskValText != null) {
				maskVal = getMenuSystem().getValueById(maskValText);
				if (maskVal != null) {
					maskVal.inUse = true;
				} else {
					reportError(this, null, "errUnknownMaskValue", new Object[] { maskValText });
				}
			}
			if (textRefText != null) {
				textRef = getMenuSystem().getValueById(textRefText);
				if (textRef != null) {
					textRef.inUse = true;
				} else {
					reportError(this, null, "errUnknownTextRefValue", new Object[] { textRefText });
				}
			}
			if (valueRefText != null) {
				valueRef = getMenuSystem().getValueById(valueRefText);
				if (valueRef != null) {
					valueRef.inUse = true;
					// Only the first line to reference a value is recorded as its referencing
					// line.
					if (valueRef.referencingLine == null) valueRef.referencingLine = this;
				} else {
					reportError(this, null, "errUnknownValueRefValue", new Object[] { valueRefText });
				}
			}
			// Must come after valueRef is resolved, because an action without its own id falls
			// back to this line's valueRef.
			action.processNode();
		}
	}


	public MenuLineAction getAction() {
		return action;
	}


	public String getMaskText() {
		return maskText;
	}


	public MenuValue getMaskVal() {
		return maskVal;
	}


	public String getMaskValText() {
		return maskValText;
	}


	public String getSymbolText() {
		return symbolText;
	}


	public MenuText getText() {
		return text;
	}


	public MenuValue getTextRef() {
		return textRef;
	}


	public String getTextRefText() {
		return textRefText;
	}


	public MenuValue getValueRef() {
		return valueRef;
	}


	public String getValueRefText() {
		return valueRefText;
	}

}
