/**
 * Character control logic: movement, animation and state.
 * This class is one shared entity for many kinds of characters and objects.
 */
public final class Player {
    // The grid tile size of this entity.
    public static byte tileSize = 24;
    /**
     * Models the game's characters and map objects in one class: kinds 0 to 6 are animated
     * characters drawn from per-kind frame tables, and kinds 7 to 16 are still objects drawn from
     * fixed image regions. On each tick, update() lets the kinds that have AI queue a next state
     * and facing, and commits those queued values only when frame is 0. It then runs the kind's
     * animation method to set drawX, drawY and the frame, derives screenX and screenY, and carries
     * held items along. handleKey and stopWalking also only queue states, so a change waits for
     * the running step to finish. draw() turns the result into GraphicsCache entries, while
     * canMove, interactTile and the AI methods consult the static shared world.
     */
    public static final byte STAND = 0;
    public static final byte WALK = 1;
    public static final byte JUMP = 2;
    public static final byte SLIDE = 3;
    public static final byte HURT = 4;
    public static final byte DIE = 5;
    public static final byte CLIMB = 6;
    public static final byte PUSH = 7;
    public static final byte PULL = 8;
    public static final byte FALL = 9;
    public static final byte SWIM = 10;
    public static final byte FLY = 11;
    public static final byte KICK = 12;
    public static final byte SPIN = 13;
    public static final byte CAST = 14;

    /**
     * Directions run clockwise from up in steps of 45 degrees, so adding 2 modulo 8 turns right,
     * adding 6 turns left and XOR with 4 gives the opposite direction; the movement code reads
     * only the four even codes.
     */
    public static final byte DIR_UP = 0;
    public static final byte DIR_UP_RIGHT = 1;
    public static final byte DIR_RIGHT = 2;
    public static final byte DIR_DOWN_RIGHT = 3;
    public static final byte DIR_DOWN = 4;
    public static final byte DIR_DOWN_LEFT = 5;
    public static final byte DIR_LEFT = 6;
    public static final byte DIR_UP_LEFT = 7;
    /**
     * Current animation state; update() copies nextState into it only when frame is 0, so a queued
     * state does not cut a running step short.
     */
    public byte state;
    public byte nextState;
    public String label;
    /**
     * The shared game state (map, character list and item list).
     */
    public static GameState world;

    public boolean visible = false;
    /**
     * Kind 4 leaves STAND for JUMP only when this is 0 and cooldown is 0; it starts at -1, which
     * keeps that from happening until it is set to 0.
     */
    public byte delay = -1;
    /**
     * Only read for kind 4: while true, draw() shows its health bar and a free item on its tile
     * costs it 1 hp instead of 0.
     */
    public boolean attacking = false;
    // Position on the map, always on the tile grid.
    public int x;
    public int y;
    // Frame drawing position, after the frame's offsets are taken off.
    public int screenX;
    public int screenY;
    // Position in between while moving from one tile to the next.
    public int drawX;
    public int drawY;

    /**
     * Per-kind draw offsets set in the constructor, and by animateBlock for kind 9; update() adds
     * them to drawX and drawY to get screenX and screenY.
     */
    public byte offsetX;
    public byte offsetY;

    /**
     * Tile-aligned spawn position kept from the constructor; respawn() returns here, and kind 2
     * checks the flag of this tile before respawning.
     */
    public int startX;
    public int startY;
    /**
     * Pixel position where the cast effect is drawn; findTarget sets it and drawCastEffect puts it
     * back to 0 when the effect ends.
     */
    public int targetX;
    public int targetY;
    /**
     * Of these sizes only hitboxWidth is read here: draw() uses it both as the width of kind 5's
     * shadow and to centre that shadow.
     */
    public int hitboxWidth;
    public int hitboxHeight;
    /**
     * Filled by loadFrame from columns 0, 1 and 3 of the current frame's sprite-table row; screenX
     * subtracts frameOffsetX and screenY adds frameHeight, so a frame must be loaded before
     * update() computes the screen position.
     */
    public int frameOffsetX;
    public int frameWidth;
    public int hitboxOffset;
    public int frameHeight;
    /**
     * hp starts at maxHp, which is 4 except for kinds 2 and 3, where it is 1; the health bar in
     * draw() draws one box pair per remaining point.
     */
    public short hp;
    public short maxHp;
    /**
     * Pixels the drawn position moves per tick of a step; for each kind that steps, speed times
     * its step length in ticks is one tile. For example, kind 0 covers 6 frames at speed 4, kind 5
     * covers 12 at speed 2 and kinds 7 and 8 cover 4 at speed 6, each making 24.
     */
    public byte speed;
    /**
     * Tick counter inside the current animation; 0 marks the boundary where update() commits the
     * queued state and facing and where a step moves x and y by a whole tile. Some states use it
     * as a plain timer instead, such as the 300-tick wait of kind 2.
     */
    public int frame;
    /**
     * Frame sequence of the current state, rebuilt on every tick from the facing; frame indexes
     * into it.
     */
    public byte[] frames;
    /**
     * facing is the committed direction that drives drawing and movement; nextFacing is queued by
     * setFacing and copied over at frame 0.
     */
    public byte facing;
    public byte nextFacing;
    /**
     * Indices into world.items of carried items, or -1 when empty: slot B holds items of kind 5
     * and slot A any other grabbed kind, and update() moves each held item with this entity.
     */
    public byte heldIndexA;
    public byte heldIndexB;
    /**
     * For kind 6: approachPlayer sets it while invincibleTimer runs. It selects the second frame
     * sets, makes findTarget scan upward instead of downward, and lets a free item damage this
     * entity.
     */
    public boolean reversed;
    /**
     * Counts down once per update(), and takeDamage ignores hits until it reaches 0. It is 3 after
     * init and 20 after a survived hit, and kind 4 is drawn only on even values, so it blinks
     * while the count runs.
     */
    byte cooldown;
    /**
     * Frame drawn for kinds below 7; -1 means nothing is drawn, since drawFrameParts returns early
     * on negative indices.
     */
    byte spriteFrame;
    /**
     * Selects size, behaviour and drawing: 0 to 6 are animated with frame tables, 7 to 16 are
     * still objects.
     */
    byte kind;
    /**
     * For kinds below 7, the image passed with every frame part; for kind 16 an index into bounds,
     * and for other still objects an index into iconRects. -1 hides a still object.
     */
    byte spriteIndex;
    /**
     * Layer passed to the world lookups of blocking sprites and hazards, and to the reset of a
     * released item.
     */
    byte layer;

    // Frame table per kind, read from the f*.dat files
    static byte[][][] frameTable = new byte[7][][];
    // Frame size table per kind, read from the s*.dat files
    static byte[][][] spriteTable = new byte[7][][];
    // Image region table per kind, read from the r*.dat files
    static byte[][][] imageTable = new byte[7][][];
    /**
     * Current step of the hit, hurt-spark and cast effects; each advances by one per draw() call
     * and returns to 0 when its table ends.
     */
    public byte damageStep = 0;
    public byte hurtStep = 0;
    public byte castStep = 0;

    static boolean paused;

    // Image regions of the still objects on the sprite sheet
    static short[][] iconRects = {{0, 0, 46, 41}, {0, 41, 27, 21}, {27, 41, 15, 21}, {0, 65, 37, 34}, {0, 99, 34, 25},
            {46, 0, 30, 22}, {76, 0, 30, 22}, {46, 22, 32, 32}, {79, 22, 27, 20}, {79, 42, 26, 21},
            {42, 54, 37, 25}, {37, 79, 20, 22}, {37, 102, 20, 22}, {58, 79, 21, 26}, {58, 109, 21, 15},
            {81, 65, 25, 52}};

    /**
     * Last argument of the icon draw entry; other draw calls pass drawY in that place, and
     * drawIcon replaces it with 1 or drawY + 6 for some kinds and states.
     */
    int barY;
    /**
     * Image regions for kind 16; animateTurn picks 0 or 1 for up and down, and 2 or 3 for right
     * and left.
     */
    short[][] bounds = {{0, 0, 37, 34}, {37, 0, 37, 34}, {74, 0, 25, 47}, {99, 0, 25, 47}};
    /**
     * Scratch value holding the image-table row of the frame part that drawFrameParts is queuing.
     */
    byte frameIndex;

    /**
     * Effect flags: while one is set, each draw() call advances the matching effect one step, and
     * the effect clears its own flag after its last step.
     */
    public boolean shaking = false;
    public boolean hurtShake = false;
    public boolean targeting = false;
    /**
     * Scratch costs for the four directions scanPath tries; it is static and so shared by all
     * instances, but scanPath fills and reads it within one call.
     */
    static byte[] scanCosts = new byte[4];
    /**
     * For kind 6: set to 50 by a pickup whose targetIndex is 1. animateAttack decrements it on
     * every update and approachPlayer at frame 0; while it is above 0, approachPlayer follows
     * sprite 1 instead of sprite 0.
     */
    public byte invincibleTimer;

    // Integrity keys; every method compares them with Integrity.keys before it runs
    public static int checkKey0 = 15507;
    public static int checkKey1 = 31786;
    public static int checkKey2 = 10292;
    public static int checkKey3 = 1000;
    public static int checkKey4 = 15655;
    public static int checkKey5 = 22724;
    public static int checkKey6 = 23377;
    public static int checkKey7 = 15623;

    /**
     * Sets the per-kind size, speed, image and offsets, snaps the position to the tile grid and
     * hands off to init; hp is refilled wherever maxHp is lowered from its default of 4. The
     * static world is replaced on every construction, so all entities share the world passed in
     * last.
     */
    public Player(GameState gameState, int px, int py, int kind, int variant, int state, int layer) {
        world = gameState;
        this.layer = (byte) layer;
        heldIndexA = -1;
        heldIndexB = -1;
        maxHp = 4;
        hp = maxHp;
        // A kind outside 0 to 16 keeps all of these fields at their zero defaults.
        switch (kind) {
            case 0:
                hitboxWidth = 20;
                hitboxHeight = 30;
                speed = 4;
                spriteIndex = 19;
                offsetX = 3;
                offsetY = 20;
                break;
            case 1:
                hitboxWidth = 14;
                hitboxHeight = 34;
                speed = 6;
                spriteIndex = 20;
                offsetX = 3;
                offsetY = 20;
                break;
            case 2:
                hitboxWidth = 18;
                hitboxHeight = 30;
                speed = 8;
                spriteIndex = 21;
                offsetY = 19;
                maxHp = 1;
                hp = maxHp;
                break;
            case 3:
                hitboxWidth = 16;
                hitboxHeight = 40;
                speed = 3;
                spriteIndex = 22;
                offsetX = 3;
                offsetY = 15;
                maxHp = 1;
                hp = maxHp;
                break;
            case 4:
                hitboxWidth = 21;
                hitboxHeight = 39;
                speed = 8;
                spriteIndex = 23;
                offsetY = 14;
                break;
            case 5:
                hitboxWidth = 21;
                hitboxHeight = 57;
                speed = 2;
                spriteIndex = 24;
                offsetX = 1;
                offsetY = 19;
                break;
            case 6:
                hitboxWidth = 22;
                hitboxHeight = 45;
                speed = 2;
                spriteIndex = 25;
                offsetX = 1;
                offsetY = 19;
                reversed = false;
                break;
            case 7:
                hitboxWidth = 24;
                hitboxHeight = 24;
                speed = 6;
                spriteIndex = 4;
                offsetY = 24;
                break;
            case 8:
                hitboxWidth = 24;
                hitboxHeight = 24;
                speed = 6;
                spriteIndex = 7;
                offsetX = -6;
                offsetY = 22;
                break;
            case 9:
                hitboxWidth = 24;
                hitboxHeight = 24;
                speed = 0;
                spriteIndex = 0;
                offsetX = -12;
                offsetY = 24;
                break;
            case 10:
                hitboxWidth = 24;
                hitboxHeight = 24;
                speed = 0;
                // The variant is also the initial facing passed to init, so 0 and 4 are up and
                // down, and 2 and 6 are right and left; any other variant leaves spriteIndex and
                // the offsets at 0.
                switch (variant) {
                    case 0:
                    case 4:
                        spriteIndex = 9;
                        offsetY = 20;
                        break;
                    case 2:
                    case 6:
                        spriteIndex = 13;
                        offsetX = -6;
                        offsetY = 24;
                        break;
                }
                break;
            case 11:
                hitboxWidth = 24;
                hitboxHeight = 24;
                speed = 0;
                // Same variant split as kind 10, with images 3 and 15.
                switch (variant) {
                    case 0:
                    case 4:
                        spriteIndex = 3;
                        offsetX = -14;
                        offsetY = 12;
                        break;
                    case 2:
                    case 6:
                        spriteIndex = 15;
                        offsetX = -9;
                        offsetY = 22;
                        break;
                }
                break;
            case 12:
                hitboxWidth = 24;
                hitboxHeight = 24;
                speed = 0;
                spriteIndex = 10;
                offsetY = 22;
                break;
            case 13:
                hitboxWidth = 24;
                hitboxHeight = 24;
                speed = 0;
                spriteIndex = 5;
                offsetY = 22;
                break;
            case 14:
                hitboxWidth = 24;
                hitboxHeight = 24;
                speed = 0;
                spriteIndex = 8;
                offsetY = 22;
                break;
            case 15:
                hitboxWidth = 24;
                hitboxHeight = 24;
                speed = 0;
                spriteIndex = 12;
                offsetY = 22;
                break;
            case 16:
                hitboxWidth = 24;
                hitboxHeight = 24;
                speed = 0;
                // Same variant split; kind 16 draws from bounds, so these values index that table
                // until animateTurn sets its own.
                switch (variant) {
                    case 0:
                    case 4:
                        spriteIndex = 0;
                        offsetX = -13;
                        offsetY = 17;
                        break;
                    case 2:
                    case 6:
                        spriteIndex = 2;
                        offsetX = -7;
                        offsetY = 26;
                        break;
                }
                break;
        }
        // Snap the start position to the edge of a tile
        startX = px - px % tileSize;
        startY = py - py % tileSize;
        // The variant doubles as the facing requested from init.
        init(kind, startX, startY, variant, state);
    }

    /**
     * Loads this kind's three tables on first use and caches them in the static arrays, so later
     * entities of the same kind reuse them; kinds 7 and up load none. It then resets position,
     * state, facing and animation counters, with state and nextState both set to newState.
     * respawn() relies on it as well.
     */
    public void init(int newKind, int newX, int newY, int newFacing, int newState) {
        if (checkKey3 != Integrity.keys[3]) {
            return;
        }
        kind = (byte) newKind;
        if (newKind < 7) {
            if (imageTable[newKind] == null) {
                imageTable[newKind] = world.readByteTable("r" + newKind + ".dat");
            }
            if (frameTable[newKind] == null) {
                frameTable[newKind] = world.readPackedTable("f" + newKind + ".dat");
            }
            if (spriteTable[newKind] == null) {
                spriteTable[newKind] = world.readByteTable("s" + newKind + ".dat");
            }
        }
        this.x = newX;
        this.y = newY;
        state = (byte) newState;
        nextState = (byte) newState;
        // facing starts at 4 (down) and the requested direction waits in nextFacing; frame is set
        // to 0 below, so the next update() commits it before it chooses a frame.
        facing = 4;
        nextFacing = (byte) newFacing;
        frame = 0;
        spriteFrame = 0;
        // A cooldown of 3 makes takeDamage ignore hits until three update() calls have counted it
        // down.
        cooldown = 3;
    }

    /**
     * @param dx horizontal step
     * @param dy vertical step
     * @return true if the target tile can be reached (a blocker may be pushed or pulled)
     */
    public boolean canMove(int dx, int dy) {
        if (checkKey3 != Integrity.keys[3]) {
            return false;
        }
        // A move is allowed only when the target pixel position is on the map and no sprite on
        // this layer blocks that tile, unless one of the checks below lets the blocker through.
        // Off-map targets are always refused.
        if (world.map.inBounds(x + dx, y + dy)) {
            // The local spriteIndex hides the field of the same name; here it is an index into
            // world.sprites.
            byte spriteIndex = world.findBlockingSprite(layer, TileMap.tileIndexAt(x + dx, y + dy));
            if (spriteIndex >= 0) {
                // A kind 11 object does not block an entity in SPIN (state 13).
                if (world.sprites[spriteIndex].kind == 11 && state == 13) {
                    return true;
                }
                // Two characters (kind below 7) never block each other.
                if (world.sprites[spriteIndex].kind < 7 && kind < 7) {
                    return true;
                }
                // Of all other blockers, only two kinds can be pushed: kind 7 by kinds 0 and 1,
                // and kind 8 by kind 1 once world.progress exceeds 1. Every other case is refused
                // here.
                if (world.sprites[spriteIndex].kind != 7 || kind >= 2) {
                    if (world.sprites[spriteIndex].kind != 8 || kind != 1 || world.progress <= 1) {
                        return false;
                    }
                }
                // A pushable blocker gives way only when this entity is in PUSH. The blocker runs
                // its own canMove with the same step from its tile; since its kind is 7 or 8, any
                // blocking sprite beyond it refuses the move, so two blocks are never pushed in a
                // row.
                if (state == PUSH) {
                    if (world.sprites[spriteIndex].canMove(dx, dy)) {
                        world.sprites[spriteIndex].setFacing(facing);
                        // The block is queued to take this entity's facing and to PUSH, so its
                        // animateHurt moves it one tile the same way at its next frame 0.
                        world.sprites[spriteIndex].setNextState(PUSH);
                        return true;
                    }
                    // When the blocker can't be pushed forward, the check turns to the tile behind
                    // this sprite. It is checked as a plain step, not a push, so a blocker there is
                    // never pushed in turn. If that tile is free, the blocker is turned to face
                    // this sprite (facing ^ 4 is the opposite direction, e.g. 2 ^ 4 = 6), and both
                    // move as a pull.
                    state = STAND;
                    boolean free = canMove(-dx, -dy);
                    state = PUSH;
                    if (free) {
                        world.sprites[spriteIndex].setFacing((byte) (facing ^ 4));
                        world.sprites[spriteIndex].setNextState(PUSH);
                        // Queuing PULL makes the calling animation see nextState differ from state
                        // and re-run update(), which starts the pull at once: this entity backs up
                        // one tile while the block, queued to PUSH toward it, follows.
                        setNextState(PULL);
                        return true;
                    }
                    return false;
                }
                return false;
            }
            // An on-map tile with no blocker is free.
            return true;
        }
        return false;
    }

    /**
     * Queues this entity's drawing: characters as frame parts at screenX and screenY, kind 16 as a
     * badge and other still objects as icons. It then queues any running effects and, for some
     * kinds, a health bar.
     */
    public void draw() {
        if (checkKey6 != Integrity.keys[6]) {
            return;
        }
        if (kind < 7) {
            // Kind 2 is hidden on flag-0 tiles; kind 4 blinks while its cooldown runs
            if ((kind != 2 || TileMap.tileFlags[TileMap.tileIndexAt(drawX, drawY)] != 0) && (kind != 4 || (cooldown % 2) == 0)) {
                if (kind == 5) {
                    // The shadow is centred on the middle of the hitbox; for example, at drawX 48
                    // the centre is 48 + 1 + 21 / 2 = 59, and the shadow is hitboxWidth wide and
                    // 10 high.
                    drawShadow(drawX + offsetX + hitboxWidth / 2, drawY + offsetY, hitboxWidth, 10, drawY);
                }
                drawFrameParts(screenX, screenY, spriteFrame);
            }
        } else {
            if (kind == 16) {
                drawBadge();
            } else {
                drawIcon();
            }
        }
        if (shaking) {
            // Effects advance once per draw() call, not per update(), and are placed at the
            // entity's drawn position.
            drawHitEffect(drawX, drawY, drawY);
        }
        if (hurtShake) {
            drawHurtSpark(drawX, drawY, drawY);
        }
        if (targeting) {
            // The cast effect is drawn at the target found by findTarget, not at this entity.
            drawCastEffect(targetX, targetY);
        }
        // Draw the health bar
        if (kind == 4 && attacking || kind == 5 || kind == 6) {
            // The test above reads as (kind 4 and attacking) or kind 5 or kind 6. Each hp point
            // gives one pair of shapes, placed right to left from cameraX + 176 in steps of 6:
            // with hp 3 they sit at x offsets 170, 164 and 158, all at cameraY.
            for (int i = 0; i < hp; i++) {
                GraphicsCache.addShapeWithFill((byte) 1,
                        TileMap.cameraX + 176 - 6 * (i + 1),
                        TileMap.cameraY, 4, 10, true, 20, 0x00CBBA, 1000);
                GraphicsCache.addShapeWithFill((byte) 1,
                        TileMap.cameraX + 176 - 6 * (i + 1),
                        TileMap.cameraY, 3, 9, false, 20, 0x00FFFFFF, 1000);
            }
        }
    }

    /**
     * Draws one step of the effect started when kind 0 or 1 survives damage. Each step pairs an
     * offset with an entry of Creature.letterSprites, and after the fifth step the counter resets
     * and shaking is cleared. The alpha parameter receives drawY from draw().
     */
    public void drawHitEffect(int x, int y, int alpha) {
        if (checkKey0 != Integrity.keys[0]) {
            return;
        }
        byte[] beforeXs = {0, 0, -4, -17, -21};
        byte[] beforeYs = {0, 0, 6, 15, 18};
        byte[] frameNums = {10, 10, 12, 11, 11};
        GraphicsCache.addImageShortsEntry(12, x + beforeXs[damageStep], y + beforeYs[damageStep], Creature.letterSprites[frameNums[damageStep]], 36, (byte) 0, alpha);
        damageStep++;
        if (damageStep >= frameNums.length) {
            damageStep = 0;
            shaking = false;
        }
    }

    /**
     * Same scheme with six steps, started by kind 5 on a survived hit and by every kind except 2
     * on a lethal one; every step is placed 30 pixels below its table offset.
     */
    public void drawHurtSpark(int x, int y, int alpha) {
        if (checkKey2 != Integrity.keys[2]) {
            return;
        }
        byte[] startXs = {0, -10, -16, -27, -14, -12};
        byte[] startYs = {0, 0, -3, -18, -13, -34};
        byte[] frameIds = {4, 5, 6, 7, 8, 9};
        GraphicsCache.addImageShortsEntry(12, x + startXs[hurtStep], y + startYs[hurtStep] + 30, Creature.letterSprites[frameIds[hurtStep]], 36, (byte) 0, alpha);
        hurtStep++;
        if (hurtStep >= frameIds.length) {
            hurtStep = 0;
            hurtShake = false;
        }
    }

    /**
     * Draws one of the cast frames 13 to 17 of this kind's own tables at the target, positioned
     * the way update() positions the entity. Its loadFrame call overwrites frameOffsetX,
     * frameWidth and frameHeight until the entity's next loadFrame replaces them.
     */
    public void drawCastEffect(int x, int y) {
        if (checkKey7 != Integrity.keys[7]) {
            return;
        }
        byte[] frameNums = {13, 14, 15, 16, 17};
        loadFrame(frameNums[castStep]);
        drawFrameParts(x - frameOffsetX + offsetX, y + frameHeight + offsetY, frameNums[castStep]);
        castStep++;
        if (castStep >= frameNums.length) {
            castStep = 0;
            targeting = false;
            targetX = 0;
            targetY = 0;
        }
    }

    public static void drawShadow(int x, int y, int width, int height, int alpha) {
        if (checkKey3 != Integrity.keys[3]) {
            return;
        }
        // The shadow pulses with the frame count
        int ww = width + (GameMIDlet.frameCounter % 2 == 0 ? 0 : -2);
        int hh = height + (GameMIDlet.frameCounter % 2 == 0 ? 0 : -1);
        // x - ww / 2 centres the shape on x, while y is shifted down by half the height; with
        // width 21 and height 10 on an odd frame count, a 19 by 9 shape is placed at x - 9, y + 4.
        GraphicsCache.addFilledShape((byte) 2, x - ww / 2, y + hh / 2, ww, hh, 0, 360, true, 36, 0x003B3B3B, alpha);
    }

    /**
     * Draws a still object from iconRects at screenX and screenY; a spriteIndex of -1, as
     * animateBlock sets in FALL, draws nothing.
     */
    public void drawIcon() {
        if (checkKey7 != Integrity.keys[7]) {
            return;
        }
        if (spriteIndex == -1) {
            return;
        }
        // The last argument is normally drawY; kind 10 in FALL and kind 14 in every state pass 1,
        // and kind 13 passes drawY + 6.
        switch (kind) {
            case 10:
                if (state == FALL) {
                    barY = 1;
                } else {
                    barY = drawY;
                }
                break;
            case 13:
                barY = drawY + 6;
                break;
            case 14:
                barY = 1;
                break;
            default:
                barY = drawY;
                break;
        }
        GraphicsCache.addImageShortsEntry(33, screenX, screenY, iconRects[spriteIndex], 36, (byte) 0, barY);
    }

    /**
     * Draws kind 16 from the bounds region chosen by animateTurn, with drawY as the last argument.
     */
    public void drawBadge() {
        if (checkKey7 != Integrity.keys[7]) {
            return;
        }
        if (spriteIndex == -1) {
            return;
        }
        GraphicsCache.addImageShortsEntry(11, screenX, screenY, bounds[spriteIndex], 36, (byte) 0, drawY);
    }

    /**
     * Applies the damage rules of the entity's current tile, chosen by kind: tile flags, hazards,
     * struck tiles, sprites found on the tile and free items are checked in turn, and kinds 7 to
     * 16 have no rules. Once a hit leaves hp above 0, its 20-tick cooldown makes takeDamage ignore
     * the remaining hits of this call.
     */
    public void interactTile() {
        if (checkKey1 != Integrity.keys[1]) {
            return;
        }
        byte tileFlag = TileMap.tileFlags[TileMap.tileIndexAt(x, y)];
        switch (kind) {
            case 0: {
                // Kind 0 is hurt on tiles whose flag is 0, while kinds 1 and 2 below are hurt
                // where the flag is positive.
                if (tileFlag == 0) {
                    takeDamage(1);
                }
                int tileIndexA = TileMap.tileIndexAt(x, y);
                if (world.hasHazardAt(layer, tileIndexA)) {
                    takeDamage(1);
                }
                // Tiles the illusions strike cause damage only on level 5.
                if (world.level == 5) {
                    if (world.isAttackedTile(tileIndexA)) {
                        takeDamage(1);
                    }
                }
                // A sprite found on the tile costs 4, the default maxHp, so from full health it
                // takes hp to 0 in one hit.
                if (world.findSpriteIndexAt(tileIndexA) != -1) {
                    takeDamage(4);
                }
                break;
            }
            case 1: {
                if (tileFlag > 0) {
                    takeDamage(1);
                }
                int tileIndexB = TileMap.tileIndexAt(x, y);
                if (world.hasHazardAt(layer, tileIndexB)) {
                    takeDamage(1);
                }
                if (world.findSpriteIndexAt(tileIndexB) != -1) {
                    takeDamage(4);
                }
                break;
            }
            case 2:
                if (tileFlag > 0) {
                    takeDamage(1);
                }
                break;
            case 3:
                if (world.findSpriteIndexAt(TileMap.tileIndexAt(x, y)) != -1) {
                    takeDamage(1);
                }
                break;
            case 4: {
                byte freeItemIndex = world.findFreeItemAt(TileMap.tileIndexAt(x, y));
                if (freeItemIndex != -1) {
                    world.items[freeItemIndex].visible = false;
                    // takeDamage(0) still runs while not attacking: hp is unchanged but the
                    // cooldown restarts at 20, so kind 4 blinks.
                    takeDamage(attacking ? 1 : 0);
                }
                break;
            }
            case 5:
                if (world.findSpriteIndexAt(TileMap.tileIndexAt(x, y)) != -1
                        && state == 5) {
                    takeDamage(1);
                }
                break;
            case 6: {
                int tileIndex = TileMap.tileIndexAt(x, y);
                byte spriteItemIndex = world.findPickupAt(tileIndex);
                if (spriteItemIndex != -1) {
                    // A pickup with targetIndex 1 gives kind 6 50 ticks of invincibleTimer, during
                    // which approachPlayer follows sprite 1.
                    if (world.items[spriteItemIndex].targetIndex == 1) {
                        invincibleTimer = 50;
                    }
                }
                byte freeItemIndex = world.findFreeItemAt(tileIndex);
                if (freeItemIndex != -1) {
                    world.items[freeItemIndex].visible = false;
                    // While reversed, touching a free item ends the timer, queues STAND and costs
                    // 1 hp.
                    if (reversed) {
                        invincibleTimer = 0;
                        setNextState(STAND);
                        takeDamage(1);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs one tick in a fixed order: AI for living entities, commit of the queued state and
     * facing at frame 0, reset of the draw positions, the cooldown countdown, the kind's
     * animation, then the screen position and held items. Animation methods may call update()
     * again from inside a step, which repeats the whole sequence, including another cooldown
     * decrement.
     */
    public void update() {
        if (checkKey4 != Integrity.keys[4]) {
            return;
        }
        // Entities with hp at 0 or below skip their AI but still animate, which plays out the
        // states queued by a lethal hit.
        if (hp > 0) {
            switch (kind) {
                case 2:
                    scanPath();
                    break;
                case 3:
                    aimAtTarget();
                    break;
                case 5:
                    chasePlayer();
                    break;
                case 6:
                    approachPlayer();
                    break;
                default:
                    break;
            }
        }
        // Queued values take effect only between steps, so a step started at frame 0 runs to its
        // end unless frame is reset, as handleKey does in KICK.
        if (frame == 0) {
            state = nextState;
            facing = nextFacing;
        }
        // A state that the kind's animation does not handle leaves drawX and drawY at these zeros.
        screenX = 0;
        screenY = 0;
        drawX = 0;
        drawY = 0;
        if (cooldown > 0) {
            cooldown--;
        }
        switch (kind) {
            case 0:
                animateShifang();
                break;
            case 1:
                animateXiaocui();
                break;
            case 2:
                animateWait();
                break;
            case 3:
                animateWalk();
                break;
            case 4:
                animateSpawn();
                break;
            case 5:
                animateSlide();
                break;
            case 6:
                animateAttack();
                break;
            case 7:
                animateHurt();
                break;
            case 8:
                animateHurt();
                break;
            case 9:
                animateBlock();
                break;
            case 10:
                animateBounce();
                break;
            case 11:
                animateRest();
                break;
            case 12:
                animateRest();
                break;
            case 13:
                animateSleep();
                break;
            case 14:
                updateState();
                break;
            case 15:
                animateRun();
                break;
            case 16:
                animateTurn();
                break;
            default:
                break;
        }
        // For example, kind 0 at drawX 48 with a loaded frameOffsetX of 10 and offsetX 3 gets
        // screenX 48 - 10 + 3 = 41.
        screenX = drawX - frameOffsetX + offsetX;
        screenY = drawY + frameHeight + offsetY;
        // A held item follows its holder
        if (heldIndexA != -1) {
            // setScreen receives the in-between drawn position, and setPosition the logical tile
            // position and facing.
            world.items[heldIndexA].setScreen(drawX, drawY);
            world.items[heldIndexA].setPosition(x, y, facing);
        }
        if (heldIndexB != -1) {
            world.items[heldIndexB].setScreen(drawX, drawY);
            world.items[heldIndexB].setPosition(x, y, facing);
        }
    }

    /**
     * Animation of kind 0. STAND and FALL show one pose per facing, WALK (queued by a lethal hit)
     * plays four frames and settles in FALL, PUSH walks or pushes one tile over six ticks, and
     * PULL backs up one tile over four ticks before returning to STAND. Diagonal facings keep the
     * previous frame or sequence.
     */
    public void animateShifang() {
        if (checkKey4 != Integrity.keys[4]) {
            return;
        }
        switch (state) {
            case STAND:
                switch (facing) {
                    case DIR_UP:
                        spriteFrame = 14;
                        break;
                    case DIR_RIGHT:
                        spriteFrame = 21;
                        break;
                    case DIR_DOWN:
                        spriteFrame = 6;
                        break;
                    case DIR_LEFT:
                        spriteFrame = 7;
                        break;
                }
                loadFrame(spriteFrame);
                drawX = x;
                drawY = y;
                break;
            case WALK:
                switch (facing) {
                    case DIR_UP:
                    case DIR_RIGHT:
                        // Up and right share one WALK sequence, and down and left another.
                        frames = new byte[]{14, 28, 29, 30};
                        break;
                    case DIR_DOWN:
                    case DIR_LEFT:
                        frames = new byte[]{6, 31, 32, 33};
                        break;
                }
                spriteFrame = frames[frame];
                loadFrame(spriteFrame);
                drawX = x;
                drawY = y;
                frame++;
                if (frame >= frames.length) {
                    frame = 0;
                    setNextState(FALL);
                }
                break;
            // At frame 0 the step is validated. If canMove refuses, STAND is queued and update()
            // re-runs at once, so the standing pose is drawn this tick; if canMove queued another
            // state such as PULL, update() re-runs to start it. Otherwise x and y jump a whole
            // tile and the drawn position trails behind.
            case PUSH: {
                switch (facing) {
                    case DIR_UP:
                        frames = new byte[]{15, 16, 17, 18, 19, 20};
                        break;
                    case DIR_RIGHT:
                        frames = new byte[]{22, 23, 24, 25, 26, 27};
                        break;
                    case DIR_DOWN:
                        frames = new byte[]{0, 1, 2, 3, 4, 5};
                        break;
                    case DIR_LEFT:
                        frames = new byte[]{8, 9, 10, 11, 12, 13};
                        break;
                }
                spriteFrame = frames[frame];
                loadFrame(spriteFrame);
                int xv = 0;
                int yv = 0;
                if (facing == DIR_RIGHT) {
                    xv = speed;
                } else if (facing == DIR_LEFT) {
                    xv = -speed;
                } else if (facing == DIR_DOWN) {
                    yv = speed;
                } else if (facing == DIR_UP) {
                    yv = -speed;
                }
                if (frame == 0) {
                    byte delta2XA = 0, delta2YA = 0;
                    if (facing == DIR_RIGHT) {
                        delta2XA = tileSize;
                    } else if (facing == DIR_LEFT) {
                        delta2XA = (byte) -tileSize;
                    } else if (facing == DIR_DOWN) {
                        delta2YA = tileSize;
                    } else if (facing == DIR_UP) {
                        delta2YA = (byte) -tileSize;
                    }
                    if (!canMove(delta2XA, delta2YA)) {
                        setNextState(STAND);
                        update();
                        return;
                    }
                    if (nextState != state) {
                        update();
                        return;
                    }
                    x += delta2XA;
                    y += delta2YA;
                }
                // rAMul counts the ticks left, so drawX catches up with x: moving right from 48 to
                // 72 at speed 4, frame 0 draws at 72 - 5 * 4 = 52 and frame 5 at 72.
                int rAMul = frames.length - 1 - frame;
                drawX = (short) (x - rAMul * xv);
                drawY = (short) (y - rAMul * yv);
                frame++;
                // Wrapping to 0 without a new state lets update() commit whatever is queued; if
                // that is still PUSH, the next tick starts another step.
                if (frame >= frames.length) {
                    frame = 0;
                }
                break;
            }
            case PULL: {
                switch (facing) {
                    case DIR_UP:
                        frames = new byte[]{43, 44, 45, 47};
                        break;
                    case DIR_RIGHT:
                        frames = new byte[]{38, 40, 41, 42};
                        break;
                    case DIR_DOWN:
                        frames = new byte[]{49, 48, 50, 51};
                        break;
                    case DIR_LEFT:
                        frames = new byte[]{34, 35, 36, 37};
                        break;
                }
                spriteFrame = frames[frame];
                loadFrame(spriteFrame);
                int dx2 = 0;
                int dy2 = 0;
                if (facing == DIR_RIGHT) {
                    dx2 = -6;
                } else if (facing == DIR_LEFT) {
                    dx2 = 6;
                } else if (facing == DIR_DOWN) {
                    dy2 = -6;
                } else if (facing == DIR_UP) {
                    dy2 = 6;
                }
                // No canMove check here: PULL is queued only by canMove, after it has found the
                // tile behind free.
                if (frame == 0) {
                    byte delta2X = 0, delta2Y = 0;
                    if (facing == DIR_RIGHT) {
                        delta2X = (byte) -tileSize;
                    } else if (facing == DIR_LEFT) {
                        delta2X = tileSize;
                    } else if (facing == DIR_DOWN) {
                        delta2Y = (byte) -tileSize;
                    } else if (facing == DIR_UP) {
                        delta2Y = tileSize;
                    }
                    x += delta2X;
                    y += delta2Y;
                }
                // Pulling while facing right from 72 to 48, dx2 is -6, so frame 0 draws at 48 + 3
                // * 6 = 66, then 60, 54 and 48.
                int r2Mul = frames.length - 1 - frame;
                drawX = (short) (x - r2Mul * dx2);
                drawY = (short) (y - r2Mul * dy2);
                frame++;
                if (frame >= frames.length) {
                    frame = 0;
                    setNextState(STAND);
                }
                break;
            }
            case FALL:
                switch (facing) {
                    case DIR_UP:
                    case DIR_RIGHT:
                        spriteFrame = 30;
                        break;
                    case DIR_DOWN:
                    case DIR_LEFT:
                        spriteFrame = 33;
                        break;
                }
                loadFrame(spriteFrame);
                drawX = x;
                drawY = y;
                break;
        }
    }

    /**
     * Animation of kind 1. It uses the same STAND, WALK, PUSH and PULL scheme as kind 0 with
     * four-tick steps, plus JUMP (a 4-tick pose after acting on an object), SWIM into KICK, FLY
     * back to STAND, a looping KICK pose and SPIN, which moves like PUSH. FALL draws nothing.
     */
    public void animateXiaocui() {
        if (checkKey2 != Integrity.keys[2]) {
            return;
        }
        switch (state) {
            case STAND:
                switch (facing) {
                    case DIR_UP:
                        spriteFrame = 25;
                        break;
                    case DIR_RIGHT:
                        spriteFrame = 17;
                        break;
                    case DIR_DOWN:
                        spriteFrame = 0;
                        break;
                    case DIR_LEFT:
                        spriteFrame = 6;
                        break;
                }
                loadFrame(spriteFrame);
                drawX = x;
                drawY = y;
                break;
            case WALK:
                // WALK uses one sequence for all facings and ends hidden in FALL.
                frames = new byte[]{33, 34, 35, 36, 37, 38};
                spriteFrame = frames[frame];
                loadFrame(spriteFrame);
                drawX = x;
                drawY = y;
                frame++;
                if (frame >= frames.length) {
                    frame = 0;
                    setNextState(FALL);
                }
                break;
            case JUMP:
                switch (facing) {
                    case DIR_UP:
                        spriteFrame = 29;
                        break;
                    case DIR_RIGHT:
                        spriteFrame = 22;
                        break;
                    case DIR_DOWN:
                        spriteFrame = 5;
                        break;
                    case DIR_LEFT:
                        spriteFrame = 11;
                        break;
                }
                loadFrame(spriteFrame);
                drawX = x;
                drawY = y;
                frame++;
                // JUMP holds its pose for 4 ticks, counted by frame without a sequence.
                if (frame >= 4) {
                    frame = 0;
                    setNextState(STAND);
                }
                break;
            case PUSH: {
                switch (facing) {
                    case DIR_UP:
                        frames = new byte[]{25, 26, 27, 28};
                        break;
                    case DIR_RIGHT:
                        frames = new byte[]{17, 18, 19, 20};
                        break;
                    case DIR_DOWN:
                        frames = new byte[]{1, 2, 3, 4};
                        break;
                    case DIR_LEFT:
                        frames = new byte[]{7, 8, 9, 45};
                        break;
                }
                spriteFrame = frames[frame];
                loadFrame(spriteFrame);
                int xPush = 0;
                int yPush = 0;
                if (facing == DIR_RIGHT) {
                    xPush = speed;
                } else if (facing == DIR_LEFT) {
                    xPush = -speed;
                } else if (facing == DIR_DOWN) {
                    yPush = speed;
                } else if (facing == DIR_UP) {
                    yPush = -speed;
                }
                if (frame == 0) {
                    byte delta2XC = 0, delta2YC = 0;
                    if (facing == DIR_RIGHT) {
                        delta2XC = tileSize;
                    } else if (facing == DIR_LEFT) {
                        delta2XC = (byte) -tileSize;
                    } else if (facing == DIR_DOWN) {
                        delta2YC = tileSize;
                    } else if (facing == DIR_UP) {
                        delta2YC = (byte) -tileSize;
                    }
                    if (!canMove(delta2XC, delta2YC)) {
                        setNextState(STAND);
                        update();
                        return;
                    }
                    if (nextState != state) {
                        update();
                        return;
                    }
                    x += delta2XC;
                    y += delta2YC;
                }
                int rCMul = frames.length - 1 - frame;
                drawX = (short) (x - rCMul * xPush);
                drawY = (short) (y - rCMul * yPush);
                frame++;
                if (frame >= frames.length) {
                    frame = 0;
                }
                break;
            }
            case PULL: {
                switch (facing) {
                    case DIR_UP:
                        frames = new byte[]{29, 30, 31, 32};
                        break;
                    case DIR_RIGHT:
                        frames = new byte[]{21, 22, 23, 24};
                        break;
                    case DIR_DOWN:
                        frames = new byte[]{5, 14, 15, 16};
                        break;
                    case DIR_LEFT:
                        frames = new byte[]{10, 11, 12, 13};
                        break;
                }
                spriteFrame = frames[frame];
                loadFrame(spriteFrame);
                int xPull = 0;
                int yPull = 0;
                if (facing == DIR_RIGHT) {
                    xPull = -6;
                } else if (facing == DIR_LEFT) {
                    xPull = 6;
                } else if (facing == DIR_DOWN) {
                    yPull = -6;
                } else if (facing == DIR_UP) {
                    yPull = 6;
                }
                if (frame == 0) {
                    byte delta2XD = 0, delta2YD = 0;
                    if (facing == DIR_RIGHT) {
                        delta2XD = (byte) -tileSize;
                    } else if (facing == DIR_LEFT) {
                        delta2XD = tileSize;
                    } else if (facing == DIR_DOWN) {
                        delta2YD = (byte) -tileSize;
                    } else if (facing == DIR_UP) {
                        delta2YD = tileSize;
                    }
                    x += delta2XD;
                    y += delta2YD;
                }
                int rDMul = frames.length - 1 - frame;
                drawX = (short) (x - rDMul * xPull);
                drawY = (short) (y - rDMul * yPull);
                frame++;
                if (frame >= frames.length) {
                    frame = 0;
                    setNextState(STAND);
                }
                break;
            }
            case FALL:
                spriteFrame = -1;
                drawX = x;
                drawY = y;
                break;
            // SWIM, entered from the pound key, plays five frames once and then rests in KICK.
            case SWIM:
                frames = new byte[]{39, 40, 41, 42, 43};
                spriteFrame = frames[frame];
                loadFrame(spriteFrame);
                drawX = x;
                drawY = y;
                frame++;
                if (frame >= frames.length) {
                    frame = 0;
                    setNextState(KICK);
                }
                break;
            // FLY, also entered from the pound key, plays four frames and returns to STAND.
            case FLY:
                frames = new byte[]{43, 44, 42, 34};
                spriteFrame = frames[frame];
                loadFrame(spriteFrame);
                drawX = x;
                drawY = y;
                frame++;
                if (frame >= frames.length) {
                    frame = 0;
                    setNextState(STAND);
                }
                break;
            // KICK loops its four frames in place until a direction key queues SPIN or the pound
            // key queues FLY.
            case KICK:
                frames = new byte[]{46, 47, 48, 49};
                spriteFrame = frames[frame];
                loadFrame(spriteFrame);
                drawX = x;
                drawY = y;
                frame++;
                if (frame >= frames.length) {
                    frame = 0;
                }
                break;
            // SPIN moves one tile per four ticks using the KICK frames; a blocked step falls back
            // to KICK instead of STAND.
            case SPIN: {
                frames = new byte[]{46, 47, 48, 49};
                spriteFrame = frames[frame];
                loadFrame(spriteFrame);
                int xSpin = 0;
                int ySpin = 0;
                if (facing == DIR_RIGHT) {
                    xSpin = speed;
                } else if (facing == DIR_LEFT) {
                    xSpin = -speed;
                } else if (facing == DIR_DOWN) {
                    ySpin = speed;
                } else if (facing == DIR_UP) {
                    ySpin = -speed;
                }
                if (frame == 0) {
                    byte delta2XE = 0, delta2YE = 0;
                    if (facing == DIR_RIGHT) {
                        delta2XE = tileSize;
                    } else if (facing == DIR_LEFT) {
                        delta2XE = (byte) -tileSize;
                    } else if (facing == DIR_DOWN) {
                        delta2YE = tileSize;
                    } else if (facing == DIR_UP) {
                        delta2YE = (byte) -tileSize;
                    }
                    if (!canMove(delta2XE, delta2YE)) {
                        setNextState(KICK);
                        update();
                        return;
                    }
                    if (nextState != state) {
                        update();
                        return;
                    }
                    x += delta2XE;
                    y += delta2YE;
                }
                int rEMul = frames.length - 1 - frame;
                drawX = (short) (x - rEMul * xSpin);
                drawY = (short) (y - rEMul * ySpin);
                frame++;
                if (frame >= frames.length) {
                    frame = 0;
                }
                break;
            }
        }
    }

    /**
     * Puts the entity back on its start tile in STAND, with its current facing queued and hp full;
     * init does not reload the cached tables.
     */
    public void respawn() {
        if (checkKey6 != Integrity.keys[6]) {
            return;
        }
        init(kind, startX, startY, facing, 0);
        hp = maxHp;
    }

    /**
     * Animation of kind 2. STAND and PUSH work as for kind 0 with three-tick steps, WALK is a
     * three-frame sequence after a lethal hit, and FALL is a hidden wait that ends in respawn.
     * scanPath queues the PUSH steps.
     */
    public void animateWait() {
        if (checkKey2 != Integrity.keys[2]) {
            return;
        }
        switch (state) {
            case STAND:
                switch (facing) {
                    case DIR_UP:
                        spriteFrame = 11;
                        break;
                    case DIR_RIGHT:
                        spriteFrame = 8;
                        break;
                    case DIR_DOWN:
                        spriteFrame = 3;
                        break;
                    case DIR_LEFT:
                        spriteFrame = 0;
                        break;
                }
                loadFrame(spriteFrame);
                drawX = x;
                drawY = y;
                break;
            case WALK:
                // Three frames for all facings, after which FALL hides the entity until it
                // respawns.
                frames = new byte[]{6, 14, 13};
                spriteFrame = frames[frame];
                loadFrame(spriteFrame);
                drawX = x;
                drawY = y;
                frame++;
                if (frame >= frames.length) {
                    frame = 0;
                    setNextState(FALL);
                }
                break;
            case PUSH: {
                switch (facing) {
                    case DIR_UP:
                        // Three-frame steps at speed 8 cover one tile.
                        frames = new byte[]{11, 5, 12};
                        break;
                    case DIR_RIGHT:
                        frames = new byte[]{8, 9, 10};
                        break;
                    case DIR_DOWN:
                        frames = new byte[]{3, 4, 7};
                        break;
                    case DIR_LEFT:
                        frames = new byte[]{0, 1, 2};
                        break;
                }
                spriteFrame = frames[frame];
                loadFrame(spriteFrame);
                int xv = 0;
                int yv = 0;
                if (facing == DIR_RIGHT) {
                    xv = speed;
                } else if (facing == DIR_LEFT) {
                    xv = -speed;
                } else if (facing == DIR_DOWN) {
                    yv = speed;
                } else if (facing == DIR_UP) {
                    yv = -speed;
                }
                if (frame == 0) {
                    byte delta2XF = 0, delta2YF = 0;
                    if (facing == DIR_RIGHT) {
                        delta2XF = tileSize;
                    } else if (facing == DIR_LEFT) {
                        delta2XF = (byte) -tileSize;
                    } else if (facing == DIR_DOWN) {
                        delta2YF = tileSize;
                    } else if (facing == DIR_UP) {
                        delta2YF = (byte) -tileSize;
                    }
                    if (!canMove(delta2XF, delta2YF)) {
                        setNextState(STAND);
                        update();
                        return;
                    }
                    if (nextState != state) {
                        update();
                        return;
                    }
                    x += delta2XF;
                    y += delta2YF;
                }
                int rFMul = frames.length - 1 - frame;
                drawX = (short) (x - rFMul * xv);
                drawY = (short) (y - rFMul * yv);
                frame++;
                if (frame >= frames.length) {
                    frame = 0;
                }
                break;
            }
            case FALL:
                spriteFrame = -1;
                drawX = x;
                drawY = y;
                // Wait a while, then respawn once the start tile is unlit
                if (frame < 300) {
                    frame++;
                    break;
                }
                // Once frame reaches 300 it stays there, so this test repeats each tick until the
                // start tile's flag is 0; a non-zero frame also keeps update() from committing
                // another state meanwhile.
                if (world.map.tileFlags[TileMap.tileIndexAt(startX, startY)] == 0) {
                    respawn();
                    return;
                }
                break;
        }
    }

    /**
     * Animation of kind 3, whose images come in groups of four per facing (0 to 3 up, 4 to 7 down,
     * 8 to 11 left, 12 to 15 right). STAND and WALK show the first image of the group, PUSH walks
     * one tile over eight ticks and FALL draws nothing.
     */
    public void animateWalk() {
        if (checkKey1 != Integrity.keys[1]) {
            return;
        }
        switch (state) {
            case STAND:
                switch (facing) {
                    case DIR_UP:
                        spriteFrame = 0;
                        break;
                    case DIR_RIGHT:
                        spriteFrame = 12;
                        break;
                    case DIR_DOWN:
                        spriteFrame = 4;
                        break;
                    case DIR_LEFT:
                        spriteFrame = 8;
                        break;
                }
                loadFrame(spriteFrame);
                drawX = x;
                drawY = y;
                break;
            case WALK:
                switch (facing) {
                    case DIR_UP:
                        spriteFrame = 0;
                        break;
                    case DIR_RIGHT:
                        spriteFrame = 12;
                        break;
                    case DIR_DOWN:
                        spriteFrame = 4;
                        break;
                    case DIR_LEFT:
                        spriteFrame = 8;
                        break;
                }
                loadFrame(spriteFrame);
                drawX = x;
                drawY = y;
                frame++;
                // WALK lasts 4 ticks and ends hidden in FALL.
                if (frame >= 4) {
                    frame = 0;
                    setNextState(FALL);
                }
                break;
            case PUSH: {
                switch (facing) {
                    case DIR_UP:
                        // Each image is shown for two ticks, and 8 ticks at speed 3 cover one
                        // tile.
                        frames = new byte[]{0, 0, 1, 1, 2, 2, 3, 3};
                        break;
                    case DIR_RIGHT:
                        frames = new byte[]{12, 12, 13, 13, 14, 14, 15, 15};
                        break;
                    case DIR_DOWN:
                        frames = new byte[]{4, 4, 5, 5, 6, 6, 7, 7};
                        break;
                    case DIR_LEFT:
                        frames = new byte[]{8, 8, 9, 9, 10, 10, 11, 11};
                        break;
                }
                spriteFrame = frames[frame];
                loadFrame(spriteFrame);
                int x3 = 0;
                int y3 = 0;
                if (facing == DIR_RIGHT) {
                    x3 = speed;
                } else if (facing == DIR_LEFT) {
                    x3 = -speed;
                } else if (facing == DIR_DOWN) {
                    y3 = speed;
                } else if (facing == DIR_UP) {
                    y3 = -speed;
                }
                if (frame == 0) {
                    byte delta2XG = 0, delta2YG = 0;
                    if (facing == DIR_RIGHT) {
                        delta2XG = tileSize;
                    } else if (facing == DIR_LEFT) {
                        delta2XG = (byte) -tileSize;
                    } else if (facing == DIR_DOWN) {
                        delta2YG = tileSize;
                    } else if (facing == DIR_UP) {
                        delta2YG = (byte) -tileSize;
                    }
                    if (!canMove(delta2XG, delta2YG)) {
                        setNextState(STAND);
                        update();
                        return;
                    }
                    x += delta2XG;
                    y += delta2YG;
                }
                int rGMul = frames.length - 1 - frame;
                drawX = (short) (x - rGMul * x3);
                drawY = (short) (y - rGMul * y3);
                frame++;
                if (frame >= frames.length) {
                    frame = 0;
                }
                break;
            }
            case FALL:
                spriteFrame = -1;
                drawX = x;
                drawY = y;
                break;
        }
    }

    /**
     * Animation of kind 4. STAND loops a 14-tick pose and may start the 7-frame JUMP. PUSH moves
     * one tile over three ticks without a canMove check and ends in HURT, a two-frame pose that
     * returns to STAND. Only right and left have PUSH and HURT sequences.
     */
    public void animateSpawn() {
        if (checkKey5 != Integrity.keys[5]) {
            return;
        }
        switch (state) {
            case STAND:
                spriteFrame = 0;
                loadFrame(spriteFrame);
                drawX = x;
                drawY = y;
                frame++;
                // frame counts from 1 up to 14 before this fires, so the JUMP condition is tested
                // once every 14 ticks.
                if (frame > 13) {
                    if (delay == 0 && cooldown == 0) {
                        setNextState(JUMP);
                    }
                    frame = 0;
                }
                break;
            case WALK:
                spriteFrame = 0;
                loadFrame(spriteFrame);
                drawX = x;
                drawY = y;
                frame++;
                if (frame >= 4) {
                    frame = 0;
                    setNextState(FALL);
                }
                break;
            case JUMP:
                // JUMP plays seven frames once and returns to STAND.
                frames = new byte[]{7, 8, 9, 10, 11, 12, 13};
                spriteFrame = frames[frame];
                loadFrame(spriteFrame);
                drawX = x;
                drawY = y;
                frame++;
                if (frame >= frames.length) {
                    frame = 0;
                    setNextState(STAND);
                }
                break;
            case HURT:
                switch (facing) {
                    case DIR_RIGHT:
                        // HURT shows two frames and returns to STAND; every PUSH step below ends
                        // here.
                        frames = new byte[]{5, 4};
                        break;
                    case DIR_LEFT:
                        frames = new byte[]{2, 1};
                        break;
                }
                spriteFrame = frames[frame];
                loadFrame(spriteFrame);
                drawX = x;
                drawY = y;
                frame++;
                if (frame >= frames.length) {
                    frame = 0;
                    setNextState(STAND);
                }
                break;
            case PUSH: {
                switch (facing) {
                    case DIR_RIGHT:
                        frames = new byte[]{4, 5, 6};
                        break;
                    case DIR_LEFT:
                        frames = new byte[]{1, 2, 3};
                        break;
                }
                spriteFrame = frames[frame];
                loadFrame(spriteFrame);
                int xPush = 0;
                int yPush = 0;
                if (facing == DIR_RIGHT) {
                    xPush = speed;
                } else if (facing == DIR_LEFT) {
                    xPush = -speed;
                } else if (facing == DIR_DOWN) {
                    yPush = speed;
                } else if (facing == DIR_UP) {
                    yPush = -speed;
                }
                if (frame == 0) {
                    byte delta2XH = 0, delta2YH = 0;
                    if (facing == DIR_RIGHT) {
                        delta2XH = tileSize;
                    } else if (facing == DIR_LEFT) {
                        delta2XH = (byte) -tileSize;
                    } else if (facing == DIR_DOWN) {
                        delta2YH = tileSize;
                    } else if (facing == DIR_UP) {
                        delta2YH = (byte) -tileSize;
                    }
                    x += delta2XH;
                    y += delta2YH;
                }
                int rHMul = frames.length - 1 - frame;
                drawX = (short) (x - rHMul * xPush);
                drawY = (short) (y - rHMul * yPush);
                frame++;
                if (frame >= frames.length) {
                    frame = 0;
                    setNextState(HURT);
                }
                break;
            }
            case FALL:
                spriteFrame = -1;
                drawX = x;
                drawY = y;
                break;
        }
    }

    /**
     * Animation of kind 5, which draws no frame except in DIE, though draw() still gives it a
     * shadow. STAND at once queues PUSH, PUSH moves one tile every 12 ticks in the direction
     * chasePlayer chooses, and DIE plays a 19-frame sequence before PUSH resumes. WALK at once
     * ends in FALL.
     */
    public void animateSlide() {
        if (checkKey3 != Integrity.keys[3]) {
            return;
        }
        switch (state) {
            case STAND:
                spriteFrame = -1;
                drawX = x;
                drawY = y;
                setNextState(PUSH);
                break;
            case WALK:
                spriteFrame = -1;
                drawX = x;
                drawY = y;
                setNextState(FALL);
                break;
            case DIE:
                // The sequence rises from 0 to 8, holds 8 for three ticks and falls back to 0.
                frames = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 8, 8, 7, 6, 5, 4, 3, 2, 1, 0};
                spriteFrame = frames[frame];
                loadFrame(spriteFrame);
                drawX = x;
                drawY = y;
                frame++;
                if (frame >= frames.length) {
                    frame = 0;
                    setNextState(PUSH);
                }
                break;
            case PUSH: {
                spriteFrame = -1;
                int xPush = 0;
                int yPush = 0;
                if (facing == DIR_RIGHT) {
                    xPush = speed;
                } else if (facing == DIR_LEFT) {
                    xPush = -speed;
                } else if (facing == DIR_DOWN) {
                    yPush = speed;
                } else if (facing == DIR_UP) {
                    yPush = -speed;
                }
                // Steps of kind 5 are not checked with canMove.
                if (frame == 0) {
                    byte delta2XI = 0, delta2YI = 0;
                    if (facing == DIR_RIGHT) {
                        delta2XI = tileSize;
                    } else if (facing == DIR_LEFT) {
                        delta2XI = (byte) -tileSize;
                    } else if (facing == DIR_DOWN) {
                        delta2YI = tileSize;
                    } else if (facing == DIR_UP) {
                        delta2YI = (byte) -tileSize;
                    }
                    x += delta2XI;
                    y += delta2YI;
                }
                // 12 is the step length in ticks; at speed 2 it covers 24 pixels, one tile.
                int rIMul = 12 - 1 - frame;
                drawX = (short) (x - rIMul * xPush);
                drawY = (short) (y - rIMul * yPush);
                frame++;
                if (frame >= 12) {
                    frame = 0;
                }
                break;
            }
            case FALL:
                spriteFrame = -1;
                drawX = x;
                drawY = y;
                break;
        }
    }

    /**
     * Animation of kind 6. Its own cycle is STAND for 16 ticks, the three-frame JUMP, then an
     * eight-tick CAST that calls findTarget on its fourth tick, and back to STAND. approachPlayer,
     * which runs first in update(), can replace the queued state with PUSH or JUMP at each frame
     * 0. reversed switches every pose to the second frame set.
     */
    public void animateAttack() {
        if (checkKey4 != Integrity.keys[4]) {
            return;
        }
        // Decremented on every update() here and again at frame 0 by approachPlayer, so the timer
        // can drop by two in one tick.
        if (invincibleTimer > 0) {
            invincibleTimer--;
        }
        switch (state) {
            case STAND:
                // Only up and down have standing frames; other facings keep the previous
                // spriteFrame.
                switch (facing) {
                    case DIR_UP:
                        spriteFrame = 7;
                        break;
                    case DIR_DOWN:
                        spriteFrame = 0;
                        break;
                }
                loadFrame(spriteFrame);
                drawX = x;
                drawY = y;
                frame++;
                if (frame > 15) {
                    frame = 0;
                    setNextState(JUMP);
                }
                break;
            case WALK:
                spriteFrame = -1;
                drawX = x;
                drawY = y;
                frame++;
                if (frame >= 4) {
                    frame = 0;
                    setNextState(FALL);
                }
                break;
            case JUMP:
                if (reversed) {
                    frames = new byte[]{7, 10, 11};
                } else {
                    frames = new byte[]{0, 1, 2};
                }
                spriteFrame = frames[frame];
                loadFrame(spriteFrame);
                drawX = x;
                drawY = y;
                frame++;
                if (frame >= frames.length) {
                    frame = 0;
                    setNextState(CAST);
                }
                break;
            // A 12-tick step at speed 2 that moves without a canMove check; each group of three
            // images repeats four times.
            case PUSH: {
                if (reversed) {
                    frames = new byte[]{7, 8, 9, 7, 8, 9, 7, 8, 9, 7, 8, 9};
                } else {
                    frames = new byte[]{0, 5, 6, 0, 5, 6, 0, 5, 6, 0, 5, 6};
                }
                spriteFrame = frames[frame];
                loadFrame(spriteFrame);
                int xPush = 0;
                int yPush = 0;
                if (facing == DIR_RIGHT) {
                    xPush = speed;
                } else if (facing == DIR_LEFT) {
                    xPush = -speed;
                } else if (facing == DIR_DOWN) {
                    yPush = speed;
                } else if (facing == DIR_UP) {
                    yPush = -speed;
                }
                if (frame == 0) {
                    byte delta2XJ = 0, delta2YJ = 0;
                    if (facing == DIR_RIGHT) {
                        delta2XJ = tileSize;
                    } else if (facing == DIR_LEFT) {
                        delta2XJ = (byte) -tileSize;
                    } else if (facing == DIR_DOWN) {
                        delta2YJ = tileSize;
                    } else if (facing == DIR_UP) {
                        delta2YJ = (byte) -tileSize;
                    }
                    x += delta2XJ;
                    y += delta2YJ;
                }
                int rJMul = frames.length - 1 - frame;
                drawX = (short) (x - rJMul * xPush);
                drawY = (short) (y - rJMul * yPush);
                frame++;
                if (frame >= frames.length) {
                    frame = 0;
                }
                break;
            }
            case FALL:
                spriteFrame = -1;
                drawX = x;
                drawY = y;
                break;
            case CAST:
                if (reversed) {
                    spriteFrame = 12;
                } else {
                    spriteFrame = 4;
                }
                loadFrame(spriteFrame);
                drawX = x;
                drawY = y;
                // findTarget runs once per cast, on the fourth tick, and restarts the cast effect
                // there.
                if (frame == 3) {
                    findTarget();
                }
                frame++;
                if (frame == 8) {
                    frame = 0;
                    setNextState(STAND);
                }
                break;
        }
    }

    /**
     * Starts the cast effect and picks its target in this entity's column. It walks tile by tile
     * downward, or upward while reversed, and stops at the first tile that is off the map, is the
     * fourth one, or holds sprite 0 or 1. Example: at y 48 with both sprites elsewhere it stops at
     * viewI 3, giving targetY 48 + 24 * 4 = 144; with sprite 0 on the tile just below it stops at
     * viewI 0, giving 72.
     */
    public void findTarget() {
        if (checkKey3 != Integrity.keys[3]) {
            return;
        }
        castStep = 0;
        targeting = true;
        int currTile = TileMap.tileIndexAt(this.x, y);
        int viewI = 0;
        // Scan up to 4 tiles ahead, stopping off the map, at the last tile or at a hero's tile
        while (viewI < 4) {
            int newTile = currTile + (reversed ? -1 : 1) * (viewI + 1) * TileMap.dims[1];
            if (world.map.inBounds(this.x, y + (reversed ? -tileSize : tileSize) * (viewI + 1))
                    && viewI != 3 && newTile != TileMap.tileIndexAt(world.sprites[0].x, world.sprites[0].y)
                    && newTile != TileMap.tileIndexAt(world.sprites[1].x, world.sprites[1].y)) {
                viewI++;
                continue;
            }
            // The tile that stopped the scan becomes the target, even when it is off the map.
            targetX = this.x;
            targetY = y + (reversed ? -tileSize : tileSize) * (viewI + 1);
            break;
        }
    }

    /**
     * Animation of kinds 7 and 8, the pushable blocks. STAND keeps them in place, and PUSH (queued
     * by canMove of the entity pushing) moves them one tile over four ticks at speed 6, then
     * returns to STAND. They have no frames, so draw() shows them as icons.
     */
    public void animateHurt() {
        if (checkKey5 != Integrity.keys[5]) {
            return;
        }
        switch (state) {
            case STAND:
                drawX = x;
                drawY = y;
                break;
            case PUSH: {
                int xPush = 0;
                int yPush = 0;
                if (facing == DIR_RIGHT) {
                    xPush = speed;
                } else if (facing == DIR_LEFT) {
                    xPush = -speed;
                } else if (facing == DIR_DOWN) {
                    yPush = speed;
                } else if (facing == DIR_UP) {
                    yPush = -speed;
                }
                if (frame == 0) {
                    byte delta2XK = 0, delta2YK = 0;
                    if (facing == DIR_RIGHT) {
                        delta2XK = tileSize;
                    } else if (facing == DIR_LEFT) {
                        delta2XK = (byte) -tileSize;
                    } else if (facing == DIR_DOWN) {
                        delta2YK = tileSize;
                    } else if (facing == DIR_UP) {
                        delta2YK = (byte) -tileSize;
                    }
                    // The block checks its own step again when it starts; if the tile ahead is
                    // blocked, it stays in place and update() re-runs so it is drawn standing.
                    if (!canMove(delta2XK, delta2YK)) {
                        setNextState(STAND);
                        update();
                        return;
                    }
                    if (nextState != state) {
                        update();
                        return;
                    }
                    x += delta2XK;
                    y += delta2YK;
                }
                int rKMul = 4 - 1 - frame;
                drawX = (short) (x - rKMul * xPush);
                drawY = (short) (y - rKMul * yPush);
                frame++;
                if (frame >= 4) {
                    frame = 0;
                    setNextState(STAND);
                }
                break;
            }
        }
    }

    /**
     * Kind 9: STAND shows image 0. WALK, queued when kind 1 uses it with world.progress above 2,
     * shows image 1 with new offsets for one tick; FALL then hides it with spriteIndex -1.
     */
    public void animateBlock() {
        if (checkKey0 != Integrity.keys[0]) {
            return;
        }
        switch (state) {
            case STAND:
                spriteIndex = 0;
                drawX = x;
                drawY = y;
                offsetX = -12;
                offsetY = 24;
                break;
            case WALK:
                spriteIndex = 1;
                drawX = x;
                drawY = y;
                offsetX = 0;
                offsetY = 24;
                setNextState(FALL);
                break;
            case FALL:
                spriteIndex = -1;
                drawX = x;
                drawY = y;
                break;
        }
    }

    public void animateBounce() {
        if (checkKey6 != Integrity.keys[6]) {
            return;
        }
        // Kind 10 changes image by state only; in FALL, drawIcon also passes 1 instead of drawY.
        switch (state) {
            case STAND:
                // Up- and down-facing objects use images 9 and 14, as the constructor picks
                // image 9 for them. Left and right use 13 and 2.
                spriteIndex = (byte) (facing == DIR_DOWN || facing == DIR_UP ? 9 : 13);
                drawX = x;
                drawY = y;
                break;
            case FALL:
                spriteIndex = (byte) (facing == DIR_DOWN || facing == DIR_UP ? 14 : 2);
                drawX = x;
                drawY = y;
                break;
        }
    }

    /**
     * Kinds 11 and 12 keep the image the constructor chose; only STAND places them, so in any
     * other state they stay at the 0, 0 that update() set.
     */
    public void animateRest() {
        if (checkKey1 != Integrity.keys[1]) {
            return;
        }
        switch (state) {
            case STAND:
                drawX = x;
                drawY = y;
                break;
        }
    }

    /**
     * Kind 13 shows image 5 in STAND and image 6 in FALL; handleKey flips between the two when an
     * entity facing up presses fire at it.
     */
    public void animateSleep() {
        if (checkKey2 != Integrity.keys[2]) {
            return;
        }
        switch (state) {
            case STAND:
                drawX = x;
                drawY = y;
                spriteIndex = 5;
                break;
            case FALL:
                drawX = x;
                drawY = y;
                spriteIndex = 6;
                break;
        }
    }

    /**
     * Kind 14 derives its state from what stands on its tile each tick: FALL when isOnRoad or
     * isOnSolid finds something, STAND otherwise. Both state and nextState are set directly, so
     * the change shows at once without waiting for frame 0.
     */
    public void updateState() {
        if (checkKey5 != Integrity.keys[5]) {
            return;
        }
        if (!isOnRoad() && !isOnSolid()) {
            state = STAND;
            nextState = STAND;
        } else {
            state = FALL;
            nextState = FALL;
        }
        switch (state) {
            case STAND:
            case FALL:
                drawX = x;
                drawY = y;
                break;
        }
    }

    /**
     * True only when the blocking sprite on this tile and layer is of kind 0, 1, 7 or 8; any other
     * blocker, or none, gives false.
     */
    public boolean isOnRoad() {
        if (checkKey0 != Integrity.keys[0]) {
            return false;
        }
        byte spriteIndex = world.findBlockingSprite(layer, TileMap.tileIndexAt(x, y));
        if (spriteIndex != -1) {
            byte type = world.sprites[spriteIndex].kind;
            if (type != 0 && type != 1 && type != 7 && type != 8) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * True only when an item of kind 0, 1, 2 or 5 lies on this tile.
     */
    public boolean isOnSolid() {
        if (checkKey7 != Integrity.keys[7]) {
            return false;
        }
        byte itemIndex = world.findItemAt(TileMap.tileIndexAt(x, y));
        if (itemIndex != -1) {
            byte type = world.items[itemIndex].kind;
            if (type != 0 && type != 1 && type != 2 && type != 5) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Kind 15 follows its own tile flag each tick: FALL with image 11 while the flag is positive,
     * STAND with image 12 otherwise, set directly as for kind 14.
     */
    public void animateRun() {
        if (checkKey5 != Integrity.keys[5]) {
            return;
        }
        if (world.map.tileFlags[TileMap.tileIndexAt(x, y)] > 0) {
            state = FALL;
            nextState = FALL;
        } else {
            state = STAND;
            nextState = STAND;
        }
        switch (state) {
            case STAND:
                drawX = x;
                drawY = y;
                spriteIndex = 12;
                break;
            case FALL:
                drawX = x;
                drawY = y;
                spriteIndex = 11;
                break;
        }
    }

    /**
     * Kind 16 watches the tile one step ahead in its facing, and its bounds image follows both the
     * axis and the state. A diagonal facing leaves the offset at 0, so it then watches its own
     * tile and keeps its previous image.
     */
    public void animateTurn() {
        if (checkKey0 != Integrity.keys[0]) {
            return;
        }
        int facingX = 0;
        int facingY = 0;
        if (facing == DIR_RIGHT) {
            facingX = tileSize;
        } else if (facing == DIR_LEFT) {
            facingX = -tileSize;
        } else if (facing == DIR_UP) {
            facingY = -tileSize;
        } else if (facing == DIR_DOWN) {
            facingY = tileSize;
        }
        // The state changes when one of the two heroes (index 0 or 1) stands on the tile in front
        byte blockerIndex = world.findBlockingSprite(layer, TileMap.tileIndexAt(x + facingX, y + facingY));
        if (blockerIndex != 0 && blockerIndex != 1) {
            state = STAND;
            nextState = STAND;
        } else {
            state = FALL;
            nextState = FALL;
        }
        switch (facing) {
            case DIR_UP:
            case DIR_DOWN:
                spriteIndex = state == STAND ? (byte) 0 : (byte) 1;
                break;
            case DIR_RIGHT:
            case DIR_LEFT:
                spriteIndex = state == STAND ? (byte) 2 : (byte) 3;
                break;
        }
        drawX = x;
        drawY = y;
    }

    /**
     * Turns one key press into queued changes for this entity, and does nothing once hp is 0 or
     * below. Fire and 5 act only in STAND, direction keys start or continue a step, 1 and 3 turn
     * in place, 0 switches the controlled hero and pound is a kind 1 action.
     */
    public void handleKey(int keyCode) {
        if (checkKey2 != Integrity.keys[2]) {
            return;
        }
        if (hp <= 0) {
            return;
        }
        switch (keyCode) {
            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_NUM5:
                switch (state) {
                    case STAND: {
                        byte spriteItemIndex = world.findItemAt(TileMap.tileIndexAt(x, y));
                        // Grabbing or dropping returns at once, while item kinds 6 and 7 go on to
                        // the object in front after their effect.
                        if (spriteItemIndex != -1) {
                            switch (world.items[spriteItemIndex].kind) {
                                case 0:
                                case 1:
                                case 2:
                                    if (heldIndexA == -1) {
                                        grabItem(spriteItemIndex);
                                    } else {
                                        releaseItem(true);
                                    }
                                    return;
                                case 5:
                                    if (heldIndexB == -1) {
                                        grabItem(spriteItemIndex);
                                    } else {
                                        releaseItem(false);
                                    }
                                    return;
                                case 6:
                                    if (kind == 1) {
                                        // world.progress is capped at 3 here and gates kind 1's
                                        // actions: above 0 allows SWIM, above 1 pushing kind 8,
                                        // and above 2 using kind 9.
                                        if (world.progress < 3) {
                                            world.progress++;
                                        }
                                        world.items[spriteItemIndex].powered = true;
                                        GameCanvas.setPendingReward(1);
                                    }
                                    break;
                                case 7:
                                    // Stores the current level and the item index as a pair at
                                    // position unlockCount, then advances the count.
                                    world.unlockRecords[world.unlockCount][0] = (byte) world.level;
                                    world.unlockRecords[world.unlockCount][1] = spriteItemIndex;
                                    world.unlockCount++;
                                    world.items[spriteItemIndex].powered = true;
                                    GameCanvas.setPendingReward(0);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // With no item underfoot, fire drops slot B before slot A.
                            if (heldIndexB != -1) {
                                releaseItem(false);
                                return;
                            }
                            if (heldIndexA != -1) {
                                releaseItem(true);
                                return;
                            }
                        }
                        // Act on the object on the tile in front
                        byte spriteIndex = world.findBlockingSprite(layer, TileMap.tileIndexAt(x + (facing == DIR_RIGHT ? tileSize : facing == DIR_LEFT ? -tileSize : 0), y + (facing == DIR_DOWN ? tileSize : facing == DIR_UP ? -tileSize : 0)));
                        // Kind 9 responds only to kind 1 with world.progress above 2; kind 13
                        // toggles between STAND and FALL when the user faces up, and kind 1 also
                        // queues JUMP.
                        if (spriteIndex != -1) {
                            switch (world.sprites[spriteIndex].kind) {
                                case 9:
                                    if (kind == 1 && world.progress > 2) {
                                        world.sprites[spriteIndex].setNextState(WALK);
                                        setNextState(JUMP);
                                    }
                                    break;
                                case 13:
                                    if (facing == DIR_UP) {
                                        world.sprites[spriteIndex].setNextState(
                                                world.sprites[spriteIndex].state == STAND ? FALL : STAND);
                                        if (kind == 1) {
                                            setNextState(JUMP);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        return;
                    }
                    default:
                        // In any state other than STAND fire is ignored; every path of the fire
                        // case returns, so control never falls into the up-key case.
                        return;
                }
            // UP
            case GameCanvas.KEY_UP:
            case GameCanvas.KEY_NUM2:
                switch (state) {
                    // From STAND or PUSH a direction key queues a step. In KICK, frame is reset
                    // and the case falls through to SPIN, so the queued SPIN commits on the next
                    // tick instead of after the KICK loop. The facing is queued in every state.
                    case STAND:
                        setNextState(PUSH);
                        break;
                    case PUSH:
                        setNextState(PUSH);
                        break;
                    case KICK:
                        frame = 0;
                    case SPIN:
                        setNextState(SPIN);
                        break;
                }
                setFacing(DIR_UP);
                break;
            // DOWN
            case GameCanvas.KEY_DOWN:
            // Same handling as the up key, with facing down.
            case GameCanvas.KEY_NUM8:
                switch (state) {
                    case STAND:
                        setNextState(PUSH);
                        break;
                    case PUSH:
                        setNextState(PUSH);
                        break;
                    case KICK:
                        frame = 0;
                    case SPIN:
                        setNextState(SPIN);
                        break;
                }
                setFacing(DIR_DOWN);
                break;
            // LEFT
            case GameCanvas.KEY_LEFT:
            // Same handling as the up key, with facing left.
            case GameCanvas.KEY_NUM4:
                switch (state) {
                    case STAND:
                        setNextState(PUSH);
                        break;
                    case PUSH:
                        setNextState(PUSH);
                        break;
                    case KICK:
                        frame = 0;
                    case SPIN:
                        setNextState(SPIN);
                        break;
                }
                setFacing(DIR_LEFT);
                break;
            // RIGHT
            case GameCanvas.KEY_RIGHT:
            // Same handling as the up key, with facing right.
            case GameCanvas.KEY_NUM6:
                switch (state) {
                    case STAND:
                        setNextState(PUSH);
                        break;
                    case PUSH:
                        setNextState(PUSH);
                        break;
                    case KICK:
                        frame = 0;
                    case SPIN:
                        setNextState(SPIN);
                        break;
                }
                setFacing(DIR_RIGHT);
                break;
            // Turn counter-clockwise
            case GameCanvas.KEY_NUM1:
                // Adding 6 modulo 8 turns 90° counter-clockwise. For example, facing 2 (right)
                // gives 8 % 8 = 0 (up), and facing 0 gives 6 (left).
                setFacing((byte) ((facing + 6) % 8));
                break;
            // Turn clockwise
            case GameCanvas.KEY_NUM3:
                // Adding 2 modulo 8 turns 90° clockwise: facing 6 (left) gives 8 % 8 = 0 (up).
                setFacing((byte) ((facing + 2) % 8));
                break;
            // Switch the controlled hero
            case GameCanvas.KEY_NUM0:
                // currentPlayer flips between 0 and 1, except on level 5, where switching is off.
                if (world.level != 5) {
                    world.currentPlayer = (byte) (1 - world.currentPlayer);
                }
                break;
            case GameCanvas.KEY_POUND:
                // Pound works only for kind 1. From STAND with world.progress above 0, it drops a
                // held kind 2 item from slot A and starts SWIM; from KICK, it starts FLY unless a
                // kind 11 object blocks its own tile.
                if (kind == 1) {
                    if (state == STAND) {
                        if (world.progress > 0) {
                            if (heldIndexA != -1) {
                                if (world.items[heldIndexA].kind == 2) {
                                    releaseItem(true);
                                }
                            }
                            setNextState(SWIM);
                        }
                    } else if (state == KICK) {
                        byte spriteIndex2 = world.findBlockingSprite(layer, TileMap.tileIndexAt(x, y));
                        if (spriteIndex2 == -1
                                || world.sprites[spriteIndex2].kind != 11) {
                            setNextState(FLY);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Powers the item and stores its index in slot B for kind 5 or in slot A otherwise, making
     * kind 1 items visible; handleKey calls it only when the matching slot is empty.
     */
    public void grabItem(int itemIndex) {
        if (checkKey0 != Integrity.keys[0]) {
            return;
        }
        world.items[itemIndex].powered = true;
        if (world.items[itemIndex].kind == 5) {
            heldIndexB = (byte) itemIndex;
        } else {
            heldIndexA = (byte) itemIndex;
            if (world.items[itemIndex].kind == 1) {
                world.items[itemIndex].visible = true;
            }
        }
    }

    /**
     * Empties slot A by unpowering its item, or slot B by resetting its item on this layer; every
     * call in handleKey first checks that the slot holds an index.
     */
    public void releaseItem(boolean slotA) {
        if (checkKey7 != Integrity.keys[7]) {
            return;
        }
        if (slotA) {
            world.items[heldIndexA].powered = false;
            heldIndexA = -1;
        } else {
            world.items[heldIndexB].reset(layer);
            heldIndexB = -1;
        }
    }

    /**
     * Queues the end of movement: PUSH gives way to STAND and SPIN to KICK, whether already
     * running or only queued. Because the change commits at frame 0, the current tile step still
     * finishes.
     */
    public void stopWalking() {
        if (checkKey0 != Integrity.keys[0]) {
            return;
        }
        if (state == PUSH || nextState == PUSH) {
            setNextState(STAND);
        } else if (state == SPIN || nextState == SPIN) {
            setNextState(KICK);
        }
    }

    /**
     * Reads columns 0, 1 and 3 of the sprite-table row for the frame, leaving column 2 unread; the
     * tables exist only for kinds below 7, which init loads.
     */
    public void loadFrame(int frameIndex) {
        if (checkKey7 != Integrity.keys[7]) {
            return;
        }
        frameOffsetX = spriteTable[kind][frameIndex][0];
        frameWidth = spriteTable[kind][frameIndex][1];
        frameHeight = spriteTable[kind][frameIndex][3];
    }

    /**
     * Queues every part of one frame. Each 5-byte part gives an image-table row, signed x and y
     * offsets from the given position, a byte not read here, and a value passed through; the
     * image-table row supplies four bytes read as unsigned. spriteIndex names the image and drawY
     * is the last argument, so a 10-byte frame row draws two parts.
     */
    public void drawFrameParts(int x, int y, int frameIndex) {
        if (checkKey7 != Integrity.keys[7]) {
            return;
        }
        if (frameIndex < 0) {
            return;
        }
        // Each part of a frame takes 5 bytes
        for (int i = 0; i < frameTable[kind][frameIndex].length; i += 5) {
            this.frameIndex = frameTable[kind][frameIndex][i];
            GraphicsCache.addImageRegionEntry(spriteIndex,
                    x + frameTable[kind][frameIndex][i + 1],
                    y + frameTable[kind][frameIndex][i + 2],
                    GraphicsCache.unsignedByte(imageTable[kind][this.frameIndex][0]),
                    GraphicsCache.unsignedByte(imageTable[kind][this.frameIndex][1]),
                    GraphicsCache.unsignedByte(imageTable[kind][this.frameIndex][2]),
                    GraphicsCache.unsignedByte(imageTable[kind][this.frameIndex][3]),
                    36,
                    frameTable[kind][frameIndex][i + 4], drawY);
        }
    }

    /**
     * Only queues the state; the parameter hides the field state, and update() copies the value
     * into it at the next frame 0.
     */
    public void setNextState(byte state) {
        if (checkKey0 != Integrity.keys[0]) {
            return;
        }
        nextState = state;
    }

    /**
     * Only queues the facing, which update() commits at the next frame 0.
     */
    public void setFacing(byte facing) {
        if (checkKey7 != Integrity.keys[7]) {
            return;
        }
        nextFacing = facing;
    }

    /**
     * Hits are ignored while the entity is in WALK or FALL and while cooldown runs. A surviving
     * hit starts the hit effect for kinds 0 and 1 or the spark for kind 5, plus a 20-tick
     * cooldown; a lethal one starts the spark for every kind but 2 and queues WALK. Example: hp 4
     * with damage 1 leaves 3 and cooldown 20, while damage 4 from 4 reaches 0 and queues WALK.
     */
    public void takeDamage(int damage) {
        if (checkKey2 != Integrity.keys[2]) {
            return;
        }
        if (state != WALK && state != FALL) {
            // Damage is taken only once the cooldown is over
            if (cooldown == 0) {
                hp -= damage;
                if (hp > 0) {
                    if (kind != 0 && kind != 1) {
                        if (kind == 5) {
                            hurtStep = 0;
                            hurtShake = true;
                        }
                    } else {
                        damageStep = 0;
                        shaking = true;
                    }
                    cooldown = 20;
                } else {
                    if (kind != 2) {
                        hurtStep = 0;
                        hurtShake = true;
                    }
                    setNextState(WALK);
                }
            }
        }
    }

    /**
     * AI of kind 2, run at frame 0 only. It scores four directions, starting with the current
     * facing and turning clockwise: one off the map or refused by canMove costs 10, any other the
     * flag of its neighbour tile. The strict comparison keeps the earliest direction on ties, so
     * the current facing wins when costs are equal. Example: facing right with costs 10, 0, 3, 10
     * gives i = 1 and facing (2 + 2) % 8 = 4, down.
     */
    public void scanPath() {
        if (checkKey2 != Integrity.keys[2]) {
            return;
        }
        if (frame != 0) {
            return;
        }
        int tileIndex = TileMap.tileIndexAt(x, y);
        byte scanFacing = facing;
        for (int i = 0; i < 4; i++) {
            int nextTile = Creature.neighborIndex(scanFacing, tileIndex);
            byte xv = 0;
            byte yv = 0;
            if (scanFacing == DIR_RIGHT) {
                xv = tileSize;
            } else if (scanFacing == DIR_LEFT) {
                xv = (byte) -tileSize;
            } else if (scanFacing == DIR_DOWN) {
                yv = tileSize;
            } else if (scanFacing == DIR_UP) {
                yv = (byte) -tileSize;
            }
            if (nextTile == -1 || !canMove(xv, yv)) {
                scanCosts[i] = 10;
            } else {
                scanCosts[i] = TileMap.tileFlags[nextTile];
            }
            scanFacing = (byte) ((scanFacing + 2) % 8);
        }
        byte lowestCost = 20;
        byte bestFacing = facing;
        for (int i = 0; i < scanCosts.length; i++) {
            if (scanCosts[i] < lowestCost) {
                bestFacing = (byte) ((facing + 2 * i) % 8);
                lowestCost = scanCosts[i];
            }
        }
        // A best cost of 10 or more means no usable direction, and nothing is queued.
        if (lowestCost < 10) {
            setFacing(bestFacing);
            setNextState(PUSH);
        }
    }

    /**
     * AI of kind 5, acting at frame 0 while in PUSH. It steers toward item 0, or toward sprite 0
     * when that item's tile is not walkable or holds a sprite of kind above 6, along the axis with
     * the larger distance. Ties go to the vertical axis, so DIE is queued only when both
     * coordinates match. Example: at 48, 96 chasing 120, 72, 72 beats 24 and the step goes right.
     */
    public void chasePlayer() {
        if (checkKey4 != Integrity.keys[4]) {
            return;
        }
        if (frame != 0) {
            return;
        }
        if (state == PUSH) {
            int px = world.items[0].x;
            int py = world.items[0].y;
            int tid = TileMap.tileIndexAt(px, py);
            byte cid = world.findBlockingSprite(-1, tid);
            // If the target cannot be reached, chase the first hero
            if (!TileMap.isWalkable(tid) || (cid != -1 && world.sprites[cid].kind > 6)) {
                px = world.sprites[0].x;
                py = world.sprites[0].y;
            }
            if (Math.abs(x - px) > Math.abs(y - py)) {
                if (x < px) {
                    setFacing(DIR_RIGHT);
                    setNextState(PUSH);
                } else {
                    setFacing(DIR_LEFT);
                    setNextState(PUSH);
                }
            } else {
                if (y < py) {
                    setFacing(DIR_DOWN);
                    setNextState(PUSH);
                } else if (y > py) {
                    setFacing(DIR_UP);
                    setNextState(PUSH);
                } else {
                    setNextState(DIE);
                }
            }
            return;
        }
    }

    /**
     * AI of kind 6 at frame 0: it follows sprite 0 horizontally, or sprite 1 with reversed set
     * while invincibleTimer runs (counting it down). It queues JUMP once it stands in the same
     * column, and steers only in STAND and PUSH, so JUMP and CAST play out.
     */
    public void approachPlayer() {
        if (checkKey5 != Integrity.keys[5]) {
            return;
        }
        if (frame != 0) {
            return;
        }
        int px = world.sprites[0].x;
        int py = world.sprites[0].y;
        // reversed is recomputed on every frame-0 tick, so it stays set only while the timer
        // lasts.
        reversed = false;
        if (invincibleTimer > 0) {
            invincibleTimer--;
            px = world.sprites[1].x;
            py = world.sprites[1].y;
            reversed = true;
        }
        switch (state) {
            case STAND:
            case PUSH:
                if (x < px) {
                    setFacing(DIR_RIGHT);
                    setNextState(PUSH);
                } else if (x > px) {
                    setFacing(DIR_LEFT);
                    setNextState(PUSH);
                } else {
                    setNextState(JUMP);
                }
                break;
        }
    }

    /**
     * AI of kind 3 at frame 0: it looks for sprite 0, then sprite 1, inside a square reaching 48
     * pixels (two tiles) from it while standing or 240 otherwise, and the first in range wins. It
     * steers along the larger distance as chasePlayer does, and stops when nothing is in range or
     * it shares the target's tile.
     */
    public void aimAtTarget() {
        if (checkKey6 != Integrity.keys[6]) {
            return;
        }
        if (frame != 0) {
            return;
        }
        int px = -1;
        int py = -1;
        int range;
        if (state == STAND) {
            range = 48;
        } else {
            range = 240;
        }
        for (int i = 0; i < 2; i++) {
            if (Math.abs(x - world.sprites[i].x) <= range
                    && Math.abs(y - world.sprites[i].y) <= range) {
                px = world.sprites[i].x;
                py = world.sprites[i].y;
                break;
            }
        }
        if (px != -1 && py != -1) {
            if (Math.abs(x - px) > Math.abs(y - py)) {
                if (x < px) {
                    setFacing(DIR_RIGHT);
                    setNextState(PUSH);
                } else {
                    setFacing(DIR_LEFT);
                    setNextState(PUSH);
                }
            } else {
                if (y < py) {
                    setFacing(DIR_DOWN);
                    setNextState(PUSH);
                } else if (y > py) {
                    setFacing(DIR_UP);
                    setNextState(PUSH);
                } else {
                    setNextState(STAND);
                }
            }
            // A step along the committed facing that canMove refuses is replaced by STAND.
            if (!canMove(facing == DIR_RIGHT ? tileSize : facing == DIR_LEFT ? -tileSize : 0, facing == DIR_DOWN ? tileSize : facing == DIR_UP ? -tileSize : 0)) {
                setNextState(STAND);
            }
        } else {
            setNextState(STAND);
        }
    }
}
