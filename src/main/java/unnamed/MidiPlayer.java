/*
 * Plays a looping MIDI resource through MMAPI across two play calls. The first call creates,
 * realizes and registers the player; the second sets endless looping and starts it. stop closes
 * the player and returns to the first step. setEnabled and getEnabledCode map enabled to code 0.
 * The argument n of play is not used.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements PlayerListener
{
    private Player player;
    private boolean enabled;
    private String resourcePath;
    private int loopCount;
    /**
     * Playback step: 0 means no player, 1 realized, and 2 started.
     */
    private int playState;
    
    public MidiPlayer() {
        super();
        this.resourcePath = null;
        this.playState = 0;
    }
    
    /**
     * Stops any current player first; the new path is used when play next creates a player.
     */
    public final void setResource(final String resourcePath) {
        this.stop();
        this.resourcePath = resourcePath;
    }
    
    public final void play(final int n) {
        if (!this.enabled) {
            return;
        }
        // Each call does one step, so a caller must call play twice to hear anything; disabled
        // sound skips both steps.
        if (this.playState == 0) {
            try {
                this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.resourcePath), "audio/midi");
                this.player.realize();
                this.player.addPlayerListener(this);
            }
            catch (MediaException ex) {
                ex.printStackTrace();
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
            }
            this.playState = 1;
        }
        else if (this.playState == 1) {
            if (this.player == null) {
                return;
            }
            try {
                // A loop count of -1 asks MMAPI to repeat without end.
                this.loopCount = -1;
                this.player.setLoopCount(this.loopCount);
                this.player.start();
                this.playState = 2;
            }
            catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public final void stop() {
        if (this.player == null) {
            return;
        }
        // A running player, one realized but not yet started, or one set to play once, is closed
        // and reset to state 0.
        if (this.player.getState() == Player.STARTED || this.playState == 1 || this.loopCount == 1) {
            try {
                this.player.stop();
                this.player.close();
                this.player = null;
                this.playState = 0;
            }
            catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Code 0 enables sound and any other code disables it; getEnabledCode gives back the same
     * codes.
     */
    public final void setEnabled(final int n) {
        this.enabled = (n == 0);
    }
    
    public final int getEnabledCode() {
        if (this.enabled) {
            return 0;
        }
        return 1;
    }
    
    @Override
    public final void playerUpdate(final Player player, final String s, final Object o) {
    }
}
