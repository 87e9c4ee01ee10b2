/*
 * Plays one of five MIDI resources, chosen by index, through a Mobile Media API Player and keeps
 * at most one player open. play stops and closes the previous player before loading the next.
 * loadPlayer reads the resource into memory and builds the player from that byte buffer. Failures
 * are printed or swallowed, never thrown to the caller.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{
    private Player player;
    private String[] sounds;
    
    public SoundPlayer() {
        this.sounds = new String[] { "/snd/attack.mid", "/snd/title.mid", "/snd/start.mid", "/snd/gun.mid", "/snd/end.mid" };
    }
    
    private Player loadPlayer(final String name) {
        Player player = null;
        InputStream resourceAsStream = null;
        try {
            // A single read fills a fixed 3000-byte buffer, and the whole buffer, including any
            // unused zero tail, is handed to the player.
            final byte[] array = new byte[3000];
            resourceAsStream = this.getClass().getResourceAsStream(name);
            resourceAsStream.read(array);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
            player = Manager.createPlayer(byteArrayInputStream, "audio/midi");
            byteArrayInputStream.close();
        }
        catch (Exception ex) {
            // On failure the method still returns, with player null.
            System.out.println(name + " : " + ex);
        }
        try {
            if (resourceAsStream != null) {
                resourceAsStream.close();
            }
        }
        catch (Exception ex2) {}
        return player;
    }
    
    public final void play(final int sound) {
        try {
            this.stop();
            this.player = this.loadPlayer(this.sounds[sound]);
            // A null player from loadPlayer, or an index outside sounds, throws here, and the
            // catch falls back to stop.
            this.player.prefetch();
            this.player.start();
        }
        catch (Exception ex) {
            System.out.println("error in playsound");
            this.stop();
        }
    }
    
    public final void stop() {
        try {
            if (this.player != null) {
                this.player.stop();
                this.player.close();
                this.player = null;
            }
        }
        catch (Exception ex) {}
    }
}
