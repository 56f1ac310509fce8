import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game: its state, resources, board and play. Each frame it draws {@code screen.state} with its GameScreen
 * method, then acts on the last key for that state.
 */
public class GameBoard extends BaseCanvas implements GameConfig {

    public static Sprite[] menuBars;
    public static Sprite[] highlights;
    public static Sprite[] leftArrows;
    public static Sprite[] rightArrows;
    public static Sprite[] menuBubbles;
    public static Sprite[] keyFrames;
    public static Sprite[] tallyBars;
    public static Sprite[] trophySprites;
    public static Sprite[] trophyHighlights;
    public static Sprite[] introActors;
    public static Sprite[] sceneLayers;
    public static Sprite[] ambientSprites;
    public static Sprite[] sceneSprites;
    public static Sprite[] moverSprites;
    public static Sprite boardFrame;
    public static Sprite bubble;

    /** Where the main menu's items lead: play, options, information, language, credits, exit. */
    private static final int[] MENU_STATES = { 44, 4, 26, 0, 6, 47 };

    /** Where the shot starts, its speed, and the leftmost and rightmost centre of a piece. */
    private static final int SHOOT_X = 120;
    private static final int SHOOT_Y = 330;
    private static final int SPEED = 12;
    private static final int LEFT_WALL = 51;
    private static final int RIGHT_WALL = 194;

    /** Neighbours (row, column steps) of a cell on an even row and on an odd (shifted right) row. */
    private static final int[][] EVEN_NEIGHBOURS = { { 0, -1 }, { 0, 1 }, { -1, -1 }, { -1, 0 }, { 1, -1 }, { 1, 0 } };
    private static final int[][] ODD_NEIGHBOURS = { { 0, -1 }, { 0, 1 }, { -1, 0 }, { -1, 1 }, { 1, 0 }, { 1, 1 } };

    /** Where the play menu's rows lead: continue, select game, delete game, back. */
    private static final int[] PLAY_STATES = { 24, 29, 30, 1 };

    public GameMIDlet midlet;

    /** The state the game left when the host hid it. */
    private int hiddenState;
    private String nextLanguage;
    /** The state that asked for a confirmation, and the slot to delete. */
    private int confirmState;
    private int chosenSlot;

    /** Play: the aim in degrees off straight up, the shot in flight, the effects' places, a trophy won. */
    private int aim;
    private boolean flying;
    private double shotX;
    private double shotY;
    private double shotDX;
    private double shotDY;
    private int shotColour;
    private Sprite aimSprite;
    private int effectNext;
    /**
     * Indexed by effectNext, which wraps at the length of cells[1]; that length must not exceed
     * 201.
     */
    private int[][] effectAt = new int[201][2];
    private boolean trophy;

    public String language = "en";
    public String[] stringTable;
    /** Codes of the languages shipped, {@code languageCount} of them. */
    public String[] shippedLanguages;
    public int languageCount;

    public Image[] images = new Image[3];
    public int[] fontWidths = new int[3];
    public int[] fontHeights = new int[3];
    public Font font;
    public Font smallFont;
    public Settings systemText;
    public int textColor;

    public Animator background;
    public Animator menuSheet;
    public Animator trophySheet;
    public Animator ambientSheet;
    /** Soft-key labels. */
    public Animator[] softKeyLabels;
    public Image loadingImage;
    public Image hudPanel;

    public Sprite[][] cells;
    public Sprite[] sprites;
    /** Slot pool of moving sprites: type (0 free, 5 introSprites, 6 menuBubbles), speed, x, y, dx, dy, sprite. */
    public int[][] slotPool;

    /** Main menu carousel sprites shown: highlight, left arrow, right arrow. */
    public int highlight;
    public int leftArrow;
    public int rightArrow;

    public int[][] trophyAreas = { { 3, 80 }, { 85, 99 }, { 170, 80 }, { 40, 197 }, { 138, 197 } };

    public byte mode;
    public int level;
    public int puzzleStage;
    public int chestCount;
    /** Per puzzle stage: unused, done, medal (2 gold, 1 silver, 0 bronze). */
    public int[][] puzzleResults = new int[15][3];
    public int stageUnused = 0;
    public int stageSolved = 1;
    public int stageMedal = 2;

    public int[][] grid = new int[11][7];
    public int currentPiece;
    public int nextPiece;
    public int colorOffset;
    public int piecesDealt;
    public int playCount;
    public int matchCount;
    public int resultType;
    public int puzzlePlayed;
    public int adventurePlayed;
    /** Keys of the level: their count and cells (row * 7 + col). */
    public int keyCount;
    public int[] keyCells;
    public int markerX = 150;
    public int markerY = 200;

    public boolean soundOn = true;
    public boolean vibrationOn = true;

    public String demoUrl;
    public String demoMessage;

    private Random random = new Random();
    private Player player;
    private Graphics gfx;

    public GameBoard(GameMIDlet midlet) {
        this.midlet = midlet;
        screen = new GameScreen(this);
        screen.slotX = new int[11][7];
        screen.slotY = new int[11][7];
        screen.arrowSheet = MemoryAccess.createAnimator(6144);
        background = MemoryAccess.createAnimator(0);
        menuSheet = MemoryAccess.createAnimator(2048);
        trophySheet = MemoryAccess.createAnimator(4096);
        trophySheet.setStates(MemoryAccess.loadStates(4097));
        Animator ui = MemoryAccess.createAnimator(1024);
        ui.setStates(MemoryAccess.loadStates(1025));
        menuBars = sprites(ui, 2, 8);
        // The second bar plays animation 9, the others 8.
        menuBars[1].setAnimation(9);
        highlights = sprites(ui, 1, 7);
        leftArrows = sprites(ui, 1, 10);
        rightArrows = sprites(ui, 1, 11);
        menuBubbles = sprites(ui, 6, 0);
        keyFrames = sprites(ui, 2, 18);
        tallyBars = sprites(ui, 5, 16);
        trophySprites = sprites(ui, 1, 5);
        trophyHighlights = sprites(trophySheet, 5, 0);
        softKeyLabels = new Animator[4];
        for (int i = 0; i < 4; i++) {
            softKeyLabels[i] = MemoryAccess.createAnimator((30 + i) << 10);
        }
        loadingImage = MemoryAccess.loadImage(7170);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        font = smallFont;

        // Only the first languageCount entries are set. A language shows only when its text file
        // can be opened; the stream just tests that it exists.
        shippedLanguages = new String[LANGUAGES.length];
        for (int i = 0; i < LANGUAGES.length; i++) {
            InputStream in = getClass().getResourceAsStream("/lang_" + LANGUAGES[i] + ".txt");
            if (in != null) {
                shippedLanguages[languageCount++] = LANGUAGES[i];
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        // Reads every slot so that all three names show in the slot menus.
        for (int i = 0; i < 3; i++) {
            loadSlot(i);
        }
    }

    private static Sprite[] sprites(Animator a, int n, int frame) {
        Sprite[] s = new Sprite[n];
        for (int i = 0; i < n; i++) {
            s[i] = new Sprite();
            s[i].setAnimator(a);
            s[i].setAnimation(frame);
        }
        return s;
    }

    protected void paint(Graphics g) {
        // Kept for moveSlots, which paints without a Graphics argument.
        gfx = g;
        // Drawing comes before acting, so a key is handled after the frame showing its state and a
        // new state shows from the next frame. In the name states draw also sets nameEntered,
        // which act reads.
        draw(g);
        act();
        // The labels are drawn last, over the state, and from the soft keys the act step left.
        if (screen.leftSoftKey != -1) {
            softKeyLabels[screen.leftSoftKey].draw(g, 0, 7, 366, 0);
        }
        if (screen.rightSoftKey != -1) {
            softKeyLabels[screen.rightSoftKey].draw(g, 0, 207, 366, 0);
        }
    }

    /** Draws the state with the GameScreen method that belongs to it. */
    private void draw(Graphics g) {
        GameScreen s = screen;
        // The name is brought up to date before it is drawn and tested.
        if (s.state == 21 || s.state == 31) {
            s.updateName();
            s.nameEntered = named();
        }
        switch (s.state) {
            case 0: s.drawLangSelect(g); break;
            case 1: s.drawMainMenu(g); break;
            case 2: s.drawWorldMenu(g); break;
            case 4: s.drawOptionsMenu(g); break;
            case 5: s.drawHelpScreen(g); break;
            case 6: s.drawCreditsScreen(g); break;
            case 7: s.drawConfirmScreen(g); break;
            case 8: s.drawLevelLoader(g); break;
            case 9:
            case 18: drawPlay(g); break;
            case 10: s.drawArcadeOver(g); break;
            case 11: s.drawIntro(g); break;
            case 12: s.drawTally(g); break;
            case 13: s.drawDemoScreen(g); break;
            case 14: s.drawPauseMenu(g); break;
            case 15: s.drawInterrupted(g); break;
            case 16: s.drawIntroLoader(g); break;
            case 17: s.drawLevelIntro(g); break;
            case 20: s.drawLoading(g); break;
            case 21: s.drawEmptySlotName(g); break;
            case 22: s.drawTrophyRoom(g); break;
            case 23: s.drawPuzzleMenu(g); break;
            case 24: s.drawModeMenu(g); break;
            case 25: s.drawUsedSlotMenu(g); break;
            case 26: s.drawInfoMenu(g); break;
            case 29: s.drawSlotMenu(g); break;
            case 30: s.drawDeleteMenu(g); break;
            case 31: s.drawNameEntry(g); break;
            case 32: s.drawHelpPanel(g); break;
            case 33: s.drawTrophyScreen(g); break;
            case 34: s.drawNoticeScreen(g); break;
            case 36: s.drawUnlockScreen(g); break;
            case 37: s.drawLockedScreen(g); break;
            case 38: s.drawExitCredits(g); break;
            case 40: s.drawLostScreen(g); break;
            case 43: s.drawAboutScreen(g); break;
            case 44: s.drawPlayMenu(g); break;
            case 45: s.drawEmpty(g); break;
            case 47: s.drawQuitScreen(g); break;
            default: break;
        }
    }

    /** Acts on the last key for the state. */
    private void act() {
        GameScreen s = screen;
        int key = lastKey;
        if (s.state == 21 || s.state == 31) {
            if ((key == FIRE || key == 27) && s.nameEntered) {
                s.storeName(s.currentSlot);
                s.resetProgress();
                go(34);
            } else if (key == 29 && s.state == 21) {
                go(29);
            }
            // The name states keep lastKey, so a held key repeats through tickFrame.
            return;
        }
        // Every other state takes the key once.
        lastKey = -1;
        int row;
        switch (s.state) {
            case 1:
                if (key == LEFT) {
                    s.selectedIndex = s.prevIndex(5);
                } else if (key == RIGHT) {
                    s.selectedIndex = s.nextIndex(5);
                } else if (key == FIRE || key == 27) {
                    go(MENU_STATES[s.selectedIndex]);
                }
                break;
            case 4:
                if (row(key, 0) == 0) {
                    soundOn = !soundOn;
                } else if (key == 29) {
                    go(1);
                }
                break;
            case 26:
                row = row(key, 1);
                if (row >= 0) {
                    go(row == 0 ? 43 : 5);
                } else if (key == 29) {
                    go(1);
                }
                break;
            case 5:
            case 6:
            case 43:
                if (key == UP) {
                    s.selectedIndex--;
                } else if (key == DOWN) {
                    s.selectedIndex++;
                } else if (key == 29) {
                    go(s.state == 6 ? 1 : 26);
                }
                break;
            case 0:
                // One row per shipped language.
                row = row(key, languageCount - 1);
                if (row >= 0) {
                    nextLanguage = shippedLanguages[row];
                    go(20);
                } else if (key == 29) {
                    go(1);
                }
                break;
            case 20:
                // State 20 does all its loading on its first frame, then leaves. A missing font
                // image keeps the earlier one.
                loadText(nextLanguage);
                for (int i = 0; i < 3; i++) {
                    try {
                        images[i] = Image.createImage("/gamefont" + i + "__" + nextLanguage + ".png");
                    } catch (Exception e) {
                    }
                }
                go(1);
                break;
            case 47:
                if (key == FIRE || key == 27) {
                    go(38);
                } else if (key == 29) {
                    go(1);
                }
                break;
            case 38:
                if (key != -1) {
                    go(45);
                }
                break;
            case 45:
                running = false;
                midlet.exit();
                break;
            case 44:
                // Four rows with a saved game, three without.
                row = row(key, s.gameSaved ? 3 : 2);
                if (row >= 0) {
                    go(PLAY_STATES[s.gameSaved ? row : row + 1]);
                    s.showHint = true;
                } else if (key == 29) {
                    go(1);
                }
                break;
            case 29:
                row = row(key, 2);
                if (row >= 0) {
                    s.currentSlot = row;
                    s.resetName();
                    // An empty slot goes to naming (21), a used one to its menu (25).
                    go(s.nameSlots[row].equals(s.emptyMark) ? 21 : 25);
                } else if (key == 29) {
                    go(44);
                }
                break;
            case 25:
                row = row(key, 1);
                if (row == 0) {
                    go(31);
                } else if (row == 1) {
                    loadSlot(s.currentSlot);
                    go(24);
                } else if (key == 29) {
                    go(29);
                }
                break;
            case 24:
                // Row values are fixed at 16..19 whatever is shown: with first 17 the rows 0..2
                // stand for 17..19. Row 16 shows only when trophies are open and the menu is not
                // reduced.
                int first = s.trophiesOpen && !s.menuReduced ? 16 : 17;
                row = row(key, 19 - first);
                row = row < 0 ? row : first + row;
                s.scoreTotal = 0;
                if (row == 16) {
                    go(22);
                } else if (row == 17) {
                    go(2);
                } else if (row == 18) {
                    go(23);
                } else if (row == 19 && demoUrl != null) {
                    go(13);
                } else if (row == 19) {
                    mode = 2;
                    s.arcadeLevel = 1;
                    startLevel();
                } else if (key == 29) {
                    go(44);
                }
                break;
            case 2:
                row = row(key, 4);
                // World n needs n * 5 levels done, so world 0 is always open.
                if (row >= 0 && s.levelsDone >= row * 5) {
                    mode = 0;
                    // Choosing the current level's world keeps the level: at level 7, row 1 keeps
                    // 7 and row 0 sets 0.
                    if (level / 5 != row) {
                        level = row * 5;
                    }
                    startLevel();
                } else if (row >= 0) {
                    go(37);
                } else if (key == 29) {
                    go(24);
                }
                break;
            case 37:
                if (key != -1) {
                    go(2);
                }
                break;
            case 23:
                // Without chests no row can be chosen; only back works.
                row = chestCount > 0 ? row(key, chestCount - 1) : -1;
                // Keeps the selection inside a window of ten rows: selection 12 scrolls by 3.
                s.scrollOffset = Math.max(0, s.selectedIndex - 9);
                if (row >= 0) {
                    mode = 1;
                    puzzleStage = row;
                    startLevel();
                } else if (key == 29) {
                    go(24);
                }
                break;
            case 22:
                if (key == 29) {
                    go(24);
                    break;
                } else if (key == LEFT) {
                    s.trophyShown = s.prevWrap(s.lastTrophy, s.trophyShown);
                } else if (key == RIGHT) {
                    s.trophyShown = s.nextWrap(s.lastTrophy, s.trophyShown);
                } else if (key >= 100) {
                    s.trophyShown = key - 100;
                } else {
                    break;
                }
                // Reached only when the trophy shown changed.
                trophyHighlights[s.trophyShown].setAnimation(s.trophyShown);
                break;
            case 17:
                intro(key);
                break;
            case 9:
                if (key == 29) {
                    go(14);
                } else if (key == 27) {
                    go(32);
                } else if (flying) {
                    fly();
                } else if (key == FIRE) {
                    shoot();
                } else if (s.isLeftHeld()) {
                    // Three degrees a frame while held, within 75 either side.
                    aim = Math.max(aim - 3, -75);
                } else if (s.isRightHeld()) {
                    aim = Math.min(aim + 3, 75);
                }
                break;
            case 32:
                if (key != -1) {
                    go(9);
                }
                break;
            case 14:
                row = row(key, 3);
                if (row == 0) {
                    go(9);
                } else if (row == 1) {
                    soundOn = !soundOn;
                } else if (row == 2) {
                    vibrationOn = !vibrationOn;
                } else if (row == 3) {
                    confirm(14);
                }
                break;
            case 18:
                // The bonus stays on screen until GameScreen has counted the score.
                if (s.scoreCounted) {
                    go(12);
                }
                break;
            case 12:
                if (key == FIRE || key == 27) {
                    if (mode == 0) {
                        // The level moves on before the save, so the slot resumes at the next
                        // level.
                        level++;
                    }
                    s.loadOrSave((byte) 0, SAVE_SLOTS[s.currentSlot]);
                    if (s.unlockFlag) {
                        go(36);
                    } else {
                        afterUnlock();
                    }
                }
                break;
            case 36:
                if (key == FIRE || key == 27) {
                    afterUnlock();
                }
                break;
            case 33:
                if (key == FIRE || key == 27) {
                    trophy = false;
                    go(22);
                }
                break;
            case 13:
            case 40:
            case 10:
                if (key != -1) {
                    go(24);
                }
                break;
            case 34:
                if (key == FIRE || key == 27) {
                    go(24);
                }
                break;
            case 30:
                row = row(key, 2);
                if (row >= 0 && !s.nameSlots[row].equals(s.emptyMark)) {
                    chosenSlot = row;
                    confirm(30);
                } else if (key == 29) {
                    go(44);
                }
                break;
            case 7:
                if (key == 29) {
                    go(confirmState);
                } else if ((key == FIRE || key == 27) && confirmState == 30) {
                    s.nameSlots[chosenSlot] = s.emptyMark;
                    writeRecord(SAVE_SLOTS[chosenSlot], null);
                    // Deleting the current slot leaves no saved game to continue; other slots keep
                    // the flag.
                    s.gameSaved &= chosenSlot != s.currentSlot;
                    go(30);
                } else if (key == FIRE || key == 27) {
                    go(24);
                }
                break;
            case 15:
                if (key != -1) {
                    // Back to the hidden state without go, so its selection is kept.
                    s.state = hiddenState;
                    s.runState();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts the level of the mode: through its intro where it has one (16, then 17), else straight to its loading
     * (8), with the level's counters at zero.
     */
    public void startLevel() {
        releaseResources();
        screen.ballSheet = null;
        screen.sceneSheet = null;
        screen.introTimer = 0;
        screen.frameCounter = 0;
        screen.nextBubble = 0;
        screen.nextIntroBubble = 0;
        screen.introStep = 0;
        screen.score = 0;
        screen.targetScore = 0;
        screen.levelScore = 0;
        screen.combo = 0;
        screen.bonusMultiplier = 0;
        screen.hours = 0;
        screen.minutes = 0;
        screen.seconds = 0;
        screen.ticks = 0;
        screen.unlockFlag = false;
        piecesDealt = 0;
        // Adventure levels that open with a story intro.
        boolean story = level == 0 || level == 1 || level == 5 || level == 8 || level == 12 || level == 14 || level == 18;
        // Only story levels, the first puzzle stage and the first arcade level play an intro.
        go(mode == 0 && story || mode == 1 && puzzleStage == 0 || mode == 2 && screen.arcadeLevel == 1 ? 16 : 8);
    }

    /**
     * The level intro (17): OK steps it on once the speech shows; on the last step, or at once with the right soft
     * key, the closing plays, after which GameScreen goes on to the loading. A story's step 2 and the tutorial's
     * step 11 replay the animation they wait on.
     */
    private void intro(int key) {
        Sprite talk = introActors[2];
        boolean tutorial = mode == 0 && level == 0;
        // The closing is animation 3 for a story and 5 for the tutorial and other modes.
        int closing = mode == 0 && !tutorial ? 3 : 5;
        if (talk.getAnimation() == closing) {
            return;
        }
        // OK counts only once the speaker's frame 12 shows, so it cannot skip speech still
        // appearing.
        boolean ok = (key == FIRE || key == 27) && talk.getFrameIndex() == 12;
        // The last step is 14 for the tutorial, 3 for a story, 4 otherwise. The step is set past
        // it, to 15 or 4.
        if (key == 29 || ok && screen.introStep == (tutorial ? 14 : mode == 0 ? 3 : 4)) {
            screen.introStep = (byte) (tutorial ? 15 : 4);
            talk.setAnimation(closing);
            screen.runState();
        } else if (ok && screen.introStep != 11 && (mode != 0 || tutorial || screen.introStep != 2)) {
            screen.introStep++;
            if (tutorial ? screen.introStep == 11 : mode == 0 && screen.introStep == 2) {
                Sprite wait = introActors[tutorial || level == 5 || level == 12 ? 3 : 5];
                wait.setAnimation(wait.getAnimation());
            }
        }
    }

    /** Shoots the current piece toward the point touched, or else along the aim. */
    private void shoot() {
        shotX = SHOOT_X;
        shotY = SHOOT_Y;
        shotDX = Math.sin(Math.toRadians(aim));
        shotDY = -Math.cos(Math.toRadians(aim));
        // A touch aims only when the last input was a touch more than 10 px above the shooter.
        // Then the distance cannot be zero.
        if (pointerX >= 0 && pointerY < SHOOT_Y - 10) {
            double d = Math.sqrt((pointerX - shotX) * (pointerX - shotX) + (pointerY - shotY) * (pointerY - shotY));
            shotDX = (pointerX - shotX) / d;
            shotDY = (pointerY - shotY) / d;
        }
        // 12 px a frame in either case.
        shotDX *= SPEED;
        shotDY *= SPEED;
        shotColour = currentPiece;
        bubble.setAnimation(shotColour);
        currentPiece = nextPiece;
        // A puzzle deals its fixed list, then colours still on the board; the arcade deals from
        // its palette.
        nextPiece = mode == 1 && piecesDealt < STAGE_PIECES[puzzleStage].length ? STAGE_PIECES[puzzleStage][piecesDealt]
                : mode == 2 ? pickPieceType() : chooseColorIndex();
        piecesDealt++;
        // Sprite 90 shows the current piece and sprite 5 the next.
        cells[0][90].setAnimation(27 + currentPiece);
        cells[0][5].setAnimation(27 + nextPiece);
        flying = true;
    }

    /** The shot moves on, bouncing off the side walls, until it touches the top or a piece. */
    private void fly() {
        shotX += shotDX;
        shotY += shotDY;
        if (shotX < LEFT_WALL || shotX > RIGHT_WALL) {
            // The overshoot is mirrored back: at wall 51 a shot at 47 goes to 55.
            shotX = shotX < LEFT_WALL ? 2 * LEFT_WALL - shotX : 2 * RIGHT_WALL - shotX;
            shotDX = -shotDX;
        }
        // Row 0 is reached 10 px below its slot's top edge, at its centre.
        boolean touch = shotY <= screen.slotY[0][0] + 10;
        for (int y = 0; y < 11; y++) {
            for (int x = 0; x < 7; x++) {
                // Distances are squared, so this is within 19 px of a piece's centre.
                touch |= grid[y][x] >= 0 && distance(y, x) < 19 * 19;
            }
        }
        if (touch) {
            flying = false;
            stick();
        }
    }

    /** The shot sticks in the nearest free cell on the top row or next to a piece, then pops, drops and ends. */
    private void stick() {
        int best = -1;
        for (int y = 0; y < 11; y++) {
            for (int x = 0; x < 7; x++) {
                // A free cell qualifies on the top row or beside a piece; the nearest to the shot
                // wins.
                if (grid[y][x] < 0 && (y == 0 || touchesPiece(y, x))
                        && (best < 0 || distance(y, x) < distance(best / 7, best % 7))) {
                    best = y * 7 + x;
                }
            }
        }
        int r = best / 7;
        int c = best % 7;
        grid[r][c] = shotColour;
        // Board sprites run bottom row first: row 10 uses sprites 10..16 and row 0 uses 80..86.
        cells[0][10 + (10 - r) * 7 + c].setAnimation(shotColour);
        int[][] group = new int[11][7];
        // Three or more joined pieces of the shot's colour, the shot included, pop.
        if (flood(r, c, shotColour, group) >= 3) {
            int[][] held = new int[11][7];
            for (int y = 0; y < 11; y++) {
                for (int x = 0; x < 7; x++) {
                    if (group[y][x] != 0) {
                        remove(y, x, 0);
                    }
                }
            }
            // After popping, everything joined to the top row in any colour holds; the rest falls.
            for (int x = 0; x < 7; x++) {
                flood(0, x, -2, held);
            }
            for (int y = 0; y < 11; y++) {
                for (int x = 0; x < 7; x++) {
                    if (grid[y][x] >= 0 && held[y][x] == 0) {
                        remove(y, x, 8);
                        // Each fallen piece raises the bonus multiplier.
                        screen.bonusMultiplier++;
                    }
                }
            }
            screen.combo++;
            playSound(1);
        } else {
            screen.combo = 0;
        }
        int left = 0;
        boolean bottom = false;
        for (int y = 0; y < 11; y++) {
            for (int x = 0; x < 7; x++) {
                left += grid[y][x] >= 0 ? 1 : 0;
                bottom |= y == 10 && grid[y][x] >= 0;
            }
        }
        if (left == 0) {
            cleared();
        } else if (bottom) {
            playSound(3);
            // Pieces left when the board reaches the bottom: over 12 gives 0, 6..12 gives 1, 1..5
            // gives 2.
            resultType = left > 12 ? 0 : left > 5 ? 1 : 2;
            menuBubbles[5].setAnimation(15);
            go(mode == 2 ? 10 : 40);
        }
    }

    /** Marks and counts the pieces joined to (r, c) in colour {@code colour}; -2 joins any colour. */
    private int flood(int r, int c, int colour, int[][] mark) {
        // Marked, empty, out-of-range and other-coloured cells count 0; the mark ends the
        // recursion.
        if (r < 0 || r > 10 || c < 0 || c > 6 || mark[r][c] != 0 || grid[r][c] < 0
                || colour != -2 && grid[r][c] != colour) {
            return 0;
        }
        mark[r][c] = 1;
        int n = 1;
        int[][] d = r % 2 == 0 ? EVEN_NEIGHBOURS : ODD_NEIGHBOURS;
        for (int i = 0; i < 6; i++) {
            n += flood(r + d[i][0], c + d[i][1], colour, mark);
        }
        return n;
    }

    /** True when a neighbour of (r, c) holds a piece. */
    private boolean touchesPiece(int r, int c) {
        int[][] d = r % 2 == 0 ? EVEN_NEIGHBOURS : ODD_NEIGHBOURS;
        for (int i = 0; i < 6; i++) {
            int y = r + d[i][0];
            int x = c + d[i][1];
            if (y >= 0 && y <= 10 && x >= 0 && x <= 6 && grid[y][x] >= 0) {
                return true;
            }
        }
        return false;
    }

    /** Squared distance from the shot to the centre of cell (r, c). */
    private double distance(int r, int c) {
        // 10 px from a slot's top left is its centre, where the shot is drawn from too.
        double dx = screen.slotX[r][c] + 10 - shotX;
        double dy = screen.slotY[r][c] + 10 - shotY;
        return dx * dx + dy * dy;
    }

    /** Takes the piece off (r, c) with its pop (0) or fall (8) effect; a key there is found. */
    private void remove(int r, int c, int effect) {
        screen.targetScore += 100;
        cells[1][effectNext].setAnimation(effect + grid[r][c]);
        effectAt[effectNext][0] = screen.slotX[r][c];
        effectAt[effectNext][1] = screen.slotY[r][c];
        // Effects take sprites in turn, so once the pool wraps a later pop restarts the oldest.
        effectNext = (effectNext + 1) % cells[1].length;
        for (int i = 0; mode == 0 && i < keyCount; i++) {
            // A key counts as found when its cell is popped or falls.
            screen.unlockFlag |= keyCells[i] == r * 7 + c;
        }
        grid[r][c] = -1;
        cells[0][10 + (10 - r) * 7 + c].setAnimation(8);
    }

    /**
     * The board is cleared: the arcade goes on to its next board; otherwise the clear bonus is counted up (18), with
     * the puzzle's medal, the key's puzzle and the world's trophy.
     */
    private void cleared() {
        playSound(2);
        if (mode == 2) {
            screen.arcadeLevel++;
            screen.loadOrSave((byte) 0, SAVE_SLOTS[screen.currentSlot]);
            startLevel();
            return;
        }
        screen.targetScore += 1000;
        if (mode == 1) {
            // the solving shot drew a next piece that is never shot
            int used = --piecesDealt - 1;
            int pieces = STAGE_PIECES[puzzleStage].length;
            puzzleResults[puzzleStage][stageSolved] = 1;
            // Against a list of 4 pieces: 4 used is gold, 6 silver, 7 bronze.
            puzzleResults[puzzleStage][stageMedal] = used <= pieces ? 2 : used <= pieces + 2 ? 1 : 0;
            menuBubbles[5].setAnimation(14 - puzzleResults[puzzleStage][stageMedal]);
        } else {
            int keys = 0;
            for (int l = 0; l <= level; l++) {
                // Keys of every level up to this one; a row starting with -1 has none.
                keys += LEVEL_KEYS[l][0] != -1 ? LEVEL_KEYS[l].length : 0;
            }
            // A found key opens chests only while fewer chests are open than keys so far; then the
            // chests match the keys.
            screen.unlockFlag &= chestCount < keys;
            chestCount = screen.unlockFlag ? keys : chestCount;
            // A trophy on the first clear of every fifth level: levels 4, 9, 14 and so on.
            trophy = level + 1 > screen.levelsDone && (level + 1) % 5 == 0;
            screen.levelsDone = Math.max(screen.levelsDone, level + 1);
            // Ten levels done make trophy 1 the last.
            screen.lastTrophy = screen.levelsDone / 5 - 1;
            screen.trophiesOpen |= trophy;
        }
        go(18);
    }

    /** After the key's notice: the trophy, or the next adventure level, or the mode menu. */
    private void afterUnlock() {
        if (trophy) {
            go(33);
        } else if (mode == 0 && level < 25) {
            startLevel();
        } else {
            go(24);
        }
    }

    /** Asks ARE YOU SURE? for what state {@code from} was about to do. */
    private void confirm(int from) {
        confirmState = from;
        go(7);
    }

    /** True when the name being entered has a letter. */
    private boolean named() {
        for (int i = 0; i < screen.nameBuild.length(); i++) {
            if (screen.nameBuild.charAt(i) != '<' && screen.nameBuild.charAt(i) != '-') {
                return true;
            }
        }
        return false;
    }

    /** Loads the progress of slot {@code slot}; the other slots keep their names. */
    public void loadSlot(int slot) {
        String[] names = new String[3];
        // The names are copied first, so only this slot's name can change.
        System.arraycopy(screen.nameSlots, 0, names, 0, 3);
        screen.loadOrSave((byte) 1, SAVE_SLOTS[slot]);
        // A slot takes its name only when something was read.
        if (readBuf != null) {
            names[slot] = screen.playerName;
        }
        screen.nameSlots = names;
        // Trophies open once five levels are done.
        screen.trophiesOpen = screen.levelsDone >= 5;
    }

    /**
     * Moves the selection over rows 0..last by up and down; the row chosen by fire, the left soft key or a touch on
     * it, else -1.
     */
    private int row(int key, int last) {
        if (key == UP) {
            screen.selectedIndex = screen.prevIndex(last);
        } else if (key == DOWN) {
            screen.selectedIndex = screen.nextIndex(last);
        } else if (key >= 100) {
            // A touch on row n sends 100 + n and chooses it at once.
            return screen.selectedIndex = key - 100;
        } else if (key == FIRE || key == 27) {
            return screen.selectedIndex;
        }
        return -1;
    }

    /** The host hides the game: it waits on the interrupted screen until a key. */
    protected void hideNotify() {
        // No interruption before any text is loaded. When already interrupted, the state it came
        // from is kept.
        if (screen.state != 15 && stringTable != null) {
            hiddenState = screen.state;
            screen.state = 15;
            screen.runState();
        }
    }

    /** Goes to state {@code state}, its selection on the first row. */
    public void go(int state) {
        screen.state = state;
        // Every change of state starts its selection on the first row.
        screen.selectedIndex = 0;
        screen.runState();
    }

    /** The play view: scene, board, shooter, effects, frame and HUD. */
    private void drawPlay(Graphics g) {
        renderBoardPieces(g);
        for (int i = 0; i < cells[1].length; i++) {
            if (cells[1][i].update(animTick)) {
                cells[1][i].setX(effectAt[i][0] + cells[1][i].getX());
                cells[1][i].setY(effectAt[i][1] + cells[1][i].getY());
                cells[1][i].paint(g);
            }
        }
        // Six dots 22 px apart along the aim, only while no shot flies.
        for (int i = 1; i <= 6 && !flying; i++) {
            aimSprite.setX(SHOOT_X + (int) (Math.sin(Math.toRadians(aim)) * 22 * i));
            aimSprite.setY(SHOOT_Y - (int) (Math.cos(Math.toRadians(aim)) * 22 * i));
            aimSprite.paint(g);
        }
        if (flying) {
            bubble.setX((int) shotX - 10);
            bubble.setY((int) shotY - 10);
            bubble.paint(g);
        }
        cells[0][90].setX(110);
        cells[0][90].setY(320);
        cells[0][90].paint(g);
        cells[0][5].setX(165);
        cells[0][5].setY(335);
        cells[0][5].paint(g);
        renderBoardFrame(g);
        screen.drawHud(g);
    }

    /** The level's scene, then, out of the intro, the pieces of the board and the keys in them. */
    public void renderBoardPieces(Graphics g) {
        drawImage(g, screen.sceneImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < sceneLayers.length; i++) {
            sceneLayers[i].update(animTick);
            sceneLayers[i].paint(g);
        }
        screen.drawAmbient(g);
        screen.drawMovers(g);
        // The intro shows the scene without the board.
        if (screen.state == 17) {
            return;
        }
        for (int y = 0; y < 11; y++) {
            for (int x = 0; x < 7; x++) {
                Sprite c = cells[0][10 + (10 - y) * 7 + x];
                c.setX(screen.slotX[y][x]);
                c.setY(screen.slotY[y][x]);
                c.paint(g);
            }
        }
        for (int i = 0; mode == 0 && i < keyCount; i++) {
            int y = keyCells[i] / 7;
            int x = keyCells[i] % 7;
            if (grid[y][x] >= 0) {
                cells[0][0].setX(screen.slotX[y][x]);
                cells[0][0].setY(screen.slotY[y][x]);
                cells[0][0].paint(g);
            }
        }
    }

    /** The board's frame and the HUD panel, over the scene. */
    public void renderBoardFrame(Graphics g) {
        boardFrame.paint(g);
        drawImage(g, hudPanel, 200, 30, Graphics.TOP | Graphics.LEFT);
    }

    /** Board of the adventure level or puzzle stage, from the level file. */
    public void setupBoard() {
        String[] lines = MemoryAccess.readLines("/levels.txt", false);
        int b = (mode == 0 ? level : 25 + puzzleStage) * 11;
        for (int y = 0; y < 11; y++) {
            for (int x = 0; x < 7; x++) {
                char c = lines[b + y].charAt(x);
                grid[y][x] = c == '.' ? -1 : c - '0';
            }
        }
    }

    /** Arcade board of level {@code arcadeLevel}: more rows and colours as it goes. */
    public void setupRandomBoard() {
        // Level 1 has 2 rows, level 5 and later 6.
        int rows = Math.min(1 + screen.arcadeLevel, 6);
        for (int y = 0; y < 11; y++) {
            for (int x = 0; x < 7; x++) {
                grid[y][x] = y < rows ? pickPieceType() : -1;
            }
        }
    }

    /** A colour that is on the board (any colour on an empty board). */
    public int chooseColorIndex() {
        int on = 0;
        for (int y = 0; y < 11; y++) {
            for (int x = 0; x < 7; x++) {
                if (grid[y][x] >= 0) {
                    // One bit per colour on the board.
                    on |= 1 << grid[y][x];
                }
            }
        }
        int c;
        do {
            c = randomInRange(0, 7);
        } while (on != 0 && (on & (1 << c)) == 0);
        return c;
    }

    /** An arcade piece: a colour of the level's palette, which leaves out colour 4. */
    public int pickPieceType() {
        // Level 1 gives 0..2, colours 0, 1 and 2. From level 5 it gives 0..6, shifted past 4 to
        // colours 0..3 and 5..7.
        int c = randomInRange(0, Math.min(2 + screen.arcadeLevel, 7) - 1);
        return c < 4 ? c : c + 1;
    }

    /** The play state of a new board: no keys counted yet, the next piece shown. */
    public void initPlay() {
        keyCount = 0;
        keyCells = null;
        aim = 0;
        flying = false;
        cells[0][5].setAnimation(27 + nextPiece);
    }

    /** The play sprites over the board: the aim's dots. */
    public void initAimSprite() {
        aimSprite = new Sprite();
        aimSprite.setAnimator(screen.shotSheet);
        aimSprite.setAnimation(8);
    }

    /** Drops the intro's sheets, so that the level loads its own. */
    public void releaseResources() {
        screen.tileSheet = null;
    }

    /** Fresh progress. */
    public void reset() {
        mode = 0;
        chestCount = 0;
        puzzleResults = new int[15][3];
        screen.levelsDone = 0;
        screen.bonusCount = 0;
        screen.arcadeLevel = 1;
    }

    /** Frees every slot of the pool. */
    public void resetSlotPool() {
        slotPool = new int[25][7];
    }

    /** Starts sprite {@code index} of set {@code type} moving from (x, y) in a free slot. */
    public void allocSlot(int type, int speed, int x, int y, int dx, int dy, int index) {
        for (int i = 0; i < slotPool.length; i++) {
            // With all 25 slots busy the sprite does not start.
            if (slotPool[i][0] == 0) {
                slotPool[i] = new int[] { type, speed, x, y, dx, dy, index };
                return;
            }
        }
    }

    /** Moves and draws the slots' sprites by their speed and their animation's steps; off screen frees a slot. */
    public void moveSlots() {
        for (int i = 0; i < slotPool.length; i++) {
            int[] s = slotPool[i];
            if (s[0] != 0) {
                Sprite sp = s[0] == 5 ? screen.introSprites[s[6]] : menuBubbles[s[6]];
                sp.update(animTick);
                s[2] += s[4] + sp.getX();
                s[3] += s[1] + s[5] + sp.getY();
                sp.setX(s[2]);
                sp.setY(s[3]);
                sp.paint(gfx);
                // A slot is freed 40 px beyond the top or bottom.
                if (s[3] < -40 || s[3] > getCanvasHeight() + 40) {
                    s[0] = 0;
                }
            }
        }
    }

    /** A number from {@code a} to {@code b}, both included. */
    public int randomInRange(int a, int b) {
        // b - a + 1 must be positive, or nextInt throws.
        return a + random.nextInt(b - a + 1);
    }

    /** Plays sound {@code n} when sound is on, and vibrates when vibration is on. */
    public void playSound(int n) {
        // Vibration does not depend on sound.
        if (vibrationOn) {
            Display.getDisplay(midlet).vibrate(150);
        }
        if (!soundOn) {
            return;
        }
        // The previous sound is closed, so one plays at a time.
        stopSound();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/sound" + n + ".wav"), "audio/x-wav");
            player.start();
        } catch (Exception e) {
            // A missing sound or a failed player stays silent.
            player = null;
        }
    }

    public void stopSound() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public void loadText(String lang) {
        stringTable = MemoryAccess.readLines("/lang_" + lang + ".txt", true);
        language = lang;
    }

    public String getString(int n) {
        return stringTable[n];
    }

    /** A demo build names its demo in the MIDlet's attributes. */
    public void loadDemoAttributes() {
        // Null when the attribute is absent; a null Demo-URL makes the arcade row play the arcade.
        demoUrl = midlet.getAppProperty("Demo-URL");
        demoMessage = midlet.getAppProperty("Demo-Message");
    }
}
