/*
 * Holds one world-map animation, an effect kind, an active flag, and an offset equal to the given
 * values times four.
 */
package unnamed;

public final class WorldMapEffect
{
    public AnimationPlayer animation;
    public int kind;
    public boolean active;
    public int offsetX;
    public int offsetY;
    
    public WorldMapEffect(final int n, final int n2, final int kind) {
        super();
        this.animation = new AnimationPlayer("worldMapEff.dat");
        // A shift by 2 multiplies by four, so n of 3 gives 12.
        this.offsetX = n << 2;
        this.offsetY = n2 << 2;
        this.kind = kind;
    }
}
