package unnamed;

/**
 * A squad of at most five Units of one side, held in GameScreen.unitSlots[side]. Units stay packed
 * in units[0..count-1]; the command menu lists them in reverse, row r showing units[4 - r].
 */
public final class UnitGroup {
    /** Formation offset (x, y) in pixels of the unit at each route index. */
    static final int[][] offsets = {{0, 0}, {-6, -6}, {6, -6}, {-6, 6}, {6, 6}};
    /** Morale malus in tens of percent; only index 0 is read. */
    static int[] penalties = {0};

    short side;
    Unit[] units = new Unit[5];
    int count;
    /** A player group whose units all died stays listed with active false. */
    boolean active = true;
    /** True when no patrol is set: idle enemy units go for the buildings. */
    boolean idle = true;
    int spawnX, spawnY;
    /** The group's objective: a move order writes it. */
    int homeX, homeY;
    /** The centre of the live units, and where the group last stood still. */
    int x, y, startX, startY;
    short gridX, gridY;

    UnitGroup(short spawnX, short spawnY, short homeX, short homeY) {
        this.spawnX = x = startX = spawnX;
        this.spawnY = y = startY = spawnY;
        this.homeX = homeX;
        this.homeY = homeY;
    }

    /** A sixth unit is turned away; its constructor had already queued it for drawing. */
    void addUnit(Unit unit) {
        // The group stays packed in units[0..count-1]. The new unit takes index count, and the
        // post-increment hands that same index to setFormationSlot.
        if (count < 5) {
            units[count] = unit;
            unit.setFormationSlot(count++);
        } else {
            GameScreen.removeDrawable(unit);
        }
    }

    void removeUnit(Unit unit) {
        int i = 0;
        // The unit must be in the group. Otherwise the search runs past units[4] and throws
        // ArrayIndexOutOfBoundsException.
        while (units[i] != unit) {
            i++;
        }
        // count drops first, so the later units shift down by one. For example, with count 3,
        // removing units[0] copies units[1] and units[2] down, then units[2] is cleared.
        for (count--; i < count; i++) {
            units[i] = units[i + 1];
        }
        units[count] = null;
        GameScreen.removeDrawable(unit);
        // A group left empty takes itself off GameScreen.
        if (count == 0) {
            GameScreen.removeGroup(this);
        }
    }

    /**
     * Rows count from the menu's top, so row 0 is units[4].
     */
    void removeUnit(int row) {
        removeUnit(units[4 - row]);
    }

    void replaceUnit(Unit unit, int row) {
        // The count stays the same. Only the old unit's drawable is dropped, and the new unit
        // takes over its formation slot.
        GameScreen.removeDrawable(units[4 - row]);
        units[4 - row] = unit;
        unit.setFormationSlot(4 - row);
    }

    /** Item ids of the command menu: 28 (add a unit) for each empty slot, the units, then 26 (back). */
    int[] getCommands(int mode) {
        // There are five rows, one per slot, and a sixth for back.
        int[] items = new int[6];
        for (int r = 0; r < 5; r++) {
            items[r] = units[4 - r] == null ? 28 : units[4 - r].type;
        }
        items[5] = 26;
        return items;
    }

    void update(long now, int dt, boolean flag) {
        // Backwards, because a unit that dies removes itself and shifts the later ones down.
        for (int i = count - 1; i >= 0; i--) {
            units[i].update(now, dt, flag);
        }
        refresh();
    }

    void refresh() {
        // Returning on an empty group avoids dividing by zero and keeps the last centre.
        if (count == 0) {
            return;
        }
        int sx = 0, sy = 0;
        boolean moving = false;
        for (int i = 0; i < count; i++) {
            sx += units[i].posX;
            sy += units[i].posY;
            moving |= units[i].pathLength != 0;
        }
        // This is an integer mean. For example, posX 10 and 15 give x 12.
        x = sx / count;
        y = sy / count;
        // The standing point follows the centre only while no unit has path left.
        if (!moving) {
            startX = x;
            startY = y;
        }
    }
}
