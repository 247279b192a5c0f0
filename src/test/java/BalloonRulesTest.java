/*
 * Checks the game's collision, bonus and level-end rules by reading and writing the game's static
 * fields and calling its methods by name on the phone's event thread, with the game paused in
 * state 3 so no frame runs between steps. The setup starts a new game and fetches the slot and
 * drop arrays by reference, so writes through them change the running game. It then moves the
 * balloon off to the right and sets drops 0 to 8 to state -1. Each test places one bag with
 * dropOnBuilding, calls checkCollisions, and reads the outcome from the same arrays and fields.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules that play rests on, run on the phone in a paused game. */
public class BalloonRulesTest extends Phone {
    int[] slotX, slotY, slotTimer, dropState, dropX, dropY, dropTarget;
    boolean[] dropHeavy;
    Object[] slotSprites, slotItems;

    @Before
    public void pausedGame() throws Exception {
        startToMenu();
        newGame();
        // The arrays are fetched only once, so these references act on the game only while it
        // keeps the same array objects.
        slotX = (int[]) get("BalloonGame", "slotX");
        slotY = (int[]) get("BalloonGame", "slotY");
        slotTimer = (int[]) get("BalloonGame", "slotTimer");
        dropState = (int[]) get("BalloonGame", "dropState");
        dropX = (int[]) get("BalloonGame", "dropX");
        dropY = (int[]) get("BalloonGame", "dropY");
        dropTarget = (int[]) get("BalloonGame", "dropTarget");
        dropHeavy = (boolean[]) get("BalloonGame", "dropHeavy");
        slotSprites = (Object[]) get("BalloonGame", "slotSprites");
        slotItems = (Object[]) get("BalloonGame", "slotItems");
        onPhone(() -> {
                // the balloon out of the way, right of the town
                set("BalloonGame", "envelopeX", 300);
                set("BalloonGame", "balloonX", 300);
                // Drops 0 to 8 start at state -1, so each test sets up only the drop it checks.
                for (int i = 0; i < 9; i++)
                    dropState[i] = -1;
        });
    }

    /** A falling bag 0 over building 0, its bottom the given pixels below the building's top. */
    void dropOnBuilding(int depth, boolean heavy) throws Exception {
        // State 2 is the falling state that the collision check is expected to act on. The bag's
        // bottom is dropY plus bagHeight, which equals slotY plus depth; for example, depth 5 with
        // slotY 150 puts the bottom at 155.
        dropState[0] = 2;
        dropHeavy[0] = heavy;
        // One pixel right of the building's left edge, so the bag overlaps the building
        // horizontally.
        dropX[0] = slotX[0] + 1;
        dropY[0] = slotY[0] + depth - i("BalloonGame", "bagHeight");
        call("BalloonGame", "checkCollisions");
    }

    @Test
    public void aBagOnABuildingsTopPushesItDownAndScoresFiveOrTwelveWhenHeavyAndOnItsSideDoesNotAttach() throws Exception {
        int[] pushed = new int[2];
        onPhone(() -> {
                // With the building's top at 150, a depth of 6 counts as a side hit while a depth
                // of 5 attaches the bag.
                slotY[0] = 150;
                dropOnBuilding(6, false);
                assertEquals("a side hit lands", 4, dropState[0]);
                assertEquals("but does not attach", -1, dropTarget[0]);
                assertEquals("nor push", -1, slotTimer[0]);
                // Drops the same bag twice, light and then heavy. After 20 ticks the building's
                // fall in pixels equals the score gained: 5 for a light bag and 12 for a heavy
                // one.
                for (int heavy = 0; heavy < 2; heavy++) {
                    int top = slotY[0], score = i("BalloonGame", "score");
                    dropOnBuilding(5, heavy == 1);
                    assertEquals(0, dropTarget[0]);
                    for (int t = 0; t < 20; t++)
                        call("BalloonGame", "tick");
                    pushed[heavy] = slotY[0] - top;
                    assertEquals(pushed[heavy], i("BalloonGame", "score") - score);
                }
        });
        assertArrayEquals(new int[] { 5, 12 }, pushed);
    }

    @Test
    public void eachBonusDoesWhatItsHelpPageSays() throws Exception {
        onPhone(() -> {
                // Builds real bonus sprites through the game's own loader. Level 5 and direction 1
                // give a known start for the bonuses that change speed and direction; for example,
                // D is expected to turn direction 1 into -1.
                Object loader = get("FlyberMidlet", "assetLoader");
                set("BalloonGame", "level", 5);
                set("BalloonGame", "direction", 1);
                // Types 22 to 28 are the bonuses. Each one sits on building 0 and is hit by a
                // shallow drop; the letters in the case labels name them.
                for (int type = 22; type <= 28; type++) {
                    slotItems[0] = invoke(loader, "getSprite", type);
                    int score = i("BalloonGame", "score");
                    dropOnBuilding(2, false);
                    assertNull("a bonus is used once", slotItems[0]);
                    switch (type) {
                    case 22: // C
                        assertEquals(score + 100, i("BalloonGame", "score"));
                        break;
                    case 23: // E
                        assertEquals(240, i("BalloonGame", "heavyBagTimer"));
                        set("BalloonGame", "leftBagSlot", -1);
                        call("BalloonGame", "hangBag");
                        assertTrue("new bags are heavy", dropHeavy[i("BalloonGame", "leftBagSlot")]);
                        break;
                    case 24: // F
                        assertEquals(3, i("BalloonGame", "hangerCount"));
                        assertEquals(240, i("BalloonGame", "extraBagTimer"));
                        break;
                    case 25: // G
                        assertEquals(1, i("BalloonGame", "yVelocity"));
                        assertEquals(16, i("BalloonGame", "driftTimer"));
                        break;
                    case 26: // B
                        assertEquals(-1, i("BalloonGame", "yVelocity"));
                        assertEquals(24, i("BalloonGame", "driftTimer"));
                        break;
                    case 27: // A
                        assertEquals(120, i("BalloonGame", "rageTimer"));
                        // While rageTimer runs, startDrop is expected to release both hanging bags
                        // at once, each into state 1.
                        call("BalloonGame", "startDrop");
                        for (int bag : new int[] { i("BalloonGame", "leftBagSlot"), i("BalloonGame", "centerBagSlot") })
                            assertEquals("every hanging bag is released", 1, dropState[bag]);
                        break;
                    case 28: // D
                        assertEquals(-1, i("BalloonGame", "direction"));
                        break;
                    }
                }
        });
    }

    @Test
    public void touchingABuildingCrashesTheLevelCompletesWhenNoneStandsAndFailsWhenTheBalloonCanSinkNoLower() throws Exception {
        // An envelope 20 pixels above building 0 overlaps it, which sets crashed while hitCount
        // stays 0.
        onPhone(() -> {
                set("BalloonGame", "envelopeX", slotX[0]);
                set("BalloonGame", "envelopeY", slotY[0] - 20);
                call("BalloonGame", "checkCollisions");
                assertTrue("crashed", (Boolean) get("BalloonGame", "crashed"));
                assertEquals(0, i("BalloonGame", "hitCount"));
                // Removing one building keeps state 3 while any slot still holds a sprite; only
                // with every slot empty does tick move to state 5.
                slotSprites[0] = null;
                call("BalloonGame", "tick");
                assertEquals("buildings still stand", 3, i("BalloonGame", "state"));
                for (int i = 0; i < slotSprites.length; i++)
                    slotSprites[i] = null;
                call("BalloonGame", "tick");
                assertEquals(5, i("BalloonGame", "state"));

                set("BalloonGame", "state", 1);
                // lowest is the lowest envelope position that keeps the balloon above row 204.
                // Starting 8 above it, a crossing of 8 lands exactly there and play goes on; a
                // second crossing cannot sink further and sets state 4.
                int lowest = 204 - i("BalloonGame", "envelopeH") - i("BalloonGame", "balloonH") - 1;
                set("BalloonGame", "envelopeY", lowest - 8);
                call("BalloonGame", "startCrossing", 8);
                assertEquals(lowest, i("BalloonGame", "envelopeY"));
                assertEquals(1, i("BalloonGame", "state"));
                call("BalloonGame", "startCrossing", 8);
                assertEquals(4, i("BalloonGame", "state"));
        });
    }
}
