/*
 * Splits text into lines: each '\n' ends a line, and a line that grows past width in Screen.font
 * is broken at its last space or before its last character, so Screen.font must be set first.
 */
package component;

import java.util.Vector;

/**
 * Breaks text into lines at '\n' and where a line would pass the width in Screen.font, at the
 * last space when the line has one.
 */
public final class TextWrapper {

    public static String[] wrap(String text, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int space = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                space = -1;
                continue;
            }
            line.append(c);
            if (c == ' ') {
                // space indexes the latest space in the current line; it is cleared after a break
                // because the carried text comes after the last space and holds none.
                space = line.length() - 1;
            }
            // Checking only lines of two or more characters keeps a single character wider than
            // width on its own line rather than yielding an empty line.
            if (line.length() > 1 && Screen.font.stringWidth(line.toString()) > width) {
                String full = line.toString();
                // A space at index 0 isn't used as the cut. If "ab cd" is too wide, the space is
                // at 2, so "ab" is added and "cd" is carried; with no space, the last character is
                // carried.
                int cut = space > 0 ? space : full.length() - 1;
                lines.addElement(full.substring(0, cut));
                line.setLength(0);
                line.append(full.substring(space > 0 ? cut + 1 : cut));
                space = -1;
            }
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
