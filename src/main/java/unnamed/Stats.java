package unnamed;

/**
 * A character's figures: the combat values shown on the character pages and sent to screens
 * through onData, and, for the player (BattleUnit.getOwner), the purse and the bag summary.
 * Equipment bonuses are added to and taken from defense and magicDefense as items are put on and
 * off.
 */
public final class Stats {
    /**
     * The character's id; for the player this is the figure set returned by BattleUnit.getOwner.
     */
    public int id;
    public int level;
    public int hp;
    public int mp;
    public int attack;
    public int defense;
    public int magicDefense;
    public int speed;
    public int animId;

    /** 金币 (gold), also what is offered in a trade. */
    public int gold;
    /** 银币 (silver coins), paid for pet and refine work and sent by mail. */
    public int silver;
    public int bindGold;
    public int coupons;
    /** The three rates shown as percentages in the bag (Item.percentOf25). */
    public int statA;
    /**
     * statB and statC are the second and third of the three bag rates described on statA.
     */
    public int statB;
    public int statC;
    /** Arena points (reply 4064), the currency of the rank shop. */
    public int rankScore;
    /** The number shown by WarehouseWindow's warehouse label. */
    public int count;
}
