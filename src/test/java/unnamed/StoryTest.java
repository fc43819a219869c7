package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

/** Job 14: the story popup of a level's start, level 3's cut-scene and level 7's dialogue. */
public class StoryTest {
    @Test
    public void storyPopupAndCutSceneOpenAndClose() throws Exception {
        toLevel(2);
        assertTrue(GameScreen.menuView != null);
        press(LSK);
        until("the popup closed", () -> GameScreen.phase2 == 1);
        assertEquals(null, GameScreen.menuView);
        BattleTest.placeHq();
        BattleTest.build(5);
        BattleTest.startBattle();
        // The script sends a group and the camera follows it, with a message box, until record 11.
        until("the cut-scene", () -> GameScreen.phase2 == 6);
        assertTrue("the camera follows the sent group", GameScreen.selectedUnit == GameScreen.unitSlots[1][0]);
        until("its message box", () -> MessageBox.visible);
        press(RSK);
        assertFalse("RSK skips the message", MessageBox.visible);
        until("the cut-scene's end", () -> GameScreen.phase2 == 2);
        quitLevel();
    }

    @Test
    public void dialogueTurnsItsPagesAndCloses() throws Exception {
        BattleTest.toBase(6);
        BattleTest.startBattle();
        until("the dialogue", () -> GameScreen.phase2 == 7);
        assertEquals(2, GameScreen.indexK);
        assertEquals(1, GameScreen.hudItemIds[1]);
        press(LSK);
        assertEquals(1, GameScreen.currentIndex);
        assertEquals(7, GameScreen.phase2);
        press(LSK);
        until("the battle again", () -> GameScreen.phase2 == 2);
        quitLevel();
    }
}
