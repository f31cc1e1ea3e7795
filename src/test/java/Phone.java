import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletThread;

/**
 * Starts the real MIDlet in MicroEmulator without a window, in the test's JVM, and works it as a
 * player would: keys through GameCanvas.keyPressed and keyReleased with the device's key codes,
 * soft keys through the canvas's own commands. The game's classes come from MicroEmulator's class
 * loader, so everything of theirs is reached by reflection.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	static Object midlet, canvas;

	private Phone() {
	}

	/** Starts the MIDlet with the test device and record stores in memory. */
	static void start() throws Exception {
		Headless.main(new String[] { "--device", System.getProperty("device"), "--appclasspath",
				System.getProperty("suite"), "Torino" });
		attach();
	}

	/**
	 * Stops the MIDlet as the phone does (destroyApp) and starts it again in the same emulator. A
	 * phone's VM would end the old game thread. MicroEmulator interrupts it after a grace period, and
	 * should it be waiting for a paint then, the game loop takes the interrupt for an error and quits
	 * the old game once more, saving it over the new one's record: so the old thread is left alone.
	 */
	static void restart() throws Exception {
		Object old = midlet;
		MIDletThread.graceTerminationPeriod = Integer.MAX_VALUE;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		attach();
		if (midlet == old) {
			throw new AssertionError("the MIDlet did not start again");
		}
	}

	private static void attach() throws Exception {
		midlet = MIDletBridge.getCurrentMIDlet();
		canvas = get(midlet, "gameScreen");
	}

	/** Skips the logo stages with a key each: the language menu shows. */
	static void toLanguageMenu() throws Exception {
		until("the language menu", () -> {
			if (state() == 16) {
				return true;
			}
			key(FIRE);
			Thread.sleep(100);
			return false;
		});
	}

	/** Skips the logo and picks the first language: the start menu shows. */
	static void toStartMenu() throws Exception {
		toLanguageMenu();
		ok();
		waitState(0);
	}

	/** The game's record as the record store "torino.dat" holds it. */
	static GameState saved() throws Exception {
		RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("torino.dat", false);
		GameState state = new GameState();
		state.readState(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
		store.closeRecordStore();
		return state;
	}

	// Keys.

	static void press(int code) throws Exception {
		call(canvas, "keyPressed", code);
	}

	static void release(int code) throws Exception {
		call(canvas, "keyReleased", code);
	}

	/** Presses and releases a key, then waits until the game has handled it. */
	static void key(int code) throws Exception {
		press(code);
		release(code);
		settle();
	}

	/** FIRE, then the menu state it leads to, for each state in turn. */
	static void fire(int... states) throws Exception {
		for (int state : states) {
			key(FIRE);
			waitState(state);
		}
	}

	static void keys(int code, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			key(code);
		}
	}

	/** The left soft key (OK, "Select"). */
	static void ok() throws Exception {
		soft("okCommand");
	}

	/** The right soft key (BACK). */
	static void back() throws Exception {
		soft("backCommand");
	}

	private static void soft(String command) throws Exception {
		call(canvas, "commandAction", get(canvas, command), canvas);
		settle();
	}

	/** Waits until the game thread has taken every queued key and finished the frame. */
	static void settle() throws Exception {
		until("the keys to be handled", () -> (Integer) get(canvas, "queueCount") == 0);
		synchronized (get(canvas, "paintLock")) {
			// The game thread holds the lock while it handles keys and updates the scene.
		}
	}

	/** Runs on the game's side of the paint lock, between two frames. */
	static void between(Step step) throws Exception {
		synchronized (get(canvas, "paintLock")) {
			step.run();
		}
	}

	// Runs.

	static final int RUNNING = 1, OVER = 3;

	/** Plays the current run to its end, well or as a player who presses nothing that helps. */
	static void playRun(boolean well) throws Exception {
		until("the start", () -> number("mode") == RUNNING);
		switch (number("event")) {
		case 0:
			while (number("mode") == RUNNING) {
				key(LEFT);
				if (well) {
					key(RIGHT);
				}
				Thread.sleep(20);
			}
			break;
		case 1:
			if (well) {
				until("the edge", () -> position(0) > -1.5);
				key(FIRE);
			}
			break;
		default:
			if (well) {
				steer();
			}
		}
		until("the finish", () -> number("mode") == OVER, 60000);
	}

	/** A 16.16 position of the run's Animator, in metres. */
	static double position(int axis) throws Exception {
		return motion("previous", axis) / 65536.0;
	}

	/** The race clock of the run, in ms. */
	static int raceTime() throws Exception {
		return (Integer) get(((Object[]) data("players"))[0], "time");
	}

	static int motion(String field, int axis) throws Exception {
		return ((int[]) get(((Object[]) data("players"))[0], field))[axis];
	}

	/**
	 * Holds LEFT or RIGHT while the athlete, allowing for his drift, is off the line: the middle of
	 * the bobsleigh's channel, the middle of the next gate in the Super-G.
	 */
	private static void steer() throws Exception {
		int held = 0;
		while (number("mode") == RUNNING) {
			double line = number("event") == 2 ? 0 : number("checkpoint") % 2 == 0 ? -6 : 6;
			double off = position(1) + motion("current", 1) / 65536.0 / 2 - line;
			int want = off > 0.5 ? LEFT : off < -0.5 ? RIGHT : 0;
			if (want != held) {
				if (held != 0) {
					release(held);
				}
				if (want != 0) {
					press(want);
				}
				held = want;
			}
			Thread.sleep(20);
		}
		if (held != 0) {
			release(held);
		}
	}

	/** The finished run's result, then a key to hand it on; waits until the scene has changed. */
	static int takeResult() throws Exception {
		Object run = scene();
		int result = (Integer) call(run, "result");
		until("the result to be taken", () -> {
			key(FIRE);
			return scene() != run;
		});
		return result;
	}

	// What the game shows.

	static Object data() throws Exception {
		return get(canvas, "gameData");
	}

	static Object data(String field) throws Exception {
		return get(data(), field);
	}

	static int number(String field) throws Exception {
		return (Integer) data(field);
	}

	static Object scene() throws Exception {
		return get(canvas, "currentScene");
	}

	/** The menu state (GameMenuScreen.menuState), or -1 when another scene shows. */
	static int state() throws Exception {
		Object scene = scene();
		return scene != null && scene.getClass().getName().equals("GameMenuScreen") ? (Integer) get(scene, "menuState") : -1;
	}

	static boolean playing() throws Exception {
		Object scene = scene();
		return scene != null && scene.getClass().getName().equals("GameplayScene")
				&& (Integer) get(canvas, "loadProgress") == 100;
	}

	/** The texts of the current menu's items. */
	static String[] items() throws Exception {
		Object[] labels = (Object[]) get(scene(), "menuItems");
		int count = (Integer) get(scene(), "itemCount");
		String[] texts = new String[count];
		for (int i = 0; i < count; i++) {
			texts[i] = (String) get(labels[i], "text");
		}
		return texts;
	}

	/** Every text the current scene shows. */
	static List<String> texts() throws Exception {
		List<String> texts = new ArrayList<>();
		collect(scene(), texts);
		return texts;
	}

	private static void collect(Object widget, List<String> texts) throws Exception {
		if (!(Boolean) get(widget, "visible")) {
			return;
		}
		if (widget.getClass().getName().equals("TextLabel") && get(widget, "text") != null) {
			texts.add((String) get(widget, "text"));
		}
		for (Class<?> c = widget.getClass(); c != null; c = c.getSuperclass()) {
			if (c.getName().equals("Panel")) {
				for (Object child = get(widget, "firstChild"); child != null; child = get(child, "sibling")) {
					collect(child, texts);
				}
			}
		}
	}

	static String title() throws Exception {
		return (String) get(get(scene(), "titleLabel"), "text");
	}

	static int selected() throws Exception {
		return (Integer) get(scene(), "selectedItem");
	}

	static String string(int id) throws Exception {
		return (String) call(canvas, "getString", id);
	}

	/** Waits for a menu state, and for the game thread to finish building it (it clears the keys). */
	static void waitState(int state) throws Exception {
		until("menu state " + state, () -> state() == state);
		settle();
	}

	// Reflection and waiting.

	interface Step {
		void run() throws Exception;
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void until(String what, Condition condition) throws Exception {
		until(what, condition, 20000);
	}

	static void until(String what, Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited in vain for " + what);
			}
			Thread.sleep(10);
		}
	}

	static Object get(Object target, String name) throws Exception {
		return field(target, name).get(target instanceof Class ? null : target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target instanceof Class ? null : target, value);
	}

	private static Field field(Object target, String name) throws Exception {
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object call(Object target, String name, Object... args) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
