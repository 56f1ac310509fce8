import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The frame loop, key and touch input, and record I/O under the game.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

    /**
     * Shared cursors for all record I/O: set the buffer and its position before a run of reads or
     * writes, each of which moves the position on. Going past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] readBuf;
    public static int readPos;
    public static byte[] writeBuf;
    public static int writePos;

    public GameScreen screen;

    /** Milliseconds a frame. */
    public int animTick = 60;

    public boolean running;

    /** The last key or touch code, until it is consumed; -1 for none. */
    public int lastKey = -1;

    /** The code of the key or touch held down: 21 for left, 23 for right; -1 for none. */
    public int heldKey = -1;

    /** True once the last key has been seen by a frame. */
    public boolean keySeen;

    /** Where the last touch was; x is -1 after a key. */
    public int pointerX;
    public int pointerY;

    /** Touch areas: code, x, y, w, h, drag direction (0 for a plain area, 3 down, 4 up), drag distance. */
    public int[][] areas = new int[16][7];
    public int areaCount;

    public BaseCanvas() {
        setFullScreenMode(true);
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            long t = System.currentTimeMillis();
            screen.tickTimer();
            repaint();
            serviceRepaints();
            // The sleep makes up the rest of the frame: 45 ms of work in a 60 ms frame sleeps 15.
            // It is at least 1 ms, so a slow frame still yields.
            long wait = animTick - (System.currentTimeMillis() - t);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    public int getCanvasWidth() {
        return getWidth();
    }

    public int getCanvasHeight() {
        return getHeight();
    }

    /** Soft keys and clear, else the game action (up 1, left 2, right 5, down 6, fire 8). */
    protected void keyPressed(int keyCode) {
        int code = keyCode == -6 ? 27 : keyCode == -7 ? 29 : keyCode == -8 ? 10 : getGameAction(keyCode);
        // getGameAction gives 0 for a key with no game action, and such a key is ignored.
        if (code != 0) {
            // Marks the input as a key, so a shot follows the aim and not the last touch.
            pointerX = -1;
            press(code);
            // Left and right are held as 21 and 23, the codes checkKey is asked for.
            heldKey = code == LEFT ? 21 : code == RIGHT ? 23 : code;
        }
    }

    protected void keyReleased(int keyCode) {
        heldKey = -1;
    }

    /** A touch sends the code of the area under it, or 8 (fire) outside every area. */
    protected void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        int code = FIRE;
        // Scanning from the last area back, each hit overwrites the code, so the area added first
        // wins where areas overlap.
        for (int i = areaCount - 1; i >= 0; i--) {
            int[] a = areas[i];
            if (a[5] == 0 && x >= a[1] && x < a[1] + a[3] && y >= a[2] && y < a[2] + a[4]) {
                code = a[0];
            }
        }
        press(code);
        heldKey = code;
    }

    /** A drag inside a motion area past its distance in its direction sends its code. */
    protected void pointerDragged(int x, int y) {
        for (int i = 0; i < areaCount; i++) {
            int[] a = areas[i];
            // Direction 3 counts movement down, any other counts movement up, both from the last
            // touch or send.
            int moved = a[5] == 3 ? y - pointerY : pointerY - y;
            if (a[5] != 0 && moved >= a[6] && x >= a[1] && x < a[1] + a[3] && y >= a[2] && y < a[2] + a[4]) {
                press(a[0]);
                // Restarting the count here makes a long drag send the code again at each further
                // distance.
                pointerY = y;
            }
        }
    }

    protected void pointerReleased(int x, int y) {
        heldKey = -1;
    }

    private void press(int code) {
        lastKey = code;
        keySeen = false;
    }

    public void addArea(int code, int index, int x, int y, int w, int h) {
        addMotionArea(code, index, x, y, w, h, 0, 0);
    }

    public void addMotionArea(int code, int index, int x, int y, int w, int h, int direction, int distance) {
        areas[index] = new int[] { code, x, y, w, h, direction, distance };
        // The count follows the index just added, so areas must be added in index order: adding a
        // lower index hides every area above it.
        areaCount = index + 1;
    }

    /** True while key code {@code b} is held. */
    public boolean checkKey(byte b) {
        return heldKey == b;
    }

    /**
     * Key repeat on the name entry: a new key acts at once (the letter moves every third tick); once a frame has seen
     * the key, it lasts only while it is held.
     */
    public void tickFrame() {
        // A new key resets the cursor's tick, so it acts on this frame. A seen key is dropped once
        // released, so it repeats only while held.
        if (!keySeen) {
            screen.cursorTick = 0;
        } else if (heldKey == -1) {
            lastKey = -1;
        }
        keySeen = true;
    }

    /** The key just handled is let go: it does not repeat. */
    public void releaseKey() {
        heldKey = -1;
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }

    /** A panel in the current colour with rounded corners of {@code arc}. */
    public void drawPanel(Graphics g, int x, int y, int w, int h, int arc) {
        g.fillRoundRect(x, y, w, h, arc, arc);
    }

    public static byte readByte() {
        return readBuf[readPos++];
    }

    public static int readInt() {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            // Big-endian, the order writeInt writes.
            v = (v << 8) | (readBuf[readPos++] & 0xFF);
        }
        return v;
    }

    public static boolean readBool() {
        return readBuf[readPos++] != 0;
    }

    public static String readString() {
        // The length prefix is the count of chars, each two bytes, high byte first.
        char[] c = new char[readInt()];
        for (int i = 0; i < c.length; i++) {
            c[i] = (char) ((readBuf[readPos++] & 0xFF) << 8 | (readBuf[readPos++] & 0xFF));
        }
        return new String(c);
    }

    public static void writeByte(byte b) {
        writeBuf[writePos++] = b;
    }

    public static void writeInt(int v) {
        // Most significant byte first: 0x01020304 is written as 01 02 03 04.
        for (int i = 24; i >= 0; i -= 8) {
            writeBuf[writePos++] = (byte) (v >> i);
        }
    }

    public static void writeBool(boolean b) {
        writeBuf[writePos++] = (byte) (b ? 1 : 0);
    }

    public static void writeString(String s) {
        writeInt(s.length());
        for (int i = 0; i < s.length(); i++) {
            // Each char is two bytes with no charset, so every UTF-16 unit reads back unchanged.
            writeBuf[writePos++] = (byte) (s.charAt(i) >> 8);
            writeBuf[writePos++] = (byte) s.charAt(i);
        }
    }

    /** The record {@code id}, or null when there is none. */
    public byte[] readRecord(int id) {
        try {
            // With false, a missing store throws and the method returns null. Each store holds one
            // record, id 1.
            RecordStore rs = RecordStore.openRecordStore("save" + id, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes record {@code id}; null removes it. */
    public void writeRecord(int id, byte[] data) {
        try {
            if (data == null) {
                // Deleting a store that does not exist throws, and the exception is dropped.
                RecordStore.deleteRecordStore("save" + id);
                return;
            }
            RecordStore rs = RecordStore.openRecordStore("save" + id, true);
            // The first write adds record 1 and later writes replace it, keeping one record per
            // store.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
