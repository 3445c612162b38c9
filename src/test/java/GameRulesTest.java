/*
 * Goes from a fresh record store to the main menu, starts level 1 once for the whole class, then
 * suspends the level so that each test can set the running GameScreen's private fields and call
 * its rules by reflection. All tests share this one scene, so each one first sets the fields its
 * result depends on.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// the rules the level rests on, in one running level 1
public class GameRulesTest extends GameHarness {

	@BeforeClass
	public static void level() throws Exception {
		startToMainMenu();
		startLevel(1);
		set("suspended", true); // the level stands still: the rules are called directly
		Thread.sleep(300);
	}

	@Test
	public void pickupsTouchingThePlayerAreCollected() throws Exception {
		// heroX and heroY are 16.16, so the shift gives pixels.
		short px = (short) (i("heroX") >> 16), py = (short) (i("heroY") >> 16);
		set("lives", (byte) 2);
		set("weaponLevel", (byte) 1);
		set("energy", (short) 10);
		set("specialWeapon", (byte) -1);
		int[][] en = (int[][]) get("enemies");
		// One enemy is spawned 80 pixels above the player so that the closing check, that every
		// enemy's [3] is 0, has something to clear.
		call("spawn", 0, px, py - 80, 0);
		for (int type : new int[] {1, 2, 4, 9, 28, 55}) {
			// Each pickup is put on the player and collected by its own updatePickups call before
			// the next one is added.
			call("addPickup", (byte) type, px, py);
			call("updatePickups");
		}
		assertEquals(3, i("lives"));
		assertEquals(2, i("weaponLevel"));
		assertEquals(i("maxEnergy"), i("energy"));
		assertTrue("an orbiting option", ((int[][]) get("wingmen"))[0][0] > 0);
		assertEquals(1, i("specialWeapon"));
		for (int[] e : en) assertEquals("the smart bomb clears the enemies", 0, e[3]);
	}

	@Test
	public void clearingTheEnemiesAfterAStreakDropsTheShieldPickupOnce() throws Exception {
		int[][] en = (int[][]) get("enemies");
		short[][] pickups = (short[][]) get("pickups");
		// Empties every enemy and pickup slot, then puts a single enemy in slot 5 with [3] set to
		// 10.
		for (int[] e : en) e[3] = 0;
		for (short[] p : pickups) p[0] = 0;
		en[5][0] = 7;
		en[5][3] = 10;
		set("killStreak", (byte) 10); // ten kills in a row
		call("destroyAllEnemies");
		int drops = 0;
		// Counts pickups of type 55; exactly one must be dropped.
		for (short[] p : pickups) if (p[0] == 55) drops++;
		assertEquals(1, drops);
		assertEquals(0, en[5][3]);
	}

	@Test
	public void energyRunsOutAndALifeIsLost() throws Exception {
		set("playerState", (byte) 0);
		set("shieldStrength", 0);
		set("lives", (byte) 3);
		set("weaponLevel", (byte) 4);
		set("energy", (short) 12);
		// 12 energy minus 10 leaves 2; the next 10 empties it, costs a life, lowers the weapon
		// level by one and refills energy.
		call("damagePlayer", 10);
		assertEquals(2, i("energy"));
		assertEquals(3, i("lives"));
		call("damagePlayer", 10);
		assertEquals(2, i("lives"));
		assertEquals("the weapon level drops", 3, i("weaponLevel"));
		assertEquals(i("maxEnergy"), i("energy"));
		call("damagePlayer", 10);
		assertEquals("no damage while the life is lost", i("maxEnergy"), i("energy"));
	}

	@Test
	public void theWeaponLevelSetsTheVolley() throws Exception {
		int[][] shots = (int[][]) get("shots");
		for (int level : new int[] {1, 3}) {
			// Marks every shot free with -1 so only shots fired after this count.
			for (int[] s : shots) s[0] = -1;
			set("weaponLevel", (byte) level);
			set("playerState", (byte) 0);
			set("suspended", false);
			waitFor("a volley", () -> shots[shots.length - 1][0] >= 0 || shots[0][0] >= 0, 2000);
			set("suspended", true);
			java.util.TreeSet<Integer> xs = new java.util.TreeSet<>();
			int top = Integer.MAX_VALUE;
			for (int[] s : shots) if (s[0] >= 0) top = Math.min(top, s[2]);
			// Only shots within 8 pixels of the topmost one count, which keeps a single volley;
			// its distinct x positions must equal the weapon level.
			for (int[] s : shots) if (s[0] >= 0 && s[2] < top + (8 << 16)) xs.add(s[1] >> 16);
			assertEquals("shots side by side at weapon level " + level, level, xs.size());
		}
	}

	@Test
	public void aDestructibleTileBreaksUnderEnoughHits() throws Exception {
		byte[][] tiles = ((MapData) get("tileMap")).tiles[0];
		int row = 20;
		// Tile 6 goes in columns 3 and 4 of row 20; the first 30-point hit leaves column 3
		// standing, the second breaks it and adds 100 to the score.
		tiles[row][3] = 6;
		tiles[row][4] = 6; // another one in the row: no row bonus yet
		call("addBreakableTile", 3, row);
		long score = Engine.score;
		call("damageTile", 3, row, 30);
		assertEquals(6, tiles[row][3]);
		call("damageTile", 3, row, 30);
		assertEquals(0, tiles[row][3]);
		assertEquals(score + 100, Engine.score);
	}

	@Test
	public void thePlayerCollidesWithSolidTilesOnly() throws Exception {
		set("playerState", (byte) 0);
		set("shieldStrength", 0);
		int y = 800;
		set("heroY", y << 16);
		set("energy", (short) 100);
		byte[][] tiles = ((MapData) get("tileMap")).tiles[0];
		// 800 >> 5 is row 25, so columns 3 and 4 are emptied in rows 24 to 27. At x 100 the player
		// hits nothing, while at x 0 the collision costs 8 energy (100 to 92) and moves heroY to y
		// + 2.
		for (int r = (y >> 5) - 1; r <= (y >> 5) + 2; r++) tiles[r][3] = tiles[r][4] = 0;
		set("heroX", 100 << 16);
		assertFalse((Boolean) call("checkCollision"));
		set("heroX", 0);
		set("savedX", 100 << 16);
		set("savedY", y << 16);
		assertTrue((Boolean) call("checkCollision"));
		assertEquals("the wall costs energy", 92, i("energy"));
		assertEquals("pushed back", y + 2, i("heroY") >> 16);
	}

	@Test
	public void saveAndRestoreRoundTrip() throws Exception {
		set("cameraY", 777);
		set("lives", (byte) 4);
		set("weaponLevel", (byte) 6);
		set("kills", (short) 9);
		Engine.score = 4321;
		// Saves, overwrites the same fields, then restores and checks the saved values come back;
		// hasSavedGame is cleared at the end.
		call("saveState");
		set("cameraY", 1);
		set("lives", (byte) 1);
		set("weaponLevel", (byte) 1);
		set("kills", (short) 0);
		Engine.score = 0;
		call("restoreState");
		assertEquals(777, i("cameraY"));
		assertEquals(4, i("lives"));
		assertEquals(6, i("weaponLevel"));
		assertEquals(9, i("kills"));
		assertEquals(4321, Engine.score);
		GameScreen.hasSavedGame = false;
	}
}
