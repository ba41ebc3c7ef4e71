/*
 * Plays quick fights and the screens around them through simulated key presses, checking the round
 * clock, movement, pausing, the demo and the first-run training. Phone.press gives short presses,
 * while tests that need a held key call keyPressed and keyReleased on the MIDletBridge display
 * access directly. Fields that must agree are read inside synchronized (game), and every wait
 * polls with a deadline, so a stuck game fails the test instead of hanging it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class FightTest {

    /** From the round intro: FIRE skips ahead, then the fight starts. */
    private static void skipIntro(GameScreen game) throws Exception {
        // Waits for the intro screen and presses FIRE only once tick is past 10. The press must
        // either reach the fight (screen 7) or move tick to 80 or beyond, after which the fight
        // has 3 s to start.
        Phone.waitScreen(game, 6, 12000);
        while (Phone.getInt(game, "tick") <= 10) {
            Thread.sleep(20);
        }
        Phone.press(Phone.FIRE);
        assertTrue("FIRE skips the intro ahead", game.screen == 7 || Phone.getInt(game, "tick") >= 80);
        Phone.waitScreen(game, 7, 3000);
    }

    /**
     * FIRE on the menu starts a quick fight; the game is already in the fight when it is returned.
     */
    private static GameScreen quickFight() throws Exception {
        GameScreen game = Phone.menuWithoutHelp();
        Phone.press(Phone.FIRE);
        skipIntro(game);
        return game;
    }

    private static boolean flag(GameScreen game, String name) throws Exception {
        return ((Boolean) Phone.get(game, name)).booleanValue();
    }

    /** Waits until the round clock shows a new value and returns the frame it changed on. */
    private static int nextSecond(GameScreen game) throws Exception {
        // Reads the starting clock under the game's lock, then polls every 3 ms for up to 3 s. The
        // frame counter is read in the same locked block as the changed clock, so both come from
        // one frame.
        int clock;
        synchronized (game) {
            clock = Phone.getInt(game, "timeLeft");
        }
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            synchronized (game) {
                if (Phone.getInt(game, "timeLeft") != clock) {
                    return Phone.getInt(game, "frameCounter");
                }
            }
            Thread.sleep(3);
        }
        throw new AssertionError("the clock stands at " + clock);
    }

    private static void waitIdle(Fighter fighter) throws Exception {
        // State 0 is the idle state the tests wait for after each move.
        waitState(fighter, 0);
    }

    private static void waitState(Fighter fighter, int state) throws Exception {
        // Polls every 5 ms and fails, reporting the state reached, if the fighter is not in the
        // given state within 4 s.
        long end = System.currentTimeMillis() + 4000;
        while (fighter.state != state) {
            assertTrue("still in state " + fighter.state, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    @Test
    public void quickFightGoesThroughPreviewAndIntroToTheFightAndTheMatchEndsInTheMenu() throws Exception {
        GameScreen game = Phone.menuWithoutHelp();
        Phone.press(Phone.FIRE);
        // The preview (15) shows two different fighters from the open ones, then screens 4 and 5
        // come before the intro. Player A is the player's own fighter at level 0, and B is
        // computer-driven with a level above 0.
        Phone.waitScreen(game, 15, 3000);
        int mine = Phone.getInt(game, "playerCharacter");
        int theirs = Phone.getInt(game, "enemyCharacter");
        assertEquals(45, Phone.getInt(game, "gameMode"));
        int unlocked = Phone.getInt(game, "unlockedCount");
        assertTrue("two unlocked fighters", mine != theirs && mine < unlocked && theirs < unlocked);
        Phone.waitScreen(game, 4, 5000);
        Phone.waitScreen(game, 5, 3000);
        assertEquals(mine, game.playerA.characterType);
        assertEquals(theirs, game.playerB.characterType);
        assertEquals("the player's own fighter", 0, game.playerA.level);
        assertTrue("the computer's", game.playerB.level > 0);
        skipIntro(game);
        assertEquals("clock filled", 60, Phone.getInt(game, "timeLeft"));
        assertEquals(256, game.playerB.health);

        // one round won already; the time-out gives this one to the healthier player
        synchronized (game) {
            game.playerA.roundWins = 1;
            game.playerB.health = 100;
            Phone.set(game, "timeLeft", Integer.valueOf(1));
        }
        long end = System.currentTimeMillis() + 10000;
        // The loop waits until the round has ended (roundEndTimer past 2) and the tally has taken
        // A's health below 240, so the tally is running when sampled. Over 200 ms at 4 a frame,
        // the drop must be between 1 and 39.
        while (Phone.getInt(game, "roundEndTimer") <= 2 || game.playerA.health >= 240) {
            assertTrue("no health tally", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertEquals(2, game.playerA.roundWins);
        int health = game.playerA.health;
        Thread.sleep(200);
        assertTrue("the tally counts 4 a frame", game.playerA.health < health && game.playerA.health > health - 40);
        Phone.press(Phone.FIRE);
        assertEquals("a key speeds it", 0, game.playerA.health);
        while (Phone.getInt(game, "tallyWait") == 0) {
            Thread.sleep(10);
        }

        // a key ends the wait: screen 20, then the menu, which does not take that key
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.FIRE);
        boolean result = false;
        end = System.currentTimeMillis() + 1000;
        while (!result && System.currentTimeMillis() < end) {
            result = game.screen == 20;
            Thread.sleep(2);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.FIRE);
        assertTrue("screen 20", result);
        Phone.waitScreen(game, 13, 2000);
        Thread.sleep(300);
        assertEquals(13, game.screen);
    }

    @Test
    public void roundClockLosesASecondEvery23FramesAndTimeOutEndsTheRound() throws Exception {
        GameScreen game = quickFight();
        int first = nextSecond(game);
        // Two consecutive clock changes are exactly 23 frames apart.
        assertEquals(23, nextSecond(game) - first);

        // With the clock at 1 and both fighters at 256 health, the time-out stops both fighters
        // and gives the round to the computer, because a tie goes against the player. Round 2's
        // intro follows.
        Phone.set(game, "timeLeft", Integer.valueOf(1));
        long end = System.currentTimeMillis() + 3000;
        while (!flag(game, "roundOver")) {
            assertTrue("no time-out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        synchronized (game) {
            assertEquals(0, Phone.getInt(game, "timeLeft"));
            assertTrue("time-out banner", flag(game, "timeOver"));
            assertTrue(game.playerA.inactive && game.playerB.inactive);
            assertEquals("no more health than the computer: its round", 1, game.playerB.roundWins);
            assertEquals(0, game.playerA.roundWins);
        }
        Phone.waitScreen(game, 6, 8000);
        assertEquals(2, Phone.getInt(game, "roundNumber"));
    }

    @Test
    public void arrowsWalkJumpAndCrouchAndAHitLowersHealth() throws Exception {
        GameScreen game = quickFight();
        game.playerB.inactive = true; // the computer stands still
        Fighter me = game.playerA;
        Fighter it = game.playerB;
        Phone.press(Phone.UP);
        assertTrue("UP jumps: " + me.state, me.state == 23 || me.state == 7);
        waitIdle(me);
        Phone.press(Phone.DOWN);
        assertTrue("DOWN crouches: " + me.state, me.state == 16 || me.state == 18);
        waitIdle(me);

        // RIGHT held walks up to the opponent and pushes it, never through it
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.RIGHT);
        // RIGHT is held for 60 × 40 ms, and the gap between the sprites is sampled each time and
        // must stay positive. After release it must lie from 21 to 27 pixels.
        int gap = 0;
        for (int i = 0; i < 60; i++) {
            Thread.sleep(40);
            gap = it.sprite.screenX - me.sprite.screenX;
            assertTrue("walked through: " + gap, gap > 0);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.RIGHT);
        assertTrue("stopped at the opponent: " + gap, gap >= 21 && gap < 28);

        // crouched, back in range of the opponent guards high
        waitIdle(me);
        // After reaching the crouch (state 18), holding LEFT, away from the opponent, must give
        // state 20 within 100 ms.
        Phone.press(Phone.DOWN);
        waitState(me, 18);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.LEFT);
        Thread.sleep(100);
        assertEquals("crouched and back in range", 20, me.state);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.LEFT);
        waitIdle(me);

        // Up to eight FIRE presses 150 ms apart, stopping at the first that lowers the idle
        // opponent's health from 256; a hit also adds to the player's score.
        for (int i = 0; i < 8 && it.health == 256; i++) {
            Phone.press(Phone.FIRE);
            Thread.sleep(150);
        }
        assertTrue("FIRE hit: " + it.health, it.health < 256);
        assertTrue(me.score > 0);
    }

    @Test
    public void aFighterWalkingToTheScreensEdgeStopsThereAndWalksBack() throws Exception {
        GameScreen game = quickFight();
        game.playerB.inactive = true; // the computer stands still
        Sprite me = game.playerA.sprite;
        Sprite it = game.playerB.sprite;
        // LEFT is held for 100 × 40 ms. Every sample keeps A at or right of 0 and B's x plus 25
        // within the width, and A must end exactly on its limitX; 600 ms of RIGHT must then move
        // it off that limit.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.LEFT);
        for (int i = 0; i < 100; i++) {
            Thread.sleep(40);
            assertTrue("on screen: " + me.screenX + ", " + it.screenX, me.screenX >= 0 && it.screenX + 25 <= game.width);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.LEFT);
        assertEquals("at the left edge", me.limitX, me.screenX);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.RIGHT);
        Thread.sleep(600);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.RIGHT);
        assertTrue("walked back: " + me.screenX, me.screenX > me.limitX);
    }

    @Test
    public void softKeysPauseResumeAndQuitInTheIntroAndInTheFight() throws Exception {
        GameScreen game = Phone.menuWithoutHelp();
        Phone.press(Phone.FIRE);
        Phone.waitScreen(game, 6, 12000);
        // In the intro SOFT_LEFT pauses and freezes tick, and SOFT_LEFT again resumes. SOFT_RIGHT
        // opens the quit prompt, and SOFT_LEFT confirms it and returns to the menu.
        Phone.press(Phone.SOFT_LEFT);
        int tick = Phone.getInt(game, "tick");
        Thread.sleep(300);
        assertTrue("paused", flag(game, "pauseOn") && !flag(game, "quitPromptOn"));
        assertEquals(tick, Phone.getInt(game, "tick"));
        Phone.press(Phone.SOFT_LEFT);
        assertFalse("resumed", flag(game, "pauseOn"));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("quit?", flag(game, "pauseOn") && flag(game, "quitPromptOn"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(game, 13, 2000);

        Phone.press(Phone.FIRE);
        skipIntro(game);
        // In the fight the pause also holds the clock for 1.2 s, longer than the 23 frames one
        // second takes. From the pause SOFT_RIGHT asks to quit, a second SOFT_RIGHT answers no and
        // resumes, and a third asks again before SOFT_LEFT quits to a running menu.
        Phone.press(Phone.SOFT_LEFT);
        tick = Phone.getInt(game, "tick");
        int clock = Phone.getInt(game, "timeLeft");
        Thread.sleep(1200);
        assertTrue("paused", flag(game, "pauseOn") && !flag(game, "quitPromptOn"));
        assertEquals(tick, Phone.getInt(game, "tick"));
        assertEquals(clock, Phone.getInt(game, "timeLeft"));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("quit? from the pause", flag(game, "quitPromptOn"));
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse("the right key resumes", flag(game, "pauseOn"));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("quit?", flag(game, "pauseOn") && flag(game, "quitPromptOn"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(game, 13, 2000);
        Thread.sleep(300);
        assertEquals(13, game.screen);
        assertTrue(game.running);
    }

    @Test
    public void hidingTheGamePausesTheRoundIntro() throws Exception {
        GameScreen game = Phone.menuWithoutHelp();
        Phone.press(Phone.FIRE);
        Phone.waitScreen(game, 6, 12000);
        // Showing another Displayable for 200 ms and then the game again leaves the intro paused
        // with tick frozen; SOFT_LEFT resumes it.
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("call"));
        Thread.sleep(200);
        display.setCurrent(game);
        int tick = Phone.getInt(game, "tick");
        Thread.sleep(300);
        assertTrue("paused", flag(game, "pauseOn") && !flag(game, "quitPromptOn"));
        assertEquals(tick, Phone.getInt(game, "tick"));
        Phone.press(Phone.SOFT_LEFT);
        Thread.sleep(200);
        assertTrue(Phone.getInt(game, "tick") > tick);
    }

    @Test
    public void demoStartsAfter450IdleFramesAndAKeyReturnsToTheMenuWithoutActingThere() throws Exception {
        GameScreen game = Phone.toMenu(Phone.start(true));
        int idle = 0;
        synchronized (game) {
            // Setting tick to inputTimer + 430 leaves 20 idle frames before the demo at 450. The
            // idle count is read in the same locked block as the screen check, so the last value
            // seen on the menu must lie from 446 to 450.
            Phone.set(game, "tick", Integer.valueOf(Phone.getInt(game, "inputTimer") + 430));
        }
        long end = System.currentTimeMillis() + 3000;
        while (true) {
            synchronized (game) {
                if (game.screen != 13) {
                    break;
                }
                idle = Phone.getInt(game, "tick") - Phone.getInt(game, "inputTimer");
            }
            assertTrue("no demo", System.currentTimeMillis() < end);
            Thread.sleep(3);
        }
        assertTrue("idle frames before the demo: " + idle, idle <= 450 && idle >= 446);
        // The demo runs in mode 16 with both fighters computer-driven, each at a level above 0.
        assertEquals(16, Phone.getInt(game, "gameMode"));
        Phone.waitScreen(game, 6, 12000);
        assertTrue("computer against computer", game.playerA.level > 0 && game.playerB.level > 0);

        // FIRE would start a quick fight from the menu
        Phone.press(Phone.FIRE);
        // The menu must still be on screen 13 with mode 16 after 300 ms, so the key only ended the
        // demo.
        Phone.waitScreen(game, 13, 2000);
        Thread.sleep(300);
        assertEquals(13, game.screen);
        assertEquals(16, Phone.getInt(game, "gameMode"));
    }

    @Test
    public void firstQuickFightRunsTheTrainingAndLeavingItGoesOnToTheFight() throws Exception {
        GameScreen game = Phone.toMenu(Phone.start(true));
        // A fresh install has help pending, so the first quick fight opens the training on screen
        // 10 and clears the flag. SOFT_RIGHT then SOFT_LEFT leave it for the preview and the
        // intro, and the last key must not pause the intro.
        assertTrue("help flag of a fresh install", flag(game, "helpPending"));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(game, 10, 8000);
        assertFalse(flag(game, "helpPending"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(game, 15, 2000);
        Phone.waitScreen(game, 6, 8000);
        Thread.sleep(200);
        assertFalse("the key that left the training does not pause the intro", flag(game, "pauseOn"));
    }
}
