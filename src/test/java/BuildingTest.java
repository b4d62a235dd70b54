/*
 * Checks resource drops and buildings through the running game. drops() counts kind-21 actors in
 * list 0, and harvest() spawns an item drop near the view and waits for it to vanish. The
 * remaining tests drive a farm's production, a mill's upgrade and a statue's move with the cursor
 * and the fire key. Each building's timer sits in a record reached through attributes[19] and is
 * read and written with getField and setField on field 5. This lets a test set a timer to 0 and
 * finish it at once.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class BuildingTest {
	@BeforeClass
	public static void start() {
		Host.start();
		Host.skipOpening();
	}

	static int drops() {
		int n = 0;
		for (Actor a = Actor.listHeads[0]; a != null; a = a.next)
			if (a.kind == 21)
				n++;
		return n;
	}

	// Drops an item by the camera and runs frames until it is harvested.
	static void harvest(int id, int amount) {
		// The drop lands 64 and 80 pixels past the camera corner; << 8 converts those pixels into
		// the 8-bit fixed-point world position.
		GameScreen.spawnItem(GameScreen.lookupItem(id), amount, 1, (GameScreen.camX + 64) << 8, (GameScreen.camY + 80) << 8);
		// Gives up after 200 frames; the assertion then fails if any drop is left.
		for (int i = 0; i < 200 && drops() > 0; i++)
			Host.frames(1);
		assertEquals(0, drops());
	}

	@Test
	public void dropsAddToTheStatsWithTheBonusOfAnActiveItem() {
		// every object of the map shown: the new drop sorts in front of them all
		for (int id = 400; id <= 403; id++)
			Actor.findById(id, 0).active = true;
		int coins = GameScreen.stats[1];
		// A drop of 10 coins counts as 12 while table[0][0] keeps its starting entry; after that
		// entry is set to -1 the same drop counts as exactly 10.
		harvest(3, 10);
		assertEquals(coins + 12, GameScreen.stats[1]);
		GameScreen.table[0][0] = -1;
		harvest(3, 10);
		assertEquals(coins + 22, GameScreen.stats[1]);
		int wood = GameScreen.stats[2];
		GameScreen.table[1][0] = GameScreen.lookupItem(23);
		// With item 23 in table[1][0], 5 wood count as 6, while 2 gems still count as 2.
		harvest(4, 5);
		assertEquals(wood + 6, GameScreen.stats[2]);
		int gems = GameScreen.stats[3];
		harvest(5, 2);
		assertEquals(gems + 2, GameScreen.stats[3]);
	}

	@Test
	public void productionEndsInTheCollectIconAndCollectingSpendsEnergy() {
		Actor farm = Actor.findById(301, 0);
		int r = farm.attributes[19];
		// A timer of 0 turns the farm to state 11 with a child actor on the next frame.
		GameScreen.setField(r, 5, 0);
		Host.frames(1);
		assertEquals(11, farm.state);
		assertNotNull(farm.child);
		int energy = GameScreen.stats[4];
		assertSame(farm, Host.aim(farm));
		Host.key(-5);
		assertEquals(energy - 1, GameScreen.stats[4]);
		assertEquals(10, farm.state);
		assertEquals(20000, GameScreen.getField(r, 5), 100);
		assertEquals(1, drops());
		GameScreen.setField(r, 5, 0);
		Host.frames(1);
		// With no energy left, fire on the ready farm opens scene 43 and leaves it in state 11;
		// key -7 then returns to scene 19.
		GameScreen.trySpend(4, GameScreen.stats[4]);
		Host.key(-5);
		assertEquals(43, GameScreen.currentScene);
		assertEquals(11, farm.state);
		Host.key(-7);
		assertEquals(19, GameScreen.currentScene);
	}

	@Test
	public void anUpgradeIsBuiltAndEndsInProduction() {
		Actor mill = Actor.findById(302, 0);
		int r = mill.attributes[19];
		GameScreen.setField(r, 5, 99999);
		assertSame(mill, Host.aim(mill));
		Host.key(-5);
		assertEquals(49, GameScreen.currentScene);
		int coins = GameScreen.stats[1];
		Host.key(-5);
		assertEquals(12, mill.state);
		assertEquals(coins - 30, GameScreen.stats[1]);
		assertEquals(20000, GameScreen.getField(r, 5), 100);
		// 401 frames of 50 ms make 20050 ms, just past the 20000 ms timer the upgrade started.
		Host.frames(20000 / 50 + 1);
		assertEquals(10, mill.state);
		assertEquals(2, GameScreen.getField(r, 10));
		assertEquals(30000, GameScreen.getField(r, 5), 100);
	}

	@Test
	public void aMoveIsRefusedOnTakenTilesAndDoneOnFreeOnes() {
		Actor statue = Actor.findById(303, 0);
		int r = statue.attributes[19];
		assertSame(statue, Host.aim(statue));
		Host.key(-5);
		assertEquals(50, GameScreen.currentScene);
		Host.key(-5);
		// The cursor goes to tile 5,5, whose tiles are taken, so the placement is refused and the
		// statue stays the active target.
		GameScreen.projectOffset(5, 5, GameScreen.bounds);
		GameScreen.moveCursor(GameScreen.bounds[0], GameScreen.bounds[1]);
		Host.frames(1);
		assertFalse(GameScreen.placementValid);
		Host.key(-5);
		assertSame(statue, GameScreen.activeTarget);
		// Tile 5,13 is free, so the move completes: the statue's record then holds 4,12 in fields
		// 1 and 2, and getTileAt gives 3 at 4,12 and 1 at 4,8.
		GameScreen.projectOffset(5, 13, GameScreen.bounds);
		GameScreen.moveCursor(GameScreen.bounds[0], GameScreen.bounds[1]);
		Host.frames(1);
		assertTrue(GameScreen.placementValid);
		Host.key(-5);
		assertNull(GameScreen.activeTarget);
		assertEquals(4, GameScreen.getField(r, 1));
		assertEquals(12, GameScreen.getField(r, 2));
		assertEquals(3, GameScreen.getTileAt(4, 12));
		assertEquals(1, GameScreen.getTileAt(4, 8));
	}
}
