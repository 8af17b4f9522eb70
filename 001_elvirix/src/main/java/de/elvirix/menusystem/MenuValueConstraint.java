/*
 * A bound on its parent MenuValue, read from XML. It compares either against another value, found
 * by id, with an optional difference, or against a constant. processNode resolves the reference or
 * parses the constant using the parent value's type and reports errors through reportError.
 */
package de.elvirix.menusystem;

import de.elvirix.xml.XmlSerializerException;

import org.w3c.dom.Node;

public class MenuValueConstraint extends MenuNode {
	String diffText;
	boolean warn;
	String valueText;
	String constText;
	MenuText text;
	MenuValue value;
	double diff;
	double constValue;

	public MenuValueConstraint(MenuNode parent) {
		super(parent);
	}

	protected void deserializeNode(Node node) throws XmlSerializerException {
		if (isNodeAvailable(node) == false) return;
		if (compareName(node, "diff")) {
			diffText = getString(node);
		} else if (compareName(node, "warn")) {
			warn = getBoolean(node);
		} else if (compareName(node, null) || compareName(node, "value")) {
			valueText = getString(node);
		} else if (compareName(node, "const")) {
			constText = getString(node);
		} else if (compareName(node, "texts")) {
			deserializeChildNodes(node);
		} else if (compareName(node, "text")) {
			// Created only when a text element is present, so getText returns null otherwise.
			if (text == null) text = new MenuText(this);
			text.deserializeNode(node);
		} else {
			super.deserializeNode(node);
		}
	}

	protected MenuNode instantiateNode(MenuNode newParent, int nr, int index) throws MenuSystemException {
		MenuValueConstraint node = (MenuValueConstraint) super.instantiateNode(newParent, nr, index);
		// Of the three texts, this method passes only valueText through replaceMarker with the
		// instance number.
		node.valueText = replaceMarker(valueText, nr);
		return node;
	}

	protected void processNode() throws MenuSystemException {
		super.processNode();
		// The parent must be a MenuValue, or the cast fails.
		MenuType type = ((MenuValue) getParent()).getType();
		// A value reference takes precedence over a constant. A referenced value must have the
		// same storeFactor as this type, and diff defaults to that storeFactor when no diff
		// element was given.
		if (valueText != null) {
			value = getMenuSystem().getValueById(valueText);
			if(value != null) {
				if (type.storeFactor != value.getType().storeFactor) {
					reportError(this, null, "errBadStorageFactors", null);
				} else if (diffText != null) {
					diff = type.parseValue(diffText);
				} else {
					diff = type.storeFactor;
				}
			} else {
				reportError(this, null, "errUnknownValue", new Object[] { valueText });
			}
		} else if (constText != null) {
			constValue = type.parseValue(constText);
		} else {
			reportError(this, null, "errMissingValue", new Object[] { valueText });
		}
	}

	public double getDiff() {
		return diff;
	}

	public String getDiffText() {
		return diffText;
	}

	public MenuValue getValue() {
		return value;
	}

	public String getValueText() {
		return valueText;
	}

	public String getConstText() {
		return constText;
	}

	public MenuText getText() {
		return text;
	}

	public boolean isWarn() {
		return warn;
	}

	public double getConstValue() {
		return constValue;
	}
}
