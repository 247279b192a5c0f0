/*
 * Runs the game's front end on one canvas: a static state field decides what paint draws, how
 * keyPressed reacts and which step run performs. run is queued through Display.callSerially, so
 * boot, splash timing, game loading and score upload each happen one step per call, and states
 * that need more steps queue run again. Settings live in record store "A" and a four-slot high
 * score table in store "B". The load methods rebuild defaults when reading fails, and the save
 * methods overwrite the existing records in place. Scores can be sent over HTTP as an XOR-chained,
 * hex-encoded query parameter.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Main game screen surface - controls menu navigation, high score table,
 * settings screen, and game engine init.
 */
class MainCanvas extends Canvas implements Runnable, RecordComparator {
    // State machine constants
    static final int STATE_BOOT = 0;
    /**
     * States 1 to 3 are short-lived: paint shows a status line while run does the work, then run
     * sets state back to STATE_MAIN_MENU.
     */
    static final int STATE_LOAD_NEW_GAME = 1;
    static final int STATE_LOAD_SAVED_GAME = 2;
    static final int STATE_SAVE_GAME = 3;
    /**
     * STATE_SPLASH_TIMER and STATE_FADE_OUT together hold the menu backdrop for 2500 ms after
     * boot.
     */
    static final int STATE_SPLASH_TIMER = 4;
    static final int STATE_FADE_OUT = 5;
    static final int STATE_MAIN_MENU = 6;
    static final int STATE_CREDITS = 7;
    static final int STATE_OPTIONS = 8;
    static final int STATE_HELP = 9;
    /**
     * Entered from the help screen with key 21. run uploads every table entry, then moves back to
     * STATE_HELP.
     */
    static final int STATE_SUBMIT_SCORE = 10;
    /**
     * Only key 22 leaves this state, and it goes back to the main menu.
     */
    static final int STATE_CONFIRM_CANCEL = 11;

    // High score constants
    static final int SCORE_SLOTS = 4;
    /**
     * Index into menuItems of the highlighted entry, not the entry's value. The selection methods
     * only leave it on entries whose value is not negative.
     */
    static int menuIndex;
    /**
     * helpCount and canContinue make up the settings record in store "A": an int followed by a
     * boolean.
     */
    static int helpCount;
    static boolean canContinue;
    /**
     * Static, so run, paint and keyPressed all read and change the same value.
     */
    static int state = STATE_BOOT;
    
    /**
     * The options cursor wraps within 0 to OPTION_COUNT - 1.
     */
    private static int OPTION_COUNT = 4;
    static int optionIndex;
    /**
     * Time in ms when the post-boot hold began. run compares it against 2500 ms in STATE_FADE_OUT.
     */
    static long stateStartTime;
    /**
     * RMS record ids of the four score records, slot by slot. saveScores writes through these, so
     * loadScores or createScoreRecords must fill them first.
     */
    static int[] recordIds = new int[SCORE_SLOTS];
    static String[] playerNames = new String[SCORE_SLOTS];
    static int[] scores = new int[SCORE_SLOTS];
    /**
     * A single handle reused by every load and save method. Each one opens a store into it and
     * closes it again before returning.
     */
    static RecordStore recordStore;
    // Menu entries; a negative value hides the entry
    static int[] menuItems = { 0, -1, 2, 3, 4, 5 };
    // Image ids loaded while a game is running
    
    static final int[] MENU_ENTRY_IDS = {
        19, 20, 14, 15, 16, 12};

    // Image ids loaded for the menu screens
    static final int[] SPRITE_IDS = {
        7, 8, 6, 33, 22, 23, 24,
        25, 26, 27, 28, 10, 11, 2, 3
    };
    /**
     * Base y for menu rows. drawMenu places visible row n at MENU_TOP_Y + 22n - 3, so the first
     * row sits at 52.
     */
    static final int MENU_TOP_Y = 55;
    /**
     * Loaded in showNotify during boot and set to null in STATE_SPLASH_TIMER so its memory can be
     * reclaimed.
     */
    static Image splashImage;
    static final int STATE_RESET_SCORES = 8;

    /**
     * Defaults used when the settings store cannot be read: a help count of 1 and continue turned
     * off.
     */
    private static final void resetSettings() {
        helpCount = 1;
        canContinue = false;
    }

    /**
     * Fills all four slots with the same placeholder name and a score of 10, so any score above 10
     * qualifies for the table.
     */
    private static final void resetScoreTable() {
        for (int i = 0; i < SCORE_SLOTS; i++) {
            playerNames[i] = "gamehost";
            scores[i] = 10;
        }
    }

    /**
     * Opens or creates store "A" and adds one settings record only when the store is empty, so an
     * existing record is not duplicated. On an empty store that record receives id 1, which
     * saveSettings writes to. Exceptions are swallowed.
     */
    private static final void createSettingsRecord() {
        try {
            recordStore = RecordStore.openRecordStore("A", true);
            if (recordStore.getNumRecords() == 0) {
                ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(
                        arrayOutputStream);
                dataOutputStream.writeInt(helpCount);
                dataOutputStream.writeBoolean(canContinue);
                recordStore.addRecord(arrayOutputStream.toByteArray(), 0,
                        arrayOutputStream.toByteArray().length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Serializes slot 0 once, as an int score then a UTF name, and adds that same record four
     * times, keeping each returned id in recordIds. After resetScoreTable every slot holds the
     * same entry, so the four copies match the table. Nothing is written when the store already
     * has records.
     */
    private static final void createScoreRecords() {
        try {
            recordStore = RecordStore.openRecordStore("B", true);
            if (recordStore.getNumRecords() == 0) {
                ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(
                        arrayOutputStream);
                dataOutputStream.writeInt(scores[0]);
                dataOutputStream.writeUTF(playerNames[0]);
                for (int slot = 0; slot < SCORE_SLOTS; slot++) {
                    recordIds[slot] = recordStore.addRecord(
                            arrayOutputStream.toByteArray(), 0,
                            arrayOutputStream.toByteArray().length);
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Any failure, including a missing store, resets the help count and the continue flag. They
     * are then written as a fresh record if the store holds none.
     */
    static final void loadSettings() {
        boolean ok = true;
        try {
            // Opening with create set to false throws when the store does not exist, which leads
            // to the reset path.
            recordStore = RecordStore.openRecordStore("A", false);
            RecordEnumeration re = recordStore.enumerateRecords(null,
                    null, false);
            // Reads whichever record the enumeration yields first. An empty store throws here and
            // also triggers the reset.
            byte[] data = recordStore.getRecord(re.nextRecordId());
            DataInputStream input = new DataInputStream(
                    new ByteArrayInputStream(data));
            helpCount = input.readInt();
            canContinue = input.readBoolean();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            ok = false;
        }
        if (!ok) {
            resetSettings();
            createSettingsRecord();
        }
    }

    /**
     * Enumerates store "B" with this canvas as the comparator, so records come out highest score
     * first and fill slots from 0 upward, together with their ids. Any read error resets the table
     * to its defaults, and createScoreRecords then adds four records if the store is empty.
     */
    final void loadScores() {
        boolean ok = true;
        try {
            recordStore = RecordStore.openRecordStore("B", false);
            RecordEnumeration enumerator = recordStore.enumerateRecords(null,
                    this, false);
            int slot = 0;
            while (enumerator.hasNextElement()) {
                recordIds[slot] = enumerator.nextRecordId();
                byte[] data = recordStore.getRecord(recordIds[slot]);
                DataInputStream input = new DataInputStream(
                        new ByteArrayInputStream(data));
                scores[slot] = input.readInt();
                playerNames[slot] = input.readUTF();
                slot++;
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            ok = false;
        }
        if (!ok) {
            resetScoreTable();
            createScoreRecords();
        }
    }

    /**
     * Overwrites record id 1, the record createSettingsRecord adds to an empty store. If the store
     * or the record is missing, the exception is swallowed and nothing is saved.
     */
    static final void saveSettings() {
        try {
            recordStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(
                    arrayOutputStream);
            dataOutputStream.writeInt(helpCount);
            dataOutputStream.writeBoolean(canContinue);
            recordStore.setRecord(1, arrayOutputStream.toByteArray(), 0,
                    arrayOutputStream.toByteArray().length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Rewrites each slot's record in place through recordIds, as an int score followed by a UTF
     * name, the layout loadScores reads. The next loadScores sorts by score again, so the order of
     * records in the store does not matter.
     */
    static final void saveScores() {
        try {
            recordStore = RecordStore.openRecordStore("B", false);
            for (int slot = 0; slot < SCORE_SLOTS; slot++) {
                ByteArrayOutputStream scoreOutputStream = new ByteArrayOutputStream();
                DataOutputStream scoreOutput = new DataOutputStream(
                        scoreOutputStream);
                scoreOutput.writeInt(scores[slot]);
                scoreOutput.writeUTF(playerNames[slot]);
                recordStore.setRecord(recordIds[slot], scoreOutputStream
                        .toByteArray(), 0, scoreOutputStream.toByteArray().length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Relies on the table being sorted high to low, so slot 3 holds the lowest score. A tie with
     * it does not qualify: with the default scores of 10, a score of 11 qualifies and 10 does not.
     */
    static final boolean qualifiesForScore(int score) {
        return score > scores[SCORE_SLOTS - 1];
    }

    /**
     * Orders score records by their leading int, higher first. A record that fails to parse counts
     * as a score of 0. Example: left 40 and right 25 return PRECEDES, so 40 is enumerated before
     * 25.
     */
    public int compare(byte[] left, byte[] right) {
        int leftScore = 0;
        int rightScore = 0;
        try {
            DataInputStream input = new DataInputStream(
                    new ByteArrayInputStream(left));
            leftScore = input.readInt();
            input.close();
            input = new DataInputStream(new ByteArrayInputStream(right));
            rightScore = input.readInt();
            input.close();
        } catch (Exception e) {
        }
        if (leftScore == rightScore)
            return RecordComparator.EQUIVALENT;
        if (leftScore < rightScore)
            return RecordComparator.FOLLOWS;
        return RecordComparator.PRECEDES;
    }

    /**
     * Walks from slot 2 down to slot 0, shifting each entry one slot lower until it meets a
     * strictly greater score, then stores the new entry just below that score. The old slot 3 is
     * always overwritten. Example: with [50,40,30,20] and 35, slot 2 shifts to give [50,40,30,30];
     * slot 1 holds 40, which is greater than 35, so slot 2 becomes 35, giving [50,40,35,30]. A new
     * entry that equals an existing score is placed above it.
     */
    static final void insertScore(String player, int score) {
        for (int slot = SCORE_SLOTS - 2; slot >= 0; slot--) {
            if (score < scores[slot]) {
                playerNames[slot + 1] = player;
                scores[slot + 1] = score;
                break;
            } else if (slot == 0) {
                playerNames[slot + 1] = playerNames[slot];
                scores[slot + 1] = scores[slot];
                playerNames[0] = player;
                scores[0] = score;
            } else {
                playerNames[slot + 1] = playerNames[slot];
                scores[slot + 1] = scores[slot];
            }
        }
    }

    /**
     * XORs each char with the input char before it, and the first char with the array length, so
     * each output char depends on its neighbour. previous keeps the raw input char, not the XOR
     * result. Example: a two-char input 0x61, 0x62 gives 0x61 ^ 0x02 = 0x63, then 0x62 ^ 0x61 =
     * 0x03.
     */
    static final String decodeChars(char[] input) {
        String result = "";
        char previous = (char) input.length;
        for (int index = 0; index < input.length; index++) {
            char current = input[index];
            result = result + (char) (input[index] ^ previous);
            previous = current;
        }
        return result;
    }

    /**
     * Writes "0x" and then two uppercase hex digits per char, taken from bits 4 to 7 and bits 0 to
     * 3. Higher bits are not encoded, so every char adds exactly two digits. Example: chars 0x63
     * and 0x03 give "0x6303".
     */
    static final String toHexString(char[] input) {
        String result = "0x";
        for (int index = 0; index < input.length; index++) {
            byte high = (byte) ((input[index] >> 4) & 0xf);
            if (high < 10)
                result += (char) (48 + high);
            else
                result += (char) (65 + (high - 10));
            byte low = (byte) (input[index] & 0xf);
            if (low < 10)
                result += (char) (48 + low);
            else
                result += (char) (65 + (low - 10));
        }
        return result;
    }

    /**
     * Joins a fixed tag, the player, the score, a device name and a language code with semicolons.
     * The string is encoded by decodeChars and then toHexString, and the result is appended to the
     * base URL as one GET parameter. The stream and the connection are closed in finally, but
     * IOException still reaches the caller.
     */
    static final String submitScore(String player, int score) throws IOException {
        char[] urlChars = { 'h', 't', 't', 'p', ':', '/', '/', 'w', 'w', 'w',
                '.', 'g', 'a', 'm', 'e', 'h', 'o', 's', 't', '.', 'e', 'x',
                'a', 'm', 'p', 'l', 'e',
                '/', 's', 'c', 'o', 'r', 'e', '.', 'p', 'h', 'p', '?', 'a', '=' };
        String baseUrl = new String(urlChars);
        String device = "motorola";
        String language = "EN";
        String payload = "Flyber;" + player + ";" + score + ";" + device + ";" + language;
        char[] rawChars = payload.toCharArray();
        String encoded = toHexString(decodeChars(rawChars).toCharArray());
        String url = baseUrl + encoded;
        HttpConnection httpc = null;
        InputStream input = null;
        StringBuffer buffer = new StringBuffer();
        String result = "";
        try {
            httpc = (HttpConnection) Connector.open(url);
            httpc.setRequestMethod(HttpConnection.GET);
            input = httpc.openInputStream();
            // getLength returns -1 when the server sends no length. That case, and a length of 0,
            // read the body one byte at a time until end of stream.
            int size = (int) httpc.getLength();
            if (size > 0) {
                byte[] response = new byte[size];
                input.read(response);
                result = new String(response);
            } else {
                int chr;
                while ((chr = input.read()) != -1) {
                    buffer.append((char) chr);
                }
                result = buffer.toString();
            }
        } finally {
            if (input != null)
                input.close();
            if (httpc != null)
                httpc.close();
        }
        if (result == null) {
            result = "";
        }
        return result;
    }

    /**
     * The boot work itself begins when showNotify queues run once the canvas is shown.
     */
    MainCanvas() {
        state = STATE_BOOT;
        setFullScreenMode(true);
    }

    /**
     * Steps back with wraparound and recurses past entries whose value is negative. Example: from
     * index 2 with menuItems[1] = -1, the first step lands on 1, which is hidden, so it recurses
     * to 0.
     */
    void moveSelectionUp() {
        if (menuIndex > 0) {
            menuIndex--;
        } else {
            menuIndex = menuItems.length - 1;
        }
        if (menuItems[menuIndex] < 0)
            moveSelectionUp();
        state = STATE_MAIN_MENU;
        repaint();
    }

    /**
     * Steps forward the same way, wrapping from the last index to 0 and recursing past hidden
     * entries.
     */
    void moveSelectionDown() {
        if (menuIndex < menuItems.length - 1) {
            menuIndex++;
        } else {
            menuIndex = 0;
        }
        if (menuItems[menuIndex] < 0)
            moveSelectionDown();
        state = STATE_MAIN_MENU;
        repaint();
    }

    /**
     * Handles entry values 2 to 5, because keyPressed deals with 0 and 1 before calling this.
     * cursorDown skips indexes 0 to 2, so the options screen always opens with the cursor on index
     * 3. Quitting returns without a repaint.
     */
    void activateSelection() {
        if (menuItems[menuIndex] == 3) {
            if (optionIndex == 0)
                cursorDown();
            if (optionIndex == 1)
                cursorDown();
            if (optionIndex == 2)
                cursorDown();
            state = STATE_OPTIONS;
        } else if (menuItems[menuIndex] == 2) {
            System.out.println("asd");
            state = STATE_HELP;
        } else if (menuItems[menuIndex] == 4) {
            state = STATE_CREDITS;
        } else if (menuItems[menuIndex] == 5) {
            FlyberMidlet.quitApp();
            return;
        }
        repaint();
    }

    void returnToMenu() {
        state = STATE_MAIN_MENU;
        repaint();
    }

    /**
     * Performs one step of the current state per call. Every call shown here is queued with
     * callSerially, so run executes on the UI event thread. States with no case here, such as
     * STATE_MAIN_MENU, make a queued call do nothing.
     */
    public void run() {
        long currentTime = System.currentTimeMillis();
        switch (state) {
        case STATE_BOOT:
            try {
                // Holds the boot screen for 1.5 s. Because this runs on the event thread, key
                // handling and painting wait as well.
                Thread.sleep(1500);
            } catch (Exception e) {
            }
            FlyberMidlet.mainScreen = this;
            // Creates the shared asset loader with SPRITE_IDS. Later states swap between
            // SPRITE_IDS and MENU_ENTRY_IDS through it.
            FlyberMidlet.assetLoader = new AssetLoader("g", SPRITE_IDS, true);
            System.gc();
            state = STATE_SPLASH_TIMER;
            repaint();
            Display.getDisplay(FlyberMidlet.instance).callSerially(this);
            break;

        case STATE_LOAD_NEW_GAME:
            System.out.println("2asd");
            // Releases any earlier game first, so two game instances are never held at once.
            if (FlyberMidlet.game != null) {
                FlyberMidlet.game.release();
                FlyberMidlet.game = null;
            }
            FlyberMidlet.assetLoader.loadImages(MENU_ENTRY_IDS);
            FlyberMidlet.assetLoader.unloadImages(SPRITE_IDS);
            FlyberMidlet.game = new BalloonGame();
            // state is reset before the game takes the display, so the menu is what appears when
            // this canvas is shown again.
            state = STATE_MAIN_MENU;
            Display.getDisplay(FlyberMidlet.instance).setCurrent(FlyberMidlet.game);
            break;

        case STATE_LOAD_SAVED_GAME:
            System.out.println("1asd");
            if (FlyberMidlet.game != null) {
                FlyberMidlet.game.release();
                FlyberMidlet.game = null;
            }
            FlyberMidlet.assetLoader.loadImages(MENU_ENTRY_IDS);
            FlyberMidlet.assetLoader.unloadImages(SPRITE_IDS);
            FlyberMidlet.game = new BalloonGame();
            // Same steps as a new game, after which loadGame restores saved progress.
            BalloonGame.loadGame();
            state = STATE_MAIN_MENU;
            Display.getDisplay(FlyberMidlet.instance).setCurrent(FlyberMidlet.game);
            break;

        // Reached through showNotify when the canvas returns in this state. It swaps the images
        // back to the menu set and saves the game record.
        case STATE_SAVE_GAME:
            FlyberMidlet.assetLoader.loadImages(SPRITE_IDS);
            FlyberMidlet.assetLoader.unloadImages(MENU_ENTRY_IDS);
            BalloonGame.saveRecord(false);
            state = STATE_MAIN_MENU;
            repaint();
            // serviceRepaints makes the menu draw at once instead of on a later paint cycle.
            serviceRepaints();
            break;

        case STATE_SPLASH_TIMER:
            splashImage = null;
            System.gc();
            // Start of the 2500 ms hold that STATE_FADE_OUT checks.
            stateStartTime = currentTime;
            state = STATE_FADE_OUT;
            Display.getDisplay(FlyberMidlet.instance).callSerially(this);
            repaint();
            break;

        case STATE_FADE_OUT:
            // Polls by queuing itself until 2500 ms have passed. If a key has already moved the
            // state to the menu, the next queued run has no matching case and ends.
            if (currentTime - stateStartTime < 2500) {
                Display.getDisplay(FlyberMidlet.instance).callSerially(this);
            } else {
                state = STATE_MAIN_MENU;
                repaint();
            }
            break;

        case STATE_SUBMIT_SCORE:
        	try{
	        	// Sends the four table entries in order. The first exception skips the remaining
	        	// sends and shows the error alert, and each response text is ignored.
	        	for(int i = 0; i<SCORE_SLOTS; i++){
	        		submitScore(playerNames[i],scores[i]);
	        	}
	        	
                Alert alert = new Alert("Flyber", "Score sent successfully...", null, AlertType.INFO);
                alert.setTimeout(3000);
                // Passing this canvas as the next displayable brings the display back here once
                // the 3-second alert ends.
                Display.getDisplay(FlyberMidlet.instance).setCurrent(alert, this);
        	}catch(Exception e){
                Alert alert = new Alert("Flyber", "Score send failed!", null, AlertType.ERROR);
                alert.setTimeout(3000);
                Display.getDisplay(FlyberMidlet.instance).setCurrent(alert, this);
        	}
            // In either case the canvas goes back to the help screen.
            state = STATE_HELP;
            repaint();
            break;
         }
    }

    protected void hideNotify() {
    }

    /**
     * Runs each time the canvas becomes visible. A running game or the continue flag reveals menu
     * entry 1 and selects it, since Math.abs turns the hidden -1 into 1. Level 16 then hides it
     * again and selects entry 0, which overrides the first block.
     */
    protected void showNotify() {
        if (FlyberMidlet.game != null || canContinue) {
            menuIndex = 1;
            menuItems[1] = Math.abs(menuItems[1]);
        }
        if (BalloonGame.level == 16) {
            menuIndex = 0;
            menuItems[1] = -Math.abs(menuItems[1]);
        }
        switch (state) {
        case STATE_BOOT:
            try {
                splashImage = Image.createImage("/x.png");
            } catch (Exception e) {
            }
            // Queues the boot step of run after the splash image load is attempted.
            Display.getDisplay(FlyberMidlet.instance).callSerially(this);
            break;

        case STATE_SAVE_GAME:
            // Coming back to this canvas in STATE_SAVE_GAME queues run to swap the images and
            // save.
            Display.getDisplay(FlyberMidlet.instance).callSerially(this);
            break;
        }
    }

    /**
     * Chooses the screen from state. Several states reuse drawMenu with different flags and then
     * add a status line at (7, 183).
     */
    public void paint(Graphics g) {
        if (state == STATE_BOOT) {
            g.setColor(135, 140, 170);
            // The boot background and the logo position assume a 176 by 204 screen.
            g.fillRect(0, 0, 176, 204);
            int logoX = (176 - FlyberMidlet.logoImage.getWidth()) / 2;
            int logoY = (204 - FlyberMidlet.logoImage.getHeight()) / 2;
            g.drawImage(FlyberMidlet.logoImage, logoX, logoY, Graphics.LEFT
                    | Graphics.TOP);
            // The bar starts one pixel right of the logo's left edge plus the width difference
            // between logo and splash image, and 8 pixels below the logo.
            int barX = logoX + (FlyberMidlet.logoImage.getWidth() - splashImage
                    .getWidth());
            int logoBottom = logoY + FlyberMidlet.logoImage.getHeight();
            g.drawImage(splashImage, getWidth() / 2, getHeight() / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
            // The progress bar is loadedSteps * 23 / loadSteps + 1 pixels wide, with loadSteps
            // floored at 1 so the division never divides by zero. With 2 of 4 steps done it is 12
            // pixels.
            int barWidth = 23;
            g.setColor(0, 0, 0);
            // Loading progress bar
            g.fillRect(barX + 1, logoBottom + 8, (((FlyberMidlet.loadedSteps * barWidth)
                    / Math.max(FlyberMidlet.loadSteps, 1)) + 1), 3);
        }
        // During the post-boot hold only the backdrop art is drawn, with neither the logo nor the
        // menu entries.
        if (state == STATE_FADE_OUT)
            drawMenu(g, false, false);
        if (state == STATE_MAIN_MENU)
            drawMenu(g, true, true);
        if (state == STATE_LOAD_NEW_GAME) {
            drawMenu(g, false, true);
            FlyberMidlet.drawText("开始游戏...", 7, 183, g);
        }
        if (state == STATE_LOAD_SAVED_GAME) {
            drawMenu(g, false, true);
            FlyberMidlet.drawText("载入...", 7, 183, g);
        }
        if (state == STATE_SAVE_GAME) {
            drawMenu(g, false, true);
            FlyberMidlet.drawText("保存...", 7, 183, g);
        }
        if (state == STATE_CREDITS)
            drawCredits(g);
        if (state == STATE_OPTIONS)
            drawOptions(g);
        // The help screen and the score submission share the help layout.
        if (state == STATE_HELP || state == STATE_SUBMIT_SCORE)
            drawHelp(g,state == STATE_SUBMIT_SCORE);
        // Shows the current game score with yes and no soft labels, though keyPressed only handles
        // key 22 in this state.
        if (state == STATE_CONFIRM_CANCEL) {
            drawMenu(g, false, true);
            FlyberMidlet.drawText("你是要", 5, 50, g);
            FlyberMidlet.drawText("取消游戏", 5, 60, g);
            FlyberMidlet.drawText("你创见新的", 5, 80, g);
            FlyberMidlet.drawText("排行榜 " + BalloonGame.score, 5, 90, g);
            FlyberMidlet.drawText("在游戏结束后...", 5, 100, g);
            BalloonGame.drawButtons(g, "是", "否");
        }
    }

    void drawCredits(Graphics g) {
        g.drawImage(FlyberMidlet.assetLoader.getImage(0), 0, 0, Graphics.LEFT | Graphics.TOP);
        Image creditsImage = FlyberMidlet.assetLoader.getImage(12);
        if(null!=creditsImage){
	        g.drawImage(creditsImage, 110, 65, Graphics.LEFT | Graphics.TOP);
        }
        g.drawString("Acme Games 出品",getWidth() / 2, 20,Graphics.BASELINE|Graphics.HCENTER);
        
        Font font = Font.getFont(
	        Font.FACE_SYSTEM,
	        Font.STYLE_PLAIN,
	        Font.SIZE_SMALL );
        g.setFont( font );
        g.drawString("示例公司代理发行",getWidth() / 2, 40,Graphics.BASELINE|Graphics.HCENTER);
        g.drawString("客服",getWidth() / 2, 60,Graphics.BASELINE|Graphics.HCENTER);
        g.drawString("010-55501234 ",getWidth() / 2, 80,Graphics.BASELINE|Graphics.HCENTER);
        g.drawString("13800000000",getWidth() / 2, 100,Graphics.BASELINE|Graphics.HCENTER);
        g.drawString("support@publisher.example",getWidth() / 2, 120,Graphics.BASELINE|Graphics.HCENTER);
        g.drawString("wap.publisher.example",getWidth() / 2, 140,Graphics.BASELINE|Graphics.HCENTER);
        BalloonGame.drawButtons(g, null, "返回");
    }

    /**
     * Moves up with wraparound inside 0 to 3 and recurses past indexes 0, 1 and 2, so it always
     * ends on 3. Example: from 3 it steps to 2, then 1, then 0, then wraps to 3 and stops.
     */
    void cursorUp() {
        if (optionIndex > 0) {
            optionIndex--;
        } else {
            optionIndex = OPTION_COUNT - 1;
        }
        if (optionIndex == 0)
            cursorUp();
        if (optionIndex == 1)
            cursorUp();
        if (optionIndex == 2)
            cursorUp();
    }

    /**
     * Moves forward the same way and also always ends on 3: from 3 it wraps to 0, then skips 1 and
     * 2.
     */
    void cursorDown() {
        if (optionIndex < OPTION_COUNT - 1) {
            optionIndex++;
        } else {
            optionIndex = 0;
        }
        if (optionIndex == 0)
            cursorDown();
        if (optionIndex == 1)
            cursorDown();
        if (optionIndex == 2)
            cursorDown();
    }

    /**
     * The cursor row is 60 + 13 * optionIndex, which is 99 for index 3, the row of the only label.
     * The left soft label changes when index 3 is selected.
     */
    void drawOptions(Graphics g) {
        g.drawImage(FlyberMidlet.assetLoader.getImage(0), 0, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(FlyberMidlet.logoImage, 20, 10, Graphics.LEFT | Graphics.TOP);
        g.drawImage(FlyberMidlet.assetLoader.getImage(13),
            176 - FlyberMidlet.assetLoader.getImage(13).getWidth() - 2,3,Graphics.LEFT | Graphics.TOP);
        Image creditsImage = FlyberMidlet.assetLoader.getImage(12);
        if(null!=creditsImage){
	        g.drawImage(creditsImage, 110, 65, Graphics.LEFT | Graphics.TOP);
        }
        FlyberMidlet.drawText(">", 20, 60 + optionIndex * 13, g);
        FlyberMidlet.drawText("重置指定", 28, 99, g);
        // Resets the clip to the full screen before the soft buttons are drawn.
        g.setClip(0, 0, 176, 204);
        BalloonGame.drawButtons(g, optionIndex == 3 ? "确定" : "设置", "返回");
        
    }

    /**
     * Draws the shared menu backdrop: image 0, the logo when drawMenuText is set, image 13 aligned
     * 2 pixels from the 176-pixel right edge, then four clipped patches from images 4, 9, 9 and 5.
     * menuVisible adds the entry list and the bottom-left label.
     */
    void drawMenu(Graphics g, boolean menuVisible, boolean drawMenuText) {
        g.drawImage(FlyberMidlet.assetLoader.getImage(0), 0, 0, Graphics.LEFT | Graphics.TOP);
        if (drawMenuText)
            g.drawImage(FlyberMidlet.logoImage, 15, 12
                    - 0, Graphics.LEFT|Graphics.TOP);
        g.drawImage(FlyberMidlet.assetLoader.getImage(13),
            176 - FlyberMidlet.assetLoader.getImage(13).getWidth() - 2,3,Graphics.LEFT | Graphics.TOP);
        int yw = 62 + 0;
        int yh = 28;
        // Each setClip limits the next drawImage to a small rectangle at the image's top-left
        // corner, so only that part of the image appears.
        g.setClip(83, yw, 20, yh);
        g.drawImage(FlyberMidlet.assetLoader.getImage(4), 83, yw,Graphics.LEFT | Graphics.TOP);

        yw = 93 + 0;
        yh = 24;
        g.setClip(83, yw, 12, yh);
        g.drawImage(FlyberMidlet.assetLoader.getImage(9), 83, yw,Graphics.LEFT | Graphics.TOP);
        yw = 91 + 0;
        yh = 24;
        g.setClip(90, yw, 12, yh);
        g.drawImage(FlyberMidlet.assetLoader.getImage(9), 90, yw,Graphics.LEFT | Graphics.TOP);
        yw = 84 + 0;
        yh = 12;
        g.setClip(87, yw, 11, yh);
        g.drawImage(FlyberMidlet.assetLoader.getImage(5), 87, yw,Graphics.LEFT | Graphics.TOP);
        // The clip must be restored here, or the entries and label below would be cut to the last
        // patch.
        g.setClip(0, 0, getWidth(), getHeight());
        if (!menuVisible)
            return;
        int row = 0;
        // row counts only visible entries, so hidden ones leave no gap: row 0 is at y 52 and row 1
        // at y 74. The cursor is drawn at x 38, 2 pixels lower than its label.
        for (int index = 0; index < menuItems.length; index++) {
            int y = MENU_TOP_Y + ((22 * row) + 2) - 5;
            if (menuItems[index] > -1) {
                if (menuIndex == index) {
                    FlyberMidlet.drawText(">", 38, y + 2, g);
                }
                FlyberMidlet.drawText(MenuLabels.labelFor(menuItems[index]), 45, y, g);
                row++;
            }
        }
        g.drawString("选择", 2, getHeight() - 24 + 0, 0);
    }

    /**
     * isPop is true in STATE_SUBMIT_SCORE, which removes the left soft label; keyPressed has no
     * case for that state.
     */
    void drawHelp(Graphics g,boolean isPop) {
        g.drawImage(FlyberMidlet.assetLoader.getImage(0), 0, 0, Graphics.LEFT | Graphics.TOP);
        Font font = Font.getFont(
	        Font.FACE_SYSTEM,
	        Font.STYLE_PLAIN,
	        Font.SIZE_SMALL );
        g.setFont( font );
        g.drawString("游行操作简单",getWidth() / 2, 20,Graphics.BASELINE|Graphics.HCENTER);
        g.drawString("5 号键：丢炸弹",getWidth() / 2, 40,Graphics.BASELINE|Graphics.HCENTER);
        g.drawString("左软键暂停",getWidth() / 2, 60,Graphics.BASELINE|Graphics.HCENTER);
        g.drawString("右软键呼出菜单",getWidth() / 2, 80,Graphics.BASELINE|Graphics.HCENTER);
        g.setColor(100,0,0);
        g.drawString("其他操作",getWidth() / 2, 100,Graphics.BASELINE|Graphics.HCENTER);
        g.drawString("请看游戏提示",getWidth() / 2, 120,Graphics.BASELINE|Graphics.HCENTER);
        g.setColor(255,255,255);
        // White outline around the red text below
        g.drawString("更多精彩待你发现",getWidth() / 2 - 1 , 140,Graphics.BASELINE|Graphics.HCENTER);
        g.drawString("更多精彩待你发现",getWidth() / 2 + 1, 140,Graphics.BASELINE|Graphics.HCENTER);
        g.drawString("更多精彩待你发现",getWidth() / 2, 140 - 1,Graphics.BASELINE|Graphics.HCENTER);
        g.drawString("更多精彩待你发现",getWidth() / 2, 140 + 1,Graphics.BASELINE|Graphics.HCENTER);
        g.setColor(255,0,0);
        g.drawString("更多精彩待你发现",getWidth() / 2, 140,Graphics.BASELINE|Graphics.HCENTER);
        BalloonGame.drawButtons(g, isPop ? null : "提交", "返回");
    }

    /**
     * Keys 21 and 22, of either sign, skip getGameAction, so gameKey stays 999 and matches no game
     * action. isAction also accepts key code 53 or game action 8. Up and down accept key codes 50
     * and 56 or game actions 1 and 6.
     */
    protected void keyPressed(int keyCode) {
        int gameKey = 999;
        // Soft keys 21 and 22 are not mapped to game actions
        if ( (java.lang.Math.abs(keyCode)) == 21 ||
            java.lang.Math.abs(keyCode) == 22) {
        } else {
        	gameKey = getGameAction(keyCode);
        }
        boolean isAction = java.lang.Math.abs(keyCode) == 21 ||
            java.lang.Math.abs(keyCode) == 22 || keyCode == 53 ||
            gameKey == 8;
        boolean isUp = keyCode == 50 || gameKey == 1;
        boolean isDown = keyCode == 56 || gameKey == 6;
        boolean isLeft = keyCode == 52 || gameKey == 2;
        boolean isRight = keyCode == 54 || gameKey == 5;
        switch (state) {
        // Any key ends the post-boot hold early.
        case STATE_FADE_OUT:
            state = STATE_MAIN_MENU;
            repaint();
            break;

        case STATE_MAIN_MENU:
            if (isUp) {
                moveSelectionUp();
            } else if (isDown) {
                moveSelectionDown();
            } else if (isAction) {
            	System.out.println("1");
                // Entry 0 starts a new game. If the last game's score qualifies for the table, a
                // name entry form given STATE_LOAD_NEW_GAME takes the display first; otherwise
                // loading is queued at once.
                if (menuItems[menuIndex] == 0) {
                    if (qualifiesForScore(BalloonGame.score)) {
                        Display.getDisplay(FlyberMidlet.instance)
                                    .setCurrent(new NameEntryForm(STATE_LOAD_NEW_GAME)); 
                    } else {
                        state = STATE_LOAD_NEW_GAME;
                        repaint();
                        Display.getDisplay(FlyberMidlet.instance).callSerially(
                                this);
                    }
                } else if (menuItems[menuIndex] == 1) {
                    // Entry 1 can only be selected after showNotify has made it visible.
                    state = STATE_LOAD_SAVED_GAME;
                    repaint();
                    Display.getDisplay(FlyberMidlet.instance)
                            .callSerially(this);
                } else {
                	System.out.println("2");
                    activateSelection();
                }
            }
            break;

        case STATE_CREDITS:
            if (java.lang.Math.abs(keyCode) == 22) {
                returnToMenu();
            }
            break;

        case STATE_OPTIONS:
            if (java.lang.Math.abs(keyCode) == 22) {
                returnToMenu();
            } else if (java.lang.Math.abs(keyCode) == 21) {
                // Key 21 acts on the selected option. Option 3 resets the help count to 1, and
                // the settings are saved at once.
                switch (optionIndex) {
                case 3:
                    helpCount = 1;
                    break;
                }
                saveSettings();
                repaint();
            } else if (isUp) {
                cursorUp();
                repaint();
            }
            else if (isDown) {
                cursorDown();
                repaint();
            }
            break;
        // Key 21 starts the upload. The repaint shows the submit layout before run is queued.
        case STATE_HELP:
        	System.out.println("34343");
        	if (java.lang.Math.abs(keyCode) == 22) {
                returnToMenu();
            } else if (java.lang.Math.abs(keyCode) == 21) {
                state = STATE_SUBMIT_SCORE;
                repaint();
                Display.getDisplay(FlyberMidlet.instance).callSerially(this);
            }
        	break;
        // Key 22 leaves the prompt and goes back to the menu.
        case STATE_CONFIRM_CANCEL:
            if (java.lang.Math.abs(keyCode) == 22) {
                state = STATE_MAIN_MENU;
                repaint();
            }
            break;
        }
    }
}
