/*
 * Plays the training through emulated keys. It reads tut.dat on its own with DataInputStream and
 * compares it with what the game loaded, then performs each step's first state by holding number
 * keys. Along the way it checks stepDone, the unlocks in playerA.slotBusy and the advance to the
 * next step. The game runs on its own thread, so within and waitFor poll its fields by reflection
 * every 5 ms until a deadline. Further tests cover quitting from the pause, the training run by
 * the first quick fight, and the paged help.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The training (screens 25, 8, 9, 10) driven step by step from tut.dat, its pause and
 * quit, and the paged help (screen 22).
 */
public class TrainingTest {

    /**
     * Number keys are sent with their character codes as key codes, so '2' is 50.
     */
    private static final int KEY_2 = '2';
    private static final int KEY_4 = '4';
    private static final int KEY_5 = '5';
    private static final int KEY_6 = '6';
    private static final int KEY_8 = '8';

    /**
     * Like a boolean supplier, but allowed to throw, because the reflective reads inside the
     * lambdas throw Exception.
     */
    private interface Condition {
        boolean holds() throws Exception;
    }

    @Test
    public void tutLoadsIntoAsManyStepsAsItHoldsWithTheirStatesAndDialogKeys() throws Exception {
        // Same layout the game reads: a length byte, that many state bytes and an int dialog key,
        // repeated until a -1 length. These arrays hold at most 64 steps.
        DataInputStream in = new DataInputStream(TrainingTest.class.getResourceAsStream("/tut.dat"));
        int count = 0;
        byte[][] states = new byte[64][];
        int[] keys = new int[64];
        for (int len = in.readByte(); len != -1; len = in.readByte()) {
            states[count] = new byte[len];
            in.readFully(states[count]);
            keys[count++] = in.readInt();
        }
        GameScreen game = toTraining(Phone.toMenu(Phone.start(true)));
        assertEquals(count, ((Short) Phone.get(game, "stepCount")).intValue());
        byte[] lengths = (byte[]) Phone.get(game, "tutorialLengths");
        byte[][] ids = (byte[][]) Phone.get(game, "stepMoves");
        int[] dialogs = (int[]) Phone.get(game, "stepTextKeys");
        for (int step = 0; step < count; step++) {
            assertEquals("step " + step + " states", states[step].length, lengths[step]);
            byte[] loaded = new byte[lengths[step]];
            // Only the first lengths[step] entries of the loaded row are compared.
            System.arraycopy(ids[step], 0, loaded, 0, loaded.length);
            assertArrayEquals("step " + step + " states", states[step], loaded);
            assertEquals("step " + step + " dialog key", keys[step], dialogs[step]);
        }
        // it starts paused on the first step's dialog, with every state but idle locked
        assertEquals(0, ((Byte) Phone.get(game, "stepIndex")).intValue());
        assertTrue(paused(game));
        // slotBusy is indexed by state. Every entry from state 1 on must be false when the
        // training opens.
        boolean[] unlocked = ((Fighter) Phone.get(game, "playerA")).slotBusy;
        for (int state = 1; state < unlocked.length; state++) {
            assertFalse("state " + state, unlocked[state]);
        }
    }

    @Test
    public void performingAStepsStateCompletesItAndUnlocksTheNextStepsStates() throws Exception {
        final GameScreen game = toTraining(Phone.toMenu(Phone.start(true)));
        final Fighter player = (Fighter) Phone.get(game, "playerA");
        Fighter dummy = (Fighter) Phone.get(game, "playerB");
        byte[][] ids = (byte[][]) Phone.get(game, "stepMoves");
        byte[] lengths = (byte[]) Phone.get(game, "tutorialLengths");
        int count = lengths.length;
        for (int step = 0; step < count; step++) {
            final int current = step;
            // The lambda needs a final copy of the loop index.
            waitFor("step " + step + " shows its dialog", 4000, () -> step(game) == current && paused(game));
            for (int i = 0; i < lengths[step]; i++) {
                // When a step's dialog shows, every state it lists is already set.
                assertTrue("step " + step + " unlocks state " + ids[step][i], player.slotBusy[ids[step][i]]);
            }
            if (step + 1 < count) {
                // A state of the next step may already be set only if an earlier step listed it.
                // For a state first listed in step 4, the entry must still be false during step 3.
                for (int i = 0; i < lengths[step + 1]; i++) {
                    assertEquals("state " + ids[step + 1][i] + " before step " + (step + 1),
                            listedBefore(ids, lengths, step + 1, ids[step + 1][i]), player.slotBusy[ids[step + 1][i]]);
                }
            }
            Phone.press(Phone.SOFT_LEFT); // the dialog fits one page: OK closes it
            if (lengths[step] == 0) {
                continue; // moves on by itself
            }
            assertFalse(paused(game));
            // Up to 8 attempts, each performing the step's first state and then waiting up to 700
            // ms for stepDone.
            for (int attempt = 0; attempt < 8 && !done(game); attempt++) {
                perform(game, player, ids[step][0]);
                within(700, () -> done(game));
            }
            assertTrue("step " + step + " done by one of its states", done(game));
            assertEquals(step, step(game));
            // Subtracting stepTimer from the current frame gives the frame the step was finished
            // at, used below to time the wait before step 2.
            int doneAt = Phone.getInt(game, "frameCounter") - Phone.getInt(game, "stepTimer");
            // the keys of a move act once: the player comes back to idle and stays there
            waitFor("step " + step + ": the player settles", 4000, () -> idleFor(player, 300));
            assertEquals("step " + step + ": the player settles before the next step", step, step(game));
            if (step == 1) {
                assertEquals("the dummy stands 30 pixels ahead", player.sprite.screenX + 30, dummy.sprite.screenX);
                waitFor("step 2", 4000, () -> step(game) == 2);
                int wait = Phone.getInt(game, "frameCounter") - doneAt;
                // 60 frames is expected, and the window of 58 to 64 allows for the polling delay.
                assertTrue("the next step follows 60 frames later: " + wait, wait >= 58 && wait <= 64);
            } else {
                Phone.press(Phone.SOFT_LEFT); // skips the wait of the finished step
                // After the last step there is no next index, so the wait ends at once.
                waitFor("step " + (step + 1) + " at once", 500, () -> step(game) == current + 1 || current + 1 == count);
            }
        }
        // Half a second on, the last step is still current, the game is not paused and the screen
        // is still 10.
        Thread.sleep(500);
        assertEquals("the last step stays", count - 1, step(game));
        assertFalse(paused(game));
        assertEquals(10, game.screen);
    }

    @Test
    public void quitConfirmationEndsTheTrainingClearsTheHelpFlagAndGoesToNextScreen() throws Exception {
        final GameScreen game = toTraining(Phone.toMenu(Phone.start(true)));
        // Setting 28 holds the help flag, which the quit must clear.
        assertEquals("help flag set on the first start", 1, game.readSetting(28));
        Phone.press(Phone.SOFT_LEFT);
        waitFor("step 1", 2000, () -> step(game) == 1 && paused(game));
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(paused(game));
        Phone.press(Phone.SOFT_LEFT); // no step finished: pauses on the step's dialog
        assertTrue(paused(game));
        // While the quit prompt shows, paused reports false even though pauseOn is set.
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("quit confirmation", ((Boolean) Phone.get(game, "quitPromptOn")).booleanValue());
        // SOFT_LEFT confirms the quit, and the screen becomes whatever nextScreen held, which from
        // the menu is 13.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(game, Phone.getInt(game, "nextScreen"), 3000);
        assertEquals(13, game.screen);
        Thread.sleep(500);
        assertEquals("the press that quit is used up", 13, game.screen);
        assertEquals(0, game.readSetting(28));
    }

    @Test
    public void firstQuickFightRunsTheTrainingOnceThenGoesOn() throws Exception {
        GameScreen game = Phone.toMenu(Phone.start(true));
        Phone.press(Phone.FIRE); // quick fight while the help flag is set
        Phone.waitScreen(game, 10, 8000);
        // The training started from quick fight goes on to screen 15 instead of the menu.
        assertEquals(15, Phone.getInt(game, "nextScreen"));
        assertEquals(0, game.readSetting(28));
        // SOFT_RIGHT opens the quit prompt and SOFT_LEFT confirms it.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(game, 15, 3000);
    }

    @Test
    public void helpTextLongerThanAPagePagesForwardAndBack() throws Exception {
        GameScreen game = Phone.toMenu(Phone.start(true));
        // Three UPs from item 0 wrap round to item 5, which opens the help (screen 22).
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
        Phone.waitScreen(game, 22, 3000);
        Phone.press(Phone.FIRE); // first topic
        // subMenuIndex 1 means the first topic is open. FIRE pages forward, UP pages back and
        // SOFT_RIGHT returns to the topic list at 0.
        assertEquals(1, Phone.getInt(game, "subMenuIndex"));
        assertEquals(0, Phone.getInt(game, "textPage"));
        Phone.press(Phone.FIRE);
        assertEquals("next page", 1, Phone.getInt(game, "textPage"));
        Phone.press(Phone.UP);
        assertEquals("back a page", 0, Phone.getInt(game, "textPage"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("back to the topics", 0, Phone.getInt(game, "subMenuIndex"));
        assertEquals(22, game.screen);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(game, 13, 3000);
    }

    /** Menu item 3 (training), then the band and the intro. */
    private static GameScreen toTraining(GameScreen game) throws Exception {
        // Three DOWNs move the cursor from item 0 to item 3.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitScreen(game, 10, 8000);
        // Lets a frame run after screen 10 appears before the caller reads the training fields.
        Thread.sleep(50);
        return game;
    }

    /** Presses the keys the step's dialog names for the move the state belongs to. */
    private static void perform(GameScreen game, Fighter player, int state) throws Exception {
        // Maps a state id to a key sequence. A hold of 80 ms spans several frames, so a single tap
        // registers.
        if (state == 1 || state == 2) {
            hold(KEY_6, 300);
        } else if (state >= 16 && state <= 18) {
            hold(KEY_8, 80);
        } else if (state == 23) {
            hold(KEY_2, 80);
        } else if (state == 25) {
            hold(KEY_2, 80);
            Thread.sleep(150);
            hold(KEY_5, 80);
        } else if (state == 39) {
            hold(KEY_8, 80);
            hold(KEY_5, 80);
        } else if (state == 20 || state == 21) {
            hold(KEY_8, 80);
            hold(KEY_4, 600); // a guard: back held
        } else if (state >= 31 && state <= 38) {
            hold(KEY_5, 80);
        } else if (state >= 42) {
            // States from 42 up need superMeter to reach 256 before the double tap is tried.
            waitFor("the super bar refills", 8000, () -> player.superMeter >= 256);
            // a tap forward or back twice; which one gives a special depends on the fighter
            hold(KEY_6, 60);
            hold(KEY_6, 60);
            // If a forward double tap does not finish the step within 300 ms, a back double tap is
            // tried.
            if (!within(300, () -> done(game))) {
                hold(KEY_4, 60);
                hold(KEY_4, 60);
            }
        } else {
            // A state with no known key sequence fails the test.
            throw new AssertionError("no move known for state " + state);
        }
    }

    /**
     * Scans steps 0 to step-1 in order and returns at the first match.
     */
    private static boolean listedBefore(byte[][] ids, byte[] lengths, int step, int state) {
        for (int s = 0; s < step; s++) {
            for (int i = 0; i < lengths[s]; i++) {
                if (ids[s][i] == state) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false as soon as one sample, taken every 10 ms, sees a state other than 0. Returns
     * true only if the whole span stays at 0.
     */
    private static boolean idleFor(Fighter player, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (player.state != 0) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    private static int step(GameScreen game) throws Exception {
        return ((Byte) Phone.get(game, "stepIndex")).intValue();
    }

    private static boolean done(GameScreen game) throws Exception {
        return ((Boolean) Phone.get(game, "stepDone")).booleanValue();
    }

    /**
     * True only when pauseOn is set and the quit prompt is not shown.
     */
    private static boolean paused(GameScreen game) throws Exception {
        return ((Boolean) Phone.get(game, "pauseOn")).booleanValue()
                && !((Boolean) Phone.get(game, "quitPromptOn")).booleanValue();
    }

    /**
     * Unlike Phone.press, the hold length is chosen, and the 50 ms gap after release keeps
     * consecutive holds as separate presses.
     */
    private static void hold(int keyCode, long millis) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(50);
    }

    private static void waitFor(String what, long millis, Condition condition) throws Exception {
        if (!within(millis, condition)) {
            throw new AssertionError(what);
        }
    }

    /**
     * The condition is checked before the deadline, so a span of 0 still tests it once. Returns
     * true as soon as it holds.
     */
    private static boolean within(long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(5);
        }
        return true;
    }
}
