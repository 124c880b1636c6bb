import org.junit.Test;

import java.io.DataInputStream;

import static org.junit.Assert.assertEquals;

public class BirthdayTest {

    @Test
    public void fieldsWrapAndConfirmStoresTheBirthday() throws Exception {
        Emu.start();
        Emu.mainMenu();
        // Start game without a birthday asks for it first, from 1 January 1980.
        Emu.choose(0);
        Emu.waitProc(5);
        Emu.press(Emu.LEFT);
        assertEquals(31, Emu.getInt("editDay"));
        Emu.press(Emu.DOWN);
        Emu.press(Emu.RIGHT);
        // February of a leap year has 29 days, of 1981 only 28.
        assertEquals(1, Emu.getInt("editMonth"));
        assertEquals(29, Emu.getInt("editDay"));
        Emu.press(Emu.DOWN);
        Emu.press(Emu.RIGHT);
        assertEquals(1981, Emu.getInt("editYear"));
        assertEquals(28, Emu.getInt("editDay"));
        // Years run from 1900 to 2004 and wrap.
        Emu.set("editYear", 2004);
        Emu.press(Emu.RIGHT);
        assertEquals(1900, Emu.getInt("editYear"));
        Emu.press(Emu.LEFT);
        assertEquals(2004, Emu.getInt("editYear"));

        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitProc(12);
        DataInputStream birth = Emu.record("ShootingGalleryBirth");
        assertEquals(2004, birth.readInt());
        assertEquals(1, birth.readInt());
        assertEquals(28, birth.readInt());

        // From settings, confirm goes back to settings with the sign of 28 February.
        Emu.waitFor("play", () -> Emu.getInt("gameState") == 1);
        Emu.press(Emu.LEFT_SOFT);
        Emu.waitProc(13);
        Emu.choose(6);
        Emu.press(Emu.LEFT_SOFT);
        Emu.waitProc(2);
        Emu.mainMenu();
        Emu.choose(2);
        Emu.waitProc(4);
        Emu.choose(12);
        Emu.waitProc(5);
        assertEquals(3, Emu.getInt("editField"));
        Emu.press(Emu.FIRE);
        Emu.waitProc(4);
        assertEquals(5, Emu.getInt("zodiacIndex"));
    }
}
