/*
 * Runs the screens of a base-building and battle game on a 320x240 display. update(timeMillis)
 * advances the current state once per frame, paint(Graphics) draws it, and handleInput and
 * handleKeys turn key codes into actions. pushScreen and popScreen move between states on a small
 * back stack. Play itself is state 21, where levelPhase selects base building, live battle,
 * popups, the intel view, letterboxed sequences or dialogs. Most data is static and shared by
 * every method: the 5x5 tile grid, the unit groups of each side, gold and the script flags in
 * Flags.values. Loading runs one numbered step per frame in states 35 and 9, and games and
 * settings are stored in GameState records 1 to 3.
 */
package unnamed;
import com.ea.sdk.SDKMIDlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements GameTables {
    /**
     * Resource ids of the start-up banners that state 2 shows one after another, each for 3000 ms,
     * before the settings are read. With a single entry, exactly one banner is shown.
     */
    private int[] imageIds = new int[]{0};

    /**
     * The value -1 serves as the starting value before an interruption has stored the playing track.
     */
    private static int interruptedTrack = -1;
    /**
     * Step counter for states that do their work over several frames (5, 9, 34 and 35). Each of
     * them adds one per frame, so every caller sets it to 0 before pushing such a state.
     */
    private static int stateStep = 0;
    /**
     * Current screen id. update, paint and handleInput all switch on it. The starting value 1
     * makes the first update run the one-time storage and font setup.
     */
    private static int state = 1;
    /**
     * Screen that loading screen 34 switches to once its idle frames are over: 9 to load a level,
     * 27 or 25 for the chapter title or level intro, 30 for the results.
     */
    private static int nextState = 1;
    /**
     * State that was current before the last pushScreen; popScreen leaves it unchanged. In state 3
     * the back key works only when this is 19, and a story popup ends differently when it is 6.
     */
    private static int prevState = 1;
    /**
     * The value -1 serves as the starting value before any popup has been shown.
     */
    private static int popupType = -1;
    /**
     * Sub-mode of base building (levelPhase 1): 0 plain map, 1 command menu, 2 unit group, 3 a map
     * mode in which paintBoard outlines every grid cell. updateButtons picks the soft-key labels
     * from it.
     */
    public static int baseMode = 0;
    /**
     * Mode to return to when the command menu closes. When it is 2, the menu was opened from a
     * unit group, so executeCommand treats the choice as a change to that group and skips the gold
     * check.
     */
    private static int prevBaseMode = 0;

    /**
     * Sub-phase of play screen 21: 1 base building, 2 live battle, 3 story popup, 4 confirm popup,
     * 5 intel view, 6 letterboxed sequence, 7 dialog. Change it through setPhase so that
     * prevLevelPhase and the soft keys follow.
     */
    static int levelPhase = 1;
    /**
     * Phase that setPhase replaced. Popups and dialogs return to it when they close.
     */
    static int prevLevelPhase = 1;
    /**
     * Seeded from the clock when the class loads. It drives blast scatter, crater spawns and the
     * sparks on the results screen.
     */
    static Random random = new Random(System.currentTimeMillis());
    private Image background;
    private Image logoImage;
    /**
     * Page artwork: frame 0 is the intro page, frame 1 the results background and frame 2 the
     * bottom text bar. paint draws it in states 25 and 30.
     */
    private static Layer pageLayer;

    /**
     * Chapter picture for the intro page. State 34 loads it from resource 20 plus the chapter
     * index, and only while it is null.
     */
    private static Image introImage;
    private static Layer portraitSprite;

    /**
     * Animation index of the base-building cursor; resetLevel sets it to 6. In battle, the value
     * 12 replaces the usual cursor animations with animation 11.
     */
    public static int cursorAnim;

    private Layer cursorLayer;
    private Layer iconSheet;
    private Layer loadingSprite;

    /**
     * Unit groups per side. Row 0 holds the player's two groups, and rows 1 and 2 get 14 slots
     * each in resetLevel. Row 1 is the side that blasts, attacks and the red minimap dots use.
     * unitCounts gives how many leading slots of each row are in use.
     */
    public static UnitGroup[][] unitSlots = new UnitGroup[3][];

    /**
     * Index of the player's selected group in unitSlots[0]. That row has two slots, so it is 0 or
     * 1.
     */
    public static int selectedIndex = 0;

    /**
     * Number of live player groups. placeUnits and loadGame raise it by one per group and
     * removeGroup lowers it. With more than one, the battle's left soft key for cycling groups is
     * shown.
     */
    public static int groupCount = 0;
    /**
     * Bit n is set when the buildings command n needs are present; isItemEnabled compares it with
     * requiredBuildings[n]. Starting the battle also needs every bit of requiredMask here.
     */
    public static int availableMask = 1;
    /**
     * Bit n marks command n as introduced. For an item whose bit is clear, executeCommand shows
     * message 10003 or 10004 instead of acting. useUnit sets the bit when a unit item is used.
     */
    public static int describedMask = 1;
    /**
     * Bit n turns command n off in isItemEnabled, unless its lockedMask bit, the hint or item id 1
     * has already enabled it.
     */
    public static int disabledMask = 0;
    /**
     * Bit n turns command n on in isItemEnabled, before any other check.
     */
    public static int lockedMask = 0;

    /**
     * Number of languages, read from resource 88. buildMenus adds one language item per language.
     */
    private int languageCount;
    /**
     * Shared Label that Draw.getText fills and returns. paintBoard and paintItemList store the
     * result back here, so its text changes as drawing goes on and no caller should keep it.
     */
    public static Label emptyLabel = new Label("", 1);
    /**
     * Unit sprite sheets that loading steps 3 to 14 fill. initUnitStats picks a sheet from here by
     * unit type.
     */
    private static Layer[] unitSprites;
    /**
     * Animation sheet for ability 27. Animation 1 plays once from the start of the attack, and
     * updateAttack then switches to animation 0.
     */
    private Layer action27Sprite;

    private Layer action17Sprite;
    private Layer action18Sprite;
    /**
     * Shared explosion layer. Blasts add effects with it, and loading step 26 hands the same
     * object to Projectiles.
     */
    public static Layer explosionSprite;
    private static Image explosionImage;
    /**
     * True while the ability bar is open in battle. Left and right then move through menuItems
     * instead of the map cursor, and select picks an ability.
     */
    static boolean abilityMenuOpen = false;
    /**
     * True after an ability has been chosen and before it is placed. The next select fires the
     * ability at the map pointer, and paintBoard draws red brackets around the pointer meanwhile.
     */
    private boolean targetingMode = false;
    /**
     * Custom game mode. Saves go to record 3 instead of 2, level data comes from resource 103
     * through loadLevelData, and chapter title screens are skipped.
     */
    static boolean customMode = false;
    /**
     * Set from menu item 49, where value 1 means false. It only selects the on/off label drawn for
     * that item.
     */
    private static boolean isMuted = false;
    /**
     * Record store: record 1 holds the settings, record 2 the normal game and record 3 the custom
     * game.
     */
    private static GameState storage;
    /**
     * Sound level from the menus. With the value ranges used here it is 0 or 1, and Sound is
     * enabled only when it is above 0.
     */
    private static int volume;
    public static boolean vibrationEnabled = true;
    /**
     * Request to redraw the HUD. paintHud draws the top bar, the gold and the power bars only
     * while this is set, and then clears it.
     */
    public static boolean needsRedraw = true;
    /**
     * Request to draw the soft-key labels. paint draws them while this is set, and clears it only
     * in state 21.
     */
    private static boolean softKeysDirty = true;
    /**
     * Map view used for play. Loading step 11 makes it the same object as levelView; its cursorX
     * and cursorY hold the battle pointer.
     */
    static MapView cursor;
    static MapView levelView;

    /**
     * Second map view, shown in the right part of the intel panel in levelPhase 5. Its tileset is
     * 5 on level 11 and 4 otherwise.
     */
    static MapView intelView;
    /**
     * Whether select in unit-group mode (baseMode 2) recruits a unit of chosenUnitType. resetLevel
     * clears it.
     */
    static boolean canRecruit = false;
    /**
     * Forces a full repaint. pushScreen, popScreen and setPhase set it, and drawMenu clears it.
     * Help pages, intro pages and popups repaint only while it is set.
     */
    private static boolean screenDirty = true;
    /**
     * Number of states on screenStack. pushScreen with 6, 22 or 9 empties it before pushing.
     */
    private static int stackDepth;
    private static int[] screenStack;
    /**
     * Set when a confirm popup of type 0 starts the battle. Move orders, the ability bar and group
     * cycling all wait for it.
     */
    private static boolean battleStarted = false;

    /**
     * Direction and action bits held during battle. handleInput sets them, handleKeys removes
     * them, and updateCursor passes them to the map view each frame.
     */
    private int keyBits;

    /**
     * More-games screen (state 18). handleInput turns keys into its flag bits, and update runs its
     * small state machine.
     */
    private final ProductAdScreen moreGamesScreen = new GameInputListener(this);
    /**
     * Consecutive presses of key 32 in battle. Together with timestamp it detects a second press
     * within 1000 ms.
     */
    private int clickCount;
    private long timestamp;

    // Key sequences; each row is matched one key at a time, in order.
    private static int[][] keyPatterns = new int[][]{{16384, 256, 16384, 65536},
            {1024, 256, 1024, 65536},
            {65536, 1024, 65536, 256},
            {256, 1024, 256, 16384}};
    // Per-sequence progress (how many keys matched so far)
    private static byte[] patternProgress = new byte[keyPatterns.length];
    // Loaded from resources 90–102 by loadLevelScripts.
    private static byte[][] levelScripts = new byte[13][];
    /**
     * This is filled by loadMapBlocks, and its length fixes which resource range is read.
     */
    static byte[][] mapBlocks = new byte[18][];

    private static boolean paused = false;
    public static Playback textView;
    private int layoutWidth;
    private int pageHeight;
    private int helpPage;
    static Object textFont;
    private static Object hudFont;

    static Object titleFont;
    private static byte[] textFontData;
    private static byte[] hudFontData;
    private static byte[] titleFontData;
    private static byte[][] textFontLangData;
    private static byte[][] hudFontLangData;
    private static byte[][] titleFontLangData;
    private static int logoHeight = 0;
    private static Menu currentMenu;
    private Menu soundMenu;
    private Menu languageMenu;
    private Menu titleMenu;
    private Menu chapterMenu;
    private Menu helpTopicMenu;
    private Menu optionsMenu;

    private Menu pauseMenu;

    private Menu restartMenu;
    private Menu confirmMenu;
    private Menu quitLevelMenu;
    private Menu quitMenu;
    private Menu customMenu;
    private Menu customSetupMenu;
    private Menu eraseMenu;
    private static int markerHomeX;
    private static int markerHomeY;
    private static int markerDestX;
    private static int markerDestY;
    private static int markerX;
    private static int markerY;
    private static int markerFrame;

    static int currentLevel = 0;
    static int savedLevel = 0;
    private static boolean gameCompleted = false;

    /**
     * The value -1 serves as the starting value before a language has been saved.
     */
    private static int savedLanguage = -1;
    /**
     * Six (low, high) pairs from computeStats, where pair n belongs to enemy unit type 20 + n. The
     * intel panel shows a button and a range for each pair whose high is not 0.
     */
    private int[] enemyRanges;
    /**
     * Pair of enemyRanges shown in the intel panel, 0 to 5.
     */
    private int intelIndex = 0;
    /**
     * Frames since the last Draw.collectGarbage call; update makes the call after 150 frames.
     */
    private int frameCount = 0;
    /**
     * Spark on the results screen: position, a radius that grows from 1 to 14, and a pause of 10
     * frames before the next spark.
     */
    private int sparkX = 0;
    private int sparkY = 0;
    private int sparkRadius = 0;
    private int sparkPause = 0;
    /**
     * Time of the previous update. States 17, 31 and 21 measure their frame delta from it.
     */
    private long lastTime;
    private static Layer hudLayer;
    public static Briefing animator;
    /**
     * Height of the black bars in levelPhase 6 and 7, in units of 6 pixels. letterboxStep is added
     * to it each frame.
     */
    static int letterboxSize;
    static int letterboxStep;
    /**
     * Set when the letterboxed sequence should end. The bars then grow to 22 and shrink again, and
     * below 0 play returns to the battle.
     */
    static boolean cutsceneOver = false;
    /**
     * Power used up by ability 27, 10 per use. It counts against Tile.powerSupply in the ability
     * checks and in the HUD bars, and falls by one per second once flag 16 is set.
     */
    static int spentPower = 0;
    /**
     * Milliseconds collected toward the next one-point drop of spentPower.
     */
    private static int powerRegenTimer = 0;


    /**
     * Animation of action27Sprite to play: 1 from the start of an attack, then 0 once animation 1
     * has finished.
     */
    private int actionAnimation = 1;
    /**
     * Milliseconds left before the next blast of ability 17.
     */
    private int blastDelay = 0;

    /**
     * Blasts fired since this object was created. Every third one also leaves a crater object on
     * the map.
     */
    private int blastTotal = 0;
    /**
     * Income upgrades bought (item 14). Each adds 250 to getIncome, and the count is saved with
     * the game.
     */
    public static int incomeUpgrades = 0;

    /**
     * Unit type picked through useUnit. Recruiting in baseMode 2 and popup 1 create units of this
     * type.
     */
    private static int chosenUnitType;
    /**
     * Player funds. resetLevel sets 0 and loadGame restores the saved value. Costs are subtracted
     * without a lower bound, so a negative cost from getCost raises it.
     */
    public static int gold = 10000;

    /**
     * Items of the open command menu or ability bar. It points at shared arrays such as
     * GameTables.abilityIds, buildMenuItems or a tile's commands, so no array may be changed
     * through it.
     */
    public static int[] menuItems = new int[]{1, 2, 3, 4};
    /**
     * Length of menuItems, set together with it. nextMenuItem and prevMenuItem wrap around by it.
     */
    private static int menuLength = 0;
    /**
     * First menu index shown. With visibleCount it forms the scrolling window of the vertical
     * command menu.
     */
    private static int firstVisible = 0;

    /**
     * Selected index in menuItems.
     */
    public static int cursorIndex = 0;

    /**
     * Layout of the vertical command menu: visibleCount rows of 34 pixels from firstVisible,
     * menuRows slots in all, placed at menuLeft and menuTop with a height of menuHeight.
     */
    private static int visibleCount = 0;
    private static int menuRows = 0;
    private static int menuLeft = 0;
    private static int menuTop = 0;

    private static int menuHeight = 0;
    /**
     * The 5x5 base grid, with cell index row * 5 + column. Negative types are shared marker tiles:
     * -3 Tile.blank, -2 Tile.selectionMarker and -1 Tile.hidden, a free slot that offers the build
     * list. Types 0 and up are buildings.
     */
    public static Tile[] tiles;
    /**
     * Grid cell under the base cursor; each coordinate is 0 to 4.
     */
    public static int cursorCol = 0;
    public static int cursorRow = 0;


    /**
     * Map position of the grid's origin. Cell (row, col) lies at this offset plus (row * 14 + col
     * * 45, row * 45 - col * 14).
     */
    public static int mapOffsetX;

    public static int mapOffsetY;
    /**
     * Panel sheet for popups, menus and item icons. Frames are fetched by id, for example 30 for a
     * disabled item and 31 and 32 for the selection marks.
     */
    public static Layer canvasPanel;
    /**
     * True while an ability effect runs. startAction will not start another until it ends.
     */
    private boolean actionActive = false;
    /**
     * Number of the current blast of a running strike; -1 before the first.
     */
    private int blastIndex = -1;
    /**
     * Milliseconds left of ability 27; startAction sets 5000.
     */
    private int actionTimer = 0;
    /**
     * Ability id of the running effect: 17, 18 or 27.
     */
    private int actionType = 0;
    /**
     * Target point of the running effect.
     */
    private int actionX = 0;
    private int actionY = 0;
    /**
     * Start and end angle, in degrees, of the range arc drawn for menu item 3. Both grow by 20 per
     * frame.
     */
    private int rangeArcStart = 0;
    private int rangeArcEnd = 0;

    /**
     * Popup geometry in screen pixels: panelRect is the whole panel, frameRect its inner frame and
     * textRect the area for text. showPopup and setupLayout fill them.
     */
    static Rect panelRect = new Rect();
    static Rect textRect = new Rect();
    static Rect frameRect = new Rect();
    /**
     * Range of enemyRanges pair intelIndex, shown as "low-high", or as one number when both are
     * equal.
     */
    private int attackLow;
    private int attackHigh;
    /**
     * Unit animations shown on the intel map, one per enemyRanges pair.
     */
    private Briefing[] buttonArray = new Briefing[6];
    /**
     * Frame counter raised by 4 per play frame. drawWipe uses it modulo 36.
     */
    private int animFrame = 0;
    /**
     * Corners of the 36x34 item slot that drawWipe highlights; initWipe sets them.
     */
    private int wipeTopLeftX = 0;
    private int wipeTopLeftY = 0;
    private int wipeTopRightX = 0;

    private int wipeTopRightY = 0;
    private int wipeBottomRightX = 0;
    private int wipeBottomRightY = 0;
    private int wipeBottomLeftX = 0;
    private int wipeBottomLeftY = 0;
    /**
     * Banner shown in state 2; null once the banners are done.
     */
    private static Image bannerImage = null;
    /**
     * Index into imageIds of the banner on screen. It starts at -1, so the first advance shows
     * entry 0.
     */
    private static int bannerIndex = -1;
    private static long bannerTimeMillis = 0L;
    /**
     * Text ids of the two soft-key labels; -1 hides a label.
     */
    private static int rightKeyTextId;
    private static int leftKeyTextId;
    /**
     * Used slots of each unitSlots row.
     */
    static int[] unitCounts = new int[3];
    /**
     * Text flying across the battle view. tickTimers drives it and paintBoard draws it word by
     * word.
     */
    static boolean textFlying = false;
    /**
     * Start and end position of each flying word. tickTimers swaps the two sets after each leg.
     */
    static int[] flyFromX;
    static int[] flyFromY;
    static int[] flyToX;
    static int[] flyToY;
    /**
     * Number of flying words. flyWordOffsets holds their character offsets in the text.
     */
    static int flyWordCount = 0;
    /**
     * Milliseconds of the current leg, counted from 1000 down to -1000.
     */
    static int flyProgress = 0;
    static short[] flyWordOffsets;
    static int flySwapCount = 0;
    static int flyTextId;
    /**
     * The pool has a fixed size of 30, the same length as effectPosX, effectPosY and effectTimer.
     */
    private static Briefing[] effectPool = new Briefing[30];
    private static int[] effectPosX = new int[30];
    private static int[] effectPosY = new int[30];
    private static int[] effectTimer = new int[30];
    private static int effectCount = 0;
    /**
     * Custom-level data read by loadLevelData from resource 103: six unit bonuses, the time bonus
     * limits and rewards, and the wave rows of 13 bytes each.
     */
    static short[] unitBonus;
    static short[] timeBonusLimits;
    static short[] timeBonusGold;
    static byte[][] waveRows;
    /**
     * Level count stored in resource 103.
     */
    private static byte customLevelCount = 0;
    /**
     * Chosen funds setting, 0 to 2. It picks which of the three (startGold, baseReward) entries
     * loadLevelData reads.
     */
    static byte customFunds = 0;
    /**
     * Chosen custom map. Loading step 11 uses it as the tileset.
     */
    private static byte customMap = 0;
    static byte timeBonusCount;
    /**
     * Time at which the custom level started.
     */
    static long startTime = 0L;
    /**
     * Level saved for the custom mode, stored in settings byte 2.
     */
    static int customLevel = 0;
    private static byte waveCount = 0;
    static int startGold = 0;
    static int baseReward = 0;
    static int defaultSpeed = 50;
    /**
     * Results counters shown in state 30: enemies destroyed, hits, units lost, buildings lost, and
     * gold earned and spent.
     */
    static int enemiesDestroyed;
    static int hitCount;
    static int unitsLost;
    private static int buildingsLost;
    static int goldEarned;
    static int goldSpent;
    /** gold at the end of the level's last frame, from which goldEarned and goldSpent count on. */
    private static int lastGold;
    private static int rankTextId;
    /**
     * Group the camera follows in levelPhase 6; null leaves the camera where it is.
     */
    static UnitGroup followedGroup;
    /**
     * Command id that a tutorial hint points at, -1 for none. isItemEnabled always allows it, and
     * the menus draw drawWipe around it. hintReasonId is the message shown when another item is
     * picked.
     */
    static short hintItem;
    static short hintReasonId;
    /**
     * Play time of the level in milliseconds. The results screen shows it, and the best ranks need
     * less than 360 seconds.
     */
    private static long elapsedMillis;
    /**
     * Countdown: while clockRunning is set, clockElapsed grows until it passes clockLimit, and
     * then flag 81 is set.
     */
    public static boolean clockRunning = false;
    public static long clockElapsed;
    public static long clockLimit;
    /**
     * Bits that availableMask must all contain before the battle can start; errorMessageId is
     * shown otherwise.
     */
    public static int requiredMask;
    public static short errorMessageId;
    /**
     * Tile type the hint asks the player to pick, -1 for any. hintTileErrorId is shown when
     * another cell is picked.
     */
    public static short hintTileType;
    public static short hintTileErrorId;
    /**
     * Dialogs of levelPhase 7: dialogCount used entries of dialogs and dialogPortraits, and
     * dialogIndex the one showing.
     */
    static int dialogCount;
    static int dialogIndex;
    /**
     * Used entries of drawQueue. removeDrawable nulls an entry, and updateFrame packs the queue on
     * the next frame.
     */
    public static int drawCount = 0;
    private static boolean drawablesDirty = false;

    /**
     * Dialog texts and the portrait frame for each, -1 for no portrait; room for 7.
     */
    static Playback[] dialogs = new Playback[7];

    static int[] dialogPortraits = new int[7];
    /**
     * Drawables sorted by depth, at most 100; an entry with a lower posY is drawn first.
     */
    public static DrawEntity[] drawQueue = new DrawEntity[100];

    /**
     * Reads the level scripts from resources 90 to 102, one per slot. Loading step 30 calls it.
     */
    private static void loadLevelScripts() {
        for (int i = 0; i < levelScripts.length; i++) {
            levelScripts[i] = ImageLoader.loadData(90 + i);
        }
    }

    /**
     * Reads map blocks from resources 70 to 87. Loading step 30 calls it.
     */
    private static void loadMapBlocks() {
        for (int i = 0; i < mapBlocks.length; i++) {
            mapBlocks[i] = ImageLoader.loadData(70 + i);
        }
    }

    // Advances each key sequence; a completed sequence triggers its action.
    public final void handleKeys(int keys) {
        // A matching key moves pattern i on by one step. Any other key sets its progress back to
        // 0, and that key is not tried again as a first step. For example, 65536, 1024, 65536, 256
        // completes pattern 2 and adds 10000 gold during play.
        for (int i = 0; i < keyPatterns.length; i++) {
            if ((keyPatterns[i][patternProgress[i]] & keys) != 0) {
                patternProgress[i]++;
                if (patternProgress[i] == keyPatterns[i].length) {
                    switch (i) {
                        case 0:
                            // Pattern 0 shows message 10005 in base building or in battle.
                            if (state == 21 && (levelPhase == 1 || levelPhase == 2)) {
                                MessageBox.show(new short[]{10005});
                            }
                            break;
                        case 1:
                            // Pattern 1 works only in battle. At the start of a chapter it clears
                            // the grid and the groups, then writes that empty state to record 2.
                            if (state == 21 && levelPhase == 2) {
                                MessageBox.dismiss();
                                // This runs only while customMode is false and isChapterStart()
                                // reports true. Towers are reset before units, and both resets
                                // happen before the save.
                                if (!customMode && isChapterStart()) {
                                    GameScreen.resetTowers();
                                    GameScreen.resetUnits();
                                    // On this path customMode is false, so the argument always
                                    // evaluates to 2.
                                    saveGame(customMode ? 3 : 2);
                                }
                            }
                            break;
                        case 2:
                            if (state == 21) {
                                gold += 10000;
                            }
                            break;
                        case 3:
                            // Pattern 3 clears disabledMask in any state.
                            disabledMask = 0;
                            break;
                        default:
                            break;
                    }

                    // Progress goes back to 0 after a full match, so the same pattern can be
                    // entered again.
                    patternProgress[i] = 0;
                }
            } else {
                patternProgress[i] = 0;
            }
        }

        // These are the same bits handleInput adds to keyBits in battle, so here they stop
        // counting as held.
        if ((keys & 0x1ff0f) != 0) {
            keyBits &= ~keys;
        }

        // In battle, any key other than 32 resets clickCount, so a double press of 32 counts only
        // when no other key comes between.
        switch (state) {
            case 21:
                switch (levelPhase) {
                    case 2:
                        if (keys != 32) {
                            clickCount = 0;
                        }
                        break;
                    default:
                        break;
                }
            default:
        }
    }

    public final void handleInput(int keys, long now) {
        // Key masks pair two codes per action: 0x201 and 0x8002 step back and forward (up and
        // down), 0x804 and 0x2008 left and right, 0x1010 select, and 0x1030 select or code 32.
        // Code 64 goes back.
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
                // Every menu state shares this block. currentMenu is null on the first frame after
                // a push, so keys are ignored until update has assigned the state's menu.
                if (currentMenu != null) {
                    if ((keys & 0x201) != 0) {
                        currentMenu.moveBack();
                    } else if ((keys & 0x8002) != 0) {
                        currentMenu.moveForward();
                    } else if ((keys & 0x804) != 0) {
                        Menu menu;
                        // Items with flag 2 hold a value that the left key lowers. Other items
                        // keep their value, and only the switch below runs.
                        if (((menu = currentMenu).flags[menu.cursor] & 2) != 0) {
                            // packed as lowest << 16 | highest << 8 | current; decrease and wrap around
                            int current = menu.itemValues[menu.cursor] & 0xff;
                            int lowest = menu.itemValues[menu.cursor] >> 16 & 0xff;
                            int highest = menu.itemValues[menu.cursor] >> 8 & 0xff;
                            // With lowest 0 and highest 1, a current value of 1 becomes 0 and 0
                            // wraps to 1, so a two-value item flips on each press.
                            if (current > lowest) {
                                current--;
                            } else {
                                current = highest;
                            }
                            menu.itemValues[menu.cursor] = (lowest & 0xff) << 16 | (highest & 0xff) << 8 | current & 0xff;
                        }
                        // leftValue is the low byte after the change, the same value the right key
                        // reads after increaseValue.
                        int leftValue = currentMenu.itemValues[currentMenu.cursor] & 0xff;
                        switch (currentMenu.ids[currentMenu.cursor]) {
                            // Item 34 sets volume. Sound is switched on or off and the track that
                            // fits the screen restarts: 105 in the pause menu during base
                            // building, 106 in other pauses, and 104 elsewhere.
                            case 34:
                                volume = leftValue;
                                Sound.setEnabled(leftValue > 0);
                                Sound.reset();
                                if (state == 22) {
                                    if (levelPhase == 1) {
                                        Sound.play(105);
                                    } else {
                                        Sound.play(106);
                                    }
                                } else {
                                    Sound.play(104);
                                }
                                Sound.setVolume(volume);
                                break;
                            case 42:
                                customFunds = (byte) leftValue;
                                break;
                            case 47:
                                // Value 0 means vibration on, so turning it on gives a 100 ms buzz
                                // as feedback.
                                vibrationEnabled = leftValue != 1;
                                if (vibrationEnabled) {
                                    Sound.vibrate(100);
                                }
                                break;
                            case 48:
                                customMap = (byte) leftValue;
                                break;
                            case 49:
                                isMuted = leftValue != 1;
                                break;
                            default:
                                break;
                        }
                    } else if ((keys & 0x2008) != 0) {
                        currentMenu.increaseValue();
                        int rightValue = currentMenu.itemValues[currentMenu.cursor] & 0xff;
                        switch (currentMenu.ids[currentMenu.cursor]) {
                            case 34:
                                volume = rightValue;
                                Sound.setEnabled(rightValue > 0);
                                // Unlike the left key, the right key restarts the track only when
                                // the new volume is above 0.
                                if (volume > 0) {
                                    Sound.reset();
                                    if (state == 22) {
                                        if (levelPhase == 1) {
                                            Sound.play(105);
                                        } else {
                                            Sound.play(106);
                                        }
                                    } else {
                                        Sound.play(104);
                                    }
                                    Sound.setVolume(volume);
                                }
                                break;
                            case 42:
                                customFunds = (byte) rightValue;
                                break;
                            case 47:
                                vibrationEnabled = rightValue != 1;
                                if (vibrationEnabled) {
                                    Sound.vibrate(100);
                                }
                                break;
                            case 48:
                                customMap = (byte) rightValue;
                                break;
                            case 49:
                                isMuted = rightValue != 1;
                                break;
                            default:
                                break;
                        }
                    } else if ((keys & 0x1030) != 0) {
                        switch (state) {
                            case 3:
                                {
                                    // The menu cursor is the language index, for the image loader
                                    // as well as for the text tables.
                                    ImageLoader.setLanguage(currentMenu.cursor);
                                    Draw.setLanguage(currentMenu.cursor);
                                    // Text cache 1 is cleared so that strings are fetched again in
                                    // the new language.
                                    Draw.clearTexts(1);
                                    Draw.setFontBase(textFont);
                                    // fontIndex maps a language to its row in textFontLangData,
                                    // titleFontLangData and hudFontLangData; all three tables are indexed the
                                    // same way.
                                    Draw.setFontData(textFontLangData[Draw.fontIndex(currentMenu.cursor)]);
                                    textFont = Draw.buildFont();
                                    Draw.setFontBase(titleFont);
                                    Draw.setFontData(titleFontLangData[Draw.fontIndex(currentMenu.cursor)]);
                                    titleFont = Draw.buildFont();
                                    Draw.setFontBase(hudFont);
                                    Draw.setFontData(hudFontLangData[Draw.fontIndex(currentMenu.cursor)]);
                                    hudFont = Draw.buildFont();
                                    // The more-games screen gets four references to the HUD font
                                    // and the title font last.
                                    this.moreGamesScreen.resources = new Object[]{hudFont, hudFont, hudFont, hudFont, titleFont};
                                    // The stack top is 19 when the options menu opened this list,
                                    // and the choice then returns there. Otherwise start-up goes
                                    // on to the sound question (4).
                                    if ((stackDepth == 0 ? -1 : screenStack[stackDepth - 1]) == 19) {
                                        popScreen();
                                    } else {
                                        pushScreen(4);
                                    }
                                    // Logo for the menus, loaded once the language is known.
                                    logoImage = ImageLoader.loadImage(25);
                                    break;
                                }
                            case 4:
                                stateStep = 0;
                                // Sound menu item 0 (id 5) means sound on and gives volume 1; item
                                // 1 gives 0. Both option menus get the same value.
                                volume = currentMenu.cursor == 0 ? 1 : 0;
                                optionsMenu.setValue(34, volume);
                                pauseMenu.setValue(34, volume);
                                // State 5 starts the music on its third frame and then opens the
                                // title screen.
                                pushScreen(5);
                                break;
                            case 6:
                                // Title items: 18 chapter select, 21 help, 36 continue, 38 the
                                // version page, 40 options, 41 more games, 50 quit, 159 custom
                                // game.
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 18:
                                        pushScreen(7);
                                        break;
                                    case 21:
                                        pushScreen(10);
                                        break;
                                    case 36:
                                        // Continue: describedMask, the masks and the customMode flag are
                                        // reset, and play resumes at the saved level savedLevel.
                                        describedMask = 1;
                                        disabledMask = 0;
                                        lockedMask = 0;
                                        customMode = false;
                                        currentLevel = savedLevel;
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
                                        Draw.clearTexts(2);
                                        // More games: text cache 2 is cleared and the screen is
                                        // initialised before its first frame.
                                        this.moreGamesScreen.initialize();
                                        break;
                                    case 50:
                                        pushScreen(20);
                                        break;
                                    case 159:
                                        // Item 159 starts the custom variant; if record 3
                                        // already exists, the player must begin it fresh on screen
                                        // 28 and the old record is deleted.
                                        customMode = true;
                                        if (storage.isRecordEmpty(3)) {
                                            currentLevel = 0;
                                            gold = 0;
                                            deleteRecord(3);
                                            pushScreen(28);
                                            break;
                                        }
                                        // When a custom game is stored, screen 29 offers a new
                                        // game or the saved one.
                                        pushScreen(29);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 7:
                                // Chapter items map to their first level: 151 to level 0, 152 to
                                // level 4 and 153 to level 8.
                                switch (currentMenu.ids[currentMenu.cursor]) {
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
                                // been finished once (gameCompleted).
                                if (currentLevel > savedLevel && !gameCompleted) {
                                    // A locked chapter does nothing, and the chapter menu stays
                                    // up.
                                    break;
                                }
                                // With a stored normal game, screen 33 asks before overwriting it.
                                // Its yes branch repeats the reset below, but with savedLevel set
                                // to the chosen level.
                                if (!storage.isRecordEmpty(2)) {
                                    pushScreen(33);
                                    break;
                                }
                                // New campaign: the record is deleted, and money, upgrades, power
                                // and all command masks are reset before the intro.
                                customMode = false;
                                deleteRecord(2);
                                savedLevel = 0;
                                gold = 0;
                                incomeUpgrades = 0;
                                Tile.powerSupply = 0;
                                Tile.powerDemand = 0;
                                availableMask = 1;
                                describedMask = 1;
                                disabledMask = 0;
                                lockedMask = 0;
                                showLevelIntro();
                                break;
                            case 10:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    // Help topics 22 to 27 map to pages 0 to 5. Screen 11 builds
                                    // the page from title 22 + page and text 28 + page.
                                    case 22:
                                        helpPage = 0;
                                        break;
                                    case 23:
                                        helpPage = 1;
                                        break;
                                    case 24:
                                        helpPage = 2;
                                        break;
                                    case 25:
                                        helpPage = 3;
                                        break;
                                    case 26:
                                        helpPage = 4;
                                        break;
                                    case 27:
                                        helpPage = 5;
                                        break;
                                    default:
                                        break;
                                }
                                // The old popup is dropped so that screen 11 builds the page for
                                // the new helpPage.
                                textView = null;
                                currentMenu = null;
                                pushScreen(11);
                                break;
                            case 19:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 4:
                                        {
                                            // The fonts are rebuilt from their base data without
                                            // language rows, so the language list is drawn with
                                            // the default glyphs. The chosen language's rows are
                                            // applied again in state 3.
                                            Image image = ImageLoader.loadImage(1);
                                            textFontData = ImageLoader.loadData(3);
                                            textFont = Draw.createFont(image, textFontData);
                                            Draw.setFontBase(titleFont);
                                            Draw.setFontData(titleFontData);
                                            titleFont = Draw.buildFont();
                                            Draw.setFontBase(hudFont);
                                            Draw.setFontData(hudFontData);
                                            hudFont = Draw.buildFont();
                                            pushScreen(3);
                                            break;
                                        }
                                    case 34:
                                        currentMenu.increaseValue();
                                        // Select on item 34 in the options steps the value like
                                        // the right key and restarts the music.
                                        Sound.setEnabled((volume = currentMenu.itemValues[currentMenu.cursor] & 0xff) > 0);
                                        Sound.reset();
                                        if (state == 22) {
                                            if (levelPhase == 1) {
                                                Sound.play(105);
                                            } else {
                                                Sound.play(106);
                                            }
                                        } else {
                                            Sound.play(104);
                                        }
                                        Sound.setVolume(volume);
                                        break;
                                    case 39:
                                        pushScreen(32);
                                        // Screen 32 (confirm erase) uses eraseMenu; it is set after
                                        // pushScreen, which may change currentMenu.
                                        currentMenu = eraseMenu;
                                        break;
                                    case 47:
                                        currentMenu.increaseValue();
                                        vibrationEnabled = (currentMenu.itemValues[currentMenu.cursor] & 0xff) != 1;
                                        if (vibrationEnabled) {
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
                                        // Quit: settings are saved and the sound stopped before
                                        // SDKMIDlet.c() is called.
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
                                    // Pause menu: 19 resumes play (screen 21), 20 asks to restart
                                    // (23), 21 opens help, and 35 saves and asks to quit (24).
                                    case 19:
                                        pushScreen(21);
                                        break;
                                    case 20:
                                        pushScreen(23);
                                        break;
                                    case 21:
                                        pushScreen(10);
                                        // The topic list is created here if buildMenus has not
                                        // made it yet.
                                        if (helpTopicMenu == null) {
                                            helpTopicMenu = new Menu(57);
                                            helpTopicMenu.addItem(22);
                                            helpTopicMenu.addItem(23);
                                            helpTopicMenu.addItem(24);
                                            helpTopicMenu.addItem(25);
                                            helpTopicMenu.addItem(26);
                                            helpTopicMenu.addItem(27);
                                        }
                                        break;
                                    case 34:
                                        currentMenu.increaseValue();
                                        Sound.setEnabled((volume = currentMenu.itemValues[currentMenu.cursor] & 0xff) > 0);
                                        Sound.reset();
                                        Sound.play(104);
                                        if (state == 22) {
                                            if (levelPhase == 1) {
                                                Sound.play(105);
                                            } else {
                                                Sound.play(106);
                                            }
                                        } else {
                                            Sound.play(104);
                                        }
                                        Sound.setVolume(volume);
                                        break;
                                    case 35:
                                        // Saving the current level: custom games save it to
                                        // customLevel and normal games to savedLevel, and then
                                        // settings are written.
                                        if (customMode) {
                                            customLevel = currentLevel;
                                        } else {
                                            savedLevel = currentLevel;
                                        }
                                        saveSettings();
                                        returnToMenu(false);
                                        pushScreen(24);
                                        break;
                                    case 47:
                                        currentMenu.increaseValue();
                                        vibrationEnabled = (currentMenu.itemValues[currentMenu.cursor] & 0xff) != 1;
                                        if (vibrationEnabled) {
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
                                        // Restart the level: groupCount is reset and loading screen 34
                                        // then goes on to state 9.
                                        groupCount = 0;
                                        stateStep = 0;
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
                                        // Quitting the level restarts the title music, refreshes
                                        // the menus and opens the title screen with an empty back
                                        // stack.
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
                                        // Confirm menu (26): yes starts a normal game from level
                                        // 0, and no rebuilds the menus and returns to the title.
                                        currentLevel = 0;
                                        customMode = false;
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
                                        currentMenu.increaseValue();
                                        // The cast to byte keeps only the low byte, which is the
                                        // current value of the packed item, so no & 0xff is
                                        // needed.
                                        customFunds = (byte) currentMenu.itemValues[currentMenu.cursor];
                                        break;
                                    case 46:
                                        // Starting the custom game: screen 34 waits four frames,
                                        // and then loading state 9 begins.
                                        stateStep = 0;
                                        nextState = 9;
                                        pushScreen(34);
                                        break;
                                    case 48:
                                        currentMenu.increaseValue();
                                        customMap = (byte) currentMenu.itemValues[currentMenu.cursor];
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 29:
                                // Every choice on screen 29 belongs to the custom mode, so the
                                // flag is set before the switch.
                                customMode = true;
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 36:
                                        describedMask = 1;
                                        disabledMask = 0;
                                        lockedMask = 0;
                                        // Resume for custom mode starts from customLevel, and
                                        // loadSettings may then overwrite state from storage.
                                        currentLevel = customLevel;
                                        loadSettings();
                                        stateStep = 0;
                                        nextState = 9;
                                        pushScreen(34);
                                        break;
                                    // New custom game: the old record 3 is deleted and the setup
                                    // screen opens.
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
                                        // completion are reset; titleMenu skips Continue once
                                        // record 2 is missing.
                                        popScreen();
                                        currentMenu = optionsMenu;
                                        // Both game records are deleted. The settings are then
                                        // written again so that savedLevel 0 and gameCompleted
                                        // false are kept.
                                        deleteRecord(2);
                                        deleteRecord(3);
                                        savedLevel = 0;
                                        customLevel = 0;
                                        gameCompleted = false;
                                        if (storage.isRecordEmpty(2)) {
                                            titleMenu.skipEntry1();
                                        }
                                        saveSettings();
                                        break;
                                    case 6:
                                        popScreen();
                                        currentMenu = optionsMenu;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 33:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 5:
                                        customMode = false;
                                        deleteRecord(2);
                                        // Overwrite confirmed: savedLevel takes the first level of
                                        // the chosen chapter, and the new run starts from the
                                        // intro.
                                        savedLevel = currentLevel;
                                        gold = 0;
                                        incomeUpgrades = 0;
                                        Tile.powerSupply = 0;
                                        Tile.powerDemand = 0;
                                        availableMask = 1;
                                        describedMask = 1;
                                        disabledMask = 0;
                                        lockedMask = 0;
                                        showLevelIntro();
                                        break;
                                    case 6:
                                        popScreen();
                                        currentMenu = optionsMenu;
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
                                // Returning from the options route restores the current language's
                                // font rows, undoing the switch to base fonts made when the list
                                // was opened.
                                if (prevState == 19) {
                                    Draw.clearTexts(1);
                                    Draw.setFontBase(textFont);
                                    Draw.setFontData(textFontLangData[Draw.fontIndex(Draw.getLanguage())]);
                                    textFont = Draw.buildFont();
                                    Draw.setFontBase(titleFont);
                                    Draw.setFontData(titleFontLangData[Draw.fontIndex(Draw.getLanguage())]);
                                    titleFont = Draw.buildFont();
                                    Draw.setFontBase(hudFont);
                                    Draw.setFontData(hudFontLangData[Draw.fontIndex(Draw.getLanguage())]);
                                    hudFont = Draw.buildFont();
                                    popScreen();
                                }
                                break;
                            case 7:
                            case 19:
                            case 28:
                            case 29:
                                // pushScreen(6) empties the stack, so these screens leave straight
                                // to the title.
                                pushScreen(6);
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
                    // Whatever the branch set, currentMenu ends up null here. The update case for
                    // the new state picks its menu again on the next frame, and each Menu object
                    // keeps its own cursor.
                    currentMenu = null;
                }
                break;
            case 11:
                // Help page: up and down scroll the text, and back drops it so the next visit
                // builds it again.
                if (textView != null) {
                    if ((keys & 0x201) != 0) {
                        textView.retreat();
                        return;
                    }
                    if ((keys & 0x8002) != 0) {
                        textView.advance();
                        return;
                    }
                    if ((keys & 0x1010) != 0) {
                        textView.advance();
                        return;
                    }
                    if (keys == 64) {
                        textView = null;
                        currentMenu = null;
                        popScreen();
                        return;
                    }
                }
                break;
            case 17:
                if (textView != null) {
                    if ((keys & 0x201) != 0) {
                        textView.retreat();
                        return;
                    }
                    if ((keys & 0x8002) != 0) {
                        textView.advance();
                        return;
                    }
                    if ((keys & 0x1010) != 0) {
                        textView.advance();
                        return;
                    }
                    if (keys == 64) {
                        // Back on the version page returns to the title.
                        pushScreen(6);
                        return;
                    }
                }
                break;
            case 18:
                // More games screen (18): each key is passed to the handler as one flag bit;
                // equal key codes share a flag.
                switch (keys) {
                    case 1:
                    case 512:
                        moreGamesScreen.addKeys(8);
                        return;
                    case 2:
                    case 32768:
                        moreGamesScreen.addKeys(16);
                        return;
                    case 4:
                    case 2048:
                        moreGamesScreen.addKeys(32);
                        return;
                    case 8:
                    case 8192:
                        moreGamesScreen.addKeys(64);
                        return;
                    case 16:
                    case 4096:
                        moreGamesScreen.addKeys(4);
                        break;
                    case 32:
                        moreGamesScreen.addKeys(1);
                        return;
                    case 64:
                        moreGamesScreen.addKeys(2);
                        return;
                    default:
                        break;
                }
                return;
            case 21:
                if (levelPhase == 7) {
                    if (keys == 32) {
                        // Key 32 pages through the current dialog, then moves on to the next one.
                        if (dialogs[dialogIndex].hasNext()) {
                            dialogs[dialogIndex].advance();
                            return;
                        }
                        // dialogIndex goes past the last dialog only once, because the check is
                        // for equality with dialogCount.
                        if (++dialogIndex == dialogCount) {
                            setPhase(prevLevelPhase);
                            // The play viewport is 320x151 from y 66, between the 66-pixel top bar
                            // and the 23-pixel soft-key bar (66 + 151 + 23 = 240).
                            cursor.setViewport(0, 66, 320, 151, cursor.map.mapWidthPx, cursor.map.mapHeightPx);
                        }
                        return;
                    }
                    break;
                }
                if (levelPhase == 6) {
                    if (keys == 64 && MessageBox.visible) {
                        // Back while the message box is visible sets flag 76.
                        Flags.values[76] = 1;
                        return;
                    }
                    break;
                }
                // Real-time battle (levelPhase 2): directional and action key bits are gathered in
                // keyBits.
                if (levelPhase == 2) {
                    if ((keys & 0x1ff0f) != 0) {
                        keyBits |= keys;
                    }
                    // Back opens the pause menu. Held keys are cleared first so the pointer does
                    // not keep moving afterwards.
                    if (keys == 64) {
                        keyBits = 0;
                        pushScreen(22);
                        return;
                    }
                    // The soft key cycles through active unit groups; battleStarted is set when the
                    // battle begins, so this works only in the live battle.
                    if (keys == 32 && battleStarted) {
                        clickCount++;
                        if (clickCount == 1) {
                            timestamp = now;
                        }
                        // a second press within a second centers the camera on the selected group
                        if (clickCount == 2 && now - timestamp < 1000L && unitSlots[0][selectedIndex].active) {
                            centerCamera(unitSlots[0][selectedIndex].x, unitSlots[0][selectedIndex].y, true);
                            clickCount = 0;
                        } else {
                            // Otherwise the first other active group becomes the selection. With
                            // two groups this switches between 0 and 1; with one group the
                            // selection stays.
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
                        cursorLayer.restart(0 + selectedIndex);
                        cursorLayer.restart(2 + selectedIndex);
                        return;
                    }
                    // abilityMenuOpen means the ability menu is open: left and right move its cursor,
                    // and select picks an ability.
                    if (abilityMenuOpen && battleStarted) {
                        if ((keys & 0x40) != 0 && baseMode == 1) {
                            abilityMenuOpen = false;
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
                                    // Abilities 17 and 18 need spare power; spentPower power
                                    // already spent is counted as used. With no message this falls
                                    // through to the checks for 27.
                                    if (Tile.powerSupply - spentPower < Tile.powerDemand) {
                                        MessageBox.show(new short[]{149});
                                        return;
                                    }
                                case 27:
                                    // Abilities 17 and 18 also need a charge and a built type-7
                                    // tile; flag 22 counts those through addTileStat. Ability 27
                                    // needs a type-9 tile, counted in flag 24.
                                    if (menuItems[cursorIndex] == 17 && (Tile.primaryCharges == 0 || Flags.values[22] <= 0)) {
                                        return;
                                    }
                                    if (menuItems[cursorIndex] == 18 && (Tile.secondaryCharges == 0 || Flags.values[22] <= 0)) {
                                        return;
                                    }
                                    // Ability 27 costs 10 power more than is spent; example:
                                    // supply 50, spentPower 10 and demand 31 is refused
                                    // (50-10-10=30<31).
                                    if (menuItems[cursorIndex] == 27 && (Tile.powerSupply - spentPower - 10 < Tile.powerDemand || Flags.values[24] <= 0)) {
                                        return;
                                    }
                                    if (isItemEnabled(menuItems[cursorIndex]) && !actionActive) {
                                        if (menuItems[cursorIndex] == 17) {
                                            // Flags 78 and 83 record that abilities 17 and 27 were
                                            // chosen. A hint pointing at 27 ends once it is
                                            // chosen.
                                            Flags.values[78] = 1;
                                        } else if (menuItems[cursorIndex] == 27) {
                                            Flags.values[83] = 1;
                                            if (hintItem == 27) {
                                                hintItem = -1;
                                            }
                                        }
                                        // Entering targeting mode: targetingMode marks that the next select
                                        // places the ability, and the cursor starts at the map
                                        // center.
                                        targetingMode = true;
                                        abilityMenuOpen = false;
                                        // The first tile of type 7 becomes the marker's home,
                                        // where strikes 17 and 18 start from.
                                        int idx = -1;
                                        int i = 0;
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
                                            markerHomeX = tiles[idx].posX;
                                            markerHomeY = tiles[idx].posY;
                                            markerX = markerHomeX;
                                            markerY = markerHomeY;
                                        }
                                        cursor.cursorX = cursor.viewX + (cursor.viewWidth >> 1);
                                        cursor.cursorY = cursor.viewY + (cursor.viewHeight >> 1);
                                        return;
                                    }
                                    break;
                                case 26:
                                    targetingMode = false;
                                    abilityMenuOpen = false;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        if ((keys & 0x80) != 0 && battleStarted) {
                            targetingMode = false;
                            abilityMenuOpen = false;
                            return;
                        }
                        break;
                    }
                    // Key 128 opens the ability bar, and a pending target is dropped.
                    if (keys == 128 && !actionActive && battleStarted) {
                        if (targetingMode) {
                            targetingMode = false;
                        }
                        menuItems = GameTables.abilityIds;
                        cursorIndex = 0;
                        menuLength = GameTables.abilityIds.length;
                        abilityMenuOpen = true;
                        return;
                    }
                    if ((keys & 0x1010) != 0 && battleStarted) {
                        if (!targetingMode) {
                            // Without a pending ability, select orders the selected group to the
                            // pointer: its home moves there and each unit heads for it.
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
                            // nothing happens, though targetingMode stays set.
                            if (actionType == 17 && Tile.primaryCharges > 0) {
                                startAction(cursor.cursorX, cursor.cursorY);
                                targetingMode = false;
                                // The marker flies from its home to the target, where updateAction
                                // places the blasts.
                                markerDestX = actionX;
                                markerDestY = actionY;
                                Tile.primaryCharges--;
                                Flags.values[79] = 1;
                            }
                            if (actionType == 18 && Tile.secondaryCharges > 0) {
                                startAction(cursor.cursorX, cursor.cursorY);
                                targetingMode = false;
                                markerDestX = actionX;
                                markerDestY = actionY;
                                Tile.secondaryCharges--;
                            }
                            if (actionType == 27) {
                                startAction(cursor.cursorX, cursor.cursorY);
                                // Ability 27 uses power instead of charges: spentPower grows by
                                // 10 each time it is used.
                                spentPower += 10;
                                needsRedraw = true;
                                targetingMode = false;
                                markerDestX = actionX;
                                markerDestY = actionY;
                                // Animation 1 plays from its start for the new attack.
                                action27Sprite.restart(1);
                                actionAnimation = 1;
                            }
                            // Placing an ability gives a 2000 ms vibration when vibration is on.
                            if (vibrationEnabled) {
                                Sound.vibrate(2000);
                            }
                        }
                        // The selected group's cursor animations restart after every select.
                        cursorLayer.restart(0 + selectedIndex);
                        cursorLayer.restart(2 + selectedIndex);
                        return;
                    }
                    break;
                }
                // Base building (levelPhase 1); baseMode selects the sub-mode: 0 or 3 for map cursor, 1
                // for command menu, 2 for unit group.
                if (levelPhase == 1) {
                    switch (baseMode) {
                        case 0:
                        case 3:
                            if ((keys & 0x804) != 0) {
                                if (baseMode == 0) {
                                    // Cursor moves are counted in flag 86 only on the plain map
                                    // (baseMode 0).
                                    Flags.values[86]++;
                                }
                                // moveCursor directions: 0 up a row, 1 down a row, 2 right a
                                // column, 3 left a column.
                                moveCursor(3);
                                return;
                            }
                            if ((keys & 0x2008) != 0) {
                                if (baseMode == 0) {
                                    Flags.values[86]++;
                                }
                                moveCursor(2);
                                return;
                            }
                            if ((keys & 0x8002) != 0) {
                                if (baseMode == 0) {
                                    Flags.values[86]++;
                                }
                                moveCursor(1);
                                return;
                            }
                            if ((keys & 0x201) != 0) {
                                if (baseMode == 0) {
                                    Flags.values[86]++;
                                }
                                moveCursor(0);
                                return;
                            }
                            if ((keys & 0x1010) != 0) {
                                // Items above 9 limit which tile may be picked: hintTileType -1
                                // allows any tile, and otherwise the tile must match or
                                // hintTileErrorId is shown.
                                if (hintItem > 9) {
                                    int position = cursorRow * 5 + cursorCol;
                                    new StringBuffer().append("higcell: ").append(hintTileType).toString();
                                    new StringBuffer().append("pos: ").append(position).toString();
                                    if (hintTileType != -1) {
                                        if (hintTileType == tiles[position].type) {
                                            openMenu();
                                        } else {
                                            MessageBox.show(new short[]{hintTileErrorId});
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
                                if (baseMode == 0) {
                                    // Starting the battle from the map needs every requiredMask
                                    // bit. On level 9 of a normal game it also needs one type-8
                                    // tile and two type-4 tiles (flags 23 and 19).
                                    if ((availableMask & requiredMask) != requiredMask) {
                                        MessageBox.show(new short[]{errorMessageId});
                                    } else if (!customMode && currentLevel == 9 && (Flags.values[23] < 1 || Flags.values[19] < 2)) {
                                        MessageBox.show(new short[]{247});
                                    } else {
                                        // Message 10002 gets argument 1 when flag 44 is set and
                                        // power covers the demand, and 0 otherwise.
                                        if (Flags.values[44] != 0 && Tile.powerSupply >= Tile.powerDemand) {
                                            MessageBox.show(new short[]{10002, 1});
                                            return;
                                        }
                                        MessageBox.show(new short[]{10002, 0});
                                        return;
                                    }
                                } else {
                                    // In baseMode 3, soft key 32 opens the menu just as select
                                    // does.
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
                            // baseMode is 1 in this case, so back always returns to the map, and the
                            // back check below it is never reached.
                            if ((keys & 0x40) != 0 && baseMode == 1) {
                                scrollCameraToCursor();
                                baseMode = 0;
                                updateButtons();
                                return;
                            }
                            // Command menu: up and down step through the items with wraparound,
                            // and select or key 32 runs the selected item.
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
                                baseMode = prevBaseMode;
                                return;
                            }
                            return;
                        case 2:
                            if ((keys & 0x1030) != 0) {
                                // Selecting with a full group (5 units), or when canRecruit is
                                // false, opens the command menu instead of recruiting.
                                if (canRecruit && unitSlots[0][selectedIndex].count != 5) {
                                    unitSlots[0][selectedIndex].addUnit(new Unit(unitSlots[0][selectedIndex], chosenUnitType));
                                    // Recruiting takes the cost of the unit type chosenUnitType from
                                    // gold; gold is not checked here.
                                    gold -= getCost(chosenUnitType);
                                    // After recruiting, the plain map mode returns and the camera
                                    // goes back to the grid cursor.
                                    baseMode = 0;
                                    scrollCameraToCursor();
                                    needsRedraw = true;
                                } else {
                                    prevBaseMode = baseMode;
                                    baseMode = 1;
                                    updateButtons();
                                    // Otherwise the group's command list opens with prevBaseMode
                                    // 2, so executeCommand treats choices as changes to this
                                    // group.
                                    menuItems = unitSlots[0][selectedIndex].getCommands(0);
                                    cursorIndex = 0;
                                    firstVisible = 0;
                                    menuLength = menuItems.length;
                                    menuRows = 3;
                                    // Shows at most 3 entries; menuTop centers the 102-pixel menu in
                                    // the 131-pixel area that starts at 76, giving 90.
                                    visibleCount = menuItems.length >= 3 ? 3 : menuItems.length;
                                    menuHeight = 102;
                                    menuTop = (131 - menuHeight) / 2 + 76;
                                    menuLeft = 5;
                                }
                            } else if ((keys & 0x40) != 0) {
                                baseMode = 0;
                                updateButtons();
                                scrollCameraToCursor();
                            }
                            // Left or right in group mode picks the first other active group and
                            // centres the camera on it.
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
                if (levelPhase == 3) {
                    if (textView != null) {
                        if ((keys & 0x201) != 0) {
                            textView.retreat();
                            return;
                        }
                        if ((keys & 0x8002) != 0) {
                            textView.advance();
                            return;
                        }
                        if ((keys & 0x1010) != 0) {
                            textView.advance();
                            return;
                        }
                        if ((keys & 0x20) != 0) {
                            // At the end of the story text, a popup opened from the title
                            // (prevState 6) returns there; otherwise play resumes in the earlier
                            // phase.
                            if (textView.hasNext()) {
                                textView.advance();
                            } else {
                                if (prevState == 6) {
                                    returnToMenu(true);
                                    pushScreen(6);
                                    return;
                                }
                                cursor.dirty = true;
                                setPhase(prevLevelPhase);
                                textView = null;
                            }
                            return;
                        }
                    }
                    break;
                }
                // Confirm dialog: popupType picks the action; back cancels, except popupType 4,
                // which leaves to the menu.
                if (levelPhase == 4) {
                    if ((keys & 0x201) != 0) {
                        textView.retreat();
                    } else if ((keys & 0x8002) != 0) {
                        textView.advance();
                    } else if ((keys & 0x40) != 0) {
                        cursor.dirty = true;
                        switch (popupType) {
                            case 4:
                                returnToMenu(true);
                                pushScreen(6);
                                break;
                            default:
                                setPhase(prevLevelPhase);
                                break;
                        }
                    }
                    if ((keys & 0x20) != 0) {
                        cursor.dirty = true;
                        switch (popupType) {
                            // Popup 0 starts the battle: hints end, phase 2 begins with track 106
                            // and flying text 164, and moveCursor(-1) clears the grid markers.
                            case 0:
                                hintTileType = -1;
                                hintItem = -1;
                                setPhase(2);
                                Flags.values[10] = 1;
                                Flags.values[86] = 0;
                                Sound.stop();
                                Sound.play(106);
                                Flags.values[45] = 1;
                                MessageBox.showFlyingText(164);
                                moveCursor(-1);
                                cursor.dirty = true;
                                // With a type-7 tile built, bits 7 and 8 (0x180) join
                                // availableMask.
                                if (Flags.values[22] > 0) {
                                    availableMask |= 0x180;
                                }
                                battleStarted = true;
                                return;
                            case 1:
                                // Popup 1 replaces the group's unit at cursorIndex with a new unit
                                // of chosenUnitType and charges its cost.
                                unitSlots[0][selectedIndex].replaceUnit(new Unit(unitSlots[0][selectedIndex], chosenUnitType), cursorIndex);
                                gold -= getCost(chosenUnitType);
                                setPhase(prevLevelPhase);
                                needsRedraw = true;
                                return;
                            case 2:
                                // Popup 2 removes the unit at cursorIndex and returns to the map.
                                unitSlots[0][selectedIndex].removeUnit(cursorIndex);
                                prevBaseMode = 0;
                                baseMode = 0;
                                scrollCameraToCursor();
                                setPhase(prevLevelPhase);
                                return;
                            case 3:
                                // Building is confirmed only if isItemEnabled agrees: gold is paid and
                                // the old tile is demolished before the pending placement replaces
                                // it.
                                if (isItemEnabled(menuItems[cursorIndex])) {
                                    // getCost of item 19 is negative, so subtracting it adds a
                                    // refund: a price of 1000 at 50 of 100 health gives back 500.
                                    gold -= getCost(menuItems[cursorIndex]);
                                    int position = cursorRow * 5 + cursorCol;
                                    tiles[position].demolish(position);
                                    tiles[position] = Tile.placement;
                                    Tile.clearPlacement();
                                    baseMode = prevBaseMode;
                                    needsRedraw = true;
                                }
                                setPhase(prevLevelPhase);
                                return;
                            case 4:
                                // Popup 4 loads the level again through state 9 from step 0.
                                stateStep = 0;
                                pushScreen(9);
                                return;
                            case 5:
                                baseMode = prevBaseMode;
                                setPhase(prevLevelPhase);
                                return;
                            case 6:
                                buildTile();
                                baseMode = 0;
                                setPhase(prevLevelPhase);
                                return;
                            case 7:
                                useUnit();
                                setPhase(prevLevelPhase);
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
                                    // Placing the HQ goes straight to battle phase 2 instead of
                                    // back to the earlier phase.
                                    setPhase(2);
                                    break;
                                }
                            default:
                                break;
                        }
                        return;
                    }
                    break;
                }
                if (levelPhase == 5) {
                    if ((keys & 0x1030) != 0) {
                        cursor.dirty = true;
                        // Closing a phase-5 menu goes back to the levelPhase saved in prevLevelPhase,
                        // which is then set to 5.
                        levelPhase = prevLevelPhase;
                        prevLevelPhase = 5;
                        updateButtons();
                        Flags.values[75] = 1;
                    }
                    // Left and right step to the previous or next enemy type whose high is not 0;
                    // up and down scroll its text.
                    if ((keys & 0x804) != 0) {
                        moveMenuSelection(-1);
                    }
                    if ((keys & 0x2008) != 0) {
                        moveMenuSelection(1);
                    }
                    if ((keys & 0x8002) != 0) {
                        textView.advance();
                    }
                    if ((keys & 0x201) != 0) {
                        textView.retreat();
                        return;
                    }
                }
                break;
            case 25:
                if (textView != null) {
                    if ((keys & 0x201) != 0) {
                        textView.retreat();
                    } else if ((keys & 0x8002) != 0) {
                        textView.advance();
                    } else if ((keys & 0x1010) != 0) {
                        textView.advance();
                    } else if (keys == 64) {
                        returnToMenu(true);
                        pushScreen(6);
                    }
                }
                // On the level intro, select or key 32 starts loading the level, and System.gc
                // then frees memory.
                if ((keys & 0x1030) != 0) {
                    pushScreen(9);
                    stateStep = 0;
                    System.gc();
                    return;
                }
                break;
            case 27:
                // Chapter title screen: select goes on to the level intro (25).
                if ((keys & 0x1030) != 0) {
                    pushScreen(25);
                    return;
                }
                break;
            case 30:
                {
                    // The final level index is 12 in normal mode and 10 in custom mode;
                    // reaching it shows the ending (31) with the version text.
                    int finalLevel = 12;
                    if (customMode) {
                        finalLevel = 10;
                    }
                    if ((keys & 0x1030) != 0) {
                        // Before the final level, normal mode shows the intro for currentLevel and
                        // custom mode loads again through state 9.
                        if (currentLevel < finalLevel) {
                            if (customMode) {
                                stateStep = 0;
                                pushScreen(9);
                                return;
                            }
                            showLevelIntro();
                            return;
                        }
                        // At the final level the ending screen opens, completion is saved in
                        // normal mode, and the version text becomes its page.
                        pushScreen(31);
                        if (!customMode) {
                            gameCompleted = true;
                            saveSettings();
                        }
                        returnToMenu(true);
                        layoutMenu();
                        Label label = Draw.getText(51, emptyLabel);
                        textView = new Playback(-1, titleFont, label.format(SDKMIDlet.a("MIDlet-Version")), textFont, layoutWidth, pageHeight);
                        return;
                    }
                    if (keys == 64) {
                        if (currentLevel < finalLevel) {
                            returnToMenu(true);
                            pushScreen(6);
                            return;
                        }
                        pushScreen(31);
                        if (!customMode) {
                            gameCompleted = true;
                            saveSettings();
                        }
                        layoutMenu();
                        returnToMenu(true);
                        Label label = Draw.getText(51, emptyLabel);
                        textView = new Playback(-1, titleFont, label.format(SDKMIDlet.a("MIDlet-Version")), textFont, layoutWidth, pageHeight);
                        return;
                    }
                    break;
                }
            case 31:
                // On the ending screen, key 32 returns to the title; the other keys scroll the
                // text.
                if (keys == 32) {
                    returnToMenu(true);
                    pushScreen(6);
                }
                if (textView != null) {
                    if ((keys & 0x201) != 0) {
                        textView.retreat();
                        return;
                    }
                    if ((keys & 0x8002) != 0) {
                        textView.advance();
                        return;
                    }
                    if ((keys & 0x1010) != 0) {
                        textView.advance();
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    public static void pauseGame() {
        // Called when the application is interrupted. The playing track is remembered for
        // resumeGame, a level that is loading is marked so that step 14 opens the pause menu, and
        // active play opens it at once.
        interruptedTrack = Sound.currentTrack();
        new StringBuffer().append("soundId ").append(interruptedTrack).toString();
        // On interruption, state 9 sets the paused flag. State 21 pushes screen 22 only while
        // levelPhase is 1, 2 or 6.
        if (state == 9) {
            paused = true;
        }
        if (state == 21 && (levelPhase == 2 || levelPhase == 6 || levelPhase == 1)) {
            pushScreen(22);
        }
        Sound.pause();
        screenDirty = true;
    }

    public void resumeGame() {
        screenDirty = true;
        // Held battle keys are cleared so that no direction stays active after the interruption.
        keyBits = 0;
        if (interruptedTrack >= 0) {
            long currentTimeMillis = System.currentTimeMillis();
            // Busy-waits about 500 ms, yielding so other threads keep running, before the sound is
            // reset and the saved sound id is played again. This only happens when pauseGame recorded
            // a non-negative id.
            while (System.currentTimeMillis() - currentTimeMillis < 500L) {
                Thread.yield();
            }
            Sound.reset();
            Sound.play(interruptedTrack);
        }
        softKeysDirty = true;
        needsRedraw = true;
    }

    private void layoutMenu() {
        // Help and version pages: text is 310 pixels wide. pageHeight is what is left of 240 after
        // the logo block (logo height + 40, or 63 without a logo), two title-font lines, the
        // 23-pixel bar and 2 pixels. With a logo of 60 and lines of 12: 240 - 124 - 25 = 91.
        layoutWidth = 310;
        int index = 0;
        Draw.setFont(titleFont);
        int height;
        if (logoImage != null) {
            height = logoImage.getHeight() + 40;
        } else {
            height = 63;
        }
        pageHeight = 240 - (height + 2 * Draw.lineHeight()) - 23 - 2;
    }

    private void buildMenus() {
        // titleMenu's visibility follows whether record 2 exists. It is re-checked on every call,
        // even after the menus are built.
        if (titleMenu != null) {
            if (storage.isRecordEmpty(2)) {
                titleMenu.skipEntry1();
            } else {
                titleMenu.unskipEntry1();
            }
        } else {
            // Title items in order are chapter select, continue, custom, help and version page.
            // Entry 1 (continue, item 36) is hidden while record 2 is empty.
            titleMenu = new Menu(-100);
            titleMenu.addItem(18);
            titleMenu.addItem(36);
            titleMenu.addItem(159);
            titleMenu.addItem(21);
            titleMenu.addItem(38);
            if (storage.isRecordEmpty(2)) {
                titleMenu.skipEntry1();
            } else {
                titleMenu.unskipEntry1();
            }
        }
        // Everything below is built only once. Later calls only refresh titleMenu's visibility.
        if (soundMenu != null) {
            return;
        }
        soundMenu = new Menu(8);
        soundMenu.addItem(5);
        soundMenu.addItem(6);
        // One item per language. drawMenu fetches each label by its index, so all ids are 1.
        languageMenu = new Menu(0);
        for (int i = 0; i < languageCount; i++) {
            languageMenu.addItem(1);
        }
        // Products are loaded on first use, so implMode is read from a populated screen.
        if (this.moreGamesScreen.productMap == null) {
            this.moreGamesScreen.loadProducts();
        }
        if (this.moreGamesScreen.implMode != ProductAdScreen.MODE_OFF) {
            titleMenu.addItem(41);
        }
        titleMenu.addItem(40);
        titleMenu.addItem(50);
        helpTopicMenu = new Menu(57);
        helpTopicMenu.addItem(22);
        helpTopicMenu.addItem(23);
        helpTopicMenu.addItem(24);
        helpTopicMenu.addItem(25);
        helpTopicMenu.addItem(26);
        helpTopicMenu.addItem(27);
        optionsMenu = new Menu(59);
        optionsMenu.addItem(39);
        optionsMenu.addItem(4);
        // Toggle items start from the current volume and vibration setting. For vibration, 0 means
        // on.
        optionsMenu.addValueItem(34, (byte) 1, (byte) volume);
        optionsMenu.addValueItem(47, (byte) 1, (byte) (vibrationEnabled ? 0 : 1));
        pauseMenu = new Menu(58);
        pauseMenu.addItem(19);
        pauseMenu.addItem(20);
        pauseMenu.addItem(21);
        pauseMenu.addValueItem(34, (byte) 1, (byte) volume);
        pauseMenu.addValueItem(47, (byte) 1, (byte) (vibrationEnabled ? 0 : 1));
        pauseMenu.addItem(35);
        restartMenu = new Menu(60);
        restartMenu.addItem(5);
        restartMenu.addItem(6);
        restartMenu.rows = 1;
        confirmMenu = new Menu(56);
        confirmMenu.addItem(5);
        confirmMenu.addItem(6);
        confirmMenu.rows = 1;
        quitLevelMenu = new Menu(55);
        quitLevelMenu.addItem(5);
        quitLevelMenu.addItem(6);
        quitLevelMenu.rows = 1;
        quitMenu = new Menu(53);
        quitMenu.addItem(5);
        quitMenu.addItem(6);
        quitMenu.rows = 1;
        customMenu = new Menu(159);
        customMenu.addItem(37);
        customMenu.addItem(36);
        customSetupMenu = new Menu(160);
        // The setup values start from the stored customFunds and customMap. drawMenu writes the
        // value text on the line below these items.
        customSetupMenu.addValueItem(42, (byte) 2, customFunds);
        customSetupMenu.alignLastLeft();
        customSetupMenu.addValueItem(48, (byte) 3, customMap);
        customSetupMenu.alignLastLeft();
        customSetupMenu.addItem(46);
        chapterMenu = new Menu(18);
        chapterMenu.addItem(151);
        chapterMenu.addItem(152);
        chapterMenu.addItem(153);
        eraseMenu = new Menu(52);
        eraseMenu.addItem(5);
        eraseMenu.addItem(6);
        eraseMenu.rows = 1;
    }

    // Copies the option values into the value items of the menu just set (states 19, 22, 28).
    private static void prepareMenu() {
        currentMenu.setValue(34, volume);
        currentMenu.setValue(47, vibrationEnabled ? 0 : 1);
        currentMenu.setValue(42, customFunds);
        currentMenu.setValue(48, customMap);
    }

    public static void showMessage(int textId, int menuType) {
        showPopup(Draw.getText(textId, null), menuType);
    }

    public static void showPopup(Label message, int menuType) {
        // Types 6 and 7 use panel 35, which has a picture part and a separate text part;
        // paintPicturePanel draws a building or unit beside the text.
        switch (menuType) {
            case 6:
            case 7:
                canvasPanel.getBounds(35, panelRect);
                // The panel is centred across 320 pixels and within the play area from y 66 to
                // 217. A 100-pixel panel gets y = (240 - 100 - 89) / 2 + 66 = 91.
                panelRect.x = (short) ((320 - panelRect.width) / 2);
                panelRect.y = (short) ((240 - panelRect.height - 23 - 66) / 2 + 66);
                canvasPanel.getPartBounds(35, 0, frameRect);
                canvasPanel.getPartBounds(35, 1, textRect);
                frameRect.x += panelRect.x;
                frameRect.y += panelRect.y;
                textRect.x += panelRect.x;
                textRect.y += panelRect.y;
                break;
            default:
                // menuType -1 is the level script's story popup (levelPhase 3), on panel 34.
                int panelId = menuType < 0 ? 34 : 33;
                canvasPanel.getBounds(panelId, panelRect);
                panelRect.x = (short) ((320 - panelRect.width) / 2);
                panelRect.y = (short) ((240 - panelRect.height - 23 - 66) / 2 + 66);
                canvasPanel.getPartBounds(panelId, 0, frameRect);
                // This layout has a single sub-rect, so textRect copies the frame before both are
                // shifted. They end up as the same absolute rect.
                textRect.x = frameRect.x;
                textRect.y = frameRect.y;
                textRect.width = frameRect.width;
                textRect.height = frameRect.height;
                frameRect.x += panelRect.x;
                frameRect.y += panelRect.y;
                textRect.x += panelRect.x;
                textRect.y += panelRect.y;
                break;
        }
        // The text area is inset 8 pixels from textRect in each dimension.
        textView = new Playback(-1, titleFont, message, textFont, textRect.width - 8, textRect.height - 8);
        // popupType tells the input handling of levelPhase 4 what a confirm does.
        popupType = menuType;
        setPhase(menuType < 0 ? 3 : 4);
    }

    public static void updateUnitPositions() {
        // Map hotspot i + 1 is group i's home and spawn point. Units take formation slots by
        // index, and any retreat timer ends.
        for (int i = 0; i < unitCounts[0]; i++) {
            UnitGroup group;
            (group = unitSlots[0][i]).homeX = cursor.map.hotspots[i + 1][0];
            group.homeY = cursor.map.hotspots[i + 1][1];
            group.spawnX = group.homeX;
            group.spawnY = group.homeY;
            for (int j = 0; j < group.count; j++) {
                group.units[j].setFormationSlot(j);
                group.units[j].retreatTicks = 0;
            }
        }
    }

    public static void saveSettings() {
        byte[] data;
        (data = new byte[8])[0] = (byte) volume;
        data[2] = (byte) customLevel;
        data[1] = (byte) savedLevel;
        data[3] = (byte) Draw.getLanguage();
        data[4] = (byte) (vibrationEnabled ? 0 : 1);
        data[5] = customMap;
        data[6] = customFunds;
        data[7] = (byte) (gameCompleted ? 1 : 0);
        storage.writeRecord(1, data);
    }

    public static void saveGame(int slot) {
        ByteArrayOutputStream stream;
        // Game record: map offset (two shorts), gold (int), 25 tiles, the group count, then per
        // group its grid x, grid y, unit count and (type, experience) bytes, and finally the two
        // charge counts and incomeUpgrades. loadGame reads in exactly this order.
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
            MathUtil.writeByte(stream, (byte) unitSlots[0][i].gridX);
            MathUtil.writeByte(stream, (byte) unitSlots[0][i].gridY);
            MathUtil.writeByte(stream, (byte) unitSlots[0][i].count);
            for (int j = 0; j < unitSlots[0][i].count; j++) {
                MathUtil.writeByte(stream, (byte) unitSlots[0][i].units[j].type);
                MathUtil.writeByte(stream, (byte) unitSlots[0][i].units[j].experience);
            }
        }
        MathUtil.writeByte(stream, (byte) Tile.primaryCharges);
        MathUtil.writeByte(stream, (byte) Tile.secondaryCharges);
        MathUtil.writeShort(stream, (short) incomeUpgrades);
        storage.writeRecord(slot, stream.toByteArray());
    }

    private static boolean loadSettings() {
        byte[] buffer = new byte[8];
        // With no settings record, eight zero bytes are stored and false is returned, and the
        // settings fields keep their current values.
        if (storage.isRecordEmpty(1)) {
            storage.writeRecord(1, buffer);
            return false;
        }
        byte[] stored;
        volume = (stored = storage.readRecord(1))[0];
        customLevel = stored[2];
        savedLevel = stored[1];
        savedLanguage = stored[3];
        vibrationEnabled = stored[4] == 0;
        customMap = stored[5];
        customFunds = stored[6];
        gameCompleted = stored[7] == 1;
        new StringBuffer().append("record founs ").append(volume).toString();
        return true;
    }

    private static void deleteRecord(int index) {
        // Any exception from the store is ignored, so callers may delete a record that might not
        // exist.
        try {
            storage.deleteRecord(index);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public static void resetUnits() {
        // The player always has two group slots, and MessageBox keeps a backup array of the same
        // size.
        unitSlots[0] = new UnitGroup[2];
        unitCounts[0] = 0;
        selectedIndex = 0;
        MessageBox.groupBackup = new UnitGroup[2];
    }

    public static void resetTowers() {
        mapOffsetX = 0;
        mapOffsetY = 0;
        // All 25 cells and their MessageBox backups start as Tile.blank, which moveCursor cannot
        // enter.
        tiles = new Tile[25];
        MessageBox.tileBackup = new Tile[25];
        for (int i = 0; i < 25; i++) {
            tiles[i] = Tile.blank;
            MessageBox.tileBackup[i] = Tile.blank;
        }
        Tile.secondaryCharges = 0;
        Tile.primaryCharges = 0;
        incomeUpgrades = 0;
    }

    /**
     * Sets up a new base, which loadGame replaces when the record holds one: the board at map
     * point 0, all free building slots, the HQ to be placed first. A chapter starts on a new base.
     */
    private static void startLevel() {
        if (isChapterStart()) {
            deleteRecord(2);
        }
        // Hotspot 0 of the map is the grid origin.
        mapOffsetX = cursor.map.hotspots[0][0];
        mapOffsetY = cursor.map.hotspots[0][1];
        // Every cell becomes Tile.hidden (type -1), a free slot for which openMenu offers the
        // build list.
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
            groupCount++;
        }
        // The record is written again so that it includes the added groups.
        saveGame(slot);
    }

    private void resetLevel() {
        // Called at loading step 0 and for chapter starts. It clears everything a level keeps:
        // upgrades, power, charges, groups, the grid, counters, timers and the hint.
        Tile.healthUpgradeAvailable = 1;
        Tile.defenseUpgradeAvailable = 1;
        Tile.attackUpgradeAvailable = 1;
        spentPower = 0;
        powerRegenTimer = 0;
        actionActive = false;
        hintItem = -1;
        availableMask = 1;
        gold = 0;
        Tile.powerSupply = 0;
        Tile.powerDemand = 0;
        Tile.primaryCharges = 0;
        Tile.secondaryCharges = 0;
        // Sides 2 and 1 get 14 empty slots each.
        unitSlots[2] = new UnitGroup[14];
        abilityMenuOpen = false;
        actionActive = false;
        textFlying = false;
        targetingMode = false;
        resetUnits();
        // resetTowers also clears the two charge counts, which were already zeroed above.
        resetTowers();
        groupCount = 0;
        unitSlots[1] = new UnitGroup[14];
        unitCounts[1] = 0;
        enemiesDestroyed = 0;
        unitsLost = 0;
        hitCount = 0;
        buildingsLost = 0;
        canRecruit = false;
        clockRunning = false;
        elapsedMillis = 0L;
        requiredMask = 0;
        hintTileType = -1;
        goldEarned = 0;
        goldSpent = 0;
        cursorAnim = 6;
        battleStarted = false;
    }

    private static boolean loadGame(int slot) {
        // With no record, the fresh state from startLevel is saved, false is returned and that
        // state stays in place.
        if (storage.isRecordEmpty(slot)) {
            saveGame(slot);
            return false;
        }
        ByteArrayInputStream stream;
        mapOffsetX = MathUtil.readShort(stream = new ByteArrayInputStream(storage.readRecord(slot)));
        mapOffsetY = MathUtil.readShort(stream);
        gold = MathUtil.readInt(stream);
        // Each built tile writes flag 72 again: 1 for an HQ (type 0) at health 1500 and 0
        // otherwise. The value left is therefore that of the last built tile in grid order.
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
                    // Built tiles are created at their grid cell (i % 5, i / 5) and get their
                    // saved health, maximum and state.
                    tiles[i] = new Tile(kind, 0, (byte) (i % 5), (byte) (i / 5), false);
                    tiles[i].health = MathUtil.readShort(stream);
                    tiles[i].maxHealth = MathUtil.readShort(stream);
                    tiles[i].state = MathUtil.readShort(stream);
                    if (tiles[i].type == 0 && tiles[i].health == 1500) {
                        Flags.values[72] = 1;
                        break;
                    }
                    Flags.values[72] = 0;
                    break;
            }
        }
        Tile.recalculate();
        Tile.clearSelectionMarkers();
        // Group slots are filled from index 0, and unitSlots[0] has two slots, so at most two
        // groups fit.
        unitCounts[0] = MathUtil.readByte(stream);
        for (int i = 0; i < unitCounts[0]; i++) {
            unitSlots[0][i] = new UnitGroup((short) 0, (short) 0, (short) 0, (short) 0);
            unitSlots[0][i].side = 0;
            unitSlots[0][i].gridX = MathUtil.readByte(stream);
            unitSlots[0][i].gridY = MathUtil.readByte(stream);
            byte unitTotal = MathUtil.readByte(stream);
            unitSlots[0][i].active = true;
            // groupCount grows by one per restored group and is not cleared here. resetLevel zeroes it.
            groupCount++;
            for (int j = 0; j < unitTotal; j++) {
                byte unitType = MathUtil.readByte(stream);
                Unit unit;
                (unit = new Unit(unitSlots[0][i], unitType)).experience = MathUtil.readByte(stream);
                // A unit levels up while its experience is above the next threshold, up to level
                // 2.
                while (unit.level < 2 && unit.experience > GameTables.thresholds[unit.level + 1]) {
                    unit.levelUp();
                }
                unitSlots[0][i].addUnit(unit);
            }
        }
        Tile.primaryCharges = MathUtil.readByte(stream);
        Tile.secondaryCharges = MathUtil.readByte(stream);
        incomeUpgrades = MathUtil.readShort(stream);
        hitCount = 0;
        // updateUnitPositions then places the restored groups at the map's home points.
        updateUnitPositions();
        return true;
    }

    public static Label buildLabelText() {
        // Collects text ids from the level script. At an entry starting with byte 123, the byte
        // two further on is the kind, and kinds 2, 40 and 51 carry a big-endian id in the next two
        // bytes; bytes 0x01 0x2C give 300. The texts are joined with "|***|".
        int length = Flags.script.length;
        int i = 0;
        Label label = new Label("", 1);
        if (!customMode) {
            for (; i + 1 < length; i++) {
                if (Flags.script[i] == 123 && (Flags.script[i + 2] == 2 || Flags.script[i + 2] == 40 || Flags.script[i + 2] == 51)) {
                    int id = (Flags.script[i + 3] << 8 & 0xff00) + (Flags.script[i + 4] & 0xff);
                    try {
                        // A text that fails to load is left out.
                        label = label.append(Draw.getText(id, emptyLabel)).append("|***|");
                    } catch (Exception ex) {
                    }
                    // Adding 6 plus the loop's increment moves 7 bytes past the start of the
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
        // Twelve values: pair n, at indices 2n and 2n + 1, belongs to enemy unit type 20 + n.
        int[] stats = new int[12];
        int inBlock = 0;
        if (!customMode) {
            for (; i + 1 < length; i++) {
                // Entries between one of kind 35 and one of kind 37 are not counted.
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
                            // A kind 13 or 20 entry whose byte 4 is 1 adds its two values to pair
                            // statType - 20; statType 22 adds to stats[4] and stats[5]. With the
                            // loop step, the entry is 17 bytes long.
                            if (Flags.script[i + 4] == 1) {
                                byte statType = Flags.script[i + 10];
                                byte firstValue = Flags.script[i + 12];
                                byte secondValue = Flags.script[i + 14];
                                stats[2 * (statType - 20)] += firstValue;
                                stats[2 * (statType - 20) + 1] += secondValue;
                            }
                            i += 16;
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            // Custom mode sums the wave rows instead. Columns 7 to 12 hold six counts; the high is
            // their total over all waves, and the low counts only the part above sum - row[0].
            // With row[0] 2 and counts 2, 1 and zeros: threshold 1, lows 1 and 0, highs 2 and 1.
            for (int row = 0; row < waveRows.length; row++) {
                int sum = 0;
                byte rowBase = waveRows[row][0];
                for (int col = 7; col < waveRows[row].length; col++) {
                    sum += waveRows[row][col];
                }
                int threshold = sum - rowBase;
                for (int k = 7; k < waveRows[row].length; k++) {
                    stats[2 * (k - 7)] += waveRows[row][k] - threshold > 0 ? waveRows[row][k] - threshold : 0;
                    stats[2 * (k - 7) + 1] += waveRows[row][k];
                }
            }
        }
        return stats;
    }

    private void returnToMenu(boolean clear) {
        // With clear set the title track restarts. Either way the menus are refreshed, so the
        // continue item follows record 2.
        if (clear) {
            Sound.pause();
            Sound.reset();
            Sound.play(104);
        }
        buildMenus();
    }

    private static int currentChapter() {
        // The chapter is the first whose running total of chapterLengths is above currentLevel;
        // with lengths 4, 4 and 5, level 6 gives chapter 1. Beyond the last total it returns -1.
        byte total = 0;
        for (byte i = 0; i < 3; i++) {
            if ((total += GameTables.chapterLengths[i]) > currentLevel) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isChapterStart() {
        new StringBuffer().append("current_level: ").append(currentLevel).toString();
        // Custom games have no chapter starts.
        if (customMode) {
            return false;
        }
        byte total = 0;
        // True when currentLevel is 0 or equals the sum of the first one or two chapter lengths;
        // with lengths 4, 4 and 5 that is levels 0, 4 and 8.
        for (byte i = 0; i < 3; i++) {
            if (total == currentLevel) {
                return true;
            }
            total += GameTables.chapterLengths[i];
        }
        return false;
    }

    public final void update( final long timeMillis ) {

        // Every 150 frames Draw.collectGarbage runs.
        this.frameCount++;
        if( this.frameCount > 150 ) {
            Draw.collectGarbage();
            this.frameCount = 0;
        }

        switch( state ) {
            case 1: {
                // This state runs once at start-up. It loads the fonts and their data, then enters
                // the step-by-step loader (state 35) with stateStep reset to 0.
                storage = GameState.getInstance();
                this.languageCount = Draw.readCount( ImageLoader.loadData( 88 ) );
                Image image = ImageLoader.loadImage( 1 );
                // Each font has base data (resources 3, 7 and 9) and per-language rows (2, 6 and
                // 8). Each row table has one entry.
                textFontLangData = new byte[ 1 ][];
                for( int i = 0; i < textFontLangData.length; i++ ) {
                    textFontLangData[ i ] = ImageLoader.loadData( i + 2 );
                }
                textFontData = ImageLoader.loadData( 3 );
                textFont = Draw.createFont( image, textFontData );
                Image secondFontImage = ImageLoader.loadImage( 4 );
                Image thirdFontImage = ImageLoader.loadImage( 5 );
                titleFontLangData = new byte[ 1 ][];
                for( int i = 0; i < titleFontLangData.length; i++ ) {
                    titleFontLangData[ i ] = ImageLoader.loadData( i + 6 );
                }
                titleFontData = ImageLoader.loadData( 7 );
                hudFontLangData = new byte[ 1 ][];
                for( int i = 0; i < hudFontLangData.length; i++ ) {
                    hudFontLangData[ i ] = ImageLoader.loadData( i + 8 );
                }
                titleFont = Draw.createFont( secondFontImage, titleFontData );
                hudFontData = ImageLoader.loadData( 9 );
                hudFont = Draw.createFont( thirdFontImage, hudFontData );
                pushScreen( 35 );
                stateStep = 0;
            }
            break;
            case 2: {
                this.logoImage = ImageLoader.loadImage( 25 );
                logoHeight = this.logoImage.getHeight();
                // Each banner stays for 3000 ms. The first check passes at once because
                // bannerTimeMillis starts at 0.
                if( ( timeMillis - GameScreen.bannerTimeMillis ) <= 3000 ) break;
                if( ( ++GameScreen.bannerIndex ) < this.imageIds.length ) {
                    GameScreen.bannerTimeMillis = timeMillis;
                    GameScreen.bannerImage = ImageLoader.loadImage( this.imageIds[ GameScreen.bannerIndex ] );
                    break;
                }
                // After the last banner the settings are read. A stored language that
                // Draw.findLanguage cannot find opens the language list; otherwise its fonts are
                // built and the sound question follows.
                loadSettings();
                GameScreen.bannerImage = null;
                int languageIndex = 0;
                if( ( languageIndex = Draw.findLanguage( GameScreen.savedLanguage ) ) < 0 ) {
                    Draw.setLanguage( 0 );
                    ImageLoader.setLanguage( 0 );
                    pushScreen( 3 );
                    break;
                }
                ImageLoader.setLanguage( languageIndex );
                Draw.setLanguage( languageIndex );
                Draw.clearTexts( 1 );
                Draw.setFontBase( GameScreen.textFont );
                // The three fonts are rebuilt from their language-neutral base plus per-language
                // data. fontIndex(c) must stay below the length of textFontLangData, titleFontLangData and
                // hudFontLangData, which are all sized 1.
                Draw.setFontData( textFontLangData[ Draw.fontIndex( languageIndex ) ] );
                GameScreen.textFont = Draw.buildFont();
                Draw.setFontBase( GameScreen.titleFont );
                Draw.setFontData( titleFontLangData[ Draw.fontIndex( languageIndex ) ] );
                GameScreen.titleFont = Draw.buildFont();
                Draw.setFontBase( GameScreen.hudFont );
                Draw.setFontData( hudFontLangData[ Draw.fontIndex( languageIndex ) ] );
                GameScreen.hudFont = Draw.buildFont();
                this.moreGamesScreen.resources = new Object[]{ GameScreen.hudFont, GameScreen.hudFont, GameScreen.hudFont, GameScreen.hudFont, GameScreen.titleFont };
                pushScreen( 4 );
            }
            break;
            case 3: {
                // Menu states assign their menu whenever currentMenu is null, which is the case
                // after every push and after every key in handleInput.
                if( currentMenu == null ) {
                    currentMenu = languageMenu;
                }
            }
            break;
            case 4: {
                if( currentMenu == null ) {
                    currentMenu = soundMenu;
                }
            }
            break;
            case 5: {
                // Steps 0 and 1 are idle frames. Step 2 starts the title music at the stored
                // volume and opens the title screen.
                switch( stateStep ) {
                    case 2: {
                        Sound.setEnabled( GameScreen.volume > 0 );
                        Sound.initialize();
                        Sound.play( 104 );
                        Sound.setVolume( GameScreen.volume );
                        pushScreen( 6 );
                        System.currentTimeMillis();
                    }
                    break;
                    default:
                        break;
                }
                stateStep++;
            }
            break;
            // The title screen also drops any leftover text view.
            case 6: {
                if( currentMenu == null ) {
                    textView = null;
                    currentMenu = titleMenu;
                }
            }
            break;
            case 7: {
                if( currentMenu == null ) {
                    currentMenu = chapterMenu;
                }
            }
            break;
            case 9: {
                Draw.collectGarbage();
                new StringBuffer().append( "Loading step: " ).append( stateStep ).toString();
                // Level loading. The steps with work are 0 reset, 7 intro animation, 10
                // projectiles, 11 maps, 12 script, 13 grid and groups from the record, and 14
                // entering play; the rest are empty frames.
                switch( stateStep ) {
                    case 0:
                        paused = false;
                        Sound.stop();
                        // The level about to load becomes the saved progress of the current mode.
                        if( customMode ) {
                            customLevel = currentLevel;
                        } else {
                            savedLevel = currentLevel;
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
                        if( drawQueue == null ) {
                            drawQueue = new DrawEntity[ 100 ];
                        }
                        drawCount = 0;
                        if( !customMode ) {
                            // Normal levels take their tileset from levelTilesets, and custom
                            // games from the chosen map.
                            levelView.tileset = GameTables.levelTilesets[ currentLevel ];
                        } else {
                            levelView.tileset = customMap;
                        }
                        // The map geometry is rebuilt only when the tileset changes. Its three
                        // resources are 70, 71 and 72 plus 3 * tileset.
                        if( levelView.map == null || levelView.map.lineResourceId != 71 + 3 * levelView.tileset ) {
                            levelView.map = new Geometry( 70 + 3 * levelView.tileset, 71 + 3 * levelView.tileset, 72 + 3 * levelView.tileset );
                        }
                        levelView.init();
                        // The view starts centred: a 640-pixel map with a 320-pixel view gives
                        // viewX 160.
                        levelView.viewX = levelView.map.mapWidthPx - levelView.viewWidth >> 1;
                        levelView.viewY = levelView.map.mapHeightPx - levelView.viewHeight >> 1;
                        levelView.centerX = levelView.map.mapWidthPx >> 1;
                        levelView.centerY = levelView.map.mapHeightPx >> 1;
                        if( currentLevel == 11 ) {
                            intelView.tileset = 5;
                        } else {
                            intelView.tileset = 4;
                        }
                        if( intelView.map == null || intelView.map.lineResourceId != 71 + 3 * intelView.tileset ) {
                            intelView.map = new Geometry( 70 + 3 * intelView.tileset, 71 + 3 * intelView.tileset, 72 + 3 * intelView.tileset );
                        }
                        intelView.init();
                        intelView.viewX = intelView.map.mapWidthPx - intelView.viewWidth >> 1;
                        intelView.viewY = intelView.map.mapHeightPx - intelView.viewHeight >> 1;
                        intelView.centerX = intelView.map.mapWidthPx >> 1;
                        intelView.centerY = intelView.map.mapHeightPx >> 1;
                        levelView.map.markLineBlocks();
                        // From here on, cursor is the same object as levelView. The map is
                        // measured in 16-pixel tiles, so a 640x480 map gives 40x30 tiles.
                        MapView.tilesWide = ( cursor = levelView ).map.mapWidthPx / 16;
                        MapView.tilesHigh = cursor.map.mapHeightPx / 16;
                        cursor.setViewport( 0, 66, 320, 151, cursor.map.mapWidthPx, cursor.map.mapHeightPx );
                        Unit.resetAll();
                        break;
                    case 12:
                        if( !customMode ) {
                            // Only levels 0 to 11 have a level data entry here, although levelScripts
                            // holds 13 slots.
                            if( currentLevel < 12 ) {
                                Flags.load( levelScripts[ currentLevel ] );
                                new StringBuffer().append( "LEVEL1 + current_level:" ).append( 90 + currentLevel ).toString();
                                enemyRanges = computeStats();
                            }
                        } else {
                            Flags.clear();
                        }
                        // All flag values are cleared after the load and before startScript. In custom
                        // mode, flag 44 is then the only one set to 1.
                        for( int i = 0; i < Flags.values.length; i++ ) {
                            Flags.values[ i ] = 0;
                        }
                        if( customMode ) {
                            Flags.values[ 44 ] = 1;
                        }
                        if( customMode ) {
                            loadLevelData();
                            new StringBuffer().append( "LEVEL1 + current_level:" ).append( 90 + currentLevel ).toString();
                            enemyRanges = computeStats();
                            // In custom mode every map object from index 3 upward is emptied.
                            // Objects 0 to 2 are kept.
                            for( int i = 3; i < cursor.map.initialObjectCount; i++ ) {
                                cursor.map.disableObject( i );
                            }
                            startTime = timeMillis;
                        }
                        cursor.map.drawObjects();
                        Flags.startScript();
                        break;
                    case 13: {
                        // The empty grid is set up first. loadGame then replaces it when a record
                        // exists, and placeUnits adds any missing group.
                        startLevel();
                        // Flag 74 holds the level number.
                        Flags.values[ 74 ] = (byte) currentLevel;
                        loadGame( customMode ? 3 : 2 );
                        placeUnits( customMode ? 3 : 2 );
                    }
                    break;
                    case 14:
                        cursor.scrolling = true;
                        lastGold = gold;
                        // A level loaded after an interruption (paused) opens the pause menu
                        // instead of starting the music and play.
                        if( !paused ) {
                            Sound.stop();
                            Sound.play( 106 );
                            pushScreen( 21 );
                        } else {
                            pushScreen( 22 );
                        }
                        levelPhase = 2;
                        Overlay.reset();
                        cursor.refresh();
                        // Craters and rubble of the previous level are dropped.
                        levelView.map.addedObjectCount = 0;
                        intelView.map.addedObjectCount = 0;
                        softKeysDirty = true;
                        needsRedraw = true;
                        break;
                    default:
                        break;
                }
                // stateStep advances once per frame, so each numbered loading step runs in its own
                // frame. Numbers with no case pass as idle frames, and step 14 hands over to
                // screen 21 or 22.
                stateStep++;
            }
            break;
            case 10: {
                if( currentMenu == null ) {
                    currentMenu = helpTopicMenu;
                }
            }
            break;
            case 11: {
                // The help page is built once per visit; handleInput sets textView to null to
                // force a new build.
                if( textView == null ) {
                    layoutMenu();
                    textView = new Playback( 22 + this.helpPage, titleFont, Draw.getText( 28 + this.helpPage, null ), textFont, this.layoutWidth, this.pageHeight );
                }
            }
            break;
            case 17: {
                // Version page: title 38 and text 51 with the application version filled in. It
                // scrolls with the elapsed time.
                int frameMillis = (int)( timeMillis - this.lastTime );
                if( textView == null ) {
                    layoutMenu();
                    Label versionTemplate = Draw.getText( 51, GameScreen.emptyLabel );
                    textView = new Playback( 38, titleFont, versionTemplate.format( SDKMIDlet.a( "MIDlet-Version" ) ), textFont, this.layoutWidth, this.pageHeight );
                    break;
                }
                textView.update( frameMillis );
            }
            break;
            case 18: {
                // While the more-games screen runs, its key flags from handleInput are handled
                // once and then cleared. When it stops, the title screen returns.
                if( this.moreGamesScreen.running ) {
                    ProductAdScreen screen;
                    switch( ( screen = this.moreGamesScreen ).state ) {
                        case ProductAdScreen.ST_IDLE:
                            // keys 0x20 / 0x40 step through the products
                            if( ( screen.pressedKeys & 0x20 ) != 0 && screen.productMap.length > 0 ) {
                                screen.entryIndex--;
                                if( screen.entryIndex < 0 ) {
                                    screen.entryIndex = screen.productMap.length - 1;
                                }
                                screen.productIndex = screen.productMap[ screen.entryIndex ];
                                screen.selectProduct( screen.entryIndex );
                                break;
                            }
                            if( ( screen.pressedKeys & 0x40 ) != 0 && screen.productMap.length > 0 ) {
                                screen.entryIndex++;
                                screen.entryIndex %= screen.productMap.length;
                                screen.productIndex = screen.productMap[ screen.entryIndex ];
                                screen.selectProduct( screen.entryIndex );
                                break;
                            }
                            // Keys 8 and 0x10 switch tabs only when products exist and tabs are
                            // enabled. Otherwise flag 2 closes the screen, and 1 or 4 opens the
                            // buy link (tab 0) or the category link (tab 1).
                            if( ( screen.pressedKeys & 8 ) == 0 && ( screen.pressedKeys & 0x10 ) == 0 || screen.productMap.length <= 0 || !screen.tabsEnabled ) {
                                if( ( screen.pressedKeys & 2 ) != 0 ) {
                                    screen.running = false;
                                    break;
                                }
                                if( ( screen.pressedKeys & 1 ) == 0 && ( screen.pressedKeys & 4 ) == 0 ) {
                                    break;
                                }
                                if( screen.buttonMode == 0 ) {
                                    screen.linkUrl = screen.buyUris[ screen.entryIndex ];
                                    screen.leftSoftKey = screen.labels[ 7 ];
                                    screen.rightSoftKey = screen.labels[ 8 ];
                                    screen.state = ProductAdScreen.ST_INTRO;
                                    break;
                                }
                                if( screen.buttonMode == 1 ) {
                                    // The category link is used unless the mode is static, or WAP
                                    // static with an empty link; in that case a category page is
                                    // shown instead.
                                    if( screen.implMode != ProductAdScreen.MODE_STATIC && ( screen.implMode != ProductAdScreen.MODE_WAPSTATIC
                                            || screen.catUris[ screen.entryIndex ] != null && screen.catUris[ screen.entryIndex ].compareTo( "" ) != 0 ) ) {
                                        screen.leftSoftKey = screen.labels[ 7 ];
                                        screen.rightSoftKey = screen.labels[ 8 ];
                                        screen.linkUrl = screen.catUris[ screen.entryIndex ];
                                        screen.state = ProductAdScreen.ST_INTRO;
                                        break;
                                    }
                                    screen.leftSoftKey = null;
                                    screen.rightSoftKey = screen.labels[ ProductAdScreen.IMG_SOFTKEYCANCEL ];
                                    screen.state = ProductAdScreen.ST_CATEGORY;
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
                        case ProductAdScreen.ST_INTRO:
                            if( ( screen.pressedKeys & 2 ) != 0 ) {
                                screen.leftSoftKey = screen.labels[ ProductAdScreen.IMG_SOFTKEYBUY ];
                                screen.rightSoftKey = screen.labels[ ProductAdScreen.IMG_SOFTKEYCANCEL ];
                                screen.state = ProductAdScreen.ST_IDLE;
                                break;
                            }
                            if( ( screen.pressedKeys & 1 ) != 0 ) {
                                // Confirming opens the link through the platform, waits briefly,
                                // and then ends the application. All errors are ignored.
                                Sound.stop();
                                String url = screen.linkUrl;
                                try {
                                    try {
                                        Thread.sleep( 20L );
                                        Thread.yield();
                                    } catch( Exception ignored ) {}
                                    screen.midlet.platformRequest( url );
                                    try {
                                        Thread.sleep( 500L );
                                        Thread.yield();
                                    } catch( Exception ignored ) {}
                                    screen.midlet.notifyDestroyed();
                                } catch( Exception ignored ) {}
                            }
                            break;
                        case ProductAdScreen.ST_CATEGORY:
                            if( ( screen.pressedKeys & 2 ) != 0 ) {
                                screen.leftSoftKey = screen.labels[ ProductAdScreen.IMG_SOFTKEYBUY ];
                                screen.rightSoftKey = screen.labels[ ProductAdScreen.IMG_SOFTKEYCANCEL ];
                                screen.state = ProductAdScreen.ST_IDLE;
                            }
                            break;
                        default:
                            break;
                    }
                    screen.pressedKeys = 0;
                    break;
                }
                pushScreen( 6 );
            }
            break;
            case 19: {
                if( currentMenu == null ) {
                    currentMenu = optionsMenu;
                    prepareMenu();
                }
            }
            break;
            case 20: {
                if( currentMenu == null ) {
                    currentMenu = quitMenu;
                }
            }
            break;
            case 21: {
                updateFrame( timeMillis );
            }
            break;
            case 22: {
                if( currentMenu == null ) {
                    currentMenu = pauseMenu;
                    prepareMenu();
                }
                // The pause menu draws over the map, so the HUD and soft keys are redrawn each
                // frame.
                GameScreen.softKeysDirty = true;
                GameScreen.needsRedraw = true;
            }
            break;
            case 23: {
                if( currentMenu == null ) {
                    currentMenu = restartMenu;
                }
            }
            break;
            case 24: {
                if( currentMenu == null ) {
                    currentMenu = quitLevelMenu;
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
                    currentMenu = customSetupMenu;
                    prepareMenu();
                }
            }
            break;
            case 29: {
                if( currentMenu == null ) {
                    currentMenu = customMenu;
                }
            }
            break;
            case 31: {
                int frameMillis = (int)( timeMillis - this.lastTime );
                if( textView != null ) {
                    textView.update( frameMillis );
                }
            }
            break;
            case 32: {
                if( currentMenu == null ) {
                    currentMenu = eraseMenu;
                }
            }
            break;
            case 33: {
                if( currentMenu == null ) {
                    currentMenu = eraseMenu;
                }
            }
            break;
            case 34: {
                // This loading screen waits four frames, counting stateStep 0 to 3. It then loads
                // the loading image once, resets stateStep and switches to nextState. Both
                // branches return, so the shared lastTime update below is done here instead.
                switch( stateStep ) {
                    case 4: {
                        if( GameScreen.introImage == null ) {
                            GameScreen.introImage = ImageLoader.loadImage( 20 + currentChapter() );
                        }
                        stateStep = 0;
                        pushScreen( GameScreen.nextState );
                        this.lastTime = timeMillis;
                        return;
                    }
                    default: {
                        stateStep++;
                        this.lastTime = timeMillis;
                        return;
                    }
                }
            }
            case 35: {
                Draw.collectGarbage();
                // The loading animation is created on the first frame, so paint can show progress
                // during the later steps.
                if( this.loadingSprite == null ) {
                    this.loadingSprite = new Layer();
                    this.loadingSprite.load( ImageLoader.loadData( 23 ), 1 );
                    this.loadingSprite.images[ 0 ] = ImageLoader.loadImage( 24 );
                }
                this.loadingSprite.advance( 0, 1 );
                // One resource group is loaded per frame, steps 0 to 31. Step 31 moves to screen
                // 2, and stateStep was reset to 0 by state 1 before this sequence starts.
                switch( stateStep ) {
                    case 0:
                        this.background = ImageLoader.loadImage( 26 );
                        ImageLoader.closeStream();
                        break;
                    case 1: {
                        this.iconSheet = new Layer();
                        this.iconSheet.load( ImageLoader.loadData( 27 ), 1 );
                        this.iconSheet.images[ 0 ] = ImageLoader.loadImage( 28 );
                        byte[] data = ImageLoader.loadData( 89 );
                        ProductAdScreen screen = this.moreGamesScreen;

                        // product table: count, names, three short tables, then the text ids
                        int byteIndex = 1;
                        // Byte 0 is skipped. Byte 1 is the product count, followed by that many
                        // names, each preceded by its length.
                        byte productCount = data[ byteIndex++ ];
                        screen.productIds = new String[ productCount ];
                        screen.logoTextIds = new short[ productCount ];
                        screen.buttonTextIds = new short[ productCount ];
                        screen.bannerTextIds = new short[ productCount ];
                        for( int i = 0; i < productCount; i++ ) {
                            byte length = data[ byteIndex++ ];
                            screen.productIds[ i ] = new String( data, byteIndex, length );
                            byteIndex += length;
                        }
                        // The three short tables lie back to back, 2 * count bytes each; with 3
                        // products, entries are read at byteIndex, +6 and +12.
                        int buyTableOffset = productCount << 1;
                        int catTableOffset = productCount << 2;
                        for( int i = 0; i < productCount; i++ ) {
                            screen.logoTextIds[ i ] = Draw.readShort( data, byteIndex );
                            screen.buttonTextIds[ i ] = Draw.readShort( data, byteIndex + buyTableOffset );
                            screen.bannerTextIds[ i ] = Draw.readShort( data, byteIndex + catTableOffset );
                            byteIndex += 2;
                        }
                        // The text ids come right after the third table. After the loop, byteIndex
                        // points at the end of the first table, so adding catTableOffset skips the
                        // other two.
                        int textOffset = byteIndex + catTableOffset;
                        for( int i = 0; i < screen.labels.length; i++ ) {
                            screen.labelIds[ i ] = Draw.readShort( data, textOffset );
                            textOffset += 2;
                        }
                        // The menus are built here because buildMenus needs the product data for
                        // the more-games item.
                        buildMenus();
                    }
                    break;
                    case 2: {
                        GameScreen.pageLayer = new Layer();
                        GameScreen.pageLayer.load( ImageLoader.loadData( 29 ), 1 );
                        GameScreen.pageLayer.images[ 0 ] = ImageLoader.loadImage( 30 );
                    }
                    break;
                    case 3: {
                        // unitSprites has 16 slots, but only the indices loaded in the steps
                        // below are filled. Slots 1, 8, 9 and 14 stay null.
                        GameScreen.unitSprites = new Layer[ 16 ];
                        GameScreen.unitSprites[ 0 ] = new Layer();
                        GameScreen.unitSprites[ 0 ].load( ImageLoader.loadData( 31 ), 1 );
                        GameScreen.unitSprites[ 0 ].images[ 0 ] = ImageLoader.loadImage( 32 );
                    }
                    break;
                    case 4: {
                        GameScreen.unitSprites[ 2 ] = new Layer();
                        GameScreen.unitSprites[ 2 ].load( ImageLoader.loadData( 33 ), 1 );
                        GameScreen.unitSprites[ 2 ].images[ 0 ] = ImageLoader.loadImage( 34 );
                    }
                    break;
                    case 5: {
                        GameScreen.unitSprites[ 3 ] = new Layer();
                        GameScreen.unitSprites[ 3 ].load( ImageLoader.loadData( 35 ), 1 );
                        GameScreen.unitSprites[ 3 ].images[ 0 ] = ImageLoader.loadImage( 36 );
                    }
                    break;
                    case 6: {
                        GameScreen.unitSprites[ 6 ] = new Layer();
                        GameScreen.unitSprites[ 6 ].load( ImageLoader.loadData( 37 ), 1 );
                        GameScreen.unitSprites[ 6 ].images[ 0 ] = ImageLoader.loadImage( 38 );
                    }
                    break;
                    case 7: {
                        GameScreen.unitSprites[ 7 ] = new Layer();
                        GameScreen.unitSprites[ 7 ].load( ImageLoader.loadData( 40 ), 1 );
                        GameScreen.unitSprites[ 7 ].images[ 0 ] = ImageLoader.loadImage( 41 );
                    }
                    break;
                    case 8: {
                        GameScreen.unitSprites[ 4 ] = new Layer();
                        // Sheets 4 and 5 get a second image recoloured from a palette resource.
                        // paintPicturePanel and the intel buttons choose between them through
                        // imageSet.
                        GameScreen.unitSprites[ 4 ].load( ImageLoader.loadData( 43 ), 2 );
                        GameScreen.unitSprites[ 4 ].images[ 0 ] = ImageLoader.loadImage( 44 );
                        GameScreen.unitSprites[ 4 ].images[ 1 ] = ImageLoader.loadPalettedImage( 44, 45 );
                    }
                    break;
                    case 9: {
                        GameScreen.unitSprites[ 5 ] = new Layer();
                        GameScreen.unitSprites[ 5 ].load( ImageLoader.loadData( 46 ), 2 );
                        GameScreen.unitSprites[ 5 ].images[ 0 ] = ImageLoader.loadImage( 47 );
                        GameScreen.unitSprites[ 5 ].images[ 1 ] = ImageLoader.loadPalettedImage( 47, 48 );
                    }
                    break;
                    case 10: {
                        GameScreen.unitSprites[ 10 ] = new Layer();
                        GameScreen.unitSprites[ 10 ].load( ImageLoader.loadData( 49 ), 1 );
                        GameScreen.unitSprites[ 10 ].images[ 0 ] = ImageLoader.loadImage( 50 );
                    }
                    break;
                    case 11: {
                        GameScreen.unitSprites[ 12 ] = new Layer();
                        GameScreen.unitSprites[ 12 ].load( ImageLoader.loadData( 51 ), 1 );
                        GameScreen.unitSprites[ 12 ].images[ 0 ] = ImageLoader.loadImage( 52 );
                    }
                    break;
                    case 12: {
                        GameScreen.unitSprites[ 11 ] = new Layer();
                        GameScreen.unitSprites[ 11 ].load( ImageLoader.loadData( 53 ), 1 );
                        GameScreen.unitSprites[ 11 ].images[ 0 ] = ImageLoader.loadImage( 54 );
                    }
                    break;
                    case 13: {
                        GameScreen.unitSprites[ 13 ] = new Layer();
                        GameScreen.unitSprites[ 13 ].load( ImageLoader.loadData( 55 ), 1 );
                        GameScreen.unitSprites[ 13 ].images[ 0 ] = ImageLoader.loadImage( 56 );
                    }
                    break;
                    case 14: {
                        GameScreen.unitSprites[ 15 ] = new Layer();
                        GameScreen.unitSprites[ 15 ].load( ImageLoader.loadData( 57 ), 1 );
                        GameScreen.unitSprites[ 15 ].images[ 0 ] = ImageLoader.loadImage( 58 );
                    }
                    break;
                    case 15: {
                        Tile.buildingSheet = new Layer();
                        Tile.buildingSheet.load( ImageLoader.loadData( 59 ), 1 );
                        Tile.buildingSheet.images[ 0 ] = ImageLoader.loadImage( 60 );
                    }
                    break;
                    case 16: {
                        Tile.unpoweredSheet = new Layer();
                        Tile.unpoweredSheet.load( ImageLoader.loadData( 61 ), 1 );
                        Tile.unpoweredSheet.images[ 0 ] = ImageLoader.loadImage( 62 );
                    }
                    break;
                    case 17: {
                        this.action27Sprite = new Layer();
                        this.action27Sprite.load( ImageLoader.loadData( 64 ), 1 );
                        this.action27Sprite.images[ 0 ] = ImageLoader.loadImage( 65 );
                    }
                    break;
                    case 18: {
                        this.action17Sprite = new Layer();
                        this.action17Sprite.load( ImageLoader.loadData( 66 ), 1 );
                        this.action17Sprite.images[ 0 ] = ImageLoader.loadImage( 67 );
                    }
                    break;
                    case 19: {
                        this.action18Sprite = new Layer();
                        this.action18Sprite.load( ImageLoader.loadData( 68 ), 1 );
                        this.action18Sprite.images[ 0 ] = ImageLoader.loadImage( 69 );
                    }
                    break;
                    case 20: {
                        this.cursorLayer = new Layer();
                        this.cursorLayer.load( ImageLoader.loadData( 10 ), 1 );
                        this.cursorLayer.images[ 0 ] = ImageLoader.loadImage( 11 );
                    }
                    break;
                    case 21: {
                        GameScreen.canvasPanel = new Layer();
                        GameScreen.canvasPanel.load( ImageLoader.loadData( 12 ), 1 );
                        GameScreen.canvasPanel.images[ 0 ] = ImageLoader.loadImage( 13 );
                    }
                    break;
                    case 22: {
                        GameScreen.portraitSprite = new Layer();
                        GameScreen.portraitSprite.load( ImageLoader.loadData( 14 ), 1 );
                        GameScreen.portraitSprite.images[ 0 ] = ImageLoader.loadImage( 15 );
                    }
                    break;
                    case 23: {
                        GameScreen.hudLayer = new Layer();
                        GameScreen.hudLayer.load( ImageLoader.loadData( 16 ), 1 );
                        GameScreen.hudLayer.images[ 0 ] = ImageLoader.loadImage( 17 );
                        // The briefing animator is built on hudLayer, so it must be created
                        // after that layer has loaded.
                        GameScreen.animator = new Briefing( GameScreen.hudLayer );
                    }
                    break;
                    case 24: {
                        GameScreen.explosionSprite = new Layer();
                        GameScreen.explosionSprite.load( ImageLoader.loadData( 18 ), 1 );
                        GameScreen.explosionImage = ImageLoader.loadImage( 19 );
                        GameScreen.explosionSprite.images[ 0 ] = GameScreen.explosionImage;
                    }
                    break;
                    case 25: {
                        // Projectiles draw with the recoloured image.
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
                        Projectiles.explosionSheet = GameScreen.explosionSprite;
                        Projectiles.explosionImage = GameScreen.explosionImage;
                        Projectiles.explosionSheet.images[ 0 ] = Projectiles.explosionImage;
                    }
                    break;
                    case 27: {
                        MapEvent.layer = new Layer();
                        MapEvent.layer.load( ImageLoader.loadData( 112 ), 1 );
                        MapEvent.layer.images[ 0 ] = ImageLoader.loadImage( 113 );
                    }
                    break;
                    case 28: {
                        // Both map views exist from here on; their maps are loaded per level in
                        // step 11.
                        GameScreen.levelView = new MapView();
                        Geometry.images[ 0 ] = ImageLoader.loadImage( 110 );
                        Geometry.loadModules( 111 );
                        GameScreen.intelView = new MapView();
                    }
                    break;
                    case 29: {
                        // The three music tracks: 104 in the menus, 106 in battle, and 105 for the
                        // pause menu during base building.
                        Sound.load( 104 );
                        Sound.load( 105 );
                        Sound.load( 106 );
                    }
                    break;
                    case 30:
                        loadLevelScripts();
                        loadMapBlocks();
                        break;
                    case 31: {
                        pushScreen( 2 );
                    }
                    break;
                    default:
                        break;
                }
                stateStep++;
            }
            break;
            default: break;
        }
        // State 34 returns before this point; every other state records its frame time here.
        this.lastTime = timeMillis;
    }

	/**
	 * Draws one frame for the current state; states not listed draw nothing of their own, but the
	 * soft-key labels below are still drawn whenever softKeysDirty is set.
	 */
	public final void paint(Graphics graphics) {
		Draw.begin(graphics);
		switch (state) {
			case 2: {
					clearScreen(graphics);
					if (bannerImage != null) {
						graphics.drawImage(bannerImage, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				break;
			case 1: {
					clearScreen(graphics);
				}
				break;
			case 9: {
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 320, 240);
				if (loadingSprite != null) {
					loadingSprite.drawAnimation(0, graphics, 50, 0);
				}
				// 进度条：按 stateStep 裁剪填充帧的宽度
				int progress = (158 * stateStep) / 14;
				Rect cursorBounds = new Rect();
				loadingSprite.getBounds(10, cursorBounds);
				// The clip is progress pixels wide, so the fill frame (10) grows with the loading
				// steps; step 7 shows 79 of 158 pixels.
				graphics.setClip(50 + cursorBounds.x, cursorBounds.y, progress, cursorBounds.height);
				loadingSprite.drawFrame(10, graphics, 50, 0);
			}
				break;
			case 17:
				paintActiveMenu(graphics, 160, Graphics.HCENTER, true);
				break;
			case 5:
				iconSheet.drawFrame(10, graphics, 160, 120);
				break;
			case 31: {
				paintActiveMenu(graphics, 160, Graphics.HCENTER, true);
				break;
			}
			case 35: {
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 320, 240);
				// The frame that enters this state from state 1 has no loading sprite yet.
				if (loadingSprite == null) {
					break;
				}
				loadingSprite.drawAnimation(0, graphics, 50, 0);
				// Same 14-step progress bar as state 9.
				int progress = (158 * stateStep) / 14;
				Rect cursorBounds = new Rect();
				loadingSprite.getBounds(10, cursorBounds);
				graphics.setClip(
						50 + cursorBounds.x,
						cursorBounds.y,
						progress,
						cursorBounds.height
				);

				loadingSprite.drawFrame(10, graphics, 50, 0);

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
					// Setting screenDirty before drawMenu makes every repaint of these states redraw
					// the full background, since drawMenu clears screenDirty on exit.
					screenDirty = true;
					drawMenu(graphics, true);
				}
				break;
			case 18: {
					this.moreGamesScreen.paint(graphics);
				}
				break;
			case 21: {
				// While a popup is open in levelPhase 7, 3 or 4 the board is repainted only once after
				// screenDirty is set; later frames return early and also skip the soft-key labels.
				if ((levelPhase != 7 && levelPhase != 3 && levelPhase != 4) || textView == null || screenDirty) {
					paintBoard(graphics);
					break;
				}
				return;
			}
			case 22:
				// The pause menu is drawn over the full board on every frame.
				screenDirty = true;
				paintBoard(graphics);
				drawMenu(graphics, false);
				break;
			case 11: {
				// The help page repaints only after screenDirty has been set.
				if (screenDirty) {
					paintActiveMenu(graphics, 5, Graphics.LEFT, false);
				} else {
					return;
				}
				break;
			}

			case 25: {
				// The help page is drawn only on the first frame after screenDirty is set; without
				// this guard the page and the scroll arrows would be redrawn every frame.
				if (!screenDirty) {
					return;
				}

				clearScreen(graphics);
				if (pageLayer != null && textView != null) {
					pageLayer.drawFrame(0, graphics, 0, 0);
					int x = pageLayer.getPoint(-1, 0, 0, 0);
					int y = pageLayer.getPoint(-1, 0, 0, 1);
					// The chapter picture sits at point 0 of frame 0, anchored at its bottom left.
					graphics.drawImage(introImage, x, y, Graphics.LEFT | Graphics.BOTTOM);
					// 底部文本条
					pageLayer.drawFrame(2, graphics, 0, 240);
					// Text starts at (105, 70), and arrows at x 307 mark more text below or above.
					textView.draw(105, 70, 0);
					if (textView.hasNext()) {
						iconSheet.drawAnimation(3, graphics, 307, 186, 0);
					}
					if (textView.hasPrevious()) {
						iconSheet.drawAnimation(2, graphics, 307, 70, 0);
					}
				}

				break;
			}
			case 30: {

				clearScreen(graphics);
				if (pageLayer != null) {
					// 背景贴图
					pageLayer.drawFrame(1, graphics, 0, 0);
					// 底部文本条
					pageLayer.drawFrame(2, graphics, 0, 240);
					// 烟花效果
					if (sparkPause == 0) {
						// A spark grows for 14 frames, drawn as a dot inside a red circle of
						// growing radius. Then a new random spot is chosen (x 15 to 304, y 35 to
						// 169) and 10 frames pass.
						sparkRadius = (sparkRadius + 1) % 15;
						if (sparkRadius == 0) {
							sparkX = 15 + Math.abs(random.nextInt()) % 290;
							sparkY = 35 + Math.abs(random.nextInt()) % 135;
							sparkPause = 10;
						} else {
							int radius = sparkRadius;
							graphics.setColor(16711680); // red
							graphics.fillRect(sparkX, sparkY, 1, 1);
							graphics.drawArc(sparkX - radius / 2, sparkY - radius / 2, radius, radius, 0, 360);
						}
					} else {
						sparkPause--;
					}
					Draw.setFont(hudFont);
					int lineHeight = Draw.lineHeight();
					int offset = 0;
					// Result rows are two lines apart: labels at x 10 and values right-aligned at
					// 310.
					Draw.drawText(Draw.getText(254, emptyLabel), 10, 40 + offset, Graphics.LEFT);
					offset += lineHeight << 1;
					Draw.drawText(Draw.getText(256, emptyLabel), 10, 40 + offset, Graphics.LEFT);
					Draw.drawText(new Label("" + enemiesDestroyed, 1), 310, 40 + offset, Graphics.RIGHT);
					offset += lineHeight << 1;
					Draw.drawText(Draw.getText(257, emptyLabel), 10, 40 + offset, Graphics.LEFT);
					Draw.drawText(new Label("" + hitCount, 1), 310, 40 + offset, Graphics.RIGHT);
					offset += lineHeight << 1;
					Draw.drawText(Draw.getText(255, emptyLabel), 10, 40 + offset, Graphics.LEFT);
					Draw.drawText(new Label("" + unitsLost, 1), 310, 40 + offset, Graphics.RIGHT);
					offset += lineHeight << 1;
					Draw.drawText(Draw.getText(258, emptyLabel), 10, 40 + offset, Graphics.LEFT);
					Draw.drawText(new Label("" + buildingsLost, 1), 310, 40 + offset, Graphics.RIGHT);
					offset += lineHeight << 1;
					Draw.drawText(Draw.getText(259, emptyLabel), 10, 40 + offset, Graphics.LEFT);
					Draw.drawText(formatScore(goldEarned), 310, 40 + offset, Graphics.RIGHT);
					offset += lineHeight << 1;
					Draw.drawText(Draw.getText(260, emptyLabel), 10, 40 + offset, Graphics.LEFT);
					Draw.drawText(formatScore(goldSpent), 310, 40 + offset, Graphics.RIGHT);
					offset += lineHeight << 1;
					Draw.drawText(Draw.getText(261, emptyLabel), 10, 40 + offset, Graphics.LEFT);
					Draw.drawText(formatTime(elapsedMillis), 310, 40 + offset, Graphics.RIGHT);
					offset += lineHeight << 1;
					Draw.drawText(Draw.getText(262, emptyLabel), 10, 40 + offset, Graphics.LEFT);
					Draw.drawText(Draw.getText(rankTextId, emptyLabel), 310, 40 + offset, Graphics.RIGHT);
				}
				break;
			}

			case 34:
				iconSheet.drawFrame(10, graphics, 160, 120);
				break;

			case 27:
			{

				Draw.setClip(graphics, 0, 0, 320, 240);
				graphics.drawImage(background, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
				// Chapter title: the chapter name (text 151 + chapter) at y 192, with a "-word N-"
				// line above it.
				int chapterIndex = currentChapter();
				Label chapterLabel = Draw.getText(chapterIndex + 151, emptyLabel);

				Draw.setFont(titleFont);
				Draw.drawText(chapterLabel, 160, 192, Graphics.HCENTER | Graphics.TOP);
				chapterLabel = new Label("-", 1).append(Draw.getText(154, emptyLabel))
						.append(" ").append("" + (chapterIndex + 1)).append("-");
				Draw.drawText(chapterLabel, 160, 192 - Draw.lineHeight() - 5, Graphics.HCENTER | Graphics.TOP);

			}
				break;
			default:
				break;
		}

		// 底部左右软键文字
		if (softKeysDirty) {
			Draw.setClip(graphics, 0, 0, 320, 240);
			Draw.setFont(hudFont);
			// The labels are centred vertically in the 23-pixel bar that ends at y 238.
			int textY = 238 - (23 - Draw.lineHeight()) / 2;
			// In state 3 the labels are looked up with Draw.getDefaultLanguage() as an extra
			// argument; other states use the plain id.
			if (state == 3) {
				if (rightKeyTextId >= 0) {
					Draw.drawText(Draw.getText(Draw.getDefaultLanguage(), rightKeyTextId, emptyLabel), 317, textY, Graphics.RIGHT | Graphics.BOTTOM);
				}

				if (leftKeyTextId >= 0) {
					Draw.drawText(Draw.getText(Draw.getDefaultLanguage(), leftKeyTextId, emptyLabel), 3, textY, Graphics.LEFT | Graphics.BOTTOM);
				}
			} else {
				if (rightKeyTextId >= 0) {
					Draw.drawText(Draw.getText(rightKeyTextId, emptyLabel), 317, textY, Graphics.RIGHT | Graphics.BOTTOM);
				}

				if (leftKeyTextId >= 0) {
					Draw.drawText(Draw.getText(leftKeyTextId, emptyLabel), 3, textY, Graphics.LEFT | Graphics.BOTTOM);
				}
			}

			// In state 21 the soft keys are drawn once and then suppressed until updateButtons
			// sets softKeysDirty again.
			if (state == 21) {
				softKeysDirty = false;
			}
		}

	}

	private static Label formatScore(int value) {

		// Thousands are split off with a space and the rest padded to three digits: 12045 gives
		// "12 045", and 999 gives " 999".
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

		return new Label(text, 1);
	}

	private static Label formatTime(long millis) {
		// Minutes after a "0", then seconds padded to two digits: 125000 ms gives 02'05''.
		String text = "0" + (millis / 60000L) + "'";
		text = (millis / 1000L) % 60L > 9L ? text + (millis / 1000L) % 60L + "''" : text + "0" + (millis / 1000L) % 60L + "''";
		return new Label(text, 1);
	}

	// 从 startColor（顶部）到 endColor 的竖直渐变，每隔一行画一条
	private static void drawGradient(Graphics graphics, int x, int y, int width, int height, int spare1, int spare2, int endColor, int startColor) {

		// The colour moves from startColor at step 0 to endColor at the last step, one 1-pixel
		// line on every second row across all 320 pixels.
		int endRed = endColor >> 16 & 255;
		int endGreen = endColor >> 8 & 255;
		int endBlue = endColor & 255;
		int startRed = startColor >> 16 & 255;
		int startGreen = startColor >> 8 & 255;
		int startBlue = startColor & 255;
		// steps is half the height; a height of 40 gives 21 lines, at rows 0, 2, ..., 40.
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
	 * withBackground true draws the background and banner first and starts items below the banner; false
	 * starts at y 60 over whatever is already on screen. Items with flag bit 8 are hidden and take
	 * no row.
	 */
	private void drawMenu(Graphics graphics, boolean withBackground) {
		if (currentMenu == null) return;
		if (withBackground) {
			if (background != null) {
				graphics.drawImage(background, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				clearScreen(graphics);
			}
			if (logoImage != null) {
				graphics.drawImage(logoImage, 160, 40, Graphics.HCENTER | Graphics.TOP);
			}
		}
		int y = 0;
		if (withBackground) {
			// With the background, items start below the logo; over the map they start at y 60.
			y = 40 + logoHeight;
		} else {
			y = 60;
		}

		// 菜单标题
		if (currentMenu.id != 0xFFFFFF9C) {
			// The language list takes its header and its labels per language index.
			Label title = this.currentMenu == languageMenu ?
					Draw.getText(currentMenu.cursor, currentMenu.id, null) :
					Draw.getText(currentMenu.id, emptyLabel);

			Draw.setFont(titleFont);
			Draw.textWidth(title);
			// wrap returns the line count in lines[0], which also advances y past the whole
			// wrapped title.
			short[] lines = Draw.wrap(title, null, 310, (short) 124);
			Draw.drawLines(title, lines, 1, lines[0], 160, y, Graphics.HCENTER | Graphics.TOP);
			y += lines[0] * Draw.lineHeight();
			graphics.setColor(2241433);
		}

		// 15 pixels separate the header from the items.
		y += 15;
		Draw.setFont(titleFont);
		int rowHeight = Draw.lineHeight();
		// Setup screen rows are two lines tall, since value items show their value on the next
		// line.
		if (state == 28) {
			rowHeight += Draw.lineHeight();
		}
		int selectedRow = currentMenu.cursor;

		int first;
		// Window of up to 8 visible items. Near the end, first backs off so the cursor is not the
		// top row, and the loop then walks back over up to 4 visible items. With 10 items and
		// cursor 7, first is 5 and then 1, so items 1 to 8 show.
		if (currentMenu.cursor + 4 >= currentMenu.count - 1) {
			first = selectedRow - (currentMenu.cursor + 4 - currentMenu.count + 1);
		} else {
			first = selectedRow;
		}
		if (first <= 0) {
			first = 0;
		}
		// 从光标处向上回退，最多越过 4 个可见项
		int shown = 0;
		for (; shown < 4 && first != 0; first--) {
			if ((currentMenu.flags[first] & 8) == 0) {
				shown++;
			}
		}
		int drawn = 0;
		boolean hasAbove = false;
		// hasAbove is true when a visible item lies before first.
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

		for (int item = first; item < currentMenu.count && drawn < 8; item++) {
			if ((currentMenu.flags[item] & 8) == 0) {
				drawn++;
				Object font = null;
				// The selected row uses the title font and the others the text font.
				if (currentMenu.cursor == item) {
					font = titleFont;
				} else {
					font = textFont;
				}

				Label text = this.currentMenu == languageMenu ?
						Draw.getText(item, currentMenu.ids[item], null) :
						Draw.getText(currentMenu.ids[item], emptyLabel);

				Draw.setFont(font);
				if ((currentMenu.flags[item] & 2) == 0) {
					if (currentMenu.leftAlign[item] == 0) {
						Draw.drawText(text, 160, y, Graphics.HCENTER);
					} else {
						Draw.drawText(text, 3, y, Graphics.LEFT);
					}

					if (state == 7) {
						// 未达到所需进度的关卡两侧画标记
						int requiredLevel = 0;
						switch (currentMenu.ids[item]) {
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
						// Items whose required level is above savedLevel get lock markers on both
						// sides unless gameCompleted is set.
						if (requiredLevel > savedLevel && !gameCompleted) {
							int textWidth = Draw.textWidth(text);

							if (currentMenu.leftAlign[item] == 0) {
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
					// valueX is 3 pixels to the right of a centred label's right edge.
					int valueX = (textWidth + 320) / 2 + 3;
					switch (currentMenu.ids[item]) {
						case 34: {
							// The on/off label id is 5 or 6; volume 0 selects 6 here, while
							// vibrationEnabled true selects 5 below, so the two items read their flags
							// in opposite sense.
							Label onOff = Draw.getText(5 + (volume == 0 ? 1 : 0), null);
							Label combined = text.append(" ").append(onOff);

							if (currentMenu.leftAlign[item] == 0) {
								Draw.drawText(combined, 160, y, Graphics.HCENTER);
							} else {
								Draw.drawText(combined, 3, y, Graphics.LEFT);
							}

							if (currentMenu.cursor == item) {
								int combinedWidth = Draw.textWidth(combined);
								iconSheet.drawAnimation(7, graphics, (320 - combinedWidth) / 2 - 2, y + rowHeight / 2);
								iconSheet.drawAnimation(6, graphics, (320 - combinedWidth) / 2 + combinedWidth + 2, y + rowHeight / 2);
							}
							break;
						}

						case 42: {
							if (currentMenu.leftAlign[item] == 0) {
								Draw.drawText(text, 160, y, Graphics.HCENTER);
							} else {
								Draw.drawText(text, 3, y, Graphics.LEFT);
							}
							// The funds value text is 43 + customFunds.
							Label value = Draw.getText(43 + customFunds, null);
							if (currentMenu.cursor == item) {
								int width = Draw.textWidth(value);
								if (currentMenu.leftAlign[item] == 0) {
									Draw.drawText(value, valueX, y + Draw.lineHeight(), Graphics.LEFT);
								} else {
									Draw.drawText(value, 306, y + Draw.lineHeight(), Graphics.RIGHT);
								}

								iconSheet.drawAnimation(7, graphics, 320 - width - 9 - 3 - 2, y + Draw.lineHeight() + Draw.lineHeight() / 2);
								iconSheet.drawAnimation(6, graphics, 306, y + Draw.lineHeight() + Draw.lineHeight() / 2);
							} else if (currentMenu.leftAlign[item] == 0) {
								Draw.drawText(value, valueX, y + Draw.lineHeight(), Graphics.LEFT);
							} else {
								Draw.drawText(value, 317, y + Draw.lineHeight(), Graphics.RIGHT);
							}
							break;
						}

						case 47: {
							Label onOff = Draw.getText(5 + (vibrationEnabled ? 0 : 1), null);
							Label combined = text.append(" ").append(onOff);

							if (currentMenu.leftAlign[item] == 0) {
								Draw.drawText(combined, 160, y, Graphics.HCENTER);
							} else {
								Draw.drawText(combined, 3, y, Graphics.LEFT);
							}

							if (currentMenu.cursor == item) {
								int combinedWidth = Draw.textWidth(combined);
								iconSheet.drawAnimation(7, graphics, (320 - combinedWidth) / 2 - 2, y + rowHeight / 2);
								iconSheet.drawAnimation(6, graphics, (320 - combinedWidth) / 2 + combinedWidth + 2, y + rowHeight / 2);
							}
							break;
						}

						case 48: {
							if (currentMenu.leftAlign[item] == 0) {
								Draw.drawText(text, 160, y, Graphics.HCENTER);
							} else {
								Draw.drawText(text, 3, y, Graphics.LEFT);
							}
							// The map name text is 115 + customMap.
							Label value = Draw.getText(115 + customMap, null);
							if (currentMenu.cursor == item) {
								int width = Draw.textWidth(value);
								if (currentMenu.leftAlign[item] == 0) {
									Draw.drawText(value, valueX, y + Draw.lineHeight(), Graphics.LEFT);
								} else {
									Draw.drawText(value, 306, y + Draw.lineHeight(), Graphics.RIGHT);
								}

								iconSheet.drawAnimation(7, graphics, 320 - width - 9 - 3 - 2, y + Draw.lineHeight() + Draw.lineHeight() / 2);
								iconSheet.drawAnimation(6, graphics, 306, y + Draw.lineHeight() + Draw.lineHeight() / 2);
							} else if (currentMenu.leftAlign[item] == 0) {
								Draw.drawText(value, valueX, y + Draw.lineHeight(), Graphics.LEFT);
							} else {
								Draw.drawText(value, 317, y + Draw.lineHeight(), Graphics.RIGHT);
							}
							break;
						}

						case 49: {
							Label onOff = Draw.getText(5 + (isMuted ? 0 : 1), null);
							if (currentMenu.leftAlign[item] == 0) {
								Draw.drawText(onOff, valueX, y, Graphics.LEFT);
							} else {
								Draw.drawText(onOff, 317, y, Graphics.RIGHT);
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
		int visible = 0;

		// visible counts the items from first on; more than 8 means some lie below the window.
		for (int i = first; i < currentMenu.count; i++) {
			if ((currentMenu.flags[i] & 8) == 0) {
				visible++;
			}
		}

		if (visible > 8) {
			iconSheet.drawAnimation(5, graphics, 160, y);
		}

		iconSheet.advance(4, 1);
		iconSheet.advance(5, 1);
		iconSheet.advance(7, 1);
		iconSheet.advance(6, 1);

		// Cleared so states that check screenDirty skip redrawing until something sets it again.
		screenDirty = false;
	}

	// 按当前阶段设置左右软键文字编号
	private static void updateButtons() {
		// Both soft keys start hidden (-1); each levelPhase case turns on only its own labels.
		rightKeyTextId = -1;
		leftKeyTextId = -1;
		switch (levelPhase) {
			// In base building the labels are 16 and 11, and in the command or group mode 7 and 9.
			case 1:
				leftKeyTextId = 16;
				rightKeyTextId = 11;
				switch (baseMode) {
					case 1:
						leftKeyTextId = 7;
						rightKeyTextId = 9;

						break;
					case 2:
						leftKeyTextId = 7;
						rightKeyTextId = 9;

				}
				needsRedraw = true;
				softKeysDirty = true;
				break;
			case 2:
				// The left key in battle cycles groups, so its label shows only with more than one
				// group.
				if (groupCount > 1) {
					leftKeyTextId = 15;
				} else {
					leftKeyTextId = -1;
				}

				rightKeyTextId = 11;
				break;
			case 3:
				// Story popup: label 13 while more text follows and 10 on the last page.
				if (textView != null) {
					if (textView.hasNext()) {
						leftKeyTextId = 13;
					} else {
						leftKeyTextId = 10;
					}
				}
				break;
			case 4:
				// Popup 4 has its own labels 17 and 12; other confirm popups use 5 and 6.
				if (popupType == 4) {
					leftKeyTextId = 17;
					rightKeyTextId = 12;
				} else {
					leftKeyTextId = 5;
					rightKeyTextId = 6;
				}
				break;

			case 5:
				leftKeyTextId = 10;
				rightKeyTextId = -1;
				break;

			case 6:
				leftKeyTextId = -1;

				// In the letterboxed sequence the right label shows only while the message box is
				// visible, matching the back-key handling that sets flag 76.
				if (MessageBox.visible) {
					rightKeyTextId = 14;
				} else {
					rightKeyTextId = -1;
				}
				break;

			case 7:
				leftKeyTextId = 13;
				rightKeyTextId = -1;
		}

		needsRedraw = true;
		softKeysDirty = true;

	}

   private static void updateSoftKeys() {
      // Labels are chosen from the state and then compared with the old ones.
      int prevLeftLabel = leftKeyTextId;
      int prevRightLabel = rightKeyTextId;
      leftKeyTextId = -1;
      rightKeyTextId = -1;
      switch(state) {
      case 3:
         // State 3 uses label 2 on the left, and label 3 on the right when it was opened from the
         // options.
         leftKeyTextId = 2;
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
         leftKeyTextId = 10;
         break;
      // Option menus show label 15 while a value item is selected and 10 otherwise.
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
               leftKeyTextId = 15;
               break;
            default:
               leftKeyTextId = 10;
            }
         }
         break;
      case 21:
         // Play hands over to updateButtons, which picks labels by levelPhase.
         updateButtons();
      }

      switch(state) {
      case 3:
         if (prevState == 19) {
            rightKeyTextId = 3;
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
         rightKeyTextId = 9;
      }

      // softKeysDirty is only set when the layout values change and is never cleared here. It gates
      // the second HUD layer in paintHud.
      if (prevLeftLabel != leftKeyTextId || prevRightLabel != rightKeyTextId) {
         softKeysDirty = true;
      }

   }

   private static void shadeMapView(Graphics g) {
      // Shades the map view with a gradient from black at the top to white at the middle and back
      // to black, drawn as a line on every second row.
      drawGradient(g, 0, cursor.screenY, 320, cursor.viewHeight / 2, 1, 1, 16777215, 0);
      // When the half height is odd, the second half starts one row lower, so its lines stay on
      // the same every-second-row pattern.
      if ((cursor.viewHeight / 2) % 2 == 0) {
         drawGradient(g, 0, cursor.screenY + cursor.viewHeight / 2, 320, cursor.viewHeight / 2 + 2, 1, 1, 0, 16777215);
      } else {
         drawGradient(g, 0, cursor.screenY + cursor.viewHeight / 2 + 1, 320, cursor.viewHeight / 2 + 2, 1, 1, 0, 16777215);
      }

   }

   private void paintHud(Graphics g) {
      Draw.setClip(g, 0, 0, 320, 240);
      if (state == 22) {
         shadeMapView(g);
      }

      if (needsRedraw) {
         hudLayer.drawFrame(0, g, 0, 0);
         int goldX = hudLayer.getPoint(-1, 0, 0, 0);
         int goldY = hudLayer.getPoint(-1, 0, 0, 1);
         Draw.setFont(hudFont);
         Draw.drawText(formatScore(gold), goldX, goldY, Graphics.LEFT);
         // Power bars are drawn every 2 pixels, one per 6 points. A supply of 150 with 0 spent
         // gives 25 green bars, and a demand of 60 draws 10 red bars over the first ones.
         int greenBars = (Tile.powerSupply - spentPower) * 50 / 150 / 2;
         int redBars = Tile.powerDemand * 50 / 150 / 2;
         int barX = hudLayer.getPoint(-1, 0, 1, 0);
         int barY = hudLayer.getPoint(-1, 0, 1, 1);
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
         if (softKeysDirty) {
            Draw.setClip(g, 0, 0, 320, 240);
            hudLayer.drawFrame(1, g, 0, 240);
         }
      }

      Draw.setClip(g, 0, 0, 320, 240);
      if (levelPhase == 6 || levelPhase == 7) {
         // Bar height is letterboxSize * 6, and the view keeps at least the normal 66 and 23 pixel
         // margins. At size 10 the bars are 60 and the view runs from 66 with height 240 - 66 - 60
         // = 114.
         int barHeight = letterboxSize * 6;
         int topEdge = barHeight > 66 ? barHeight : 66;
         int bottomEdge = barHeight > 23 ? barHeight : 23;
         cursor.setViewport(0, topEdge, 320, 240 - topEdge - bottomEdge, cursor.map.mapWidthPx, cursor.map.mapHeightPx);
         g.setColor(0);
         g.fillRect(0, 0, 320, barHeight);
         g.fillRect(0, 240 - barHeight, 320, barHeight);
         // Dialogs add fixed 60-pixel bars, with the text at y 180 and the portrait at the top
         // right with its caption (317 or 318).
         if (levelPhase == 7) {
            g.setColor(0);
            g.fillRect(0, 0, 320, 60);
            g.fillRect(0, 180, 320, 60);
            dialogs[dialogIndex].draw(2, 180, 0);
            if (dialogPortraits[dialogIndex] != -1) {
               Draw.setFont(titleFont);
               portraitSprite.drawFrame(dialogPortraits[dialogIndex], g, 320, 0);
               Label caption;
               if (dialogPortraits[dialogIndex] == 0) {
                  caption = Draw.getText(317, emptyLabel);
               } else {
                  caption = Draw.getText(318, emptyLabel);
               }

               // Captions wider than 260 pixels wrap at 270 and are centred vertically in the top
               // 50 pixels.
               if (Draw.textWidth(caption) > 260) {
                  short[] lines = Draw.wrap(caption, null, 270, (short)124);
                  Draw.drawLines(caption, lines, 1, lines[0], 135, (50 - lines[0] * Draw.lineHeight()) / 2, Graphics.HCENTER);
               } else {
                  Draw.drawText(caption, 135, (50 - Draw.lineHeight()) / 2, Graphics.HCENTER);
               }
            }
         }
      }

      if (levelPhase == 2 && state == 21) {
         // Both branches keep returning early and request a full redraw while the animator is
         // still running. The minimap below is drawn only once the animation has finished and only
         // when the power left is at least the demand.
         if (Tile.powerSupply - spentPower < Tile.powerDemand) {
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
            hudLayer.drawFrame(2, g, 0, 0);
            if (unitSlots != null) {
               g.setColor(16711680);

               for(int group = 0; group < unitCounts[1]; ++group) {
                  if (unitSlots[1][group].units != null) {
                     Unit[] units = unitSlots[1][group].units;

                     for(int unit = 0; unit < unitSlots[1][group].count; ++unit) {
                        // Minimap positions scale the map to 48 pixels plus a 1-pixel border; on a
                        // 640-pixel map, x 320 gives 25.
                        g.fillRect(1 + units[unit].posX * 48 / cursor.map.mapWidthPx, 1 + units[unit].posY * 48 / cursor.map.mapHeightPx, 2, 2);
                     }
                  }
               }

               g.setColor(65280);
               if (unitSlots[0] != null) {
                  // Only the first two own groups are shown, and only while active. This matches
                  // the two slots updated in levelPhase 1.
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

            // Buildings with non-negative health are shown as 3-pixel green squares over the unit
            // dots.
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
            // Each blast waits blastDelay (200 ms) before the next step, and the marker stays
            // still meanwhile.
            if (blastDelay > 0) {
               blastDelay -= ticks;
               return;
            }
            int dx = markerX - markerDestX;
            int dy = markerY - markerDestY;
            int dist;
            if ((dist = MathUtil.distance(dx, dy)) < 5) {
               markerX = markerDestX;
               markerY = markerDestY;
            } else {
               // The marker moves 6 pixels toward its target per call, or snaps to it within 5:
               // with dx 30 and dy 40 (distance 50) it moves 3 and 4.
               markerX -= dx * 6 / dist;
               markerY -= dy * 6 / dist;
            }

            // markerFrame stores twice the heading angle toward the target, the frame drawn for the
            // marker.
            markerFrame = 2 * MathUtil.angle(-dx, -dy, 0);
            if (markerX == markerDestX && markerY == markerDestY) {
               if (markerX == markerHomeX && markerY == markerHomeY) {
                  actionActive = false;
                  blastIndex = -1;
                  return;
               }

               // blastIndex counts blasts from 0, so a strike fires 18 blasts, each 200 ms apart.
               // After that the target becomes highlight, and the marker travels back to it before
               // the action ends.
               ++blastIndex;
               if (blastIndex < 18) {
                  // Blasts land up to 80 pixels to either side of the target, and enemy units
                  // within 40 pixels take 180 damage.
                  int blastX = markerDestX + (80 - Math.abs(random.nextInt()) % 160);
                  int blastY = markerDestY + (80 - Math.abs(random.nextInt()) % 160);

                  for(int group = 0; group < unitCounts[1]; ++group) {
                     if (unitSlots[1][group] != null) {
                        for(int unit = 0; unit < unitSlots[1][group].count; ++unit) {
                           if (MathUtil.distance(blastX - unitSlots[1][group].units[unit].posX, blastY - unitSlots[1][group].units[unit].posY) < 40) {
                              unitSlots[1][group].units[unit].takeDamage(180);
                           }
                        }
                     }
                  }

                  if (vibrationEnabled) {
                     Sound.vibrate(100);
                  }

                  addEffect(0, blastX, blastY, explosionSprite, 0);
                  int tile = MapView.tileAt(blastX, blastY);
                  // Every third blast also leaves a crater object, unless the ground tile there is
                  // 110 or 2.
                  if (blastTotal % 3 == 0 && tile != 110 && tile != 2) {
                     cursor.map.addObject(new MapEvent((byte)19, (short)blastX, (short)blastY, (byte)4, 10000, 1));
                  }

                  ++blastTotal;
                  blastDelay = 200;
                  return;
               }

               markerDestX = markerHomeX;
               markerDestY = markerHomeY;
               blastIndex = -1;
               return;
            }
            break;
         }
      case 18:
         {
            int dx = markerX - markerDestX;
            int dy = markerY - markerDestY;
            int dist;
            if ((dist = MathUtil.distance(dx, dy)) < 5) {
               markerX = markerDestX;
               markerY = markerDestY;
            } else {
               markerX -= dx * 6 / dist;
               markerY -= dy * 6 / dist;
            }

            markerFrame = 2 * MathUtil.angle(-dx, -dy, 0);
            // Ability 18 fires while the marker is within 80 pixels of its target. Each blast
            // lands up to 80 pixels from the marker, toward the target.
            if (MathUtil.distance(markerX - markerDestX, markerY - markerDestY) < 80) {
               if (blastDelay > 0) {
                  blastDelay -= ticks;
                  return;
               }

               ++blastIndex;
               if (blastIndex < 18) {
                  int blastX = markerX - Math.abs(random.nextInt()) % 80 * MathUtil.sign(dx);
                  int blastY = markerY - Math.abs(random.nextInt()) % 80 * MathUtil.sign(dy);

                  for(int group = 0; group < unitCounts[1]; ++group) {
                     if (unitSlots[1][group] != null) {
                        for(int unit = 0; unit < unitSlots[1][group].count; ++unit) {
                           if (MathUtil.distance(blastX - unitSlots[1][group].units[unit].posX, blastY - unitSlots[1][group].units[unit].posY) < 40) {
                              unitSlots[1][group].units[unit].takeDamage(180);
                           }
                        }
                     }
                  }

                  if (vibrationEnabled) {
                     Sound.vibrate(100);
                  }

                  addEffect(0, blastX, blastY, explosionSprite, 0);
                  int tile = MapView.tileAt(blastX, blastY);
                  if (blastTotal % 3 == 0 && tile != 110 && tile != 2) {
                     cursor.map.addObject(new MapEvent((byte)19, (short)blastX, (short)blastY, (byte)4, 10000, 1));
                  }

                  ++blastTotal;
               }
            }

            if (markerX == markerDestX && markerY == markerDestY) {
               if (markerX == markerHomeX && markerY == markerHomeY) {
                  actionActive = false;
                  blastIndex = -1;
                  return;
               }

               // Once the target is reached, home and target both become (0, 0). The marker then
               // heads for the map origin, and the action ends when it gets there.
               markerHomeX = 0;
               markerHomeY = 0;
               markerDestX = 0;
               markerDestY = 0;
            }
            break;
         }
      default:
         break;
      }

   }

   private void updateFrame(long time) {
      // maxPriority is rebuilt each frame from the enemies near the view centre.
      cursor.maxPriority = 0;
      int dt = (int)(time - lastTime);
      switch (levelPhase) {
      case 1:
         {
            // Base building updates only the player's groups and the tiles. Scripts run in every
            // mode except baseMode 3.
            for (int slot = 0; slot < 2; ++slot) {
               if (unitSlots[0][slot] != null && unitSlots[0][slot].active) {
                  unitSlots[0][slot].update(time, dt, true);
               }
            }

            advanceTiles(time, dt);
            cursor.setMask(8);
            cursor.refresh();
            // Flag 82 is set while gold is below the price of item 7.
            if (gold < prices[7]) {
               Flags.values[82] = 1;
            } else {
               Flags.values[82] = 0;
            }

            if (baseMode != 3 && Flags.runFrame()) {
               MessageBox.sync();
            }

            if (!customMode && currentLevel == 9) {
               if (Flags.values[23] >= 1 && Flags.values[19] >= 2) {
                  Flags.values[44] = 1;
               } else {
                  Flags.values[44] = 0;
               }
            }

            updateCursor();
            break;
         }
      case 2:
         {
            if (!abilityMenuOpen) {
               updateCursor();
            }

            // In battle the groups of all three sides update.
            for (int side = 0; side < 3; ++side) {
               for (int group = 0; group < unitCounts[side]; ++group) {
                  unitSlots[side][group].update(time, dt, true);
               }
            }

            advanceTiles(time, dt);
            if (actionActive) {
               switch (actionType) {
               case 17:
                  if (blastIndex >= 0) {
                     action17Sprite.advance(2, 1);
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

            if (textFlying) {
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
                  // 70 is a squared distance, so only units within about 8 pixels of the centre
                  // count.
                  if (offsetX * offsetX + offsetY * offsetY < 70 && (priority = entity.getPriority()) > cursor.maxPriority) {
                     cursor.maxPriority = priority;
                  }
               }
            }

            if (!targetingMode) {
               cursor.setMask(24);
            } else {
               cursor.setMask(8);
            }

            cursor.refresh();
            cursor.map.updateObjects(dt);
            Unit.changed = false;
            // Once flag 16 is set, spentPower falls by one per second. The timer keeps the
            // remainder so that the 1000 ms steps do not drift.
            if (spentPower > 0 && Flags.values[16] > 0 && (powerRegenTimer += dt) >= 1000) {
               powerRegenTimer -= 1000;
               spentPower--;
               Tile.recalculate();
            }

            if (Flags.runFrame()) {
               MessageBox.sync();
            }

            // The timer stops once clockElapsed exceeds clockLimit, and flag 81 is raised only
            // once per run.
            if (clockRunning && (clockElapsed += dt) > clockLimit) {
               clockRunning = false;
               Flags.values[81] = 1;
            }

            elapsedMillis += dt;
            // Flag 80 is raised when flag 10 is set and either flag 15 is clear, or no spares
            // remain and the power demand passes the supply or no charges are left with flags 18
            // and 24 clear.
            if (Flags.values[10] != 0 && (Flags.values[15] == 0
                  || groupCount == 0 && (Tile.powerDemand > Tile.powerSupply || Flags.values[18] == 0 && Tile.primaryCharges == 0 && Tile.secondaryCharges == 0 && Flags.values[24] == 0))) {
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
         intelView.setMask(8);
         intelView.refresh();
         break;
      case 6:
         // Phase 6 runs the battle simulation too, but the camera follows followedGroup.
         if (followedGroup != null) {
            followedGroup.refresh();
            centerCamera(followedGroup.x, followedGroup.y, true);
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
               if (blastIndex >= 0) {
                  action17Sprite.advance(2, 1);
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

         if (textFlying) {
            tickTimers(dt);
         }

         Projectiles.tick(time);
         cursor.setMask(8);
         cursor.refresh();
         cursor.map.updateObjects(dt);
         Unit.changed = false;
         // Before the intro ends, letterboxSize is capped at 10. After it ends, it is capped at 22
         // and the step is forced to -1. The offset reaches 22 only on a step, and that resets the
         // message box.
         if (!cutsceneOver) {
            if (letterboxSize >= 10) {
               letterboxSize = 10;
            }
         } else if (letterboxSize > 22) {
            letterboxSize = 22;
            letterboxStep = -1;
         }

         if ((letterboxSize += letterboxStep) == 22 && cutsceneOver) {
            MessageBox.reset();
            Flags.values[45] = 0;
         }

         if (letterboxSize < 0) {
            setPhase(2);
            cursor.setViewport(0, 66, 320, 151, cursor.map.mapWidthPx, cursor.map.mapHeightPx);
         }

         if (Flags.runFrame()) {
            MessageBox.sync();
         }
         break;
      default:
         break;
      }

      // Entries nulled by removeDrawable are squeezed out, keeping the order of the rest.
      if (drawablesDirty) {
         int kept = 0;

         for (int index = 0; index < drawCount; ++index) {
            if (drawQueue[index] != null) {
               drawQueue[kept] = drawQueue[index];
               ++kept;
            }
         }

         drawCount = kept;
      }

      drawablesDirty = false;

      // keep the draw queue sorted by y, moving each changed entry into place
      int index = 0;
      while (index < drawCount) {
         // A changed entry is swapped until it is in posY order with its neighbours. After it
         // moves toward the front, the scan goes on past its old index; after it moves toward the
         // back, the entry now at the old index is checked again.
         if (drawQueue[index].dirty) {
            int start = index;
            drawQueue[index].dirty = false;
            int step;
            if (index > 0 && drawQueue[index].posY < drawQueue[index - 1].posY) {
               for (; index > 0 && drawQueue[index].posY < drawQueue[index - 1].posY; --index) {
                  DrawEntity drawable = drawQueue[index];
                  drawQueue[index] = drawQueue[index - 1];
                  drawQueue[index - 1] = drawable;
               }

               step = 1;
            } else if (index < drawCount - 1 && drawQueue[index].posY > drawQueue[index + 1].posY) {
               for (; index < drawCount - 1 && drawQueue[index].posY > drawQueue[index + 1].posY; ++index) {
                  DrawEntity drawable = drawQueue[index];
                  drawQueue[index] = drawQueue[index + 1];
                  drawQueue[index + 1] = drawable;
               }

               step = 0;
            } else {
               step = 1;
            }

            index = start + step;
            continue;
         }
         ++index;
      }

      animFrame += 4;
      // Money earned and spent: every change of gold since the level's last frame.
      if (gold > lastGold) {
         goldEarned += gold - lastGold;
      } else {
         goldSpent += lastGold - gold;
      }
      lastGold = gold;
   }

   private void startAction(int x, int y) {
      // Ignored while an action is running. The type comes from the selected bar item, and the
      // action runs for 5000 ms.
      if (!actionActive) {
         actionTimer = 5000;
         actionType = menuItems[cursorIndex];
         actionActive = true;
         actionX = x;
         actionY = y;
      }
   }

    private void updateAttack(int elapsedTicks) {
        if (actionActive) {
            if (actionType == 27) {
                action27Sprite.advance(actionAnimation, 1);
                if (action27Sprite.animationDone[actionAnimation]) {
                    actionAnimation = 0;
                }

                actionTimer -= elapsedTicks;

                if (actionTimer > 0) {
                    // Each tick has a 10% chance of a crater within 49 pixels of the target,
                    // unless the ground tile there is 110 or 2.
                    if (Math.abs(random.nextInt()) % 100 < 10) {
                        short spawnX = (short) (actionX + random.nextInt() % 100 / 2);
                        short spawnY = (short) (actionY + random.nextInt() % 100 / 2);
                        int groundTile = MapView.tileAt(spawnX, spawnY);
                        if (groundTile != 0x6e && groundTile != 0x02) {
                            cursor.map.addObject(new MapEvent((byte) 19, spawnX, spawnY, (byte) 4, 10000, 1));
                        }
                    }

                    for (int g = 0; g < unitCounts[1]; g++) {
                        for (int u = 0; u < unitSlots[1][g].count; u++) {
                            int dstToCenter = MathUtil.distance(actionX - unitSlots[1][g].units[u].posX, actionY - unitSlots[1][g].units[u].posY);
                            // Side-1 units closer than 100 lose a third of the elapsed ticks in
                            // health each tick, for example elapsedTicks = 30 deals 10.
                            if (dstToCenter < 100) {
                                unitSlots[1][g].units[u].takeDamage(elapsedTicks / 3);
                            }
                        }
                    }

                } else {
                    // When the time runs out, a final type 20 object is left at the centre and the
                    // action ends.
                    int groundTile = MapView.tileAt(actionX, actionY);
                    if (groundTile != 0x6e && groundTile != 0x02) {
                        cursor.map.addObject(new MapEvent((byte) 20, (short) actionX, (short) actionY, (byte) 4, 10000, 1));
                    }
                    actionActive = false;
                }
            }
        }
    }

    public static int getCost(int commandId) {
        // Items with a positive price cost that price; the others are worked out from the tile
        // under the cursor.
        if (prices[commandId] <= 0) {
            int cellIndex = cursorRow * 5 + cursorCol;
            // these costs depend on the tile under the cursor
            switch (commandId) {
                case 19:
                    // Selling (19) has a negative cost, the building's price scaled by its health:
                    // a price of 1000 at 500 of 1000 health gives -500.
                    return -(prices[tiles[cellIndex].type] * tiles[cellIndex].health / tiles[cellIndex].maxHealth);
                case 20:
                    // Repair (20) pays for the missing health: a price of 1000 at 250 of 1000
                    // health costs 750.
                    return prices[tiles[cellIndex].type] * (tiles[cellIndex].maxHealth - tiles[cellIndex].health) / tiles[cellIndex].maxHealth;
                case 21: {
                    // Item 21 has a fixed cost for each building type 0 to 9; other types fall
                    // back to the repair formula.
                    switch (tiles[cellIndex].type) {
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
                    return prices[tiles[cellIndex].type] * (tiles[cellIndex].maxHealth - tiles[cellIndex].health) / tiles[cellIndex].maxHealth;
                }
                default:
                    return 0;
            }
        }

        return prices[commandId];
    }

    /**
     * Whether the component is enabled.
     */
    private static boolean isItemEnabled(int commandId) {
        // Order matters: lockedMask, the hint and item 1 allow the item first, then missing
        // buildings and disabledMask refuse it, and only then do the checks per item run.
        if (((lockedMask & (1 << commandId)) != 0) || (commandId == hintItem) || (commandId == 1)) {
            return true;
        } else if ((availableMask & requiredBuildings[commandId]) != requiredBuildings[commandId]) {
            return false;
        } else if ((disabledMask & (1 << commandId)) != 0) {
            return false;
        }

        int row = cursorRow;
        int col = cursorCol;

        switch (commandId) {
            case 17:
            case 18:
                if (Flags.values[22] == 0) {
                    return false;
                }
                break;
            case 19:
                // Selling is refused for the HQ (type 0), for type 7 on level 4 and for type 9 on
                // level 8.
                if (tiles[row * 5 + col].type == 0) {
                    return false;
                } else if (tiles[row * 5 + col].type == 7 && currentLevel == 4) {
                    return false;
                } else if (tiles[row * 5 + col].type == 9 && currentLevel == 8) {
                    return false;
                }
                break;
            case 20:
                // Repair needs damage to repair.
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
    private static void buildTile() {
        int row = cursorRow;
        int col = cursorCol;

        // The new building takes the cell under the base cursor and the selected item's id as its
        // type.
        tiles[row * 5 + col] = new Tile((byte) menuItems[cursorIndex], 0, (byte) col, (byte) row, true);
        Tile.recalculate();

        baseMode = prevBaseMode;
        updateButtons();

        // getCost is read after the tile is placed; for items with a positive price it does not
        // depend on the cell.
        gold -= getCost(menuItems[cursorIndex]);

        if (hintItem == menuItems[cursorIndex]) {
            hintItem = -1;
            hintReasonId = -1;
        }
        needsRedraw = true;
    }

    private static void useUnit() {
        chosenUnitType = menuItems[cursorIndex];

        new StringBuffer().append("unitID: ").append(chosenUnitType).toString();

        // Item 14 is bought on the spot and raises incomeUpgrades, which adds 250 to getIncome each
        // time. All other items switch to mode 2 and centre the camera on the active group.
        if (chosenUnitType == 14) {
            incomeUpgrades++;
            describedMask |= (1 << menuItems[cursorIndex]);
            gold -= getCost(chosenUnitType);
            needsRedraw = true;
        } else if (unitSlots[0][selectedIndex] != null) {
            baseMode = 2;
            updateButtons();

            // The camera scrolls from its old target to the group and takes the group as its new
            // target.
            cursor.scrollX = -cursor.targetX + unitSlots[0][selectedIndex].x;
            cursor.scrollY = -cursor.targetY + unitSlots[0][selectedIndex].y;

            cursor.targetX = unitSlots[0][selectedIndex].x;
            cursor.targetY = unitSlots[0][selectedIndex].y;

            cursor.applyScroll();
            describedMask |= (1 << menuItems[cursorIndex]);
        }

        if (hintItem == menuItems[cursorIndex]) {
            hintItem = -1;
            hintReasonId = -1;
        }
    }

    /**
     * Executes a command.
     */
    private void executeCommand() {
        needsRedraw = true;
        softKeysDirty = true;

        int cellIndex = cursorRow * 5 + cursorCol;

        // Too little gold stops any enabled item that costs more than the gold held, except when
        // adding to a group (prevBaseMode 2).
        if (isItemEnabled(menuItems[cursorIndex]) && getCost(menuItems[cursorIndex]) > gold && prevBaseMode != 2) {
            MessageBox.show(new short[]{148});
            return;
        }

        // A building in state 2 allows only selling, repair, item 21 and info; other enabled items
        // show message 149.
        if (tiles[cellIndex].type >= 0 && tiles[cellIndex].state == 2) {
            if (isItemEnabled(menuItems[cursorIndex]) && menuItems[cursorIndex] != 19 && menuItems[cursorIndex] != 20 && menuItems[cursorIndex] != 21 && menuItems[cursorIndex] != 22) {
                MessageBox.show(new short[]{149});
                return;
            }
        }

        // Items 0 to 9 are buildings and need a free slot (type -1).
        if (menuItems[cursorIndex] <= 9) {
            if (isItemEnabled(menuItems[cursorIndex]) && tiles[cellIndex].type == -1) {
                // During a hint, other buildings show hintReasonId; item 1 stays allowed.
                if (hintItem > 0 && menuItems[cursorIndex] != hintItem && menuItems[cursorIndex] != 1 && hintReasonId != -1) {
                    MessageBox.show(new short[]{hintReasonId});
                    return;
                }
                // The item's bit in describedMask must be set first; otherwise message 10003 is shown
                // together with the item id.
                if ((describedMask & (1 << menuItems[cursorIndex])) == 0) {
                    MessageBox.show(new short[]{10003, (short) menuItems[cursorIndex]});
                    return;
                }
                buildTile();
                return;
            }
        } else if (menuItems[cursorIndex] > 16 && menuItems[cursorIndex] != 28) {
            switch (menuItems[cursorIndex]) {
                case 17:
                    if (isItemEnabled(menuItems[cursorIndex])) {
                        gold -= getCost(menuItems[cursorIndex]);
                        // Buying a charge for ability 17 or 18.
                        Tile.primaryCharges++;
                        return;
                    }
                    break;
                case 18:
                    if (isItemEnabled(menuItems[cursorIndex])) {
                        gold -= getCost(menuItems[cursorIndex]);
                        Tile.secondaryCharges++;
                        return;
                    }
                    break;
                case 19:
                    if (isItemEnabled(menuItems[cursorIndex])) {
                        // Selling asks first; popup 3 carries out the sale.
                        showMessage(147, 3);
                        return;
                    }
                    break;
                case 20:
                    if (isItemEnabled(menuItems[cursorIndex])) {
                        if (hintItem > 0 && menuItems[cursorIndex] != hintItem && hintReasonId != -1) {
                            MessageBox.show(new short[]{hintReasonId});
                            return;
                        }

                        baseMode = prevBaseMode;
                        updateButtons();

                        gold -= getCost(menuItems[cursorIndex]);
                        // Repair charges its cost and restores the tile, and the menu closes.
                        tiles[cellIndex].repair();
                        return;
                    }
                    break;
                case 21:
                    if (isItemEnabled(menuItems[cursorIndex])) {
                        // Item 21 only charges its cost and closes the menu.
                        baseMode = prevBaseMode;

                        gold -= getCost(menuItems[cursorIndex]);
                        return;
                    }
                    break;
                case 22:
                    if (isItemEnabled(menuItems[cursorIndex])) {
                        // Info shows text 73 to 82 by building type, and 87 for any other.
                        short infoTextId = 87;
                        switch (tiles[cursorRow * 5 + cursorCol].type) {
                            case 0:
                                infoTextId = 0x49;
                                break;
                            case 1:
                                infoTextId = 0x4a;
                                break;
                            case 2:
                                infoTextId = 0x4b;
                                break;
                            case 3:
                                infoTextId = 0x4c;
                                break;
                            case 4:
                                infoTextId = 0x4d;
                                break;
                            case 5:
                                infoTextId = 0x4e;
                                break;
                            case 6:
                                infoTextId = 0x4f;
                                break;
                            case 7:
                                infoTextId = 0x50;
                                break;
                            case 8:
                                infoTextId = 0x51;
                                break;
                            case 9:
                                infoTextId = 0x52;
                                break;
                        }

                        MessageBox.show(new short[]{infoTextId});
                        baseMode = prevBaseMode;
                        return;
                    }
                    break;
                case 23:
                    // Clearing the flag comes before buildOptions so the rebuilt options no
                    // longer offer this upgrade.
                    Tile.healthUpgradeAvailable = 0;

                    buildOptions(tiles[cellIndex]);

                    // Upgrade 23 raises the health and maximum health of every player unit by 10%
                    // of the maximum: 100 becomes 110.
                    for (int o = 0; o < unitCounts[0]; o++) {
                        Unit[] all = unitSlots[0][o].units;
                        int num = unitSlots[0][o].count;
                        for (int i = 0; i < num; i++) {
                            all[i].health += (all[i].maxHealth * 10) / 100;
                            all[i].maxHealth += (all[i].maxHealth * 10) / 100;
                        }
                    }

                    gold -= getCost(menuItems[cursorIndex]);
                    prevBaseMode = 0;
                    baseMode = 0;
                    updateButtons();
                    break;
                case 24:
                    // The defence and attack upgrades change only units of types 10 to 12.
                    Tile.defenseUpgradeAvailable = 0;

                    buildOptions(tiles[cellIndex]);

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
                    prevBaseMode = 0;
                    baseMode = 0;
                    updateButtons();
                    return;
                case 25:
                    Tile.attackUpgradeAvailable = 0;

                    buildOptions(tiles[cellIndex]);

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
                    prevBaseMode = 0;
                    baseMode = 0;
                    updateButtons();
                    return;
                case 26:
                    prevBaseMode = 0;
                    baseMode = 0;
                    scrollCameraToCursor();
                    updateButtons();
                    return;
                case 29:
                    if (isItemEnabled(menuItems[cursorIndex])) {
                        new StringBuffer().append("nodAttacks.size() ").append(enemyRanges.length).toString();
                        // The attack queue is enabled only when enemyRanges holds at least one
                        // entry; enemyRanges must be set by then.
                        if (enemyRanges.length > 0) {
                            // The intel view scrolls and phase 5 opens on the first enemy type.
                            cursor.scrolling = true;
                            setPhase(5);
                            setupLayout();
                            return;
                        }
                    }
                    break;
            }
        } else {
            new StringBuffer().append("unit id: ").append(chosenUnitType).toString();
            new StringBuffer().append("last ").append(prevBaseMode).toString();
            // From the map, unit items pass the hint and introduction checks before useUnit.
            if (prevBaseMode == 0) {
                if (isItemEnabled(menuItems[cursorIndex])) {
                    if (hintItem > 0 && menuItems[cursorIndex] != hintItem && hintReasonId != -1) {
                        MessageBox.show(new short[]{hintReasonId});
                        return;
                    }

                    if ((describedMask & (1 << menuItems[cursorIndex])) == 0) {
                        MessageBox.show(new short[]{10004, (short) menuItems[cursorIndex]});
                        return;
                    }

                    useUnit();
                    return;
                }
            } else if (prevBaseMode == 2) {
                if (unitSlots[0][selectedIndex] != null) {
                    if (menuItems[cursorIndex] != 28) {
                        showMessage(158, 1);
                    } else {
                        // Only item 28 adds a unit of type chosenUnitType, which useUnit stored
                        // earlier; every other item shows notice 158 and leaves mode 2.
                        unitSlots[0][selectedIndex].addUnit(new Unit(unitSlots[0][selectedIndex], chosenUnitType));
                        gold -= getCost(chosenUnitType);
                    }
                }

                prevBaseMode = 0;
                baseMode = 0;
                updateButtons();

                scrollCameraToCursor();
            }
        }
    }

    /**
     * Calculates current income.
     */
    public static int getIncome() {
        // Counts come from addTileStat: flag 15 is the number of type-0 tiles and flag 19 that of
        // type-4 tiles. One HQ, two type-4 tiles and three upgrades give 1500 + 1000 + 750 = 3250.
        return 0
                + (1500 * Flags.values[15])
                + (500 * Flags.values[19]) + (incomeUpgrades * 250);
    }

    /**
     * Opens the menu.
     */
    private void openMenu() {
        int cellIndex = (cursorRow) * 5 + cursorCol;

        if (baseMode == 0) {
            int[] newMenuItems = null;
            // A free slot offers the build list; a building offers its own commands unless its
            // state is 3.
            if (tiles[cellIndex].type == -1) {
                newMenuItems = buildMenuItems;
                prevBaseMode = baseMode;
                baseMode = 1;
                updateButtons();
            } else {
                if (tiles[cellIndex].state == 3) return;
                newMenuItems = tiles[cellIndex].commands;
                prevBaseMode = baseMode;
                baseMode = 1;
                updateButtons();
            }

            // The window resets only when the list changes, so opening the same list again keeps
            // the selection.
            if (newMenuItems != menuItems) {
                menuItems = newMenuItems;
                cursorIndex = 0;
                firstVisible = 0;
                menuLength = menuItems.length;
                menuRows = 3;
                visibleCount = menuItems.length >= 3 ? 3 : menuItems.length;
                menuHeight = 102;
                // The menu sits at the right edge: x 279, and y 76 + (131 - 102) / 2 = 90.
                menuTop = 72+4 + ((131 - menuHeight) / 2);
                menuLeft = 11 * 25 + 4;
            }
        } else {
            // In other modes, picking a free slot asks to place the HQ (popup 8).
            if (tiles[cellIndex].type == -1) {
                showMessage(167, 8);
            }
        }
    }

    /**
     * Cycles to the next item in the menu.
     */
    private static void nextMenuItem() {
        // With 5 items and 3 visible: from index 2 with the window at 0, the window moves to 1 and
        // the index to 3; from index 4 both wrap to 0.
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
        // From index 0 the cursor wraps to the last item and the window to the last full page, 5 -
        // 3 = 2.
        if (cursorIndex == 0) {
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
                // A move is refused at the grid edge or into a blank (-3) or marker (-2) cell.
                // Markers are cleared around the old cell and set around the new one.
                if ((row > 0) && (tiles[(row - 1) * 5 + col].type != -3 && tiles[(row - 1) * 5 + col].type != -2)) {
                    resetHighlights(cursorCol, cursorRow);
                    row--;
                    cursorRow--;
                    markNeighbours(cursorCol, cursorRow, Tile.selectionMarker);
                }
                break;
            case 1:
                if ((row < 4) && (tiles[(row + 1) * 5 + col].type != -3 && tiles[(row + 1) * 5 + col].type != -2)) {
                    resetHighlights(cursorCol, cursorRow);
                    row++;
                    cursorRow++;
                    markNeighbours(cursorCol, cursorRow, Tile.selectionMarker);
                }
                break;
            case 2:
                if ((col < 4) && (tiles[row * 5 + col + 1].type != -3 && tiles[row * 5 + col + 1].type != -2)) {
                    resetHighlights(cursorCol, cursorRow);
                    col++;
                    markNeighbours(++cursorCol, cursorRow, Tile.selectionMarker);
                }
                break;
            case 3:
                if ((col > 0) && (tiles[row * 5 + col - 1].type != -3 && tiles[row * 5 + col - 1].type != -2)) {
                    resetHighlights(cursorCol, cursorRow);
                    col--;
                    markNeighbours(--cursorCol, cursorRow, Tile.selectionMarker);
                }
                break;
            default:
                // Any other direction, such as -1, only clears the markers and recentres.
                resetHighlights(cursorCol, cursorRow);
                break;
        }

        // Cell centre on the slanted grid: row 1, column 2 gives x = offset + 14 + 22 + 90 =
        // offset + 126 and y = offset + 45 + 22 - 28 = offset + 39.
        cursor.targetX = mapOffsetX + row * 14 + 22 + col * 45;
        cursor.targetY = mapOffsetY + row * 45 + 22 - col * 14;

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
            if (tiles[i].type >= 0) {
                tiles[i].update(time, ms);
                if (tiles[i].health <= 0) {
                    // A destroyed building leaves a type 13 object, is reported through destroy,
                    // counts as lost, and its cell becomes a free slot.
                    cursor.map.addObject(new MapEvent((byte) 13, (short) tiles[i].posX, (short) tiles[i].posY, (byte) 4, -1, 2));

                    tiles[i].destroy(i);

                    buildingsLost++;

                    tiles[i] = Tile.hidden;

                    destroyed++;
                }

            }
        }

        // One vibration and one recalculation cover all buildings lost in this frame.
        if (destroyed > 0) {
            if (vibrationEnabled) {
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
            // 268435455 starts above any real distance.
            int bestDist = 268435455;

            for (int k = 0; k < Directions.offsets.length; k++) {
                // Candidates lie 32 pixels from the tile along each direction offset. The free one
                // nearest to (x, y) wins, or the tile centre is kept when all are blocked.
                int candidateX = px + (Directions.offsets[k][0] << 1 << 4);
                int candidateY = py + (Directions.offsets[k][1] << 1 << 4);
                if (!MapView.isBlocked(candidateX, candidateY) && (distance = MathUtil.distance(candidateX - x, candidateY - y)) < bestDist) {
                    bestDist = distance;
                    bestDir = k;
                }
            }

            if (bestDir != -1) {
                px += Directions.offsets[bestDir][0] << 1 << 4;
                py += Directions.offsets[bestDir][1] << 1 << 4;
            }
            // x and y are returned packed as (x << 16) + y.
            return (px << 16) + py;
        }

        return -1;
    }

    static int findNearestTile(int x, int y, int preferredType, boolean anyTypeFallback, Unit asker) {
        Tile nearest = null, nearestByType = null;
        int nearestDst = 268435455, nearestByTypeDst = 268435455, dst;
        int result = 0;
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i].type >= 0) {
                // Squared distances are compared, so no square root is needed.
                dst = (x - tiles[i].posX) * (x - tiles[i].posX) + (y - tiles[i].posY) * (y - tiles[i].posY);

                if (dst < nearestDst) {
                    nearestDst = dst;
                    nearest = tiles[i];
                }

                if (tiles[i].type == preferredType) {
                    if (dst < nearestByTypeDst) {
                        nearestByTypeDst = dst;
                        nearestByType = tiles[i];
                    }
                }
            }
        }
        // A tile of preferredType wins over a nearer one of another type. Without one,
        // anyTypeFallback decides between the nearest building and -1. Units of type 22 also take
        // the chosen tile as their target.
        if (nearestByType != null) {
            if (asker.type == 22) {
                asker.target = nearestByType;
            }
            result = findSnapPoint(nearestByType, x, y);
        } else if (anyTypeFallback) {
            if (asker.type == 22) {
                asker.target = nearest;
            }
            result = findSnapPoint(nearest, x, y);
        } else {
            result = -1;
        }

        return result;
    }
	




	private void paintBoard(Graphics g)
		{
			
	
			// The map is clipped to the view and drawn first.
			Draw.setClip(g,(cursor.screenX), (cursor.screenY), (cursor.viewWidth), (cursor.viewHeight));
			cursor.paint(g);
			
			
			
			
			
			if(levelPhase == 1  )
			{
	            int offsetX = (GameScreen.mapOffsetX) - cursor.viewX + cursor.screenX;
	            int offsetY = (GameScreen.mapOffsetY) - cursor.viewY + cursor.screenY;
	             // The outer index plays the row of moveCursor's formula (14 right and 45 down per
	             // step), and the inner one the column (45 right and 14 up).
	             for(int col = 0; col < 5; col++)
	             {
	            	 int xPos = offsetX + col * 14;
	            	 int yPos = offsetY + col * 45;
	            	 
	            	 for (int row = 0; row < 5; row++)
	            	 {
	            		 if(GameScreen.tiles[(col * 5) + row].type == -3)
	            			 {
	            			 xPos += 45;
	            			 yPos -= 14;
	            			 
	            			 continue;
	            			 }
	            		 
	            		 // In baseMode 3 every cell is outlined. Otherwise only tiles with id -2 are
	            		 // outlined.
	            		 if(baseMode == 3 || GameScreen.tiles[(col * 5) + row].type == -2) 
	            		 {
	            			 
	            			 g.setColor(36820);
	            			 g.setStrokeStyle(Graphics.DOTTED);
	            			 int hs = 7;
	            			 int so = 1;
	            			 // Each outline is a dotted parallelogram slanted by 7 pixels and
	            			 // inset 1 pixel from the 45-pixel cell.
	            			 g.drawLine(xPos + so - hs, so + hs + yPos, xPos + so + 45 - 2 - hs, so - hs + yPos);
	            			 g.drawLine(xPos + so + 45 - 2 - hs, so - hs + yPos, xPos + so + 45 - 2 + hs, so - hs + yPos + 45 - 2);
	            			 g.drawLine(xPos + so + 45 - 2 + hs, so - hs + yPos + 45 - 2, xPos + so + hs, so + hs + yPos + 45 - 2);
	            			 g.drawLine(xPos + so + hs, so + hs + yPos + 45 - 2, xPos + so - hs, so + hs + yPos);
	            			 g.setStrokeStyle(Graphics.SOLID);

	            		 }
	            		 
	            		  xPos += 45;
	            		 yPos -= 14;
	            	 }
	             }
	             
	            
			}
			
			
			
			
			
			
				
				for(int w = 0; w < 25; w++) {
					if(GameScreen.tiles[w].type < 0)
						continue;


			
				// Only tiles within 45 pixels of the view are painted.
				if(cursor.viewX <= (GameScreen.tiles[w].posX + 45) && cursor.viewY <= (GameScreen.tiles[w].posY + 45) && (cursor.viewX + cursor.viewWidth + 45) >= GameScreen.tiles[w].posX && (cursor.viewY + cursor.viewHeight + 45) >= GameScreen.tiles[w].posY) {
					int tileScreenX = 0;
					int tileScreenY = 0;
					int cursorScreenX = 0;
					int cursorScreenY = 0;
					
					// A tile of the hinted type gets an arrow above it, unless the base cursor is
					// already on it.
					if(hintTileType != -1 && GameScreen.tiles[w].type == hintTileType) {
						tileScreenX = (GameScreen.tiles[w].posX - cursor.viewX) + cursor.screenX;
						tileScreenY = (GameScreen.tiles[w].posY - cursor.viewY) + cursor.screenY;
						cursorScreenX = ((GameScreen.mapOffsetX - cursor.viewX + cursor.screenX + 22) + (14 * GameScreen.cursorRow) + (45 * GameScreen.cursorCol));
						cursorScreenY = ((GameScreen.mapOffsetY - cursor.viewY + cursor.screenY + 22) + (45 * GameScreen.cursorRow) - ((GameScreen.cursorCol << 1) * 7));			
					}
					
					
					GameScreen.tiles[w].paint(g, 0, 0, false);
					
					if(hintTileType != -1 && GameScreen.tiles[w].type == hintTileType) {
						if(tileScreenX != cursorScreenX || tileScreenY != cursorScreenY ) {
							cursorLayer.drawAnimation(10, g, tileScreenX, tileScreenY - 22);
							cursorLayer.advance(10, 1);
						}
					}
					

	
				
			}
			

		}
			
			
			
			
			
			
			
	// Depth-sorted units and objects, then projectiles, are drawn over the tiles.
	for (int i = 0; i < drawCount; i++) {
		if (drawQueue[i] != null) {
			drawQueue[i].draw(g);
		}
	}
	Projectiles.draw(g);

				
				if(unitSlots[0][selectedIndex] != null && unitSlots[0][selectedIndex].active) {
					unitSlots[0][selectedIndex].refresh();
				}

				if(levelPhase == 1) {
				// In map mode, the name of the building under the cursor is shown on a black strip
				// at the top of the view.
				if(baseMode == 0 && state==21 && tiles[(cursorRow * 5) + cursorCol].type >= 0) {
							
							g.setColor(0x0); 
		        			GameScreen.emptyLabel = Draw.getText(buildingNameIds[tiles[(cursorRow * 5) + cursorCol].type], GameScreen.emptyLabel);
		        			Draw.setFont(hudFont);
		        			int nameWidth = Draw.textWidth(GameScreen.emptyLabel);
		        			int nameHeight = Draw.lineHeight();
		        			
		        			g.fillRect((320 - nameWidth - 10) / 2, 66, nameWidth + 10, nameHeight + 1 + 1);
		        			Draw.drawText(GameScreen.emptyLabel, 320/2, 67, Graphics.HCENTER);
			}
				}


				
				if(levelPhase == 2 ) {
					
				 if(GameScreen.unitSlots[0] != null)
				 {
					 for(int b = 0; b < 2; b++) {
						 if(GameScreen.unitSlots[0][b] != null) {
							 if(GameScreen.unitSlots[0][b].active ) {
								 
								
							// Once a player group has moved 20 pixels from its start, a marker
							// shows where it was sent.
							if(MathUtil.distance((GameScreen.unitSlots[0][b].x - GameScreen.unitSlots[0][b].startX),(GameScreen.unitSlots[0][b].y - GameScreen.unitSlots[0][b].startY)) >= 20) {
								int unitX = GameScreen.unitSlots[0][b].x - cursor.viewX + cursor.screenX;
								int unitY = GameScreen.unitSlots[0][b].y - cursor.viewY + cursor.screenY;
							
								cursorLayer.advance(b + 4, 1);
									 
									 	cursorLayer.drawAnimation(b + 4, g, unitX, unitY);

							
							}

								 
								 
							 }
						 }
					 }
				 }
				 
	       		 
					if(state != 22) { Overlay.paint(g); }
		        		 
					} 
				
					if(levelPhase == 6  || levelPhase == 7)
					{
						if(state != 22)
						Overlay.paint(g);
					}
	


					if(actionActive) {
			        	

						switch(actionType) {
						
			        		case 17:
			        		{
			        			if(blastIndex >= 0) {
			        				// Strike 17 shows the blast animation once blasts have
			        				// started, and before that the marker frame facing its
			        				// heading.
			        				action17Sprite.drawAnimation(2, g, markerX - cursor.viewX + cursor.screenX, markerY - cursor.viewY + cursor.screenY);
			        			}
			        			else {
			        				action17Sprite.drawFrame(markerFrame, g, markerX - cursor.viewX + cursor.screenX, markerY - cursor.viewY + cursor.screenY);
			        			
			        			}
			        			break;
			        		}
							case 18: {
								action18Sprite.drawFrame(markerFrame, g, markerX - cursor.viewX + cursor.screenX, markerY - cursor.viewY + cursor.screenY);
					        	break;
							}
							case 27: {
								action27Sprite.drawAnimation(actionAnimation, g, actionX - cursor.viewX + cursor.screenX, actionY - cursor.viewY + cursor.screenY);

								// In the last 2000 ms of ability 27 a white grid covers the view,
								// with lines every timer / 300 + 2 pixels: 8 at 1999 ms and 2 at
								// the end.
								if(actionTimer < 2000) {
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
							
			         if(effectCount > 0) 
			         {
			        	 // Each live effect is drawn at its map position converted to the screen.
			        	 for(int i = 0; i < 30; i++) {
			        		 
			        		 if(effectPool[i] != null && effectTimer[i] >= 0)
			        		 {
			        			 
			        			 int x = effectPosX[i] - cursor.viewX + cursor.screenX;
		 	        			 int y = effectPosY[i] - cursor.viewY + cursor.screenY;
		 	        			 effectPool[i].draw(g, x, y);
		 	        			 
			        		 }
			        		 
			        	 }
			         }
					
					
				
				 if(textFlying && state != 22)
				 {
	            		 GameScreen.emptyLabel = Draw.getText(flyTextId, GameScreen.emptyLabel);
			        			
			        			 for(int i = 0; i < flyWordCount; i++)
			        			 	{
				 		          		
				 		          			int textX;
				 		          			int textY;
				 		          			if(flyProgress >= 0)
				                {
				            				// This interpolates each text piece from its B
				            				// position to its A position as flyProgress falls
				            				// from 1000 to 0. At flyProgress 250, x = B + (A - B)
				            				// * 750 / 1000.
				            				textX = GameScreen.flyFromX[i] + (GameScreen.flyToX[i] - GameScreen.flyFromX[i]) * (1000 - flyProgress) / 1000;
				            				textY = GameScreen.flyFromY[i] + (GameScreen.flyToY[i] - GameScreen.flyFromY[i]) * (1000 - flyProgress) / 1000;
				                }
				            			else
				            			{
				            				textX = GameScreen.flyToX[i];     	
				            				textY = GameScreen.flyToY[i];  
				            			}
				            		
				            				
				            			Draw.setFont(GameScreen.titleFont);
				            			
				            				   // flyWordOffsets[i + 1] is read for every i below
				            				   // flyWordCount, so flyWordOffsets needs flyWordCount + 1 entries.
				            				   Draw.drawTextRange(GameScreen.emptyLabel, GameScreen.flyWordOffsets[i],(GameScreen.flyWordOffsets[i + 1]) - GameScreen.flyWordOffsets[i], textX, textY);

			        			 	}
				}
				
				
				
					if(levelPhase != 6  && levelPhase !=7) {
						// Screen position of the battle pointer.
						int pX = (cursor.screenX + cursor.cursorX) - cursor.viewX;
						int pY = (cursor.screenY + cursor.cursorY) - cursor.viewY;
						if(levelPhase == 2) {
							
							int i = 0;
							if(targetingMode) {
								i = 7;
								cursor.cursorMode = 1;
					
								g.setColor(16711680);
								// While targetingMode is set, red corner brackets are drawn 88 pixels around the
								// cursor, with a gap of 12 at each side's middle and shorter inner
								// brackets 8 pixels inside.
								g.fillRect(pX - 88, pY - 88, 82, 2);
								g.fillRect(pX + 6, pY - 88, 82, 2);
								
								g.fillRect(pX - 88, pY + 88, 82, 2);
								g.fillRect(pX + 6, pY + 88, 82, 2);
								
								g.fillRect(pX - 88, pY - 88, 2, 82);
								g.fillRect(pX - 88, pY + 6, 2, 82);
								
								g.fillRect(pX + 88, pY - 88, 2, 82);
								g.fillRect(pX + 88, pY + 6, 2, 82);

								
								g.fillRect((pX - 88) + 8, (pY - 88) + 8, 29, 2);
								g.fillRect((pX + 88) - 29 - 8, (pY - 88) + 8, 29, 2);
								
								g.fillRect((pX - 88) + 8, (pY + 88) - 8, 29, 2);
								g.fillRect((pX + 88) - 29 - 8, (pY + 88) - 8, 29, 2);
								
								g.fillRect(((pX - 88) + 8), (pY - 88) + 8, 2, 29);
								g.fillRect(((pX - 88) + 8), ((pY + 88) - 8 - 29), 2, 29);
								
								g.fillRect((pX + 88) - 8, (pY - 88) + 8, 2, 29);
								g.fillRect((pX + 88) - 8, ((pY + 88) - 8 - 29), 2, 29);

							 
							} else {
							if(cursor.cursorMode == 0) {
								i = 0 + selectedIndex;
							} else {
								if(cursor.cursorMode == 1) {
									i = 8;
								}
							}
							}

								// The cursor animations play until they are done, after which
								// frame 10 * selectedIndex is held; the order marker 2 +
								// selectedIndex plays at the pointer.
								if(cursorAnim != 12) {
								if(cursor.cursorMode != 0 && !cursorLayer.animationDone[i]) {
									cursorLayer.drawAnimation(i, g, pX, pY);
								} else {
									cursorLayer.drawFrame(10 * selectedIndex, g, pX, pY);
								}
								if(!cursorLayer.animationDone[2 + selectedIndex]) {
									cursorLayer.drawAnimation(2 + selectedIndex, g, (cursor.cursorX - cursor.viewX + cursor.screenX), (cursor.cursorY - cursor.viewY + cursor.screenY));
								}
								
								} else {
								cursorLayer.drawAnimation(11, g, pX, pY);
								}
								

						
						} else {
							if(levelPhase == 1) {
							cursorLayer.drawAnimation(cursorAnim, g, pX, pY);
							}
						}

						if(abilityMenuOpen) {
			        		// The ability bar is 36 pixels per item and centred, so 4 items start
			        		// at x 88.
			        		int slotX = (320 - 36 * menuItems.length) / 2;
			        		g.setColor(208724);
			        		g.fillRect(slotX, 186, 36 * menuItems.length, 34);
			        		g.setColor(16777215);
			        		g.drawRect(slotX - 1, 185, 36 * menuItems.length + 2, 36);
			        		
			        		for(int slot = 0; slot < menuItems.length; ++slot) {
			        			// Enabled abilities show their icon, with the charge count on a
			        			// selected 17 or 18; disabled ones show frame 30.
			        			if(GameScreen.isItemEnabled(menuItems[slot])) {
			        				canvasPanel.drawFrame(iconFrames[menuItems[slot]], g, slotX, 186);
			        			if(slot == cursorIndex) {
			        					if(menuItems[slot] == 18) {
			        					
			        					
			        						Draw.setFont(textFont);
			        					
			        						Draw.drawText(new Label("" + Tile.secondaryCharges, 1), slotX + 3, 187, Graphics.LEFT);
			        					
			        						
			        				} else if(menuItems[slot] == 17) {
			        					Draw.setFont(textFont);
			        	        		
			        		        	Draw.drawText(new Label("" + Tile.primaryCharges, 1), slotX + 3, 187, Graphics.LEFT);
			        		        	
			        				}
			        			}
			        			} else {
			        				canvasPanel.drawFrame(30, g, slotX, 186);
			        			}

			        			if(slot == cursorIndex) {
			        				canvasPanel.drawFrame(31, g, slotX, 186);
			        			}

			        			if(menuItems[slot] == hintItem) {
			        				initWipe(slotX, 186);
			        				drawWipe(g, 36, 16742195);
			        			}

			        			slotX += 36;
			        		}
			        	} else if(baseMode == 1 && levelPhase == 1) {
			        		paintItemList( g);
			        	}

						Draw.setFont(hudFont);
					}


					// Popups are drawn last so they cover the map, and phases 6 and 7 redraw the
					// HUD every frame.
					if(levelPhase == 3 && textView != null) {
						this.paintPanelWithLabel( g, 34, textView);
					}

			       	if(levelPhase == 4 && textView != null) {
						if(popupType != 6 && popupType != 7) {
							this.paintPanelWithLabel( g, 33, textView);
						} else {
							this.paintPicturePanel( g, textView);
						}
					}

			       	if(levelPhase == 5 && textView != null) {
						this.paintMenu( g, textView);
					}

			       	if(levelPhase == 6 ||levelPhase == 7) {
					softKeysDirty = true;
					GameScreen.needsRedraw = true;
				}
			       	
		            paintHud(g);
			// elapsed time
			if (clockRunning && !(state==22)) {
				// The remaining time is shown at the top right. Flags 84 and 85 mark less than 2
				// minutes and less than 30 seconds left.
				long timeLeft = GameScreen.clockLimit-GameScreen.clockElapsed;
	            new StringBuffer().append("").append((timeLeft)/1000/60).toString();
	    		Draw.setFont(hudFont);
	            Draw.drawText(formatTime(timeLeft), 315, 71, Graphics.TOP|Graphics.RIGHT);

	            if(timeLeft < 120000) {
	            Flags.values[84] = 1;}
	            if(timeLeft < 30000) {
		            Flags.values[85] = 1;}
				
				
				
				}
		}

	

	
	
		private void paintPanelWithLabel(Graphics g, int panelFrame, Playback playback)
		    {
				// Shaded map, black frame, panel art, and then dark lines on every second row
				// behind the text.
				shadeMapView(g);

				g.setColor(0x0);
				g.fillRect(frameRect.x, frameRect.y, frameRect.width, frameRect.height + 2);
				canvasPanel.drawFrame(panelFrame, g, panelRect.x, panelRect.y);
				g.setColor(1520716);

				for (int linY = 0; linY < textRect.height; linY += 2) {
					g.fillRect(textRect.x, textRect.y + linY, textRect.width, 1);
				}

				// A text area apart from the frame gets a 1-pixel edge line.
				if (frameRect.x != textRect.x) {
					g.setColor(564651);
					g.fillRect(textRect.x, textRect.y, 1, textRect.height);
				}
				
				// This null check guards only draw. The hasNext and hasPrevious calls
				// below still dereference playback, so callers must pass a non-null value.
				if(playback!=null)
					playback.draw(textRect.x + (textRect.width >> 1) - 1, textRect.y + 4, Graphics.HCENTER);

				if (playback.hasNext()) {
					iconSheet.drawAnimation(3, g, panelRect.x + panelRect.width / 2, panelRect.y + panelRect.height);
					iconSheet.advance(3, 1);
				}

				if (playback.hasPrevious()) {
					iconSheet.drawAnimation(2, g, panelRect.x + panelRect.width / 2, panelRect.y);
					iconSheet.advance(2, 1);
				}
			}
		
		private void paintPicturePanel(Graphics g, Playback playback) {
			shadeMapView(g);
			g.setColor(0x0);
			g.fillRect(frameRect.x, frameRect.y, frameRect.width, frameRect.height);
			g.setColor(1520716);

			for(int linDy = 0; linDy < frameRect.height + 2; linDy += 2) {
				g.fillRect(frameRect.x, frameRect.y + linDy, frameRect.width, 1);
			}

			canvasPanel.drawFrame(35, g, panelRect.x, panelRect.y);
			if(popupType == 6) {
				// Popup 6 shows the building of the selected item. Popup 7 picks the unit sheet by
				// item, adds a turret sheet for 15 and 16, and uses a panel frame for 14.
				Tile.buildingSheet.drawFrame(0 + menuItems[cursorIndex], g, frameRect.x + (textRect.x - frameRect.x)/2, frameRect.y + frameRect.height / 2);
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

						canvasPanel.drawFrame(menuItems[cursorIndex], g, frameRect.x + (textRect.x - frameRect.x)/2 - 18, frameRect.y + frameRect.height / 2 - 17);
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
				unitSprites[firstIcon].imageSet=0;
					unitSprites[firstIcon].drawFrame(0, g, frameRect.x + (textRect.x - frameRect.x)/2, frameRect.y + frameRect.height / 2);
				}

				if(secondIcon != -1) {
					unitSprites[secondIcon].imageSet=0;
					unitSprites[secondIcon].drawFrame(0, g, frameRect.x + (textRect.x - frameRect.x)/2, frameRect.y + frameRect.height / 2);
				}
			}

			playback.draw(textRect.x + (textRect.width >> 1) + 1, textRect.y + 4, Graphics.HCENTER);

			if(playback.hasNext()) {
				iconSheet.drawAnimation(3, g, panelRect.x + panelRect.width / 2, panelRect.y + panelRect.height);
				iconSheet.advance(3, 1);
			}

			if(playback.hasPrevious()) {
				iconSheet.drawAnimation(2, g, panelRect.x + panelRect.width / 2, panelRect.y);
				iconSheet.advance(2, 1);
			}
		}

		private void moveMenuSelection(int delta) {
			// skip entries whose upper bound is zero
			do {
				// Adding 6 keeps the index non-negative when stepping back. At least one high must
				// be non-zero for the loop to stop.
				intelIndex = (intelIndex + delta + 6) % 6;
			} while(enemyRanges[2 * intelIndex + 1] == 0);

			// enemyRanges holds six (low, high) pairs. Entry n's low is at 2n and its high at
			// 2n+1, so it needs at least 12 elements.
			attackLow = enemyRanges[2 * intelIndex];
			attackHigh = enemyRanges[2 * intelIndex + 1];
			// Intel hotspots start at 13, or at 8 on level 11, whose intel map uses tileset 5.
			int pointBase = 13;
			if(currentLevel == 11) {
				pointBase = 8;
			}

			short pointX = intelView.map.hotspots[pointBase + intelIndex][0];
			short pointY = intelView.map.hotspots[pointBase + intelIndex][1];
			intelView.scrollX = -(intelView.viewX + intelView.viewWidth / 2) + pointX;
			intelView.scrollY = -(intelView.viewY + intelView.viewHeight / 2) + pointY;
			intelView.applyScroll();
			intelView.updateLayout();
			// Text: name 168 + index, then text 180 with the range, then description 174 + index.
			Label levelName = Draw.getText(168 + intelIndex, null);
			Label header = levelName.append("||").append(Draw.getText(180, GameScreen.emptyLabel));
			Label text;
			if(attackLow != attackHigh) {
				text = header.append(": " + attackLow + "-" + attackHigh + "||");
			} else {
				text = header.append(": " + attackLow + "||");
			}

			text = text.append(Draw.getText(174 + intelIndex, GameScreen.emptyLabel));
			// The popup text area is inset by 8 pixels from textRect in both width and height.
			textView = new Playback(-1, null, text, textFont, textRect.width - 8, textRect.height - 8);//Создать объект сообщения
		}

    private void setupLayout() {
        canvasPanel.getBounds(33, panelRect);
        // The panel is centred on the 320x240 screen. The text takes the left two thirds of the
        // frame and the intel map the right third.
        panelRect.x = (short) ((240 + 80 - panelRect.width) / 2);
        panelRect.y = (short) ((240 - panelRect.height) / 2);

        canvasPanel.getPartBounds(33, 0, frameRect);

        textRect.x = frameRect.x;
        textRect.y = frameRect.y;
        textRect.width = (short) (2 * frameRect.width / 3);
        textRect.height = frameRect.height;

        // Frame and list bounds come relative to the panel, so the panel origin is added
        // afterwards. textRect copies frameRect before the offset, so it needs its own shift.
        frameRect.x += panelRect.x;
        frameRect.y += panelRect.y;

        textRect.x += panelRect.x;
        textRect.y += panelRect.y;

        intelView.setViewport(frameRect.x + 2 * frameRect.width / 3, frameRect.y, frameRect.width / 3, frameRect.height, intelView.map.mapWidthPx, intelView.map.mapHeightPx);
        intelView.scrolling = true;

        // Starting at 5 makes the first step of moveMenuSelection(1) land on index 0.
        intelIndex = 5;

        for (int i = 0; i < 6; i++) {
            new StringBuffer().append("i: ").append(i).toString();
            // Button i shows enemy type 20 + i with sheet 10 + i, except i = 4, which uses sheets
            // 4 and 5 like type 24.
            if (i + 20 == 24) {
                buttonArray[i] = new Briefing(unitSprites[4]);
                buttonArray[i].overlay = new Briefing(unitSprites[5]);
                buttonArray[i].overlay.play(4, 0, 1);
            } else {
                buttonArray[i] = new Briefing(unitSprites[i + 10]);
            }
            buttonArray[i].play(4, 0, 1);
        }

        textView = null;
        moveMenuSelection(1);
    }

    private void paintMenu(Graphics g, Playback popupText) {
        shadeMapView(g);
        g.setColor(0);

        g.fillRect(frameRect.x, frameRect.y, frameRect.width, frameRect.height);

        canvasPanel.drawFrame(33, g, panelRect.x, panelRect.y);

        g.setColor(0x17344c);
        for (int k = 0; k < frameRect.height + 2; k += 2) {
            g.fillRect(frameRect.x, frameRect.y + k, frameRect.width, 1);
        }

        Draw.setClip(g, intelView.screenX, intelView.screenY, intelView.viewWidth, intelView.viewHeight);

        intelView.paint(g);

        int offset = 13;

        if (currentLevel == 11)
            offset = 8;

        for (int i = 0; i < 6; i++) {
            // enemyRanges holds pairs. The second value of pair i decides whether button i is
            // shown, and it is skipped when that value is 0.
            if (enemyRanges[1 + (i << 1)] == 0) continue;
            if (i + 20 == 24) {
                // Button 4 is drawn with the recoloured image set of both sheets.
                buttonArray[i].layer.imageSet = 1;
                buttonArray[i].overlay.layer.imageSet = 1;
            }

            buttonArray[i].draw(g, intelView.screenX + intelView.map.hotspots[offset + i][0] - intelView.viewX, intelView.screenY + intelView.map.hotspots[offset + i][1] - intelView.viewY);
        }

        Draw.setClip(g, 0, 0, 320, 240);
        g.setColor(0xffffff);
        g.drawRect(textRect.x + textRect.width - 1, textRect.y, frameRect.width - textRect.width + 1, textRect.height);

        popupText.draw(textRect.x + textRect.width / 2, textRect.y + 4, Graphics.HCENTER);

        // Arrows appear at the intel view's sides while it is not scrolling.
        if (intelView.scrollX == 0 && intelView.scrollY == 0) {
            iconSheet.drawAnimation(0, g, intelView.screenX, intelView.screenY + intelView.viewHeight / 2);
            iconSheet.advance(0, 1);
            iconSheet.drawAnimation(1, g, intelView.screenX + intelView.viewWidth, intelView.screenY + intelView.viewHeight / 2);
            iconSheet.advance(1, 1);
        }

        if (popupText.hasNext()) {
            iconSheet.drawAnimation(3, g, panelRect.x + panelRect.width / 2, panelRect.y + panelRect.height);
            iconSheet.advance(3, 1);
        }
        if (popupText.hasPrevious()) {
            iconSheet.drawAnimation(2, g, panelRect.x + panelRect.width / 2, panelRect.y);
            iconSheet.advance(2, 1);
        }
    }

    public static void paintGrid(Graphics g, Rect rect) {
        // Draws the grid into the screen region rect, as seen from map point (rect.x, rect.y).
        Draw.setClip(g, rect.left, rect.top, rect.width, rect.height);

        // The grid always has 25 tiles, a 5x5 layout. A tile whose type is below -1 is never
        // drawn.
        for (int i = 0; i < 25; i++) {
            if (tiles[i].type < -1)
                continue;

            int w = 90;
            int h = 90;

            int boxX = tiles[i].posX - 45;
            int boxY = tiles[i].posY - 45;
            int dx = 7, dy = 7;

            int x = rect.left + tiles[i].posX - 22 - rect.x;
            int y = rect.top + tiles[i].posY - 22 - rect.y;

            // in phase 1 unplaced tiles take their slot on the slanted 5x5 grid
            if (tiles[i].type == -1 && levelPhase == 1) {
                int column = i % 5;
                int row = i / 5;
                boxX = mapOffsetX + row * 14 + column * 45;
                boxY = mapOffsetY + row * 45 - column * 14;

                x = rect.left + boxX - rect.x;
                y = rect.top + boxY - rect.y;
            }

            if (levelPhase == 1) {
                g.setColor(0xfd24);
                g.setStrokeStyle(Graphics.DOTTED);

                // The four lines draw a parallelogram around the 45 px cell, slanted by dx and dy
                // (7 px). In phase 1 an unplaced tile, type -1, gets only this outline.
                g.drawLine(x + 1 - dx, y + 1 + dy, x + 1 + 45 - 2 - dx, y + 1 - dy);
                g.drawLine(x + 1 + 45 - 2 - dx, y + 1 - dy, x + 1 + 45 - 2 + dx, y + 1 + 45 - 2 - dy);
                g.drawLine(x + 1 + 45 - 2 + dx, y + 1 + 45 - 2 - dy, x + 1 + dx, y + 1 + 45 - 2 + dy);
                g.drawLine(x + 1 + dx, y + 1 + 45 - 2 + dy, x + 1 - dx, y + 1 + dy);

                if (tiles[i].type < 0) continue;
            }

            // Tiles whose 90-pixel box lies outside rect are skipped; w and h become the clipped
            // size of the box.
            boxX -= rect.x;
            boxY -= rect.y;

            if (boxX < 0) {
                w += boxX;
                boxX = 0;
            }
            if (boxX + w > rect.width) {
                w = rect.width - boxX;
            }

            if (w < 0) continue;

            if (boxY < 0) {
                h += boxY;
                boxY = 0;
            }
            if (boxY + h > rect.height) {
                h = rect.height - boxY;
            }

            if (h < 0) continue;

            tiles[i].paint(g, rect.left + (tiles[i].posX - rect.x), rect.top + (tiles[i].posY - rect.y), true);
        }
    }

    private void paintItemList(Graphics g) {
        // The item column is 36 pixels wide, with top and bottom caps and up and down arrows.
        canvasPanel.drawFrame(36, g, menuLeft, menuTop);
        canvasPanel.drawFrame(37, g, menuLeft, menuTop + menuHeight - 2);
        iconSheet.drawAnimation(3, g, menuLeft + 18, menuTop + menuHeight + 5);
        iconSheet.drawAnimation(2, g, menuLeft + 18, menuTop - 5);
        iconSheet.advance(2, 1);
        iconSheet.advance(3, 1);

        g.setColor(0x32f54);
        g.fillRect(menuLeft, menuTop, 36, menuHeight);

        Draw.setFont(textFont);
        short[] wrappedLines = null;
        int textWidth = 0;
        int rectHeight = 34;
        // Descriptions wider than 79 pixels wrap, which makes the info box one line taller.
        if (GameTables.itemTextIds[menuItems[cursorIndex]] >= 0 && (textWidth = Draw.textWidth((emptyLabel = Draw.getText(GameTables.itemTextIds[menuItems[cursorIndex]], emptyLabel)))) > 79) {
            wrappedLines = Draw.wrap(emptyLabel, null, 79, (short) 124);
            rectHeight += Draw.lineHeight();
        }
        // Group mode: an info box beside the column shows the health bar and level marks of the
        // unit that matches the row.
        if (prevBaseMode == 2) {
            int x = menuLeft;
            int y = menuTop;
            int rowY = y;
            y += (cursorIndex - firstVisible) * 34;
            int rectWidth = 82;

            x += 36;
            g.setColor(0x32f54);
            g.fillRect(x, y, rectWidth, rectHeight);

            canvasPanel.drawFrame(38, g, x, y);
            canvasPanel.drawFrame(39, g, x, y + rectHeight);

            Draw.setFont(textFont);
            if (menuItems[cursorIndex] == 26) {
                Draw.drawText(Draw.getText(9, emptyLabel), x + 4, y + 4, Graphics.LEFT);
            } else if (menuItems[cursorIndex] != 28) {
                y += 2;
                if (wrappedLines == null) {
                    Draw.drawText(emptyLabel, x + 2, y, Graphics.LEFT);
                } else {
                    Draw.drawLines(emptyLabel, wrappedLines, 1, wrappedLines[0], x + 2, y, Graphics.LEFT);
                    y += Draw.lineHeight() * (wrappedLines[0] - 1);
                }

                // Row i shows unit 4 - i of the group.
                Unit troop = (unitSlots[0][selectedIndex].units)[5 - cursorIndex - 1];

                y += Draw.lineHeight() + 2;
                g.setColor(0xff00);
                // The health bar is 30 pixels long: 50 of 100 health gives 15.
                g.fillRect(x + 2, y, (30 * troop.health) / troop.maxHealth, 3);
                g.setColor(0xff);
                g.drawRect(x + 2, y, 30, 3);

                g.setColor(0xff00);
                y += 4;
                // One chevron from level 1 up, and a second one at level 2.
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
                canvasPanel.drawFrame(GameTables.iconFrames[menuItems[i]], g, menuLeft, rowY);
                if (i == cursorIndex) {
                    if (menuItems[cursorIndex] == 28 || menuItems[cursorIndex] == 26)
                        canvasPanel.drawFrame(31, g, menuLeft, rowY);
                    else canvasPanel.drawFrame(32, g, menuLeft, rowY);
                }
                rowY += 34;
            }
        } else {
            // Item 3 draws a white arc of radius 100 around the pointer that grows by 20 degrees
            // per frame, then shrinks from its start, and then repeats.
            if (menuItems[cursorIndex] == 3)
                if (isItemEnabled(menuItems[cursorIndex])) {
                    int cx = cursor.cursorX - cursor.viewX + cursor.screenX;
                    int cy = cursor.cursorY - cursor.viewY + cursor.screenY;
                    g.setColor(0xffffff);
                    g.drawArc(cx - 100, cy - 100, 200, 200, rangeArcStart + 2, rangeArcEnd - rangeArcStart);

                    if (rangeArcEnd < 360) {
                        rangeArcEnd += 20;
                    } else {
                        rangeArcEnd = 360;
                        if (rangeArcStart < 360) {
                            rangeArcStart += 20;
                        } else {
                            rangeArcStart = 0;
                            rangeArcEnd = 0;
                        }
                    }
                }
            int x = menuLeft;
            int y = menuTop;

            for (int i = firstVisible; i < firstVisible + visibleCount; i++) {
                if (i == cursorIndex) {
                    g.setColor(0x32f54);
                    // The selected row's description and cost appear in a box to the left of the
                    // column.
                    g.fillRect(x - 87 + 5, y, 82, rectHeight);

                    canvasPanel.drawFrame(40, g, x, y);
                    canvasPanel.drawFrame(41, g, x, y + rectHeight);
                }
                if (!isItemEnabled(menuItems[i])) {
                    canvasPanel.drawFrame(30, g, x, y);

                    if (i == cursorIndex) {
                        canvasPanel.drawFrame(32, g, x, y);
                        Draw.drawText(Draw.getText(181, emptyLabel), x - 2, y + 2, Graphics.RIGHT);
                    }
                } else {
                    canvasPanel.drawFrame(GameTables.iconFrames[menuItems[i]], g, x, y);
                    if (i == cursorIndex)
                        canvasPanel.drawFrame(31, g, x, y);

                    if (i == cursorIndex) switch (menuItems[i]) {
                        case 14:
                            Draw.drawText(new Label("" + incomeUpgrades, 1), x + 3, y + 1, Graphics.LEFT);
                            break;
                        case 17:
                            Draw.drawText(new Label("" + Tile.primaryCharges, 1), x + 3, y + 1, Graphics.LEFT);
                            break;
                        case 18:
                            Draw.drawText(new Label("" + Tile.secondaryCharges, 1), x + 3, y + 1, Graphics.LEFT);
                            break;
                    }

                    if (i == cursorIndex) {
                        int buildCost = getCost(menuItems[cursorIndex]);
                        if (textWidth <= 79) {
                            Draw.drawText(emptyLabel, x - 2, y + 2, Graphics.RIGHT);
                            // A cost of 0 is not shown.
                            if (buildCost != 0)
                                Draw.drawText(new Label(buildCost + " $", 1), x - 2, y + rectHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
                        } else {
                            Draw.drawLines(emptyLabel, wrappedLines, 1, wrappedLines[0], x - 2, y, Graphics.RIGHT);
                            if (buildCost != 0)
                                Draw.drawText(new Label(buildCost + " $", 1), x - 2, y + rectHeight, Graphics.RIGHT | Graphics.BOTTOM);
                        }
                    }
                }
                if (i == cursorIndex)
                    canvasPanel.drawFrame(32, g, x, y);

                if (menuItems[i] == hintItem) {
                    initWipe(x, y);
                    drawWipe(g, 36, 0xff7733);
                }
                y += 34;
            }
            // Rows from the end of the visible items up to menuRows are filled with placeholder
            // frame 28.
            for (int i = firstVisible + visibleCount; i < menuRows; i++) {
                canvasPanel.drawFrame(28, g, x, y);
                y += 34;
            }
        }

    }

    private void paintActiveMenu(Graphics g, int pageX, int pageAnchor, boolean smooth) {
        if (textView == null)
            return;
        if (background != null)
            g.drawImage(background, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
        else clearScreen(g);

        int y;

        if (logoImage != null) {
            g.drawImage(logoImage, 160, 40, Graphics.HCENTER | Graphics.TOP);
            y = 40 + logoImage.getHeight();
        } else y = 63;

        Label title = null;

        // The page title uses the text view's title id and font, when both are set.
        if (textView.titleId >= 0 && textView.titleFont != null) {
            title = Draw.getText(textView.titleId, emptyLabel);
            Draw.setFont(textView.titleFont);
            Draw.drawText(title, 160, y, Graphics.HCENTER | Graphics.TOP);
        }

        y += 2 * Draw.lineHeight();

        Draw.setFont(titleFont);

        if (textView.hasPrevious()) {
            iconSheet.drawFrame(3, g, 160, y);
        }

        if (!smooth) {
            y += textView.draw(pageX, y, pageAnchor);
        } else {
            // draw the visible lines of the popup text clipped to its body
            Draw.setFont(textView.textFont);
            // Smooth mode draws lines from position + 1 and shifts them up by offset inside a clip
            // below clipTop, so the text scrolls by pixels.
            int firstLine = textView.position + 1;
            int lines = Math.min(textView.step, textView.data[0] - textView.position);
            Draw.setClip(g, 0, y + textView.clipTop, 320, textView.pageHeight - textView.clipTop);
            Draw.drawLines(textView.source, textView.data, firstLine, lines, pageX, y - textView.offset + textView.clipTop, pageAnchor);
            Draw.setClip(g, 0, 0, 320, 240);
            y += textView.pageHeight;
        }

        if (textView.hasNext()) {
            iconSheet.drawFrame(4, g, 160, y);
        }
    }

    private static void clearScreen(Graphics g) {
        Draw.setClip(g, 0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
    }

    private void updateCursor() {
        if (keyBits != 0) {
            // Flag 86 counts the frames in which keys are held.
            Flags.values[86]++;
        }

        cursor.update(keyBits);

        // While targetingMode is set, any key press recentres the camera on the cursor.
        if (targetingMode && keyBits != 0) {
            centerCamera(cursor.cursorX, cursor.cursorY, true);
        }

        if (levelPhase == 2) {
            int panelAnim = 0;

            if (targetingMode) {
                panelAnim = 7;
            } else if (cursor.cursorMode == 0) {
                panelAnim = 0 + selectedIndex;
            } else if (cursor.cursorMode == 1) {
                panelAnim = 8;
            }

            // cursorAnim 12 uses panel animation 11 only, in place of the state-based animations.
            if (cursorAnim == 12) {
                cursorLayer.advance(11, 1);
            } else {
                if (cursor.cursorMode != 0) {
                    if (!cursorLayer.animationDone[panelAnim])
                        cursorLayer.advance(panelAnim, 1);
                }
                if (!cursorLayer.animationDone[2 + selectedIndex]) {
                    cursorLayer.advance(2 + selectedIndex, 1);
                }
            }
        } else if (levelPhase == 1) {
            cursorLayer.advance(cursorAnim, 1);
        }
    }

    /**
     * Removes a group from the list of its side. Groups of side 0 stay in
     * the list and are only marked as no longer alive, which costs a life.
     */
    public static void removeGroup(UnitGroup removedGroup) {
        short groupSide = removedGroup.side;
        int sideGroupCount = unitCounts[groupSide];
        UnitGroup[] sideGroups = unitSlots[groupSide];
        int groupIndex;

        // The scan stops at the first slot holding the group or at sideGroupCount; if the group is
        // absent, groupIndex ends equal to sideGroupCount and the method returns without changing
        // anything.
        for (groupIndex = 0; sideGroups[groupIndex] != removedGroup && groupIndex < sideGroupCount; groupIndex++) ;

        if (groupIndex == sideGroupCount) return;

        // Removal shifts every later group down one slot so the first unitCounts entries stay
        // packed. The last old slot keeps its reference, but it falls outside the count.
        if (groupSide != 0) {
            sideGroups[groupIndex] = null;

            for (int j = groupIndex; j < sideGroupCount - 1; j++) {
                sideGroups[j] = sideGroups[j + 1];
            }
            unitCounts[groupSide]--;
        } else {
            sideGroups[groupIndex].active = false;
            groupCount--;
        }
        GameScreen.updateButtons();
    }

    private static void tickTimers(int delta) {
        // Legs: from 1000 down to 0 the words fly, and from 0 to -1000 they wait at their
        // destination. Then the sets swap and the words fly back, and after the second swap the
        // text stops.
        flyProgress -= delta;

        if (flyProgress <= -1000) {
            int[] swapX = flyToX;
            flyToX = flyFromX;
            flyFromX = swapX;

            int[] swapY = flyToY;
            flyToY = flyFromY;
            flyFromY = swapY;

            flyProgress = 1000;
            ++flySwapCount;

            // The textFlying flag and counter 45 are only reset from the second swap on. The first
            // swap after start leaves them untouched.
            if (flySwapCount > 1) {
                textFlying = false;
                Flags.values[45] = 0;
            }
        }
    }

    /**
     * Effects live in a fixed pool of 30 slots. A request made while all 30 are in use is dropped
     * without any sign.
     */
    static void addEffect(int ticks, int x, int y, Layer sprite, int effectId) {
        if (effectCount == 30) return;

        int i = 0;
        // The first free slot is used, and effectTimer counts the time since the effect started.
        for (i = 0; i < 30 && effectPool[i] != null; i++) ;

        effectCount++;
        effectPool[i] = new Briefing(sprite);
        effectPool[i].play(effectId, 0, 1);
        effectPosX[i] = x;
        effectPosY[i] = y;
        effectTimer[i] = ticks;
    }

    private static void updateEffects(int delta) {
        if (effectCount <= 0) return;

        for (int i = 0; i < 30; i++) {
            if (effectPool[i] == null) continue;

            effectPool[i].update(delta);
            effectTimer[i] += delta;

            // Finished effects free their slot.
            if (effectPool[i].finished) {
                effectPool[i] = null;
                effectCount--;
            }
        }
    }

    private static void loadLevelData()
    {
        try
        {
            ImageLoader reader = new ImageLoader(103);
            // Resource 103: the level count, one row count per level, the 13-byte rows of all
            // levels, then the bonuses, the funds entries and the time bonuses.
            customLevelCount = reader.readByte();
            int rowsBefore = 0;
            int rowsAfter = 0;
            int index;
            // Adds up the row counts of the levels before the current one; rowsBefore is how many rows
            // to skip before this level's rows.
            for(index = 0; index != currentLevel; index++)
                rowsBefore += reader.readByte();

            // The current level's own count becomes waveCount, and the rest add up to rowsAfter.
            // Level 2 with counts 3, 4, 5 and 2: 7 rows skipped, 5 read and 2 skipped after.
            waveCount = reader.readByte();
            for(index++; index != customLevelCount; index++)
                rowsAfter += reader.readByte();

            // Only the rows of currentLevel are kept.
            reader.skip(rowsBefore * 13);
            waveRows = new byte[waveCount][13];
            for(int row = 0; row != waveCount; row++)
                reader.read(waveRows[row]);

            reader.skip(rowsAfter * 13);
            unitBonus = new short[6];
            for(int row = 0; row < 6; row++)
            {
                unitBonus[row] = ImageLoader.readShort();
                StringBuffer debug = new StringBuffer();
                debug.append("units bonus ").append(unitBonus[row]);
                debug.toString();
            }

            // Three 2-byte entries follow, and only entry customFunds is read. With customFunds = 1
            // this skips 2 bytes, reads 2, then skips 2 * (3 - 1 - 1) = 2. customFunds must be 0 to
            // 2, or the skip count goes negative.
            reader.skip(2 * customFunds);
            startGold = reader.readByte();
            baseReward = reader.readByte();
            reader.skip(2 * (3 - customFunds - 1));
            timeBonusCount = reader.readByte();
            // timeBonusCount sizes both tables, so a stored 0 gives empty tables and no loop passes.
            timeBonusLimits = new short[timeBonusCount];
            timeBonusGold = new short[timeBonusCount];
            for(int row = 0; row < timeBonusCount; row++)
            {
                timeBonusLimits[row] = ImageLoader.readShort();
                timeBonusGold[row] = ImageLoader.readShort();
                StringBuffer debug = new StringBuffer();
                debug.append("time bonus ").append(timeBonusLimits[row] & 0xff).append(" ").append(timeBonusGold[row] & 0xff);
                debug.toString();
            }

            // Flag 56 holds the wave count, and flag 57 starts at 0.
            Flags.values[56] = waveCount;
            Flags.values[57] = 0;
            defaultSpeed = 50;
            return;
        }
        catch(IOException e)
        {
            // A read error is printed, and the fields keep whatever was read up to then.
            e.printStackTrace();
        }
    }

    public static void centerCamera(int targetX, int targetY, boolean snap)
    {
        // The scroll is the distance from the view centre to the target; snap also makes the
        // target the camera's target.
        cursor.scrollX = -(cursor.viewX + cursor.viewWidth / 2) + targetX;
        cursor.scrollY = -(cursor.viewY + cursor.viewHeight / 2) + targetY;
        cursor.applyScroll();
        if(snap)
        {
            cursor.targetX = targetX;
            cursor.targetY = targetY;
        }
    }

    public static void disarmMinesNear(int centerX, int centerY, int radiusSq)
    {
        for(int group = 0; group < unitCounts[1]; group++)
        {
            Unit enemyUnits[] = unitSlots[1][group].units;
            for(int unitIndex = 0; unitIndex < unitSlots[1][group].count; unitIndex++)
            {
                // Type 23 units start with wantsHidden set by initUnitStats; here those within 80
                // pixels of the centre (squared distance 6400) have it cleared.
                if(enemyUnits[unitIndex].type == 23)
                {
                    int dx = enemyUnits[unitIndex].posX - centerX;
                    int dy = enemyUnits[unitIndex].posY - centerY;
                    // within a radius of 80
                    if(dx * dx + dy * dy <= 6400)
                        enemyUnits[unitIndex].wantsHidden = false;
                }
            }
        }
    }

    public static void showLevelResults()
    {
        // 360 seconds is six minutes. Which of the three values is chosen depends on unitsLost,
        // buildingsLost and whether play stayed under that time.
        if(unitsLost == 0 && buildingsLost == 0 && elapsedMillis / 1000L < 360L)
            rankTextId = 263;
        else
        if(unitsLost != 0 && buildingsLost == 0 && elapsedMillis / 1000L < 360L)
            rankTextId = 264;
        else
            rankTextId = 265;
        // The results open through loading screen 34, which then shows state 30.
        stateStep = 0;
        nextState = 30;
        pushScreen(34);
    }

    private void showLevelIntro()
    {
        // The intro text is 120 + 2 * level followed by text 145, on a page of 150x125.
        textView = new Playback(-1, null, Draw.getText(120 + (currentLevel << 1), null).append((new StringBuffer()).append("||").append(Draw.getText(145, null)).toString()), textFont, 150, 125);
        // Goes to state 27 and resets the level only while more waves remain and customMode is
        // off. Otherwise it goes to state 25.
        if(isChapterStart() && !customMode)
        {
            // At a chapter start in normal mode the chapter title (27) comes first and the level
            // is reset; otherwise the intro (25) shows directly.
            nextState = 27;
            resetLevel();
        } else
        {
            nextState = 25;
        }
        stateStep = 0;
        pushScreen(34);
    }

    public static void markNeighbours(int col, int row, Tile tile)
    {
        for(int dir = 0; dir < 4; dir++)
        {
            int r = row + Directions.offsets[dir][1];
            int c;
            int index = (c = col + Directions.offsets[dir][0]) + r * 5;
            if(c < 0 || c >= 5 || r < 0 || r >= 5)
                continue;
            // Marker cells are set again. Blank cells become the marker only when all four of
            // their edges are free.
            int isMarker = tiles[index].type == -2 ? 1 : 0;
            boolean isOpen;
            if(tiles[index].type == -3)
            {
                int ox = mapOffsetX;
                int oy = mapOffsetY;
                // corners of the cell on screen; the cell counts as open when none of the edges is blocked
                int ax = (ox + r * 14 + c * 45) - 5;
                int ay = (oy + r * 45) - c * 14 - 5;
                int bx = ox + (r + 1) * 14 + (c + 1) * 45;
                int by = (oy + (r + 1) * 45) - (c + 1) * 14 + 10;
                int cx = ax + 45;
                int cy = ay;
                int dx = (ox + (r + 1) * 14 + c * 45) + 5;
                int dy = (oy + (r + 1) * 45) - c * 14 + 5;
                isOpen = !(Geometry.traceLine(ax, ay, cx, cy, (byte)1, Directions.matrix, false) | Geometry.traceLine(ax, ay, dx, dy, (byte)1, Directions.matrix, false) | Geometry.traceLine(bx, by, cx, cy, (byte)1, Directions.matrix, false) | Geometry.traceLine(bx, by, dx, dy, (byte)1, Directions.matrix, false));
            } else
            {
                isOpen = false;
            }
            if(((isMarker != 0) | isOpen))
                tiles[index] = tile;
        }

    }

    private static void resetHighlights(int col, int row)
    {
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
        // The position along each side is step / 36 of its length, and each side gets a stroke
        // 10/36 long. In the last 10 steps the strokes bend round the corners.
        int step = animFrame % 36;
        int x1 = wipeTopLeftX + ((wipeBottomLeftX - wipeTopLeftX) * step) / 36;
        int y1 = wipeTopLeftY + ((wipeBottomLeftY - wipeTopLeftY) * step) / 36;
        int dx = x1 - wipeTopLeftX;
        int dy = y1 - wipeTopLeftY;
        graphics.setColor(color);
        graphics.setStrokeStyle(Graphics.SOLID);
        if(36 - step <= 10)
        {
            int nx = wipeTopLeftX + ((wipeBottomLeftX - wipeTopLeftX) * (step + 10)) / 36;
            int ny = wipeTopLeftY + ((wipeBottomLeftY - wipeTopLeftY) * (step + 10)) / 36;
            int ox = nx - wipeBottomLeftX;
            int oy = ny - wipeBottomLeftY;
            graphics.drawLine(wipeBottomLeftX, wipeBottomLeftY, x1, y1);
            graphics.drawLine(wipeBottomLeftX, wipeBottomLeftY, wipeBottomLeftX + oy, wipeBottomLeftY - ox);
            graphics.drawLine(wipeTopRightX, wipeTopRightY, wipeBottomRightX - dx, wipeBottomRightY - dy);
            graphics.drawLine(wipeTopRightX, wipeTopRightY, wipeTopRightX - oy, wipeTopRightY + ox);
            graphics.drawLine(wipeTopLeftX, wipeTopLeftY, wipeTopRightX - dy, wipeTopRightY + dx);
            graphics.drawLine(wipeTopLeftX, wipeTopLeftY, wipeTopLeftX + ox, wipeTopLeftY + oy);
            graphics.drawLine(wipeBottomRightX, wipeBottomRightY, wipeBottomLeftX + dy, wipeBottomLeftY - dx);
            graphics.drawLine(wipeBottomRightX, wipeBottomRightY, wipeBottomRightX - ox, wipeBottomRightY - oy);
            return;
        }
        int nx = wipeTopLeftX + ((wipeBottomLeftX - wipeTopLeftX) * (step + 10)) / 36;
        int ny = wipeTopLeftY + ((wipeBottomLeftY - wipeTopLeftY) * (step + 10)) / 36;
        int ox = nx - wipeTopLeftX;
        int oy = ny - wipeTopLeftY;
        graphics.drawLine(nx, ny, x1, y1);
        graphics.drawLine(wipeBottomRightX - ox, wipeBottomRightY - oy, wipeBottomRightX - dx, wipeBottomRightY - dy);
        graphics.drawLine(wipeTopRightX - oy, wipeTopRightY + ox, wipeTopRightX - dy, wipeTopRightY + dx);
        graphics.drawLine(wipeBottomLeftX + oy, wipeBottomLeftY - ox, wipeBottomLeftX + dy, wipeBottomLeftY - dx);
    }

    private void initWipe(int startX, int startY)
    {
        // Corners of a 36x34 slot, pulled in by 1 pixel.
        wipeTopLeftX = startX;
        wipeTopLeftY = startY;
        wipeTopRightX = wipeTopLeftX + 36 - 1;
        wipeTopRightY = wipeTopLeftY + 1;
        wipeBottomRightX = wipeTopLeftX + 36 - 1;
        wipeBottomRightY = wipeTopLeftY + 34 - 1;
        wipeBottomLeftX = wipeTopLeftX + 1;
        wipeBottomLeftY = wipeTopLeftY + 34 - 1;
        wipeTopLeftX++;
        wipeTopLeftY++;
    }

    public static void scrollCameraToCursor()
    {
        cursor.moveTo(cursorRow, cursorCol);
    }

    // Remembers the current screen on the back stack and switches to newState.
    public static void pushScreen(int newState)
    {
        // screenStack holds the back stack of states and stackDepth is its depth. It is created on
        // first use with room for 10 entries.
        if(screenStack == null)
        {
            screenStack = new int[10];
            stackDepth = 0;
        }
        // The title, pause and level-loading screens empty the back stack, so back cannot lead to
        // screens before them. The stack holds 10 states.
        if(newState == 6 || newState == 22 || newState == 9)
            stackDepth = 0;
        // Leaving play marks the HUD and soft keys for redrawing, so they appear when play
        // returns.
        if(state == 21)
        {
            softKeysDirty = true;
            needsRedraw = true;
        }
        screenStack[stackDepth++] = state;
        screenDirty = true;
        prevState = state;
        state = newState;
        updateSoftKeys();
    }

    private static void popScreen()
    {
        // The stack top becomes current; prevState keeps its value from the last push.
        state = screenStack[--stackDepth];
        screenDirty = true;
        updateSoftKeys();
    }

    public static void setPhase(int newPhase)
    {
        // prevLevelPhase keeps the value levelPhase had before this change.
        prevLevelPhase = levelPhase;
        levelPhase = newPhase;
        updateButtons();
        needsRedraw = true;
        screenDirty = true;
    }

    public static void addTileStat(Tile tile, int amount)
    {
        // Tiles marked uncounted are skipped.
        if(tile.uncounted != 0)
            return;
        // Flag 15 + type counts the buildings of each type 0 to 9, and flag 1 counts all of them.
        switch(tile.type)
        {
        case 0:
            Flags.values[15] += amount;
            break;

        case 1:
            Flags.values[16] += amount;
            break;

        case 2:
            Flags.values[17] += amount;
            break;

        case 3:
            Flags.values[18] += amount;
            break;

        case 4:
            Flags.values[19] += amount;
            break;

        case 5:
            Flags.values[20] += amount;
            break;

        case 6:
            Flags.values[21] += amount;
            break;

        case 7:
            Flags.values[22] += amount;
            break;

        case 8:
            Flags.values[23] += amount;
            break;

        case 9:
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
        case 0:
            options = new int[] {
                20, 22
            };
            break;

        // Type 2 trains units 10 to 12, type 5 offers units 13, 15 and 16 and item 14, type 6
        // opens the intel view (29), and type 7 sells charges 17 and 18.
        case 2:
            options = new int[] {
                10, 11, 12, 19, 
                20, 22
            };
            break;

        case 5:
            options = new int[] {
                13, 14, 15, 16, 
                19, 20, 22
            };
            break;

        case 6:
            options = new int[] {
                19, 20, 22, 29
            };
            (new StringBuffer()).append("option_list.length ").append(options.length).toString();
            break;

        case 7:
            options = new int[] {
                17, 18, 19, 20, 22
            };
            break;

        case 9:
            options = new int[] {
                19, 20, 22
            };
            break;

        case 8:
            // The upgrade building lists its unused upgrades first. All three give 24, 25, 23, 19,
            // 20, 22; after upgrade 23 it gives 24, 25, 19, 20, 22.
            int total = Tile.attackUpgradeAvailable + Tile.healthUpgradeAvailable + Tile.defenseUpgradeAvailable;
            options = new int[total + 3];
            int n = 0;
            if(Tile.defenseUpgradeAvailable == 1)
            {
                n++;
                options[0] = 24;
            }
            if(Tile.attackUpgradeAvailable == 1)
                options[n++] = 25;
            if(Tile.healthUpgradeAvailable == 1)
                options[n++] = 23;
            options[n++] = 19;
            options[n++] = 20;
            options[n] = 22;
            break;

        default:
            // Other tile types share the defaultCommands array itself, not a copy, so changing
            // tile.commands changes it for every such tile.
            options = GameTables.defaultCommands;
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
        // Player types 10 to 16 and enemy types 20 to 25 get their stats here. The sheets match
        // the loading steps; types 15 and 24 share sheets 4 and 5, with a turret sheet.
        case 10:
            unit.msPerPixel = 100;
            unit.maxHealth = 100;
            unit.health = 100;
            unit.sheet = unitSprites[0];
            unit.range = 60;
            unit.damage = 10;
            unit.armor = 1;
            unit.accuracy = 60;
            break;

        case 11:
            unit.msPerPixel = 100;
            unit.maxHealth = 75;
            unit.health = 75;
            unit.sheet = unitSprites[0];
            unit.range = 60;
            unit.damage = 15;
            unit.armor = 6;
            unit.accuracy = 70;
            break;

        case 12:
            unit.msPerPixel = 100;
            unit.maxHealth = 125;
            unit.health = 125;
            unit.sheet = unitSprites[2];
            unit.range = 60;
            unit.damage = 10;
            unit.armor = 6;
            unit.accuracy = 60;
            break;

        case 13:
            unit.msPerPixel = 71;
            unit.maxHealth = 300;
            unit.health = 300;
            unit.sheet = unitSprites[3];
            unit.damage = 12;
            unit.armor = 8;
            unit.accuracy = 75;
            break;

        case 15:
            unit.msPerPixel = 71;
            unit.maxHealth = 500;
            unit.health = 500;
            unit.sheet = unitSprites[4];
            unit.turretSheet = unitSprites[5];
            unit.damage = 15;
            unit.armor = 10;
            unit.accuracy = 60;
            break;

        case 20:
            unit.msPerPixel = 100;
            unit.maxHealth = 100;
            unit.health = 100;
            unit.sheet = unitSprites[10];
            unit.range = 60;
            unit.damage = 10;
            unit.armor = 0;
            unit.accuracy = 60;
            break;

        case 21:
            unit.range = 60;
            unit.msPerPixel = 100;
            unit.maxHealth = 75;
            unit.health = 75;
            unit.sheet = unitSprites[11];
            unit.damage = 15;
            unit.armor = 5;
            unit.accuracy = 70;
            break;

        case 22:
            unit.msPerPixel = 100;
            unit.maxHealth = 100;
            unit.health = 100;
            unit.sheet = unitSprites[12];
            unit.range = 60;
            unit.damage = 15;
            unit.armor = 0;
            unit.accuracy = 80;
            break;

        case 24:
            unit.msPerPixel = 71;
            unit.maxHealth = 500;
            unit.health = 500;
            unit.sheet = unitSprites[4];
            unit.turretSheet = unitSprites[5];
            unit.damage = 16;
            unit.armor = 10;
            unit.accuracy = 60;
            unit.upgradeLevel = 1;
            // Type 24 starts at level 1.
            unit.level = 1;
            break;

        case 16:
            unit.msPerPixel = 125;
            unit.maxHealth = 700;
            unit.health = 700;
            unit.sheet = unitSprites[6];
            unit.turretSheet = unitSprites[7];
            unit.damage = 20;
            unit.armor = 12;
            unit.accuracy = 50;
            break;

        case 23:
            unit.range = 100;
            unit.msPerPixel = 125;
            unit.maxHealth = 300;
            unit.health = 300;
            unit.sheet = unitSprites[13];
            unit.damage = 21;
            unit.armor = 12;
            unit.accuracy = 60;
            unit.wantsHidden = true;
            break;

        case 25:
            unit.msPerPixel = 71;
            unit.maxHealth = 200;
            unit.health = 200;
            unit.sheet = unitSprites[15];
            unit.damage = 13;
            unit.armor = 8;
            unit.accuracy = 75;
            break;
        }
    }

    // Appends the entity and moves it down so the queue stays sorted by depth; empty slots move behind it.
    public static void addDrawable(DrawEntity entity)
    {
        drawQueue[drawCount++] = entity;
        int i = drawCount - 1;
        // A posY of 50 added after 30, 60 and 80 is swapped past 80 and 60 and stops after 30.
        while(i > 0 && (drawQueue[i - 1] == null || drawQueue[i].posY < drawQueue[i - 1].posY))
        {
            DrawEntity temp = drawQueue[i];
            drawQueue[i] = drawQueue[i - 1];
            drawQueue[i - 1] = temp;
            i--;
        }
    }

    public static void removeDrawable(DrawEntity entity)
    {
        // Only the first match is nulled. The queue is packed in updateFrame because
        // drawablesDirty is set.
        for(int i = 0; i < drawCount; i++)
            if(drawQueue[i] == entity)
            {
                drawQueue[i] = null;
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
