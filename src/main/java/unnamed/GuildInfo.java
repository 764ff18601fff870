package unnamed;

/**
 * Item record; fields are filled by callers with no checks here.
 */
public final class GuildInfo {

	public int id;

	public String name;

	public String description;

	public short type;

	public int price;

	public int level;

	public int amount;
}
