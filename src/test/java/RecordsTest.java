/*
 * Sets sound, a birthday, a collected item and the day's fortune, ends the MIDlet through its exit
 * dialog, and starts it again in the same JVM with file-backed record stores to check that each of
 * them is read back.
 */
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RecordsTest {

    @Test
    public void savedValuesAreReadBackOnTheNextStart() throws Exception {
        // Records kept in files under a home of this test's own, so a second start reads them.
        File home = Files.createTempDirectory("records").toFile();
        System.setProperty("user.home", home.getPath());
        Emu.start("--rms", "file");
        Emu.press(Emu.STAR);
        Emu.collect(3);
        Emu.mainMenu();
        Emu.choose(0);
        Emu.waitProc(5);
        // Right moves the day from 1 to 2, the birthDay expected after restart; up then reaches
        // the field where fire stores the birthday.
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.waitProc(12);
        Emu.finishGame();
        Emu.press(Emu.FIRE);
        Emu.waitProc(6);
        int picked = Emu.getInt("pickedItem");
        // A copy is kept for comparing with the array the restarted canvas loads.
        int[] stars = ((int[]) Emu.get("luckStars")).clone();
        int rating = Emu.getInt("luckRating");
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitProc(2);
        // On the title, right soft opens the exit dialog and left soft accepts it.
        Emu.press(Emu.RIGHT_SOFT);
        Emu.press(Emu.LEFT_SOFT);
        Emu.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof ShootingGallery));

        Emu.start("--rms", "file");
        assertFalse(GalleryCanvas.soundEnabled);
        assertEquals(1980, Emu.getInt("birthYear"));
        assertEquals(0, Emu.getInt("birthMonth"));
        assertEquals(2, Emu.getInt("birthDay"));
        assertTrue((Boolean) Emu.get("dailyDone"));
        assertEquals(picked, Emu.getInt("pickedItem"));
        assertArrayEquals(stars, (int[]) Emu.get("luckStars"));
        assertEquals(rating, Emu.getInt("luckRating"));
        assertTrue(Emu.bit("collected", 3));
    }
}
