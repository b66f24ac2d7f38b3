/**
 * A game creature that sits on a 24-pixel tile grid, animates according to its kind, casts light
 * onto the map and queues its sprites with GraphicsCache. update() is the per-frame step. It picks
 * the sprite and offsets for the kind and runs kind 5's slide-and-blink state machine. It then
 * derives drawX and drawY and, for a visible creature with a layout group, adds a rotated light
 * layout to game.map.tileFlags. draw() reads the drawX, drawY and spriteIndex left by the last
 * update(). The static light helpers share the layout, centreRow and centreCol fields, so
 * loadLayout must run right before spreadLight.
 */
public class Creature {
    /**
     * Used for grid snapping and for kind 5's slide, where 4 frames of 6 pixels make up one
     * 24-pixel tile.
     */
    public static byte tileSize = 24;
    /**
     * Static, and the constructor writes it, so every creature uses the GameState passed to the
     * most recently constructed one.
     */
    public static GameState game;
    byte variant;
    /**
     * Selects the animation in update() and the drawing path in draw(); the code handles kinds 0
     * to 7.
     */
    byte kind;
    /**
     * Index into layouts for the light this creature casts, or -1 for none.
     */
    byte spriteGroup;
    /**
     * Screen position before offsets; update() copies x and y here unless the creature is powered
     * or is kind 5.
     */
    int screenX;
    int screenY;
    /**
     * Map position in pixels; tileIndexAt turns it into the tile used for light and item lookups.
     */
    int x;
    int y;
    byte offsetY;
    byte offsetX;
    byte unusedFlag;
    /**
     * Only 0, 2, 4 and 6 select sprites, offsets and movement; in movement 0 is -y, 2 is +x, 4 is
     * +y and 6 is -x.
     */
    byte facing;
    /**
     * When true, update() keeps the screen position given by setScreen, and draw() skips kinds 5,
     * 6 and 7.
     */
    boolean powered;
    boolean visible;
    /**
     * Subtracted from drawY; only kind 5's slide sets it above zero.
     */
    byte yShift;
    int drawX;
    int drawY;
    /**
     * Row of sprites, or of letterSprites for kind 3; -1 makes draw() return at once.
     */
    byte spriteIndex;
    /**
     * Added to screenY to give the last argument of every draw call.
     */
    byte shadowOffset;
    byte[] frames;
    /**
     * Index into frames for the looping kinds, and a step counter inside kind 5's phases.
     */
    byte frame;
    /**
     * Kind 5's state: 0 idle, 6 blinking before a jump, 7 sliding.
     */
    byte phase;
    /**
     * Index into game.sprites whose position kind 5 jumps to at the end of phase 6, or -1 for
     * none.
     */
    byte targetIndex;
    /**
     * Number of whole tiles slid so far in phase 7; the slide stops at 3.
     */
    byte cycle;
    /**
     * The all-ones mask lets the first level of spreadLight try all eight directions.
     */
    static byte[] unitSteps = { 1, 1, 1, 1, 1, 1, 1, 1 };
    /**
     * Mask slot i stands for neighbour direction dirOrder[i]. The four even directions come first,
     * so by the time a diagonal is tried, the flags for its neighbouring straight directions are
     * already set for spreadFlags to read.
     */
    static final byte[] dirOrder = { 0, 2, 4, 6, 1, 3, 5, 7 };
    /**
     * Each layout is a grid of light amounts centred on its layoutCentres cell. spreadLight adds
     * these amounts to map tiles around the creature.
     */
    static byte[][][] layouts = { { { 2, 3, 2 }, { 3, 4, 3 }, { 2, 3, 2 } }, { { 2, 2, 2 }, { 2, 3, 2 }, { 2, 4, 2 }, { 2, 3, 2 }, { 0, 0, 0 } }, { { 1, 2, 2, 2, 1 }, { 2, 3, 4, 3, 2 }, { 2, 4, 5, 4, 2 }, { 2, 3, 4, 3, 1 }, { 1, 2, 2, 2, 1 } } };
    /**
     * Row and column of each layout's start cell, the one that lands on the creature's own tile.
     * Layout 1 starts at row 4, its all-zero row, so the creature's tile gains nothing and the
     * light reaches the four rows ahead.
     */
    static byte[] layoutCentres[] = new byte[][] { { 1, 1 }, { 4, 1 }, { 2, 2 } };
    /**
     * Scratch state shared by every creature; loadLayout writes these three fields and update()
     * passes them straight to spreadLight.
     */
    static byte[][] layout;
    static byte centreRow;
    static byte centreCol;
    /**
     * Rows of four numbers, each handed whole to GraphicsCache as one image entry; rows 15 and 16
     * are the base images that kinds 0 and 3 draw under their frame.
     */
    static short[][] sprites = new short[][] { { 0, 10, 8, 28 }, { 8, 7, 8, 31 }, { 16, 6, 8, 32 }, { 24, 2, 8, 36 }, { 0, 0, 8, 3 }, { 0, 4, 8, 5 }, { 8, 0, 8, 4 }, { 16, 0, 8, 5 }, { 32, 0, 11, 15 }, { 32, 23, 11, 15 }, { 43, 0, 11, 15 }, { 44, 15, 11, 11 }, { 44, 27, 11, 11 }, { 55, 26, 3, 12 }, { 58, 26, 3, 12 }, { 56, 15, 5, 10 }, { 56, 0, 23, 15 }, { 61, 17, 18, 21 }, { 34, 15, 8, 8 } };
    /**
     * Indexed by kind 3's spriteIndex, which its frame list keeps between 0 and 2.
     */
    static short[][] letterSprites = new short[][] { { 81, 80, 16, 32 }, { 66, 112, 15, 33 }, { 50, 101, 16, 44 }, { 36, 113, 14, 32 }, { 51, 58, 29, 39 }, { 0, 0, 51, 44 }, { 51, 0, 62, 58 }, { 0, 44, 51, 39 }, { 0, 112, 36, 33 }, { 98, 95, 15, 17 }, { 81, 58, 32, 22 }, { 0, 83, 48, 29 }, { 81, 118, 32, 27 } };

    /**
     * Snaps the position down to a tile corner, so x = 50 becomes 50 - 50 % 24 = 48. It then sets
     * the starting sprite, layout group and offsets for the kind. A kind outside 0 to 7 keeps
     * spriteIndex 0 and no layout.
     */
    public Creature(GameState _game, int x, int y, int kind, int facing, int visible, int variant) {
        this.game = _game;
        this.variant = ((byte) variant);
        this.x = (x - x % tileSize);
        this.y = (y - y % tileSize);
        this.kind = ((byte) kind);
        this.facing = ((byte) facing);
        this.visible = (visible != 0);
        // -1 means the creature has no layout. The light spread at the end of update() runs only
        // for creatures whose kind sets a group here. Kinds 5, 6 and 7 never do.
        this.spriteGroup = -1;
        this.yShift = 0;
        switch (kind) {
            case 0:
                this.spriteIndex = 4;
                this.spriteGroup = 0;
                this.offsetX = 8;
                this.offsetY = 5;
                break;
            case 1:
                this.spriteIndex = 8;
                this.spriteGroup = 1;
                break;
            case 2:
                this.spriteIndex = 11;
                this.spriteGroup = 1;
                break;
            case 3:
                this.spriteIndex = 0;
                this.spriteGroup = 2;
                this.offsetX = 0;
                this.offsetY = 20;
                break;
            case 4:
                // Kind 4 is never drawn but has layout 2, so a visible one still casts light.
                this.spriteIndex = -1;
                this.spriteGroup = 2;
                break;
            case 6:
                this.spriteIndex = 0;
                this.offsetX = 8;
                this.offsetY = 18;
                break;
            case 5:
                this.spriteIndex = 18;
                this.targetIndex = -1;
                this.phase = 0;
                this.offsetX = 8;
                this.offsetY = 17;
                break;
            case 7:
                this.spriteIndex = 17;
                this.offsetX = 2;
                this.offsetY = 22;
        }
        this.powered = false;
    }

    /**
     * Unlike the constructor, this does not snap to the grid.
     */
    public void setPosition(int x, int y, int facing) {
        this.x = x;
        this.y = y;
        this.facing = ((byte) facing);
    }

    /**
     * update() overwrites these for any unpowered creature except kind 5, and kind 5's phases 0, 6
     * and 7 set them too, so a value set here lasts only for a powered creature outside kind 5.
     */
    public void setScreen(int x, int y) {
        this.screenX = x;
        this.screenY = y;
    }

    /**
     * Runs one frame for this creature. The kind's switch picks the sprite, the offsets and for
     * kind 5 the movement. Kinds 0 and 3 may then become visible from an item on their tile. The
     * screen and draw positions are derived next. Last, light is added to the map when the
     * creature is visible and has a layout.
     */
    public void update() {
        this.drawX = 0;
        this.drawY = 0;
        // Facings outside 0, 2, 4 and 6 keep the previous shadowOffset, including the 30 set in
        // kind 5's phases 6 and 7.
        switch (this.facing) {
            case 0:
            case 2:
                this.shadowOffset = -1;
                break;
            case 4:
            case 6:
                this.shadowOffset = 1;
        }
        // Cleared on every call, so only phase 7, which sets it again each frame, draws the
        // creature raised.
        this.yShift = 0;
        switch (this.kind) {
            case 0:
                // The list is rebuilt on every call and frame carries over. The sprite shown is
                // frames[frame] before the increment, so frame goes 0, 1, 2, 3 and wraps from 4
                // back to 0.
                this.frames = new byte[] { 4, 5, 6, 7 };
                this.spriteIndex = this.frames[this.frame];
                // Powered offsets depend on facing, with 0 and 2 sharing one pair and 4 and 6
                // another; unpowered ones ignore facing.
                if (this.powered) {
                    switch (this.facing) {
                        case 0:
                            this.offsetX = 19;
                            this.offsetY = 5;
                            break;
                        case 2:
                            this.offsetX = 19;
                            this.offsetY = 5;
                            break;
                        case 4:
                            this.offsetX = 3;
                            this.offsetY = 5;
                            break;
                        case 6:
                            this.offsetX = 3;
                            this.offsetY = 5;
                    }
                } else {
                    this.offsetX = 10;
                    this.offsetY = 18;
                }
                this.frame = ((byte) (this.frame + 1));
                if (this.frame >= this.frames.length)
                    this.frame = 0;
                break;
            case 1:
                this.frames = new byte[] { 8, 9, 10 };
                this.spriteIndex = this.frames[this.frame];
                if (this.powered) {
                    switch (this.facing) {
                        case 0:
                            this.offsetX = 15;
                            this.offsetY = 14;
                            break;
                        case 2:
                            this.offsetX = 15;
                            this.offsetY = 14;
                            break;
                        case 4:
                            this.offsetX = 0;
                            this.offsetY = 14;
                            break;
                        case 6:
                            this.offsetX = 0;
                            this.offsetY = 14;
                    }
                } else {
                    this.offsetX = 7;
                    this.offsetY = 19;
                }
                this.frame = ((byte) (this.frame + 1));
                if (this.frame >= this.frames.length)
                    this.frame = 0;
                break;
            // Kind 2 has no animation; its sprite and offsets come from facing alone.
            case 2:
                switch (this.facing) {
                    case 0:
                        this.spriteIndex = 11;
                        this.offsetX = ((byte) (this.powered ? 11 : 6));
                        this.offsetY = ((byte) (this.powered ? 6 : 19));
                        break;
                    case 2:
                        this.spriteIndex = 14;
                        this.offsetX = ((byte) (this.powered ? 20 : 10));
                        this.offsetY = ((byte) (this.powered ? 6 : 19));
                        break;
                    case 4:
                        this.spriteIndex = 12;
                        this.offsetX = ((byte) (this.powered ? 0 : 6));
                        this.offsetY = ((byte) (this.powered ? 6 : 19));
                        break;
                    case 6:
                        this.spriteIndex = 13;
                        this.offsetX = ((byte) (this.powered ? 2 : 10));
                        this.offsetY = ((byte) (this.powered ? 6 : 19));
                }
                // Visible only while its tile's light value is above zero. Since visible also
                // gates the light spread below, an unlit kind 2 casts no light.
                if (this.game.map.tileFlags[this.game.map.tileIndexAt(this.x, this.y)] > 0) {
                    this.visible = true;
                } else {
                    this.visible = false;
                }
                break;
            case 3:
                // Shows letterSprites 0 and 1 for two updates each, then 2 for one, a five-update
                // loop.
                this.frames = new byte[] { 0, 0, 1, 1, 2 };
                this.spriteIndex = this.frames[this.frame];
                this.frame = ((byte) (this.frame + 1));
                if (this.frame >= this.frames.length)
                    this.frame = 0;
                break;
            case 4:
                this.spriteIndex = -1;
                break;
            case 5:
                switch (this.phase) {
                    case 0:
                        this.screenX = this.x;
                        this.screenY = this.y;
                        // A blocking sprite facing 12 under the creature, or being off the map,
                        // starts the blink when there is a target to jump back to. The phase is
                        // switched and update() is called again so phase 6 takes effect this frame.
                        if (this.targetIndex != -1 && isBlockedAt(0, 0)) {
                            this.frame = 0;
                            this.phase = 6;
                            update();
                            return;
                        }
                        // The counter stops at 10. targetIndex is cleared during the second
                        // phase-0 update, so the blink check above can fire only during the first
                        // two updates after a slide.
                        if (this.frame < 10) {
                            if (this.frame == 1) {
                                this.targetIndex = -1;
                            }
                            this.frame = ((byte) (this.frame + 1));
                        }
                        break;
                    // Entry sets frame to 0 and the recursive call raises it to 1, so the jump
                    // happens on the sixth phase-6 update. draw() hides the even frames 2 and 4,
                    // which makes the creature blink.
                    case 6:
                        this.shadowOffset = 30;
                        this.screenX = this.x;
                        this.screenY = this.y;
                        this.frame = ((byte) (this.frame + 1));
                        // after the blink, jump to the target's position
                        if (this.frame >= 6) {
                            // Phase 0 enters phase 6 only with a target, so targetIndex points at
                            // a sprite here.
                            this.x = this.game.sprites[this.targetIndex].x;
                            this.y = this.game.sprites[this.targetIndex].y;
                            this.targetIndex = -1;
                            this.phase = 0;
                            this.frame = 0;
                        }
                        break;
                    case 7: {
                        // slide one tile per cycle in the facing direction, three cycles in total
                        this.shadowOffset = 30;
                        // 6 pixels per frame, so the four frames of one cycle cover one 24-pixel
                        // tile.
                        int stepX = this.facing == 2 ? 6 : this.facing == 6 ? -6 : 0;
                        int stepY = this.facing == 4 ? 6 : this.facing == 0 ? -6 : 0;
                        // The map position moves a whole tile at the start of each cycle, while
                        // the screen position below catches up over four frames.
                        if (this.frame == 0) {
                            byte dx = this.facing == 2 ? tileSize : this.facing == 6 ? (byte) -tileSize : (byte) 0;
                            byte dy = this.facing == 4 ? tileSize : this.facing == 0 ? (byte) -tileSize : (byte) 0;
                            // When the next tile is not free, the slide ends early. The recursive
                            // phase-0 run sees frame still at 0, so the blink check there can
                            // start phase 6 in the same frame.
                            if (!canMove(dx, dy)) {
                                this.phase = 0;
                                update();
                                return;
                            }
                            this.x += dx;
                            this.y += dy;
                        }
                        int steps = 4;
                        // Facing 2 at frame 0: x has just gained 24, so screenX = x - 3 * 6 = x -
                        // 18, 6 pixels past the old tile. At frame 3 it equals x.
                        this.screenX = this.x - (steps - 1 - this.frame) * stepX;
                        this.screenY = this.y - (steps - 1 - this.frame) * stepY;
                        // The lift falls by one per frame over the whole slide: 12 at cycle 0
                        // frame 0, down to 1 at cycle 2 frame 3.
                        this.yShift = ((byte) ((3 - this.cycle) * 4 - this.frame));
                        this.frame = ((byte) (this.frame + 1));
                        if (this.frame >= steps) {
                            this.frame = 0;
                            this.cycle = ((byte) (this.cycle + 1));
                            // After three cycles, twelve frames and three tiles, the slide ends
                            // and phase 0 runs at once.
                            if (this.cycle >= 3) {
                                this.phase = 0;
                                update();
                                return;
                            }
                        }
                        break;
                    }
                }
                break;
            case 6:
                this.frames = new byte[] { 0, 1, 2, 3 };
                this.spriteIndex = this.frames[this.frame];
                this.frame = ((byte) (this.frame + 1));
                if (this.frame >= this.frames.length)
                    this.frame = 0;
                break;
        }
        // a hidden creature becomes visible when it shares a tile with a visible one of the same kinds
        if ((this.kind == 0 || this.kind == 3) && !this.visible) {
            // A result of -1 means no item is on the tile.
            byte other = this.game.findDroppableItemAt(this.game.map.tileIndexAt(this.x, this.y));
            if (other != -1) {
                byte otherKind = this.game.items[other].kind;
                if (otherKind == 0 || otherKind == 3) {
                    if (this.game.items[other].visible) {
                        this.visible = true;
                    }
                }
            }
        }
        // Powered creatures keep the screen position given to setScreen; kind 5 sets its own in
        // each phase.
        if (!this.powered && this.kind != 5) {
            this.screenX = this.x;
            this.screenY = this.y;
        }
        this.drawX = this.screenX + this.offsetX;
        this.drawY = this.screenY + this.offsetY - this.yShift;
        // The layout is re-rotated to the current facing before the spread, because spreadLight
        // reads layout, centreRow and centreCol as set by loadLayout.
        if (this.spriteGroup != -1 && this.visible) {
            loadLayout(this.spriteGroup, this.facing);
            // The light spread starts at the creature's own tile, which also serves as the
            // reference tile for mapping map cells to layout cells.
            int tile = this.game.map.tileIndexAt(this.x, this.y);
            spreadLight(this.game.map.tileFlags, unitSteps, tile, layout, centreRow, centreCol, tile);
        }
    }

    /**
     * Starts kind 5's slide: the next update() runs phase 7 from its first frame, and index is
     * stored as the sprite to jump to if the slide ends on a blocking tile.
     */
    public void reset(int index) {
        this.powered = false;
        this.phase = 7;
        this.frame = 0;
        this.targetIndex = ((byte) index);
        this.cycle = 0;
    }

    /**
     * The offsets are in pixels, for example tileSize for one tile. It returns false off the map
     * or when a blocking sprite on that tile faces above 7, except a sprite facing 12, which can
     * be passed.
     */
    public boolean canMove(int ahead1, int ahead2) {
        if (this.game.map.inBounds(this.x + ahead1, this.y + ahead2)) {
            byte other = this.game.findBlockingSprite(-1, this.game.map.tileIndexAt(this.x + ahead1, this.y + ahead2));
            if (other >= 0) {
                if ((this.game.sprites[other].facing > 7) && (this.game.sprites[other].facing != 12)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The reverse sense of canMove's test: it returns true off the map or when a blocking sprite
     * facing exactly 12 is on the tile. Other facings count as clear.
     */
    public boolean isBlockedAt(int x, int y) {
        if (this.game.map.inBounds(this.x + x, this.y + y)) {
            byte other = this.game.findBlockingSprite(-1, this.game.map.tileIndexAt(this.x + x, this.y + y));
            if (other >= 0) {
                if (this.game.sprites[other].facing == 12) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Kind 4 and any creature with spriteIndex -1 return early. Each remaining branch queues one
     * or two GraphicsCache entries at drawX and drawY.
     */
    public void draw() {
        if (this.spriteIndex == -1)
            return;
        switch (this.kind) {
            case 0:
                drawSpecial(this.drawX, this.drawY, this.spriteIndex, this.screenY + this.shadowOffset);
                break;
            case 3:
                drawLabel(this.drawX, this.drawY, this.spriteIndex, this.screenY + this.shadowOffset);
                break;
            case 4:
                break;
            case 5:
                if (!this.powered) {
                    switch (this.phase) {
                        case 6:
                            // Even frames in phase 6 skip drawing; the break leaves the switch
                            // before default is reached.
                            if (this.frame % 2 == 0)
                                break;
                        default:
                            GraphicsCache.addImageShortsEntry(16, this.drawX, this.drawY, sprites[this.spriteIndex], 36, (byte) 0, this.screenY + this.shadowOffset);
                    }
                }
                break;
            // Unpowered kinds 6 and 7 fall through to default; kinds 1, 2 and unknown kinds always
            // use default.
            case 6:
                if (this.powered)
                    break;
            case 7:
                if (this.powered)
                    break;
            default:
                GraphicsCache.addImageShortsEntry(16, this.drawX, this.drawY, sprites[this.spriteIndex], 36, (byte) 0, this.screenY + this.shadowOffset);
        }
    }

    /**
     * The base image, sprites row 15, is always queued; the frame sprite goes on top, 2 pixels
     * left and 10 up, only while visible.
     */
    public void drawSpecial(int x, int y, int index, int shadow) {
        GraphicsCache.addImageShortsEntry(16, x, y, sprites[15], 36, (byte) 0, shadow);
        if (this.visible) {
            GraphicsCache.addImageShortsEntry(16, x - 2, y - 10, sprites[index], 36, (byte) 0, shadow);
        }
    }

    /**
     * The base image, sprites row 16, is always queued; the letter frame is queued only while
     * visible, 2 pixels right and 6 up, with 12 as its first argument instead of 16.
     */
    public void drawLabel(int x, int y, int index, int shadow) {
        GraphicsCache.addImageShortsEntry(16, x, y, sprites[16], 36, (byte) 0, shadow);
        if (this.visible) {
            GraphicsCache.addImageShortsEntry(12, x + 2, y - 6, letterSprites[index], 36, (byte) 0, shadow);
        }
    }

    /**
     * Delegates to loadLayout with index and dir, which fills layout, centreRow and centreCol.
     */
    public static void loadLayoutFor(int rows, int cols, int dir, int index, byte[] cells) {
        loadLayout(index, dir);
    }

    /**
     * Adds this tile's layout value to light, then recurses into each neighbour the mask allows. A
     * neighbour must lie inside the layout window and be walkable. Any sprite on it must face 7 or
     * lower, or face exactly 12. The layout cell is found by offsetting the tile's row and column
     * from the centre tile "right" by the start cell (offx, offy). Recursion stops at the edge of
     * the layout, because every step moves away from the start in the allowed directions.
     */
    public static void spreadLight(byte[] light, byte[] mask, int index, byte[][] cells, int offx, int offy, int right) {
        // The start tile maps to the start cell itself: shiftRow(right, offx, right) is offx. For
        // layout 0 facing 0 that cell holds 4, its straight neighbours get 3 and its diagonals 2.
        addLight(light, index, cells[shiftRow(index, offx, right)][shiftColumn(index, offy, right)]);
        // Records which neighbours were entered, in dirOrder slots. spreadFlags reads it when a
        // diagonal is tried, after the straight directions have already been handled.
        byte[] flags = new byte[8];
        for (int i = 0; i < dirOrder.length; i++) {
            if (mask[i] != 0) {
                int area = neighborIndex(dirOrder[i], index);
                if (area != -1) {
                    int bmx = shiftRow(area, offx, right);
                    int bmy = shiftColumn(area, offy, right);
                    // The column bound uses row 1's length, which equals every row's length in
                    // these layouts.
                    if ((bmx >= 0) && (bmx < cells.length) && (bmy >= 0) && (bmy < cells[1].length)) {
                        byte other = GameState.findBlockingSprite(-1, area);
                        if ((TileMap.isWalkable(area)) && ((other == -1) || (GameState.sprites[other].facing <= 7) || (GameState.sprites[other].facing == 12))) {
                            flags[i] = 1;
                            spreadLight(light, spreadFlags(i, flags), area, cells, offx, offy, right);
                        }
                    }
                }
            }
        }
    }

    /**
     * Layout column of tile a: the start column b plus a's map column minus c's map column, where
     * dims[1] is the map width. Width 10, b = 1, c = 23, a = 34 gives 1 + 4 - 3 = 2.
     */
    public static int shiftColumn(int a, int b, int c) {
        return b + a % TileMap.dims[1] - c % TileMap.dims[1];
    }

    /**
     * The same mapping for rows. Width 10, b = 1, c = 23, a = 34 gives 1 + 3 - 2 = 2.
     */
    public static int shiftRow(int a, int b, int c) {
        return b + a / TileMap.dims[1] - c / TileMap.dims[1];
    }

    /**
     * Here index is a direction from 0 to 7 and offsetX is a tile. Going clockwise from 0:
     * previous column, next row and previous column, next row, next row and next column, next
     * column, previous row and next column, previous row, previous row and previous column. It
     * returns -1 when the step would leave the map. With width 10, tile 23 in direction 3 gives
     * 34, and tile 20 in direction 0 gives -1 because it is in column 0.
     */
    public static int neighborIndex(int index, int offsetX) {
        switch (index) {
            case 0:
                if (offsetX % TileMap.dims[1] == 0)
                    return -1;
                return offsetX - 1;
            case 1:
                if ((offsetX % TileMap.dims[1] == 0) || (offsetX / TileMap.dims[1] == TileMap.dims[0] - 1)) {
                    return -1;
                }
                return offsetX - 1 + TileMap.dims[1];
            case 2:
                if (offsetX / TileMap.dims[1] == TileMap.dims[0] - 1)
                    return -1;
                return offsetX + TileMap.dims[1];
            case 3:
                if ((offsetX % TileMap.dims[1] == TileMap.dims[1] - 1) || (offsetX / TileMap.dims[1] == TileMap.dims[0] - 1)) {
                    return -1;
                }
                return offsetX + 1 + TileMap.dims[1];
            case 4:
                if (offsetX % TileMap.dims[1] == TileMap.dims[1] - 1)
                    return -1;
                return offsetX + 1;
            case 5:
                if ((offsetX % TileMap.dims[1] == TileMap.dims[1] - 1) || (offsetX / TileMap.dims[1] == 0)) {
                    return -1;
                }
                return offsetX + 1 - TileMap.dims[1];
            case 6:
                if (offsetX / TileMap.dims[1] == 0)
                    return -1;
                return offsetX - TileMap.dims[1];
            case 7:
                if ((offsetX % TileMap.dims[1] == 0) || (offsetX / TileMap.dims[1] == 0)) {
                    return -1;
                }
                return offsetX - 1 - TileMap.dims[1];
        }
        return -1;
    }

    public static void addLight(byte[] light, int index, int amount) {
        // Light adds up to a ceiling of 6, so a tile at 5 that gains 3 ends at 6.
        light[index] = ((byte) Math.min(light[index] + amount, 6));
    }

    /**
     * Builds the mask for the next level. A straight step keeps only its own direction. A diagonal
     * keeps itself and adds each of its two neighbouring straight directions that the parent
     * entered in last. Direction 3 looks at slots 1 and 2, which are directions 2 and 4, so light
     * that went down-right can fan out straight down and straight right.
     */
    public static byte[] spreadFlags(int index, byte[] last) {
        byte[] flags = new byte[8];
        flags[index] = 1;
        switch (dirOrder[index]) {
            // Case 1 falls into the break shared by 2, 4 and 6; direction 0 matches no case and
            // gets only its own flag.
            case 1:
                if (last[0] == 1)
                    flags[0] = 1;
                if (last[1] == 1) {
                    flags[1] = 1;
                }
            case 2:
            case 4:
            case 6:
                break;
            case 3:
                if (last[1] == 1)
                    flags[1] = 1;
                if (last[2] == 1) {
                    flags[2] = 1;
                }
                break;
            case 5:
                if (last[2] == 1)
                    flags[2] = 1;
                if (last[3] == 1) {
                    flags[3] = 1;
                }
                break;
            case 7:
                if (last[3] == 1)
                    flags[3] = 1;
                if (last[0] == 1) {
                    flags[0] = 1;
                }
                break;
        }
        return flags;
    }

    // copies the layout rotated to the given direction and records where its start cell lands
    public static void loadLayout(int index, int direction) {
        switch (direction) {
            case 0:
                // Facing 0 shares the stored array rather than copying it, so writing to layout
                // here would change layouts itself.
                layout = layouts[index];
                centreRow = layoutCentres[index][0];
                centreCol = layoutCentres[index][1];
                break;
            case 2:
                int rows = layouts[index].length;
                int cols = layouts[index][0].length;
                // A quarter turn swaps the sizes. Layout 1 is 5 rows by 3 columns, so the result
                // is 3 by 5. Its start {4, 1} lands at centreRow = 1, centreCol = 0.
                layout = new byte[cols][rows];
                for (int row = 0; row < cols; row++) {
                    for (int col = 0; col < rows; col++) {
                        // Rotated row r is stored column r read bottom to top, so the first stored
                        // row becomes the last rotated column.
                        layout[row][col] = layouts[index][(rows - 1 - col)][row];
                        if ((rows - 1 - col == layoutCentres[index][0]) && (row == layoutCentres[index][1])) {
                            centreRow = ((byte) row);
                            centreCol = ((byte) col);
                        }
                    }
                }
                break;
            case 4:
                // Here rows and cols take the sizes the other way round, so the new array has the
                // stored shape and the fill reads it back to front, a half turn. Layout 1's start
                // {4, 1} lands at row 0, column 1, so the light runs toward higher rows.
                rows = layouts[index][0].length;
                cols = layouts[index].length;
                layout = new byte[cols][rows];
                for (int row = 0; row < cols; row++) {
                    for (int col = 0; col < rows; col++) {
                        layout[row][col] = layouts[index][(cols - 1 - row)][(rows - 1 - col)];
                        if ((cols - 1 - row == layoutCentres[index][0]) && (rows - 1 - col == layoutCentres[index][1])) {
                            centreRow = ((byte) row);
                            centreCol = ((byte) col);
                        }
                    }
                }
                break;
            case 6:
                rows = layouts[index].length;
                cols = layouts[index][0].length;
                layout = new byte[cols][rows];
                for (int row = 0; row < cols; row++) {
                    for (int col = 0; col < rows; col++) {
                        // The opposite quarter turn from facing 2. Facings other than 0, 2, 4 and
                        // 6 leave layout and the start cell as they were.
                        layout[row][col] = layouts[index][col][(cols - 1 - row)];
                        // Layout 1's start {4, 1} lands at row 1, column 4, so the light spreads
                        // toward lower columns.
                        if ((col == layoutCentres[index][0]) && (cols - 1 - row == layoutCentres[index][1])) {
                            centreRow = ((byte) row);
                            centreCol = ((byte) col);
                        }
                    }
                }
                break;
        }
    }
}
