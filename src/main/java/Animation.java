import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music: an MMAPI Player on /name.mid. When the Player cannot be
 * made, play() and stop() do nothing.
 */
public class Animation {

    private Player player;

    Animation(String name) {
        try {
            InputStream in = getClass().getResourceAsStream("/" + name + ".mid");
            if (in != null) {
                Player p = Manager.createPlayer(in, "audio/midi");
                p.realize();
                p.prefetch();
                player = p;
            }
        } catch (Throwable e) {
            // No music, no crash; a headless run may fail with an Error here.
            player = null;
        }
    }

    /** Starts the track from its beginning; loops -1 means forever. */
    public void play(int loops) {
        if (player == null) {
            return;
        }
        try {
            if (player.getState() != Player.STARTED) {
                player.setLoopCount(loops);
                player.setMediaTime(0);
            }
            player.start();
        } catch (Throwable e) {
            // ignored: no music
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Throwable e) {
            // ignored
        }
    }
}
