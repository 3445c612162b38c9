import static org.junit.Assert.*;

import org.junit.Test;

// a run whose score makes the table ends in name entry; multi-tap digits, OK stores the name
public class NameEntryTest extends GameHarness {

	@Test
	public void aHighScoreTakesANameByMultiTapDigits() throws Exception {
		startToMainMenu();
		startLevel(1);
		set("lives", (byte) 0);
		set("energy", (short) 1);
		// This beats the top default of 200000, so the name goes to rank 0.
		Engine.score = 987654;
		// Holding LEFT with one life and one energy point left loses the run, as in
		// PlayGameOverTest.
		display().keyPressed(LEFT);
		waitFor("name entry", () -> {
			try {
				// FIRE closes the level's dialogs along the way. Reads can fail while scenes
				// change, and such a failure only skips that poll.
				if (menu() == null && (Boolean) get("panelVisible")) press(FIRE); // the level's dialogs
			} catch (Exception e) {
			}
			return onScreen(22);
		}, 20000);
		display().keyReleased(LEFT);
		Thread.sleep(300);
		// Two quick presses of '2' give 'b'. The 1200 ms pause commits it, so '3' starts a new
		// letter, 'd'.
		press('2');
		press('2');
		Thread.sleep(1200);
		press('3');
		press(FIRE);
		waitForScreen(21);
		assertEquals(987654, Engine.highScores[0]);
		assertEquals("bd", Engine.highScoreNames[0].toString());
	}
}
