package unnamed;

import java.io.UnsupportedEncodingException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Texts, bitmap fonts and languages. Font data: u8 height, u8 descent, u8 spacing, u16 first char,
 * u16 char count, then one u8 width per char; the glyphs lie side by side in one row of the image.
 * Language table (88): u8 count, u8 default language, then per language u8 font row and u16 text
 * resource. A text resource is UTF-8 with one text per line, line n holding text n. Shorts are
 * big-endian.
 */
public final class Draw {
	/** The running MIDlet, set at start-up. */
	public static MIDlet midlet;

	private static Graphics graphics;
	private static Glyphs font;
	private static Glyphs fontBase;
	private static byte[] fontData;
	private static byte[] languages;
	private static int language;
	// the text tables read so far, per language
	private static String[][] texts;

	/** Sets the Graphics that text is drawn on. */
	public static void begin(Graphics g) {
		graphics = g;
	}

	public static void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public static Object createFont(Image glyphs, byte[] data) {
		return new Glyphs(glyphs, data);
	}

	/** Drops the text tables read so far: they are read again for the language now set. */
	public static void clearTexts(int mode) {
		texts = new String[texts.length][];
	}

	public static void setFontBase(Object f) {
		fontBase = (Glyphs) f;
	}

	public static void setFontData(byte[] data) {
		fontData = data;
	}

	/** Rebuilds the font given to setFontBase from the data given to setFontData. */
	public static Object buildFont() {
		fontBase.load(fontData);
		return fontBase;
	}

	public static void setFont(Object f) {
		font = (Glyphs) f;
	}

	public static int lineHeight() {
		return font.height;
	}

	public static int getDescent() {
		return font.descent;
	}

	public static int readCount(byte[] table) {
		languages = table;
		// One empty table per language; each is read on first use by getText. This must run before
		// findLanguage, fontIndex or getText.
		texts = new String[table[0]][];
		return table[0];
	}

	/** The language index saved in the settings, or -1 when it names no language. */
	public static int findLanguage(int saved) {
		return saved >= 0 && saved < languages[0] ? saved : -1;
	}

	public static void setLanguage(int index) {
		language = index;
	}

	public static int getLanguage() {
		return language;
	}

	/** The row of the per-language font data that language lang uses. */
	public static int fontIndex(int lang) {
		// Each language entry is 3 bytes from offset 2: font row, then the text resource. Language
		// 1 uses bytes 5, 6 and 7.
		return languages[2 + 3 * lang];
	}

	/** The default language. */
	public static int getDefaultLanguage() {
		return languages[1];
	}

	/** Text id of the current language; a new Label when reuse is null, else reuse refilled. */
	public static Label getText(int id, Label reuse) {
		return getText(language, id, reuse);
	}

	public static Label getText(int lang, int id, Label reuse) {
		String[] table = texts[lang];
		if (table == null) {
			table = texts[lang] = readTexts(readShort(languages, 3 + 3 * lang));
		}
		// An id past the last line gives the empty string.
		String s = id < table.length ? table[id] : "";
		if (reuse == null) {
			return new Label(s, 1);
		}
		reuse.text = s;
		return reuse;
	}

	private static String[] readTexts(int id) {
		byte[] data = ImageLoader.loadData(id);
		String s;
		try {
			s = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			s = new String(data);
		}
		// Lines are the newlines plus one, so a trailing newline adds a last, empty text.
		int n = 1;
		for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
			n++;
		}
		String[] table = new String[n];
		for (int i = 0, start = 0; i < n; i++) {
			int end = s.indexOf('\n', start);
			table[i] = s.substring(start, end < 0 ? s.length() : end);
			start = end + 1;
		}
		return table;
	}

	public static int textWidth(Label t) {
		return font.width(t.text, 0, t.text.length());
	}

	public static void drawText(Label t, int x, int y, int anchor) {
		draw(t.text, 0, t.text.length(), x, y, anchor);
	}

	/** Draws the chars [start, start + length) of t, top-left at x, y. */
	public static void drawTextRange(Label t, int start, int length, int x, int y) {
		draw(t.text, start, start + length, x, y, 0);
	}

	private static void draw(String s, int start, int end, int x, int y, int anchor) {
		Glyphs f = font;
		if ((anchor & Graphics.HCENTER) != 0) {
			// Half the width, rounded down.
			x -= f.width(s, start, end) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= f.width(s, start, end);
		}
		if ((anchor & Graphics.BASELINE) != 0) {
			// The baseline lies height - descent below the glyph tops.
			y -= f.height - f.descent;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= f.height;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= f.height / 2;
		}
		for (int i = start; i < end; i++) {
			// A char outside the font draws nothing and takes no space.
			int c = s.charAt(i) - f.first;
			if (c >= 0 && c < f.widths.length) {
				graphics.drawRegion(f.image, f.offsets[c], 0, f.widths[c], f.height, 0, x, y, Graphics.TOP | Graphics.LEFT);
				x += f.widths[c] + f.spacing;
			}
		}
	}

	/**
	 * Wraps t to maxWidth in the current font, breaking at spaces and at breakChar. Result: [0] the
	 * line count, then for line n (from 1) its first char at [2n - 1] and its end at [2n].
	 */
	public static short[] wrap(Label t, short[] buf, int maxWidth, short breakChar) {
		String s = t.text;
		int n = s.length();
		// At most n + 1 lines can come out (one per breakChar plus the last), so 1 + 2(n + 1)
		// entries suffice.
		if (buf == null || buf.length < 2 * n + 3) {
			buf = new short[2 * n + 3];
		}
		int lines = 0, start = 0, space = -1, width = 0;
		for (int i = 0; i <= n; i++) {
			// The end of the text counts as a breakChar, so the last line is always closed; an
			// empty text gives one empty line.
			int c = i < n ? s.charAt(i) : breakChar;
			int end = i, next = i + 1;
			if (c != breakChar) {
				if (c == ' ') {
					space = i;
				}
				width += font.advance(c);
				// A single char wider than maxWidth still stays on its own line, so each line
				// takes at least one char and the loop moves on.
				if (width <= maxWidth || i == start) {
					continue;
				}
				// too wide: break at the last space, else before this char
				if (space > start) {
					// A space at the line's first char does not count, so no empty line comes out;
					// the space at the break is dropped.
					end = space;
					next = space + 1;
				} else {
					next = i;
				}
			}
			buf[2 * lines + 1] = (short) start;
			buf[2 * lines + 2] = (short) end;
			lines++;
			start = next;
			space = -1;
			width = 0;
			// Restarts at next: a char that did not fit is measured again on the new line.
			i = next - 1;
		}
		buf[0] = (short) lines;
		return buf;
	}

	/** Draws lines first .. first + count - 1 of a wrap result; VCENTER centres the block on y. */
	public static void drawLines(Label t, short[] lines, int first, int count, int x, int y, int anchor) {
		int h = font.height;
		if ((anchor & Graphics.VCENTER) != 0) {
			// The block is count * height high; half of it lies above y.
			y -= count * h / 2;
		}
		for (int i = first; i < first + count; i++, y += h) {
			// y is already each line's top, so only the horizontal anchor is passed on.
			draw(t.text, lines[2 * i - 1], lines[2 * i], x, y, anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT));
		}
	}

	public static short readShort(byte[] data, int offset) {
		// The high byte keeps its sign: 0xFF 0xFE reads as -2.
		return (short) ((data[offset] << 8) | (data[offset + 1] & 0xff));
	}

	public static void collectGarbage() {
		System.gc();
	}

	/** A bitmap font. */
	private static final class Glyphs {
		final Image image;
		int height, descent, spacing, first;
		byte[] widths;
		int[] offsets;

		Glyphs(Image image, byte[] data) {
			this.image = image;
			load(data);
		}

		void load(byte[] data) {
			height = data[0];
			descent = data[1];
			spacing = data[2];
			first = readShort(data, 3);
			widths = new byte[readShort(data, 5)];
			offsets = new int[widths.length];
			for (int i = 0, x = 0; i < widths.length; i++) {
				offsets[i] = x;
				// Glyphs lie side by side: widths 5 and 3 give offsets 0 and 5.
				x += widths[i] = data[7 + i];
			}
		}

		int advance(int c) {
			c -= first;
			// The advance includes spacing, so two glyphs of widths 4 and 5 with spacing 1 measure
			// 11.
			return c >= 0 && c < widths.length ? widths[c] + spacing : 0;
		}

		int width(String s, int start, int end) {
			int w = 0;
			for (int i = start; i < end; i++) {
				w += advance(s.charAt(i));
			}
			return w;
		}
	}
}
