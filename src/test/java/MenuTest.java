/*
 * Walks the menus by pressing keys through Phone and checks where each row leads, through
 * GameScreen.currentState, PointsUploadScreen.screenState and fields of the map and overlay. The
 * save flags at 417 and 1713 and the record at 564, slot 4, are set before each case, since they
 * decide what a row does.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The main menu, help, the mode menu with its trial, the start menus and the options. */
public class MenuTest {
    /**
     * Goes to the screen, moves down row presses with moveKey, then confirms with -6.
     */
    private static void choose(int state, int moveKey, int row) throws Exception {
        Phone.go(state);
        for (int i = 0; i < row; i++) {
            Phone.press(moveKey);
        }
        Phone.press(-6);
    }

    @Test
    public void mainMenuRowsOpenTheirScreens() throws Exception {
        Object overlay = Phone.overlay();
        choose(2, -4, 0);
        Phone.waitFor("GameScreen", "currentState", 10);
        choose(2, -4, 2);
        Phone.waitFor("GameScreen", "currentState", 4);
        // Key 54 (KEY_NUM6) is expected to move between rows the same way -4 does.
        choose(2, 54, 3);
        Phone.waitFor("GameScreen", "currentState", 8);
        choose(2, -4, 1);
        Phone.waitFor("PointsUploadScreen", "screenState", 17413);
        assertEquals(0xEE, Phone.num(overlay, "menuFlags"));
        choose(2, -4, 4);
        Phone.waitFor("PointsUploadScreen", "screenState", 17413);
        assertEquals(4, Phone.num(overlay, "menuFlags"));
        choose(2, -4, 5);
        Phone.waitFor("PointsUploadScreen", "screenState", 30465);
        // With flag 1713 at 0, moving up once from row 0 with -3 opens the overlay with 256 added
        // to the flags seen for row 1.
        Phone.call("Device", "writeFlag", (byte) 0, 1713);
        choose(2, -3, 1);
        Phone.waitFor("PointsUploadScreen", "screenState", 17413);
        assertEquals(256 + 0xEE, Phone.num(overlay, "menuFlags"));
        // Once flag 1713 is set the last row only resumes.
        Phone.call("Device", "writeFlag", (byte) 1, 1713);
        choose(2, 52, 1);
        // Two frames give the resume time to act before the screen is checked.
        Phone.frames(2);
        assertEquals(0, Phone.overlayState());
        assertEquals(2, Phone.state());
    }

    @Test
    public void helpTurnsPagesOf11LinesAndGoesBack() throws Exception {
        Phone.go(2);
        Phone.go(4);
        Object game = Phone.game();
        int lines = Phone.num(game, "lineCount");
        // Pages hold 11 lines each, rounded up: 23 lines give (23 + 10) / 11 = 3 pages.
        assertEquals((lines + 10) / 11, Phone.num(game, "pageCount"));
        // Going back on the first page stays on page 0, with no wrap.
        Phone.press(-3);
        assertEquals(0, Phone.num(game, "pageIndex"));
        Phone.press(54);
        assertEquals(1, Phone.num(game, "pageIndex"));
        // Five forward presses are meant to pass the end, and the index must stop at the last
        // page.
        for (int i = 0; i < 5; i++) {
            Phone.press(-4);
        }
        assertEquals(Phone.num(game, "pageCount") - 1, Phone.num(game, "pageIndex"));
        Phone.press(-7);
        Phone.waitFor("GameScreen", "currentState", 2);
    }

    @Test
    public void trialPlaysOneClassicGameThenDropsItsRow() throws Exception {
        // Flag 417 at 0 means the trial is still unused.
        Phone.call("Device", "writeFlag", (byte) 0, 417);
        choose(10, -2, 0);
        Phone.waitFor("GameScreen", "currentState", 25);
        Phone.press(-6);
        Phone.waitFor("GameScreen", "currentState", 3);
        Phone.press(-6);
        Phone.waitFor("GameScreen", "currentState", 16);
        assertEquals(0, Phone.num(Phone.map(), "mode"));
        // Playing the trial sets flag 417 to 1, so row 0 now opens state 17 instead.
        assertEquals((byte) 1, Phone.call("Device", "readFlag", 417));
        choose(10, -2, 0);
        Phone.waitFor("GameScreen", "currentState", 17);
        assertEquals(0, Phone.num(Phone.map(), "mode"));
    }

    @Test
    public void startMenuBuysAnUnboughtModeAndOpensABoughtOne() throws Exception {
        // Record 564, slot 4, at 0 marks mode 3 as unbought, so confirming it opens the purchase
        // overlay for item 4.
        Phone.call("Device", "writeFlag", (byte) 1, 417);
        Phone.call("Device", "writeRecord", 0, 564, 4);
        choose(10, -2, 2);
        Phone.waitFor("GameScreen", "currentState", 17);
        assertEquals(3, Phone.num(Phone.map(), "mode"));
        Phone.press(-6);
        Phone.waitFor("PointsUploadScreen", "screenState", 17409);
        assertEquals(4, Phone.num("PointsUploadScreen", "currentItem"));
        // Once the slot reads 1, the same start menu opens state 11 instead.
        Phone.call("Device", "writeRecord", 1, 564, 4);
        choose(17, -2, 0);
        Phone.waitFor("GameScreen", "currentState", 11);
    }

    @Test
    public void optionsSetLevelAndRowsThenStart() throws Exception {
        Object map = Phone.map();
        Phone.set(map, "mode", 0);
        Phone.set(map, "startLevel", 0);
        Phone.set(map, "garbageRows", 0);
        Phone.go(3);
        // Raising moves startLevel from 0 to 1, and two lowering presses must leave it at 0.
        Phone.press(-4);
        assertEquals(1, Phone.num(map, "startLevel"));
        Phone.press(-3);
        Phone.press(52);
        assertEquals(0, Phone.num(map, "startLevel"));
        // -2 moves to the rows option, where -4 and 54 each add one.
        Phone.press(-2);
        Phone.press(-4);
        Phone.press(54);
        assertEquals(2, Phone.num(map, "garbageRows"));
        Phone.press(-6);
        Phone.waitFor("GameScreen", "currentState", 16);
        // With 2 garbage rows, the rows at indexes 0 and 1 must hold cells and the row at index 2
        // must be empty.
        int[] rows = (int[]) Phone.get(map, "cellMask");
        assertEquals(0, rows[2]);
        assertTrue(rows[0] != 0 && rows[1] != 0);
    }
}
