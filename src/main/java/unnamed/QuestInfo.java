package unnamed;

/**
 * One quest of the table in all.map, in public fields only.
 */
public final class QuestInfo {
    /**
     * The loader fills these fields; this class checks none of their values.
     */
    public int id;
    public String title;
    public int type;
    public int reward;
    public String description;
    public int price;
    public int level;
    public int duration;
    public int count;
    public int rank;
    public int slot;
    public String icon;
    public String iconName;
}
