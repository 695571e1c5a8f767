/*
 * Drives the running game through Phone: queues screens, presses keys, waits for static state
 * fields and reads or writes the save bytes by reflection. All tests share one emulator and its
 * static state, so each test first goes to the screen it needs and sets the save bytes it depends
 * on.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The start, the sound prompts, saved progress and pause. */
public class DeviceTest {
    @Test
    public void startShowsSoundPromptThenTitleThenMainMenu() throws Exception {
        Phone.start();
        // The constructor queues state 7 before its thread starts, so 7 is the first state seen.
        assertEquals(7, Phone.firstState);
        assertNotNull(Phone.get(Phone.map(), "digitImage"));
        Phone.go(7);
        // The OK press on the prompt leads to state 0; from there key 57 (KEY_NUM9) reaches the
        // main menu, state 2.
        Phone.press(-6);
        Phone.waitFor("GameScreen", "currentState", 0);
        Phone.press(57);
        Phone.waitFor("GameScreen", "currentState", 2);
    }

    @Test
    public void soundPromptSetsVolumeAndMenuMusicPlaysOnlyWhenOn() throws Exception {
        Phone.go(2);
        Phone.go(8);
        // Declining the prompt must leave the volume at 0 and no music.
        Phone.press(-7);
        Phone.waitFor("GameScreen", "currentState", 2);
        assertEquals(0, Phone.num("Device", "volume"));
        assertNull(Phone.get("Device", "music"));
        Phone.go(8);
        Phone.press(-6);
        Phone.waitFor("GameScreen", "currentState", 2);
        // Waits one frame after arriving at the menu before the music is checked.
        Phone.frames(1);
        assertEquals(100, Phone.num("Device", "volume"));
        assertSame(Phone.get("GameScreen", "cmdBack"), Phone.get("Device", "music"));
    }

    @Test
    public void savedProgressIsReadBackAfterRestart() throws Exception {
        Phone.start();
        Phone.call("Device", "writeRecord", -123456, 1652, 0);
        Phone.call("Device", "writeFlag", (byte) 7, 1713);
        Phone.call("Device", "saveRecords");
        // Zeroing the bytes in memory proves the values read next come from the record store
        // through init.
        Phone.set("Device", "records", new byte[1714]);
        Phone.call("Device", "init");
        assertEquals(-123456, Phone.call("Device", "readRecord", 1652, 0));
        assertEquals((byte) 7, Phone.call("Device", "readFlag", 1713));
    }

    @Test
    public void pauseReturnsOnOkAndLeavesOnBack() throws Exception {
        Phone.go(4);
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.waitFor("GameScreen", "currentState", 6);
        Phone.press(-6);
        Phone.waitFor("GameScreen", "currentState", 4);
        // hideNotify is called directly on the canvas and must queue the same pause screen as
        // pauseApp.
        Phone.call(Phone.get(MIDletBridge.getCurrentMIDlet(), "device"), "hideNotify");
        Phone.waitFor("GameScreen", "currentState", 6);
        Phone.press(-7);
        Phone.waitFor("GameScreen", "currentState", 2);
    }

    @Test
    public void imageCacheKeepsTheMostRecentlyUsedImages() throws Exception {
        // The test expects room for two images: reading 2 evicts the least recently used image, 1,
        // while 0, just used, stays cached.
        Object reader = Phone.cls("BinImageReader").getConstructor(char.class, int.class, int.class)
                .newInstance('p', 76, 2);
        Object first = Phone.call(reader, "getImage", 0);
        Object second = Phone.call(reader, "getImage", 1);
        assertSame(first, Phone.call(reader, "getImage", 0));
        Phone.call(reader, "getImage", 2);
        assertSame(first, Phone.call(reader, "getImage", 0));
        assertNotSame(second, Phone.call(reader, "getImage", 1));
    }
}
