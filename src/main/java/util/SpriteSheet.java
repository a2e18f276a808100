/*
 * Holds an image and up to frameCount rectangles of it. Frame n is the nth rectangle added, and
 * drawFrame copies that rectangle unrotated with its top-left corner at x, y.
 */
package util;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image cut into frames: each frame is a rectangle of it.
 */
public final class SpriteSheet {

    Image image;
    int[][] frames;
    int count;

    public SpriteSheet(Image image, int frameCount) {
        this.image = image;
        frames = new int[frameCount][];
    }

    public void addFrame(int x, int y, int w, int h) {
        // Frames fill in call order, so at most frameCount calls fit.
        frames[count++] = new int[] {x, y, w, h};
    }

    public int getFrameWidth(int frame) {
        return frames[frame][2];
    }

    public void drawFrame(Graphics g, int frame, int x, int y) {
        int[] f = frames[frame];
        g.drawRegion(image, f[0], f[1], f[2], f[3], Sprite.TRANS_NONE, x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
