/*
 * Runs each of GameScreen.handleKeys' four digit sequences in the place where it applies: the main
 * menu, the base twice, and then a battle.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The four digit sequences of GameScreen.handleKeys, each where it applies. */
public class KeySequenceTest {
    @Test
    public void eachSequenceDoesItsJobWhereItApplies() throws Exception {
        Game.toMainMenu();
        GameScreen.disabledMask = 6;
        // At the main menu, 1-3-1-7 clears every disabled bit.
        Game.keys('1', '3', '1', '7');
        assertEquals(0, GameScreen.disabledMask);

        Game.toBase();
        int gold = GameScreen.gold;
        // In the base, 9-3-9-1 adds 10000 gold.
        Game.keys('9', '3', '9', '1');
        assertEquals(gold + 10000, GameScreen.gold);
        // 7-1-7-9 brings up a popup, which is confirmed as type 5.
        Game.keys('7', '1', '7', '9');
        BaseTest.yes(5);

        BaseTest.go(1, 1);
        Game.press(Game.FIRE);
        BaseTest.yes(8);
        Game.until("the map cursor", () -> GameScreen.baseMode == 0);
        BaseTest.build(1, 2, 1);
        BaseTest.build(2, 2, 2);
        Game.press(Game.LSK);
        BaseTest.yes(0);
        Game.until("the battle", () -> GameScreen.levelPhase == 2);
        // In battle, 3-1-3-9 rewrites save record 2 as 38 bytes: the 25 tile bytes from offset 8
        // are all blank, and byte 33 is 0.
        Game.keys('3', '1', '3', '9');
        byte[] base = GameState.getInstance().readRecord(2);
        assertEquals(38, base.length);
        for (int i = 0; i < 25; i++) {
            assertEquals(Tile.blank.type, base[8 + i]);
        }
        assertEquals(0, base[33]);
    }
}
