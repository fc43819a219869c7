package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

/**
 * Losing, pausing, restarting and quitting a level, and a won level's statistics; each test starts
 * and ends at the main menu.
 */
public class LevelEndTest {
    static void startLevel() throws Exception {
        toBase();
        CampaignTest.toBattle();
    }

    /** The HQ is shot down; the game itself sees it gone and the script loses the level. */
    static void loseLevel() throws Exception {
        for (int i = 0; i < 25; i++) {
            // Type 0 is the HQ, and damage equal to its health takes it to zero.
            if (GameScreen.tiles[i].type == 0) {
                GameScreen.tiles[i].takeDamage(GameScreen.tiles[i].health);
            }
        }
        // Phase 4 with popup type 4 is the retry question.
        until("the retry popup", () -> GameScreen.levelPhase == 4 && ((Integer) get("popupType")).intValue() == 4);
    }

    @Test
    public void lostLevelIsRetriedOrQuit() throws Exception {
        startLevel();
        loseLevel();
        // LSK retries through the loader (state 9), and RSK below quits to the main menu (state
        // 6).
        press(LSK);
        until("the loader", () -> state() == 9);
        CampaignTest.toBattle();
        loseLevel();
        press(RSK);
        until("the main menu", () -> state() == 6);
    }

    @Test
    public void levelIsPausedResumedRestartedAndQuit() throws Exception {
        startLevel();
        press(RSK);
        until("the pause menu", () -> state() == 22);
        // The battle clock must not run while the pause menu (state 22) is shown.
        long time = ((Long) get("elapsedMillis")).longValue();
        frames(5);
        assertEquals("the battle clock stands", time, ((Long) get("elapsedMillis")).longValue());
        choose(19);
        until("the level", () -> state() == 21);
        // hideNotify pauses a running level.
        canvas.hideNotify();
        until("the pause menu on hideNotify", () -> state() == 22);
        // showNotify does not resume: after 15 frames the pause menu is still up.
        canvas.showNotify();
        frames(15);
        assertEquals(22, state());
        choose(20);
        until("the restart question", () -> state() == 23);
        choose(5);
        until("the loader", () -> state() == 9);
        until("the restarted level", () -> state() == 21 && GameScreen.levelPhase == 3);
        // A restart clears flag 10 again.
        assertEquals(0, Flags.values[10]);
        press(LSK);
        until("the base", () -> GameScreen.levelPhase == 1);
        quitLevel();
    }

    /** A building bought, a unit's shots at an enemy, the level won: hits, money earned and spent. */
    @Test
    public void wonLevelCountsHitsAndTheMoneyEarnedAndSpent() throws Exception {
        toBase();
        BaseTest.go(1, 1);
        BattleTest.placeHq();
        BaseTest.build(1, 2, 1);
        CampaignTest.toBattle();
        until("the enemies", () -> Flags.values[9] > 0);
        UnitGroup group = GameScreen.unitSlots[0][0];
        Unit tank = new Unit(group, 15);
        group.addUnit(tank);
        Unit enemy = (Unit) BattleTest.units(1).elementAt(0);
        // The tank is moved back beside the enemy every frame, so the target stays in range while
        // it moves.
        until("a hit", () -> {
            tank.posX = enemy.posX + 30;
            tank.posY = enemy.posY;
            return GameScreen.hitCount > 0;
        });
        CampaignTest.winLevel();
        assertTrue(GameScreen.hitCount > 0);
        assertEquals("spent: the power plant", GameTables.prices[1], GameScreen.goldSpent);
        // the first level starts with no gold: what is left is what was earned less what was spent
        assertEquals(GameScreen.gold, GameScreen.goldEarned - GameScreen.goldSpent);
        press(RSK);
        until("the main menu", () -> state() == 6);
    }
}
