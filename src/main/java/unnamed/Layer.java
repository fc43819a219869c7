package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet read from a definition resource. Big-endian; counts are bytes, all else shorts:
 * frame count, then per frame: image x, y, width, height, draw offset x, y from the pivot; part
 * count and x, y, width, height of each part; point count and x, y of each reference point (parts
 * and points relative to the pivot). Then the animation count, and per animation its length and
 * {frame, milliseconds} per step. Each animation also keeps one shared, tick-driven position.
 */
public class Layer {
    public Image[] images;
    /** The image set frames are drawn from. */
    public int imageSet;
    public boolean[] animationDone;
    /** Per animation: frame and duration of each step, interleaved. */
    short[][] animations;
    private short[][] frames;
    private short[][] parts;
    private short[][] points;
    private int[] positions;
    private int cursor;

    public void load(byte[] definition, int imageSets) {
        images = new Image[imageSets];
        cursor = 0;
        // Counts are single bytes and everything is read in order, so the cursor walks the
        // definition once from the start.
        int count = definition[cursor++];
        frames = new short[count][];
        parts = new short[count][];
        points = new short[count][];
        for (int i = 0; i < count; i++) {
            frames[i] = readShorts(definition, 6);
            // Four shorts per part (x, y, width, height) and two per reference point (x, y).
            parts[i] = readShorts(definition, 4 * definition[cursor++]);
            points[i] = readShorts(definition, 2 * definition[cursor++]);
        }
        count = definition[cursor++];
        animations = new short[count][];
        positions = new int[count];
        animationDone = new boolean[count];
        for (int i = 0; i < count; i++)
            animations[i] = readShorts(definition, 2 * definition[cursor++]);
    }

    private short[] readShorts(byte[] data, int count) {
        short[] values = new short[count];
        // Every value takes two bytes, so the cursor moves on by 2 each time.
        for (int i = 0; i < count; i++, cursor += 2)
            values[i] = Draw.readShort(data, cursor);
        return values;
    }

    public void drawFrame(int frame, Graphics g, int x, int y) {
        drawFrame(frame, g, x, y, 0);
    }

    private void drawFrame(int frame, Graphics g, int x, int y, int transform) {
        short[] f = frames[frame];
        // Region f[0..3] of the current image set, with its top left at the pivot plus offset
        // (f[4], f[5]).
        g.drawRegion(images[imageSet], f[0], f[1], f[2], f[3], transform, x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the frame at the animation's shared position. */
    public void drawAnimation(int anim, Graphics g, int x, int y) {
        drawAnimation(anim, g, x, y, 0);
    }

    /** transform is a Sprite transform, as drawRegion takes it. */
    public void drawAnimation(int anim, Graphics g, int x, int y, int transform) {
        // Steps are {frame, ms} pairs, so position << 1 is the frame entry of the current step.
        // The duration entry is not read here.
        drawFrame(animations[anim][positions[anim] << 1], g, x, y, transform);
    }

    /** Moves the animation on by ticks steps; passing its end wraps it and marks it done. */
    public void advance(int anim, int ticks) {
        // Length in steps. With 4 steps (8 shorts), position 3 and 2 ticks, the position becomes 5
        // and wraps to 1.
        int length = animations[anim].length >> 1;
        // Positions belong to the sheet, so every user of this Layer moves the same animation.
        positions[anim] += ticks;
        if (positions[anim] >= length) {
            positions[anim] %= length;
            // The flag stays set until restart clears it.
            animationDone[anim] = true;
        }
    }

    public void restart(int anim) {
        positions[anim] = 0;
        animationDone[anim] = false;
    }

    public void getBounds(int frame, Rect out) {
        short[] f = frames[frame];
        out.x = f[4];
        out.y = f[5];
        out.width = f[2];
        out.height = f[3];
    }

    public void getPartBounds(int frame, int part, Rect out) {
        short[] p = parts[frame];
        // Four shorts per part.
        part <<= 2;
        out.x = p[part];
        out.y = p[part + 1];
        out.width = p[part + 2];
        out.height = p[part + 3];
    }

    /** Axis 0 = x, 1 = y. With anim -1, frame is a frame number, else a step of that animation. */
    public int getPoint(int anim, int frame, int point, int axis) {
        if (anim >= 0)
            frame = animations[anim][frame << 1];
        // Two shorts per point; axis picks x or y.
        return points[frame][(point << 1) + axis];
    }
}
