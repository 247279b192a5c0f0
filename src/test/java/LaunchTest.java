/*
 * Checks the first launches: the launch count kept in record store TrialOnLaunches, the splash,
 * and the moves of the main menu's cursor. Each test starts a phone with empty stores.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Launch, the trial check, the main menu. */
public class LaunchTest extends Phone {

    @Test
    public void aFreshStartPassesTheTrialAndShowsTheMenuAfterTheSplash() throws Exception {
        start();
        assertEquals("MainCanvas", current().getClass().getName());
        // A fresh start writes 1 as the launch count in the store's first record.
        assertEquals(1, RecordStore.openRecordStore("TrialOnLaunches", false).getRecord(1)[0]);
        until("the boot screen to load the menu images", () -> get("FlyberMidlet", "assetLoader") != null);
        // After the images load, the splash stays in state 5 for at least a second with no key
        // pressed; assertState then waits for menu state 6.
        Thread.sleep(1000);
        assertEquals("the splash waits", 5, i("MainCanvas", "state"));
        assertState("MainCanvas", 6);
        // Entry 1 is -1 on a fresh start, which hides the continue entry.
        assertArrayEquals(new int[] { 0, -1, 2, 3, 4, 5 }, (int[]) get("MainCanvas", "menuItems"));
        assertEquals(0, i("MainCanvas", "menuIndex"));
    }

    @Test
    public void onceTheTrialsLaunchesAreUsedUpNoScreenIsShown() throws Exception {
        start();
        // A count of 9 leaves one launch. The tenth launch still shows the menu, while the
        // eleventh shows nothing, leaves started false and keeps the count at 10.
        RecordStore.openRecordStore("TrialOnLaunches", false).setRecord(1, new byte[] { 9 }, 0, 1);
        restart();
        assertEquals("the tenth launch", "MainCanvas", current().getClass().getName());
        restart();
        assertNull(current());
        assertFalse((Boolean) get("FlyberMidlet", "started"));
        assertEquals(10, RecordStore.openRecordStore("TrialOnLaunches", false).getRecord(1)[0]);
    }

    @Test
    public void upAndDownMoveTheCursorWrapAndSkipTheHiddenContinueEntry() throws Exception {
        startToMenu();
        key(DOWN);
        assertEquals("continue is hidden", 2, i("MainCanvas", "menuIndex"));
        key(UP);
        assertEquals(0, i("MainCanvas", "menuIndex"));
        // -1 and -2 are the codes of the phone's up and down buttons, separate from UP and DOWN,
        // the keypad's 2 and 8.
        key(-1);
        assertEquals("up wraps to the last entry", 5, i("MainCanvas", "menuIndex"));
        key(-2);
        assertEquals("down wraps to the first entry", 0, i("MainCanvas", "menuIndex"));
    }
}
