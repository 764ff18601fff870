package unnamed;

/**
 * Plain holder of a count and a label; both default to zero and the empty string.
 */
public final class ItemEntry2
{
	public int count = 0;
	public String label = "";
	
	public ItemEntry2() { }
	
}
