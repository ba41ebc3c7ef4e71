/*
 * Drives the options screen (16) through emulated key presses and checks each setting in the
 * game's fields and in what readSetting reports as saved. toOptions opens the options from a
 * freshly wiped store, so every test starts from the defaults. The cursor then starts on the sound
 * row, with round length one row down, language two down and controls three down. Private fields
 * are read through Phone's reflection helpers, and Phone.start(false) restarts on the kept store
 * to show which choices survive a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

    /** From the main menu (cursor on item 0) to the options, menu item 6. */
    private static GameScreen toOptions() throws Exception {
        // The wiped store gives default settings. UP from item 0 wraps to item 7 (see the menu
        // cursor test), so two presses land on item 6.
        GameScreen game = Phone.toMenu(Phone.start(true));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(game, 16, 3000);
        return game;
    }

    private static String label(GameScreen game, int key) throws Exception {
        return ((String[]) Phone.get(game, "labels"))[key];
    }

    @Test
    public void eachOptionChangesItsSettingAndARestartKeepsThem() throws Exception {
        GameScreen game = toOptions();
        // FIRE on the sound row cycles soundMode 1, 2, 0 and back to 1, as the music test also
        // shows.
        Phone.press(Phone.FIRE);
        assertEquals(2, game.soundMode);
        Phone.press(Phone.FIRE);
        assertEquals(0, game.soundMode);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(90, Phone.getInt(game, "roundLength"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Two more DOWNs from the round-length row reach the controls row, passing over the
        // language row.
        assertFalse("advanced controls", ((Boolean) Phone.get(game, "simpleControls")).booleanValue());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(game, 13, 3000);
        // One more frame runs, so a back press passed on to the main menu would already have
        // stopped the game.
        Thread.sleep(200);
        assertTrue("the back key is used up: the menu does not take it as exit", game.running);
        // Leaving the options has saved the choices: round length 90, and controls 0 for the
        // advanced ones.
        assertEquals(90, game.readSetting(25));
        assertEquals("effects was the last kind of sound chosen", 1, game.readSetting(26));
        assertEquals(0, game.readSetting(27));

        game = Phone.start(false);
        // With the language already saved, the restart comes straight to the sound prompt (12)
        // rather than the language screen.
        Phone.waitScreen(game, 12, 15000);
        assertEquals("effects come back; the sound prompt decides on or off", 2, game.soundMode);
        assertEquals(90, Phone.getInt(game, "roundLength"));
        assertFalse(((Boolean) Phone.get(game, "simpleControls")).booleanValue());
    }

    @Test
    public void choosingALanguageLoadsItsTextsAndBackRestoresTheOneBefore() throws Exception {
        GameScreen game = toOptions();
        assertEquals("ENGLISH", label(game, 43));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(game, 11, 3000);
        // RIGHT moves the choice from language 0 to 1, and FIRE confirms it and returns to the
        // options.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(game, 16, 3000);
        assertEquals(1, game.readSetting(0));
        assertEquals("language 1 reads text2", "DEUTSCH", label(game, 43));

        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(game, 11, 3000);
        // DOWN moves the live choice from 1 to 4 without confirming it.
        Phone.press(Phone.DOWN);
        assertEquals(4, Phone.getInt(game, "language"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(game, 16, 3000);
        Thread.sleep(200);
        assertEquals("Back returns to the options and stays there", 16, game.screen);
        assertEquals(1, Phone.getInt(game, "language"));
        assertEquals("DEUTSCH", label(game, 43));
    }

    @Test
    public void musicModeStartsTheMenuTrackAndEffectsModeStopsIt() throws Exception {
        GameScreen game = toOptions();
        assertEquals(1, game.soundMode);
        // currentTrack 0 is the menu track and -1 means no track is playing.
        assertEquals("the menu track plays", 0, Phone.getInt(game, "currentTrack"));
        Phone.press(Phone.FIRE);
        assertEquals(2, game.soundMode);
        assertEquals(-1, Phone.getInt(game, "currentTrack"));
        Phone.press(Phone.FIRE);
        // Two presses take soundMode from 2 through 0 back to 1.
        Phone.press(Phone.FIRE);
        assertEquals(1, game.soundMode);
        assertEquals(0, Phone.getInt(game, "currentTrack"));
    }

    @Test
    public void theRoundClockStartsFromTheChosenLength() throws Exception {
        GameScreen game = toOptions();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(game, 13, 3000);
        Phone.set(game, "helpPending", Boolean.FALSE); // no help screen before the first fight
        // FIRE on item 0 starts a fight, and screen 7 is waited for up to 15 seconds while it
        // loads.
        Phone.press(Phone.FIRE);
        Phone.waitScreen(game, 7, 15000);
        assertEquals(90, Phone.getInt(game, "timeLeft"));
    }
}
