/*
 * Plays stages 1 to 4 in the shared headless game: each test starts a stage, drives the heroes
 * with keys and placements, and checks positions, hit points, sprite and screen states by
 * reflection. The light map and the draw queue are read inside Host.serially, between two frames,
 * because TileMap.update clears tileFlags before the lit items fill it again and the queue is
 * emptied when a frame ends. Script step 6 is set once for the whole class before any stage
 * starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Playing stages 1-4: moving, light, items, crates, doors and levers, and the options menu. */
public class PlayTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        Host.serially(() -> Host.set(Host.game(), "scriptStep", (byte) 6));
    }

    static int state(int sprite) throws Exception {
        return Host.getInt(Stage.sprite(sprite), "state");
    }

    static boolean visible(int item) throws Exception {
        return (Boolean) Host.get(Stage.item(item), "visible");
    }

    /** The light on tile (col, row), read between two frames. */
    static int light(final int col, final int row) throws Exception {
        // A one-slot array carries the value out of the lambda that runs on the event thread.
        final int[] out = new int[1];
        Host.serially(() -> {
            // tileIndexAt takes pixels, so tiles are multiplied by 24; on a map 10 columns wide,
            // col 8, row 5 gives 5 * 10 + 8 = 58.
            int tile = (Integer) Host.call("TileMap", "tileIndexAt", col * 24, row * 24);
            out[0] = ((byte[]) Host.get("TileMap", "tileFlags"))[tile];
        });
        return out[0];
    }

    static void progress(final int skills) throws Exception {
        Host.serially(() -> Host.set(Host.game(), "progress", (byte) skills));
    }

    @Test
    public void heroesMoveTurnAndSwitchAndTheCameraAndHudFollow() throws Exception {
        Stage.start(2);
        Object shifang = Stage.sprite(0);
        Stage.walk(Stage.RIGHT, 1);
        // Shifang starts at x 24, so one step right ends at 48.
        assertEquals(48, Stage.x(shifang));
        Host.key(Stage.FIRE);
        assertEquals(0, Host.getInt(shifang, "heldIndexA"));
        Stage.hold('8');
        assertEquals(48, Stage.y(shifang));
        // Holding '6' and then '4' leaves him at x 48 facing 6; keys '1' and '3' then turn him
        // between facing 4 and 6 without moving.
        Stage.hold('6');
        Stage.hold('4');
        assertEquals(48, Stage.x(shifang));
        assertEquals(6, Host.getInt(shifang, "facing"));
        Host.key('1');
        Host.frames(2);
        assertEquals(4, Host.getInt(shifang, "facing"));
        Host.key('3');
        Host.frames(2);
        assertEquals(6, Host.getInt(shifang, "facing"));
        // Kept so the switch to Xiaocui can be shown to move the camera.
        int cameraX = ((Number) Host.get("TileMap", "cameraX")).intValue();

        Host.key('0');
        assertEquals(1, Stage.current());
        Stage.walk(Stage.DOWN, 1);
        assertEquals(72, Stage.y(Stage.sprite(1)));
        assertEquals(48, Stage.y(shifang));
        assertNotEquals(cameraX, ((Number) Host.get("TileMap", "cameraX")).intValue());

        // Four hearts for each hero, and Shifang's candle in the held slot while he is current.
        Host.key('0');
        // drawHud gets null for its Graphics and the queued draws are read back by name: eight
        // image 13 entries are the two heroes' four hearts each.
        List<String> hud = Host.drawn(() -> Host.call(Host.game(), "drawHud", null, 0, 220));
        assertEquals(8, Collections.frequency(hud, "image 13"));
        assertTrue(hud.contains("image 16"));
    }

    @Test
    public void theDarkHurtsShifangTheLightHurtsXiaocuiAndDeathOffersARetry() throws Exception {
        Stage.start(2);
        Stage.walk(Stage.RIGHT, 1);
        Host.key(Stage.FIRE);
        Stage.walk(Stage.DOWN, 1);
        // Xiaocui beside the candle Shifang carries.
        Stage.place(1, 3, 2);
        // After 25 frames beside the candle Xiaocui has lost a heart while Shifang, holding it,
        // keeps all four.
        Host.frames(25);
        assertEquals(4, Stage.hp(0));
        assertTrue(Stage.hp(1) < 4);
        Stage.place(1, 8, 2);

        // Without the candle, Shifang loses a heart every 20 frames.
        Host.key(Stage.FIRE);
        // A held index of -1 means empty hands.
        assertEquals(-1, Host.getInt(Stage.sprite(0), "heldIndexA"));
        Stage.walk(Stage.DOWN, 2);
        // 22 frames in the dark give the first loss; 21 more frames are expected to cost exactly
        // one more heart.
        Host.frames(22);
        int hp = Stage.hp(0);
        assertTrue(hp < 4);
        Host.frames(21);
        assertEquals(hp - 1, Stage.hp(0));
        // Screen 8 follows a death; FIRE there goes through screen 1 back to play with both heroes
        // at four hearts and Shifang at his start, x 24.
        Host.awaitState(8, 100);

        Host.key(Stage.FIRE);
        assertEquals(1, Host.state());
        Host.awaitState(Stage.GAMEPLAY, 60);
        assertEquals(4, Stage.hp(0));
        assertEquals(4, Stage.hp(1));
        assertEquals(24, Stage.x(Stage.sprite(0)));

        Stage.place(1, 2, 2);
        Host.awaitState(8, 150);
        // SOFT_RIGHT on the same screen leaves to the level select instead.
        Host.key(Stage.SOFT_RIGHT);
        assertEquals(Stage.LEVEL_SELECT, Host.state());
    }

    @Test
    public void itemsAreCarriedDroppedLitAndCollected() throws Exception {
        Stage.start(1);
        Stage.walk(Stage.RIGHT, 1);
        Host.key(Stage.FIRE);
        assertEquals(0, Host.getInt(Stage.sprite(0), "heldIndexA"));
        Stage.walk(Stage.DOWN, 1);
        Host.key(Stage.FIRE);
        assertEquals(-1, Host.getInt(Stage.sprite(0), "heldIndexA"));
        // The dropped candle lies on the tile he stands on, row 2.
        assertEquals(48, Stage.y(Stage.item(0)));
        Host.key(Stage.FIRE);

        // The relic: its reward screen, then one more in the count of 17.
        Stage.walk(Stage.DOWN, 4);
        Host.key(Stage.FIRE);
        assertEquals(27, Host.state());
        assertTrue(Host.drawn(() -> Host.call(Host.canvas(), "drawSoulGain", 0, 0)).contains("得到金刚经卷"));
        // The level select's relic count now reads 1 of 17.
        assertTrue(Host.drawn(() -> Host.call(Host.canvas(), "drawLevelSelect", 0, 0)).contains("1/17"));
        Host.key(Stage.FIRE);
        assertEquals(Stage.GAMEPLAY, Host.state());

        // The candle lights the brazier, whose light reaches the sensor that opens the door.
        Stage.place(0, 7, 12);
        // Scenes triggered at the new spot are skipped so the walk that follows is not eaten by a
        // story screen.
        Stage.skipScenes();
        assertFalse(visible(2));
        assertEquals(0, state(4));
        Stage.walk(Stage.DOWN, 1);
        Host.frames(3);
        assertTrue(visible(2));
        // Once the brazier (item 2) is lit, sprite 5 and the door, sprite 4, both reach state 9,
        // and Shifang can walk up through row 11.
        assertEquals(9, state(5));
        assertEquals(9, state(4));
        Stage.walk(Stage.UP, 1);
        Stage.walk(Stage.RIGHT, 1);
        Stage.walk(Stage.UP, 1);
        assertEquals(11 * 24, Stage.y(Stage.sprite(0)));

        // Xiaocui carries the lantern; it lights the tiles she faces, never her own tile.
        Stage.start(2);
        Host.key('0');
        Stage.walk(Stage.DOWN, 1);
        Host.key(Stage.FIRE);
        assertEquals(2, Host.getInt(Stage.sprite(1), "heldIndexA"));
        assertTrue(visible(2));
        Stage.walk(Stage.DOWN, 1);
        // Facing down, the lantern lights (8, 5) below her and not (8, 3) above.
        assertTrue(light(8, 5) > 0);
        assertEquals(0, light(8, 3));
        Host.key('1');
        Host.key('1');
        // Two presses of '1' turn her to facing 0 and the light moves to (8, 3); 25 frames later
        // she still has four hearts, so her own tile stayed dark.
        Host.frames(25);
        assertEquals(0, Host.getInt(Stage.sprite(1), "facing"));
        assertTrue(light(8, 3) > 0);
        assertEquals(0, light(8, 5));
        assertEquals(4, Stage.hp(1));
        Host.key(Stage.FIRE);
        assertEquals(-1, Host.getInt(Stage.sprite(1), "heldIndexA"));

        // The scroll gives Xiaocui her first skill.
        progress(0);
        Stage.start(3);
        Host.key('0');
        Stage.walk(Stage.DOWN, 4);
        Stage.walk(Stage.RIGHT, 1);
        Host.key(Stage.FIRE);
        assertEquals(27, Host.state());
        assertEquals(1, Host.getInt(Host.game(), "progress"));
        assertTrue(Host.drawn(() -> Host.call(Host.canvas(), "drawSoulGain", 0, 0)).contains("得到技能：离魂"));
    }

    @Test
    public void cratesPushAndPullPlatesOpenDoorsLeversToggleAndOnlyGhostsPassWoodenDoors() throws Exception {
        Stage.start(2);
        Stage.walk(Stage.RIGHT, 1);
        Host.key(Stage.FIRE);
        Stage.walk(Stage.RIGHT, 1);
        Stage.walk(Stage.DOWN, 3);
        Host.frames(3);
        // The crate, sprite 4, is pushed onto row 5, which puts sprites 5 and 6 into state 9.
        assertEquals(5 * 24, Stage.y(Stage.sprite(4)));
        assertEquals(9, state(5));
        assertEquals(9, state(6));
        // Against the wall the crate is pulled back instead, off the plate.
        Stage.walk(Stage.DOWN, 1);
        Host.frames(3);
        assertEquals(3 * 24, Stage.y(Stage.sprite(0)));
        assertEquals(4 * 24, Stage.y(Stage.sprite(4)));
        // Pulling the crate off the plate returns sprite 6 to state 0.
        assertEquals(0, state(6));
        // A second crate behind him, held by Xiaocui: with both crates stuck he stays and stands.
        Stage.walk(Stage.DOWN, 1);
        // Grows the sprites array to eight with a new crate at tile (3, 3) as sprite 7; copyOf
        // with sprites.getClass() keeps the element type so the game can still read it as its own
        // array type.
        Host.serially(() -> {
            Object[] sprites = (Object[]) Host.get("GameState", "sprites");
            Object[] more = java.util.Arrays.copyOf(sprites, 8, sprites.getClass());
            more[7] = Host.type("Player").getConstructors()[0].newInstance(Host.game(), 3 * 24, 3 * 24, 7, 0, 0, 7);
            Host.set("GameState", "sprites", more);
        });
        Stage.place(1, 3, 2);
        Host.pressOnly(Stage.DOWN);
        Host.frames(2);
        // With DOWN held and both crates blocked, Shifang stays in state 0, at row 4, and the
        // second crate stays at row 3.
        assertEquals(0, state(0));
        Host.release(Stage.DOWN);
        assertEquals(4 * 24, Stage.y(Stage.sprite(0)));
        assertEquals(3 * 24, Stage.y(Stage.sprite(7)));

        progress(1);
        Stage.start(4);
        Host.key('0');
        Stage.walk(Stage.UP, 2);
        assertEquals(4 * 24, Stage.y(Stage.sprite(1)));
        // With progress 1, '#' lets Xiaocui walk two rows further, from row 4 to row 2, past the
        // wooden door that stopped her.
        Host.key('#');
        Host.frames(8);
        Stage.walk(Stage.UP, 2);
        assertEquals(2 * 24, Stage.y(Stage.sprite(1)));
        Host.key('#');
        Stage.settle();
        Stage.walk(Stage.UP, 1);
        // FIRE at the lever puts sprites 4 and 6 into state 9 and lights item 2; a second FIRE
        // returns sprite 4 to state 0 and puts the light out.
        Host.key(Stage.FIRE);
        Host.frames(3);
        assertEquals(9, state(4));
        assertTrue(visible(2));
        assertEquals(9, state(6));
        Stage.settle();
        Host.key(Stage.FIRE);
        Host.frames(3);
        assertEquals(0, state(4));
        assertFalse(visible(2));
    }

    @Test
    public void optionsMenuAndPause() throws Exception {
        Stage.start(2);
        Host.key(Stage.SOFT_LEFT);
        // SOFT_LEFT opens screen 3 from play and FIRE closes it again.
        assertEquals(3, Host.state());
        Host.key(Stage.FIRE);
        assertEquals(Stage.GAMEPLAY, Host.state());

        // Settings from play: sound back on plays the stage music.
        Host.key(Stage.SOFT_LEFT);
        Host.key(Stage.RIGHT);
        Host.key(Stage.FIRE);
        assertEquals(4, Host.state());
        Host.key(Stage.DOWN);
        Host.key(Stage.FIRE);
        assertEquals(3, Host.state());
        Host.key(Stage.RIGHT);
        Host.key(Stage.FIRE);
        Host.key(Stage.FIRE);
        // Turning sound back on from the settings restarts the stage music, track 1.
        assertEquals(1, Host.getInt(Host.get(Host.canvas(), "music"), "track"));
        assertEquals(3, Host.state());
        Host.key(Stage.RIGHT);
        Host.key(Stage.RIGHT);
        Host.key(Stage.FIRE);
        assertEquals(5, Host.state());
        Host.key(Stage.SOFT_RIGHT);
        assertEquals(3, Host.state());
        Host.key(Stage.SOFT_RIGHT);
        assertEquals(Stage.GAMEPLAY, Host.state());

        // hideNotify moves play to screen 9, and showNotify leaves it there; only SOFT_RIGHT
        // resumes.
        Host.serially(() -> Host.call(Host.canvas(), "hideNotify"));
        assertEquals(9, Host.state());
        Host.serially(() -> Host.call(Host.canvas(), "showNotify"));
        Host.frames(3);
        assertEquals(9, Host.state());
        Host.key(Stage.SOFT_RIGHT);
        assertEquals(Stage.GAMEPLAY, Host.state());

        Host.key(Stage.SOFT_LEFT);
        Host.key(Stage.LEFT);
        Host.key(Stage.FIRE);
        assertEquals(Stage.LEVEL_SELECT, Host.state());
        // Leaving to the level select switches the music to track 0.
        assertEquals(0, Host.getInt(Host.get(Host.canvas(), "music"), "track"));
    }
}
