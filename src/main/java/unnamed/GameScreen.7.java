package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScreen implements GameTables {

    public static int mode = 0;
    private static int lastMode = 0;

    static int frameCounter = 1;

    static Random random = new Random(System.currentTimeMillis());

    private Image img;

    private static Layer layer;
    private Layer resLayer;
    private Layer cursorLayer;

    public static UnitGroup[][] unitSlots = new UnitGroup[3][];

    // index of the player's active unit group
    public static int index = 0;
    public static int lives = 0;

    public static int buildMask = 1;
    public static int difficulty = 1;

    public static int menuMask = 0x0;
    public static int unknownMask = 0x0;

    private static Layer[] layers;

    private Layer currentLayer;

    static boolean isLoading = false;

    private static GameState gameState;

    public static boolean soundEnabled = true;

    public static boolean needsRedraw = true;

    private static boolean canContinue = true;

    static MapView cursor;
    static MapView enemySprite;

    private static boolean paused = false;
    private int counter;

    static Object layer_0;

    static int stage = 0;

    private int[] nodAttacks;

    private int activeSlot = 1;

    public static int goldCount = 0;

    public static int gold = 10000;

    /**
     * Items to display in the menu
     */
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
    public static int mapOffsetY;

    private boolean actionActive = false;
    private int actionTimer = 0;
    private int actionType = 0;
    private int actionX = 0;
    private int actionY = 0;

    static int[] unitCounts = new int[3];

    private static int indexZ;

    static short highlightItem;
    static short pendingReason;

    private void updateAttack(int r5) {
        if (actionActive) {
            if (actionType == 27) {
                currentLayer.animate(activeSlot, 1);
                if (currentLayer.finished[activeSlot]) {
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
                            cursor.events.add(node);
                        }
                    }

                    for (int g = 0; g < unitCounts[1]; g++) {
                        for (int u = 0; u < unitSlots[1][g].count; u++) {
                            int dstToCenter = Geometry.distance(actionX - unitSlots[1][g].units[u].x, actionY - unitSlots[1][g].units[u].y);
                            // Side-1 units closer than 100 lose a third of the elapsed ticks in
                            // health each tick, for example r5 = 30 deals 10.
                            if (dstToCenter < 100) {
                                unitSlots[1][g].units[u].damage(r5 / 3);
                            }
                        }
                    }

                } else {
                    // When the timer runs out, one final event fires at the centre, then the
                    // action ends.
                    int tileAtSpawn2 = MapView.tileAt(actionX, actionY);
                    if (tileAtSpawn2 != 0x6e && tileAtSpawn2 != 0x02) {
                        MapEvent node = new MapEvent((byte) 20, (short) actionX, (short) actionY, (byte) 4, 10000, 1);
                        cursor.events.add(node);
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
        if (((unknownMask & (1 << componentID)) != 0) || (componentID == highlightItem) || (componentID == 1)) {
            return true;
        } else if ((buildMask & costMask[componentID]) != costMask[componentID]) {
            return false;
        } else if ((menuMask & (1 << componentID)) != 0) {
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
                } else if (tiles[row * 5 + col].type == 7 && stage == 4) {
                    return false;
                } else if (tiles[row * 5 + col].type == 9 && stage == 8) {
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

        mode = lastMode;
        updateButtons();

        // The cost is read after mode is restored, but menuItems and cursorIndex stay unchanged,
        // so it still prices the item that was built.
        gold -= getCost(menuItems[cursorIndex]);

        // Building the highlighted item clears both the highlight and its pending message, which
        // lifts the restriction checked in executeCommand.
        if (highlightItem == menuItems[cursorIndex]) {
            highlightItem = -1;
            pendingReason = -1;
        }
        needsRedraw = true;
    }

    private static int fadeLevel;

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
        } else if (unitSlots[0][index] != null) {
            mode = 2;
            updateButtons();

            // The scroll delta has to be worked out from the old target before targetX and targetY
            // are overwritten below.
            cursor.scrollX = -cursor.targetX + unitSlots[0][(int) index].x;
            cursor.scrollY = -cursor.targetY + unitSlots[0][(int) index].y;

            cursor.targetX = unitSlots[0][(int) index].x;
            cursor.targetY = unitSlots[0][(int) index].y;

            cursor.applyScroll();
            difficulty |= (1 << menuItems[cursorIndex]);
        }

        if (highlightItem == menuItems[cursorIndex]) {
            highlightItem = -1;
            pendingReason = -1;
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
        if (canBuild(menuItems[cursorIndex]) && getCost(menuItems[cursorIndex]) > gold && lastMode != 2) {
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
                if (highlightItem > 0 && menuItems[cursorIndex] != highlightItem && menuItems[cursorIndex] != 1 && pendingReason != -1) {
                    MessageBox.show(new short[]{(short) pendingReason});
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
                        Tile.energyCount++;
                        return;
                    }
                    break;
                case 18:
                    if (canBuild(menuItems[cursorIndex])) {
                        gold -= getCost(menuItems[cursorIndex]);
                        Tile.laserCount++;
                        return;
                    }
                    break;
                case 19:
                    if (canBuild(menuItems[cursorIndex])) {
                        showNotice(147, 3);
                        return;
                    }
                    break;
                case 20:
                    if (canBuild(menuItems[cursorIndex])) {
                        if (highlightItem > 0 && menuItems[cursorIndex] != highlightItem && pendingReason != -1) {
                            MessageBox.show(new short[]{(short) pendingReason});
                            return;
                        }

                        mode = lastMode;
                        updateButtons();

                        gold -= getCost(menuItems[cursorIndex]);
                        tiles[p].repair();
                        return;
                    }
                    break;
                case 21:
                    if (canBuild(menuItems[cursorIndex])) {
                        mode = lastMode;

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
                        mode = lastMode;
                        return;
                    }
                    break;
                case 23:
                    // Resetting the timer comes before buildOptions so the tile's options are
                    // rebuilt with the upgrade already counted.
                    Tile.healthUpgradeTimer = 0;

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
                    lastMode = 0;
                    mode = 0;
                    updateButtons();
                    // This case breaks instead of returning, unlike 24 and 25; nothing runs after
                    // the switch, so the effect is the same.
                    break;
                case 24:
                    Tile.defenseUpgradeTimer = 0;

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
                    lastMode = 0;
                    mode = 0;
                    updateButtons();
                    return;
                case 25:
                    Tile.attackUpgradeTimer = 0;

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
                    lastMode = 0;
                    mode = 0;
                    updateButtons();
                    return;
                case 26:
                    lastMode = 0;
                    mode = 0;
                    scrollCameraToCursor();
                    updateButtons();
                    return;
                case 29:
                    if (canBuild(menuItems[cursorIndex])) {
                        new StringBuffer().append("nodAttacks.size() ").append(nodAttacks.length).toString();
                        // The attack queue is enabled only when nodAttacks holds at least one
                        // entry; nodAttacks must be set by then.
                        if (nodAttacks.length > 0) {
                            cursor.attackQueue.enabled = true;
                            setLevel(5);
                            setupLayout();
                            return;
                        }
                    }
                    break;
            }
        } else {
            new StringBuffer().append("unit id: ").append(fadeLevel).toString();
            new StringBuffer().append("last ").append(lastMode).toString();
            if (lastMode == 0) {
                if (canBuild(menuItems[cursorIndex])) {
                    if (highlightItem > 0 && menuItems[cursorIndex] != highlightItem && pendingReason != -1) {
                        MessageBox.show(new short[]{(short) pendingReason});
                        return;
                    }

                    if ((difficulty & (1 << menuItems[cursorIndex])) == 0) {
                        MessageBox.show(new short[]{(short) 10004, (short) menuItems[cursorIndex]});
                        return;
                    }

                    useUnit();
                    return;
                }
            } else if (lastMode == 2) {
                if (unitSlots[0][(int) index] != null) {
                    if (menuItems[cursorIndex] != 28) {
                        showNotice(158, 1);
                    } else {
                        // Only item 28 adds a unit of type fadeLevel, which useUnit stored
                        // earlier; every other item shows notice 158 and leaves mode 2.
                        unitSlots[0][(int) index].addUnit(new Unit(unitSlots[0][(int) index], fadeLevel));
                        gold -= getCost(fadeLevel);
                    }
                }

                lastMode = 0;
                mode = 0;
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

        if (mode == 0) {
            int[] newMenuItems = null;
            if (tiles[p].type == -1) {
                newMenuItems = keyTypes;
                lastMode = mode;
                mode = 1;
                updateButtons();
            } else {
                if (tiles[p].state == 3) return;
                newMenuItems = tiles[p].commands;
                lastMode = mode;
                mode = 1;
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
                showNotice(167, 8);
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
                    MapEvent lt = new MapEvent((byte) 13, (short) tiles[i].x, (short) tiles[i].y, (byte) 4, -1, 2);
                    cursor.events.add(lt);

                    tiles[i].destroy(i);

                    indexZ++;

                    tiles[i] = Tile.emptyTile;

                    destroyed++;
                }

            }
        }

        // The sound plays and the totals are recalculated once per pass, no matter how many tiles
        // were destroyed.
        if (destroyed > 0) {
            if (soundEnabled) {
                Sound.play(700);
            }
            Tile.recalculate();
        }
    }

    private static int findSnapPoint(Tile tile, int x, int y) {
        if (tile != null) {
            int px = tile.x;
            int py = tile.y;
            int distance;
            int bestDir = -1;
            int bestDist = 268435455;

            for (int k = 0; k < Directions.offsets.length; k++) {
                // Each direction offset is scaled by 32 (<< 1 << 4), so the candidate points lie
                // 32 units from the tile's origin; a blocked candidate is skipped.
                int x2 = px + (Directions.offsets[k][0] << 1 << 4);
                int y2 = py + (Directions.offsets[k][1] << 1 << 4);
                if (!MapView.isBlocked(x2, y2) && (distance = Geometry.distance(x2 - x, y2 - y)) < bestDist) {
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
                dst = (x - tiles[i].x) * (x - tiles[i].x) + (y - tiles[i].y) * (y - tiles[i].y);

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
                asker.targetTile = nearestByType;
            }
            result = findSnapPoint(nearestByType, x, y);
        } else if (nullable) {
            // asker is dereferenced on this path, so it must not be null whenever a tile is found
            // or nullable is set.
            if (asker.type == 22) {
                asker.targetTile = nearest;
            }
            // If no built tile exists, nearest is null and findSnapPoint returns -1.
            result = findSnapPoint(nearest, x, y);
        } else {
            result = -1;
        }

        // Returns a value packed by findSnapPoint, or -1 when nothing was found.
        return result;
    }
}
