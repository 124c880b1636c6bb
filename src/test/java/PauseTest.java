/*
 * Shows another Form over the canvas with the main menu's third entry selected and waits for the
 * paused flag; shown again, the canvas sits in procedure 0, and left soft returns to the menu with
 * selIndex still 2.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

public class PauseTest {

    @Test
    public void hidingPausesAndResumesTheSameScreen() throws Exception {
        GalleryCanvas canvas = Emu.start();
        Emu.mainMenu();
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("other"));
        Emu.waitFor("the pause", () -> (Boolean) Emu.get("paused"));
        display.setCurrent(canvas);
        Emu.waitProc(0);
        Emu.press(Emu.LEFT_SOFT);
        Emu.waitFor("the menu", () -> Emu.getInt("procedure") == 3);
        assertEquals(1, Emu.getInt("procStep"));
        assertEquals(2, Emu.getInt("selIndex"));
    }
}
