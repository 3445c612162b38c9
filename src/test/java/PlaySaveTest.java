/*
 * Quits a level from the pause menu so the game is saved, then checks that Play continues it
 * exactly where it stopped, and that the other choice discards it and goes to pilot select.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// quit from the pause menu saves; Play then continues the saved game or starts anew
public class PlaySaveTest extends GameHarness {

	static void quit() throws Exception {
		press(RIGHT_SOFT);
		// Three DOWN presses reach the fourth pause item, quit.
		for (int k = 0; k < 3; k++) press(DOWN);
		press(FIRE);
		waitForScreen(0);
		assertTrue(GameScreen.hasSavedGame);
		// With a saved game, Play opens screen 5, whose first choice continues.
		press(FIRE);
		waitForScreen(5);
	}

	@Test
	public void quitSavesContinueRestoresTheLevelAndNewGameDropsIt() throws Exception {
		startToMainMenu();
		startLevel(2);
		Thread.sleep(1500);
		Engine.score = 1234;
		set("suspended", true);
		int y = i("cameraY"), x = i("heroX");
		quit();
		press(FIRE);
		waitFor("the saved level", () -> Engine.currentScene instanceof GameScreen && Engine.progress >= Engine.progressMax, 20000);
		assertEquals(2, i("currentStage"));
		assertEquals(y, i("cameraY"));
		assertEquals(x, i("heroX"));
		assertEquals(1234, Engine.score);
		assertTrue("continued paused", Engine.pauseMenuOpen);
		press(RIGHT_SOFT);
		quit();
		// The second choice leads to screen 30, and FIRE there reaches pilot select with the save
		// gone.
		press(DOWN);
		press(FIRE);
		waitForScreen(30);
		press(FIRE);
		waitForScreen(2);
		assertFalse(GameScreen.hasSavedGame);
	}
}
