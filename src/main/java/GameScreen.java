/*
 * Renders the game's screens on a 240 by 400 MIDP canvas and sets up each screen's soft keys and
 * touch areas, for a puzzle played on an 11 by 7 staggered cell grid. The integer state selects
 * the screen. Code that changes it calls runState, which picks the soft-key layout and row count
 * and then has buildTouchAreas register hit areas with the shared GameBoard. The draw methods read
 * and write GameBoard fields and its static sprite arrays, and they send text through drawText and
 * drawWrapped. Those use bitmap font atlases for Latin-script languages and the system font for
 * Greek, Russian and Chinese. Loader screens spread resource loading over frames by switching on
 * introTimer, and loadOrSave writes and reads progress in one fixed field order.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements GameConfig so its constant tables (CHAR_WIDTHS, GLYPH_WIDTHS, STAGE_PIECES,
 * LEVEL_KEYS, SAVE_SLOTS) are reachable, and reaches the rest of the game's shared state through
 * app.
 */
public class GameScreen implements GameConfig {

    /** Owning game board: shared state, resources and input. */
    public GameBoard app;

    /**
     * Current screen id. Draw, text and input code all branch on it. Code that assigns a new value
     * calls runState right after, as drawIntro and the loaders do, so that the soft keys, lastRow
     * and touch areas match the new screen.
     */
    public int state = 11;

    /**
     * Start-up image drawn centered by drawIntro; it is loaded at intro frame 45 and set back to
     * null when the intro hands over to state 1.
     */
    public Image splash;

    /**
     * Pixel x of each board cell, indexed [row][column] for rows 0..10 and columns 0..6, written
     * by computeSlotGrid.
     */
    public int[][] slotX;

    /**
     * Pixel y of each board cell, same [row][column] layout as slotX and written in the same pass
     * of computeSlotGrid.
     */
    public int[][] slotY;

    public GameState[] frameSetA;
    public GameState[] sceneFrames;
    /**
     * Background image of the current scene group, loaded by loadScene and set back to null when
     * the level intro finishes.
     */
    public Image sceneImage;
    /**
     * Small sprite sheet whose frames 0 and 1 are the down and up scroll arrows (see
     * drawScrollArrow) and whose frames 2 and 3 are the name-entry cursor marks drawn by drawName.
     */
    public Animator arrowSheet;
    public Animator backdrop;

    /**
     * Running score across a game. drawHud adds 100 to it on each frame the displayed score climbs
     * while in state 9, and the tally and arcade-over screens add level totals to it for display.
     */
    public long scoreTotal = 0L;

    /**
     * Score the displayed value counts toward in drawHud; while it is zero or lower no counting
     * happens and scoreCounted stays true.
     */
    public int targetScore;
    /**
     * Displayed score, raised by drawHud in steps of 100 until it is no longer below targetScore.
     */
    public int score;
    public int bonusScore;
    /**
     * Count shown on the first tally row (string 75) and on the arcade-over screen.
     */
    public int combo;
    public int dropX;
    public int dropY;
    public int secondsFrac = 0;

    public int fadeAlpha = 154;

    public int tickCount;
    /**
     * Bonus count shown as "N x1000" on the tally. drawTally sets values of 2 or less to zero
     * before it adds bonusMultiplier * 1000 to the level total.
     */
    public int bonusMultiplier;
    /**
     * Score earned in the current level. drawHud raises it outside state 9, and drawTally shows it
     * and builds the level total from it.
     */
    public int levelScore;
    public int hiScore;
    public int pulseStep;

    /**
     * Index of the last selectable row on list screens. buildTouchAreas adds one row area for each
     * index 0..lastRow, so a value of -1 adds none.
     */
    public int lastRow = 0;

    /**
     * Copy of lastTrophy taken when the trophy room (state 22) is entered.
     */
    public int menuCount = 0;

    /**
     * Level number shown in the HUD while app.mode is 2. It is saved and loaded with the progress
     * record.
     */
    public int arcadeLevel = 1;

    /** True once the displayed score has caught up with the target score. */
    public boolean scoreCounted = true;

    /** Scroll offset for paginated lists. */
    public int scrollOffset;

    public int sc = 0;

    public int ss = 0;
    /**
     * Static scratch values that drawText and drawWrapped overwrite on every call. They hold the
     * last glyph cell or character width and the font height, not a lasting setting.
     */
    public static int glyphW;
    public static int glyphH;
    /** Extra gap between menu rows. */
    public static int rowGap;
    /**
     * Highlighted menu row. drawWrapped reuses it as the first visible line of wrapped text and
     * clamps it to the scrollable range, so on text screens the scroll position and the menu
     * cursor are the same value.
     */
    public int selectedIndex = 0;
    /**
     * Anchor drawWrapped passes to drawText for the current line. It is reset to 20 per call and
     * switched to 17 for lines that start with '~'.
     */
    public int lineAnchor = 20;
    public int textX = 10;
    /**
     * Pixel distance between wrapped lines. drawWrapped sets it from the language for font 2 and
     * to 18 for font 0, then adds 8 for Chinese.
     */
    public int lineHeight = 18;
    public int pageIndex = 0;
    /**
     * Set to 200 by drawWrapped while drawing a line that began with '~'. drawText's system-font
     * path then picks the highlight colour and clears the flag back to 0.
     */
    public int wrapFlag = 0;
    /**
     * Index of the last wrapped line from the latest drawWrapped call, so lastLine + 1 lines were
     * produced; -1 before any call.
     */
    public int lastLine = -1;
    /**
     * Number of characters between forced '^' breaks in Chinese text, either 11 or 8 depending on
     * the screen.
     */
    public int charsPerLine = 8;

    /**
     * Play time in hours, minutes and seconds. tickTimer advances it while in state 9, and
     * drawTally formats it and subtracts it from the level total.
     */
    public int hours = 0;
    public int minutes = 0;
    public int seconds = 0;
    /**
     * Sub-second counter for tickTimer: it grows by 6 per call and rolls over at 99.
     */
    public int ticks = 0;

    /**
     * Frame counter shared by drawIntro, drawIntroLoader and drawLevelLoader, whose switch
     * statements load resources at fixed values of it. drawIntro and the intro exits reset it to 0
     * before moving on.
     */
    public int introTimer = 0;
    public Animator introSheet;
    /**
     * Ten falling-bubble sprites used round robin by the two loader screens through
     * nextIntroBubble; created at intro frame 10.
     */
    public Sprite[] introSprites;
    /**
     * Tutorial banner sprite on tileSheet. It is created by drawIntroLoader for the tutorial,
     * puzzle and arcade intros and moved by drawTutorial.
     */
    public Sprite introBanner;

    /**
     * Which of the three positions drawBlinker uses, 0 to 2. Position p is drawn at (40 + 70p, 75
     * + 30p).
     */
    public int blinkSpot = 0;
    public int blinkTimer = 0;
    public int spawnCount = 0;
    public int hitCount = 0;
    /**
     * Index 0..4 of the tally bar being revealed. drawTally shows one more text row each time it
     * grows.
     */
    public int tallyRow = 0;

    public int shakeTimer = 0;

    /**
     * While true, drawTallyRows stops advancing tallyRow.
     */
    public boolean stageDone;

    /**
     * Set once the fifth tally row has been reached; drawTally waits for it before showing the
     * final total.
     */
    public boolean tallyDone;

    /**
     * Next slot 0..4 in GameBoard.menuBubbles for the menu background bubbles.
     */
    public int nextBubble;

    /**
     * Tile animation sheet. Both loaders create it at timer value 5 only while it is null, so the
     * intro and play share it; introBanner, actors 3 and up and the board cell sprites draw from
     * it.
     */
    public Animator tileSheet;

    /**
     * Ball animation sheet for app.cells[1], created by drawLevelLoader at timer value 10 and set
     * to null when an intro ends.
     */
    public Animator ballSheet;

    /**
     * Scene animation sheet. While it is non-null, loadScene returns at once, so it has to be null
     * before a new scene can load.
     */
    public Animator sceneSheet;

    /**
     * Board frame sheet loaded at the end of loadScene for GameBoard.boardFrame.
     */
    public Animator frameSheet;

    /**
     * Sheet for GameBoard.bubble, loaded once by drawLevelLoader at timer value 15.
     */
    public Animator shotSheet;

    /**
     * Intro actor sheet used by introActors 0..2; set to null when the intro or tutorial ends.
     */
    public Animator actorSheet;

    public Animator panelSheet;

    /**
     * Tutorial banner position. drawTutorial sets it when introStep becomes 12 and then adds the
     * banner's own x and y to it each frame.
     */
    public int bannerX;
    public int bannerY;

    /**
     * Current step of the level intro or tutorial. runState's case 17 reads it to choose between
     * two soft-key layouts, which is why the intro code calls runState after it changes the step.
     */
    public byte introStep = 0;
    /**
     * String table index of the intro text currently shown, chosen from introStep and the level or
     * mode.
     */
    public int textKey = -1;

    /**
     * Subtracted from 140 to give the intro text's wrap width: with the default 65 the text wraps
     * at 75 pixels.
     */
    public int textOffset = 65;

    public GameState[] tileFrames;

    public GameState[] ballFrames;

    public GameState[] actorFrames;

    /**
     * Set when the left soft key (code 27) or FIRE is seen on a name screen before a name is
     * entered. drawNameHint then shows message 160 for flashLimit frames.
     */
    public boolean showNameHint = false;

    /**
     * Frames the name hint has been visible; drawNameHint hides the hint and resets this when it
     * reaches flashLimit (20).
     */
    public int flashTicks = 0;

    public int flashLimit = 20;

    /**
     * When true, drawSlotMenu calls drawSlotHint, which shows string 177 for 29 frames and then
     * clears this flag.
     */
    public boolean showHint;

    public int hintTicks;

    /**
     * Frame counter for background animation. The menu backgrounds wrap it after 201 and spawn a
     * bubble on multiples of 35; the loaders wrap it after 121 and spawn on multiples of 20.
     */
    public int frameCounter = 0;
    /**
     * Next slot 0..9 in introSprites for loader bubbles.
     */
    public byte nextIntroBubble;
    /** Per mover: state, unused, speed, x position, y position. */
    public int[][] movers;
    /**
     * Number of background movers; initMovers creates this many GameBoard.moverSprites.
     */
    public int moverCount;
    /**
     * Horizontal bounds for the movers: past moverMaxX while moving right, or below moverMinX
     * while moving left, a mover turns back or restarts at the other edge.
     */
    public int moverMinX;
    public int moverMaxX;
    /**
     * moverState, moverSpeed, moverX and moverY hold column indices into each row of movers (0, 2,
     * 3 and 4), not values; stateIdle is not used as an index by the code shown.
     */
    public int moverState;
    public int stateIdle;
    public int moverSpeed;
    public int moverX;
    public int moverY;
    /**
     * Values stored in a mover's moverState column. A mover with stateOn has negative speed and
     * moves left, and drawMovers gives its sprite flag 2.
     */
    public int stateOff;
    public int stateOn;

    /**
     * Five saved integers. They are written and read with the progress record and cleared by
     * resetProgress.
     */
    public int[] bonusValues;

    /**
     * Trophy sprite frame seen on the previous frame. drawTrophyScreen compares against it so
     * sound 6 plays once, when the frame first changes to 1.
     */
    public byte trophyFrame;

    /**
     * Scene group for arcade mode (app.mode 2), selecting the same scenes as adventure level / 5.
     * Both loaders set it to 0 before loadScene.
     */
    public byte arcadeWorld;

    public int starCount;

    /**
     * When set, drawLangSelect applies soft-key layout 1 on its next frame and clears the flag.
     */
    public boolean playedOnce;

    /**
     * Display names for the language list. drawLangSelect maps each shipped language code to one
     * entry by its position in this array, so the order here and the mapping there have to change
     * together.
     */
    public String[] langNames;
    /**
     * Display names parallel to app.shippedLanguages, filled on every drawLangSelect frame.
     */
    public String[] shippedNames;
    /**
     * First row of the scrolled language list once selectedIndex reaches 5.
     */
    public int langListTop;

    public int levelDone2;
    public boolean unlockFlag;

    /**
     * Index of the highest unlocked trophy. Entering state 22 derives it as levelsDone / 5 - 1,
     * and it selects trophy art, names and touch areas.
     */
    public int lastTrophy;
    /**
     * Count of completed levels, saved with progress; every 5 unlock one more trophy index.
     */
    public int levelsDone;

    /**
     * Saved value that becomes selectedIndex when the trophy room (state 22) is entered and is
     * reset to 0 when state 24 is entered.
     */
    public int bonusCount;

    /**
     * Label position (x, y) for each of the five trophies in drawTrophyRoom, so lastTrophy is
     * expected to stay within 0..4.
     */
    public int[][] trophyNamePos;

    /**
     * Index of the highlighted trophy in the trophy room and its touch areas.
     */
    public int trophyShown;

    /**
     * While false, the left soft key or FIRE on a name screen brings up the name hint. updateName
     * sets it back to false when clearing steps the cursor back to position 0.
     */
    public boolean nameEntered;

    /**
     * Character code at the name cursor: 60 ('<') for an empty position, or 65..90 for 'A'..'Z'.
     */
    public int cursorChar;

    /**
     * True when the character at the cursor is a letter. updateName only auto-advances the cursor
     * after a pause when this is set.
     */
    public boolean letterChosen;
    /**
     * Counts frames with up or down held; the character changes when the count before incrementing
     * is a multiple of 3.
     */
    public int cursorTick;
    /**
     * Number of empty positions found by the last storeName; -1 before the first call.
     */
    public int emptyCount;

    /**
     * Name saved with the progress record; storeName sets it to the stored slot name.
     */
    public String playerName;
    /**
     * Six '<' characters. It marks an unused name slot, is the starting content of the edit
     * buffer, and runState case 31 compares a slot against it to pick the soft keys.
     */
    public String emptyMark;

    /**
     * Three saved player names, one per save slot. drawRow lists them in states 29 and 30.
     */
    public String[] nameSlots;
    public String[] nameSlots2;
    /**
     * Save slot index: resetProgress saves to GameConfig.SAVE_SLOTS[currentSlot], and runState
     * case 31 checks this slot's name.
     */
    public int currentSlot;
    public int slotBase;

    /**
     * Frames since the last up or down press in name entry. Past 50 it triggers auto-advance, and
     * its bit 2 drives the cursor blink in drawName.
     */
    public int idleTimer;

    /**
     * Cursor position 0..5 in nameBuild.
     */
    public int cursorPos;
    public int cursorIndex;
    public String alphabet;
    /**
     * Six-character edit buffer for a name. '<' (or '-' while the system font draws it) marks an
     * empty position.
     */
    public StringBuffer nameBuild;

    public byte editFlag;
    /**
     * Counts up to 20 in updateName on frames with no handled key. The frame it reaches 20, the
     * cursor advances once; resetName sets it to 20, which keeps that branch idle.
     */
    public byte editLimit;
    public byte editIndex;

    public byte editStep;

    /**
     * Random side (0 or 1) picked at loader step 25; spawnLane gets a random lane in 0..4 either
     * way.
     */
    public int spawnSide;
    public int spawnLane;

    public Point[][] gridTilesA;
    public Point[][] gridTilesB;
    public Point[][] gridTilesC;
    public Point[][] gridTilesD;

    /**
     * One Point array per board cell (77 = 11 rows x 7 columns), each holding a single Point,
     * allocated at loader step 20.
     */
    public Point[][] cellSpritesA;
    public Point[][] cellSpritesB;

    public Point[][] cellSpritesC;
    public Point[][] cellSpritesD;

    /**
     * Single-point arrays allocated at loader step 20 alongside the per-cell ones.
     */
    public Point[][] panelA;
    public Point[][] panelB;
    public Point[][] panelC;
    public Point[][] panelD;

    /**
     * While above -1, setSoftKeys first hides both soft keys.
     */
    public int hoverIndex;
    public String nameText;

    public String nameText2;
    /**
     * Soft-key label indexes into app.softKeyLabels, or -1 to hide the key. buildTouchAreas sizes
     * the soft-key hit areas from these labels.
     */
    public int leftSoftKey;
    public int rightSoftKey;

    /**
     * Saved option flag. loadOrSave keeps it in a fixed position in the record, and resetProgress
     * clears it.
     */
    public boolean musicOn;

    /**
     * Saved progress flags, written and read in this declaration order by loadOrSave (rankFlag
     * comes after timeFlag in the record).
     */
    public boolean tutorialFlag;
    public boolean hintFlag;
    public boolean rankFlag;
    public boolean optionFlag;
    public boolean bonusFlag;

    public boolean timeFlag;

    public boolean reviewFlag;
    public boolean endingFlag;
    /**
     * Set when progress is saved; drawPlayMenu then lists one more row (string 71).
     */
    public boolean gameSaved;
    /**
     * Set on entering state 25 and kept in the save record.
     */
    public boolean gameStarted;

    public boolean resumeFlag;

    /**
     * Adds one row to the mode menu and its touch areas when set; menuReduced takes that row back
     * away (see runState case 24 and drawModeMenu).
     */
    public boolean trophiesOpen;
    public boolean menuReduced;

    /**
     * Only sets defaults. Sprites and sheets are created later by the intro and loader screens,
     * and slotX and slotY are not created here.
     */
    public GameScreen(GameBoard app) {
        // Three movers, each starting with state 0 (stateOff), speed 1, and x and y of 0;
        // initMovers adds random offsets later.
        movers = new int[][] { { 0, 0, 1, 0, 0 }, { 0, 0, 1, 0, 0 }, { 0, 0, 1, 0, 0 } };
        moverCount = 3;
        // Movers travel between -70 and 310 pixels, beyond both screen edges, so turning and
        // restarting happen off screen.
        moverMinX = -70;
        moverMaxX = 310;
        // Column positions inside a movers row, as listed in the movers field comment.
        moverState = 0;
        stateIdle = 1;
        moverSpeed = 2;
        moverX = 3;
        moverY = 4;
        stateOff = 0;
        stateOn = 1;
        bonusValues = new int[5];
        trophyFrame = 0;
        // Nineteen display names. drawLangSelect uses their positions 0..18 when it maps shipped
        // language codes to names.
        langNames = new String[] { "Brazilian Portuguese", "Czech", "German", "Greek", "English", "Spanish", "French",
                "Croatia", "Hungarian", "Italian", "Dutch", "Polish", "Portuguese", "Romania", "Russian", "Slovak",
                "Neutral Spanish", "Chinese Simplified", "Chinese Traditional" };
        // Same length as langNames, so it can hold a name for up to 19 shipped languages.
        shippedNames = new String[langNames.length];
        unlockFlag = false;
        lastTrophy = 0;
        levelsDone = 0;
        bonusCount = 0;
        // Trophy label anchors for trophies 0..4, used by drawTrophyRoom.
        trophyNamePos = new int[][] { { 33, 148 }, { 115, 167 }, { 200, 148 }, { 70, 265 }, { 168, 265 } };
        // 60 is '<', the empty-position marker that updateName writes when a character is cleared.
        cursorChar = 60;
        letterChosen = false;
        cursorTick = 0;
        emptyCount = -1;
        playerName = "";
        emptyMark = "<<<<<<";
        // All three name slots start as emptyMark, so runState case 31 treats them as unused until
        // storeName writes a name.
        nameSlots = new String[] { emptyMark, emptyMark, emptyMark };
        nameSlots2 = new String[] { emptyMark, emptyMark, emptyMark };
        currentSlot = 0;
        slotBase = 0;
        idleTimer = 0;
        // Not read by the code shown here; updateName walks character codes directly rather than
        // indexing this string.
        alphabet = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        editFlag = 0;
        editLimit = 0;
        editIndex = -1;
        editStep = 0;
        spawnSide = -1;
        spawnLane = -1;
        hoverIndex = -1;
        nameText = "";
        nameText2 = "";
        leftSoftKey = -1;
        rightSoftKey = -1;
        // Stored last. The constructor does not touch the board, so app can be used as soon as the
        // first runState call happens.
        this.app = app;
    }

    /**
     * Applies the entry setup for the current {@code state}: menu size, sprite frames and the soft-key layout,
     * then rebuilds the touch areas for the state.
     */
    public void runState() {
        // Cases not listed fall to default and only rebuild touch areas. Several cases only pick a
        // soft-key layout number from setSoftKeys.
        switch (state) {
            case 0:
            case 8:
            case 16:
                hideSoftKeys();
                break;

            // Main menu: six rows, highlight sprite 0 restarted on animation 7 so drawMainMenu
            // shows it from the start.
            case 1:
                lastRow = 6;
                setSoftKeys(1);
                app.highlight = 0;
                GameBoard.highlights[app.highlight].setAnimation(7);
                break;

            case 2:
                lastRow = 4;
                setSoftKeys(1);
                break;

            // Entering state 4 resets the cursor and leaves a single row area (lastRow 0).
            case 4:
                selectedIndex = 0;
                lastRow = 0;
                setSoftKeys(2);
                break;

            case 5:
            case 6:
                setSoftKeys(16);
                break;

            case 7:
                setSoftKeys(3);
                break;

            case 9:
                setSoftKeys(13);
                break;

            case 10:
                hideSoftKeys();
                break;

            case 11:
                setSoftKeys(3);
                break;

            // Tally screen: restarts the two key animations and all five tally bars on animation
            // 16. drawTallyRows switches each bar to animation 19 as its row is revealed.
            case 12:
                tallyDone = false;
                GameBoard.keyFrames[0].setAnimation(18);
                GameBoard.keyFrames[1].setAnimation(17);
                GameBoard.tallyBars[0].setAnimation(16);
                GameBoard.tallyBars[1].setAnimation(16);
                GameBoard.tallyBars[2].setAnimation(16);
                GameBoard.tallyBars[3].setAnimation(16);
                GameBoard.tallyBars[4].setAnimation(16);
                setSoftKeys(1);
                break;

            case 13:
                setSoftKeys(3);
                break;

            case 14:
                lastRow = 3;
                setSoftKeys(1);
                break;

            case 15:
                setSoftKeys(1);
                break;

            // Adventure intros for levels above 0 switch soft keys at step 3; the tutorial (level
            // 0) keeps layout 8 until step 15. The intro draw code calls runState whenever it
            // changes the step.
            case 17:
                if (app.level != 0 && introStep < 3 || app.level == 0 && introStep < 15) {
                    setSoftKeys(8);
                    break;
                }
                setSoftKeys(14);
                break;

            case 18:
                hideSoftKeys();
                break;

            case 19:
            case 47:
                setSoftKeys(3);
                break;

            case 20:
                flashTicks = 0;
                break;

            case 21:
                setSoftKeys(2);
                break;

            // Example: levelsDone 12 gives lastTrophy 12 / 5 - 1 = 1, so trophies 0 and 1 get
            // touch areas. With fewer than 5 levels done it is -1 and none do.
            case 22:
                selectedIndex = bonusCount;
                GameBoard.trophyHighlights[trophyShown].setAnimation(trophyShown);
                lastTrophy = levelsDone / 5 - 1;
                lastRow = 5;
                menuCount = lastTrophy;
                setSoftKeys(2);
                break;

            case 23:
                scrollOffset = 0;
                // With zero chests lastRow is -1 and the screen gets only the right soft key
                // (layout 6).
                lastRow = app.chestCount - 1;
                if (app.chestCount > 0) {
                    setSoftKeys(2);
                    break;
                }
                setSoftKeys(6);
                break;

            // Mode menu row count: 3 rows (lastRow 2) by default, 4 when trophiesOpen, and back to
            // 3 when menuReduced is also set. drawModeMenu picks the first row by the same two
            // flags.
            case 24:
                selectedIndex = 0;
                bonusCount = 0;
                lastRow = 2;
                if (trophiesOpen) {
                    lastRow = 3;
                }
                if (menuReduced) {
                    lastRow = 2;
                }
                // The demo build shows one row fewer.
                if (app.demoUrl != null) {
                    // Demo values follow the same pattern one lower: 1 by default, 2 with
                    // trophiesOpen, 1 with menuReduced.
                    lastRow = 1;
                    if (trophiesOpen) {
                        lastRow = 2;
                    }
                    if (menuReduced) {
                        lastRow = 1;
                    }
                }
                setSoftKeys(2);
                break;

            case 25:
                // Marks that a game has started; the flag is saved with progress.
                gameStarted = true;
                lastRow = 1;
                setSoftKeys(2);
                break;

            case 26:
                lastRow = 1;
                setSoftKeys(2);
                break;

            case 29:
                lastRow = 2;
                setSoftKeys(2);
                break;

            case 30:
                lastRow = 2;
                setSoftKeys(2);
                break;

            // Name entry: an empty slot gets the editing layout.
            case 31:
                // Comparing against emptyMark works because storeName only replaces a slot when at
                // least one position holds a letter.
                if (nameSlots[currentSlot].equals(emptyMark)) {
                    setSoftKeys(2);
                    break;
                }
                setSoftKeys(1);
                break;

            case 32:
                setSoftKeys(3);
                break;

            case 33:
                GameBoard.trophySprites[0].setAnimation(5);
                setSoftKeys(1);
                break;

            case 34:
                setSoftKeys(1);
                break;

            case 35:
                setSoftKeys(3);
                break;

            case 36:
                setSoftKeys(1);
                break;

            case 37:
                setSoftKeys(6);
                break;

            case 38:
                setSoftKeys(6);
                break;

            case 39:
                setSoftKeys(2);
                break;

            case 40:
                GameBoard.keyFrames[0].setAnimation(18);
                GameBoard.keyFrames[1].setAnimation(17);
                setSoftKeys(1);
                break;

            case 43:
                setSoftKeys(6);
                break;

            case 44:
            case 45:
                setSoftKeys(2);
                break;

            default:
                break;
        }

        // Runs after the switch because buildTouchAreas reads leftSoftKey, rightSoftKey and
        // lastRow, which the cases above have just set.
        buildTouchAreas(state);
        // buildTouchAreas sets rowGap to 10 for list screens; clearing it afterwards makes each
        // screen start from a zero gap until drawRow or drawWrapped sets it again.
        rowGap = 0;
    }

    /**
     * Draws a scroll arrow: 2 is the up arrow, 3 the down arrow.
     */
    public void drawScrollArrow(Graphics g, int i, int x, int y) {
        // Values other than 2 and 3 draw nothing.
        if (i == 2) {
            arrowSheet.draw(g, 0, x, y, 0);
        } else if (i == 3) {
            arrowSheet.draw(g, 1, x, y, 0);
        }
    }

    /**
     * Draws the level number and score HUD, counting the displayed score up toward the target score.
     */
    public void drawHud(Graphics g) {
        int y = 0;

        // The four system-font languages get the HUD colour set here and a baseline 11 pixels
        // lower for the numbers. The bitmap path does not use the Graphics colour.
        if (app.language.equals("el") || app.language.equals("ru") || app.language.equals("zh-hans") || app.language.equals("zh-hant")) {
            g.setColor(0x7FEACD);
            y = 11;
        }

        // Adventure shows the level within its group of five: level 7 gives 7 % 5 + 1 = 3.
        int level = (app.level % 5) + 1;
        if (app.mode == 0) {
            // The "level" caption (string 166) is skipped for system-font languages; only the
            // number is drawn for them.
            if (!app.language.equals("el") && !app.language.equals("ru") && !app.language.equals("zh-hans") && !app.language.equals("zh-hant")) {
                drawText(g, app.getString(166), 210, 40, 68, 2);
            }
            drawText(g, "" + level, 220, 60 + y, 80, 2);
        } else if (app.mode == 1) {
            if (!app.language.equals("el") && !app.language.equals("ru") && !app.language.equals("zh-hans") && !app.language.equals("zh-hant")) {
                drawText(g, app.getString(166), 210, 40, 68, 2);
            }
            drawText(g, "" + (app.puzzleStage + 1), 220, 60 + y, 80, 2);
        } else if (app.mode == 2) {
            if (!app.language.equals("el") && !app.language.equals("ru") && !app.language.equals("zh-hans") && !app.language.equals("zh-hant")) {
                drawText(g, app.getString(166), 210, 40, 68, 2);
            }
            drawText(g, "" + arcadeLevel, 220, 60 + y, 80, 2);
        }

        // Counting adds 100 per frame until score is no longer below targetScore. In play (state
        // 9) the same 100 also goes into scoreTotal; elsewhere it goes into levelScore, which the
        // tally reads.
        if (state == 9) {
            if (score < targetScore && targetScore > 0) {
                scoreCounted = false;
                score += 100;
                scoreTotal += 100;
            } else {
                scoreCounted = true;
            }
        } else {
            if (score < targetScore && targetScore > 0) {
                scoreCounted = false;
                if (score < targetScore) {
                    score += 100;
                    levelScore += 100;
                }
            } else {
                scoreCounted = true;
            }
        }

        // Only state 9 (the running total) and state 18 (the level score) show a score row; the
        // system-font variant moves the caption down and the value up.
        if (state == 9) {
            if (!app.language.equals("el") && !app.language.equals("ru") && !app.language.equals("zh-hans") && !app.language.equals("zh-hant")) {
                drawText(g, app.getString(167), 70, 300, 68, 2);
                drawText(g, "" + scoreTotal, 117, 300 + y, 80, 2);
            } else {
                drawText(g, app.getString(167), 69, 312, 68, 2);
                drawText(g, "" + scoreTotal, 117, 294, 20, 2);
            }
        } else if (state == 18) {
            if (!app.language.equals("el") && !app.language.equals("ru") && !app.language.equals("zh-hans") && !app.language.equals("zh-hant")) {
                drawText(g, app.getString(167), 70, 300, 68, 2);
                drawText(g, "" + levelScore, 117, 300 + y, 80, 2);
            } else {
                drawText(g, app.getString(167), 69, 312, 68, 2);
                drawText(g, "" + levelScore, 117, 294, 20, 2);
            }
        }
    }

    /**
     * Draws a heading bar with its label; the bar is always placed at the top of the screen.
     */
    private void drawLabel(Graphics g, String label, int x, int y, int anchor) {
        // The bar's y is built from this fixed top rather than the y argument, so every heading
        // lands at the same height.
        int top = 28;

        // The sprite is advanced and then placed relative to its current position, so it is drawn
        // where its own animation offset puts it, shifted by x.
        GameBoard.menuBars[1].update(app.animTick);
        GameBoard.menuBars[1].setX(x + GameBoard.menuBars[1].getX());
        GameBoard.menuBars[1].setY(top - 8 + GameBoard.menuBars[1].getY());
        GameBoard.menuBars[1].paint(g);

        // Bitmap glyphs are anchored on their top edge, so the Latin-script label sits 12 pixels
        // higher than the system-font one, which drawText shifts down by its own 6.
        if (!app.language.equals("el") && !app.language.equals("ru") && !app.language.equals("zh-hans") && !app.language.equals("zh-hant")) {
            drawText(g, label, x, top - 17 + 3, anchor, 1);
        } else {
            drawText(g, label, x, top - 5 + 3, anchor, 1);
        }
    }

    /**
     * Draws the menu rows for the string table entries {@code first..last}, highlighting row {@code selected}.
     */
    private void drawRow(Graphics g, int first, int last, int anchor, int selected) {
        // Defaults put rows 40 pixels apart (rowGap 10 plus 30), centred on x 120 from y 165. The
        // tally screen (12) moves text left and state 14 starts 30 pixels higher.
        int xCenter = 120;
        int yBase = 165;
        rowGap = 10;

        if (state == 12) {
            xCenter = 20;
        }
        if (state == 14) {
            yBase -= 30;
        }

        if (state != 1) {

            // Chest list: each row is 30 pixels high (rowGap 5 plus 25) and shifted up by
            // scrollOffset rows. Example: scrollOffset 2 and the sixth row (k - first = 5) give
            // yPos = 80 + 3 * 30 = 170.
            if (state == 23) {
                int top = 80;
                rowGap = 5;

                for (int k = first; k <= last; k++) {
                    int yPos = top + ((k - first) - scrollOffset) * (rowGap + 25);

                    boolean showIcon = false;
                    // Rows whose y falls outside 60..360 are skipped entirely, which hides the
                    // rows scrolled off the list.
                    if (yPos > 60 && yPos < 360) {
                        showIcon = true;
                    }

                    String text = app.stringTable[k];

                    if (showIcon) {
                        app.menuSheet.draw(g, 13, 135, top + (k - first) * (rowGap + 25) - scrollOffset * (rowGap + 25), 0);
                    }

                    // Rows within app.chestCount show a medal frame (42, 41 or 40 for medal values
                    // 0, 1 and 2) when the stage is solved, or frame 38 when it is not. Rows past
                    // chestCount show frame 39.
                    if ((k - first) < app.chestCount) {
                        if (showIcon) {
                            if (app.puzzleResults[k - first][app.stageSolved] == 1) {
                                if (app.puzzleResults[k - first][app.stageMedal] == 0) {
                                    app.menuSheet.draw(g, 42, 30, top + (k - first) * (rowGap + 25) - scrollOffset * (rowGap + 25), 0);
                                } else if (app.puzzleResults[k - first][app.stageMedal] == 1) {
                                    app.menuSheet.draw(g, 41, 30, top + (k - first) * (rowGap + 25) - scrollOffset * (rowGap + 25), 0);
                                } else if (app.puzzleResults[k - first][app.stageMedal] == 2) {
                                    app.menuSheet.draw(g, 40, 30, top + (k - first) * (rowGap + 25) - scrollOffset * (rowGap + 25), 0);
                                }
                            } else {
                                app.menuSheet.draw(g, 38, 30, top + (k - first) * (rowGap + 25) - scrollOffset * (rowGap + 25), 0);
                            }
                        }
                    } else if (showIcon) {
                        app.menuSheet.draw(g, 39, 30, top + (k - first) * (rowGap + 25) - scrollOffset * (rowGap + 25), 0);
                    }

                    if (showIcon) {
                        if (!app.language.equals("el") && !app.language.equals("ru") && !app.language.equals("zh-hans") && !app.language.equals("zh-hant")) {
                            drawText(g, text, xCenter + 15, top + ((k - first) - scrollOffset) * (rowGap + 25) - 8 + 2, anchor, 0);
                        } else {
                            drawText(g, text, xCenter + 15, top + ((k - first) - scrollOffset) * (rowGap + 25) + 4, anchor, 0);
                        }
                    }
                    if (scrollOffset >= 0 && app.chestCount > 10 && selectedIndex < app.chestCount - 1) {
                        drawScrollArrow(g, 3, 107, 380);
                    }
                    if (scrollOffset > 0 && app.chestCount > 0) {
                        drawScrollArrow(g, 2, 120, 380);
                    }
                }
                return;
            }

            for (int k = first; k <= last; k++) {

                String text = app.stringTable[k];

                // Name-slot screens list the three saved names instead of the string table rows.
                // For system-font languages each '<' is shown as '-' on a copy, so the stored slot
                // names keep '<'.
                if (state == 30 || state == 29) {
                    text = nameSlots[k];

                    if (app.language.equals("el") || app.language.equals("ru") || app.language.equals("zh-hans") || app.language.equals("zh-hant")) {
                        StringBuffer name = new StringBuffer(text);

                        for (int i = 0; i < name.length(); i++) {
                            if (name.charAt(i) == '<') {
                                name.setCharAt(i, '-');
                            }
                        }

                        text = name.toString();
                    }
                }

                // Rows 28 and 62 end with the sound state and rows 30 and 63 with the vibration
                // state, taken from string 69 when on and 70 when off.
                if (k == 62 || k == 28) {
                    text += " " + app.stringTable[69 + (app.soundOn ? 0 : 1)];
                }

                if (k == 30 || k == 63) {
                    text += " " + app.stringTable[69 + (app.vibrationOn ? 0 : 1)];
                }
                if (!app.language.equals("el") && !app.language.equals("ru") && !app.language.equals("zh-hans") && !app.language.equals("zh-hant")) {
                    drawText(g, text, xCenter, yBase + (k - first) * (rowGap + 30) - 18, anchor, 0);
                } else {
                    drawText(g, text, xCenter, yBase + (k - first) * (rowGap + 30) - 11 + 2, anchor, 0);
                }
                // selected is relative to first, so it is compared with k - first. The chosen row
                // gets the animated menuBars[0] bar and every other row gets the static frame 12.
                if (selected == k - first) {
                    GameBoard.menuBars[0].update(app.animTick);
                    GameBoard.menuBars[0].setX(0);
                    GameBoard.menuBars[0].setY(yBase + (k - first) * (rowGap + 30));
                    GameBoard.menuBars[0].paint(g);
                } else {
                    app.menuSheet.draw(g, 12, 0, yBase + (k - first) * (rowGap + 30), 0);
                }

                // In the demo build, row 19 of the mode menu is marked with frame 39, the same
                // frame that marks rows past chestCount in the chest list.
                if (state == 24 && app.demoUrl != null && k == 19) {
                    app.menuSheet.draw(g, 39, 20, yBase + (k - first) * (rowGap + 25) + 5, 0);
                }
            }
            return;
        }

        // Main menu (state 1): only the selected row's text is drawn, at a fixed y, and only while
        // highlight 0 is active. The side arrows in drawMainMenu change which row that is.
        if (!app.language.equals("el") && !app.language.equals("ru") && !app.language.equals("zh-hans") && !app.language.equals("zh-hant")) {
            yBase = 295;
        } else {
            yBase = 305;
        }

        int row = first + selected;
        String text = app.stringTable[row];

        // Row 66 gets the sound state appended through app.getString rather than the raw table.
        if (row == 66) {
            text += " " + app.getString(69 + (app.soundOn ? 0 : 1));
        }

        if (app.highlight == 0) {
            drawText(g, text, xCenter, yBase + 2, anchor, 0);
        }
    }

    /**
     * Word-wraps {@code text} to {@code wrapWidth} pixels and draws up to {@code maxLines + 1} lines starting at
     * {@code selectedIndex}, with scroll arrows when the text is longer. A line starting with '~' is drawn
     * highlighted.
     */
    public void drawWrapped(Graphics g, String text, int x, int wrapWidth, int maxLines, int y, int anchorMode, int flags, int fontId) {
        // Resets the '~' flag so a highlight from a previous call does not carry into the first
        // line.
        wrapFlag = 0;

        glyphW = 0;
        glyphH = app.smallFont.getHeight();

        // In the intro screens (17 and 18) and during the first play of adventure or puzzle,
        // system-font languages show at most 7 lines (maxLines 6).
        if ((app.language.equals("el") || app.language.equals("ru") || app.language.equals("zh-hans") || app.language.equals("zh-hant"))
                && (state == 18 || state == 17 || (state == 9 && app.mode == 0 && app.adventurePlayed == 1) || (state == 9 && app.mode == 1 && app.puzzlePlayed == 1))) {
            maxLines = 6;
        }

        // Per-language line heights for the small bitmap font (2): 13 by default, 14 for "cz", 12
        // for "de" and 11 for "en".
        if (fontId == 2) {
            if (!app.language.equals("en") && !app.language.equals("de") && !app.language.equals("cz")) {
                lineHeight = 13;
            } else if (app.language.equals("cz")) {
                lineHeight = 14;
            } else if (app.language.equals("de")) {
                lineHeight = 12;
            } else {
                lineHeight = 11;
            }
        }

        if (fontId == 0) {
            lineHeight = 18;
        }

        // rowGap is set from the font height here (plus 10 on the tally screen), which is why
        // runState clears it again on every state change.
        if (state != 17 && state != 18) {
            if (state == 12) {
                rowGap = glyphH + 10;
            } else {
                rowGap = glyphH;
            }
        } else {
            rowGap = glyphH;
        }

        int line = -1;

        // Chinese has no spaces to wrap on, so break marks are forced every charsPerLine
        // characters: 11 on most screens and 8 in the intro screens and first play. States 5 and
        // 43 skip the forced breaks.
        if (app.language.equals("zh-hans") || app.language.equals("zh-hant")) {
            if (state != 18 && state != 17 && (state != 9 || app.mode != 0 || app.adventurePlayed != 1)
                    && (state != 9 || app.mode != 1 || app.puzzlePlayed != 1) && wrapFlag != 200) {
                charsPerLine = 11;
            } else {
                charsPerLine = 8;
            }

            // Chinese text has no spaces, so a '^' break mark is inserted every charsPerLine characters.
            if (text.length() > charsPerLine && state != 5 && state != 43) {
                // A '^' goes in at buffer positions charsPerLine, 2 * charsPerLine and so on while
                // within the original length. Example with charsPerLine 4 on "ABCDEFGHIJ": inserts
                // at 4 and 8 give "ABCD^EFG^HIJ".
                int n = charsPerLine;

                StringBuffer nb = new StringBuffer(text);
                do {
                    nb.insert(n, "^");
                    n += charsPerLine;
                } while (n <= text.length());
                text = nb.toString();
            }
        }

        // These languages are measured with the system font, whose widths differ from the bitmap
        // tables, so they get 35 more pixels of wrap width; Chinese also gets 8 more pixels per
        // line.
        if (app.language.equals("el") || app.language.equals("ru") || app.language.equals("r")) {
            wrapWidth += 35;
        }

        if (app.language.equals("zh-hans") || app.language.equals("zh-hant")) {
            wrapWidth += 35;
            lineHeight += 8;
        }

        char chars[] = text.toCharArray();

        int length = text.length();

        int breaks[] = new int[(length * 7 / wrapWidth) + 200 + 100];

        int width[] = new int[breaks.length - 1];

        // With breaks[0] = -1, substring(breaks[k] + 1, breaks[k + 1]) gives line k without its
        // leading separator.
        breaks[0] = -1;

        int wordWidth = 0;

        // Single pass: widths of non-separator characters build up in wordWidth, and at each
        // space, '^' or the last character the finished word is either added to the current line
        // or starts a new one.
        for (int k = 0; k < length; k++) {

            // Russian and Greek are measured with the system font; all other languages use the
            // bitmap width table for fontId.
            if (!app.language.equals("ru") && !app.language.equals("el")) {
                glyphW = charWidth(chars[k], fontId);
            } else {
                glyphW = app.font.charWidth(chars[k]);
            }

            if (chars[k] != ' ' && chars[k] != '^') {
                wordWidth += glyphW;
            }

            // A word ends at a space, a '^' or the last character of the text. The last character
            // is already counted in wordWidth when it is not a separator.
            if (k == length - 1 || chars[k] == ' ' || chars[k] == '^') {

                // The word joins the current line if the line plus the word plus an 8-pixel margin
                // fits in wrapWidth; the line also gains the separator's width in glyphW. Example
                // with wrapWidth 100: a 40-pixel line and a 40-pixel word give 88, so they share a
                // line.
                if (line != -1 && (width[line] + wordWidth + 8) <= wrapWidth) {
                    width[line] += glyphW;
                } else {
                    // The first word (line still -1) or a word that does not fit opens a new line.
                    line++;
                }

                width[line] += wordWidth;
                // The break is stored as the separator's index, so the separator is excluded from
                // the line; at the last character k + 1 is used so that character is included.
                breaks[line + 1] = (k == length - 1) ? k + 1 : k;

                wordWidth = 0;

                // A '^' ends the line that was just recorded and advances the line number, so the
                // next word starts a fresh line whatever its width. Only the char copy is changed;
                // the text still holds the '^', which falls outside every line's substring.
                if (chars[k] == '^') {
                    chars[k] = ' ';
                    line++;
                }
            }
        }

        // line is now the index of the last line, so line + 1 lines were produced.
        lastLine = line;

        StringBuffer nb = new StringBuffer(0);
        // The window shows maxLines + 1 lines starting at selectedIndex. When the text is longer,
        // the start is clamped to line - maxLines; otherwise it is forced to 0.
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }

        if (line >= maxLines) {
            if (selectedIndex >= line - maxLines) {
                selectedIndex = (line - maxLines);
            }
        } else {
            selectedIndex = 0;
        }

        lineAnchor = 20;
        textX = x;

        // The anchor is recomputed per line because a '~' line switches it to 17, and anchorMode
        // 17 or 20 has to win again on the next line.
        for (int k = selectedIndex; k <= selectedIndex + maxLines; k++) {
            if (anchorMode == -1) {
                lineAnchor = 20;
            }

            if (anchorMode == 17) {
                lineAnchor = 65;
            }

            if (anchorMode == 20) {
                lineAnchor = 20;
            }

            // Window rows past the last line are skipped, so short text leaves the rest of the
            // window empty.
            if ((k < line + 1) && (k > -1)) {
                nb.setLength(0);
                nb.insert(0, text.substring(breaks[k] + 1, breaks[k + 1]));

                // States 5 and 43 force the small font for every line, whatever fontId the caller
                // passed.
                if (state == 5 || state == 43) {
                    fontId = 2;
                }

                if (nb.length() > 0) {
                    // A leading '~' is removed and makes the line a centred heading in font 0,
                    // with wrapFlag 200 so the system-font path colours it. The font stays 0 for
                    // the following lines of this call.
                    if (nb.charAt(0) == '~') {
                        nb = nb.deleteCharAt(0);
                        wrapFlag = 200;
                        lineAnchor = 17;
                        fontId = 0;
                    } else {
                        wrapFlag = 0;
                    }

                    if (anchorMode == 17) {
                        lineAnchor = 65;
                    }

                    if (anchorMode == 20) {
                        lineAnchor = 20;
                    }
                }

                // Each line is placed lineHeight pixels below the previous one, measured from the
                // first visible line: window row 2 with lineHeight 18 lands at y + 39.
                drawText(g, nb.toString(), textX, y + (k - selectedIndex) * lineHeight + 3, lineAnchor, fontId);
            }
        }

        // Arrows show only when the text has more lines than fit the window. The intro screens put
        // them at y 180 instead of 375, and the clip is reset because drawText may have left a
        // glyph-sized clip.
        if (line > maxLines) {
            g.setClip(0, 0, 240, 400);
            g.setColor(0xFFFFFF);

            if (selectedIndex < line - maxLines) {
                int arrowY = 375;
                if (state == 18 || state == 17) {
                    arrowY = 180;
                }
                drawScrollArrow(g, 3, 107, arrowY);
            }
            if (selectedIndex > 0) {
                int arrowY = 375;
                if (state == 18 || state == 17) {
                    arrowY = 180;
                }
                drawScrollArrow(g, 2, 120, arrowY);
            }
        }
    }

    /**
     * Maps an accented character to its position in the bitmap font.
     */
    public int glyphIndex(char c, int fontId) {
        int index = 0;

        switch (c) {
            case '\u00a1':
                index = 111;
                break;
            case '\u00bf':
                index = 112;
                break;
            case '\u00c0':
                index = 97;
                break;
            case '\u00c1':
                index = 99;
                break;
            case '\u00c2':
                index = 98;
                break;
            case '\u00c3':
                index = 119;
                break;
            case '\u00c4':
                index = 100;
                break;
            case '\u00c7':
                index = 117;
                break;
            case '\u00c8':
                index = 101;
                break;
            case '\u00c9':
                index = 102;
                break;
            case '\u00ca':
                index = 103;
                break;
            case '\u00cc':
                index = 107;
                break;
            case '\u00cd':
                index = 106;
                break;
            case '\u00cf':
                index = 121;
                break;
            case '\u00d1':
                index = 116;
                break;
            case '\u00d3':
                index = 104;
                break;
            case '\u00d4':
                index = 115;
                break;
            case '\u00d5':
                index = 120;
                break;
            case '\u00d6':
                index = 105;
                break;
            case '\u00d9':
                index = 110;
                break;
            case '\u00da':
                index = 108;
                break;
            case '\u00db':
                index = 114;
                break;
            case '\u00dc':
                index = 109;
                break;
            case '\u00df':
                index = 113;
                break;
            case '\u00e6':
                index = 118;
                break;
            default:
                break;
        }

        return index;
    }

    /**
     * Horizontal advance in pixels of {@code c} in the bitmap font {@code fontId}.
     */
    public int charWidth(char c, int fontId) {
        // Index into the width table is the character code minus 32, so ' ' is 0. Lowercase
        // 'a'..'z' falls outside the mapped ranges and keeps index 0, the width of a space;
        // drawText uppercases text before measuring it.
        int index = 0;

        if ((fontId == 0) || (fontId == 1) || (fontId == 2)) {
            if (c == ' ') {
                index = 0;
            } else if (c == '!') {
                index = 1;
            } else if (c == '\"') {
                index = 2;
            } else if (c >= '#' && c < 'a' || c >= '{' && c <= '~') {
                index = c - 32;
            }
            // Characters above '~' take their atlas position from glyphIndex. An unmapped one
            // gives index -32, which throws and is answered with the fallback width 5 below.
            if (c > '~') {
                index = glyphIndex(c, fontId) - 32;
            }
        }

        // Polish uses fixed widths of 5 for '&' and 6 for '#' in fonts 0 and 2, so those glyph
        // cells are not measured from the table.
        if (((fontId == 0) || (fontId == 2)) && (app.language.equals("pl")) && (c == '&')) {
            return 5;
        }
        if (((fontId == 0) || (fontId == 2)) && (app.language.equals("pl")) && (c == '#')) {
            return 6;
        }

        // Font 0 uses the table width as is; the other fonts draw one pixel tighter. Any lookup
        // failure returns 5.
        try {
            if (fontId == 0) {
                return GameConfig.CHAR_WIDTHS[fontId][index];
            }
            return GameConfig.CHAR_WIDTHS[fontId][index] - 1;
        } catch (Exception e) {
            return 5;
        }
    }

    /**
     * Sum of {@link #charWidth} over every character of {@code s}.
     */
    public int textWidth(String s, int fontId) {
        // Measures each character with charWidth and returns the sum; an empty string gives 0.
        int w = 0;
        char chars[] = s.toCharArray();

        for (int k = 0; k < chars.length; k++) {
            w += charWidth(chars[k], fontId);
        }

        return w;
    }

    /**
     * Draws one line of text. Latin-script languages use the bitmap font atlases; Greek, Russian and Chinese use
     * the system font.
     */
    public final void drawText(Graphics g, String s, int x, int y, int anchor, int fontId) {
        if (!app.language.equals("el") && !app.language.equals("ru") && !app.language.equals("zh-hans") && !app.language.equals("zh-hant")) {
            // Uppercasing first matters because the atlas and the width table cover uppercase
            // only.
            String upper = s.toUpperCase();
            char chars[] = upper.toCharArray();

            // Total width is measured first so the start x can be shifted for right (anchor 24) or
            // centred (anchor 65) placement; every other anchor draws from x as the left edge.
            int width = textWidth(upper, fontId);
            int offset = 0;

            // Cell size comes from the loaded font's entries in app.fontWidths and
            // app.fontHeights; in state 20 it comes from the GameConfig glyph tables instead.
            Image atlas = app.images[fontId];
            glyphW = app.fontWidths[fontId];
            glyphH = app.fontHeights[fontId];

            if (state == 20) {
                glyphW = GameConfig.GLYPH_WIDTHS[fontId][0];
                glyphH = GameConfig.GLYPH_HEIGHTS[fontId][0];

                atlas = app.images[fontId];
            }

            if (anchor == 24) {
                x -= width;
            }
            if (anchor == 65) {
                x -= width / 2;
            }
            // The atlas is a grid of 13 glyphs per row starting at ' '.
            for (int i = 0; i < chars.length; i++) {

                // Each glyph is drawn by clipping to one cell at the pen position and drawing the
                // whole atlas shifted so that the wanted glyph falls inside the clip.
                g.setClip(x + offset, y, glyphW, glyphH);

                // Example for 'A' (65): 65 - 32 = 33 gives column 33 % 13 = 7 and row 33 / 13 = 2,
                // so the atlas is drawn 7 cells left and 2 cells up.
                int n = glyphIndex(chars[i], fontId);
                if (chars[i] >= '\u00a1') {
                    BaseCanvas.drawImage(g, atlas, x + offset - (n - 32) % 13 * glyphW, y - (n - 32) / 13 * glyphH, Graphics.TOP | Graphics.LEFT);
                } else {
                    BaseCanvas.drawImage(g,
                            atlas,
                            x + offset - (chars[i] - 32) % 13 * glyphW,
                            y - (chars[i] - 32) / 13 * glyphH,
                            Graphics.TOP | Graphics.LEFT);
                }

                // The pen advances by the proportional width from charWidth, not the cell width,
                // so narrow glyphs sit closer together.
                offset += charWidth(chars[i], fontId);
            }

            // Restores the full-screen clip, since the glyph loop leaves the clip set to the last
            // cell.
            g.setClip(0, 0, 240, 400);
            return;
        }

        // The system-font path passes anchor 80 on as 65 instead.
        if (anchor == 80) {
            anchor = 65;
        }

        // List and menu screens push system-font text 3 pixels lower.
        if ((state == 24) || (state == 14) || (state == 25) || (state == 30) || (state == 29) || (state == 26) || (state == 4) || (state == 12)) {
            y += 3;
        }

        app.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // Story text (states 17 and 18, first play of adventure or puzzle, or a '~' heading) and
        // text in state 9 use colour 0x7FEACD; everything else is black. fontId 100 forces black.
        if ((state != 18) && (state != 17) && ((state != 9) || (app.mode != 0) || (app.adventurePlayed != 1)) && ((state != 9) || (app.mode != 1) || (app.puzzlePlayed != 1)) && (wrapFlag != 200)) {
            if (state == 9) {
                g.setColor(0x7FEACD);
            } else {
                g.setColor(0x000000);
            }
        } else {
            g.setColor(0x7FEACD);
        }

        if (fontId == 100) {
            g.setColor(0x000000);
        }

        g.setFont(app.font);
        // The 6-pixel shift lines system-font text up with the bitmap font's layout.
        g.drawString(s, x, y + 6, anchor);

        // Clears the heading flag so the next line drawn through this path is not coloured as a
        // heading.
        wrapFlag = 0;
    }

    /**
     * Moves the selection up by one row, wrapping to {@code n}.
     */
    public final int prevIndex(int n) {
        // Example with n = 4: selectedIndex 0 gives 4 and selectedIndex 3 gives 2.
        return selectedIndex > 0 ? selectedIndex - 1 : n;
    }

    /**
     * Moves the selection down by one row, wrapping to 0 after {@code n}.
     */
    public final int nextIndex(int n) {
        // Example with n = 4: selectedIndex 4 gives 0 and selectedIndex 1 gives 2.
        return selectedIndex < n ? selectedIndex + 1 : 0;
    }

    /**
     * Returns {@code cursor - 1}, or {@code n} at the top.
     */
    public final int prevWrap(int n, int cursor) {
        return cursor > 0 ? cursor - 1 : n;
    }

    /**
     * Returns {@code cursor + 1}, or 0 after {@code n}.
     */
    public final int nextWrap(int n, int cursor) {
        return cursor < n ? cursor + 1 : 0;
    }

    /**
     * Advances the play timer while in game.
     */
    public void tickTimer() {
        // Counts only in play (state 9). Each call adds 6 ticks, so seconds advance on every 17th
        // call (17 * 6 = 102 reaches 99).
        if (state == 9) {
            ticks += 6;
            if (ticks >= 99) {
                ticks = 0;
                // The post-increment compares the old value: seconds at 59 becomes 0 and a minute
                // is added, so seconds stay in 0..59.
                if (seconds++ >= 59) {
                    seconds = 0;
                    minutes++;
                }
                if (minutes >= 60) {
                    hours++;
                    minutes = 0;
                    seconds = 0;
                }
            }
        }
    }

    /**
     * Start-up sequence lasting 91 frames (introTimer 0..90) over a black screen, with resource
     * loading spread over the frames. After that it frees the splash and hands over to the main
     * menu (state 1) through runState.
     */
    public void drawIntro(Graphics g) {

        if (introTimer <= 90) {
            g.setColor(0x000000);
            g.fillRect(0, 0, app.getCanvasWidth(), app.getCanvasHeight());

            // The splash image is loaded at frame 45, so it is null for the frames before that.
            if (introTimer == 45) {
                splash = MemoryAccess.loadImage(40960);
            }

            BaseCanvas.drawImage(g,
                    splash,
                    (app.getCanvasWidth() >> 1),
                    (app.getCanvasHeight() >> 1),
                    Graphics.HCENTER | Graphics.VCENTER);

            // At frame 10 the loader-bubble sheet and its ten sprites are created; the loader
            // screens later reuse them through introSprites.
            if (introTimer == 10 && introSheet == null) {
                GameState[] frameSets = MemoryAccess.loadStates(15361);
                introSheet = MemoryAccess.createAnimator(15360);
                introSheet.setStates(frameSets);

                introSprites = new Sprite[10];
                for (int i = 0; i < 10; i++) {
                    introSprites[i] = new Sprite();
                    introSprites[i].setAnimator(introSheet);
                }
            }

            // Called with the frame number before it is incremented, so loadStep's step 25 and
            // step 35 each run once during the intro.
            loadStep(introTimer);

            introTimer++;

        } else {
            splash = null;
            introTimer = 0;
            state = 1;
            runState();
        }
    }

    public void loadStep(int step) {
        // Step 25 loads the English text table; step 35 loads the three English font atlases and
        // their cell sizes.
        if (step == 25) {
            app.loadText("en");
        }
        if (step == 35) {
            for (int font = 0; font < 3; font++) {
                // A failing atlas load is ignored, leaving that font's entries in app.images,
                // fontWidths and fontHeights unchanged.
                try {
                    app.images[font] =
                        Image.createImage("/gamefont" + font + "__" + "en" + ".png");

                    app.fontWidths[font] = GameConfig.GLYPH_WIDTHS[0][font];

                    app.fontHeights[font] = GameConfig.GLYPH_HEIGHTS[0][font];
                } catch (Exception e) {
                }
            }
            app.loadDemoAttributes();
            return;
        }
    }

    /**
     * Pause menu: string table rows 61..64, including the toggles that drawRow appends for rows 62
     * and 63.
     */
    public void drawPauseMenu(Graphics g) {
        drawBackground(g);
        drawRow(g, 61, 64, 65, selectedIndex);
    }

    /**
     * Arcade over: for mode 2 shows the combo, the bonus and a total of scoreTotal plus
     * bonusMultiplier * 1000; other modes show only string 163.
     */
    public void drawArcadeOver(Graphics g) {
        app.background.draw(g, 0, 0, 0, 0);

        if (app.mode == 2) {
            int yPos = 100;

            drawText(g, app.getString(203), (app.getCanvasWidth() >> 1), yPos - 40, 65, 0);

            // Example: bonusMultiplier 3 adds 3000 to the displayed total; scoreTotal itself is
            // not changed.
            int mult = bonusMultiplier * 1000;

            drawText(g, app.getString(75) + combo, 35, yPos, 68, 0);
            drawText(g, app.getString(76) + bonusMultiplier + "x1000", 35, yPos + 25, 68, 0);
            drawText(g, app.getString(79) + (scoreTotal + mult), 35, yPos + 50, 68, 0);

            drawText(g, app.getString(163), (app.getCanvasWidth() >> 1), yPos + 125, 65, 0);
        } else {
            drawText(g,
                    app.getString(163),
                    (app.getCanvasWidth() >> 1),
                    (app.getCanvasHeight() >> 1) - 20,
                    65,
                    0);
        }
    }

    /**
     * Plays the blinking key animation at a random one of three spots.
     */
    public void drawBlinker(Graphics g) {
        // A new random threshold between 30 and 45 is drawn on every frame, so the time between
        // blinks varies.
        blinkTimer++;
        int dropTick = app.randomInRange(30, 45);
        if (blinkTimer > dropTick) {
            blinkTimer = 0;

            // The first roll can pick spot 1; otherwise a second roll picks spot 2 or spot 0.
            // Every branch restarts animation 17.
            if (app.randomInRange(0, 3) == 0) {
                GameBoard.keyFrames[1].setAnimation(17);
                blinkSpot = 1;
            } else if (app.randomInRange(0, 1) == 0) {
                GameBoard.keyFrames[1].setAnimation(17);
                blinkSpot = 2;
            } else {
                GameBoard.keyFrames[1].setAnimation(17);
                blinkSpot = 0;
            }
        }

        // The sprite is advanced, placed at its spot, and painted only while a second update
        // returns true.
        GameBoard.keyFrames[1].update(app.animTick);
        GameBoard.keyFrames[1].setX(40 + blinkSpot * 70);
        GameBoard.keyFrames[1].setY(75 + blinkSpot * 30);
        if (GameBoard.keyFrames[1].update(app.animTick)) {
            GameBoard.keyFrames[1].paint(g);
        }
    }

    /**
     * Reveals the result rows one after another.
     */
    public void drawTallyRows(Graphics g) {
        // Bars are stacked 35 pixels apart from y 148, and bars 0..tallyRow are drawn each frame.
        int rowY = 148;

        for (int i = 0; i <= tallyRow; i++) {

            GameBoard.tallyBars[i].update(app.animTick);
            GameBoard.tallyBars[i].setX(0);
            GameBoard.tallyBars[i].setY(rowY + (i * 35));
            GameBoard.tallyBars[i].paint(g);

            // Once the current bar's animation passes frame 4, it switches to animation 19 and the
            // next bar starts animation 16. Reaching bar 4 sets tallyDone, and stageDone freezes
            // the sequence.
            if (GameBoard.tallyBars[tallyRow].getFrameIndex() > 4 && !stageDone && tallyRow <= 4) {
                if (!tallyDone) {
                    GameBoard.tallyBars[tallyRow].setAnimation(19);
                }
                if (tallyRow == 4) {
                    tallyDone = true;
                }
                if (tallyRow < 4) {
                    tallyRow++;
                }
                if (tallyRow < 4) {
                    GameBoard.tallyBars[tallyRow].setAnimation(16);
                }
            }
        }
    }

    /**
     * Result screen after a level. Adventure shows tally rows that appear as drawTallyRows
     * advances tallyRow; puzzle mode shows a medal message built from the pieces used.
     */
    public void drawTally(Graphics g) {
        int yPos = 126;
        app.background.draw(g, 0, 0, 0, 0);

        // Title string 25 for adventure, string 204 for the other modes.
        if (app.mode != 0) {
            drawText(g, app.getString(204), (app.getCanvasWidth() >> 1), 40, 65, 1);
        } else {
            drawText(g, app.getString(25), (app.getCanvasWidth() >> 1), 40, 65, 1);
        }

        GameBoard.keyFrames[0].update(app.animTick);
        GameBoard.keyFrames[0].setX(0);
        GameBoard.keyFrames[0].setY(0);
        GameBoard.keyFrames[0].paint(g);

        drawBlinker(g);

        if (app.mode == 0) {
            drawTallyRows(g);
        }

        if (app.mode != 0 && app.mode != 2) {
            GameBoard.menuBubbles[5].update(app.animTick);
            GameBoard.menuBubbles[5].setX(80);
            GameBoard.menuBubbles[5].setY(71);
            GameBoard.menuBubbles[5].paint(g);

            // Medal value 2, 1 or 0 picks the closing string 205, 206 or 207, after the count of
            // pieces used (piecesDealt - 1).
            if (app.puzzleResults[app.puzzleStage][app.stageMedal] == 2) {
                drawWrapped(g, app.getString(141) + " " + (app.piecesDealt - 1) + app.getString(205), (app.getCanvasWidth() >> 1), (app.getCanvasWidth() >> 1), 5, ((app.getCanvasHeight() >> 1) - 35) + 40, 17, 0, 0);
            } else if (app.puzzleResults[app.puzzleStage][app.stageMedal] == 1) {
                drawWrapped(g, app.getString(141) + " " + (app.piecesDealt - 1) + app.getString(206), (app.getCanvasWidth() >> 1), (app.getCanvasWidth() >> 1), 5, ((app.getCanvasHeight() >> 1) - 35) + 40, 17, 0, 0);
            } else if (app.puzzleResults[app.puzzleStage][app.stageMedal] == 0) {
                drawWrapped(g, app.getString(141) + " " + (app.piecesDealt - 1) + app.getString(207), (app.getCanvasWidth() >> 1), (app.getCanvasWidth() >> 1), 5, ((app.getCanvasHeight() >> 1) - 35) + 40, 17, 0, 0);
            }
        } else {
            // Each time part is padded to two digits: 3 hours, 5 minutes and 7 seconds show as
            // 03:05:07.
            String padHr = new StringBuffer().append(hours).toString();
            String padMin;

            // Without the bitmap font the time is shown as minutes:seconds only.
            if (!app.language.equals("el") && !app.language.equals("ru") && !app.language.equals("zh-hans") && !app.language.equals("zh-hant")) {
                padMin = new StringBuffer().append(minutes).toString();
            } else {
                // System-font languages fold hours into minutes: 1 hour 5 minutes shows as 65.
                padMin = new StringBuffer().append(minutes + hours * 60).toString();
            }

            String padSec = new StringBuffer().append(seconds).toString();

            if (hours < 10) {
                padHr = new StringBuffer().append("0").append(hours).toString();
            }

            // Padding minutes rebuilds the value from minutes alone; that only happens when padMin
            // is one digit, so hours are 0 or the bitmap path is in use.
            if (padMin.length() < 2) {
                padMin = new StringBuffer().append("0").append(minutes).toString();
            }
            if (seconds < 10) {
                padSec = new StringBuffer().append("0").append(seconds).toString();
            }

            // A bonus of 2 or less is shown and counted as 0.
            if (bonusMultiplier <= 2) {
                bonusMultiplier = 0;
            }

            int secs = (hours * 60 * 60) + (minutes * 60) + seconds;
            // Level total = levelScore + bonus * 1000 - elapsed seconds. Example: 5000 points,
            // bonus 3 and 0:02:05 (125 s) give 5000 + 3000 - 125 = 7875, shown added to
            // scoreTotal.
            int levelTotal = ((levelScore + (bonusMultiplier * 1000)) - secs);

            int timerY = 0;
            if (app.language.equals("el") || app.language.equals("ru") || app.language.equals("zh-hans") || app.language.equals("zh-hant")) {
                timerY = 10;
            }

            // Rows appear as tallyRow grows: combo at 1, bonus at 2, time at 3, level score at 4.
            // The grand total waits for tallyDone.
            if (tallyRow > 0) {
                drawText(g, app.getString(75) + combo, 21, yPos + 2 + timerY, 68, 0);
            }
            if (tallyRow > 1) {
                drawText(g, app.getString(76) + bonusMultiplier + "x1000", 21, yPos + 35 + 2 + timerY, 68, 0);
            }
            if (tallyRow > 2) {
                if (!app.language.equals("el") && !app.language.equals("ru") && !app.language.equals("zh-hans") && !app.language.equals("zh-hant")) {
                    drawText(g, app.getString(77) + padHr + ":" + padMin + ":" + padSec, 21, yPos + 70 + 2 + timerY, 68, 0);
                } else {
                    drawText(g, app.getString(77) + padMin + ":" + padSec, 21, yPos + 70 + 2 + timerY, 68, 0);
                }
            }
            if (tallyRow > 3) {
                drawText(g, app.getString(78) + levelScore, 21, yPos + 105 + 2 + timerY, 68, 0);
            }
            if (tallyRow >= 4 && tallyDone) {
                drawText(g, app.getString(79) + (scoreTotal + levelTotal), 21, yPos + 140 + 2 + timerY, 68, 0);
            }
        }
    }

    /**
     * Black screen with app.loadingImage centered.
     */
    public void drawLoading(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, app.getCanvasWidth(), app.getCanvasHeight());

        BaseCanvas.drawImage(g,
                app.loadingImage,
                (app.getCanvasWidth() >> 1),
                (app.getCanvasHeight() >> 1),
                Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Menu backdrop with its frame layer and rising bubbles.
     */
    public void drawMenuBg(Graphics g) {
        // Layer 0 is the backdrop and layer 1 the frame. The name-entry screen (21) raises the
        // frame to y 25 for system-font languages.
        app.background.draw(g, 0, 0, 0, 0);

        if (state == 21) {
            if (app.language.equals("el") || app.language.equals("ru") || app.language.equals("zh-hans") || app.language.equals("zh-hant")) {
                app.background.draw(g, 1, 0, 25, 0);
            } else {
                app.background.draw(g, 1, 0, 40, 0);
            }
        } else {
            app.background.draw(g, 1, 0, 40, 0);
        }

        // frameCounter runs 0..201, so a bubble spawns at 0, 35, ..., 175: six spawns per
        // 202-frame cycle, just below the bottom edge at a random x.
        if (frameCounter % 35 == 0) {
            int x = app.randomInRange(10, 200);
            int frame = app.randomInRange(0, 4);

            // Each new bubble takes the next of five menuBubbles slots, so the sixth spawn reuses
            // the oldest slot.
            app.allocSlot(6, 0, x, app.getCanvasHeight() + 10, 0, 0, nextBubble);
            GameBoard.menuBubbles[nextBubble].setAnimation(frame);
            nextBubble++;
            if (nextBubble >= 5) {
                nextBubble = 0;
            }
        }

        if (frameCounter >= 201) {
            frameCounter = 0;
        } else {
            frameCounter++;
        }

        // Moves and draws the active slots after any new spawn has been placed.
        app.moveSlots();
    }

    /**
     * Same bubble spawning and frameCounter cycle as drawMenuBg, over the plain backdrop with no
     * frame layer.
     */
    public void drawBubbleBackground(Graphics g) {
        app.background.draw(g, 0, 0, 0, 0);

        if (frameCounter % 35 == 0) {
            int x = app.randomInRange(10, 200);
            int frame = app.randomInRange(0, 4);

            app.allocSlot(6, 0, x, app.getCanvasHeight() + 10, 0, 0, nextBubble);
            GameBoard.menuBubbles[nextBubble].setAnimation(frame);
            nextBubble++;
            if (nextBubble >= 5) {
                nextBubble = 0;
            }
        }

        if (frameCounter >= 201) {
            frameCounter = 0;
        } else {
            frameCounter++;
        }

        app.moveSlots();
    }

    /**
     * Backdrop layer 0 only.
     */
    public void drawBackground(Graphics g) {
        app.background.draw(g, 0, 0, 0, 0);
    }

    /**
     * Backdrop and frame layer with string 85 centered at y 240.
     */
    public void drawInterrupted(Graphics g) {
        app.background.draw(g, 0, 0, 0, 0);
        app.background.draw(g, 1, 0, 0, 0);

        drawText(g, app.getString(85), (app.getCanvasWidth() >> 1), 240, 65, 0);
    }

    /**
     * Fixed English demo caption followed by app.demoMessage.
     */
    public void drawDemo(Graphics g) {
        drawText(g, " Demo Version ", 120, 30, 65, 0);
        drawText(g, " Demo MSG - " + app.demoMessage, 120, 60, 65, 2);
    }

    public void drawEmpty(Graphics g) {
    }

    public void drawDemoScreen(Graphics g) {
        drawBubbleBackground(g);
        drawDemo(g);
    }

    /**
     * Shows string 108 wrapped to the full canvas width and centered vertically.
     */
    public void drawQuitScreen(Graphics g) {
        drawMenuBg(g);
        drawWrapped(g, app.getString(108), 120, app.getCanvasWidth(), 5, app.getCanvasHeight() >> 1, 17, 0, 0);
    }

    /**
     * A saved game adds row 71 above rows 72..74, which moves every row index by one relative to
     * the unsaved layout.
     */
    public void drawPlayMenu(Graphics g) {
        rowGap = 0;

        drawMenuBg(g);

        if (!gameSaved) {
            drawRow(g, 72, 74, 65, selectedIndex);
        } else {
            drawRow(g, 71, 74, 65, selectedIndex);
        }
    }

    /**
     * Shows string 178 under the heading of string 32. The number of visible lines depends on the
     * language: 26 for "en", 21 for "cz", 18 for system-font languages, 23 otherwise.
     */
    public void drawAboutScreen(Graphics g) {
        drawBubbleBackground(g);

        g.setColor(0x011576);

        drawLabel(g, app.getString(32), 120, 100, 65);

        if (app.language.equals("en")) {
            drawWrapped(g, app.getString(178), (app.getCanvasWidth() >> 1), (app.getCanvasWidth() >> 1), 25, 65, 17, 0, 2);
        } else if (app.language.equals("cz")) {
            drawWrapped(g, app.getString(178), (app.getCanvasWidth() >> 1), (app.getCanvasWidth() >> 1), 20, 65, 17, 0, 2);
        } else if (app.language.equals("el") || app.language.equals("ru") || app.language.equals("zh-hans") || app.language.equals("zh-hant")) {
            drawWrapped(g, app.getString(178), (app.getCanvasWidth() >> 1), (app.getCanvasWidth() >> 1), 17, 65, 17, 0, 2);
        } else {
            drawWrapped(g, app.getString(178), (app.getCanvasWidth() >> 1), (app.getCanvasWidth() >> 1), 22, 65, 17, 0, 2);
        }
    }

    /**
     * Credits (string 225) wrapped 60 pixels narrower than the canvas, 19 lines at a time.
     */
    public void drawCreditsScreen(Graphics g) {
        drawBubbleBackground(g);

        drawWrapped(g,
                app.getString(225),
                (app.getCanvasWidth() >> 1),
                (app.getCanvasWidth() - 60),
                18,
                70,
                17,
                0,
                2);
    }

    /**
     * Tutorial scene: board, helper characters and the step text selected by {@code introStep}.
     */
    public void drawTutorial(Graphics g) {
        app.renderBoardPieces(g);

        // Steps 1 and 2 share string 97 and steps 10 and 11 share string 105. Step 15 and beyond
        // keep the previous textKey.
        switch (introStep) {
            case 0:
                textKey = 96;
                break;
            case 1:
                textKey = 97;
                break;
            case 2:
                textKey = 97;
                break;
            case 3:
                textKey = 98;
                break;
            case 4:
                textKey = 99;
                break;
            case 5:
                textKey = 100;
                break;
            case 6:
                textKey = 101;
                break;
            case 7:
                textKey = 102;
                break;
            case 8:
                textKey = 103;
                break;
            case 9:
                textKey = 104;
                break;
            case 10:
                textKey = 105;
                break;
            case 11:
                textKey = 105;
                break;
            case 12:
                textKey = 106;
                break;
            case 13:
                textKey = 107;
                break;
            case 14:
                textKey = 84;
                break;
            default:
                break;
        }
        // Actors 0..3 are painted up to step 15. Actor 0 waits until actor 2's animation 4 reaches
        // frame 12, step 11 shows only actor 3, and step 15 hides actors 0 and 1.
        for (int i = 0; i <= 3; i++) {
            GameBoard.introActors[i].setFlags(0);

            if (introStep <= 15 && (i != 0 || GameBoard.introActors[2].getAnimation() != 4 || GameBoard.introActors[2].getFrameIndex() >= 12)
                    && (introStep != 11 || i != 0 && i != 2 && i != 1) && (introStep != 15 || i != 0 && i != 1)) {
                GameBoard.introActors[i].update(app.animTick);
                GameBoard.introActors[i].paint(g);
            }
        }

        // Step 11 ends on its own once actor 3's time reaches 5940: the banner restarts on
        // animation 175 at (165, 193) and the text for step 12 is selected.
        if (introStep == 11 && GameBoard.introActors[3].getTime() >= 5940) {
            introStep++;
            introBanner.setAnimation(175);
            bannerX = 165;
            bannerY = 193;
            textKey = 106;
        }

        // Text appears only once actor 2 has reached frame 12 of animation 4, so the words follow
        // the actor's entrance; "pt" starts 10 pixels further right.
        if (introStep <= 14 && GameBoard.introActors[2].getAnimation() == 4 && GameBoard.introActors[2].getFrameIndex() == 12 && introStep != 11) {
            if (app.language.equals("pt")) {
                drawWrapped(g, app.getString(textKey), 65, 140 - textOffset, 10, 41, -1, 0, 2);
            } else {
                drawWrapped(g, app.getString(textKey), 55, 140 - textOffset, 10, 41, -1, 0, 2);
            }
        }

        // The banner is shown on steps 3, 4, 9 and 12 only.
        if (introStep == 3 || introStep == 4 || introStep == 12 || introStep == 9) {
            introBanner.setX(bannerX);
            introBanner.setY(bannerY);

            introBanner.setFlags(0);
            introBanner.update(app.animTick);

            // The banner's own offsets are added to bannerX and bannerY each frame, so its motion
            // builds up from frame to frame.
            bannerX += introBanner.getX();
            bannerY += introBanner.getY();

            introBanner.paint(g);
        }

        // The board frame is drawn last so it overlaps the actors.
        app.renderBoardFrame(g);

        // The tutorial ends when actor 2's animation 5 reaches time 1040. Its sheets and sprites
        // are released, the counters cleared, and the game moves to state 8.
        if (introStep == 15 && GameBoard.introActors[2].getAnimation() == 5 && GameBoard.introActors[2].getTime() == 1040) {
            app.releaseResources();

            actorSheet = null;
            actorFrames = null;
            GameBoard.introActors = null;
            app.sprites = null;
            panelSheet = null;
            introTimer = 0;
            ballSheet = null;

            state = 8;
            app.stopSound();
            nextIntroBubble = 0;
            frameCounter = 0;
            nextBubble = 0;
            runState();
        }
    }

    /**
     * Level intro scene: board, helper characters and the story text for the current level.
     */
    public void drawLevelIntro(Graphics g) {

        // Adventure levels other than 0 use the story steps. Step 2 waits for one actor's timeline
        // to pass a per-level time, then moves to step 3.
        if (app.mode == 0 && app.level != 0) {

            app.renderBoardPieces(g);

            switch (introStep) {
                case 0:
                    if (app.level == 1) {
                        textKey = 80;
                        break;
                    }
                    if (app.level == 5) {
                        textKey = 82;
                        break;
                    }
                    if (app.level == 12) {
                        textKey = 86;
                        break;
                    }
                    if (app.level == 18) {
                        textKey = 88;
                        break;
                    }
                    if (app.level == 8) {
                        textKey = 90;
                        break;
                    }
                    if (app.level == 14) {
                        textKey = 93;
                        break;
                    }
                    if (app.level == 0) {
                        textKey = 96;
                    }
                    break;
                case 1:
                    if (app.level == 1) {
                        textKey = 81;
                        break;
                    }
                    if (app.level == 5) {
                        textKey = 83;
                        break;
                    }
                    if (app.level == 12) {
                        textKey = 87;
                        break;
                    }
                    if (app.level == 18) {
                        textKey = 89;
                        break;
                    }
                    if (app.level == 14) {
                        textKey = 94;
                    }
                    break;
                case 2:
                    if (app.level == 1 && GameBoard.introActors[5].getTime() >= 1760
                            || app.level == 8 && GameBoard.introActors[5].getTime() >= 3000
                            || app.level == 14 && GameBoard.introActors[5].getTime() >= 2870
                            || app.level == 5 && GameBoard.introActors[3].getTime() >= 4600
                            || app.level == 12 && GameBoard.introActors[3].getTime() >= 2070
                            || app.level == 18 && GameBoard.introActors[5].getTime() >= 5160) {
                        textKey = 84;
                        introStep = 3;
                        // runState runs here because the intro soft keys depend on introStep: for
                        // levels above 0, steps below 3 use layout 8 and later steps use layout
                        // 14.
                        runState();
                    }
                    break;
                case 3:
                    textKey = 84;
                    break;
                default:
                    break;
            }
        }

        // Levels 1, 8, 14 and 18 place actor 3 at (71, 54) and follow the marker with actor 4.
        // Level 0 is handed to drawTutorial.
        if (app.mode == 0 && (app.level == 1 || app.level == 8 || app.level == 14 || app.level == 0 || app.level == 18)) {
            if (app.level != 0) {

                for (int i = 0; i <= 5; i++) {

                    GameBoard.introActors[3].setX(71);
                    GameBoard.introActors[3].setY(54);
                    GameBoard.introActors[4].setX(app.markerX);
                    GameBoard.introActors[4].setY(app.markerY);

                    GameBoard.introActors[i].setFlags(0);

                    // Step 2 shows only actors 4 and 5. Other steps show all six, except that
                    // actors 0 and 3 wait for frame 12 of actor 2's animation 2 and step 4 also
                    // hides actor 1.
                    if (introStep != 0 && introStep != 1 && introStep != 3 && introStep != 4) {
                        if (introStep == 2 && (i == 4 || i == 5)) {
                            GameBoard.introActors[i].update(app.animTick);
                            GameBoard.introActors[i].paint(g);
                        }
                    } else if (i != 0 && i != 3 || GameBoard.introActors[2].getAnimation() != 2 || GameBoard.introActors[2].getFrameIndex() >= 12) {
                        if (introStep == 4) {
                            if (i != 0 && i != 3 && i != 1) {
                                GameBoard.introActors[i].update(app.animTick);
                                GameBoard.introActors[i].paint(g);
                            }
                        } else {
                            GameBoard.introActors[i].update(app.animTick);
                            GameBoard.introActors[i].paint(g);
                        }
                    }
                }

                // Steps 0 and 1 show text once actor 2 reaches frame 12; step 3 shows it while
                // actor 2 is on animation 2.
                if (introStep != 0 && introStep != 1) {
                    if (introStep == 3 && GameBoard.introActors[2].getAnimation() == 2) {
                        drawWrapped(g, app.getString(textKey), 60, 140 - textOffset, 10, 81, -1, 0, 2);
                    }
                } else if (GameBoard.introActors[2].getAnimation() == 2 && GameBoard.introActors[2].getFrameIndex() == 12) {
                    drawWrapped(g, app.getString(textKey), 60, 140 - textOffset, 10, 81, -1, 0, 2);
                }
            } else {
                drawTutorial(g);
            }
        } else if (app.mode == 0 && (app.level == 5 || app.level == 12)) {

            // Levels 5 and 12 use actor 5 where the other story levels use actor 3, with the same
            // step rules.
            for (int i = 0; i <= 5; i++) {

                GameBoard.introActors[5].setX(71);
                GameBoard.introActors[5].setY(54);
                GameBoard.introActors[4].setX(app.markerX);
                GameBoard.introActors[4].setY(app.markerY);

                GameBoard.introActors[i].setFlags(0);

                if (introStep != 0 && introStep != 1 && introStep != 3 && introStep != 4) {
                    if (introStep == 2 && (i == 4 || i == 3)) {
                        GameBoard.introActors[i].update(app.animTick);
                        GameBoard.introActors[i].paint(g);
                    }
                } else if (i != 0 && i != 5 || GameBoard.introActors[2].getFrameIndex() >= 12) {
                    if (introStep == 4) {
                        if (i != 0 && i != 5 && i != 1) {
                            GameBoard.introActors[i].update(app.animTick);
                            GameBoard.introActors[i].paint(g);
                        }
                    } else {
                        GameBoard.introActors[i].update(app.animTick);
                        GameBoard.introActors[i].paint(g);
                    }
                }
            }

            if (introStep != 0 && introStep != 1) {
                if (introStep == 3) {
                    drawWrapped(g, app.getString(textKey), 60, 140 - textOffset, 10, 81, -1, 0, 2);
                }
            } else if (GameBoard.introActors[2].getFrameIndex() == 12) {
                drawWrapped(g, app.getString(textKey), 60, 140 - textOffset, 10, 81, -1, 0, 2);
            }
        } else if (app.mode == 1 || app.mode == 2) {

            // Puzzle and arcade have three text steps (152..154 or 155..157). Reaching step 3
            // jumps straight to 4 and refreshes the soft keys through runState.
            switch (introStep) {
                case 0:
                    if (app.mode == 1) {
                        textKey = 152;
                        break;
                    }
                    if (app.mode == 2) {
                        textKey = 155;
                    }
                    break;
                case 1:
                    if (app.mode == 1) {
                        textKey = 153;
                        break;
                    }
                    if (app.mode == 2) {
                        textKey = 156;
                    }
                    break;
                case 2:
                    if (app.mode == 1) {
                        textKey = 154;
                        break;
                    }
                    if (app.mode == 2) {
                        textKey = 157;
                    }
                    break;
                case 3:
                    textKey = 84;
                    introStep = 4;
                    runState();
                    break;
                default:
                    break;
            }

            app.renderBoardPieces(g);

            // Actors 0 and 1 are never painted here, so only actors 2 and 3 appear for puzzle and
            // arcade.
            for (int i = 0; i <= 3; i++) {
                if ((app.mode == 1 && (introStep == 0 || introStep == 1 || introStep == 2 || introStep == 3 || introStep == 4)
                        || app.mode == 2 && (introStep == 0 || introStep == 1 || introStep == 2 || introStep == 3 || introStep == 4))
                        && (i != 0 || GameBoard.introActors[2].getAnimation() != 2 || GameBoard.introActors[2].getFrameIndex() >= 12)
                        && i != 0 && i != 1) {
                    GameBoard.introActors[i].update(app.animTick);
                    GameBoard.introActors[i].paint(g);
                }
            }

            // Text shows once actor 2 reaches frame 12 of animation 4; "cz" wraps 15 pixels
            // narrower.
            if ((introStep == 0 || introStep == 1 || introStep == 2 || introStep == 3 || introStep == 4)
                    && GameBoard.introActors[2].getAnimation() == 4 && GameBoard.introActors[2].getFrameIndex() == 12) {
                if (app.language.equals("cz")) {
                    drawWrapped(g, app.getString(textKey), 60, 140 - textOffset - 15, 10, 47, -1, 0, 2);
                } else {
                    drawWrapped(g, app.getString(textKey), 60, 140 - textOffset, 10, 47, -1, 0, 2);
                }
            }
        }

        // The board frame covers the intro for adventure levels above 0, the first puzzle stage
        // and arcade.
        if ((app.mode == 0 && app.level != 0) || (app.mode == 1 && app.puzzleStage == 0) || (app.mode == 2)) {
            app.renderBoardFrame(g);
        }

        // The intro ends when actor 2 finishes its closing animation: time 1140 on animation 3 in
        // adventure, or time 1040 on animation 5 in puzzle and arcade.
        if ((((app.mode == 0 || app.mode == 2) && introStep == 4) || (app.mode == 1 && introStep == 4))
                && ((app.mode == 0 && GameBoard.introActors[2].getAnimation() == 3 && GameBoard.introActors[2].getTime() == 1140)
                || ((app.mode == 1 || app.mode == 2) && GameBoard.introActors[2].getAnimation() == 5 && GameBoard.introActors[2].getTime() == 1040))) {

            // The references are cleared before releaseResources; sceneSheet becomes null so
            // loadScene will reload the scene for play.
            actorSheet = null;
            actorFrames = null;
            GameBoard.introActors = null;
            sceneFrames = null;
            sceneSheet = null;
            sceneImage = null;
            GameBoard.boardFrame = null;
            GameBoard.sceneLayers = null;
            app.sprites = null;
            panelSheet = null;
            introTimer = 0;
            ballSheet = null;

            app.releaseResources();

            // Moves on to state 8 and resets the bubble counters, so the next background starts a
            // fresh cycle.
            state = 8;
            app.stopSound();
            nextIntroBubble = 0;
            frameCounter = 0;
            nextBubble = 0;

            runState();
        }

        int yPos = 0;

        if (!app.language.equals("el") && !app.language.equals("ru") && !app.language.equals("zh-hans") && !app.language.equals("zh-hant")) {
            drawText(g, app.getString(166), 210, 40, 68, 2);
        } else {
            yPos = 11;
        }

        // The level caption and number repeat the HUD layout so they stay on screen during the
        // intro.
        int level = (app.level % 5) + 1;

        if (app.mode == 0) {
            drawText(g, level + "", 221, 60 + yPos, 80, 2);
        } else if (app.mode == 1) {
            drawText(g, (app.puzzleStage + 1) + "", 221, 60 + yPos, 80, 2);
        } else if (app.mode == 2) {
            drawText(g, arcadeLevel + "", 221, 60 + yPos, 80, 2);
        }
    }

    /**
     * Loading screen before the level intro: falling bubbles while the intro resources load step by step.
     */
    public void drawIntroLoader(Graphics g) {
        app.background.draw(g, 0, 0, 0, 0);

        // For the first 31 frames only the backdrop is drawn. After that a bubble falls from y -10
        // every 20 frames, with speed 2..5 and a random x.
        if (introTimer > 30) {
            if (frameCounter % 20 == 0) {
                int x = app.randomInRange(10, 200);
                int speed = app.randomInRange(2, 5);
                int frame = app.randomInRange(0, 4);

                app.allocSlot(5, speed, x, -10, 0, 0, nextIntroBubble);
                introSprites[nextIntroBubble].setAnimation(frame);

                nextIntroBubble++;
                // Wraps after slot 9, matching the ten introSprites created by drawIntro.
                if (nextIntroBubble > 9) {
                    nextIntroBubble = 0;
                }
            }

            app.moveSlots();

            if (frameCounter >= 121) {
                frameCounter = 0;
            } else {
                frameCounter++;
            }
        }

        // Compares the old value: the transition to the intro screen (state 17) happens on the
        // call that finds introTimer at 151. The switch below sees the already incremented value.
        if (introTimer++ > 150) {
            app.playSound(10);
            state = 17;

            // The bubble slot pool is reset before runState, whose buildTouchAreas also resets it,
            // so the intro starts with no falling bubbles.
            app.resetSlotPool();
            runState();
            MemoryAccess.release(null);
        } else if (app.mode == 0 && (app.level == 1 || app.level == 8 || app.level == 14 || app.level == 0 || app.level == 18 || app.level == 5 || app.level == 12)
                || (app.mode == 1 && app.puzzleStage == 0) || (app.mode == 2)) {
            // Only levels that have an intro scene load resources. Other levels just wait out the
            // timer and still move to state 17.
            switch (introTimer) {

                case 5:
                    if (tileSheet == null) {
                        tileFrames = MemoryAccess.loadStates(3073);
                        tileSheet = MemoryAccess.createAnimator(3072);
                        tileSheet.setStates(tileFrames);

                        // The tutorial, the first puzzle stage and arcade get introBanner; the
                        // tutorial also gets tile frame 145 replaced by a copy shifted 50 pixels
                        // and its y shift set to 50.
                        if (app.mode == 0 && app.level == 0 || app.mode == 1 && app.puzzleStage == 0 || app.mode == 2) {
                            if (app.mode == 0) {
                                tileFrames[145] = tileFrames[145].withShiftX(50);
                                tileFrames[145].setShiftY(50);
                            }

                            introBanner = new Sprite();
                            introBanner.setAnimator(tileSheet);
                            if (app.mode == 0) {
                                introBanner.setAnimation(174);
                            }
                        }
                    }
                    break;

                case 10:
                    if (actorSheet == null) {
                        actorFrames = MemoryAccess.loadStates(9217);
                        actorSheet = MemoryAccess.createAnimator(9216);
                        actorSheet.setStates(actorFrames);

                        // Six actors by default, five for the tutorial, four for puzzle and
                        // arcade. Actors 0..2 use the actor sheet and the rest use the tile sheet
                        // loaded at step 5, so that step has to come first.
                        int count = 6;

                        if (app.mode == 0 && app.level == 0) {
                            count = 5;
                        } else if (app.mode == 1 || app.mode == 2) {
                            count = 4;
                        }

                        GameBoard.introActors = new Sprite[count];

                        for (int i = 0; i <= count - 1; i++) {
                            GameBoard.introActors[i] = new Sprite();
                            if (i <= 2) {
                                GameBoard.introActors[i].setAnimator(actorSheet);
                            } else {
                                GameBoard.introActors[i].setAnimator(tileSheet);
                            }
                        }
                    }
                    break;

                case 15:
                    if (app.mode == 2) {
                        arcadeWorld = 0;
                    }
                    // Arcade always starts in scene group 0; loadScene does nothing if a scene
                    // sheet is still loaded.
                    loadScene();
                    break;

                // The tutorial, puzzle and arcade start actors 0..2 on animations 6, 7 and 4;
                // story levels use 0, 1 and 2. Actor 3 onwards get per-level or per-mode
                // animations.
                case 20:
                    if (app.mode == 0 && app.level == 0 || app.mode == 1 || app.mode == 2) {
                        GameBoard.introActors[2].setAnimation(4);
                        GameBoard.introActors[0].setAnimation(6);
                        GameBoard.introActors[1].setAnimation(7);
                        if (app.mode == 1) {
                            GameBoard.introActors[3].setAnimation(179);
                        } else if (app.mode == 2) {
                            GameBoard.introActors[3].setAnimation(180);
                        }
                    } else {
                        GameBoard.introActors[2].setAnimation(2);
                        GameBoard.introActors[0].setAnimation(0);
                        GameBoard.introActors[1].setAnimation(1);
                    }
                    if (app.mode == 0) {
                        if (app.level == 1) {
                            GameBoard.introActors[3].setAnimation(10);
                            GameBoard.introActors[4].setAnimation(24);
                            GameBoard.introActors[5].setAnimation(160);
                            break;
                        }
                        if (app.level == 8) {
                            GameBoard.introActors[3].setAnimation(11);
                            GameBoard.introActors[4].setAnimation(24);
                            GameBoard.introActors[5].setAnimation(161);
                            break;
                        }
                        if (app.level == 14) {
                            GameBoard.introActors[3].setAnimation(15);
                            GameBoard.introActors[4].setAnimation(24);
                            GameBoard.introActors[5].setAnimation(164);
                            break;
                        }
                        if (app.level == 0) {
                            GameBoard.introActors[3].setAnimation(165);
                            break;
                        }
                        if (app.level == 18) {
                            GameBoard.introActors[5].setAnimation(169);
                            GameBoard.introActors[4].setAnimation(24);
                            GameBoard.introActors[3].setAnimation(14);
                            break;
                        }
                        if (app.level == 5) {
                            GameBoard.introActors[3].setAnimation(181);
                            GameBoard.introActors[4].setAnimation(24);
                            GameBoard.introActors[5].setAnimation(19);
                            break;
                        }
                        if (app.level == 12) {
                            GameBoard.introActors[3].setAnimation(208);
                            GameBoard.introActors[4].setAnimation(24);
                            GameBoard.introActors[5].setAnimation(13);
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        // Russian and Greek wrap the loading text (string 208) over two lines; other languages
        // draw it as one line.
        if (!app.language.equals("ru") && !app.language.equals("el")) {
            drawText(g, app.getString(208), (app.getCanvasWidth() >> 1), (app.getCanvasHeight() >> 1) + 60, 65, 0);
        } else {
            drawWrapped(g, app.getString(208), (app.getCanvasWidth() >> 1), (app.getCanvasWidth() >> 1) - 20, 2, (app.getCanvasHeight() >> 1) + 60, 17, 0, 0);
        }
    }

    /**
     * Single row 28, which drawRow extends with the sound on/off word.
     */
    public void drawOptionsMenu(Graphics g) {
        int xCenter = 120;
        int yPos = 100;
        drawBubbleBackground(g);
        drawLabel(g, app.getString(26), xCenter, yPos, 65);
        drawRow(g, 28, 28, 65, selectedIndex);
    }

    /**
     * Adventure shows strings 169 and 168. Puzzle result types 0, 1 and 2 pick the title and
     * second message, and system-font languages pass fontId 100 to force black text.
     */
    public void drawLostScreen(Graphics g) {
        app.background.draw(g, 0, 0, 0, 0);
        if (app.mode == 0) {
            drawText(g, app.getString(169), app.getCanvasWidth() >> 1, 80, 65, 1);
            drawWrapped(g, app.getString(168), app.getCanvasWidth() >> 1, (app.getCanvasWidth() >> 1) - 20, 13, 130, 17, 0, 0);
        } else if (app.mode == 1) {
            GameBoard.menuBubbles[5].update(app.animTick);
            GameBoard.menuBubbles[5].setX(80);
            GameBoard.menuBubbles[5].setY(71);
            GameBoard.menuBubbles[5].paint(g);
            int fontId = 0;
            if (app.language.equals("el") || app.language.equals("ru") || app.language.equals("zh-hans") || app.language.equals("zh-hant")) {
                fontId = 100;
            }
            if (app.resultType == 0) {
                drawText(g, app.getString(175), app.getCanvasWidth() >> 1, 45, 65, 1);
                drawWrapped(g, app.getString(170), app.getCanvasWidth() >> 1, (app.getCanvasWidth() >> 1) - 20, 13, 160, 17, 0, fontId);
                drawWrapped(g, app.getString(176), app.getCanvasWidth() >> 1, (app.getCanvasWidth() >> 1) - 20, 13, 240, 17, 0, fontId);
            } else if (app.resultType == 1) {
                drawText(g, app.getString(173), app.getCanvasWidth() >> 1, 45, 65, 1);
                drawWrapped(g, app.getString(170), app.getCanvasWidth() >> 1, (app.getCanvasWidth() >> 1) - 20, 13, 160, 17, 0, fontId);
                drawWrapped(g, app.getString(174), app.getCanvasWidth() >> 1, (app.getCanvasWidth() >> 1) - 20, 13, 240, 17, 0, fontId);
            } else if (app.resultType == 2) {
                drawText(g, app.getString(171), app.getCanvasWidth() >> 1, 45, 65, 1);
                drawWrapped(g, app.getString(170), app.getCanvasWidth() >> 1, (app.getCanvasWidth() >> 1) - 20, 13, 160, 17, 0, fontId);
                drawWrapped(g, app.getString(172), app.getCanvasWidth() >> 1, (app.getCanvasWidth() >> 1) - 20, 13, 240, 17, 0, fontId);
            }
        }
        // The key animation and blinker run in both modes, over the text.
        GameBoard.keyFrames[0].update(app.animTick);
        GameBoard.keyFrames[0].setX(0);
        GameBoard.keyFrames[0].setY(0);
        GameBoard.keyFrames[0].paint(g);
        drawBlinker(g);
    }

    /**
     * Credits string 225 wrapped to half the canvas width, 6 lines centered vertically.
     */
    public void drawExitCredits(Graphics g) {
        drawBubbleBackground(g);
        drawWrapped(g, app.getString(225), app.getCanvasWidth() >> 1, app.getCanvasWidth() >> 1, 5, app.getCanvasHeight() >> 1, 17, 0, 0);
    }

    /**
     * Help text (string 35) wrapped 20 pixels narrower than the canvas, with visible lines by
     * language: 26 for "en", 21 for "cz", 23 for other bitmap languages, 18 for system-font ones.
     */
    public void drawHelpScreen(Graphics g) {
        drawBubbleBackground(g);
        g.setColor(0x011576);
        drawLabel(g, app.getString(33), 120, 100, 65);
        if (app.language.equals("en")) {
            drawWrapped(g, app.getString(35), app.getCanvasWidth() >> 1, app.getCanvasWidth() - 20, 25, 65, 17, 0, 2);
        } else if (app.language.equals("cz")) {
            drawWrapped(g, app.getString(35), app.getCanvasWidth() >> 1, app.getCanvasWidth() - 20, 20, 65, 17, 0, 2);
        } else if (!app.language.equals("el") && !app.language.equals("ru") && !app.language.equals("zh-hans") && !app.language.equals("zh-hant")) {
            drawWrapped(g, app.getString(35), app.getCanvasWidth() >> 1, app.getCanvasWidth() - 20, 22, 65, 17, 0, 2);
        } else {
            drawWrapped(g, app.getString(35), app.getCanvasWidth() >> 1, app.getCanvasWidth() - 20, 17, 65, 17, 0, 2);
        }
    }

    /**
     * Draws a panel 14 pixels narrower than the canvas under the help heading, with no body text.
     */
    public void drawHelpPanel(Graphics g) {
        drawBubbleBackground(g);
        g.setColor(0x011576);
        app.drawPanel(g, 7, 50, app.getCanvasWidth() - 14, 235, 100);
        drawLabel(g, app.getString(33), 120, 100, 65);
    }

    /**
     * Rows 32 and 33 under heading 31.
     */
    public void drawInfoMenu(Graphics g) {
        int xCenter = 120;
        int yPos = 100;
        drawBubbleBackground(g);
        drawLabel(g, app.getString(31), xCenter, yPos, 65);
        drawRow(g, 32, 33, 65, selectedIndex);
    }

    /**
     * Heading 42 over string 43, wrapped and centered vertically.
     */
    public void drawConfirmScreen(Graphics g) {
        int xCenter = 120;
        int yPos = 100;
        drawBubbleBackground(g);
        drawLabel(g, app.getString(42), xCenter, yPos, 65);
        drawWrapped(g, app.getString(43), app.getCanvasWidth() >> 1, app.getCanvasWidth() >> 1, 5, app.getCanvasHeight() >> 1, 17, 0, 0);
    }

    /**
     * Briefly shows message 160 after the left soft key or a screen tap, unless input is locked.
     */
    public void drawNameHint(Graphics g) {
        int yPos;
        // The system-font layout places the hint 14 pixels higher; on state 31 it moves to just
        // below the screen middle.
        if (!app.language.equals("el") && !app.language.equals("ru") && !app.language.equals("zh-hans") && !app.language.equals("zh-hant")) {
            yPos = app.getCanvasHeight() - 62 + 15;
        } else {
            yPos = app.getCanvasHeight() - 76 + 15;
        }
        if (state == 31) {
            if (!app.language.equals("el") && !app.language.equals("ru") && !app.language.equals("zh-hans") && !app.language.equals("zh-hant")) {
                yPos = (app.getCanvasHeight() >> 1) - 19 + 60;
            } else {
                yPos = (app.getCanvasHeight() >> 1) + 60 + 60;
            }
        }
        if ((isLeftSoftPressed() || isScreenTapped()) && !nameEntered) {
            showNameHint = true;
        }
        // Once shown, the hint stays for 19 frames and then clears itself, whatever input follows.
        if (showNameHint) {
            flashTicks++;
            if (flashTicks < flashLimit) {
                drawWrapped(g, app.getString(160), app.getCanvasWidth() >> 1, app.getCanvasWidth() >> 1, 5, yPos, 17, 0, 0);
            } else {
                flashTicks = 0;
                showNameHint = false;
            }
        }
    }

    /**
     * The hint stays for 29 frames; on the 30th it is hidden and showHint is cleared.
     */
    public void drawSlotHint(Graphics g) {
        hintTicks++;
        if (hintTicks < 30) {
            drawText(g, app.getString(177), 120, 260, 65, 0);
        } else {
            hintTicks = 0;
            showHint = false;
        }
    }

    /**
     * Loads the background scene of the current level group once.
     */
    public void loadScene() {
        // Scene group by mode: adventure uses level / 5 (levels 5..9 are group 1), puzzle uses
        // stage / 3, arcade uses arcadeWorld. Groups 0, 2 and 3 get one layer plus ambient
        // sprites, group 1 gets two layers plus movers, and group 4 gets two layers.
        if (sceneSheet == null) {
            sceneFrames = null;
            if (app.mode == 0 && app.level / 5 == 0 || app.mode == 1 && (app.puzzleStage == 0 || app.puzzleStage == 1 || app.puzzleStage == 2)
                    || app.mode == 2 && arcadeWorld == 0) {
                sceneImage = MemoryAccess.loadImage(19458);
                sceneFrames = MemoryAccess.loadStates(19457);
                sceneSheet = MemoryAccess.createAnimator(19456);
                sceneSheet.setStates(sceneFrames);
                int count = 1;
                GameBoard.sceneLayers = new Sprite[count];
                for (int i = 0; i < count; i++) {
                    GameBoard.sceneLayers[i] = new Sprite();
                    GameBoard.sceneLayers[i].setAnimator(sceneSheet);
                    GameBoard.sceneLayers[i].setAnimation(0);
                }
                loadAmbient();
            } else if (app.mode == 0 && app.level / 5 == 1 || app.mode == 1 && (app.puzzleStage == 3 || app.puzzleStage == 4 || app.puzzleStage == 5)
                    || app.mode == 2 && arcadeWorld == 1) {
                sceneImage = MemoryAccess.loadImage(16387);
                sceneFrames = MemoryAccess.loadStates(16385);
                sceneSheet = MemoryAccess.createAnimator(16384);
                sceneSheet.setStates(sceneFrames);
                int count = 2;
                GameBoard.sceneLayers = new Sprite[count];
                for (int i = 0; i < count; i++) {
                    GameBoard.sceneLayers[i] = new Sprite();
                    GameBoard.sceneLayers[i].setAnimator(sceneSheet);
                }
                GameBoard.sceneLayers[0].setAnimation(5);
                GameBoard.sceneLayers[1].setX(40);
                GameBoard.sceneLayers[1].setY(230);
                GameBoard.sceneLayers[1].setAnimation(0);
                // Group 1 places its second layer at (40, 230) and sets up the background movers,
                // which drawMovers animates only for this group.
                initMovers();
            } else if (app.mode == 0 && app.level / 5 == 2 || app.mode == 1 && (app.puzzleStage == 6 || app.puzzleStage == 7 || app.puzzleStage == 8)
                    || app.mode == 2 && arcadeWorld == 2) {
                sceneImage = MemoryAccess.loadImage(17411);
                sceneFrames = MemoryAccess.loadStates(17409);
                sceneSheet = MemoryAccess.createAnimator(17408);
                sceneSheet.setStates(sceneFrames);
                int count = 1;
                GameBoard.sceneLayers = new Sprite[count];
                for (int i = 0; i < count; i++) {
                    GameBoard.sceneLayers[i] = new Sprite();
                    GameBoard.sceneLayers[i].setAnimator(sceneSheet);
                    GameBoard.sceneLayers[i].setAnimation(0);
                }
                loadAmbient();
            } else if (app.mode == 0 && app.level / 5 == 4 || app.mode == 1 && (app.puzzleStage == 12 || app.puzzleStage == 13 || app.puzzleStage == 14)
                    || app.mode == 2 && arcadeWorld == 4) {
                sceneImage = MemoryAccess.loadImage(18435);
                sceneFrames = MemoryAccess.loadStates(18433);
                sceneSheet = MemoryAccess.createAnimator(18432);
                sceneSheet.setStates(sceneFrames);
                int count = 2;
                GameBoard.sceneLayers = new Sprite[count];
                for (int i = 0; i < count; i++) {
                    GameBoard.sceneLayers[i] = new Sprite();
                    GameBoard.sceneLayers[i].setAnimator(sceneSheet);
                }
                GameBoard.sceneLayers[0].setAnimation(0);
                GameBoard.sceneLayers[1].setAnimation(1);
            } else if (app.mode == 0 && app.level / 5 == 3 || app.mode == 1 && (app.puzzleStage == 9 || app.puzzleStage == 10 || app.puzzleStage == 11)
                    || app.mode == 2 && arcadeWorld == 3) {
                sceneImage = MemoryAccess.loadImage(20483);
                sceneFrames = MemoryAccess.loadStates(20481);
                sceneSheet = MemoryAccess.createAnimator(20480);
                sceneSheet.setStates(sceneFrames);
                int count = 1;
                GameBoard.sceneLayers = new Sprite[count];
                for (int i = 0; i < count; i++) {
                    GameBoard.sceneLayers[i] = new Sprite();
                    GameBoard.sceneLayers[i].setAnimator(sceneSheet);
                    GameBoard.sceneLayers[i].setAnimation(0);
                }
                loadAmbient();
            }
            // The board frame is loaded with every scene: animation 0 for adventure, 1 for puzzle
            // and arcade.
            GameState[] states = MemoryAccess.loadStates(21505);
            frameSheet = MemoryAccess.createAnimator(21504);
            frameSheet.setStates(states);
            GameBoard.boardFrame = new Sprite();
            GameBoard.boardFrame.setAnimator(frameSheet);
            if (app.mode != 2 && app.mode != 1) {
                GameBoard.boardFrame.setAnimation(0);
            } else {
                GameBoard.boardFrame.setAnimation(1);
            }
        }
    }

    /**
     * Creates one sprite per mover on the scene sheet, so loadScene has to set sceneSheet first.
     */
    public void initMovers() {
        GameBoard.moverSprites = new Sprite[moverCount];
        for (int i = 0; i < moverCount; i++) {
            GameBoard.moverSprites[i] = new Sprite();
            GameBoard.moverSprites[i].setAnimator(sceneSheet);
        }
        for (int i = 0; i < movers.length; i++) {
            // Each mover starts 10..40 pixels further right on a lane that is a multiple of 50. A
            // mover already moving left is reversed and placed at the right bound.
            movers[i][moverX] += app.randomInRange(10, 40);
            movers[i][moverY] = app.randomInRange(1, 5);
            movers[i][moverY] *= 50;
            if (movers[i][moverState] == stateOn) {
                movers[i][moverSpeed] *= -1;
                movers[i][moverX] = moverMaxX;
            }
        }
        // Sprites start at fixed positions with animations 2..4; drawMovers replaces the positions
        // with the movers values on its first frame.
        GameBoard.moverSprites[0].setX(5);
        GameBoard.moverSprites[0].setY(50);
        GameBoard.moverSprites[0].setAnimation(2);
        GameBoard.moverSprites[1].setX(5);
        GameBoard.moverSprites[1].setY(150);
        GameBoard.moverSprites[1].setAnimation(3);
        GameBoard.moverSprites[2].setX(5);
        GameBoard.moverSprites[2].setY(210);
        GameBoard.moverSprites[2].setAnimation(4);
    }

    /**
     * Moves the three background movers across the screen, turning them around or restarting them at random.
     */
    public void drawMovers(Graphics g) {
        // Movers run only in scene group 1; other groups draw nothing.
        if (app.mode == 0 && app.level / 5 == 1 || app.mode == 1 && (app.puzzleStage == 3 || app.puzzleStage == 4 || app.puzzleStage == 5)
                || app.mode == 2 && arcadeWorld == 1) {
            for (int i = 0; i < 3; i++) {
                // A mover moving right (stateOff) that passes 310 either turns back, with state
                // and speed flipped, or restarts at -70. Either way it gets a new lane.
                if (movers[i][moverState] == stateOff && movers[i][moverX] > moverMaxX) {
                    if (app.randomInRange(0, 1) == 0) {
                        movers[i][moverState] = stateOn;
                        movers[i][moverSpeed] *= -1;
                    } else {
                        movers[i][moverState] = stateOff;
                        movers[i][moverX] = moverMinX;
                    }
                    movers[i][moverY] = app.randomInRange(1, 5);
                    movers[i][moverY] *= 50;
                }
                // A mover moving left that passes -70 either turns back, with its sprite flags
                // cleared, or restarts at 310.
                if (movers[i][moverState] == stateOn && movers[i][moverX] < moverMinX) {
                    if (app.randomInRange(0, 1) == 0) {
                        movers[i][moverState] = stateOff;
                        GameBoard.moverSprites[i].setFlags(0);
                        movers[i][moverSpeed] *= -1;
                    } else {
                        movers[i][moverState] = stateOn;
                        movers[i][moverX] = moverMaxX;
                    }
                    movers[i][moverY] = app.randomInRange(1, 5);
                    movers[i][moverY] *= 50;
                }
                // Example: a mover at x 305 with speed 1 reaches 306 this frame; once past 310 it
                // is turned or restarted on the following frame.
                movers[i][moverX] += movers[i][moverSpeed];
                GameBoard.moverSprites[i].setX(movers[i][moverX]);
                GameBoard.moverSprites[i].setY(movers[i][moverY]);
                if (movers[i][moverState] == stateOn) {
                    GameBoard.moverSprites[i].setFlags(2);
                }
                GameBoard.moverSprites[i].update(app.animTick);
                GameBoard.moverSprites[i].paint(g);
            }
            return;
        }
    }

    /**
     * Eight ambient sprites on one sheet start at y -500, above the screen, on animations 2..9.
     * drawAmbient later plays a subset chosen by scene group.
     */
    public void loadAmbient() {
        int count = 8;
        GameState[] states = MemoryAccess.loadStates(24577);
        app.ambientSheet = MemoryAccess.createAnimator(24576);
        app.ambientSheet.setStates(states);
        GameBoard.ambientSprites = new Sprite[count];
        for (int i = 0; i < count; i++) {
            GameBoard.ambientSprites[i] = new Sprite();
            GameBoard.ambientSprites[i].setAnimator(app.ambientSheet);
            GameBoard.ambientSprites[i].setY(-500);
        }
        GameBoard.ambientSprites[0].setAnimation(2);
        GameBoard.ambientSprites[1].setAnimation(3);
        GameBoard.ambientSprites[2].setAnimation(4);
        GameBoard.ambientSprites[3].setAnimation(5);
        GameBoard.ambientSprites[4].setAnimation(6);
        GameBoard.ambientSprites[5].setAnimation(7);
        GameBoard.ambientSprites[6].setAnimation(8);
        GameBoard.ambientSprites[7].setAnimation(9);
        // Group 0 adds two scene sprites at (170, 270) and (87, 161); group 2 adds one at (36,
        // 190). Group 3 uses the ambient sprites alone.
        if (app.mode == 0 && app.level / 5 == 0 || app.mode == 1 && (app.puzzleStage == 0 || app.puzzleStage == 1 || app.puzzleStage == 2)
                || app.mode == 2 && arcadeWorld == 0) {
            GameBoard.sceneSprites = new Sprite[2];
            for (int i = 0; i < 2; i++) {
                GameBoard.sceneSprites[i] = new Sprite();
                GameBoard.sceneSprites[i].setAnimator(app.ambientSheet);
            }
            GameBoard.sceneSprites[0].setX(170);
            GameBoard.sceneSprites[0].setY(270);
            GameBoard.sceneSprites[1].setX(87);
            GameBoard.sceneSprites[1].setY(161);
            GameBoard.sceneSprites[0].setAnimation(0);
            GameBoard.sceneSprites[1].setAnimation(0);
        }
        if (app.mode == 0 && app.level / 5 == 2 || app.mode == 1 && (app.puzzleStage == 6 || app.puzzleStage == 7 || app.puzzleStage == 8)
                || app.mode == 2 && arcadeWorld == 2) {
            GameBoard.sceneSprites = new Sprite[1];
            for (int i = 0; i < 1; i++) {
                GameBoard.sceneSprites[i] = new Sprite();
                GameBoard.sceneSprites[i].setAnimator(app.ambientSheet);
            }
            GameBoard.sceneSprites[0].setX(36);
            GameBoard.sceneSprites[0].setY(190);
            GameBoard.sceneSprites[0].setAnimation(0);
            return;
        }
    }

    /**
     * Plays the ambient scene animations and restarts finished ones at random.
     */
    public void drawAmbient(Graphics g) {
        // Group 0 plays scene sprites 0..1 and ambient sprites 0..2, group 2 plays scene sprite 0
        // and ambient 3..4, group 3 plays ambient 5..7. Other groups draw nothing here.
        if (app.mode == 0 && app.level / 5 == 0 || app.mode == 1 && (app.puzzleStage == 0 || app.puzzleStage == 1 || app.puzzleStage == 2)
                || app.mode == 2 && arcadeWorld == 0) {
            for (int i = 0; i < 2; i++) {
                if (GameBoard.sceneSprites[i].update(app.animTick)) {
                    GameBoard.sceneSprites[i].paint(g);
                }
            }
            for (int i = 0; i < 3; i++) {
                GameBoard.ambientSprites[i].update(app.animTick);
                GameBoard.ambientSprites[i].paint(g);
            }
            // A finished animation restarts only when random rolls hit one value, so each effect
            // returns at irregular intervals. Ambient restarts also pick a new y.
            if (!GameBoard.sceneSprites[0].update(app.animTick) && app.randomInRange(0, 60) == 30) {
                GameBoard.sceneSprites[0].setAnimation(0);
            }
            if (!GameBoard.sceneSprites[1].update(app.animTick) && app.randomInRange(0, 60) == 30) {
                GameBoard.sceneSprites[1].setAnimation(0);
            }
            if (!GameBoard.ambientSprites[0].update(app.animTick) && app.randomInRange(0, 60) == 30 && app.randomInRange(0, 5) == 3) {
                GameBoard.ambientSprites[0].setY(-50 + app.randomInRange(30, 100));
                GameBoard.ambientSprites[0].setAnimation(2);
            }
            if (!GameBoard.ambientSprites[1].update(app.animTick) && app.randomInRange(10, 150) == 50 && app.randomInRange(0, 5) == 0) {
                GameBoard.ambientSprites[1].setY(app.randomInRange(80, 160));
                GameBoard.ambientSprites[1].setAnimation(3);
            }
            if (!GameBoard.ambientSprites[2].update(app.animTick) && app.randomInRange(10, 140) == 40 && app.randomInRange(0, 5) == 3) {
                GameBoard.ambientSprites[2].setY(50 + app.randomInRange(30, 50));
                GameBoard.ambientSprites[2].setAnimation(4);
            }
            return;
        }
        if (app.mode == 0 && app.level / 5 == 2 || app.mode == 1 && (app.puzzleStage == 6 || app.puzzleStage == 7 || app.puzzleStage == 8)
                || app.mode == 2 && arcadeWorld == 2) {
            for (int i = 0; i < 1; i++) {
                GameBoard.sceneSprites[i].update(app.animTick);
                GameBoard.sceneSprites[i].paint(g);
            }
            for (int i = 3; i < 5; i++) {
                GameBoard.ambientSprites[i].update(app.animTick);
                GameBoard.ambientSprites[i].paint(g);
            }
            if (!GameBoard.ambientSprites[3].update(app.animTick) && app.randomInRange(10, 80) == 70 && app.randomInRange(0, 5) == 3) {
                GameBoard.ambientSprites[3].setY(app.randomInRange(0, 5));
                GameBoard.ambientSprites[3].setAnimation(5);
            }
            if (!GameBoard.ambientSprites[4].update(app.animTick) && app.randomInRange(10, 100) == 40 && app.randomInRange(0, 5) == 3) {
                GameBoard.ambientSprites[4].setY(app.randomInRange(10, 15));
                GameBoard.ambientSprites[4].setAnimation(6);
            }
            return;
        }
        if (app.mode == 0 && app.level / 5 == 3 || app.mode == 1 && (app.puzzleStage == 9 || app.puzzleStage == 10 || app.puzzleStage == 11)
                || app.mode == 2 && arcadeWorld == 3) {
            for (int i = 5; i < 8; i++) {
                GameBoard.ambientSprites[i].update(app.animTick);
                if (GameBoard.ambientSprites[i].update(app.animTick)) {
                    GameBoard.ambientSprites[i].paint(g);
                }
            }
            if (!GameBoard.ambientSprites[5].update(app.animTick) && app.randomInRange(0, 100) == 50 && app.randomInRange(0, 5) == 3) {
                GameBoard.ambientSprites[5].setY(app.randomInRange(0, 5));
                GameBoard.ambientSprites[5].setAnimation(7);
            }
            if (!GameBoard.ambientSprites[6].update(app.animTick) && app.randomInRange(10, 150) == 140 && app.randomInRange(0, 5) == 3) {
                GameBoard.ambientSprites[6].setY(0 - app.randomInRange(10, 15));
                GameBoard.ambientSprites[6].setAnimation(8);
            }
            if (!GameBoard.ambientSprites[7].update(app.animTick) && app.randomInRange(10, 150) == 140 && app.randomInRange(0, 5) == 3) {
                GameBoard.ambientSprites[7].setY(-70);
                GameBoard.ambientSprites[7].setAnimation(9);
            }
            return;
        }
    }

    /**
     * Three rows (0..2). The hint from showHint is drawn over them while it lasts.
     */
    public void drawSlotMenu(Graphics g) {
        drawBubbleBackground(g);
        drawRow(g, 0, 2, 65, selectedIndex);
        if (showHint) {
            drawSlotHint(g);
        }
    }

    /**
     * Same three rows as drawSlotMenu, without the hint.
     */
    public void drawDeleteMenu(Graphics g) {
        drawBubbleBackground(g);
        drawRow(g, 0, 2, 65, selectedIndex);
    }

    /**
     * Heading 139 and prompt 109, then the name buffer and the hint.
     */
    public void drawNameEntry(Graphics g) {
        drawBubbleBackground(g);
        int xCenter = 120;
        int yPos = 100;
        drawLabel(g, app.getString(139), xCenter, yPos, 65);
        drawText(g, app.getString(109), xCenter, yPos, 65, 0);
        drawName(g);
        drawNameHint(g);
    }

    /**
     * Notice string 149, wrapped and centered vertically.
     */
    public void drawNoticeScreen(Graphics g) {
        drawBubbleBackground(g);
        drawWrapped(g, app.getString(149), 120, app.getCanvasWidth() >> 1, 5, app.getCanvasHeight() >> 1, 17, 0, 0);
    }

    /**
     * Shows the trophy art for lastTrophy (frame 31 + lastTrophy) under an animated trophy sprite;
     * the trophy name and message appear once the animation ends.
     */
    public void drawTrophyScreen(Graphics g) {
        drawBubbleBackground(g);
        int xCenter = app.getCanvasWidth() >> 1;
        drawLabel(g, app.getString(151), xCenter, 65, 65);
        app.trophySheet.draw(g, 31 + lastTrophy, 120, 200, 0);
        int count = GameBoard.trophySprites[0].getFrameIndex();
        GameBoard.trophySprites[0].update(app.animTick);
        GameBoard.trophySprites[0].setX(120);
        GameBoard.trophySprites[0].setY(200);
        // Fires on the frame the sprite moves onto frame 1, so the sound plays once per animation
        // rather than every frame.
        if (trophyFrame != count && count == 1) {
            app.playSound(6);
        }
        trophyFrame = (byte) count;
        GameBoard.trophySprites[0].paint(g);
        if (!GameBoard.trophySprites[0].update(app.animTick)) {
            drawText(g, app.getString(143 + lastTrophy), app.getCanvasWidth() >> 1, app.getCanvasHeight() - 100, 65, 2);
            drawWrapped(g, app.getString(150), app.getCanvasWidth() >> 1, app.getCanvasWidth() >> 1, 7, app.getCanvasHeight() - 80, 17, 0, 0);
        }
    }

    /**
     * Heading 162 over string 161.
     */
    public void drawUnlockScreen(Graphics g) {
        drawBubbleBackground(g);
        drawLabel(g, app.getString(162), 120, 65, 65);
        drawWrapped(g, app.getString(161), app.getCanvasWidth() >> 1, app.getCanvasWidth() >> 1, 5, (app.getCanvasHeight() >> 1) - 20, 17, 0, 0);
    }

    /**
     * Notice string 164, wrapped and centered vertically.
     */
    public void drawLockedScreen(Graphics g) {
        drawBubbleBackground(g);
        drawWrapped(g, app.getString(164), app.getCanvasWidth() >> 1, app.getCanvasWidth() >> 1, 5, app.getCanvasHeight() >> 1, 17, 0, 0);
    }

    /**
     * Loading screen before play: falling bubbles while the level resources load step by step.
     */
    public void drawLevelLoader(Graphics g) {
        app.background.draw(g, 0, 0, 0, 0);

        // Same falling-bubble loader as drawIntroLoader, starting after 51 frames, with x on a
        // 20-pixel grid (20..220).
        if (introTimer > 50) {
            if (frameCounter % 20 == 0) {
                int x = app.randomInRange(1, 11) * 20;
                int speed = app.randomInRange(2, 5);
                int frame = app.randomInRange(0, 4);

                app.allocSlot(5, speed, x, -10, 0, 0, nextIntroBubble);
                introSprites[nextIntroBubble].setAnimation(frame);

                nextIntroBubble++;
                if (nextIntroBubble > 9) {
                    nextIntroBubble = 0;
                }
            }

            app.moveSlots();

            if (frameCounter >= 121) {
                frameCounter = 0;
            } else {
                frameCounter++;
            }
        }

        // After 141 loading frames play starts (state 9). The played flags it sets later change
        // text colours and line limits in drawText and drawWrapped.
        if (introTimer++ > 140) {
            state = 9;
            if (app.mode == 1) {
                app.puzzlePlayed = 1;
            }
            if (app.mode == 0) {
                app.adventurePlayed = 1;
            }
            app.resetSlotPool();
            MemoryAccess.release(null);
            runState();
        } else {
            switch (introTimer) {

                // Resources load at timer values 5, 10, ..., 40, in an order later steps depend
                // on: tiles, balls, board, point arrays, spawn side, play init, HUD, then keys and
                // backdrop.
                case 5:
                    if (tileSheet == null) {
                        tileFrames = MemoryAccess.loadStates(3073);
                        tileSheet = MemoryAccess.createAnimator(3072);
                        tileSheet.setStates(tileFrames);

                        // cells[0] holds tile sprites: index 0 is the base tile, 5 a spare, 10..86
                        // the 77 board cells and 90 the current piece.
                        app.cells = new Sprite[2][];
                        app.cells[0] = new Sprite[100];
                    }
                    break;

                case 10:
                    if (ballSheet == null) {
                        ballFrames = MemoryAccess.loadStates(11265);
                        ballSheet = MemoryAccess.createAnimator(11264);
                        ballSheet.setStates(ballFrames);
                        // cells[1] gets 201 ball sprites, created at step 15.
                        app.cells[1] = new Sprite[201];
                    }
                    if (app.cells[0][0] == null) {
                        app.cells[0][0] = new Sprite();
                        app.cells[0][0].setAnimator(tileSheet);
                        app.cells[0][0].setAnimation(24);
                    }
                    break;

                case 15:
                    {
                        // Arcade builds a random board; adventure and puzzle build theirs through
                        // setupBoard.
                        if (app.mode != 0 && app.mode != 1) {
                            if (app.mode == 2) {
                                app.setupRandomBoard();
                            }
                        } else {
                            app.setupBoard();
                        }

                        int rowStart = 0;

                        for (int i = 0; i < 201; i++) {
                            if (app.cells[1][i] == null) {
                                app.cells[1][i] = new Sprite();
                                app.cells[1][i].setAnimator(ballSheet);
                            }
                        }

                        // Board cells are stored row by row after the first 10 entries.
                        for (int y = 10; y >= 0; y--) {
                            for (int x = 0; x < 7; x++) {
                                // Rows are stored from the bottom up: row 10 takes indices 10..16
                                // and row 0 takes 80..86, since rowStart grows by 7 per row.
                                int index = x + rowStart;
                                app.cells[0][10 + index] = new Sprite();
                                app.cells[0][10 + index].setAnimator(tileSheet);

                                // -1 (an empty cell) shows tile 8; values above 23 get a sprite
                                // with no animation set.
                                if (app.grid[y][x] <= 23) {
                                    if (app.grid[y][x] == -1) {
                                        app.cells[0][10 + index].setAnimation(8);
                                    } else {
                                        app.cells[0][10 + index].setAnimation(app.grid[y][x]);
                                    }
                                }
                                // True only at column 6, the last of the row, so rowStart moves to
                                // the next block of seven.
                                if (x % 7 == 6 && x != 0) {
                                    rowStart += x + 1;
                                }
                            }
                        }

                        if (app.mode == 0) {
                            app.currentPiece = app.chooseColorIndex();
                            app.colorOffset = app.currentPiece;
                        } else if (app.mode == 2) {
                            // Arcade picks a random piece 0..7, moving 4 to 5, so piece 4 is never
                            // dealt there.
                            app.currentPiece = app.randomInRange(0, 7);
                            if (app.currentPiece == 4) {
                                app.currentPiece++;
                            }
                            app.colorOffset = app.currentPiece;
                        } else if (app.mode == 1) {
                            // Puzzle stages deal a fixed list of pieces from
                            // GameConfig.STAGE_PIECES, then switch to chooseColorIndex;
                            // piecesDealt counts every piece dealt.
                            if (app.piecesDealt < GameConfig.STAGE_PIECES[app.puzzleStage].length) {
                                app.currentPiece = GameConfig.STAGE_PIECES[app.puzzleStage][app.piecesDealt];
                                app.piecesDealt++;
                            } else {
                                app.currentPiece = app.chooseColorIndex();
                            }
                        }

                        // The current piece is shown on cell 90 with animation 27 plus the piece
                        // number.
                        app.cells[0][90] = new Sprite();
                        app.cells[0][90].setAnimator(tileSheet);
                        app.cells[0][90].setAnimation(27 + app.currentPiece);

                        if (app.cells[0][5] == null) {
                            app.cells[0][5] = new Sprite();
                            app.cells[0][5].setAnimator(tileSheet);
                        }

                        if (app.mode == 0) {
                            if (state == 9) {
                                app.playCount++;
                            }

                            // In adventure a next piece equal to the current one adds to
                            // app.matchCount.
                            app.nextPiece = app.chooseColorIndex();
                            if (app.nextPiece == app.currentPiece) {
                                app.matchCount++;
                            }
                        } else if (app.mode == 2) {
                            app.nextPiece = app.pickPieceType();
                        } else if (app.mode == 1) {
                            if (app.piecesDealt < GameConfig.STAGE_PIECES[app.puzzleStage].length) {
                                app.nextPiece = GameConfig.STAGE_PIECES[app.puzzleStage][app.piecesDealt];
                                app.piecesDealt++;
                            } else {
                                app.piecesDealt++;
                                app.nextPiece = app.chooseColorIndex();
                            }
                        }

                        if (app.mode == 2) {
                            arcadeWorld = 0;
                        }

                        // Loads the scene group after the board; in arcade the group is 0, set
                        // just above.
                        loadScene();

                        if (shotSheet == null) {
                            GameState[] states = MemoryAccess.loadStates(8193);
                            shotSheet = MemoryAccess.createAnimator(8192);
                            shotSheet.setStates(states);

                            GameBoard.bubble = new Sprite();
                            GameBoard.bubble.setAnimator(shotSheet);
                        }

                        // Cell pixel positions are filled once the board is set up.
                        computeSlotGrid();
                        break;
                    }

                case 20:
                    // Four sets of 77 single-point arrays, one per board cell, plus four
                    // single-point panels.
                    cellSpritesA = new Point[77][];
                    cellSpritesB = new Point[77][];
                    cellSpritesC = new Point[77][];
                    cellSpritesD = new Point[77][];
                    for (int ix = 0; ix < 77; ix++) {
                        cellSpritesA[ix] = new Point[1];
                        cellSpritesB[ix] = new Point[1];
                        cellSpritesC[ix] = new Point[1];
                        cellSpritesD[ix] = new Point[1];
                    }

                    for (int ix = 0; ix < 77; ix++) {
                        for (int iy = 0; iy < 1; iy++) {
                            cellSpritesA[ix][iy] = new Point();
                            cellSpritesB[ix][iy] = new Point();
                            cellSpritesC[ix][iy] = new Point();
                            cellSpritesD[ix][iy] = new Point();
                        }
                    }

                    panelA = new Point[1][];
                    panelA[0] = new Point[1];
                    panelA[0][0] = new Point();

                    panelB = new Point[1][];
                    panelB[0] = new Point[1];
                    panelB[0][0] = new Point();

                    panelC = new Point[1][];
                    panelC[0] = new Point[1];
                    panelC[0][0] = new Point();

                    panelD = new Point[1][];
                    panelD[0] = new Point[1];
                    panelD[0][0] = new Point();
                    break;

                case 25:
                    // Random side 0 or 1, each followed by a random lane 0..4.
                    spawnSide = app.randomInRange(0, 1);

                    if (spawnSide == 1) {
                        spawnLane = app.randomInRange(0, 4);
                        break;
                    }
                    if (spawnSide == 0) {
                        spawnLane = app.randomInRange(0, 4);
                    }
                    break;

                case 30:
                    app.initPlay();
                    break;

                case 35:
                    app.hudPanel = MemoryAccess.loadImage(39936);
                    app.initAimSprite();
                    break;

                case 40:
                    {
                        // Counts the cells of the level's key list that are not -1 and copies them
                        // in order into app.keyCells; keyCount is added to rather than reset here.
                        for (int j = 0; j < GameConfig.LEVEL_KEYS[app.level].length; j++) {
                            if (GameConfig.LEVEL_KEYS[app.level][j] != -1) {
                                app.keyCount++;
                            }
                        }
                        if (app.keyCount > 0) {
                            app.keyCells = new int[app.keyCount];
                            int n = 0;
                            for (int j = 0; j < GameConfig.LEVEL_KEYS[app.level].length; j++) {
                                if (GameConfig.LEVEL_KEYS[app.level][j] != -1) {
                                    app.keyCells[n] = GameConfig.LEVEL_KEYS[app.level][j];
                                    n++;
                                }
                            }
                        }

                        GameState[] states = MemoryAccess.loadStates(5121);
                        backdrop = MemoryAccess.createAnimator(5120);
                        backdrop.setStates(states);
                        break;
                    }

                default:
                    break;
            }

            // Loading caption: string 223 for adventure, 210 for puzzle (wrapped for Polish), 214
            // otherwise.
            if (app.mode == 0) {
                drawText(g, app.getString(223), (app.getCanvasWidth() >> 1), (app.getCanvasHeight() >> 1) + 60, 65, 1);
            } else if (app.mode == 1) {
                if (!app.language.equals("pl")) {
                    drawText(g, app.getString(210), (app.getCanvasWidth() >> 1), (app.getCanvasHeight() >> 1) + 60, 65, 1);
                } else {
                    drawWrapped(g,
                            app.getString(210),
                            (app.getCanvasWidth() >> 1),
                            app.getCanvasWidth() - 20,
                            2,
                            (app.getCanvasHeight() >> 1) + 60,
                            17,
                            0,
                            1);
                }
            } else {
                drawText(g, app.getString(214), (app.getCanvasWidth() >> 1), (app.getCanvasHeight() >> 1) + 60, 65, 1);
            }
        }
    }

    public void drawLangSelect(Graphics g) {

        drawBackground(g);

        // playedOnce triggers a one-time switch to soft-key layout 1 and is cleared on the same
        // frame.
        if (playedOnce) {
            setSoftKeys(1);
        }
        playedOnce = false;

        int titleY = 48;
        int xCenter = 120;
        int listY = 90;

        // The title is drawn in the current language with a fresh black system text style. French
        // splits it over two lines.
        app.textColor = 0;
        app.systemText = Settings.create(1, app.textColor);

        if (app.language.equals("en")) {
            app.systemText.drawText(g, "Select Language", xCenter, titleY - 5, 65);
        }

        if (app.language.equals("bp")) {
            app.systemText.drawText(g, "Selecionar idioma", xCenter, titleY - 5, 65);
        }

        if (app.language.equals("cz")) {
            app.systemText.drawText(g, "Vybrat jazyk", xCenter, titleY - 5, 65);
        }

        if (app.language.equals("de")) {
            app.systemText.drawText(g, "W\u00e4hle Sprache", xCenter, titleY - 5, 65);
        }

        if (app.language.equals("fr")) {
            app.systemText.drawText(g, "S\u00e9lectionner ", xCenter, titleY - 14, 65);
            app.systemText.drawText(g, "la langue", xCenter, titleY + 5, 65);
        }

        if (app.language.equals("it")) {
            app.systemText.drawText(g, "Seleziona Lingua", xCenter, titleY - 5, 65);
        }

        if (app.language.equals("pl")) {
            app.systemText.drawText(g, "Wyb\u00f3r j\u0119zyka", xCenter, titleY - 5, 65);
        }

        if (app.language.equals("ru")) {
            app.systemText.drawText(g, "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u044f\u0437\u044b\u043a", xCenter, titleY - 5, 65);
        }

        if (app.language.equals("pt")) {
            app.systemText.drawText(g, "Selecionar idioma", xCenter, titleY - 5, 65);
        }

        if (app.language.equals("es")) {
            app.systemText.drawText(g, "Selecciona idioma", xCenter, titleY - 5, 65);
        }

        if (app.language.equals("sn")) {
            app.systemText.drawText(g, "Selecciona idioma", xCenter, titleY - 5, 65);
        }

        if (app.language.equals("zh-hans")) {
            app.systemText.drawText(g, "\u9009\u62e9\u8bed\u8a00", xCenter, titleY - 5, 65);
        }

        if (app.language.equals("zh-hant")) {
            app.systemText.drawText(g, "\u9078\u64c7\u8a9e\u8a00", xCenter, titleY - 5, 65);
        }

        if (app.language.equals("el")) {
            app.systemText.drawText(g, "\u0395\u03c0\u03b9\u03bb\u03bf\u03b3\u03ae \u0393\u03bb\u03ce\u03c3\u03c3\u03b1\u03c2", xCenter, titleY - 5, 65);
        }

        // Rebuilt every frame: each shipped code is mapped to its display name. A code with no
        // entry leaves that slot unchanged.
        for (int i = 0; i < app.languageCount; i++) {
            if (app.shippedLanguages[i].equals("bp")) {
                shippedNames[i] = langNames[0];
            } else if (app.shippedLanguages[i].equals("cz")) {
                shippedNames[i] = langNames[1];
            } else if (app.shippedLanguages[i].equals("de")) {
                shippedNames[i] = langNames[2];
            } else if (app.shippedLanguages[i].equals("el")) {
                shippedNames[i] = langNames[3];
            } else if (app.shippedLanguages[i].equals("en")) {
                shippedNames[i] = langNames[4];
            } else if (app.shippedLanguages[i].equals("es")) {
                shippedNames[i] = langNames[5];
            } else if (app.shippedLanguages[i].equals("fr")) {
                shippedNames[i] = langNames[6];
            } else if (app.shippedLanguages[i].equals("hr")) {
                shippedNames[i] = langNames[7];
            } else if (app.shippedLanguages[i].equals("hu")) {
                shippedNames[i] = langNames[8];
            } else if (app.shippedLanguages[i].equals("it")) {
                shippedNames[i] = langNames[9];
            } else if (app.shippedLanguages[i].equals("nl")) {
                shippedNames[i] = langNames[10];
            } else if (app.shippedLanguages[i].equals("pl")) {
                shippedNames[i] = langNames[11];
            } else if (app.shippedLanguages[i].equals("pt")) {
                shippedNames[i] = langNames[12];
            } else if (app.shippedLanguages[i].equals("ro")) {
                shippedNames[i] = langNames[13];
            } else if (app.shippedLanguages[i].equals("ru")) {
                shippedNames[i] = langNames[14];
            } else if (app.shippedLanguages[i].equals("sk")) {
                shippedNames[i] = langNames[15];
            } else if (app.shippedLanguages[i].equals("sn")) {
                shippedNames[i] = langNames[16];
            } else if (app.shippedLanguages[i].equals("zh-hans")) {
                shippedNames[i] = langNames[17];
            } else if (app.shippedLanguages[i].equals("zh-hant")) {
                shippedNames[i] = langNames[18];
            }
        }

        // Up to five rows show at a time, starting at 0 until the cursor reaches row 5 and from
        // langListTop after that. With fewer than 7 languages every row is shown.
        int first;
        if (selectedIndex < 5) {
            first = 0;
        } else {
            first = langListTop;
        }
        int end = first + 5;
        if (app.languageCount < 7) {
            first = 0;
            end = app.languageCount;
        }

        for (int i = first; i < end; i++) {
            try {
                // The selected row is drawn in red and the others in black, each with a fresh
                // style.
                if (selectedIndex == i) {
                    app.textColor = 0xFF0000;
                    app.systemText = Settings.create(3, app.textColor);
                } else {
                    app.textColor = 0;
                    app.systemText = Settings.create(3, app.textColor);
                }

                app.systemText.drawText(g,
                        shippedNames[i],
                        xCenter,
                        listY + 5 + ((i - first) * (rowGap + 30)),
                        65);

                // Each row sits 30 pixels plus rowGap below the one before, with a frame under its
                // text.
                app.menuSheet.draw(g, 13, 120, listY + ((i - first) * (rowGap + 30)), 0);

            } catch (Exception e) {
                // A failure on one row is printed and the loop moves on to the next row.
                System.out.println("here " + e);
            }
        }

        // Arrows show when rows remain below (down) or above (up) the visible window.
        if (first < app.languageCount - 5) {
            drawScrollArrow(g, 3, 107, 380);
        }
        if (first > 0) {
            drawScrollArrow(g, 2, 120, 380);
        }
    }

    /**
     * Name entry without heading: prompt 109 at a language-dependent y, then the name buffer and
     * the hint.
     */
    public void drawEmptySlotName(Graphics g) {
        int xCenter = 120;

        int yBase;
        if (!app.language.equals("el") && !app.language.equals("ru") && !app.language.equals("zh-hans") && !app.language.equals("zh-hant")) {
            yBase = 235;
        } else {
            yBase = 210;
        }

        drawMenuBg(g);

        drawText(g, app.getString(109), xCenter, yBase, 65, 0);
        drawName(g);
        drawNameHint(g);
    }

    /**
     * Draws the unlocked stage buttons with their names.
     */
    public void drawTrophyRoom(Graphics g) {

        // Background and heading are drawn 40 pixels higher, then the translation is undone so the
        // trophies use screen coordinates.
        g.translate(0, -40);
        drawBubbleBackground(g);

        int xCenter = 120;
        int yCenter = 65;

        int nameY = 0;

        if (app.language.equals("el") || app.language.equals("ru")) {
            nameY = 15;
        }

        drawLabel(g, app.getString(110), xCenter, yCenter, 65);

        g.translate(0, 40);

        // Trophy base art (frame 0) and the overlay for the unlocked count (frame 26 +
        // lastTrophy); system-font languages move it down 15 pixels.
        app.trophySheet.draw(g, 0, 0, nameY, 0);
        app.trophySheet.draw(g, 26 + lastTrophy, 0, nameY, 0);

        GameBoard.trophyHighlights[trophyShown].update(app.animTick);
        GameBoard.trophyHighlights[trophyShown].setX(0);
        GameBoard.trophyHighlights[trophyShown].setY(-1 + nameY);
        GameBoard.trophyHighlights[trophyShown].paint(g);

        // Names are drawn for trophies 0..lastTrophy at trophyNamePos. German and several other
        // languages wrap them within 85 pixels; Chinese moves them 10 pixels down.
        for (int index = 0; index <= lastTrophy; index++) {
            if (app.language.equals("fr")) {
                if (index == 0) {
                    drawText(g, app.getString(143 + index), trophyNamePos[index][0] + 10, trophyNamePos[index][1], 65, 2);
                } else {
                    drawText(g, app.getString(143 + index), trophyNamePos[index][0], trophyNamePos[index][1], 65, 2);
                }
            } else if (app.language.equals("de")) {
                drawWrapped(g, app.getString(143 + index), trophyNamePos[index][0], trophyNamePos[index][0] + 85, 2, trophyNamePos[index][1], 17, 0, 2);
            } else if (!app.language.equals("it") && !app.language.equals("pt") && !app.language.equals("bp")
                    && !app.language.equals("sn") && !app.language.equals("cz") && !app.language.equals("pl")
                    && !app.language.equals("es")) {
                if (!app.language.equals("zh-hans") && !app.language.equals("zh-hant")) {
                    // Greek and Russian show only the selected name, below.
                    if (!app.language.equals("el") && !app.language.equals("ru")) {
                        drawText(g, app.getString(143 + index), trophyNamePos[index][0], trophyNamePos[index][1], 65, 2);
                    }
                } else {
                    drawText(g, app.getString(143 + index), trophyNamePos[index][0], trophyNamePos[index][1] + 10, 65, 2);
                }
            } else {
                drawWrapped(g, app.getString(143 + index), trophyNamePos[index][0], trophyNamePos[index][0] + 85, 2, trophyNamePos[index][1] - 10, 17, 0, 2);
            }
        }
        // Greek and Russian show only the highlighted trophy's name, wrapped at the top.
        if (app.language.equals("el") || app.language.equals("ru")) {
            drawWrapped(g, app.getString(143 + trophyShown), xCenter, xCenter, 4, 50, 17, 0, 2);
        }
    }

    /**
     * Title string 116 over rows 117..121.
     */
    public void drawWorldMenu(Graphics g) {
        drawBubbleBackground(g);

        drawText(g, app.getString(116), 120, 100, 65, 1);
        drawRow(g, 117, 121, 65, selectedIndex);
    }

    /**
     * Heading 122 over rows 123..137.
     */
    public void drawPuzzleMenu(Graphics g) {
        drawBubbleBackground(g);

        drawLabel(g, app.getString(122), 120, 100, 65);
        drawRow(g, 123, 137, 65, selectedIndex);
    }

    public void drawModeMenu(Graphics g) {
        drawBubbleBackground(g);

        drawLabel(g, app.getString(7), 120, 100, 65);

        // Rows 16..19 show only when trophiesOpen is set and menuReduced is not, matching the
        // extra row that runState case 24 allows for.
        if (menuReduced) {
            drawRow(g, 17, 19, 65, selectedIndex);
        } else if (trophiesOpen) {
            drawRow(g, 16, 19, 65, selectedIndex);
        } else {
            drawRow(g, 17, 19, 65, selectedIndex);
        }
    }

    /**
     * Rows 139 and 140.
     */
    public void drawUsedSlotMenu(Graphics g) {
        drawBubbleBackground(g);

        drawRow(g, 139, 140, 65, selectedIndex);
    }

    public void drawMainMenu(Graphics g) {
        drawMenuBg(g);
        drawRow(g, 1, 6, 65, selectedIndex);

        // The highlight and side arrows are placed relative to their own current offsets, near the
        // single menu row drawn at y 295 or 305.
        GameBoard.highlights[app.highlight].update(app.animTick);
        GameBoard.highlights[app.highlight].setX(GameBoard.highlights[app.highlight].getX());
        GameBoard.highlights[app.highlight].setY(280 + GameBoard.highlights[app.highlight].getY());
        GameBoard.highlights[app.highlight].paint(g);

        GameBoard.leftArrows[app.leftArrow].update(app.animTick);
        GameBoard.leftArrows[app.leftArrow].setX(2 + GameBoard.leftArrows[app.leftArrow].getX());
        GameBoard.leftArrows[app.leftArrow].setY(290 + GameBoard.leftArrows[app.leftArrow].getY());
        GameBoard.leftArrows[app.leftArrow].paint(g);

        GameBoard.rightArrows[app.rightArrow].update(app.animTick);
        GameBoard.rightArrows[app.rightArrow].setX(216 + GameBoard.rightArrows[app.rightArrow].getX());
        GameBoard.rightArrows[app.rightArrow].setY(290 + GameBoard.rightArrows[app.rightArrow].getY());
        GameBoard.rightArrows[app.rightArrow].paint(g);
    }

    /**
     * Starts a fresh six-position name with the cursor at 0. editLimit 20 keeps updateName's
     * auto-advance branch idle.
     */
    public void resetName() {
        cursorIndex = -1;
        cursorPos = 0;
        nameBuild = new StringBuffer(emptyMark);

        editFlag = 0;
        editLimit = 20;
        editIndex = -1;
        editStep = 0;
    }

    /**
     * Handles input on the name entry screen. Characters cycle through '<' (empty) and 'A'..'Z'.
     */
    public void updateName() {
        // Frame counters are reset before they pass 100 or 50, so they stay small.
        app.tickFrame();

        if (cursorTick > 100) {
            cursorTick = 0;
        }
        // After 51 frames without an up or down press, the cursor moves on if a letter was chosen
        // and the next position is empty. cursorPos < 5 keeps cursorPos + 1 inside the
        // six-character buffer.
        if (idleTimer++ > 50) {
            idleTimer = 0;
            cursorTick = 0;

            // After a pause, move on to the next empty position.
            if (cursorPos < 5 && letterChosen && (nameBuild.charAt(cursorPos + 1) == '-' || nameBuild.charAt(cursorPos + 1) == '<')) {
                cursorPos++;
                letterChosen = false;
                cursorChar = 60;
            }
        }

        // Clear on an empty position first steps back one place (clearing nameEntered at 0). The
        // position reached is then set to '<' and the letter state reset.
        if (isClearPressed()) {
            if (nameBuild.charAt(cursorPos) == '<' || nameBuild.charAt(cursorPos) == '-') {
                if (cursorPos > 0) {
                    cursorPos--;
                }
                if (cursorPos == 0) {
                    nameEntered = false;
                }
            }

            letterChosen = false;
            cursorChar = 60;
            nameBuild.setCharAt(cursorPos, (char) cursorChar);

            consumeKey(6);

        } else if (isLeftPressed()) {
            // Left and right only consume the key; the cursor moves through auto-advance instead.
            consumeKey(6);
        } else if (isRightPressed()) {
            consumeKey(7);
        } else if (isUpPressed()) {
            // The character changes on every third frame the key is seen, counted by cursorTick.
            if (cursorTick++ % 3 == 0) {
                cursorChar++;
            }
            idleTimer = 0;

            // Up cycles '<' (60), then 'A'..'Z' (65..90), then back to '<'. Codes 61..64 are
            // skipped by jumping straight to 65.
            if (cursorChar == 61) {
                cursorChar = 65;
            }
            if (cursorChar == 91) {
                cursorChar = 60;
            }

            nameBuild.setCharAt(cursorPos, (char) cursorChar);
            // letterChosen tracks whether the cursor now holds a letter rather than an empty mark.
            if (nameBuild.charAt(cursorPos) != '<' && nameBuild.charAt(cursorPos) != '-') {
                letterChosen = true;
            } else {
                letterChosen = false;
            }

        } else if (isDownPressed()) {
            if (cursorTick++ % 3 == 0) {
                cursorChar--;
            }

            idleTimer = 0;

            // Down runs the reverse cycle: below '<' wraps to 'Z', and below 'A' returns to '<'.
            if (cursorChar == 59) {
                cursorChar = 90;
            }
            if (cursorChar == 64) {
                cursorChar = 60;
            }
            nameBuild.setCharAt(cursorPos, (char) cursorChar);

            if (nameBuild.charAt(cursorPos) != '<' && nameBuild.charAt(cursorPos) != '-') {
                letterChosen = true;
            } else {
                letterChosen = false;
            }
        } else if (editLimit < 20 && ++editLimit == 20) {
            // Runs on the frame editLimit reaches 20, moving the cursor on once unless it is
            // already at the last position.
            if (cursorPos < nameBuild.length() - 1) {
                cursorPos++;
            }

            editIndex = 0;
            editStep = 0;
        }
    }

    /**
     * Stores the entered name in slot {@code slot} unless it is entirely empty.
     */
    public void storeName(int slot) {

        // Empty marks become spaces in the buffer itself. Example: "AB<<<<" becomes "AB    " with
        // emptyCount 4, and since 4 < 6 it is stored.
        emptyCount = 0;

        for (int index = 0; index < nameBuild.length(); index++) {
            if (nameBuild.charAt(index) == '<' || nameBuild.charAt(index) == '-') {
                emptyCount++;
                nameBuild.setCharAt(index, ' ');
            }
        }
        // A name with every position empty is not stored, so the slot keeps its old value.
        if (emptyCount < nameBuild.length()) {
            nameSlots[slot] = nameBuild.toString();
            playerName = nameSlots[slot];
        }
    }

    /**
     * Draws the name being entered with a blinking cursor. Without the bitmap font, empty positions are shown as
     * '-' while drawing.
     */
    public void drawName(Graphics g) {

        // Characters are 14 pixels apart from x 80: position 3 is drawn at 122.
        int dy = 0, rowY;

        if (!app.language.equals("el") && !app.language.equals("ru") && !app.language.equals("zh-hans") && !app.language.equals("zh-hant")) {
            rowY = 275;
        } else {
            rowY = 285;
        }

        // State 31 draws the name higher, at y 155.
        if (state == 31) {
            rowY = 155;
        }

        if (app.language.equals("el") || app.language.equals("ru") || app.language.equals("zh-hans") || app.language.equals("zh-hant")) {
            dy = 12;
        }

        for (int k = 0; k < nameBuild.length(); k++) {

            if (!app.language.equals("el") && !app.language.equals("ru") && !app.language.equals("zh-hans") && !app.language.equals("zh-hant")) {

                if (k != cursorPos) {
                    drawText(g, "" + nameBuild.charAt(k), 80 + k * 14, rowY + dy, 65, 0);
                }

                // The cursor character is drawn while bit 2 of idleTimer is clear: 4 frames shown,
                // 4 hidden.
                if ((idleTimer & 4) == 0) {
                    drawText(g, "" + nameBuild.charAt(cursorPos), 80 + cursorPos * 14, rowY + dy, 65, 0);
                }

            } else {

                // The system-font path shows '<' as '-' by swapping it in the buffer before
                // drawing and swapping back after. updateName therefore checks both marks.
                if (k != cursorPos) {
                    if (nameBuild.charAt(k) == '<') {
                        nameBuild.setCharAt(k, '-');
                    }
                    drawText(g, "" + nameBuild.charAt(k), 80 + k * 14, rowY + dy, 65, 0);
                }

                if ((idleTimer & 4) == 0) {
                    if (nameBuild.charAt(cursorPos) == '<') {
                        nameBuild.setCharAt(cursorPos, '-');
                    }

                    drawText(g, "" + nameBuild.charAt(cursorPos), 80 + cursorPos * 14, rowY + dy, 65, 0);
                }

                if (nameBuild.charAt(k) == '-') {
                    nameBuild.setCharAt(k, '<');
                }
            }

            // A cursor mark is drawn above the current position: frame 3 on state 31 and frame 2
            // elsewhere.
            if (k == cursorPos) {
                if (state == 31) {
                    arrowSheet.draw(g, 3, 75 + k * 14, rowY - 10, 0);
                } else {
                    arrowSheet.draw(g, 2, 75 + k * 14, rowY - 10, 0);
                }
            }
        }
        if (state == 31) {
            app.menuSheet.draw(g, 13, 120, rowY + 8, 0);
        } else {
            app.menuSheet.draw(g, 13, 120, rowY + 9, 0);
        }

        // The confirm caption (string 165) sits below the name; system-font languages wrap it over
        // two lines.
        if (!app.language.equals("el") && !app.language.equals("ru") && !app.language.equals("zh-hans") && !app.language.equals("zh-hant")) {
            if (state == 31) {
                drawText(g, app.getString(165), 120, rowY + 60, 65, 0);
            } else {
                drawText(g, app.getString(165), 120, 338, 65, 0);
            }
        } else if (state == 31) {
            drawWrapped(g, app.getString(165), 120, 120, 2, rowY + 70, 17, 0, 0);
        } else {
            drawWrapped(g, app.getString(165), 120, 120, 2, 345, 17, 0, 0);
        }
    }

    /**
     * Fills the pixel positions of the 11 x 7 board cells; odd rows are shifted right.
     */
    public void computeSlotGrid() {
        // Rows are 21 pixels apart from y 38 and columns 22 apart, with odd rows starting at x 52
        // instead of 41. Example: row 3, column 2 gives x = 44 + 52 = 96 and y = 63 + 38 = 101.
        for (int k = 10; k >= 0; k--) {
            int rowX = 41;
            if (k % 2 != 0) {
                rowX = 52;
            }

            for (int l = 0; l < 7; l++) {
                slotX[k][l] = l * 20 + rowX + l * 2;
                slotY[k][l] = k * 20 + 38 + k * 1;
            }
        }
    }

    /**
     * Selects which soft keys (left, right) are shown for a layout; -1 hides a key.
     */
    public void setSoftKeys(int mode) {
        // With hover active both keys are first hidden. Modes not listed below then leave them
        // hidden, while listed modes set them again.
        if (hoverIndex > -1) {
            hideSoftKeys();
        }

        // Several modes share a layout: 2, 5, 7 and 9 give left 0 and right 1, while 3, 8 and 10
        // give left 0 and right 2.
        switch (mode) {
            case 13:
                leftSoftKey = -1;
                rightSoftKey = -1;
                break;

            case 0:
                leftSoftKey = -1;
                rightSoftKey = 3;
                break;

            case 1:
                leftSoftKey = 0;
                rightSoftKey = -1;
                break;

            case 2:
                leftSoftKey = 0;
                rightSoftKey = 1;
                break;

            case 3:
                leftSoftKey = 0;
                rightSoftKey = 2;
                break;

            case 4:
                leftSoftKey = 0;
                rightSoftKey = -1;
                break;

            case 7:
                leftSoftKey = 0;
                rightSoftKey = 1;
                break;

            case 5:
                leftSoftKey = 0;
                rightSoftKey = 1;
                break;

            case 6:
                leftSoftKey = -1;
                rightSoftKey = 1;
                break;

            case 8:
                leftSoftKey = 0;
                rightSoftKey = 2;
                break;

            case 9:
                leftSoftKey = 0;
                rightSoftKey = 1;
                break;

            case 10:
                leftSoftKey = 0;
                rightSoftKey = 2;
                break;

            case 11:
                leftSoftKey = 0;
                rightSoftKey = -1;
                break;

            case 12:
                leftSoftKey = 0;
                rightSoftKey = 3;
                break;

            case 14:
                leftSoftKey = 0;
                rightSoftKey = 3;
                break;

            case 15:
                leftSoftKey = 0;
                rightSoftKey = -1;
                break;

            case 16:
                leftSoftKey = -1;
                rightSoftKey = 1;
                break;
        }
    }

    /**
     * Hides both soft keys.
     */
    public void hideSoftKeys() {
        leftSoftKey = -1;
        rightSoftKey = -1;
    }

    /**
     * Consumes the last key press. On the name entry screens only key code 10 is consumed here.
     */
    public void consumeKey(int i) {
        // Outside the name screens any pending key is dropped. On them only key 10 (clear) is
        // dropped, so arrow codes stay in lastKey for the next frame.
        if (state != 21 && state != 31) {
            app.lastKey = -1;
        } else if (app.lastKey == 10) {
            app.lastKey = -1;
        }

        app.releaseKey();
    }

    /**
     * Key 10 is the clear code registered by buildTouchAreas for the name screens.
     */
    public boolean isClearPressed() {
        if (app.lastKey == 10) {
            return true;
        }
        return false;
    }

    /**
     * Held-key checks go through app.checkKey with codes 3, 21 and 23, unlike the pressed checks,
     * which compare app.lastKey.
     */
    public boolean isKeyHeld3() {
        return app.checkKey((byte) 3);
    }

    public boolean isLeftHeld() {
        return app.checkKey((byte) 21);
    }

    public boolean isRightHeld() {
        return app.checkKey((byte) 23);
    }

    /**
     * Pressed checks compare app.lastKey with the MIDP game-action constants, which
     * buildTouchAreas also uses as area codes.
     */
    public boolean isUpPressed() {
        if (app.lastKey == Canvas.UP) {
            return true;
        }
        return false;
    }

    public boolean isDownPressed() {
        if (app.lastKey == Canvas.DOWN) {
            return true;
        }
        return false;
    }

    public boolean isLeftPressed() {
        if (app.lastKey == Canvas.LEFT) {
            return true;
        }
        return false;
    }

    public boolean isRightPressed() {
        if (app.lastKey == Canvas.RIGHT) {
            return true;
        }
        return false;
    }

    /**
     * 27 and 29 are the codes buildTouchAreas gives the left and right soft-key areas.
     */
    public boolean isLeftSoftPressed() {
        if (app.lastKey == 27) {
            return true;
        }
        return false;
    }

    public boolean isRightSoftPressed() {
        if (app.lastKey == 29) {
            return true;
        }
        return false;
    }

    /**
     * FIRE is the code of the full-screen area that buildTouchAreas adds for states 9 and 18.
     */
    public boolean isScreenTapped() {
        if (app.lastKey == Canvas.FIRE) {
            return true;
        }
        return false;
    }

    /**
     * Loads ({@code type == 1}) or saves ({@code type == 0}) the progress record {@code recordId}.
     */
    public void loadOrSave(byte type, int recordId) {
        // Read order and write order have to stay identical, since the record holds no field
        // names: mode, level, stage, nine flags, levelsDone, gameStarted, the slot fields, three
        // names, chests, puzzle results, bonuses, bonusCount, arcadeLevel, playerName and
        // menuReduced.
        if (type == 1) {
            BaseCanvas.readBuf = app.readRecord(recordId);
            BaseCanvas.readPos = 0;

            // Field by field through BaseCanvas's read cursor. The puzzleResults and bonusValues
            // loops read as many values as those arrays currently hold.
            if (BaseCanvas.readBuf != null) {
                app.mode = BaseCanvas.readByte();
                app.level = BaseCanvas.readInt();
                app.puzzleStage = BaseCanvas.readInt();
                tutorialFlag = BaseCanvas.readBool();
                hintFlag = BaseCanvas.readBool();
                optionFlag = BaseCanvas.readBool();
                timeFlag = BaseCanvas.readBool();
                rankFlag = BaseCanvas.readBool();
                bonusFlag = BaseCanvas.readBool();
                musicOn = BaseCanvas.readBool();
                reviewFlag = BaseCanvas.readBool();
                endingFlag = BaseCanvas.readBool();
                levelsDone = BaseCanvas.readInt();

                gameStarted = BaseCanvas.readBool();
                currentSlot = BaseCanvas.readInt();
                slotBase = BaseCanvas.readInt();

                for (int index = 0; index < 3; index++) {
                    nameSlots[index] = BaseCanvas.readString();
                }

                app.chestCount = BaseCanvas.readInt();

                for (int i = 0; i < app.puzzleResults.length; i++) {
                    for (int j = 0; j < app.puzzleResults[i].length; j++) {
                        app.puzzleResults[i][j] = BaseCanvas.readInt();
                    }
                }

                for (int index = 0; index < bonusValues.length; index++) {
                    bonusValues[index] = BaseCanvas.readInt();
                }

                bonusCount = BaseCanvas.readInt();
                arcadeLevel = BaseCanvas.readInt();
                playerName = BaseCanvas.readString();
                menuReduced = BaseCanvas.readBool();
                return;
            }

            // With no record the defaults are restored, but name slots, bonuses and puzzle results
            // keep their current values.
            app.reset();
            app.level = 0;
            app.puzzleStage = 0;
            tutorialFlag = false;
            hintFlag = false;
            optionFlag = false;
            timeFlag = false;
            rankFlag = false;
            bonusFlag = false;
            musicOn = false;
            reviewFlag = false;
            endingFlag = false;
            gameStarted = false;

        } else if (type == 0) {
            // Writes into a fresh 1024-byte buffer, hands it to app.writeRecord and drops the
            // reference afterwards.
            gameSaved = true;

            BaseCanvas.writeBuf = new byte[1024];
            BaseCanvas.writePos = 0;

            BaseCanvas.writeByte(app.mode);
            BaseCanvas.writeInt(app.level);
            BaseCanvas.writeInt(app.puzzleStage);
            BaseCanvas.writeBool(tutorialFlag);
            BaseCanvas.writeBool(hintFlag);
            BaseCanvas.writeBool(optionFlag);
            BaseCanvas.writeBool(timeFlag);
            BaseCanvas.writeBool(rankFlag);
            BaseCanvas.writeBool(bonusFlag);
            BaseCanvas.writeBool(musicOn);
            BaseCanvas.writeBool(reviewFlag);
            BaseCanvas.writeBool(endingFlag);
            BaseCanvas.writeInt(levelsDone);
            BaseCanvas.writeBool(gameStarted);
            BaseCanvas.writeInt(currentSlot);
            BaseCanvas.writeInt(slotBase);

            for (int index = 0; index < 3; index++) {
                BaseCanvas.writeString(nameSlots[index]);
            }

            BaseCanvas.writeInt(app.chestCount);

            for (int i = 0; i < app.puzzleResults.length; i++) {
                for (int j = 0; j < app.puzzleResults[i].length; j++) {
                    BaseCanvas.writeInt(app.puzzleResults[i][j]);
                }
            }

            for (int index = 0; index < bonusValues.length; index++) {
                BaseCanvas.writeInt(bonusValues[index]);
            }

            BaseCanvas.writeInt(bonusCount);
            BaseCanvas.writeInt(arcadeLevel);
            BaseCanvas.writeString(playerName);
            BaseCanvas.writeBool(menuReduced);
            app.writeRecord(recordId, BaseCanvas.writeBuf);
            BaseCanvas.writeBuf = null;
            return;
        }
    }

    /**
     * Clears all progress and saves it to the current slot.
     */
    public void resetProgress() {
        // Keeps the name slots, playerName and arcadeLevel; all else about progress goes back to
        // the start and is saved at once to the current slot.
        levelsDone = 0;
        app.chestCount = 0;
        trophiesOpen = false;
        resumeFlag = false;
        bonusCount = 0;
        lastTrophy = 0;
        app.level = 0;
        tutorialFlag = false;
        hintFlag = false;
        optionFlag = false;
        timeFlag = false;
        rankFlag = false;
        bonusFlag = false;
        musicOn = false;
        reviewFlag = false;
        endingFlag = false;

        // Only the unused, solved and medal columns of each stage's results are cleared.
        for (int i = 0; i < app.puzzleResults.length; i++) {
            app.puzzleResults[i][app.stageUnused] = 0;
            app.puzzleResults[i][app.stageSolved] = 0;
            app.puzzleResults[i][app.stageMedal] = 0;
        }

        for (int index = 0; index < bonusValues.length; index++) {
            bonusValues[index] = 0;
        }

        loadOrSave((byte) 0, GameConfig.SAVE_SLOTS[currentSlot]);
    }

    /**
     * Hides the left soft key on list screens.
     */
    public void hideLeftSoftKey(int screenState) {
        // On list screens the left soft key is removed before areas are built, so its area is left
        // out and the rows themselves take selection taps.
        switch (screenState) {
            case 1:
            case 4:
            case 14:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 29:
            case 30:
            case 39:
            case 46:
                leftSoftKey = -1;
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the touch areas for state {@code screenState}: soft keys first, then the screen's own areas.
     */
    public void buildTouchAreas(int screenState) {
        hideLeftSoftKey(screenState);

        // Clears any pending key so a press from the previous screen is not handled by the new
        // one.
        app.lastKey = -1;

        app.resetSlotPool();

        // Starts counting areas from zero; each addArea passes the running count.
        app.areaCount = 0;

        // Soft-key areas sit at the bottom corners, sized from their labels plus 10 pixels of
        // width and 12 of height. The intro screen (17) gets none.
        if (leftSoftKey != -1 && screenState != 17) {
            app.addArea(27,
                    app.areaCount,
                    2,
                    360,
                    app.softKeyLabels[leftSoftKey].getWidth(0) + 10,
                    app.softKeyLabels[leftSoftKey].getHeight(0) + 12);
        }

        if (rightSoftKey != -1 && screenState != 17) {
            app.addArea(29,
                    app.areaCount,
                    202,
                    360,
                    app.softKeyLabels[rightSoftKey].getWidth(0) + 10,
                    app.softKeyLabels[rightSoftKey].getHeight(0) + 12);
        }

        switch (screenState) {
            // Main menu: the central strip acts as the left soft key (code 27), and 25-pixel
            // strips at each side send LEFT and RIGHT.
            case 1:
                {
                    app.addArea(27,
                            app.areaCount,
                            25,
                            285,
                            app.menuSheet.getCell(12).getX(0) - 25,
                            app.menuSheet.getCell(12).getY(0) - 5 + 20);
                    app.addArea(Canvas.LEFT, app.areaCount, 0, 275, 25, app.menuSheet.getCell(12).getY(0) - 5 + 20);
                    app.addArea(Canvas.RIGHT, app.areaCount, 218, 275, 25, app.menuSheet.getCell(12).getY(0) - 5 + 20);
                    break;
                }

            case 4:
            case 14:
            case 24:
            case 25:
            case 26:
            case 29:
            case 30:
                {
                    // One area per row, with codes 100 + row, 40 pixels apart from y 140 (110 for
                    // state 14). Example: row 2 starts at y 220.
                    int y = 140;

                    if (screenState == 14) {
                        y -= 30;
                    }

                    rowGap = 10;
                    for (byte row = 0; row <= lastRow; row++) {
                        app.addArea(100 + row,
                                app.areaCount,
                                25,
                                y + row * (30 + rowGap),
                                app.menuSheet.getCell(12).getX(0) - 25,
                                app.menuSheet.getCell(12).getY(0) - 5);
                    }
                    break;
                }

            // Scroll screens take up and down motion over the whole screen instead of tap areas.
            case 5:
            case 43:
                app.addMotionArea(Canvas.UP, app.areaCount, 0, 0, 240, 400, 3, 20);
                app.addMotionArea(Canvas.DOWN, app.areaCount, 0, 0, 240, 400, 4, 20);
                break;

            // In play and at state 18 there is a small left area, a right soft-key area, and a
            // full-screen FIRE area registered after them.
            case 9:
            case 18:
                app.addArea(27, app.areaCount, 25, 215, 40, 40);
                app.addArea(29, app.areaCount, 202, 360, 60, 40);
                app.addArea(Canvas.FIRE, app.areaCount, 0, 0, 240, 400);
                break;

            case 21:
            case 31:
                {
                    // Name screens get up and down areas around the character and a clear area
                    // (code 10) below it; state 21 puts the clear area at y 335.
                    int y = 300;

                    if (screenState == 31) {
                        y = 180;
                    }
                    app.addArea(Canvas.UP, app.areaCount, 65, y - 65, 95, 40);
                    app.addArea(Canvas.DOWN, app.areaCount, 65, y - 5, 95, 35);

                    if (screenState == 21) {
                        app.addArea(10, app.areaCount, 40, 335, 160, 25);
                        break;
                    }
                    app.addArea(10, app.areaCount, 40, y + 35, 160, 25);
                    break;
                }

            case 22:
                // One area per unlocked trophy, codes 100 + index, from app.trophyAreas shifted
                // down 40 to undo the translation used when drawing the room.
                for (byte i = 0; i <= lastTrophy; i++) {
                    app.addArea(100 + i,
                            app.areaCount,
                            app.trophyAreas[i][0],
                            app.trophyAreas[i][1] + 40,
                            app.trophySheet.getCell(1).getX(0),
                            app.trophySheet.getCell(1).getY(0));
                }
                break;

            default:
                break;
        }
    }
}
