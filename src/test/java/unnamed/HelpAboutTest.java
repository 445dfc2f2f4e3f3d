/*
 * Checks the Help and About screens reached from the main menu. Each test chooses the entry, waits
 * through the please-wait message until the text is wrapped, then checks the scrolling and the key
 * that leaves, and quits through Phone. Both tests share waitForText, which reads the game's
 * fields by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

public class HelpAboutTest {

    /**
     * Waits first for the message field to equal pleaseWait, then for helpLines to hold more than
     * one line with its last slot filled, which is taken as the sign that wrapping has finished.
     * It returns the lines as they stand then.
     */
    static String[] waitForText(final Phone phone, final String pleaseWait) throws Exception {
        phone.waitFor("the please-wait message", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.get("message").equals(pleaseWait);
            }
        });
        phone.waitFor("the wrapped text", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                String[] lines = (String[]) phone.get("helpLines");
                return lines != null && lines.length > 1 && lines[lines.length - 1] != null;
            }
        });
        return (String[]) phone.get("helpLines");
    }

    @Test
    public void helpScrollsByPagesAndLeavesWithStar() throws Exception {
        Phone phone = Phone.toMainMenu("memory", true);
        phone.choose("Help");
        String[] lines = waitForText(phone, "Please wait...");
        assertEquals("HOW TO PLAY", lines[0]);
        // Each line, trimmed, must measure under 236 pixels by the canvas's own textWidth, called
        // by reflection.
        for (String line : lines) {
            assertTrue("wrapped to the screen: " + line, (Integer) phone.canvas.getClass()
                .getMethod("textWidth", String.class).invoke(phone.canvas, line.trim()) < 236);
        }
        assertEquals(0, phone.get("scrollOffset"));
        // One DOWN moves the offset more than 100 pixels, a page rather than a line, and one UP
        // brings it back to 0.
        phone.press(Phone.DOWN);
        int page = (Integer) phone.get("scrollOffset");
        assertTrue("a page down: " + page, page > 100);
        phone.press(Phone.UP);
        assertEquals(0, phone.get("scrollOffset"));
        phone.press(Phone.STAR);
        assertNull(phone.get("helpLines"));
        phone.waitForMenu("Sound 100%");
        phone.quit();
    }

    @Test
    public void aboutScrollsByItselfShowsTheVersionAndLeavesWithPound() throws Exception {
        final Phone phone = Phone.toMainMenu("memory", true);
        phone.choose("About");
        String[] lines = waitForText(phone, "Please wait...");
        assertTrue(Arrays.toString(lines), Arrays.asList(lines).contains("Version 1.0.0"));
        // No key is pressed here: the offset must rise above 0 by itself.
        phone.waitFor("the text to scroll", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Integer) phone.get("scrollOffset") > 0;
            }
        });
        phone.press(Phone.POUND);
        assertNull(phone.get("helpLines"));
        Thread.sleep(300);
        phone.waitForMenu("Sound 100%");
        phone.quit();
    }
}
