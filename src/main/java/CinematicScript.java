/**
 * Runs scripted sequences. load parses a shared table of trees (per-slot command tracks plus a
 * frame length) and nodes (branch records tested against six condition bytes), and initPool makes
 * 32 holders that acquire and release move between a free list and an active list. play,
 * playWithActors or rebind choose a node and bind actors to numbered slots. selectNode enters the
 * first passing branch, and enterNode resolves the tree's slots and takes the first step. tick
 * steps every active holder: a frame advances only when each matched track's commands report done,
 * and at a tree's end the next branch is entered or the holder finishes and returns to the pool.
 */
public final class CinematicScript {

    /*
     * Plays scripted cinematic sequences. Each holder runs one script tree,
     * binds actors to numbered slots and executes the timed track commands.
     */
    public static int lastTextId = -1;

    /**
     * Indexed [tree][track]. Short 0 of a track is the slot whose actor it drives. From index 1 it
     * holds frame records, each laid out as frame number, command count, byte length of the
     * command body, then the body. seekFrame assumes records come in rising frame order when it
     * skips those below the current frame.
     */
    public static short[][][] slotTracks;
    /**
     * Number of trees read by load; sizes slotTracks, trackLengths and slotEntries.
     */
    private static int treeCount;
    /**
     * Per tree, three shorts per entry, and only the first of each triple, a slot number, is read
     * (by entryValue). enterNode resolves these slots in order, and command 57 searches them for
     * slot 71.
     */
    private static short[][] slotEntries;
    /**
     * Frame count per tree: once frame reaches this value, step leaves the tree and either
     * finishes the holder or picks the next branch.
     */
    private static short[] trackLengths;
    /**
     * Byte position of the next read in load. Every readShort advances it by 2, so the buffer must
     * be parsed strictly in file order.
     */
    private static int readPos;
    /**
     * Per node. A branch record at short index o holds its tree index at o, its test slot at o+1,
     * its test value at o+2 and a branch count at o+3, followed by that many byte offsets (halved
     * on use) to further branch records. Record 0 is the root whose branch list selectNode reads.
     */
    private static short[][] nodeData;
    /**
     * Number of nodes read by load; sizes nodeData, excludedIds, nodeFlags and nodeModes.
     */
    private static int nodeCount;

    /**
     * Rows of shorts read at the end of load, each prefixed in the buffer by its length in shorts.
     */
    private static short[][] extraTable;
    /**
     * Per node. A value of 1 makes isFlagged true, which sets GameScreen.autoplay in enterNode and
     * makes slots 21 and 45 use findBestSpot placement.
     */
    private static byte[] nodeFlags;
    /**
     * Per-node byte read by load right after the flag.
     */
    private static byte[] nodeModes;

    /**
     * True only while updateAll tears down every holder; stopActor then leaves each actor's state
     * as it is instead of restoring stateCounter.
     */
    private static boolean iterating;

    /* pool of free holders */
    private static CinematicScript freeHead;
    /* list of active holders */
    public static CinematicScript activeHead;

    /**
     * Next holder in whichever list this holder is on, free or active; a pooled holder sits on one
     * list at a time.
     */
    public CinematicScript nextInList;
    /**
     * Previous holder in the same list. It is null at a list head, which is how release knows to
     * move activeHead.
     */
    private CinematicScript prevInList;
    /**
     * Per node, the slot numbers allowed to stay empty. enterNode does not block on them, and
     * resolveSlot does not create a new actor for slots 6 to 10 or 71 to 75 when they are listed.
     * Null when the node lists none.
     */
    private static short[][] excludedIds;

    /**
     * Main actor of this holder. Slot 1 resolves to it, and slots 11, 21 and 45 are placed from
     * its bounds or position.
     */
    public Actor actor;
    /**
     * Six condition bytes tested by branch records. setNode resets entries 0, 2 and 4. applyChain
     * (kind 52), command 53 and the fight in command 57 (entry 2) write them.
     */
    public byte[] slotValues;
    /**
     * Actors bound to numbered slots 0 to 104. resolveSlot fills them lazily, and they stay cached
     * until clearSlots or releaseSlots.
     */
    public Actor[] slots;
    /**
     * Node index taken from the low 10 bits of the value given to setNode; in direct mode it is a
     * tree index instead.
     */
    private int nodeIndex;
    /**
     * Tree currently playing; selects the row of slotTracks, slotEntries and trackLengths.
     */
    public int treeIndex;
    /**
     * step advances it when a frame completes and seekFrame sets it; only track records whose
     * frame equals it run.
     */
    public int frame;                    /* actual frame to check */
    /**
     * Steps spent on the current frame so far; zero on the first visit. Commands 10 and 67 act
     * only when it is zero, so a frame that repeats while waiting does not replay sounds or spawn
     * more particles.
     */
    private int waitTicks;

    /**
     * Row key read from GameScreen.slotTable by setActor, or -1. It is passed to createAttacker
     * and createDefender for slots 30 and 71 to 75.
     */
    public int actorId;
    /**
     * Sized 32 in the constructor, so it covers trees with up to 32 tracks. step reads the cursors
     * but never moves them; only seekFrame sets them.
     */
    public int[] trackCursors;           /* offset of the next frame check per track */
    /**
     * Short index within nodeData[nodeIndex] of the branch record now playing; 0 means the root
     * record.
     */
    private int nodeOffset;
    /**
     * Set by enterNode when a required slot stays empty. step then runs no tracks and goes
     * straight to the end-of-tree handling.
     */
    private boolean blocked;
    /**
     * Eight ints filled by findBestSpot: left, top, right and bottom of the best rectangle, then
     * its near end point and its far end point. The fight setup in command 57 centres the groups
     * on elements 0 to 3.
     */
    private int[] rect;
    /**
     * True when setNode found bits 10 and 11 clear. The index is then used directly as a tree,
     * exclusions and the node flag are ignored, and the holder finishes at the tree's last frame.
     */
    private boolean directMode;

    /**
     * step does nothing while this is set; command 29 clears it on GameScreen.dialogScript.
     */
    public boolean paused;
    /**
     * step does nothing while this is set; reset clears it.
     */
    public boolean halted;

    /**
     * Set by command 51, which ends runUntilDone's loop; clearSlots clears it.
     */
    private boolean aborted;
    /**
     * Set by advanceTo for its duration. Every frame then counts as done, and commands 66 and 70
     * skip their effects.
     */
    private static boolean fastForward;

    /**
     * Frame queued by command 0, or -1 for none. It is applied at the very end of step, after any
     * frame advance, so the jump wins over the normal increment.
     */
    private int pendingSeek;
    /**
     * Set when a direct-mode tree ends or no follow-on branch passes. updateList then releases the
     * holder, and reset clears the mark.
     */
    private boolean finished;
    /**
     * Raised and cleared within the same end-of-tree block in step.
     */
    private boolean advancing;
    /**
     * Cleared before every command and raised for command 80, so only that command sees it true.
     */
    public static boolean choiceFlag = false;

    /**
     * Centre of rect, projected and shifted left by 8, stored at fight setup.
     */
    public int centerTileX;
    public int centerTileY;
    /**
     * Fight state for command 57: 0 before setup and 1 once both groups are placed. resetGroups
     * sets it back to 0.
     */
    private int phase;
    /**
     * Starting x,y pairs of right-group members in addActor order: entries 2k and 2k+1 belong to
     * member k.
     */
    private static int[] rightCoords = new int[10];
    /**
     * Members added to the left group through addActor.
     */
    private int leftCount;
    /**
     * Left group: actors added from slots 6 to 10, or placed by assignActor.
     */
    public Actor[] leftActors = new Actor[5];

    /**
     * Per left member, {tile x, tile y, value}. storePosition takes the first two from the
     * member's target position; findSlotIndex reads the third and setSlotValue writes it.
     */
    private int[][] leftPositions;
    /**
     * Members added to the right group; addActor stops adding at 5.
     */
    private int rightCount;
    /**
     * Right group: actors from any slot other than 6 to 10 passed to addActor.
     */
    public Actor[] rightActors = new Actor[5];
    /**
     * Same layout as leftPositions, for the right group.
     */
    private int[][] rightPositions;


    /* offsets for finding a free map tile around an actor */
    private static int[] neighbourOffsets = new int[] {
        -1, -1,  1,  0,  0,  1,  0,  2,
         1,  1,  2,  0,  2,  1,  1,  2,
         2,  2,  1, -1,  2, -1,  1, -2,
         2, -2,  0, -2, -1,  0,  2, -1,
        -2
    };

    /**
     * Reads the short at readPos and moves past it. load reads only through this method, so fields
     * are taken in order.
     */
    private static short readShort(byte[] buf) {
        short value = GameScreen.readShort(buf, readPos);
        readPos += 2;
        return value;
    }

    /**
     * Entries are stored as triples, so the count is the array length divided by 3. The argument
     * here is a tree index.
     */
    private static int entryCount(int actorId) { return slotEntries[actorId].length / 3; }

    /**
     * Slot number of entry i, the first short of its triple.
     */
    private static int entryValue(int actorId, int i) { return slotEntries[actorId][i * 3]; }

    /**
     * Node flag test. Direct mode returns false because nodeIndex then names a tree, not a node.
     */
    public final boolean isFlagged() {
        if (directMode) return false;
        return nodeFlags[nodeIndex] == 1;
    }

    /**
     * True when slot appears in the current node's exclusion list. It is always false in direct
     * mode or when the node has no list.
     */
    private boolean isExcluded(int slot) {
        if (directMode) return false;
        int node = nodeIndex;
        if (excludedIds[node] != null) {
            int count = excludedIds[node].length;
            for (int i = 0; i < count; i++) if (excludedIds[node][i] == slot) return true;
        }
        return false;
    }

    /**
     * Parses the whole script buffer into the static tables and must run before any holder plays.
     * Layout: tree count, then per tree an ignored short, slot entry triples, frame length and
     * tracks (each with a byte length). Then comes the node count and, per node, an ignored short,
     * exclusion list, flag, mode and data. The rows of extraTable come last.
     */
    public static void load(byte[] buf) {
        // Restart at the buffer's beginning so a repeated load parses from the start.
        readPos = 0;

        // Build tracks
        treeCount = readShort(buf);
        slotTracks = new short[treeCount][][];
        trackLengths = new short[treeCount];
        slotEntries = new short[treeCount][];

        for (int tree = 0; tree < treeCount; tree++) {
            // A leading short per tree is read only to keep readPos aligned.
            readShort(buf); // skipped
            int count = readShort(buf);
            // Three shorts are stored per slot entry.
            slotEntries[tree] = new short[count * 3];
            for (int b = 0; b < count * 3; b++) {
                slotEntries[tree][b] = readShort(buf);
            }
            // Frame length of this tree, compared against frame in step.
            trackLengths[tree] = readShort(buf);
            int tracks = readShort(buf);
            slotTracks[tree] = new short[tracks][];
            for (int t = 0; t < tracks; t++) {
                // The stored size is in bytes; halving it gives the number of shorts.
                int size = readShort(buf)/2;
                slotTracks[tree][t] = new short[size];
                for (int s = 0; s < size; s++) {
                    slotTracks[tree][t][s] = readShort(buf);
                }
            }
        }

        // Build nodes
        nodeCount = readShort(buf);
        nodeData = new short[nodeCount][];
        excludedIds = new short[nodeCount][];
        nodeFlags = new byte[nodeCount];
        nodeModes = new byte[nodeCount];

        for (int j = 0; j < nodeCount; j++) {
            // Ignored per-node short, read to stay aligned.
            readShort(buf); // skipped
            int count = readShort(buf);
            // A count of zero leaves excludedIds[j] null, which isExcluded treats as no
            // exclusions.
            if (count > 0) {
                excludedIds[j] = new short[count];
                for (int n = 0; n < count; n++) {
                    excludedIds[j][n] = readShort(buf);
                }
            }

            // Flag and mode are each stored as a full short and narrowed to a byte.
            nodeFlags[j] = (byte)readShort(buf);
            nodeModes[j] = (byte)readShort(buf);
            
            int nodeSize = readShort(buf);
            nodeData[j] = new short[nodeSize];
            // nodeSize entries are allocated, but only the first nodeSize >> 1 are read from the
            // buffer; the rest stay zero.
            int loops = nodeSize >> 1;
            for (int g = 0; g < loops; g++) {
                nodeData[j][g] = readShort(buf);
            }
        }

        // Row count of extraTable, followed by each row's length in shorts and its data.
        int transDataSize = readShort(buf);
        extraTable = new short[transDataSize][];
        for (int m = 0; m < transDataSize; m++) {
            int s = readShort(buf);
            extraTable[m] = new short[s];
            for (int n = 0; n < s; n++) {
                extraTable[m][n] = readShort(buf);
            }
        }
    }

    /**
     * Stops every active holder's actors and returns each holder to the free list. next is saved
     * first because release rewrites nextInList when it pushes the holder onto the free list.
     */
    public static void updateAll() {
        // While this is set, stopActor skips restoring saved actor states.
        iterating = true;
        CinematicScript next;
        for (CinematicScript s = activeHead; s != null; s = next) {
            next = s.nextInList;
            s.releaseSlots();
            release(s);
        }
        iterating = false;
    }

    /**
     * Number of tracks in the tree now playing.
     */
    private int trackCount() {
        return slotTracks[treeIndex].length;
    }

    private short[] getTrack(int track) {
        return slotTracks[treeIndex][track];
    }

    /**
     * Builds the 32 pooled holders by pushing each onto the free-list head; the active list starts
     * empty. Calling it again discards any existing holders.
     */
    public static void initPool() {
        freeHead = null;
        activeHead = null;
        for (int i = 0; i < 32; i++) {
            CinematicScript s = new CinematicScript();
            if (freeHead == null) {
                freeHead = s;
            } else {
                freeHead.prevInList = s;
                s.nextInList = freeHead;
                freeHead = s;
            }
        }
    }

    /**
     * Clears the end and halt marks so a finished holder can step again. It does not rewind frames
     * or rebind slots.
     */
    public final void reset() {
        finished = false;
        halted = false;
    }

    /**
     * Moves the free-list head to the head of the active list and returns it. A free holder must
     * remain, because with all 32 active freeHead is null here.
     */
    public static CinematicScript acquire() {
        CinematicScript s = freeHead;
        // Pops the free head; the new head loses its back link.
        if ((freeHead = freeHead.nextInList) != null) {
            freeHead.prevInList = null;
        }
        // The first active holder becomes the whole list.
        if (activeHead == null) {
            activeHead = s;
            s.prevInList = null;
            activeHead.nextInList = null;
            return s;
        }

        s.nextInList = activeHead;
        activeHead.prevInList = s;
        s.prevInList = null;
        activeHead = s;
        return s;
    }

    /**
     * Unlinks s from the active list, patching activeHead when s was first, and pushes it onto the
     * free list. It does not release s's slots, so callers call releaseSlots first.
     */
    private static void release(CinematicScript s) {
        if (s.prevInList != null) {
            s.prevInList.nextInList = s.nextInList;
        } else {
            activeHead = s.nextInList;
        }
        if (s.nextInList != null) {
            s.nextInList.prevInList = s.prevInList;
        }

        if (freeHead == null) {
            freeHead = s;
            s.nextInList = null;
            s.prevInList = null;
            return;
        }

        s.nextInList = freeHead;
        freeHead.prevInList = s;
        s.prevInList = null;
        freeHead = s;
    }

    /**
     * Sets the main actor and derives actorId. When getSlot(2) is non-negative the slot comes from
     * getSlot(4), otherwise from getSlot(1); a negative slot gives -1. The actor must not be null.
     */
    public final void setActor(Actor a) {
        actor = a;
        int highSlot = actor.getSlot(2);
        int slot = actor.getSlot(1);
        if (highSlot >= 0) {
            slot = actor.getSlot(4);
        }
        if (slot >= 0) this.actorId = GameScreen.slotTable[slot][0];
        else this.actorId = -1;
    }

    public final Actor getActor() {
        return actor;
    }

    /**
     * Each holder owns 105 slots, 6 condition bytes and 32 track cursors, and starts with no
     * pending jump and fight phase 0.
     */
    public CinematicScript() {
        rect = new int[8];
        pendingSeek = -1;
        phase = 0;
        slotValues = new byte[6];
        slots = new Actor[105];
        trackCursors = new int[32];
    }

    /**
     * True when condition byte slot equals value; slot must be 0 to 5.
     */
    private boolean checkSlot(int slot, int value) {
        return slotValues[slot] == value;
    }

    /**
     * Sets frame and rescans every track from its first record to the first one whose frame is not
     * below the target. Example: a record at index 1 with frame 0, 1 command and a 4-byte body,
     * then a record at index 6 with frame 5. seekFrame(5) reads 0 < 5, moves 1 + 2 + 4/2 + 1 = 6,
     * and stops there. A cursor past the end means the track has nothing left.
     */
    private void seekFrame(int frame) {
        this.frame = frame;
        // A new frame starts with no steps spent on it.
        waitTicks = 0;

        for (int track = 0; track < trackCount(); track++) {
            trackCursors[track] = 0;
        }

        for (int track = 0; track < trackCount(); track++) {
            short[] data = getTrack(track);
            int offset = trackCursors[track];

            // Index 0 holds the track's slot, so scanning starts at the first record.
            if (offset == 0) offset = 1;

            while (offset < data.length
                    && data[offset] < this.frame) {
                offset += 2;
                // data[offset] is now the body length in bytes. Adding half of it and then one
                // skips the body and lands on the next record's frame.
                offset += data[offset] >> 1;
                offset++;

                if (offset >= data.length) {
                    break;
                }
            }
            trackCursors[track] = offset;
        }
    }

    /**
     * Starts the tree given by the argument; callers pass a tree index. Each slot the tree lists
     * is resolved, and an empty slot that is neither excluded nor 0 sets blocked. Filled slots are
     * claimed by this holder and their current state is saved in stateCounter for stopActor to
     * restore. Unless they are kind 62, they are reset to state 0. The first step then runs
     * straight away.
     */
    private void enterNode(int nodeIndex) {
        // Cursors are reset to frame 0 before slots are bound, so the step at the end runs frame
        // 0.
        seekFrame(0);
        int slot = nodeIndex;
        int size = entryCount(slot);

        blocked = false;
        for (int i = 0; i < size; i++) {
            int value = entryValue(slot, i);
            // Only an actor created by this resolve gets active set below; one already in the slot
            // keeps its own active state.
            boolean created = slots[value] == null;
            resolveSlot(slot, value);

            // An excluded slot that stays empty is simply skipped.
            if (slots[value] == null && isExcluded(value)) {
                continue;
            } else if (slots[value] == null && value != 0) {
                blocked = true;
            } else if (value != 0) {
                // Actors of kinds 64, 61 and 20 are made solid when bound.
                switch (slots[value].kind) {
                    case 64:
                    case 61:
                    case 20:
                        slots[value].solid = true;
                        break;
                }
                if (created) slots[value].active = true;
            }
            if (slots[value] != null) {
                slots[value].owner = this;
                slots[value].stateCounter = slots[value].state;

                if (slots[value].kind != 62) slots[value].setState(0);
            }
        }

        // The node flag is published before the first step.
        GameScreen.autoplay = isFlagged();
        step();
    }

    /**
     * Enters the tree named by the first short of the chosen branch record and remembers it in
     * treeIndex.
     */
    private void loadNode() {
        GameScreen.clearArray(trackCursors);
        this.enterNode(this.treeIndex = nodeData[this.nodeIndex][this.nodeOffset]);
    }

    /**
     * Returns the actor for slot, building it on first use and caching it in slots[slot]. Many
     * slots are placed relative to others and resolve those first; for example, 7 to 10 need 6, 6
     * needs 11, and 11 needs 28 and 21. Slots not handled below, or whose source is missing, end
     * up null. New pool actors get kind 22 when a sprite is set on them and kind 24 when only a
     * position is set.
     */
    private Actor resolveSlot(int nodeIndex, int slot) {
        // Cached actors are returned unchanged, so a filled slot is not rebuilt until the slots
        // are cleared.
        if (slots[slot] != null) return slots[slot];
        Actor out = null;
        switch (slot) {
            case 1:
                // Slot 1 is the main actor; with no actor it stays null.
                if (actor != null) {
                    out = actor;
                    actor.owner = this;
                }
                break;
            case 6: {
                // Slot 6 is placed on slot 11's position.
                resolveSlot(nodeIndex, 11);
                Actor leader = slots[11];
                // An existing first party member is taken over from any other holder. Otherwise,
                // unless slot 6 is excluded, a pool actor with sprite 41 is made.
                out = GameScreen.playerSlots[0];
                if (out != null) {
                    // Returns without caching, so the slot stays empty and a later resolve tries
                    // again.
                    if (GameScreen.actionPanel != null && out.owner == GameScreen.actionPanel) {
                        // the party leader is busy in the action panel
                        return null;
                    }

                    removeActor(out);
                    // scriptLinked records whether the actor was already in a list when taken, and
                    // stopActor later unlinks it only in that case.
                    out.scriptLinked = out.listIndex != 0;
                    out.setPosition(leader.worldX, leader.worldY, true);
                    Actor.link(out, 0);
                } else if (!this.isExcluded(slot)) {
                    out = Actor.obtainFromPool();
                    out.kind = 22;
                    out.actorRef.setSprite(GameScreen.sprites[41]);
                    out.actorRef.setAnimation(0, -1);
                    out.frame = 0;
                    out.setPosition(leader.worldX, leader.worldY, true);
                    Actor.link(out, 0);
                }

                break;
            }
            case 7:
            case 8:
            case 9:
            case 10:
            {
                resolveSlot(nodeIndex, 6);
                Actor leader = slots[6];
                // Slots 7 to 10 take party members 1 to 4 (slot - 6), all placed on slot 6.
                out = GameScreen.playerSlots[slot - 6];
                if (out != null) {
                    if (GameScreen.actionPanel != null && out.owner == GameScreen.actionPanel) {
                        return null;
                    }

                    removeActor(out);
                    out.scriptLinked = out.listIndex != 0;
                    out.setPosition(leader.worldX, leader.worldY, true);
                    Actor.link(out, 0);
                    // A taken member without a sprite holder or sprite gets sprite 41, like a
                    // newly made one.
                    if (out.actorRef == null) out.actorRef = new SoundManager();
                    if (out.actorRef.sprite == null) {
                        out.actorRef.setSprite(GameScreen.sprites[41]);
                        out.actorRef.setAnimation(0, -1);
                        out.frame = 0;
                        out.setPosition(leader.worldX, leader.worldY, true);
                    }
                } else if (!this.isExcluded(slot)) {
                    out = Actor.obtainFromPool();
                    out.kind = 22;
                    out.actorRef.setSprite(GameScreen.sprites[41]);
                    out.actorRef.setAnimation(0, -1);
                    out.frame = 0;
                    out.setPosition(leader.worldX, leader.worldY, true);
                    Actor.link(out, 0);
                }

                break;
            }
            case 11: {
                // Slot 11 needs slot 21 to exist, but its position comes from the main actor's
                // bounds, not from slot 21.
                resolveSlot(nodeIndex, 28);
                Actor display = slots[28];
                resolveSlot(nodeIndex, 21);
                if (slots[21] != null) {
                    short l = actor.bounds[0];
                    short t = actor.bounds[1];
                    short r = actor.bounds[2];
                    int[] center;
                    // When the left and right bounds are equal, the horizontal middle and the
                    // bottom of getBounds are used. Otherwise the middle of the stored bounds is
                    // projected, offset by one on each axis.
                    if (l == r) {
                        center = new int[2];
                        actor.getBounds(GameScreen.bounds, false);
                        center[0] = GameScreen.bounds[0] + GameScreen.bounds[2] >> 1;
                        center[1] = GameScreen.bounds[3];
                    } else {
                        center = new int[2];
                        int cx = l + r >> 1;
                        GameScreen.projectOffset(cx + 1, t + 1, center);
                    }

                    // center is scaled up by 8 bits so pixelToTile can snap it to its tile.
                    int[] anchor = pixelToTile(center[0] << 8, center[1] << 8);
                    if (anchor != null) {
                        out = Actor.obtainFromPool();
                        out.kind = 24;
                        // When the hovered actor is of kind 64, the point is shifted by 5 on each
                        // axis.
                        if (GameScreen.hoveredActor != null && GameScreen.hoveredActor.kind == 64) {
                            out.setPosition(anchor[0] + 5, anchor[1] + 5, false);
                        } else {
                            out.setPosition(anchor[0], anchor[1], false);
                        }
                    }
                }
                break;
            }
            case 17:
            case 18:
            case 19:
            case 20: {
                // Slots 17 to 20 are placed around slot 16.
                resolveSlot(nodeIndex, 16);
                Actor target = slots[16];
                if (target != null) {
                    Actor source = actor;
                    int[] tile = new int[2];
                    int[] pos;
                    GameScreen.toTile(GameScreen.highByte(target.worldX), GameScreen.highByte(target.worldY), tile);
                    // neighbourOffsets is read as (x, y) pairs; its 33 entries give 16 pairs.
                    int count = neighbourOffsets.length >> 1;
                    int i = 0;
                    while (true) {
                        if (i >= count) {
                            // no free tile around the target: stay on it
                            tile[0] = GameScreen.highByte(target.worldX);
                            tile[1] = GameScreen.highByte(target.worldY);
                            pos = tile;
                            break;
                        }
                        // The x offset is negated when the main actor is to the right of slot 16,
                        // so the first pair lands on the actor's side. Example: pair (-1, -1) with
                        // the actor to the right gives (tile x + 1, tile y - 1).
                        int x0 = tile[0] + (source.worldX > target.worldX ? -1 : 1) * neighbourOffsets[i << 1];
                        int y0 = tile[1] + neighbourOffsets[(i << 1) + 1];
                        if (!GameScreen.isBlocked(x0, y0)) {
                            boolean found = true;
                            // A tile already used by slot 17, 18 or 19 is rejected, so the group
                            // does not stack on one tile.
                            for (int j = 17; j < 20; j++) {
                                if (this.slots[j] != null) {
                                    GameScreen.toTile(GameScreen.highByte(this.slots[j].worldX), GameScreen.highByte(this.slots[j].worldY), GameScreen.bounds);
                                    if (GameScreen.bounds[0] == x0 && GameScreen.bounds[1] == y0) {
                                        found = false;
                                    }
                                }
                            }
                            if (found) {
                                GameScreen.projectOffset(x0, y0, tile);
                                pos = tile;
                                break;
                            }
                        }
                        i++;
                    }
                    out = Actor.obtainFromPool();
                    out.kind = 24;
                    out.setPosition(pos[0], pos[1], false);
                }
                break;
            }
            case 16: {
                // Slot 16 is offset by 16 and 8 from the high bytes of slot 21's coordinates.
                resolveSlot(nodeIndex, 21);
                Actor leader = slots[21];
                if (leader != null) {
                    int[] pos = new int[2];
                    pos[0] = GameScreen.highByte(leader.worldX) + 16;
                    pos[1] = GameScreen.highByte(leader.worldY) + 8;
                    out = Actor.obtainFromPool();
                    out.kind = 24;
                    out.setPosition(pos[0], pos[1], false);
                }
                break;
            }
            case 21:
            case 45: {
                if (actor != null) {
                    int[] spot;
                    // Flagged nodes place slots 21 and 45 at the far end of the most open
                    // rectangle near the actor: 6 by 10, or 3 by 3 for slot 45. For kind 61 the
                    // search is centred on slot 104, and a missing slot 104 leaves this slot
                    // empty.
                    if (isFlagged()) {
                        int width = 6;
                        int height = 10;
                        if (45 == slot) {
                            width = 3;
                            height = 3;
                        }
                        int[] area;
                        if (actor.kind == 61) {
                            Actor target = this.resolveSlot(nodeIndex, 104);
                            if (target == null) break;

                            area = findBestSpot(target, width, height);
                        } else {
                            area = findBestSpot(actor, width, height);
                        }
                        spot = new int[2];
                        // Elements 6 and 7 of rect hold the far end point of the chosen rectangle.
                        spot[0] = area[6];
                        spot[1] = area[7];
                        GameScreen.projectOffset(spot[0], spot[1], spot);
                    } else {
                        short l = actor.bounds[0];
                        short t = actor.bounds[1];
                        short r = actor.bounds[2];
                        // Unflagged nodes use the actor's own position when its bounds have no
                        // width, else the projected top middle of its bounds.
                        if (l == r) {
                            spot = new int[2];
                            spot[0] = GameScreen.highByte(actor.worldX);
                            spot[1] = GameScreen.highByte(actor.worldY);
                        } else {
                            int cx = l + r >> 1;
                            spot = new int[2];
                            GameScreen.projectOffset(cx, t, spot);
                        }
                    }
                    out = Actor.obtainFromPool();
                    out.kind = 24;
                    out.setPosition(spot[0], spot[1], false);
                }
                break;
            }
            case 26: {
                // Slot 26 only makes sure slot 27 is resolved; it stays null itself.
                resolveSlot(nodeIndex, 27);

                if (slots[27] != null) {
                }
                break;
            }
            case 27: {
                // Slot 27 goes to the end of the longest open run from slot 28's tile in one of
                // four directions.
                resolveSlot(nodeIndex, 28);

                Actor display = slots[28];
                if (display != null) {
                    if (display != null) {
                        int x = display.worldX;
                        int y = display.worldY;
                        int tx = GameScreen.highByte(x);
                        int ty = GameScreen.highByte(y);
                        int[] anchor = new int[2];
                        GameScreen.toTile(tx, ty, anchor);
                        int nearest = -1;
                        int pick = -1;
                        // find the direction with the longest free run of tiles
                        for (int dir = 0; dir < 4; dir++) {
                            // Direction 0 keeps the defaults, stepping +x; directions 1, 2 and 3
                            // step -x, +y and -y.
                            int dx = 1;
                            int dy = 0;
                            switch (dir) {
                                case 1:
                                    dx = -1;
                                    dy = 0;
                                    break;
                                case 2:
                                    dx = 0;
                                    dy = 1;
                                    break;
                                case 3:
                                    dx = 0;
                                    dy = -1;
                                    break;
                                default:
                                    break;
                            }
                            if (dir == 2) BaseCanvas.flush();
                            for (int i = 0; i < 16; i++) {
                                int x0 = anchor[0] + i * dx;
                                int y0 = anchor[1] + i * dy;
                                // A run ends at the first tile whose value is not 1 or 13, or at
                                // the 16th tile, and its length is i - 1. Example: stopping at i =
                                // 4 gives 3, which beats a run of 2 in an earlier direction. On
                                // ties the earlier direction stays, and a direction stopped at the
                                // anchor tile itself (i = 0) never wins.
                                if (i == 15 || (GameScreen.getTileAt(x0, y0) != 1 && GameScreen.getTileAt(x0, y0) != 13)
                                        || GameScreen.getTileAt(x0, y0) == -1) {
                                    if (i - 1 > nearest) {
                                        nearest = i - 1;
                                        pick = dir;
                                    }
                                    break;
                                }
                            }
                        }
                        int[] result = null;
                        // pick stays -1 when every direction stopped at the anchor tile, which
                        // leaves the result null and the slot empty.
                        switch (pick) {
                            case 0:
                                GameScreen.projectOffset(anchor[0] + nearest, anchor[1], anchor);
                                result = anchor;
                                break;
                            case 1:
                                GameScreen.projectOffset(anchor[0] - nearest, anchor[1], anchor);
                                result = anchor;
                                break;
                            case 2:
                                GameScreen.projectOffset(anchor[0], anchor[1] + nearest, anchor);
                                result = anchor;
                                break;
                            case 3:
                                GameScreen.projectOffset(anchor[0], anchor[1] - nearest, anchor);
                                result = anchor;
                                break;
                        }

                        int[] pos = result;
                        if (result != null) {
                            out = Actor.obtainFromPool();
                            out.kind = 24;
                            out.setPosition(pos[0], pos[1], false);
                        }
                    }
                }
                break;
            }
            case 29: {
                // Slot 29 copies slot 27's position.
                resolveSlot(nodeIndex, 27);
                Actor display = slots[27];
                if (display != null) {
                    out = Actor.obtainFromPool();
                    out.kind = 24;
                    out.setPosition(display.worldX, display.worldY, true);
                }
                break;
            }
            case 30: {
                // Slot 30 is made by createAttacker with actorId and placed on slot 35.
                resolveSlot(nodeIndex, 35);
                Actor summoner = slots[35];
                out = GameScreen.createAttacker(actorId);
                out.scriptLinked = true;
                out.setPosition(summoner.worldX, summoner.worldY, true);
                Actor.link(out, 0);
                break;
            }
            case 35: {
                // Slot 35 snaps to the tile under slot 48, or under slot 45 when 48 is empty.
                resolveSlot(nodeIndex, 48);
                Actor display = slots[48];
                if (display == null) {
                    resolveSlot(nodeIndex, 45);
                    display = slots[45];
                }
                int[] anchor;
                if (display != null && (anchor = pixelToTile(display.worldX, display.worldY)) != null) {
                    out = Actor.obtainFromPool();
                    out.kind = 24;
                    out.setPosition(anchor[0], anchor[1], false);
                }
                break;
            }
            case 40: {
                // Slot 40 sits on the high bytes of slot 45's coordinates.
                resolveSlot(nodeIndex, 45);
                Actor target = slots[45];
                if (target != null) {
                    int[] pos = new int[2];
                    pos[0] = GameScreen.highByte(target.worldX);
                    pos[1] = GameScreen.highByte(target.worldY);
                    out = Actor.obtainFromPool();
                    out.kind = 24;
                    out.setPosition(pos[0], pos[1], false);
                }
                break;
            }
            case 41:
            case 42:
            case 43:
            case 44: {
                // Slots 41 to 44 start on slot 40 and move to a free tile near it. findFreeSpace
                // avoids the target tiles of slots 40 to 44 and 6.
                resolveSlot(nodeIndex, 40);
                Actor center = slots[40];
                if (center != null) {
                    out = Actor.obtainFromPool();
                    out.kind = 24;
                    /* gather other targets */
                    Actor[] others = new Actor[6];
                    for (int i = 40; i <= 44; i++) others[i - 40] = slots[i];
                    others[5] = slots[6];
                    out.setPosition(center.worldX, center.worldY, true);
                    int[] pos = findFreeSpace(out, others);
                    out.setPosition(pos[0], pos[1], true);
                }
                break;
            }
            case 49: {
                // Slot 49 copies slot 47's position.
                resolveSlot(nodeIndex, 47);
                Actor source = slots[47];
                if (source != null) {
                    out = Actor.obtainFromPool();
                    out.kind = 24;
                    out.setPosition(source.worldX, source.worldY, true);
                }
                break;
            }
            case 51:
            case 52:
            case 53:
            case 54:
            case 55: {
                // Slots 51 to 55 are fresh sprite-43 actors at the origin, with a start frame from
                // BaseCanvas.random(0, 3).
                out = Actor.obtainFromPool();
                out.kind = 22;
                out.actorRef.setSprite(GameScreen.sprites[43]);
                out.actorRef.setAnimation(0, -1);
                out.frame = BaseCanvas.random(0, 3);
                out.setPosition(0, 0, true);
                Actor.link(out, 0);
                break;
            }
            case 71:
            case 72:
            case 73:
            case 74:
            case 75: {
                // Slots 71 to 75 are made by createDefender with actorId on slot 1, unless they
                // are excluded.
                resolveSlot(nodeIndex, 1);
                Actor center = slots[1];
                if (!this.isExcluded(slot)) {
                    out = GameScreen.createDefender(actorId);
                    out.setPosition(center.worldX, center.worldY, true);
                    Actor.link(out, 0);
                }
                break;
            }
            case 76:
            case 77:
            case 78:
            case 79:
            case 80: {
                // Slots 76 to 80 mirror slots 71 to 75 through slot - 5, so 78 reads slot 73.
                // Without that actor they snap to the tile under slot 1.
                int source = slot + 71 - 76;
                this.resolveSlot(nodeIndex, source);
                Actor location = slots[source];
                if (location == null) {
                    resolveSlot(nodeIndex, 1);
                    Actor ally = slots[1];
                    int[] dest;
                    if (ally != null && (dest = pixelToTile(ally.worldX, ally.worldY)) != null) {
                        out = Actor.obtainFromPool();
                        out.kind = 24;
                        out.setPosition(dest[0], dest[1], false);
                    }
                    break;
                }
                out = Actor.obtainFromPool();
                out.kind = 24;
                out.setPosition(location.worldX, location.worldY, true);
                break;
            }
            case 92: {
                // Slot 92 copies slot 91's position. Slot 91 is not built here, so it must already
                // be bound.
                resolveSlot(nodeIndex, 91);
                Actor source = slots[91];
                out = Actor.obtainFromPool();
                out.kind = 24;
                out.setPosition(source.worldX, source.worldY, true);
                break;
            }
            case 95:
            case 96: {
                // Slots 95 and 96 are sprite-41 actors on frame 1 at the origin; slots 97 to 101
                // below use sprite 31 on frame 0.
                out = Actor.obtainFromPool();
                out.kind = 22;
                out.actorRef.setSprite(GameScreen.sprites[41]);
                out.actorRef.setAnimation(0, -1);
                out.frame = 1;
                out.setPosition(0, 0, true);
                Actor.link(out, 0);
                break;
            }
            case 97:
            case 98:
            case 99:
            case 100:
            case 101: {
                out = Actor.obtainFromPool();
                out.kind = 22;
                out.actorRef.setSprite(GameScreen.sprites[31]);
                out.actorRef.setAnimation(0, -1);
                out.frame = 0;
                out.setPosition(0, 0, true);
                Actor.link(out, 0);
                break;
            }
            case 104: {
                // Slot 104 takes the projected top-left of slot 1's stored bounds, reduced to high
                // bytes.
                resolveSlot(nodeIndex, 1);
                Actor source = slots[1];
                if (source != null) {
                    int[] anchor = new int[2];
                    GameScreen.projectOffset(source.bounds[0], source.bounds[1], anchor);
                    int[] pos = new int[2];
                    pos[0] = GameScreen.highByte(anchor[0]);
                    pos[1] = GameScreen.highByte(anchor[1]);
                    out = Actor.obtainFromPool();
                    out.kind = 24;
                    out.setPosition(pos[0], pos[1], false);
                }
                break;
            }
            default:
                break;
        }

        // A null result leaves the slot open, so a later call tries again.
        slots[slot] = out;
        return out;
    }

    /**
     * Snaps world coordinates to the projected anchor of the tile that contains them: the high
     * parts go through toTile and back through projectOffset. It always returns a new two-element
     * array, which callers pass to setPosition with false.
     */
    public static int[] pixelToTile(int levelX, int levelY) {
        int tileX = levelX >> 8;
        int tileY = levelY >> 8;
        int[] out = new int[2];
        GameScreen.toTile(tileX, tileY, out);
        GameScreen.projectOffset(out[0], out[1], out);
        return out;
    }

    /**
     * Picks the rectangle with the most free tiles near origin and stores it in rect. Anchors are
     * the 21 tiles within 5 of origin's tile on its row or column. Each anchor is tried in four
     * orientations, extending up, down, right or left, with the last two swapping width and
     * height. Both end points of the centre line must lie on the map. The first best count wins;
     * if no rectangle has a free tile, rect keeps its earlier contents.
     */
    private int[] findBestSpot(Actor origin, int width, int height) {
        int x = GameScreen.highByte(origin.worldX);
        int y = GameScreen.highByte(origin.worldY);
        int[] tile = new int[2];
        GameScreen.toTile(x, y, tile);
        int halfWidth = width >> 1;
        int maxFree = 0;

        int minX = tile[0] - 5;
        int minY = tile[1] - 5;
        int maxX = tile[0] + 5;
        int maxY = tile[1] + 5;
        for (int tx = minX; tx <= maxX; tx++) {
            for (int ty = minY; ty <= maxY; ty++) {
                int x0 = tx;
                int y0 = ty;
                // only tiles on the same row or column as the origin
                if (x0 != tile[0] && y0 != tile[1]) continue;
                for (int angle = 0; angle < 4; angle++) {
                    // Orientation 0 spans height rows above the anchor and width columns centred
                    // on it, with the near end at (x0, bottom - 1) and the far end at (x0, top +
                    // 1). Example: anchor (10, 10), width 6 and height 10 give left 7, top 0,
                    // right 13 and bottom 10. The near end is (10, 9) and the far end is (10, 1).
                    int left = x0 - halfWidth;
                    int top = y0 - height;
                    int right = left + width;
                    int bottom = top + height;
                    int north = x0;
                    int north_to = bottom - 1;
                    int south = x0;
                    int south_to = top + 1;
                    // Orientation 1 mirrors orientation 0 below the anchor, so its far end is
                    // bottom - 1.
                    if (angle == 1) {
                        left = x0 - halfWidth;
                        top = y0;
                        right = left + width;
                        bottom = top + height;
                        north = x0;
                        north_to = top + 1;
                        south = x0;
                        south_to = bottom - 1;
                    }
                    // Orientations 2 and 3 lie sideways to the right or left, with height along x
                    // and width along y; the far end is the column next to the far edge.
                    if (angle == 2) {
                        left = x0;
                        top = y0 - halfWidth;
                        right = left + height;
                        bottom = top + width;
                        north = left + 1;
                        north_to = y0;
                        south = right - 1;
                        south_to = y0;
                    }
                    if (angle == 3) {
                        left = x0 - height;
                        top = y0 - halfWidth;
                        right = left + height;
                        bottom = top + width;
                        north = right - 1;
                        north_to = y0;
                        south = left + 1;
                        south_to = y0;
                    }
                    // Rectangles whose end points leave the map are skipped; the edges themselves
                    // are not range-checked.
                    if (north < 0 || north_to < 0 || south < 0 || south_to < 0) continue;
                    if (north >= GameScreen.getMapWidth() || north_to >= GameScreen.getMapHeight() || south >= GameScreen.getMapWidth() || south_to >= GameScreen.getMapHeight())
                        continue;
                    // Bounds are inclusive, so the example rectangle counts 7 by 11 = 77 tiles.
                    int free = 0;
                    for (int fx = left; fx <= right; fx++) {
                        for (int fy = top; fy <= bottom; fy++) {
                            if (!GameScreen.isPartlyBlocked(fx, fy)) free++;
                        }
                    }
                    // The count must be strictly greater, so the first rectangle reaching a count
                    // keeps it and a zero count is never stored.
                    if (free > maxFree) {
                        maxFree = free;
                        rect[0] = left;
                        rect[1] = top;
                        rect[2] = right;
                        rect[3] = bottom;
                        rect[4] = north;
                        rect[5] = north_to;
                        rect[6] = south;
                        rect[7] = south_to;
                    }
                }
            }
        }
        return rect;
    }

    /**
     * Bits 10 and 11 of the argument choose node mode, and the low 10 bits are the index. Example:
     * 5 gives direct tree 5, while 1029 (1024 + 5) gives node 5. Condition bytes 0, 2 and 4 are
     * reset to 1, 0 and -1, and bytes 1, 3 and 5 keep their values.
     */
    private void setNode(int nodeIndex) {
        if ((nodeIndex & 3072) == 0) {
            int target = nodeIndex & 1023;
            directMode = true;
            this.nodeIndex = target;
        } else {
            this.nodeIndex = nodeIndex & 1023;
            this.directMode = false;
        }

        for (int slot = 0; slot < 6; slot++) {
            switch (slot) {
                case 0:
                    slotValues[slot] = 1;
                    break;
                case 2:
                    slotValues[slot] = 0;
                    break;
                case 4:
                    slotValues[slot] = (byte) -1;
                    break;
            }
        }
    }

    /**
     * Forgets all slot bindings without stopping the actors, and clears the abort mark and any
     * pending jump.
     */
    private void clearSlots() {
        aborted = false;
        pendingSeek = -1;
        for (int i = 0; i < 105; i++) {
            slots[i] = null;
        }
    }

    /**
     * Walks a chain of actors found by Actor.findById(id, 2), following attributes[7] until it is
     * negative or the next id is not found. Kind 51 binds slot attributes[6] to itself, or to the
     * actor with id attributes[5] when that is not -1, stopping any previous occupant. Kind 52
     * stores attributes[5] in condition byte attributes[6]. Any other kind ends the walk, and -1
     * means no chain.
     */
    private void applyChain(int link) {
        if (link == -1) return;
        short next;
        for (Actor node = Actor.findById(link, 2); node != null; node = Actor.findById(next, 2)) {
            next = -1;
            if (node.kind == 51) {
                short childLink = node.attributes[5];
                short linkedSlot = node.attributes[6];
                next = node.attributes[7];
                if (slots[linkedSlot] != null) stopActor(slots[linkedSlot]);
                if (childLink != -1) {
                    node = Actor.findById(childLink, 0);
                }
                slots[linkedSlot] = node;
                slots[linkedSlot].solid = true;
                slots[linkedSlot].active = true;
            } else if (node.kind == 52) {
                short value = node.attributes[5];
                short linkedSlot = node.attributes[6];
                next = node.attributes[7];
                slotValues[linkedSlot] = (byte) value;
            }
            if (next < 0) break;
        }
    }

    /**
     * Binds a caller-supplied actor to slot and stops the old occupant. Clearing scriptLinked
     * means stopActor will not unlink it later unless it is of kind 22, 23 or 24. A null actor
     * leaves the slot unchanged.
     */
    private void setSlot(int slot, Actor resource) {
        if (resource == null) return;
        if (slots[slot] != null) stopActor(slots[slot]);
        slots[slot] = resource;
        slots[slot].solid = true;
        slots[slot].active = true;
        slots[slot].scriptLinked = false;
    }

    /**
     * Claims every bound actor, rewinds the cursors and starts the node. Direct mode enters the
     * tree at once. Otherwise the root record's branches are tested in order, and the first whose
     * test slot is 0 or whose condition byte matches is entered. When none passes, nothing is
     * entered.
     */
    private void selectNode() {
        for (int i = 0; i < 105; i++) {
            if (slots[i] != null) slots[i].owner = this;
        }
        nodeOffset = 0;
        GameScreen.clearArray(trackCursors);
        if (directMode) {
            treeIndex = nodeIndex;
            enterNode(nodeIndex);
            return;
        }

        short[] data;
        int step;
        data = nodeData[nodeIndex];
        // data[3] is the root's branch count, and data[4 + i] are byte offsets halved to short
        // indices.
        step = data[nodeOffset + 3];

        for (int block = 0; block < step; block++) {
            int offset = data[nodeOffset + (block + 4)] >> 1;
            int testSlot = data[offset + 1];
            int testValue = data[offset + 2];
            if (testSlot == 0 || checkSlot(testSlot, testValue)) {
                nodeOffset = offset;
                loadNode();
                return;
            }
        }
    }

    /**
     * Starts node inNodeIndex; actorId is the first chain id, or -1 for none. clearSlots must come
     * before applyChain so the chain's bindings survive, and selectNode comes last so entry sees
     * them.
     */
    public final void play(int inNodeIndex, int actorId) {
        BaseCanvas.flush();
        setNode(inNodeIndex);
        clearSlots();
        applyChain(actorId);
        selectNode();
    }

    /**
     * Clears all slots, then starts a node with slots 71 to 75 taken from actors and slot 1 from
     * actor. actors needs at least 5 entries, and nulls among them are allowed.
     */
    public final void playWithActors(int nodeIndex, Actor[] actors, Actor actor) {
        setNode(nodeIndex);
        clearSlots();
        for (int i = 0; i < 5; i++) {
            setSlot(71 + i, actors[i]);
        }
        setSlot(1, actor);
        selectNode();
    }

    /**
     * Switches to another node while keeping most bindings. Slot 1 is dropped without being
     * stopped and slots 6 to 10 lose their owner. The chain then fills slots before the node
     * starts.
     */
    public final void rebind(int inNodeIndex, int actorId) {
        setNode(inNodeIndex);
        byte slot = 1;
        slots[slot] = null;

        for (byte i = 6; i <= 10; i++) {
            if (slots[i] != null) {
                slots[i].owner = null;
                slots[i] = null;
            }
        }

        applyChain(actorId);
        selectNode();
    }

    /**
     * Steps every active script once and releases the finished ones.
     */
    public static void tick() {
        GameScreen.markStart(6);
        updateList();
        GameScreen.markEnd(6);
    }

    /**
     * Steps each active holder from head to tail, then walks back from the tail to release those
     * that finished. The backward walk reads prevInList before release rewires the links. Holders
     * acquired while stepping go to the head, so the first pass does not reach them this tick.
     */
    private static void updateList() {
        CinematicScript parent = activeHead;
        CinematicScript last = null;

        while (parent != null) {
            last = parent;
            parent.step();
            parent = parent.nextInList;
        }

        while (last != null) {
            CinematicScript previous = last.prevInList;
            if (last.finished) {
                last.releaseSlots();
                release(last);
            }
            last = previous;
        }
    }

    /**
     * Blocks until this holder finishes or aborts, processing all actors and stepping every holder
     * on each pass. While this holder stays paused or halted, the loop keeps running.
     */
    public final void runUntilDone() {
        while (!finished && !aborted) {
            Actor.processAll();
            updateList();
        }
    }

    /**
     * Steps only this holder, with every frame treated as complete, until it reaches stopFrame or
     * finishes, clearing GameScreen.paused2 after each step. Example: from frame 3 with stopFrame
     * 7 it steps four times, unless a jump or a new tree resets frame.
     */
    public final void advanceTo(int stopFrame) {
        fastForward = true;
        while (!finished && frame < stopFrame) {
            this.step();
            GameScreen.paused2 = false;
        }
        fastForward = false;
    }

    /**
     * Runs one frame of the current tree. For each track whose record matches frame, the record's
     * commands run, and each command ANDs into trackOk whether it is done. The frame advances only
     * when every matched track reports done, or when fast-forwarding or blocked. Otherwise the
     * same records run again on the next call from their first command, because cursors move only
     * in seekFrame.
     */
    public final void step() {
        if (paused) return;
        if (halted) {
            return;
        }
        boolean ok = true;
        // A blocked holder runs no tracks and ok stays true, so it falls straight through to the
        // end-of-tree handling.
        if (!blocked) {
            int size = trackCount();
            for (int s = 0; s < size; s++) {
                short[] track = getTrack(s);
                short trackSlot = slotTracks[treeIndex][s][0];
                
                // A track runs when its slot holds an actor, or when it is slot 0 and slot 0 is
                // not excluded; an empty non-zero slot skips the track.
                boolean allowTrack = slots[trackSlot] != null || !this.isExcluded(trackSlot);
                if (allowTrack && slots[trackSlot] == null && trackSlot != 0) {
                    allowTrack = false;
                } 
                if (!allowTrack) continue;
                int trackPos = trackCursors[s];
                // Only a record for exactly this frame runs; a cursor past the end means the track
                // has finished.
                if (trackPos >= track.length || track[trackPos] != frame) {
                    continue;
                }
                // ok accumulates across tracks, so one unfinished track holds the whole frame.
                boolean trackAllowed = ok;
                trackPos++;
                Actor slotActor = slots[trackSlot];
                boolean trackCompleted;
                if (slotActor == null && trackSlot != 0) {
                    /* target on this track is missing */
                    trackCompleted = true;
                } else {
                    boolean trackOk = true;
                    // Command count of this record. The short after it, the body's byte length, is
                    // skipped.
                    short config = track[trackPos];
                    trackPos++;
                    trackPos++;
                    // fadeIn is cleared for each record; command 49 may raise it.
                    GameScreen.fadeIn = false;
                    for (int j = 0; j < config; j++) {
                        short value = track[trackPos];
                        choiceFlag = false;
                        if (value == 80)
                            choiceFlag = true;
                        // Each case consumes its own opcode and arguments from trackPos; these
                        // counts must match the data or later commands in the record are misread.
                        switch (value) {
                            case 0: {
                                // jump to another frame once this one is processed
                                short nextStep = track[trackPos + 1];
                                // Command 0 queues a jump and holds the frame. The jump is applied
                                // after the end-of-frame logic, so the next frame run is nextStep.
                                trackPos += 2;
                                pendingSeek = nextStep;
                                trackOk = false;
                                break;
                            }
                            case 2: {
                                // Command 2 faces slotActor toward targetSlot's actor, with facing
                                // 0 when both stand on the same spot. It then switches to the
                                // facing variant of anim if that is not already playing.
                                short anim = track[trackPos + 2];
                                short targetSlot = track[trackPos + 1];
                                short delay = track[trackPos + 3];
                                trackPos += 4;
                                Actor target = slots[targetSlot];
                                if (slotActor.worldX == target.worldX && slotActor.worldY == target.worldY) {
                                    slotActor.facing = 0;
                                } else {
                                    slotActor.setFacing(slotActor.worldX, slotActor.worldY, target.worldX, target.worldY, 8);
                                }
                                int seqIdx;
                                if ((seqIdx = slotActor.facingFrame(anim)) != slotActor.actorRef.animation) {
                                    slotActor.actorRef.setAnimation(seqIdx, delay);
                                }
                                trackOk &= true;
                                break;
                            }
                            case 3:
                                // Command 3 requests scene 52. Most one-short commands below
                                // likewise set one GameScreen value or make one call and never
                                // hold the frame.
                                trackPos++;
                                GameScreen.requestScene(52);
                                trackOk &= true;
                                break;
                            case 4: {
                                short childId = track[trackPos + 1];
                                trackPos += 2;
                                Actor linked;
                                // Command 4 centres the view on the middle of the bounds of the
                                // actor with id childId, if it is found.
                                if ((linked = Actor.findById(childId, 0)) != null) {
                                    linked.getBounds(GameScreen.bounds, false);
                                    GameScreen.centerOn(GameScreen.bounds[0] + GameScreen.bounds[2] >> 1, GameScreen.bounds[1] + GameScreen.bounds[3] >> 1);
                                }
                                trackOk &= true;
                                break;
                            }
                            case 5: {
                                short linkX = track[trackPos + 1];
                                short linkY = track[trackPos + 2];
                                trackPos += 3;
                                // Command 5 converts (linkX, linkY) with toWorld and centres the
                                // view there.
                                GameScreen.toWorld(linkX, linkY, GameScreen.bounds);
                                GameScreen.centerOn(GameScreen.bounds[0], GameScreen.bounds[1]);
                                trackOk &= true;
                                break;
                            }
                            case 6:
                                trackPos++;
                                GameScreen.aiEnabled = false;
                                trackOk &= true;
                                break;
                            case 7: {
                                short newFrame = track[trackPos + 1];
                                trackPos += 2;
                                // Command 7 sets slotActor's frame directly.
                                slotActor.frame = newFrame;
                                trackOk &= true;
                                break;
                            }
                            case 9: {
                                short messageStack = track[trackPos + 3];
                                short flag = track[trackPos + 1];
                                short dialogBreaks = track[trackPos + 2];
                                // Command 9 takes five shorts and passes three of them to
                                // updateMessage.
                                trackPos += 5;
                                GameScreen.updateMessage(messageStack, flag, dialogBreaks);
                                trackOk &= true;
                                break;
                            }
                            case 10: {
                                short soundId = track[trackPos + 1];
                                trackPos += 3;
                                // The sound plays only on the first visit of the frame, not while
                                // the frame repeats.
                                if (waitTicks > 0) {
                                    trackOk &= true;
                                    break;
                                }
                                // Scenes 16 and 58, and sound 22, mute this command. Ids 19 to 21
                                // are accepted but not played, and ids 50, 62, 53, 74, 71, 29 and
                                // 60 are played as 51.
                                if (16 == GameScreen.currentScene || 58 == GameScreen.currentScene) {
                                    soundId = -1;
                                }
                                if (soundId == 22) {
                                    soundId = -1;
                                }
                                if (soundId < 0) {
                                    trackOk &= true;
                                    break;
                                }
                                if (soundId != 19 && soundId != 20 && soundId != 21) {
                                    if (soundId == 50 || soundId == 62 || soundId == 53 || soundId == 74 || soundId == 71 || soundId == 29
                                            || soundId == 60) {
                                        soundId = 51;
                                    }
                                    GameScreen.playSound(soundId);
                                }
                                trackOk &= true;
                                break;
                            }
                            case 11:
                                trackPos++;
                                GameScreen.bossSpawned = false;
                                trackOk &= true;
                                break;
                            case 12:
                                trackPos++;
                                GameScreen.bossSpawned = true;
                                trackOk &= true;
                                break;
                            case 13:
                                trackPos++;
                                GameScreen.busy2 = false;
                                GameScreen.resetCountdown();
                                trackOk &= true;
                                break;
                            case 14:
                                trackPos++;
                                GameScreen.busy2 = true;
                                trackOk &= true;
                                break;
                            case 15:
                                trackPos++;
                                GameScreen.autoCast = true;
                                trackOk &= true;
                                break;
                            case 16:
                                trackPos++;
                                GameScreen.autoCast = false;
                                trackOk &= true;
                                break;
                            case 17:
                                trackPos++;
                                GameScreen.chatOpen = false;
                                trackOk &= true;
                                break;
                            case 18:
                                trackPos++;
                                GameScreen.chatOpen = true;
                                trackOk &= true;
                                break;
                            case 19: {
                                short focus = track[trackPos + 1];
                                trackPos += 2;
                                GameScreen.setFocusIndex(focus);
                                trackOk &= true;
                                break;
                            }
                            case 20:
                                trackPos++;
                                GameScreen.canTrade = false;
                                trackOk &= true;
                                break;
                            case 21:
                                trackPos++;
                                GameScreen.canTrade = true;
                                trackOk &= true;
                                break;
                            case 22:
                                trackPos++;
                                GameScreen.canEquip = true;
                                trackOk &= true;
                                break;
                            case 23:
                                trackPos++;
                                GameScreen.canEquip = false;
                                trackOk &= true;
                                break;
                            case 24:
                                trackPos++;
                                GameScreen.canDrop = false;
                                trackOk &= true;
                                break;
                            case 25:
                                trackPos++;
                                GameScreen.canDrop = true;
                                trackOk &= true;
                                break;
                            case 26:
                                trackPos++;
                                GameScreen.trophiesVisible = true;
                                trackOk &= true;
                                break;
                            case 27:
                                trackPos++;
                                GameScreen.trophiesVisible = false;
                                trackOk &= true;
                                break;
                            case 28:
                                // Command 28 clears chatEnabled and actionMode2 and never holds
                                // the frame.
                                GameScreen.chatEnabled = false;
                                GameScreen.actionMode2 = false;
                                break;
                            case 29: {
                                // Command 29 clears several GameScreen settings and releases keys.
                                // If a dialog is open, it resumes that dialog's script, and a
                                // pending attack is then completed against selectedUnit through
                                // notifyChoice(0) and handleTargetSelection. It never holds the
                                // frame.
                                GameScreen.chatEnabled = false;
                                GameScreen.actionMode2 = true;
                                GameScreen.setObjectEnabled(10, 20, false);
                                GameScreen.setObjectEnabled(10, 21, false);
                                GameScreen.setObjectEnabled(10, 14, false);
                                GameScreen.setFlag18(10, 19, false);
                                GameScreen.setObjectEnabled(10, 15, false);
                                GameScreen.setObjectEnabled(10, 1, false);
                                GameScreen.setFlag18(10, 18, false);
                                GameScreen.setObjectPosition(10, 14, 13, 39, -1);
                                GameScreen.configureSlot(23, false, true);
                                GameScreen.releaseKeys();
                                GameScreen.autoAdvance = false;
                                if (GameScreen.dialogOpen) {
                                    GameScreen.dialogScript.paused = false;
                                    GameScreen.dialogOpen = false;
                                    // hoveredActor is set only for the duration of these two
                                    // calls.
                                    if (GameScreen.attacking) {
                                        GameScreen.attacking = false;
                                        GameScreen.hoveredActor = GameScreen.selectedUnit;
                                        GameScreen.instance.notifyChoice(0);
                                        GameScreen.handleTargetSelection();
                                        GameScreen.hoveredActor = null;
                                    }
                                }
                                // Saving is re-enabled only when GameScreen.phase is 64 and hints
                                // are off.
                                if (GameScreen.phase == 64 && !GameScreen.hintsEnabled) {
                                    GameScreen.canSave = true;
                                }
                                GameScreen.closeHelp();
                                GameScreen.dirtyFlag = false;
                                GameScreen.stopSoundSafe();
                                break;
                            }
                            case 30:
                                trackPos++;
                                GameScreen.achievementsOpen = false;
                                trackOk &= true;
                                break;
                            case 31:
                                trackPos++;
                                GameScreen.achievementsOpen = true;
                                trackOk &= true;
                                break;
                            case 32:
                                trackPos++;
                                trackOk &= true;
                                break;
                            case 33:
                                trackPos++;
                                GameScreen.bossActive = false;
                                GameScreen.resetCountdown();
                                GameScreen.resetDirty();
                                trackOk &= true;
                                break;
                            case 34: {
                                short sId = track[trackPos + 1];
                                short delay = track[trackPos + 2];
                                // Command 34 consumes four shorts and changes slotActor's
                                // animation only when it differs.
                                trackPos += 4;
                                if (sId != slotActor.actorRef.animation) {
                                    slotActor.actorRef.setAnimation(sId, delay);
                                }
                                trackOk &= true;
                                break;
                            }
                            case 35:
                                // Command 35 makes slotActor neither solid nor active; command 40
                                // below reverses it.
                                slotActor.solid = false;
                                slotActor.active = false;
                                trackOk &= true;
                                trackPos++;
                                break;
                            case 38:
                                trackPos++;
                                GameScreen.clearMessage();
                                trackOk &= true;
                                break;
                            case 39: {
                                // Command 39 attaches a sprite-22 effect with animation module * 3
                                // to targetSlot's actor through addEffect; nothing happens if that
                                // slot is empty.
                                short module = track[trackPos + 2];
                                short effectArg = track[trackPos + 3];
                                short targetSlot = track[trackPos + 1];
                                trackPos += 4;
                                if (slots[targetSlot] != null) {
                                    Actor effect = Actor.obtainFromPool();
                                    effect.kind = 23;
                                    effect.actorRef.setSprite(GameScreen.sprites[22]);
                                    effect.actorRef.setAnimation(module * 3, -1);
                                    effect.priority = 3;
                                    GameScreen.addEffect(slots[targetSlot], effect, effectArg);
                                    Actor.link(effect, 0);
                                }
                                trackOk &= true;
                                break;
                            }
                            case 40:
                                slotActor.solid = true;
                                slotActor.active = true;
                                trackOk &= true;
                                trackPos++;
                                break;
                            case 41: {
                                short slotTarget = track[trackPos + 1];
                                trackPos += 2;
                                Actor rel = slots[slotTarget];
                                // Command 41 moves slotActor onto slotTarget's actor.
                                slotActor.setPosition(rel.worldX, rel.worldY, true);
                                trackOk &= true;
                                break;
                            }
                            case 42:
                                // Command 42 always holds the frame; only fast-forwarding, or a
                                // jump queued by another command, moves past it.
                                trackOk = false;
                                break;
                            case 43:
                                trackPos++;
                                GameScreen.clearHover();
                                trackOk &= true;
                                break;
                            case 44:
                                if (slotActor.active) {
                                    slotActor.active = false;
                                }
                                trackPos++;
                                break;
                            case 45:
                                // Command 45 waits while GameScreen.changed2 is set.
                                trackOk &= !GameScreen.changed2;
                                trackPos++;
                                break;
                            case 48:
                                trackPos++;
                                // Command 48 fades to black only for the holder registered by
                                // command 71.
                                if (GameScreen.fadeScript == this) {
                                    GameScreen.fadeToBlack();
                                }
                                trackOk &= true;
                                break;
                            case 49: {
                                // Command 49 sets flags from seven-short entries, of which the
                                // first four are used, and holds the frame until every setFlag
                                // returns true. While it waits, busy5 stays set if dirty4 was.
                                if (GameScreen.dirty4) {
                                    GameScreen.dirty4 = false;
                                    GameScreen.busy5 = true;
                                }
                                short entries = track[trackPos + 1];
                                trackPos += 2;
                                boolean allSet = true;

                                for (int i = 0; i < entries; i++) {
                                    short menuID = track[trackPos];
                                    short entryID = track[trackPos + 1];
                                    short actionID = track[trackPos + 2];
                                    short valID = track[trackPos + 3];
                                    trackPos += 7;
                                    allSet &= GameScreen.setFlag(menuID, entryID, actionID, valID);

                                    // Entry (5, 767) locks GameScreen, and entry (0, 34) raises
                                    // fadeIn.
                                    if (menuID == 5 && entryID == 767) {
                                        GameScreen.locked = true;
                                    }
                                    if (menuID == 0 && entryID == 34) {
                                        GameScreen.fadeIn = true;
                                    }
                                }

                                // When not done, busy5 and fadeIn stay as they are for the retry;
                                // when done, both are cleared.
                                if (!(trackOk &= allSet) && !this.blocked) {
                                    break;
                                }
                                GameScreen.busy5 = false;
                                GameScreen.fadeIn = false;
                                break;
                            }
                            case 50: {
                                short animSlot = track[trackPos + 1];
                                short delay = track[trackPos + 3];
                                short frameIndex = track[trackPos + 2];
                                trackPos += 4;

                                // Command 50 swaps sprite and animation only when either differs,
                                // setting the sprite to null first.
                                boolean needToReset = !(GameScreen.sprites[animSlot] == slotActor.actorRef.sprite
                                                && frameIndex == slotActor.actorRef.animation);
                                if (needToReset) {
                                    slotActor.actorRef.setSprite(null);
                                    slotActor.actorRef.setSprite(GameScreen.sprites[animSlot]);
                                    slotActor.actorRef.setAnimation(frameIndex, delay);
                                }
                                trackOk &= true;
                                break;
                            }
                            case 51:
                                trackPos++;
                                // Command 51 aborts, which ends runUntilDone, and holds the frame.
                                aborted = true;
                                trackOk = false;
                                break;
                            case 52:
                                // Command 52 waits for slotActor's animation to finish; a negative
                                // loop count counts as done at once.
                                if (slotActor.actorRef.loops < 0) {
                                    trackOk &= true;
                                } else {
                                    trackOk &= slotActor.actorRef.isFinished();
                                }
                                trackPos++;
                                break;
                            case 53: {
                                short varSlot = track[trackPos + 1];
                                short varValue = track[trackPos + 3];
                                trackPos += 4;
                                // Command 53 writes condition byte varSlot (0 to 5) with the
                                // fourth short; the third short is skipped.
                                this.slotValues[varSlot] = (byte) varValue;
                                trackOk &= true;
                                break;
                            }
                            case 54: {
                                // Command 54 uses two-way facing (argument 2) toward targetSlot,
                                // playing anim for facing 8 and anim + 1 otherwise. In tree 86 the
                                // main actor's facing is swapped between 8 and 9.
                                short anim = track[trackPos + 2];
                                short targetSlot = track[trackPos + 1];
                                short delay = track[trackPos + 3];
                                trackPos += 4;
                                Actor actorto = slots[targetSlot];
                                if (slotActor.worldX != actorto.worldX || slotActor.worldY != actorto.worldY) {
                                    slotActor.setFacing(slotActor.worldX, slotActor.worldY, actorto.worldX, actorto.worldY, 2);
                                    if (treeIndex == 86 && slotActor == this.actor) {
                                        if (slotActor.facing == 8) {
                                            slotActor.facing = 9;
                                        } else {
                                            slotActor.facing = 8;
                                        }
                                    }
                                }
                                int seqIdx;
                                if ((seqIdx = anim + (slotActor.facing == 8 ? 0 : 1)) != slotActor.actorRef.animation) {
                                    slotActor.actorRef.setAnimation(seqIdx, delay);
                                }
                                trackOk &= true;
                                break;
                            }
                            case 55: {
                                // Command 55 turns slotActor toward the centre of the main actor's
                                // bounds and restarts its cursor-based animation, with a sound,
                                // whenever it changes or finishes. Its two argument shorts are
                                // skipped.
                                int cursor = slotActor.getCursor();
                                trackPos += 3;
                                short destX = actor.bounds[0];
                                short destZ = actor.bounds[2];
                                short destY = actor.bounds[1];
                                short destW = actor.bounds[3];
                                GameScreen.toScreen((destX + destZ) / 2, (destY + destW) / 2, GameScreen.bounds);
                                int i1x = GameScreen.shiftLeft8(GameScreen.bounds[0]);
                                int i1y = GameScreen.shiftLeft8(GameScreen.bounds[1]);
                                slotActor.setFacing(slotActor.worldX, slotActor.worldY, i1x, i1y, 8);
                                int seqIdx;
                                if ((seqIdx = slotActor.facingFrame(cursor)) != slotActor.actorRef.animation) {
                                    slotActor.actorRef.setAnimation(seqIdx, 1);
                                    GameScreen.playSound(slotActor.getSoundId());
                                }
                                if (slotActor.actorRef.isFinished()) {
                                    slotActor.actorRef.setAnimation(seqIdx, 1);
                                    GameScreen.playSound(slotActor.getSoundId());
                                }
                                trackOk &= true;
                                break;
                            }
                            case 56:
                                // Commands 56, 61, 75 and 76 only skip over their shorts.
                                trackPos += 4;
                                trackOk &= true;
                                break;
                            case 57: {
                                trackPos++;
                                // Command 57 runs a fight between leftActors and rightActors and
                                // holds the frame until one side is finished. If slot 71 is empty,
                                // it first takes slot 1 and joins the right group through addActor
                                // when the tree lists slot 71. It also moves slot 76 to that
                                // actor.
                                if (slots[71] == null) {
                                    slots[71] = slots[1];
                                    int treeIdx = this.treeIndex;
                                    int entries = entryCount(treeIdx);
                                    boolean found = false;
                                    for (int i = 0; i < entries; i++) {
                                        if (entryValue(treeIdx, i) == 71) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (found) {
                                        addActor(71, slots[71]);
                                    }
                                    if (slots[76] != null) {
                                        Actor source = slots[71];
                                        slots[76].setPosition(source.worldX, source.worldY, true);
                                    }
                                }
                                boolean locked;
                                if (phase == 0) {
                                    // battle setup: place both groups
                                    int startX = actor.worldX;
                                    int startY = actor.worldY;
                                    // The groups centre on rect, which holds the result of the
                                    // last findBestSpot call.
                                    int centerX = rect[0] + rect[2] >> 1;
                                    int centerY = rect[1] + rect[3] >> 1;
                                    int[] pos = new int[2];
                                    GameScreen.projectOffset(centerX, centerY, pos);
                                    centerTileX = GameScreen.shiftLeft8(pos[0]);
                                    centerTileY = GameScreen.shiftLeft8(pos[1]);
                                    leftPositions = new int[5][];
                                    rightPositions = new int[5][];

                                    // Each member gets a free tile as its target, state 101, and a
                                    // stored tile. Right members are also healed to full, and
                                    // their max hp is summed into enemyMaxHp.
                                    for (int i = 0; i < 5; i++) {
                                        if (leftActors[i] != null) {
                                            int[] hpr = findFreeSpace(leftActors[i], leftActors);
                                            leftActors[i].targetX = hpr[0];
                                            leftActors[i].targetY = hpr[1];
                                            leftActors[i].setState(101);
                                            leftActors[i].active = true;
                                            leftActors[i].solid = true;
                                            storePosition(leftActors[i], leftPositions, i);
                                            leftActors[i].kills = 0;
                                        }

                                    }

                                    GameScreen.enemyMaxHp = 0;
                                    for (int i = 0; i < 5; i++) {
                                        if (rightActors[i] != null) {
                                            int[] hpr = findFreeSpace(rightActors[i], rightActors);
                                            rightActors[i].targetX = hpr[0];
                                            rightActors[i].targetY = hpr[1];
                                            rightActors[i].setState(101);
                                            rightActors[i].active = true;
                                            rightActors[i].solid = true;
                                            storePosition(rightActors[i], rightPositions, i);
                                            rightActors[i].kills = 0;
                                            rightActors[i].setHp(rightActors[i].getMaxHp());
                                            GameScreen.enemyMaxHp += rightActors[i].getMaxHp();
                                        }
                                    }
                                    phase = 1;
                                    GameScreen.lastTick = System.currentTimeMillis();
                                    locked = false;
                                } else if (1 == phase) {
                                    // A side is finished when each member is missing, or both dead
                                    // and inactive. When the right side finishes, statCounters[16]
                                    // rises (capped at 99), [0] rises, and [2] rises once if any
                                    // right member is dead. Condition byte 2 becomes 1.
                                    if (allFinished(rightActors)) {
                                        GameScreen.statCounters[16]++;
                                        if (GameScreen.statCounters[16] > 99) GameScreen.statCounters[16] = 99;
                                        GameScreen.statCounters[0]++;
                                        for (int i = 0; i < 5; i++) {
                                            if (rightActors[i] != null && rightActors[i].isDead()) {
                                                GameScreen.statCounters[2]++;
                                                break;
                                            }
                                        }

                                        slotValues[2] = (byte) 1;
                                        GameScreen.battleTicks = 1;
                                        resetGroups();
                                        locked = true;
                                    } else if (allFinished(leftActors)) {
                                        GameScreen.statCounters[16] = 0;
                                        GameScreen.statCounters[1]++;
                                        for (int i = 0; i < 5; i++) {
                                            if (rightActors[i] != null && rightActors[i].isDead()) {
                                                GameScreen.statCounters[2]++;
                                                break;
                                            }
                                        }

                                        int hpLeft = 0;
                                        for (int i = 0; i < 5; i++) {
                                            if (rightActors[i] != null) {
                                                hpLeft += rightActors[i].getHp();
                                            }
                                        }

                                        GameScreen.enemyHpPercent = hpLeft * 100 / GameScreen.enemyMaxHp;
                                        slotValues[2] = (byte) -1;
                                        GameScreen.battleTicks = -1;
                                        resetGroups();
                                        locked = true;
                                    } else {
                                        locked = false;
                                    }
                                } else {
                                    locked = false;
                                }

                                // Either outcome clears both groups and returns phase to 0, so the
                                // next fight starts with setup.
                                if (locked) this.resetGroups();

                                // Scene 16 is requested on every step of the fight.
                                if (GameScreen.currentScene != 16) {
                                    GameScreen.requestScene(16);
                                }

                                // Only a finished fight completes the frame.
                                trackOk &= locked;
                                break;
                            }
                            case 58: {
                                short first = track[trackPos + 1];
                                short second = track[trackPos + 2];
                                short third = track[trackPos + 3];
                                trackPos += 5;
                                // Command 58 forwards three of its four argument shorts to
                                // spawnEffect.
                                GameScreen.spawnEffect(first, second, third);
                                trackOk &= true;
                                break;
                            }
                            case 59: {
                                short screen = track[trackPos + 1];
                                trackPos += 2;
                                // Command 59 stores the screen and requests scene 17.
                                GameScreen.pendingScreen = screen;
                                GameScreen.requestScene(17);
                                trackOk &= true;
                                break;
                            }
                            case 61:
                                trackPos += 2;
                                trackOk &= true;
                                break;
                            case 62: {
                                short area = track[trackPos + 1];
                                trackPos += 2;
                                // Command 62 loads the given area.
                                GameScreen.loadArea(area);
                                trackOk &= true;
                                break;
                            }
                            case 63:
                                // Command 63 re-activates slotActor; command 44 above deactivates
                                // it without touching solid.
                                if (!slotActor.active) slotActor.active = true;
                                trackPos++;
                                break;
                            case 64: {
                                short itemID = track[trackPos + 1];
                                trackPos += 2;
                                short idx;
                                // Command 64 equips item record itemID on the first party member:
                                // item types 3 to 8 go to attribute 18, type 9 to attribute 19,
                                // and others are ignored. If a different item was there, it is
                                // returned to the inventory and its columns 8 and 9 are taken off
                                // attributes 21 and 22. The new item's columns are then added.
                                if ((idx = GameScreen.indexOfRecord(itemID)) >= 0) {
                                    int itemSlot = -1;
                                    switch (GameScreen.itemData[idx][3]) {
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                            itemSlot = 18;
                                            break;
                                        case 9:
                                            itemSlot = 19;
                                            break;
                                        default:
                                            break;
                                    }
                                    short oldID;
                                    if (itemSlot >= 0 && (oldID = GameScreen.playerSlots[0].attributes[itemSlot]) != idx) {
                                        GameScreen.playerSlots[0].attributes[itemSlot] = idx;
                                        if (oldID >= 0) { // return the old item into the inventory
                                            GameScreen.adjustCount(oldID, 1);
                                            GameScreen.playerSlots[0].attributes[21] -= GameScreen.itemData[oldID][8];
                                            GameScreen.playerSlots[0].attributes[22] -= GameScreen.itemData[oldID][9];
                                        }
                                        if (idx >= 0) {
                                            GameScreen.adjustCount(idx, -1);
                                            GameScreen.playerSlots[0].attributes[21] += GameScreen.itemData[idx][8];
                                            GameScreen.playerSlots[0].attributes[22] += GameScreen.itemData[idx][9];
                                        }
                                    }
                                }
                                trackOk &= true;
                                break;
                            }
                            case 65: {
                                short wait = track[trackPos + 1];
                                trackPos += 2;
                                // Command 65 waits wait units of BaseCanvas.frameTime: the first
                                // visit arms the timer and holds, and later visits count down.
                                // Example: wait 500 with frameTime 100 passes on the sixth visit,
                                // when the timer reaches 0.
                                if (GameScreen.waitTimer <= 0) {
                                    GameScreen.waitTimer = wait;
                                    trackOk = false;
                                    break;
                                }
                                GameScreen.waitTimer -= BaseCanvas.frameTime;
                                trackOk &= GameScreen.waitTimer <= 0;
                                break;
                            }
                            case 66: {
                                short statValue = track[trackPos + 1];
                                trackPos += 2;

                                // Command 66 adds to stat 3 except while fast-forwarding.
                                if (!fastForward) {
                                    GameScreen.addStat(3, statValue);
                                }

                                trackOk &= true;
                                break;
                            }
                            case 67: {
                                short particleID = track[trackPos + 2];
                                short layerID = track[trackPos + 4];
                                short particleLook = track[trackPos + 3];
                                short spriteX = track[trackPos + 5];
                                short spriteY = track[trackPos + 6];
                                short sourceSlot = track[trackPos + 1];
                                short delay = track[trackPos + 7];
                                trackPos += 8;
                                // Command 67 spawns a kind-25 particle on sourceSlot's actor,
                                // offset by (spriteX, spriteY) shifted left by 8, and only on the
                                // first visit of the frame.
                                if (waitTicks > 0) {
                                    trackOk &= true;
                                    break;
                                }

                                Actor source = slots[sourceSlot];

                                Actor particle = Actor.obtainFromPool();
                                particle.kind = 25;
                                particle.priority = delay;
                                Actor.link(particle, 0);
                                particle.actorRef.setSprite(GameScreen.sprites[particleID]);
                                particle.actorRef.setAnimation(particleLook, layerID);

                                particle.setPosition(
                                        source.worldX + GameScreen.shiftLeft8(spriteX),
                                        source.worldY + GameScreen.shiftLeft8(spriteY),
                                        true
                                );
                                trackOk &= true;
                                break;
                            }
                            case 68:
                                // Command 68 shows a bubble over the action panel's actor, or over
                                // slot 6 of the action panel when that is set, unless changed2 is
                                // set. The text comes from column 9 of its slotTable row, or is
                                // text 4301 when textVariant is 1, and its id is stored in
                                // lastTextId.
                                if (!GameScreen.changed2 && GameScreen.actionPanel.actor != null) {
                                    int bubbleX = GameScreen.highByte(GameScreen.actionPanel.actor.worldX);
                                    int bubbleY = GameScreen.highByte(GameScreen.actionPanel.actor.worldY);
                                    Actor leader;
                                    if ((leader = GameScreen.actionPanel.slots[6]) != null) {
                                        leader.getBounds(GameScreen.bounds, false);
                                        bubbleX = GameScreen.bounds[0] + GameScreen.bounds[2] >> 1;
                                        // The y is the middle of the bounds raised by their full
                                        // height, which places it half a height above bounds[1].
                                        bubbleY = (GameScreen.bounds[1] + GameScreen.bounds[3] >> 1) - (GameScreen.bounds[3] - GameScreen.bounds[1]);
                                    }
                                    int row = GameScreen.slotIndexOf(GameScreen.actionPanel.actorId);
                                    short textId = GameScreen.slotTable[row][9];
                                    String text;
                                    if (GameScreen.textVariant == 1) {
                                        text = BaseCanvas.getText(4301);
                                        textId = 4301;
                                    } else {
                                        text = textId >= 0 ? BaseCanvas.getText(textId) : null;
                                    }
                                    GameScreen.showBubble(bubbleX, bubbleY, text);
                                    lastTextId = textId;
                                }
                                trackOk &= true;
                                trackPos++;
                                break;
                            case 69: {
                                short first = track[trackPos + 1];
                                short second = track[trackPos + 2];
                                short third = track[trackPos + 3];
                                trackPos += 5;
                                GameScreen.addExclusion(first, second, third);
                                trackOk &= true;
                                break;
                            }
                            case 70: {
                                // Command 70 queues a message only when not fast-forwarding,
                                // paused2 is clear and the current scene is not one of those
                                // listed. Otherwise it holds the frame and tries again on the next
                                // step.
                                if (!fastForward && !GameScreen.paused2 && GameScreen.currentScene != 10 && GameScreen.currentScene != 24
                                        && GameScreen.currentScene != 27 && GameScreen.currentScene != 28 && GameScreen.currentScene != 61
                                        && GameScreen.currentScene != 33 && GameScreen.currentScene != 62 && GameScreen.currentScene != 30
                                        && GameScreen.currentScene != 63) {
                                    short messageStack = track[trackPos + 3];
                                    short flag = track[trackPos + 1];
                                    short selectableMessages = track[trackPos + 2];
                                    boolean shake = track[trackPos + 4] != 0;
                                    trackPos += 5;
                                    GameScreen.queueMessage(messageStack, flag, selectableMessages, shake);
                                    trackOk &= true;
                                    break;
                                }
                                trackOk = false;
                                break;
                            }
                            case 71:
                                trackPos++;
                                // Command 71 registers this holder for command 48 if no holder is
                                // registered.
                                if (GameScreen.fadeScript == null) {
                                    GameScreen.fadeScript = this;
                                }
                                trackOk &= true;
                                break;
                            case 72:
                                trackPos++;
                                GameScreen.bossActive = true;
                                trackOk &= true;
                                break;
                            case 73:
                                trackPos++;
                                GameScreen.aiEnabled = true;
                                trackOk &= true;
                                break;
                            case 74:
                                trackPos++;
                                GameScreen.disableExclusionMode();
                                trackOk &= true;
                                break;
                            case 75:
                                trackPos++;
                                trackOk &= true;
                                break;
                            case 76:
                                trackPos += 2;
                                trackOk &= true;
                                break;
                            case 78:
                                trackPos++;
                                GameScreen.monoSound = true;
                                trackOk &= true;
                                break;
                            case 79:
                                trackPos++;
                                GameScreen.monoSound = false;
                                trackOk &= true;
                                break;
                            case 80: {
                                // Command 80 sets flags like command 49, but it is done when at
                                // least one setFlag returns true.
                                short count = track[trackPos + 1];
                                trackPos += 2;
                                boolean anySet = false;

                                for (int i = 0; i < count; i++) {
                                    short menuID = track[trackPos];
                                    short entryID = track[trackPos + 1];
                                    short actionID = track[trackPos + 2];
                                    short valID = track[trackPos + 3];
                                    trackPos += 7;
                                    anySet |= GameScreen.setFlag(menuID, entryID, actionID, valID);
                                }

                                trackOk &= anySet;
                                break;
                            }
                            case 81:
                                trackPos++;
                                GameScreen.enableExclusionMode();
                                trackOk &= true;
                                break;
                            case 82: {
                                // Command 82 passes eight of its nine argument shorts to
                                // setActionEntry; the sixth is skipped.
                                short menuID = track[trackPos + 9];
                                short asSelectable = track[trackPos + 3];
                                short updateGui = track[trackPos + 4];
                                short facesIndex = track[trackPos + 5];
                                short message = track[trackPos + 1];
                                short priority = track[trackPos + 2];
                                short hideCollect = track[trackPos + 7];
                                short hideStatus = track[trackPos + 8];
                                trackPos += 10;

                                GameScreen.setActionEntry(menuID, asSelectable, updateGui, facesIndex, message, priority, hideCollect, hideStatus);

                                trackOk &= true;
                                break;
                            }
                            case 83:
                                // Command 83 adds this track's actor to a fight group by its slot:
                                // slots 6 to 10 join the left group and others the right.
                                addActor(trackSlot, slotActor);
                                trackPos++;
                                trackOk &= true;
                                break;
                            case 84: {
                                // Command 84 calls centerCursor on the actor with id childId;
                                // command 85 moves the cursor by (dragX, dragY), and command 86
                                // opens a hint.
                                short childId = track[trackPos + 1];
                                trackPos += 2;
                                Actor linked;
                                if ((linked = Actor.findById(childId, 0)) != null) {
                                    linked.centerCursor();
                                }
                                trackOk &= true;
                                break;
                            }
                            case 85: {
                                short dragX = track[trackPos + 1];
                                short dragY = track[trackPos + 2];
                                trackPos += 3;
                                GameScreen.moveCursor(dragX, dragY);
                                trackOk &= true;
                                break;
                            }
                            case 86: {
                                short hint = track[trackPos + 1];
                                trackPos += 2;
                                GameScreen.openHint(hint);
                                trackOk &= true;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    trackCompleted = trackOk;
                }

                // The track's result joins those of the earlier tracks.
                ok = trackAllowed & trackCompleted;
            }

            // fast forwarding never waits on a frame
            if (fastForward) {
                ok = true;
            }
        }
        // Counts this visit of the frame; it is reset below when the frame advances.
        waitTicks++;
        if (ok || blocked) {
            frame++;
            waitTicks = 0;
            // Within the tree, the cursors move to the next frame's records. At the end of the
            // tree, or when blocked, a direct-mode holder finishes and a node moves to its next
            // branch.
            if (frame < trackLengths[treeIndex] && !blocked) {
                seekFrame(this.frame);
            } else if (directMode) {
                /*
                 * A script in direct mode ends here; it can only run again
                 * after reset().
                 */
                finished = true;
            } else {
                advancing = true;
                if (advancing) {
                    advancing = false;

                    // try each branch of this node until one passes its condition
                    boolean acted = false;
                    // nodeOffset now points at the branch record just played, so these are its
                    // follow-on branches. The first whose test slot is 0 or whose condition byte
                    // matches is entered, and enterNode runs its frame 0 at once. Example: with
                    // branches testing (2, 1) and then (0, 0), a fight that set byte 2 to 1 takes
                    // the first; otherwise the second always matches.
                    short[] data = nodeData[nodeIndex];
                    int counter = data[nodeOffset + 3];
                    for (int i = 0; i < counter; i++) {
                        int offset = data[nodeOffset + (i + 4)] >> 1;
                        int testSlot = data[offset + 1];
                        int testValue = data[offset + 2];
                        if (testSlot == 0 || checkSlot(testSlot, testValue)) {
                            nodeOffset = offset;
                            loadNode();
                            acted = true;
                            break;
                        }
                    }
                    // if no branch matched, the node is finished
                    if (!acted) {
                        finished = true;
                    }
                }
            }
        }

        // This runs after the advance, so a jump from command 0 overrides frame++ and also applies
        // after a new tree has been entered.
        if (pendingSeek != -1) {
            seekFrame(pendingSeek);
            pendingSeek = -1;
        }
    }

    public final boolean isDone() {
        return finished;
    }

    /**
     * Returns a slot's actor to the world. It restores the state saved at binding, unless
     * updateAll is tearing down or the saved state is 0, then drops ownership. Kinds 22, 23 and
     * 24, which this class draws from the actor pool, are unlinked and go back to the pool; others
     * are unlinked only when scriptLinked. Kind 64 is moved back to the position in attributes[2]
     * and [3].
     */
    private static void stopActor(Actor a) {
        if (!iterating && a.stateCounter != 0) {
            a.setState(a.stateCounter);
        }
        a.owner = null;
        if (a.kind != 22 && a.kind != 24 && a.kind != 23) {
            if (a.scriptLinked) a.unlink();
        } else {
            a.unlink();
            Actor.releasePool(a);
        }
        if (a.kind == 64) {
            a.setPosition(a.attributes[2], a.attributes[3], false);
        }
    }

    /**
     * Detaches a so a new holder can take it. Pool kinds are unlinked and returned to the pool,
     * and others are unlinked if scriptLinked. The first slot of its previous owner that holds it
     * is cleared, and its state is not restored.
     */
    private static void removeActor(Actor a) {
        if (a.kind != 22 && a.kind != 24 && a.kind != 23) {
            if (a.scriptLinked) a.unlink();
        } else {
            a.unlink();
            Actor.releasePool(a);
        }
        if (a.owner != null) {
            for (int i = 0; i < 105; i++) {
                if (a.owner.slots[i] == a) {
                    a.owner.slots[i] = null;
                    break;
                }
            }
            a.owner = null;
        }
    }

    /*
     * Releases every actor held by this holder.
     */
    private void releaseSlots() {
        // Stops and forgets each bound actor and rewinds the cursors; it is called before a holder
        // goes back to the free list.
        for (int i = 0; i < 105; i++) {
            if (slots[i] != null) {
                stopActor(slots[i]);
                slots[i] = null;
            }
        }
        GameScreen.clearArray(trackCursors);
    }

    /**
     * Moves a one step of shiftLeft8(12) toward (destX, destY) in world units and plays the facing
     * variant of animation 36. The actor turns only when the target lies in a different high-byte
     * cell. Returns true once it is exactly on the target, including when it already was.
     */
    public static boolean moveActorTo(Actor a, int destX, int destY) {
        int[] world = new int[2];
        world[0] = a.worldX;
        world[1] = a.worldY;
        int[] target = new int[2];
        target[0] = destX;
        target[1] = destY;

        if (world[0] == target[0] && world[1] == target[1]) {
            return true;
        }
        if (GameScreen.highByte(a.worldX) != GameScreen.highByte(destX)
                || GameScreen.highByte(a.worldY) != GameScreen.highByte(destY)) {
            a.setFacing(a.worldX, a.worldY, destX, destY, 8);
        }

        int seq_idx;
        if ((seq_idx = a.facingFrame(36)) != a.actorRef.animation) {
            a.actorRef.setAnimation(seq_idx, -1);
        }

        boolean done = moveTowardPoint(world, GameScreen.shiftLeft8(12), target);

        a.setPosition(world[0], world[1], true);
        return done;
    }

    /**
     * Same movement as moveActorTo, without turning or animation changes.
     */
    public static boolean stepActorTo(Actor actor, int destX, int destY) {
        int[] world = new int[2];
        world[0] = actor.worldX;
        world[1] = actor.worldY;
        int[] target = new int[2];
        target[0] = destX;
        target[1] = destY;

        if (world[0] == target[0] && world[1] == target[1]) {
            return true;
        }

        boolean done = moveTowardPoint(world, GameScreen.shiftLeft8(12), target);

        actor.setPosition(world[0], world[1], true);
        return done;
    }

    /**
     * Moves current by |distance| toward destination without passing it. Example: 100, 30, 120
     * gives 130, clamped to 120, while 100, 30, 50 gives 70.
     */
    private static int stepToward(int current, int distance, int destination) {
        if (current == destination) return current;
        int direction;
        if (current < destination) {
            direction = 1;
        } else {
            direction = 0;
        }
        distance = Math.abs(distance);
        if (direction != 0) {
            current += distance;
        } else {
            current += -distance;
        }
        if (0 != (direction) && current >= destination) {
            current = destination;
        } else if (0 == (direction) && current <= destination) {
            current = destination;
        }
        return current;
    }

    /**
     * Moves position in place one step of length step toward target and returns true when it lands
     * exactly. The delta is normalised by its length and scaled by step with mulFixed. Each axis
     * is then clamped to the target separately, so a short remaining distance ends exactly on it.
     */
    private static boolean moveTowardPoint(int[] position, int step, int[] target) {
        int[] delta = new int[2];
        delta[0] = target[0] - position[0];
        delta[1] = target[1] - position[1];
        int distance;
        // Axis-aligned deltas need no square root.
        if (delta[0] == 0) {
            distance = Math.abs(delta[1]);
        } else if (delta[1] == 0) {
            distance = Math.abs(delta[0]);
        } else {
            // integer square root of the squared length
            long sq = (long) delta[0] * delta[0] + (long) delta[1] * delta[1];
            // Bitwise integer square root of a 64-bit value, trying one result bit per pass from
            // the top. Example: delta (3, 4) gives sq 25 and root 5.
            long root = 0L;
            for (long bit = 4611686018427387904L; bit > 0L; bit >>= 2) {
                if (sq >= root + bit) {
                    sq -= root + bit;
                    root = (root >> 1) + bit;
                } else {
                    root >>= 1;
                }
            }
            distance = (int) root;
        }

        if (distance != 0) {
            delta[0] = BaseCanvas.divideBy(delta[0], distance);
            delta[1] = BaseCanvas.divideBy(delta[1], distance);
        } else {
            delta[0] = 0;
            delta[1] = 0;
        }

        // scale by step
        delta[0] = BaseCanvas.mulFixed(delta[0], step);
        delta[1] = BaseCanvas.mulFixed(delta[1], step);

        // step toward the target
        position[0] = stepToward(position[0], Math.abs(delta[0]), target[0]);
        position[1] = stepToward(position[1], Math.abs(delta[1]), target[1]);

        if (position != null ^ target != null) return false;
        else if (position == null && target == null) return true;
        return position[0] == target[0] && position[1] == target[1];
    }

    /**
     * Returns the third stored value for unit, searched in its group; the right group is used when
     * unit is not in the left. Returns -1 when unit is absent. The group's positions must exist,
     * as they do after fight setup.
     */
    public final int findSlotIndex(Actor unit) {
        Actor actors[];
        int positions[][];
        if (inLeftGroup(unit)) {
            actors = leftActors;
            positions = leftPositions;
        } else {
            actors = rightActors;
            positions = rightPositions;
        }
        for (int i = 0; i < 5; i++) {
            if (actors[i] == unit) {
                return positions[i][2];
            }
        }

        return -1;
    }

    /**
     * Writes entry propertyID (0 to 2) of unit's stored position; it does nothing when unit is in
     * neither group.
     */
    public final void setSlotValue(Actor unit, int propertyID, int value) {
        Actor actors[];
        int positions[][];
        if (inLeftGroup(unit)) {
            actors = leftActors;
            positions = leftPositions;
        } else {
            actors = rightActors;
            positions = rightPositions;
        }
        for (int i = 0; i < 5; i++) {
            if (actors[i] == unit) {
                positions[i][propertyID] = value;
                return;
            }
        }
    }

    /**
     * Records the tile of the actor's target position, plus a third value starting at 0.
     */
    private static void storePosition(Actor actor, int[][] positions, int slot) {
        positions[slot] = new int[3];
        int[] pos = new int[2];
        GameScreen.toTile(
                GameScreen.highByte(actor.targetX), GameScreen.highByte(actor.targetY),
                pos);
        positions[slot][0] = pos[0];
        positions[slot][1] = pos[1];
        positions[slot][2] = 0;
    }

    /**
     * Ends a fight. Every member goes to state 0, and both groups and position tables are cleared.
     * phase returns to 0, any GameScreen object with hp 0 or below is set to 1 hp, and
     * waitingConfirm is raised.
     */
    private void resetGroups() {
        for (int i = 0; i < 5; i++) {
            if (leftActors[i] != null) {
                leftActors[i].setState(0);
            }
            leftActors[i] = null;
            if (rightActors[i] != null) {
                rightActors[i].setState(0);
            }
            rightActors[i] = null;
        }

        leftPositions = null;
        rightPositions = null;
        leftCount = 0;
        rightCount = 0;
        phase = 0;

        for (int i = 0; i < GameScreen.objectCount; i++) {
            if (GameScreen.objects[i].getHp() <= 0)
                GameScreen.objects[i].setHp(1);
        }
        GameScreen.waitingConfirm = true;
    }

    /**
     * True when addActor has added nobody to either group since the last resetGroups.
     */
    public final boolean isEmpty() {
        return leftCount == 0 && rightCount == 0;
    }

    /**
     * Adds a to a fight group by slot. Slots 6 to 10 join the left group, and 7 to 10 are first
     * shifted diagonally by 1280 world units (5 after the 8-bit shift); for example, slot 8 moves
     * +1280 in x and -1280 in y. Other slots join the right group while it has fewer than 5
     * members, recording their start position.
     */
    private void addActor(int slot, Actor a) {
        if (slot == 6
                || slot == 7
                || slot == 8
                || slot == 9
                || slot == 10) {
            if (slot == 7) {
                a.worldX += 1280;
                a.worldY += 1280;
            } else if (slot == 8) {
                a.worldX += 1280;
                a.worldY -= 1280;
            } else if (slot == 9) {
                a.worldX -= 1280;
                a.worldY -= 1280;
            } else if (slot == 10) {
                a.worldX -= 1280;
                a.worldY += 1280;
            }
            leftActors[leftCount] = a;
            leftCount++;
        } else if (rightCount < 5) {
            rightActors[rightCount] = a;
            rightCoords[rightCount << 1] = a.worldX;
            rightCoords[(rightCount << 1) + 1] = a.worldY;
            rightCount++;
        }
    }

    /**
     * True when tile (x, y) is the target tile of any group member; current positions are not
     * checked.
     */
    private static boolean isOccupied(int x, int y, Actor[] actors) {
        int[] pos = new int[2];
        for (int i = 0; i < 5; i++) {
            if (actors[i] == null) continue;
            GameScreen.toTile(
                    GameScreen.highByte(actors[i].targetX), GameScreen.highByte(actors[i].targetY),
                    pos);
            if (x == pos[0] && y == pos[1]) return true;
        }

        return false;
    }

    /**
     * True when any tile is partly blocked along row y0 from x0 to x1, or along column x0 from y0
     * to y1, both ranges inclusive.
     */
    private static boolean isBlocked(int x0, int y0, int x1, int y1) {
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
            if (GameScreen.isPartlyBlocked(x, y0))
                return true;
        }

        for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
            if (GameScreen.isPartlyBlocked(x0, y))
                return true;
        }

        return false;
    }

    /**
     * Picks a target tile near a's tile by adding a random offset from BaseCanvas.random(-2, 3) on
     * each axis. The tile is kept when unblocked, not another member's target, and reachable by
     * the row-then-column check. Otherwise the 5 by 5 square around a's tile is scanned column by
     * column from (-2, -2) and the first acceptable tile is taken; if none is, the last scanned
     * tile (+2, +2) is used. Returns world coordinates, projected and shifted left by 8.
     */
    public static int[] findFreeSpace(Actor a, Actor[] actors) {
        /* find a spot for this actor */
        int[] out = new int[2];
        GameScreen.toTile(
                GameScreen.highByte(a.worldX), GameScreen.highByte(a.worldY),
                out);
        int x = out[0] + BaseCanvas.random(-2, 3);
        int y = out[1] + BaseCanvas.random(-2, 3);
        if (isOccupied(x, y, actors) || GameScreen.isPartlyBlocked(x, y) || isBlocked(out[0], out[1], x, y)) {
            boolean found = false;
            for (int i = -2; i <= 2; i++) {
                for (int j = -2; j <= 2; j++) {
                    x = out[0] + i;
                    y = out[1] + j;
                    if (GameScreen.isPartlyBlocked(x, y)) continue;
                    if (isOccupied(x, y, actors)) continue;
                    if (isBlocked(out[0], out[1], x, y)) continue;
                    found = true;
                    break;
                }
                if (found) break;
            }
        }
        GameScreen.projectOffset(x, y, out);
        out[0] = GameScreen.shiftLeft8(out[0]);
        out[1] = GameScreen.shiftLeft8(out[1]);
        return out;
    }

    /**
     * True when a left seat is empty or holds an inactive dead actor, so assignActor has somewhere
     * to put one.
     */
    public final boolean needsActor() {
        for (int i = 0; i < 5; i++) {
            if (leftActors[i] == null) {
                return true;
            } else if (!leftActors[i].active && leftActors[i].isDead()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts clientActor into the first left seat that is empty or holds an inactive dead actor,
     * stopping the old occupant. It takes the first of slots 6 to 10 that suits the seat, starts
     * on slot 11, and gets a free target tile, state 109 and zero kills. Slot 11 must be bound and
     * the fight set up. If no slot matches, the next seat is tried.
     */
    public final void assignActor(Actor clientActor) {
        // make sure it has a sprite
        if (clientActor.actorRef == null) {
            clientActor.actorRef = new SoundManager();
        }
        if (clientActor.actorRef.sprite == null) {
            clientActor.actorRef.setSprite(GameScreen.sprites[41]);
            clientActor.actorRef.setAnimation(0, -1);
        }

        for (int s = 0; s < 5; s++) {
            boolean updateNow = leftActors[s] == null;
            if (!updateNow) updateNow |= !leftActors[s].active && leftActors[s].isDead();
            if (!updateNow) continue;
            if (leftActors[s] != null) stopActor(leftActors[s]);

            // update slots that held this actor
            for (int n = 6; n <= 10; n++) {
                // A slot is skipped unless it matches the seat: empty when the seat is empty, or
                // holding the seat's old actor.
                if ((slots[n] != null || leftActors[s] != null) && slots[n] != leftActors[s]) continue;
                slots[n] = clientActor;
                leftActors[s] = clientActor;
                clientActor.owner = this;
                clientActor.scriptLinked = clientActor.listIndex != 0;
                Actor.link(clientActor, 0);

                clientActor.worldX = slots[11].worldX;
                clientActor.worldY = slots[11].worldY;

                int[] spot = findFreeSpace(leftActors[s], leftActors);

                leftActors[s].targetX = spot[0];
                leftActors[s].targetY = spot[1];

                clientActor.solid = true;
                clientActor.active = true;
                storePosition(leftActors[s], leftPositions, s);

                clientActor.setState(109);
                clientActor.kills = 0;
                return;
            }

        }
    }

    /**
     * True when clientActor is one of the five left seats.
     */
    public final boolean inLeftGroup(Actor clientActor) {
        for (int i = 0; i < 5; i++) {
            if (leftActors[i] == clientActor) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when clientActor is one of the five right seats.
     */
    public final boolean inRightGroup(Actor clientActor) {
        for (int i = 0; i < 5; i++) {
            if (rightActors[i] == clientActor) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks an opponent: the first living opposing member with no target, else the first living
     * one, else null. Actors not in the left group are treated as right-side.
     */
    public final Actor findIdleActor(Actor clientActor) {
        Actor[] actors = inLeftGroup(clientActor) ? rightActors : leftActors;
        for (int i = 0; i < 5; i++) {
            if (actors[i] == null) continue;
            if (actors[i].target != null || actors[i].isDead()) continue;
            return actors[i];
        }

        for (int i = 0; i < 5; i++) {
            if (actors[i] == null) continue;
            if (!actors[i].isDead()) return actors[i];
        }

        return null;
    }

    /**
     * True when every member is missing, or both dead and inactive. Example: one dead member that
     * is still active keeps the side unfinished.
     */
    private static boolean allFinished(Actor[] actors) {
        boolean finished = true;
        for (int i = 0; i < 5; i++) {
            if (actors[i] == null || actors[i].isDead() && !actors[i].active) continue;
            finished = false;
            break;
        }
        return finished;
    }

    /**
     * True when no member is both active and alive.
     */
    public static boolean allIdle(Actor[] actors) {
        boolean idle = true;
        for (int i = 0; i < 5; i++) {
            if (actors[i] == null ||
                    !actors[i].active || actors[i].isDead()) continue;
            idle = false;
            break;
        }
        return idle;
    }
}
