/*
 * Full-screen prompt that asks whether to play sound before the game starts. A background thread
 * initialises Screen, then repaints every 100 ms until a key press sets dismissed. It then starts
 * the midlet as a Runnable on a new thread and sets Comb.gameStarted. Keys are read only while the
 * three status flags are all false, and in that state paint shows the question text. When any flag
 * is set, paint shows the centred image on white instead.
 */
package screens;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import component.Screen;
import midlet.Comb;

/**
 * 音乐提示
 */
public final class SoundPromptScreen extends Canvas implements Runnable {

    Comb game;
    Image image;
    boolean ready, loading, failed, dismissed;

    public SoundPromptScreen(Comb midlet) {
        game = midlet;
        setFullScreenMode(true);
        new Thread(this).start();
    }

    protected final void keyPressed(int keyCode) {
        // Soft-key codes -7 and -22 and code 22 choose silence (musicOn 0). Codes -6, -5, -20,
        // -21, 20 and 21 choose sound (musicOn 3). Any other key is ignored.
        if (!ready && !loading && !failed) {
            switch (keyCode) {
                case -22:
                case -7:
                case 22:
                    dismissed = true;
                    GameCanvas.musicOn = 0;
                    break;
                case -21:
                case -20:
                case -6:
                case -5:
                case 20:
                case 21:
                    dismissed = true;
                    GameCanvas.musicOn = 3;
                    break;
            }
        }
    }

    protected final void paint(Graphics g) {
        if (ready) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
            if (image != null) {
                // Anchor 3 is HCENTER | VCENTER (1 | 2).
                g.drawImage(image, Screen.screenWidth >> 1, Screen.screenHeight >> 1, 3);
            }
        } else if (loading) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
            if (image != null) {
                g.drawImage(image, Screen.screenWidth >> 1, Screen.screenHeight >> 1, 3);
            }
        } else if (failed) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
            if (image != null) {
                g.drawImage(image, Screen.screenWidth >> 1, Screen.screenHeight >> 1, 3);
            }
        } else {
            g.setFont(Screen.font);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
            g.setColor(0);
            // The question sits 100 pixels above the bottom edge, and the two soft-key labels sit
            // in the bottom corners.
            g.drawString("Нужен звук?", Screen.screenWidth >> 1, Screen.screenHeight - 100, Graphics.HCENTER
                    | Graphics.TOP);
            g.drawString("", 4, Screen.screenHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("", Screen.screenWidth - 4, Screen.screenHeight - 4, Graphics.RIGHT
                    | Graphics.BOTTOM);
        }
    }

    public final void run() {
        // initialize runs before this loop issues its first repaint, because paint reads Screen's
        // size and font.
        Screen.initialize();

        // dismissed is written from the key-event thread, and this loop polls it every 100 ms.
        while (!dismissed) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
        // The game thread starts only after a choice has set musicOn, so the game sees the chosen
        // sound setting.
        new Thread(game).start();
        Comb.gameStarted = true;

    }
}
