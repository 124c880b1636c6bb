import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CollectionTest {

    @Test
    public void collectedItemsShowTheirNameAndDetail() throws Exception {
        Emu.start();
        // Items 12 (rare) and 13 of the second series were collected before.
        Emu.collect(12);
        Emu.collect(13);
        Emu.mainMenu();
        Emu.choose(4);
        Emu.waitProc(7);
        Emu.choose(21);
        Emu.waitProc(8);
        assertEquals("雕像 1", ((String[]) Emu.get("itemNames"))[0]);

        Emu.press(Emu.FIRE);
        Emu.waitProc(9);
        assertEquals("雕像 1", Emu.get("itemName"));
        assertEquals(Emu.utf("/id2.bin", 12), Emu.get("itemInfo"));
        assertEquals(Emu.utf("/id2.bin", 12), Emu.shownText());
        // Right steps to the next collected item, an ordinary one with the fixed text.
        Emu.press(Emu.RIGHT);
        Emu.waitFor("item 13", () -> "雕像 2".equals(Emu.get("itemName")));
        assertEquals("出现频率较高的奖品.", Emu.get("itemInfo"));

        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitProc(8);
        assertEquals(2, Emu.getInt("cursor"));
        // Item 15, below it, is not collected: fire does not open it.
        Emu.press(Emu.DOWN);
        assertEquals(6, Emu.getInt("cursor"));
        Emu.press(Emu.FIRE);
        Thread.sleep(300);
        assertEquals(8, Emu.getInt("procedure"));
    }
}
