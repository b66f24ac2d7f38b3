/*
 * Drives stages 5 to 13 in the one shared headless game. Each test first writes the script step
 * and skill count with progress, then starts a stage from the level select, moves the heroes with
 * keys or by placing them, and reads positions, sprite states, screen states and save fields by
 * reflection. Tests do not depend on one another's leftovers, because every one sets the progress
 * it needs before Stage.start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stages 5-13: each starts and plays; the second and third skills; stage 7's scene; the chaser. */
public class LaterStagesTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    /**
     * Both fields are written in one serially step, so no frame sees one changed without the
     * other; both are bytes, so values must fit in a byte.
     */
    static void progress(final int scriptStep, final int skills) throws Exception {
        Host.serially(() -> {
            Host.set(Host.game(), "scriptStep", (byte) scriptStep);
            Host.set(Host.game(), "progress", (byte) skills);
        });
    }

    static int state(int sprite) throws Exception {
        return Host.getInt(Stage.sprite(sprite), "state");
    }

    @Test
    public void everyLaterStageStartsFromTheLevelSelectAndPlays() throws Exception {
        // The script step each stage is first entered with.
        int[] steps = { 6, 8, 8, 10, 10, 12, 12, 12, 12 };
        // Each pass grants all three skills so no stage is blocked by a missing skill, and takes
        // its script step from steps[n - 5]; for stage 9 that is steps[4] = 10.
        for (int n = 5; n <= 13; n++) {
            progress(steps[n - 5], 3);
            Stage.start(n);
            Stage.skipScenes();
            assertEquals("stage " + n, Stage.GAMEPLAY, Host.state());
            assertEquals(n, ((Number) Host.get("GameState", "level")).intValue());
            Object shifang = Stage.sprite(0);
            int x = Stage.x(shifang), y = Stage.y(shifang);
            // Stages 5, 9 and 13 are stepped up and the rest down; the assertion only needs the
            // position to change.
            Stage.walk(n == 5 || n == 9 || n == 13 ? Stage.UP : Stage.DOWN, 1);
            assertTrue("stage " + n, Stage.x(shifang) != x || Stage.y(shifang) != y);
            // Xiaocui is sprite 1, and every stage starts her with four hearts.
            assertEquals(4, Stage.hp(1));
        }
    }

    @Test
    public void onlyXiaocuiWithTheSecondSkillMovesStonesAndWithTheThirdBreaksStatues() throws Exception {
        // Progress 1 is the first skill only, so the stone (sprite 4) must stay at row 3 and
        // Xiaocui at row 2.
        progress(12, 1);
        Stage.start(6);
        Host.key('0');
        Stage.walk(Stage.DOWN, 1);
        Stage.walk(Stage.LEFT, 1);
        Stage.walk(Stage.DOWN, 1);
        assertEquals(3 * 24, Stage.y(Stage.sprite(4)));
        assertEquals(2 * 24, Stage.y(Stage.sprite(1)));
        // Shifang cannot push a stone at all.
        Host.key('0');
        // Xiaocui is moved aside to (8, 2) so that Shifang, at (7, 2), meets the stone alone.
        Stage.place(0, 7, 2);
        Stage.place(1, 8, 2);
        Stage.walk(Stage.DOWN, 1);
        assertEquals(3 * 24, Stage.y(Stage.sprite(4)));
        Stage.place(0, 1, 1);
        Host.key('0');
        Stage.walk(Stage.RIGHT, 1);
        Host.key(Stage.FIRE);
        // The item on her right raises progress to 2 and opens screen 27; the next FIRE returns to
        // play, where the same walk now pushes the stone to row 4.
        assertEquals(27, Host.state());
        assertEquals(2, Host.getInt(Host.game(), "progress"));
        Host.key(Stage.FIRE);
        Stage.walk(Stage.LEFT, 1);
        Stage.walk(Stage.DOWN, 1);
        assertEquals(4 * 24, Stage.y(Stage.sprite(4)));

        // Stage 10 with progress 2: FIRE at the statue leaves sprite 4 in state 0 until the third
        // skill is picked up.
        Stage.start(10);
        Host.key('0');
        Stage.walk(Stage.DOWN, 1);
        Stage.walk(Stage.LEFT, 1);
        Stage.walk(Stage.DOWN, 1);
        Host.key(Stage.FIRE);
        Host.frames(3);
        assertEquals(0, state(4));
        Stage.walk(Stage.RIGHT, 1);
        Host.key(Stage.FIRE);
        assertEquals(3, Host.getInt(Host.game(), "progress"));
        Host.key(Stage.FIRE);
        Stage.walk(Stage.LEFT, 1);
        Stage.walk(Stage.DOWN, 1);
        Stage.settle();
        Host.key(Stage.FIRE);
        Host.frames(5);
        assertEquals(9, state(4));
        // With the statue broken, three steps down bring Xiaocui to row 5.
        Stage.walk(Stage.DOWN, 3);
        assertEquals(5 * 24, Stage.y(Stage.sprite(1)));
    }

    @Test
    public void stageSevenXiaocuiAt192By168BringsStoryTwoChapterSevenAndMissionComplete() throws Exception {
        progress(8, 2);
        Stage.start(7);
        Host.key('0');
        Stage.walk(Stage.LEFT, 1);
        Stage.walk(Stage.DOWN, 5);
        Stage.walk(Stage.RIGHT, 1);
        assertEquals(Stage.GAMEPLAY, Host.state());
        Stage.walk(Stage.DOWN, 1);
        Host.awaitState(Stage.STORY, 5);
        assertEquals(2, Stage.story());
        Host.key(Stage.FIRE);
        Host.awaitState(Stage.DIALOGUE, 5);
        assertEquals(7, ((Number) Host.get("GameCanvas", "chapterIndex")).intValue());
        Stage.skipScenes();
        assertEquals(10, Stage.story());
        Host.key(Stage.FIRE);
        Host.awaitState(Stage.LEVEL_SELECT, 30);
        // Clearing stage 7 sets saveMode to 8.
        assertEquals(8, ((Number) Host.get("GameState", "saveMode")).intValue());
    }

    @Test
    public void stageEightTheDoorClosedOnTheChaserKillsIt() throws Exception {
        progress(10, 2);
        Stage.start(8);
        final Object chaser = Stage.sprite(7);
        Stage.walk(Stage.RIGHT, 1);
        Host.key(Stage.FIRE);
        Stage.walk(Stage.DOWN, 2);
        // A lever is pulled with empty hands: the candle lights it from the next tile.
        Host.key(Stage.FIRE);
        Stage.walk(Stage.RIGHT, 1);
        Stage.walk(Stage.UP, 1);
        Host.key(Stage.FIRE);
        Host.frames(3);
        assertEquals(9, state(6));
        // Two tiles away it starts to hunt Shifang, and is caught in the doorway when the lever
        // goes back.
        Stage.place(7, 5, 3);
        // Waits up to 30 frames for the chaser to reach x 96, tile column 4, before the lever goes
        // back.
        for (int i = 0; i < 30 && Stage.x(chaser) != 4 * 24; i++) {
            Host.frames(1);
        }
        Stage.settle();
        Host.key(Stage.FIRE);
        Host.frames(3);
        assertTrue(Stage.hp(7) <= 0);
    }
}

