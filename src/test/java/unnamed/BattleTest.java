package unnamed;

import java.util.Vector;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

/** Moves a group around a wall into the enemies the level sends, fights, uses an ability. */
public class BattleTest {
    /** The popup closed, the HQ placed: the base phase. */
    static void toBase(int level) throws Exception {
        toLevel(level);
        closePopups();
        placeHq();
    }

    static void placeHq() throws Exception {
        until("the HQ placement", () -> GameScreen.levelPhase == 1 && GameScreen.baseMode == 3);
        press(FIRE);
        until("the HQ popup", () -> GameScreen.levelPhase == 4);
        press(LSK);
        until("the base", () -> GameScreen.levelPhase == 1 && GameScreen.baseMode == 0);
    }

    /** LSK, the confirm popup, LSK, once the level script allows the start. */
    static void startBattle() throws Exception {
        until("the script's leave to start", () -> Flags.values[44] == 1);
        press(LSK);
        until("the start popup", () -> GameScreen.levelPhase == 4);
        press(LSK);
        until("the battle", () -> GameScreen.levelPhase == 2 && Flags.values[10] == 1);
    }

    /** Places a building of this type in the first free cell of the base, as buildTile does. */
    static Tile build(int type) {
        int i = 0;
        // A free cell, of type -1, must exist. Otherwise the search runs off the array.
        while (GameScreen.tiles[i].type != -1) {
            i++;
        }
        // Cell i lies in column i % 5, row i / 5. For example, i 13 is column 3, row 2.
        GameScreen.tiles[i] = new Tile((byte) type, 0, (byte) (i % 5), (byte) (i / 5), true);
        // The tile is written straight into the array, so the derived state is recalculated here.
        Tile.recalculate();
        return GameScreen.tiles[i];
    }

    /** Holds the direction keys until the crosshair is within 4 pixels of (x, y). */
    static void aim(int x, int y) throws Exception {
        MapView c = GameScreen.cursor;
        // The direction is picked once, then the key is held until the crosshair comes within 4
        // pixels.
        int kx = x > c.cursorX ? RIGHT : LEFT;
        canvas.keyPressed(kx);
        until("the crosshair's x", () -> Math.abs(c.cursorX - x) <= 4);
        canvas.keyReleased(kx);
        int ky = y > c.cursorY ? DOWN : UP;
        canvas.keyPressed(ky);
        until("the crosshair's y", () -> Math.abs(c.cursorY - y) <= 4);
        canvas.keyReleased(ky);
        frames(2);
    }

    static Vector units(int side) {
        Vector v = new Vector();
        // Only the first unitCounts[side] slots are read.
        for (int i = 0; i < GameScreen.unitCounts[side]; i++) {
            UnitGroup g = GameScreen.unitSlots[side][i];
            for (int j = 0; j < g.count; j++) {
                v.addElement(g.units[j]);
            }
        }
        return v;
    }

    /** The worst cell under the tank, its least y, whether shots flew and whether it was hit. */
    static int[] seen = {1, 999, 0, 0};

    static boolean watch(Unit u) {
        // Positions shift by 4 into 16-pixel cells. For example, x 456 is column 28.
        seen[0] = Math.max(seen[0], Directions.matrix[u.posY >> 4][u.posX >> 4]);
        seen[1] = Math.min(seen[1], u.posY);
        seen[2] |= Projectiles.active != null ? 1 : 0;
        seen[3] |= u.health < u.maxHealth ? 1 : 0;
        // It always returns true, so it records every poll and leaves the outcome to the rest of
        // the condition.
        return true;
    }

    @Test
    public void groupMovesAroundTheWallFightsAndUsesAnAbility() throws Exception {
        toBase(0);
        // A barracks, which the script waits for, a power plant and the type-9 building of ability 27.
        build(2);
        build(1);
        build(9);
        startBattle();
        UnitGroup group = GameScreen.unitSlots[0][0];
        // One tank: the enemies' shots cost it 1 health, and it kills them one by one, slowly.
        Unit tank = new Unit(group, 15);
        group.addUnit(tank);
        int x0 = GameScreen.cursor.cursorX;
        hold(RIGHT, 10);
        assertTrue("held keys move the crosshair", GameScreen.cursor.cursorX > x0 + 20);
        // The first LSK selects the second group. A second LSK centres the view on it, and a third
        // goes back to group 0.
        press(LSK);
        assertEquals(1, get("selectedIndex"));
        press(LSK);
        UnitGroup second = GameScreen.unitSlots[0][1];
        until("a double LSK centring the view on the selected group", () -> Math.abs(GameScreen.cursor.centerX - second.x) < 4
                && Math.abs(GameScreen.cursor.centerY - second.y) < 4);
        press(LSK);
        assertEquals(0, get("selectedIndex"));
        until("the enemies", () -> units(1).size() > 0);
        int sent = units(1).size();
        // East of the wall in column 25 (rows 4 to 20), by the enemies' way west along rows 2 and 3;
        // the group stands west of the wall in row 7.
        aim(456, 96);
        press(FIRE);
        assertEquals("the order goes to the crosshair", GameScreen.cursor.cursorX, group.homeX);
        // x past 420 is beyond the wall's east edge at 416.
        until("the group past the wall", () -> watch(tank) && tank.posX > 420 && tank.posY > 80);
        assertEquals("the tank never stood on a wall", 1, seen[0]);
        // y under 64 is above row 4, the wall's first row.
        assertTrue("the path went round the wall's top", seen[1] < 64);
        until("shots", () -> watch(tank) && seen[2] != 0);
        until("a hit unit", () -> watch(tank) && seen[3] != 0);
        until("a dead enemy leaving its group", () -> units(1).size() < sent);
        until("a unit with a level", () -> tank.level > 0);
        Vector enemies = units(1);
        assertTrue(enemies.size() > 0);
        press('0');
        assertEquals(true, get("abilityMenuOpen"));
        keys(RIGHT, RIGHT, FIRE);
        assertEquals("targeting ability 27", true, get("targetingMode"));
        Unit target = (Unit) enemies.elementAt(0);
        aim(target.posX, target.posY);
        press(FIRE);
        assertEquals(true, get("actionActive"));
        assertEquals(GameScreen.cursor.cursorX, get("actionX"));
        // Ability 27 spends 10 power.
        assertEquals(10, get("spentPower"));
        frames(10);
        for (int i = 0; i < enemies.size(); i++) {
            Unit u = (Unit) enemies.elementAt(i);
            // Only enemies within 60 pixels in x of the crosshair must have died.
            assertTrue("the ability kills the enemies near the crosshair", Math.abs(u.posX - target.posX) > 60 || u.health == 0);
        }
    }
}
