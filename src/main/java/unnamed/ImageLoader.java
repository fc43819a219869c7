package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * The numbered resources /res/N, where a copy /res/L/N for language L > 0 takes precedence, and a
 * big-endian reader over one of them. The reader's stream is static, so its reads may be called
 * through the class as well as through the object.
 */
public class ImageLoader {
    private static int language;
    private static DataInputStream in;

    public ImageLoader(int id) {
        in = new DataInputStream(open(id));
    }

    static InputStream open(int id) {
        // Language 0 always reads the base copy.
        InputStream stream = language == 0 ? null : ImageLoader.class.getResourceAsStream("/res/" + language + "/" + id);
        return stream != null ? stream : ImageLoader.class.getResourceAsStream("/res/" + id);
    }

    public static void setLanguage(int index) {
        language = index;
    }

    public static byte[] loadData(int id) {
        try {
            InputStream stream = open(id);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = stream.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            stream.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("resource " + id);
        }
    }

    public static Image loadImage(int id) {
        byte[] data = loadData(id);
        return Image.createImage(data, 0, data.length);
    }

    /** Image imageId (a paletted PNG) with its PLTE entries replaced by the RGB triples of paletteId. */
    public static Image loadPalettedImage(int imageId, int paletteId) {
        byte[] data = loadData(imageId);
        byte[] palette = loadData(paletteId);
        // A PNG starts with an 8-byte signature; each chunk is length (4), type (4), data and CRC
        // (4), so the next one lies 12 + length further on.
        int chunk = 8;
        // Only the first two letters of the type are checked to find PLTE.
        while (data[chunk + 4] != 'P' || data[chunk + 5] != 'L')
            chunk += 12 + readInt(data, chunk);
        int end = chunk + 8 + readInt(data, chunk);
        // The chunk length is not changed, so the palette must have as many bytes as the PLTE
        // data.
        System.arraycopy(palette, 0, data, chunk + 8, palette.length);
        // CRC-32 over the chunk type and data, as PNG requires, written big-endian after the data.
        int crc = -1;
        for (int i = chunk + 4; i < end; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
        }
        crc = ~crc;
        for (int i = 0; i < 4; i++)
            data[end + i] = (byte) (crc >> (24 - 8 * i));
        return Image.createImage(data, 0, data.length);
    }

    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    /** Closes the reader's stream, if one is open. */
    public static void closeStream() {
        try {
            if (in != null)
                in.close();
        } catch (IOException e) {
        }
        in = null;
    }

    public void close() {
        closeStream();
    }

    public static byte readByte() throws IOException {
        return in.readByte();
    }

    public static short readShort() throws IOException {
        return in.readShort();
    }

    /** Reads four bytes; the callers keep the value in shorts. */
    public static short readInt() throws IOException {
        // Keeps only the low 16 bits: 0x00012345 reads as 0x2345.
        return (short) in.readInt();
    }

    public static void skip(int n) throws IOException {
        in.skipBytes(n);
    }

    public static void read(byte[] buffer) throws IOException {
        in.readFully(buffer);
    }
}
