package unnamed;

/**
 * The main map's collision grid, one byte per 16-pixel cell (1 free, 2 and up blocked for units,
 * above 80 also for line probes), the neighbour steps, and the units' path finder.
 */
public final class Directions {
    /** [row][column], allocated by Geometry.markLineBlocks at MapView.matrixHeight x matrixWidth. */
    public static byte[][] matrix;
    /** 0..3 are up, down, right and left, as moveCursor numbers them; 4..7 the diagonals. */
    public static final int[][] offsets = {{0, -1}, {0, 1}, {1, 0}, {-1, 0}, {1, -1}, {1, 1}, {-1, 1}, {-1, -1}};
    /** The last path: the goal at index 1 back to the start at n - 1 (index 0 is not used). */
    public static byte[] pathXs = new byte[127];
    public static byte[] pathYs = new byte[127];
    private static short[] from;
    private static short[] queue;

    /**
     * Breadth-first search from the start cell to the goal cell through cells of value 1 or less
     * inside the map; a diagonal step may not cut the corner of a blocked cell. Returns n, the
     * number of path cells plus one, or 0 when there is no path or it would not fit pathXs.
     */
    public static int findPath(int startX, int startY, int endX, int endY) {
        int w = MapView.matrixWidth;
        int cells = w * MapView.matrixHeight;
        // The buffers are kept while the map size stays the same; every entry is reset below, so
        // no predecessor from an earlier search survives.
        if (from == null || from.length != cells) {
            from = new short[cells];
            queue = new short[cells];
        }
        for (int i = 0; i < cells; i++) {
            from[i] = -1;
        }
        // A goal past the map's last column or row is taken on the map's edge.
        endX = Math.min(endX, MapView.tilesWide - 1);
        endY = Math.min(endY, MapView.tilesHigh - 1);
        // Cells are numbered row by row: with w = 40, cell (3, 2) is 2 * 40 + 3 = 83.
        int goal = endY * w + endX;
        // The start cell is its own predecessor, which ends the walk back below.
        queue[0] = from[startY * w + startX] = (short) (startY * w + startX);
        // Stops as soon as the goal has a predecessor; a cell is queued only when it first gets
        // one, so the queue never holds more than cells entries.
        for (int head = 0, tail = 1; head < tail && from[goal] == -1; head++) {
            int cx = queue[head] % w;
            int cy = queue[head] / w;
            for (int d = 0; d < offsets.length; d++) {
                int nx = cx + offsets[d][0];
                int ny = cy + offsets[d][1];
                if (nx < 0 || ny < 0 || nx >= MapView.tilesWide || ny >= MapView.tilesHigh
                        || from[ny * w + nx] != -1 || matrix[ny][nx] > 1
                        || d > 3 && (matrix[cy][nx] > 1 || matrix[ny][cx] > 1)) {
                    continue;
                }
                from[ny * w + nx] = queue[head];
                queue[tail++] = (short) (ny * w + nx);
            }
        }
        if (from[goal] == -1) {
            return 0;
        }
        // Walks from the goal back to the start. At most 126 cells fit, giving n up to 127; a
        // longer path returns 0.
        int n = 1;
        for (int c = goal; ; c = from[c]) {
            if (n == pathXs.length) {
                return 0;
            }
            pathXs[n] = (byte) (c % w);
            pathYs[n++] = (byte) (c / w);
            if (from[c] == c) {
                return n;
            }
        }
    }
}
