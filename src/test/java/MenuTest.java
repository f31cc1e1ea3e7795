/*
 * These tests cover the start menu and the screens it opens. All of them share one MIDlet, and the
 * @After step requires each test to end on the start menu. open() moves the highlight by wrapping
 * DOWN presses. Records are written into the game's data under the paint lock, then read back
 * through the scene's widgets found by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start menu and the screens it opens: options, records, help and about. */
public class MenuTest {

	@BeforeClass
	public static void toStartMenu() throws Exception {
		Phone.start();
		Phone.toStartMenu();
	}

	/**
	 * waitState times out after 20 s, so a test that strays fails here.
	 */
	@After
	public void backToStartMenu() throws Exception {
		Phone.waitState(0);
	}

	/** Opens a start menu item: the highlight moves down to it, then FIRE. */
	static void open(int item) throws Exception {
		// Wraps over the six items: from item 4 to item 1 takes (1 - 4 + 6) % 6 = 3 presses.
		Phone.keys(Phone.DOWN, (item - Phone.selected() + 6) % 6);
		assertEquals(item, Phone.selected());
		Phone.key(Phone.FIRE);
	}

	@Test
	public void startMenuWrapsOpensEachItemAndPlaysItsMusic() throws Exception {
		Phone.key(Phone.UP);
		assertEquals(5, Phone.selected());
		Phone.key(Phone.DOWN);
		assertEquals(0, Phone.selected());

		// Parallel to the six items: opens[i] is the menu state that item i reaches, and titles[i]
		// is the string id of its title.
		int[] opens = { 19, 11, 9, 7, 8, 20 };
		int[] titles = { 3, 16, 24, 23, 14, 17 };
		for (int item = 0; item < 6; item++) {
			open(item);
			Phone.waitState(opens[item]);
			assertEquals(Phone.string(titles[item]), Phone.title());
			Phone.back();
			Phone.waitState(0);
		}
		// The menus' track plays, and loops past its end (8.5 s).
		assertEquals(0, Phone.get(Phone.canvas, "currentTrack"));
		// The same player after 9 s, past the 8.5 s track, shows the track loops without a new
		// player; 400 is MIDP's Player.STARTED.
		Object player = Phone.get(Phone.canvas, "player");
		Thread.sleep(9000);
		assertEquals(player, Phone.get(Phone.canvas, "player"));
		assertEquals(1, Phone.get(Phone.canvas, "soundState"));
		assertEquals(400, Phone.call(player, "getState"));
	}

	@Test
	public void optionsChangeDifficultySoundHintsAndLanguage() throws Exception {
		open(2);
		Phone.waitState(9);
		int difficulty = Phone.number("difficulty");
		// Three presses cycle the difficulty modulo 3 back to its start (from 1: 2, 0, 1), and the
		// label follows as string 65 + value.
		for (int i = 1; i <= 3; i++) {
			Phone.key(Phone.FIRE);
			assertEquals((difficulty + i) % 3, Phone.number("difficulty"));
			assertEquals(Phone.string(65 + (difficulty + i) % 3), Phone.get(Phone.get(Phone.scene(), "difficultyValue"), "text"));
		}

		// Sound off stops the music, and the start menu then plays none; on brings it back.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals(Phone.string(38), Phone.get(Phone.get(Phone.scene(), "soundValue"), "text"));
		// A currentTrack of -1 is taken to mean no track is playing.
		assertEquals(-1, Phone.get(Phone.canvas, "currentTrack"));
		Phone.back();
		Phone.waitState(0);
		assertEquals(-1, Phone.get(Phone.canvas, "currentTrack"));
		open(2);
		Phone.waitState(9);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals(Phone.string(37), Phone.get(Phone.get(Phone.scene(), "soundValue"), "text"));

		// Hints off: Play goes straight into the run; on: the instructions come first.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals(Phone.string(38), Phone.get(Phone.get(Phone.scene(), "hintsValue"), "text"));
		Phone.back();
		Phone.waitState(0);
		assertEquals(0, Phone.get(Phone.canvas, "currentTrack"));
		// With hints off, FIRE on the event menu leads straight to playing, with no state 7 in
		// between.
		practice(1);
		Phone.key(Phone.FIRE);
		Phone.until("the run", Phone::playing);
		Phone.back();
		Phone.waitState(12);
		// Back from the run lands on the event menu; DOWN three times then FIRE reaches the start
		// menu.
		Phone.keys(Phone.DOWN, 3);
		Phone.fire(0);
		open(2);
		Phone.waitState(9);
		Phone.keys(Phone.DOWN, 2);
		Phone.key(Phone.FIRE);
		// A second toggle turns hints back on, so fire(7) below shows the instructions.
		assertFalse((Boolean) Phone.data("hintsOff"));
		Phone.back();
		Phone.waitState(0);
		practice(1);
		Phone.fire(7);
		Phone.back();
		Phone.waitState(12);

		// Options from the event menu comes back to it; the language changes the texts.
		Phone.keys(Phone.DOWN, 2);
		Phone.fire(9);
		Phone.keys(Phone.UP, 2);
		Phone.fire(16);
		Phone.keys(Phone.DOWN, 3);
		Phone.fire(9);
		assertEquals("Optionen", Phone.title());
		Phone.back();
		Phone.waitState(12);
		Phone.keys(Phone.DOWN, 3);
		Phone.fire(0);
		assertArrayEquals(new String[] { "Spielen", "Rekorde", "Optionen", "Hilfe", "Info", "Beenden" }, Phone.items());

		open(2);
		Phone.waitState(9);
		Phone.keys(Phone.UP, 2);
		// The first language restores the English titles for the tests after this one.
		Phone.fire(16, 9);
		assertEquals("Options", Phone.title());
		Phone.back();
	}

	/** From the start menu to the practice menu of an event. */
	static void practice(int event) throws Exception {
		open(0);
		Phone.waitState(19);
		Phone.key(Phone.DOWN);
		Phone.fire(3);
		Phone.keys(Phone.DOWN, event);
		Phone.fire(12);
	}

	@Test
	public void clearRecordsAsksFirstAndEmptiesAllFiveTables() throws Exception {
		int[][] scores = (int[][]) Phone.data("rankScores");
		// Place 0 of all five tables gets a distinct nonzero score, so clearing is visible on
		// each.
		Phone.between(() -> {
			for (int table = 0; table < 5; table++) {
				scores[table][0] = 1000 + table;
			}
		});
		open(2);
		Phone.waitState(9);
		Phone.keys(Phone.UP, 1);
		Phone.key(Phone.FIRE);
		assertTrue((Boolean) Phone.get(Phone.get(Phone.scene(), "confirmPanel"), "visible"));
		// A plain FIRE on the prompt closes it without clearing, so 1004 stays; LEFT then FIRE
		// picks the other choice, which clears every table to 0 and "---".
		Phone.key(Phone.FIRE);
		assertFalse((Boolean) Phone.get(Phone.get(Phone.scene(), "confirmPanel"), "visible"));
		assertEquals(1004, scores[4][0]);

		Phone.key(Phone.FIRE);
		Phone.key(Phone.LEFT);
		Phone.key(Phone.FIRE);
		for (int table = 0; table < 5; table++) {
			assertEquals(0, scores[table][0]);
			assertEquals("---", ((String[][]) Phone.data("rankNames"))[table][0]);
		}
		Phone.back();
	}

	@Test
	public void recordsSwitchTablesScrollAndFormatEachEvent() throws Exception {
		Phone.between(() -> {
			int[][] scores = (int[][]) Phone.data("rankScores");
			String[][] names = (String[][]) Phone.data("rankNames");
			for (int place = 0; place < 10; place++) {
				// Chosen to format as formatted[] at place 0: 35200 ms gives 0:35.20, 120 * 65536
				// + 32768 is 120.5 m, 66000 gives 1:06.0, and table 4 holds plain points.
				scores[0][place] = 35200 + place * 1000;
				scores[1][place] = (120 - place) * 65536 + 32768;
				scores[2][place] = 66000 + place * 1000;
				scores[3][place] = 71000 + place * 1000;
				scores[4][place] = 5000 - place * 100;
				for (int table = 0; table < 5; table++) {
					names[table][place] = "P" + place;
				}
			}
		});
		open(1);
		Phone.waitState(11);
		Object scene = Phone.scene();
		String[] formatted = { "0:35.20", "120.5", "1:06.0", "1:11.0", "5000" };
		String[] tables = { Phone.string(26), Phone.string(27), Phone.string(28), Phone.string(29), Phone.string(6) };
		// The championship table comes first; right goes on to the events, left back.
		for (int table : new int[] { 4, 0, 1, 2, 3, 4 }) {
			assertEquals(tables[table], Phone.get(Phone.get(scene, "tableLabel"), "text"));
			assertEquals("P0", Phone.get(((Object[]) Phone.get(scene, "rowNameLabels"))[0], "text"));
			assertEquals(formatted[table], Phone.get(((Object[]) Phone.get(scene, "rowValueLabels"))[0], "text"));
			Phone.key(Phone.RIGHT);
		}
		Phone.key(Phone.LEFT);
		assertEquals(tables[4], Phone.get(Phone.get(scene, "tableLabel"), "text"));

		// Up and down scroll the ten places; the arrows show where more lie.
		int rows = (Integer) Phone.get(scene, "visibleRows");
		// Scrolling only happens with fewer rows than ten places.
		assertTrue("fewer rows than places: " + rows, rows < 10);
		assertFalse((Boolean) Phone.get(Phone.get(scene, "leftArrow"), "visible"));
		assertTrue((Boolean) Phone.get(Phone.get(scene, "rightArrow"), "visible"));
		// Ten DOWNs clamp the offset at 10 - rows (with 6 rows, 4), so P9 fills the last row; one
		// UP gives 3.
		Phone.keys(Phone.DOWN, 10);
		assertEquals(10 - rows, Phone.get(scene, "scrollOffset"));
		assertTrue((Boolean) Phone.get(Phone.get(scene, "leftArrow"), "visible"));
		assertFalse((Boolean) Phone.get(Phone.get(scene, "rightArrow"), "visible"));
		assertEquals("P9", Phone.get(((Object[]) Phone.get(scene, "rowNameLabels"))[rows - 1], "text"));
		Phone.key(Phone.UP);
		assertEquals(9 - rows, Phone.get(scene, "scrollOffset"));
		Phone.back();
	}

	@Test
	public void helpAndAboutArePagedText() throws Exception {
		open(3);
		Phone.waitState(7);
		Object text = Phone.get(Phone.scene(), "pagedText");
		// On the first page only one arrow sprite shows, presumably the one pointing onward.
		assertTrue((Integer) Phone.get(text, "pageCount") > 1);
		assertEquals(1, arrows(text));
		Phone.key(Phone.DOWN);
		assertEquals(1, Phone.get(text, "pageIndex"));
		Phone.key(Phone.UP);
		// Two UPs from page 1 stop at 0: paging does not wrap at the top.
		Phone.key(Phone.UP);
		assertEquals(0, Phone.get(text, "pageIndex"));
		Phone.back();
		Phone.waitState(0);

		open(4);
		Phone.waitState(8);
		text = Phone.get(Phone.scene(), "pagedText");
		assertTrue(java.util.Arrays.asList((String[]) Phone.get(text, "lines")).contains("Version 1.1.9"));
		Phone.back();
	}

	/** The page arrows on the page shown: the sprites under the paged text. */
	static int arrows(Object widget) throws Exception {
		// Unlike Phone.collect, this ignores visibility and matches exact class names only,
		// walking children through firstChild and sibling.
		int count = widget.getClass().getName().equals("Sprite") ? 1 : 0;
		if (widget.getClass().getName().matches("Panel|PagedText")) {
			for (Object child = Phone.get(widget, "firstChild"); child != null; child = Phone.get(child, "sibling")) {
				count += arrows(child);
			}
		}
		return count;
	}
}
