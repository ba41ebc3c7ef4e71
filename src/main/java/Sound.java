import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A sound effect: an MMAPI Player on /name.wav. When the Player cannot be
 * made (missing file, no audio device) play() does nothing.
 */
public class Sound {

    private Player player;

    Sound(String name) {
        try {
            InputStream in = getClass().getResourceAsStream("/" + name + ".wav");
            if (in != null) {
                Player p = Manager.createPlayer(in, "audio/x-wav");
                p.realize();
                p.prefetch();
                player = p;
            }
        } catch (Throwable e) {
            // No sound, no crash; a headless run may fail with an Error here.
            player = null;
        }
    }

    /** Plays from the start without blocking; a clip still playing restarts. */
    public void play() {
        if (player == null) {
            return;
        }
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            player.setMediaTime(0);
            player.start();
        } catch (Throwable e) {
            // ignored: no sound
        }
    }
}
