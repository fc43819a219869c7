package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Integer geometry (lengths, headings) and the big-endian byte helpers of the save records.
 */
public final class MathUtil {

    /** The integer length of (dx, dy), rounded down; at least 1 for any non-zero vector. */
    static int distance(int dx, int dy) {
        // dx * dx + dy * dy must fit in an int.
        int n = dx * dx + dy * dy;
        int root = 0;
        // Digit-by-digit integer square root, two bits at a time. distance(3, 4) is 5 and
        // distance(1, 1) is 1.
        for (int bit = 1 << 30; bit != 0; bit >>= 2) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }

    static int distanceSq(int dx, int dy) {
        return dx * dx + dy * dy;
    }

    /**
     * Heading index 0..7 of (dx, dy), clockwise from 0 = up (screen y grows downwards), or
     * fallback for (0, 0). The split at 2/5 is close to tan(22.5 degrees).
     */
    static int angle(int dx, int dy, int fallback) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax == 0 && ay == 0) {
            return fallback;
        }
        // (5, 1) is near horizontal because 5 < 10. (5, 2) is not, since 10 < 10 fails, and falls
        // through to the diagonal 3.
        if (ay * 5 < ax * 2) {
            return dx > 0 ? 2 : 6;
        }
        if (ax * 5 < ay * 2) {
            return dy > 0 ? 4 : 0;
        }
        // Diagonals: 1 is up right, 3 down right, 5 down left, 7 up left.
        return dx > 0 ? (dy > 0 ? 3 : 1) : (dy > 0 ? 5 : 7);
    }

    static int sign(int value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    static void writeByte(OutputStream stream, byte value) {
        write(stream, value, 1);
    }

    static void writeShort(OutputStream stream, short value) {
        write(stream, value, 2);
    }

    static void writeInt(OutputStream stream, int value) {
        write(stream, value, 4);
    }

    static byte readByte(InputStream stream) {
        return (byte) read(stream, 1);
    }

    static short readShort(InputStream stream) {
        // The cast keeps the low 16 bits as a signed value.
        return (short) read(stream, 2);
    }

    static int readInt(InputStream stream) {
        return read(stream, 4);
    }

    // The records are written to and read from byte arrays, which never throw.
    private static void write(OutputStream stream, int value, int bytes) {
        try {
            while (--bytes >= 0) {
                // Highest byte first, and write keeps the low 8 bits of each. Short 0x1234 is
                // written as 0x12, 0x34.
                stream.write(value >> (bytes << 3));
            }
        } catch (IOException e) {
        }
    }

    private static int read(InputStream stream, int bytes) {
        int value = 0;
        try {
            while (--bytes >= 0) {
                // At the end of the stream read gives -1, which comes out as a 0xff byte.
                value = (value << 8) | (stream.read() & 0xff);
            }
        } catch (IOException e) {
        }
        return value;
    }
}
