/*
 * Base for items that report to a single ResultListener. notifyOwner passes the item itself and
 * does nothing when no owner is set.
 */
package unnamed;

public class OwnedItem {
    public String label;
    private ResultListener owner;
    
    public OwnedItem() {
        super();
        this.label = "";
        this.owner = null;
    }
    
    public final void setOwner(final ResultListener owner) {
        this.owner = owner;
    }
    
    public final ResultListener getOwner() {
        return this.owner;
    }
    
    public final void notifyOwner() {
        if (this.owner != null) {
            this.owner.onResult(this);
        }
    }
}
