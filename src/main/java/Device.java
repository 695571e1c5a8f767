/*
 * Runs the game on its own thread, started last by the constructor. Each frame, of about 80 ms,
 * latches the keys the key callbacks stored, stops the music once the volume is 0, advances and
 * paints the GameScreen, flushes, then clears the keys. The static helpers share the current
 * Graphics, the save bytes, one Random and the playing music. The save bytes are one RecordStore
 * record: init loads it into records, and saveRecords and quit write it back.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The canvas that runs the game: the frame loop, keys, save data, drawing helpers and sounds.
 */
public final class Device extends GameCanvas implements Runnable {
    static final int NO_KEY = 268435455;
    /**
     * Set by run before its first frame, so the drawing helpers work only from within a frame.
     */
    static Graphics canvas;                  // 当前帧的画笔
    static Font font = Font.getDefaultFont();
    /**
     * The key pressed since the last frame, and the key pressed or repeated; 268435455 is no key.
     */
    static int keyCode = NO_KEY;
    static int lastKey = NO_KEY;
    static int keyRepeat;                    // 按住时的重复次数, 按下时为 0
    static int volume;                       // 0 或 100
    /**
     * Written by the key callbacks and moved into keyCode and lastKey at the start of a frame. If
     * two presses come within one frame, only the later one is seen.
     */
    private static int pressedKey = NO_KEY;
    private static int repeatedKey = NO_KEY;
    /**
     * The save data: byte offsets, int slots 4 bytes apart. The highest offset used is 1713.
     */
    private static byte[] records = new byte[1714];
    private static Random generator = new Random();
    private static Command music;            // 正在播放的背景音乐
    private GameScreen game;

    public Device() {
        // False keeps key events flowing to keyPressed and keyRepeated.
        super(false);
        setFullScreenMode(true);
        this.game = new GameScreen(this);
        try {
            this.game.loadAssets();
            this.game.initCommands();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        // 先显示音效提示, 再到标题
        GameScreen.setNextState(7);
        // The thread starts only after the assets and the first state are ready, since run
        // advances the game at once.
        new Thread(this).start();
    }

    public void run() {
        canvas = getGraphics();
        canvas.setFont(font);
        while (true) {
            // Frame start time, used to keep frames about 80 ms apart.
            long start = System.currentTimeMillis();
            // A key that came in during the last frame is seen by this one.
            keyCode = pressedKey;
            lastKey = repeatedKey;
            pressedKey = NO_KEY;
            repeatedKey = NO_KEY;
            // Checked each frame, so turning the volume to 0 ends the looping menu music on the
            // next frame.
            if (volume == 0 && music != null) {
                music.stop();
                music = null;
            }
            this.game.advanceState();
            this.game.paint(canvas);
            flushGraphics();
            // Cleared after the frame, so a key acts on exactly one frame; the tests wait for this
            // to know a press was handled.
            keyCode = NO_KEY;
            lastKey = NO_KEY;
            try {
                // Sleeps for what is left of 80 ms: a 30 ms frame sleeps 50 ms, and a 100 ms frame
                // still sleeps 1 ms, so other threads get time.
                Thread.sleep(Math.max(1, 80 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
                // An interrupt is the only way out of the loop.
                return;
            }
        }
    }

    /**
     * A fresh press restarts the repeat count, so keyRepeat counts only the repeats of the key now
     * held.
     */
    protected void keyPressed(int key) {
        pressedKey = key;
        repeatedKey = key;
        keyRepeat = 0;
    }

    protected void keyRepeated(int key) {
        repeatedKey = key;
        keyRepeat++;
    }

    /**
     * The canvas losing the screen queues state 6, the same state pauseApp queues.
     */
    protected void hideNotify() {
        GameScreen.setNextState(6);
    }

    /**
     * Copies at most 1714 bytes. A shorter saved record leaves the rest of records as it was, and
     * any failure keeps the bytes already in memory.
     */
    static void init() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                byte[] saved = store.getRecord(1);
                System.arraycopy(saved, 0, records, 0, Math.min(saved.length, records.length));
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * The data always lives in record 1: the first save adds it, later saves overwrite it.
     * Failures are dropped, so a save can be lost silently.
     */
    static void saveRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, records, 0, records.length);
            } else {
                store.addRecord(records, 0, records.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static byte readFlag(int offset) {
        return records[offset];
    }

    static void writeFlag(byte value, int offset) {
        records[offset] = value;
    }

    /**
     * Big-endian int at offset plus 4 per slot: offset 1652, slot 2 reads bytes 1660 to 1663. The
     * & 0xff stops sign extension, so -123456 reads back exactly.
     */
    static int readRecord(int offset, int slot) {
        offset += slot << 2;
        return (records[offset] & 0xff) << 24 | (records[offset + 1] & 0xff) << 16
                | (records[offset + 2] & 0xff) << 8 | records[offset + 3] & 0xff;
    }

    /**
     * Same layout as readRecord; each byte cast keeps the low 8 bits of the shifted value.
     */
    static void writeRecord(int value, int offset, int slot) {
        offset += slot << 2;
        records[offset] = (byte) (value >> 24);
        records[offset + 1] = (byte) (value >> 16);
        records[offset + 2] = (byte) (value >> 8);
        records[offset + 3] = (byte) value;
    }

    /**
     * A random number from min to max, both included.
     */
    static int random(int min, int max) {
        // random(3, 5) takes nextInt(3), which is 0 to 2, giving 3 to 5. If max is below min,
        // nextInt gets a non-positive bound and throws.
        return min + generator.nextInt(max - min + 1);
    }

    static int randomBelow(int n) {
        return generator.nextInt(n);
    }

    /**
     * One step up; past the end it wraps to 0, or stays at the end when wrap is false.
     */
    static int nextValue(int value, int count, boolean wrap) {
        // With count 5: value 3 gives 4, and value 4 gives 0 when wrapping, or else stays at 4.
        if (++value < count) {
            return value;
        }
        return wrap ? 0 : count - 1;
    }

    /**
     * With count 5: value 0 gives 4 when wrapping, or else stays at 0.
     */
    static int prevValue(int value, int count, boolean wrap) {
        if (--value >= 0) {
            return value;
        }
        return wrap ? count - 1 : 0;
    }

    static void drawRegion(Image img, int x, int y, int srcX, int srcY, int width, int height) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y place the region's top-left
        // corner.
        canvas.drawRegion(img, srcX, srcY, width, height, Sprite.TRANS_NONE, x, y, 20);
    }

    static void drawImageFlipped(Image img, int x, int y, int anchor) {
        canvas.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
    }

    static void setColor(int color) {
        canvas.setColor(color);
    }

    static void prepareScreen(int color) {
        canvas.setColor(color);
        // Clears a fixed 176 by 208 area, whatever the canvas size.
        canvas.fillRect(0, 0, 176, 208);
    }

    /**
     * Plays the sound looping as the menu music, while the sound is on.
     */
    static void setCommand(Command command) {
        // The old music always stops. With the volume at 0, music stays null, so resume has
        // nothing to restart.
        if (music != null) {
            music.stop();
        }
        music = null;
        if (volume > 0) {
            music = command;
            music.play(true);
        }
    }

    /**
     * Plays the sound once, while the sound is on.
     */
    static void fireCommand(Command command) {
        if (volume > 0) {
            command.play(false);
        }
    }

    /**
     * Keeps the music reference, so resume can start it again; a new player plays it from the
     * beginning.
     */
    static void suspend() {
        if (music != null) {
            music.stop();
        }
    }

    static void resume() {
        if (music != null) {
            music.play(true);
        }
    }

    /**
     * Saves first, since notifyDestroyed does not call destroyApp.
     */
    static void quit() {
        saveRecords();
        Gamelet.instance.notifyDestroyed();
    }
}
