/*
 * These tests run in name order on one running game. Each one walks the emulated phone from the
 * start menu into a challenge against a record of one event: challenge() goes through the menus,
 * record() writes a table entry between frames, and play() plays the runs and collects their
 * results. Test a expects the empty-table message, b a time that enters the table above the
 * record, and c the best of three jumps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Challenges: a record picked from an event's table, played against, and beaten. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest {

	/**
	 * The MIDlet starts once for the class, so each test except the last must end back on the
	 * start menu (state 0).
	 */
	@BeforeClass
	public static void toStartMenu() throws Exception {
		Phone.start();
		Phone.toStartMenu();
	}

	/** From the start menu to the records of an event, to pick one. */
	static void challenge(int event) throws Exception {
		// Each fire waits for its menu state, so a wrong turn fails here with a timeout.
		Phone.fire(19);
		Phone.keys(Phone.DOWN, 2);
		Phone.fire(3);
		Phone.keys(Phone.DOWN, event);
		Phone.fire(11);
	}

	static void record(int table, int place, String name, int score) throws Exception {
		// Holding the paint lock keeps the game thread from reading a half-written entry between
		// its frames.
		Phone.between(() -> {
			((int[][]) Phone.data("rankScores"))[table][place] = score;
			((String[][]) Phone.data("rankNames"))[table][place] = name;
		});
	}

	/** Plays the challenge's runs from the event menu; returns their results. */
	static int[] play(boolean... well) throws Exception {
		// No state is awaited after the second key, so the loop waits for playing() before each
		// run.
		Phone.fire(7);
		Phone.key(Phone.FIRE);
		int[] results = new int[well.length];
		for (int run = 0; run < well.length; run++) {
			Phone.until("the run", Phone::playing);
			Phone.playRun(well[run]);
			// takeResult presses FIRE until the scene changes, so the next pass finds the next
			// run.
			results[run] = Phone.takeResult();
		}
		return results;
	}

	@Test
	public void a_emptyTableSaysSoAndReturns() throws Exception {
		// Table 2 was never filled here, so the empty-table text (string 10) is expected.
		challenge(2);
		assertTrue(Phone.texts().contains(Phone.string(10)));
		Phone.fire(3);
		Phone.back();
		Phone.waitState(19);
		Phone.back();
		Phone.waitState(0);
	}

	@Test
	public void b_betterRunEntersTheTableBesideTheRecord() throws Exception {
		// A lower time ranks higher: the better run must take place 0 and push Ace to place 1.
		record(0, 0, "Ace", 40000);
		record(0, 1, "Bo", 45000);
		challenge(0);
		Phone.key(Phone.DOWN);
		assertEquals(1, Phone.get(Phone.scene(), "selectedRow"));
		Phone.key(Phone.UP);
		Phone.fire(12);
		assertEquals("Ace", ((String[]) Phone.data("slotNames"))[1]);
		assertEquals(40000, ((int[][][]) Phone.data("slotResults"))[1][0][0]);

		int result = play(true)[0];
		Phone.waitState(11);
		assertEquals(Phone.string(11), Phone.title());
		assertEquals(result, ((int[][]) Phone.data("rankScores"))[0][0]);
		assertEquals(40000, ((int[][]) Phone.data("rankScores"))[0][1]);
		Phone.fire(4);
		List<String> shown = Phone.texts();
		assertTrue(shown.contains(Phone.call(Phone.canvas, "formatValue", 0, result)));
		assertTrue(shown.contains("Ace") && shown.contains("0:40.00"));

		// Back leads to the event menu, and its main menu item home.
		Phone.back();
		Phone.waitState(12);
		Phone.keys(Phone.DOWN, 3);
		Phone.fire(0);
	}

	@Test
	public void c_threeJumpsShowTheBestOne() throws Exception {
		// 90 metres in 16.16 fixed point, the unit Phone.position divides by 65536.
		record(1, 0, "Ace", 90 * 65536);
		challenge(1);
		Phone.fire(12);
		// Poor, good, poor: only the middle jump should beat both the record and the first jump.
		int[] jumps = play(false, true, false);
		assertTrue(jumps[1] > jumps[0] && jumps[1] > 90 * 65536);

		Phone.waitState(11);
		Phone.fire(4);
		List<String> shown = Phone.texts();
		assertTrue(shown.contains(Phone.call(Phone.canvas, "formatValue", 1, jumps[1])));
		assertFalse(shown.contains(Phone.call(Phone.canvas, "formatValue", 1, jumps[0])));

		// Any key plays the challenge again.
		Phone.key(Phone.FIRE);
		Phone.until("the next run", Phone::playing);
	}
}
