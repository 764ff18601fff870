/*
 * Plain mutable record: label, value, size, quality, level, type and count.
 */
package unnamed;

public final class TaskEntry {

   public String label;
   public int value;
   public short width;
   public short height;
   public byte quality;
   public byte level;
   public byte type;
   public int count;
}
