/*
 * Recomputes the day's fortune and compares it with the fortune screen and its saved record: the
 * day count from the 1980 birthday to today picks a value from each of three luck tables, the
 * score can move each star count by one, and the chosen /f.bin text must match the field and the
 * text box.
 */
import java.io.DataInputStream;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FortuneTest {

    /**
     * Turns a luck value into stars; 20 gives 4 and -20 gives 2.
     */
    static int stars(int value) {
        return value >= 60 ? 5 : value >= 20 ? 4 : value >= -19 ? 3 : value >= -59 ? 2 : 1;
    }

    @Test
    public void fortuneFollowsTheDayCountAndShowsItsText() throws Exception {
        Emu.start();
        // The day count behind the ratings: 1 January 1980 to 18 December 2026.
        assertEquals(17153, (Integer) Emu.call("daysSince1900", 2026, 11, 18) - (Integer) Emu.call("daysSince1900", 1980, 0, 1));

        Emu.mainMenu();
        Emu.choose(0);
        Emu.waitProc(5);
        // A new birthday starts at 1 January 1980 on the day field: confirm it.
        for (int i = 0; i < 3; i++) {
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.FIRE);
        Emu.waitProc(12);
        Emu.finishGame();
        // The first game of the day leads to the fortune.
        assertEquals(300, Emu.getInt("subStep"));
        Emu.press(Emu.FIRE);
        Emu.waitProc(6);

        int days = (int) ChronoUnit.DAYS.between(LocalDate.of(1980, 1, 1), LocalDate.now());
        int score = Emu.getInt("score");
        // Half of 1500 plus the score, kept within 500 to 3000; a score of 0 gives rating 750,
        // half 375, so scores below 375 lower each star and 1125 or more raise it.
        int rating = Math.max(500, Math.min(3000, (1500 + score) >> 1));
        int half = Math.min(rating / 2, 1000);
        int adjust = score < rating - half ? -1 : score >= rating + half ? 1 : 0;
        int[] expected = {
            stars(GalleryCanvas.luckTableA[days % 23]) + adjust,
            stars(GalleryCanvas.luckTableB[days % 28]) + adjust,
            stars(GalleryCanvas.luckTableC[days % 33]) + adjust,
        };
        for (int i = 0; i < 3; i++) {
            expected[i] = Math.max(1, Math.min(5, expected[i]));
        }
        assertArrayEquals(expected, (int[]) Emu.get("luckStars"));

        int picked = Emu.getInt("pickedItem");
        // Entries come 35 per category and 7 per star count, so entry 48 is category 1 with 48 %
        // 35 / 7 + 1 = 2 stars.
        int category = picked / 35;
        assertEquals(expected[category], picked % 35 / 7 + 1);
        String text = Emu.utf("/f.bin", picked);
        assertTrue(text, text.startsWith(new String[] {"健康", "爱心", "金钱"}[category] + "运势" + expected[category] + "星"));
        assertEquals(text, Emu.get("fortuneText"));
        assertEquals(text, Emu.shownText());
        // Saved once a day; left and right flip between the colour page and the stars.
        DataInputStream saved = Emu.record("ShootingGalleryLastBootLog");
        // The pick sits 20 bytes into the record.
        saved.skipBytes(20);
        assertEquals(picked, saved.readInt());
        saved.skipBytes(4);
        assertTrue(saved.readBoolean());
        Emu.press(Emu.LEFT);
        assertEquals(1, Emu.getInt("infoPage"));
        Emu.press(Emu.RIGHT);
        assertEquals(0, Emu.getInt("infoPage"));
    }
}
