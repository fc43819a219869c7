package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's "more games" screen: banners from the resources, drawn over the game's menu background.
 */
public final class GameInputListener extends ProductAdScreen {

	private final GameScreen screen;

	public GameInputListener(GameScreen screen) {
		this.screen = screen;
	}

	// The banner of a product id or of "LOG"; null when there is none, which paint allows for
	public final Image loadImage(String imageName) {
		try {
			return Image.createImage("/res/" + imageName);
		} catch (IOException e) {
			return null;
		}
	}

	protected final void clearBackground(Graphics g) {
		// The screen is taken as 320 x 240: the clip covers all of it and the background is
		// centred at 160, 120.
		g.setClip(0, 0, 320, 240);
		Image background = GameScreen.getBackImage(screen);
		if (background != null) {
			g.drawImage(background, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			// Without a back image the game's own screen serves as background.
			GameScreen.paintScreen(g);
		}
	}
}
