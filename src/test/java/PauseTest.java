/*
 * Pauses the running game in two ways and checks that the loop's tick counter stops and the music
 * track is dropped, then that both come back on resume.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

// the phone's pauseApp/startApp and the canvas's hideNotify/showNotify stop and restart the loop
public class PauseTest extends GameHarness {

	static void assertLoopStopsAndResumes(Runnable pause, Runnable resume) throws Exception {
		pause.run();
		// The first wait lets a tick already under way finish before the counter is sampled.
		Thread.sleep(400);
		int ticks = Engine.tickCount;
		Thread.sleep(500);
		assertEquals(ticks, Engine.tickCount);
		// trackIndex is -1 while stopped and 1 once the menu track is back.
		assertEquals(-1, Engine.musicPlayer.trackIndex);
		resume.run();
		waitFor("the loop running", () -> Engine.tickCount > ticks + 4, 3000);
		assertEquals(1, Engine.musicPlayer.trackIndex);
	}

	@Test
	public void pauseAppAndHideNotifyPauseTheLoopUntilResumed() throws Exception {
		startToMainMenu();
		assertLoopStopsAndResumes(() -> MIDletBridge.getMIDletAccess().pauseApp(), () -> {
			try {
				MIDletBridge.getMIDletAccess().startApp();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertLoopStopsAndResumes(() -> Engine.canvas.hideNotify(), () -> Engine.canvas.showNotify());
		// Pausing leaves the mode alone, and the menu still opens the exit prompt afterwards.
		assertEquals(1, Engine.musicPlayer.getMode());
		press(RIGHT_SOFT);
		waitForScreen(20);
	}
}
