/*
 * Exercises several UI helpers outside a running game. It checks how Menu moves its cursor and
 * cycles value items, and how Playback splits text into lines, pages through it and auto-scrolls
 * over time. It also checks that Sound stops the current track before it starts a different one.
 * Playback gets a small fixed font made by text(), so line breaks depend only on pixel widths.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.media.Player;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Menu's navigation and value cycling, Playback's wrapping, paging and auto-scroll, and Sound's
 * switch of tracks (no game running).
 */
public class MenuRulesTest {
    @Test
    public void navigationWrapsBothWaysAndSkipsTheHiddenEntry() {
        Menu m = new Menu(0);
        m.addItem(10);
        m.addItem(11);
        m.addItem(12);
        // With entry 1 hidden, moving forward from entry 0 lands on 2 and then wraps to 0. Moving
        // back wraps from 0 to 2 and then goes to 0 without stopping at 1.
        m.skipEntry1();
        m.moveForward();
        assertEquals(2, m.cursor);
        m.moveForward();
        assertEquals(0, m.cursor);
        m.moveBack();
        assertEquals(2, m.cursor);
        m.moveBack();
        assertEquals(0, m.cursor);
        m.unskipEntry1();
        m.moveForward();
        assertEquals(1, m.cursor);
    }

    @Test
    public void valueItemsCycleUpToTheirMaximumThenWrapToZero() {
        Menu m = new Menu(0);
        m.addItem(1);
        m.addValueItem(48, (byte) 3, (byte) 2);
        // Item 1 is a plain item, so its value stays 0.
        m.increaseValue();
        assertEquals(0, m.itemValues[0]);
        m.moveForward();
        // The value item starts at 2 with a maximum of 3. It rises to 3 and then wraps to 0.
        m.increaseValue();
        assertEquals(3, m.itemValues[1] & 0xff);
        m.increaseValue();
        assertEquals(0, m.itemValues[1] & 0xff);
        m.setValue(48, 1);
        m.increaseValue();
        assertEquals(2, m.itemValues[1] & 0xff);
        // Bits 8 to 15 of the entry keep the maximum, 3.
        assertEquals(3, m.itemValues[1] >> 8 & 0xff);
    }

    // A font of 10-pixel lines whose chars advance 6 pixels; the glyph image is not needed to lay out.
    private static Playback text(String s, int width, int height) {
        byte[] font = {10, 2, 1, 0, 32, 0, 95};
        byte[] data = new byte[7 + 95];
        System.arraycopy(font, 0, data, 0, 7);
        for (int i = 7; i < data.length; i++) {
            data[i] = 5;
        }
        return new Playback(-1, null, new Label(s, 1), Draw.createFont(null, data), width, height);
    }

    @Test
    public void textBreaksAtBarsAndSpacesAndPagesUntilTheLastLineShows() {
        // A 30-pixel width fits five 6-pixel chars, so the text splits at the space and at the bar
        // into three lines.
        Playback p = text("aaaa bbbb|cc", 30, 80);
        assertEquals(3, p.data[0]);
        assertEquals(4, p.data[2]);
        assertEquals(5, p.data[3]);
        assertFalse(p.hasNext());
        StringBuffer s = new StringBuffer("0");
        for (int i = 1; i < 20; i++) {
            s.append('|').append(i);
        }
        p = text(s.toString(), 300, 80);
        assertEquals(20, p.data[0]);
        assertEquals(8, p.step);
        assertFalse(p.hasPrevious());
        p.advance();
        p.advance();
        assertEquals(16, p.position);
        assertFalse(p.hasNext());
        p.advance();
        assertEquals(16, p.position);
        p.retreat();
        p.retreat();
        p.retreat();
        assertEquals(0, p.position);
        // Eight lines fill exactly one page, so there is no next page.
        p = text("0|1|2|3|4|5|6|7", 300, 80);
        assertFalse(p.hasNext());
    }

    @Test
    public void autoScrollWaitsTwoSecondsThenMovesALineASecondAndStartsOver() {
        Playback p = text("a|b|c", 300, 80);
        // Nothing moves until 2000 ms have passed.
        p.update(1999);
        p.update(1);
        assertEquals(0, p.position);
        // Half a second in, the text has slid 5 of a line's 10 pixels.
        p.update(500);
        assertEquals(0, p.position);
        assertEquals(5, p.offset);
        p.update(500);
        assertEquals(1, p.position);
        assertEquals(0, p.offset);
        p.update(1000);
        p.update(1000);
        assertEquals(0, p.position);
        p.update(1000);
        assertEquals(0, p.position);
        assertEquals(0, p.offset);
    }

    @Test
    public void playStopsTheTrackThatIsPlayingButNotTheSameOne() throws Exception {
        // Replaces the tracks in Sound's private table with proxies that record each Player method
        // called, tagged with the track id.
        Field f = Sound.class.getDeclaredField("players");
        f.setAccessible(true);
        Vector calls = new Vector();
        for (int id = 104; id <= 105; id++) {
            String track = " " + id;
            ((Hashtable) f.get(null)).put(new Integer(id), Proxy.newProxyInstance(Player.class.getClassLoader(),
                    new Class[] {Player.class}, (player, method, args) -> {
                        calls.addElement(method.getName() + track);
                        return null;
                    }));
        }
        Sound.setEnabled(true);
        // Playing 104 again does not stop it. Switching to 105 stops 104 first.
        Sound.play(104);
        Sound.play(104);
        Sound.play(105);
        assertEquals("[setLoopCount 104, start 104, setLoopCount 104, start 104, stop 104, setLoopCount 105, start 105]",
                calls.toString());
    }
}
