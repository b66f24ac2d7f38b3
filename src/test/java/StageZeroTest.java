/*
 * Checks the first stage through the game's own screens. It looks at what loading sets up, how the
 * dialogue chapters follow one another, and that clearing the stage unlocks the next one and saves
 * it. The game opens once for the class, and each test first resets progress, so neither test
 * depends on what the other left saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The first stage: how a stage starts, its dialogue, and a stage cleared. */
public class StageZeroTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    /**
     * Read as a Number, so the check holds whatever integer type chapterIndex has.
     */
    static int chapter() throws Exception {
        return ((Number) Host.get("GameCanvas", "chapterIndex")).intValue();
    }

    static void fromTheStart() throws Exception {
        Host.serially(() -> Host.call(Host.game(), "resetProgress"));
    }

    @Test
    public void startLoadsTheStageThroughTheLoadingBarStoryAndChapterCircle() throws Exception {
        fromTheStart();
        Host.setState(Stage.LEVEL_SELECT);
        Host.key(Stage.FIRE);
        // State 1 is the loading bar, reached on this very key press; it then gives way to story
        // screen 0, state 26.
        assertEquals(1, Host.state());
        Host.awaitState(26, 30);
        assertEquals(0, ((Number) Host.get("GameCanvas", "storyIndex")).intValue());
        // Loading has built the stage: five sprites, a map whose first dimension is 11, and music
        // track 1 in place of the menu's track 0.
        assertEquals(5, ((Object[]) Host.get("GameState", "sprites")).length);
        assertEquals(11, ((int[]) Host.get("TileMap", "dims"))[0]);
        assertEquals(1, Host.getInt(Host.get(Host.canvas(), "music"), "track"));
        Host.key(Stage.FIRE);
        // State 14 is the chapter circle.
        assertEquals(14, Host.state());
        // The circle ends in gameplay, whose first frame opens chapter 0 at once.
        Host.awaitState(Stage.DIALOGUE, 20);
        assertEquals(0, chapter());
    }

    @Test
    public void dialogueChaptersComeInTurnAndBothTabletsClearTheStage() throws Exception {
        fromTheStart();
        Stage.start(0);
        assertEquals(Stage.DIALOGUE, Host.state());
        assertEquals(0, chapter());
        // Chapter 1 follows chapter 0 at once; chapter 2 waits for Shifang on row 8.
        Stage.skipScenes();
        // After chapters 0 and 1 the script stands at step 2.
        assertEquals(2, Host.getInt(Host.game(), "scriptStep"));
        Stage.walk(Stage.DOWN, 1);
        Host.key(Stage.FIRE);
        Stage.walk(Stage.DOWN, 1);
        Stage.walk(Stage.LEFT, 1);
        Stage.walk(Stage.DOWN, 2);
        assertEquals(Stage.GAMEPLAY, Host.state());
        Stage.walk(Stage.DOWN, 1);
        assertEquals(Stage.DIALOGUE, Host.state());
        assertEquals(2, chapter());
        Stage.skipScenes();
        assertEquals(3, chapter());
        assertEquals(4, Host.getInt(Host.game(), "scriptStep"));
        Stage.walk(Stage.UP, 6);
        assertEquals(4, chapter());
        Stage.skipScenes();
        assertEquals(5, Host.getInt(Host.game(), "scriptStep"));

        // Shifang stands before his tablet, then Xiaocui before hers.
        Stage.walk(Stage.RIGHT, 1);
        assertEquals(Stage.GAMEPLAY, Host.state());
        Host.key('0');
        Stage.walk(Stage.UP, 4);
        Host.awaitState(26, 5);
        assertTrue(Host.drawn(() -> Host.call(Host.canvas(), "drawStoryScene", 0, 0, 10)).contains("任务完成"));
        Host.key(Stage.FIRE);
        assertEquals(15, Host.state());
        Host.awaitState(Stage.LEVEL_SELECT, 30);
        // Clearing stage 0 raised saveMode to 1, and the level select opens on that furthest stage
        // with the menu music, track 0, back on.
        assertEquals(1, ((Number) Host.get("GameState", "saveMode")).intValue());
        assertEquals(1, ((Number) Host.get("GameCanvas", "selectedIndex")).intValue());
        assertEquals(0, Host.getInt(Host.get(Host.canvas(), "music"), "track"));
        // The unlock is saved.
        Host.serially(() -> {
            // Zeroing saveMode in memory before loadGame shows that the 1 read afterwards comes
            // from the save.
            Host.set("GameState", "saveMode", (byte) 0);
            Host.call(Host.game(), "loadGame");
        });
        assertEquals(1, ((Number) Host.get("GameState", "saveMode")).intValue());
    }
}
