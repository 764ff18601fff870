/*
 * Mutable list-entry record; a new instance starts with index and state at -1 and empty strings.
 */
package unnamed;

public final class ListItem {
	public int index;
	public int state;
	public int flags;
	public String title;
	public String description;
	public int count;

	public ListItem() {
		index = -1;
		state = -1;
		flags = 0;

		title = "";
		description = "";
	}
}
