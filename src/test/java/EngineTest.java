/*
 * Checks the engine against the packed resources and a headless game: sprite timing, animation
 * shifts, pack ids, record round trips and text measuring. Ids are (pack << 10) | entry, so 9216
 * and 9217 are pack 9's sheet and animations. Only tests needing a board call start().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EngineTest extends GameTestBase {

    @Test
    public void spritePlaysItsAnimationOnceAndHoldsTheLastFrame() {
        Animator a = MemoryAccess.createAnimator(9216);
        a.setStates(MemoryAccess.loadStates(9217));
        Sprite s = new Sprite();
        s.setAnimator(a);
        s.setAnimation(5);
        // Animation 5 runs 1040 ms: frame 0 still shows at 500 ms and frame 1 by 1000 ms. The
        // third call clamps time to 1040 and returns false, and later calls leave it there.
        assertTrue(s.update(500));
        assertEquals(0, s.getFrameIndex());
        assertTrue(s.update(500));
        assertEquals(1, s.getFrameIndex());
        assertFalse(s.update(500));
        assertEquals(1040, s.getTime());
        assertFalse(s.update(500));
        assertEquals(1040, s.getTime());
        assertEquals(1, s.getFrameIndex());
    }

    @Test
    public void shiftedAnimationMovesTheSprite() {
        GameState[] states = MemoryAccess.loadStates(3073);
        Animator a = MemoryAccess.createAnimator(3072);
        a.setStates(states);
        states[174] = states[174].withShiftX(50);
        states[174].setShiftY(20);
        Sprite s = new Sprite();
        s.setAnimator(a);
        s.setAnimation(174);
        s.update(450);
        // The frame shown at 450 ms has dx -2, so 50 + (-2) = 48; its dy is 0, leaving only the
        // shift of 20.
        assertEquals(48, s.getX());
        assertEquals(20, s.getY());
    }

    @Test
    public void packEntriesAreReadByTheirId() {
        Animator a = MemoryAccess.createAnimator(2048);
        assertEquals(200, a.getCell(12).getX(0));
        assertEquals(30, a.getCell(12).getY(0));
        assertEquals(209, MemoryAccess.loadStates(3073).length);
        assertEquals(5940, MemoryAccess.loadStates(3073)[165].getDuration());
        // 19458 is pack 19 entry 2, /pack19_2.png; entry 3 has no image, and loadImage turns the
        // failure into null.
        assertEquals(240, MemoryAccess.loadImage(19458).getWidth());
        assertNull(MemoryAccess.loadImage(19459));
    }

    @Test
    public void recordIsWrittenAndReadBack() {
        start();
        BaseCanvas.writeBuf = new byte[64];
        BaseCanvas.writePos = 0;
        BaseCanvas.writeByte((byte) -3);
        BaseCanvas.writeInt(-123456);
        BaseCanvas.writeBool(true);
        BaseCanvas.writeString("ANA");
        board.writeRecord(9, BaseCanvas.writeBuf);
        BaseCanvas.readBuf = board.readRecord(9);
        BaseCanvas.readPos = 0;
        assertEquals(-3, BaseCanvas.readByte());
        assertEquals(-123456, BaseCanvas.readInt());
        assertTrue(BaseCanvas.readBool());
        assertEquals("ANA", BaseCanvas.readString());
        board.writeRecord(9, null);
        assertNull(board.readRecord(9));
    }

    @Test
    public void textIsMeasuredAndWrappedAtSpacesAndBreakMarks() {
        start();
        // Widths are CHAR_WIDTHS entries at char - 32; font 1 stores each width + 1, so A (18) and
        // space (8) count as 17 and 7.
        assertEquals(11 + 13 + 12 + 10, screen.textWidth("BONE", 0));
        assertEquals(17 + 7 + 17, screen.textWidth("A A", 1));
        screen.drawWrapped(g, "AAAA AAAA AAAA", 0, 100, 5, 0, 20, 0, 0);
        // Each AAAA is 56 px in font 0, so two with a space (118) overflow the width of 100 and
        // each word takes its own line; lastLine counts from 0.
        assertEquals(2, screen.lastLine);
        screen.drawWrapped(g, "AA^BB AA", 0, 240, 5, 0, 20, 0, 0);
        // The ^ mark forces a break after AA, and BB AA fits within 240.
        assertEquals(1, screen.lastLine);
    }
}
