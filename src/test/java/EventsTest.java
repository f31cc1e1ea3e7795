import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Each event played in practice through the real keys: a good run beats a poor one. And a run
 * paused with Back goes on where it was.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventsTest {

	@BeforeClass
	public static void toPracticeMenu() throws Exception {
		Phone.start();
		Phone.toStartMenu();
		Phone.fire(19);
		Phone.key(Phone.DOWN);
		Phone.fire(3);
	}

	/** From the event list, or from the practice menu of an event, into a run of the given event. */
	static void startRun(int event) throws Exception {
		if (Phone.state() == 12 && Phone.number("event") != event) {
			Phone.keys(Phone.DOWN, 4);
			Phone.fire(3);
		}
		if (Phone.state() == 3) {
			Phone.keys(Phone.DOWN, event);
			Phone.fire(12);
		}
		assertEquals(event, Phone.number("event"));
		Phone.fire(7);
		Phone.key(Phone.FIRE);
		Phone.until("the run", Phone::playing);
	}

	/** Plays a practice run; its result is shown until a key, and then the event menu shows. */
	static int run(int event, boolean well) throws Exception {
		startRun(event);
		Phone.playRun(well);
		assertTrue("the run is not over until its result is taken", (Boolean) Phone.data("runInProgress"));
		int result = Phone.takeResult();
		Phone.waitState(12);
		assertTrue(!(Boolean) Phone.data("runInProgress"));
		return result;
	}

	@Test
	public void skatingStrokesOnAlternateFeetGoFaster() throws Exception {
		int good = run(0, true), poor = run(0, false);
		assertTrue(good + " beats " + poor, good < 38000 && poor > 60000);
	}

	@Test
	public void jumpingFromTheEdgeGoesFarther() throws Exception {
		int good = run(1, true), poor = run(1, false);
		assertTrue(good / 65536.0 + " beats " + poor / 65536.0, good > 100 * 65536 && poor < 70 * 65536);
	}

	@Test
	public void bobsleighSteeredOffTheWallsIsFaster() throws Exception {
		int good = run(2, true), poor = run(2, false);
		assertTrue(good + " beats " + poor, good < 75000 && poor > 85000);
	}

	@Test
	public void superGThroughEveryGateIsFaster() throws Exception {
		int good = run(3, true);
		int missed = Phone.number("gatesMissed");
		int poor = run(3, false);
		assertTrue(missed + " gates missed against " + Phone.number("gatesMissed"), missed < 2 && Phone.number("gatesMissed") > 6);
		assertTrue(good + " beats " + poor, good < 80000 && poor > 95000);
	}

	@Test
	public void pausedRunGoesOnWhereItWas() throws Exception {
		startRun(0);
		Phone.until("the start", () -> Phone.number("mode") == Phone.RUNNING);
		Thread.sleep(1000);
		Phone.back();
		Phone.waitState(12);
		assertTrue((Boolean) Phone.data("runInProgress"));
		double paused = Phone.position(0);
		int time = Phone.raceTime();
		Thread.sleep(500);
		assertEquals(paused, Phone.position(0), 0);

		Phone.key(Phone.FIRE);
		Phone.until("the same run", Phone::playing);
		assertTrue("the run goes on from where it was", Phone.position(0) >= paused && Phone.raceTime() >= time);
		Phone.until("the run to go on", () -> Phone.position(0) > paused);
		Phone.playRun(true);
		Phone.takeResult();
		Phone.waitState(12);
	}
}
