/*
 * Starts the MIDlet and checks that a key cuts a logo stage short. Pressing on past the logo
 * reaches the language menu, and taking its first item leads to the English start menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts: the logo, the language menu, then the start menu. */
public class StartTest {

	@Test
	public void logoThenLanguageMenuThenStartMenu() throws Exception {
		Phone.start();
		Phone.until("the logo", () -> Phone.scene() != null && Phone.scene().getClass().getName().equals("LoadingScreen"));
		Object logo = Phone.scene();
		int stage = (Integer) Phone.get(logo, "stage");
		long pressed = System.currentTimeMillis();
		Phone.key(Phone.FIRE);
		Phone.until("the next logo stage", () -> (Integer) Phone.get(logo, "stage") > stage);
		// A stage lasts at least 2 s, so a change within 1.5 s shows that the key ended it.
		assertTrue("a key skips a stage that lasts 2 s at least", System.currentTimeMillis() - pressed < 1500);

		// FIRE is pressed every 200 ms until state 16, the language menu, appears.
		Phone.until("the language menu", () -> {
			Phone.key(Phone.FIRE);
			Thread.sleep(200);
			return Phone.state() == 16;
		});
		assertEquals(Phone.string(96), Phone.title());
		assertArrayEquals(new String[] { "English", "Español", "Français", "Deutsch", "Italiano" }, Phone.items());

		Phone.ok();
		Phone.waitState(0);
		assertArrayEquals(new String[] { "Play", "Records", "Options", "Help", "About", "Exit" }, Phone.items());
	}
}
