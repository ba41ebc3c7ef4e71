import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Start class: creates the game canvas, loads it on the game thread and
 * runs the frame loop at about 43 ms a frame.
 */
public class GameMidlet extends MIDlet implements Runnable {

    private static final int FRAME_MS = 43;

    private GameScreen screen;

    protected void startApp() {
        if (screen != null) {
            return; // resume: the loop is still running
        }
        screen = new GameScreen();
        screen.midlet = this;
        screen.versionText = getAppProperty("MIDlet-Version");
        screen.running = true;
        Display.getDisplay(this).setCurrent(screen);
        // Loading happens on the new thread, so startApp() returns without waiting for resources.
        new Thread(this).start();
    }

    protected void pauseApp() {
        // hideNotify pauses the game
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            // The loop ends at its next check; this method does not wait for it.
            screen.running = false;
        }
    }

    public void run() {
        // Loading holds the lock, so key, pointer and paint callbacks wait until it finishes.
        synchronized (screen) {
            screen.loadResources();
        }
        while (screen.running) {
            long start = System.currentTimeMillis();
            synchronized (screen) {
                if (screen.ready) {
                    screen.update();
                }
            }
            // Outside the lock: paint runs on the event thread and takes it.
            screen.repaint();
            screen.serviceRepaints();
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            if (wait < 1) {
                // For example, a 30 ms frame sleeps 13 ms, and one over 43 ms still sleeps 1 ms so
                // other threads get a turn.
                wait = 1;
            }
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // keep going
            }
        }
    }
}
