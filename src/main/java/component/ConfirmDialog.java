package component;

import javax.microedition.lcdui.Graphics;

/**
 * A box of the given width with wrapped text. The first command is on the left soft key and
 * select, the second on the right soft key. It takes every key, so the screens below stay put.
 */
public final class ConfirmDialog extends Screen {

    int width;
    String[] lines = new String[0];
    String[] labels = new String[2];
    int count;

    public ConfirmDialog(int width) {
        this.width = width;
    }

    public void setText(String text) {
        // The text is 8 px narrower than the box, which leaves 4 px on each side because both are
        // centred on the screen.
        lines = TextWrapper.wrap(text, width - 8);
    }

    public void addCommand(int id, String label) {
        if (count == 0) {
            setLeftCommand(id, label);
        } else {
            setRightCommand(id, label);
        }
        // labels has two slots, so a third addCommand throws ArrayIndexOutOfBoundsException.
        labels[count++] = label;
    }

    public boolean handleEvent(KeyEvent event) {
        // Commands are not taken here, so they reach the screens below.
        if (event.type == 5) {
            return false;
        }
        // A press of 17 acts like the left soft key.
        if ((event.type == 4 && event.code == 18) || (event.type == 2 && event.code == 17)) {
            postEvent(5, leftCommand);
        } else if (event.type == 4 && event.code == 19) {
            postEvent(5, rightCommand);
        }
        return true;
    }

    /**
     * The box has one height for every text, so a dialog that replaces another covers it.
     */
    public void draw(Graphics g) {
        // The height ignores the text: on a 220 px screen it is 146.
        int height = screenHeight * 2 / 3;
        int x = (screenWidth - width) >> 1;
        int y = (screenHeight - height) >> 1;
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, width, height);
        // Clears the soft key strip so the labels show on white.
        g.fillRect(0, screenHeight - lineHeight, screenWidth, lineHeight);
        g.setColor(0);
        g.drawRect(x, y, width, height);
        // The lines are centred on the screen on their own, not fitted to the box.
        y = (screenHeight - lines.length * lineHeight) >> 1;
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], screenWidth >> 1, y + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
        }
        g.drawString(labels[0], 2, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(labels[1], screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }
}
