/*
 * Quitting from the start menu first asks for confirmation, and Back leaves the start menu
 * showing. OK shows the credits, then the MIDlet ends, and the record store must hold the
 * difficulty that was set in options.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit asks first; yes shows the credits, saves the game and ends the MIDlet. */
public class ExitTest {

	@Test
	public void noReturnsYesShowsCreditsSavesAndEnds() throws Exception {
		Phone.start();
		Phone.toStartMenu();
		Phone.keys(Phone.DOWN, 2);
		Phone.fire(9);
		Phone.key(Phone.FIRE);
		// Read after one FIRE in options has changed it.
		int difficulty = Phone.number("difficulty");
		Phone.back();
		Phone.waitState(0);

		Phone.key(Phone.UP);
		Phone.fire(20);
		assertTrue(Phone.texts().contains(Phone.string(40)));
		Phone.back();
		Phone.waitState(0);

		Phone.key(Phone.UP);
		Phone.fire(20);
		Phone.ok();
		Phone.until("the credits", () -> Phone.scene() != null && Phone.texts().contains(Phone.string(95)));
		assertTrue(Phone.texts().contains("Studios, Ltd."));
		Phone.until("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
		assertEquals(difficulty, Phone.saved().difficulty);
	}
}
