/*
 * Drives the game through its campaign, survival and high-score screens with simulated key
 * presses, and checks the state it keeps and the settings it stores. Helpers at the top set a
 * campaign up directly through Phone.set, skip a round intro, decide a round by running out the
 * clock, and step through the post-round tally, so each test reaches the moment it checks without
 * playing a fight. Screens are told apart by the number in game.screen, and every wait polls with
 * a deadline instead of assuming timings. Tests that call Phone.start(false) after a change check
 * what a restart reads back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CampaignTest {

    /**
     * Casts what Phone.get returns for the named member to int[]; campaignInProgress copies values
     * into the array it returns.
     */
    private static int[] ints(GameScreen game, String name) throws Exception {
        return (int[]) Phone.get(game, name);
    }

    /** A campaign in progress, set as the game keeps it: level 1 won, fighter 0, the opponents 1, 3, 0, 4, 5, 6. */
    private static void campaignInProgress(GameScreen game, int maxLevel, int difficulty, int[] scores) throws Exception {
        // The two copies below write six values each, so scores and opponentOrder must hold at
        // least six entries.
        Phone.set(game, "campaignActive", Integer.valueOf(1));
        Phone.set(game, "maxLevel", Integer.valueOf(maxLevel));
        Phone.set(game, "difficulty", Integer.valueOf(difficulty));
        System.arraycopy(scores, 0, ints(game, "scores"), 0, 6);
        System.arraycopy(new int[] {1, 3, 0, 4, 5, 6}, 0, ints(game, "opponentOrder"), 0, 6);
    }

    /** FIRE until the message over the selection or the ladder is closed. */
    private static void closeMessages(GameScreen game) throws Exception {
        // Presses at most eight times and stops as soon as resultState reads 0, then fails the
        // test if it never did.
        for (int i = 0; i < 8 && Phone.getInt(game, "resultState") != 0; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals("message closed", 0, Phone.getInt(game, "resultState"));
    }

    /** FIRE until the screen changes (the text of a result screen takes presses page by page). */
    private static void pressOn(GameScreen game) throws Exception {
        // Remembers the current screen number and presses FIRE up to eight times until it changes;
        // unlike closeMessages it does not fail if the screen stays the same.
        int screen = game.screen;
        for (int i = 0; i < 8 && game.screen == screen; i++) {
            Phone.press(Phone.FIRE);
        }
    }

    /**
     * Waits up to 12 s for screen 6 and presses FIRE only once tick is above 10. FightTest checks
     * that a press at that point carries the intro to screen 7, or to tick 80 or later.
     */
    private static void skipIntro(GameScreen game) throws Exception {
        Phone.waitScreen(game, 6, 12000);
        while (Phone.getInt(game, "tick") <= 10) {
            Thread.sleep(20);
        }
        Phone.press(Phone.FIRE);
        Phone.waitScreen(game, 7, 3000);
    }

    /**
     * In the fight: the computer stands still and the clock runs out in the deciding round, the
     * player ahead with the given health (won) or behind (lost).
     */
    private static void timeOut(GameScreen game, boolean won, int health) throws Exception {
        // All four changes are made while holding the game's monitor, which the tests also lock
        // when several fields must agree. With the opponent idle, one side already on one round
        // win and timeLeft at 1, the clock runs out next. For won, A's given health beats B's 1;
        // for lost, B's 256 is at least A's health, and FightTest shows that a tie goes to the
        // computer.
        synchronized (game) {
            game.playerB.inactive = true;
            (won ? game.playerA : game.playerB).roundWins = 1;
            game.playerA.health = health;
            game.playerB.health = won ? 1 : 256;
            Phone.set(game, "timeLeft", Integer.valueOf(1));
        }
    }

    /** A won round: a key speeds the tally, another ends the wait after it. */
    private static void tallyAndGoOn(GameScreen game) throws Exception {
        // One 8 s deadline covers both waits. The first FIRE comes once roundEndTimer is past 2,
        // which FightTest shows empties the health tally at once; the second comes when tallyWait
        // turns non-zero and ends the pause after the tally.
        long end = System.currentTimeMillis() + 8000;
        while (Phone.getInt(game, "roundEndTimer") <= 2) {
            assertTrue("no result", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Phone.press(Phone.FIRE);
        while (Phone.getInt(game, "tallyWait") == 0) {
            assertTrue("no tally", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Phone.press(Phone.FIRE);
    }

    /** Menu item 1 (campaign) to the continue menu, then continue to the ladder. */
    private static void continueCampaign(GameScreen game) throws Exception {
        // DOWN moves the menu to the campaign item. The continue menu (screen 19) takes FIRE as
        // continue, and the ladder (screen 17) opens with a message that closeMessages closes.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(game, 19, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(game, 17, 3000);
        closeMessages(game);
    }

    @Test
    public void newCampaignPicksAFighterAndWinningLevelOneOpensLevelTwoKeepsItsScoreAndRaisesTheDifficulty() throws Exception {
        GameScreen game = Phone.menuWithoutHelp();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // A new campaign opens the selection screen in mode 46 at level 1 and difficulty 86.
        // maxLevel is already stored as setting 4, and the first-campaign message (resultState 1)
        // is showing.
        Phone.waitScreen(game, 14, 3000);
        assertEquals(46, Phone.getInt(game, "gameMode"));
        assertEquals(1, Phone.getInt(game, "maxLevel"));
        assertEquals(86, Phone.getInt(game, "difficulty"));
        assertEquals("saved", 1, game.readSetting(4));
        assertEquals("the first campaign's message", 1, Phone.getInt(game, "resultState"));
        closeMessages(game);

        // cell 7 draws an open fighter again and again; cell 6 is locked (4 open) and FIRE there does nothing
        Phone.press(Phone.LEFT);
        // In cell 7 the shown fighter (subMenuIndex) is sampled ten times, 50 ms apart. Every
        // sample stays below 4, the number of open fighters, and at least one must differ from the
        // first.
        assertEquals(7, Phone.getInt(game, "cursorIndex"));
        boolean shuffles = false;
        int first = Phone.getInt(game, "subMenuIndex");
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            int shown = Phone.getInt(game, "subMenuIndex");
            assertTrue(shown < 4);
            shuffles |= shown != first;
        }
        assertTrue("cell 7 shuffles", shuffles);
        // LEFT again reaches the locked cell 6, where FIRE leaves the game on screen 14. RIGHT
        // returns to cell 7, and FIRE takes the drawn fighter to the ladder.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(14, game.screen);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(game, 17, 3000);
        int mine = Phone.getInt(game, "playerCharacter");
        int[] order = ints(game, "opponentOrder");
        assertTrue(mine < 4);
        // Fighters 0 to 3 sum to 6, so three distinct opponents other than mine must sum to 6
        // minus mine. With mine 2, the first three are 0, 1 and 3 in some order, summing to 4.
        assertEquals("levels 1-3: the other three plain fighters", 6 - mine, order[0] + order[1] + order[2]);
        assertTrue(order[0] != mine && order[1] != mine && order[2] != mine
                && order[0] != order[1] && order[1] != order[2] && order[0] != order[2]);
        assertArrayEquals(new int[] {4, 5, 6}, new int[] {order[3], order[4], order[5]});

        // the level's message, then the left soft key starts level 1 and is used up there
        assertEquals(1, Phone.getInt(game, "currentLevel"));
        closeMessages(game);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(game, 15, 2000);
        assertEquals(order[0], Phone.getInt(game, "enemyCharacter"));
        Phone.waitScreen(game, 6, 12000);
        // The 200 ms wait checks that the SOFT_LEFT that started the level has not also paused the
        // intro.
        Thread.sleep(200);
        assertFalse("the intro is not paused", ((Boolean) Phone.get(game, "pauseOn")).booleanValue());
        skipIntro(game);
        timeOut(game, true, 256);
        tallyAndGoOn(game);
        Phone.waitScreen(game, 17, 5000);
        int score = game.playerA.score;
        // At full health the score is 1000 for the win plus 256 from the health tally, 1256. That
        // passes 1000, so difficulty steps from 86 to 87, and settings 4, 6 and 12 store the new
        // maxLevel, the level 1 score and the difficulty.
        assertEquals("full health: 1000 and the health tally", 1256, score);
        assertEquals(2, Phone.getInt(game, "maxLevel"));
        assertEquals(2, Phone.getInt(game, "currentLevel"));
        assertEquals(1, Phone.getInt(game, "campaignActive"));
        assertEquals(score, ints(game, "scores")[0]);
        assertEquals("past 1000", 87, Phone.getInt(game, "difficulty"));
        assertEquals("difficulty message", 3, Phone.getInt(game, "resultState"));
        assertEquals(2, game.readSetting(4));
        assertEquals(score, game.readSetting(6));
        assertEquals(87, game.readSetting(12));

        // level 2 lost: back on the ladder with its message, nothing more open
        closeMessages(game);
        Phone.press(Phone.FIRE);
        skipIntro(game);
        timeOut(game, false, 100);
        Phone.waitScreen(game, 17, 8000);
        // A lost level shows message 2 and changes neither maxLevel nor the level's stored score.
        assertEquals(2, Phone.getInt(game, "resultState"));
        assertEquals(2, Phone.getInt(game, "maxLevel"));
        assertEquals(0, ints(game, "scores")[1]);
    }

    @Test
    public void campaignContinuesAfterARestartAndAReplayedLevelKeepsItsBestScoreAndRaisesTheDifficultyOneStep() throws Exception {
        GameScreen game = Phone.start(true);
        Phone.waitScreen(game, 11, 15000); // the first start has stored its settings and tables
        // settings 2-12: in progress, 4 fighters open, 3 levels open, fighter 2, level scores, difficulty
        int[] stored = {1, 4, 3, 2, 5000, 15500, 0, 0, 0, 0, 87};
        for (int i = 0; i < stored.length; i++) {
            game.writeSetting(i + 2, stored[i]);
        }
        // opponentOrder is stored as settings 19 to 24, one entry per level.
        int[] order = {1, 3, 0, 4, 5, 6};
        for (int i = 0; i < 6; i++) {
            game.writeSetting(i + 19, order[i]);
        }
        game.writeSetting(28, 0);
        // saveSettings stores the written values, so the Phone.start(false) below starts from
        // them.
        game.saveSettings();

        game = Phone.toMenu(Phone.start(false));
        continueCampaign(game);
        assertEquals(2, Phone.getInt(game, "playerCharacter"));
        assertEquals(3, Phone.getInt(game, "currentLevel"));
        // totalScore is the sum of the stored level scores, 5000 + 15500 = 20500, and the ladder
        // opens at level 3, the highest open one.
        assertEquals(20500, Phone.getInt(game, "totalScore"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // Three DOWN presses from level 3 leave level 1 selected, and UP then DOWN returns there.
        // FIRE then replays level 1 against opponentOrder[0], fighter 1.
        assertEquals(1, Phone.getInt(game, "currentLevel"));
        Phone.press(Phone.UP);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(game, 15, 2000);
        assertEquals(1, Phone.getInt(game, "enemyCharacter"));
        skipIntro(game);
        timeOut(game, true, 256);
        tallyAndGoOn(game);
        Phone.waitScreen(game, 17, 5000);
        // The replay keeps the higher of the stored and the new score for level 1. The total,
        // still 20500, lies past both 10000 and 20000, yet difficulty moves only one step, from 87
        // to 88.
        assertEquals("the better score stays", 5000, ints(game, "scores")[0]);
        assertEquals("a replay opens nothing", 3, Phone.getInt(game, "maxLevel"));
        assertEquals("20500 passes 10000 and 20000: one step", 88, Phone.getInt(game, "difficulty"));
        assertEquals(3, Phone.getInt(game, "resultState"));

        closeMessages(game);
        // From the ladder SOFT_RIGHT leads to the menu. The 300 ms wait gives the same key time to
        // act again before the test checks that the game is still on the menu and running.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(game, 13, 2000);
        Thread.sleep(300);
        assertEquals("Back is not taken by the menu as exit", 13, game.screen);
        assertTrue("Back is not taken by the menu as exit", game.running);
    }

    @Test
    public void aNewCampaignFromTheContinueMenuAsksFirstAndBackLeavesEachScreenForTheMenu() throws Exception {
        GameScreen game = Phone.menuWithoutHelp();
        // A campaign at level 3 and difficulty 88 with five fighters open, so a new campaign has
        // values to reset.
        campaignInProgress(game, 3, 88, new int[6]);
        Phone.set(game, "unlockedCount", Integer.valueOf(5));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(game, 19, 3000);
        // Back from the continue menu reaches the menu without ending the game.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(game, 13, 2000);
        Thread.sleep(300);
        assertTrue("Back is not taken by the menu as exit", game.running);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(game, 19, 3000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // DOWN and FIRE choose a new campaign, which first asks yes or no (cursorIndex 3).
        // SOFT_RIGHT answers no and leaves the campaign active on screen 19.
        assertEquals("yes/no", 3, Phone.getInt(game, "cursorIndex"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("no", 0, Phone.getInt(game, "cursorIndex"));
        assertEquals(19, game.screen);
        assertEquals(1, Phone.getInt(game, "campaignActive"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // This time SOFT_LEFT answers yes. The campaign ends, open fighters go back to 4, maxLevel
        // to 1 and difficulty to 86, and the selection screen opens with the first-campaign
        // message, which the same key must not close.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(game, 14, 2000);
        assertEquals(0, Phone.getInt(game, "campaignActive"));
        assertEquals(4, Phone.getInt(game, "unlockedCount"));
        assertEquals(1, Phone.getInt(game, "maxLevel"));
        assertEquals(86, Phone.getInt(game, "difficulty"));
        Thread.sleep(300);
        assertEquals("the yes key does not close the message", 1, Phone.getInt(game, "resultState"));

        closeMessages(game);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(game, 13, 2000);
        Thread.sleep(300);
        assertTrue("Back is not taken by the menu as exit", game.running);
    }

    @Test
    public void theSixthLevelEndsTheCampaignAndNameEntryPutsTheTotalInTableZeroWhichARestartKeeps() throws Exception {
        GameScreen game = Phone.menuWithoutHelp();
        // Five levels at 7000 each and level 6 open, so winning level 6 makes a total of 35000
        // plus that level's score.
        campaignInProgress(game, 6, 86, new int[] {7000, 7000, 7000, 7000, 7000, 0});
        continueCampaign(game);
        assertEquals(6, Phone.getInt(game, "currentLevel"));
        Phone.press(Phone.FIRE);
        skipIntro(game);
        timeOut(game, true, 200);
        tallyAndGoOn(game);
        Phone.waitScreen(game, 17, 5000);
        int total = 35000 + game.playerA.score;
        assertEquals(total, Phone.getInt(game, "totalScore"));
        // resultState 4 is the campaign-over message. pressOn pages through it to name entry
        // (screen 26) for table 0; by then the campaign has ended, a fifth fighter is open and
        // maxLevel is back to 1.
        assertEquals("campaign over", 4, Phone.getInt(game, "resultState"));
        pressOn(game);
        Phone.waitScreen(game, 26, 3000);
        assertEquals(0, Phone.getInt(game, "entryTable"));
        assertEquals(0, Phone.getInt(game, "campaignActive"));
        assertEquals("one more fighter", 5, Phone.getInt(game, "unlockedCount"));
        assertEquals(1, Phone.getInt(game, "maxLevel"));

        // "A     ": FIRE B at 0, DOWN Z at 1, LEFT twice wraps to 5, UP A there
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP);
        assertEquals("BZ   A", Phone.get(game, "nameBuffer").toString());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(game, 18, 3000);
        // The total lies between 40000 and 30000, so it takes rank 5 of the ten, and the rows
        // below move down one. Table 0 is shown with that row marked.
        assertEquals("between 40000 and 30000", 5, Phone.getInt(game, "entryRow"));
        Thread.sleep(200);
        assertEquals("the table with the new row", 0, Phone.getInt(game, "cursorIndex"));
        int[] expected = {60000, 55000, 50000, 45000, 40000, total, 30000, 20000, 10000, 5000};
        for (int rank = 0; rank < 10; rank++) {
            assertEquals(expected[rank], game.getScore(rank, 0));
        }
        assertEquals("BZ   A", game.getScoreName(5, 0));

        // A fresh start reads the tables and settings back: the new row, the shifted last rank,
        // five open fighters (setting 3) and no campaign in progress (setting 2).
        game = Phone.start(false);
        assertEquals(total, game.getScore(5, 0));
        assertEquals("BZ   A", game.getScoreName(5, 0));
        assertEquals("the eleventh is gone", 5000, game.getScore(9, 0));
        assertEquals(5, game.readSetting(3));
        assertEquals(0, game.readSetting(2));
    }

    @Test
    public void survivalSetsUpEachNextOpponentByItsRoundAndTheFirstLossEndsTheRunBelowTheTable() throws Exception {
        GameScreen game = Phone.menuWithoutHelp();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Survival is two places down the menu. Mode 47 opens with a message, then FIRE goes
        // straight to the preview (15) with an opponent from the first four other than mine, and
        // on through screens 27 and 7 into the fight.
        Phone.waitScreen(game, 14, 3000);
        assertEquals(47, Phone.getInt(game, "gameMode"));
        closeMessages(game);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(game, 15, 2000);
        int mine = Phone.getInt(game, "playerCharacter");
        assertTrue(Phone.getInt(game, "enemyCharacter") < 4 && Phone.getInt(game, "enemyCharacter") != mine);
        Phone.waitScreen(game, 27, 12000);
        Phone.waitScreen(game, 7, 5000);

        // a knock-out with 20 s left in round 4: the time pays 10 a second and gives back 1 health a second
        synchronized (game) {
            // Under the lock the test sets round 4, makes the opponent idle and raises event 1
            // with 20 s left. The time tally pays 10 points and 1 health a second: 20 × 10 = 200
            // points and 100 + 20 = 120 health, checked once tallyWait turns non-zero.
            Phone.set(game, "roundNumber", Integer.valueOf(4));
            game.playerB.inactive = true;
            game.playerA.health = 100;
            game.playerB.health = 50;
            Phone.set(game, "timeLeft", Integer.valueOf(20));
            game.onGameEvent(1, null, 0, 0);
        }
        long end = System.currentTimeMillis() + 8000;
        while (Phone.getInt(game, "tallyWait") == 0) {
            assertTrue("no tally", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertEquals(120, game.playerA.health);
        int score = game.playerA.score;
        assertEquals(200, score);

        // UP ends the wait; round 5 brings special opponent 4 at strength 5 / 2, plus its own 3
        Phone.press(Phone.UP);
        Phone.waitScreen(game, 27, 1000);
        assertEquals(5, Phone.getInt(game, "roundNumber"));
        assertEquals(4, game.playerB.characterType);
        // In integer division 5 / 2 is 2, and adding the opponent's own 3 gives level 5.
        assertEquals(2 + 3, game.playerB.level);
        Phone.waitScreen(game, 7, 5000);
        game.playerB.inactive = true;
        // The intro adds 30 health to the 120 left after the tally.
        assertEquals("the intro gives back 30", 150, game.playerA.health);
        Thread.sleep(150);
        // FightTest accepts states 23 and 7 as a jump after UP; the UP that ended the wait must
        // not carry into the new round.
        assertTrue("the UP did not jump: " + game.playerA.state, game.playerA.state != 23 && game.playerA.state != 7);

        // Losing round 5 ends the run on screen 28 with the 200 points as its total. That is below
        // the tenth score of table 1, so pressOn leads back to the menu with no name entry.
        timeOut(game, false, 50);
        Phone.waitScreen(game, 28, 8000);
        assertEquals(score, Phone.getInt(game, "totalScore"));
        assertEquals("four rounds won", 5, Phone.getInt(game, "roundNumber"));
        assertTrue(score < game.getScore(9, 1));
        pressOn(game);
        Phone.waitScreen(game, 13, 2000);
    }

    @Test
    public void highScoresFromTheMenuSwitchTablesOnAKeyAndAfter100FramesAndBackReturns() throws Exception {
        // Four DOWN presses reach the high scores on screen 18, with entryRow -1 since no new row
        // is marked, starting at table 0. RIGHT switches to table 1.
        GameScreen game = Phone.toMenu(Phone.start(true));
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitScreen(game, 18, 3000);
        assertEquals(-1, Phone.getInt(game, "entryRow"));
        assertEquals(0, Phone.getInt(game, "cursorIndex"));
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.getInt(game, "cursorIndex"));
        // With tick set to 97, the 100-frame switch comes within 300 ms; it returns to table 0 and
        // restarts tick below 10.
        Phone.set(game, "tick", Integer.valueOf(97));
        Thread.sleep(300);
        assertEquals(0, Phone.getInt(game, "cursorIndex"));
        assertTrue(Phone.getInt(game, "tick") < 10);
        // Back leaves for the menu, and 300 ms later the game is still on it and running.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(game, 13, 2000);
        Thread.sleep(300);
        assertEquals(13, game.screen);
        assertTrue("Back is not taken by the menu as exit", game.running);
    }
}
