/*
 * Holds the shared world state for a MIDP game: static arrays of player-controlled and scripted
 * sprites (Player), items (Creature), a per-level event table, and progress values that persist in
 * a record store. A level loads in three steps through handleCommand: sprites, then the map, then
 * items with their unlocks and events, each read from binary resource tables named by level
 * number. Each tick, updateFrame runs the event table, updates sprites, map and items, applies
 * tile interactions, moves the camera, and finally runs the level script, which opens dialogues or
 * story screens on GameCanvas. The static find and has methods answer tile-occupancy questions by
 * scanning the same shared arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameState {
    /**
     * Taken from GameCanvas.instance in the constructor, so that instance must exist before a
     * GameState is built.
     */
    GameCanvas screen;
    TileMap map;
    /**
     * Index into sprites of the character the keys control; drawHud reads 1 - currentPlayer as the
     * other character, so the value stays 0 or 1.
     */
    public static byte currentPlayer;
    public static short tickCounter;
    public static short[][] levelData;
    /**
     * One row per rule: column 0 is the opcode, column 1 the watched sprite, column 2 the target
     * sprite or item. Levels 5 and 13 get an empty table.
     */
    public static short[][] eventScript;
    /**
     * Static so the static query methods can scan it. Indices 0 and 1 are the two characters; the
     * level script also refers to indices 2 to 4 and 13.
     */
    static Player[] sprites;
    static Creature[] items;
    /**
     * Rows of {level, item index}; only the first unlockCount rows are read by applyUnlocks. The
     * whole 17 by 2 table is written to and read from the save record.
     */
    static byte[][] unlockRecords;
    static byte unlockCount;
    /**
     * applyUnlocks compares this against 0, 1 and 2 to power one extra item each on levels 3, 6
     * and 10.
     */
    public byte progress;
    /**
     * Position in the current level's script. runScriptStep itself advances it only after a story
     * screen; dialogue steps leave it unchanged there.
     */
    byte scriptStep;
    static byte level;
    /**
     * Persisted as the first byte of the save record.
     */
    static byte saveMode;
    static Random random;
    public static final byte PHASE_INTRO = 0;
    public static final byte PHASE_PLAY = 1;
    public static final byte PHASE_PAUSE = 2;
    public static final byte PHASE_OVER = 3;
    /**
     * Source rectangles of image 15, drawn with anchor 36 (Graphics.BOTTOM | LEFT). Entry 0 is 41
     * pixels high, so entry 1 is placed 41 pixels above it; entry 2 marks an empty slot, and pairs
     * 6/3 and 4/5 are chosen by currentPlayer.
     */
    short[][] hudRects = { { 0, 37, 176, 41 }, { 0, 3, 34, 34 }, { 34, 0, 16, 17 },
            { 87, 0, 30, 37 }, { 57, 0, 30, 37 }, { 117, 0, 30, 37 },
            { 147, 0, 29, 37 } };
    byte pendingAction;
    /**
     * Opened by openSaveStore and closed again at the end of both saveGame and loadGame, on
     * success or failure.
     */
    RecordStore recordStore;
    // Every method returns early unless these match the shared check table.
    public static int integrityCode14 = 2838;
    public static int integrityCode15 = 60681;
    public static int integrityCode16 = 49541;
    public static int integrityCode17 = 48024;

    public void verifyIntegrity() {
        if (integrityCode17 != Integrity.codes[17]) {
            return;
        }
    }

    /**
     * The map gets the canvas width, a fixed 180, and a reference back to this state. Sprites and
     * items stay unloaded until handleCommand runs.
     */
    public GameState() {
        this.progress = 0;
        this.scriptStep = 0;
        this.pendingAction = 0;
        this.screen = GameCanvas.instance;
        this.map = new TileMap(GameCanvas.WIDTH, 180, this);
    }

    /**
     * Requires sprites to be loaded; acts only on the sprite chosen by currentPlayer.
     */
    public void stopCurrentSprite() {
        if (integrityCode17 != Integrity.codes[17]) {
            return;
        }
        sprites[currentPlayer].stopWalking();
    }

    public void moveCurrentSprite(final int keyCode) {
        if (integrityCode17 != Integrity.codes[17]) {
            return;
        }
        sprites[currentPlayer].handleKey(keyCode);
    }

    /**
     * Replaces the unlock table with a fresh 17-row one so no earlier records remain, and zeroes
     * every counter that saveGame writes.
     */
    public void resetProgress() {
        if (integrityCode16 != Integrity.codes[16]) {
            return;
        }
        unlockRecords = new byte[17][2];
        unlockCount = 0;
        saveMode = 0;
        this.scriptStep = 0;
        this.progress = 0;
    }

    /**
     * Each row of the items table needs at least five columns, passed straight to the Creature
     * constructor together with the row index.
     */
    public void loadItems(final int level) {
        if (integrityCode17 != Integrity.codes[17]) {
            return;
        }
        final short[][] dat = readShortTable("items" + level + ".dat");
        items = new Creature[dat.length];
        for (int i = 0; i < dat.length; ++i) {
            items[i] = new Creature(this, dat[i][0], dat[i][1], dat[i][2],
                    dat[i][3], dat[i][4], i);
        }
    }

    /**
     * Same row layout as loadItems, but builds Player objects into the shared sprites array.
     */
    public void loadSprites(final int level) {
        if (integrityCode17 != Integrity.codes[17]) {
            return;
        }
        final short[][] dat = readShortTable("sprites" + level + ".dat");
        sprites = new Player[dat.length];
        for (int i = 0; i < dat.length; ++i) {
            sprites[i] = new Player(this, dat[i][0], dat[i][1], dat[i][2],
                    dat[i][3], dat[i][4], i);
        }
    }

    /**
     * Levels 5 and 13 read no event file; level 5's behavior comes from updateSceneState instead.
     */
    public void loadEvents(final int level) {
        if (integrityCode17 != Integrity.codes[17]) {
            return;
        }
        if (level == 5 || level == 13) {
            eventScript = new short[0][];
        } else {
            eventScript = readShortTable("events" + level + ".dat");
        }
    }

    /**
     * Rules are re-evaluated every tick, so targets follow the watched sprite both ways: opcode 0
     * puts the target sprite in state 9 while the watched sprite is in state 9 and in state 0
     * otherwise; opcode 1 shows the target item only during that time. Other opcodes are ignored.
     */
    public void runEvents() {
        if (integrityCode17 != Integrity.codes[17]) {
            return;
        }
        for (int i = 0; i < eventScript.length; ++i) {
            switch (eventScript[i][0]) {
                case 0: {
                    if (sprites[eventScript[i][1]].state == 9) {
                        sprites[eventScript[i][2]].setNextState((byte) 9);
                        break;
                    }
                    sprites[eventScript[i][2]].setNextState((byte) 0);
                    break;
                }
                case 1: {
                    if (sprites[eventScript[i][1]].state == 9) {
                        items[eventScript[i][2]].visible = true;
                        break;
                    }
                    items[eventScript[i][2]].visible = false;
                    break;
                }
            }
        }
        // Level-specific logic runs after the table rules, so it sees the states they set this
        // tick.
        switch (level) {
            case 5: {
                updateSceneState();
                break;
            }
            case 9: {
                // Relocates item 0 once sprite 13 stands on it in state 5 during frames 8 through
                // 12 inclusive.
                if (sprites[13].x == items[0].x && sprites[13].y == items[0].y
                        && sprites[13].state == 5 && sprites[13].frame > 7
                        && sprites[13].frame < 13) {
                    randomizeItemPosition();
                    break;
                }
                break;
            }
        }
    }

    public void randomizeItemPosition() {
        if (integrityCode17 != Integrity.codes[17]) {
            return;
        }
        final short[][] positions = { { 72, 24 }, { 216, 24 } };
        // The unsigned shift clears the sign bit so the remainder is never negative; for example
        // nextInt() returning -1 gives 2147483647, remainder 1, which picks (216, 24).
        final int pick = (random.nextInt() >>> 1) % 2;
        items[0].x = positions[pick][0];
        items[0].y = positions[pick][1];
    }

    /**
     * Cycles sprites 2 to 4 through a phase kept in their delay fields: any cooldown of 1 sets
     * delay 1; when all are idle at delay 1 they get patrol roles and delay -1; when all are idle
     * at delay -1 they get alternate roles, a new attacker and delay 0.
     */
    public void updateSceneState() {
        if (integrityCode16 != Integrity.codes[16]) {
            return;
        }
        if (this.allSpritesReady(-1)) {
            this.assignAltRoles();
            // The hp of the sprite currently attacking is carried over to all three, so switching
            // the attacker does not heal it; 4 is used when none is attacking.
            short hp = 4;
            for (int i = 2; i < 5; ++i) {
                if (sprites[i].attacking) {
                    hp = sprites[i].hp;
                }
            }
            // Yields 2, 3 or 4, one of the three sprites this method drives.
            final int attacker = (random.nextInt() >>> 1) % 3 + 2;
            for (int j = 2; j < 5; ++j) {
                if (j == attacker) {
                    sprites[j].attacking = true;
                } else {
                    sprites[j].attacking = false;
                }
                sprites[j].hp = hp;
            }
            for (int k = 2; k < 5; ++k) {
                sprites[k].delay = 0;
                sprites[k].frame = 0;
            }
        } else if (this.allSpritesReady(1)) {
            this.assignPatrolRoles();
            for (int l = 2; l < 5; ++l) {
                sprites[l].delay = -1;
                sprites[l].frame = 0;
            }
        } else {
            if (sprites[2].cooldown != 1 && sprites[3].cooldown != 1
                    && sprites[4].cooldown != 1) {
                return;
            }
            for (int i = 2; i < 5; ++i) {
                sprites[i].delay = 1;
            }
        }
    }

    /**
     * A sprite counts as ready only when its state is 0 and its delay equals delay; one sprite that
     * fails either test makes the whole check false.
     */
    public boolean allSpritesReady(final int delay) {
        if (integrityCode14 != Integrity.codes[14]) {
            return false;
        }
        // Only sprites 2 to 4 are checked, the group updateSceneState moves together.
        for (int i = 2; i < 5; ++i) {
            if (sprites[i].state != 0 || sprites[i].delay != delay) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sprite 3 is left alone; sprites 2 and 4 face 2 and 6 and enter state 7. assignAltRoles uses
     * the same calls with the facings swapped.
     */
    public void assignPatrolRoles() {
        if (integrityCode17 != Integrity.codes[17]) {
            return;
        }
        sprites[2].setFacing((byte) 2);
        sprites[2].setNextState((byte) 7);
        sprites[4].setFacing((byte) 6);
        sprites[4].setNextState((byte) 7);
    }

    public void assignAltRoles() {
        if (integrityCode15 != Integrity.codes[15]) {
            return;
        }
        sprites[2].setFacing((byte) 6);
        sprites[2].setNextState((byte) 7);
        sprites[4].setFacing((byte) 2);
        sprites[4].setNextState((byte) 7);
    }

    /**
     * True for exactly one frame of an attack: a sprite among 2 to 4 in state 2 at frame 5 hits
     * the tile containing the point 24 pixels below its position.
     */
    public static boolean isAttackedTile(final int tile) {
        if (integrityCode14 != Integrity.codes[14]) {
            return false;
        }
        for (int i = 2; i < 5; ++i) {
            if (sprites[i].state == 2 && sprites[i].frame == 5
                    && tile == TileMap.tileIndexAt(sprites[i].x,
                            sprites[i].y + 24)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dangerous sprites are live ones of kinds 3 to 6; kind 5 counts only while in state 5. On
     * level 13 the target point of sprite 2 is dangerous too.
     */
    public static boolean hasHazardAt(final int self, final int tile) {
        if (integrityCode14 != Integrity.codes[14]) {
            return false;
        }
        for (int i = 0; i < sprites.length; ++i) {
            if (sprites[i].kind > 2
                    && sprites[i].kind < 7
                    && sprites[i].hp > 0
                    && (sprites[i].kind != 5 || sprites[i].state == 5)
                    && tile == TileMap.tileIndexAt(sprites[i].x, sprites[i].y)) {
                return true;
            }
        }
        return level == 13
                && tile == TileMap.tileIndexAt(sprites[2].targetX,
                        sprites[2].targetY);
    }

    /**
     * Needs both characters idle in state 0 and exactly two sprites of kind 16 in state 9; a third
     * such sprite would make the count 3 and fail the test.
     */
    public static boolean isGoalReached() {
        if (integrityCode15 != Integrity.codes[15]) {
            return false;
        }
        int count = 0;
        if (sprites[0].state == 0 && sprites[1].state == 0) {
            for (int i = 0; i < sprites.length; ++i) {
                if (sprites[i].kind == 16 && sprites[i].state == 9) {
                    ++count;
                }
            }
            return count == 2;
        }
        return false;
    }

    /**
     * Returns the first matching index in array order, or -1 when none blocks the tile.
     */
    public static byte findBlockingSprite(final int self, final int tile) {
        if (integrityCode17 != Integrity.codes[17]) {
            return 0;
        }
        for (int i = 0; i < sprites.length; ++i) {
            // A sprite never blocks itself, and kinds 9 and 10 stop blocking once in state 9.
            // Kinds 2 to 6, 14 and 15 never block.
            if (i != self
                    && (sprites[i].kind != 9 || sprites[i].state != 9)
                    && (sprites[i].kind != 10 || sprites[i].state != 9)
                    && (sprites[i].kind <= 1 || sprites[i].kind >= 7)
                    && sprites[i].kind != 14
                    && sprites[i].kind != 15
                    && tile == TileMap
                            .tileIndexAt(sprites[i].x, sprites[i].y)) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * Returns the first kind 10 sprite idle in state 0 on the tile, or -1.
     */
    public static byte findSpriteIndexAt(final int tile) {
        if (integrityCode16 != Integrity.codes[16]) {
            return 0;
        }
        for (int i = 0; i < sprites.length; ++i) {
            if (sprites[i].kind == 10 && sprites[i].state == 0
                    && tile == TileMap.tileIndexAt(sprites[i].x,
                            sprites[i].y)) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * Only visible items of kind 0 are considered, and the first one in array order that is on or
     * beside the tile is returned.
     */
    public static byte findFreeItemAt(final int tile) {
        if (integrityCode15 != Integrity.codes[15]) {
            return 0;
        }
        for (int i = 0; i < items.length; ++i) {
            if (items[i].kind == 0 && items[i].visible) {
                // Matches items standing on the tile or on one of its neighbors in the even
                // directions 0, 2, 4 and 6.
                for (int j = 0; j < 4; ++j) {
                    if (Creature.neighborIndex(j * 2, tile) == TileMap
                            .tileIndexAt(items[i].x, items[i].y)) {
                        return (byte) i;
                    }
                }
                if (tile == TileMap.tileIndexAt(items[i].x, items[i].y)) {
                    return (byte) i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first unpowered item of kind 5 on the tile, or -1.
     */
    public static byte findPickupAt(final int tile) {
        if (integrityCode14 != Integrity.codes[14]) {
            return 0;
        }
        for (int i = 0; i < items.length; ++i) {
            if (!items[i].powered && items[i].kind == 5
                    && tile == TileMap.tileIndexAt(items[i].x, items[i].y)) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * Any unpowered item on the tile except kinds 3 and 4 matches; the first in array order is
     * returned, or -1.
     */
    public static byte findItemAt(final int tile) {
        if (integrityCode17 != Integrity.codes[17]) {
            return 0;
        }
        for (int i = 0; i < items.length; ++i) {
            if (!items[i].powered && items[i].kind != 3
                    && items[i].kind != 4
                    && tile == TileMap.tileIndexAt(items[i].x, items[i].y)) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * Only visible items of kinds 0 and 3 match; whether an item is powered is not checked.
     */
    public static byte findDroppableItemAt(final int tile) {
        if (integrityCode14 != Integrity.codes[14]) {
            return 0;
        }
        for (int i = 0; i < items.length; ++i) {
            if ((items[i].kind == 0 || items[i].kind == 3)
                    && items[i].visible
                    && tile == TileMap.tileIndexAt(items[i].x, items[i].y)) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * Translating by the camera lets map, sprites and items draw in world coordinates. The HUD is
     * then anchored at the camera's left edge and the bottom of the screen, which places it at the
     * bottom-left of the visible area.
     */
    public void render(final Graphics graphics) {
        if (integrityCode15 != Integrity.codes[15]) {
            return;
        }
        graphics.translate(-TileMap.cameraX, -TileMap.cameraY);
        this.map.render(graphics);
        for (int i = 0; i < sprites.length; ++i) {
            sprites[i].draw();
        }
        for (int j = 0; j < items.length; ++j) {
            items[j].draw();
        }
        this.drawHud(graphics, TileMap.cameraX, TileMap.cameraY + GameCanvas.HEIGHT);
    }

    /**
     * Must run after loadItems, since it sets flags on the new items array; handleCommand step 2
     * keeps that order. A record {3, 6} powers items[6] whenever level 3 is loaded.
     */
    public void applyUnlocks() {
        if (integrityCode16 != Integrity.codes[16]) {
            return;
        }
        for (int i = 0; i < unlockCount; ++i) {
            if (unlockRecords[i][0] == level) {
                items[unlockRecords[i][1]].powered = true;
            }
        }
        switch (level) {
            case 3: {
                if (this.progress > 0) {
                    items[6].powered = true;
                    break;
                }
                break;
            }
            case 6: {
                if (this.progress > 1) {
                    items[5].powered = true;
                    break;
                }
                break;
            }
            case 10: {
                if (this.progress > 2) {
                    items[8].powered = true;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Events run first so state changes they request apply in this tick's sprite updates; tile
     * interaction follows movement, and the script runs last to judge the finished tick.
     */
    public void updateFrame() {
        if (integrityCode15 != Integrity.codes[15]) {
            return;
        }
        runEvents();
        for (int i = 0; i < sprites.length; ++i) {
            sprites[i].update();
        }
        this.map.update();
        for (int j = 0; j < items.length; ++j) {
            items[j].update();
        }
        updateSprites();
        // The camera follows the horizontal center of the controlled sprite: drawX 100 with
        // hitboxWidth 24 targets x 112.
        this.map.followTarget(sprites[currentPlayer].drawX
                + sprites[currentPlayer].hitboxWidth / 2,
                sprites[currentPlayer].drawY);
        runScriptStep();
    }

    /**
     * Resets the text page, line and revealed-character cursors so the chapter starts from its
     * beginning, and puts the controlled sprite into state 0 so it stops moving during the
     * dialogue.
     */
    public void startDialogue(final int chapterIndex) {
        if (integrityCode14 != Integrity.codes[14]) {
            return;
        }
        GameCanvas.textPage = 0;
        GameCanvas.lineIndex = 0;
        GameCanvas.revealedChars = 0;
        GameCanvas.chapterIndex = (byte) chapterIndex;
        GameCanvas.setState(GameCanvas.STATE_DIALOGUE);
        sprites[currentPlayer].setNextState((byte) 0);
    }

    /**
     * A character at zero hp ends the stage before any goal or script check, and reaching the goal
     * preempts the level script.
     */
    public void runScriptStep() {
        if (integrityCode14 != Integrity.codes[14]) {
            return;
        }
        if (sprites[0].hp <= 0 || sprites[1].hp <= 0) {
            GameCanvas.setState(GameCanvas.STATE_STAGE_END);
            return;
        }
        if (isGoalReached()) {
            GameCanvas.setStoryIndex(10);
            return;
        }
        // Levels 7 and 9 leave this switch with break and continue to the sprite 13 check and
        // steps 10 and 11 below; every other listed level returns inside it, and unlisted levels
        // return through default.
        switch (level) {
            case 0: {
                switch (this.scriptStep) {
                    case 0: {
                        this.startDialogue(0);
                        break;
                    }
                    case 1: {
                        this.startDialogue(1);
                        break;
                    }
                    case 2: {
                        if (sprites[0].y == 192) {
                            this.startDialogue(2);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        this.startDialogue(3);
                        break;
                    }
                    case 4: {
                        // True while neither character stands on (24, 48) or (72, 48); the step
                        // then waits for a later tick.
                        if ((sprites[0].x != 24 || sprites[0].y != 48)
                                && (sprites[0].x != 72 || sprites[0].y != 48)
                                && (sprites[1].x != 24 || sprites[1].y != 48)
                                && (sprites[1].x != 72 || sprites[1].y != 48)) {
                            break;
                        }
                        this.startDialogue(4);
                        break;
                    }
                }
                return;
            }
            case 7: {
                switch (this.scriptStep) {
                    case 8: {
                        if (sprites[1].x == 192 && sprites[1].y == 168) {
                            GameCanvas.setStoryIndex(2);
                            ++this.scriptStep;
                            break;
                        }
                        break;
                    }
                    case 9: {
                        this.startDialogue(7);
                        break;
                    }
                    default: {
                        GameCanvas.setStoryIndex(10);
                        break;
                    }
                }
                break;
            }
            case 13: {
                // Setting hp to -1 means the hp == 0 test fails afterwards, so scriptStep is
                // forced to 16 only once and can move past it.
                if (sprites[2].hp == 0) {
                    this.scriptStep = 16;
                    sprites[2].hp = -1;
                }
                switch (this.scriptStep) {
                    case 12: {
                        GameCanvas.setStoryIndex(4);
                        ++this.scriptStep;
                        break;
                    }
                    case 13: {
                        this.startDialogue(9);
                        break;
                    }
                    case 14: {
                        this.startDialogue(10);
                        break;
                    }
                    case 16: {
                        GameCanvas.setStoryIndex(5);
                        ++this.scriptStep;
                        break;
                    }
                    case 17: {
                        // 17 is the full capacity of unlockRecords; with every unlock collected
                        // story 6 is shown and the step stays, otherwise the script moves on to
                        // 18.
                        if (unlockCount == 17) {
                            GameCanvas.setStoryIndex(6);
                            break;
                        }
                        ++this.scriptStep;
                        break;
                    }
                    case 18: {
                        GameCanvas.setStoryIndex(7);
                        ++this.scriptStep;
                        break;
                    }
                    case 19: {
                        GameCanvas.setStoryIndex(8);
                        ++this.scriptStep;
                        break;
                    }
                    case 20: {
                        GameCanvas.setStoryIndex(9);
                        break;
                    }
                }
                return;
            }
            case 5: {
                // Losing whichever sprite currently attacks also sends the story to index 10.
                if (sprites[2].hp <= 0 && sprites[2].attacking
                        || sprites[3].hp <= 0 && sprites[3].attacking
                        || sprites[4].hp <= 0 && sprites[4].attacking) {
                    GameCanvas.setStoryIndex(10);
                    return;
                }
                switch (this.scriptStep) {
                    case 6: {
                        GameCanvas.setStoryIndex(1);
                        ++this.scriptStep;
                        break;
                    }
                    case 7: {
                        this.startDialogue(6);
                        break;
                    }
                }
                return;
            }
            case 9:
                break;
            case 1: {
                switch (this.scriptStep) {
                    case 5: {
                        // Both bounds are strict: the character must be past x 153 and y 276.
                        if (sprites[0].x > 153 && sprites[0].y > 276) {
                            this.startDialogue(5);
                            break;
                        }
                        break;
                    }
                }
                return;
            }
            default:
                return;
        }
        // Reached only from levels 7 and 9; the death of sprite 13 leads to story index 10.
        if (sprites[13].hp <= 0) {
            GameCanvas.setStoryIndex(10);
            return;
        }
        switch (this.scriptStep) {
            case 10: {
                GameCanvas.setStoryIndex(3);
                ++this.scriptStep;
                break;
            }
            case 11: {
                this.startDialogue(8);
                break;
            }
        }
    }

    /**
     * Runs after every sprite has updated, so each sprite meets tiles at its new position.
     */
    public void updateSprites() {
        if (integrityCode17 != Integrity.codes[17]) {
            return;
        }
        for (int i = 0; i < sprites.length; ++i) {
            sprites[i].interactTile();
        }
    }

    /**
     * x and y are the bottom-left corner for anchor 36 (Graphics.BOTTOM | LEFT); every entry is
     * queued into GraphicsCache at priority 1000 rather than drawn on graphics directly.
     */
    final void drawHud(final Graphics graphics, final int x, final int y) {
        if (integrityCode14 != Integrity.codes[14]) {
            return;
        }
        GraphicsCache.addImageShortsEntry(15, x, y, this.hudRects[0], 36,
                (byte) 0, 1000);
        GraphicsCache.addImageShortsEntry(15, x, y - 41, this.hudRects[1], 36,
                (byte) 0, 1000);
        GraphicsCache.addImageShortsEntry(15, x + 29, y,
                this.hudRects[(currentPlayer != 0) ? 4 : 6], 36, (byte) 0, 1000);
        GraphicsCache.addImageShortsEntry(15, x + 23, y - 4,
                this.hudRects[(currentPlayer != 0) ? 5 : 3], 36, (byte) 0, 1000);
        if (sprites[currentPlayer].heldIndexA == -1) {
            GraphicsCache.addImageShortsEntry(15, x + 115, y - 10,
                    this.hudRects[2], 36, (byte) 0, 1000);
        } else {
            // The held item's kind indexes three-entry tables, so only kinds 0, 1 and 2 can be
            // shown here; kind 1 draws Creature.sprites[8] at x + 117, y - 11.
            final byte kind = items[sprites[currentPlayer].heldIndexA].kind;
            final byte[] rectIndex = { 15, 8, 12 };
            final byte[] offsetsX = { 5, 2, 2 };
            final byte[] offsetsY = { 3, 1, 3 };
            GraphicsCache.addImageShortsEntry(16, x + 115 + offsetsX[kind], y
                    - 10 - offsetsY[kind], Creature.sprites[rectIndex[kind]], 36,
                    (byte) 0, 1000);
        }
        if (sprites[currentPlayer].heldIndexB == -1) {
            GraphicsCache.addImageShortsEntry(15, x + 149, y - 10,
                    this.hudRects[2], 36, (byte) 0, 1000);
        } else {
            GraphicsCache.addImageShortsEntry(16, x + 153, y - 14,
                    Creature.sprites[18], 36, (byte) 0, 1000);
        }
        // One heart per hp point, 12 pixels apart. Source x steps 8 pixels over a four-frame
        // cycle, and adding 32 picks the second character's set: with frameCounter 6 and
        // currentPlayer 0, the top row uses x 16 and the bottom row x 48.
        for (int i = 0; i < sprites[currentPlayer].hp; ++i) {
            GraphicsCache.addImageRegionEntry(13, x + 59 + 12 * i, y - 23,
                    8 * (GameMIDlet.frameCounter % 4)
                            + ((currentPlayer != 0) ? 32 : 0), 0, 8, 16, 36,
                    (byte) 0, 1000);
        }
        for (int j = 0; j < sprites[1 - currentPlayer].hp; ++j) {
            GraphicsCache.addImageRegionEntry(13, x + 59 + 12 * j, y - 7,
                    8 * (GameMIDlet.frameCounter % 4)
                            + ((currentPlayer != 0) ? 0 : 32), 0, 8, 16, 36,
                    (byte) 0, 1000);
        }
    }

    /**
     * updateFrame reads sprites, items and eventScript, so steps 0 and 2 must both have run for
     * the current level before play; step 2 depends on items created inside itself.
     */
    public void handleCommand(final byte step) {
        if (integrityCode14 != Integrity.codes[14]) {
            return;
        }
        switch (step) {
            case 0: {
                currentPlayer = 0;
                this.loadSprites(level);
                break;
            }
            case 1: {
                this.map.loadMap(level);
                break;
            }
            case 2: {
                this.loadItems(level);
                this.applyUnlocks();
                this.loadEvents(level);
                break;
            }
        }
    }

    /**
     * A mode other than 0 or 1 queues nothing. For 305 in mode 0 with 8-pixel glyphs, spacing 1
     * and x 10, digits 3, 0 and 5 go to x 10, 19 and 28.
     */
    public static void drawNumber(final byte imageIndex, int value, int x, final int y,
            final int mode, final int spacing, final int priority) {
        if (integrityCode14 != Integrity.codes[14]) {
            return;
        }
        int digitCount = 0;
        // Ten slots limit the number to ten digits, which is enough for any positive int. A
        // negative value gives negative digits.
        final int[] digits = new int[10];
        // do/while so that zero still produces one digit. Digits are stored least significant
        // first, e.g. 305 becomes {5,0,3} with digitCount = 3.
        do {
            digits[digitCount] = value % 10;
            value /= 10;
            ++digitCount;
        } while (value > 0);
        // The digit strip holds ten equally wide glyphs.
        final int glyphWidth = GraphicsCache.getImage(imageIndex).getWidth() / 10;
        final int glyphHeight = GraphicsCache.getImage(imageIndex).getHeight();
        // Mode 0 draws from the most significant digit rightward from x. Mode 1 draws from the
        // least significant digit leftward, anchored with flag 40 instead of 36. Each step
        // advances by the glyph width plus the spacing.
        switch (mode) {
            case 0: {
                for (int i = digitCount - 1; i >= 0; --i) {
                    GraphicsCache.addImageRegionEntry(imageIndex, x, y, digits[i]
                            * glyphWidth, 0, glyphWidth, glyphHeight, 36, (byte) 0, priority);
                    x += spacing + glyphWidth;
                }
                break;
            }
            case 1: {
                for (int j = 0; j <= digitCount - 1; ++j) {
                    GraphicsCache.addImageRegionEntry(imageIndex, x, y, digits[j]
                            * glyphWidth, 0, glyphWidth, glyphHeight, 40, (byte) 0, priority);
                    x -= spacing + glyphWidth;
                }
                break;
            }
        }
    }

    /**
     * Format: rows and columns as big-endian shorts, then rows times columns shorts in row order.
     * A 3 by 5 table takes 4 + 30 = 34 bytes. The leading slash resolves the name from the
     * resource root.
     */
    public static short[][] readShortTable(final String name) {
        if (integrityCode15 != Integrity.codes[15]) {
            return null;
        }
        final DataInputStream dataInputStream = new DataInputStream(
                "".getClass().getResourceAsStream("/" + name));
        short[][] table = null;
        int i = 0;
        try {
            final short rows = dataInputStream.readShort();
            final short cols = dataInputStream.readShort();
            table = new short[rows][cols];
            while (i < rows) {
                for (int j = 0; j < cols; ++j) {
                    table[i][j] = dataInputStream.readShort();
                }
                ++i;
            }
            dataInputStream.close();
            return table;
        } catch (IOException ex) {
            ex.printStackTrace();
            return table;
        }
    }

    /**
     * Format: a short row count followed by four bytes per row, so 2 rows take 10 bytes. The name
     * is used as given, so without a leading slash it resolves relative to this class's package.
     */
    public byte[][] readByteTable(final String name) {
        if (integrityCode14 != Integrity.codes[14]) {
            return null;
        }
        final DataInputStream dataInputStream = new DataInputStream(this
                .getClass().getResourceAsStream(name));
        byte[][] table = null;
        int i = 0;
        try {
            final short rows = dataInputStream.readShort();
            table = new byte[rows][4];
            while (i < rows) {
                table[i][0] = dataInputStream.readByte();
                table[i][1] = dataInputStream.readByte();
                table[i][2] = dataInputStream.readByte();
                table[i][3] = dataInputStream.readByte();
                ++i;
            }
            dataInputStream.close();
            return table;
        } catch (IOException ex) {
            ex.printStackTrace();
            return table;
        }
    }

    /**
     * Format: one row-count byte, then for each row a count byte followed by that many five-byte
     * groups; both counts go through GraphicsCache.unsignedByte. A row count byte of 3 is followed
     * by 15 bytes.
     */
    public byte[][] readPackedTable(final String name) {
        if (integrityCode16 != Integrity.codes[16]) {
            return null;
        }
        final DataInputStream dataInputStream = new DataInputStream(this
                .getClass().getResourceAsStream(name));
        byte[][] table = null;
        try {
            table = new byte[GraphicsCache.unsignedByte(dataInputStream
                    .readByte())][];
            for (int i = 0; i < table.length; ++i) {
                table[i] = new byte[GraphicsCache.unsignedByte(dataInputStream
                        .readByte()) * 5];
                for (int j = 0; j < table[i].length; ++j) {
                    table[i][j] = dataInputStream.readByte();
                }
            }
            dataInputStream.close();
            return table;
        } catch (Exception ex) {
            ex.printStackTrace();
            return table;
        }
    }

    /**
     * Close and delete have separate try blocks so the delete is still attempted when closing
     * fails, for example when no store was opened yet.
     */
    private void deleteSaveStore() {
        if (integrityCode14 != Integrity.codes[14]) {
            return;
        }
        try {
            this.recordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            RecordStore.deleteRecordStore("GHO");
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    private void openSaveStore() {
        if (integrityCode15 != Integrity.codes[15]) {
            return;
        }
        try {
            this.recordStore = RecordStore.openRecordStore("GHO", true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Recreating the store empty before adding means the new record gets id 1, the id loadGame
     * reads. The record is 4 header bytes plus 17 two-byte unlock rows, 38 bytes in all.
     */
    public void saveGame() {
        if (integrityCode15 != Integrity.codes[15]) {
            return;
        }
        this.deleteSaveStore();
        this.openSaveStore();
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(
                    byteArrayOutputStream);
            dataOutputStream.writeByte(saveMode);
            dataOutputStream.writeByte(this.scriptStep);
            dataOutputStream.writeByte(this.progress);
            dataOutputStream.writeByte(unlockCount);
            for (int i = 0; i < unlockRecords.length; ++i) {
                dataOutputStream.write(unlockRecords[i]);
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            this.recordStore.addRecord(byteArray, 0, byteArray.length);
            this.recordStore.closeRecordStore();
        } catch (Exception ex) {
            // As in loadGame, the store is closed on failure as well.
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception ex2) {
            }
            ex.printStackTrace();
        }
    }

    /**
     * Opening with create set to true makes a missing store empty, so getRecord(1) throws and the
     * method returns false. Fields read before a failure keep their new values.
     */
    public boolean loadGame() {
        if (integrityCode15 != Integrity.codes[15]) {
            return false;
        }
        this.openSaveStore();
        try {
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                    this.recordStore.getRecord(1));
            final DataInputStream dataInputStream = new DataInputStream(
                    byteArrayInputStream);
            saveMode = dataInputStream.readByte();
            this.scriptStep = dataInputStream.readByte();
            this.progress = dataInputStream.readByte();
            unlockCount = dataInputStream.readByte();
            for (int i = 0; i < unlockRecords.length; ++i) {
                // Each row receives the next two bytes in the same order saveGame wrote them.
                dataInputStream.read(unlockRecords[i]);
            }
            byteArrayInputStream.close();
            dataInputStream.close();
            this.recordStore.closeRecordStore();
            return true;
        } catch (Exception ex) {
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception ex2) {
            }
            ex.printStackTrace();
            return false;
        }
    }

    static {
        // Class initialization supplies a 17-row unlock table so saveGame and loadGame can run
        // before resetProgress is ever called.
        GameState.currentPlayer = 0;
        unlockRecords = new byte[17][2];
        GameState.unlockCount = 0;
        GameState.level = 0;
        GameState.saveMode = 0;
        GameState.random = new Random();
    }
}
