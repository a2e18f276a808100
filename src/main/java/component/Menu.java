/*
 * Shows a framed, vertically centred list of commands and turns keys into command events. ids and
 * labels are parallel vectors that cursor indexes. handleEvent moves the cursor with wraparound or
 * posts the chosen id to Screen.events, and lets command events pass on to the screens below. draw
 * sizes the box from the item count plus an optional title row.
 */
package component;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A list of commands. Up and down (2/8) move the cursor; select, 5 or the left soft key posts
 * the chosen item's id, the right soft key the right command.
 */
public final class Menu extends Screen {

    String title;
    /**
     * Holds each id as an Integer at the same index as its label in labels; setItem changes only
     * the label, so the id at that index stays.
     */
    Vector ids = new Vector();
    Vector labels = new Vector();
    int cursor;

    public void setTitle(String title) {
        this.title = title;
    }

    public void addItem(int id, String label) {
        ids.addElement(new Integer(id));
        labels.addElement(label);
    }

    public void setItem(int index, String label) {
        labels.setElementAt(label, index);
    }

    public boolean handleEvent(KeyEvent event) {
        // Returning false for command events lets them reach the screens below; every other event
        // is taken.
        if (event.type == 5) {
            return false;
        }
        boolean select = event.type == 2 && (event.code == 6 || event.code == 17);
        if (select || (event.type == 4 && event.code == 18)) {
            postEvent(5, ((Integer) ids.elementAt(cursor)).intValue());
        } else if (event.type == 2 && (event.code == 3 || event.code == 13)) {
            // Adding size before subtracting keeps the value non-negative, so up from the first
            // item wraps to the last: with 4 items, cursor 0 gives (0 + 4 - 1) % 4 = 3.
            cursor = (cursor + ids.size() - 1) % ids.size();
        } else if (event.type == 2 && (event.code == 9 || event.code == 14)) {
            cursor = (cursor + 1) % ids.size();
        } else if (event.type == 4 && event.code == 19 && rightCommand != -1) {
            postEvent(5, rightCommand);
        }
        return true;
    }

    public void draw(Graphics g) {
        int rows = labels.size() + (title == null ? 0 : 1);
        // Centres the rows: 220 px high, a title and 3 items give rows 4 and y = (220 - 80) / 2 =
        // 70, and the frame runs 4 px past them above and below.
        int y = (screenHeight - rows * lineHeight) >> 1;
        g.setColor(0xFFFFFF);
        g.fillRect(8, y - 4, screenWidth - 16, rows * lineHeight + 8);
        g.setColor(0);
        g.drawRect(8, y - 4, screenWidth - 16, rows * lineHeight + 8);
        if (title != null) {
            g.drawString(title, screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
        }
        for (int i = 0; i < labels.size(); i++) {
            if (i == cursor) {
                // The cursor frame is inset 4 px more than the box and is 2 px shorter than a row;
                // the label is drawn 2 px below the row top, inside it.
                g.drawRect(12, y + i * lineHeight, screenWidth - 24, lineHeight - 2);
            }
            g.drawString((String) labels.elementAt(i), screenWidth >> 1, y + i * lineHeight + 2,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }
}
