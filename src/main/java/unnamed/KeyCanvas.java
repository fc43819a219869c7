/*
 * KeyCanvas is a fixed 320x240 full-screen canvas that records key presses and releases, each
 * stamped with its time since SDKMIDlet.a_3.a_4, in a 16-slot ring buffer. Game code polls
 * hasEvents, reads the oldest event through nextKeyAction and the public arrays, then calls
 * skipEvent to consume it. Losing visibility pauses Sound and calls a_3.b, and regaining it calls
 * a_3.a.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class KeyCanvas extends GameCanvas {

	public GameScreen surface;

	public Graphics graphics;

	public boolean running = false;

	// Ring buffer of key events: type, key code and time since the MIDlet's reference time
	public int[] eventTypes = new int[16];

	private int[] keyCodes = new int[16];

	public long[] eventTimes = new long[16];

	public int queueTail = 0;

	public int queueHead = 0;

	public KeyCanvas() {
		super(false);
		System.currentTimeMillis();
		setFullScreenMode(true);
		graphics = getGraphics();
	}

	protected final void hideNotify() {
		Sound.pause();
		SDKMIDlet.a_3.b();
	}

	protected final void showNotify() {
		SDKMIDlet.a_3.a();
	}

	/**
	 * The reported size is fixed, whatever the real display size.
	 */
	public final int getWidth() {
		return 320;
	}

	public final int getHeight() {
		return 240;
	}

	protected final void keyPressed(int keyCode) {
		queueKeyEvent(1, keyCode, System.currentTimeMillis() - SDKMIDlet.a_3.a_4);
	}

	protected final void keyReleased(int keyCode) {
		queueKeyEvent(2, keyCode, System.currentTimeMillis() - SDKMIDlet.a_3.a_4);
	}

	// When the buffer is full the oldest event is dropped
	private void queueKeyEvent(int eventType, int keyCode, long timestamp) {
		// The slot is taken before the tail moves. Since head equal to tail means empty, at most
		// 15 events are held, and a 16th pushes the head past the oldest one.
		int slot = queueTail++;

		if (queueTail == 16) {
			queueTail = 0;
		}
		if (queueTail == queueHead) {
			queueHead++;
			if (queueHead == 16) {
				queueHead = 0;
			}
		}
		eventTypes[slot] = eventType;
		keyCodes[slot] = keyCode;
		eventTimes[slot] = timestamp;
	}

	// Maps the key code of the oldest queued event to an action bit
	public final int nextKeyAction() {
		int keyCode;

		if (queueHead == queueTail) {
			return 0;
		}
		// Event types 3 and 4 return their stored code as it is, with no mapping to a bit.
		if (eventTypes[queueHead] == 3 || eventTypes[queueHead] == 4) {
			return keyCodes[queueHead];
		}
		if ((keyCode = keyCodes[queueHead]) == -1 || keyCode == 1) {
			return 1;
		}
		if (keyCode == -2 || keyCode == 2) {
			return 2;
		}
		if (keyCode == -3 || keyCode == 3) {
			return 4;
		}
		if (keyCode == -4 || keyCode == 4) {
			return 8;
		}
		if (keyCode == -5 || keyCode == 5) {
			return 16;
		}
		if (keyCode == -6 || keyCode == 6) {
			return 32;
		}
		if (keyCode == -7 || keyCode == 7) {
			return 64;
		}
		// Digits map to bits 7 to 16, for example KEY_NUM3 gives 128 << 3 = 1024.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 128 << (keyCode - KEY_NUM0);
		}
		if (keyCode == KEY_STAR) {
			return 131072;
		}
		if (keyCode == KEY_POUND) {
			return 262144;
		}
		return 0;
	}

	/**
	 * The head moves with no emptiness check, so this belongs after hasEvents returns true.
	 */
	public final void skipEvent() {
		queueHead++;
		if (queueHead == 16) {
			queueHead = 0;
		}
	}

	public final boolean hasEvents() {
		if (queueTail != queueHead) {
			return true;
		}
		return false;
	}
}
