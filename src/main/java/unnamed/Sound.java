package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music tracks (MIDI resources, looped) and the vibration. A track whose player the host
 * cannot make or start stays silent.
 */
public class Sound {
    /**
     * Players keyed by Integer track id; only tracks whose player was made are in it.
     */
    private static Hashtable players = new Hashtable();
    private static boolean enabled;
    private static int current = -1;

    public static void load(int id) {
        try {
            Player player = Manager.createPlayer(ImageLoader.open(id), "audio/midi");
            player.realize();
            players.put(new Integer(id), player);
        } catch (Exception e) {
            // no player on this host: the track stays silent
        }
    }

    public static void initialize() {
        for (Enumeration e = players.elements(); e.hasMoreElements(); ) {
            try {
                ((Player) e.nextElement()).prefetch();
            } catch (Exception ex) {
            }
        }
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    /** level is the menu value, 0 or 1. */
    public static void setVolume(int level) {
        try {
            ((VolumeControl) player(current).getControl("VolumeControl")).setLevel(level * 100);
        } catch (Exception e) {
        }
    }

    private static Player player(int id) {
        return (Player) players.get(new Integer(id));
    }

    /** Starts the track id, first stopping another one that is playing; the same id goes on. */
    public static void play(int id) {
        if (!enabled)
            return;
        // Stopping and then starting the same track would resume it anyway, so it is left running.
        if (id != current)
            pause();
        // current is set even when the track has no player.
        current = id;
        try {
            Player player = player(id);
            // -1 loops the track without end.
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
        }
    }

    /** The track now playing, -1 if none. */
    public static int currentTrack() {
        return current;
    }

    public static void pause() {
        try {
            // A stopped player resumes from where it stopped unless it is rewound.
            player(current).stop();
        } catch (Exception e) {
        }
    }

    public static void stop() {
        pause();
        current = -1;
    }

    /** Stops the current track and rewinds it. */
    public static void reset() {
        // Fetched before stop, because stop sets current to -1.
        Player player = player(current);
        stop();
        try {
            player.setMediaTime(0);
        } catch (Exception e) {
        }
    }

    public static void vibrate(int ms) {
        Display.getDisplay(Draw.midlet).vibrate(ms);
    }
}
