package unnamed;

/**
 * A quest record: the task itself (name, count, level, price/attack rewards) or one of its goals
 * and locations. description is the goal text and iconKey the map name; defense, quality and
 * durability are a map id and cell x/y, and weight, maxStack and rarity a second map id and
 * cell x/y.
 */
public final class ItemTemplate {
    public int count;
    /**
     * The String fields start empty, never null, so an unfilled record can still be shown.
     */
    public String name = "";
    public short slot;
    public short level;
    public int defense;
    public short quality;
    public short durability;
    public int weight;
    public short maxStack;
    public short rarity;
    public String description = "";
    public int price;
    public int attack;
    public String iconKey = "";
}
