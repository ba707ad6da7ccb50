package unnamed;

public final class AnimationController {
    /**
     * Picking the animation already set does nothing, so calling this every tick does not restart
     * it.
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
     * Moves one tick on; when b is set, or once n loops have been done, the animation stays on its
     * current frame.
     */
    public static void advanceFrame(final AnimationPlayer animationPlayer, final int n, final boolean b) {
        if (b) {
            return;
        }
        if (animationPlayer.state[5] == n) {
            return;
        }
        final short[] state = animationPlayer.state;
        final int n2 = 3;
        ++state[n2];
        // Durations hold two entries per frame, with the tick count at the odd index: frame 2
        // reads index 5.
        if (animationPlayer.state[3] < animationPlayer.model.durations[animationPlayer.state[1]][(animationPlayer.state[2] << 1) + 1]) {
            return;
        }
        final short[] state2 = animationPlayer.state;
        final int n3 = 2;
        ++state2[n3];
        // Past the last frame it wraps to 0, sets the finished flag and counts a loop; reaching n
        // loops leaves the last frame shown.
        if (animationPlayer.state[2] > animationPlayer.model.frameCounts[animationPlayer.state[1]] - 1) {
            animationPlayer.state[2] = 0;
            animationPlayer.state[4] = 1;
            final short[] state3 = animationPlayer.state;
            final int n4 = 5;
            ++state3[n4];
            if (animationPlayer.state[5] == n) {
                return;
            }
        }
        animationPlayer.state[0] = (short)animationPlayer.model.getFrame(animationPlayer.state[1], animationPlayer.state[2]);
        animationPlayer.state[3] = 0;
        final AnimationPlayer animationPlayer2 = animationPlayer;
        final AnimationData animationData = animationPlayer2.model;
        final short n5 = animationPlayer2.state[0];
        final int n6;
        if ((n6 = animationData.frameLinks[n5].length) > 0) {
            // Each link part is copied as four ints; frames without links leave frameParts null.
            animationPlayer2.frameParts = new int[n6][];
            for (int i = 0; i < animationPlayer2.frameParts.length; ++i) {
                animationPlayer2.frameParts[i] = new int[] { animationPlayer2.model.frameLinks[animationPlayer2.state[0]][i][0], animationPlayer2.model.frameLinks[animationPlayer2.state[0]][i][1], animationPlayer2.model.frameLinks[animationPlayer2.state[0]][i][2], animationPlayer2.model.frameLinks[animationPlayer2.state[0]][i][3] };
            }
        }
        else {
            animationPlayer2.frameParts = null;
        }
        final AnimationPlayer animationPlayer3 = animationPlayer;
        final AnimationData animationData2 = animationPlayer3.model;
        final short n7 = animationPlayer3.state[0];
        animationPlayer3.frameBox = new int[] { animationData2.frameBoxes[n7][0], animationData2.frameBoxes[n7][1], animationData2.frameBoxes[n7][2], animationData2.frameBoxes[n7][3] };
        // A box with zero width and height means the frame has none, so frameBox becomes null.
        if (animationPlayer.frameBox[2] == 0 && animationPlayer.frameBox[3] == 0) {
            animationPlayer.frameBox = null;
        }
    }
}
