/*
 * Captures standard output, where DeviceControl prints a line per backlight or vibration call, and
 * checks the backlight call made at start and that toggling vibration in settings prints a vibrate
 * call only when it is switched on.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DeviceTest {

    @Test
    public void backlightAndVibrationReachTheDevice() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            Emu.start();
            assertTrue(out.toString().contains("DeviceControl.setLights 0 90"));
            Emu.mainMenu();
            Emu.choose(2);
            Emu.waitProc(4);
            // Off does not vibrate; on again vibrates for 100 ms.
            Emu.choose(10);
            assertFalse((Boolean) Emu.get("vibrateOn"));
            assertFalse(out.toString().contains("startVibra"));
            Emu.press(Emu.FIRE);
            assertTrue((Boolean) Emu.get("vibrateOn"));
            assertTrue(out.toString().contains("DeviceControl.startVibra 100 100"));
        } finally {
            // Restoring System.out in finally keeps the console for later tests even when an
            // assertion fails.
            System.setOut(console);
        }
    }
}
