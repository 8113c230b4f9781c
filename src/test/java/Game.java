import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real lineMidlet once, in-process under MicroEmulator's Headless, and drives its
 * canvas as the phone does: key codes on the canvas, and frames stepped one by one once the
 * game's own loop has ended, each painted so that a failing screen shows.
 */
final class Game {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    /** The screens seen, in order, from the start until the language screen. */
    static final List<Integer> startScreens = new ArrayList<Integer>();
    static LineCanvas canvas;
    static Image screen;

    /**
     * Starts the MIDlet, lets its own loop run until the language screen, then ends the loop so
     * that the tests step the frames themselves.
     */
    static synchronized void start() throws Exception {
        if (canvas != null) {
            return;
        }
        boot();
        canvas = lineMidlet.instance.canvas;
        canvas.stopped = true;
        for (Thread loop : loops()) {
            loop.join(10000);
        }
        screen = Image.createImage(176, 220);
    }

    /** Starts the MIDlet as the phone does and waits, its loop running, for the language screen. */
    static void boot() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad",
                "src/main/descriptor/MANIFEST.MF", "lineMidlet"});
        long end = System.currentTimeMillis() + 120000;
        while (LineCanvas.current_screen != LineCanvas.SCREEN_LANGUAGE && System.currentTimeMillis() < end) {
            note(LineCanvas.current_screen);
            Thread.sleep(2);
        }
        note(LineCanvas.current_screen);
    }

    /** The threads running the game's loop. */
    static List<Thread> loops() {
        List<Thread> loops = new ArrayList<Thread>();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getMethodName().equals("runLoop")) {
                    loops.add(e.getKey());
                }
            }
        }
        return loops;
    }

    private static void note(int screenId) {
        if (screenId != 0 && (startScreens.isEmpty() || startScreens.get(startScreens.size() - 1) != screenId)) {
            startScreens.add(screenId);
        }
    }

    /**
     * One frame as tick runs it, the update then the paint; the paint goes to an image of the
     * screen here rather than through the phone's display, which jobs 14 to 16 end.
     */
    static void frame() {
        LineCanvas.updateScreen();
        canvas.paint(screen.getGraphics());
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Steps frames until the condition holds, and fails after max frames. */
    static void until(BooleanSupplier condition, int max) {
        for (int i = 0; i < max && !condition.getAsBoolean(); i++) {
            frame();
        }
        assertTrue("state not reached in " + max + " frames", condition.getAsBoolean());
    }

    static void untilScreen(int screenId) {
        until(() -> LineCanvas.current_screen == screenId, 400);
    }

    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        canvas.paint(screen.getGraphics());
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    /**
     * Opens the main menu with the game loaded: from the language screen the first time (in
     * English), after that as the game returns to it.
     */
    static void menu() throws Exception {
        start();
        if (LineCanvas.menu_list == null) {
            untilScreen(LineCanvas.SCREEN_LANGUAGE);
            LineCanvas.current_menu = 0;
            press(FIRE);
        } else {
            LineCanvas.setScreen(LineCanvas.SCREEN_MENU);
        }
        untilScreen(LineCanvas.SCREEN_MENU);
    }

    /** The menu entry whose label starts with the text. */
    static int entry(String label) {
        for (int i = 0; i < LineCanvas.menu_list.length; i++) {
            if (LineCanvas.menu_list[i].startsWith(label)) {
                return i;
            }
        }
        throw new AssertionError("no menu entry " + label);
    }

    /** Runs the menu entry as a player does: up or down to it, then fire. */
    static void choose(String label) {
        int target = entry(label);
        while (LineCanvas.current_menu != target) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * As the next start of the game does: the loading screen opens the record store "line" again
     * and reads the progress, the sound setting and the scores, then the menu opens.
     */
    static void restart() throws Exception {
        menu();
        LineCanvas._recstore = null;
        LineCanvas.unlocked_levels = 0;
        LineCanvas.sound = true;
        LineCanvas.save_data.resetScores(6, new int[6]);
        LineCanvas.setScreen(LineCanvas.SCREEN_LOADING);
        untilScreen(LineCanvas.SCREEN_MENU);
    }

    /** Writes the score table to the record store, as the game keeps it. */
    static void table(int... scores) throws Exception {
        LineCanvas.save_data.saveScores(LineCanvas._recstore, 1, null, scores);
    }

    /**
     * Starts the level from the menu with the game's own startLevel (the short intro), a fresh
     * score and two spare lives, and skips the intro with a key.
     */
    static void play(int level) throws Exception {
        menu();
        LineCanvas.game_score = 0;
        LineCanvas.current_level = level;
        LineCanvas.setScreen(LineCanvas.SCREEN_PLAY);
        press(FIRE);
    }

    /**
     * Plays the level and wins it with one cut that claims 80 percent, the big cursor standing
     * beyond it.
     */
    static void win(int level) throws Exception {
        play(level);
        still(0, 72, 40);
        cut(64);
        until(() -> LineCanvas.level_over, 20);
    }

    static int px() {
        return LineCanvas.playerCursorData[0] >> 16 & 0xffff;
    }

    static int py() {
        return LineCanvas.playerCursorData[0] & 0xffff;
    }

    /** Puts cursor i at the cell, standing still. */
    static void still(int i, int x, int y) {
        LineCanvas.enemyCursorData[2 * i] = x << 16 | y;
        LineCanvas.enemyCursorData[2 * i + 1] = 0;
    }

    /**
     * From the top wall: right along it to column x, then down through the field until the line
     * meets the bottom wall and closes.
     */
    static void cut(int x) {
        press(RIGHT);
        until(() -> px() >= x, 100);
        press(DOWN);
        until(() -> LineCanvas.is_drawing, 5);
        until(() -> !LineCanvas.is_drawing, 100);
    }

    /** The colour of a pixel of the picture. */
    static int rgb(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xffffff;
    }

    /** The pixels of an area of the screen, painted anew. */
    static int[] area(int x, int y, int width, int height) {
        canvas.paint(screen.getGraphics());
        int[] argb = new int[width * height];
        screen.getRGB(argb, 0, width, x, y, width, height);
        return argb;
    }

    /** The rows of the screen from y, a character a pixel: '#' where the text font's colour is. */
    static String text(int y, int height) {
        StringBuilder text = new StringBuilder();
        for (int argb : area(0, y, 176, height)) {
            text.append((argb & 0xffffff) == LineCanvas.textFont.color ? '#' : ' ');
        }
        return text.toString();
    }

    /** The colour of a screen pixel, the screen painted anew. */
    static int pixel(int x, int y) {
        return area(x, y, 1, 1)[0] & 0xffffff;
    }

    /** Waits for what the phone's own threads do, within a generous bound. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }
}
