import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The high score table, kept in one record of the record store: the slot count, then a name
 * (its length and its bytes in the given encoding) and a score per slot.
 */
public final class SaveData {

    /**
     * The table, highest first, and the slot of the last score added.
     */
    public static int[] scores = new int[0];
    public static int lastScoreIndex = 0;
    public int recordId;
    public String[] defaultNames;
    public String[] names = new String[0];
    public String encoding;

    public SaveData(int recordId, String[] names, String encoding) {
        this.recordId = recordId;
        this.defaultNames = names;
        this.encoding = encoding;
    }

    /**
     * Sets the table to count slots holding the defaults and the default names.
     */
    public final void resetScores(int count, int[] defaults) {
        scores = new int[count];
        System.arraycopy(defaults, 0, scores, 0, count);
        names = new String[count];
        System.arraycopy(defaultNames, 0, names, 0, count);
        lastScoreIndex = 0;
    }

    public final void loadScores(RecordStore recstore) throws RecordStoreException {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(recstore.getRecord(recordId)));
            int count = in.readInt();
            scores = new int[count];
            names = new String[count];
            for (int i = 0; i < count; i++) {
                byte[] name = new byte[in.readShort()];
                in.readFully(name);
                names[i] = new String(name, encoding);
                scores[i] = in.readInt();
            }
        } catch (IOException e) {
            throw new RecordStoreException(e.toString());
        }
    }

    /**
     * Puts the score in the first slot it beats (higher scores first when highFirst); the lower
     * slots move down and the last drops out. Returns its rank from 1, or 0 when it enters nowhere.
     */
    public final int addScore(int score, boolean highFirst) {
        for (int i = 0; i < scores.length; i++) {
            if (highFirst ? score > scores[i] : score < scores[i]) {
                System.arraycopy(scores, i, scores, i + 1, scores.length - i - 1);
                System.arraycopy(names, i, names, i + 1, names.length - i - 1);
                scores[i] = score;
                names[i] = defaultNames[i];
                lastScoreIndex = i;
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Given names and scores become the table first. Mode 0 adds the table as a new record, any
     * other mode replaces record recordId.
     */
    public final void saveScores(RecordStore recstore, int mode, String[] names, int[] scores)
            throws RecordStoreException {
        if (names != null) {
            this.names = names;
        }
        if (scores != null) {
            SaveData.scores = scores;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(SaveData.scores.length);
            for (int i = 0; i < SaveData.scores.length; i++) {
                byte[] name = this.names[i].getBytes(encoding);
                out.writeShort(name.length);
                out.write(name);
                out.writeInt(SaveData.scores[i]);
            }
            byte[] data = bytes.toByteArray();
            if (mode == 0) {
                recstore.addRecord(data, 0, data.length);
            } else {
                recstore.setRecord(recordId, data, 0, data.length);
            }
        } catch (IOException e) {
            throw new RecordStoreException(e.toString());
        }
    }
}
