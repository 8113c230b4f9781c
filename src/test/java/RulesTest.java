import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, played through the real game as in JobsTest.
 */
public class RulesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Game.menu();
    }

    @Test
    public void cursorsStartAtTheirLevelSpeedAndBounceOffTheWalls() throws Exception {
        Game.play(2);
        int v = LineCanvas.enemyCursorData[3];
        assertTrue(Math.abs(LineCanvas.extractDelta(v, 0)) + Math.abs(LineCanvas.extractDelta(v, 1)) >= 3);
        boolean[][] seen = new boolean[2][4];
        for (int f = 0; f < 300; f++) {
            Game.frame();
            for (int i = 0; i < 2; i++) {
                LineCanvas.isMainCursor = i == 0;
                int p = LineCanvas.enemyCursorData[2 * i];
                assertFalse(LineCanvas.isWall(p >> 16, p & 0xffff));
                int d = LineCanvas.enemyCursorData[2 * i + 1];
                seen[i][LineCanvas.extractDelta(d, 0) > 0 ? 0 : 1] = true;
                seen[i][LineCanvas.extractDelta(d, 1) > 0 ? 2 : 3] = true;
            }
        }
        assertArrayEquals(new boolean[] {true, true, true, true}, seen[0]);
        assertArrayEquals(new boolean[] {true, true, true, true}, seen[1]);
        assertEquals(2, LineCanvas.num_player_lives);
    }

    @Test
    public void withSoundOffTheClaimPlaysNothing() throws Exception {
        SoundManager.stop(-1);
        LineCanvas.sound = false;
        Game.play(0);
        Game.still(0, 60, 40);
        Game.cut(20);
        assertNotEquals(Player.STARTED, SoundManager.players[2].getState());
        LineCanvas.sound = true;
        Game.play(0);
        Game.still(0, 60, 40);
        Game.cut(20);
        assertEquals(Player.STARTED, SoundManager.players[2].getState());
    }
}
