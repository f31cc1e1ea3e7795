import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The game kept in "torino.dat": after a restart, and when the phone pauses the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RestartTest {

	@BeforeClass
	public static void toStartMenu() throws Exception {
		Phone.start();
		Phone.toStartMenu();
	}

	/** Stops the MIDlet and starts it again; past the logo, the language menu takes a language. */
	static void restart() throws Exception {
		Phone.restart();
		Phone.toLanguageMenu();
		Phone.ok();
	}

	@Test
	public void a_settingsAreBackAfterARestart() throws Exception {
		Phone.keys(Phone.DOWN, 2);
		Phone.fire(9);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.back();
		Phone.waitState(0);

		restart();
		Phone.waitState(0);
		assertEquals(2, Phone.number("difficulty"));
		assertTrue("sound off", (Boolean) Phone.data("musicOff"));
		assertTrue("hints off", (Boolean) Phone.data("hintsOff"));
		assertEquals(-1, Phone.get(Phone.canvas, "currentTrack"));
	}

	@Test
	public void b_championshipGoesOnAfterARestart() throws Exception {
		Phone.fire(19, 1, 6, 2, 5);
		String[] names = ((String[]) Phone.data("slotNames")).clone();

		// Continue goes back to the standings.
		restart();
		Phone.waitState(10);
		assertArrayEquals(new String[] { Phone.string(103), Phone.string(104) }, Phone.items());
		Phone.fire(5);
		assertEquals(4, Phone.number("playerCount"));
		assertTrue(Phone.texts().containsAll(java.util.Arrays.asList(names)));

		// Continue goes back into the run that was interrupted.
		Phone.key(Phone.FIRE);
		Phone.until("the run", Phone::playing);
		Phone.until("the run to be under way", () -> Phone.position(0) > 50);
		restart();
		Phone.waitState(10);
		double stopped = Phone.saved().players[0].previous[0] / 65536.0;
		assertTrue(stopped > 50);
		Phone.key(Phone.FIRE);
		Phone.until("the same run", Phone::playing);
		assertTrue(Phone.position(0) >= stopped);
		Phone.playRun(true);
		Phone.takeResult();
		Phone.waitState(11);

		// Quit ends the championship.
		restart();
		Phone.waitState(10);
		Phone.key(Phone.DOWN);
		Phone.fire(0);
		assertEquals(0, Phone.number("gameMode"));
		assertFalse((Boolean) Phone.data("championshipInProgress"));
		assertEquals(0, Phone.saved().gameMode);
	}

	@Test
	public void c_phonePausesSavesAndGoesOn() throws Exception {
		// Sound back on: the music pauses and resumes with the MIDlet.
		Phone.keys(Phone.DOWN, 2);
		Phone.fire(9);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.back();
		Phone.waitState(0);
		assertEquals(1, Phone.get(Phone.canvas, "soundState"));
		MIDletAccess phone = MIDletBridge.getMIDletAccess();
		phone.pauseApp();
		assertEquals(2, Phone.get(Phone.canvas, "soundState"));
		phone.startApp();
		assertEquals(1, Phone.get(Phone.canvas, "soundState"));

		// A run: paused and saved, then the pause menu, whose first item goes on with it.
		Phone.fire(19);
		Phone.key(Phone.DOWN);
		Phone.fire(3, 12);
		Phone.key(Phone.FIRE);
		Phone.until("the run", Phone::playing);
		Phone.until("the run to be under way", () -> Phone.position(0) > 20);
		phone.pauseApp();
		double paused = Phone.position(0);
		assertTrue((Boolean) Phone.get(Phone.canvas, "paused"));
		assertTrue(Phone.saved().runInProgress);
		assertEquals(paused, Phone.saved().players[0].previous[0] / 65536.0, 0);
		Thread.sleep(300);
		assertEquals(paused, Phone.position(0), 0);

		phone.startApp();
		Phone.waitState(12);
		Phone.key(Phone.FIRE);
		Phone.until("the same run", Phone::playing);
		assertTrue(Phone.position(0) >= paused);
		Phone.until("the run to go on", () -> Phone.position(0) > paused);
	}
}
