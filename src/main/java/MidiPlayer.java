/*
 * Plays MIDI clips from in-memory byte arrays through one MMAPI Player. Clip bytes sit in the
 * static soundData table, so all instances share them. play builds a fresh player for a clip,
 * replay restarts the existing one, stop halts and deallocates it but keeps it for replay, and
 * release closes and drops it. play returns before creating a player when
 * GalleryCanvas.soundEnabled is false.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class MidiPlayer {
    public static byte[][] soundData;
    private Player player;

    public MidiPlayer(int n) {
        soundData = new byte[n][];
    }

    public boolean isMidiSupported() {
        try {
            // Throws ClassNotFoundException when the MMAPI is absent, which lands in the catch and
            // returns false.
            Class.forName("javax.microedition.media.Manager");
            String[] formats = Manager.getSupportedContentTypes(null);
            for (int i = 0; i < formats.length; i++) {
                if (formats[i].indexOf("midi") >= 0) {
                    return true;
                }
            }
        } catch(Exception ex) {
            System.out.println(">>" + ex);
        }
        return false;
    }
    
    // Low byte selects the sound, second byte the loop count (0 = loop forever)
    public void play(int sound, int volume) {
        // For example 0x0305 selects clip 5 and plays it 3 times; a loop byte of 0 becomes -1,
        // which MMAPI treats as looping indefinitely.
        int i = sound & 0xFF;
        int loop = (sound & 0xFF00) >> 8;
        if(loop == 0) loop = -1;
        if(isPlaying()) {
            stop();
        }
        
        if (!GalleryCanvas.soundEnabled) {
            return;
        }
        ByteArrayInputStream is = new ByteArrayInputStream(soundData[i]);
        // The previous player is closed before a new one is created, so its resources are freed
        // first.
        release();
        try {
            player = Manager.createPlayer(is, "audio/midi");
            if (!GalleryCanvas.soundEnabled) {
                return;
            }
            player.realize();
            setVolume(volume);
            // The loop count is set before start, since MMAPI rejects setLoopCount on a started
            // player.
            player.setLoopCount(loop);
            player.start();
        } catch(Exception ex) {
        }
    }
    
    public void replay(int sound, int volume) {
        int loop = (sound & 0xFF00) >> 8;
        if(loop == 0) loop = -1;
        try {
            setVolume(volume);
            // Relies on player still existing after stop, which only deallocates it; after release
            // it is null, and the resulting exception is caught and ignored.
            player.setLoopCount(loop);
            player.start();
        } catch(Exception ex) {
        }
    }
    
    void setVolume(int volume) {
        if (null != player) {
            VolumeControl control = (VolumeControl) ((Controllable)player).getControl("VolumeControl");
            if (null != control) {
                control.setLevel(volume);
            }
        }
    }
    
    public void stop() {
        if (player != null) {
            synchronized (this) {
                try {
                    player.stop();
                    player.deallocate();
                } catch(Exception e) {
                }
            }
        }
    }
    
    public void release() {
        if (player != null) {
            synchronized (this) {
                try {
                    player.close();
                    player = null;
                } catch(Exception e) {
                }
            }
        }
    }

    public boolean isPlaying() {
        if(player == null) return false;
        try {
            return player.getState() == Player.STARTED;
        } catch(Exception ex) {
            return false;
        }
    }
}
