import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
	@BeforeClass
	public static void start() {
		Host.start();
	}

	@Test
	public void startsTheLevelAndRunsFrames() {
		Host.frames(20);
		boolean[] kinds = new boolean[70];
		for (int l = 0; l < 5; l++)
			for (Actor a = Actor.listHeads[l]; a != null; a = a.next)
				kinds[Math.max(0, a.kind)] = true;
		assertTrue(kinds[62] && kinds[64] && kinds[61] && kinds[60] && kinds[20] && kinds[51] && kinds[55]);
		assertEquals(4, GameScreen.recordCounter);
	}
}
