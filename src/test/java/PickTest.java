/*
 * Checks cursor picking: fire over empty ground keeps scene 19, and each requested view scene
 * opens and returns to 19 on key -7.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class PickTest {
	@BeforeClass
	public static void start() {
		Host.start();
		Host.skipOpening();
	}

	@Test
	public void nothingUnderTheCursorChangesNothing() {
		// The point 40,230 holds no actor, so nothing is hovered.
		GameScreen.centerOn(40, 230);
		Host.frames(1);
		assertNull(GameScreen.hoveredActor);
		Host.key(-5);
		assertEquals(19, GameScreen.currentScene);
	}

	@Test
	public void everyRequestedSceneIsAViewWithAWayBack() {
		GameScreen.selectedUnit = Actor.findById(301, 0);
		int[] scenes = {17, 30, 33, 43, 49, 50, 51, 52, 56, 60};
		for (int i = 0; i < scenes.length; i++) {
			GameScreen.requestScene(scenes[i]);
			Host.frames(1);
			assertEquals(scenes[i], GameScreen.currentScene);
			Host.key(-7);
			assertEquals(19, GameScreen.currentScene);
		}
	}
}
