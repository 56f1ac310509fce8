import javax.microedition.lcdui.Graphics;

/**
 * A sheet of cells and its animations. The art is missing: each cell is a placeholder, a flat rectangle
 * {x, y, w, h, colour, outline} placed relative to the point it is drawn at.
 */
public class Animator {

    public int[][] cells;

    public GameState[] states;

    public Animator(int[][] cells) {
        this.cells = cells;
    }

    public void setStates(GameState[] states) {
        this.states = states;
    }

    /**
     * Draws cell {@code cell} at (x, y); flag 2 mirrors it around x.
     */
    public void draw(Graphics g, int cell, int x, int y, int flags) {
        // An index past the sheet draws nothing, so a sheet with fewer cells than asked for stays
        // blank.
        if (cell >= cells.length) {
            return;
        }
        int[] c = cells[cell];
        // Mirroring reflects the cell's offset and width around x: at x 100, offset 4 and width
        // 20, the cell spans 104..124, or 76..96 when mirrored.
        int left = (flags & 2) != 0 ? x - c[0] - c[2] : x + c[0];
        g.setColor(c[4]);
        if (c[5] != 0) {
            // drawRect covers one pixel more each way than fillRect, so the outline takes the
            // filled size.
            g.drawRect(left, y + c[1], c[2] - 1, c[3] - 1);
        } else {
            g.fillRect(left, y + c[1], c[2], c[3]);
        }
    }

    public int getWidth(int c) {
        return cells[c][2];
    }

    public int getHeight(int c) {
        return cells[c][3];
    }

    /** The extent (width, height) of cell {@code n}. */
    public Point getCell(int n) {
        return new Point(cells[n][2], cells[n][3]);
    }
}
