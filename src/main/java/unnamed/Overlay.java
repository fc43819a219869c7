package unnamed;

import javax.microedition.lcdui.Graphics;

/** Paints MessageBox's message box over the lower edge of the battle view. */
final class Overlay {
    private static Playback text;
    /**
     * -1 matches no text id, so the first paint lays the text out.
     */
    private static int textId = -1;

    static void reset() {
        text = null;
        textId = -1;
    }

    static void paint(Graphics g) {
        if (!MessageBox.visible) {
            return;
        }
        // The text is laid out once per message.
        if (textId != MessageBox.textId) {
            textId = MessageBox.textId;
            text = new Playback(-1, null, Draw.getText(textId, null), GameScreen.textFont, 300, 36);
        }
        Draw.setClip(g, 0, 0, 320, 240);
        g.setColor(0);
        // A black band 40 high from y 176, with the text 2 pixels below its top.
        g.fillRect(0, 176, 320, 40);
        text.draw(160, 178, Graphics.HCENTER);
    }
}
