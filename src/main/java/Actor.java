/*
 * Keeps every world entity in one of five sorted doubly linked lists (listHeads/listTails) and
 * drives its drawing, input and per-kind state machine. create decodes a spawn record through init
 * and links it, activate builds each actor's animation player, and sortAll rebuilds list 0 in
 * depth order. processAll, tickPending and drawAll then walk list 0 and stop at the first
 * Integer.MAX_VALUE sortKey, so sortAll must run before them. Behaviour goes through
 * setState(int), which sends enter and leave messages to setState(int, int), and handleEvent,
 * which dispatches update, draw, tap and query events by kind. Combat states 100 to 140 use the
 * owning CinematicScript for targets, and a 64-entry pool supplies reusable effect and projectile
 * actors.
 */
import javax.microedition.lcdui.Graphics;

final class Actor {
	/**
	 * Neighbours in the list named by listIndex; both are null while the actor is unlinked, and
	 * unlink restores that.
	 */
	Actor next;
	Actor prev;
	/**
	 * Which of the five lists holds the actor, 0 to 4, or -1 while unlinked; link and unlink use
	 * it to find the head and tail to patch.
	 */
	int listIndex = -1;
	int actorId;
	int kind;
	/**
	 * World position in fixed point with 8 fraction bits: init shifts map pixels left by 8, and
	 * pixel uses shift right by 8 or go through highByte.
	 */
	int worldX;
	int worldY;
	private int velocityX;
	private int velocityY;
	/**
	 * Destination for the movement states: screen coordinates in the state-34 flight set up by
	 * moveTo, world fixed point in state 111 and for pooled projectiles, and a landing line in
	 * state 32.
	 */
	int targetX;
	int targetY;
	/**
	 * Countdown lowered by frameTime on each update of kinds 20, 21 and 64; moveTo and state 33
	 * load it.
	 */
	private int timer;
	/**
	 * Sum of frameTime since the last setState(int); an idle kind-64 actor in state 40 rolls for a
	 * new pose once it passes 5000.
	 */
	private int elapsedTicks;
	/**
	 * Pixel position relative to the camera, refreshed by updateScreenPos and sortAll; stale until
	 * one of those runs after a move.
	 */
	int screenX;
	int screenY;
	/**
	 * Draw layer compared before any footprint test in compareDepth; a higher value places the
	 * actor later in list 0, so it is painted on top.
	 */
	int priority;
	/**
	 * Copy of sortKey taken by link before its ordered search.
	 */
	private int sortKeyTemp;
	/**
	 * Ascending key for link's ordered insert; sortAll gives Integer.MAX_VALUE to every actor it
	 * does not collect, which marks where the draw passes stop.
	 */
	private int sortKey;
	/**
	 * Transform passed to the sprite calls; bit 0 mirrors horizontally, which sortAll and
	 * checkHitFrames correct for.
	 */
	int flags;
	/**
	 * Palette index applied with setPalette before drawing; init also sets this bit in
	 * GameScreen.spriteFrameMask for the actor's sprite slot.
	 */
	int frame;
	/**
	 * Per-kind record copied from the spawn arguments; init sizes it by kind and rewrites several
	 * entries, e.g. hit points live at 24 for kind 64 and at 20 for kind 20.
	 */
	short[] attributes;
	/**
	 * Present only on pooled actors; projectiles keep an effect selector in 0 and their launch
	 * point in 1 and 2.
	 */
	private int[] stats;
	/**
	 * Animation player drawn whenever spriteIndex is negative; kinds that draw or measure through
	 * it need it built first by activate, createTemp or obtainFromPool.
	 */
	SoundManager actorRef;
	/**
	 * Index into GameScreen.sprites used when kinds 60, 61 and 62 draw a fixed frame.
	 */
	int spriteSlot = 0;
	/**
	 * Set for actors drawn in depth order by drawAll; the draw branch of handleEvent for kinds 60
	 * to 63 runs only while it is clear.
	 */
	boolean visible;
	/**
	 * Updates or taps of kinds 20, 60, 61 and 64 run only while set; kind 62 becomes kind -1 on
	 * its first update without it.
	 */
	boolean solid;
	/**
	 * Gate for drawing, hit tests and sorting: a draw event on an inactive actor returns at once
	 * and sortAll never collects it.
	 */
	boolean active;
	boolean flagU;
	/**
	 * Fixed frame to draw, or -1 to draw the animation player instead; hasSprite tests exactly
	 * this.
	 */
	int spriteIndex;
	/**
	 * Offset added to base animation numbers by facingFrame: 0 to 7 come from setFacing's angle
	 * sectors, 8 and 9 from its two-way mode.
	 */
	int facing;
	/**
	 * Icon drawn above kinds 61 and 64; 0 hides it and nonzero values map to animations of sprite
	 * 21 in handleEvent and canInteract.
	 */
	int statusIcon;
	/**
	 * When set, handleEvent draws the marker animation above the actor; taps that complete a
	 * tutorial task clear it.
	 */
	boolean highlighted;
	boolean flagZ;
	/**
	 * Latched by isNearAttacker once a fighting kind-64 actor is found within 100 pixels; nothing
	 * in this class clears it.
	 */
	private boolean nearbyChecked;
	/**
	 * Latched when an idle kind-64 actor is on screen during a fade; from then on it makes no
	 * random idle changes.
	 */
	private boolean alerted;
	/**
	 * Result of processAll's visibility test, read by tickPending, sortAll and handleEvent.
	 */
	private boolean onScreen = false;
	/**
	 * Heads and tails of the five lists: list 0 holds drawable actors in draw order and is rebuilt
	 * by sortAll; lists 1 to 4 hold the kinds create routes there, kept in sortKey order.
	 */
	static Actor[] listHeads = new Actor[5];
	static Actor[] listTails = new Actor[5];
	/**
	 * Scratch arrays refilled by sortAll; one pass can collect at most 300 ordinary and 64 marker
	 * actors.
	 */
	private static Actor[] visibleList = new Actor[300];
	private static int visibleCount;
	private static Actor[] hiddenList = new Actor[64];
	private static int hiddenCount;
	/**
	 * Head of list 0 after the previous sortAll; if it is collected again the incremental reorder
	 * is used instead of a full sort.
	 */
	private static Actor lastVisible;
	/**
	 * Tile footprint computed by sortAll: x runs from bounds[0] to bounds[2] and y from bounds[3]
	 * to bounds[1]; compareDepth, hitTest and updateTiles read it in that layout.
	 */
	public short[] bounds = new short[4];
	public static final int[] emptyInts = new int[0];
	/**
	 * Shared buffer for sortAll's footprint points and tile conversions; nothing in it survives
	 * between calls.
	 */
	private static int[] scratchInts = new int[8];
	public boolean scriptLinked;
	/**
	 * One player reused by spawnEffect for every marker drawn, so only its latest position and
	 * frame matter.
	 */
	public static SoundManager effectAnim;
	/**
	 * 36 entries indexed by attributes[6], filled on entering state 20 and cleared on entering 21;
	 * created on first use.
	 */
	public static Actor[] slotsTable;
	/**
	 * Fixed-point motion constants from GameScreen's shift helpers: horizontal and vertical launch
	 * speeds and gravity for state 32, and entryDelay as the speed passed to moveTo.
	 */
	private static int moveSpeedX;
	private static int moveSpeedY;
	private static int gravity;
	private static int entryDelay;
	static final int BASE_HEIGHT;
	/**
	 * Totals gathered by harvest; counterK and counterL are the rounded values derived from
	 * counterI and counterJ, and resetCounters zeroes all four.
	 */
	public static int counterI;
	public static int counterJ;
	public static int counterK;
	public static int counterL;
	/**
	 * Pool of 64 reusable actors: null entries are handed out, poolHead is the lowest filled index
	 * and poolTail the lowest empty one, -1 meaning none.
	 */
	private static Actor[] pool;
	private static boolean poolReady;
	private static int poolHead;
	private static int poolTail;
	/**
	 * Battle script that supplies targets, groups and slot values; states 102 to 113 and
	 * drawHealthBar expect it set.
	 */
	CinematicScript owner;
	Actor target;
	/**
	 * Raised once for every event handleEvent processes and zeroed by setState(int); states 106,
	 * 110 and 111 wait on it.
	 */
	private int stateTicks;
	public int state;
	/**
	 * State left by the last real transition, stored into record field 9 by applyState.
	 */
	private int previousState;
	public int stateCounter;
	/**
	 * Looked up by getIndex, which matches a type against column 0 of each row.
	 */
	private static int[] stateTable;
	private static int[] stateCosts;
	public static boolean ready;
	public int kills = 0;
	/**
	 * Wait length drawn on entering state 106, compared against stateTicks.
	 */
	private int waitTicks;
	/**
	 * Kind 22's saved map tiles: bytes 0 to 3 hold the rectangle, the rest the overwritten tile
	 * values, x outer and y inner.
	 */
	private byte[] savedTiles;
	/**
	 * Overlay player made lazily by kind 23's draw branch.
	 */
	private SoundManager effect;
	public boolean flagS = false;
	/**
	 * Link between an actor and the marker made by createTemp; sortAll puts each marker directly
	 * after its parent, so parent must be linked in list 0.
	 */
	public Actor child;
	private Actor parent;

	static {
		// The motion constants use GameScreen's shift helpers so they share its fixed-point scale.
		effectAnim = null;
		moveSpeedX = GameScreen.shiftLeft5(10);
		moveSpeedY = GameScreen.shiftLeft5(10);
		gravity = GameScreen.shiftLeft5(20);
		entryDelay = GameScreen.shiftLeft8(500);
		BASE_HEIGHT = GameScreen.shiftLeft8(48);
		counterI = 0;
		counterJ = 0;
		counterK = 0;
		counterL = 0;
		// rows of 10: type, ranged flag, anim, wait min, wait max, attack anims, ...
		stateTable = new int[] {
				3, 0, 1, 2, 7, 204, 204, 204, 50, 20,
				4, 0, 1, 2, 7, 212, 212, 212, 11, 20,
				5, 1, 1, 2, 7, 140, 156, 156, 3, 20,
				6, 1, 3, 0, 5, 172, 188, 188, 9, 20,
				7, 1, 5, 20, 25, 220, 220, 220, 12, 20,
				8, 1, 5, 2, 7, 294, 294, 294, 9, 20
		};
		// Repeats column 5 of each stateTable row so getCursor can return it by row index.
		stateCosts = new int[] {204, 212, 140, 172, 220, 294};
		ready = true;
	}

	/**
	 * Routes kind 50 to list 1, kinds 51 and 52 to list 2, 53 to list 3, 55 to list 4 and
	 * everything else to list 0, the only list sortAll and the draw passes walk. The list is
	 * chosen from args[0] rather than kind because init may turn kind into -1. A new actor's
	 * sortKey is 0, so link puts it ahead of all existing keys of 0 or more.
	 */
	public static Actor create(int[] args) {
		int list = 0;
		if (50 == args[0])
			list = 1;
		else if (51 == args[0] || 52 == args[0])
			list = 2;
		else if (53 == args[0])
			list = 3;
		else if (55 == args[0])
			list = 4;
		Actor actor = new Actor();
		actor.init(args);
		link(actor, list);
		return actor;
	}

	/**
	 * Calls activate on every actor in all five lists; next is read first because a state entered
	 * from activate, such as state 21, can unlink the actor.
	 */
	static void updateAll() {
		for (int i = 0; i < 5; i++) {
			Actor actor = listHeads[i];
			while (actor != null) {
				Actor nextActor = actor.next;
				actor.activate();
				actor = nextActor;
			}
		}
	}

	/**
	 * Update pass over list 0, using the screen coordinates the last sortAll computed.
	 */
	static void processAll() {
		Actor actor = listHeads[0];
		while (actor != null) {
			Actor nextActor = actor.next;
			// Outside the outer band the actor is off screen. Inside the 128 by 160 view it is on
			// screen outright; in the middle band, and always for kinds 61 and 62, its sprite
			// bounds must meet the rectangle from -140,-140 to 198,230.
			if (actor.screenX > -280 && actor.screenX <= 408 && actor.screenY > 0 && actor.screenY <= 440)
				if (actor.screenX >= 0 && actor.screenX <= 128 && actor.screenY >= 0 && actor.screenY <= 160)
					actor.onScreen = true;
				else if (actor.kind == 61 || actor.kind == 62 || actor.screenX > -140 && actor.screenX <= 198 && actor.screenY > 0 && actor.screenY <= 300)
					actor.onScreen = actor.overlaps(true, -140, -140, 198, 230);
				else
					actor.onScreen = false;
			else
				actor.onScreen = false;
			// Off-screen actors are skipped unless they are kind 21 or fighting in states 100 to
			// 140.
			if (!actor.onScreen && actor.kind != 21 && (actor.state < 100 || actor.state > 140)) {
				actor = nextActor;
				continue;
			}
			// An actor with an owner or an item, outside combat, only advances its animation; all
			// others get the full update event 2, which advances the animation too.
			if ((actor.owner != null || actor.hasItem()) && (actor.state < 100 || actor.state > 140))
				actor.tick();
			else
				actor.handleEvent(2, GameScreen.currentScene);
			actor = nextActor;
		}
	}

	/**
	 * Sends the draw event 3 to each active, on-screen actor in list order, so later actors paint
	 * over earlier ones, and stops at the first Integer.MAX_VALUE sortKey, the boundary sortAll
	 * leaves behind its collected actors.
	 */
	static void tickPending() {
		Actor actor = listHeads[0];
		while (actor != null && actor.sortKey != Integer.MAX_VALUE) {
			if (!actor.onScreen) {
				actor = actor.next;
				continue;
			}
			if (actor.active)
				actor.handleEvent(3, GameScreen.currentScene);
			actor = actor.next;
		}
	}

	/**
	 * Draws visible actors of list 0 whose world-pixel bounds meet the rectangle i,j to k,l, in
	 * list order; flag is passed through to GameScreen.drawRegion.
	 */
	static void drawAll(int i, int j, int k, int l, boolean flag) {
		for (Actor actor = listHeads[0]; actor != null && actor.sortKey != Integer.MAX_VALUE; actor = actor.next) {
			if (!actor.visible || !actor.overlaps(false, i, j, k, l))
				continue;
			// Kind -1 actors skip the body but can still draw the label below. A fixed frame of
			// kinds 60 to 62 comes from GameScreen.sprites, everything else from the player's
			// sprite at spriteIndex.
			if (actor.kind != -1)
				if (actor.hasSprite() && (actor.kind == 60 || actor.kind == 61 || actor.kind == 62)) {
					GameScreen.sprites[actor.spriteSlot].setPalette(actor.frame);
					GameScreen.drawRegion(GameScreen.sprites[actor.spriteSlot], actor.spriteIndex, GameScreen.highByte(actor.worldX), GameScreen.highByte(actor.worldY), actor.flags, flag);
				} else {
					actor.actorRef.sprite.setPalette(actor.frame);
					GameScreen.drawRegion(actor.actorRef.sprite, actor.spriteIndex, GameScreen.highByte(actor.worldX), GameScreen.highByte(actor.worldY), actor.flags, flag);
				}
			// Kind 62 with attributes[18] equal to 2, outside state 12, also gets frame 66 of
			// sprite 8 and a text of getText(3220) followed by attributes[13].
			if (actor.kind == 62 && actor.attributes[18] == 2 && actor.state != 12) {
				int[] ai = GameScreen.bounds;
				actor.getBounds(ai, false);
				// Anchor at the horizontal center, a quarter of the height up from the bottom:
				// bounds 10,20,50,100 give 30,80.
				ai[0] = ai[0] + ai[2] >> 1;
				ai[1] = ai[3] - (ai[3] - ai[1] >> 2);
				int i1 = GameScreen.bounds[0];
				int j1 = GameScreen.bounds[1];
				GameScreen.drawRegion(GameScreen.sprites[8], 66, i1, j1, actor.flags, flag);
				GameScreen.font.setPalette(1);
				char[] ac = new StringBuffer().append(BaseCanvas.getText(3220)).append(" ").append(actor.attributes[13]).toString().toCharArray();
				int[] widths = new int[ac.length];
				// Each glyph advances by a third of its frame width; the total centers the text on
				// the anchor, 5 pixels lower.
				int k1 = 0;
				for (int l1 = 0; l1 < ac.length; l1++) {
					int glyph = GameScreen.font.glyphIndex(ac[l1]);
					widths[l1] = GameScreen.font.frameWidth(glyph) / 3;
					k1 += widths[l1];
				}
				int i2 = 0;
				for (int j2 = 0; j2 < ac.length; j2++) {
					int glyph = GameScreen.font.glyphIndex(ac[j2]);
					GameScreen.drawRegion(GameScreen.font, glyph, i1 - k1 / 2 + i2, j1 + 5, actor.flags, flag);
					i2 += widths[j2];
				}
			}
		}
	}

	/**
	 * unlink moves the head on every call, so the loop ends once the list is empty; the tail is
	 * cleared afterwards too.
	 */
	static void clearAll() {
		for (int i = 0; i < 5; i++) {
			int j = i;
			while (listHeads[j] != null)
				listHeads[j].unlink();
			if (listTails[j] != null)
				listTails[j] = null;
		}
	}

	/**
	 * Splices actor into list 0 directly after actor1 and updates the tail when it becomes last.
	 * actor must already be unlinked and actor1 must sit in list 0, since neither the head nor
	 * actor's old neighbours are touched.
	 */
	private static void insertAfter(Actor actor, Actor actor1) {
		actor.listIndex = 0;
		if (actor1.next != null)
			actor1.next.prev = actor;
		actor.next = actor1.next;
		actor.prev = actor1;
		actor1.next = actor;
		if (actor.next == null)
			listTails[0] = actor;
	}

	/**
	 * Pushes actor onto the front of list 0 without unlinking it; sortAll only calls it for actors
	 * it has already unlinked.
	 */
	private static void prependNode(Actor actor) {
		actor.listIndex = 0;
		if (listHeads[0] == null) {
			listHeads[0] = actor;
			listTails[0] = actor;
			actor.next = null;
			actor.prev = null;
			return;
		} else {
			listHeads[0].prev = actor;
			actor.next = listHeads[0];
			actor.prev = null;
			listHeads[0] = actor;
			return;
		}
	}

	/**
	 * Ordered insert: walks list i while the new key is larger and stops at the first node with an
	 * equal or larger key, so a new actor lands ahead of its equals; with keys 0,3,3 a new 3 goes
	 * between the 0 and the first 3. It unlinks first, so calling it on a linked actor moves it.
	 */
	static void link(Actor actor, int i) {
		if (actor.listIndex != -1)
			actor.unlink();
		actor.listIndex = i;
		actor.sortKeyTemp = actor.sortKey;
		Actor actor1 = null;
		Actor actor2 = listHeads[i];
		for (; actor2 != null && actor.sortKeyTemp > actor2.sortKey; actor2 = actor2.next)
			actor1 = actor2;

		actor.prev = actor1;
		actor.next = actor2;
		if (actor1 == null)
			listHeads[i] = actor;
		else
			actor1.next = actor;
		if (actor2 != null)
			actor2.prev = actor;
		else
			listTails[i] = actor;
	}

	/**
	 * Linear search of list j; returns the first actor with that id, or null.
	 */
	static Actor findById(int i, int j) {
		for (Actor actor = listHeads[j]; actor != null; actor = actor.next)
			if (actor.actorId == i)
				return actor;

		return null;
	}

	// Rebuilds list 0 in draw order from the actors near the screen.
	static void sortAll() {
		// Phase one: refresh screen coordinates and pull every active actor near the view out of
		// list 0. Whatever stays behind gets sortKey Integer.MAX_VALUE, so once the collected
		// actors are put back in front, the draw passes can stop at the first MAX_VALUE.
		Actor actor = listHeads[0];
		visibleCount = 0;
		hiddenCount = 0;
		// These two metrics widen the 128 by 160 view for the collection overlap test.
		int k1 = SoundManager.metrics[2];
		int l1 = SoundManager.metrics[5];
		while (actor != null) {
			Actor actor1 = actor.next;
			actor.screenX = (actor.worldX >> 8) - GameScreen.camX;
			actor.screenY = (actor.worldY >> 8) - GameScreen.camY;
			if (actor.screenX > -280 && actor.screenX <= 268 && actor.screenY > -280 && actor.screenY <= 440) {
				// Collected when already on screen, or when the sprite bounds meet the view
				// widened by the metrics.
				if (actor.active && actor.onScreen || actor.active && actor.overlaps(true, -k1, -l1, 128 + (k1 << 1), 160 + (l1 << 1))) {
					actor.unlink();
					// Markers from createTemp carry ids -119 and -999; they skip depth sorting and
					// are placed after their parent in phase four.
					if (actor.actorId != -119 && actor.actorId != -999) {
						visibleList[visibleCount] = actor;
						actor.sortKey = 0;
						visibleCount++;
					} else {
						hiddenList[hiddenCount] = actor;
						actor.sortKey = 0;
						hiddenCount++;
					}
				} else {
					actor.sortKey = Integer.MAX_VALUE;
				}
			} else {
				actor.sortKey = Integer.MAX_VALUE;
			}
			actor = actor1;
		}

		// Phase two: derive each collected actor's tile footprint from three reference points its
		// current sprite frame supplies.
		for (int i1 = 0; i1 < visibleCount; i1++) {
			Actor actor4 = visibleList[i1];
			int[] ai = scratchInts;
			int i2 = actor4.flags;
			// Same sprite choice as getBounds: a fixed frame of kinds 60 to 62 reads
			// GameScreen.sprites, everything else the player's sprite.
			if (actor4.hasSprite() && (actor4.kind == 60 || actor4.kind == 61 || actor4.kind == 62) ? GameScreen.sprites[actor4.spriteSlot] != null
					: actor4.actorRef != null && actor4.actorRef.sprite != null) {
				Sprite sprite;
				if (actor4.hasSprite() && (actor4.kind == 60 || actor4.kind == 61 || actor4.kind == 62)) {
					sprite = GameScreen.sprites[actor4.spriteSlot];
				} else {
					sprite = actor4.actorRef.sprite;
				}
				boolean flag3 = false;
				if (actor4.spriteIndex >= 0) {
					int[] shape = sprite.getFootprint(actor4.spriteIndex, ai);
					flag3 = shape != null;
					// For kind 62 with attributes[18] equal to 2, points after the third go into a
					// new GameScreen.counts array; a 10-value shape gives counts of length 4.
					if (flag3 && actor4.kind == 62 && actor4.attributes[18] == 2) {
						GameScreen.counts = new int[shape.length - 6];
						for (int j2 = 0; j2 < shape.length / 2; j2++)
							if (j2 < 3) {
								ai[j2 << 1] = shape[j2 << 1];
								ai[(j2 << 1) + 1] = shape[(j2 << 1) + 1];
							} else {
								GameScreen.counts[j2 - 3 << 1] = shape[j2 << 1];
								GameScreen.counts[(j2 - 3 << 1) + 1] = shape[(j2 << 1) + 1];
							}
					}
					// Mirrored frames move each x by (right - screenX) - (screenX - left): bounds
					// 10 to 30 with screenX 15 shift by 15 - 5 = 10.
					if (flag3 && (i2 & 1) != 0) {
						actor4.getBounds(GameScreen.bounds, true);
						for (int k2 = 0; k2 < 4; k2++)
							ai[k2 << 1] += (GameScreen.bounds[2] - actor4.screenX) - (actor4.screenX - GameScreen.bounds[0]);
					}
				} else if (actor4.actorRef.animation >= 0 && (flag3 = sprite.getFootprint(actor4.actorRef.animation, actor4.actorRef.frame, ai) != null) && (i2 & 1) != 0) {
					actor4.getBounds(GameScreen.bounds, true);
					for (int l2 = 0; l2 < 4; l2++)
						ai[l2 << 1] += (GameScreen.bounds[2] - actor4.screenX) - (actor4.screenX - GameScreen.bounds[0]);
				}
				// With no footprint all points become 0, so every corner falls on the actor's own
				// position.
				if (!flag3) {
					for (int i3 = 0; i3 < 4; i3++) {
						ai[(i3 << 1) + 1] = 0;
						ai[i3 << 1] = 0;
					}
				}
			}
			// The points are offsets from the actor's pixel position, lifted and converted to
			// tiles: point 0 gives bounds[0] and bounds[1], point 1 bounds[3] and point 2
			// bounds[2].
			int j1 = actor4.worldX >> 8;
			int k = actor4.worldY >> 8;
			int j = j1 + scratchInts[0];
			int l = k + scratchInts[1];
			int k2 = j1 + scratchInts[2];
			int l2 = k + scratchInts[3];
			int i3 = j1 + scratchInts[4];
			int j3 = k + scratchInts[5];
			GameScreen.liftPoint(j, l, scratchInts);
			GameScreen.toTile(scratchInts[0], scratchInts[1], scratchInts);
			actor4.bounds[0] = (short) scratchInts[0];
			actor4.bounds[1] = (short) scratchInts[1];
			GameScreen.liftPoint(k2, l2, scratchInts);
			GameScreen.toTile(scratchInts[0], scratchInts[1], scratchInts);
			actor4.bounds[3] = (short) scratchInts[1];
			GameScreen.liftPoint(i3, j3, scratchInts);
			GameScreen.toTile(scratchInts[0], scratchInts[1], scratchInts);
			actor4.bounds[2] = (short) scratchInts[0];
		}

		// Phase three: if last pass's head was collected again, its chain is kept and the rest
		// inserted; otherwise a full sort runs.
		boolean flag = false;
		Actor actor3;
		if (lastVisible != null) {
			int i2 = -1;
			for (int l1b = 0; l1b < visibleCount; l1b++)
				if (visibleList[l1b] == lastVisible) {
					i2 = l1b;
					break;
				}

			if (i2 != -1) {
				// keep the previous order and only insert the others where they belong
				flag = true;
				prependNode(actor3 = visibleList[i2]);
				visibleList[i2] = null;
				// Later entries that compareDepth places after the running chain tail are appended
				// to the chain in array order.
				for (int i3 = i2 + 1; i3 < visibleCount; i3++) {
					Actor actor7 = visibleList[i3];
					if (compareDepth(actor3, actor7) == 1) {
						insertAfter(actor7, actor3);
						actor3 = actor7;
						visibleList[i3] = null;
					}
				}

				// Each remaining actor goes before the first node that belongs after it, or before
				// the first MAX_VALUE node, or at the tail when the list runs out.
				for (int j3 = 0; j3 < visibleCount; j3++) {
					Actor actor10;
					if ((actor10 = visibleList[j3]) != null) {
						Actor actor11 = listHeads[0];
						while (actor11 != null && actor11.sortKey != Integer.MAX_VALUE) {
							Actor actor2 = actor11.next;
							if (compareDepth(actor10, actor11) == 1)
								break;
							actor11 = actor2;
						}

						Actor actor12 = actor11;
						Actor actor13 = actor10;
						if (actor12 == null) {
							insertAfter(actor13, listTails[0]);
							continue;
						}
						actor10.listIndex = 0;
						actor13.next = actor12;
						actor13.prev = actor12.prev;
						if (actor12.prev != null)
							actor12.prev.next = actor13;
						actor12.prev = actor13;
						if (actor13.prev == null)
							listHeads[0] = actor13;
					}
				}
			}
		}
		// Full sort: a selection sort from the end, which for each position scans earlier entries,
		// keeps whichever compareDepth places later, and swaps it in.
		if (!flag) {
			for (int k1b = visibleCount - 1; k1b >= 0; k1b--) {
				actor3 = visibleList[k1b];
				int j2 = k1b;
				for (int k2 = k1b - 1; k2 >= 0; k2--) {
					Actor actor9 = visibleList[k2];
					if (compareDepth(visibleList[j2], actor9) == 1)
						j2 = k2;
				}

				if (k1b != j2) {
					visibleList[k1b] = visibleList[j2];
					visibleList[j2] = actor3;
				}
			}

			// Prepending from the last index down leaves visibleList[0] at the head; sortKey
			// records each actor's rank.
			for (int l1b = visibleCount - 1; l1b >= 0; l1b--) {
				Actor actor14 = visibleList[l1b];
				actor14.sortKey = l1b;
				prependNode(actor14);
			}
		}
		// Phase four: each marker goes straight after its parent, which must already be in list 0
		// for insertAfter to patch the right list.
		for (int j1 = 0; j1 < hiddenCount; j1++)
			insertAfter(hiddenList[j1], hiddenList[j1].parent);

		// Remembered so the next pass can try the incremental path.
		lastVisible = listHeads[0];
	}

	/**
	 * Returns 1 when actor1 belongs after actor, -1 when before, 0 when undecided. Priority
	 * decides first; otherwise the footprint centers pick the axis: at least as far apart in y as
	 * in x compares the y ranges, else the x ranges. Overlapping ranges fall back to worldY, with
	 * the larger worldY drawn later.
	 */
	private static int compareDepth(Actor actor, Actor actor1) {
		if (actor1.priority > actor.priority)
			return 1;
		if (actor1.priority < actor.priority)
			return -1;
		int i = actor1.bounds[0] + actor1.bounds[2] >> 1;
		int j = actor1.bounds[1] + actor1.bounds[3] >> 1;
		int k = actor.bounds[0] + actor.bounds[2] >> 1;
		int i1 = actor.bounds[1] + actor.bounds[3] >> 1;
		int j1 = Math.abs(k - i);
		// Example on the y axis: actor spanning y 6 to 8 and actor1 spanning 2 to 4 give 6 > 4, so
		// the result is -1 and actor1 is drawn first.
		if (Math.abs(i1 - j) >= j1) {
			if (actor.bounds[3] > actor1.bounds[1])
				return -1;
			if (actor1.bounds[3] > actor.bounds[1])
				return 1;
			if (actor1.worldY > actor.worldY)
				return 1;
			return actor1.worldY >= actor.worldY ? 0 : -1;
		}
		if (actor.bounds[2] < actor1.bounds[0])
			return -1;
		if (actor1.bounds[2] < actor.bounds[0])
			return 1;
		if (actor1.worldY > actor.worldY)
			return 1;
		return actor1.worldY >= actor.worldY ? 0 : -1;
	}

	/**
	 * Patches the head or tail when the actor was first or last; returns at once when it is not
	 * linked.
	 */
	final void unlink() {
		if (listIndex == -1)
			return;
		if (next == null)
			listTails[listIndex] = prev;
		if (prev != null)
			prev.next = next;
		else
			listHeads[listIndex] = next;
		if (next != null)
			next.prev = prev;
		listIndex = -1;
		next = null;
		prev = null;
	}

	/**
	 * Fills the actor from a spawn record: args[0] is the kind, args[1] the id, args[2] and
	 * args[3] map pixels, and the rest reach attributes through copyArgs. Unlisted kinds become
	 * -1, which the next update event unlinks.
	 */
	public final void init(int[] args) {
		kind = args[0];
		actorId = args[1];
		worldX = GameScreen.shiftLeft8(args[2]);
		worldY = GameScreen.shiftLeft8(args[3]);
		priority = 1;
		visible = false;
		spriteIndex = -1;
		frame = -1;
		state = 0;
		facing = 1;
		statusIcon = 0;
		// Highlighted from the start when a highlight task names this id.
		if (GameScreen.findHighlightTask(actorId) >= 0)
			highlighted = true;
		else
			highlighted = false;
		solid = true;
		active = true;
		// Sprite slot to mark as needed; stays -1 for kinds that load no sprite here.
		short slot = -1;
		switch (kind) {
			case 20:
				attributes = new short[25];
				GameScreen.copyArgs(args, attributes);
				slot = attributes[5];
				frame = attributes[8];
				// attributes[7] equal to 1 keeps the actor solid and active; any other value
				// disables both.
				if (attributes[7] == 1) {
					solid = true;
					active = true;
					break;
				}
				solid = false;
				active = false;
				break;
			case 21:
				attributes = new short[8];
				GameScreen.copyArgs(args, attributes);
				spriteIndex = 0;
				priority = 2;
				break;
			case 50:
				attributes = new short[6];
				GameScreen.copyArgs(args, attributes);
				break;
			case 51:
				attributes = new short[8];
				GameScreen.copyArgs(args, attributes);
				break;
			case 52:
				attributes = new short[8];
				GameScreen.copyArgs(args, attributes);
				break;
			case 53:
				attributes = new short[10];
				GameScreen.copyArgs(args, attributes);
				break;
			case 55:
				attributes = new short[15];
				GameScreen.copyArgs(args, attributes);
				break;
			case 60:
				attributes = new short[14];
				GameScreen.copyArgs(args, attributes);
				slot = attributes[5];
				frame = attributes[9];
				flags = attributes[12];
				// attributes[8] equal to 1 enables the actor only while attributes[13] is -1.
				if (attributes[8] == 1) {
					if (attributes[13] == -1) {
						solid = true;
						active = true;
					} else {
						solid = false;
						active = false;
					}
				} else {
					solid = false;
					active = false;
				}
				// A non-negative attributes[6] is a fixed frame drawn in depth order;
				// attributes[11] of 1 or 2 moves the actor to priority 0 or 3.
				if (attributes[6] >= 0) {
					visible = true;
					spriteIndex = attributes[6];
				}
				switch (attributes[11]) {
					case 1:
						priority = 0;
						break;
					case 2:
						priority = 3;
						break;
					default:
						break;
				}
				break;
			case 61:
				attributes = new short[19];
				GameScreen.copyArgs(args, attributes);
				slot = attributes[5];
				frame = attributes[9];
				if (attributes[8] == 1) {
					if (attributes[13] == -1) {
						solid = true;
						active = true;
						visible = true;
					} else {
						solid = false;
						active = false;
					}
				} else {
					solid = false;
					active = false;
				}
				if (attributes[6] >= 0)
					spriteIndex = attributes[6];
				else
					visible = false;
				// attributes[12] is replaced by its type-table row; 15 to 17 start at -1 and 18
				// copies attributes[8], all reachable through getSlot.
				attributes[12] = (short) GameScreen.findTypeIndex(attributes[12]);
				attributes[15] = -1;
				attributes[16] = -1;
				attributes[17] = -1;
				attributes[18] = attributes[8];
				break;
			case 62:
				attributes = new short[23];
				GameScreen.copyArgs(args, attributes);
				slot = attributes[5];
				frame = attributes[9];
				flags = attributes[14];
				if (attributes[8] == 1) {
					solid = true;
					active = true;
				} else {
					solid = false;
					active = false;
				}
				if (attributes[6] >= 0)
					spriteIndex = attributes[6];
				// Outside loading, a positive id registers a record with GameScreen at the tile
				// under the actor and turns this actor into kind -1; attributes[19] keeps the
				// record index. For id 371 the pick point moves left by a quarter of (width +
				// height) * (metrics[2] / 3): a sum of 4 and 16 gives 16 pixels.
				if (actorId > 0) {
					if (!GameScreen.loadingState) {
						if (spriteIndex >= 0)
							visible = true;
						attributes[19] = (short) GameScreen.recordCounter;
						if (actorId == 371) {
							int offset = (GameScreen.typeTable[GameScreen.rowIndexOf(attributes[12])][5] + GameScreen.typeTable[GameScreen.rowIndexOf(attributes[12])][6]) * (SoundManager.metrics[2] / 3) >> 1 >> 1;
							GameScreen.pickTile(GameScreen.highByte(worldX) - offset, GameScreen.highByte(worldY), GameScreen.bounds);
						} else {
							GameScreen.pickTile(GameScreen.highByte(worldX), GameScreen.highByte(worldY), GameScreen.bounds);
						}
						int tileX = GameScreen.bounds[0];
						int tileY = GameScreen.bounds[1];
						GameScreen.registerBuilding(actorId, tileX, tileY, attributes[12], attributes[13], 10, flags);
						short record = attributes[19];
						GameScreen.getRecordWidth(record);
						GameScreen.getRecordHeight(record);
						kind = -1;
						break;
					}
					// While loading, an actor away from 0 on both axes is dropped as kind -1; one
					// with x or y of 0 stays.
					if (worldX != 0 && worldY != 0)
						kind = -1;
				}
				break;
			case 63: {
				attributes = new short[8];
				GameScreen.copyArgs(args, attributes);
				priority = 0;
				visible = true;
				frame = 0;
				slot = 40;
				spriteIndex = attributes[5];
				// Entering state 20 registers the actor in slotsTable and the id map. While
				// loading, a saved state is written straight into state, skipping its enter
				// handling; otherwise the current state is stored in the map.
				int saved = GameScreen.findIdSlot(actorId) >= 0 ? GameScreen.idMap[GameScreen.findIdSlot(actorId)][1] : 20;
				setState(20);
				if (GameScreen.loadingState) {
					int index;
					if ((index = GameScreen.findIdSlot(actorId)) >= 0)
						state = saved;
					break;
				}
				int index;
				if ((index = GameScreen.findIdSlot(actorId)) >= 0) {
					GameScreen.idMap[index][1] = state;
					break;
				}
				int free = GameScreen.findFreeIdSlot();
				GameScreen.idMap[free][0] = actorId;
				GameScreen.idMap[free][1] = state;
				break;
			}
			case 64:
				attributes = new short[25];
				GameScreen.copyArgs(args, attributes);
				slot = attributes[5];
				frame = attributes[9];
				if (attributes[8] == 1) {
					solid = true;
					active = true;
				} else {
					solid = false;
					active = false;
				}
				// Hit points start at the maximum; attributes[18] is clamped to 3..7, so 1 becomes
				// 3 and 9 becomes 7, keeping getType within stateTable's types.
				attributes[24] = attributes[15];
				attributes[18] = (short) Math.max(attributes[18], 3);
				attributes[18] = (short) Math.min(attributes[18], 7);
				attributes[12] = (short) GameScreen.findTypeIndex(attributes[12]);
				attributes[19] = -1;
				attributes[20] = -1;
				attributes[21] = -1;
				attributes[22] = attributes[8];
				break;
			default:
				kind = -1;
				solid = false;
				active = false;
				break;
		}
		// Marks the slot's sprite as used and, with a frame set, that frame's bit: frame 3 adds 8
		// to the mask.
		if (slot >= 0) {
			GameScreen.spriteUsed[slot] = true;
			if (frame >= 0)
				GameScreen.spriteFrameMask[slot] |= 1 << frame;
		}
	}

	/**
	 * Builds what init does not: an animation player for kinds that draw through one, then
	 * re-enters the current state for kinds 62 and 63 so their enter work applies to a restored
	 * state. Unknown kinds become -1.
	 */
	public final void activate() {
		switch (kind) {
			case 20:
				actorRef = new SoundManager(GameScreen.sprites[attributes[5]], screenX, screenY);
				actorRef.setAnimation(attributes[6], -1);
				setState(50);
				break;
			case 21:
				actorRef = new SoundManager();
				setState(31);
				break;
			case 50:
			case 51:
			case 52:
			case 55:
				break;
			case 60:
				spriteSlot = attributes[5];
				// Kinds 60 to 62 keep a fixed frame from GameScreen.sprites and need a player only
				// when they have none.
				if (!hasSprite()) {
					actorRef = new SoundManager(GameScreen.sprites[attributes[5]], screenX, screenY);
					actorRef.setAnimation(attributes[7], -1);
				}
				break;
			case 61:
				spriteSlot = attributes[5];
				if (!hasSprite()) {
					actorRef = new SoundManager(GameScreen.sprites[attributes[5]], screenX, screenY);
					short anim = attributes[7];
					try {
						actorRef.setAnimation(anim, -1);
					} catch (Exception e) {
						new StringBuffer().append("PLZ check actor id = ").append(actorId).toString();
						BaseCanvas.reportError();
					}
				}
				break;
			case 62:
				spriteSlot = attributes[5];
				if (!hasSprite()) {
					actorRef = new SoundManager(GameScreen.sprites[attributes[5]], screenX, screenY);
					actorRef.setAnimation(attributes[7], -1);
				}
				setState(state);
				break;
			case 63:
				actorRef = new SoundManager(GameScreen.sprites[40], screenX, screenY);
				setState(state);
				break;
			case 64:
				actorRef = new SoundManager(GameScreen.sprites[attributes[5]], screenX, screenY);
				actorRef.setAnimation(attributes[7], -1);
				setState(40);
				break;
			default:
				kind = -1;
				break;
		}
		updateScreenPos();
	}

	/**
	 * True when point i,j lies in the status icon of a kind 61 or 64 actor, using the same icon
	 * animation and time-based frame the draw pass uses; a hovered actor shows no icon and never
	 * matches.
	 */
	final boolean canInteract(int i, int j) {
		if (statusIcon != 0 && GameScreen.hoveredActor != this)
			switch (kind) {
				case 61:
				case 64: {
					getCenterBounds(GameScreen.bounds, true);
					int k = 1;
					// Same icon mapping as the draw pass: 1, 3, 4, 5 and 6 pick animations 1, 2,
					// 3, 4 and 6, anything else 1.
					switch (statusIcon) {
						case 1:
							k = 1;
							break;
						case 3:
							k = 2;
							break;
						case 4:
							k = 3;
							break;
						case 5:
							k = 4;
							break;
						case 6:
							k = 6;
							break;
						default:
							break;
					}
					GameScreen.sprites[21].getAnimBounds(GameScreen.bounds, k, GameScreen.frameCount % GameScreen.sprites[21].animLength(k), GameScreen.bounds[0], GameScreen.bounds[1], 0);
					if (GameScreen.containsRect(i, j, GameScreen.bounds))
						return true;
					break;
				}
				default:
					break;
			}
		return false;
	}

	/**
	 * Frames 39, 41, 40 and 42 of sprite 7 mark the top-left, bottom-left, top-right and
	 * bottom-right corners of the hovered actor's screen bounds.
	 */
	public static void drawCursor() {
		if (GameScreen.hoveredActor != null) {
			GameScreen.hoveredActor.getBoundsRaw(GameScreen.bounds);
			int[] ai = GameScreen.bounds;
			GameScreen.sprites[7].drawFrame(BaseCanvas.graphics, 39, ai[0], ai[1], 0, 0, 0);
			GameScreen.sprites[7].drawFrame(BaseCanvas.graphics, 41, ai[0], ai[3], 0, 0, 0);
			GameScreen.sprites[7].drawFrame(BaseCanvas.graphics, 40, ai[2], ai[1], 0, 0, 0);
			GameScreen.sprites[7].drawFrame(BaseCanvas.graphics, 42, ai[2], ai[3], 0, 0, 0);
		}
	}

	final void updateScreenPos() {
		screenX = (worldX >> 8) - GameScreen.camX;
		screenY = (worldY >> 8) - GameScreen.camY;
	}

	/**
	 * flag true means i and j are already 8-bit fixed point; false means pixels to be shifted.
	 */
	final void setPosition(int i, int j, boolean flag) {
		worldX = flag ? i : i << 8;
		worldY = flag ? j : j << 8;
		// The placement target with a negative id or id 371 is shifted so its frame is centered on
		// its footprint. Width + height 4, metrics[2] / 3 of 16 and a frame 20 wide give ((64 >>
		// 1) - 20) >> 1 = 6; worldX then moves by 6 - left pixels.
		if (this == GameScreen.activeTarget && (actorId < 0 || actorId == 371)) {
			int width;
			int left;
			if (hasSprite()) {
				width = GameScreen.sprites[spriteSlot].frameWidth(spriteIndex);
				left = GameScreen.sprites[spriteSlot].frameLeft(spriteIndex);
			} else {
				width = actorRef.sprite.frameWidth(actorRef.frame);
				left = actorRef.sprite.frameLeft(actorRef.frame);
			}
			int offset = ((GameScreen.getRecordWidth(attributes[19]) + GameScreen.getRecordHeight(attributes[19])) * (SoundManager.metrics[2] / 3) >> 1) - width >> 1;
			worldX += offset - left << 8;
		}
		updateScreenPos();
	}

	final void setOrderState(int i) {
		setState(i);
	}

	/**
	 * Reads attributes.length values four bytes apart from offset; the array must already be sized
	 * for the kind, as init does.
	 */
	final void readAttributes(byte[] abyte0, int offset) {
		for (int i = 0; i < attributes.length; i++) {
			attributes[i] = (short) GameScreen.readInt(abyte0, offset);
			offset += 4;
		}
	}

	/**
	 * Writes each attribute at the same four-byte stride readAttributes expects.
	 */
	final void writeAttributes(byte[] abyte0, int offset) {
		for (int i = 0; i < attributes.length; i++) {
			GameScreen.writeShort(attributes[i], abyte0, offset);
			offset += 4;
		}
	}

	/**
	 * Picks facing from the vector i,j to k,l. Mode 2 gives 9 when k >= i and 8 otherwise. Other
	 * modes split the angle into 16 sectors; mode 4 maps them to four directions 0 to 3, while
	 * other modes give in-between sectors their own values 4 to 7.
	 */
	final void setFacing(int i, int j, int k, int l, int i1) {
		if (i1 == 2) {
			facing = k >= i ? 9 : 8;
			return;
		}
		// angle split into 16 sectors
		switch (15 - (BaseCanvas.angleOf(k - i, l - j) * 360 >> 8 << 4) / 360) {
			// An angleOf result of 64 gives 64 * 360 >> 8 = 90, times 16 is 1440, over 360 is 4,
			// so sector 15 - 4 = 11 and facing 1.
			case 0:
			case 15:
				facing = 3;
				break;
			case 1:
				facing = i1 == 4 ? 3 : 5;
				break;
			case 2:
				facing = i1 == 4 ? 0 : 5;
				break;
			case 3:
			case 4:
				facing = 0;
				break;
			case 5:
				facing = i1 == 4 ? 0 : 4;
				break;
			case 6:
				facing = i1 == 4 ? 2 : 4;
				break;
			case 7:
			case 8:
				facing = 2;
				break;
			case 9:
				facing = i1 == 4 ? 2 : 6;
				break;
			case 10:
				facing = i1 == 4 ? 1 : 6;
				break;
			case 11:
			case 12:
				facing = 1;
				break;
			case 13:
				facing = i1 == 4 ? 1 : 7;
				break;
			case 14:
				facing = i1 == 4 ? 3 : 7;
				break;
			default:
				return;
		}
	}

	/**
	 * Adds the facing offset to a base animation; facings 8 and 9 add 0 and 1, so two-way sets
	 * need only two consecutive animations.
	 */
	final int facingFrame(int frame) {
		if (facing > 7)
			return (facing - 8) + frame;
		else
			return facing + frame;
	}

	/**
	 * Starts or continues a flight to screen point destX,destY: faces it, enters state 34, splits
	 * speed into x and y parts with cos of the angle and of its complement, and sets timer to the
	 * expected duration from the x part, or from y when x is zero.
	 */
	private void moveTo(int destX, int destY, int speed) {
		int fromX = screenX;
		int fromY = screenY;
		setFacing(fromX, fromY, destX, destY, 8);
		setState(34);
		setState(34, 0);
		targetX = destX;
		targetY = destY;
		int dx = destX - fromX;
		int dy = destY - fromY;
		int angle = BaseCanvas.angleOf(dx, dy);
		velocityX = BaseCanvas.mulFixed(speed, BaseCanvas.cos(angle));
		velocityY = BaseCanvas.mulFixed(speed, BaseCanvas.cos(64 - angle));
		if (velocityX != 0) {
			timer = GameScreen.absValue(dx * 1000 / velocityX);
			return;
		}
		if (velocityY != 0) {
			timer = GameScreen.absValue(dy * 1000 / velocityY);
			return;
		}
		timer = 0;
	}

	final int getSortKey() {
		return sortKey;
	}

	/**
	 * Writes the current frame's rectangle as left, top, right, bottom into ai; flag true uses
	 * screen coordinates, false world pixels.
	 */
	final void getBounds(int[] ai, boolean flag) {
		if (hasSprite()) {
			if (kind != 60 && kind != 61 && kind != 62) {
				if (actorRef != null && actorRef.sprite != null) {
					actorRef.sprite.getFrameBounds(ai, spriteIndex, flag ? screenX : GameScreen.highByte(worldX), flag ? screenY : GameScreen.highByte(worldY), flags);
					return;
				}
			} else if (GameScreen.sprites[spriteSlot] != null) {
				GameScreen.sprites[spriteSlot].getFrameBounds(ai, spriteIndex, flag ? screenX : GameScreen.highByte(worldX), flag ? screenY : GameScreen.highByte(worldY), flags);
				return;
			}
		} else {
			if (actorRef.animation >= 0) {
				// Animations 32 and 33 of sprite 41 are always measured at frame 0, so their
				// bounds stay fixed while they play.
				if (actorRef.sprite == GameScreen.sprites[41] && (actorRef.animation == 32 || actorRef.animation == 33)) {
					actorRef.sprite.getAnimBounds(ai, actorRef.animation, 0, flag ? screenX : GameScreen.highByte(worldX), flag ? screenY : GameScreen.highByte(worldY), flags);
					return;
				}
				actorRef.sprite.getAnimBounds(ai, actorRef.animation, actorRef.frame, flag ? screenX : GameScreen.highByte(worldX), flag ? screenY : GameScreen.highByte(worldY), flags);
				return;
			}
			actorRef.sprite.getFrameBounds(ai, 0, flag ? screenX : GameScreen.highByte(worldX), flag ? screenY : GameScreen.highByte(worldY), flags);
		}
	}

	/**
	 * Screen bounds for drawCursor; animations are measured at frame 0 so the corners do not
	 * jitter.
	 */
	final void getBoundsRaw(int[] ai) {
		if (hasSprite()) {
			if (GameScreen.sprites[spriteSlot] != null)
				GameScreen.sprites[spriteSlot].getFrameBounds(ai, spriteIndex, screenX, screenY, flags);
		} else if (actorRef.animation >= 0) {
			actorRef.sprite.getAnimBounds(ai, actorRef.animation, 0, screenX, screenY, flags);
		} else
			actorRef.sprite.getFrameBounds(ai, 0, screenX, screenY, flags);
	}

	/**
	 * Leaves x at the horizontal center and y at the top edge, the anchor for icons and markers
	 * above the actor.
	 */
	final void getCenterBounds(int[] ai, boolean flag) {
		getBounds(ai, flag);
		ai[0] = ai[0] + ai[2] >> 1;
		ai[1] = ai[1];
	}

	/**
	 * Horizontal center and bottom edge, in world pixels.
	 */
	final void getFootPoint(int[] ai) {
		getBounds(ai, false);
		ai[0] = ai[0] + ai[2] >> 1;
		ai[1] = ai[3];
	}

	/**
	 * True when the actor's bounds meet the rectangle from i,j to k,l, edges included; false when
	 * there is nothing to measure. The bounds are left in GameScreen.bounds, replacing its
	 * contents.
	 */
	private boolean overlaps(boolean flag, int i, int j, int k, int l) {
		if (hasSprite()) {
			if (GameScreen.sprites[spriteSlot] != null) {
				getBounds(GameScreen.bounds, flag);
				if (k < GameScreen.bounds[0])
					return false;
				if (i > GameScreen.bounds[2])
					return false;
				if (l < GameScreen.bounds[1])
					return false;
				if (j > GameScreen.bounds[3])
					return false;
				return true;
			} else
				return false;
		} else if (actorRef != null && actorRef.sprite != null) {
			getBounds(GameScreen.bounds, flag);
			if (k < GameScreen.bounds[0])
				return false;
			if (i > GameScreen.bounds[2])
				return false;
			if (l < GameScreen.bounds[1])
				return false;
			if (j > GameScreen.bounds[3])
				return false;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Tests against the 128 by 160 view in screen coordinates.
	 */
	final boolean isOnScreen() {
		return overlaps(true, 0, 0, 128, 160);
	}

	final boolean hasSprite() {
		return spriteIndex >= 0;
	}

	/**
	 * Tap test at screen point i,j. A missing sprite or an inactive actor never hits. A rectangle
	 * hit on kinds 61 and 62 with a multi-tile footprint is refined by the tile under the tap and
	 * then by the frame's pixel modules.
	 */
	public final boolean hitTest(int i, int j) {
		if (hasSprite()) {
			if (GameScreen.sprites[spriteSlot] == null)
				return false;
			if (!active)
				return false;
		} else {
			if (actorRef == null || actorRef.sprite == null)
				return false;
			if (!active)
				return false;
		}

		getBounds(GameScreen.bounds, true);
		// Kind 64 gets a 6-pixel margin on every side.
		if (kind == 64) {
			int[] ai;
			(ai = GameScreen.bounds)[0] -= 6;
			ai[1] -= 6;
			ai[2] += 6;
			ai[3] += 6;
		}
		if (GameScreen.containsRect(i, j, GameScreen.bounds)) {
			if (kind != 61 && kind != 62)
				return true;
			short i1 = bounds[2];
			short j1 = bounds[1];
			if (bounds[2] != bounds[0] && bounds[1] != bounds[3]) {
				int[] ai = new int[2];
				GameScreen.projectToWorld(i1, j1, ai);
				// k1 counts 8-pixel rows between the frame top and the projected footprint corner;
				// each row k tests the footprint moved by +k in x and -k in y.
				int k1 = (ai[1] - GameScreen.bounds[1]) / 8;
				GameScreen.pickTileLifted(i, j, ai);
				boolean flag = false;
				// walk the raised footprint rows looking for the touched tile
				for (int k = 0; k < k1; k++) {
					int l2 = bounds[0] + k;
					int i3 = bounds[3] - k;
					int j3 = bounds[2] + k;
					int k3 = bounds[1] - k;
					if (ai[0] >= l2 && ai[0] <= j3 && ai[1] >= i3 && ai[1] <= k3) {
						flag = true;
						break;
					}
				}

				if (!flag)
					return false;
				// The module test uses spriteIndex for a fixed frame, otherwise the frame the
				// player currently shows.
				Sprite s = GameScreen.sprites[spriteSlot];
				if (hasSprite())
					return checkHitFrames(i, j, s, spriteIndex);
				if (actorRef.animation >= 0)
					return checkHitFrames(i, j, s, s.frameAt(actorRef.animation, actorRef.frame));
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Recursive: modules of type 16 are nested frames, tested with the point moved by the module
	 * offset; other modules are image rectangles. A mirrored actor flips each x to -x - width, so
	 * a module at 4 that is 10 wide spans -14 to -4.
	 */
	private boolean checkHitFrames(int i, int j, Sprite sprite1, int k) {
		int j1 = sprite1.moduleCount(k) & 0xff;
		for (int i1 = 0; i1 < j1; i1++)
			if (sprite1.moduleType(k, i1) == 16) {
				int k1 = sprite1.moduleId(k, i1);
				if (checkHitFrames(i - sprite1.moduleX(k, i1), j - sprite1.moduleY(k, i1), sprite1, k1))
					return true;
			} else {
				int i2 = sprite1.moduleX(k, i1);
				int j2 = sprite1.moduleY(k, i1);
				int k2 = sprite1.imageWidth(sprite1.moduleId(k, i1));
				int l2 = sprite1.imageHeight(sprite1.moduleId(k, i1));
				if ((flags & 1) != 0)
					i2 = -i2 - k2;
				if (GameScreen.containsRect(i, j, screenX + i2, screenY + j2, screenX + i2 + k2, screenY + j2 + l2))
					return true;
			}

		return false;
	}

	final void centerCursor() {
		getBounds(GameScreen.bounds, false);
		GameScreen.moveCursor(GameScreen.bounds[0] + GameScreen.bounds[2] >> 1, GameScreen.bounds[1] + GameScreen.bounds[3] >> 1);
	}

	/**
	 * Maps slot numbers to attribute indices: kinds 61 and 64 use 11 and 12, then 15 to 18 or 19
	 * to 22; kind 62 exposes slots 2 to 4 only while attributes[18] is 2. Anything unmapped
	 * returns -1.
	 */
	public final int getSlot(int i) {
		short r4 = -1;
		switch (kind) {
			case 61:
				switch (i) {
					case 0:
						r4 = attributes[11];
						break;
					case 1:
						r4 = attributes[12];
						break;
					case 2:
						r4 = attributes[15];
						break;
					case 3:
						r4 = attributes[16];
						break;
					case 4:
						r4 = attributes[17];
						break;
					case 5:
						r4 = attributes[18];
						break;
					default:
						break;
				}
				break;
			case 62:
				if (attributes[18] == 2) {
					switch (i) {
						case 2:
							r4 = attributes[20];
							break;
						case 3:
							r4 = attributes[21];
							break;
						case 4:
							r4 = attributes[22];
							break;
						default:
							break;
					}
				}
				break;
			case 64:
				switch (i) {
					case 0:
						r4 = attributes[11];
						break;
					case 1:
						r4 = attributes[12];
						break;
					case 2:
						r4 = attributes[19];
						break;
					case 3:
						r4 = attributes[20];
						break;
					case 4:
						r4 = attributes[21];
						break;
					case 5:
						r4 = attributes[22];
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		return r4;
	}

	/**
	 * Mirror of getSlot; writes to unmapped slots are ignored.
	 */
	public final void setSlot(int i, short word) {
		switch (kind) {
			case 61:
				switch (i) {
					case 0:
						attributes[11] = word;
						return;
					case 1:
						attributes[12] = word;
						return;
					case 2:
						attributes[15] = word;
						return;
					case 3:
						attributes[16] = word;
						return;
					case 4:
						attributes[17] = word;
						return;
					case 5:
						attributes[18] = word;
						break;
					default:
						break;
				}
				return;
			case 62:
				if (attributes[18] == 2) {
					switch (i) {
						case 2:
							attributes[20] = word;
							return;
						case 3:
							attributes[21] = word;
							return;
						case 4:
							attributes[22] = word;
							break;
						default:
							break;
					}
				}
				break;
			case 64:
				switch (i) {
					case 0:
						attributes[11] = word;
						return;
					case 1:
						attributes[12] = word;
						return;
					case 2:
						attributes[19] = word;
						return;
					case 3:
						attributes[20] = word;
						return;
					case 4:
						attributes[21] = word;
						return;
					case 5:
						attributes[22] = word;
						break;
					default:
						break;
				}
				return;
			default:
				break;
		}
	}

	/**
	 * Draws animation 7 of sprite 21 at xx,yy offset 8 left and 6 up, then advances it by
	 * frameTime; one shared player serves every call in a frame.
	 */
	private static void spawnEffect(int xx, int yy) {
		if (effectAnim == null) {
			effectAnim = new SoundManager(GameScreen.sprites[21], xx, yy);
		}
		effectAnim.setAnimation(7, -1);
		effectAnim.x = xx - 8;
		effectAnim.y = yy - 6;
		effectAnim.draw();
		effectAnim.update(BaseCanvas.frameTime);
	}

	/**
	 * i and j are stored unshifted, so callers pass fixed point. The actor is shown when it has a
	 * fixed frame, and its record's tile area, located by record fields 1 and 2, is filled with 3.
	 */
	public final void placeAt(int i, int j) {
		short i2 = attributes[19];
		worldX = i;
		worldY = j;
		updateScreenPos();
		if (spriteIndex >= 0) {
			visible = true;
			GameScreen.changed = true;
		} else {
			visible = false;
		}
		int k = GameScreen.getRecordWidth(i2);
		int l = GameScreen.getRecordHeight(i2);
		GameScreen.fillArea(GameScreen.getField(i2, 1), GameScreen.getField(i2, 2), k, l, 3);
	}

	/**
	 * Turns the footprint at the actor's tile into a coarse rectangle (four tiles per cell) and
	 * returns true when GameScreen.isBlocked reports false for it. Tile 10,20 with a 4 by 4 record
	 * gives cells 3,5 to 3,6.
	 */
	public final boolean isBlocked() {
		short record = attributes[19];
		int i = GameScreen.getRecordWidth(record);
		int j = GameScreen.getRecordHeight(record);
		GameScreen.pickTile(GameScreen.highByte(worldX), GameScreen.highByte(worldY), GameScreen.bounds);
		int k = GameScreen.bounds[0];
		int l = GameScreen.bounds[1];
		int i1 = k + i;
		int j1 = l + j;
		k += 2;
		l += 2;
		i1 += 1;
		j1 += 1;
		return !GameScreen.isBlocked(k >> 2, l >> 2, i1 >> 2, j1 >> 2);
	}

	/**
	 * Sends a collected item flying: categories 0, 1 and 26 aim at the center of a HUD rectangle
	 * with a fixed label, others fly to their own position with the item's name. moveTo enters
	 * state 34, which credits the item on arrival.
	 */
	private void drawLabel() {
		short i3 = attributes[5];
		int j = attributes[6];
		int l2 = 0;
		int i5 = -1;
		String s;
		switch (GameScreen.itemData[i3][3]) {
			case 0:
				GameScreen.getRect(GameScreen.bounds, 25);
				targetX = GameScreen.bounds[0] + GameScreen.bounds[2] >> 1;
				targetY = GameScreen.bounds[1] + GameScreen.bounds[3] >> 1;
				s = BaseCanvas.getText(99);
				i5 = GameScreen.findOpenSlotFor(12);
				break;

			case 1:
				GameScreen.getRect(GameScreen.bounds, 11);
				targetX = GameScreen.bounds[0] + GameScreen.bounds[2] >> 1;
				targetY = GameScreen.bounds[1] + GameScreen.bounds[3] >> 1;
				s = BaseCanvas.getText(100);
				i5 = GameScreen.findOpenSlotFor(13);
				break;

			case 26:
				GameScreen.getRect(GameScreen.bounds, 16);
				targetX = GameScreen.bounds[0] + GameScreen.bounds[2] >> 1;
				targetY = GameScreen.bounds[1] + GameScreen.bounds[3] >> 1;
				s = BaseCanvas.getText(442);
				break;

			default:
				targetX = screenX;
				targetY = screenY;
				s = BaseCanvas.getText(GameScreen.itemData[i3][4]);
				GameScreen.playSound(55);
				break;
		}
		moveTo(targetX, targetY, entryDelay);
		// An item in the matching slot raises the amount by its percentage through atLeastOne: 50
		// with a 20 percent item adds atLeastOne(10). The new amount is stored in attributes[6]
		// and the percentage shown as floating text.
		if (i5 >= 0) {
			int l = GameScreen.table[i5][0];
			l2 = GameScreen.atLeastOne(j * GameScreen.itemData[l][8] / 100);
			j += l2;
			attributes[6] = (short) j;
			String s1 = new StringBuffer().append("").append(BaseCanvas.getText(112)).toString();
			s1 = new StringBuffer().append(s1).append(":").toString();
			s1 = new StringBuffer().append(s1).append(" ").toString();
			s1 = new StringBuffer().append(s1).append("+").toString();
			s1 = new StringBuffer().append(s1).append(" ").toString();
			s1 = new StringBuffer().append(s1).append(BaseCanvas.formatNumber(GameScreen.itemData[l][8], GameScreen.langIndex)).toString();
			// Language 11 shows the number without a percent sign.
			if (GameScreen.langIndex != 11)
				s1 = new StringBuffer().append(s1).append("%").toString();
			GameScreen.queueText(s1, worldX + GameScreen.TEXT_OFFSET_X, worldY + GameScreen.TEXT_OFFSET_Y, GameScreen.TEXT_TIME, 5);
		}
		// The drop label starts at the actor and is moved right for category 1, up for 26 and down
		// for others, by a line height plus a gap.
		if (GameScreen.itemData[i3][3] == 0)
			GameScreen.queueDropLabel(worldX, worldY, s, j, l2, true);
		else if (GameScreen.itemData[i3][3] == 1)
			GameScreen.queueDropLabel(worldX + (GameScreen.font.lineHeight() + 20 << 8), worldY, s, j, l2, true);
		else if (GameScreen.itemData[i3][3] == 26)
			GameScreen.queueDropLabel(worldX, worldY - (GameScreen.font.lineHeight() + 12 << 8), s, j, l2, true);
		else
			GameScreen.queueDropLabel(worldX, worldY + (GameScreen.font.lineHeight() + 12 << 8), s, j, l2, true);
	}

	public static void resetCounters() {
		counterI = 0;
		counterJ = 0;
		counterK = 0;
		counterL = 0;
	}

	/**
	 * Credits an arrived item: categories 0 and 1 accumulate into counterI and counterJ, 26 adds
	 * to stat 3, and others go to the selected slot or the inventory. Each branch updates a HUD
	 * object at 4,25, 4,11 or 4,16.
	 */
	final void harvest() {
		short i = attributes[5];
		switch (GameScreen.itemData[i][3]) {
			case 0: {
				int j2 = attributes[6];
				GameScreen.playSound(55);
				counterI += j2;
				// counterK rounds counterI to tens, half up, with 1 below 10 and plain division
				// from 100: 7 gives 1, 47 gives 5, 123 gives 12.
				if (counterI < 10)
					counterK = 1;
				else if (counterI < 100)
					counterK = (counterI / 10) + (counterI % 10 >= 5 ? 1 : 0);
				else
					counterK = counterI / 10;
				GameScreen.setObjectPosition(4, 25, 14, 0, 512);
				GameScreen.setObjectField(4, 25, 8, 1);
				return;
			}

			case 1:
				if (GameScreen.mode3 == 1 && attributes[7] != 0)
					GameScreen.playSound(67);
				counterJ += attributes[6];
				if (counterJ < 10)
					counterL = 1;
				else if (counterJ < 100)
					counterL = (counterJ / 10) + (counterJ % 10 >= 5 ? 1 : 0);
				else
					counterL = counterJ / 10;
				GameScreen.setObjectPosition(4, 11, 14, 0, 514);
				GameScreen.setObjectField(4, 11, 8, 1);
				if (attributes[7] == 1) {
					GameScreen.queueEvent(30, i);
					return;
				}
				break;

			case 26:
				GameScreen.playSound(55);
				GameScreen.addStat(3, attributes[6]);
				GameScreen.setObjectPosition(4, 16, 14, 0, 513);
				GameScreen.setObjectField(4, 16, 8, 1);
				return;

			default:
				if (GameScreen.running2) {
					GameScreen.clearSlotFlags();
					if (GameScreen.itemCategory[GameScreen.itemData[i][3]] == 2)
						GameScreen.selectedItems[0] = i;
					else
						GameScreen.adjustCount(i, 1);
					GameScreen.tickObjects();
				} else
					GameScreen.adjustCount(i, 1);
				GameScreen.queueEvent(1, i);
				break;
		}
	}

	/**
	 * Same crediting as harvest but straight into stats 1, 2 and 3; category 0 also applies the
	 * slot 12 bonus.
	 */
	final void collect() {
		short i = attributes[5];
		switch (GameScreen.itemData[i][3]) {
			case 0: {
				int j2 = attributes[6];
				int v4;
				if ((v4 = GameScreen.findOpenSlotFor(12)) >= 0) {
					int l = GameScreen.table[v4][0];
					j2 += GameScreen.atLeastOne(j2 * GameScreen.itemData[l][8] / 100);
				}
				GameScreen.playSound(55);
				GameScreen.addStat(1, j2);
				GameScreen.setObjectPosition(4, 25, 14, 0, 512);
				GameScreen.setObjectField(4, 25, 8, 1);
				return;
			}

			case 1:
				if (GameScreen.mode3 == 1)
					GameScreen.playSound(67);
				GameScreen.addStat(2, attributes[6]);
				GameScreen.setObjectPosition(4, 11, 14, 0, 514);
				GameScreen.setObjectField(4, 11, 8, 1);
				if (attributes[7] == 1) {
					GameScreen.queueEvent(30, i);
					return;
				}
				break;

			case 26:
				GameScreen.playSound(67);
				GameScreen.addStat(3, attributes[6]);
				GameScreen.setObjectPosition(4, 16, 14, 0, 513);
				GameScreen.setObjectField(4, 16, 8, 1);
				return;

			default:
				if (GameScreen.running2) {
					GameScreen.clearSlotFlags();
					if (GameScreen.itemCategory[GameScreen.itemData[i][3]] == 2)
						GameScreen.selectedItems[0] = i;
					else
						GameScreen.adjustCount(i, 1);
					GameScreen.tickObjects();
				} else
					GameScreen.adjustCount(i, 1);
				GameScreen.queueEvent(1, i);
				break;
		}
	}

	// Returns the zone id of the kind-55 quad containing the screen center, or -1.
	static int findZoneAtCenter() {
		// Tests the view center, camera plus 64,80, against each kind-55 quad in list 4 with
		// vertices at attributes[6] to [13]. The point is inside when every edge cross product is
		// non-negative, so vertices must run in the orientation that gives interior points
		// non-negative values.
		int cx = GameScreen.camX + 64;
		int cy = GameScreen.camY + 80;
		for (Actor zone = listHeads[4]; zone != null; zone = zone.next) {
			boolean inside = false;
			if (zone.kind == 55) {
				int[] poly = {zone.attributes[6], zone.attributes[7], zone.attributes[8], zone.attributes[9], zone.attributes[10], zone.attributes[11], zone.attributes[12], zone.attributes[13]};
				inside = true;
				for (int n = 0; n < poly.length; n += 2) {
					int x0 = poly[n];
					int y0 = poly[n + 1];
					if ((cy - y0) * (poly[(n + 2) % poly.length] - x0) - (poly[(n + 3) % poly.length] - y0) * (cx - x0) < 0) {
						inside = false;
						break;
					}
				}
			}
			if (inside)
				return zone.attributes[5];
		}
		return -1;
	}

	/**
	 * Creates 64 actors with ids 10000 to 10063, each with a stats array and a player.
	 */
	public static void initPool() {
		pool = new Actor[64];
		for (int i = 0; i < 64; i++) {
			Actor actor;
			(actor = new Actor()).stats = new int[4];
			actor.actorId = i + 10000;
			actor.actorRef = new SoundManager();
			pool[i] = actor;
		}

		poolHead = 0;
		poolTail = -1;
		poolReady = true;
	}

	/**
	 * Hands out the lowest filled slot, makes poolTail the lowest empty slot and moves poolHead to
	 * the next filled one, or -1. From a fresh pool: taking 0 leaves head 1, tail 0; taking 1
	 * leaves head 2, tail 0. Callers must release actors before a 65th is taken.
	 */
	public static Actor obtainFromPool() {
		if (!poolReady)
			initPool();
		Actor actor = pool[poolHead];
		pool[poolHead] = null;
		if (poolTail == -1 || poolTail > poolHead)
			poolTail = poolHead;
		int i = poolHead + 1;
		while (true) {
			if (i >= pool.length) {
				poolHead = -1;
				break;
			}
			if (pool[i] != null) {
				poolHead = i;
				break;
			}
			i++;
		}
		// Reset to a neutral actor; kind, sprite, position and list are left to the caller.
		actor.next = null;
		actor.prev = null;
		actor.owner = null;
		actor.active = true;
		actor.spriteIndex = -1;
		actor.actorRef = null;
		actor.actorRef = new SoundManager();
		actor.setState(0);
		actor.frame = 0;
		actor.visible = false;
		actor.flagU = false;
		actor.solid = true;
		actor.priority = 1;
		return actor;
	}

	/**
	 * Builds an unpooled marker of kind 25 at parent's top-center: variant 0 uses sprite 28 and id
	 * -119, variant 1 sprite 6 and id -999, ids that make sortAll put it right after the parent.
	 * Other variant values leave id 0 and no sprite.
	 */
	public static Actor createTemp(int i, Actor actor) {
		Actor actor1;
		(actor1 = new Actor()).parent = actor;
		actor1.kind = 25;
		actor1.next = null;
		actor1.prev = null;
		actor1.active = true;
		actor1.spriteIndex = -1;
		actor1.actorRef = null;
		actor1.actorRef = new SoundManager();
		switch (i) {
			case 0:
				actor1.actorId = -119;
				actor1.actorRef.setSprite(GameScreen.sprites[28]);
				actor1.actorRef.setAnimation(0, -1);
				break;
			case 1:
				actor1.actorId = -999;
				actor1.actorRef.setSprite(GameScreen.sprites[6]);
				actor1.actorRef.setAnimation(0, -1);
				break;
			default:
				break;
		}
		actor1.setState(0);
		actor1.frame = 0;
		actor1.visible = false;
		actor1.flagU = false;
		actor1.solid = true;
		actor1.priority = 1;
		actor.getCenterBounds(GameScreen.bounds, false);
		actor1.setPosition(GameScreen.bounds[0], GameScreen.bounds[1], false);
		link(actor1, 0);
		return actor1;
	}

	/**
	 * Moves actor1's child marker to actor1's current top-center; child must be set.
	 */
	public static void reposition(Actor actor1) {
		Actor actor = actor1.child;
		actor1.getCenterBounds(GameScreen.bounds, false);
		actor.setPosition(GameScreen.bounds[0], GameScreen.bounds[1], false);
	}

	/**
	 * Stores actor in the lowest empty slot, pulls poolHead down to it when lower, then moves
	 * poolTail to the next empty slot or -1. After the two takes above, releasing gives pool[0],
	 * head 0, tail 1. Callers unlink the actor first.
	 */
	public static void releasePool(Actor actor) {
		pool[poolTail] = actor;
		if (poolHead == -1 || poolHead > poolTail)
			poolHead = poolTail;
		for (int i = poolTail + 1; i < pool.length; i++)
			if (pool[i] == null) {
				poolTail = i;
				return;
			}

		poolTail = -1;
	}

	private void tick() {
		if (actorRef != null)
			actorRef.update(BaseCanvas.frameTime);
	}

	/**
	 * Re-entering the current state sends only enter (message 0). A change sends leave to a
	 * non-negative old state, records previousState, then enters the new one. Both paths zero
	 * stateTicks and elapsedTicks, so waits restart.
	 */
	public final void setState(int newState) {
		if (state == newState) {
			setState(state, 0);
			stateTicks = 0;
			elapsedTicks = 0;
			return;
		}
		if (state >= 0)
			setState(state, 1);
		previousState = state;
		state = newState;
		setState(state, 0);
		stateTicks = 0;
		elapsedTicks = 0;
	}

	// message: 0 enter, 1 leave, 2 update, 3 draw
	private void setState(int state, int message) {
		switch (state) {
			case 0:
				return;

			// On update, unless the record is busy or attributes[18] is 0 or 2, a record field 5
			// at or below 0 creates the marker from createTemp(1) and moves to 11.
			case 10: {
				if (message == 0)
					applyState(attributes[19]);
				short j;
				if (message == 2 && GameScreen.busyActorId != actorId && (j = attributes[19]) != -1) {
					if (attributes[18] == 0 || attributes[18] == 2)
						return;
					if (GameScreen.getField(j, 5) <= 0) {
						child = createTemp(1, this);
						setState(11);
					}
				}
				return;
			}

			// Field 5 is cleared on entry so the record reads as finished.
			case 11:
				if (message == 0) {
					short i = attributes[19];
					GameScreen.setField(i, 5, 0);
					applyState(i);
				}
				return;

			// Entry switches to fixed frame attributes[6] of slot attributes[5]. Update waits for
			// field 5 to run out, fires its events and returns to 10, restarting field 5 from
			// getStatBonusA times 1000 unless attributes[18] is 2.
			case 12: {
				if (message == 0) {
					short k = attributes[19];
					updateScreenPos();
					if (hasSprite()) {
						spriteIndex = -1;
						spriteSlot = attributes[5];
					} else {
						spriteIndex = -1;
						actorRef.setSprite(GameScreen.sprites[attributes[5]]);
					}
					spriteIndex = attributes[6];
					visible = true;
					GameScreen.changed = true;
					applyState(k);
				}
				short j1;
				if (message == 2 && (j1 = attributes[19]) != -1 && GameScreen.getField(j1, 5) <= 0) {
					// A pending flag 39 is consumed and scene 49 requested when the wait ends.
					if (GameScreen.flags[39]) {
						GameScreen.configureSlot(39, false, false);
						GameScreen.setSecondaryFlag(39, false);
						GameScreen.requestScene(49);
					}
					if (attributes[18] == 2) {
						setState(10);
					} else {
						int k1 = GameScreen.lookupItem(GameScreen.getField(j1, 3));
						if (GameScreen.getField(j1, 4) != 1)
							GameScreen.queueEvent(31, k1);
						else
							GameScreen.queueEvent(7, k1);
						setState(10);
						GameScreen.setField(j1, 5, GameScreen.getStatBonusA(j1) * 1000);
					}
					GameScreen.changed = true;
				}
				return;
			}

			case 13:
				if (message == 0)
					applyState(attributes[19]);
				return;

			case 14:
				if (message == 0)
					applyState(attributes[19]);
				return;

			case 16:
				if (message == 0)
					applyState(attributes[19]);
				return;

			// slotsTable has 36 places, so attributes[6] must be 0 to 35.
			case 20:
				if (message == 0) {
					spriteIndex = attributes[5];
					visible = true;
					if (slotsTable == null)
						slotsTable = new Actor[36];
					short index = attributes[6];
					slotsTable[index] = this;
					syncStates();
				}
				return;

			// Removes the actor from slotsTable and its list and turns it into kind -1; syncStates
			// records state 21 in the id map.
			case 21:
				if (message == 0) {
					if (slotsTable == null)
						slotsTable = new Actor[36];
					short index = attributes[6];
					slotsTable[index] = null;
					unlink();
					kind = -1;
					GameScreen.changed = true;
					syncStates();
				}
				return;

			case 22:
				if (message == 0) {
					actorRef.setAnimation(0, -1);
					syncStates();
				}
				return;

			case 31:
				return;

			case 32:
				if (message == 0) {
					if (GameScreen.itemData[attributes[5]][3] == 0)
						velocityX = -moveSpeedX;
					else if (GameScreen.itemData[attributes[5]][3] == 1)
						velocityX = moveSpeedX;
					else if (GameScreen.itemData[attributes[5]][3] == 26)
						velocityX = BaseCanvas.random(-moveSpeedX + GameScreen.shiftLeft8(1), moveSpeedX - GameScreen.shiftLeft8(1) + 1);
					else
						velocityX = 0;
					velocityY = -moveSpeedY;
					targetY = worldY + 7680;
				}
				if (message == 2) {
					worldX += velocityX;
					worldY += velocityY;
					velocityY += gravity;
					// bounce with half the speed until it settles
					if (worldY > targetY && velocityY > 0) {
						// With gravity g, a landing speed above 2g halves and bounces back up; at
						// 2g or less it stops and state 33 begins.
						velocityY >>= 1;
						if (velocityY > gravity) {
							velocityY = -velocityY;
							return;
						}
						velocityX = 0;
						velocityY = 0;
						setState(33);
					}
				}
				return;

			case 33:
				if (message == 0)
					timer = BaseCanvas.random(0, 500);
				// The first update starts the flight through drawLabel, which moves the actor on
				// to state 34.
				if (message == 2) {
					drawLabel();
					highlighted = false;
				}
				return;

			// Each update advances by velocity times frameTime / 1000 and re-aims with moveTo,
			// which re-enters 34 and zeroes stateTicks. Within 50 pixels on both axes the item is
			// credited, unless its category is 19, and state 31 makes kind 21 unlink on its next
			// update.
			case 34:
				if (message == 2) {
					worldX += velocityX * BaseCanvas.frameTime / 1000;
					worldY += velocityY * BaseCanvas.frameTime / 1000;
					moveTo(targetX, targetY, entryDelay);
					if (GameScreen.absValue(screenX - targetX) < 50 && GameScreen.absValue(screenY - targetY) < 50) {
						if (GameScreen.itemData[attributes[5]][3] != 19)
							harvest();
						setState(31);
					}
				}
				return;

			// States 40 to 42 set their animation on entry and switch to 44 while hovered; 44
			// returns to 40 once the actor is neither hovered nor selected and the map is active.
			case 40:
				if (message == 0)
					applyChain(40);
				if (message == 2 && this == GameScreen.hoveredActor)
					setState(44);
				return;

			case 41:
				if (message == 0)
					applyChain(41);
				if (message == 2 && this == GameScreen.hoveredActor)
					setState(44);
				return;

			case 42:
				if (message == 0)
					applyChain(42);
				if (message == 2 && this == GameScreen.hoveredActor)
					setState(44);
				return;

			case 44:
				if (message == 0)
					applyChain(44);
				if (message == 2 && this != GameScreen.selectedUnit && this != GameScreen.hoveredActor && GameScreen.mapActive)
					setState(40);
				return;

			// Stops motion and shows the idle animation for the current facing.
			case 50:
				if (message == 0) {
					velocityX = 0;
					velocityY = 0;
					int i;
					if ((i = facingFrame(0)) != -1)
						actorRef.setAnimation(i, -1);
				}
				return;

			case 60:
				return;

			case 61:
				return;

			case 62:
				return;

			// Combat states 100 to 140. 100 faces the owner's center tile, or uses animation 1
			// without an owner, then looks for a target through 102.
			case 100:
				if (message == 2) {
					if (owner != null) {
						setFacing(worldX, worldY, owner.centerTileX, owner.centerTileY, 8);
						int i = facingFrame(0);
						actorRef.setAnimation(i, -1);
					} else {
						actorRef.setAnimation(1, -1);
					}
					setState(102);
				}
				if (message == 3)
					drawHealthBar();
				return;

			case 101:
				if (message == 0)
					target = null;
				if (message == 2)
					setState(102);
				if (message == 3)
					drawHealthBar();
				return;

			// A living target is kept; otherwise the owner supplies one, and if that target has
			// none it targets this actor back. Update goes to 103 with a target and to 100
			// without.
			case 102:
				if (message == 0) {
					if (target != null && !target.isDead())
						return;
					target = owner.findIdleActor(this);
					if (target != null && target.target == null)
						target.target = this;
				}
				if (message == 2) {
					if (target == null)
						setState(100);
					else
						setState(103);
				}
				if (message == 3)
					drawHealthBar();
				return;

			// One-update pause before the next attack in 104.
			case 103:
				if (message == 2)
					setState(104);
				if (message == 3)
					drawHealthBar();
				return;

			// Attack, wrapped in while(true) so a chained attack can rerun the enter branch in the
			// same call by setting message to 0.
			case 104:
				while (true) {
					if (message == 0) {
						if (target == null || target.isDead()) {
							setState(102);
							return;
						}
						// Types whose stateTable column 1 is 0 (types 3 and 4) must be within 60
						// pixels (3600 squared); farther away they drop to 103, which re-enters
						// 104 on the next update.
						int k = getTimer();
						if (k == 0 && 3600 < GameScreen.highByte(worldX - target.worldX) * GameScreen.highByte(worldX - target.worldX)
								+ GameScreen.highByte(worldY - target.worldY) * GameScreen.highByte(worldY - target.worldY)) {
							setState(103);
							return;
						}
						setFacing(worldX, worldY, target.worldX, target.worldY, 8);
						Actor[] aactor = owner.inLeftGroup(this) ? owner.rightActors : owner.leftActors;
						Actor actor2 = null;
						// look for a living foe at least 120 pixels away
						for (int n = 0; n < 5; n++) {
							if (aactor[n] != null && !aactor[n].isDead()) {
								int ax = GameScreen.highByte(worldX);
								int ay = GameScreen.highByte(worldY);
								int bx = GameScreen.highByte(aactor[n].worldX);
								int by = GameScreen.highByte(aactor[n].worldY);
								if ((bx - ax) * (bx - ax) + (by - ay) * (by - ay) >= 14400) {
									actor2 = aactor[n];
									break;
								}
							}
						}

						// Type 7 with no foe 120 pixels away must be within 60 pixels and uses
						// close animation 212; otherwise an attack animation is picked from the
						// row by BaseCanvas.random(5, 8).
						if (actor2 == null && getType() == 7) {
							if (!(3600 >= GameScreen.highByte(worldX - target.worldX) * GameScreen.highByte(worldX - target.worldX)
									+ GameScreen.highByte(worldY - target.worldY) * GameScreen.highByte(worldY - target.worldY))) {
								setState(103);
								return;
							}
							int i1 = facingFrame(212);
							actorRef.setAnimation(i1, 1);
							GameScreen.playSound(51);
						} else {
							int l = getIndex();
							int j = facingFrame(stateTable[l * 10 + BaseCanvas.random(5, 8)]);
							actorRef.setAnimation(j, 1);
							GameScreen.playSound(getSound());
						}
					}
					if (message != 2)
						break;
					if (target.isDead()) {
						setState(102);
						return;
					}
					// Nothing more happens until the attack animation finishes.
					if (!actorRef.isFinished())
						break;
					// Type 7 attacks other than the close one spawn a pooled effect at the
					// target's position.
					if (getType() == 7 && baseAnimation() != 212) {
						Actor actor4;
						(actor4 = obtainFromPool()).kind = 25;
						actor4.priority = 1;
						link(actor4, 0);
						actor4.actorRef.setSprite(GameScreen.sprites[31]);
						actor4.actorRef.setAnimation(23, 1);
						GameScreen.playSound(44);
						actor4.setPosition(target.worldX, target.worldY, true);
					}
					Actor victim = target;
					// Only kinds 64 and 20 carry attack and defense; kind 20 values are raised by
					// the percentage of the item in slots 10 and 11.
					int attack;
					if (kind == 64) {
						attack = attributes[16];
					} else if (kind == 20) {
						int value = attributes[21];
						int slot;
						if ((slot = GameScreen.findOpenSlotFor(10)) >= 0) {
							int item = GameScreen.table[slot][0];
							value += value * GameScreen.itemData[item][8] / 100;
						}
						attack = value;
					} else {
						attack = 0;
					}
					int defense;
					if (victim.kind == 64) {
						defense = victim.attributes[17];
					} else if (victim.kind == 20) {
						int value = victim.attributes[22];
						int slot;
						if ((slot = GameScreen.findOpenSlotFor(11)) >= 0) {
							int item = GameScreen.table[slot][0];
							value += value * GameScreen.itemData[item][8] / 100;
						}
						defense = value;
					} else {
						defense = 0;
					}
					// Damage scales attack by 200 / (defense + 200): attack 50 against defense 50
					// gives 10000 / 250 = 40, and defense 0 passes the attack unchanged.
					int dmg = attack * 200 / (defense + 200);
					if (victim != null && !victim.isDead())
						victim.damage(dmg);
					// A kill is counted only for non-kind-20 targets brought to 0 hit points.
					if (target.kind != 20 && target.getHp() <= 0)
						kills++;
					if (target.isDead()) {
						setState(102);
						return;
					}
					// Owner slot value 2 becomes k3 + 1, k3 being what owner.findSlotIndex
					// returns. Ranged types (column 1 nonzero) that reach 3 reset it and
					// reposition through 111; others go through 107 to the wait in 106, and close
					// types wait in 106 directly.
					int k3 = owner.findSlotIndex(this);
					owner.setSlotValue(this, 2, k3 + 1);
					if (getTimer() != 0) {
						if (3 <= k3 + 1) {
							owner.setSlotValue(this, 2, 0);
							setState(111);
							return;
						}
						// With soundOn, a left-group actor that is not type 7 and has k3 equal to
						// 1 attacks again at once by looping with message 0.
						if (GameScreen.soundOn) {
							if (owner.inLeftGroup(this) && getType() != 7 && k3 == 1) {
								message = 0;
								continue;
							}
							setState(107);
							return;
						}
						setState(107);
						return;
					}
					setState(106);
					return;
				}
				if (message == 3)
					drawHealthBar();
				return;

			// Death: an actor held in owner slots 30 to 34, or one in the right group when the
			// selected unit's slot 1 is 866 in mode3 0, goes straight to 114. Others play fall
			// animation 30, then 32, and turn inactive when it ends.
			case 105:
				if (message == 0) {
					boolean flag = false;
					if (owner != null) {
						for (int i3 = 30; i3 <= 34; i3++)
							if (owner.slots[i3] == this) {
								flag = true;
								break;
							}
					}
					if (flag) {
						setState(114);
						return;
					}
					boolean flag1;
					if (GameScreen.actionPanel.inRightGroup(this)) {
						if (GameScreen.selectedUnit.getSlot(1) == 866 && GameScreen.mode3 == 0) {
							flag1 = true;
						} else {
							GameScreen.selectedUnit.getSlot(2);
							GameScreen.selectedUnit.getSlot(3);
							flag1 = false;
						}
					} else {
						flag1 = false;
					}
					if (flag1) {
						setState(114);
						return;
					}
					if (target != null)
						setFacing(worldX, worldY, target.worldX, target.worldY, 2);
					int k = facingFrame(30);
					actorRef.setAnimation(k, 1);
					if (GameScreen.playerSlots[0] != null && this == GameScreen.playerSlots[0])
						GameScreen.busy2 = true;
					GameScreen.playSound(42);
				}
				if (message == 2 && actorRef.isFinished()) {
					if (baseAnimation() == 30) {
						int l2 = facingFrame(32);
						actorRef.setAnimation(l2, 1);
						return;
					}
					active = false;
				}
				return;

			// Waits a random count taken from columns 3 and 4 of the type's row; type 7 gives 20
			// to 25. The count is in stateTicks, which handleEvent raises on every processed
			// event.
			case 106:
				if (message == 0) {
					int i2 = getIndex();
					waitTicks = BaseCanvas.random(stateTable[i2 * 10 + 3], stateTable[i2 * 10 + 4]);
					setFacing(worldX, worldY, target.worldX, target.worldY, 8);
					int i1 = facingFrame(0);
					actorRef.setAnimation(i1, -1);
				}
				if (message == 2 && stateTicks >= waitTicks)
					setState(104);
				if (message == 3)
					drawHealthBar();
				return;

			case 107:
				if (message == 2)
					setState(106);
				if (message == 3)
					drawHealthBar();
				return;

			// Waits facing the target until it is within 60 pixels (attack in 104) or the target
			// itself enters 108 (back to 103).
			case 108:
				if (message == 0) {
					setFacing(worldX, worldY, target.worldX, target.worldY, 8);
					int j2 = facingFrame(0);
					actorRef.setAnimation(j2, -1);
				}
				if (message == 2) {
					int k2 = GameScreen.highByte(worldX - target.worldX) * GameScreen.highByte(worldX - target.worldX)
							+ GameScreen.highByte(worldY - target.worldY) * GameScreen.highByte(worldY - target.worldY);
					if (target.state == 108)
						setState(103);
					if (3600 >= k2)
						setState(104);
				}
				if (message == 3)
					drawHealthBar();
				return;

			case 109:
				if (message == 2)
					setState(101);
				if (message == 3)
					drawHealthBar();
				return;

			// Entered on every living enemy by alertAllEnemies; holds for 72 stateTicks, then
			// attacks.
			case 110:
				if (message == 0) {
					if (target != null && !target.isDead())
						setFacing(worldX, worldY, target.worldX, target.worldY, 8);
					else
						setState(100);
					int i = facingFrame(0);
					actorRef.setAnimation(i, -1);
				}
				if (message == 2 && stateTicks > 72)
					setState(104);
				if (message == 3)
					drawHealthBar();
				return;

			// Moves toward where the target stood on entry; after arrival or 10 stateTicks it
			// faces the target, resumes attacking and stores its tile in owner slot values 0 and
			// 1.
			case 111:
				if (message == 0) {
					int l2 = target.worldX;
					int k3 = target.worldY;
					targetX = l2;
					targetY = k3;
				}
				if (message == 2) {
					boolean flag4 = false;
					if (CinematicScript.moveActorTo(this, targetX, targetY))
						flag4 = true;
					if (stateTicks > 10 || flag4) {
						setFacing(worldX, worldY, target.worldX, target.worldY, 8);
						int i2 = facingFrame(0);
						actorRef.setAnimation(i2, -1);
						setState(104);
						GameScreen.pickTile(GameScreen.highByte(worldX), GameScreen.highByte(worldY), GameScreen.bounds);
						owner.setSlotValue(this, 0, GameScreen.bounds[0]);
						owner.setSlotValue(this, 1, GameScreen.bounds[1]);
					}
				}
				if (message == 3)
					drawHealthBar();
				return;

			// lastLiveEnemyPos returns 0,0 when no enemy lives, which sends the actor straight
			// back to 104. When the cast animation ends, a pooled kind-26 projectile starts 70
			// pixels above and flies to that position; stats[0] 0 makes its burst call
			// damageAllEnemies, and stats[1] and [2] hold a launch point 40 pixels up for the arc.
			case 112:
				if (message == 0) {
					GameScreen.playSound(49);
					int[] ai1;
					if ((ai1 = lastLiveEnemyPos())[0] == ai1[1] && ai1[0] == 0)
						setState(104);
					setFacing(worldX, worldY, ai1[0], ai1[1], 8);
					int j1 = facingFrame(70);
					actorRef.setAnimation(j1, 1);
				}
				if (message == 2 && actorRef.isFinished()) {
					GameScreen.playSound(44);
					Actor actor8;
					(actor8 = obtainFromPool()).kind = 26;
					actor8.priority = 1;
					link(actor8, 0);
					actor8.actorRef.setSprite(GameScreen.sprites[31]);
					actor8.actorRef.setAnimation(32, -1);
					int[] ai2 = lastLiveEnemyPos();
					actor8.setPosition(worldX, worldY - GameScreen.shiftLeft8(70), true);
					actor8.targetX = ai2[0];
					actor8.targetY = ai2[1];
					actor8.stats[0] = 0;
					actor8.stats[1] = worldX;
					actor8.stats[2] = worldY - GameScreen.shiftLeft8(40);
					setState(104);
				}
				if (message == 3)
					drawHealthBar();
				return;

			// Same as 112 with animation 33 and stats[0] 1, whose burst calls alertAllEnemies.
			case 113:
				if (message == 0) {
					GameScreen.playSound(49);
					int[] ai3;
					if ((ai3 = lastLiveEnemyPos())[0] == ai3[1] && ai3[0] == 0)
						setState(104);
					setFacing(worldX, worldY, ai3[0], ai3[1], 8);
					int k1 = facingFrame(70);
					actorRef.setAnimation(k1, 1);
				}
				if (message == 2 && actorRef.isFinished()) {
					GameScreen.playSound(44);
					Actor actor9;
					(actor9 = obtainFromPool()).kind = 26;
					actor9.priority = 1;
					link(actor9, 0);
					actor9.actorRef.setSprite(GameScreen.sprites[31]);
					actor9.actorRef.setAnimation(33, 1);
					int[] ai4 = lastLiveEnemyPos();
					actor9.setPosition(worldX, worldY - GameScreen.shiftLeft8(70), true);
					actor9.targetX = ai4[0];
					actor9.targetY = ai4[1];
					actor9.stats[0] = 1;
					actor9.stats[1] = worldX;
					actor9.stats[2] = worldY - GameScreen.shiftLeft8(40);
					setState(104);
				}
				if (message == 3)
					drawHealthBar();
				return;

			case 115:
				if (message == 0) {
					int i = facingFrame(0);
					actorRef.setAnimation(i, -1);
				}
				if (message == 2)
					active = false;
				break;

			default:
				break;
		}
	}

	/**
	 * Mirrors the state into record i: field 7 gets the state and field 9 the previous one, except
	 * in state 16, which leaves field 9. A negative record index is ignored.
	 */
	private void applyState(int i) {
		if (i >= 0) {
			if (state != 16)
				GameScreen.setField(i, 9, previousState);
			GameScreen.setField(i, 7, state);
		}
	}

	/**
	 * Loads field 5 with the full countdown, getStatBonusB times 1000, the same total state 12's
	 * progress bar divides by, so the bar starts empty.
	 */
	public final void payCost() {
		short record = attributes[19];
		int i = GameScreen.getStatBonusB(record) * 1000;
		GameScreen.setField(record, 5, i);
	}

	/**
	 * Stores state under this actor's id in GameScreen.idMap, taking a free row when the id is
	 * new.
	 */
	private void syncStates() {
		int i = GameScreen.findIdSlot(actorId);
		if (i >= 0) {
			GameScreen.idMap[i][1] = state;
			return;
		}
		int j = GameScreen.findFreeIdSlot();
		GameScreen.idMap[j][0] = actorId;
		GameScreen.idMap[j][1] = state;
	}

	/**
	 * Stops motion and picks the animation for states 40 to 44 by attributes[5]; with
	 * attributes[7] outside 0 to 7, states 40 and 44 play attributes[7] as it is. attributes[5]
	 * values other than 41 to 44 leave the animation unchanged.
	 */
	private void applyChain(int i) {
		velocityX = 0;
		velocityY = 0;
		int j = -1;
		switch (i) {
			case 40:
			case 44:
				if ((attributes[7] >= 0 && attributes[7] <= 7) || (attributes[7] >= 0 && attributes[7] <= 7)) {
					switch (attributes[5]) {
						case 41:
							j = facingFrame(0);
							break;
						case 42:
							j = facingFrame(0);
							break;
						case 43:
							j = facingFrame(0);
							break;
						case 44:
							j = facingFrame(0);
							break;
						default:
							break;
					}
					break;
				}
				j = attributes[7];
				break;

			case 41:
				switch (attributes[5]) {
					case 41:
						j = facingFrame(8);
						break;
					case 42:
						j = facingFrame(8);
						break;
					case 43:
						j = facingFrame(8);
						break;
					case 44:
						j = facingFrame(1);
						break;
					default:
						break;
				}
				break;

			case 42:
				switch (attributes[5]) {
					case 41:
						j = facingFrame(36);
						break;
					case 42:
						j = facingFrame(8);
						break;
					case 43:
						j = facingFrame(36);
						break;
					case 44:
						j = facingFrame(2);
						break;
					default:
						break;
				}
				break;

			default:
				break;
		}
		if (j != -1)
			actorRef.setAnimation(j, -1);
	}

	/**
	 * Type that selects the stateTable row: attributes[18] for kind 64, the item category of
	 * attributes[18] for kind 20 (3 when negative), and 3 otherwise.
	 */
	private int getType() {
		if (kind == 64)
			return attributes[18];
		if (kind == 20) {
			short a1;
			if ((a1 = attributes[18]) >= 0)
				return GameScreen.itemData[a1][3];
			return 3;
		}
		return 3;
	}

	/**
	 * Row whose column 0 equals the type; unmatched types fall back to row 0.
	 */
	private int getIndex() {
		int i = getType();
		for (int j = 0; j < stateTable.length / 10; j++)
			if (i == stateTable[j * 10])
				return j;

		return 0;
	}

	/**
	 * Column 1: 0 for types 3 and 4 and 1 for types 5 to 8; state 104 treats nonzero as ranged.
	 */
	private int getTimer() {
		int i = getIndex();
		return stateTable[i * 10 + 1];
	}

	/**
	 * Kind 20 always uses 50; otherwise types 5 map to 50, types 3, 4, 6, 7 and 8 to 51, and
	 * anything else to 29.
	 */
	private int getSound() {
		if (kind == 20)
			return 50;
		int i;
		if ((i = getType()) >= 0) {
			switch (i) {
				case 3:
				case 4:
					return 51;
				case 5:
					return 50;
				case 6:
					return 51;
				case 7:
					return 51;
				case 8:
					return 51;
				default:
					return 29;
			}
		}
		return 29;
	}

	/**
	 * Folds several ids into 51; of the values getSound returns, 50 and 29 both become 51.
	 */
	public final int getSoundId() {
		int i;
		if ((i = getSound()) == 50 || i == 62 || i == 53 || i == 74 || i == 71 || i == 29 || i == 60) {
			i = 51;
		}
		return i;
	}

	/**
	 * Column 5 of the type's row, read through stateCosts.
	 */
	public final int getCursor() {
		int i = getIndex();
		return stateCosts[i];
	}

	public final int getHp() {
		if (kind == 64)
			return attributes[24];
		if (kind == 20)
			return attributes[20];
		return 0;
	}

	public final int getMaxHp() {
		if (kind == 64)
			return attributes[15];
		if (kind == 20)
			return attributes[14];
		return 0;
	}

	/**
	 * Clamps to 0..max: with a maximum of 100, 130 stores 100 and -5 stores 0. Kinds other than 64
	 * and 20 ignore the call.
	 */
	public final void setHp(int i) {
		int max = Math.max(0, i);
		if (kind == 64) {
			attributes[24] = (short) Math.min(max, getMaxHp());
			return;
		}
		if (kind == 20) {
			attributes[20] = (short) Math.min(max, getMaxHp());
		}
	}

	/**
	 * Subtracts i; a kind-20 actor still alive plays sound 54 when random(0, 100) is under 15. At
	 * 0 hit points it enters 105; kind 20 then disables five scene-51 entries once all left actors
	 * are idle, and sets attributes[12] to 1 when it is in a playerSlots entry other than 0, else
	 * 0.
	 */
	private void damage(int i) {
		setHp(getHp() - i);
		if (kind == 20 && getHp() > 0) {
			int roll = BaseCanvas.random(0, 100);
			if (roll < 15)
				GameScreen.playSound(54);
		}
		if (getHp() <= 0) {
			setState(105);
			if (kind == 20) {
				if (CinematicScript.allIdle(owner.leftActors)) {
					GameScreen.setActive(51, 40, false);
					GameScreen.setActive(51, 3, false);
					GameScreen.setActive(51, 4, false);
					GameScreen.setActive(51, 16, false);
					GameScreen.setActive(51, 28, false);
				}
				if (this == GameScreen.playerSlots[0])
					return;
				attributes[12] = 0;
				for (int n = 0; n < GameScreen.playerSlots.length; n++)
					if (this == GameScreen.playerSlots[n]) {
						attributes[12] = 1;
						return;
					}
			}
		}
	}

	/**
	 * Dead only when hit points are gone and the actor has reached 105, 114 or 115, so an actor at
	 * 0 in another state still counts as alive.
	 */
	public final boolean isDead() {
		if (getHp() <= 0 && (state == 105 || state == 114 || state == 115))
			return true;
		return false;
	}

	/**
	 * A 16 by 2 bar 8 pixels left of and 70 above the actor, in an 18 by 4 black frame, filled 16
	 * * hp / max pixels in blue for the right group and green otherwise; a living actor shows at
	 * least 1 pixel, so 3 of 100 gives 1. owner must be set.
	 */
	private void drawHealthBar() {
		int x = screenX - 8;
		int y = screenY - 70;
		int color = owner.inRightGroup(this) ? 255 : 65280;
		int fill;
		if ((fill = 16 * getHp() / getMaxHp()) == 0 && getHp() > 0)
			fill = 1;
		Graphics graphics = BaseCanvas.graphics;
		graphics.setColor(0);
		BaseCanvas.fillRect(graphics, x - 1, y - 1, 18, 4);
		graphics.setColor(10329501);
		BaseCanvas.fillRect(graphics, x, y, 16, 2);
		graphics.setColor(color);
		BaseCanvas.fillRect(graphics, x, y, fill, 2);
	}

	/**
	 * Removes the facing offset to recover the base animation: 214 with facing 2 gives 212. For
	 * sprite 41 a mirrored actor adds 1 first.
	 */
	private int baseAnimation() {
		int anim = actorRef.animation;
		if (actorRef.sprite == GameScreen.sprites[41])
			anim = (flags & 1) != 0 ? anim + 1 : anim;
		if (facing > 7)
			return anim - (facing - 8);
		return anim - facing;
	}

	/**
	 * World position of the last living right-group actor among five slots, or 0,0 when none
	 * lives.
	 */
	private static int[] lastLiveEnemyPos() {
		int[] ai = new int[2];
		Actor[] actor = GameScreen.actionPanel.rightActors;
		for (int i = 0; i < 5; i++)
			if (actor[i] != null && !actor[i].isDead()) {
				ai[0] = actor[i].worldX;
				ai[1] = actor[i].worldY;
			}

		return ai;
	}

	// event: 1 save tiles, 2 update, 3 draw, 6 tap, 8 query, 9 release
	public final int handleEvent(int i, int j) {
		// Draw events on an inactive actor return at once, and update events advance the animation
		// before the kind handler runs. Returns 0 when the event is consumed and -1 otherwise.
		if (i == 3 && !active)
			return -1;
		if (i == 2)
			tick();
		if (i == 3) {
			if (state >= 100 && state <= 140 && owner != null)
				owner.inRightGroup(this);
		}
		int currentKind = kind;
		int result = -1;
		// Apart from kinds 20, 21 and 22 and fighting actors, inactive or off-screen actors handle
		// nothing.
		if (currentKind != 21 && currentKind != 20 && currentKind != 22 && !inBattle() && (!active || !onScreen)) {
			result = -1;
		} else {
			// Raised for every event processed here, so an actor both updated and drawn gains two.
			stateTicks++;
			switch (currentKind) {
				// Kind -1 marks an actor to drop: its next update unlinks it.
				case -1:
					if (i == 2)
						unlink();
					result = -1;
					break;

				// Updates run only while solid, and the state handler is skipped during a tutorial
				// battle pause.
				case 20:
					if (i == 2) {
						if (solid) {
							if (timer > 0)
								timer -= BaseCanvas.frameTime;
							if (!isBattlePaused())
								setState(state, 2);
							updateScreenPos();
						}
					} else if (i == 3) {
						if (active) {
							// The actor in owner slot 6 gets a marker at its origin, or at its
							// foot center while animation 100 or 101 plays.
							if (owner != null && owner.slots[6] == this) {
								if (actorRef.animation != 100 && actorRef.animation != 101) {
									spawnEffect(screenX, screenY);
								} else {
									getBounds(GameScreen.bounds, true);
									spawnEffect(GameScreen.bounds[0] + GameScreen.bounds[2] >> 1, GameScreen.bounds[3]);
								}
							}
							actorRef.sprite.setPalette(frame);
							actorRef.x = screenX;
							actorRef.y = screenY;
							actorRef.draw();
							setState(state, 3);
							// Sound cues tied to animation frames: frame 16 of 106/107 and frame 3
							// of 264/265 play 76, frame 5 of 72/73 plays 22.
							if ((actorRef.animation == 106 || actorRef.animation == 107) && actorRef.frame == 16)
								GameScreen.playSound(76);
							if ((actorRef.animation == 264 || actorRef.animation == 265) && actorRef.frame == 3)
								GameScreen.playSound(76);
							if ((actorRef.animation == 72 || actorRef.animation == 73) && actorRef.frame == 5)
								GameScreen.playSound(22);
						}
						setState(state, 3);
					}
					result = -1;
					break;

				// Unlinked once it reaches state 31. A tap while in 32 or 33, not fading and
				// outside scene 42, sends it flying through drawLabel; query 8 always answers 0.
				case 21:
					if (i == 2) {
						updateScreenPos();
						if (state == 31) {
							unlink();
							result = -1;
							break;
						}
						if (timer > 0)
							timer -= BaseCanvas.frameTime;
						setState(state, 2);
					}
					if (i == 3 && state != 31)
						actorRef.sprite.drawFrame(BaseCanvas.graphics, spriteIndex, screenX, screenY, 0, 0, 0);
					if (i == 6 && (state == 32 || state == 33) && !GameScreen.isFading() && GameScreen.currentScene != 42) {
						switch (GameScreen.itemData[attributes[5]][3]) {
							case 0:
							case 26:
								GameScreen.playSound(55);
								break;
							case 1:
								GameScreen.playSound(67);
								break;
							default:
								break;
						}
						drawLabel();
						result = 0;
					} else if (i == 8) {
						result = 0;
					} else {
						result = -1;
					}
					break;

				// Event 1 restores the covered tiles and forgets them; each update re-marks the
				// current footprint through updateTiles.
				case 22:
					if (i == 1) {
						updateTiles(true);
						savedTiles = null;
					}
					if (i == 2) {
						setState(state, 2);
						updateTiles(false);
						updateScreenPos();
					}
					if (i == 3) {
						actorRef.sprite.setPalette(frame);
						actorRef.x = screenX;
						actorRef.y = screenY;
						actorRef.draw();
						setState(state, 3);
					}
					if (i == 6 && j == 16 && GameScreen.actionPanel.inRightGroup(this))
						GameScreen.soundOn = true;
					result = -1;
					break;

				case 23:
					// Within the last 7500 of timeLeft the body is hidden in alternate 500 steps:
					// 7000 gives 14, even, so hidden; 6600 gives 13, drawn.
					if (i == 3) {
						// blink during the last seconds
						if (GameScreen.timeLeft <= 7500 && GameScreen.timeLeft / 500 % 2 == 0) {
							result = -1;
							break;
						}
						BaseCanvas.cos(12 * GameScreen.getSceneTicks());
						actorRef.x = screenX;
						actorRef.y = screenY;
						actorRef.draw();
						if (effect == null)
							effect = new SoundManager(actorRef.sprite, screenX, screenY);
						effect.setAnimation(9 + actorRef.animation % 3, -1);
						effect.x = screenX;
						effect.y = screenY;
						getBounds(GameScreen.bounds, true);
						// The overlay is clipped to a height that grows as timeLeft falls from
						// 30000: bounds 40 high at 15000 give 20, plus 2 pixels above and below;
						// the old clip is restored afterwards.
						int k2 = (GameScreen.bounds[3] - GameScreen.bounds[1]) * (30000 - GameScreen.timeLeft) / 30000;
						int j3 = GameScreen.bounds[2] - GameScreen.bounds[0];
						int k3 = BaseCanvas.clipX(BaseCanvas.graphics);
						int l3 = BaseCanvas.clipY(BaseCanvas.graphics);
						int i4 = BaseCanvas.clipWidth(BaseCanvas.graphics);
						int j4 = BaseCanvas.clipHeight(BaseCanvas.graphics);
						BaseCanvas.setClip(BaseCanvas.graphics, GameScreen.bounds[0], GameScreen.bounds[1] - 2, j3, k2 + 4);
						effect.draw();
						BaseCanvas.setClip(BaseCanvas.graphics, k3, l3, i4, j4);
					}
					// Press shifts to the pressed animation by adding 15; release subtracts 15 and
					// acts on the result.
					if (i == 8) {
						int l1;
						if ((l1 = actorRef.animation) < 15)
							l1 += 15;
						actorRef.setAnimation(l1, -1);
						actorRef.mode = 1;
						result = 0;
					} else if (i == 9) {
						int i1;
						if ((i1 = actorRef.animation) > 15)
							i1 -= 15;
						actorRef.setAnimation(i1, -1);
						actorRef.mode = 0;
						// In a tutorial with lock 3 only animations tied to a task act; others
						// just play a sound.
						if (!GameScreen.isTutorial() || !GameScreen.tutorialLocks[3] || GameScreen.findTaskForDoor(actorRef.animation >> 1) >= 0) {
							// Animation 3 costs twice unitTypes[row][5] of resource 4; a failed
							// trySpend opens scene 43 with the current scene queued to return to.
							if (3 == actorRef.animation) {
								int row = GameScreen.findTypeIndex(GameScreen.actionPanel.actorId);
								short word0 = GameScreen.unitTypes[row][5];
								GameScreen.actionPanel.slotValues[3] = (byte) GameScreen.indexOfDoor(this);
								GameScreen.actionMode = 1;
								if (!GameScreen.trySpend(4, word0 << 1)) {
									GameScreen.playSound(30);
									GameScreen.queueScene(GameScreen.getScene());
									GameScreen.requestScene(43);
									GameScreen.shortageChoice = 152;
									GameScreen.shortageReturn = GameScreen.getScene();
									GameScreen.autoAim = true;
									result = -1;
									break;
								}
								GameScreen.playSound(63);
								GameScreen.requestReset();
							} else {
								GameScreen.playSound(63);
								GameScreen.actionPanel.slotValues[3] = (byte) GameScreen.indexOfDoor(this);
								// Animations 1 and 8 pick action modes 0 and 2; with a
								// confirmation pending they may open scene 33 with message 585
								// instead of resetting.
								if (1 == actorRef.animation)
									GameScreen.actionMode = 0;
								else if (8 == actorRef.animation)
									GameScreen.actionMode = 2;
								if (GameScreen.waitingConfirm && GameScreen.isAllDone())
									GameScreen.waitingConfirm = false;
								if (GameScreen.waitingConfirm) {
									if (1 == actorRef.animation) {
										GameScreen.gameOver = false;
										GameScreen.messageId = 585;
										GameScreen.showScene(33);
										GameScreen.waitingConfirm = false;
									} else if (8 == actorRef.animation) {
										if (GameScreen.actionPanel.slotValues[5] != 1) {
											GameScreen.gameOver = false;
											GameScreen.messageId = 585;
											GameScreen.showScene(33);
											GameScreen.waitingConfirm = false;
										} else {
											GameScreen.requestReset();
										}
									}
								} else {
									GameScreen.requestReset();
								}
							}
							int task;
							// A tutorial task tied to this animation is marked done and the
							// highlight cleared.
							if (GameScreen.isTutorial() && (task = GameScreen.findTaskForDoor(actorRef.animation >> 1)) >= 0) {
								GameScreen.actionQueue[task][4] = 1;
								highlighted = false;
							}
							result = 0;
						} else {
							GameScreen.playSound(63);
							result = -1;
						}
					} else {
						result = -1;
					}
					break;

				// When stepActorTo reports arrival, a kind-27 burst is spawned, its effect applied
				// unless the left group is all idle, and the projectile unlinks and returns itself
				// to the pool.
				case 26:
					if (i == 2 && CinematicScript.stepActorTo(this, targetX, targetY)) {
						Actor burst;
						(burst = obtainFromPool()).kind = 27;
						burst.priority = 1;
						link(burst, 0);
						owner = GameScreen.selectedUnit.owner;
						burst.actorRef.setSprite(GameScreen.sprites[31]);
						burst.setPosition(worldX, worldY, true);
						if (stats[0] == 0) {
							burst.actorRef.setAnimation(23, 1);
							if (!CinematicScript.allIdle(owner.leftActors))
								damageAllEnemies();
						} else if (stats[0] == 1) {
							burst.actorRef.setAnimation(31, 1);
							if (!CinematicScript.allIdle(owner.leftActors))
								alertAllEnemies();
						}
						unlink();
						releasePool(this);
					}
					if (i == 3) {
						int ox = stats[1];
						int oy = stats[2];
						// travelled and total are squared pixel distances from the launch point;
						// the angle runs from 64 at launch through 0 halfway to -64 on arrival,
						// which on the 256-step circle used here raises the sprite from zero to
						// its peak mid-flight and back.
						int travelled = GameScreen.highByte(worldX - ox) * GameScreen.highByte(worldX - ox) + GameScreen.highByte(worldY - oy) * GameScreen.highByte(worldY - oy);
						int total = GameScreen.highByte(ox - targetX) * GameScreen.highByte(ox - targetX) + GameScreen.highByte(oy - targetY) * GameScreen.highByte(oy - targetY);
						// arc height from the share of the path already flown
						int arc = GameScreen.highByte(60 * BaseCanvas.cos(64 - 128 * BaseCanvas.sqrt(travelled) / BaseCanvas.sqrt(total)));
						actorRef.sprite.setPalette(frame);
						actorRef.x = screenX;
						actorRef.y = screenY - arc;
						actorRef.draw();
					}
					result = -1;
					break;

				// Burst removed and pooled once its animation finishes.
				case 27:
					if (i == 2 && actorRef.isFinished()) {
						unlink();
						releasePool(this);
					}
					if (i == 3) {
						actorRef.sprite.setPalette(frame);
						actorRef.x = screenX;
						actorRef.y = screenY;
						actorRef.draw();
					}
					result = -1;
					break;

				case 53:
					result = -1;
					break;

				// Draws here only while not visible, since visible ones are drawn by drawAll.
				case 60:
					if (i == 2 && solid)
						updateScreenPos();
					if (i == 3 && !visible && active) {
						GameScreen.sprites[spriteSlot].setPalette(frame);
						if (hasSprite()) {
							GameScreen.sprites[spriteSlot].drawFrame(BaseCanvas.graphics, spriteIndex, screenX, screenY, 0, 0, 0);
						} else {
							actorRef.x = screenX;
							actorRef.y = screenY;
							actorRef.draw();
						}
					}
					result = -1;
					break;

				case 61:
					if (i == 2 && solid)
						updateScreenPos();
					if (i == 3 && !visible && active) {
						GameScreen.sprites[spriteSlot].setPalette(frame);
						if (hasSprite()) {
							GameScreen.sprites[spriteSlot].drawFrame(BaseCanvas.graphics, spriteIndex, screenX, screenY, flags, 0, 0);
						} else if (GameScreen.hoveredActor == this && kind == 61) {
							// A hovered actor without a fixed frame shows its animation still at
							// frame 0.
							int g1 = actorRef.sprite.frameAt(actorRef.animation, 0);
							actorRef.sprite.drawFrame(BaseCanvas.graphics, g1, screenX, screenY, flags, 0, 0);
						} else {
							actorRef.flags = flags;
							actorRef.x = screenX;
							actorRef.y = screenY;
							actorRef.draw();
						}
					}
					// A tap selects the actor in contexts 13 and 18 unless a tutorial lock
					// excludes its id.
					if (i == 6 && solid && GameScreen.mapActive && GameScreen.isFreeOnScreen(this)) {
						if (GameScreen.isTutorial() && GameScreen.tutorialLocks[0] && GameScreen.findByType1(actorId) < 0) {
							result = -1;
						} else {
							if (!GameScreen.flags[78])
								GameScreen.playSound(63);
							GameScreen.selectedUnit = this;
							if (j == 13)
								GameScreen.requestScene(18);
							else if (j == 18)
								GameScreen.handleTargetSelection();
							result = 0;
						}
					} else {
						// Query 8 answers 0 in contexts 13 and 18 so callers can treat the actor
						// as tappable there.
						result = i == 8 && (j == 13 || j == 18) ? 0 : -1;
					}
					break;

				case 62:
					if (i == 2) {
						// Once not solid it becomes kind -1 and is unlinked on the following
						// update.
						if (!solid) {
							kind = -1;
							result = -1;
							break;
						}
						setState(state, 2);
						updateScreenPos();
					}
					if (i == 3 && active) {
						if (!visible) {
							if (hasSprite() && (kind == 60 || kind == 61 || kind == 62))
								GameScreen.sprites[spriteSlot].setPalette(frame);
							else
								actorRef.sprite.setPalette(frame);
							if (this == GameScreen.activeTarget)
								drawPlacementOutline();
							if (hasSprite()) {
								if (kind != 60 && kind != 61 && kind != 62)
									actorRef.sprite.drawFrame(BaseCanvas.graphics, spriteIndex, screenX, screenY, flags, 0, 0);
								else
									GameScreen.sprites[spriteSlot].drawFrame(BaseCanvas.graphics, spriteIndex, screenX, screenY, flags, 0, 0);
							} else {
								actorRef.flags = flags;
								actorRef.x = screenX;
								actorRef.y = screenY;
								actorRef.draw();
							}
						}
						// In state 12 a bar above the actor fills (total - remaining) * 100 /
						// total percent of its width: 5000 total with 2000 left gives 60 percent.
						if (state == 12) {
							int a1 = BaseCanvas.clipX(BaseCanvas.graphics);
							int b1 = BaseCanvas.clipY(BaseCanvas.graphics);
							int c1 = BaseCanvas.clipWidth(BaseCanvas.graphics);
							int d = BaseCanvas.clipHeight(BaseCanvas.graphics);
							short record;
							int remaining = GameScreen.getField(record = attributes[19], 5);
							int total = GameScreen.getStatBonusB(record) * 1000;
							getCenterBounds(GameScreen.bounds, true);
							int barW = GameScreen.sprites[0].frameWidth(0);
							int barH = GameScreen.sprites[0].frameHeight(0);
							int barX = GameScreen.bounds[0] - (barW >> 1);
							int barY = GameScreen.bounds[1] - 20;
							GameScreen.sprites[0].drawFrame(BaseCanvas.graphics, 0, barX, barY, 0, 0, 0);
							int fillW = GameScreen.clamp((total - remaining) * 100 / total, 0, 100) * barW / 100;
							BaseCanvas.setClip(BaseCanvas.graphics, barX, barY, fillW, barH);
							GameScreen.sprites[0].drawFrame(BaseCanvas.graphics, 1, barX, barY, 0, 0, 0);
							BaseCanvas.setClip(BaseCanvas.graphics, a1, b1, c1, d);
						}
						// State 11 shows the sprite-6 icon unless flagS is set or a tutorial hides
						// it; state 16 shows the sprite-28 animation.
						switch (state) {
							case 11:
								if (!flagS) {
									if (GameScreen.isTutorial() && GameScreen.hideCollectIcon)
										break;
									getCenterBounds(GameScreen.bounds, true);
									GameScreen.sprites[6].drawAnim(BaseCanvas.graphics, 0, GameScreen.frameCount % GameScreen.sprites[6].animLength(0), GameScreen.bounds[0], GameScreen.bounds[1], 0);
								}
								break;
							case 16:
								getCenterBounds(GameScreen.bounds, true);
								GameScreen.sprites[28].drawAnim(BaseCanvas.graphics, 0, GameScreen.frameCount % GameScreen.sprites[28].animLength(0), GameScreen.bounds[0], GameScreen.bounds[1], flags);
								break;
							default:
								break;
						}
					}
					// Taps in scene 19 on anything but the placement target act only when
					// isBlocked() returns false and, in a tutorial, the locks allow it or a task
					// names this id.
					if (i == 6 && GameScreen.currentScene == 19 && this != GameScreen.activeTarget) {
						if (!isBlocked() && (!GameScreen.isTutorial() || !GameScreen.tutorialLocks[1] && (!GameScreen.tutorialLocks[2] || attributes[18] != 2)
								|| GameScreen.findTaskForActor(actorId) >= 0 || GameScreen.findSecondaryTask(actorId) >= 0 || GameScreen.findHighlightTask(actorId) >= 0)) {
							// With flagS the tap only opens the scene-30 prompt naming the
							// record's item.
							if (flagS) {
								GameScreen.requestScene(30);
								GameScreen.promptId = 155;
								GameScreen.promptText = BaseCanvas.getText(155);
								int q = GameScreen.getField(attributes[19], 3);
								short x = GameScreen.lookupItem(q);
								short s = GameScreen.itemData[x][4];
								GameScreen.promptText = BaseCanvas.replaceArg(GameScreen.promptText, BaseCanvas.getText(s));
								result = 0;
							} else {
								switch (GameScreen.currentScene) {
									case 19:
										switch (state) {
											case 10:
											case 14:
												GameScreen.playSound(63);
												GameScreen.selectedUnit = this;
												if (attributes[18] == 2) {
													int c1;
													if ((c1 = GameScreen.selectedUnit.getSlot(2)) >= 0) {
														GameScreen.pendingItem = GameScreen.toItemIndex(c1);
														GameScreen.pendingAmount = GameScreen.selectedUnit.getSlot(3);
													}
													GameScreen.requestScene(56);
													break;
												}
												if (attributes[18] == 0) {
													GameScreen.requestScene(50);
													break;
												}
												GameScreen.requestScene(49);
												break;
											// Collecting spends 1 of resource 4, spawns the item
											// at the top center, restarts the countdown and drops
											// the marker child; a failed spend opens scene 43.
											case 11:
												GameScreen.playSound(63);
												if (GameScreen.trySpend(4, 1)) {
													getBounds(GameScreen.bounds, false);
													int cx = GameScreen.bounds[0] + GameScreen.bounds[2] >> 1;
													int cy = GameScreen.bounds[1];
													short record;
													int q = GameScreen.getField(record = attributes[19], 3);
													int recordKind = GameScreen.getRecordKind(record);
													int bonus = GameScreen.getStatBonusA(record);
													GameScreen.spawnItem(GameScreen.lookupItem(3), recordKind, 1, GameScreen.shiftLeft8(cx), GameScreen.shiftLeft8(cy));
													GameScreen.queueEvent(29, GameScreen.lookupItem(q));
													setState(10);
													GameScreen.setField(record, 5, bonus * 1000);
													child.unlink();
													child = null;
													break;
												}
												GameScreen.queueScene(GameScreen.getScene());
												GameScreen.requestScene(43);
												GameScreen.playSound(30);
												GameScreen.dialogId = 146;
												GameScreen.shortageChoice = 152;
												GameScreen.shortageReturn = GameScreen.getScene();
												break;
											case 12:
												GameScreen.playSound(63);
												GameScreen.selectedUnit = this;
												if (attributes[18] == 2) {
													GameScreen.requestScene(60);
													break;
												}
												GameScreen.requestScene(51);
												break;
											case 16: {
												GameScreen.selectedUnit = this;
												GameScreen.requestScene(33);
												GameScreen.messageId = 142;
												GameScreen.messageText = BaseCanvas.getText(142);
												int remaining = GameScreen.getRemainingTime(attributes[19]);
												GameScreen.messageText = BaseCanvas.replaceArg(GameScreen.messageText,
														new StringBuffer().append(BaseCanvas.formatNumber(remaining, GameScreen.langIndex)).append(" ")
																.append(BaseCanvas.getText(538)).toString());
												break;
											}
											default:
												break;
										}
										break;
									default:
										break;
								}
								// Secondary tasks are checked only when no primary task matched,
								// highlight tasks only when neither did.
								if (GameScreen.isTutorial()) {
									int task;
									if ((task = GameScreen.findTaskForActor(actorId)) < 0)
										task = GameScreen.findSecondaryTask(actorId);
									if (task >= 0) {
										GameScreen.actionQueue[task][4] = 1;
										highlighted = false;
									}
									if (task < 0)
										task = GameScreen.findHighlightTask(actorId);
									if (task >= 0) {
										GameScreen.actionQueue[task][4] = 1;
										highlighted = false;
									}
								}
								result = 0;
							}
						} else {
							result = -1;
						}
					} else if (i == 8 && (j == 19 || j == 23)) {
						result = 0;
					} else {
						result = -1;
					}
					break;

				case 63:
					if (i == 2)
						updateScreenPos();
					if (i == 3) {
						if (!visible) {
							if (hasSprite()) {
								actorRef.sprite.drawFrame(BaseCanvas.graphics, spriteIndex, screenX, screenY, 0, 0, 0);
							} else {
								actorRef.x = screenX;
								actorRef.y = screenY;
								actorRef.draw();
							}
						}
						if (state == 22) {
							actorRef.x = screenX;
							actorRef.y = screenY;
							actorRef.draw();
						}
					}
					result = -1;
					break;

				case 64:
					// Kind 64 skips updates while not solid; timers run before the state handler.
					if (i == 2) {
						if (!solid) {
							result = -1;
							break;
						}
						if (timer > 0)
							timer -= BaseCanvas.frameTime;
						elapsedTicks += BaseCanvas.frameTime;
						if (!isBattlePaused()) {
							setState(state, 2);
							boolean idle = false;
							int k;
							// Idle wandering applies to a kind-64 actor with attributes[13] equal
							// to 1, no owner, not fighting, whose type row has a negative
							// unitTypes column 13.
							if (kind == 64 && attributes[13] == 1 && owner == null && !inBattle() && (k = getSlot(1)) >= 0) {
								short s = GameScreen.unitTypes[k][13];
								if (s < 0)
									idle = true;
							}
							if (idle) {
								// Once alerted, or once an attacker was seen nearby, the random
								// pose changes stop.
								if (GameScreen.isFading() && !alerted && active && isOnScreen())
									alerted = true;
								if (!alerted && !isNearAttacker() && active) {
									// idle units randomly switch between standing and wandering
									int j1 = -1;
									// State 40 rolls after elapsedTicks passes 5000; state 41
									// rolls only while attributes[23] is 1.
									switch (state) {
										case 40:
											if (elapsedTicks > 5000)
												j1 = BaseCanvas.random(0, 100);
											break;
										case 41:
											if (attributes[23] == 1)
												j1 = BaseCanvas.random(0, 100);
											break;
										default:
											break;
									}
									if (j1 != -1) {
										// A roll under 20 chooses standing (40), otherwise
										// wandering (41); nothing changes when the choice equals
										// the current state.
										int k2 = j1 < 20 ? 40 : 41;
										if (k2 != state) {
											setOrderState(k2);
											if (k2 == 40) {
												int l4 = -1;
												int k5 = BaseCanvas.random(0, 100);
												// Entering 40 picks a pose by attributes[5]: 41 and
												// 43 split a roll between idle, 76/77 and 64/65; 44
												// between idle, 4/5 and 3/4; 42 always idles.
												// bonusIndex adds 1 on a second roll of 50 or more.
												switch (attributes[5]) {
													case 41:
														if (k5 < 33)
															l4 = facingFrame(0);
														else if (k5 < 66)
															l4 = bonusIndex(BaseCanvas.random(0, 100), 76);
														else
															l4 = bonusIndex(BaseCanvas.random(0, 100), 64);
														break;
													case 42:
														l4 = facingFrame(0);
														break;
													case 43:
														if (k5 < 33)
															l4 = facingFrame(0);
														else if (k5 < 66)
															l4 = bonusIndex(BaseCanvas.random(0, 100), 76);
														else
															l4 = bonusIndex(BaseCanvas.random(0, 100), 64);
														break;
													case 44:
														if (k5 < 33)
															l4 = facingFrame(0);
														else if (k5 < 66)
															l4 = bonusIndex(BaseCanvas.random(0, 100), 4);
														else
															l4 = bonusIndex(BaseCanvas.random(0, 100), 3);
														break;
													default:
														break;
												}
												if (l4 != -1)
													actorRef.setAnimation(l4, -1);
											}
										}
									}
								}
							}
						}
						updateScreenPos();
					}
					if (i == 3) {
						if (active) {
							actorRef.sprite.setPalette(frame);
							actorRef.x = screenX;
							actorRef.y = screenY;
							actorRef.draw();
							setState(state, 3);
						}
						setState(state, 3);
					}
					// Context 16 only sets soundOn for right-group actors; selection needs solid,
					// active, an active map and isFreeOnScreen, and is refused while flagZ is set.
					if (i == 6) {
						if (j == 16) {
							if (GameScreen.actionPanel.inRightGroup(this))
								GameScreen.soundOn = true;
							result = -1;
							break;
						}
						if (solid && active && GameScreen.mapActive && GameScreen.isFreeOnScreen(this)) {
							if (GameScreen.isTutorial() && GameScreen.tutorialLocks[0] && GameScreen.findByType1(actorId) < 0) {
								result = -1;
								break;
							}
							GameScreen.selectedUnit = this;
							if (!flagZ) {
								if (j != 13 && j != 19) {
									if (j == 18)
										GameScreen.handleTargetSelection();
								} else {
									GameScreen.requestScene(18);
								}
								result = 0;
								break;
							}
							result = -1;
							break;
						}
					}
					if (i == 8 && (j == 13 || j == 18))
						result = 0;
					else
						result = -1;
					break;

				default:
					break;
			}
		}
		// After any kind's draw, kinds 61 and 64 get their status icon and highlighted kinds 21,
		// 23, 61, 62 and 64 get the marker, drawn 10 pixels higher when mode3 is 1.
		if (i == 3) {
			if (statusIcon != 0 && GameScreen.hoveredActor != this && !GameScreen.isFading() && (!GameScreen.isTutorial() || !GameScreen.hideStatusIcons)) {
				switch (kind) {
					case 61:
					case 64: {
						getCenterBounds(GameScreen.bounds, true);
						int anim = 1;
						switch (statusIcon) {
							case 1:
								anim = 1;
								break;
							case 3:
								anim = 2;
								break;
							case 4:
								anim = 3;
								break;
							case 5:
								anim = 4;
								break;
							case 6:
								anim = 6;
								break;
							default:
								break;
						}
						GameScreen.sprites[21].drawAnim(BaseCanvas.graphics, anim, GameScreen.frameCount % GameScreen.sprites[21].animLength(anim), GameScreen.bounds[0], GameScreen.bounds[1], 0);
						break;
					}
					default:
						break;
				}
			}
			if (highlighted) {
				switch (kind) {
					case 21:
					case 23:
					case 61:
					case 62:
					case 64:
						if (isOnScreen()) {
							int[] point = GameScreen.bounds;
							getBoundsRaw(point);
							point[0] = point[0] + point[2] >> 1;
							point[1] = point[1];
							if (GameScreen.mode3 != 1) {
								GameScreen.sprites[6].drawAnim(BaseCanvas.graphics, 4, GameScreen.frameCount % GameScreen.sprites[6].animLength(4), GameScreen.bounds[0], GameScreen.bounds[1], 0);
								break;
							}
							GameScreen.sprites[6].drawAnim(BaseCanvas.graphics, 4, GameScreen.frameCount % GameScreen.sprites[6].animLength(4), GameScreen.bounds[0], GameScreen.bounds[1] - 10, 0);
						}
						break;
					default:
						break;
				}
			}
		}
		return result;
	}

	// Draws the doubled diamond outline of the building being placed.
	private void drawPlacementOutline() {
		// Diamond corners: base at the frame's left edge minus the centering offset from
		// setPosition, right corner 8 pixels per width tile across and 4 up, left corner 8 per
		// height tile across and 4 down, far corner their sum. Width 2 and height 3 from 100,50
		// give 116,42, 124,62 and 140,54.
		int width;
		int left;
		if (hasSprite()) {
			width = GameScreen.sprites[spriteSlot].frameWidth(spriteIndex);
			left = GameScreen.sprites[spriteSlot].frameLeft(spriteIndex);
		} else {
			width = actorRef.sprite.frameWidth(actorRef.frame);
			left = actorRef.sprite.frameLeft(actorRef.frame);
		}
		int offset = ((GameScreen.getRecordWidth(attributes[19]) + GameScreen.getRecordHeight(attributes[19])) * (SoundManager.metrics[2] / 3) >> 1) - width >> 1;
		short record = attributes[19];
		int w = GameScreen.getRecordWidth(record);
		int h = GameScreen.getRecordHeight(record);
		int baseX = screenX + left - offset;
		int baseY = screenY;
		int rightX = baseX + (w << 3);
		int rightY = baseY + w * -4;
		int leftX = baseX + (h << 3);
		int leftY = baseY + (h << 2);
		int farX = rightX + leftX - baseX;
		int farY = rightY + leftY - baseY;
		// Green while GameScreen.placementValid is set, red otherwise.
		int color = GameScreen.placementValid ? 65280 : 16711680;
		int insetX = GameScreen.highByte(0);
		int insetY = GameScreen.highByte(0);
		int x0 = baseX + insetX;
		int x2 = farX - insetX;
		int y1 = rightY + insetY;
		int y3 = leftY - insetY;
		Graphics graphics = BaseCanvas.graphics;
		graphics.setColor(color);
		BaseCanvas.drawLine(graphics, x0, baseY, rightX, y1);
		BaseCanvas.drawLine(graphics, rightX, y1, x2, farY);
		BaseCanvas.drawLine(graphics, x2, farY, leftX, y3);
		BaseCanvas.drawLine(graphics, leftX, y3, x0, baseY);
		// A second pass one pixel inside thickens the outline.
		y1++;
		int x0b = x0 + 1;
		BaseCanvas.drawLine(graphics, x0b, baseY, rightX, y1);
		x2--;
		BaseCanvas.drawLine(graphics, rightX, y1, x2, farY);
		int y3b = y3 - 1;
		BaseCanvas.drawLine(graphics, x2, farY, leftX, y3b);
		BaseCanvas.drawLine(graphics, leftX, y3b, x0b, baseY);
	}

	// Restores the saved map tiles and, unless restoring only, marks the current footprint.
	private void updateTiles(boolean flag) {
		// flag true only restores the saved tiles; false restores them unless the rectangle equals
		// the current footprint, then saves and marks the new one with tile 3. Coordinates are
		// stored as bytes and read with & 0xff, so 0 to 255 round-trip, and the 64-byte buffer
		// holds at most 60 tiles.
		if (savedTiles != null) {
			int j = savedTiles[0] & 0xff;
			int l = savedTiles[1] & 0xff;
			int i = savedTiles[2] & 0xff;
			int i1 = savedTiles[3] & 0xff;
			if (!flag && j == bounds[0] && l == bounds[3] && i == bounds[2] && i1 == bounds[1])
				return;
			int k = 4;
			for (; j <= i; j++) {
				for (int j1 = l; j1 <= i1; j1++) {
					GameScreen.setTileAt(j, j1, savedTiles[k]);
					k++;
				}
			}
		}
		if (flag)
			return;
		int k = bounds[0];
		short l1 = bounds[3];
		short j2 = bounds[2];
		short k1 = bounds[1];
		// A footprint collapsed to one tile is not marked.
		if (k == j2 && l1 == k1)
			return;
		if (savedTiles == null)
			savedTiles = new byte[64];
		savedTiles[0] = (byte) k;
		savedTiles[1] = (byte) l1;
		savedTiles[2] = (byte) j2;
		savedTiles[3] = (byte) k1;
		int l2 = 4;
		// Saved x outer and y inner, the order the restore loop reads them back.
		for (; k <= j2; k++) {
			for (int l3 = l1; l3 <= k1; l3++) {
				savedTiles[l2] = (byte) GameScreen.getTileAt(k, l3);
				GameScreen.setTileAt(k, l3, (byte) 3);
				l2++;
			}
		}
	}

	/**
	 * First kind-23 actor in list 0 whose animation shifted right by 1 equals i, or null.
	 */
	static Actor findDoor(int i) {
		for (Actor a1 = listHeads[0]; a1 != null; a1 = a1.next)
			if (a1.kind == 23 && a1.actorRef.animation >> 1 == i)
				return a1;

		return null;
	}

	/**
	 * True when i,j hits the sprite-6 icon a kind-62 actor shows in state 11 in scene 19.
	 */
	final boolean checkHover(int i, int j) {
		if (GameScreen.currentScene == 19 && state == 11) {
			switch (kind) {
				case 62:
					getCenterBounds(GameScreen.bounds, true);
					GameScreen.sprites[6].getAnimBounds(GameScreen.bounds, 0, GameScreen.frameCount % GameScreen.sprites[6].animLength(0), GameScreen.bounds[0], GameScreen.bounds[1], 0);
					if (GameScreen.containsRect(i, j, GameScreen.bounds))
						return true;
					break;
				default:
					break;
			}
		}
		return false;
	}

	/**
	 * True when slot 1 holds a type whose unitTypes column 13 is non-negative; processAll uses it
	 * to choose the light update.
	 */
	public final boolean hasItem() {
		int i;
		if ((i = getSlot(1)) >= 0 && GameScreen.unitTypes[i][13] >= 0)
			return true;
		return false;
	}

	/**
	 * Returns j, or j + 1 when i is 50 or more.
	 */
	private static int bonusIndex(int i, int j) {
		return j + (i >= 50 ? 1 : 0);
	}

	public final boolean isActive() {
		return active;
	}

	/**
	 * Scans list 0 only while the action panel is unfinished and nothing was latched; any active
	 * kind-64 actor in states 100 to 140 within 100 pixels (10000 squared) latches the result for
	 * good.
	 */
	private boolean isNearAttacker() {
		if (GameScreen.actionPanel != null && !GameScreen.actionPanel.isDone() && !nearbyChecked && active) {
			for (Actor other = listHeads[0]; other != null; other = other.next) {
				if (other.actorId != actorId && other.kind == 64 && other.state >= 100 && other.state <= 140 && other.active) {
					int ax = GameScreen.highByte(worldX);
					int ay = GameScreen.highByte(worldY);
					int bx = GameScreen.highByte(other.worldX);
					int by = GameScreen.highByte(other.worldY);
					if ((bx - ax) * (bx - ax) + (by - ay) * (by - ay) <= 10000) {
						nearbyChecked = true;
						break;
					}
				}
			}
		}
		return nearbyChecked;
	}

	/**
	 * Tutorial battle pause applies only to actors in states 100 to 140.
	 */
	private boolean isBattlePaused() {
		if (GameScreen.isTutorial() && GameScreen.battlePaused && state >= 100 && state <= 140)
			return true;
		return false;
	}

	/**
	 * States 100 to 140 are the combat states.
	 */
	private boolean inBattle() {
		if (state >= 100 && state <= 140)
			return true;
		return false;
	}

	/**
	 * Each living enemy loses half its maximum hit points, so 80 loses 40; each one brought to 0
	 * credits a kill to the first left-group actor.
	 */
	private static void damageAllEnemies() {
		Actor[] enemies = GameScreen.actionPanel.rightActors;
		for (int i = 0; i < 5; i++) {
			if (enemies[i] != null && !enemies[i].isDead()) {
				enemies[i].damage(enemies[i].getMaxHp() * 50 / 100);
				if (enemies[i].getHp() <= 0)
					GameScreen.actionPanel.leftActors[0].kills++;
			}
		}
	}

	/**
	 * Sends every living right-group actor into the timed wait of state 110.
	 */
	private static void alertAllEnemies() {
		Actor[] enemies = GameScreen.actionPanel.rightActors;
		for (int i = 0; i < 5; i++) {
			if (enemies[i] != null && !enemies[i].isDead())
				enemies[i].setState(110);
		}
	}
}
