package component;

import javax.microedition.lcdui.Graphics;

import util.SpriteSheet;

/**
 * Draws digits from a bitmap font: frame n of the sheet is the digit n.
 */
public final class TextRenderer {

    static SpriteSheet font;
    static int charSpacing;
    static int yOffset;

    public static void setFont(SpriteSheet sheet, int spacing, int offset) {
        font = sheet;
        charSpacing = spacing;
        yOffset = offset;
    }

    /**
     * Draws from x to the right; every caller anchors its digits at the left.
     */
    public static void drawString(Graphics g, String s, int x, int y, int anchor) {
        for (int i = 0; i < s.length(); i++) {
            // Only '0' to '9' map to frames 0 to 9. Any other character gives an index outside the
            // sheet's frames.
            int frame = s.charAt(i) - '0';
            font.drawFrame(g, frame, x, y + yOffset);
            // Digits may differ in width. Each one starts after the previous frame's width plus
            // the spacing.
            x += font.getFrameWidth(frame) + charSpacing;
        }
    }

    public static void reset() {
        // After this, drawString fails until setFont is called again.
        font = null;
    }
}
