/*
 * Checks the rules the game rests on by calling its code directly: how results are written, how
 * the Animator stops at targets, the saved-state record read back after writing, computer results,
 * score conversion, the record tables and paged text layout. All tests share the MIDlet that Phone
 * starts once, and Phone.call, Phone.get and Phone.set reach its private members by name. Several
 * tests change the shared game data, and most of those changes run inside Phone.between. Later
 * tests see those changes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menus and the events rest on. */
public class RulesTest {

	/**
	 * 16.16 fixed point: M stands for 1.0, so 104 * M + M / 2 is 104.5.
	 */
	static final int M = 65536;

	@BeforeClass
	public static void toStartMenu() throws Exception {
		Phone.start();
		Phone.toStartMenu();
	}

	@Test
	public void formatValueWritesEachEventsUnits() {
		// Times are in milliseconds. 83459 ms is 1 min 23.459 s, written to hundredths for event 0
		// and to tenths for events 2 and 3. The digits are cut, not rounded, so 83459 gives .45
		// and 59999 gives 0:59.9.
		assertEquals("1:23.45", GameCanvas.formatValue(0, 83459));
		assertEquals("1:23.4", GameCanvas.formatValue(2, 83459));
		assertEquals("0:59.9", GameCanvas.formatValue(3, 59999));
		assertEquals("104.5", GameCanvas.formatValue(1, 104 * M + M / 2));
		// Type 4 is a plain count whose zero reads "0", while a zero in types 0 to 3 reads "---",
		// meaning no result.
		assertEquals("5000", GameCanvas.formatValue(4, 5000));
		assertEquals("0", GameCanvas.formatValue(4, 0));
		for (int type = 0; type < 4; type++) {
			assertEquals("---", GameCanvas.formatValue(type, 0));
		}
	}

	@Test
	public void animatorRecordsWhenAndWhereATargetIsCrossed() {
		Animator animator = new Animator(new AnimatorState());
		// Stop times read -1 until a crossing is recorded.
		animator.clearStopTimes();
		animator.setRange(0, -100 * M, 100 * M);
		animator.setRange(1, -100 * M, 100 * M);
		// As the checks below read it, this gives axis 0 a speed of 10 m/s and axis 1 a speed of
		// 40 m/s.
		animator.setValue(10 * M, 40 * M);
		animator.setTargetAndMode(0, 25 * M, 0);
		animator.advance(2000);
		// Axis 1 has no target, so it never records a stop time.
		assertEquals(-1, animator.getStopTime(1));
		// 25 m at 10 m/s: 2.5 s, not reached in 2 s.
		assertEquals(-1, animator.getStopTime(0));
		animator.advance(1000);
		// The 30 ms of leeway covers the animator's steps of about 50 ms.
		assertEquals(2500, animator.getStopTime(0), 30);
		// Index 0 holds the target on the crossing axis and index 1 holds the other axis at that
		// moment: 40 m/s for 2.5 s is 100 m.
		int[] crossing = animator.getTransitions(0);
		assertEquals(25 * M, crossing[0]);
		// Where the other axis was at the crossing, within its last 50 ms step: 40 m/s for 2.5 s.
		assertEquals(100.0, crossing[1] / (double) M, 0.3);
	}

	@Test
	public void animatorModesKeepTheValueOnOneSideOfTheTarget() {
		Animator rising = new Animator(new AnimatorState());
		rising.setRange(0, -100 * M, 100 * M);
		rising.setValue(10 * M, 0);
		// Mode 1 with target 5 m on a rising axis.
		rising.setTargetAndMode(0, 5 * M, 1);
		rising.advance(1000);
		// After 1 s at 10 m/s the axis would be at 10 m, but it is held at the 5 m target, and the
		// 10 m/s that setValue gave reads back as 0.
		assertEquals(5 * M, rising.getPreviousValue(0));
		assertEquals(0, rising.getValue(0));
		// A push below the target is allowed, since the mode only bars passing it upward.
		rising.nudge(0, -M);
		rising.advance(1000);
		assertTrue("it may move back away", rising.getPreviousValue(0) < 5 * M);

		Animator falling = new Animator(new AnimatorState());
		falling.setRange(1, -100 * M, 100 * M);
		falling.setInitial(0, 4 * M);
		falling.setSpeed(0, -10 * M);
		falling.setTargetAndMode(1, 0, 2);
		falling.advance(3000);
		assertEquals(0, falling.getPreviousValue(1));
		// The 40 ms of leeway covers the step size.
		assertEquals(894, falling.getStopTime(1), 40);
	}

	@Test
	public void gameStateRecordReadsBackWhole() throws Exception {
		GameState written = new GameState();
		// Each field gets a value of its own, so a field that is skipped, or written and read in a
		// different place, shows up as a mismatch.
		fill(written, 1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		written.writeState(new DataOutputStream(bytes));
		GameState read = new GameState();
		read.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		for (Field f : GameState.class.getFields()) {
			// These three are documented as kept out of the record.
			if (!Modifier.isStatic(f.getModifiers()) && !f.getName().matches("languageChosen|language|menuIndex")) {
				// describe compares arrays and AnimatorState by their contents, not by object
				// identity.
				assertEquals(f.getName(), describe(f.get(written)), describe(f.get(read)));
			}
		}
	}

	/** Gives every public field, and every item of its arrays, a value of its own; returns the next. */
	private static int fill(Object owner, int n) throws Exception {
		// Only public fields are filled; getFields gives no fixed order, but the values stay
		// distinct in any order.
		for (Field f : owner.getClass().getFields()) {
			if (Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			if (f.getType().isArray()) {
				// The array is filled in place, so every array field must already hold an
				// allocated array.
				n = fillArray(f.get(owner), n);
			} else if (f.getType() == int.class) {
				f.setInt(owner, n++);
			} else if (f.getType() == boolean.class) {
				// A boolean takes the parity of n, and n still moves on, so later ints stay
				// distinct.
				f.setBoolean(owner, n++ % 2 == 0);
			} else {
				// Any other field is taken to be a String; a field of another type would make set
				// throw.
				f.set(owner, "s" + n++);
			}
		}
		return n;
	}

	private static int fillArray(Object array, int n) throws Exception {
		Class<?> type = array.getClass().getComponentType();
		for (int i = 0; i < Array.getLength(array); i++) {
			if (type == int.class) {
				Array.setInt(array, i, n++);
			} else if (type == boolean.class) {
				Array.setBoolean(array, i, n++ % 2 == 0);
			} else if (type == String.class) {
				Array.set(array, i, "s" + n++);
			} else if (type.isArray()) {
				n = fillArray(Array.get(array, i), n);
			} else {
				// Any other element is an object such as AnimatorState, filled field by field, so
				// it must not be null.
				n = fill(Array.get(array, i), n);
			}
		}
		return n;
	}

	private static String describe(Object value) throws Exception {
		// An AnimatorState is spelled out field by field, so that two separate objects with equal
		// fields compare equal.
		if (value instanceof AnimatorState) {
			StringBuilder fields = new StringBuilder();
			for (Field f : AnimatorState.class.getFields()) {
				fields.append(describe(f.get(value))).append(' ');
			}
			return fields.toString();
		}
		if (value instanceof AnimatorState[]) {
			StringBuilder items = new StringBuilder();
			for (Object item : (Object[]) value) {
				items.append(describe(item)).append(' ');
			}
			return items.toString();
		}
		// Wrapping the value in an array lets deepToString print nested and primitive arrays by
		// content, and print null as well.
		return Arrays.deepToString(new Object[] { value });
	}

	/** The table range of each event's results, best and worst, from convertScore's tables. */
	static final int[][] RANGE = { { 34000, 63000 }, { 130 * M, 60 * M }, { 65000, 180000 }, { 70000, 150000 } };

	@Test
	public void computerResultsFallInTheEventsRangeBetterWithDifficulty() throws Exception {
		// For each event and difficulty, all four slots are set up and then finishTurn fills in
		// the results of slots 1 to 3.
		for (int event = 0; event < 4; event++) {
			int[] results = new int[3];
			for (int difficulty = 0; difficulty < 3; difficulty++) {
				final int e = event, d = difficulty;
				Phone.between(() -> {
					Phone.set(Phone.data(), "gameMode", 2);
					Phone.set(Phone.data(), "playerCount", 4);
					Phone.set(Phone.data(), "humanCount", 1);
					Phone.set(Phone.data(), "event", e);
					Phone.set(Phone.data(), "difficulty", d);
					int[][][] cells = (int[][][]) Phone.data("slotResults");
					int[] countries = (int[]) Phone.data("slotCountries");
					for (int slot = 0; slot < 4; slot++) {
						countries[slot] = slot + 5;
						// Slot 0 gets its event's worst table value, and the other slots start at
						// zero.
						cells[slot][e] = new int[] { slot == 0 ? RANGE[e][1] : 0, 0, 0 };
					}
					Phone.call(Phone.canvas, "finishTurn");
				});
				for (int slot = 1; slot < 4; slot++) {
					int result = ((int[][][]) Phone.data("slotResults"))[slot][event][0];
					// The ends are ordered with min and max because a jump table runs from the
					// larger value down while a time table runs up.
					assertTrue(event + "/" + difficulty + ": " + result, Math.min(RANGE[event][0], RANGE[event][1]) <= result
							&& result <= Math.max(RANGE[event][0], RANGE[event][1]));
				}
				// Slot 1 at each difficulty is compared across difficulties below.
				results[difficulty] = ((int[][][]) Phone.data("slotResults"))[1][event][0];
			}
			// The same athlete always does better on hard than on easy (the random part is smaller
			// than the step between them).
			assertTrue(Arrays.toString(results), Integer.signum(results[2] - results[0]) == (event == 1 ? 1 : -1));
		}
	}

	@Test
	public void skillTurnsIntoAResultThatTurnsBackIntoTheSameSkill() throws Exception {
		for (int event = 0; event < 4; event++) {
			for (int skill = 1400; skill >= 1; skill--) {
				Object result = Phone.call(Phone.canvas, "convertScore", 0, event, skill);
				// Mode 0 turns a skill into a result and mode 1 turns it back. Every skill from
				// 1400 down to 1 must return within 1.
				assertEquals(event + "/" + skill + ": " + result, skill, (Integer) Phone.call(Phone.canvas, "convertScore", 1, event, result), 1);
			}
		}
	}

	@Test
	public void highScoresKeepEachTablesOrderTiesAndTenPlaces() throws Exception {
		Phone.between(() -> {
			Phone.call(Phone.canvas, "clearRecords");
			// With two humans, slot 2's 30000 must stay out even though it is the best time.
			Phone.set(Phone.data(), "humanCount", 2);
			String[] names = (String[]) Phone.data("slotNames");
			names[0] = "A";
			names[1] = "B";
			names[2] = "C";
			int[][][] cells = (int[][][]) Phone.data("slotResults");
			int[][] scores = (int[][]) Phone.data("rankScores");
			// Times: lower first; a tie stays behind the older entry; slot 2 is no player.
			scores[0][0] = 40000;
			// Place 1 already holds 45000 under "old", so B's equal 45000 goes after it.
			scores[0][1] = 45000;
			((String[][]) Phone.data("rankNames"))[0][1] = "old";
			cells[0][0][0] = 42000;
			cells[1][0][0] = 45000;
			cells[2][0][0] = 30000;
			assertTrue((Boolean) Phone.call(Phone.canvas, "updateRecords", 0));
			// Jumps: higher first, each of the three.
			cells[0][1] = new int[] { 100 * M, 106 * M, 0 };
			cells[1][1] = new int[] { 103 * M, 0, 0 };
			Phone.call(Phone.canvas, "updateRecords", 1);
			// Ten places: a better entry pushes the tenth out.
			for (int place = 0; place < 10; place++) {
				scores[2][place] = 70000 + place * 1000;
			}
			// A's 70500 goes in second and pushes 79000 out of tenth place. B's 0 is no result and
			// goes nowhere.
			cells[0][2][0] = 70500;
			cells[1][2][0] = 0;
			Phone.call(Phone.canvas, "updateRecords", 2);
			// Totals: higher first, from slotTotals.
			int[] totals = (int[]) Phone.data("slotTotals");
			totals[0] = 3000;
			totals[1] = 5000;
			Phone.call(Phone.canvas, "updateRecords", 4);
		});
		int[][] scores = (int[][]) Phone.data("rankScores");
		String[][] names = (String[][]) Phone.data("rankNames");
		// Place 0 keeps its default "---" name beside the preset 40000.
		assertArrayEquals(new int[] { 40000, 42000, 45000, 45000, 0 }, Arrays.copyOf(scores[0], 5));
		assertArrayEquals(new String[] { "---", "A", "old", "B", "---" }, Arrays.copyOf(names[0], 5));
		assertArrayEquals(new int[] { 106 * M, 103 * M, 100 * M, 0 }, Arrays.copyOf(scores[1], 4));
		assertArrayEquals(new int[] { 70000, 70500, 71000, 72000, 73000, 74000, 75000, 76000, 77000, 78000 }, scores[2]);
		assertArrayEquals(new int[] { 5000, 3000, 0 }, Arrays.copyOf(scores[4], 3));
		assertFalse(Arrays.asList(names[0]).contains("C"));
	}

	@Test
	public void pagedTextBreaksAtDollarsAndWidthAndSharesALineBetweenPages() throws Exception {
		// The height of the small font sets the page height below.
		int font = (Integer) Phone.call(Phone.get(Phone.canvas, "smallFont"), "getHeight");
		Object[] text = new Object[1];
		Phone.between(() -> {
			text[0] = Class.forName("PagedText", true, Phone.canvas.getClass().getClassLoader())
					.getConstructor(Phone.canvas.getClass()).newInstance(Phone.canvas);
			// Room for three lines a page, and about a dozen letters a line.
			Phone.call(text[0], "setSize", 13 + 70, 3 + 3 * (font - 1));
			// "$" forces a line break wherever it falls.
			Phone.call(text[0], "layoutText", "One two$three four five six seven eight nine ten eleven", 2, 0, 0xFFFFFF);
		});
		String[] lines = (String[]) Phone.get(text[0], "lines");
		int count = (Integer) Phone.get(text[0], "lineCount");
		assertEquals("One two", lines[0]);
		assertTrue(lines[1].startsWith("three"));
		// Joining the lines after the first gives back the text after "$" exactly, so breaks fall
		// only between words and no word is lost.
		assertEquals("three four five six seven eight nine ten eleven", String.join(" ", Arrays.copyOfRange(lines, 1, count)));
		int pages = (Integer) Phone.get(text[0], "pageCount");
		int[] starts = (int[]) Phone.get(text[0], "pageStarts");
		assertTrue(count > 3 && pages > 1);
		for (int page = 1; page < pages; page++) {
			// With three lines a page, each page starts two lines after the previous one, so a
			// page's last line is repeated as the next page's first line.
			assertEquals("a page starts on the last line of the one before", starts[page - 1] + 2, starts[page]);
		}
		Phone.between(() -> Phone.call(text[0], "nextPage"));
		assertEquals(1, Phone.get(text[0], "pageIndex"));
	}

	/** Laid out off the paint lock, so that a layout that never ends fails this test alone. */
	@Test(timeout = 20000)
	public void pagedTextEndsOnABreakWithNoSpaceAfterItAndOnALastWordWiderThanALine() throws Exception {
		// Built and laid out directly, not inside Phone.between.
		Object text = Class.forName("PagedText", true, Phone.canvas.getClass().getClassLoader())
				.getConstructor(Phone.canvas.getClass()).newInstance(Phone.canvas);
		Phone.call(text, "setSize", 4 + 40, 100);
		String[] texts = { "Go$on", "Go on$", "A Wordwiderthanaline" };
		// A trailing "$" adds no empty line, and a word wider than the line goes on a line of its
		// own, unsplit.
		String[][] expected = { { "Go", "on" }, { "Go on" }, { "A", "Wordwiderthanaline" } };
		for (int i = 0; i < texts.length; i++) {
			Phone.call(text, "layoutText", texts[i], 0, 0, 0xFFFFFF);
			assertArrayEquals(expected[i], Arrays.copyOf((String[]) Phone.get(text, "lines"), (Integer) Phone.get(text, "lineCount")));
		}
	}
}
