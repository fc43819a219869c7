/*
 * Loads one map from three byte blocks in GameScreen.mapBlocks: tiles, then collision lines, then
 * hotspots, objects and polygon regions, all read little-endian through a shared static block
 * index and cursor. markLineBlocks then draws the lines into the 16-pixel Directions.matrix grid
 * and initialises every object. traceLine either writes a line into such a grid or tests whether
 * it crosses a cell above 80. Each frame, updateObjects counts down object timers, removes expired
 * ones from the added part of GameScreen.cursor.map, and sets the triggered flag of trigger
 * objects when a live unit comes near. loadModules separately fills the static module rectangles,
 * and the safe points form a small pool for random picks.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Geometry implements GameTables {

    private static int moduleCount = 0;
    /**
     * Module rectangles shared by every Geometry and filled by loadModules; index i across the
     * four arrays gives one module's x, y, width and height.
     */
    public static short[] moduleXs;
    public static short[] moduleYs;
    public static short[] moduleWidths;
    public static short[] moduleHeights;
    public int tileCount = 0;
    /**
     * Parallel arrays of length tileCount, one entry per placed tile: module index 0..255, pixel
     * position and transform byte.
     */
    public short[] tileModules;
    public short[] tileXs;
    public short[] tileYs;
    public byte[] tileTransforms;
    /**
     * Map size in pixels, taken from the first two shorts of the tile block.
     */
    public short mapWidthPx;
    public short mapHeightPx;
    public int hotspotCount;
    /**
     * hotspots[i] holds {x, y}.
     */
    public short[][] hotspots;
    /**
     * Holds up to 7 indexes; only the first safePointCount are valid.
     */
    private byte[] safePoints;
    private int safePointCount = 0;
    private int regionCount;
    /**
     * regionXs[i] and regionYs[i] each hold regionSizes[i] coordinates of region i.
     */
    public byte[] regionSizes;
    public short[][] regionXs;
    public short[][] regionYs;
    private int lineCount;
    /**
     * Parallel arrays of lineCount segments, each with a value byte that markLineBlocks writes
     * into the grid.
     */
    private short[] lineStartXs;
    private short[] lineStartYs;
    private short[] lineEndXs;
    private short[] lineEndYs;
    private byte[] lineValues;
    /**
     * The first initialObjectCount entries come from map data; the next addedObjectCount are added
     * at run time, with room for 40 of them.
     */
    public MapEvent[] gameObjects;
    public short initialObjectCount;
    public short addedObjectCount;
    public static Image[] images;
    /**
     * Shared by readByte and readShort; selectBlock must be called before reading a block.
     */
    private static int byteCursor;
    private static int currentBlock;
    int lineResourceId;

    /**
     * Reads the module count, then x,y pairs interleaved, then all widths, then all heights; an
     * exception stops the load where it happened, with no message.
     */
    public static void loadModules(int moduleResource) {
        try {
            ImageLoader reader = new ImageLoader(111);
            moduleCount = ImageLoader.readInt();
            new StringBuffer()
                    .append("number of modules :").append(moduleCount).toString();
            moduleXs = new short[moduleCount];
            moduleYs = new short[moduleCount];
            for (int i = 0; i < moduleCount; i++) {
                moduleXs[i] = reader.readShort();
                moduleYs[i] = reader.readShort();
            }
            moduleWidths = new short[moduleCount];
            moduleHeights = new short[moduleCount];
            for (int i = 0; i < moduleCount; i++) {
                moduleWidths[i] = ImageLoader.readInt();
            }
            for (int i = 0; i < moduleCount; i++) {
                moduleHeights[i] = ImageLoader.readInt();
            }
            reader.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the next signed byte of the current block and advances the cursor by one.
     */
    private static byte readByte() {
        return GameScreen.mapBlocks[currentBlock][byteCursor++];
    }

    /**
     * Little-endian: bytes 0x2C then 0x01 give 0x012C = 300; results of 0x8000 and above come out
     * negative after the cast.
     */
    private static short readShort() {
        return (short) (GameScreen.mapBlocks[currentBlock][byteCursor++] & 0xFF | (GameScreen.mapBlocks[currentBlock][byteCursor++] & 0xFF) << 8);
    }

    /**
     * Resets the cursor, so each block is read from its start.
     */
    private static void selectBlock(int blockId) {
        currentBlock = blockId;
        byteCursor = 0;
    }

    public final void markLineBlocks() {
        try {
            // The map is measured in 16-pixel cells, rounded up to a power of two. For example,
            // 600 px gives 37 cells, which becomes 64. The byte cast holds only up to 64, because
            // 128 turns negative. The size is set here rather than when a map is read, so that
            // reading the second map cannot leave the main map's grid with its size.
            MapView.matrixWidth = (byte) nextPowerOfTwo(mapWidthPx / 16);
            MapView.matrixHeight = (byte) nextPowerOfTwo(mapHeightPx / 16);
            new StringBuffer()
                    .append("matrixWidth: ").append(MapView.matrixWidth).toString();
            new StringBuffer()
                    .append("matrixHeight: ").append(MapView.matrixHeight).toString();
            // Every cell starts at 1, which traceLine's test passes because it is not above 80.
            byte[][] grid = Directions.matrix = new byte[MapView.matrixHeight][MapView.matrixWidth];
            for (int y = 0; y < MapView.matrixHeight; y++) {
                for (int x = 0; x < MapView.matrixWidth; x++) {
                    grid[y][x] = 1;
                }
            }
            for (int i = 0; i < lineCount; i++) {
                int startX = lineStartXs[i];
                int startY = lineStartYs[i];
                int endX = lineEndXs[i];
                int endY = lineEndYs[i];
                byte value;
                // Values 110 and 2 are kept and any other becomes 100; 100 and 110 exceed 80 and
                // stop traceLine's test, while 2 can be crossed.
                if ((value = lineValues[i]) != 110 && value != 2) {
                    value = 100;
                }
                traceLine(startX, startY, endX, endY, value, grid, true);
            }
            // Objects are initialised only after the grid exists, added objects included.
            for (int i = 0; i < initialObjectCount + addedObjectCount; i++) {
                gameObjects[i].init();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the three blocks in fixed order, each chosen by its resource id minus 70. An exception
     * prints its trace and leaves the later fields unset, but the safe-point pool is still reset
     * after the try.
     */
    public Geometry(int tileResource, int lineResource, int objectResource) {
        GameScreen.describedMask = 1;
        GameScreen.disabledMask = 0;
        GameScreen.lockedMask = 0;
        try {
            selectBlock(tileResource - 70);
            mapWidthPx = readShort();
            mapHeightPx = readShort();
            tileCount = readShort();
            tileModules = new short[tileCount];
            tileXs = new short[tileCount];
            tileYs = new short[tileCount];
            tileTransforms = new byte[tileCount];
            // Each tile record is 6 bytes: module byte, x, y and transform. The module byte is
            // masked, so 0xFF gives 255 rather than -1.
            for (int i = 0; i < tileCount; i++) {
                tileModules[i] = (short) (GameScreen.mapBlocks[currentBlock][byteCursor++] & 0xff);
                tileXs[i] = readShort();
                tileYs[i] = readShort();
                tileTransforms[i] = readByte();
            }
            selectBlock(lineResource - 70);
            lineResourceId = lineResource;
            lineCount = readShort();
            System.out.println(new StringBuffer()
                    .append("nb colcount ").append(lineCount).toString());
            lineStartXs = new short[lineCount];
            lineStartYs = new short[lineCount];
            lineEndXs = new short[lineCount];
            lineEndYs = new short[lineCount];
            lineValues = new byte[lineCount];
            // Each line record is 9 bytes: start x, start y, end x, end y, value byte.
            for (int i = 0; i < lineCount; i++) {
                lineStartXs[i] = readShort();
                lineStartYs[i] = readShort();
                lineEndXs[i] = readShort();
                lineEndYs[i] = readShort();
                lineValues[i] = readByte();
            }
            selectBlock(objectResource - 70);
            // The object block opens with the hotspot count and its x,y pairs.
            hotspotCount = readShort();
            hotspots = new short[hotspotCount][2];
            new StringBuffer()
                    .append("noOfHotspots ").append(hotspotCount).toString();
            for (int i = 0; i < hotspotCount; i++) {
                hotspots[i][0] = readShort();
                hotspots[i][1] = readShort();
                new StringBuffer()
                        .append("x  ").append(hotspots[i][0]).append(" y: ").append(hotspots[i][1]).toString();
            }
            // Skips a count-prefixed list of 13-byte records. The cursor is taken before readShort
            // advances it, so the skip starts at the count: its two bytes belong to the first record.
            byteCursor += readShort() * 13;
            // The object count, then a short that is read and dropped.
            initialObjectCount = readShort();
            readShort();
            addedObjectCount = 0;
            new StringBuffer()
                    .append("NoOfObjects: ").append(initialObjectCount).toString();
            // 40 spare slots for addObject, which refuses more than 40.
            gameObjects = new MapEvent[initialObjectCount + 40];
            // Each object record is 6 bytes: type byte, x, y and radius byte.
            for (int i = 0; i < initialObjectCount; i++) {
                byte eventType = readByte();
                short posX = readShort();
                short posY = readShort();
                byte triggerRadius = readByte();
                new StringBuffer()
                        .append("ObjectAnimId: ").append(eventType).append("\n")
                        .append("ObjectPosX: ").append(posX).append("\n")
                        .append("ObjectPosY: ").append(posY).append("\n")
                        .append("ObjectFlags: ").append(triggerRadius).append("\n").toString();
                gameObjects[i] = new MapEvent(eventType, posX, posY, triggerRadius, -1, 2);
            }
            // A region count byte, then per region a size byte, all x shorts, then all y shorts; a
            // size of 3 takes 1 + 6 + 6 = 13 bytes.
            regionCount = readByte();
            regionSizes = new byte[regionCount];
            regionXs = new short[regionCount][];
            regionYs = new short[regionCount][];
            for (int i = 0; i < regionCount; i++) {
                regionSizes[i] = readByte();
                regionXs[i] = new short[regionSizes[i]];
                for (int j = 0; j < regionSizes[i]; j++) {
                    regionXs[i][j] = readShort();
                }
                regionYs[i] = new short[regionSizes[i]];
                for (int j = 0; j < regionSizes[i]; j++) {
                    regionYs[i][j] = readShort();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the try, so the pool is empty with room for 7 even if reading failed.
        safePointCount = 0;
        safePoints = new byte[7];
    }

    /** Custom mode empties object i: it is neither drawn nor a trigger. */
    public final void disableObject(int i) {
        gameObjects[i].active = false;
    }

    /**
     * Adds until 7 points are held and ignores later calls; the index is stored as a byte, so it
     * comes back unchanged only within -128..127.
     */
    public final void addSafePoint(int pointIndex) {
        if (safePointCount == 7) {
            return;
        }
        safePoints[safePointCount] = (byte) pointIndex;
        safePointCount++;
    }

    /**
     * Returns -1 when empty, else a stored index chosen by a random value modulo the count: with 3
     * points and nextInt() = -10, abs gives 10 and 10 % 3 = 1 picks the second point.
     */
    public final int pickSafePoint() {
        if (safePointCount == 0) {
            return -1;
        }
        int index = Math.abs(GameScreen.random.nextInt()) % safePointCount;
        new StringBuffer().append("id ").append(index).toString();
        new StringBuffer().append("safePointsId[tmp] ").append(safePoints[index]).toString();
        new StringBuffer().append("no ").append(safePointCount).toString();
        return safePoints[index];
    }

    /**
     * Smallest power of two not below value: 16 stays 16, 17 gives 32, and 0 or negative values
     * give 1.
     */
    private static int nextPowerOfTwo(int value) {
        int result = 1;
        while (value > result) {
            result <<= 1;
        }
        return result;
    }

    // Walks the line cell by cell: when direction is true the crossed cells get colorType,
    // otherwise returns true as soon as a crossed cell holds a value above 80.
    public static boolean traceLine(int startX, int startY, int endX, int endY, byte cellValue, byte[][] grid, boolean mark) {
        // Vertical case, taken only when startX lies strictly between 0 and the map width in
        // pixels; a vertical line at x 0 or off the map falls through to the general walk. The
        // ends are ordered so y counts up, and rows off the map are skipped while the walk
        // continues.
        if (startX == endX && startX > 0 && startX < MapView.matrixWidth << 4) {
            if (startY > endY) {
                int temp = startY;
                startY = endY;
                endY = temp;
            }
            int cellX = startX / 16;
            for (int y = startY; y <= endY; y++) {
                if (y >= 0 && y < MapView.matrixHeight << 4) {
                    int cellY = y / 16;
                    if (mark) {
                        grid[cellY][cellX] = cellValue;
                    } else if (grid[cellY][cellX] > 80) {
                        return true;
                    }
                }
            }
            return false;
        }
        // Horizontal case, with the same bounds rule applied to y.
        if (startY == endY && startY > 0 && startY < MapView.matrixHeight << 4) {
            if (startX > endX) {
                int temp = startX;
                startX = endX;
                endX = temp;
            }
            int cellY = startY / 16;
            for (int x = startX; x <= endX; x++) {
                if (x >= 0 && x < MapView.matrixWidth << 4) {
                    int cellX = x / 16;
                    if (mark) {
                        grid[cellY][cellX] = cellValue;
                    } else if (grid[cellY][cellX] > 80) {
                        return true;
                    }
                }
            }
            return false;
        }
        // Bit 1 marks a leftward line, bit 2 an upward one, bit 4 a steep one where dy exceeds dx.
        int octant = 0;
        if (startX > endX) {
            octant = 1;
        }
        if (startY > endY) {
            octant |= 2;
        }
        int dx = startX > endX ? startX - endX : endX - startX;
        int dy = startY > endY ? startY - endY : endY - startY;
        if (dy > dx) {
            octant |= 4;
        }
        // Swapping the ends for octants 1, 3, 6 and 7 makes the main axis always increase: x for
        // shallow lines, y for steep ones.
        switch (octant) {
            case 1:
            case 3:
            case 6:
            case 7: {
                int swapTemp = startX;
                startX = endX;
                endX = swapTemp;
                swapTemp = startY;
                startY = endY;
                endY = swapTemp;
                break;
            }
        }
        byte step;
        // After that swap, the minor axis decreases in octants 1, 2, 5 and 6; a line from (10,0)
        // to (0,5) is octant 1, runs from (0,5) to (10,0), and steps y by -1.
        switch (octant) {
            case 1:
            case 2:
            case 5:
            case 6:
                step = -1;
                break;
            default:
                step = 1;
                break;
        }
        // Doubled deltas keep the midpoint test in integers, and the error starts at minus the
        // main-axis length.
        dx <<= 1;
        dy <<= 1;
        if (octant < 4) {
            // From (0,0) to (4,2): error -4, dy 4, dx 8. x0 takes (0,0), error 0; x1 takes (1,0),
            // error 4, so y becomes 1, takes (1,1), error -4; x2 takes (2,1); x3 takes (3,1) and
            // then (3,2); x4 takes (4,2).
            int error = startX - endX;
            int y = startY;
            for (int x = startX; x <= endX; x++) {
                if (x >= 0 && x < MapView.matrixWidth << 4 && y >= 0 && y < MapView.matrixHeight << 4) {
                    if (mark) {
                        grid[y / 16][x / 16] = cellValue;
                    } else if (grid[y / 16][x / 16] > 80) {
                        return true;
                    }
                }
                error += dy;
                // When y steps, the pixel at the same x and new y is handled too, so consecutive
                // pixels share an edge and the line leaves no diagonal gap in the grid.
                if (error > 0) {
                    y += step;
                    if (x >= 0 && x < MapView.matrixWidth << 4 && y >= 0 && y < MapView.matrixHeight << 4) {
                        if (mark) {
                            grid[y / 16][x / 16] = cellValue;
                        } else if (grid[y / 16][x / 16] > 80) {
                            return true;
                        }
                    }
                    error -= dx;
                }
            }
        } else {
            // Steep lines use the same walk with the roles of x and y exchanged.
            int error = startY - endY;
            int x = startX;
            for (int y = startY; y <= endY; y++) {
                if (x >= 0 && x < MapView.matrixWidth << 4 && y >= 0 && y < MapView.matrixHeight << 4) {
                    if (mark) {
                        grid[y / 16][x / 16] = cellValue;
                    } else if (grid[y / 16][x / 16] > 80) {
                        return true;
                    }
                }
                error += dx;
                if (error > 0) {
                    x += step;
                    if (x >= 0 && x < MapView.matrixWidth << 4 && y >= 0 && y < MapView.matrixHeight << 4) {
                        if (mark) {
                            grid[y / 16][x / 16] = cellValue;
                        } else if (grid[y / 16][x / 16] > 80) {
                            return true;
                        }
                    }
                    error -= dy;
                }
            }
        }
        // Reached in marking mode, or when no crossed cell is above 80.
        return false;
    }

    /**
     * Timers count down by deltaTime; a timer that drops below 0 (exactly 0 does not count)
     * removes its object from the added part of GameScreen.cursor.map, shifting later entries down
     * one slot and nulling the freed last slot.
     */
    public final void updateObjects(int deltaTime) {
        for (int i = 0; i < initialObjectCount + addedObjectCount; i++) {
            MapEvent obj = gameObjects[i];
            if (obj.timer > 0) {
                obj.timer -= deltaTime;
                if (obj.timer < 0) {
                    Geometry map = GameScreen.cursor.map;
                    if (map.addedObjectCount > 0) {
                        int idx;
                        for (idx = map.initialObjectCount; idx < map.initialObjectCount + map.addedObjectCount && map.gameObjects[idx] != obj; idx++) {
                        }
                        for (; idx < map.initialObjectCount + map.addedObjectCount - 1; idx++) {
                            map.gameObjects[idx] = map.gameObjects[idx + 1];
                        }
                        map.gameObjects[idx] = null;
                        map.addedObjectCount--;
                        if (obj.active) {
                            GameScreen.removeDrawable(obj);
                        }
                        GameScreen.cursor.invalidate(
                                obj.x, obj.y,
                                obj.width, obj.height);
                    }
                }
            }
            // The null check covers slots emptied above. A trigger fires when a living unit of any
            // of the three teams is within 20 pixels of its box; x 100 and width 30 accept unit x
            // from 80 to 149. Once triggered, the object is not tested again.
            if (gameObjects[i] != null && gameObjects[i].active && gameObjects[i].isTrigger()) {
                short ex = gameObjects[i].x;
                short ey = gameObjects[i].y;
                short ew = gameObjects[i].width;
                short eh = gameObjects[i].height;
                for (int team = 0; team < 3 && !gameObjects[i].triggered; team++) {
                    for (int groupIndex = 0; groupIndex < GameScreen.unitCounts[team] && !gameObjects[i].triggered; groupIndex++) {
                        for (int memberIndex = 0; memberIndex < GameScreen.unitSlots[team][groupIndex].count; memberIndex++) {
                            if (GameScreen.unitSlots[team][groupIndex].units[memberIndex].isAlive()) {
                                int ux = GameScreen.unitSlots[team][groupIndex].units[memberIndex].posX;
                                int uy = GameScreen.unitSlots[team][groupIndex].units[memberIndex].posY;
                                if (ux >= ex - 20 && ux < ex + ew + 20 && uy >= ey - 20 && uy < ey + eh + 20) {
                                    gameObjects[i].triggered = true;
                                    // This break leaves only the member loop; the group and team
                                    // loops stop through their triggered test.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignored once 40 objects have been added, the spare room made by the constructor. Type 13
     * invalidates a 90-pixel square centred on the object; other types invalidate their own box.
     */
    public final void addObject(MapEvent newObject) {
        if (addedObjectCount >= 40) {
            return;
        }
        gameObjects[initialObjectCount + addedObjectCount] = newObject;
        addedObjectCount++;
        if (newObject.type == 13) {
            GameScreen.cursor.invalidate(
                    newObject.centerX - 45, newObject.centerY - 45,
                    90, 90);
        } else {
            GameScreen.cursor.invalidate(
                    newObject.x, newObject.y,
                    newObject.width, newObject.height);
        }
    }

    /**
     * Hands only the active objects loaded with the map to GameScreen; added objects are not
     * passed here.
     */
    public final void drawObjects() {
        for (int i = 0; i < initialObjectCount; i++) {
            if (gameObjects[i].active) {
                GameScreen.addDrawable(gameObjects[i]);
            }
        }
    }

    static {
        // Room for three images, shared by all instances.
        images = new Image[3];
        byteCursor = 0;
        currentBlock = 0;
    }
}
