import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: the game on MicroEmulator's headless phone, in this JVM.
 * start() launches GameMidlet as the emulator does (a fresh MIDlet each time,
 * the record store kept unless wiped); keys go through the emulator's display.
 */
final class Phone {

    /**
     * Key codes the emulator's display passes to the canvas for the soft keys and the navigation
     * keys.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    /**
     * Headless.main runs once per JVM. Later starts reuse that emulator and only load a new
     * MIDlet.
     */
    private static boolean booted;

    private Phone() {
    }

    /**
     * Starts the MIDlet (after ending one still running) and waits until its
     * GameScreen is current and loaded. The first boot has an empty store.
     */
    static GameScreen start(boolean wipeStore) throws Exception {
        if (!booted) {
            booted = true;
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "fighter.jad", "GameMidlet"});
        } else {
            MIDlet old = MIDletBridge.getCurrentMIDlet();
            if (old instanceof GameMidlet) {
                // Ends the running game before its replacement starts. The sleep gives it time to
                // stop.
                MIDletBridge.getMIDletAccess(old).destroyApp(true);
                Thread.sleep(200);
            }
            if (wipeStore) {
                // The store is wiped only when asked, so a start(false) sees the previous run's
                // saved settings.
                MIDletBridge.getRecordStoreManager().deleteStores();
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 s. The screen must be current and report ready, not just exist.
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            Object current = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
            if (current instanceof GameScreen && ((GameScreen) current).ready) {
                return (GameScreen) current;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("GameScreen never became current");
    }

    /** Goes on from the start (splash, language screen or sound prompt) to the main menu. */
    static GameScreen toMenu(GameScreen game) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // && binds tighter than ||, so this waits while the screen is not ready or is neither 11
        // nor 12.
        while (!game.ready || game.screen != 11 && game.screen != 12) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no language screen or sound prompt: " + game.screen);
            }
            Thread.sleep(20);
        }
        // Screen 11 is the language screen, shown only while no language is stored. FIRE confirms
        // the choice under the cursor.
        if (game.screen == 11) {
            press(FIRE);
        }
        waitScreen(game, 12, 5000);
        // SOFT_LEFT answers the sound prompt and leads to screen 23.
        press(SOFT_LEFT);
        waitScreen(game, 23, 5000);
        end = System.currentTimeMillis() + 10000;
        // FIRE is sent only once inputTimer has left 0, or after 10 s anyway.
        while (getInt(game, "inputTimer") == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        press(FIRE);
        waitScreen(game, 13, 5000);
        return game;
    }

    /** Main menu of a fresh install, with the help flag cleared so no training comes first. */
    static GameScreen menuWithoutHelp() throws Exception {
        GameScreen game = toMenu(start(true));
        set(game, "helpPending", Boolean.FALSE);
        return game;
    }

    /** A tap as a person makes it: held for a few frames, then released. */
    static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        // A 100 ms hold spans several frames. The sleep after the release keeps the next press
        // from merging with this one.
        Thread.sleep(100);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(100);
    }

    /** Waits (up to the timeout) until the screen id is the one given. */
    static void waitScreen(GameScreen game, int screen, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (game.screen != screen || !game.ready) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + game.screen + ", expected " + screen);
            }
            Thread.sleep(20);
        }
    }

    static Object get(Object target, String name) throws Exception {
        Field f = find(target.getClass(), name);
        // Lets the tests read and write private fields.
        f.setAccessible(true);
        return f.get(target);
    }

    static int getInt(Object target, String name) throws Exception {
        // Only for fields boxed as Integer. A byte or short field would throw ClassCastException
        // here.
        return ((Integer) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field f = find(target.getClass(), name);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static Field find(Class c, String name) throws NoSuchFieldException {
        // Walks up the class chain, so fields declared in a superclass are found too.
        for (; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
