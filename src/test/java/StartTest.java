import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends GameTestBase {

    @Test
    public void introLoadsAndEndsOnTheMainMenu() {
        // Start runs the intro through to the main menu, state 1.
        start();
        assertEquals(1, screen.state);
        assertEquals("PLAY", board.getString(1));
        assertNotNull(board.images[0]);
    }
}
