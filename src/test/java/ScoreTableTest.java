/*
 * Checks the high-score table. A new game chosen after leaving one with a score above the table's
 * lowest first asks for a name; insertScore orders ties; and the options reset brings the help
 * screen back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The high-score name entry and the options screen. */
public class ScoreTableTest extends Phone {

    /** Plays a game, leaves it for the menu with the given score and chooses a new game. */
    void leaveWithScoreForANewGame(int score) throws Exception {
        startToMenu();
        newGame();
        keys(FIVE, RIGHT_SOFT);
        inMenu();
        set("BalloonGame", "score", score);
        // UP and FIVE choose a new game from the preselected continue entry, and the score set
        // just before is what the table judges.
        keys(UP, FIVE);
    }

    @Test
    public void aQualifyingScoreAsksForANameWhichStandsInTheTableAfterARestart() throws Exception {
        leaveWithScoreForANewGame(25);
        until("the form", () -> current().getClass().getName().equals("NameEntryForm"));
        // The name typed as Zoe is stored as zoe, and the new game starts at score 0.
        onPhone(() -> ((TextField) of(current(), "nameField")).setString("Zoe"));
        key(LEFT_SOFT);
        inGame();
        assertEquals(0, i("BalloonGame", "score"));
        restart();
        assertArrayEquals(new int[] { 25, 10, 10, 10 }, (int[]) get("MainCanvas", "scores"));
        assertEquals("zoe", ((String[]) get("MainCanvas", "playerNames"))[0]);
    }

    @Test
    public void aScoreNotAboveTheLowestStartsTheGameWithNoForm() throws Exception {
        // 10 equals the lowest default entry, so no form appears.
        leaveWithScoreForANewGame(10);
        inGame();
        assertEquals(0, i("BalloonGame", "score"));
    }

    @Test
    public void aTieGoesAboveTheExistingEntryAndTheLowestDropsOut() throws Exception {
        startToMenu();
        // Inserting 50, 30 and 20 and then another 30 puts the later 30 above the earlier one; the
        // table keeps only four entries, so every default 10 is gone.
        onPhone(() -> {
            for (Object[] entry : new Object[][] { { "a", 50 }, { "b", 30 }, { "c", 20 }, { "d", 30 } })
                call("MainCanvas", "insertScore", entry[0], entry[1]);
        });
        assertArrayEquals(new int[] { 50, 30, 30, 20 }, (int[]) get("MainCanvas", "scores"));
        assertArrayEquals(new String[] { "a", "d", "b", "c" }, (String[]) get("MainCanvas", "playerNames"));
    }

    @Test
    public void theOptionsResetBringsTheHelpScreenBack() throws Exception {
        startToMenu();
        set("MainCanvas", "helpCount", 7);
        // DOWN, DOWN and FIVE open options (state 8), where LEFT_SOFT sets helpCount back to 1;
        // after a restart the help screen shows again.
        keys(DOWN, DOWN, FIVE);
        assertEquals("options", 8, i("MainCanvas", "state"));
        key(LEFT_SOFT);
        assertEquals(1, i("MainCanvas", "helpCount"));
        key(RIGHT_SOFT);
        assertEquals(6, i("MainCanvas", "state"));
        restart();
        skipSplash();
        key(FIVE);
        inGame();
        assertEquals("the help screen", 2, i("BalloonGame", "state"));
    }
}
