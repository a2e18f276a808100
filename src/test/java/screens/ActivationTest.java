/*
 * Plays the activation dialog through Phone against the running MIDlet, with the sound prompt
 * answered by -7. The methods run in name order because b_ starts from the state that a_ leaves:
 * the menu with its cursor on the first item, nothing paid and confirmCount at 0.
 */
package screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import billing.Billing;

import component.ConfirmDialog;

import midlet.Comb;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivationTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(-7);
    }

    static String[] lines() throws Exception {
        // Reads the private wrapped text of the current scene by reflection, so a ConfirmDialog
        // must be showing when it is called.
        return (String[]) Phone.field(GameCanvas.currentScene, "lines");
    }

    /**
     * From an open activation dialog: "Да" gives the error dialog, its retry gives it again and
     * "Нет" returns to the menu, where nothing is activated.
     */
    static void answerUnpaid() throws Exception {
        assertTrue(GameCanvas.currentScene instanceof ConfirmDialog);
        String activation = lines()[0];
        Phone.press(-6);
        assertTrue(GameCanvas.currentScene instanceof ConfirmDialog);
        // A changed first line shows that the activation dialog was replaced by a different one.
        assertFalse(activation.equals(lines()[0]));
        Phone.press(-6);
        assertEquals(2, GameCanvas.sceneStack.size());
        Phone.press(-7);
        assertTrue(GameCanvas.currentScene instanceof MenuScreen);
        // Unpaid answers never count, so confirmCount stays 0 and paymentPending is cleared again.
        assertEquals(0, Comb.confirmCount);
        assertFalse(Comb.dataLoaded);
        assertFalse(Comb.paymentPending);
    }

    @Test
    public void a_unpaidAnswersLeaveNewGameAndContinueGameLocked() throws Exception {
        Phone.press(-5);
        answerUnpaid();
        Phone.press(-4, -5);
        answerUnpaid();
        // Moves back to the first item so that b_ starts there.
        Phone.press(-3);
    }

    @Test
    public void b_twoPaidAnswersActivateNewGameAndContinueGame() throws Exception {
        Billing.setPaid(true);
        Phone.press(-5, -6);
        assertEquals(1, Comb.confirmCount);
        // After one paid answer, the repeated dialog's last line shows the count so far, 1.
        assertEquals("1.", lines()[lines().length - 1]);
        assertFalse(Comb.dataLoaded);
        Phone.press(-6);
        // The second payment makes confirmCount 2, which sets dataLoaded and returns to the menu.
        assertTrue(Comb.dataLoaded);
        assertTrue(GameCanvas.currentScene instanceof MenuScreen);

        Phone.press(-5);
        GameScreen game = (GameScreen) GameCanvas.currentScene;
        // One press on the first item opens the game scene before play has started; the next keys
        // leave it through its menu.
        assertFalse(game.started);
        Phone.press(-6, -2, -2, -5);
        assertTrue(GameCanvas.currentScene instanceof MenuScreen);

        Phone.press(-4, -5);
        game = (GameScreen) GameCanvas.currentScene;
        assertTrue(game.started);
        // The second item continues the game at the highest stage reached, so level equals
        // levelCap.
        assertEquals(game.level, game.levelCap);
    }
}
