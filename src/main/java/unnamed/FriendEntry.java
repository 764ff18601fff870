/*
 * Plain record of one friend-list row: id, name, level, stats and online status.
 */
package unnamed;

public final class FriendEntry {
	public int id;

	public String name;

	public int level;

	public int job;

	public int score;

	public int rank;

	public int count;

	/** Online status: 1 online, 0 offline. */
	public int kind;
}
