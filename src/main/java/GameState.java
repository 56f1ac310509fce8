/**
 * One animation of a sprite sheet: frames of (cell, duration in ms, dx, dy), plus a shift added to every frame's
 * position.
 */
public class GameState {

    /** Per frame: cell, duration (ms), dx, dy. */
    public int[][] frames;

    public int shiftX;
    public int shiftY;

    public GameState(int[][] frames) {
        this.frames = frames;
    }

    /** Total duration in ms. */
    public int getDuration() {
        int d = 0;
        for (int i = 0; i < frames.length; i++) {
            d += frames[i][1];
        }
        return d;
    }

    /**
     * A copy of this animation shifted by {@code n} in x.
     */
    public GameState withShiftX(int n) {
        GameState s = new GameState(frames);
        s.shiftX = shiftX + n;
        s.shiftY = shiftY;
        return s;
    }

    public void setShiftY(int n) {
        shiftY = n;
    }
}
