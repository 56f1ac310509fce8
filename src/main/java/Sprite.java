import javax.microedition.lcdui.Graphics;

/**
 * A sprite playing one animation of its Animator at a position. An animation plays once and then holds its last
 * frame.
 */
public class Sprite {

    private Animator animator;
    private GameState state;
    private int frame;
    private int count;
    private int value;
    private int x;
    private int y;
    private int flag;

    public void setAnimator(Animator animator) {
        this.animator = animator;
    }

    /** Starts animation {@code a} from its first frame. */
    public void setFrame(int a) {
        frame = a;
        state = animator.frames[a];
        count = 0;
        value = 0;
    }

    /**
     * Advances the animation by {@code ms}; true while it still runs, false once it has ended.
     */
    public boolean update(int ms) {
        if (state == null) {
            return false;
        }
        int total = state.getDuration();
        if (value >= total) {
            return false;
        }
        value = Math.min(value + ms, total);
        int end = 0;
        for (count = 0; count < state.frames.length - 1; count++) {
            end += state.frames[count][1];
            if (value < end) {
                break;
            }
        }
        return value < total;
    }

    public void paint(Graphics g) {
        if (state != null) {
            animator.draw(g, state.frames[count][0], x, y, flag);
        }
    }

    /** The animation playing. */
    public int getFrame() {
        return frame;
    }

    /** The index of the frame shown. */
    public int getCount() {
        return count;
    }

    /** The ms played. */
    public int getValue() {
        return value;
    }

    /** The shown frame's dx plus the animation's shift. */
    public int getX() {
        return state == null ? 0 : state.frames[count][2] + state.shiftX;
    }

    public int getY() {
        return state == null ? 0 : state.frames[count][3] + state.shiftY;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
