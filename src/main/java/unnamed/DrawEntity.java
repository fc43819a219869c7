package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Everything that stands in GameScreen's draw queue (drawQueue): units, the base's tiles and the
 * map objects. The queue is kept sorted by posY, and an entry whose position changed sets dirty
 * so that the next frame moves it to its place.
 */
public abstract class DrawEntity {
    public int posX;
    /**
     * posY is the draw queue's sort key; set dirty after changing it.
     */
    public int posY;
    public boolean dirty;
    /** 0 = player, 1 = enemy, 2 = third side. */
    public int side;

    abstract void draw(Graphics g);

    public abstract void takeDamage(int amount);

    public int getPriority() {
        return 0;
    }
}
