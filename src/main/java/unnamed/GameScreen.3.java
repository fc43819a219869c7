package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScreen implements GameTables {
    private static int lastKeyCode = -1;
    private static int state = 1;
    private static int menuIndex = -1;
    public static int phase = 0;
    static int phase2 = 1;
    static Random random = new Random(System.currentTimeMillis());
    private Image background;
    private Image backgroundImage;
    private static Layer hud;
    public static int currentStage;
    private Layer panel;
    private Layer cursorSprite;
    public static UnitGroup[][] unitSlots = new UnitGroup[3][];
    public static int selectedIndex = 0;
    public static int lives = 0;
    public static int availableMask = 1;
    public static int difficulty = 1;
    private int count;
    public static Label emptyLabel = new Label("", 1);
    static boolean isLoading = false;
    private boolean busy = false;
    static boolean compressed = false;
    private static GameState audioPlayer;
    private static int pendingValue;
    public static boolean soundEnabled = true;
    public static boolean needsRedraw = true;
    private static boolean canContinue = true;
    static MapView cursor;
    static boolean hasFocus = false;
    private static boolean firstRun = true;
    private static boolean gameOver = false;
    private int keyBits;
    private final ProductAdScreen inputHandler = new GameAdScreen(this);
    private static boolean paused = false;
    public static Playback popup;
    private int layoutWidth;
    private int slotCount;
    static Object fontHandle;
    static Object backLayer;
    private Menu mainMenu;
    private Menu loadingScreen;
    private Menu cardLayout;
    private Menu helpMenu;
    private Menu gameScreen;
    private Menu menuLayout;
    private Menu levelScreen;
    private Menu backMenu;
    private Menu confirmMenu;
    private Menu yesNoMenu;
    private Menu aboutScreen;
    private Menu levelMenu;
    private Menu endMenu;
    private Menu exitMenu;
    static int currentLevel = 0;
    static int exitOption = 0;
    private static boolean isGameOver = false;
    private static int lastSelection = -1;
    static int bonusCounter = 0;
    private static int bonusTimer2 = 0;
    public static int goldCount = 0;
    public static int gold = 10000;
    public static Tile[] tiles;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static Layer canvasPanel;
    private boolean actionActive = false;
    static Rect listA = new Rect();
    static Rect listB = new Rect();
    static Rect frameRect = new Rect();
    static int[] unitCounts = new int[3];
    static boolean finished = false;
    static int frameCount = 0;
    static byte[][] byteTable;
    static byte byteFlagB = 0;
    private static byte byteFlagC = 0;
    static int lifeCount = 0;
    static int enemyCount;
    static int hitCount;
    static int spawnIndex;
    private static int spawnTick;
    static int highScore;
    static int bestScore;
    static short pendingSelection;
    private static long elapsedMillis;
    public static boolean bossAlive = false;
    public static int pendingCount;
    public static short hoverCode;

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
            // reset and the saved sound id is stopped. This only happens when startSound recorded
            // a non-negative id.
            while (System.currentTimeMillis() - currentTimeMillis < 500L) {
                Thread.yield();
            }
            Sound.reset();
            Sound.stop(lastKeyCode);
        }
        canContinue = true;
        needsRedraw = true;
    }

    private void layoutMenu() {
        layoutWidth = 310;
        int index = 0;
        CanvasUtil.setTarget(backLayer);
        int height;
        if (backgroundImage != null) {
            height = backgroundImage.getHeight() + 40;
        } else {
            height = 63;
        }
        // Whatever height the header and two text lines leave out of the 240-pixel screen, after a
        // 23-pixel bar and a 2-pixel gap. With no background image (height 63) and a 16-pixel
        // font: 240 - (63 + 32) - 23 - 2 = 120.
        slotCount = 240 - (height + 2 * CanvasUtil.getFontHeight()) - 23 - 2;
    }

    private void buildMenus() {
        // cardLayout's visibility follows whether record 2 exists. It is re-checked on every call,
        // even after the menus are built.
        if (cardLayout != null) {
            if (audioPlayer.hasRecord(2)) {
                cardLayout.show();
            } else {
                cardLayout.hide();
            }
        } else {
            cardLayout = new Menu(-100);
            cardLayout.addItem(18);
            cardLayout.addItem(36);
            cardLayout.addItem(159);
            cardLayout.addItem(21);
            cardLayout.addItem(38);
            if (audioPlayer.hasRecord(2)) {
                cardLayout.show();
            } else {
                cardLayout.hide();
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
        menuLayout.addItem(34, (byte) 1, (byte) pendingValue);
        menuLayout.addItem(47, (byte) 1, (byte) (soundEnabled ? 0 : 1));
        levelScreen = new Menu(58);
        levelScreen.addItem(19);
        levelScreen.addItem(20);
        levelScreen.addItem(21);
        levelScreen.addItem(34, (byte) 1, (byte) pendingValue);
        levelScreen.addItem(47, (byte) 1, (byte) (soundEnabled ? 0 : 1));
        levelScreen.addItem(35);
        backMenu = new Menu(60);
        backMenu.addItem(5);
        backMenu.addItem(6);
        backMenu.rows = 1;
        confirmMenu = new Menu(56);
        confirmMenu.addItem(5);
        confirmMenu.addItem(6);
        confirmMenu.rows = 1;
        yesNoMenu = new Menu(55);
        yesNoMenu.addItem(5);
        yesNoMenu.addItem(6);
        yesNoMenu.rows = 1;
        aboutScreen = new Menu(53);
        aboutScreen.addItem(5);
        aboutScreen.addItem(6);
        aboutScreen.rows = 1;
        levelMenu = new Menu(159);
        levelMenu.addItem(37);
        levelMenu.addItem(36);
        endMenu = new Menu(160);
        endMenu.addItem(42, (byte) 2, byteFlagB);
        endMenu.addSpacer();
        endMenu.addItem(48, (byte) 3, byteFlagC);
        endMenu.addSpacer();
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

    public static void showMessage(int textId, int menuType) {
        showPopup(CanvasUtil.getText(textId, null), menuType);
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
                canvasPanel.getSubBounds(35, 0, frameRect);
                canvasPanel.getSubBounds(35, 1, listB);
                // Sub-bounds are relative to the panel, so both inner rects are shifted by the
                // popup origin.
                frameRect.x += listA.x;
                frameRect.y += listA.y;
                listB.x += listA.x;
                listB.y += listA.y;
                break;
            default:
                canvasPanel.getBounds(33, listA);
                listA.x = (short) ((320 - listA.width) / 2);
                listA.y = (short) ((240 - listA.height - 23 - 66) / 2 + 66);
                canvasPanel.getSubBounds(33, 0, frameRect);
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
        popup = new Playback(-1, backLayer, message, fontHandle, listB.width - 8, listB.height - 8);
        menuIndex = menuType;
        setLevel(4);
    }

    public static void updateUnitPositions() {
        for (int i = 0; i < unitCounts[0]; i++) {
            UnitGroup group;
            (group = unitSlots[0][i]).targetX = cursor.data.points[i + 1][0];
            group.targetY = cursor.data.points[i + 1][1];
            group.currentX = group.targetX;
            group.currentY = group.targetY;
            for (int j = 0; j < group.unitCount; j++) {
                // Unit indices are renumbered 0..unitCount-1 and cooldowns cleared, so restored
                // groups start idle.
                group.units[j].setIndex(j);
                group.units[j].cooldown = 0;
            }
        }
    }

    public static void saveSettings() {
        byte[] data;
        (data = new byte[8])[0] = (byte) pendingValue;
        data[2] = (byte) lifeCount;
        data[1] = (byte) exitOption;
        data[3] = (byte) CanvasUtil.getLanguage();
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
        Geometry2.writeShort(stream = new ByteArrayOutputStream(), (short) mapOffsetX);
        Geometry2.writeShort(stream, (short) mapOffsetY);
        Geometry2.writeInt(stream, gold);
        for (int i = 0; i < tiles.length; i++) {
            Geometry2.writeByte(stream, tiles[i].kind);
            // A tile with a negative kind stores only its kind byte. loadGame maps -3, -2 and -1
            // back to the shared blank, solid and hidden tiles.
            if (tiles[i].kind >= 0) {
                Geometry2.writeShort(stream, (short) tiles[i].x);
                Geometry2.writeShort(stream, (short) tiles[i].y);
                Geometry2.writeShort(stream, (short) tiles[i].value);
            }
        }
        Geometry2.writeByte(stream, (byte) unitCounts[0]);
        for (int i = 0; i < unitCounts[0]; i++) {
            // Grid coordinates, counts, types and experience are cut to one byte each, so they
            // round-trip only in the -128..127 range.
            Geometry2.writeByte(stream, (byte) unitSlots[0][i].gridX);
            Geometry2.writeByte(stream, (byte) unitSlots[0][i].gridY);
            Geometry2.writeByte(stream, (byte) unitSlots[0][i].unitCount);
            for (int j = 0; j < unitSlots[0][i].unitCount; j++) {
                Geometry2.writeByte(stream, (byte) unitSlots[0][i].units[j].unitType);
                Geometry2.writeByte(stream, (byte) unitSlots[0][i].units[j].experience);
            }
        }
        Geometry2.writeByte(stream, (byte) Tile.selectedTile);
        Geometry2.writeByte(stream, (byte) Tile.selectedLevel);
        // goldCount is narrowed to a byte before it is written as a short. For example, 200 is
        // stored and read back as -56.
        Geometry2.writeShort((OutputStream) stream, (short) (byte) goldCount);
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
        lifeCount = stored[2];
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
        Tile.selectedLevel = 0;
        Tile.selectedTile = 0;
        goldCount = 0;
    }

    private void resetLevel() {
        Tile.towerLevelA = 1;
        Tile.towerLevelB = 1;
        Tile.towerLevelC = 1;
        bonusCounter = 0;
        bonusTimer2 = 0;
        actionActive = false;
        pendingSelection = -1;
        availableMask = 1;
        gold = 0;
        Tile.statusFlag = 0;
        Tile.nextTile = 0;
        Tile.selectedTile = 0;
        Tile.selectedLevel = 0;
        // Slots 1 and 2 each hold up to 14 groups. Slot 0 is rebuilt by resetUnits below.
        unitSlots[2] = new UnitGroup[14];
        isLoading = false;
        actionActive = false;
        finished = false;
        busy = false;
        resetUnits();
        // resetTowers also clears selectedTile and selectedLevel, which were already zeroed above.
        resetTowers();
        lives = 0;
        unitSlots[1] = new UnitGroup[14];
        unitCounts[1] = 0;
        enemyCount = 0;
        spawnIndex = 0;
        hitCount = 0;
        spawnTick = 0;
        hasFocus = false;
        bossAlive = false;
        elapsedMillis = 0L;
        pendingCount = 0;
        hoverCode = -1;
        highScore = 0;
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
        mapOffsetX = Geometry2.readShort(stream = new ByteArrayInputStream(audioPlayer.readRecord(slot)));
        mapOffsetY = Geometry2.readShort(stream);
        gold = Geometry2.readInt(stream);
        Flags.flagValues[72] = 0;
        for (int i = 0; i < tiles.length; i++) {
            byte kind;
            switch (kind = Geometry2.readByte(stream)) {
                case -3:
                    tiles[i] = Tile.blank;
                    break;
                case -2:
                    tiles[i] = Tile.solid;
                    break;
                case -1:
                    tiles[i] = Tile.hidden;
                    break;
                default:
                    // Tiles form 5 columns. Index 7 is column 2, row 1.
                    tiles[i] = new Tile(kind, 0, (byte) (i % 5), (byte) (i / 5), false);
                    tiles[i].x = Geometry2.readShort(stream);
                    tiles[i].y = Geometry2.readShort(stream);
                    tiles[i].value = Geometry2.readShort(stream);
                    // Flag 72 is rewritten by every regular tile. After the loop it reflects only
                    // the last such tile read.
                    if (tiles[i].kind == 0 && tiles[i].x == 1500) {
                        Flags.flagValues[72] = 1;
                        break;
                    }
                    Flags.flagValues[72] = 0;
                    break;
            }
        }
        Tile.refreshAll();
        Tile.refreshLinks();
        unitCounts[0] = Geometry2.readByte(stream);
        for (int i = 0; i < unitCounts[0]; i++) {
            unitSlots[0][i] = new UnitGroup((short) 0, (short) 0, (short) 0, (short) 0);
            unitSlots[0][i].groupKind = 0;
            unitSlots[0][i].gridX = (short) Geometry2.readByte(stream);
            unitSlots[0][i].gridY = (short) Geometry2.readByte(stream);
            byte unitTotal = Geometry2.readByte(stream);
            unitSlots[0][i].active = true;
            // lives grows by one per restored group and is not cleared here. resetLevel zeroes it.
            lives++;
            for (int j = 0; j < unitTotal; j++) {
                byte unitType = Geometry2.readByte(stream);
                Unit unit;
                (unit = new Unit(unitSlots[0][i], unitType)).experience = Geometry2.readByte(stream);
                // Levels are replayed from the stored experience, up to level 2. A unit levels
                // only while its experience is strictly above the next threshold.
                while (unit.level < 2 && unit.experience > GameTables.thresholds[unit.level + 1]) {
                    unit.levelUp();
                }
                unitSlots[0][i].addUnit(unit);
            }
        }
        Tile.selectedTile = Geometry2.readByte(stream);
        Tile.selectedLevel = Geometry2.readByte(stream);
        goldCount = Geometry2.readShort(stream);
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
                    int id = (Flags.script[i + 3] & 0xff00) + (Flags.script[i + 4] & 0xff);
                    try {
                        label = (label = label.append(CanvasUtil.getText(id, emptyLabel))).append("|***|");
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
            Sound.stop(104);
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
}
