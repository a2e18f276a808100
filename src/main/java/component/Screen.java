package component;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import screens.GameCanvas;
import util.MidiPlayer;

/**
 * Base of every screen. Keys and commands travel as KeyEvents through the shared event queue,
 * which GameCanvas drains.
 */
public abstract class Screen {

    public static int screenWidth;
    public static int screenHeight;
    public static Font font;
    public static int lineHeight;
    public static int textWidth;
    /**
     * Static and shared by every screen. Events posted in one frame are drained by GameCanvas
     * later, not handled at once.
     */
    public static Vector events = new Vector();

    /**
     * -1 means no command is set.
     */
    public int leftCommand = -1;
    public int rightCommand = -1;

    /**
     * Takes the full-screen size. lineHeight is 20 so that the stage labels line up with their
     * 24 px highlight rows.
     */
    public static void initialize() {
        // This canvas is never shown. It only measures the full-screen size.
        Canvas canvas = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        // Full-screen mode must be set before the size is read, or the soft key area would not be
        // counted.
        canvas.setFullScreenMode(true);
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = 20;
        // Leaves 8 px on each side.
        textWidth = screenWidth - 16;
    }

    public static void postEvent(int type, int id) {
        postEventWithData(type, id, null);
    }

    public static void postEventWithData(int type, int id, Object data) {
        KeyEvent e = new KeyEvent(type, id);
        e.data = data;
        events.addElement(e);
    }

    public static void setMusic(MidiPlayer player) {
        // Setting the player that already plays keeps it playing. Only a different player closes
        // the old one.
        if (GameCanvas.music != null && GameCanvas.music != player) {
            GameCanvas.music.close();
        }
        GameCanvas.music = player;
    }

    public void setLeftCommand(int id, String label) {
        // The label is not kept here, so each screen draws its own.
        leftCommand = id;
    }

    public void setRightCommand(int id, String label) {
        rightCommand = id;
    }

    /**
     * Returns true when the event is taken, so the screens below don't get it.
     */
    public abstract boolean handleEvent(KeyEvent event);

    public abstract void draw(Graphics g);

    public void onEnter() {
    }

    public void onExit() {
    }
}
