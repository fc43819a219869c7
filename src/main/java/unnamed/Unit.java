/*
 * Models one battlefield unit: its health, morale, experience, cell path and sprites, moved
 * forward once per tick by update and drawn by draw. update first removes a dead unit. For side 1
 * it then runs the hiding animation, the timed pause, the morale check, patrol stepping and the
 * idle tile search. For every side it then moves one pixel along the path or toward a chase
 * target, fires at the first enemy unit or tile in range, and picks the animation. moveToward
 * fills the path from Directions.findPath and sets state 1, while retarget sends a side 1 unit to
 * a map point in state 2, which ends in a state 3 pause and then idle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Unit extends DrawEntity implements GameTables {
    /**
     * Length of pathX and pathY. Each entry is one cell coordinate stored as a byte, and a cell is
     * 16 pixels wide.
     */
    private static final int PATH_CAPACITY = 63 * 2;

    /**
     * Milliseconds left in the state 3 pause. It is set to 3000 when a retreat path ends and is
     * reduced by dt on each side 1 update.
     */
    private int pauseTimer = 0;
    /**
     * Shots fired by a side 1 unit since the last reset. Types 23 and 25 call retarget once this
     * count passes 5.
     */
    private int attackCount;

    /**
     * For type 23, the hidden state the animation is heading toward, while isHidden holds the
     * state already reached. draw skips the unit only while both are true.
     */
    boolean wantsHidden = false;
    private boolean isHidden = false;
    /**
     * Ranges from 0 to 2, because levelUp stops at 2. It indexes GameTables.levelTable and decides
     * how many chevrons draw shows.
     */
    int level = 0;
    int experience = 0;
    /**
     * Starting value of the morale check, before health lost and penalties are subtracted.
     */
    public int baseMorale = 100;
    /**
     * Set by takeDamage. It asks the next side 1 update for one morale check and is cleared by
     * that check.
     */
    private boolean wasHit = false;
    /**
     * When set, side 1 units run the morale check on every update, not only after a hit. resetAll
     * clears it.
     */
    public static boolean alwaysCheckMorale = false;
    private int morale = 0;
    /**
     * Set when a unit retreats, which blocks further morale checks. It is cleared when a type 23
     * or 25 unit retargets after its shots.
     */
    private boolean retreating = false;
    /**
     * Number of retreats so far. Any non-zero value turns off both the morale check and the 20
     * percent heal at the end of a pause.
     */
    private int retreatCount = 0;
    /**
     * Squared pixel distance is compared with rangeSquared, which is copied from range only in the
     * constructor. Changing range afterwards has no effect on the attack scans.
     */
    public int range = 65;
    private int rangeSquared = 65 * 65;

    private UnitGroup group;
    public int health;
    public int maxHealth;

    /**
     * Pixel offset inside a 16-pixel cell, from 0 to 15, set by setFormationSlot. It is added to
     * cell * 16 for each path target and to a blocked destination in moveToward.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Index into UnitGroup.offsets, giving this unit's place relative to the group's spawn point
     * and to every destination.
     */
    public int formationSlot;

    /**
     * Cell coordinates of the current path in walking order. moveToward fills entries 0 to
     * pathLength - 1.
     */
    private byte[] pathX = new byte[PATH_CAPACITY];
    private byte[] pathY = new byte[PATH_CAPACITY];
    /**
     * Number of path cells. A value of 0 means there is no path, which lets patrol stepping or the
     * idle search choose a new destination.
     */
    int pathLength;
    private int pathIndex;

    /**
     * Milliseconds per one-pixel step. A retreat divides it by 3, and it is multiplied back later.
     */
    int msPerPixel;
    private int moveProgress;
    /**
     * Ticks left in a retreat speed-up. update reduces it by one on every live tick, whatever the
     * side.
     */
    int retreatTicks = -1;
    /**
     * Set after a shot. It stops the idle search, and for walking types it keeps the heading from
     * the attack scan instead of from the movement.
     */
    private boolean engaged;
    /**
     * Milliseconds until the next shot may be fired. It is reduced by dt at the end of update, and
     * both scans fire only when it is at 0 or below.
     */
    private int attackDelay;
    private static final int STATE_IDLE = 0;

    /**
     * 0 idle, 1 moving along a path or chasing, 2 moving to a point chosen by retarget, 3 pausing
     * after reaching that point.
     */
    private int state;

    public int type;
    Layer sheet;
    Layer turretSheet;

    private Briefing sprite;
    /**
     * Index of the standing animation. Animation heading + 8 is the walk or hide animation, and
     * animation 16 is the turn, whose subFrame / 2 gives a heading.
     */
    private int heading;
    private int targetHeading;
    int imageSet;

    private Briefing turretSprite;
    int turretImageSet;
    private int turretHeading;
    /**
     * Position before this tick's movement. It is compared with the position at the end of update
     * to set dirty and changed.
     */
    private int lastX, lastY;

    /**
     * Tile that a type 22 unit chases once its path ends. It is dropped when that tile's health
     * reaches 0.
     */
    Tile target = null;
    private boolean chasing;

    /**
     * Each shot at a unit carries damage minus that unit's armor. Shots at tiles carry damage
     * unreduced.
     */
    short damage;
    short armor;
    /**
     * Index into the map's region arrays, or -1 when there is no patrol. patrolPoint is the
     * current point within that region.
     */
    private int patrolRegion;
    private int patrolPoint;
    private boolean loopPatrol;

    private static int instanceCount = 0;

    /** Hit chance of this unit's shots, in percent. */
    int accuracy;
    int attackLevel;
    int defenseLevel;
    int upgradeLevel;
    /** Set when a unit moves; GameScreen clears it after every frame. */
    static boolean changed;

/**
 * GameScreen.initUnitStats runs before any sprite is built, so sheet, turretSheet and range are
 * read as they stand after that call. A turret sprite exists only if turretSheet is non-null at
 * that point. The unit adds itself to the draw list, starts on heading 4, and derives rangeSquared
 * here, once.
 */
Unit(UnitGroup grp, int typeId) {
	instanceCount++;

    new StringBuffer().append("type: ").append(typeId).toString();

    this.type = typeId;
    wantsHidden = false;
    isHidden = false;
    patrolRegion = -1;
    patrolPoint = -1;
    loopPatrol = false;
    imageSet = 0;
    turretImageSet = 0;
    GameScreen.initUnitStats(this);

    GameScreen.addDrawable(this);
    this.sprite = new Briefing(this.sheet);
    this.heading = 4;
    this.targetHeading = 4;
    this.sprite.play(4, 0, 1);

    if (this.turretSheet != null) {
        this.turretSprite = new Briefing(this.turretSheet);
        this.turretHeading = 4;
        this.turretSprite.play(4, 0, 1);
    }

    this.group = grp;
    // The side is copied from the group. getSide and the side 1 block read this copy, while draw
    // and the attack scans read group.side.
    this.side = grp.side;
    this.state = STATE_IDLE;
    this.engaged = false;
    this.retreating = false;
    this.experience = 0;
    this.rangeSquared = this.range * this.range;
    super.dirty = true;
    this.retreatCount = 0;
}



    final void setFormationSlot(int slotIndex) {
        formationSlot = slotIndex;
        this.posX = group.spawnX + UnitGroup.offsets[slotIndex][0];
        this.posY = group.spawnY + UnitGroup.offsets[slotIndex][1];
        lastX = this.posX;
        lastY = this.posY;
        // The offset is shifted by 8 and wrapped into 0 to 15, with the extra + 16 keeping
        // negatives positive. For example, -10 gives ((-2) + 16) % 16 = 14, 0 gives 8 and 7 gives
        // 15.
        offsetX = (((UnitGroup.offsets[slotIndex][0] + 8) % 16) + 16) % 16;
        offsetY = (((UnitGroup.offsets[slotIndex][1] + 8) % 16) + 16) % 16;
        // Placing a unit in a slot also drops any path and returns it to idle.
        pathLength = 0;
        state = STATE_IDLE;
        super.dirty = true;
    }

    public final boolean isVisible() {
    	// The unit counts as visible up to 10 pixels left of or above the view. On the right and
    	// bottom it must lie within the view's width and height.
    	if (GameScreen.cursor.viewX > this.posX + 10 ||
    	    GameScreen.cursor.viewY > this.posY + 10 ||
    	    GameScreen.cursor.viewX + GameScreen.cursor.viewWidth < this.posX ||
    	    GameScreen.cursor.viewY + GameScreen.cursor.viewHeight < this.posY) {
    	        return false;
    	    }
    	return true;
    }
    

    final void draw(Graphics g) {
        // Map position converted to screen position: minus the view origin, plus the screen
        // origin.
        int drawX = this.posX + GameScreen.cursor.screenX - GameScreen.cursor.viewX;
        int drawY = this.posY + GameScreen.cursor.screenY - GameScreen.cursor.viewY;
        if (!isVisible()) {
            return;
        }
        // imageSet is written to the sheet before the hidden check, so the sheet carries this
        // unit's image set whenever its sprite is drawn.
        this.sheet.imageSet = this.imageSet;
        if (this.isHidden && this.wantsHidden == this.isHidden) {
              return;
        }
        this.sprite.draw(g, drawX, drawY);
        if (this.turretSprite != null) {
            this.turretSprite.layer.imageSet = this.turretImageSet;
            this.turretSprite.draw(g, drawX, drawY);
        }
        // Health bar, drawn only for a damaged unit: a 15-pixel outline, blue for side 0 and red
        // otherwise, around a green fill of width 15 * health / maxHealth. For example, 30 of 60
        // health gives 7 pixels.
        if (this.health < this.maxHealth) {
            g.setColor(0xff00);
            g.fillRect(drawX - 7, drawY - 10, (15 * this.health) / this.maxHealth, 2);
            if (this.group.side == 0) {
                  g.setColor(255);
            } else {
                  g.setColor(0xff0000);
            }
            g.drawRect(drawX - 7, drawY - 10, 15, 2);
        }
        // Level 2 falls through into case 1, so it draws its two extra chevrons and the level 1
        // chevron. Level 0 draws none.
        switch (this.level) {
            case 2:
                g.setColor(0xff7733);
                g.drawLine((drawX + 10), ((drawY - 10) + 2), (drawX + 10) + 3, (drawY - 10) + 2 + 3);
                g.drawLine((drawX + 10) + 3, (drawY - 10) + 2 + 3, (drawX + 10) + 6, ((drawY - 10) + 2));
                g.setColor(0xffff00);
                g.drawLine(drawX + 10, (drawY - 10) + 3, (drawX + 10) + 3, ((drawY - 10) + 3) + 3);
                g.drawLine((drawX + 10) + 3, ((drawY - 10) + 3) + 3, (drawX + 10) + 6, ((drawY - 10) + 3));
            case 1:
                g.setColor(0xffff00);
                g.drawLine(drawX + 10, (drawY - 10), (drawX + 10) + 3, (drawY - 10) + 3);
                g.drawLine((drawX + 10) + 3, (drawY - 10) + 3, (drawX + 10) + 6, (drawY - 10));
            default:
        }
    }

    /**
     * Moves the unit forward by dt milliseconds. The side 1 logic runs first, then one movement
     * step, then the unit and tile attack scans, then the animation choice. now is passed on to
     * each projectile spawned.
     */
    final void update(long now, int dt, boolean flag) {
        int moveX;
        int moveY;
        // A dead unit updates the kill or loss counter, removes itself from its group, and skips
        // all other work for this tick.
        if (this.health <= 0) {
            // Counted for the level statistics: enemies destroyed, own units lost.
            if (this.group.side == 1) {
                GameScreen.enemiesDestroyed++;
            } else if (this.group.side == 0) {
                GameScreen.unitsLost++;
            }
            this.group.removeUnit(this);
            return;
        }
        // Counts down on every live tick. Only the side 1 block reacts when it reaches 0.
        this.retreatTicks--;
        this.sprite.update(dt);
        if (this.turretSprite != null) {
            this.turretSprite.update(dt);
        }
        // This block holds only side 1 logic. Breaking out of it skips the rest of that logic, but
        // movement, attacks and animation still run.
        updateGameLogic: {
            if (this.side == 1) {
                if (this.loopPatrol) {
                    // Looping is cancelled as soon as either flag condition holds, and nothing
                    // here turns it back on.
                    if (Flags.values[9] < 5 || Flags.values[0] == 0) {
                        this.loopPatrol = false;
                    }
                }
                // retreatTicks reaches 0 exactly 20 ticks after a retreat set it. This undoes the
                // divide by 3 done then. Since retreatTicks starts at -1, it never reaches 0
                // otherwise.
                if (this.retreatTicks == 0) {
                    this.msPerPixel *= 3;
                }
                // Type 23 plays frame 8 + heading forward or in reverse, depending on wantsHidden.
                // isHidden copies wantsHidden only once that animation has finished.
                if (this.type == 23) {
                    if (this.wantsHidden != this.isHidden) {
                        if (this.sprite.animation == 8 + this.heading) {
                            if (this.sprite.finished) {
                                this.isHidden = this.wantsHidden;
                            }
                        } else if (!this.isHidden) {
                            this.sprite.play(8 + this.heading, 0, 1);
                        } else {
                            this.sprite.play(8 + this.heading, -1, -1);
                        }
                    } else if (this.sprite.animation < 8 || this.sprite.animation == 16) {
                        ;
                    } else if (this.sprite.animation == 8 + this.heading) {
                        if (this.sprite.finished) {
                            this.isHidden = this.wantsHidden;
                        }
                    } else {
                        if (this.isHidden) {
                            this.sprite.play(8 + this.heading, 0, 1);
                        } else {
                            this.sprite.play(8 + this.heading, -1, -1);
                        }
                        this.isHidden = !this.wantsHidden;
                    }
                    // wantsHidden is reset to true after every check, so the unit goes back to
                    // hiding unless wantsHidden is cleared again before the next update.
                    this.wantsHidden = true;
                }
                // While the pause has time left, morale, patrol and idle search are skipped.
                // Movement and firing still run.
                if (this.state == 3) {
                    this.pauseTimer -= dt;
                    if (this.pauseTimer >= 0) {
                        break updateGameLogic;
                    }
                    this.state = STATE_IDLE;
                    this.engaged = false;
                    this.pathLength = 0;
                    this.pathIndex = 0;
                    this.morale = 100;
                    if (this.retreatTicks > 0) {
                        this.msPerPixel *= 3;
                    }
                    if (this.retreatCount == 0) {
                        // Only a unit that has never retreated heals, by 20 percent of maxHealth,
                        // capped at maxHealth. For example, maxHealth 50 and health 20 give 30.
                        this.health += (this.maxHealth * 20) / 100;
                        if (this.health > this.maxHealth) {
                            this.health = this.maxHealth;
                        }
                    }
                    // After the pause, a unit whose group is not idle heads back to the group's
                    // home position.
                    if (!this.group.idle) {
                        this.moveToward((short) this.group.homeX, (short) this.group.homeY);
                    }
                }
                if (this.retreatCount != 0) {
                    ;
                } else if (this.retreating) {
                    ;
                } else if (this.wasHit || alwaysCheckMorale) {
                    if (this.type == 22) {
                        ;
                    } else {
                        // Morale check: baseMorale, minus the percent of health lost, minus 10 per
                        // penalty point. For example, 100 - 80 (at 20/100 health) - 0 = 20, which
                        // is 25 or less, so the unit retreats. It moves three times as fast
                        // for 20 ticks. retreatCount becomes non-zero, so the morale check never runs again.
                        this.morale = this.baseMorale;
                        int healthLost = 100 - ((100 * this.health) / this.maxHealth);
                        this.morale -= healthLost;
                        this.morale -= UnitGroup.penalties[0] * 10;
                        if (this.morale <= 25) {
                            this.retreatCount++;
                            this.retarget();
                            this.retreating = true;
                            this.msPerPixel /= 3;
                            this.retreatTicks = 20;
                        }
                        this.wasHit = false;
                    }
                }
                // Patrol stepping advances only once the current path is used up. Past the last
                // point, a unit with loopPatrol set loops back to point 0. Otherwise the group goes idle
                // and the patrol is dropped.
                if (this.pathLength != 0) {
                    ;
                } else if (this.patrolRegion != -1) {
                    this.patrolPoint++;
                    if (this.patrolPoint > GameScreen.cursor.map.regionSizes[this.patrolRegion]) {
                        this.group.idle = true;
                        this.patrolRegion = -1;
                        this.patrolPoint = -1;
                    } else if (this.patrolPoint == GameScreen.cursor.map.regionSizes[this.patrolRegion]) {
                        if (this.loopPatrol) {
                            this.patrolPoint = 0;
                            this.moveToward(GameScreen.cursor.map.regionXs[this.patrolRegion][this.patrolPoint], GameScreen.cursor.map.regionYs[this.patrolRegion][this.patrolPoint]);
                        } else {
                            this.group.idle = true;
                            this.patrolRegion = -1;
                            this.patrolPoint = -1;
                        }
                    } else {
                        this.moveToward(GameScreen.cursor.map.regionXs[this.patrolRegion][this.patrolPoint], GameScreen.cursor.map.regionYs[this.patrolRegion][this.patrolPoint]);
                    }
                } else if (!this.group.idle || this.engaged) {
                    ;
                } else {
                    // Each type tries its preferred tile kinds in order, and -1 means none was
                    // found. Type 22 tries 7, then 9, then 0, type 24 tries 2 then 5, and types
                    // without a case pass -1.
                    int found;
                    switch (this.type) {
                        case 21:
                            found = GameScreen.findNearestTile(this.posX, this.posY, 1, true, this);
                            break;
                        case 22:
                            found = GameScreen.findNearestTile(this.posX, this.posY, 7, false, this);
                            if (found == -1) {
                                found = GameScreen.findNearestTile(this.posX, this.posY, 9, false, this);
                            }
                            if (found == -1) {
                                found = GameScreen.findNearestTile(this.posX, this.posY, 0, true, this);
                            }
                            break;
                        case 23:
                            found = GameScreen.findNearestTile(this.posX, this.posY, 0, true, this);
                            break;
                        case 24:
                            found = GameScreen.findNearestTile(this.posX, this.posY, 2, false, this);
                            if (found == -1) {
                                found = GameScreen.findNearestTile(this.posX, this.posY, 5, true, this);
                            }
                            break;
                        default:
                            found = GameScreen.findNearestTile(this.posX, this.posY, -1, true, this);
                            break;
                    }
                    if (found != -1) {
                        // the high half holds the x coordinate, the low half the y coordinate
                        this.moveToward((short) (found >> 16), (short) found);
                    }
                }
            }
        }
            // Movement time builds up only while there is something to move toward. One pixel step
            // costs msPerPixel milliseconds, so a larger msPerPixel means slower movement. At most one step
            // is taken per update, and any leftover time carries over.
            if (this.pathLength != 0 || this.chasing) {
                this.moveProgress += dt;
            }
            moveX = 0;
            moveY = 0;
            this.lastX = this.posX;
            this.lastY = this.posY;
            // A chaser takes one straight or diagonal pixel step toward the target per update. A
            // null target counts as reached at once.
            if (this.chasing) {
                boolean arrived = false;
                if (this.target == null) {
                    arrived = true;
                } else if (this.target.health <= 0) {
                    this.chasing = false;
                    this.engaged = false;
                    this.target = null;
                } else if (this.moveProgress > this.msPerPixel) {
                    if (this.target.posX > this.posX) {
                        moveX = 1;
                    } else if (this.target.posX < this.posX) {
                        moveX = -1;
                    }
                    if (this.target.posY > this.posY) {
                        moveY = 1;
                    } else if (this.target.posY < this.posY) {
                        moveY = -1;
                    }
                    this.posX += moveX;
                    this.posY += moveY;
                    this.moveProgress -= this.msPerPixel;
                    if (MathUtil.distanceSq(this.target.posX - this.posX, this.target.posY - this.posY) < 22) {
                        arrived = true;
                    }
                }
                // On arrival, every side 0 unit and every tile within a distanceSq of 32 (2 << 4)
                // takes damage equal to this unit's health. The unit then takes its own full
                // health, so its health becomes 0 and the next update removes it.
                if (arrived) {
                    int i = 0;
                    while (i < GameScreen.unitCounts[0]) {
                        UnitGroup g = GameScreen.unitSlots[0][i];
                        int memberPos = 0;
                        while (memberPos < g.count) {
                            Unit u = g.units[memberPos];
                            if (MathUtil.distanceSq(u.posX - this.posX, u.posY - this.posY) <= (2 << 4)) {
                                u.takeDamage(this.health);
                            }
                            memberPos = memberPos + 1;
                        }
                        i = i + 1;
                    }
                    i = 0;
                    while (i < GameScreen.tiles.length) {
                        Tile tile = GameScreen.tiles[i];
                        if (!(tile == null || MathUtil.distanceSq(tile.posX - this.posX, tile.posY - this.posY) > (2 << 4))) {
                            tile.takeDamage(this.health);
                        }
                        i = i + 1;
                    }
                    takeDamage(this.health);
                }
            } else if (this.pathIndex < this.pathLength - 1) {
                // The step direction is the cell difference between the current path cell and the
                // next one. A pixel step is taken only after moveProgress has gone past
                // msPerPixel.
                moveX = this.pathX[this.pathIndex + 1] - this.pathX[this.pathIndex];
                moveY = this.pathY[this.pathIndex + 1] - this.pathY[this.pathIndex];
                if (this.moveProgress > this.msPerPixel) {
                    this.posX += moveX;
                    this.posY += moveY;
                    this.moveProgress -= this.msPerPixel;
                }
                // Target pixel = next cell * 16 + offset. For example, cell 4 with offsetX 8 gives
                // 72.
                int targetX = (this.pathX[this.pathIndex + 1] << 4) + this.offsetX;
                int targetY = (this.pathY[this.pathIndex + 1] << 4) + this.offsetY;
                // Going past the target on the moving axis snaps the position back to it and moves
                // on to the next cell. x is tested before y, so at most one axis snaps per update.
                if (moveX > 0 && this.posX > targetX) {
                    this.posX = targetX;
                    this.pathIndex++;
                } else if (moveX < 0 && this.posX < targetX) {
                    this.posX = targetX;
                    this.pathIndex++;
                } else if (moveY < 0 && this.posY < targetY) {
                    this.posY = targetY;
                    this.pathIndex++;
                } else if (moveY > 0 && this.posY > targetY) {
                    this.posY = targetY;
                    this.pathIndex++;
                }
             } else if (this.pathLength != 0) {
                this.pathLength = 0;
                if (this.type == 22 && this.target != null) {
                        this.chasing = true;
                        this.engaged = true;
                    this.state = 1;
                } else if (this.state == 2) {
                    this.pauseTimer = 3000;
                    this.state = 3;
                    this.heading = this.targetHeading;
                    if (this.sprite.animation != this.heading) {
                        this.sprite.play(this.heading, 0, 1);
                    }
                    return;
                } else {
                    this.state = STATE_IDLE;
                }
            }
            scanUnits: {
                // Attack scan. It runs only once attackDelay has run out, and type 22 never fires.
                // Each side scans the other side's groups. Units with isHidden set are skipped.
                // The first enemy inside range gets one projectile, whose damage is reduced by
                // that enemy's armor.
                if (this.attackDelay <= 0 && this.type != 22) {
                    UnitGroup[] groups;
                    int groupCount;
                    if (this.group.side == 0) {
                        groups = GameScreen.unitSlots[1];
                        groupCount = GameScreen.unitCounts[1];
                    } else {
                        if (this.group.side != 1) {
                            break scanUnits;
                        }
                        groups = GameScreen.unitSlots[0];
                        groupCount = GameScreen.unitCounts[0];
                    }
                    for (int i = 0; i < groupCount; i++) {
                        Unit[] units = groups[i].units;
                        int total = groups[i].count;
                        for (int enemyIndex = 0; enemyIndex < total; enemyIndex++) {
                            if (!units[enemyIndex].isHidden) {
                                int dx = units[enemyIndex].posX - this.posX;
                                int dy = units[enemyIndex].posY - this.posY;
                                int distSq = (dx * dx) + (dy * dy);
                                if (distSq <= this.rangeSquared) {
                                    switch (this.type) {
                                        case 13:
                                        case 23:
                                        case 25:
                                            break;
                                        case 15:
                                        case 16:
                                        case 24:
                                            this.turretHeading = MathUtil.angle(dx, dy, this.turretHeading);
                                            if (this.turretSprite.animation != this.turretHeading) {
                                                this.turretSprite.play(this.turretHeading, 0, 1);
                                            }
                                            break;
                                        default:
                                            this.targetHeading = MathUtil.angle(dx, dy, this.targetHeading);
                                            this.heading = this.targetHeading;
                                            break;
                                    }
                                    // Shot kind and delay in the unit scan: type 11 gets kind 2
                                    // and 1500 ms, type 21 gets kind 3 and 2000 ms, all others get
                                    // kind 1 and 500 ms.
                                    int shotKind;
                                    if (this.type == 11) {
                                        this.attackDelay = 1500;
                                        shotKind = 2;
                                    } else if (this.type == 21) {
                                        this.attackDelay = 2000;
                                        shotKind = 3;
                                    } else {
                                        this.attackDelay = 500;
                                        shotKind = 1;
                                    }
                                    // The delay is cut by the level's percentage. For example, 500
                                    // with a table entry of 20 becomes 400. Column 1 of the same
                                    // row goes to Projectiles.spawn.
                                    this.attackDelay -= (this.attackDelay * GameTables.levelTable[this.level][0]) / 100;
                                    Projectiles.spawn(shotKind, this.damage - units[enemyIndex].armor, now, this, units[enemyIndex], GameTables.levelTable[this.level][1]);
                                    // For side 0, experience counts shots fired. It is compared with
                                    // the threshold of the next level, and there is no counting at
                                    // level 2.
                                    if (this.group.side == 0 && this.level < 2) {
                                        this.experience++;
                                        if (this.experience > GameTables.thresholds[this.level + 1]) {
                                            this.levelUp();
                                        }
                                    } else if (this.group.side == 1) {
                                        this.attackCount++;
                                        if ((this.type == 25 || this.type == 23) && this.attackCount > 5) {
                                            this.retreating = false;
                                            this.retarget();
                                            this.attackCount = 0;
                                        }
                                    }
                                    this.engaged = true;
                                    break scanUnits;
                                }
                            }
                        }
                    }
                    // No enemy was in range, so engaged is cleared. When attackDelay is still
                    // positive, engaged keeps its old value.
                    this.engaged = false;
                }
            }
            scanTiles: {
                // Tile attacks are made only by units not on side 0, with no armor reduction. If
                // the unit scan fired, attackDelay is positive again, so this scan is skipped that
                // tick.
                if (this.attackDelay <= 0 && this.group.side != 0 && this.type != 22) {
                    Tile[] ts = GameScreen.tiles;
                    for (int i2 = 0; i2 < ts.length; i2++) {
                        // Tiles with a negative type are never targeted.
                        if (ts[i2].type >= 0) {
                            DrawEntity victim = ts[i2];
                            int dx2 = victim.posX - this.posX;
                            int dy2 = victim.posY - this.posY;
                            int distSq2 = (dx2 * dx2) + (dy2 * dy2);
                            if (distSq2 <= this.rangeSquared) {
                                switch (this.type) {
                                    case 13:
                                    case 23:
                                    case 25:
                                        break;
                                    case 15:
                                    case 16:
                                    case 24:
                                        this.turretHeading = MathUtil.angle(dx2, dy2, this.turretHeading);
                                        if (this.turretSprite.animation != this.turretHeading) {
                                            this.turretSprite.play(this.turretHeading, 0, 1);
                                        }
                                        break;
                                    default:
                                        this.targetHeading = MathUtil.angle(dx2, dy2, this.targetHeading);
                                        this.heading = this.targetHeading;
                                        break;
                                }
                                int tileShotKind;
                                // Tile shots use their own table: types 11 and 25 get kind 2 and
                                // 1500 ms, types 15, 16, 21 and 23 get kind 3 and 2000 ms, and
                                // others get kind 1 and 500 ms.
                                switch (this.type) {
                                    case 11:
                                    case 25:
                                        this.attackDelay = 1500;
                                        tileShotKind = 2;
                                        break;
                                    case 15:
                                    case 16:
                                    case 21:
                                    case 23:
                                        this.attackDelay = 2000;
                                        tileShotKind = 3;
                                        break;
                                    default:
                                        this.attackDelay = 500;
                                        tileShotKind = 1;
                                        break;
                                }
                                this.attackDelay -= (this.attackDelay * GameTables.levelTable[this.level][0]) / 100;
                                Projectiles.spawn(tileShotKind, this.damage, now, this, victim, GameTables.levelTable[this.level][1]);
                                if (this.group.side == 0 && this.level < 2) {
                                    this.experience++;
                                    if (this.experience > GameTables.thresholds[this.level + 1]) {
                                        this.levelUp();
                                    }
                                } else if (this.group.side == 1) {
                                    this.attackCount++;
                                    if ((this.type == 25 || this.type == 23) && this.attackCount > 5) {
                                        this.retreating = false;
                                        this.retarget();
                                        this.attackCount = 0;
                                    }
                                }
                                this.engaged = true;
                                break scanTiles;
                            }
                        }
                    }
                    this.engaged = false;
                }
            }


// The animation is chosen by state. States 3 and above leave the sprite as it is.
switch (state) {
case STATE_IDLE:
    // A type 23 unit's 8 + heading animation is never cut short.
    if (type == 23 && sprite.animation == 8 + heading && !sprite.finished) break;
    // A standing unit restarts its standing animation only when a different animation is playing.
    if (sprite.animation != 16) {
        if (sprite.animation != heading) {
            sprite.play(heading, 0, 1);
        }
        } else {
        // Frame 16 is the turn. A standing unit waits until the turn reaches heading before it
        // holds still.
        if ((sprite.subFrame >> 1) == heading) {
            sprite.play(heading, 0, 1);
        }
    }
    break;
case 1: // fall through
case 2:
    switch (type) {
        case 13: // fall through
        case 15: // fall through
        case 16: // fall through
        case 23: // fall through
        case 24: // fall through
        case 25:
            if (type == 23 && sprite.animation == 8 + heading && !sprite.finished) break;
            // Rotating types turn step by step through frame 16, starting from subFrame heading
            // * 2. The sign of goRight picks the turning direction from how far apart the two
            // headings are, with 4 as the dividing line. heading follows subFrame / 2 until it
            // reaches targetHeading.
            targetHeading = MathUtil.angle(moveX, moveY, heading);
            if (heading != targetHeading && sprite.animation != 16) {
                int diff;
                // Worked turns: heading 1 to 6 gives diff -5, so goRight is -1. Heading 2 to 4
                // gives diff -2, so goRight is 1. A difference of exactly 4 matches no test and
                // keeps goRight at 1.
                int delta = ((diff = heading - targetHeading) < 0) ? -1 : 1;
                int goRight = 1;
                if (diff > -4 && delta == -1) goRight = 1;
                if (diff < -4 && delta == -1) goRight = -1;
                if (diff < 4 && delta == 1) goRight = -1;
                if (diff > 4 && delta == 1) goRight = 1;
                sprite.play(16, heading << 1, goRight);
            }
            // During a turn, heading follows the turn frame on every update. The turn ends by
            // playing the standing animation of the heading reached.
            if (sprite.animation == 16) {
                heading = sprite.subFrame >> 1;
                if (heading == targetHeading) {
                    sprite.play(heading, 0, 1);
                }
            }
            break;
        default:
            // Walking frames are heading + 8. While engaged, the heading comes from the attack
            // scan instead of the movement.
            if (!engaged) {
                targetHeading = MathUtil.angle(moveX, moveY, targetHeading);
                heading = targetHeading;
            }
            if (sprite.animation != heading + 8) {
                sprite.play(heading + 8, 0, 1);
            }
            break;
    }
    break;
default:
    break;
}
// A side 0 type 12 unit calls disarmMinesNear at its position, with 6400, on every update that
// gets this far.
if ((group.side == 0) && (type == 12)) {
    GameScreen.disarmMinesNear(posX, posY, 6400);
}
// The countdown may go below 0, and the scans fire whenever it is at 0 or below.
attackDelay -= dt;
// Both the unit's dirty flag and the shared changed flag are set only when the position moved this
// tick.
if (lastX != posX || lastY != posY) {
    super.dirty = changed = true;
}
}

/**
 * Level is capped at 2. The bonuses of the new level raise maxHealth and msPerPixel by percentages, and
 * the unit is fully healed. For example, maxHealth 100 with a bonus of 25 becomes 125.
 */
final void levelUp() {
    if (this.level < 2) {
        this.level++;
        this.maxHealth += (this.maxHealth * GameTables.levelTable[this.level][2]) / 100;
        this.msPerPixel += (this.msPerPixel * GameTables.levelTable[this.level][3]) / 100;
        this.health = this.maxHealth;
    }
}

    /**
     * Plans a cell path to a destination shifted by this unit's formation offset. It sets state 1
     * when a path of at least two cells exists, and otherwise sends a side 1 unit to retarget.
     */
    final void moveToward(short destX, short destY) {
        int checkX = destX + UnitGroup.offsets[this.formationSlot][0];
        int checkY = destY + UnitGroup.offsets[this.formationSlot][1];
        // If the shifted destination is blocked, the in-cell offset is added and the point walks
        // halfway back toward the unit each pass. For example, x 200 with posX 100 goes to 150,
        // then 125, then 113, stopping at a cell value of 1 or below or once the step is zero.
        if (MapView.isBlocked(checkX, checkY)) {
            destX = (short) (destX + this.offsetX);
            destY = (short) (destY + this.offsetY);
            int stepX;
            int stepY;
            // walk back toward the unit until a passable cell is found
            for (; Directions.matrix[destY / 16][destX / 16] > 1; destX += stepX, destY += stepY) {
                stepX = (this.posX - destX) / 2;
                stepY = (this.posY - destY) / 2;
                if (stepX == 0 && stepY == 0) {
                    break;
                }
            }
            checkX = destX;
            checkY = destY;
        }
        int startX = this.posX / 16;
        int startY = this.posY / 16;
        short endX;
        short endY;
        // If the shifted destination falls in the unit's own cell, the unshifted destination's
        // cell is used as the end instead.
        if (checkX / 16 == startX && checkY / 16 == startY) {
            endX = (short) (destX / 16);
            endY = (short) (destY / 16);
        } else {
            endX = (short) (checkX / 16);
            endY = (short) (checkY / 16);
        }
        // A cell value above 1 counts as impassable. Here the method returns with no path and no
        // retarget.
        if (Directions.matrix[endY][endX] > 1) {
            return;
        }
        int length = Directions.findPath(startX, startY, endX, endY);
        if (length > 1) {
            if (this.pathX == null) {
                this.pathX = new byte[PATH_CAPACITY];
            }
            if (this.pathY == null) {
                this.pathY = new byte[PATH_CAPACITY];
            }
            this.pathLength = length - 1;
            this.pathIndex = 0;
            // Directions.pathXs is copied in reverse, and its entry 0 is left out. For example,
            // length 4 gives pathLength 3 and pathX = pathXs[3], pathXs[2], pathXs[1].
            for (int step = this.pathLength; step > 0; step--) {
                this.pathX[this.pathLength - step] = Directions.pathXs[step];
                this.pathY[this.pathLength - step] = Directions.pathYs[step];
            }
            this.state = 1;
            return;
        }
        // When no path of at least two cells is found, a side 1 unit picks a new point instead,
        // but not for a point retarget picked (state 2), which would pick again without end.
        if (this.group.side == 1 && this.state != 2) {
            retarget();
        }
    }

    /**
     * Resets the three static fields shared by all units. Instances are not touched.
     */
    static void resetAll() {
        alwaysCheckMorale = false;
        instanceCount = 0;
        changed = false;
    }

    final boolean isAlive() {
        return health > 0;
    }

    /** Hidden units do not count. */
    public final int getPriority() {
        return isHidden ? 0 : 1;
    }

    public final void takeDamage(int dmg) {
        // A unit with no group ignores damage.
        if (this.group == null) {
            return;
        }
        // Every hit removes at least 1 health. Health is clamped at 0, and the hit triggers a
        // morale check on side 1.
        if (dmg <= 0) {
            dmg = 1;
        }
        this.health -= dmg;
        if (this.health < 0) {
            this.health = 0;
        }
        this.wasHit = true;
    }

    public final int getSide() {
        // Any side other than 0 is reported as 1.
        if (side == 0) {
            return 0;
        }
        return 1;
    }

    private void retarget() {
        int pointIndex;
        // pickSafePoint returning -1 leaves the unit's state and path unchanged.
        pointIndex = GameScreen.cursor.map.pickSafePoint();
        if (pointIndex == -1) {
            return;
        }
        this.state = 2;
        moveToward(GameScreen.cursor.map.hotspots[pointIndex][0], GameScreen.cursor.map.hotspots[pointIndex][1]);
        StringBuffer itoa = new StringBuffer();
        itoa.append("id ");
        itoa.append(pointIndex);
        itoa.toString();
        // moveToward sets state 1 on a path. State 2 makes the unit pause when it arrives.
        this.state = 2;
    }

    public final int getX() {
        // Position plus point 0 of the main sheet for the current animation frame, so the result
        // changes with the frame.
        return this.posX + this.sheet.getPoint(this.sprite.animation, this.sprite.subFrame, 0, 0);
    }

    public final int getY() {
        return this.posY + this.sheet.getPoint(this.sprite.animation, this.sprite.subFrame, 0, 1);
    }

    public final int getDrawX() {
        // Uses point 0 of the turret sheet when there is a turret, and otherwise point 1 of the
        // main sheet.
        if (this.turretSheet != null) {
            return this.posX + this.turretSheet.getPoint(this.turretSprite.animation, this.turretSprite.subFrame, 0, 0);
        }
        return this.posX + this.sheet.getPoint(this.sprite.animation, this.sprite.subFrame, 1, 0);
    }

    public final int getDrawY() {
        if (this.turretSheet != null) {
            return this.posY + this.turretSheet.getPoint(this.turretSprite.animation, this.turretSprite.subFrame, 0, 1);
        }
        return this.posY + this.sheet.getPoint(this.sprite.animation, this.sprite.subFrame, 1, 1);
    }

    /**
     * patrolPoint starts at -1 so the first update advances it to point 0. Clearing the path lets
     * that step run on the next tick.
     */
    public final void setPatrol(int regionId, boolean looping) {
        this.patrolRegion = regionId;
        this.patrolPoint = -1;
        this.loopPatrol = looping;
        this.group.idle = false;
        this.pathLength = 0;
    }
    }
