/*
 * Opens the pause menu during level 1, toggles music, opens and scrolls the help, then continues
 * and checks that the camera moves only once play resumes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// the pause menu (right soft key)
public class PlayPauseTest extends GameHarness {

	@Test
	public void pauseMenuContinuesTogglesMusicAndShowsTheHelp() throws Exception {
		startToMainMenu();
		startLevel(1);
		press(RIGHT_SOFT);
		assertTrue("paused", Engine.pauseMenuOpen);
		int y = i("cameraY");
		// The second item toggles music, and the third opens the help.
		press(DOWN);
		int music = Engine.musicPlayer.getMode();
		press(FIRE);
		assertNotEquals(music, Engine.musicPlayer.getMode());
		press(DOWN);
		press(FIRE);
		assertTrue("help open", (Boolean) get("helpOpen"));
		hold(DOWN, 400);
		assertTrue("help scrolled", i("menuScroll") < 0);
		press(RIGHT_SOFT);
		assertFalse((Boolean) get("helpOpen"));
		// Back on the first item, continue; the camera has not moved while paused.
		press(UP);
		press(UP);
		assertEquals(y, i("cameraY"));
		press(FIRE);
		assertFalse(Engine.pauseMenuOpen);
		Thread.sleep(300);
		assertTrue("playing again", i("cameraY") < y);
	}
}
