/*
 * Opens help through menu entries 5 and 16, compares the text box with the page rebuilt from
 * /help1, scrolls down and back, and returns to procedure 10 with right soft.
 */
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HelpTest {

    @Test
    public void helpPageLoadsAndScrolls() throws Exception {
        Emu.start();
        Emu.mainMenu();
        Emu.choose(5);
        Emu.waitProc(10);
        Emu.choose(16);
        Emu.waitProc(11);
        // /help1: a count byte, then that many strings; the box shows them line by line.
        DataInputStream in = new DataInputStream(GalleryCanvas.class.getResourceAsStream("/help1"));
        StringBuilder page = new StringBuilder();
        for (int count = in.read(); count > 0; count--) {
            // Trimmed strings are joined with no separator, as shownText joins the box's lines.
            page.append(in.readUTF().trim());
        }
        assertEquals(page.toString(), Emu.shownText());
        assertTrue(Emu.getInt("maxScroll") > 0);
        Emu.press(Emu.DOWN);
        assertTrue(Emu.getInt("scrollPos") > 0);
        Emu.press(Emu.UP);
        assertEquals(0, Emu.getInt("scrollPos"));
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitProc(10);
    }
}
