/*
 * Loads menu-system XML into MenuSystem and checks both the resulting model and the error
 * messages. One test reads a full resource file and follows menus, values, types, constraints and
 * languages through it. parse wraps a fragment in a minimal root with a platform and a built-in
 * Number type, so each error case needs only the elements under test. A last case checks that
 * ifdef drops nodes whose define is not set.
 */
package de.elvirix.menusystem;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import de.elvirix.xml.XmlSerializerException;

class MenuSystemTest {

	/**
	 * With a relative name, getResourceAsStream looks next to this class in its package.
	 */
	static MenuSystem load(String resource) throws XmlSerializerException {
		MenuSystem menuSystem = new MenuSystem();
		menuSystem.deserializeDocument(MenuSystemTest.class.getResourceAsStream(resource));
		return menuSystem;
	}

	@Test
	void parsesAndNavigatesMenuSystem() throws Exception {
		MenuSystem menuSystem = load("solar.xml");
		// Menus can be reached by index or by id. The jump action of the first main-menu line
		// yields the same object as the id lookup, and that menu records the line that refers to
		// it.
		MenuMenu main = menuSystem.getMenuByIndex(MenuMenu.MAINMENU_INDEX);
		assertEquals("Hauptmenu", main.getId());
		MenuLine[] lines = main.getLines();
		assertEquals(3, lines.length);
		MenuMenu temperatures = lines[0].getAction().getMenu();
		assertSame(menuSystem.getMenuById("Temperatures"), temperatures);
		assertSame(lines[0], temperatures.getReferencingLine());
		assertEquals(MenuMenu.CUSTOM_INDEX, temperatures.getIndex());

		MenuValue[] byPriority = menuSystem.getValuesByPriority();
		assertArrayEquals(new String[] { "Holiday", "Tmax", "Tmin", "Start" },
				java.util.Arrays.stream(byPriority).map(MenuValue::getId).toArray());
		assertEquals(0x0010, menuSystem.getValuesByIndex()[0].getIndex());

		MenuLanguage en = menuSystem.getLanguageById("en");
		MenuValue tmax = menuSystem.getValueById("Tmax");
		MenuType type = tmax.getType();
		// Stored values are scaled by the type's store factor. A default stored as 600 and a
		// stored 605 formatted as 60.5 °C show a factor of 10 for this type.
		assertEquals(600, type.convertToStore(type.getDefaultValue()));
		assertEquals(20.0, type.getMinimum());
		assertEquals(95.0, type.getMaximum());
		assertEquals("60.5 \u00b0C", type.formatValue(605, en));
		assertEquals(15, type.getBitSize());
		assertEquals("Maximum temperature", tmax.getText().getLocalizedText(en));
		assertEquals("Maximaltemperatur", tmax.getText().getLocalizedText(menuSystem.getLanguageById("de")));

		MenuValueConstraint constraint = tmax.getGreaterThanConstraints()[0];
		assertSame(menuSystem.getValueById("Tmin"), constraint.getValue());
		assertEquals(5.0, constraint.getDiff());

		MenuType start = menuSystem.getValueById("Start").getType();
		assertEquals(390.0, start.getDefaultValue());
		// Times are stored as minutes: 390 is 6 × 60 + 30 and formats as 06:30, and the maximum of
		// 1439 is 23 × 60 + 59.
		assertEquals("06:30", start.formatValue(390, en));
		assertEquals(1439.0, start.getMaximum());
		// These values format 1 and 0 as localized words: On in English and Aus in German.
		assertEquals("On", menuSystem.getValueById("Holiday").getType().formatValue(1, en));
		assertEquals("Aus", menuSystem.getValueById("Holiday").getType().formatValue(0, menuSystem.getLanguageById("de")));
		// The bar is replaced by spaces so the line fills the width: Temp and °C take 6 of the 10
		// characters, which leaves 4 spaces.
		assertEquals("Temp    \u00b0C", menuSystem.expandString("Temp|\u00b0C", 10));
	}

	static MenuSystem parse(String body) throws XmlSerializerException {
		// The root carries a platform attribute, whose absence is an error below, and the
		// fragments refer to the built-in Number type declared here.
		String xml = "<menuSystem xmlns=\"http://www.elvirix.de/xml/MenuSystem/\" platform=\"DeltaSolM\">"
				+ "<types><type id=\"Number\" isBuiltIn=\"true\" storeFactor=\"1\"/></types>" + body + "</menuSystem>";
		MenuSystem menuSystem = new MenuSystem();
		menuSystem.deserializeDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		return menuSystem;
	}

	@Test
	void reportsErrorsWithTheirResourceText() {
		// Each error must be a MenuSystemException whose message starts with the expected text;
		// startsWith allows more text after it.
		MenuSystemException unknownBase = assertThrows(MenuSystemException.class,
				() -> parse("<values><value id=\"a\"><type base=\"Missing\"/></value></values>"));
		assertTrue(unknownBase.getMessage().startsWith("Unknown base type \"Missing\"."), unknownBase.getMessage());

		MenuSystemException unknownMenu = assertThrows(MenuSystemException.class,
				() -> parse("<menus><menu id=\"m\"><line><action type=\"menujump\">nowhere</action></line></menu></menus>"));
		assertTrue(unknownMenu.getMessage().startsWith("The action names an unknown menu \"nowhere\"."));

		MenuSystemException noPlatform = assertThrows(MenuSystemException.class, () -> {
			new MenuSystem().deserializeDocument(new ByteArrayInputStream(
					"<menuSystem xmlns=\"http://www.elvirix.de/xml/MenuSystem/\"/>".getBytes(StandardCharsets.UTF_8)));
		});
		assertTrue(noPlatform.getMessage().startsWith("The menu system has no handler for its platform."));
		MenuSystemException unknownPlatform = assertThrows(MenuSystemException.class, () -> {
			new MenuSystem().deserializeDocument(new ByteArrayInputStream(
					"<menuSystem xmlns=\"http://www.elvirix.de/xml/MenuSystem/\" platform=\"Bogus\"/>".getBytes(StandardCharsets.UTF_8)));
		});
		assertTrue(unknownPlatform.getMessage().startsWith("Unknown handler \"Bogus\"."), unknownPlatform.getMessage());

		// An unknown element is reported by the XML layer as an XmlSerializerException, not as a
		// MenuSystemException.
		XmlSerializerException unhandled = assertThrows(XmlSerializerException.class, () -> parse("<bogus/>"));
		assertTrue(unhandled.getMessage().startsWith("Unexpected XML node \"bogus\""), unhandled.getMessage());

		MenuSystemException badConstraint = assertThrows(MenuSystemException.class,
				() -> parse("<values><value id=\"a\"><type base=\"Number\" minimum=\"0\" maximum=\"9\"/><lessThan value=\"b\"/></value></values>"));
		assertTrue(badConstraint.getMessage().startsWith("Unknown value \"b\"."));
		// Value a keeps the Number type's store factor of 1 while b declares 0.1, so the lessThan
		// constraint between them is rejected.
		MenuSystemException badFactors = assertThrows(MenuSystemException.class,
				() -> parse("<values><value id=\"a\"><type base=\"Number\" minimum=\"0\" maximum=\"9\"/><lessThan value=\"b\"/></value>"
						+ "<value id=\"b\"><type base=\"Number\" storeFactor=\"0.1\" minimum=\"0\" maximum=\"9\"/></value></values>"));
		assertTrue(badFactors.getMessage().startsWith("The constraint's values have different storage factors."), badFactors.getMessage());
	}

	@Test
	void ifdefSelectsNodesByDefines() throws Exception {
		String body = "<values><value id=\"a\" ifdef=\"X\"><type base=\"Number\" minimum=\"0\" maximum=\"9\"/></value>"
				+ "<value id=\"b\"><type base=\"Number\" minimum=\"0\" maximum=\"9\"/></value></values>";
		// No define X is set, so value a is dropped and only b remains.
		assertEquals(1, parse(body).getValuesByIndex().length);
	}
}
