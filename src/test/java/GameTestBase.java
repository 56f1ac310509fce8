import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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

    /** A new MIDlet and its board, past the intro, on the main menu. */
    protected void start() {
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

    protected void tap(int x, int y) {
        board.pointerPressed(x, y);
        board.pointerReleased(x, y);
        frames(1);
    }
}
