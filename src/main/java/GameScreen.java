/*
 * Runs a game's menu screens and score pages on a 176x208 canvas as a state machine. loadAssets
 * and initCommands build the image readers, text tables, map and overlay that the screens draw
 * from, so both must run before the first paint. Each frame, paint either hands the frame to the
 * overlay or dispatches on the static currentState. The screen methods read Device.lastKey and
 * queue a new state with setNextState, and advanceState applies it later, saving previousState so
 * the help, pause and sound screens can return to it. selectedRow, iconOffset and the shared
 * wheelPhases carry cursor and animation state between frames and screens.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Only advanceState changes it. paint dispatches on it, and at -1 nothing is drawn.
     */
    private static int currentState;       // 当前状态
    /**
     * -1 means no change is pending. A request made while a screen is painted takes effect only
     * when advanceState next runs, not in the current frame.
     */
    private static int nextState = -1;     // 下一个状态
    /**
     * The help, pause and sound screens queue this value to go back to whichever screen opened
     * them.
     */
    private static int previousState = -1; // 上一个状态
    /**
     * Column cursor of the level grid. advanceState clears it on every state change before state
     * 11 sets it again.
     */
    private static int selectedCol;        // 选中的列
    /**
     * Blink counter for the level grid, cycled through 0..7. It is also cleared on every state
     * change.
     */
    static int animFrame;                   // 动画帧
    /**
     * Row cursor shared by the main menu, options, mode menu and level grid. States 2, 3, 10, 20,
     * 23 and 24 reset it to 0 on entry.
     */
    private int selectedRow;               // 选中的行
    private PuzzleScreen map;              // 地图对象
    private StringUtil textTable;          // 文本表
    /**
     * Ranges over 0..pageCount-1 and is reset to 0 whenever the help state is entered.
     */
    private int pageIndex;                 // 当前页
    private int pageCount;                 // 总页数
    private int lineCount;                 // 总行数
    /**
     * Selects which cell background, image 48 plus this value, the menus draw under their glyphs.
     * It is re-rolled on entering states 0, 2, 10, 20, 23 and 24.
     */
    private int iconOffset;                // 图标偏移量
    private static Command cmdBack;
    static Command cmdOk;
    private static Command cmdSelect;
    static Command cmdFire;
    static Command cmdDirection;
    private static Command cmdStep;
    private static Command cmdAction;
    private BinImageReader images;         // 图片1
    BinImageReader sprites;        // 图片2
    /**
     * Per-slot phases fed to bounceOffset. Each is advanced by one and wrapped at 18 whenever it
     * is drawn, and the differing start values make the items bounce out of step. drawMenuScreen
     * uses slots 0..4 and drawSelectableRows uses one slot per cell, so both screens advance the
     * same phases.
     */
    private byte[] wheelPhases = new byte[]{3, 12, 0, 6, 15, 9};  // 动画相位
    private StringUtil labels;             // 标签表
    private String downloadText = "\u514d\u8d39(\u4e0d\u542b\u901a\u4fe1\u8d39)\u4e0b\u8f7d|\u201c\u660e\u661f\u6597\u5730\u4e3b\u201d,|\u4ee5\u641e\u7b11\u4e3a\u6e38\u620f\u5b97\u65e8,|\u6076\u641e\u7684\u8868\u60c5,\u8bd9\u8c10\u7684\u5bf9\u767d|\u8ba9\u60a8\u611f\u53d7\u6597\u5730\u4e3b\u5e26\u6765|\u7684\u65e0\u7a77\u4e50\u8da3\uff01";  // 下载提示
    private String downloadUrl = "http://games.example/download";  // 下载地址
    /**
     * Whenever the static PointsUploadScreen.screenState is positive, paint gives the whole frame
     * to this object.
     */
    public PointsUploadScreen overlay;      // 积分上传界面


    /**
     * currentState starts at -1, which paint's default branch ignores, so nothing is drawn until a
     * state is queued and advanceState applies it.
     */
    public GameScreen(Device device) {
        currentState = -1;
    }

    public final void loadAssets() throws IOException {
        new OrderSender().send("YOUR_APP_ID");
        // Device.init runs before the overlay and map are constructed, which receive this screen.
        Device.init();
        overlay = new PointsUploadScreen(this);
        this.map = new PuzzleScreen(this);

        // The 'r' resource is consumed as one sequential stream: overlay data, digit strip,
        // levels, shapes, help text, then labels. The read order must match the data's layout, or
        // every later read is misparsed.
        BinImageReader reader = new BinImageReader('r', 0, 0);
        this.overlay.loadData(reader);

        this.map.digitImage = reader.readNextImage();
        this.map.loadLevels(reader.getStream());
        this.map.loadShapes(reader.getStream());

        this.textTable = new StringUtil(reader.getStream());
        this.lineCount = this.textTable.numLines;
        // Rounds up to whole 11-line pages. For example, 25 lines give 2 full pages plus 1 for the
        // remainder, so 3.
        this.pageCount = this.textTable.numLines / 11;
        if (this.lineCount % 11 != 0) {
            ++this.pageCount;
        }

        this.labels = new StringUtil(reader.getStream());
        reader.close();
        this.images = new BinImageReader('p', 76, 25);
        this.images.close();
        // The map draws from this same image reader.
        this.map.images = this.images;
    }

    public final void initCommands() throws IOException {
        // 初始化命令
        cmdBack = new Command(0);
        cmdOk = new Command(1);
        cmdSelect = new Command(2);
        // The codes are passed to Device.fireCommand and setCommand by the screens below. cmdFire
        // alone is numbered 103.
        cmdFire = new Command(103);
        cmdDirection = new Command(4);
        cmdStep = new Command(5);
        cmdAction = new Command(6);
        // Most screens draw their background from sprites image 6, so this must be loaded before
        // the first paint.
        this.sprites = new BinImageReader('b', 17, 3); // 读取图片
        this.sprites.close();
    }

    /**
     * Applies a queued state once. It records the old state as previousState, clears the queue,
     * resets the column cursor and blink counter, then runs the per-state setup. With nothing
     * queued it returns immediately, so it can be called every frame.
     */
    public final void advanceState() {
        // 推进状态
        if (nextState < 0) {
            return;
        }
        previousState = currentState;
        currentState = nextState;
        nextState = -1;
        selectedCol = 0;
        animFrame = 0;
        switch (currentState) {
            case 0:
                this.iconOffset = Device.random(0, 6);
                Device.setCommand(cmdBack);
                return;
            case 2:
                // Entering the main menu drops the cached images of both readers.
                this.images.clearCache();
                this.sprites.clearCache();
                Device.setCommand(cmdBack);
                this.selectedRow = 0;
                this.iconOffset = Device.random(0, 6);
                return;
            case 3:
                this.selectedRow = 0;
                // Keeps both settings in 0..9, because the options screen shows each as a single
                // digit cropped at source y 14 times the value.
                this.map.startLevel %= 10;
                this.map.garbageRows %= 10;
                return;
            case 4:
                this.pageIndex = 0;
                return;
            case 5:
            case 9:
                return;
            case 8:
                this.sprites.clearCache();
                return;
            case 10:
                this.selectedRow = 0;
                this.iconOffset = Device.random(0, 6);
                return;
            case 11:
                // Puts the cursor on the highest unlocked level of the 5-wide grid: a flag of 12
                // gives row 2, column 2. With all 35 solved it stays on the last cell.
                int level = Math.min(Device.readFlag(385), 34);
                this.selectedRow = level / 5;
                this.selectedCol = level % 5;
                break;
            case 16:
                this.sprites.clearCache();
                return;
            case 17:
            case 18:
            case 19:
                return;
            case 20:
                this.selectedRow = 0;
                this.iconOffset = Device.random(0, 6);
                this.sprites.clearCache();
                return;
            case 21:
                return;
            case 23:
                this.selectedRow = 0;
                this.iconOffset = Device.random(0, 6);
                return;
            case 24:
                this.selectedRow = 0;
                this.iconOffset = Device.random(0, 6);
                return;
            default:
                break;
        }
    }

    /**
     * Only stores the request. A second call before advanceState runs overwrites the first, so the
     * last request of a frame wins.
     */
    public static void setNextState(int state) {
        // 设置下一个状态
        nextState = state;
    }

    /**
     * Soft-key caption at the lower left with anchor 20, TOP|LEFT. drawRightLabel uses 24,
     * TOP|RIGHT, so its text ends at x 170.
     */
    public static void drawLeftLabel(String text, int color) {
        // 绘制左侧标签
        Device.canvas.setColor(color);
        Device.canvas.drawString(text, 6, 193, 20);
    }

    public static void drawRightLabel(String text, int color) {
        // 绘制右侧标签
        Device.canvas.setColor(color);
        Device.canvas.drawString(text, 170, 193, 24);
    }

    /**
     * Draws two cells 19 px apart at y 189. The background is image 50 when highlighted, otherwise
     * 48. Each cell gets one 13x13 half of an icon from image 63 on sheet row iconRow: the left
     * half from source x 0, the right from x 13. Screens pair a highlighted pair at x 2 with
     * drawCell's plain pair at x 138 as the two soft-key hints.
     */
    private static void drawCellPair(BinImageReader reader, int iconRow, int x, boolean highlighted) {
        // 绘制单元格对
        Device.canvas.drawImage(reader.getImage(highlighted ? 50 : 48), x, 189, 20);
        Device.canvas.drawImage(reader.getImage(highlighted ? 50 : 48), x + 19, 189, 20);
        Device.drawRegion(reader.getImage(63), x + 2, 191, 0, iconRow * 13, 13, 13);
        Device.drawRegion(reader.getImage(63), x + 21, 191, 13, iconRow * 13, 13, 13);
    }

    public static void drawCell(BinImageReader reader, int iconRow) {
        // 绘制单元格
        drawCellPair(reader, iconRow, 138, false);
    }

    /**
     * Both handles input and draws, since each screen method reads Device.lastKey. While the
     * overlay is up, the screen underneath is neither drawn nor updated.
     */
    public final void paint(Graphics g) {
        if (PointsUploadScreen.screenState > 0) {
            // 绘制积分上传界面
            this.overlay.render(g);
            return;
        }
        switch (currentState) {
            case 0:
                paintTitleScreen(g);
                return;
            case 2:
                paintMainMenu(g);
                return;
            case 3:
                paintOptionsScreen(g);
                return;
            case 4:
                paintHelpPage(g);
                return;
            case 5:
                return;
            case 6:
                drawPauseScreen(g);
                return;
            case 7:
                drawFirstSoundPrompt(g);
                return;
            case 8:
                drawSoundPromptScreen(g);
                return;
            case 9:
                return;
            case 10:
                paintModeMenu(g);
                return;
            case 11:
                paintLevelSelectScreen(g);
                break;
            case 16:
                // During play, key handling and the game step run here before drawing, so the game
                // advances once per painted frame.
                this.map.handleKey();
                this.map.tick();
                this.map.paintPlaying(g);
                return;
            case 17:
                paintStartMenu(g);
                return;
            case 18:
                this.map.paintWin(g);
                return;
            case 19:
                this.map.paintGameOver(g);
                return;
            case 20:
                this.map.paintOptions(g);
                return;
            case 21:
                return;
            case 22:
                this.map.paintPieceChoice(g);
                return;
            case 23:
                this.map.paintLevelCleared(g);
                return;
            case 24:
                this.map.paintLevelFailed(g);
                return;
            case 25:
                paintTrialNotice(g);
                return;
            default:
                break;
        }
    }

    private void paintTitleScreen(Graphics g) {
        // Any lastKey other than NO_KEY queues the main menu. The title is still drawn this
        // frame.
        if (Device.lastKey != Device.NO_KEY) {
            setNextState(2);
        }
        drawMenuScreen(g);
        // Six cells at x 32, 51 … 127, each showing column i of image 66's first glyph row.
        int x = 32;
        for (int i = 0; i < 6; i++) {
            g.drawImage(this.images.getImage(48 + this.iconOffset), x, 170, 20);
            Device.drawRegion(this.images.getImage(66), x + 2, 172, i * 13, 0, 13, 13);
            x += 19;
        }
    }

    /**
     * Shows only the selected item, as a centered strip of glyph cells with arrows on both sides.
     * Left and right cycle the seven rows with wrap-around.
     */
    private void paintMainMenu(Graphics g) {
        drawMenuScreen(g);
        // 每 4 位表示一个菜单项
        int items = 27865696;
        // Picks the selected row's 4-bit entry. For row 4, the shift of 16 gives 9. Rows 0..6 give
        // 0, 6, 2, 3, 9, 10 and 1.
        int glyphRow = items >> (this.selectedRow << 2) & 0xf;
        // Adds a packed 2-bit extra width to a base of 4 cells. Glyph rows 6 and 9 get 5 cells,
        // row 10 gets 6, and every other row gets 4.
        int cellCount = 4 + (2363392 >> (glyphRow << 1) & 3);
        // Centers cellCount cells of 17 px with 2 px gaps on the 176 px screen. For 5 cells, (176
        // - 85 - 8) >> 1 = 41.
        int x = 176 - cellCount * 17 - (cellCount - 1 << 1) >> 1;
        // -1 means nothing was chosen this frame, so neither switch below acts.
        int choice = -1;
        switch (Device.lastKey) {
            case -6:
            case -5:
            case 53:
                choice = items >> (this.selectedRow << 2) & 0xf;
                Device.fireCommand(cmdSelect);
                break;
            case -4:
            case 54:
                this.selectedRow = Device.nextValue(this.selectedRow, 7, true);
                break;
            case -3:
            case 52:
                this.selectedRow = Device.prevValue(this.selectedRow, 7, true);
                break;
            default:
                break;
        }
        for (int i = 0; i < cellCount; i++) {
            g.drawImage(this.images.getImage(48 + this.iconOffset), x, 170, 20);
            Device.drawRegion(this.sprites.getImage(15), x + 2, 172, i * 13, glyphRow * 13, 13, 13);
            x += 19;
        }
        g.drawImage(this.images.getImage(47), 15, 173, 20);
        Device.drawImageFlipped(this.images.getImage(47), 146, 173, 20);
        // Acts on the choice only after the strip is drawn, so this frame is complete before the
        // state changes.
        switch (choice) {
            case 0:
                setNextState(10);
                break;
            case 1:
                // Choice 1 suspends the device. When flag 1713 is 0 it opens the overlay prompt
                // with true as the last argument and stays suspended; otherwise it resumes
                // immediately.
                Device.suspend();
                if (Device.readFlag(1713) == 0) {
                    this.overlay.setPrompt(this.downloadUrl, this.downloadText, "\u4e0b\u8f7d", true);
                    return;
                }
                Device.resume();
                return;
            case 2:
                setNextState(4);
                break;
            case 3:
                setNextState(8);
                break;
            case 6:
                this.overlay.setPrompt(this.downloadUrl, this.downloadText, "\u4e0b\u8f7d", false);
                break;
            default:
                break;
        }
        // Values 9 and 10 reset Flags.state and open overlay states directly. Choice 9 also sets
        // menuFlags to 4 and returns before choice 10's scroll reset.
        switch (choice) {
            case 9:
                Flags.state = 0;
                this.overlay.menuFlags = 4;
                PointsUploadScreen.setState(17413);
                return;
            case 10:
                Flags.state = 0;
                PointsUploadScreen.setState(30465);
                this.overlay.scrollIndex = 0;
                this.overlay.active = true;
                break;
            default:
                break;
        }
    }

    /**
     * Two settings, start level and garbage rows, each shown as one digit from the map's digit
     * strip. Up and down toggle between the two rows, and left and right change the selected
     * value. OK starts the game and sets flag 417, which makes paintModeMenu drop its first row
     * from then on.
     */
    private void paintOptionsScreen(Graphics g) {
        g.drawImage(this.sprites.getImage(6), 0, 0, 20);
        g.drawImage(this.images.getImage(59), 30, 30, 20);
        g.drawImage(this.images.getImage(16), 35, 57, 20);
        Device.drawRegion(this.map.digitImage, 85, 58, 0, 14 * this.map.startLevel, 10, 14);
        g.drawImage(this.images.getImage(60), 30, 100, 20);
        g.drawImage(this.images.getImage(16), 35, 127, 20);
        Device.drawRegion(this.map.digitImage, 85, 128, 0, 14 * this.map.garbageRows, 10, 14);
        drawCellPair(this.images, 0, 2, true);
        drawCell(this.images, 4);
        // The arrows at y 59 or 129 line up with the digits drawn at y 58 and 128 for rows 0 and
        // 1.
        g.drawImage(this.images.getImage(47), 40, 59 + this.selectedRow * 70, 20);
        Device.drawImageFlipped(this.images.getImage(47), 125, 59 + this.selectedRow * 70, 20);
        switch (Device.lastKey) {
            case -7:
                setNextState(10);
                return;
            case -6:
            case -5:
            case 53:
                this.map.startGame(this.map.startLevel, this.map.garbageRows);
                Device.writeFlag((byte) 1, 417);
                Device.saveRecords();
                Device.fireCommand(cmdAction);
                return;
            case -4:
            case 54:
                switch (this.selectedRow) {
                    case 0:
                        this.map.startLevel = Device.nextValue(this.map.startLevel, 10, false);
                        break;
                    case 1:
                        this.map.garbageRows = Device.nextValue(this.map.garbageRows, 10, false);
                        break;
                    default:
                        break;
                }
                Device.fireCommand(cmdStep);
                return;
            case -3:
            case 52:
                switch (this.selectedRow) {
                    case 0:
                        this.map.startLevel = Device.prevValue(this.map.startLevel, 10, false);
                        break;
                    case 1:
                        this.map.garbageRows = Device.prevValue(this.map.garbageRows, 10, false);
                        break;
                    default:
                        break;
                }
                Device.fireCommand(cmdStep);
                return;
            case -2:
            case -1:
            case 50:
            case 56:
                this.selectedRow++;
                // Masking with 1 makes both up and down simply toggle between rows 0 and 1.
                this.selectedRow &= 1;
                break;
            default:
                break;
        }
    }

    /**
     * Back queues previousState, so help returns to whichever screen opened it.
     */
    private void paintHelpPage(Graphics g) {
        switch (Device.lastKey) {
            case -7:
                setNextState(previousState);
                break;
            case -4:
            case 54:
                this.pageIndex = Device.nextValue(this.pageIndex, this.pageCount, false);
                break;
            case -3:
            case 52:
                this.pageIndex = Device.prevValue(this.pageIndex, this.pageCount, false);
                break;
            default:
                break;
        }
        g.drawImage(this.sprites.getImage(6), 0, 0, 20);
        g.setColor(16776960);
        g.setColor(16777215);
        // The left arrow appears only when an earlier page exists, and the right arrow only before
        // the last page.
        if (this.pageIndex > 0) {
            g.drawImage(this.images.getImage(47), 0, 104, 20);
        }
        if (this.pageIndex < this.pageCount - 1) {
            Device.drawImageFlipped(this.images.getImage(47), 176, 104, 24);
        }
        int y = 23;
        int line = this.pageIndex * 11;
        for (int i = 0; i < 11 && line < this.lineCount; i++, line++) {
            g.drawString(this.textTable.getLine(line), 15, y, 20);
            y += 14;
        }
        drawShadowText(g, "- " + (this.pageIndex + 1) + "/" + this.pageCount + " -", 88, 194, 17, 0, 16777215);
        drawCell(this.images, 4);
    }

    /**
     * Draws the background, the centered logo and five bouncing items. Each call advances the five
     * phases, so the items move once per frame on the title and main menu.
     */
    private void drawMenuScreen(Graphics g) {
        g.drawImage(this.sprites.getImage(6), 0, 0, 20);
        g.drawImage(this.images.getImage(70), 88, 70, 17);

        for (int i = 0; i < 5; i++) {
            g.drawImage(this.images.getImage(71 + i), 32 + i * 28,
                    60 + bounceOffset(this.wheelPhases[i]), 3);
            this.wheelPhases[i]++;
            this.wheelPhases[i] %= 18;
        }
    }

    /**
     * Handles OK and up/down over rowCount stacked rows, then draws them 25 px apart from top. Row
     * r shows the glyph row in entry r of items, taken from sprites image sheet. Only the selected
     * row bounces, by half of bounceOffset, advancing its cells' phases. Returns the selected
     * row's entry when OK was pressed this frame, otherwise -1.
     */
    final int drawSelectableRows(Graphics g, int sheet, int rowCount, int items, int top) {
        int choice = -1;
        switch (Device.lastKey) {
            case -6:
            case -5:
            case 53:
                choice = items >> (this.selectedRow << 2) & 15;
                Device.fireCommand(cmdSelect);
                break;
            case -2:
            case 56:
                this.selectedRow = Device.nextValue(this.selectedRow, rowCount, true);
                break;
            case -1:
            case 50:
                this.selectedRow = Device.prevValue(this.selectedRow, rowCount, true);
                break;
            default:
                break;
        }

        for (int row = 0; row < rowCount; ++row) {
            int glyphRow = items >> (row << 2) & 15;
            int cellCount = 4 + (2363392 >> (glyphRow << 1) & 3);
            int x = 176 - cellCount * 17 - (cellCount - 1 << 1) >> 1;

            for (int cell = 0; cell < cellCount; ++cell) {
                int bounce = 0;
                if (row == this.selectedRow) {
                    bounce = bounceOffset(this.wheelPhases[cell]) / 2;
                    this.wheelPhases[cell]++;
                    this.wheelPhases[cell] %= 18;
                }

                int y = top + bounce + (row * 25);
                g.drawImage(this.images.getImage(48 + this.iconOffset), x, y, 20);
                Device.drawRegion(this.sprites.getImage(sheet), x + 2, y + 2, cell * 13, glyphRow * 13, 13, 13);
                x += 19;
            }
        }

        return choice;
    }

    /**
     * Outlines the text by drawing four black copies one pixel left, right, up and down, then the
     * colored copy on top. All copies are centered at x 88 with anchor 17, TOP|HCENTER.
     */
    private static void drawShadowText(Graphics g, String text, int x, int y, int anchor, int shadowColor, int color) {
        g.setColor(0);
        g.drawString(text, 87, y, 17);
        g.drawString(text, 89, y, 17);
        g.drawString(text, 88, y - 1, 17);
        g.drawString(text, 88, y + 1, 17);
        g.setColor(color);
        g.drawString(text, 88, y, 17);
    }

    /**
     * Draws value from a tall strip of stacked 14 px digit cells. The clip is narrowed to a window
     * length*10 wide and 14 tall, and each digit's strip is drawn shifted up by digit*14 so only
     * that cell shows. For 305, the left edge is 147 - 15 = 132 and the '3' is drawn at y - 42.
     */
    public static int drawDigits(Graphics g, Image digits, int x, int y, int value, int minDigits, boolean padWithZeros, int anchor, int digitWidth, int digitHeight) {
        String text = Long.toString(value);
        int length;
        if ((length = text.length()) < 0) {
            text = "@@@@@@@@@@@@@@@@".substring(0, 0 - length) + text;
            length = 0;
        }

        x = 147 - (length * 10 >> 1);
        int drawX = x;
        g.setClip(x, y, length * 10, 14);

        for (int i = 0; i < length; ++i) {
            g.drawImage(digits, drawX, y - (text.charAt(i) - 48) * 14, 20);
            drawX += 10;
        }

        // Restores the full-screen clip and returns the left edge of the drawn number.
        g.setClip(0, 0, 176, 208);
        return x;
    }

    // 按打包的步长表累加出弹跳偏移
    private static int bounceOffset(int phase) {
        // Adds one step per phase from 0 to phase inclusive. The first long holds a 4-bit step per
        // segment: values up to 4 count as positive, and larger ones as 4 - step, so 6 adds -2.
        // The second long holds how many phases each segment lasts before the next nibble is used.
        int offset = 0;
        int segment = 0;
        int count = 0;

        for (int i = 0; i <= phase; ++i) {
            int step = (int) ((78433839216L >> (segment << 2)) & 15L);
            offset += step <= 4 ? step : 4 - step;
            if (++count >= ((1173098734098L >> (segment << 2)) & 15L)) {
                count = 0;
                ++segment;
            }
        }

        return offset;
    }

    /**
     * Rounds width and height down to multiples of 9, fills the area, then draws 9x9 border tiles
     * from image 6. A 153x90 panel gives 17 columns and 10 rows.
     */
    public final void drawPanel(Graphics g, int x, int y, int width, int height) {
        int cols = width / 9;
        int rows = height / 9;
        width = cols * 9;
        height = rows * 9;
        g.setColor(16760013);
        g.fillRect(x, y, width, height);

        int i;
        // Top and bottom edge tiles from source x 36 cover columns 2 through cols-3, leaving two
        // columns at each end for the corners.
        for (i = 2; i < cols - 2; ++i) {
            Device.drawRegion(this.images.getImage(6), x + i * 9, y, 36, 0, 9, 9);
            Device.drawRegion(this.images.getImage(6), x + i * 9, y + height - 9, 36, 0, 9, 9);
        }

        for (i = 2; i < rows - 2; ++i) {
            Device.drawRegion(this.images.getImage(6), x, y + i * 9, 18, 0, 9, 9);
            Device.drawRegion(this.images.getImage(6), x + width - 9, y + i * 9, 18, 0, 9, 9);
        }

        // Each corner gets three tiles from source x 63: the (i, j) pairs (0,0), (0,1) and (1,0),
        // leaving (1,1) as plain fill.
        for (i = 0; i < 2; ++i) {
            for (int j = 0; j < 2; ++j) {
                if (j <= 0 || i <= 0) {
                    Device.drawRegion(this.images.getImage(6), x + i * 9, y + j * 9, 63, 0, 9, 9);
                    Device.drawRegion(this.images.getImage(6), x + width - 9 - i * 9, y + j * 9, 63, 0, 9, 9);
                    Device.drawRegion(this.images.getImage(6), x + i * 9, y + height - 9 - j * 9, 63, 0, 9, 9);
                    Device.drawRegion(this.images.getImage(6), x + width - 9 - i * 9, y + height - 9 - j * 9, 63, 0, 9, 9);
                }
            }
        }

    }

    private void drawPauseScreen(Graphics g) {
        // OK (-6, -5, 53) resumes the paused state and back (-7) leaves to the main menu.
        switch (Device.lastKey) {
            case -7:
                setNextState(2);
                break;
            case -6:
            case -5:
            case 53:
                setNextState(previousState);
                break;
            default:
                break;
        }
        g.setColor(197761);
        g.fillRect(0, 90, 176, 16);
        g.fillRect(0, 191, 176, 16);
        g.setColor(16777215);
        g.drawString("\u6682        \u505c", 88, 91, 17);
        drawLeftLabel("\u7ee7\u7eed", 0);
        drawRightLabel("\u9000\u51fa", 0);
    }

    /**
     * Back sets volume 0 and OK sets 100. Either way it continues to the title state 0, while
     * drawSoundPromptScreen returns to previousState instead.
     */
    private void drawFirstSoundPrompt(Graphics g) {
        g.drawImage(this.sprites.getImage(6), 0, 0, 20);
        switch (Device.lastKey) {
            case -7:
                Device.volume = 0;
                setNextState(0);
                break;
            case -6:
            case -5:
            case 53:
                Device.volume = 100;
                setNextState(0);
                break;
            default:
                break;
        }
        g.setColor(16777215);
        g.drawString("\u8981\u6253\u5f00\u97f3\u6548\u5417?", 88, 91, 17);
        drawCellPair(this.images, 2, 2, true);
        drawCell(this.images, 6);
    }

    private void drawSoundPromptScreen(Graphics g) {
        g.drawImage(this.sprites.getImage(6), 0, 0, 20);
        switch (Device.lastKey) {
            case -7:
                Device.volume = 0;
                setNextState(previousState);
                break;
            case -6:
            case -5:
            case 53:
                Device.volume = 100;
                setNextState(previousState);
                break;
            default:
                break;
        }
        drawShadowText(g, "要打开音效吗?", 88, 91, 17, 0, 16777215);
        drawCellPair(this.images, 2, 2, true);
        drawCell(this.images, 6);
    }

    /**
     * items packs six rows whose choices from the top are 5, 0, 2, 3, 1 and 4. Choices 0..3 become
     * map.mode and open the start menu, 4 returns to the main menu, and 5 opens the trial notice
     * with mode 0.
     */
    private void paintModeMenu(Graphics g) {
        g.drawImage(this.sprites.getImage(6), 0, 0, 20);
        // 每 4 位表示一个模式项
        int items = 4272645;
        int count = 6;
        if (Device.readFlag(417) != 0) {
            // Once flag 417 is set, shifting by 4 drops the row for choice 5, and one fewer row is
            // drawn.
            items >>= 4;
            count--;
        }
        int choice;
        switch (choice = drawSelectableRows(g, 16, count, items, 32)) {
            case 0:
            case 1:
            case 2:
            case 3:
                this.map.mode = choice;
                setNextState(17);
                break;
            case 4:
                setNextState(2);
                break;
            case 5:
                this.map.mode = 0;
                setNextState(25);
                break;
            default:
                break;
        }
        // Back is checked here because drawSelectableRows does not handle -7.
        if (Device.lastKey == -7) {
            setNextState(2);
        }
    }

    private void paintTrialNotice(Graphics g) {
        g.drawImage(this.sprites.getImage(6), 0, 0, 20);
        g.setColor(16777215);
        g.drawString("\u672c\u6e38\u620f\u63d0\u4f9b\u4e00\u5c40\u7b80", 88, 69, 17);
        g.drawString("\u5355\u8bd5\u73a9,\u5f00\u542f\"\u6311\u6218,", 88, 83, 17);
        g.drawString("\u89e3\u8c1c,\u75af\u72c2\"\u6a21\u5f0f,", 88, 97, 17);
        g.drawString("\u4f1a\u6709\u66f4\u591a\u73a9\u6cd5\u548c\u7cbe", 88, 111, 17);
        g.drawString("\u5f69\u5185\u5bb9\u7b49\u4f60\u6765\u6311\u6218", 88, 125, 17);
        drawCellPair(this.images, 0, 2, true);
        drawCell(this.images, 4);
        // Only key -6 moves on to the options screen, with map.mode already set to 0 by the mode
        // menu.
        switch (Device.lastKey) {
            case -7:
                setNextState(10);
                break;
            case -6:
                setNextState(3);
                break;
            default:
                break;
        }
    }

    /**
     * Shows 35 levels in 7 rows of 5, numbered row*5+col. Flag 385 gives the unlocked count. Cells
     * below it get the image 61 mark, and the cell equal to it is selectable but unmarked.
     */
    private void paintLevelSelectScreen(Graphics g) {
        g.drawImage(this.sprites.getImage(6), 0, 0, 20);
        byte unlocked = Device.readFlag(385);

        for (int row = 0; row < 7; ++row) {
            int y = 28 + row * 21;
            if (this.selectedRow == row) {
                g.drawImage(this.images.getImage(64), 7, y - 3, 20);
            }

            Device.drawRegion(this.images.getImage(62), 10, y + 4, 0, 13 * row, 32, 13);

            for (int col = 0; col < 5; ++col) {
                int x = 50 + col * 20;
                g.drawImage(this.images.getImage(48 + row), x, y, 20);
                if (row == this.selectedRow && col == this.selectedCol) {
                    // A selected locked cell is greyed. A selected playable cell flashes white
                    // when animFrame is 0, one frame in eight.
                    if (this.selectedRow * 5 + this.selectedCol > unlocked) {
                        g.setColor(8947848);
                        g.fillRect(x, y, 17, 17);
                    } else if (animFrame == 0) {
                        g.setColor(16777215);
                        g.fillRect(x, y, 17, 17);
                    }
                }
                if (unlocked > row * 5 + col) {
                    g.drawImage(this.images.getImage(61), x + 1, y + 1, 20);
                }
            }
        }

        // Wraps at 8. Every cursor move resets it to 0, so the flash shows right after moving.
        animFrame = 7 & ++animFrame;
        drawCellPair(this.images, 0, 2, true);
        drawCell(this.images, 4);
        switch (Device.lastKey) {
            case -7:
                setNextState(10);
                return;
            case -6:
            case -5:
            case 53:
                // With flag 12, cells 0..12 are playable, and cell 12 starts level 13, since
                // startGame receives a 1-based level.
                if (this.selectedRow * 5 + this.selectedCol <= unlocked) {
                    this.map.startGame(this.selectedRow * 5 + this.selectedCol + 1, 0);
                    Device.fireCommand(cmdAction);
                    return;
                }
                break;
            case -4:
            case 54:
                animFrame = 0;
                this.selectedCol = Device.nextValue(this.selectedCol, 5, true);
                Device.fireCommand(cmdStep);
                return;
            case -3:
            case 52:
                animFrame = 0;
                this.selectedCol = Device.prevValue(this.selectedCol, 5, true);
                Device.fireCommand(cmdStep);
                return;
            case -2:
            case 56:
                animFrame = 0;
                this.selectedRow = Device.nextValue(this.selectedRow, 7, true);
                Device.fireCommand(cmdStep);
                break;
            case -1:
            case 50:
                animFrame = 0;
                this.selectedRow = Device.prevValue(this.selectedRow, 7, true);
                Device.fireCommand(cmdStep);
                return;
            default:
                break;
        }
    }

    private void paintStartMenu(Graphics g) {
        g.drawImage(this.sprites.getImage(6), 0, 0, 20);
        drawPanel(g, 11, 59, 153, 90);
        g.setColor(8072704);
        int firstLine = this.map.mode * 5;

        for (int i = 0; i < 5; ++i) {
            g.drawString(this.labels.getLine(firstLine + i), 88, 70 + i * 14, 17);
        }

        drawCellPair(this.images, 0, 2, true);
        drawCell(this.images, 4);
        switch (Device.lastKey) {
            case -7:
                setNextState(10);
                return;
            case -6:
            case -5:
            case 53:
                // When record 564 slot mode+1 is zero, the overlay is entered instead. Otherwise
                // modes 0..2 go to options and mode 3 goes to the level grid. onChoice increments
                // this same slot when called with that number.
                if (Device.readRecord(564, this.map.mode + 1) == 0) {
                    this.overlay.enter(this.map.mode + 1, false, false);
                } else {
                    switch (this.map.mode) {
                        case 0:
                        case 1:
                        case 2:
                            setNextState(3);
                            break;
                        case 3: // 解谜模式
                            setNextState(11);
                            break;
                        default:
                            break;
                    }
                }
                Device.fireCommand(cmdAction);
                break;
            default:
                break;
        }
    }

    /**
     * Counts every call in record 436 slot 0, and each mode in record 564 slot mode, which
     * paintStartMenu reads as map.mode+1. Then 1..3 go to options, 4 goes to the level grid only
     * from the start menu, and 5 marks the map finished and flags its full rows. Records are saved
     * after every branch.
     */
    public final void onChoice(int mode) {
        Device.writeRecord(Device.readRecord(436, 0) + 1, 436, 0);
        Device.writeRecord(Device.readRecord(564, mode) + 1, 564, mode);
        switch (mode) {
            case 1:
            case 2:
            case 3:
                setNextState(3);
                break;
            case 4:
                if (currentState == 17) {
                    setNextState(11);
                }
                break;
            case 5:
                this.map.finished = true;
                this.map.flagFullRows();
                break;
            default:
                break;
        }

        Device.saveRecords();
    }

    /**
     * Counts a declined or failed purchase in stat 500 slot 0, closes the overlay and saves.
     */
    public static void declineChoice(int unusedIndex) {
        Device.writeRecord(Device.readRecord(500, 0) + 1, 500, 0);
        PointsUploadScreen.setState(0);
        Device.saveRecords();
    }

    /**
     * Overlay page for all modes. noticeBytes[0] is the notice's line count, and each later entry
     * is the length of the next line, taken back to back from uploadNotice. The content scrolls up
     * by scrollIndex*14 inside the clip from y 19 to 187.
     */
    final void paintScores(Graphics g) {
        int noticeLines = this.overlay.noticeBytes[0];
        PointsUploadScreen.drawHeader(g, "游戏积分", true);
        g.setClip(0, 19, 176, 168);

        int y = 19 - this.overlay.scrollIndex * 14;
        g.setColor(16777215); // 白色

        // 绘制公告文本
        int textOffset = 0;
        for (int i = 1; i <= noticeLines; i++) {
            g.drawSubstring(this.overlay.uploadNotice, textOffset, this.overlay.noticeBytes[i], 32, y, 20);
            textOffset += this.overlay.noticeBytes[i];
            y += 14;
        }

        // 绘制积分信息
        y = drawScoreLines(g, y, 4, 68, "-= 经典模式 =-", false);
        y = drawScoreLines(g, y, 260, 324, "-= 疯狂模式 =-", false);
        y = drawScoreLines(g, y, 132, 196, "-= 挑战模式 =-", false);

        // 解谜模式
        g.setColor(65535); // 青色
        g.drawString("-= 解谜模式 =-", 32, y, 20);
        y += 14;
        g.setColor(16777215); // 白色
        g.drawString("等级", 32, y, 20);
        g.setColor(16776960); // 黄色
        g.drawString(Device.readFlag(385) + "", 168, y, 24);
        y += 14;
        g.setColor(16777215); // 白色
        g.drawLine(32, y + 7, 168, y + 7);
        y += 14;
        g.setColor(16777215); // 白色
        g.drawString("累计最高分", 32, y, 20);
        g.setColor(65280); // 绿色
        g.drawString(Device.readRecord(1652, 0) + "", 168, y, 24);
        y += 14;
        g.setColor(16777215); // 白色
        g.drawString("QQ游戏积分", 32, y, 20);
        g.setColor(16755200); // 橙色
        g.drawString(Device.readFlag(1633) + "", 168, y, 24);

        // 绘制滚动条
        int maxScroll = noticeLines + 2 + 12;
        g.setClip(0, 0, 176, 208);
        int scrollValue = PointsUploadScreen.drawScrollbar(g, this.overlay.scrollIndex, maxScroll);

        // 绘制底部按钮文字
        drawLeftLabel("上传积分", 15658993);
        drawRightLabel("返回游戏", 15658993);

        // 处理按键事件
        switch (Device.lastKey) {
            case -7: // 返回键
                PointsUploadScreen.setState(0);
                break;
            // Copies storedCode into inputCode and sets active to true before switching the
            // overlay state. paintStages does the same but sets active to false.
            case -6: // OK键
                PointsUploadScreen.setState(30466);
                this.overlay.inputCode = this.overlay.storedCode;
                this.overlay.active = true;
                return;
            case -1:  // 上箭头
            case 50:  // 数字键2
                // Up steps back and clamps at 0. Down steps only while drawScrollbar returned a
                // positive value.
                if (scrollValue >= 0) {
                    this.overlay.scrollIndex--;
                    if (this.overlay.scrollIndex < 0) {
                        this.overlay.scrollIndex = 0;
                        return;
                    }
                }
                break;
            case -2: // 下箭头
            case 56:  // 数字键8
                if (scrollValue > 0) {
                    this.overlay.scrollIndex++;
                    return;
                }
                break;
            // Right and left switch to two further overlay states. Only this page handles them.
            case -4:  // 右箭头
            case 54:  // 数字键6（右）
                PointsUploadScreen.setState(30467);
                this.overlay.active = true;
                return;
            case -3:  // 左箭头
            case 52:  // 数字键4（左）
                PointsUploadScreen.setState(30468);
                this.overlay.scrollIndex = 0;
                this.overlay.active = true;
                return;
            default:
                break;
        }
    }

    /**
     * Draws a title, then the stored best row count and best score from stat slots rowsIndex and
     * scoreIndex. With includeCurrent, this game's rowsCleared and score rows come first. Rows
     * are 14 px apart, and the y below the last row is returned.
     */
    private int drawScoreLines(Graphics g, int startY, int rowsIndex, int scoreIndex, String title, boolean includeCurrent) {
        int spacing = 14;
        int y = startY;

        g.setColor(65535);
        g.drawString(title, 32, y, 20);
        y += spacing;

        if (includeCurrent) {
            g.setColor(16777215);
            g.drawString("本次行数", 32, y, 20);
            g.setColor(16776960);
            g.drawString(this.map.rowsCleared + "", 168, y, 24);
            y += spacing;

            g.setColor(16777215);
            g.drawString("本次得分", 32, y, 20);
            g.setColor(16776960);
            g.drawString(this.map.score + "", 168, y, 24);
            y += spacing;
        }

        g.setColor(16777215);
        g.drawString("最高行数", 32, y, 20);
        g.setColor(16776960);
        g.drawString(Device.readRecord(rowsIndex, 0) + "", 168, y, 24);
        y += spacing;

        g.setColor(16777215);
        g.drawString("最高得分", 32, y, 20);
        g.setColor(16776960);
        g.drawString(Device.readRecord(scoreIndex, 0) + "", 168, y, 24);
        y += spacing;

        return y;
    }

    /**
     * Per-game page showing only the current mode, including this game's rows and score, followed
     * by the two totals.
     */
    final void paintStages(Graphics g) {
        int noticeLines = this.overlay.noticeBytes[0];
        PointsUploadScreen.drawHeader(g, "关卡积分", false);
        g.setClip(0, 19, 176, 168);

        int y = 19 - this.overlay.scrollIndex * 14;
        g.setColor(16777215); // 白色

        // 绘制公告文本
        int textOffset = 0;
        for (int i = 1; i <= noticeLines; i++) {
            g.drawSubstring(this.overlay.uploadNotice, textOffset, this.overlay.noticeBytes[i], 32, y, 20);
            textOffset += this.overlay.noticeBytes[i];
            y += 14;
        }


        // 根据游戏模式绘制积分信息
        switch (this.map.mode) {
            case 0: // 经典模式
                y = drawScoreLines(g, y, 4, 68, "-= 经典模式 =-", true);
                break;
            case 1: // 挑战模式
                y = drawScoreLines(g, y, 132, 196, "-= 挑战模式 =-", true);
                break;
            case 2: // 疯狂模式
                y = drawScoreLines(g, y, 260, 324, "-= 疯狂模式 =-", true);
                break;
            case 3: // 解谜模式
                g.setColor(65535); // 青色
                g.drawString("-= 解谜模式 =-", 32, y, 20);
                y += 14;
                g.setColor(16777215); // 白色
                g.drawString("等级", 32, y, 20);
                g.setColor(16776960); // 黄色
                g.drawString(Device.readFlag(385) + "", 168, y, 24);
                y += 14;
                break;
            default:
                break;
        }

        // 绘制累计最高分
        g.setColor(16777215); // 白色
        g.drawString("累计最高分", 32, y, 20);
        g.setColor(65280); // 绿色
        g.drawString(Device.readRecord(1652, 0) + "", 168, y, 24);
        y += 14;

        // 绘制QQ游戏积分
        g.setColor(16777215); // 白色
        g.drawString("QQ游戏积分", 32, y, 20);
        g.setColor(16755200); // 橙色
        g.drawString(Device.readFlag(1633) + "", 168, y, 24);

        // 计算滚动条总行数（根据模式调整）
        int maxScroll = noticeLines + 2 + (this.map.mode == 3 ? 2 : 5);
        g.setClip(0, 0, 176, 208);
        int scrollResult = PointsUploadScreen.drawScrollbar(g, this.overlay.scrollIndex, maxScroll);

        // 绘制底部按钮文字
        drawLeftLabel("上传积分", 15658993);
        drawRightLabel("返回游戏", 15658993);

        // 处理按键事件
        switch (Device.lastKey) {
            case -7: // 返回键
                PointsUploadScreen.setState(0);
                break;
            case -6: // OK键
                PointsUploadScreen.setState(30466);
                this.overlay.inputCode = this.overlay.storedCode;
                this.overlay.active = false;
                return;
            case -1:  // 上箭头
            case 50:  // 数字键2
                if (scrollResult >= 0) {
                    this.overlay.scrollIndex--;
                    if (this.overlay.scrollIndex < 0) {
                        this.overlay.scrollIndex = 0;
                        return;
                    }
                }
                break;
            case -2: // 下箭头
            case 56:  // 数字键8
                if (scrollResult > 0) {
                    this.overlay.scrollIndex++;
                    return;
                }
                break;
            default:
                break;
        }
    }

}
