/*
 * Loads each image the game names and checks its size, then parses each tune as a standard MIDI
 * sequence on the host.
 */
package screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiSystem;

import org.junit.Test;

import util.ImageLoader;

public class ResourcesTest {

    @Test
    public void everyImageAndTuneTheCodeNamesLoadsWithTheSizeItIsCutTo() throws Exception {
        // Starts the MIDlet first, so that the images are created on a running emulator.
        Phone.start(-7);
        Object[][] images = {
            {"back", 176, 220}, {"back1", 176, 220}, {"level", 176, 48}, {"bigball", 300, 25},
            {"smallball", 40, 8}, {"pointer", 129, 43}, {"num", 100, 14}, {"shengli", 107, 100},
            {"mt", 108, 90}, {"jiqing0", 176, 40}, {"jiqing1", 176, 40}, {"ma", 50, 24}, {"ma2", 50, 24},
        };
        for (Object[] expected : images) {
            Image image = ImageLoader.load((String) expected[0]);
            // A missing image makes load return null, so getWidth throws and the test fails for
            // that image too.
            assertEquals((String) expected[0], expected[1], image.getWidth());
            assertEquals((String) expected[0], expected[2], image.getHeight());
        }
        for (String tune : new String[] {"menu", "e0", "e1", "e2"}) {
            // Reads the tunes from /snd/ with javax.sound.midi; a sequence with no ticks fails the
            // test.
            assertTrue(MidiSystem.getSequence(getClass().getResourceAsStream("/snd/" + tune + ".mid")).getTickLength() > 0);
        }
    }
}
