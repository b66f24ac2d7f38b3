/*
 * Walks the screens before any stage by forcing states and sending key codes through Host: the
 * intro pictures, the main menu, the about and help pages, settings, continue, new game, the level
 * select and exit. JUnit runs the tests in name order, so a_ sees the intro of the game the class
 * has just opened, and z_, which ends the MIDlet, comes last. All the tests share that one running
 * game, so every test after a_ reaches its screen through setState.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screens outside the stages, from the start to the level select. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    static final int FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    static Object music() throws Exception {
        // The music object belongs to the canvas instance; its track reads 0 for the menu tune and
        // -1 once sound is off.
        return Host.get(Host.canvas(), "music");
    }

    static int selected() throws Exception {
        // selectedIndex serves the main menu, the help pages and the level select alike.
        return ((Number) Host.get("GameCanvas", "selectedIndex")).intValue();
    }

    /** Opens main menu item n by cycling right from the first item. */
    static void choose(int n) throws Exception {
        // Entering the main menu resets the selection to item 0, so n presses of RIGHT land on
        // item n.
        Host.setState(2);
        for (int i = 0; i < n; i++) {
            Host.key(RIGHT);
        }
        Host.key(FIRE);
    }

    @Test
    public void a_introThenPressAnyKeyThenMainMenuWithMenuMusic() throws Exception {
        // The three intro pictures, each in turn.
        Host.awaitState(-2, 20);
        Host.awaitState(-1, 20);
        Host.awaitState(0, 20);
        assertEquals(0, Host.getInt(music(), "track"));
        Host.key(FIRE);
        assertEquals(2, Host.state());
    }

    @Test
    public void b_mainMenuCyclesSixItemsBothWays() throws Exception {
        Host.setState(2);
        // Six items, 0 to 5: LEFT from 0 wraps to 5, and RIGHT from 5 wraps back to 0.
        Host.key(LEFT);
        assertEquals(5, selected());
        Host.key(RIGHT);
        assertEquals(0, selected());
        Host.key(RIGHT);
        assertEquals(1, selected());
    }

    @Test
    public void c_aboutAndHelpPagesGoBackWithASoftKey() throws Exception {
        // Item 4 opens state 6, the about page; item 3 opens state 5, the help pages.
        choose(4);
        assertEquals(6, Host.state());
        Host.key(SOFT_RIGHT);
        assertEquals(2, Host.state());

        choose(3);
        assertEquals(5, Host.state());
        // Four pages: right stops on the last one, left steps back.
        for (int i = 0; i < 5; i++) {
            Host.key(RIGHT);
        }
        // Five presses from page 0 stop at the last index, 3.
        assertEquals(3, selected());
        Host.key(LEFT);
        assertEquals(2, selected());
        Host.key(SOFT_LEFT);
        assertEquals(2, Host.state());
    }

    @Test
    public void d_settingsTurnTheMusicOffAndOnAgain() throws Exception {
        choose(2);
        assertEquals(4, Host.state());
        // The second settings entry turns sound off, which also stops the music at track -1 and
        // returns to the main menu; UP then FIRE turns it back on.
        Host.key(DOWN);
        Host.key(FIRE);
        assertFalse((Boolean) Host.get("DialogController", "soundEnabled"));
        assertEquals(-1, Host.getInt(music(), "track"));
        assertEquals(2, Host.state());

        choose(2);
        Host.key(UP);
        Host.key(FIRE);
        assertTrue((Boolean) Host.get("DialogController", "soundEnabled"));
        assertEquals(0, Host.getInt(music(), "track"));
        assertEquals(2, Host.state());
    }

    @Test
    public void e_continueWithNoSaveStillOpensLevelSelect() throws Exception {
        choose(1);
        assertEquals(12, Host.state());
        assertEquals(0, ((Number) Host.get("GameState", "saveMode")).intValue());
    }

    @Test
    public void f_continueRestoresTheSaveAndNewGameResetsIt() throws Exception {
        // Saves these values, then zeroes them in memory, so whatever continue shows afterwards
        // must come from the save.
        Host.serially(() -> {
            Host.set("GameState", "saveMode", (byte) 3);
            Host.set("GameState", "unlockCount", (byte) 2);
            Host.set(Host.game(), "scriptStep", (byte) 5);
            Host.set(Host.game(), "progress", (byte) 2);
            Host.call(Host.game(), "saveGame");
            Host.set("GameState", "saveMode", (byte) 0);
            Host.set("GameState", "unlockCount", (byte) 0);
            Host.set(Host.game(), "scriptStep", (byte) 0);
            Host.set(Host.game(), "progress", (byte) 0);
        });
        choose(1);
        assertEquals(12, Host.state());
        assertEquals(3, ((Number) Host.get("GameState", "saveMode")).intValue());
        assertEquals(2, ((Number) Host.get("GameState", "unlockCount")).intValue());
        assertEquals(5, Host.getInt(Host.game(), "scriptStep"));
        assertEquals(2, Host.getInt(Host.game(), "progress"));
        // Level select opens on the furthest stage.
        assertEquals(3, selected());

        // New game, item 0, zeroes the same fields and also opens the level select.
        choose(0);
        assertEquals(12, Host.state());
        assertEquals(0, ((Number) Host.get("GameState", "saveMode")).intValue());
        assertEquals(0, ((Number) Host.get("GameState", "unlockCount")).intValue());
        // The story and the skills start again from the beginning.
        assertEquals(0, Host.getInt(Host.game(), "scriptStep"));
        assertEquals(0, Host.getInt(Host.game(), "progress"));
    }

    @Test
    public void g_levelSelectWrapsAndLockedStagesDoNotStart() throws Exception {
        // With saveMode 1 the selection opens on stage 1; DOWN moves to stage 2, which is locked,
        // so FIRE stays on the level select.
        Host.serially(() -> Host.set("GameState", "saveMode", (byte) 1));
        Host.setState(12);
        Host.key(DOWN);
        assertEquals(2, selected());
        Host.key(FIRE);
        assertEquals(12, Host.state());
        // Three UPs from 2 go to 1, then 0, then wrap to 13, so the list holds 14 stages.
        Host.key(UP);
        Host.key(UP);
        Host.key(UP);
        assertEquals(13, selected());
        Host.key(DOWN);
        assertEquals(0, selected());
        Host.key(SOFT_RIGHT);
        assertEquals(2, Host.state());
    }

    @Test
    public void z_exitEndsTheMidlet() throws Exception {
        Host.setState(2);
        // LEFT from item 0 wraps to item 5, the exit.
        Host.key(LEFT);
        Host.press(FIRE);
        // The host shows its launcher once the MIDlet has ended.
        for (int i = 0; i < 100 && Host.running(); i++) {
            // Polls every 100 ms for about ten seconds at most.
            Thread.sleep(100);
        }
        assertFalse(Host.running());
    }
}
