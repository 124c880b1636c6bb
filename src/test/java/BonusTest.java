import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BonusTest {

    @Test
    public void twoMissesQueueTheirRareItemOnce() throws Exception {
        Emu.start();
        // Every other rare item is collected, so only the rule for item 18 is left.
        byte[] rarity = (byte[]) Emu.get("itemRarity");
        for (int item = 0; item < rarity.length; item++) {
            if (rarity[item] == 0 && item != 18) {
                Emu.collect(item);
            }
        }
        Emu.startGame();
        Emu.clearBoard();
        Emu.press(Emu.FIRE);
        Emu.waitFor("a miss", () -> Emu.getInt("shotCount") == 1);
        assertEquals(-1, Emu.getInt("pendingBonus"));
        Emu.press(Emu.FIRE);
        Emu.waitFor("the bonus", () -> Emu.getInt("pendingBonus") == 18);
        assertTrue(Emu.bit("bonusUsed", 18));

        // It spawns on the top row once its cooldown is over.
        Emu.waitFor("the cooldown", () -> Emu.getInt("bonusCooldown") == 0);
        ((int[]) Emu.get("spawnTimers"))[0] = 0;
        Emu.waitFor("the bonus target", () -> Emu.getInt("pendingBonus") == -2);
        Emu.holdSpawns();
        int[] type = (int[]) Emu.get("targetType");
        int slot = 0;
        while (type[slot] != -1) {
            slot++;
        }
        assertEquals(18, ((int[]) Emu.get("targetIds"))[slot]);
        assertEquals(25, ((int[]) Emu.get("targetY"))[slot]);

        // Gone unshot, it is not queued again by the next miss.
        Emu.waitFor("the slot", () -> Emu.getInt("pendingBonus") == -1);
        Emu.press(Emu.FIRE);
        Emu.waitFor("a third miss", () -> Emu.getInt("shotCount") == 3);
        Thread.sleep(300);
        assertEquals(-1, Emu.getInt("pendingBonus"));
    }
}
