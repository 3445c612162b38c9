/*
 * Drives the main menu with harness key presses and checks the screen number reached and menu
 * fields read by name. In these tests 0 is the main menu, 2 pilot select, 3 level select, 1
 * settings, 21 high scores, 24 how to play, 25 about, 20 the exit prompt and 5 the choice shown
 * when a saved game exists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// the main menu and the screens it opens, driven by keys
public class MenuTest extends GameHarness {

	@Test
	public void mainMenuOpensEachItemAndTheExitPrompt() throws Exception {
		startToMainMenu();
		// Listed by menu position, so item i is opened with i DOWN presses from the first item.
		int[] screens = {2, 1, 21, 24, 25};
		for (int i = 0; i < screens.length; i++) {
			for (int j = 0; j < i; j++) press(DOWN);
			press(FIRE);
			waitForScreen(screens[i]);
			// Backing out leaves the old item selected, so the loop that follows presses UP until
			// selectedOption is 0 and the next round counts its DOWN presses from the first item.
			press(RIGHT_SOFT);
			waitForScreen(0);
			while (menuField("selectedOption") != 0) press(UP);
		}
		// UP from the first of the five items wraps to the last, index 4.
		press(UP);
		assertEquals(4, menuField("selectedOption"));
		press(RIGHT_SOFT);
		waitForScreen(20);
		press(RIGHT_SOFT);
		waitForScreen(0);
		// a phone whose right soft key is 22 and reports -22: it is let go as it was pressed
		Engine.rightSoftKey = 22;
		press(-22);
		waitForScreen(20);
		press(-22);
		waitForScreen(0);
		Engine.rightSoftKey = RIGHT_SOFT;
		// With a saved game, FIRE on the first item opens screen 5 instead of pilot select.
		GameScreen.hasSavedGame = true;
		press(FIRE);
		waitForScreen(5);
	}

	@Test
	public void highScoresShowTheSixDefaults() throws Exception {
		startToMainMenu();
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitForScreen(21);
		assertEquals("Dastardly", Engine.highScoreNames[0].toString());
		assertEquals(200000, Engine.highScores[0]);
		assertEquals("Doodl", Engine.highScoreNames[5].toString());
		assertEquals(2000, Engine.highScores[5]);
	}

	@Test
	public void howToPlayScrollsAndTheShortAboutStaysInPlace() throws Exception {
		startToMainMenu();
		for (int i = 0; i < 3; i++) press(DOWN);
		press(FIRE);
		waitForScreen(24);
		hold(DOWN, 600);
		assertTrue(menuField("scrollOffset") < 0);
		// UP is held longer than DOWN was, which shows the offset stops at 0 instead of going past
		// it.
		hold(UP, 1500);
		assertEquals(0, menuField("scrollOffset"));
		press(RIGHT_SOFT);
		waitForScreen(0);
		// The menu kept item 3 selected, so one DOWN reaches the about item.
		press(DOWN);
		press(FIRE);
		waitForScreen(25);
		hold(DOWN, 600);
		assertEquals(0, menuField("scrollOffset"));
	}

	@Test
	public void pilotSelectWrapsAndALockedPilotShowsItsInfoBox() throws Exception {
		startToMainMenu();
		press(FIRE);
		waitForScreen(2);
		assertEquals(0, menuField("shownPilot"));
		// LEFT from pilot 0 wraps to 3; FIRE must wait until slidingLeft is 0.
		press(LEFT);
		waitFor("4th pilot", () -> menuField("shownPilot") == 3 && menuField("slidingLeft") == 0, 5000);
		press(FIRE);
		// The locked-pilot box sets lockNotice to 1, the locked-level box to 2, and FIRE closes
		// either one.
		assertEquals(1, menuField("lockNotice"));
		press(FIRE);
		assertEquals(-1, menuField("lockNotice"));
		press(RIGHT);
		waitFor("1st pilot", () -> menuField("shownPilot") == 0 && menuField("slidingRight") == 0, 5000);
		press(FIRE);
		waitForScreen(3);
	}

	@Test
	public void aLockedLevelShowsTheInfoBoxAndLevelOneStarts() throws Exception {
		startToMainMenu();
		press(FIRE);
		waitForScreen(2);
		press(FIRE);
		waitForScreen(3);
		press(RIGHT);
		assertEquals(2, menuField("levelNumber"));
		press(FIRE);
		assertEquals(2, menuField("lockNotice"));
		press(FIRE);
		press(LEFT);
		assertEquals(1, menuField("levelNumber"));
		press(FIRE);
		waitFor("the game scene", () -> Engine.currentScene instanceof GameScreen, 5000);
	}
}
