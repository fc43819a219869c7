package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An object on the battle map, drawn as frame `type` of the shared sheet. Objects read with the
 * map stand in the draw queue, and those with flag bit 1 are trigger zones; craters and rubble
 * added during play are drawn into the map view's canvas and leave when their timer runs out.
 */
public final class MapEvent extends DrawEntity {
    /**
     * Must be set before any MapEvent is made, since the constructor reads frame bounds from it.
     */
    static Layer layer;
    /**
     * One scratch box serves every constructor; its values are copied out at once.
     */
    private static final Rect bounds = new Rect();
    byte type;
    private byte flags;
    /** Bounds of the frame in map pixels. */
    short x;
    short y;
    short width;
    short height;
    /** The point the object was placed at, which the frame is drawn around. */
    short centerX;
    short centerY;
    /** Milliseconds left, or -1 for an object that stays. */
    int timer;
    boolean active;
    boolean triggered;

    /** kind (2 for lasting objects, 1 for timed marks) says no more than the timer does. */
    MapEvent(byte type, short x, short y, byte flags, int lifetimeMs, int kind) {
        this.type = type;
        this.flags = flags;
        timer = lifetimeMs;
        posX = centerX = x;
        posY = centerY = y;
        layer.getBounds(type, bounds);
        // The frame offset turns the placement point into the box's top left. Centre 100 with
        // offset -12 gives 88.
        this.x = (short) (x + bounds.x);
        this.y = (short) (y + bounds.y);
        width = bounds.width;
        height = bounds.height;
    }

    /** Readies the object for a new level on its map. */
    void init() {
        active = true;
        triggered = false;
    }

    boolean isTrigger() {
        return (flags & 1) != 0;
    }

    void draw(Graphics g) {
        // Map point minus the view origin plus the view's place on the screen.
        layer.drawFrame(type, g, centerX - GameScreen.cursor.viewX + GameScreen.cursor.screenX,
                centerY - GameScreen.cursor.viewY + GameScreen.cursor.screenY);
    }

    /** Map objects take no damage. */
    public void takeDamage(int amount) {
    }
}
