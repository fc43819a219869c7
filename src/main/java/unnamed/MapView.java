package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Camera and battle crosshair over one Geometry map. The terrain (modules of image 110) and the
 * craters and rubble added during play are drawn into the canvas, which is redrawn only when the
 * view has moved or a part of it was invalidated. The statics answer for the main map's grid.
 */
public final class MapView {
    /** Collision grid size in cells, a power of two; set when the main map's grid is built. */
    public static byte matrixWidth;
    public static byte matrixHeight;
    /** The main map's size in cells; points beyond it are blocked. */
    public static int tilesWide;
    public static int tilesHigh;

    Geometry map;
    int tileset;
    /** Where the view sits on the screen; its size is viewWidth x viewHeight. */
    int screenX;
    int screenY;
    /** View origin and size in map pixels. */
    int viewX;
    int viewY;
    int viewWidth;
    int viewHeight;
    private int contentWidth;
    private int contentHeight;
    /** Pending scroll: how far the view still has to move. */
    int scrollX;
    int scrollY;
    /** The point the camera was last sent to. */
    int targetX;
    int targetY;
    /** View centre in map pixels. */
    int centerX;
    int centerY;
    /** Crosshair in map pixels; cursorMode 1 while it is over an enemy (GameScreen also sets it while targeting). */
    int cursorX;
    int cursorY;
    int cursorMode;
    int maxPriority;
    /** When set, refresh() glides the view toward the pending scroll; otherwise applyScroll() jumps. */
    boolean scrolling;
    /** The whole canvas must be redrawn before the next paint. */
    boolean dirty;
    /** Bit 16: the view follows the crosshair when it nears an edge. */
    private int mask;
    private final Image canvas = Image.createImage(320, 240);

    /** Collision value of the main map's cell under the point; outside the map a wall (110). */
    public static int tileAt(int px, int py) {
        // Cells are 16 pixels. Negative points are checked first because >> would keep them
        // negative.
        if (px < 0 || py < 0 || px >> 4 >= tilesWide || py >> 4 >= tilesHigh) {
            return 110;
        }
        // The matrix is indexed by row, then column.
        return Directions.matrix[py >> 4][px >> 4];
    }

    /** Whether a unit may not stand at the point: outside the map or on a cell above 1. */
    public static boolean isBlocked(int px, int py) {
        // Only cell values 0 and 1 can be stood on.
        return tileAt(px, py) > 1;
    }

    /** Called after a map was assigned: no scroll pending, and the first scroll jumps. */
    void init() {
        scrollX = 0;
        scrollY = 0;
        scrolling = false;
        cursorMode = 0;
        dirty = true;
    }

    /**
     * Places the view on the screen; contentW x contentH is the area the view may show. The view
     * keeps its centre when its size changes.
     */
    void setViewport(int sx, int sy, int w, int h, int contentW, int contentH) {
        // Shift binds looser than minus, so this adds half the size change. Going from 320 to 240
        // wide adds 40 to viewX.
        viewX += viewWidth - w >> 1;
        viewY += viewHeight - h >> 1;
        screenX = sx;
        screenY = sy;
        viewWidth = w;
        viewHeight = h;
        contentWidth = contentW;
        contentHeight = contentH;
        dirty = true;
        clampScroll();
    }

    /**
     * Sends the view by the pending scroll. While the view follows the crosshair (mask 16), the
     * crosshair goes to the point the view is sent to centre on, so that the view stays there.
     */
    void applyScroll() {
        if ((mask & 16) != 0) {
            // The cursor is placed on the centre of where the view is headed.
            cursorX = viewX + (viewWidth >> 1) + scrollX;
            cursorY = viewY + (viewHeight >> 1) + scrollY;
        }
        clampScroll();
    }

    /** Cuts the pending scroll so that the view ends inside the map; jumps there unless scrolling. */
    private void clampScroll() {
        // The target origin is kept within 0..contentWidth - viewWidth. With viewX 100, scrollX
        // 500, content 640 and view 320, the target 600 is cut to 320, so scrollX becomes 220.
        // Content narrower than the view pins the origin at 0.
        scrollX = Math.max(0, Math.min(viewX + scrollX, contentWidth - viewWidth)) - viewX;
        scrollY = Math.max(0, Math.min(viewY + scrollY, contentHeight - viewHeight)) - viewY;
        if (!scrolling) {
            moveView(scrollX, scrollY);
        }
    }

    /** Glides the view a quarter of the pending scroll, at least one pixel, each frame. */
    void refresh() {
        // A quarter plus one pixel never overshoots, so the scroll reaches exactly 0. Scroll 10
        // moves 3, scroll 3 moves 1, scroll -5 moves -2.
        moveView(scrollX / 4 + (scrollX > 0 ? 1 : scrollX < 0 ? -1 : 0),
                scrollY / 4 + (scrollY > 0 ? 1 : scrollY < 0 ? -1 : 0));
    }

    private void moveView(int dx, int dy) {
        if (dx != 0 || dy != 0) {
            viewX += dx;
            viewY += dy;
            scrollX -= dx;
            scrollY -= dy;
            dirty = true;
            // Keeps the centre in step with the new origin.
            updateLayout();
        }
    }

    /** Recomputes the view centre. */
    void updateLayout() {
        centerX = viewX + (viewWidth >> 1);
        centerY = viewY + (viewHeight >> 1);
    }

    void setMask(int mask) {
        this.mask = mask;
    }

    /** Marks the canvas for redrawing when the map rectangle shows in the view. */
    void invalidate(int x, int y, int w, int h) {
        // Strict overlap: a rectangle that only touches the view's edge does not redraw it.
        if (x < viewX + viewWidth && x + w > viewX && y < viewY + viewHeight && y + h > viewY) {
            dirty = true;
        }
    }

    /** Held direction keys (arrows or 2, 4, 6, 8) move the crosshair 4 pixels a frame. */
    void update(int keyBits) {
        if ((keyBits & 0x804) != 0) {
            cursorX -= 4;
        }
        if ((keyBits & 0x2008) != 0) {
            cursorX += 4;
        }
        if ((keyBits & 0x201) != 0) {
            cursorY -= 4;
        }
        if ((keyBits & 0x8002) != 0) {
            cursorY += 4;
        }
        // The crosshair stays on the content, 0..size - 1.
        cursorX = Math.max(0, Math.min(cursorX, contentWidth - 1));
        cursorY = Math.max(0, Math.min(cursorY, contentHeight - 1));
        // Where the crosshair comes within 32 pixels of an edge of the view that the pending
        // scroll leads to, the scroll is set to keep that margin; otherwise it goes on.
        if ((mask & 16) != 0) {
            int px = cursorX - viewX - scrollX;
            int py = cursorY - viewY - scrollY;
            // With a view 320 wide and px 20, the scroll grows by -12, so the crosshair ends 32
            // pixels inside.
            scrollX += px < 32 ? px - 32 : px > viewWidth - 32 ? px - viewWidth + 32 : 0;
            scrollY += py < 32 ? py - 32 : py > viewHeight - 32 ? py - viewHeight + 32 : 0;
            clampScroll();
        }
        cursorMode = 0;
        // Only sides 1 and 2 count; side 0 units never switch the crosshair mode.
        for (int side = 1; side < 3; side++) {
            for (int i = 0; i < GameScreen.unitCounts[side]; i++) {
                for (int j = 0; j < GameScreen.unitSlots[side][i].count; j++) {
                    Unit unit = GameScreen.unitSlots[side][i].units[j];
                    if (unit.isAlive() && Math.abs(unit.posX - cursorX) < 16 && Math.abs(unit.posY - cursorY) < 16) {
                        cursorMode = 1;
                    }
                }
            }
        }
    }

    /** Sends the camera to the centre of the base's cell (row, col), as moveCursor places it. */
    void moveTo(int row, int col) {
        // Each column is 45 pixels right and 14 up, each row 14 right and 45 down, and +22 reaches
        // the cell centre. Row 1, col 2 gives offset + 126, offset + 39. Tile places buildings
        // with the same formula.
        targetX = GameScreen.mapOffsetX + row * 14 + 22 + col * 45;
        targetY = GameScreen.mapOffsetY + row * 45 + 22 - col * 14;
        scrollX = targetX - (viewX + (viewWidth >> 1));
        scrollY = targetY - (viewY + (viewHeight >> 1));
        applyScroll();
    }

    /** Draws the view at its screen position, redrawing the canvas first if needed. */
    void paint(Graphics g) {
        if (dirty) {
            dirty = false;
            Graphics b = canvas.getGraphics();
            // The canvas is 320x240, so only the view's part of it is cleared and drawn.
            b.setClip(0, 0, viewWidth, viewHeight);
            b.setColor(0x5a6e32);
            b.fillRect(0, 0, viewWidth, viewHeight);
            // A piece of terrain is module m of image 110: its region starts at (moduleXs,
            // moduleYs), and the table's two other columns give its width and height.
            for (int i = 0; i < map.tileCount; i++) {
                int m = map.tileModules[i];
                b.drawRegion(Geometry.images[0], Geometry.moduleXs[m], Geometry.moduleYs[m],
                        Geometry.moduleWidths[m], Geometry.moduleHeights[m], map.tileTransforms[i],
                        map.tileXs[i] - viewX, map.tileYs[i] - viewY, Graphics.TOP | Graphics.LEFT);
            }
            // Only objects added during play are baked into the canvas; those read with the map go
            // through the draw queue.
            for (int i = map.initialObjectCount; i < map.initialObjectCount + map.addedObjectCount; i++) {
                MapEvent object = map.gameObjects[i];
                // Canvas coordinates are relative to the view origin; the screen offset is added
                // only when the canvas is drawn.
                MapEvent.layer.drawFrame(object.type, b, object.centerX - viewX, object.centerY - viewY);
            }
        }
        g.drawImage(canvas, screenX, screenY, Graphics.TOP | Graphics.LEFT);
    }
}
