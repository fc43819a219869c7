/*
 * Plays two levels through the Game harness to check story text: the popup shown at a level's
 * start and closed by LSK, a cut-scene in phase 6 that follows a sent group with a message box RSK
 * dismisses, and a two-page dialogue in phase 7 turned by LSK. Each test waits for levelPhase to
 * return to 2 and then quits the level, so the next test starts outside it.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

/** The story popup of a level's start, level 3's cut-scene and level 7's dialogue. */
public class StoryTest {
    @Test
    public void storyPopupAndCutSceneOpenAndClose() throws Exception {
        toLevel(2);
        assertTrue(GameScreen.textView != null);
        press(LSK);
        // LSK closes the popup; the phase must reach 1 and textView be cleared before the base can
        // be built.
        until("the popup closed", () -> GameScreen.levelPhase == 1);
        assertEquals(null, GameScreen.textView);
        BattleTest.placeHq();
        // The HQ and the build from BattleTest's helpers come first, since the script only sends
        // its group once the battle has started.
        BattleTest.build(5);
        BattleTest.startBattle();
        // The script sends a group and the camera follows it, with a message box, until record 11.
        until("the cut-scene", () -> GameScreen.levelPhase == 6);
        assertTrue("the camera follows the sent group", GameScreen.followedGroup == GameScreen.unitSlots[1][0]);
        until("its message box", () -> MessageBox.visible);
        press(RSK);
        // Checked right after the press with no wait, so RSK hides the box within the press
        // itself.
        assertFalse("RSK skips the message", MessageBox.visible);
        until("the cut-scene's end", () -> GameScreen.levelPhase == 2);
        quitLevel();
    }

    @Test
    public void dialogueTurnsItsPagesAndCloses() throws Exception {
        BattleTest.toBase(6);
        BattleTest.startBattle();
        until("the dialogue", () -> GameScreen.levelPhase == 7);
        assertEquals(2, GameScreen.dialogCount);
        assertEquals(1, GameScreen.dialogPortraits[1]);
        press(LSK);
        // The first LSK turns to page index 1 while the phase stays 7; the second, on the last of
        // the two pages, ends the dialogue.
        assertEquals(1, GameScreen.dialogIndex);
        assertEquals(7, GameScreen.levelPhase);
        press(LSK);
        until("the battle again", () -> GameScreen.levelPhase == 2);
        quitLevel();
    }
}
