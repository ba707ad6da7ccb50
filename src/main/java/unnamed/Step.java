package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.pridara.basic.GameData;

/**
 * A party member or battle unit built from its actorStats row: [0] name, [1] animation file
 * number, [3] level, [7]..[12] the three attributes and their levels, [13] life,
 * [14] and [15] skills (-1 for none). stats holds per attribute value, experience and level, then
 * life and maximum life.
 */
public final class Step extends Actor {
    public int[] stats;
    public Vector orders;
    public Vector skills;
    public String label;
    public int level;
    public int action;
    public int homeX;
    public int homeY;
    public boolean selected;
    public boolean returnPending;
    /** The effect animation playing on this unit, -1 when none. */
    public int effectId;
    /**
     * Boxes of the current frame's parts, or null when no strike lands this tick.
     */
    public int[][] hitBoxes;
    public int[] targetBox;
    private boolean inBattle;
    private int effectScope;
    private AnimationPlayer effect;
    private Image popupImage;
    private String popupText;
    private String popupCharset;
    private int popupTime;

    public Step(final int id, final int[] row, final String[] names, final int effectId) {
        super();
        this.id = id;
        this.label = names[row[0]];
        // Per attribute: value, experience 0, level. Then life and maximum life, both from
        // row[13].
        this.stats = new int[] { row[7], 0, row[8], row[9], 0, row[10], row[11], 0, row[12], row[13], row[13] };
        this.orders = new Vector();
        this.skills = new Vector();
        this.shown = true;
        this.facing = 1;
        // The animation file is named by row[1]: 3 gives "member3.dat".
        this.animation = new AnimationPlayer("member" + row[1] + ".dat");
        this.animation.resetState();
        this.loadStats(row);
        // This is set after loadStats, which resets effectId to -1.
        this.effectId = effectId;
    }

    /**
     * Back to the map: the row's level, standing pose and walking step, with no battle action or
     * effect left.
     */
    public final void loadStats(final int[] row) {
        this.inBattle = false;
        this.level = row[3];
        // The walking step on the map.
        this.speed = 4;
        this.frame = this.facingAnimation(0);
        if (this.animation.model != null) {
            // The animation may have no model, and then the hit box is left as it was.
            this.hitBox = this.animation.model.frameBoxes[this.animation.model.getFrame(this.frame, 0)];
        }
        this.orders.removeAllElements();
        this.selected = false;
        this.effectId = -1;
        this.hitBoxes = null;
        this.popupTime = 0;
    }

    /**
     * Into battle of the given kind: idle pose and the row's skills as (skill, count) pairs.
     */
    public final void loadBattleStats(final int[] row, final int mode) {
        this.inBattle = true;
        this.orders.removeAllElements();
        // A fresh Vector rather than a cleared one, so a list handed out earlier keeps its
        // contents.
        this.skills = new Vector();
        for (int i = 14; i < 16; i++) {
            if (row[i] >= 0) {
                this.skills.addElement(String.valueOf(row[i]));
                // Each skill is followed by its count, here -1.
                this.skills.addElement(String.valueOf(-1));
            }
        }
        this.action = this.actionFor(8, mode);
    }

    /**
     * The animation of a battle action (8 idle, 11 attack, 12 skill, 13 item, 14 hurt, 15 fall);
     * every kind of battle uses the same ones.
     */
    public final int actionFor(final int action, final int mode) {
        return action;
    }

    /**
     * Starts effect animation id on this unit; a scope other than 0 plays it over the whole screen.
     */
    public final void playEffect(final int scope, final int id) {
        this.effectScope = scope;
        this.effectId = id;
        if (this.effect == null) {
            this.effect = new AnimationPlayer("effect.dat");
        }
        // The effect player is made once and reused; resetState restarts it.
        this.effect.resetState();
    }

    /**
     * Shows text in glyphs of the strip image above the unit for a few frames.
     */
    public final void showPopup(final Image image, final String text, final String charset) {
        this.popupImage = image;
        this.popupText = text;
        this.popupCharset = charset;
        // Shown for 12 paints, rising 2 px each: from sy - 60 to sy - 82.
        this.popupTime = 12;
    }

    public final void dispose() {
        if (this.animation.model != null) {
            this.animation.release();
        }
        if (this.effect != null) {
            this.effect.release();
            this.effect = null;
        }
        this.setEmote(-1);
    }

    /**
     * Draws the unit and runs its animations one tick. A hit box lasts the one tick on which its
     * frame starts, so each strike lands once.
     */
    public final void paint(final Graphics g) {
        if (this.animation.model == null) {
            return;
        }
        // In battle x and y are already screen positions; on the map they are world positions.
        final int sx = this.inBattle ? this.x : this.x - GameData.viewOriginX;
        final int sy = this.inBattle ? this.y : this.y - GameData.viewOriginY;
        // The current frame is drawn first and only then advanced.
        AnimationController.setAnimation(this.inBattle ? this.action : this.frame, this.animation);
        this.animation.model.draw(g, sx, sy, this.facing == 3, false, this.animation.state[0]);
        AnimationController.advanceFrame(this.animation, -1, false);
        // The effect's boxes, set below, replace the unit's own when an effect plays.
        this.hitBoxes = this.animation.state[3] == 0 ? this.animation.frameParts : null;
        this.targetBox = this.animation.model.frameBoxes[this.animation.state[0]];
        this.hitBox = this.targetBox;
        if (this.effectId != -1) {
            AnimationController.setAnimation(this.effectId, this.effect);
            // A screen-wide effect is centred on the 240 x 320 screen.
            this.effect.model.draw(g, this.effectScope == 0 ? sx : 120, this.effectScope == 0 ? sy : 160, false, false, this.effect.state[0]);
            AnimationController.advanceFrame(this.effect, -1, false);
            this.hitBoxes = this.effect.state[3] == 0 ? this.effect.frameParts : null;
            // Once state[4] is 1 the effect is dropped, so it is not set or drawn on later paints.
            if (this.effect.state[4] == 1) {
                this.effectId = -1;
            }
        }
        if (this.emoteAnimation != null) {
            AnimationController.setAnimation(this.emoteId, this.emoteAnimation);
            this.emoteAnimation.model.draw(g, sx, sy - 48, false, false, this.emoteAnimation.state[0]);
            AnimationController.advanceFrame(this.emoteAnimation, -1, false);
        }
        if (this.selected) {
            g.setColor(0xFFFF00);
            // A marker 8 px tall, 56 to 64 px above the unit.
            g.fillTriangle(sx - 6, sy - 64, sx + 6, sy - 64, sx, sy - 56);
        }
        if (this.popupTime > 0) {
            Draw.drawImageText(g, this.popupImage, this.popupCharset, this.popupText, sx, sy - 60 - (12 - this.popupTime) * 2, 1, 0);
            this.popupTime--;
        }
    }
}
