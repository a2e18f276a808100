/*
 * Plays stages of the game scene through Phone after activating, with the sound prompt answered by
 * -6. The methods run in name order. a_ and b_ play stage 1 on one board, and c_ goes on with
 * stage 2 from b_. d_ to f_ each start stage 1 again through startStageOne, from the menu the
 * previous test reached.
 */
package screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import component.Menu;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(-6);
        Phone.activate();
    }

    /**
     * New game, stage 1, and the key that closes its help overlay.
     */
    static void startStageOne() throws Exception {
        Object menuMusic = GameCanvas.music;
        Phone.press(-5, -5);
        game = (GameScreen) GameCanvas.currentScene;
        // Starting a stage swaps in a new music player, different from the menu's.
        assertTrue(GameCanvas.music != null && GameCanvas.music != menuMusic);
        assertTrue(game.started && game.showingHelp);
        // Key 53 closes the help overlay without using a move, since 50 moves are still left after
        // it.
        Phone.press(53);
        assertFalse(game.showingHelp);
        assertEquals(50, game.movesLeft);
    }

    @Test
    public void a_rotationMovesTheSixBallsAroundThePointerOneStepForOneMove() throws Exception {
        startStageOne();
        Phone.press(54, 53);
        assertEquals(49, game.movesLeft);
        // The whole 5 by 5 board is compared, zeros included, so any ball out of place fails the
        // test.
        assertArrayEquals(new int[][] {
            {3, 4, 3, 0, 0},
            {3, 3, 3, 3, 0},
            {3, 3, 3, 3, 3},
            {0, 3, 3, 3, 3},
            {0, 0, 3, 3, 3},
        }, game.levelLayouts[0]);
    }

    @Test
    public void b_solvedLevelWaitsForOkThenTheNextLevelHas50Moves() throws Exception {
        // Two more moves on a_'s board solve stage 1; level stays 0 until -5 accepts the result.
        Phone.press(53, 53);
        assertTrue(game.ending && game.solved);
        assertEquals(0, game.level);
        Phone.press(-5);
        assertEquals(1, game.level);
        assertEquals(50, game.movesLeft);
        assertFalse(game.ending);
    }

    @Test
    public void c_lastLevelSolvedWithTheLastMoveAfterAnEarlierOneReturnsToTheMenu() throws Exception {
        // A cap of 1 makes stage index 1 the last one.
        game.levelCap = 1;
        Phone.press(54, 54, 54, 54, 53, 52, 52);
        // With one move left, the solving move is also the last move, and completed is still set
        // rather than an out-of-moves result.
        game.movesLeft = 1;
        Phone.press(53);
        assertTrue(game.ending && game.completed);
        Object levelMusic = GameCanvas.music;
        Phone.press(-5);
        assertTrue(GameCanvas.currentScene instanceof MenuScreen);
        // Back at the menu, the background image is loaded again and a new menu tune replaces the
        // stage's.
        assertTrue(GameCanvas.backImage != null);
        assertTrue(GameCanvas.music != null && GameCanvas.music != levelMusic);
    }

    @Test
    public void d_outOfMovesShowsTheOtherResultAndOkReturnsToTheMenu() throws Exception {
        startStageOne();
        // One move that doesn't solve the board, made with 1 move left, ends the stage with
        // neither flag set.
        game.movesLeft = 1;
        Phone.press(53);
        assertTrue(game.ending);
        assertFalse(game.solved || game.completed);
        Phone.press(-5);
        assertTrue(GameCanvas.currentScene instanceof MenuScreen);
    }

    @Test
    public void e_inGameMenuGoesBackTogglesSoundAndLeaves() throws Exception {
        startStageOne();
        Phone.press(-6);
        assertTrue(game.subScreen instanceof Menu);
        Phone.press(-5);
        assertNull(game.subScreen);

        // -7 opens the menu again, -2 moves to the sound item and -5 turns music off; the item's
        // label changes with it.
        Phone.press(-7, -2, -5);
        assertEquals(0, GameCanvas.musicOn);
        assertEquals("Звук [нет]", ((java.util.Vector) Phone.field(game.subScreen, "labels")).elementAt(1));
        Phone.press(-5);
        // A second select on the same item turns music back on, restoring musicOn to 3.
        assertEquals(3, GameCanvas.musicOn);

        // The next item leaves the stage for the main menu.
        Phone.press(-2, -5);
        assertTrue(GameCanvas.currentScene instanceof MenuScreen);
    }

    @Test
    public void f_hiddenCanvasOpensTheMenuAndPausesPlay() throws Exception {
        startStageOne();
        // Calls hideNotify directly, as the platform does when the canvas is hidden.
        Phone.canvas.hideNotify();
        assertTrue(game.subScreen instanceof Menu);
        int tick = game.tick;
        // Three painted frames with the menu open leave tick unchanged, so play is paused.
        Phone.frames(3);
        assertEquals(tick, game.tick);
        Phone.canvas.showNotify();
        // Showing the canvas again keeps the menu open instead of resuming play.
        assertTrue(game.subScreen instanceof Menu);
    }
}
