package unnamed;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static unnamed.BaseTest.build;
import static unnamed.BaseTest.command;
import static unnamed.BaseTest.go;
import static unnamed.BaseTest.tile;
import static unnamed.BaseTest.yes;

/** The base's rules, in order on one base: prices and power. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PricesAndPowerTest {
    /** The popup of type 5 shows this text; RSK closes it. */
    static void message(int textId) throws Exception {
        Game.until("message " + textId, () -> GameScreen.levelPhase == 4);
        assertEquals(5, Game.get("popupType"));
        assertEquals(Draw.getText(textId, null).text, GameScreen.textView.source.text);
        Game.press(Game.RSK);
        Game.until("the popup closed", () -> GameScreen.levelPhase == 1);
    }

    /** The command did nothing: no popup, the menu still open; then back to the map. */
    static void refused() throws Exception {
        Game.frames(3);
        assertEquals(1, GameScreen.levelPhase);
        assertEquals(1, GameScreen.baseMode);
        back();
    }

    /** Back from the command menu to the map cursor. */
    static void back() throws Exception {
        Game.press(Game.RSK);
        Game.until("the map cursor", () -> GameScreen.baseMode == 0);
    }

    @Test
    public void a_pricesLockedItemsAndRefunds() throws Exception {
        Game.toBase();
        go(2, 2);
        Game.press(Game.FIRE);
        yes(8);
        Game.until("the map cursor", () -> GameScreen.baseMode == 0);

        // A barracks needs a power plant first; an undamaged HQ offers no repair.
        go(2, 1);
        command(2);
        refused();
        go(2, 2);
        command(20);
        refused();
        assertSame(Tile.hidden, tile(2, 1));
        // Refused commands cost nothing from the starting 3000.
        assertEquals(3000, GameScreen.gold);

        // 100 gold is below the power plant's price: message 148, and the tile stays hidden.
        GameScreen.gold = 100;
        go(2, 3);
        command(1);
        message(148);
        back();
        assertSame(Tile.hidden, tile(2, 3));
        assertEquals(100, GameScreen.gold);

        // A power plant (300) at a third of its health sells for 100.
        GameScreen.gold = 10000;
        build(2, 3, 1);
        tile(2, 3).health = tile(2, 3).maxHealth / 3;
        command(19);
        yes(3);
        assertEquals(10000 - 300 + 100, GameScreen.gold);
    }

    @Test
    public void b_demandAbovePowerSupplyStopsAllButSellAndRepair() throws Exception {
        build(2, 3, 1);
        build(2, 1, 2);
        build(1, 1, 4);
        build(1, 2, 4);
        build(1, 3, 4);
        build(3, 1, 4);
        // One power plant and four type-4 buildings use exactly the supply, so the barracks still
        // works (state 0).
        assertEquals(Tile.powerSupply, Tile.powerDemand);
        assertEquals(0, tile(2, 1).state);
        build(3, 2, 4);
        // One more type-4 building asks 10 over the supply.
        assertEquals(Tile.powerSupply + 10, Tile.powerDemand);
        for (int i = 0; i < 25; i++) {
            // Every built tile stops (state 2); empty tiles, with a negative type, stay at 0.
            assertEquals(GameScreen.tiles[i].type < 0 ? 0 : 2, GameScreen.tiles[i].state);
        }

        go(2, 1);
        // Command 10 is refused with message 149, and no unit is made.
        command(10);
        message(149);
        back();
        assertEquals(0, GameScreen.unitSlots[0][0].count);

        // Starting the battle is refused too, with message 301; flag 10 stays 0.
        Game.press(Game.LSK);
        message(301);
        assertEquals(0, Flags.values[10]);

        go(3, 2);
        // Selling one building brings demand back within supply, so the barracks works again.
        command(19);
        yes(3);
        assertEquals(0, tile(2, 1).state);
    }
}
