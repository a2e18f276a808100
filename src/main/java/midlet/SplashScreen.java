/*
 * Shows a picture built from the midlet's splashData, centred on a black full-screen canvas, and
 * after a delay hands control back to the midlet. The constructor works out the centre, decodes
 * the image at once, starts its own thread and then makes itself the current display. The bytes
 * are decoded by inverting each one, subtracting a digit taken from the key, and adding one at
 * positions chosen by two more key digits. run sleeps for a time parsed from the second decoded
 * string, then asks the midlet to create and show its canvas. Any failure along the way destroys
 * the midlet.
 */
package midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 开始的时候显示的loading
 */
public class SplashScreen extends Canvas implements Runnable {

    private Comb game;
    /**
     * Read from the static table, which is filled before any instance exists; createSplashImage
     * needs at least three characters here, each a decimal digit.
     */
    private String key = encodedStrings[0];
    private int centerX;
    private int centerY;
    private Image splashImage;

    private static final String[] encodedStrings = {
        xorDecode(xorChars("")),
        xorDecode(xorChars(""))
    };

    public SplashScreen(Comb midlet) {
        setFullScreenMode(true);
        game = midlet;
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        // Must come after game is assigned, because the decoder reads game.splashData.
        splashImage = createSplashImage();
        // The thread starts before this canvas is made current, so the splash delay counts from
        // roughly the moment it first appears.
        new Thread(this).start();
        Display.getDisplay(midlet).setCurrent(this);
    }

    protected void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (splashImage != null) {
            g.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            // A missing image means decoding failed. Painting then ends the app, just as the
            // failed decode already did.
            exitApp();
        }
    }

    private Image createSplashImage() {
        Image image = null;
        try {
            byte[] input = game.splashData;
            byte[] output = new byte[input.length];
            for (int counter = 0; counter < output.length; counter++) {
                // For example, with a digit of 2, the input byte 0x10 becomes ~0x10 = -17, then
                // -17 - 2 = -19, stored as 0xED.
                byte b = (byte) (~input[counter] - digitValue(key.charAt(1)));
                // With m as the first key digit and r as the third, every m-th byte starting at
                // index r gets one added. If r is not below m, no byte matches. If m is 0, the
                // modulo throws ArithmeticException, which the catch below turns into an exit.
                if (counter % digitValue(key.charAt(0)) == digitValue(key.charAt(2))) {
                    b += 1;
                }
                output[counter] = b;
            }
            // Throws if the decoded bytes are not a valid image. That is caught below, so a bad
            // key or bad data exits instead of showing garbage.
            image = Image.createImage(output, 0, output.length);
        } catch (Exception e) {
            exitApp();
        }
        return image;
    }

    /**
     * Throws NumberFormatException for any non-digit character. Callers rely on their catch blocks
     * for that case.
     */
    private int digitValue(char c) {
        return Integer.parseInt(String.valueOf(c));
    }

    private void exitApp() {
        game.notifyDestroyed();
    }

    public void run() {
        try {
            // A duration that does not parse as a long throws here, so the midlet exits without
            // ever reaching its canvas.
            Thread.sleep(Long.parseLong(encodedStrings[1]));
            game.createCanvas();
            game.showCanvas();
        } catch (Exception e) {
            exitApp();
        }
    }

    /**
     * Only a one-character input is changed here: that character is XORed with 33 before xorDecode
     * runs its cyclic pass.
     */
    private static char[] xorChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 30 + 3;
        }
        return chars;
    }

    /**
     * XORs each character in place with a five-key cycle chosen by position mod 5. XOR undoes
     * itself, so the same pass both encodes and decodes.
     */
    private static String xorDecode(char[] chars) {
        int counter = 0;
        for (int length = chars.length; counter < length; counter++) {
            int key;
            switch (counter % 5) {
                case 0:
                    key = '~';
                    break;
                case 1:
                    key = ':';
                    break;
                case 2:
                    key = '\\';
                    break;
                case 3:
                    key = 'j';
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[counter] ^= key;
        }
        return new String(chars);
    }

}
