/*
 * Steps SoundManager animations by hand with sprites loaded from the shipped sprite file, without
 * the emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundManagerTest {
	private static final Sprite[] SPRITES = Sprite.loadAll("/sprites.txt");

	@Test
	public void countedAnimationFinishes() {
		// sprite 31 animation 23: 3 steps of 100 ms
		SoundManager s = new SoundManager(SPRITES[31], 0, 0);
		s.setAnimation(23, 2);
		assertEquals(0, s.frame);
		s.update(150);
		assertEquals(1, s.frame);
		// Trace: the first 150 ms leave frame 1 with 50 ms over. Adding 400 ms gives 450 ms, which
		// ends a play (loops 2 to 1), restarts at frame 0 and reaches frame 2 with 50 ms left. The
		// next 100 ms end the last play on frame 2, and later updates return early.
		s.update(400);
		assertFalse(s.isFinished());
		s.update(100);
		assertTrue(s.isFinished());
		assertEquals(2, s.frame);
		s.update(1000);
		assertEquals(2, s.frame);
	}

	@Test
	public void foreverNeverFinishes() {
		SoundManager s = new SoundManager();
		s.setSprite(SPRITES[41]);
		s.setAnimation(300, -1);
		for (int i = 0; i < 50; i++)
			s.update(130);
		assertTrue(s.loops < 0);
		assertFalse(s.isFinished());
		assertEquals(300, s.animation);
		s.setSprite(SPRITES[42]);
		assertEquals(-1, s.animation);
	}
}
