/*
 * Runs the built MIDlet jar in a windowless MicroEmulator and drives it as a phone for the tests.
 * start launches the jar, waits for the WRAPPER MIDlet and takes its gameCanvas field; toMainMenu
 * then goes through the language picker, the sound question and the intro. press sends key codes
 * through the emulator's DisplayAccess, while get, set and canvasGet read and write the game's
 * private fields by reflection, searching up the class chain. Every wait polls its condition every
 * 50 ms and fails the test after 25 seconds.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the built MIDlet jar in MicroEmulator with no window, presses keys on its canvas the way
 * the host does, and reads what the game shows and stores.
 */
final class Phone {
    /**
     * STAR and POUND are stored as -100 minus their MIDP key codes 42 and 35, giving -142 and
     * -135. This lets press tell them apart from the small positive game actions and turn them
     * back into key codes.
     */
    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT,
        FIRE = Canvas.FIRE, STAR = -100 - Canvas.KEY_STAR, POUND = -100 - Canvas.KEY_POUND;
    /**
     * These are values of the game's state field; quit treats any state above STATE_MENU as being
     * inside a level.
     */
    static final int STATE_MENU = -1, STATE_MOVE_GEMS = 1, STATE_CLEARED = 6, STATE_GAMEOVER = 7;

    final MIDlet midlet;
    final Canvas canvas;

    private Phone(MIDlet midlet, Canvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /** Starts the jar in the emulator with the 240x320 device and the given record store kind. */
    static Phone start(String rms) throws Exception {
        return start(rms, System.getProperty("midlet.jar"));
    }

    static Phone start(String rms, String jar) throws Exception {
        // Taken before the launch, so that a MIDlet still current from an earlier test is not
        // mistaken for the new one.
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--rms", rms, jar});
        waitUntil("the game's MIDlet", new Callable<Boolean>() {
            public Boolean call() {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return m != before && m != null && m.getClass().getName().equals("unnamed.WRAPPER");
            }
        });
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        final Phone phone = new Phone(midlet, (Canvas) field(midlet, "gameCanvas"));
        phone.waitFor("the language picker", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.menuIs("ENGLISH", "FRAN\u00c7AIS");
            }
        });
        return phone;
    }

    /** A copy of the game's jar with the entry's bytes replaced, or the entry left out (null). */
    static String jarWith(String entry, byte[] data) throws Exception {
        File copy = File.createTempFile("gems", ".jar");
        copy.deleteOnExit();
        JarFile jar = new JarFile(System.getProperty("midlet.jar"));
        // The constructor writes the original manifest first, so the loop skips the manifest entry
        // as well as the entry being replaced; otherwise each would appear twice.
        JarOutputStream out = new JarOutputStream(new FileOutputStream(copy), jar.getManifest());
        byte[] buffer = new byte[4096];
        for (JarEntry e : Collections.list(jar.entries())) {
            if (!e.getName().equals(JarFile.MANIFEST_NAME) && !e.getName().equals(entry)) {
                out.putNextEntry(new JarEntry(e.getName()));
                InputStream in = jar.getInputStream(e);
                for (int n; (n = in.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                }
            }
        }
        // With null data the entry is simply left out of the copy.
        if (data != null) {
            out.putNextEntry(new JarEntry(entry));
            out.write(data);
        }
        out.close();
        jar.close();
        return copy.getPath();
    }

    /** From the language picker to the main menu: English, sound yes or no, the intro passed. */
    static Phone toMainMenu(String rms, boolean sound) throws Exception {
        return toMainMenu(rms, sound, System.getProperty("midlet.jar"));
    }

    static Phone toMainMenu(String rms, boolean sound, String jar) throws Exception {
        Phone phone = start(rms, jar);
        phone.press(FIRE);
        phone.passSoundQuestionAndIntro(sound);
        phone.waitForMenu(sound ? "Sound 100%" : "Sound off");
        return phone;
    }

    /** Answers the sound question and ends the intro with a key. */
    void passSoundQuestionAndIntro(boolean sound) throws Exception {
        waitFor("the sound question", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return get("text") != null && menuIs(text(30), text(31)) && get("mode").equals(1);
            }
        });
        if (!sound) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("the intro waiting for a key", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The intro only takes a key once introRunning is true and progress has reached
                // 400.
                return get("introRunning").equals(true) && get("progress").equals(400);
            }
        });
        press(FIRE);
    }

    /** Waits for the main menu of the chosen language, with the sound entry as given (null: any). */
    void waitForMenu(final String soundEntry) throws Exception {
        waitFor("the main menu with " + soundEntry, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                String[] menu = menu();
                return menu.length == 6 && menu[0].equals(text(2)) && menu[1].equals(text(6))
                    && (soundEntry == null || menu[2].equals(soundEntry)) && menu[5].equals(text(7))
                    && get("introRunning").equals(false) && get("state").equals(STATE_MENU);
            }
        });
    }

    /** Presses and releases a key: a game action (UP ... FIRE) or STAR / POUND. */
    void press(int key) throws InterruptedException {
        int code = key <= -100 ? -100 - key : canvas.getKeyCode(key);
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(code);
        // The game gets 120 ms with the key down and 250 ms after the release before anything else
        // happens.
        Thread.sleep(120);
        display.keyReleased(code);
        Thread.sleep(250);
    }

    /** Moves the menu selection to the entry and chooses it with fire. */
    void choose(String entry) throws Exception {
        int index = Arrays.asList(menu()).indexOf(entry);
        if (index < 0) {
            fail("no " + entry + " in " + Arrays.toString(menu()));
        }
        // Only DOWN is pressed, so reaching an entry above the current one relies on the menu
        // wrapping from its last entry to the first.
        while ((Integer) get("menuIndex") != index) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Quits (from a level through the game menu first) and waits for the game thread to end. */
    void quit() throws Exception {
        if ((Integer) get("state") > STATE_MENU) {
            press(POUND);
            choose(text(7));
            waitForMenu(null);
        }
        choose(text(7));
        waitFor("the quit question", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return menuIs(text(30), text(31));
            }
        });
        press(FIRE);
        // The thread is read before waiting, so the wait still holds it after the game has ended.
        final Thread thread = (Thread) get("thread");
        waitFor("the game thread to end", new Callable<Boolean>() {
            public Boolean call() {
                return !thread.isAlive();
            }
        });
    }

    /** The game's saved record, read from the record store. */
    static byte[] savedRecord() throws Exception {
        // The store is opened with false, so if the game never saved, this throws instead of
        // creating an empty store.
        RecordStore store = RecordStore.openRecordStore("FashionFunData", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    String[] menu() throws Exception {
        // menuItems can be longer than the menu; only its first menuCount entries are the shown
        // ones.
        return Arrays.copyOf((String[]) get("menuItems"), (Integer) get("menuCount"));
    }

    boolean menuIs(String... entries) throws Exception {
        return Arrays.equals(entries, menu());
    }

    void assertMenu(String... entries) throws Exception {
        assertArrayEquals(entries, menu());
    }

    String text(int line) throws Exception {
        Object text = get("text");
        // Calls get(int) on the game's text field by reflection, so entries are compared in the
        // chosen language.
        return (String) text.getClass().getMethod("get", int.class).invoke(text, line);
    }

    /** A field of the game (MainPRG). */
    Object get(String name) throws Exception {
        return field(midlet, name);
    }

    void set(String name, Object value) throws Exception {
        find(midlet.getClass(), name).set(midlet, value);
    }

    /** A field of the canvas (GameCanvas). */
    Object canvasGet(String name) throws Exception {
        return field(canvas, name);
    }

    long now() throws Exception {
        return (Long) canvas.getClass().getMethod("now").invoke(canvas);
    }

    void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitUntil(what, condition);
    }

    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // Sets a 25-second deadline. fail throws, so a condition that never holds ends the test
        // with the name of what it waited for.
        long end = System.currentTimeMillis() + 25000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = find(owner.getClass(), name);
        // Static fields are read with a null owner, as Field.get allows.
        return f.get(Modifier.isStatic(f.getModifiers()) ? null : owner);
    }

    private static Field find(Class type, String name) throws NoSuchFieldException {
        // Walks up from the object's own class, since fields like these are declared in MainPRG,
        // the superclass of WRAPPER. setAccessible opens private fields.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                continue;
            }
        }
        throw new NoSuchFieldException(name);
    }
}
