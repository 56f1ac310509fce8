import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: one GameBoard, full screen, with its frame loop.
 */
public class GameMIDlet extends MIDlet {

    private GameBoard board;

    protected void startApp() {
        if (board == null) {
            board = new GameBoard(this);
            Display.getDisplay(this).setCurrent(board);
            board.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (board != null) {
            board.running = false;
        }
    }

    /** Ends the game. */
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
