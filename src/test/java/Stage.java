/** Plays a stage through the game's own screens and keys. */
final class Stage {
    static final int FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int GAMEPLAY = 7, DIALOGUE = 10, LEVEL_SELECT = 12, STORY = 26;

    /** Opens stage n from the level select, with n the furthest stage unlocked, and plays to its first frame. */
    static void start(final int n) throws Exception {
        Host.start();
        // Set between frames, so stage n is unlocked before the level select opens.
        Host.serially(() -> Host.set("GameState", "saveMode", (byte) n));
        Host.setState(LEVEL_SELECT);
        // Set after the level select opens, because opening it puts the selection on the furthest
        // stage.
        Host.serially(() -> Host.set("GameCanvas", "selectedIndex", n));
        Host.key(FIRE);
        // Stage 0 opens with story screen 0 before its chapter circle.
        for (int i = 0; i < 60 && Host.state() != GAMEPLAY && Host.state() != DIALOGUE; i++) {
            if (Host.state() == STORY && story() == 0) {
                Host.key(FIRE);
            } else if (Host.state() == STORY) {
                return;
            }
            Host.frames(1);
        }
        // Lets the first gameplay frame run.
        Host.frames(2);
    }

    static int story() throws Exception {
        return ((Number) Host.get("GameCanvas", "storyIndex")).intValue();
    }

    static Object sprite(int i) throws Exception {
        return ((Object[]) Host.get("GameState", "sprites"))[i];
    }

    static Object item(int i) throws Exception {
        return ((Object[]) Host.get("GameState", "items"))[i];
    }

    static int x(Object o) throws Exception {
        return Host.getInt(o, "x");
    }

    static int y(Object o) throws Exception {
        return Host.getInt(o, "y");
    }

    static int hp(int sprite) throws Exception {
        return Host.getInt(sprite(sprite), "hp");
    }

    static int current() throws Exception {
        return ((Number) Host.get("GameState", "currentPlayer")).intValue();
    }

    /** Holds a key for two frames, then waits until the current hero stands again. */
    static void hold(int code) throws Exception {
        Host.pressOnly(code);
        Host.frames(2);
        Host.release(code);
        settle();
    }

    /** Waits until the current hero stands still. */
    static void settle() throws Exception {
        // Watches the hero that was current on entry. Gives up silently after 40 frames.
        Object hero = sprite(current());
        for (int i = 0; i < 40; i++) {
            Host.frames(1);
            if (Host.getInt(hero, "state") == 0 && Host.getInt(hero, "frame") == 0
                    && Host.getInt(hero, "nextState") == 0) {
                return;
            }
        }
    }

    /** Walks the current hero n tiles in a direction, one key press a tile. */
    static void walk(int code, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            hold(code);
        }
    }

    static boolean inScene() throws Exception {
        // && binds before ||, so this means dialogue, or a story screen numbered below 10. Screens
        // from 10 up are left showing.
        return Host.state() == DIALOGUE || Host.state() == STORY && story() < 10;
    }

    /** Pages through dialogue and story screens, and any that follow at once, until play goes on. */
    static void skipScenes() throws Exception {
        do {
            // At most 200 presses a round. The three frames after it let a scene that follows at
            // once open before the check.
            for (int i = 0; i < 200 && inScene(); i++) {
                Host.key(FIRE);
            }
            Host.frames(3);
        } while (inScene());
        settle();
    }

    /** Puts a sprite on tile (col, row), between two frames. */
    static void place(final int sprite, final int col, final int row) throws Exception {
        Host.serially(() -> {
            // Tiles are 24 pixels, so tile (3, 2) is x 72, y 48. Both are set in one call, so no
            // frame sees only x moved.
            Host.set(sprite(sprite), "x", col * 24);
            Host.set(sprite(sprite), "y", row * 24);
        });
        Host.frames(2);
    }
}
