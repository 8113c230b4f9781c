import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The game's texts. The language screen shows languageNames and languageSoftkeys before any
 * language is loaded; loadTexts then reads the 64 texts of the chosen language from
 * /res/lang1.txt to /res/lang6.txt, one text a line in index order, in UTF-8.
 */
public final class CONSTANTS {

    public static String[] text = new String[64];
    // language ids 1 to 6: English, French, German, Italian, Spanish, Czech
    public static String[] languageNames = {"English", "Français", "Deutsch", "Italiano", "Español", "Čeština"};
    public static String[] languageSoftkeys = {"Select", "Choisir", "Wählen", "Scegli", "Elegir", "Vybrat"};

    public static final void loadTexts(int languageId) {
        try {
            InputStream is = CONSTANTS.class.getResourceAsStream("/res/lang" + languageId + ".txt");
            InputStreamReader reader = new InputStreamReader(is, "UTF-8");
            StringBuffer line = new StringBuffer();
            int index = 0;
            int c;
            while (index < text.length && (c = reader.read()) != -1) {
                if (c == '\n') {
                    text[index++] = line.toString();
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            if (index < text.length) {
                text[index] = line.toString();
            }
            reader.close();
        } catch (Exception e) {}
    }
}
