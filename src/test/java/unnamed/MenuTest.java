/*
 * Checks main-menu behaviour through Phone: the sound entry stepping the volume, the quit question
 * where only Yes ends the game and saves, and the host's pause and resume, both on the menu and
 * inside a level.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import org.junit.Test;

public class MenuTest {

    @Test
    public void theSoundEntryStepsTheVolume() throws Exception {
        Phone phone = Phone.toMainMenu("memory", false);
        assertEquals(false, phone.get("soundEnabled"));
        // Refusing sound makes the entry read Sound off. Each choice goes one step down by 20
        // points and off goes to 100%, so seven choices bring it full circle, with soundEnabled
        // now true.
        String[] steps = {"Sound 100%", "Sound 80%", "Sound 60%", "Sound 40%", "Sound 20%", "Sound off", "Sound 100%"};
        String entry = "Sound off";
        for (String next : steps) {
            phone.choose(entry);
            phone.waitForMenu(next);
            entry = next;
        }
        assertEquals(true, phone.get("soundEnabled"));
        phone.quit();
    }

    @Test
    public void quitAsksAndOnlyYesSavesAndEnds() throws Exception {
        Phone phone = Phone.toMainMenu("memory", true);
        phone.set("totalMoney", 1234);
        phone.choose("Quit");
        assertEquals("Really quit?", phone.get("question"));
        phone.assertMenu("Yes", "No");
        // DOWN then FIRE answers No, and STAR also leaves the question; either way the game thread
        // is still alive.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForMenu("Sound 100%");
        phone.choose("Quit");
        phone.press(Phone.STAR);
        phone.waitForMenu("Sound 100%");
        assertTrue(((Thread) phone.get("thread")).isAlive());

        phone.quit();
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
        // Bytes 8 to 15 of the record keep the money as eight decimal digits, one per byte, most
        // significant first: 1234 is 0 0 0 0 1 2 3 4.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 2, 3, 4}, Arrays.copyOfRange(Phone.savedRecord(), 8, 16));
    }

    @Test
    public void theHostsPauseStopsTheClockUntilResumed() throws Exception {
        Phone phone = Phone.toMainMenu("memory", true);
        MIDletAccess host = MIDletBridge.getMIDletAccess(phone.midlet);
        host.pauseApp();
        assertEquals(true, phone.canvasGet("paused"));
        long stopped = phone.now();
        Thread.sleep(600);
        assertEquals(stopped, phone.now());
        host.startApp();
        // startApp alone leaves the pause box up. STAR clears it, and now() then goes on from the
        // stopped value, less than a second later.
        assertEquals("the pause box waits for *", true, phone.canvasGet("paused"));
        phone.press(Phone.STAR);
        assertEquals(false, phone.canvasGet("paused"));
        long resumed = phone.now() - stopped;
        assertTrue("goes on from where it stood: " + resumed, resumed >= 0 && resumed < 1000);
        phone.waitForMenu("Sound 100%");

        // hidden in a level, the game opens its menu
        phone.choose("New game");
        phone.choose("Boutique");
        PlayTest.waitForState(phone, Phone.STATE_MOVE_GEMS);
        // hideNotify is called by reflection, as the host calls it when the canvas stops being
        // shown.
        phone.canvas.getClass().getMethod("hideNotify").invoke(phone.canvas);
        assertEquals(true, phone.canvasGet("paused"));
        Thread.sleep(300);
        phone.assertMenu(PlayTest.GAME_MENU);
        phone.choose("Continue");
        assertEquals(false, phone.canvasGet("paused"));
        phone.quit();
    }
}
