/*
 * Plays level 15 to its gate, closes the statistics and checks for the closing image, the
 * scrolling closing text and the level's best result before the menu comes back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// a level in play: passing the last level shows the closing scene (see PlayTest)
public class PlayEndTest extends GameHarness {
	@Test
	public void passingLevel15ShowsTheClosingScene() throws Exception {
		startToMainMenu();
		startLevel(15);
		set("lives", (byte) 5);
		set("cameraY", 4);
		playUntil("the statistics box", () -> (Boolean) get("resultsShown"), 15000);
		// The first FIRE ends the bonus count and the second closes the box.
		press(FIRE);
		press(FIRE);
		// The image's height tells when tileImage holds the closing picture.
		int h = javax.microedition.lcdui.Image.createImage("/end.png").getHeight();
		playUntil("the end image", () -> (Boolean) get("gameWon") && Engine.tileImage != null && Engine.tileImage.getHeight() == h, 8000);
		playUntil("the closing text", () -> i("phase") == 3, 8000);
		Thread.sleep(300); // loading its images
		assertTrue(get("textBuffer").toString().length() > 0);
		int y = i("menuScroll");
		Thread.sleep(300);
		assertTrue("the text scrolls", i("menuScroll") < y);
		press(FIRE);
		waitFor("the menu", () -> menu() != null, 5000);
		// Level 15 is stored at index 14.
		assertEquals(100, Engine.bestResults[0][14][0]);
	}
}
