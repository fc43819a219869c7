/*
 * Plays one campaign through the menus with the tests run in name order on one running game: a new
 * game from chapter 1, a level won, Continue from the main menu, then the last level to the
 * ending. toBattle and winLevel cut the play short. The first sets the objective's flag by hand;
 * the second deals 9999 damage to every enemy unit on each poll until the statistics show. saved
 * and hasHq read the save record and the tile grid.
 */
package unnamed;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

/** One campaign: a new game, a won level, Continue, and the last level to the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
    static boolean saved(int slot) {
        // Test a checks slot 2, and CustomModeTest checks slot 3.
        return !GameState.getInstance().isRecordEmpty(slot);
    }

    static boolean hasHq() {
        for (int i = 0; i < 25; i++) {
            // Type 0 is the HQ, as BaseTest's placement shows.
            if (GameScreen.tiles[i].type == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the level's story popup, places the HQ if the base lacks one, meets chapter 1's
     * objective (a type-2 building) by its flag, and starts the battle.
     */
    static void toBattle() throws Exception {
        // levelPhase 2 is the battle, so the wait does not end while a battle still runs.
        until("the level's start", () -> state() == 21 && GameScreen.levelPhase != 2);
        Flags.values[17] = 1;
        closePopups();
        // baseMode 3 is the HQ placement; a level that resumes a saved base with its HQ skips it.
        if (GameScreen.baseMode == 3) {
            BattleTest.placeHq();
        }
        BattleTest.startBattle();
    }

    /** The enemies die through their own damage; the rest is the game's. */
    static void winLevel() throws Exception {
        // Each poll kills every enemy unit present, so later waves die as they arrive until state
        // 30 shows.
        until("the statistics", () -> {
            for (int i = 0; i < GameScreen.unitCounts[1]; i++) {
                UnitGroup g = GameScreen.unitSlots[1][i];
                for (int j = 0; g != null && j < g.count; j++) {
                    Unit u = g.units[j];
                    if (u != null) {
                        u.takeDamage(9999);
                    }
                }
            }
            return state() == 30;
        });
    }

    @Test
    public void a_newCampaignGoesThroughChapterCardAndBriefingToTheLevel() throws Exception {
        toMainMenu();
        choose(18);
        until("the chapter select", () -> state() == 7);
        // Item 152 is chapter 2: after 5 frames the chapter select (state 7) must still be shown.
        choose(152);
        frames(5);
        assertEquals("chapter 2 is locked", 7, state());
        choose(151);
        until("the chapter card", () -> state() == 27);
        press(FIRE);
        until("the briefing", () -> state() == 25);
        press(FIRE);
        // the loader's bar (frame 10: x 31, y 200, 158 wide, drawn at x 50) fills to x 238
        until("the loader's bar past x 200", () -> state() == 9
                && ((Integer) get("stateStep")).intValue() >= 12 && pixel(200, 204) != 0 && state() == 9);
        until("the level", () -> state() == 21);
        assertSame(((byte[][]) get("levelScripts"))[0], Flags.script);
        assertTrue(saved(2));
        until("the level's story popup", () -> GameScreen.levelPhase == 3);
    }

    @Test
    public void b_wonLevelShowsStatisticsAndGoesOnWithTheSavedBase() throws Exception {
        toBattle();
        // The enemy count read when the first enemies appear must match enemiesDestroyed after the
        // win.
        until("the enemies", () -> Flags.values[9] > 0);
        int enemies = Flags.values[9];
        winLevel();
        assertEquals(enemies, GameScreen.enemiesDestroyed);
        assertEquals(1, GameScreen.currentLevel);
        assertEquals(263, get("rankTextId"));
        assertEquals(4500, GameScreen.gold);
        press(FIRE);
        until("the next briefing", () -> state() == 25);
        press(FIRE);
        until("the next level", () -> state() == 21);
        // The win saved level 1, the gold carried over, and the saved base still has its HQ.
        assertEquals(1, GameScreen.savedLevel);
        assertEquals(4500, GameScreen.gold);
        assertTrue(hasHq());
    }

    @Test
    public void c_continueAfterAWonLevelResumesTheNextLevelAndTheSavedBase() throws Exception {
        toBattle();
        winLevel();
        int gold = GameScreen.gold;
        press(RSK);
        until("the main menu", () -> state() == 6 && currentMenu() != null);
        // Index 1 of record 1 holds the next level; a clear bit 8 in the menu flags means Continue
        // is listed.
        assertEquals("the next level saved by the win", 2, GameState.getInstance().readRecord(1)[1]);
        assertEquals("Continue shown", 0, currentMenu().flags[1] & 8);
        // Reset so that the 2 asserted below can only come from the save.
        GameScreen.currentLevel = 0;
        choose(36);
        until("the briefing", () -> state() == 25);
        press(FIRE);
        until("the level", () -> state() == 21);
        assertEquals(2, GameScreen.currentLevel);
        assertEquals(gold, GameScreen.gold);
        assertTrue(hasHq());
    }

    @Test
    public void d_lastLevelWonShowsTheEndingAndOpensAllChapters() throws Exception {
        quitLevel();
        // Forces the save to level 11 so that Continue (36) loads the last level.
        GameScreen.savedLevel = 11;
        choose(36);
        until("the briefing", () -> state() == 25);
        press(FIRE);
        toBattle();
        winLevel();
        press(FIRE);
        until("the ending", () -> state() == 31);
        // The ending sets index 7 of record 1 to 1.
        assertEquals(1, GameState.getInstance().readRecord(1)[7]);
        assertEquals("the last level stays saved", 11, GameState.getInstance().readRecord(1)[1]);
        press(LSK);
        until("the main menu", () -> state() == 6);
        choose(18);
        choose(151);
        // A new campaign over a save asks state 33's question; item 5 agrees, and savedLevel goes
        // back to 0.
        until("the overwrite question", () -> state() == 33);
        choose(5);
        until("the chapter card", () -> state() == 27);
        assertEquals(0, GameScreen.savedLevel);
        press(FIRE);
        until("the briefing", () -> state() == 25);
        press(RSK);
        until("the main menu", () -> state() == 6);
        choose(18);
        // After the ending, chapter 3 (153) opens its card at once, starting at level 8.
        choose(153);
        until("chapter 3 open", () -> state() == 27);
        assertEquals(8, GameScreen.currentLevel);
    }
}
