import static org.junit.Assert.*;

import org.junit.Test;

// a level in play: the player's shots hit an enemy until it dies (see PlayTest)
public class PlayShootTest extends GameHarness {
	@Test
	public void anEnemyInTheShotsPathLosesHitsAndDies() throws Exception {
		startToMainMenu();
		startLevel(1);
		set("lives", (byte) 5);
		int[][] en = (int[][]) get("enemies");
		for (int[] e : en) e[3] = 0;
		int kills = i("kills");
		// The spawn sits in front of the hero. heroX keeps pixels in its upper 16 bits, so with
		// heroX >> 16 = 50 and playerWidth 24 the x is 50 + 12 - 6 = 56.
		call("spawn", 0, (i("heroX") >> 16) + (i("playerWidth") >> 1) - 6, i("cameraY") + 10, 8); // a turret: it stays
		playUntil("the enemy shot down", () -> i("kills") > kills, 8000);
		assertTrue(Engine.score > 0);
	}
}
