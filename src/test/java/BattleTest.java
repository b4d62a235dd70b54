/*
 * Drives whole battles through the emulated game. attack() aims the cursor at a unit and presses
 * fire twice to open that unit's battle script. fight() steps frames until that script ends and
 * reports the first damage a defender took. door() aims at a door actor. The tests run in name
 * order and share the game started once in start(), so later tests see the stats, doors and leader
 * state that earlier ones left behind, and each ends with the key that leaves the battle result.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	@BeforeClass
	public static void start() {
		Host.start();
		Host.skipOpening();
	}

	// The cursor on the unit, fire, then Attack in scene 18: the unit type's script starts.
	static CinematicScript attack(int id) {
		Actor unit = Actor.findById(id, 0);
		// World coordinates carry 8 fractional bits, so >> 8 gives pixels; the view is centred 8
		// pixels above the unit, and the assertion checks that this leaves the unit hovered after
		// two frames.
		GameScreen.centerOn(unit.worldX >> 8, (unit.worldY >> 8) - 8);
		Host.frames(2);
		assertSame(unit, GameScreen.hoveredActor);
		Host.key(-5);
		assertEquals(18, GameScreen.currentScene);
		Host.key(-5);
		assertEquals(id, GameScreen.actionPanel.getActor().actorId);
		return GameScreen.actionPanel;
	}

	// Runs the battle to its end; returns the hp the first hit took from a defender.
	static int fight(CinematicScript battle) {
		int firstHit = 0;
		// Capped at 4000 frames of 50 ms; the assertion below fails if the battle is still running
		// then. Only the first damaged defender among the five right-hand slots is recorded: once
		// firstHit is nonzero the inner loop stops running, and empty slots are skipped.
		for (int i = 0; i < 4000 && !battle.isDone(); i++) {
			Host.frames(1);
			for (int k = 0; firstHit == 0 && k < 5; k++)
				if (battle.rightActors[k] != null && battle.rightActors[k].getHp() < battle.rightActors[k].getMaxHp())
					firstHit = battle.rightActors[k].getMaxHp() - battle.rightActors[k].getHp();
		}
		assertTrue(battle.isDone());
		return firstHit;
	}

	static Actor door(int index) {
		Actor d = Actor.findDoor(index);
		d.getBounds(GameScreen.bounds, false);
		// Aims 2 pixels right of and 3 pixels below the first corner of the door's bounds rather
		// than at its centre.
		GameScreen.centerOn(GameScreen.bounds[0] + 2, GameScreen.bounds[1] + 3);
		Host.frames(1);
		assertSame(d, GameScreen.hoveredActor);
		return d;
	}

	@Test
	public void aBattleWonWithTheFreeDoor() {
		CinematicScript battle = attack(101);
		Host.frames(3);
		assertEquals(16, GameScreen.currentScene);
		assertEquals(30000, GameScreen.timeLeft, 500);
		door(0);
		Host.key(-5);
		assertNull(Actor.findDoor(0));
		assertNull(Actor.findDoor(1));
		assertEquals(0, battle.slotValues[3]);
		assertEquals(19, fight(battle));
		assertEquals(1, battle.slotValues[2]);
		assertEquals(1, GameScreen.battleTicks);
		assertEquals(1, GameScreen.statCounters[0]);
		Host.frames(1);
		assertEquals(33, GameScreen.currentScene);
		assertNull(Actor.findById(-71, 0));
		Actor unit = Actor.findById(101, 0);
		assertEquals(unit.attributes[2], unit.worldX >> 8);
		Host.key(-7);
		assertEquals(13, GameScreen.currentScene);
	}

	@Test
	public void bPaidDoorShortOfEnergyThenPaid() {
		CinematicScript battle = attack(102);
		Host.frames(3);
		// Spends all of stat 4, so the door cannot be paid; fire then leads to scene 43 and the
		// door stays in place.
		GameScreen.trySpend(4, GameScreen.stats[4]);
		door(1);
		Host.key(-5);
		Host.frames(1);
		assertEquals(43, GameScreen.currentScene);
		assertNotNull(Actor.findDoor(1));
		Host.key(-7);
		GameScreen.addStat(4, 10);
		door(1);
		Host.key(-5);
		assertNull(Actor.findDoor(1));
		// Stat 4 was refilled to 10, so paying the door's 3 * 2 = 6 leaves 4.
		assertEquals(10 - 3 * 2, GameScreen.stats[4]);
		fight(battle);
		Host.frames(1);
		Host.key(-7);
	}

	@Test
	public void cDamageWithAnAttackBonusSkillsAndALostBattle() {
		GameScreen.table[1][0] = GameScreen.lookupItem(20);
		Actor leader = GameScreen.playerSlots[0];
		leader.setHp(leader.getMaxHp());
		CinematicScript battle = attack(102);
		// With item 20 in table[1][0], the expected first hit in integer maths is 20 * 150 / 100 =
		// 30, then 30 * 200 / 210 = 28.
		assertEquals(20 * 150 / 100 * 200 / (10 + 200), fight(battle));
		Host.frames(1);
		Host.key(-7);
		GameScreen.table[1][0] = -1;
		leader.attributes[21] = 0;
		leader.attributes[22] = 1000;
		leader.setHp(leader.getMaxHp());
		battle = attack(100);
		Host.frames(3);
		Host.key(Canvas.KEY_NUM1);
		Host.key(Canvas.KEY_NUM1);
		// Waits at most 200 frames for defender 1 to fall to 20 hp after the two KEY_NUM1 presses;
		// both defenders must then stand at exactly 20.
		for (int i = 0; i < 200 && battle.rightActors[1].getHp() > 20; i++)
			Host.frames(1);
		assertEquals(20, battle.rightActors[0].getHp());
		assertEquals(20, battle.rightActors[1].getHp());
		Host.key(Canvas.KEY_NUM3);
		for (int i = 0; i < 200 && battle.rightActors[0].state != 110; i++)
			Host.frames(1);
		assertEquals(110, battle.rightActors[0].state);
		fight(battle);
		// A lost battle sets the slot and tick markers to -1, where a win sets them to 1, and
		// leaves the leader with 1 hp.
		assertEquals(-1, battle.slotValues[2]);
		assertEquals(-1, GameScreen.battleTicks);
		assertEquals(50, GameScreen.enemyHpPercent);
		assertEquals(1, leader.getHp());
		Host.frames(1);
		Host.key(-7);
	}

	@Test
	public void dFireOnTheNestOpensTheUnitViewAndItsBattle() {
		Actor nest = Actor.findById(120, 0);
		assertSame(nest, Host.aim(nest));
		Host.key(-5);
		assertEquals(18, GameScreen.currentScene);
		Host.key(-5);
		assertSame(nest, GameScreen.actionPanel.getActor());
		fight(GameScreen.actionPanel);
		Host.frames(1);
		Host.key(-7);
		assertEquals(13, GameScreen.currentScene);
	}
}
