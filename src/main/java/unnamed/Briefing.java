package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One object's own, time-driven player of a Layer's animation; an overlay player, when set, is
 * updated and drawn along with it.
 */
public class Briefing {
    public Layer layer;
    public Briefing overlay;
    /** The animation playing. */
    public int animation;
    /** The step within it. */
    public int subFrame;
    /** Set once the animation has passed an end; it keeps wrapping. */
    public boolean finished;
    private int direction;
    private int elapsed;

    public Briefing(Layer layer) {
        this.layer = layer;
    }

    /** Starts anim at startFrame (-1 = its last step), stepping by dir (1 or -1). */
    public void play(int anim, int startFrame, int dir) {
        animation = anim;
        // Each animation holds (frame, duration) pairs, so a 6-entry array has 3 steps and -1
        // starts at step 2.
        subFrame = startFrame == -1 ? (layer.animations[anim].length >> 1) - 1 : startFrame;
        direction = dir;
        elapsed = 0;
        finished = false;
    }

    public void update(int ms) {
        short[] steps = layer.animations[animation];
        int length = steps.length >> 1;
        // One call may pass several steps when ms covers more than one duration; the remainder
        // carries into the next call.
        for (elapsed += ms; elapsed >= steps[(subFrame << 1) + 1]; ) {
            elapsed -= steps[(subFrame << 1) + 1];
            subFrame += direction;
            if (subFrame < 0 || subFrame >= length) {
                // Wraps in both directions: stepping back from 0 with 3 steps gives (-1 + 3) % 3 =
                // 2.
                subFrame = (subFrame + length) % length;
                finished = true;
            }
        }
        if (overlay != null)
            overlay.update(ms);
    }

    public void draw(Graphics g, int x, int y) {
        layer.drawFrame(layer.animations[animation][subFrame << 1], g, x, y);
        if (overlay != null)
            overlay.draw(g, x, y);
    }
}
