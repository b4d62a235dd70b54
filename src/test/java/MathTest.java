/*
 * Checks the game's fixed-point maths and tile projection against known values, after the shared
 * start-up. Angles use 256 units per turn and values use 8 fractional bits, as cos(64) = 0 and
 * cos(0) = 256 show.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MathTest {
	@BeforeClass
	public static void start() {
		Host.start();
		Host.skipOpening();
	}

	@Test
	public void anglesAndFixedPointAsFacingAndMovesUseThem() {
		Actor a = new Actor();
		// Each case gives a target dx, dy from 0,0 and the facing expected with last argument 8.
		int[][] cases = {{10, 0, 3}, {0, 10, 1}, {-10, 0, 2}, {0, -10, 0}, {10, 10, 7}, {-10, -10, 4}};
		for (int i = 0; i < cases.length; i++) {
			a.setFacing(0, 0, cases[i][0], cases[i][1], 8);
			assertEquals(cases[i][2], a.facing);
		}
		a.setFacing(5, 0, 0, 0, 2);
		assertEquals(8, a.facing);
		assertEquals(256, BaseCanvas.cos(0));
		assertEquals(0, BaseCanvas.cos(64));
		assertEquals(-256, BaseCanvas.cos(128));
		// Multiplying by 256, which is 1.0, keeps -3, so the sign survives the fixed-point
		// product.
		assertEquals(-3, BaseCanvas.mulFixed(-3 << 8, 256) >> 8);
		a.worldX = 0;
		a.worldY = 0;
		// One step toward 300,400 moves along the 3:4 direction and lands at 7,9 pixels; a target
		// one pixel away makes the call return true.
		CinematicScript.stepActorTo(a, 300 << 8, 400 << 8);
		assertEquals(7, a.worldX >> 8);
		assertEquals(9, a.worldY >> 8);
		assertTrue(CinematicScript.stepActorTo(a, a.worldX, a.worldY + 256));
	}

	@Test
	public void tilesAndPixelsAreInverse() {
		int[] p = new int[2];
		// Negative and distant tiles are included, and each projection must map back to the same
		// tile.
		for (int tx = -2; tx < 26; tx += 3)
			for (int ty = -2; ty < 26; ty += 5) {
				GameScreen.projectOffset(tx, ty, p);
				GameScreen.toTile(p[0], p[1], p);
				assertArrayEquals(new int[] {tx, ty}, p);
				GameScreen.projectToWorld(tx, ty, p);
				GameScreen.pickTileLifted(p[0], p[1], p);
				assertArrayEquals(new int[] {tx, ty}, p);
			}
		// the farm's footprint (2 x 2 tiles at 4,4): {x min, y max, x max, y min}
		Actor farm = Actor.findById(301, 0);
		Host.aim(farm);
		assertArrayEquals(new short[] {4, 5, 5, 4}, farm.bounds);
	}
}
