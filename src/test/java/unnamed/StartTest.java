/*
 * Drives the game from start to the main menu through the Game harness, then checks the first menu
 * entry, a zeroed first record, the drawn menu rows and the sound settings left by answering yes.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class StartTest {
    @Test
    public void startsThroughLoaderLanguageAndSoundToTheMainMenu() throws Exception {
        Game.toMainMenu();
        Menu menu = Game.currentMenu();
        assertEquals(18, menu.ids[0]);
        // After a fresh start record 1 holds eight zero bytes.
        assertArrayEquals(new byte[8], GameState.getInstance().readRecord(1));
        Game.until("at least 12 lit rows for each entry but one", () -> {
            int rows = 0;
            // Counts rows 72 to 239 whose centre pixel differs from the left edge; five entries
            // need 48 such rows.
            for (int y = 72; y < 240; y++) {
                rows += Game.pixel(160, y) != Game.pixel(0, y) ? 1 : 0;
            }
            return rows >= 12 * (menu.count - 1);
        });
    }

    @Test
    public void answeringYesToTheSoundQuestionTurnsSoundOnInBothOptionMenus() throws Exception {
        Game.toMainMenu();
        assertEquals(1, ((Integer) Game.get("volume")).intValue());
        for (String name : new String[] {"optionsMenu", "pauseMenu"}) {
            Menu m = (Menu) Game.get(name);
            // The item with id 34 is read as an unsigned byte and must be 1 in both menus.
            assertEquals(name, 1, m.itemValues[Game.index(m.ids, 34)] & 0xff);
        }
        assertEquals(104, Sound.currentTrack());
    }
}
