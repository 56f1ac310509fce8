import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the game headless in MicroEmulator: a GameMIDlet and the GameBoard it starts, driven frame by frame.
 */
public abstract class GameTestBase {

    protected GameMIDlet midlet;
    protected GameBoard board;
    protected GameScreen screen;
    protected Image image = Image.createImage(240, 400);
    protected Graphics g = image.getGraphics();

    static {
        if (DeviceFactory.getDevice() == null) {
            new Headless();
            ((Common) MIDletBridge.getMicroEmulator()).initParams(new java.util.ArrayList(
                    java.util.Arrays.asList(new String[] { "--rms", "memory", "--resizableDevice", "240", "400" })), null,
                    J2SEDevice.class);
        }
    }

    /** A new MIDlet and its board with no saved games, past the intro, on the main menu. */
    protected void start() {
        for (int i = 1; i <= 3; i++) {
            try {
                RecordStore.deleteRecordStore("save" + i);
            } catch (Exception e) {
            }
        }
        restart();
    }

    /** The game started again, with the records that were saved. */
    protected void restart() {
        MIDletBridge.setThreadMIDletContext(null);
        midlet = new GameMIDlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        board = new GameBoard(midlet);
        screen = board.screen;
        frames(100);
    }

    protected void frames(int n) {
        for (int i = 0; i < n; i++) {
            board.paint(g);
        }
    }

    /** Presses and lets go a device key, then runs a frame. */
    protected void key(int keyCode) {
        board.keyPressed(keyCode);
        board.keyReleased(keyCode);
        frames(1);
    }

    /** Goes from the main menu through PLAY to the play menu's row {@code row}. */
    protected void playMenu(int row) {
        key(-5);
        for (int i = 0; i < row; i++) {
            key(-2);
        }
        key(-5);
    }

    /** Enters a name on the name entry with up and down, a letter each, and the left soft key. */
    protected void enterName(String name) {
        for (int i = 0; i < name.length(); i++) {
            int up = name.charAt(i) - 'A' + 1;
            for (int k = 0; k < Math.min(up, 27 - up); k++) {
                key(up <= 13 ? -1 : -2);
            }
            frames(60);
        }
        key(-6);
    }

    /** A new game in slot 1, on the mode menu. */
    protected void newGame() {
        start();
        playMenu(0);
        key(-5);
        enterName("A");
        key(-5);
        assertEquals(24, screen.state);
    }

    /** Runs frames until the state is {@code state}, at most {@code max} of them. */
    protected void until(int state, int max) {
        for (int i = 0; i < max && screen.state != state; i++) {
            frames(1);
        }
        assertEquals(state, screen.state);
    }

    protected void tap(int x, int y) {
        board.pointerPressed(x, y);
        board.pointerReleased(x, y);
        frames(1);
    }
}
