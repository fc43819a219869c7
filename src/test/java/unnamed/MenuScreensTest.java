/*
 * Drives the menu screens of a running game by key presses. After each press it waits for the
 * state number and menu, or text page, that should follow, and it reads screen pixels to check
 * that text is drawn. It also checks settings record 1 byte by byte, both written and read back,
 * and shows how erasing progress affects records 2 and 3 and the main menu's Continue entry.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The menus: language, main menu, options, help, About, erase; the settings record. Each test ends in the main menu. */
public class MenuScreensTest {
    /**
     * Polls until the game is in the given state and has a menu, and returns that menu.
     */
    private static Menu menuIn(int state) throws Exception {
        Game.until("a menu in state " + state, () -> Game.state() == state && Game.currentMenu() != null);
        return Game.currentMenu();
    }

    private static void key(int key, int state) throws Exception {
        Game.press(key);
        menuIn(state);
    }

    /**
     * Waits for the text page in the given state, then lets two more frames pass before returning
     * it.
     */
    private static Playback page(int state) throws Exception {
        Game.until("a text page in state " + state, () -> Game.state() == state && Game.get("textView") != null);
        Game.frames(2);
        return (Playback) Game.get("textView");
    }

    private static byte[] record(int n) {
        return GameState.getInstance().readRecord(n);
    }

    /**
     * Takes column 0 of the same row as the background colour.
     */
    private static boolean lit(int x, int y) throws Exception {
        return Game.pixel(x, y) != Game.pixel(0, y);
    }

    private static int litRows(int x) throws Exception {
        int rows = 0;
        for (int y = 0; y < 240; y++) {
            rows += lit(x, y) ? 1 : 0;
        }
        return rows;
    }

    @Test
    public void languageScreenFromTheOptionsListsTheLanguagesAndReturnsThere() throws Exception {
        Game.toMainMenu();
        // Entry 40 opens the options menu, state 19. Entry 4 there opens the language list, state
        // 3, with one entry per language counted by the first byte of data resource 88.
        Game.choose(40);
        menuIn(19);
        Game.choose(4);
        assertEquals(ImageLoader.loadData(88)[0], menuIn(3).count);
        key(Game.RSK, 19);
        Game.choose(4);
        menuIn(3);
        key(Game.FIRE, 19);
        key(Game.RSK, 6);
    }

    @Test
    public void mainMenuWrapsSkipsTheHiddenContinueAndOpensTheChosenEntry() throws Exception {
        Game.toMainMenu();
        while (menuIn(6).cursor != 0) {
            key(Game.UP, 6);
        }
        // From the first entry, UP wraps to the last entry, id 50.
        key(Game.UP, 6);
        assertEquals(50, Game.currentMenu().ids[Game.currentMenu().cursor]);
        key('8', 6);
        key(Game.DOWN, 6);
        assertEquals(159, Game.currentMenu().ids[Game.currentMenu().cursor]);
        key('2', 6);
        // LSK opens the entry under the cursor, which leads to state 7; RSK returns to the main
        // menu.
        key(Game.LSK, 7);
        key(Game.RSK, 6);
    }

    @Test
    public void soundAndVibrationToggleAreSavedAndReadBack() throws Exception {
        Game.toMainMenu();
        int sound = ((Integer) Game.get("volume")).intValue();
        boolean vibration = GameScreen.vibrationEnabled;
        Game.choose(40);
        menuIn(19);
        // Entry 34 switches the volume between 0 and 1. DOWN and then LEFT switch vibration.
        Game.choose(34);
        menuIn(19);
        assertEquals(1 - sound, ((Integer) Game.get("volume")).intValue());
        key(Game.DOWN, 19);
        key(Game.LEFT, 19);
        assertEquals(!vibration, GameScreen.vibrationEnabled);
        key(Game.RSK, 6);
        assertEquals(1 - sound, record(1)[0]);
        // Byte 4 holds the inverse of vibrationEnabled: 1 means vibration is off.
        assertEquals(vibration ? 1 : 0, record(1)[4]);
        Game.set("volume", Integer.valueOf(sound));
        GameScreen.vibrationEnabled = vibration;
        assertEquals(Boolean.TRUE, Game.call("loadSettings"));
        assertEquals(1 - sound, ((Integer) Game.get("volume")).intValue());
        assertEquals(!vibration, GameScreen.vibrationEnabled);
    }

    @Test
    public void settingsRecordRoundTripsEveryFieldAndIsCreatedWhenMissing() throws Exception {
        Game.toMainMenu();
        Object[][] fields = {{"volume", 1, 0}, {"savedLevel", 7, 0}, {"customLevel", 3, 0},
                {"vibrationEnabled", false, true}, {"customMap", (byte) 2, (byte) 0},
                {"customFunds", (byte) 1, (byte) 0}, {"gameCompleted", true, false}};
        for (Object[] f : fields) {
            Game.set((String) f[0], f[1]);
        }
        Game.call("saveSettings");
        // The eight bytes are volume, saved level, custom level, language, vibration-off, custom
        // map, custom funds and completed.
        assertArrayEquals(new byte[] {1, 7, 3, (byte) Draw.getLanguage(), 1, 2, 1, 1}, record(1));
        for (Object[] f : fields) {
            Game.set((String) f[0], f[2]);
        }
        // Loading replaces -1 with the language read from the record.
        Game.set("savedLanguage", -1);
        assertEquals(Boolean.TRUE, Game.call("loadSettings"));
        for (Object[] f : fields) {
            assertEquals((String) f[0], f[1], Game.get((String) f[0]));
        }
        assertEquals(Draw.getLanguage(), Game.get("savedLanguage"));
        for (Object[] f : fields) {
            Game.set((String) f[0], f[2]);
        }
        GameState.getInstance().deleteRecord(1);
        // With record 1 deleted, loading reports false and writes eight zero bytes in its place.
        // The closing save writes the default values back to the record.
        assertEquals(Boolean.FALSE, Game.call("loadSettings"));
        assertArrayEquals(new byte[8], record(1));
        assertEquals(0, Game.get("savedLevel"));
        Game.call("saveSettings");
    }

    @Test
    public void helpTopicOpensItsPageDrawnLineByLineAndBackLeadsToTheMenu() throws Exception {
        Game.toMainMenu();
        Game.choose(21);
        menuIn(10);
        Game.choose(24);
        Playback p = page(11);
        assertEquals(24, p.titleId);
        assertEquals(Draw.getText(30, null).text, p.source.text);
        // The count of rows that differ from the background in column 7 should equal the number of
        // lines times the line spacing.
        Game.until("the page's " + p.data[0] + " lines drawn", () -> litRows(7) == p.data[0] * p.lineSpacing);
        key(Game.RSK, 10);
        key(Game.RSK, 6);
    }

    @Test
    public void aboutShowsTheVersionFromTheJad() throws Exception {
        Game.toMainMenu();
        Game.choose(38);
        Playback p = page(17);
        assertTrue(p.source.text, p.source.text.endsWith(" 1.0.0"));
        Game.until("a row crossing each glyph of the version line once", () -> {
            for (int y = 0; y < 240; y++) {
                int runs = 0;
                // Counts how many times the row changes from background to non-background, which
                // is one per glyph the row crosses.
                for (int x = 1, was = 0, bg = Game.pixel(0, y); x < 320; x++) {
                    int is = Game.pixel(x, y) != bg ? 1 : 0;
                    runs += is > was ? 1 : 0;
                    was = is;
                }
                if (runs == p.source.text.length()) {
                    return true;
                }
            }
            return false;
        });
        key(Game.RSK, 6);
    }

    @Test
    public void erasingProgressDeletesBothSavesAndHidesContinue() throws Exception {
        Game.toMainMenu();
        GameState.getInstance().writeRecord(2, new byte[] {1});
        GameState.getInstance().writeRecord(3, new byte[] {1});
        Game.set("savedLevel", 4);
        // Rebuilds the menus from the saved level. Bit 8 of entry 1's flags is clear, so Continue
        // is shown.
        Game.call("buildMenus");
        Menu main = (Menu) Game.get("titleMenu");
        assertEquals(0, main.flags[1] & 8);
        Game.choose(40);
        menuIn(19);
        Game.choose(39);
        menuIn(32);
        // Choice 6 declines the erase and leaves record 2 in place. Choice 5 deletes records 2 and
        // 3, zeroes the saved level in record 1 and hides Continue.
        Game.choose(6);
        menuIn(19);
        assertArrayEquals(new byte[] {1}, record(2));
        Game.choose(39);
        menuIn(32);
        Game.choose(5);
        menuIn(19);
        assertNull(record(2));
        assertNull(record(3));
        assertEquals(0, record(1)[1]);
        assertNotEquals(0, main.flags[1] & 8);
        key(Game.RSK, 6);
    }
}
