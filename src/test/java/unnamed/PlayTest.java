/*
 * Plays levels through Phone. Each test puts a known board into gemGrid, slides a row, waits for
 * the round to settle, and then checks the game's fields: cursor wrapping, the pay for a run and
 * for a chain, reaching the target, running out of time, and the in-level game menu. Boards come
 * from calmBoard, with single rows replaced through setRow. startLevel, waitForState,
 * swipeAndSettle and setRunAfterRightOnRow4 are also used by MenuTest and ShopTest.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

public class PlayTest {
    static final String[] LEVELS = {"Boutique", "Gala", "Catwalk"};
    /**
     * The game menu opened by POUND in a level, as the tests first see it.
     */
    static final String[] GAME_MENU = {"Continue", "Sound on", "Help", "Quit"};

    /** A board with no run: each gem differs from its neighbours across and down. */
    static byte[][] calmBoard() {
        byte[][] grid = new byte[5][8];
        for (int col = 0; col < 5; col++) {
            for (int rank = 0; rank < 8; rank++) {
                grid[col][rank] = (byte) ((col + 2 * rank) % 5);
            }
        }
        return grid;
    }

    static void setRow(byte[][] grid, int rank, int... gems) {
        for (int col = 0; col < 5; col++) {
            grid[col][rank] = (byte) gems[col];
        }
    }

    /** A calm board but row 4, 0 0 3 1 0: sliding it right brings the last 0 round, 0 0 0 3 1. */
    static void setRunAfterRightOnRow4(Phone phone) throws Exception {
        byte[][] grid = calmBoard();
        setRow(grid, 4, 0, 0, 3, 1, 0);
        phone.set("gemGrid", grid);
    }

    /** Presses fire until the level has ended and the title is back. */
    static void fireUntilTheTitle(final Phone phone) throws Exception {
        // Each poll presses FIRE, which takes about 370 ms with the waits in press, until state is
        // STATE_MENU again.
        phone.waitFor("the title", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                phone.press(Phone.FIRE);
                return phone.get("state").equals(Phone.STATE_MENU);
            }
        });
    }

    /** Chooses New game and the level, and waits until the gems can be moved. */
    static Phone startLevel(String level) throws Exception {
        final Phone phone = Phone.toMainMenu("memory", true);
        phone.choose("New game");
        phone.assertMenu(LEVELS);
        phone.choose(level);
        waitForState(phone, Phone.STATE_MOVE_GEMS);
        return phone;
    }

    static void waitForState(final Phone phone, final int state) throws Exception {
        phone.waitFor("state " + state, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.get("state").equals(state);
            }
        });
    }

    /** Slides a row and waits until the round it starts has been paid. */
    static void swipeAndSettle(final Phone phone, int key, final int clearedAtLeast) throws Exception {
        // Done once gemsCleared has reached clearedAtLeast and the state is back to moving gems or
        // level cleared.
        phone.press(key);
        phone.waitFor("the round to end", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                int state = (Integer) phone.get("state");
                return (Integer) phone.get("gemsCleared") >= clearedAtLeast
                    && (state == Phone.STATE_MOVE_GEMS || state == Phone.STATE_CLEARED);
            }
        });
    }

    @Test
    public void levelChoiceMovesAndGoesBackWithStar() throws Exception {
        Phone phone = Phone.toMainMenu("memory", true);
        phone.choose("New game");
        phone.assertMenu(LEVELS);
        // DOWN moves from 0 to 1. Two UPs then go from 1 to 0 and wrap to 2, the last of the three
        // levels.
        phone.press(Phone.DOWN);
        assertEquals(1, phone.get("menuIndex"));
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        assertEquals(2, phone.get("menuIndex"));
        phone.press(Phone.STAR);
        phone.waitForMenu("Sound 100%");
        phone.quit();
    }

    @Test
    public void aSwipeThatMakesARunClearsItAndPays() throws Exception {
        Phone phone = startLevel("Boutique");
        assertEquals(50, phone.get("targetGems"));
        // the row cursor starts on row 4 and wraps at both ends
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(0, phone.get("cursorRow"));
        phone.press(Phone.UP);
        assertEquals(7, phone.get("cursorRow"));
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.UP);
        }
        assertEquals(4, phone.get("cursorRow"));

        setRunAfterRightOnRow4(phone);
        // Row 4 becomes 0 0 0 3 1, a run of three 0s in columns 0 to 2.
        swipeAndSettle(phone, Phone.RIGHT, 3);

        assertEquals(3, phone.get("gemsCleared"));
        // level 1 pays 20 cents for a run of three
        assertEquals(20, phone.get("score"));
        assertEquals(" 0.20 $", phone.get("scoreText"));
        byte[][] after = (byte[][]) phone.get("gemGrid");
        byte[][] calm = calmBoard();
        // In columns 0 to 2, everything above the run fell one rank: ranks 1 to 4 now hold the old
        // ranks 0 to 3, and rank 0 holds a new gem from 0 to 4.
        for (int col = 0; col < 3; col++) {
            assertTrue("a new gem at the top", after[col][0] >= 0 && after[col][0] < 5);
            for (int rank = 1; rank <= 4; rank++) {
                assertEquals("the gems above fell one row", calm[col][rank - 1], after[col][rank]);
            }
        }
        assertEquals(3, after[3][4]);
        assertEquals(1, after[4][4]);
        phone.quit();
    }

    @Test
    public void aChainPaysItsRunsTimesNTimesNMinusOne() throws Exception {
        Phone phone = startLevel("Boutique");
        byte[][] grid = calmBoard();
        // After the first run clears, columns 0 to 2 of row 4 take row 3's 1 3 3, so row 4 reads 1
        // 3 3 3 1. That is a second run, so at least six gems are cleared.
        setRow(grid, 3, 1, 3, 3, 4, 0);
        // the first run falls into place beside a 3, and 3 3 3 bursts by itself
        setRow(grid, 4, 0, 0, 3, 1, 0);
        phone.set("gemGrid", grid);
        swipeAndSettle(phone, Phone.RIGHT, 6);

        String chain = (String) phone.get("comboText");
        // comboText ends with X and the chain count n, which is read after the last X.
        int n = Integer.parseInt(chain.substring(chain.lastIndexOf('X') + 1).trim());
        assertTrue(chain, n >= 2);
        // These are the weights for the three kinds of run in comboTexts, where index 0 is runs of
        // three; each run pays its count × 20 cents × its weight. If index 0 read x 2 and n were
        // 2, the score would be 2 × 20 × 1 × 2 × 1 = 80.
        int[] weights = {1, 6, 20};
        String[] runs = (String[]) phone.get("comboTexts");
        long gain = 0;
        for (int i = 0; i < 3; i++) {
            if (runs[i] != null) {
                gain += Integer.parseInt(runs[i].substring(runs[i].lastIndexOf('x') + 1).trim()) * 20 * weights[i];
            }
        }
        assertTrue(runs[0], runs[0].startsWith("3 in a row x "));
        assertEquals(gain * n * (n - 1), ((Integer) phone.get("score")).longValue());
        phone.quit();
    }

    @Test
    public void reachingTheTargetClearsTheLevelAndSavesTheMoney() throws Exception {
        final Phone phone = startLevel("Boutique");
        setRunAfterRightOnRow4(phone);
        // With 47 already cleared, the three from the run reach Boutique's target of 50.
        phone.set("gemsCleared", 47);
        swipeAndSettle(phone, Phone.RIGHT, 50);
        assertEquals(Phone.STATE_CLEARED, phone.get("state"));
        assertEquals("Score 0.20 $", phone.get("targetText"));
        // a key leaves once the board has burst
        fireUntilTheTitle(phone);
        phone.waitForMenu("Sound 100%");
        assertEquals(20, phone.get("totalMoney"));
        // The 20 cents are saved as the digits 00000020.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 2, 0}, Arrays.copyOfRange(Phone.savedRecord(), 8, 16));
        phone.quit();
    }

    @Test
    public void runningOutOfTimeWarnsThenEndsInGameOver() throws Exception {
        final Phone phone = startLevel("Gala");
        assertEquals(100, phone.get("targetGems"));
        // 80 + 20 * level seconds, and the worn 00 and 01 add 1 and 2
        int limit = (Integer) phone.get("timeLimit");
        // Gala is level 2, so 80 + 40 = 120 seconds, plus 1 and 2 for the two items worn at the
        // start, which gives 123.
        assertEquals(123, limit);
        // Moving startTime back by limit − 8 seconds leaves 8 seconds to play: inside the warning
        // time but not yet the end. The 10 seconds taken off later put the clock past the limit.
        phone.set("startTime", (Long) phone.get("startTime") - (limit - 8) * 1000L);
        phone.waitFor("the colours to drain", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.get("timeWarning").equals(true);
            }
        });
        assertEquals(Phone.STATE_MOVE_GEMS, phone.get("state"));
        phone.set("startTime", (Long) phone.get("startTime") - 10000L);
        waitForState(phone, Phone.STATE_GAMEOVER);
        phone.press(Phone.FIRE);
        assertEquals("no key in the first six seconds", Phone.STATE_GAMEOVER, phone.get("state"));
        fireUntilTheTitle(phone);
        phone.waitForMenu("Sound 100%");
        assertEquals(0, phone.get("totalMoney"));
        phone.quit();
    }

    @Test
    public void theGameMenuContinuesShowsHelpWithTheClockStoppedAndQuits() throws Exception {
        final Phone phone = startLevel("Boutique");
        phone.press(Phone.POUND);
        assertEquals(true, phone.canvasGet("paused"));
        phone.assertMenu(GAME_MENU);
        // While the game menu is up, now() stays the same across 500 ms.
        long stopped = phone.now();
        Thread.sleep(500);
        assertEquals("the clock stands still", stopped, phone.now());
        phone.choose("Sound on");
        phone.assertMenu("Continue", "Sound off", "Help", "Quit");
        phone.choose("Sound off");
        phone.assertMenu(GAME_MENU);
        phone.choose("Continue");
        assertEquals(false, phone.canvasGet("paused"));
        assertEquals(Phone.STATE_MOVE_GEMS, phone.get("state"));

        phone.press(Phone.POUND);
        // The clock is read before Help. After 1.5 s in Help and leaving it with FIRE, the clock
        // has moved less than a second, so the help time is not counted and the game is unpaused
        // again.
        long before = phone.now();
        phone.choose("Help");
        phone.waitFor("the help text", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.get("helpLines") != null;
            }
        });
        Thread.sleep(1500);
        phone.press(Phone.FIRE);
        assertNull(phone.get("helpLines"));
        assertTrue("the help time is not played", phone.now() - before < 1000);
        assertFalse((Boolean) phone.canvasGet("paused"));

        phone.press(Phone.POUND);
        // Quit in the game menu ends the level and returns to the main menu, without leaving the
        // game.
        phone.choose("Quit");
        phone.waitForMenu("Sound 100%");
        phone.quit();
    }
}
