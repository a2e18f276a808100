/*
 * Runs a full-screen MIDP canvas that drives a stack of Screen objects. Key presses and releases
 * become KeyEvent entries in Screen.events, and updateAndRepaint drains that queue from the top
 * scene down, passing type-5 events that no scene claims to handleEvent. It then repaints the top
 * scene under an optional black wipe transition. pushScene and popScene keep currentScene equal to
 * the top of sceneStack and call onEnter and onExit. Settings and an 8-by-5 progress table persist
 * as one record in record store "CM". A second constructor and run decrypt an embedded resource
 * with SHA-1 and RC4 and show its image while a timed loop counts up; afterwards initState rises,
 * which opens currentTimeMillis, getResourceStream and currentDisplayable.
 */
package screens;

import component.ConfirmDialog;
import component.KeyEvent;
import component.Screen;
import component.TextRenderer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import midlet.Comb;
import util.ImageLoader;
import util.MidiPlayer;
import util.SpriteSheet;

public final class GameCanvas extends Canvas implements Runnable {

    Comb app;
    /**
     * Scenes from bottom to top; the last element is the scene drawn and the first one offered
     * each event. pushScene and popScene lock the vector while changing it.
     */
    static Vector sceneStack = new Vector();
    public static boolean paused;
    public static boolean exitRequested;
    boolean hidden;
    public static Screen currentScene;
    MenuScreen mainMenu;
    /**
     * Eight rows of five bytes, saved and loaded byte by byte after level and musicOn, so the
     * record is 2 + 40 = 42 bytes. A fresh store starts with only progress[0][0] set to 1.
     */
    public static byte[][] progress = new byte[8][5];
    public static Image backImage;
    static SpriteSheet mainButtons;
    static SpriteSheet arrowButtons;
    static SpriteSheet arrowButtons2;
    static Image[] jiqingImages = new Image[2];
    /**
     * Default written into a new save record; loadRecords overwrites it, and musicOn below, from
     * record 1 when one exists.
     */
    public static int level = 2;
    public static int musicOn = 2;
    public static MidiPlayer music = null;
    int tickCount;
    /**
     * Both counters advance once per unpaused update; frameCount goes back to zero if it wraps
     * negative past Integer.MAX_VALUE.
     */
    int frameCount;
    /**
     * transitioning is true while a black wipe is painted. transitionActive decides whether the
     * scene beneath is drawn. transitionType 0..2 are covering phases that switch to the
     * uncovering phases 3..5, and transitionStep counts paints within a phase.
     */
    static boolean transitionActive;
    static boolean transitioning;
    static int transitionType;
    static int transitionStep;

    /**
     * Loads saved settings before the canvas is shown, so level and musicOn already hold stored
     * values when the first scene is built. The frame limits set here are read only by run.
     */
    public GameCanvas(Comb comb) {
        app = comb;
        midlet = comb;
        frameLimit = 64;
        maxTicks = 2048L;
        loadRecords();
        setFullScreenMode(true);
    }

    /**
     * The menu is created once and the same instance is pushed on every later call.
     */
    public final void showMainMenu() {
        if (mainMenu == null) {
            mainMenu = new MenuScreen(app);
        }

        pushScene(mainMenu);
    }

    /**
     * Loads the sprite sheets and the two images only when mainButtons is null, so mainButtons
     * marks the whole group as loaded. The five main-button frames step the second argument by 18
     * (0, 18, 36, 54, 72) with sizes 108 and 18. Each arrow sheet gets two 25-by-24 frames with
     * first arguments 0 and 25. The method is synchronized so two callers cannot load the group
     * twice.
     */
    public static final synchronized void loadAssets() {
        if (mainButtons == null) {
            mainButtons = new SpriteSheet(ImageLoader.load("mt"), 5);

            for (int k = 0; k < 5; k++) {
                mainButtons.addFrame(0, k * 18, 108, 18);
            }

            jiqingImages[0] = ImageLoader.load("jiqing0");
            jiqingImages[1] = ImageLoader.load("jiqing1");
            arrowButtons = new SpriteSheet(ImageLoader.load("ma"), 2);
            arrowButtons.addFrame(0, 0, 25, 24);
            arrowButtons.addFrame(25, 0, 25, 24);
            arrowButtons2 = new SpriteSheet(ImageLoader.load("ma2"), 2);
            arrowButtons2.addFrame(0, 0, 25, 24);
            arrowButtons2.addFrame(25, 0, 25, 24);
        }

    }

    /**
     * Drops the three sprite sheets so they can be collected, while jiqingImages keeps its images.
     * The null check skips System.gc when nothing is loaded. pushScene calls this on every push,
     * so a scene that needs the sheets must load them again through loadAssets.
     */
    public static final void unloadAssets() {
        if (GameCanvas.mainButtons != null) {
            mainButtons = null;
            arrowButtons = null;
            arrowButtons2 = null;
            System.gc();
        }
    }

    /**
     * Translates a device key code into a button number and queues it as a type-2 event. Codes
     * -6/-7, -21/-22 and 21/22 instead queue type-4 events with 18 or 19 and return at once.
     * Example: KEY_NUM5 is 53 and KEY_NUM0 is 48, so 53 - 48 + 1 gives button 6. Codes not listed
     * leave button at -1 and queue nothing.
     */
    protected final void keyPressed(int keyCode) {
        int button = -1;
        switch (keyCode) {
            case -22:
            case -7:
            case 22: {
                postEvent(4, 19);
                return;
            }

            case -21:
            case -6:
            case 21: {
                postEvent(4, 18);
                return;
            }

            case -20:
            case -5:
            case 20: {
                button = 17;
                break;
            }

            // The codes -1 to -4 map to buttons 13 to 16: -1 gives 13, -2 gives 14, -3 gives 15,
            // -4 gives 16.
            case -4: {
                button = 16;
                break;
            }

            case -3: {
                button = 15;
                break;
            }

            case -2: {
                button = 14;
                break;
            }

            case -1: {
                button = 13;
                break;
            }

            case KEY_POUND: {
                button = 11;
                break;
            }

            case KEY_STAR: {
                button = 12;
                break;
            }

            // Digit keys '0'..'9' map to 1..10
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9: {
                button = keyCode - KEY_NUM0 + 1;
                break;
            }
        }
        if (button != -1) {
            postEvent(2, button);
        }
    }

    /**
     * Queues type-1 release events with the same button numbers as keyPressed, but only for -1 to
     * -5 and the digit keys. Releases of -20, 20, star, pound and the codes that give type-4
     * events queue nothing.
     */
    protected final void keyReleased(int keyCode) {
        int button = -1;
        switch (keyCode) {
            case -5: {
                button = 17;
                break;
            }

            case -4: {
                button = 16;
                break;
            }

            case -3: {
                button = 15;
                break;
            }

            case -2: {
                button = 14;
                break;
            }

            case -1: {
                button = 13;
                break;
            }

            // Digit keys '0'..'9' map to 1..10
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9: {
                button = keyCode - KEY_NUM0 + 1;
                break;
            }
        }
        if (button != -1) {
            postEvent(1, button);
        }
    }

    /**
     * While paused, each call queues a type-5 event with code 131 instead of counting. handleEvent
     * treats 131 as an exit request when no scene claims it. processEvents drops an identical
     * type-5 event that directly follows another in the same drain.
     */
    private void updateTimer() {
        if (GameCanvas.paused) {
            Screen.postEvent(5, 131);
            return;
        }

        tickCount = tickCount + 1;
        ++frameCount;

        if (frameCount < 0) {
            frameCount = 0;
        }
    }

    /**
     * Sets the shared Screen font before delegating, so each scene starts from the same font. Does
     * nothing when no scene is current.
     */
    private void drawCurrentScene(Graphics g) {
        g.setFont(Screen.font);
        if (currentScene != null) {
            currentScene.draw(g);
        }

    }



    /**
     * Index of the next entry of strings that paint converts during start-up, one entry per frame
     * until all 20 are done.
     */
    private int stringIndex;

    /**
     * Until initState reaches 1, each paint converts one more entry of strings through
     * decodeString and clears the canvas to black before drawing the logo. After that it draws the
     * current scene only when transitionActive is set, then overlays the current wipe phase and
     * advances transitionStep by one per paint.
     */
    protected final void paint(Graphics g) {
        if (initState < 1) {
            if (stringIndex < strings.length) {
                strings[stringIndex] = decodeString(strings[stringIndex]);
                stringIndex = stringIndex + 1;
            }

            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());

            g.setColor(0xFFFFFF);

            if (logoImage != null) {
                g.drawImage(logoImage, getWidth() * 2, getHeight() * 2, 0);
            }
        } else {
            // transitionActive is false during the covering phases 0..2, so only black rectangles
            // are painted there.
            if (GameCanvas.transitionActive) {
                drawCurrentScene(g);
            }

            if (GameCanvas.transitioning) {
                g.setColor(0);
                int k = 0;
                switch (transitionType) {

                    // Uncovering partner of phase 2. Four corner rectangles, each w/2 - step*w/16
                    // wide, shrink toward the corners. With a width of 240, step 4 gives 120 - 60
                    // = 60. At step 8 the size reaches zero and the check 8 << 1 >= 16 ends the
                    // transition.
                    case 5:
                        g.fillRect(0, 0, (Screen.screenWidth >> 1) - (transitionStep * Screen.screenWidth) / 16, (Screen.screenHeight >> 1) - (transitionStep * Screen.screenHeight) / 16);
                        g.fillRect((Screen.screenWidth >> 1) + (transitionStep * Screen.screenWidth) / 16, 0, (Screen.screenWidth >> 1) - (transitionStep * Screen.screenWidth) / 16, (Screen.screenHeight >> 1) - (transitionStep * Screen.screenHeight) / 16);
                        g.fillRect(0, (Screen.screenHeight >> 1) + (transitionStep * Screen.screenHeight) / 16, (Screen.screenWidth >> 1) - (transitionStep * Screen.screenWidth) / 16, (Screen.screenHeight >> 1) - (transitionStep * Screen.screenHeight) / 16);
                        g.fillRect((Screen.screenWidth >> 1) + (transitionStep * Screen.screenWidth) / 16, (Screen.screenHeight >> 1) + (transitionStep * Screen.screenHeight) / 16, (Screen.screenWidth >> 1) - (transitionStep * Screen.screenWidth) / 16, (Screen.screenHeight >> 1) - (transitionStep * Screen.screenHeight) / 16);
                        if (transitionStep << 1 >= 16) {
                            GameCanvas.transitioning = false;
                            transitionStep = 0;
                        }
                        break;

                    // Four corner rectangles grow by w/16 and h/16 per step, and at step 8 each
                    // covers a quarter of the screen so they meet in the middle. The check uses >
                    // 16, so the switch to phase 5 happens at step 9, after one fully black frame.
                    case 2:
                        g.fillRect(0, 0, transitionStep * Screen.screenWidth / 16, transitionStep * Screen.screenHeight / 16);
                        g.fillRect(Screen.screenWidth - transitionStep * Screen.screenWidth / 16, 0, transitionStep * Screen.screenWidth / 16, transitionStep * Screen.screenHeight / 16);
                        g.fillRect(0, Screen.screenHeight - transitionStep * Screen.screenHeight / 16, transitionStep * Screen.screenWidth / 16, transitionStep * Screen.screenHeight / 16);
                        g.fillRect(Screen.screenWidth - transitionStep * Screen.screenWidth / 16, Screen.screenHeight - transitionStep * Screen.screenHeight / 16, transitionStep * Screen.screenWidth / 16, transitionStep * Screen.screenHeight / 16);

                        // Adding 3 maps each covering phase to its uncovering partner (0 to 3, 1
                        // to 4, 2 to 5), and from then on the new scene is drawn beneath. The step
                        // is reset to 0, and the increment after the switch makes the next frame
                        // start at 1.
                        if (transitionStep << 1 > 16) {
                            transitionType += 3;
                            transitionStep = 0;
                            GameCanvas.transitionActive = true;
                        }

                        break;

                    // Draws a bar 2*step wide centred on each 16-pixel column (centre at k*16 +
                    // 8), working from the right edge leftward. k runs up to w/16, so a partial
                    // last column is covered too. At step 8 each bar is 16 wide and fills its
                    // column, which ends this phase.
                    case 0:
                        for (k = Screen.screenWidth / 16; k >= 0; --k) {
                            g.fillRect(k * 16 + 8 - transitionStep, 0, transitionStep << 1, Screen.screenHeight);
                        }

                        if (transitionStep << 1 >= 16) {
                            transitionType += 3;
                            transitionStep = 0;
                            GameCanvas.transitionActive = true;
                        }
                        break;

                    // Reverse of phase 0. Each column's bar starts at k*16 + step with width 16 -
                    // 2*step, so it loses one pixel on each side per step. At step 8 the width is
                    // 0. The > 16 check ends the transition at step 9, when the width would be -2,
                    // a size that fillRect does not draw.
                    case 3:
                        for (k = Screen.screenWidth / 16; k >= 0; --k) {
                            g.fillRect(k * 16 + transitionStep, 0, 16 - (transitionStep << 1), Screen.screenHeight);
                        }

                        if (transitionStep << 1 > 16) {
                            GameCanvas.transitioning = false;
                            transitionStep = 0;
                        }
                        break;

                    // Two screen-sized rectangles slide back out toward the bottom-right and
                    // top-left as 8 - step falls, and at step 8 they sit fully off screen. The
                    // steps use w/8 and h/8, so the edges move twice as far per step as in the
                    // 16-step wipes.
                    case 4:
                        g.fillRect(Screen.screenWidth - Screen.screenWidth / 8 * (8 - transitionStep), Screen.screenHeight - Screen.screenHeight / 8 * (8 - transitionStep), Screen.screenWidth, Screen.screenHeight);
                        g.fillRect(Screen.screenWidth / 8 * (8 - transitionStep) - Screen.screenWidth, Screen.screenHeight / 8 * (8 - transitionStep) - Screen.screenHeight, Screen.screenWidth, Screen.screenHeight);

                        if (transitionStep << 1 >= 16) {
                            GameCanvas.transitioning = false;
                            transitionStep = 0;
                        }

                        break;

                    // Two screen-sized rectangles slide in. At step 0 one sits at x = w, y = -h
                    // and the other at x = -w, y = h. At step 8 both reach (0,0) when w and h are
                    // multiples of 8. The switch to phase 4 happens at step 9.
                    case 1:
                        g.fillRect(Screen.screenWidth - Screen.screenWidth / 8 * transitionStep, Screen.screenHeight / 8 * transitionStep - Screen.screenHeight, Screen.screenWidth, Screen.screenHeight);
                        g.fillRect(Screen.screenWidth / 8 * transitionStep - Screen.screenWidth, Screen.screenHeight - Screen.screenHeight / 8 * transitionStep, Screen.screenWidth, Screen.screenHeight);

                        if (transitionStep << 1 > 16) {
                            transitionType += 3;
                            transitionStep = 0;
                            GameCanvas.transitionActive = true;
                        }
                }

                // Runs on every paint while transitioning, including the paint that reset the
                // step, so a new phase resumes at 1.
                transitionStep = transitionStep + 1;
            }
        }

    }

    /**
     * Picks covering phase 0, 1 or 2 at random and hides the scene beneath until that phase hands
     * over to its partner.
     */
    public static final void startTransition() {
        GameCanvas.transitioning = true;
        GameCanvas.transitionActive = false;
        GameCanvas.transitionType = Math.abs(Comb.random.nextInt()) % 3;
    }

    /**
     * A ConfirmDialog skips the wipe and is drawn at once; any other scene starts a random wipe.
     * The sprite sheets are released on every push. The scene is then appended, made current and
     * given onEnter, in that order, so onEnter runs with the scene already set as currentScene.
     */
    public static final void pushScene(Screen scene) {
        if (!(scene instanceof ConfirmDialog)) {
            startTransition();
        } else {
            GameCanvas.transitioning = false;
            GameCanvas.transitionActive = true;
        }

        unloadAssets();

        synchronized (sceneStack) {
            sceneStack.addElement(scene);
        }

        currentScene = scene;
        GameCanvas.currentScene.onEnter();
        System.out.println("PUSH---num-->" + sceneStack.size() + "; Mem:" + Runtime.getRuntime().freeMemory());
    }

    /**
     * Calls onExit on currentScene before removing the last stack entry, so currentScene must be
     * the top entry. The new top becomes current, or null when the stack empties. If the stack was
     * already empty it returns false and changes only transitionActive. No wipe is started, so the
     * scene underneath is drawn at once.
     */
    public static final boolean popScene() {
        GameCanvas.transitionActive = true;
        synchronized (sceneStack) {
            if (sceneStack.size() > 0) {
                GameCanvas.currentScene.onExit();
                sceneStack.removeElementAt(sceneStack.size() - 1);

                if (sceneStack.size() > 0) {
                    GameCanvas.currentScene = (Screen) sceneStack.elementAt(sceneStack.size() - 1);
                } else {
                    GameCanvas.currentScene = null;
                }

                System.out.println("POP---num-->" + sceneStack.size() + "; Mem:" + Runtime.getRuntime().freeMemory());
                System.gc();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Saves settings first, then closes the music and clears the stack, pending events, sprite
     * sheets, background and TextRenderer state. onExit is not called for the cleared scenes.
     */
    public final void resetGame() {
        saveRecords();
        if (GameCanvas.music != null) {
            GameCanvas.music.close();
            GameCanvas.music = null;
        }
        sceneStack.removeAllElements();
        Screen.events.removeAllElements();
        unloadAssets();
        GameCanvas.backImage = null;
        GameCanvas.currentScene = null;
        TextRenderer.reset();
        System.gc();
    }

    /**
     * The first hide after beginInit moves initState from 1 to 2 and returns without marking the
     * canvas hidden. Later hides stop repaints in updateAndRepaint and open the menu of a
     * GameScreen. They pause the music only when music is enabled and playing.
     */
    protected final void hideNotify() {
        if (initState == 1) {
            ++initState;
            return;
        }

        hidden = true;
        if (GameCanvas.currentScene instanceof GameScreen) {
            ((GameScreen) GameCanvas.currentScene).showMenu();
        }

        if (GameCanvas.music != null) {
            if (GameCanvas.musicOn != 0 && GameCanvas.music.isPlaying()) {
                GameCanvas.music.pause();
            }
        }
    }

    /**
     * Clears hidden so updateAndRepaint repaints again. Resumes the music only if a player exists,
     * music is enabled and it is not already playing.
     */
    protected final void showNotify() {
        System.gc();
        hidden = false;
        if (GameCanvas.music != null) {
            if (GameCanvas.musicOn != 0) {
                if (!GameCanvas.music.isPlaying()) {
                    GameCanvas.music.play();
                }

            }
        }
    }

    /**
     * Opens store "CM", creating it if needed. An empty store receives a default record built by
     * writeSaveData with progress[0][0] set to 1. Otherwise record 1 is read in the same order
     * writeSaveData writes it. Exceptions are swallowed, so a short record updates the fields read
     * before the failure and leaves the rest at their previous values.
     */
    public static final void loadRecords() {
        RecordStore rs = null;
        ByteArrayOutputStream boutputstream = null;
        DataOutputStream doutputstream = null;
        ByteArrayInputStream bis = null;
        DataInputStream dis = null;

        try {
            rs = RecordStore.openRecordStore("CM", true);

            if (rs.getNumRecords() < 1) {
                boutputstream = new ByteArrayOutputStream();
                doutputstream = new DataOutputStream(boutputstream);
                GameCanvas.progress[0][0] = 1;
                writeSaveData(doutputstream);
                byte[] data = boutputstream.toByteArray();
                rs.addRecord(data, 0, data.length);
            } else {
                byte[] data = rs.getRecord(1);
                bis = new ByteArrayInputStream(data);
                dis = new DataInputStream(bis);
                level = dis.readByte();
                musicOn = dis.readByte();

                for (int i = 0; i < progress.length; ++i) {
                    for (int j = 0; j < GameCanvas.progress[i].length; ++j) {
                        progress[i][j] = dis.readByte();
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }

                if (boutputstream != null) {
                    boutputstream.close();
                }

                if (doutputstream != null) {
                    doutputstream.close();
                }

                if (bis != null) {
                    bis.close();
                }

                if (dis != null) {
                    dis.close();
                }
            } catch (Exception e3) {
            }

        }
    }

    /**
     * Opens "CM" without creating it, so if the store does not exist the open throws and nothing
     * is saved. Rewrites record 1 in place, or adds it when the store has no records, using
     * writeSaveData so loadRecords can read it back. Exceptions, including those raised while
     * closing, are swallowed.
     */
    public static final void saveRecords() {
        RecordStore rs = null;
        ByteArrayOutputStream boutputstream = null;
        DataOutputStream doutputstream = null;

        try {
            rs = RecordStore.openRecordStore("CM", false);
            boutputstream = new ByteArrayOutputStream();
            doutputstream = new DataOutputStream(boutputstream);
            writeSaveData(doutputstream);
            byte[] data = boutputstream.toByteArray();

            if (rs.getNumRecords() < 1) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }

                boutputstream.close();
                doutputstream.close();
            } catch (Exception e3) {
            }

        }
    }

    /**
     * Writes 42 bytes: level and musicOn, each cut to one byte, then progress row by row.
     * loadRecords reads them in exactly this order, so changing this order or the size of progress
     * changes the record layout.
     */
    public static final void writeSaveData(DataOutputStream out) throws Exception {
        out.writeByte(level);
        out.writeByte(musicOn);

        for (int i = 0; i < progress.length; ++i) {
            for (int j = 0; j < progress[i].length; ++j) {
                out.writeByte(progress[i][j]);
            }
        }
    }

    public static final void requestExit() {
        GameCanvas.exitRequested = true;
    }

    /**
     * One frame step for the caller's loop. While a wipe runs, input stays queued and the timer
     * does not advance; the queued events are handled once the wipe ends. Repaints are skipped
     * while hidden, which also freezes transitionStep because only paint advances it.
     */
    public final void updateAndRepaint() {
        if (!GameCanvas.transitioning) {
            processEvents();
            updateTimer();
        }

        if (!hidden) {
            repaint();
            serviceRepaints();
        }
    }

    /**
     * keyReleased queues type 1, keyPressed queues types 2 and 4, and updateTimer queues type 5
     * with code 131.
     */
    public final void postEvent(int type, int eventID) {
        Screen.events.addElement(new KeyEvent(type, eventID));
    }

    /**
     * Drains the queue oldest first while holding its lock. Each event is offered to the scenes
     * from top to bottom and stops at the first handleEvent that returns true. A type-5 event that
     * no scene claims then reaches this class's handleEvent, and events of other types that nobody
     * claims are dropped.
     */
    final void processEvents() {
        synchronized (Screen.events) {
            if (Screen.events.size() <= 0) {
                return;
            }

            int lastEventID = -1;
            int lastEventType = -1;
            while (Screen.events.size() > 0) {
                KeyEvent e = (KeyEvent) Screen.events.elementAt(0);
                boolean handled = false;

                // Skip a type-5 event that repeats the previous one
                if (e.type == 5 && lastEventType == e.type && e.code == lastEventID) {
                    handled = true;
                }

                lastEventType = e.type;
                lastEventID = e.code;

                if (!handled) {
                    for (int i = sceneStack.size() - 1; i >= 0; --i) {
                        if (((Screen) sceneStack.elementAt(i)).handleEvent(e)) {
                            handled = true;
                            break;
                        }
                    }
                }

                if (!handled) {
                    if (e.type == 5) {
                        handleEvent(e);
                    }
                }

                // Removal comes after dispatch, so events queued by a handler line up behind the
                // current one and are handled in this same drain.
                Screen.events.removeElementAt(0);
                e.data = null;
            }

        }
    }

    /**
     * Builds a dialog 4/5 of the screen wide (a width of 240 gives 240 - 48 = 192) whose text ends
     * with 2 - Comb.confirmCount. It registers commands 135 and 130, the codes handleEvent maps to
     * starting payment and to popping a scene. Pushing a ConfirmDialog skips the wipe.
     */
    public static final void showConfirmDialog() {
        ConfirmDialog dialog = new ConfirmDialog(Screen.screenWidth - (Screen.screenWidth / 5));
        dialog.setText("Перевёл на русский\nTranslator.\nЗаходите на форум\nforum.example\nНажмите 2 раза ДА\n" + (2 - Comb.confirmCount) + ".");
        dialog.addCommand(135, "Да");
        dialog.addCommand(130, "Нет");
        pushScene(dialog);
    }
    
    /**
     * Same width and the same two command codes as showConfirmDialog, with different text.
     */
    public static final void showErrorDialog() {
        ConfirmDialog dialog = new ConfirmDialog(Screen.screenWidth - (Screen.screenWidth / 5));
        dialog.setText("连接未成功，缴费失败，请重新在试");
        dialog.addCommand(135, "重试");
        dialog.addCommand(130, "Нет");
        pushScene(dialog);
    }

    /**
     * Handles type-5 events that no scene claimed, choosing the action by the event code.
     */
    final void handleEvent(KeyEvent e) {
        switch (e.code) {
            // Closes the top scene. If that empties the stack, the main menu is pushed so the
            // stack is not left empty.
            case 130:
            case 129: {
                popScene();
                if (GameCanvas.sceneStack.size() < 1) {
                    GameCanvas.sceneStack.removeAllElements();
                    System.gc();
                    showMainMenu();
                }
                break;
            }

            // Only sets the two exit flags; nothing in this method stops the loops.
            case 131: {
                requestExit();
                Comb.quitRequested = true;
                break;
            }

            // Pops every scene, each pop calling onExit. It then loads the background image again
            // if it was released and pushes the main menu as the only scene.
            case 132: {
                for (int i = sceneStack.size() - 1; i >= 0; --i) {
                    popScene();
                }

                sceneStack.removeAllElements();

                if (GameCanvas.backImage == null) {
                    GameCanvas.backImage = ImageLoader.load("back");
                }

                System.gc();
                showMainMenu();
                break;
            }

            // Pops the top scene, then falls through to 133 with the same event, so e.data must
            // carry the level for both codes.
            case 134: {
                popScene();
            }
            // falls through to start the level
            case 133: {
                // Closes any music player first. e.data must be an Integer or the cast throws.
                // Only levels 0 and 1 build a GameScreen; any other value closes the music and
                // does nothing more.
                if (GameCanvas.music != null) {
                    GameCanvas.music.close();
                }

                GameCanvas.music = null;
                int curLevel = ((Integer) e.data).intValue();

                switch (curLevel) {

                    // Clears the scene music and frees the background and sprite sheets before
                    // building the game screen. The level is reset before pushing, so onEnter sees
                    // the reset state.
                    case 0:
                    case 1: {
                        Screen.setMusic(null);
                        if (GameCanvas.backImage != null) {
                            GameCanvas.backImage = null;
                        }

                        unloadAssets();
                        System.gc();
                        GameScreen game = new GameScreen(app);
                        game.resetLevel(curLevel);
                        pushScene(game);
                        break;
                    }
                }
                break;
            }
            // Marks a payment as pending before asking the MIDlet to start it.
            case 135:{
                Comb.paymentPending = true;
                System.out.println("进行缴费请等待\n\n\n");
                app.startPayment();
                break;
            }
            default: {
                System.out.println("Cmd Default : eventID = " + e.code);
            }
        }
    }

    /**
     * run sleeps up to frameLimit milliseconds per shown frame and stops once elapsedTicks reaches
     * maxTicks: 2048 / 64 = 32 shown frames.
     */
    private int frameLimit;
    private long maxTicks;
    /**
     * The verifyKey methods also subtract this value. After run finishes it holds 2048 with the
     * limits the constructors set.
     */
    private static long elapsedTicks;
    private static MIDlet midlet;

    private Image logoImage;
    /**
     * Value the first byte of the encrypted resource must have.
     */
    private byte headerTag = 2;
    private int[] hashWords;
    /**
     * RC4 permutation and its two running indices, kept between rc4Crypt calls so one keystream
     * continues across calls.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4X;
    private int rc4Y;
    /**
     * SHA-1 chaining state, the count of bits already compressed, and the partial-block buffer
     * with its fill level. sha1Reset must run before each new digest.
     */
    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int hashE;
    private long hashBitCount;
    private int bufferLength;
    private byte[] hashBuffer;
    /**
     * 0 during start-up, 1 once run's timed loop calls beginInit, and 2 after the first hideNotify
     * that follows. A value of 1 or more opens currentTimeMillis, getResourceStream and
     * currentDisplayable and switches paint to drawing scenes.
     */
    private static int initState = 0;

    /**
     * Decrypts the start-up resource and makes this canvas current. The elapsed counter is reset
     * so run's timed loop starts from zero.
     */
    public GameCanvas(MIDlet midlet, int frameDelay) {
        frameLimit = 64;
        maxTicks = 2048L;
        elapsedTicks = 0L;
        GameCanvas.midlet = midlet;
        initResources();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    private void idleUpdate() {
    }

    /**
     * RC4 key schedule: starts from the identity permutation 0..255 and swaps each entry with one
     * chosen by a running sum of the entry and the key byte, cycling through the key. Bytes are
     * signed, but the & 255 mask still gives the sum modulo 256. Example: 10 + (byte)200, which is
     * -56, + 5 gives -41, and -41 & 255 = 215 = (10 + 200 + 5) mod 256.
     */
    private void rc4Init(byte[] key) {
        int swapIndex;
        for (swapIndex = 0; swapIndex < 256; ++swapIndex) {
            rc4State[swapIndex] = (byte) swapIndex;
        }

        int leftIndex = 0;
        swapIndex = 0;
        while (leftIndex < 256) {
            swapIndex = swapIndex + rc4State[leftIndex] + key[leftIndex % key.length] & 255;
            byte temp = rc4State[leftIndex];
            rc4State[leftIndex] = rc4State[swapIndex];
            rc4State[swapIndex] = temp;
            ++leftIndex;
        }

        rc4X = 0;
        rc4Y = 0;
    }

    /**
     * Folds the platform-default bytes of the string from last to first: each step multiplies by
     * 147, then XORs in the signed byte. For "A": 147 * 147 = 21609, and XOR 65 gives 21544. Bytes
     * above 127 sign-extend and flip the high bits.
     */
    private static final int hashString(String value) {
        byte[] bytes = value.getBytes();
        int hash = 147;
        try {
            for (int i = bytes.length; i > 0;) {
                hash *= 147;
                --i;
                hash ^= bytes[i];
            }
        } catch (Exception e) {
        }

        return hash;
    }

    /**
     * Reports 0 until initState reaches 1, then the real clock.
     */
    public static long currentTimeMillis() {
        return initState >= 1 ? System.currentTimeMillis() : 0L;
    }

    /**
     * Returns null until initState reaches 1. With no class given, a missing leading slash is
     * added so the path resolves from the root ("img.png" becomes "/img.png"), and the String
     * class loads it.
     */
    public static InputStream getResourceStream(Class clazz, String path) {
        if (initState >= 1) {
            if (clazz != null) {
                return clazz.getResourceAsStream(path);
            } else {
                if (!path.startsWith("/")) {
                    path = "/" + path;
                }

                return "".getClass().getResourceAsStream(path);
            }
        } else {
            return null;
        }
    }

    /**
     * Maps each char c at index i to (c - 1) XOR i, because subtraction binds tighter than XOR.
     * For example 'b' (98) at index 2 gives 97 XOR 2 = 99, which is 'c'. The result has the same
     * length as the input.
     */
    private String decodeString(String encoded) {
        char[] chars = new char[encoded.length()];
        encoded.getChars(0, encoded.length(), chars, 0);
        int key = 0;
        for (int i = 0; i < chars.length; ++i) {
            chars[i] = (char) (chars[i] - 1 ^ key++);
        }

        return new String(chars);
    }

    /**
     * RC4 output step: advances i, adds the permutation value into j, swaps the two entries and
     * XORs each byte with the entry at their sum. Encrypting and decrypting are the same
     * operation. i and j are stored back so a later call continues the stream.
     */
    private void rc4Crypt(byte[] source, int sourcePos, byte[] target, int targetPos, int length) {
        int i = rc4X;
        int j = rc4Y;
        int n = 0;
        while (n < length) {
            i = i + 1 & 255;
            j = j + rc4State[i] & 255;
            byte temp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = temp;
            target[targetPos + n] = (byte) (source[sourcePos + n] ^ rc4State[rc4State[i] + rc4State[j] & 255]);
            ++n;
        }

        rc4X = i;
        rc4Y = j;
    }

    /**
     * Loads the standard SHA-1 initial values, of which the final hashE assignment is the one
     * kept. It allocates a fresh 64-byte block buffer and an 80-word schedule; sha1Finish frees
     * both, so this must run before each new hash.
     */
    private final void sha1Reset() {
        hashA = 1732584193;
        hashB = -271733879;
        hashC = -1732584194;
        hashD = 271733878;
        hashE = 0;
        hashBitCount = 0L;
        bufferLength = 0;
        hashE = -1009589776;
        hashBuffer = new byte[64];
        hashWords = new int[80];
    }

    /**
     * Stores the int most significant byte first, so 0x01020304 becomes 01 02 03 04.
     */
    private static void writeIntBigEndian(byte[] target, int offset, int value) {
        target[offset] = (byte) (value >>> 24);
        target[offset + 1] = (byte) (value >>> 16);
        target[offset + 2] = (byte) (value >>> 8);
        target[offset + 3] = (byte) value;
    }

    /**
     * Compresses one 64-byte block at offset. It reads 16 big-endian words and expands them to 80
     * with a one-bit left rotation. It then runs four stages of 20 rounds with the standard
     * functions and constants, adds the result into the chaining state and counts 512 bits.
     */
    private void sha1Block(byte[] block, int offset) {
        int[] schedule = hashWords;
        int index = 0;

        int i;
        while (index < 16) {
            // The first byte needs no mask because the shift by 24 pushes its sign-extension bits
            // out. The other three are masked so sign extension cannot set upper bits.
            i = block[offset] << 24
                    | (block[offset + 1] & 255) << 16
                    | (block[offset + 2] & 255) << 8
                    | block[offset + 3] & 255;
            schedule[index++] = i;
            offset += 4;
        }

        for (index = 16; index < 80; ++index) {
            i = schedule[index - 3] ^ schedule[index - 8] ^ schedule[index - 14] ^ schedule[index - 16];
            schedule[index] = i << 1 | i >>> 31;
        }

        int a = hashA;
        int b = hashB;
        int c = hashC;
        int d = hashD;
        int e = hashE;

        int t;
        for (index = 0; index < 20; ++index) {
            t = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + schedule[index] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }

        while (index < 40) {
            t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + schedule[index] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
            ++index;
        }

        while (index < 60) {
            t = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + schedule[index] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
            ++index;
        }

        while (index < 80) {
            t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + schedule[index] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
            ++index;
        }

        hashA += a;
        hashB += b;
        hashC += c;
        hashD += d;
        hashE += e;
        hashBitCount += 512L;
    }

    /**
     * Pads the buffered tail with a 0x80 byte, zeros up to offset 56, then the total bit length as
     * two big-endian ints. When more than 56 bytes are used after the 0x80, an extra zero-filled
     * block is compressed first; 55 buffered bytes still fit, 56 do not. Example: 23 buffered
     * bytes give bitLength 184, with 0x80 at 23 and zeros at 24..55 in one block. The buffer is
     * dropped afterwards, so a second call only writes out the same 20-byte digest.
     */
    private final void sha1Finish(byte[] target, int offset) {
        byte[] buffer = hashBuffer;
        int paddingIndex;
        if (buffer != null) {
            paddingIndex = bufferLength;
            long bitLength = hashBitCount + (paddingIndex << 3);
            buffer[paddingIndex++] = (byte) -128;
            if (paddingIndex > 56) {
                while (paddingIndex < 64) {
                    buffer[paddingIndex++] = 0;
                }

                sha1Block(buffer, 0);
                paddingIndex = 0;
            }

            while (paddingIndex < 56) {
                buffer[paddingIndex++] = 0;
            }

            writeIntBigEndian(buffer, 56, (int) (bitLength >> 32));
            writeIntBigEndian(buffer, 60, (int) bitLength);
            sha1Block(buffer, 0);
            hashBuffer = null;
            hashWords = null;
        }

        writeIntBigEndian(target, offset, hashA);
        writeIntBigEndian(target, offset + 4, hashB);
        writeIntBigEndian(target, offset + 8, hashC);
        writeIntBigEndian(target, offset + 12, hashD);
        writeIntBigEndian(target, offset + 16, hashE);
    }

    /**
     * Returns a new 20-byte array holding the digest of everything passed to sha1Update since
     * sha1Reset.
     */
    private final byte[] sha1Digest() {
        byte[] digest = new byte[20];
        sha1Finish(digest, 0);
        return digest;
    }

    /**
     * First tops up a partly filled buffer to 64 bytes and compresses it. Whole blocks are then
     * compressed straight from data, and the rest is buffered. Example: with 50 bytes buffered and
     * 20 new, 14 complete the block and 6 stay buffered. Must not be called after sha1Finish,
     * which leaves the buffer null.
     */
    private final void sha1Update(byte[] data, int offset, int length) {
        int chunk;
        if (bufferLength > 0) {
            chunk = 64 - bufferLength;
            if (length >= chunk) {
                System.arraycopy(data, offset, hashBuffer, bufferLength, chunk);
                sha1Block(hashBuffer, 0);
                bufferLength = 0;
                offset += chunk;
                length -= chunk;
            }
        }

        while (length >= 64) {
            sha1Block(data, offset);
            offset += 64;
            length -= 64;
        }

        System.arraycopy(data, offset, hashBuffer, bufferLength, length);
        bufferLength += length;
    }

    /**
     * Returns the displayed object only once initState reaches 1; before that, or when nothing is
     * current, it returns null.
     */
    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : (initState < 1 ? null : Display.getDisplay(midlet).getCurrent());
    }

    /**
     * Moves initState from 0 to 1, which ends the start-up drawing in paint and opens the gated
     * helpers.
     */
    private void beginInit() {
        ++initState;
    }

    /**
     * Reverse of writeIntBigEndian. Every byte is masked, so FF FF FF FF reads as -1.
     */
    private static int readIntBigEndian(byte[] source, int offset) {
        return (source[offset] & 255) << 24
                | (source[offset + 1] & 255) << 16
                | (source[offset + 2] & 255) << 8
                | source[offset + 3] & 255;
    }

    // Input: tag byte, 7 salt bytes, then an RC4 body whose last 20 bytes are a SHA-1 check
    private byte[] decryptData(byte[] key, byte[] encrypted) {
        // The RC4 key is the SHA-1 of the seven salt bytes followed by key, and everything from
        // offset 8 is decrypted into combined. The check hashes the 8 header bytes plus all of
        // combined except its last 20 bytes and compares the digest with those 20. A mismatch, a
        // wrong tag, an input under 36 bytes or a second header word other than -1 throws. With
        // 1116 input bytes, combined holds 1108, 1088 are hashed and 1080 are copied into a result
        // sized by the first header word.
        byte[] result = null;
        int encryptedLength = encrypted.length;
        if (encryptedLength >= 36 && encrypted[0] == headerTag) {
            byte[] rc4Key = null;
            byte[] combined;
            sha1Reset();
            sha1Update(encrypted, 1, 7);
            sha1Update(key, 0, key.length);
            rc4Key = sha1Digest();
            rc4Init(rc4Key);
            rc4Key = null;
            combined = new byte[encryptedLength - 8];
            rc4Crypt(encrypted, 8, combined, 0, encryptedLength - 8);
            sha1Reset();
            sha1Update(encrypted, 0, 8);
            sha1Update(combined, 0, encryptedLength - 28);
            rc4Key = sha1Digest();
            for (int i = 0; i < 20; ++i) {
                if (rc4Key[i] != combined[encryptedLength - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }

            int length = readIntBigEndian(combined, 0);
            int checksum = readIntBigEndian(combined, 4);
            result = new byte[length];
            if (checksum == -1) {
                System.arraycopy(combined, 8, result, 0, encryptedLength - 36);
                return result;
            }

            throw new IllegalArgumentException();
        }

        throw new IllegalArgumentException();
    }

    /**
     * Builds a 16-byte key from the first 8 bytes of each of two decoded constants and decrypts
     * the static data array with it. Any failure, including a failed check, returns null.
     */
    private byte[] loadData() {
        try {
            byte[] rc4Key = new byte[16];
            System.arraycopy(decodeString("3ca785f1").getBytes(), 0, rc4Key, 0, 8);
            System.arraycopy(decodeString("47gg24ed").getBytes(), 0, rc4Key, 8, 8);
            return decryptData(rc4Key, data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turns the first 80 decrypted bytes into 20 entries of strings, each the decimal text of one
     * big-endian int (bytes 00 00 01 00 give "256"), and builds logoImage from offset 80 onward. A
     * null from loadData makes the first read throw into the catch. Both failure paths drop data
     * and end the MIDlet.
     */
    private void initResources() {
        try {
            int pos = 0;
            data = loadData();

            for (int idx = 0; idx < strings.length; ++idx) {
                strings[idx] = "" + ((data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255);
                pos += 4;
            }

            logoImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (logoImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws the text in black one pixel up, left, right and down, then in white on top, giving a
     * one-pixel outline. Anchor 20 is TOP | LEFT (16 + 4), so x and y give the top-left corner.
     */
    private static final void drawOutlinedText(Graphics g, String text, int x, int y) {
        g.setColor(0);
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, 20);
    }

    /**
     * Makes the MIDlet's two start-up calls in order. run calls this once after beginInit and
     * ignores any exception.
     */
    public void startupChecks() throws Exception {
        ((Comb) midlet).beginStartup();
        ((Comb) midlet).finishStartup();
    }

    /**
     * Start-up loop: while the canvas is shown, it repaints about every frameLimit milliseconds
     * and adds frameLimit to elapsedTicks whether or not it slept. With 64 and 2048 it ends after
     * 32 shown frames, and time spent hidden is not counted. After the loop, initState becomes 1
     * and the start-up checks run once on this thread.
     */
    public void run() {
        while (elapsedTicks < maxTicks) {
            if (isShown()) {
                long nowMillis = System.currentTimeMillis();
                idleUpdate();
                repaint();
                serviceRepaints();
                int elapsedMillis = (int) (System.currentTimeMillis() - nowMillis);
                if (elapsedMillis < frameLimit) {
                    try {
                        Thread.sleep(frameLimit - elapsedMillis);
                    } catch (Exception e) {
                    }

                    elapsedTicks += frameLimit;
                } else {
                    elapsedTicks += frameLimit;
                }
            }
        }

        beginInit();

        try {
            startupChecks();
        } catch (Exception e) {
        }
    }

    /**
     * Starts run on a new thread, so the start-up loop runs apart from the caller.
     */
    public void startThread() {
        new Thread(this).start();
    }

    /**
     * Returns true when checkKey4 differs from hashString(strings[4]) minus elapsedTicks; the int
     * hash is widened to long before the subtraction. The result depends on how far run and
     * paint's string conversion have got.
     */
    public static boolean verifyKey4() {
        return checkKey4 != hashString(strings[4]) - elapsedTicks;
    }

    /**
     * Same comparison for entry 11 of strings against checkKey11.
     */
    public static boolean verifyKey11() {
        return checkKey11 != hashString(strings[11]) - elapsedTicks;
    }

    /**
     * Same comparison for entry 18 of strings against checkKey18.
     */
    public static boolean verifyKey18() {
        return checkKey18 != hashString(strings[18]) - elapsedTicks;
    }

    /**
     * initResources fills these with decimal texts, and paint rewrites them one per frame through
     * decodeString during start-up.
     */
    private static String[] strings = new String[20];

    /**
     * Holds the raw resource read in the static initialiser. loadData's decrypted bytes then
     * replace it, and it is released once logoImage is built.
     */
    private static byte[] data = new byte[1116];

    static {
        Object dataStream = null;
        byte[] buffer = new byte[1116];
        try {
            // Reads resource /_bb into data with one read call. Any failure is swallowed and
            // leaves data zero-filled, which fails the tag check in decryptData.
            InputStream is = "".getClass().getResourceAsStream("/_bb");
            is.read(data);
            is.close();
        } catch (Exception ex) {
        }
    }
    /**
     * verifyKey4, verifyKey11 and verifyKey18 read checkKey4, checkKey11 and checkKey18 from this
     * list.
     */
    private static int checkKey0 = 2130148736;
    private static long checkKey1 = 466586878;
    private static int checkKey2 = 163930757;
    private static long checkKey3 = -585131144;
    private static int checkKey4 = 74989245;
    private static long checkKey5 = -1757983097;
    private static int checkKey6 = 1872123418;
    private static long checkKey7 = 4609200;
    private static int checkKey8 = -216685423;
    private static long checkKey9 = -779149751;
    private static int checkKey10 = -500198721;
    private static long checkKey11 = 300780733;
    private static int checkKey12 = -624049017;
    private static long checkKey13 = 1308566217;
    private static int checkKey14 = -216685423;
    private static long checkKey15 = 19526;
    private static int checkKey16 = 1368769780;
    private static long checkKey17 = 3172139;
    private static int checkKey18 = -270746416;
    private static long checkKey19 = 1779230842;
}
