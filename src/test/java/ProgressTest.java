import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Job 16: what is kept in the record store "line" is there again after the game is closed and
 * started again. Closing ends the MIDlet, so it runs in a JVM of its own.
 */
public class ProgressTest {

    @Test
    public void finishedLevelsSoundAndScoresAreThereAtTheNextStart() throws Exception {
        Game.win(0);
        Game.menu();
        Game.choose(CONSTANTS.text[43]);
        LineCanvas.game_score = 4321;
        LineCanvas.finishLevel();
        Game.menu();
        Game.choose(CONSTANTS.text[48]);
        Game.press(Game.UP, Game.FIRE);
        Game.until(() -> LineCanvas.current_screen == -1, 30);
        Game.restart();
        assertEquals(1, LineCanvas.unlocked_levels);
        assertFalse(LineCanvas.sound);
        assertEquals(CONSTANTS.text[43] + " " + CONSTANTS.text[16], LineCanvas.menu_list[2]);
        assertEquals(4321, SaveData.scores[0]);
    }
}
