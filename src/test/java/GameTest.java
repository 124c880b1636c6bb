import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GameTest {

    @Test
    public void shotsScoreByRowAndAccuracy() throws Exception {
        Emu.start();
        // Points per row times an accuracy multiplier; misses stay misses.
        assertEquals(300, Emu.call("scoreFor", 0, 0));
        assertEquals(210, Emu.call("scoreFor", 0, 6));
        assertEquals(100, Emu.call("scoreFor", 2, -2));
        assertEquals(10, Emu.call("scoreFor", 2, 16));
        assertEquals(16777215, Emu.call("scoreFor", 16777215, 16777215));

        Emu.startGame();
        Emu.clearBoard();
        // One target of the top row, standing right above the paddle.
        ((int[]) Emu.get("targetIds"))[0] = 1;
        ((int[]) Emu.get("targetX"))[0] = Emu.getInt("paddleX");
        ((int[]) Emu.get("targetY"))[0] = 25;
        ((int[]) Emu.get("targetSpeed"))[0] = 0;
        ((int[]) Emu.get("targetType"))[0] = 0;
        ((int[]) Emu.get("targetAlive"))[0] = 1;
        Emu.press(Emu.FIRE);
        assertEquals(4, Emu.getInt("ballsLeft"));
        Emu.waitFor("the hit", () -> Emu.getInt("shotCount") == 1);
        assertEquals(1, ((int[]) Emu.get("shotIds"))[0]);
        assertEquals(300, Emu.getInt("hitScore"));
        assertEquals(300 + Emu.getInt("bonusScore"), Emu.getInt("score"));
        int score = Emu.getInt("score");

        Emu.press(Emu.FIRE);
        Emu.waitFor("the miss", () -> Emu.getInt("shotCount") == 2);
        assertEquals(16777215, ((int[]) Emu.get("shotIds"))[1]);
        assertEquals(16777215, ((int[]) Emu.get("shotDist"))[1]);
        assertEquals(score, Emu.getInt("score"));

        // The paddle moves while an arrow is held and stops 16 pixels from the edge.
        Emu.hold(Emu.LEFT, 300);
        Emu.waitFor("the paddle", () -> Emu.getInt("paddleX") < 88);
        Emu.hold(Emu.RIGHT, 2500);
        assertEquals(160, Emu.getInt("paddleX"));

        // Left soft opens menu 13, whose continue comes back; right soft restarts.
        Emu.press(Emu.LEFT_SOFT);
        Emu.waitProc(13);
        Emu.choose(1);
        Emu.waitProc(12);
        assertEquals(3, Emu.getInt("ballsLeft"));
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitFor("a new game", () -> Emu.getInt("ballsLeft") == 5 && Emu.getInt("score") == 0 && Emu.getInt("shotCount") == 0);
    }
}
