package unnamed;

import com.ea.sdk.SDKMIDlet;
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Screen controller for menus, options, cut-scenes and the in-level map; state, nextState and most
 * fields are static, so every instance shares them.
 */
public final class GameScreen implements GameTables {
    private static int menuState = 0;
    private static int state = 1;
    private static int nextState = 1;
    private static int subState = 1;
    private static int menuIndex = -1;
    public static int phase = 0;
    private static int gameMode = 0;
    static int phase2 = 1;
    static int frameCounter = 1;
    static Random random = new Random(System.currentTimeMillis());
    private Image background;
    private Image backgroundImage;
    private static Layer currentSprite;
    private static Layer hud;
    private Layer panel;
    private Layer cursorSprite;
    public static UnitGroup[][] unitSlots = new UnitGroup[3][];
    public static int selectedIndex = 0;
    public static int lives = 0;
    public static int availableMask = 1;
    public static int difficulty = 1;
    public static int disabledMask = 0;
    public static int lockedMask = 0;
    public static Label emptyLabel = new Label("", 1);
    private static Layer[] buttonSprites;
    private Layer currentLayer;
    public static Layer dialogSprite;
    static boolean isLoading = false;
    private boolean busy = false;
    static boolean compressed = false;
    private static boolean isMuted = false;
    private static GameState audioPlayer;
    private static int pendingValue;
    public static boolean soundEnabled = true;
    public static boolean needsRedraw = true;
    static MapView cup;
    static MapView enemySprite;
    static boolean hasFocus = false;
    private static boolean firstRun = true;
    private static int bonusTimer;
    private static int[] highScores;
    private static boolean gameOver = false;
    private int keyBits;
    private final ProductAdScreen inputHandler = new GameInputListener(this);
    private int clickCount;
    private long lastKeyTime;
    private static boolean paused = false;
    public static Playback popup;
    private int layoutWidth;
    private int slotCount;
    private int menuCursor;
    static Object fontHandle;
    private static Object cachedScreen;
    static Object backLayer;
    private static byte[] bannerBytes;
    private static byte[] dataBlockB;
    private static byte[] backBytes;
    private static byte[][] cardBytes;
    private static byte[][] cardIconBytes;
    private static byte[][] backData;
    private static Menu currentMenu;
    private Menu cardLayout;
    private Menu gameScreen;
    private Menu menuLayout;
    private Menu levelScreen;
    private Menu exitMenu;
    private static int highlightX;
    private static int highlightY;
    private static int dragFromX;
    private static int dragFromY;
    private static int lastHighlightX;
    private static int lastHighlightY;
    static int currentLevel = 0;
    static int exitOption = 0;
    private static boolean isGameOver = false;
    static int bonusCounter = 0;
    private int activeSlot = 1;
    public static int goldCount = 0;
    private static int fadeLevel;
    public static int gold = 10000;
    public static int[] menuItems = {1, 2, 3, 4};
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
    private boolean actionActive = false;
    private int actionType = 0;
    private int actionX = 0;
    private int actionY = 0;
    static int[] unitCounts = new int[3];
    static int frameCounter2 = 0;
    static int elapsed2;
    static byte byteFlagB = 0;
    private static byte byteFlagC = 0;
    static int lifeCount = 0;
    static short highlightItem;
    public static int requiredMask;
    public static short errorMessageId;
    public static short hoverCode;
    public static short hoverErrorId;
    static int dialogCount;
    static int currentIndex;
    static Playback[] dialogs = new Playback[7];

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
                        currentMenu.selectPrevious();
                    } else if ((keys & 0x8002) != 0) {
                        currentMenu.selectNext();
                    } else if ((keys & 0x804) != 0) {
                        Menu menu;
                        // Flag 2 marks a value item that cycles within its own range; other items
                        // take no change here but still run the setting switch below.
                        if (((menu = currentMenu).itemFlags[menu.selection] & 2) != 0) {
                            // packed as lowest << 16 | highest << 8 | current; decrease and wrap around
                            int current = menu.itemValues[menu.selection] & 0xff;
                            int lowest = menu.itemValues[menu.selection] >> 16 & 0xff;
                            int highest = menu.itemValues[menu.selection] >> 8 & 0xff;
                            if (current > lowest) {
                                current--;
                            } else {
                                current = highest;
                            }
                            menu.itemValues[menu.selection] = (lowest & 0xff) << 16 | (highest & 0xff) << 8 | current & 0xff;
                        }
                        // Only the low byte is the value; the upper bytes hold the range and must
                        // not reach the settings.
                        int value2 = currentMenu.itemValues[currentMenu.selection] & 0xff;
                        switch (currentMenu.itemIds[currentMenu.selection]) {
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
                        // Moving right steps the value up; Menu.increaseValue controls how it
                        // wraps.
                        currentMenu.increaseValue();
                        int value3 = currentMenu.itemValues[currentMenu.selection] & 0xff;
                        switch (currentMenu.itemIds[currentMenu.selection]) {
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
                                    ImageLoader.setLanguage(currentMenu.selection);
                                    CanvasUtil.selectLanguage(currentMenu.selection);
                                    CanvasUtil.setLoadMode(1);
                                    CanvasUtil.begin(fontHandle);
                                    // resourceIndex maps a language to its row in cardBytes,
                                    // backData and cardIconBytes; all three tables are indexed the
                                    // same way.
                                    CanvasUtil.load(cardBytes[CanvasUtil.resourceIndex(currentMenu.selection)]);
                                    fontHandle = CanvasUtil.finish();
                                    CanvasUtil.begin(backLayer);
                                    CanvasUtil.load(backData[CanvasUtil.resourceIndex(currentMenu.selection)]);
                                    backLayer = CanvasUtil.finish();
                                    CanvasUtil.begin(cachedScreen);
                                    CanvasUtil.load(cardIconBytes[CanvasUtil.resourceIndex(currentMenu.selection)]);
                                    cachedScreen = CanvasUtil.finish();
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
                                pendingValue = (byte) (currentMenu.selection == 0 ? 1 : 0);
                                menuLayout.setItemValue(34, pendingValue);
                                levelScreen.setItemValue(34, pendingValue);
                                pushScreen(5);
                                break;
                            case 6:
                                switch (currentMenu.itemIds[currentMenu.selection]) {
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
                                        CanvasUtil.setLoadMode(2);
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
                                switch (currentMenu.itemIds[currentMenu.selection]) {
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
                                switch (currentMenu.itemIds[currentMenu.selection]) {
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
                                popup = null;
                                currentMenu = null;
                                pushScreen(11);
                                break;
                            case 19:
                                switch (currentMenu.itemIds[currentMenu.selection]) {
                                    case 4:
                                        {
                                            Object placeholder = null;
                                            // Image 1 and data block 3 make the default font; it
                                            // is restored before the language screen opens so that
                                            // the names of all languages can be drawn.
                                            Image image = ImageLoader.loadImage(1);
                                            bannerBytes = ImageLoader.loadData(3);
                                            fontHandle = CanvasUtil.createFont(image, bannerBytes);
                                            CanvasUtil.begin(backLayer);
                                            CanvasUtil.load(backBytes);
                                            backLayer = CanvasUtil.finish();
                                            CanvasUtil.begin(cachedScreen);
                                            CanvasUtil.load(dataBlockB);
                                            cachedScreen = CanvasUtil.finish();
                                            pushScreen(3);
                                            break;
                                        }
                                    case 34:
                                        currentMenu.increaseValue();
                                        Sound.setEnabled((pendingValue = currentMenu.itemValues[currentMenu.selection] & 0xff) > 0);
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
                                        currentMenu.increaseValue();
                                        soundEnabled = (currentMenu.itemValues[currentMenu.selection] & 0xff) != 1;
                                        if (soundEnabled) {
                                            Sound.vibrate(100);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 20:
                                switch (currentMenu.itemIds[currentMenu.selection]) {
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
                                switch (currentMenu.itemIds[currentMenu.selection]) {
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
                                        currentMenu.increaseValue();
                                        Sound.setEnabled((pendingValue = currentMenu.itemValues[currentMenu.selection] & 0xff) > 0);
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
                                            lifeCount = currentLevel;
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
                                        currentMenu.increaseValue();
                                        soundEnabled = (currentMenu.itemValues[currentMenu.selection] & 0xff) != 1;
                                        if (soundEnabled) {
                                            Sound.vibrate(100);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 23:
                                switch (currentMenu.itemIds[currentMenu.selection]) {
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
                                switch (currentMenu.itemIds[currentMenu.selection]) {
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
                                switch (currentMenu.itemIds[currentMenu.selection]) {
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
                                switch (currentMenu.itemIds[currentMenu.selection]) {
                                    case 42:
                                        currentMenu.increaseValue();
                                        // Here the whole itemValues entry is stored, not just its
                                        // low byte as in the left and right branches; the byte
                                        // cast keeps only the low 8 bits.
                                        byteFlagB = (byte) currentMenu.itemValues[currentMenu.selection];
                                        break;
                                    case 46:
                                        menuState = 0;
                                        nextState = 9;
                                        pushScreen(34);
                                        break;
                                    case 48:
                                        currentMenu.increaseValue();
                                        byteFlagC = (byte) currentMenu.itemValues[currentMenu.selection];
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 29:
                                // Every choice on screen 29 belongs to the compressed mode, so the
                                // flag is set before the switch.
                                compressed = true;
                                switch (currentMenu.itemIds[currentMenu.selection]) {
                                    case 36:
                                        difficulty = 1;
                                        disabledMask = 0;
                                        lockedMask = 0;
                                        // Resume for compressed mode starts from lifeCount, and
                                        // loadSettings may then overwrite state from storage.
                                        currentLevel = lifeCount;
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
                                switch (currentMenu.itemIds[currentMenu.selection]) {
                                    case 5:
                                        // Confirmed erase: both saves are deleted and progress and
                                        // completion are reset; cardLayout is refreshed only if
                                        // record 2 still reports as present.
                                        popScreen();
                                        currentMenu = menuLayout;
                                        deleteRecord(2);
                                        deleteRecord(3);
                                        exitOption = 0;
                                        lifeCount = 0;
                                        isGameOver = false;
                                        if (audioPlayer.hasRecord(2)) {
                                            cardLayout.refresh();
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
                                switch (currentMenu.itemIds[currentMenu.selection]) {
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
                                if (subState == 19) {
                                    CanvasUtil.setLoadMode(1);
                                    CanvasUtil.begin(fontHandle);
                                    CanvasUtil.load(cardBytes[CanvasUtil.resourceIndex(CanvasUtil.currentLanguage())]);
                                    fontHandle = CanvasUtil.finish();
                                    CanvasUtil.begin(backLayer);
                                    CanvasUtil.load(backData[CanvasUtil.resourceIndex(CanvasUtil.currentLanguage())]);
                                    backLayer = CanvasUtil.finish();
                                    CanvasUtil.begin(cachedScreen);
                                    CanvasUtil.load(cardIconBytes[CanvasUtil.resourceIndex(CanvasUtil.currentLanguage())]);
                                    cachedScreen = CanvasUtil.finish();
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
                if (popup != null) {
                    if ((keys & 0x201) != 0) {
                        popup.goBack();
                        return;
                    }
                    if ((keys & 0x8002) != 0) {
                        popup.advance();
                        return;
                    }
                    if ((keys & 0x1010) != 0) {
                        popup.advance();
                        return;
                    }
                    if (keys == 64) {
                        popup = null;
                        currentMenu = null;
                        popScreen();
                        return;
                    }
                }
                break;
            case 17:
                if (popup != null) {
                    if ((keys & 0x201) != 0) {
                        popup.goBack();
                        return;
                    }
                    if ((keys & 0x8002) != 0) {
                        popup.advance();
                        return;
                    }
                    if ((keys & 0x1010) != 0) {
                        popup.advance();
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
                        if (dialogs[currentIndex].hasNext()) {
                            dialogs[currentIndex].advance();
                            return;
                        }
                        // currentIndex goes past the last dialog only once, because the check is
                        // for equality with dialogCount.
                        if (++currentIndex == dialogCount) {
                            setLevel(frameCounter);
                            cup.setViewport(0, 66, 320, 151, cup.canvasLayer.image, cup.canvasLayer.buffer);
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
                            lastKeyTime = now;
                        }
                        // a second press within a second centers the camera on the selected group
                        if (clickCount == 2 && now - lastKeyTime < 1000L && unitSlots[0][selectedIndex].active) {
                            centerCamera(unitSlots[0][selectedIndex].tileX, unitSlots[0][selectedIndex].tileY, true);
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
                        // Both setFrame calls run; the second frame (2 + index) is the one left
                        // showing.
                        panel.setFrame(0 + selectedIndex);
                        panel.setFrame(2 + selectedIndex);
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
                                            if (highlightItem == 27) {
                                                highlightItem = -1;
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
                                            highlightX = tiles[idx].pixelX;
                                            highlightY = tiles[idx].pixelY;
                                            lastHighlightX = highlightX;
                                            lastHighlightY = highlightY;
                                        }
                                        cup.cursorX = cup.viewX + (cup.viewWidth >> 1);
                                        cup.cursorY = cup.viewY + (cup.viewHeight >> 1);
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
                                unitSlots[0][selectedIndex].targetX = cup.cursorX;
                                unitSlots[0][selectedIndex].targetY = cup.cursorY;
                                for (int i = 0; i < unitSlots[0][selectedIndex].unitCount; i++) {
                                    unitSlots[0][selectedIndex].units[i].moveTo((short) cup.cursorX, (short) cup.cursorY);
                                }
                            }
                        } else {
                            actionType = menuItems[cursorIndex];
                            // Each ability uses one charge only when one remains; with none left,
                            // nothing happens, though busy stays set.
                            if (actionType == 17 && Tile.primaryCharges > 0) {
                                startAction(cup.cursorX, cup.cursorY);
                                busy = false;
                                dragFromX = actionX;
                                dragFromY = actionY;
                                Tile.primaryCharges--;
                                Flags.values[79] = 1;
                            }
                            if (actionType == 18 && Tile.secondaryCharges > 0) {
                                startAction(cup.cursorX, cup.cursorY);
                                busy = false;
                                dragFromX = actionX;
                                dragFromY = actionY;
                                Tile.secondaryCharges--;
                            }
                            if (actionType == 27) {
                                startAction(cup.cursorX, cup.cursorY);
                                // Ability 27 uses power instead of charges: bonusCounter grows by
                                // 10 each time it is used.
                                bonusCounter += 10;
                                needsRedraw = true;
                                busy = false;
                                dragFromX = actionX;
                                dragFromY = actionY;
                                currentLayer.setFrame(1);
                                activeSlot = 1;
                            }
                            if (soundEnabled) {
                                Sound.vibrate(2000);
                            }
                        }
                        panel.setFrame(0 + selectedIndex);
                        panel.setFrame(2 + selectedIndex);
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
                                if (highlightItem > 9) {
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
                                    if ((availableMask & requiredMask) != requiredMask) {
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
                                if (hasFocus && unitSlots[0][selectedIndex].unitCount != 5) {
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
                                        centerCamera(unitSlots[0][selectedIndex].tileX, unitSlots[0][selectedIndex].tileY, true);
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
                    if (popup != null) {
                        if ((keys & 0x201) != 0) {
                            popup.goBack();
                            return;
                        }
                        if ((keys & 0x8002) != 0) {
                            popup.advance();
                            return;
                        }
                        if ((keys & 0x1010) != 0) {
                            popup.advance();
                            return;
                        }
                        if ((keys & 0x20) != 0) {
                            if (popup.hasNext()) {
                                popup.advance();
                            } else {
                                if (subState == 6) {
                                    returnToMenu(true);
                                    pushScreen(6);
                                    return;
                                }
                                cup.state.dirty = true;
                                setLevel(frameCounter);
                                popup = null;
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
                        popup.goBack();
                    } else if ((keys & 0x8002) != 0) {
                        popup.advance();
                    } else if ((keys & 0x40) != 0) {
                        cup.state.dirty = true;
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
                        cup.state.dirty = true;
                        switch (menuIndex) {
                            case 0:
                                // Confirmed battle start: hints are cleared, the battle track
                                // plays, and abilities 0x180 unlock when flag 22 is positive.
                                hoverCode = -1;
                                highlightItem = -1;
                                setLevel(2);
                                Flags.values[10] = 1;
                                Flags.values[86] = 0;
                                Sound.stop();
                                Sound.play(106);
                                Flags.values[45] = 1;
                                MessageBox.showMessage(164);
                                moveCursor(-1);
                                cup.state.dirty = true;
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
                                    // Demolish: the cell becomes a new tile of type 0 at the
                                    // cursor.
                                    tiles[position] = new Tile((byte) 0, 0, (byte) cursorCol, (byte) cursorRow, true);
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
                        cup.state.dirty = true;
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
                        popup.advance();
                    }
                    if ((keys & 0x201) != 0) {
                        popup.goBack();
                        return;
                    }
                }
                break;
            case 25:
                if (popup != null) {
                    if ((keys & 0x201) != 0) {
                        popup.goBack();
                    } else if ((keys & 0x8002) != 0) {
                        popup.advance();
                    } else if ((keys & 0x1010) != 0) {
                        popup.advance();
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
                        Label label = CanvasUtil.getText(51, emptyLabel);
                        Object placeholder = null;
                        Label labelText = label.format(SDKMIDlet.a("MIDlet-Version"));
                        popup = new Playback(-1, backLayer, labelText, fontHandle, layoutWidth, slotCount);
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
                        Label label = CanvasUtil.getText(51, emptyLabel);
                        Object placeholder = null;
                        Label labelText = label.format(SDKMIDlet.a("MIDlet-Version"));
                        popup = new Playback(-1, backLayer, labelText, fontHandle, layoutWidth, slotCount);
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
                if (popup != null) {
                    if ((keys & 0x201) != 0) {
                        popup.goBack();
                        return;
                    }
                    if ((keys & 0x8002) != 0) {
                        popup.advance();
                        return;
                    }
                    if ((keys & 0x1010) != 0) {
                        popup.advance();
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }
}
