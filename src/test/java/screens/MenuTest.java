/*
 * Checks the main menu through Phone, with the sound prompt answered by -6. No method order is
 * fixed, so each test that moves the cursor ends with selectedIndex back at 0 and any overlay
 * closed, so the next test starts from the first item.
 */
package screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import component.ConfirmDialog;
import component.Screen;
import component.TextScreen;

import midlet.Comb;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    static MenuScreen menu;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(-6);
        menu = (MenuScreen) GameCanvas.currentScene;
    }

    @Test
    public void soundAnswerIsTheOneTheGameReadsAndStartsMenuMusic() {
        assertEquals(3, GameCanvas.musicOn);
        assertTrue(GameCanvas.music != null);
    }

    @Test
    public void leftAndRightStepThroughFiveItems() throws Exception {
        // Four steps reach the last of five items and a fifth wraps to 0; -3 and then 54 bring the
        // cursor back to 0.
        Phone.press(-4, -4, -4, -4);
        assertEquals(4, menu.selectedIndex);
        Phone.press(-4);
        assertEquals(0, menu.selectedIndex);
        Phone.press(-3, 54);
        assertEquals(0, menu.selectedIndex);
    }

    @Test
    public void exitDialogRightSoftKeyClosesIt() throws Exception {
        // -3 wraps from the first item to the last, and selecting it opens the exit dialog.
        Phone.press(-3, -5);
        assertTrue(menu.current instanceof ConfirmDialog);
        Phone.press(-7);
        assertNull(menu.current);
        // Closing the dialog leaves quitRequested false.
        assertFalse(Comb.quitRequested);
        Phone.press(-4);
    }

    @Test
    public void helpAndAboutOpenOverTheBackgroundAndASoftKeyCloses() throws Exception {
        Phone.press(-4, -4, -5);
        assertTrue(menu.current instanceof TextScreen);
        assertTrue(Phone.field(menu.current, "background") == GameCanvas.backImage);
        // The first text screen opened has no wrapped lines.
        assertEquals(0, ((String[]) Phone.field(menu.current, "lines")).length);
        Phone.press(-7, -4, -5);
        String[] lines = (String[]) Phone.field(menu.current, "lines");
        // The other text wraps to more than 9 lines, each of them within the screen width in
        // Screen.font.
        assertTrue(lines.length > 9);
        for (String line : lines) {
            assertTrue(line, Screen.font.stringWidth(line) <= Screen.screenWidth);
        }
        Phone.press(-6);
        assertNull(menu.current);
        // Three steps back return the cursor from item 3 to 0.
        Phone.press(-3, -3, -3);
    }
}
