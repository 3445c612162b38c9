import static org.junit.Assert.*;

import org.junit.Test;

// a level in play: the gate at its end shows the statistics and leads to the next level (see PlayTest)
public class PlayGateTest extends GameHarness {
	@Test
	public void theGateStatisticsAndTheNextLevel() throws Exception {
		startToMainMenu();
		startLevel(1);
		set("lives", (byte) 5);
		set("medals", (byte) 2);
		set("cameraY", 4);
		playUntil("the gate", () -> i("phase") == 2, 5000);
		playUntil("the statistics box", () -> (Boolean) get("resultsShown"), 15000);
		int c = i("medalBonus");
		Thread.sleep(300);
		assertTrue("the bonus counts down", i("medalBonus") < c);
		// FIRE skips the count straight to 0.
		press(FIRE);
		assertEquals(0, i("medalBonus"));
		press(FIRE);
		waitFor("level 2", () -> {
			try {
				// Level 2 counts as ready once it has loaded and the curtain has finished. Reads
				// during the scene switch may throw.
				return i("currentStage") == 2 && Engine.progress >= Engine.progressMax && !(Boolean) get("curtainOpening");
			} catch (Exception e) {
				return false;
			}
		}, 15000);
		assertEquals(2, GameScreen2.unlockedLevel);
		// Level 1's best result is at index 0.
		assertEquals(100, Engine.bestResults[0][0][0]);
	}
}
