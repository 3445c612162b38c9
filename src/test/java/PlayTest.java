/*
 * Starts level 1 and checks the tile map, movement right, upward scrolling, shots in flight, and
 * that the level holds still while its first dialog shows.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// a level started from level select loads, scrolls and plays
public class PlayTest extends GameHarness {

	@Test
	public void levelLoadsScrollsAndThePlayerMovesAndFires() throws Exception {
		startToMainMenu();
		startLevel(1);
		assertNotNull(get("tileMap"));
		// heroX is compared after a shift by 16, so only its whole-pixel part counts.
		int y0 = i("cameraY"), x0 = i("heroX") >> 16;
		hold(RIGHT, 600);
		assertTrue("moved right", (i("heroX") >> 16) > x0);
		assertTrue("scrolled", i("cameraY") < y0);
		int shots = 0;
		// Only shot slots whose first value is 0 or more are counted.
		for (int[] m : (int[][]) get("shots")) if (m[0] >= 0) shots++;
		assertTrue("shots in flight", shots > 0);
		playUntil("the level's first dialog", () -> (Boolean) get("panelVisible"), 5000);
		int y = i("cameraY");
		Thread.sleep(300);
		assertEquals("the dialog holds the level", y, i("cameraY"));
		playUntil("the dialog closed", () -> !(Boolean) get("suspended"), 8000);
	}
}
