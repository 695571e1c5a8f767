/*
 * Exercises mode 3 through the Phone helper. Some tests walk the level select and pick, rotate and
 * drop pieces by key presses, while others load a level board with parked and call tick by hand.
 * Each test first writes flag 385, the puzzle progress, so the unlock checks start from a known
 * value: solving level 1 raises it from 0 to 1, and solving level 35 sets it to 35.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The puzzle mode: level select, picking pieces, solving, running out of pieces. */
public class PuzzleTest {
    /** Level 1 of /r: each step is the offered piece, the rotation and the column it drops in. */
    private static final int[][] LEVEL_1 = {{2, 0, 4}, {0, 0, -1}, {1, 0, 7}};

    /**
     * Screen 5 keeps the loop idle while loadLevelBoard fills the board for the chosen level, so
     * tick can then be driven by hand.
     */
    private static Object parked(int level) throws Exception {
        Phone.go(5);
        Object map = Phone.map();
        Phone.set(map, "mode", 3);
        Phone.set(map, "level", level);
        Phone.call(map, "loadLevelBoard");
        return map;
    }

    @Test
    public void levelSelectStartsALevelThatItsThreePiecesSolve() throws Exception {
        Object map = Phone.map();
        Phone.call("Device", "writeFlag", (byte) 0, 385);
        Phone.set(map, "mode", 3);
        Phone.go(11);
        Phone.press(-6);
        for (int[] step : LEVEL_1) {
            Phone.waitFor("GameScreen", "currentState", 22);
            // Key 56 steps the cursor until it rests on this step's piece, and 53 picks it.
            while (Phone.num(map, "cursorIndex") != step[0]) {
                Phone.press(56);
            }
            Phone.press(53);
            Phone.waitFor("GameScreen", "currentState", 16);
            for (int i = 0; i < step[1]; i++) {
                Phone.press(-5);
            }
            // Key 54 moves right and 52 moves left until pieceCol matches, including the negative
            // column -1 that step two needs.
            while (Phone.num(map, "pieceCol") != step[2]) {
                Phone.press(Phone.num(map, "pieceCol") < step[2] ? 54 : 52);
            }
            Phone.press(48);
        }
        // After the three drops the level is solved, state 23 shows, and progress rises from 0 to
        // 1. Pressing -6 then starts level 2.
        Phone.waitFor("GameScreen", "currentState", 23);
        assertEquals((byte) 1, Phone.call("Device", "readFlag", 385));
        Phone.press(-6);
        Phone.waitFor("GameScreen", "currentState", 16);
        assertEquals(2, Phone.num(map, "level"));
    }

    @Test
    public void withEveryLevelSolvedTheLevelSelectStartsALevelThatExists() throws Exception {
        Object map = Phone.map();
        // With progress at 35 the level select must start level 35, the last one, and not one past
        // it.
        Phone.call("Device", "writeFlag", (byte) 35, 385);
        Phone.set(map, "mode", 3);
        Phone.go(11);
        Phone.press(-6);
        Phone.waitFor("GameScreen", "currentState", 22);
        assertEquals(35, Phone.num(map, "level"));
    }

    @Test
    public void aLockedLevelDoesNotStart() throws Exception {
        Phone.set(Phone.map(), "mode", 3);
        Phone.call("Device", "writeFlag", (byte) 0, 385);
        Phone.go(11);
        // Key -4 moves the selection to another level, which is locked while progress is 0, so -6
        // leaves the screen in state 11.
        Phone.press(-4);
        Phone.press(-6);
        Phone.frames(2);
        assertEquals(11, Phone.state());
    }

    @Test
    public void usedUpPiecesOfferARetryOfTheSameBoard() throws Exception {
        Object map = parked(1);
        int[] start = ((int[]) Phone.get(map, "cellMask")).clone();
        // The value 7 marks the level's three pieces (bits 0 to 2) as used, so ticking reaches
        // retry state 24. Choosing retry clears solvedMask and restores the board as it was
        // loaded.
        Phone.set(map, "solvedMask", 7);
        for (int i = 0; i < 4; i++) {
            Phone.call(map, "tick");
        }
        Phone.waitFor("GameScreen", "currentState", 24);
        Phone.press(-6);
        Phone.waitFor("GameScreen", "currentState", 16);
        assertEquals(0, Phone.num(map, "solvedMask"));
        assertEquals(java.util.Arrays.toString(start), java.util.Arrays.toString((int[]) Phone.get(map, "cellMask")));
    }

    @Test
    public void solvingTheLastLevelFinishesThePuzzles() throws Exception {
        Phone.call("Device", "writeFlag", (byte) 0, 385);
        Object map = parked(35);
        // resetBoard empties the loaded level, so the ticks find it solved. At level 35 this ends
        // the puzzles with state 18 and progress 35.
        Phone.call(map, "resetBoard");
        for (int i = 0; i < 4; i++) {
            Phone.call(map, "tick");
        }
        Phone.waitFor("GameScreen", "currentState", 18);
        assertEquals((byte) 35, Phone.call("Device", "readFlag", 385));
    }
}
