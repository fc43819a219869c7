package unnamed;

public final class Playback {
	int titleId;
	Label source;
	short[] data;
	int position;
	int step;
	private int wrapWidth;
	int pageHeight;

	Object textFont;

	Object titleFont;
	int lineSpacing = 10;
	int offset = 0;
	// Top inset of the clip area when the text is drawn scrolling smoothly.
	int clipTop;
	private int accumulator = 0;
	private int timer = 0;

	public Playback(Label text, Object font, int height) {
		wrapWidth = 316;
		pageHeight = height;
		this.textFont = font;
		load(text, true);
	}

	public Playback(int title, Object headingFont, Label text, Object font, int width, int height) {
		titleId = title;
		titleFont = headingFont;
		wrapWidth = width;
		pageHeight = height;
		textFont = font;
		load(text, false);
		accumulator = 0;
		timer = 2000;
	}

	// data[0] holds the number of entries produced by the layout call
	private void load(Label text, boolean sparse) {
		data = null;
		if (sparse) {
			data = new short[50];
		}
		// This always replaces the sparse array, so both constructors end up with a 500-entry
		// buffer.
		data = new short[500];
		Draw.setFont(textFont);
		lineSpacing = Draw.lineHeight();
		data = Draw.wrap(text, data, wrapWidth, (short) 124);
		source = text;
		if (data[0] > 0) {
			// Entries visible per page, e.g. pageHeight 100 with line height 20 gives 5.
			step = pageHeight / lineSpacing;
		} else {
			step = 0;
		}
		position = 0;
	}

	public final void advance() {
		if (hasNext()) {
			position += step;
			timer = 2000;
		}
	}

	public final void retreat() {
		if (hasPrevious()) {
			position -= step;
			if (position < 0) {
				position = 0;
			}
			timer = 2000;
		}
	}

	public final int draw(int x, int y, int anchor) {
		Draw.setFont(textFont);
		int start = position + 1;
		// The last page may hold fewer than step entries.
		int count = Math.min(step, data[0] - position);
		Draw.drawLines(source, data, start, count, x, y - offset, anchor);
		return count * Draw.lineHeight();
	}

	// Waits out the timer, then scrolls one entry per second and wraps to the start
	public final void update(int delta) {
		if (timer > 0) {
			timer -= delta;
			offset = 0;
			accumulator = 0;
			return;
		}
		accumulator += delta;
		if (accumulator >= 1000) {
			position++;
		}
		// Equality only: position rises by at most one per call, so it cannot skip past data[0].
		if (position == data[0]) {
			position = 0;
			offset = 0;
			accumulator = 0;
			timer = 2000;
		}
		accumulator %= 1000;
		// Pixel offset for smooth scrolling, e.g. 500 ms into a second with line height 20 gives
		// 10.
		offset = (accumulator * lineSpacing) / 1000;
	}

	public final boolean hasNext() {
		// True while a full page still lies beyond the current one.
		if (position < data[0] - step) {
			return true;
		}
		return false;
	}

	public final boolean hasPrevious() {
		if (position > 0) {
			return true;
		}
		return false;
	}
}
