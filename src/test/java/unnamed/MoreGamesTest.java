/*
 * Tests the product screen, which is reached from main menu entry 41 and runs as state 18. The
 * first pass checks the entry, product and button indexes after each key and the link that FIRE
 * sets up, then goes back to the menu. The second pass confirms a product with LSK, and the test
 * then watches the emulator's messages for the platform request and for the MIDlet being
 * destroyed.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.midlet.MIDlet;
import com.ea.sdk.SDKMIDlet;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The "more games" screen (main menu item 41, state 18), browsed and confirmed by keys. */
public class MoreGamesTest {
    @Test
    public void browsesTheProductsAndHandsTheChosenLinkToThePlatform() throws Exception {
        final Vector<String> messages = new Vector<String>();
        // Collects every message the emulator shows, so the test can find the URL request made to
        // the platform.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                messages.addElement(text);
            }
        });
        Game.toMainMenu();
        Game.choose(41);
        Game.until("the product screen", () -> Game.state() == 18);
        ProductAdScreen ad = (ProductAdScreen) Game.get("moreGamesScreen");
        // Entry 0 maps to no product, and entries 1 and 2 map to products 0 and 1.
        assertArrayEquals(new int[] {-1, 0, 1}, ad.productMap);
        assertEquals(1, ad.buttonMode);
        // LEFT from the first entry wraps to entry 2.
        Game.press(Game.LEFT);
        assertEquals(2, ad.entryIndex);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        assertEquals(0, ad.productIndex);
        assertEquals(0, ad.buttonMode);
        Game.press(Game.DOWN);
        assertEquals(1, ad.buttonMode);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(ProductAdScreen.ST_INTRO, ad.state);
        assertEquals("http://localhost/buy/GAME1", ad.linkUrl);
        Game.press(Game.RSK);
        Game.press(Game.RSK);
        Game.until("the main menu", () -> Game.state() == 6);

        Game.choose(41);
        Game.until("the product screen", () -> Game.state() == 18);
        // LSK twice hands the chosen link to the platform and then quits.
        Game.keys(Game.RIGHT, Game.RIGHT, Game.DOWN, Game.LSK, Game.LSK);
        Game.until("the platform request", () -> messages.contains(
                "MIDlet requests that the device handle the following URL: http://localhost/more/GAME2"));
        // The MIDlet's private destroyed flag shows when the application has quit.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        Game.until("the MIDlet to quit", () -> destroyed.getBoolean(SDKMIDlet.a_3));
    }
}
