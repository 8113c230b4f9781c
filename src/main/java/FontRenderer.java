import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's texts in one font and one colour per style: 0 normal text, 1 highlighted
 * entry, 2 greyed entry, 3 status panel values, 4 credits lines, 5 headlines, 7 small labels.
 */
public final class FontRenderer {

    // colour per style; style 6 is not used
    static final int[] COLORS = {16777215, 16770048, 8421504, 16777215, 0, 16770048, 16777215, 16770048};

    public Font font;
    public int color;

    public FontRenderer(int style) {
        color = COLORS[style];
        if (style == 5) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        } else if (style == 3) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        } else {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
    }

    public final void drawString(Graphics graphics, String str, int x, int y, int anchor) {
        graphics.setFont(font);
        graphics.setColor(color);
        graphics.drawString(str, x, y, anchor);
    }

    /**
     * The text is wrapped to width, and the lines are stacked one lineHeight apart from y.
     */
    public final void drawString(Graphics graphics, String str, int x, int y, int width, int anchor) {
        Vector lines = wrap(splitString(str), width);
        for (int i = 0; i < lines.size(); i++) {
            drawString(graphics, (String) lines.elementAt(i), x, y + i * lineHeight(), anchor);
        }
    }

    /**
     * Cuts the text into its words at spaces.
     */
    public final String[] splitString(String str) {
        Vector words = new Vector();
        int start = 0;
        for (int i = 0; i <= str.length(); i++) {
            if (i == str.length() || str.charAt(i) == ' ') {
                if (i > start) {
                    words.addElement(str.substring(start, i));
                }
                start = i + 1;
            }
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    public final int countLines(String[] words, int width) {
        return wrap(words, width).size();
    }

    /**
     * Draws the wrapped lines from y, moved up by offset pixels; only lines that reach into the
     * height below y are drawn.
     */
    public final void drawStringMLS(Graphics graphics, String[] words, int x, int y, int width, int height, int offset,
            int anchor) {
        Vector lines = wrap(words, width);
        for (int i = 0; i < lines.size(); i++) {
            int lineY = y - offset + i * lineHeight();
            if (lineY + lineHeight() > y && lineY < y + height) {
                drawString(graphics, (String) lines.elementAt(i), x, lineY, anchor);
            }
        }
    }

    public final int lineHeight() {
        return font.getHeight();
    }

    /**
     * Fills each line with as many words as fit in width; a word wider than width stands alone.
     */
    final Vector wrap(String[] words, int width) {
        Vector lines = new Vector();
        String line = null;
        for (int i = 0; i < words.length; i++) {
            if (line != null && font.stringWidth(line + " " + words[i]) <= width) {
                line = line + " " + words[i];
            } else {
                if (line != null) {
                    lines.addElement(line);
                }
                line = words[i];
            }
        }
        if (line != null) {
            lines.addElement(line);
        }
        return lines;
    }
}
