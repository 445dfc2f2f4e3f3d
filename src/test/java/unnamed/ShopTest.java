/*
 * Checks the shop: prices against totalMoney, which items the cursor can reach, wearing and taking
 * off, and how worn items change a level. Ownership is one byte per item in saveData, at 16 +
 * category × 8 + row; own and ownCategoriesZeroToThree set those bytes in memory only. Worn items
 * are held in topItem and bottomItem as category × 16 + row, so category 3 row 1 is 0x31.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

public class ShopTest {
    /**
     * The value of topItem or bottomItem when nothing is worn there.
     */
    static final byte NONE = 112;

    static void enterShop(final Phone phone) throws Exception {
        phone.choose("Shop");
        phone.waitFor("the shop", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // mode 3 is taken as the shop being open.
                return phone.get("mode").equals(3);
            }
        });
    }

    static void leaveShop(Phone phone) throws Exception {
        phone.press(Phone.STAR);
        phone.waitForMenu(null);
    }

    static boolean owned(Phone phone, int category, int row) throws Exception {
        // Category 3 row 1, for example, is byte 16 + 24 + 1 = 41.
        return ((byte[]) phone.get("saveData"))[16 + category * 8 + row] != 0;
    }

    static void own(Phone phone, int category, int row) throws Exception {
        ((byte[]) phone.get("saveData"))[16 + category * 8 + row] = 1;
    }

    static void ownCategoriesZeroToThree(Phone phone) throws Exception {
        for (int category = 0; category < 4; category++) {
            // Owns rows 0 to 5 of categories 0 to 3, which the next tests use to make category 4
            // reachable.
            for (int row = 0; row < 6; row++) {
                own(phone, category, row);
            }
        }
    }

    static void assertCursor(Phone phone, int category, int row) throws Exception {
        assertEquals("category", category, phone.get("cursorCol"));
        assertEquals("row", row, phone.get("cursorRow"));
    }

    @Test
    public void anItemIsBoughtOnlyWithTheMoneyAndSavedAtOnce() throws Exception {
        Phone phone = Phone.toMainMenu("memory", true);
        // With 250, row 2, priced 3.00 $, cannot be bought. With 1000 it costs 300, leaving 700,
        // and it is worn at once.
        phone.set("totalMoney", 250);
        enterShop(phone);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertCursor(phone, 0, 2);
        phone.press(Phone.FIRE);
        assertFalse("3.00 $ is more than 2.50 $", owned(phone, 0, 2));
        assertEquals(250, phone.get("totalMoney"));
        leaveShop(phone);

        phone.set("totalMoney", 1000);
        enterShop(phone);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(owned(phone, 0, 2));
        assertEquals(700, phone.get("totalMoney"));
        assertEquals("a top is worn on top", (byte) 0x02, phone.get("topItem"));
        byte[] saved = Phone.savedRecord();
        // The purchase is already in the record: byte 18 is set and the money reads 00000700.
        assertEquals(1, saved[16 + 2]);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 7, 0, 0}, Arrays.copyOfRange(saved, 8, 16));
        leaveShop(phone);
        phone.quit();
    }

    @Test
    public void onlyTheNextItemIsReachableAndTheJewelsOpenLast() throws Exception {
        Phone phone = Phone.toMainMenu("memory", true);
        enterShop(phone);
        assertCursor(phone, 0, 0);
        // Rows 0 and 1 are owned, so row 2 is the only unowned row the cursor reaches. A third
        // DOWN wraps to 0, and UP from 0 goes to 2.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertCursor(phone, 0, 0);
        phone.press(Phone.UP);
        assertCursor(phone, 0, 2);
        // LEFT from category 0 skips category 4 and lands on 3. Once categories 0 to 3 are fully
        // owned, LEFT reaches 4.
        phone.press(Phone.LEFT);
        assertCursor(phone, 3, 0);
        phone.press(Phone.RIGHT);
        assertCursor(phone, 0, 0);

        ownCategoriesZeroToThree(phone);
        phone.press(Phone.LEFT);
        assertCursor(phone, 4, 0);
        leaveShop(phone);
        phone.quit();
    }

    @Test
    public void fireWearsTopBottomOrBothAndTakesOff() throws Exception {
        Phone phone = Phone.toMainMenu("memory", true);
        assertEquals((byte) 0x00, phone.get("topItem"));
        assertEquals((byte) 0x01, phone.get("bottomItem"));
        enterShop(phone);
        // FIRE on a worn item takes it off, leaving NONE, and FIRE again wears it.
        phone.press(Phone.FIRE);
        assertEquals(NONE, phone.get("topItem"));
        assertEquals((byte) 0x01, phone.get("bottomItem"));
        phone.press(Phone.FIRE);
        assertEquals((byte) 0x00, phone.get("topItem"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(NONE, phone.get("bottomItem"));
        phone.press(Phone.FIRE);
        assertEquals((byte) 0x01, phone.get("bottomItem"));

        own(phone, 0, 2);
        own(phone, 0, 3);
        own(phone, 0, 4);
        phone.set("totalMoney", 1500);
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.DOWN);
        }
        // Row 5 is bought for all 1500 and, as a dress, fills both places; FIRE then clears both.
        assertCursor(phone, 0, 5);
        phone.press(Phone.FIRE);
        assertEquals(0, phone.get("totalMoney"));
        assertEquals("a dress is worn on top and below", (byte) 0x05, phone.get("topItem"));
        assertEquals((byte) 0x05, phone.get("bottomItem"));
        phone.press(Phone.FIRE);
        assertEquals(NONE, phone.get("topItem"));
        assertEquals(NONE, phone.get("bottomItem"));
        leaveShop(phone);
        phone.quit();
    }

    @Test
    public void wornItemsChangeTheNextLevel() throws Exception {
        final Phone phone = Phone.toMainMenu("memory", true);
        own(phone, 1, 0);
        own(phone, 3, 0);
        own(phone, 3, 1);
        enterShop(phone);
        // RIGHT moves to category 1. Later, two more RIGHTs reach category 3, and DOWN moves to
        // its row 1.
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertEquals("start money on top", (byte) 0x10, phone.get("topItem"));
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals("a larger gain below", (byte) 0x31, phone.get("bottomItem"));
        leaveShop(phone);

        phone.choose("New game");
        phone.choose("Boutique");
        PlayTest.waitForState(phone, Phone.STATE_MOVE_GEMS);
        // Boutique is level 1, so 80 + 20 = 100 seconds with no time item worn, and the
        // start-money item puts 1000 on the score.
        assertEquals("no time item: 100 s", 100, phone.get("timeLimit"));
        assertEquals(1000, phone.get("score"));
        PlayTest.setRunAfterRightOnRow4(phone);
        PlayTest.swipeAndSettle(phone, Phone.RIGHT, 3);
        // The run pays 20 cents plus 10 % from the bottom item, which is 22, so 1000 becomes 1022.
        assertEquals("20 cents and 10 %", 1022, phone.get("score"));
        phone.press(Phone.POUND);
        phone.choose("Quit");
        phone.waitForMenu(null);

        // the ruby tiara bursts every red gem with a red run
        ownCategoriesZeroToThree(phone);
        own(phone, 4, 0);
        enterShop(phone);
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        assertEquals((byte) 0x40, phone.get("topItem"));
        leaveShop(phone);
        phone.choose("New game");
        phone.choose("Boutique");
        PlayTest.waitForState(phone, Phone.STATE_MOVE_GEMS);
        PlayTest.setRunAfterRightOnRow4(phone);
        phone.press(Phone.RIGHT);
        PlayTest.waitForState(phone, 4);
        // The board holds ten 0 gems: calmBoard has eight, and row 4 loses its one and gains
        // three. So the run and all seven others burst.
        assertEquals("the run and the seven other reds", 10, phone.get("gemsCleared"));
        for (byte[] column : (byte[][]) phone.get("gemGrid")) {
            for (byte gem : column) {
                assertTrue("no red left", gem != 0);
            }
        }
        phone.quit();
    }
}
