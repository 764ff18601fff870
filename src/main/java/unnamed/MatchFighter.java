package unnamed;

/**
 * Plain holder of a count and a label; both default to zero and the empty string.
 */
public final class MatchFighter
{
	public int count = 0;
	public String label = "";
	
	public MatchFighter() { }
	
}
