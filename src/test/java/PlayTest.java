/*
 * Drives the game through the Phone helper in JUnit tests. Each test either starts a live game
 * with play or builds a board with board and steps its rules by calling tick, settlePiece and
 * other members directly. Assertions read the game's fields by name through Phone.num and
 * Phone.get. The board helper and several tests write into, or re-read, the cellMask and cellTypes
 * arrays they got earlier, so they rely on Phone.get returning the game's own arrays.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Play in the classic, challenge and crazy modes, the game menu, the board clear and game over. */
public class PlayTest {
    /**
     * The row pattern these tests treat as a completely filled row, one that the game clears on
     * later ticks.
     */
    private static final int FULL = 0x9249249;

    /** Starts a game in the mode and waits for its first piece. */
    static Object play(int mode, int rows) throws Exception {
        Phone.go(5);
        Object map = Phone.map();
        Phone.set(map, "mode", mode);
        Phone.call(map, "startGame", 0, rows);
        Phone.waitFor("GameScreen", "currentState", 16);
        long end = System.currentTimeMillis() + 3000;
        while (Phone.num(map, "pieceType") == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return map;
    }

    /** A board parked on a screen that doesn't play, for calling its rules directly. */
    private static Object board(int mode, int... rows) throws Exception {
        Phone.go(5);
        Object map = Phone.map();
        Phone.set(map, "mode", mode);
        Phone.call(map, "resetBoard");
        int[] mask = (int[]) Phone.get(map, "cellMask");
        int[] types = (int[]) Phone.get(map, "cellTypes");
        for (int i = 0; i < rows.length; i++) {
            mask[i] = rows[i];
            types[i] = rows[i];
        }
        return map;
    }

    private static void ticks(Object map, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            Phone.call(map, "tick");
        }
    }

    @Test
    public void pieceMovesRotatesAndHardDrops() throws Exception {
        Object map = play(0, 0);
        int col = Phone.num(map, "pieceCol");
        // The assertions fix what each key does: this press moves the piece one column right, -5
        // turns it a quarter, wrapping 3 to 0 through & 3, and 48 drops it to row 0 and starts
        // particle frames.
        Phone.press(54);
        assertEquals(col + 1, Phone.num(map, "pieceCol"));
        int rotation = Phone.num(map, "pieceRotation");
        Phone.press(-5);
        assertEquals((rotation + 1) & 3, Phone.num(map, "pieceRotation"));
        Phone.press(48);
        assertNotEquals(0, ((int[]) Phone.get(map, "cellMask"))[0]);
        assertNotEquals(0, ((byte[]) Phone.get(map, "particleFrame"))[0]);
    }

    @Test
    public void challengePiecesDoNotRotate() throws Exception {
        Object map = play(1, 0);
        int rotation = Phone.num(map, "pieceRotation");
        Phone.press(-5);
        // In mode 1 neither rotation key may change pieceRotation.
        Phone.press(-1);
        assertEquals(rotation, Phone.num(map, "pieceRotation"));
    }

    @Test
    public void clearedRowsScoreRowsAndSquaresAndLevelUpEvery30Rows() throws Exception {
        // There are two full rows under a row with one cell. Starting from 29 cleared rows, two
        // clears make 31, crossing 30, so the level goes from 0 to 1 and dropDelay becomes 10.
        Object map = board(0, FULL, FULL, 1);
        Phone.set(map, "rowsCleared", 29);
        Phone.set(map, "level", 0);
        ticks(map, 4);
        assertEquals(31, Phone.num(map, "rowsCleared"));
        assertEquals(4, Phone.num(map, "score"));
        assertEquals(1, Phone.num(map, "level"));
        assertEquals(10, Phone.num(map, "dropDelay"));
        // Ten more ticks let the leftover row fall to index 0 and leave index 1 empty.
        ticks(map, 10);
        int[] mask = (int[]) Phone.get(map, "cellMask");
        assertEquals(1, mask[0]);
        assertEquals(0, mask[1]);
    }

    @Test
    public void crazyPushesAGarbageRowAfterAClear() throws Exception {
        // The full row clears and the single-cell row falls to index 0. Six more ticks push it up
        // to index 1 under a new non-empty row at 0.
        Object map = board(2, FULL, 1);
        ticks(map, 14);
        int[] mask = (int[]) Phone.get(map, "cellMask");
        assertEquals(1, mask[0]);
        ticks(map, 6);
        assertEquals(1, mask[1]);
        assertNotEquals(0, mask[0]);
    }

    @Test
    public void pieceLockingAboveTheBoardEndsTheGame() throws Exception {
        // Only cellTypes is filled for rows 0 to 19, while cellMask stays empty. The piece sits at
        // row 20, above the last row, with landed set, so settlePiece locks it at once and the
        // state must become 19.
        Object map = board(0);
        int[] types = (int[]) Phone.get(map, "cellTypes");
        for (int row = 0; row < 20; row++) {
            types[row] = FULL;
        }
        Phone.set(map, "pieceType", 1);
        Phone.set(map, "pieceRotation", 0);
        Phone.set(map, "pieceCol", 3);
        Phone.set(map, "pieceRow", 20);
        Phone.set(map, "landed", true);
        Phone.call(map, "settlePiece");
        Phone.waitFor("GameScreen", "currentState", 19);
    }

    @Test
    public void gameMenuContinuesChangesSoundAndLeaves() throws Exception {
        play(0, 0);
        // Here -6 switches between play (16) and the menu (20). Two -2 presses move the cursor to
        // the item that opens state 8. After returning to the menu, -1 moves it to the item that
        // leaves for state 2.
        Phone.press(-6);
        Phone.waitFor("GameScreen", "currentState", 20);
        Phone.press(-6);
        Phone.waitFor("GameScreen", "currentState", 16);
        Phone.press(-6);
        Phone.waitFor("GameScreen", "currentState", 20);
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-6);
        Phone.waitFor("GameScreen", "currentState", 8);
        Phone.press(-6);
        Phone.waitFor("GameScreen", "currentState", 20);
        Phone.press(-1);
        Phone.press(-6);
        Phone.waitFor("GameScreen", "currentState", 2);
    }

    @Test
    public void deliveredBoardClearEmptiesTheBoard() throws Exception {
        // The game starts with rows set to 5. Pressing -7 opens the points upload screen on item
        // 5, and -6 sends exactly one SMS through the test network. The finally unregisters that
        // handler even if a wait fails, so it does not stay in place for later tests.
        Object map = play(0, 5);
        Sms sms = Sms.deliver();
        try {
            Phone.press(-7);
            Phone.waitFor("PointsUploadScreen", "screenState", 17409);
            assertEquals(5, Phone.num("PointsUploadScreen", "currentItem"));
            Phone.press(-6);
            Phone.waitFor("Flags", "state", 5);
            assertEquals(1, sms.sent.size());
            Phone.press(-6);
            Phone.waitFor("PointsUploadScreen", "screenState", 0);
        } finally {
            sms.off();
        }
        // Twenty frames give the game time to apply the delivered clear before every row is
        // checked for zero.
        Phone.frames(20);
        for (int row : (int[]) Phone.get(map, "cellMask")) {
            assertEquals(0, row);
        }
    }

    @Test
    public void gameOverKeepsBestScoresAndOpensThePostGamePoints() throws Exception {
        // Six record slots are seeded with 10 and flag 385 with 2. The test then enters game-over
        // state 19 directly with 40 rows and score 5, and -7 passes the points screen.
        int[] slots = {4, 68, 132, 196, 260, 324};
        for (int slot : slots) {
            Phone.call("Device", "writeRecord", 10, slot, 0);
        }
        Phone.call("Device", "writeFlag", (byte) 2, 385);
        Object map = Phone.map();
        Phone.set(map, "mode", 0);
        Phone.set(map, "rowsCleared", 40);
        Phone.set(map, "score", 5);
        Phone.go(19);
        Phone.waitFor("GameScreen", "animFrame", 7);
        Phone.press(-7);
        Phone.waitFor("PointsUploadScreen", "screenState", 30469);
        Phone.waitFor("GameScreen", "currentState", 2);
        // The 40 rows become the best value in the first slot, and the next slot keeps 10.
        assertEquals(40, Phone.call("Device", "readRecord", 4, 0));
        assertEquals(10, Phone.call("Device", "readRecord", 68, 0));
        // The test's expected total works out to 80 + 80 + 10 + 200 + 100 + 200 + 100 = 770. It is
        // stored at record 1652, and flag 1633 must hold 770 / 50 = 15 as a byte.
        int total = 2 * 40 + 40 * 2 + 10 + 20 * 10 + 10 * 10 + 20 * 10 + 10 * 10;
        assertEquals(total, Phone.call("Device", "readRecord", 1652, 0));
        assertEquals((byte) (total / 50), Phone.call("Device", "readFlag", 1633));
    }
}
