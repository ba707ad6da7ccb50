/*
 * Steps an AnimationPlayer through the clips of its AnimationData by writing its six-slot state
 * array. The slots are: 0 current frame, 1 clip, 2 position in the clip, 3 ticks held on that
 * position, 4 a flag raised after a full pass, and 5 passes completed. setAnimation restarts a
 * clip; advanceFrame counts ticks, wraps, and refreshes the frame's parts and box.
 */
package unnamed;

public final class AnimationController {
    /**
     * Returns at once when the clip is already current, so repeated calls do not restart it.
     * Otherwise it zeroes the counters and loads the clip's first frame; frameParts and frameBox
     * are not refreshed here.
     */
    public static void setAnimation(final int n, final AnimationPlayer animationPlayer) {
        if (animationPlayer.state[1] == n) {
            return;
        }
        animationPlayer.state[5] = 0;
        animationPlayer.state[4] = 0;
        animationPlayer.state[1] = (short)n;
        animationPlayer.state[2] = 0;
        animationPlayer.state[3] = 0;
        animationPlayer.state[0] = (short)animationPlayer.model.getFrame(animationPlayer.state[1], animationPlayer.state[2]);
    }
    
    /**
     * Skips when b is true or the pass count already equals n. Durations hold two values per
     * position, and the hold length is at the odd index, so position 2 reads index 5. Nothing else
     * changes until that many ticks pass.
     */
    public static void advanceFrame(final AnimationPlayer animationPlayer, final int n, final boolean b) {
        if (b) {
            return;
        }
        if (animationPlayer.state[5] == n) {
            return;
        }
        ++animationPlayer.state[3];
        if (animationPlayer.state[3] < animationPlayer.model.durations[animationPlayer.state[1]][(animationPlayer.state[2] << 1) + 1]) {
            return;
        }
        ++animationPlayer.state[2];
        // Wrapping past the last position goes back to position 0 and counts a pass. When the
        // count reaches n, the frame, tick count and boxes are left as they were.
        if (animationPlayer.state[2] > animationPlayer.model.frameCounts[animationPlayer.state[1]] - 1) {
            animationPlayer.state[2] = 0;
            animationPlayer.state[4] = 1;
            ++animationPlayer.state[5];
            if (animationPlayer.state[5] == n) {
                return;
            }
        }
        animationPlayer.state[0] = (short)animationPlayer.model.getFrame(animationPlayer.state[1], animationPlayer.state[2]);
        animationPlayer.state[3] = 0;
        final AnimationData animationData = animationPlayer.model;
        final short frame = animationPlayer.state[0];
        // Copies the first four values of each link, so edits to frameParts leave the shared model
        // alone; a frame with no links gives null.
        if (animationData.frameLinks[frame].length > 0) {
            animationPlayer.frameParts = new int[animationData.frameLinks[frame].length][];
            for (int i = 0; i < animationPlayer.frameParts.length; ++i) {
                animationPlayer.frameParts[i] = new int[] { animationData.frameLinks[frame][i][0], animationData.frameLinks[frame][i][1], animationData.frameLinks[frame][i][2], animationData.frameLinks[frame][i][3] };
            }
        }
        else {
            animationPlayer.frameParts = null;
        }
        animationPlayer.frameBox = new int[] { animationData.frameBoxes[frame][0], animationData.frameBoxes[frame][1], animationData.frameBoxes[frame][2], animationData.frameBoxes[frame][3] };
        // A box whose third and fourth values are both zero is stored as null.
        if (animationPlayer.frameBox[2] == 0 && animationPlayer.frameBox[3] == 0) {
            animationPlayer.frameBox = null;
        }
    }
}
