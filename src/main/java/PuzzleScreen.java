/*
 * Runs a falling-block game on a 10-column, 20-row board, plus a puzzle mode (mode 3) in which a
 * preset board must be emptied using three given pieces. loadShapes and loadLevels fill the shape
 * and level tables, and they must run before startGame or any paint method that indexes those
 * tables. tick drives the state machine of row-clear animation, queued garbage rows, piece
 * spawning and gravity, while handleKey moves the active piece; both edit the shared packed row
 * arrays. The paint methods draw the board, piece, particles and effects from that state and read
 * keys or menu choices to switch GameScreen states.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleScreen
{
    /**
     * Supplies the cell, effect and panel images; drawBoard draws its cells from the current field
     * after a getImage call.
     */
    BinImageReader images;
    private GameScreen game;
    /**
     * One int per row, with row 0 at the bottom: column c takes the 3 bits at c*3 and holds the
     * block type used as the sprite column, with 0 meaning empty. The size of 24 leaves room above
     * row 19 for a piece spawned at row 20, whose 4x4 box reaches row 23.
     */
    private int cellTypes[];
    /**
     * Occupancy mask with only the low bit of each 3-bit column group set; a row whose mask equals
     * 0x9249249 (the OR of 1 << (c*3) for all ten columns) is full. Zeroing the mask while keeping
     * cellTypes is how a row is marked for clearing.
     */
    private int cellMask[];
    /**
     * Four effect slots: effectImage 0 marks a free slot, otherwise it is the first image of the
     * sequence, and effectFrame counts up to effectLength.
     */
    private byte effectFrame[];//[4];
    private byte effectImage[];//[4];
    private byte effectLength[];//[4];
    private int effectX[];//[4];
    private int effectY[];//[4];
    /**
     * 24 particle slots; a nonzero frame marks a live particle and counts down to 0, one step per
     * draw.
     */
    private byte particleFrame[];//[24];
    private int particleX[];//[24];
    private int particleY[];//[24];
    /**
     * Seven piece types times four rotations, indexed (type - 1) * 4 + rotation; each value is a
     * 4x4 bitmap read from bit 0 upward, filling box columns 3 down to 0 and then moving to the
     * next row up.
     */
    private short pieceShapes[];
    /**
     * Per type, one 4-bit field per rotation (rotation r at bits r*4) gives the shape's width,
     * height and left column offset inside its 4x4 box.
     */
    private short pieceWidths[];
    private short pieceHeights[];
    private short pieceOffsets[];
    /**
     * Indexed by effect type: 0 for a landing, and 1 to 4 for a run of that many cleared rows.
     */
    private byte effectOffsetX[];
    private byte effectOffsetY[];
    private byte effectDuration[];
    private int levelCount;
    /**
     * One entry per level, 1-based: three 4-bit piece types, with choice i at bits i*4, offered in
     * puzzle mode.
     */
    private short levelData[];
    /**
     * Ten bytes per level, one per column; bit r of a byte marks row r as filled in the starting
     * board.
     */
    private byte levelCells[];
    /**
     * Ticks between gravity steps while the piece is airborne; values of 1 or less step every
     * tick.
     */
    private int dropDelay;
    int rowsCleared;
    int score;
    private int level;
    /**
     * Counts ticks since the last timed action; each phase in tick waits for its own threshold and
     * then resets it, and drawBoard reads it to pick the clear-animation frame.
     */
    private int tickCounter;
    /**
     * Counts down from 10 after a level-up while the next background slides in.
     */
    private int flashTimer;
    /**
     * Background sprite index, advanced modulo 6 by drawScrollBackground.
     */
    private int themeBase;
    /**
     * Bitmask of rows (bit r for row r) that are playing the clear animation and are removed once
     * 10 ticks have passed.
     */
    private int clearingRows;
    /**
     * Selects both the themeColors entry and board sprite 7 + themeIndex.
     */
    private int themeIndex;
    public int mode; //3-level solve
    boolean finished;
    int startLevel;
    int garbageRows;
    /**
     * Bit i is set once choice i of the puzzle's three pieces has been used; 7 means all three are
     * spent.
     */
    private int solvedMask;
    /**
     * Puzzle choice (0 to 2) highlighted in the side panel.
     */
    private int cursorIndex;
    /**
     * Position of the active piece's 4x4 box: the board column of box column 0 and the row of its
     * bottom box row.
     */
    private int pieceCol;
    private int pieceRow;
    private int pieceRotation;
    /**
     * 0 means no active piece; otherwise it is the 1-based type index into the shape tables.
     */
    private int pieceType;
    private int nextRotation;
    private int nextType;
    /**
     * Set when a drop step collided; the next colliding step then locks the piece, which gives one
     * extra step of grace.
     */
    private boolean landed;

    Image digitImage;
    private int themeColors[] = {
        0x4c4c4c, 0x4d4d4d, 0x4d4d4d, 0x4d4d4d, 0x4d4d4d, 0x4d4d4d, 0x474747, 0x4d4d4d
    };
    /**
     * Set by flagFullRows so that the forced clear it causes adds no rows and no score; cleared
     * again on the next spawn.
     */
    private boolean scoringDisabled;
    /**
     * In mode 2, set after each finished clear so that tick pushes in a garbage row.
     */
    private boolean garbageQueued;

    public PuzzleScreen(GameScreen game)
    {
        this.game = game;
        cellTypes = new int[24];
        cellMask = new int[24];
        effectFrame = new byte[4];
        effectImage = new byte[4];
        effectX = new int[4];
        effectY = new int[4];
        effectLength = new byte[4];
        particleFrame = new byte[24];
        particleX = new int[24];
        particleY = new int[24];
    }

    final void loadShapes(DataInputStream is)
        throws IOException
    {
        // Reads in this fixed order: 28 piece bitmaps, then width, height and offset for each of
        // the 7 types, then x offset, y offset and duration for each of the 5 effect types; any
        // other stream layout shifts every later field.
        int len = 28;
        pieceShapes = new short[len];
        for(int i1 = 0; i1 < len; i1++)
        {
            pieceShapes[i1] = is.readShort();
        }

        pieceWidths = new short[7];
        pieceHeights = new short[7];
        pieceOffsets = new short[7];
        for(int i = 0; i < 7; i++)
        {
            pieceWidths[i] = is.readShort();
            pieceHeights[i] = is.readShort();
            pieceOffsets[i] = is.readShort();
        }

        effectOffsetX = new byte[5];
        effectOffsetY = new byte[5];
        effectDuration = new byte[5];
        for(int j = 0; j < 5; j++)
        {
            effectOffsetX[j] = is.readByte();
            effectOffsetY[j] = is.readByte();
            effectDuration[j] = is.readByte();
        }

    }

    final void loadLevels(DataInputStream is)
        throws IOException
    {
        // Layout: an unsigned level count, that many shorts of piece choices, then 10 column bytes
        // per level; readFully throws EOFException if the cell bytes run short.
        levelCount = is.readUnsignedByte();
        levelData = new short[levelCount];
        levelCells = new byte[levelCount * 10];
        for(int i1 = 0; i1 < levelCount; i1++)
        {
            levelData[i1] = is.readShort();
        }

        is.readFully(levelCells);
    }

    final void startGame(int level, int rowCount)
    {
        finished = false;
        startLevel = level;
        garbageRows = rowCount;
        // Picks a random colour theme and scroll background for this game.
        themeIndex = Device.random(0, 7);
        flashTimer = 0;
        themeBase = Device.random(0, 5);
        this.level = level;
        if(mode == 3)
        {
            dropDelay = 10;
            loadLevelBoard();
        } else
        {
            resetBoard();
            dropDelay = (int)((0x123456789ABL >> (this.level << 2)) & 0xfL);
            for(int i1 = 0; i1 < garbageRows; i1++)
                addGarbageRow();

        }
        GameScreen.setNextState(16);
    }

    private void resetBoard()
    {
        finished = false;
        rowsCleared = 0;
        score = 0;
        Device.keyRepeat = 0;
        garbageQueued = false;
        tickCounter = 0;
        pieceType = 0;
        clearingRows = 0;
        // Only the preview is chosen here; pieceType stays 0, so the first tick promotes nextType
        // to the active piece.
        nextType = Device.random(1, 7);
        nextRotation = Device.randomBelow(3);
        // Fresh arrays drop every row, live effect and particle left from the previous game.
        cellTypes = new int[24];
        cellMask = new int[24];
        effectImage = new byte[4];
        particleFrame = new byte[24];
    }

    private void loadLevelBoard()
    {
        solvedMask = 0;
        cursorIndex = 0;
        resetBoard();
        // Levels are 1-based, so level 1 reads bytes 0 to 9.
        int cellOffset = (level - 1) * 10;
        for(int col = 0; col < 10; col++)
        {
            int mask = 0xff & levelCells[cellOffset + col];
            int row = 0;
            // Walks the column byte from bit 0 (row 0) upward and gives each filled cell a random
            // block type; the loop stops once no higher bits remain.
            while(mask > 0)
            {
                if((mask & 1) == 1)
                {
                    cellMask[row] |= 1 << (col * 3);
                    cellTypes[row] |= Device.random(1, 7) << (col * 3);
                }
                mask >>= 1;
                row++;
            }
        }

    }

    private void spawnEffect(int image, int x, int y, int type)
    {
        // Takes the first free slot; if all four slots are busy, the effect is dropped.
        for(int i = 0; i < 4; i++)
        {
            if(effectImage[i] != 0)
                continue;
            effectImage[i] = (byte)image;
            effectLength[i] = effectDuration[type];
            effectFrame[i] = 0;
            // effectX and effectY are board pixels with y growing upward; drawEffects maps them to
            // the screen as 18 + x and 190 - y.
            effectX[i] = x - effectOffsetX[type];
            effectY[i] = y + effectOffsetY[type];
            break;
        }

    }

    private void drawEffects(Graphics g)
    {
        for(int i = 0; i < 4; i++)
        {
            if(effectImage[i] == 0)
                continue;

            // An effect's images are consecutive, so the frame number is added to the base index;
            // the slot frees itself once effectFrame reaches effectLength.
            g.drawImage(images.getImage(effectImage[i] + effectFrame[i]), 18 + effectX[i], 190 - effectY[i], 20);
            effectFrame[i]++;
            if(effectFrame[i] >= effectLength[i])
                effectImage[i] = 0;
        }

    }

    private void drawCurrentPiece()
    {
        if(pieceType == 0)
            return;

        // The box column starts at 3 and decreases with each bit, so bit 0 is the rightmost box
        // cell of the bottom row and bit 4 starts the row above; a source x of pieceType * 9 picks
        // the type's cell in strip 6.
        int shape = pieceShapes[(pieceType - 1 << 2) + pieceRotation];
        int col = 3;
        int row = 0;
        while(shape > 0) 
        {
            if((shape & 1) == 1)
                Device.drawRegion(images.getImage(6), 18 + (pieceCol + col) * 9, 181 - (pieceRow + row) * 9, pieceType * 9, 0, 9, 9);
            shape >>= 1;
            if(--col < 0)
            {
                col = 3;
                row++;
            }
        }
    }

    private void drawBoard() 
    {
        for(int row = 0; row < 20; row++)
        {
            // A row is drawn only while it is clearing or still occupied; a row that still has
            // types but has a zero mask and no clearing bit is skipped.
            int mask = cellTypes[row];
            int col = 0;
            if(mask > 0)
            {
                if((clearingRows & 1 << row) > 0)
                {
                    int frame;
                    // Each 4-bit group of the constant, lowest first, gives the frame for one
                    // tickCounter value: 0 hides the row for that tick, 10 uses image 0, and other
                    // values pick that image; ticks past the table read 0.
                    if((frame = (int)((0x543210A0L >> (tickCounter << 2)) & 0xf)) == 0)
                        continue;
                    if(frame == 10)
                        images.getImage(0);
                    else
                        images.getImage(frame);
                } else
                if(cellMask[row] != 0)
                    images.getImage(0);
                else
                    continue;
            }
            // Cells are drawn from images.current rather than from the result of the getImage
            // calls above.
            while(mask > 0) 
            {
                int cell;
                if((cell = mask & 7) > 0)
                    Device.drawRegion(images.current, 18 + col * 9, 181 - row * 9, cell * 9, 0, 9, 9);
                mask >>= 3;
                col++;
            }
        }
    }

    private void drawScorePanel(Graphics g)
    {
        g.setColor(0);
        GameScreen.drawDigits(g, digitImage, 147, 88, rowsCleared, 0, false, 17, 10, 14);
        GameScreen.drawDigits(g, digitImage, 147, 128, score, 0, false, 17, 10, 14);
        GameScreen.drawDigits(g, digitImage, 147, 168, level, 0, false, 17, 10, 14);
        g.drawImage(images.getImage(67), 128, 148, 20);
        g.drawImage(images.getImage(69), 128, 108, 20);
        g.drawImage(images.getImage(68), 128, 68, 20);
        g.drawImage(images.getImage(56), 128, 8, 20);
        g.drawImage(images.getImage(55), 138, 4, 20);
        if(nextType == 0)
            return;

        // Preview: the 4-bit fields for nextRotation give the shape's width, height and left
        // offset within its 4x4 box, which are used to centre it in the preview box.
        int shape = pieceShapes[(nextType - 1 << 2) + nextRotation];
        int width = pieceWidths[nextType - 1] >> (nextRotation << 2) & 0xf;
        int height = pieceHeights[nextType - 1] >> (nextRotation << 2) & 0xf;
        int offset = pieceOffsets[nextType - 1] >> (nextRotation << 2) & 0xf;
        // Example: width 3 with offset 0 gives offsetX = (1 * 9) / 2 = 4; width 2 with offset 1
        // gives 9 - 9 = 0.
        int offsetX = ((4 - width) * 9) / 2 - offset * 9;
        int offsetY = ((4 - height) * 9) / 2;
        int col = 3;
        int row = 0;
        while(shape > 0) 
        {
            if((shape & 1) == 1)
                Device.drawRegion(images.getImage(6), 131 + col * 9 + offsetX, 38 - row * 9 - offsetY, nextType * 9, 0, 9, 9);
            shape >>= 1;
            if(--col < 0)
            {
                col = 3;
                row++;
            }
        }
    }

    private void drawPuzzlePanel(Graphics g)
    {
        g.setColor(0);
        GameScreen.drawDigits(g, digitImage, 147, 168, level, 0, false, 17, 10, 14);
        g.drawImage(images.getImage(67), 128, 148, 20);
        // The three choices are stacked 45 pixels apart, and each is shown in rotation 0, whose
        // fields sit in the low 4 bits of the tables.
        short levelShape = levelData[level - 1];
        // Advances the shared blink counter through 0 to 7; the cursor frame shows on counts 0 to
        // 4.
        GameScreen.animFrame++;
        GameScreen.animFrame &= 7;
        for(int i = 0; i < 3; i++)
        {
            int yBase = i * 45;
            g.drawImage(images.getImage(56), 128, yBase + 8, 20);
            if(i == cursorIndex && GameScreen.animFrame <= 4)
                g.drawImage(images.getImage(57), 128, yBase + 8, 20);
            // A type of 0 would index -1 in the shape tables, so every level's three nibbles must
            // be nonzero.
            int type = levelShape >> (i << 2) & 0xf;
            int shape = pieceShapes[type - 1 << 2];
            int width = pieceWidths[type - 1] & 0xf;
            int height = pieceHeights[type - 1] & 0xf;
            int offset = pieceOffsets[type - 1] & 0xf;
            int offsetX = ((4 - width) * 9) / 2 - offset * 9;
            int offsetY = ((4 - height) * 9) / 2;
            int col = 3;
            int row = 0;
            while(shape > 0)
            {
                if((shape & 1) == 1)
                    Device.drawRegion(images.getImage(6), 131 + col * 9 + offsetX, (yBase + 38) - row * 9 - offsetY, type * 9, 0, 9, 9);
                shape >>= 1;
                if(--col < 0)
                {
                    col = 3;
                    row++;
                }
            }
            // Image 58 is drawn over each used choice.
            if((solvedMask & 1 << i) != 0)
                g.drawImage(images.getImage(58), 128, yBase + 8, 20);
        }

        g.drawImage(images.getImage(55), 138, 4, 20);
    }

    private void drawParticles()
    {
        // Particles use board pixels like effects do; each draw shows frame particleFrame - 1 of
        // strip 65, then counts down and moves up one pixel, because screen y is 190 - particleY.
        for(int i = 0; i < 24; i++)
        {
            if(particleFrame[i] == 0)
                continue;

            Device.drawRegion(images.getImage(65), 18 + particleX[i], 190 - particleY[i], (particleFrame[i] - 1) * 7, 0, 7, 7);
            particleFrame[i]--;
            particleY[i]++;
        }

    }

    private void drawBackground(Graphics g)
    {
        Device.setColor(themeColors[themeIndex]);
        g.drawImage(game.sprites.getImage(7 + themeIndex), 18, 10, 20);
    }

    public final void paintGameOver(Graphics g)
    {
        drawBackground(g);
        drawBoard();
        drawCurrentPiece();
        drawBoard();
        drawCurrentPiece();
        drawScrollBackground(g, false);
        drawScorePanel(g);
        GameScreen.drawCell(images, 5);
        int frame;
        // Each 4-bit group of the constant, indexed by animFrame, sets how far the two banner
        // images have slid toward the middle. While the group is nonzero, animFrame advances once
        // per paint; a zero group leaves the images at their rest positions and starts reading
        // keys.
        if((frame = 0xFFEDB81 >> (GameScreen.animFrame << 2) & 0xf) == 0)
        {
            g.drawImage(images.getImage(44), 88, 101, 33);
            g.drawImage(images.getImage(43), 88, 107, 17);
            switch(Device.keyCode)
            {
            case -6:
                break;

            // The right soft key saves this mode's best rows and score in the mode's own record
            // pair, updates the combined total and leaves to state 2; mode 3 has no pair to save.
            case -7:
                GameScreen.setNextState(2);
                switch(mode)
                {
                case 0:
                    saveScores(4, 68);
                    break;

                case 1:
                    saveScores(132, 196);
                    break;

                case 2:
                    saveScores(260, 324);
                    break;
                }
                recordResult(true);
                break;
            }
            return;
        }
        g.drawImage(images.getImage(44), 88, frame * 6, 33);
        g.drawImage(images.getImage(43), 88, 208 - frame * 6, 17);
        GameScreen.animFrame++;
    }

    private void saveScores(int rowsSlot, int scoreSlot)
    {
        // Each slot keeps the maximum: it is rewritten only when the new value is higher, and
        // saveRecords runs either way.
        if(Device.readRecord(rowsSlot, 0) < rowsCleared)
            Device.writeRecord(rowsCleared, rowsSlot, 0);
        if(Device.readRecord(scoreSlot, 0) < score)
            Device.writeRecord(score, scoreSlot, 0);
        Device.saveRecords();
    }

    private void recordResult(boolean showUpload)
    {
        // Weighted total of the best puzzle level (flag 385) and the three modes' best rows and
        // scores. Example: puzzle level 3, mode-0 rows 50 and score 100, with the rest 0, gives
        // 120 + 100 + 100 = 320, which is stored in record 1652, and flag 1633 becomes 320 / 50 =
        // 6, capped at 100.
        int total = Device.readFlag(385) * 40 + 2 * Device.readRecord(4, 0) + Device.readRecord(68, 0) + 20 * Device.readRecord(132, 0) + 10 * Device.readRecord(196, 0) + 20 * Device.readRecord(260, 0) + 10 * Device.readRecord(324, 0);
        Device.writeFlag((byte)Math.min(100, total / 50), 1633);
        Device.writeRecord(total, 1652, 0);
        Device.saveRecords();
        // paintGameOver and paintLevelCleared pass true, which also resets the upload screen and
        // overlay; tick passes false when a puzzle level is solved for the first time.
        if(showUpload)
        {
            Flags.state = 0;
            PointsUploadScreen.screenState = 30469;
            game.overlay.scrollIndex = 0;
            game.overlay.active = false;
        }
    }

    public final void paintLevelCleared(Graphics g)
    {
        drawBackground(g);
        drawBoard();
        drawCurrentPiece();
        drawScrollBackground(g, false);
        drawParticles();
        drawEffects(g);
        drawPuzzlePanel(g);
        // Menu result 7 records the totals and leaves to state 2; result 8 starts the next puzzle
        // level with no garbage rows.
        switch(game.drawSelectableRows(g, 15, 2, 120, 73))
        {
        case 7:
            recordResult(true);
            GameScreen.setNextState(2);
            break;

        case 8:
            startGame(level + 1, 0);
            GameScreen.setNextState(16);
            break;
        }
    }

    public final void paintLevelFailed(Graphics g)
    {
        drawBackground(g);
        drawBoard();
        drawCurrentPiece();
        drawScrollBackground(g, false);
        drawParticles();
        drawEffects(g);
        drawPuzzlePanel(g);
        // Result 4 rebuilds the same level's board, which also clears solvedMask so that all three
        // pieces can be used again.
        switch(game.drawSelectableRows(g, 15, 2, 116, 73))
        {
        case 4:
            loadLevelBoard();
            GameScreen.setNextState(16);
            break;

        case 7:
            GameScreen.setNextState(2);
            break;
        }
    }

    public final void paintPieceChoice(Graphics g)
    {
        drawBackground(g);
        drawBoard();
        drawCurrentPiece();
        drawScrollBackground(g, false);
        drawParticles();
        drawEffects(g);
        drawPuzzlePanel(g);
        game.drawPanel(g, 0, 18, 126, 81);
        g.setColor(0x7b2e00);
        g.drawString("\u4ECE\u53F3\u8FB9\u65B9", 63, 29, 17);
        g.drawString("\u5757\u9009\u4E00\u4E2A", 63, 43, 17);
        g.drawString("\u6BCF\u4E2A\u53EA\u80FD", 63, 57, 17);
        g.drawString("\u4F7F\u7528\u4E00\u6B21", 63, 71, 17);
        GameScreen.drawCell(images, 7);
        switch(Device.keyCode)
        {
        case -7:
            // Restarts the level from its stored board.
            loadLevelBoard();
            GameScreen.setNextState(16);
            break;

        case -5:
        case 53:
            // Each choice can be used once: its type comes from the cursorIndex nibble of the
            // level's data, it spawns above the board at column 3 in rotation 0, and its bit is
            // set in solvedMask.
            if((solvedMask & 1 << cursorIndex) == 0)
            {
                pieceType = levelData[level - 1] >> (cursorIndex << 2) & 0xf;
                pieceRotation = 0;
                pieceCol = 3;
                pieceRow = 20;
                landed = false;
                Device.keyRepeat = 0;
                solvedMask |= 1 << cursorIndex;
                GameScreen.setNextState(16);
            }
            break;

        case -2:
        case 56:
            cursorIndex = Device.nextValue(cursorIndex, 3, true);
            break;

        case -1:
        case 50:
            cursorIndex = Device.prevValue(cursorIndex, 3, true);
            break;
        }
    }

    public final void paintWin(Graphics g)
    {
        drawBackground(g);
        drawBoard();
        drawCurrentPiece();
        drawScrollBackground(g, false);
        drawParticles();
        drawEffects(g);
        drawPuzzlePanel(g);
        game.drawPanel(g, 0, 18, 126, 81);
        g.setColor(0x7b2e00);
        g.drawString("\u606D\u559C\u4F60!!", 63, 29, 17);
        g.drawString("\u89E3\u8C1C\u6A21\u5F0F", 63, 43, 17);
        g.drawString("\u5168\u90E8\u5B8C\u6210", 63, 57, 17);
        switch(Device.keyCode)
        {
        case -7:
        case -6:
        case -5:
        case 53:
            GameScreen.setNextState(2);
            break;
        }
    }

    private void drawScrollBackground(Graphics g, boolean animate)
    {
        g.drawImage(game.sprites.getImage(themeBase), 0, -12, 20);
        // Only paintPlaying passes animate as true, so the background transition advances only
        // during play.
        if(!animate || flashTimer <= 0)
            return;

        // Over each 20-pixel band, draws a strip of the next background whose height, (10 -
        // flashTimer) * 2, grows from 0 at flashTimer 10 to 18 at flashTimer 1; when the timer
        // reaches 0, the next background becomes the base and a new theme is picked.
        int nextBase = (themeBase + 1) % 6;
        for(int i = 0; i < 208; i += 20)
            Device.drawRegion(game.sprites.getImage(nextBase), 0, i + flashTimer - 12, 0, i + flashTimer, 176, (10 - flashTimer) << 1);

        flashTimer--;
        if(flashTimer == 0)
        {
            themeBase = nextBase;
            themeIndex = Device.random(0, 7);
        }
    }

    public final void paintPlaying(Graphics g)
    {
        drawBackground(g);
        drawBoard();
        drawCurrentPiece();
        drawScrollBackground(g, true);
        drawParticles();
        drawEffects(g);
        if(mode == 3)
            drawPuzzlePanel(g);
        else
            drawScorePanel(g);
        g.drawImage(images.getImage(61), 1, 207, 36);
        // Outside puzzle mode, the right-hand image 61 blinks, showing on blink counts 0 to 4 of
        // 8.
        if(mode != 3)
        {
            GameScreen.animFrame++;
            GameScreen.animFrame &= 7;
            if(GameScreen.animFrame <= 4)
            {
                g.drawImage(images.getImage(61), 175, 207, 40);
                return;
            }
        }
    }

    final void paintOptions(Graphics g)
    {
        drawBackground(g);
        drawBoard();
        drawCurrentPiece();
        drawScrollBackground(g, false);
        drawParticles();
        drawEffects(g);
        if(mode == 3)
            drawPuzzlePanel(g);
        else
            drawScorePanel(g);
        // Menu results: 3 goes to state 8, 4 restarts with the same start level and garbage rows,
        // 5 resumes play in state 16, and 7 goes to state 2; the right soft key below also
        // resumes.
        switch(game.drawSelectableRows(g, 15, 4, 29509, 56))
        {
        case 3:
            GameScreen.setNextState(8);
            break;

        case 4:
            startGame(startLevel, garbageRows);
            break;

        case 5:
            GameScreen.setNextState(16);
            break;

        case 7:
            GameScreen.setNextState(2);
            break;
        }
        if(Device.keyCode == -7)
            GameScreen.setNextState(16);
    }

    public final void flagFullRows()
    {
        // Any row holding at least one block is set full, so the next tick without an active piece
        // clears every occupied row. scoringDisabled keeps those rows out of rowsCleared and
        // score, and pieceType 0 removes the active piece.
        for(int i = 0; i < 20; i++)
            if((cellMask[i] & 0x9249249) > 0)
                cellMask[i] = 0x9249249;

        scoringDisabled = true;
        pieceType = 0;
    }

    public final void handleKey()
    {
        int key = Device.keyCode;
        // For the movement and drop keys, lastKey replaces keyCode.
        switch(Device.lastKey)
        {
        case -4:
        case -3:
        case -2:
        case 52:
        case 54:
        case 56:
            key = Device.lastKey;
            break;
        }
        switch(key)
        {
        default:
            break;

        case -7:
            // Puzzle mode ignores this key; otherwise a finished game clears the board through
            // flagFullRows and a running game opens overlay 5.
            if(mode == 3)
                break;
            if(finished)
                flagFullRows();
            else
                game.overlay.enter(5, false, false);
            break;

        case -6:
            GameScreen.setNextState(20);
            break;

        case -5:
        case 53:
            // Rotation is disabled in mode 1. The piece rotates forward, and if no sideways nudge
            // makes it fit, adding 3 modulo 4 turns it back.
            if(mode == 1 || pieceType <= 0)
                break;
            pieceRotation++;
            pieceRotation &= 3;
            if(collidesRotated())
            {
                pieceRotation += 3;
                pieceRotation &= 3;
            }
            break;

        case -4:
        case 54:
            // Moves only when keyRepeat is 0 or at least 2; a collision undoes the step.
            if(Device.keyRepeat != 0 && Device.keyRepeat < 2)
                break;
            if(pieceType <= 0)
                break;
            pieceCol++;
            if(collides())
            {
                pieceCol--;
                break;
            }
            break;

        case -3:
        case 52:
            if(Device.keyRepeat != 0 && Device.keyRepeat < 2)
                break;
            if(pieceType <= 0)
                break;
            pieceCol--;
            if(collides())
            {
                pieceCol++;
                break;
            }
            break;

        case -2:
        case 56:
            // Soft drop: one gravity step, which locks the piece if it was already resting.
            settlePiece();
            break;

        case -1:
        case 50:
            if(mode == 1 || pieceType <= 0)
                break;
            pieceRotation += 3;
            pieceRotation &= 3;
            if(collidesRotated())
            {
                pieceRotation++;
                pieceRotation &= 3;
            }
            break;

        case 48:
            // Hard drop: repeats steps until settlePiece locks the piece and sets pieceType to 0;
            // pieceCol and pieceRow keep the landing spot, which is used below for the dust.
            int originalPieceType = pieceType;
            int originalPieceRotation = pieceRotation;
            while(pieceType > 0) 
                settlePiece();
            if(originalPieceType != 0)
            {
                // Dust starts above the landed shape (row = pieceRow + height) at its left column:
                // 4 layers of width + 1 particles, two rows apart, with higher layers living
                // shorter (frames 8 down to 5) and random jitter; particles beyond the free slots
                // are dropped.
                int width = pieceWidths[originalPieceType - 1] >> (originalPieceRotation << 2) & 0xf;
                int height = pieceHeights[originalPieceType - 1] >> (originalPieceRotation << 2) & 0xf;
                int col = (pieceOffsets[originalPieceType - 1] >> (originalPieceRotation << 2) & 0xf) + pieceCol;
                int row = height + pieceRow;
                for(int i = 0; i < 4; i++)
                {
                    int left = col * 9;
                    for(int j = 0; j < width + 1; j++)
                    {
                        int x = (left + j * 9) + Device.randomBelow(7) - 3;
                        int y = (row + (i << 1) + (j & 1)) * 9 + Device.randomBelow(15) - 3;
                        byte frame = (byte)(8 - i);
                        for(int k = 0; k < 24; k++)
                        {
                            if(particleFrame[k] != 0)
                                continue;
                            particleFrame[k] = frame;
                            particleX[k] = x - 3;
                            particleY[k] = y - 3;
                            break;
                        }

                    }

                }

            }
            break;
        }
    }

    private void settlePiece()
    {
        // Gravity step: moves down and undoes the move on collision. The first collision only sets
        // landed; a second one in a row locks the piece.
        pieceRow--;
        if(collides())
        {
            pieceRow++;
            if(landed)
            {
                if(pieceType != 0)
                {
                    // A piece that locks with its bottom row at 20 or above never entered the
                    // board, and this ends the game in state 19.
                    if(pieceRow >= 20)
                    {
                        GameScreen.setNextState(19);
                        Device.fireCommand(GameScreen.cmdOk);
                    } else
                    {
                        Device.fireCommand(GameScreen.cmdFire);
                    }
                    int shape = pieceShapes[(pieceType - 1 << 2) + pieceRotation];
                    int col = 3;
                    int row = 0;
                    // The landing effect goes at the shape's centre in board pixels: x =
                    // pieceCol*9 + (2*offset + width)*9/2 and y = pieceRow*9 + height*9/2.
                    // Example: column 3, offset 1 and width 2 give 27 + 18 = 45.
                    spawnEffect(37, pieceCol * 9 + (((pieceOffsets[pieceType - 1] >> (pieceRotation << 2) & 0xf) << 1) + (pieceWidths[pieceType - 1] >> (pieceRotation << 2) & 0xf)) * 9 / 2, pieceRow * 9 + ((pieceHeights[pieceType - 1] >> (pieceRotation << 2) & 0xf) * 9) / 2, 0);
                    // Copies the shape into both row arrays; cells at row 20 or above are not
                    // written.
                    while(shape > 0) 
                    {
                        if((shape & 1) == 1)
                        {
                            cellTypes[pieceRow + row] |= pieceType << ((pieceCol + col) * 3);
                            cellMask[pieceRow + row] |= 1 << ((pieceCol + col) * 3);
                        }
                        shape >>= 1;
                        if(--col < 0)
                        {
                            col = 3;
                            row++;
                            if(pieceRow + row >= 20)
                                break;
                        }
                    }
                }
                // Also reached when landed is set with no active piece, which leaves pieceType at
                // 0.
                pieceType = 0;
            }
            landed = true;
        } else
        {
            landed = false;
        }
    }

    // Tries to fit a rotated piece by nudging it sideways; true if it still collides.
    private boolean collidesRotated()
    {
        // The width is read for the rotation already applied and decides whether the wider ±2
        // nudges are tried. The order is in place, +1, -1, and then, for width 4, +2 and -2;
        // pieceCol is restored to its start when none of them fits.
        if(pieceType == 0)
            return false;

        int width = pieceWidths[pieceType - 1] >> (pieceRotation << 2) & 0xf;
        if(collides())
        {
            pieceCol++;
            if(collides())
            {
                pieceCol--;
                pieceCol--;
                if(collides())
                {
                    pieceCol++;
                    if(width != 4)
                        return true;
                    pieceCol += 2;
                    if(collides())
                    {
                        pieceCol -= 2;
                        pieceCol -= 2;
                        if(collides())
                        {
                            pieceCol += 2;
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    private boolean collides()
    {
        // With no piece, nothing collides. A pieceRow below 0 is the floor, columns outside 0 to 9
        // are walls, and any nonzero 3-bit type in the target cell is a block; rows above 19 are
        // empty but still in range, because the arrays have 24 rows.
        if(pieceType == 0)
            return false;
        if(pieceRow < 0)
            return true;
        int shape = pieceShapes[(pieceType - 1 << 2) + pieceRotation];
        int col = 3;
        int row = 0;
        while(shape > 0) 
        {
            if((shape & 1) == 1)
            {
                if(pieceCol + col < 0)
                    return true;
                if(pieceCol + col >= 10)
                    return true;
                if((cellTypes[pieceRow + row] & 7 << ((pieceCol + col) * 3)) > 0)
                    return true;
            }
            shape >>= 1;
            if(--col < 0)
            {
                col = 3;
                row++;
            }
        }
        return false;
    }

    private void addGarbageRow()
    {
        // Shifts every row up one, dropping row 19, then fills row 0 with blocks at the columns
        // set in a random 10-bit mask, each with a random type.
        for(int k = 19; k > 0; k--)
        {
            cellMask[k] = cellMask[k - 1];
            cellTypes[k] = cellTypes[k - 1];
        }

        cellMask[0] = 0;
        cellTypes[0] = 0;
        int mask = Device.random(1, 1023);
        for(int col2 = 0; col2 < 10; col2++)
        {
            if((mask & 1 << col2) != 0)
            {
                cellMask[0] |= 1 << (col2 * 3);
                cellTypes[0] |= Device.random(1, 7) << (col2 * 3);
            }
        }
    }

    public final void tick()
    {
        tickCounter++;
        // Clear phase: after 10 ticks, flagged rows are removed bottom up. An empty mask at row m
        // is taken as a flagged row: the rows above shift down (index 20 is read, within the 24
        // rows), bit m is removed, the mask shifts right to follow the rows, and m is checked
        // again. Example: rows 2 and 3 flagged give mask 0b1100; at m 2 it becomes 0b100, and old
        // row 3, now at row 2, clears it to 0.
        if(clearingRows > 0)
        {
            if(tickCounter < 10)
                return;
            tickCounter = 0;
            int m = 0;
            while(m < 20)
            {
                if(cellMask[m] != 0)
                {
                    m++;
                    continue;
                }
                for(int n = m; n < 20; n++)
                {
                    cellMask[n] = cellMask[n + 1];
                    cellTypes[n] = cellTypes[n + 1];
                }

                clearingRows -= 1 << m;
                clearingRows >>= 1;
                if(clearingRows == 0)
                    break;
            }

            // In mode 2, each clear is followed by a garbage row.
            if(mode == 2)
                garbageQueued = true;
            return;
        }
        // Garbage phase: waits 6 ticks, then pushes one random row in from the bottom.
        if(garbageQueued)
        {
            if(tickCounter < 6)
                return;
            tickCounter = 0;
            addGarbageRow();
            garbageQueued = false;
            return;
        }
        if(clearingRows != 0)
            return;
        // Spawn phase, entered after a lock: after 4 ticks it flags full rows, scores them, and
        // then either starts the clear or brings in the next piece.
        if(pieceType == 0)
        {
            if(tickCounter < 4)
                return;
            tickCounter = 0;
            landed = false;
            int fullRows = 0;
            int completedRows = 0;
            int runRow = -1;
            int runCount = 0;
            for(int w = 0; w < 20; w++)
            {
                // A full row's mask is zeroed, but its types stay for the clear animation.
                // Consecutive full rows form a run, which ends at a non-full row, at the top, or
                // at length 4, and each run spawns one effect of type runCount.
                if((cellMask[w] & 0x9249249) == 0x9249249)
                {
                    completedRows++;
                    cellMask[w] = 0;
                    fullRows |= 1 << w;
                    if(runRow < 0)
                    {
                        runCount = 1;
                        runRow = w;
                    } else
                    {
                        runCount++;
                    }
                    if(runCount == 4)
                    {
                        // Byte runCount - 1 of the constant is the effect's first image, and y is
                        // the run's centre in pixels: rows 3 and 4 give (6 + 2) * 9 / 2 = 36.
                        int image = 0x1D150E07 >> (runCount << 3) - 8 & 0xff;
                        spawnEffect(image, 45, ((runRow << 1) + runCount) * 9 / 2, runCount);
                        runCount = 0;
                        runRow = -1;
                    }
                    continue;
                }
                if(runRow >= 0)
                {
                    int image = 0x1D150E07 >> (runCount << 3) - 8 & 0xff;
                    spawnEffect(image, 45, ((runRow << 1) + runCount) * 9 / 2, runCount);
                    runCount = 0;
                    runRow = -1;
                }
            }

            if(runRow >= 0)
            {
                int image = 0x1D150E07 >> (runCount << 3) - 8 & 0xff;
                spawnEffect(image, 45, ((runRow << 1) + runCount) * 9 / 2, runCount);
            }
            if(!scoringDisabled)
            {
                // The level rises when rowsCleared crosses a multiple of 30: 28 plus 3 gives 31,
                // and 31 / 30 = 1 > 0. Score adds the square of the rows cleared at once, so 4
                // rows give 16.
                int prevLevel = rowsCleared / 30;
                rowsCleared += completedRows;
                if(rowsCleared / 30 > prevLevel)
                {
                    level++;
                    // Past level 10 the delay is 0, so the piece falls every tick; flashTimer 10
                    // starts the background slide.
                    dropDelay = level <= 10 ? (int)((0x123456789ABL >> (level << 2)) & 0xfL) : 0;
                    flashTimer = 10;
                }
                score += completedRows * completedRows;
            }
            clearingRows = fullRows;
            if(clearingRows == 0)
            {
                // Puzzle mode never spawns a piece here. An empty board solves the level and
                // records a new best level in flag 385; otherwise state 24 follows once all three
                // choices are used, and state 22 lets the player pick again.
                if(mode == 3)
                {
                    boolean solved = true;
                    for(int m = 0; m < 20; m++)
                    {
                        if((cellMask[m] & 0x9249249) == 0)
                            continue;
                        solved = false;
                        break;
                    }

                    if(solved)
                    {
                        if(level > Device.readFlag(385))
                        {
                            Device.writeFlag((byte)level, 385);
                            Device.saveRecords();
                            recordResult(false);
                        }
                        // The last level goes to state 18; any other level goes to state 23.
                        if(level >= levelCount)
                            GameScreen.setNextState(18);
                        else
                            GameScreen.setNextState(23);
                    } else
                    if(solvedMask == 7)
                        GameScreen.setNextState(24);
                    else
                        GameScreen.setNextState(22);
                    return;
                }
                // The preview becomes the active piece at column 3, row 20, just above the visible
                // rows.
                pieceType = nextType;
                nextType = Device.random(1, 7);
                pieceRotation = nextRotation;
                nextRotation = Device.randomBelow(3);
                pieceCol = 3;
                pieceRow = 20;
                landed = false;
                scoringDisabled = false;
                Device.keyRepeat = 0;
                return;
            } else
            {
                Device.fireCommand(GameScreen.cmdDirection);
                return;
            }
        }
        // Gravity: a resting piece waits 8 ticks before its locking step, while an airborne piece
        // waits dropDelay ticks.
        if(tickCounter < (landed ? 8 : dropDelay))
            return;
        tickCounter = 0;
        settlePiece();
    }
}
