package screens;

import billing.Billing;
import component.Screen;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode and plays it through its keys. The phone
 * also paints the canvas itself, so that a known number of frames has passed after each key.
 */
final class Phone {

    static GameCanvas canvas;
    static Graphics screen;

    /**
     * Starts midlet.Comb, waits for the sound prompt, answers it with the given key code and waits
     * for the main menu.
     */
    static void start(int soundKey) throws Exception {
        // Daemon, so the emulator thread does not keep the JVM alive after the tests.
        Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "midlet.Comb"}));
        host.setDaemon(true);
        host.start();
        // The game's Display is made in startApp: asking for it before would make a second one.
        waitUntil(() -> Screen.font != null);
        waitUntil(() -> current() instanceof SoundPromptScreen);
        ((SoundPromptScreen) current()).keyPressed(soundKey);
        waitUntil(() -> current() instanceof GameCanvas && GameCanvas.currentScene instanceof MenuScreen);
        canvas = (GameCanvas) current();
        // An off-screen image gives paint a Graphics without a display.
        screen = Image.createImage(Screen.screenWidth, Screen.screenHeight).getGraphics();
        settle();
    }

    static Displayable current() {
        return MIDletBridge.getCurrentMIDlet() == null ? null
                : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /**
     * Presses and releases the keys one after another, each followed by settle().
     */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            // Both press and release happen before settle, so handlers that act on the release
            // also see the key.
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            settle();
        }
    }

    /**
     * Paints until the game loop has taken every event and no transition runs.
     */
    static void settle() throws Exception {
        // An empty queue alone is not enough. The four frames let the last event take effect and
        // draw.
        waitUntil(() -> Screen.events.isEmpty() && !GameCanvas.transitioning);
        frames(4);
    }

    /**
     * Pays the billing stand-in and answers the activation dialog twice, from the menu's first
     * item.
     */
    static void activate() throws Exception {
        Billing.setPaid(true);
        // From the first item, -5 opens the activation dialog and each -6 pays once.
        press(-5, -6, -6);
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        // Needed because the fields read are not public.
        field.setAccessible(true);
        return field.get(owner);
    }

    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            canvas.paint(screen);
            // 70 ms is a little longer than the game loop's 64 ms sleep.
            Thread.sleep(70);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(Condition condition) throws Exception {
        // Gives up after 20 seconds with an AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Null until start has found the canvas. After that, painting keeps frames going while
            // waiting.
            if (canvas != null) {
                canvas.paint(screen);
            }
            Thread.sleep(70);
        }
    }
}
