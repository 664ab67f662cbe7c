package unnamed;

/**
 * Holds stats in public fields only.
 */
public final class Item extends Combatant {
    public int exp;
    public int hp;
    public int maxHp;
    public int attack2;
    public int defense2;
    public int speed2;
    public int gold2;
}
