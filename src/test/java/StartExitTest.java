/*
 * Checks what loading filled in, then the exit dialog from two places: on the title right soft
 * opens it and right soft again closes it in procedure 2; from main menu entry 7, left soft
 * accepts it, the MIDlet ends and the stopped flag is set.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartExitTest {

    @Test
    public void loadingHandsOverToTitleAndExitAsksFirst() throws Exception {
        GalleryCanvas canvas = Emu.start();
        // Loading read the item table and the sound clips.
        assertEquals(113, Emu.getInt("itemCount"));
        assertEquals(10, Emu.getInt("loadCount"));
        assertTrue(MidiPlayer.soundData[15].length > 0);

        Emu.press(Emu.RIGHT_SOFT);
        assertTrue((Boolean) Emu.get("dialogShown"));
        Emu.press(Emu.RIGHT_SOFT);
        assertFalse((Boolean) Emu.get("dialogShown"));
        assertEquals(2, Emu.getInt("procedure"));

        // The main menu's exit entry asks the same.
        Emu.mainMenu();
        Emu.choose(7);
        assertTrue((Boolean) Emu.get("dialogShown"));
        Emu.press(Emu.LEFT_SOFT);
        Emu.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof ShootingGallery));
        assertTrue((Boolean) Emu.get("stopped"));
    }
}
