import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelStartTest extends GameTestBase {

    @Test
    public void tutorialStepsOnOkWaitsOnItsShotAndEndsOnTheBoard() {
        newGame();
        key(-5);
        assertEquals(2, screen.state);
        key(-5);
        assertEquals(16, screen.state);
        until(17, 200);
        key(-5);
        assertEquals(0, screen.introStep);
        frames(15);
        key(-5);
        assertEquals(1, screen.introStep);
        for (int i = 1; i < 11; i++) {
            key(-5);
        }
        assertEquals(11, screen.introStep);
        key(-5);
        assertEquals(11, screen.introStep);
        frames(100);
        assertEquals(12, screen.introStep);
        key(-5);
        key(-5);
        key(-5);
        assertEquals(15, screen.introStep);
        until(8, 30);
        until(9, 200);
        assertEquals(0, board.grid[0][2]);
        assertEquals(0, board.cells[0][10 + 10 * 7 + 2].getAnimation());
        assertEquals(8, board.cells[0][10 + 10 * 7].getAnimation());
        assertEquals(1, board.keyCount);
    }

    @Test
    public void rightSoftKeySkipsTheTutorial() {
        newGame();
        key(-5);
        key(-5);
        until(17, 200);
        key(-7);
        assertEquals(15, screen.introStep);
        until(9, 250);
    }

    @Test
    public void storyLevelSpeaksWaitsAndCloses() {
        newGame();
        screen.levelsDone = 1;
        board.level = 1;
        key(-5);
        key(-5);
        until(17, 200);
        frames(15);
        key(-5);
        frames(1);
        assertEquals(1, screen.introStep);
        assertEquals(81, screen.textKey);
        key(-5);
        assertEquals(2, screen.introStep);
        key(-5);
        assertEquals(2, screen.introStep);
        until(17, 1);
        for (int i = 0; i < 40 && screen.introStep == 2; i++) {
            frames(1);
        }
        assertEquals(3, screen.introStep);
        key(-5);
        assertEquals(3, GameBoard.introActors[2].getAnimation());
        until(8, 30);
    }

    @Test
    public void laterWorldIsLockedAndALevelWithoutIntroLoadsAtOnce() {
        newGame();
        key(-5);
        key(-2);
        key(-5);
        assertEquals(37, screen.state);
        key(-7);
        assertEquals(2, screen.state);
        screen.levelsDone = 7;
        board.level = 7;
        key(-2);
        key(-5);
        assertEquals(8, screen.state);
        assertEquals(7, board.level);
    }

    @Test
    public void puzzleStageStartsFromItsListAfterItsIntro() {
        newGame();
        key(-2);
        key(-5);
        assertEquals(23, screen.state);
        key(-5);
        assertEquals(23, screen.state);
        board.chestCount = 1;
        key(-5);
        until(17, 200);
        frames(15);
        for (int i = 0; i < 4; i++) {
            key(-5);
            frames(1);
        }
        assertEquals(4, screen.introStep);
        assertEquals(5, GameBoard.introActors[2].getAnimation());
        until(9, 250);
        assertEquals(1, board.mode);
        assertEquals(GameConfig.STAGE_PIECES[0][0], board.currentPiece);
        assertEquals(GameConfig.STAGE_PIECES[0][1], board.nextPiece);
        assertEquals(2, board.piecesDealt);
    }

    @Test
    public void arcadeStartsAtLevelOneOnARandomBoardOfItsPalette() {
        newGame();
        key(-2);
        key(-2);
        key(-5);
        until(17, 200);
        key(-7);
        until(9, 250);
        assertEquals(1, screen.arcadeLevel);
        for (int x = 0; x < 7; x++) {
            assertTrue(board.grid[1][x] >= 0 && board.grid[1][x] <= 3);
            assertEquals(-1, board.grid[2][x]);
        }
    }

    @Test
    public void demoBuildLocksTheArcade() {
        newGame();
        board.demoUrl = "http://localhost/";
        key(-1);
        key(-5);
        assertEquals(13, screen.state);
        key(-7);
        assertEquals(24, screen.state);
    }

    @Test
    public void nextPieceIsAColourOnTheBoard() {
        start();
        for (int y = 0; y < 11; y++) {
            for (int x = 0; x < 7; x++) {
                board.grid[y][x] = y == 3 && x == 4 ? 6 : -1;
            }
        }
        for (int i = 0; i < 20; i++) {
            assertEquals(6, board.chooseColorIndex());
        }
    }
}
