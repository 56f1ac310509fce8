import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in the system font, in a size and colour.
 */
public class Settings {

    public Font font;
    public int color;

    /** Size 1 is the large font, any other the medium one. */
    public static Settings create(int size, int color) {
        Settings s = new Settings();
        s.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, size == 1 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
        s.color = color;
        return s;
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
}
