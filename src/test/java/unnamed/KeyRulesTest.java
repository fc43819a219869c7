/*
 * Checks key input through a new KeyCanvas: the event queue keeps only the newest fifteen press
 * and release events, a key code and its negated form map to the same action bit, and a digit
 * sequence in GameScreen.handleKeys fails if a wrong digit comes partway through.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** KeyCanvas's event queue and key mapping, and a wrong key breaking a handleKeys sequence. */
public class KeyRulesTest {
    @Test
    public void theQueueKeepsTheNewestFifteenEventsInOrder() throws Exception {
        Game.toMainMenu();
        KeyCanvas c = new KeyCanvas();
        for (int code = -1; code >= -7; code--) {
            c.keyPressed(code);
        }
        for (int code = '0'; code <= '9'; code++) {
            c.keyReleased(code);
        }
        // Seventeen events go in, but only fifteen are kept, so the presses of -1 and -2 are lost.
        // -3 maps to 4 and each later event doubles the bit, so the releases of '0' to '9' give
        // 128 up to 65536.
        int[] expected = {4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536};
        for (int i = 0; i < expected.length; i++) {
            // The first five events left are the presses of -3 to -7, which are type 1; the ten
            // releases after them are type 2.
            assertEquals(i < 5 ? 1 : 2, c.eventTypes[c.queueHead]);
            assertEquals(expected[i], c.nextKeyAction());
            c.skipEvent();
        }
        assertFalse(c.hasEvents());
        assertEquals(0, c.nextKeyAction());
    }

    @Test
    public void bothFormsOfACodeMapToOneBitAndUnknownCodesToNone() throws Exception {
        Game.toMainMenu();
        KeyCanvas c = new KeyCanvas();
        int[] codes = {-1, 1, -2, 2, -3, 3, -4, 4, -5, 5, -6, 6, -7, 7, '*', '#', -8, 8, 0, 'a'};
        // '*' and '#' map to the two bits above the digits. -8, 8, 0 and 'a' map to no bit.
        int[] bits = {1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 32, 32, 64, 64, 131072, 262144, 0, 0, 0, 0};
        for (int i = 0; i < codes.length; i++) {
            c.keyPressed(codes[i]);
            assertEquals("code " + codes[i], bits[i], c.nextKeyAction());
            c.skipEvent();
        }
    }

    @Test
    public void aWrongKeyBreaksASequence() throws Exception {
        Game.toMainMenu();
        GameScreen.disabledMask = 6;
        // The '0' breaks 1-3-1-7, and the '1','7' after it do not complete the sequence, so the
        // mask stays 6.
        Game.keys('1', '3', '0', '1', '7');
        assertEquals(6, GameScreen.disabledMask);
    }
}
