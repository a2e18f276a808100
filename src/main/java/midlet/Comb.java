package midlet;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import billing.Billing;
import screens.GameCanvas;
import screens.SoundPromptScreen;
import util.ImageLoader;

/**
 * The MIDlet. The game canvas shows the startup, then the sound prompt starts the frame loop in
 * run().
 */
public class Comb extends MIDlet implements Runnable {

    public static boolean gameStarted;
    public static boolean dataLoaded;
    public static boolean quitRequested;
    public static boolean paymentPending;
    /**
     * Counts paid answers, and the second one activates the game.
     */
    public static int confirmCount;
    public static Random random = new Random();

    /**
     * The splash image: hidden data, left empty.
     */
    byte[] splashData;
    GameCanvas canvas;
    SoundPromptScreen prompt;

    protected void startApp() {
        if (canvas == null) {
            createCanvas();
            showCanvas();
        } else {
            // On resume, shows again whatever was current before the pause.
            Display.getDisplay(this).setCurrent(Display.getDisplay(this).getCurrent());
        }
    }

    /**
     * Creates the game canvas, which loads the record store.
     */
    void createCanvas() {
        canvas = new GameCanvas(this);
    }

    /**
     * Shows the game canvas and, once it is shown, starts its startup thread, which calls
     * beginStartup and finishStartup when it is done.
     */
    void showCanvas() {
        Display.getDisplay(this).setCurrent(canvas);
        // Runs once the setCurrent above has been processed, so the thread starts only after the
        // canvas is shown.
        Display.getDisplay(this).callSerially(new Runnable() {
            public void run() {
                canvas.startThread();
            }
        });
    }

    public void beginStartup() {
        prompt = new SoundPromptScreen(this);
    }

    public void finishStartup() {
        Display.getDisplay(this).setCurrent(prompt);
    }

    /**
     * Asks for one payment. Unpaid: the error dialog. Paid: the activation dialog again until two
     * are paid, then the game is activated.
     */
    public void startPayment() {
        // Removes the dialog that asked before showing the next one, so dialogs do not pile up.
        GameCanvas.popScene();
        if (!Billing.pay()) {
            GameCanvas.showErrorDialog();
        } else if (++confirmCount < 2) {
            GameCanvas.showConfirmDialog();
        } else {
            dataLoaded = true;
        }
        // Cleared after every outcome, paid or not.
        paymentPending = false;
    }

    /**
     * The frame loop, started by the sound prompt.
     */
    public void run() {
        Display.getDisplay(this).setCurrent(canvas);
        // Null when the image is missing, because ImageLoader returns null then.
        GameCanvas.backImage = ImageLoader.load("back");
        canvas.showMainMenu();
        while (!quitRequested) {
            canvas.updateAndRepaint();
            try {
                // About 15 frames a second. An interrupt only shortens one frame.
                Thread.sleep(64);
            } catch (InterruptedException e) {
            }
        }
        canvas.resetGame();
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Also runs when the platform ends the MIDlet, not only after quitting from the menu.
        GameCanvas.saveRecords();
    }
}
