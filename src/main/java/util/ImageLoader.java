package util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads images and data from the jar's resources.
 */
public final class ImageLoader {

    /**
     * The image /name.png, or null when it is missing.
     */
    public static Image load(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            System.out.println("No image " + name);
            return null;
        }
    }

    /**
     * The bytes of the resource /name from offset on, or null when it is missing. An empty name
     * names no file (on a class path folder it would open the folder's listing).
     */
    public static byte[] loadBytes(String name, int offset) {
        InputStream in = name.length() == 0 ? null : ImageLoader.class.getResourceAsStream("/" + name);
        if (in == null) {
            return null;
        }
        try {
            in.skip(offset);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            // read returns -1 at the end, and the loop also stops on 0.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
