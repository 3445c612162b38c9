/*
 * Plays level 1 with no lives and one energy point, steering left until the life is lost, then
 * checks the game-over image, the return to the main menu and that no saved game remains.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// a level in play: losing the last life ends the game (see PlayTest)
public class PlayGameOverTest extends GameHarness {
	@Test
	public void losingTheLastLifeEndsInGameOver() throws Exception {
		startToMainMenu();
		startLevel(1);
		set("lives", (byte) 0);
		set("energy", (short) 1);
		display().keyPressed(LEFT);
		playUntil("the last life lost", () -> i("lives") < 0, 5000);
		display().keyReleased(LEFT);
		// The height of /go.png tells when tileImage holds the game-over picture.
		int h = javax.microedition.lcdui.Image.createImage("/go.png").getHeight();
		playUntil("the game over image", () -> (Boolean) get("gameOver") && Engine.tileImage != null && Engine.tileImage.getHeight() == h, 8000);
		assertFalse((Boolean) get("gameWon"));
		waitForScreen(0);
		assertFalse(GameScreen.hasSavedGame);
	}
}
