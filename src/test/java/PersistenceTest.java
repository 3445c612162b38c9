/*
 * Changes game state, lets the MIDlet write its record store, overwrites the values in memory,
 * then starts the MIDlet again so the asserted values can only come from the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

// the record store: saved on exit and on each setting, loaded when the MIDlet starts again
public class PersistenceTest extends GameHarness {

	@Test
	public void exitAsksThenSavesAndDestroysTheMidlet() throws Exception {
		startToMainMenu();
		// An unlocked third pilot, level 7 and one best result are the values the store must
		// carry.
		Engine.pilotLocked[2] = false;
		GameScreen2.unlockedLevel = 7;
		Engine.bestResults[0][0][1] = 1234;
		press(RIGHT_SOFT);
		waitForScreen(20);
		press(FIRE);
		waitFor("the MIDlet destroyed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MID), 5000);
		// Reset after the MIDlet is gone, so that only loading can bring the values back.
		Engine.pilotLocked[2] = true;
		GameScreen2.unlockedLevel = 1;
		Engine.bestResults[0][0][1] = 0;
		startMidlet();
		waitForScreen(4);
		assertFalse(Engine.pilotLocked[2]);
		assertEquals(7, GameScreen2.unlockedLevel);
		assertEquals(1234, Engine.bestResults[0][0][1]);
	}

	@Test
	public void languageMusicAndHighScoresSurviveARestart() throws Exception {
		SettingsTest.openSettings();
		// FIRE on the first settings item turns music off; DOWN twice then opens the language
		// list, where the third entry, index 2, is picked.
		press(FIRE);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitForScreen(4);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitForScreen(0);
		// Cleared in memory; the restart must restore the language and the second default high
		// score.
		Engine.languageId = 0;
		Engine.highScoreNames[1].setLength(0);
		Engine.highScores[1] = 0;
		startMidlet();
		waitForScreen(4);
		assertEquals(2, Engine.languageId);
		assertEquals(0, Engine.musicPlayer.getMode());
		assertEquals("Muttley", Engine.highScoreNames[1].toString());
		assertEquals(120000, Engine.highScores[1]);
	}
}
