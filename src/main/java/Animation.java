import javax.microedition.media.Player;

/**
 * Background music: an MMAPI Player on /name.mid. When the Player cannot be
 * made, play() and stop() do nothing.
 */
public class Animation {

    private Player player;

    Animation(String name) {
        player = Sound.open("/" + name + ".mid", "audio/midi");
    }

    /** Starts the track from its beginning; loops -1 means forever. */
    public void play(int loops) {
        if (player == null) {
            return;
        }
        try {
            // Only a stopped Player is rewound and given the loop count; calling play() while the
            // music runs lets it continue from where it is.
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
