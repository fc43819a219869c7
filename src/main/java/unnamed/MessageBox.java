package unnamed;

/**
 * Messages: the popups for a text id or a code, the level script's story popups, message boxes
 * (painted by Overlay) and dialogs, and the flying text of the battle.
 */
final class MessageBox {
    /** A message box is on screen; textId is its text. */
    static boolean visible;
    static int textId;
    private static long hideTime;
    static UnitGroup[] groupBackup;
    static Tile[] tileBackup;

    /** A text id in a popup, or a code >= 10000 followed by its arguments. */
    static void show(short[] msg) {
        // Values from 10000 up are codes; anything else is a text id.
        switch (msg[0]) {
            case 10002:
                // The argument says whether the battle may start: confirm it, or say why not.
                if (msg[1] != 0) {
                    GameScreen.showMessage(300, 0);
                } else {
                    GameScreen.showMessage(301, 5);
                }
                break;
            case 10003:
            case 10004:
                // The first use of a building (card 6) or unit (card 7) shows its description.
                GameScreen.describedMask |= 1 << msg[1];
                GameScreen.showMessage(GameTables.itemTextIds[msg[1]], msg[0] == 10003 ? 6 : 7);
                break;
            case 10005:
                GameScreen.showPopup(GameScreen.buildLabelText(), 5);
                break;
            default:
                GameScreen.showMessage(msg[0], 5);
                break;
        }
    }

    /** Flies the words of a text in from above and below, holds them, and flies them out. */
    static void showFlyingText(int id) {
        String s = Draw.getText(id, GameScreen.emptyLabel).toString();
        Draw.setFont(GameScreen.titleFont);
        // Start offset of each word, plus the text length as an end mark. Word i is off[i]..off[i
        // + 1] and keeps its trailing space.
        short[] off = new short[s.length() + 1];
        int n = 0;
        for (int c = 0; c < s.length(); c++) {
            if (c == 0 || s.charAt(c - 1) == ' ') {
                off[n++] = (short) c;
            }
        }
        off[n] = (short) s.length();
        int[] x = new int[n];
        int[] y = new int[n];
        int h = Draw.lineHeight();
        int line = 0;
        int first = 0;
        int w = 0;
        // Words fill lines of up to 300 pixels; each line is centred once it is complete.
        for (int i = 0; i <= n; i++) {
            int width = i < n ? Draw.textWidth(new Label(s.substring(off[i], off[i + 1]), 1)) : 0;
            // i > first keeps at least one word on a line, so a word wider than 300 gets a line of
            // its own. i == n closes the last line.
            if (i == n || w + width > 300 && i > first) {
                for (int j = first; j < i; j++) {
                    x[j] += (320 - w) / 2;
                    y[j] = line * h;
                }
                line++;
                first = i;
                w = 0;
            }
            if (i < n) {
                x[i] = w;
                w += width;
            }
        }
        int[] startY = new int[n];
        for (int i = 0; i < n; i++) {
            // Centres the block on y 120: two lines of height 20 start at 100.
            y[i] += 120 - line * h / 2;
            // Even words start a screen height above their place, odd ones below.
            startY[i] = i % 2 == 0 ? y[i] - 240 : y[i] + 240;
        }
        GameScreen.flyTextId = id;
        GameScreen.flyWordCount = n;
        GameScreen.flyWordOffsets = off;
        GameScreen.flyToX = x;
        GameScreen.flyToY = y;
        // Start and end x share one array, so words move only vertically.
        GameScreen.flyFromX = x;
        GameScreen.flyFromY = startY;
        GameScreen.flyProgress = 1000;
        GameScreen.flySwapCount = 0;
        GameScreen.textFlying = true;
    }

    static void dismiss() {
        visible = false;
    }

    /** Drops the message box and the flying text. */
    static void reset() {
        visible = false;
        GameScreen.textFlying = false;
    }

    /** Opens the message the script has reached; closes the box when its time is up or it is skipped. */
    static void sync() {
        int i = Flags.pending;
        if (i >= 0) {
            // Each reached record is handled once.
            Flags.pending = -1;
            byte[] s = Flags.script;
            switch (s[i + 2]) {
                case 2:
                    GameScreen.showPopup(Draw.getText(Flags.arg(i, 0), null), -1);
                    break;
                case 40:
                    textId = Flags.arg(i, 0);
                    // The script gives the display time in seconds.
                    hideTime = System.currentTimeMillis() + Flags.arg(i, 1) * 1000L;
                    visible = true;
                    break;
                default:
                    // Record 51: the dialog's pages, each with a portrait (-1: none).
                    int n = 0;
                    // Records are s[i + 1] bytes long; a run of consecutive 51 records makes the
                    // pages. dialogs must have room for all of them.
                    for (; i < s.length && s[i + 2] == 51; i += s[i + 1]) {
                        GameScreen.dialogs[n] = new Playback(-1, null, Draw.getText(Flags.arg(i, 0), null), GameScreen.textFont, 316, 60);
                        GameScreen.dialogPortraits[n++] = Flags.arg(i, 1);
                    }
                    GameScreen.dialogCount = n;
                    GameScreen.dialogIndex = 0;
                    GameScreen.setPhase(7);
                    break;
            }
        }
        if (visible && (Flags.values[76] != 0 || System.currentTimeMillis() > hideTime)) {
            // Cleared so that the skip does not also close the next box.
            Flags.values[76] = 0;
            dismiss();
        }
    }
}
