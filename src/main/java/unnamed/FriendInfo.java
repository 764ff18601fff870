/*
 * Plain mutable record: title, name, level and four boolean flags.
 */
package unnamed;

public final class FriendInfo {

	public String title;
	public String name;
	public int level;
	public boolean visible;
	public boolean selected;
	public boolean online;
	public boolean blocked;

}
