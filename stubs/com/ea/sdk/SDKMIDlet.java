package com.ea.sdk;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Stand-in for the maker's SDK class, which is not part of this source: only the members the game
 * calls, written from those callers (KeyCanvas, GameScreen).
 */
public abstract class SDKMIDlet extends MIDlet {

	// The running MIDlet
	public static SDKMIDlet a_3;

	// Reference time in ms that key events are stamped against
	public long a_4;

	// Resume hook, called from KeyCanvas.showNotify
	public abstract void a();

	// Pause hook, called from KeyCanvas.hideNotify
	public abstract void b();

	// Quits the application
	public static void c() {
		try {
			a_3.destroyApp(true);
		} catch (MIDletStateChangeException e) {
		}
		a_3.notifyDestroyed();
	}

	// Application property from the JAD or manifest
	public static String a(String key) {
		return a_3.getAppProperty(key);
	}
}
