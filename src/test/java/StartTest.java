/*
 * Checks the state after the harness reaches the main menu: language 0 with the label Exit, and
 * music on.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameHarness {

	@Test
	public void splashLanguageAndSoundLeadToTheEnglishMainMenu() throws Exception {
		startToMainMenu();
		assertEquals(0, Engine.languageId);
		assertEquals("Exit", Engine.barLabels[1].toString());
		assertEquals(1, Engine.musicPlayer.getMode());
	}
}
