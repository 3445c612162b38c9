import static org.junit.Assert.assertEquals;

import org.junit.Test;

// the aiming convention of attackPattern, fireAtAngle and updateEnemies (no resources needed)
public class FixedPointTest {

	@Test
	public void anEnemyAboveThePlayerFiresDownAtIt() {
		// attackPattern: the angle from the player (88, 200) to an enemy above it
		int heroAngle = Engine.angleBetween(88, 200, 88, 40) >> 16;
		assertEquals(180, heroAngle);
		// fireAtAngle: vX = -speed * sin, vY = -speed * cos
		assertEquals(0, -Engine.mulFixed(131072, Engine.sinFixed(heroAngle)));
		assertEquals(131072, -Engine.mulFixed(131072, Engine.cosFixed(heroAngle)));
		// up and to the left: (sin a, cos a) points from the player to the enemy
		int a = Engine.angleBetween(100, 100, 50, 50) >> 16;
		assertEquals(225, a);
		// 46341 is 65536 times sin 45 degrees, about 0.7071. The delta of 2 allows for truncation
		// in the table.
		assertEquals(-46341, Engine.sinFixed(a), 2);
		assertEquals(-46341, Engine.cosFixed(a), 2);
	}

	@Test
	public void aVelocityStraightDownFacesTheFirstDirectionAfterTheTurn() {
		// updateEnemies turns angleOf(vx, vy) by 180 degrees and looks it up in angleTable { 180, ... }
		int i = (Engine.angleOf(0, 3 << 16) >> 16) - 180;
		assertEquals(180, i < 0 ? 360 + i : i);
		assertEquals(90, Engine.angleOf(65536, 0) >> 16);
	}

	@Test
	public void fixedPointArithmetic() {
		assertEquals(3 << 15, Engine.mulFixed(3 << 16, 1 << 15));
		assertEquals(98304, Engine.ratioFixed(3 << 16, 2 << 16));
		assertEquals(1000, Engine.sqrtInt(1000000));
		assertEquals(Engine.sinFixed(30), Engine.sinFixed(390));
		assertEquals(Engine.cosFixed(0), Engine.cosFixed(360));
	}
}
