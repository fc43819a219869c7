/*
 * Answers the exit question twice: item 6 returns to the menu, and item 5 stops the canvas loop.
 * After that, lastTime stays the same over 5 frames and record 1 holds 1 at index 0.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ExitTest {
    @Test
    public void exitAsksThenSavesAndEndsTheMidlet() throws Exception {
        Game.toMainMenu();
        Game.choose(50);
        Game.until("the exit question", () -> Game.state() == 20 && Game.currentMenu() != null);
        Game.choose(6);
        Game.toMainMenu();
        Game.choose(50);
        Game.until("the exit question", () -> Game.state() == 20 && Game.currentMenu() != null);
        Game.choose(5);
        Game.until("the loop to stop", () -> !Game.canvas.running);
        Object time = Game.get("lastTime");
        Game.frames(5);
        assertEquals(time, Game.get("lastTime"));
        assertEquals(1, GameState.getInstance().readRecord(1)[0]);
    }
}
