/*
 * Base for drawable game objects holding position, per-tick velocity, animation frames and an
 * optional emote animation; subclasses supply paint. move applies velocity and flags completion,
 * while setEmote loads or releases the emote player.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {
    public AnimationPlayer animation;
    public boolean visible;
    public int x;
    public int y;
    public int dx;
    public int dy;
    public int facing;
    public int speed;
    public int[] frames;
    public int frame;
    public boolean active;
    public boolean shown;
    public int layer;
    public int[] hitBox;
    public int[][] frameData;
    public int[] frameLinks;
    public int id;
    public boolean finished;
    public AnimationPlayer emoteAnimation;
    public int emoteId;
    
    public Actor() {
        super();
    }
    
    public abstract void paint(final Graphics p0);
    
    /**
     * A negative id releases and drops any emote player. A non-negative id loads the emote file
     * only when no player exists, so switching between two ids keeps the same player.
     */
    public final void setEmote(final int emoteId) {
        this.emoteId = emoteId;
        if (this.emoteId < 0) {
            if (this.emoteAnimation != null) {
                this.emoteAnimation.release();
                this.emoteAnimation = null;
            }
        }
        else if (this.emoteAnimation == null) {
            this.emoteAnimation = new AnimationPlayer("emote.dat");
        }
    }
    
    /**
     * Adds dx and dy to the position, then marks the actor finished when both are zero. A null
     * array also clears the velocity, so the next call leaves the actor still and finished.
     */
    public final void move(final short[][] array) {
        this.x += this.dx;
        this.y += this.dy;
        if (this.dx == 0 && this.dy == 0) {
            this.finished = true;
        }
        if (array == null) {
            this.dy = 0;
            this.dx = 0;
        }
    }
    
    /**
     * Returns the index of frame within frames, or frame itself when no list is set. Returns -1
     * when the list lacks it; frames {4,7} with frame 7 gives 1.
     */
    public final int getFrameIndex() {
        if (this.frames == null) {
            return this.frame;
        }
        for (int i = 0; i < this.frames.length; ++i) {
            if (this.frame == this.frames[i]) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Only code 3 (sets true) and code 2 (sets false) change active; any other code returns the
     * current value unchanged.
     */
    public final boolean setActive(final int n) {
        if (n == 3) {
            this.active = true;
        }
        else if (n == 2) {
            this.active = false;
        }
        return this.active;
    }
    
    /**
     * For facing 3 the result is facing + n, for any other facing one higher; with facing 2 and n 4
     * that gives 7.
     */
    public final int facingAnimation(final int n) {
        if (this.facing == 3) {
            return this.facing + n;
        }
        return this.facing + n + 1;
    }
}
