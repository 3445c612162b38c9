/*
 * Tests SoundPlayer on its own, without the harness: a new player starts in mode 5, and a track
 * asked for while the music is off does not start.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// SoundPlayer.setMode: 0 off, 1 on, 5 the first start; other values wrap into 0..2
public class MusicTest {

	@Test
	public void setModeKeepsTheKnownModesAndWrapsTheOthers() {
		SoundPlayer p = new SoundPlayer();
		assertEquals(5, p.getMode());
		// Each pair is the input, then the mode expected, so 3 gives 0 and -1 gives 2.
		int[][] cases = {{1, 1}, {0, 0}, {5, 5}, {3, 0}, {-1, 2}, {2, 2}};
		for (int[] c : cases) {
			p.setMode(c[0]);
			assertEquals("setMode(" + c[0] + ")", c[1], p.getMode());
		}
	}

	@Test
	public void aTrackDoesNotStartWhileTheMusicIsOff() {
		SoundPlayer p = new SoundPlayer();
		p.setMode(0);
		p.stop();
		p.playTrack(1, -1);
		assertEquals(0, p.trackIndex);
	}
}
