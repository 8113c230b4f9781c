import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.List;

import org.junit.Test;

/**
 * The MIDlet's life: the phone pauses it, starts it again and destroys it. Its loop keeps running
 * here until the destroy, so it runs in a JVM of its own. The MIDlet's own methods are called:
 * the phone's destroy also closes the display, and a frame that waits for its repaint then never
 * ends.
 */
public class LifecycleTest {

    @Test
    public void aStartAfterAPauseKeepsTheOneLoopAndDestroyEndsIt() throws Exception {
        Game.boot();
        lineMidlet midlet = lineMidlet.instance;
        LineCanvas canvas = midlet.canvas;
        midlet.pauseApp();
        midlet.startApp();
        assertSame(canvas, midlet.canvas);
        List<Thread> loops = Game.loops();
        assertEquals(1, loops.size());
        midlet.destroyApp(true);
        loops.get(0).join(10000);
        assertFalse(loops.get(0).isAlive());
    }
}
