import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The three encounters: the illusions of stage 5, the earth wolf of stage 9, the tree demon of 13. */
public class EncounterTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    static void step(final int scriptStep) throws Exception {
        // The field is a byte and reflection does not narrow, so an Integer would be refused;
        // hence the cast.
        Host.serially(() -> Host.set(Host.game(), "scriptStep", (byte) scriptStep));
    }

    static int get(Object o, String field) throws Exception {
        return Host.getInt(o, field);
    }

    static boolean lit(int item) throws Exception {
        return (Boolean) Host.get(Stage.item(item), "visible");
    }

    /** Waits up to n frames for a condition. */
    static boolean await(Host.Check check, int n) throws Exception {
        // The check runs before each frame and once after the last, so at most n frames pass and a
        // condition that already holds returns at once.
        for (int i = 0; i < n; i++) {
            if (check.holds()) {
                return true;
            }
            Host.frames(1);
        }
        return check.holds();
    }

    /** Stage 5: the illusion picked as attacker, once the three stand ready for a strike. */
    static int attacker() throws Exception {
        // Sprites 2 to 4 are the three illusions; -1 means none is flagged.
        for (int i = 2; i < 5; i++) {
            if ((Boolean) Host.get(Stage.sprite(i), "attacking")) {
                return i;
            }
        }
        return -1;
    }

    static boolean illusionsReady() throws Exception {
        for (int i = 2; i < 5; i++) {
            Object s = Stage.sprite(i);
            if (get(s, "state") != 0 || get(s, "delay") != 0 || get(s, "cooldown") != 0) {
                return false;
            }
        }
        return true;
    }

    /** Stage 5: Shifang with his candle beside illusion i (left of sprite 2, right of the others). */
    static void strike(int i) throws Exception {
        Object s = Stage.sprite(i);
        // Pixels to tiles: one column left of sprite 2, one right of sprites 3 and 4, on the same
        // row.
        Stage.place(0, get(s, "x") / 24 + (i == 2 ? -1 : 1), get(s, "y") / 24);
    }

    @Test
    public void stageFiveOnlyTheAttackingIllusionIsHurtAndFourStrikesClearTheStage() throws Exception {
        step(6);
        Stage.start(5);
        assertEquals(Stage.STORY, Host.state());
        Stage.skipScenes();
        assertEquals(8, Host.getInt(Host.game(), "scriptStep"));
        Stage.walk(Stage.LEFT, 1);
        Host.key(Stage.FIRE);
        assertEquals(0, Host.getInt(Stage.sprite(0), "heldIndexA"));
        // Switching hero is locked here.
        Host.key('0');
        assertEquals(0, Stage.current());

        assertTrue(await(EncounterTest::illusionsReady, 100));
        // Striking the illusion that is not attacking puts the candle out and costs neither
        // illusion a heart.
        int other = attacker() == 2 ? 3 : 2;
        strike(other);
        assertTrue(await(() -> !lit(0), 5));
        assertEquals(4, Stage.hp(other));
        assertEquals(4, Stage.hp(attacker()));

        // Four rounds; each expects the attacker's hearts to read hp after the strike, 3 down to
        // 0.
        for (int hp = 3; hp >= 0; hp--) {
            // Tile (7, 3) relights the candle before each strike.
            Stage.place(0, 7, 3);
            assertTrue(await(() -> lit(0), 5));
            assertTrue(await(EncounterTest::illusionsReady, 200));
            int a = attacker();
            strike(a);
            // hp changes in the loop, so the lambda needs this final copy.
            final int left = hp;
            assertTrue(await(() -> Stage.hp(a) == left, 5));
        }
        Host.awaitState(Stage.STORY, 5);
        Host.key(Stage.FIRE);
        Host.awaitState(Stage.LEVEL_SELECT, 30);
        assertEquals(6, ((Number) Host.get("GameState", "saveMode")).intValue());
    }

    @Test
    public void stageNineTheWolfHuntsTheBaitAndTheDoorClosedOnItTakesItsHearts() throws Exception {
        step(12);
        Stage.start(9);
        final Object wolf = Stage.sprite(13);
        final Object bait = Stage.item(0);
        // The wolf travels under the floor and comes up on the bait, which then jumps away.
        assertTrue(await(() -> get(wolf, "state") == 5, 200));
        // The wolf comes up on the bait's tile column: bait x 150 gives 150 / 24 * 24 = 144.
        assertEquals(get(bait, "x") / 24 * 24, get(wolf, "x"));
        // Row 1 (y 24), column 3 or 9 (x 72 or 216).
        assertTrue(await(() -> get(bait, "y") == 24 && (get(bait, "x") == 72 || get(bait, "x") == 216), 20));

        Host.key('0');
        for (int hp = 3; hp >= 0; hp--) {
            // Xiaocui opens the door with her lever, the bait goes in the doorway, and when the wolf
            // is up there she closes the door on it.
            assertTrue(await(() -> get(wolf, "state") != 5, 30));
            Stage.settle();
            Host.key(Stage.FIRE);
            assertTrue(await(() -> get(Stage.sprite(11), "state") == 9, 5));
            // Both coordinates change in one event-thread step, so no frame sees the bait half
            // moved.
            Host.serially(() -> {
                Host.set(bait, "x", 144);
                Host.set(bait, "y", 24);
            });
            // Up to 300 frames for the wolf to surface at (144, 24), column 6 of row 1.
            assertTrue(await(() -> get(wolf, "state") == 5 && get(wolf, "x") == 144 && get(wolf, "y") == 24, 300));
            Stage.settle();
            Host.key(Stage.FIRE);
            final int left = hp;
            assertTrue(await(() -> Stage.hp(13) == left, 10));
        }
        Host.awaitState(Stage.STORY, 5);
        Host.key(Stage.FIRE);
        Host.awaitState(Stage.LEVEL_SELECT, 30);
    }

    @Test
    public void stageThirteenTheDemonFallsAndTheEndingRuns() throws Exception {
        // 16 is one short of 17, so this run takes the shorter ending below.
        Host.serially(() -> Host.set("GameState", "unlockCount", (byte) 16));
        step(12);
        Stage.start(13);
        assertEquals(Stage.STORY, Host.state());
        Stage.skipScenes();
        assertEquals(15, Host.getInt(Host.game(), "scriptStep"));
        final Object demon = Stage.sprite(2);
        Stage.walk(Stage.RIGHT, 1);
        Host.key(Stage.FIRE);
        assertEquals(0, get(Stage.sprite(0), "heldIndexA"));

        // Its cast lands on the hero below it.
        Stage.place(0, get(demon, "x") / 24, 8);
        assertTrue(await(() -> get(demon, "targetY") == 8 * 24, 80));
        assertTrue(await(() -> Stage.hp(0) < 4, 3));
        // Tile (2, 8) takes him out of the cast and relights the candle.
        Stage.place(0, 2, 8);

        Host.key('0');
        // Xiaocui turns in mid-step with the soul in her hands, and the frames still run to their
        // end: the camera follows her across the room.
        Stage.place(1, get(Stage.item(3), "x") / 24, get(Stage.item(3), "y") / 24);
        Host.key(Stage.FIRE);
        Host.pressOnly(Stage.LEFT);
        // State 7 with frame above 0 means she is mid-step when '1' arrives.
        assertTrue(await(() -> get(Stage.sprite(1), "state") == 7 && get(Stage.sprite(1), "frame") > 0, 5));
        Host.key('1');
        Host.release(Stage.LEFT);
        Host.frames(8);
        Stage.place(1, 8, 1);
        assertEquals(64, ((Number) Host.get("TileMap", "cameraX")).intValue());
        Host.key(Stage.FIRE);
        for (int hp = 3; hp >= 0; hp--) {
            // Xiaocui picks up the soul and lets it slide down through the demon.
            Object soul = Stage.item(3);
            Stage.place(1, get(soul, "x") / 24, get(soul, "y") / 24);
            Host.key(Stage.FIRE);
            // Slot B now holds item 3, the soul.
            assertEquals(3, get(Stage.sprite(1), "heldIndexB"));
            Stage.place(1, get(demon, "x") / 24, 4);
            Host.key(Stage.FIRE);
            assertTrue(await(() -> (Boolean) Host.get(demon, "reversed"), 30));
            Stage.place(1, 1, 1);
            // Shifang, his candle relit at the brazier, strikes it from below.
            Stage.place(0, get(demon, "x") / 24, 6);
            final int left = hp;
            assertTrue(await(() -> Stage.hp(2) <= left, 10));
            // The strike leaves the candle out; every round but the last relights it at (2, 8).
            assertFalse(lit(0));
            if (hp > 0) {
                Stage.place(0, 2, 8);
                assertTrue(await(() -> lit(0), 5));
            }
        }
        // Fewer than 17 relics: stories 5, 7, 8 and 9, the credits, then the main menu.
        for (int story : new int[] { 5, 7, 8, 9 }) {
            Host.awaitState(Stage.STORY, 10);
            assertEquals(story, ((Number) Host.get("GameCanvas", "storyIndex")).intValue());
            Host.key(Stage.FIRE);
        }
        // 18 is the credits; state 2, the main menu, follows within 60 frames.
        assertEquals(18, Host.state());
        Host.awaitState(2, 60);

        // All 17: story 5, then story 6.
        Host.serially(() -> Host.set("GameState", "unlockCount", (byte) 17));
        step(16);
        Stage.start(13);
        for (int story : new int[] { 5, 6 }) {
            Host.awaitState(Stage.STORY, 10);
            assertEquals(story, ((Number) Host.get("GameCanvas", "storyIndex")).intValue());
            Host.key(Stage.FIRE);
        }
        assertEquals(18, Host.state());
        Host.awaitState(2, 60);
    }
}



