/*
 * Starts the game on a wiped store and catches the splash (screen 29) within two seconds. Over
 * half a second it checks that frameCounter and the splash sprite's pause count each moved by more
 * than five.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void midletShowsGameScreenAndRunsItsFrameLoop() throws Exception {
        GameScreen game = Phone.start(true);
        Phone.waitScreen(game, 29, 2000);
        int frames = Phone.getInt(game, "frameCounter");
        Sprite splash = (Sprite) Phone.get(game, "birdSprite");
        int pause = splash.pause;
        Thread.sleep(500);
        assertTrue("update runs", Phone.getInt(game, "frameCounter") > frames + 5);
        assertTrue("render draws, and so steps, the splash", splash.pause < pause - 5);
        Phone.waitScreen(game, 11, 15000);
    }
}
