package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Display;

/**
 * The game's MIDlet: creates the canvas and the game and runs the frame loop on its own thread.
 */
public final class GameMIDlet extends SDKMIDlet implements Runnable {

	private KeyCanvas canvas;

	// Pause and resume requests from the UI thread, handled by the loop at its next frame
	private volatile boolean pauseRequested;

	private volatile boolean resumeRequested;

	private boolean paused;

	protected final void startApp() {
		// A later call is a resume after pauseApp.
		if (canvas != null) {
			a();
			return;
		}
		a_3 = this;
		a_4 = System.currentTimeMillis();
		Draw.midlet = this;
		canvas = new KeyCanvas();
		canvas.surface = new GameScreen();
		canvas.running = true;
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(this).start();
	}

	protected final void pauseApp() {
		b();
	}

	protected final void destroyApp(boolean unconditional) {
		// The loop sees this at its next check and run() returns.
		canvas.running = false;
	}

	public final void a() {
		resumeRequested = true;
	}

	public final void b() {
		pauseRequested = true;
	}

	public final void run() {
		KeyCanvas canvas = this.canvas;
		GameScreen surface = canvas.surface;

		while (canvas.running) {
			long start = System.currentTimeMillis();

			// The game's interrupt handler runs once per pause and its resume handler only after one.
			if (pauseRequested) {
				pauseRequested = false;
				if (!paused) {
					GameScreen.pauseGame();
				}
				paused = true;
			}
			if (resumeRequested) {
				resumeRequested = false;
				if (paused) {
					surface.resumeGame();
				}
				paused = false;
			}
			if (!paused) {
				// A press goes to handleInput (held keys, double taps), a release to handleKeys.
				while (canvas.hasEvents()) {
					// Type and time are read before skipEvent moves queueHead on.
					int type = canvas.eventTypes[canvas.queueHead];
					long time = canvas.eventTimes[canvas.queueHead];
					int action = canvas.nextKeyAction();
					canvas.skipEvent();
					// An event that maps to no action is dropped.
					if (action == 0) {
						continue;
					}
					if (type == 1) {
						surface.handleInput(action, time);
					} else {
						surface.handleKeys(action);
					}
				}
				// The time in ms since startApp stored the clock.
				surface.update(System.currentTimeMillis() - a_4);
				surface.paint(canvas.graphics);
				canvas.flushGraphics();
			}
			// About 20 frames a second
			try {
				// Sleeps what is left of a 50 ms frame, at least 1 ms, so the thread yields even
				// after a long frame.
				Thread.sleep(Math.max(1L, 50L - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {
			}
		}
	}
}
