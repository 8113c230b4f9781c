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
