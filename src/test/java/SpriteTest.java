/*
 * Checks the shipped sprite file against the indices and shapes the game relies on: frame and
 * animation counts, bounding boxes, building footprints and the bitmap font.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteTest {
	private static final Sprite[] SPRITES = Sprite.loadAll("/sprites.txt");

	@Test
	public void coversTheIndicesTheGameUses() {
		assertEquals(46, SPRITES.length);
		// sprite id, highest frame, highest animation (-1 = none)
		int[][] uses = { { 0, 1, -1 }, { 5, 7, 7 }, { 6, 5, 4 }, { 7, 42, -1 }, { 8, 70, -1 }, { 19, 15, 15 },
				{ 20, 31, -1 }, { 21, 15, 8 }, { 22, 3, 31 }, { 28, 15, 3 }, { 31, 11, 40 }, { 40, 15, 3 },
				{ 44, 15, 319 }, { 45, 94, -1 } };
		for (int i = 0; i < uses.length; i++) {
			Sprite s = SPRITES[uses[i][0]];
			assertTrue(s.frameWidth(uses[i][1]) > 0);
			if (uses[i][2] >= 0)
				assertTrue(s.animLength(uses[i][2]) > 0);
		}
		int[] b = new int[4];
		// Frame 39 drawn at 10,20 with no flags covers x 10 to 13 and y 20 to 23.
		SPRITES[7].getFrameBounds(b, 39, 10, 20, 0);
		assertArrayEquals(new int[] { 10, 20, 13, 23 }, b);
		Sprite unit = SPRITES[41];
		assertEquals(2, unit.animLength(300));
		int f = unit.frameAt(300, 1);
		assertTrue(f >= 0 && f < 16);
		// the second step nests frame 0 one pixel higher; flags 1 flips it
		assertEquals(16, unit.moduleType(f, 0));
		assertEquals(0, unit.moduleId(f, 0));
		// The flipped step spans x 45 to 55 around x 50 and ends at y 59, one pixel above the
		// anchor at 60.
		unit.getAnimBounds(b, 300, 1, 50, 60, 1);
		assertArrayEquals(new int[] { 45, 39, 55, 59 }, b);
	}

	@Test
	public void footprintsAndFont() {
		int[] out = new int[8];
		assertNull(SPRITES[41].getFootprint(0, out));
		assertNull(SPRITES[41].getFootprint(300, 1, out));
		// building frame 3 stands on 4x4 tiles
		assertArrayEquals(new int[] { 32, 16, 2, 0, 60, 0 }, SPRITES[1].getFootprint(3, out));
		assertEquals(60, out[4]);
		assertArrayEquals(new int[] { 32, 16, 2, 0, 60, 0 }, SPRITES[2].getFootprint(3, 0, out));
		assertEquals(0, SPRITES[1].frameLeft(3));
		assertEquals(64, SPRITES[1].frameWidth(3));
		assertEquals(48 + 16, SPRITES[1].frameHeight(3));
		Sprite font = SPRITES[45];
		assertEquals(8, font.lineHeight());
		assertEquals('A' - 32, font.glyphIndex('A'));
		// Characters the font lacks, such as é, fall back to the glyph of '?'; glyphs start at
		// space, so 'A' is 33.
		assertEquals(font.glyphIndex('?'), font.glyphIndex('\u00e9'));
		assertEquals(3, font.frameWidth(font.glyphIndex(' ')));
	}
}
