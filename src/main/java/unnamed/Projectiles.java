package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The shots of the battle. Each one flies from its shooter's muzzle to its target, which it
 * follows, and explodes there; a hit calls takeDamage. Live shots form a list from active.
 */
public final class Projectiles {
    /** Milliseconds a shot needs per pixel. */
    private static final int MS_PER_PIXEL = 4;

    static Projectiles active;
    /** Sheet 107: frame kind - 1 is the shot; player shots use palettedImage, others image. */
    static Layer layer;
    static Image image;
    static Image palettedImage;
    /** The explosion sheet, animation 0 playing where a shot hits. */
    static Layer explosionSheet;
    static Image explosionImage;

    private Projectiles next;
    private int kind;
    private int side;
    /** Damage dealt on arrival; 0 for a miss. */
    private int damage;
    private DrawEntity target;
    private int startX, startY, x, y;
    private long time;

    /**
     * The shot hits with the shooter's accuracy in percent. A hit deals damage raised by
     * bonusPercent and by 10 % per attack level of the shooter, lowered by 10 % per defence level
     * of a target unit; upgradeLevel counts as both.
     */
    static void spawn(int kind, int damage, long now, Unit shooter, DrawEntity target, int bonusPercent) {
        spawn(kind, damage, now, shooter.side, shooter.getDrawX(), shooter.getDrawY(), shooter.accuracy,
                shooter.attackLevel + shooter.upgradeLevel, target, bonusPercent);
    }

    /** A shot of this side from (x, y), for a shooter of this accuracy and these attack levels. */
    static void spawn(int kind, int damage, long now, int side, int x, int y, int accuracy, int levels,
            DrawEntity target, int bonusPercent) {
        Projectiles shot = new Projectiles();
        shot.kind = kind;
        shot.side = side;
        shot.target = target;
        shot.startX = shot.x = x;
        shot.startY = shot.y = y;
        shot.time = now;
        // A random value 0..99 below accuracy hits: accuracy 60 hits about 60 shots in 100.
        if (Math.abs(GameScreen.random.nextInt()) % 100 < accuracy) {
            int percent = 100 + bonusPercent + 10 * levels;
            if (target instanceof Unit) {
                percent -= 10 * (((Unit) target).defenseLevel + ((Unit) target).upgradeLevel);
            }
            // Damage 10, bonus 0 and 2 levels give 120 %; a target with defence 1 brings it to 110
            // %, so 11.
            shot.damage = damage * percent / 100;
            if (shot.damage <= 0) {
                // A hit deals at least 1, so that 0 keeps meaning a miss.
                shot.damage = 1;
            }
        }
        // New shots go to the head of the list.
        shot.next = active;
        active = shot;
    }

    static void reset() {
        active = null;
    }

    /** Moves every shot on to the time now; a shot that reaches its target leaves the list. */
    static void tick(long now) {
        Projectiles previous = null;
        for (Projectiles shot = active; shot != null; shot = shot.next) {
            // The target is read every tick, so the shot follows it along a line recomputed from
            // its start point.
            int dx = shot.target.posX - shot.startX;
            int dy = shot.target.posY - shot.startY;
            // After 400 ms a shot has flown 100 pixels.
            int flown = (int) (now - shot.time) / MS_PER_PIXEL;
            int length = MathUtil.distance(dx, dy);
            // A target on the start point has length 0 and is reached on the first tick.
            if (flown < length) {
                shot.x = shot.startX + dx * flown / length;
                shot.y = shot.startY + dy * flown / length;
                // previous moves only past kept shots, so a removed shot is unlinked behind the
                // loop while its next is still followed.
                previous = shot;
                continue;
            }
            if (shot.damage > 0) {
                if (shot.side == 0) {
                    GameScreen.hitCount++;
                }
                shot.target.takeDamage(shot.damage);
                GameScreen.addEffect(0, shot.target.posX, shot.target.posY, explosionSheet, 0);
            }
            if (previous == null) {
                active = shot.next;
            } else {
                previous.next = shot.next;
            }
        }
    }

    static void draw(Graphics g) {
        for (Projectiles shot = active; shot != null; shot = shot.next) {
            // drawFrame draws from images[imageSet], so this swap takes effect only with imageSet
            // 0.
            layer.images[0] = shot.side == 0 ? palettedImage : image;
            layer.drawFrame(shot.kind - 1, g, shot.x - GameScreen.cursor.viewX + GameScreen.cursor.screenX,
                    shot.y - GameScreen.cursor.viewY + GameScreen.cursor.screenY);
        }
    }
}
