/*
 * Drives the settings screen, main menu entry 2: it toggles sound, steps the volume and checks
 * that leaving writes the sound flag then the volume to the options record. Restore defaults and
 * reset game each open a dialog; the test declines and then accepts restore, accepts reset, then
 * checks fields and stores.
 */
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsTest {

    @Test
    public void settingsChangeSaveAndAskFirst() throws Exception {
        Emu.start();
        Emu.mainMenu();
        Emu.choose(2);
        Emu.waitProc(4);
        Emu.choose(8);
        assertFalse(GalleryCanvas.soundEnabled);
        // Volume steps by 10 from 50 and wraps at both ends.
        Emu.choose(9);
        assertEquals(60, Emu.getInt("volume"));
        for (int i = 0; i < 4; i++) {
            Emu.press(Emu.RIGHT);
        }
        assertEquals(100, Emu.getInt("volume"));
        Emu.press(Emu.RIGHT);
        assertEquals(0, Emu.getInt("volume"));
        Emu.press(Emu.LEFT);
        assertEquals(100, Emu.getInt("volume"));
        // Right soft returns to the main menu, procedure 3, after which the options record holds
        // the new values.
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitProc(3);
        DataInputStream options = Emu.record("ShootingGalleryOptions");
        assertFalse(options.readBoolean());
        assertEquals(100, options.readInt());

        // Restore defaults asks first: no keeps the values, yes restores them.
        Emu.choose(2);
        Emu.waitProc(4);
        Emu.choose(13);
        assertTrue((Boolean) Emu.get("dialogShown"));
        Emu.press(Emu.RIGHT_SOFT);
        assertFalse((Boolean) Emu.get("dialogShown"));
        assertEquals(100, Emu.getInt("volume"));
        // Fire on entry 13, still selected, asks again, and left soft accepts.
        Emu.press(Emu.FIRE);
        Emu.press(Emu.LEFT_SOFT);
        Emu.waitProc(3);
        assertTrue(GalleryCanvas.soundEnabled);
        assertEquals(50, Emu.getInt("volume"));
        options = Emu.record("ShootingGalleryOptions");
        assertTrue(options.readBoolean());
        assertEquals(50, options.readInt());

        // Reset game asks first, then clears birthday, fortune and progress.
        Emu.set("birthYear", 1980);
        Emu.set("highScore", 700);
        Emu.set("dailyDone", true);
        Emu.collect(5);
        Emu.choose(2);
        Emu.waitProc(4);
        Emu.choose(14);
        assertTrue((Boolean) Emu.get("dialogShown"));
        Emu.press(Emu.LEFT_SOFT);
        Emu.waitProc(2);
        // Reset writes -1 first in the birthday record and 0 first in the game record, matching
        // the cleared fields.
        assertEquals(-1, Emu.getInt("birthYear"));
        assertEquals(0, Emu.getInt("highScore"));
        assertFalse((Boolean) Emu.get("dailyDone"));
        assertFalse(Emu.bit("collected", 5));
        assertEquals(-1, Emu.record("ShootingGalleryBirth").readInt());
        assertEquals(0, Emu.record("ShootingGalleryGame").readInt());
    }
}
