package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScreen implements GameData {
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
    private static SpriteSheet currentSprite;

    private static Image backgroundImage2;
    private static SpriteSheet hud;

    public static int currentStage;

    private SpriteSheet panel;
    private SpriteSheet iconSheet;
    private SpriteSheet cursorSprite;

    /**
     * Only the outer dimension is allocated here. Each of the three rows stays null until it is
     * assigned elsewhere, so it must not be read before then.
     */
    public static Unit[][] unitSlots = new Unit[3][];

    public static int selectedIndex = 0;

    public static int lives = 0;
    public static int availableMask = 1;
    public static int difficulty = 1;
    public static int disabledMask = 0;
    public static int lockedMask = 0;

    private int count;
    public static Label emptyLabel = new Label("", 1);
    private static SpriteSheet[] buttonSprites;
    private SpriteSheet currentLayer;

    private SpriteSheet actionSpriteA;
    private SpriteSheet actionSpriteB;
    public static SpriteSheet dialogSprite;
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
    static Cursor cursor;
    static Cursor altCursor;

    static Cursor spareCursor;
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
    public static Menu menuView;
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
    private static Page currentMenu;
    private Page mainMenu;
    private Page loadingScreen;
    private Page cardLayout;
    private Page helpMenu;
    private Page gameScreen;
    private Page menuLayout;

    private Page levelScreen;

    private Page backMenu;
    private Page confirmMenu;
    private Page spareMenu;
    private Page aboutScreen;
    private Page levelMenu;
    private Page endMenu;
    private Page exitMenu;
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
    private static SpriteSheet mapRenderer;
    public static Animation animator;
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
    public static Token[] tiles;
    public static int cursorCol = 0;
    public static int cursorRow = 0;


    public static int mapOffsetX;

    public static int mapOffsetY;
    public static SpriteSheet canvasPanel;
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
    private Animation[] buttonArray = new Animation[6];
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
    private static Animation[] effectPool = new Animation[30];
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
    private static int spareIndex;
    static Unit selectedUnit;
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

    static Menu[] menuStack = new Menu[7];

    static int[] hudItemIds = new int[7];
    /**
     * The capacity is fixed at 100. Adding past index 99 would throw rather than grow the array.
     */
    public static Action[] actions = new Action[100];

    private static void loadSpriteSet1() {
        for (int i = 0; i < levelData.length; i++) {
            // Entry i is loaded from resource 90 + i, covering resources 90 through 102 for the 13
            // entries.
            levelData[i] = ImageLoader.loadBytes(90 + i);
        }
    }

    private static void loadSpriteSet2() {
        for (int i = 0; i < spriteFrames2.length; i++) {
            // Entry i is loaded from resource 70 + i, covering resources 70 through 87 for the 18
            // entries.
            spriteFrames2[i] = ImageLoader.loadBytes(70 + i);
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
}
