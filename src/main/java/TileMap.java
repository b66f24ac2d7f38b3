import javax.microedition.lcdui.Graphics;

/**
 * The stage map and its light. Each cell of map<level>.dat is 0 for a wall or another value for a
 * floor; the value also picks the cell's 24x24 picture from the tile sheet t0. tileFlags holds the
 * light of each tile: it is cleared every frame and the lit items spread their light into it.
 */
public final class TileMap {
    static final int TILE = 24;
    /** Rows and columns of the loaded map. */
    static int[] dims = { 0, 0 };
    static short[][] cells;
    static byte[] tileFlags;
    static int cameraX;
    static int cameraY;
    int viewWidth;
    int viewHeight;

    public TileMap(int viewWidth, int viewHeight, GameState game) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public void loadMap(int level) {
        cells = GameState.readShortTable("map" + level + ".dat");
        // Rows come from cells.length and columns from the first row, so the table must be
        // non-empty with every row as long as the first; an empty table throws here.
        dims = new int[] { cells.length, cells[0].length };
        tileFlags = new byte[dims[0] * dims[1]];
    }

    static int tileIndexAt(int x, int y) {
        // Tiles are numbered row by row with no bounds check; with 10 columns, point (50, 30) is
        // row 1, column 2, tile 12.
        return y / TILE * dims[1] + x / TILE;
    }

    static boolean isWalkable(int tile) {
        return cells[tile / dims[1]][tile % dims[1]] != 0;
    }

    /** A point is in bounds when it lies on the map and on a floor, so walls stop movement. */
    boolean inBounds(int x, int y) {
        // The range tests come first and && stops at the first false, so tileIndexAt and
        // isWalkable only see points on the map.
        return x >= 0 && y >= 0 && x < dims[1] * TILE && y < dims[0] * TILE
                && isWalkable(tileIndexAt(x, y));
    }

    /** Clears the light map before the items spread their light for this frame. */
    public void update() {
        for (int i = 0; i < tileFlags.length; i++) {
            tileFlags[i] = 0;
        }
    }

    public void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    /** Centres the view on the point, kept inside the map where the map is larger than the view. */
    public void followTarget(int x, int y) {
        // min applies the far limit, then max the near one: on a map narrower than the view the
        // far limit is negative and the camera stays at 0. With 240 px of map, a 176 px view and x
        // 200, 200 - 88 = 112 is cut to 64.
        setCamera(Math.max(0, Math.min(x - viewWidth / 2, dims[1] * TILE - viewWidth)),
                Math.max(0, Math.min(y - viewHeight / 2, dims[0] * TILE - viewHeight)));
    }

    public void render(Graphics g) {
        for (int row = 0; row < dims[0]; row++) {
            for (int col = 0; col < dims[1]; col++) {
                // A cell value v picks the 24x24 picture at x = v * 24 in the sheet's top row.
                GraphicsCache.drawImageRegion(g, GraphicsCache.IMAGE_T0, col * TILE, row * TILE,
                        cells[row][col] * TILE, 0, TILE, TILE, Graphics.TOP | Graphics.LEFT, 0);
            }
        }
    }
}
