import java.io.InputStream;

import javax.microedition.media.Manager;

/**
 * The music. Track 0 plays in the menus and track 1 in the levels, each looped from the MIDI
 * resource /music<track>.mid while sound is on.
 */
public final class DialogController {
    static boolean soundEnabled = true;
    javax.microedition.media.Player player;
    /** The track that plays now, or -1 while the music is stopped. */
    int track = -1;

    public void playMusic(int track) {
        // Stopping first also sets track to -1, so with sound off nothing plays and track reads
        // -1.
        stopMusic();
        if (!soundEnabled) {
            return;
        }
        this.track = track;
        // A device that cannot play MIDI leaves the game silent.
        try {
            InputStream in = getClass().getResourceAsStream("/music" + track + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            // A loop count of -1 repeats the track without end.
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            player = null;
        }
    }

    public void stopMusic() {
        track = -1;
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when stop or close throws, so a failed player is never reused.
        player = null;
    }
}
