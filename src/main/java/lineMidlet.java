import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It creates the game canvas once and runs its loop on a thread of
 * its own; the canvas reads the fields below.
 */
public class lineMidlet extends MIDlet {

    public static lineMidlet instance;
    /**
     * The MIDlet-Version property, shown at the end of the About page.
     */
    public static String version;
    /**
     * Slots in the score table; the High scores page shows the first five.
     */
    public static int scoreCount = 6;
    public static int[] scoreDefaults = {0, 0, 0, 0, 0, 0};
    public LineCanvas canvas;

    /**
     * A startApp after a pause finds the canvas running and starts nothing new.
     */
    protected void startApp() {
        if (canvas != null) {
            return;
        }
        instance = this;
        version = getAppProperty("MIDlet-Version");
        canvas = new LineCanvas();
        // MicroEmulator calls showNotify before the canvas becomes current. With nothing current
        // yet, the serviceRepaints in LineCanvas.showNotify would end its event thread.
        Display.getDisplay(this).setCurrent(new Form(""));
        new Thread() {
            public void run() {
                canvas.runLoop(Display.getDisplay(instance), 176, 220);
            }
        }.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stopped = true;
        }
    }
}
