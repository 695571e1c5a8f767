import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A sound: the WAV resource named by its id, played through the MIDP media API. A sound that
 * can't load or play is skipped silently.
 */
public final class Command {
    private byte[] sound;
    private Player player;

    public Command(int id) {
        try {
            InputStream in = getClass().getResourceAsStream("/" + id + ".wav");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                out.write(b);
            }
            in.close();
            this.sound = out.toByteArray();
        } catch (Exception e) {
        }
    }

    /**
     * Plays the sound once, or looping when loop is true. The player is made anew each time,
     * since a stopped player can't start again.
     */
    final void play(boolean loop) {
        stop();
        if (this.sound == null) {
            return;
        }
        try {
            this.player = Manager.createPlayer(new ByteArrayInputStream(this.sound), "audio/x-wav");
            if (loop) {
                this.player.setLoopCount(-1);
            }
            this.player.start();
        } catch (Throwable e) {
            // No sound on this phone: don't try again.
            this.sound = null;
            this.player = null;
        }
    }

    final void stop() {
        if (this.player != null) {
            try {
                this.player.close();
            } catch (Throwable e) {
            }
            this.player = null;
        }
    }
}
