package util;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One MIDI tune from the jar. loopCount -1 loops it. A player that can't be made, as on a machine
 * with no sound device, stays silent and the game goes on.
 */
public final class MidiPlayer {

    Player player;

    public MidiPlayer(String path, int loopCount) {
        try {
            // A missing tune gives a null stream. createPlayer then throws, and the player stays
            // silent.
            player = Manager.createPlayer(MidiPlayer.class.getResourceAsStream(path), "audio/midi");
            player.setLoopCount(loopCount);
            player.realize();
            player.prefetch();
        } catch (Throwable e) {
            player = null;
        }
    }

    public void play() {
        try {
            // On a silent player this throws NullPointerException, which is caught. So every call
            // on it does nothing.
            player.start();
        } catch (Throwable e) {
        }
    }

    public void pause() {
        try {
            player.stop();
        } catch (Throwable e) {
        }
    }

    public void stop() {
        try {
            player.stop();
            // Rewinds, so the next play starts from the beginning, unlike after pause.
            player.setMediaTime(0);
        } catch (Throwable e) {
        }
    }

    public void close() {
        try {
            player.close();
        } catch (Throwable e) {
        }
        // From here on isPlaying is false and every other call does nothing.
        player = null;
    }

    public boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    public void setVolume(int level) {
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
        } catch (Throwable e) {
        }
    }
}
