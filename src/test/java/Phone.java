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

    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    private static boolean booted;

    private Phone() {
    }

    /** Starts the MIDlet and waits until its GameScreen is current and loaded. */
    static GameScreen start(boolean wipeStore) throws Exception {
        if (!booted) {
            booted = true;
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "fighter.jad", "GameMidlet"});
        } else {
            if (wipeStore) {
                MIDletBridge.getRecordStoreManager().deleteStores();
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        if (wipeStore && booted) {
            // the first boot starts on the emulator's empty memory store
        }
        long end = System.currentTimeMillis() + 20000;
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

    static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(150);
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
        f.setAccessible(true);
        return f.get(target);
    }

    static int getInt(Object target, String name) throws Exception {
        return ((Integer) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field f = find(target.getClass(), name);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static Field find(Class c, String name) throws NoSuchFieldException {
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
