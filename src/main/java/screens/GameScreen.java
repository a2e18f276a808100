/*
 * Runs a hexagonal ball-rotation puzzle: the player picks a starting stage, moves a cursor over
 * seven interior cells of a 5x5 board, and turns the six balls around it until the board equals
 * the level's target pattern within 50 moves. Key presses, soft keys and posted commands all
 * arrive in handleEvent, which offers them first to any stacked sub-screen, then to stage
 * selection, cursor movement or end-of-level handling. draw renders the current view and, only
 * when no sub-screen is open, calls update, so the game clock stops while a menu is shown. A
 * rotation spans several calls: snapshotBoard copies the board and sets moving, drawBoard shows
 * the ring balls shifted while moving, and update applies the cycle a few ticks later and then
 * checks for a match. All of this state lives in fields shared by these methods, with tick as the
 * common clock.
 */
package screens;

import component.Menu;
import component.KeyEvent;
import component.Screen;
import component.TextRenderer;
import component.TextWrapper;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlet.Comb;
import util.ImageLoader;
import util.MidiPlayer;
import util.SpriteSheet;

/**
 * Holds the whole puzzle state; levels advance in place through the level field, so one instance
 * plays every stage in turn.
 */
public final class GameScreen extends Screen
{

    /**
     * Set once a level has ended, by matching or by running out of moves; while set, game keys
     * only post the follow-up command and the end checks in update are skipped.
     */
    boolean ending;
    /**
     * True when the board matched on a level other than levelCap; it makes the next key press post
     * 1033 and drawResult show the success frame.
     */
    boolean solved;
    /**
     * Set when the board matches while level equals levelCap; the end key then posts 1029 instead
     * of advancing.
     */
    boolean completed;

    /**
     * True from snapshotBoard until update applies the rotation; it blocks further rotations
     * meanwhile and makes drawBoard draw the six ring balls offset.
     */
    boolean moving;

    /**
     * False while the stage list is shown; choosing a stage or resetLevel(1) sets it.
     */
    boolean started;
    /**
     * Set only when stage 0 is chosen; any key press or soft key clears it.
     */
    boolean showingHelp;

    Image background;
    Image levelBar;

    /**
     * Ten 30x25 frames: value - 1 gives the normal ball for colour values 1..5, and value - 1 + 5
     * the alternate picture used when tileVariant is 0.
     */
    SpriteSheet bigBalls;
    /**
     * Five 8x8 frames for the target preview, indexed by target value minus 1.
     */
    SpriteSheet smallBalls;
    /**
     * Digit frames 0..9, used as the font for the HUD numbers.
     */
    SpriteSheet numbers;
    /**
     * Three frames cycled by tick % 3 to animate the cursor.
     */
    SpriteSheet pointer;
    /**
     * Frame 0 is shown for a solved or completed level, frame 1 for a lost one.
     */
    SpriteSheet victoryImage;

    /**
     * Frame counter advanced by each update; it times the rotation, blinks the stage highlight,
     * animates the pointer, paces tileVariant rerolls and picks the transition type as tick % 3.
     */
    int tick;
    /**
     * Centre of the rotation in board coordinates; it is only ever set from the two cell tables,
     * so it stays within 1..3 and all six neighbours exist.
     */
    int cursorColumn;
    int cursorRow;
    int level;
    /**
     * Counts down by one per applied rotation from 50 and is reset to 50 for each new level.
     */
    int movesLeft;
    /**
     * Counts target-equal cells in the check after a rotation; it reaches 25 only when every
     * entry, empty corners included, matched.
     */
    int matchedCells;
    /**
     * Index of the last level: solving it marks the game completed instead of offering the next
     * level. 15 plays through all sixteen layouts.
     */
    int levelCap;

    /**
     * Position 0..6 in whichever cell table the last direction key used.
     */
    int cursorIndex;
    /**
     * Highlighted stage 0..7 on the select screen; it becomes level when confirmed.
     */
    int menuCursor;
    int menuTop;

    /**
     * Pixel origin of board cell (0,0); drawBoard derives every ball position from it.
     */
    int boardX;
    int boardY;

    Random random;

    /**
     * Per-cell values 0..7 rerolled every seven ticks; a cell whose value is 0 shows the alternate
     * ball frame.
     */
    int[][] tileVariant;
    /**
     * Copy of the board taken when a rotation starts; update reads old values from it so the
     * cyclic writes into levelLayouts never read a cell already overwritten.
     */
    int[][] savedBoard;

    /**
     * Vertical keys walk this ordering of the seven interior cursor cells, given as {column, row}
     * pairs.
     */
    int[][] cursorCellsByColumn;
    /**
     * Horizontal keys walk this ordering of the same seven {column, row} pairs.
     */
    int[][] cursorCellsByRow;

    /**
     * Stack of overlay screens; its top entry is mirrored in subScreen, which gets each event
     * before the game and is drawn over it.
     */
    Vector screenStack;
    Screen subScreen;

    Menu menu;

    /**
     * Scratch array refilled by drawHelp for each paragraph.
     */
    String[] wrappedLines;

    /**
     * Help paragraphs with explicit line breaks; drawHelp wraps each to 165 pixels.
     */
    String[] helpText =
    {
        "Разместите фишки на\nэкране так же, как\nбудет показано внизу\nна схеме.\n",
        "2/4/6/8 - курсор;\n5/ОК - вращать;"
    };

    /**
     * Sixteen 5x5 starting boards, which also serve as the live boards: rotations write straight
     * into them. 0 marks a cell outside the hexagon, the top-right and bottom-left corners, and
     * 1..5 pick a ball colour.
     */
    int[][][] levelLayouts = 
    {
        {
            {3, 3, 4, 0, 0},
            {3, 3, 3, 3, 0},
            {3, 3, 3, 3, 3},
            {0, 3, 3, 3, 3},
            {0, 0, 3, 3, 3},
        },
        {
            {2, 2, 2, 0, 0},
            {2, 1, 2, 2, 0},
            {2, 2, 2, 2, 2},
            {0, 2, 2, 2, 2},
            {0, 0, 2, 1, 2},
        },
        {
            {5, 5, 5, 0, 0},
            {5, 5, 5, 5, 0},
            {5, 5, 5, 5, 5},
            {0, 4, 5, 5, 5},
            {0, 0, 5, 5, 4},
        },
        {
            {1, 1, 1, 0, 0},
            {1, 1, 1, 5, 0},
            {1, 1, 5, 1, 1},
            {0, 1, 1, 1, 1},
            {0, 0, 1, 1, 1},
        },
        {
            {2, 1, 1, 0, 0},
            {1, 1, 1, 3, 0},
            {1, 1, 1, 1, 3},
            {0, 1, 1, 1, 1},
            {0, 0, 1, 1, 1},
        },
        {
            {2, 2, 5, 0, 0},
            {2, 2, 2, 2, 0},
            {3, 2, 2, 2, 2},
            {0, 2, 2, 2, 3},
            {0, 0, 2, 2, 2},
        },
        {
            {3, 3, 5, 0, 0},
            {3, 3, 1, 3, 0},
            {3, 3, 3, 3, 3},
            {0, 3, 3, 3, 1},
            {0, 0, 3, 3, 3},
        },
        {
            {3, 3, 3, 0, 0},
            {5, 3, 3, 3, 0},
            {3, 5, 3, 3, 3},
            {0, 5, 3, 3, 3},
            {0, 0, 3, 3, 5},
        },
        {
            {1, 3, 3, 0, 0},
            {3, 3, 3, 3, 0},
            {3, 1, 3, 1, 3},
            {0, 3, 1, 3, 3},
            {0, 0, 3, 3, 3},
        },
        {
            {3, 2, 3, 0, 0},
            {3, 3, 2, 3, 0},
            {3, 3, 2, 3, 3},
            {0, 3, 3, 3, 3},
            {0, 0, 2, 3, 3},
        },
        {
            {2, 2, 3, 0, 0},
            {2, 2, 3, 2, 0},
            {2, 2, 3, 2, 2},
            {0, 3, 2, 2, 2},
            {0, 0, 3, 2, 2},
        },
        {
            {5, 2, 5, 0, 0},
            {5, 2, 5, 5, 0},
            {5, 2, 5, 5, 5},
            {0, 5, 5, 5, 2},
            {0, 0, 5, 2, 5},
        },
        {
            {4, 4, 3, 0, 0},
            {4, 3, 4, 4, 0},
            {4, 3, 4, 4, 4},
            {0, 3, 4, 4, 4},
            {0, 0, 3, 4, 3},
        },
        {
            {2, 1, 2, 0, 0},
            {2, 2, 1, 2, 0},
            {2, 1, 2, 2, 2},
            {0, 1, 2, 2, 2},
            {0, 0, 1, 2, 1},
        },
        {
            {4, 2, 4, 0, 0},
            {4, 2, 4, 4, 0},
            {2, 4, 4, 4, 4},
            {0, 2, 4, 4, 2},
            {0, 0, 4, 2, 4},
        },
        {
            {1, 1, 1, 0, 0},
            {3, 1, 3, 1, 0},
            {3, 1, 1, 1, 1},
            {0, 1, 3, 1, 1},
            {0, 0, 3, 3, 1},
        }
    };

    /**
     * Goal pattern for each level, with the same indexing and the same zero corners as
     * levelLayouts; a level is solved when all 25 entries equal the live board. drawBoard shows it
     * as the small preview.
     */
    int[][][] levelTargets = 
    {
        {
            {3, 3, 3, 0, 0},
            {3, 3, 3, 3, 0},
            {3, 3, 4, 3, 3},
            {0, 3, 3, 3, 3},
            {0, 0, 3, 3, 3},
        },
        {
            {2, 2, 2, 0, 0},
            {2, 2, 2, 2, 0},
            {2, 1, 2, 1, 2},
            {0, 2, 2, 2, 2},
            {0, 0, 2, 2, 2},
        },
        {
            {5, 5, 5, 0, 0},
            {5, 5, 5, 5, 0},
            {5, 4, 5, 4, 5},
            {0, 5, 5, 5, 5},
            {0, 0, 5, 5, 5},
        },
        {
            {1, 1, 1, 0, 0},
            {1, 1, 1, 1, 0},
            {1, 5, 1, 5, 1},
            {0, 1, 1, 1, 1},
            {0, 0, 1, 1, 1},
        },
        {
            {1, 1, 1, 0, 0},
            {1, 3, 3, 1, 0},
            {1, 1, 2, 1, 1},
            {0, 1, 1, 1, 1},
            {0, 0, 1, 1, 1},
        },
        {
            {2, 2, 2, 0, 0},
            {2, 3, 3, 2, 0},
            {2, 2, 5, 2, 2},
            {0, 2, 2, 2, 2},
            {0, 0, 2, 2, 2},
        },
        {
            {3, 3, 3, 0, 0},
            {3, 1, 1, 3, 0},
            {3, 3, 5, 3, 3},
            {0, 3, 3, 3, 3},
            {0, 0, 3, 3, 3},
        },
        {
            {3, 3, 3, 0, 0},
            {3, 5, 5, 3, 0},
            {3, 5, 3, 5, 3},
            {0, 3, 3, 3, 3},
            {0, 0, 3, 3, 3},
        },
        {
            {3, 3, 3, 0, 0},
            {3, 1, 1, 3, 0},
            {3, 1, 3, 1, 3},
            {0, 3, 3, 3, 3},
            {0, 0, 3, 3, 3},
        },
        {
            {3, 3, 3, 0, 0},
            {3, 2, 2, 3, 0},
            {3, 2, 3, 2, 3},
            {0, 3, 3, 3, 3},
            {0, 0, 3, 3, 3},
        },
        {
            {2, 3, 2, 0, 0},
            {2, 2, 2, 2, 0},
            {3, 2, 3, 2, 3},
            {0, 2, 2, 2, 2},
            {0, 0, 2, 3, 2},
        },
        {
            {5, 2, 5, 0, 0},
            {5, 5, 5, 5, 0},
            {2, 5, 2, 5, 2},
            {0, 5, 5, 5, 5},
            {0, 0, 5, 2, 5},
        },
        {
            {4, 4, 4, 0, 0},
            {4, 3, 3, 4, 0},
            {4, 3, 4, 3, 4},
            {0, 4, 3, 3, 4},
            {0, 0, 4, 4, 4},
        },
        {
            {2, 2, 2, 0, 0},
            {2, 1, 1, 2, 0},
            {2, 1, 2, 1, 2},
            {0, 2, 1, 1, 2},
            {0, 0, 2, 2, 2},
        },
        {
            {4, 4, 4, 0, 0},
            {4, 2, 2, 4, 0},
            {4, 2, 4, 2, 4},
            {0, 4, 2, 2, 4},
            {0, 0, 4, 4, 4},
        },
        {
            {1, 1, 1, 0, 0},
            {1, 3, 3, 1, 0},
            {1, 3, 1, 3, 1},
            {0, 1, 3, 3, 1},
            {0, 0, 1, 1, 1},
        }
    };

    /**
     * Sets up level 0 with 50 moves and cap 15, builds the cursor tables and sprites, and maps
     * both soft keys to the menu command 1025.
     */
    public GameScreen(Comb comb)
    {
        // The cursor starts at (1,1), which is the first entry of both cell tables. cursorIndex
        // starts at 0 to match.
        cursorColumn = 1;
        cursorRow = 1;

        movesLeft = 50;

        levelCap = 15;

        random = new Random();

        menuTop = 40;

        boardX = 40;
        boardY = 23;

        tileVariant = new int[5][5];
        savedBoard = new int[5][5];

        cursorCellsByColumn = new int[][]
        {
            {1, 1},
            {1, 2},
            {2, 1},
            {2, 2},
            {2, 3},
            {3, 2},
            {3, 3}
        };

        cursorCellsByRow = new int[][]
        {
            {1, 1},
            {2, 1},
            {1, 2},
            {2, 2},
            {3, 2},
            {2, 3},
            {3, 3}
        };

        screenStack = new Vector();

        // Загрузка графики, запуск музыки, назначение команд софт-клавиш.
        loadImages();
        // Music starts only if the shared sound setting is on.
        if(GameCanvas.musicOn != 0) playMusic(0);
        setLeftCommand(1025, null);
        setRightCommand(1025, null);
    }

    /**
     * Cuts each strip image into equal frames laid left to right, except the victory image, whose
     * two frames are stacked vertically.
     */
    public final void loadImages()
    {
        background = ImageLoader.load("back1");
        levelBar = ImageLoader.load("level");

        bigBalls = new SpriteSheet(ImageLoader.load("bigball"), 10);

        for(int i = 0; i < 10; i++)
        {
            bigBalls.addFrame(i * 30, 0, 30, 25);
        }

        smallBalls = new SpriteSheet(ImageLoader.load("smallball"), 5);

        for(int i = 0; i < 5; i++)
        {
            smallBalls.addFrame(i * 8, 0, 8, 8);
        }

        pointer = new SpriteSheet(ImageLoader.load("pointer"), 3);

        for(int i = 0; i < 3; i++)
        {
            pointer.addFrame(i * 43, 0, 43, 43);
        }

        numbers = new SpriteSheet(ImageLoader.load("num"), 10);

        for(int i = 0; i < 10; i++)
        {
            numbers.addFrame(i * 10, 0, 10, 14);
        }

        victoryImage = new SpriteSheet(ImageLoader.load("shengli"), 2);

        for(int i = 0; i < 2; i++)
        {
            victoryImage.addFrame(0, i * 50, 107, 50);
        }
    }

    /**
     * Track 0 is created only when no player exists and is passed -1, so an existing player is
     * kept; tracks 1 and 2 close the current player and replace it, passing 1. For example, i = 0
     * loads /snd/e0.mid. Afterwards any existing player is set to full volume and played whenever
     * sound is on.
     */
    public final void playMusic(int i)
    {
        switch(i)
        {
            case 0:
                if(GameCanvas.musicOn > 0 && GameCanvas.music == null)
                    GameCanvas.music = new MidiPlayer("/snd/e" + i + ".mid", -1);
                break;

            case 1:
            case 2:
                if(GameCanvas.musicOn > 0)
                {
                    if(GameCanvas.music != null)
                    {
                        GameCanvas.music.close();
                    }
                    GameCanvas.music = new MidiPlayer("/snd/e" + i + ".mid", 1);
                }
                break;
        }

        if(GameCanvas.musicOn > 0 && GameCanvas.music != null)
        {
            GameCanvas.music.setVolume(100);
            GameCanvas.music.play();
        }
    }

    /**
     * Returns true when the event was consumed. Type 2 carries game keys, type 4 soft keys, type 5
     * posted commands and type 1 is swallowed; any other type, or an unlisted command, returns
     * false.
     */
    public final boolean handleEvent(KeyEvent keyevent)
    {
        // Если открыто подэкранное меню, то передать ему управление.
        if(subScreen != null)
            if(subScreen.handleEvent(keyevent))
                return true;

        // Нажатие клавиши.
        if(keyevent.type == 2)
        {
            // Закрыть экран справки.
            if(showingHelp) {
                // The key that closes the help box is not passed on, so it never moves the cursor.
                showingHelp = false;
                return true;
            }

            // When a sub-screen is open and declined the key, the game itself ignores it.
            if(subScreen == null) {
                // Выбор начального уровня.
                if(!started) {
                    handleSelectKey(keyevent);
                } else {
                    // Until the level ends the keys steer and rotate; afterwards any key posts the
                    // follow-up command chosen from solved.
                    if(!ending) {
                        switch(keyevent.code) {

                            case 3: // 2
                            case 13: // вверх
                                // Up and down step through cursorCellsByColumn and left and right
                                // through cursorCellsByRow. cursorIndex is shared by both, so both
                                // orderings walk the same seven positions in a different sequence.
                                // It wraps within 0..6.
                                cursorIndex--;
                                if(cursorIndex < 0) cursorIndex = 6;
                                cursorColumn = cursorCellsByColumn[cursorIndex][0];
                                cursorRow = cursorCellsByColumn[cursorIndex][1];
                                break;

                            case 5: // 4
                            case 15: // влево
                                cursorIndex--;
                                if(cursorIndex < 0) cursorIndex = 6;
                                cursorColumn = cursorCellsByRow[cursorIndex][0];
                                cursorRow = cursorCellsByRow[cursorIndex][1];
                                break;

                            case 6: // 5
                            case 17: // центр
                                // A rotation starts only when none is pending, so presses during
                                // the animation are dropped; the first press freezes the board in
                                // savedBoard.
                                if(!moving) {
                                    // Also calls play on the current music player when sound is
                                    // on.
                                    playMusic(0);
                                    snapshotBoard();
                                }
                                break;

                            case 7: // 6
                            case 16: // вправо
                                cursorIndex++;
                                if(cursorIndex > 6) cursorIndex = 0;
                                cursorColumn = cursorCellsByRow[cursorIndex][0];
                                cursorRow = cursorCellsByRow[cursorIndex][1];
                                break;

                            case 9: // 8
                            case 14: // вниз
                                cursorIndex++;
                                if(cursorIndex > 6) cursorIndex = 0;
                                cursorColumn = cursorCellsByColumn[cursorIndex][0];
                                cursorRow = cursorCellsByColumn[cursorIndex][1];
                                break;
                        }
                    }
                    else if(solved)
                    {
                        // A solved level asks for the next one through 1033; a lost or final level
                        // posts 1029.
                        postEvent(5, 1033);
                    }
                    else
                    {
                        postEvent(5, 1029);
                    }
                }
            }

            return true;
        }
        else
        {
            // Софт-клавиши.
            if(keyevent.type == 4)
            {
                // Soft keys act only with no sub-screen open: code 18 posts leftCommand and code
                // 19 rightCommand, unless that command is -1.
                if(subScreen == null)
                {
                    if(showingHelp)
                        showingHelp = false;

                    if(keyevent.code == 18)
                    {
                        if(leftCommand != -1)
                            postEvent(5, leftCommand);
                    }
                    else if(keyevent.code == 19 && rightCommand != -1)
                    {
                        postEvent(5, rightCommand);
                    }
                }
                return true;
            } else
            {
                // Type 1 events are consumed without any action.
                if(keyevent.type == 1)
                    return true;

                // Команды.
                if(keyevent.type == 5)
                switch(keyevent.code)
                {
                    // Opens the in-game menu as a sub-screen on top of anything already stacked.
                    case 1025:
                    showMenu();
                    return true;
                    // Command 1031 is consumed without any action.
                    case 1031:
                    return true;

                    // Back from the menu (1026) and 1030 both close the top sub-screen.
                    case 1026:
                    case 1030:
                    popScreen();
                    return true;

                    case 1028:
                    // Toggles sound between 0 and 3 and relabels menu item 1 to show the new
                    // state.
                    GameCanvas.musicOn = GameCanvas.musicOn == 0 ? 3 : 0;

                    menu.setItem(1, "Звук [" + (GameCanvas.musicOn == 0 ? "нет" : "да") + "]");

                    if(GameCanvas.musicOn == 0) GameCanvas.music.stop();
                    else playMusic(0);

                    return true;

                    case 1032:
                    popScreen();
                    return true;

                    // Starts the next level: closes the top sub-screen, resets moves, end flags
                    // and match count, restores the menu soft keys and asks the canvas for a
                    // transition of type tick % 3, one of 0..2.
                    case 1033:
                    popScreen();
                    movesLeft = 50;
                    level++;
                    ending = false;
                    solved = false;
                    matchedCells = 0;
                    setLeftCommand(1025, null);
                    setRightCommand(1025, null);
                    GameCanvas.transitioning = true;
                    GameCanvas.transitionType = tick % 3;
                    GameCanvas.transitionActive = false;
                    return true;

                    // Posts command 132 after requesting garbage collection; the menu's exit item
                    // and the end of a lost or final level both lead here.
                    case 1029:
                    System.gc();
                    postEvent(5, 132);
                    return true;

                    // Command 1034 closes the top sub-screen.
                    case 1034:
                    popScreen();
                    return true;
                }
            }
        }

        return false;

    }

    /**
     * Moves the stage highlight through 0..7 with wrap-around, e.g. up from 0 goes to 7 and down
     * from 7 goes to 0. Confirming starts that stage, shows help for stage 0 and requests a
     * transition. Returns true for every key.
     */
    public final boolean handleSelectKey(KeyEvent keyevent)
    {
        switch(keyevent.code)
        {
            case 3: // вверх
            case 13:
                if(menuCursor > 0) {
                    menuCursor--;
                } else {
                    menuCursor = 7;
                }
                break;

            case 6: // центр
            case 17:
                started = true;
                // Only stages 0..7 can be chosen here, although sixteen layouts exist; higher
                // levels are reached through command 1033.
                level = menuCursor;

                if(level == 0) showingHelp = true;

                GameCanvas.transitioning = true;
                GameCanvas.transitionType = tick % 3;
                GameCanvas.transitionActive = false;
                break;

            case 9: // вниз
            case 14:
                if(menuCursor > 6) {
                    menuCursor = 0;
                } else {
                    menuCursor++;
                }
                break;
        }

        return true;
    }

    /**
     * Advances tick, then in order applies a pending rotation and checks for a full match, rerolls
     * tile variants, and decides whether the level has ended. A mismatch after a rotation returns
     * early, so on that tick the later steps are skipped.
     */
    public final void update()
    {
        tick++;

        // Because snapshotBoard zeroes tick, the cycle lands on the third update after the press;
        // until then drawBoard keeps drawing the offset positions.
        if(tick == 3 && moving)
        {
            int j;
            int k;
            moving = false;

            // Поворот шести фишек вокруг курсора.
            for(int i = 0; i < cursorCellsByColumn.length; i++)
            {
                // Only cursor positions listed in cursorCellsByColumn rotate. Both cell tables
                // hold the same seven (column,row) pairs, all interior cells, so every neighbour
                // index stays within 0..4.
                if(cursorColumn != cursorCellsByColumn[i][0] || cursorRow != cursorCellsByColumn[i][1]) continue;

                // Each ball on the ring moves one step: (r+1,c+1) to (r,c+1) to (r-1,c) to
                // (r-1,c-1) to (r,c-1) to (r+1,c) and back to (r+1,c+1), while the centre stays.
                // For example, with the cursor at column 2, row 2, the ball at row 3, column 3
                // moves to row 2, column 3.
                levelLayouts[level][cursorRow][cursorColumn + 1] = savedBoard[cursorRow + 1][cursorColumn + 1];
                levelLayouts[level][cursorRow - 1][cursorColumn] = savedBoard[cursorRow][cursorColumn + 1];
                levelLayouts[level][cursorRow - 1][cursorColumn - 1] = savedBoard[cursorRow - 1][cursorColumn];
                levelLayouts[level][cursorRow][cursorColumn - 1] = savedBoard[cursorRow - 1][cursorColumn - 1];
                levelLayouts[level][cursorRow + 1][cursorColumn] = savedBoard[cursorRow][cursorColumn - 1];
                levelLayouts[level][cursorRow + 1][cursorColumn + 1] = savedBoard[cursorRow + 1][cursorColumn];
                // The seven table pairs are distinct and the cursor always holds one of them, so
                // exactly one entry matches and a rotation costs one move.
                movesLeft--;
            }

            // Compares all 25 cells; the first mismatch zeroes matchedCells and returns, otherwise
            // the count ends at 25.
            for(j = 0; j < levelLayouts[level].length; j++) {
                for(k = 0; k < levelLayouts[level][j].length; k++) {
                    if(levelLayouts[level][j][k] != levelTargets[level][j][k]) {
                        matchedCells = 0;
                        return;
                    }
                    matchedCells++;
                }
            }
        }

        // At tick 2, 9, 16 and so on each cell gets a new variant; nextInt() % 8 lies in -7..7, so
        // Math.abs maps it to 0..7.
        if(tick % 7 == 2)
        {
            for(int row = 0; row < 5; row++) {
                for(int column = 0; column < 5; column++) {
                    tileVariant[row][column] = Math.abs(random.nextInt() % 8);
                }
            }
        }

        if(!ending)
        {
            // Failure needs both no moves left and no match, so a match made with the last move
            // still wins: movesLeft 0 with matchedCells 25 takes the success branch.
            if(movesLeft > 0 || matchedCells == 25)
            {
                // Reaching 25 matches on a level other than levelCap sets solved = true, which
                // leads to the "next level" command 1033, while completed marks the final level.
                if(matchedCells == 25)
                {
                    if(level != levelCap)
                    {
                        // tick is zeroed because draw shows the result only when tick > 0, which
                        // delays the overlay until a further update.
                        tick = 0;
                        solved = true;
                        ending = true;
                        setLeftCommand(1033, null);
                        setRightCommand(1033, null);
                        return;
                    } else
                    {
                        tick = 0;
                        ending = true;
                        completed = true;
                        setLeftCommand(1029, null);
                        setRightCommand(1029, null);
                        return;
                    }
                }
            } else
            {
                // Lost level: both soft keys and any key lead to command 1029.
                tick = 0;
                ending = true;
                solved = false;
                setLeftCommand(1029, null);
                setRightCommand(1029, null);
                return;
            }
        }
    }

    /**
     * Draws either the stage list, the help box, or the HUD and board with the end overlay, then
     * paints any sub-screen on top.
     */
    public final void draw(Graphics g)
    {
        if(!started)
        {
            drawStageSelect(g);
        } else
        if(level == 0 && showingHelp)
        {
            drawHelp(g);
        } else
        {
            drawHud(g);
            drawBoard(g);
            if(ending && tick > 0)
            {
                drawResult(g);
            }
        }

        if(subScreen != null)
        {
            subScreen.draw(g);
        } else
        {
            update();
        }
    }

    /**
     * Draws a framed panel centred horizontally, a highlight behind the chosen stage whose border
     * alternates black and white every three ticks, and the eight stage labels.
     */
    public final void drawStageSelect(Graphics g)
    {
        g.drawImage(background, 0, 0, 20);
        g.setColor(10066329);
        g.fillRect(screenWidth / 2 - 40, 0, 80, 220);
        g.setColor(3029063);
        g.drawRect(screenWidth / 2 - 40, 0, 80, 220);
        g.drawRect(screenWidth / 2 - 39, 1, 78, 218);
        g.setColor(6582931);
        for(int i = 0; i < 5; i++)
        {
            g.drawRect((screenWidth / 2 - 38) + i, 2 + i, 76 - 2 * i, 216 - 2 * i);
        }

        if((tick / 3) % 2 == 0) g.setColor(0);
        else g.setColor(0xffffff);


        // The highlight steps 24 pixels per entry while labels step lineHeight + 4, so the two
        // line up when lineHeight is 20.
        g.drawRoundRect(screenWidth / 2 - 30, (menuTop - 2) + menuCursor * 24, 60, 20, 10, 10);
        g.setColor(-2006608095);

        g.fillRoundRect(screenWidth / 2 - 30, (menuTop - 2) + menuCursor * 24, 60, 20, 10, 10);
        g.setColor(0);
        g.drawString("1 этап", screenWidth / 2 - 28, menuTop, 20);
        g.drawString(" 2 этап", screenWidth / 2 - 28, menuTop + (lineHeight + 4), 20);
        g.drawString(" 3 этап", screenWidth / 2 - 28, menuTop + 2 * (lineHeight + 4), 20);
        g.drawString(" 4 этап", screenWidth / 2 - 28, menuTop + 3 * (lineHeight + 4), 20);
        g.drawString(" 5 этап", screenWidth / 2 - 28, menuTop + 4 * (lineHeight + 4), 20);
        g.drawString(" 6 этап", screenWidth / 2 - 28, menuTop + 5 * (lineHeight + 4), 20);
        g.drawString(" 7 этап", screenWidth / 2 - 28, menuTop + 6 * (lineHeight + 4), 20);
        g.drawString(" 8 этап", screenWidth / 2 - 28, menuTop + 7 * (lineHeight + 4), 20);
    }

    /**
     * Shows moves left and the 1-based level number as two digit sprites each; e.g. movesLeft 7
     * gives 0 and 7, and level 9 shows 1 and 0.
     */
    public final void drawHud(Graphics g)
    {
        g.drawImage(background, 0, 0, 20);
        g.drawImage(levelBar, 0, screenHeight - 60 + 12, 20);

        TextRenderer.setFont(numbers, 0, 0);
        TextRenderer.drawString(g, "" + movesLeft / 10, 60, screenHeight - 48 + 20, Graphics.LEFT);
        TextRenderer.drawString(g, "" + movesLeft % 10, 74, screenHeight - 48 + 20, Graphics.LEFT);
        TextRenderer.drawString(g, "" + (level + 1) / 10, 36, screenHeight - 60 + 12, Graphics.LEFT);
        TextRenderer.drawString(g, "" + (level + 1) % 10, 50, screenHeight - 60 + 12, Graphics.LEFT);
    }

    /**
     * Cell (row i, column k) is drawn at x = boardX + 30k - 15i, y = boardY + 25i, so each row
     * sits half a ball left of the one above; e.g. row 2, column 2 lands at (70, 73). Empty cells
     * are skipped, and tileVariant 0 selects frame value - 1 + 5 instead of value - 1.
     */
    public final void drawBoard(Graphics g)
    {
        for(int i = 0; i < levelLayouts[level].length; i++)
        {
            for(int k = 0; k < levelLayouts[level][i].length; k++)
            {
                if(levelLayouts[level][i][k] != 0)
                    if(tileVariant[i][k] != 0)
                    {
                        // While a rotation is pending, each of the six ring balls is shifted
                        // partway toward the cell it will move into; the centre and all other
                        // cells keep the plain position.
                        if(i == cursorRow && k == cursorColumn + 1 && moving)
                        {
                            bigBalls.drawFrame(g, levelLayouts[level][i][k] - 1, (boardX + k * 30 - i * 15) - 6, (boardY + i * 25) - 17);
                        } else
                        if(i == cursorRow - 1 && k == cursorColumn && moving)
                        {
                            bigBalls.drawFrame(g, levelLayouts[level][i][k] - 1, (boardX + k * 30 - i * 15) - 17, (boardY + i * 25) - 6);
                        } else
                        if(i == cursorRow - 1 && k == cursorColumn - 1 && moving)
                        {
                            bigBalls.drawFrame(g, levelLayouts[level][i][k] - 1, (boardX + k * 30 - i * 15) - 15, boardY + i * 25 + 12);
                        } else
                        if(i == cursorRow && k == cursorColumn - 1 && moving)
                        {
                            bigBalls.drawFrame(g, levelLayouts[level][i][k] - 1, boardX + k * 30 - i * 15 + 6, boardY + i * 25 + 15);
                        } else
                        if(i == cursorRow + 1 && k == cursorColumn && moving)
                        {
                            bigBalls.drawFrame(g, levelLayouts[level][i][k] - 1, boardX + k * 30 - i * 15 + 18, boardY + i * 25 + 4);
                        } else
                        if(i == cursorRow + 1 && k == cursorColumn + 1 && moving)
                        {
                            bigBalls.drawFrame(g, levelLayouts[level][i][k] - 1, boardX + k * 30 - i * 15 + 13, boardY + i * 25 - 12);
                        } else
                        {
                            bigBalls.drawFrame(g, levelLayouts[level][i][k] - 1, boardX + k * 30 - i * 15, boardY + i * 25);
                        }
                    } else
                    if(i == cursorRow && k == cursorColumn + 1 && moving)
                    {
                        // Same six offsets as above, using the alternate frame range 5..9.
                        bigBalls.drawFrame(g, (levelLayouts[level][i][k] - 1) + 5, (boardX + k * 30 - i * 15) - 6, (boardY + i * 25) - 17);
                    } else
                    if(i == cursorRow - 1 && k == cursorColumn && moving)
                    {
                        bigBalls.drawFrame(g, (levelLayouts[level][i][k] - 1) + 5, (boardX + k * 30 - i * 15) - 17, (boardY + i * 25) - 6);
                    } else
                    if(i == cursorRow - 1 && k == cursorColumn - 1 && moving)
                    {
                        bigBalls.drawFrame(g, (levelLayouts[level][i][k] - 1) + 5, (boardX + k * 30 - i * 15) - 15, boardY + i * 25 + 12);
                    } else
                    if(i == cursorRow && k == cursorColumn - 1 && moving)
                    {
                        bigBalls.drawFrame(g, (levelLayouts[level][i][k] - 1) + 5, boardX + k * 30 - i * 15 + 6, boardY + i * 25 + 15);
                    } else
                    if(i == cursorRow + 1 && k == cursorColumn && moving)
                    {
                        bigBalls.drawFrame(g, (levelLayouts[level][i][k] - 1) + 5, boardX + k * 30 - i * 15 + 18, boardY + i * 25 + 4);
                    } else
                    if(i == cursorRow + 1 && k == cursorColumn + 1 && moving)
                    {
                        bigBalls.drawFrame(g, (levelLayouts[level][i][k] - 1) + 5, boardX + k * 30 - i * 15 + 13, boardY + i * 25 - 12);
                    } else
                    {
                        bigBalls.drawFrame(g, (levelLayouts[level][i][k] - 1) + 5, boardX + k * 30 - i * 15, boardY + i * 25);
                    }

                // The target preview uses the same half-row shift at 8-pixel scale, starting from
                // (132, 172).
                if(levelTargets[level][i][k] != 0)
                {
                    smallBalls.drawFrame(g, levelTargets[level][i][k] - 1, 132 + k * 8 - i * 4, 172 + i * 8);
                }
            }
        }

        // The pointer cycles its three frames and follows the cursor cell with the same row shift
        // as the balls.
        pointer.drawFrame(g, tick % 3, (boardX - 4) + cursorColumn * 30 - cursorRow * 15, (boardY - 9) + cursorRow * 25);
    }

    /**
     * Skipped while the canvas is paused; the chosen victory frame is drawn near the centre with
     * the same OK prompt below it in every case.
     */
    public final void drawResult(Graphics g)
    {
        if(GameCanvas.paused)
        {
            return;
        }

        g.setColor(0);
        if(completed)
        {
            victoryImage.drawFrame(g, 0, screenWidth / 2 - 55, screenHeight / 2 - 40);
            g.drawString("         НАЖМИТЕ ОК", screenWidth / 2 - 48, screenHeight / 2 + 60, 20);
        } else
        if(solved)
        {
            victoryImage.drawFrame(g, 0, screenWidth / 2 - 55, screenHeight / 2 - 40);
            g.drawString("         НАЖМИТЕ ОК", screenWidth / 2 - 48, screenHeight / 2 + 60, 20);
        } else
        {
            victoryImage.drawFrame(g, 1, screenWidth / 2 - 55, screenHeight / 2 - 40);
            g.drawString("         НАЖМИТЕ ОК", screenWidth / 2 - 48, screenHeight / 2 + 60, 20);
        }
    }

    /**
     * Draws a bordered 160x200 box centred vertically, then the title and both help paragraphs
     * wrapped to 165 pixels, the first starting on text row 2 and the second on row 6.
     */
    public final void drawHelp(Graphics g)
    {
        System.out.println("textw=" + textWidth);

        g.setColor(10066329);
        g.fillRect(8, screenHeight/2 - (100), (160), (200));
        g.setColor(3029063);

        g.drawRect(8, screenHeight/2 - (100), (160), (200));
        g.drawRect(8 +1, screenHeight/2 - (100) +1, (160) -2, (200) -2);

        g.setColor(6582931);
        for(int i = 0; i < 5; i++)
            g.drawRect(10 + i, screenHeight/2 - ((100) -2) + i, (160) -4 - 2 * i, (200) -4 - 2 * i);

        g.setClip(10, screenHeight/2 - ((100) -2), (160) -4, (200) -4);
        g.drawString("-=Справка=-", screenWidth/2 - 18, 20, 20);
        g.drawString("ПРАВИЛА", screenWidth/2 - 14, 20+lineHeight, 20);
        g.drawString(" ", screenWidth/2 - 14, 20+5*lineHeight, 20);

        // The loop runs once per paragraph, overwriting wrappedLines on each pass.
        for(int state = 0; state < 2; state++)
        {
            if(state == 0)
            {
                wrappedLines = TextWrapper.wrap(helpText[state], 165);
                for(int j = 0; j < wrappedLines.length; j++)
                {
                    g.drawString(wrappedLines[j], 8 + 10, 20+2*lineHeight + j * lineHeight, 20);
                }

            } else
            {
                wrappedLines = TextWrapper.wrap(helpText[1], 165);
                for(int k = 0; k < wrappedLines.length; k++)
                {
                    g.drawString(wrappedLines[k], 8 + 10, 20+6*lineHeight + k * lineHeight, 20);
                }

            }
        }
    }

    /**
     * Starts a rotation: copies the live board, marks the rotation pending and zeroes tick so
     * update applies it three ticks later.
     */
    public final void snapshotBoard()
    {
        for(int i = 0; i < levelLayouts[level].length; i++)
        {
            for(int k = 0; k < levelLayouts[level][i].length; k++)
            {
                savedBoard[i][k] = levelLayouts[level][i][k];
            }
        }

        moving = true;
        tick = 0;
    }

    /**
     * Mode 0 starts from level 0 and plays through level 15; mode 1 starts a random level 0..15
     * and makes it the last by setting levelCap to it. Other values change nothing, and fields
     * such as movesLeft are left as they are.
     */
    public final void resetLevel(int i)
    {
        switch(i)
        {
            default:
                break;
            case 0:
                level = 0;
                levelCap = 15;
                break;

            case 1:
                started = true;
                level = Math.abs(random.nextInt() % 16);
                levelCap = level;
                break;
        }
    }

    public final void onExit()
    {
    }

    /**
     * Makes screen the top of the stack and the active sub-screen, which now gets events first.
     */
    public final void pushScreen(Screen screen)
    {
        screenStack.addElement(screen);
        subScreen = screen;
    }

    public final void popScreen()
    {
        // Popping onto an empty stack does nothing. Otherwise the top screen gets onExit, and the
        // new top becomes the active sub-screen, or null when the stack is empty.
        if(screenStack.size() > 0)
        {
            subScreen.onExit();
            screenStack.removeElementAt(screenStack.size() - 1);
            if(screenStack.size() > 0) subScreen = (Screen)screenStack.elementAt(screenStack.size() - 1);
            else subScreen = null;
        }
        // Garbage collection is requested on every call, even when nothing was popped.
        System.gc();
    }

    /**
     * Builds a fresh menu on each call with Back (1026), Sound (1028) labelled with the current
     * setting, and Exit (1029), maps its right soft key to 1026 and pushes it.
     */
    public final void showMenu()
    {
        menu = new Menu();
        menu.setRightCommand(1026, null);
        menu.addItem(1026, "Назад");
        menu.addItem(1028, "Звук [" + (GameCanvas.musicOn == 0 ? "нет" : "да") + "]");
        menu.addItem(1029, "Выйти");

        pushScreen(menu);
    }

}
