/*
 * Mutable record pairing a slot index with its item, a Stopwatch and a selection flag.
 */
package unnamed;

public final class ItemSlot {

    public int index;

    public Item item;

    public Stopwatch data = new Stopwatch();

    public boolean selected = false;

}
