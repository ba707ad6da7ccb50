package unnamed;

import java.util.Vector;

/**
 * A side of units in order: the party on the map (the leader leads, the rest follow) or a battle
 * side.
 */
public final class StepChain {
    private static final int GAP = 24;
    public Vector steps;
    public Step leader;

    public StepChain() {
        super();
        this.steps = new Vector();
    }

    public final Step getStep(final int index) {
        return (Step) this.steps.elementAt(index);
    }

    public final void addStep(final Step step) {
        this.steps.addElement(step);
    }

    public final int count() {
        return this.steps.size();
    }

    /**
     * Places the followers in a line behind the leader, facing the same way.
     */
    public final void lineUp() {
        // Followers line up opposite the facing: facing 2 puts them GAP further right, facing 3
        // GAP further left.
        final int bx = this.leader.facing == 2 ? GAP : this.leader.facing == 3 ? -GAP : 0;
        final int by = this.leader.facing == 0 ? GAP : this.leader.facing == 1 ? -GAP : 0;
        int n = 1;
        for (int i = 0; i < this.steps.size(); i++) {
            final Step step = this.getStep(i);
            if (step != this.leader) {
                step.x = this.leader.x + bx * n;
                step.y = this.leader.y + by * n;
                step.facing = this.leader.facing;
                step.frame = step.facingAnimation(0);
                // n counts only followers, so the leader's place in the list does not matter.
                n++;
            }
        }
    }

    /**
     * Moves the leader by its velocity; each follower walks after the unit in front of it once
     * that one is more than a gap away, and stands otherwise.
     */
    public final void update(final short[][] moves) {
        this.leader.move(moves);
        Step ahead = this.leader;
        for (int i = 0; i < this.steps.size(); i++) {
            final Step step = this.getStep(i);
            if (step == this.leader) {
                continue;
            }
            final int dx = ahead.x - step.x;
            final int dy = ahead.y - step.y;
            step.dx = 0;
            step.dy = 0;
            // Uses the sum of the x and y distances. A follower within GAP of the unit in front
            // stands still.
            if (Math.abs(dx) + Math.abs(dy) > GAP) {
                if (Math.abs(dx) > Math.abs(dy)) {
                    step.facing = dx < 0 ? 2 : 3;
                    // One step at most the leader's speed and never past the gap: dx -30 at speed
                    // 4 gives -4, dx 3 gives 3.
                    step.dx = dx < 0 ? -Math.min(this.leader.speed, -dx) : Math.min(this.leader.speed, dx);
                } else {
                    step.facing = dy < 0 ? 0 : 1;
                    step.dy = dy < 0 ? -Math.min(this.leader.speed, -dy) : Math.min(this.leader.speed, dy);
                }
                step.frame = step.facingAnimation(4);
            } else {
                step.frame = step.facingAnimation(0);
            }
            step.move(null);
            // Each follower chases the one before it, not the leader, so the party trails as a
            // chain.
            ahead = step;
        }
    }
}
