/*
 * Puts 123 in the first score slot, runs the exit entry and answers yes, then checks the credits
 * screen and its corner soft-key labels, steps frames until the screen id is -1, waits until
 * MicroEmulator runs no lineMidlet, and reads the scores back from the record store "line".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 15: exit. It ends the MIDlet, so it runs in a JVM of its own.
 */
public class ExitTest {

    @Test
    public void exitAsksThenShowsTheCreditsSavesTheScoresAndEnds() throws Exception {
        Game.menu();
        LineCanvas.save_data.resetScores(6, new int[] {123, 0, 0, 0, 0, 0});
        Game.choose(CONSTANTS.text[48]);
        assertEquals(LineCanvas.SCREEN_CONFIRM_EXIT, LineCanvas.current_screen);
        Game.press(Game.UP, Game.FIRE);
        assertEquals(LineCanvas.SCREEN_CREDITS, LineCanvas.current_screen);
        assertEquals(0x0050A0, Game.pixel(88, 110));
        assertTrue(LineCanvas.exitUnlocked && LineCanvas.exitEnabled);
        // The two halves of the bottom 20 rows are each painted with exitEnabled set and then
        // cleared; a change shows a label drawn only while the flag is set.
        for (int x = 0; x < 176; x += 88) {
            int[] corner = Game.area(x, 200, 88, 20);
            LineCanvas.exitEnabled = false;
            assertFalse("a soft-key label in the corner", Arrays.equals(corner, Game.area(x, 200, 88, 20)));
            LineCanvas.exitEnabled = true;
        }
        Game.until(() -> LineCanvas.current_screen == -1, 30);
        Game.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof lineMidlet));
        RecordStore store = RecordStore.openRecordStore("line", false);
        LineCanvas.save_data.resetScores(6, new int[6]);
        LineCanvas.save_data.loadScores(store);
        assertEquals(123, SaveData.scores[0]);
    }
}
