/*
 * Checks the level as it is built at start-up, its list order and one drawn pixel. It then runs
 * the real game loop in wall-clock time to see pause stop it and resume restart it.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
	@BeforeClass
	public static void start() {
		Host.start();
	}

	static int indexOf(Actor x) {
		int i = 0;
		for (Actor a = Actor.listHeads[0]; a != null; a = a.next, i++)
			if (a == x)
				return i;
		return -1;
	}

	@Test
	public void theLevelIsCreatedActivatedSortedAndDrawn() {
		boolean[] kinds = new boolean[70];
		for (int l = 0; l < 5; l++)
			for (Actor a = Actor.listHeads[l]; a != null; a = a.next)
				kinds[Math.max(0, a.kind)] = true;
		assertTrue(kinds[20] && kinds[51] && kinds[52] && kinds[55] && kinds[60] && kinds[61] && kinds[62] && kinds[63] && kinds[64]);
		assertEquals(4, GameScreen.recordCounter);
		assertEquals(50, GameScreen.playerSlots[1].state);
		assertEquals(40, Actor.findById(100, 0).state);
		Actor mill = Actor.findById(302, 0);
		Actor statue = Actor.findById(303, 0);
		Host.key(-5);
		GameScreen.centerOn(mill.worldX >> 8, mill.worldY >> 8);
		Host.frames(2);
		// After the view moves to the mill, list 0 must hold the mill before the statue.
		assertTrue(indexOf(mill) < indexOf(statue));
		int[] rgb = new int[1];
		Host.screen.getRGB(rgb, 0, 1, statue.screenX + 8, statue.screenY - 8, 1, 1);
		// Only the colour bits are compared; the alpha byte is masked off.
		assertEquals(0xa0a0a0, rgb[0] & 0xffffff);
	}

	@Test
	public void pauseStopsTheLoopAndResumeGoesOn() throws Exception {
		Host.midlet.startApp();
		// The sleeps let the MIDlet's own timer run frames: frameCount must hold still for 200 ms
		// while paused and grow again after resume.
		Thread.sleep(400);
		Host.midlet.pauseApp();
		int frames = GameScreen.frameCount;
		assertTrue(frames > 0);
		Thread.sleep(200);
		assertEquals(frames, GameScreen.frameCount);
		Host.midlet.startApp();
		Thread.sleep(400);
		Host.midlet.pauseApp();
		assertTrue(GameScreen.frameCount > frames);
	}
}
