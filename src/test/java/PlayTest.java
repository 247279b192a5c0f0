/*
 * Plays through the game's screens by key presses: the help shown on a new game, crossing and
 * releasing bags, pause, the end of a level, and the final level. play resumes from paused state 3
 * into state 1. knockAllDown empties every building slot on the event thread and waits for the
 * level-complete state 5.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A new game, play, pause, the end of a level, the game won. */
public class PlayTest extends Phone {

    void play() throws Exception {
        key(FIVE);
        assertState("BalloonGame", 1);
    }

    void knockAllDown() throws Exception {
        onPhone(() -> java.util.Arrays.fill((Object[]) get("BalloonGame", "slotSprites"), null));
        assertState("BalloonGame", 5);
    }

    @Test
    public void aNewGameShowsTheHelpScreenUntilItHasBeenDismissedSixTimes() throws Exception {
        // With helpCount at 6 the help screen still shows. Dismissing it raises the count to 7,
        // saved as byte 3 of store A's record, and the next new game skips help.
        startToMenu();
        set("MainCanvas", "helpCount", 6);
        key(FIVE);
        inGame();
        assertEquals("help", 2, i("BalloonGame", "state"));
        key(FIVE);
        assertEquals("paused", 3, i("BalloonGame", "state"));
        assertEquals(7, i("MainCanvas", "helpCount"));
        assertEquals(7, RecordStore.openRecordStore("A", false).getRecord(1)[3]);
        play();
        // RIGHT_SOFT goes to the menu with continue preselected, and UP then FIVE choose a new
        // game.
        keys(RIGHT_SOFT, UP, FIVE);
        inGame();
        assertEquals("no more help", 3, i("BalloonGame", "state"));
        assertEquals(1, i("BalloonGame", "level"));
    }

    @Test
    public void theBalloonCrossesReentersLowerChangesSpeedAndReleasesBags() throws Exception {
        startToMenu();
        newGame();
        int envelopeY = i("BalloonGame", "envelopeY");
        play();
        key(LEFT);
        // From direction -1, LEFT moves it to -2, and -4, the right button's code, brings it back
        // to -1.
        assertEquals("4 speeds up toward the left", -2, i("BalloonGame", "direction"));
        key(-4);
        assertEquals("right slows down", -1, i("BalloonGame", "direction"));
        // FIVE releases the left bag: its slot becomes -1 and its drop state reaches 2 or more.
        key(FIVE);
        int bag = i("BalloonGame", "leftBagSlot");
        until("the bag to fall", () -> i("BalloonGame", "leftBagSlot") == -1);
        assertTrue(((int[]) get("BalloonGame", "dropState"))[bag] >= 2);
        // After wrapping round, the envelope comes back 8 pixels lower, near x 176 (within 24).
        until("the balloon to come round", () -> i("BalloonGame", "envelopeY") == envelopeY + 8);
        assertEquals(176, i("BalloonGame", "envelopeX"), 24);
    }

    @Test
    public void theLeftSoftKeyPausesFiveResumesAndHidingTheGamePausesIt() throws Exception {
        startToMenu();
        newGame();
        play();
        key(LEFT_SOFT);
        int envelopeX = i("BalloonGame", "envelopeX");
        // Still state 3 and an unchanged x after 200 ms show that no frame moves the balloon while
        // the game is paused.
        Thread.sleep(200);
        assertEquals(3, i("BalloonGame", "state"));
        assertEquals("paused", envelopeX, i("BalloonGame", "envelopeX"));
        play();
        Object game = current();
        // Showing another screen pauses the game, and setting the game current again lets play
        // resume.
        onPhone(() -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(new Form("call")));
        assertState("BalloonGame", 3);
        onPhone(() -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent((javax.microedition.lcdui.Displayable) game));
        play();
    }

    @Test
    public void aCompletedLevelLeadsOnAndAFailedOneIsRetriedForHalfTheScore() throws Exception {
        startToMenu();
        newGame();
        play();
        knockAllDown();
        // After a cleared level, LEFT_SOFT goes on to the next level, paused, with a new town.
        // RIGHT_SOFT also advances the level but returns to the menu.
        key(LEFT_SOFT);
        assertEquals(3, i("BalloonGame", "state"));
        assertEquals(2, i("BalloonGame", "level"));
        assertTrue("a new town", ((Object[]) get("BalloonGame", "slotSprites"))[0] != null);
        play();
        knockAllDown();
        key(RIGHT_SOFT);
        assertEquals(3, i("BalloonGame", "level"));
        inMenu();

        newGame();
        set("BalloonGame", "score", 41);
        play();
        // A crossing of 204 cannot keep the balloon above the lowest position, so the level fails
        // in state 4. LEFT_SOFT retries the same level at half the score, 41 becoming 20, while
        // RIGHT_SOFT returns to the menu.
        onPhone(() -> call("BalloonGame", "startCrossing", 204));
        assertState("BalloonGame", 4);
        key(LEFT_SOFT);
        assertEquals(20, i("BalloonGame", "score"));
        assertEquals(3, i("BalloonGame", "state"));
        assertEquals(3, i("BalloonGame", "level"));
        play();
        onPhone(() -> call("BalloonGame", "startCrossing", 204));
        assertState("BalloonGame", 4);
        key(RIGHT_SOFT);
        inMenu();
    }

    @Test
    public void afterLevelFifteenComeTheCongratulationsTheEndScreenAndTheMenuWhateverTheScore() throws Exception {
        startToMenu();
        // Runs once with a low score and once with a high one to show that the ending does not
        // depend on it: state 6, then state 7 with the end image, then the menu with continue
        // hidden.
        for (int score : new int[] { 5, 900 }) {
            newGame();
            set("BalloonGame", "level", 15);
            set("BalloonGame", "score", score);
            play();
            knockAllDown();
            key(LEFT_SOFT);
            assertEquals("congratulations", 6, i("BalloonGame", "state"));
            key(FIVE);
            assertEquals(7, i("BalloonGame", "state"));
            assertNotNull("the end screen", get("BalloonGame", "endImage"));
            key(FIVE);
            inMenu();
            assertTrue("no game to continue", ((int[]) get("MainCanvas", "menuItems"))[1] < 0);
            assertFalse((Boolean) get("MainCanvas", "canContinue"));
        }
    }
}
