import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The game: canvas, loop, map, camera and cursor, scenes, stats, building records, tutorial tasks, data and save.
final class GameScreen extends BaseCanvas implements Runnable, PlayerListener {
	static GameScreen instance;
	private static Display display;
	private static Thread loop;
	private static volatile boolean running;
	private static final GameTickTask tickTask = new GameTickTask();

	// data
	static Sprite[] sprites;
	static Sprite font;
	static short[][] itemData;
	static int[] itemCategory;
	static short[][] unitTypes;
	static short[][] slotTable;
	static short[][] typeTable;
	static int[][] table;
	static int[][] idMap = new int[64][2];
	static boolean[] spriteUsed = new boolean[64];
	static int[] spriteFrameMask = new int[64];
	private static int[][] levelRecords;
	private static int openingScript;

	// map, camera, cursor
	private static byte[] tiles;
	private static int mapW;
	private static int mapH;
	private static int originY;
	static int camX;
	static int camY;
	private static int cursorX;
	private static int cursorY;
	static int[] bounds = new int[8];
	static int[] counts;
	static boolean changed;
	private static Image background;
	private static int bgX;
	private static int bgY;
	private static final int BG_MARGIN = 48;

	// frame and scene state
	static int frameCount;
	static int currentScene = 19;
	static int mode3;
	private static int mapMode = 19;
	private static int viewReturn = 19;
	private static int pendingScene = -1;
	private static int returnScene = -1;
	private static int sceneTicks;
	private static int focus;
	private static int[] choices = new int[0];
	static String title;
	static String currentTitle;
	static boolean mapActive;
	static Actor hoveredActor;
	static Actor selectedUnit;
	static Actor activeTarget;
	static boolean placementValid;
	private static int moveX;
	private static int moveY;
	static int busyActorId = -1;
	static String messageText;
	static int messageId;
	static String promptText;
	static int promptId;
	static int dialogId;
	// the shortage view (43): its one choice, and the scene it came from
	static int shortageChoice;
	static int shortageReturn;
	static int pendingScreen = -1;
	static int pendingItem = -1;
	static int pendingAmount;
	private static String hintText;
	private static int[] messageQueue = new int[8];
	private static int messageCount;
	private static String bubbleText;
	private static int bubbleX;
	private static int bubbleY;
	private static int bubbleTime;
	private static String notice;
	private static int noticeTime;
	private static String[] floatText = new String[8];
	private static int[][] floatPos = new int[8][4];
	private static int fade;
	private static int[] keyQueue = new int[32];
	private static int[] keyKinds = new int[32];
	private static int keyCount;
	private static int heldKeys;
	private static int[] timings = new int[8];
	private static int[] exclusions = new int[24];
	private static int exclusionCount;
	private static boolean exclusionMode;

	// stats, inventory, records
	static int[] stats = new int[8];
	private static int[] inventory = new int[64];
	static int[] statCounters = new int[32];
	static int[] selectedItems = new int[1];
	private static int[][] records = new int[32][11];
	// where the party's attributes start in the save, after the largest stats, records, idMap, bonuses and inventory
	private static final int PARTY_AT = 2112;
	static int recordCounter;
	static boolean loadingState;
	static Actor[] playerSlots = new Actor[5];
	static Actor[] objects = playerSlots;
	static int objectCount;

	// battle and doors
	static CinematicScript actionPanel;
	static CinematicScript fadeScript;
	static CinematicScript dialogScript;
	static boolean soundOn;
	static int timeLeft;
	private static Actor[] doors = new Actor[4];
	private static int doorCount;
	static int actionMode;
	static boolean waitingConfirm;
	static boolean gameOver;
	static boolean autoAim;
	static boolean battlePaused;
	static int battleTicks;
	static int enemyHpPercent;
	static int enemyMaxHp;
	static long lastTick;
	static int waitTimer;

	// tutorial tasks: type (0 building, 1 unit, 2 secondary, 3 door), target, message, priority, done, highlight
	static int[][] actionQueue = new int[8][6];
	private static int taskCount;
	static boolean[] tutorialLocks = new boolean[4];
	static boolean hideCollectIcon;
	static boolean hideStatusIcons;

	// GUI objects by (menu, entry): 0 enabled, 1 active, 2 flag18, 3 awaited, 4 open/done, 8 flash, 14 flash time, 15 look
	private static Hashtable guiObjects = new Hashtable();
	static boolean[] flags = new boolean[79];
	private static boolean[] secondaryFlags = new boolean[64];

	// sound
	private static Player player;
	static boolean monoSound;

	// flags the scripts set for game parts outside this program
	static boolean autoplay;
	static boolean aiEnabled;
	static boolean bossSpawned;
	static boolean bossActive;
	static boolean busy2;
	static boolean busy5;
	static boolean autoCast;
	static boolean chatOpen;
	static boolean chatEnabled;
	static boolean canTrade;
	static boolean canEquip;
	static boolean canDrop;
	static boolean trophiesVisible;
	static boolean achievementsOpen;
	static boolean actionMode2;
	static boolean autoAdvance;
	static boolean dialogOpen;
	static boolean attacking;
	static boolean hintsEnabled;
	static boolean canSave;
	static boolean dirtyFlag;
	static boolean dirty4;
	static boolean changed2;
	static boolean fadeIn;
	static boolean locked;
	static boolean paused2;
	static boolean running2;
	static int phase;
	static int textVariant;
	static int langIndex;

	// floating text: x, y offsets (8.8) and life in ms
	static final int TEXT_OFFSET_X = 0;
	static final int TEXT_OFFSET_Y = -12 << 8;
	static final int TEXT_TIME = 1200;

	GameScreen(MIDlet midlet, Display aDisplay) {
		instance = this;
		display = aDisplay;
		setFullScreenMode(true);
	}

	// Loads texts, sprites, tables, the save, the level and the scripts; a new game plays the opening.
	final void init() {
		loadTexts("/texts.txt");
		sprites = Sprite.loadAll("/sprites.txt");
		font = sprites[45];
		int[] n = readNumbers("/tables.txt");
		int p = 0;
		itemData = readTable(n, p);
		// A table is its row count, column count, then rows * cols values. A 3 x 4 table takes 2 +
		// 12 = 14 numbers.
		p += 2 + n[p] * n[p + 1];
		itemCategory = new int[n[p]];
		System.arraycopy(n, p + 1, itemCategory, 0, n[p]);
		p += 1 + n[p];
		unitTypes = readTable(n, p);
		slotTable = unitTypes;
		p += 2 + n[p] * n[p + 1];
		typeTable = readTable(n, p);
		p += 2 + n[p] * n[p + 1];
		table = new int[n[p]][2];
		for (int i = 0; i < table.length; i++) {
			table[i][0] = n[p + 1 + i * 2];
			table[i][1] = n[p + 2 + i * 2];
		}
		p += 1 + n[p] * 2;
		System.arraycopy(n, p + 1, stats, 0, n[p]);
		n = readNumbers("/level.txt");
		mapW = n[0];
		mapH = n[1];
		// Shifts the map down so the top corner tile (mapW - 1, 0) has its centre at y 68, never
		// above. With mapW 10: 4 * (0 - 9) + 104 = 68.
		originY = 4 * mapW + 64;
		tiles = new byte[mapW * mapH];
		for (int i = 0; i < tiles.length; i++)
			tiles[i] = (byte) n[2 + i];
		p = 2 + tiles.length;
		openingScript = n[p++];
		levelRecords = new int[n[p++]][];
		for (int i = 0; i < levelRecords.length; i++) {
			levelRecords[i] = new int[n[p]];
			System.arraycopy(n, p + 1, levelRecords[i], 0, n[p]);
			p += 1 + n[p];
		}
		n = readNumbers("/script.txt");
		// Each number becomes one little-endian 16-bit value, 2 bytes, for the script loader.
		byte[] script = new byte[n.length * 2];
		for (int i = 0; i < n.length; i++)
			writeShort((short) n[i], script, i * 2);
		CinematicScript.initPool();
		CinematicScript.load(script);
		Actor.initPool();
		byte[] save = loadSave();
		createLevel(save);
		Actor.updateAll();
		if (save == null)
			CinematicScript.acquire().play(openingScript, firstLink());
		// The cursor starts at the screen centre (64, 80) of the camera just loaded or set.
		moveCursor(camX + 64, camY + 80);
	}

	private static int firstLink() {
		// The first level record of kind 51 or 52 supplies the opening's link; with none it gets
		// -1.
		for (int i = 0; i < levelRecords.length; i++)
			if (levelRecords[i][0] == 51 || levelRecords[i][0] == 52)
				return levelRecords[i][1];
		return -1;
	}

	// Creates the level's actors, then a live actor for each building record.
	private static void createLevel(byte[] save) {
		// Level actors see loadingState set only when a save exists. Buildings are always created
		// in loading state, and the flag is cleared afterwards.
		loadingState = save != null;
		int party = 0;
		for (int i = 0; i < levelRecords.length; i++) {
			Actor a = Actor.create(levelRecords[i]);
			// Only the first 5 actors of kind 20 join the party; a slot's saved attributes are at
			// PARTY_AT + slot * 100.
			if (a.kind == 20 && party < playerSlots.length) {
				playerSlots[party++] = a;
				if (save != null)
					a.readAttributes(save, PARTY_AT + (party - 1) * 100);
			}
		}
		objectCount = party;
		loadingState = true;
		for (int r = 0; r < recordCounter; r++)
			createBuilding(r);
		loadingState = false;
	}

	private static void createBuilding(int r) {
		short[] type = typeTable[rowIndexOf(records[r][6])];
		int[] args = new int[23];
		args[0] = 62;
		args[1] = records[r][0];
		args[5] = type[2];
		args[6] = type[3];
		args[7] = type[3];
		args[8] = 1;
		args[9] = type[13];
		args[12] = records[r][6];
		args[13] = records[r][10];
		args[14] = records[r][8];
		args[18] = type[4];
		Actor a = Actor.create(args);
		a.attributes[19] = (short) r;
		// A saved state 11 restarts as 10.
		a.state = records[r][7] == 11 ? 10 : records[r][7];
		projectOffset(records[r][1], records[r][2], bounds);
		// -8 moves from the tile centre to the sprite anchor. Positions are 8.8 fixed point, so 10
		// px is 2560.
		a.placeAt(shiftLeft8(bounds[0] - 8), shiftLeft8(bounds[1]));
	}

	static int[] readNumbers(String resource) {
		byte[] data = readResource(resource);
		// Every number takes at least one character plus a separator, so length / 2 + 1 slots are
		// enough.
		int[] out = new int[data.length / 2 + 1];
		int count = 0;
		for (int i = 0; i < data.length; i++) {
			int c = data[i];
			// '#' starts a comment that runs to the end of the line.
			if (c == '#') {
				while (i < data.length && data[i] != '\n')
					i++;
			} else if (c == '-' || c >= '0' && c <= '9') {
				boolean negative = c == '-';
				int v = 0;
				if (negative)
					i++;
				for (; i < data.length && data[i] >= '0' && data[i] <= '9'; i++)
					v = v * 10 + data[i] - '0';
				out[count++] = negative ? -v : v;
			}
		}
		int[] result = new int[count];
		System.arraycopy(out, 0, result, 0, count);
		return result;
	}

	private static short[][] readTable(int[] n, int p) {
		short[][] t = new short[n[p]][n[p + 1]];
		for (int r = 0; r < t.length; r++)
			for (int c = 0; c < t[r].length; c++)
				t[r][c] = (short) n[p + 2 + r * t[r].length + c];
		return t;
	}

	final void onResume() {
		display.setCurrent(this);
		if (running)
			return;
		running = true;
		loop = new Thread(this);
		loop.start();
	}

	// Pause: stops the loop; the state stays for onResume.
	final void onPause() {
		running = false;
		// Joining from the loop thread itself would wait forever, so the join happens only from
		// another thread.
		if (loop != null && loop != Thread.currentThread()) {
			try {
				loop.join();
			} catch (InterruptedException e) {
				reportError();
			}
		}
		loop = null;
		stopSoundSafe();
	}

	public final void run() {
		while (running) {
			long start = System.currentTimeMillis();
			startFrame();
			tickTask.run();
			repaint();
			serviceRepaints();
			long rest = 50 - (System.currentTimeMillis() - start);
			try {
				// Aims at one frame every 50 ms. It sleeps at least 5 ms even after a slow frame,
				// so other threads still get to run.
				Thread.sleep(rest > 5 ? rest : 5);
			} catch (InterruptedException e) {
				running = false;
			}
		}
	}

	// One frame of the game: input, timers, actors, scripts and depth order (on the loop's thread, then paint).
	static void idle() {
		frameCount++;
		sceneTicks++;
		handleInput();
		if (pendingScene >= 0) {
			int s = pendingScene;
			pendingScene = -1;
			// While a view is open, a request for a non-view scene does not close it. It only
			// changes where the view returns to when it is closed.
			if (isView(currentScene) && !isView(s))
				viewReturn = s;
			else
				showScene(s);
		}
		for (int r = 0; r < recordCounter; r++)
			if (records[r][5] > 0)
				records[r][5] = Math.max(0, records[r][5] - frameTime);
		if (doorCount > 0 && (timeLeft -= frameTime) <= 0)
			requestReset();
		tickObjects();
		// Actor counters are added to stats 1 and 2 once, then reset so the next frame does not
		// count them again.
		if (Actor.counterI != 0 || Actor.counterJ != 0) {
			addStat(1, Actor.counterI);
			addStat(2, Actor.counterJ);
			Actor.resetCounters();
		}
		battlePaused = isValid(currentTitle);
		mapActive = !isView(currentScene) && activeTarget == null;
		mapMode = Actor.findZoneAtCenter() >= 0 ? 13 : 19;
		if (currentScene == 13 || currentScene == 19)
			currentScene = mapMode;
		Actor.processAll();
		CinematicScript.tick();
		Actor.sortAll();
		if (currentScene == 16 && actionPanel != null && actionPanel.isDone())
			endBattle();
		if (activeTarget != null)
			followCursor();
		else if (mapActive)
			hover();
		if (fade > 0)
			fade = Math.max(0, fade - frameTime / 2);
		bubbleTime -= frameTime;
		noticeTime -= frameTime;
	}

	private static void endBattle() {
		if (doorCount > 0)
			requestReset();
		soundOn = false;
		messageText = null;
		messageId = battleTicks > 0 ? 301 : 302;
		// The map mode must be current before showScene, so the result view records the map, not
		// the battle, as its return scene.
		currentScene = mapMode;
		showScene(33);
		// Set after showScene, because messageText was cleared above and the view's body reads it.
		messageText = replaceArg(getText(messageId), String.valueOf(battleTicks > 0 ? statCounters[0] : enemyHpPercent));
	}

	// ---- input ----

	protected final void keyPressed(int keyCode) {
		queueKey(keyCode, 0);
	}

	protected final void keyReleased(int keyCode) {
		queueKey(keyCode, 1);
	}

	// Keys wait for the frame: code and kind (0 press, 1 release).
	private synchronized void queueKey(int code, int kind) {
		// At most 32 key events wait per frame; any more are dropped.
		if (keyCount < keyQueue.length) {
			keyQueue[keyCount] = code;
			keyKinds[keyCount++] = kind;
		}
	}

	private static void handleInput() {
		int[] keys;
		int[] kinds;
		// Same monitor as queueKey, which runs on the event thread. Keys are copied out and the
		// queue emptied in one step.
		synchronized (instance) {
			keys = new int[keyCount];
			kinds = new int[keyCount];
			System.arraycopy(keyQueue, 0, keys, 0, keyCount);
			System.arraycopy(keyKinds, 0, kinds, 0, keyCount);
			keyCount = 0;
		}
		for (int i = 0; i < keys.length; i++) {
			int code = keys[i];
			int action = gameAction(code);
			// Direction bits: 1 up, 2 down, 4 left, 8 right. They stay held until their release
			// arrives.
			int bit = action == UP ? 1 : action == DOWN ? 2 : action == LEFT ? 4 : action == RIGHT ? 8 : 0;
			if (kinds[i] == 1) {
				heldKeys &= ~bit;
				if (action == FIRE)
					releaseDoor();
				continue;
			}
			if (code == -7 || code == -8 || code == KEY_POUND)
				back();
			else if (currentScene == 16 && (code == KEY_NUM1 || code == KEY_NUM3))
				castSkill(code == KEY_NUM1 ? 3 : 4);
			else if (hasPanel() && (action == UP || action == DOWN))
				focus = (focus + (action == UP ? choices.length - 1 : 1)) % choices.length;
			else if (action == FIRE || code == -6 || code == KEY_NUM5)
				fire();
			else
				heldKeys |= bit;
		}
		if (!hasPanel()) {
			// The cursor moves 4 px per frame for each held direction, diagonals included.
			int step = 4;
			moveCursor(cursorX + ((heldKeys & 8) != 0 ? step : 0) - ((heldKeys & 4) != 0 ? step : 0),
					cursorY + ((heldKeys & 2) != 0 ? step : 0) - ((heldKeys & 1) != 0 ? step : 0));
		}
	}

	private static int gameAction(int code) {
		try {
			return instance.getGameAction(code);
		} catch (Exception e) {
			// getGameAction rejects unknown key codes with an exception; they count as no action.
			return 0;
		}
	}

	private static void fire() {
		if (isValid(currentTitle) || hintText != null) {
			clearMessage();
			closeHelp();
			return;
		}
		if (hasPanel()) {
			int choice = choices[focus];
			instance.notifyChoice(focus);
			if (choice == 12)
				handleTargetSelection();
			return;
		}
		if (activeTarget != null) {
			dropBuilding();
			return;
		}
		Actor a = hoveredActor;
		// Inside an exclusion circle, fire picks nothing.
		if (a == null || isExcluded(cursorX, cursorY))
			return;
		if (a.kind == 23) {
			a.handleEvent(8, currentScene);
			return;
		}
		a.handleEvent(6, currentScene);
	}

	// Battle skills (menu 51): entry 3 throws a bomb (state 112), entry 4 a stunning flash (113), once a battle.
	private static void castSkill(int entry) {
		Actor leader = actionPanel.slots[6];
		// Field 1 of the skill entry is its active flag; cleared below, it allows one use per
		// battle.
		if (leader == null || leader.isDead() || gui(51, entry)[1] == 0)
			return;
		setActive(51, entry, false);
		leader.setState(entry == 3 ? 112 : 113);
	}

	// A door pressed with fire is chosen when fire is let go.
	private static void releaseDoor() {
		if (hoveredActor != null && hoveredActor.kind == 23 && hoveredActor.actorRef.mode == 1)
			hoveredActor.handleEvent(9, currentScene);
	}

	// The back key: closes a message, a view or a move; skips a battle or fast-forwards a script.
	private static void back() {
		if (isValid(currentTitle) || hintText != null) {
			clearMessage();
			closeHelp();
		} else if (activeTarget != null) {
			int r = activeTarget.attributes[19];
			// Back while moving puts the building back on the tile stored in its record.
			placeBuilding(records[r][1], records[r][2]);
		} else if (isView(currentScene) || currentScene == 18) {
			closeScene();
		} else if (currentScene == 16 && frameTime > 0) {
			actionPanel.runUntilDone();
		} else if (CinematicScript.activeHead != null && CinematicScript.activeHead != actionPanel) {
			CinematicScript.activeHead.advanceTo(Short.MAX_VALUE);
		}
	}

	// ---- camera and cursor ----

	static void moveCursor(int x, int y) {
		int w = 8 * (mapW + mapH);
		int h = originY + 4 * mapH;
		cursorX = clamp(x, 0, w);
		cursorY = clamp(y, 0, h);
		// The camera follows only when the cursor comes within 24 px of the left or right edge or
		// 32 px of the top or bottom. Cursor x 200 with camX 0 gives camX 96. After that, the
		// map's extent bounds it.
		int cx = clamp(camX, cursorX - 128 + 24, cursorX - 24);
		int cy = clamp(camY, cursorY - 160 + 32, cursorY - 32);
		camX = clamp(cx, 0, Math.max(0, w - 128));
		camY = clamp(cy, 0, Math.max(0, h - 160));
	}

	static void centerOn(int x, int y) {
		moveCursor(x, y);
		camX = clamp(x - 64, 0, Math.max(0, 8 * (mapW + mapH) - 128));
		camY = clamp(y - 80, 0, Math.max(0, originY + 4 * mapH - 160));
	}

	static void clearHover() {
		hoveredActor = null;
	}

	// Marks the actor under the cursor, front-most first.
	private static void hover() {
		int sx = cursorX - camX;
		int sy = cursorY - camY;
		Actor found = null;
		// The sort key Integer.MAX_VALUE ends the list. A later match replaces an earlier one, so
		// the last hit in list order is chosen.
		for (Actor a = Actor.listHeads[0]; a != null && a.getSortKey() != Integer.MAX_VALUE; a = a.next) {
			if (a.kind != 21 && a.kind != 23 && a.kind != 61 && a.kind != 62 && a.kind != 64)
				continue;
			// Kind 21 counts only when its event 8 answers 0. The other kinds accept any of the
			// three hit checks.
			if (a.kind == 21 ? a.handleEvent(8, currentScene) == 0 && a.hitTest(sx, sy)
					: a.checkHover(sx, sy) || a.canInteract(sx, sy) || a.hitTest(sx, sy))
				found = a;
		}
		hoveredActor = found;
	}

	// ---- the map ----

	static int getMapWidth() {
		return mapW;
	}

	static int getMapHeight() {
		return mapH;
	}

	static int getTileAt(int x, int y) {
		if (x < 0 || y < 0 || x >= mapW || y >= mapH)
			return -1;
		return tiles[y * mapW + x];
	}

	static void setTileAt(int x, int y, int value) {
		if (x >= 0 && y >= 0 && x < mapW && y < mapH)
			tiles[y * mapW + x] = (byte) value;
	}

	static void fillArea(int x, int y, int w, int h, int value) {
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				setTileAt(i, j, value);
	}

	// Free ground is 1 or 13; anything else, or off the map, blocks.
	static boolean isPartlyBlocked(int x, int y) {
		int t = getTileAt(x, y);
		return t != 1 && t != 13;
	}

	static boolean isBlocked(int x, int y) {
		return isPartlyBlocked(x, y);
	}

	// True when a tile of the blocks (4 x 4 tiles each) x0..x1, y0..y1 is taken.
	static boolean isBlocked(int x0, int y0, int x1, int y1) {
		for (int x = x0 << 2; x < (x1 + 1) << 2; x++)
			for (int y = y0 << 2; y < (y1 + 1) << 2; y++)
				if (isPartlyBlocked(x, y))
					return true;
		return false;
	}

	// World pixel to tile: a tile is a 16 x 8 diamond, x steps (+8, -4), y steps (+8, +4).
	static void toTile(int px, int py, int[] out) {
		// Inverse of projectOffset. Tile (2, 3) has its centre at px 48, py originY + 4. So u - v
		// = 40 and u + v = 56, which floor-divide by 16 to give (2, 3).
		int u = px;
		int v = 2 * (py - originY);
		out[0] = floorDiv(u - v, 16);
		out[1] = floorDiv(u + v, 16);
	}

	/**
	 * Rounds toward negative infinity for b > 0, so points left of or above tile 0 map to negative
	 * tiles. For -1 / 16, Java gives 0; since 0 > -1 the result becomes -1.
	 */
	private static int floorDiv(int a, int b) {
		int q = a / b;
		return q * b > a ? q - 1 : q;
	}

	static void pickTile(int px, int py, int[] out) {
		toTile(px, py, out);
	}

	static void pickTileLifted(int sx, int sy, int[] out) {
		toTile(sx + camX, sy + camY, out);
	}

	// Moves a corner of a footprint one pixel up, into its tile.
	static void liftPoint(int px, int py, int[] out) {
		out[0] = px;
		out[1] = py - 1;
	}

	// Tile to the world pixel of its centre.
	static void projectOffset(int tx, int ty, int[] out) {
		out[0] = 8 * (tx + ty) + 8;
		out[1] = 4 * (ty - tx) + originY;
	}

	static void toWorld(int tx, int ty, int[] out) {
		projectOffset(tx, ty, out);
	}

	static void toScreen(int tx, int ty, int[] out) {
		projectOffset(tx, ty, out);
	}

	// Tile to its centre on the screen.
	static void projectToWorld(int tx, int ty, int[] out) {
		projectOffset(tx, ty, out);
		out[0] -= camX;
		out[1] -= camY;
	}

	// ---- drawing ----

	static void drawRegion(Sprite sprite, int frame, int x, int y, int flags, boolean layer) {
		if (layer)
			sprite.drawFrame(background.getGraphics(), frame, x - bgX, y - bgY, flags, 0, 0);
		else
			sprite.drawFrame(graphics, frame, x - camX, y - camY, flags, 0, 0);
	}

	// Redraws the ground and the still objects around the camera.
	private static void drawBackground() {
		// 224 x 256: the 128 x 160 screen plus BG_MARGIN on each side. The screen always lies
		// inside it while the camera stays within the margin.
		if (background == null)
			background = Image.createImage(128 + 2 * BG_MARGIN, 160 + 2 * BG_MARGIN);
		bgX = camX - BG_MARGIN;
		bgY = camY - BG_MARGIN;
		Graphics g = background.getGraphics();
		g.setColor(0x203040);
		g.fillRect(0, 0, background.getWidth(), background.getHeight());
		for (int x = 0; x < mapW; x++)
			for (int y = 0; y < mapH; y++) {
				int t = getTileAt(x, y);
				int px = 8 * (x + y) - bgX;
				int py = 4 * (y - x) + originY - bgY;
				if (px < -16 || py < -8 || px > background.getWidth() || py > background.getHeight() + 8)
					continue;
				g.setColor(t == 1 || t == 3 ? 0x4a8a3a : t == 13 ? 0x8a7a4a : 0x2a5a9a);
				g.fillTriangle(px, py, px + 8, py - 4, px + 16, py);
				g.fillTriangle(px, py, px + 8, py + 4, px + 16, py);
				g.setColor(0x3a7a2a);
				g.drawLine(px, py, px + 8, py - 4);
			}
		Actor.drawAll(bgX, bgY, bgX + background.getWidth(), bgY + background.getHeight(), true);
		changed = false;
	}

	protected final void paint(Graphics g) {
		graphics = g;
		if (tiles == null)
			return;
		// The background holds the screen plus 48 px on every side. It is redrawn only when the
		// camera has moved more than 48 px from where it was drawn, or when changed is set.
		if (changed || background == null || camX < bgX || camY < bgY || camX > bgX + 2 * BG_MARGIN || camY > bgY + 2 * BG_MARGIN)
			drawBackground();
		g.setClip(0, 0, 128, 160);
		g.drawImage(background, bgX - camX, bgY - camY, Graphics.TOP | Graphics.LEFT);
		Actor.tickPending();
		Actor.drawCursor();
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		for (int i = 0; i < floatText.length; i++)
			if (floatText[i] != null) {
				int[] f = floatPos[i];
				// Rise is scaled by age >> 10. A rise of 8 lifts the text 8 px after 1024 ms.
				drawTextBox(g, floatText[i], (f[0] >> 8) - camX, (f[1] >> 8) - camY - (f[3] * f[2] >> 10), 0xffff80, -1);
				if ((f[2] += frameTime) > TEXT_TIME)
					floatText[i] = null;
			}
		if (bubbleTime > 0 && bubbleText != null)
			drawTextBox(g, bubbleText, bubbleX - camX, bubbleY - camY - 12, 0, 0xffffff);
		if (!hasPanel()) {
			g.setColor(0xffffff);
			g.drawLine(cursorX - camX - 3, cursorY - camY, cursorX - camX + 3, cursorY - camY);
			g.drawLine(cursorX - camX, cursorY - camY - 3, cursorX - camX, cursorY - camY + 3);
		}
		drawHud(g);
		if (hasPanel())
			drawView(g);
		String box = hintText != null ? hintText : currentTitle;
		if (box != null)
			drawPanel(g, 100, hintText != null ? getText(19) : null, box, null);
		if (fade > 0) {
			g.setColor(0);
			// Fade darkens every second row whose share of the height is below fade. At 128, the
			// top half is striped.
			for (int y = 0; y < 160; y += 2)
				if (y * 255 / 160 < fade)
					g.drawLine(0, y, 127, y);
		}
	}

	private static final int[] hudEntries = {25, 1, 11, 2, 16, 3};

	static void getRect(int[] out, int entry) {
		for (int i = 0; i < hudEntries.length; i += 2)
			if (hudEntries[i] == entry) {
				// Entries at i 0, 2 and 4 give boxes at x 0, 42 and 84, each 42 px wide and 11
				// high.
				out[0] = i * 21;
				out[1] = 0;
				out[2] = out[0] + 42;
				out[3] = 11;
			}
	}

	private static void drawHud(Graphics g) {
		g.setColor(0x101820);
		g.fillRect(0, 0, 128, 11);
		g.fillRect(0, 149, 128, 11);
		for (int i = 0; i < hudEntries.length; i += 2) {
			getRect(bounds, hudEntries[i]);
			// Flash toggles every 2 frames: shown on frames 0 and 1, hidden on 2 and 3.
			boolean flash = gui(4, hudEntries[i])[8] == 1 && frameCount / 2 % 2 == 0;
			g.setColor(flash ? 0xffffff : 0xffd040);
			g.drawString(getText(20 + hudEntries[i + 1]) + stats[hudEntries[i + 1]], bounds[0] + 1, 0, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(0xa0e0a0);
		String bottom = currentScene == 16 ? getText(16) : getText(24) + stats[4];
		int zone = Actor.findZoneAtCenter();
		if (zone >= 0 && currentScene != 16)
			bottom = bottom + " " + getText(720 + zone);
		if (noticeTime > 0 && notice != null)
			bottom = notice;
		g.drawString(bottom, 1, 149, Graphics.TOP | Graphics.LEFT);
	}

	private static void drawView(Graphics g) {
		String body;
		switch (currentScene) {
			case 30:
				body = promptText != null ? promptText : getText(promptId);
				break;
			case 43:
				body = getText(dialogId);
				break;
			case 17:
				body = getText(700 + pendingScreen);
				break;
			case 52:
				body = getText(352);
				break;
			case 18:
			case 49:
			case 50:
			case 56:
				body = selectedUnit == null ? "" : unitName(selectedUnit);
				if (currentScene == 56 && pendingItem >= 0)
					body = body + "|" + getText(itemData[pendingItem][4]) + " x" + pendingAmount;
				if (currentScene == 49)
					body = body + "|" + replaceArg(getText(27), String.valueOf(getStatBonusA(selectedUnit.attributes[19])));
				break;
			case 51:
			case 60:
				body = replaceArg(getText(26), String.valueOf(selectedUnit == null ? 0 : getRemainingTime(selectedUnit.attributes[19])));
				break;
			default:
				body = messageText != null ? messageText : getText(messageId);
				break;
		}
		drawPanel(g, 40, title, body.replace('|', '\n'), choices);
	}

	// A box with a title, wrapped text and the choices, the focused one marked.
	private static void drawPanel(Graphics g, int top, String head, String body, int[] list) {
		Font f = g.getFont();
		int lh = f.getHeight();
		String[] lines = wrap(f, body, 116);
		int h = 6 + (head != null ? lh : 0) + lines.length * lh + (list != null ? list.length * lh : 0);
		// The box is moved up to end above the bottom bar at 148, but never above y 12, below the
		// top bar.
		if (top + h > 148)
			top = Math.max(12, 148 - h);
		g.setColor(0x182838);
		g.fillRect(2, top, 124, h);
		g.setColor(0xc0c0c0);
		g.drawRect(2, top, 123, h - 1);
		int y = top + 3;
		if (head != null) {
			g.setColor(0xffd040);
			g.drawString(head, 6, y, Graphics.TOP | Graphics.LEFT);
			y += lh;
		}
		g.setColor(0xffffff);
		for (int i = 0; i < lines.length; i++, y += lh)
			g.drawString(lines[i], 6, y, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; list != null && i < list.length; i++, y += lh) {
			g.setColor(i == focus ? 0xffff00 : 0x90a0b0);
			g.drawString((i == focus ? "> " : "  ") + getText(list[i]), 6, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static String[] wrap(Font f, String text, int width) {
		// At most 16 lines are kept; the rest of the text is not shown.
		String[] out = new String[16];
		int n = 0;
		int start = 0;
		while (start < text.length() && n < out.length) {
			int end = start;
			int lastSpace = -1;
			while (end < text.length() && text.charAt(end) != '\n' && f.substringWidth(text, start, end - start + 1) <= width) {
				if (text.charAt(end) == ' ')
					lastSpace = end;
				end++;
			}
			// A line too wide breaks at its last space, unless that space is the line's first
			// character.
			if (end < text.length() && text.charAt(end) != '\n' && lastSpace > start)
				end = lastSpace;
			out[n++] = text.substring(start, end);
			// The space or newline at a break is skipped, so the next line does not start with it.
			start = end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
		}
		String[] lines = new String[n];
		System.arraycopy(out, 0, lines, 0, n);
		return lines;
	}

	private static void drawTextBox(Graphics g, String text, int x, int y, int color, int back) {
		int w = g.getFont().stringWidth(text);
		if (back >= 0) {
			// back -1 draws the text without a background box.
			g.setColor(back);
			g.fillRect(x - w / 2 - 2, y - 1, w + 4, g.getFont().getHeight() + 2);
		}
		g.setColor(color);
		g.drawString(text, x - w / 2, y, Graphics.TOP | Graphics.LEFT);
	}

	// A floating text at a world point (8.8) that rises for ms milliseconds.
	static void queueText(String text, int x, int y, int ms, int rise) {
		for (int i = 0; i < floatText.length; i++)
			if (floatText[i] == null) {
				floatText[i] = text;
				floatPos[i][0] = x;
				floatPos[i][1] = y;
				// Starting the age at TEXT_TIME - ms makes the text disappear after ms
				// milliseconds.
				floatPos[i][2] = TEXT_TIME - ms;
				floatPos[i][3] = rise;
				return;
			}
	}

	// The label of a drop: its name and amount, with the bonus part.
	static void queueDropLabel(int x, int y, String label, int amount, int bonus, boolean rise) {
		queueText(label + " +" + amount + (bonus > 0 ? " (" + bonus + ")" : ""), x, y, TEXT_TIME, rise ? 8 : 0);
	}

	// ---- scenes ----

	// A view is open, or the unit panel of scene 18.
	private static boolean hasPanel() {
		return isView(currentScene) || currentScene == 18 && choices.length > 0;
	}

	private static boolean isView(int scene) {
		return scene != 13 && scene != 16 && scene != 18 && scene != 19 && scene != 42;
	}

	static void requestScene(int scene) {
		pendingScene = scene;
	}

	static void queueScene(int scene) {
		returnScene = scene;
	}

	static int getScene() {
		return currentScene;
	}

	static void showScene(int scene) {
		// Closing a view clears its open flag (field 4). Opening a view from the map records the
		// map scene as its return.
		if (isView(currentScene))
			gui(currentScene, 0)[4] = 0;
		else if (isView(scene))
			viewReturn = currentScene;
		currentScene = scene;
		// A view's or unit panel's title is text 200 + scene; for example, scene 49 uses text 249.
		title = isView(scene) || scene == 18 ? getText(200 + scene) : null;
		sceneTicks = 0;
		focus = 0;
		gui(scene, 0)[4] = 1;
		switch (scene) {
			case 18:
				choices = new int[] {12, 11};
				break;
			case 49:
				choices = new int[] {14, 13, 11};
				break;
			case 50:
			case 56:
				choices = new int[] {13, 11};
				break;
			case 43:
				choices = new int[] {shortageChoice};
				break;
			case 51:
			case 60:
				choices = new int[] {11};
				break;
			default:
				choices = new int[] {10};
				break;
		}
		new GameUpdateTask().run();
	}

	private static void closeScene() {
		gui(currentScene, 0)[4] = 0;
		messageText = null;
		title = null;
		int next = returnScene;
		returnScene = -1;
		// A scene queued with queueScene opens right after the close, unless it is the scene just
		// returned to.
		currentScene = isView(currentScene) ? viewReturn : mapMode;
		if (next >= 0 && next != currentScene)
			showScene(next);
	}

	static int getSceneTicks() {
		return sceneTicks;
	}

	static void setFocusIndex(int index) {
		focus = index;
	}

	// Runs choice i of the open view.
	final void notifyChoice(int i) {
		int choice = i < choices.length ? choices[i] : 11;
		if (currentScene == 18 && choice == 12) {
			// Emptying choices makes hasPanel false for scene 18, which closes the unit panel
			// without closeScene.
			choices = new int[0];
			title = null;
			return;
		}
		if (choice == 14 && selectedUnit != null) {
			int r = selectedUnit.attributes[19];
			// The upgrade cost (type column 12) comes out of stat 1 only when there is enough.
			// Otherwise nothing is taken.
			if (trySpend(1, typeTable[rowIndexOf(records[r][6])][12])) {
				records[r][10]++;
				selectedUnit.attributes[13]++;
				selectedUnit.payCost();
				selectedUnit.setState(12);
			} else {
				// closeScene runs first, so the shortage view records the map, not the unit view,
				// as its return.
				closeScene();
				dialogId = 28;
				shortageChoice = 10;
				showScene(43);
				return;
			}
		}
		closeScene();
		if (choice == 13 && selectedUnit != null)
			startMove(selectedUnit);
	}

	static void handleTargetSelection() {
		// Only one action panel runs at a time. A new one starts only after the last is done.
		if (selectedUnit == null || (actionPanel != null && !actionPanel.isDone()))
			return;
		actionPanel = CinematicScript.acquire();
		actionPanel.reset();
		actionPanel.setActor(selectedUnit);
		// A unit with no script id gets a halted panel, which counts as not running.
		if (actionPanel.actorId < 0) {
			actionPanel.halted = true;
			return;
		}
		soundOn = false;
		// Both battle skills are enabled again for each battle, and castSkill turns each off after
		// one use.
		setActive(51, 3, true);
		setActive(51, 4, true);
		currentScene = mapMode;
		actionPanel.play(actionPanel.actorId, -1);
	}

	// ---- moving a building ----

	private static void startMove(Actor a) {
		int r = a.attributes[19];
		// The building's own footprint is freed first, so it does not block itself at or near its
		// old spot. changed redraws the background without it.
		fillArea(records[r][1], records[r][2], getRecordWidth(r), getRecordHeight(r), 1);
		activeTarget = a;
		busyActorId = a.actorId;
		a.visible = false;
		changed = true;
	}

	private static void followCursor() {
		toTile(cursorX, cursorY, bounds);
		// Snaps the target to the 4-tile block grid that isBlocked(x0, y0, x1, y1) checks. For
		// example, tile 7 becomes 4 and -1 becomes -4.
		int tx = bounds[0] & ~3;
		int ty = bounds[1] & ~3;
		projectOffset(tx, ty, bounds);
		activeTarget.setPosition(bounds[0] - 8, bounds[1], false);
		if (activeTarget.child != null)
			Actor.reposition(activeTarget);
		placementValid = activeTarget.isBlocked();
		moveX = tx;
		moveY = ty;
	}

	private static void dropBuilding() {
		if (!placementValid) {
			playSound(30);
			return;
		}
		placeBuilding(moveX, moveY);
	}

	private static void placeBuilding(int tx, int ty) {
		int r = activeTarget.attributes[19];
		setField(r, 1, tx);
		setField(r, 2, ty);
		projectOffset(tx, ty, bounds);
		activeTarget.placeAt(shiftLeft8(bounds[0] - 8), shiftLeft8(bounds[1]));
		if (activeTarget.child != null)
			Actor.reposition(activeTarget);
		activeTarget = null;
		busyActorId = -1;
		playSound(63);
	}

	// ---- messages ----

	static void updateMessage(int textId, int flag, int breaks) {
		currentTitle = getText(textId);
		new GameUpdateTask().run();
	}

	static void queueMessage(int textId, int flag, int selectable, boolean shake) {
		if (!isValid(currentTitle))
			updateMessage(textId, flag, selectable);
		else if (messageCount < messageQueue.length)
			messageQueue[messageCount++] = textId;
	}

	// Closes the message; the next queued one follows.
	static void clearMessage() {
		currentTitle = null;
		if (messageCount > 0) {
			int next = messageQueue[0];
			// Shifts the queue down by one. With 3 waiting, entries 1 and 2 move to 0 and 1, and
			// the count becomes 2.
			System.arraycopy(messageQueue, 1, messageQueue, 0, --messageCount);
			updateMessage(next, 0, 0);
		}
	}

	static void showBubble(int x, int y, String text) {
		bubbleX = x;
		bubbleY = y;
		bubbleText = text;
		bubbleTime = 2500;
	}

	static void openHint(int textId) {
		hintText = getText(textId);
	}

	static void closeHelp() {
		hintText = null;
	}

	private static void showNotice(String text) {
		notice = text;
		noticeTime = 2000;
	}

	// Game events (1 item found, 7/31 building done, 29 product collected, 30 bonus): shown on the HUD.
	static void queueEvent(int kind, int item) {
		showNotice(replaceArg(getText(900 + kind), getText(itemData[item][4])));
	}

	// ---- GUI objects ----

	private static int[] gui(int menu, int entry) {
		// Menu in the high 16 bits and entry in the low 16, so (51, 3) is key 0x330003. An unknown
		// pair creates a new object that starts enabled.
		Integer key = new Integer(menu << 16 | entry & 0xffff);
		int[] o = (int[]) guiObjects.get(key);
		if (o == null) {
			o = new int[16];
			o[0] = 1;
			guiObjects.put(key, o);
		}
		return o;
	}

	static void setObjectPosition(int menu, int entry, int field, int a, int b) {
		int[] o = gui(menu, entry);
		o[field] = a;
		o[field + 1] = b;
	}

	static void setObjectField(int menu, int entry, int field, int value) {
		gui(menu, entry)[field] = value;
	}

	static void setObjectEnabled(int menu, int entry, boolean on) {
		gui(menu, entry)[0] = on ? 1 : 0;
	}

	static void setActive(int menu, int entry, boolean on) {
		gui(menu, entry)[1] = on ? 1 : 0;
	}

	static void setFlag18(int menu, int entry, boolean on) {
		gui(menu, entry)[2] = on ? 1 : 0;
	}

	// Marks the entry as awaited and tells whether its field holds the value yet.
	static boolean setFlag(int menu, int entry, int field, int value) {
		int[] o = gui(menu, entry);
		boolean done = o[field] == value;
		// Field 3 stays 1 while the awaited value is missing and drops to 0 once it matches.
		o[3] = done ? 0 : 1;
		return done;
	}

	static void configureSlot(int slot, boolean on, boolean secondary) {
		flags[slot] = on;
		secondaryFlags[slot] = secondary;
	}

	static void setSecondaryFlag(int slot, boolean on) {
		secondaryFlags[slot] = on;
	}

	static void clearSlotFlags() {
		for (int i = 0; i < flags.length; i++)
			flags[i] = false;
	}

	// Ends the flashing of HUD entries after half a second.
	static void tickObjects() {
		for (int i = 0; i < hudEntries.length; i += 2) {
			int[] o = gui(4, hudEntries[i]);
			// Flash time builds up from frameTime. After 500 ms the flash and its timer both
			// reset.
			if (o[8] == 1 && (o[14] += frameTime) > 500) {
				o[8] = 0;
				o[14] = 0;
			}
		}
	}

	static void releaseKeys() {
		heldKeys = 0;
	}

	// ---- stats and items ----

	static void addStat(int stat, int value) {
		stats[stat] += value;
	}

	static boolean trySpend(int stat, int value) {
		if (stats[stat] < value)
			return false;
		stats[stat] -= value;
		return true;
	}

	static void adjustCount(int item, int delta) {
		inventory[item] += delta;
	}

	// The row of a table whose first column holds the id, or -1.
	private static int rowOf(short[][] t, int id) {
		for (int i = 0; i < t.length; i++)
			if (t[i][0] == id)
				return i;
		return -1;
	}

	static short lookupItem(int id) {
		return (short) rowOf(itemData, id);
	}

	static short indexOfRecord(int id) {
		return lookupItem(id);
	}

	static int toItemIndex(int id) {
		return lookupItem(id);
	}

	// The slot of table holding an active bonus item of that kind, or -1.
	static int findOpenSlotFor(int kind) {
		for (int i = 0; i < table.length; i++)
			if (table[i][0] >= 0 && itemData[table[i][0]][3] == kind)
				return i;
		return -1;
	}

	static int findTypeIndex(int id) {
		return rowOf(unitTypes, id);
	}

	static int slotIndexOf(int script) {
		return rowOf(slotTable, script);
	}

	static int rowIndexOf(int type) {
		return rowOf(typeTable, type);
	}

	private static String unitName(Actor a) {
		if (a.kind == 62)
			return getText(typeTable[rowIndexOf(a.attributes[12])][1]);
		return a.getSlot(1) >= 0 ? getText(unitTypes[a.getSlot(1)][1]) : "";
	}

	// Drops count actors of item at a world point (8.8), each worth amount.
	static void spawnItem(int item, int amount, int count, int x, int y) {
		for (int i = 0; i < count; i++) {
			Actor a = Actor.create(new int[] {21, -1, x >> 8, y >> 8, 0, item, amount, 0});
			a.activate();
			a.actorRef.setSprite(sprites[20]);
			a.spriteSlot = 20;
			a.spriteIndex = itemData[item][1];
			a.setState(32);
		}
	}

	// ---- building records: 0 id, 1-2 tile, 3 item, 4 event, 5 timer ms, 6 type, 7 state, 8 flags, 9 previous, 10 level ----

	static void registerBuilding(int id, int tx, int ty, int type, int level, int state, int drawFlags) {
		short[] t = typeTable[rowIndexOf(type)];
		int[] r = records[recordCounter++];
		r[0] = id;
		r[1] = tx;
		r[2] = ty;
		r[3] = t[9];
		r[4] = t[10];
		// The type's column 7 is in seconds, and the record keeps it in ms so idle can subtract
		// frameTime.
		r[5] = t[7] * 1000;
		r[6] = type;
		r[7] = state;
		r[8] = drawFlags;
		r[9] = state;
		r[10] = level;
	}

	static int getField(int record, int field) {
		return records[record][field];
	}

	static void setField(int record, int field, int value) {
		records[record][field] = value;
	}

	static int getRecordWidth(int record) {
		return typeTable[rowIndexOf(records[record][6])][5];
	}

	static int getRecordHeight(int record) {
		return typeTable[rowIndexOf(records[record][6])][6];
	}

	// Production time and construction time in seconds, and the yield of a collect.
	static int getStatBonusA(int record) {
		return typeTable[rowIndexOf(records[record][6])][7];
	}

	static int getStatBonusB(int record) {
		return typeTable[rowIndexOf(records[record][6])][8];
	}

	static int getRecordKind(int record) {
		// Type column 11 scaled by level + 1. A value of 5 at level 2 gives 15.
		return typeTable[rowIndexOf(records[record][6])][11] * (1 + records[record][10]);
	}

	static int getRemainingTime(int record) {
		// Rounds up to whole seconds. 1 ms and 1000 ms show 1, and 1001 ms shows 2.
		return (records[record][5] + 999) / 1000;
	}

	static int findIdSlot(int id) {
		for (int i = 0; i < idMap.length; i++)
			if (idMap[i][0] == id)
				return i;
		return -1;
	}

	static int findFreeIdSlot() {
		// Id 0 marks a free idMap slot.
		return findIdSlot(0);
	}

	// Copies the live actors' states into the records and idMap before a save.
	static void updateActors() {
		for (int l = 0; l < 5; l++)
			for (Actor a = Actor.listHeads[l]; a != null; a = a.next) {
				if (a.kind == 62 && a.attributes[19] >= 0)
					records[a.attributes[19]][7] = a.state;
				else if (a.kind == 63 && findIdSlot(a.actorId) >= 0)
					idMap[findIdSlot(a.actorId)][1] = a.state;
			}
	}

	// ---- battle units ----

	static Actor createDefender(int script) {
		return createUnit(script, 71);
	}

	static Actor createAttacker(int script) {
		return createUnit(script, 30);
	}

	// A fighting unit of the type whose script this is; it leaves the map when released.
	private static Actor createUnit(int script, int id) {
		short[] t = unitTypes[slotIndexOf(script)];
		int[] args = new int[25];
		args[0] = 64;
		// Units get a negative id (-30 or -71).
		args[1] = -id;
		args[5] = t[2];
		args[7] = t[8];
		args[8] = 1;
		args[9] = 1;
		args[12] = t[0];
		args[15] = t[3];
		args[16] = t[4];
		args[17] = t[6];
		args[18] = t[7];
		Actor a = new Actor();
		a.init(args);
		a.activate();
		a.scriptLinked = true;
		return a;
	}

	// ---- doors ----

	static void addEffect(Actor target, Actor door, int offset) {
		if (doorCount == doors.length)
			return;
		doors[doorCount] = door;
		// Doors line up 12 px below the target. With offset 20, the first sits 20 px left of it,
		// then 0, 20 and 40 px.
		door.setPosition(target.worldX + shiftLeft8((doorCount - 1) * offset), target.worldY + shiftLeft8(12), true);
		doorCount++;
		if (findTaskForDoor(door.actorRef.animation >> 1) >= 0)
			door.highlighted = true;
		// Each added door restarts the 30 s choice; idle ends the choice when it runs out.
		resetCountdown();
	}

	static int indexOfDoor(Actor door) {
		for (int i = 0; i < doorCount; i++)
			if (doors[i] == door)
				return i;
		return -1;
	}

	static void resetCountdown() {
		timeLeft = 30000;
	}

	// Ends the door choice: the doors go and the script's wait on (0, 39) passes.
	static void requestReset() {
		for (int i = 0; i < doorCount; i++) {
			// The hover is cleared first so it never refers to a door returned to the pool.
			if (hoveredActor == doors[i])
				hoveredActor = null;
			doors[i].unlink();
			Actor.releasePool(doors[i]);
			doors[i] = null;
		}
		doorCount = 0;
		timeLeft = 0;
		gui(0, 39)[4] = 1;
	}

	static boolean isAllDone() {
		return actionPanel == null || actionPanel.isDone();
	}

	static boolean isFreeOnScreen(Actor a) {
		return a.owner == null && a.isOnScreen();
	}

	static boolean isFading() {
		return fade > 0;
	}

	static void fadeToBlack() {
		fade = 255;
		stopSoundSafe();
	}

	static void resetDirty() {
		dirty4 = false;
		dirtyFlag = false;
	}

	// ---- scripts: effects, areas, exclusions ----

	static void spawnEffect(int sprite, int anim, int actorId) {
		Actor at = Actor.findById(actorId, 0);
		if (at == null)
			return;
		Actor e = Actor.obtainFromPool();
		e.kind = 27;
		e.actorRef.setSprite(sprites[sprite]);
		e.actorRef.setAnimation(anim, 1);
		e.setPosition(at.worldX, at.worldY, true);
		Actor.link(e, 0);
	}

	// Centres the camera on the zone (kind 55) of that id.
	static void loadArea(int area) {
		// A zone's centre is the average of its four corners.
		for (Actor z = Actor.listHeads[4]; z != null; z = z.next)
			if (z.attributes[5] == area)
				centerOn((z.attributes[6] + z.attributes[8] + z.attributes[10] + z.attributes[12]) / 4,
						(z.attributes[7] + z.attributes[9] + z.attributes[11] + z.attributes[13]) / 4);
	}

	// A circle (world x, y, radius) where nothing can be picked while exclusion mode is on.
	static void addExclusion(int x, int y, int radius) {
		// Room for 8 circles of 3 ints each; further ones are ignored.
		if (exclusionCount + 3 <= exclusions.length) {
			exclusions[exclusionCount++] = x;
			exclusions[exclusionCount++] = y;
			exclusions[exclusionCount++] = radius;
		}
	}

	static void enableExclusionMode() {
		exclusionMode = true;
	}

	static void disableExclusionMode() {
		exclusionMode = false;
		exclusionCount = 0;
	}

	private static boolean isExcluded(int x, int y) {
		for (int i = 0; exclusionMode && i < exclusionCount; i += 3) {
			int dx = x - exclusions[i];
			int dy = y - exclusions[i + 1];
			// Squared distances avoid a root. Radius 10 still covers dx 6, dy 8, since 100 <= 100.
			if (dx * dx + dy * dy <= exclusions[i + 2] * exclusions[i + 2])
				return true;
		}
		return false;
	}

	static void markStart(int id) {
		// Only the low 32 bits of the clock are kept. The difference is still right for spans
		// under about 24 days.
		timings[id] = (int) System.currentTimeMillis();
	}

	static void markEnd(int id) {
		timings[id] = (int) System.currentTimeMillis() - timings[id];
	}

	// ---- tutorial tasks ----

	static void setActionEntry(int type, int target, int locks, int highlight, int message, int priority, int hideCollect, int hideStatus) {
		// At most 8 tasks; further ones are ignored.
		if (taskCount == actionQueue.length)
			return;
		int[] t = actionQueue[taskCount++];
		t[0] = type;
		t[1] = target;
		t[2] = message;
		t[3] = priority;
		t[4] = 0;
		t[5] = highlight;
		// Bits 0 to 3 of locks set the four tutorial locks; 5 sets locks 0 and 2 and clears 1 and
		// 3.
		for (int i = 0; i < 4; i++)
			tutorialLocks[i] = (locks >> i & 1) != 0;
		hideCollectIcon = hideCollect != 0;
		hideStatusIcons = hideStatus != 0;
		Actor a = Actor.findById(target, 0);
		if (a != null && highlight != 0)
			a.highlighted = true;
		if (message > 0)
			queueMessage(message, 0, 0, false);
	}

	static boolean isTutorial() {
		for (int i = 0; i < taskCount; i++)
			if (actionQueue[i][4] == 0)
				return true;
		return false;
	}

	private static int findTask(int type, int target) {
		for (int i = 0; i < taskCount; i++)
			if (actionQueue[i][4] == 0 && (type < 0 ? actionQueue[i][5] != 0 : actionQueue[i][0] == type) && actionQueue[i][1] == target)
				return i;
		return -1;
	}

	static int findTaskForActor(int id) {
		return findTask(0, id);
	}

	static int findByType1(int id) {
		return findTask(1, id);
	}

	static int findSecondaryTask(int id) {
		return findTask(2, id);
	}

	static int findTaskForDoor(int door) {
		return findTask(3, door);
	}

	static int findHighlightTask(int id) {
		return findTask(-1, id);
	}

	// ---- sound ----

	static void playSound(int id) {
		// With mono sound, a new sound cuts the one playing.
		if (monoSound)
			stopSoundSafe();
		try {
			InputStream in = GameScreen.class.getResourceAsStream("/sound/" + id + ".wav");
			// A sound with no resource is skipped silently.
			if (in == null)
				return;
			player = Manager.createPlayer(in, "audio/x-wav");
			player.addPlayerListener(instance);
			player.start();
		} catch (Throwable e) {
			player = null;
		}
	}

	static void stopSoundSafe() {
		try {
			if (player != null)
				player.close();
		} catch (Throwable e) {
			reportError();
		}
		player = null;
	}

	// A sound that has ended is closed: without mono sound the next one takes its place.
	public void playerUpdate(Player p, String event, Object data) {
		if (END_OF_MEDIA.equals(event))
			p.close();
	}

	// ---- save: a record store with stats, records, idMap, inventory, bonuses, camera and the party ----

	static void saveCurrentSlot() {
		// Layout: a version byte (1), the stats, then recordCounter, camX and camY, then the
		// records in use, idMap, table rows and inventory. The party goes at PARTY_AT, 100 bytes
		// per slot. Empty slots leave their block zeroed.
		byte[] b = new byte[PARTY_AT + playerSlots.length * 100];
		int p = 0;
		b[p++] = 1;
		p = putInts(b, p, stats);
		p = putInts(b, p, new int[] {recordCounter, camX, camY});
		for (int r = 0; r < recordCounter; r++)
			p = putInts(b, p, records[r]);
		for (int i = 0; i < idMap.length; i++)
			p = putInts(b, p, idMap[i]);
		for (int i = 0; i < table.length; i++)
			p = putInts(b, p, table[i]);
		// Inventory counts are saved as 16 bits each, 2 bytes a slot. A count outside the short
		// range does not survive a save and load.
		putShorts(b, p, inventory);
		for (int i = 0; i < playerSlots.length; i++)
			if (playerSlots[i] != null)
				playerSlots[i].writeAttributes(b, PARTY_AT + i * 100);
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("GloftGATP", true);
			// The store holds a single record. Record id 1 is the first one added, so later saves
			// overwrite it in place.
			if (rs.getNumRecords() == 0)
				rs.addRecord(b, 0, b.length);
			else
				rs.setRecord(1, b, 0, b.length);
		} catch (Exception e) {
			reportError();
		}
		closeStore(rs);
	}

	// Closes the record store, also after a failed read or write.
	private static void closeStore(RecordStore rs) {
		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception e) {
			reportError();
		}
	}

	// Restores the save into the game state; returns it, or null when there is none.
	private static byte[] loadSave() {
		byte[] b;
		RecordStore rs = null;
		try {
			// Opening with create set means a first run gets an empty store and reads no record,
			// not an exception.
			rs = RecordStore.openRecordStore("GloftGATP", true);
			b = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
		} catch (Exception e) {
			b = null;
		}
		closeStore(rs);
		// A missing record or any first byte other than 1 counts as no save, and the game starts
		// new with the opening script.
		if (b == null || b[0] != 1)
			return null;
		int p = 1;
		p = getInts(b, p, stats);
		int[] head = new int[3];
		p = getInts(b, p, head);
		recordCounter = head[0];
		camX = head[1];
		camY = head[2];
		for (int r = 0; r < recordCounter; r++)
			p = getInts(b, p, records[r]);
		for (int i = 0; i < idMap.length; i++)
			p = getInts(b, p, idMap[i]);
		for (int i = 0; i < table.length; i++)
			p = getInts(b, p, table[i]);
		// Inventory is read back as signed shorts, mirroring putShorts.
		for (int i = 0; i < inventory.length; i++, p += 2)
			inventory[i] = readShort(b, p);
		return b;
	}

	private static int putInts(byte[] b, int p, int[] values) {
		// Each int goes out as two little-endian shorts, which is four little-endian bytes.
		// readInt reads the same four bytes back.
		for (int i = 0; i < values.length; i++, p += 4) {
			writeShort((short) values[i], b, p);
			writeShort((short) (values[i] >> 16), b, p + 2);
		}
		return p;
	}

	private static void putShorts(byte[] b, int p, int[] values) {
		for (int i = 0; i < values.length; i++, p += 2)
			writeShort((short) values[i], b, p);
	}

	private static int getInts(byte[] b, int p, int[] values) {
		for (int i = 0; i < values.length; i++, p += 4)
			values[i] = readInt(b, p);
		return p;
	}

	// ---- numbers and bytes (little-endian) ----

	static int shiftLeft8(int v) {
		return v << 8;
	}

	static int shiftLeft5(int v) {
		return v << 5;
	}

	static int highByte(int v) {
		return v >> 8;
	}

	static int absValue(int v) {
		return v < 0 ? -v : v;
	}

	static int atLeastOne(int v) {
		return v < 1 ? 1 : v;
	}

	static int clamp(int v, int min, int max) {
		return v < min ? min : v > max ? max : v;
	}

	static short readShort(byte[] b, int p) {
		// The high byte keeps its sign, so 0xff 0xff reads as -1.
		return (short) (b[p] & 0xff | b[p + 1] << 8);
	}

	static int readInt(byte[] b, int p) {
		return b[p] & 0xff | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff) << 16 | b[p + 3] << 24;
	}

	static void writeShort(short v, byte[] b, int p) {
		b[p] = (byte) v;
		b[p + 1] = (byte) (v >> 8);
	}

	static void clearArray(int[] a) {
		for (int i = 0; i < a.length; i++)
			a[i] = 0;
	}

	static void copyArgs(int[] args, short[] attributes) {
		for (int i = 0; i < attributes.length && i < args.length; i++)
			attributes[i] = (short) args[i];
	}

	static boolean containsRect(int x, int y, int[] r) {
		// Edges count as inside.
		return x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
	}

	static boolean containsRect(int x, int y, int x0, int y0, int x1, int y1) {
		return x >= x0 && x <= x1 && y >= y0 && y <= y1;
	}
}
