/**
 * Constant tables of the game.
 */
public interface GameConfig {

    /** Record ids of the three save slots. */
    int[] SAVE_SLOTS = { 1, 2, 3 };

    /** Codes of the languages the game knows, in the order of GameScreen's langNames. */
    String[] LANGUAGES = { "bp", "cz", "de", "el", "en", "es", "fr", "hr", "hu", "it", "nl", "pl", "pt", "ro", "ru", "sk",
            "sn", "zh-hans", "zh-hant" };

    /**
     * Advance of each glyph of the three bitmap fonts (DejaVu Sans Bold 14, 18 and 9 px); fonts 1 and 2 store it + 1.
     * Font 2's glyphs share their outline with their neighbours.
     */
    int[][] CHAR_WIDTHS = {
            { 6, 7, 8, 13, 11, 16, 14, 5, 7, 7, 10, 13, 7, 7, 6, 8, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 7, 8, 13, 13,
              13, 9, 15, 14, 11, 12, 12, 10, 10, 13, 12, 5, 7, 12, 10, 14, 12, 13, 11, 13, 12, 11, 11, 12, 14, 16, 13, 13, 12, 7,
              8, 7, 13, 10, 8, 14, 14, 14, 14, 10, 10, 10, 13, 13, 6, 6, 12, 12, 12, 7, 9, 11, 12, 13, 12, 12, 17, 14, 13, 9 },
            { 8, 10, 11, 17, 15, 21, 18, 8, 10, 10, 14, 17, 9, 10, 9, 11, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 9, 9, 17, 17,
              17, 12, 20, 18, 16, 15, 17, 14, 14, 17, 18, 9, 11, 17, 14, 20, 17, 17, 16, 17, 17, 15, 15, 18, 18, 23, 17, 17, 15, 10,
              11, 10, 17, 13, 11, 18, 18, 18, 18, 14, 14, 14, 17, 17, 9, 9, 18, 18, 18, 10, 12, 16, 18, 17, 17, 15, 21, 18, 17, 9 },
            { 4, 4, 5, 8, 7, 10, 9, 3, 5, 5, 7, 8, 4, 5, 4, 5, 7, 8, 7, 7, 8, 7, 7, 7, 7, 7, 4, 4, 8, 8,
              8, 6, 10, 9, 7, 8, 8, 7, 7, 8, 9, 4, 5, 8, 7, 9, 8, 8, 7, 8, 8, 7, 8, 8, 9, 11, 9, 8, 8, 5,
              5, 5, 8, 7, 5, 9, 9, 9, 9, 7, 7, 7, 8, 8, 4, 5, 8, 8, 8, 4, 6, 7, 8, 8, 8, 8, 10, 9, 8, 6 }
    };

    /** Glyph cell size of each font, read both as [0][font] and as [font][0]. */
    int[][] GLYPH_WIDTHS = { { 17, 22, 11 }, { 22 }, { 11 } };
    int[][] GLYPH_HEIGHTS = { { 18, 22, 12 }, { 22 }, { 12 } };

    /** The pieces handed out, in order, in each puzzle stage (then colours on the board). */
    int[][] STAGE_PIECES = {
            { 1, 0 }, { 2, 0, 1 }, { 1, 1, 0 }, { 3, 1, 1, 0 }, { 2, 3, 3, 0 },
            { 1, 3, 3, 0, 0 }, { 4, 0, 1, 1, 2 }, { 2, 2, 1, 0, 0 }, { 4, 0, 5, 5, 1, 2 }, { 3, 1, 1, 4, 0, 0 },
            { 4, 1, 2, 3, 0, 0 }, { 5, 4, 0, 0, 3, 1, 1 }, { 4, 2, 1, 3, 3, 0, 0 }, { 5, 6, 4, 1, 0, 0, 3, 3 }, { 5, 4, 0, 0, 1, 1, 2, 2 }
    };

    /** The cells (row * 7 + column) holding a key in each adventure level; -1 for none. */
    int[][] LEVEL_KEYS = {
            { 17 }, { 31 }, { 31 }, { 29 }, { 31 }, { 17 }, { 31 }, { 31 }, { 30 },
            { 24 }, { 38 }, { 38 }, { 38 }, { 37 }, { 37 }, { -1 }, { -1 }, { -1 },
            { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }
    };
}
