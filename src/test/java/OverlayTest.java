/*
 * Opens the overlay screens of PointsUploadScreen from the menus and checks their states, the SMS
 * text sent, the save records they change and the URLs handed to the platform. Sms.deliver makes
 * sends succeed and is always switched off in finally, so later tests see sends fail. The
 * emulator's message listener collects the URLs, which waitForMessage then polls for.
 */
import java.security.MessageDigest;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Purchases, the points pages, the score upload and the links, over any screen. */
public class OverlayTest {
    /** What the emulator was asked to show, the URLs handed to the platform among them. */
    private static final Vector<String> messages = new Vector<String>();

    /**
     * Registered once per class; the list collects every message from all of the class's tests.
     */
    @BeforeClass
    public static void listen() {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                messages.add(text);
            }
        });
    }

    private static Object record(int offset, int slot) throws Exception {
        return Phone.call("Device", "readRecord", offset, slot);
    }

    /**
     * Polls up to 100 times, 20 ms apart, about 2 seconds, then fails showing all the messages
     * seen.
     */
    private static void waitForMessage(String part) throws Exception {
        for (int i = 0; i < 100 && !messages.toString().contains(part); i++) {
            Thread.sleep(20);
        }
        assertTrue(messages.toString(), messages.toString().contains(part));
    }

    /** The way in to the points pages: the main menu's points row. */
    private static void pointsPage() throws Exception {
        // Five -4 presses from row 0 reach the points row.
        Phone.go(2);
        for (int i = 0; i < 5; i++) {
            Phone.press(-4);
        }
        Phone.press(-6);
        Phone.waitFor("PointsUploadScreen", "screenState", 30465);
    }

    private static void uploadPage() throws Exception {
        pointsPage();
        // -6 on the first points page opens the upload page.
        Phone.press(-6);
        Phone.waitFor("PointsUploadScreen", "screenState", 30466);
    }

    @Test
    public void purchaseFailsUnsentAndUnlocksItsModeWhenEveryPartIsDelivered() throws Exception {
        // Zeroes the unlock slot for mode 3 and the slot that counts the parts sent, so the
        // purchase starts fresh.
        Phone.call("Device", "writeRecord", 0, 564, 4);
        Phone.call("Device", "writeRecord", 0, 1201, 4);
        Object declined = Phone.call("Device", "readRecord", 500, 0);
        Phone.set(Phone.map(), "mode", 3);
        Phone.go(17);
        Phone.press(-6);
        Phone.waitFor("PointsUploadScreen", "screenState", 17409);
        Phone.press(-6);
        // With no delivery in place, the send fails, and the failure adds one to the counter at
        // offset 500.
        Phone.waitFor("Flags", "state", 3);
        Phone.press(-7);
        Phone.waitFor("PointsUploadScreen", "screenState", 0);
        assertEquals((Integer) declined + 1, record(500, 0));
        assertEquals(0, record(564, 4));
        Sms sms = Sms.deliver();
        try {
            Phone.go(17);
            Phone.press(-6);
            Phone.press(-6);
            // Both parts are sent, in order; the part counter reaches 2 and the mode is unlocked.
            Phone.waitFor("Flags", "state", 5);
            String request = "sms://10660002 1002 85 017 Z600 1001 2001 3001 1.0.0 0 04 ";
            assertEquals(request + "44 Z600", sms.sent.get(0));
            assertEquals(request + "54 Z600", sms.sent.get(1));
            assertEquals(2, record(1201, 4));
            assertEquals(1, record(564, 4));
            Phone.waitFor("GameScreen", "currentState", 11);
            Phone.press(-6);
            Phone.waitFor("PointsUploadScreen", "screenState", 0);
        } finally {
            // Switched off even when an assertion fails, so later tests still see failed sends.
            sms.off();
        }
    }

    @Test
    public void pointsPagesTurnAndThePkPageOpensTheArena() throws Exception {
        // As a failed purchase leaves it: the points pages still open from the main menu.
        Phone.set("Flags", "state", 3);
        pointsPage();
        // Three forward presses go through the later pages and wrap back to the first one.
        int[] right = {30467, 30468, 30465};
        for (int page : right) {
            Phone.press(-4);
            Phone.waitFor("PointsUploadScreen", "screenState", page);
        }
        // -3 and 52 (KEY_NUM4) each turn one page back.
        Phone.press(-3);
        Phone.waitFor("PointsUploadScreen", "screenState", 30468);
        Phone.press(52);
        Phone.waitFor("PointsUploadScreen", "screenState", 30467);
        Phone.press(-6);
        Phone.waitFor("PointsUploadScreen", "screenState", 0);
        // Opening the arena link must leave the earlier failed state as it was.
        assertEquals(3, Phone.num("Flags", "state"));
        waitForMessage("aid=g_arenaIndex");
    }

    @Test
    public void uploadKeepsTheTypedNumberAndSendsItWithPointsAndHash() throws Exception {
        Object overlay = Phone.overlay();
        // Flag 1633 holds the points to upload, 15.
        Phone.call("Device", "writeFlag", (byte) 15, 1633);
        Sms sms = Sms.deliver();
        try {
            uploadPage();
            Phone.set(overlay, "inputCode", 0L);
            // Each digit is stored as one hex nibble: 1, 2, 3 make 0x123, and -7 then drops the
            // last one, leaving 0x12.
            Phone.press(49);
            Phone.press(50);
            Phone.press(51);
            Phone.press(-7);
            assertEquals(0x12L, Phone.get(overlay, "inputCode"));
            Phone.press(-6);
            Phone.waitFor("Flags", "state", 2);
            // The expected hash is the first and last bytes of the text's MD5, in lowercase hex.
            byte[] md5 = MessageDigest.getInstance("MD5").digest("85 017 12 15".getBytes("UTF-8"));
            String hash = String.format("%02x%02x", md5[0], md5[15]);
            assertEquals("sms://10660003 1003 85 017 12 15 " + hash + "#Z600", sms.sent.get(0));
            assertEquals(2, record(1425, 0));
            assertEquals(1, record(1425, 1));
            Phone.waitFor("PointsUploadScreen", "screenState", 30467);
            // Cancelling with no digits neither sends nor clears the saved number.
            uploadPage();
            Phone.set(overlay, "inputCode", 0L);
            Phone.press(-7);
            Phone.waitFor("PointsUploadScreen", "screenState", 30467);
            assertEquals(1, sms.sent.size());
            assertEquals(2, record(1425, 0));
        } finally {
            sms.off();
        }
        // With delivery off, the upload fails with state 3, and -7 closes the overlay.
        uploadPage();
        Phone.press(-6);
        Phone.waitFor("Flags", "state", 3);
        Phone.press(-7);
        Phone.waitFor("PointsUploadScreen", "screenState", 0);
    }

    @Test
    public void linkPromptHandsItsUrlToThePlatformAndComesBack() throws Exception {
        Phone.go(2);
        Phone.call("Device", "writeFlag", (byte) 0, 1713);
        // A prompt with a URL opens state 17413; confirming it sets flag 1713 and hands the URL to
        // the platform.
        Phone.call(Phone.overlay(), "setPrompt", "http://games.example/x", "a|b", "ok", true);
        Phone.waitFor("PointsUploadScreen", "screenState", 17413);
        Phone.press(-6);
        Phone.waitFor("PointsUploadScreen", "screenState", 0);
        assertEquals((byte) 1, Phone.call("Device", "readFlag", 1713));
        waitForMessage("http://games.example/x");
    }

    @Test
    public void rulesScrollOnlyAsFarAsTheirLastPage() throws Exception {
        Object overlay = Phone.overlay();
        Phone.go(2);
        Phone.set(overlay, "scrollIndex", 0);
        Phone.call("PointsUploadScreen", "setState", 30468);
        int lines = Phone.num(Phone.get(overlay, "ruleTable"), "numLines");
        for (int i = 0; i < lines; i++) {
            Phone.press(-2);
        }
        // Scrolling stops 12 lines before the end: a 30-line table stops at 18.
        assertEquals(lines - 12, Phone.num(overlay, "scrollIndex"));
        for (int i = 0; i < lines; i++) {
            Phone.press(50);
        }
        // Scrolling back with 50 (KEY_NUM2) stops at 0.
        assertEquals(0, Phone.num(overlay, "scrollIndex"));
    }

    @Test
    public void qqNumberStopsAt13Digits() throws Exception {
        Object overlay = Phone.overlay();
        uploadPage();
        // Twelve digits are already stored; one more digit fits as the 13th, and any after that is
        // ignored.
        Phone.set(overlay, "inputCode", 0x123456789012L);
        Phone.press(57);
        assertEquals(0x1234567890129L, Phone.get(overlay, "inputCode"));
        Phone.press(57);
        assertEquals(0x1234567890129L, Phone.get(overlay, "inputCode"));
    }
}
