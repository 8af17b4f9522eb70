package de.elvirix.dl2discover;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JList;

import org.junit.jupiter.api.Test;

import de.elvirix.StandIn;

class ContentPanelTest {

	static <T> T find(Container container, Class<T> type, String text) {
		for (Component c : container.getComponents()) {
			// Text matching casts to JButton, so pass a text only when searching for buttons.
			if (type.isInstance(c) && (text == null || text.equals(((JButton) c).getText())))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static void waitForList(JList<?> list, int size) throws InterruptedException {
		// Polls for up to 100 × 100 ms = 10 s until the list reaches the size.
		for (int i = 0; i < 100 && list.getModel().getSize() != size; i++)
			Thread.sleep(100);
		assertEquals(size, list.getModel().getSize());
	}

	@Test
	void listsLoggerOfGivenNetworkAndRefreshes() throws Exception {
		try (StandIn standIn = new StandIn()) {
			ContentPanel panel = new ContentPanel(new String[] { "--network", "127.0.0.1" });
			JList<?> list = find(panel, JList.class, null);
			waitForList(list, 1);
			assertEquals("DL2 stand-in (127.0.0.1)", list.getModel().getElementAt(0).toString());
			assertFalse(find(panel, JButton.class, "Open").isEnabled());

			JButton refresh = find(panel, JButton.class, "Refresh");
			for (int i = 0; i < 50 && !refresh.isEnabled(); i++)
				Thread.sleep(100);
			refresh.doClick();
			// Waits before polling so the refresh has a chance to start and the check is less
			// likely to see the list from before it.
			Thread.sleep(300);
			waitForList(list, 1);
			assertEquals("DL2 stand-in (127.0.0.1)", list.getModel().getElementAt(0).toString());
		}
	}

	@Test
	void failedDiscoveryLetsTheUserRetry() throws Exception {
		// Names under .invalid never resolve, so discovery fails.
		ContentPanel panel = new ContentPanel(new String[] { "--network", "no-such-host.invalid" });
		JButton refresh = find(panel, JButton.class, "Refresh");
		for (int i = 0; i < 100 && !refresh.isEnabled(); i++)
			Thread.sleep(100);
		assertTrue(refresh.isEnabled());
	}
}
