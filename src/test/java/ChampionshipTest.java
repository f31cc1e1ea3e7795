import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A championship: its set-up, then all four events through to the records. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChampionshipTest {

	@BeforeClass
	public static void toStartMenu() throws Exception {
		Phone.start();
		Phone.toStartMenu();
	}

	/** From the start menu to the player count of a new championship. */
	static void newChampionship() throws Exception {
		Phone.fire(19, 1);
	}

	static String name() throws Exception {
		return (String) Phone.get(Phone.scene(), "nameText");
	}

	@Test
	public void a_setUpNamesCountriesAndRivals() throws Exception {
		newChampionship();
		Phone.key(Phone.DOWN);
		Phone.fire(6);
		assertEquals(2, Phone.number("humanCount"));
		assertEquals("Player 1", Phone.get(Phone.get(Phone.scene(), "playerLabel"), "text"));

		// Back deletes, and on an empty name goes back a step.
		Phone.back();
		Phone.back();
		Phone.back();
		assertEquals("", name());
		Phone.back();
		Phone.waitState(1);
		Phone.key(Phone.DOWN);
		Phone.fire(6);
		Phone.back();
		Phone.back();
		Phone.back();

		// Multi-tap: the same key within a second cycles its letters, another key moves on.
		Phone.key('2');
		Phone.key('2');
		assertEquals("B", name());
		Phone.key('3');
		assertEquals("BD", name());
		Phone.key('3');
		Phone.key('3');
		assertEquals("BF", name());
		// A second without a key moves on too.
		Thread.sleep(1200);
		Phone.key('3');
		assertEquals("BFD", name());
		// Left and right move the cursor; a key replaces the letter under it.
		Thread.sleep(1200);
		Phone.key(Phone.LEFT);
		Phone.key(Phone.LEFT);
		Phone.key('4');
		assertEquals("BGD", name());
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.RIGHT);
		// At most 8 letters: the eighth place takes every further letter.
		for (char key : "56789056".toCharArray()) {
			Phone.key(key);
		}
		assertEquals(8, name().length());
		Phone.fire(2);
		assertEquals(name(0), ((String[]) Phone.data("slotNames"))[0]);

		// The country cycles both ways; its flag and name follow.
		int[] countries = (int[]) Phone.data("slotCountries");
		Phone.key(Phone.RIGHT);
		assertEquals(1, countries[0]);
		Phone.keys(Phone.LEFT, 2);
		assertEquals(10, countries[0]);
		assertEquals(10, Phone.get(Phone.get(Phone.scene(), "flagSprite"), "frameIndex"));
		assertEquals(Phone.string(78), Phone.get(Phone.get(Phone.scene(), "countryLabel"), "text"));
		Phone.key(Phone.FIRE);

		// The second player leaves his name empty: it becomes 2UP.
		Phone.waitState(6);
		assertEquals("Player 2", Phone.get(Phone.get(Phone.scene(), "playerLabel"), "text"));
		Phone.back();
		Phone.back();
		Phone.back();
		Phone.fire(2);
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIRE);

		// The computer's athletes fill slots 2 and 3, each from another country.
		Phone.waitState(5);
		String[] names = (String[]) Phone.data("slotNames");
		assertEquals("2UP", names[1]);
		for (int slot = 2; slot < 4; slot++) {
			for (int other = 0; other < slot; other++) {
				assertNotEquals(countries[other], countries[slot]);
			}
			assertEquals(Phone.string(79 + countries[slot]), names[slot]);
		}
		assertEquals(4, Phone.number("playerCount"));

		// Quit from the championship menu.
		Phone.back();
		Phone.waitState(12);
		Phone.keys(Phone.DOWN, 3);
		Phone.fire(0);
	}

	static String name(int slot) throws Exception {
		return ((String[]) Phone.data("slotNames"))[slot];
	}

	@Test
	public void b_fourEventsThenTheTotalsEnterTheRecords() throws Exception {
		newChampionship();
		Phone.fire(6, 2, 5);
		int[] points = (int[]) Phone.data("slotTotals");

		for (int event = 0; event < 4; event++) {
			int track = event < 2 ? 2 : 3;
			assertEquals(event, Phone.number("event"));
			// The standings name the next event; a key brings its instructions, then the run.
			Phone.fire(7);
			assertTrue(Phone.string(30 + event).startsWith(((String[]) Phone.get(Phone.get(Phone.scene(), "pagedText"), "lines"))[0]));
			Phone.key(Phone.FIRE);
			for (int jump = 0; jump < (event == 1 ? 3 : 1); jump++) {
				Phone.until("the run", Phone::playing);
				assertEquals(jump, ((int[]) Phone.data("slotAttempts"))[0]);
				Phone.until("the run's music", () -> (Integer) Phone.get(Phone.canvas, "currentTrack") == track);
				Phone.playRun(true);
				Phone.takeResult();
			}

			// A first result on an empty table is a new record, with its fanfare played once; then
			// the event's results.
			Phone.waitState(11);
			assertEquals(Phone.string(11), Phone.title());
			assertTrue(((boolean[][]) Phone.data("rankFlags"))[event][0]);
			assertEquals(4, Phone.get(Phone.canvas, "currentTrack"));
			Phone.until("the fanfare's end", () -> (Integer) Phone.get(Phone.canvas, "soundState") == 0, 10000);
			Phone.fire(4);
			int[][][] cells = (int[][][]) Phone.data("slotResults");
			for (int slot = 0; slot < 4; slot++) {
				assertTrue("slot " + slot + " has a result", cells[slot][event][0] != 0);
				assertTrue("slot " + slot + " has points", points[slot] > 0);
			}
			Phone.fire(5);
			assertEquals(1, Phone.get(Phone.canvas, "currentTrack"));
			assertEquals(1, Phone.get(Phone.canvas, "soundState"));
		}

		// The totals enter the championship table; after the last standings come the records, then
		// the start menu.
		assertEquals(points[0], ((int[][]) Phone.data("rankScores"))[4][0]);
		assertEquals(name(0), ((String[][]) Phone.data("rankNames"))[4][0]);
		Phone.fire(11);
		assertEquals(0, Phone.number("gameMode"));
		assertEquals(Phone.string(16), Phone.title());
		Phone.back();
		Phone.waitState(0);
	}
}
