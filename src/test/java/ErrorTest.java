/*
 * Makes a frame throw by clearing the canvas's random source before starting a game, then checks
 * the failed flag, that errorText names a NullPointerException, and that painting the canvas into
 * a 176 by 220 image gives a black screen with some white text.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ErrorTest {

    @Test
    public void anExceptionInAFrameShowsTheErrorScreen() throws Exception {
        GalleryCanvas canvas = Emu.start();
        Emu.set("birthYear", 1980);
        Emu.mainMenu();
        // Starting a game without its random source throws inside the frame.
        Emu.set("random", null);
        Emu.choose(0);
        Emu.waitFor("the error", () -> (Boolean) Emu.get("failed"));
        assertTrue((String) Emu.get("errorText"), ((String) Emu.get("errorText")).contains("NullPointerException"));
        // The screen is black with the text in white.
        Image screen = Image.createImage(176, 220);
        canvas.paint(screen.getGraphics());
        int[] pixels = new int[176 * 220];
        screen.getRGB(pixels, 0, 176, 0, 0, 176, 220);
        // Index 219 * 176 is x 0 on the bottom row, y 219; masking drops the alpha byte so only
        // the colour is compared.
        assertEquals(0, pixels[219 * 176] & 0xffffff);
        boolean white = false;
        for (int pixel : pixels) {
            white |= (pixel & 0xffffff) == 0xffffff;
        }
        assertTrue(white);
    }
}
