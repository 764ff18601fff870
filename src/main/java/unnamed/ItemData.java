/*
 * Holds one item's stats as public fields and turns its quality code into a display label.
 */
package unnamed;

public final class ItemData extends Scene {
    
    public String description;
    public String name;
    
    public byte quality;
    public byte category;
    public byte subtype;
    public short requiredLevel;
    public int maxStack;
    public int basePrice;
    public byte slot;
    public byte rarity;
    public int durability;
    public int maxDurability;
    public int weight;
    public int attackPower;
    public int defense;
    public short strength;
    public short agility;
    public short intellect;
    public int hp;
    public int mp;
    public int exp;
    public int gold;
    public int cooldown;
    public int minDamage;
    public int posX;
    public int posY;
    public int width;
    public byte stars;
    public byte grade;
    public byte flags;
    
    /**
     * Returns a fixed label for quality codes 1 to 6, so quality 3 gives "杰出"; any other value,
     * including 0, gives an empty string rather than null.
     */
    public final String getQualityName() {
        String qName = "";
        switch (quality) {
            case 1:
                qName = "普通";
                break;
            case 2:
                qName = "优秀";
                break;
            case 3:
                qName = "杰出";
                break;
            case 4:
                qName = "卓越";
                break;
            case 5:
                qName = "完美";
                break;
            case 6:
                qName = "究极";
                break;
        }
        return qName;
    }
    
}
