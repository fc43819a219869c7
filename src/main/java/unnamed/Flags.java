package unnamed;

/**
 * The level script: its variables (values) and its records (script), run every frame by runFrame().
 * A record is '{', its length, its command, then big-endian shorts. The custom mode has no script
 * and runs the waves of resource 103 instead.
 */
final class Flags {
    /**
     * The script's variables. 0 and 9: live player and enemy units; 15..24: buildings of each
     * type; the other indices are set by GameScreen or by the records.
     */
    static byte[] values = new byte[100];
    static byte[] script = new byte[0];
    /** The text record (2, 40 or 51) MessageBox.sync shows next, or -1. */
    static int pending = -1;
    /** The next record of the main sequence; in custom mode, the step of the level. */
    private static int pc;
    /** Marks the trigger blocks that have run. */
    private static boolean[] fired;
    private static boolean done;
    /** Custom mode: the kill bonus of the waves sent so far, and the battle's start. */
    private static int bonus;
    private static long battleStart;

    static void load(byte[] data) {
        script = data;
    }

    static void clear() {
        script = new byte[0];
    }

    static void startScript() {
        pc = 0;
        pending = -1;
        done = false;
        bonus = 0;
        fired = new boolean[script.length];
        MessageBox.reset();
    }

    /** Runs the script for this frame; true when MessageBox has a message to open or to close. */
    static boolean runFrame() {
        values[0] = (byte) liveUnits(0);
        values[9] = (byte) liveUnits(1);
        if (!done) {
            if (GameScreen.customMode) {
                runWaves();
            } else {
                run();
            }
        }
        return pending >= 0 || MessageBox.visible;
    }

    static int arg(int i, int n) {
        // A record at i is '{' at i, its length at i + 1, its command at i + 2 and argument n at i
        // + 3 + 2n: arg(10, 2) reads bytes 17 and 18.
        return Draw.readShort(script, i + 3 + 2 * n);
    }

    private static int liveUnits(int side) {
        int n = 0;
        for (int i = 0; i < GameScreen.unitCounts[side]; i++) {
            n += GameScreen.unitSlots[side][i].count;
        }
        return n;
    }

    /** Condition of records 4 and 35: values[flag] >= value (op 0) or <= value (op 1). */
    private static boolean test(int i) {
        int v = values[arg(i, 0)];
        // values holds signed bytes, so a stored 200 reads as -56.
        return arg(i, 1) == 0 ? v >= arg(i, 2) : v <= arg(i, 2);
    }

    /** Index of the record 37 that closes the trigger block starting at i. */
    private static int blockEnd(int i) {
        while (script[i + 2] != 37) {
            // Steps record by record by each length byte; a 37 must follow or the index runs past
            // the script.
            i += script[i + 1];
        }
        return i;
    }

    private static void run() {
        // A trigger block (35 or 36 ... 37) runs once, in the first frame its condition holds:
        // a flag test (35), or a unit near map object n, a trigger zone of the map (36).
        for (int i = 0; i < script.length; i += script[i + 1]) {
            if (script[i + 2] == 35 || script[i + 2] == 36) {
                int end = blockEnd(i);
                // fired is indexed by the block's first byte, one slot per script byte.
                if (!fired[i] && (script[i + 2] == 35 ? test(i) : GameScreen.cursor.map.gameObjects[arg(i, 0)].triggered)) {
                    fired[i] = true;
                    for (int j = i + script[i + 1]; j < end; j += script[j + 1]) {
                        exec(j);
                    }
                }
                // The for step then skips the closing 37 by its own length.
                i = end;
            }
        }
        // The other records run in order until a wait, a message or the end of the level.
        while (!done && pending < 0 && !MessageBox.visible && pc < script.length) {
            if (script[pc + 2] == 35 || script[pc + 2] == 36) {
                // The closing 37 has no arguments, so it is 3 bytes long.
                pc = blockEnd(pc) + 3;
                continue;
            }
            int next = exec(pc);
            // pc stays on the waiting record, which is tried again next frame.
            if (next < 0) {
                return;
            }
            pc = next;
        }
    }

    /** Runs the record at i; returns the index of the next one, or -1 while it waits. */
    private static int exec(int i) {
        int next = i + script[i + 1];
        switch (script[i + 2]) {
            case 1:
                if (!basePhase()) {
                    return -1;
                }
                break;
            case 2:
            case 40:
                pending = i;
                break;
            case 51:
                // Consecutive pages form one dialog.
                pending = i;
                // Stops at the script's end as well as at the first record that is not a page.
                while (next < script.length && script[next + 2] == 51) {
                    next += script[next + 1];
                }
                break;
            case 3:
                values[arg(i, 0)] = (byte) arg(i, 1);
                break;
            case 4:
                if (!test(i)) {
                    return -1;
                }
                break;
            case 6:
                GameScreen.gold += arg(i, 0);
                break;
            case 7:
                GameScreen.cursor.map.addSafePoint(arg(i, 0));
                break;
            case 8:
                // The clock GameScreen shows; flag 81 is raised when it runs out.
                GameScreen.clockElapsed = 0;
                // Seconds to milliseconds.
                GameScreen.clockLimit = arg(i, 0) * 1000L;
                GameScreen.clockRunning = true;
                break;
            case 9:
                lose(arg(i, 0));
                break;
            case 10:
                win();
                break;
            case 11:
                GameScreen.cutsceneOver = true;
                break;
            case 13:
            case 20:
                int min = arg(i, 4);
                UnitGroup group = spawn(arg(i, 0), arg(i, 1), arg(i, 2), arg(i, 3),
                        min + Math.abs(GameScreen.random.nextInt()) % (arg(i, 5) - min + 1), arg(i, 6) != 0);
                if (script[i + 2] == 20) {
                    // A cut-scene follows the new group until record 11.
                    GameScreen.followedGroup = group;
                    GameScreen.letterboxSize = 0;
                    GameScreen.letterboxStep = 1;
                    GameScreen.cutsceneOver = false;
                    GameScreen.setPhase(6);
                }
                break;
            default:
                break;
        }
        return next;
    }

    /** Base building; while the HQ is missing the player places it first (phase 3), and this waits. */
    private static boolean basePhase() {
        if (GameScreen.levelPhase != 1) {
            GameScreen.setPhase(1);
        }
        // values[15] is the number of HQ buildings.
        GameScreen.baseMode = values[15] == 0 ? 3 : 0;
        GameScreen.canRecruit = true;
        GameScreen.moveCursor(-1);
        return GameScreen.baseMode == 0;
    }

    /** Sends n units of a type from map point p, in groups of up to five, along region r if r >= 0. */
    private static UnitGroup spawn(int side, int spawnPoint, int regionIndex, int type, int n, boolean loop) {
        short x = GameScreen.cursor.map.hotspots[spawnPoint][0];
        short y = GameScreen.cursor.map.hotspots[spawnPoint][1];
        UnitGroup group = null;
        for (int k = 0; k < n; k++) {
            // Every fifth unit opens a new group: 12 units make groups of 5, 5 and 2, and the last
            // group is returned.
            if (k % 5 == 0) {
                group = new UnitGroup(x, y, x, y);
                group.side = (short) side;
                GameScreen.unitSlots[side][GameScreen.unitCounts[side]++] = group;
            }
            Unit unit = new Unit(group, type);
            group.addUnit(unit);
            if (regionIndex >= 0) {
                unit.setPatrol(regionIndex, loop);
            }
        }
        // Counted at once, so that a following wait for the enemies' end does not pass.
        values[9] = (byte) liveUnits(1);
        return group;
    }

    /** Custom mode: base phase, then after the battle start one wave of resource 103 at a time. */
    private static void runWaves() {
        if (values[80] != 0) {
            lose(302);
            return;
        }
        switch (pc) {
            case 0:
                // startGold is counted in hundreds.
                GameScreen.gold += GameScreen.startGold * 100;
                pc = 1;
                // falls through to the base phase
            case 1:
                if (basePhase()) {
                    pc = 2;
                }
                return;
            case 2:
                // The battle clock starts once flag 10 is set while flag 45 is clear.
                if (values[10] != 0 && values[45] == 0) {
                    battleStart = System.currentTimeMillis();
                    pc = 3;
                }
                return;
            case 3:
                if (values[9] == 0) {
                    // values[57] counts the waves sent and indexes waveRows; once it equals
                    // values[56] and no enemy is left, the level is won.
                    if (values[57] == values[56]) {
                        win();
                        return;
                    }
                    // Holds the next wave until flag 45 is cleared again.
                    values[45] = 1;
                    MessageBox.showFlyingText(316);
                    pc = 4;
                }
                return;
            default:
                if (values[45] == 0) {
                    wave(GameScreen.waveRows[values[57]++]);
                    pc = 3;
                }
        }
    }

    /**
     * Row: byte 0 units in the wave, 1 map point, 2 patrol region (-1: none), 7..12 the most units of
     * types 20..25. Each type gets at least what the others cannot hold, the rest at random.
     */
    private static void wave(byte[] row) {
        int[] n = new int[6];
        // over is the room the maxima leave beyond the wave's size. Size 10 with maxima 4, 4, 4,
        // 0, 0, 0 gives over 2: each of the first three types gets 2, and the other 4 units go at
        // random.
        int over = -row[0];
        int left = row[0];
        for (int k = 0; k < 6; k++) {
            over += row[7 + k];
        }
        for (int k = 0; k < 6; k++) {
            n[k] = Math.max(0, row[7 + k] - over);
            left -= n[k];
        }
        while (left > 0) {
            int k = Math.abs(GameScreen.random.nextInt()) % 6;
            if (n[k] < row[7 + k]) {
                n[k]++;
                left--;
            }
        }
        for (int k = 0; k < 6; k++) {
            if (n[k] > 0) {
                spawn(1, row[1], row[2], 20 + k, n[k], false);
                // The kill bonus is paid per unit sent, at win().
                bonus += GameScreen.unitBonus[k] * n[k];
            }
        }
    }

    private static void lose(int textId) {
        done = true;
        GameScreen.showMessage(textId, 4);
    }

    /**
     * Level complete: income (custom mode: reward, kill and time bonus), base saved, and the next
     * level stored where Continue reads it; after the last level (11, or 9 in the custom game)
     * that stays the last one.
     */
    private static void win() {
        done = true;
        GameScreen.gold += GameScreen.getIncome();
        if (GameScreen.customMode) {
            GameScreen.gold += GameScreen.baseReward * 100 + bonus;
            int s = (int) ((System.currentTimeMillis() - battleStart) / 1000);
            for (int k = 0; k < GameScreen.timeBonusCount; k++) {
                // Only the first limit not exceeded pays, so the limits are checked in order.
                if (s <= GameScreen.timeBonusLimits[k]) {
                    GameScreen.gold += GameScreen.timeBonusGold[k];
                    break;
                }
            }
        }
        // Raised before saving, so the saved base and the settings name the next level.
        GameScreen.currentLevel++;
        GameScreen.saveGame(GameScreen.customMode ? 3 : 2);
        if (GameScreen.customMode) {
            GameScreen.customLevel = Math.min(GameScreen.currentLevel, 9);
        } else {
            GameScreen.savedLevel = Math.min(GameScreen.currentLevel, 11);
        }
        GameScreen.saveSettings();
        GameScreen.showLevelResults();
    }
}
