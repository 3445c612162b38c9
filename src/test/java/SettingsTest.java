/*
 * Opens settings from the main menu and checks the music toggle, the confirmed reset of the
 * high-score table to its defaults, and that picking another language reloads the bar labels and
 * the how-to-play text.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// settings: music on/off (the /1.mid track stops and starts again), clear high scores, language
public class SettingsTest extends GameHarness {

	static void openSettings() throws Exception {
		startToMainMenu();
		press(DOWN);
		press(FIRE);
		// Settings is screen 1, reached by one DOWN and FIRE; the tests below begin here.
		waitForScreen(1);
	}

	@Test
	public void musicTogglesOffAndOn() throws Exception {
		openSettings();
		press(FIRE);
		// Off stops the track, so trackIndex is -1, and on starts track 1 again.
		assertEquals(0, Engine.musicPlayer.getMode());
		assertEquals(-1, Engine.musicPlayer.trackIndex);
		press(FIRE);
		assertEquals(1, Engine.musicPlayer.getMode());
		assertEquals(1, Engine.musicPlayer.trackIndex);
	}

	@Test
	public void clearingAsksAndThenRestoresTheDefaultTable() throws Exception {
		openSettings();
		// The first entry is overwritten so that the reset can be seen.
		Engine.highScoreNames[0].setLength(0);
		Engine.highScoreNames[0].append("ace");
		Engine.highScores[0] = 900000;
		press(DOWN);
		// Screen 23 asks first, and FIRE confirms and returns to settings.
		press(FIRE);
		waitForScreen(23);
		press(FIRE);
		waitForScreen(1);
		assertEquals("Dastardly", Engine.highScoreNames[0].toString());
		assertEquals(200000, Engine.highScores[0]);
		assertEquals(2000, Engine.highScores[5]);
	}

	@Test
	public void anotherLanguageReloadsTheTexts() throws Exception {
		openSettings();
		// The third item opens the language list (4), and one DOWN picks language 1.
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitForScreen(4);
		press(DOWN);
		press(FIRE);
		waitForScreen(0);
		assertEquals(1, Engine.languageId);
		assertEquals("Quitter", Engine.barLabels[1].toString());
		assertEquals("Vole", Engine.howToPlayText.substring(0, 4));
	}
}
