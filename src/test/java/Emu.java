import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

import static org.junit.Assert.fail;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode inside the test JVM and drives its
 * canvas with the key codes of shared/JOBS.md. A frame takes the delay its screen sets.
 */
class Emu {
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = '*';

    static GalleryCanvas canvas;

    interface Check {
        boolean ok() throws Exception;
    }

    /** Starts the MIDlet and waits until loading has handed over to the title. */
    static GalleryCanvas start(String... options) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String[] args = new String[options.length + 3];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "--appclassloader";
        args[options.length + 1] = "system";
        args[options.length + 2] = "ShootingGallery";
        org.microemu.app.Headless.main(args);
        waitFor("the canvas", () -> MIDletBridge.getCurrentMIDlet() != null
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GalleryCanvas);
        canvas = (GalleryCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        waitProc(2);
        return canvas;
    }

    /** From the title to the main menu. */
    static void mainMenu() throws Exception {
        press(FIRE);
        waitProc(3);
    }

    /** From the title, with a birthday stored, starts a game and waits for play. */
    static void startGame() throws Exception {
        set("birthYear", 1980);
        set("birthMonth", 0);
        set("birthDay", 1);
        mainMenu();
        choose(0);
        waitProc(12);
        waitFor("play", () -> getInt("gameState") == 1);
    }

    /** Holds back new targets. */
    static void holdSpawns() throws Exception {
        java.util.Arrays.fill((int[]) get("spawnTimers"), 100000);
    }

    /** Takes every target off the board and holds back new ones. */
    static void clearBoard() throws Exception {
        holdSpawns();
        java.util.Arrays.fill((int[]) get("targetAlive"), 0);
    }

    /** Marks an item collected, as an earlier game would have. */
    static void collect(int item) throws Exception {
        call("setBit", get("collected"), item);
    }

    /** The record of a store, as loadRecord reads it. */
    static DataInputStream record(String store) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, false);
        byte[] data = records.getRecord(1);
        records.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    static boolean bit(String field, int index) throws Exception {
        return (Boolean) call("isBitSet", get(field), index);
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void waitProc(int procedure) throws Exception {
        waitFor("procedure " + procedure, () -> procedure == getInt("procedure") && getInt("procStep") > 0);
    }

    /** One press and release; returns once a frame has taken it and finished. */
    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        waitFor("the key to be taken", () -> getInt("queueHead") == getInt("queueTail"));
        Thread.sleep(150);
    }

    static void hold(int key, long millis) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
        Thread.sleep(150);
    }

    /** Moves down a list until the entry with this menu id is selected, then fires. */
    static void choose(int id) throws Exception {
        waitFor("menu entry " + id, () -> {
            for (int entry : (int[]) get("menuTable")) {
                if (entry == id) {
                    return getInt("procStep") > 0;
                }
            }
            return false;
        });
        while ((Integer) call("selectedItemId") != id) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Ends the running stage with no ball left and takes the game-over screens to their last step. */
    static void finishGame() throws Exception {
        waitFor("play", () -> getInt("gameState") == 1);
        set("ballsLeft", 0);
        waitFor("game over", () -> getInt("gameState") == 3 && getInt("subStep") == 2);
        while (getInt("subStep") < 100) {
            press(FIRE);
        }
        waitFor("retry or continue", () -> getInt("subStep") >= 200);
    }

    /** The index-th string of a resource of writeUTF strings. */
    static String utf(String resource, int index) throws Exception {
        DataInputStream in = new DataInputStream(GalleryCanvas.class.getResourceAsStream(resource));
        for (int i = 0; i < index; i++) {
            in.readUTF();
        }
        return in.readUTF();
    }

    /** The wrapped lines of the text box, joined again. */
    static String shownText() throws Exception {
        String[] lines = (String[]) get("lines");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < getInt("lineCount"); i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    static Object get(String name) throws Exception {
        Field field = GalleryCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    static int getInt(String name) throws Exception {
        return (Integer) get(name);
    }

    static void set(String name, Object value) throws Exception {
        Field field = GalleryCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(canvas, value);
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method method : GalleryCanvas.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
