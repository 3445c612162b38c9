/*
 * Starts the MIDlet on an empty record store, waits for screen 4, and keeps that GameScreen2 so
 * its private methods can be called by reflection. The tests check that insertScore keeps a sorted
 * table of six, how updateLevelLock opens levels, and that every language file has the same number
 * of lines per section as English.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

// the rules under the menus: high score insertion, level unlocking, the texts of each language
public class MenuRulesTest extends GameHarness {

	static GameScreen2 scene;

	@BeforeClass
	public static void start() throws Exception {
		freshRecordStore();
		startMidlet();
		waitForScreen(4);
		scene = menu();
	}

	static Object invoke(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = GameScreen2.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(scene, args);
	}

	static void insert(String name, long score) throws Exception {
		// The name is passed as its default-charset bytes, matching insertScore's byte[]
		// parameter.
		invoke("insertScore", new Class<?>[] {byte[].class, long.class}, name.getBytes(), score);
	}

	@Test
	public void aScoreGoesInItsPlaceAndTheTableKeepsSix() throws Exception {
		insert("Bob", 50000);
		insert("Low", 1000);
		// Bob at 50000 goes in fourth place and pushes the rest down; Low at 1000 is below the
		// sixth score and is not kept.
		String[] names = {"Dastardly", "Muttley", "Penelope", "Bob", "Hill Mob", "Caveman"};
		long[] scores = {200000, 120000, 60000, 50000, 30000, 10000};
		for (int i = 0; i < 6; i++) {
			assertEquals(names[i], Engine.highScoreNames[i].toString());
			assertEquals(scores[i], Engine.highScores[i]);
		}
	}

	static boolean locked(int level) throws Exception {
		Field n = GameScreen2.class.getDeclaredField("levelNumber");
		n.setAccessible(true);
		// Sets levelNumber before calling updateLevelLock, which recomputes levelLocked for that
		// level.
		n.set(scene, (byte) level);
		invoke("updateLevelLock", new Class<?>[0]);
		Field f = GameScreen2.class.getDeclaredField("levelLocked");
		f.setAccessible(true);
		return f.getBoolean(scene); // true = locked
	}

	@Test
	public void levelsOpenUpToTheUnlockedOneAndAfterAFinishedWorld() throws Exception {
		GameScreen.pilot = 1;
		GameScreen2.unlockedLevel = 3;
		assertEquals(false, locked(1));
		assertEquals(false, locked(3));
		assertEquals(true, locked(4));
		assertEquals(true, locked(6));
		// Pilot 1 at 100 on level index 4 opens levels 4 to 6 and leaves 7 and later locked.
		Engine.bestResults[1][4][0] = 100;
		assertEquals(false, locked(4));
		assertEquals(false, locked(6));
		assertEquals(true, locked(7));
		assertEquals(true, locked(11));
	}

	@Test
	public void everyLanguageHasTheLinesOfTheEnglishTexts() {
		String[] paths = {"/m", "/a", "/h"};
		for (String path : paths) {
			for (int section = 1; section <= 13; section++) {
				Engine.languageId = 0;
				int english = Engine.loadTexts(path, section).length;
				// Languages 1 to 4 are each compared with English for /m, /a and /h, sections 1 to
				// 13.
				for (byte lang = 1; lang < 5; lang++) {
					Engine.languageId = lang;
					assertEquals(path + "." + lang + " #" + section, english, Engine.loadTexts(path, section).length);
				}
			}
		}
		// Resets to English so later tests load English texts.
		Engine.languageId = 0;
	}
}
