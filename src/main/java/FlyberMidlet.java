/*
 * Entry point of the game: on the first start it runs a launch-count trial check and, unless that
 * reports expiry, builds the main canvas, loads settings and scores, and shows it. It also holds
 * the screens, game and random source that other classes share through static fields, plus helpers
 * for drawing text and bitmap numbers and for random values. The constructor must run first, since
 * it sets the static instance that quitApp and showMainScreen use.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class FlyberMidlet extends MIDlet {
    static final String GLYPH_CHARSET = "abcdefghijklmnopqrstuvwxyz!\"$%+,-./:;<=>?*0123456789ABCDEFGHIJKLM";
    static final String DEVICE_VENDOR		= "motorola";
 
    static final String APP_NAME  			= "Flyber";
    static final String GRADE_A = "A";
    static final String GRADE_B = "B";
    static final String GRADE_C = "C";

    
    static final int FIVE_VALUE = 5;
    static final int FOUR_VALUE = 4;
    static final int THREE_VALUE = 3;
    static final int TWO_VALUE = 2;
    static final int ONE_VALUE = 1;
    static final int ZERO_VALUE = 0;
	/**
	 * Kept static so the trial check runs once per process, not again each time the platform calls
	 * startApp after a pause.
	 */
	private static boolean isMasTrialStarted = false;
	
    static final int BUTTON_GAP = 17;
    static final int CHAR_COUNT = 36;
    static final int BORDER_WIDTH = 3;
    static final int LIST_LIMIT = 3;
    static final int LINE_HEIGHT = 20;
    static final int TOP_MARGIN = 40;
    static final int ITEM_SPACING = 10;
    static final int SCREEN_WIDTH = 176;
    static final int GRAY_VALUE = 0xcc;
    
    static int loadedSteps = 0;
    static int loadSteps = 1;
    
	static AssetLoader assetLoader;
    static BalloonGame game;
    static MainCanvas mainScreen;
    static MainCanvas secondScreen;
 
    static Image logoImage;
    static final Random random = new Random(); 
   
    public static boolean started;
    static FlyberMidlet instance;
    

    protected void startApp() throws MIDletStateChangeException {
    	
        if(isMasTrialStarted == false){
        	// When the check reports expiry, startApp returns without marking the check done or
        	// showing any screen.
        	if(TrialOnLaunches.expirationOnLaunches(this))
        		return;
        	isMasTrialStarted = true;
        	TrialOnLaunches.setIsCheckedExpiration();
        }
        
        startMainScreen();

    }
    
   
    static final void drawText(String str, int column, int row, Graphics g) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0);
        g.drawString(str, column, row, Graphics.TOP | Graphics.LEFT);
    }
    
    static final void drawCenteredText(String str, int row, Graphics g, Canvas canvas) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        g.drawString(str,(canvas.getWidth() / 2), row, Graphics.BASELINE | Graphics.HCENTER);
    }
    
    /**
     * Sums glyph widths from the BalloonGame table, minus one each for overlap, and counts
     * characters outside GLYPH_CHARSET as 3. For example, 'c' is index 2, so row 0, column 2; '!'
     * is index 26, so row 2, column 0.
     */
    static final int textWidth(String str) {
        int width = 0;
        for (int letter = 0; letter < str.length(); letter++) {
            int glyph = GLYPH_CHARSET.indexOf(str.charAt(letter));
            if (glyph < 0) {
                width += 3;
            } else {
                // glyph widths are stored in rows of 13
                width += BalloonGame.glyphWidths[glyph / 13][glyph % 13] - 1;
            }
        }
        return width;
    }
    
    /**
     * Always draws at least four digits with leading zeros, so 42 comes out as 0042, and draws
     * five digits above 9999.
     */
    static final void drawNumber(int number, int column, int row, Image src, Graphics g) {
    	int stripOffset;
    	int digitCount;
    	int digitValue;
    	int index;
    	
        int[] placeValues = {1, 10, 100, 1000, 10000};

        digitCount = 4;
        if (number > 9999) {
            digitCount++;
        }

        for (int digit = digitCount; digit > 0; digit--) {
            // Takes the highest remaining place first; for 305 at digit 3 this gives 305 / 100 =
            // 3, leaving 5.
            digitValue = number / placeValues[digit - 1];
            number -= digitValue * placeValues[digit - 1];
            g.setClip(column, row, BalloonGame.digitWidths[digitValue], src.getHeight());
            // offset of the digit inside the digit strip image
            stripOffset = 0;
            // Sums the widths of all lower digits; for digit 3 this is the width of 0, 1 and 2
            // together.
            for (index = 0; index < digitValue; index++) {
                stripOffset += BalloonGame.digitWidths[index];
            }
            
            // The fill is clipped to the digit cell, so it only blanks that cell to white before
            // the digit is drawn.
            g.setColor(255, 255, 255);
            g.fillRect(0,0, 176, 208);

            // Shifting the strip left by stripOffset puts the chosen digit under the clip window.
            g.drawImage(src, column - stripOffset, row, Graphics.TOP | Graphics.LEFT);
            // Digits overlap by one pixel, matching textWidth.
            column += BalloonGame.digitWidths[digitValue] - 1;
        }    	
    }

    static final byte randomByte(int scale) {
        return (byte) Math.abs(randomUpTo(scale));
    }
    
    /**
     * The Java remainder keeps the sign of nextInt, so the result lies in -scale..scale;
     * randomByte folds it to 0..scale with abs.
     */
    static final int randomUpTo(int scale) {
        return random.nextInt() % (scale + 1);
    }
    
    static public void quitApp() {
        // destroyApp saves the record first, then the platform is told the MIDlet has ended.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void destroyApp(boolean unconditional) {
        // A record is saved only if a game object was created.
        if (game != null) {
            BalloonGame.saveRecord(false);
        }
       
    }

    public void pauseApp() { 
    }
    
	static void showMainScreen(){
		Display.getDisplay(instance).setCurrent(mainScreen);
	}
    
    public  void startMainScreen() { 
        // The started flag stops a resumed startApp from rebuilding the screens and reloading
        // saved data.
        if (started == false) {
            started = true;
            mainScreen = new MainCanvas();
            MainCanvas.loadSettings();
            mainScreen.loadScores();
            showMainScreen();        
        }     
    }
            
    public FlyberMidlet() throws Exception {
            instance = this;
            try {
           	 // A missing or unreadable logo is ignored, and logoImage then stays null.
           	 logoImage = Image.createImage("/l.png");
			} catch (Exception e) { }

    }
}
