import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest extends GameTestBase {

    /** A new game named ANA in slot 1: the notice, then the mode menu. */
    private void newGameAna() {
        playMenu(0);
        assertEquals(29, screen.state);
        key(-5);
        assertEquals(21, screen.state);
        enterName("ANA");
        assertEquals(34, screen.state);
        key(-5);
        assertEquals(24, screen.state);
    }

    @Test
    public void newGameInAnEmptySlotIsSavedUnderItsName() {
        start();
        newGameAna();
        // A three-letter name is stored padded with spaces to six characters.
        assertEquals("ANA   ", screen.nameSlots[0]);
        assertTrue(screen.gameSaved);
        key(-7);
        assertEquals(44, screen.state);
        key(-5);
        assertEquals(24, screen.state);
    }

    @Test
    public void nameEntryCyclesBlankAndLettersAndRefusesAnEmptyName() {
        start();
        playMenu(0);
        key(-5);
        // Stepping back from the first character wraps to Z; stepping forward goes through '<' and
        // then to A.
        key(-2);
        assertEquals('Z', screen.nameBuild.charAt(0));
        key(-1);
        assertEquals('<', screen.nameBuild.charAt(0));
        key(-1);
        assertEquals('A', screen.nameBuild.charAt(0));
        // Holding the key for seven frames steps three letters past A, to D, so a held key
        // repeats.
        board.keyPressed(-1);
        frames(7);
        board.keyReleased(-1);
        assertEquals('D', screen.nameBuild.charAt(0));
        key(-8);
        assertEquals('<', screen.nameBuild.charAt(0));
        // An empty name is refused: the state stays 21 and a hint is shown.
        key(-6);
        assertEquals(21, screen.state);
        assertTrue(screen.showNameHint);
        tap(100, 250);
        assertEquals('A', screen.nameBuild.charAt(0));
    }

    @Test
    public void slotsKeepTheirNamesAndProgressOverARestart() {
        start();
        newGameAna();
        board.level = 7;
        screen.levelsDone = 7;
        // Byte 0 writes the slot. The progress set above reaches the record only through this
        // call.
        screen.loadOrSave((byte) 0, GameConfig.SAVE_SLOTS[0]);
        key(-7);
        key(-7);
        playMenu(1);
        key(-2);
        key(-5);
        enterName("BEN");
        // Names and progress must come back from the stored records, not from memory.
        restart();
        assertEquals("ANA   ", screen.nameSlots[0]);
        assertEquals("BEN   ", screen.nameSlots[1]);
        assertEquals(screen.emptyMark, screen.nameSlots[2]);
        playMenu(0);
        key(-5);
        assertEquals(25, screen.state);
        key(-2);
        key(-5);
        assertEquals(24, screen.state);
        assertEquals(7, board.level);
        assertEquals(7, screen.levelsDone);
        assertEquals("BEN   ", screen.nameSlots[1]);
    }

    @Test
    public void newGameOverAUsedSlotHasNoBackAndStartsAfresh() {
        start();
        newGameAna();
        board.level = 7;
        key(-7);
        key(-7);
        playMenu(1);
        key(-5);
        key(-5);
        assertEquals(31, screen.state);
        // State 31 ignores -7, so a used slot has no way back once it is chosen.
        key(-7);
        assertEquals(31, screen.state);
        enterName("B");
        assertEquals(34, screen.state);
        // Starting over a used slot drops its level 7.
        assertEquals(0, board.level);
        assertEquals("B     ", screen.nameSlots[0]);
    }

    @Test
    public void deleteAsksAndOnlyYesEmptiesTheSlot() {
        start();
        newGameAna();
        key(-7);
        key(-7);
        playMenu(2);
        assertEquals(30, screen.state);
        tap(120, 190);
        assertEquals(30, screen.state);
        tap(120, 150);
        assertEquals(7, screen.state);
        // Backing out of the confirmation leaves the slot and its name untouched.
        key(-7);
        assertEquals(30, screen.state);
        assertEquals("ANA   ", screen.nameSlots[0]);
        key(-5);
        key(-6);
        assertEquals(30, screen.state);
        assertEquals(screen.emptyMark, screen.nameSlots[0]);
        assertFalse(screen.gameSaved);
        restart();
        assertEquals(screen.emptyMark, screen.nameSlots[0]);
    }

    @Test
    public void everySavedFieldIsReadBackAndAMissingRecordGivesFreshProgress() {
        start();
        board.mode = 2;
        board.level = 13;
        board.puzzleStage = 4;
        board.chestCount = 6;
        board.puzzleResults[3][board.stageMedal] = 2;
        screen.levelsDone = 13;
        screen.arcadeLevel = 5;
        screen.bonusValues[2] = 9;
        screen.bonusCount = 3;
        screen.tutorialFlag = true;
        screen.nameSlots[1] = "ZOE   ";
        screen.playerName = "ZOE   ";
        screen.loadOrSave((byte) 0, GameConfig.SAVE_SLOTS[1]);
        // Fields are cleared so that each assertion shows a value read back by byte 1.
        board.reset();
        screen.tutorialFlag = false;
        screen.bonusValues[2] = 0;
        screen.loadOrSave((byte) 1, GameConfig.SAVE_SLOTS[1]);
        assertEquals(2, board.mode);
        assertEquals(13, board.level);
        assertEquals(4, board.puzzleStage);
        assertEquals(6, board.chestCount);
        assertEquals(2, board.puzzleResults[3][board.stageMedal]);
        assertEquals(13, screen.levelsDone);
        assertEquals(5, screen.arcadeLevel);
        assertEquals(9, screen.bonusValues[2]);
        assertEquals(3, screen.bonusCount);
        assertTrue(screen.tutorialFlag);
        assertEquals("ZOE   ", screen.playerName);
        // Slot 2 was never written, so loading it gives zeroed progress and a false flag.
        screen.loadOrSave((byte) 1, GameConfig.SAVE_SLOTS[2]);
        assertEquals(0, board.level);
        assertEquals(0, board.chestCount);
        assertEquals(0, screen.levelsDone);
        assertEquals(0, board.puzzleResults[3][board.stageMedal]);
        assertFalse(screen.tutorialFlag);
    }
}
