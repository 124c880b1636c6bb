/**
 * Routes sound commands to a MidiPlayer, which is created only when the sound type is 2. play
 * reads a mode from bits 20-23: mode 1 always restarts the clip, while modes 0 and 2 restart it
 * only for a new command and otherwise replay the same clip once it has stopped, with the last
 * command remembered between calls.
 */
public class SoundManager {
    
    private static int type;
    public static MidiPlayer midi;
    static int lastCommand;

    public SoundManager(int soundType, int soundCount) {
        switch(soundType) {
            case 2:
                midi = new MidiPlayer(soundCount);
                break;
        } 
        type = soundType;
    }
    
    public boolean isMidiSupported() {
        return midi.isMidiSupported();
    }
    
    public void setSoundData(byte[][] data) {
        midi.soundData = data;
    }
    
    public void play(int sound, int volume) {
        int soundType = (sound & 0xf00000) >> 20;
        if(soundType == 1) {
            midi.play(sound, volume);
        } else if (soundType == 2 || soundType == 0) {
            if(lastCommand != sound) {
                midi.play(sound, volume);
            } else if(lastCommand == sound && !midi.isPlaying()) {
                midi.replay(sound, volume);
            }
        }
        lastCommand = sound;
    }
    
    public void stop() {
        switch(type) {
            case 2:
                midi.stop();
                // Resetting to -1 makes the next play of the same command build a fresh player
                // instead of replaying.
                lastCommand = -1;
                break;
        } 
    }
    
    public void release() {
        midi.release();
    }
    
    public void setVolume(int vol, boolean isMute) {
        switch(type) {
            case 2:
                midi.setVolume(vol);
                break;
        } 
    }

}
