import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads packed resources by id: {@code id = (pack << 10) | entry}. Entry 0 of a pack is its sheet of cells
 * ({@code /packP_0.txt}), entry 1 its animations ({@code /packP_1.txt}), other entries images ({@code /packP_E.png}).
 */
public final class MemoryAccess {

    /** Lines of the text entries read so far, by id. */
    private static Hashtable cache = new Hashtable();

    private MemoryAccess() {
    }

    public static Image loadImage(int id) {
        try {
            return Image.createImage("/pack" + (id >> 10) + "_" + (id & 1023) + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a sheet: one cell a line, "cell x y w h #rrggbb [1]" (1 = outline only).
     */
    public static Animator createAnimator(int id) {
        String[] lines = entry(id);
        int[][] rows = new int[lines.length][];
        int n = 0;
        for (int i = 0; i < lines.length; i++) {
            rows[i] = numbers(lines[i]);
            n = Math.max(n, rows[i][0] + 1);
        }
        int[][] cells = new int[n][6];
        for (int i = 0; i < rows.length; i++) {
            System.arraycopy(rows[i], 1, cells[rows[i][0]], 0, rows[i].length - 1);
        }
        return new Animator(cells);
    }

    /**
     * Reads the animations of a pack: the first line is their count; then "anim cell,ms,dx,dy cell,ms,dx,dy ...".
     * An animation not listed is one frame of the cell of its own number, 100 ms long.
     */
    public static GameState[] loadStates(int id) {
        String[] lines = entry(id);
        GameState[] states = new GameState[numbers(lines[0])[0]];
        for (int i = 0; i < states.length; i++) {
            states[i] = new GameState(new int[][] { { i, 100, 0, 0 } });
        }
        for (int i = 1; i < lines.length; i++) {
            int[] v = numbers(lines[i]);
            int[][] frames = new int[(v.length - 1) / 4][4];
            for (int f = 0; f < frames.length; f++) {
                System.arraycopy(v, 1 + f * 4, frames[f], 0, 4);
            }
            states[v[0]] = new GameState(frames);
        }
        return states;
    }

    /** Drops the cached entries. */
    public static void release(Object o) {
        cache.clear();
    }

    private static String[] entry(int id) {
        String[] lines = (String[]) cache.get(new Integer(id));
        if (lines == null) {
            lines = readLines("/pack" + (id >> 10) + "_" + (id & 1023) + ".txt", false);
            cache.put(new Integer(id), lines);
        }
        return lines;
    }

    /**
     * The lines of a UTF-8 text resource, or null when there is none; empty lines are kept only when asked.
     */
    public static String[] readLines(String name, boolean keepEmpty) {
        InputStream in = MemoryAccess.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        Vector v = new Vector();
        StringBuffer sb = new StringBuffer();
        try {
            InputStreamReader r = new InputStreamReader(in, "UTF-8");
            int c;
            while ((c = r.read()) != -1) {
                if (c == '\n') {
                    if (keepEmpty || sb.length() > 0) {
                        v.addElement(sb.toString());
                    }
                    sb.setLength(0);
                } else if (c != '\r') {
                    sb.append((char) c);
                }
            }
            r.close();
        } catch (Exception e) {
        }
        if (sb.length() > 0) {
            v.addElement(sb.toString());
        }
        String[] lines = new String[v.size()];
        v.copyInto(lines);
        return lines;
    }

    /**
     * The numbers of a line, split at spaces and commas; "#rrggbb" is read as hex.
     */
    public static int[] numbers(String line) {
        Vector v = new Vector();
        int start = -1;
        for (int i = 0; i <= line.length(); i++) {
            char c = i < line.length() ? line.charAt(i) : ' ';
            if (c == ' ' || c == ',') {
                if (start >= 0) {
                    String t = line.substring(start, i);
                    v.addElement(new Integer(t.charAt(0) == '#' ? Integer.parseInt(t.substring(1), 16) : Integer.parseInt(t)));
                    start = -1;
                }
            } else if (start < 0) {
                start = i;
            }
        }
        int[] n = new int[v.size()];
        for (int i = 0; i < n.length; i++) {
            n[i] = ((Integer) v.elementAt(i)).intValue();
        }
        return n;
    }
}
