package unnamed;

/**
 * A player on one side of an arena match: the player id and name; both default to zero and the
 * empty string.
 */
public final class MatchFighter
{
	/**
	 * Filled by callers after construction; nothing here checks the values.
	 */
	public int playerId = 0;
	public String name = "";
	
	public MatchFighter() { }
	
}
