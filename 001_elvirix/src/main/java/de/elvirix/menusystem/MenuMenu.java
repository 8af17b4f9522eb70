/*
 * Represents a menu built from XML as a list of MenuLine children plus type texts. expandNode
 * expands the line list, instantiateNode copies the lines for an instance number, and processNode
 * creates the built-in handler if there is one and then processes each line. Each nested handler
 * class sets the menu's index, and some fill a default type text or add lines, so they rely on the
 * menu having been deserialized first. getVisibleLines lets a line that is an instance of an
 * earlier one take that line's place.
 */
package de.elvirix.menusystem;

import de.elvirix.xml.XmlSerializerException;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class MenuMenu extends MenuNode {

	String typeText;
	String valueTypeText;
	ArrayList lines = new ArrayList();

	public final static int CHANGEVALUE_INDEX = 0;
	public final static int CONFIRMSAVE_INDEX = 1;
	public final static int CONFIRMRESET_INDEX = 2;
	public final static int DIRECTCHANGE_INDEX = 3;
	public final static int MAINMENU_INDEX = 4;
	public final static int CUSTOM_INDEX = 5;

	MenuHandler menuHandler;
	MenuLine referencingLine;


	public MenuMenu(MenuNode parent) {
		super(parent);
	}


	protected void deserializeNode(Node node) throws XmlSerializerException {
		if (isNodeAvailable(node)) {
			if (compareName(node, "type")) {
				typeText = getString(node);
			} else if (compareName(node, "valueType")) {
				valueTypeText = getString(node);
			} else if (compareName(node, "menuLines") || compareName(node, "lines")) {
				deserializeChildNodes(node);
			} else if (compareName(node, "menuLine") || compareName(node, "line")) {
				MenuLine line = new MenuLine(this);
				line.deserializeChildNodes(node);
				lines.add(line);
			} else {
				super.deserializeNode(node);
			}
		}
	}


	/**
	 * Lines are expanded before the base class expands this menu, so later steps see the expanded
	 * list.
	 */
	protected void expandNode(ArrayList list) throws MenuSystemException {
		lines = expandList(lines);
		super.expandNode(list);
	}


	protected MenuNode instantiateNode(MenuNode newParent, int nr, int index) throws MenuSystemException {
		MenuMenu node = (MenuMenu) super.instantiateNode(newParent, nr, index);
		node.lines = instantiateList(lines, node, nr, 0);
		return node;
	}


	protected void processNode() throws MenuSystemException {
		// An instanced menu skips all processing, including the base step, unlike MenuLine, which
		// still runs it.
		if (isInstanced) return;
		super.processNode();
		if (isBuiltIn) {
			// The built-in handler must be one of the MenuHandler subclasses below, or the cast
			// throws.
			menuHandler = (MenuHandler) getBuiltInHandler();
		}
		processList(lines);
	}


	private static class MenuHandler {
		MenuMenu menu;
		protected MenuHandler(MenuMenu menu) {
			this.menu = menu;
		}
	}


	public static class WertAendern extends MenuHandler {
		public WertAendern(MenuMenu menu) {
			super(menu);
			menu.index = CHANGEVALUE_INDEX;
			if (menu.typeText == null) {
				menu.typeText = "ChangeValue";
			}
		}
	}


	public static class SicherheitSpeichern extends MenuHandler {
		public SicherheitSpeichern(MenuMenu menu) {
			super(menu);
			menu.index = CONFIRMSAVE_INDEX;
			if (menu.typeText == null) {
				menu.typeText = "Sicherung";
			}
		}
	}


	public static class SicherheitLoeschen extends MenuHandler {
		public SicherheitLoeschen(MenuMenu menu) {
			super(menu);
			menu.index = CONFIRMRESET_INDEX;
			if (menu.typeText == null) {
				menu.typeText = "Sicherung";
			}
		}
	}


	public static class WertDirektAendern extends MenuHandler {
		public WertDirektAendern(MenuMenu menu) {
			super(menu);
			menu.index = DIRECTCHANGE_INDEX;
		}
	}


	public static class Hauptmenu extends MenuHandler {
		public Hauptmenu(MenuMenu menu) {
			super(menu);
			menu.index = MAINMENU_INDEX;
		}
	}


	public static class Sprache extends MenuHandler {
		public Sprache(MenuMenu menu) {
			super(menu);
			// Gets no fixed index; its lines are built from the languages the menu system will
			// emit.
			menu.index = -1;
			MenuLanguage[] langs = menu.getMenuSystem().getEmittingLanguages();
			for (int i=0; i<langs.length; i++) {
				MenuLanguage lang = langs[i];
				String langText = lang.text.getLocalizedTexts()[i]; // dreckig: langs und getLocalizedTexts werden parallel indiziert
				final MenuLine line = new MenuLine(menu);
				// Each new line is numbered by its position and gets the action text "setlang"
				// with the language id, which MenuLineAction resolves to SETLANG_TYPE and that
				// language. Because the handler is created before processList runs in processNode,
				// these lines are processed like deserialized ones.
				line.index = menu.lines.size();
				line.text.addText("all", langText);
				line.action.typeText = "setlang";
				line.action.valueText = lang.id;
				menu.lines.add(line);
			}
		}
	}


	public MenuLine[] getLines() {
		return (MenuLine[]) lines.toArray(new MenuLine[lines.size()]);
	}


	/**
	 * A line whose getInstanceOf result is already in the list removes it and is appended at the
	 * end, so [A, B, A'] with A' an instance of A yields [B, A'].
	 */
	public MenuLine[] getVisibleLines() {
		ArrayList visibleLines = new ArrayList();
		for (int i=0; i<lines.size(); i++) {
			MenuLine line = (MenuLine) lines.get(i);
			MenuLine instanceLine = (MenuLine) line.getInstanceOf();
			if ((instanceLine != null) && visibleLines.contains(instanceLine)) visibleLines.remove(instanceLine);
			visibleLines.add(line);
		}
		return (MenuLine[]) visibleLines.toArray(new MenuLine[visibleLines.size()]);
	}


	public String getTypeText() {
		return typeText;
	}


	public MenuLine getReferencingLine() {
		return referencingLine;
	}


	public MenuHandler getMenuHandler() {
		return menuHandler;
	}

}
