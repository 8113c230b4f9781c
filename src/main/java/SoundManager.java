import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds: 0 the menu music (looping), 1 level won, 2 area claimed, 3 level
 * lost. A phone without audio leaves the game silent; every failure is swallowed.
 */
public final class SoundManager {

    public static String[] sounds = {"/res/menu.mid", "/res/won.mid", "/res/claim.mid", "/res/lost.mid"};
    public static Player[] players = new Player[sounds.length];

    public static final void load(int i) {
        try {
            players[i] = Manager.createPlayer(SoundManager.class.getResourceAsStream(sounds[i]), "audio/midi");
            players[i].realize();
            players[i].prefetch();
        } catch (Exception e) {}
    }

    /**
     * A player that has closed itself at the end of its sound is loaded again.
     */
    public static final void play(int i) {
        try {
            if (players[i] == null || players[i].getState() == Player.CLOSED) {
                load(i);
            }
            players[i].setLoopCount(i == 0 ? -1 : 1);
            players[i].setMediaTime(0);
            players[i].start();
        } catch (Exception e) {}
    }

    /**
     * -1 stops all sounds.
     */
    public static final void stop(int i) {
        for (int k = 0; k < players.length; k++) {
            if ((i == -1 || i == k) && players[k] != null) {
                try {
                    players[k].stop();
                } catch (Exception e) {}
            }
        }
    }
}
