/*
 * Forces both stage endings: with no balls in the first stage it reaches clear, and fire starts
 * stage 1 with five balls and the score kept. In the second a faked hit on item 17 ends in game
 * over, whose result steps show the award, the finished series and the score, after which the game
 * record is checked.
 */
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StageTest {

    @Test
    public void clearKeepsTheScoreAndGameOverAwards() throws Exception {
        Emu.start();
        // Items 12 to 16 of the second series were collected before.
        for (int item = 12; item <= 16; item++) {
            Emu.collect(item);
        }
        Emu.startGame();
        Emu.set("score", 500);
        Emu.set("ballsLeft", 0);
        Emu.waitFor("clear", () -> Emu.getInt("gameState") == 2 && Emu.getInt("subStep") == 2);
        Emu.press(Emu.FIRE);
        Emu.waitFor("the next stage", () -> Emu.getInt("gameState") == 1);
        assertEquals(1, Emu.getInt("stage"));
        assertEquals(5, Emu.getInt("ballsLeft"));
        assertEquals(500, Emu.getInt("score"));

        // The second stage ends short of 1500 with item 17 hit.
        ((int[]) Emu.get("shotIds"))[0] = 17;
        Emu.set("shotCount", 1);
        Emu.set("ballsLeft", 0);
        Emu.waitFor("game over", () -> Emu.getInt("gameState") == 3 && Emu.getInt("subStep") == 2);
        int[] result = (int[]) Emu.get("resultData");
        Emu.press(Emu.FIRE);
        // The result array is read by reference, so the waits see each step the canvas writes into
        // it.
        Emu.waitFor("the award", () -> result[0] == 1);
        assertEquals(17, result[1]);
        assertEquals("雕像 6", Emu.get("resultText"));
        Emu.press(Emu.FIRE);
        Emu.waitFor("the series", () -> result[0] == 2);
        assertEquals("雕像", Emu.get("resultText"));
        Emu.press(Emu.FIRE);
        Emu.waitFor("the score", () -> result[0] == 3);
        assertEquals(1, result[1]);
        Emu.waitFor("continue", () -> Emu.getInt("subStep") == 300);

        DataInputStream game = Emu.record("ShootingGalleryGame");
        assertEquals(500, game.readInt());
        byte[] collected = new byte[16];
        game.readFully(collected);
        // Items 12 to 17 are bits 4-7 of byte 1 and bits 0-1 of byte 2, so six set bits give 0x3f.
        assertEquals(0x3f, (collected[1] & 0xff) >> 4 | (collected[2] & 3) << 4);
        assertEquals(2, game.readByte() & 2);
        assertTrue(Emu.bit("seriesDone", 1));
    }
}
