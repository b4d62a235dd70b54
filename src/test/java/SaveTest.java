/*
 * Checks saving and restoring through the emulator's in-memory record store. The tests run in name
 * order, so the first sees a fresh level, and the second changes it, saves on exit and reloads.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	@BeforeClass
	public static void start() {
		Host.start();
		Host.skipOpening();
	}

	@Test
	public void aWithoutASaveTheLevelStartsFresh() {
		assertEquals(100, GameScreen.stats[1]);
		assertEquals(4, GameScreen.recordCounter);
		assertEquals(10, Actor.findById(301, 0).state);
		assertEquals(20, Actor.findById(450, 0).state);
	}

	@Test
	public void bExitSavesAndTheNextStartRestores() {
		GameScreen.addStat(1, 50);
		Actor farm = Actor.findById(301, 0);
		GameScreen.setField(farm.attributes[19], 5, 0);
		Host.frames(1);
		Actor.findById(450, 0).setState(22);
		Actor leader = GameScreen.playerSlots[0];
		leader.attributes[21] = -7;
		leader.attributes[22] = 300;
		Host.midlet.destroyApp(true);
		assertNull(GameScreen.hoveredActor);

		// Wipes the coins and all actors, so the values checked next can only come from the save
		// that init() reads.
		GameScreen.trySpend(1, GameScreen.stats[1]);
		Actor.clearAll();
		GameScreen.instance.init();
		assertFalse(GameScreen.loadingState);
		assertNull(CinematicScript.activeHead);
		assertEquals(150, GameScreen.stats[1]);
		assertEquals(22, Actor.findById(450, 0).state);
		assertEquals(-7, GameScreen.playerSlots[0].attributes[21]);
		assertEquals(300, GameScreen.playerSlots[0].attributes[22]);
		// Tile 4,4 lies under the farm's footprint. After the reload, the ready farm is harvested
		// with fire and goes back to state 10 with a new timer.
		assertEquals(3, GameScreen.getTileAt(4, 4));
		farm = Actor.findById(301, 0);
		assertSame(farm, Host.aim(farm));
		Host.key(-5);
		for (int i = 0; i < 200 && BuildingTest.drops() > 0; i++)
			Host.frames(1);
		assertEquals(0, BuildingTest.drops());
		assertTrue(GameScreen.stats[1] > 150);
		assertEquals(10, farm.state);
		assertTrue(GameScreen.getField(farm.attributes[19], 5) > 0);
	}
}
