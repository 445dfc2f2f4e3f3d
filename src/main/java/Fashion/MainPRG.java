/*
 * Runs a gem-matching dress-up game as a MIDlet: setup starts a worker thread whose run method
 * drives every screen through blocking loops that poll keys and call renderFrame, while the canvas
 * calls paint, which picks what to draw from shared fields such as loadingPercent, splash, text,
 * helpLines, state, introRunning and mode. Startup goes from splash and title loading to language
 * choice, catalog and save loading, a sound question, the intro and then the main menu. The menu
 * opens the shop, scrolling help or about text, or a level. In a level the player rotates one row
 * of a 5 by 8 board; runs of three or more equal gems are blasted, the columns refill from above,
 * and cleared gems must reach a target before a time limit. Earned money buys clothing in five
 * categories whose worn items change start money, time, earnings or colour clearing, and money,
 * sound level, worn items and purchases persist in one record store entry.
 */
package Fashion;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.GameCanvas;
import unnamed.QuitSignal;
import unnamed.SoundPlayer;
import unnamed.TextBundle;
import unnamed.WRAPPER;

/**
 * The game thread runs this class's run method; the canvas calls back into paint, refreshMenu and
 * handleSwipe while that thread blocks in its own loops.
 */
public class MainPRG extends MIDlet implements Runnable {
    /***************************************************************/
    //SYSTEM CONSTANTS
    /***************************************************************/

    private static final int
        LOAD_MENU = 1,
        LOAD_MENU_BW = 2,
        LOAD_TITLE_IMG = 4,
        LOAD_CURSOR = 5,
        LOAD_ARROWS = 8,
        LOAD_GEMS = 9,
        LOAD_GRID = 10,
        LOAD_SELECTOR = 11,
        LOAD_WARD_ICONS = 13,
        LOAD_NUMBERS = 16,
        LOAD_PLATE = 17,
        LOAD_PLATE_BW = 18,
        LOAD_GIRL_0 = 21,
        LOAD_TOP_ITEM = 22,
        LOAD_BOTTOM_ITEM = 23,
        LOAD_PREVIEW = 24,
        LOAD_LOGO_0 = 25,
        LOAD_BKG_0 = 30,
        LOAD_BKG_1 = 31,
        LOAD_INTRO_BOTTOM = 35,
        LOAD_INTRO_GIRL = 36,
        STATE_MENU = -1,
        STATE_START = 0,
        STATE_MOVE_GEMS = 1,
        STATE_SWIPE_GEMS = 2,
        STATE_BLAST_GEMS = 3,
        STATE_DROP_GEMS = 4,
        STATE_MATCH_REPORT = 5,
        STATE_CLEARED = 6,
        STATE_GAMEOVER = 7,
        MODE_NONE = -16,
        MODE_MENU = 0,
        MODE_OPTION = 1,
        MODE_SELECT_LEVEL = 2,
        MODE_SELECT_ITEM = 3,
        ACTION_LEFT = 1,
        ACTION_RIGHT = 2,
        ACTION_UP = 3,
        ACTION_DOWN = 4,
        ACTION_FIRE = 5;

    // Record store: byte0=sound level (0=off, 1-5), byte4=worn top item, byte5=worn bottom item,
    // byte8-15=money as decimal digits (most significant first), byte16-63=purchased flags (category*8+item)

    /***************************************************************/
    //GLOBAL variables
    /***************************************************************/

    private Display display;
    /**
     * Created once by the first setup call; its null check there also decides whether the game
     * thread is started.
     */
    private GameCanvas gameCanvas;
    /**
     * Stays null until a language is picked, and paint and drawMenuScreen treat null as the black
     * and white language-picker screen.
     */
    public static TextBundle text;
    /**
     * One-based number that selects the langNN, helpNN, aboutNN and catNN resources through
     * twoDigits.
     */
    private int languageIndex;
    private SoundPlayer sound;

    private Thread thread;
    private Class gameClass;
    private String recordStoreName;
    /**
     * soundLevel runs from 0 to 5 and playSound turns it into a volume of 20 percent per step, so
     * level 3 plays at 60.
     */
    private static boolean soundEnabled;
    private static int soundLevel = 5;

    /**
     * One array of eight entries is reused for every menu (language names, main menu, in-game
     * menu, level list, yes/no), and menuCount says how many entries are live.
     */
    private String[] menuItems;
    public static int menuIndex = 0;
    private static int menuCount = 0;
    private static int menuHalfWidth, menuHalfHeight;
    /**
     * The 64-byte record image; money, worn items, sound level and purchase flags are copied in
     * and out of it by loadSave and saveGame.
     */
    private byte[] saveData;
    /**
     * In a level cursorRow is the row being moved (0 to 7); in the shop cursorCol is the category
     * (0 to 4) and cursorRow the item (0 to 5). comboCount counts successive matches in one chain.
     */
    private int cursorRow, cursorCol, comboCount;

    // Global gem- and match-vars
    private byte[][] gemGrid;
    /**
     * Per column, gems waiting above the board to fall in; higher ranks sit nearer the top edge
     * and land first, and -1 marks an empty place.
     */
    private byte[][] incomingGems;
    /**
     * A nonzero cell belongs to a matched run and holds that run's length; checkMatches clears the
     * whole array before each scan.
     */
    private byte[][] matchMarks;
    /**
     * Index 0, 1 and 2 count runs of 3, 4 and 5 or more; the counts build up over a whole chain
     * and are zeroed only when the round is scored.
     */
    private byte[] matchCounts;
    private String[] comboTexts;
    private String comboText;
    /**
     * -1 hides the match texts; checkMatches sets it to the time of the latest match so
     * drawMatchText can fade the labels in.
     */
    private long lastMatchTime;
    /**
     * swipeOffset is the pixel shift of the cursor row during a swipe (up to 24 either way);
     * dropOffset is how far falling gems have moved, in pixels.
     */
    private int swipeOffset, dropOffset;
    private int plateWidth, gridRowHeight;

    /**
     * A pool of 20 burst animations; a start time of -1 marks a free slot.
     */
    private long[] burstStartTime;
    private int[] burstX, burstY;
    private byte[] burstGem;
    /**
     * Source rectangles (x, y, width, height) in the numbers image, one per digit plus frame 10;
     * the width is also the pen advance in drawScore.
     */
    private static short[][] digitFrames = {
        {0, 0, 11, 15}, {11, 0, 8, 15}, {19, 0, 11, 15}, {30, 0, 11, 15},
        {41, 0, 11, 15}, {52, 0, 12, 15}, {64, 0, 11, 15}, {75, 0, 11, 15},
        {86, 0, 11, 15}, {97, 0, 11, 15}, {108, 0, 5, 15}
    };

    /**
     * Bonus per item row, read by countBonus with the row as index.
     */
    private static int[] bonusMultipliers = {1, 2, 3, 5, 7, 10};
    /**
     * state is one of the STATE_ constants and stateStart is the time it was entered; every timed
     * step in the level loop measures from stateStart.
     */
    private int state;
    private long stateStart;
    private int mode;

    /**
     * targetGems is 50 per level and timeLimit is in seconds, both set when a level starts.
     */
    private int gemsCleared, targetGems;
    private int timeLimit;
    private long startTime;
    private boolean redraw;
    private int level, score;
    /**
     * Money is kept in cents throughout and capped at 99999999 wherever it is added.
     */
    private int totalMoney;
    private String scoreText, targetText, moneyText;
    // item codes are (category << 4 | index); 112 means no item
    private byte topItem, bottomItem;
    /**
     * prices, catalogLines and priceType are indexed by category * 6 + row; a price of -1 means no
     * item in that slot, and priceType bit 1 means top, bit 2 bottom.
     */
    private int[] prices;
    private String[] catalogLines;
    private byte[] priceType;
    /**
     * Graphics of the mutable LOAD_BKG_0 image; drawBackground renders the gradient into it only
     * while a colour change runs and otherwise just copies the image.
     */
    private Graphics offscreen;
    private boolean timeWarning;

    private static boolean needsRedraw = true;
    /**
     * Any value from 0 makes paint draw the busy screen; -1 means normal drawing.
     */
    private static int loadingPercent = -1;
    private long messageTime;
    private int cursorY;
    private int previewPercent;
    private int girlHeight;
    private int girlWidth;
    private long cursorMoveTime;
    private int displayedMoney;
    private String message;
    private int messageElapsed;
    private boolean[] colorCleared;
    private int swipeDirection;
    /**
     * A shared animation percent: most screens run it from 0 to 100 through updateTimer, while the
     * intro runs it from 0 to 500.
     */
    public int progress;
    /**
     * Non-null only while scrolling text is shown, which makes paint draw that text instead of any
     * other screen.
     */
    private String[] helpLines;
    private int scrollOffset;
    /**
     * Background colour animation: drawBackground moves angle from prevAngle to targetAngle over
     * one second from angleStart.
     */
    private short prevAngle, targetAngle, angle;
    private long angleStart;
    private String question;
    private long idleStart;
    private int recordId;
    private Image splash;

    private boolean introRunning;
    private int introPhase;
    private short introBottomWidth, introBottomHeight;
    private short introGirlWidth, introGirlHeight;

    /**
     * Puts every field back to its starting value, but creates the canvas, display and sound
     * player and starts the thread only on the first call, while gameCanvas is still null.
     */
    public final void setup() {
        languageIndex = -1;
        thread = new Thread(this);

        gameClass = getClass();
        recordStoreName = "FashionFunData";

        menuItems = new String[8];
        gemGrid = new byte[5][8];
        incomingGems = new byte[5][8];
        matchMarks = new byte[5][8];
        matchCounts = new byte[3];
        comboTexts = new String[3];

        state = STATE_MENU;
        mode = MODE_NONE;
        redraw = false;
        totalMoney = 0;
        // Category 0 rows 0 and 1, the two items that loadSave marks as owned by default.
        topItem = 0x00;
        bottomItem = 0x01;
        prices = new int[30];
        catalogLines = new String[30];
        priceType = new byte[30];
        offscreen = null;

        message = "";
        colorCleared = new boolean[5];
        progress = 0;
        helpLines = null;
        prevAngle = 0;
        angle = 0;
        recordId = -1;
        splash = null;

        introRunning = false;

        if (gameCanvas == null) {
            gameCanvas = new GameCanvas();
            display = Display.getDisplay(this);
            sound = new SoundPlayer();
            thread.start();
        }
    }

    public void startApp() {
        // Does nothing until setup has created the canvas.
        if (gameCanvas != null) {
            gameCanvas.setFullScreenMode(true);
            display.setCurrent(gameCanvas);
        }
    }

    public void pauseApp() {
        // Pausing in a level opens the in-game menu so the game is paused on return.
        if (!gameCanvas.outsideLevel) {
            // Inside a level, pausing prepares the in-game menu with resume as the highlighted
            // first entry.
            buildMenu(true);
            menuIndex = 0;
        }
        gameCanvas.suspend();
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        WRAPPER.shutdown(this);
    }

    private void playSound(int id, int loops) {
        if (soundEnabled) {
            // For example soundLevel 4 plays at 80 percent; with sound disabled nothing plays at
            // all.
            sound.playAt(id, (soundLevel * 100) / 5, loops);
        }
    }

    public final void stopSound() {
        sound.stop(1);
    }

    private void restartMusic() {
        // Title music restarts only when no busy screen or splash is up and the game is outside a
        // level, since state is above STATE_MENU during play.
        if (loadingPercent < 0 && state <= STATE_MENU && splash == null) {
            playSound(1, -1);
        }
    }

    /***************************************************************/
    //INPUT FUNCTIONS
    /***************************************************************/

    private boolean processInput() {
        // While paused outside a level, star, back or OK closes the pause box; in a level the
        // in-game menu itself handles input.
        if (gameCanvas.paused) {
            if (gameCanvas.outsideLevel && (isBackPressed()
                || gameCanvas.consumeKey(Canvas.KEY_STAR)
                || isOkPressed())) {

                // Clearing the star key stops the same press from being read again as OK by
                // isOkPressed in the next loop.
                gameCanvas.setKeyState(Canvas.KEY_STAR, false);
                gameCanvas.resumeGame();
                restartMusic();
            }

        } else if (!gameCanvas.outsideLevel && isBackPressed() && state < STATE_GAMEOVER) {
            // Back during a level opens the in-game menu, except after game over, when back is
            // left to end the level.
            buildMenu(true);
            menuIndex = 0;
            gameCanvas.suspend();
            // the key that opens the menu must not also choose its first entry
            gameCanvas.consumeKeys();
        }
        // While the in-game menu is open, this block moves the selection and acts on fire or back;
        // entries are told apart by comparing their text with the bundle strings.
        if (gameCanvas.paused && !gameCanvas.outsideLevel) {
            moveMenuSelection();
            if (isActionPressed(ACTION_FIRE, true) || isBackPressed()) {

                String item;
                if ((item = menuItems[menuIndex]).equals(text.get(3))) {
                    gameCanvas.resumeGame();
                    restartMusic();

                } else if (item.startsWith(text.get(8))) {
                    // Flips soundEnabled and rewrites soundLevel from the result; the buildMenu
                    // call below relabels the entry.
                    if ((soundEnabled = !soundEnabled) && soundLevel == 0) {
                        soundLevel = 5;
                    } else {
                        soundLevel = 0;
                    }

                } else if (item.equals(text.get(5))) {
                    // Help runs with paused cleared and outsideLevel set so its own loop reads
                    // keys normally; both flags are put back afterwards.
                    gameCanvas.paused = false;
                    gameCanvas.outsideLevel = true;
                    showHelp();
                    // Time spent in help is added to pausedDuration so the round clock does not run
                    // on.
                    gameCanvas.pausedDuration += gameCanvas.now() - gameCanvas.pauseStartTime;
                    gameCanvas.outsideLevel = false;

                } else if (item.equals(text.get(7))) {
                    // The game is resumed before the QuitSignal is thrown so the level loop that
                    // catches it does not stay paused.
                    gameCanvas.resumeGame();
                    throw new QuitSignal();

                }
                buildMenu(true);
            }
        }
        // The caller in renderFrame keeps polling while this returns true.
        return gameCanvas.paused;
    }

    private void renderFrame() {
        // Draws one frame after handling input; if the game is paused it stays here, polling every
        // 100 ms until unpaused, then drops pending keys and forces a redraw. Every blocking loop
        // calls this, so the pause box and in-game menu work on any screen.
        int width = gameCanvas.width;
        int height = gameCanvas.height;
        processInput();
        gameCanvas.redraw(0, 0, width, height);
        if (gameCanvas.paused) {
            while (processInput()) {
                gameCanvas.redraw(0, 0, width, height);
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignore) {}
            }
            gameCanvas.consumeKeys();
            needsRedraw = true;
        }
    }

    private boolean isActionPressed(int action, boolean consume) {
        boolean result = false;
        // Each action is either its game action being held or its number key (4, 6, 2, 8, 5) being
        // consumed; any other action number gives false.
        switch (action) {
        case ACTION_LEFT:
            result = gameCanvas.gameActionHeld[Canvas.LEFT]
                || gameCanvas.consumeKey(Canvas.KEY_NUM4);
            break;
        case ACTION_RIGHT:
            result = gameCanvas.gameActionHeld[Canvas.RIGHT]
                || gameCanvas.consumeKey(Canvas.KEY_NUM6);
            break;
        case ACTION_UP:
            result = gameCanvas.gameActionHeld[Canvas.UP]
                || gameCanvas.consumeKey(Canvas.KEY_NUM2);
            break;
        case ACTION_DOWN:
            result = gameCanvas.gameActionHeld[Canvas.DOWN]
                || gameCanvas.consumeKey(Canvas.KEY_NUM8);
            break;
        case ACTION_FIRE:
            result = gameCanvas.gameActionHeld[Canvas.FIRE]
                || gameCanvas.consumeKey(Canvas.KEY_NUM5);
            break;
        }
        // a recognised press is always consumed
        if (result) {
            // Clearing all pending keys after a hit makes one press count for one step, even when
            // several loops poll the same key.
            gameCanvas.consumeKeys();
        }
        return result;
    }

    /***************************************************************/
    //MAIN FUNCTIONS
    /***************************************************************/

    public void run() {
        try {
            gameCanvas.setFullScreenMode(true);
            // Yields and sleeps ten times for 100 ms, about one second, before the canvas is
            // attached and fonts are loaded.
            for (int i = 0; i < 10; i = i + 1) {
                Thread.yield();
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignore) {}
            }
            gameCanvas.attach(this);
            gameCanvas.loadFonts();

            gameCanvas.clipX = 0;
            gameCanvas.clipY = 0;
            gameCanvas.clipWidth = gameCanvas.width;
            gameCanvas.clipHeight = gameCanvas.height;

            // The burst pool is set up here because removeGem and drawBursts use it in the shop
            // grid and in levels alike.
            burstStartTime = new long[20];
            burstX = new int[20];
            burstY = new int[20];
            burstGem = new byte[20];
            for (int i = 0; i < 20; i++) {
                burstStartTime[i] = -1L;
            }
            gameCanvas.paused = false;

            showSplash("/microforum_logo.png", 3000);

            loadTitleScreen(true);
            animateAngle((short) 213, gameCanvas.now());
            // Reads the first line of /lang01.txt, /lang02.txt and so on into menuItems until one
            // yields "NULL", moving the loading bar through 60, 66, 72 percent; menuCount ends as
            // the number of languages found.
            int i = -1;
            do {
                i++;
                showProgress(60 + i * 6);
                menuItems[i] = readLangFile("/lang" + twoDigits(i + 1) + ".txt");
            } while (!menuItems[i].equals("NULL"));
            menuCount = i;
            // The picker is shown only when more than one language exists; otherwise language 1 is
            // used.
            if (i > 1) {
                languageIndex = pickLanguage();
            } else {
                languageIndex = 1;
            }
            text = new TextBundle(gameCanvas, "/lang" + twoDigits(languageIndex) + ".txt");

            loadCatalog();
            loadSave();
            // A yes answer enables sound and a saved level of 0 is raised to 5; a no answer sets
            // the level to 0.
            if (!(soundEnabled = runConfirm(text.get(28)))) {
                soundLevel = 0;
            }
            if (soundEnabled && soundLevel == 0) {
                soundLevel = 5;
            }
            playSound(1, -1);

            showIntro();
            loadGirl();
            loadGrid();

            // runMainMenu returns only after quitting is confirmed; the save happens before the
            // record store is closed and the resources freed.
            runMainMenu();

            sound.stop(1);
            saveGame();
            closeRecordStore();
            releaseResources();
            WRAPPER.shutdown(this);
        } catch (QuitSignal exception) {
            ((WRAPPER) this).destroyApp2(false);
        }
    }

    /***************************************************************/
    //LOAD/SAVE
    /***************************************************************/

    private void showProgress(int percent) {
        // Sets loadingPercent only for one redraw, so paint shows the busy screen once, then
        // resets it to -1 so later frames draw normally; values over 100 are capped.
        loadingPercent = Math.min(100, percent);
        gameCanvas.redraw(0, 0, gameCanvas.width, gameCanvas.height);
        Thread.yield();
        loadingPercent = -1;
    }

    private void loadPic(int slot, String name) {
        gameCanvas.loadImage(slot, "/pics/" + name + ".png");
    }

    private void loadBackground() {
        // LOAD_BKG_0 becomes a screen-sized mutable image that caches the gradient; the three girl
        // layers go into slots 31 to 33.
        gameCanvas.images[LOAD_BKG_0] = Image.createImage(gameCanvas.width, gameCanvas.height);
        offscreen = gameCanvas.images[LOAD_BKG_0].getGraphics();
        for (int i = 0; i < 3; i = i + 1) {
            loadPic(i + LOAD_BKG_1, "bkg_girl_" + (i + 1));
        }
    }

    private void loadMenuImages() {
        loadPic(LOAD_MENU, "menu");
        loadPic(LOAD_MENU_BW, "menu_BW");
        // Half sizes of the label plate, used to place labels and the option box.
        menuHalfWidth = gameCanvas.images[LOAD_MENU].getWidth() / 2;
        menuHalfHeight = gameCanvas.images[LOAD_MENU].getHeight() / 2;
    }

    private void loadTitleScreen(boolean firstTime) {
        // Reloads the title resources; when firstTime is false the girl and grid come back too,
        // because releaseGameResources freed every image slot when the level ended.
        loadMenuImages();
        loadPic(LOAD_TITLE_IMG, "title");
        loadPic(LOAD_WARD_ICONS, "ward_icons");
        loadPic(LOAD_CURSOR, "cursor");
        if (!firstTime) {
            loadGirl();
            loadGrid();
        }
        showProgress(20);
        loadBackground();
        for (int i = 0; i < 5; i = i + 1) {
            loadPic(i + LOAD_LOGO_0, "logo_" + i);
        }
        showProgress(30);
        sound.load(1, "/sound/start", 1);
        showProgress(50);
    }

    private void releaseResources() {
        System.gc();
        // Frees every image slot and the title music, with garbage collection before and after to
        // return the memory.
        for (int i = 0; i < gameCanvas.images.length; i = i + 1) {
            gameCanvas.freeImage(i);
        }
        sound.release(1);
        System.gc();
    }

    private void loadGirl() {
        // Also loads the picture of each worn item, named from its code by hexOf; 112 means the
        // slot is empty and no picture is loaded.
        loadPic(LOAD_GIRL_0, "girl");
        girlHeight = gameCanvas.images[LOAD_GIRL_0].getHeight();
        girlWidth = gameCanvas.images[LOAD_GIRL_0].getWidth();
        if (topItem != 112) {
            loadPic(LOAD_TOP_ITEM, hexOf(topItem));
        }
        if (bottomItem != 112) {
            loadPic(LOAD_BOTTOM_ITEM, hexOf(bottomItem));
        }
    }

    private void loadGrid() {
        loadPic(LOAD_GRID, "grid");
        gridRowHeight = gameCanvas.images[LOAD_GRID].getHeight();
    }

    private static String hexOf(byte b) {
        // Builds the picture name from the category nibble and the row nibble, so item 0x23
        // becomes "23" and loads /pics/23.png.
        return (b >> 4) + "" + (b & 0x0F);
    }

    private void releaseGameResources() {
        // Frees every image slot and the three level sounds in slots 2 to 4, but keeps the title
        // music in slot 1.
        for (int i = 0; i < gameCanvas.images.length; i = i + 1) {
            gameCanvas.freeImage(i);
        }
        sound.release(2);
        sound.release(3);
        sound.release(4);
        System.gc();
    }

    /***************************************************************/
    //MAIN MENU FUNCTIONS
    /***************************************************************/

    public final void paint() {
        long t = gameCanvas.now();
        // The first test that holds decides the screen: busy bar, splash, language picker, scroll
        // text, level, intro, then the menu screens by mode.
        if (MainPRG.loadingPercent >= 0) {
            drawBusyScreen(MainPRG.loadingPercent);
        } else if (splash != null) {
            drawSplash();
        } else if (text == null) {
            drawBackground(t);
            drawMenuScreen(t);
        } else if (helpLines != null) {
            drawScrollText();
        } else if (state > STATE_MENU) {
            drawPlay(t);
        } else if (introRunning) {
            drawIntro(t);
        } else {
            drawBackground(t);
            if (mode == MODE_OPTION) {
                drawOption();
            } else if (mode == MODE_SELECT_ITEM) {
                drawShop(t);
            } else {
                drawMenuScreen(t);
            }
        }
        // A message overlays every screen except scroll text.
        if (!message.equals("") && helpLines == null) {
            drawMessage(t);
        }
    }

    private void drawBusyScreen(int percent) {
        gameCanvas.resetClip();
        gameCanvas.fillRect(0, 0, gameCanvas.width, gameCanvas.height, 0);
        if (gameCanvas.images[LOAD_MENU] != null) {
            int y = gameCanvas.centerY;
            if (text != null) {
                // The second label gets percent + 100, so it slides past its resting place as
                // loading grows, the same way drawLabel handles any percent above 100.
                drawLabel(3, text.get(26), y, 100, 1);
            }
            drawLabel(3, percent + " %", y, percent + 100, 2);
        }
    }

    private void drawOption() {
        // The option box slides from two half-heights above the screen down to a quarter of the
        // centre height as progress runs from 0 to 100.
        int y = lerp(-menuHalfHeight << 1, gameCanvas.centerY / 4, progress);
        gameCanvas.resetClip();
        gameCanvas.drawSprite(LOAD_MENU, gameCanvas.centerX - menuHalfWidth, y, 0);
        gameCanvas.setFont(3);
        y += 3;
        gameCanvas.drawText(question, gameCanvas.centerX, y, Graphics.HCENTER | Graphics.TOP);
        drawMenu(gameCanvas.centerY, 20, progress);
        // The sound question gets no left button, since runConfirm ignores the OK key while that
        // question is asked.
        drawButtons(text.get(28).equals(question) ? null : text.get(12), text.get(11), 100, 0);
    }

    private void drawArrow(int x, int y, int frame) {
        // Centres a 16-pixel arrow frame on the given point.
        gameCanvas.drawSprite(LOAD_ARROWS, x - 8, y - 8, frame, 16, 0);
    }

    private void drawMessage(long now) {
        // The message slides in over the first 1000 ms of messageElapsed; showMessage, waitMessage
        // and drawPlay keep that value up to date.
        int a = Math.min(100, (messageElapsed * 100) / 1000);
        drawLabel(3, message, gameCanvas.centerY, a, 2);
        gameCanvas.resetClip();
    }

    private void showMessage(String text, long t) {
        message = text;
        messageElapsed = 0;
        messageTime = t;
    }

    private static boolean isBlinkOn(long t) {
        // True for one third of each 900 ms cycle: t from 0 to 299 gives true, 300 to 899 gives
        // false.
        if (t / 300L % 3L == 0L) {
            return true;
        }
        return false;
    }

    private void drawGemCell(int x, int y, int gem, int left, int right) {
        // Clips the 24-pixel cell to the board between left and right, so a gem sliding past
        // either edge is cut off.
        if (x < left) {
            gameCanvas.graphics.setClip(left, y, x + 24 - left, 24);
        } else if (x + 24 > right) {
            gameCanvas.graphics.setClip(x, y, right - x, 24);
        } else {
            gameCanvas.graphics.setClip(x, y, 24, 24);
        }
        // The sheet holds one 24-pixel frame per gem side by side, so moving the sheet left by gem
        // * 24 puts the wanted frame inside the clip; levels use the gem sheet, the shop the ward
        // icon sheet.
        gameCanvas.drawSprite(state > STATE_MENU ? LOAD_GEMS : LOAD_WARD_ICONS, x - gem * 24, y, 0);
    }

    private void drawGrid(int drawX, int drawY, long t, boolean shouldBlink) {
        // Levels use 8 rows and the shop 6, with the board's top left at (17, 53).
        int height = (state > STATE_MENU ? 8 : 6);
        int x = 17;
        int y = 53;
        gameCanvas.fillRect(x - 1, y - 1, 121, height * 24 + 1, 0);
        // shade goes back and forth between 255 and 55 every two seconds (t = 0 gives 255, t =
        // 1000 gives 55) and lights the red and blue parts of the highlight colour.
        int shade = Math.abs((int) (t / 5L % 400L) - 200) + 55;
        if (state < STATE_BLAST_GEMS) {
            if (state > STATE_MENU) {
                if (state > STATE_START) {
                    // In a level the highlight band moves halfway to the cursor row each frame
                    // instead of jumping there.
                    cursorY = lerp(cursorY, y + 24 * cursorRow, 50);
                    gameCanvas.fillRect(x, cursorY, 24 * 5, 24, shade << 16 | shade);
                }
            } else {
                // In the shop the cursor cell is lit and the worn items are marked: the bottom
                // item's lower half and the top item's upper half turn yellow, so a one-piece item
                // worn in both slots ends fully yellow.
                gameCanvas.fillRect(x + 24 * cursorCol, y + 24 * cursorRow, 24, 24, shade << 16 | shade);
                int itemX = x + (bottomItem >> 4) * 24;
                int itemY = y + (bottomItem & 0x0F) * 24;
                if (bottomItem != 112) {
                    gameCanvas.fillRect(itemX, itemY, 24, 12, 0);
                    gameCanvas.fillRect(itemX, itemY + 12, 24, 12, 0xFFFF00);
                }
                itemX = x + (topItem >> 4) * 24;
                itemY = y + (topItem & 0x0F) * 24;
                if (topItem != 112) {
                    gameCanvas.fillRect(itemX, itemY, 24, 12, 0xFFFF00);
                    if (topItem != bottomItem) {
                        gameCanvas.fillRect(itemX, itemY + 12, 24, 12, 0);
                    }
                }
            }
        }
        x -= 5;
        y -= 5;
        int h = height * 24;
        // The frame image is drawn in two clipped pieces: its upper part down to the board height,
        // then its last 5 pixels moved up to close the frame, so one image fits both the 8-row and
        // the 6-row board.
        gameCanvas.graphics.setClip(0, y, gameCanvas.width, h + 5);
        gameCanvas.drawSprite(LOAD_GRID, x, y, 0);

        y += h + 5;
        gameCanvas.graphics.setClip(0, y, gameCanvas.width, 5);
        gameCanvas.drawSprite(LOAD_GRID, x, y - gridRowHeight + 5, 0);

        gameCanvas.resetClip();
        x = 17;
        y = 53;
        int left = x;
        int slide = 100;
        int right = x + 5 * 24;
        if (state == STATE_BLAST_GEMS) {
            // During a blast the squares behind matched gems grow by 400 per second up to 255,
            // reaching the cap after about 640 ms.
            slide = (int) (t - stateStart) * 400 / 1000;
            slide = Math.min(slide, 255);
        }
        for (int col = 0; col < 5; col = col + 1) {
            int emptyCount = 0;
            int dy = y + (height - 1) * 24;
            // Each column is drawn bottom up; emptyCount counts the holes already passed, and
            // every gem above them is drawn lower by up to emptyCount * 24 so it stops on its
            // landing cell as dropOffset grows.
            for (int y2 = height - 1; y2 >= 0; y2--) {
                byte gem;
                if ((gem = gemGrid[col][y2]) == -1) {
                    emptyCount += 1;
                } else {
                    int sdx = 0;
                    if (y2 == cursorRow) {
                        sdx = swipeOffset;
                    }
                    int ddy = Math.min(dropOffset, emptyCount * 24);
                    if (state == STATE_BLAST_GEMS && matchMarks[col][y2] != 0) {
                        gameCanvas.resetClip();
                        gameCanvas.fillSquare(x, dy, 23, 23, slide);
                    }
                    drawGemCell(x + sdx, dy + ddy, gem, left, right);
                    // a row swiped past the edge reappears on the other side
                    if (col == 0 && sdx < 0 || col == 4 && sdx > 0) {
                        drawGemCell(x + sdx - 120 * GameCanvas.sign(sdx), dy + ddy, gem, left, right);
                    }
                }
                dy -= 24;
            }
            if (emptyCount > 0) {
                // Incoming gems are stacked 192 pixels, eight cells, above the board and slide
                // down with the column; gems still above the top edge are clipped to their visible
                // part.
                dy = y - 192;
                int ddy = Math.min(dropOffset, emptyCount * 24);
                for (int rank = 0; rank < 8; rank = rank + 1) {
                    byte imgGem;
                    if ((imgGem = incomingGems[col][rank]) != -1) {
                        int gemY = dy + ddy;
                        if (gemY < y) {
                            gameCanvas.graphics.setClip(x, y, 24, gemY + 24 - y);
                        } else {
                            gameCanvas.graphics.setClip(x, gemY, 24, 24);
                        }
                        gameCanvas.drawSprite(LOAD_GEMS, x - imgGem * 24, gemY, 0);
                    }
                    dy += 24;
                }
            }
            x += 24;
        }
        gameCanvas.resetClip();
        // The row selector is shown while a swipe is possible, and its side arrows flash on and
        // off every 800 ms.
        if (state > STATE_START && state < STATE_BLAST_GEMS) {
            x = 17;
            y = 53;
            int arrowX = x - 10;
            int arrowY = y + 24 * cursorRow - 2;
            gameCanvas.drawSprite(LOAD_SELECTOR, arrowX, arrowY, 0);
            if (((t / 800L) % 2L) == 0L) {
                arrowY += 12;
                drawArrow(arrowX, arrowY, 0);
                drawArrow(x + 120 + 10, arrowY, 1);
                gameCanvas.resetClip();
            }
        }
        if (mode == MODE_SELECT_ITEM) {
            x = 17;
            y = 53;
            // The shop cursor blinks every 500 ms only when the caller passes shouldBlink, which
            // drawShop sets for an unowned item the player can afford.
            gameCanvas.drawSprite(LOAD_CURSOR, x + cursorCol * 24 + 12,
                                  y + cursorRow * 24 + 12,
                                  shouldBlink && ((t / 500L) % 2L) == 0L ? 1 : 0,
                                  16, 0);
        }
    }

    private void drawBursts(int drawX, int drawY, long t) {
        // Each burst throws four copies of its gem outward along parabolas: with x = elapsed * 24
        // / 250 the lower pair sits at x * x / 8 - 2x and the upper pair 2x higher, so at 250 ms x
        // is 24 and the pairs sit at +24 and -24.
        for (int slot = 0; slot < 20; slot = slot + 1) {
            if (burstStartTime[slot] != -1L) {
                int dx = burstX[slot] + 12;
                int dy = burstY[slot] + 48;
                int elapsed = (int) (t - burstStartTime[slot]);
                byte b = burstGem[slot];
                int orbitY = (elapsed * 24) / 250;
                int orbitX = orbitY;
                int fallY = orbitY * orbitY / 8;
                orbitY = fallY - orbitY * 2;
                gameCanvas.drawSprite(LOAD_GEMS, dx - orbitX, dy + orbitY, b, 24, 0);
                gameCanvas.drawSprite(LOAD_GEMS, dx + orbitX, dy + orbitY, b, 24, 0);
                orbitY -= orbitX * 2;
                gameCanvas.drawSprite(LOAD_GEMS, dx - orbitX, dy + orbitY, b, 24, 0);
                gameCanvas.drawSprite(LOAD_GEMS, dx + orbitX, dy + orbitY, b, 24, 0);
                // A slot becomes free again once its upper pair has dropped below the screen
                // bottom.
                if (dy + orbitY > gameCanvas.height) {
                    burstStartTime[slot] = -1L;
                }
            }
        }
    }

    private void drawGirl(long t) {
        int girlY;
        if (gameCanvas.images[LOAD_GIRL_0] == null) {
            return;
        }
        int girlX = (gameCanvas.width - girlWidth - 4);
        int maxY = gameCanvas.height - girlHeight - 20;
        // A girl image taller than four thirds of the screen height pans up and down; otherwise it
        // sits just above the bottom margin.
        if (girlHeight > gameCanvas.height / 3 << 2) {
            // With maxY negative the 7000-step cycle shows the top until step 2000, pans to maxY
            // by 4000, holds until 5000 and pans back by 7000; the shop uses steps of 1 ms and
            // other screens 2 ms.
            int phase = (int) (t / (mode == MODE_SELECT_ITEM ? 1 : 2) % 7000L);
            if (phase < 4000) {
                girlY = Math.min(0, ((phase - 2000) * maxY) / 2000);
            } else {
                girlY = Math.max(maxY, ((7000 - phase) * maxY) / 2000);
            }
            girlY += 1;
        } else {
            girlY = Math.max(1, maxY - 20);
        }
        gameCanvas.resetClip();
        gameCanvas.drawSprite(LOAD_GIRL_0, girlX, girlY, 0);
        // A bottom item is drawn against the girl's feet, a top item against her head; when both
        // slots hold the same one-piece item only the top picture is drawn.
        if (bottomItem != topItem && bottomItem != 112) {
            gameCanvas.graphics.drawImage(gameCanvas.images[LOAD_BOTTOM_ITEM], girlX,
                                          girlY + girlHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (topItem != 112) {
            gameCanvas.drawSprite(LOAD_TOP_ITEM, girlX, girlY, 0);
        }
        // refreshMenu passes 0, which skips the preview.
        if (t == 0L) {
            return;
        }
        Image img = gameCanvas.images[LOAD_PREVIEW];
        if (img == null) {
            return;
        }
        // The preview slides from the right edge to 8 pixels inside the girl as previewPercent
        // goes from 0 to 100, bobbing 4 to 8 pixels on a 1.6-second cycle.
        int previewX = lerp(gameCanvas.width, girlX + 8, previewPercent);
        int previewY = girlY + (8 + Math.abs((int) (t / 100L % 16L) - 8)) / 2;
        // Bottom-only items are previewed against the girl's feet like a worn bottom item.
        if (priceType[cursorCol * 6 + cursorRow] == 2) {
            gameCanvas.graphics.drawImage(img, previewX, previewY + girlHeight, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            gameCanvas.drawSprite(LOAD_PREVIEW, previewX, previewY, 0);
        }
    }

    private void drawDigit(int x, int y, int digit) {
        gameCanvas.drawDigits(LOAD_NUMBERS, x, y, digit, digitFrames, 0);
    }

    private void drawScore() {
        int digit;
        gameCanvas.resetClip();
        // The target count is written left to right from x = 46 after frame 10, and the cleared
        // count right to left ending at x = 36; each shows only its last three digits, so 123
        // appears as 1, 2, 3.
        gameCanvas.drawSprite(LOAD_PLATE, -37, -6, 0);

        int drawX = 46;
        int threshold = 100;
        drawDigit(38, 5, 10);
        while (threshold >= 1) {
            digit = (targetGems / threshold) % 10;
            drawDigit(drawX, 2, digit);
            drawX += digitFrames[digit][2];
            threshold /= 10;
        }
        drawX = 36;
        threshold = 1;
        while (threshold <= 100) {
            digit = (gemsCleared / threshold) % 10;
            drawX -= digitFrames[digit][2];
            drawDigit(drawX, 8, digit);
            threshold *= 10;
        }
    }

    private void drawProgressBar(int drawX, int drawY, int fillWidth) {
        gameCanvas.resetClip();
        gameCanvas.drawSprite(LOAD_PLATE, drawX, drawY, 0);
        // The black and white plate shows only in a band fillWidth + 2 pixels tall below the top
        // edge, so the plate changes look as the value grows from 0 to 30.
        gameCanvas.graphics.setClip(0, drawY + 2, gameCanvas.width, fillWidth + 2);
        gameCanvas.drawSprite(LOAD_PLATE_BW, drawX, drawY, 0);
        // A white line marks the edge of the band while the value is inside the bar and before the
        // level ends; it is longest, 10 pixels past the base width, in the middle of the range.
        if (fillWidth > 1 && fillWidth < 29 && state < STATE_CLEARED) {
            gameCanvas.resetClip();
            gameCanvas.graphics.setColor(0xFFFFFF);
            int dy = drawY + fillWidth + 3;
            int leftOverlap = Math.min(fillWidth < 15 ? fillWidth : 30 - fillWidth, 10);
            int rightEdge = plateWidth + drawX - 13 + leftOverlap;
            gameCanvas.graphics.drawLine(drawX, dy, rightEdge, dy);
        }
    }

    private void drawMatchText(long now) {
        // Match texts show only between the swipe and the end of the level; other states reset
        // lastMatchTime to hide them.
        if (state <= STATE_MOVE_GEMS || state >= STATE_CLEARED) {
            lastMatchTime = -1L;
        }
        if (lastMatchTime == -1L) {
            return;
        }
        int count = matchCounts.length;
        // Labels slide in over 250 ms; the combo label moves twice as fast.
        int a = Math.min(100, (int) (now - lastMatchTime) * 100 / 250);
        for (int rank = 0; rank < count; rank = rank + 1) {
            if (comboTexts[rank] != null) {
                drawLabel(3, comboTexts[rank], gameCanvas.centerY + 20 * (rank + 1), a, 2);
            }
        }
        if (comboCount > 1) {
            int a2 = Math.min(a << 1, 100);
            drawLabel(3, comboText, gameCanvas.centerY - 20, a2, 2);
        }
    }

    private void drawMarquee(int y, long now, boolean layer0) {
        int spriteId = LOAD_MENU + (layer0 ? 0 : 1);
        // The plate sprite is drawn once per screen half so it spans the full width.
        gameCanvas.graphics.setClip(0, 0, gameCanvas.centerX, gameCanvas.height);
        gameCanvas.drawSprite(spriteId, -16, y, 0);
        gameCanvas.graphics.setClip(gameCanvas.centerX, 0, gameCanvas.centerX, gameCanvas.height);
        gameCanvas.drawSprite(spriteId, gameCanvas.centerX - 16, y, 0);
        String line = catalogLines[cursorCol * 6 + cursorRow];
        int width = gameCanvas.textWidth(line);
        int x = 0;
        // The catalog line scrolls left at 24 pixels per second since the cursor last moved, with
        // copies laid end to end until the screen is covered.
        x -= (int) ((now - cursorMoveTime) * 24L / 1000L) % width;

        do {
            gameCanvas.drawText(line, x, y + 3, Graphics.LEFT | Graphics.TOP);
            x += width;
        } while (x < gameCanvas.width);
    }

    private void waitMessage(String message, int ignored) {
        // Blocks for one second while the message slides in, then clears it.
        this.message = message;
        long start = gameCanvas.now();
        do {
            messageElapsed = (int) (gameCanvas.now() - start);
            gameCanvas.redraw(0, 0, gameCanvas.width, gameCanvas.height);
        } while (messageElapsed < 1000);
        this.message = "";
    }

    private boolean moveMenuSelection() {
        Thread.yield();
        if (isActionPressed(ACTION_DOWN, true)) {
            // Wraps at both ends: with five entries, down from 4 gives 0 and up from 0 gives 4.
            menuIndex = menuIndex + 1 < menuCount ? menuIndex + 1 : 0;
            return true;
        } else if (isActionPressed(ACTION_UP, true)) {
            menuIndex = (menuIndex > 0 ? menuIndex : menuCount) - 1;
            return true;
        }
        return false;
    }

    private void setState(int s, long t) {
        // Every state change stamps its time, which the level loop and the drawing code use for
        // timing.
        state = s;
        stateStart = t;
    }

    private int countEmpty(int col) {
        // Counts the -1 holes in one board column.
        int count = 0;
        for (int rank = 0; rank < 8; rank = rank + 1) {
            if (gemGrid[col][rank] == -1) {
                count += 1;
            }
        }
        return count;
    }

    private void clearMatchMarks() {
        for (int col = 0; col < 5; col = col + 1) {
            for (int rank = 0; rank < 8; rank = rank + 1) {
                matchMarks[col][rank] = 0;
            }
        }
    }

    private boolean markRun(int col, int rank, int dCol, int dRank, byte gem) {
        // Counts equal gems from the start cell in one direction, start included, stopping at the
        // board edge or a different gem; the cells are walked back k times to mark the run.
        int k = 1;
        for (;;) {
            col += dCol;
            rank += dRank;
            if (col < 0 || col >= 5 || rank < 0 || rank >= 8) {
                break;
            }
            if (gemGrid[col][rank] != gem) {
                break;
            }
            k++;
        }
        if (k >= 3) {
            for (int j = k; j > 0; j--) {
                col -= dCol;
                rank -= dRank;
                // Every cell of the run gets the run length, overwriting any earlier mark.
                matchMarks[col][rank] = (byte) k;
            }
            // Lengths 3, 4 and 5 or more go to indices 0, 1 and 2; an 8-long vertical run still
            // counts under index 2.
            matchCounts[Math.min(k, 5) - 3]++;
        }
        if (k >= 3) {
            return true;
        }
        return false;
    }

    private boolean checkMatches(long t) {
        // Re-marks the whole board: every cell not yet marked is tried in all four directions, so
        // a run is mostly recorded once, from the first of its cells in scan order.
        boolean found = false;
        clearMatchMarks();
        for (int rank = 0; rank < 8; rank += 1) {
            for (int col = 0; col < 5; col += 1) {
                if (matchMarks[col][rank] == 0) {
                    byte gem = gemGrid[col][rank];
                    found |= markRun(col, rank, -1, 0, gem);
                    found |= markRun(col, rank, 1, 0, gem);
                    found |= markRun(col, rank, 0, -1, gem);
                    found |= markRun(col, rank, 0, 1, gem);
                }
            }
        }
        if (found) {
            // Any match adds to the chain count and rebuilds the labels for each run size that has
            // a count (strings 18 to 20), plus a combo label once the chain has two links.
            comboCount = comboCount + 1;
            lastMatchTime = t;
            for (int i = 0; i < matchCounts.length; i = i + 1) {
                String name = matchCounts[i] != 0
                    ? text.get(i + 18) + " x " + matchCounts[i] + " "
                    : null;
                comboTexts[i] = name;
            }
            if (comboCount > 1) {
                comboText = text.get(21) + " X " + comboCount + " ";
            }
        }
        return found;
    }

    private void removeGem(int col, int rank, long t) {
        // Takes the highest-numbered free burst slot; when all 20 are in use, slot 0 is reused.
        int earliest = 0;
        long time = -1L;
        for (int slot = 0; slot < 20; slot = slot + 1) {
            if (burstStartTime[slot] <= time) {
                earliest = slot;
            }
        }
        burstStartTime[earliest] = t;
        burstX[earliest] = col * 24;
        burstY[earliest] = rank * 24;
        burstGem[earliest] = gemGrid[col][rank];
        // The cell becomes a -1 hole after its gem has been copied into the burst.
        gemGrid[col][rank] = -1;
    }

    private void explodeBoard(int elapsed, long now) {
        // Over six seconds the cleared board pops cell by cell, row by row from the top: after
        // 3000 ms, cells = 3000 * 40 / 6000 = 20, so rows 0 to 3 are gone.
        int n = elapsed > 6000 ? 6000 : elapsed;
        int cells = ((n * 5) << 3) / 6000;
        for (int i = 0; i < cells; i += 1) {
            int col = i % 5;
            int rank = i / 5;
            if (gemGrid[col][rank] != -1) {
                removeGem(col, rank, now);
            }
        }
    }

    private boolean hasActiveBursts() {
        for (int slot = 0; slot < 20; slot += 1) {
            if (burstStartTime[slot] != -1L) {
                return true;
            }
        }
        return false;
    }

    public final void handleSwipe() {
        // Acts only while a move is allowed; up and down wrap the cursor over rows 0 to 7, and
        // left or right starts a swipe that the level loop in handleMenuChoice carries out.
        if (state != STATE_MOVE_GEMS) {
            return;
        }
        if (isActionPressed(ACTION_UP, true)) {
            cursorRow = cursorRow == 0 ? 7 : cursorRow - 1;
        }
        if (isActionPressed(ACTION_DOWN, true)) {
            cursorRow = cursorRow == 7 ? 0 : cursorRow + 1;
        }
        if (isActionPressed(ACTION_LEFT, true)) {
            swipeDirection = -1;
        }
        if (isActionPressed(ACTION_RIGHT, true)) {
            swipeDirection = 1;
        }
        if (swipeDirection != 0) {
            setState(STATE_SWIPE_GEMS, gameCanvas.now());
        }
    }

    /***************************************************************/
    //OPTION AND SHOPPING MENU
    /***************************************************************/

    private static String formatMoney(int cents) {
        // Formats cents with two fixed decimals: 12345 gives " 123.45 $" and 5 gives " 0.05 $".
        return " " + (cents / 100) + "." + ((cents / 10) % 10) + (cents % 10) + " $";
    }

    private void updateMoneyText(int amount) {
        moneyText = text.get(42) + formatMoney(amount) + " ";
    }

    private void drawMenu(int top, int menuHeight, int percent) {
        for (int i = 0; i < menuCount; i = i + 1) {
            // The selected entry is indented and coloured; the others use the black and white
            // plate.
            int flags = 1 | (i != menuIndex ? 4 : 8);
            drawLabel(3, menuItems[i], top + i * menuHeight, percent, flags);
        }
    }

    private int findLineBreak(String text, int startIndex, int maxWidth) {
        // Grows the slice from ten characters past startIndex one character at a time until it is
        // as wide as maxWidth or the text ends, remembering the last space; the break goes just
        // after that space unless it is among the last two characters.
        int lastValid = text.length();
        int pos = startIndex + 10;
        int spacePos = -1;
        String slice;
        do {
            if (pos >= lastValid) {
                return lastValid;
            }
            if (text.charAt(pos) == ' ' && pos != startIndex) {
                spacePos = pos;
                if (pos < text.length() - 2) {
                    spacePos = spacePos + 1;
                }
            }
            pos = pos + 1;
            slice = text.substring(startIndex, pos);
        } while (gameCanvas.textWidth(slice, 0) < maxWidth);
        if (spacePos >= 0) {
            return spacePos;
        }
        // With no space in the slice, the text is cut at the longest prefix that still fits.
        pos = startIndex;
        do {
            lastValid = pos;//last known-valid pos
            pos = pos + 1;
            slice = text.substring(startIndex, pos);
        } while (gameCanvas.textWidth(slice) < maxWidth);
        return lastValid;
    }

    private void drawScrollText() {
        fillGradient(0, gameCanvas.height, 12395, 25305, 16, gameCanvas.graphics);

        int lineHeight = gameCanvas.fontHeight + 2;
        for (int line = 0; line < helpLines.length; line = line + 1) {
            int offset = line * lineHeight - scrollOffset;
            // Lines fully on screen are always drawn; with altScreenSize false, lines partly past
            // the top or bottom edge are drawn too.
            if (offset >= 0 && offset < gameCanvas.height - lineHeight
                || !GameCanvas.altScreenSize && offset > -lineHeight && offset < gameCanvas.height) {
                gameCanvas.drawText(helpLines[line], 5, offset, Graphics.LEFT | Graphics.TOP, 0);
            }
        }
        gameCanvas.setGray(0xFF);
    }

    private void showScrollText(String fileName, boolean startFromTop, boolean appendVersion) {
        if (!gameCanvas.resourceExists(fileName)) {
            return;
        }
        String[] lines = text.lines(fileName);
        // The version property is appended to the eighth line, so an about file needs at least
        // eight lines.
        if (appendVersion) {
            lines[7] = lines[7] + getAppProperty("MIDlet-Version");
        }

        gameCanvas.setFont(3);
        helpLines = new String[1];
        // first pass counts the wrapped lines, second pass stores them
        for (int pass = 0; pass < 2; pass = pass + 1) {
            int totalLines = 0;
            for (int lineIndex = 0; lineIndex < lines.length; lineIndex = lineIndex + 1) {
                int startIndex = 0;
                do {
                    int breakIndex = findLineBreak(lines[lineIndex], startIndex, gameCanvas.width - 4);
                    if (pass > 0) {
                        helpLines[totalLines] = lines[lineIndex].substring(startIndex, breakIndex);
                    }
                    startIndex = breakIndex;
                    totalLines += 1;
                } while (startIndex < lines[lineIndex].length());
            }
            if (pass == 0) {
                helpLines = null;
                helpLines = new String[totalLines];
            }
        }

        int lineHeight = gameCanvas.fontHeight + 2;
        int scrollableHeight, scrollSpeed;
        // From the top the text pages by hand, a whole screen of lines per up or down press;
        // otherwise it scrolls on its own at one line per 800 ms and a press skips five lines.
        if (startFromTop) {
            scrollableHeight = gameCanvas.height / lineHeight;
            scrollSpeed = lineHeight;
        } else {
            scrollableHeight = lineHeight;
            scrollSpeed = 5;
        }
        scrollableHeight *= scrollSpeed;

        long lastTime = gameCanvas.now();
        // The last 30 pixels stay blank below the final line; for text shorter than the screen
        // this is negative and the clamp below keeps the offset at 0.
        int maxOffset = helpLines.length * lineHeight - gameCanvas.height + 30;
        int lastOffset = 0;
        int direction = startFromTop ? 0 : 1;
        scrollOffset = -1;
        do {
            long currentTime = gameCanvas.now();
            int previousOffset = scrollOffset;
            scrollOffset = (int) (direction * (currentTime - lastTime) * lineHeight / 800) + lastOffset;
            if (scrollOffset >= 0 && scrollOffset <= maxOffset) {
                direction = startFromTop ? 0 : 1;
            } else {
                // Past either end the offset is clamped and that point becomes the new base; the
                // next frame restarts from there, so automatic scrolling comes to rest at the
                // bottom.
                if (scrollOffset > maxOffset) {
                    scrollOffset = maxOffset;
                }
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                direction = 0;
                lastTime = currentTime;
                lastOffset = scrollOffset;
            }
            if (isActionPressed(ACTION_DOWN, true)) {
                lastTime = currentTime;
                lastOffset = scrollOffset + scrollableHeight;
            }
            if (isActionPressed(ACTION_UP, true)) {
                lastTime = currentTime;
                lastOffset = scrollOffset - scrollableHeight;
            }
            // A frame is drawn only when the offset moved, the game is paused, or a redraw was
            // requested.
            if (previousOffset != scrollOffset || gameCanvas.paused || needsRedraw) {
                needsRedraw = false;
                renderFrame();
            }
            Thread.yield();
        } while (!isActionPressed(ACTION_FIRE, true)
                 && !isOkPressed() && !isBackPressed());
        // a star or pound that leaves must not also choose in the menu below
        gameCanvas.consumeKeys();

        helpLines = null;
        System.gc();
    }

    private void showHelp() {
        showScrollText("/help" + twoDigits(languageIndex) + ".txt", true, false);
    }

    private int pickLanguage() {
        // Returns the one-based language number; menuItems holds the language names during this
        // loop.
        long start = gameCanvas.now();
        while (!isActionPressed(ACTION_FIRE, true) && !isBackPressed()) {
            updateTimer(start);
            renderFrame();
            moveMenuSelection();
        }
        return menuIndex + 1;
    }

    private static int lerp(int a, int b, int t) {
        // Integer blend by percent: lerp(0, 200, 25) is 50, and t above 100 goes beyond b.
        return ((a * (100 - t)) + (b * t)) / 100;
    }

    private void drawLabel(int style, String text, int dy, int percent, int flags) {
        gameCanvas.setFont(3);
        // Bit 1 of flags slides the label in from the left and otherwise from the right; bit 8
        // indents it by 20 pixels; bit 4 uses the black and white plate.
        int indent = (flags & 8) != 0 ? 20 : 0;
        int textWidth = gameCanvas.textWidth(text);
        int dx, spriteOffset;
        if ((flags & 1) != 0) {
            // With text 60 pixels wide and no indent, a left label starts at x = -67 (percent 0)
            // and ends at x = 1 (percent 100).
            dx = lerp(-textWidth - indent - 7, 1, percent) + indent;
            spriteOffset = 6 + (textWidth - (menuHalfWidth << 1));
        } else {
            dx = lerp(gameCanvas.width + 7 + indent, gameCanvas.width - textWidth, percent) - indent;
            spriteOffset = -7;
        }
        gameCanvas.resetClip();
        int id = (flags & 4) != 0 ? 1 : 0;
        gameCanvas.drawSprite(LOAD_MENU + id, dx + spriteOffset, dy, 0);
        dy += 3;
        gameCanvas.drawText(text, dx, dy, Graphics.LEFT | Graphics.TOP);
    }

    private void drawButtons(String left, String right, int percent, int flags) {
        // Soft-key labels sit 16 pixels above the bottom, the left one sliding from the left side
        // and the right one from the right.
        int dy = gameCanvas.height - 16;
        if (left != null) {
            drawLabel(3, left, dy, 100, 1 | flags);
        }
        if (right != null) {
            drawLabel(3, right, dy, 100, flags);
        }
    }

    private boolean isBackPressed() {
        if (!gameCanvas.keyHeld(-22)
            && !gameCanvas.keyHeld(Canvas.KEY_POUND)) {
            return false;
        }
        return true;
    }

    private boolean isOkPressed() {
        if (gameCanvas.keyHeld(21)) {
            return true;
        }
        if (!gameCanvas.keyHeld(-21)
            && !gameCanvas.keyHeld(Canvas.KEY_STAR)) {
            return false;
        }
        return true;
    }

    private void fillGradient(int startY, int endY, int startColor, int endColor,
            int gradientHeight, Graphics gc) {
        int dy = startY;
        for (;;) {
            // Each band of gradientHeight pixels takes the colour blended at its start; an empty
            // range exits before the percent is computed, so endY == startY never divides by zero.
            if (dy >= endY) {
                return;
            }
            gc.setColor(GameCanvas.blendColor(startColor, endColor, (dy - startY) * 100 / (endY - startY)));
            gc.fillRect(0, dy, gameCanvas.width, gradientHeight);
            dy += gradientHeight;
        }
    }

    private void setAngle(short angle, long now) {
        // Setting the current angle one step away makes animateAngle start even when the target
        // equals the current value, so the cached background is redrawn, for example to fade it to
        // grey when time runs low.
        this.angle = (short) ((angle + 1) % 360);
        animateAngle(angle, now);
    }

    private void animateAngle(short angle, long a) {
        // A target equal to the current angle starts nothing.
        if (angle == this.angle) {
            return;
        }
        angleStart = a;
        prevAngle = this.angle;
        targetAngle = angle;
    }

    private void drawBackground(long t) {
        gameCanvas.resetClip();
        // The gradient is redrawn only while a colour change runs (or when there is no cache); a =
        // 100 after one second ends the change, and the cache then keeps the last colours.
        if (angleStart > 0L || offscreen == null) {
            int a = (int) (t - angleStart) * 100 / 1000;
            if (a > 100) {
                prevAngle = targetAngle;
                angleStart = 0L;
            }
            angle = (short) (GameCanvas.lerpAngle(targetAngle, prevAngle, a) % 360);
            int dy = gameCanvas.height - 12 * 4;
            // In the time warning saturation falls from 100 to 0 during the change, leaving a grey
            // background; at a level start it rises from 0 to 100.
            int sat = timeWarning ? Math.max(100 - a, 0) : 100;
            int bright = 85;
            if (state == STATE_START) {
                sat = Math.min(a, 100);
            }
            if (state == STATE_GAMEOVER) {
                sat = 0;
                // After game over the background loses its colour and darkens by 1 per 10 ms,
                // reaching black after 850 ms.
                bright = 85 - (int) ((t - stateStart) / 10L);
                if (bright < 0) {
                    bright = 0;
                }
            }
            if (bright < 0) {
                bright = 0;
            }
            int topColor = GameCanvas.hueColor(angle, sat, bright / 2);
            int bottomColor = GameCanvas.hueColor(angle, sat, bright);
            Graphics g = offscreen != null ? offscreen : gameCanvas.graphics;
            fillGradient(0, dy, topColor, bottomColor, 8, g);
            // The last 48 pixels repeat the whole blend in 4-pixel bands over the 8-pixel bands
            // above.
            fillGradient(dy, gameCanvas.height, topColor, bottomColor, 4, g);
        }
        if (offscreen != null) {
            gameCanvas.drawSprite(LOAD_BKG_0, 0, 0, 0x14);
        }
        // Three rows of girl sprites scroll at 1 pixel per 36, 24 and 18 ms; each row is 16 pixels
        // higher with spacing 100, 150 and 225 and cycles through three frames.
        if (gameCanvas.images[LOAD_BKG_1] != null && (state == STATE_MENU || state == STATE_CLEARED)) {
            int rise = 145;
            if (state == STATE_CLEARED) {
                // When a level is cleared the rows rise from 32 pixels below the screen to their
                // usual 145, which takes (145 + 32) * 50 = 8850 ms.
                rise = Math.min(145, (int) ((t - stateStart) / 50L) - 32);
            }
            int rowY = gameCanvas.height - rise;
            int step = 100;
            for (int layer = 0; layer < 3; layer = layer + 1) {
                int px = -(int) (t / (72 / (layer + 2)) % (step * 3));
                int frame = layer;
                for (; px < gameCanvas.width; px = px + step) {
                    gameCanvas.drawSprite(layer + LOAD_BKG_1, px, rowY, frame, 50 + layer * 10, 0);
                    frame = (frame + 1) % 3;
                }
                rowY -= 16;
                step = (step * 3) / 2;
            }
            gameCanvas.resetClip();
        }
    }

    private void drawSplash() {
        gameCanvas.setGray(0x000000);
        gameCanvas.graphics.fillRect(0, 0, gameCanvas.width, gameCanvas.height);
        gameCanvas.graphics.drawImage(splash,
                                      gameCanvas.centerX - splash.getWidth() / 2,
                                      gameCanvas.centerY - splash.getHeight() / 2,
                                      Graphics.TOP | Graphics.LEFT);
    }

    private void drawIntro(long now) {
        // progress up to 400 plays the entry: the title bar and bottom strip from 100 to 200, the
        // girl from 200 to 300, the label from 300 to 400. Above 400 all parts share 500 -
        // progress and slide out together.
        boolean entering = true;
        int progress = this.progress;
        if (progress > 400) {
            progress = Math.max(0, 500 - progress);
            entering = false;
        }
        drawBackground(now);
        if (entering) {
            progress = progress - 100;
        }
        if (progress < 0) {
            return;
        }
        drawTopBar(Math.min(100, progress));
        // The bottom strip rises one pixel per progress step until its full height shows and is
        // tiled across the width.
        int drawY = gameCanvas.height - Math.min(introBottomHeight, progress);
        for (int x = 0; x < gameCanvas.width; x = x + introBottomWidth) {
            gameCanvas.drawSprite(LOAD_INTRO_BOTTOM, x, drawY, 0);
        }
        if (entering) {
            progress = progress - 100;
        }
        if (progress < 0) {
            return;
        }
        int girlX = gameCanvas.width - lerp(0, introGirlWidth, Math.min(100, progress));
        int y = Math.max(0, gameCanvas.height - introGirlHeight);
        gameCanvas.drawSprite(LOAD_INTRO_GIRL, girlX, y, 0);
        if (entering) {
            progress = progress - 100;
        }
        if (progress < 0) {
            return;
        }
        boolean blinkOn = (gameCanvas.now() / 1000L % 2L) == 0L;
        // After the entry the label switches to the black and white plate every other second.
        int blinkColor = blinkOn && this.progress == 400 ? 4 : 0;
        drawLabel(3, text.get(25), gameCanvas.centerY, Math.min(100, progress), 1 | blinkColor);
    }

    private void drawTopBar(int percent) {
        Image image = gameCanvas.images[LOAD_TITLE_IMG];
        if (image != null) {
            // At percent 0 the title bar sits fully above the screen; at 100 it touches the top.
            int y = lerp(-image.getHeight(), 0, percent);
            gameCanvas.drawSprite(LOAD_TITLE_IMG, 0, y, 0);
        }
    }

    public final void refreshMenu() {
        // Passing time 0 keeps drawGirl from drawing the shop preview.
        drawMenuScreen(0L);
    }

    private void drawMenuScreen(long t) {
        // Before a language exists the menu shows only language names with an "OK" button, without
        // the title bar or girl.
        boolean bw = (text == null);
        if (!gameCanvas.fontsLoaded) {
            return;
        }
        if (!bw) {
            if (gameCanvas.width <= gameCanvas.height) {
                drawTopBar(100);
            }
            drawGirl(t);
        }
        int dy = 20;
        int height = dy * (menuCount + 1);
        int menuY;
        // The menu is centred unless its entries plus one spare row do not fit, in which case it
        // is pushed up; screens 120 pixels tall or less start it at the top.
        if (height < gameCanvas.height) {
            menuY = gameCanvas.centerY;
        } else {
            menuY = gameCanvas.height - height;
        }
        drawMenu(gameCanvas.height > 120 ? menuY : 0, dy, progress);
        drawButtons(mode == MODE_SELECT_LEVEL ? text.get(12) : null,
            bw ? "OK" : text.get(11), 100, 0);
    }

    public final void buildMenu(boolean top) {
        // In a level (top true) the entries are resume, sound, help and quit; in the main menu
        // they are start, shop, sound, about, help and quit.
        int count = 0;
        this.menuItems[count] = text.get(top ? 3 : 2);
        count = count + 1;
        if (!top) {
            this.menuItems[1] = text.get(6);
            count = count + 1;
        }

        this.menuItems[count] = text.get(8) + " ";
        // In the main menu the sound entry shows the volume percent when the player supports it;
        // in a level, or without that support, it only shows on (string 9) or off (string 10).
        if (soundLevel != 0 && soundEnabled) {
            if (sound.enabled && !top) {
                this.menuItems[count] += soundLevel * 100 / 5 + "%";
            } else {
                this.menuItems[count] += text.get(9);
            }
        } else {
            this.menuItems[count] += text.get(10);
        }

        count = count + 1;
        if (!top) {
            this.menuItems[count] = text.get(4);
            count = count + 1;
        }
        this.menuItems[count] = text.get(5);
        count = count + 1;
        this.menuItems[count] = text.get(7);
        menuCount = count + 1;
    }

    private static short angleFor(int levelIndex) {
        // Level 1 uses angle 90, level 2 angle 213, any other level 0.
        if (levelIndex == 1) {
            return 90;
        } else if (levelIndex == 2) {
            return 213;
        }
        return 0;
    }

    /***************************************************************/
    //LEVEL AND SHOP FUNCTIONS
    /***************************************************************/

    private boolean isOwned(int col, int row) {
        // One flag byte per item at 16 + category * 8 + row, so category 2, row 3 is byte 35.
        if (saveData[16 + (col << 3) + row] != 0) {
            return true;
        }
        return false;
    }

    private void markOwned(int col, int row) {
        saveData[16 + (col << 3) + row] = 1;
    }

    private boolean isCategoryOpen(int scope) {
        // Only category 4 is gated: it opens once all 24 items of categories 0 to 3 are owned.
        if (scope == 4) {
            for (int col = 0; col < scope; col = col + 1) {
                for (int rank = 0; rank < 6; rank = rank + 1) {
                    if (!isOwned(col, rank)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private boolean isItemOpen(int col, int rank) {
        // Items open in order inside an open category: row 3 becomes available once rows 0, 1 and
        // 2 are all owned.
        if (!isCategoryOpen(col)) {
            return false;
        }
        for (int row = 0; row < rank; row = row + 1) {
            if (!isOwned(col, row)) {
                return false;
            }
        }
        return true;
    }

    private boolean isWorn(int col, int row) {
        byte code;
        // Item codes pack the category into the high nibble and the row into the low one.
        if ((code = (byte) ((col << 4) | row)) != topItem && code != bottomItem) {
            return false;
        }
        return true;
    }

    private void initCellStates() {
        // In the shop gemGrid holds icon frames instead of gems: 0 owned, 2 available to buy, 1
        // locked; only the first six rows are used.
        for (int col = 0; col < 5; col = col + 1) {
            for (int row = 0; row < 6; row = row + 1) {
                gemGrid[col][row] = (byte) (isOwned(col, row)
                                            ? 0
                                            : isItemOpen(col, row) ? 2 : 1);
            }
        }
    }

    private int findLastOpenRow(int col, int row) {
        // Callers pass an open category, where row 0 is always open, so the walk stops by row 0 at
        // the latest.
        for (; !isItemOpen(col, row); row = row - 1) {
        }
        return row;
    }

    private void setTopItem(byte code) {
        // When one item fills both slots, putting on a new top also takes off that bottom.
        if (bottomItem == topItem) {
            bottomItem = 112;
            gameCanvas.freeImage(LOAD_BOTTOM_ITEM);
        }
        topItem = code;
        if (code == 112) {
            gameCanvas.freeImage(LOAD_TOP_ITEM);
            return;
        }
        loadPic(LOAD_TOP_ITEM, hexOf(this.topItem));
    }

    /**
     * Mirrors setTopItem; when the new bottom equals the top, no separate bottom image is loaded
     * because the top image already covers it.
     */
    private void setBottomItem(byte code) {
        // When one item fills both slots, putting on a new bottom also takes off that top.
        if (bottomItem == topItem) {
            topItem = 112;
            gameCanvas.freeImage(LOAD_TOP_ITEM);
        }
        bottomItem = code;
        if (bottomItem == topItem) {
            return;
        }
        if (code == 112) {
            gameCanvas.freeImage(LOAD_BOTTOM_ITEM);
            return;
        }
        loadPic(LOAD_BOTTOM_ITEM, hexOf(this.bottomItem));
    }

    /***************************************************************/
    //GAME AND IN-GAME SHOP
    /***************************************************************/

    private void drawShop(long t) {
        boolean match = isWorn(cursorCol, cursorRow);
        boolean notOwned = !isOwned(cursorCol, cursorRow);
        int price = prices[cursorCol * 6 + cursorRow];
        if (gameCanvas.images[LOAD_LOGO_0 + cursorCol] != null) {
            // A category logo is shown when its picture loaded; otherwise the category name
            // (strings 57 to 61) is written instead.
            gameCanvas.drawSprite(LOAD_LOGO_0 + cursorCol, 3, 3, 20);
        } else {
            drawLabel(3, text.get(57 + cursorCol), 0, 100, 1);
        }
        drawGirl(t);
        drawGrid(12, 48, t, notOwned & price <= totalMoney);

        int dy = 20;
        int y = gameCanvas.height - dy - dy;
        // The catalog bar is coloured for a worn item, black and white for one not owned, and
        // blinks for an owned item not being worn.
        drawMarquee(y, t, match | notOwned ? match : !isBlinkOn(t));
        y -= dy;
        // Shown money moves halfway to the real total each frame and snaps to it once within 2
        // cents; totals above 999999 skip this so lerp's int products cannot overflow.
        int money = totalMoney > 999999 ? totalMoney :
            lerp(displayedMoney, totalMoney, 50);
        updateMoneyText(money);
        displayedMoney = Math.abs(totalMoney - money) < 2 ? totalMoney : money;
        drawLabel(3, moneyText, y, 100, 1);
        if (notOwned) {
            y -= dy;
            drawLabel(3, text.get(46) + ":" + formatMoney(price), y, 100, 1 |
                      (price > totalMoney ? 4 : 0));
        }
        drawButtons(text.get(12), null, 100, 0);
        // The right button reads take off (45), buy (43) or wear (44), and is black and white when
        // the price is more than the money held.
        drawButtons(null, text.get(match ? 45 : notOwned ? 43 : 44), 100,
                    notOwned && price > totalMoney ? 4 : 0);
    }

    private void drawPlay(long t) {
        // The end-of-level screen counts as settled once the board's bursts are done after a
        // clear, or six seconds after game over.
        boolean stateCleared = state == STATE_CLEARED && !hasActiveBursts()
            || state == STATE_GAMEOVER && (int) (t - stateStart) > 6000;
        drawBackground(t);
        drawGirl(t);
        drawGrid(12, 48, t, false);

        int value, max;
        int dx = (int) (t - startTime);
        if (state < STATE_GAMEOVER) {
            // The two bars split the time limit into thirtieths: with a 120 s limit each is 4000
            // ms, so at 50 s value is 12 and max is 2000 * 30 / 4000 = 15.
            value = dx / (100 * timeLimit / 3);
            max = dx % (100 * timeLimit / 3) * 30 / (100 * timeLimit / 3);
        } else {
            value = max = 30;
        }
        drawProgressBar(1, -4, max);
        drawProgressBar(-15, 0, value);
        drawMatchText(t);

        if (state >= STATE_CLEARED) {
            // After the end the label slides in between 1.5 and 4.5 seconds, and over the same
            // span the score is moved into the money text: max is the share already moved and
            // scoreText shows what is left.
            value = (int) (t - stateStart) * 200 / 6000 - 50;
            if (value < 0) {
                value = 0;
            }
            if (value > 100) {
                value = 100;
            }
            max = lerp(0, score, value);
            updateMoneyText(Math.min(max + totalMoney, 99999999));
            String label = text.get(state == STATE_CLEARED ? 37 : 23);
            drawLabel(3, label, gameCanvas.centerY, value, 2);
            if (state == STATE_CLEARED) {
                dx = gameCanvas.centerY + 20;
                drawLabel(3, targetText, dx, value, 2);
                dx = dx + 20;
                drawLabel(3, moneyText, dx, 100, 2);
            }
            scoreText = formatMoney(state == STATE_CLEARED ? score - max : 0);
        }
        if (!stateCleared) {
            drawLabel(3, scoreText, gameCanvas.height - 20, 100, 1);
        }
        drawScore();
        drawBursts(12, 48, t);
        int labelIndex = stateCleared ? 22 : 32;
        drawButtons(null, text.get(labelIndex), 100, stateCleared & isBlinkOn(t) ? 4 : 0);
        if (!message.equals("")) {
            // Messages from showMessage stay three seconds and are then cleared here.
            if (t - messageTime < 3000L) {
                messageElapsed = (int) (t - messageTime);
            } else {
                message = "";
            }
        }
        needsRedraw = false;
    }

    private void runShop() {
        // Runs until the OK key; the cursor starts at category 0, row 0 and the icon grid is
        // rebuilt from the ownership flags.
        this.cursorRow = 0;
        this.cursorCol = 0;
        initCellStates();
        mode = MODE_SELECT_ITEM;
        long start = gameCanvas.now();
        cursorMoveTime = start;
        displayedMoney = 0;
        animateAngle((short) 213, start);
        while (!isOkPressed()) {
            long now = gameCanvas.now();
            updateTimer(start);
            renderFrame();
            int oldCol = this.cursorCol;
            int oldRow = this.cursorRow;
            Thread.yield();
            if (isActionPressed(ACTION_DOWN, true)) {
                cursorRow++;
                // Down stops at the first closed item or after row 5 and wraps to row 0; up from
                // row 0 jumps to the last open row.
                if (!isItemOpen(cursorCol, cursorRow) || cursorRow >= 6) {
                    cursorRow = 0;
                }
            }
            if (isActionPressed(ACTION_UP, true)) {
                cursorRow = cursorRow > 0 ? cursorRow - 1 : findLastOpenRow(cursorCol, 5);
            }
            if (isActionPressed(ACTION_LEFT, true)) {
                // Left and right skip categories that are still closed and move the cursor up to
                // that category's last open row.
                do {
                    cursorCol--;
                    if (cursorCol < 0) {
                        cursorCol = 4;
                    }
                } while (!isCategoryOpen(cursorCol));
                cursorRow = findLastOpenRow(cursorCol, cursorRow);
            }
            if (isActionPressed(ACTION_RIGHT, true)) {
                do {
                    cursorCol++;
                    if (cursorCol == 5) {
                        cursorCol = 0;
                    }
                } while (!isCategoryOpen(cursorCol));
                cursorRow = findLastOpenRow(cursorCol, cursorRow);
            }
            if (cursorRow != oldRow || cursorCol != oldCol) {
                cursorMoveTime = now;
                // The background colour hints at the item: 213 owned, 90 affordable, 0 too dear;
                // the previous preview is freed.
                animateAngle(isOwned(cursorCol, cursorRow) ? (short) 213
                    : prices[cursorCol * 6 + cursorRow] <= totalMoney ? (short) 90 : (short) 0, now);
                gameCanvas.freeImage(LOAD_PREVIEW);
            }
            boolean match = isWorn(this.cursorCol, this.cursorRow);
            boolean owned = isOwned(this.cursorCol, this.cursorRow);
            byte code = (byte) (this.cursorCol << 4 | this.cursorRow);
            int shown;
            // the preview slides in 600 ms after the cursor stops
            if ((shown = (int) (now - cursorMoveTime) - 600) > 0) {
                previewPercent = Math.min(shown / 5, 100);
                if (gameCanvas.images[LOAD_PREVIEW] == null && !match && code != topItem && code != bottomItem) {
                    loadPic(LOAD_PREVIEW, hexOf(code));
                }
            }
            if (!isActionPressed(ACTION_FIRE, true) && !isBackPressed()) {
                continue;
            }
            // Choosing a worn item takes it off from whichever slots hold it.
            if (match) {
                if (topItem == code) {
                    setTopItem((byte) 112);
                }
                if (bottomItem == code) {
                    setBottomItem((byte) 112);
                }
                continue;
            }
            int index = this.cursorCol * 6 + this.cursorRow;
            int price;
            // Buying takes the price off the money, marks the item, refreshes the icons and saves
            // at once; an owned item is then put on in the slots given by its type, so type 3
            // fills both.
            if (!owned && (price = prices[index]) <= totalMoney) {
                totalMoney -= price;
                gameCanvas.freeImage(LOAD_PREVIEW);
                markOwned(this.cursorCol, this.cursorRow);
                initCellStates();
                saveGame();
                owned = true;
            }
            if (owned) {
                gameCanvas.freeImage(LOAD_PREVIEW);
                byte type;
                if (((type = priceType[index]) & 1) != 0) {
                    setTopItem(code);
                }
                if ((type & 2) != 0) {
                    setBottomItem(code);
                }
            }
        }
        gameCanvas.freeImage(LOAD_PREVIEW);
        mode = MODE_NONE;
    }

    private boolean handleMenuChoice() {
        String item;
        // Start opens the level list (strings 38 to 40); fire or back picks level menuIndex + 1,
        // while OK returns to the main menu.
        if ((item = this.menuItems[menuIndex]).equals(text.get(2))) {
            for (int i = 0; i < 3; i++) {
                this.menuItems[i] = text.get(i + 38);
            }
            menuCount = 3;
            menuIndex = 0;
            mode = MODE_SELECT_LEVEL;
            long start = gameCanvas.now();
            animateAngle((short) 90, start);
            for (;;) {
                boolean startGame;
                if (!this.isActionPressed(ACTION_FIRE, true) && !this.isBackPressed()) {
                    long now = gameCanvas.now();
                    this.updateTimer(start);
                    renderFrame();
                    if (moveMenuSelection()) {
                        animateAngle(angleFor(menuIndex + 1), now);
                    }
                    if (!this.isOkPressed()) {
                        continue;
                    }
                    mode = MODE_MENU;
                    animateAngle((short) 213, now);
                    startGame = false;
                } else {
                    mode = MODE_NONE;
                    level = menuIndex + 1;
                    startGame = true;
                }
                if (startGame) {

                    gameCanvas.outsideLevel = false;
                    sound.stop(1);

                    try {
                        // All title resources are freed before the three level sounds and the play
                        // images are loaded.
                        releaseResources();

                        showProgress(10);
                        sound.load(2, "/sound/lvstart", 1);
                        showProgress(50);
                        sound.load(3, "/sound/lvend", 1);
                        showProgress(60);
                        sound.load(4, "/sound/gameover", 1);
                        showProgress(70);

                        loadMenuImages();
                        loadPic(LOAD_TITLE_IMG, "title");
                        showProgress(80);
                        loadPic(LOAD_GEMS, "gems");
                        loadPic(LOAD_SELECTOR, "selector");
                        loadPic(LOAD_ARROWS, "arrows");
                        loadPic(LOAD_NUMBERS, "numbers");
                        loadPic(LOAD_PLATE, "large_plate");
                        loadPic(LOAD_PLATE_BW, "large_plate_BW");
                        plateWidth = gameCanvas.images[LOAD_PLATE].getWidth();
                        loadGirl();
                        loadGrid();
                        loadBackground();
                        showProgress(90);

                        cursorRow = 4;
                        cursorY = cursorRow;
                        swipeDirection = 0;
                        lastMatchTime = -1L;
                        comboCount = 0;
                        this.dropOffset = 0;
                        this.swipeOffset = 0;
                        // no two neighbouring gems start with the same colour
                        for (int col = 0; col < 5; col = col + 1) {
                            for (int rank = 0; rank < 8; rank = rank + 1) {
                                byte gem;
                                do {
                                    gem = (byte) gameCanvas.random(5);
                                } while (col > 0 && gem == gemGrid[col - 1][rank]
                                         || rank > 0
                                         && gem == gemGrid[col][rank - 1]);
                                gemGrid[col][rank] = gem;
                            }
                        }
                        clearMatchMarks();

                        // Start money, time and the gem target come from the level and the worn
                        // items: at level 2 with a 6 percent time item the limit is 120 * 106 /
                        // 100 = 127 seconds.
                        score = startMoneyBonus(topItem, bottomItem);
                        scoreText = formatMoney(score);
                        timeWarning = false;
                        gemsCleared = 0;
                        targetGems = 50 * level;
                        timeLimit = (80 + 20 * level) *
                            (100 + timePercentBonus(topItem, bottomItem)) / 100
                            + countBonus(topItem, bottomItem, 0);
                        needsRedraw = true;
                        playSound(2, 1);
                        needsRedraw = true;
                        long t = gameCanvas.now();
                        setAngle(angleFor(level), t);
                        showMessage(text.get(33), t);
                        this.setState(STATE_START, t);
                        startTime = t;

                        while (true) {
                            Thread.yield();
                            long now = gameCanvas.now();
                            boolean roundDone = false;
                            // The start message stays three seconds before moves are allowed.
                            if (state == STATE_START && now - stateStart > 3000L) {
                                setState(STATE_MOVE_GEMS, now);
                            }
                            if (state == STATE_SWIPE_GEMS) {
                                int elapsed;
                                // The swipe slides the row 24 pixels in 200 ms, then rotates the
                                // stored row one cell with wrap-around: moving right, [A, B, C, D,
                                // E] becomes [E, A, B, C, D].
                                if ((elapsed = (int) (now - stateStart)) > 200) {
                                    byte wrapped;
                                    int cellIndex;
                                    if (swipeDirection > 0) {
                                        wrapped = gemGrid[4][cursorRow];
                                        for (int col = 3; col >= 0; col--) {
                                            gemGrid[col + 1][cursorRow] = gemGrid[col][cursorRow];
                                        }
                                        cellIndex = 0;
                                    } else {
                                        wrapped = gemGrid[0][cursorRow];
                                        for (int col = 0; col < 4; col++) {
                                            gemGrid[col][cursorRow] = gemGrid[col + 1][cursorRow];
                                        }
                                        cellIndex = 4;
                                    }
                                    gemGrid[cellIndex][cursorRow] = wrapped;
                                    swipeDirection = 0;
                                    swipeOffset = 0;
                                    if (checkMatches(now)) {
                                        this.setState(STATE_BLAST_GEMS, now);
                                    } else {
                                        this.setState(STATE_MOVE_GEMS, now);
                                    }
                                } else {
                                    swipeOffset = elapsed * 24 / 200 * swipeDirection;
                                }
                            }
                            // One second into the blast the marked gems are removed and counted; a
                            // worn category 4 item also removes every other gem of the colour it
                            // names, and its row 5 does this for every matched colour.
                            if (state == STATE_BLAST_GEMS && now - stateStart > 1000L) {
                                // a worn category-4 item also clears every gem of the matched colour
                                int special = -1;
                                if (topItem >> 4 == 4) {
                                    special = topItem & 0x0F;
                                }
                                for (int i = 0; i < 5; i++) {
                                    colorCleared[i] = false;
                                }
                                for (int rank = 0; rank < 8; rank++) {
                                    for (int col = 0; col < 5; col = col + 1) {
                                        if (matchMarks[col][rank] != 0) {
                                            if (special >= 0) {
                                                byte gem = gemGrid[col][rank];
                                                colorCleared[gem] = special == gem || special == 5;
                                            }
                                            removeGem(col, rank, now);
                                            gemsCleared = gemsCleared + 1;
                                        }
                                    }
                                }
                                for (int color = 0; color < 5; color++) {
                                    if (colorCleared[color]) {
                                        for (int rank = 0; rank < 8; rank++) {
                                            for (int col = 0; col < 5; col = col + 1) {
                                                if (gemGrid[col][rank] == color) {
                                                    removeGem(col, rank, now);
                                                    gemsCleared = gemsCleared + 1;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Each column gets as many incoming gems as it has holes, placed
                                // at the highest ranks; last carries across columns so no two gems
                                // generated in a row are equal.
                                byte last = -2;
                                for (int col = 0; col < 5; col++) {
                                    for (int rank = 0; rank < 8; rank += 1) {
                                        byte gem;
                                        if (rank < 8 - countEmpty(col)) {
                                            gem = -1;
                                        } else {
                                            while ((gem = (byte) gameCanvas.random(5)) == last) {
                                            }
                                            last = gem;
                                        }
                                        incomingGems[col][rank] = gem;
                                    }
                                }
                                setState(STATE_DROP_GEMS, now);
                            }
                            if (state == STATE_DROP_GEMS) {
                                // Gems fall 96 pixels per second; when the deepest column has
                                // closed its gap the board is compacted.
                                dropOffset = (int) (now - stateStart) * 96 / 1000;
                                int maxDrop = 0;
                                for (int col = 0; col < 5; col += 1) {
                                    maxDrop = Math.max(countEmpty(col) * 24, maxDrop);
                                }
                                if (dropOffset >= maxDrop) {
                                    for (int col = 0; col < 5; col += 1) {
                                        // Each hole is filled from the nearest gem above it, then
                                        // from the incoming queue: a column [a, b, -, c, -, -, d,
                                        // e] with x, y, z queued at ranks 5 to 7 becomes [x, y, z,
                                        // a, b, c, d, e].
                                        int source = 7;
                                        for (int rank = 7; rank >= 0; rank--) {
                                            if (gemGrid[col][rank] == -1) {
                                                byte gem;
                                                do {
                                                    source -= 1;
                                                    if (source >= 0) {
                                                        gem = gemGrid[col][source];
                                                    } else {
                                                        gem = incomingGems[col][source + 8];
                                                    }
                                                } while (gem == -1);
                                                gemGrid[col][rank] = gem;
                                                if (source >= 0) {
                                                    gemGrid[col][source] = -1;
                                                } else {
                                                    incomingGems[col][source + 8] = -1;
                                                }
                                            } else {
                                                source -= 1;
                                            }
                                        }
                                    }
                                    dropOffset = 0;
                                    // A new match continues the chain with the hue moved by 20 per
                                    // link; a chain of two or more otherwise shows its report
                                    // (string 34 for 2, 35 for 3, 36 for more) for one second; a
                                    // single match is scored at once.
                                    if (checkMatches(now)) {
                                        if (!timeWarning) {
                                            animateAngle((short) ((angle + comboCount * 20) % 360), now);
                                        }
                                        setState(STATE_BLAST_GEMS, now);
                                    } else if (comboCount > 1) {
                                        setState(STATE_MATCH_REPORT, now);
                                        showMessage(text.get(34 + Math.min(2, comboCount - 2)), now);
                                        if (!timeWarning) {
                                            animateAngle(angleFor(level), now);
                                        }
                                    } else {
                                        roundDone = true;
                                    }
                                }
                            }
                            if (state == STATE_MATCH_REPORT && now - stateStart > 1000L) {
                                roundDone = true;
                            }
                            if (roundDone) {
                                long gain = 0L;
                                // Each run earns a level factor (20, 70 or 110 cents) times 1, 6
                                // or 20 by its size, and a chain of n multiplies the sum by n * (n
                                // - 1): at level 2, one run of 4 and two of 3 in a chain of 2 give
                                // 560 * 2 = 1120 cents before the earnings bonus.
                                int factor = level == 1 ? 20 : level == 2 ? 70 : 110;
                                for (int i = 0; i < matchCounts.length; i++) {
                                    gain += matchCounts[i] * factor * (i == 0 ? 1 : i == 1 ? 6 : 20);
                                    matchCounts[i] = 0;
                                }
                                if (comboCount > 1) {
                                    gain *= comboCount * (comboCount - 1);
                                }
                                long combo = gain * (100 + gainBonus(topItem, bottomItem)) / 100L;
                                score = (int) Math.min(score + combo, 99999999L);
                                scoreText = formatMoney(score);
                                comboCount = 0;
                                targetText = text.get(41) + scoreText;
                                // The level ends as cleared once the target is reached, which is
                                // checked only after a chain has been scored.
                                if (gemsCleared < targetGems) {
                                    setState(STATE_MOVE_GEMS, now);
                                } else {
                                    setState(STATE_CLEARED, now);
                                    sound.release(2);
                                    playSound(3, 1);
                                }
                            }
                            boolean running;
                            checkEnd: {
                                if (state == STATE_CLEARED) {
                                    int elapsed = (int) (now - stateStart);
                                    // A cleared level ends after the bursts are done and fire or
                                    // back is pressed, or after 18 seconds at most; only then is
                                    // the score added to the money.
                                    explodeBoard(elapsed, now);
                                    if (!hasActiveBursts() && (isBackPressed() || this.isActionPressed(ACTION_FIRE, true))
                                        || elapsed > 18000) {
                                        totalMoney = Math.min(totalMoney + score, 99999999);
                                        running = false;
                                        break checkEnd;
                                    }
                                }
                                if (state < STATE_CLEARED) {
                                    int elapsed;
                                    // Ten seconds before the limit the background fades to grey
                                    // once; past the limit without the target the game is over.
                                    if ((elapsed = (int) (now - startTime)) > 1000 * (timeLimit - 10) && !timeWarning) {
                                        timeWarning = true;
                                        setAngle(angleFor(level), now);
                                    }
                                    if (elapsed > 1000 * timeLimit && gemsCleared < targetGems) {
                                        setState(STATE_GAMEOVER, now);
                                        sound.release(2);
                                        playSound(4, 1);
                                        setAngle(angleFor(level), now);
                                    }
                                }
                                int elapsed;
                                // After game over the level ends with fire or back once six
                                // seconds have passed, or after 18 seconds at most.
                                running = !(state == STATE_GAMEOVER
                                    && ((elapsed = (int) (now - stateStart)) > 6000
                                        && (isBackPressed() || this.isActionPressed(ACTION_FIRE, true))
                                        || elapsed > 18000));
                            }
                            if (!running || isActionPressed(7, true)) {
                                break;
                            }
                            try {
                                renderFrame();
                            } catch (NullPointerException e) {}
                        }
                    } catch (QuitSignal quit) {
                        // Quitting from the in-game menu lands here with the level's images and
                        // sounds freed before the common clean-up below.
                        releaseGameResources();
                        gameCanvas.attach(this);
                    }

                    message = "";
                    gameCanvas.outsideLevel = true;
                    releaseGameResources();
                    // Every level exit saves, reloads the title screen and goes back to the main
                    // menu with its music.
                    saveGame();
                    loadTitleScreen(false);
                    timeWarning = false;
                    setAngle((short) 213, gameCanvas.now());
                    menuIndex = 0;
                    progress = 0;
                    state = STATE_MENU;
                    playSound(1, -1);
                }
                break;
            }
        } else if (item.equals(text.get(6))) {
            runShop();
        } else {
            if (item.startsWith(text.get(8))) {
                // Each choice lowers the volume by one step, or by five when the player lacks
                // volume support, and below 0 wraps to 5, so the level runs 5, 4, 3, 2, 1, 0
                // (off), 5.
                soundLevel = soundLevel - (sound.enabled ? 1 : 5);
                if (soundLevel < 0) {
                    soundLevel = 5;
                }
                if (soundLevel == 0) {
                    soundEnabled = false;
                    sound.stop(1);
                } else {
                    soundEnabled = true;
                    if (soundLevel == 5) {
                        playSound(1, -1);
                    } else {
                        sound.setVolume(1, soundLevel * 100 / 5);
                    }
                }
                return false;
            }
            if (item.equals(text.get(4))) {
                // About and help first show the waiting message (string 16) for one second.
                waitMessage(text.get(16), 0);
                showScrollText("/about" + twoDigits(languageIndex) + ".txt", false, true);
            } else if (item.equals(text.get(5))) {
                waitMessage(text.get(16), 0);
                showHelp();
            } else if (item.equals(text.get(7))) {
                // Quit returns true so runMainMenu can ask for confirmation.
                return true;
            }
        }
        menuIndex = 0;
        idleStart = gameCanvas.now();
        return false;
    }

    private boolean runConfirm(String label) {
        // Offers yes and no (strings 30 and 31); fire or back returns true only when the first
        // entry is selected, and the OK key answers no at once except during the sound question.
        menuItems[0] = text.get(30);
        menuItems[1] = text.get(31);
        menuCount = 2;
        menuIndex = 0;
        question = label;
        mode = MODE_OPTION;

        long start = gameCanvas.now();
        animateAngle((short) 90, start);
        while (!isActionPressed(ACTION_FIRE, true)
            && !isBackPressed()) {
            long now = gameCanvas.now();
            updateTimer(start);
            renderFrame();
            if (moveMenuSelection()) {
                animateAngle(menuIndex == 0 ? (short) 90 : (short) 0, now);
            }
            if (isOkPressed() && !text.get(28).equals(label)) {
                animateAngle((short) 213, now);
                mode = MODE_NONE;
                return false;
            }
        }
        animateAngle((short) 213, gameCanvas.now());
        mode = MODE_NONE;
        if (menuIndex == 0) {
            return true;
        }
        return false;
    }

    private void updateTimer(long start) {
        // Rises from 0 to 100 over the first second after start and drives the slide-in of labels.
        progress = Math.min(100, (int) (gameCanvas.now() - start) / 10);
    }

    private void runMainMenu() {
        boolean done = false;
        buildMenu(false);
        idleStart = gameCanvas.now();
        menuIndex = 0;
        while (!done) {
            // Moving the selection colours the background: 90 on the second entry, 0 on the last,
            // 213 elsewhere; the loop ends only when a quit is confirmed.
            updateTimer(idleStart);
            renderFrame();
            if (moveMenuSelection()) {
                animateAngle(menuIndex == 1 ? (short) 90 : menuIndex == menuCount - 1 ? (short) 0 : (short) 213, gameCanvas.now());
            }
            if (!isActionPressed(ACTION_FIRE, true) && !isBackPressed()) {
                continue;
            }
            if (handleMenuChoice()) {
                done = runConfirm(text.get(29));
            }
            buildMenu(false);
        }
    }

    /***************************************************************/
    //LOAD/SAVE GAME FUNCTIONS
    /***************************************************************/

    private void loadSave() {
        // Starts from defaults (sound 5, top 0x00, bottom 0x01, the two starter items owned); a
        // new record store gets these as its first record, which takes id 1, and a stored record
        // replaces them.
        saveData = new byte[64];
        for (int i = 0; i < saveData.length; i += 1) {
            saveData[i] = 0;
        }

        saveData[0] = 5;
        saveData[4] = 0;
        saveData[5] = 0x01;

        markOwned(0, 0);
        markOwned(0, 1);

        if (gameCanvas.openRecordStore(recordStoreName)) {
            int count = gameCanvas.recordCount();
            recordId = 1;
            if (count == 0) {
                gameCanvas.saveRecord(saveData);
            } else {
                try {
                    // A stored record that cannot be read leaves the defaults in place.
                    byte[] stored = gameCanvas.loadRecord();
                    if (stored != null) {
                        saveData = stored;
                    }
                } catch (Exception ignore) {}
            }
        }

        closeRecordStore();

        // The stored sound level is used unless it is 0 while sound is already enabled, in which
        // case it becomes 5.
        if ((soundLevel = saveData[0]) == 0 && soundEnabled) {
            soundLevel = 5;
        }
        topItem = saveData[4];
        bottomItem = saveData[5];

        int money = 0;
        int factor = 1;
        // Money is eight decimal digits, most significant first, starting at a factor of 10000000:
        // bytes 0, 0, 0, 1, 2, 3, 4, 5 give 12345 cents.
        for (int i = 0; i < 7; i++) {
            factor *= 10;
        }
        for (int i = 0; i < 8; i++) {
            money += saveData[i + 8] * factor;
            factor /= 10;
        }
        totalMoney = money;
    }

    private void saveGame() {
        saveData[0] = (byte) soundLevel;
        saveData[4] = topItem;
        saveData[5] = bottomItem;

        // Encodes money the same way as loadSave reads it, writes the whole record back under
        // recordId, and ignores store errors.
        int money = Math.min(totalMoney, 99999999);
        int factor = 1;
        for (int i = 0; i < 7; i++) {
            factor *= 10;
        }
        for (int i = 0; i < 8; i++) {
            saveData[i + 8] = (byte) ((money % (factor * 10)) / factor);
            factor /= 10;
        }

        if (gameCanvas.openRecordStore(recordStoreName)) {
            try {
                gameCanvas.recordStore.setRecord(recordId, saveData, 0, saveData.length);
            } catch (RecordStoreNotOpenException rs1) {
            } catch (InvalidRecordIDException ir) {
            } catch (RecordStoreException rs2) {}
            closeRecordStore();
        }
    }

    private void closeRecordStore() {
        try {
            // Any failure to close, including a store that was never opened, is ignored.
            gameCanvas.recordStore.closeRecordStore();
        } catch (Exception ignore) {}
    }

    private void showSplash(String fileName, int duration) {
        try {
            // A missing image skips the splash; otherwise paint shows it until the duration
            // passes, then it is released.
            splash = Image.createImage(fileName);
        } catch (IOException e) {
            return;
        }
        if (splash == null) {
            return;
        }
        long start = gameCanvas.now();
        do {
            renderFrame();
        } while (gameCanvas.now() - start < duration);
        splash = null;
        System.gc();
    }

    private static String twoDigits(int n) {
        // Pads to two digits, so 7 gives "07" and 12 gives "12".
        return (n < 10 ? "0" : Integer.toString(n / 10)) + (n % 10);
    }

    private String readLangFile(String fileName) {
        // Reads 60 bytes and keeps the text before the first newline minus one more byte,
        // upper-cased; a missing resource, one shorter than 60 bytes, or no newline in those bytes
        // gives "NULL".
        byte[] bytes = new byte[60];
        DataInputStream is = new DataInputStream(gameClass.getResourceAsStream(fileName));
        try {
            is.readFully(bytes);
            is.close();
        } catch (Exception e) {
            try {
                is.close();
            } catch (Exception ignore) {}
            return "NULL";
        }
        int len = 0;
        for (;;) {
            if (len >= bytes.length) {
                return "NULL";
            }
            if (bytes[len] == '\n') {
                return new String(bytes, 0, len - 1).toUpperCase();
            }
            len = len + 1;
        }
    }

    private void showIntro() {
        int prevProgress;
        long now;
        long t = gameCanvas.now();
        introPhase = 0;
        introRunning = true;
        // The intro images are measured once here for drawIntro and freed when the intro ends.
        loadPic(LOAD_INTRO_BOTTOM, "intro_bottom");
        introBottomWidth = (short) gameCanvas.images[LOAD_INTRO_BOTTOM].getWidth();
        introBottomHeight = (short) gameCanvas.images[LOAD_INTRO_BOTTOM].getHeight();
        loadPic(LOAD_INTRO_GIRL, "intro_girl");
        introGirlWidth = (short) gameCanvas.images[LOAD_INTRO_GIRL].getWidth();
        introGirlHeight = (short) gameCanvas.images[LOAD_INTRO_GIRL].getHeight();
        animateAngle((short) 0, gameCanvas.now());
        prevProgress = 0;
        for (;;) {
            now = gameCanvas.now();
            // The entry takes four seconds (progress 0 to 400), with colour changes at 200 and
            // 300; the screen then waits for fire or back and slides out over one more second up
            // to 500.
            progress = Math.min(400, (int) (now - t) / 10);
            if (prevProgress < 200 && progress >= 200) {
                animateAngle((short) 90, now);
            }
            if (prevProgress < 300 && progress >= 300) {
                animateAngle((short) 213, now);
            }
            prevProgress = progress;
            renderFrame();
            if (progress >= 400) {
                break;
            }
        }
        animateAngle((short) 213, gameCanvas.now());
        while (!isActionPressed(ACTION_FIRE, true)
            && !isBackPressed()) {
            renderFrame();
        }
        now = gameCanvas.now();
        do {
            progress = 400 + Math.min(100, (int) (gameCanvas.now() - now) / 10);
            renderFrame();
        } while (progress < 500);
        gameCanvas.freeImage(LOAD_INTRO_BOTTOM);
        gameCanvas.freeImage(LOAD_INTRO_GIRL);
        progress = 0;

        introPhase = 0;
        introRunning = false;
        animateAngle((short) 213, gameCanvas.now());
    }

    /***************************************************************/
    //UTILITY FUNCTIONS
    /***************************************************************/

    private static int startMoneyBonus(byte top, byte bottom) {
        // Each point of a worn category 1 item adds 1000 cents of start money.
        return countBonus(top, bottom, 1) * 1000;
    }

    private static int timePercentBonus(byte top, byte bottom) {
        // Each point of a worn category 2 item adds 3 percent to the time limit.
        return countBonus(top, bottom, 2) * 3;
    }

    private static int gainBonus(byte top, byte bottom) {
        // Each point of a worn category 3 item adds 5 percent to every scored gain.
        return countBonus(top, bottom, 3) * 5;
    }

    /**
     * Sums the bonus of each worn item in the given category; the row picks from
     * bonusMultipliers, so rows 0 to 5 give 1, 2, 3, 5, 7, 10.
     */
    private static int countBonus(byte top, byte bottom, int category) {
        int total = 0;
        // A one-piece item worn in both slots is counted twice.
        if (top >> 4 == category) {
            total = bonusMultipliers[top & 0x0F];
        }
        if (bottom >> 4 == category) {
            total += bonusMultipliers[bottom & 0x0F];
        }
        return total;
    }

    private void loadCatalog() {
        // Prices come first: each tab-separated line gives a two-digit code (category * 10 + row)
        // and a price in cents, so code 23 goes to index 2 * 6 + 3 = 15; a 'T' anywhere in the
        // line makes it a top, otherwise a 'B' a bottom, otherwise both.
        for (int i = 0; i < prices.length; i = i + 1) {
            prices[i] = -1;
        }
        gameCanvas.openResource("/cat_prices.txt");
        String line;
        for (;;) {
            line = gameCanvas.readLine();
            if (gameCanvas.endOfFile || line.length() <= 1) {
                break;
            }
            int index = Byte.parseByte(GameCanvas.getField(line, 1, '\t'));
            index = index / 10 * 6 + index % 10;
            prices[index] = Integer.parseInt(GameCanvas.getField(line, 2, '\t'));
            priceType[index] = (byte) (line.indexOf('T') >= 0 ? 1
                : line.indexOf('B') >= 0 ? 2 : 3);
        }
        gameCanvas.closeResource();
        gameCanvas.openResource("/cat" + twoDigits(languageIndex) + ".txt");
        int itemIndex = -1;
        for (;;) {
            line = gameCanvas.readLine();
            if (gameCanvas.endOfFile || line.length() <= 1) {
                break;
            }
            // Names are matched to priced slots in index order, one line each, skipping slots
            // without a price.
            do {
                itemIndex = itemIndex + 1;
            } while (prices[itemIndex] == -1);
            // Items of type 3 show doubled bonuses, since wearing them in both slots makes
            // countBonus count them twice.
            int m = priceType[itemIndex] == 3 ? 2 : 1;
            byte code = (byte) (itemIndex / 6 << 4 | itemIndex % 6);
            String priceText = "";
            switch (itemIndex / 6) {
            case 0:
                priceText = "+" + countBonus(code, (byte) 112, 0) * m + " " + text.get(47);
                break;
            case 1:
                // For example item 0x13 gives 5 * 1000 cents, shown as "+50.00$".
                priceText = "+" + (startMoneyBonus(code, (byte) 112) * m / 100) + ".00$ " + text.get(48);
                break;
            case 2:
                priceText = "+" + timePercentBonus(code, (byte) 112) * m + "% " + text.get(47);
                break;
            case 3:
                priceText = "+" + gainBonus(code, (byte) 112) * m + "% " + text.get(49);
                break;
            case 4:
                priceText = text.get(50) + " " + text.get(51 + (code & 0x0F));
                break;
            }
            // The leading spaces leave a gap between repeats when drawMarquee scrolls the line.
            catalogLines[itemIndex] = "            "
                + line
                + " ("
                + priceText
                + ")";
        }

        gameCanvas.closeResource();
    }
}
