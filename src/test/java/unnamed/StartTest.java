/*
 * Checks that the "memory" app, driven through Phone, reaches its main menu after the sound
 * question and intro. It also checks that fonts still load when the font list ends in CRLF or the
 * jar's font.fnt entry is given null, and that the second language gives French menu, catalog and
 * help texts. Each test ends with quit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsThroughSoundQuestionAndIntroToTheMainMenu() throws Exception {
        Phone phone = Phone.toMainMenu("memory", true);
        assertEquals("Do you want sound?", phone.get("question"));
        phone.assertMenu("New game", "Shop", "Sound 100%", "About", "Help", "Quit");
        phone.quit();
    }

    @Test
    public void startsWithAFontListEndedByALineBreakAndWithoutTheFontMetrics() throws Exception {
        byte[] list = Files.readAllBytes(Paths.get("target/classes/fontlist"));
        // ISO-8859-1 maps each byte to one char, so re-encoding restores the original bytes plus
        // the appended CRLF.
        String ended = new String(list, "ISO-8859-1") + "\r\n";
        // Two jars are tried in turn, and each must still report fontsLoaded.
        for (String jar : new String[] {Phone.jarWith("fontlist", ended.getBytes("ISO-8859-1")),
                                        Phone.jarWith("font.fnt", null)}) {
            Phone phone = Phone.toMainMenu("memory", true, jar);
            assertEquals(true, phone.canvasGet("fontsLoaded"));
            phone.quit();
        }
    }

    @Test
    public void theSecondLanguageGivesItsTextsCatalogAndHelp() throws Exception {
        Phone phone = Phone.start("memory");
        // DOWN then FIRE picks the second entry on the first screen, before the sound question.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.passSoundQuestionAndIntro(true);
        phone.waitForMenu("Son 100%");
        assertEquals("Activer le son ?", phone.get("question"));
        phone.assertMenu("Nouvelle partie", "Boutique", "Son 100%", "\u00c0 propos", "Aide", "Quitter");
        String[] catalog = (String[]) phone.get("catalogLines");
        assertEquals("T-shirt (+1 temps)", catalog[0].trim());
        assertEquals("Robe d'\u00e9t\u00e9 (+20 temps)", catalog[5].trim());
        assertEquals("Couronne de diamants (Efface tout)", catalog[29].trim());
        phone.choose("Aide");
        String[] help = HelpAboutTest.waitForText(phone, "Patientez...");
        assertEquals("COMMENT JOUER", help[0]);
        // FIRE leaves help, and waiting for the sound item confirms the menu is back.
        phone.press(Phone.FIRE);
        phone.waitForMenu("Son 100%");
        phone.quit();
    }
}
