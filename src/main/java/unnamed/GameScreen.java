package unnamed;
import com.ea.sdk.SDKMIDlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements GameTables {
    private int[] imageIds = new int[]{0};

    /**
     * The value -1 serves as the starting value before any key code has been stored.
     */
    private static int lastKeyCode = -1;
    private static int menuState = 0;
    private static int state = 1;
    private static int nextState = 1;
    private static int prevState = 1;
    /**
     * The value -1 serves as the starting value before any menu index has been chosen.
     */
    private static int menuIndex = -1;
    public static int phase = 0;
    private static int gameMode = 0;

    static int phase2 = 1;
    static int frameCounter = 1;
    /**
     * The generator is seeded from the clock at class load, so sequences differ between runs and
     * cannot be replayed.
     */
    static Random random = new Random(System.currentTimeMillis());
    private Image background;
    private Image backgroundImage;
    private static Layer currentSprite;

    private static Image backgroundImage2;
    private static Layer hud;

    public static int currentStage;

    private Layer panel;
    private Layer iconSheet;
    private Layer cursorSprite;

    /**
     * Only the outer dimension is allocated here. Each of the three rows stays null until it is
     * assigned elsewhere, so it must not be read before then.
     */
    public static UnitGroup[][] unitSlots = new UnitGroup[3][];

    public static int selectedIndex = 0;

    public static int lives = 0;
    public static int availableMask = 1;
    public static int difficulty = 1;
    public static int disabledMask = 0;
    public static int lockedMask = 0;

    private int count;
    public static Label emptyLabel = new Label("", 1);
    private static Layer[] buttonSprites;
    private Layer currentLayer;

    private Layer actionSpriteA;
    private Layer actionSpriteB;
    public static Layer dialogSprite;
    private static Image dialogImage;
    static boolean isLoading = false;
    private boolean busy = false;
    static boolean compressed = false;
    private static boolean isMuted = false;
    private static GameState audioPlayer;
    private static int pendingValue;
    public static boolean soundEnabled = true;
    public static boolean needsRedraw = true;
    private static boolean canContinue = true;
    static MapView cursor;
    static MapView altCursor;

    static MapView spareCursor;
    static boolean hasFocus = false;
    private static boolean firstRun = true;
    private static int bonusTimer;
    private static int[] highScores;
    private static boolean gameOver = false;

    private int keyBits;

    private final ProductAdScreen inputHandler = new GameInputListener(this);
    private int clickCount;
    private long timestamp;

    // Key sequences; each row is matched one key at a time, in order.
    private static int[][] keyPatterns = new int[][]{{16384, 256, 16384, 65536},
            {1024, 256, 1024, 65536},
            {65536, 1024, 65536, 256},
            {256, 1024, 256, 16384}};
    // Per-sequence progress (how many keys matched so far)
    private static byte[] lookupBytes = new byte[keyPatterns.length];
    // Loaded from resources 90–102 by loadSpriteSet1.
    private static byte[][] levelData = new byte[13][];
    /**
     * This is filled by loadSpriteSet2, and its length fixes which resource range is read.
     */
    static byte[][] spriteFrames2 = new byte[18][];

    private static boolean paused = false;
    public static Playback menuView;
    private int layoutWidth;
    private int slotCount;
    private int menuCursor;
    static Object lock;
    private static Object cachedScreen;

    static Object backLayer;
    private static byte[] bannerBytes;
    private static byte[] dataBlockB;
    private static byte[] backBytes;
    private static byte[][] cardBytes;
    private static byte[][] cardIconBytes;
    private static byte[][] backData;
    private static int bannerHeight = 0;
    private static Menu currentMenu;
    private Menu mainMenu;
    private Menu loadingScreen;
    private Menu cardLayout;
    private Menu helpMenu;
    private Menu gameScreen;
    private Menu menuLayout;

    private Menu levelScreen;

    private Menu backMenu;
    private Menu confirmMenu;
    private Menu spareMenu;
    private Menu aboutScreen;
    private Menu levelMenu;
    private Menu endMenu;
    private Menu exitMenu;
    private static int highlightX;
    private static int highlightY;
    private static int dragFromX;
    private static int dragFromY;
    private static int lastHighlightX;
    private static int lastHighlightY;
    private static int comboCount;

    static int currentLevel = 0;
    static int exitOption = 0;
    private static boolean isGameOver = false;

    /**
     * The value -1 serves as the starting value before any selection has been made.
     */
    private static int lastSelection = -1;
    private int[] attackNodes;
    private int menuIndex2 = 0;
    private int frameCount = 0;
    private int moveUpTicks = 0;
    private int moveDownTicks = 0;
    private int fireTicks = 0;
    private int bombTicks = 0;
    private long timeAccum;
    private static Layer mapRenderer;
    public static Briefing animator;
    static int scrollOffset;
    static int scrollStep;
    static boolean introDone = false;
    static int bonusCounter = 0;
    private static int bonusTimer2 = 0;


    private int activeSlot = 1;
    private int animTicks = 0;

    private int animCount = 0;
    public static int goldCount = 0;

    private static int fadeLevel;
    public static int gold = 10000;

    public static int[] menuItems = new int[]{1, 2, 3, 4};
    private static int menuLength = 0;
    private static int firstVisible = 0;

    public static int cursorIndex = 0;

    private static int visibleCount = 0;
    private static int blinkState = 0;
    private static int flashTicks = 0;
    private static int menuX = 0;

    private static int menuHeight = 0;
    public static Tile[] tiles;
    public static int cursorCol = 0;
    public static int cursorRow = 0;


    public static int mapOffsetX;

    public static int mapOffsetY;
    public static Layer canvasPanel;
    private boolean actionActive = false;
    private int actionFlag = -1;
    private int actionTimer = 0;
    private int actionType = 0;
    private int actionX = 0;
    private int actionY = 0;
    private int actionDelay = 0;
    private int actionCount = 0;

    static Rect listA = new Rect();
    static Rect listB = new Rect();
    static Rect frameRect = new Rect();
    private int menuLow;
    private int menuHigh;
    private Briefing[] buttonArray = new Briefing[6];
    private int animFrame = 0;
    private int dragStartY = 0;
    private int dragDeltaX = 0;
    private int dragDeltaY = 0;

    private int pointerCount = 0;
    private int gestureState = 0;
    private int sideBY = 0;
    private int endX = 0;
    private int endY = 0;
    private static Image bannerImage = null;
    /**
     * Together with the null bannerImage, -1 marks that no banner has been chosen yet.
     */
    private static int bannerIndex = -1;
    private static long bannerTimeMillis = 0L;
    private static int bestScore2;
    private static int bestTime;
    static int[] unitCounts = new int[3];
    static boolean finished = false;
    static int[] frameTimesB;
    static int[] frameIdsB;
    static int[] frameTimesA;
    static int[] frameIdsA;
    static int elapsed = 0;
    static int pathProgress = 0;
    static short[] pathOffsets;
    static int frameCounter2 = 0;
    static int elapsed2;
    /**
     * The pool has a fixed size of 30, the same length as effectTicks, effectX and effectTimer.
     */
    private static Briefing[] effectPool = new Briefing[30];
    private static int[] effectTicks = new int[30];
    private static int[] effectX = new int[30];
    private static int[] effectTimer = new int[30];
    private static int effectCount = 0;
    static short[] shortTableB;
    static short[] shortTableC;
    static short[] shortTableD;
    static byte[][] byteTable;
    private static byte byteFlagA = 0;
    static byte byteFlagB = 0;
    private static byte byteFlagC = 0;
    static byte bonusCount;
    static long startTime = 0L;
    static int indexA = 0;
    private static byte byteFlagE = 0;
    static int indexB = 0;
    static int indexC = 0;
    static int defaultSpeed = 50;
    static int enemyCount;
    static int hitCount;
    static int indexG;
    private static int extraIndex;
    static int indexH;
    static int bestScore;
    /** gold at the end of the level's last frame, from which indexH and bestScore count on. */
    private static int lastGold;
    private static int spareIndex;
    static UnitGroup selectedUnit;
    static short pendingX;
    static short pendingY;
    private static long elapsedMillis;
    public static boolean bossAlive = false;
    public static long startTime2;
    public static long currentTime;
    public static int indexJ;
    public static short errorMessageId;
    public static short hoverCode;
    public static short hoverErrorId;
    static int indexK;
    static int currentIndex;
    public static int drawCount = 0;
    private static boolean drawablesDirty = false;

    static Playback[] menuStack = new Playback[7];

    static int[] hudItemIds = new int[7];
    /**
     * The capacity is fixed at 100. Adding past index 99 would throw rather than grow the array.
     */
    public static DrawEntity[] actions = new DrawEntity[100];

    private static void loadSpriteSet1() {
        for (int i = 0; i < levelData.length; i++) {
            // Entry i is loaded from resource 90 + i, covering resources 90 through 102 for the 13
            // entries.
            levelData[i] = ImageLoader.loadData(90 + i);
        }
    }

    private static void loadSpriteSet2() {
        for (int i = 0; i < spriteFrames2.length; i++) {
            // Entry i is loaded from resource 70 + i, covering resources 70 through 87 for the 18
            // entries.
            spriteFrames2[i] = ImageLoader.loadData(70 + i);
        }
    }

    // Advances each key sequence; a completed sequence triggers its action.
    public final void handleKeys(int keys) {
        for (int i = 0; i < keyPatterns.length; i++) {
            // Matching uses a bitwise AND, so a keys value with several bits set advances a
            // sequence whenever it includes the expected bit. Any other value drops that
            // sequence's progress to zero, and the current key is not retried as a possible first
            // step.
            if ((keyPatterns[i][lookupBytes[i]] & keys) != 0) {
                lookupBytes[i]++;
                // Every row has four entries, so progress runs from 0 to 4 and fits easily in a
                // byte.
                if (lookupBytes[i] == keyPatterns[i].length) {
                    switch (i) {
                        case 0:
                            // Completing sequence 0 in any other state or phase still resets its
                            // progress, but nothing is shown.
                            if (state == 21 && (phase2 == 1 || phase2 == 2)) {
                                MessageBox.show(new short[]{10005});
                            }
                            break;
                        case 1:
                            if (state == 21 && phase2 == 2) {
                                MessageBox.dismiss();
                                // This runs only while compressed is false and hasMoreWaves()
                                // reports true. Towers are reset before units, and both resets
                                // happen before the save.
                                if (!compressed && hasMoreWaves()) {
                                    GameScreen.resetTowers();
                                    GameScreen.resetUnits();
                                    // On this path compressed is false, so the argument always
                                    // evaluates to 2.
                                    saveGame(compressed ? 3 : 2);
                                }
                            }
                            break;
                        case 2:
                            if (state == 21) {
                                // Each completion adds 10000 with no cap. Int overflow wraps gold
                                // negative after roughly 214,000 completions from the starting
                                // value.
                                gold += 10000;
                            }
                            break;
                        case 3:
                            // Unlike the other sequences, this one has no state check, so it
                            // clears disabledMask on any screen.
                            disabledMask = 0;
                            break;
                        default:
                            break;
                    }

                    // Progress must go back to zero after a full match. Otherwise the next call
                    // would index keyPatterns[i] at its own length and throw
                    // ArrayIndexOutOfBoundsException.
                    lookupBytes[i] = 0;
                }
            } else {
                lookupBytes[i] = 0;
            }
        }

        // The test only looks at bits inside 0x1ff0f, but once it passes, every bit in keys is
        // cleared from keyBits, including bits outside the mask.
        if ((keys & 0x1ff0f) != 0) {
            keyBits &= ~keys;
        }

        switch (state) {
            case 21:
                switch (phase2) {
                    case 2:
                        // In state 21, phase 2, any key value other than exactly 32 resets
                        // clickCount. A combined value that contains 32 plus another bit also
                        // resets it.
                        if (keys != 32) {
                            clickCount = 0;
                        }
                        break;
                    default:
                        break;
                }
            // Case 21 falls through to this empty default, so nothing further runs after the inner
            // switch.
            default:
        }
    }

    /**
     * Handles one batch of pressed keys for the current state; keys is a bit set, and now is used
     * only to time the double press that centers the camera.
     */
    public final void handleInput(int keys, long now) {
        switch (state) {
            case 3:
            case 4:
            case 6:
            case 7:
            case 10:
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
            case 26:
            case 28:
            case 29:
            case 32:
            case 33:
                // Every screen in this group is a list menu; with no menu built the keys are
                // ignored, and currentMenu is cleared after any handled key so the next frame sets
                // it again.
                if (currentMenu != null) {
                    // Each mask pairs two key bits, so two different keys trigger the same action
                    // (0x201 moves up, 0x8002 moves down).
                    if ((keys & 0x201) != 0) {
                        currentMenu.moveBack();
                    } else if ((keys & 0x8002) != 0) {
                        currentMenu.moveForward();
                    } else if ((keys & 0x804) != 0) {
                        Menu menu;
                        // Flag 2 marks a value item that cycles within its own range; other items
                        // take no change here but still run the setting switch below.
                        if (((menu = currentMenu).flags[menu.cursor] & 2) != 0) {
                            // packed as lowest << 16 | highest << 8 | current; decrease and wrap around
                            int current = menu.colors[menu.cursor] & 0xff;
                            int lowest = menu.colors[menu.cursor] >> 16 & 0xff;
                            int highest = menu.colors[menu.cursor] >> 8 & 0xff;
                            if (current > lowest) {
                                current--;
                            } else {
                                current = highest;
                            }
                            menu.colors[menu.cursor] = (lowest & 0xff) << 16 | (highest & 0xff) << 8 | current & 0xff;
                        }
                        // Only the low byte is the value; the upper bytes hold the range and must
                        // not reach the settings.
                        int value2 = currentMenu.colors[currentMenu.cursor] & 0xff;
                        switch (currentMenu.ids[currentMenu.cursor]) {
                            // Volume item: a value of 0 turns sound off, and the matching track
                            // for the screen is restarted so the new level can be heard.
                            case 34:
                                pendingValue = value2;
                                // setEnabled comes before reset and play so that a zero volume
                                // does not start a track.
                                Sound.setEnabled(value2 > 0);
                                Sound.reset();
                                // In the game options (state 22) the track depends on whether the
                                // map or a cut-scene is showing; every other menu plays the title
                                // track.
                                if (state == 22) {
                                    if (phase2 == 1) {
                                        Sound.play(105);
                                    } else {
                                        Sound.play(106);
                                    }
                                } else {
                                    Sound.play(104);
                                }
                                Sound.setVolume(pendingValue);
                                break;
                            case 42:
                                byteFlagB = (byte) value2;
                                break;
                            case 47:
                                // A value of 1 means off; any other value turns vibration on, and
                                // a short buzz confirms the choice.
                                soundEnabled = value2 != 1;
                                if (soundEnabled) {
                                    Sound.vibrate(100);
                                }
                                break;
                            case 48:
                                byteFlagC = (byte) value2;
                                break;
                            case 49:
                                // The isMuted item uses the same encoding, where 1 means off.
                                isMuted = value2 != 1;
                                break;
                            default:
                                break;
                        }
                    } else if ((keys & 0x2008) != 0) {
                        // Moving right steps the value up; Menu.advanceColor controls how it
                        // wraps.
                        currentMenu.advanceColor();
                        int value3 = currentMenu.colors[currentMenu.cursor] & 0xff;
                        switch (currentMenu.ids[currentMenu.cursor]) {
                            case 34:
                                pendingValue = value3;
                                Sound.setEnabled(value3 > 0);
                                // Unlike a left press, a right press to zero does not restart the
                                // music, so lowering the volume to off stays silent.
                                if (pendingValue > 0) {
                                    Sound.reset();
                                    if (state == 22) {
                                        if (phase2 == 1) {
                                            Sound.play(105);
                                        } else {
                                            Sound.play(106);
                                        }
                                    } else {
                                        Sound.play(104);
                                    }
                                    Sound.setVolume(pendingValue);
                                }
                                break;
                            case 42:
                                byteFlagB = (byte) value3;
                                break;
                            case 47:
                                soundEnabled = value3 != 1;
                                if (soundEnabled) {
                                    Sound.vibrate(100);
                                }
                                break;
                            case 48:
                                byteFlagC = (byte) value3;
                                break;
                            case 49:
                                isMuted = value3 != 1;
                                break;
                            default:
                                break;
                        }
                    } else if ((keys & 0x1030) != 0) {
                        switch (state) {
                            case 3:
                                {
                                    // Language screen: the chosen index sets the text language,
                                    // and the font, back layer and icon resources are reloaded
                                    // from the tables for that language.
                                    ImageLoader.setLanguage(currentMenu.cursor);
                                    Draw.setLanguage(currentMenu.cursor);
                                    Draw.setLoadMode(1);
                                    Draw.setFontBase(lock);
                                    // fontIndex maps a language to its row in cardBytes,
                                    // backData and cardIconBytes; all three tables are indexed the
                                    // same way.
                                    Draw.setFontData(cardBytes[Draw.fontIndex(currentMenu.cursor)]);
                                    lock = Draw.buildFont();
                                    Draw.setFontBase(backLayer);
                                    Draw.setFontData(backData[Draw.fontIndex(currentMenu.cursor)]);
                                    backLayer = Draw.buildFont();
                                    Draw.setFontBase(cachedScreen);
                                    Draw.setFontData(cardIconBytes[Draw.fontIndex(currentMenu.cursor)]);
                                    cachedScreen = Draw.buildFont();
                                    // The input handler gets four references to the icon resource
                                    // and the back layer last.
                                    Object[] objects = {cachedScreen, cachedScreen, cachedScreen, cachedScreen, backLayer};
                                    ProductAdScreen inputHandler = this.inputHandler;
                                    Object placeholder = null;
                                    inputHandler.resources = objects;
                                    // The top of the screen stack holds 19 when the language
                                    // screen was opened from the options menu; that case goes
                                    // back, and a first start goes on to screen 4.
                                    if ((bonusTimer == 0 ? -1 : highScores[bonusTimer - 1]) == 19) {
                                        popScreen();
                                    } else {
                                        pushScreen(4);
                                    }
                                    backgroundImage = ImageLoader.loadImage(25);
                                    break;
                                }
                            case 4:
                                menuState = 0;
                                // Screen 4 asks whether to enable sound: item 0 means yes (1) and
                                // any other item means no (0); both option menus are updated so
                                // they show the same value.
                                pendingValue = (byte) (currentMenu.cursor == 0 ? 1 : 0);
                                menuLayout.setHighlight(34, pendingValue);
                                levelScreen.setHighlight(34, pendingValue);
                                pushScreen(5);
                                break;
                            case 6:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 18:
                                        pushScreen(7);
                                        break;
                                    case 21:
                                        pushScreen(10);
                                        break;
                                    case 36:
                                        // Continue: difficulty, masks and the compressed flag are
                                        // reset, and play resumes at the saved level exitOption.
                                        difficulty = 1;
                                        disabledMask = 0;
                                        lockedMask = 0;
                                        compressed = false;
                                        currentLevel = exitOption;
                                        showLevelIntro();
                                        break;
                                    case 38:
                                        pushScreen(17);
                                        break;
                                    case 40:
                                        pushScreen(19);
                                        break;
                                    case 41:
                                        pushScreen(18);
                                        Draw.setLoadMode(2);
                                        this.inputHandler.initialize();
                                        break;
                                    case 50:
                                        pushScreen(20);
                                        break;
                                    case 159:
                                        // Item 159 starts the compressed variant; if record 3
                                        // already exists, the player must begin it fresh on screen
                                        // 28 and the old record is deleted.
                                        compressed = true;
                                        if (audioPlayer.hasRecord(3)) {
                                            currentLevel = 0;
                                            gold = 0;
                                            deleteRecord(3);
                                            pushScreen(28);
                                            break;
                                        }
                                        pushScreen(29);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 7:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    // Level select: items 151 to 153 start at level 0, 4 or 8.
                                    case 151:
                                        currentLevel = 0;
                                        break;
                                    case 152:
                                        currentLevel = 4;
                                        break;
                                    case 153:
                                        currentLevel = 8;
                                        break;
                                    default:
                                        break;
                                }
                                // Levels beyond the saved progress stay locked until the game has
                                // been finished once (isGameOver).
                                if (currentLevel > exitOption && !isGameOver) {
                                    break;
                                }
                                // If no save (record 2) exists, start at once; otherwise screen 33
                                // asks before the save is overwritten.
                                if (!audioPlayer.hasRecord(2)) {
                                    pushScreen(33);
                                    break;
                                }
                                // A new game clears the save and all economy state: gold, power
                                // supply and demand, and the unit and tile masks.
                                compressed = false;
                                deleteRecord(2);
                                exitOption = 0;
                                gold = 0;
                                goldCount = 0;
                                Tile.powerSupply = 0;
                                Tile.powerDemand = 0;
                                availableMask = 1;
                                difficulty = 1;
                                disabledMask = 0;
                                lockedMask = 0;
                                showLevelIntro();
                                break;
                            case 10:
                                // Help topics: item ids 22 to 27 map in order to pages 0 to 5 for
                                // screen 11.
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 22:
                                        menuCursor = 0;
                                        break;
                                    case 23:
                                        menuCursor = 1;
                                        break;
                                    case 24:
                                        menuCursor = 2;
                                        break;
                                    case 25:
                                        menuCursor = 3;
                                        break;
                                    case 26:
                                        menuCursor = 4;
                                        break;
                                    case 27:
                                        menuCursor = 5;
                                        break;
                                    default:
                                        break;
                                }
                                // The old popup is dropped so that screen 11 builds the page for
                                // the new menuCursor.
                                menuView = null;
                                currentMenu = null;
                                pushScreen(11);
                                break;
                            case 19:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 4:
                                        {
                                            Object placeholder = null;
                                            // Image 1 and data block 3 make the default font; it
                                            // is restored before the language screen opens so that
                                            // the names of all languages can be drawn.
                                            Image image = ImageLoader.loadImage(1);
                                            bannerBytes = ImageLoader.loadData(3);
                                            lock = Draw.createFont(image, bannerBytes);
                                            Draw.setFontBase(backLayer);
                                            Draw.setFontData(backBytes);
                                            backLayer = Draw.buildFont();
                                            Draw.setFontBase(cachedScreen);
                                            Draw.setFontData(dataBlockB);
                                            cachedScreen = Draw.buildFont();
                                            pushScreen(3);
                                            break;
                                        }
                                    case 34:
                                        currentMenu.advanceColor();
                                        Sound.setEnabled((pendingValue = currentMenu.colors[currentMenu.cursor] & 0xff) > 0);
                                        Sound.reset();
                                        if (state == 22) {
                                            if (phase2 == 1) {
                                                Sound.play(105);
                                            } else {
                                                Sound.play(106);
                                            }
                                        } else {
                                            Sound.play(104);
                                        }
                                        Sound.setVolume(pendingValue);
                                        break;
                                    case 39:
                                        pushScreen(32);
                                        // Screen 32 (confirm erase) uses exitMenu; it is set after
                                        // pushScreen, which may change currentMenu.
                                        currentMenu = exitMenu;
                                        break;
                                    case 47:
                                        currentMenu.advanceColor();
                                        soundEnabled = (currentMenu.colors[currentMenu.cursor] & 0xff) != 1;
                                        if (soundEnabled) {
                                            Sound.vibrate(100);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 20:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 5:
                                        // Exit: settings are saved and the music is stopped before
                                        // the platform is told to end.
                                        saveSettings();
                                        Sound.stop();
                                        SDKMIDlet.c();
                                        break;
                                    case 6:
                                        pushScreen(6);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 22:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 19:
                                        pushScreen(21);
                                        break;
                                    case 20:
                                        pushScreen(23);
                                        break;
                                    case 21:
                                        pushScreen(10);
                                        // The help menu is built once, the first time it is opened
                                        // from the game options.
                                        if (gameScreen == null) {
                                            gameScreen = new Menu(57);
                                            gameScreen.addItem(22);
                                            gameScreen.addItem(23);
                                            gameScreen.addItem(24);
                                            gameScreen.addItem(25);
                                            gameScreen.addItem(26);
                                            gameScreen.addItem(27);
                                        }
                                        break;
                                    case 34:
                                        currentMenu.advanceColor();
                                        Sound.setEnabled((pendingValue = currentMenu.colors[currentMenu.cursor] & 0xff) > 0);
                                        Sound.reset();
                                        // This plays 104 and then, right away, the track for the
                                        // current state; the second call decides what is heard.
                                        Sound.play(104);
                                        if (state == 22) {
                                            if (phase2 == 1) {
                                                Sound.play(105);
                                            } else {
                                                Sound.play(106);
                                            }
                                        } else {
                                            Sound.play(104);
                                        }
                                        Sound.setVolume(pendingValue);
                                        break;
                                    case 35:
                                        // Saving the current level: compressed games save it to
                                        // lifeCount and normal games to exitOption, and then
                                        // settings are written.
                                        if (compressed) {
                                            indexA = currentLevel;
                                        } else {
                                            exitOption = currentLevel;
                                        }
                                        saveSettings();
                                        // Leaving the level comes before pushScreen(24) so the
                                        // screen changes from a cleared game state.
                                        returnToMenu(false);
                                        pushScreen(24);
                                        break;
                                    case 47:
                                        currentMenu.advanceColor();
                                        soundEnabled = (currentMenu.colors[currentMenu.cursor] & 0xff) != 1;
                                        if (soundEnabled) {
                                            Sound.vibrate(100);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 23:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 5:
                                        // Restart the level: lives are reset and loading screen 34
                                        // then goes on to state 9.
                                        lives = 0;
                                        menuState = 0;
                                        nextState = 9;
                                        pushScreen(34);
                                        Sound.stop();
                                        break;
                                    case 6:
                                        popScreen();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 24:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 5:
                                        returnToMenu(true);
                                        pushScreen(6);
                                        break;
                                    case 6:
                                        popScreen();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 26:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 5:
                                        currentLevel = 0;
                                        compressed = false;
                                        showLevelIntro();
                                        break;
                                    case 6:
                                        buildMenus();
                                        pushScreen(6);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 28:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 42:
                                        currentMenu.advanceColor();
                                        // Here the whole colors entry is stored, not just its
                                        // low byte as in the left and right branches; the byte
                                        // cast keeps only the low 8 bits.
                                        byteFlagB = (byte) currentMenu.colors[currentMenu.cursor];
                                        break;
                                    case 46:
                                        menuState = 0;
                                        nextState = 9;
                                        pushScreen(34);
                                        break;
                                    case 48:
                                        currentMenu.advanceColor();
                                        byteFlagC = (byte) currentMenu.colors[currentMenu.cursor];
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 29:
                                // Every choice on screen 29 belongs to the compressed mode, so the
                                // flag is set before the switch.
                                compressed = true;
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 36:
                                        difficulty = 1;
                                        disabledMask = 0;
                                        lockedMask = 0;
                                        // Resume for compressed mode starts from lifeCount, and
                                        // loadSettings may then overwrite state from storage.
                                        currentLevel = indexA;
                                        loadSettings();
                                        menuState = 0;
                                        nextState = 9;
                                        pushScreen(34);
                                        break;
                                    case 37:
                                        currentLevel = 0;
                                        gold = 0;
                                        deleteRecord(3);
                                        pushScreen(28);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 32:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 5:
                                        // Confirmed erase: both saves are deleted and progress and
                                        // completion are reset; cardLayout skips Continue once
                                        // record 2 is missing.
                                        popScreen();
                                        currentMenu = menuLayout;
                                        deleteRecord(2);
                                        deleteRecord(3);
                                        exitOption = 0;
                                        indexA = 0;
                                        isGameOver = false;
                                        if (audioPlayer.hasRecord(2)) {
                                            cardLayout.skipEntry1();
                                        }
                                        saveSettings();
                                        break;
                                    case 6:
                                        popScreen();
                                        currentMenu = menuLayout;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 33:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 5:
                                        compressed = false;
                                        deleteRecord(2);
                                        // Overwrite confirmed on screen 33: the chosen level
                                        // becomes the saved progress, and the economy is reset
                                        // just as in a new game.
                                        exitOption = currentLevel;
                                        gold = 0;
                                        goldCount = 0;
                                        Tile.powerSupply = 0;
                                        Tile.powerDemand = 0;
                                        availableMask = 1;
                                        difficulty = 1;
                                        disabledMask = 0;
                                        lockedMask = 0;
                                        showLevelIntro();
                                        break;
                                    case 6:
                                        popScreen();
                                        currentMenu = menuLayout;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (keys == 64) {
                        switch (state) {
                            case 3:
                                // Backing out of the language screen is allowed only when it was
                                // opened from the options (19); the current language resources are
                                // reloaded to undo the default font.
                                if (prevState == 19) {
                                    Draw.setLoadMode(1);
                                    Draw.setFontBase(lock);
                                    Draw.setFontData(cardBytes[Draw.fontIndex(Draw.getLanguage())]);
                                    lock = Draw.buildFont();
                                    Draw.setFontBase(backLayer);
                                    Draw.setFontData(backData[Draw.fontIndex(Draw.getLanguage())]);
                                    backLayer = Draw.buildFont();
                                    Draw.setFontBase(cachedScreen);
                                    Draw.setFontData(cardIconBytes[Draw.fontIndex(Draw.getLanguage())]);
                                    cachedScreen = Draw.buildFont();
                                    popScreen();
                                }
                                break;
                            case 7:
                            case 19:
                            case 28:
                            case 29:
                                pushScreen(6);
                                // pushScreen comes before saveSettings so that the save reflects
                                // the new screen.
                                saveSettings();
                                break;
                            case 10:
                            case 11:
                                popScreen();
                                break;
                            case 22:
                                pushScreen(21);
                                break;
                            case 23:
                                popScreen();
                                break;
                            case 32:
                                popScreen();
                                break;
                            default:
                                break;
                        }
                    }
                    currentMenu = null;
                }
                break;
            case 11:
                // Paged text (help): up and down scroll, select moves forward, back closes it.
                if (menuView != null) {
                    if ((keys & 0x201) != 0) {
                        menuView.retreat();
                        return;
                    }
                    if ((keys & 0x8002) != 0) {
                        menuView.advance();
                        return;
                    }
                    if ((keys & 0x1010) != 0) {
                        menuView.advance();
                        return;
                    }
                    if (keys == 64) {
                        menuView = null;
                        currentMenu = null;
                        popScreen();
                        return;
                    }
                }
                break;
            case 17:
                if (menuView != null) {
                    if ((keys & 0x201) != 0) {
                        menuView.retreat();
                        return;
                    }
                    if ((keys & 0x8002) != 0) {
                        menuView.advance();
                        return;
                    }
                    if ((keys & 0x1010) != 0) {
                        menuView.advance();
                        return;
                    }
                    if (keys == 64) {
                        pushScreen(6);
                        return;
                    }
                }
                break;
            case 18:
                // Tutorial or input test (18): each key is passed to the handler as one flag bit;
                // equal key codes share a flag.
                switch (keys) {
                    case 1:
                    case 512:
                        inputHandler.addFlags(8);
                        return;
                    case 2:
                    case 32768:
                        inputHandler.addFlags(16);
                        return;
                    case 4:
                    case 2048:
                        inputHandler.addFlags(32);
                        return;
                    case 8:
                    case 8192:
                        inputHandler.addFlags(64);
                        return;
                    case 16:
                    case 4096:
                        inputHandler.addFlags(4);
                        // Unlike the other cases, this one breaks and then reaches the same
                        // return.
                        break;
                    case 32:
                        inputHandler.addFlags(1);
                        return;
                    case 64:
                        inputHandler.addFlags(2);
                        return;
                    default:
                        break;
                }
                return;
            case 21:
                // Briefing dialog sequence: the soft key moves through the pages of the current
                // dialog and then on to the next; after the last dialog the map is shown again
                // with its viewport restored.
                if (phase2 == 7) {
                    if (keys == 32) {
                        if (menuStack[currentIndex].hasNext()) {
                            menuStack[currentIndex].advance();
                            return;
                        }
                        // currentIndex goes past the last dialog only once, because the check is
                        // for equality with dialogCount.
                        if (++currentIndex == indexK) {
                            setLevel(frameCounter);
                            cursor.setViewport(0, 66, 320, 151, cursor.map.mapWidthPx, cursor.map.mapHeightPx);
                        }
                        return;
                    }
                    break;
                }
                if (phase2 == 6) {
                    // During a message box in phase 6, back only sets flag 76; what follows is
                    // left to other code.
                    if (keys == 64 && MessageBox.visible) {
                        Flags.values[76] = 1;
                        return;
                    }
                    break;
                }
                // Real-time battle (phase2 2): directional and action key bits are gathered in
                // keyBits.
                if (phase2 == 2) {
                    if ((keys & 0x1ff0f) != 0) {
                        keyBits |= keys;
                    }
                    if (keys == 64) {
                        keyBits = 0;
                        pushScreen(22);
                        return;
                    }
                    // The soft key cycles through active unit groups; gameOver is set when the
                    // battle begins, so this works only in the live battle.
                    if (keys == 32 && gameOver) {
                        clickCount++;
                        if (clickCount == 1) {
                            timestamp = now;
                        }
                        // a second press within a second centers the camera on the selected group
                        if (clickCount == 2 && now - timestamp < 1000L && unitSlots[0][selectedIndex].active) {
                            centerCamera(unitSlots[0][selectedIndex].x, unitSlots[0][selectedIndex].y, true);
                            clickCount = 0;
                        } else {
                            // Picks the first active group whose index is not the current one;
                            // with one group the selection stays.
                            for (int i = 0; i < unitCounts[0]; i++) {
                                if (i != selectedIndex && unitSlots[0][i].active) {
                                    selectedIndex = i;
                                    break;
                                }
                            }
                            if (clickCount == 2) {
                                clickCount = 0;
                            }
                        }
                        // Restarts the selected group's cursor (0 + index) and marker (2 + index)
                        // animations.
                        panel.restart(0 + selectedIndex);
                        panel.restart(2 + selectedIndex);
                        return;
                    }
                    // isLoading means the ability menu is open: left and right move its cursor,
                    // and select picks an ability.
                    if (isLoading && gameOver) {
                        if ((keys & 0x40) != 0 && phase == 1) {
                            isLoading = false;
                            return;
                        }
                        if ((keys & 0x2008) != 0) {
                            nextMenuItem();
                            return;
                        }
                        if ((keys & 0x804) != 0) {
                            prevMenuItem();
                            return;
                        }
                        if ((keys & 0x1010) != 0) {
                            switch (menuItems[cursorIndex]) {
                                case 17:
                                case 18:
                                    // Abilities 17 and 18 need spare power; bonusCounter power
                                    // already spent is counted as used. With no message this falls
                                    // through to the checks for 27.
                                    if (Tile.powerSupply - bonusCounter < Tile.powerDemand) {
                                        MessageBox.show(new short[]{149});
                                        return;
                                    }
                                case 27:
                                    if (menuItems[cursorIndex] == 17 && (Tile.primaryCharges == 0 || Flags.values[22] <= 0)) {
                                        return;
                                    }
                                    if (menuItems[cursorIndex] == 18 && (Tile.secondaryCharges == 0 || Flags.values[22] <= 0)) {
                                        return;
                                    }
                                    // Ability 27 costs 10 power more than is spent; example:
                                    // supply 50, bonusCounter 10 and demand 31 is refused
                                    // (50-10-10=30<31).
                                    if (menuItems[cursorIndex] == 27 && (Tile.powerSupply - bonusCounter - 10 < Tile.powerDemand || Flags.values[24] <= 0)) {
                                        return;
                                    }
                                    if (canBuild(menuItems[cursorIndex]) && !actionActive) {
                                        if (menuItems[cursorIndex] == 17) {
                                            Flags.values[78] = 1;
                                        } else if (menuItems[cursorIndex] == 27) {
                                            Flags.values[83] = 1;
                                            if (pendingX == 27) {
                                                pendingX = -1;
                                            }
                                        }
                                        // Entering targeting mode: busy marks that the next select
                                        // places the ability, and the cursor starts at the map
                                        // center.
                                        busy = true;
                                        isLoading = false;
                                        int idx = -1;
                                        int i = 0;
                                        // The highlight starts at the first tile of type 7, if
                                        // any.
                                        while (true) {
                                            if (i >= tiles.length) {
                                                break;
                                            }
                                            if (tiles[i].type == 7) {
                                                idx = i;
                                                break;
                                            }
                                            i++;
                                        }
                                        if (idx != -1) {
                                            highlightX = tiles[idx].posX;
                                            highlightY = tiles[idx].posY;
                                            lastHighlightX = highlightX;
                                            lastHighlightY = highlightY;
                                        }
                                        cursor.cursorX = cursor.viewX + (cursor.viewWidth >> 1);
                                        cursor.cursorY = cursor.viewY + (cursor.viewHeight >> 1);
                                        return;
                                    }
                                    break;
                                case 26:
                                    busy = false;
                                    isLoading = false;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        if ((keys & 0x80) != 0 && gameOver) {
                            busy = false;
                            isLoading = false;
                            return;
                        }
                        break;
                    }
                    // The menu key opens the ability menu with the reward list; this drops any
                    // pending targeting.
                    if (keys == 128 && !actionActive && gameOver) {
                        if (busy) {
                            busy = false;
                        }
                        menuItems = GameTables.rewardIds;
                        cursorIndex = 0;
                        menuLength = GameTables.rewardIds.length;
                        isLoading = true;
                        return;
                    }
                    if ((keys & 0x1010) != 0 && gameOver) {
                        // Without targeting, select sends every unit of the selected group to the
                        // cursor; with targeting, it uses the chosen ability there.
                        if (!busy) {
                            if (unitSlots[0] != null && unitSlots[0][selectedIndex] != null) {
                                unitSlots[0][selectedIndex].homeX = cursor.cursorX;
                                unitSlots[0][selectedIndex].homeY = cursor.cursorY;
                                for (int i = 0; i < unitSlots[0][selectedIndex].count; i++) {
                                    unitSlots[0][selectedIndex].units[i].moveToward((short) cursor.cursorX, (short) cursor.cursorY);
                                }
                            }
                        } else {
                            actionType = menuItems[cursorIndex];
                            // Each ability uses one charge only when one remains; with none left,
                            // nothing happens, though busy stays set.
                            if (actionType == 17 && Tile.primaryCharges > 0) {
                                startAction(cursor.cursorX, cursor.cursorY);
                                busy = false;
                                dragFromX = actionX;
                                dragFromY = actionY;
                                Tile.primaryCharges--;
                                Flags.values[79] = 1;
                            }
                            if (actionType == 18 && Tile.secondaryCharges > 0) {
                                startAction(cursor.cursorX, cursor.cursorY);
                                busy = false;
                                dragFromX = actionX;
                                dragFromY = actionY;
                                Tile.secondaryCharges--;
                            }
                            if (actionType == 27) {
                                startAction(cursor.cursorX, cursor.cursorY);
                                // Ability 27 uses power instead of charges: bonusCounter grows by
                                // 10 each time it is used.
                                bonusCounter += 10;
                                needsRedraw = true;
                                busy = false;
                                dragFromX = actionX;
                                dragFromY = actionY;
                                currentLayer.restart(1);
                                activeSlot = 1;
                            }
                            if (soundEnabled) {
                                Sound.vibrate(2000);
                            }
                        }
                        panel.restart(0 + selectedIndex);
                        panel.restart(2 + selectedIndex);
                        return;
                    }
                    break;
                }
                // Base building (phase2 1); phase selects the sub-mode: 0 or 3 for map cursor, 1
                // for command menu, 2 for unit group.
                if (phase2 == 1) {
                    switch (phase) {
                        case 0:
                        case 3:
                            if ((keys & 0x804) != 0) {
                                if (phase == 0) {
                                    // Cursor moves are counted in flag 86 only on the plain map
                                    // (phase 0).
                                    Flags.values[86]++;
                                }
                                moveCursor(3);
                                return;
                            }
                            if ((keys & 0x2008) != 0) {
                                if (phase == 0) {
                                    Flags.values[86]++;
                                }
                                moveCursor(2);
                                return;
                            }
                            if ((keys & 0x8002) != 0) {
                                if (phase == 0) {
                                    Flags.values[86]++;
                                }
                                moveCursor(1);
                                return;
                            }
                            if ((keys & 0x201) != 0) {
                                if (phase == 0) {
                                    Flags.values[86]++;
                                }
                                moveCursor(0);
                                return;
                            }
                            if ((keys & 0x1010) != 0) {
                                // Items above 9 limit which tile may be picked: hoverCode -1
                                // allows any tile, and otherwise the tile must match or
                                // hoverErrorId is shown.
                                if (pendingX > 9) {
                                    // Tiles are stored row by row, five columns wide: row 2,
                                    // column 3 is index 13.
                                    int position = cursorRow * 5 + cursorCol;
                                    // These buffers are built and then thrown away; they have no
                                    // effect.
                                    new StringBuffer().append("higcell: ").append(hoverCode).toString();
                                    new StringBuffer().append("pos: ").append(position).toString();
                                    if (hoverCode != -1) {
                                        if (hoverCode == tiles[position].type) {
                                            openMenu();
                                        } else {
                                            MessageBox.show(new short[]{hoverErrorId});
                                        }
                                    } else {
                                        openMenu();
                                    }
                                } else {
                                    openMenu();
                                }
                                return;
                            }
                            if ((keys & 0x20) != 0) {
                                if (phase == 0) {
                                    // Starting the battle needs every bit of requiredMask in
                                    // availableMask; level 9 in normal mode also needs flags 23
                                    // and 19.
                                    if ((availableMask & indexJ) != indexJ) {
                                        MessageBox.show(new short[]{errorMessageId});
                                    } else if (!compressed && currentLevel == 9 && (Flags.values[23] < 1 || Flags.values[19] < 2)) {
                                        MessageBox.show(new short[]{247});
                                    } else {
                                        if (Flags.values[44] != 0 && Tile.powerSupply >= Tile.powerDemand) {
                                            // The second number tells the start dialog whether
                                            // flag 44 is set and power is enough.
                                            MessageBox.show(new short[]{10002, 1});
                                            return;
                                        }
                                        MessageBox.show(new short[]{10002, 0});
                                        return;
                                    }
                                } else {
                                    openMenu();
                                    return;
                                }
                                return;
                            }
                            if (keys == 64) {
                                pushScreen(22);
                                return;
                            }
                            return;
                        case 1:
                            // phase is 1 in this case, so back always returns to the map, and the
                            // back check below it is never reached.
                            if ((keys & 0x40) != 0 && phase == 1) {
                                scrollCameraToCursor();
                                phase = 0;
                                updateButtons();
                                return;
                            }
                            if ((keys & 0x8002) != 0) {
                                nextMenuItem();
                                return;
                            }
                            if ((keys & 0x201) != 0) {
                                prevMenuItem();
                                return;
                            }
                            if ((keys & 0x1030) != 0) {
                                executeCommand();
                                return;
                            }
                            if ((keys & 0x40) != 0) {
                                phase = gameMode;
                                return;
                            }
                            return;
                        case 2:
                            if ((keys & 0x1030) != 0) {
                                // Selecting with a full group (5 units), or when hasFocus is
                                // false, opens the command menu instead of recruiting.
                                if (hasFocus && unitSlots[0][selectedIndex].count != 5) {
                                    unitSlots[0][selectedIndex].addUnit(new Unit(unitSlots[0][selectedIndex], fadeLevel));
                                    // Recruiting takes the cost of the unit type fadeLevel from
                                    // gold; gold is not checked here.
                                    gold -= getCost(fadeLevel);
                                    phase = 0;
                                    scrollCameraToCursor();
                                    needsRedraw = true;
                                } else {
                                    gameMode = phase;
                                    phase = 1;
                                    updateButtons();
                                    menuItems = unitSlots[0][selectedIndex].getCommands(0);
                                    cursorIndex = 0;
                                    firstVisible = 0;
                                    menuLength = menuItems.length;
                                    blinkState = 3;
                                    // Shows at most 3 entries; menuX centers the 102-pixel menu in
                                    // the 131-pixel area that starts at 76, giving 90.
                                    visibleCount = menuItems.length >= 3 ? 3 : menuItems.length;
                                    menuHeight = 102;
                                    menuX = (131 - menuHeight) / 2 + 76;
                                    flashTicks = 5;
                                }
                            } else if ((keys & 0x40) != 0) {
                                phase = 0;
                                updateButtons();
                                scrollCameraToCursor();
                            }
                            // Left or right jumps the camera to another active group; the else
                            // above lets a back press also run this check.
                            if ((keys & 0x804) != 0 || (keys & 0x2008) != 0) {
                                for (int i = 0; i < unitCounts[0]; i++) {
                                    if (i != selectedIndex && unitSlots[0][i].active) {
                                        selectedIndex = i;
                                        centerCamera(unitSlots[0][selectedIndex].x, unitSlots[0][selectedIndex].y, true);
                                        return;
                                    }
                                }
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
                // Story popup: at the end, subState 6 returns to the main menu, and otherwise the
                // map is marked dirty and play resumes.
                if (phase2 == 3) {
                    if (menuView != null) {
                        if ((keys & 0x201) != 0) {
                            menuView.retreat();
                            return;
                        }
                        if ((keys & 0x8002) != 0) {
                            menuView.advance();
                            return;
                        }
                        if ((keys & 0x1010) != 0) {
                            menuView.advance();
                            return;
                        }
                        if ((keys & 0x20) != 0) {
                            if (menuView.hasNext()) {
                                menuView.advance();
                            } else {
                                if (prevState == 6) {
                                    returnToMenu(true);
                                    pushScreen(6);
                                    return;
                                }
                                cursor.dirty = true;
                                setLevel(frameCounter);
                                menuView = null;
                            }
                            return;
                        }
                    }
                    break;
                }
                // Confirm dialog: menuIndex picks the action; back cancels, except menuIndex 4,
                // which leaves to the menu.
                if (phase2 == 4) {
                    if ((keys & 0x201) != 0) {
                        menuView.retreat();
                    } else if ((keys & 0x8002) != 0) {
                        menuView.advance();
                    } else if ((keys & 0x40) != 0) {
                        cursor.dirty = true;
                        switch (menuIndex) {
                            case 4:
                                returnToMenu(true);
                                pushScreen(6);
                                break;
                            default:
                                setLevel(frameCounter);
                                break;
                        }
                    }
                    if ((keys & 0x20) != 0) {
                        cursor.dirty = true;
                        switch (menuIndex) {
                            case 0:
                                // Confirmed battle start: hints are cleared, the battle track
                                // plays, and abilities 0x180 unlock when flag 22 is positive.
                                hoverCode = -1;
                                pendingX = -1;
                                setLevel(2);
                                Flags.values[10] = 1;
                                Flags.values[86] = 0;
                                Sound.stop();
                                Sound.play(106);
                                Flags.values[45] = 1;
                                MessageBox.showMessage(164);
                                moveCursor(-1);
                                cursor.dirty = true;
                                if (Flags.values[22] > 0) {
                                    availableMask |= 0x180;
                                }
                                gameOver = true;
                                return;
                            case 1:
                                unitSlots[0][selectedIndex].replaceUnit(new Unit(unitSlots[0][selectedIndex], fadeLevel), cursorIndex);
                                gold -= getCost(fadeLevel);
                                setLevel(frameCounter);
                                needsRedraw = true;
                                return;
                            case 2:
                                unitSlots[0][selectedIndex].removeUnit(cursorIndex);
                                gameMode = 0;
                                phase = 0;
                                scrollCameraToCursor();
                                setLevel(frameCounter);
                                return;
                            case 3:
                                // Building is confirmed only if canBuild agrees: gold is paid and
                                // the old tile is demolished before the pending placement replaces
                                // it.
                                if (canBuild(menuItems[cursorIndex])) {
                                    gold -= getCost(menuItems[cursorIndex]);
                                    int position = cursorRow * 5 + cursorCol;
                                    tiles[position].demolish(position);
                                    tiles[position] = Tile.placement;
                                    Tile.clearPlacement();
                                    phase = gameMode;
                                    needsRedraw = true;
                                }
                                setLevel(frameCounter);
                                return;
                            case 4:
                                menuState = 0;
                                pushScreen(9);
                                return;
                            case 5:
                                phase = gameMode;
                                setLevel(frameCounter);
                                return;
                            case 6:
                                buildUnit();
                                phase = 0;
                                setLevel(frameCounter);
                                return;
                            case 7:
                                useUnit();
                                setLevel(frameCounter);
                                return;
                            case 8:
                                {
                                    int position = cursorRow * 5 + cursorCol;
                                    if (Flags.values[1] == 0) {
                                        MessageBox.dismiss();
                                    }
                                    // The HQ: the cell becomes a new tile of type 0 at the
                                    // cursor.
                                    tiles[position] = new Tile((byte) 0, 0, (byte) cursorCol, (byte) cursorRow, true);
                                    Tile.recalculate();
                                    setLevel(2);
                                    // This break and the return after the switch both end the
                                    // press here.
                                    break;
                                }
                            default:
                                break;
                        }
                        return;
                    }
                    break;
                }
                if (phase2 == 5) {
                    if ((keys & 0x1030) != 0) {
                        cursor.dirty = true;
                        // Closing a phase-5 menu goes back to the phase2 saved in frameCounter,
                        // which is then set to 5.
                        phase2 = frameCounter;
                        frameCounter = 5;
                        updateButtons();
                        Flags.values[75] = 1;
                    }
                    if ((keys & 0x804) != 0) {
                        moveMenuSelection(-1);
                    }
                    if ((keys & 0x2008) != 0) {
                        moveMenuSelection(1);
                    }
                    if ((keys & 0x8002) != 0) {
                        menuView.advance();
                    }
                    if ((keys & 0x201) != 0) {
                        menuView.retreat();
                        return;
                    }
                }
                break;
            case 25:
                if (menuView != null) {
                    if ((keys & 0x201) != 0) {
                        menuView.retreat();
                    } else if ((keys & 0x8002) != 0) {
                        menuView.advance();
                    } else if ((keys & 0x1010) != 0) {
                        menuView.advance();
                    } else if (keys == 64) {
                        returnToMenu(true);
                        pushScreen(6);
                    }
                }
                // Select on screen 25 loads the next level even if a popup used the same key.
                if ((keys & 0x1030) != 0) {
                    pushScreen(9);
                    menuState = 0;
                    System.gc();
                    return;
                }
                break;
            case 27:
                if ((keys & 0x1030) != 0) {
                    pushScreen(25);
                    return;
                }
                break;
            case 30:
                {
                    // The final level index is 12 in normal mode and 10 in compressed mode;
                    // reaching it shows the ending (31) with the version text.
                    int threshold = 12;
                    if (compressed) {
                        threshold = 10;
                    }
                    if ((keys & 0x1030) != 0) {
                        if (currentLevel < threshold) {
                            if (compressed) {
                                menuState = 0;
                                pushScreen(9);
                                return;
                            }
                            showLevelIntro();
                            return;
                        }
                        pushScreen(31);
                        // Only a normal-mode finish unlocks the level select and is saved.
                        if (!compressed) {
                            isGameOver = true;
                            saveSettings();
                        }
                        // Select and back run returnToMenu and layoutMenu in opposite orders.
                        returnToMenu(true);
                        layoutMenu();
                        Label label = Draw.getText(51, emptyLabel);
                        Object placeholder = null;
                        Label labelText = label.format(SDKMIDlet.a("MIDlet-Version"));
                        menuView = new Playback(-1, backLayer, labelText, lock, layoutWidth, slotCount);
                        return;
                    }
                    if (keys == 64) {
                        if (currentLevel < threshold) {
                            returnToMenu(true);
                            pushScreen(6);
                            return;
                        }
                        pushScreen(31);
                        if (!compressed) {
                            isGameOver = true;
                            saveSettings();
                        }
                        layoutMenu();
                        returnToMenu(true);
                        Label label = Draw.getText(51, emptyLabel);
                        Object placeholder = null;
                        Label labelText = label.format(SDKMIDlet.a("MIDlet-Version"));
                        menuView = new Playback(-1, backLayer, labelText, lock, layoutWidth, slotCount);
                        return;
                    }
                    break;
                }
            case 31:
                // On the ending, the soft key returns to the main menu; the popup still receives
                // any scroll keys after that.
                if (keys == 32) {
                    returnToMenu(true);
                    pushScreen(6);
                }
                if (menuView != null) {
                    if ((keys & 0x201) != 0) {
                        menuView.retreat();
                        return;
                    }
                    if ((keys & 0x8002) != 0) {
                        menuView.advance();
                        return;
                    }
                    if ((keys & 0x1010) != 0) {
                        menuView.advance();
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    public static void startSound() {
        lastKeyCode = Sound.play();
        new StringBuffer().append("soundId ").append(lastKeyCode).toString();
        // On interruption, state 9 sets the paused flag. State 21 pushes screen 22 only while
        // phase2 is 1, 2 or 6.
        if (state == 9) {
            paused = true;
        }
        if (state == 21 && (phase2 == 2 || phase2 == 6 || phase2 == 1)) {
            pushScreen(22);
        }
        Sound.pause();
        firstRun = true;
    }

    public void stopSound() {
        firstRun = true;
        keyBits = 0;
        if (lastKeyCode >= 0) {
            long currentTimeMillis = System.currentTimeMillis();
            // Busy-waits about 500 ms, yielding so other threads keep running, before the sound is
            // reset and the saved sound id is played again. This only happens when startSound recorded
            // a non-negative id.
            while (System.currentTimeMillis() - currentTimeMillis < 500L) {
                Thread.yield();
            }
            Sound.reset();
            Sound.play(lastKeyCode);
        }
        canContinue = true;
        needsRedraw = true;
    }

    private void layoutMenu() {
        layoutWidth = 310;
        int index = 0;
        Draw.setFont(backLayer);
        int height;
        if (backgroundImage != null) {
            height = backgroundImage.getHeight() + 40;
        } else {
            height = 63;
        }
        // Whatever height the header and two text lines leave out of the 240-pixel screen, after a
        // 23-pixel bar and a 2-pixel gap. With no background image (height 63) and a 16-pixel
        // font: 240 - (63 + 32) - 23 - 2 = 120.
        slotCount = 240 - (height + 2 * Draw.lineHeight()) - 23 - 2;
    }

    private void buildMenus() {
        // cardLayout's visibility follows whether record 2 exists. It is re-checked on every call,
        // even after the menus are built.
        if (cardLayout != null) {
            if (audioPlayer.hasRecord(2)) {
                cardLayout.skipEntry1();
            } else {
                cardLayout.unskipEntry1();
            }
        } else {
            cardLayout = new Menu(-100);
            cardLayout.addItem(18);
            cardLayout.addItem(36);
            cardLayout.addItem(159);
            cardLayout.addItem(21);
            cardLayout.addItem(38);
            if (audioPlayer.hasRecord(2)) {
                cardLayout.skipEntry1();
            } else {
                cardLayout.unskipEntry1();
            }
        }
        // Everything below is built only once. Later calls only refresh cardLayout's visibility.
        if (mainMenu != null) {
            return;
        }
        mainMenu = new Menu(8);
        mainMenu.addItem(5);
        mainMenu.addItem(6);
        loadingScreen = new Menu(0);
        for (int i = 0; i < count; i++) {
            loadingScreen.addItem(1);
        }
        ProductAdScreen productScreen;
        // Products are loaded on first use, so implMode is read from a populated handler.
        if ((productScreen = this.inputHandler).productMap == null) {
            productScreen.loadProducts();
        }
        // Item 41 is added only when implMode is non-zero, so the items after it shift by one.
        if ((productScreen.implMode != 0 ? 1 : 0) != 0) {
            cardLayout.addItem(41);
        }
        cardLayout.addItem(40);
        cardLayout.addItem(50);
        gameScreen = new Menu(57);
        gameScreen.addItem(22);
        gameScreen.addItem(23);
        gameScreen.addItem(24);
        gameScreen.addItem(25);
        gameScreen.addItem(26);
        gameScreen.addItem(27);
        menuLayout = new Menu(59);
        menuLayout.addItem(39);
        menuLayout.addItem(4);
        // Toggle items start from the current pendingValue and sound setting. For sound, 0 means
        // on.
        menuLayout.addColoredItem(34, (byte) 1, (byte) pendingValue);
        menuLayout.addColoredItem(47, (byte) 1, (byte) (soundEnabled ? 0 : 1));
        levelScreen = new Menu(58);
        levelScreen.addItem(19);
        levelScreen.addItem(20);
        levelScreen.addItem(21);
        levelScreen.addColoredItem(34, (byte) 1, (byte) pendingValue);
        levelScreen.addColoredItem(47, (byte) 1, (byte) (soundEnabled ? 0 : 1));
        levelScreen.addItem(35);
        backMenu = new Menu(60);
        backMenu.addItem(5);
        backMenu.addItem(6);
        backMenu.rows = 1;
        confirmMenu = new Menu(56);
        confirmMenu.addItem(5);
        confirmMenu.addItem(6);
        confirmMenu.rows = 1;
        spareMenu = new Menu(55);
        spareMenu.addItem(5);
        spareMenu.addItem(6);
        spareMenu.rows = 1;
        aboutScreen = new Menu(53);
        aboutScreen.addItem(5);
        aboutScreen.addItem(6);
        aboutScreen.rows = 1;
        levelMenu = new Menu(159);
        levelMenu.addItem(37);
        levelMenu.addItem(36);
        endMenu = new Menu(160);
        endMenu.addColoredItem(42, (byte) 2, byteFlagB);
        endMenu.markLast();
        endMenu.addColoredItem(48, (byte) 3, byteFlagC);
        endMenu.markLast();
        endMenu.addItem(46);
        helpMenu = new Menu(18);
        helpMenu.addItem(151);
        helpMenu.addItem(152);
        helpMenu.addItem(153);
        exitMenu = new Menu(52);
        exitMenu.addItem(5);
        exitMenu.addItem(6);
        exitMenu.rows = 1;
    }

    // Copies the option values into the value items of the menu just set (states 19, 22, 28).
    private static void prepareMenu() {
        currentMenu.setHighlight(34, pendingValue);
        currentMenu.setHighlight(47, soundEnabled ? 0 : 1);
        currentMenu.setHighlight(42, byteFlagB);
        currentMenu.setHighlight(48, byteFlagC);
    }

    public static void showMessage(int textId, int menuType) {
        showPopup(Draw.getText(textId, null), menuType);
    }

    public static void showPopup(Label message, int menuType) {
        switch (menuType) {
            case 6:
            case 7:
                canvasPanel.getBounds(35, listA);
                // Centres the popup on the 320-pixel width. A 200-wide box gets x = 60.
                listA.x = (short) ((320 - listA.width) / 2);
                // Centres vertically between y = 66 and the 23-pixel bottom bar. A 100-high box
                // gets (240 - 100 - 89) / 2 + 66 = 91.
                listA.y = (short) ((240 - listA.height - 23 - 66) / 2 + 66);
                canvasPanel.getPartBounds(35, 0, frameRect);
                canvasPanel.getPartBounds(35, 1, listB);
                // Sub-bounds are relative to the panel, so both inner rects are shifted by the
                // popup origin.
                frameRect.x += listA.x;
                frameRect.y += listA.y;
                listB.x += listA.x;
                listB.y += listA.y;
                break;
            default:
                // menuType -1 is the level script's story popup (phase2 3), on panel 34.
                int panelId = menuType < 0 ? 34 : 33;
                canvasPanel.getBounds(panelId, listA);
                listA.x = (short) ((320 - listA.width) / 2);
                listA.y = (short) ((240 - listA.height - 23 - 66) / 2 + 66);
                canvasPanel.getPartBounds(panelId, 0, frameRect);
                // This layout has a single sub-rect, so listB copies the frame before both are
                // shifted. They end up as the same absolute rect.
                listB.x = frameRect.x;
                listB.y = frameRect.y;
                listB.width = frameRect.width;
                listB.height = frameRect.height;
                frameRect.x += listA.x;
                frameRect.y += listA.y;
                listB.x += listA.x;
                listB.y += listA.y;
                break;
        }
        // The text area is inset 8 pixels from listB in each dimension.
        menuView = new Playback(-1, backLayer, message, lock, listB.width - 8, listB.height - 8);
        menuIndex = menuType;
        setLevel(menuType < 0 ? 3 : 4);
    }

    public static void updateUnitPositions() {
        for (int i = 0; i < unitCounts[0]; i++) {
            UnitGroup group;
            (group = unitSlots[0][i]).homeX = cursor.map.hotspots[i + 1][0];
            group.homeY = cursor.map.hotspots[i + 1][1];
            group.spawnX = group.homeX;
            group.spawnY = group.homeY;
            for (int j = 0; j < group.count; j++) {
                // Unit indices are renumbered 0..unitCount-1 and cooldowns cleared, so restored
                // groups start idle.
                group.units[j].setRoute(j);
                group.units[j].cooldown = 0;
            }
        }
    }

    public static void saveSettings() {
        byte[] data;
        (data = new byte[8])[0] = (byte) pendingValue;
        data[2] = (byte) indexA;
        data[1] = (byte) exitOption;
        data[3] = (byte) Draw.getLanguage();
        // Sound is stored inverted: 0 means enabled, matching the read in loadSettings.
        data[4] = (byte) (soundEnabled ? 0 : 1);
        data[5] = byteFlagC;
        data[6] = byteFlagB;
        data[7] = (byte) (isGameOver ? 1 : 0);
        audioPlayer.writeRecord(1, data);
    }

    /**
     * The write order here is the record layout. loadGame reads the same fields in the same order,
     * so both must change together.
     */
    public static void saveGame(int slot) {
        ByteArrayOutputStream stream;
        MathUtil.writeShort(stream = new ByteArrayOutputStream(), (short) mapOffsetX);
        MathUtil.writeShort(stream, (short) mapOffsetY);
        MathUtil.writeInt(stream, gold);
        for (int i = 0; i < tiles.length; i++) {
            MathUtil.writeByte(stream, tiles[i].type);
            // A tile with a negative type stores only its type byte. loadGame maps -3, -2 and -1
            // back to the shared blank, selectionMarker and hidden tiles.
            if (tiles[i].type >= 0) {
                MathUtil.writeShort(stream, (short) tiles[i].health);
                MathUtil.writeShort(stream, (short) tiles[i].maxHealth);
                MathUtil.writeShort(stream, (short) tiles[i].state);
            }
        }
        MathUtil.writeByte(stream, (byte) unitCounts[0]);
        for (int i = 0; i < unitCounts[0]; i++) {
            // Grid coordinates, counts, types and experience are cut to one byte each, so they
            // round-trip only in the -128..127 range.
            MathUtil.writeByte(stream, (byte) unitSlots[0][i].gridX);
            MathUtil.writeByte(stream, (byte) unitSlots[0][i].gridY);
            MathUtil.writeByte(stream, (byte) unitSlots[0][i].count);
            for (int j = 0; j < unitSlots[0][i].count; j++) {
                MathUtil.writeByte(stream, (byte) unitSlots[0][i].units[j].type);
                MathUtil.writeByte(stream, (byte) unitSlots[0][i].units[j].kills);
            }
        }
        MathUtil.writeByte(stream, (byte) Tile.primaryCharges);
        MathUtil.writeByte(stream, (byte) Tile.secondaryCharges);
        MathUtil.writeShort((OutputStream) stream, (short) goldCount);
        audioPlayer.writeRecord(slot, stream.toByteArray());
    }

    private static boolean loadSettings() {
        byte[] buffer = new byte[8];
        if (audioPlayer.hasRecord(1)) {
            audioPlayer.writeRecord(1, buffer);
            return false;
        }
        byte[] stored;
        pendingValue = (stored = audioPlayer.readRecord(1))[0];
        indexA = stored[2];
        exitOption = stored[1];
        lastSelection = stored[3];
        soundEnabled = stored[4] == 0;
        byteFlagC = stored[5];
        byteFlagB = stored[6];
        isGameOver = stored[7] == 1;
        new StringBuffer().append("record founs ").append(pendingValue).toString();
        return true;
    }

    private static void deleteRecord(int index) {
        // Deletion failures are swallowed, so a missing record is not an error here.
        try {
            audioPlayer.deleteRecord(index);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public static void resetUnits() {
        // The player has two group slots, and the backup array is sized to match.
        unitSlots[0] = new UnitGroup[2];
        unitCounts[0] = 0;
        selectedIndex = 0;
        MessageBox.groupBackup = new UnitGroup[2];
    }

    public static void resetTowers() {
        mapOffsetX = 0;
        mapOffsetY = 0;
        // The board is 25 tiles. Every slot and its backup start out pointing at the single
        // Tile.blank instance.
        tiles = new Tile[25];
        MessageBox.tileBackup = new Tile[25];
        for (int i = 0; i < 25; i++) {
            tiles[i] = Tile.blank;
            MessageBox.tileBackup[i] = Tile.blank;
        }
        Tile.secondaryCharges = 0;
        Tile.primaryCharges = 0;
        goldCount = 0;
    }

    /**
     * Sets up a new base, which loadGame replaces when the record holds one: the board at map
     * point 0, all free building slots, the HQ to be placed first. A chapter starts on a new base.
     */
    private static void startLevel() {
        if (hasMoreWaves()) {
            deleteRecord(2);
        }
        mapOffsetX = cursor.map.hotspots[0][0];
        mapOffsetY = cursor.map.hotspots[0][1];
        for (int i = 0; i < 25; i++) {
            tiles[i] = Tile.hidden;
        }
    }

    // The player has two groups: those the record lacks start empty at map points 1 and 2, and
    // the record then keeps them.
    private static void placeUnits(int slot) {
        if (unitCounts[0] == 2) {
            return;
        }
        for (int i = unitCounts[0]; i < 2; i++) {
            short x = cursor.map.hotspots[i + 1][0];
            short y = cursor.map.hotspots[i + 1][1];
            unitSlots[0][unitCounts[0]++] = new UnitGroup(x, y, x, y);
            lives++;
        }
        saveGame(slot);
    }

    private void resetLevel() {
        Tile.option23Unlocked = 1;
        Tile.option24Unlocked = 1;
        Tile.option25Unlocked = 1;
        bonusCounter = 0;
        bonusTimer2 = 0;
        actionActive = false;
        pendingX = -1;
        availableMask = 1;
        gold = 0;
        Tile.powerSupply = 0;
        Tile.powerDemand = 0;
        Tile.primaryCharges = 0;
        Tile.secondaryCharges = 0;
        // Slots 1 and 2 each hold up to 14 groups. Slot 0 is rebuilt by resetUnits below.
        unitSlots[2] = new UnitGroup[14];
        isLoading = false;
        actionActive = false;
        finished = false;
        busy = false;
        resetUnits();
        // resetTowers also clears the two charge counts, which were already zeroed above.
        resetTowers();
        lives = 0;
        unitSlots[1] = new UnitGroup[14];
        unitCounts[1] = 0;
        enemyCount = 0;
        indexG = 0;
        hitCount = 0;
        extraIndex = 0;
        hasFocus = false;
        bossAlive = false;
        elapsedMillis = 0L;
        indexJ = 0;
        hoverCode = -1;
        indexH = 0;
        bestScore = 0;
        currentStage = 6;
        gameOver = false;
    }

    private static boolean loadGame(int slot) {
        if (audioPlayer.hasRecord(slot)) {
            saveGame(slot);
            return false;
        }
        ByteArrayInputStream stream;
        mapOffsetX = MathUtil.readShort(stream = new ByteArrayInputStream(audioPlayer.readRecord(slot)));
        mapOffsetY = MathUtil.readShort(stream);
        gold = MathUtil.readInt(stream);
        Flags.values[72] = 0;
        for (int i = 0; i < tiles.length; i++) {
            byte kind;
            switch (kind = MathUtil.readByte(stream)) {
                case -3:
                    tiles[i] = Tile.blank;
                    break;
                case -2:
                    tiles[i] = Tile.selectionMarker;
                    break;
                case -1:
                    tiles[i] = Tile.hidden;
                    break;
                default:
                    // Tiles form 5 columns. Index 7 is column 2, row 1.
                    tiles[i] = new Tile(kind, 0, (byte) (i % 5), (byte) (i / 5), false);
                    tiles[i].health = MathUtil.readShort(stream);
                    tiles[i].maxHealth = MathUtil.readShort(stream);
                    tiles[i].state = MathUtil.readShort(stream);
                    // Flag 72 is rewritten by every regular tile. After the loop it reflects only
                    // the last such tile read.
                    if (tiles[i].type == 0 && tiles[i].health == 1500) {
                        Flags.values[72] = 1;
                        break;
                    }
                    Flags.values[72] = 0;
                    break;
            }
        }
        Tile.recalculate();
        Tile.refreshLinks();
        unitCounts[0] = MathUtil.readByte(stream);
        for (int i = 0; i < unitCounts[0]; i++) {
            unitSlots[0][i] = new UnitGroup((short) 0, (short) 0, (short) 0, (short) 0);
            unitSlots[0][i].side = 0;
            unitSlots[0][i].gridX = (short) MathUtil.readByte(stream);
            unitSlots[0][i].gridY = (short) MathUtil.readByte(stream);
            byte unitTotal = MathUtil.readByte(stream);
            unitSlots[0][i].active = true;
            // lives grows by one per restored group and is not cleared here. resetLevel zeroes it.
            lives++;
            for (int j = 0; j < unitTotal; j++) {
                byte unitType = MathUtil.readByte(stream);
                Unit unit;
                (unit = new Unit(unitSlots[0][i], unitType)).kills = MathUtil.readByte(stream);
                // Levels are replayed from the stored experience, up to level 2. A unit levels
                // only while its experience is strictly above the next threshold.
                while (unit.level < 2 && unit.kills > GameTables.thresholds[unit.level + 1]) {
                    unit.levelUp();
                }
                unitSlots[0][i].addUnit(unit);
            }
        }
        Tile.primaryCharges = MathUtil.readByte(stream);
        Tile.secondaryCharges = MathUtil.readByte(stream);
        goldCount = MathUtil.readShort(stream);
        hitCount = 0;
        // Restored groups are placed at the map points rather than at the saved grid coordinates.
        updateUnitPositions();
        return true;
    }

    public static Label buildLabelText() {
        int length = Flags.script.length;
        int i = 0;
        Label label = new Label("", 1);
        if (!compressed) {
            for (; i + 1 < length; i++) {
                if (Flags.script[i] == 123 && (Flags.script[i + 2] == 2 || Flags.script[i + 2] == 40 || Flags.script[i + 2] == 51)) {
                    int id = (Flags.script[i + 3] << 8 & 0xff00) + (Flags.script[i + 4] & 0xff);
                    try {
                        label = (label = label.append(Draw.getText(id, emptyLabel))).append("|***|");
                    } catch (Exception ex) {
                    }
                    // Together with the loop's own increment, this moves 7 bytes past the matched
                    // entry.
                    i += 6;
                }
            }
        }
        return label;
    }

    private static int[] computeStats() {
        int length = Flags.script.length;
        int i = 0;
        int[] stats = new int[12];
        int inBlock = 0;
        if (!compressed) {
            for (; i + 1 < length; i++) {
                // Entries between a type-35 marker and a type-37 marker are not counted.
                if (Flags.script[i] == 123 && Flags.script[i + 2] == 35) {
                    inBlock = 1;
                }
                if (Flags.script[i] == 123 && Flags.script[i + 2] == 37) {
                    inBlock = 0;
                }
                if (inBlock == 0 && Flags.script[i] == 123) {
                    switch (Flags.script[i + 2]) {
                        case 13:
                        case 20:
                            if (Flags.script[i + 4] == 1) {
                                byte statType = Flags.script[i + 10];
                                byte firstValue = Flags.script[i + 12];
                                byte secondValue = Flags.script[i + 14];
                                // Each stat type from 20 up owns a pair of slots. Type 21 adds to
                                // stats[2] and stats[3], and the 12 slots cover types 20..25.
                                stats[2 * (statType - 20)] += firstValue;
                                stats[2 * (statType - 20) + 1] += secondValue;
                            }
                            // With the loop increment, this skips the whole 17-byte entry, whether
                            // or not it was counted.
                            i += 16;
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            for (int row = 0; row < byteTable.length; row++) {
                int sum = 0;
                byte rowBase = byteTable[row][0];
                for (int col = 7; col < byteTable[row].length; col++) {
                    sum += byteTable[row][col];
                }
                // The threshold is the sum of the columns from 7 onward, minus column 0. Even
                // slots add only each column's excess over it, and odd slots add the raw value.
                // Row {5, ..., 3, 4}: threshold 2, so the even slots get 1 and 2, and the odd
                // slots get 3 and 4.
                int threshold = sum - rowBase;
                for (int k = 7; k < byteTable[row].length; k++) {
                    stats[2 * (k - 7)] += byteTable[row][k] - threshold > 0 ? byteTable[row][k] - threshold : 0;
                    stats[2 * (k - 7) + 1] += byteTable[row][k];
                }
            }
        }
        return stats;
    }

    private void returnToMenu(boolean clear) {
        if (clear) {
            Sound.pause();
            Sound.reset();
            Sound.play(104);
        }
        buildMenus();
    }

    private static int currentWaveIndex() {
        byte total = 0;
        for (byte i = 0; i < 3; i++) {
            // Sizes are summed cumulatively to find the group holding currentLevel. With sizes {4,
            // 5, 6}, level 6 gives 1. It returns -1 past the last group.
            if ((total += GameTables.sizes[i]) > currentLevel) {
                return i;
            }
        }
        return -1;
    }

    private static boolean hasMoreWaves() {
        new StringBuffer().append("current_level: ").append(currentLevel).toString();
        if (compressed) {
            return false;
        }
        byte total = 0;
        for (byte i = 0; i < 3; i++) {
            // True only when currentLevel is the first level of one of the three groups: 0, 4 or 9
            // with sizes {4, 5, 6}.
            if (total == currentLevel) {
                return true;
            }
            total += GameTables.sizes[i];
        }
        return false;
    }

    /**
     * Advances the current state by one frame. Most loading states do one step per call, so each
     * call stays short.
     */
    public final void update( final long timeMillis ) {

        this.frameCount++;
        // Full garbage collection runs once every 151 frames. The counter resets to 0 after it
        // runs, so the spacing holds however long the game runs.
        if( this.frameCount > 150 ) {
            Draw.collectGarbage();
            this.frameCount = 0;
        }

        switch( state ) {
            case 1: {
                // This state runs once at start-up. It loads the fonts and their data, then enters
                // the step-by-step loader (state 35) with menuState reset to 0.
                audioPlayer = GameState.getInstance();
                this.count = Draw.readCount( ImageLoader.loadData( 88 ) );
                Image image = null;
                image = ImageLoader.loadImage( 1 );
                cardBytes = new byte[ 1 ][];
                for( int i = 0; i < cardBytes.length; i++ ) {
                    cardBytes[ i ] = ImageLoader.loadData( i + 2 );
                }
                bannerBytes = ImageLoader.loadData( 3 );
                lock = Draw.createFont( image, bannerBytes );
                Image colorImg = ImageLoader.loadImage( 4 );
                Image bleedImage = ImageLoader.loadImage( 5 );
                backData = new byte[ 1 ][];
                for( int i = 0; i < backData.length; i++ ) {
                    backData[ i ] = ImageLoader.loadData( i + 6 );
                }
                backBytes = ImageLoader.loadData( 7 );
                cardIconBytes = new byte[ 1 ][];
                for( int i = 0; i < cardIconBytes.length; i++ ) {
                    cardIconBytes[ i ] = ImageLoader.loadData( i + 8 );
                }
                backLayer = Draw.createFont( colorImg, backBytes );
                dataBlockB = ImageLoader.loadData( 9 );
                cachedScreen = Draw.createFont( bleedImage, dataBlockB );
                pushScreen( 35 );
                menuState = 0;
            }
            break;
            case 2: {
                this.backgroundImage = ImageLoader.loadImage( 25 );
                bannerHeight = this.backgroundImage.getHeight();
                // Each banner stays on screen for more than 3000 ms. Until then this state only
                // keeps the banner image's height and returns.
                if( ( timeMillis - GameScreen.bannerTimeMillis ) <= 3000 ) break;
                // bannerIndex starts at -1, so the first increment shows imageIds[0]. With the
                // single entry here, one banner is shown and the next timeout goes on to settings
                // and language.
                if( ( ++GameScreen.bannerIndex ) < this.imageIds.length ) {
                    GameScreen.bannerTimeMillis = timeMillis;
                    GameScreen.bannerImage = ImageLoader.loadImage( this.imageIds[ GameScreen.bannerIndex ] );
                    break;
                }
                loadSettings();
                GameScreen.bannerImage = null;
                int c = 0;
                // A negative result means the last selection matches no known language. Language 0
                // is then set for both Draw and ImageLoader, and screen 3 is pushed instead of the
                // main menu.
                if( ( c = Draw.findLanguage( GameScreen.lastSelection ) ) < 0 ) {
                    Draw.setLanguage( 0 );
                    ImageLoader.setLanguage( 0 );
                    pushScreen( 3 );
                    break;
                }
                ImageLoader.setLanguage( c );
                Draw.setLanguage( c );
                Draw.setLoadMode( 1 );
                Draw.setFontBase( GameScreen.lock );
                // The three fonts are rebuilt from their language-neutral base plus per-language
                // data. fontIndex(c) must stay below the length of cardBytes, backData and
                // cardIconBytes, which are all sized 1.
                Draw.setFontData( cardBytes[ Draw.fontIndex( c ) ] );
                GameScreen.lock = Draw.buildFont();
                Draw.setFontBase( GameScreen.backLayer );
                Draw.setFontData( backData[ Draw.fontIndex( c ) ] );
                GameScreen.backLayer = Draw.buildFont();
                Draw.setFontBase( GameScreen.cachedScreen );
                Draw.setFontData( cardIconBytes[ Draw.fontIndex( c ) ] );
                GameScreen.cachedScreen = Draw.buildFont();
                // This array holds four references to the same icon font, then the back layer
                // font. The input handler indexes it by slot, so the order matters.
                Object[] images = { GameScreen.cachedScreen, GameScreen.cachedScreen, GameScreen.cachedScreen, GameScreen.cachedScreen, GameScreen.backLayer };
                this.inputHandler.resources = images;
                pushScreen( 4 );
            }
            break;
            case 3: {
                // Menu states only set currentMenu when none is active, so a menu that is already
                // open is kept.
                if( currentMenu == null ) {
                    currentMenu = loadingScreen;
                }
            }
            break;
            case 4: {
                if( currentMenu == null ) {
                    currentMenu = mainMenu;
                }
            }
            break;
            case 5: {
                switch( menuState ) {
                    case 2: {
                        // Sound is enabled only for a positive pending value, which also becomes
                        // the volume.
                        Sound.setEnabled( GameScreen.pendingValue > 0 );
                        Sound.initialize();
                        Sound.play( 104 );
                        Sound.setVolume( GameScreen.pendingValue );
                        pushScreen( 6 );
                        System.currentTimeMillis();
                    }
                    break;
                    default:
                        break;
                }
                menuState++;
            }
            break;
            case 6: {
                if( currentMenu == null ) {
                    menuView = null;
                    currentMenu = cardLayout;
                }
            }
            break;
            case 7: {
                if( currentMenu == null ) {
                    currentMenu = helpMenu;
                }
            }
            break;
            case 9: {
                Draw.collectGarbage();
                new StringBuffer().append( "Loading step: " ).append( menuState ).toString();
                switch( menuState ) {
                    case 0:
                        paused = false;
                        Sound.stop();
                        if( compressed ) {
                            // Custom and normal modes remember the current level in separate
                            // fields.
                            indexA = currentLevel;
                        } else {
                            exitOption = currentLevel;
                        }
                        resetLevel();
                        Projectiles.active = null;
                        break;
                    case 7:
                        animator.play( 0, -1, -1 );
                        break;
                    case 10:
                        Projectiles.reset();
                        break;
                    case 11:
                        // The object table is recreated if it was released, and always emptied.
                        if( actions == null ) {
                            actions = new DrawEntity[ 100 ];
                        }
                        drawCount = 0;
                        if( !compressed ) {
                            // Normal levels take their tileset from the level table, and custom
                            // levels use customTileset.
                            altCursor.tileset = GameTables.levels[ currentLevel ];
                        } else {
                            altCursor.tileset = byteFlagC;
                        }
                        // The map is rebuilt only when the tileset changed. Tileset t uses the
                        // image triple 70+3t, 71+3t and 72+3t, and the middle id is what
                        // identifies it: tileset 2 gives 76, 77 and 78, checked against 77.
                        if( altCursor.map == null || altCursor.map.secondaryBlock != 71 + 3 * altCursor.tileset ) {
                            altCursor.map = new Geometry( 70 + 3 * altCursor.tileset, 71 + 3 * altCursor.tileset, 72 + 3 * altCursor.tileset );
                        }
                        altCursor.init();
                        // Shift binds looser than minus, so this is (mapWidth - viewWidth) / 2,
                        // which centres the view. For example, a 640-wide map in a 320 view gives
                        // an offset of 160.
                        altCursor.viewX = altCursor.map.mapWidthPx - altCursor.viewWidth >> 1;
                        altCursor.viewY = altCursor.map.mapHeightPx - altCursor.viewHeight >> 1;
                        altCursor.centerX = altCursor.map.mapWidthPx >> 1;
                        altCursor.centerY = altCursor.map.mapHeightPx >> 1;
                        // Level 11 is the only level whose second cursor uses tileset 5. Every
                        // other level uses tileset 4.
                        if( currentLevel == 11 ) {
                            spareCursor.tileset = 5;
                        } else {
                            spareCursor.tileset = 4;
                        }
                        if( spareCursor.map == null || spareCursor.map.secondaryBlock != 71 + 3 * spareCursor.tileset ) {
                            spareCursor.map = new Geometry( 70 + 3 * spareCursor.tileset, 71 + 3 * spareCursor.tileset, 72 + 3 * spareCursor.tileset );
                        }
                        spareCursor.init();
                        spareCursor.viewX = spareCursor.map.mapWidthPx - spareCursor.viewWidth >> 1;
                        spareCursor.viewY = spareCursor.map.mapHeightPx - spareCursor.viewHeight >> 1;
                        spareCursor.centerX = spareCursor.map.mapWidthPx >> 1;
                        spareCursor.centerY = spareCursor.map.mapHeightPx >> 1;
                        altCursor.map.markLineBlocks();
                        // From here on, cursor is the same object as enemySprite. The map is
                        // measured in 16-pixel tiles, so a 640x480 map gives 40x30 tiles.
                        MapView.tilesWide = ( cursor = altCursor ).map.mapWidthPx / 16;
                        MapView.tilesHigh = cursor.map.mapHeightPx / 16;
                        cursor.setViewport( 0, 66, 320, 151, cursor.map.mapWidthPx, cursor.map.mapHeightPx );
                        Unit.resetAll();
                        break;
                    case 12:
                        if( !compressed ) {
                            // Only levels 0 to 11 have a level data entry here, although levelData
                            // holds 13 slots.
                            if( currentLevel < 12 ) {
                                Flags.load( levelData[ currentLevel ] );
                                new StringBuffer().append( "LEVEL1 + current_level:" ).append( 90 + currentLevel ).toString();
                                attackNodes = computeStats();
                            }
                        } else {
                            Flags.clear();
                        }
                        // All flag values are cleared after the load and before apply. In custom
                        // mode, flag 44 is then the only one set to 1.
                        for( int i = 0; i < Flags.values.length; i++ ) {
                            Flags.values[ i ] = 0;
                        }
                        if( compressed ) {
                            Flags.values[ 44 ] = 1;
                        }
                        if( compressed ) {
                            loadLevelData();
                            new StringBuffer().append( "LEVEL1 + current_level:" ).append( 90 + currentLevel ).toString();
                            attackNodes = computeStats();
                            // In custom mode every map object from index 3 upward is emptied.
                            // Objects 0 to 2 are kept.
                            for( int i = 3; i < cursor.map.initialObjectCount; i++ ) {
                                cursor.map.clearLayer( i );
                            }
                            startTime = timeMillis;
                        }
                        cursor.map.drawObjects();
                        Flags.apply();
                        break;
                    case 13: {
                        startLevel();
                        // The level number is stored as a byte in flag 74, so it must fit in
                        // -128..127.
                        Flags.values[ 74 ] = (byte) currentLevel;
                        loadGame( compressed ? 3 : 2 );
                        placeUnits( compressed ? 3 : 2 );
                    }
                    break;
                    case 14:
                        cursor.scrolling = true;
                        lastGold = gold;
                        // A level started fresh plays sound 106 and goes to screen 21. A paused
                        // level resumes through screen 22 with no sound.
                        if( !paused ) {
                            Sound.stop();
                            Sound.play( 106 );
                            pushScreen( 21 );
                        } else {
                            pushScreen( 22 );
                        }
                        phase2 = 2;
                        Overlay.reset();
                        cursor.refresh();
                        // Craters and rubble of the previous level are dropped.
                        altCursor.map.activeObjectCount = 0;
                        spareCursor.map.activeObjectCount = 0;
                        canContinue = true;
                        needsRedraw = true;
                        break;
                    default:
                        break;
                }
                // menuState advances once per frame, so each numbered loading step runs in its own
                // frame. Numbers with no case pass as idle frames, and step 14 hands over to
                // screen 21 or 22.
                menuState++;
            }
            break;
            case 10: {
                if( currentMenu == null ) {
                    currentMenu = gameScreen;
                }
            }
            break;
            case 11: {
                if( menuView == null ) {
                    layoutMenu();
                    menuView = new Playback( 22 + this.menuCursor, backLayer, Draw.getText( 28 + this.menuCursor, ((Label)null) ), lock, this.layoutWidth, this.slotCount );
                }
            }
            break;
            case 17: {
                // This is the time since the previous update. lastTime is refreshed at the end of
                // every update.
                int elapsed = (int)( timeMillis - this.timeAccum );
                if( menuView == null ) {
                    layoutMenu();
                    Label label2 = Draw.getText( 51, GameScreen.emptyLabel );
                    Label labelSP = label2.format( SDKMIDlet.a( "MIDlet-Version" ) );
                    menuView = new Playback( 38, backLayer, labelSP, lock, this.layoutWidth, this.slotCount );
                    break;
                }
                menuView.update( elapsed );
            }
            break;
            case 18: {
                if( this.inputHandler.running ) {
                    ProductAdScreen screen;
                    switch( ( screen = this.inputHandler ).state ) {
                        case 0:
                            // keys 0x20 / 0x40 step through the products
                            if( ( screen.flags & 0x20 ) != 0 && screen.productMap.length > 0 ) {
                                screen.frameIndex--;
                                if( screen.frameIndex < 0 ) {
                                    screen.frameIndex = screen.productMap.length - 1;
                                }
                                screen.productIndex = screen.productMap[ screen.frameIndex ];
                                screen.selectProduct( screen.frameIndex );
                                break;
                            }
                            if( ( screen.flags & 0x40 ) != 0 && screen.productMap.length > 0 ) {
                                screen.frameIndex++;
                                // The next-item step wraps with modulo, so the last index goes
                                // back to 0.
                                screen.frameIndex %= screen.productMap.length;
                                screen.productIndex = screen.productMap[ screen.frameIndex ];
                                screen.selectProduct( screen.frameIndex );
                                break;
                            }
                            // Keys 8 and 0x10 switch tabs only when there are items and tabs are
                            // enabled. Otherwise the code falls through to the back and select
                            // handling below.
                            if( ( screen.flags & 8 ) == 0 && ( screen.flags & 0x10 ) == 0 || screen.productMap.length <= 0 || !screen.tabsEnabled ) {
                                if( ( screen.flags & 2 ) != 0 ) {
                                    screen.running = false;
                                    break;
                                }
                                if( ( screen.flags & 1 ) == 0 && ( screen.flags & 4 ) == 0 ) {
                                    break;
                                }
                                if( screen.buttonMode == 0 ) {
                                    screen.label = screen.buyUris[ screen.frameIndex ];
                                    screen.leftSoftKey = screen.images[ 7 ];
                                    screen.rightSoftKey = screen.images[ 8 ];
                                    screen.state = 1;
                                    break;
                                }
                                if( screen.buttonMode == 1 ) {
                                    // On the secondary tab, link mode 1, or link mode 3 with a
                                    // null or empty secondary URL, leads to state 2 with no left
                                    // soft key. Every other case opens the URL confirmation in
                                    // state 1.
                                    if( screen.implMode != 1 && ( screen.implMode != 3
                                            || screen.catUris[ screen.frameIndex ] != null && screen.catUris[ screen.frameIndex ].compareTo( "" ) != 0 ) ) {
                                        screen.leftSoftKey = screen.images[ 7 ];
                                        screen.rightSoftKey = screen.images[ 8 ];
                                        screen.label = screen.catUris[ screen.frameIndex ];
                                        screen.state = 1;
                                        break;
                                    }
                                    screen.leftSoftKey = null;
                                    screen.rightSoftKey = screen.images[ 6 ];
                                    screen.state = 2;
                                }
                                break;
                            }
                            // keys 8 / 0x10 switch between the two tabs
                            if( screen.buttonMode == 1 ) {
                                screen.buttonMode = 0;
                                break;
                            }
                            screen.buttonMode = 1;
                            break;
                        case 1:
                            if( ( screen.flags & 2 ) != 0 ) {
                                screen.leftSoftKey = screen.images[ 5 ];
                                screen.rightSoftKey = screen.images[ 6 ];
                                screen.state = 0;
                                break;
                            }
                            if( ( screen.flags & 1 ) != 0 ) {
                                Sound.stop();
                                String url = screen.label;
                                ProductAdScreen target = screen;
                                // The short sleeps let the screen repaint before platformRequest
                                // and give the platform time before notifyDestroyed. Any exception
                                // is swallowed, so a failed request leaves the screen in state 1.
                                try {
                                    try {
                                        Thread.sleep( 20L );
                                        Thread.yield();
                                    } catch( Exception ignored ) {}
                                    target.midlet.platformRequest( url );
                                    try {
                                        Thread.sleep( 500L );
                                        Thread.yield();
                                    } catch( Exception ignored ) {}
                                    target.midlet.notifyDestroyed();
                                } catch( Exception ignored ) {}
                            }
                            break;
                        case 2:
                            if( ( screen.flags & 2 ) != 0 ) {
                                screen.leftSoftKey = screen.images[ 5 ];
                                screen.rightSoftKey = screen.images[ 6 ];
                                screen.state = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    // Keys are cleared after every pass, so each press is handled exactly once.
                    screen.flags = 0;
                    break;
                }
                // Once the product screen stops running, control returns to screen 6.
                pushScreen( 6 );
            }
            break;
            case 19: {
                if( currentMenu == null ) {
                    currentMenu = menuLayout;
                    prepareMenu();
                }
            }
            break;
            case 20: {
                if( currentMenu == null ) {
                    currentMenu = aboutScreen;
                }
            }
            break;
            case 21: {
                updateFrame( timeMillis );
            }
            break;
            case 22: {
                if( currentMenu == null ) {
                    currentMenu = levelScreen;
                    prepareMenu();
                }
                GameScreen.canContinue = true;
                GameScreen.needsRedraw = true;
            }
            break;
            case 23: {
                if( currentMenu == null ) {
                    currentMenu = backMenu;
                }
            }
            break;
            case 24: {
                if( currentMenu == null ) {
                    currentMenu = spareMenu;
                }
            }
            break;
            case 26: {
                if( currentMenu == null ) {
                    currentMenu = confirmMenu;
                }
            }
            break;
            case 28: {
                if( currentMenu == null ) {
                    currentMenu = endMenu;
                    prepareMenu();
                }
            }
            break;
            case 29: {
                if( currentMenu == null ) {
                    currentMenu = levelMenu;
                }
            }
            break;
            case 31: {
                int elapsed = (int)( timeMillis - this.timeAccum );
                if( menuView != null ) {
                    menuView.update( elapsed );
                }
            }
            break;
            case 32: {
                if( currentMenu == null ) {
                    currentMenu = exitMenu;
                }
            }
            break;
            case 33: {
                if( currentMenu == null ) {
                    currentMenu = exitMenu;
                }
            }
            break;
            case 34: {
                // This loading screen waits four frames, counting menuState 0 to 3. It then loads
                // the loading image once, resets menuState and switches to nextState. Both
                // branches return, so the shared lastTime update below is done here instead.
                switch( menuState ) {
                    case 4: {
                        if( GameScreen.backgroundImage2 == null ) {
                            GameScreen.backgroundImage2 = ImageLoader.loadImage( 20 + currentWaveIndex() );
                        }
                        menuState = 0;
                        pushScreen( GameScreen.nextState );
                        this.timeAccum = timeMillis;
                        return;
                    }
                    default: {
                        menuState++;
                        this.timeAccum = timeMillis;
                        return;
                    }
                }
            }
            case 35: {
                Draw.collectGarbage();
                // The cursor sprite is loaded only once and reused on later visits to this state.
                if( this.cursorSprite == null ) {
                    this.cursorSprite = new Layer();
                    this.cursorSprite.load( ImageLoader.loadData( 23 ), 1 );
                    this.cursorSprite.images[ 0 ] = ImageLoader.loadImage( 24 );
                }
                this.cursorSprite.advance( 0, 1 );
                // One resource group is loaded per frame, steps 0 to 31. Step 31 moves to screen
                // 2, and menuState was reset to 0 by state 1 before this sequence starts.
                switch( menuState ) {
                    case 0:
                        this.background = ImageLoader.loadImage( 26 );
                        ImageLoader.flush();
                        break;
                    case 1: {
                        this.iconSheet = new Layer();
                        this.iconSheet.load( ImageLoader.loadData( 27 ), 1 );
                        this.iconSheet.images[ 0 ] = ImageLoader.loadImage( 28 );
                        byte[] data = ImageLoader.loadData( 89 );
                        ProductAdScreen screen = this.inputHandler;

                        // product table: count, names, three short tables, then the text ids
                        int byteIndex = 1;
                        byte productCount = data[ byteIndex++ ];
                        screen.productIds = new String[ productCount ];
                        screen.thumbnailIds = new short[ productCount ];
                        screen.buyImageIds = new short[ productCount ];
                        screen.catImageIds = new short[ productCount ];
                        for( int i = 0; i < productCount; i++ ) {
                            byte length = data[ byteIndex++ ];
                            screen.productIds[ i ] = new String( data, byteIndex, length );
                            byteIndex += length;
                        }
                        // The three short tables follow the names back to back, each
                        // productCount*2 bytes long. With 3 products, the thumbnail ids start at
                        // the table start, buy ids at +6 and category ids at +12.
                        int tableOffset1 = productCount << 1;
                        int tableOffset2 = productCount << 2;
                        for( int i = 0; i < productCount; i++ ) {
                            screen.thumbnailIds[ i ] = Draw.readShort( data, byteIndex );
                            screen.buyImageIds[ i ] = Draw.readShort( data, byteIndex + tableOffset1 );
                            screen.catImageIds[ i ] = Draw.readShort( data, byteIndex + tableOffset2 );
                            byteIndex += 2;
                        }
                        // The text ids come right after the third table. After the loop, byteIndex
                        // points at the end of the first table, so adding tableOffset2 skips the
                        // other two.
                        int textOffset = byteIndex + tableOffset2;
                        for( int i = 0; i < screen.images.length; i++ ) {
                            screen.imageIds[ i ] = Draw.readShort( data, textOffset );
                            textOffset += 2;
                        }
                        // The menus are built here, after the icon sheet and product data they may
                        // draw on.
                        buildMenus();
                    }
                    break;
                    case 2: {
                        GameScreen.currentSprite = new Layer();
                        GameScreen.currentSprite.load( ImageLoader.loadData( 29 ), 1 );
                        GameScreen.currentSprite.images[ 0 ] = ImageLoader.loadImage( 30 );
                    }
                    break;
                    case 3: {
                        // buttonSprites has 16 slots, but only the indices loaded in the steps
                        // below are filled. Slots 1, 8, 9 and 14 stay null.
                        GameScreen.buttonSprites = new Layer[ 16 ];
                        GameScreen.buttonSprites[ 0 ] = new Layer();
                        GameScreen.buttonSprites[ 0 ].load( ImageLoader.loadData( 31 ), 1 );
                        GameScreen.buttonSprites[ 0 ].images[ 0 ] = ImageLoader.loadImage( 32 );
                    }
                    break;
                    case 4: {
                        GameScreen.buttonSprites[ 2 ] = new Layer();
                        GameScreen.buttonSprites[ 2 ].load( ImageLoader.loadData( 33 ), 1 );
                        GameScreen.buttonSprites[ 2 ].images[ 0 ] = ImageLoader.loadImage( 34 );
                    }
                    break;
                    case 5: {
                        GameScreen.buttonSprites[ 3 ] = new Layer();
                        GameScreen.buttonSprites[ 3 ].load( ImageLoader.loadData( 35 ), 1 );
                        GameScreen.buttonSprites[ 3 ].images[ 0 ] = ImageLoader.loadImage( 36 );
                    }
                    break;
                    case 6: {
                        GameScreen.buttonSprites[ 6 ] = new Layer();
                        GameScreen.buttonSprites[ 6 ].load( ImageLoader.loadData( 37 ), 1 );
                        GameScreen.buttonSprites[ 6 ].images[ 0 ] = ImageLoader.loadImage( 38 );
                    }
                    break;
                    case 7: {
                        GameScreen.buttonSprites[ 7 ] = new Layer();
                        GameScreen.buttonSprites[ 7 ].load( ImageLoader.loadData( 40 ), 1 );
                        GameScreen.buttonSprites[ 7 ].images[ 0 ] = ImageLoader.loadImage( 41 );
                    }
                    break;
                    case 8: {
                        GameScreen.buttonSprites[ 4 ] = new Layer();
                        GameScreen.buttonSprites[ 4 ].load( ImageLoader.loadData( 43 ), 2 );
                        GameScreen.buttonSprites[ 4 ].images[ 0 ] = ImageLoader.loadImage( 44 );
                        // The second frame set is the same image 44 recoloured with palette 45.
                        GameScreen.buttonSprites[ 4 ].images[ 1 ] = ImageLoader.loadPalettedImage( 44, 45 );
                    }
                    break;
                    case 9: {
                        GameScreen.buttonSprites[ 5 ] = new Layer();
                        GameScreen.buttonSprites[ 5 ].load( ImageLoader.loadData( 46 ), 2 );
                        GameScreen.buttonSprites[ 5 ].images[ 0 ] = ImageLoader.loadImage( 47 );
                        GameScreen.buttonSprites[ 5 ].images[ 1 ] = ImageLoader.loadPalettedImage( 47, 48 );
                    }
                    break;
                    case 10: {
                        GameScreen.buttonSprites[ 10 ] = new Layer();
                        GameScreen.buttonSprites[ 10 ].load( ImageLoader.loadData( 49 ), 1 );
                        GameScreen.buttonSprites[ 10 ].images[ 0 ] = ImageLoader.loadImage( 50 );
                    }
                    break;
                    case 11: {
                        GameScreen.buttonSprites[ 12 ] = new Layer();
                        GameScreen.buttonSprites[ 12 ].load( ImageLoader.loadData( 51 ), 1 );
                        GameScreen.buttonSprites[ 12 ].images[ 0 ] = ImageLoader.loadImage( 52 );
                    }
                    break;
                    case 12: {
                        GameScreen.buttonSprites[ 11 ] = new Layer();
                        GameScreen.buttonSprites[ 11 ].load( ImageLoader.loadData( 53 ), 1 );
                        GameScreen.buttonSprites[ 11 ].images[ 0 ] = ImageLoader.loadImage( 54 );
                    }
                    break;
                    case 13: {
                        GameScreen.buttonSprites[ 13 ] = new Layer();
                        GameScreen.buttonSprites[ 13 ].load( ImageLoader.loadData( 55 ), 1 );
                        GameScreen.buttonSprites[ 13 ].images[ 0 ] = ImageLoader.loadImage( 56 );
                    }
                    break;
                    case 14: {
                        GameScreen.buttonSprites[ 15 ] = new Layer();
                        GameScreen.buttonSprites[ 15 ].load( ImageLoader.loadData( 57 ), 1 );
                        GameScreen.buttonSprites[ 15 ].images[ 0 ] = ImageLoader.loadImage( 58 );
                    }
                    break;
                    case 15: {
                        Tile.borderLayer = new Layer();
                        Tile.borderLayer.load( ImageLoader.loadData( 59 ), 1 );
                        Tile.borderLayer.images[ 0 ] = ImageLoader.loadImage( 60 );
                    }
                    break;
                    case 16: {
                        Tile.highlightLayer = new Layer();
                        Tile.highlightLayer.load( ImageLoader.loadData( 61 ), 1 );
                        Tile.highlightLayer.images[ 0 ] = ImageLoader.loadImage( 62 );
                    }
                    break;
                    case 17: {
                        this.currentLayer = new Layer();
                        this.currentLayer.load( ImageLoader.loadData( 64 ), 1 );
                        this.currentLayer.images[ 0 ] = ImageLoader.loadImage( 65 );
                    }
                    break;
                    case 18: {
                        this.actionSpriteA = new Layer();
                        this.actionSpriteA.load( ImageLoader.loadData( 66 ), 1 );
                        this.actionSpriteA.images[ 0 ] = ImageLoader.loadImage( 67 );
                    }
                    break;
                    case 19: {
                        this.actionSpriteB = new Layer();
                        this.actionSpriteB.load( ImageLoader.loadData( 68 ), 1 );
                        this.actionSpriteB.images[ 0 ] = ImageLoader.loadImage( 69 );
                    }
                    break;
                    case 20: {
                        this.panel = new Layer();
                        this.panel.load( ImageLoader.loadData( 10 ), 1 );
                        this.panel.images[ 0 ] = ImageLoader.loadImage( 11 );
                    }
                    break;
                    case 21: {
                        GameScreen.canvasPanel = new Layer();
                        GameScreen.canvasPanel.load( ImageLoader.loadData( 12 ), 1 );
                        GameScreen.canvasPanel.images[ 0 ] = ImageLoader.loadImage( 13 );
                    }
                    break;
                    case 22: {
                        GameScreen.hud = new Layer();
                        GameScreen.hud.load( ImageLoader.loadData( 14 ), 1 );
                        GameScreen.hud.images[ 0 ] = ImageLoader.loadImage( 15 );
                    }
                    break;
                    case 23: {
                        GameScreen.mapRenderer = new Layer();
                        GameScreen.mapRenderer.load( ImageLoader.loadData( 16 ), 1 );
                        GameScreen.mapRenderer.images[ 0 ] = ImageLoader.loadImage( 17 );
                        // The briefing animator is built on mapRenderer, so it must be created
                        // after that layer has loaded.
                        GameScreen.animator = new Briefing( GameScreen.mapRenderer );
                    }
                    break;
                    case 24: {
                        GameScreen.dialogSprite = new Layer();
                        GameScreen.dialogSprite.load( ImageLoader.loadData( 18 ), 1 );
                        GameScreen.dialogImage = ImageLoader.loadImage( 19 );
                        GameScreen.dialogSprite.images[ 0 ] = GameScreen.dialogImage;
                    }
                    break;
                    case 25: {
                        Projectiles.layer = new Layer();
                        Projectiles.layer.load( ImageLoader.loadData( 107 ), 1 );
                        Projectiles.image = ImageLoader.loadImage( 108 );
                        Projectiles.palettedImage = ImageLoader.loadPalettedImage( 108, 109 );
                        Projectiles.layer.images[ 0 ] = Projectiles.palettedImage;
                    }
                    break;
                    case 26: {
                        // The shots reuse the dialog sprite and image from step 24. This step
                        // must come after that one.
                        Projectiles.dialogLayer = GameScreen.dialogSprite;
                        Projectiles.dialogImage = GameScreen.dialogImage;
                        Projectiles.dialogLayer.images[ 0 ] = Projectiles.dialogImage;
                    }
                    break;
                    case 27: {
                        MapEvent.layer = new Layer();
                        MapEvent.layer.load( ImageLoader.loadData( 112 ), 1 );
                        MapEvent.layer.images[ 0 ] = ImageLoader.loadImage( 113 );
                    }
                    break;
                    case 28: {
                        GameScreen.altCursor = new MapView();
                        // Both map cursors share the tile images loaded between their
                        // construction.
                        Geometry.images[ 0 ] = ImageLoader.loadImage( 110 );
                        Geometry.loadModules( 111 );
                        GameScreen.spareCursor = new MapView();
                    }
                    break;
                    case 29: {
                        Sound.load( 104 );
                        Sound.load( 105 );
                        Sound.load( 106 );
                    }
                    break;
                    case 30:
                        loadSpriteSet1();
                        loadSpriteSet2();
                        break;
                    case 31: {
                        pushScreen( 2 );
                    }
                    break;
                    default:
                        break;
                }
                menuState++;
            }
            break;
            default: break;
        }
        // Every state except 34 reaches this line. State 34 sets lastTime itself before returning.
        this.timeAccum = timeMillis;
    }

	/**
	 * Draws one frame for the current state; states not listed draw nothing of their own, but the
	 * soft-key labels below are still drawn whenever canContinue is set.
	 */
	public final void paint(Graphics graphics) {
		Draw.begin(graphics);
		switch (state) {
			case 2: {
					clearScreen(graphics);
					if (bannerImage != null) {
						graphics.drawImage(bannerImage, 160, 120, 3);
					}
				}
				break;
			case 1: {
					clearScreen(graphics);
				}
				break;
			case 9: {
				Graphics g = graphics;
				GameScreen scr = this;
				g.setColor(0x000000);
				g.fillRect(0, 0, 320, 240);
				if (scr.cursorSprite != null) {
					scr.cursorSprite.drawAnimation(0, g, 50, 0);
				}
				// 进度条：按 menuState 裁剪填充帧的宽度
				int progress = (158 * menuState) / 14;
				Rect cursorBounds = new Rect();
				// getBounds fills cursorBounds in place, so the clip is computed from frame 10's
				// own rectangle rather than fixed numbers.
				scr.cursorSprite.getBounds(10, cursorBounds);
				g.setClip(50 + cursorBounds.x, cursorBounds.y, progress, cursorBounds.height);
				scr.cursorSprite.drawFrame(10, g, 50, 0);
			}
				break;
			case 17:
				paintActiveMenu(graphics, 160, 1, true);
				break;
			case 5:
				iconSheet.drawFrame(10, graphics, 160, 120);
				break;
			case 31: {
				paintActiveMenu(graphics, 160, 1, true);
				break;
			}
			case 35: {
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 320, 240);
				// The frame that enters this state from state 1 has no loading sprite yet.
				if (cursorSprite == null) {
					break;
				}
				cursorSprite.drawAnimation(0, graphics, 50, 0);
				// Same 14-step progress bar as state 9.
				int progress = (158 * menuState) / 14;
				Rect cursorBounds = new Rect();
				cursorSprite.getBounds(10, cursorBounds);
				graphics.setClip(
						50 + cursorBounds.x,
						cursorBounds.y,
						progress,
						cursorBounds.height
				);

				cursorSprite.drawFrame(10, graphics, 50, 0);

				break;
			}

			case 3:
			case 4:
			case 6:
			case 10:
			case 7:
			case 8:
			case 19:
			case 20:
			case 23:
			case 24:
			case 26:
			case 28:
			case 33:
			case 32:
			case 29:
				{ // 菜单类状态：首绘时连同背景一起绘制
					// Setting firstRun before drawMenu makes every repaint of these states redraw
					// the full background, since drawMenu clears firstRun on exit.
					firstRun = true;
					drawMenu(graphics, true);
				}
				break;
			case 18: {
					this.inputHandler.paint(graphics);
				}
				break;
			case 21: {
				// While a popup is open in phase2 7, 3 or 4 the board is repainted only once after
				// firstRun is set; later frames return early and also skip the soft-key labels.
				if ((phase2 != 7 && phase2 != 3 && phase2 != 4) || menuView == null || firstRun) {
					paintBoard(graphics);
					break;
				}
				return;
			}
			case 22:
				// Forces the full menu pass even though the board underneath is drawn first;
				// drawMenu is called with false so it leaves the board visible.
				firstRun = true;
				paintBoard(graphics);
				drawMenu(graphics, false);
				break;
			case 11: {
				if (firstRun) {
					paintActiveMenu(graphics, 5, 4, false);
				} else {
					return;
				}
				break;
			}

			case 25: {
				// The help page is drawn only on the first frame after firstRun is set; without
				// this guard the page and the scroll arrows would be redrawn every frame.
				if (!firstRun) {
					return;
				}
				Graphics g = graphics;
				GameScreen scr = this;

				clearScreen(g);
				if (currentSprite != null && menuView != null) {
					currentSprite.drawFrame(0, g, 0, 0);
					int x = currentSprite.getPoint(-1, 0, 0, 0);
					int y = currentSprite.getPoint(-1, 0, 0, 1);
					g.drawImage(backgroundImage2, x, y, 36);
					// 底部文本条
					currentSprite.drawFrame(2, g, 0, 240);
					menuView.draw(105, 70, 0);
					// Down and up arrows at the right edge appear only while the popup has further
					// or earlier pages.
					if (menuView.hasNext()) {
						scr.iconSheet.drawAnimation(3, g, 307, 186, 0);
					}
					if (menuView.hasPrevious()) {
						scr.iconSheet.drawAnimation(2, g, 307, 70, 0);
					}
				}

				break;
			}
			case 30: {
				Graphics g = graphics;
				GameScreen scr = this;

				clearScreen(g);
				if (currentSprite != null) {
					// 背景贴图
					currentSprite.drawFrame(1, g, 0, 0);
					// 底部文本条
					currentSprite.drawFrame(2, g, 0, 240);
					// 烟花效果
					if (scr.bombTicks == 0) {
						scr.fireTicks = (scr.fireTicks + 1) % 15;
						if (scr.fireTicks == 0) {
							// Math.abs of Integer.MIN_VALUE stays negative, so in that one case
							// the modulo can give a negative offset and a spot left of 15 or above
							// 35.
							scr.moveUpTicks = 15 + Math.abs(random.nextInt()) % 290;
							scr.moveDownTicks = 35 + Math.abs(random.nextInt()) % 135;
							scr.bombTicks = 10;
						} else {
							int radius = scr.fireTicks;
							g.setColor(16711680); // red
							g.fillRect(scr.moveUpTicks, scr.moveDownTicks, 1, 1);
							g.drawArc(scr.moveUpTicks - radius / 2, scr.moveDownTicks - radius / 2, radius, radius, 0, 360);
						}
					} else {
						scr.bombTicks--;
					}
					Draw.setFont(cachedScreen);
					int lineHeight = Draw.lineHeight();
					int offset = 0;
					Draw.drawText(Draw.getText(254, emptyLabel), 10, 40 + offset, 4);
					// Each statistic row sits two line heights below the previous one, starting at
					// y 40; labels go left at x 10 and values right-aligned at x 310.
					offset += lineHeight << 1;
					Draw.drawText(Draw.getText(256, emptyLabel), 10, 40 + offset, 4);
					Draw.drawText(new Label("" + enemyCount, 1), 310, 40 + offset, 8);
					offset += lineHeight << 1;
					Draw.drawText(Draw.getText(257, emptyLabel), 10, 40 + offset, 4);
					Draw.drawText(new Label("" + hitCount, 1), 310, 40 + offset, 8);
					offset += lineHeight << 1;
					Draw.drawText(Draw.getText(255, emptyLabel), 10, 40 + offset, 4);
					Draw.drawText(new Label("" + indexG, 1), 310, 40 + offset, 8);
					offset += lineHeight << 1;
					Draw.drawText(Draw.getText(258, emptyLabel), 10, 40 + offset, 4);
					Draw.drawText(new Label("" + extraIndex, 1), 310, 40 + offset, 8);
					offset += lineHeight << 1;
					Draw.drawText(Draw.getText(259, emptyLabel), 10, 40 + offset, 4);
					Draw.drawText(formatScore(indexH), 310, 40 + offset, 8);
					offset += lineHeight << 1;
					Draw.drawText(Draw.getText(260, emptyLabel), 10, 40 + offset, 4);
					Draw.drawText(formatScore(bestScore), 310, 40 + offset, 8);
					offset += lineHeight << 1;
					Draw.drawText(Draw.getText(261, emptyLabel), 10, 40 + offset, 4);
					Draw.drawText(formatTime(elapsedMillis), 310, 40 + offset, 8);
					offset += lineHeight << 1;
					Draw.drawText(Draw.getText(262, emptyLabel), 10, 40 + offset, 4);
					Draw.drawText(Draw.getText(spareIndex, emptyLabel), 310, 40 + offset, 8);
				}
				break;
			}

			case 34:
				iconSheet.drawFrame(10, graphics, 160, 120);
				break;

			case 27:
			{
				Graphics g = graphics;

				Draw.setClip(g, 0, 0, 320, 240);
				g.drawImage(background, 160, 120, 3);
				// Wave labels are looked up at wave + 151, and the subtitle shows the wave counted
				// from 1.
				int wave = currentWaveIndex();
				Label waveLabel = Draw.getText(wave + 151, emptyLabel);

				Draw.setFont(backLayer);
				Draw.drawText(waveLabel, 160, 192, 17);
				waveLabel = new Label("-", 1).append(Draw.getText(154, emptyLabel))
						.append(" ").append("" + (wave + 1)).append("-");
				Draw.drawText(waveLabel, 160, 192 - Draw.lineHeight() - 5, 17);

			}
				break;
			default:
				break;
		}

		// 底部左右软键文字
		if (canContinue) {
			Draw.setClip(graphics, 0, 0, 320, 240);
			Draw.setFont(cachedScreen);
			// Centres the soft-key text inside a 23-pixel bar ending at y 238, e.g. a 15-pixel
			// line height gives 238 - 4 = 234.
			int textY = 238 - (23 - Draw.lineHeight()) / 2;
			// In state 3 the labels are looked up with Draw.getIndex() as an extra
			// argument; other states use the plain id.
			if (state == 3) {
				if (bestScore2 >= 0) {
					Draw.drawText(Draw.getText(Draw.getIndex(), bestScore2, emptyLabel), 317, textY, 40);
				}

				if (bestTime >= 0) {
					Draw.drawText(Draw.getText(Draw.getIndex(), bestTime, emptyLabel), 3, textY, 36);
				}
			} else {
				if (bestScore2 >= 0) {
					Draw.drawText(Draw.getText(bestScore2, emptyLabel), 317, textY, 40);
				}

				if (bestTime >= 0) {
					Draw.drawText(Draw.getText(bestTime, emptyLabel), 3, textY, 36);
				}
			}

			// In state 21 the soft keys are drawn once and then suppressed until updateButtons
			// sets canContinue again.
			if (state == 21) {
				canContinue = false;
			}
		}

	}

	/**
	 * Groups thousands with a space and pads the remainder to three digits, e.g. 12005 gives "12
	 * 005" and 87 gives " 87"; negative values are not handled by the padding.
	 */
	private static Label formatScore(int value) {

		String text = "";
		if (value / 1000 > 0) {
			text = text + (value / 1000) + " ";
			if (value % 1000 < 10) {
				text = text + "00" + (value % 1000);
			} else if (value % 1000 < 100) {
				text = text + "0" + (value % 1000);
			} else {
				text = text + (value % 1000);
			}
		} else {
			text = text + " " + (value % 1000);
		}

		Label label = new Label(text, 1);
		return label;
	}

	private static Label formatTime(long millis) {
		// Minutes always get a leading 0 and seconds are padded to two digits, e.g. 125000 ms
		// gives "02'05''"; 10 minutes or more give "010'...".
		String text = "0" + (millis / 60000L) + "'";
		text = (millis / 1000L) % 60L > 9L ? text + (millis / 1000L) % 60L + "''" : text + "0" + (millis / 1000L) % 60L + "''";
		Label label = new Label(text, 1);
		return label;
	}

	// 从 startColor（顶部）到 endColor 的竖直渐变，每隔一行画一条
	private static void drawGradient(Graphics graphics, int x, int y, int width, int height, int spare1, int spare2, int endColor, int startColor) {

		int endRed = endColor >> 16 & 255;
		int endGreen = endColor >> 8 & 255;
		int endBlue = endColor & 255;
		int startRed = startColor >> 16 & 255;
		int startGreen = startColor >> 8 & 255;
		int startBlue = startColor & 255;
		int red = 0;
		int green = 0;
		int blue = 0;
		// One colour step per two rows, so height 100 yields 51 one-pixel lines at even offsets
		// from y.
		int steps = height / 2;

		for (int step = 0; step <= steps; step++) {
			graphics.setColor(
					(((endRed - startRed) * step / steps + startRed & 255) << 16)
							| (((endGreen - startGreen) * step / steps + startGreen & 255) << 8)
							| ((endBlue - startBlue) * step / steps + startBlue & 255));
			graphics.fillRect(0, y + (step << 1), 320, 1);
		}

	}

	/**
	 * flag true draws the background and banner first and starts items below the banner; false
	 * starts at y 60 over whatever is already on screen. Items with flag bit 8 are hidden and take
	 * no row.
	 */
	private void drawMenu(Graphics graphics, boolean flag) {
		if (currentMenu == null) return;
		if (flag) {
			if (background != null) {
				graphics.drawImage(background, 160, 120, 3);
			} else {
				clearScreen(graphics);
			}
			if (backgroundImage != null) {
				graphics.drawImage(backgroundImage, 160, 40, 17);
			}
		}
		int y = 0;
		if (flag) {
			y = 40 + bannerHeight;
		} else {
			y = 60;
		}

		// 菜单标题
		if (currentMenu.id != 0xFFFFFF9C) {
			Label title = this.currentMenu == loadingScreen ?
					Draw.getText(currentMenu.cursor, currentMenu.id, (Label) null) :
					Draw.getText(currentMenu.id, emptyLabel);

			Draw.setFont(backLayer);
			Draw.textWidth(title);
			int lineCount = 0;
			int lineOffset = 0;
			// wrap returns the line count in lines[0], which also advances y past the whole
			// wrapped title.
			short[] lines = Draw.wrap(title, null, 310, (short) 124);
			Draw.drawLines(title, lines, 1, lines[0], 160, y, 17);
			y += lines[0] * Draw.lineHeight();
			graphics.setColor(2241433);
		}

		y += 15;
		Draw.setFont(backLayer);
		int rowHeight = Draw.lineHeight();
		if (state == 28) {
			rowHeight += Draw.lineHeight();
		}
		int cursor = currentMenu.cursor;

		int first;
		// Near the end of the list the window start is pulled back so the last entries still fill
		// the view.
		if (currentMenu.cursor + 4 >= currentMenu.count - 1) {
			first = cursor - (currentMenu.cursor + 4 - currentMenu.count + 1);
		} else {
			first = cursor;
		}
		if (first <= 0) {
			first = 0;
		}
		// 从光标处向上回退，最多越过 4 个可见项
		int shown = 0;
		// Walks back from the start until up to 4 visible items lie before the cursor or the top
		// is reached; hidden items are passed over without counting.
		for (; shown < 4 && first != 0; first--) {
			if ((currentMenu.flags[first] & 8) == 0) {
				shown++;
			}
		}
		int drawn = 0;
		boolean hasAbove = false;
		for (int i = first - 1; i >= 0; i--) {
			if ((currentMenu.flags[i] & 8) == 0) {
				hasAbove = true;
				break;
			}
		}

		// 上方还有可见项时画向上箭头
		if (hasAbove) {
			iconSheet.drawAnimation(4, graphics, 160, y);
		}

		// At most 8 visible rows are drawn per frame.
		for (int item = first; item < currentMenu.count && drawn < 8; item++) {
			if ((currentMenu.flags[item] & 8) == 0) {
				drawn++;
				Object previousFont = null;
				Object font = null;
				if (currentMenu.cursor == item) {
					font = backLayer;
				} else {
					font = lock;
				}

				Label text = null;
				text = this.currentMenu == loadingScreen ?
						Draw.getText(item, currentMenu.ids[item], (Label) null) :
						Draw.getText(currentMenu.ids[item], emptyLabel);

				Draw.setFont(font);
				if ((currentMenu.flags[item] & 2) == 0) {
					if (currentMenu.markers[item] == 0) {
						Draw.drawText(text, 160, y, 1);
					} else {
						Draw.drawText(text, 3, y, 4);
					}

					if (state == 7) {
						// 未达到所需进度的关卡两侧画标记
						int requiredLevel = 0;
						Menu menu = currentMenu;
						int index = item;
						Object unusedRef = null;
						switch (menu.ids[index]) {
							case 151:
								requiredLevel = 0;
								break;
							case 152:
								requiredLevel = 4;
								break;
							case 153:
								requiredLevel = 8;
								break;
							default:
								break;
						}
						// Items whose required level is above exitOption get lock markers on both
						// sides unless isGameOver is set.
						if (requiredLevel > exitOption && !isGameOver) {
							int textWidth = Draw.textWidth(text);

							if (currentMenu.markers[item] == 0) {
								iconSheet.drawFrame(7, graphics, (320 - textWidth) / 2 - 7, y + rowHeight / 2);
								iconSheet.drawFrame(7, graphics, (textWidth + 320) / 2 + 7, y + rowHeight / 2);
							} else {
								iconSheet.drawFrame(7, graphics, 10, y + rowHeight / 2);
								iconSheet.drawFrame(7, graphics, textWidth + 3 + 7, y + rowHeight / 2);
							}
						}
					}
				} else {
					// 带取值的选项
					int textWidth = Draw.textWidth(text);
					int valueWidth = 0;
					int valueX = (textWidth + 320) / 2 + 3;
					Object unusedValue = null;
					switch (currentMenu.ids[item]) {
						case 34: {
							// The on/off label id is 5 or 6; pendingValue 0 selects 6 here, while
							// soundEnabled true selects 5 below, so the two items read their flags
							// in opposite sense.
							Label onOff = Draw.getText(5 + (pendingValue == 0 ? 1 : 0), (Label) null);
							Label combined = text.append(" ").append(onOff);

							if (currentMenu.markers[item] == 0) {
								Draw.drawText(combined, 160, y, 1);
							} else {
								Draw.drawText(combined, 3, y, 4);
							}

							if (currentMenu.cursor == item) {
								int combinedWidth = Draw.textWidth(combined);
								iconSheet.drawAnimation(7, graphics, (320 - combinedWidth) / 2 - 2, y + rowHeight / 2);
								iconSheet.drawAnimation(6, graphics, (320 - combinedWidth) / 2 + combinedWidth + 2, y + rowHeight / 2);
							}
							break;
						}

						case 42: {
							if (currentMenu.markers[item] == 0) {
								Draw.drawText(text, 160, y, 1);
							} else {
								Draw.drawText(text, 3, y, 4);
							}
							// The value is drawn one line below the item name, so these rows need
							// the extra height the layout gives them.
							Label value = Draw.getText(43 + byteFlagB, (Label) null);
							if (currentMenu.cursor == item) {
								int width = Draw.textWidth(value);
								if (currentMenu.markers[item] == 0) {
									Draw.drawText(value, valueX, y + Draw.lineHeight(), 4);
								} else {
									Draw.drawText(value, 306, y + Draw.lineHeight(), 8);
								}

								iconSheet.drawAnimation(7, graphics, 320 - width - 9 - 3 - 2, y + Draw.lineHeight() + Draw.lineHeight() / 2);
								iconSheet.drawAnimation(6, graphics, 306, y + Draw.lineHeight() + Draw.lineHeight() / 2);
							} else if (currentMenu.markers[item] == 0) {
								Draw.drawText(value, valueX, y + Draw.lineHeight(), 4);
							} else {
								Draw.drawText(value, 317, y + Draw.lineHeight(), 8);
							}
							break;
						}

						case 47: {
							Label onOff = Draw.getText(5 + (soundEnabled ? 0 : 1), (Label) null);
							Label combined = text.append(" ").append(onOff);

							if (currentMenu.markers[item] == 0) {
								Draw.drawText(combined, 160, y, 1);
							} else {
								Draw.drawText(combined, 3, y, 4);
							}

							if (currentMenu.cursor == item) {
								int combinedWidth = Draw.textWidth(combined);
								iconSheet.drawAnimation(7, graphics, (320 - combinedWidth) / 2 - 2, y + rowHeight / 2);
								iconSheet.drawAnimation(6, graphics, (320 - combinedWidth) / 2 + combinedWidth + 2, y + rowHeight / 2);
							}
							break;
						}

						case 48: {
							if (currentMenu.markers[item] == 0) {
								Draw.drawText(text, 160, y, 1);
							} else {
								Draw.drawText(text, 3, y, 4);
							}
							Label value = Draw.getText(115 + byteFlagC, (Label) null);
							if (currentMenu.cursor == item) {
								int width = Draw.textWidth(value);
								if (currentMenu.markers[item] == 0) {
									Draw.drawText(value, valueX, y + Draw.lineHeight(), 4);
								} else {
									Draw.drawText(value, 306, y + Draw.lineHeight(), 8);
								}

								iconSheet.drawAnimation(7, graphics, 320 - width - 9 - 3 - 2, y + Draw.lineHeight() + Draw.lineHeight() / 2);
								iconSheet.drawAnimation(6, graphics, 306, y + Draw.lineHeight() + Draw.lineHeight() / 2);
							} else if (currentMenu.markers[item] == 0) {
								Draw.drawText(value, valueX, y + Draw.lineHeight(), 4);
							} else {
								Draw.drawText(value, 317, y + Draw.lineHeight(), 8);
							}
							break;
						}

						case 49: {
							Label onOff = Draw.getText(5 + (isMuted ? 0 : 1), (Label) null);
							if (currentMenu.markers[item] == 0) {
								Draw.drawText(onOff, valueX, y, 4);
							} else {
								Draw.drawText(onOff, 317, y, 8);
							}
							break;
						}
						default:
							break;
					}
				}

				y += rowHeight;
			}

		}

		// 下方还有超过一屏的可见项时画向下箭头
		int start = first;
		int visible = 0;

		// Counts visible items from the window start; more than 8 means rows remain below and the
		// down arrow is shown.
		for (int i = start; i < currentMenu.count; i++) {
			if ((currentMenu.flags[i] & 8) == 0) {
				visible++;
			}
		}

		if (visible > 8) {
			iconSheet.drawAnimation(5, graphics, 160, y);
		}

		// Advances the arrow and marker animations by one frame after each menu draw.
		iconSheet.advance(4, 1);
		iconSheet.advance(5, 1);
		iconSheet.advance(7, 1);
		iconSheet.advance(6, 1);

		// Cleared so states that check firstRun skip redrawing until something sets it again.
		firstRun = false;
	}

	// 按当前阶段设置左右软键文字编号
	private static void updateButtons() {
		// Both soft keys start hidden (-1); each phase2 case turns on only its own labels.
		bestScore2 = -1;
		bestTime = -1;
		switch (phase2) {
			case 1:
				bestTime = 16;
				bestScore2 = 11;
				switch (phase) {
					case 1:
						bestTime = 7;
						bestScore2 = 9;

						break;
					// phase 2 falls out of the inner switch with the same labels as phase 1.
					case 2:
						bestTime = 7;
						bestScore2 = 9;

				}
				needsRedraw = true;
				canContinue = true;
				break;
			case 2:
				// The left key is offered only while more than one life remains.
				if (lives > 1) {
					bestTime = 15;
				} else {
					bestTime = -1;
				}

				bestScore2 = 11;
				break;
			case 3:
				if (menuView != null) {
					if (menuView.hasNext()) {
						bestTime = 13;
					} else {
						bestTime = 10;
					}
				}
				break;
			case 4:
				if (menuIndex == 4) {
					bestTime = 17;
					bestScore2 = 12;
				} else {
					bestTime = 5;
					bestScore2 = 6;
				}
				break;

			case 5:
				bestTime = 10;
				bestScore2 = -1;
				break;

			case 6:
				bestTime = -1;

				if (MessageBox.visible) {
					bestScore2 = 14;
				} else {
					bestScore2 = -1;
				}
				break;

			case 7:
				bestTime = 13;
				bestScore2 = -1;
		}

		needsRedraw = true;
		canContinue = true;

	}

   private static void updateLayoutFlags() {
      int prevBestTime = bestTime;
      int prevBestScore2 = bestScore2;
      bestTime = -1;
      bestScore2 = -1;
      switch(state) {
      case 3:
         bestTime = 2;
         break;
      case 4:
      case 6:
      case 7:
      case 8:
      case 10:
      case 20:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
         bestTime = 10;
         break;
      case 19:
      case 22:
      case 28:
         if (currentMenu != null) {
            // The selected menu item picks the layout, so currentMenu.cursor must be a valid
            // index into ids.
            switch(currentMenu.ids[currentMenu.cursor]) {
            case 34:
            case 42:
            case 47:
            case 48:
               bestTime = 15;
               break;
            default:
               bestTime = 10;
            }
         }
         break;
      case 21:
         updateButtons();
      }

      switch(state) {
      case 3:
         if (prevState == 19) {
            bestScore2 = 3;
         }
         break;
      case 7:
      case 8:
      case 10:
      case 11:
      case 17:
      case 19:
      case 22:
      case 23:
      case 25:
      case 26:
      case 28:
      case 29:
      case 30:
      case 32:
         bestScore2 = 9;
      }

      // canContinue is only set when the layout values change and is never cleared here. It gates
      // the second HUD layer in paintScreen2.
      if (prevBestTime != bestTime || prevBestScore2 != bestScore2) {
         canContinue = true;
      }

   }

   private static void drawSeparator(Graphics g) {
      drawGradient(g, 0, cursor.screenY, 320, cursor.viewHeight / 2, 1, 1, 16777215, 0);
      // The second half starts one pixel lower when half the view height is odd, so the two
      // gradients meet at a consistent parity.
      if ((cursor.viewHeight / 2) % 2 == 0) {
         drawGradient(g, 0, cursor.screenY + cursor.viewHeight / 2, 320, cursor.viewHeight / 2 + 2, 1, 1, 0, 16777215);
      } else {
         drawGradient(g, 0, cursor.screenY + cursor.viewHeight / 2 + 1, 320, cursor.viewHeight / 2 + 2, 1, 1, 0, 16777215);
      }

   }

   private void paintScreen2(Graphics g) {
      Draw.setClip(g, 0, 0, 320, 240);
      if (state == 22) {
         drawSeparator(g);
      }

      if (needsRedraw) {
         mapRenderer.drawFrame(0, g, 0, 0);
         int goldX = mapRenderer.getPoint(-1, 0, 0, 0);
         int goldY = mapRenderer.getPoint(-1, 0, 0, 1);
         Draw.setFont(cachedScreen);
         Draw.drawText(formatScore(gold), goldX, goldY, 4);
         // Bar counts scale a count to 50 bars per 150, then halve it, since each bar takes 2
         // pixels. For example, 90 remaining gives 90*50/150/2 = 15 bars. The red bars are drawn
         // over the green ones from the same origin.
         int greenBars = (Tile.powerSupply - bonusCounter) * 50 / 150 / 2;
         int redBars = Tile.powerDemand * 50 / 150 / 2;
         int barX = mapRenderer.getPoint(-1, 0, 1, 0);
         int barY = mapRenderer.getPoint(-1, 0, 1, 1);
         Draw.setClip(g, 0, 0, 320, 240);
         g.setColor(65280);

         for(int bar = 0; bar < greenBars; ++bar) {
            g.fillRect(barX + (bar << 1), barY, 1, 6);
         }

         g.setColor(16711680);

         for(int bar = 0; bar < redBars; ++bar) {
            g.fillRect(barX + (bar << 1), barY, 1, 6);
         }

         needsRedraw = false;
         if (canContinue) {
            Draw.setClip(g, 0, 0, 320, 240);
            mapRenderer.drawFrame(1, g, 0, 240);
         }
      }

      Draw.setClip(g, 0, 0, 320, 240);
      if (phase2 == 6 || phase2 == 7) {
         // Letterbox bars grow 6 pixels per scroll step. The map area never extends into the fixed
         // top 66 or bottom 23 pixels, even when the bars are smaller than that.
         int barHeight = scrollOffset * 6;
         int topEdge = barHeight > 66 ? barHeight : 66;
         int bottomEdge = barHeight > 23 ? barHeight : 23;
         cursor.setViewport(0, topEdge, 320, 240 - topEdge - bottomEdge, cursor.map.mapWidthPx, cursor.map.mapHeightPx);
         g.setColor(0);
         g.fillRect(0, 0, 320, barHeight);
         g.fillRect(0, 240 - barHeight, 320, barHeight);
         if (phase2 == 7) {
            g.setColor(0);
            g.fillRect(0, 0, 320, 60);
            g.fillRect(0, 180, 320, 60);
            menuStack[currentIndex].draw(2, 180, 0);
            if (hudItemIds[currentIndex] != -1) {
               Draw.setFont(backLayer);
               hud.drawFrame(hudItemIds[currentIndex], g, 320, 0);
               Label caption;
               if (hudItemIds[currentIndex] == 0) {
                  caption = Draw.getText(317, emptyLabel);
               } else {
                  caption = Draw.getText(318, emptyLabel);
               }

               if (Draw.textWidth(caption) > 260) {
                  short[] lines = Draw.wrap(caption, (short[])null, 270, (short)124);
                  Draw.drawLines(caption, lines, 1, lines[0], 135, (50 - lines[0] * Draw.lineHeight()) / 2, 1);
               } else {
                  Draw.drawText(caption, 135, (50 - Draw.lineHeight()) / 2, 1);
               }
            }
         }
      }

      if (phase2 == 2 && state == 21) {
         // Both branches keep returning early and request a full redraw while the animator is
         // still running. The minimap below is drawn only once the animation has finished and only
         // when the power left is at least the demand.
         if (Tile.powerSupply - bonusCounter < Tile.powerDemand) {
            if (!animator.finished) {
               animator.draw(g, 0, 0);
               needsRedraw = true;
               return;
            }
         } else {
            if (!animator.finished) {
               animator.draw(g, 0, 0);
               needsRedraw = true;
               return;
            }

            // minimap: enemy units red, own units green, tiles on top
            mapRenderer.drawFrame(2, g, 0, 0);
            if (unitSlots != null) {
               g.setColor(16711680);

               for(int group = 0; group < unitCounts[1]; ++group) {
                  if (unitSlots[1][group].units != null) {
                     Unit[] units = unitSlots[1][group].units;

                     for(int unit = 0; unit < unitSlots[1][group].count; ++unit) {
                        // Map coordinates are scaled into a 48-pixel minimap with a 1-pixel
                        // border. For example, x = 500 on a 1000-wide map plots at 1 + 24 = 25.
                        g.fillRect(1 + units[unit].posX * 48 / cursor.map.mapWidthPx, 1 + units[unit].posY * 48 / cursor.map.mapHeightPx, 2, 2);
                     }
                  }
               }

               g.setColor(65280);
               if (unitSlots[0] != null) {
                  // Only the first two own groups are shown, and only while active. This matches
                  // the two slots updated in phase2 1.
                  for(int group = 0; group < 2; ++group) {
                     if (unitSlots[0][group] != null && unitSlots[0][group].active && unitSlots[0][group].units != null) {
                        Unit[] units = unitSlots[0][group].units;

                        for(int unit = 0; unit < unitSlots[0][group].count; ++unit) {
                           g.fillRect(1 + units[unit].posX * 48 / cursor.map.mapWidthPx, 1 + units[unit].posY * 48 / cursor.map.mapHeightPx, 2, 2);
                        }
                     }
                  }
               }
            }

            for(int tile = 0; tile < 25; ++tile) {
               if (tiles[tile] != null && tiles[tile].health >= 0) {
                  g.fillRect(1 + tiles[tile].posX * 48 / cursor.map.mapWidthPx, 1 + tiles[tile].posY * 48 / cursor.map.mapHeightPx, 3, 3);
               }
            }
         }
      }

   }

   private void updateAction(int ticks) {
      // 17: blasts scattered around the target once the marker arrives; 18: blasts while the marker closes in
      switch(actionType) {
      case 17:
         {
            if (animTicks > 0) {
               animTicks -= ticks;
               return;
            }
            // The marker moves 6 units per tick toward dragFrom along the unit vector. Within
            // distance 5 it snaps onto the target, so the loop can end exactly on it. For example,
            // dx = 30 and dy = 40 give dist 50, which moves the marker by (-3, -4).
            int dx = lastHighlightX - dragFromX;
            int dy = lastHighlightY - dragFromY;
            int dist;
            if ((dist = MathUtil.distance(dx, dy)) < 5) {
               lastHighlightX = dragFromX;
               lastHighlightY = dragFromY;
            } else {
               lastHighlightX -= dx * 6 / dist;
               lastHighlightY -= dy * 6 / dist;
            }

            // comboCount stores twice the heading angle toward the target. It is used here as a
            // rotation value and is not a combo tally.
            comboCount = 2 * MathUtil.angle(-dx, -dy, 0);
            if (lastHighlightX == dragFromX && lastHighlightY == dragFromY) {
               if (lastHighlightX == highlightX && lastHighlightY == highlightY) {
                  actionActive = false;
                  actionFlag = -1;
                  return;
               }

               // actionFlag counts blasts from 0, so a strike fires 18 blasts, each 200 ms apart.
               // After that the target becomes highlight, and the marker travels back to it before
               // the action ends.
               ++actionFlag;
               if (actionFlag < 18) {
                  // Blast offsets are uniform in -79..80 on each axis around the target. Math.abs
                  // of Integer.MIN_VALUE stays negative, so in that rare case the offset can fall
                  // outside this range.
                  int blastX = dragFromX + (80 - Math.abs(random.nextInt()) % 160);
                  int blastY = dragFromY + (80 - Math.abs(random.nextInt()) % 160);

                  for(int group = 0; group < unitCounts[1]; ++group) {
                     if (unitSlots[1][group] != null) {
                        for(int unit = 0; unit < unitSlots[1][group].count; ++unit) {
                           if (MathUtil.distance(blastX - unitSlots[1][group].units[unit].posX, blastY - unitSlots[1][group].units[unit].posY) < 40) {
                              unitSlots[1][group].units[unit].takeDamage(180);
                           }
                        }
                     }
                  }

                  if (soundEnabled) {
                     Sound.vibrate(100);
                  }

                  addEffect(0, blastX, blastY, dialogSprite, 0);
                  int tile = MapView.tileAt(blastX, blastY);
                  // Only every third blast leaves a map event, and never on tile types 110 or 2.
                  if (animCount % 3 == 0 && tile != 110 && tile != 2) {
                     MapEvent event = new MapEvent((byte)19, (short)blastX, (short)blastY, (byte)4, 10000, 1);
                     cursor.map.addObject(event);
                  }

                  ++animCount;
                  animTicks = 200;
                  return;
               }

               dragFromX = highlightX;
               dragFromY = highlightY;
               actionFlag = -1;
               return;
            }
            break;
         }
      case 18:
         {
            int dx = lastHighlightX - dragFromX;
            int dy = lastHighlightY - dragFromY;
            int dist;
            if ((dist = MathUtil.distance(dx, dy)) < 5) {
               lastHighlightX = dragFromX;
               lastHighlightY = dragFromY;
            } else {
               lastHighlightX -= dx * 6 / dist;
               lastHighlightY -= dy * 6 / dist;
            }

            comboCount = 2 * MathUtil.angle(-dx, -dy, 0);
            // Case 18 fires blasts once the marker is within 80 of the target. The blasts are
            // scattered behind the marker, on the side opposite its travel direction.
            if (MathUtil.distance(lastHighlightX - dragFromX, lastHighlightY - dragFromY) < 80) {
               if (animTicks > 0) {
                  animTicks -= ticks;
                  return;
               }

               ++actionFlag;
               if (actionFlag < 18) {
                  int blastX = lastHighlightX - Math.abs(random.nextInt()) % 80 * MathUtil.sign(dx);
                  int blastY = lastHighlightY - Math.abs(random.nextInt()) % 80 * MathUtil.sign(dy);

                  for(int group = 0; group < unitCounts[1]; ++group) {
                     if (unitSlots[1][group] != null) {
                        for(int unit = 0; unit < unitSlots[1][group].count; ++unit) {
                           if (MathUtil.distance(blastX - unitSlots[1][group].units[unit].posX, blastY - unitSlots[1][group].units[unit].posY) < 40) {
                              unitSlots[1][group].units[unit].takeDamage(180);
                           }
                        }
                     }
                  }

                  if (soundEnabled) {
                     Sound.vibrate(100);
                  }

                  addEffect(0, blastX, blastY, dialogSprite, 0);
                  int tile = MapView.tileAt(blastX, blastY);
                  if (animCount % 3 == 0 && tile != 110 && tile != 2) {
                     MapEvent event = new MapEvent((byte)19, (short)blastX, (short)blastY, (byte)4, 10000, 1);
                     cursor.map.addObject(event);
                  }

                  ++animCount;
               }
            }

            if (lastHighlightX == dragFromX && lastHighlightY == dragFromY) {
               if (lastHighlightX == highlightX && lastHighlightY == highlightY) {
                  actionActive = false;
                  actionFlag = -1;
                  return;
               }

               // Zeroing highlight and dragFrom sends the marker toward the origin. The action
               // ends only once the marker reaches the point where both are equal.
               highlightX = 0;
               highlightY = 0;
               dragFromX = 0;
               dragFromY = 0;
            }
            break;
         }
      default:
         break;
      }

   }

   private void updateFrame(long time) {
      cursor.maxPriority = 0;
      // dt is truncated to int, so it assumes frame gaps far below about 24 days. lastTime is not
      // updated in this method.
      int dt = (int)(time - timeAccum);
      switch (phase2) {
      case 1:
         {
            int elapsed = (int)(time - timeAccum);

            for (int slot = 0; slot < 2; ++slot) {
               if (unitSlots[0][slot] != null && unitSlots[0][slot].active) {
                  unitSlots[0][slot].update(time, elapsed, true);
               }
            }

            advanceTiles(time, elapsed);
            cursor.setMask(8);
            cursor.refresh();
            if (gold < delays[7]) {
               Flags.values[82] = 1;
            } else {
               Flags.values[82] = 0;
            }

            if (phase != 3 && Flags.changed()) {
               MessageBox.sync();
            }

            if (!compressed && currentLevel == 9) {
               if (Flags.values[23] >= 1 && Flags.values[19] >= 2) {
                  Flags.values[44] = 1;
               } else {
                  Flags.values[44] = 0;
               }
            }

            handleInput();
            break;
         }
      case 2:
         {
            if (!isLoading) {
               handleInput();
            }

            for (int side = 0; side < 3; ++side) {
               for (int group = 0; group < unitCounts[side]; ++group) {
                  // Every group up to unitCounts[side] must be non-null, because update is called
                  // without a null check, unlike the other loops in this file.
                  unitSlots[side][group].update(time, dt, true);
               }
            }

            advanceTiles(time, dt);
            if (actionActive) {
               switch (actionType) {
               case 17:
                  if (actionFlag >= 0) {
                     actionSpriteA.advance(2, 1);
                  }
                  updateAction(dt);
                  break;
               case 18:
                  updateAction(dt);
                  break;
               case 27:
                  updateAttack(dt);
                  break;
               default:
                  break;
               }
            }

            if (effectCount > 0) {
               updateEffects(dt);
            }

            if (finished) {
               tickTimers(dt);
            }

            Projectiles.tick(time);

            // highest priority among enemy units close to the view centre
            for (int group = 0; group < unitCounts[1]; ++group) {
               for (int unit = 0; unit < unitSlots[1][group].count; ++unit) {
                  DrawEntity entity = unitSlots[1][group].units[unit];
                  int offsetX = cursor.centerX - entity.posX;
                  int offsetY = cursor.centerY - entity.posY;
                  int priority;
                  // Only units within a squared distance of 70 (about 8 units) of the view centre
                  // count. maxPriority was reset to 0 at the start of the frame, so it only rises
                  // within one frame.
                  if (offsetX * offsetX + offsetY * offsetY < 70 && (priority = entity.getPriority()) > cursor.maxPriority) {
                     cursor.maxPriority = priority;
                  }
               }
            }

            if (!busy) {
               cursor.setMask(24);
            } else {
               cursor.setMask(8);
            }

            cursor.refresh();
            cursor.map.updateObjects(dt);
            Unit.changed = false;
            // Once flag 16 is set, bonusCounter falls by one per second. The timer keeps the
            // remainder so that the 1000 ms steps do not drift.
            if (bonusCounter > 0 && Flags.values[16] > 0 && (bonusTimer2 += dt) >= 1000) {
               bonusTimer2 -= 1000;
               bonusCounter--;
               Tile.recalculate();
            }

            if (Flags.changed()) {
               MessageBox.sync();
            }

            // The timer stops once timerElapsed exceeds timerLimit, and flag 81 is raised only
            // once per run.
            if (bossAlive && (startTime2 += (long) dt) > currentTime) {
               bossAlive = false;
               Flags.values[81] = 1;
            }

            elapsedMillis += (long) dt;
            // Flag 80 is raised when flag 10 is set and either flag 15 is clear, or no spares
            // remain and the power demand passes the supply or no charges are left with flags 18
            // and 24 clear.
            if (Flags.values[10] != 0 && (Flags.values[15] == 0
                  || lives == 0 && (Tile.powerDemand > Tile.powerSupply || Flags.values[18] == 0 && Tile.primaryCharges == 0 && Tile.secondaryCharges == 0 && Flags.values[24] == 0))) {
               Flags.values[80] = 1;
            }

            if (!animator.finished) {
               animator.update(dt);
               if (animator.finished) {
                  needsRedraw = true;
               }
            }
            break;
         }
      case 5:
         spareCursor.setMask(8);
         spareCursor.refresh();
         break;
      case 6:
         if (selectedUnit != null) {
            selectedUnit.refresh();
            centerCamera(selectedUnit.x, selectedUnit.y, true);
         }

         for (int side = 0; side < 3; ++side) {
            for (int group = 0; group < unitCounts[side]; ++group) {
               unitSlots[side][group].update(time, dt, true);
            }
         }

         advanceTiles(time, dt);
         if (actionActive) {
            switch (actionType) {
            case 17:
               if (actionFlag >= 0) {
                  actionSpriteA.advance(2, 1);
               }
               updateAction(dt);
               break;
            case 18:
               updateAction(dt);
               break;
            case 27:
               updateAttack(dt);
               break;
            default:
               break;
            }
         }

         if (effectCount > 0) {
            updateEffects(dt);
         }

         if (finished) {
            tickTimers(dt);
         }

         Projectiles.tick(time);
         cursor.setMask(8);
         cursor.refresh();
         cursor.map.updateObjects(dt);
         Unit.changed = false;
         // Before the intro ends, scrollOffset is capped at 10. After it ends, it is capped at 22
         // and the step is forced to -1. The offset reaches 22 only on a step, and that resets the
         // message box.
         if (!introDone) {
            if (scrollOffset >= 10) {
               scrollOffset = 10;
            }
         } else if (scrollOffset > 22) {
            scrollOffset = 22;
            scrollStep = -1;
         }

         if ((scrollOffset += scrollStep) == 22 && introDone) {
            MessageBox.reset();
            Flags.values[45] = 0;
         }

         // Once the letterbox has scrolled out below zero, the level switches to 2 and the map is
         // redrawn between the 66-pixel top and 23-pixel bottom bars.
         if (scrollOffset < 0) {
            setLevel(2);
            cursor.setViewport(0, 66, 320, 151, cursor.map.mapWidthPx, cursor.map.mapHeightPx);
         }

         if (Flags.changed()) {
            MessageBox.sync();
         }
         break;
      default:
         break;
      }

      // Compaction keeps the non-null entries in their relative order, so the y sorting below only
      // has to fix entries marked dirty. When the dirty flag is false, null slots are never
      // removed and drawCount stays the same.
      if (drawablesDirty) {
         int kept = 0;

         for (int index = 0; index < drawCount; ++index) {
            if (actions[index] != null) {
               actions[kept] = actions[index];
               ++kept;
            }
         }

         drawCount = kept;
      }

      drawablesDirty = false;

      // keep the draw queue sorted by y, moving each changed entry into place
      int index = 0;
      // Insertion-style repair: a dirty entry that must move up is bubbled toward index 0, one
      // that must move down is bubbled toward the end. Entries are compared only by y, so equal y
      // keeps the current order.
      while (index < drawCount) {
         // Every slot below drawCount must be non-null here. That holds only when compaction has
         // run since the last removal, because this check dereferences the entry directly.
         if (actions[index].dirty) {
            int start = index;
            actions[index].dirty = false;
            int step;
            if (index > 0 && actions[index].posY < actions[index - 1].posY) {
               for (; index > 0 && actions[index].posY < actions[index - 1].posY; --index) {
                  DrawEntity drawable = actions[index];
                  actions[index] = actions[index - 1];
                  actions[index - 1] = drawable;
               }

               step = 1;
            } else if (index < drawCount - 1 && actions[index].posY > actions[index + 1].posY) {
               for (; index < drawCount - 1 && actions[index].posY > actions[index + 1].posY; ++index) {
                  DrawEntity drawable = actions[index];
                  actions[index] = actions[index + 1];
                  actions[index + 1] = drawable;
               }

               step = 0;
            } else {
               step = 1;
            }

            // After moving up, resume at start + 1, because the entry now at start came from below
            // and is already placed. After moving down, resume at start itself, because a
            // different, not yet checked entry has been swapped into that slot.
            index = start + step;
            continue;
         }
         ++index;
      }

      animFrame += 4;
      // Money earned and spent: every change of gold since the level's last frame.
      if (gold > lastGold) {
         indexH += gold - lastGold;
      } else {
         bestScore += lastGold - gold;
      }
      lastGold = gold;
   }

   private void startAction(int x, int y) {
      // A new action is ignored while one is active. The type is taken from the menu item under
      // cursorIndex at the moment of starting.
      if (!actionActive) {
         actionTimer = 5000;
         actionType = menuItems[cursorIndex];
         actionActive = true;
         actionX = x;
         actionY = y;
      }
   }

    private void updateAttack(int r5) {
        if (actionActive) {
            if (actionType == 27) {
                currentLayer.advance(activeSlot, 1);
                if (currentLayer.animationDone[activeSlot]) {
                    activeSlot = 0;
                }

                actionTimer -= r5;

                if (actionTimer > 0) {
                    // About 10% of ticks spawn an effect within roughly +/-49 of the centre;
                    // Java's % keeps the sign, so the offset can be negative.
                    if (Math.abs(random.nextInt()) % 100 < 10) {
                        short spawnX = (short) (actionX + random.nextInt() % 100 / 2);
                        short spawnY = (short) (actionY + random.nextInt() % 100 / 2);
                        int tileAtSpawn2 = MapView.tileAt(spawnX, spawnY);
                        // Tiles 0x6e and 0x02 never receive a spawned effect.
                        if (tileAtSpawn2 != 0x6e && tileAtSpawn2 != 0x02) {
                            MapEvent node = new MapEvent((byte) 19, spawnX, spawnY, (byte) 4, 10000, 1);
                            cursor.map.addObject(node);
                        }
                    }

                    for (int g = 0; g < unitCounts[1]; g++) {
                        for (int u = 0; u < unitSlots[1][g].count; u++) {
                            int dstToCenter = MathUtil.distance(actionX - unitSlots[1][g].units[u].posX, actionY - unitSlots[1][g].units[u].posY);
                            // Side-1 units closer than 100 lose a third of the elapsed ticks in
                            // health each tick, for example r5 = 30 deals 10.
                            if (dstToCenter < 100) {
                                unitSlots[1][g].units[u].takeDamage(r5 / 3);
                            }
                        }
                    }

                } else {
                    // When the timer runs out, one final event fires at the centre, then the
                    // action ends.
                    int tileAtSpawn2 = MapView.tileAt(actionX, actionY);
                    if (tileAtSpawn2 != 0x6e && tileAtSpawn2 != 0x02) {
                        MapEvent node = new MapEvent((byte) 20, (short) actionX, (short) actionY, (byte) 4, 10000, 1);
                        cursor.map.addObject(node);
                    }
                    actionActive = false;
                }
            }
        }
    }

    public static int getCost(int componentID) {
        // A cost of zero or below in delays means the price depends on the tile under the cursor;
        // any positive entry is returned as a fixed price.
        if (delays[componentID] <= 0) {
            int p = cursorRow * 5 + cursorCol;
            // these costs depend on the tile under the cursor
            switch (componentID) {
                case 19:
                    // Selling gives a negative cost, so "gold -= cost" adds gold. The refund
                    // scales with remaining health: a type priced 1000 at 50 of 100 health returns
                    // -500.
                    return -(delays[tiles[p].type] * tiles[p].health / tiles[p].maxHealth);
                case 20:
                    // The repair price scales with missing health: 1000 * (100 - 30) / 100 = 700.
                    // maxHealth must not be zero.
                    return delays[tiles[p].type] * (tiles[p].maxHealth - tiles[p].health) / tiles[p].maxHealth;
                case 21: {
                    switch (tiles[p].type) {
                        case 0:
                            return 0x3e8;
                        case 1:
                            return 0x4b0;
                        case 2:
                            return 0x320;
                        case 3:
                            return 0x1f4;
                        case 4:
                            return 0x578;
                        case 5:
                            return 0x4b0;
                        case 6:
                            return 0x3e8;
                        case 7:
                            return 0x640;
                        case 8:
                            return 0x5dc;
                        case 9:
                            return 0x9c4;
                    }
                    // Tile types outside 0..9 fall back to the repair formula.
                    return delays[tiles[p].type] * (tiles[p].maxHealth - tiles[p].health) / tiles[p].maxHealth;
                }
                default:
                    return 0;
            }
        }

        return delays[componentID];
    }

    /**
     * Whether the component is enabled.
     */
    private static boolean canBuild(int componentID) {
        // Unlocked items, the highlighted item and item 1 are always allowed, even before the
        // build mask, menu mask and per-item checks below.
        if (((lockedMask & (1 << componentID)) != 0) || (componentID == pendingX) || (componentID == 1)) {
            return true;
        } else if ((availableMask & flagBits[componentID]) != flagBits[componentID]) {
            return false;
        } else if ((disabledMask & (1 << componentID)) != 0) {
            return false;
        }

        int row = cursorRow;
        int col = cursorCol;

        switch (componentID) {
            case 17:
            case 18:
                if (Flags.values[22] == 0) {
                    return false;
                }
                break;
            case 19:
                // Type 0 can never be sold; types 7 and 9 are blocked only in stages 4 and 8.
                if (tiles[row * 5 + col].type == 0) {
                    return false;
                } else if (tiles[row * 5 + col].type == 7 && currentLevel == 4) {
                    return false;
                } else if (tiles[row * 5 + col].type == 9 && currentLevel == 8) {
                    return false;
                }
                break;
            case 20:
                // Repair is offered only when the tile is damaged.
                if (tiles[row * 5 + col].health == tiles[row * 5 + col].maxHealth) {
                    return false;
                }
                break;
            case 27:
                if (Flags.values[24] == 0) {
                    return false;
                }
                break;
        }

        return true;
    }

    /**
     * Builds a component on the current tile.
     */
    private static void buildUnit() {
        int row = cursorRow;
        int col = cursorCol;

        // Tiles form a 5x5 grid stored row-major, so the index is row * 5 + col; cursorRow and
        // cursorCol must stay in 0..4.
        tiles[row * 5 + col] = new Tile((byte) menuItems[cursorIndex], 0, (byte) col, (byte) row, true);
        // Recalculated right after placement so shared tile totals include the new tile before
        // anything else reads them.
        Tile.recalculate();

        phase = gameMode;
        updateButtons();

        // The cost is read after mode is restored, but menuItems and cursorIndex stay unchanged,
        // so it still prices the item that was built.
        gold -= getCost(menuItems[cursorIndex]);

        // Building the highlighted item clears both the highlight and its pending message, which
        // lifts the restriction checked in executeCommand.
        if (pendingX == menuItems[cursorIndex]) {
            pendingX = -1;
            pendingY = -1;
        }
        needsRedraw = true;
    }

    private static void useUnit() {
        fadeLevel = menuItems[cursorIndex];

        new StringBuffer().append("unitID: ").append(fadeLevel).toString();

        // Item 14 is bought on the spot and raises goldCount, which adds 250 to getIncome each
        // time. All other items switch to mode 2 and centre the camera on the active group.
        if (fadeLevel == 14) {
            goldCount++;
            difficulty |= (1 << menuItems[cursorIndex]);
            gold -= getCost(fadeLevel);
            needsRedraw = true;
        } else if (unitSlots[0][selectedIndex] != null) {
            phase = 2;
            updateButtons();

            // The scroll delta has to be worked out from the old target before targetX and targetY
            // are overwritten below.
            cursor.scrollX = -cursor.targetX + unitSlots[0][(int) selectedIndex].x;
            cursor.scrollY = -cursor.targetY + unitSlots[0][(int) selectedIndex].y;

            cursor.targetX = unitSlots[0][(int) selectedIndex].x;
            cursor.targetY = unitSlots[0][(int) selectedIndex].y;

            cursor.applyScroll();
            difficulty |= (1 << menuItems[cursorIndex]);
        }

        if (pendingX == menuItems[cursorIndex]) {
            pendingX = -1;
            pendingY = -1;
        }
    }

    /**
     * Executes a command.
     */
    private void executeCommand() {
        needsRedraw = true;
        canContinue = true;

        int p = cursorRow * 5 + cursorCol;

        // The gold check is skipped while lastMode is 2, because in that mode the purchase is
        // charged later.
        if (canBuild(menuItems[cursorIndex]) && getCost(menuItems[cursorIndex]) > gold && gameMode != 2) {
            MessageBox.show(new short[]{148});
            return;
        }

        // Tiles in state 2 only accept sell, repair and items 21 and 22; every other allowed
        // command is refused.
        if (tiles[p].type >= 0 && tiles[p].state == 2) {
            if (canBuild(menuItems[cursorIndex]) && menuItems[cursorIndex] != 19 && menuItems[cursorIndex] != 20 && menuItems[cursorIndex] != 21 && menuItems[cursorIndex] != 22) {
                MessageBox.show(new short[]{149});
                return;
            }
        }

        if (menuItems[cursorIndex] <= 9) {
            if (canBuild(menuItems[cursorIndex]) && tiles[p].type == -1) {
                // While a highlighted item is pending, building anything else except item 1 shows
                // the pending reason.
                if (pendingX > 0 && menuItems[cursorIndex] != pendingX && menuItems[cursorIndex] != 1 && pendingY != -1) {
                    MessageBox.show(new short[]{(short) pendingY});
                    return;
                }
                // The item's bit in difficulty must be set first; otherwise message 10003 is shown
                // together with the item id.
                if ((difficulty & (1 << menuItems[cursorIndex])) == 0) {
                    MessageBox.show(new short[]{(short) 10003, (short) menuItems[cursorIndex]});
                    return;
                }
                buildUnit();
                return;
            }
        } else if (menuItems[cursorIndex] > 16 && menuItems[cursorIndex] != 28) {
            switch (menuItems[cursorIndex]) {
                case 17:
                    if (canBuild(menuItems[cursorIndex])) {
                        gold -= getCost(menuItems[cursorIndex]);
                        Tile.primaryCharges++;
                        return;
                    }
                    break;
                case 18:
                    if (canBuild(menuItems[cursorIndex])) {
                        gold -= getCost(menuItems[cursorIndex]);
                        Tile.secondaryCharges++;
                        return;
                    }
                    break;
                case 19:
                    if (canBuild(menuItems[cursorIndex])) {
                        showMessage(147, 3);
                        return;
                    }
                    break;
                case 20:
                    if (canBuild(menuItems[cursorIndex])) {
                        if (pendingX > 0 && menuItems[cursorIndex] != pendingX && pendingY != -1) {
                            MessageBox.show(new short[]{(short) pendingY});
                            return;
                        }

                        phase = gameMode;
                        updateButtons();

                        gold -= getCost(menuItems[cursorIndex]);
                        tiles[p].repair();
                        return;
                    }
                    break;
                case 21:
                    if (canBuild(menuItems[cursorIndex])) {
                        phase = gameMode;

                        gold -= getCost(menuItems[cursorIndex]);
                        return;
                    }
                    break;
                case 22:
                    if (canBuild(menuItems[cursorIndex])) {
                        short value = 87;
                        switch (tiles[cursorRow * 5 + cursorCol].type) {
                            case 0:
                                value = 0x49;
                                break;
                            case 1:
                                value = 0x4a;
                                break;
                            case 2:
                                value = 0x4b;
                                break;
                            case 3:
                                value = 0x4c;
                                break;
                            case 4:
                                value = 0x4d;
                                break;
                            case 5:
                                value = 0x4e;
                                break;
                            case 6:
                                value = 0x4f;
                                break;
                            case 7:
                                value = 0x50;
                                break;
                            case 8:
                                value = 0x51;
                                break;
                            case 9:
                                value = 0x52;
                                break;
                        }

                        MessageBox.show(new short[]{value});
                        phase = gameMode;
                        return;
                    }
                    break;
                case 23:
                    // Clearing the flag comes before buildOptions so the rebuilt options no
                    // longer offer this upgrade.
                    Tile.option23Unlocked = 0;

                    buildOptions(tiles[p]);

                    for (int o = 0; o < unitCounts[0]; o++) {
                        Unit[] all = unitSlots[0][o].units;
                        int num = unitSlots[0][o].count;
                        for (int i = 0; i < num; i++) {
                            // Health is raised before maxHealth, and both use the old maximum: at
                            // a max of 200, health gains 20 and max becomes 220. Integer division
                            // means a max below 10 gains nothing.
                            all[i].health += (all[i].maxHealth * 10) / 100;
                            all[i].maxHealth += (all[i].maxHealth * 10) / 100;
                        }
                    }

                    gold -= getCost(menuItems[cursorIndex]);
                    gameMode = 0;
                    phase = 0;
                    updateButtons();
                    // This case breaks instead of returning, unlike 24 and 25; nothing runs after
                    // the switch, so the effect is the same.
                    break;
                case 24:
                    Tile.option24Unlocked = 0;

                    buildOptions(tiles[p]);

                    for (int o = 0; o < unitCounts[0]; o++) {
                        Unit[] all = unitSlots[0][o].units;
                        int num = unitSlots[0][o].count;
                        for (int i = 0; i < num; i++) {
                            switch (all[i].type) {
                                case 10:
                                case 11:
                                case 12:
                                    all[i].defenseLevel++;
                            }
                        }
                    }

                    gold -= getCost(menuItems[cursorIndex]);
                    gameMode = 0;
                    phase = 0;
                    updateButtons();
                    return;
                case 25:
                    Tile.option25Unlocked = 0;

                    buildOptions(tiles[p]);

                    for (int o = 0; o < unitCounts[0]; o++) {
                        Unit[] all = unitSlots[0][o].units;
                        int num = unitSlots[0][o].count;
                        for (int i = 0; i < num; i++) {
                            switch (all[i].type) {
                                case 10:
                                case 11:
                                case 12:
                                    all[i].attackLevel++;
                            }
                        }
                    }

                    gold -= getCost(menuItems[cursorIndex]);
                    gameMode = 0;
                    phase = 0;
                    updateButtons();
                    return;
                case 26:
                    gameMode = 0;
                    phase = 0;
                    scrollCameraToCursor();
                    updateButtons();
                    return;
                case 29:
                    if (canBuild(menuItems[cursorIndex])) {
                        new StringBuffer().append("nodAttacks.size() ").append(attackNodes.length).toString();
                        // The attack queue is enabled only when nodAttacks holds at least one
                        // entry; nodAttacks must be set by then.
                        if (attackNodes.length > 0) {
                            cursor.scrolling = true;
                            setLevel(5);
                            setupLayout();
                            return;
                        }
                    }
                    break;
            }
        } else {
            new StringBuffer().append("unit id: ").append(fadeLevel).toString();
            new StringBuffer().append("last ").append(gameMode).toString();
            if (gameMode == 0) {
                if (canBuild(menuItems[cursorIndex])) {
                    if (pendingX > 0 && menuItems[cursorIndex] != pendingX && pendingY != -1) {
                        MessageBox.show(new short[]{(short) pendingY});
                        return;
                    }

                    if ((difficulty & (1 << menuItems[cursorIndex])) == 0) {
                        MessageBox.show(new short[]{(short) 10004, (short) menuItems[cursorIndex]});
                        return;
                    }

                    useUnit();
                    return;
                }
            } else if (gameMode == 2) {
                if (unitSlots[0][(int) selectedIndex] != null) {
                    if (menuItems[cursorIndex] != 28) {
                        showMessage(158, 1);
                    } else {
                        // Only item 28 adds a unit of type fadeLevel, which useUnit stored
                        // earlier; every other item shows notice 158 and leaves mode 2.
                        unitSlots[0][(int) selectedIndex].addUnit(new Unit(unitSlots[0][(int) selectedIndex], fadeLevel));
                        gold -= getCost(fadeLevel);
                    }
                }

                gameMode = 0;
                phase = 0;
                updateButtons();

                scrollCameraToCursor();
            }
        }
    }

    /**
     * Calculates current income.
     */
    public static int getIncome() {
        return 0
                + (1500 * Flags.values[15])
                + (500 * Flags.values[19]) + (goldCount * 250);
    }

    /**
     * Opens the menu.
     */
    private void openMenu() {
        int p = (cursorRow) * 5 + cursorCol;

        if (phase == 0) {
            int[] newMenuItems = null;
            if (tiles[p].type == -1) {
                newMenuItems = keyOrder;
                gameMode = phase;
                phase = 1;
                updateButtons();
            } else {
                if (tiles[p].state == 3) return;
                newMenuItems = tiles[p].commands;
                gameMode = phase;
                phase = 1;
                updateButtons();
            }

            // The menu state is reset only when the item list really changes, so reopening the
            // same menu keeps the cursor position.
            if (newMenuItems != menuItems) {
                menuItems = newMenuItems;
                cursorIndex = 0;
                firstVisible = 0;
                menuLength = menuItems.length;
                blinkState = 3;
                // At most three rows are shown at once.
                visibleCount = menuItems.length >= 3 ? 3 : menuItems.length;
                menuHeight = 102;
                // With menuHeight 102 this gives 76 + 14 = 90.
                menuX = 72+4 + ((131 - menuHeight) / 2);
                flashTicks = 11 * 25 + 4;
            }
        } else {
            int tileA = tiles[p].type;
            if (tileA == -1) {
                showMessage(167, 8);
            }
        }
    }

    /**
     * Cycles to the next item in the menu.
     */
    private static void nextMenuItem() {
        // Wrapping from the last item back to the first also scrolls the window to the top.
        if (cursorIndex == menuLength - 1) {
            firstVisible = 0;
        } else if (cursorIndex == (firstVisible + visibleCount - 1)) {
            firstVisible++;
        }
        cursorIndex = (cursorIndex + 1) % menuLength;
    }

    /**
     * Cycles to the previous item in the menu.
     */
    private static void prevMenuItem() {
        if (cursorIndex == 0) {
            // Wrapping to the last item moves the window so that its bottom row is the last item.
            firstVisible = menuLength - visibleCount;
        } else if (cursorIndex == firstVisible) {
            firstVisible--;
        }
        cursorIndex = (cursorIndex + menuLength - 1) % menuLength;
    }

    /**
     * Moves the cursor.
     */
    public static void moveCursor(int direction) {
        int row = cursorRow;
        int col = cursorCol;
        switch (direction) {
            case 0:
                // Tile types -2 and -3 block the cursor, as does the edge of the 5x5 grid.
                if ((row > 0) && (tiles[(row - 1) * 5 + col].type != -3 && tiles[(row - 1) * 5 + col].type != -2)) {
                    resetHighlights(cursorCol, cursorRow);
                    row--;
                    cursorRow--;
                    placeTile(cursorCol, cursorRow, Tile.selectionMarker);
                }
                break;
            case 1:
                if ((row < 4) && (tiles[(row + 1) * 5 + col].type != -3 && tiles[(row + 1) * 5 + col].type != -2)) {
                    resetHighlights(cursorCol, cursorRow);
                    row++;
                    cursorRow++;
                    placeTile(cursorCol, cursorRow, Tile.selectionMarker);
                }
                break;
            case 2:
                if ((col < 4) && (tiles[row * 5 + col + 1].type != -3 && tiles[row * 5 + col + 1].type != -2)) {
                    resetHighlights(cursorCol, cursorRow);
                    col++;
                    placeTile(++cursorCol, cursorRow, Tile.selectionMarker);
                }
                break;
            case 3:
                if ((col > 0) && (tiles[row * 5 + col - 1].type != -3 && tiles[row * 5 + col - 1].type != -2)) {
                    resetHighlights(cursorCol, cursorRow);
                    col--;
                    placeTile(--cursorCol, cursorRow, Tile.selectionMarker);
                }
                break;
            default:
                resetHighlights(cursorCol, cursorRow);
                break;
        }

        // Grid to screen is sheared: each column moves 45 right and 14 up, and each row moves 14
        // right and 45 down. The +22 centres the cursor on the cell.
        cursor.targetX = mapOffsetX + row * 14 + 22 + col * 45;
        cursor.targetY = mapOffsetY + row * 45 + 22 - col * 14;

        // The scroll is the distance from the target to the centre of the view.
        cursor.scrollX = cursor.targetX - (cursor.viewX + (cursor.viewWidth >> 1));
        cursor.scrollY = cursor.targetY - (cursor.viewY + (cursor.viewHeight >> 1));

        cursor.applyScroll();
    }

    /**
     * Updates every built tile and clears the destroyed ones.
     */
    private static void advanceTiles(long time, int ms) {
        int destroyed = 0;

        for (int i = 0; i < tiles.length; i++) {
            // Only built tiles (type >= 0) update. A destroyed slot is replaced with the shared
            // empty tile after destroy(i), which may still use the old tile.
            if (tiles[i].type >= 0) {
                tiles[i].update(time, ms);
                if (tiles[i].health <= 0) {
                    MapEvent lt = new MapEvent((byte) 13, (short) tiles[i].posX, (short) tiles[i].posY, (byte) 4, -1, 2);
                    cursor.map.addObject(lt);

                    tiles[i].destroy(i);

                    extraIndex++;

                    tiles[i] = Tile.hidden;

                    destroyed++;
                }

            }
        }

        // The sound plays and the totals are recalculated once per pass, no matter how many tiles
        // were destroyed.
        if (destroyed > 0) {
            if (soundEnabled) {
                Sound.vibrate(700);
            }
            Tile.recalculate();
        }
    }

    private static int findSnapPoint(Tile tile, int x, int y) {
        if (tile != null) {
            int px = tile.posX;
            int py = tile.posY;
            int distance;
            int bestDir = -1;
            int bestDist = 268435455;

            for (int k = 0; k < Directions.offsets.length; k++) {
                // Each direction offset is scaled by 32 (<< 1 << 4), so the candidate points lie
                // 32 units from the tile's origin; a blocked candidate is skipped.
                int x2 = px + (Directions.offsets[k][0] << 1 << 4);
                int y2 = py + (Directions.offsets[k][1] << 1 << 4);
                if (!MapView.isBlocked(x2, y2) && (distance = MathUtil.distance(x2 - x, y2 - y)) < bestDist) {
                    bestDist = distance;
                    bestDir = k;
                }
            }

            // When every neighbour is blocked, bestDir stays -1 and the tile's own position is
            // returned unchanged.
            if (bestDir != -1) {
                px += Directions.offsets[bestDir][0] << 1 << 4;
                py += Directions.offsets[bestDir][1] << 1 << 4;
            }
            // Packs the snapped position as (x << 16) + y, so x sits in the high half and y in the
            // low half; a negative y borrows from the x half, and -1 is reserved for "no tile".
            return (px << 16) + py;
        }

        return -1;
    }

    static int findNearestTile(int x, int y, int byType, boolean nullable, Unit asker) {
        Tile nearest = null, nearestByType = null;
        int nearestDst = 268435455, nearestByTypeDst = 268435455, dst;
        int result = 0;
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i].type >= 0) {
                // Squared distance, used only for ordering, so no square root is needed; with
                // large coordinates the product can overflow int and the comparison goes wrong.
                dst = (x - tiles[i].posX) * (x - tiles[i].posX) + (y - tiles[i].posY) * (y - tiles[i].posY);

                if (dst < nearestDst) {
                    nearestDst = dst;
                    nearest = tiles[i];
                }

                if (tiles[i].type == byType) {
                    if (dst < nearestByTypeDst) {
                        nearestByTypeDst = dst;
                        nearestByType = tiles[i];
                    }
                }
            }
        }
        // A tile of the requested type wins even when an unrelated tile is closer; the nearest
        // tile of any type is used only when nullable is set.
        if (nearestByType != null) {
            if (asker.type == 22) {
                asker.target = nearestByType;
            }
            result = findSnapPoint(nearestByType, x, y);
        } else if (nullable) {
            // asker is dereferenced on this path, so it must not be null whenever a tile is found
            // or nullable is set.
            if (asker.type == 22) {
                asker.target = nearest;
            }
            // If no built tile exists, nearest is null and findSnapPoint returns -1.
            result = findSnapPoint(nearest, x, y);
        } else {
            result = -1;
        }

        // Returns a value packed by findSnapPoint, or -1 when nothing was found.
        return result;
    }
	




	/**
	 * This paints one frame in a fixed order: the map, tile outlines, tiles, the draw queue,
	 * phase-specific overlays, effects, floating text, the HUD, popups and the timer. Later layers
	 * draw over earlier ones, so reordering changes what is visible.
	 */
	private void paintBoard(Graphics g)
		{
			
	
			// The clip is limited to the map viewport so the map never draws over the HUD area.
			Draw.setClip(g,(cursor.screenX), (cursor.screenY), (cursor.viewWidth), (cursor.viewHeight));
			cursor.paint(g);
			
			
			
			
			
			if(phase2 == 1  )
			{
			 Graphics  g2 = g;
	            // offsetX and offsetY turn map coordinates into screen coordinates: the map
	            // origin, minus the view scroll, plus the viewport's screen position.
	            int offsetX = (GameScreen.mapOffsetX) - cursor.viewX + cursor.screenX;
	            int offsetY = (GameScreen.mapOffsetY) - cursor.viewY + cursor.screenY;
	             // The grid is 5x5 isometric. Each step along a row moves +45 in x and -14 in y,
	             // and each column starts +14 in x and +45 in y. Tile index = col*5 + row, so
	             // tiles must hold at least 25 entries.
	             for(int col = 0; col < 5; col++)
	             {
	            	 int xPos = offsetX + col * 14;
	            	 int yPos = offsetY + col * 45;
	            	 
	            	 for (int row = 0; row < 5; row++)
	            	 {
	            		 // Tiles with id -3 draw nothing, but their position must still advance so
	            		 // the tiles after them keep their places.
	            		 if(GameScreen.tiles[(col * 5) + row].type == -3)
	            			 {
	            			 xPos += 45;
	            			 yPos -= 14;
	            			 
	            			 continue;
	            			 }
	            		 
	            		 // In phase 3 every cell is outlined. Otherwise only tiles with id -2 are
	            		 // outlined.
	            		 if(phase == 3 || GameScreen.tiles[(col * 5) + row].type == -2) 
	            		 {
	            			 
	            			 g2.setColor(36820);
	            			 g2.setStrokeStyle(Graphics.DOTTED);
	            			 int hs = 7;
	            			 int so = 1;
	            			 // These four lines trace a dotted parallelogram inside the 45-pixel
	            			 // cell, skewed by the half-shear hs = 7 and offset by so = 1.
	            			 g2.drawLine(xPos + so - hs, so + hs + yPos, xPos + so + 45 - 2 - hs, so - hs + yPos);
	            			 g2.drawLine(xPos + so + 45 - 2 - hs, so - hs + yPos, xPos + so + 45 - 2 + hs, so - hs + yPos + 45 - 2);
	            			 g2.drawLine(xPos + so + 45 - 2 + hs, so - hs + yPos + 45 - 2, xPos + so + hs, so + hs + yPos + 45 - 2);
	            			 g2.drawLine(xPos + so + hs, so + hs + yPos + 45 - 2, xPos + so - hs, so + hs + yPos);
	            			 g2.setStrokeStyle(Graphics.SOLID);

	            		 }
	            		 
	            		  xPos += 45;
	            		 yPos -= 14;
	            	 }
	             }
	             
	            
			}
			
			
			
			
			
			
				
				for(int w = 0; w < 25; w++) {
					// Negative ids mark empty or outline-only cells, so these have no tile to
					// paint.
					if(GameScreen.tiles[w].type < 0)
						continue;


			
				// This culls tiles outside the view, with a 45-pixel margin so tiles partly in
				// view are still painted.
				if(cursor.viewX <= (GameScreen.tiles[w].posX + 45) && cursor.viewY <= (GameScreen.tiles[w].posY + 45) && (cursor.viewX + cursor.viewWidth + 45) >= GameScreen.tiles[w].posX && (cursor.viewY + cursor.viewHeight + 45) >= GameScreen.tiles[w].posY) {
					int tileScreenX = 0;
					int tileScreenY = 0;
					int cursorScreenX = 0;
					int cursorScreenY = 0;
					
					if(hoverCode != -1 && GameScreen.tiles[w].type == hoverCode) {
						tileScreenX = (GameScreen.tiles[w].posX - cursor.viewX) + cursor.screenX;
						tileScreenY = (GameScreen.tiles[w].posY - cursor.viewY) + cursor.screenY;
						cursorScreenX = ((GameScreen.mapOffsetX - cursor.viewX + cursor.screenX + 22) + (14 * GameScreen.cursorRow) + (45 * GameScreen.cursorCol));
						// The cursor cell is placed by the same isometric stepping as the grid,
						// with +22 to reach the cell centre. (cursorCol << 1) * 7 equals cursorCol
						// * 14.
						cursorScreenY = ((GameScreen.mapOffsetY - cursor.viewY + cursor.screenY + 22) + (45 * GameScreen.cursorRow) - ((GameScreen.cursorCol << 1) * 7));			
					}
					
					
					GameScreen.tiles[w].paint(g, 0, 0, false);
					
					if(hoverCode != -1 && GameScreen.tiles[w].type == hoverCode) {
						// The hover marker is skipped when the tile sits exactly on the cursor
						// cell.
						if(tileScreenX != cursorScreenX || tileScreenY != cursorScreenY ) {
							panel.drawAnimation(10, g, tileScreenX, tileScreenY - 22);
							panel.advance(10, 1);
						}
					}
					

	
				
			}
			

		}
			
			
			
			
			
			
			
	for (int i = 0; i < drawCount; i++) {
		if (actions[i] != null) {
			actions[i].draw(g);
		}
	}
	Projectiles.draw(g);

				
				if(unitSlots[0][selectedIndex] != null && unitSlots[0][selectedIndex].active) {
					unitSlots[0][selectedIndex].refresh();
				}

				if(phase2 == 1) {
				// The tile name label is read from codes[] by tile id, so only tiles with
				// non-negative ids have a label.
				if(phase == 0 && state==21 && tiles[(cursorRow * 5) + cursorCol].type >= 0) {
							
							g.setColor(0x0); 
		        			GameScreen.emptyLabel = Draw.getText(codes[tiles[(cursorRow * 5) + cursorCol].type], GameScreen.emptyLabel);
		        			Draw.setFont(cachedScreen);
		        			int mockWidth = Draw.textWidth(GameScreen.emptyLabel);
		        			int mockHeight = Draw.lineHeight();
		        			
		        			// The black box is centred on the 320-pixel-wide screen, with 5 pixels
		        			// of padding on each side of the text.
		        			g.fillRect((320 - mockWidth - 10) / 2, 66, mockWidth + 10, mockHeight + 1 + 1);
		        			Draw.drawText(GameScreen.emptyLabel, 320/2, 67, 0x1);
			}
				}


				
				if(phase2 == 2 ) {
					
				 if(GameScreen.unitSlots[0] != null)
				 {
					 for(int b = 0; b < 2; b++) {
						 if(GameScreen.unitSlots[0][b] != null) {
							 if(GameScreen.unitSlots[0][b].active ) {
								 
								
							// A unit's trail animation appears only once it has moved at least 20
							// from its start.
							if(MathUtil.distance((GameScreen.unitSlots[0][b].x - GameScreen.unitSlots[0][b].startX),(GameScreen.unitSlots[0][b].y - GameScreen.unitSlots[0][b].startY)) >= 20) {
								int unitX = GameScreen.unitSlots[0][b].x - cursor.viewX + cursor.screenX;
								int unitY = GameScreen.unitSlots[0][b].y - cursor.viewY + cursor.screenY;
							
								panel.advance(b + 4, 1);
									 
									 	panel.drawAnimation(b + 4, g, unitX, unitY);

							
							}

								 
								 
							 }
						 }
					 }
				 }
				 
	       		 
					if(state != 22) { Overlay.paint(g); }
		        		 
					} 
				
					if(phase2 == 6  || phase2 == 7)
					{
						if(state != 22)
						Overlay.paint(g);
					}
	


					if(actionActive) {
			        	

						switch(actionType) {
						
			        		case 17:
			        		{
			        			if(actionFlag >= 0) {
			        				actionSpriteA.drawAnimation(2, g, lastHighlightX - cursor.viewX + cursor.screenX, lastHighlightY - cursor.viewY + cursor.screenY);
			        			}
			        			else {
			        				actionSpriteA.drawFrame(comboCount, g, lastHighlightX - cursor.viewX + cursor.screenX, lastHighlightY - cursor.viewY + cursor.screenY);
			        			
			        			}
			        			break;
			        		}
							case 18: {
								actionSpriteB.drawFrame(comboCount, g, lastHighlightX - cursor.viewX + cursor.screenX, lastHighlightY - cursor.viewY + cursor.screenY);
					        	break;
							}
							case 27: {
								currentLayer.drawAnimation(activeSlot, g, actionX - cursor.viewX + cursor.screenX, actionY - cursor.viewY + cursor.screenY);

								if(actionTimer < 2000) {
									// The grid spacing grows by 1 every 300 ms, starting at 2. For
									// example, at actionTimer 900 the step is 5, so lines are
									// drawn every 5 pixels. The grid stops after 2000 ms.
									int step = actionTimer / 300 + 2;
									 int lineCount = cursor.viewHeight / step;
									g.setColor(16777215);

									 for(int line = 0; line < lineCount; ++line) {
	            			g.fillRect(0, cursor.screenY + line * step, 320, 1);
	            		}

									 lineCount = cursor.viewWidth / step;

									 for(int line = 0; line < lineCount; ++line) {
	            			g.fillRect(line * step, cursor.screenY, 1, cursor.viewHeight);
	            		}
								}
								break;
							}
							default:
								break;
			        	}
					}
							
				Graphics g2 = g;
			         if(effectCount > 0) 
			         {
			        	 for(int i = 0; i < 30; i++) {
			        		 
			        		 if(effectPool[i] != null && effectTimer[i] >= 0)
			        		 {
			        			 
			        			 int x = effectTicks[i] - cursor.viewX + cursor.screenX;
		 	        			 int y = effectX[i] - cursor.viewY + cursor.screenY;
		 	        			 effectPool[i].draw(g2, x, y);
		 	        			 
			        		 }
			        		 
			        	 }
			         }
					
					
				
				 if(finished && state != 22)
				 {
	            		 GameScreen.emptyLabel = Draw.getText(elapsed2, GameScreen.emptyLabel);
			        			
			        			 for(int i = 0; i < elapsed; i++)
			        			 	{
				 		          		
				 		          			int textX;
				 		          			int textY;
				 		          			if(pathProgress >= 0)
				                {
				            				// This interpolates each text piece from its B
				            				// position to its A position as pathProgress falls
				            				// from 1000 to 0. At pathProgress 250, x = B + (A - B)
				            				// * 750 / 1000.
				            				textX = GameScreen.frameTimesB[i] + (GameScreen.frameTimesA[i] - GameScreen.frameTimesB[i]) * (1000 - pathProgress) / 1000;
				            				textY = GameScreen.frameIdsB[i] + (GameScreen.frameIdsA[i] - GameScreen.frameIdsB[i]) * (1000 - pathProgress) / 1000;
				                }
				            			else
				            			{
				            				textX = GameScreen.frameTimesA[i];     	
				            				textY = GameScreen.frameIdsA[i];  
				            			}
				            		
				            				
				            			Draw.setFont(GameScreen.backLayer);
				            			
				            				   // pathOffsets[i + 1] is read for every i below
				            				   // elapsed, so pathOffsets needs elapsed + 1 entries.
				            				   Draw.drawTextRange(GameScreen.emptyLabel, GameScreen.pathOffsets[i],(GameScreen.pathOffsets[i + 1]) - GameScreen.pathOffsets[i], textX, textY);

			        			 	}
				}
				
				
				
					if(phase2 != 6  && phase2 !=7) {
						Graphics hudG = g;
						Layer layer = panel;
						int pX = (cursor.screenX + cursor.cursorX) - cursor.viewX;
						int pY = (cursor.screenY + cursor.cursorY) - cursor.viewY;
						if(phase2 == 2) {
							
							int i = 0;
							if(busy) {
								i = 7;
								cursor.cursorMode = 1;
					
								hudG.setColor(16711680);
								// While busy, red corner brackets are drawn 88 pixels around the
								// cursor, with a gap of 12 at each side's middle and shorter inner
								// brackets 8 pixels inside.
								hudG.fillRect(pX - 88, pY - 88, 82, 2);
								hudG.fillRect(pX + 6, pY - 88, 82, 2);
								
								hudG.fillRect(pX - 88, pY + 88, 82, 2);
								hudG.fillRect(pX + 6, pY + 88, 82, 2);
								
								hudG.fillRect(pX - 88, pY - 88, 2, 82);
								hudG.fillRect(pX - 88, pY + 6, 2, 82);
								
								hudG.fillRect(pX + 88, pY - 88, 2, 82);
								hudG.fillRect(pX + 88, pY + 6, 2, 82);

								
								hudG.fillRect((pX - 88) + 8, (pY - 88) + 8, 29, 2);
								hudG.fillRect((pX + 88) - 29 - 8, (pY - 88) + 8, 29, 2);
								
								hudG.fillRect((pX - 88) + 8, (pY + 88) - 8, 29, 2);
								hudG.fillRect((pX + 88) - 29 - 8, (pY + 88) - 8, 29, 2);
								
								hudG.fillRect(((pX - 88) + 8), (pY - 88) + 8, 2, 29);
								hudG.fillRect(((pX - 88) + 8), ((pY + 88) - 8 - 29), 2, 29);
								
								hudG.fillRect((pX + 88) - 8, (pY - 88) + 8, 2, 29);
								hudG.fillRect((pX + 88) - 8, ((pY + 88) - 8 - 29), 2, 29);

							 
							} else {
							if(cursor.cursorMode == 0) {
								i = 0 + selectedIndex;
							} else {
								if(cursor.cursorMode == 1) {
									i = 8;
								}
							}
							}

								if(currentStage != 12) {
								if(cursor.cursorMode != 0 && !panel.animationDone[i]) {
									panel.drawAnimation(i, hudG, pX, pY);
								} else {
									layer.drawFrame(10 * selectedIndex, hudG, pX, pY);
								}
								Layer l2 = panel;
								int n2 = 2 + selectedIndex;
								if(!l2.animationDone[n2]) {
									panel.drawAnimation(2 + selectedIndex, hudG, (cursor.cursorX - cursor.viewX + cursor.screenX), (cursor.cursorY - cursor.viewY + cursor.screenY));
								}
								
								} else {
								panel.drawAnimation(11, hudG, pX, pY);
								}
								

						
						} else {
							if(phase2 == 1) {
							panel.drawAnimation(currentStage, hudG, pX, pY);
							}
						}

						if(isLoading) {
			        		Graphics barG =g;
			        		GameScreen screen = this;
			        		// The slot bar is centred: each slot is 36 wide. With 4 items the bar
			        		// starts at (320 - 144) / 2 = 88.
			        		int slotX = (320 - 36 * menuItems.length) / 2;
			        		barG.setColor(208724);
			        		barG.fillRect(slotX, 186, 36 * menuItems.length, 34);
			        		barG.setColor(16777215);
			        		barG.drawRect(slotX - 1, 185, 36 * menuItems.length + 2, 36);
			        		
			        		for(int slot = 0; slot < menuItems.length; ++slot) {
			        			// Items that cannot be built show frame 30 instead of their own
			        			// icon.
			        			if(GameScreen.canBuild(menuItems[slot])) {
			        				canvasPanel.drawFrame(tileIds[menuItems[slot]], barG, slotX, 186);
			        			if(slot == cursorIndex) {
			        					if(menuItems[slot] == 18) {
			        					
			        					
			        						Draw.setFont(lock);
			        					
			        						Draw.drawText(new Label("" + Tile.secondaryCharges, 1), slotX + 3, 187, Graphics.LEFT);
			        					
			        						
			        				} else if(menuItems[slot] == 17) {
			        					Draw.setFont(lock);
			        	        		
			        		        	Draw.drawText(new Label("" + Tile.primaryCharges, 1), slotX + 3, 187, Graphics.LEFT);
			        		        	
			        				}
			        			}
			        			} else {
			        				canvasPanel.drawFrame(30, barG, slotX, 186);
			        			}

			        			if(slot == cursorIndex) {
			        				canvasPanel.drawFrame(31, barG, slotX, 186);
			        			}

			        			if(menuItems[slot] == pendingX) {
			        				screen.initWipe(slotX, 186);
			        				screen.drawWipe(barG, 36, 16742195);
			        			}

			        			slotX += 36;
			        		}
			        	} else if(phase == 1 && phase2 == 1) {
			        		paintItemList( g);
			        	}

						Draw.setFont(cachedScreen);
					}


					if(phase2 == 3 && menuView != null) {
						this.paintPanelWithLabel( g, 34, menuView);
					}

			       	if(phase2 == 4 && menuView != null) {
						if(menuIndex != 6 && menuIndex != 7) {
							this.paintPanelWithLabel( g, 33, menuView);
						} else {
							this.paintOptionsPanel( g, menuView);
						}
					}

			       	if(phase2 == 5 && menuView != null) {
						this.paintMenu( g, menuView);
					}

			       	// In phases 6 and 7 the next frame is always requested, so the display keeps
			       	// redrawing.
			       	if(phase2 == 6 ||phase2 == 7) {
					canContinue = true;
					GameScreen.needsRedraw = true;
				}
			       	
		            paintScreen2(g);
			// elapsed time
			if (bossAlive && !(state==22)) {
				long var2 = GameScreen.currentTime-GameScreen.startTime2;
	            new StringBuffer().append("").append((var2)/1000/60).toString();
	    		Draw.setFont(cachedScreen);
	            Draw.drawText(formatTime(var2), 315, 71, Graphics.TOP|Graphics.RIGHT);

	            // Finishing under 120000 ms (2 minutes) sets achievement 84, and under 30000 ms
	            // sets 85. Both checks run every frame while the timer shows, so the flag is set
	            // once the condition holds.
	            if(var2 < 120000) {
	            Flags.values[84] = 1;}
	            if(var2 < 30000) {
		            Flags.values[85] = 1;}
				
				
				
				}
		}

	

	
	
		private void paintPanelWithLabel(Graphics g, int labelId, Playback playback)
		    {
				drawSeparator(g);

				g.setColor(0x0);
				g.fillRect(frameRect.x, frameRect.y, frameRect.width, frameRect.height + 2);
				canvasPanel.drawFrame(labelId, g, listA.x, listA.y);
				g.setColor(1520716);

				// Filling every second row gives the scan-line striping. The step of 2 sets the
				// stripe density.
				for (int linY = 0; linY < listB.height; linY += 2) {
					g.fillRect(listB.x, listB.y + linY, listB.width, 1);
				}

				if (frameRect.x != listB.x) {
					// The divider line is drawn only when the list does not start at the frame's
					// left edge.
					g.setColor(564651);
					g.fillRect(listB.x, listB.y, 1, listB.height);
				}
				
				// This null check guards only draw. The hasNext and hasPrevious calls
				// below still dereference playback, so callers must pass a non-null value.
				if(playback!=null)
					playback.draw(listB.x + (listB.width >> 1) - 1, listB.y + 4, 1);

				if (playback.hasNext()) {
					iconSheet.drawAnimation(3, g, listA.x + listA.width / 2, listA.y + listA.height);
					iconSheet.advance(3, 1);
				}

				if (playback.hasPrevious()) {
					iconSheet.drawAnimation(2, g, listA.x + listA.width / 2, listA.y);
					iconSheet.advance(2, 1);
				}
			}
		
		private void paintOptionsPanel(Graphics g, Playback playback) {
			drawSeparator(g);
			g.setColor(0x0);
			g.fillRect(frameRect.x, frameRect.y, frameRect.width, frameRect.height);
			g.setColor(1520716);

			// The striping loop covers two rows past frameRect.height, matching the height + 2
			// background used in paintPanelWithLabel.
			for(int linDy = 0; linDy < frameRect.height + 2; linDy += 2) {
				g.fillRect(frameRect.x, frameRect.y + linDy, frameRect.width, 1);
			}

			canvasPanel.drawFrame(35, g, listA.x, listA.y);
			if(menuIndex == 6) {
				Tile.borderLayer.drawFrame(0 + menuItems[cursorIndex], g, frameRect.x + (listB.x - frameRect.x)/2, frameRect.y + frameRect.height / 2);
			} else {
				int firstIcon = -1;
				int secondIcon = -1;
				switch(menuItems[cursorIndex]) {
					case 10: {
						firstIcon = 0;
						break;
					}
					case 11: {
						
						firstIcon = 0;

						break;
					}
					case 12: {
						firstIcon = 2;

						break;
					}
					case 13: {
						firstIcon = 3;

						break;
					}
					case 14: {

						// Item 14 draws straight from canvasPanel instead of a button sprite. The
						// -18 and -17 offsets shift it from the centre point to a top-left anchor.
						canvasPanel.drawFrame(menuItems[cursorIndex], g, frameRect.x + (listB.x - frameRect.x)/2 - 18, frameRect.y + frameRect.height / 2 - 17);
						break;
					}
				
					case 15: {
						firstIcon = 4;
						secondIcon = 5;
						break;
					}
					case 16: {

						firstIcon = 6;
						secondIcon = 7;

						break;
					}
					default:
						break;

				}

				if(firstIcon != -1) {
				// Each sprite's image set is reset to 0 before painting, so the icon always shows in
				// its first colours, whichever set a unit drew it with before.
				buttonSprites[firstIcon].drawMode=0;
					buttonSprites[firstIcon].drawFrame(0, g, frameRect.x + (listB.x - frameRect.x)/2, frameRect.y + frameRect.height / 2);
				}

				if(secondIcon != -1) {
					buttonSprites[secondIcon].drawMode=0;
					buttonSprites[secondIcon].drawFrame(0, g, frameRect.x + (listB.x - frameRect.x)/2, frameRect.y + frameRect.height / 2);
				}
			}

			playback.draw(listB.x + (listB.width >> 1) + 1, listB.y + 4, 1);

			if(playback.hasNext()) {
				iconSheet.drawAnimation(3, g, listA.x + listA.width / 2, listA.y + listA.height);
				iconSheet.advance(3, 1);
			}

			if(playback.hasPrevious()) {
				iconSheet.drawAnimation(2, g, listA.x + listA.width / 2, listA.y);
				iconSheet.advance(2, 1);
			}
		}

		private void moveMenuSelection(int delta) {
			// skip entries whose upper bound is zero
			do {
				// Adding 6 before the modulo keeps the sum non-negative for delta = -1, so from
				// index 0 the result is (0 - 1 + 6) % 6 = 5 rather than -1. Java's % keeps the
				// sign of the dividend, so dropping the +6 would produce a negative index.
				menuIndex2 = (menuIndex2 + delta + 6) % 6;
			} while(attackNodes[2 * menuIndex2 + 1] == 0);

			// attackNodes holds six (low, high) pairs. Entry n's low is at 2n and its high at
			// 2n+1, so it needs at least 12 elements.
			menuLow = attackNodes[2 * menuIndex2];
			menuHigh = attackNodes[2 * menuIndex2 + 1];
			int pointBase = 13;
			// Level 11 reads its anchor points from index 8 instead of 13, so its layout must
			// define points 8..13. Other levels need points 13..18.
			if(currentLevel == 11) {
				pointBase = 8;
			}

			short pointX = spareCursor.map.hotspots[pointBase + menuIndex2][0];
			short pointY = spareCursor.map.hotspots[pointBase + menuIndex2][1];
			// This centres the view on the chosen point: the scroll is the point minus the current
			// view centre. For example, with viewX 100, viewWidth 200 and pointX 250, scrollX =
			// -(100 + 100) + 250 = 50.
			spareCursor.scrollX = -(spareCursor.viewX + spareCursor.viewWidth / 2) + pointX;
			spareCursor.scrollY = -(spareCursor.viewY + spareCursor.viewHeight / 2) + pointY;
			spareCursor.applyScroll();
			spareCursor.updateLayout();
			Label levelName = Draw.getText(168 + menuIndex2, null);
			Label header = levelName.append("||").append(Draw.getText(180, GameScreen.emptyLabel));
			Label text;
			// If low equals high, one number is shown, as in ": 5". Otherwise a range is shown, as
			// in ": 3-7".
			if(menuLow != menuHigh) {
				text = header.append(": " + menuLow + "-" + menuHigh + "||");
			} else {
				text = header.append(": " + menuLow + "||");
			}

			text = text.append(Draw.getText(174 + menuIndex2, GameScreen.emptyLabel));
			// The popup text area is inset by 8 pixels from listB in both width and height.
			menuView = new Playback(-1, null, text, lock, listB.width - 8, listB.height - 8);//Создать объект сообщения
		}

    private void setupLayout() {
        canvasPanel.getBounds(33, listA);
        // The panel is centred in a 320x240 screen. Width is centred over 240 + 80, which is 320.
        listA.x = (short) ((240 + 80 - listA.width) / 2);
        listA.y = (short) ((240 - listA.height) / 2);

        canvasPanel.getPartBounds(33, 0, frameRect);

        listB.x = frameRect.x;
        listB.y = frameRect.y;
        // The list area takes the left two thirds of the frame, and the menu view takes the right
        // third, as set up in setViewport below.
        listB.width = (short) (2 * frameRect.width / 3);
        listB.height = frameRect.height;

        // Frame and list bounds come relative to the panel, so the panel origin is added
        // afterwards. listB copies frameRect before the offset, so it needs its own shift.
        frameRect.x += listA.x;
        frameRect.y += listA.y;

        listB.x += listA.x;
        listB.y += listA.y;

        spareCursor.setViewport(frameRect.x + 2 * frameRect.width / 3, frameRect.y, frameRect.width / 3, frameRect.height, spareCursor.map.mapWidthPx, spareCursor.map.mapHeightPx);
        spareCursor.scrolling = true;

        menuIndex2 = 5;

        for (int i = 0; i < 6; i++) {
            new StringBuffer().append("i: ").append(i).toString();
            // Only button index 4 is built from two layered animations, sheet 4 plus an overlay
            // from sheet 5. Every other index i uses sheet i + 10.
            if (i + 20 == 24) {
                buttonArray[i] = new Briefing(buttonSprites[4]);
                buttonArray[i].overlay = new Briefing(buttonSprites[5]);
                buttonArray[i].overlay.play(4, 0, 1);
            } else {
                buttonArray[i] = new Briefing(buttonSprites[i + 10]);
            }
            buttonArray[i].play(4, 0, 1);
        }

        // The popup is cleared before the initial selection move so that the move starts with no
        // open menu.
        menuView = null;
        moveMenuSelection(1);
    }

    private void paintMenu(Graphics g, Playback menu) {
        drawSeparator(g);
        g.setColor(0);

        g.fillRect(frameRect.x, frameRect.y, frameRect.width, frameRect.height);

        canvasPanel.drawFrame(33, g, listA.x, listA.y);

        g.setColor(0x17344c);
        for (int k = 0; k < frameRect.height + 2; k += 2) {
            g.fillRect(frameRect.x, frameRect.y + k, frameRect.width, 1);
        }

        Draw.setClip(g, spareCursor.screenX, spareCursor.screenY, spareCursor.viewWidth, spareCursor.viewHeight);

        spareCursor.paint(g);

        int offset = 13;

        // On level 11 the button anchors start at index 8 instead of 13 in the layout anchor
        // table.
        if (currentLevel == 11)
            offset = 8;

        for (int i = 0; i < 6; i++) {
            // attackNodes holds pairs. The second value of pair i decides whether button i is
            // shown, and it is skipped when that value is 0.
            if (attackNodes[1 + (i << 1)] == 0) continue;
            if (i + 20 == 24) {
                buttonArray[i].layer.drawMode = 1;
                buttonArray[i].overlay.layer.drawMode = 1;
            }

            buttonArray[i].draw(g, spareCursor.screenX + spareCursor.map.hotspots[offset + i][0] - spareCursor.viewX, spareCursor.screenY + spareCursor.map.hotspots[offset + i][1] - spareCursor.viewY);
        }

        Draw.setClip(g, 0, 0, 320, 240);
        g.setColor(0xffffff);
        g.drawRect(listB.x + listB.width - 1, listB.y, frameRect.width - listB.width + 1, listB.height);

        menu.draw(listB.x + listB.width / 2, listB.y + 4, 1);

        // The side arrows appear only while the menu view is not scrolling.
        if (spareCursor.scrollX == 0 && spareCursor.scrollY == 0) {
            iconSheet.drawAnimation(0, g, spareCursor.screenX, spareCursor.screenY + spareCursor.viewHeight / 2);
            iconSheet.advance(0, 1);
            iconSheet.drawAnimation(1, g, spareCursor.screenX + spareCursor.viewWidth, spareCursor.screenY + spareCursor.viewHeight / 2);
            iconSheet.advance(1, 1);
        }

        if (menu.hasNext()) {
            iconSheet.drawAnimation(3, g, listA.x + listA.width / 2, listA.y + listA.height);
            iconSheet.advance(3, 1);
        }
        if (menu.hasPrevious()) {
            iconSheet.drawAnimation(2, g, listA.x + listA.width / 2, listA.y);
            iconSheet.advance(2, 1);
        }
    }

    public static void paintGrid(Graphics g, Rect rect) {
        Draw.setClip(g, rect.left, rect.top, rect.width, rect.height);

        // The grid always has 25 tiles, a 5x5 layout. A tile whose type is below -1 is never
        // drawn.
        for (int i = 0; i < 25; i++) {
            if (tiles[i].type < -1)
                continue;

            int w = 90;
            int h = 90;

            int centreX = tiles[i].posX - 45;
            int centreY = tiles[i].posY - 45;
            int dx = 7, dy = 7;

            int x = rect.left + tiles[i].posX - 22 - rect.x;
            int y = rect.top + tiles[i].posY - 22 - rect.y;

            // in phase 1 unplaced tiles take their slot on the slanted 5x5 grid
            if (tiles[i].type == -1 && phase2 == 1) {
                int column = i % 5;
                int row = i / 5;
                // Each row shifts 14 px right and 45 px down, and each column shifts 45 px right
                // and 14 px up. So index 6 (row 1, column 1) lands at mapOffsetX + 59, mapOffsetY
                // + 31.
                centreX = mapOffsetX + row * 14 + column * 45;
                centreY = mapOffsetY + row * 45 - column * 14;

                x = rect.left + centreX - rect.x;
                y = rect.top + centreY - rect.y;
            }

            if (phase2 == 1) {
                g.setColor(0xfd24);
                g.setStrokeStyle(1);

                // The four lines draw a parallelogram around the 45 px cell, slanted by dx and dy
                // (7 px). In phase 1 an unplaced tile, type -1, gets only this outline.
                g.drawLine(x + 1 - dx, y + 1 + dy, x + 1 + 45 - 2 - dx, y + 1 - dy);
                g.drawLine(x + 1 + 45 - 2 - dx, y + 1 - dy, x + 1 + 45 - 2 + dx, y + 1 + 45 - 2 - dy);
                g.drawLine(x + 1 + 45 - 2 + dx, y + 1 + 45 - 2 - dy, x + 1 + dx, y + 1 + 45 - 2 + dy);
                g.drawLine(x + 1 + dx, y + 1 + 45 - 2 + dy, x + 1 - dx, y + 1 + dy);

                if (tiles[i].type < 0) continue;
            }

            centreX -= rect.x;
            centreY -= rect.y;

            // The tile's 90x90 box is clipped to the rect. If clipping leaves no width or height,
            // the tile is skipped. The tile itself is still painted at its unclipped position.
            if (centreX < 0) {
                w += centreX;
                centreX = 0;
            }
            if (centreX + w > rect.width) {
                w = rect.width - centreX;
            }

            if (w < 0) continue;

            if (centreY < 0) {
                h += centreY;
                centreY = 0;
            }
            if (centreY + h > rect.height) {
                h = rect.height - centreY;
            }

            if (h < 0) continue;

            tiles[i].paint(g, rect.left + (tiles[i].posX - rect.x), rect.top + (tiles[i].posY - rect.y), true);
        }
    }

    private void paintItemList(Graphics g) {
        canvasPanel.drawFrame(36, g, flashTicks, menuX);
        canvasPanel.drawFrame(37, g, flashTicks, menuX + menuHeight - 2);
        iconSheet.drawAnimation(3, g, flashTicks + 18, menuX + menuHeight + 5);
        iconSheet.drawAnimation(2, g, flashTicks + 18, menuX - 5);
        iconSheet.advance(2, 1);
        iconSheet.advance(3, 1);

        g.setColor(0x32f54);
        g.fillRect(flashTicks, menuX, 36, menuHeight);

        Draw.setFont(lock);
        short[] textData = null;
        int textWidth = 0;
        int rectHeight = 34;
        // A label wider than 79 px is wrapped to 79 px and adds one line height to the 34 px box.
        // Only one extra line is reserved, however many lines the wrap produces.
        if (GameTables.sequenceCodes[menuItems[cursorIndex]] >= 0 && (textWidth = Draw.textWidth((emptyLabel = Draw.getText(GameTables.sequenceCodes[menuItems[cursorIndex]], emptyLabel)))) > 79) {
            textData = Draw.wrap(emptyLabel, null, 79, (short) 124);
            rectHeight += Draw.lineHeight();
        }
        if (gameMode == 2) {
            int x = flashTicks;
            int y = menuX;
            int rowY = y;
            y += (cursorIndex - firstVisible) * 34;
            int rectWidth = 82;

            x += 36;
            g.setColor(0x32f54);
            g.fillRect(x, y, rectWidth, rectHeight);

            canvasPanel.drawFrame(38, g, x, y);
            canvasPanel.drawFrame(39, g, x, y + rectHeight);

            Draw.setFont(lock);
            if (menuItems[cursorIndex] == 26) {
                Draw.drawText(Draw.getText(9, emptyLabel), x + 4, y + 4, 4);
            } else if (menuItems[cursorIndex] != 28) {
                y += 2;
                if (textData == null) {
                    Draw.drawText(emptyLabel, x + 2, y, 4);
                } else {
                    Draw.drawLines(emptyLabel, textData, 1, textData[0], x + 2, y, 4);
                    y += Draw.lineHeight() * (textData[0] - 1);
                }

                // Troops are read in reverse, so cursorIndex 0 maps to troop 4. This assumes a
                // cursorIndex from 0 to 4.
                Unit troop = (unitSlots[0][selectedIndex].units)[5 - cursorIndex - 1];

                y += Draw.lineHeight() + 2;
                g.setColor(0xff00);
                // The health bar is 30 px at full health. For example, 50 of 100 health gives a 15
                // px bar.
                g.fillRect(x + 2, y, (30 * troop.health) / troop.maxHealth, 3);
                g.setColor(0xff);
                g.drawRect(x + 2, y, 30, 3);

                g.setColor(0xff00);
                y += 4;
                if (troop.level >= 1) {
                    g.drawLine(x + 2 + 4, y, x + 2, y + 4);
                    g.drawLine(x + 2 + 4, y, x + 2 + 8, y + 4);
                }

                y += 2;
                if (troop.level == 2) {
                    g.drawLine(x + 2 + 4, y, x + 2, y + 4);
                    g.drawLine(x + 2 + 4, y, x + 2 + 8, y + 4);
                }

            }

            for (int i = firstVisible; i < firstVisible + visibleCount; i++) {
                canvasPanel.drawFrame(GameTables.tileIds[menuItems[i]], g, flashTicks, rowY);
                if (i == cursorIndex) {
                    if (menuItems[cursorIndex] == 28 || menuItems[cursorIndex] == 26)
                        canvasPanel.drawFrame(31, g, flashTicks, rowY);
                    else canvasPanel.drawFrame(32, g, flashTicks, rowY);
                }
                rowY += 34;
            }
        } else {
            if (menuItems[cursorIndex] == 3)
                if (canBuild(menuItems[cursorIndex])) {
                    int cx = cursor.cursorX - cursor.viewX + cursor.screenX;
                    int cy = cursor.cursorY - cursor.viewY + cursor.screenY;
                    g.setColor(0xffffff);
                    g.drawArc(cx - 100, cy - 100, 200, 200, actionDelay + 2, actionCount - actionDelay);

                    if (actionCount < 360) {
                        actionCount += 20;
                    } else {
                        actionCount = 360;
                        if (actionDelay < 360) {
                            actionDelay += 20;
                        } else {
                            actionDelay = 0;
                            actionCount = 0;
                        }
                    }
                }
            int x = flashTicks;
            int y = menuX;

            for (int i = firstVisible; i < firstVisible + visibleCount; i++) {
                if (i == cursorIndex) {
                    g.setColor(0x32f54);
                    g.fillRect(x - 87 + 5, y, 82, rectHeight);

                    canvasPanel.drawFrame(40, g, x, y);
                    canvasPanel.drawFrame(41, g, x, y + rectHeight);
                }
                if (!canBuild(menuItems[i])) {
                    canvasPanel.drawFrame(30, g, x, y);

                    if (i == cursorIndex) {
                        canvasPanel.drawFrame(32, g, x, y);
                        Draw.drawText(Draw.getText(181, emptyLabel), x - 2, y + 2, 8);
                    }
                } else {
                    canvasPanel.drawFrame(GameTables.tileIds[menuItems[i]], g, x, y);
                    if (i == cursorIndex)
                        canvasPanel.drawFrame(31, g, x, y);

                    if (i == cursorIndex) switch (menuItems[i]) {
                        case 14:
                            Draw.drawText(new Label("" + goldCount, 1), x + 3, y + 1, 4);
                            break;
                        case 17:
                            Draw.drawText(new Label("" + Tile.primaryCharges, 1), x + 3, y + 1, 4);
                            break;
                        case 18:
                            Draw.drawText(new Label("" + Tile.secondaryCharges, 1), x + 3, y + 1, 4);
                            break;
                    }

                    if (i == cursorIndex) {
                        int buildCost = getCost(menuItems[cursorIndex]);
                        if (textWidth <= 79) {
                            Draw.drawText(emptyLabel, x - 2, y + 2, 8);
                            if (buildCost != 0)
                                Draw.drawText(new Label(buildCost + " $", 1), x - 2, y + rectHeight - 2, 40);
                        } else {
                            Draw.drawLines(emptyLabel, textData, 1, textData[0], x - 2, y, 8);
                            if (buildCost != 0)
                                Draw.drawText(new Label(buildCost + " $", 1), x - 2, y + rectHeight, 40);
                        }
                    }
                }
                if (i == cursorIndex)
                    canvasPanel.drawFrame(32, g, x, y);

                if (menuItems[i] == pendingX) {
                    initWipe(x, y);
                    drawWipe(g, 36, 0xff7733);
                }
                y += 34;
            }
            // Rows from the end of the visible items up to blinkState are filled with placeholder
            // frame 28.
            for (int i = firstVisible + visibleCount; i < blinkState; i++) {
                canvasPanel.drawFrame(28, g, x, y);
                y += 34;
            }
        }

    }

    private void paintActiveMenu(Graphics g, int visibleRows, int focused, boolean smooth) {
        // Nothing is drawn until a popup is set.
        if (menuView == null)
            return;
        if (background != null)
            g.drawImage(background, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
        else clearScreen(g);

        int y;

        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 160, 40, Graphics.HCENTER | Graphics.TOP);
            y = 40 + backgroundImage.getHeight();
        } else y = 63;

        Playback sub = menuView;
        Label title = null;

        if (sub.slot >= 0 && sub.context != null) {
            title = Draw.getText(sub.slot, emptyLabel);
            Draw.setFont(sub.context);
            Draw.drawText(title, 160, y, Graphics.HCENTER | Graphics.TOP);
        }

        y += 2 * Draw.lineHeight();

        Draw.setFont(backLayer);

        if (menuView.hasPrevious()) {
            iconSheet.drawFrame(3, g, 160, y);
        }

        if (!smooth) {
            y += menuView.draw(visibleRows, y, focused);
        } else {
            // draw the visible lines of the popup text clipped to its body
            Draw.setFont(menuView.target);
            int firstLine = menuView.position + 1;
            // The first line break entry holds the total line count, so lines are capped at what
            // is left after firstLine.
            int lines = Math.min(menuView.step, menuView.data[0] - menuView.position);
            Draw.setClip(g, 0, y + menuView.clipTop, 320, menuView.total - menuView.clipTop);
            Draw.drawLines(menuView.source, menuView.data, firstLine, lines, visibleRows, y - menuView.offset + menuView.clipTop, focused);
            Draw.setClip(g, 0, 0, 320, 240);
            y += menuView.total;
        }

        if (menuView.hasNext()) {
            iconSheet.drawFrame(4, g, 160, y);
        }
    }

    private static void clearScreen(Graphics g) {
        Draw.setClip(g, 0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
    }

    private void handleInput() {
        if (keyBits != 0) {
            Flags.values[86]++;
        }

        cursor.update(keyBits);

        // While busy, any key press recentres the camera on the cursor.
        if (busy && keyBits != 0) {
            centerCamera(cursor.cursorX, cursor.cursorY, true);
        }

        if (phase2 == 2) {
            int state = 0;

            if (busy) {
                state = 7;
            } else if (cursor.cursorMode == 0) {
                state = 0 + selectedIndex;
            } else if (cursor.cursorMode == 1) {
                state = 8;
            }

            // Game mode 12 uses panel animation 11 only, in place of the state-based animations.
            if (currentStage == 12) {
                panel.advance(11, 1);
            } else {
                if (cursor.cursorMode != 0) {
                    if (!panel.animationDone[state])
                        panel.advance(state, 1);
                }
                if (!panel.animationDone[2 + selectedIndex]) {
                    panel.advance(2 + selectedIndex, 1);
                }
            }
        } else if (phase2 == 1) {
            panel.advance(currentStage, 1);
        }
    }

    /**
     * Removes a unit from the list of its type. Units of type 0 stay in
     * the list and are only marked as no longer alive, which costs a life.
     */
    public static void removeUnit(UnitGroup unit) {
        short unitType = unit.side;
        int unitCount = unitCounts[unitType];
        UnitGroup[] unitArray = unitSlots[unitType];
        int unitIndex;

        // The scan stops at the first slot holding the unit or at unitCount; if the unit is
        // absent, unitIndex ends equal to unitCount and the method returns without changing
        // anything.
        for (unitIndex = 0; unitArray[unitIndex] != unit && unitIndex < unitCount; unitIndex++) ;

        if (unitIndex == unitCount) return;

        // Removal shifts every later unit down one slot so the first unitCounts entries stay
        // packed. The last old slot keeps its reference, but it falls outside the count.
        if (unitType != 0) {
            unitArray[unitIndex] = null;

            for (int j = unitIndex; j < unitCount - 1; j++) {
                unitArray[j] = unitArray[j + 1];
            }
            unitCounts[unitType]--;
        } else {
            unitArray[unitIndex].active = false;
            lives--;
        }
        // Buttons are refreshed after either kind of removal, because the set of available units
        // has changed.
        GameScreen.updateButtons();
    }

    private static void tickTimers(int delta) {
        pathProgress -= delta;

        // The timer counts down from 1000 to -1000, so the A and B frame tables swap once about
        // every 2000 units of delta. After the swap it restarts at 1000, not 0.
        if (pathProgress <= -1000) {
            int[] temp1 = frameTimesA;
            frameTimesA = frameTimesB;
            frameTimesB = temp1;

            int[] temp2 = frameIdsA;
            frameIdsA = frameIdsB;
            frameIdsB = temp2;

            pathProgress = 1000;
            ++frameCounter2;

            // The finished flag and counter 45 are only reset from the second swap on. The first
            // swap after start leaves them untouched.
            if (frameCounter2 > 1) {
                finished = false;
                Flags.values[45] = 0;
            }
        }
    }

    /**
     * Effects live in a fixed pool of 30 slots. A request made while all 30 are in use is dropped
     * without any sign. Note that x is stored in effectTicks, y in effectX and ticks in
     * effectTimer.
     */
    static void addEffect(int ticks, int x, int y, Layer sprite, int effectId) {
        if (effectCount == 30) return;

        int i = 0;
        // effectCount below 30 guarantees a free slot, so i stays below 30 here. This holds only
        // while effectCount matches the number of non-null pool entries.
        for (i = 0; i < 30 && effectPool[i] != null; i++) ;

        effectCount++;
        effectPool[i] = new Briefing(sprite);
        effectPool[i].play(effectId, 0, 1);
        effectTicks[i] = x;
        effectX[i] = y;
        effectTimer[i] = ticks;
    }

    private static void updateEffects(int delta) {
        if (effectCount <= 0) return;

        // The timer grows by delta on every update, but an effect's slot is freed only when its
        // animation reports finished, not when the timer reaches some value.
        for (int i = 0; i < 30; i++) {
            if (effectPool[i] == null) continue;

            effectPool[i].update(delta);
            effectTimer[i] += delta;

            // Freeing the slot and decrementing effectCount together keep the count equal to the
            // number of live effects, which addEffect relies on.
            if (effectPool[i].finished) {
                effectPool[i] = null;
                effectCount--;
            }
        }
    }

    /**
     * Reads the level file, resource 103. It starts with a count byte and one row-count byte per
     * level. The rows of all levels follow, 13 bytes each and in level order, so only the current
     * level's rows are read and the rest are skipped.
     */
    private static void loadLevelData()
    {
        try
        {
            ImageLoader reader = new ImageLoader(103);
            byteFlagA = reader.readByte();
            int sumA = 0;
            int sumB = 0;
            int index;
            // Adds up the row counts of the levels before the current one; sumA is how many rows
            // to skip before this level's rows.
            for(index = 0; index != currentLevel; index++)
                sumA += reader.readByte();

            // The current level's own count is read apart, so the next loop starts one index
            // further on and totals only the later levels.
            byteFlagE = reader.readByte();
            for(index++; index != byteFlagA; index++)
                sumB += reader.readByte();

            // Example: if levels 0 and 1 have 4 and 3 rows and currentLevel is 2, this skips 7 *
            // 13 = 91 bytes.
            reader.skip(sumA * 13);
            byteTable = new byte[byteFlagE][13];
            for(int row = 0; row != byteFlagE; row++)
                reader.read(byteTable[row]);

            // Skips the rows of the later levels so the reader reaches the block that follows the
            // table.
            reader.skip(sumB * 13);
            shortTableB = new short[6];
            for(int row = 0; row < 6; row++)
            {
                shortTableB[row] = ImageLoader.readShort();
                StringBuffer debug = new StringBuffer();
                debug.append("units bonus ").append(shortTableB[row]);
                debug.toString();
            }

            // Three 2-byte entries follow, and only entry byteFlagB is read. With byteFlagB = 1
            // this skips 2 bytes, reads 2, then skips 2 * (3 - 1 - 1) = 2. byteFlagB must be 0 to
            // 2, or the skip count goes negative.
            reader.skip(2 * byteFlagB);
            indexB = reader.readByte();
            indexC = reader.readByte();
            reader.skip(2 * (3 - byteFlagB - 1));
            bonusCount = reader.readByte();
            // bonusCount sizes both tables, so a stored 0 gives empty tables and no loop passes.
            shortTableC = new short[bonusCount];
            shortTableD = new short[bonusCount];
            for(int row = 0; row < bonusCount; row++)
            {
                shortTableC[row] = ImageLoader.readShort();
                shortTableD[row] = ImageLoader.readShort();
                StringBuffer debug = new StringBuffer();
                debug.append("time bonus ").append(shortTableC[row] & 0xff).append(" ").append(shortTableD[row] & 0xff);
                debug.toString();
            }

            // Publishes the current level's row count in slot 56 and clears slot 57.
            Flags.values[56] = byteFlagE;
            Flags.values[57] = 0;
            defaultSpeed = 50;
            return;
        }
        catch(IOException e)
        {
            // On a read error the exception is only printed. Tables assigned before the failure
            // keep their new values and the others keep their old ones.
            e.printStackTrace();
        }
    }

    public static void centerCamera(int targetX, int targetY, boolean snap)
    {
        // Moves the view so that its centre lands on the target point: offset = target minus view
        // centre.
        cursor.scrollX = -(cursor.viewX + cursor.viewWidth / 2) + targetX;
        cursor.scrollY = -(cursor.viewY + cursor.viewHeight / 2) + targetY;
        // Clamping runs before the snap target is stored, so the offset stays in range even when
        // the target is near an edge.
        cursor.applyScroll();
        if(snap)
        {
            cursor.targetX = targetX;
            cursor.targetY = targetY;
        }
    }

    public static void disarmMinesNear(int centerX, int centerY, int extra)
    {
        for(int group = 0; group < unitCounts[1]; group++)
        {
            Unit heroes[] = unitSlots[1][group].units;
            for(int unitIndex = 0; unitIndex < unitSlots[1][group].count; unitIndex++)
            {
                // Only units of type 23 in group slot 1 are affected. initUnitStats sets these to
                // active, and this turns them off.
                if(heroes[unitIndex].type == 23)
                {
                    int dx = heroes[unitIndex].posX - centerX;
                    int dy = heroes[unitIndex].posY - centerY;
                    // within a radius of 80
                    if(dx * dx + dy * dy <= 6400)
                        heroes[unitIndex].facing = false;
                }
            }
        }
    }

    public static void openMainMenu()
    {
        // 360 seconds is six minutes. Which of the three values is chosen depends on indexG,
        // indexZ and whether play stayed under that time.
        if(indexG == 0 && extraIndex == 0 && elapsedMillis / 1000L < 360L)
            spareIndex = 263;
        else
        if(indexG != 0 && extraIndex == 0 && elapsedMillis / 1000L < 360L)
            spareIndex = 264;
        else
            spareIndex = 265;
        menuState = 0;
        nextState = 30;
        pushScreen(34);
    }

    private void showLevelIntro()
    {
        // The text id moves in steps of two per level. Level 3, for example, uses text 126.
        int size = 120 + (currentLevel << 1);
        menuView = new Playback(-1, null, Draw.getText(size, null).append((new StringBuffer()).append("||").append(Draw.getText(145, null)).toString()), lock, 150, 125);
        // Goes to state 27 and resets the level only while more waves remain and compressed is
        // off. Otherwise it goes to state 25.
        if(hasMoreWaves() && !compressed)
        {
            nextState = 27;
            resetLevel();
        } else
        {
            nextState = 25;
        }
        menuState = 0;
        pushScreen(34);
    }

    public static void placeTile(int col, int row, Tile tile)
    {
        int count = 0;
        for(int dir = 0; dir < 4; dir++)
        {
            int r = row + Directions.offsets[dir][1];
            int c;
            // The board is 5 by 5 and stored row-major, so cell (c, r) is at index c + r * 5.
            // Neighbours off the board are skipped before the index is used.
            int index = (c = col + Directions.offsets[dir][0]) + r * 5;
            if(c < 0 || c >= 5 || r < 0 || r >= 5)
                continue;
            // A neighbour is replaced when it is empty (-2), or when it is type -3 and none of the
            // four edges of its screen diamond crosses a blocker.
            int emptyFlag = tiles[index].type == -2 ? 1 : 0;
            boolean flag1;
            if(tiles[index].type == -3)
            {
                int py = r;
                int px = c;
                int ox = mapOffsetX;
                int oy = mapOffsetY;
                // corners of the cell on screen; the cell counts as open when none of the edges is blocked
                int ax = (ox + py * 14 + px * 45) - 5;
                int ay = (oy + py * 45) - px * 14 - 5;
                int bx = ox + (py + 1) * 14 + (px + 1) * 45;
                int by = (oy + (py + 1) * 45) - (px + 1) * 14 + 10;
                int cx = ax + 45;
                int cy = ay;
                int dx = (ox + (py + 1) * 14 + px * 45) + 5;
                int dy = (oy + (py + 1) * 45) - px * 14 + 5;
                // Non-short-circuit | is used, so all four segment tests always run.
                flag1 = !(Geometry.traceLine(ax, ay, cx, cy, (byte)1, Directions.matrix, false) | Geometry.traceLine(ax, ay, dx, dy, (byte)1, Directions.matrix, false) | Geometry.traceLine(bx, by, cx, cy, (byte)1, Directions.matrix, false) | Geometry.traceLine(bx, by, dx, dy, (byte)1, Directions.matrix, false));
            } else
            {
                flag1 = false;
            }
            if(((emptyFlag != 0) | flag1))
                tiles[index] = tile;
        }

    }

    private static void resetHighlights(int col, int row)
    {
        int count = 0;
        for(int dir = 0; dir < 4; dir++)
        {
            int index = col + Directions.offsets[dir][0] + (row + Directions.offsets[dir][1]) * 5;
            // Only neighbours still marked -2 go back to Tile.blank. Every other tile is kept.
            if(col + Directions.offsets[dir][0] >= 0 && col + Directions.offsets[dir][0] < 5 && row + Directions.offsets[dir][1] >= 0 && row + Directions.offsets[dir][1] < 5 && tiles[index].type == -2)
                tiles[index] = Tile.blank;
        }

    }

    private void drawWipe(Graphics graphics, int extra, int color)
    {
        // The wipe repeats every 36 frames. At step 18 the moving point is halfway along its edge,
        // for example from x 0 to 36 it is at 18.
        int step = animFrame % 36;
        int x1 = dragStartY + ((endX - dragStartY) * step) / 36;
        int y1 = dragDeltaX + ((endY - dragDeltaX) * step) / 36;
        int dx = x1 - dragStartY;
        int dy = y1 - dragDeltaX;
        graphics.setColor(color);
        graphics.setStrokeStyle(0);
        // In the last 10 steps of a cycle the trailing point would pass the corner, so the segment
        // is drawn bent around that corner.
        if(36 - step <= 10)
        {
            int nx = dragStartY + ((endX - dragStartY) * (step + 10)) / 36;
            int ny = dragDeltaX + ((endY - dragDeltaX) * (step + 10)) / 36;
            int ox = nx - endX;
            int oy = ny - endY;
            graphics.drawLine(endX, endY, x1, y1);
            graphics.drawLine(endX, endY, endX + oy, endY - ox);
            graphics.drawLine(dragDeltaY, pointerCount, gestureState - dx, sideBY - dy);
            graphics.drawLine(dragDeltaY, pointerCount, dragDeltaY - oy, pointerCount + ox);
            graphics.drawLine(dragStartY, dragDeltaX, dragDeltaY - dy, pointerCount + dx);
            graphics.drawLine(dragStartY, dragDeltaX, dragStartY + ox, dragDeltaX + oy);
            graphics.drawLine(gestureState, sideBY, endX + dy, endY - dx);
            graphics.drawLine(gestureState, sideBY, gestureState - ox, sideBY - oy);
            return;
        }
        // This is the normal case: a 10-step segment runs along each of the four edges, with each
        // edge mirrored from the first one.
        int nx = dragStartY + ((endX - dragStartY) * (step + 10)) / 36;
        int ny = dragDeltaX + ((endY - dragDeltaX) * (step + 10)) / 36;
        int ox = nx - dragStartY;
        int oy = ny - dragDeltaX;
        graphics.drawLine(nx, ny, x1, y1);
        graphics.drawLine(gestureState - ox, sideBY - oy, gestureState - dx, sideBY - dy);
        graphics.drawLine(dragDeltaY - oy, pointerCount + ox, dragDeltaY - dy, pointerCount + dx);
        graphics.drawLine(endX + oy, endY - ox, endX + dy, endY - dx);
    }

    private void initWipe(int startX, int startY)
    {
        // Sets the four corners of a box 36 wide and 34 tall at startX, startY, then moves the
        // start corner in by one pixel.
        dragStartY = startX;
        dragDeltaX = startY;
        dragDeltaY = dragStartY + 36 - 1;
        pointerCount = dragDeltaX + 1;
        gestureState = dragStartY + 36 - 1;
        sideBY = dragDeltaX + 34 - 1;
        endX = dragStartY + 1;
        endY = dragDeltaX + 34 - 1;
        dragStartY++;
        dragDeltaX++;
    }

    public static void scrollCameraToCursor()
    {
        cursor.moveTo(cursorRow, cursorCol);
    }

    // Remembers the current screen on the back stack and switches to newState.
    public static void pushScreen(int newState)
    {
        // highScores holds the back stack of states and bonusTimer is its depth. It is created on
        // first use with room for 10 entries.
        if(highScores == null)
        {
            highScores = new int[10];
            bonusTimer = 0;
        }
        // States 6, 22 and 9 reset the stack, so Back from them has nowhere further to go.
        if(newState == 6 || newState == 22 || newState == 9)
            bonusTimer = 0;
        if(state == 21)
        {
            canContinue = true;
            needsRedraw = true;
        }
        // The state is pushed before it changes. More than 10 pushes without a reset would run
        // past the array.
        highScores[bonusTimer++] = state;
        firstRun = true;
        prevState = state;
        state = newState;
        updateLayoutFlags();
    }

    private static void popScreen()
    {
        // Must follow a pushScreen. With an empty stack the index becomes -1. previousState is not
        // updated here.
        state = highScores[--bonusTimer];
        firstRun = true;
        updateLayoutFlags();
    }

    public static void setLevel(int level)
    {
        // frameCounter keeps the value phase2 had before this change.
        frameCounter = phase2;
        phase2 = level;
        updateButtons();
        needsRedraw = true;
        firstRun = true;
    }

    public static void addTileStat(Tile tile, int amount)
    {
        // Blocked tiles add to no count, not even the total in slot 1.
        if(tile.blocked != 0)
            return;
        // Tile types 0 to 9 map to counters 15 to 24. Other types only add to the total.
        switch(tile.type)
        {
        case 0: // '\0'
            Flags.values[15] += amount;
            break;

        case 1: // '\001'
            Flags.values[16] += amount;
            break;

        case 2: // '\002'
            Flags.values[17] += amount;
            break;

        case 3: // '\003'
            Flags.values[18] += amount;
            break;

        case 4: // '\004'
            Flags.values[19] += amount;
            break;

        case 5: // '\005'
            Flags.values[20] += amount;
            break;

        case 6: // '\006'
            Flags.values[21] += amount;
            break;

        case 7: // '\007'
            Flags.values[22] += amount;
            break;

        case 8: // '\b'
            Flags.values[23] += amount;
            break;

        case 9: // '\t'
            Flags.values[24] += amount;
            break;
        }
        Flags.values[1] += amount;
    }

    public static void buildOptions(Tile tile)
    {
        int options[];
        switch(tile.type)
        {
        case 0: // '\0'
            options = new int[] {
                20, 22
            };
            break;

        case 2: // '\002'
            options = new int[] {
                10, 11, 12, 19, 
                20, 22
            };
            break;

        case 5: // '\005'
            options = new int[] {
                13, 14, 15, 16, 
                19, 20, 22
            };
            break;

        case 6: // '\006'
            options = new int[] {
                19, 20, 22, 29
            };
            (new StringBuffer()).append("option_list.length ").append(options.length).toString();
            break;

        case 7: // '\007'
            options = new int[] {
                17, 18, 19, 20, 22
            };
            break;

        case 9: // '\t'
            options = new int[] {
                19, 20, 22
            };
            break;

        case 8: // '\b'
            // Each unlock flag must be 0 or 1, because the sum sizes the array. With all three
            // unlocked the list is 24, 25, 23, 19, 20, 22.
            int total = Tile.option25Unlocked + Tile.option23Unlocked + Tile.option24Unlocked;
            int unused = 0;
            options = new int[total + 3];
            int n = 0;
            if(Tile.option24Unlocked == 1)
            {
                n++;
                options[0] = 24;
            }
            if(Tile.option25Unlocked == 1)
                options[n++] = 25;
            if(Tile.option23Unlocked == 1)
                options[n++] = 23;
            // 19, 20 and 22 always come last, and in this order.
            options[n++] = 19;
            options[n++] = 20;
            options[n] = 22;
            break;

        default:
            // Other tile types share the pickupIds array itself, not a copy, so changing
            // tile.commands changes it for every such tile.
            options = GameTables.pickupIds;
            break;
        }
        tile.commands = options;

    }

    public static void initUnitStats(Unit unit)
    {
        // Health starts equal to maxHealth. Types without a range line keep whatever range the
        // unit already had. An unknown type leaves the unit unchanged.
        switch(unit.type)
        {
        case 10: // '\n'
            unit.speed = 100;
            unit.maxHealth = 100;
            unit.health = 100;
            unit.config = buttonSprites[0];
            unit.range = 60;
            unit.damage = 10;
            unit.reach = 1;
            unit.accuracy = 60;
            break;

        case 11: // '\013'
            unit.speed = 100;
            unit.maxHealth = 75;
            unit.health = 75;
            unit.config = buttonSprites[0];
            unit.range = 60;
            unit.damage = 15;
            unit.reach = 6;
            unit.accuracy = 70;
            break;

        case 12: // '\f'
            unit.speed = 100;
            unit.maxHealth = 125;
            unit.health = 125;
            unit.config = buttonSprites[2];
            unit.range = 60;
            unit.damage = 10;
            unit.reach = 6;
            unit.accuracy = 60;
            break;

        case 13: // '\r'
            unit.speed = 71;
            unit.maxHealth = 300;
            unit.health = 300;
            unit.config = buttonSprites[3];
            unit.damage = 12;
            unit.reach = 8;
            unit.accuracy = 75;
            break;

        case 15: // '\017'
            unit.speed = 71;
            unit.maxHealth = 500;
            unit.health = 500;
            unit.config = buttonSprites[4];
            unit.altConfig = buttonSprites[5];
            unit.damage = 15;
            unit.reach = 10;
            unit.accuracy = 60;
            break;

        case 20: // '\024'
            unit.speed = 100;
            unit.maxHealth = 100;
            unit.health = 100;
            unit.config = buttonSprites[10];
            unit.range = 60;
            unit.damage = 10;
            unit.reach = 0;
            unit.accuracy = 60;
            break;

        case 21: // '\025'
            unit.range = 60;
            unit.speed = 100;
            unit.maxHealth = 75;
            unit.health = 75;
            unit.config = buttonSprites[11];
            unit.damage = 15;
            unit.reach = 5;
            unit.accuracy = 70;
            break;

        case 22: // '\026'
            unit.speed = 100;
            unit.maxHealth = 100;
            unit.health = 100;
            unit.config = buttonSprites[12];
            unit.range = 60;
            unit.damage = 15;
            unit.reach = 0;
            unit.accuracy = 80;
            break;

        case 24: // '\030'
            unit.speed = 71;
            unit.maxHealth = 500;
            unit.health = 500;
            unit.config = buttonSprites[4];
            unit.altConfig = buttonSprites[5];
            unit.damage = 16;
            unit.reach = 10;
            unit.accuracy = 60;
            unit.upgradeLevel = 1;
            unit.level = 1;
            break;

        case 16: // '\020'
            unit.speed = 125;
            unit.maxHealth = 700;
            unit.health = 700;
            unit.config = buttonSprites[6];
            unit.altConfig = buttonSprites[7];
            unit.damage = 20;
            unit.reach = 12;
            unit.accuracy = 50;
            break;

        case 23: // '\027'
            unit.range = 100;
            unit.speed = 125;
            unit.maxHealth = 300;
            unit.health = 300;
            unit.config = buttonSprites[13];
            unit.damage = 21;
            unit.reach = 12;
            unit.accuracy = 60;
            unit.facing = true;
            break;

        case 25: // '\031'
            unit.speed = 71;
            unit.maxHealth = 200;
            unit.health = 200;
            unit.config = buttonSprites[15];
            unit.damage = 13;
            unit.reach = 8;
            unit.accuracy = 75;
            break;
        }
    }

    // Appends the entity and moves it down so the queue stays sorted by depth; empty slots move behind it.
    public static void addDrawable(DrawEntity entity)
    {
        // The queue holds 100 entries. Slots set to null by removeDrawable still count toward
        // drawCount, so they use up room.
        actions[drawCount++] = entity;
        int i = drawCount - 1;
        // Insertion sort step: a null slot in front is treated as deeper, so the new entity moves
        // ahead of it. Equal depths keep their insertion order.
        while(i > 0 && (actions[i - 1] == null || actions[i].posY < actions[i - 1].posY))
        {
            DrawEntity temp = actions[i];
            actions[i] = actions[i - 1];
            actions[i - 1] = temp;
            i--;
        }
    }

    public static void removeDrawable(DrawEntity entity)
    {
        for(int i = 0; i < drawCount; i++)
            if(actions[i] == entity)
            {
                // The slot is set to null rather than closed up, and drawCount is left as it is.
                // drawablesDirty records that holes are present.
                actions[i] = null;
                break;
            }

        drawablesDirty = true;
    }

    static Image getBackImage(GameScreen screen)
    {
        return screen.background;
    }

    static void paintScreen(Graphics graphics)
    {
        clearScreen(graphics);
    }
}
