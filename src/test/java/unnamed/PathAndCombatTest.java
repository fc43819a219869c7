/*
 * Tests the battle rules directly on the first level's map, with the game left on its pause menu
 * so only explicit update and tick calls move anything. The map is a grid of 16-pixel cells in
 * Directions.matrix, where 1 is passable and large values are blocked. Units are built straight
 * into GameScreen's unit slots, advanced with a clock that only moves forward, and checked for
 * paths, hits, levels, deaths and trigger zones. Before each test, the enemy count and the
 * projectiles are reset.
 */
package unnamed;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

/**
 * The rules under the battle, on the first level's map (a wall in column 25, rows 4 to 20), with
 * the game paused so that only the test moves the units: path finding, shots, damage, levels,
 * death and the map's trigger zones, which the level script reads.
 */
public class PathAndCombatTest {
    /**
     * Only increases across all tests, so every update sees time move forward.
     */
    static long now = 100000;

    @Before
    public void pausedBattle() throws Exception {
        // The paused battle is reused between tests; a base and a battle are built only when the
        // game is not already on the pause menu.
        if (canvas == null || state() != 22) {
            BattleTest.toBase(0);
            BattleTest.build(2);
            BattleTest.startBattle();
            press(RSK);
            until("the pause menu", () -> state() == 22);
        }
        GameScreen.unitCounts[1] = 0;
        Projectiles.reset();
    }

    static Unit unit(int side, int type, int x, int y) {
        UnitGroup g = new UnitGroup((short) x, (short) y, (short) x, (short) y);
        g.side = (short) side;
        // The player unit always replaces slot 1. Enemies are appended, which raises the side's
        // count.
        if (side == 0) {
            GameScreen.unitSlots[0][1] = g;
        } else {
            GameScreen.unitSlots[side][GameScreen.unitCounts[side]++] = g;
        }
        Unit u = new Unit(g, type);
        g.addUnit(u);
        return u;
    }

    /** One frame of this unit, then every shot in the air lands. */
    static void fire(Unit u) {
        u.update(now += 1000, 1000, true);
        Projectiles.tick(now + 10000);
    }

    @Test
    public void pathsGoRoundWallsWithoutCuttingCornersAndFailWhenWalledIn() {
        // The path is stored from the destination backwards: entry 1 is the target at x 28, and
        // entry n - 1 is the start at x 21.
        int n = Directions.findPath(21, 7, 28, 7);
        assertEquals("the shortest way round the wall's top, in cells + 1", 12, n);
        assertEquals(28, Directions.pathXs[1]);
        assertEquals(21, Directions.pathXs[n - 1]);
        for (int i = 1; i < n; i++) {
            int x = Directions.pathXs[i], y = Directions.pathYs[i];
            assertEquals(1, Directions.matrix[y][x]);
            if (i > 1) {
                int px = Directions.pathXs[i - 1], py = Directions.pathYs[i - 1];
                assertTrue(Math.abs(x - px) <= 1 && Math.abs(y - py) <= 1);
                // A diagonal step needs both cells beside it to be open.
                assertTrue("no corner cut", Directions.matrix[py][x] == 1 && Directions.matrix[y][px] == 1);
            }
        }
        // Blocking the four straight neighbours of the target leaves only diagonal ways in, and
        // those are refused, so findPath returns 0.
        Directions.matrix[7][27] = Directions.matrix[6][28] = Directions.matrix[8][28] = Directions.matrix[7][29] = 100;
        try {
            assertEquals("diagonal gaps do not let through", 0, Directions.findPath(21, 7, 28, 7));
        } finally {
            Directions.matrix[7][27] = Directions.matrix[6][28] = Directions.matrix[8][28] = Directions.matrix[7][29] = 1;
        }
    }

    @Test
    public void unitsStopShortOfAWallAndAWalledInEnemyStaysPut() {
        Unit p = unit(0, 10, 336, 120);
        // An order onto the wall (cell 25) takes the unit halfway back, to cell 23.
        p.moveToward((short) 400, (short) 120);
        for (int i = 0; i < 2000 && p.pathLength != 0; i++) {
            p.update(now += 200, 200, true);
        }
        // 400 >> 4 is cell 25, inside the wall; the unit stops at cell 23.
        assertEquals(23, p.posX >> 4);
        // A group order on the map's last row: the slots below it stop on the edge, with a path.
        unit(0, 10, 126, 300);
        UnitGroup g = GameScreen.unitSlots[0][1];
        for (int i = 1; i < 5; i++) {
            g.addUnit(new Unit(g, 10));
        }
        for (int i = 0; i < 5; i++) {
            g.units[i].moveToward((short) 126, (short) 383);
            assertTrue("unit " + i + " has a path", g.units[i].pathLength > 0);
        }
        Unit e = unit(1, 20, 200, 300);
        // Blocks the eight cells around the enemy's cell (12, 18), leaving the centre open; the
        // finally block undoes exactly the same additions.
        for (int i = 0; i < 9; i++) {
            Directions.matrix[17 + i / 3][11 + i % 3] += i == 4 ? 0 : 99;
        }
        try {
            // With no way out, moveToward asks retarget for a safe point, which has no path either.
            e.update(now += 50, 50, true);
            assertEquals(0, e.pathLength);
        } finally {
            for (int i = 0; i < 9; i++) {
                Directions.matrix[17 + i / 3][11 + i % 3] -= i == 4 ? 0 : 99;
            }
        }
    }

    @Test
    public void shotsHitForDamageLessArmourAndLevelTheShooterUp() {
        Unit p = unit(0, 16, 336, 208);
        Unit e = unit(1, 20, 376, 208);
        p.accuracy = 100;
        // With accuracy 100 the shot hits, but it is still in the air at this tick.
        p.update(now += 1000, 1000, true);
        Projectiles.tick(now);
        assertEquals("the shot is still flying", 100, e.health);
        Projectiles.tick(now + 10000);
        assertEquals(80, e.health);
        assertEquals(null, Projectiles.active);
        e.accuracy = 100;
        fire(e);
        // The enemy's hit takes p from 700 to 699.
        assertEquals("armour above the damage still costs 1", 699, p.health);
        p.accuracy = 0;
        fire(p);
        assertEquals("a miss", 80, e.health);
        p.accuracy = 100;
        // With 5 experience, the next hit raises p to level 1 and heals it to the new maximum of
        // 910.
        p.experience = 5;
        fire(p);
        assertEquals(1, p.level);
        assertEquals(910, p.maxHealth);
        assertEquals("healed", 910, p.health);
        fire(p);
        // The enemy goes from 60 to 36, 24 damage instead of 20.
        assertEquals("20 % more damage at level 1", 36, e.health);
        // With 25 experience, the first shot reaches level 2 and the second adds no more, so
        // experience ends at 26.
        p.experience = 25;
        fire(p);
        fire(p);
        assertEquals(2, p.level);
        assertEquals(1456, p.maxHealth);
        assertEquals("no count past level 2", 26, p.experience);
        assertEquals(0, e.health);
    }

    @Test
    public void deadUnitsLeaveTheirGroups() {
        Unit p = unit(0, 10, 100, 300);
        Unit e = unit(1, 20, 100, 360);
        UnitGroup pg = GameScreen.unitSlots[0][1];
        // Counts the player's remaining groups, which drops by one when a player group empties.
        int lives = GameScreen.groupCount;
        e.takeDamage(1000);
        assertEquals(0, e.health);
        e.update(now += 50, 50, true);
        assertEquals("the empty enemy group is dropped", 0, GameScreen.unitCounts[1]);
        p.takeDamage(1000);
        p.update(now += 50, 50, true);
        assertEquals(0, pg.count);
        assertFalse("the empty player group stays, inactive", pg.active);
        assertEquals(lives - 1, GameScreen.groupCount);
    }

    @Test
    public void triggerZonesFireWhenALiveUnitComesWithin20Pixels() {
        Geometry map = GameScreen.cursor.map;
        MapEvent zone = null, plain = null;
        byte k = 0;
        // Keeps the last trigger object, and its index k for the script, and also the last plain
        // object.
        for (int i = 0; i < map.initialObjectCount; i++) {
            if (map.gameObjects[i].isTrigger()) {
                zone = map.gameObjects[k = (byte) i];
            } else {
                plain = map.gameObjects[i];
            }
        }
        Unit u = unit(1, 20, plain.centerX, plain.centerY);
        map.updateObjects(0);
        assertFalse("a plain object does not trigger", plain.triggered);
        // At 21 pixels the zone does not trigger; at 20 it would, but the unit is dead.
        u.posX = zone.x - 21;
        u.posY = zone.y;
        map.updateObjects(0);
        assertFalse(zone.triggered);
        u.posX = zone.x - 20;
        u.takeDamage(1000);
        map.updateObjects(0);
        assertFalse("the dead do not trigger", zone.triggered);
        // the level script's block 36 runs once the zone it names has triggered: flag 99 = 1
        Flags.load(new byte[] {123, 5, 36, 0, k, 123, 7, 3, 0, 99, 0, 1, 123, 3, 37});
        Flags.startScript();
        Flags.runFrame();
        assertEquals(0, Flags.values[99]);
        // Bringing the unit back to life at 20 pixels triggers the zone, and the next script frame
        // sets flag 99.
        u.health = 1;
        map.updateObjects(0);
        assertTrue(zone.triggered);
        Flags.runFrame();
        assertEquals(1, Flags.values[99]);
    }
}
