/*
 * Checks what a first start on a wiped store seeds and saves, and what a later start on the kept
 * store reads back: settings, score tables, the chosen language and unlocks. Exiting from menu
 * item 7 must end the MIDlet after saving, which the following start(false) confirms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartupTest {

    @Test
    public void firstStartSeedsAndSavesWhatTheSecondStartReadsBack() throws Exception {
        GameScreen game = Phone.start(true);
        Phone.waitScreen(game, 11, 15000);
        assertEquals(1, game.readSetting(1));
        assertEquals(-1, Phone.getInt(game, "previousLanguage"));
        // Ranks 0 to 9 of table 0. Table 1 holds each value doubled, so its rank 0 is 120000 and
        // its rank 9 is 2000.
        int[] campaign = {60000, 55000, 50000, 45000, 40000, 30000, 20000, 10000, 5000, 1000};
        for (int rank = 0; rank < 10; rank++) {
            assertEquals(campaign[rank], game.getScore(rank, 0));
            assertEquals(campaign[rank] * 2, game.getScore(rank, 1));
        }
        assertEquals("TIGER", game.getScoreName(9, 0));
        // On the first start previousLanguage is -1, and the language screen ignores Back.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("no Back on the first start", 11, game.screen);

        // saved: the next start skips the language screen and has the tables
        game = Phone.start(false);
        Phone.waitScreen(game, 12, 15000);
        assertEquals(60000, game.getScore(0, 0));
        assertEquals("TIGER", game.getScoreName(9, 0));
    }

    @Test
    public void menuCursorWrapsBothWays() throws Exception {
        GameScreen game = Phone.toMenu(Phone.start(true));
        assertEquals(0, Phone.getInt(game, "cursorIndex"));
        Phone.press(Phone.UP);
        // UP from item 0 wraps to item 7, so the menu has eight items, 0 to 7.
        assertEquals(7, Phone.getInt(game, "cursorIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.getInt(game, "cursorIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.getInt(game, "cursorIndex"));
        assertEquals(13, game.screen);
    }

    @Test
    public void exitSavesAndEndsTheMidlet() throws Exception {
        GameScreen game = Phone.start(true);
        Phone.waitScreen(game, 11, 15000);
        // Two RIGHTs choose language 2, which toMenu then confirms with FIRE.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        game = Phone.toMenu(game);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // Set by reflection so that the next start can show exit saved it.
        Phone.set(game, "unlockedCount", Integer.valueOf(6));
        // UP wraps from item 0 to item 7, the exit item.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Thread.sleep(300);
        assertFalse(game.running);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());

        game = Phone.toMenu(Phone.start(false));
        assertEquals(2, game.readSetting(0));
        assertEquals(2, Phone.getInt(game, "language"));
        assertEquals(6, Phone.getInt(game, "unlockedCount"));
    }
}
