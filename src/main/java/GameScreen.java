/*
 * Runs one level of a grid game in which a chain of Piece objects steps across a 16 by 18 board of
 * 11-pixel cells, steered by LEFT and RIGHT turns, and the level ends once every cell of value 1
 * or 3 has been entered. loadLevel reads the board, builds the Piece list and paints two
 * off-screen images: canvasImage holds the board with the bgTiles layer on top, and maskImage
 * holds the same board without it. Before each step, cells are copied from the mask into both
 * images. paint drives an integer state machine and calls drawGame every frame, handleKey turns
 * the chain and advances states, and getNextScreen reports a non-zero code once the player leaves.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
    // per tile type: bit 1 blocks movement, bit 2 overlaps neighbouring cells
    public static final short[] flagTable;
    public boolean ready;
    public boolean blink;
    public long lastTime;
    /**
     * Phase read by paint and handleKey: 0 level intro, 1 start, 2 playing, 3 paused, 4 level
     * complete, 5 picture shown, 7 loading message, 6 load next level, 8 game over, 9 restart the
     * same level.
     */
    public int state;
    /**
     * prevState and savedDelay hold the phase and frame delay that were active when pausing, so
     * resumeState can restore both.
     */
    public int prevState;
    public int savedDelay;
    /**
     * Index into goalX/goalY of the goal whose cursor animates; it is re-picked at random after
     * each full animFrames cycle.
     */
    public int selected;
    /**
     * Cell coordinates of the value-3 cells; Piece.move sets an entered goal to -256, which places
     * its highlight far outside the canvas.
     */
    public int[] goalX;
    public int[] goalY;
    /**
     * Indexed [column][row]: 0 empty, 1 cell still to enter, 2 occupied by a Piece, 3 goal, 12 and
     * above wall tiles drawn with frame value - 12.
     */
    public int[][] grid;
    /**
     * Direction of the head's next step, using Piece's numbering 0 left, 1 up, 2 right, 3 down.
     */
    public int facing;
    public int moves;
    public int animTimer;
    /**
     * Count of value-1 and value-3 cells not yet entered; reaching zero after a step completes the
     * level.
     */
    public int cellsLeft;
    public int levelNumber;
    /**
     * moveTimer accumulates 16.16 fixed-point seconds and a step happens when it exceeds
     * moveInterval.
     */
    public int moveTimer;
    public int moveInterval;
    /**
     * Step intervals of about 0.4, 0.3, 0.25 and 0.2 seconds in 16.16 form; loadLevel picks one
     * for each block of 30 levels.
     */
    public static final int[] speedTable;
    public int animStep;
    /**
     * Cursor frames played in order on the selected goal, advancing each time animTimer passes
     * 5242 (about 0.08 s).
     */
    public static final byte[] animFrames;
    /**
     * Pixel offset of the board inside the canvas, centring boardWidth by boardHeight.
     */
    public int originX;
    public int originY;
    public int boardWidth;
    public int boardHeight;
    public String loadingText;
    public String leftText;
    public String rightText;
    public String pressText;
    public String titleLabel;
    public String completeText;
    public String gameOverText;
    public String hintText;
    public FontSheet[] cornerPieces;
    public FontSheet[] horizontalPieces;
    public FontSheet[] verticalPieces;
    public FontSheet bgTiles;
    public FontSheet tiles;
    public FontSheet cursor;
    public FontSheet overlay;
    public int nextScreen;
    public static Graphics maskGraphics;
    /**
     * Shared by every GameScreen and created only once; holds the board without the bgTiles layer.
     */
    public static Image maskImage;
    public static Graphics canvasGraphics;
    public static final int canvasWidth = 176;
    public static final int canvasHeight = 204;
    /**
     * Shared backdrop for full repaints; drawOverlay writes mask regions into it so revealed cells
     * persist.
     */
    public static Image canvasImage;
    /**
     * Read last of the strings, so a non-null value means the whole string set is already loaded.
     */
    public String loadedMessage;
    /**
     * Forces drawGame to repaint the whole board, every piece and every goal on its next call;
     * drawGame clears it afterwards.
     */
    public boolean redraw;

    /**
     * Starts at GameMidlet.currentLevel; the grid and sheet arrays must exist before loadLevel
     * fills them.
     */
    public GameScreen() {
        levelNumber = GameMidlet.currentLevel;
        redraw = true;
        nextScreen = 0;
        grid = new int[16][18];
        cornerPieces = new FontSheet[4];
        horizontalPieces = new FontSheet[2];
        verticalPieces = new FontSheet[2];
        animStep = 0;
        selected = 0;
        loadLevel(true);
    }

    /**
     * Looks up the grid value in flagTable and tests the given bit; column and row must lie inside
     * the 16 by 18 grid.
     */
    public final boolean tileHasFlag(int column, int row, short flag) {
        return (flagTable[grid[column][row]] & flag) > 0;
    }

    /**
     * Takes a rectangle in board coordinates, shifts it by the origin and copies that region of
     * maskImage onto both g and canvasImage, so later full repaints keep the mask's look there;
     * both clips are then reset to the whole canvas.
     */
    public final void drawOverlay(Graphics g, int x, int y, int w, int h) {
        clipTo(g, x += originX, y += originY, w, h);
        clipTo(canvasGraphics, x, y, w, h);
        g.drawImage(maskImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        canvasGraphics.drawImage(maskImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        clipTo(g, 0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
        clipTo(canvasGraphics, 0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
    }

    /**
     * Restores a canvas-coordinate rectangle of g from canvasImage; drawGame uses it to erase a
     * goal cursor before redrawing it.
     */
    public final void drawClipped(Graphics g, int x, int y, int w, int h) {
        clipTo(g, x, y, w, h);
        g.drawImage(canvasImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        clipTo(g, 0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
    }

    /**
     * Stores moves in GameMidlet.coins and saves only when it exceeds the stored value, then
     * enters the game-over phase 8.
     */
    public final void gameOver() {
        if (moves > GameMidlet.coins) {
            GameMidlet.coins = moves;
            GameMidlet.saveSettings();
        }
        state = 8;
    }

    public final void resumeState() {
        GameCanvas.setFrameDelay(savedDelay);
        state = prevState;
        // The pause labels were drawn over the board, so a full repaint is needed.
        this.requestRedraw();
    }

    public final void leaveToMenu() {
        GameCanvas.setFrameDelay(savedDelay);
        // Restores the delay changed by the pause display, and makes getNextScreen report 3.
        nextScreen = 3;
    }

    /**
     * Resets per-level state, reads the board, rebuilds the Piece list and repaints both
     * off-screen images; it is run by the constructor, by paint phase 6 after a completed level
     * and by phase 9 after a game over.
     */
    public final void loadLevel(boolean firstLoad) {
        state = 0;
        blink = true;
        redraw = true;
        // The previous overlay is dropped before System.gc so its image can be reclaimed before
        // more sheets load.
        overlay = null;
        System.gc();
        GameMidlet.resetCaches();
        // The images are static, so they are allocated by the first load and reused by every later
        // level and GameScreen.
        if (canvasImage == null) {
            canvasImage = Image.createImage(GameScreen.canvasWidth, GameScreen.canvasHeight);
            canvasGraphics = canvasImage.getGraphics();
            maskImage = Image.createImage(GameScreen.canvasWidth, GameScreen.canvasHeight);
            maskGraphics = maskImage.getGraphics();
        }
        // Sheets load once per GameScreen; the same resource is requested with different second
        // arguments to give the four corner and two straight variants indexed by Piece.drawPiece.
        if (tiles == null) {
            bgTiles = FontSheet.getFont("/k17.hex", 64);
            cursor = FontSheet.getFont("/k18.hex");
            cornerPieces[0] = FontSheet.getFont("/k20.hex");
            cornerPieces[1] = FontSheet.getFont("/k20.hex", 32);
            cornerPieces[2] = FontSheet.getFont("/k20.hex", 0x400);
            cornerPieces[3] = FontSheet.getFont("/k20.hex", 1056);
            horizontalPieces[0] = FontSheet.getFont("/k21.hex");
            horizontalPieces[1] = FontSheet.getFont("/k21.hex", 32);
            verticalPieces[0] = FontSheet.getFont("/k22.hex");
            verticalPieces[1] = FontSheet.getFont("/k22.hex", 0x400);
            tiles = FontSheet.getFont("/k19.hex");
        }
        moveTimer = 0;
        // Level 1 gives index 0 (26214, about 0.4 s); level 31 gives index 1; level 121 gives 4,
        // which min limits to 3.
        moveInterval = speedTable[Math.min((levelNumber - 1) / 30, speedTable.length - 1)];
        animTimer = 0;
        cellsLeft = 0;
        blink = true;
        ready = false;
        facing = 0;
        boardWidth = 176;
        boardHeight = 198;
        // With these sizes, originX = (176 - 176) >> 1 = 0 and originY = (204 - 198) >> 1 = 3.
        originX = GameScreen.canvasWidth - boardWidth >> 1;
        originY = GameScreen.canvasHeight - boardHeight >> 1;
        // Without this, pieces built below would be appended to the previous level's list.
        Piece.reset();
        // Each section is 288 = 16 * 18 bytes in row-major order; level 31 reads section 0 again,
        // so layouts repeat every 30 levels.
        byte[] levelData = GameMidlet.readResourceSection("/k43.hex", 288, (levelNumber - 1) % 30);
        int goalIndex = 0;
        // First pass only counts goals so the coordinate arrays can be sized.
        for (int row = 0; row < 18; ++row) {
            for (int col = 0; col < 16; ++col) {
                grid[col][row] = levelData[col + row * 16];
                if (grid[col][row] != 3) continue;
                ++goalIndex;
            }
        }
        goalX = new int[goalIndex];
        goalY = new int[goalIndex];
        // Goals are stored from the last index down. Case 3 falls through into case 1, so goals
        // also count in cellsLeft. Pieces are appended in row-major order, so the first value-2
        // cell scanned becomes the head.
        for (int row = 0; row < 18; ++row) {
            for (int col = 0; col < 16; ++col) {
                switch (grid[col][row]) {
                    case 3: {
                        goalX[--goalIndex] = col;
                        goalY[goalIndex] = row;
                    }
                    case 1: {
                        ++cellsLeft;
                        break;
                    }
                    case 2: {
                        new Piece(col, row, 0, 0, this);
                    }
                }
            }
        }
        // Background pictures repeat every 10 levels; for example, level 11 uses sheet 1 again.
        FontSheet backgroundFont = FontSheet.getFont(1 + (levelNumber - 1) % 10, 64);
        maskGraphics.setColor(0);
        maskGraphics.fillRect(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
        // Both images are cleared to black first, then clipped so the picture and tiles stay
        // inside the board.
        clipTo(maskGraphics, originX, originY, boardWidth, boardHeight);
        clipTo(canvasGraphics, originX, originY, boardWidth, boardHeight);
        backgroundFont.drawFrame(maskGraphics, 0, 0, -4);
        backgroundFont.drawFrame(canvasGraphics, 0, 0, -4);
        // bgTiles goes only into canvasImage, which is the layer a mask copy removes; the <=
        // bounds add one row and column so a remainder narrower than a tile is still covered.
        for (int row = 0; row <= GameScreen.canvasHeight / bgTiles.height; ++row) {
            for (int col = 0; col <= GameScreen.canvasWidth / bgTiles.width; ++col) {
                bgTiles.drawFrame(canvasGraphics, 0, originX + col * bgTiles.width, originY + row * bgTiles.height);
            }
        }
        // Walls are drawn into both images so they survive any mask copy.
        for (int row = 0; row < 18; ++row) {
            for (int col = 0; col < 16; ++col) {
                if (grid[col][row] < 12) continue;
                int screenX = originX + col * 11;
                int screenY = originY + row * 11;
                tiles.drawFrame(canvasGraphics, grid[col][row] - 12, screenX, screenY);
                tiles.drawFrame(maskGraphics, grid[col][row] - 12, screenX, screenY);
            }
        }
        GameMidlet.resetCaches();
        if (loadedMessage == null) {
            loadingText = GameMidlet.readStringTable(9);
            leftText = GameMidlet.readStringTable(0);
            rightText = GameMidlet.readStringTable(14);
            pressText = GameMidlet.readStringTable(6);
            titleLabel = GameMidlet.readStringTable(5);
            completeText = GameMidlet.readStringTable(7);
            gameOverText = GameMidlet.readStringTable(8);
            hintText = GameMidlet.readStringTable(11);
            loadedMessage = GameMidlet.readStringTable(10);
        }
        // Phase 0's paint branch raises this to 200 while the intro is showing.
        GameCanvas.setFrameDelay(25);
    }

    public final void handleKey(int keyCode, int action) {
        // Confirm and back are ignored while the completion screens (4, 5) show. When paused,
        // confirm resumes and back leaves to the menu; otherwise, either key pauses.
        if (this.isConfirmKey(keyCode)) {
            if (state == 4 || state == 5) {
                return;
            }
            if (state == 3) {
                this.resumeState();
                return;
            }
            this.pause(true);
            return;
        }
        if (this.isBackKey(keyCode)) {
            if (state == 4 || state == 5) {
                return;
            }
            if (state == 3) {
                this.leaveToMenu();
                return;
            }
            this.pause(false);
            return;
        }
        switch (keyCode) {
            // Skips the level without playing it, only after MenuScreen.cheatDone is set.
            case Canvas.KEY_STAR: {
                if (MenuScreen.cheatDone) {
                    this.nextLevel();
                    break;
                }
                break;
            }
            default: {
                switch (action) {
                    case Canvas.LEFT: {
                        // Turns are relative: each press rotates facing 90 degrees, and presses
                        // between steps combine because only the value at the next step is used.
                        facing = Piece.counterclockwise[facing];
                        break;
                    }
                    case Canvas.RIGHT: {
                        facing = Piece.clockwise[facing];
                        break;
                    }
                    case Canvas.FIRE: {
                        switch (state) {
                            case 0: {
                                state = 1;
                                break;
                            }
                            case 4: {
                                overlay = null;
                                System.gc();
                                GameMidlet.resetCaches();
                                // nextLevel has already incremented levelNumber, so levelNumber -
                                // 2 selects the picture of the level just finished; after level
                                // 10, levelNumber is 11 and sheet 1 + 9 = 10 loads.
                                overlay = FontSheet.getFont(1 + (levelNumber - 2) % 10, 64);
                                state = 5;
                                break;
                            }
                            case 5: {
                                state = 7;
                                break;
                            }
                            case 8: {
                                state = 9;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    public final boolean isConfirmKey(int code) {
        return code == GameCanvas.confirmKey;
    }

    public final boolean isBackKey(int code) {
        return code == GameCanvas.backKey;
    }

    public final void handleKeyRelease(int keyCode, int action) {
        if (!this.isConfirmKey(keyCode) && this.isBackKey(keyCode)) {
        }
    }

    public final void paint(Graphics g) {
        if (state == 7) {
            // Shifts the picture up 4 pixels like the -4 offset used elsewhere; the translation is
            // undone so later text is not offset.
            g.translate(0, -4);
            overlay.drawFrame(g, 0, 0, 0);
            g.translate(0, 4);
            GameMidlet.drawString(g, loadingText, 10000, (GameScreen.canvasHeight - GameMidlet.font.height >> 1) - (MenuScreen.itemGap >> 1));
            // The next paint reaches phase 6 and loads the level, so this message stays on screen
            // during the load.
            state = 6;
        } else {
            // The board is drawn under the text in every phase except 5, 6 and 7.
            if (state != 6) {
                if (state == 5) {
                    overlay.drawFrame(g, 0, 0, -4);
                } else {
                    this.drawGame(g);
                }
            }
            switch (state) {
                case 0: {
                    GameCanvas.setFrameDelay(200);
                    this.drawCenteredText(g, titleLabel + " " + levelNumber, null, false);
                    blink = !blink;
                    this.requestRedraw();
                    break;
                }
                case 1: {
                    GameCanvas.setFrameDelay(25);
                    GameMidlet.paused = false;
                    state = 2;
                    break;
                }
                case 2: {
                    // Enters the pause phase like pause() does when GameMidlet.paused has been set
                    // elsewhere, clearing that flag.
                    if (!GameMidlet.paused) break;
                    GameMidlet.paused = false;
                    this.prevState = this.state;
                    savedDelay = GameCanvas.getFrameDelay();
                    this.state = 3;
                    break;
                }
                case 3: {
                    GameCanvas.setFrameDelay(200);
                    if (this.blink) {
                        GameMidlet.drawString(g, leftText, 1, GameScreen.canvasHeight - MenuScreen.itemGap - 1);
                        // Right-aligns the label, with the value drawString returns for a null
                        // Graphics treated as the text width.
                        int rightX = GameScreen.canvasWidth - GameMidlet.drawString(null, rightText, 0, 0) - 1;
                        GameMidlet.drawString(g, rightText, rightX, GameScreen.canvasHeight - MenuScreen.itemGap - 1);
                    }
                    blink = !blink;
                    this.requestRedraw();
                    break;
                }
                case 4: {
                    GameCanvas.setFrameDelay(200);
                    this.drawCenteredText(g, completeText, null, false);
                    blink = !blink;
                    this.requestRedraw();
                    break;
                }
                case 5: {
                    this.drawCenteredText(g, "", null, true);
                    blink = !blink;
                    break;
                }
                case 6: {
                    this.loadLevel(false);
                    break;
                }
                case 8: {
                    GameCanvas.setFrameDelay(200);
                    this.drawCenteredText(g, gameOverText, null, false);
                    blink = !blink;
                    this.requestRedraw();
                    break;
                }
                case 9: {
                    // gameOver leaves levelNumber unchanged, so this restarts the same level.
                    this.loadLevel(true);
                }
            }
        }
    }

    /**
     * Outside phase 2, lastTime is zeroed so delta stays 0 and nothing moves; moveTimer is also
     * reset below, so a pause freezes the chain.
     */
    public final void drawGame(Graphics g) {
        long currentTime = System.currentTimeMillis();
        Piece pieceEntry = Piece.head;
        if (state != 2) {
            lastTime = 0L;
        }
        // elapsed time in 16.16 fixed-point seconds, capped at about 0.1 s
        long delta = lastTime == 0L ? 0L : Math.min((currentTime - lastTime << 16) / 1000L, 6553L);
        lastTime = currentTime;
        moveTimer += (int) delta;
        animTimer += (int) delta;
        // Before the step, the head's cell (widened over overlapping walls) and the tail's cell
        // are copied from the mask. The tail's cell stays revealed once the chain leaves it, while
        // the head's old cell is repainted by drawPiece below.
        if (moveTimer > moveInterval) {
            Piece.head.drawConnected(g);
            Piece.tail.drawBase(g);
            // move returns true when the head is blocked; a step that empties cellsLeft completes
            // the level.
            if (Piece.head.move(facing, facing)) {
                this.gameOver();
            }
            if (cellsLeft == 0) {
                this.nextLevel();
            }
        }
        if (animTimer > 5242) {
            animTimer = 0;
            ++animStep;
            // After a full frame cycle, another goal is picked to animate.
            if (animStep == GameScreen.animFrames.length) {
                animStep = 0;
                selected = GameMidlet.randomBelow(goalX.length);
            }
        }
        // The backdrop is redrawn in full only for non-play phases or a requested redraw; during
        // play only changed cells are touched.
        if (state != 2 || redraw) {
            g.drawImage(canvasImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // Pieces are drawn in board coordinates; every piece is drawn on a full repaint, but
        // otherwise drawPiece redraws only the front pieces and the tail.
        if (state != 2 || redraw || moveTimer > moveInterval) {
            moveTimer = 0;
            g.translate(originX, originY);
            while (pieceEntry != null) {
                pieceEntry.drawPiece(g, redraw || state != 2);
                pieceEntry = pieceEntry.next;
            }
            g.translate(-originX, -originY);
        }
        for (int goalIndex = 0; goalIndex < goalX.length; ++goalIndex) {
            // During play, only the animating goal is redrawn; its cell is first restored from
            // canvasImage so the previous frame disappears.
            if (state != 2 || redraw || selected == goalIndex) {
                int highlightX = originX + goalX[goalIndex] * 11;
                int highlightY = originY + goalY[goalIndex] * 11;
                this.drawClipped(g, highlightX, highlightY, 11, 11);
                cursor.drawFrame(g, selected == goalIndex ? GameScreen.animFrames[animStep] : 0, highlightX, highlightY);
            }
        }
        if (redraw) {
            redraw = false;
        }
    }

    /**
     * Centres line1 (and line2 when given) around y and blinks pressText under them, or at the
     * bottom edge when isDelayed is set, as phase 5 does so the picture stays visible.
     */
    public final void drawCenteredText(Graphics g, String line1, String line2, boolean isDelayed) {
        // One line uses half the spacing; with a second line, line1 moves a full gap above y and
        // the prompt a full gap below.
        int gap = (MenuScreen.itemGap + MenuScreen.itemPad) / (line2 == null ? 2 : 1);
        int y = GameScreen.canvasHeight - MenuScreen.itemGap >> 1;
        GameMidlet.drawString(g, line1, 10000, y - gap);
        if (line2 != null) {
            GameMidlet.drawString(g, line2, 10000, y);
        }
        if (blink) {
            int pressY = y + gap;
            if (isDelayed) {
                pressY = GameScreen.canvasHeight - MenuScreen.itemGap - 1;
            }
            GameMidlet.drawString(g, pressText, 10000, pressY);
        }
    }

    public final void requestRedraw() {
        redraw = true;
    }

    public final void clipTo(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * Records the phase and delay for resumeState; paint's phase 3 branch then slows the frame
     * delay to 200.
     */
    public final void pause(boolean fromMenu) {
        prevState = state;
        savedDelay = GameCanvas.getFrameDelay();
        state = 3;
    }

    /**
     * Clears the static Piece list when leaving, so a later GameScreen starts with an empty chain.
     */
    public final int getNextScreen() {
        if (nextScreen != 0) {
            Piece.reset();
        }
        return nextScreen;
    }

    /**
     * Increments both the global and the local level and saves; loading waits until FIRE is
     * pressed through phases 4, 5 and 7.
     */
    public final void nextLevel() {
        ++GameMidlet.currentLevel;
        ++levelNumber;
        GameMidlet.saveSettings();
        state = 4;
    }

    static {
        flagTable = new short[]{0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 0, 0, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
        speedTable = new int[]{26214, 19660, 16384, 13107};
        animFrames = new byte[]{0, 1, 2, 1, 0};
    }
}
