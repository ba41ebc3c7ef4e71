import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A sound effect: an MMAPI Player on /name.wav. When the Player cannot be
 * made (missing file, no audio device) play() does nothing.
 */
public class Sound {

    private Player player;
    private String file;

    Sound(String name) {
        file = "/" + name + ".wav";
        player = open(file, "audio/x-wav");
    }

    /**
     * A realized, prefetched Player on the resource, or null when it cannot be
     * made (missing file; a headless run may fail with an Error here).
     */
    static Player open(String file, String type) {
        try {
            InputStream in = Sound.class.getResourceAsStream(file);
            if (in != null) {
                Player p = Manager.createPlayer(in, type);
                // Realizing and prefetching up front lets the first play() start without the load
                // delay.
                p.realize();
                p.prefetch();
                return p;
            }
        } catch (Throwable e) {
            // no sound, no crash
        }
        return null;
    }

    /**
     * Plays from the start without blocking; a clip still playing restarts.
     * A Player that closed itself (MicroEmulator's does at the clip's end) is
     * opened again from the file.
     */
    public void play() {
        // A closed Player cannot be started again, so a new one is opened; if that fails, play()
        // stays silent from then on.
        if (player != null && player.getState() == Player.CLOSED) {
            player = open(file, "audio/x-wav");
        }
        if (player == null) {
            return;
        }
        try {
            if (player.getState() == Player.STARTED) {
                // Stopping first lets setMediaTime(0) rewind a clip that is still playing.
                player.stop();
            }
            player.setMediaTime(0);
            player.start();
        } catch (Throwable e) {
            // ignored: no sound
        }
    }
}
