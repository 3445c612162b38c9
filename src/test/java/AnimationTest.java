import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

// the animation loader and player, on the pilots' animations (/c0.csa2) without their images
public class AnimationTest {

	@Test
	public void eachFrameShowsForItsTicksOnce() {
		AnimationPlayer player = new AnimationPlayer(new SpriteAnimation("/c0.csa2", false));
		player.play("u2"); // 4 frames of 4 ticks
		int[] ticks = new int[4];
		while (!player.isFinished()) {
			ticks[player.currentIndex()]++;
			player.advance();
		}
		assertArrayEquals("the last frame stays on when the animation ends", new int[] {4, 4, 4, 0}, ticks);
	}

	@Test
	public void anAnimationLoadedWithoutItsSheetIsReleased() {
		// Passes as long as release() throws nothing for an animation loaded with false.
		new SpriteAnimation("/c0.csa2", false).release();
	}
}
