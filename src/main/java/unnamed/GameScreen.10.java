package unnamed;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
    implements GameTables
{

    private static int menuState = 0;
    private static int state;
    private static int nextState;
    private static int previousState;
    public static int phase;
    static int phase2;

    static int frameCounter;
    private Image background;
    private static Layer hud;
    private Layer panel;
    private Layer cursorSprite;
    public static UnitGroup unitSlots[][] = new UnitGroup[3][];
    private static Layer buttonSprites[];

    static boolean compressed = false;

    public static boolean needsRedraw;
    private static boolean canContinue;

    static MapView cursor;

    private static boolean firstRun;

    private static int bonusTimer;
    private static int highScores[];
    private static boolean paused = false;
    public static Playback popup;

    static Object fontHandle;
    static int currentLevel = 0;

    public static Tile tiles[];

    public static int cursorCol = 0;
    public static int cursorRow = 0;

    public static int mapOffsetX;

    public static int mapOffsetY;

    private int animFrame = 0;
    private int dragStartY = 0;
    private int dragDeltaX = 0;
    private int dragDeltaY = 0;
    private int pointerCount = 0;
    private int gestureState = 0;
    private int sideBY = 0;
    private int endX = 0;
    private int endY = 0;
    static int unitCounts[];
    static int frameCounter2;
    static int elapsed2;
    static short shortTableB[];

    static short shortTableC[];
    static short shortTableD[];

    static byte byteTable[][];
    private static byte byteFlagA;
    static byte byteFlagB;
    static byte bonusCount;
    private static byte byteFlagE;
    static int baseCost;
    static int baseReward;
    static int defaultSpeed;
    static int indexG;
    private static int indexZ;
    private static int indexBa;
    private static long elapsedMillis;
    public static DrawEntity drawQueue[];
    public static int drawCount;
    private static boolean drawablesDirty;

    static 
    {
        phase = 0;
        phase2 = 1;
        frameCounter = 1;
        state = 1;
        nextState = 1;
        previousState = 1;
        needsRedraw = true;
        canContinue = true;
        firstRun = true;
        unitCounts = new int[3];
        frameCounter2 = 0;
        drawQueue = new DrawEntity[100];
        byteFlagA = 0;
        byteFlagB = 0;
        byteFlagE = 0;
        baseCost = 0;
        baseReward = 0;
        defaultSpeed = 50;
        drawCount = 0;
        drawablesDirty = false;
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
            baseCost = reader.readByte();
            baseReward = reader.readByte();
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
        cursor.offsetX = -(cursor.x + cursor.width / 2) + targetX;
        cursor.offsetY = -(cursor.y + cursor.height / 2) + targetY;
        // Clamping runs before the snap target is stored, so the offset stays in range even when
        // the target is near an edge.
        cursor.clamp();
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
            Unit heroes[] = unitSlots[1][group].heroes;
            for(int unitIndex = 0; unitIndex < unitSlots[1][group].count; unitIndex++)
            {
                // Only units of type 23 in group slot 1 are affected. initUnitStats sets these to
                // active, and this turns them off.
                if(heroes[unitIndex].typeId == 23)
                {
                    int dx = heroes[unitIndex].x - centerX;
                    int dy = heroes[unitIndex].y - centerY;
                    // within a radius of 80
                    if(dx * dx + dy * dy <= 6400)
                        heroes[unitIndex].active = false;
                }
            }
        }
    }

    public static void openMainMenu()
    {
        // 360 seconds is six minutes. Which of the three values is chosen depends on indexG,
        // indexZ and whether play stayed under that time.
        if(indexG == 0 && indexZ == 0 && elapsedMillis / 1000L < 360L)
            indexBa = 263;
        else
        if(indexG != 0 && indexZ == 0 && elapsedMillis / 1000L < 360L)
            indexBa = 264;
        else
            indexBa = 265;
        menuState = 0;
        nextState = 30;
        pushScreen(34);
    }

    private void showLevelIntro()
    {
        // The text id moves in steps of two per level. Level 3, for example, uses text 126.
        int size = 120 + (currentLevel << 1);
        popup = new Playback(-1, null, CanvasUtil.text(size, null).withText((new StringBuffer()).append("||").append(CanvasUtil.text(145, null)).toString()), fontHandle, 150, 125);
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
                flag1 = !(Geometry.segmentBlocked(ax, ay, cx, cy, (byte)1, Directions.blockers, false) | Geometry.segmentBlocked(ax, ay, dx, dy, (byte)1, Directions.blockers, false) | Geometry.segmentBlocked(bx, by, cx, cy, (byte)1, Directions.blockers, false) | Geometry.segmentBlocked(bx, by, dx, dy, (byte)1, Directions.blockers, false));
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
            // Only neighbours still marked -2 go back to Tile.empty. Every other tile is kept.
            if(col + Directions.offsets[dir][0] >= 0 && col + Directions.offsets[dir][0] < 5 && row + Directions.offsets[dir][1] >= 0 && row + Directions.offsets[dir][1] < 5 && tiles[index].type == -2)
                tiles[index] = Tile.empty;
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
        previousState = state;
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
            // tile.options changes it for every such tile.
            options = GameTables.pickupIds;
            break;
        }
        tile.options = options;
    }

    public static void initUnitStats(Unit unit)
    {
        // Health starts equal to maxHealth. Types without a range line keep whatever range the
        // unit already had. An unknown typeId leaves the unit unchanged.
        switch(unit.typeId)
        {
        case 10: // '\n'
            unit.speed = 100;
            unit.maxHealth = 100;
            unit.health = 100;
            unit.sprite = buttonSprites[0];
            unit.range = 60;
            unit.damage = 10;
            unit.armor = 1;
            unit.accuracy = 60;
            break;

        case 11: // '\013'
            unit.speed = 100;
            unit.maxHealth = 75;
            unit.health = 75;
            unit.sprite = buttonSprites[0];
            unit.range = 60;
            unit.damage = 15;
            unit.armor = 6;
            unit.accuracy = 70;
            break;

        case 12: // '\f'
            unit.speed = 100;
            unit.maxHealth = 125;
            unit.health = 125;
            unit.sprite = buttonSprites[2];
            unit.range = 60;
            unit.damage = 10;
            unit.armor = 6;
            unit.accuracy = 60;
            break;

        case 13: // '\r'
            unit.speed = 71;
            unit.maxHealth = 300;
            unit.health = 300;
            unit.sprite = buttonSprites[3];
            unit.damage = 12;
            unit.armor = 8;
            unit.accuracy = 75;
            break;

        case 15: // '\017'
            unit.speed = 71;
            unit.maxHealth = 500;
            unit.health = 500;
            unit.sprite = buttonSprites[4];
            unit.overlaySprite = buttonSprites[5];
            unit.damage = 15;
            unit.armor = 10;
            unit.accuracy = 60;
            break;

        case 20: // '\024'
            unit.speed = 100;
            unit.maxHealth = 100;
            unit.health = 100;
            unit.sprite = buttonSprites[10];
            unit.range = 60;
            unit.damage = 10;
            unit.armor = 0;
            unit.accuracy = 60;
            break;

        case 21: // '\025'
            unit.range = 60;
            unit.speed = 100;
            unit.maxHealth = 75;
            unit.health = 75;
            unit.sprite = buttonSprites[11];
            unit.damage = 15;
            unit.armor = 5;
            unit.accuracy = 70;
            break;

        case 22: // '\026'
            unit.speed = 100;
            unit.maxHealth = 100;
            unit.health = 100;
            unit.sprite = buttonSprites[12];
            unit.range = 60;
            unit.damage = 15;
            unit.armor = 0;
            unit.accuracy = 80;
            break;

        case 24: // '\030'
            unit.speed = 71;
            unit.maxHealth = 500;
            unit.health = 500;
            unit.sprite = buttonSprites[4];
            unit.overlaySprite = buttonSprites[5];
            unit.damage = 16;
            unit.armor = 10;
            unit.accuracy = 60;
            unit.upgradeLevel = 1;
            unit.rank = 1;
            break;

        case 16: // '\020'
            unit.speed = 125;
            unit.maxHealth = 700;
            unit.health = 700;
            unit.sprite = buttonSprites[6];
            unit.overlaySprite = buttonSprites[7];
            unit.damage = 20;
            unit.armor = 12;
            unit.accuracy = 50;
            break;

        case 23: // '\027'
            unit.range = 100;
            unit.speed = 125;
            unit.maxHealth = 300;
            unit.health = 300;
            unit.sprite = buttonSprites[13];
            unit.damage = 21;
            unit.armor = 12;
            unit.accuracy = 60;
            unit.active = true;
            break;

        case 25: // '\031'
            unit.speed = 71;
            unit.maxHealth = 200;
            unit.health = 200;
            unit.sprite = buttonSprites[15];
            unit.damage = 13;
            unit.armor = 8;
            unit.accuracy = 75;
            break;
        }
    }

    // Appends the entity and moves it down so the queue stays sorted by depth; empty slots move behind it.
    public static void addDrawable(DrawEntity entity)
    {
        // The queue holds 100 entries. Slots set to null by removeDrawable still count toward
        // drawCount, so they use up room.
        drawQueue[drawCount++] = entity;
        int i = drawCount - 1;
        // Insertion sort step: a null slot in front is treated as deeper, so the new entity moves
        // ahead of it. Equal depths keep their insertion order.
        while(i > 0 && (drawQueue[i - 1] == null || drawQueue[i].depth < drawQueue[i - 1].depth))
        {
            DrawEntity temp = drawQueue[i];
            drawQueue[i] = drawQueue[i - 1];
            drawQueue[i - 1] = temp;
            i--;
        }
    }

    public static void removeDrawable(DrawEntity entity)
    {
        for(int i = 0; i < drawCount; i++)
            if(drawQueue[i] == entity)
            {
                // The slot is set to null rather than closed up, and drawCount is left as it is.
                // drawablesDirty records that holes are present.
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
