import javax.microedition.lcdui.Graphics;

/**
 * A sprite playing one animation of its Animator at a position. An animation plays once and then holds its last
 * frame.
 */
public class Sprite {

    private Animator animator;
    private GameState state;
    private int animation;
    private int frameIndex;
    private int time;
    private int x;
    private int y;
    private int flags;

    public void setAnimator(Animator animator) {
        this.animator = animator;
    }

    /** Starts animation {@code a} from its first frame. */
    public void setAnimation(int a) {
        animation = a;
        state = animator.states[a];
        frameIndex = 0;
        time = 0;
    }

    /**
     * Advances the animation by {@code ms}; true while it still runs, false once it has ended.
     */
    public boolean update(int ms) {
        if (state == null) {
            return false;
        }
        int total = state.getDuration();
        if (time >= total) {
            return false;
        }
        time = Math.min(time + ms, total);
        int end = 0;
        for (frameIndex = 0; frameIndex < state.frames.length - 1; frameIndex++) {
            end += state.frames[frameIndex][1];
            if (time < end) {
                break;
            }
        }
        return time < total;
    }

    public void paint(Graphics g) {
        if (state != null) {
            animator.draw(g, state.frames[frameIndex][0], x, y, flags);
        }
    }

    /** The animation playing. */
    public int getAnimation() {
        return animation;
    }

    /** The index of the frame shown. */
    public int getFrameIndex() {
        return frameIndex;
    }

    /** The ms played. */
    public int getTime() {
        return time;
    }

    /** The shown frame's dx plus the animation's shift. */
    public int getX() {
        return state == null ? 0 : state.frames[frameIndex][2] + state.shiftX;
    }

    public int getY() {
        return state == null ? 0 : state.frames[frameIndex][3] + state.shiftY;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
