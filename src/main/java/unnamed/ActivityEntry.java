/*
 * Plain record of public fields with no methods or validation.
 */
package unnamed;

public final class ActivityEntry {
	public int recordId;
	public String label;
	public byte flag;
	public byte level;
	public int amount;
	public byte kind;
	public short width;
	public short height;
}
