package unnamed;

import com.ea.sdk.SDKMIDlet;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs the game's own MIDlet in MicroEmulator's headless 320x240 device inside the test's JVM
 * (each test class gets a JVM of its own) and drives it through KeyCanvas like a player.
 */
final class Game {
    /**
     * These are the key codes the canvas receives for the direction and soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    static KeyCanvas canvas;
    static GameScreen screen;

    /** Starts the game once per JVM and waits until it reached the main menu (state 6). */
    static synchronized void toMainMenu() throws Exception {
        // The canvas is static, so the game starts once per JVM and later tests carry on from
        // where earlier ones left it.
        if (canvas == null) {
            // The emulator runs on a thread of its own, so the test thread stays free to poll.
            new Thread() {
                public void run() {
                    // With "--rms memory" the record stores live in memory, so each JVM starts
                    // with no saves.
                    Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                            "--resizableDevice", "320", "240", "--propertiesjad", "game.jad",
                            "unnamed.GameMIDlet"});
                }
            }.start();
            until("the MIDlet shows its canvas", () -> SDKMIDlet.a_3 != null
                    && Display.getDisplay(SDKMIDlet.a_3).getCurrent() instanceof KeyCanvas);
            canvas = (KeyCanvas) Display.getDisplay(SDKMIDlet.a_3).getCurrent();
            screen = canvas.surface;
            until("the language menu", () -> state() == 3 && currentMenu() != null);
            // FIRE takes the preselected answer of each question.
            press(FIRE);
            until("the sound question", () -> state() == 4 && currentMenu() != null);
            press(FIRE);
        }
        until("the main menu", () -> state() == 6);
    }

    /** Pause menu → quit → yes: back at the main menu. */
    static void quitLevel() throws Exception {
        press(RSK);
        until("the pause menu", () -> state() == 22);
        choose(35);
        until("the quit question", () -> state() == 24);
        choose(5);
        until("the main menu", () -> state() == 6 && currentMenu() != null);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void until(String what, Condition c) throws Exception {
        // This waits up to 20 s, polling every 10 ms. A failure reports the state and levelPhase
        // it got stuck in.
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + state() + ", levelPhase " + get("levelPhase") + ")");
            }
            Thread.sleep(10);
        }
    }

    /** Lets n frames pass: at least n * 50 ms and, unless the loop stands still for 2 s more, n updates of the game. */
    static void frames(int n) throws Exception {
        // This waits at least 50 ms per frame plus 20. For example, n 2 is at least 120 ms and at
        // most 2 s longer while frameCount keeps changing.
        long end = System.currentTimeMillis() + 50L * n + 20;
        Object seen = get("frameCount");
        for (int passed = 0; System.currentTimeMillis() < end || (passed <= n && System.currentTimeMillis() < end + 2000); ) {
            Thread.sleep(5);
            Object now = get("frameCount");
            // Changes are seen only between 5 ms polls, so two updates within one poll count once.
            passed += now.equals(seen) ? 0 : 1;
            seen = now;
        }
    }

    static void hold(int key, int frameCount) throws Exception {
        canvas.keyPressed(key);
        frames(frameCount);
        canvas.keyReleased(key);
        // The two frames after release let the game see it before the next key comes.
        frames(2);
    }

    static void press(int key) throws Exception {
        hold(key, 2);
    }

    static void keys(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
    }

    /** Moves a menu's cursor to the entry with this text id and selects it. */
    static void choose(int textId) throws Exception {
        until("menu item " + textId, () -> currentMenu() != null && index(currentMenu().ids, textId) >= 0);
        Menu menu = currentMenu();
        // This tries at most 20 DOWN presses. The menu is read again after each one, because a
        // press may replace it.
        for (int i = 0; i < 20 && menu.ids[menu.cursor] != textId; i++) {
            press(DOWN);
            until("the menu back", () -> currentMenu() != null);
            menu = currentMenu();
        }
        press(FIRE);
    }

    /** Play, chapter 1, the card (then as level `level`), briefing, loader: the level's story popup. */
    static void toLevel(int level) throws Exception {
        toMainMenu();
        choose(18);
        until("the chapter select", () -> state() == 7);
        choose(151);
        // A saved campaign asks first whether to overwrite it. Choice 5 answers yes.
        until("the chapter card or the overwrite question", () -> state() == 27 || state() == 33);
        if (state() == 33) {
            choose(5);
        }
        until("the chapter card", () -> state() == 27);
        // This is set on the card, before FIRE, so the level that follows is this one.
        GameScreen.currentLevel = level;
        press(FIRE);
        until("the briefing", () -> state() == 25);
        press(FIRE);
        until("the story popup", () -> state() == 21 && GameScreen.levelPhase == 3);
    }

    /** The first level, through its story popups to the base phase (levelPhase 1). */
    static void toBase() throws Exception {
        toLevel(0);
        closePopups();
    }

    /** LSK through the story popups to the base phase (levelPhase 1). */
    static void closePopups() throws Exception {
        // Each LSK closes one story popup.
        while (GameScreen.levelPhase == 3) {
            press(LSK);
        }
        until("the base phase", () -> GameScreen.levelPhase == 1);
    }

    static int index(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    static Menu currentMenu() throws Exception {
        return (Menu) get("currentMenu");
    }

    static int state() throws Exception {
        return ((Integer) get("state")).intValue();
    }

    static Object get(String name) throws Exception {
        // getDeclaredField finds only fields declared in GameScreen itself, not inherited ones.
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(screen, value);
    }

    static Object call(String name) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(screen);
    }

    /** The colour of a pixel of the screen buffer the game draws into. */
    static int pixel(int x, int y) throws Exception {
        // This reads the GameCanvas's private offscreen buffer by reflection.
        Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
        f.setAccessible(true);
        int[] rgb = new int[1];
        ((Image) f.get(canvas)).getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so only the colour is compared.
        return rgb[0] & 0xffffff;
    }
}
