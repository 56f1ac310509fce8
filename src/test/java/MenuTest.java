import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameTestBase {

    @Test
    public void carouselBrowsesAndWrapsByKeysAndTaps() {
        start();
        key(-3);
        assertEquals(5, screen.selectedIndex);
        key(-4);
        assertEquals(0, screen.selectedIndex);
        tap(230, 300);
        tap(230, 300);
        assertEquals(2, screen.selectedIndex);
        tap(10, 300);
        assertEquals(1, screen.selectedIndex);
        tap(120, 300);
        assertEquals(4, screen.state);
    }

    @Test
    public void soundOptionTogglesAndBackReturns() {
        start();
        key(-4);
        key(-5);
        assertEquals(4, screen.state);
        tap(120, 150);
        assertFalse(board.soundOn);
        key(-5);
        assertTrue(board.soundOn);
        key(-7);
        assertEquals(1, screen.state);
    }

    @Test
    public void helpScrollsByKeysAndDragsButNotByAShortDrag() {
        start();
        key(-4);
        key(-4);
        key(-5);
        assertEquals(26, screen.state);
        tap(120, 190);
        assertEquals(5, screen.state);
        key(-2);
        key(-2);
        assertEquals(2, screen.selectedIndex);
        for (int i = 0; i < 50; i++) {
            key(-2);
        }
        frames(1);
        assertEquals(screen.lastLine - 25, screen.selectedIndex);
        board.pointerPressed(120, 100);
        board.pointerDragged(120, 110);
        frames(1);
        assertEquals(screen.lastLine - 25, screen.selectedIndex);
        board.pointerDragged(120, 125);
        frames(1);
        assertEquals(screen.lastLine - 26, screen.selectedIndex);
        board.pointerDragged(120, 100);
        board.pointerReleased(120, 100);
        frames(1);
        assertEquals(screen.lastLine - 25, screen.selectedIndex);
        key(-7);
        assertEquals(26, screen.state);
    }

    @Test
    public void languageListHoldsWhatIsShippedAndSwitchesTheText() {
        start();
        assertEquals(2, board.languageCount);
        assertEquals("en", board.shippedLanguages[0]);
        assertEquals("ru", board.shippedLanguages[1]);
        for (int i = 0; i < 3; i++) {
            key(-3);
        }
        key(-5);
        assertEquals(0, screen.state);
        key(-2);
        key(-5);
        assertEquals(20, screen.state);
        frames(1);
        assertEquals(1, screen.state);
        assertEquals("ru", board.language);
        assertEquals("\u0418\u0433\u0440\u0430\u0442\u044c", board.getString(1));
        board.shippedLanguages = GameConfig.LANGUAGES;
        board.languageCount = GameConfig.LANGUAGES.length;
        board.go(0);
        frames(1);
        assertEquals("Chinese Traditional", screen.shippedNames[18]);
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet() {
        start();
        key(-3);
        key(-5);
        assertEquals(47, screen.state);
        key(-7);
        assertEquals(1, screen.state);
        key(-3);
        key(-6);
        key(-6);
        assertEquals(38, screen.state);
        assertEquals(-1, board.getString(225).indexOf('~'));
        key(-7);
        frames(1);
        assertEquals(45, screen.state);
        assertFalse(board.running);
    }

    @Test
    public void hiddenGameWaitsForAKeyAndReturns() {
        start();
        key(-4);
        key(-5);
        board.hideNotify();
        frames(3);
        assertEquals(15, screen.state);
        key(-5);
        assertEquals(4, screen.state);
    }
}
