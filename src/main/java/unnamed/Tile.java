package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One cell of the player's 5x5 base grid (GameScreen.tiles, index row * 5 + col): a building of
 * type 0..9, or one of the shared cells blank (-3, outside the base), selectionMarker (-2, free
 * cell next to the cursor) and hidden (-1, free building slot). Saves keep only the type of the
 * shared cells, so they must stay single instances.
 */
public class Tile extends DrawEntity {
    /** uncounted 1: the shared cells count in no Flags total. */
    public static final Tile blank = new Tile((byte) -3, 1, (byte) 0, (byte) 0, false);
    public static final Tile selectionMarker = new Tile((byte) -2, 1, (byte) 0, (byte) 0, false);
    public static final Tile hidden = new Tile((byte) -1, 1, (byte) 0, (byte) 0, false);

    /** Power per building type: supply if positive, demand if negative. */
    private static final byte[] power = {20, 30, -10, -10, -10, -15, -15, -20, -20, -30};

    public static int powerSupply;
    public static int powerDemand;
    /** Charges of abilities 17 and 18, bought at a type 7 building and saved with the base. */
    public static int primaryCharges;
    public static int secondaryCharges;
    /** 1 while the type 8 upgrade 23, 24 or 25 can still be bought this level. */
    public static int healthUpgradeAvailable;
    public static int defenseUpgradeAvailable;
    public static int attackUpgradeAvailable;
    /** The cell that replaces a demolished building, until clearPlacement. */
    public static Tile placement;
    /** Building pictures, frame and animation = type. */
    public static Layer buildingSheet;
    /** Frame 0 is drawn over an unpowered building. */
    public static Layer unpoweredSheet;

    public byte type;
    /** health, maxHealth and state are what a save keeps of a building; an HQ is whole at 1500. */
    public int health;
    public int maxHealth;
    /** 2 = unpowered: only commands 19 to 22 are accepted. */
    public int state;
    public int[] commands;
    public int uncounted;
    private Briefing sprite;
    /** A turret's time in milliseconds until it may shoot again. */
    private int attackDelay;

    /**
     * A restored building (isNew false) gets health, maxHealth and state from the save afterwards.
     */
    public Tile(byte type, int uncounted, byte col, byte row, boolean isNew) {
        this.type = type;
        this.uncounted = uncounted;
        // Same cell-centre formula as MapView.moveTo, so the camera lands on the building.
        this.posX = GameScreen.mapOffsetX + row * 14 + col * 45 + 22;
        this.posY = GameScreen.mapOffsetY + row * 45 - col * 14 + 22;
        if (type < 0) {
            // The minimap skips cells with negative health.
            this.health = -1;
        } else {
            if (isNew) {
                // Health follows the price, so the HQ (1000) has 1500.
                this.maxHealth = GameTables.prices[type] * 3 / 2;
                this.health = this.maxHealth;
            }
            // Only buildings get a sprite; update and paint must not be called on the shared
            // cells.
            this.sprite = new Briefing(buildingSheet);
            this.sprite.play(type, 0, 1);
        }
        GameScreen.buildOptions(this);
        GameScreen.addTileStat(this, 1);
    }

    public void update(long now, int ms) {
        this.sprite.update(ms);
        // A powered turret (type 3) shoots the nearest live enemy unit in range with the figures
        // of the infantry, type 10: range 60, damage 10 and accuracy 60 from initUnitStats, and as
        // in the units' attack scan, a shot every 500 ms, damage less the target's armor and no
        // shots at hidden units.
        if (this.type != 3 || this.state != 0 || (this.attackDelay -= ms) > 0) {
            return;
        }
        Unit target = null;
        // Starts at range squared, 3600; <= makes range 60 inclusive, and ties go to the unit
        // found last.
        int best = 60 * 60;
        // Only side 1 units are targets.
        for (int i = 0; i < GameScreen.unitCounts[1]; i++) {
            UnitGroup group = GameScreen.unitSlots[1][i];
            for (int j = 0; j < group.count; j++) {
                Unit unit = group.units[j];
                int distSq = MathUtil.distanceSq(unit.posX - this.posX, unit.posY - this.posY);
                if (unit.isAlive() && unit.getPriority() > 0 && distSq <= best) {
                    best = distSq;
                    target = unit;
                }
            }
        }
        if (target != null) {
            // The delay is reset only when a shot is fired; without a target it stays at 0 or
            // less, so the turret fires at once when one comes into range.
            this.attackDelay = 500;
            // 10 - armor may be 0 or less; a hit still deals at least 1.
            Projectiles.spawn(1, 10 - target.armor, now, 0, this.posX, this.posY, 60, 0, target, 0);
        }
    }

    public void takeDamage(int amount) {
        this.health -= amount;
    }

    public void destroy(int index) {
        GameScreen.addTileStat(this, -1);
    }

    /**
     * Sold: the cell becomes a free slot at once, so that the totals no longer count it.
     */
    public void demolish(int index) {
        GameScreen.addTileStat(this, -1);
        // The shared hidden cell, so saves keep only its type.
        placement = hidden;
        GameScreen.tiles[index] = placement;
        recalculate();
    }

    public static void clearPlacement() {
        placement = null;
    }

    public void repair() {
        this.health = this.maxHealth;
    }

    void draw(Graphics g) {
        paint(g, 0, 0, false);
    }

    /**
     * Draws at the tile's place in the main view, or at (x, y) when atXY is set.
     */
    public void paint(Graphics g, int x, int y, boolean atXY) {
        if (!atXY) {
            x = this.posX - GameScreen.cursor.viewX + GameScreen.cursor.screenX;
            y = this.posY - GameScreen.cursor.viewY + GameScreen.cursor.screenY;
        }
        this.sprite.draw(g, x, y);
        if (this.state == 2) {
            unpoweredSheet.drawFrame(0, g, x, y);
        }
    }

    /**
     * Power supply and demand of the buildings, their powered state, and the bit 1 << type of
     * every built type in GameScreen.availableMask (what isItemEnabled checks against requiredBuildings).
     */
    public static void recalculate() {
        Tile[] tiles = GameScreen.tiles;
        powerSupply = 0;
        powerDemand = 0;
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i].type >= 0) {
                if (power[tiles[i].type] > 0) {
                    powerSupply += power[tiles[i].type];
                } else {
                    powerDemand -= power[tiles[i].type];
                }
                // Bits are only added here; a demolished type keeps its bit.
                GameScreen.availableMask |= 1 << tiles[i].type;
            }
        }
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i].type >= 0) {
                // All buildings are powered or none are. With supply 50, spent 10 and demand 45,
                // 40 < 45 leaves every building unpowered.
                tiles[i].state = powerSupply - GameScreen.spentPower < powerDemand ? 2 : 0;
            }
        }
        GameScreen.needsRedraw = true;
    }

    /**
     * After a load: cursor neighbour markers saved with the grid go back to blank.
     */
    public static void clearSelectionMarkers() {
        for (int i = 0; i < GameScreen.tiles.length; i++) {
            // Comparing identity works only because the shared cells are single instances.
            if (GameScreen.tiles[i] == selectionMarker) {
                GameScreen.tiles[i] = blank;
            }
        }
    }
}
