package unnamed;

import javax.microedition.lcdui.Graphics;

import com.pridara.basic.GameData;

/**
 * A map object built from one run of a stage's object data: a person, a loot spot or an exit.
 */
public final class CraftSlot extends Actor {
    public boolean done;

    /**
     * Here frame is an animation index, type becomes the facing and step the speed.
     */
    public CraftSlot(final String file, final int x, final int y, final int frame, final int id, final int type, final int step, final int present) {
        super();
        this.animation = new AnimationPlayer(file);
        this.animation.resetState();
        this.x = x;
        this.y = y;
        this.frame = frame;
        this.id = id;
        this.facing = type;
        this.speed = step;
        // Only a value of exactly 1 shows the object.
        this.shown = present == 1;
        // The hit box starts as the box of the first frame of that animation.
        this.hitBox = this.animation.model.frameBoxes[this.animation.model.getFrame(frame, 0)];
    }

    /**
     * Runs the object's animation one tick and keeps its hit box on the shown frame; while the
     * player's talk mark is on it, it turns to face the player at px, py.
     */
    public final void update(final short[][] moves, final int px, final int py) {
        if (this.animation.model == null) {
            return;
        }
        if (this.emoteAnimation != null) {
            // The larger distance picks the axis, and ties turn vertically. The object faces 2
            // when the player is at a smaller x, 3 at a larger one.
            if (Math.abs(px - this.x) > Math.abs(py - this.y)) {
                this.facing = px < this.x ? 2 : 3;
            } else {
                this.facing = py < this.y ? 0 : 1;
            }
            AnimationController.setAnimation(this.emoteId, this.emoteAnimation);
            AnimationController.advanceFrame(this.emoteAnimation, -1, false);
        }
        AnimationController.setAnimation(this.frame, this.animation);
        AnimationController.advanceFrame(this.animation, -1, false);
        // state[0] is the frame now shown, so the box follows the animation.
        this.hitBox = this.animation.model.frameBoxes[this.animation.state[0]];
    }

    public final void release() {
        if (this.animation.model != null) {
            this.animation.release();
        }
        this.setEmote(-1);
    }

    public final void paint(final Graphics g) {
        if (!this.shown || this.animation.model == null) {
            return;
        }
        final int sx = this.x - GameData.viewOriginX;
        final int sy = this.y - GameData.viewOriginY;
        // Facing 3 draws mirrored. A negative frame id is drawn as frame 0.
        this.animation.model.draw(g, sx, sy, this.facing == 3, false, this.animation.state[0] < 0 ? 0 : this.animation.state[0]);
        if (this.emoteAnimation != null) {
            // The emote is drawn 48 px above the object.
            this.emoteAnimation.model.draw(g, sx, sy - 48, false, false, this.emoteAnimation.state[0]);
        }
    }
}
