/*
 * Shows a title and a scrolling window of wrapped text, and top is the first line in that window.
 * setSize must come before setText, because setText wraps to the current width and resets the
 * scroll. handleEvent turns soft keys into the set commands and keeps top within the bounds that
 * visibleLines gives. draw paints the fill, the background, the title and the visible lines.
 */
package component;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A title and wrapped text over a background; up and down scroll the text, the soft keys post
 * the left and right commands.
 */
public final class TextScreen extends Screen {

    int width;
    int height;
    String title;
    int style;
    String[] lines = new String[0];
    Image background;
    int top;

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The horizontal anchor of the text: Graphics.LEFT, HCENTER or RIGHT.
     */
    public void setStyle(int style) {
        this.style = style;
    }

    public void setText(String text) {
        // Wraps 8 px in from each side, matching the left and right text x used in draw.
        lines = TextWrapper.wrap(text, width - 16);
        top = 0;
    }

    public void setBackground(Image background) {
        this.background = background;
    }

    int visibleLines() {
        // Keeps one row for the title and one spare, so a 220 px high screen with 20 px rows shows
        // (220 - 40) / 20 = 9 lines, at y 20 to 180.
        return (height - 2 * lineHeight) / lineHeight;
    }

    public boolean handleEvent(KeyEvent event) {
        if (event.type == 5) {
            return false;
        }
        if (event.type == 4) {
            // Code 18 picks the left command; any other soft key code picks the right one.
            int command = event.code == 18 ? leftCommand : rightCommand;
            if (command != -1) {
                postEvent(5, command);
            }
        } else if (event.type == 2 && (event.code == 3 || event.code == 13) && top > 0) {
            top--;
        } else if (event.type == 2 && (event.code == 9 || event.code == 14)
                && top + visibleLines() < lines.length) {
            // Scrolling down stops once the last line is on screen, so the window never runs past
            // the end of the text.
            top++;
        }
        return true;
    }

    public void draw(Graphics g) {
        g.setColor(0xFFFFFF);
        // Fills the whole area white first, so even without a background it hides what lies below.
        g.fillRect(0, 0, width, height);
        if (background != null) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0);
        g.drawString(title, width >> 1, 2, Graphics.HCENTER | Graphics.TOP);
        // x matches the anchor: 8 px in for LEFT, 8 px from the right edge for RIGHT, and the
        // centre for anything else.
        int x = style == Graphics.LEFT ? 8 : style == Graphics.RIGHT ? width - 8 : width >> 1;
        for (int i = 0; i < visibleLines() && top + i < lines.length; i++) {
            g.drawString(lines[top + i], x, (i + 1) * lineHeight, style | Graphics.TOP);
        }
    }
}
