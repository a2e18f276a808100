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

    public static void drawString(Graphics g, String s, int x, int y, int anchor) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += font.getFrameWidth(s.charAt(i) - '0') + charSpacing;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        for (int i = 0; i < s.length(); i++) {
            int frame = s.charAt(i) - '0';
            font.drawFrame(g, frame, x, y + yOffset);
            x += font.getFrameWidth(frame) + charSpacing;
        }
    }

    public static void reset() {
        font = null;
    }
}
