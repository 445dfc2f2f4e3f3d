/*
 * Checks that a file record store keeps the money, the bought and worn items, and the volume when
 * the game is started again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class SaveTest {

    @Test
    public void moneyItemsAndSoundSurviveARestart() throws Exception {
        // the emulator keeps file record stores under the user's home: a new one for this test
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        Phone phone = Phone.toMainMenu("file", true);
        assertEquals(0, phone.get("totalMoney"));
        assertEquals((byte) 0x00, phone.get("topItem"));
        assertEquals((byte) 0x01, phone.get("bottomItem"));
        assertTrue(ShopTest.owned(phone, 0, 0));
        assertTrue(ShopTest.owned(phone, 0, 1));
        assertFalse(ShopTest.owned(phone, 0, 2));

        phone.set("totalMoney", 1000);
        ShopTest.enterShop(phone);
        // Buys row 2 of category 0 for 300 of the 1000, then turns the volume down one step.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        ShopTest.leaveShop(phone);
        phone.choose("Sound 100%");
        phone.waitForMenu("Sound 80%");
        phone.quit();

        // Started without toMainMenu: sound is answered yes, yet the menu shows the saved Sound
        // 80%.
        phone = Phone.start("file");
        phone.press(Phone.FIRE);
        phone.passSoundQuestionAndIntro(true);
        phone.waitForMenu("Sound 80%");
        assertEquals(700, phone.get("totalMoney"));
        assertEquals((byte) 0x02, phone.get("topItem"));
        assertEquals((byte) 0x01, phone.get("bottomItem"));
        assertTrue(ShopTest.owned(phone, 0, 2));
        assertFalse(ShopTest.owned(phone, 0, 3));
        phone.quit();
    }
}
