/*
 * Groups the inventory lists as flat Vectors of string pairs, an id followed by its count, plus a
 * party chain and a town number. The static helpers edit such pairs in place.
 */
package unnamed;

import java.util.Vector;

public final class CounterTable
{
    public StepChain party;
    public Vector materials;
    public Vector tonics;
    public Vector skills;
    public Vector gifts;
    public Vector members;
    public Vector flowers;
    public Vector affection;
    public Vector quests;
    public int town;
    
    public CounterTable() {
        super();
        this.party = new StepChain();
        this.materials = new Vector();
        this.tonics = new Vector();
        this.skills = new Vector();
        this.gifts = new Vector();
        this.members = new Vector();
        this.flowers = new Vector();
        this.affection = new Vector();
        this.quests = new Vector();
    }
    
    /**
     * Counts are kept negated: adding 3 for a new id stores "-3", and adding 2 more makes it "-5".
     * Matching uses String equality on the decimal id.
     */
    public static void addCount(final Vector vector, final int n, final int n2) {
        if (vector.contains(String.valueOf(n))) {
            final int n3 = vector.indexOf(String.valueOf(n)) + 1;
            vector.setElementAt(String.valueOf(Draw.intAt(vector, n3) - n2), n3);
            return;
        }
        vector.addElement(String.valueOf(n));
        vector.addElement(String.valueOf(-n2));
    }
    
    /**
     * With a stored -5, taking 3 leaves -2, while taking 5 or more removes the entry. Removing
     * twice at one index drops the id and then the count that slid into its place.
     */
    public static void subtractCount(final Vector vector, final int n, final int n2) {
        final int index = vector.indexOf(String.valueOf(n));
        final int intAt;
        if ((intAt = Draw.intAt(vector, index + 1)) < -n2) {
            vector.setElementAt(String.valueOf(intAt + n2), index + 1);
            return;
        }
        vector.removeElementAt(index);
        vector.removeElementAt(index);
    }
}
