package unnamed;

/**
 * Plain data holder with public fields.
 */
public final class PlayerRecord2 {

   public String label;
   public int value;
   public short width;
   public short height;
   public byte quality;
   public byte level;
   public byte type;
   public int count;
}
