package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {
    @Test
    public void startsThroughLoaderLanguageAndSoundToTheMainMenu() throws Exception {
        Game.toMainMenu();
        assertEquals(18, Game.currentMenu().ids[0]);
    }
}
