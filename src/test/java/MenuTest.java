import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MenuTest {

    @Test
    public void menusWrapAndOfferTheirEntries() throws Exception {
        Emu.start();
        Emu.mainMenu();
        // No fortune entry before today's reading.
        assertArrayEquals(new int[] {0, 2, 4, 5, 7}, (int[]) Emu.get("menuTable"));
        Emu.press(Emu.UP);
        assertEquals(7, Emu.call("selectedItemId"));
        Emu.press(Emu.DOWN);
        assertEquals(0, Emu.call("selectedItemId"));

        // Once today's reading is done, the entry opens it.
        Emu.set("dailyDone", true);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitProc(2);
        Emu.mainMenu();
        assertArrayEquals(new int[] {0, 2, 3, 4, 5, 7}, (int[]) Emu.get("menuTable"));
        Emu.choose(3);
        Emu.waitProc(6);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitProc(3);

        // Menu 13, from the game, has continue and "menu"; "menu" asks, then goes to the title.
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitProc(2);
        Emu.startGame();
        Emu.press(Emu.LEFT_SOFT);
        Emu.waitProc(13);
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7}, (int[]) Emu.get("menuTable"));
        Emu.choose(6);
        assertTrue((Boolean) Emu.get("dialogShown"));
        Emu.press(Emu.LEFT_SOFT);
        Emu.waitProc(2);
    }
}
