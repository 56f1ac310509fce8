/**
 * A point: a board cell's position, or the right/bottom extent of a sheet cell.
 */
public class Point {

    public int x;
    public int y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** The x of corner {@code i}; a point has only corner 0. */
    public int getX(int i) {
        return x;
    }

    /** The y of corner {@code i}; a point has only corner 0. */
    public int getY(int i) {
        return y;
    }
}
