/*
 * Checks what the menu keeps across a game and across restarts: the saved game behind continue,
 * the help and about screens, quitting, and the settings and score records in stores A and B.
 * standing reduces the building sprites to a map of occupied slots, because after a restart the
 * game's classes are reloaded and only the sprites' presence can be compared.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Save and continue, help and about, quit, what outlasts a restart. */
public class MenuTest extends Phone {

    static boolean[] standing(Object[] sprites) {
        boolean[] standing = new boolean[sprites.length];
        for (int i = 0; i < sprites.length; i++)
            standing[i] = sprites[i] != null;
        return standing;
    }

    @Test
    public void aGameLeftForTheMenuIsSavedAndContinuedAlsoAfterARestart() throws Exception {
        startToMenu();
        newGame();
        // FIVE starts play, and after a second the state is altered so that the saved game differs
        // from a fresh one.
        key(FIVE);
        Thread.sleep(1000);
        onPhone(() -> {
            ((Object[]) get("BalloonGame", "slotSprites"))[1] = null;
            set("BalloonGame", "score", 123);
        });
        // Leaving for the menu shows continue as entry 1 and preselects it.
        key(RIGHT_SOFT);
        inMenu();
        assertEquals("continue is shown and chosen", 1, ((int[]) get("MainCanvas", "menuItems"))[1]);
        assertEquals(1, i("MainCanvas", "menuIndex"));
        boolean[] standing = standing((Object[]) get("BalloonGame", "slotSprites"));
        // The values are copied now, because after the restart get reads the reloaded classes.
        int[] slotY = ((int[]) get("BalloonGame", "slotY")).clone();
        int[] dropState = ((int[]) get("BalloonGame", "dropState")).clone();
        int[] dropX = ((int[]) get("BalloonGame", "dropX")).clone();

        restart();
        skipSplash();
        assertEquals(1, i("MainCanvas", "menuIndex"));
        newGame();
        // Continuing restores level 1, the altered score, the standing buildings and the drops, so
        // the save covers all of these.
        assertEquals(1, i("BalloonGame", "level"));
        assertEquals(123, i("BalloonGame", "score"));
        assertArrayEquals(standing, standing((Object[]) get("BalloonGame", "slotSprites")));
        assertArrayEquals(slotY, (int[]) get("BalloonGame", "slotY"));
        assertArrayEquals(dropState, (int[]) get("BalloonGame", "dropState"));
        assertArrayEquals(dropX, (int[]) get("BalloonGame", "dropX"));
    }

    @Test
    public void helpAndAboutShowTheirScreensAndTheRightSoftKeyReturns() throws Exception {
        startToMenu();
        // DOWN and FIVE open help (state 9). Back at the menu the cursor stays on entry 2, so
        // DOWN, DOWN and FIVE reach about (state 7), where FIVE does nothing.
        keys(DOWN, FIVE);
        assertEquals("help", 9, i("MainCanvas", "state"));
        key(RIGHT_SOFT);
        assertEquals(6, i("MainCanvas", "state"));
        keys(DOWN, DOWN, FIVE);
        assertEquals("about", 7, i("MainCanvas", "state"));
        key(FIVE);
        assertEquals(7, i("MainCanvas", "state"));
        key(RIGHT_SOFT);
        assertEquals(6, i("MainCanvas", "state"));
    }

    @Test
    public void quitSavesTheLoadedGameAndEnds() throws Exception {
        startToMenu();
        newGame();
        keys(FIVE, RIGHT_SOFT);
        inMenu();
        set("BalloonGame", "score", 77);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // From continue at index 1, UP reaches 0 and then wraps to the last entry, 5, which quits.
        keys(UP, UP, FIVE);
        until("the end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // After quitting, the MIDlet class's static instance is null, and byte 7 of store C's
        // first record holds the score 77.
        assertNull(field(midlet.getClass(), "instance").get(null));
        byte[] saved = RecordStore.openRecordStore("C", false).getRecord(1);
        assertEquals(77, saved[7]);
    }

    @Test
    public void settingsAndTableOutlastARestartAndFallBackToDefaults() throws Exception {
        startToMenu();
        // The default table holds 10 in each of its four places.
        assertArrayEquals(new int[] { 10, 10, 10, 10 }, (int[]) get("MainCanvas", "scores"));
        onPhone(() -> {
            set("MainCanvas", "helpCount", 5);
            call("MainCanvas", "saveSettings");
            call("MainCanvas", "insertScore", "ann", 40);
            call("MainCanvas", "saveScores");
        });
        restart();
        assertEquals(5, i("MainCanvas", "helpCount"));
        assertArrayEquals(new int[] { 40, 10, 10, 10 }, (int[]) get("MainCanvas", "scores"));
        assertEquals("ann", ((String[]) get("MainCanvas", "playerNames"))[0]);

        // A one-byte settings record counts as broken, so helpCount falls back to 1. With store B
        // deleted the table falls back to its defaults, and B is written again with four records.
        RecordStore.openRecordStore("A", false).setRecord(1, new byte[] { 1 }, 0, 1);
        RecordStore.deleteRecordStore("B");
        restart();
        assertEquals("broken settings", 1, i("MainCanvas", "helpCount"));
        assertArrayEquals("missing table", new int[] { 10, 10, 10, 10 }, (int[]) get("MainCanvas", "scores"));
        assertEquals(4, RecordStore.openRecordStore("B", false).getNumRecords());
    }
}
