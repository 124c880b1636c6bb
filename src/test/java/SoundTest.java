import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SoundTest {

    @Test
    public void starTogglesSoundOnAnyScreen() throws Exception {
        Emu.start();
        // The title's music goes to the player.
        Emu.waitFor("the title music", () -> SoundManager.lastCommand == 1);
        Field player = MidiPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        Player titleMusic = (Player) player.get(SoundManager.midi);
        Emu.press(Emu.STAR);
        assertFalse(GalleryCanvas.soundEnabled);
        assertFalse(Emu.record("ShootingGalleryOptions").readBoolean());

        // The menu's music waits while sound is off and starts with it.
        Emu.mainMenu();
        assertEquals(1, SoundManager.lastCommand);
        Emu.press(Emu.STAR);
        assertTrue(GalleryCanvas.soundEnabled);
        Emu.waitFor("the menu music", () -> SoundManager.lastCommand == 2);
        // The next sound closes the player of the one before.
        assertEquals(Player.CLOSED, titleMusic.getState());
        assertTrue(Emu.record("ShootingGalleryOptions").readBoolean());
    }
}
