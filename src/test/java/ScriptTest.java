/*
 * Plays the opening script with its messages still up, since start() does not skip it. play()
 * steps frames and presses fire on any title or view until the tutorial task opens or the script
 * ends. The second test runs after the first because of the name order, and it continues from
 * where the first left off.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The opening script of the shipped script file, played through the game loop as a player meets it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
	static Actor leader;
	static Actor farm;

	@BeforeClass
	public static void start() {
		Host.start();
		leader = Actor.findById(20, 0);
		farm = Actor.findById(301, 0);
		// A large timer keeps the farm from finishing while the script runs; in BuildingTest a
		// timer of 0 finishes it on the next frame.
		GameScreen.setField(farm.attributes[19], 5, 999999);
	}

	// Runs frames, answering messages and views with fire, until the tutorial task is open or the script ends.
	static void play() {
		for (int i = 0; i < 400 && CinematicScript.activeHead != null && !GameScreen.isTutorial(); i++) {
			Host.frames(1);
			// The && binds tighter than ||, so fire is pressed whenever a title is shown or the
			// scene is neither 19 nor 13.
			if (GameScreen.currentTitle != null || GameScreen.currentScene != 19 && GameScreen.currentScene != 13)
				Host.key(-5);
		}
	}

	@Test
	public void aOpeningCommandsReachTheGame() {
		assertEquals(BaseCanvas.getText(500), GameScreen.currentTitle);
		assertEquals(leader.worldX >> 8, GameScreen.camX + 64);
		assertNotNull(GameScreen.fadeScript);
		assertEquals(36, leader.actorRef.animation);
		assertEquals(2, leader.frame);
		int gems = GameScreen.stats[3];
		play();
		assertEquals(gems + 5, GameScreen.stats[3]);
		assertEquals(GameScreen.lookupItem(10), leader.attributes[18]);
		assertEquals(25, leader.attributes[21]);
		assertEquals(101, leader.actorRef.animation);
		assertTrue(leader.active);
		assertTrue(GameScreen.isTutorial());
	}

	@Test
	public void bTheTaskLocksTheOtherBuildingsUntilItsTargetIsPicked() {
		assertTrue(farm.highlighted);
		GameScreen.clearMessage();
		GameScreen.closeHelp();
		Actor mill = Actor.findById(302, 0);
		// While the task is open, picking the mill does nothing and the scene stays 19; only the
		// highlighted farm opens scene 49.
		assertSame(mill, Host.aim(mill));
		Host.key(-5);
		assertEquals(19, GameScreen.currentScene);
		assertSame(farm, Host.aim(farm));
		Host.key(-5);
		assertEquals(49, GameScreen.currentScene);
		assertEquals(1, GameScreen.actionQueue[0][4]);
		assertFalse(farm.highlighted);
		assertFalse(GameScreen.isTutorial());
		Host.key(-7);
		Host.frames(2);
		assertEquals(17, GameScreen.currentScene);
		assertEquals(1, Actor.findZoneAtCenter());
		// Two fire presses on scene 17 lead to scene 13; key -7 then ends the script and leaves
		// the leader in state 50.
		Host.key(-5);
		Host.key(-5);
		assertEquals(13, GameScreen.currentScene);
		Host.key(-7);
		Host.frames(1);
		assertNull(CinematicScript.activeHead);
		assertEquals(50, leader.state);
	}
}
