/*
 * Walks the menu to its seventh entry and opens the info screen twice: the right soft key goes
 * back to the menu, and the left one raises an emulator message ending in the address, after which
 * the current MIDlet stops being the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * Job 14: the link entry. Its yes ends the MIDlet, so it runs in a JVM of its own.
 */
public class LinkTest {

    @Test
    public void linkEntryOpensTheInfoScreenWhoseYesOpensTheUrlAndEnds() throws Exception {
        Game.menu();
        assertEquals("More games", LineCanvas.menu_list[6]);
        Game.choose("More games");
        assertEquals(LineCanvas.SCREEN_INFO, LineCanvas.current_screen);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(LineCanvas.SCREEN_MENU, LineCanvas.current_screen);
        List<String> messages = new CopyOnWriteArrayList<String>();
        // The listener is added before the second visit, so the message raised by the left soft
        // key is caught; the copy-on-write list lets that message arrive from another thread.
        Message.addListener((level, title, text, e) -> messages.add(text));
        Game.choose("More games");
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> !messages.isEmpty());
        assertTrue(messages.get(0).endsWith(" http://www.sample-studio.example/en/games"));
        Game.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof lineMidlet));
    }
}
