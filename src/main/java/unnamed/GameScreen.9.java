package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
        implements GameData {

    public static int globalState = 0;

    private static int menuMode = 0;

    static int phase = 1;

    static Random random = new Random(System.currentTimeMillis());

    private Image background;

    private Image backgroundImage;

    private static SpriteSheet hudSheet;

    public static int gameMode;

    private SpriteSheet panel;

    private SpriteSheet iconSheet;

    private SpriteSheet cursorSprite;

    public static Unit[][] unitSlots = new Unit[3][];

    public static int selectedIndex = 0;

    public static int selectedTarget = 0;

    public static int levelNumber = 1;

    public static Sprite emptyLabel = new Sprite("", 1);

    private static SpriteSheet[] buttonSprites;

    static boolean isLoading = false;

    private boolean busy = false;

    static Cursor cursor;

    static Cursor auxCursor;

    static Cursor menuView;

    private static boolean firstRun = true;

    private int keyBits;

    private static boolean paused = false;

    public static Menu popup;

    private int slotCount;

    static Object fontHandle;

    static Object bodyFont;

    static int currentLevel = 0;

    private int[] attackNodes;

    private int menuIndex2 = 0;

    public static int goldCount = 0;

    public static int[] menuItems = {1, 2, 3, 4};

    private static int firstVisible = 0;

    public static int cursorIndex = 0;

    private static int visibleCount = 0;

    private static int blinkState = 0;

    private static int menuX = 0;

    private static int menuY = 0;

    private static int menuHeight = 0;

    public static Token[] tiles;

    public static int mapOffsetX;

    public static int mapOffsetY;

    public static SpriteSheet canvasPanel;

    private int actionDelay = 0;

    private int actionCount = 0;

    static Rect listA = new Rect();

    static Rect listB = new Rect();

    static Rect frameRect = new Rect();

    private Animation[] buttonArray = new Animation[6];

    static int[] unitCounts = new int[3];

    static boolean finished = false;

    static int[] frameTimesB, frameIdsB, frameTimesA, frameIdsA;

    static int elapsed = 0, pathProgress = 0, frameCounter2 = 0;

    private static Animation[] effectPool = new Animation[30];

    private static int[] effectTicks = new int[30], effectX = new int[30], effectTimer = new int[30];

    private static int effectCount = 0;

    static short highlightItem;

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

        menuView.setViewport(frameRect.x + 2 * frameRect.width / 3, frameRect.y, frameRect.width / 3, frameRect.height, menuView.layout.contentWidth, menuView.layout.contentHeight);
        menuView.indicator.enabled = true;

        menuIndex2 = 5;

        for (int i = 0; i < 6; i++) {
            new StringBuffer().append("i: ").append(i).toString();
            // Only button index 4 is built from two layered animations, sheet 4 plus an overlay
            // from sheet 5. Every other index i uses sheet i + 10.
            if (i + 20 == 24) {
                buttonArray[i] = new Animation(buttonSprites[4]);
                buttonArray[i].overlay = new Animation(buttonSprites[5]);
                buttonArray[i].overlay.play(4, 0, 1);
            } else {
                buttonArray[i] = new Animation(buttonSprites[i + 10]);
            }
            buttonArray[i].play(4, 0, 1);
        }

        // The popup is cleared before the initial selection move so that the move starts with no
        // open menu.
        popup = null;
        moveMenuSelection(1);
    }

    private void paintMenu(Graphics g, Menu menu) {
        drawSeparator(g);
        g.setColor(0);

        g.fillRect(frameRect.x, frameRect.y, frameRect.width, frameRect.height);

        canvasPanel.drawFrame(33, g, listA.x, listA.y);

        g.setColor(0x17344c);
        for (int k = 0; k < frameRect.height + 2; k += 2) {
            g.fillRect(frameRect.x, frameRect.y + k, frameRect.width, 1);
        }

        Draw.setClip(g, menuView.x, menuView.y, menuView.width, menuView.height);

        menuView.paint(g);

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
                buttonArray[i].frames.drawMode = 1;
                buttonArray[i].overlay.frames.drawMode = 1;
            }

            buttonArray[i].paint(g, menuView.x + menuView.layout.anchors[offset + i][0] - menuView.scrollX, menuView.y + menuView.layout.anchors[offset + i][1] - menuView.scrollY);
        }

        Draw.setClip(g, 0, 0, 320, 240);
        g.setColor(0xffffff);
        g.drawRect(listB.x + listB.width - 1, listB.y, frameRect.width - listB.width + 1, listB.height);

        menu.paint(listB.x + listB.width / 2, listB.y + 4, 1);

        // The side arrows appear only while the menu view is not scrolling.
        if (menuView.moveX == 0 && menuView.moveY == 0) {
            iconSheet.drawAnimation(0, g, menuView.x, menuView.y + menuView.height / 2);
            iconSheet.advance(0, 1);
            iconSheet.drawAnimation(1, g, menuView.x + menuView.width, menuView.y + menuView.height / 2);
            iconSheet.advance(1, 1);
        }

        if (menu.hasMoreBelow()) {
            iconSheet.drawAnimation(3, g, listA.x + listA.width / 2, listA.y + listA.height);
            iconSheet.advance(3, 1);
        }
        if (menu.hasMoreAbove()) {
            iconSheet.drawAnimation(2, g, listA.x + listA.width / 2, listA.y);
            iconSheet.advance(2, 1);
        }
    }

    public static void paintGrid(Graphics g, Rect rect) {
        Draw.setClip(g, rect.left, rect.top, rect.width, rect.height);

        // The grid always has 25 tiles, a 5x5 layout. A tile whose state is below -1 is never
        // drawn.
        for (int i = 0; i < 25; i++) {
            if (tiles[i].state < -1)
                continue;

            int w = 90;
            int h = 90;

            int centreX = tiles[i].x - 45;
            int centreY = tiles[i].y - 45;
            int dx = 7, dy = 7;

            int x = rect.left + tiles[i].x - 22 - rect.x;
            int y = rect.top + tiles[i].y - 22 - rect.y;

            // in phase 1 unplaced tiles take their slot on the slanted 5x5 grid
            if (tiles[i].state == -1 && phase == 1) {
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

            if (phase == 1) {
                g.setColor(0xfd24);
                g.setStrokeStyle(1);

                // The four lines draw a parallelogram around the 45 px cell, slanted by dx and dy
                // (7 px). In phase 1 an unplaced tile, state -1, gets only this outline.
                g.drawLine(x + 1 - dx, y + 1 + dy, x + 1 + 45 - 2 - dx, y + 1 - dy);
                g.drawLine(x + 1 + 45 - 2 - dx, y + 1 - dy, x + 1 + 45 - 2 + dx, y + 1 + 45 - 2 - dy);
                g.drawLine(x + 1 + 45 - 2 + dx, y + 1 + 45 - 2 - dy, x + 1 + dx, y + 1 + 45 - 2 + dy);
                g.drawLine(x + 1 + dx, y + 1 + 45 - 2 + dy, x + 1 - dx, y + 1 + dy);

                if (tiles[i].state < 0) continue;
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

            tiles[i].paint(g, rect.left + (tiles[i].x - rect.x), rect.top + (tiles[i].y - rect.y), true);
        }
    }

    private void paintItemList(Graphics g) {
        canvasPanel.drawFrame(36, g, menuX, menuY);
        canvasPanel.drawFrame(37, g, menuX, menuY + menuHeight - 2);
        iconSheet.drawAnimation(3, g, menuX + 18, menuY + menuHeight + 5);
        iconSheet.drawAnimation(2, g, menuX + 18, menuY - 5);
        iconSheet.advance(2, 1);
        iconSheet.advance(3, 1);

        g.setColor(0x32f54);
        g.fillRect(menuX, menuY, 36, menuHeight);

        Draw.setFont(fontHandle);
        short[] textData = null;
        int textWidth = 0;
        int rectHeight = 34;
        // A label wider than 79 px is wrapped to 79 px and adds one line height to the 34 px box.
        // Only one extra line is reserved, however many lines the wrap produces.
        if (GameData.sequenceCodes[menuItems[cursorIndex]] >= 0 && (textWidth = Draw.textWidth((emptyLabel = Draw.getText(GameData.sequenceCodes[menuItems[cursorIndex]], emptyLabel)))) > 79) {
            textData = Draw.wrap(emptyLabel, null, 79, (short) 124);
            rectHeight += Draw.lineHeight();
        }
        if (menuMode == 2) {
            int x = menuX;
            int y = menuY;
            int rowY = y;
            y += (cursorIndex - firstVisible) * 34;
            int rectWidth = 82;

            x += 36;
            g.setColor(0x32f54);
            g.fillRect(x, y, rectWidth, rectHeight);

            canvasPanel.drawFrame(38, g, x, y);
            canvasPanel.drawFrame(39, g, x, y + rectHeight);

            Draw.setFont(fontHandle);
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
                Hero troop = (unitSlots[0][selectedIndex].troops)[5 - cursorIndex - 1];

                y += Draw.lineHeight() + 2;
                g.setColor(0xff00);
                // The health bar is 30 px at full health. For example, 50 of 100 health gives a 15
                // px bar.
                g.fillRect(x + 2, y, (30 * troop.health) / troop.maxHealth, 3);
                g.setColor(0xff);
                g.drawRect(x + 2, y, 30, 3);

                g.setColor(0xff00);
                y += 4;
                if (troop.rank >= 1) {
                    g.drawLine(x + 2 + 4, y, x + 2, y + 4);
                    g.drawLine(x + 2 + 4, y, x + 2 + 8, y + 4);
                }

                y += 2;
                if (troop.rank == 2) {
                    g.drawLine(x + 2 + 4, y, x + 2, y + 4);
                    g.drawLine(x + 2 + 4, y, x + 2 + 8, y + 4);
                }

            }

            for (int i = firstVisible; i < firstVisible + visibleCount; i++) {
                canvasPanel.drawFrame(GameData.tileIds[menuItems[i]], g, menuX, rowY);
                if (i == cursorIndex) {
                    if (menuItems[cursorIndex] == 28 || menuItems[cursorIndex] == 26)
                        canvasPanel.drawFrame(31, g, menuX, rowY);
                    else canvasPanel.drawFrame(32, g, menuX, rowY);
                }
                rowY += 34;
            }
        } else {
            if (menuItems[cursorIndex] == 3)
                if (canBuild(menuItems[cursorIndex])) {
                    int cx = cursor.cursorX - cursor.scrollX + cursor.x;
                    int cy = cursor.cursorY - cursor.scrollY + cursor.y;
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
            int x = menuX;
            int y = menuY;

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
                    canvasPanel.drawFrame(GameData.tileIds[menuItems[i]], g, x, y);
                    if (i == cursorIndex)
                        canvasPanel.drawFrame(31, g, x, y);

                    if (i == cursorIndex) switch (menuItems[i]) {
                        case 14:
                            Draw.drawText(new Sprite("" + goldCount, 1), x + 3, y + 1, 4);
                            break;
                        case 17:
                            Draw.drawText(new Sprite("" + Token.chargeCount, 1), x + 3, y + 1, 4);
                            break;
                        case 18:
                            Draw.drawText(new Sprite("" + Token.bonusCount, 1), x + 3, y + 1, 4);
                            break;
                    }

                    if (i == cursorIndex) {
                        int buildCost = getCost(menuItems[cursorIndex]);
                        if (textWidth <= 79) {
                            Draw.drawText(emptyLabel, x - 2, y + 2, 8);
                            if (buildCost != 0)
                                Draw.drawText(new Sprite(buildCost + " $", 1), x - 2, y + rectHeight - 2, 40);
                        } else {
                            Draw.drawLines(emptyLabel, textData, 1, textData[0], x - 2, y, 8);
                            if (buildCost != 0)
                                Draw.drawText(new Sprite(buildCost + " $", 1), x - 2, y + rectHeight, 40);
                        }
                    }
                }
                if (i == cursorIndex)
                    canvasPanel.drawFrame(32, g, x, y);

                if (menuItems[i] == highlightItem) {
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
        if (popup == null)
            return;
        if (background != null)
            g.drawImage(background, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
        else clearScreen(g);

        int y;

        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 160, 40, Graphics.HCENTER | Graphics.TOP);
            y = 40 + backgroundImage.getHeight();
        } else y = 63;

        Menu sub = popup;
        Sprite title = null;

        if (sub.titleId >= 0 && sub.titleFont != null) {
            title = Draw.getText(sub.titleId, emptyLabel);
            Draw.setFont(sub.titleFont);
            Draw.drawText(title, 160, y, Graphics.HCENTER | Graphics.TOP);
        }

        y += 2 * Draw.lineHeight();

        Draw.setFont(bodyFont);

        if (popup.hasMoreAbove()) {
            iconSheet.drawFrame(3, g, 160, y);
        }

        if (!smooth) {
            y += popup.paint(visibleRows, y, focused);
        } else {
            // draw the visible lines of the popup text clipped to its body
            Draw.setFont(popup.textFont);
            int firstLine = popup.firstLine + 1;
            // The first line break entry holds the total line count, so lines are capped at what
            // is left after firstLine.
            int lines = Math.min(popup.lineCount, popup.lineBreaks[0] - popup.firstLine);
            Draw.setClip(g, 0, y + popup.clipTop, 320, popup.height - popup.clipTop);
            Draw.drawLines(popup.text, popup.lineBreaks, firstLine, lines, visibleRows, y - popup.scrollOffset + popup.clipTop, focused);
            Draw.setClip(g, 0, 0, 320, 240);
            y += popup.height;
        }

        if (popup.hasMoreBelow()) {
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
            Stats.counters[86]++;
        }

        cursor.update(keyBits);

        // While busy, any key press recentres the camera on the cursor.
        if (busy && keyBits != 0) {
            centerCamera(cursor.cursorX, cursor.cursorY, true);
        }

        if (phase == 2) {
            int state = 0;

            if (busy) {
                state = 7;
            } else if (cursor.mode == 0) {
                state = 0 + selectedIndex;
            } else if (cursor.mode == 1) {
                state = 8;
            }

            // Game mode 12 uses panel animation 11 only, in place of the state-based animations.
            if (gameMode == 12) {
                panel.advance(11, 1);
            } else {
                if (cursor.mode != 0) {
                    if (!panel.activeAnims[state])
                        panel.advance(state, 1);
                }
                if (!panel.activeAnims[2 + selectedIndex]) {
                    panel.advance(2 + selectedIndex, 1);
                }
            }
        } else if (phase == 1) {
            panel.advance(gameMode, 1);
        }
    }

    /**
     * Removes a unit from the list of its type. Units of type 0 stay in
     * the list and are only marked as no longer alive.
     */
    public static void removeUnit(Unit unit) {
        short unitType = unit.type;
        int unitCount = unitCounts[unitType];
        Unit[] unitArray = unitSlots[unitType];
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
            unitArray[unitIndex].alive = false;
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
                Stats.counters[45] = 0;
            }
        }
    }

    /**
     * Effects live in a fixed pool of 30 slots. A request made while all 30 are in use is dropped
     * without any sign. Note that x is stored in effectTicks, y in effectX and ticks in
     * effectTimer.
     */
    static void addEffect(int ticks, int x, int y, SpriteSheet sprite, int effectId) {
        if (effectCount == 30) return;

        int i = 0;
        // effectCount below 30 guarantees a free slot, so i stays below 30 here. This holds only
        // while effectCount matches the number of non-null pool entries.
        for (i = 0; i < 30 && effectPool[i] != null; i++) ;

        effectCount++;
        effectPool[i] = new Animation(sprite);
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
}
