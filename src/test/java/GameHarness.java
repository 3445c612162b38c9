import java.nio.file.Files;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// starts the real MIDlet headless in MicroEmulator, in this JVM, and drives it with the device's keys
public abstract class GameHarness {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	interface Condition {
		boolean holds();
	}

	// a new, empty record store for the MIDlets started after this
	static void freshRecordStore() throws Exception {
		// Must run before startMidlet: the record store is kept under user.home, and a new
		// temporary directory means no saved data.
		System.setProperty("user.home", Files.createTempDirectory("rms").toString());
	}

	private static boolean started;

	// starts MID with the record store in user.home, as a phone keeps it between runs
	static void startMidlet() throws Exception {
		// Cleared so that waits do not match the scene of an earlier run.
		Engine.currentScene = null;
		// a phone loads the classes afresh at each start: the language menu shows again, no key is held
		if (started) {
			// Static fields survive between starts in one JVM. Without these resets a key still
			// held from the last run would never show as newly pressed.
			GameScreen2.langSelectPending = GameScreen2.langMenuEnabled = true;
			java.lang.reflect.Field held = Engine.class.getDeclaredField("keysHeld");
			held.setAccessible(true);
			held.setInt(null, 0);
		}
		started = true;
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "MID"});
	}

	static GameScreen2 menu() {
		return Engine.currentScene instanceof GameScreen2 ? (GameScreen2) Engine.currentScene : null;
	}

	static boolean onScreen(int id) {
		return menu() != null && menu().screenId == id;
	}

	static void waitFor(String what, Condition c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " on screen " + (menu() == null ? "-" : "" + menu().screenId));
			Thread.sleep(20);
		}
	}

	static void waitForScreen(final int id) throws Exception {
		waitFor("screen " + id, () -> onScreen(id), 10000);
	}

	// a private field of the menu scene, read where the game shows it only on screen
	static int menuField(String name) {
		try {
			java.lang.reflect.Field f = GameScreen2.class.getDeclaredField(name);
			f.setAccessible(true);
			Object v = f.get(menu());
			// Booleans are returned as 1 or 0.
			return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void hold(int key, long millis) throws Exception {
		display().keyPressed(key);
		Thread.sleep(millis);
		display().keyReleased(key);
		// The pause lets the loop see the release before the next press, so two presses do not
		// merge into one long hold.
		Thread.sleep(200);
	}

	static void press(int key) throws Exception {
		hold(key, 150);
	}

	// the first start: English, music on, the intro skipped with the soft key, to the main menu
	static void startToMainMenu() throws Exception {
		freshRecordStore();
		startMidlet();
		waitForScreen(4);
		press(FIRE);
		waitForScreen(28);
		Thread.sleep(200); // the loop blocked 4 s on the brand images: let it see the first FIRE released
		press(FIRE);
		waitFor("main menu", () -> {
			// Screens 26 and 27 are skipped with the left soft key on every poll, until the main
			// menu shows.
			if (onScreen(26) || onScreen(27)) {
				try {
					press(LEFT_SOFT);
				} catch (Exception e) {
				}
			}
			return onScreen(0);
		}, 20000);
	}

	// from the main menu: Play, the first pilot, level n (unlocked first); waits until the level has loaded
	static GameScreen startLevel(int n) throws Exception {
		GameScreen2.unlockedLevel = (byte) n;
		GameScreen.hasSavedGame = false; // a fresh record store holds no saved game
		press(FIRE);
		waitForScreen(2);
		press(FIRE);
		waitForScreen(3);
		// Level n is n - 1 presses to the right of the first one.
		for (int i = 1; i < n; i++) press(RIGHT);
		press(FIRE);
		// Waits until loading has reached its last step, not only until the scene has changed.
		waitFor("level " + n, () -> Engine.currentScene instanceof GameScreen && Engine.progress >= Engine.progressMax, 20000);
		return (GameScreen) Engine.currentScene;
	}

	// the running GameScreen's private members, by reflection
	static Object get(String name) throws Exception {
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(Engine.currentScene);
	}

	static void set(String name, Object value) throws Exception {
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(Engine.currentScene, value);
	}

	static Object call(String name, Object... args) throws Exception {
		for (java.lang.reflect.Method m : GameScreen.class.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				try {
					return m.invoke(Engine.currentScene, args);
				} catch (IllegalArgumentException wrongOverload) {
				}
			}
		throw new NoSuchMethodException(name);
	}

	static int i(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	interface Check {
		boolean holds() throws Exception;
	}

	// plays on, closing every dialog with FIRE, until c holds
	static void playUntil(String what, Check c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			// Read on every poll, because dialogs open during play.
			if ((Boolean) get("panelVisible")) press(FIRE);
			Thread.sleep(20);
		}
	}
}
