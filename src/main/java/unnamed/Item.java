/*
 * Data holder for an item's numeric stats, in public fields with no behaviour.
 */
package unnamed;

public final class Item extends Combatant {
    public int id;
    public int maxLevel;
    public int price;
    public int type;
    public int value;
    public int range;
    public int cost;
}
