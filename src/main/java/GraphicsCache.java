import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// ─────────────────────────────────────────────────────────────
//  Loads and caches game images by index. Also holds a
//  deferred draw-queue of shapes, text and image regions.
// ─────────────────────────────────────────────────────────────

public final class GraphicsCache {

    /** Ids at or above this value address tiles in {@link #mapImages}. */
    public static final int CACHE_SIZE = 200;

    /**
     * Each array position is an IMAGE_* index and the ".png" name under /images/. The IMAGE_*
     * constants and cachedImages must stay in step with this order.
     */
    public static final String[] IMAGE_NAMES = {
        /* 0 */ "cg0", /* 1 */ "cg1", /* 2 */ "cg2", /* 3 */ "cg3", /* 4 */ "cg4",
        /* 5 */ "cg5", /* 6 */ "cg6", /* 7 */ "cg7", /* 8 */ "cg8", /* 9 */ "choose",
        /* 10 */ "cp", /* 11 */ "door", /* 12 */ "eff", /* 13 */ "hp", /* 14 */ "icon",
        /* 15 */ "interface", /* 16 */ "lights", /* 17 */ "menubg", /* 18 */ "monternet",
        /* 19 */ "r0", /* 20 */ "r1", /* 21 */ "r2", /* 22 */ "r3", /* 23 */ "r4",
        /* 24 */ "r5", /* 25 */ "r6", /* 26 */ "rotate", /* 27 */ "select",
        /* 28 */ "sp", /* 29 */ "t0", /* 30 */ "t1", /* 31 */ "t2", /* 32 */ "t3",
        /* 33 */ "traps", /* 34 */ "woman"
    };
    /** Index constant for each cached image. */
    public static final byte IMAGE_CG0       = (byte) 0;
    public static final byte IMAGE_CG1       = (byte) 1;
    public static final byte IMAGE_CG2       = (byte) 2;
    public static final byte IMAGE_CG3       = (byte) 3;
    public static final byte IMAGE_CG4       = (byte) 4;
    public static final byte IMAGE_CG5       = (byte) 5;
    public static final byte IMAGE_CG6       = (byte) 6;
    public static final byte IMAGE_CG7       = (byte) 7;
    public static final byte IMAGE_CG8       = (byte) 8;
    public static final byte IMAGE_CHOOSE    = (byte) 9;
    public static final byte IMAGE_CP        = (byte) 10;
    public static final byte IMAGE_DOOR      = (byte) 11;
    public static final byte IMAGE_EFF       = (byte) 12;
    public static final byte IMAGE_HP        = (byte) 13;
    public static final byte IMAGE_ICON      = (byte) 14;
    public static final byte IMAGE_INTERFACE = (byte) 15;
    public static final byte IMAGE_LIGHTS    = (byte) 16;
    public static final byte IMAGE_MENUBG    = (byte) 17;
    public static final byte IMAGE_MONTERNET = (byte) 18;
    public static final byte IMAGE_R0        = (byte) 19;
    public static final byte IMAGE_R1        = (byte) 20;
    public static final byte IMAGE_R2        = (byte) 21;
    public static final byte IMAGE_R3        = (byte) 22;
    public static final byte IMAGE_R4        = (byte) 23;
    public static final byte IMAGE_R5        = (byte) 24;
    public static final byte IMAGE_R6        = (byte) 25;
    public static final byte IMAGE_ROTATE    = (byte) 26;
    public static final byte IMAGE_SELECT    = (byte) 27;
    public static final byte IMAGE_SP        = (byte) 28;
    public static final byte IMAGE_T0        = (byte) 29;
    public static final byte IMAGE_T1        = (byte) 30;
    public static final byte IMAGE_T2        = (byte) 31;
    public static final byte IMAGE_T3        = (byte) 32;
    public static final byte IMAGE_TRAPS     = (byte) 33;
    public static final byte IMAGE_WOMAN     = (byte) 34;
    /** Anchor value Graphics.TOP | Graphics.LEFT. */
    public static final int ANCHOR_TOP_LEFT = 20;
    /** Anchor value Graphics.BOTTOM | Graphics.LEFT. */
    public static final int ANCHOR_BOTTOM_LEFT = 36;
    /** The actual Image objects — null until first use. */
    private static Image[] cachedImages = new Image[IMAGE_NAMES.length];

    /**
     * Sub-images sliced from sprite sheets or loaded as map tiles, by group.
     */
    private static Image[][] mapImages = new Image[10][];

    // ── Transform constants used by getTransformedImage() ────
    public static final byte TRANSFORM_NONE = (byte) 0;
    public static final byte TRANSFORM_MIRROR = (byte) 1;
    public static final byte TRANSFORM_FLIP = (byte) 2;
    public static final byte TRANSFORM_ROTATE = (byte) 3;

    // ── Draw-entry kind constants stored in drawKind[] ───────
    public static final byte KIND_ROUND_RECT = (byte) 0; // rounded rectangle
    public static final byte KIND_RECT = (byte) 1; // plain rectangle
    public static final byte KIND_ARC = (byte) 2;
    public static final byte KIND_LINE = (byte) 3;
    public static final byte KIND_TEXT = (byte) 4;
    public static final byte KIND_IMAGE = (byte) 5;

    /** Capacity of the draw-queue ring buffer. */
    public static final int QUEUE_SIZE = 200;

    /** Next free slot in the ring-buffer. */
    static int writeIndex = 0;

    /** Indices of active entries in the arrays below. */
    public static int[] queueOrder = new int[QUEUE_SIZE];

    /** How many entries are currently in the queue above. */
    public static short queueCount = 0;

    // ── Parallel arrays: one slot per draw-queue entry ───────
    static short[] srcX = new short[QUEUE_SIZE];
    static short[] srcY = new short[QUEUE_SIZE];
    static short[] srcWidth = new short[QUEUE_SIZE];
    static short[] srcHeight = new short[QUEUE_SIZE];
    static short[] posX = new short[QUEUE_SIZE];
    static short[] posY = new short[QUEUE_SIZE];
    static short[] shapeWidth = new short[QUEUE_SIZE];
    static short[] shapeHeight = new short[QUEUE_SIZE];
    static short[] arcWidth = new short[QUEUE_SIZE];
    static short[] arcHeight = new short[QUEUE_SIZE];
    static short[] extraParam = new short[QUEUE_SIZE];
    static short[] imageId = new short[QUEUE_SIZE];
    /**
     * This holds Graphics anchor flags as passed in, and is read by isVisible and drawEntry.
     */
    static int[] anchor = new int[QUEUE_SIZE];
    static byte[] alignment = new byte[QUEUE_SIZE];
    static boolean[] filled = new boolean[QUEUE_SIZE];
    static int[] color = new int[QUEUE_SIZE];
    static String[] text = new String[QUEUE_SIZE];
    static byte[] drawKind = new byte[QUEUE_SIZE];

    public static final byte DEFAULT_PARAM = (byte) 0;

    /** Values compared against Integrity.checkValues before each operation. */
    public static int checkValue18 = 23611;
    public static int checkValue19 = 2242;

    /**
     * Return the named image, loading it from resources if necessary.
     * @param index One of the IMAGE_* constants.
     */
    public static Image getImage(int index) {
        // When the value does not match the shared Integrity table, every method here returns at
        // once with null, false, 0 or nothing, and the cache or queue is left untouched.
        if (checkValue19 != Integrity.checkValues[19]) return null; // integrity gate
            Image img = cachedImages[index];
        if (img == null) {
            // Not cached yet — load and store
            cachedImages[index] = loadImage(IMAGE_NAMES[index]);
            img = cachedImages[index];
        }
        return img;
    }

    /** Return a horizontally mirrored copy of the image. */
    public static Image mirrorImage(Image source) {
        if (checkValue18 != Integrity.checkValues[18]) return null; // integrity gate
        // This returns a new mirrored copy. The source image and the cache are unchanged.
        return Image.createImage(source, 0, 0, source.getWidth(), source.getHeight(), Sprite.TRANS_MIRROR);
    }

    public static Image flipImage(Image source) {
        if (checkValue18 != Integrity.checkValues[18]) return null; // integrity gate
        return Image.createImage(source, 0, 0, source.getWidth(), source.getHeight(), Sprite.TRANS_MIRROR_ROT180);
    }

    public static Image rotateImage(Image source) {
        if (checkValue19 != Integrity.checkValues[19]) return null; // integrity gate
        return Image.createImage(source, 0, 0, source.getWidth(), source.getHeight(), Sprite.TRANS_ROT180);
    }

    /**
     * Return the named image in the given transformed orientation.
     * @param transform 0=none, 1=mirrored, 2=mirrored and rotated 180°, 3=rotated 180°
     */
    public static Image getTransformedImage(int index, int transform) {
        if (checkValue18 != Integrity.checkValues[18]) return null; // integrity gate
        // Only an image that is not cached yet is loaded and transformed. One already in the slot,
        // plain or transformed, is returned as it is.
        Image img = cachedImages[index] == null ? getImage(index) : null;
        if (img != null) {
            switch (transform) {
            case 0:
                return img;
            case 1:
                // The transformed copy overwrites the plain image in the same cache slot, so a
                // later getImage(index) call returns the transformed copy, not the original.
                cachedImages[index] = mirrorImage(img);
                break;
            case 2:
                cachedImages[index] = flipImage(img);
                break;
            case 3:
                cachedImages[index] = rotateImage(img);
                break;
            }
        }
        return cachedImages[index];
    }

    public static Image getSubImage(int index) {
        if (checkValue19 != Integrity.checkValues[19]) return null; // integrity gate
            // The id packs a group and a slot as group * CACHE_SIZE + slot. For example, 403 is
            // group 2, slot 3. The group must be below 10 and must already be loaded, or this
            // throws.
            int group = index / CACHE_SIZE;
            int slot = index % CACHE_SIZE;
        return mapImages[group][slot];
    }

    /**
     * Load a set of individual PNG tiles as a sub-image group.
     * The result is stored in {@link #mapImages}[tileGroup].
     * @param names     File names without the "/images/map/" path or ".png".
     * @param tileGroup Target slot in {@link #mapImages}.
     */
    public static Image[] loadTiles(String[] names, int tileGroup) {
        if (checkValue19 != Integrity.checkValues[19]) return null; // integrity gate
        // This empties the group first, so a half-built earlier array is never reachable if
        // allocation or loading fails.
        mapImages[tileGroup] = null; // release previous sheet
            mapImages[tileGroup] = new Image[names.length];
        for (int i = 0; i < names.length; i++) {
            try {
                mapImages[tileGroup][i] = Image
                        .createImage(new StringBuffer("/images/map/").append(names[i]).append(".png").toString());
            } catch (IOException ignored) {
            }
        }
        // The tiles are only reached through mapImages. Callers always get null back, even when
        // loading succeeds.
        return null;
    }

    /**
     * Load a single image from the /images/ resource directory.
     */
    public static Image loadImage(String fileName) {
        if (checkValue19 != Integrity.checkValues[19]) return null; // integrity gate
        try {
            return Image.createImage(new StringBuffer("/images/").append(fileName).append(".png").toString());
        } catch (Exception e) {
            // A missing or unreadable resource yields null, and getImage caches that null, so the
            // next call tries the load again.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Slice a larger sheet into sub-images using short-precision rectangle data.
     * Each sub-rect is {x, y, w, h}.
     */
    public static void sliceImageByShorts(int sheetIndex, short[][] rects, int tileGroup) {
        if (checkValue19 != Integrity.checkValues[19]) return; // integrity gate
        // Any array already stored in this group is replaced. The number of sub-images equals
        // rects.length, and each rect is {x, y, w, h} in the sheet's own pixels.
        mapImages[tileGroup] = new Image[rects.length];
        for (int i = 0; i < rects.length; i++) {
            mapImages[tileGroup][i] = Image.createImage(getImage(sheetIndex), rects[i][0], rects[i][1], rects[i][2],
                    rects[i][3], Sprite.TRANS_NONE);
        }
        // The sheet is dropped from the cache only after every rect has been cut. Sub-images made
        // with createImage keep their own pixels, so they stay valid after this.
        clearImage(sheetIndex); // free the source sheet to save heap
    }

    /**
     * Slice a sheet into sub-images using unsigned-byte precision rectangle data.
     * Each sub-rect is {x, y, w, h} encoded as signed bytes (converted via unsignedByte).
     */
    public static void sliceImageByBytes(Image sheet, byte[][] rects, int tileGroup) {
        if (checkValue19 != Integrity.checkValues[19]) return; // integrity gate
        mapImages[tileGroup] = new Image[rects.length];
        for (int i = 0; i < rects.length; i++) {
            mapImages[tileGroup][i] = Image.createImage(sheet, unsignedByte(rects[i][0]), unsignedByte(rects[i][1]),
                    unsignedByte(rects[i][2]), unsignedByte(rects[i][3]), Sprite.TRANS_NONE);
        }
        // These assignments clear only the local parameters. The caller's references still keep
        // the sheet and rects alive.
        sheet = null; // release source sheet
        rects = null;
    }

    /**
     * True if the given tile-group slot has been loaded.
     */
    public static boolean hasTiles(int tileGroup) {
        if (checkValue18 != Integrity.checkValues[18]) return false; // integrity gate
        return mapImages[tileGroup] != null;
    }

    /**
     * Convert a signed byte to an unsigned int (0–255).
     * Needed because Java bytes are signed but our data is unsigned.
     */
    public static int unsignedByte(byte b) {
        if (checkValue18 != Integrity.checkValues[18]) return 0; // integrity gate
        int val = b;
        // Adding 256 maps -128..-1 to 128..255. For example, (byte)0xC8, which is -56, becomes
        // 200.
        if (b < 0) {
            val += 256;
        }
        return val;
    }

    /**
     * Release a single cached image to free heap.
     */
    public static void clearImage(int index) {
        if (checkValue18 != Integrity.checkValues[18]) return; // integrity gate
        cachedImages[index] = null;
    }

    /**
     * Release all cached images and tile sheets.
     */
    public static void clearAllImages() {
        if (checkValue18 != Integrity.checkValues[18]) return; // integrity gate
        for (int i = 0; i < cachedImages.length; i++) {
            clearImage(i);
        }
        // A new empty group table replaces the old one, so every loaded tile group is released at
        // once.
        mapImages = null;
        mapImages = new Image[10][];
    }

    /**
     * Release images that are no longer needed for the current context.
     */
    public static void clearUnusedImages() {
        if (checkValue18 != Integrity.checkValues[18]) return; // integrity gate
        for (int i = 0; i < cachedImages.length; i++) {
            clearImage(i);
        }
        // Keep only tile-group index 2
        for (int i = 0; i < mapImages.length; i++) {
            // Group 2 survives while all whole images and the other groups are dropped, so ids
            // from 400 to 599 stay drawable afterwards.
            if (i != 2) mapImages[i] = null;
        }
    }

    // ── Draw-queue helpers ───────────────────────────────────

    /**
     * Enqueue a string for deferred rendering.
     */
    public static void addTextEntry(byte kind, String str, int x, int y,
            int anchor, int color, int effectParam) {
        if (checkValue18 != Integrity.checkValues[18]) return; // integrity gate
        text[writeIndex] = str;
        drawKind[writeIndex] = kind;
        posX[writeIndex] = (short) x;
        posY[writeIndex] = (short) y;
        GraphicsCache.anchor[writeIndex] = anchor;
        GraphicsCache.color[writeIndex] = color;
        extraParam[writeIndex] = (short) effectParam;
        pushIndex();
    }

    /**
     * Enqueue a shape with arc sizes and fill flag for deferred rendering.
     */
    public static void addFilledShape(byte kind, int x, int y, int w, int h,
            int arcW, int arcH, boolean isFilled,
            int anchor, int color, int effectParam) {
        if (checkValue19 != Integrity.checkValues[19]) return; // integrity gate
        // An entry is queued only if isVisible accepts it, so anchors that isVisible does not list
        // are silently never queued.
        if (isVisible(x, y, w, h, anchor)) {
            drawKind[writeIndex] = kind;
            posX[writeIndex] = (short) x;
            posY[writeIndex] = (short) y;
            shapeWidth[writeIndex] = (short) w;
            shapeHeight[writeIndex] = (short) h;
            arcWidth[writeIndex] = (short) arcW;
            arcHeight[writeIndex] = (short) arcH;
            filled[writeIndex] = isFilled;
            GraphicsCache.anchor[writeIndex] = anchor;
            GraphicsCache.color[writeIndex] = color;
            extraParam[writeIndex] = (short) effectParam;
            pushIndex();
        }
    }

    /**
     * Enqueue a shape for deferred rendering.
     */
    public static void addShapeEntry(byte kind, int x, int y, int w, int h,
            int anchor, int color, int effectParam) {
        if (checkValue19 != Integrity.checkValues[19]) return; // integrity gate
        if (isVisible(x, y, w, h, anchor)) {
            drawKind[writeIndex] = kind;
            posX[writeIndex] = (short) x;
            posY[writeIndex] = (short) y;
            shapeWidth[writeIndex] = (short) w;
            shapeHeight[writeIndex] = (short) h;
            GraphicsCache.anchor[writeIndex] = anchor;
            GraphicsCache.color[writeIndex] = color;
            extraParam[writeIndex] = (short) effectParam;
            pushIndex();
        }
    }

    /**
     * Enqueue a shape with explicit fill flag for deferred rendering.
     */
    public static void addShapeWithFill(byte kind, int x, int y, int w, int h,
            boolean isFilled, int anchor, int color, int effectParam) {
        if (checkValue19 != Integrity.checkValues[19]) return; // integrity gate
        if (isVisible(x, y, w, h, anchor)) {
            drawKind[writeIndex] = kind;
            posX[writeIndex] = (short) x;
            posY[writeIndex] = (short) y;
            shapeWidth[writeIndex] = (short) w;
            shapeHeight[writeIndex] = (short) h;
            GraphicsCache.anchor[writeIndex] = anchor;
            GraphicsCache.color[writeIndex] = color;
            filled[writeIndex] = isFilled;
            extraParam[writeIndex] = (short) effectParam;
            pushIndex();
        }
    }

    /**
     * Enqueue a full image for deferred rendering.
     */
    public static void addImageEntry(int index, int x, int y, int anchor,
            byte transform, int effectParam) {
        if (checkValue19 != Integrity.checkValues[19]) return; // integrity gate
        // getImage is called several times in this method. If the image cannot load, it returns
        // null and this line throws.
        if (isVisible(x, y, getImage(index).getWidth(), getImage(index).getHeight(), anchor)) {
            imageId[writeIndex] = (short) index;
            posX[writeIndex] = (short) x;
            posY[writeIndex] = (short) y;
            srcX[writeIndex] = 0;
            srcY[writeIndex] = 0;
            srcWidth[writeIndex] = (short) getImage(index).getWidth();
            srcHeight[writeIndex] = (short) getImage(index).getHeight();
            GraphicsCache.anchor[writeIndex] = anchor;
            GraphicsCache.alignment[writeIndex] = transform;
            extraParam[writeIndex] = (short) effectParam;
            drawKind[writeIndex] = KIND_IMAGE;
            pushIndex();
        }
    }

    /**
     * Enqueue a sub-region of an image for deferred rendering.
     */
    public static void addImageRegionEntry(int index, int destX, int destY,
            int regionX, int regionY, int regionW, int regionH,
            int anchor, byte transform, int effectParam) {
        if (checkValue19 != Integrity.checkValues[19]) return; // integrity gate
        if (isVisible(destX, destY, regionW, regionH, anchor)) {
            imageId[writeIndex] = (short) index;
            posX[writeIndex] = (short) destX;
            posY[writeIndex] = (short) destY;
            srcX[writeIndex] = (short) regionX;
            srcY[writeIndex] = (short) regionY;
            srcWidth[writeIndex] = (short) regionW;
            srcHeight[writeIndex] = (short) regionH;
            GraphicsCache.anchor[writeIndex] = anchor;
            GraphicsCache.alignment[writeIndex] = transform;
            extraParam[writeIndex] = (short) effectParam;
            drawKind[writeIndex] = KIND_IMAGE;
            pushIndex();
        }
    }

    /**
     * Enqueue an image region specified as a 4-byte array {x, y, w, h}.
     */
    public static void addImageBytesEntry(int index, int destX, int destY,
            byte[] region, int anchor, byte transform, int effectParam) {
        if (checkValue18 != Integrity.checkValues[18]) return; // integrity gate
        // The region bytes are unsigned, as in sliceImageByBytes, so values of 128 and above stay
        // positive.
        if (isVisible(destX, destY, unsignedByte(region[2]), unsignedByte(region[3]), anchor)) {
            imageId[writeIndex] = (short) index;
            posX[writeIndex] = (short) destX;
            posY[writeIndex] = (short) destY;
            srcX[writeIndex] = (short) unsignedByte(region[0]);
            srcY[writeIndex] = (short) unsignedByte(region[1]);
            srcWidth[writeIndex] = (short) unsignedByte(region[2]);
            srcHeight[writeIndex] = (short) unsignedByte(region[3]);
            GraphicsCache.anchor[writeIndex] = anchor;
            GraphicsCache.alignment[writeIndex] = transform;
            extraParam[writeIndex] = (short) effectParam;
            drawKind[writeIndex] = KIND_IMAGE;
            pushIndex();
        }
    }

    /**
     * Enqueue an image region specified as a short[] {x, y, w, h}.
     */
    public static void addImageShortsEntry(int index, int destX, int destY,
            short[] region, int anchor, byte transform, int effectParam) {
        if (checkValue18 != Integrity.checkValues[18]) return; // integrity gate
        if (isVisible(destX, destY, region[2], region[3], anchor)) {
            imageId[writeIndex] = (short) index;
            posX[writeIndex] = (short) destX;
            posY[writeIndex] = (short) destY;
            srcX[writeIndex] = region[0];
            srcY[writeIndex] = region[1];
            srcWidth[writeIndex] = region[2];
            srcHeight[writeIndex] = region[3];
            GraphicsCache.anchor[writeIndex] = anchor;
            GraphicsCache.alignment[writeIndex] = transform;
            extraParam[writeIndex] = (short) effectParam;
            drawKind[writeIndex] = KIND_IMAGE;
            pushIndex();
        }
    }

    /**
     * Enqueue an image region specified as an int[] {x, y, w, h}.
     */
    public static void addImageIntsEntry(int index, int destX, int destY,
            int[] region, int anchor, byte transform, int effectParam) {
        if (checkValue19 != Integrity.checkValues[19]) return; // integrity gate
        if (isVisible(destX, destY, region[2], region[3], anchor)) {
            imageId[writeIndex] = (short) index;
            posX[writeIndex] = (short) destX;
            posY[writeIndex] = (short) destY;
            srcX[writeIndex] = (short) region[0];
            srcY[writeIndex] = (short) region[1];
            srcWidth[writeIndex] = (short) region[2];
            srcHeight[writeIndex] = (short) region[3];
            GraphicsCache.anchor[writeIndex] = anchor;
            GraphicsCache.alignment[writeIndex] = transform;
            extraParam[writeIndex] = (short) effectParam;
            drawKind[writeIndex] = KIND_IMAGE;
            pushIndex();
        }
    }

    /**
     * Draw a sub-rectangle of an image with optional transform.
     * Clamps the region to the image bounds automatically.
     *
     * @param g           Graphics context.
     * @param tileIndex   Image index (values of CACHE_SIZE and above address map tiles).
     * @param destX       Destination x.
     * @param destY       Destination y.
     * @param srcRegionX  Source left edge.
     * @param srcRegionY  Source top edge.
     * @param srcRegionW  Source width.
     * @param srcRegionH  Source height.
     * @param anchor      Anchor flags (e.g. {@link javax.microedition.lcdui.Graphics#TOP}|LEFT).
     * @param transform   0=none, 1=mirrored, 2=mirrored and rotated 180°, 3=rotated 180°.
     */
    public static void drawImageRegion(Graphics g, int tileIndex,
            int destX, int destY,
            int srcRegionX, int srcRegionY,
            int srcRegionW, int srcRegionH,
            int anchor, int transform) {
        if (checkValue18 != Integrity.checkValues[18]) return; // integrity gate
        // Ids at or above CACHE_SIZE address tiles in mapImages, and lower ids address whole
        // images by IMAGE_* index.
        Image source = (tileIndex >= CACHE_SIZE)
                ? getSubImage(tileIndex)
                : getImage(tileIndex);
        int transformMode = Sprite.TRANS_NONE;
        switch (transform) {
        case 1:
            transformMode = Sprite.TRANS_MIRROR;
            break;
        case 2:
            transformMode = Sprite.TRANS_MIRROR_ROT180;
            break;
        case 3:
            transformMode = Sprite.TRANS_ROT180;
            break;
        }
        // Clamp the region to image dimensions
        int clampedW = (srcRegionX + srcRegionW < source.getWidth())
                ? srcRegionW : source.getWidth() - srcRegionX;
        int clampedH = (srcRegionY + srcRegionH < source.getHeight())
                ? srcRegionH : source.getHeight() - srcRegionY;
        // drawRegion throws IllegalArgumentException on a region outside the image or with zero
        // size, so this guard avoids that.
        if (clampedW > 0 && clampedH > 0 && srcRegionX >= 0 && srcRegionY >= 0) {
            g.drawRegion(source, srcRegionX, srcRegionY,
                    clampedW, clampedH, transformMode, destX, destY, anchor);
        }
    }

    /**
     * True if an object at world position (x,y) with anchor flags
     * should be drawn on the current screen.
     * Top-left and bottom-left anchored objects are tested against the
     * 176x220 viewport; some other anchors are always visible, the rest never.
     */
    public static final boolean isVisible(int worldX, int worldY,
            int width, int height, int anchor) {
        if (checkValue18 != Integrity.checkValues[18]) return false; // integrity gate
        switch (anchor) {
        // Centred and right anchors are not tested against the screen and are always treated as
        // visible.
        case Graphics.HCENTER | Graphics.VCENTER:
            return true;
        case Graphics.HCENTER | Graphics.TOP:
            return true;
        case Graphics.TOP | Graphics.LEFT:
            // A top-left box is seen when any part of it falls inside the 176x220 screen once the
            // scroll offset is removed. For example, if x - scrollX = -10 and width = 16, then 6
            // pixels still show.
            if (worldX - TileMap.cameraX > -width
                    && worldX - TileMap.cameraX < 176
                    && worldY - TileMap.cameraY > -height
                    && worldY - TileMap.cameraY < 220) {
                return true;
            }
            break;
        case Graphics.HCENTER | Graphics.BOTTOM:
            return true;
        case Graphics.BOTTOM | Graphics.LEFT:
            if (worldX - TileMap.cameraX > -width
                    && worldX - TileMap.cameraX < 176
                    && worldY - TileMap.cameraY > 0
                    && worldY - TileMap.cameraY < 220 + height) {
                return true;
            }
            break;
        case Graphics.BOTTOM | Graphics.RIGHT:
            return true;
        }
        return false;
    }

    /**
     * Axis-aligned bounding-box overlap test for boxes anchored at their bottom edge.
     */
    public static boolean rectsOverlap(int ax, int ay, int aw, int ah,
            int bx, int by, int bw, int bh) {
        if (checkValue19 != Integrity.checkValues[19]) return false; // integrity gate
        // Both boxes take y as the bottom edge, so the top is y - h. For example, ay=50 and ah=20
        // gives a box spanning 30 to 50.
        int aTop = ay - ah;
        int bBottom = by - bh;
        return ax <= bx + bw
                && bx <= ax + aw
                && aTop <= bBottom + bh
                && bBottom <= aTop + ah;
    }

    // ── Text drawing helper ──────────────────────────────────

    /**
     * Draw a string with optional two-tone effect.
     * If color == 0xFFFF00 (yellow), draws the upper and lower part in two
     * shades; otherwise draws plain text in the given color.
     *
     * @param g      Graphics context (clip will be changed for the two-tone passes).
     * @param s      The string to draw.
     * @param x      Draw x.
     * @param y      Draw y.
     * @param anchor Anchor flags.
     * @param color  RGB color.
     */
    public static void drawText(Graphics g, String s, int x, int y,
            int anchor, int color) {
        if (checkValue18 != Integrity.checkValues[18]) return; // integrity gate
        if (color != 0xFFFF00) {
            // Plain single-pass text
            g.setColor(color);
            g.drawString(s, x, y, anchor);
        } else {
            // Two-pass two-tone effect for yellow title text
            g.setClip(TileMap.cameraX, y, 176, 20);
            // The first pass covers the full line with the lighter shade.
            g.setColor(0xffb415);
            g.drawString(s, x, y, anchor);
            // The second clip starts 8 pixels lower, so only the lower part gets redrawn in the
            // darker shade, giving the two-tone look.
            g.setClip(TileMap.cameraX, y + 8, 176, 20);
            g.setColor(0xd98000);
            g.drawString(s, x, y, anchor);
            // Restore full clip
            g.setClip(TileMap.cameraX, TileMap.cameraY,
                    176, 220);
        }
    }

    // ── Internal ring-buffer index update ────────────────────
    private static void pushIndex() {
        if (checkValue18 != Integrity.checkValues[18]) return; // integrity gate
        // Appends the slot just written to the draw order, then advances the write slot and wraps
        // it to 0 at QUEUE_SIZE. queueCount is never wrapped or bounds-checked here, so QUEUE_SIZE
        // pushes without a reset elsewhere fill queueOrder, and the next push throws
        // ArrayIndexOutOfBoundsException.
        queueOrder[queueCount++] = writeIndex;
        if (++writeIndex == QUEUE_SIZE) writeIndex = 0;
    }

    /**
     * Dispatch one parallel-array entry to the appropriate Graphics call.
     */
    public static void drawEntry(Graphics g, int idx) {
        if (checkValue18 != Integrity.checkValues[18]) return; // integrity gate
        switch (drawKind[idx]) {
        case KIND_ROUND_RECT: {
            // Rounded rect — shift up by its height unless anchored top-left
            int drawY = posY[idx];
            // Any anchor other than top-left is treated as bottom-anchored: y is the bottom edge,
            // so the top is y minus the height.
            if (anchor[idx] != (Graphics.TOP | Graphics.LEFT))
                drawY = posY[idx] - shapeHeight[idx];
            g.setColor(color[idx]);
            if (filled[idx]) {
                g.fillRoundRect(posX[idx], drawY,
                        shapeWidth[idx], shapeHeight[idx],
                        arcWidth[idx], arcHeight[idx]);
            } else {
                g.drawRoundRect(posX[idx], drawY,
                        shapeWidth[idx], shapeHeight[idx],
                        arcWidth[idx], arcHeight[idx]);
            }
            break;
        }
        case KIND_RECT: {
            int rectY = posY[idx];
            if (anchor[idx] != (Graphics.TOP | Graphics.LEFT))
                rectY = posY[idx] - shapeHeight[idx];
            g.setColor(color[idx]);
            if (filled[idx]) {
                g.fillRect(posX[idx], rectY,
                        shapeWidth[idx], shapeHeight[idx]);
            } else {
                g.drawRect(posX[idx], rectY,
                        shapeWidth[idx], shapeHeight[idx]);
            }
            break;
        }
        case KIND_ARC: {
            int arcY = posY[idx];
            // Here shapeWidth and shapeHeight give the arc's bounding box, while arcWidth and
            // arcHeight are passed as the start angle and the arc angle in degrees.
            if (anchor[idx] != ANCHOR_TOP_LEFT)
                arcY = posY[idx] - shapeHeight[idx];
            g.setColor(color[idx]);
            if (filled[idx]) {
                g.fillArc(posX[idx], arcY,
                        shapeWidth[idx], shapeHeight[idx],
                        arcWidth[idx], arcHeight[idx]);
            } else {
                g.drawArc(posX[idx], arcY,
                        shapeWidth[idx], shapeHeight[idx],
                        arcWidth[idx], arcHeight[idx]);
            }
            break;
        }
        case KIND_LINE:
            g.setColor(color[idx]);
            // For lines, the width and height slots hold the end point (x2, y2), not a size.
            g.drawLine(posX[idx], posY[idx], shapeWidth[idx], shapeHeight[idx]);
            break;
        case KIND_TEXT:
            drawText(g, text[idx], posX[idx], posY[idx],
                    anchor[idx], color[idx]);
            // The queued text is cleared once drawn, so a text slot is only meant to be drawn a
            // single time.
            text[idx] = null; // consume the entry
            break;
        case KIND_IMAGE:
            // alignment holds the 0..3 transform code, and drawImageRegion maps it to a Sprite
            // constant.
            drawImageRegion(g, imageId[idx], posX[idx], posY[idx],
                    srcX[idx], srcY[idx], srcWidth[idx], srcHeight[idx],
                    anchor[idx], alignment[idx]);
            break;
        }
    }

    /**
     * Test whether the given bit is set in a packed flag word.
     *
     * @param flagWord Packed flag word.
     * @param bit      Bit number to test (0–15).
     */
    public static boolean testBit(short flagWord, byte bit) {
        if (checkValue19 != Integrity.checkValues[19]) return false; // integrity gate
        // The shift is signed, but masking with 1 still reads the right bit for 0..15. For
        // example, flagWord=0x0005 with bit=2 gives true.
        return ((flagWord >> bit) & 1) == 1;
    }
}
