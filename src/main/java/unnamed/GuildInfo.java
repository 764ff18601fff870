package unnamed;

/**
 * A guild's record, as the guild list (4317) and the guild screen (4321) give it; fields are
 * filled by callers with no checks here.
 */
public final class GuildInfo {

	public int id;

	public String name;

	/**
	 * The String fields start as null, not empty.
	 */
	public String description;

	public short type;

	public int price;

	public int level;

	public int amount;
}
