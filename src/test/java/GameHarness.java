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
		System.setProperty("user.home", Files.createTempDirectory("rms").toString());
	}

	// starts MID with the record store in user.home, as a phone keeps it between runs
	static void startMidlet() throws Exception {
		Engine.currentScene = null;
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
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	static void waitForScreen(final int id) throws Exception {
		waitFor("screen " + id, () -> onScreen(id), 10000);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void hold(int key, long millis) throws Exception {
		display().keyPressed(key);
		Thread.sleep(millis);
		display().keyReleased(key);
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
		press(FIRE);
		waitFor("main menu", () -> {
			if (onScreen(26) || onScreen(27)) {
				try {
					press(LEFT_SOFT);
				} catch (Exception e) {
				}
			}
			return onScreen(0);
		}, 20000);
	}
}
