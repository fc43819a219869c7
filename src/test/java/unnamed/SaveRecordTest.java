/*
 * Checks that GameScreen's save and load of the base state round-trip through a numbered record,
 * and that loading a missing record writes one from the current base. Setup drives the shared Game
 * harness to the base, calls hideNotify, then waits until state() reads 22 and two more frames
 * pass, so the game loop leaves alone the static fields the tests set and read. Each test writes
 * GameScreen's static tiles, unit slots, gold and counters directly, saves or loads, then compares
 * the fields.
 */
package unnamed;

import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

/** saveGame/loadGame: the base record round trip, with the game loop held by hideNotify. */
public class SaveRecordTest {
    @BeforeClass
    public static void holdTheGameInALevel() throws Exception {
        toBase();
        canvas.hideNotify();
        until("the pause", () -> state() == 22);
        frames(2);
    }

    /**
     * loadGame is not public, so it is reached by reflection; the null target works because it is
     * static, and the Boolean it returns is false when the record was missing.
     */
    static boolean load(int slot) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod("loadGame", int.class);
        m.setAccessible(true);
        return ((Boolean) m.invoke(null, slot)).booleanValue();
    }

    static Unit unit(UnitGroup group, int type, int kills) {
        Unit u = new Unit(group, type);
        u.experience = kills;
        group.addUnit(u);
        return u;
    }

    @Test
    public void baseRoundTripsThroughTheRecord() throws Exception {
        // Resets first, so the saved base holds only the tiles and the one group set below.
        GameScreen.resetTowers();
        GameScreen.resetUnits();
        GameScreen.tiles[1] = Tile.selectionMarker;
        GameScreen.tiles[2] = Tile.hidden;
        GameScreen.tiles[7] = new Tile((byte) 4, 0, (byte) 2, (byte) 1, true);
        GameScreen.tiles[7].health = 300;
        // The group is stored at the current count of list 0 and the count is bumped, so after the
        // reset it is group 0 of 1.
        UnitGroup g = GameScreen.unitSlots[0][GameScreen.unitCounts[0]++] = new UnitGroup((short) 0, (short) 0, (short) 0, (short) 0);
        unit(g, 10, 5);
        unit(g, 12, 6);
        unit(g, 11, 26);
        GameScreen.gold = 123456;
        Tile.primaryCharges = 2;
        Tile.secondaryCharges = 3;
        GameScreen.incomeUpgrades = 4;
        GameScreen.saveGame(2);
        // Everything is wiped after saving so that each value checked below can only come from the
        // load.
        GameScreen.resetTowers();
        GameScreen.resetUnits();
        GameScreen.gold = 0;
        GameScreen.groupCount = 0;
        assertTrue(load(2));
        assertEquals(123456, GameScreen.gold);
        assertSame(Tile.blank, GameScreen.tiles[0]);
        // the cursor's neighbour markers are not kept
        assertSame(Tile.blank, GameScreen.tiles[1]);
        assertSame(Tile.hidden, GameScreen.tiles[2]);
        Tile t = GameScreen.tiles[7];
        assertEquals(4, t.type);
        assertEquals(300, t.health);
        // maxHealth is never set here; the load recomputes it as one and a half times the price of
        // type 4, using integer division.
        assertEquals(GameTables.prices[4] * 3 / 2, t.maxHealth);
        assertEquals(1, GameScreen.unitCounts[0]);
        assertEquals(1, GameScreen.groupCount);
        Unit[] u = GameScreen.unitSlots[0][0].units;
        assertEquals(3, GameScreen.unitSlots[0][0].count);
        assertEquals(12, u[1].type);
        assertEquals(26, u[2].experience);
        // levels replayed from experience: above 5, above 25
        assertEquals(0, u[0].level);
        assertEquals(1, u[1].level);
        assertEquals(2, u[2].level);
        assertEquals(2, Tile.primaryCharges);
        assertEquals(3, Tile.secondaryCharges);
        assertEquals(4, GameScreen.incomeUpgrades);
    }

    @Test
    public void missingRecordIsWrittenFromTheCurrentBase() throws Exception {
        // Record 3 is deleted so the load finds none; the exception when it is already absent is
        // ignored.
        try {
            GameState.getInstance().deleteRecord(3);
        } catch (Exception absent) {
        }
        GameScreen.gold = 777;
        // The failed load still writes record 3 from the current base, so the second load succeeds
        // and brings back gold 777 after it was cleared.
        assertFalse(load(3));
        assertTrue(CampaignTest.saved(3));
        GameScreen.gold = 0;
        assertTrue(load(3));
        assertEquals(777, GameScreen.gold);
    }
}
