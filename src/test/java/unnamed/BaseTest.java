/*
 * Drives level 1's base phase by the keys a player would press, and JUnit runs the tests in name
 * order so that each test starts from the state the one before left. The helpers stack up: go
 * moves the grid cursor, command opens the cell's menu and picks an item by id, and yes answers a
 * popup of a given type. build and recruit chain these with the first-time card popup, which
 * describedMask says is still due. Checks read GameScreen's statics and the tile grid directly.
 */
package unnamed;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

/**
 * Level 1's base, in order: the HQ, build, recruit, sell, repair, upgrade, then
 * the battle, in which a turret defends the base.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BaseTest {
    /**
     * The 25 tiles are stored row by row, so row 2, column 3 is index 13.
     */
    static Tile tile(int row, int col) {
        return GameScreen.tiles[row * 5 + col];
    }

    /** Moves the 5x5 grid cursor with the direction keys. */
    static void go(int row, int col) throws Exception {
        // Each loop is capped at 5 presses, the grid's size, so a cursor that stops moving ends in
        // the assertion below instead of hanging.
        for (int i = 0; i < 5 && GameScreen.cursorRow != row; i++) {
            Game.press(GameScreen.cursorRow < row ? Game.DOWN : Game.UP);
        }
        for (int i = 0; i < 5 && GameScreen.cursorCol != col; i++) {
            Game.press(GameScreen.cursorCol < col ? Game.RIGHT : Game.LEFT);
        }
        assertEquals(row * 5 + col, GameScreen.cursorRow * 5 + GameScreen.cursorCol);
    }

    /** Opens the menu of the cell under the cursor and runs one of its commands. */
    static void command(int item) throws Exception {
        Game.press(Game.FIRE);
        // The menu is read only once baseMode turns 1, and one more frame passes before menuItems
        // is looked at.
        Game.until("the command menu", () -> GameScreen.baseMode == 1);
        Game.frames(1);
        // At most 8 DOWN presses; if the item never comes up, the assertion after the loop fails
        // and shows the id that is under the cursor.
        for (int i = 0; i < 8 && GameScreen.menuItems[GameScreen.cursorIndex] != item; i++) {
            Game.press(Game.DOWN);
        }
        assertEquals(item, GameScreen.menuItems[GameScreen.cursorIndex]);
        Game.press(Game.FIRE);
    }

    /** Answers the confirm popup of this type with LSK (yes). */
    static void yes(int type) throws Exception {
        Game.until("popup " + type, () -> GameScreen.levelPhase == 4);
        assertEquals(type, Game.get("popupType"));
        Game.press(Game.LSK);
        Game.until("the popup closed", () -> GameScreen.levelPhase != 4);
    }

    /** Builds on a free cell; the first of a type shows its card (popup type 6) first. */
    static void build(int row, int col, int type) throws Exception {
        go(row, col);
        int gold = GameScreen.gold;
        // The bit for this type is still clear while its card has not been shown; for type 2 that
        // is the bit of value 4.
        boolean first = (GameScreen.describedMask & 1 << type) == 0;
        command(type);
        if (first) {
            yes(6);
        }
        Game.until("the building", () -> tile(row, col).type == type);
        Game.frames(1);
        // The tile must have changed and one more frame passed before the gold is compared, and
        // gold must fall by exactly the type's price.
        assertEquals(gold - GameTables.prices[type], GameScreen.gold);
    }

    @Test
    public void a_placesTheHqThenBuildsOnFreeCells() throws Exception {
        Game.toBase();
        assertEquals(3, GameScreen.baseMode);
        // From the cursor's starting cell, one UP and one LEFT must reach cell 0.
        Game.keys(Game.UP, Game.LEFT);
        assertEquals(0, GameScreen.cursorRow * 5 + GameScreen.cursorCol);
        go(1, 1);
        Game.press(Game.FIRE);
        // FIRE on a free cell asks popup type 8, and the yes places the HQ there as tile type 0.
        yes(8);
        assertEquals(0, tile(1, 1).type);
        Game.until("the map cursor", () -> GameScreen.baseMode == 0);
        build(1, 2, 1);
        build(2, 2, 2);
        // This flag is 1 once the type-2 building stands; CampaignTest.toBattle sets the same flag
        // by hand.
        assertEquals(1, Flags.values[17]);
    }

    /** A unit item puts the group under the cursor (phase 2); OK there recruits it, or opens the full group's list. */
    static void recruit(int item) throws Exception {
        // The same first-time check as in build, with the unit's item id as the bit; the card
        // popup here is type 7.
        boolean first = (GameScreen.describedMask & 1 << item) == 0;
        command(item);
        if (first) {
            yes(7);
        }
        Game.until("the group", () -> GameScreen.baseMode == 2);
        Game.press(Game.FIRE);
    }

    @Test
    public void b_recruitsFiveThenReplacesOne() throws Exception {
        // Every recruit in this test goes to the player's first group.
        UnitGroup group = GameScreen.unitSlots[0][0];
        int gold = GameScreen.gold;
        for (int i = 1; i <= 5; i++) {
            recruit(10);
            Game.until("the map cursor", () -> GameScreen.baseMode == 0);
            assertEquals(i, group.count);
        }
        assertEquals(10, group.units[4].type);
        assertEquals(gold - 5 * GameTables.prices[10], GameScreen.gold);

        // With five units the sixth recruit opens the group's list (baseMode 1). FIRE on row 0
        // picks units[4 - 0] = units[4], and popup 1 confirms the swap. The count stays 5 and a
        // sixth price is charged.
        Unit old = group.units[4];
        recruit(10);
        Game.until("the group's list", () -> GameScreen.baseMode == 1);
        Game.press(Game.FIRE);
        yes(1);
        assertEquals(5, group.count);
        assertNotSame(old, group.units[4]);
        assertEquals(10, group.units[4].type);
        assertEquals(gold - 6 * GameTables.prices[10], GameScreen.gold);
    }

    @Test
    public void c_sellsAndRepairs() throws Exception {
        // Sells the type-1 building from test a: popup 3, the cell becomes the shared Tile.hidden,
        // gold rises by the full price, and flag 16 drops to 0.
        go(1, 2);
        int gold = GameScreen.gold;
        command(19);
        yes(3);
        assertSame(Tile.hidden, tile(1, 2));
        assertEquals(gold + GameTables.prices[1], GameScreen.gold);
        assertEquals(0, Flags.values[16]);

        go(2, 2);
        // At a quarter of its health the repair must cost three quarters of the price; a price of
        // 400 would cost 400 * 3 / 4 = 300.
        tile(2, 2).health = tile(2, 2).maxHealth / 4;
        gold = GameScreen.gold;
        command(20);
        Game.until("the repair", () -> tile(2, 2).health == tile(2, 2).maxHealth);
        assertEquals(gold - GameTables.prices[2] * 3 / 4, GameScreen.gold);
    }

    @Test
    public void d_upgradesTheUnitsAtTheType8Building() throws Exception {
        // Enough gold that none of the five builds runs short.
        GameScreen.gold = 10000;
        build(1, 2, 1);
        build(0, 2, 1);
        build(2, 1, 4);
        build(1, 3, 6);
        build(2, 3, 8);
        // The command list is kept to show that the upgrade takes item 23 out of the new list.
        int[] options = tile(2, 3).commands;
        Unit unit = GameScreen.unitSlots[0][0].units[0];
        int gold = GameScreen.gold;
        command(23);
        Game.until("the upgrade", () -> GameScreen.baseMode == 0);
        // Item 23 raises both maximum and current health to 110 and leaves the building's list;
        // item 25 then sets attackLevel to 1.
        assertEquals(110, unit.maxHealth);
        assertEquals(110, unit.health);
        assertEquals(gold - GameTables.prices[23], GameScreen.gold);
        assertEquals(options.length - 1, tile(2, 3).commands.length);
        assertEquals(-1, Game.index(tile(2, 3).commands, 23));
        command(25);
        Game.until("the upgrade", () -> GameScreen.baseMode == 0);
        assertEquals(1, unit.attackLevel);
    }

    @Test
    public void e_startsTheBattle() throws Exception {
        assertEquals(Boolean.FALSE, Game.get("battleStarted"));
        // LSK asks popup type 0; once it is answered the level enters phase 2 and flag 10 becomes
        // 1.
        Game.press(Game.LSK);
        yes(0);
        Game.until("the battle", () -> GameScreen.levelPhase == 2);
        assertEquals(Boolean.TRUE, Game.get("battleStarted"));
        assertEquals(1, Flags.values[10]);
    }

    /** The player's groups stand far east of the base: only the turret can hit an enemy west of it. */
    @Test
    public void f_aPoweredTurretShootsAnEnemyNextToIt() throws Exception {
        Tile turret = BattleTest.build(3);
        assertEquals(0, turret.state);
        // The enemy is created 30 pixels west of the turret, and any loss of health passes.
        Unit enemy = PathAndCombatTest.unit(1, 20, turret.posX - 30, turret.posY);
        Game.until("a hit from the turret", () -> enemy.health < enemy.maxHealth);
    }
}
