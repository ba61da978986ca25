/*
 * Models the moving chain as a singly linked list of Piece cells reached through static head and
 * tail, with the head first. GameScreen appends pieces while scanning a level and calls head.move
 * once per step. move shifts the head, then moves each following piece in the direction its
 * predecessor took on the previous step, so the chain traces the head's path; the tail then clears
 * its old cell or, after a goal, appends a new tail there. drawPiece picks a straight, corner or
 * end sprite from direction and pushDir. reset must run before a new list is built.
 */
import javax.microedition.lcdui.Graphics;

public final class Piece {
    public static final byte[] deltaX;
    public static final byte[] deltaY;
    /**
     * Map a direction to its 90-degree neighbour; for example, clockwise[0] = 1 turns left into
     * up.
     */
    public static final byte[] counterclockwise;
    public static final byte[] clockwise;
    public Piece next;
    /**
     * Creation order; the head of a freshly built list gets 0, and drawPiece uses min(serial, 2)
     * as the straight-piece frame.
     */
    public int serial;
    public GameScreen screen;
    /**
     * Direction the piece ahead moved on the last step (for the head, facing); drawPiece compares
     * it with direction to choose between a straight and a corner sprite.
     */
    public int pushDir;
    public int row;
    public int column;
    /**
     * Cell held before the last step; the tail uses it to clear the grid or place a grown piece.
     */
    public int prevRow;
    public int prevColumn;
    public int direction;
    public static Piece head;
    /**
     * Set when the head enters a goal and consumed by the tail later in the same step.
     */
    public static boolean grow;
    public static Piece tail;
    public static int nextSerial;

    /**
     * Each new piece becomes the tail; the first one after reset also becomes the head.
     */
    public Piece(int column, int row, int pushDir, int direction, GameScreen screen) {
        this.column = column;
        this.row = row;
        this.next = null;
        this.screen = screen;
        this.serial = Piece.nextSerial++;
        this.direction = direction;
        this.pushDir = pushDir;
        if (Piece.head == null) {
            Piece.head = this;
        } else {
            Piece.tail.next = this;
        }
        Piece.tail = this;
    }

    /**
     * Restores the head's cell, widened by 4 pixels toward each neighbour whose tile has the
     * overlap bit; with such neighbours above and left, the rectangle starts 4 pixels up and left
     * and measures 15 by 15.
     */
    public final void drawConnected(Graphics g) {
        int column = this.column;
        int x = column * 11;
        int row = this.row;
        int y = row * 11;
        int width = 11;
        int height = 11;
        // Each bound check keeps the neighbour lookup inside the 16 by 18 grid.
        if (row > 0 && this.screen.tileHasFlag(column, row - 1, (short)2)) {
            height += 4;
            y -= 4;
        }
        if (row < 17 && this.screen.tileHasFlag(column, row + 1, (short)2)) {
            height += 4;
        }
        if (column > 0 && this.screen.tileHasFlag(column - 1, row, (short)2)) {
            width += 4;
            x -= 4;
        }
        if (column < 15 && this.screen.tileHasFlag(column + 1, row, (short)2)) {
            width += 4;
        }
        this.screen.drawOverlay(g, x, y, width, height);
    }

    public final void drawBase(Graphics g) {
        int column = this.column;
        int row = this.row;
        this.screen.drawOverlay(g, column * 11, row * 11, 11, 11);
    }

    /**
     * Coordinates are board-relative, since the caller translates by the origin. In normal play,
     * only serials 0 to 2 and the tail are repainted; includeAll repaints every piece.
     */
    public final void drawPiece(Graphics g, boolean includeAll) {
        if (this.serial == 0 || this.serial == 1 || this.serial == 2 || Piece.tail == this || includeAll) {
            int direction = 0;
            int column = this.column;
            int x = column * 11;
            int row = this.row;
            int y = row * 11;
            if (this == Piece.tail) {
                // The tail uses frame 3 of the straight sheet matching pushDir, the way the piece
                // ahead just moved.
                switch (this.pushDir) {
                    case 0: {
                        this.screen.horizontalPieces[0].drawFrame(g, 3, x, y);
                        break;
                    }
                    case 1: {
                        this.screen.verticalPieces[1].drawFrame(g, 3, x, y);
                        break;
                    }
                    case 2: {
                        this.screen.horizontalPieces[1].drawFrame(g, 3, x, y);
                        break;
                    }
                    case 3: {
                        this.screen.verticalPieces[0].drawFrame(g, 3, x, y);
                    }
                }
            } else if (this == Piece.head || this.direction == this.pushDir) {
                // Straight pieces use frame min(serial, 2): 0 for the head, 1 for serial 1 and 2
                // for every later piece.
                switch (this.direction) {
                    case 0: {
                        this.screen.horizontalPieces[0].drawFrame(g, Math.min(this.serial, 2), x, y);
                        break;
                    }
                    case 1: {
                        this.screen.verticalPieces[1].drawFrame(g, Math.min(this.serial, 2), x, y);
                        break;
                    }
                    case 2: {
                        this.screen.horizontalPieces[1].drawFrame(g, Math.min(this.serial, 2), x, y);
                        break;
                    }
                    case 3: {
                        this.screen.verticalPieces[0].drawFrame(g, Math.min(this.serial, 2), x, y);
                    }
                }
            } else {
                // Corner sheet from the turn; for example, direction 0 with pushDir 1 picks corner
                // 2, and any other pushDir picks corner 0.
                switch (this.direction) {
                    case 0: {
                        direction = this.pushDir == 1 ? 2 : 0;
                        break;
                    }
                    case 1: {
                        direction = this.pushDir == 0 ? 1 : 0;
                        break;
                    }
                    case 2: {
                        direction = this.pushDir == 1 ? 3 : 1;
                        break;
                    }
                    case 3: {
                        direction = this.pushDir == 0 ? 3 : 2;
                    }
                }
                this.screen.cornerPieces[direction].drawFrame(g, 0, x, y);
            }
        }
    }

    /**
     * Empties the list and clears growth, so the next constructor call starts a new chain with
     * serial 0.
     */
    public static final void reset() {
        Piece.head = null;
        Piece.tail = null;
        Piece.nextSerial = 0;
        Piece.grow = false;
    }

    /**
     * Returns true only when the head is blocked, in which case no piece moves and the head keeps
     * its cell.
     */
    public final boolean move(int pushDir, int moveDir) {
        this.prevColumn = this.column;
        this.prevRow = this.row;
        this.pushDir = pushDir;
        this.column += Piece.deltaX[moveDir];
        this.row += Piece.deltaY[moveDir];
        if (this == Piece.head) {
            // Bounds are checked before indexing the grid; flag bit 1 blocks on walls and on the
            // value-2 cells of the chain itself.
            if (this.column < 0 || this.column >= 16 || this.row < 0 || this.row >= 18 || (GameScreen.flagTable[this.screen.grid[this.column][this.row]] & 1) == 1) {
                this.column -= Piece.deltaX[moveDir];
                this.row -= Piece.deltaY[moveDir];
                return true;
            }
            if (this.screen.grid[this.column][this.row] == 3) {
                --this.screen.cellsLeft;
                Piece.grow = true;
                for (int goalIndex = 0; goalIndex < this.screen.goalX.length; ++goalIndex) {
                    if (this.screen.goalX[goalIndex] == this.column && this.screen.goalY[goalIndex] == this.row) {
                        // The entered goal is moved off the board so drawGame draws its highlight
                        // outside the canvas.
                        this.screen.goalX[goalIndex] = -256;
                        this.screen.goalY[goalIndex] = -256;
                        break;
                    }
                }
            }
            if (this.screen.grid[this.column][this.row] == 1) {
                --this.screen.cellsLeft;
            }
            // Marking the head's new cell 2 makes the chain block its own path.
            this.screen.grid[this.column][this.row] = 2;
        }
        // A one-piece chain is both head and tail, so it runs both branches.
        if (this == Piece.tail) {
            final int column = this.prevColumn;
            final int row = this.prevRow;
            if (Piece.grow) {
                Piece.grow = false;
                // The new tail keeps this piece's old direction because direction is only updated
                // at the end, and its cell stays 2.
                new Piece(column, row, moveDir, this.direction, this.screen);
            } else {
                this.screen.grid[column][row] = 0;
            }
        } else {
            // Runs before this piece's direction changes, so the next piece moves the way this one
            // moved on the previous step.
            this.next.move(moveDir, this.direction);
        }
        this.direction = moveDir;
        return false;
    }

    static {
        deltaX = new byte[] { -1, 0, 1, 0 };
        deltaY = new byte[] { 0, -1, 0, 1 };
        counterclockwise = new byte[] { 3, 0, 1, 2 };
        clockwise = new byte[] { 1, 2, 3, 0 };
        Piece.grow = false;
    }
}
