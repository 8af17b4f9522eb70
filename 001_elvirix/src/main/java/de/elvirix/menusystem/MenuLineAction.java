/*
 * Describes what a menu line does when chosen: a type and an optional "id=preset" value string.
 * processNode maps the type text to one of the TYPE constants by reflection. It then resolves the
 * id against the menu system as a menu, value or language, depending on the type, and parses the
 * preset for value-setting actions. It reads its parent's value reference, so the parent must be a
 * MenuLine whose processNode has already resolved valueRef.
 */
package de.elvirix.menusystem;

import de.elvirix.xml.XmlSerializerException;

import java.lang.reflect.Field;
import java.util.Locale;

import org.w3c.dom.Node;

public class MenuLineAction extends MenuNode {

	String typeText;
	String valueText;

	public final static int MENUJUMP_TYPE = 1;
	public final static int MENUBACK_TYPE = 2;
	public final static int EDIT_TYPE = 3;
	public final static int SAVE_TYPE = 4;
	public final static int RESET_TYPE = 5;
	public final static int SET_TYPE = 6;
	public final static int SETLANG_TYPE = 7;
	public final static int COMMAND_TYPE = 8;

	int type;
	MenuMenu menu;
	MenuValue value;
	MenuLanguage language;
	String presetText;
	double preset;


	public MenuLineAction(MenuNode parent) {
		super(parent);
	}


	protected void deserializeNode(Node node) throws XmlSerializerException {
		if (isNodeAvailable(node)) {
			if (compareName(node, "type")) {
				typeText = getString(node);
			} else if (compareName(node, null)) {
				valueText = getString(node);
			} else {
				super.deserializeNode(node);
			}
		}
	}


	protected MenuNode instantiateNode(MenuNode newParent, int nr, int index) throws MenuSystemException {
		MenuLineAction action = (MenuLineAction) super.instantiateNode(newParent, nr, index);
		action.valueText = replaceMarker(valueText, nr);
		return action;
	}


	protected void processNode() throws MenuSystemException {
		super.processNode();
		if (typeText != null) {
			try {
				// Upper-cases the text and looks up the public constant by name, so "menujump"
				// gives MENUJUMP_TYPE = 1. An unknown name is reported and type stays 0, which
				// matches none of the branches below.
				Field field = getClass().getField(typeText.toUpperCase(Locale.ENGLISH) + "_TYPE");
				type = field.getInt(null);
			} catch (Throwable t) {
				reportError(this, t, "errUnknownActionType", new Object[] { typeText });
			}
		}
		String id = null;
		if (valueText != null) {
			// "temp=45" splits into id "temp" and preset "45"; anything after a second '=' is
			// dropped.
			String[] parts = valueText.split("=");
			id = parts[0];
			if (parts.length > 1) presetText = parts[1];
		}
		if (type == MENUJUMP_TYPE) {
			if (id != null) menu = getMenuSystem().getMenuById(id);
			if (menu == null) {
				reportError(this, null, "errUnknownActionMenu", new Object[] { id });
			} else if (menu.referencingLine == null) {
				menu.referencingLine = (MenuLine) getParent();
			}
		} else if ((type == EDIT_TYPE) || (type == SAVE_TYPE) || (type == RESET_TYPE) || (type == SET_TYPE)) {
			if (id != null) {
				value = getMenuSystem().getValueById(id);
			} else {
				// Without an explicit id, the action works on the value the parent line
				// references.
				value = ((MenuLine) getParent()).getValueRef();
			}
			if (value != null) {
				value.inUse = true;
			} else if (type != EDIT_TYPE) {
				reportError(this, null, "errUnknownActionValue", new Object[] { id });
			}
			// An explicit preset is parsed by the value's type. RESET falls back to the type's
			// default, EDIT needs no preset, and SAVE or SET without one are reported.
			if (presetText != null) {
				preset = value.type.parseValue(presetText);
			} else if (type == RESET_TYPE) {
				preset = value.type.defaultValue;
			} else if (type != EDIT_TYPE) {
				reportError(this, null, "errActionWithoutPreset", null);
			}
		} else if (type == SETLANG_TYPE) {
			if (id != null) language = getMenuSystem().getLanguageById(id);
			if (language == null) {
				reportError(this, null, "errUnknownActionLanguage", null);
			}
		} else if (type == COMMAND_TYPE) {
			// The whole value text is the command, so no id is required.
			if (valueText == null) {
				reportError(this, null, "errMissingActionCommand", null);
			}
		}
	}


	public MenuLanguage getLanguage() {
		return language;
	}


	public MenuMenu getMenu() {
		return menu;
	}


	public double getPreset() {
		return preset;
	}


	public String getPresetText() {
		return presetText;
	}


	public int getType() {
		return type;
	}


	public String getTypeText() {
		return typeText;
	}


	public MenuValue getValue() {
		return value;
	}


	public String getValueText() {
		return valueText;
	}

}
