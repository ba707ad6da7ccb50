/*
 * Pairs per-instance playback state with AnimationData loaded through ResourceCache from the /ani/
 * folder. release drops both the cache entry and the model.
 */
package unnamed;

public final class AnimationPlayer {
    public AnimationData model;
    public short[] state;
    public String fileName;
    public int[] frameBox;
    public int[][] frameParts;
    
    public AnimationPlayer(final String fileName) {
        super();
        this.state = new short[6];
        // A load failure is only printed, which leaves model null.
        try {
            this.fileName = fileName;
            this.model = ResourceCache.loadAnimation(new StringBuffer().append("/ani/").append(this.fileName).toString());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Every slot becomes -1, so the next setAnimation with any non-negative clip restarts from
     * scratch.
     */
    public final void resetState() {
        for (int i = 0; i < this.state.length; ++i) {
            this.state[i] = -1;
        }
    }
    
    public final void release() {
        ResourceCache.unloadAnimation(new StringBuffer().append("/ani/").append(this.fileName).toString());
        this.model.release();
        this.model = null;
    }
}
