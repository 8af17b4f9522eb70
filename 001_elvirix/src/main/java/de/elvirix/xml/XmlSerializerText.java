/*
 * Holds one text in several languages read from XML and picks the best match for a requested
 * language. Each node given to deserializeNode becomes a Text entry holding a lang value and text
 * content; addText adds entries directly, and both clear the cache that getLocalizedText fills.
 */
package de.elvirix.xml;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.w3c.dom.Node;

public class XmlSerializerText extends XmlSerializerNode {

	/**
	 * Fixed when the class loads; getDefaultLang instead reads the locale on its first call and
	 * caches it.
	 */
	public static final String DEFAULT_LANG = Locale.getDefault().getLanguage();
	
	private static String defaultLang;
	
	public static String getDefaultLang() {
		if (defaultLang == null)
			defaultLang = Locale.getDefault().getLanguage();
		return defaultLang;
	}

	private ArrayList texts = new ArrayList();
	
	private Hashtable textTable = new Hashtable();

	public XmlSerializerText(XmlSerializerNode parent) {
		super(parent);
	}

	public void deserializeNode(Node node) throws XmlSerializerException {
		// Entries share this node's parent, so they resolve the same root node and listener.
		Text text = new Text(getParentNode());
		text.deserializeChildNodes(node);
		texts.add(text);
		textTable.clear();
	}

	public class Text extends XmlSerializerNode {

		private String lang;

		private String text;

		public Text(XmlSerializerNode parent) {
			super(parent);
		}

		public void deserializeNode(Node node) throws XmlSerializerException {
			// Other nodes are ignored rather than passed to the base handling, so they are never
			// reported as unhandled; xml:lang never arrives, as deserializeChildNodes skips names
			// starting with xml.
			if (compareName(node, "lang")) {
				lang = getString(node);
			} else if (compareName(node, null)) {
				text = getString(node);
			}
		}

		public String getLang() {
			return lang;
		}

		public String getText() {
			return text;
		}
	}

	public Text[] getTexts() {
		return (Text[]) texts.toArray(new Text[texts.size()]);
	}

	public String getLocalizedText() {
		return getLocalizedText(DEFAULT_LANG);
	}
	
	public String getLocalizedText(String lang) {
		// lang must not be null, because Hashtable rejects null keys.
		String result = (String) textTable.get(lang);
		if (result == null) {
			// An exact language match (score 2) beats an entry whose lang is null or all (score
			// 1), and at each level the first entry wins: with (null, Hi) and (de, Hallo), de
			// gives Hallo and fr gives Hi.
			int score = 0;
			for (int i = 0; i < texts.size(); i++) {
				Text text = (Text) texts.get(i);
				if (lang.equals(text.lang) && score < 2) {
					result = text.text;
					score = 2;
				} else if ((text.lang == null || text.lang.equals("all")) && score < 1) {
					result = text.text;
					score = 1;
				}
			}
			// A match whose text is null yields an empty string; no match returns null uncached,
			// so it is searched again next time.
			if (result == null && score > 0) {
				result = "";
			}
			if (result != null) {
				textTable.put(lang, result);
			}
			return result;
		} else {
			return result;
		}
	}
	
	public void addText(String lang, String text) {
		Text newText = new Text(getParentNode());
		newText.lang = lang;
		newText.text = text;
		texts.add(newText);
		textTable.clear();
	}
}
