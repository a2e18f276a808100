/*
 * Starts with sound off, quits through the exit dialog and reads the saved record store back.
 */
package screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import midlet.Comb;

import org.junit.Test;

public class StartTest {

    @Test
    public void startReachesMenuAndExitSavesTheStoreReadAtNextStart() throws Exception {
        Phone.start(-7);
        assertTrue(GameCanvas.currentScene instanceof MenuScreen);
        assertEquals(0, GameCanvas.musicOn);

        // Selecting the fifth item opens the exit dialog and -6 confirms it; the wait ends once
        // the canvas is no longer shown.
        Phone.press(-4, -4, -4, -4, -5);
        Phone.press(-6);
        Phone.waitUntil(() -> Phone.current() != Phone.canvas);
        assertTrue(Comb.quitRequested);

        RecordStore store = RecordStore.openRecordStore("CM", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // Record 1 of store CM starts with the level byte, followed by the music byte, which is 0
        // here.
        assertEquals(GameCanvas.level, in.readByte());
        assertEquals(0, in.readByte());

        // Setting musicOn to 3 first shows that loadRecords takes the value from the store.
        GameCanvas.musicOn = 3;
        GameCanvas.loadRecords();
        assertEquals(0, GameCanvas.musicOn);
    }
}
