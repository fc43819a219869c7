/*
 * Two tests run in name order on one running game, and CampaignTest's toBattle and winLevel do the
 * play; the second test starts from the level the first one entered.
 */
package unnamed;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

/** The custom mode: setup, a level of resource 103 won, then Continue after a won level and New of its menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CustomModeTest {
    @Test
    public void a_setUpLevelIsPlayedFromResource103AndWon() throws Exception {
        toMainMenu();
        choose(159);
        until("the setup", () -> state() == 28 && currentMenu() != null);
        press(RIGHT);
        for (int i = 0; i < 4; i++) {
            // Each of the four picks changes customMap, and that map's name, text 115 + map, must
            // not be empty.
            choose(48);
            byte map = ((Byte) get("customMap")).byteValue();
            assertNotEquals("the name of map " + map, "", Draw.getText(115 + map, null).text);
        }
        choose(46);
        until("the level", () -> state() == 21);
        assertTrue(GameScreen.customMode);
        assertEquals(2, Flags.values[56]);
        CampaignTest.toBattle();
        // customFunds 1: start gold 25 * 100
        assertEquals(2500, GameScreen.gold);
        until("the first wave", () -> Flags.values[9] > 0);
        // The first wave sends 3 units, the first of them of type 20.
        assertEquals(3, Flags.values[9]);
        assertEquals(20, GameScreen.unitSlots[1][0].units[0].type);
        CampaignTest.winLevel();
        // The win sets flag 57 to 2, moves to level 1 and writes save slot 3.
        assertEquals(2, Flags.values[57]);
        assertEquals(1, GameScreen.currentLevel);
        assertTrue(CampaignTest.saved(3));
        press(FIRE);
        // The next level passes through the loader (state 9) before state 21.
        until("the next level", () -> state() == 9);
        until("the next level", () -> state() == 21);
        assertEquals(1, GameScreen.customLevel);
    }

    @Test
    public void b_menuContinuesTheSavedLevelOrStartsNew() throws Exception {
        CampaignTest.toBattle();
        CampaignTest.winLevel();
        int savedGold = GameScreen.gold;
        press(RSK);
        until("the main menu", () -> state() == 6);
        // The custom mode keeps its next level at index 2 of record 1, and the campaign at index
        // 1.
        assertEquals("the next level saved by the win", 2, GameState.getInstance().readRecord(1)[2]);
        choose(159);
        until("new or continue", () -> state() == 29);
        // Reset so that the 2 asserted below can only come from the save.
        GameScreen.currentLevel = 0;
        choose(36);
        until("the level", () -> state() == 21);
        assertEquals(2, GameScreen.currentLevel);
        // customFunds 1: each level of the mode adds 25 * 100 to the saved gold
        until("the saved gold plus the start gold", () -> GameScreen.gold == savedGold + 2500);
        assertTrue(CampaignTest.hasHq());
        quitLevel();
        choose(159);
        until("new or continue", () -> state() == 29);
        // New (37) goes back to the setup, resets the level to 0 and empties slot 3.
        choose(37);
        until("the setup", () -> state() == 28);
        assertEquals(0, GameScreen.currentLevel);
        assertFalse(CampaignTest.saved(3));
    }
}
