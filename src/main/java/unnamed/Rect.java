package unnamed;

/**
 * A box filled by Layer.getBounds and getPartBounds, then moved into place by the caller.
 * left and top are the screen origin that paintGrid draws the box's contents at.
 */
public class Rect {
    /**
     * Offsets from the frame's pivot until the caller adds a position; values are cut to 16 bits.
     */
    public short x;
    public short y;
    public short width;
    public short height;
    public short left;
    public short top;
}
