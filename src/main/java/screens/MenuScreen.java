/*
 * Main menu with five entries: left and right keys move through them with wrap-around, and select
 * acts on the current one. A stack of overlay screens (confirm dialog, settings menu, text pages)
 * receives input and drawing ahead of the menu itself. onEnter creates that stack and starts the
 * shared menu music on GameCanvas, so it must run before handleEvent or draw. Command events (type
 * 5) push or pop overlays. draw paints either the top overlay or the background, a two-frame
 * animation and the button strip. onExit releases the assets and drops the stack.
 */
package screens;

import component.ConfirmDialog;
import component.KeyEvent;
import component.Menu;
import component.Screen;
import component.TextScreen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import midlet.Comb;
import util.ImageLoader;
import util.MidiPlayer;

/**
 * 菜单
 */
public final class MenuScreen extends Screen {

    /**
     * Always in 0..4; the key handling wraps it at both ends.
     */
    int selectedIndex;
    /**
     * Choose the pressed or the normal arrow sprite set when drawing.
     */
    boolean leftPressed, rightPressed;
    /**
     * 菜单显示时间
     */
    int frame;
    /**
     * resumeMusic restarts this class's own static player, not GameCanvas.music.
     */
    static MidiPlayer music;
    /**
     * The top element of screenStack, or null when no overlay is open.
     */
    Screen current;
    Vector screenStack;

    /**
     * Both tick and draw advance the frame counter.
     */
    public final void tick() {
        advanceFrame();
    }

    /**
     * The midlet argument is ignored; all setup happens in onEnter.
     */
    public MenuScreen(Comb game) {
    }

    public final void onEnter() {
        System.out.println("init");
        screenStack = new Vector();
        GameCanvas.loadAssets();
        if (GameCanvas.music != null) {
            // The previous player is closed before being replaced, so two players never stay open
            // at once.
            GameCanvas.music.close();
        }
        GameCanvas.music = new MidiPlayer("/snd/menu.mid", -1);
        // musicOn is 0 for off; elsewhere in this class and the sound prompt it is set to 3 for
        // on.
        if (GameCanvas.musicOn != 0 && !GameCanvas.music.isPlaying()) {
            GameCanvas.music.play();
        }
    }

    public final void resumeMusic() {
        if (music != null && !music.isPlaying()) {
            music.play();
        }
    }

    public final boolean handleEvent(KeyEvent event) {

        // The overlay gets the first chance at the event. If it does not consume it, handling
        // falls through to the menu below, even while the overlay is showing.
        if ((screenStack.size() > 0) && (current != null) && current.handleEvent(event)) {
            return true;
        }

        if (event.type == 2) {
            switch (event.code) {
                case 5:
                case 15:		//左
                    // Key codes come in pairs for each action. Left from entry 0 wraps to 4, and
                    // right from entry 4 wraps to 0.
                    selectedIndex = (selectedIndex == 0) ? 4 : selectedIndex - 1;
                    resumeMusic();
                    break;

                case 7:
                case 16:		//右
                    selectedIndex = (selectedIndex == 4) ? 0 : selectedIndex + 1;
                    resumeMusic();
                    break;

                case 6:
                case 17:
                    resumeMusic();
                    switch (selectedIndex) {
                        case 0:
                            //新游戏
                            System.out.println(""+Comb.dataLoaded);
                            // When Comb.dataLoaded is false, both new game and continue show
                            // GameCanvas's confirm dialog instead. Otherwise they post command
                            // 133, carrying 0 for a new game or 1 to continue.
                            if( !Comb.dataLoaded ) {
                            	GameCanvas.showConfirmDialog();
                            } else {
                                postEventWithData(5, 133, new Integer(0));
                            }

                            break;
                        case 1:
                            //继续游戏
                            if( !Comb.dataLoaded ) {
                                GameCanvas.showConfirmDialog();
                            } else {
                                postEventWithData(5, 133, new Integer(1));
                            }
                            break;
                        case 2:
                            //游戏帮助
                            postEvent(5, 514);
                            break;
                        case 3:
                            //游戏关于
                            postEvent(5, 519);
                            break;
                        case 4:
                            //退出
                            ConfirmDialog dlg = new ConfirmDialog(screenWidth - (screenWidth / 5));
                            dlg.setText("Выйти из игры?");
                            dlg.addCommand(131, "");
                            dlg.addCommand(515, "");
                            pushScreen(dlg);
                            break;
                        default:
                            break;
                    }
                    break;

                default:
                    // Unhandled key codes return false so the caller can use them.
                    return false;
            }
            return true;
        } else if (event.type == 4) {
            // Type 4 events are consumed without any action.
            return true;
        } else if (event.type == 5) {
            switch (event.code) {
                case 513:
                    // Settings overlay: item 517 toggles music and rewrites its own label, and
                    // item 516 closes the menu.
                    Menu menu = new Menu();
                    menu.setTitle("");
                    menu.addItem(517, "" + (GameCanvas.musicOn == 0 ? "" : "") + "]");
                    menu.addItem(516, "");
                    pushScreen(menu);
                    break;
                case 514:
                    TextScreen helpScreen = new TextScreen();
                    helpScreen.setSize(screenWidth, screenHeight);
                    helpScreen.setTitle("");
                    helpScreen.setStyle(Graphics.LEFT);
                    String str = "";
                    try {
                        // If loading or UTF-8 decoding fails, the help page shows an empty string.
                        str = new String(ImageLoader.loadBytes("", 0), "UTF-8");
                    } catch (Exception e) {
                    }
                    helpScreen.setText(str);
                    helpScreen.setBackground(GameCanvas.backImage);
                    helpScreen.setLeftCommand(515, null);
                    helpScreen.setRightCommand(515, null);
                    pushScreen(helpScreen);
                    break;
                case 515:
                    // Popping re-enters the screen that is now on top, or returns to the bare menu
                    // when the stack empties.
                    popScreen();
                    System.gc();
                    break;
                case 516:
                    popScreen();
                    System.gc();
                    break;
                case 517:
                    GameCanvas.musicOn = (GameCanvas.musicOn == 0) ? 3 : 0;
                    ((Menu) current).setItem(0,
                            "" + ((GameCanvas.musicOn == 0) ? "" : "") + "]");
                    if( GameCanvas.musicOn == 0 ) {
                        GameCanvas.music.stop();
                    } else {
                        GameCanvas.music.play();
                    }
                    break;
                case 519:
                    // Built the same way as the help page, but with fixed text. Both soft keys
                    // send 515 to close it.
                    TextScreen aboutScreen = new TextScreen();
                    aboutScreen.setSize(screenWidth, screenHeight);
                    aboutScreen.setTitle("");
                    aboutScreen.setStyle(Graphics.LEFT);
                    aboutScreen.setText("\nперевёл на русский NightOwl\n"
                            + "сайт http://fansite.example\n"
                            + "Заходите на форум сайта,\n"
                            + "там всегда скачаете\n"
                            + "новые интересныйе игры.\n"
                            + "\n"
                            + "Разработчик:\n" + "Studio Nord\n" + "www.studio-nord.example\n"
                            + "Китай, 2009 год");
                    aboutScreen.setBackground(GameCanvas.backImage);
                    aboutScreen.setLeftCommand(515, null);
                    aboutScreen.setRightCommand(515, null);
                    pushScreen(aboutScreen);
                    break;
                default:
                    return false;
            }
            return true;
        } else if (event.type == 6) {
            return false;
        }
        return false;
    }

    /**
     * The new screen becomes current and gets onEnter before it is added to the stack.
     */
    private void pushScreen(Screen next) {
        current = next;
        if (current != null) {
            current.onEnter();
        }
        screenStack.addElement(next);
    }

    /**
     * Returns false when nothing is open. Otherwise the revealed screen gets onEnter again each
     * time it returns to the top.
     */
    private boolean popScreen() {
        if (screenStack.size() > 0) {
            screenStack.removeElementAt(screenStack.size() - 1);
            if (screenStack.size() > 0) {
                current = (Screen) screenStack.elementAt(screenStack.size() - 1);
            } else {
                current = null;
            }
            if (null != current) {
                current.onEnter();
            }
            return true;
        } else {
            return false;
        }
    }

    public final void advanceFrame() {
        // Resets the counter on int overflow, so frame % 2 never becomes a negative array index.
        if (++frame < 0) {
            frame = 0;
        }
    }

    public final void draw(Graphics g) {
        // An open overlay replaces the menu picture entirely rather than being drawn over it.
        if ((screenStack.size() > 0) && (current != null)) {
            current.draw(g);
        } else {
            // loadAssets is called again before every menu frame, so the images below are
            // requested before use.
            GameCanvas.loadAssets();
            if (GameCanvas.backImage != null) {
                g.drawImage(GameCanvas.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            g.drawImage(GameCanvas.jiqingImages[frame % 2], 0, 0, Graphics.TOP
                    | Graphics.LEFT);
            // The strip is 108 pixels wide and centred. On a 240-pixel screen it starts at x = 66,
            // with the left arrow at 41 and the right arrow at 174, all 40 pixels above the
            // bottom.
            GameCanvas.mainButtons.drawFrame(g, selectedIndex, ( screenWidth - 108 ) >> 1, screenHeight - 40);
            if (leftPressed) {
                GameCanvas.arrowButtons2.drawFrame(g, 0, ( ( screenWidth - 108 ) >> 1 ) - 25, screenHeight - 40);
            } else {
                GameCanvas.arrowButtons.drawFrame(g, 0, ( ( screenWidth - 108 ) >> 1 ) - 25, screenHeight - 40);
            }
            if (rightPressed) {
                GameCanvas.arrowButtons2.drawFrame(g, 1, ( ( screenWidth - 108 ) >> 1 ) + 108, screenHeight - 40);
            } else {
                GameCanvas.arrowButtons.drawFrame(g, 1, ( ( screenWidth - 108 ) >> 1 ) + 108, screenHeight - 40);
            }

            advanceFrame();
        }
    }

    public final void onExit() {
        // After this, screenStack is null, so handleEvent and draw need onEnter to run again
        // first.
        GameCanvas.unloadAssets();
        if (screenStack != null) {
            screenStack.removeAllElements();
            screenStack = null;
        }
        current = null;

        System.gc();
    }
}
